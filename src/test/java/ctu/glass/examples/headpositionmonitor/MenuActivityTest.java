/*
 * Runs MenuActivity under Robolectric as the voice trigger starts it, with shadow accelerometer,
 * gyroscope and magnetometer. It checks the manifest entries that reach the activity, the sensor
 * table refreshed on the main looper, and head angles and web files served over HTTP on localhost
 * port 8080. It also checks the tap-opened options menu, and pause and resume. Storage and sensors
 * are set before setup() starts the activity, and each test ends only once port 8080 can be bound
 * again. Looper time drives the table, while the server is checked after real sleeps.
 */
package ctu.glass.examples.headpositionmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** MenuActivity, started as the head-worn device starts it. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private static final String VOICE_TRIGGER = "com.google.android.glass.action.VOICE_TRIGGER";
    // MonitorServer reads the storage card's path once, so every test uses the same one
    private static final File STORAGE = new File("target/test-storage").getAbsoluteFile();
    /**
     * The server serves files from this folder: index.html written here is returned for
     * /index.html, and a path climbing above it is refused.
     */
    private static final File WEB_ROOT = new File(STORAGE, "webserver/sensormonitor");
    /**
     * Matches the exact text of /data.json, each value on its own line after a comma and newline;
     * any change in the server's spacing makes angles() fail at find().
     */
    private static final Pattern JSON =
            Pattern.compile("\\{\"x\" : (\\S+),\n\"y\" : (\\S+),\n\"z\" : (\\S+)\\}");

    private SensorManager mSensorManager;
    private Sensor mAccel;
    private Sensor mGyro;
    private Sensor mMag;
    private ActivityController<MenuActivity> mController;
    private MenuActivity mActivity;

    @Before
    public void startFromVoiceTrigger() {
        WEB_ROOT.mkdirs();
        // Storage and sensors are set before setup() below, because the activity starts its server
        // and listeners while it is set up.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        // the device has a touchpad, no menu key
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        mSensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        mAccel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        mGyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        mMag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(mSensorManager).addSensor(mAccel);
        shadowOf(mSensorManager).addSensor(mGyro);
        shadowOf(mSensorManager).addSensor(mMag);

        Intent trigger = new Intent(VOICE_TRIGGER);
        // setup() takes the activity through create, start and resume with the trigger intent.
        mController = Robolectric.buildActivity(MenuActivity.class, trigger).setup();
        mActivity = mController.get();
    }

    @After
    public void pauseAndFreePort() throws Exception {
        // The stop test finishes and pauses the activity without destroying it, so it still needs
        // the teardown; the check avoids destroying twice.
        if (!mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
        // The next test's server binds port 8080 again.
        assertTrue("port 8080 stays taken", awaitPortFree());
    }

    @Test
    public void voiceTriggerOrLauncherOpensSensorTableWithScreenOn() throws Exception {
        PackageManager pm = mActivity.getPackageManager();
        ActivityInfo voice = pm.resolveActivity(new Intent(VOICE_TRIGGER), PackageManager.GET_META_DATA).activityInfo;
        assertEquals(MenuActivity.class.getName(), voice.name);
        int triggerXml = voice.metaData.getInt("com.google.android.glass.VoiceTrigger");
        assertEquals(R.xml.voice_trigger_start, triggerXml);
        XmlResourceParser parser = mActivity.getResources().getXml(triggerXml);
        // Skips to the first start tag, the root element that holds the keyword attribute.
        while (parser.next() != XmlResourceParser.START_TAG) { }
        assertEquals("start head position monitor", mActivity.getString(
                parser.getAttributeResourceValue(null, "keyword", 0)));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mActivity.getPackageName());
        assertEquals(MenuActivity.class.getName(), pm.resolveActivity(launcher, 0).activityInfo.name);

        assertTrue(mActivity.findViewById(R.id.gridLayout1).isShown());
        assertEquals("X", text(R.id.textView3));
        assertEquals("0.0", text(R.id.accel_x_value));
        assertTrue((mActivity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void readoutRefreshesEvery500ms() {
        float[] gravity = {0.5f, 3f, 9f};
        float[] magnetic = {20f, 5f, -40f};
        send(mAccel, gravity);
        send(mMag, magnetic);
        send(mGyro, 0.25f, -0.5f, 1f);
        // idle() runs only what is due now, so the table still shows 0.0: it changes on the
        // periodic refresh, not on each event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.0", text(R.id.accel_x_value));
        idleDisplay(500);

        assertEquals("0.5", text(R.id.accel_x_value));
        assertEquals("9.0", text(R.id.accel_z_value));
        assertEquals("-0.5", text(R.id.gyro_y_value));
        assertEquals("20.0", text(R.id.magneto_x_value));
        assertEquals("-40.0", text(R.id.magneto_z_value));
        float[] rotation = new float[9];
        float[] orientation = new float[3];
        // The expected angles come from the same SensorManager calls on the last gravity and
        // magnetic vectors, printed as Float.toString prints them.
        SensorManager.getRotationMatrix(rotation, null, gravity, magnetic);
        SensorManager.getOrientation(rotation, orientation);
        assertEquals(Float.toString(orientation[0]), text(R.id.position_azimuth));
        assertEquals(Float.toString(orientation[1]), text(R.id.position_pitch));
        assertEquals(Float.toString(orientation[2]), text(R.id.position_roll));
        // Timestamp.valueOf throws unless the cell reads yyyy-mm-dd hh:mm:ss; the 5 s window shows
        // it is wall-clock time, which idleFor does not advance.
        long shown = Timestamp.valueOf(text(R.id.Timestamp)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 5000);
        // A newer event must show after the next 500 ms, so the refresh repeats rather than
        // running once.
        send(mAccel, 1f, 2f, 3f);
        idleDisplay(500);
        assertEquals("1.0", text(R.id.accel_x_value));
    }

    @Test
    public void rawGyroscopeIsIntegratedIntoHeadAngles() throws Exception {
        long start = System.currentTimeMillis();
        // One event at 1 rad/s about z and no later one, yet z must move by more than 0.1 rad: the
        // angle keeps advancing at the last rate between events.
        send(mGyro, 0f, 0f, 1f);
        Thread.sleep(500);
        float[] angles = angles();
        // Upper bound on the turn in radians: real elapsed time plus 150 ms of slack, e.g. 520 ms
        // allows 0.67 rad, so z must stay above PI - 0.67.
        double turned = (System.currentTimeMillis() - start + 150) / 1000.0;
        // from the start orientation a turn about z by t reads as x = PI, y = 0, z = PI - t
        assertEquals(0, Math.sin(angles[0]), 1e-3);
        assertEquals(0, angles[1], 1e-3);
        assertTrue("z = " + angles[2], angles[2] < Math.PI - 0.1 && angles[2] > Math.PI - turned);
    }

    @Test
    public void dataJsonServesStartOrientation() throws Exception {
        // Gives the server started during setup time to listen before the first connection.
        Thread.sleep(200);
        String response = get("/data.json");
        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        assertTrue(response, response.contains("Content-Type: application/json; charset=UTF-8"));
        assertStartOrientation();
    }

    @Test
    public void webFilesAreServedFromStorageCard() throws Exception {
        Files.write(new File(WEB_ROOT, "index.html").toPath(), "<p>head</p>".getBytes(StandardCharsets.UTF_8));
        String page = get("/index.html");
        assertTrue(page, page.startsWith("HTTP/1.1 200"));
        assertTrue(page, page.contains("Cache-Control: max-age=3600"));
        // The body must be the file's bytes alone, right after the blank line that ends the
        // headers.
        assertTrue(page, page.endsWith("\r\n\r\n<p>head</p>"));
        String post = http("POST", "/index.html", "angle");
        assertTrue(post, post.startsWith("HTTP/1.1 200") && post.endsWith("<p>head</p>"));
        String head = http("HEAD", "/index.html", null);
        assertTrue(head, head.startsWith("HTTP/1.1 200"));
    }

    @Test
    public void missingFilesFoldersOutsidePathsAndOtherMethodsAreRefused() throws Exception {
        new File(WEB_ROOT, "folder").mkdirs();
        // outside.txt lies one folder above the web root, so /../outside.txt must get 403, not the
        // file and not 404.
        Files.write(new File(STORAGE, "webserver/outside.txt").toPath(), new byte[] {1});
        assertTrue(get("/missing.html").startsWith("HTTP/1.1 404"));
        assertTrue(get("/folder").startsWith("HTTP/1.1 403"));
        assertTrue(get("/").startsWith("HTTP/1.1 403"));
        assertTrue(get("/../outside.txt").startsWith("HTTP/1.1 403"));
        String put = http("PUT", "/index.html", "");
        assertTrue(put, put.startsWith("HTTP/1.0 501"));
    }

    @Test
    public void clientsClosingAtOnceCrashNoWorker() throws Exception {
        AtomicInteger crashed = new AtomicInteger();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An uncaught exception in any worker thread reaches this handler and is counted; finally
        // restores the previous handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed.incrementAndGet());
        try {
            for (int i = 0; i < 100; i++) {
                // Each connection closes without sending a request; the 500 ms sleep lets the
                // workers finish before the count is read.
                new Socket("localhost", 8080).close();
            }
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(0, crashed.get());
    }

    @Test
    public void tapOpensOptionsMenu() {
        ListView menu = tap();
        assertEquals(2, menu.getCount());
        assertEquals("Calibrate", ((MenuItem) menu.getItemAtPosition(0)).getTitle().toString());
        assertEquals("Stop", ((MenuItem) menu.getItemAtPosition(1)).getTitle().toString());
    }

    @Test
    public void calibrateReturnsAnglesToStartOrientation() throws Exception {
        // The zero-rate event stops the turn; without it the angle would keep moving after
        // calibrate and miss the start orientation's 1e-6 tolerance.
        send(mGyro, 0f, 0f, 1f);
        Thread.sleep(400);
        send(mGyro, 0f, 0f, 0f);
        Thread.sleep(200);
        // abs(z) below PI - 0.2 shows a turn of more than 0.2 rad before calibrating.
        assertTrue(Math.abs(angles()[2]) < Math.PI - 0.2);

        choose(tap(), R.id.action_calibrate);
        Thread.sleep(200);
        assertStartOrientation();
    }

    @Test
    public void stopFinishesAndPauseEndsRefreshThreadsAndServer() throws Exception {
        // Each choose() opens the menu with a fresh tap.
        choose(tap(), R.id.action_calibrate);
        choose(tap(), R.id.action_stop);
        assertTrue(mActivity.isFinishing());

        // After pause, an event plus 1 s of looper time (two refresh periods) still leaves 0.0 in
        // the table.
        mController.pause();
        send(mAccel, 7f, 7f, 7f);
        idleDisplay(1000);
        assertEquals("0.0", text(R.id.accel_x_value));
        assertTrue("port 8080 stays taken", awaitPortFree());
    }

    @Test
    public void resumeAfterPauseStartsThreadsAndServerAgain() throws Exception {
        mController.pause();
        assertTrue("port 8080 stays taken", awaitPortFree());
        // After resume a gyro turn must reach /data.json again, which needs both the listener and
        // the server running.
        mController.resume();
        send(mGyro, 0f, 0f, 1f);
        Thread.sleep(500);
        assertTrue(angles()[2] < Math.PI - 0.1);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(mSensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /**
     * Advances the paused main looper's clock and runs what falls due; no real time passes, so
     * this drives the table refresh but not the server threads.
     */
    private static void idleDisplay(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The touchpad's tap; returns the list of the options menu that it opens. */
    private ListView tap() {
        // Counting windows first lets the menu be found as the one window the tap adds.
        ShadowWindowManagerImpl windowManager = Shadow.extract(mActivity.getWindowManager());
        int windows = windowManager.getViews().size();
        assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = windowManager.getViews();
        assertEquals(windows + 1, views.size());
        View menu = views.get(windows);
        // Descends through first children to the ListView; a leaf that is not a ViewGroup would
        // throw ClassCastException.
        while (!(menu instanceof ListView)) {
            menu = ((ViewGroup) menu).getChildAt(0);
        }
        return (ListView) menu;
    }

    private static void choose(ListView menu, int id) {
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == id) {
                // An id not in the menu clicks nothing, so a wrong id fails later assertions
                // rather than here.
                menu.performItemClick(null, i, id);
            }
        }
    }

    private static String get(String path) throws IOException {
        return http("GET", path, null);
    }

    /** One request on its own connection; a body, where given, goes with its Content-Length. */
    private static String http(String method, String path, String body) throws IOException {
        // Connection: close lets the server end the stream so readAllBytes returns; Content-Length
        // counts chars, equal to bytes for ASCII such as "angle" (5).
        String request = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                + (body == null ? "\r\n" : "Content-Length: " + body.length() + "\r\n\r\n" + body);
        try (Socket socket = new Socket("localhost", 8080)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static float[] angles() throws IOException {
        Matcher json = JSON.matcher(get("/data.json"));
        assertTrue(json.find());
        return new float[] {Float.parseFloat(json.group(1)), Float.parseFloat(json.group(2)),
                Float.parseFloat(json.group(3))};
    }

    /** The start orientation, Y = PI, reads as X = PI, Y = 0, Z = PI. */
    private static void assertStartOrientation() throws IOException {
        float[] angles = angles();
        // abs() because PI and -PI are the same angle.
        assertEquals(Math.PI, Math.abs(angles[0]), 1e-6);
        assertEquals(0, angles[1], 1e-6);
        assertEquals(Math.PI, Math.abs(angles[2]), 1e-6);
    }

    /** The listener sees a stop only after its 1 s accept timeout. */
    private static boolean awaitPortFree() throws InterruptedException {
        // Tries to bind 8080 every 100 ms, up to 50 times, about 5 s; try-with-resources closes a
        // successful probe at once.
        for (int i = 0; i < 50; i++) {
            try (ServerSocket probe = new ServerSocket(8080)) {
                return true;
            } catch (IOException taken) {
                Thread.sleep(100);
            }
        }
        return false;
    }
}
