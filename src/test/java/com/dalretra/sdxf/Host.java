/*
 * Runs the program's activities, services and the device's replies inside Robolectric's single
 * main looper, with time moved on only by the caller. device sets up storage, memory, sensors and
 * two content stores. start adds RIAActivity on top, puts the server ports into the config between
 * create and start, and waits for the first page. Every input (tap, drag, key, press, pick, photo,
 * contact) ends in waitFor. waitFor's 20 ms steps advance the shadow clock, drain the looper and
 * call follow, which turns what the program started or posted into the next state of the open and
 * asked lists. quit unwinds open from the top down.
 */
package com.dalretra.sdxf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import app.image.host.HostBase;
import com.dalretra.android.contact.ContactManager;
import com.evnenex.core.GameConfig;
import com.sun.management.OperatingSystemMXBean;
import gameserver.GameServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric: it starts RIAActivity as Android would, gives it a
 * screen, touches and keys, and takes pictures of what it shows. It does what Android and the
 * device do next: it opens the program's own activities and services that the program starts,
 * gives surfaces to surface views, keeps what the program asks of other apps (the camera, the
 * contacts, the file picker) until their answer comes, fires alarms, shows notifications, and it
 * has a mounted SD card, the machine's memory, a media player that plays every source, a contacts
 * app, a media store and a radio that tells how each sent SMS went.
 * The launcher and the tests share it.
 */
public final class Host {
    /** The length of every file source the media player is given. */
    public static final int MEDIA_LENGTH = 60000;
    /** The program's activities that are open, the first one at 0 and the one shown last on top. */
    private final List<Open> open = new ArrayList<>();
    /** What the program asked of activities outside it, oldest first, until it is answered or taken. */
    private final List<Open> asked = new ArrayList<>();
    /**
     * Service controllers, keyed by class name. Each is created once and reused, so a repeated
     * start reaches the same running service.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * A weak set: each surface view gets surfaceCreated once, and views the program drops are not
     * kept alive by it.
     */
    private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    /** The registrations that got the last sticky broadcasts, as Android gives them to each new one. */
    private final Set<ShadowApplication.Wrapper> replayed = Collections.newSetFromMap(new WeakHashMap<>());
    /** The notifications shown so far, by id and time of posting. */
    private final Set<String> notified = new HashSet<>();
    /** Each web view seen, with the load it was last called back for: its last URL and number of reloads. */
    private final Map<WebView, List<Object>> pages = new WeakHashMap<>();
    /**
     * Answers contact picks with the rows added by contact.
     */
    private final Store contacts;
    /**
     * The media store resolves camera outputs, picked files and scanned files, on both of the
     * authorities registered in device.
     */
    private final Store media;
    /**
     * The down time of the gesture in progress. It is set on each ACTION_DOWN and reused for that
     * gesture's MOVE and UP events.
     */
    private long downTime;
    /**
     * Start ids for startCommand. They count up from 1 across all services together.
     */
    private int serviceStarts;
    /**
     * The SMS sends the radio has taken, the parts it has still to answer, whether an answer is on its
     * way to the program, and whether the radio is off.
     */
    private int smsTaken;
    /**
     * The parts' sent intents, in the order they were sent; they are answered from the front.
     */
    private final List<PendingIntent> smsParts = new ArrayList<>();
    private boolean smsAnswering;
    private boolean radioOff;
    /** The toast shown last that was printed. */
    private Toast toasted;

    /** An activity the program started: who started it and with what, and, when it is the program's, its run. */
    private static final class Open {
        /**
         * The activity that made the start and receives its result. It is null for the first
         * activity and for a request made while nothing was open.
         */
        final Activity from;
        final ShadowActivity.IntentForResult start;
        final ActivityController<? extends Activity> run;
        /**
         * Set whenever the host stops this activity, so that it comes back through restart and is
         * not stopped a second time in quit.
         */
        boolean stopped;

        Open(Activity from, ShadowActivity.IntentForResult start, ActivityController<? extends Activity> run) {
            this.from = from;
            this.start = start;
            this.run = run;
        }
    }

    private Host(Store contacts, Store media) {
        this.contacts = contacts;
        this.media = media;
    }

    /** The stand-in game server on ports of its own, answering with the pages of a folder; its log is dropped. */
    public static GameServer serve(File pages) throws IOException {
        // Ports of 0 let the system choose free ones, which start reads back through httpPort and
        // socketPort.
        return GameServer.start(pages, 0, 0, new PrintStream(OutputStream.nullOutputStream()));
    }

