/*
 * Models the Android activity stack over Robolectric ActivityControllers. start builds and sets up
 * each activity, pausing the old top first and stopping it once the new one is up. pump repeats
 * settle, startAndFinishActivities, animateDrawers and record until nothing changes and no looper
 * task is due within two seconds of advanced time. Every public action that changes the app ends
 * in pump, so tests see it at rest. The stack, the pending outside request and the recording maps
 * are the shared state, and top() needs a non-empty stack.
 */
package ir.prirerix.preg14;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Backend;
import stubserver.StubServer;

/**
 * The host's part of running the app, which Android itself plays on a device: it starts each
 * activity the app starts, hands results back to startActivityForResult callers, resumes the
 * activity below when one finishes, runs the main looper, waits for the app's background work,
 * and reports the network state. Screens can be saved as PNGs and their texts read.
 */
public class AppHost {

    /**
     * One activity on the stack with the lifecycle flags that start, end and
     * startAndFinishActivities consult, so each pause and stop is called once. resumed starts true
     * because setup runs the activity through resume.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        /**
         * -1 when started without a result request; a finished activity's result goes back only
         * when this is 0 or more.
         */
        final int requestCode;
        boolean resumed = true;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public final StubServer server;
    public final Backend backend;
    /**
     * The last element is the top activity; the lifecycle code keeps its order equal to the order
     * of starts.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * Appended by every start, so an activity restarted through FLAG_ACTIVITY_CLEAR_TOP appears
     * again.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * The last implicit start made for a result, and the activity that made it; respond delivers
     * the answer to that activity even if it is no longer on top.
     */
    private ShadowActivity.IntentForResult outsideRequest;
    private Activity outsideRequester;
    /**
     * Null turns all recording off; record then returns at once.
     */
    private File screens;
    /**
     * Numbers the PNG names in order of change, as in 03-MainActivity for the third recorded look.
     */
    private int screenCount;

    private AppHost() throws Exception {
        server = StubServer.start();
        backend = server.backend;
        // The server's clock stands still at 08:00 today, in the device's zone.
        backend.clock = Clock.fixed(LocalDate.now().atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
        backend.outage = false;
    }

    /** A fresh install: the network is up and the launcher activity starts. */
    public static AppHost launch() throws Exception {
        return launch(null);
    }

    /** As launch(), saving a PNG of each screen shown to the folder and printing its texts. */
    public static AppHost launch(File screens) throws Exception {
        AppHost host = new AppHost();
        // These backend switches are set on every launch, so the run always begins with them off.
        host.backend.outage = false;
        host.backend.errorPage = null;
        host.backend.closedGate = null;
        if (screens != null) {
            screens.mkdirs();
            host.screens = screens;
        }
        // The network is announced before any activity exists; the broadcast is sticky, so
        // receivers registered later still get it, and the empty stack keeps network() from
        // pumping.
        host.network(true);
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.pump();
        return host;
    }

    public Activity top() {
        // Throws IndexOutOfBoundsException once quit() has emptied the stack.
        return stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            // Failing with both class names tells which screen the app actually reached.
            throw new AssertionError("expected " + type.getSimpleName() + " on top, not " + top.getClass().getSimpleName());
        }
        return (T) top;
    }

    /** Class names of the activities as they were shown, in order. */
    public List<String> shown() {
        // The list itself, not a copy: later starts keep appending to it.
        return shown;
    }

    /** Starts one of the app's activities on top, as the system would for a launcher shortcut. */
    public void open(Class<? extends Activity> activity) {
        start(new Intent(RuntimeEnvironment.getApplication(), activity), -1);
        pump();
    }

    /** The intent last sent to an outside app for a result, if any. */
    public Intent outsideRequest() {
        // Null when nothing is pending, and again after respond().
        return outsideRequest == null ? null : outsideRequest.intent;
    }

    /** Answers the outside app's activity, as the user's choice there would. */
    public void respond(int resultCode, Intent data) {
        // Needs a pending request, or the dereference throws; the code passes the result straight
        // to the requester without touching the stack.
        shadowOf(outsideRequester).callOnActivityResult(outsideRequest.requestCode, resultCode, data);
        // Cleared so each request is answered once, and a second respond() fails.
        outsideRequest = null;
        pump();
    }

