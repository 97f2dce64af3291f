/*
 * Base for push-message handling. Subclasses fill resolverMap in registerResolvers and receive
 * parsed messages in dispatchMessage. Each PushMessageTask takes one raw JSON push and splits its
 * "message" string into type, user ID, body and trailing version. It checks the user ID against
 * SdkConfig, builds the MessageData class registered for the type from the body, and passes the
 * result to dispatchMessage. Any rejection or exception is logged and the message dropped.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 推送信息解析基类
 */
public abstract class PushMessageHandlerBase implements KeyDefine, EventInterceptor {

    protected final Map<String, Class<? extends MessageData>> resolverMap = new ConcurrentHashMap<String, Class<? extends MessageData>>();

    public PushMessageHandlerBase() {
        // Runs during base construction, before any subclass field initializers, so registrations
        // must not depend on subclass instance fields.
        registerResolvers();
    }

    protected static String getUserId() {
        return SdkConfig.getInstance().userId;
    }

    protected abstract void registerResolvers();

    protected abstract boolean dispatchMessage(MessageData message);

    /**
     * 解析单条推送消息的任务
     */
    public final class PushMessageTask implements Runnable {

        private final String rawMessage;

        public PushMessageTask(String message) {
            this.rawMessage = message;
        }

        @Override
        public final void run() {
            try {
                Logger.logInfo("Handle push message: " + rawMessage);
                JSONObject rawObj = new JSONObject(rawMessage);
                if (!rawObj.has("message")) {
                    Logger.logError("MSmartEventHandler", "Push message key missing: " + rawMessage);
                    return;
                }
                String content = rawObj.getString("message");
                if (TextUtils.isEmpty(content)) {
                    Logger.logWarn("MSmartEventHandler", "Push message content null: " + rawMessage);
                    return;
                }
                String[] params = content.split(";");
                // Fewer than four fields are rejected. The body may itself contain semicolons,
                // because it is cut out as the whole span between the second separator and the
                // last one.
                if (params.length < 4) {
                    Logger.logWarn("MSmartEventHandler", "Push message params missing: " + rawMessage);
                    return;
                }

                String type = params[0];
                String userID = params[1];
                if (!getUserId().equals(userID)) {
                    Logger.logError("MSmartEventHandler", "Push message user ID is illegal!");
                    return;
                }
                String version = params[params.length - 1];
                // Example: for "a;u1;{"k":1};2" (14 chars), start = 1 + 2 + 2 = 5 and end = 14 - 1
                // - 1 = 12, giving {"k":1}.
                String data = content.substring(type.length() + userID.length() + 2, content.length() - version.length() - 1);

                // Types with no registered class are dropped with a warning.
                Class<? extends MessageData> routeClazz = resolverMap.get(type);
                if (routeClazz == null) {
                    Logger.logWarn("MSmartEventHandler", "Push message mContext has no resolver: " + rawMessage);
                    return;
                }
                MessageData message = JsonParse.fromJson(new JSONObject(data), routeClazz, null);
                if (message == null) {
                    Logger.logWarn("MSmartEventHandler", "Push message parse failed");
                    return;
                }
                message.setMessageType(type);
                message.setMessageUserID(userID);
                message.setMessageContent(data);
                message.setRawMessage(rawMessage);

                dispatchMessage(message);
            } catch (Exception e) {
                // Catches any exception, such as from malformed JSON, so the running thread is not
                // ended by a bad push.
                e.printStackTrace();
                Logger.logError("MSmartEventHandler", "Handle push message exception: " + rawMessage + " " + e.getMessage());
            }
        }
    }
}
