package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * A parsed push (see {@link PushProcessor}); {@link GCMIntentService} starts the intent it
 * builds, if any.
 */
public abstract class PushMessage implements Serializable {

    /**
     * Pushes travel in intent extras as Serializable. Each subclass keeps its own
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    public int type;
    public String login;

    /**
     * Null when the push needs no service.
     */
    public abstract Intent createServiceIntent(Context context);
}