    /** Starts the program and lets it run until its first page is built. */
    public static Host start() throws InterruptedException {
        return start(null);
    }

    /**
     * Starts the program against a stand-in game server that listens on ports of its own: the
     * settings raw/config gave are pointed at them before the program connects.
     */
    public static Host start(GameServer server) throws InterruptedException {
        return start(server, null);
    }

    /** The same, with settings (what raw/config would say) made right after the config is read. */
    public static Host start(GameServer server, Runnable settings) throws InterruptedException {
        Host host = device();
        // The runnable runs between create and start, after the program has read its config.
        host.launch(null, () -> {
            if (server != null) {
                // The HTTP port goes to backupPort and the socket port to serverPort.
                GameConfig.backupPort = server.httpPort();
                GameConfig.serverPort = server.socketPort();
            }
            if (settings != null) {
                settings.run();
            }
        });
        return host;
    }

    /** The device with none of the program running: its first activity opens when something starts it. */
    public static Host device() {
        // A mounted state makes Environment report a card that is present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the card tells the room that the disk under it has
        File card = Environment.getExternalStorageDirectory();
        // StatFs counts blocks, so the byte figures of the real disk are divided by
        // ShadowStatFs.BLOCK_SIZE and cast to int.
        int free = (int) (card.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(card, (int) (card.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), free, free);
        // Sources start out as files of MEDIA_LENGTH; a test may call media(true) later.
        media(false);
        // With auto-schedule, Robolectric runs an alarm's operation once the shadow clock passes
        // its time, and waitFor's steps move that clock.
        ShadowAlarmManager.setAutoSchedule(true);
        NetworkCase.boot();
        Application app = RuntimeEnvironment.getApplication();
        // the phone's memory figures are the machine's own
        OperatingSystemMXBean machine = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The free and total memory of the JVM's host machine, in bytes, as MemoryInfo holds them.
        memory.availMem = machine.getFreeMemorySize();
        memory.totalMem = machine.getTotalMemorySize();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // An accelerometer is registered so that getDefaultSensor finds one, both for shake and
        // for the program.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ResolveInfo contactsApp = new ResolveInfo();
        contactsApp.activityInfo = new ActivityInfo();
        contactsApp.activityInfo.packageName = "com.android.contacts";
        contactsApp.activityInfo.name = "com.android.contacts.Picker";
        // A resolver for the contact pick intent lets the program find an app to handle it. Since
        // that app's package is not the program's, follow puts the start in asked.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(ContactManager.createPickIntent(), contactsApp);
        // The media store answers on the documents authority, which the file picker's answers
        // point at, and on MediaStore's own authority, so rows added through either are found.
        Store media = Robolectric.setupContentProvider(Store.class,
                "com.android.providers.media.documents;" + MediaStore.AUTHORITY);
        // A second Store answers com.android.contacts on its own.
        return new Host(Robolectric.setupContentProvider(Store.class, "com.android.contacts"), media);
    }

    /**
     * RIAActivity opens with intent (null: from the home screen), settings made after it read the
     * config, and runs until its first page is built.
     */
    private void launch(Intent intent, Runnable settings) throws InterruptedException {
        // Only create runs here, so the settings can change what the config set before start and
        // resume run.
        ActivityController<RIAActivity> main = Robolectric.buildActivity(RIAActivity.class, intent).create();
        if (settings != null) {
            settings.run();
        }
        // The first entry has no starter and no start intent; activity() reads this entry, at
        // index 0.
        open.add(new Open(null, null, main.start().resume().visible()));
        waitFor(500);
        // A SurfaceView shows nothing under Robolectric: once the screen has its size, the game
        // draws into a plain view.
        HostBase.setFlag(false);
        // A further second lets the game take its plain view and build its first page.
        waitFor(1000);
    }

    /**
     * The sources the media player opens from now on: live broadcasts, which have no duration
     * (Android's player gives -1) and no end, or files of MEDIA_LENGTH.
     */
    public static void media(boolean live) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The duration is -1 for live sources, otherwise MEDIA_LENGTH ms. The second argument
            // is the preparation delay in ms.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(live ? -1 : MEDIA_LENGTH, 100);
            if (live) {
                // Robolectric ends a source when no event lies ahead: one that never comes keeps it going
                info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            }
            return info;
        });
    }

    /** The device has booted: the program's receivers get BOOT_COMPLETED. */
    public void reboot() throws InterruptedException {
        // The broadcast goes to the whole application. The wait lets Robolectric deliver it, and
        // lets follow pick up whatever the receivers start.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(100);
    }

    /** The program's first activity, RIAActivity. */
    public RIAActivity activity() {
        // Index 0 always holds the launched RIAActivity. It stays there after quit, destroyed, so
        // this also returns a destroyed activity.
        return (RIAActivity) open.get(0).run.get();
    }

    /** The activity of the program that is shown on top; null when none is open. */
    public Activity top() {
        // After quit this is the destroyed main activity, not null, because quit leaves it in
        // open.
        return open.isEmpty() ? null : open.get(open.size() - 1).run.get();
    }

    /**
     * Real time passes for the engine's threads while the main looper runs what they posted; its
     * clock moves on by 20 ms every 21 ms, also while a task keeps posting itself (a little slower
     * than the real clock, so that a timer of the main looper never ends before the same time has
     * passed for a thread that reads the real one), and the screen is drawn every 100 ms, as a
     * device draws its frames. An alarm fires when the clock reaches its time.
     */
    public void waitFor(long ms) throws InterruptedException {
        // The engine's threads read the real clock, so each step sleeps for real and then advances
        // the shadow clock. For example, waitFor(100) is five steps: about 105 ms of real time and
        // 100 ms of shadow time.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(21);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            // The looper runs for at most 20 ms of real time per step. A task that keeps posting
            // itself cannot hold the loop, and whatever is left runs in the next step.
            for (long end = System.nanoTime() + 20000000L; !looper.isIdle() && System.nanoTime() < end; ) {
                looper.runOneTask();
            }
            follow();
            // t takes the values 0, 20, 40 and so on, and t % 100 == 80 matches once in each 100
            // ms. For example, waitFor(100) draws once, at t 80, while waitFor(40) never draws.
            if (t % 100 == 80 && !open.isEmpty() && !top().isDestroyed()) {
                screen();
            }
        }
    }

    /**
     * Opens what the program started, as Android would: its own activities (the one below pauses
     * and, unless the new one lets it show through, stops) and services; what is for other apps is
     * kept in asked. An activity that finished goes, and the one below comes back with its result;
     * the running tasks list the open ones.
     * A receiver that registered gets the last sticky broadcasts it listens for, and a notification
     * the program posts is shown (logged), so is a toast. The radio answers each part of an SMS the
     * program sent through its sent intent: RESULT_OK, or RESULT_ERROR_RADIO_OFF while it is off.
     * The web views on top load their pages.
     */
    private void follow() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // After quit the destroyed main activity stays in open, so nothing more is followed.
        if (!open.isEmpty() && top().isDestroyed()) {
            return;
        }
        ShadowActivity.IntentForResult start;
        // Robolectric records each start in two lists, one with the request code and one plain.
        // Taking from both keeps them in step.
        while ((start = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            ResolveInfo info = app.getPackageManager().resolveActivity(start.intent, 0);
            // Unresolved intents and intents for other packages are not run. They wait in asked
            // for cancel, photo, contact or started.
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                Log.i("Host", "started outside the program: " + start.intent.getAction() + " "
                        + start.intent.getDataString() + (start.intent.getExtras() == null ? "" : " "
                        + start.intent.getExtras()));
                // The requester is the activity on top at the time, and it is the one answer later
                // calls back.
                asked.add(new Open(open.isEmpty() ? null : top(), start, null));
                continue;
            }
            if (open.isEmpty()) {
                // With nothing open, launch builds RIAActivity with this intent, whichever class
                // was resolved, and passes no settings.
                launch(start.intent, null);
                continue;
            }
            Open below = open.get(open.size() - 1);
            // A singleTop activity already on top gets onNewIntent instead of a second instance.
            // Only the top is checked, so a singleTop activity lower down still gets a new copy.
            if (info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    && info.activityInfo.name.equals(below.run.get().getClass().getName())) {
                below.run.newIntent(start.intent);
                continue;
            }
            Open next;
            try {
                next = new Open(below.run.get(), start, Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class), start.intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Android's order is kept: the one below pauses, the new one goes through create to
            // visible, and the one below then stops only if the new window is opaque.
            below.run.pause();
            open.add(next);
            next.run.create().start().postCreate(null).resume().visible();
            if (!translucent(next.run.get())) {
                below.run.stop();
                below.stopped = true;
            }
        }
        // The size check keeps the first activity in place even when it is finishing. The loop
        // lets several finished activities unwind in one pass.
        while (open.size() > 1 && top().isFinishing()) {
            Open gone = open.remove(open.size() - 1);
            gone.run.pause();
            Open back = open.get(open.size() - 1);
            if (back.stopped) {
                back.run.restart();
                back.stopped = false;
            }
            // A plain startActivity is recorded with request code -1, so only starts made for a
            // result deliver one to their starter.
            if (gone.start.requestCode >= 0) {
                // The result is delivered before the activity below resumes, as onActivityResult
                // comes before onResume on a device.
                shadowOf(gone.from).receiveResult(gone.start.intent, shadowOf(gone.run.get()).getResultCode(),
                        shadowOf(gone.run.get()).getResultIntent());
            }
            back.run.resume();
            // The finished activity is stopped and destroyed only after the one below has resumed.
            gone.run.stop().destroy();
        }
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // add returns false for a receiver that was already replayed, so each registration
            // gets the sticky intents only once.
            if (replayed.add(receiver)) {
                for (Intent sticky : NetworkCase.STICKY.values()) {
                    if (receiver.intentFilter.matchAction(sticky.getAction())) {
                        // Delivered directly on this thread, not through the looper, at the moment
                        // the registration is first seen.
                        receiver.broadcastReceiver.onReceive(receiver.context, sticky);
                    }
                }
            }
        }
        tasks();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(service, 0);
            // Services of other packages are dropped without a log line.
            if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
                continue;
            }
            ServiceController<?> run = services.get(info.serviceInfo.name);
            if (run == null) {
                try {
                    run = Robolectric.buildService(
                            Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), service);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(info.serviceInfo.name, run.create());
            }
            // Each start reaches onStartCommand with flags 0 and the next start id, counting 1, 2,
            // 3 across all services.
            run.withIntent(service).startCommand(0, ++serviceStarts);
        }
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            // The key is id plus post time, so a repost under the same id is logged again, while
            // an unchanged notification is logged once.
            if (notified.add(posted.getId() + " " + posted.getPostTime())) {
                Notification shown = posted.getNotification();
                Log.i("Host", "notification " + posted.getId() + ": " + shadowOf(shown).getContentTitle() + " | "
                        + shadowOf(shown).getContentText());
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        // Compared by identity, so each new toast is logged once, even when its text repeats.
        if (toast != null && toast != toasted) {
            toasted = toast;
            Log.i("Host", "toast: " + ShadowToast.getTextOfLatestToast());
        }
        // SENT grows as the program sends. smsTaken marks how far it has been read, and each send
        // brings one sent intent per part.
        while (smsTaken < ShadowSplittingSmsManager.SENT.size()) {
            smsParts.addAll(ShadowSplittingSmsManager.SENT.get(smsTaken++).getSentIntents());
        }
        if (!smsAnswering && !smsParts.isEmpty()) {
            // one at a time: Robolectric gives a receiver the result code of the last ordered broadcast sent to it
            smsAnswering = true;
            // The final receiver clears smsAnswering, which lets the next part go in a later
            // follow. The result code is fixed at send time, so radio(false) changes only the
            // parts not yet answered.
            app.sendOrderedBroadcast(shadowOf(smsParts.remove(0)).getSavedIntent(), null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    smsAnswering = false;
                }
            }, null, radioOff ? SmsManager.RESULT_ERROR_RADIO_OFF : Activity.RESULT_OK, null, null);
        }
        if (!open.isEmpty()) {
            // Only the views of the top activity get surfaces and page loads; activities below
            // wait until they are on top again.
            giveSurfaces(top().getWindow().getDecorView());
            loadPages(top().getWindow().getDecorView());
        }
    }

    /**
     * The program's task in the activity manager's running tasks while an activity of it is open:
     * the first open activity at its base, the one on top on top; none when none is open.
     */
    private void tasks() {
        // The list is rebuilt on every call. After quit the top is destroyed, so the published
        // list is empty.
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!open.isEmpty() && !top().isDestroyed()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = activity().getComponentName();
            task.topActivity = top().getComponentName();
            // Every open entry counts, whether it is stopped or translucent.
            task.numActivities = open.size();
            tasks.add(task);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(tasks);
    }

    /** The phone's radio is switched on or off. */
    public void radio(boolean on) {
        // Read by follow when the next SMS part is answered.
        radioOff = !on;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Taps the notification posted last: its PendingIntent is sent, and it goes if it cancels itself
     * on a tap; false when none is shown.
     */
    public boolean tapNotification() throws PendingIntent.CanceledException, InterruptedException {
        StatusBarNotification newest = null;
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            // With >=, a later entry with the same post time wins, so ties go to the notification
            // listed last.
            if (newest == null || posted.getPostTime() >= newest.getPostTime()) {
                newest = posted;
            }
        }
        if (newest == null) {
            return false;
        }
        // The notification is cancelled before its intent is sent, as a tap on an auto-cancel
        // notification removes it.
        if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notifications().cancel(newest.getTag(), newest.getId());
        }
        newest.getNotification().contentIntent.send();
        // The wait gives follow time to open whatever the intent starts.
        waitFor(500);
        return true;
    }

    private static boolean translucent(Activity activity) {
        // Reads windowIsTranslucent from the activity's theme, defaulting to false; the finally
        // block recycles the array on every path.
        TypedArray theme = activity.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        try {
            return theme.getBoolean(0, false);
        } finally {
            theme.recycle();
        }
    }

    /** A surface view that is shown gets its surface, as the device's window manager gives one. */
    private void giveSurfaces(View view) {
        // A hidden subtree is skipped whole, so its surface views get their surface on a later
        // follow, once they show.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views not yet attached to a window are passed over; the set's add allows only one
        // surfaceCreated per view.
        if (view instanceof SurfaceView && view.isAttachedToWindow() && surfaces.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // The callbacks are copied because a callback may add or remove callbacks while it is
            // being called.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * A web view loads as a renderer that draws nothing: for each URL it is given (a javascript: URL
     * loads no page) and each reload, its client gets onPageStarted and onPageFinished, and its
     * chrome client's progress reaches 100 (Robolectric's page load, posted to the main looper).
     */
    private void loadPages(View view) {
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            String url = web.getLastLoadedUrl();
            // put returns the state seen on the previous visit and records the current one in the
            // same step.
            List<Object> before = pages.put((WebView) view, Arrays.asList(url, web.getReloadInvocations()));
            // the same address given again is a new load
            if (url != null && !url.startsWith("javascript:") && (before == null || before.get(0) != url
                    || !before.get(1).equals(web.getReloadInvocations()))) {
                // Robolectric's private performSuccessfulPageLoad is called by reflection. It
                // posts the client callbacks to the main looper, so they run in a later step of
                // waitFor.
                ReflectionHelpers.callInstanceMethod(web, "performSuccessfulPageLoad",
                        ReflectionHelpers.ClassParameter.from(String.class, url));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                loadPages(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The next start of an activity outside the program that is still unanswered, taken from asked; or null. */
    public ShadowActivity.IntentForResult started() {
        // Oldest first, whatever the action or request code.
        return asked.isEmpty() ? null : asked.remove(0).start;
    }

    /** The last unanswered request of an activity outside the program for one of these actions. */
    private Open request(String... actions) {
        // Searched newest first. Starts made without a result (request code below 0) are passed
        // over and stay in asked for started.
        for (int i = asked.size() - 1; i >= 0; i--) {
            Open request = asked.get(i);
            for (String action : actions) {
                if (action.equals(request.start.intent.getAction()) && request.start.requestCode >= 0) {
                    asked.remove(i);
                    return request;
                }
            }
        }
        return null;
    }

    private void answer(Open request, int result, Intent data) throws InterruptedException {
        // The result goes to the activity that asked; the wait then lets it act on the result.
        shadowOf(request.from).receiveResult(request.start.intent, result, data);
        waitFor(500);
    }

    /** The user backs out of the camera, file picker or contacts app asked last; false when none was asked. */
    public boolean cancel() throws InterruptedException {
        // These three actions cover the camera, the file picker and the contacts app.
        Open request = request(MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK);
        if (request == null) {
            return false;
        }
        answer(request, Activity.RESULT_CANCELED, null);
        return true;
    }

    /**
     * The camera app takes file as the picture it was asked for (written where the request says),
     * or the file picker gives it, else the open camera's preview shows it; false when none of them was asked.
     */
    public boolean photo(File file) throws IOException, InterruptedException {
        // Without a camera or picker request the picture goes to the camera preview instead, and
        // only if a camera is previewing.
        Open request = request(MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_GET_CONTENT);
        if (request == null) {
            return preview(file);
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.start.intent.getAction())) {
            // Android gave the camera the media store's address of the file the program named
            try (Cursor output = media.query(request.start.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null,
                    null, null, null)) {
                // The store's row has one column, DATA, holding the path the program named, and
                // the picture is copied there, replacing any file.
                output.moveToFirst();
                Files.copy(file.toPath(), new File(output.getString(0)).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // A camera capture answers with no data intent; the picture is at the output path.
            answer(request, Activity.RESULT_OK, null);
        } else {
            // The picker answers with a new row on the documents authority, whose DATA column is
            // the file's path.
            answer(request, Activity.RESULT_OK, new Intent().setData(media.add(
                    "content://com.android.providers.media.documents/document/",
                    new String[] {MediaStore.MediaColumns.DATA}, file.getPath())));
        }
        return true;
    }

    /**
     * The camera's preview shows the picture in file (fitted in its middle, on white) for up to 5 s while it
     * previews: a frame every 100 ms at the preview size, its Y plane the picture's luminance and its chroma
     * grey; false when no camera previews.
     */
    private boolean preview(File file) throws InterruptedException {
        Camera camera = DeviceCamera.opened;
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        Bitmap picture = BitmapFactory.decodeFile(file.getPath());
        // A white frame of the preview's size. CENTER scaling keeps the picture's aspect ratio and
        // centres it, leaving white bands at the sides.
        Bitmap shown = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        shown.eraseColor(0xffffffff);
        Matrix fit = new Matrix();
        fit.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()),
                new RectF(0, 0, size.width, size.height), Matrix.ScaleToFit.CENTER);
        new Canvas(shown).drawBitmap(picture, fit, new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[size.width * size.height];
        shown.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        // The buffer size comes from the preview format's bits per pixel. If the format is NV21,
        // at 12 bits, a 640x480 preview gives 460800 bytes.
        byte[] frame = new byte[pixels.length * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
        // Filling everything with 128 makes the chroma neutral grey; the first width times height
        // bytes are then overwritten with luminance.
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // The weights 77, 150 and 29 sum to 256, so shifting right by 8 gives a value from 0
            // to 255. White gives 256*255>>8 = 255.
            frame[i] = (byte) ((77 * (p >> 16 & 0xff) + 150 * (p >> 8 & 0xff) + 29 * (p & 0xff)) >> 8);
        }
        // Stops early once the program stops previewing. Each frame is followed by 100 ms of
        // waitFor, so the program's callback runs between frames.
        for (int t = 0; t < 5000 && shadowOf(camera).isPreviewing(); t += 100) {
            shadowOf(camera).invokePreviewCallback(frame);
            waitFor(100);
        }
        return true;
    }

    /** The device's camera, Robolectric's, that keeps the one opened last for the host. */
    @Implements(Camera.class)
    public static final class DeviceCamera extends ShadowCamera {
        /**
         * Static, so it outlives the shadow instance; it is set on every open and read by preview.
         */
        static Camera opened;

        @Implementation
        protected static Camera open() {
            // Delegates to Robolectric's own open and keeps the camera it returns.
            return opened = ShadowCamera.open();
        }
    }

    /** The contacts app gets this contact and gives it to the pick it was asked for; false when none was asked. */
    public boolean contact(String name, String number) throws InterruptedException {
        Open request = request(Intent.ACTION_PICK);
        if (request == null) {
            return false;
        }
        // A null _id gets the store's row number, and the contact's address is the contacts base
        // followed by that number.
        answer(request, Activity.RESULT_OK, new Intent().setData(contacts.add(
                "content://com.android.contacts/contacts/", new String[] {"_id", "display_name", "number"}, null,
                name, number)));
        return true;
    }

    /** The device's GPS has a fix at latitude, longitude. */
    public static void location(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The time is taken from the wall clock, not the shadow clock.
        fix.setTime(System.currentTimeMillis());
        // The provider is enabled first, then the position becomes the last known one, and it is
        // then pushed to the registered listeners.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(manager).simulateLocation(fix);
    }

    /** The user shakes the phone: the accelerometer's listeners get it at rest, then jolted along x. */
    public void shake() throws InterruptedException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Two events: x at 0, then at 40, with 9.8 on z both times. Each is followed by 200 ms so
        // listeners can react, then 300 ms more at the end.
        for (float x : new float[] {0, 40}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {x, 0, 9.8f}).build());
            waitFor(200);
        }
        waitFor(300);
    }

    /**
     * A store of the device's (the contacts, the media files and the media scanner): each row that
     * add puts in is read back at its own address; any other address has no rows.
     */
    public static final class Store extends ContentProvider {
        private final Map<String, String[]> columns = new HashMap<>();
        private final Map<String, Object[]> rows = new HashMap<>();

        /** Adds a row (an _id of null gets the row's number) and gives its address, base + number. */
        synchronized Uri add(String base, String[] names, Object... values) {
            // Numbers come from the count of all rows across every base. For example, the third
            // add gets id 3 even under a base not used before.
            String id = String.valueOf(rows.size() + 1);
            // Only a first column named _id with a null value is filled in; other rows keep the
            // values given.
            if (names[0].equals("_id") && values[0] == null) {
                values[0] = id;
            }
            // Keyed by the full address string, so query finds a row only by exactly base plus id.
            columns.put(base + id, names);
            rows.put(base + id, values);
            return Uri.parse(base + id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** The media scanner (MediaStore.scanFile): the file gets a row, whose address it gives. */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // Keyed by the path argument; method and extras are ignored, so every call adds a new
            // row.
            out.putParcelable(Intent.EXTRA_STREAM,
                    add("content://media/external/file/", new String[] {MediaStore.MediaColumns.DATA}, path));
            return out;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] names = columns.get(uri.toString());
            if (names == null) {
                // An unknown address gives an empty cursor with only an _id column, not null.
                return new MatrixCursor(new String[] {"_id"});
            }
            MatrixCursor row = new MatrixCursor(names);
            row.addRow(rows.get(uri.toString()));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The dialog that is open and was shown last, or null. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first. Dialogs that were shown and have since closed stay in the list and are
        // passed over.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the open dialog; false when it has none. */
    public boolean press(int which) throws InterruptedException {
        Dialog dialog = dialog();
        // Dialogs that are not AlertDialogs have no buttons reachable this way and give false.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
        // A button that is not visible, as an alert has for a button it does not use, counts as
        // missing.
        if (button == null || button.getVisibility() != View.VISIBLE) {
            return false;
        }
        button.performClick();
        waitFor(300);
        return true;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            // DOWN starts a new gesture, and its time is kept for the MOVE and UP events that
            // follow.
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        // Sent to the top activity's window, so a dialog window does not get these touches.
        top().getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The press is held for 100 ms, well under Android's long-press timeout. The 200 ms
        // afterwards let the click run.
        waitFor(100);
        touch(MotionEvent.ACTION_UP, x, y);
        waitFor(200);
    }

    public void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Ten moves, 20 ms apart, each a tenth further along. For example, drag(400, 400, 100,
        // 400) steps x by 30: 370, 340, and so on down to 100.
        for (int i = 1; i <= 10; i++) {
            waitFor(20);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        waitFor(200);
    }

    /** A key goes to the open dialog, else to the activity on top. */
    public void key(int code) throws InterruptedException {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The dialog is looked up again before UP, since the DOWN may have opened or closed
            // one.
            Dialog dialog = dialog();
            if (dialog != null) {
                dialog.dispatchKeyEvent(new KeyEvent(action, code));
            } else {
                top().dispatchKeyEvent(new KeyEvent(action, code));
            }
            // The wait is 50 ms after DOWN and 200 ms after UP.
            waitFor(action == KeyEvent.ACTION_DOWN ? 50 : 200);
        }
    }

    /**
     * The options menu of the activity on top, (re)opened as its menu key opens it (the activity
     * creates it the first time and prepares it each time it opens); null when it shows none.
     */
    public Menu menu() throws InterruptedException {
        // Closing first makes every call a fresh open, so the activity prepares its menu each
        // time.
        top().closeOptionsMenu();
        if (panel() != null) {
            // a closed panel keeps no items view, and Android's reopen then shows nothing: it is built again
            ReflectionHelpers.setField(panel(), "refreshDecorView", true);
        }
        top().openOptionsMenu();
        waitFor(200);
        // isOpen and menu are fields of the window's panel state, read by reflection. A panel that
        // did not open gives null.
        return panel() != null && (boolean) ReflectionHelpers.getField(panel(), "isOpen")
                ? ReflectionHelpers.getField(panel(), "menu") : null;
    }

    /** The options menu panel of the top activity's window, once it was opened. */
    private Object panel() {
        Object[] panels = ReflectionHelpers.getField(top().getWindow(), "mPanels");
        // Null until the window has made any panel.
        return panels == null ? null : panels[Window.FEATURE_OPTIONS_PANEL];
    }

    /** Picks the item of the options menu on top (a submenu's item too) with this title; false when it has none. */
    public boolean pick(String title) throws InterruptedException {
        Menu menu = menu();
        MenuItem item = menu == null ? null : find(menu, title);
        if (item == null) {
            return false;
        }
        // Runs the item as a tap would, through the menu's performItemAction with flags 0.
        ReflectionHelpers.callInstanceMethod(menu, "performItemAction",
                ReflectionHelpers.ClassParameter.from(MenuItem.class, item),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        waitFor(300);
        return true;
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items are skipped, together with their submenus.
            if (!item.isVisible()) {
                continue;
            }
            // contentEquals compares against the title's characters, which may be styled text. The
            // search is depth first, and the first match in menu order wins.
            MenuItem found = title.contentEquals(item.getTitle()) ? item
                    : item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the focused text box, as the soft keyboard would; false when none has the focus. */
    public boolean type(String text) {
        View focus = top().getWindow().getDecorView().findFocus();
        // Only an EditText holding the focus counts; the text is appended at its end, not at the
        // cursor.
        if (focus instanceof EditText) {
            ((EditText) focus).append(text);
            return true;
        }
        return false;
    }

    /**
     * What the screen shows now: the activities on top from the last one that hides those below,
     * and over them the open dialogs, each in the middle of the screen.
     */
    public Bitmap screen() {
        View decor = activity().getWindow().getDecorView();
        // The size comes from RIAActivity's window, and every open activity is drawn onto this one
        // canvas.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int first = open.size() - 1;
        // Walks down from the top while windows are translucent. For example, with open = [main,
        // opaque, translucent], drawing starts at the opaque one, index 1.
        while (first > 0 && translucent(open.get(first).run.get())) {
            first--;
        }
        for (int i = first; i < open.size(); i++) {
            View window = open.get(i).run.get().getWindow().getDecorView();
            // Setting the attach info's drawing time to now makes running animations draw at the
            // current shadow time.
            ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime",
                    SystemClock.uptimeMillis());
            finishAnimations(window);
            window.draw(canvas);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View window = dialog.getWindow().getDecorView();
            // A width of 0 means the dialog window was never laid out, and it is skipped.
            if (dialog.isShowing() && window.getWidth() > 0) {
                canvas.save();
                // Centred on the screen: for example, a 300x200 dialog on a 480x800 screen is
                // drawn at (90, 300).
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f,
                        (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        return bitmap;
    }

    /**
     * A view that left its parent while its animation ran goes once the animation is over, as the
     * device's draw lets it go: Robolectric runs view animations on its own frames and leaves it.
     */
    private static void finishAnimations(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        // ViewGroup's private list of children kept for their exit animation; it is null when no
        // child has left.
        List<View> leaving = ReflectionHelpers.getField(view, "mDisappearingChildren");
        // The list is copied because finishAnimatingView removes from it.
        for (View child : leaving == null ? new ArrayList<View>() : new ArrayList<>(leaving)) {
            // A child whose animation has been cleared is let go; one still animating stays.
            if (child.getAnimation() == null) {
                ReflectionHelpers.callInstanceMethod(view, "finishAnimatingView",
                        ReflectionHelpers.ClassParameter.from(View.class, child),
                        ReflectionHelpers.ClassParameter.from(Animation.class, null));
            }
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            finishAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    public void shot(String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The user leaves the program (the home key): the activity on top pauses and stops. */
    public void pause() {
        // Only the top entry changes; those below keep their state.
        Open shown = open.get(open.size() - 1);
        shown.run.pause().stop();
        shown.stopped = true;
    }

    public void resume() {
        Open shown = open.get(open.size() - 1);
        // restart and then resume is the way back from the stopped state that pause left.
        shown.run.restart().resume();
        shown.stopped = false;
    }

    public void quit() throws InterruptedException {
        if (open.isEmpty()) {
            return;
        }
        // Only when main is alone is it still resumed and in need of a pause; otherwise it was
        // paused when the next activity opened over it.
        boolean mainOnTop = open.size() == 1;
        // Pops from the top. Only the first one popped, the one shown, is paused, because each one
        // below it was paused when it was covered.
        for (boolean onTop = true; open.size() > 1; onTop = false) {
            Open gone = open.remove(open.size() - 1);
            if (onTop) {
                gone.run.pause();
            }
            // Activities already stopped, because they were covered by an opaque one or by pause,
            // are not stopped twice.
            if (!gone.stopped) {
                gone.run.stop();
            }
            gone.run.destroy();
            waitFor(100);
        }
        ActivityController<? extends Activity> main = open.get(0).run;
        if (!open.get(0).stopped) {
            if (mainOnTop) {
                main.pause();
                waitFor(100);
            }
            main.stop();
        }
        // main stays in open, destroyed; the isDestroyed checks in follow, tasks and waitFor then
        // leave it alone.
        main.destroy();
        // tasks now sees a destroyed top and publishes an empty list of running tasks.
        tasks();
        waitFor(200);
    }
}
