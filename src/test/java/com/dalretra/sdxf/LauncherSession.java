package com.dalretra.sdxf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * A run of the program for the launcher: it reads host commands from standard input, one a line:
 * tap X Y | drag X1 Y1 X2 Y2 | key CODE | text STRING | wait MS | shot FILE.png | pause | resume | quit
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class LauncherSession {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host host = Host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] word = line.trim().split("\\s+", 2);
            String[] arg = word.length > 1 ? word[1].split("\\s+") : new String[0];
            System.out.println("> " + line.trim());
            switch (word[0]) {
                case "tap":
                    host.tap(num(arg[0]), num(arg[1]));
                    break;
                case "drag":
                    host.drag(num(arg[0]), num(arg[1]), num(arg[2]), num(arg[3]));
                    break;
                case "key":
                    host.key(Integer.parseInt(arg[0]));
                    break;
                case "text":
                    if (!host.type(word.length > 1 ? word[1] : "")) {
                        System.out.println("no text box has the focus");
                    }
                    break;
                case "wait":
                    host.waitFor(Integer.parseInt(arg[0]));
                    break;
                case "shot":
                    host.shot(arg[0]);
                    System.out.println("shot " + arg[0]);
                    break;
                case "pause":
                    host.pause();
                    break;
                case "resume":
                    host.resume();
                    break;
                case "quit":
                    host.quit();
                    return;
                case "":
                    break;
                default:
                    System.out.println("unknown command: " + line);
            }
        }
        host.quit();
    }

    private static float num(String s) {
        return Float.parseFloat(s);
    }
}
