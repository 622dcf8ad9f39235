/*
 * Runs the app inside Robolectric the way a device would, steered by system properties. launch()
 * grants every permission the manifest requests, adds a front camera, media info, Ethernet DHCP
 * properties and Wi-Fi scan results, and starts StandInServer, whose base URL goes into the
 * new_domain preference. It then builds the start intent and runs each step. Started screens are
 * kept in started, a stack with the newest last: start pushes a screen and pauses or stops the one
 * below, and closeFinished pops a finishing top and passes its result down. After every start and
 * step, settle pumps the main looper, prints toasts, follows starts of in-app activities and
 * services, and saves a PNG of the current screen.
 */
package com.calvovex.videoconference;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovex.videoconference.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import server.EthernetStandIn;
import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.calvovex.videoconference.activity.WifiSettingActivityTest.scan;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: does the host's part (permissions a user grants, device parts) and starts the
 * app as Android does, then prints the resumed screen and the log and saves a picture of each
 * screen under target/launch/. Run: mvn -q test -Dtest=LaunchApp
 *   [-Dlaunch.activity=.activity.AboutActivity] [-Dlaunch.data=URI] [-Dlaunch.extras="KEY=VALUE;..."]
 *   [-Dlaunch.steps="click=ll_privacy_about_setting;back"]
 * launch.data starts the activity with ACTION_VIEW and that data; an extra's value true/false is a boolean,
 * {@literal @}PATH the file's text, anything else a string.
 * Steps (';'-separated): click=ID, item=LIST_ID:POSITION, type=ID:TEXT, key=KEYCODE_NAME, back, menu=ITEM_ID,
 * wait=MS, and control=PATH?QUERY, which posts to the server stand-in's control entry what another participant
 * does. Each toast is printed as it shows; a screen outside the app is printed and not started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LaunchApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in start order, with the top screen last. A finishing screen stays in the list
     * until closeFinished removes it. current() skips finishing or destroyed screens.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * Counts saved pictures. The count is the two-digit prefix of each file name, so the files
     * sort in the order they were taken.
     */
    private int shot;
    /**
     * Index of the first toast in the shadow's shown list that has not been printed yet.
     */
    private int toasts;
    /**
     * Set in launch() and used by control steps to build their URL.
     */
    private StandInServer server;

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the package declares, as if a user had accepted each prompt.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // Device parts: a front camera and a speaker that plays any sound source.
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, camera);
        // Every data source reports a 10000 ms duration and no preparation delay, so playback can
        // be prepared for any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The box's Ethernet service with its DHCP lease, and the Wi-Fi networks in range.
        EthernetStandIn.register();
        // Each pair becomes the system property dhcp.eth0.<name>. dns2 is left empty.
        String[][] lease = {{"ipaddress", "192.0.2.23"}, {"mask", "255.255.255.0"}, {"gateway", "192.0.2.1"},
                {"dns1", "192.0.2.1"}, {"dns2", ""}};
        for (String[] p : lease) {
            ShadowSystemProperties.override("dhcp.eth0." + p[0], p[1]);
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Office", "[WPA2-PSK-CCMP][ESS]", -45),
                scan("Guest", "[ESS]", -60)));
        server = StandInServer.start();
        // The app reads its server address from new_domain, so its requests go to StandInServer.
        PrefUtils.putString(app, "new_domain", server.baseUrl());
        System.out.println("Server stand-in at " + server.baseUrl());

        String name = System.getProperty("launch.activity", "");
        Intent intent;
        // With no launch.activity, the package's launcher activity is resolved. A name starting
        // with "." gets the package name in front, so ".activity.AboutActivity" becomes the
        // package plus ".activity.AboutActivity".
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, launcher.activityInfo.name);
        } else {
            intent = new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        }
        String data = System.getProperty("launch.data", "");
        // Data turns the launch into an ACTION_VIEW and drops the launcher category.
        if (!data.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
            intent.removeCategory(Intent.CATEGORY_LAUNCHER);
        }
        // Each entry is split at its first '=' only, so "c=x=y" gives key c and value "x=y".
        // Entries with no '=' are skipped, including the single empty entry when the property is
        // unset. The key is trimmed and the value is not.
        for (String extra : System.getProperty("launch.extras", "").split(";")) {
            String[] kv = extra.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            if (kv[1].equals("true") || kv[1].equals("false")) {
                intent.putExtra(kv[0].trim(), Boolean.parseBoolean(kv[1]));
            } else {
                intent.putExtra(kv[0].trim(), kv[1].startsWith("@")
                        ? new String(Files.readAllBytes(Paths.get(kv[1].substring(1))), StandardCharsets.UTF_8) : kv[1]);
            }
        }
        // NEW_TASK matches a start from outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent);
        for (String step : System.getProperty("launch.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                run(step.trim());
            }
        }
        // current() falls back to the top screen when none is alive, which is the case the
        // "Finished" message reports.
        Activity last = current();
        System.out.println((last.isFinishing() ? "Finished, no screen left: " : "Resumed activity: ") + last.getClass().getName());
    }

    private void start(Intent intent) throws Exception {
        // The class comes from the intent's component, so an intent without one fails here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Starting " + intent);
        ActivityController<? extends Activity> below = started.isEmpty() ? null : started.get(started.size() - 1);
        // The old screen is paused before the new one is built and stopped after the new one is
        // resumed, in the order a device uses. A finishing screen is skipped because closeFinished
        // will tear it down.
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        started.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
        // settle() can call start() again for the next screen, so a chain of starts is followed
        // recursively.
        settle();
    }

    /** A finished top screen goes away; the one below gets its result and comes back, as on a device. */
    private boolean closeFinished() {
        ActivityController<? extends Activity> top = started.get(started.size() - 1);
        // A lone finishing screen is kept, so the final message can name it as finished.
        if (!top.get().isFinishing() || started.size() < 2) {
            return false;
        }
        started.remove(top);
        ShadowActivity child = shadowOf(top.get());
        top.pause().stop().destroy();
        ActivityController<? extends Activity> below = started.get(started.size() - 1);
        if (!below.get().isFinishing()) {
            // The top's intent, result code and result data go to receiveResult, which hands them
            // to the screen below as the answer to its start for result.
            shadowOf(below.get()).receiveResult(top.getIntent(), child.getResultCode(), child.getResultIntent());
            // The screen below comes back from stopped through restart and then resume.
            below.restart().resume();
        }
        return true;
    }

    /**
     * Returns the newest screen that is neither finishing nor destroyed. If there is none, it
     * returns the top screen anyway.
     */
    private Activity current() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return started.get(started.size() - 1).get();
    }

    private void run(String step) throws Exception {
        System.out.println("Step: " + step);
        Activity a = current();
        // Split at the first '=' only. Steps without a value, such as "back", never read kv[1].
        String[] kv = step.split("=", 2);
        switch (kv[0]) {
            case "click":
                find(a, kv[1]).performClick();
                break;
            case "type":
                // "type=et_pin:12:34" splits at the first ':' only, giving id et_pin and the text
                // "12:34".
                String[] idText = kv[1].split(":", 2);
                ((TextView) find(a, idText[0])).setText(idText[1]);
                break;
            case "item":
                String[] idPos = kv[1].split(":", 2);
                View listView = find(a, idPos[0]);
                int pos = Integer.parseInt(idPos[1]);
                // A RecyclerView is scrolled and given 100 ms of looper time, so the item's holder
                // is laid out before it is looked up. Other lists click a fresh view taken from
                // the adapter.
                if (listView instanceof RecyclerView) {
                    RecyclerView recycler = (RecyclerView) listView;
                    recycler.scrollToPosition(pos);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    recycler.findViewHolderForAdapterPosition(pos).itemView.performClick();
                } else {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) listView;
                    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
                }
                break;
            case "key":
                // keyCodeFromString takes a KEYCODE_ constant name, such as KEYCODE_DPAD_CENTER.
                press(KeyEvent.keyCodeFromString(kv[1]));
                break;
            case "back":
                press(KeyEvent.KEYCODE_BACK);
                break;
            case "menu":
                press(KeyEvent.KEYCODE_MENU);
                // The menu key is pressed first to open the options panel, and the item is then
                // run on the screen's window. A false result means the item was not handled.
                if (!a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id(a, kv[1]), 0)) {
                    throw new IllegalArgumentException("No menu item " + kv[1] + " on " + a.getClass().getSimpleName());
                }
                break;
            case "control":
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL(server.baseUrl() + "/control/" + kv[1]).openConnection();
                c.setRequestMethod("POST");
                int status = c.getResponseCode();
                // The body is read from the error stream for status 400 and above. The "\A"
                // delimiter makes next() return the whole stream as one token.
                try (java.util.Scanner body = new java.util.Scanner(status < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
                    System.out.println("Control answered " + status + " " + body.useDelimiter("\\A").next());
                }
                break;
            case "wait":
                // A real sleep only lets background threads run. The looper clock moves in the
                // settle() that follows.
                Thread.sleep(Long.parseLong(kv[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    /** The app's id of that name, or else the framework's (e.g. "list", a preference screen's list). */
    private static int id(Activity a, String name) {
        int res = a.getResources().getIdentifier(name, "id", a.getPackageName());
        // getIdentifier returns 0 when the name is missing, which triggers the lookup in the
        // android package.
        return res != 0 ? res : a.getResources().getIdentifier(name, "id", "android");
    }

    /** The view in the screen's dialogs that are showing, newest first, then on the screen. */
    private View find(Activity a, String id) {
        int res = id(a, id);
        View v = null;
        for (Dialog dialog : showingDialogs(a)) {
            v = dialog.findViewById(res);
            if (v != null) {
                break;
            }
        }
        // The activity's own views are searched only when no showing dialog has the id.
        v = v != null ? v : a.findViewById(res);
        if (v == null) {
            throw new IllegalArgumentException("No view " + id + " on " + a.getClass().getSimpleName());
        }
        return v;
    }

    /** Presses a key of the remote: the screen's newest dialog showing gets it, else the screen's window. */
    private void press(int code) {
        Activity a = current();
        List<Dialog> dialogs = showingDialogs(a);
        // The key goes to the decor view, as a down event followed by an up event, so the window's
        // normal key dispatch handles it.
        View window = (dialogs.isEmpty() ? a.getWindow() : dialogs.get(0).getWindow()).getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The dialogs showing that the screen on top owns, or that no screen owns, newest first. */
    private static List<Dialog> showingDialogs(Activity top) {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = ownerOf(dialog);
            // A dialog whose context unwraps to something other than an Activity, for example one
            // built on the application context, counts for every screen.
            if (dialog.isShowing() && (owner == top || !(owner instanceof Activity))) {
                // Adding at index 0 reverses the shown order, which puts the newest dialog first.
                showing.add(0, dialog);
            }
        }
        return showing;
    }

    /** Prints each toast shown since the last call, as the user reads it. */
    private void printToasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The text is read by reflection from the shadow's "text" field.
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
    }

    /** Runs the main looper (its clock too) while real threads answer, follows started screens, saves a picture. */
    private void settle() throws Exception {
        // Each round moves the looper clock 100 ms and sleeps 30 ms of real time so network
        // threads can answer. At most 30 rounds run, about 3 s of looper time and about 0.9 s of
        // real time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
            printToasts();
            Intent next = shadowOf(app).getNextStartedActivity();
            // An in-app activity start saves a picture of the screen being left and hands over to
            // start(). start() runs its own settle, so this loop ends here.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                save();
                start(next);
                return;
            } else if (next != null) {
                System.out.println("Outside the app, not started: " + next);
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                System.out.println("Starting service " + service);
                // A started service is built, created and given one start command with start id 1.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
            }
            // Called every round, so a screen that finishes during the wait is popped and its
            // result is delivered.
            closeFinished();
        }
        save();
    }

    private static Context ownerOf(Dialog dialog) {
        Context c = dialog.getContext();
        // Unwraps wrappers, such as a dialog's theme wrapper, until an Activity or a plain context
        // is reached. Activity is itself a ContextWrapper, so the Activity test must stop the loop
        // first.
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c;
    }

    private void save() throws Exception {
        Activity a = current();
        System.out.println("On screen: " + a.getClass().getSimpleName());
        File dir = new File("target/launch");
        dir.mkdirs();
        // For example, shot 3 on AboutActivity is saved as "03-AboutActivity.png". The count rises
        // even when nothing is drawn.
        File png = new File(dir, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
        View root = a.getWindow().getDecorView();
        // A decor view not yet laid out has zero size, so no picture is taken.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            List<Dialog> dialogs = showingDialogs(a);
            if (!dialogs.isEmpty()) {
                View top = dialogs.get(0).getWindow().getDecorView();
                // Only the newest dialog is drawn, centred on the screen. A 960×540 screen with a
                // 600×300 dialog shifts the canvas by (180, 120).
                canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        }
    }
}
