/*
 * Shows messages sent by users, kept in the local "user" table and topped up from a web service.
 * onCreate loads the newest 30 rows and binds them through NewsAdapter. It also sets up the
 * interstitial ad, pull-to-refresh, the add button and the storage permission check. Scrolling to
 * the last row reads the next 30 rows from the database. A pull asks the server for messages newer
 * than the highest stored id_u, stores them and puts them at the top. Every load changes the one
 * messages list the adapter shows, then notifies it.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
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

public class UserMessages extends AppCompatActivity implements ShareCallback {

    // this for ads
    private boolean isCountingDown;
    /**
     * Remaining milliseconds of the current ad countdown, refreshed every 50 ms by onTick.
     * isCountingDown stays true from startTimer until onFinish.
     */
    private long timeLeft;
    private CountDownTimer countDownTimer;
    private InterstitialAd interstitialAd;

    Context context = this;
    Intent sharedIntent;
    SwipeRefreshLayout swipeRefresh;
    ImageView backButton;
    /**
     * Created when the activity is constructed, with the activity as context. Each query opens the
     * database and closes it when done.
     */
    MessageDatabase dbHelper = new MessageDatabase(context);
    /**
     * The single list given to NewsAdapter: database pages append to its end and server results
     * are inserted at its front.
     */
    ArrayList<MessageEntry> messages = new ArrayList<>();
    RecyclerView recyclerView;
    NewsAdapter messagesAdapter;
    public GridLayoutManager layoutManager;
    FloatingActionButton fabAdd;
    /**
     * Static, so every instance of this screen sees the same value. onCreate clears it and
     * onRestart acts only on 1.
     */
    public static int restartFlag = 0;

    public String chooserTitle;
    public String screenTitle;
    public int requestCode;
    TextStyler textHelper = new TextStyler();
    TextView titleView;

    /**
     * Cancels any countdown still running before making a new one, so the old timer stops writing
     * timeLeft. The tick is SECOND_IN_MILLIS / 20, which is 50 ms, so a 3000 ms run gives about 60
     * ticks.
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
     * The flag and the full time are set before the start, so they hold from the first moment
     * rather than from the first tick.
     */
    private void startTimer(long timeTotal) {
        isCountingDown = true;
        timeLeft = timeTotal;
        startCountdown(timeTotal);
        countDownTimer.start();
    }

    /**
     * A load starts only when none is in progress and none is already loaded, so repeated calls do
     * not stack requests. The 3000 ms countdown restarts on every call either way.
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
     * Appends one page of up to 30 rows from the user table, newest id_u first, starting at offset
     * value. For example, with 30 messages listed, value 30 gives "limit 30,30", which is rows 31
     * to 60. On an empty result moveToFirst leaves the cursor past the end, so nothing is added.
     * The cursor and database are closed in finally even if a column read throws.
     */
    public void loadMessagesFromDb(int value) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from user  order by id_u desc limit " + value + ",30", null);
        cursor.moveToFirst();

        try {
            while(!cursor.isAfterLast()) {

                final int id = cursor.getInt(cursor.getColumnIndex("id_u"));
                final String message = cursor.getString(cursor.getColumnIndex("meesg"));

                final String username = cursor.getString(cursor.getColumnIndex("username"));
                final int idcheck = cursor.getInt(cursor.getColumnIndex("idcheck"));

                // Rows from the database fill the numeric slots with 0 and the last two with empty
                // strings. The username takes the text slot after the message.
                MessageEntry entry = new MessageEntry(id, 0, 0, 0, 0, message,
                        username,0, "", "");
                messages.add(entry);
                cursor.moveToNext();
            }

        } finally {
            if(!cursor.isClosed()) cursor.close();
            database.close();
        }
    }

    /**
     * Asks the server for messages after latestId, sending the password from the string resources
     * as a query parameter. Each entry of the reply's "all" array is written to the user table
     * inside one transaction and inserted at the front of the list in reply order. For example,
     * three entries go to positions 0, 1 and 2, and the old first message moves to 3. The refresh
     * spinner is stopped on success, on a parse failure and on a network error.
     */
    public void fetchNewMessages(final int latestId) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://messages-server.example/home/messages/include/getusermessageq?q="+latestId+"&pas="+getString(R.string.api_password), null,
                new Response.Listener<JSONObject>() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onResponse(JSONObject response) {
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        int index = 0;
                        try {
                            db.beginTransaction();
                            JSONArray array = response.getJSONArray("all");

                            for(int i = 0; i < array.length(); i++) {

                                JSONObject userMessage = array.getJSONObject(i);
                                int id = userMessage.getInt("id_u");
                                String message = userMessage.getString("mess");
                                String userName = userMessage.getString("un");
                                int idcheck =  userMessage.getInt("id_c");

                                ContentValues values = new ContentValues();
                                values.put("id_u", id);
                                values.put("meesg", message);
                                values.put("username", userName);
                                values.put("idcheck", idcheck);

                                db.insert("user", null, values);
                                // Entries from the server carry 1 in the second and fourth
                                // constructor slots, where rows read from the database carry 0.
                                MessageEntry entry = new MessageEntry(id, 1, 0,
                                        1, 0, message,
                                        userName, 0, "", "");
                                // The growing index keeps the reply's order at the top instead of
                                // reversing it, which inserting at 0 each time would do.
                                messages.add(index, entry);
                                index++;
                            }

                            // The rows are committed and the database closed before the adapter is
                            // notified. The toast appears only when at least one entry arrived.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();
                            if(index != 0) {
                                messagesAdapter.notifyDataSetChanged();
                                Toast.makeText(context, "تم تحديث الرسائل بنجاح",
                                        Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed entry ends the response there: the rows before it are kept and listed.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();
                            if(index != 0) messagesAdapter.notifyDataSetChanged();
                        }
                        if(swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any network or server error shows a short message and stops the spinner; nothing
                // is stored and the list is unchanged.
                Toast.makeText(context, "الاتصال ضعيف يرجى المحاولة لاحقا", Toast.LENGTH_SHORT).show();
                if(swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Shows the interstitial if one has finished loading; otherwise starts a load so a later call
     * can show it.
     */
    public void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            requestAd();
        }
    }

    /**
     * Created in onCreate and stopped in onDestroy. fetchNewMessages needs it, and the pull
     * gesture that calls it is wired only after the queue exists.
     */
    public RequestQueue requestQueue;

    /**
     * Builds the adapter over the messages list. Call it after the first page is loaded so the
     * initial rows show at once.
     */
    public void initAdapter() {
        messagesAdapter = new NewsAdapter(messages, this);
        recyclerView.setAdapter(messagesAdapter);
        messagesAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the highest id_u in the user table, or 0 when the table is empty, so the first pull
     * asks the server for everything after id 0.
     */
    public int getLatestMessageId() {
        Cursor cursor = null;
        int latestId;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
           cursor = database.rawQuery("select * from user  order by id_u desc limit 0,1", null);
           if(cursor.getCount() != 0) {
               cursor.moveToFirst();
               latestId = cursor.getInt(cursor.getColumnIndex("id_u"));
           } else {
               latestId = 0;
           }
        } finally {
            if(!cursor.isClosed()) cursor.close();
            database.close();
        }
        return latestId;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_messages);
        // NewsAdapter's static items list is emptied, if it exists, before this screen builds its
        // own adapter.
        if (NewsAdapter.items != null) NewsAdapter.items.clear();

        Toolbar toolbar = findViewById(R.id.messagtoolbaruser);
        setSupportActionBar(toolbar);

        backButton = findViewById(R.id.itembackmeuser);
        recyclerView = findViewById(R.id.recyclerviewuser);
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        fabAdd = findViewById(R.id.fabuser);
        // The first page must be loaded before initAdapter, which binds the adapter to the filled
        // list.
        loadMessagesFromDb(0);
        initAdapter();
        restartFlag = 0;
        setTitle("");
        swipeRefresh = findViewById(R.id.swipecontaineruser);
        titleView = findViewById(R.id.titlemesagetopuser);
        screenTitle = "رسائلكم";

        // The ad object must be created and given its unit id before requestAd checks its loading
        // state.
        MobileAds.initialize(context,
            AdConfig.adAppId);

        interstitialAd= new InterstitialAd(context);
        interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);

        requestAd();
        requestQueue = Volley.newRequestQueue(context);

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

        // A pull first finds the newest stored id, then asks the server only for messages after
        // it.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                int latestId = getLatestMessageId();
                fetchNewMessages(latestId);
            }
        });

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, SendMessages.class));
            }
        });

        textHelper.setStyledText(titleView, screenTitle);
        // When a scroll state change finds the last item visible, the next page is read from
        // offset messages.size() and the list is redrawn. Each time the end is reached up to 30
        // rows are added; once the table runs out, further reads add nothing. With an empty list
        // both sides are -1, so offset 0 is read again.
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

        // On Android 6.0 and later storage access is granted at run time. If it is missing, it is
        // requested with code 0, after a long toast when the system says a rationale is due. If it
        // is granted and the stored flag is 0, the flag becomes 1 and is saved under
        // "pramssiomsdcard".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(UserMessages.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(UserMessages.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(context, "يجب السماح للوصول الى ذاكرة الهاتف لعرض الصور", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(UserMessages.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else {
                    ActivityCompat.requestPermissions(UserMessages.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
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
    protected void onDestroy() {
        // The queue's threads end with the screen.
        requestQueue.stop();
        super.onDestroy();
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
