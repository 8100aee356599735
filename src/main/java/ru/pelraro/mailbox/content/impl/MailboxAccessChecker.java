/*
 * Runs access checks against a mailbox context and returns itself after each one so checks can be
 * chained. The first failing check throws AccessibilityException and stops the rest of the chain.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class MailboxAccessChecker {
    private final MailboxContext mContext;

    public MailboxAccessChecker(MailboxContext context) {
        mContext = context;
    }

    public MailboxAccessChecker checkAuthorizedAccess() throws AccessibilityException {
        new AuthAccess(mContext).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkFolderAccess(MailBoxFolder... folders) throws AccessibilityException {
        for (MailBoxFolder folder : folders) {
            // Null entries are skipped, so they pass the check. An empty argument list also
            // passes, since the loop never runs.
            if (folder != null) {
                new FolderAccess(mContext, folder).checkAccess();
            }
        }
        return this;
    }
}
