/*
 * Robolectric tests that drive MainActivity's settings pager, its left drawer, the base-settings,
 * manual and about screens, and the float battery window, then check both the views and the
 * SettingManager and GatherArgumentsSetting singletons they write. Before each test, setUp starts
 * TestServer and logs a fresh random account in. tearDown closes the main screen and writes fixed
 * values back into the singletons, because they outlive a test in the same JVM. The helpers do the
 * platform's share: deliver hands started service intents to a FloatService controller,
 * openLeftMenu swipes the drawer open with touch events, and surfacePixel reads the shadowed ECG
 * surface bitmap.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import static com.zaltavik.software.ecgcivilianversion.TestScreens.closeMain;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.connect;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.popup;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.saveNewUser;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.settingsPage;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.startMain;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.started;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.touch;
import static com.zaltavik.software.ecgcivilianversion.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.TestScreens;
import com.zaltavik.software.ecgcivilianversion.TestServer;
import com.zaltavik.software.ecgcivilianversion.service.FloatService;
import com.zaltavik.software.ecgcivilianversion.util.DevicesManager;
import com.zaltavik.software.ecgcivilianversion.util.GatherArgumentsSetting;
import com.zaltavik.software.ecgcivilianversion.util.GatherUsersManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.CheckBoxSex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import stubdevice.EcgDevice;

/** The settings page, the left menu, base settings, the manual and the float battery window. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Session id the app is expected to hold after logout; assertLoggedOut compares it verbatim.
     */
    private static final String LOGGED_OUT = "41414141414141414141414141414141";
    /**
     * Address bound on the test server and advertised by the stub EcgDevice in the left-menu and
     * float-window tests.
     */
    private static final String SINGLE = "30:A4:60:6D:BE:43";
    /**
     * Same singleton the screens write to, so stored values can be read here directly; that is
     * also why tearDown must reset them.
     */
    private final SettingManager settings = SettingManager.getInstance();
    /**
     * Set only by the float-window test; the null check in tearDown covers every other test.
     */
    private EcgDevice device;

    @Before
    public void setUp() throws Exception {
        // The server must be running before login, since the account is registered and logged in
        // through it.
        TestServer.start();
        login();
    }

    @After
    public void tearDown() throws Exception {
        // the device goes away, so the data page (one for the whole app) forgets its link
        if (device != null) device.setPresent(false);
        // A condition that is true at once, used here and below as a pause before the next step.
        TestServer.waitFor(() -> true);
        closeMain();
        // settings other tests of this JVM start from
        settings.setIsMec(false);
        settings.userOpenFloat(true);
        settings.setWearMode(false);
        settings.setNightMode(true);
        settings.setIsGather(false);
        // The four gather arguments are put back too, since the first test changes all of them
        // through the spinners.
        GatherArgumentsSetting.getInstance().setTimeMode(3);
        GatherArgumentsSetting.getInstance().setDurationMode(4);
        GatherArgumentsSetting.getInstance().setToastInterval(0);
        GatherArgumentsSetting.getInstance().setBluetoothDistance(0);
    }

    @Test
    public void gatherArgumentsAreShownAgainWhenSettingsReopen() throws Exception {
        MainActivity main = settingsPage();
        // Spinner ids paired by index with the positions to pick; the same two arrays check the
        // positions after the screen is reopened.
        int[] spinners = {R.id.sp_check_time, R.id.sp_gather_time, R.id.sp_toast_interval, R.id.sp_bluetooth_distance};
        int[] chosen = {5, 1, 3, 2};
        for (int i = 0; i < spinners.length; i++) {
            ((Spinner) main.findViewById(spinners[i])).setSelection(chosen[i]);
        }
        // Pause so the selection callbacks have run before the stored argument is read.
        TestServer.waitFor(() -> true);
        GatherArgumentsSetting arguments = GatherArgumentsSetting.getInstance();
        // Position 5 of the check-time spinner is expected to be stored as 720.
        assertEquals(720, arguments.getTimeMode());

        // Closing and rebuilding the screen shows that the spinners are filled from the stored
        // arguments rather than kept by the old views.
        closeMain();
        main = settingsPage();
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(chosen[i], ((Spinner) main.findViewById(spinners[i])).getSelectedItemPosition());
        }
        assertEquals(720, arguments.getTimeMode());
        // Positions 1, 3 and 2 of the other three spinners are expected to store "0258", 6 and
        // -95.
        assertEquals("0258", arguments.getDurationMode());
        assertEquals(6, arguments.getToastInterval());
        assertEquals(-95, arguments.getBluetoothDistance());

        // a count already past a lowered interval (6, then 2) still gives the next toast
        arguments.setToastInterval(4);
        // Its result is ignored; the call is there only to move the toast count on before the
        // interval is lowered.
        arguments.isToast();
        arguments.setToastInterval(3);
        // With the interval at 3, the next five calls in a row are all expected to give no toast.
        for (int i = 0; i < 5; i++) assertFalse(arguments.isToast());
        arguments.setToastInterval(1);
        // Lowering the interval to 1 makes the very next call give a toast.
        assertTrue(arguments.isToast());
    }

    @Test
    public void mecAndFloatSwitchesAreKept() throws Exception {
        MainActivity main = settingsPage();
        // Both switches are custom views, so each gets a touch at its centre instead of
        // performClick.
        touch(main.findViewById(R.id.tv_is_mec), 0.5f, 0.5f);
        touch(main.findViewById(R.id.cb_is_float_open), 0.5f, 0.5f);
        assertTrue(settings.getIsMec());
        assertFalse(settings.isUserOpenFloat());
        closeMain();
        // Reopening checks that the custom switches read back what SettingManager stored, not what
        // the old views held.
        main = settingsPage();
        assertTrue(((CheckBoxSex) main.findViewById(R.id.tv_is_mec)).isCheck());
        assertFalse(((CheckBoxSex) main.findViewById(R.id.cb_is_float_open)).isCheck());
    }

    @Test
    public void aboutVersionAndManual() throws Exception {
        MainActivity main = settingsPage();
        // Opens the about dialog; its version line shows the version name, and tapping it shows
        // the up-to-date toast.
        main.findViewById(R.id.tv_about_our).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView version = (TextView) main.findViewById(R.id.tv_version_name);
        assertEquals("1.0", version.getText().toString());
        version.performClick();
        assertEquals("当前为最新版本", ShadowToast.getTextOfLatestToast());

        // The manual first asks for confirmation; confirming starts UseSpecifyActivity, which is
        // built here from the started intent.
        main.findViewById(R.id.tv_manual).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_yes).performClick();
        UseSpecifyActivity page = Robolectric.buildActivity(UseSpecifyActivity.class, started(main, UseSpecifyActivity.class)).setup().get();
        // The manual view is a wrapper, and its getView gives the platform WebView that
        // Robolectric's shadow can inspect.
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.wv_manual)).getView();
        assertEquals("http://" + TestServer.HOST + "/appmanual/01/menu/", shadowOf(web).getLastLoadedUrl());
        // A refused connection passed to the page's WebViewClient must raise an alert with the
        // load-failure title.
        shadowOf(web).getWebViewClient().onReceivedError(web, -6, "net::ERR_CONNECTION_REFUSED", shadowOf(web).getLastLoadedUrl());
        assertEquals("页面加载失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void settingTabsOpenThePagesTheyName() throws Exception {
        // Listeners already held by the user and device singletons before the screen opens, read
        // through reflection and used as a baseline.
        List<?> users = ReflectionHelpers.getField(GatherUsersManager.getInstance(), "onInitListeners");
        List<?> devices = ReflectionHelpers.getField(DevicesManager.getInstance(), "onDeviceInitListeners");
        int heard = users.size() + devices.size();
        MainActivity main = settingsPage();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_setting);
        String[] labels = {"用户管理", "设备管理", "基础设置"};
        int[] shows = {R.id.lv_user_manager, R.id.lv_device_manager, R.id.sp_check_time};
        for (int i = 0; i < labels.length; i++) {
            // Tabs are found by label text; after each click the pause lets the pager settle
            // before the tab's own list or spinner is checked.
            tab(tabs, labels[i]).performClick();
            TestServer.waitFor(() -> true);
            assertTrue(labels[i], main.findViewById(shows[i]).isShown());
        }
        // the pages stand settings, users, devices; each button opens its own
        ViewPager pages = (ViewPager) main.findViewById(R.id.vp_setting);
        main.findViewById(R.id.rb_user_list).performClick();
        assertEquals(1, pages.getCurrentItem());
        main.findViewById(R.id.rb_settings).performClick();
        assertEquals(0, pages.getCurrentItem());

        // a closed main screen leaves the user and device lists no listener of its own
        closeMain();
        assertEquals(heard, users.size() + devices.size());
    }

    @Test
    public void leftMenuOpensItsScreensAndKeepsAutoUpdate() throws Exception {
        // Binding before startMain lets the device list load one entry.
        TestServer.bindDevice(SINGLE);
        MainActivity main = startMain();
        DevicesManager devices = DevicesManager.getInstance();
        // The device list must be loaded before the menu is used, so the device item opens
        // DeviceManageActivity and not the no-device path of the test below.
        TestServer.waitFor(() -> !devices.getDevices().isEmpty());
        View menu = openLeftMenu(main);
        int[] items = {R.id.tv_base_setting, R.id.tv_user_menage, R.id.tv_device_menage, R.id.tv_use_specify, R.id.tv_about_our};
        Class<?>[] screens = {BaseSettingActivity.class, UserManageActivity.class, DeviceManageActivity.class,
                UseSpecifyActivity.class, AboutOurActivity.class};
        // getNextStartedActivity takes the started intents in order, so each click must start
        // exactly the screen at the same index of screens.
        for (int i = 0; i < items.length; i++) {
            menu.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Toggling auto-update and then restarting main checks that the choice is stored rather
        // than only held by the checkbox.
        menu.findViewById(R.id.cb_auto_update).performClick();
        closeMain();

        main = startMain();
        menu = openLeftMenu(main);
        assertTrue(((CheckBox) menu.findViewById(R.id.cb_auto_update)).isChecked());
        // Logout must finish main and open the login screen; assertLoggedOut checks both.
        menu.findViewById(R.id.tv_logout).performClick();
        assertLoggedOut(main);
    }

    @Test
    public void leftMenuChangePasswordOpensTheResetFormOnce() throws Exception {
        MainActivity main = startMain();
        // Change password logs out as well, and the login screen it opens has the reset form
        // shown.
        openLeftMenu(main).findViewById(R.id.tv_change_password).performClick();
        assertTrue(assertLoggedOut(main).findViewById(R.id.tv_confirm_reset).isShown());
        // A login screen built without that intent must not show the form, so the request only
        // takes effect once.
        FirstActivity later = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertFalse(later.findViewById(R.id.tv_confirm_reset).isShown());
    }

    @Test
    public void leftMenuWithNoUsersOrDevicesOpensTheNewUserFormAndNoDeviceScreen() throws Exception {
        MainActivity main = startMain();
        GatherUsersManager users = GatherUsersManager.getInstance();
        DevicesManager devices = DevicesManager.getInstance();
        // A fresh account: both lists have to load empty before the menu's empty-list paths can be
        // taken.
        TestServer.waitFor(() -> users.getList().isEmpty() && devices.getDevices().isEmpty());
        View menu = openLeftMenu(main);
        menu.findViewById(R.id.tv_user_menage).performClick();
        Intent form = started(main, UserManageActivity.class);
        // The default of 0 passed to getIntExtra makes the check fail if the extra is missing, so
        // -1 must really be sent.
        assertEquals(-1, form.getIntExtra("user_position", 0));
        Robolectric.buildActivity(UserManageActivity.class, form).setup();
        menu.findViewById(R.id.tv_device_menage).performClick();
        // the permission request has no component; no screen is started
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
    }

    /**
     * Native graphics plus the DrawnSurfaceView shadow give the ECG surface a real bitmap for
     * surfacePixel to read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = TestScreens.DrawnSurfaceView.class)
    public void wearAndNightModesFromBaseSettings() throws Exception {
        // saveNewUser returns the form; waiting until it finishes means the user has been saved.
        TestServer.waitFor(saveNewUser("小张")::isFinishing);
        BaseSettingActivity base = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
        // Night mode starts checked, the value tearDown puts back.
        assertTrue(((CheckBox) base.findViewById(R.id.cb_night_mode)).isChecked());
        // night drawing clears the whole ECG surface
        MainActivity main = startMain();
        // Sampled at 5% of the height, a point the day-mode check below expects to be empty.
        assertEquals(0xfffdfdfe, surfacePixel(main, 0.05f));

        // Wear mode on and night mode off, both written to SettingManager at once.
        base.findViewById(R.id.cb_wear_mode).performClick();
        base.findViewById(R.id.cb_night_mode).performClick();
        assertTrue(settings.getWearMode());
        assertFalse(settings.getNightMode());
        closeMain();
        // A fresh login screen has to show the wear-mode title.
        TextView title = Robolectric.buildActivity(FirstActivity.class).setup().get().findViewById(R.id.text);
        assertEquals("心电监测（穿戴模式）", title.getText().toString());

        // day drawing leaves the top sixth alone; the wear layout has no mode line; no add-user row
        main = startMain();
        assertEquals(0, surfacePixel(main, 0.05f));
        // Halfway down lies below the top sixth, so it holds the same colour as in night mode.
        assertEquals(0xfffdfdfe, surfacePixel(main, 0.5f));
        assertNull(main.findViewById(R.id.tv_mode));
        main.findViewById(R.id.im_choice).performClick();
        popup(R.id.tv_user_choice).performClick();
        ListView users = (ListView) popup(R.id.lv_user_name);
        // The adapter is filled after the popup opens, so the count is read only once it has rows.
        TestServer.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() > 0);
        assertEquals(1, users.getAdapter().getCount());
        assertEquals("小张", ((Map<?, ?>) users.getAdapter().getItem(0)).get("user_name"));
    }

    @Test
    public void floatWindowShowsBatteryWhileGatheringInTheBackground() throws Exception {
        TestServer.waitFor(saveNewUser("小张")::isFinishing);
        TestServer.bindDevice(SINGLE);
        // Stub device that advertises at this address; kept in the field so tearDown can take it
        // away.
        device = new EcgDevice(SINGLE, 70, false);
        MainActivity main = startMain();
        // Only created here; the service gets its start commands later through deliver.
        ServiceController<FloatService> floatService = Robolectric.buildService(FloatService.class).create();
        // Connect, confirm, pick the first user and confirm again; that sequence starts gathering.
        connect(main, SINGLE, R.id.tv_confirm_text);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_yes).performClick();
        ListView users = (ListView) popup(R.id.lv_user_name);
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_yes).performClick();
        assertTrue(settings.getIsGather());

        // Pausing the main screen while gathering leads it to start the float service, and deliver
        // passes those intents on.
        TestScreens.mainScreen.pause();
        deliver(floatService);
        View ball = floatView();
        TextView power = (TextView) ball.findViewById(R.id.tv_power);
        assertEquals(View.VISIBLE, ball.findViewById(R.id.ll_float).getVisibility());
        // The first advertised battery is expected to read 80% with the green ball.
        assertEquals("当前电量:80%", power.getText().toString());
        assertEquals(R.drawable.float_ball_green, shadowOf(power.getBackground()).getCreatedFromResId());

        device.setBattery(38500);
        // The device advertises again on each poll until the float text catches up with the new
        // battery value.
        TestServer.waitFor(() -> {
            device.advertise();
            return "当前电量:50%".equals(power.getText().toString());
        });
        assertEquals(R.drawable.float_ball_yellow, shadowOf(power.getBackground()).getCreatedFromResId());
        power.performClick();
        // Tapping the power text shows the window's close control.
        assertEquals(View.VISIBLE, ball.findViewById(R.id.tv_close).getVisibility());

        // Resuming main hides the window again through the same delivery path.
        TestScreens.mainScreen.resume();
        deliver(floatService);
        assertEquals(View.GONE, ball.findViewById(R.id.ll_float).getVisibility());

        main.findViewById(R.id.im_choice).performClick();
        popup(R.id.tv_stop_gather).performClick();
        assertFalse(settings.getIsGather());

        // the power stays readable beside a device class stored for the same address, and the scan timer ends with the service
        settings.setDeviceClass(SINGLE, "singal");
        assertEquals("50%", settings.getPower(SINGLE));
        // Read before destroy so the timer can still be reached afterwards.
        Timer scans = ReflectionHelpers.getField(floatService.get(), "timer");
        floatService.destroy();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this checks
        // that destroying the service cancelled it.
        assertThrows(IllegalStateException.class, () -> scans.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    // ---- helpers ----

    /** Android's part: the intents MainActivity started for the float service reach it. */
    private static void deliver(ServiceController<FloatService> service) {
        // Drains every started service intent; only those for FloatService reach onStartCommand,
        // with flags 0 and start id 1, and the rest are dropped.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (FloatService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    private static View floatView() {
        // The float window is looked up among the views the shadowed WindowManager holds,
        // identified by its ll_float child; the test fails if none was added.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.ll_float) != null) return v;
        }
        throw new AssertionError("no float window");
    }

    /** Returns the login screen that main started. */
    private FirstActivity assertLoggedOut(MainActivity main) throws Exception {
        // Logout must finish main, store LOGGED_OUT as the session and start a login screen that
        // stays open once its queued work has run.
        assertTrue(main.isFinishing());
        assertEquals(LOGGED_OUT, settings.getSessionId());
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, started(main, FirstActivity.class)).setup().get();
        TestServer.waitFor(() -> true);
        assertFalse(first.isFinishing());
        return first;
    }

    /**
     * Swipes from the left edge at 60% of the height: a down at x 2, ten moves from 42 to 402 in
     * 40 px steps, then an up at 402. The drawer must be closed before the swipe.
     */
    private View openLeftMenu(MainActivity main) throws Exception {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View menu = main.findViewById(R.id.fragment_left_menu);
        assertFalse(menu.isShown());
        View decor = main.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        float y = decor.getHeight() * 0.6f;
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        for (int x = 42; x <= 402; x += 40) {
            // Spacing the events in time gives the drag a finite speed.
            SystemClock.sleep(16);
            decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 402, y, 0));
        // Waits until the drawer reports the menu open before checking that it is shown.
        until(() -> drawer.isDrawerOpen(menu));
        assertTrue(menu.isShown());
        return menu;
    }

    /** The ECG surface's pixel at that share of its height, once the page has cleared it for drawing. */
    private static int surfacePixel(MainActivity main, float fy) throws Exception {
        SurfaceView surface = (SurfaceView) main.findViewById(R.id.sfv_map);
        TestScreens.DrawnSurfaceView drawn = Shadow.extract(surface);
        // Waits until the bottom-left pixel is non-zero, meaning the page has drawn down to the
        // last row. It then reads column 1 at fy of the height; for example, fy 0.05 on a 600 px
        // surface reads row 30.
        until(() -> drawn.bitmap != null && drawn.bitmap.getPixel(1, surface.getHeight() - 1) != 0);
        return drawn.bitmap.getPixel(1, (int) (surface.getHeight() * fy));
    }

    /** Registers a new account with its SMS code and logs it in. */
    private static void login() throws Exception {
        // 137 followed by eight random digits from 10000000 to 99999999, so each test gets a new
        // account.
        TestServer.logInNewAccount("137" + (10000000 + new Random().nextInt(90000000)));
    }

    /**
     * Finds a tab by its exact label text; an unknown label fails with the label as the message.
     */
    private static RadioButton tab(RadioGroup tabs, String label) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            RadioButton b = (RadioButton) tabs.getChildAt(i);
            if (label.equals(b.getText().toString())) return b;
        }
        throw new AssertionError(label);
    }
}
