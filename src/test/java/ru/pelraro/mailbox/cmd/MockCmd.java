/*
 * Test Command whose onExecute only logs a verbose message.
 */
package ru.pelraro.mailbox.cmd;

import android.util.Log;

public class MockCmd extends Command {
    @Override
    protected void onExecute() {
        Log.v("MockCommand", "onExecute");
    }
}
