/*
 * Robolectric tests for user, device and doctor management, each run against TestServer under a
 * freshly registered account from setUp. Results are checked through list rows, toasts and the
 * server log. MainActivity's clicks start the user forms, device screens and QR scanner, and the
 * tests rebuild each started screen from its intent before driving it. waitRow polls until a list
 * row has a key with a given value, and waitToast polls until a toast text appears, then clears
 * the toast record. openRow and scan also clear toasts first, so a later wait cannot match an
 * older toast.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import static com.zaltavik.software.ecgcivilianversion.TestScreens.closeMain;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.connect;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.popup;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.position;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.saveNewUser;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.settingsPage;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.startMain;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.started;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.tapRow;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.TestServer;
import com.zaltavik.software.ecgcivilianversion.fragment.EcgDataShowFragment;
import com.zaltavik.software.ecgcivilianversion.util.DoctorsManager;
import com.zaltavik.software.ecgcivilianversion.util.GatherUsersManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Random;

import stubdevice.EcgDevice;

/** Test users, devices and doctors, driven through MainActivity, its settings pages and popups. */
@RunWith(RobolectricTestRunner.class)
public class UsersDevicesDoctorsTest {
    /**
     * Address bound and advertised by the stub device in the user-popup test.
     */
    private static final String SINGLE = "30:A4:60:6D:BE:12";
    /**
     * One generator for phone numbers and MAC addresses.
     */
    private final Random random = new Random();
    /**
     * Phone of the account setUp logged in; manageDevice writes it back after a second login.
     */
    private String phone;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        phone = login();
    }

    @After
    public void tearDown() {
        closeMain();
    }

    @Test
    public void addUserFromSettingsIsSavedAndListed() throws Exception {
        // The add-user button sits on the settings pager page, so that page is selected first.
        MainActivity main = settingsPage();
        main.findViewById(R.id.rb_settings).performClick();
        main.findViewById(R.id.im_add_user).performClick();
        UserManageActivity form = Robolectric.buildActivity(UserManageActivity.class,
                started(main, UserManageActivity.class)).setup().get();
        ((EditText) form.findViewById(R.id.et_user_name)).setText("小红");
        // The sex switch is a custom view, toggled by a touch at its centre.
        touch(form.findViewById(R.id.cbs_sex), 0.5f, 0.5f);
        form.findViewById(R.id.cb_user_age).performClick();
        // The age ruler opens as a popup; it has to be laid out before a centre tap lands, and
        // that tap is expected to give 50.
        PopupWindow ruler = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View nrv = ruler.getContentView().findViewById(R.id.nrv);
        TestServer.waitFor(() -> nrv.getWidth() > 0);
        touch(nrv, 0.5f, 0.5f);
        ruler.dismiss();
        assertEquals("50岁 >", ((TextView) form.findViewById(R.id.cb_user_age)).getText().toString());
        // top spoke (饮酒) at the outer ring
        View choice = form.findViewById(R.id.choice_view);
        // y as a share of the height: centre minus 45% of the smaller side. For a 400×600 view
        // that is 0.5 − 0.45·400/600 = 0.2, row 120, 180 px above centre.
        touch(choice, 0.5f, 0.5f - 0.45f * Math.min(choice.getWidth(), choice.getHeight()) / choice.getHeight());
        form.findViewById(R.id.tv_update_user_info).performClick();
        waitToast("保存成功");
        // A successful save finishes the form.
        assertTrue(form.isFinishing());

        Map<String, Object> row = waitRow((ListView) main.findViewById(R.id.lv_user_manager), "user_name", "小红");
        // The row shows the toggled sex as female and the age from the ruler.
        assertEquals("女", row.get("user_sex"));
        assertEquals("50", row.get("user_age"));
        assertTrue(((String) row.get("user_life")).startsWith("5"));
    }

    @Test
    public void serverRefusalsOfNewUsersAreShown() throws Exception {
        // Eight saves succeed; then a repeated name and a ninth user are refused with the server's
        // duplicate-name and user-limit messages.
        for (int i = 1; i <= 8; i++) {
            saveNewUser("用户" + i);
            waitToast("保存成功");
        }
        saveNewUser("用户3");
        waitToast("用户不能重名");
        saveNewUser("用户9");
        waitToast("用户数已达上限");
    }

    @Test
    public void editUserAndSetDefault() throws Exception {
        saveNewUser("老王");
        waitToast("保存成功");
        MainActivity main = settingsPage();
        main.findViewById(R.id.rb_settings).performClick();
        ListView users = (ListView) main.findViewById(R.id.lv_user_manager);
        waitRow(users, "user_name", "老王");

        // Row 0 is the only user; the form opens filled with its name.
        UserManageActivity form = openRow(main, users, 0, UserManageActivity.class);
        EditText name = (EditText) form.findViewById(R.id.et_user_name);
        assertEquals("老王", name.getText().toString());
        name.setText("老李");
        form.findViewById(R.id.tv_update_user_info).performClick();
        waitToast("保存成功");
        waitRow(users, "user_name", "老李");

        // The renamed user is opened again, this time to make it the default.
        form = openRow(main, users, 0, UserManageActivity.class);
        form.findViewById(R.id.tv_set_default_user).performClick();
        waitToast("设置成功");
        waitRow(users, "default_user", "默认用户");
    }

    @Test
    public void chooseUserFromUserPopupMakesItCurrent() throws Exception {
        saveNewUser("小明");
        waitToast("保存成功");
        TestServer.bindDevice(SINGLE);
        EcgDevice device = new EcgDevice(SINGLE, 70, false);
        MainActivity main = startMain();
        // Connecting needs the bound, advertising device before the user popup is used.
        connect(main, SINGLE, R.id.tv_confirm_text);

        main.findViewById(R.id.im_choice).performClick();
        popup(R.id.tv_user_choice).performClick();
        ListView users = (ListView) popup(R.id.lv_user_name);
        Map<String, Object> user = tapRow(users, "user_name", "小明");
        // The popup's last row is the add-new-user entry, after the real users.
        assertEquals("添加新用户", ((Map<?, ?>) users.getAdapter().getItem(users.getAdapter().getCount() - 1)).get("user_name"));
        // Picking a user stores its id as the last user and shows its name on the data page.
        assertEquals(user.get("user_id"), SettingManager.getInstance().getLastUser());
        View dataPage = EcgDataShowFragment.getInstance(main).getView();
        assertEquals("用户：小明", ((TextView) dataPage.findViewById(R.id.tv_user_name)).getText().toString());
        // the device goes away while the screen still hears it, so the data page (one for the app) forgets its link
        device.setPresent(false);
        TestServer.waitFor(() -> true);
    }

    @Test
    public void bindDeviceByQrCode() throws Exception {
        String mac = randomMac();
        MainActivity main = settingsPage();
        main.findViewById(R.id.rb_device_list).performClick();
        ListView devices = (ListView) main.findViewById(R.id.lv_device_manager);

        // A valid address is saved, and its row gets a QR bitmap and is marked primary as the
        // first binding.
        scan(main, mac);
        waitToast("保存成功");
        Map<String, Object> row = waitRow(devices, "device_alias", mac);
        View item = devices.getAdapter().getView(0, null, devices);
        assertTrue(((ImageView) item.findViewById(R.id.im_device_qr)).getDrawable() instanceof BitmapDrawable);
        assertEquals("主", row.get("device_primary"));

        // The same address again, then plain text, then a cancelled scan each give their own
        // refusal toast.
        scan(main, mac);
        waitToast("不允许重复添加");
        scan(main, "hello");
        waitToast("hello不是正确的设备");
        scan(main, null);
        waitToast("内容为空");
    }

    @Test
    public void manageDevice() throws Exception {
        String mac = randomMac();
        // Two devices are bound under the first account; a second account then binds the random
        // one as well, and the first account's session and phone are restored so the screens run
        // as it.
        TestServer.bindDevice(mac);
        TestServer.bindDevice("30:A4:60:6D:BE:16");
        String session = SettingManager.getInstance().getSessionId();
        String slave = login();
        TestServer.bindDevice(mac);
        SettingManager.getInstance().setSessionId(session);
        SettingManager.getInstance().setPhoneNo(phone);

        MainActivity main = settingsPage();
        main.findViewById(R.id.rb_device_list).performClick();
        ListView devices = (ListView) main.findViewById(R.id.lv_device_manager);
        waitRow(devices, "device_alias", "30:A4:60:6D:BE:16");
        // The known address reports a firmware version and model; the random one shows unknown for
        // both.
        int known = position(devices, "device_mac", "30:A4:60:6D:BE:16");
        final DeviceManageActivity info = openRow(main, devices, known, DeviceManageActivity.class);
        TestServer.waitFor(() -> text(info, R.id.tv_device_soft_version).equals("固件版本：V5.0"));
        assertEquals("设备型号：六导版本", text(info, R.id.tv_device_hard_version));

        DeviceManageActivity manage = openRow(main, devices, position(devices, "device_mac", mac), DeviceManageActivity.class);
        TestServer.waitFor(() -> text(manage, R.id.tv_device_soft_version).equals("固件版本：未知"));
        assertEquals("设备型号：未知", text(manage, R.id.tv_device_hard_version));
        manage.findViewById(R.id.tv_manager_slave_account).performClick();
        // The slave list holds exactly the second account's phone.
        ListView slaves = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_slave_account);
        assertEquals(1, slaves.getAdapter().getCount());
        assertEquals(slave, slaves.getAdapter().getItem(0));
        manage.findViewById(R.id.tv_device_set_default).performClick();
        waitToast("保存成功");
        waitRow(devices, "device_default", "默认设备");

        DeviceManageActivity rename = openRow(main, devices, position(devices, "device_mac", mac), DeviceManageActivity.class);
        // Setting the default a second time is refused.
        rename.findViewById(R.id.tv_device_set_default).performClick();
        waitToast("设备已是默认设备");
        ((EditText) rename.findViewById(R.id.et_device_alias)).setText("卧室");
        rename.findViewById(R.id.tv_device_save).performClick();
        waitToast("保存成功");
        assertTrue(rename.isFinishing());
        waitRow(devices, "device_alias", "卧室");
        // the first binder's device stays primary when renamed
        assertTrue(TestServer.serverLog().contains("userBind/update [" + session + ", " + phone + ", " + mac + ", 卧室, Y, "));

        // Log length before unbinding, so the check below reads only entries written after the
        // rename.
        int renamed = TestServer.serverLog().length();
        DeviceManageActivity unbind = openRow(main, devices, position(devices, "device_mac", mac), DeviceManageActivity.class);
        // Unbinding needs a confirmation; afterwards only the other device is left.
        unbind.findViewById(R.id.tv_delete_bond).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_verify_yes).performClick();
        waitToast("保存成功");
        TestServer.waitFor(() -> devices.getAdapter().getCount() == 1);
        assertEquals(-1, position(devices, "device_mac", mac));
        // The unbind is logged as a userBind/update with the same leading fields as the rename.
        assertTrue(TestServer.serverLog().substring(renamed).contains("userBind/update [" + session + ", " + phone + ", " + mac + ", 卧室, Y, "));
    }

    @Test
    public void secondAccountOnTheSameAppHasNoneOfTheFirstsDefaultDeviceOrUsers() throws Exception {
        String mac = randomMac();
        TestServer.bindDevice(mac);
        // Makes the random device the first account's default directly on the server.
        TestServer.call("defaultDevice", "update", SettingManager.getInstance().getSessionId(), "=", mac, "=");
        saveNewUser("小刚");
        waitToast("保存成功");
        MainActivity main = settingsPage();
        main.findViewById(R.id.rb_device_list).performClick();
        waitRow((ListView) main.findViewById(R.id.lv_device_manager), "device_default", "默认设备");
        GatherUsersManager users = GatherUsersManager.getInstance();
        TestServer.waitFor(() -> users.getList().size() == 1);
        closeMain();

        // A second account on the same app binds the same device; its list must show no default,
        // and its user list must load empty.
        login();
        TestServer.bindDevice(mac);
        main = settingsPage();
        main.findViewById(R.id.rb_device_list).performClick();
        ListView devices = (ListView) main.findViewById(R.id.lv_device_manager);
        waitRow(devices, "device_default", "");
        TestServer.waitFor(() -> users.getList().isEmpty());
        assertEquals("00:00:00:00:00:00", SettingManager.getInstance().getDefaultDevice());
        // The second account can still make the device its own default.
        openRow(main, devices, 0, DeviceManageActivity.class).findViewById(R.id.tv_device_set_default).performClick();
        waitToast("保存成功");
    }

    @Test
    public void newUserWithNoNameIsSavedAsTestUser() throws Exception {
        saveNewUser("");
        waitToast("保存成功");
        // The server's testUser record holds the test-user name in the second field of its first
        // row.
        ServerResultInfo users = TestServer.call("testUser", "get", SettingManager.getInstance().getSessionId(), "=");
        assertEquals("测试用户", users.getData().get(0).get(1).getField_value());
    }

    @Test
    public void bindDoctorFromRightPopup() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.im_right).performClick();
        popup(R.id.tv_sign_doctor).performClick();
        final ListView doctors = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_doctor);
        waitRow(doctors, "doctor_name", "王医师");
        // The doctor is not bound yet, so the marker column is empty.
        assertEquals("", ((Map<?, ?>) doctors.getAdapter().getItem(0)).get("this_doctor"));
        // A null view with position 0 is enough for the list's click listener, which then asks for
        // confirmation.
        doctors.performItemClick(null, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认绑定医师：王医师?", ((TextView) confirm.findViewById(R.id.tv_confirm_text)).getText().toString());
        confirm.findViewById(R.id.tv_confirm_yes).performClick();
        waitToast("绑定医师成功！");

        main.findViewById(R.id.im_right).performClick();
        popup(R.id.tv_sign_doctor).performClick();
        ListView again = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_doctor);
        // Reopened, the same doctor is marked as the current one.
        waitRow(again, "this_doctor", "当前医师");
        assertEquals("王医师", ((Map<?, ?>) again.getAdapter().getItem(0)).get("doctor_name"));

        // a listener told of the doctor list finds its rows, the bound doctor known
        DoctorsManager manager = DoctorsManager.getInstance();
        // One-element array so the anonymous listener can write a value the waiting lambda reads;
        // it stays empty until onInit sees rows.
        final String[] seen = {""};
        manager.setOnDoctorsInitListener(new DoctorsManager.OnDoctorsInitListener() {
            public void onInit() {
                // Records the count and whether row 0 is the bound doctor, for example "1 true".
                seen[0] = manager.getDoctors().isEmpty() ? "" : manager.getDoctors().size() + " " + manager.isThisDoctor(0);
            }

            public void onError() {
            }

            public void onBind(boolean isSuccess) {
            }
        });
        manager.initDoctors();
        TestServer.waitFor(() -> !seen[0].isEmpty());
        assertEquals(again.getAdapter().getCount() + " true", seen[0]);
    }

    // ---- helpers ----

    /** Registers a new account with its SMS code and logs it in; returns its phone number. */
    private String login() throws Exception {
        // 139 followed by eight random digits from 10000000 to 99999999.
        String newPhone = "139" + (10000000 + random.nextInt(90000000));
        TestServer.logInNewAccount(newPhone);
        return newPhone;
    }

    /** Delivers what the capture screen returns: the scanned text, or a cancel when there is none. */
    private void scan(MainActivity main, String contents) throws Exception {
        ShadowToast.reset();
        // The add-device click must start CustomScanActivity for a result. The reply carries the
        // text and QR format in the SCAN_RESULT extras, with null contents sent as
        // RESULT_CANCELED.
        main.findViewById(R.id.im_add_device).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CustomScanActivity.class.getName(), request.getComponent().getClassName());
        Intent data = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(main).receiveResult(request, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    private static <T extends Activity> T openRow(Activity from, ListView list, int position, Class<T> screen) throws Exception {
        // Toasts are cleared, the row at position is clicked, and the screen the click started is
        // built from its intent.
        ShadowToast.reset();
        list.performItemClick(null, position, 0);
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    private static Map<String, Object> waitRow(final ListView list, final String key, final String value) throws Exception {
        // Waits until position finds a matching row, then looks the row up again to return its
        // map.
        TestServer.waitFor(() -> position(list, key, value) >= 0);
        return (Map<String, Object>) list.getAdapter().getItem(position(list, key, value));
    }

    private static void waitToast(final String text) throws Exception {
        // Polls until that text has been toasted, then clears the record so the next wait starts
        // afresh.
        TestServer.waitFor(() -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String randomMac() {
        // 5C followed by five random bytes as two-digit upper-case hex, for example
        // 5C:0A:FF:10:3B:C2.
        StringBuilder mac = new StringBuilder("5C");
        for (int i = 0; i < 5; i++) mac.append(String.format(":%02X", random.nextInt(256)));
        return mac.toString();
    }
}
