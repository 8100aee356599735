/*
 * Runs the JUnit 3 TestCase classes BatchCommandTest and CountingCommandTest from inside a
 * Robolectric JUnit 4 test. All their failures and errors are gathered into one assertion message.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the first commit's plain JUnit 3 tests inside the Robolectric sandbox, where the app's
 * logging reaches a working android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedJUnit3Test {

    @Test
    public void batchCommand() {
        run(BatchCommandTest.class);
    }

    @Test
    public void countingCommand() {
        run(CountingCommandTest.class);
    }

    /**
     * Failures are reported by their toString and errors by their full trace. A class that runs no
     * tests fails, because runCount must be above zero.
     */
    static void run(Class<? extends junit.framework.TestCase> test) {
        TestResult result = new TestResult();
        new TestSuite(test).run(result);
        StringBuilder failures = new StringBuilder();
        for (Enumeration<TestFailure> e = result.failures(); e.hasMoreElements(); ) {
            failures.append(e.nextElement().toString()).append('\n');
        }
        for (Enumeration<TestFailure> e = result.errors(); e.hasMoreElements(); ) {
            failures.append(e.nextElement().trace()).append('\n');
        }
        assertTrue(failures.toString(), result.runCount() > 0 && result.wasSuccessful());
    }
}
