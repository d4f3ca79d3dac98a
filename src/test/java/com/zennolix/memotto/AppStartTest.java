/*
 * Drives a cold start by hand under Robolectric. It resolves the launcher activity from the
 * manifest, builds it, follows the activity it starts, and builds that as the main screen. Each
 * step is checked by the class name of the next started intent, so the chain launcher, then
 * MainActivity, then MigrationActivity must hold in this order. The screenshot is only written out
 * for a person to look at; it is not compared.
 */
package com.zennolix.memotto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zennolix.memotto.core.vc.etc.MigrationActivity;
import com.zennolix.memotto.core.vc.list.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as Android does (launcher intent, application, lock gate, main screen); prints its texts and writes a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherOpensMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MemottoApplication);
        // setPackage limits resolution to this app's own launcher activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        // setup() runs create, start, post-create and resume; the launcher activity starts
        // MainActivity during these, and Robolectric records that start instead of launching it.
        Activity init = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // Runs the tasks posted to the main thread during startup before the next started activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Over an empty store the main screen opens the migration screen above itself.
        assertEquals(MigrationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        View root = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Main screen texts: " + texts);
        // Passes if the app name appears in any visible text or, failing that, the action bar has
        // any non-empty title.
        assertTrue(texts.contains(main.getString(R.string.app_name)) || String.valueOf(main.getSupportActionBar().getTitle()).length() > 0);

        // Sized from the decor view, which has a width and height because visible() attached it; a
        // zero size would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    /**
     * Walks depth-first in child order; a view that is not VISIBLE is skipped together with all
     * its children, and empty texts are not added.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
