package ru.pelraro.mailbox.content;

/**
 * Passes only when the context holds a profile that is valid (login, password, not failed).
 */
public class AuthAccess extends ContextualAccess {

    public AuthAccess(MailboxContext context) {
        super(context);
    }

    @Override
    public void checkAccess() throws AccessibilityException {
        // The profile is checked for null before isValid() is called, because no account may be
        // set yet.
        MailboxProfile profile = getMailboxContext().getProfile();
        if (profile == null || !profile.isValid()) {
            // String concatenation prints "null" when there is no profile.
            throw new AccessibilityException("Not authorized: " + profile);
        }
    }
}
