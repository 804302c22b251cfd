/*
 * The start: `mvn -B test -Dtest=Launch` launches the app under Robolectric as Android would, prints
 * what the screen shows, lets the self-check run to its end (its report included), and prints the
 * self-check's summary, detail and log, and how many reports are still queued. The plain test
 * run does not pick this class up.
 */
package com.welvitix.kalima;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity screen = Host.launch();
        System.out.println("== " + screen.getTitle());
        for (String t : Host.texts(screen)) System.out.println(t);
        Host.drive(null);
        System.out.println("== " + SelfCheck.summary());
        System.out.print(SelfCheck.detail(60));
        System.out.println("== log");
        System.out.print(SelfCheck.tail(screen, 20));
        java.io.File queue = new java.io.File(screen.getFilesDir(), "selfcheck.queue");
        System.out.println("== reports still queued: "
                + (queue.exists() ? java.nio.file.Files.readAllLines(queue.toPath()).size() : 0));
    }
}
