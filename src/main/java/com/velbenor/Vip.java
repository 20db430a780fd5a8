/*
 * Lists locally stored VIP messages from the get_allm table through NewsAdapter, thirty rows at a
 * time, newest idm first. onCreate clears the list, loads the first page, binds the adapter and
 * sets the styled title. It also prepares the interstitial ad and checks storage permission.
 * Reaching the end of the list reads the next page. There is no network fetch, so the screen shows
 * only what the database already holds. Share callbacks launch intents for NewsAdapter, and the
 * restart flag decides whether returning here shows an ad.
 */
package com.velbenor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class Vip extends AppCompatActivity implements ShareCallback{

    Context context = this;
    ImageView backButton;

    /**
     * Created at construction with this activity as context; loadMessagesFromDb opens and closes
     * the database for each page.
     */
    MessageDatabase dbHelper = new MessageDatabase(context);
    /**
     * The list NewsAdapter shows: onCreate clears it and each page is appended to its end.
     */
    ArrayList<MessageEntry> messages = new ArrayList<>();
    RecyclerView recyclerView;
    NewsAdapter messagesAdapter;
    public GridLayoutManager layoutManager;
    public String screenTitle;
    Intent sharedIntent;
    public int requestCode;
    public String chooserTitle;


    // this for ads
    private boolean isCountingDown;
    private long timeLeft;
    private CountDownTimer countDownTimer;
    private InterstitialAd interstitialAd;

    /**
     * Static, so shared by every instance. onCreate resets it and onRestart shows an ad when it is
     * 1.
     */
    public static int restartFlag = 0;

    TextStyler textHelper = new TextStyler();
    TextView titleView;

    /**
     * Cancels the previous countdown before replacing it. Ticks come every 50 ms (SECOND_IN_MILLIS
     * / 20) and store the remaining time in timeLeft.
     */
    private void startCountdown(long timeTotal) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(timeTotal, DateUtils.SECOND_IN_MILLIS / 20L) {
            @Override
            public void onTick(long l) {
                timeLeft = l;
            }

            @Override
            public void onFinish() {
                isCountingDown = false;
            }
        };
    }

    /**
     * isCountingDown stays true until the countdown ends, 3000 ms after each requestAd call.
     */
    private void startTimer(long timeTotal) {
        isCountingDown = true;
        timeLeft = timeTotal;
        startCountdown(timeTotal);
        countDownTimer.start();
    }

    /**
     * Loads an ad only when none is loading or loaded, then restarts the countdown regardless.
     */
    private void requestAd() {
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
        startTimer(3000L);
    }

    @Override
    public void shareText(Intent pending, String chooser, int request) {
        sharedIntent = pending;
        requestCode = request;
        chooserTitle = chooser;
        startActivity(sharedIntent);
    }

    @Override
    public void shareImage(Intent pending, String chooser, int request) {
        sharedIntent = pending;
        requestCode = request;
        chooserTitle = chooser;
        startActivity(Intent.createChooser(sharedIntent, chooserTitle));
    }

    /**
     * Appends up to 30 rows that pass all four flag filters, newest idm first, starting at offset
     * value; value 60, for example, reads rows 61 to 90. An empty page adds nothing. Each entry
     * carries the category id and name, the favert, newm and vip values, the message text, and the
     * image flag, name and path.
     */
    public void loadMessagesFromDb(int value) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from get_allm where vip=1 and id_showc=1 and id_fullshow=1 and id_sdiqc=0 order by idm desc limit "
                + value + ",30", null);
        cursor.moveToFirst();

        try {
            while(!cursor.isAfterLast()) {
                final int id = cursor.getInt(cursor.getColumnIndex("idm"));
                final String message = cursor.getString(cursor.getColumnIndex("message"));
                final int idcat = cursor.getInt(cursor.getColumnIndex("catyc"));
                final String categoryName = cursor.getString(cursor.getColumnIndex("namec"));
                final int favert = cursor.getInt(cursor.getColumnIndex("favert"));
                final int newm = cursor.getInt(cursor.getColumnIndex("newm"));
                final int vip = cursor.getInt(cursor.getColumnIndex("vip"));
                final int hasImg = cursor.getInt(cursor.getColumnIndex("isimag"));
                final String imgName = cursor.getString(cursor.getColumnIndex("imagn"));
                final String imageUrl = cursor.getString(cursor.getColumnIndex("imagp"));

                MessageEntry entry = new MessageEntry(id, idcat, favert,newm, vip, message, categoryName, hasImg, imgName, imageUrl);
                messages.add(entry);
                cursor.moveToNext();
            }

        } finally {
            // Closed in finally, so a failed column read still releases the cursor and the
            // database.
            if(!cursor.isClosed()) cursor.close();
            database.close();
        }
    }

    public void initAdapter() {
        messagesAdapter = new NewsAdapter(messages, this);
        recyclerView.setAdapter(messagesAdapter);
        messagesAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a ready ad; otherwise starts loading one for a later call.
     */
    public void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            requestAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        // Empties NewsAdapter's static items list, if it exists, before this screen's adapter is
        // created.
        if (NewsAdapter.items != null) NewsAdapter.items.clear();
        Toolbar toolbar = findViewById(R.id.messagtoolbarvip);
        setSupportActionBar(toolbar);

        backButton = findViewById(R.id.itembackmesvip);
        recyclerView = findViewById(R.id.recyclerviewvip);
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);

        titleView = findViewById(R.id.titlemesagetopvip);

        // Cleared first so the first page is read at offset 0 into an empty list, keeping later
        // offsets equal to the list size.
        messages.clear();
        loadMessagesFromDb(0);
        initAdapter();
        restartFlag = 0;
        setTitle("");

        screenTitle = "المميزة VIP";
        textHelper.setStyledText(titleView, screenTitle);

        MobileAds.initialize(context,
            AdConfig.adAppId);

        // The ad object must exist with its unit id before requestAd checks its state.
        interstitialAd= new InterstitialAd(context);
        interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);

        requestAd();

        // A scroll state change with the last item visible loads the next page from offset
        // messages.size() and redraws. With an empty list both sides are -1, so offset 0 is read
        // again.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(layoutManager.findLastVisibleItemPosition() == messagesAdapter.getItemCount() -1) {
                    loadMessagesFromDb(messages.size());
                    messagesAdapter.notifyDataSetChanged();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both callbacks only defer to the base class; whether an ad is ready is checked through
        // isLoaded in showInterstitial.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        // On Android 6.0 and later, storage access is requested at run time with code 0, after a
        // long toast when a rationale is due. If it is already granted, a stored 0 in
        // AdConfig.sdcardPermission becomes 1 and is saved under "pramssiomsdcard".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Vip.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(Vip.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(context, "يجب السماح للوصول الى ذاكرة الهاتف لعرض الصور", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(Vip.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else {
                    ActivityCompat.requestPermissions(Vip.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            } else {
                if(AdConfig.sdcardPermission == 0) {
                    AdConfig.sdcardPermission = 1;
                    SharedPreferences pref = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("pramssiomsdcard", AdConfig.sdcardPermission);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AdConfig.sdcardPermission = 1;
            SharedPreferences pref = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pramssiomsdcard", AdConfig.sdcardPermission);
            editor.apply();
        } else {
            AdConfig.sdcardPermission = 0;
            SharedPreferences pref = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pramssiomsdcard", AdConfig.sdcardPermission);
            editor.apply();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(restartFlag == 1) {
            showInterstitial();
            restartFlag = 0;
        }
    }
}
