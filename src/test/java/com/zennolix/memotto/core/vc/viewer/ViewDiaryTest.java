/*
 * Runs the diary's reading screens under Robolectric: each test seeds entries with save(), builds
 * an activity, and checks the Intent that a tap records. Because no activity is really launched,
 * the test then builds the next activity from that recorded Intent. Work that loads off the main
 * thread is awaited by calling idle() in a loop with short sleeps. Pager pages are read through
 * page(). The checks rely on the timeline and the viewer listing entries newest first.
 */
package com.zennolix.memotto.core.vc.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import com.zennolix.memotto.core.content.DisplayFormatter;
import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.storage.diary.WeatherRecord;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.DiaryStoreTest;
import com.zennolix.memotto.core.photoview.AboutActivity;
import com.zennolix.memotto.core.vc.list.MainActivity;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import java.util.ArrayList;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Reading an entry: a timeline row opens the viewer, its photos open the photo pager, the gallery opens a photo; the About screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewDiaryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rowOpensViewerWhosePhotoOpensOnlyThatEntrysPhotos() throws Exception {
        Uri picture = DiaryStoreTest.writeJpeg(app, 32, 24);
        save("oldest entry", 1_000_000_000_000L, picture);
        // save() stores one photo per Uri, so this entry gets two photos and the other two entries
        // one each.
        DiaryEntry middle = save("middle entry with two photos", 1_300_000_000_000L, picture, picture);
        save("newest entry", 1_600_000_000_000L, picture);
        // The times increase, so newest first gives newest, middle, oldest at entry indices 0, 1
        // and 2.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request

        // Tap the timeline's second row (list position 2, after the header): DiaryListFragment.openDiary.
        ListView list = waitForRows(main);
        // Row 0 is the header and row 1 the newest entry, so row 2 is the middle one.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewDiaryActivity.class.getName(), open.getComponent().getClassName());
        // pos counts entries only: list position 2 minus the one header row gives 1.
        assertEquals(1, open.getIntExtra("pos", -1));

        // Robolectric records started activities instead of launching them, so the viewer is built
        // from the recorded Intent.
        ViewDiaryActivity viewer = Robolectric.buildActivity(ViewDiaryActivity.class, open).setup().visible().get();
        idle();
        ViewPager pager = viewer.findViewById(IdResources.pager);
        // One page per entry, opened at the index passed in pos.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Pages 0 to 2 lie within the pager's default one-page offscreen limit, so the adapter
        // returns fragments it already created, views included.
        View shown = page(pager, 1).getView();
        assertEquals("middle entry with two photos", ((TextView) shown.findViewById(IdResources.body)).getText().toString());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(middle.getTime());
        DisplayFormatter formatter = new DisplayFormatter(app);
        // The expected text comes from the app's own formatter, so no date format is written into
        // the test.
        assertEquals(formatter.formatDayOfMonth(cal), ((TextView) shown.findViewById(IdResources.day_of_month)).getText().toString());
        // These values, and weather1, are the ones save() stores.
        assertEquals("Harbour", ((TextView) shown.findViewById(IdResources.location)).getText().toString());
        assertEquals("clear sky", ((TextView) shown.findViewById(IdResources.weather_main)).getText().toString());
        assertEquals(View.VISIBLE, shown.findViewById(IdResources.weather1).getVisibility());
        Bitmap mood = ((BitmapDrawable) ((ImageView) shown.findViewById(IdResources.mood)).getDrawable()).getBitmap();
        // The two are different Bitmap objects, so their pixels are compared; mood 2 from save()
        // should show this drawable.
        assertTrue(mood.sameAs(((BitmapDrawable) app.getDrawable(DrawableRes.ic_smiley_good)).getBitmap()));
        assertEquals(View.VISIBLE, shown.findViewById(IdResources.photo2).getVisibility());

        // Swiping shows the neighbours in list order.
        pager.setCurrentItem(0, false);
        // Passing false switches pages without a scroll animation; idle() lets the switch finish
        // before the page is read.
        idle();
        assertEquals("newest entry", ((TextView) page(pager, 0).getView().findViewById(IdResources.body)).getText().toString());
        pager.setCurrentItem(2, false);
        idle();
        assertEquals("oldest entry", ((TextView) page(pager, 2).getView().findViewById(IdResources.body)).getText().toString());
        pager.setCurrentItem(1, false);
        idle();

        // Its photos open in the photo pager, which swipes through both and no photo of another entry.
        page(pager, 1).getView().findViewById(IdResources.photo_frame).performClick();
        Intent photos = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), photos.getComponent().getClassName());
        ViewPhotoActivity photoViewer = Robolectric.buildActivity(ViewPhotoActivity.class, photos).setup().visible().get();
        ViewPager photoPager = photoViewer.findViewById(IdResources.pager);
        // Two pages hold the middle entry's photos, not all four photos stored.
        assertEquals(2, photoPager.getAdapter().getCount());
        List<Long> expected = new ArrayList<>();
        // Compared as sets, so page order does not matter.
        new ContentRepository(app).collectPhotoIds(expected, middle.getRecordId());
        Set<Long> seen = new HashSet<>();
        // Each photo page carries its photo id in the _id argument.
        seen.add(page(photoPager, 0).getArguments().getLong("_id"));
        photoPager.setCurrentItem(1, false);
        idle();
        seen.add(page(photoPager, 1).getArguments().getLong("_id"));
        assertEquals(new HashSet<>(expected), seen);
    }

    @Test
    public void galleryOpensTheTappedPhoto() throws Exception {
        Uri picture = DiaryStoreTest.writeJpeg(app, 32, 24);
        save("older", 1_000_000_000_000L, picture);
        // One photo plus two gives the gallery three cells.
        save("newer", 1_600_000_000_000L, picture, picture);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request
        ((ListView) main.findViewById(IdResources.left_drawer_list)).performItemClick(null, 4, 0); // Gallery
        GridView grid = null;
        // At most 200 tries, 20 ms apart; the sleep lets background loading run, and idle() then
        // runs what it posted.
        for (int i = 0; i < 200 && (grid == null || grid.getAdapter().getCount() < 3); i++) {
            idle();
            grid = main.findViewById(IdResources.gallery_grid);
            Thread.sleep(20);
        }
        assertEquals(3, grid.getAdapter().getCount());

        // Position 2 is the third cell; the photo pager should open on position 2 of all three
        // photos.
        grid.performItemClick(null, 2, grid.getItemIdAtPosition(2));
        Intent photo = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), photo.getComponent().getClassName());
        ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, photo).setup().visible().get();
        ViewPager pager = viewer.findViewById(IdResources.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // Grid and pager list the photos in the same order.
        assertEquals(grid.getItemIdAtPosition(2), page(pager, 2).getArguments().getLong("_id"));
    }

    @Test
    public void editWhileSyncingIsRefused() throws Exception {
        save("being synced", 1_600_000_000_000L, DiaryStoreTest.writeJpeg(app, 32, 24));
        // Opened without a pos extra and without visible(); the edit tap below needs neither.
        ViewDiaryActivity viewer = Robolectric.buildActivity(ViewDiaryActivity.class, new Intent(app, ViewDiaryActivity.class)).setup().get();
        idle();
        ((MemottoAppBase) app).setSyncing(true);
        viewer.findViewById(IdResources.edit).performClick();
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
        assertEquals(app.getString(StringIds.message_under_processing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerAboutOpensAboutScreenListingTheLicences() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request
        ((ListView) main.findViewById(IdResources.left_drawer_list)).performItemClick(null, 8, 0);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // Only the v. prefix is checked, so any version number passes.
        assertTrue(((TextView) screen.findViewById(IdResources.version)).getText().toString().startsWith("v."));
        // One page per licence file shipped in assets/licenses, titled by its file name.
        androidx.viewpager.widget.PagerAdapter licences = ((ViewPager) screen.findViewById(IdResources.pager)).getAdapter();
        String[] files = app.getAssets().list("licenses");
        assertTrue(files.length >= 2);
        // Page titles follow the order of the asset listing.
        assertEquals(files.length, licences.getCount());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], licences.getPageTitle(i).toString());
        }
    }

    /** Saves an entry with its photos, as the editor does; it has a mood, weather and place. */
    private DiaryEntry save(String body, long time, Uri... pictures) {
        ContentRepository repo = new ContentRepository(app);
        // Clears records left under the temporary id, so each entry gets only its own photos and
        // weather.
        repo.deleteTemporaryDiary();
        for (Uri picture : pictures) {
            // Photo and weather records go under the temporary id *tmp*; the tests rely on
            // saveDiary tying them to the entry it saves.
            repo.savePhoto(picture, "*tmp*", new Date(time), "S");
        }
        DiaryEntry diary = repo.createDiary();
        diary.setTime(time);
        diary.setBody(body);
        // Mood 2 is the one the first test expects to show as ic_smiley_good.
        diary.setMood(2);
        diary.setWeather1(1);
        diary.setLocation("Harbour");
        WeatherRecord weather = new WeatherRecord();
        weather.setDiaryId("*tmp*");
        weather.setTime(time);
        weather.setLatitude(35.0);
        weather.setLongitude(139.0);
        weather.setTemp(20.5f);
        weather.setWeatherDesc("clear sky");
        repo.saveWeather(weather);
        return repo.saveDiary(null, diary, new ArrayList<String>());
    }

    private static androidx.fragment.app.Fragment page(ViewPager pager, int position) {
        // instantiateItem returns the fragment the adapter holds for that position, or a new one;
        // the cast needs a FragmentStatePagerAdapter.
        return (androidx.fragment.app.Fragment) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, position);
    }

    /**
     * Polls up to 200 times, 20 ms apart, until the primary timeline page has a cursor, and then
     * gives up with an AssertionError.
     */
    private static ListView waitForRows(MainActivity main) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            ViewPager timeline = main.findViewById(IdResources.diary_pager);
            if (timeline != null && timeline.getAdapter() != null) {
                com.zennolix.memotto.core.photoview.DiaryListView page =
                        ((com.zennolix.memotto.core.vc.list.TimelineFragment.DiaryPagerAdapter) timeline.getAdapter()).getPrimaryFragment();
                if (page != null && page.getCursor() != null) {
                    return page.getListView();
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no list page loaded");
    }

    private static void idle() {
        // Runs only the tasks already queued on the main looper, which is why the waits poll.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
