/*
 * Forwards JPush notification extras to React Native under one event name through
 * AppUtils.sendMsgToRN. Arriving notifications are forwarded whenever their extras aren't blank;
 * opened ones are forwarded only while ForegroundChecker reports the app in the foreground.
 */
package co.alrorex.jiafen.jpush;

import android.content.Context;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import co.alrorex.jiafen.AppUtils;
import co.alrorex.jiafen.ForegroundChecker;

import util.ExtrasFilter;

public class PushMessageReceiver extends JPushMessageReceiver {
    
    public static final String RN_EVENT_PUSH = "JIAFEN_PUSH";
    
    /**
     * 收到消息的时候
     */
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {

        // 消息没有extra时不处理
        if (ExtrasFilter.isBlank(message.notificationExtras)) {
            return;
        }

        AppUtils.sendMsgToRN(RN_EVENT_PUSH, message.notificationExtras);
    }

    /**
     * 点击消息的时候
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {

        // 应用在前台且消息带有extra时转发给RN
        if (ForegroundChecker.isForeground() && !ExtrasFilter.isBlank(message.notificationExtras)) {

            // Outside the foreground a tap isn't forwarded here, even when it has extras.
            AppUtils.sendMsgToRN(RN_EVENT_PUSH, message.notificationExtras);
        }
    }
}
