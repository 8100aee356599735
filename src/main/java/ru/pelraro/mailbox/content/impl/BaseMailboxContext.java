package ru.pelraro.mailbox.content.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The account and folder a command works on. Copies share the folder passwords with the context
 * they were made from, so a password entered through a copy unlocks the folder everywhere.
 */
public class BaseMailboxContext implements MailboxContext {

    private MailboxProfile mProfile;
    private long mFolderId;
    private final Map<Long, String> mFolderLogins;

    public BaseMailboxContext(MailboxProfile profile) {
        // Each root context gets its own password map. ConcurrentHashMap rejects null, so adding a
        // null password throws NullPointerException.
        this(profile, 0L, new ConcurrentHashMap<Long, String>());
    }

    private BaseMailboxContext(MailboxProfile profile, long folderId, Map<Long, String> folderLogins) {
        mProfile = profile;
        mFolderId = folderId;
        mFolderLogins = folderLogins;
    }

    @Override
    public MailboxProfile getProfile() {
        return mProfile;
    }

    public void setProfile(MailboxProfile profile) {
        mProfile = profile;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    public void setFolder(long folderId) {
        mFolderId = folderId;
    }

    public boolean isCurrentProfileValid() {
        return mProfile != null && mProfile.isValid();
    }

    /**
     * A context with the same profile and folder; later changes of profile or folder on either
     * side do not reach the other.
     */
    public BaseMailboxContext getCopy() {
        // The password map is passed on, not copied, while profile and folder are copied by value.
        return new BaseMailboxContext(mProfile, mFolderId, mFolderLogins);
    }

    @Override
    public String getFolderLogin(long folderId) {
        return mFolderLogins.get(folderId);
    }

    @Override
    public void addFolderLogin(long folderId, String password) {
        mFolderLogins.put(folderId, password);
    }

    @Override
    public void clearFolderLogin(long folderId) {
        mFolderLogins.remove(folderId);
    }

    @Override
    public void clearFolderLogins() {
        mFolderLogins.clear();
    }

    @Override
    public boolean wasFolderLogin() {
        return !mFolderLogins.isEmpty();
    }
}
