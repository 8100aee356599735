package ru.pelraro.mailbox.content;

/**
 * One access rule checked against a mailbox context.
 */
public abstract class ContextualAccess {
    private final MailboxContext mContext;

    public ContextualAccess(MailboxContext context) {
        mContext = context;
    }

    public MailboxContext getMailboxContext() {
        return mContext;
    }

    /**
     * Throws when the context breaks the rule and returns normally when access is allowed.
     */
    public abstract void checkAccess() throws AccessibilityException;
}
