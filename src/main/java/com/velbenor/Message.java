/*
 * Shows the stored messages of one category, taken from the category id and title passed in the
 * starting intent, in a one-column list backed by the shared `messages` list. Rows come from the
 * local SQLite table "messages" in pages of 30, with the next page loaded when the list is
 * scrolled to its end. Rows newer than the highest stored idm are fetched with Volley, inserted
 * into the table and, when they belong to this category, placed at the front of the list. onCreate
 * loads the first page and builds the adapter before any fetch is queued, since both response
 * handlers call messageAdapter. The activity also loads an interstitial ad and shows it on restart
 * when reloadPending is 1, starts share intents through ShareCallback, and records the storage
 * permission result in AdConfig and in preferences.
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
import android.view.Menu;
import android.view.MenuItem;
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

public class Message extends AppCompatActivity implements ShareCallback {



    /**
     * Read from the "idcaty" extra, default 1; it filters database pages, is sent with each fetch,
     * and decides which fetched rows join the list.
     */
    public  int categoryId;
    public String categoryTitle;
    Context context =this;
    /**
     * Built at field init with this activity as context; each database method opens it and then
     * closes it again.
     */
    MessageDatabase dbHelper=new MessageDatabase(context);
    /**
     * The same list object is handed to the adapter, so page loads and fetches change it in place
     * and then call notifyDataSetChanged.
     */
    ArrayList <CategoryItem>messages =new ArrayList<CategoryItem>();
    public GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    boolean refreshing=false;
    SwipeRefreshLayout refreshLayout;
    ImageView backButton;
    String lastQuery=null;
    public static int messageCount=0;
    TextStyler fontHelper =new TextStyler();
    TextView titleView ;
    /**
     * When it is 1, onRestart shows the interstitial and sets it back to 0; onCreate also clears
     * it.
     */
    public static int reloadPending =0;
    MessageAdapter2 messageAdapter;
    Intent sharedIntent;
    public String chooserTitle;
    public int requestCode;

    private CountDownTimer timer;
    /**
     * True from startTimer until the countdown finishes.
     */
    private boolean timerActive;
    /**
     * Milliseconds left, refreshed on each 50 ms tick.
     */
    private long timerRemaining;
    public RequestQueue requestQueue;
    private InterstitialAd interstitialAd;

    /**
     * Cancels any earlier countdown so only one runs, then builds a new one without starting it.
     */
    private void resetTimer(long initialTime){
        if (timer!=null){
            timer.cancel();
        }

        timer=new CountDownTimer(initialTime,50){

            @Override
            public void onTick(long millisUntilFinished) {
                timerRemaining=millisUntilFinished;
            }

            @Override
            public void onFinish() {
                timerActive=false;
            }
        };
    }

    private void startTimer(long initialTime){
        // Set before the timer starts so timerActive is already true before the first tick
        // arrives.
        timerActive=true;
        timerRemaining=initialTime;
        resetTimer(initialTime);
        timer.start();
    }
    private void loadAdAndStartTimer(){
        // A new request is made only when no ad is loading or loaded, so repeated calls don't
        // stack requests; the 3000 ms timer is restarted on every call.
        if(!interstitialAd.isLoading()&&!interstitialAd.isLoaded())interstitialAd.loadAd(new AdRequest.Builder().build());
        startTimer(3000);
    }
    /**
     * Loads one page of up to 30 rows of a category, newest idm first, skipping skipIndex rows.
     * For example, skipIndex 60 gives rows 61 to 90.
     */
    public void loadMessagesFromDb(int lastCategoryId,int skipIndex){
        final SQLiteDatabase dbs = dbHelper.getWritableDatabase();

        // With select *, every column read below is present; the caller must notify the adapter
        // after this returns.
        String SELECT_QUERY = "select * from messages where catyc="+lastCategoryId+" order by idm desc limit "+skipIndex+",30";
        Cursor cursor = dbs.rawQuery(SELECT_QUERY,null);

        // new messages go to the top of the list, the rest are appended
        int insertAt=0;
        try {
            if (cursor.moveToFirst()) {

                while (cursor.isAfterLast() == false) {

                    // Columns are looked up by name, so their order in the table does not matter.
                    int m_id = cursor.getInt(cursor.getColumnIndex("idm"));
                    String messageText = cursor.getString(cursor.getColumnIndex("message"));
                    int cat_id=cursor.getInt(cursor.getColumnIndex("catyc"));
                    int favert=cursor.getInt(cursor.getColumnIndex("favert"));
                    int newm=cursor.getInt(cursor.getColumnIndex("newm"));
                    int show=cursor.getInt(cursor.getColumnIndex("showw"));
                    int vip=cursor.getInt(cursor.getColumnIndex("vip"));
                    int isimag=cursor.getInt(cursor.getColumnIndex("isimag"));
                    String imageName=cursor.getString(cursor.getColumnIndex("imagn"));
                    String imageUrl=cursor.getString(cursor.getColumnIndex("imagp"));
                    // insertAt moves the new rows to the front of the whole list, in query order.
                    // For example, with list [A,B] and a page of ids 9 (new), 8, 7 (new), the list
                    // becomes [9,7,A,B,8].
                    if (newm!=0){
                        messages.add(insertAt,new CategoryItem(m_id,cat_id,favert,newm,show,vip,messageText,categoryTitle,isimag,imageName,imageUrl));
                        insertAt++;
                    }
                    else {
                        messages.add(new CategoryItem(m_id,cat_id,favert,newm,show,vip,messageText,categoryTitle,isimag,imageName,imageUrl));
                    }


                    cursor.moveToNext();
                }

            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // The database is closed each time; the next call reopens it through
            // getWritableDatabase.
            dbs.close();
        }



    }


    @Override
    public void shareText(Intent intent, String titleForChooser, int requestCode) {
        // The intent, request code and chooser title are kept in fields; this path starts the
        // intent directly, without a chooser.
        sharedIntent=intent;
        this.requestCode=requestCode;
        chooserTitle=  titleForChooser;
        startActivity(sharedIntent);
    }

    @Override
    public void shareImage(Intent intent, String titleForChooser, int requestCode) {
        sharedIntent=intent;
        this.requestCode=requestCode;
        chooserTitle=  titleForChooser;
        // The flag is added to the inner intent before it is wrapped in a chooser titled
        // chooserTitle.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(sharedIntent,chooserTitle));
    }

    /**
     * Asks the server for rows after id_last in this category and reports the outcome with toasts;
     * the swipe refresh uses it.
     */
    public void fetchNewMessages(int id_last){
        JsonObjectRequest jsonObjectRequest =new JsonObjectRequest(Request.Method.GET,"https://messages.example/home/messages/include/get_messg_q?q="+id_last+"&pas="+getString(R.string.messages_password)+"&lo="+categoryId,null,new Response.Listener<JSONObject>(){

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onResponse(JSONObject jsonObject) {
                    // Volley delivers the response on the main thread, so the list and adapter are
                    // changed there.
                    final SQLiteDatabase dbs = dbHelper.getWritableDatabase();
                    int insertAt=0;
                    try {
                        // All inserts of one response are committed together.
                        dbs.beginTransaction();
                        JSONArray allMessages = jsonObject.getJSONArray("all");

                        for (int i=0;i<allMessages.length();i++){
                            JSONObject messageObject = allMessages.getJSONObject(i);
                            int id_m = messageObject.getInt("id_m");
                            int id_c = messageObject.getInt("id_c");
                            String message = messageObject.getString("name");
                            String imageName = messageObject.getString("photo_n");
                            String imageUrl =  messageObject.getString("photo_p");
                            int is_imag =  messageObject.getInt("is_imag");
                            int vip =  messageObject.getInt("vip");
                            // id_sdiq is stored only by this method, not by fetchMessagesQuietly.
                            int id_sdiq =  messageObject.getInt("id_sdiq");

                            ContentValues values = new ContentValues();

                            values.put("idm", id_m);
                            values.put("message", message);
                            values.put("catyc", id_c);
                            values.put("favert", 0);
                            values.put("newm", 1);
                            values.put("showw", 1);
                            values.put("vip", vip);
                            values.put("isimag", is_imag);
                            values.put("imagn", imageName);
                            values.put("imagp", imageUrl);
                            values.put("id_sdiq", id_sdiq);



                            // newm is stored as 1, so these rows are placed at the top again on
                            // later page loads.
                            // A row that is already stored (-1) is not listed twice.
                            if (dbs.insert("messages", null, values) == -1) continue;


                            // Rows of other categories are stored but not listed. insertAt keeps
                            // the server's order at the front: ids 11 then 12 give [11,12,...].
                            if (categoryId==id_c){
                                messages.add(insertAt,new CategoryItem(id_m,id_c,0,1,0,vip,message,categoryTitle,is_imag,imageName,imageUrl));
                                insertAt++;
                            }

                        }

                        // Commit and close come before the adapter is notified, so a later page
                        // load sees these rows.
                        dbs.setTransactionSuccessful();
                        dbs.endTransaction();

                        dbs.close();

                        // The success toast shows only when at least one row was added to this
                        // list.
                        if (insertAt!=0){
                            messageAdapter.notifyDataSetChanged();
                            Toast.makeText(context,"تم تحديث الرسائل بنجاح",Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed entry ends the response there: the rows before it are kept and listed.
                        dbs.setTransactionSuccessful();
                        dbs.endTransaction();
                        dbs.close();
                        if (insertAt!=0) messageAdapter.notifyDataSetChanged();
                    }
                // The spinner is stopped on both the success and the JSON-failure paths.
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }
            }

        },new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failure only shows a toast; nothing is written.
                Toast.makeText(context,"الاتصال ضعيف يرجى المحاولة لاحقا",Toast.LENGTH_SHORT).show();
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // The request runs asynchronously; this method returns at once.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Same request and storing as fetchNewMessages but with no toasts; onCreate calls it once at
     * start.
     */
    public void fetchMessagesQuietly(int id_last){
        JsonObjectRequest jsonObjectRequest =new JsonObjectRequest(Request.Method.GET,"https://messages.example/home/messages/include/get_messg_q?q="+id_last+"&pas="+getString(R.string.messages_password)+"&lo="+categoryId,null,new Response.Listener<JSONObject>(){

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onResponse(JSONObject jsonObject) {
                final SQLiteDatabase dbs = dbHelper.getWritableDatabase();
                int insertAt=0;
                try {
                    dbs.beginTransaction();
                    JSONArray allMessages = jsonObject.getJSONArray("all");

                    for (int i=0;i<allMessages.length();i++){
                        JSONObject messageObject = allMessages.getJSONObject(i);
                        int id_m = messageObject.getInt("id_m");
                        int id_c = messageObject.getInt("id_c");
                        String message = messageObject.getString("name");
                        String imageName = messageObject.getString("photo_n");
                        String imageUrl =  messageObject.getString("photo_p");
                        int is_imag =  messageObject.getInt("is_imag");
                        int vip =  messageObject.getInt("vip");

                        ContentValues values = new ContentValues();

                        values.put("idm", id_m);
                        values.put("message", message);
                        values.put("catyc", id_c);
                        values.put("favert", 0);
                        values.put("newm", 1);
                        values.put("showw", 1);
                        values.put("vip", vip);
                        values.put("isimag", is_imag);
                        values.put("imagn", imageName);
                        values.put("imagp", imageUrl);



                        // A row that is already stored (-1) is not listed twice.
                        if (dbs.insert("messages", null, values) == -1) continue;


                        if (categoryId==id_c){
                            messages.add(insertAt,new CategoryItem(id_m,id_c,0,1,0,vip,message,categoryTitle,is_imag,imageName,imageUrl));
                            insertAt++;
                        }

                    }

                    // As above, a malformed entry also ends this loop in the catch, keeping and
                    // listing the rows before it.
                    dbs.setTransactionSuccessful();
                    dbs.endTransaction();

                    dbs.close();

                    if (insertAt!=0){
                        messageAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    dbs.setTransactionSuccessful();
                    dbs.endTransaction();
                    dbs.close();
                    if (insertAt!=0) messageAdapter.notifyDataSetChanged();
                }
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }
            }

        },new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed quiet fetch just stops the spinner if one is showing.
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        requestQueue.add(jsonObjectRequest);
    }
    public void setupAdapter() {
        // The adapter is given this activity as well as the list.
        messageAdapter = new MessageAdapter2(messages, this);
        recyclerView.setAdapter(messageAdapter);
        messageAdapter.notifyDataSetChanged();
    }
    public void showInterstitialAd(){

        // When no ad is ready, a load is requested and nothing is shown in this call.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }else {
            loadAdAndStartTimer();
        }

    }
    /**
     * Returns the highest idm in the whole table, across all categories, or 0 when the table is
     * empty; fetches send it as q.
     */
    public  int getLastMessageId(){
        final SQLiteDatabase dbs = dbHelper.getWritableDatabase();


        int lastId=0;
        // Offset 0, count 1 gives just the row with the largest idm.
        String lastMessagesQuery = "select * from messages  order by idm desc limit 0,1";
        Cursor cursor = dbs.rawQuery(lastMessagesQuery,null);
        try {
            // An empty cursor keeps lastId at 0 instead of reading a row that does not exist.
            if(cursor.getCount()!=0){
                cursor.moveToFirst();
                lastId=cursor.getInt(cursor.getColumnIndex("idm"));
            }
        }finally {
            if (!cursor.isClosed()){
                cursor.close();
            }
            dbs.close();

        }
        return lastId;


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        Toolbar messagetoolbar=findViewById(R.id.messagtoolbar);
        setSupportActionBar(messagetoolbar);
        backButton=findViewById(R.id.itembackmessage);
        refreshLayout=findViewById(R.id.swipe_containermessage);
        Intent data = getIntent();
        // Without the extra, category 1 is shown.
        categoryId = data.getIntExtra("idcaty",1);
        categoryTitle=data.getStringExtra("titlecaty");
        recyclerView = findViewById(R.id.recyclerviewmeesg);
        layoutManager = new GridLayoutManager(this,1);
        recyclerView.setLayoutManager(layoutManager);
        requestQueue= Volley.newRequestQueue(context);
        setTitle("");
        // The first page is loaded before the adapter exists, so setupAdapter's notify shows it.
        loadMessagesFromDb(categoryId,0);
        // The last id is read before the quiet fetch so the fetch starts from what is already
        // stored.
        int last_id=getLastMessageId();

        setupAdapter();
        reloadPending=0;
        // Mobile ads are initialized before the interstitial is created and loaded.
        MobileAds.initialize(context,AdConfig.adAppId);
        interstitialAd =new InterstitialAd(context);
        interstitialAd.setAdUnitId(AdConfig.interstitialAdUnitId);
        // The first ad request and the 3000 ms timer start here.
        loadAdAndStartTimer();
        titleView=findViewById(R.id.titlemesagetop);
        fontHelper.setStyledText(titleView,categoryTitle);
        // Both callbacks only call super; the listener is set after the first load request.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        // The quiet fetch needs the adapter from setupAdapter, since its response may call
        // notifyDataSetChanged.
        fetchMessagesQuietly(last_id);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                    // Read again on each swipe so rows stored by earlier fetches set the starting
                    // id.
                    int last_id=getLastMessageId();
                    fetchNewMessages(last_id);

            }
        });

        // load the next page from the database when the list is scrolled to its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Runs on every scroll state change while the last row is visible; an empty page
                // adds nothing.
                if(layoutManager.findLastVisibleItemPosition()==messageAdapter.getItemCount()-1){
                    // messages.size() works as the offset because listed fetched rows are also in
                    // the table. After a first page of 30, the offset 30 gives rows 31 to 60.
                    loadMessagesFromDb(categoryId,messages.size());
                    messageAdapter.notifyDataSetChanged();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });




        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen is all the back image does.
                finish();
            }
        });
        // Runtime permission checks apply only from API 23; below that, nothing is asked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                // When a rationale should be shown, the toast explains it before the request.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Toast.makeText(context,"يجب السماح للوصول الى ذاكرة الهاتف لعرض الصور",Toast.LENGTH_LONG).show();
                    // Both branches use request code 0; the answer comes back in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
                }
                else{
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
                }


            }
            else {
                // When already granted, the static flag and the preference are set to 1 only the
                // first time.
                if (AdConfig.sdcardPermission==0){
                    AdConfig.sdcardPermission=1;
                    SharedPreferences pramssiomsdcard = getSharedPreferences("pramssiomsdcard",MODE_PRIVATE);
                    SharedPreferences.Editor editor = pramssiomsdcard.edit();
                    editor.putInt("pramssiomsdcard",1);
                    editor.apply();
                }

            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is handled here and returns true; any other item takes its result from
        // super.
        boolean done;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            done=true;
            startActivity(new Intent(context,SettingActive.class));
        }
        else {
            // The search screen is started, and super still decides the return value.
            if (item.getItemId()==R.id.searchmain){
                startActivity(new Intent(context,SearchMessage.class));
            }
            done=super.onOptionsItemSelected(item);
        }

        return done;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read; an empty result counts as denied.
        if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            // The static flag and the "pramssiomsdcard" preference are always written together,
            // with 1 for granted and 0 otherwise.
            AdConfig.sdcardPermission=1;
            SharedPreferences pramssiomsdcard = getSharedPreferences("pramssiomsdcard",MODE_PRIVATE);
            SharedPreferences.Editor editor = pramssiomsdcard.edit();
            editor.putInt("pramssiomsdcard",1);
            editor.apply();
        }
        else {
            AdConfig.sdcardPermission=0;
            SharedPreferences pramssiomsdcard = getSharedPreferences("pramssiomsdcard",MODE_PRIVATE);
            SharedPreferences.Editor editor = pramssiomsdcard.edit();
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
        if (reloadPending ==1){
            // Cleared after showing, so one flag gives at most one ad.
            showInterstitialAd();
            reloadPending =0;
        }
    }

}
