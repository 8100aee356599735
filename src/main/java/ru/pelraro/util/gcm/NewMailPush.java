package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * A new message arrived in an account's folder; shown by {@link ShowNotificationTask}.
 */
public class NewMailPush extends PushMessage {

    private static final long serialVersionUID = 1L;

    public String from;
    public String subject;
    public int count;
    public String messageId;
    public long folderId;
    public long timestamp;

    @Override
    public Intent createServiceIntent(Context context) {
        return new Intent(context, ShowNotificationTask.class)
                .putExtra(ShowNotificationTask.EXTRA_PUSH_MESSAGE, this);
    }
}
