package com.zennolix.memotto.core.vc.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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

/** Reading an entry: a timeline row opens the viewer, its photo opens the photo pager; the About screen from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewDiaryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rowOpensViewerWhosePhotoOpensOnlyThatEntrysPhotos() throws Exception {
        Uri picture = DiaryStoreTest.writeJpeg(app, 32, 24);
        save("older entry with a photo", 1_000_000_000_000L, picture);
        save("newest entry with a photo", 1_600_000_000_000L, picture);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request

        // Tap the timeline's first row (list position 1, after the header): DiaryListFragment.openDiary.
        ListView list = waitForRows(main);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewDiaryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("pos", -1));

        ViewDiaryActivity viewer = Robolectric.buildActivity(ViewDiaryActivity.class, open).setup().visible().get();
        idle();
        ViewPager pager = viewer.findViewById(IdResources.pager);
        assertEquals(2, pager.getAdapter().getCount());
        DiaryViewFragment shown = (DiaryViewFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, pager.getCurrentItem());
        TextView body = shown.getView().findViewById(IdResources.body);
        assertEquals("newest entry with a photo", body.getText().toString());

        shown.getView().findViewById(IdResources.photo_frame).performClick();
        Intent photos = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), photos.getComponent().getClassName());
        ViewPhotoActivity photoViewer = Robolectric.buildActivity(ViewPhotoActivity.class, photos).setup().get();
        assertEquals(1, ((ViewPager) photoViewer.findViewById(IdResources.pager)).getAdapter().getCount());
    }

    @Test
    public void editWhileSyncingIsRefused() throws Exception {
        save("being synced", 1_600_000_000_000L, DiaryStoreTest.writeJpeg(app, 32, 24));
        ViewDiaryActivity viewer = Robolectric.buildActivity(ViewDiaryActivity.class, new Intent(app, ViewDiaryActivity.class)).setup().get();
        idle();
        ((MemottoAppBase) app).setSyncing(true);
        viewer.findViewById(IdResources.edit).performClick();
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
        assertEquals(app.getString(StringIds.message_under_processing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerAboutOpensAboutScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request
        ((ListView) main.findViewById(IdResources.left_drawer_list)).performItemClick(null, 8, 0);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) screen.findViewById(IdResources.version)).getText().toString().startsWith("v."));
    }

    private void save(String body, long time, Uri picture) {
        ContentRepository repo = new ContentRepository(app);
        repo.deleteTemporaryDiary();
        repo.savePhoto(picture, "*tmp*", new Date(time), "S");
        DiaryEntry diary = repo.createDiary();
        diary.setTime(time);
        diary.setBody(body);
        repo.saveDiary(null, diary, new ArrayList<String>());
    }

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
        shadowOf(Looper.getMainLooper()).idle();
    }
}
