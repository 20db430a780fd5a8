/*
 * Drives the app from its Start splash to its main screen under Robolectric, checking the database
 * copy, the launch counter, the settings loaded into AdConfig and the category list MainActivity
 * builds. Each test seeds preferences or database rows first and then launches, because these
 * values are only read at launch. AppHost.launch is called again whenever a changed row or
 * preference must show. Preferences follow the app's layout: one file per setting, whose single
 * int key has the file's name.
 */
package com.velbenor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The launch from Start and the category list of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes a setting the way the app reads it. commit rather than apply, so the value is on disk
     * before the launch that reads it.
     */
    private void savePreference(String name, int value) {
        app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(name, value).commit();
    }

    private RecyclerView categoryList(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.recyclerview);
    }

    @Test
    public void firstLaunchCopiesTheDatabaseLoadsSettingsAndOpensTheMainScreenAfterTheSplash() throws Exception {
        // Stored before the launch, so each value checked below can only have reached AdConfig
        // through loading at startup.
        savePreference("textsize", 22);
        savePreference("catytextsize", 18);
        savePreference("ordercaty", 1);
        savePreference("internt_mod", 1);
        savePreference("rete_set", 1);
        AppHost.freshProcess();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        // Runs the splash's delayed work: 1200 ms of main-looper time is enough for Start to start
        // the main screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        // AppHost.next returns the screen that Start started.
        assertTrue(AppHost.next(start) instanceof MainActivity);

        // The copied database sits at the app's database path under the name music.mp3, and a
        // non-empty file shows the copy ran.
        assertTrue(app.getDatabasePath("music.mp3").length() > 0);
        // On the first launch the counter goes from 0 to 1, both in its preference and in
        // AdConfig.loginCount.
        assertEquals(1, app.getSharedPreferences("logint", 0).getInt("logint", 0));
        assertEquals(1, AdConfig.loginCount);
        assertEquals(22, AdConfig.textSize);
        assertEquals(18, AdConfig.categoryTextSize);
        assertEquals(1, AdConfig.orderCategory);
        assertEquals(1, AdConfig.internetMode);
        assertEquals(1, AdConfig.rateSet);
        assertEquals(1, AdConfig.themeMode);
        // from Android 6 the storage flag comes from the granted permission, not from the splash
        assertEquals(0, AdConfig.sdcardPermission);
    }

    @Test
    public void failedDatabaseCopySaysSoClosesTheSplashAndIsTriedAgainOnTheNextLaunch() throws Exception {
        AppHost.freshProcess();
        // Removed before Start is built, so the copy fails on this very launch. Files.delete
        // throws if the folder still holds anything.
        Files.delete(Paths.get(System.getenv("ANDROID_DATA"), "data", "com.velbenor")); // no data folder to copy to
        Start start = Robolectric.buildActivity(Start.class).setup().get();

        // On the failure Start finishes at once instead of waiting out the splash.
        assertTrue(start.isFinishing());
        assertEquals("تعذر تجهيز قاعدة الرسائل", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getDatabasePath("music.mp3").exists());
        // The next launch ends with the five categories listed, so the failed copy was not treated
        // as finished.
        assertEquals(5, AppHost.laidOut(categoryList(AppHost.launch())).getAdapter().getItemCount());
    }

    @Test
    public void laterLaunchKeepsTheDatabaseCountsOnAndAppliesTheStoredNightTheme() throws Exception {
        // The first launch creates the database. The starred message and a counter of 4 then show
        // whether the second launch keeps both.
        AppHost.launch();
        new MessageDatabase(app).setMessageFavorite(1, 1);
        savePreference("logint", 4);

        AppHost.launch();
        // The counter read at launch is 4 + 1 = 5, and the sum is written back.
        assertEquals(5, AdConfig.loginCount);
        assertEquals(5, app.getSharedPreferences("logint", 0).getInt("logint", 0));
        // The favourite survives, so a later launch does not copy the bundled database over the
        // existing one.
        assertEquals(1, new MessageDatabase(app).getFavoriteCount());

        new MessageDatabase(app).setTheme(2);
        SQLiteDatabase db = new MessageDatabase(app).getWritableDatabase();
        // Adds a second THEME row after the one setTheme(2) left, so the value checked below
        // cannot come from a later row.
        db.execSQL("insert into THEME values (2, 1)");
        db.close();
        AppHost.launch();
        assertEquals(2, AdConfig.themeMode); // read from the first row
    }

    @Test
    public void mainScreenListsVisibleCategoriesWithMessagesTheirCountsAndNewBadges() throws Exception {
        RecyclerView list = categoryList(AppHost.launch());

        // The category section also lists a sixth category; the main screen leaves it out.
        assertEquals(Arrays.asList("حكم وأقوال", "رسائل صباحية", "رسائل مسائية", "صداقة", "تهاني ومناسبات"),
                AppHost.texts(list, R.id.texttitlecaty));
        assertEquals(Arrays.asList("45", "8", "8", "7", "6"), AppHost.texts(list, R.id.catycount));
        // One column at the default screen size. The wide-screen test expects two.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        View badge = list.getChildAt(0).findViewById(R.id.catynewcount);
        // INVISIBLE, not GONE: the badge keeps its space and shows only once synced messages are
        // flagged, as the next test does.
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void hiddenAndFlaggedCategoriesStayOffTheListAndNewSyncedMessagesShowABadge() throws Exception {
        AppHost.launch();
        SQLiteDatabase db = new MessageDatabase(app).getWritableDatabase();
        // Each update hides one category by a different flag: idc 2 by id_show, idc 3 by
        // caty.id_sdiq, and idc 4 by id_fullshow set to 0.
        db.execSQL("update caty set id_show=0 where idc=2");
        db.execSQL("update caty set id_sdiq=1 where idc=3");
        db.execSQL("update caty set id_fullshow=0 where idc=4");
        // Marks three messages as synced. The first category's badge below comes from these.
        db.execSQL("update messages set id_sdiq=1 where idm in (3, 20, 5)");
        db.close();

        RecyclerView list = categoryList(AppHost.launch());

        // Only categories 1 and 5 pass all three flags.
        assertEquals(Arrays.asList("حكم وأقوال", "تهاني ومناسبات"), AppHost.texts(list, R.id.texttitlecaty));
        // The last row's badge is empty because none of its messages is flagged.
        assertEquals(Arrays.asList("2+", ""), AppHost.texts(list, R.id.catynewcount));
    }

    @Test
    public void orderSettingSortsCategoriesByHowOftenTheyWereOpened() throws Exception {
        RecyclerView list = categoryList(AppHost.launch());
        // Opening the category at row 3 (idc 4) counts one visit for it.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Ordering is turned on only after the visit, so the visit is counted whatever the
        // setting.
        savePreference("ordercaty", 1);

        list = categoryList(AppHost.launch());

        // The visited category moves ahead of the ones that were listed before it.
        assertEquals("صداقة", AppHost.texts(list, R.id.texttitlecaty).get(0));
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void wideScreenShowsTwoColumns() throws Exception {
        // The w800dp-h600dp qualifier gives a screen wide enough for two columns.
        assertEquals(2, ((GridLayoutManager) categoryList(AppHost.launch()).getLayoutManager()).getSpanCount());
    }
}
