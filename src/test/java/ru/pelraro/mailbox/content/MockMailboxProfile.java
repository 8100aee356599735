package ru.pelraro.mailbox.content;

/**
 * The fixed test account of the prefetch state tests: every instance is the same row, so one
 * seeded in setUp is the one deleted in tearDown.
 */
public class MockMailboxProfile extends MailboxProfile {

    /**
     * The login and password are fixed, so every instance matches the same stored account.
     */
    public MockMailboxProfile() {
        super("aaa@pelraro.ru", "aaa");
    }
}
