/*
 * Drives the app's entry screen: a login form plus two sliding side panels, one for registration
 * on the left and one for resetting a password on the right. onCreate reads the launch mode and a
 * stored one-shot flag, tries to resume a saved session, picks a layout by wear mode and skin,
 * then builds both panels. Button taps go through onClick to validation methods, which send
 * requests through MySocketTask or OKHttpTask and react in callbacks by toasting, closing a panel
 * or opening MainActivity. One TimeCount countdown is shared by both send-code buttons, and its
 * start time is saved in SettingManager so a recreated screen can resume it.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.RegexOpinion;
import com.zaltavik.software.brsbtlibrary.myapi.UUIDFactory;
import com.zaltavik.software.brsbtlibrary.util.TempSettingManager;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;
import com.zaltavik.software.ecgcivilianversion.adapter.OKHttpTask;
import com.zaltavik.software.ecgcivilianversion.entry.server.MyResult;
import com.zaltavik.software.ecgcivilianversion.entry.server.PhoneNoPost;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.IdentifyingCode;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * APP开始界面
 */
public class FirstActivity extends AppCompatActivity implements View.OnClickListener {
    //成员变量
    private static final String TAG = FirstActivity.class.getSimpleName();//定义TAG
    /**
     * Kept as a field so the anonymous listeners and server callbacks can show toasts and build
     * intents without naming the outer class.
     */
    private Context context = this;//定义上下文对象
    //侧滑栏
    private SlidingMenu slidingMenuForgetPassword;
    private SlidingMenu slidingMenuRegister;
    //布局控件类
    private TextView tv_text;//文本
    private TextView tv_login;//登陆按钮
    private EditText et_loginAccount;//登陆用户名
    private EditText et_loginPassword;//登陆密码
    private TextView tv_loginAccount;//登录用户文本
    private TextView tv_loginPassword;//登陆密码文本
    private TextView tv_resetPassword;//重置密码按钮
    private TextView tv_register;//注册按钮
    //忘记密码
    private EditText et_forgetPasswordPhoneNumber;//忘记密码手机号
    private EditText et_forgetPasswordIdentifyingCode;//忘记密码图形验证码
    private EditText et_forgetPasswordPhoneIdentifyingCode;//忘记密码手机验证码
    private EditText et_forgetPasswordNewPassword;//新密码第一次输入
    private EditText et_forgetPasswordRepeatNewPassword;//新密码第二次输入
    private TextView tv_confirmReset;//确认重置密码按钮
    private TextView tv_sendForgetPasswordPhoneIdentifyingCode;//忘记密码手机验证码
    private ImageView im_forgetReturn;
    //注册
    private EditText et_registerIdentifyingCode;//注册图形验证码
    private EditText et_registerPhoneNumber;//注册手机号
    private EditText et_registerPhoneIdentifyingCode;//注册手机验证码
    private EditText et_registerPassword;//注册密码第一次输入
    private EditText et_registerRepeatPassword;//注册密码第二次输入
    private TextView tv_sendRegisterPhoneIdentifyingCode;
    private ImageView im_registerReturn;
    private TextView tv_confirmRegister;
    //验证码
    private TimeCount timeCount;
    /**
     * Singleton set in onCreate; this screen reads and writes the session id, phone number and
     * last SMS-code request time through it.
     */
    private SettingManager settingManager;
    //自定义验证码View
    private IdentifyingCode ic_forget;
    private IdentifyingCode ic_register;
    //成员变量
    private boolean isLogin = false;
    private boolean isChangePassword = false;//部件修改密码
    /**
     * Launch mode from the intent extra, forced to 1 when the stored change-password flag is set;
     * initForgetPasswordView opens the reset panel for 1 and onCreate shows a toast for 2.
     */
    private int mode;//模式
    /**
     * Expected picture code for the reset panel, read once from ic_forget and afterwards replaced
     * each time that view reports a new string through its listener.
     */
    private String identifyingCodeForget = "";//忘记密码图形验证码
    private String identifyingCodeRegister = "";//注册图形验证码

