/*
 * Part of the start commands (see README): not a test and not run by the test suite.
 * A launcher is a class whose @Test method starts a screen under Robolectric (the host) and
 * prints what it shows; its main method hands it to this class.
 */
package com.evlazo.launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Launch {

    private Launch() {
    }

    /** Runs the launcher's @Test method and exits with its result. */
    public static void run(Class<?> launcher) {
        Result result = JUnitCore.runClasses(launcher);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
