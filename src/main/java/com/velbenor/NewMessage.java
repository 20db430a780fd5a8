/*
 * Shows the newest messages in a one-column list, filled first from the local SQLite cache and
 * then from the server. onCreate loads the first thirty cached rows from the get_allm view into
 * the messages list, binds that list to a NewsAdapter, and then asks the server for everything
 * after the highest stored idm. Rows that come back are inserted into the messages table and
 * placed at the head of the list. Scrolling to the last item pages in thirty more cached rows, and
 * pull-to-refresh repeats the server fetch with toasts enabled. An interstitial ad is loaded at
 * start and is shown on restart when the static needsRefresh flag equals 1.
 */
package com.velbenor;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentValues;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed to NewsAdapter as the second constructor argument, so the adapter can reach this activity
 * and its shareText and shareImage methods.
 */
public class NewMessage extends AppCompatActivity implements ShareCallback{
    /**
     * Kept as a field because the scroll listener asks it for the last visible position to decide
     * when to load the next page.
     */
    public GridLayoutManager layoutManager;

    Context context = this;
    /**
     * Built during field initialisation with context already set to this; each method opens its
     * own database from it and closes it when done.
     */
    MessageDatabase dbHelper = new MessageDatabase(context);

    NewsAdapter adapter;
    /**
     * The same list object is handed to the adapter, so cache pages and server rows added here
     * only appear after notifyDataSetChanged is called.
     */
    ArrayList<MessageEntry> messages = new ArrayList<>();

    public RequestQueue requestQueue;
    /**
     * Static, so the value outlives this instance; onCreate and onRestart both reset it to 0, and
     * onRestart shows the ad only while it is 1.
     */
    public static int needsRefresh;
    /**
     * 0 during the automatic fetch in onCreate and 1 once the user has pulled to refresh; the
     * fetch callbacks show toasts only when it is nonzero.
     */
    public int showToast;
    RecyclerView recyclerView;
    ImageView backButton;
    TextStyler titleHelper = new TextStyler();
    TextView titleView ;

    /**
     * The share callbacks record their last arguments in this field and the two below before
     * starting the activity.
     */
    Intent sharedIntent;
    public String category;
    public int requestCode;
    public String chooserTitle;
    SwipeRefreshLayout swipeRefresh;

    private InterstitialAd interstitialAd;
    private CountDownTimer adTimer;
    /**
     * True from beginTimer until the countdown ends, so it is true for three seconds after each
     * loadInterstitial call.
     */
    private boolean timerRunning;
    /**
     * Updated on every 50 ms tick with the time left, e.g. about 2950 after the first tick of a
     * 3000 ms run.
     */
    private long remainingMillis;

    /**
     * Cancels any earlier countdown first, so only one timer writes the shared fields at a time;
     * the new timer is built here but started only by beginTimer.
     */
    private void restartTimer(long millis) {
        if (adTimer != null) {
            adTimer.cancel();
        }
        adTimer = new CountDownTimer(millis, 50) {
            @Override
            public void onFinish() {
                // Runs once the whole duration has passed and clears the running flag.
                timerRunning = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
            }
        };
    }

    /**
     * Sets the flag and the remaining time before building the timer, so both hold valid values
     * even before the first tick arrives.
     */
    private void beginTimer(long millis) {
        timerRunning = true;
        remainingMillis = millis;
        restartTimer(millis);
        adTimer.start();
    }

    /**
     * Requests an ad only when one is neither loading nor already loaded, so repeated calls never
     * stack requests; the three-second timer is restarted on every call either way.
     */
    private void loadInterstitial(){
        if(!interstitialAd.isLoading()){
            if(!interstitialAd.isLoaded()){
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                interstitialAd.loadAd(adRequest);
            }
        }
        beginTimer(3000);
    }

    @Override
    public void shareText(Intent intent, String chooserTitle, int requestCode) {
        sharedIntent = intent;
        this.requestCode = requestCode;
        this.chooserTitle = chooserTitle;
        startActivity(sharedIntent);
    }

    @Override
    public void shareImage(Intent intent, String chooserTitle, int requestCode) {
        sharedIntent = intent;
        this.requestCode = requestCode;
        this.chooserTitle = chooserTitle;
        startActivity(Intent.createChooser(sharedIntent,chooserTitle));
    }

    /**
     * Appends up to thirty rows to messages without telling the adapter, so callers must call
     * notifyDataSetChanged afterwards. The offset is the number of rows to skip: 0 gives the
     * newest thirty, and 30 gives rows 31 to 60.
     */
    public void loadCachedMessages(int offset) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int msgId;
        String msg;
        int category;
        int favorite;
        int isNew;
        int vip;
        String categoryName;
        int isimag;
        String imagn;
        String imagp;

