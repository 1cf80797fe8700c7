/*
 * Reads one command per line, echoes it with "> ", and routes it. Device commands are handled by
 * device() and never create a Host. The first other command creates the Host, through
 * Host.device() for reboot and Host.start() otherwise, and every later command acts on that same
 * host. Commands that need the program are refused with a message while no activity is on top. The
 * loop ends on quit or at the end of input, and the host is quit either way.
 */
package com.dalretra.sdxf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.sdk.android.Weibo;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * A run of the program for the launcher: it reads host commands from standard input, one a line
 * (see README). Commands that set up the device (network, hotspot, location, wechat) given before any
 * other one take effect before the program starts; reboot given first leaves the program to be
 * started by what the boot starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class LauncherSession {
    /** The API level of the WeChat that `wechat installed` puts on the device. */
    private static final int WECHAT_API = 0x21020001;

    @Test
    public void run() throws Exception {
        // Sends the log output to standard output, so log lines interleave with the echoed
        // commands and their replies.
        ShadowLog.stream = System.out;
        Host host = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            // The limit of 2 keeps the rest of the line whole in word[1] for text, menu and
            // contact, while arg holds that rest split on whitespace. An empty line trims to "",
            // giving word[0] "" and no args, and the "" case then ignores it.
            String[] word = line.trim().split("\\s+", 2);
            String[] arg = word.length > 1 ? word[1].split("\\s+") : new String[0];
            System.out.println("> " + line.trim());
            // Device commands return here before the host exists, which is how they can take
            // effect before the program starts. They still work after the program has started.
            if (device(word[0], arg)) {
                continue;
            }
            if (host == null) {
                // The host is created once. A reboot as the first command uses Host.device(), so
                // what the boot starts decides whether the program runs.
                host = "reboot".equals(word[0]) ? Host.device() : Host.start();
            }
            // When host.top() is null, only the listed commands get through. The empty command is
            // in the list so that blank lines print nothing.
            if (host.top() == null
                    && !List.of("reboot", "notification", "wait", "signin", "quit", "").contains(word[0])) {
                System.out.println("the program is not running");
                continue;
            }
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
                    // The whole rest of the line is typed, inner spaces included, and a bare
                    // "text" types an empty string. type() returns false when no text box has the
                    // focus.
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
                case "press":
                    // Only the word "yes" picks the positive button; any other argument picks the
                    // negative one.
                    if (!host.press("yes".equals(arg[0]) ? DialogInterface.BUTTON_POSITIVE
                            : DialogInterface.BUTTON_NEGATIVE)) {
                        System.out.println("no open dialog has that button");
                    }
                    break;
                case "photo":
                    if (!host.photo(new File(arg[0]))) {
                        System.out.println("nobody asked for a photo or a file, and no camera previews");
                    }
                    break;
                case "contact":
                    // The name is everything before the last space of the rest of the line, and
                    // the number is the last word. For example, "contact Ann Lee 555" gives the
                    // name "Ann Lee" and the number "555".
                    if (!host.contact(word[1].substring(0, word[1].lastIndexOf(' ')).trim(), arg[arg.length - 1])) {
                        System.out.println("nobody asked for a contact");
                    }
                    break;
                case "cancel":
                    if (!host.cancel()) {
                        System.out.println("nobody asked for a photo, a file or a contact");
                    }
                    break;
                case "signin":
                    // The || chains stop at the first handler that reports a waiting sign-in.
                    // "cancel" cancels it, and any other argument is passed as the approval value
                    // to each handler in the same order. The 500 ms wait runs whether or not one
                    // was waiting.
                    boolean waited = "cancel".equals(arg[0])
                            ? Tencent.cancelPendingLogin() || OAuthV2AuthorizeWebView.cancelPendingAuthorization()
                                    || Weibo.cancelPendingAuthorization()
                            : Tencent.approvePendingLogin(arg[0])
                                    || OAuthV2AuthorizeWebView.approvePendingAuthorization(arg[0])
                                    || Weibo.approvePendingAuthorization(arg[0]);
                    if (!waited) {
                        System.out.println("no sign-in is waiting");
                    }
                    host.waitFor(500);
                    break;
                case "menu":
                    // "menu" with a title picks that item, using the whole rest of the line. A
                    // bare "menu" prints the visible item tree instead.
                    if (word.length > 1) {
                        if (!host.pick(word[1])) {
                            System.out.println("the options menu on top has no item " + word[1]);
                        }
                    } else {
                        Menu menu = host.menu();
                        if (menu == null) {
                            System.out.println("the activity on top shows no options menu");
                        } else {
                            print(menu, "menu: ");
                        }
                    }
                    break;
                case "shake":
                    host.shake();
                    break;
                case "media":
                    // Host.media is static: "live" passes true and any other word passes false.
                    Host.media("live".equals(arg[0]));
                    break;
                case "reboot":
                    host.reboot();
                    break;
                case "notification":
                    if (!host.tapNotification()) {
                        System.out.println("no notification is shown");
                    }
                    break;
                case "radio":
                    host.radio("on".equals(arg[0]));
                    break;
                case "pause":
                    host.pause();
                    break;
                case "resume":
                    host.resume();
                    break;
                case "quit":
                    host.quit();
                    // Returns at once, so the quit after the loop does not run a second time.
                    return;
                case "":
                    break;
                default:
                    System.out.println("unknown command: " + line);
            }
        }
        // The host is null here when the input held only device commands or nothing at all.
        if (host != null) {
            host.quit();
        }
    }

    /** The commands that change the device, not the program: true when line was one. */
    private static boolean device(String command, String[] arg) {
        switch (command) {
            case "network":
                // Any first argument other than wifi or mobile means no network. The connectivity
                // change is sent in all three cases.
                if ("wifi".equals(arg[0])) {
                    NetworkCase.wifi(arg[1]);
                } else if ("mobile".equals(arg[0])) {
                    NetworkCase.mobile(arg[1]);
                } else {
                    NetworkCase.none();
                }
                NetworkCase.connectivityChange();
                return true;
            case "hotspot":
                NetworkCase.inRange(arg[0], Integer.parseInt(arg[1]));
                return true;
            case "location":
                // The two numbers are parsed as doubles and passed in the order given.
                Host.location(Double.parseDouble(arg[0]), Double.parseDouble(arg[1]));
                return true;
            case "wechat":
                WXAPIFactory.markWXAppInstalled(WECHAT_API);
                return true;
            default:
                return false;
        }
    }

    /** The visible items of a menu, one a line, each submenu's items under it. */
    private static void print(Menu menu, String indent) {
        // A hidden item's submenu is skipped along with the item itself. Each level of nesting
        // adds two spaces after the prefix, so a submenu item prints as "menu:   Format".
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println(indent + item.getTitle());
                if (item.hasSubMenu()) {
                    print(item.getSubMenu(), indent + "  ");
                }
            }
        }
    }

    /**
     * Parses the coordinates for tap and drag as floats, so decimal values such as "120.5" are
     * accepted.
     */
    private static float num(String s) {
        return Float.parseFloat(s);
    }
}