    /**
     * 入口函数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取模式，{0:默认，1：忘记密码，2：账号在另一终端登录}
        mode = getIntent().getIntExtra("mode", 0);
        //左侧菜单修改密码，打开忘记密码界面
        SharedPreferences save = getSharedPreferences("save", MODE_PRIVATE);
        isChangePassword = save.getBoolean("isChangePassword", false);
        // The flag is one-shot: when set it is cleared at once with a synchronous commit and the
        // screen opens straight into the reset panel, so a later launch falls back to the intent's
        // mode.
        if (isChangePassword) {
            save.edit().putBoolean("isChangePassword", false).commit();
            mode = 1;
        }
        settingManager = SettingManager.getInstance();
        //如果还处在登录的状态
        String sessionId = settingManager.getSessionId();
        // Runs before any layout is set; the result comes back through a callback that may open
        // MainActivity and finish this screen.
        login(sessionId);
        //是否开启固定终端模式方法
        if (!SettingManager.getInstance().getWearMode()) {
            //切换皮肤,0->Night
            switch (SettingManager.getInstance().getStyle()) {
                case SettingManager.STYLE_NIGHT:
                    setContentView(R.layout.activity_first_night);
                    break;
                case SettingManager.STYLE_YOUTH:
                    setContentView(R.layout.activity_first_youth);
                    break;
            }
        } else {
            // Wear mode ignores the skin setting and uses its own layout.
            setContentView(R.layout.activity_first_wear);
        }
        //初始化登录、控件
        initView();
        //忘记密码初始化
        initForgetPasswordView();
        //注册初始化
        initRegisterView();
        //初始化计时器
        timeCount = new TimeCount(60000, 1000);
        // Resumes a countdown started by an earlier instance: only if a code was requested less
        // than 60 s ago does a timer run, and only for the remaining time. Example: a request 20
        // 000 ms ago gives a 40 000 ms timer that starts near 40 and counts down. A stored time in
        // the future or older than 60 s fails the test and the buttons stay enabled.
        if (System.currentTimeMillis() - settingManager.getIdentifyingCodeTime() > 0 && System.currentTimeMillis() - settingManager.getIdentifyingCodeTime() < 60000) {
            // This timer is separate from timeCount but drives the same two buttons through
            // TimeCount's callbacks.
            TimeCount timeCountForget = new TimeCount(60000 - (System.currentTimeMillis() - settingManager.getIdentifyingCodeTime()), 1000);
            timeCountForget.start();
        }
        //提示信息
        if (mode == 2) {

            Toast.makeText(context, "您的账号在另一终端登录，请重新登录！", Toast.LENGTH_LONG).show();
        }
    }

    //登录界面初始化
    private void initView() {
        tv_text = (TextView) findViewById(R.id.text);
        //登录按钮
        tv_login = (TextView) findViewById(R.id.tv_login);
        // All login-screen buttons share onClick, which dispatches on the view id.
        tv_login.setOnClickListener(this);
        //注册在按钮
        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);
        //重置密码按钮
        tv_resetPassword = (TextView) findViewById(R.id.tv_reset_password);
        tv_resetPassword.setOnClickListener(this);
        //登录用户名
        et_loginAccount = (EditText) findViewById(R.id.et_login_account);
        //登录密码
        et_loginPassword = (EditText) findViewById(R.id.et_login_password);

    }

    //初始化忘记密码滑动界面控件
    private void initForgetPasswordView() {
        //登陆侧面板部件
        slidingMenuForgetPassword = new SlidingMenu(this);
        //根据皮肤设置页面样式
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                slidingMenuForgetPassword.setMenu(R.layout.slidingmenu_forget_password_night);
                break;
            case SettingManager.STYLE_YOUTH:
                slidingMenuForgetPassword.setMenu(R.layout.slidingmenu_forget_password_youth);
                break;
        }
        //设置模式
        slidingMenuForgetPassword.setMode(SlidingMenu.RIGHT);
        //设置位移方式
        slidingMenuForgetPassword.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // Touch mode NONE on both layers turns off swipe gestures, so the panel opens and closes
        // only through showMenu and showContent calls in onClick, onKeyDown and the server
        // callbacks.
        slidingMenuForgetPassword.setTouchModeBehind(SlidingMenu.TOUCHMODE_NONE);
        slidingMenuForgetPassword.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        //渐变度
        slidingMenuForgetPassword.setFadeDegree(0.35f);
        // The menu is attached before showMenu is called; in mode 1 it opens immediately so the
        // user lands on the reset form.
        slidingMenuForgetPassword.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        if (mode == 1) {
            slidingMenuForgetPassword.showMenu();
        }
        // Panel views are looked up through the SlidingMenu that holds the menu layout set above.
        im_forgetReturn = (ImageView) slidingMenuForgetPassword.findViewById(R.id.im_forget_return);
        im_forgetReturn.setOnClickListener(this);
        //手机号
        et_forgetPasswordPhoneNumber = (EditText) slidingMenuForgetPassword.findViewById(R.id.et_forget_password_account);
        //图形验证码
        et_forgetPasswordIdentifyingCode = (EditText) slidingMenuForgetPassword.findViewById(R.id.et_forget_password_identifying_code);
        //手机验证码
        et_forgetPasswordPhoneIdentifyingCode = (EditText) slidingMenuForgetPassword.findViewById(R.id.et_forget_password_input_phone_identifying_code);
        //设置新密码
        et_forgetPasswordNewPassword = (EditText) slidingMenuForgetPassword.findViewById(R.id.et_new_password);
        et_forgetPasswordNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only warns; nothing here trims the text, and the 6–18 length rule is enforced
                // later by isSameResetPassword. The toast repeats on every edit while the length
                // stays at 18 or more.
                if (s.length() >= 18) {
                    Toast.makeText(context, "输入已达最大长度:18", Toast.LENGTH_SHORT).show();
                }

            }
        });
        //重复新密码、发送验证码
        et_forgetPasswordRepeatNewPassword = (EditText) slidingMenuForgetPassword.findViewById(R.id.et_repeat_new_password);
        tv_sendForgetPasswordPhoneIdentifyingCode = (TextView) slidingMenuForgetPassword.findViewById(R.id.tv_send_forget_password_phone_identifying_code);
        tv_sendForgetPasswordPhoneIdentifyingCode.setOnClickListener(this);
        ic_forget = (IdentifyingCode) slidingMenuForgetPassword.findViewById(R.id.ic_forget);
        // Seeds the expected value from the view; the listener below keeps it current after each
        // refresh.
        identifyingCodeForget = ic_forget.getString();
        Log.e(TAG, "identifyingCodeForget" + identifyingCodeForget);
        ic_forget.setOnStringChangeListener(new IdentifyingCode.OnStringChangeListener() {
            @Override
            public void setString(String string) {
                identifyingCodeForget = string;
            }
        });
        //确认重置
        tv_confirmReset = (TextView) slidingMenuForgetPassword.findViewById(R.id.tv_confirm_reset);
        tv_confirmReset.setOnClickListener(this);

    }

    //初始化注册布局控件
    private void initRegisterView() {
        //注册侧面板部件
        slidingMenuRegister = new SlidingMenu(this);
        //根据皮肤设置页面样式
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                slidingMenuRegister.setMenu(R.layout.slidingmenu_register_night);
                break;
            case SettingManager.STYLE_YOUTH:
                slidingMenuRegister.setMenu(R.layout.slidingmenu_register_youth);
                break;
        }
        //根据左右方向调节
        slidingMenuRegister.setMode(SlidingMenu.LEFT);
        //设置位移方式
        slidingMenuRegister.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenuRegister.setTouchModeBehind(SlidingMenu.TOUCHMODE_NONE);
        slidingMenuRegister.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        //渐变度
        slidingMenuRegister.setFadeDegree(0.35f);
        slidingMenuRegister.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        im_registerReturn = (ImageView) slidingMenuRegister.findViewById(R.id.im_register_return);
        im_registerReturn.setOnClickListener(this);
        //注册手机号
        et_registerPhoneNumber = (EditText) slidingMenuRegister.findViewById(R.id.et_register_phone_number);
        //图形验证码
        et_registerIdentifyingCode = (EditText) slidingMenuRegister.findViewById(R.id.et_register_identifying_code);
        //手机验证码
        et_registerPhoneIdentifyingCode = (EditText) slidingMenuRegister.findViewById(R.id.et_register_input_phone_identifying);
        //设置新密码
        et_registerPassword = (EditText) slidingMenuRegister.findViewById(R.id.et_password);
        // Same length warning as the reset panel's new-password field; isSameRegisterPassword
        // enforces 6–18 later.
        et_registerPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 18) {
                    Toast.makeText(context, "输入已达最大长度:18", Toast.LENGTH_SHORT).show();
                }

            }
        });
        et_registerRepeatPassword = (EditText) slidingMenuRegister.findViewById(R.id.et_repeat_password);
        //发送验证码
        tv_sendRegisterPhoneIdentifyingCode = (TextView) slidingMenuRegister.findViewById(R.id.tv_send_register_phone_identify_code);
        tv_sendRegisterPhoneIdentifyingCode.setOnClickListener(this);
        ic_register = (IdentifyingCode) slidingMenuRegister.findViewById(R.id.ic_register);
        // Seeded once and then updated by the listener; the register send-code handler compares
        // the typed text against this value.
        identifyingCodeRegister = ic_register.getString();
        ic_register.setOnStringChangeListener(new IdentifyingCode.OnStringChangeListener() {
            @Override
            public void setString(String string) {
                identifyingCodeRegister = string;
            }
        });
        //确认注册按钮
        tv_confirmRegister = (TextView) slidingMenuRegister.findViewById(R.id.tv_confirm_register);
        tv_confirmRegister.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //点击函数
    @Override
    public void onClick(View v) {
        // Dispatches taps from the login form and both panels by view id; any id not listed falls
        // to default and is ignored.
        switch (v.getId()) {
            case R.id.tv_login:
                login();
                break;
            case R.id.tv_register:
                slidingMenuRegister.showMenu();
                break;
            case R.id.tv_reset_password:
                slidingMenuForgetPassword.showMenu();
                break;
            case R.id.im_forget_return:
                //判断是否等于为忘记密码修改
                if (TempSettingManager.getInstance().isForgetPassword()) {
                    Intent intentToMain = new Intent(this, MainActivity.class);
                    startActivity(intentToMain);
                    finish();
                } else {
                    slidingMenuForgetPassword.showContent();
                }
                break;
            case R.id.tv_send_forget_password_phone_identifying_code:
                //判断手机号的是否输入正确
                if (RegexOpinion.isPhoneNo(et_forgetPasswordPhoneNumber.getText().toString())) {
                    // The typed code is lowercased while identifyingCodeForget is compared as is,
                    // so a match needs the generated string in lowercase.
                    String icCode = et_forgetPasswordIdentifyingCode.getText().toString().toLowerCase();
                    Log.e(TAG, "icCode" + icCode);
                    if (identifyingCodeForget.equals(icCode)) {
                        // Saved before sending so a recreated screen can resume the countdown in
                        // onCreate.
                        settingManager.setIdentifyingCodeTime();
                        //发送验证码
                        phoneIdentify(et_forgetPasswordPhoneNumber.getText().toString(), "resetpassword");
                        //计时器
                        timeCount.start();
                    } else {
                        Toast.makeText(this, "图片验证码输入有误，请重新输入", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "手机号输入有误，请重新输入", Toast.LENGTH_SHORT).show();
                }
                // Refreshed after every attempt, passing or failing, so each picture code gets one
                // try; the listener then updates identifyingCodeForget.
                ic_forget.refresh();
                break;
            case R.id.tv_confirm_reset:
                reset();
                break;
            case R.id.im_register_return:
                slidingMenuRegister.showContent();
                break;
            case R.id.tv_send_register_phone_identify_code:
                //判断手机号的是否输入正确
                if (RegexOpinion.isPhoneNo(et_registerPhoneNumber.getText().toString())) {
                    // Same checks and order as the reset panel; the request type sent is registe
                    // instead of resetpassword.
                    if (identifyingCodeRegister.equals(et_registerIdentifyingCode.getText().toString().toLowerCase())) {
                        settingManager.setIdentifyingCodeTime();
                        //发送验证码
                        phoneIdentify(et_registerPhoneNumber.getText().toString(), "registe");
                        //计时器
                        timeCount.start();
                    } else {
                        Toast.makeText(this, "图片验证码输入有误，请重新输入", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "手机号输入有误，请重新输入", Toast.LENGTH_SHORT).show();
                }
                ic_register.refresh();
                break;
            case R.id.tv_confirm_register:
                register();
                break;

            default:
                break;
        }
    }


    /**
     * Requests an SMS code by turning a PhoneNoPost into JSON with Gson and sending it through
     * OKHttpTask. The type string tells the server which flow the code is for. The server's
     * message is toasted whatever it says, while onError does nothing, so on failure the user gets
     * no message even though the countdown has already started.
     */
    private void phoneIdentify(String phoneNumber, String phoneIdentifyType) {
        //创建用户Post对象
        PhoneNoPost phoneNoPost = new PhoneNoPost();
        phoneNoPost.setPhoneno(phoneNumber);
        phoneNoPost.setSendclass(phoneIdentifyType);
        Gson gson = new Gson();
        String jsonString = gson.toJson(phoneNoPost);
        OKHttpTask okHttpTask = new OKHttpTask();
        okHttpTask.execute(jsonString);
        okHttpTask.setOkHttpTaskCallBack(new OKHttpTask.OkHttpTaskCallBack() {
            @Override
            public void onResult(MyResult myResult) {

                Toast.makeText(context, myResult.getResult_msg(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {

            }
        });
    }

    //登陆方法
    private void login(String sessionId) {
        //判断是否登陆过
        if (!sessionId.equals("41414141414141414141414141414141")) {
            MySocketTask mySocketTask = new MySocketTask();
            mySocketTask.execute("1", "userSession", "get", sessionId, "=");
            mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
                @Override
                public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                    if (result.getResult_code().equals("100")) {
                        //跳转到主页
                        Intent intent = new Intent(context, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(context, result.getResult_msg(), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

    }

    //登陆
    private void login() {
        //判断用户名(手机号)输入正确姓
        if (RegexOpinion.isPhoneNo(et_loginAccount.getText().toString())) {
            // Password length must be 6 to 18: length 5 fails the first test, 18 passes and 19
            // fails the second. The non-short-circuit & evaluates both tests, which here only
            // costs a second read of the field.
            if (et_loginPassword.getText().toString().length() > 5 & et_loginPassword.getText().toString().length() < 19) {
                MySocketTask mySocketTask = new MySocketTask();
                //用于交互传递的UUID
                final String uuid = UUIDFactory.userUUID();
                // Arguments go in value and "=" pairs. The account, password and a fixed suffix
                // are concatenated and hashed with UUIDFactory.md5, so changing the suffix changes
                // every credential this method sends.
                mySocketTask.execute("1", "userSession", "update",
                        et_loginAccount.getText().toString(), "=",
                        UUIDFactory.md5(et_loginAccount.getText().toString() + et_loginPassword.getText().toString() + "110119"), "=",
                        uuid, "=");
                mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {

                    @Override
                    public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                        if (result.getResult_code().equals("100")) {
                            Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
                            // Saving uuid here is what lets the next onCreate resume the session
                            // through login(String) without asking for the password again.
                            settingManager.setSessionId(uuid);
                            settingManager.setPhoneNo(et_loginAccount.getText().toString());
                            //设置推送唯一标识
                            handleAction(et_loginAccount.getText().toString());
                            //跳转到主页
                            Intent intent = new Intent(context, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } else {
                Toast.makeText(context, "密码输入有误", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "账号输入有误", Toast.LENGTH_SHORT).show();
        }
    }

    //注册
    private void register() {
        // Checks run in a fixed order: phone number, SMS code format, password format, then
        // equality; the first failure shows its own toast and stops, and only when all pass is a
        // userInfo update sent.
        if (RegexOpinion.isPhoneNo(et_registerPhoneNumber.getText().toString())) {
            //判断验证码是否输入正确
            if (RegexOpinion.isIdentifyingCode(et_registerPhoneIdentifyingCode.getText().toString())) {
                //判断第一次密码输入是否正确
                if (RegexOpinion.isPassword(et_registerPassword.getText().toString())) {
                    //判断两次输入密码是否相同
                    if (isSameRegisterPassword()) {
                        //交互
                        MySocketTask mySocketTask = new MySocketTask();
                        // The last value pair selects the flow: "0" here for registration, while
                        // reset sends "1" in the same position with the same layout of other
                        // fields.
                        mySocketTask.execute("1", "userInfo", "update",
                                et_registerPhoneNumber.getText().toString(), "=",
                                et_registerPassword.getText().toString(), "=",
                                //手机验证码
                                et_registerPhoneIdentifyingCode.getText().toString(), "=",
                                //type 0、注册；1、忘记密码
                                "0", "=");
                        mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
                            @Override
                            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                                if (result.getResult_code().equals("100")) {
                                    Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
                                    // Success returns to the login form but does not log in; the
                                    // user still has to enter the account and password.
                                    slidingMenuRegister.showContent();
                                } else {
                                    Toast.makeText(context, result.getResult_msg(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(context, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "密码为6-18位数字或字母，请重新输入", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "手机验证码输入有误", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "账号输入有误", Toast.LENGTH_SHORT).show();
        }
    }

    //判断两次输入注册密码是否相同
    private boolean isSameRegisterPassword() {
        // Repeats the 6–18 length test before comparing, so matching entries outside that range
        // still count as different; for example two identical 20-character entries give false.
        if (et_registerPassword.getText().toString().length() > 5 & et_registerPassword.getText().toString().length() < 19) {
            return et_registerPassword.getText().toString().equals(et_registerRepeatPassword.getText().toString());
        } else {
            return false;
        }
    }

    //重置密码
    private void reset() {
        // Mirrors register step for step but reads the reset panel's fields and sends type "1".
        if (RegexOpinion.isPhoneNo(et_forgetPasswordPhoneNumber.getText().toString())) {
            //判断验证码是否输入正确
            if (RegexOpinion.isIdentifyingCode(et_forgetPasswordPhoneIdentifyingCode.getText().toString())) {
                //判断第一次密码输入是否正确
                if (RegexOpinion.isPassword(et_forgetPasswordNewPassword.getText().toString())) {
                    //判断两次输入密码是否相同
                    if (isSameResetPassword()) {
                        //交互
                        MySocketTask mySocketTask = new MySocketTask();
                        mySocketTask.execute("1", "userInfo", "update",
                                et_forgetPasswordPhoneNumber.getText().toString(), "=",
                                et_forgetPasswordNewPassword.getText().toString(), "=",
                                //手机验证码
                                et_forgetPasswordPhoneIdentifyingCode.getText().toString(), "=",
                                //type 0、注册；1、忘记密码
                                "1", "=");
                        mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
                            @Override
                            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                                if (result.getResult_code().equals("100")) {
                                    Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
                                    // Success returns to the login form; the new password is not
                                    // used to log in automatically.
                                    slidingMenuForgetPassword.showContent();
                                } else {
                                    Toast.makeText(context, result.getResult_msg(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(context, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "密码为6-18位数字或字母，请重新输入", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "手机验证码输入有误", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "账号输入有误", Toast.LENGTH_SHORT).show();
        }
    }

    //判断两次输入重置密码是否相同
    private boolean isSameResetPassword() {
        // Same rule as isSameRegisterPassword: a length outside 6–18 gives false even when both
        // entries match.
        if (et_forgetPasswordNewPassword.getText().toString().length() > 5 & et_forgetPasswordNewPassword.getText().toString().length() < 19) {
            return et_forgetPasswordNewPassword.getText().toString().equals(et_forgetPasswordRepeatNewPassword.getText().toString());
        } else {
            return false;
        }
    }

    //计时器
    class TimeCount extends CountDownTimer {
        /**
         * @param millisInFuture    总时长
         * @param countDownInterval 间隔时间
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            // Both values are in milliseconds; onCreate passes 60 000 total and 1 000 per tick for
            // a fresh countdown.
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick disables and relabels both send buttons together, so requesting a code in
            // either panel locks the other for the same period. millisUntilFinished / 1000 is
            // integer division: 59 400 ms shows as 59.
            tv_sendForgetPasswordPhoneIdentifyingCode.setBackgroundColor(getResources().getColor(R.color.buttonPressed));
            tv_sendForgetPasswordPhoneIdentifyingCode.setClickable(false);
            tv_sendForgetPasswordPhoneIdentifyingCode.setText("(" + millisUntilFinished / 1000 + ")" + getResources().getString(R.string.second_count));

            tv_sendRegisterPhoneIdentifyingCode.setBackgroundColor(getResources().getColor(R.color.buttonPressed));
            tv_sendRegisterPhoneIdentifyingCode.setClickable(false);
            tv_sendRegisterPhoneIdentifyingCode.setText("(" + millisUntilFinished / 1000 + ")" + getResources().getString(R.string.second_count));
        }

        @Override
        public void onFinish() {
            // Restores both buttons to their original label, clickable state and green background
            // once the countdown ends.
            tv_sendForgetPasswordPhoneIdentifyingCode.setText(getResources().getText(R.string.phone_identifying_code));
            tv_sendForgetPasswordPhoneIdentifyingCode.setClickable(true);
            tv_sendForgetPasswordPhoneIdentifyingCode.setBackgroundColor(getResources().getColor(R.color.buttonGreen));

            tv_sendRegisterPhoneIdentifyingCode.setText(getResources().getText(R.string.phone_identifying_code));
            tv_sendRegisterPhoneIdentifyingCode.setClickable(true);
            tv_sendRegisterPhoneIdentifyingCode.setBackgroundColor(getResources().getColor(R.color.buttonGreen));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first back press, not on repeats while the key is held. The register
        // panel is closed first, then the reset panel, and true stops the activity from closing;
        // with no panel open the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (slidingMenuRegister.isMenuShowing()) {
                slidingMenuRegister.showContent();
                return true;
            } else if (slidingMenuForgetPassword.isMenuShowing()) {
                // Same exit rule as the im_forget_return tap in onClick.
                if (TempSettingManager.getInstance().isForgetPassword()) {
                    Intent intentToMain = new Intent(this, MainActivity.class);
                    startActivity(intentToMain);
                    finish();
                } else {
                    slidingMenuForgetPassword.showContent();

                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared countdown and clears the forget-password flag, so the next opening of
        // this screen returns from the reset panel to the login form.
        timeCount.cancel();
        TempSettingManager.getInstance().setForgetPassword(false);
    }

    //用于设置别名(推送用)
    private void handleAction(String userId) {
        // Registers the phone number as this device's JPush alias; the 1 is the sequence argument
        // of that call.
        JPushInterface.setAlias(getApplicationContext(), 1, userId);
    }
}
