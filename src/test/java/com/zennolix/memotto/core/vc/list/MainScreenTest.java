/*
 * Tests the main screen by saving diary rows through ContentRepository and building MainActivity
 * under Robolectric, often with visible() so views get laid out. Lists fill through background
 * loaders, so shownListPage and the other waits idle the main looper and sleep 20 ms in turns, at
 * most 200 times, or about four seconds. A test picks the starting page by storing the last view
 * preference before the activity is built. Drawer entries are clicked by list position, and
 * dialogs and started activities are read back from Robolectric shadows. Entries are dated at
 * local noon by at, so each falls well inside its day.
 */
package com.zennolix.memotto.core.vc.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import com.zennolix.memotto.core.vc.etc.NewAppActivity;
import com.zennolix.memotto.core.vc.viewer.ViewDiaryActivity;
import hirondelle.date4j.DateTime;
import java.time.Duration;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.os.Looper;
import app.helper.KeyManager;
import com.zennolix.libs0.lock.view.CCBlindActivity;
import com.zennolix.memotto.drawable.MemottoAppBase;
import org.robolectric.android.controller.ActivityController;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.MemottoProvider.Table;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Test;
import com.roomorama.caldroid.CaldroidFragment;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's pages (timeline, search, calendar, gallery), its buttons and drawer entries, deleting an entry from a list row, an empty page, the locked start, and the ads of unpaid users. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Every test saves its entries and preferences through this application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void timelineShowsEntriesDrawerSwitchesPagesAndLongPressDeletes() {
        // Entries in two different months, so the timeline has two sticky headers.
        save("first entry", 2024, Calendar.MARCH, 3);
        save("second entry", 2024, Calendar.APRIL, 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        DiaryListFragment page = shownListPage(main);
        assertEquals(2, page.getItemCount());
        // Newest first, each month under its own sticky header.
        Cursor rows = page.getCursor();
        rows.moveToFirst();
        assertEquals("second entry", rows.getString(rows.getColumnIndexOrThrow("body")));
        // Row 0 is April and row 1 is March, so their header ids must differ.
        assertTrue(page.adapter.getHeaderId(0) != page.adapter.getHeaderId(1));
        TextView header = page.adapter.getHeaderView(0, null, page.getListView()).findViewById(IdResources.header);
        // The expected label comes from DisplayFormatter for the same April date rather than a
        // fixed string, so the check holds in any locale.
        assertEquals(new com.zennolix.memotto.core.content.DisplayFormatter(app).monthYearLabel(at(2024, Calendar.APRIL, 5)),
                header.getText().toString());

        ListView drawer = main.findViewById(IdResources.left_drawer_list);
        drawer.performItemClick(null, 3, 0); // Calendar
        // Each drawer click only queues the page change, so idling lets the container's fragment
        // be replaced before it is checked.
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(IdResources.container) instanceof CalendarDiaryListFragment);
        drawer.performItemClick(null, 4, 0); // Gallery
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(IdResources.container) instanceof PhotoGridFragment);
        drawer.performItemClick(null, 0, 0); // Timeline
        idle();

        // Going back to the timeline makes a new list page, so the page is looked up again.
        page = shownListPage(main);
        ListView list = page.getListView();
        // The id is read from the list itself, so the delete and the checks use the same row.
        long rowId = list.getItemIdAtPosition(1);
        // The listener is called directly with a null view, as a long press would call it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, rowId);
        idle();
        assertTrue(new ContentRepository(app).findDiary(rowId) != null); // asked, not yet deleted
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, new ContentRepository(app).findDiary(rowId));
        try (Cursor c = app.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            // Of the two saved entries, one is left.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void monthlyPagesHoldOnlyTheirMonthsEntries() {
        // 31 March and 1 April at noon sit on either side of a month boundary, so a page that
        // spilled over would show two rows.
        save("march", 2024, Calendar.MARCH, 31);
        save("april", 2024, Calendar.APRIL, 1);
        save("may", 2024, Calendar.MAY, 15);
        new com.zennolix.memotto.core.model.AppPreferences(app).setLastView(IdResources.timeline_monthly);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        TimelineFragment timeline = (TimelineFragment) main.getSupportFragmentManager().findFragmentById(IdResources.container);
        androidx.viewpager.widget.ViewPager pager = timeline.getView().findViewById(IdResources.diary_pager);
        // Pages 0, 1 and 2 are expected to be March, April and May in that order.
        assertTrue(pager.getAdapter().getCount() >= 3);

        String[] expected = {"march", "april", "may"};
        for (int i = 0; i < 3; i++) {
            // With no smooth scroll the page changes at once, so the lookup right after finds the
            // new page.
            pager.setCurrentItem(i, false);
            DiaryListFragment page = shownListPage(main);
            assertEquals("page " + i, 1, page.getItemCount());
            Cursor c = page.getCursor();
            c.moveToFirst();
            assertEquals(expected[i], c.getString(c.getColumnIndexOrThrow("body")));
        }
    }

    @Test
    public void searchShowsOnlyEntriesWithTheWordInTheirBody() {
        save("walked the dog in the park", 2024, Calendar.MARCH, 3);
        save("cooked dinner for $5", 2024, Calendar.MARCH, 4);
        // Holds a "5" but not "$5", so a search that dropped the "$" would count two matches
        // instead of one.
        save("rain all day, 5 mm", 2024, Calendar.APRIL, 5);
        new com.zennolix.memotto.core.model.AppPreferences(app).setLastView(IdResources.timeline_monthly);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shownListPage(main);

        Menu menu = new MenuBuilder(main);
        // The options menu is built by calling onCreatePanelMenu on a MenuBuilder, which gives the
        // test the real search item.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem search = menu.findItem(IdResources.search_view);
        // Expanding the item sets up its SearchView for use.
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();

        DiaryListFragment page = submitSearch(main, view, "dog");
        assertEquals(1, page.getItemCount());
        Cursor c = page.getCursor();
        c.moveToFirst();
        assertEquals("walked the dog in the park", c.getString(c.getColumnIndexOrThrow("body")));
        // "$" is the LIKE escape character, yet a word holding it matches only itself.
        assertEquals(1, submitSearch(main, view, "$5").getItemCount());
    }

    private static DiaryListFragment submitSearch(MainActivity main, SearchView view, String text) {
        // true submits the query as pressing search would.
        view.setQuery(text, true);
        DiaryListFragment page = shownListPage(main);
        // Until the shown page's "query" argument equals the text, the old page may still be the
        // current one. After 200 rounds the last page is returned anyway, and the caller's count
        // check then fails.
        for (int i = 0; i < 200 && !text.equals(page.getArguments().getString("query")); i++) {
            sleep();
            page = shownListPage(main);
        }
        return page;
    }

    @Test
    public void emptyMonthShowsNoItemsOnceAfterARestart() {
        // No entries are saved, so the current month is empty.
        new com.zennolix.memotto.core.model.AppPreferences(app).setLastView(IdResources.timeline_monthly);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        // Added before the restart, so this page goes through it too.
        Fragment older = addOlderList(main.get());
        // A full stop and restart, after which "no items" must appear once, not once per start.
        main.pause().stop().restart().start().resume();
        for (Fragment page : new Fragment[] {shownListPage(main.get()), older}) {
            ArrayList<View> shown = new ArrayList<>();
            // Collects every view under the page whose text contains "no items".
            page.getView().findViewsWithText(shown, "no items", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, shown.size());
            // A height above zero shows the view was laid out, which needs the visible() call
            // above.
            assertTrue(shown.get(0).getHeight() > 0);
        }
    }

    @Test
    public void unpaidUserGetsBannerAndAdRequestsOnMainScreenAndViewerSubscribedUserNone() {
        // Runs the unpaid case, then the subscribed case; clearing the log first keeps each
        // round's count apart.
        for (boolean subscribed : new boolean[] {false, true}) {
            ShadowLog.clear();
            // Written before the activities are built, because the check is on what they show
            // after setup.
            new com.zennolix.memotto.core.model.AppPreferences(app).getPreferences().edit().putBoolean("subscribed", subscribed).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewDiaryActivity viewer = Robolectric.buildActivity(ViewDiaryActivity.class, new Intent(app, ViewDiaryActivity.class)).setup().get();
            // Unpaid users see the banner; subscribers see it gone.
            int shown = subscribed ? View.GONE : View.VISIBLE;
            assertEquals(shown, main.findViewById(IdResources.adView).getVisibility());
            assertEquals(shown, viewer.findViewById(IdResources.adView).getVisibility());
            // Main screen: banner and interstitial; viewer: banner. The stand-in answers each with no fill.
            assertEquals(subscribed ? 0 : 3, ShadowLog.getLogsForTag("Ads").size());
        }
    }

    @Test
    public void calendarMarksDaysWithEntriesAndTappingOneSelectsItsRow() {
        Calendar now = Calendar.getInstance();
        save("third", now.get(Calendar.YEAR), now.get(Calendar.MONTH), 3);
        save("tenth", now.get(Calendar.YEAR), now.get(Calendar.MONTH), 10);
        // A clone, so moving it to the next month leaves now unchanged.
        Calendar next = (Calendar) now.clone();
        next.add(Calendar.MONTH, 1);
        save("next twentieth", next.get(Calendar.YEAR), next.get(Calendar.MONTH), 20);
        save("next 25th", next.get(Calendar.YEAR), next.get(Calendar.MONTH), 25);
        new com.zennolix.memotto.core.model.AppPreferences(app).setLastView(IdResources.calendar);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(main).clearNextStartedActivities(); // storage permission request
        Fragment page = main.getSupportFragmentManager().findFragmentById(IdResources.container);
        DiaryListFragment list = null;
        // Waits until the child list fragment exists and its loader has delivered a cursor.
        for (int i = 0; i < 200 && (list == null || list.getCursor() == null); i++) {
            idle();
            list = (DiaryListFragment) page.getChildFragmentManager().findFragmentById(IdResources.list_container);
            sleep();
        }
        // Only this month's entries (days 3 and 10) are listed, not the next month's.
        assertEquals(2, list.getItemCount());

        CaldroidFragment calendar = (CaldroidFragment) page.getChildFragmentManager().findFragmentById(IdResources.cal_container);
        // The current virtual position modulo the page count picks the grid page that is on
        // screen.
        GridView grid = calendar.getFragments().get(calendar.getCurrentVirtualPosition() % CaldroidFragment.NUMBER_OF_PAGES).getGridView();
        int third = -1;
        for (int pos = 0; pos < grid.getAdapter().getCount(); pos++) {
            DateTime day = (DateTime) grid.getAdapter().getItem(pos);
            // DateTime months count from 1 and Calendar months from 0, hence the +1; leading and
            // trailing days of other months fail this test.
            boolean inMonth = day.getMonth() == now.get(Calendar.MONTH) + 1;
            boolean hasEntry = inMonth && (day.getDay() == 3 || day.getDay() == 10);
            View cell = grid.getAdapter().getView(pos, null, grid);
            // A cell has a background exactly when its day holds an entry.
            assertEquals("day " + day, hasEntry, cell.findViewById(IdResources.image).getBackground() != null);
            if (inMonth && day.getDay() == 3) {
                third = pos;
            }
        }

        // The first tap selects the day's row (the older entry, row 1); a second tap on it opens that row.
        // (Not idled: under Robolectric the smooth scroll to the row keeps rescheduling itself.)
        grid.performItemClick(null, third, third);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        grid.performItemClick(null, third, third);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(com.zennolix.memotto.core.vc.viewer.ViewDiaryActivity.class.getName(), open.getComponent().getClassName());
        // Newest first puts day 10 at row 0 and day 3 at row 1, so the viewer opens with pos 1.
        assertEquals(1, open.getIntExtra("pos", -1));

        // In the next month the first tap on a day in the same row again only selects that row.
        calendar.getRightArrowButton().performClick();
        DiaryListFragment before = list;
        // Waits for a new list fragment, not the one shown before, to load its cursor.
        for (int i = 0; i < 200 && (list == before || list.getCursor() == null); i++) {
            idle();
            list = (DiaryListFragment) page.getChildFragmentManager().findFragmentById(IdResources.list_container);
            sleep();
        }
        // The grid is looked up again because the calendar now shows another page.
        grid = calendar.getFragments().get(calendar.getCurrentVirtualPosition() % CaldroidFragment.NUMBER_OF_PAGES).getGridView();
        for (int pos = 0; pos < grid.getAdapter().getCount(); pos++) {
            DateTime day = (DateTime) grid.getAdapter().getItem(pos);
            // Day 20 is the older of the next month's two entries, so it too sits in row 1, the
            // row already selected in the previous month.
            if (day.getMonth() == next.get(Calendar.MONTH) + 1 && day.getDay() == 20) {
                grid.performItemClick(null, pos, pos);
            }
        }
        // No activity started, so the tap only selected the row.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void nextPageButtonScrollsTheShownList() {
        // 28 entries, enough for the list to scroll.
        for (int day = 1; day <= 28; day++) {
            save("entry of day " + day, 2024, Calendar.FEBRUARY, day);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = shownListPage(main).getListView();
        // Idling one second of looper time lets layout and pending scrolls settle before the
        // position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int firstBefore = list.getFirstVisiblePosition();
        main.findViewById(IdResources.next_page).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The button scrolled the list down, so the first visible row moved forward.
        assertTrue(list.getFirstVisiblePosition() > firstBefore);
    }

    @Test
    public void drawerOpensChangelogAndNewApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request
        // Kept so the changelog dialog can be told apart from it.
        Dialog whatsNew = ShadowDialog.getLatestDialog(); // shown once on the first start
        ListView drawer = main.findViewById(IdResources.left_drawer_list);
        drawer.performItemClick(null, 9, 0); // Changelog
        idle();
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertTrue(changelog != whatsNew && changelog.isShowing());
        // The check stays on row 0 because the changelog entry only shows a dialog.
        assertEquals("the start page's row keeps the check", 0, drawer.getCheckedItemPosition());

        drawer.performItemClick(null, 10, 0); // New app
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewAppActivity.class.getName(), intent.getComponent().getClassName());
        NewAppActivity screen = Robolectric.buildActivity(NewAppActivity.class, intent).setup().get();
        // The screen's text is the first child of its content view.
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(com.zennolix.memotto.drawable.StringIds.desc_new_app), text.getText().toString());
    }

    @Test
    public void longPressWhileSyncingDeletesNothing() {
        save("kept", 2024, Calendar.MARCH, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = shownListPage(main).getListView();
        ((MemottoAppBase) app).setSyncing(true);
        // Row 1 is the one entry, whose delete must be refused.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
        idle();
        assertEquals(app.getString(com.zennolix.memotto.drawable.StringIds.message_under_processing), ShadowToast.getTextOfLatestToast());
        // No confirm dialog fragment was added, so nothing can be deleted.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("ConfirmDialog"));
        try (Cursor c = app.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void mainScreenCreatedWhileLockedOpensKeypad() {
        Intent choose = new Intent(app, CCBlindActivity.class).putExtra(CCBlindActivity.EXTRA_CHOOSE, true);
        // The keypad is opened in choose mode to set a passcode.
        CCBlindActivity keypad = Robolectric.buildActivity(CCBlindActivity.class, choose).setup().get();
        // The same four digits and unlock are pressed twice.
        for (int i = 0; i < 2; i++) {
            for (int digit : new int[] {IdResources.num2, IdResources.num5, IdResources.num8, IdResources.num0}) {
                keypad.findViewById(digit).performClick();
            }
            keypad.findViewById(IdResources.unlock).performClick();
        }
        // The next start of the app begins with the default key, so the passcode is asked for.
        ((MemottoAppBase) app).setKeyManager(KeyManager.createDefault());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(CCBlindActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        addOlderList(main.get()); // starts with no list
        addOverMain(main.get(), new DiaryListFragment()); // nor does this one
        // Tears the activity down through destroy, so the added pages' teardown runs as well.
        main.pause().stop().destroy();
    }

    private void save(String body, int year, int month, int day) {
        ContentRepository repo = new ContentRepository(app);
        DiaryEntry diary = repo.createDiary();
        // At noon, so the entry falls well inside its day.
        diary.setTime(at(year, month, day).getTimeInMillis());
        diary.setBody(body);
        repo.saveDiary(null, diary, new ArrayList<String>());
    }

    private static Calendar at(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // The milliseconds keep whatever value getInstance gave.
        cal.set(year, month, day, 12, 0, 0);
        return cal;
    }

    private static void sleep() {
        try {
            // Wall-clock time for background loaders, which idling the main looper does not run.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** The timeline's current DiaryListFragment, once its loader has delivered. */
    private static DiaryListFragment shownListPage(MainActivity main) {
        // At most 200 rounds of idling and a 20 ms sleep, about four seconds in all.
        for (int i = 0; i < 200; i++) {
            idle();
            Fragment f = main.getSupportFragmentManager().findFragmentById(IdResources.container);
            if (f instanceof TimelineFragment) {
                // The cast fails if the current timeline page is not a DiaryListFragment.
                DiaryListFragment page = (DiaryListFragment) ((TimelineFragment) f).getCurrentFragment();
                if (page != null && page.getCursor() != null) {
                    return page;
                }
            }
            sleep();
        }
        throw new AssertionError("no list page loaded");
    }

    /** The older store's list page, shown over the main screen. */
    private static Fragment addOlderList(MainActivity main) {
        // Fully qualified because this class has the same simple name as the list package's
        // DiaryListFragment.
        return addOverMain(main, new com.zennolix.memotto.core.photoview.DiaryListFragment());
    }

    /** A list page with no arguments, shown over the main screen. */
    private static Fragment addOverMain(MainActivity main, Fragment list) {
        // An empty bundle: the page gets arguments, but none of their keys.
        list.setArguments(new android.os.Bundle());
        // commitNow adds the fragment over the whole content view at once, not on a later looper
        // pass.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        idle();
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
