/*
 * Presents MessageAdapter2.messages as full-screen pages, starting at the "idm" extra, with one
 * MessageFragment per CategoryItem. Each fragment looks up its item by the index in its arguments,
 * within a static list that newInstance fills. It shows the text and an optional image, which can
 * be kept on external storage and reused, and handles copy, diacritics, share and favourite
 * presses. The activity requests an interstitial ad when created, and on each return shows it if
 * ready or requests another, restarting a 3-second countdown each time.
 */
package com.velbenor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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

/**
 * Pages through MessageAdapter2.messages, one message per screen, and launches share
 * intents for its pages through IntentLauncher.
 */
public class FullinfoMessg extends android.support.v7.app.AppCompatActivity implements IntentLauncher {

    /**
     * These three fields keep the intent, title and request code of the most recent launch; each
     * launch replaces them.
     */
    Intent sharedIntent;
    public int requestCode;
    public String pendingTitle;
    public static int counter = 0;
    /**
     * Built in onCreate; loadAd uses it without a null check, so loadAd only works after onCreate
     * has set it.
     */
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private CountDownTimer countDownTimer;
    /**
     * timerRunning stays true while the countdown runs, and remainingMillis is refreshed on each
     * 50 ms tick.
     */
    private boolean timerRunning;
    private long remainingMillis;

    /**
     * Launches the intent as it is, without a chooser. The title and request code are only
     * recorded.
     */
    @Override
    public void startIntent(Intent intent, String title, int requestCode) {
        sharedIntent = intent;
        this.requestCode = requestCode;
        pendingTitle = title;
        startActivity(sharedIntent);
    }

    /**
     * Shows a chooser titled with title. requestCode is only recorded, since startActivity returns
     * no result to this activity.
     */
    @Override
    public void startIntentForResult(Intent intent, String title, int requestCode) {
        sharedIntent = intent;
        this.requestCode = requestCode;
        pendingTitle = title;
        startActivity(Intent.createChooser(sharedIntent, pendingTitle));

    }

