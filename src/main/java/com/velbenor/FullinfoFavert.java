/*
 * Shows the messages of MessageAdapter.messages full screen in a ViewPager, one MessageFragment
 * per item, opening at the index given in the "idm" extra. Each fragment finds its item by an
 * index kept in its arguments, looked up in a static list that newInstance sets. It draws the text
 * and an optional image, and handles copy, diacritics, share and favourite presses. Share intents
 * go back to the hosting activity through IntentLauncher, which onAttach takes from the host. The
 * activity asks for an interstitial ad in onCreate and tries to show it on each onRestart,
 * restarting a 3-second countdown after every load attempt.
 */
package com.velbenor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FullinfoFavert extends android.support.v7.app.AppCompatActivity implements IntentLauncher {
    private ViewPager pager;
    /**
     * sharedIntent, requestCode and pendingTitle record the last launch made through either
     * IntentLauncher method; each launch overwrites all three.
     */
    Intent sharedIntent;
    public int requestCode;
    public String pendingTitle;
    public static int counter=0;
    /**
     * Created in onCreate; loadAd dereferences it without a null check, so loadAd must not run
     * before onCreate has set it.
     */
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private CountDownTimer countDownTimer;
    /**
     * timerRunning is true from startDelay until the countdown finishes, and remainingMillis holds
     * the time left, refreshed about every 50 ms by onTick.
     */
    private boolean timerRunning;
    private long remainingMillis;
    /**
     * Starts the intent directly, with no chooser. The fragment's text share passes requestCode 0
     * here; title and code are only stored in the fields.
     */
    @Override
    public void startIntent(Intent intent,String title, int requestCode) {
        sharedIntent = intent;
        this.requestCode = requestCode;
        pendingTitle=title;
        startActivity(sharedIntent);
    }
    /**
     * Wraps the intent in a system chooser titled with title. requestCode is stored in the field
     * but not passed to startActivity, so no result is delivered back to this activity.
     */
    @Override
    public void startIntentForResult(Intent intent, String title, int requestCode) {
        sharedIntent = intent;
        this.requestCode = requestCode;
        pendingTitle=title;
        startActivity(Intent.createChooser(sharedIntent, pendingTitle));


    }
    /**
     * Cancels any earlier timer before replacing it, so only one countdown updates the fields at a
     * time. The new timer is built here but started by startDelay.
     */
    private void startCountdown(long millis)
    {

        if(countDownTimer!=null)
            countDownTimer.cancel();
        countDownTimer = new CountDownTimer(millis, 50) {
            public void onTick(long millisUntilFinished) {
                remainingMillis=millisUntilFinished;

            }
            public void onFinish() {

                timerRunning=false;
            }
        };
    }
    /**
     * For example, startDelay(3000) sets timerRunning to true and remainingMillis to 3000. onTick
     * then lowers remainingMillis until onFinish clears timerRunning about 3 seconds later.
     */
    private void startDelay(long millis)
    {
        timerRunning=true;
        remainingMillis=millis;
        startCountdown(millis);
        countDownTimer.start();

    }
    /**
     * A new request is made only when no ad is loading or already loaded, so repeated calls from
     * onRestart do not stack requests. The 3-second delay restarts on every call either way.
     */
    private void loadAd() {
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            com.google.android.gms.ads.AdRequest ad = new com.google.android.gms.ads.AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(ad);
        }

        startDelay(3000);
    }
    /**
     * Calls show() when interstitialAd exists and isLoaded() reports true. In every other case it goes
     * through loadAd.
     */
    public void showInterstitial() {
        if (interstitialAd != null &&interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        else
        loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullinfo_favert);
        pager = findViewById(R.id.containerr);
        // The cast needs MessageAdapter.messages to be an ArrayList at run time, else it throws
        // ClassCastException. The adapter keeps this same list object rather than a copy.
        pager.setAdapter(new SectionsAdapter(getSupportFragmentManager(), (ArrayList< MessageItem>) MessageAdapter.messages));
        // true asks the pager to draw pages in reverse order while the BaseHost transformer
        // animates page changes.
        pager.setPageTransformer(true, new BaseHost());
        Intent intent = getIntent();
        int idm = intent.getIntExtra("idm", 0);

        // Opens at the index sent in the "idm" extra, or at page 0 when the extra is missing.
        pager.setCurrentItem(idm);
        // The SDK is initialized and the ad unit ID set before the first loadAd, because an
        // InterstitialAd needs its unit ID before it can load.
        com.google.android.gms.ads.MobileAds.initialize(this, AdConfig.adAppId);
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
        loadAd();
        // The listener is attached after the first load request, and both callbacks only call
        // their super methods.
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

            }
        });

    }
    /**
     * Runs when the user comes back to this stopped activity, for example after a share app
     * closes. A ready ad is shown; otherwise another is requested.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        showInterstitial();
    }

    /**
     * One page per item. getCount() reads the list size on every call, so the page count follows changes
     * to the shared list.
     */
    public class SectionsAdapter extends android.support.v4.app.FragmentPagerAdapter
    {

        /**
         * The empty list is replaced in the constructor, so items ends up as the caller's list.
         */
        ArrayList< MessageItem> items = new ArrayList<MessageItem>();

        SectionsAdapter(android.support.v4.app.FragmentManager fm, ArrayList< MessageItem> items)
        {
            super(fm);
            this.items = items;
        }

        /**
         * FragmentPagerAdapter calls getItem only for a position whose fragment the fragment
         * manager does not already hold. Each call also resets MessageFragment's static list to
         * items.
         */
        @Override
        public android.support.v4.app.Fragment getItem(int i) {
            return MessageFragment.newInstance(i,items);
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }

    /**
     * Shows one message with its image and the copy, share and favourite actions.
     */
    public static class MessageFragment extends android.support.v4.app.Fragment {
        /**
         * The empty public constructor lets the system recreate the fragment; its state travels in
         * the arguments bundle.
         */
        public MessageFragment(){
        }


        /**
         * The index goes into the arguments so it survives recreation. The list goes into the
         * static items field shared by every MessageFragment, so the latest call decides which
         * list all of them read.
         */
        public static MessageFragment newInstance(int sectionNumber, ArrayList< MessageItem> _items) {
            MessageFragment fragment = new MessageFragment();
            Bundle args = new Bundle();
            items=_items;
            args.putInt("section_number", sectionNumber);

            fragment.setArguments(args);

            return fragment;
        }


        /**
         * Every lookup uses the "section_number" argument as an index into items, so it must be in
         * the range 0 to items.size() - 1. Views are kept in fields because the listeners and the
         * image target read them later.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.frfullinfomessgimagmessage, container, false);

            imageView = rootView.findViewById(R.id.frfullmeesgimagmeesg);
            titleView = rootView.findViewById(R.id.frfulltitlecatyimagmeesg);
            categoryView = rootView.findViewById(R.id.frfulltitlecatyimagmeesgcaty);
            copyButton = rootView.findViewById(R.id.meesgcopymessage);
            diacriticsButton = rootView.findViewById(R.id.meesgfacbbokmessage);
            shareButton = rootView.findViewById(R.id.meesgsharemessage);
            favouriteButton = rootView.findViewById(R.id.meesgfivrtmessage);


            // title is the original message text. The diacritics action always starts from it,
            // while copy and share read whatever titleView currently shows.
            String title = items.get(getArguments().getInt("section_number")).message;
            String category = items.get(getArguments().getInt("section_number")).category;
            Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "h_ar_b.ttf");
            Typeface normalTypeface = Typeface.createFromAsset(getActivity().getAssets(), "h_ar_normal.ttf");

            // Picasso calls these methods on the main thread. onBitmapLoaded shows the image there
            // and moves the file write to a new thread to keep disk work off the UI.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (imageView != null)
                        imageView.setImageBitmap(bitmap);
                    // Keep a copy of the downloaded image on external storage so it can be shared as a file
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The file is written only when sdcardPermission is 1; otherwise the
                            // bitmap is shown but not kept.
                            if(AdConfig.sdcardPermission==1) {
                                File photoFile = new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"),items.get(getArguments().getInt("section_number")).imageFileName);
                                try {
                                    // An existing file is never overwritten, so the first saved
                                    // copy of an image stays even if a later download differs.
                                    // The folder may not be there (yet).
                                    photoFile.getParentFile().mkdirs();
                                    if(!photoFile.exists()) {
                                        FileOutputStream out = new FileOutputStream(photoFile);
                                        // Saved as JPEG at quality 100 under the item's
                                        // imageFileName, in the folder that the share action and
                                        // the stored-file path both read.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    // A write failure is only logged; the image already on screen
                                    // is not affected.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }

                // Picasso passes null here when no placeholder is configured, as on these
                // requests, which clears the view while loading.
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    imageView.setImageDrawable(placeHolderDrawable);
                }

                // A failed download is ignored, so the view keeps whatever onPrepareLoad set.
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }
            };

            // imageType 0 hides the image view and 1 loads an image. Any other value leaves the
            // visibility set by the layout.
            if (items.get(getArguments().getInt("section_number")).imageType== 0) {
                imageView.setVisibility(View.GONE);
            }
            else if (items.get(getArguments().getInt("section_number")).imageType == 1) {
                // Without storage permission the image is always fetched from imageUrl into
                // target, and target's save step is skipped. NO_CACHE keeps Picasso from reading
                // or storing the bitmap in its memory cache.
                if (AdConfig.sdcardPermission != 1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setTag(target); // Picasso holds a Target only weakly
                    Picasso.with(getActivity()).load(items.get(getArguments().getInt("section_number")).imageUrl).memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE).into(target);
                } else {
                    // With permission, a file saved by an earlier download is shown straight from
                    // disk, and no network request is made.
                    File photoFile = new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"),items.get(getArguments().getInt("section_number")).imageFileName);
                    if (photoFile.exists()) {
                        imageView.setVisibility(View.VISIBLE);
                        // Joining the folder path and the file name names the same file as
                        // photoFile. It loads into imageView directly rather than through target,
                        // so nothing is saved again.
                        Picasso.with(getActivity()).load(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"+items.get(getArguments().getInt("section_number")).imageFileName)).into(imageView);
                    } else {
                        // internetMode 0 downloads the image and, through target, saves it for next
                        // time. 1 hides the image. Other values leave the visibility unchanged.
                        if (AdConfig.internetMode== 0){
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setTag(target); // Picasso holds a Target only weakly
                            Picasso.with(getActivity()).load(items.get(getArguments().getInt("section_number")).imageUrl).memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE).into(target);

                        } else if (AdConfig.internetMode == 1) {
                            imageView.setVisibility(View.GONE);
                        }

                    }
                }
            }


            // Each press sets the text to insertDiacritics(title), always starting from the
            // original title, so repeated presses never work on already changed text.
            diacriticsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiacriticInserter diacrit = new DiacriticInserter(getActivity());
                    titleView.setText(diacrit.insertDiacritics(title));
                }
            });

            // Both listeners are inner classes, so they read this fragment's views and arguments.
            favouriteButton.setOnClickListener(new FavouriteClickListener());
            copyButton.setOnClickListener(new CopyClickListener());
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        // Text messages are shared with "..." and a newline appended; for example,
                        // "Hello" becomes "Hello...\n". An image message is shared as an image only
                        // when sdcardPermission is 1, else as text.
                        if (items.get(getArguments().getInt("section_number")).imageType != 1 || AdConfig.sdcardPermission != 1) {
                            String mText = titleView.getText().toString() + "...\n";
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, mText);
                            // The stored title is the original message, while the sent text is the
                            // displayed one; requestCode is 0.
                            callback.startIntent(intent, title, 0);

                        }
                        else {
                            // Sharing as an image needs a drawable on screen, but the URI points
                            // at the saved file under imageFileName, not at the displayed bitmap.
                            if (imageView.getDrawable() != null) {
                                Bitmap image = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                                // getUriForFile needs the authority packageName +
                                // ".MyFileProvider" to match a FileProvider declared in the
                                // manifest whose paths cover this folder; otherwise it throws
                                // IllegalArgumentException.
                                Uri uri = FileProvider.getUriForFile(getActivity(),getActivity().getPackageName() + ".MyFileProvider",new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), items.get(getArguments().getInt("section_number")).imageFileName));
                                shareIntent.setType("image/jpeg");
                                //Add the URI with the Intent.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                // Lets the app picked in the chooser read the content URI without
                                // needing storage permission of its own.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                shareIntent.putExtra(Intent.EXTRA_TEXT, titleView.getText().toString());
                                callback.startIntentForResult(shareIntent, titleView.getText().toString(), 1);
                            } else if(!items.get(getArguments().getInt("section_number")).message.isEmpty()){
                                String mText = titleView.getText().toString() + "...\n";
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, mText);
                                callback.startIntent(intent, title, 0);

                            }
                            else {
                                Toast.makeText(getActivity(), "يجب تحميل الصورة", Toast.LENGTH_SHORT).show();
                            }
                        }


                }
            });

            // A textSize of 0 keeps the sizes from the layout. Any other value is applied to both
            // views in sp units.
            if(AdConfig.textSize!=0)
            {
                titleView.setTextSize(AdConfig.textSize);
                categoryView.setTextSize(AdConfig.textSize);

            }

            titleView.setTypeface(normalTypeface);
            titleView.setText(title);
            categoryView.setTypeface(boldTypeface);
            categoryView.setText(category);


            return rootView;
        }

        /**
         * Set in onAttach, which runs before onCreateView, so the share listeners find it set.
         */
        IntentLauncher callback;

        @Override
        public void onAttach(Context context)
        {
            super.onAttach(context);
            // Whatever getActivity() returns must implement IntentLauncher, or this cast throws
            // ClassCastException.
            callback = (IntentLauncher) getActivity();
        }

        /**
         * Static, so every MessageFragment shares it and it outlives any one page; newInstance
         * replaces it.
         */
        public static ArrayList< MessageItem> items = new ArrayList<MessageItem>();
        ImageView copyButton;
        ImageView favouriteButton;
        ImageView diacriticsButton;
        ImageView shareButton;
        ImageView imageView;
        TextView titleView;
        TextView categoryView;

        /**
         * Toggles favorite so that 1 becomes 0 and any other value becomes 1; for example, 2
         * becomes 1. The database, the icon and the in-memory item all change together, so a
         * second press reverses the first.
         */
        class FavouriteClickListener implements View.OnClickListener
        {

            @Override
            public void onClick(View v) {
                // A new database helper is created on each press.
                MessageDatabase databaseHelper = new MessageDatabase(getActivity());
                 if (items.get(getArguments().getInt("section_number")).favorite == 1) {
                    databaseHelper.setMessageFavorite(items.get(getArguments().getInt("section_number")).id, 0);
                    favouriteButton.setImageResource(R.drawable.ic_favourites_off);
                     items.get(getArguments().getInt("section_number")).favorite = 0;

                } else {
                    databaseHelper.setMessageFavorite(items.get(getArguments().getInt("section_number")).id, 1);
                    favouriteButton.setImageResource(R.drawable.ic_favourites);
                     items.get(getArguments().getInt("section_number")).favorite = 1;

                }

            }
        }
        /**
         * Copies the text now shown, so after the diacritics action the copy includes the added
         * marks.
         */
        class CopyClickListener implements View.OnClickListener
        {

            @Override
            public void onClick(View v) {
                ClipboardHelper ch = new ClipboardHelper();
                ch.copyText(getActivity(),titleView.getText().toString());

            }
        }
    }

}
