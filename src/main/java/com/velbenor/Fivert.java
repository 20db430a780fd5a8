/*
 * Shows the favourite messages (rows with favert 1) from the local database in a one-column list,
 * 30 at a time, and loads the next 30 when scrolling reaches the last item. onCreate clears
 * MessageAdapter's static messages list, loads the first page, builds the adapter, and sets up and
 * loads an interstitial ad. On API 23 and up it also checks write access to external storage. The
 * permission outcome is kept in AdConfig.sdcardPermission and under the same key in shared
 * preferences. loadAd restarts a 3-second countdown that records the remaining time and clears
 * timerRunning when it ends.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

public class Fivert extends android.support.v7.app.AppCompatActivity implements ShareCallback {

    ImageView backButton;
    /**
     * Static and public, so its value is shared by all instances; onCreate resets it to 0 and
     * onRestart acts only when it is 1.
     */
    public static int refreshFlag = 0;
    public GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    Context context = this;
    MessageDatabase dbHelper = new MessageDatabase(context);
    ArrayList<MessageItem> messages = new ArrayList<>();
    MessageAdapter adapter;
    public String favouritesTitle;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    TextView titleView;
    private long remainingTime;
    private boolean timerRunning;
    private CountDownTimer timer;
    TextStyler fontHelper = new TextStyler();

    /**
     * Only one countdown exists at a time: the old one is cancelled and replaced by one ticking
     * every 50 ms, but this method does not start it.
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

    /**
     * The running flag and remaining time are set before the timer is built, so they hold the full
     * duration until the first tick overwrites remainingTime.
     */
    private void startTimer(long milliseconds) {
        timerRunning = true;
        remainingTime = milliseconds;
        resetTimer(milliseconds);
        timer.start();
    }

    /**
     * Needs interstitialAd to exist already; the 3000 ms timer is restarted on every call, even
     * when no new request is sent.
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
    public void shareText(Intent intent, String chooserTitle, int requestCode) {
        startActivity(intent);
    }

    @Override
    public void shareImage(Intent intent, String chooserTitle, int requestCode) {
        startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public void loadMessages(int offset){


        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Pages with SQLite's LIMIT offset,count, newest idm first: offset 0 reads rows 1 to 30,
        // and offset 30 reads rows 31 to 60.
        String query = "select * from get_all where favert="+1+" order by idm desc " + "limit "+offset+",30";// Load 30 records starting from 'offset'

                Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();

        try
        {
            while(cursor.isAfterLast() == false)
            {
                int idm = cursor.getInt(cursor.getColumnIndex("idm"));
                String message = cursor.getString(cursor.getColumnIndex("message"));
                int catyc = cursor.getInt(cursor.getColumnIndex("catyc"));
                String namec = cursor.getString(cursor.getColumnIndex("namec"));
                int favert = cursor.getInt(cursor.getColumnIndex("favert"));
                int newm = cursor.getInt(cursor.getColumnIndex("newm"));
                int vip = cursor.getInt(cursor.getColumnIndex("vip"));
                int isimag = cursor.getInt(cursor.getColumnIndex("isimag"));
                String imagn= cursor.getString(cursor.getColumnIndex("imagn"));
                String imagp = cursor.getString(cursor.getColumnIndex("imagp"));

                // Rows are appended to the same list the adapter holds, so a later
                // notifyDataSetChanged shows them without a new adapter.
                messages.add(new MessageItem(idm, catyc, favert, newm, vip, message, namec,isimag,imagn,imagp));
                cursor.moveToNext();
            }


        }
        finally
        {

            if (!cursor.isClosed()) {
                cursor.close();
            }


            database.close();
        }
    }

    public void showAd() {
        // When no ad is ready yet this only requests one, so an ad can appear only on a later
        // call.
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadAd();
        }
    }


    public void refreshAdapter(){

        // Builds a fresh adapter over messages each time and attaches it to the list.
        adapter = new MessageAdapter(messages,this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fivert);

        if(MessageAdapter.messages!=null){
            MessageAdapter.messages.clear();
        }
        refreshFlag = 0;
        Toolbar messageToolbar = findViewById(R.id.messagtoolbarfivert);
        setSupportActionBar(messageToolbar);
        backButton = findViewById(R.id.itembackmesfivert);
        recyclerView = findViewById(R.id.recyclerviewfevrt);
        layoutManager = new GridLayoutManager(this,1);
        recyclerView.setLayoutManager(layoutManager);
        titleView = findViewById(R.id.titlemesagetopfaviert); // Title

        // The first page must be loaded before refreshAdapter, which wraps the list as it stands.
        loadMessages(0);
        refreshAdapter();
        setTitle("");

        favouritesTitle = "المفضلة";

        // The ads SDK is initialised before the interstitial is created and loaded.
        com.google.android.gms.ads.MobileAds.initialize(context, AdConfig.adAppId);

         interstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
        interstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");

        loadAd();

        fontHelper.setStyledText(titleView,favouritesTitle);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Load the next page once the last item is reached
                if (layoutManager.findLastVisibleItemPosition() == messages.size()-1) {
                    // Runs on any scroll state change. When the last visible position is the last
                    // index, e.g. position 29 of 30 items, the next page is read from offset 30.
                    // An empty page leaves the size unchanged, so the next state change queries
                    // again.
                    loadMessages(messages.size());
                    adapter.notifyDataSetChanged();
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

        // Runtime permission handling only runs from API 23; below that AdConfig.sdcardPermission
        // is not touched here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 is used for both requests; the answer arrives in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // In this branch a toast explains the request that follows.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(context, "يجب السماح للوصول الى ذاكرة الهاتف لعرض الصور", Toast.LENGTH_LONG).show();
                    android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else {

                    android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            } else {

                // When access is already granted, the flag and preference are written only if the
                // flag was still 0.
                if(AdConfig.sdcardPermission==0) {
                    AdConfig.sdcardPermission = 1;
                    // "pramssiomsdcard" is both the file name and the key.
                    SharedPreferences pramsSharedPreferences = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pramsSharedPreferences.edit();
                    editor.putInt("pramssiomsdcard", 1);
                    editor.apply();
                }
            }

        }
    }// oncreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mainmessageno, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the search item is handled here, opening SearchMessage; every item still goes on to
        // the superclass.
        if(id == R.id.searchmainnn){
            Intent intent = new Intent(Fivert.this,SearchMessage.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults, as when the request is cancelled, counts as denial. The
        // requestCode is not checked, so both flag and preference become 0 for any request that is
        // not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            AdConfig.sdcardPermission = 1;
            SharedPreferences pramsSharedPreferences = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE);
            SharedPreferences.Editor editor = pramsSharedPreferences.edit();
            editor.putInt("pramssiomsdcard",1);
            editor.apply();
        } else {
            AdConfig.sdcardPermission = 0;
            SharedPreferences pramsSharedPreferences = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE);
            SharedPreferences.Editor editor = pramsSharedPreferences.edit();
            editor.putInt("pramssiomsdcard",0);
            editor.apply();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // The ad is shown or requested at most once per set flag, since the flag is reset to 0
        // right after.
        if (refreshFlag ==1) {
            showAd();
            refreshFlag =0;
        }

    }
}
