/*
 * Drives FirstActivity and MainActivity through their real views, typing into EditTexts and
 * clicking buttons, while every request goes to the test server started in setUp. Each outcome is
 * read from toasts, started intents and the session held in SettingManager. Each test uses its own
 * phone number built from BASE. SMS codes are read back from the server log with
 * TestServer.smsCode, so the code must have been sent first. Checks the app makes by itself show
 * their toast at once; answers the server decides are awaited with waitForToast. Main screens are
 * built through main() so that tearDown can end the last one.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.TestServer;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.IdentifyingCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Log in, auto-login, register, reset the password, log out and change it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Session value the tests treat as logged out: setUp stores it, logout and an expired session
     * put it back, and a real login replaces it.
     */
    private static final String LOGGED_OUT = "41414141414141414141414141414141";
    /**
     * Clock milliseconds mod 10,000,000, times 10, so BASE ends in 0 and stays below 100,000,000;
     * phone(n) adds n and pads to eight digits. Example: a clock ending in 1234567 gives BASE
     * 12345670 and phone(3) = 13912345673.
     */
    private static final long BASE = System.currentTimeMillis() % 10000000L * 10;
    private final SettingManager settings = SettingManager.getInstance();
    /**
     * Controllers of every MainActivity the tests built, in order; only the last one is ended in
     * tearDown.
     */
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // With a real session stored, FirstActivity skips straight to the main screen (as the
        // second test shows), so each test begins logged out.
        settings.setSessionId(LOGGED_OUT);
    }

    /** The data page is one fragment for the whole app, held by the last main screen: end it so the next test's can take it. */
    @After
    public void tearDown() {
        // Main screens earlier in the list are left as they are.
        if (!mains.isEmpty()) mains.get(mains.size() - 1).pause().stop().destroy();
    }

    @Test
    public void loginChecksInputAndOpensMain() throws Exception {
        String phone = phone(1);
        FirstActivity first = register(phone, "abc123");
        // This number is refused before any request is made, so the toast is checked at once
        // without waiting.
        login(first, "12345678901", "abc123");
        assertEquals("账号输入有误", ShadowToast.getTextOfLatestToast());
        // A five-character password is also refused on the spot.
        login(first, phone, "abc12");
        assertEquals("密码输入有误", ShadowToast.getTextOfLatestToast());
        // Right format but wrong password: this one goes to the server, so the reply is awaited,
        // and afterwards nothing has started and the session is still logged out.
        login(first, phone, "abc124");
        waitForToast("登录失败");
        assertFalse(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());
        assertEquals(LOGGED_OUT, settings.getSessionId());

        MainActivity main = loginToMain(first, phone, "abc123");
        assertEquals(phone, settings.getPhoneNo());
        assertFalse(main.isFinishing());
    }

    @Test
    public void storedSessionSkipsLoginUntilANewerLoginReplacesIt() throws Exception {
        String phone = phone(2);
        loggedIn(register(phone, "abc123"), phone, "abc123");
        // A new login screen holding the session from the login above finishes by itself and
        // starts the main screen.
        FirstActivity again = Robolectric.buildActivity(FirstActivity.class).setup().get();
        TestServer.waitFor(again::isFinishing);
        Intent toMain = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        // another terminal logs in with the same account; this one keeps its older session
        String older = settings.getSessionId();
        // Clearing the session keeps the next login screen from logging in by itself; this second
        // login gives the server a newer session for the phone, and the older one is put back
        // afterwards.
        settings.setSessionId(LOGGED_OUT);
        loggedIn(first(), phone, "abc123");
        settings.setSessionId(older);

        // Main started with the outdated session: the app resets the session to LOGGED_OUT and
        // starts a new main screen from the application context.
        main(toMain);
        TestServer.waitFor(() -> LOGGED_OUT.equals(settings.getSessionId()));
        Intent expired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), expired.getComponent().getClassName());
        MainActivity main = main(expired);
        // That screen sends the user to login with mode 2, and FirstActivity shows the
        // other-terminal message for that mode.
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(2, toLogin.getIntExtra("mode", 0));
        Robolectric.buildActivity(FirstActivity.class, toLogin).setup();
        assertEquals("您的账号在另一终端登录，请重新登录！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerChecksEveryFieldAndUsesTheIssuedCode() throws Exception {
        String phone = phone(3);
        FirstActivity f = first();
        // Opens the register panel; its confirm button is shown only while the panel is open.
        click(f, R.id.tv_register);
        assertTrue(f.findViewById(R.id.tv_confirm_register).isShown());
        // A seven-digit phone is refused before the captcha is looked at.
        type(f, R.id.et_register_phone_number, "1380000");
        click(f, R.id.tv_send_register_phone_identify_code);
        assertEquals("手机号输入有误，请重新输入", ShadowToast.getTextOfLatestToast());
        type(f, R.id.et_register_phone_number, phone);
        // With a valid phone, a wrong picture captcha is refused next.
        type(f, R.id.et_register_identifying_code, "####");
        click(f, R.id.tv_send_register_phone_identify_code);
        assertEquals("图片验证码输入有误，请重新输入", ShadowToast.getTextOfLatestToast());
        sendCode(f, R.id.ic_register, R.id.et_register_identifying_code, R.id.tv_send_register_phone_identify_code);

        // A code containing a letter is refused by the app without asking the server.
        type(f, R.id.et_register_input_phone_identifying, "12a4");
        confirmRegister(f, "abc123", "abc123");
        assertEquals("手机验证码输入有误", ShadowToast.getTextOfLatestToast());
        String code = TestServer.smsCode(phone, "registe");
        type(f, R.id.et_register_input_phone_identifying, code);
        // The hyphen breaks the digits-or-letters rule for passwords.
        confirmRegister(f, "abc-123", "abc-123");
        assertEquals("密码为6-18位数字或字母，请重新输入", ShadowToast.getTextOfLatestToast());
        confirmRegister(f, "abc123", "abc124");
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        // A well-formed code other than the one issued: 0001 if the issued code is 0000, otherwise
        // 0000. The server refuses it.
        type(f, R.id.et_register_input_phone_identifying, code.equals("0000") ? "0001" : "0000");
        confirmRegister(f, "abc123", "abc123");
        waitForToast("验证码错误或已过期");
        type(f, R.id.et_register_input_phone_identifying, code);
        confirmRegister(f, "abc123", "abc123");
        waitForToast("注册成功");
        // Success closes the register panel.
        assertFalse(f.findViewById(R.id.tv_confirm_register).isShown());
    }

    @Test
    public void forgottenPasswordIsResetWithTheIssuedCode() throws Exception {
        String phone = phone(4);
        FirstActivity f = register(phone, "abc123");
        // Opens the forgotten-password panel.
        click(f, R.id.tv_reset_password);
        type(f, R.id.et_forget_password_account, phone);
        sendCode(f, R.id.ic_forget, R.id.et_forget_password_identifying_code, R.id.tv_send_forget_password_phone_identifying_code);
        type(f, R.id.et_forget_password_input_phone_identifying_code, TestServer.smsCode(phone, "resetpassword"));
        type(f, R.id.et_new_password, "xyz789");
        type(f, R.id.et_repeat_new_password, "xyz789");
        click(f, R.id.tv_confirm_reset);
        waitForToast("修改成功");
        assertFalse(f.findViewById(R.id.tv_confirm_reset).isShown());
        // After the reset the old password fails and the new one opens main.
        login(f, phone, "abc123");
        waitForToast("登录失败");
        loginToMain(f, phone, "xyz789");
    }

    @Test
    public void settingsLogOutAndChangePasswordReturnToLogin() throws Exception {
        String phone = phone(5);
        MainActivity main = loginToMain(register(phone, "abc123"), phone, "abc123");
        click(main, R.id.rb_setting);
        // Logging out drops the session, finishes main and starts the login screen.
        click(main, R.id.tv_logout);
        assertEquals(LOGGED_OUT, settings.getSessionId());
        assertTrue(main.isFinishing());
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), toLogin.getComponent().getClassName());

        main = loginToMain(Robolectric.buildActivity(FirstActivity.class, toLogin).setup().get(), phone, "abc123");
        click(main, R.id.rb_setting);
        // Changing the password also logs out, but the intent carries mode 1, which opens the
        // login screen on its reset panel without finishing it.
        click(main, R.id.tv_change_password);
        assertEquals(LOGGED_OUT, settings.getSessionId());
        assertTrue(main.isFinishing());
        toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(1, toLogin.getIntExtra("mode", 0));
        FirstActivity f = Robolectric.buildActivity(FirstActivity.class, toLogin).setup().get();
        assertTrue(f.findViewById(R.id.tv_confirm_reset).isShown());
        assertFalse(f.isFinishing());
    }

    /**
     * Keeps the controller so tearDown can end this screen.
     */
    private MainActivity main(Intent intent) {
        mains.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        return mains.get(mains.size() - 1).get();
    }

    private static String phone(int n) {
        return "139" + String.format("%08d", BASE + n);
    }

    private static FirstActivity first() {
        return Robolectric.buildActivity(FirstActivity.class).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void waitForToast(String text) throws Exception {
        // Runs the main looper until the latest toast has this text, then clears the toasts so a
        // later wait for the same text cannot match this one.
        TestServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Types the picture captcha as shown and asks the server for an SMS code. */
    private static void sendCode(Activity a, int captcha, int captchaField, int send) throws Exception {
        // The captcha view's string, upper-cased, is typed in; the SMS code exists only after the
        // sent toast, so callers read smsCode after this returns.
        type(a, captchaField, ((IdentifyingCode) a.findViewById(captcha)).getString().toUpperCase());
        click(a, send);
        waitForToast("验证码已发送");
    }

    private static void confirmRegister(Activity a, String password, String repeat) {
        type(a, R.id.et_password, password);
        type(a, R.id.et_repeat_password, repeat);
        click(a, R.id.tv_confirm_register);
    }

    /** A new account made through the login screen's register menu; returns that screen. */
    private static FirstActivity register(String phone, String password) throws Exception {
        FirstActivity f = first();
        click(f, R.id.tv_register);
        type(f, R.id.et_register_phone_number, phone);
        sendCode(f, R.id.ic_register, R.id.et_register_identifying_code, R.id.tv_send_register_phone_identify_code);
        type(f, R.id.et_register_input_phone_identifying, TestServer.smsCode(phone, "registe"));
        confirmRegister(f, password, password);
        waitForToast("注册成功");
        return f;
    }

    private static void login(Activity first, String phone, String password) {
        type(first, R.id.et_login_account, phone);
        type(first, R.id.et_login_password, password);
        click(first, R.id.tv_login);
    }

    /** Logs in on the login screen; returns its intent to the main screen. */
    private Intent loggedIn(FirstActivity first, String phone, String password) throws Exception {
        login(first, phone, password);
        // The login reply arrives in the background and the screen finishes only then, so wait for
        // that before checking the toast and the intent.
        TestServer.waitFor(first::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertFalse(LOGGED_OUT.equals(settings.getSessionId()));
        Intent toMain = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        return toMain;
    }

    private MainActivity loginToMain(FirstActivity first, String phone, String password) throws Exception {
        Intent toMain = loggedIn(first, phone, password);
        return main(toMain);
    }
}
