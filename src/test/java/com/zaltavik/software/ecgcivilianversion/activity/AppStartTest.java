/*
 * Finds the launcher activity through the manifest's MAIN/LAUNCHER filter instead of naming it,
 * builds it with that intent, then follows the guide's skip button to FirstActivity. save lays out
 * each screen's decor view and draws it into a bitmap; the class's NATIVE graphics mode lets that
 * drawing produce real pixels.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs the app as Android would (the manifest's launcher activity) and saves the screens it reaches
 * under target/ (launch.png, login.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsGuideAndSkipReachesLogin() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // setPackage limits the query to this app, which must declare exactly one launcher
        // activity.
        assertEquals(1, launchers.size());
        Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
        main.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
        // Built with the launcher intent, just as the system would start it.
        Activity guide = Robolectric.buildActivity(launcher.asSubclass(Activity.class), main).setup().get();
        save(guide, "launch.png");

        guide.findViewById(R.id.tv_guide_pass).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, next).setup().get();
        assertNotNull(first.findViewById(R.id.et_login_account));
        assertNotNull(first.findViewById(R.id.tv_login));
        save(first, "login.png");
    }

    /**
     * Measures and lays out the view at a fixed 480×800 before drawing, so every saved image has
     * that size; the PNG goes to target/name and replaces any earlier file.
     */
    static void save(Activity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
