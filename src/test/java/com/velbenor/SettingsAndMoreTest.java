/*
 * Tests the screens reached from the main screen's drawer, options menu and tabs: the category
 * section, SettingActive, the theme toggle, exit and rating through Star, push notifications from
 * MyFCMService, and the flags each screen resets on return. After each action a setting is checked
 * in up to three places: its preferences file, the static AdConfig field the app reads it into,
 * and the next screen built from it. Drawer and menu items are fired by calling MainActivity's
 * handlers directly. open and returnTo keep an ActivityController, so a screen can be paused and
 * resumed as when a user leaves and comes back.
 */
package com.velbenor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The category section, settings, theme toggle, drawer and menus, exit prompt, push, plain screens, ads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndMoreTest {
    /**
     * The five visible categories, in the order the main list shows them by default.
     */
    private static final List<String> ALL = Arrays.asList("حكم وأقوال", "رسائل صباحية", "رسائل مسائية", "صداقة", "تهاني ومناسبات");

    @Test
    public void categorySectionHidesAndShowsACategoryOnTheMainList() throws Exception {
        MainActivity main = AppHost.launch();
        drawer(main, R.id.catisctionitem);
        RecyclerView list = AppHost.laidOut((RecyclerView) AppHost.next(main).findViewById(R.id.recyclerviewcatysection));
        // The section lists every category, including a sixth that the main list leaves out.
        assertEquals(Arrays.asList("حكم وأقوال", "رسائل صباحية", "رسائل مسائية", "صداقة", "تهاني ومناسبات", "أدعية"),
                AppHost.texts(list, R.id.texttitlecatysection));
        // Row 1 is category 2, which starts visible, so its box is checked.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        CheckBox box = (CheckBox) row.findViewById(R.id.checkboxcatysection);
        assertTrue(box.isChecked());

        // Unchecking writes id_show = 0 for that category at once, and the next main screen drops
        // it.
        box.performClick();
        assertFalse(box.isChecked());
        assertEquals("0", AppHost.query("select id_show from caty where idc=2"));
        assertEquals(Arrays.asList("حكم وأقوال", "رسائل مسائية", "صداقة", "تهاني ومناسبات"), titles(AppHost.launch()));

        // The title toggles the same flag as the box, here setting it back to shown.
        row.findViewById(R.id.texttitlecatysection).performClick();
        assertTrue(box.isChecked());
        assertEquals(ALL, titles(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // A tap on the row itself also toggles the flag, hiding the category again.
        row.performClick();
        assertFalse(box.isChecked());
        assertEquals("0", AppHost.query("select id_show from caty where idc=2"));

        // a row of a new category (green) reused for one that is not new loses the green
        SQLiteDatabase db = new MessageDatabase(app()).getWritableDatabase();
        // With showwc = 0 for category 2, only row 0 of the rebuilt section keeps the background
        // that marks a new category.
        db.execSQL("update caty set showwc=0 where idc=2");
        db.close();
        drawer(main, R.id.catisctionitem);
        list = AppHost.laidOut((RecyclerView) AppHost.next(main).findViewById(R.id.recyclerviewcatysection));
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertNotNull(first.itemView.getBackground());
        // Binding position 1 into row 0's holder reuses a new-category view for a category that is
        // not new. The bind must clear the background rather than leave it.
        list.getAdapter().onBindViewHolder(first, 1);
        assertNull(first.itemView.getBackground());
    }

    // The text sizes preview while dragging, are saved on release and used by the lists and titles
    @Test
    public void settingsTextSizesAreSavedAndUsed() throws Exception {
        MainActivity main = AppHost.launch();
        drawer(main, R.id.settingdrawer);
        Activity settings = AppHost.next(main);
        SeekBar messageBar = (SeekBar) settings.findViewById(R.id.seekbarsizetext);
        SeekBar titleBar = (SeekBar) settings.findViewById(R.id.seekbarsizetextcaty);

        // setProgress fires the progress listener, which previews the sizes in the sample texts.
        messageBar.setProgress(25);
        titleBar.setProgress(30);
        assertEquals(25f, ((TextView) settings.findViewById(R.id.fontsizesittingtext)).getTextSize(), 0.01);
        assertEquals("25", ((TextView) settings.findViewById(R.id.textfontsizesetting)).getText().toString());
        assertEquals(30f, ((TextView) settings.findViewById(R.id.titlesizesittingcaty)).getTextSize(), 0.01);
        // Nothing is saved until a bar is released: AdConfig still holds 0, and the preference is
        // absent, which pref reads as -1.
        assertEquals(0, AdConfig.textSize);
        assertEquals(-1, pref("textsize"));

        // The release is simulated by calling each bar's listener directly.
        shadowOf(messageBar).getOnSeekBarChangeListener().onStopTrackingTouch(messageBar);
        shadowOf(titleBar).getOnSeekBarChangeListener().onStopTrackingTouch(titleBar);
        assertEquals(25, pref("textsize"));
        assertEquals(30, pref("catytextsize"));
        assertEquals(25, AdConfig.textSize);
        assertEquals(30, AdConfig.categoryTextSize);

        // Row 3 of the main list. Its screen title uses the category size and its rows use the
        // message size.
        Activity messages = openCategory(main, 3);
        assertEquals(30f, ((TextView) messages.findViewById(R.id.titlemesagetop)).getTextSize(), 0.01);
        RecyclerView rows = AppHost.laidOut((RecyclerView) messages.findViewById(R.id.recyclerviewmeesg));
        assertEquals(25f, ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.meesgtitle)).getTextSize(), 0.01);
        // A fresh main screen draws category titles at the new category size.
        RecyclerView categories = AppHost.laidOut((RecyclerView) AppHost.launch().findViewById(R.id.recyclerview));
        assertEquals(30f, ((TextView) categories.getChildAt(0).findViewById(R.id.texttitlecaty)).getTextSize(), 0.01);
    }

    // A tap on a size bar that does not move it keeps the saved size
    @Test
    public void tapOnASizeBarKeepsTheSavedSize() throws Exception {
        // Saved sizes that the tap must leave untouched.
        app().getSharedPreferences("textsize", Context.MODE_PRIVATE).edit().putInt("textsize", 22).commit();
        app().getSharedPreferences("catytextsize", Context.MODE_PRIVATE).edit().putInt("catytextsize", 18).commit();
        MainActivity main = AppHost.launch();
        drawer(main, R.id.settingdrawer);
        Activity settings = AppHost.next(main);
        for (int id : new int[] {R.id.seekbarsizetext, R.id.seekbarsizetextcaty}) {
            SeekBar bar = (SeekBar) settings.findViewById(id);
            // Start and stop with no progress change in between, as a tap that does not move the
            // thumb produces.
            shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        // The preferences and AdConfig still hold 22 and 18, so the stop handler did not store the
        // bars' own progress.
        assertEquals(22, pref("textsize"));
        assertEquals(18, pref("catytextsize"));
        assertEquals(22, AdConfig.textSize);
        assertEquals(18, AdConfig.categoryTextSize);
    }

    // the storage permission is asked for where a screen needs it, also after a first refusal
    @Test
    public void storagePermissionIsAskedForAgainAfterARefusal() throws Exception {
        MainActivity main = AppHost.launch();
        // Denied, with a rationale to show: the state after a first refusal.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // The VIP and home tabs each open a screen that needs storage to show images.
        for (int tab : new int[] {R.id.vipmain, R.id.homemain}) {
            main.findViewById(tab).performClick();
            Activity screen = AppHost.next(main);
            assertEquals("يجب السماح للوصول الى ذاكرة الهاتف لعرض الصور", ShadowToast.getTextOfLatestToast());
            // Each screen asks again rather than giving up after the earlier refusal.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        }

        drawer(main, R.id.settingdrawer);
        Activity settings = AppHost.next(main);
        // Clearing the cache needs storage too, so the settings screen asks as well.
        settings.findViewById(R.id.cachtitle).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
    }

    // The order box (reached from the options menu) sorts the main list by how often a category was opened
    @Test
    public void orderSettingSortsTheMainListByShowtop() throws Exception {
        MainActivity main = AppHost.launch();
        // Opens category 4 (row 3) once, which raises its showtop. With ordering off, the list
        // keeps its default order.
        openCategory(main, 3);
        assertEquals(ALL, titles(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // The options menu's settings action opens the same SettingActive screen as the drawer.
        menu(main, R.id.action_settings);
        Activity settings = AppHost.next(main);
        settings.findViewById(R.id.checkboxcatysettingorder).performClick();
        assertEquals(1, pref("ordercaty"));
        assertEquals(1, AdConfig.orderCategory);
        // One visit left category 4's showtop at 1, which puts it first once ordering is on.
        assertEquals("1", AppHost.query("select showtop from caty where idc=4"));
        assertEquals("صداقة", titles(AppHost.launch()).get(0));

        // A new settings screen reads the stored setting back into the box.
        settings = Robolectric.buildActivity(SettingActive.class).setup().get();
        assertTrue(((CheckBox) settings.findViewById(R.id.checkboxcatysettingorder)).isChecked());
        // A tap on the box's title turns ordering off again.
        settings.findViewById(R.id.texttitlecatyettingorder).performClick();
        assertEquals(0, pref("ordercaty"));
        assertEquals(0, AdConfig.orderCategory);
    }

    // Save-internet mode hides the images that are not cached instead of loading them
    @Test
    public void saveInternetModeHidesImagesThatAreNotCached() throws Exception {
        MainActivity main = AppHost.launch();
        // category 2 (idm 46-53) lists 50 (new) first, then 53, 52 (with an image), 51
        assertEquals(View.VISIBLE, image(openCategory(main, 1), 2).getVisibility());
        drawer(main, R.id.settingdrawer);
        Switch internet = (Switch) AppHost.next(main).findViewById(R.id.saveinterntsetting);
        assertFalse(internet.isChecked());
        internet.performClick();
        assertTrue(internet.isChecked());
        assertEquals(1, pref("internt_mod"));
        assertEquals(1, AdConfig.internetMode);
        // The image of message 52 is not cached, so with the mode on its view is removed.
        assertEquals(View.GONE, image(openCategory(main, 1), 2).getVisibility());

        // A new settings screen shows the stored mode, and switching it off stores 0.
        Switch again = (Switch) Robolectric.buildActivity(SettingActive.class).setup().get().findViewById(R.id.saveinterntsetting);
        assertTrue(again.isChecked());
        again.performClick();
        assertEquals(0, pref("internt_mod"));
        assertEquals(0, AdConfig.internetMode);
    }

    // The night switch stores the theme; clearing the cache deletes the cached files
    @Test
    public void nightSwitchAndClearCache() throws Exception {
        MainActivity main = AppHost.launch();
        drawer(main, R.id.settingdrawer);
        Activity settings = AppHost.next(main);
        Switch night = (Switch) settings.findViewById(R.id.nethmodsettingid_sweitch);
        assertFalse(night.isChecked());
        // Turning night mode on writes THEE = 2 to THEME, to the theme preference and to AdConfig.
        night.performClick();
        // Runs pending main-looper work before the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals("2", AppHost.query("select THEE from THEME"));
        assertEquals(2, pref("theme"));
        assertEquals(2, AdConfig.themeMode);
        resume(main); // back from the settings, the main screen is rebuilt in the night theme
        shadowOf(getMainLooper()).idle();
        // The old main screen is destroyed during the rebuild.
        assertTrue(main.isDestroyed());
        // A new launch reads the theme back as 2.
        AppHost.launch();
        assertEquals(2, AdConfig.themeMode);

        // a cached image of the lists
        File cached = new File(cacheDir(), "img_12.jpg");
        // createNewFile makes an empty file in the cache folder.
        cached.createNewFile();
        assertTrue(cached.exists());
        // The new settings screen shows night mode on, read back from storage.
        settings = Robolectric.buildActivity(SettingActive.class).setup().get();
        assertTrue(((Switch) settings.findViewById(R.id.nethmodsettingid_sweitch)).isChecked());
        // The cache title empties the folder and confirms with a toast.
        settings.findViewById(R.id.cachtitle).performClick();
        assertEquals("تم مسح التخزين المؤقت بنجاح", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }

    @Test
    public void drawerThemeToggleIsStoredAndReadBackOnTheNextLaunch() throws Exception {
        MainActivity main = AppHost.launch();
        // Theme 1 is the default when no theme is stored.
        assertEquals(1, AdConfig.themeMode);
        // The drawer item flips the theme between 1 and 2, writes THEME, the preference and
        // AdConfig, and asks for a restart in a toast.
        drawer(main, R.id.thime);
        assertEquals("2", AppHost.query("select THEE from THEME"));
        assertEquals(2, pref("theme"));
        assertEquals(2, AdConfig.themeMode);
        assertEquals("يجب اعادة تشغيل البرنامج لتفعيل الثيم", ShadowToast.getTextOfLatestToast());

        main = AppHost.launch();
        assertEquals(2, AdConfig.themeMode);
        ImageView background = (ImageView) main.findViewById(R.id.imagbackcontent);
        // The night theme draws backgearl behind the main content.
        assertEquals(R.drawable.backgearl, shadowOf(background.getDrawable()).getCreatedFromResId());
        // A second toggle returns the theme to 1.
        drawer(main, R.id.thime);
        assertEquals("1", AppHost.query("select THEE from THEME"));
        assertEquals(1, pref("theme"));
        AppHost.launch();
        assertEquals(1, AdConfig.themeMode);
    }

    // The drawer's and the options menu's other actions
    @Test
    public void drawerAndMenuActions() throws Exception {
        MainActivity main = AppHost.launch();
        // The share item starts a plain-text send that carries a link to the app's store page.
        drawer(main, R.id.nav_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.velbenor"));

        // The send item starts a mail intent (message/rfc822) whose subject is the app name.
        drawer(main, R.id.nav_send);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The privacy item opens a screen whose WebView loads the policy page.
        drawer(main, R.id.privacypolicyid);
        WebView web = (WebView) AppHost.next(main).findViewById(R.id.webdetailsnews);
        assertEquals("https://policy-site.example/privacy-policy", shadowOf(web).getLastLoadedUrl());

        menu(main, R.id.searchmain);
        assertTrue(AppHost.next(main) instanceof SearchMessage);
    }

    // After three launches back opens Star, whose rate button stores the rating and opens the store
    @Test
    public void backAfterThreeLaunchesAsksForARating() throws Exception {
        // Three earlier launches. This launch raises the count to 4, past the three launches
        // within which back just finishes.
        app().getSharedPreferences("logint", Context.MODE_PRIVATE).edit().putInt("logint", 3).commit();
        MainActivity main = AppHost.launch();
        assertEquals(4, pref("logint"));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // The first back closes the open drawer and starts nothing.
        main.onBackPressed();
        // Runs the closing slide's posted steps.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the closing slide
        shadowOf(getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(shadowOf(main).getNextStartedActivity());

        // With the drawer closed and the count past three, the second back opens Star instead of
        // finishing.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        Activity star = AppHost.next(main);
        assertTrue(star instanceof Star);
        // Rating stores rete_set = 1, opens the app's market page and shows a thank-you toast.
        star.findViewById(R.id.retestaryes).performClick();
        assertEquals(1, pref("rete_set"));
        assertEquals(1, AdConfig.rateSet);
        Intent store = shadowOf(star).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.velbenor", store.getDataString());
        assertEquals("شكرا لتقييمك", ShadowToast.getTextOfLatestToast());

        // Once rated, back finishes the main screen without asking again.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // Back finishes within the first three launches; Star's "later" just closes, "exit" ends the main screen
    @Test
    public void exitPromptBranches() throws Exception {
        MainActivity main = AppHost.launch();
        assertEquals(1, AdConfig.loginCount);
        // On the first launch back finishes directly.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // 5 is stored and becomes 6 at launch, so back now opens Star.
        app().getSharedPreferences("logint", Context.MODE_PRIVATE).edit().putInt("logint", 5).commit();
        main = AppHost.launch();
        main.onBackPressed();
        Activity star = AppHost.next(main);
        // This button closes Star and leaves exitFlag at 0, so the main screen carries on once
        // resumed.
        star.findViewById(R.id.remembertext).performClick();
        assertTrue(star.isFinishing());
        assertEquals(0, MainActivity.exitFlag);
        // resume runs the main screen's onResume, where a set exitFlag would finish it.
        resume(main);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        star = AppHost.next(main);
        // This button sets MainActivity.exitFlag to 1, and the main screen finishes on its next
        // resume.
        star.findViewById(R.id.retestar).performClick();
        assertTrue(star.isFinishing());
        assertEquals(1, MainActivity.exitFlag);
        resume(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensNewMessages() throws Exception {
        AppHost.launch();
        Bundle data = new Bundle();
        // The gcm.n. keys are the notification fields RemoteMessage reads, so this message carries
        // a title and a body.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "رسائل جديدة");
        data.putString("gcm.n.body", "وصلت رسائل جديدة");
        // Called on a created service, as on delivery of a push.
        Robolectric.buildService(MyFCMService.class).create().get().onMessageReceived(new RemoteMessage(data));

        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("رسائل جديدة", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("وصلت رسائل جديدة", shadowOf(shown.get(0)).getContentText().toString());
        // from Android 8 a notification without a channel is dropped unless the app targets below 26
        assertTrue(shown.get(0).getChannelId() != null || app().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);
        // The PendingIntent's saved intent names the screen the notification opens.
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(NewMessage.class.getName(), opens.getComponent().getClassName());
        NewMessage news = Robolectric.buildActivity(NewMessage.class, opens).setup().get();
        // The opened NewMessage lists nine rows.
        assertEquals(9, ((RecyclerView) news.findViewById(R.id.recyclerviewnew)).getAdapter().getItemCount());

        // a message with data only has nothing to show
        Bundle dataOnly = new Bundle();
        // A bundle without gcm.n. keys has no notification part.
        dataOnly.putString("kind", "news");
        Robolectric.buildService(MyFCMService.class).create().get().onMessageReceived(new RemoteMessage(dataOnly));
        // The count stays at one: the data-only message added nothing.
        assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    @Test
    public void plainScreensShowTheirLayouts() {
        for (Class<? extends Activity> type : Arrays.asList(FullVip.class, FullInfoSearch.class)) {
            // Each screen sets up with an empty Intent.
            Activity screen = Robolectric.buildActivity(type, new Intent()).setup().get();
            View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            // Each content root is a FrameLayout with no children.
            assertTrue(type.getSimpleName(), content instanceof FrameLayout);
            assertEquals(0, ((FrameLayout) content).getChildCount());
        }
    }

    // The interstitial is asked for on open and again on return when a share set the screen's flag
    @Test
    public void screensAskForAdsOnOpenAndOnReturn() throws Exception {
        MainActivity main = AppHost.launch();
        // category 4: its rows have no images
        AppHost.laidOut((RecyclerView) main.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(3).itemView.performClick();
        ActivityController<Activity> message = open(main);
        RecyclerView rows = AppHost.laidOut((RecyclerView) message.get().findViewById(R.id.recyclerviewmeesg));
        // Row 5 is the banner row, with an AdView as its first child.
        ViewGroup banner = (ViewGroup) rows.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.layout_adob);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.meesgfivrt).performClick(); // so favourites open
        // Set as a share would set it. Returning to the screen must consume the flag and reset it
        // to 0.
        Message.reloadPending = 1;
        returnTo(message);
        assertEquals(0, Message.reloadPending);

        // The same return check follows for the new-messages, VIP, favourites and user-messages
        // screens, each opened by its tab and each with its own static flag.
        main.findViewById(R.id.newsmain).performClick();
        ActivityController<Activity> news = open(main);
        NewMessage.needsRefresh = 1;
        returnTo(news);
        assertEquals(0, NewMessage.needsRefresh);
        main.findViewById(R.id.vipmain).performClick();
        ActivityController<Activity> vip = open(main);
        Vip.restartFlag = 1;
        returnTo(vip);
        assertEquals(0, Vip.restartFlag);
        main.findViewById(R.id.favertmain).performClick();
        ActivityController<Activity> favourites = open(main);
        Fivert.refreshFlag = 1;
        returnTo(favourites);
        assertEquals(0, Fivert.refreshFlag);
        main.findViewById(R.id.homemain).performClick();
        ActivityController<Activity> users = open(main);
        UserMessages.restartFlag = 1;
        returnTo(users);
        assertEquals(0, UserMessages.restartFlag);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static int pref(String name) {
        // -1 when the setting was never saved, so an unsaved value differs from a stored 0.
        return app().getSharedPreferences(name, Context.MODE_PRIVATE).getInt(name, -1);
    }

    private static File cacheDir() {
        // The folder the settings screen clears. HostEnvironment resolves it below the external
        // storage directory.
        return Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/");
    }

    private static void drawer(MainActivity main, int id) {
        // Calls the drawer's listener directly with the item, without opening the drawer.
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    private static void menu(MainActivity main, int id) {
        // onCreateOptionsMenu fills the RoboMenu, so findItem returns the real items.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(id));
    }

    private static List<String> titles(MainActivity main) {
        return AppHost.texts(AppHost.laidOut((RecyclerView) main.findViewById(R.id.recyclerview)), R.id.texttitlecaty);
    }

    /** Taps the category at the given row of the main list and opens its messages. */
    private static Activity openCategory(MainActivity main, int row) throws Exception {
        // The main list is laid out first, so the holder at row exists.
        AppHost.laidOut((RecyclerView) main.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(row).itemView.performClick();
        return AppHost.next(main);
    }

    private static ImageView image(Activity messages, int row) {
        RecyclerView rows = AppHost.laidOut((RecyclerView) messages.findViewById(R.id.recyclerviewmeesg));
        return (ImageView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.photoimagmeesg);
    }

    /** Like AppHost.next, but keeps the controller to drive the screen's later lifecycle. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> open(Activity from) throws Exception {
        // The intent the last tap started. getNextStartedActivity removes it from the queue.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The activity class is loaded from the intent's component name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible. The controller is kept for
        // returnTo.
        return (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
    }

    /** The user leaves the screen (a share) and comes back to it. */
    private static void returnTo(ActivityController<Activity> screen) {
        // A full stop and restart cycle, so onRestart, onStart and onResume all run as after a
        // share.
        screen.pause().stop().restart().start().resume();
        // Coming back must not finish the screen.
        assertFalse(screen.get().isFinishing());
    }

    private static void resume(Activity activity) {
        // Pauses and resumes the existing instance through instrumentation, so its onResume checks
        // run without a controller.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }
}
