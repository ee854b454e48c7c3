package com.zaltavik.software.ecgcivilianversion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltavik.software.ecgcivilianversion.activity.MainActivity;
import com.zaltavik.software.ecgcivilianversion.activity.UserManageActivity;
import com.zaltavik.software.ecgcivilianversion.util.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Test helper: the app's screens driven as a user drives them (main screen, popups, rows, touches, the ECG surface). */
public final class TestScreens {
    /** The MainActivity startMain built last. */
    public static ActivityController<MainActivity> mainScreen;

    public static MainActivity startMain() throws Exception {
        return startMain(null);
    }

    /** Builds MainActivity (from the intent, if any) on a newly bound BluetoothLeService and lets the main looper run. */
    public static MainActivity startMain(Intent intent) throws Exception {
        TestServer.bindBleService();
        mainScreen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestServer.waitFor(() -> true);
        return mainScreen.get();
    }

    /** MainActivity on its settings tab. */
    public static MainActivity settingsPage() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.rb_setting).performClick();
        TestServer.waitFor(() -> true);
        return main;
    }

    /** Ends the MainActivity startMain built: the data page is one fragment for the whole app, the next one takes it. */
    public static void closeMain() {
        ActivityController<MainActivity> screen = mainScreen;
        mainScreen = null;
        if (screen != null) screen.pause().stop().destroy();
    }

    /** The view with that id in the popup window shown last. */
    public static View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** The intent with which the activity started that screen (other screens it started are passed over). */
    public static Intent started(Activity from, Class<?> screen) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /** A finger put down at that share of the view's width and height. */
    public static void touch(View v, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * fx, v.getHeight() * fy, 0));
    }

    /** The position of the list's row whose key has that value, or -1. */
    public static int position(ListView list, String key, String value) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) return i;
        }
        return -1;
    }

    /** Waits for the row whose key has that value and taps it; returns the row. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> tapRow(ListView list, String key, String value) throws Exception {
        TestServer.until(() -> position(list, key, value) >= 0);
        int i = position(list, key, value);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        return (Map<String, Object>) list.getAdapter().getItem(i);
    }

    /** Connects the bound device from the main screen's device popup; waits for the dialog that holds the view asks. */
    public static void connect(MainActivity main, String mac, int asks) throws Exception {
        main.findViewById(R.id.im_choice).performClick();
        popup(R.id.tv_device_choice).performClick();
        tapRow((ListView) popup(R.id.lv_device_name), "device_mac", mac);
        TestServer.until(() -> DataManager.getInstance().getDeviceState() == 3 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(asks) != null);
    }

    /** A new test user of that name saved from UserManageActivity (toasts reset before); returns the form. */
    public static UserManageActivity saveNewUser(String name) {
        Intent add = new Intent(RuntimeEnvironment.getApplication(), UserManageActivity.class).putExtra("user_position", -1);
        UserManageActivity form = Robolectric.buildActivity(UserManageActivity.class, add).setup().get();
        ((EditText) form.findViewById(R.id.et_user_name)).setText(name);
        ShadowToast.reset();
        form.findViewById(R.id.tv_update_user_info).performClick();
        return form;
    }

    /** A surface the ECG page can draw on (Robolectric's gives no canvas): none until the view has a size, then the first lockCanvas creates bitmap. */
    @Implements(SurfaceView.class)
    public static class DrawnSurfaceView extends ShadowSurfaceView {
        public Bitmap bitmap;
        @RealObject
        private SurfaceView real;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                if (real.getWidth() == 0 || real.getHeight() == 0) {
                    return null;
                }
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(real.getWidth(), real.getHeight(), Bitmap.Config.ARGB_8888);
                    for (SurfaceHolder.Callback c : getCallbacks()) {
                        c.surfaceCreated(this);
                        c.surfaceChanged(this, PixelFormat.RGBA_8888, real.getWidth(), real.getHeight());
                    }
                }
                return new Canvas(bitmap);
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
