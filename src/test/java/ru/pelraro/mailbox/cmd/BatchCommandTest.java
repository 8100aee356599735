/*
 * Tests BatchCommand with counting commands. One test checks that each queued command runs and
 * completes exactly once. The other checks how a command added at the front from a child's
 * completion affects the run count.
 */
package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class BatchCommandTest extends TestCase {
    public void testExecuteRunsEachCommandOnce() {
        List<CountingCommandTest.CountingCommand> list = new ArrayList<CountingCommandTest.CountingCommand>();
        for (int i = 0; i < 5; i++) {
            list.add(new CountingCommandTest.CountingCommand());
        }
        BatchCommand batchCommand = new BatchCommand() {
        };
        for (CountingCommandTest.CountingCommand c : list) {
            batchCommand.addCommand(c);
        }
        batchCommand.execute();
        for (CountingCommandTest.CountingCommand c : list) {
            // Equal counts show that each execution was followed by exactly one completion.
            assertTrue(c.executeCount == c.doneCount);
            assertTrue(c.executeCount == 1);
        }
    }

    public void testCommandAddedAtFrontRuns() {
        final BatchCommand batchCommand = new BatchCommand() {

            @Override
            protected void onExecuteCommand(Command command) {
                if (command instanceof CountingCommandTest.CountingCommand) {
                    // Counting commands bypass the batch's own execution hook and run through
                    // execute directly.
                    command.execute();
                } else {
                    super.onExecuteCommand(command);
                }
            }
        };

        CountingCommandTest.CountingCommand countingCommand = new CountingCommandTest.CountingCommand() {
            @Override
            protected void onDone() {
                super.onDone();
                // Each completion adds an empty command at the front of the batch.
                batchCommand.addCommandAtFront(new Command() {
                    @Override
                    protected void onExecute() {
                    }
                });
            }
        };
        batchCommand.addCommand(countingCommand);
        batchCommand.execute();
        // The asserted count of five pins down the batch's behavior when commands are added at the
        // front from a completion callback.
        assertTrue(countingCommand.executeCount == 5);
    }
}
