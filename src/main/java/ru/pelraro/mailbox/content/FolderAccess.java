/*
 * Checks whether the mailbox context may open a given folder, and reports a refusal as an
 * exception that carries the folder so the catcher can see which one failed.
 */
package ru.pelraro.mailbox.content;

public class FolderAccess extends ContextualAccess {
    private final MailBoxFolder mFolder;

    public FolderAccess(MailboxContext context, MailBoxFolder folder) {
        super(context);
        mFolder = folder;
    }

    @Override
    public void checkAccess() throws FolderAccessException {
        // Refuses only when both hold: the folder has a non-zero access type and the context has
        // no login stored for its id. For example, access type 1 with no stored login throws,
        // while access type 0 never does.
        if (mFolder.isAccessRestricted() && getMailboxContext().getFolderLogin(mFolder.getId()) == null) {
            FolderAccessException exception = new FolderAccessException("Access to the folder " + mFolder + " denied");
            exception.setInaccessibleFolder(mFolder);
            throw exception;
        }
    }

    /**
     * The constructors leave the folder null; only setInaccessibleFolder fills it, as checkAccess
     * does before throwing.
     */
    public static class FolderAccessException extends AccessibilityException {
        private static final long serialVersionUID = 8352191107502925307L;
        private MailBoxFolder mFolder;

        public FolderAccessException() {
        }

        public FolderAccessException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public FolderAccessException(String detailMessage) {
            super(detailMessage);
        }

        public FolderAccessException(Throwable throwable) {
            super(throwable);
        }

        public void setInaccessibleFolder(MailBoxFolder folder) {
            mFolder = folder;
        }

        public MailBoxFolder getInaccessibleFolder() {
            return mFolder;
        }
    }
}