    /**
     * Any running timer is cancelled first, so two countdowns never update the fields at once. The
     * new one is started by startDelay.
     */
    private void startCountdown(long millis) {

        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = new CountDownTimer(millis, 50) {
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;

            }

            public void onFinish() {

                timerRunning = false;
            }
        };
    }

    /**
     * With 3000, timerRunning turns true and remainingMillis starts at 3000, then falls on each
     * tick until onFinish sets timerRunning back to false.
     */
    private void startDelay(long millis) {
        timerRunning = true;
        remainingMillis = millis;
        startCountdown(millis);
        countDownTimer.start();

    }

    /**
     * Requests an ad only when none is loading or loaded, so repeated calls add no extra requests.
     * The delay restarts in every case.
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
     * Calls show() when interstitialAd exists and isLoaded() is true. In every other case it delegates to
     * loadAd.
     */
    public void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else
            loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullinfo_messg);
        // The pager stays local to onCreate because nothing else in the activity reads it.
        ViewPager viewPager = findViewById(R.id.container);

        // MessageAdapter2.messages must be an ArrayList at run time, or this cast throws
        // ClassCastException. The list is shared with the adapter, not copied.
        viewPager.setAdapter(new SectionsAdapter(getSupportFragmentManager(), (ArrayList<CategoryItem>) MessageAdapter2.messages));
        // Pages are drawn in reverse order, and BaseHost animates the changes between them.
        viewPager.setPageTransformer(true, new BaseHost());
        Intent intent = getIntent();
        // Clears the activity title so none is shown for this screen.
        this.setTitle(null);
        int idm = intent.getIntExtra("idm", 0);


        // Shows the page at the "idm" extra, or the first page when the extra is absent.
        viewPager.setCurrentItem(idm);
        // Initialization and the ad unit ID come before loadAd because the ad needs its unit ID
        // set before it loads.
        com.google.android.gms.ads.MobileAds.initialize(this, AdConfig.adAppId);
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
        loadAd();

    }

    /**
     * Called when the activity returns from the stopped state, for example after the share sheet;
     * a loaded ad is shown, otherwise another load begins.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        showInterstitial();
    }

    /**
     * Page count is items.size(), read on each getCount() call, so it tracks the shared list.
     */
    public class SectionsAdapter extends android.support.v4.app.FragmentPagerAdapter {

        /**
         * This empty list is only a starting value; the constructor replaces it with the caller's
         * list.
         */
        ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();

        SectionsAdapter(android.support.v4.app.FragmentManager fm, ArrayList<CategoryItem> items) {
            super(fm);
            this.items = items;
        }

        /**
         * Called only for pages the fragment manager has not already created. Each call also
         * resets the static list in MessageFragment.
         */
        @Override
        public android.support.v4.app.Fragment getItem(int i) {
            return MessageFragment.newInstance(i, items);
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
         * The system needs this empty public constructor to recreate the fragment; the page index
         * comes from arguments.
         */
        public MessageFragment() {
        }


        /**
         * The index is saved in arguments so it survives recreation. The list is written to a
         * static field, so every fragment reads the list from the latest call.
         */
        public static MessageFragment newInstance(int sectionNumber, ArrayList<CategoryItem> _items) {
            MessageFragment fragment = new MessageFragment();
            Bundle args = new Bundle();
            items = _items;
            args.putInt("section_number", sectionNumber);

            fragment.setArguments(args);

            return fragment;
        }


        /**
         * Each access indexes items with the "section_number" argument, which must lie between 0
         * and items.size() - 1. Views go into fields so that listeners and the image target can
         * reach them later.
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


            // title keeps the unmodified message; diacritics always work from it, while copy and
            // share use titleView's current text.
            String title = items.get(getArguments().getInt("section_number")).message;
            String category = items.get(getArguments().getInt("section_number")).category;
            Typeface normalTypeface = Typeface.createFromAsset(getActivity().getAssets(), "h_ar_normal.ttf");
            Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "h_ar_b.ttf");

            // Only favorite 1 shows the filled icon; 0 or any other value shows the off icon.
            if (items.get(getArguments().getInt("section_number")).favorite != 1) {
                favouriteButton.setImageResource(R.drawable.ic_favourites_off);
            } else {
                favouriteButton.setImageResource(R.drawable.ic_favourites);
            }

            // Picasso delivers these callbacks on the main thread. The bitmap is shown at once and
            // written to disk from a separate thread.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (imageView != null)
                        imageView.setImageBitmap(bitmap);
                    // Keep a copy of the downloaded image on external storage so it can be shared as a file
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Writes only when sdcardPermission is 1; otherwise the image is shown
                            // without being stored.
                            if (AdConfig.sdcardPermission == 1) {
                                File photoFile = new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), items.get(getArguments().getInt("section_number")).imageName);
                                try {
                                    // A file already on disk is left as it is, so only the first
                                    // download is kept.
                                    // The folder may not be there (yet).
                                    photoFile.getParentFile().mkdirs();
                                    if (!photoFile.exists()) {
                                        FileOutputStream out = new FileOutputStream(photoFile);
                                        // Stored as JPEG at quality 100 under imageName, the same
                                        // path that the disk-load and share steps use.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    // Only logs the error; the bitmap already shown stays in the
                                    // view.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }

                // Picasso hands null here when no placeholder was set, as on these requests, which
                // empties the view during loading.
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    imageView.setImageDrawable(placeHolderDrawable);
                }

                // Nothing happens on failure, so the view keeps the state onPrepareLoad gave it.
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }
            };


            // hasImage 0 hides the view and 1 shows an image; other values keep the layout's
            // visibility.
            if (items.get(getArguments().getInt("section_number")).hasImage == 0) {
                imageView.setVisibility(View.GONE);
            } else if (items.get(getArguments().getInt("section_number")).hasImage == 1) {
                // Without storage permission the image always comes from imageUrl through target,
                // which then skips saving. NO_CACHE bypasses Picasso's memory cache for both
                // reading and writing.
                if (AdConfig.sdcardPermission != 1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setTag(target); // Picasso holds a Target only weakly
                    Picasso.with(getActivity()).load(items.get(getArguments().getInt("section_number")).imageUrl).memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE).into(target);
                } else {
                    // With permission, an image saved before is loaded from disk, and the network
                    // is not used.
                    File photoFile = new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), items.get(getArguments().getInt("section_number")).imageName);
                    if (photoFile.exists()) {
                        imageView.setVisibility(View.VISIBLE);
                        // The concatenated path names the same file as photoFile and loads
                        // straight into imageView, so no second save happens.
                        Picasso.with(getActivity()).load(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/" + items.get(getArguments().getInt("section_number")).imageName)).into(imageView);
                    } else {
                        // internetMode 0 downloads the image and lets target save it; 1 hides the
                        // view. Other values leave the visibility unchanged.
                        if (AdConfig.internetMode == 0) {
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setTag(target); // Picasso holds a Target only weakly
                            Picasso.with(getActivity()).load(items.get(getArguments().getInt("section_number")).imageUrl).memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE).into(target);


                        } else if (AdConfig.internetMode == 1) {
                            imageView.setVisibility(View.GONE);
                        }

                    }
                }
            }

            // Sets the text to insertDiacritics(title) starting from the original title each time,
            // so the marks are never added to text already changed.
            diacriticsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiacriticInserter diacrit = new DiacriticInserter(getActivity());
                    titleView.setText(diacrit.insertDiacritics(title));

                }
            });

            // The listeners are inner classes that use this fragment's views and arguments.
            favouriteButton.setOnClickListener(new FavouriteClickListener());
            copyButton.setOnClickListener(new CopyClickListener());
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A text share appends "...\n", so "Hi" is sent as "Hi...\n". Image messages
                    // are shared as images only when sdcardPermission is 1, else as text.
                    if (items.get(getArguments().getInt("section_number")).hasImage != 1 || AdConfig.sdcardPermission != 1) {
                        String mText = titleView.getText().toString() + "...\n";
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, mText);
                        // Passes the original message as the stored title with requestCode 0,
                        // while the sent text is what is displayed.
                        callback.startIntent(intent, title, 0);

                    } else {
                        // An image share needs a drawable in the view, yet the URI refers to the
                        // saved file named imageName, not to that drawable.
                        if (imageView.getDrawable() != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            // The authority packageName + ".MyFileProvider" must match a manifest
                            // FileProvider whose paths include this folder, or getUriForFile
                            // throws IllegalArgumentException.
                            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".MyFileProvider", new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), items.get(getArguments().getInt("section_number")).imageName));
                            shareIntent.setType("image/jpeg");
                            //Add the URI with the Intent.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // Gives the receiving app read access to this content URI for the
                            // share.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            shareIntent.putExtra(Intent.EXTRA_TEXT, titleView.getText().toString());
                            callback.startIntentForResult(shareIntent, titleView.getText().toString(), 1);
                        } else if (!items.get(getArguments().getInt("section_number")).message.isEmpty()) {
                            String mText = titleView.getText().toString() + "...\n";
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, mText);
                            callback.startIntent(intent, title, 0);

                        } else {
                            Toast.makeText(getActivity(), "يجب تحميل الصورة", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Zero keeps the layout's text sizes; any other value is set on both views in sp.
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
         * onAttach assigns this before onCreateView runs, so the share buttons can call it.
         */
        IntentLauncher callback;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // getActivity() must return an IntentLauncher, or this throws ClassCastException.
            callback = (IntentLauncher) getActivity();
        }


        /**
         * Static, so it is shared by every MessageFragment instance, and newInstance overwrites
         * it.
         */
        public static ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
        ImageView copyButton;
        ImageView favouriteButton;
        ImageView diacriticsButton;
        ImageView shareButton;
        ImageView imageView;
        TextView titleView;
        TextView categoryView;

        /**
         * Only defers to the superclass.
         */
        @Override
        public void onDetach() {

            super.onDetach();
        }

        /**
         * Switches favorite between 1 and 0, treating any value other than 1 like 0. The database
         * row, the icon and the in-memory item are updated together.
         */
        class FavouriteClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // Each click builds its own database helper.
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
         * Copies titleView's current text, which includes the diacritics if they were applied.
         */
        class CopyClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                ClipboardHelper ch = new ClipboardHelper();
                ch.copyText(getActivity(), titleView.getText().toString());

            }
        }

    }

}
