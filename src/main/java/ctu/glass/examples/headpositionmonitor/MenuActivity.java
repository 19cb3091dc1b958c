/*
 * Runs the sensor monitor screen. onCreate builds four SensorRecord objects sharing one pair of
 * coefficient arrays, a GyroIntegrator, a MonitorServer, a SensorReader and two worker threads.
 * The processor thread, built with a 50 ms delay, stamps and loads the reader's accelerometer,
 * magnetometer, gyroscope and orientation values into the records and processes them. It then
 * feeds the gyro record's VALUE_RAW entries to the integrator. The web thread, built with a 70 ms
 * delay, copies the integrator's three angles into the server. A main-thread handler redraws the
 * reader values every 500 ms; onPause stops the redraw, the threads and the server, and onResume
 * starts fresh ones.
 */
package ctu.glass.examples.headpositionmonitor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import java.sql.Timestamp;

/**
 * An {@link android.app.Activity} showing a menu.
 */
public class MenuActivity extends Activity {

    /**
     * Delays in milliseconds for the web thread, the processor thread and the screen refresh.
     */
    private static final long SERVER_UPDATE_DELAY = 70;
    private static final long VALUES_PROCESSING_DELAY = 50;
    private static final long DISPLAY_UPDATE_DELAY = 500;

    /**
     * The same two arrays are passed to all four records built in onCreate.
     */
    private static final float[] filterA = {1f,-3.7291f,5.2235f,-3.2569f,0.762577f};
    private static final float[] filterB = {6.3275e-06f,2.53101e-05f,3.79652e-05f,2.53101e-05f,6.3275e-06f};

    private final Handler mUpdateDisplayHandler = new Handler();

    /**
     * These field instances serve the first start from onCreate; onResume replaces them after a
     * pause.
     */
    private WebUpdaterThread mUpdateWebThread = new WebUpdaterThread();

    private SensorProcessorThread mSensorProcessorThread = new SensorProcessorThread();

    /**
     * Written by the processor thread each cycle and read by the display runnable on the main
     * thread.
     */
    private Timestamp mTimestamp;
    private SensorReader mSensorReader;

    private TextView mTVAccX;
    private TextView mTVAccY;
    private TextView mTVAccZ;
    private TextView mTVGyrX;
    private TextView mTVGyrY;
    private TextView mTVGyrZ;
    private TextView mTVMagX;
    private TextView mTVMagY;
    private TextView mTVMagZ;
    private TextView mTVTimestamp;
    private TextView mTVOrX;
    private TextView mTVOrY;
    private TextView mTVOrZ;

    private MonitorServer mMonitorServer;

    private SensorRecord mAccelRec;
    private SensorRecord mGyroRec;
    private SensorRecord mMagRec;
    private SensorRecord mOrientRec;

    private GyroIntegrator mGyroIntegrator;

    private void updateTimeStamp() {
        mTimestamp = new Timestamp(System.currentTimeMillis());
    }

    // Refresh of the text fields with sensor values
    private final Runnable mUpdateTextRunnable = new Runnable() {
        private float[] values = new float[3];
        @Override
        public void run() {

            // The screen shows the reader's current values directly, not the values held in the
            // records.
            values = mSensorReader.getAccelValues();
            mTVAccX.setText(Float.toString(values[0]));
            mTVAccY.setText(Float.toString(values[1]));
            mTVAccZ.setText(Float.toString(values[2]));

            values = mSensorReader.getGyroValues();
            mTVGyrX.setText(Float.toString(values[0]));
            mTVGyrY.setText(Float.toString(values[1]));
            mTVGyrZ.setText(Float.toString(values[2]));

            values = mSensorReader.getMagValues();
            mTVMagX.setText(Float.toString(values[0]));
            mTVMagY.setText(Float.toString(values[1]));
            mTVMagZ.setText(Float.toString(values[2]));

            values = mSensorReader.getOrientationValues();
            mTVOrX.setText(Float.toString(values[0]));
            mTVOrY.setText(Float.toString(values[1]));
            mTVOrZ.setText(Float.toString(values[2]));

            mTVTimestamp.setText(mTimestamp.toString());
            // Reposting itself keeps a 500 ms refresh chain going until onPause removes it.
            mUpdateDisplayHandler.postDelayed(mUpdateTextRunnable, DISPLAY_UPDATE_DELAY);
        }
    };

