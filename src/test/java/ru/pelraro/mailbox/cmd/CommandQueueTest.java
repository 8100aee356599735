package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandQueueTest {

    /**
     * A command that stays queued (as AuthorizedCommand keeps one after NO_AUTH) runs five times
     * and is then dropped; commands added at the front meanwhile run before it, the rest after.
     */
    @Test
    public void commandLeftInTheQueueIsDroppedAfterFiveRuns() {
        final StringBuilder runs = new StringBuilder();
        final Command[] stubborn = new Command[1];
        final BatchCommand batch = new BatchCommand() {
            @Override
            protected void onExecuteCommand(Command command) {
                if (command == stubborn[0]) {
                    command.execute();
                } else {
                    super.onExecuteCommand(command);
                }
            }
        };
        stubborn[0] = new Command() {
            @Override
            protected void onExecute() {
                runs.append('r');
                batch.addCommandAtFront(new Command() {
                    @Override
                    protected void onExecute() {
                        runs.append('f');
                    }
                });
            }
        };
        batch.addCommand(stubborn[0]);
        batch.addCommand(new Command() {
            @Override
            protected void onExecute() {
                runs.append('n');
            }
        });
        batch.execute();
        assertEquals("rfrfrfrfrfn", runs.toString());
    }
}
