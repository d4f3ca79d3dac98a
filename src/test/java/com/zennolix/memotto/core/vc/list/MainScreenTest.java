package com.zennolix.memotto.core.vc.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's pages (timeline, calendar, gallery) over stored entries, deleting an entry from a list row, and the locked start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void timelineShowsEntriesDrawerSwitchesPagesAndLongPressDeletes() {
        save("first entry", 2024, Calendar.MARCH, 3);
        save("second entry", 2024, Calendar.APRIL, 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        DiaryListFragment page = shownListPage(main);
        assertEquals(2, page.getItemCount());

        ListView drawer = main.findViewById(IdResources.left_drawer_list);
        drawer.performItemClick(null, 3, 0); // Calendar
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(IdResources.container) instanceof CalendarDiaryListFragment);
        drawer.performItemClick(null, 4, 0); // Gallery
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(IdResources.container) instanceof PhotoGridFragment);
        drawer.performItemClick(null, 0, 0); // Timeline
        idle();

        page = shownListPage(main);
        ListView list = page.getListView();
        long rowId = list.getItemIdAtPosition(1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, rowId);
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, new ContentRepository(app).findDiary(rowId));
        try (Cursor c = app.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void monthlyPagesHoldOnlyTheirMonthsEntries() {
        save("march", 2024, Calendar.MARCH, 31);
        save("april", 2024, Calendar.APRIL, 1);
        save("may", 2024, Calendar.MAY, 15);
        new com.zennolix.memotto.core.model.AppPreferences(app).setLastView(IdResources.timeline_monthly);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        TimelineFragment timeline = (TimelineFragment) main.getSupportFragmentManager().findFragmentById(IdResources.container);
        androidx.viewpager.widget.ViewPager pager = timeline.getView().findViewById(IdResources.diary_pager);
        assertTrue(pager.getAdapter().getCount() >= 3);

        String[] expected = {"march", "april", "may"};
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            DiaryListFragment page = shownListPage(main);
            assertEquals("page " + i, 1, page.getItemCount());
            Cursor c = page.getCursor();
            c.moveToFirst();
            assertEquals(expected[i], c.getString(c.getColumnIndexOrThrow("body")));
        }
    }

    @Test
    public void longPressWhileSyncingDeletesNothing() {
        save("kept", 2024, Calendar.MARCH, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = shownListPage(main).getListView();
        ((MemottoAppBase) app).setSyncing(true);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
        idle();
        assertEquals(app.getString(com.zennolix.memotto.drawable.StringIds.message_under_processing), ShadowToast.getTextOfLatestToast());
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("ConfirmDialog"));
        try (Cursor c = app.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void mainScreenCreatedWhileLockedOpensKeypad() {
        Intent choose = new Intent(app, CCBlindActivity.class).putExtra(CCBlindActivity.EXTRA_CHOOSE, true);
        CCBlindActivity keypad = Robolectric.buildActivity(CCBlindActivity.class, choose).setup().get();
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
        main.pause().stop().destroy();
    }

    private void save(String body, int year, int month, int day) {
        ContentRepository repo = new ContentRepository(app);
        DiaryEntry diary = repo.createDiary();
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, 12, 0, 0);
        diary.setTime(cal.getTimeInMillis());
        diary.setBody(body);
        repo.saveDiary(null, diary, new ArrayList<String>());
    }

    /** The timeline's current DiaryListFragment, once its loader has delivered. */
    private static DiaryListFragment shownListPage(MainActivity main) {
        for (int i = 0; i < 200; i++) {
            idle();
            Fragment f = main.getSupportFragmentManager().findFragmentById(IdResources.container);
            if (f instanceof TimelineFragment) {
                DiaryListFragment page = (DiaryListFragment) ((TimelineFragment) f).getCurrentFragment();
                if (page != null && page.getCursor() != null) {
                    return page;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no list page loaded");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