    /** Ends every activity of this run, as when the app's process goes away. */
    public void quit() {
        // No result is delivered and nothing below is resumed, since every activity goes.
        endFrom(0);
    }

    /** Recreates the activity this many places below the top, as Android does after a configuration change. */
    public void recreate(int belowTop) {
        // 0 is the top. The Screen keeps its controller, which now holds the new instance, so the
        // stack's order and flags are unchanged.
        stack.get(stack.size() - 1 - belowTop).controller.recreate();
        pump();
    }

    /** Ends the activities from this place in the stack up, the top one first. */
    private void endFrom(int index) {
        // Removing from the end destroys the top first, so each activity ends before the one
        // beneath it.
        while (stack.size() > index) {
            end(stack.remove(stack.size() - 1));
        }
    }

    public void click(int id) {
        // Views are looked up only in the top activity's window, never in a dialog; use
        // clickDialogButton for those.
        View view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + top().getResources().getResourceEntryName(id) + " on " + top().getClass().getSimpleName());
        }
        view.performClick();
        pump();
    }

    /**
     * Sets the text without pumping, so work the change starts runs at the next action that pumps.
     */
    public void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    /** Presses Back: a key down and a key up to the top activity, as Android delivers the key. */
    public void back() {
        Activity top = top();
        // Both key events are sent, because Back handling acts on the key up that follows the key
        // down.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump();
    }

    /** The dialog shown last, while it is showing. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog stays known after it is dismissed, so the isShowing check turns a
        // closed dialog into null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * which is one of the DialogInterface button constants; the dialog shown must be an
     * AlertDialog.
     */
    public void clickDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        pump();
    }

    /** Sends the sticky connectivity broadcast, as the system does when the network changes. */
    public void network(boolean connected) {
        // Reports a Wi-Fi network, connected or not, together with the EXTRA_NO_CONNECTIVITY flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        // Before the first activity starts, pump would reach top() on an empty stack, so it is
        // skipped.
        if (!stack.isEmpty()) {
            pump();
        }
    }

    /** Lets time pass on the main looper (timers, delayed posts), then settles. */
    public void advance(Duration time) {
        // Moves the looper's clock forward by the given time, running every post that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        pump();
    }

    /**
     * Runs the app until it is quiet: the looper idle, no request at the server for a while, the
     * activities started and finished. Delayed posts due within two seconds run too.
     */
    public void pump() {
        // Looper time this call has moved forward by itself. With posts due 500 ms, then 1800 ms,
        // then 2500 ms ahead, the first two run and the third stops the loop because 1800 + 700 is
        // over 2000.
        long advanced = 0;
        while (true) {
            settle();
            if (startAndFinishActivities()) {
                // A start or finish changes the top, so the loop settles the new top before
                // animating or recording.
                continue;
            }
            animateDrawers();
            record(true);
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            long wait = next.toMillis() - android.os.SystemClock.uptimeMillis();
            // The code takes a zero time as no task scheduled.
            if (next.isZero() || advanced + wait > 2000) {
                break;
            }
            // An overdue task gives a negative wait; clamping to 0 runs it now without moving the
            // clock back.
            advanced += Math.max(wait, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(wait, 0)));
        }
    }

    /**
     * Waits until the main looper is idle, no request is at the server, and no background worker
     * of the app is busy (a download, a Volley dispatcher, an AsyncTask, an image load), over
     * several polls in a row and for a while, so that a pause of the whole JVM does not pass for
     * quiet.
     */
    private void settle() {
        // settle returns only after six quiet polls in a row, about 90 ms at 15 ms each, and once
        // 80 ms have passed since the last busy poll and the server's last activity. After 30
        // seconds it returns anyway, even if still busy.
        long quietSince = System.nanoTime();
        int quietPolls = 0;
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (System.nanoTime() < deadline) {
            // Runs what is due now on the main looper, which may start requests or background work
            // that the next check sees.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = server.active.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle() || workersBusy();
            if (busy) {
                quietSince = System.nanoTime();
                quietPolls = 0;
            } else if (++quietPolls >= 6
                    && System.nanoTime() - Math.max(quietSince, server.lastActivity) > Duration.ofMillis(80).toNanos()) {
                return;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Matched as prefixes of "class.method" for each stack frame, so a bare class name or a name
     * ending in "$" covers all its methods or inner classes.
     */
    private static final String[] WORKER_FRAMES = {"ir.prirerix.preg14.ImageDownloader",
            "com.android.volley.NetworkDispatcher.processRequest", "com.android.volley.CacheDispatcher.processRequest",
            "android.os.AsyncTask$", "com.nostra13.universalimageloader.core.LoadAndDisplayImageTask"};

    /** A worker thread is busy while it runs or waits for a lock, not while it waits for work. */
    private static boolean workersBusy() {
        // Climbing to the root group lets the enumeration see every thread in the JVM, including
        // the pools the app's libraries start.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // activeCount is only an estimate and enumerate silently drops threads that do not fit, so
        // the array gets twice the count plus 16.
        Thread[] threads = new Thread[root.activeCount() * 2 + 16];
        int count = root.enumerate(threads);
        for (int t = 0; t < count; t++) {
            Thread.State state = threads[t].getState();
            // Idle pool threads park in WAITING or TIMED_WAITING while they wait for work, so only
            // RUNNABLE and BLOCKED threads are inspected; a worker sleeping inside a task counts
            // as idle too.
            if (threads[t] == Thread.currentThread() || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)) {
                continue;
            }
            for (StackTraceElement frame : threads[t].getStackTrace()) {
                String name = frame.getClassName() + "." + frame.getMethodName();
                for (String worker : WORKER_FRAMES) {
                    if (name.startsWith(worker)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A drawer slides while the screen is drawn (DrawerLayout moves it in computeScroll): the host
     * plays those frames, 16 ms apart, until the drawer rests.
     */
    private void animateDrawers() {
        // At most 120 frames, about 1.9 s of looper time, so a drawer that never rests cannot hang
        // the pump.
        View decor = top().getWindow().getDecorView();
        for (int frame = 0; frame < 120 && drawerMoving(decor); frame++) {
            // Nothing draws in this environment, so each frame is played by hand: the clock moves
            // 16 ms, then every view gets computeScroll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            computeScroll(decor);
        }
    }

    private static boolean drawerMoving(View view) {
        if (view instanceof DrawerLayout) {
            for (String dragger : new String[]{"mLeftDragger", "mRightDragger"}) {
                // The drag helpers are private fields of DrawerLayout; any state other than
                // STATE_IDLE means a drawer is being dragged or is settling.
                ViewDragHelper helper = ReflectionHelpers.getField(view, dragger);
                if (helper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
                    return true;
                }
            }
        }
        // The search goes through the whole tree, because a DrawerLayout may sit at any depth
        // under the decor view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (drawerMoving(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Returns true when any activity started or finished, telling pump to settle again. Starts are
     * taken first, then finished activities are removed from the top down.
     */
    private boolean startAndFinishActivities() {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        // Only the current top's start requests are read. After each start the top is the new
        // activity, so starts that activity makes in setup are read next.
        while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() == null) {
                // An outside app's activity (share, pick a picture): it does not run here, but a
                // test may answer it with respond().
                outsideRequest = next.requestCode >= 0 ? next : null;
                outsideRequester = top();
                continue;
            }
            start(next.intent, next.requestCode);
            changed = true;
        }
        // Scanning from the top down keeps the indexes still to visit valid after each removal.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            // Only when the top finishes does the one below get the result and resume; a finishing
            // activity lower down is just destroyed.
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            end(screen);
            if (wasTop && !stack.isEmpty()) {
                Activity below = top();
                // The result is delivered before restart and resume, matching the platform's order
                // of onActivityResult before onResume.
                if (screen.requestCode >= 0) {
                    shadowOf(below).callOnActivityResult(screen.requestCode, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                Screen now = stack.get(stack.size() - 1);
                // restart runs only for an activity that was stopped; one that was only paused
                // goes straight to resume.
                if (now.stopped) {
                    now.controller.restart();
                    now.stopped = false;
                }
                now.controller.resume();
                now.resumed = true;
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Pause and stop run only if they have not happened yet, so an activity already paused or
     * stopped is not taken through them twice; destroy always runs.
     */
    private static void end(Screen screen) {
        if (screen.resumed) {
            screen.controller.pause();
        }
        if (!screen.stopped) {
            screen.controller.stop();
        }
        screen.controller.destroy();
    }

    private void start(Intent intent, int requestCode) {
        // The old top is paused before the new activity is built, as the platform does.
        if (!stack.isEmpty() && stack.get(stack.size() - 1).resumed) {
            stack.get(stack.size() - 1).controller.pause();
            stack.get(stack.size() - 1).resumed = false;
        }
        Class<? extends Activity> type;
        try {
            // Only explicit intents reach here: startAndFinishActivities sets aside those without
            // a component, and a missing class fails the test.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // A standard activity already running ends, with all above it, and starts anew.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == type) {
                    endFrom(i);
                    break;
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Taken before the add, since afterwards the last element is the new screen.
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        stack.add(new Screen(controller, requestCode));
        controller.setup();
        // The screen below is stopped only after the new one has finished setup; one already
        // finishing is left for startAndFinishActivities to destroy.
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.stop();
            below.stopped = true;
        }
        shown.add(type.getSimpleName());
        // Recorded at once with settledNow false, so the first look of the screen is saved before
        // it settles.
        record(false);
    }

    /** The texts the top screen shows, in layout order, joined by " | ". */
    public String texts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            // Dialog texts come after the activity's, in the dialog's own layout order.
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // Skips hidden views and collapsed ones, meaning those with width but no height. A 320x0
        // view is skipped, while a 0x0 view that was never laid out is still read.
        if (view.getVisibility() != View.VISIBLE || (view.getHeight() == 0 && view.getWidth() > 0)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Keyed by identity so two instances of one activity class, or a recreated one, are tracked
     * apart. recorded holds each activity's current PNG name, printed its last printed texts,
     * looks its last texts plus pictures, and settled those saved after a settle.
     */
    private final Map<Activity, String> recorded = new IdentityHashMap<>();
    private final Map<Activity, String> printed = new IdentityHashMap<>();
    private final Map<Activity, String> looks = new IdentityHashMap<>();
    private final Set<Activity> settled = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Saves the top screen: a new PNG whenever its texts or pictures changed, with its texts
     * printed when they changed. A screen saved as it started is saved again once it has settled.
     */
    private void record(boolean settledNow) {
        // Does nothing unless launch was given a folder, and does nothing with no activity left.
        if (screens == null || stack.isEmpty()) {
            return;
        }
        Activity top = top();
        // Laying out first makes lists bind their current rows, so the texts match what a frame
        // would show.
        layout(top.getWindow().getDecorView());
        String texts = texts();
        String look = texts + pictures(top.getWindow().getDecorView());
        // put returns the previous look, so one call both stores and compares; the first look of
        // an activity compares against null and always counts as changed.
        if (!look.equals(looks.put(top, look))) {
            // Each change takes the next number, so every distinct look keeps its own file.
            recorded.put(top, String.format("%02d-%s", ++screenCount, top.getClass().getSimpleName()));
            if (!texts.equals(printed.put(top, texts))) {
                System.out.println("[" + top.getClass().getSimpleName() + "] " + texts);
            }
            screenshot(recorded.get(top));
        } else if (settledNow && !settled.contains(top)) {
            // When the look is unchanged but this is the first settled record, the same file is
            // drawn again over its early version.
            screenshot(recorded.get(top));
        }
        if (settledNow) {
            settled.add(top);
        }
    }

    /** Which picture each visible ImageView shows, as a string that changes when one changes. */
    private static String pictures(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // A BitmapDrawable is identified by its bitmap, so a new drawable around the same
            // bitmap is not a change. An ImageView with no drawable adds identityHashCode of null,
            // which is 0.
            Object shown = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : drawable;
            out.append(',').append(System.identityHashCode(shown));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(pictures(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Lays the screen out, as the next frame would, so that lists show their current rows. */
    private static void layout(View root) {
        // Measures and lays out at the root's current size and bounds, so the root itself stays
        // where it is and only its children are refreshed.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** Draws the top screen, and the dialog over it, into a PNG in the screens folder. */
    public void screenshot(String name) {
        View root = top().getWindow().getDecorView();
        layout(root);
        // Bitmap.createBitmap rejects a zero width or height, so a root not yet laid out gives a
        // 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            // Dims the screen under the dialog with black at alpha 110 of 255.
            canvas.drawARGB(110, 0, 0, 0);
            // Centers the dialog over the screen: a 480-wide root and a 400-wide dialog shift it
            // 40 pixels right.
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        // Writes into the folder given to launch, replacing an older file of the same name.
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
