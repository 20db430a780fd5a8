/*
 * Exercises the message screens reached from the main screen: a category's list and its pager, VIP
 * with FullNew, favourites with FullinfoFavert, and search. Each test launches, taps a row or a
 * tab, and builds the started screen with AppHost.next. A tapped row's position must therefore
 * reappear as the pager's current item, which ties the pager's order to the list's order. The
 * helpers lay a list out before its rows are read, and find a pager page through the fragment tag
 * its adapter assigns. Database effects are read back with AppHost.query on the messages table.
 */
package com.velbenor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The message pagers (with the page actions of the lists), VIP, favourites and search, each
 * reached from Start on the bundled database.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListsTest {
    /**
     * The toast every way of opening an empty favourites list must show.
     */
    private static final String EMPTY_FAVOURITES = "المفضلة فارغة";

    @Test
    public void categoryPagerOpensAtTappedMessageSwipesAndActsOnItsPage() throws Exception {
        MainActivity main = AppHost.launch();
        Activity messages = tapRow(main, R.id.recyclerview, 0); // حكم وأقوال: 45, 44, 20 (new), 43, 42, ...
        // Row 3 is message 43, so the pager must open at item 3 showing 43.
        FullinfoMessg pager = (FullinfoMessg) tapRow(messages, R.id.recyclerviewmeesg, 3);
        ViewPager vp = (ViewPager) pager.findViewById(R.id.container);
        assertEquals(3, vp.getCurrentItem());
        assertEquals(AppHost.message(43), pageText(pager, vp, 3));

        // The scale/fade transformer: at rest, then dragged a tenth of a page each way.
        View previous = page(pager, vp, 2), current = page(pager, vp, 3), next = page(pager, vp, 4);
        // At rest the current page is at full size and opaque. The next page, one position away,
        // is at 0.85 scale and half alpha.
        assertTransformed(current, 1f, 1f);
        assertTransformed(next, 0.85f, 0.5f);
        // A tenth of the pager's width, so each fakeDragBy(±tenth) moves the pages by 0.1 of a
        // position.
        float tenth = vp.getWidth() / 10f;
        assertTrue(vp.beginFakeDrag());
        vp.fakeDragBy(-tenth); // current at -0.1, previous at -1.1
        // A page 0.1 off centre sits between the values at 0 and at 1: 0.9 scale and about
        // two-thirds alpha.
        assertTransformed(current, 0.9f, 0.667f);
        // A page more than one position away is fully transparent.
        assertEquals(0f, previous.getAlpha(), 0f);
        vp.fakeDragBy(2 * tenth); // current at 0.1, next at 1.1
        // The transform is symmetric: +0.1 gives the same values as -0.1.
        assertTransformed(current, 0.9f, 0.667f);
        assertEquals(0f, next.getAlpha(), 0f);
        // The net drag is -0.1 + 0.2 - 0.1 = 0, so ending it leaves item 3 current rather than
        // paging.
        vp.fakeDragBy(-tenth);
        vp.endFakeDrag();

        vp.setCurrentItem(4);
        // setCurrentItem scrolls with an animation, and a second of looper time lets it finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, vp.getCurrentItem());
        View page = page(pager, vp, 4);
        TextView shown = (TextView) page.findViewById(R.id.frfulltitlecatyimagmeesg);
        // Message 42 follows 43 in the newest-first list.
        String original = AppHost.message(42);
        assertEquals(original, shown.getText().toString());

        page.findViewById(R.id.meesgcopymessage).performClick();
        ClipboardManager clipboard = (ClipboardManager) pager.getSystemService(Context.CLIPBOARD_SERVICE);
        // trim() allows whitespace around the copied text. Apart from that, the clip must equal
        // the shown message.
        assertEquals(original, clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
        assertEquals("تم النسخ الى الحافظة", ShadowToast.getTextOfLatestToast());

        // This button rewrites the page's text in place.
        page.findViewById(R.id.meesgfacbbokmessage).performClick();
        String marked = shown.getText().toString();
        assertNotEquals(original, marked);
        // With the characters in the class and all spaces stripped from both, the texts match. The
        // rewrite therefore only adds or moves those marks and spaces.
        assertEquals(original.replace(" ", ""), marked.replaceAll("[\u064b\u064c\u064e\u0640\u0652\u06e7 ]", ""));

        ImageView star = (ImageView) page.findViewById(R.id.meesgfivrtmessage);
        // Each tap flips messages.favert for 42 and swaps the icon to match.
        star.performClick();
        assertEquals("1", AppHost.query("select favert from messages where idm=42"));
        assertEquals(R.drawable.ic_favourites, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals("0", AppHost.query("select favert from messages where idm=42"));
        assertEquals(R.drawable.ic_favourites_off, shadowOf(star.getDrawable()).getCreatedFromResId());

        page.findViewById(R.id.meesgsharemessage).performClick();
        // The action is ACTION_SEND itself, not a chooser, so the send intent is the next one
        // started.
        Intent share = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is what the page now shows, the marked text, followed by "..." and a
        // newline. It is not the stored message.
        assertEquals(marked + "...\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void vipListsVipMessagesNewestFirstAndOpensFullNewAtTappedRow() throws Exception {
        MainActivity main = AppHost.launch();
        // The tab holds an icon whose own onClick also starts Vip, so both routes are checked.
        ViewGroup vipTab = (ViewGroup) main.findViewById(R.id.vipmain);
        vipTab.getChildAt(0).performClick(); // the icon's android:onClick, fevrtff
        // Reading this intent removes it from the queue, so AppHost.next below builds from the
        // tab's own click.
        assertEquals(Vip.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        vipTab.performClick();
        Vip vip = (Vip) AppHost.next(main);
        RecyclerView list = laidOut(vip, R.id.recyclerviewvip);
        // Six VIP messages plus one banner row.
        assertEquals(7, list.getAdapter().getItemCount());
        // Row 5 is the banner row, between the fifth and the sixth message.
        assertEquals(AppHost.messages(71, 64, 56, 48, 30, 7), AppHost.texts(list, R.id.meesgtitle));
        // Position 5 holds the ad container instead of a message.
        assertTrue(list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.layout_adob) != null);

        // Row 2 is message 56, so FullNew opens at item 2.
        FullNew pager = (FullNew) tapRow(vip, R.id.recyclerviewvip, 2);
        ViewPager vp = (ViewPager) pager.findViewById(R.id.containennew);
        assertEquals(2, vp.getCurrentItem());
        assertEquals(AppHost.message(56), pageText(pager, vp, 2));
    }

    @Test
    public void favouritesShowToastWhenEmptyThenListStarredOpenPagerAndDropUnstarred() throws Exception {
        MainActivity main = AppHost.launch();
        View tab = main.findViewById(R.id.favertmain);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        // Three routes to favourites: the tab, the drawer item and the tab's icon. With nothing
        // starred, each must behave the same.
        Runnable[] ways = {
                tab::performClick,
                () -> main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.favertdrw)),
                () -> ((ViewGroup) tab).getChildAt(0).performClick(), // android:onClick, fevrt
        };
        for (Runnable way : ways) {
            // Counting toasts, not just reading the latest one, catches a route that shows two
            // toasts or none.
            int toasts = ShadowToast.shownToastCount();
            way.run();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(EMPTY_FAVOURITES, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
        }

        // Star 45 and 43 with the star buttons of the category list.
        Activity messages = tapRow(main, R.id.recyclerview, 0);
        RecyclerView rows = laidOut(messages, R.id.recyclerviewmeesg);
        // Rows 0 and 3 are messages 45 and 43 in this category's order.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.meesgfivrt).performClick();
        rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.meesgfivrt).performClick();

        tab.performClick();
        // Fivert is built only now, after both stars, so it lists both.
        Fivert favourites = (Fivert) AppHost.next(main);
        RecyclerView list = laidOut(favourites, R.id.recyclerviewfevrt);
        assertEquals(AppHost.messages(45, 43), AppHost.texts(list, R.id.meesgtitle));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.meesgnews).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.meesgnews).getVisibility());

        // Row 1 is 43, so FullinfoFavert opens at item 1.
        FullinfoFavert pager = (FullinfoFavert) tapRow(favourites, R.id.recyclerviewfevrt, 1);
        ViewPager vp = (ViewPager) pager.findViewById(R.id.containerr);
        assertEquals(1, vp.getCurrentItem());
        assertEquals(AppHost.message(43), pageText(pager, vp, 1));
        ImageView star = (ImageView) page(pager, vp, 1).findViewById(R.id.meesgfivrtmessage);
        assertEquals(R.drawable.ic_favourites, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick(); // 43 unstarred on its page
        // The database changes at once, but the Fivert list keeps 43's row as it was laid out.
        assertEquals("0", AppHost.query("select favert from messages where idm=43"));

        // two quick taps on 45's star drop its row once
        View starOf45 = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.meesgfivrt);
        starOf45.performClick();
        starOf45.performClick();
        // After two taps 45 is unstarred, so the second tap did not toggle it back.
        assertEquals("0", AppHost.query("select favert from messages where idm=45"));
        // Laid out again so the views reflect the removed row.
        list = laidOut(favourites, R.id.recyclerviewfevrt);
        assertEquals(AppHost.messages(43), AppHost.texts(list, R.id.meesgtitle));

        // 43's row stars it again, then drops it
        ImageView starOf43 = (ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.meesgfivrt);
        // 43 was unstarred on its page, but its row is still listed. The first tap therefore stars
        // it again and the icon turns on.
        starOf43.performClick();
        assertEquals("1", AppHost.query("select favert from messages where idm=43"));
        assertEquals(R.drawable.ic_favourites, shadowOf(starOf43.getDrawable()).getCreatedFromResId());
        starOf43.performClick();
        assertEquals("0", AppHost.query("select favert from messages where idm=43"));
        // The second tap removes the last row and leaves the list empty.
        assertEquals(0, laidOut(favourites, R.id.recyclerviewfevrt).getAdapter().getItemCount());
    }

    @Test
    public void searchListsMessagesContainingTheQueryThirtyAPage() throws Exception {
        SearchMessage search = AppHost.openSearch(AppHost.launch());
        SearchView query = (SearchView) search.findViewById(R.id.searchview);

        // The second argument submits the query, which runs the search at once.
        query.setQuery("مساء", true);
        RecyclerView list = laidOut(search, R.id.recyclerviewsearch);
        // The messages containing the query, newest first.
        assertEquals(AppHost.messages(60, 58, 57, 54), AppHost.texts(list, R.id.meesgtitle));

        // "ال" is in 62 messages: the first 30 (newest first), then 30 more per scroll to the end.
        query.setQuery("ال", true);
        list = laidOut(search, R.id.recyclerviewsearch);
        assertEquals(33, list.getAdapter().getItemCount()); // with 3 banner rows
        List<String> shown = AppHost.texts(list, R.id.meesgtitle);
        assertEquals(AppHost.message(73), shown.get(0));
        for (String text : shown) {
            assertTrue(text, text.contains("ال"));
        }
        // Each scroll to the end adds the next page along with its banner rows. The third scroll
        // finds nothing more, so the count stays at 69.
        for (int expected : new int[] {67, 69, 69}) {
            scrollToEnd(list);
            assertEquals(expected, list.getAdapter().getItemCount());
        }

        // The query is bound as an argument, so a quote is searched for, not read as SQL.
        query.setQuery("'", true);
        // Zero rows, and the search completes without an error from the query.
        assertEquals(0, laidOut(search, R.id.recyclerviewsearch).getAdapter().getItemCount());
    }

    /** Taps row i of a list on the given screen and opens what it starts. */
    private static Activity tapRow(Activity screen, int listId, int i) throws Exception {
        // The list is laid out first; otherwise the view holder at i may not exist.
        laidOut(screen, listId).findViewHolderForAdapterPosition(i).itemView.performClick();
        return AppHost.next(screen);
    }

    /** The list laid out tall enough to show all its rows. */
    private static RecyclerView laidOut(Activity screen, int listId) {
        // Runs pending main-looper work first, so the adapter has its data before layout.
        shadowOf(getMainLooper()).idle();
        return AppHost.laidOut((RecyclerView) screen.findViewById(listId));
    }

    private static void layout(View view, int height) {
        // An exact 320-pixel width and the given height, so the RecyclerView lays out only as many
        // rows as fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, height);
    }

    /** Gives the list a screen's height, scrolls it to its last row and lets it settle, as a user's fling does. */
    private static void scrollToEnd(RecyclerView list) {
        // 400 pixels shows only part of a long list, so reaching its end takes a real scroll.
        layout(list, 400);
        // Targets the last row loaded so far. Reaching the end is what loads the next rows.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Two seconds of looper time lets the smooth scroll finish and any load it triggers
        // complete.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static View page(AppCompatActivity screen, ViewPager vp, int i) {
        // This is the tag FragmentPagerAdapter gives each page's fragment: "android:switcher:",
        // then the pager id, ":", and the position. A page not yet created has no such fragment,
        // and the call throws.
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + vp.getId() + ":" + i).getView();
    }

    private static String pageText(AppCompatActivity screen, ViewPager vp, int i) {
        // Each page shows its message in frfulltitlecatyimagmeesg.
        return ((TextView) page(screen, vp, i).findViewById(R.id.frfulltitlecatyimagmeesg)).getText().toString();
    }

    private static void assertTransformed(View page, float scale, float alpha) {
        // The 0.001 tolerance absorbs expected values written to three places, such as 0.667.
        assertEquals(scale, page.getScaleX(), 0.001f);
        assertEquals(scale, page.getScaleY(), 0.001f);
        assertEquals(alpha, page.getAlpha(), 0.001f);
    }
}
