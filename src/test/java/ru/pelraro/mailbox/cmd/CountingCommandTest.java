/*
 * Checks that a single execute runs the counting command's execution and completion once each.
 */
package ru.pelraro.mailbox.cmd;

import junit.framework.TestCase;

public class CountingCommandTest extends TestCase {
    public void testCountingCommandExecutesOnce() {
        CountingCommand command = new CountingCommand();
        command.execute();
        assertTrue(command.executeCount == command.doneCount);
        assertTrue(command.executeCount == 1);
    }

    /**
     * Also used by BatchCommandTest; counts calls to onExecute and onDone.
     */
    static class CountingCommand extends Command {
        int executeCount;
        int doneCount;

        @Override
        protected void onExecute() {
            ++executeCount;
        }

        @Override
        protected void onDone() {
            // The base completion is called before the count is raised.
            super.onDone();
            ++doneCount;
        }

    }
}
