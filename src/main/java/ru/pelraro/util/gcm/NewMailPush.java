package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * A new message arrived in an account's folder; shown by ShowNotificationTask. The service is
 * named, not referenced, so the data layer that carries pushes does not depend on the screens the
 * notification opens.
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
        // Started by class name. The service reads the push back from the pushMessage extra, which
        // is why pushes are Serializable.
        return new Intent().setClassName(context, "ru.pelraro.util.gcm.ShowNotificationTask")
                .putExtra("pushMessage", this);
    }
}
