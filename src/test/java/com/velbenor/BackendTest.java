/*
 * Tests of every screen that fetches from or posts to the backend, each reached by clicks from a
 * launched MainActivity. A fresh backend runs before each test, and a test stops it to make
 * requests fail, then often starts it again to see the recovery path. Results are checked three
 * ways: in the app's database through AppHost.query, in laid-out rows, and in toasts or snackbars.
 * Pulls are simulated by calling the SwipeRefreshLayout's own listener. Two answers are swapped
 * for AppHost.answering queues to feed malformed JSON.
 */
package com.velbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.support.design.widget.TextInputEditText;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What talks to the backend (categories, messages, new messages, images, user messages and
 * sending one), run against the replacement backend from stubs/backend, reached from the
 * launcher as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Toast texts are compared by exact equality. REFUSED starts with a space, unlike the snackbar
     * text checked in sendMessageWithBackendDownShowsSnackbar.
     */
    private static final String UPDATED = "تم تحديث الرسائل بنجاح";
    private static final String WEAK = "الاتصال ضعيف يرجى المحاولة لاحقا";
    private static final String REFUSED = " لم يتم إرسال البيانات...";

    @Before
    public void startBackend() throws Exception {
        // Every test starts with the backend up; tests that need it down stop it themselves.
        AppHost.startBackend();
    }

    @After
    public void stopBackend() throws Exception {
        // This is safe to call even when the test already stopped the backend, because stopBackend
        // checks for null.
        AppHost.stopBackend();
    }

    /**
     * On open the backend's categories are updated or stored and the new ones are listed;
     * a stored one (رسائل رمضان has is_imag 1, id_sdiq 0) stays listed on the next launch.
     */
    @Test
    public void mainScreenSyncsCategoriesOnOpen() throws Exception {
        MainActivity main = AppHost.launch();
        RecyclerView list = list(main, R.id.recyclerview);
        // Seven rows means the five stored categories plus the backend's two, idc 7 and 8. With
        // the backend down, the list stays at five.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 7);
        AppHost.laidOut(list);

        // idc 5 already existed; its name changed, which shows existing rows are updated rather
        // than duplicated.
        assertEquals("رسائل اعتذار محدثة", AppHost.query("select namec from caty where idc=5"));
        assertEquals("رسائل رمضان", AppHost.query("select namec from caty where idc=7"));
        assertEquals("رسائل الشكر", AppHost.query("select namec from caty where idc=8"));
        assertEquals(Arrays.asList("حكم وأقوال", "رسائل صباحية", "رسائل مسائية", "صداقة", "تهاني ومناسبات",
                "رسائل رمضان", "رسائل الشكر"), AppHost.texts(list, R.id.texttitlecaty));

        // opening a category stores the backend's messages, رسائل رمضان's among them
        openCategoryOne(main);
        // Category 7 had no messages before; three stored rows show its messages came in with
        // category one's fetch.
        AppHost.idleUntil(() -> "3".equals(AppHost.query("select count(*) from messages where catyc=7")));
        AppHost.stopBackend();
        // launch() resets statics but leaves the database file, so with the backend down the list
        // comes from storage alone and must still include category 7.
        RecyclerView again = AppHost.laidOut(list(AppHost.launch(), R.id.recyclerview));
        assertTrue(AppHost.texts(again, R.id.texttitlecaty).contains("رسائل رمضان"));
    }

    /** The categories by pull, and a fetch's error path: a failed pull stops the spinner and keeps the list. */
    @Test
    public void mainScreenPullKeepsListWhenDownAndAddsNewCategoriesWhenUp() throws Exception {
        // The backend is down from launch, so neither the open-time fetch nor the first pull can
        // reach it.
        AppHost.stopBackend();
        MainActivity main = AppHost.launch();
        RecyclerView list = list(main, R.id.recyclerview);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);

        pull(swipe);
        // The spinner must stop on the failure path too; a stuck spinner would make this wait run
        // out and the next assert fail.
        AppHost.idleUntil(() -> !swipe.isRefreshing());
        assertFalse(swipe.isRefreshing());
        assertEquals(5, list.getAdapter().getItemCount());
        // A failed pull stores nothing: no category above idc 6 appears.
        assertEquals("0", AppHost.query("select count(*) from caty where idc>6"));

        AppHost.startBackend();
        pull(swipe);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 7 && !swipe.isRefreshing());
        assertFalse(swipe.isRefreshing());
        AppHost.laidOut(list);
        // The new categories are appended after the five stored ones, at positions 5 and 6, not
        // placed on top.
        assertEquals(Arrays.asList("رسائل رمضان", "رسائل الشكر"), AppHost.texts(list, R.id.texttitlecaty).subList(5, 7));
        assertEquals("رسائل اعتذار محدثة", AppHost.query("select namec from caty where idc=5"));
    }

    /** Opening a category quietly stores the newer messages and puts its own on top. */
    @Test
    public void categoryScreenQuietlyStoresNewerMessagesOnOpen() throws Exception {
        Message screen = openCategoryOne(AppHost.launch());
        RecyclerView list = list(screen, R.id.recyclerviewmeesg);
        // The 37 rows are 33 messages plus banners at positions 5, 15, 25 and 35. Without the
        // backend the list has 33 rows: 30 messages plus 3 banners.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 37);
        AppHost.laidOut(list);

        assertEquals("10", AppHost.query("select count(*) from messages where idm between 2001 and 2010"));
        assertEquals(AppHost.messages(2001, 2002, 2003), AppHost.texts(list, R.id.meesgtitle).subList(0, 3));
        // The open-time fetch shows no toast; only a pull announces its result.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A category's messages by pull: a failed pull says so and keeps the rows; a good one adds them with a toast. */
    @Test
    public void categoryScreenPullAddsNewerMessagesWithToast() throws Exception {
        AppHost.stopBackend();
        Message screen = openCategoryOne(AppHost.launch());
        RecyclerView list = list(screen, R.id.recyclerviewmeesg);
        // 33 rows are expected with the backend down and 37 once it is up, matching the open-time
        // counts above.
        pullFailsThenAddsNewer((SwipeRefreshLayout) screen.findViewById(R.id.swipe_containermessage), list, 33, 37,
                "select count(*) from messages where idm between 2001 and 2010");
    }

    /**
     * A category's and the new messages with a malformed answer: the entries before the bad one
     * are stored and listed, and the database is left usable.
     */
    @Test
    public void malformedEntryKeepsTheEntriesBeforeIt() throws Exception {
        MainActivity main = AppHost.launch();
        Message screen = openCategoryOne(main);
        RecyclerView list = list(screen, R.id.recyclerviewmeesg);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 37);
        // Replacing the screen's queue means the next pull gets the malformed body instead of the
        // backend's answer.
        screen.requestQueue = AppHost.answering(malformed(3001));
        pull((SwipeRefreshLayout) screen.findViewById(R.id.swipe_containermessage));
        // 38 rows is the earlier 37 plus the one well-formed entry. The entry after it lacks its
        // fields, but the entry before it stays stored and listed.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 38);
        assertEquals("رسالة 3001", AppHost.message(3001));
        // Reading the same message back from the database also shows the database is still open
        // and usable after the parse failure.
        assertEquals("رسالة 3001", AppHost.texts(AppHost.laidOut(list), R.id.meesgtitle).get(0));

        AppHost.stopBackend(); // NewMessage's own fetch on open brings nothing
        NewMessage news = openNewMessages(main);
        RecyclerView newList = list(news, R.id.recyclerviewnew);
        // The starting count is whatever the stored new messages give, so the wait below looks
        // only for growth.
        int shown = newList.getAdapter().getItemCount();
        news.requestQueue = AppHost.answering(malformed(3002));
        pull((SwipeRefreshLayout) news.findViewById(R.id.swipecontainernew));
        AppHost.idleUntil(() -> newList.getAdapter().getItemCount() > shown);
        assertEquals("رسالة 3002", AppHost.message(3002));
        assertEquals("رسالة 3002", AppHost.texts(AppHost.laidOut(newList), R.id.meesgtitle).get(0));
    }

    /** An answer of one good message of category 1 and one that lacks its fields. */
    private static String malformed(int id) {
        // For id 3001 the body holds a complete message 3001 in category 1, followed by an entry
        // with only id_m 3101.
        return "{\"all\":[{\"id_m\":" + id + ",\"id_c\":1,\"name\":\"رسالة " + id + "\",\"photo_n\":\"\",\"photo_p\":\"\","
                + "\"is_imag\":0,\"vip\":0,\"id_sdiq\":0},{\"id_m\":" + (id + 100) + "}]}";
    }

    /** The bottom bar's "new" opens NewMessage, which fetches, stores and tops the newer messages. */
    @Test
    public void newMessagesFetchedOnOpen() throws Exception {
        NewMessage screen = openNewMessages(AppHost.launch());
        RecyclerView list = list(screen, R.id.recyclerviewnew);
        // Twenty rows appear once the ten newer messages join the stored new ones. The newm=1
        // check below shows they were stored as new.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 20);

        assertEquals("10", AppHost.query("select count(*) from messages where idm between 2001 and 2010 and newm=1"));
        AppHost.laidOut(list);
        // The fetched messages lead the list, in the order 2001, 2002, 2003.
        assertEquals(AppHost.messages(2001, 2002, 2003), AppHost.texts(list, R.id.meesgtitle).subList(0, 3));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** New messages by pull: a failed pull says so; a good one stores and tops the newer messages with a toast. */
    @Test
    public void newMessagesPullAddsNewerWithToast() throws Exception {
        AppHost.stopBackend();
        NewMessage screen = openNewMessages(AppHost.launch());
        RecyclerView list = list(screen, R.id.recyclerviewnew);
        pullFailsThenAddsNewer((SwipeRefreshLayout) screen.findViewById(R.id.swipecontainernew), list, 9, 20,
                "select count(*) from messages where idm between 2001 and 2010 and newm=1");
    }

    /** The bottom bar's "home" opens UserMessages; a pull stores and lists the user rows; the FAB opens SendMessages. */
    @Test
    public void userMessagesPullStoresRowsAndFabOpensSend() throws Exception {
        UserMessages screen = openUserMessages(AppHost.launch());
        RecyclerView list = list(screen, R.id.recyclerviewuser);
        // The user list starts empty; rows appear only after a pull.
        assertEquals(0, list.getAdapter().getItemCount());

        pull((SwipeRefreshLayout) screen.findViewById(R.id.swipecontaineruser));
        // The three backend rows are stored in the user table and listed in order of id_u, with a
        // toast.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(UPDATED, ShadowToast.getTextOfLatestToast());
        assertEquals("3", AppHost.query("select count(*) from user"));
        assertEquals("خالد", AppHost.query("select username from user where id_u=3"));
        AppHost.laidOut(list);
        assertEquals(Arrays.asList("أحمد", "فاطمة", "خالد"), AppHost.texts(list, R.id.meesgcatytitle));

        screen.findViewById(R.id.fabuser).performClick();
        // The FAB starts SendMessages; next() fails if it started anything else.
        assertTrue(AppHost.next(screen) instanceof SendMessages);
    }

    /** Sending: empty fields are refused on the field; a good message is posted, then listed in UserMessages. */
    @Test
    public void sendMessageChecksFieldsThenPostsAndListsIt() throws Exception {
        UserMessages users = openUserMessages(AppHost.launch());
        users.findViewById(R.id.fabuser).performClick();
        SendMessages send = (SendMessages) AppHost.next(users);
        TextInputEditText name = (TextInputEditText) send.findViewById(R.id.sendnameuser);
        TextInputEditText message = (TextInputEditText) send.findViewById(R.id.sendmessages);
        View button = send.findViewById(R.id.sendbutton);

        // An empty name with a filled message marks only the name field.
        message.setText("رسالة تجربة");
        button.performClick();
        assertEquals("يجب ان لا يكون فارغ", String.valueOf(name.getError()));
        assertNull(message.getError());
        name.setText("سالم");
        message.setText("");
        button.performClick();
        assertNull(name.getError());
        assertEquals("يجب ان لا يكون فارغ", String.valueOf(message.getError()));
        // No request queue is ever made while a field is empty, and the screen stays open.
        assertNull(send.requestQueue);
        assertFalse(send.isFinishing());

        // a send that the backend refuses (a blank name) can be followed by a good one
        name.setText(" ");
        message.setText("رسالة تجربة");
        button.performClick();
        AppHost.idleUntil(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        name.setText("سالم");
        button.performClick();
        // On success the screen finishes itself, so isFinishing is the signal to wait for.
        AppHost.idleUntil(send::isFinishing);
        assertEquals("تم إرسال الرسالة بنجاح", ShadowToast.getTextOfLatestToast());
        // After a successful send, SendMessages starts UserMessages; a pull there lists the sent
        // message fourth, as id_u 4.
        UserMessages shown = (UserMessages) AppHost.next(send);
        RecyclerView list = list(shown, R.id.recyclerviewuser);
        pull((SwipeRefreshLayout) shown.findViewById(R.id.swipecontaineruser));
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        AppHost.laidOut(list);
        assertEquals("رسالة تجربة", AppHost.texts(list, R.id.meesgtitle).get(3));
        assertEquals("سالم", AppHost.texts(list, R.id.meesgcatytitle).get(3));
        assertEquals("رسالة تجربة", AppHost.query("select meesg from user where id_u=4"));
    }

    /** A send that fails: with the backend down the snackbar says so and the form stays. */
    @Test
    public void sendMessageWithBackendDownShowsSnackbar() throws Exception {
        UserMessages users = openUserMessages(AppHost.launch());
        users.findViewById(R.id.fabuser).performClick();
        SendMessages send = (SendMessages) AppHost.next(users);
        ((TextView) send.findViewById(R.id.sendnameuser)).setText("سالم");
        ((TextView) send.findViewById(R.id.sendmessages)).setText("رسالة تجربة");
        // The backend goes down only after the form is open and filled, so the failure comes from
        // the send itself.
        AppHost.stopBackend();
        send.findViewById(R.id.sendbutton).performClick();

        View decor = send.getWindow().getDecorView();
        // The snackbar is added to the window's decor view, not the content view, so it is looked
        // up there.
        AppHost.idleUntil(() -> decor.findViewById(R.id.snackbar_text) != null);
        assertEquals("لم يتم إرسال البيانات...", ((TextView) decor.findViewById(R.id.snackbar_text)).getText().toString());
        // The form stays visible and the screen open, so the user can try again.
        assertEquals(View.VISIBLE, send.findViewById(R.id.login_form).getVisibility());
        assertFalse(send.isFinishing());
    }

    /**
     * A row's image is loaded from its URL, shown and saved under the app's storage folder,
     * which is made again when it is missing; in a category's list and in search results.
     */
    @Test
    public void rowImageLoadsFromUrlAndIsSaved() throws Exception {
        MainActivity main = AppHost.launch();
        // Images are saved in the public external folder /Android/data/com.velbenor/ as
        // img_<idm>.jpg.
        File folder = Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/");
        // The folder is deleted first, so a saved file proves it was made again.
        removeFolder(folder);
        Message screen = openCategoryOne(main);
        RecyclerView list = list(screen, R.id.recyclerviewmeesg);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 37);
        AppHost.laidOut(list);
        // Position 2 holds idm 2003, the first row with an image after the fetch.
        ImageView photo = (ImageView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.photoimagmeesg);
        File saved = new File(folder, "img_2003.jpg");

        // The saved file must still appear after a collection runs mid-download.
        System.gc(); // as a device's runtime does while the image downloads
        AppHost.idleUntil(() -> saved.length() > 0);
        assertTrue(saved.length() > 0);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertNotNull(photo.getDrawable());

        removeFolder(folder);
        // The search screen takes the same path, again after the folder is removed.
        SearchMessage search = AppHost.openSearch(main);
        ((SearchView) search.findViewById(R.id.searchview)).setQuery("مساء", true);
        AppHost.laidOut(list(search, R.id.recyclerviewsearch)); // idm 60 first, with an image
        File found = new File(folder, "img_60.jpg");
        AppHost.idleUntil(() -> found.length() > 0);
        assertTrue(found.length() > 0);
    }

    /** A row reused for another message before its image came does not get that image. */
    @Test
    public void imageOfARowReusedBeforeItCameStaysOff() throws Exception {
        Message screen = openCategoryOne(AppHost.launch());
        RecyclerView list = list(screen, R.id.recyclerviewmeesg);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 37);
        AppHost.laidOut(list);
        // The holder at position 2 has its image load in flight. Rebinding it to position 3, which
        // has no image, must leave that load unable to set the photo.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(2); // idm 2003, its image on the way
        list.getAdapter().onBindViewHolder(holder, 3); // idm 45, no image
        ImageView photo = (ImageView) holder.itemView.findViewById(R.id.photoimagmeesg);

        // The wait is expected to run its full rounds, giving the pending load every chance to
        // arrive before the null check.
        AppHost.idleUntil(() -> photo.getDrawable() != null);
        assertNull(photo.getDrawable());
    }

    /** A row image in save-internet mode (stored by the settings switch as "internt_mod"): the row image is hidden. */
    @Test
    public void rowImageHiddenInSaveInternetMode() throws Exception {
        // The preference is written before launch, so the app reads it into AdConfig.internetMode;
        // freshProcess has reset that static to 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("internt_mod", Context.MODE_PRIVATE)
                .edit().putInt("internt_mod", 1).commit();
        Message screen = openCategoryOne(AppHost.launch());
        RecyclerView list = list(screen, R.id.recyclerviewmeesg);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 37);
        AppHost.laidOut(list);
        View photo = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.photoimagmeesg);

        assertEquals(1, AdConfig.internetMode);
        // Row 2 has an image, yet its view is GONE rather than just empty.
        assertEquals(View.GONE, photo.getVisibility());
    }

    private static void removeFolder(File folder) {
        // listFiles returns null when the folder is missing, so this expects the folder to exist.
        // Only files directly inside it are deleted.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        // delete() fails on a folder that still holds anything, so this also checks that it held
        // no subfolders.
        assertTrue(folder.delete());
    }

    private static Message openCategoryOne(MainActivity main) throws Exception {
        RecyclerView categories = list(main, R.id.recyclerview);
        // The list must be laid out, or no holder exists at position 0 to click.
        AppHost.laidOut(categories);
        categories.findViewHolderForAdapterPosition(0).itemView.performClick();
        return (Message) AppHost.next(main);
    }

    private static NewMessage openNewMessages(MainActivity main) throws Exception {
        // The bottom bar's buttons start their screens directly, with no layout needed.
        main.findViewById(R.id.newsmain).performClick();
        return (NewMessage) AppHost.next(main);
    }

    private static UserMessages openUserMessages(MainActivity main) throws Exception {
        main.findViewById(R.id.homemain).performClick();
        return (UserMessages) AppHost.next(main);
    }

    /** A pull as the user makes it: the spinner shows and the screen's refresh listener runs. */
    /**
     * With the backend down a pull says so and keeps the rows; once it is up a pull stores the ten
     * newer messages (counted by countQuery), tops the list with them and says so.
     */
    private static void pullFailsThenAddsNewer(SwipeRefreshLayout swipe, RecyclerView list, int rowsBefore,
            int rowsAfter, String countQuery) throws Exception {
        // The first pull runs with the backend down, as the callers leave it.
        pull(swipe);
        AppHost.idleUntil(() -> WEAK.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
        // A failed pull keeps the rows it had: rowsBefore, unchanged.
        assertEquals(rowsBefore, list.getAdapter().getItemCount());

        AppHost.startBackend();
        pull(swipe);
        AppHost.idleUntil(() -> UPDATED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
        assertEquals(rowsAfter, list.getAdapter().getItemCount());
        // countQuery must return "10", meaning all ten newer messages, 2001 to 2010, were stored.
        assertEquals("10", AppHost.query(countQuery));
        AppHost.laidOut(list);
        assertEquals(AppHost.messages(2001, 2002, 2003), AppHost.texts(list, R.id.meesgtitle).subList(0, 3));
    }

    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener is private, so it is read by reflection. setRefreshing(true) only shows the
        // spinner and does not call it. If the screen set no listener, the call below fails with a
        // null.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static RecyclerView list(Activity activity, int id) {
        // Only R.id values of RecyclerViews are passed here; any other view fails the cast.
        return (RecyclerView) activity.findViewById(id);
    }
}
