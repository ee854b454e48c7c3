/*
 * Handles JPush broadcasts and device boot. Only two actions do any work. An opened notification
 * is parsed and turned into a MainActivity launch that carries a mode number. Boot completion
 * starts FirstActivity, but only when wear mode is on. The registration, custom-message and
 * notification-received actions are accepted and ignored.
 */
package com.zaltavik.software.ecgcivilianversion.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zaltavik.software.brsbtlibrary.entry.JPushInfo;
import com.zaltavik.software.ecgcivilianversion.activity.FirstActivity;
import com.zaltavik.software.ecgcivilianversion.activity.MainActivity;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

/**
 * Description: 自定义JPush消息接收器
 */

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";
    /**
     * 通知管理类
     */
    private NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (nm == null) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Bundle bundle = intent.getExtras();
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            /**
             * 极光注册广播
             */
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            /**
             * 自定义消息，不出现在通知栏中
             */
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            /**
             * 出现在通知栏中的消息
             */
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            /**
             * 用户点击通知栏消息,打开通知
             */
            openNotification(context, bundle);
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            /**
             * 开机启动
             */
            if (SettingManager.getInstance().getWearMode()) {//当开启穿戴模式时才开机启动
                Intent bootIntent = new Intent(context, FirstActivity.class);// 要启动的Activity
                // A receiver's context is not an activity, so the system rejects an activity start
                // from it unless FLAG_ACTIVITY_NEW_TASK is set.
                bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(bootIntent);
            }
        }
    }

    /**
     * 打开通知时处理消息
     *
     * @param context
     * @param bundle
     */
    private void openNotification(Context context, Bundle bundle) {
        String jPushString;
        JPushInfo jPushInfo;
        Intent mIntent;
        // The raw extra is parsed here and also forwarded unchanged as "jPushInfo", so
        // MainActivity can read the whole payload again. If parsing gives null, handling ends
        // without any launch.
        jPushString = bundle.getString("cn.jpush.android.EXTRA");
        jPushInfo = JPushInfo.getInstance(jPushString);//解析JPush传递内容
        if (jPushInfo == null) {
            return;
        }
        if (jPushInfo.getMsg() != null) {
            // Each entry named "type" launches MainActivity once, so two such entries start it
            // twice, and a payload with none launches nothing.
            for (JPushInfo.MsgBean msgBean : jPushInfo.getMsg()) {
                if (msgBean.getField_name().equals("type")) {
                    mIntent = new Intent(context, MainActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.putExtra("jPushInfo", jPushString);
                    // Values "1" to "4" give jPushMode 1 to 4; any other value, such as "7", gives
                    // mode 0.
                    switch (msgBean.getField_value()) {
                        case "1":
                            mIntent.putExtra("jPushMode", 1);
                            Log.e("7451", "1");
                            context.startActivity(mIntent);
                            break;
                        case "2":
                            mIntent.putExtra("jPushMode", 2);
                            context.startActivity(mIntent);
                            break;
                        case "3":
                            mIntent.putExtra("jPushMode", 3);
                            context.startActivity(mIntent);
                            break;
                        case "4":
                            mIntent.putExtra("jPushMode", 4);
                            // For mode 4 the whole list is searched again for "testid". If there
                            // are several, the last value wins; if there are none, no jPushValue
                            // extra is added.
                            for (JPushInfo.MsgBean msgBean1 : jPushInfo.getMsg()) {//当跳至发现页时需额外附加传递发现跳转页面参数值
                                if (msgBean1.getField_name().equals("testid")) {
                                    mIntent.putExtra("jPushValue", msgBean1.getField_value());
                                }
                            }
                            context.startActivity(mIntent);
                            break;
                        default:
                            mIntent.putExtra("jPushMode", 0);
                            context.startActivity(mIntent);
                            break;
                    }
                }
            }
        }
    }

}
