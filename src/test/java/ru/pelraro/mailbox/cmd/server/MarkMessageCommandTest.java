/*
 * Instrumentation tests that toggle the read and flagged marks of a message and check that each
 * change shows up. markMessages runs a MarkStateCommand with a mark type. Calls with DEFAULT_INDEX
 * (0) as the mark type give the command whose isNew or isFlagged the tests then assert. Each test
 * branches on the current state, so it works from either starting state and restores that state at
 * the end.
 */
package ru.pelraro.mailbox.cmd.server;

import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.content.impl.MockMailContext;

public class MarkMessageCommandTest extends ServerCommandTestBase {

    private final static int DEFAULT_INDEX = 0;

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected String getTestAddress() {
        return "account.beta@test.example";
    }

    public void testNewFlag() {
        // Index 4 in folder 0; which id this is depends on the installed package.
        String messageId = getTestMessageId(4, 0L);
        if (markMessages(DEFAULT_INDEX, messageId).isNew()) {
            // Starting from new: marking read must clear isNew, and marking unread must set it
            // again.
            markMessages(MarkMessageCommand.FLAG_READ, new String[]{messageId});
            assertEquals(false, markMessages(DEFAULT_INDEX, messageId).isNew());
            markMessages(MarkMessageCommand.FLAG_UNREAD, new String[]{messageId});
            assertEquals(true, markMessages(DEFAULT_INDEX, messageId).isNew());
        } else {
            // Starting from not new, the order is reversed, so the message ends as it began.
            markMessages(MarkMessageCommand.FLAG_UNREAD, new String[]{messageId});
            assertEquals(true, markMessages(DEFAULT_INDEX, messageId).isNew());
            markMessages(MarkMessageCommand.FLAG_READ, new String[]{messageId});
            assertEquals(false, markMessages(DEFAULT_INDEX, messageId).isNew());
        }
    }

    public void testFlaggedFlag() {
        // DEFAULT_INDEX is passed as the folder id here; its value 0 matches the only folder that
        // getTestMessageId handles.
        final String messageId = getTestMessageId(5, DEFAULT_INDEX);
        if (markMessages(DEFAULT_INDEX, messageId).isFlagged()) {
            // Starting from flagged: unflag, check, then flag again, so the message ends flagged
            // as it began.
            markMessages(MarkMessageCommand.FLAG_UNFLAGGED, new String[]{messageId});
            assertEquals(false, markMessages(DEFAULT_INDEX, messageId).isFlagged());
            markMessages(MarkMessageCommand.FLAG_FLAGGED, new String[]{messageId});
            assertEquals(true, markMessages(DEFAULT_INDEX, messageId).isFlagged());
        } else {
            markMessages(MarkMessageCommand.FLAG_FLAGGED, new String[]{messageId});
            assertEquals(true, markMessages(DEFAULT_INDEX, messageId).isFlagged());
            markMessages(MarkMessageCommand.FLAG_UNFLAGGED, new String[]{messageId});
            assertEquals(false, markMessages(DEFAULT_INDEX, messageId).isFlagged());
        }
    }

    private MarkStateCommand markMessages(int markType, final String... messageIds) {
        // Each call builds a fresh capturing listener and a MockMailContext for the test profile
        // with folder 0.
        MarkStateCommand command = new MarkStateCommand(getInstrumentation().getTargetContext(), new ResponseCapturingCommand(), new MockMailContext(getTestProfile(), 0L), markType, messageIds);
        command.execute();
        return command;
    }

    /**
     * Maps index 2, 4 or 5 in folder 0 to a package-specific id; anything else returns null.
     */
    final private String getTestMessageId(int index, long folderId) {
        String messageId = null;
        switch ((int) folderId) {
            case 0:
                switch (index) {
                    case 2:
                        if (isMailAppPackage()) {
                            messageId = "13826319360000000662";
                        } else if (isMailPackage()) {
                            messageId = "13826319360000000004";
                        }
                        break;
                    case 4:
                        if (isMailAppPackage()) {
                            messageId = "13826319350000000471";
                        } else if (isMailPackage()) {
                            messageId = "13826319350000000002";
                        }
                        break;
                    case 5:
                        if (isMailAppPackage()) {
                            messageId = "13826319340000000471";
                        } else if (isMailPackage()) {
                            messageId = "13826319340000000001";
                        }
                        break;
                }
                break;
            default:
                break;
        }
        return messageId;
    }

    /**
     * Listener that keeps only the last onJsonResult call; every call overwrites both the type and
     * the JSON.
     */
    private class ResponseCapturingCommand extends EmptyListener {
        private int resultType;
        private JSONObject resultJson;

        @Override
        public void onJsonResult(int type, JSONObject json) {
            this.resultType = type;
            this.resultJson = json;
        }

        public int getResultType() {
            return this.resultType;
        }

        public JSONObject getResultJson() {
            return this.resultJson;
        }
    }
}
