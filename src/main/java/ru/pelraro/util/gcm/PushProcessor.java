/*
 * Turns the extras of an incoming push Intent into a message object, choosing a parser by the
 * numeric event extra: new mail, counter update or bad cookie. parse is the only public method,
 * and each parser reads its own keys from the same Bundle. A parser returns null when a required
 * key is missing, so callers must handle a null message. The counter parser also updates the
 * launcher badge and, on a zero count, cancels the mail notification and resets its running total
 * through ShowNotificationTask.
 */
package ru.pelraro.util.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.Log;
import ru.pelraro.ctrl.BadgeCounter;

@Log.LogConfig(
   level = Log.Level.V,
   tag = "PushProcessor"
)
public class PushProcessor {
    /**
     * Extra keys of the push payload; the parsers below read the same names as string literals, so
     * a renamed key must change in both places.
     */
    public static final String ACCOUNT_KEY = "account";
    public static final String EVENT_KEY = "event";
    public static final String SENDER_KEY = "sender";
    public static final String TEXT_KEY = "text";
    public static final String COUNTER_KEY = "counter";
    public static final String ID_KEY = "id";
    public static final String UTS_KEY = "uts";
    public static final String FOLDER_ID_KEY = "folder_id";
    public static final String TIME_TO_LIVE_KEY = "time_to_live";
    public static final String DEVICE_ID_KEY = "device_id";
    /**
     * Values of the event extra; parse dispatches only TYPE_NEW_MAIL, TYPE_COUNT and
     * TYPE_BAD_COOKIE, and any other value gives null.
     */
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_NEW_MAIL = 4;
    public static final int TYPE_COUNT = 10;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_BAD_COOKIE = 20;
    private static final Log LOG = Log.getLog(PushProcessor.class);

    public PushProcessor() {
    }

    public static PushMessage parse(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing or non-numeric event makes parseInt throw NumberFormatException, which parse
        // does not catch.
        int type = Integer.parseInt(bundle.getString("event"));
        PushMessage message = null;
        if(type == TYPE_NEW_MAIL) {
            message = parseNewMail(context, bundle, type);
        } else if(type == TYPE_COUNT) {
            message = parseCount(context, bundle, type);
        } else if(type == TYPE_BAD_COOKIE) {
            message = parseBadCookie(bundle, type);
        }

        return message;
    }

    private static PushMessage parseBadCookie(Bundle bundle, int type) {
        BadCookiePush push = new BadCookiePush();
        push.type = type;
        push.login = bundle.getString("account");
        // Without an account the push is dropped; device_id is optional and may stay null.
        if(push.login == null) {
            push = null;
        } else {
            // time to live arrives in seconds
            String time = bundle.getString("time_to_live");
            // For example "3600" becomes 3600000; an empty or missing value stores the current
            // time in milliseconds instead.
            push.timeToLive = TextUtils.isEmpty(time)?System.currentTimeMillis():Long.parseLong(time) * 1000L;
            push.deviceId = bundle.getString("device_id");
        }

        return push;
    }

    private static PushMessage parseCount(Context context, Bundle bundle, int type) {
        // A missing or non-numeric counter throws here, unlike the new-mail path, which falls back
        // to 1.
        int counter = Integer.parseInt(bundle.getString("counter"));
        CountPush push = new CountPush();
        push.type = type;
        push.setCount(counter);
        // A zero count clears the notification with id 4 and the count of pushes before the badge
        // is set to zero.
        if(counter == 0) {
            cancelNotification(context);
        }

        BadgeCounter.update(context, counter);
        return push;
    }

    private static PushMessage parseNewMail(Context context, Bundle bundle, int type) {
        NewMailPush push = new NewMailPush();
        fillNewMail(context, bundle, push);
        // Decides from the push fields rather than from fillNewMail's return value: an empty login
        // or message id gives null.
        return TextUtils.isEmpty(push.login) || TextUtils.isEmpty(push.messageId)?null:push;
    }

    private static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService("notification");
        nm.cancel(ShowNotificationTask.NOTIFICATION_ID);
        ShowNotificationTask.resetTotalMessages(context);
    }

    private static PushMessage fillNewMail(Context context, Bundle bundle, NewMailPush push) {
        // uts arrives in seconds
        String uts = bundle.getString("uts");
        // Set before the account check, so even rejected pushes get a timestamp; "120" becomes
        // 120000.
        push.timestamp = TextUtils.isEmpty(uts)?System.currentTimeMillis():Long.parseLong(uts) * 1000L;
        push.login = bundle.getString("account");
        if(push.login == null) {
            push = null;
        } else {
            push.login = push.login.toLowerCase();
            push.from = bundle.getString("sender");
            if(push.from == null) {
                push.from = "";
            }

            push.subject = bundle.getString("text");
            if(push.subject == null) {
                push.subject = "";
            }

            // Defaults to 1 when the counter extra is missing or not a number, since the catch
            // swallows the parse failure.
            push.count = 1;

            try {
                push.count = Integer.parseInt(bundle.getString("counter"));
            } catch (Throwable ignored) {
                ;
            }

            push.messageId = bundle.getString("id");
            // Defaults to 0 under the same rule when folder_id is missing or unparsable.
            push.folderId = 0L;

            try {
                push.folderId = Long.parseLong(bundle.getString("folder_id"));
            } catch (Throwable ignored) {
                ;
            }

            // A push without a message id is rejected even when the account is present.
            if(TextUtils.isEmpty(push.messageId)) {
                push = null;
            }
        }

        return push;
    }
}
