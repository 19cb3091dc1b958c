/*
 * Stand-in for the head-worn device: its launcher, its sensors, its touchpad and its storage card.
 * It is not the device and rebuilds none of it; it only lets the real MenuActivity run here, under
 * Robolectric, as the device would run it. Started by the README's start command; no test runs it.
 */
package ctu.glass.examples.headpositionmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

@RunWith(RobolectricTestRunner.class)
public class HeadWornDevice {
    private static final String VOICE_TRIGGER = "com.google.android.glass.action.VOICE_TRIGGER";
    private static final String USAGE =
            "commands: accel X Y Z | gyro X Y Z | mag X Y Z | tap | calibrate | stop";

    private Activity mActivity;

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("device.storage", "target/device-storage")).getAbsoluteFile();
        File webRoot = new File(storage, "webserver/sensormonitor");
        webRoot.mkdirs();
        // External storage here is a local folder (the device.storage property, else
        // target/device-storage) instead of the device's card, so files the activity writes end up
        // in that folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        System.out.println("Web files are served from " + webRoot);
        // a touchpad, no menu key: a tap opens the options menu from the action bar
        ShadowViewConfiguration.setHasPermanentMenuKey(false);

        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Map<String, Sensor> sensors = new LinkedHashMap<>();
        sensors.put("accel", ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.put("gyro", ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        sensors.put("mag", ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        for (Sensor sensor : sensors.values()) {
            shadowOf(sensorManager).addSensor(sensor);
        }

        // the voice trigger starts whichever activity the manifest declares for it
        Intent trigger = new Intent(VOICE_TRIGGER);
        ActivityInfo info = context.getPackageManager().resolveActivity(trigger, 0).activityInfo;
        trigger.setClassName(info.packageName, info.name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), trigger).setup();
        mActivity = controller.get();
        System.out.println(USAGE);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!mActivity.isFinishing() && (line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                if (sensors.containsKey(words[0]) && words.length == 4) {
                    float[] values = {Float.parseFloat(words[1]), Float.parseFloat(words[2]),
                            Float.parseFloat(words[3])};
                    // Sensor events reach listeners only when an input line names a sensor with
                    // exactly three numbers, whereas the device's sensors keep reporting on their
                    // own at the rate each listener registered for.
                    shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                            .setSensor(sensors.get(words[0])).setValues(values).build());
                } else if (words[0].equals("tap")) {
                    ListView menu = tap();
                    for (int i = 0; i < menu.getCount(); i++) {
                        System.out.println("menu: " + ((MenuItem) menu.getItemAtPosition(i)).getTitle());
                    }
                } else if (words[0].equals("calibrate")) {
                    choose(R.id.action_calibrate);
                } else if (words[0].equals("stop")) {
                    choose(R.id.action_stop);
                } else {
                    System.out.println(USAGE);
                }
            } catch (NumberFormatException e) {
                System.out.println(USAGE);
            }
            Thread.sleep(500);
            // The main looper's clock moves only 500 ms per input line, so work the activity posts
            // advances in these steps rather than with the wall clock as on the device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            printScreen();
        }
        controller.pause().stop().destroy();
    }

    /** The touchpad's tap; returns the list of the options menu, open on the screen. */
    private ListView tap() {
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = Shadow.<ShadowWindowManagerImpl>extract(mActivity.getWindowManager()).getViews();
        View menu = windows.get(windows.size() - 1);
        while (!(menu instanceof ListView)) {
            menu = ((ViewGroup) menu).getChildAt(0);
        }
        return (ListView) menu;
    }

    /** Taps the options menu's item with that id, opening the menu first as the wearer would. */
    private void choose(int id) {
        ListView menu = tap();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == id) {
                menu.performItemClick(null, i, id);
            }
        }
    }

    /** The sensor table, a row of four cells a line. */
    private void printScreen() {
        ViewGroup table = mActivity.findViewById(R.id.gridLayout1);
        StringBuilder screen = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            screen.append(String.format("%-16s", ((TextView) table.getChildAt(i)).getText()));
            if (i % 4 == 3) {
                screen.append('\n');
            }
        }
        System.out.println(screen.toString().replaceAll(" +\n", "\n").trim() + "\n");
    }
}