   @Override
    public void onResume(){
        // Posted on every resume and removed in every pause, so only one refresh chain runs at a
        // time.
        mUpdateDisplayHandler.post(mUpdateTextRunnable);
        // A thread ended by onPause cannot start again, so new threads and a new server take over.
        if (!mSensorProcessorThread.isRunning()) {
            mMonitorServer = new MonitorServer();
            mSensorProcessorThread = new SensorProcessorThread();
            mUpdateWebThread = new WebUpdaterThread();
            mSensorProcessorThread.start();
            mUpdateWebThread.start();
        }
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_menu);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // mTimestamp is set before the display runnable or the processor thread can read it, since
        // the runnable calls toString on it.
        updateTimeStamp();

        mAccelRec = new SensorRecord( filterA, filterB );
        mGyroRec = new SensorRecord( filterA, filterB );
        mMagRec = new SensorRecord( filterA, filterB );
        mOrientRec = new SensorRecord( filterA, filterB );
        mGyroIntegrator = new GyroIntegrator();

        mTVAccX = findViewById(R.id.accel_x_value);
        mTVAccY = findViewById(R.id.accel_y_value);
        mTVAccZ = findViewById(R.id.accel_z_value);

        mTVGyrX = findViewById(R.id.gyro_x_value);
        mTVGyrY = findViewById(R.id.gyro_y_value);
        mTVGyrZ = findViewById(R.id.gyro_z_value);

        mTVMagX = findViewById(R.id.magneto_x_value);
        mTVMagY = findViewById(R.id.magneto_y_value);
        mTVMagZ = findViewById(R.id.magneto_z_value);

        mTVOrX = findViewById(R.id.position_azimuth);
        mTVOrY = findViewById(R.id.position_pitch);
        mTVOrZ = findViewById(R.id.position_roll);

        mTVTimestamp = findViewById(R.id.Timestamp);

        // The server, reader, records and integrator are all created before the threads start
        // below, because both thread bodies use them from their first run.
        mMonitorServer = new MonitorServer();

        mSensorReader = new SensorReader ( this.getApplicationContext() );

        // The worker threads are started here, are terminated and joined in onPause, and are
        // started anew in onResume.
        mSensorProcessorThread.start();
        mUpdateWebThread.start();

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try
        {
            // The refresh chain is removed first, so the screen stops updating before the workers
            // are stopped.
            mUpdateDisplayHandler.removeCallbacks(mUpdateTextRunnable);

            // Each thread is joined right after terminate, so it has left its body before the next
            // step. The server is stopped only after the web thread, which writes to it, has
            // ended. The joins block the main thread until then.
            mSensorProcessorThread.terminate();
            mSensorProcessorThread.join();

            mUpdateWebThread.terminate();
            mUpdateWebThread.join();

            mMonitorServer.stop();

        }catch(InterruptedException e){
            // An interrupt during either join skips the remaining steps of the try block.
            System.err.println("Main activity has been interrupted while waiting for threads termination.");
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_val = false;
        switch (item.getItemId()) {
            case R.id.action_calibrate:
                // Resets the integrator to its start pose; because the method is synchronized, it
                // cannot interleave with an update on the processor thread.
                mGyroIntegrator.calibrate();
                ret_val = true;
                break;
            case R.id.action_stop:
                // Finishing the activity passes through onPause, which ends the threads and the
                // server.
                this.finish();
                ret_val = true;
                break;
            default:
                ret_val = super.onOptionsItemSelected(item);
                break;
        }

        return ret_val;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        Log.d("MenuActivity", "Key pressed " + Integer.toString(keycode));
        boolean ret_val = false;

        switch ( keycode ){
            // The centre key opens this activity's options menu; other keys keep their default
            // handling.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                this.openOptionsMenu();
                ret_val = true;
                break;
            default:
                ret_val = super.onKeyDown(keycode, event);
                break;
        }

        return ret_val;
    }

