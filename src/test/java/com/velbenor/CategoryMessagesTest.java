/*
 * Tests of a category's message screen reached by tapping its row on the main list, using only the
 * bundled database. They cover ordering with new messages first, paging by 30 with a banner at
 * every position i where i % 10 == 5, and each row button. The open() and row() helpers first
 * place the screen at the wanted row so clicks hit real views. screen.messages holds only
 * messages, so its index is the adapter position minus the banners before it. Image and PNG checks
 * rely on the storage folder and data-folder link that AppHost.freshProcess prepares.
 */
package com.velbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

/**
 * A category's message list (Message, MessageAdapter2) and the
 * buttons of its rows, each reached from the launcher on the bundled database.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryMessagesTest {
    /** The marks DiacriticInserter puts in (one of them comes with a space). */
    private static final String MARKS = "\u064b\u064c\u064e\u0640\u0652\u06e7";

    @Test
    public void tapOnCategoryRaisesShowtopAndListsItsMessagesNewFirst() throws Exception {
        // Category 1 is checked before the tap so the change in showtop is the tap's doing.
        MainActivity main = AppHost.launch();
        assertEquals("0", AppHost.query("select showtop from caty where idc=1"));
        Message screen = open(main, 1);

        assertEquals("1", AppHost.query("select showtop from caty where idc=1"));
        assertEquals("حكم وأقوال", ((TextView) screen.findViewById(R.id.titlemesagetop)).getText().toString());
        // 33 rows = 30 messages plus banners at positions 5, 15 and 25.
        assertEquals(33, screen.recyclerView.getAdapter().getItemCount()); // 30 messages and 3 banners
        List<String> shown = AppHost.texts(screen.recyclerView, R.id.meesgtitle);
        // The new messages 45, 44 and 20 lead; index 3 of messages then holds idm 43, the first
        // older one.
        assertEquals(Arrays.asList(AppHost.message(45), AppHost.message(44), AppHost.message(20)), shown.subList(0, 3));
        assertEquals(43, screen.messages.get(3).id);
    }

    @Test
    public void listPagesBy30OnScrollWithBannerEveryTenthRowFromTheSixth() throws Exception {
        Message screen = open(AppHost.launch(), 1);
        RecyclerView list = screen.recyclerView;
        assertEquals(33, list.getAdapter().getItemCount());
        // Position 5 is the first banner; it has the banner layout and no message text.
        View banner = row(screen, 5);
        assertNotNull(banner.findViewById(R.id.layout_adob));
        assertNull(banner.findViewById(R.id.meesgtitle));
        // The banner comes between the fifth and the sixth message and hides none.
        assertEquals(screen.messages.get(5).message, ((TextView) row(screen, 6).findViewById(R.id.meesgtitle)).getText().toString());

        // Scrolling to the last row loads the next page. 50 rows = 45 messages plus banners at 5,
        // 15, 25, 35 and 45.
        list.smoothScrollToPosition(32);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 50);
        assertEquals(50, list.getAdapter().getItemCount());
        // The second page's new message (idm 3) goes on top too: the four new ones lead.
        HashSet<Integer> ids = new HashSet<>();
        for (int i = 0; i < 45; i++) {
            CategoryItem item = screen.messages.get(i);
            ids.add(item.id);
            // Only the first four messages carry newFlag 1; idm 3 from the second page joins the
            // three new ones on top.
            assertEquals("row " + i, i < 4 ? 1 : 0, item.newFlag);
        }
        for (int i = 0; i < 50; i++) {
            assertEquals("row " + i, i % 10 == 5, list.getAdapter().getItemViewType(i) == 20000);
        }
        assertEquals(new HashSet<>(Arrays.asList(3, 45, 44, 20)), new HashSet<>(Arrays.asList(
                screen.messages.get(0).id, screen.messages.get(1).id, screen.messages.get(2).id, screen.messages.get(3).id)));
        // 45 distinct ids show that paging added no message twice.
        assertEquals(45, ids.size());

        // At the end of the category a further scroll finds no more rows.
        list.smoothScrollToPosition(49);
        AppHost.idleUntil(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && screen.layoutManager.findLastVisibleItemPosition() == 49);
        assertEquals(49, screen.layoutManager.findLastVisibleItemPosition());
        // At the end, scrolling again fetches nothing and the count stays at 50.
        assertEquals(50, list.getAdapter().getItemCount());
    }

    @Test
    public void copyButtonPutsTheShownTextOnTheClipboard() throws Exception {
        Message screen = open(AppHost.launch(), 1);
        View row = row(screen, 0);
        row.findViewById(R.id.meesgcopy).performClick();

        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // trim() drops surrounding whitespace, so only the message text is compared.
        assertEquals(AppHost.message(45), clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
        assertEquals("تم النسخ الى الحافظة", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void diacriticsButtonAndLongPressPutTashkeelIntoTheShownText() throws Exception {
        Message screen = open(AppHost.launch(), 1);
        TextView first = (TextView) row(screen, 0).findViewById(R.id.meesgtitle);
        // The button changes row 0's shown text and a long press changes row 1's, each checked
        // against its database text.
        row(screen, 0).findViewById(R.id.meesgfacbbok).performClick();
        assertTashkeel(AppHost.message(45), first.getText().toString());

        TextView second = (TextView) row(screen, 1).findViewById(R.id.meesgtitle);
        second.performLongClick();
        assertTashkeel(AppHost.message(44), second.getText().toString());
    }

    @Test
    public void starFlipsFavouriteInTheDatabaseWithIconAndToast() throws Exception {
        Message screen = open(AppHost.launch(), 1);
        ImageView star = (ImageView) row(screen, 0).findViewById(R.id.meesgfivrt);
        assertEquals(R.drawable.ic_favourites_off, shadowOf(star.getDrawable()).getCreatedFromResId());

        // Each tap flips favert between 0 and 1, swaps the star icon and shows the matching toast.
        star.performClick();
        assertEquals("1", AppHost.query("select favert from messages where idm=45"));
        assertEquals(R.drawable.ic_favourites, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("تمة الاضافة الى المفضلة", ShadowToast.getTextOfLatestToast());

        star.performClick();
        assertEquals("0", AppHost.query("select favert from messages where idm=45"));
        assertEquals(R.drawable.ic_favourites_off, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("تمت الازالة من المفضلة", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheShownTextThroughTheScreen() throws Exception {
        Message screen = open(AppHost.launch(), 1);
        row(screen, 0).findViewById(R.id.meesgshare).performClick();

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text is the message followed by "...\n".
        assertEquals(AppHost.message(45) + "...\n", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOfAnImageMessageSendsTheCachedImageOnlyOnceItIsCached() throws Exception {
        MainActivity main = AppHost.launch();
        // Category 3 lists idm 58 (new), 61, then 60, the one with an image.
        Message screen = open(main, 3);
        // Row 2 is idm 60. With no cached file yet, it is shared as plain text.
        row(screen, 2).findViewById(R.id.meesgshare).performClick();
        assertEquals("text/plain", shadowOf(screen).getNextStartedActivity().getType());
        // The back button finishes the screen, so the second open() builds a new one that loads
        // the cached image.
        screen.findViewById(R.id.itembackmessage).performClick();
        assertTrue(screen.isFinishing());

        // An 8×8 JPEG written to img_60.jpg stands where the image loader would have saved it.
        File cached = new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), "img_60.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Message again = open(main, 3);
        ImageView photo = (ImageView) row(again, 2).findViewById(R.id.photoimagmeesg);
        // Sharing only uses the image once the row's photo is a BitmapDrawable, so the test waits
        // for that first.
        AppHost.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        row(again, 2).findViewById(R.id.meesgshare).performClick();

        // The image share wraps a SEND intent in a chooser: image/jpeg, read permission granted,
        // and a content URI from the file provider authority whose path ends in the cached file.
        Intent chooser = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.velbenor.MyFileProvider", stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith("/Android/data/com.velbenor/img_60.jpg"));
    }

    @Test
    public void shareOfAnImageMessageWithoutStorageSendsItsText() throws Exception {
        MainActivity main = AppHost.launch();
        // Storage is denied after launch, since freshProcess grants it; with it denied, image
        // messages fall back to text.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Message screen = open(main, 3);
        row(screen, 2).findViewById(R.id.meesgshare).performClick(); // idm 60, with an image
        assertEquals(AppHost.message(60) + "...\n", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // the same in a list of the other adapter: search
        SearchMessage search = AppHost.openSearch(main);
        ((SearchView) search.findViewById(R.id.searchview)).setQuery("مساء", true);
        RecyclerView results = AppHost.laidOut((RecyclerView) search.findViewById(R.id.recyclerviewsearch));
        // Search results use a different adapter; its share button must take the same text
        // fallback for idm 60.
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.meesgshare).performClick();
        assertEquals(AppHost.message(60) + "...\n", shadowOf(search).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(shadows = MeasuredPaint.class)
    public void whatsappButtonDrawsTheTextIntoAPngNamedByTheMessageId() throws Exception {
        Message screen = open(AppHost.launch(), 1);
        // The PNG path goes through Environment.getDataDirectory(), which reaches the app's real
        // data folder through the link made in freshProcess.
        File png = new File(Environment.getDataDirectory() + "/data/com.velbenor/45.png");
        assertFalse(png.exists());
        row(screen, 0).findViewById(R.id.meesgwhats).performClick();

        assertTrue(png.exists());
        // With invalid data disallowed, decodeFile returns null for bytes that are not an image
        // rather than a made-up bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        assertNotNull(image);
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);

        // a message with no text still gives an image
        SQLiteDatabase db = new MessageDatabase(screen).getWritableDatabase();
        db.execSQL("update messages set message='' where idm=44");
        db.close();
        Message again = open(AppHost.launch(), 1);
        row(again, 1).findViewById(R.id.meesgwhats).performClick();
        assertTrue(new File(Environment.getDataDirectory() + "/data/com.velbenor/44.png").exists());
    }

    /** Taps the main screen's row of the given category and opens the Message screen it starts. */
    private static Message open(MainActivity main, int categoryId) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        // The index in the adapter's categories equals the row position, so the matching holder is
        // clicked.
        List<Category> categories = ((CategoryAdapter) list.getAdapter()).categories;
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).id == categoryId) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return (Message) AppHost.next(main);
            }
        }
        // A missing category fails the test here rather than with a null holder.
        throw new AssertionError("category " + categoryId + " is not on the main list");
    }

    /** The shown row at a list position, scrolled into view. */
    private static View row(Message screen, int position) throws Exception {
        // scrollToPosition only asks for a layout; the wait runs until the row's holder exists.
        screen.recyclerView.scrollToPosition(position);
        AppHost.idleUntil(() -> screen.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Changed, holds marks, and is the original once the marks (and spaces) are taken out. */
    private static void assertTashkeel(String original, String shown) {
        // The shown text must differ, contain at least one mark, and equal the original once marks
        // and spaces are removed. Spaces are removed from both because one mark is inserted with a
        // space.
        assertNotEquals(original, shown);
        assertTrue(shown, shown.chars().anyMatch(c -> MARKS.indexOf(c) >= 0));
        assertEquals(original.replace(" ", ""), shown.replaceAll("[" + MARKS + " ]", ""));
    }

        /** Font ascent and descent as a device's font gives them; Robolectric's legacy Paint gives 0. */
    @Implements(Paint.class)
    public static class MeasuredPaint extends ShadowPaint {
        @Implementation
        protected float ascent() {
            // Ascent is negative above the baseline. At text size 20 this gives −18.6 and a
            // descent of 4.8, so a line is about 23.4 px tall instead of 0.
            return -0.93f * getTextSize();
        }

        @Implementation
        protected float descent() {
            return 0.24f * getTextSize();
        }
    }
}
