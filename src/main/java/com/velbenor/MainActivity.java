/*
 * Runs the home screen. It shows message categories in a grid, fills that list first from the
 * local database and then from a web request, and sends taps, drawer items and menu items to other
 * screens. onCreate builds the views, reads the stored categories into the categories list,
 * attaches the adapter to that list and only then queues the network request. The request's
 * response appends newly seen categories and notifies the adapter of the appended range. Theme
 * switching keeps the database, AdConfig.themeMode and the "theme" preference in step, and
 * onResume uses static flags to decide whether to re-apply the theme or finish.
 */
package com.velbenor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreate as the navigation view's item listener, so drawer taps arrive in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    RecyclerView recyclerView;

    SwipeRefreshLayout swipeRefresh;

    SharedPreferences prefs;

    public RequestQueue requestQueue;

    public GridLayoutManager gridLayoutManager;
    LinearLayout homeLayout, vipLayout, newsLayout, favoriteLayout;
    CategoryAdapter categoryAdapter;
    /**
     * Backing list for categoryAdapter. It is created in the constructor, so it exists before
     * onCreate fills it from the database and before network responses append to it. Any add to it
     * must be followed by a notify call on the adapter, or the grid and the list drift apart.
     */
    ArrayList<Category> categories;
    /**
     * The field initialiser captures the activity itself, which serves as the Context for intents,
     * toasts, the request queue and the database helper.
     */
    Context context = this;
    /**
     * These are static, so their values are shared with any new instance that recreate() makes.
     * onResume finishes the screen when exitFlag is 1 and re-applies the theme only when
     * resumeFlag is nonzero. currentTheme holds the last theme value that was read.
     */
    public static int resumeFlag = 0, exitFlag = 0, currentTheme, themeResetFlag = 0;
    ImageView backgroundImage;
    /**
     * Built during field initialisation with context, which is already this activity at that
     * point. Favorite counts, the theme value and category rows all go through this helper.
     */
    MessageDatabase dbHelper = new MessageDatabase(context);

    /**
     * Only prepares the empty categories list; all view work waits for onCreate.
     */
    public MainActivity() {
        categories = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The theme toggle writes to the same "theme" file and key.
        prefs = getSharedPreferences("theme", MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.recyclerview);
        swipeRefresh = findViewById(R.id.swipe_container);


        homeLayout = findViewById(R.id.homemain);
        newsLayout = findViewById(R.id.newsmain);
        vipLayout = findViewById(R.id.vipmain);
        favoriteLayout = findViewById(R.id.favertmain);
        backgroundImage = findViewById(R.id.imagbackcontent);


        // Narrow screens get a single column, wider ones two
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Display.getSize reports pixels, so the split depends on density as well as physical
        // size. For example, a width of 480 gives one column and 720 gives two.
        if (width <= 500) {
            gridLayoutManager = new GridLayoutManager(this, 1);
        } else {

            gridLayoutManager = new GridLayoutManager(this, 2);
        }

        recyclerView.setLayoutManager(gridLayoutManager);
        setTitle("");

        // Clearing both static flags means a fresh instance, including one made by recreate(),
        // starts with no pending exit. It also means the onResume that follows a recreate() does
        // not call recreate() again.
        resumeFlag = 0;
        exitFlag = 0;

        // The queue is kept for the activity's whole lifetime, and onDestroy stops it.
        requestQueue = Volley.newRequestQueue(context);

        recyclerView.setHasFixedSize(true);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps each menu icon's own colours instead of applying the default
        // tint.
        navigationView.setItemIconTintList(null);
        // themeMode value 2 is the night theme set by the drawer toggle, which uses its own
        // background image.
        if (AdConfig.themeMode == 2) {
            backgroundImage.setImageResource(R.drawable.backgearl);
        }


        // homeLayout, vipLayout and newsLayout each start a single screen. They start the same
        // screens as hommcleak, fevrtff and newimg further down.
        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserMessages.class);
                startActivity(intent);
            }
        });


        vipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Vip.class);
                startActivity(intent);
            }
        });

        newsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewMessage.class);
                startActivity(intent);
            }
        });
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favorites screen opens only when the database count is not 0; otherwise a
                // short toast is shown and nothing starts. The drawer item and fevrt repeat the
                // same check.
                if (dbHelper.getFavoriteCount() == 0) {
                    Toast.makeText(context, "المفضلة فارغة", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, Fivert.class);
                    startActivity(intent);
                }
            }
        });


        // Order matters here. The cached list is filled before the adapter is built, so the first
        // layout already shows stored categories. The network request is queued only after
        // setupAdapter, because its response calls notifyItemRangeInserted on categoryAdapter.
        loadCategoriesFromDatabase();
        setupAdapter();
        loadCategoriesFromNetwork();

        // A pull-to-refresh only re-runs the network load. The spinner is cleared on success, on a
        // parse failure and in the error callback, so it stops in each case.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategoriesFromNetwork();
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Whatever the entry, the drawer is closed afterwards and true is returned, including
        // after the theme branch has already scheduled a restart.
        int id = item.getItemId();
        if (id == R.id.catisctionitem) {
            Intent intent = new Intent(context, CatySection.class);
            startActivity(intent);

        } else if (id == R.id.thime) {
            // Toggles the theme: 1 switches to night and stores 2, 2 switches to day and stores 1,
            // any other value does nothing. The database, AdConfig.themeMode and the "theme"
            // preference all get the same value. recreate() only schedules the restart, so the
            // writes after it still run.
            currentTheme = AdConfig.themeMode;
            if (currentTheme == 1) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                recreate();
                dbHelper.setTheme(2);
                AdConfig.themeMode = 2;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("theme", 2);
                editor.apply();
                Toast.makeText(context,
                        "يجب اعادة تشغيل البرنامج لتفعيل الثيم", Toast.LENGTH_LONG)
                        .show();
            } else if (currentTheme == 2) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                recreate();
                dbHelper.setTheme(1);
                AdConfig.themeMode = 1;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("theme", 1);
                editor.apply();
                Toast.makeText(context,
                        "يجب اعادة تشغيل البرنامج لتفعيل الثيم", Toast.LENGTH_LONG)
                        .show();

            }
        } else if (id == R.id.favertdrw) {
            if (dbHelper.getFavoriteCount() == 0) {
                Toast.makeText(context, "المفضلة فارغة", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(context, Fivert.class);
                startActivity(intent);

            }

        } else if (id == R.id.nav_share) {
            // Opens a plain-text share chooser with a fixed promotional message, and the user
            // picks the target app.
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, "\uD83C\uDF10   #حالات ومسجات :\n  \n\n\n" +
                    "حالات صور  ورسائل جميل ورائع ادعوك لتحميلة  :\n"
                    + "https://play.google.com/store/apps/details?id=com.velbenor\n"
            );
            startActivity(share);
        } else if (id == R.id.nav_send) {


            Intent email = new Intent(Intent.ACTION_SEND);

            // setType clears any data set just before it, so the intent is left with only the
            // message/rfc822 type. The recipient, the app name as subject and a starter body are
            // added as extras.
            email.setData(Uri.parse("message/rfc822"));

            email.setType("message/rfc822");

            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"messages@messages-app.example"});

            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                    R.string.app_name));

            email.putExtra(Intent.EXTRA_TEXT, "رسالتي هي :-");

            startActivity(email);


        } else if (id == R.id.settingdrawer) {
            Intent intent = new Intent(context, SettingActive.class);
            startActivity(intent);
        } else if (id == R.id.privacypolicyid) {
            startActivity(new Intent(this, Privacypolicy.class));
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Has the public void (View) form that an android:onClick attribute in a layout requires. It
     * runs the same empty-favorites check as the drawer item.
     */
    public void fevrt(View view) {
        if (dbHelper.getFavoriteCount() == 0) {
            Toast.makeText(context, "المفضلة فارغة", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, Fivert.class);
            startActivity(intent);
        }
    }

    /**
     * Opens Vip, the same screen that vipLayout's listener starts.
     */
    public void fevrtff(View view) {
        Intent intent = new Intent(context, Vip.class);
        startActivity(intent);
    }

    /**
     * Opens UserMessages, the same screen that homeLayout's listener starts.
     */
    public void hommcleak(View view) {
        Intent intent = new Intent(context, UserMessages.class);
        startActivity(intent);
    }

    /**
     * Passes the categories list and this activity to a new CategoryAdapter and attaches it.
     * notifyDataSetChanged then draws whatever loadCategoriesFromDatabase put in the list. Calling
     * this again replaces the adapter on the grid.
     */
    public void setupAdapter() {
        categoryAdapter = new CategoryAdapter(categories, MainActivity.this);
        recyclerView.setAdapter(categoryAdapter);
        categoryAdapter.notifyDataSetChanged();

    }

    /**
     * Queues one GET request with the password string resource appended to its query. Volley
     * delivers both listeners later on the main thread, so this method returns before any data
     * arrives.
     */
    public void loadCategoriesFromNetwork() {


        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "https://messages-app.example/home/messages/include/" +
                        "get_caty_q?q=1&pas=" + getString(R.string.api_password), null,
                new Response.Listener<JSONObject>() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onResponse(JSONObject response) {

                        // Counts only the categories appended during this response, so the notify
                        // call can cover just the tail of the list.
                        int newCategories = 0;
                        try {


                            // Expects a top-level "all" array. A missing key or a non-integer
                            // field throws JSONException, which stops the loop there. Rows already
                            // written to the database and items already added to categories stay.
                            JSONArray all = response.getJSONArray("all");
                            for (int i = 0; i < all.length(); i++) {
                                JSONObject category = all.getJSONObject(i);
                                // getInt and getString coerce where they can, so a number sent as
                                // a numeric string is still accepted. A missing field throws
                                // instead.
                                int idc = category.getInt("id_c"),
                                        isImag = category.getInt("is_imag"), idup = category.getInt("id_up"),
                                        showTop = category.getInt("id_n"),
                                        id_sdiq = category.getInt("id_sdiq"),
                                        id_event = category.getInt("id_event"),
                                        id_show = category.getInt("id_show"),
                                        id_fulshow = category.getInt("id_fullshow");
                                String namec = category.getString("n_c"),
                                        des = category.getString("d");


                                // Known categories are updated, new ones are stored and shown
                                int storedId = dbHelper.getCategoryId(idc);
                                if (storedId == idc) {
                                    dbHelper.updateCategory(idc, namec,
                                            showTop, isImag, id_sdiq, id_event,
                                            id_show, id_fulshow);
                                } else {
                                    dbHelper.insertCategory(idc, namec,
                                            showTop, isImag, id_sdiq, id_event,
                                            id_show, id_fulshow);

                                    // Only newly inserted categories with id_sdiq 0, id_show 1 and
                                    // id_fullshow 1 join the visible list, the same filter
                                    // loadCategoriesFromDatabase uses. Changes to known categories
                                    // are stored but not shown until the list is rebuilt from the
                                    // database.
                                    if (id_sdiq == 0 && id_show == 1 && id_fulshow == 1) {

                                        // The item is built with the fixed values 2 and 0 in the
                                        // two count slots and 0 for showTop, not the id_n value
                                        // that was just stored. The argument order matches the one
                                        // used in loadCategoriesFromDatabase.
                                        Category item = new Category(idc, 2,
                                                0, namec, isImag, 0,
                                                id_event, id_fulshow, id_show);
                                        categories.add(item);
                                        newCategories++;
                                    }
                                }
                            }
                            if (newCategories != 0) {
                                // Example: with 5 items before the response and 3 appended, size
                                // is 8, so the range starts at 8 - 3 = 5 and covers 3 items. This
                                // works because every item added in this call goes at the end of
                                // the list.
                                categoryAdapter.notifyItemRangeInserted(categories.size() - newCategories, newCategories);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Items added before the parse failure are still in the list, so the
                            // adapter must be told about them here as well.
                            if (newCategories != 0) {
                                categoryAdapter.notifyItemRangeInserted(categories.size() - newCategories, newCategories);
                            }
                        }

                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request leaves the list as the database filled it; only the spinner is
                // reset.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });


        requestQueue.add(request);


    }

    public void loadCategoriesFromDatabase() {
        // The category query and the per-category message counts share this handle. The finally
        // block closes it after the loop, or when the loop throws.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c;
        // With orderCategory at 0 rows come in table order, otherwise sorted by showtop, highest first.
        if (AdConfig.orderCategory == 0) {
            // Both queries keep only categories with id_show 1, id_fullshow 1 and id_sdiq 0.
            c = db.rawQuery("select * from caty where id_show=1 and id_fullshow=1 and id_sdiq=0", null);
        } else {
            c = db.rawQuery("select * from caty where  id_show=1 and id_fullshow=1" +
                    " and id_sdiq=0 order by showtop desc", null);
        }

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and categories stays empty.
        c.moveToFirst();

        try {
            while (!c.isAfterLast()) {

                int catId = c.getInt(c.getColumnIndex("idc"));
                String categoryName = c.getString(c.getColumnIndex("namec"));
                // Each category costs two extra queries, and every matching message row is
                // selected just to be counted. catId comes from the cursor as an int, so the
                // concatenated SQL holds a plain number.
                Cursor c2 = db.rawQuery("select * from messages where catyc="
                        + catId, null);
                int messageCount = c2.getCount();
                c2.close();

                // A new message is one with newm 1 and id_sdiq 1 in this category.
                Cursor c3 = db.rawQuery("select * from messages where newm=1 and id_sdiq=1" +
                        " and catyc=" + catId, null);
                int newMessageCount = c3.getCount();

                int isImag = c.getInt(c.getColumnIndex("isimag"));
                int showTop = c.getInt(c.getColumnIndex("showtop"));
                int id_event = c.getInt(c.getColumnIndex("id_event"));
                int id_show = c.getInt(c.getColumnIndex("id_show"));
                int id_fullshow = c.getInt(c.getColumnIndex("id_fullshow"));
                c3.close();
                // A category with no messages is left out of the grid even though it passes the
                // category filter.
                if (messageCount != 0) {
                    Category listItem = new Category(catId, messageCount,
                            newMessageCount, categoryName, isImag, showTop,
                            id_event, id_fullshow, id_show);

                    categories.add(listItem);
                }
                c.moveToNext();
            }

        } finally {
            if (!c.isClosed())
                c.close();
            db.close();
        }

    }


    /**
     * Opens NewMessage, the same screen that newsLayout's listener starts.
     */
    public void newimg(View view) {
        Intent intent = new Intent(context, NewMessage.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // While the drawer is open, back only closes it; the next press takes the other path.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);

        } else {

        // With the drawer closed, back finishes when loginCount is 3 or less, or when rateSet is
        // nonzero. Otherwise it opens Star and this activity stays.
        if (AdConfig.loginCount <= 3) {
            finish();
        } else {
            if (AdConfig.rateSet == 0) {
                Intent intent = new Intent(context, Star.class);
                startActivity(intent);
            } else {
                finish();
            }
        }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Settings returns true at once. The search branch starts SearchMessage and then falls
        // through to the superclass call.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(context, SettingActive.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.searchmain) {
            Intent intent = new Intent(context, SearchMessage.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The queue's threads end with the screen.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Re-apply the stored theme when coming back to the screen
        if (resumeFlag != 0) {
            // A stored value of 1 forces day mode. Night mode depends on AdConfig.themeMode being
            // 2, not on the value read here. When neither holds, nothing is restarted.
            currentTheme = dbHelper.getTheme();
            if (currentTheme == 1) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                recreate();
                themeResetFlag = 0;
            } else if (AdConfig.themeMode == 2) {

                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                recreate();
                themeResetFlag = 0;
            }
        }


        // An exitFlag of 1 finishes the screen as soon as it comes back to the front.
        // super.onResume still runs after finish(), as the framework requires.
        if (exitFlag == 1) {
            finish();
        }
        super.onResume();
    }
}
