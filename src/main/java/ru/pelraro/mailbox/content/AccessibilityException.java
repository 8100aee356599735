package ru.pelraro.mailbox.content;

/**
 * Thrown by an access check when the account is not signed in; FolderAccess.FolderAccessException
 * narrows it to one locked folder.
 */
public class AccessibilityException extends Exception {
    /**
     * Fixed, as the class is Serializable through Exception.
     */
    private static final long serialVersionUID = 2419761327460937519L;

    public AccessibilityException() {
    }

    public AccessibilityException(String detailMessage) {
        super(detailMessage);
    }

    public AccessibilityException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AccessibilityException(Throwable throwable) {
        super(throwable);
    }
}
