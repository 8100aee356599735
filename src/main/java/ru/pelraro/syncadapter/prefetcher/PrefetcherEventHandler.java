/*
 * Base for handlers of prefetcher events delivered through sync extras: each one holds the
 * prefetcher, the extras bundle and the account, and subclasses implement handleEvent to act on
 * them. Objects travel in the bundle as Java serialization encoded to a Base64 string, which
 * serialize writes and deserialize reads. The folder id travels as a long under its own key.
 * getMailboxContext resolves the account to a profile through the prefetcher's data manager.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.util.Base64Codec;

public abstract class PrefetcherEventHandler {
    private Prefetcher prefetcher;
    private Bundle extras;
    Account account;
    protected static final String FOLDER_ID_KEY = "EXTRA_KEY_FOLDER_ID";

    /**
     * All three arguments are required; they are checked in the order prefetcher, extras, account,
     * and the first null found is named in the exception message.
     */
    PrefetcherEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        if (prefetcher == null) {
            throw new IllegalArgumentException("prefetcher == null");
        } else if (extras == null) {
            throw new IllegalArgumentException("extras == null");
        } else if (account == null) {
            throw new IllegalArgumentException("account == null");
        }

        this.prefetcher = prefetcher;
        this.extras = extras;
        this.account = account;
    }

    protected Prefetcher getPrefetcher() {
        return prefetcher;
    }

    protected Bundle getExtras() {
        return extras;
    }

    protected Account getAccount() {
        return account;
    }

    abstract void handleEvent();

    /**
     * Reverses serialize: Base64-decodes the string, then reads a single object from the bytes.
     */
    protected static Object deserialize(String serializedObject) throws IOException, ClassNotFoundException {
        byte[] objectBuffer = Base64Codec.decode(serializedObject);
        ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(objectBuffer));
        Object object = objectInputStream.readObject();
        objectInputStream.close();
        return object;
    }

    protected static String serialize(Serializable mailMessageContent) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(mailMessageContent);
        out.close();
        return new String(Base64Codec.encode(bos.toByteArray()));
    }


    private DataManager getDataManager() {
        return getPrefetcher().getDataManager();
    }

    /**
     * Returns null when no stored profile has a login equal to the account name.
     */
    protected MailboxContext getMailboxContext() {
        MailboxProfile account = PrefetcherSyncAdapter.findProfileByLogin(getAccount().name, getDataManager());
        return account != null ? new BaseMailboxContext(account) : null;
    }

    /**
     * Bundle.getLong returns 0 when no folder id was put.
     */
    protected long getFolderId() {
        return getExtras().getLong(FOLDER_ID_KEY);
    }

    public static void putFolderId(Bundle extras, long folderId) {
        extras.putLong(FOLDER_ID_KEY, folderId);
    }
}