        // Only rows with newm 1, id_fullshow 1, id_showc 1 and id_sdiqc 0 are listed, newest idm
        // first; in SQLite, "limit offset,30" skips offset rows and then returns at most thirty.
        String query = "select * from get_allm " +
                "where newm=" + 1   + " and id_fullshow" + "=" + 1 + " and " +
                "id_showc" + "=" + 1 + " and id_sdiqc" + "=" + 0 + " order by "  + "idm" + " desc " +
                "limit " + offset +",30";
        Cursor cursor = db.rawQuery(query,null);
        // On an empty result the cursor is already after the last row, so the loop below never
        // runs and nothing is added.
        cursor.moveToFirst();
        try{
            while(!cursor.isAfterLast()){
                msgId = cursor.getInt(cursor.getColumnIndex("idm"));
                msg = cursor.getString(cursor.getColumnIndex("message"));
                category = cursor.getInt(cursor.getColumnIndex("catyc"));
                favorite = cursor.getInt(cursor.getColumnIndex("favert"));
                categoryName = cursor.getString(cursor.getColumnIndex("namec"));
                isNew = cursor.getInt(cursor.getColumnIndex("newm"));
                vip = cursor.getInt(cursor.getColumnIndex("vip"));
                isimag = cursor.getInt(cursor.getColumnIndex("isimag"));
                imagn = cursor.getString(cursor.getColumnIndex("imagn"));
                imagp = cursor.getString(cursor.getColumnIndex("imagp"));
                messages.add(new MessageEntry(
                        msgId,
                        category,
                        favorite,
                        isNew,
                        vip,
                        msg,
                        categoryName,
                        isimag,
                        imagn,
                        imagp));
                cursor.moveToNext();
            }
        }finally {
            // The finally block closes both the cursor and the database even if reading a column
            // throws.
            if(!cursor.isClosed()){
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Asks the server for messages newer than msgId, sending that id and a string resource as
     * query parameters. The request runs on Volley's queue, and the listeners below run later with
     * the parsed JSON.
     */
    public void fetchMessages(int msgId){
        JsonObjectRequest getReq = new JsonObjectRequest(Request.Method.GET,
                "https://app-backend.example/home/messages/include/get_messg_mnq?q="+msgId+"&pas="+getString(R.string.server_password)
                ,null,
                new Response.Listener<JSONObject>(){

                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onResponse(JSONObject response) {
                        int msgId;
                        String msg ;
                        int category;
                        int vipMsg;

                        // Counts the rows inserted so far and is also the list index for the next
                        // one, so new rows keep the server's order at the top: three new rows land
                        // at 0, 1 and 2, ahead of the cached ones.
                        int insertAt = 0;
                        String imagnm;
                        int isimagm;
                        String imagpm;
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        try {
                            // All inserts share one transaction, which is committed in both the
                            // normal path and the JSON error path.
                            db.beginTransaction();
                            JSONArray jsonArray = response.getJSONArray("all");

                            for(int i = 0; i < jsonArray.length(); ++i){
                                JSONObject data = jsonArray.getJSONObject(i);
                                // A missing key or a value of the wrong type throws JSONException
                                // and jumps to the catch block below.
                                msgId = data.getInt("id_m");
                                category = data.getInt("id_c");
                                msg = data.getString("name");
                                imagnm = data.getString("photo_n");
                                imagpm = data.getString("photo_p");
                                isimagm = data.getInt("is_imag");
                                vipMsg = data.getInt("vip");


                                ContentValues values = new ContentValues();
                                values.put("idm",msgId);
                                values.put("message",msg);
                                values.put("catyc",category);
                                // Fresh rows are stored as not favourite, new and shown.
                                values.put("favert",0);
                                values.put("newm",1);
                                values.put("showw",1);
                                values.put("vip",vipMsg);
                                values.put("isimag",isimagm);
                                values.put("imagn",imagnm);
                                values.put("imagp",imagpm);
                                // A row that is already stored (-1) is not listed twice.
                                if(db.insert("messages",null,values) == -1) continue;

                                // The category name comes from this activity's category field,
                                // which onCreate sets before the fetch starts, because the JSON
                                // carries only the category id.
                                MessageEntry item = new MessageEntry(
                                        msgId,
                                        category,
                                        0,
                                        1,
                                        vipMsg,
                                        msg,
                                        NewMessage.this.category,
                                        isimagm,
                                        imagnm,
                                        imagpm);
                                messages.add(insertAt,item);
                                ++insertAt;
                            }

                            // The commit is marked before the transaction ends, and the database
                            // is then closed.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();

                            // The adapter is refreshed only when at least one row was inserted,
                            // and the toast appears only for a user-started refresh.
                            if(!(insertAt==0)){
                                adapter.notifyDataSetChanged();
                                if(!(showToast == 0)){
                                    Toast.makeText(context, "تم تحديث الرسائل بنجاح",Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed entry ends the response there: the rows before it are kept and listed.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();
                            // The list is redrawn here only if some rows were inserted before the
                            // failure.
                            if(!(insertAt==0)) adapter.notifyDataSetChanged();
                        }

                        // Runs after both the success and the parse-failure paths, so the refresh
                        // spinner always stops once a response arrives.
                        if(swipeRefresh.isRefreshing()){
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network failure leaves the list and the database untouched; the toast
                        // appears only for a user-started refresh.
                        Log.e("fack",volleyError.toString());
                        if(!(showToast == 0)){
                            Toast.makeText(context, "الاتصال ضعيف يرجى المحاولة لاحقا",Toast.LENGTH_SHORT).show();
                        }
                        if(swipeRefresh.isRefreshing()){
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
        // The call returns at once, and the list is updated later when the response arrives.
        requestQueue.add(getReq);
    }

    /**
     * Shows the ad if one is ready; otherwise it starts a load, so the ad can be shown the next
     * time this is called.
     */
    public void showInterstitial(){
        if(interstitialAd != null && interstitialAd.isLoaded()){
            interstitialAd.show();
        }else{
            loadInterstitial();
        }
    }

    /**
     * The adapter wraps the messages list itself rather than a copy, so every later change to the
     * list reaches it.
     */
    public void setupAdapter(){
        adapter = new NewsAdapter(messages,this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the highest idm in the messages table, or 0 when the table is empty, so the first
     * run asks the server from 0. For stored ids 5, 12 and 9 the result is 12. It reads the table
     * rather than the filtered view, so rows hidden from the list still count.
     */
    public int getLatestMessageId(){
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = "select * from " + "messages" + " " +
                " order by "  + "idm" + " desc " +
                "limit 0,1";
        int index;
        try{
            cursor = db.rawQuery(query,null);
            if(!(cursor.getCount() == 0)){
                cursor.moveToFirst();
                index = cursor.getInt(cursor.getColumnIndex("idm"));
            }else{
                index = 0;
            }
            // The value is returned from inside try; the finally block still closes the cursor and
            // the database first.
            return index;
        }finally {
            if(!cursor.isClosed()){
                cursor.close();
            }
            db.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);
        // NewsAdapter keeps a static items list, which is emptied here when it exists so entries
        // from an earlier screen do not carry over.
        if(!(NewsAdapter.items==null)){
            NewsAdapter.items.clear();
        }

        Toolbar toolbar = findViewById(R.id.messagtoolbarnew);
        setSupportActionBar(toolbar);
        backButton = this.findViewById(R.id.itembackmessagenew);
        recyclerView = findViewById(R.id.recyclerviewnew);
        layoutManager = new GridLayoutManager(this,1);
        recyclerView.setLayoutManager(layoutManager);
        // The first cached page is loaded before the adapter is built, so the list opens with up
        // to thirty rows.
        loadCachedMessages(0);
        setupAdapter();
        needsRefresh = 0;

        setTitle("");
        swipeRefresh  = findViewById(R.id.swipecontainernew);

        titleView = findViewById(R.id.titlemesagetopnew);
        // Set before fetchMessages runs, because its response listener copies this value into each
        // new entry.
        category = "الجديدة";

        MobileAds.initialize(context,AdConfig.adAppId);

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
        loadInterstitial();

        // The queue must exist before fetchMessages below, which adds its request to it.
        requestQueue = Volley.newRequestQueue(context);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        // The first fetch is silent; only later pull-to-refresh fetches show toasts.
        showToast = 0;
        int msgId = getLatestMessageId();
        fetchMessages(msgId);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Once set, it stays 1 for the rest of this screen's life.
                        showToast = 1;
                        int msgId = getLatestMessageId();
                        fetchMessages(msgId);
                    }
                }
        );
        titleHelper.setStyledText(titleView,category);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Runs on every scroll state change. When the last visible position is the
                // adapter's last item, the next page starts at the current list size: with 30 rows
                // shown and position 29 visible, rows from offset 30 are loaded. Once the cache
                // runs out, nothing more is added.
                if(layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() -1){
                    loadCachedMessages(messages.size());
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
        // On Android 6 and later, storage access must be granted at run time. If it is already
        // granted, the grant is saved once, both in AdConfig and in shared preferences.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                // When the system asks for a rationale, a toast explains the request before the
                // same permission request is made again.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Toast.makeText(context,"يجب السماح للوصول الى ذاكرة الهاتف " +
                            "لعرض الصور",Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(
                            this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
                }else{
                    ActivityCompat.requestPermissions(
                            this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
                }
            }else{
                if(AdConfig.sdcardPermission == 0){
                    AdConfig.sdcardPermission = 1;
                    SharedPreferences.Editor editor = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE).edit();
                    editor.putInt("pramssiomsdcard",1);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            AdConfig.sdcardPermission =1;

            SharedPreferences.Editor editor = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE).edit();
            editor.putInt("pramssiomsdcard",1);
            editor.apply();
        }else{
            AdConfig.sdcardPermission =0;
            SharedPreferences.Editor editor = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE).edit();
            editor.putInt("pramssiomsdcard",0);
            editor.apply();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The queue's threads end with the screen.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is reset after use, so each time it is set to 1 only one ad attempt follows.
        if(needsRefresh == 1){
            showInterstitial();
            needsRefresh = 0;
        }
    }
}
