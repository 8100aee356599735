package ru.pelraro.mailbox.content;

/**
 * What a command or an access check needs to know about where it runs: the account, the open
 * folder and the passwords entered for locked folders.
 */
public interface MailboxContext {

    MailboxProfile getProfile();

    /**
     * BaseMailboxContext reports 0 until a folder is set.
     */
    long getFolderId();

    /**
     * Returns the password entered for the folder, or null when the folder has not been unlocked.
     */
    String getFolderLogin(long folderId);

    void addFolderLogin(long folderId, String password);

    /**
     * Locks this folder again. clearFolderLogins locks every folder.
     */
    void clearFolderLogin(long folderId);

    void clearFolderLogins();

    /**
     * True while at least one locked folder is unlocked.
     */
    boolean wasFolderLogin();
}
