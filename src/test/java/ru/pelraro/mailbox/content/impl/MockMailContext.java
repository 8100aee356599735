package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * A mailbox context of the command tests: the given profile, opened on the given folder.
 */
public class MockMailContext extends BaseMailboxContext {

    public MockMailContext(MailboxProfile profile, long folderId) {
        super(profile);
        // Opening the folder here lets commands read it from getFolderId().
        setFolder(folderId);
    }
}
