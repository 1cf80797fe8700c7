/*
 * Command-line entry that runs LauncherSession's single test through JUnitCore and prints each
 * failure's stack trace. It then exits with status 0 on success and 1 otherwise.
 */
package com.dalretra.sdxf;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the program under Robolectric, its host here: `mvn test-compile exec:java` (see README).
 * Robolectric has no entry but a test runner, so this runs LauncherSession through JUnit; the
 * session reads host commands from standard input.
 */
public final class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(LauncherSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