    private class SensorProcessorThread extends Utils.StoppableSleepeThread {
        /**
         * An actualRunTime of 0 marks the first run; expectedRuntime is the time the next run is
         * aimed at.
         */
        private long actualRunTime = 0;
        private long expectedRuntime = actualRunTime + VALUES_PROCESSING_DELAY;

        public SensorProcessorThread () {

            super( "Sensor processor", VALUES_PROCESSING_DELAY );
        }

        @Override
        public void runInit() { }

        @Override
        public void runTrail() {}

        @Override
        public void runBody() {

            if ( actualRunTime == 0 ) {
                actualRunTime = System.currentTimeMillis();
                expectedRuntime = actualRunTime;
            }
            else
                actualRunTime = System.currentTimeMillis();

            // The sleep is shortened by how late this run started, to hold a steady period.
            // Example: expected 1000, run starts at 1012, sleep 50 - 12 = 38, next target 1050. A
            // run 60 ms late gives -10, which goes to setSleepTime as is while the target becomes
            // the current time.
            long sleepTime = VALUES_PROCESSING_DELAY - ( actualRunTime - expectedRuntime );

            // One timestamp per cycle is given to all four records, so they carry the same time.
            updateTimeStamp();

            // input
            mAccelRec.setTimestamp( mTimestamp.getTime() );
            mMagRec.setTimestamp( mTimestamp.getTime() );
            mGyroRec.setTimestamp( mTimestamp.getTime() );
            mOrientRec.setTimestamp( mTimestamp.getTime() );

            mAccelRec.setValues( mSensorReader.getAccelValues() );
            mMagRec.setValues( mSensorReader.getMagValues() );
            mGyroRec.setValues( mSensorReader.getGyroValues() );
            mOrientRec.setValues( mSensorReader.getOrientationValues() );

            mAccelRec.processValues();
            mMagRec.processValues();
            mGyroRec.processValues();
            mOrientRec.processValues();

            // The integrator times its step with its own clock, not with the records' timestamp.
            mGyroIntegrator.calculateRotation(
                    mGyroRec.getValue(0, SensorRecord.VALUE_RAW),
                    mGyroRec.getValue(1, SensorRecord.VALUE_RAW),
                    mGyroRec.getValue(2, SensorRecord.VALUE_RAW));

            expectedRuntime = actualRunTime + ( sleepTime > 0 ? sleepTime : 0 );

            setSleepTime( sleepTime );
        }
    }

    /**
     * Only writes to the server, reading the integrator through getters that take no lock.
     */
    private class WebUpdaterThread extends Utils.StoppableSleepeThread {
        public WebUpdaterThread() {
            // Built with the 70 ms server update delay.
            super("Web updater", SERVER_UPDATE_DELAY );
        }

        @Override
        public void runInit() {}

        @Override
        public void runTrail() {}

        @Override
        public void runBody() {

            // The X, Y and Z angles go into the server's orientation slots, narrowed to float.
            mMonitorServer.setValue(MonitorServer.ValueType.ORIENTATION_X, (float)mGyroIntegrator.getXRot());
            mMonitorServer.setValue(MonitorServer.ValueType.ORIENTATION_Y, (float)mGyroIntegrator.getYRot());
            mMonitorServer.setValue(MonitorServer.ValueType.ORIENTATION_Z, (float)mGyroIntegrator.getZRot());
        }
    }
}
