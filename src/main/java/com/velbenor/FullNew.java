/*
 * Pages through message entries one per screen as MessageFragment pages, starting at the index
 * passed as the idm extra. The pager adapter is built over NewsAdapter.items, and newInstance
 * stores that list in the fragment class's static messages field, so every fragment reads its
 * entry by its section_number index. Each page shows text, category and optionally an image. With
 * sdcardPermission 1 the image is read from public external storage when saved there, or
 * downloaded and then saved. Buttons insert diacritics, copy, toggle the favourite in the
 * database, and share through the host's IntentLauncher methods. The activity also loads an
 * interstitial ad and tries to show it on each restart.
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
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FullNew extends android.support.v7.app.AppCompatActivity implements IntentLauncher {


    /**
     * These three hold the last values passed to startIntent or startIntentForResult; only
     * chooserTitle is read back, as the chooser title.
     */
    Intent sharedIntent;

    public int requestCode;
    public String chooserTitle;

    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private long remainingTime;
    private boolean timerRunning;
    private CountDownTimer timer;

    /**
     * Same single-timer rule as in the favourites screen: any running countdown is cancelled and
     * replaced by a new, unstarted timer with 50 ms ticks.
     */
    private void resetTimer(long milliseconds) {
        // If there is an active timer, cancel it
        if (timer != null) {
            timer.cancel();
        }

        timer = new CountDownTimer(milliseconds, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                timerRunning = false;
            }
        };
    }

    private void startTimer(long milliseconds) {
        timerRunning = true;
        remainingTime = milliseconds;
        resetTimer(milliseconds);
        timer.start();
    }

    /**
     * interstitialAd must be created first; the 3000 ms timer restarts on every call, whether or
     * not a request goes out.
     */
    private void loadAd() {
        // Request a new ad unless one is loading or already loaded
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }

        startTimer(3000);
    }

    @Override
    public void startIntent(Intent intent, String chooserTitle, int requestCode) {
        sharedIntent = intent;
        this.requestCode = requestCode;
        this.chooserTitle = chooserTitle;
        startActivity(sharedIntent);
    }

    @Override
    public void startIntentForResult(Intent intent, String chooserTitle, int requestCode) {
        sharedIntent = intent;
        this.requestCode = requestCode;
        this.chooserTitle = chooserTitle;
        startActivity(Intent.createChooser(sharedIntent, this.chooserTitle));
    }

    /**
     * If nothing is loaded yet this only requests an ad, which can show on a later call, such as
     * the next restart.
     */
    public void showAd() {
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadAd();
        }
    }

    public static class MessageFragment extends android.support.v4.app.Fragment {


        /**
         * Static, so one list is shared by every MessageFragment; each newInstance call replaces
         * it, and fragments index into whichever list was passed last.
         */
        public static ArrayList<MessageEntry> messages = new ArrayList<MessageEntry>();
        ImageView diacriticsButton;
        ImageView copyButton;
        ImageView messageImage;
        ImageView favouriteButton;
        ImageView shareButton;
        TextView messageText;
        TextView categoryText;
        IntentLauncher launcher;


        /**
         * sectionNumber is both the pager position and the index into messages that every lookup
         * in the fragment uses.
         */
        public static MessageFragment newInstance(int sectionNumber, ArrayList<MessageEntry> list) {
            MessageFragment fragment = new MessageFragment();
            Bundle args = new Bundle();
            messages = list;
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.frfullinfomessgimagmessage, container, false);


            messageImage = rootView.findViewById(R.id.frfullmeesgimagmeesg); // MESSAGE IMAGE
            messageText = rootView.findViewById(R.id.frfulltitlecatyimagmeesg); // MESSAGE TEXT
            categoryText = rootView.findViewById(R.id.frfulltitlecatyimagmeesgcaty); // CATEGORY TITLE
            copyButton = rootView.findViewById(R.id.meesgcopymessage); // BUTTON
            diacriticsButton = rootView.findViewById(R.id.meesgfacbbokmessage); // BUTTON
            shareButton = rootView.findViewById(R.id.meesgsharemessage); // BUTTON
            favouriteButton = rootView.findViewById(R.id.meesgfivrtmessage); // BUTTON

            // The section number must be a valid index into messages, or get throws
            // IndexOutOfBoundsException.
            final String message = messages.get(getArguments().getInt("section_number")).message;
            final String category = messages.get(getArguments().getInt("section_number")).category;

            // Both fonts are read from assets again each time a page view is created.
            final Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(),"h_ar_b.ttf");
            final Typeface normalTypeface = Typeface.createFromAsset(getActivity().getAssets(),"h_ar_normal.ttf");

            diacriticsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the displayed text changes. Copy and share read messageText, so they
                    // pick up the inserted diacritics, while the message field stays as loaded.
                    DiacriticInserter instance = new DiacriticInserter(getActivity());
                    messageText.setText(instance.insertDiacritics(message));
                }
            });

            // أيقونة المفضلة حسب حالة الرسالة
            if(messages.get(getArguments().getInt("section_number")).favorite!=1){

                // Any favourite value other than 1 shows the off icon.
                favouriteButton.setImageResource(R.drawable.ic_favourites_off);
            }
            else{
                favouriteButton.setImageResource(R.drawable.ic_favourites);
            }

            // The bitmap callback shows the image and, with sdcardPermission 1, writes it as JPEG
            // quality 100 on a new thread, only if the file does not exist yet.
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (messageImage != null) {
                        messageImage.setImageBitmap(bitmap);
                    }
                    // The bitmap is compressed and written on a new thread so the callback returns
                    // at once; the thread reads the entry and sdcardPermission when it runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if (AdConfig.sdcardPermission == 1) {
                                // The same folder and imageName are used for this write, for the
                                // existence check at load time and for the shared file, so the
                                // three paths match.
                                File file = new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), messages.get(getArguments().getInt("section_number")).imageName);
                                try {
                                    // The folder may not be there (yet).
                                    file.getParentFile().mkdirs();
                                    // An existing file is never overwritten, so the first saved
                                    // copy stays even if the downloaded image changes.
                                    if (!file.exists()) {
                                        FileOutputStream ostream = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                        ostream.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    messageImage.setImageDrawable(placeHolderDrawable);
                }
            };

            // متحكم الصورة
            if(messages.get(getArguments().getInt("section_number")).hasImage==0){
                // hasImage 0 hides the image; values other than 0 and 1 leave its visibility as
                // the layout sets it.
                messageImage.setVisibility(View.GONE);
            }else if(messages.get(getArguments().getInt("section_number")).hasImage==1){
                // Without permission the image is fetched from imageUrl with NO_CACHE each time;
                // with it, the saved file is used, else internetMode 0 downloads and 1 hides.
                if(AdConfig.sdcardPermission!=1){
                    messageImage.setVisibility(View.VISIBLE);
                    messageImage.setTag(target); // Picasso holds a Target only weakly
                    Picasso.with(getActivity()).load(messages.get(getArguments().getInt("section_number")).imageUrl).memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE)
                            .into(target);
                }else{
                    File file = new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), messages.get(getArguments().getInt("section_number")).imageName);
                    if (file.exists()) {
                        messageImage.setVisibility(View.VISIBLE);
                        // Loads the saved copy from the same path as the file checked above, here
                        // built as one string; this load uses Picasso's default memory policy.
                        Picasso.with(getActivity()).load(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/" + messages.get(getArguments().getInt("section_number")).imageName)).into(messageImage);
                    } else {

                        // An internetMode other than 0 or 1 leaves the image view untouched.
                        if(AdConfig.internetMode==0) {
                            messageImage.setVisibility(View.VISIBLE);
                            messageImage.setTag(target); // Picasso holds a Target only weakly
                            Picasso.with(getActivity()).load(messages.get(getArguments().getInt("section_number")).imageUrl).memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE)
                                    .into(target);
                        }else if(AdConfig.internetMode==1){
                            messageImage.setVisibility(View.GONE);
                        }
                    }
                }
            }

            favouriteButton.setOnClickListener(new FavouriteListener());

            copyButton.setOnClickListener(new CopyListener());

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Messages without an image, or without sdcardPermission 1 to share it, share
                    // plain text with "...\n" appended.
                    if(messages.get(getArguments().getInt("section_number")).hasImage!=1 || AdConfig.sdcardPermission != 1){
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, messageText.getText().toString()+ "...\n");
                        // Goes through startIntent, so no chooser is shown; message and 0 are only
                        // stored by the host.
                        launcher.startIntent(sendIntent,message,0);
                    }else {

                        // The image is shared only once a drawable is on the view; the cast
                        // assumes it is a BitmapDrawable.
                        if (messageImage.getDrawable() != null) {
                            Bitmap bm = ((BitmapDrawable) messageImage.getDrawable()).getBitmap();

                            Intent share = new Intent(Intent.ACTION_SEND);

                            File f = new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"),messages.get(getArguments().getInt("section_number")).imageName);

                            // The authority is the package name plus .MyFileProvider. It must
                            // match a FileProvider declared in the manifest, and the file must lie
                            // in a path that provider exposes.
                            Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName()+
                                    ".MyFileProvider", f);

                            share.setType("image/jpeg");
                            share.putExtra(Intent.EXTRA_STREAM, photoURI);
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.putExtra(Intent.EXTRA_TEXT, messageText.getText().toString());

                            // Uses the chooser path with the message text as its title and request
                            // code 1.
                            launcher.startIntentForResult(share,messageText.getText().toString(),1);


                        } else {
                            // With no drawable yet, a non-empty message is shared as text, while
                            // an empty one only gets a short toast.
                            if (!messages.get(getArguments().getInt("section_number")).message.isEmpty()) {
                                Intent textIntent = new Intent(Intent.ACTION_SEND);
                                textIntent.setType("text/plain");
                                textIntent.putExtra(Intent.EXTRA_TEXT, messageText.getText().toString() + "...\n");
                                launcher.startIntent(textIntent, message, 0);
                            } else {
                                Toast.makeText(getActivity(), "يجب تحميل الصورة", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

            // AdConfig.textSize CONTROL TEXT SIZE
            if(AdConfig.textSize!=0){

                // A textSize of 0 keeps the sizes from the layout; any other value applies to both
                // text views.
                messageText.setTextSize(AdConfig.textSize);
                categoryText.setTextSize(AdConfig.textSize);

            }


            // Fonts and text are set after the listeners and image setup; the diacritics button
            // later replaces this text.
            messageText.setTypeface(normalTypeface);
            messageText.setText(message);
            categoryText.setTypeface(boldTypeface);
            categoryText.setText(category);


            return rootView;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Whatever getActivity() returns must implement IntentLauncher, or this cast throws
            // ClassCastException.
            launcher = (IntentLauncher)getActivity();
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        /**
         * Writes the new favourite state to the database first, then updates the icon and the
         * shared list entry, so a page recreated from the list shows the same state: 1 becomes 0,
         * and anything else becomes 1.
         */
        class FavouriteListener implements View.OnClickListener{

            @Override
            public void onClick(View view) {

                // A new database helper is made on each click.
                MessageDatabase dbHelper = new MessageDatabase(getActivity());
                if(messages.get(getArguments().getInt("section_number")).favorite==1){

                    dbHelper.setMessageFavorite(messages.get(getArguments().getInt("section_number")).id,0);
                    favouriteButton.setImageResource(R.drawable.ic_favourites_off);
                    messages.get(getArguments().getInt("section_number")).favorite = 0;
                }
                else{
                    dbHelper.setMessageFavorite(messages.get(getArguments().getInt("section_number")).id,1);
                    favouriteButton.setImageResource(R.drawable.ic_favourites);
                    messages.get(getArguments().getInt("section_number")).favorite = 1;
                }
            }
        }

        /**
         * Copies the text as displayed, which includes any diacritics inserted by the other
         * button.
         */
        class CopyListener implements View.OnClickListener{

            @Override
            public void onClick(View view) {
                ClipboardHelper clipboardHelper = new ClipboardHelper();
                clipboardHelper.copyText(getActivity(),messageText.getText().toString());
            }
        }



    }//// MESSAGE FRAGMENT
    public class SectionsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        ArrayList<MessageEntry> messages = new ArrayList<>();

        SectionsPagerAdapter(android.support.v4.app.FragmentManager fm, List<MessageEntry> arrayList) {
            super(fm);
            // The cast requires the passed list to be an ArrayList, or it throws
            // ClassCastException.
            messages = (ArrayList<MessageEntry>) arrayList;
        }


        /**
         * FragmentPagerAdapter calls this only for a position without a fragment yet, and each
         * call resets the fragments' static list to this adapter's list.
         */
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Creates the fragment for the given page.
            return MessageFragment.newInstance(position, messages);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

    }

    public static int pageCounter= 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_new);



        ViewPager viewPager = findViewById(R.id.containennew);
        // The pager pages over NewsAdapter.items as it is when this activity is created.
        SectionsPagerAdapter  adapter = new SectionsPagerAdapter(getSupportFragmentManager(), NewsAdapter.items);
        viewPager.setAdapter(adapter);

        // true reverses the drawing order of pages while BaseHost transforms them during scrolls.
        viewPager.setPageTransformer(true,new BaseHost());

        Intent intent = getIntent();

        // A missing idm extra means page 0; ViewPager clamps a position beyond the last page.
        int idm = intent.getIntExtra("idm",0);

        viewPager.setCurrentItem(idm);

        com.google.android.gms.ads.MobileAds.initialize(this, AdConfig.adAppId);

        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);

        loadAd();

        // The listener is set after loadAd and only calls the superclass, so load results change
        // nothing here.
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Every restart tries to show an ad, or requests one if none is loaded.
        showAd();
    }


}
