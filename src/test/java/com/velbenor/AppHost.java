/*
 * Test helpers that drive the app as a device would. launch() first resets process-wide state with
 * freshProcess(), then opens Start and follows the chain of started activities with next(). A
 * single shared Backend instance is started and stopped around each test so that network paths can
 * run with the backend up or down. The query helpers read the app's SQLite file directly, and
 * texts() reads rows only after laidOut() has given the RecyclerView room to create them. Volley
 * answers arrive on other threads, so idleUntil() alternates looper time with real sleeps before a
 * test asserts.
 */
package com.velbenor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.NoCache;
import com.squareup.picasso.Picasso;

import backend.Backend;

/**
 * The device's part under Robolectric: a fresh process, the app's data folder at
 * /data/data/com.velbenor, the replacement backend, and the user's way from one screen to the next.
 */
final class AppHost {
    /**
     * The one running backend shared by all helpers; null means it is down, so requests fail as
     * they would with no network.
     */
    private static Backend backend;

    private AppHost() {
    }

    /** Starts the app from the launcher as a user does and returns the screen that Start opens. */
    static MainActivity launch() throws Exception {
        // This must run before any activity is built, so the new screens read the reset statics,
        // the linked data folder and the granted permission.
        freshProcess();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        // Advances the looper clock by 1200 ms so that work Start posts within that time runs. If
        // Start has not started MainActivity by then, next() gets a null intent and fails.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        return (MainActivity) next(start);
    }

    /**
     * A new process: the app's statics hold their initial values, no image loader is left from an
     * earlier one, the app's data folder is linked, and the user has allowed storage.
     */
    static void freshProcess() throws Exception {
        // Picasso keeps a static singleton, and Robolectric reuses one JVM across tests. Clearing
        // the field makes the next image load build a loader bound to this test's application
        // rather than to an earlier one.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        // The AdConfig statics also survive between tests in the same JVM, so each is returned to
        // 0 before the screens read them.
        AdConfig.categoryTextSize = 0;
        AdConfig.textSize = 0;
        AdConfig.internetMode = 0;
        AdConfig.sdcardPermission = 0;
        AdConfig.themeMode = 0;
        AdConfig.loginCount = 0;
        AdConfig.orderCategory = 0;
        AdConfig.rateSet = 0;
        // getDatabasePath gives <dataDir>/databases/music.mp3, so going up two parents gives the
        // app's own data folder.
        File dataDir = RuntimeEnvironment.getApplication().getDatabasePath("music.mp3").getParentFile().getParentFile();
        // Android's Environment.getDataDirectory() comes from ANDROID_DATA. Linking
        // <ANDROID_DATA>/data/com.velbenor to the real folder makes paths built that way, such as
        // the PNG path used in CategoryMessagesTest, land in the same files.
        Path link = Paths.get(System.getenv("ANDROID_DATA"), "data", "com.velbenor");
        Files.createDirectories(link.getParent());
        // createSymbolicLink throws if the path already exists, so the previous test's link is
        // removed first.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, dataDir.toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the activity that the given one started last, as the system does. */
    static Activity next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // a later start or null. A null here fails on getComponent().
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume with the same intent, so the new screen sees the
        // extras the sender put in it.
        return (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    /** Opens search from the main screen's toolbar menu, as a user does. */
    static SearchMessage openSearch(MainActivity main) throws Exception {
        // Pending main-looper work runs before the toolbar's menu is read and its item is passed
        // straight to onOptionsItemSelected.
        shadowOf(getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.searchmain));
        return (SearchMessage) next(main);
    }

    static void startBackend() throws Exception {
        // Only the first call starts a backend; later calls reuse it. After stopBackend() nulls
        // the field, the next call starts a fresh one, which is how tests switch between down and
        // up.
        if (backend == null) {
            backend = Backend.start(System.getProperty("backend.keystore"), "changeit".toCharArray());
        }
    }

    static void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** A request queue whose every answer is the given body, as from a backend that sends it. */
    static RequestQueue answering(String body) {
        // Each request, whatever its URL or method, gets status 200 and the same UTF-8 body. With
        // NoCache, every request reaches this stack.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) {
                return new HttpResponse(200, Collections.emptyList(), body.getBytes(StandardCharsets.UTF_8));
            }
        }));
        // start() launches the dispatcher threads. A screen only uses this queue if its field is
        // replaced before the request is made.
        queue.start();
        return queue;
    }

    /** Runs the main looper until done holds, as Volley's answers arrive from its own threads. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 200 rounds, each moving the looper 50 ms and sleeping 25 ms of
        // real time, so the wait is bounded at about 5 s real time. It never fails on timeout:
        // callers assert afterwards, and a test that expects nothing to happen relies on it
        // running out.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // One last idle runs anything posted by the answer that made done true.
        shadowOf(getMainLooper()).idle();
    }

    /** The list laid out in the screen's width, tall enough to show all its rows. */
    static RecyclerView laidOut(RecyclerView list) {
        // Laying out exactly 320×20000 px gives the RecyclerView room to create a child for every
        // row; without a layout getChildCount() is 0 and texts() returns an empty list. For
        // example, all 37 rows of a category list become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 20000);
        return list;
    }

    /** The first value that a query of the app's database gives. */
    static String query(String sql) {
        // Each call opens the file read-only and closes it, so it sees what the app has committed
        // so far.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("music.mp3").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            // The first column of the first row comes back as text; a count(*) of three gives "3".
            // stringForQuery throws if the query returns no row.
            return DatabaseUtils.stringForQuery(db, sql, null);
        }
    }

    /** The text of a message in the app's database. */
    static String message(int idm) {
        // The idm is concatenated into the SQL, so only numeric ids are meant here.
        return query("select message from messages where idm=" + idm);
    }

    /** The texts of messages in the app's database, in the order given. */
    static List<String> messages(int... idms) {
        List<String> texts = new ArrayList<>();
        for (int idm : idms) {
            texts.add(message(idm));
        }
        return texts;
    }

    /** The texts of the views with the given id in each shown row of a list. */
    static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        // Only rows that currently exist as children are visited, in layout order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            // Rows without the view, such as banner rows lacking R.id.meesgtitle, are skipped, so
            // an index into the result may not equal the adapter position.
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
