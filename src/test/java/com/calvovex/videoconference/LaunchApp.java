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
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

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

import server.EthernetStandIn;
import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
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
 *   [-Dlaunch.activity=.activity.AboutActivity] [-Dlaunch.steps="click=ll_privacy_about_setting;back"]
 * Steps (';'-separated): click=ID, item=LIST_ID:POSITION, type=ID:TEXT, key=KEYCODE_NAME, back, wait=MS, and
 * control=PATH?QUERY, which posts to the server stand-in's control entry what another participant does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LaunchApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private int shot;
    private StandInServer server;

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // Device parts: a front camera and a speaker that plays any sound source.
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, camera);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The box's Ethernet service with its DHCP lease, and the Wi-Fi networks in range.
        EthernetStandIn.register();
        String[][] lease = {{"ipaddress", "192.0.2.23"}, {"mask", "255.255.255.0"}, {"gateway", "192.0.2.1"},
                {"dns1", "192.0.2.1"}, {"dns2", ""}};
        for (String[] p : lease) {
            ShadowSystemProperties.override("dhcp.eth0." + p[0], p[1]);
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Office", "[WPA2-PSK-CCMP][ESS]", -45),
                scan("Guest", "[ESS]", -60)));
        server = StandInServer.start();
        PrefUtils.putString(app, "new_domain", server.baseUrl());
        System.out.println("Server stand-in at " + server.baseUrl());

        String name = System.getProperty("launch.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, launcher.activityInfo.name);
        } else {
            intent = new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent);
        for (String step : System.getProperty("launch.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                run(step.trim());
            }
        }
        Activity last = current();
        System.out.println((last.isFinishing() ? "Finished, no screen left: " : "Resumed activity: ") + last.getClass().getName());
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Starting " + intent);
        ActivityController<? extends Activity> below = started.isEmpty() ? null : started.get(started.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        started.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
        settle();
    }

    /** A finished top screen goes away; the one below gets its result and comes back, as on a device. */
    private boolean closeFinished() {
        ActivityController<? extends Activity> top = started.get(started.size() - 1);
        if (!top.get().isFinishing() || started.size() < 2) {
            return false;
        }
        started.remove(top);
        ShadowActivity child = shadowOf(top.get());
        top.pause().stop().destroy();
        ActivityController<? extends Activity> below = started.get(started.size() - 1);
        if (!below.get().isFinishing()) {
            shadowOf(below.get()).receiveResult(top.getIntent(), child.getResultCode(), child.getResultIntent());
            below.restart().resume();
        }
        return true;
    }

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
        String[] kv = step.split("=", 2);
        switch (kv[0]) {
            case "click":
                find(a, kv[1]).performClick();
                break;
            case "type":
                String[] idText = kv[1].split(":", 2);
                ((TextView) find(a, idText[0])).setText(idText[1]);
                break;
            case "item":
                String[] idPos = kv[1].split(":", 2);
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) find(a, idPos[0]);
                int pos = Integer.parseInt(idPos[1]);
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
                break;
            case "key":
                int code = KeyEvent.keyCodeFromString(kv[1]);
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "back":
                a.onBackPressed();
                break;
            case "control":
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL(server.baseUrl() + "/control/" + kv[1]).openConnection();
                c.setRequestMethod("POST");
                int status = c.getResponseCode();
                try (java.util.Scanner body = new java.util.Scanner(status < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
                    System.out.println("Control answered " + status + " " + body.useDelimiter("\\A").next());
                }
                break;
            case "wait":
                Thread.sleep(Long.parseLong(kv[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    private View find(Activity a, String id) {
        int res = a.getResources().getIdentifier(id, "id", a.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(res) : null;
        v = v != null ? v : a.findViewById(res);
        if (v == null) {
            throw new IllegalArgumentException("No view " + id + " on " + a.getClass().getSimpleName());
        }
        return v;
    }

    /** Runs the main looper (its clock too) while real threads answer, follows started screens, saves a picture. */
    private void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                save();
                start(next);
                return;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                System.out.println("Starting service " + service);
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
            }
            closeFinished();
        }
        save();
    }

    private static Context ownerOf(Dialog dialog) {
        Context c = dialog.getContext();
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
        File png = new File(dir, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
        View root = a.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && ownerOf(dialog) == a) {
                View top = dialog.getWindow().getDecorView();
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
