/*
 * Listens to the accelerometer, gyroscope and magnetometer, keeps the latest three-axis reading of
 * each, and derives azimuth, pitch and roll from the accelerometer and magnetometer pair.
 * Registration happens in the constructor, so readings flow as soon as the view is created, and
 * stop() unregisters all three sensors at once. Each event replaces a record array instead of
 * writing into it, so callers must call a getter again to see newer values.
 */
package ctu.glass.examples.headpositionmonitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import java.util.Arrays;

public class SensorReader extends View implements SensorEventListener {

    private SensorManager mSensorManager;
    /**
     * All four records are zero arrays until the first event from the matching sensor arrives.
     */
    private float[] mAccelerometerRecord, mGyroscopeRecord, mMagnetometerRecord, mOrientationRecord;

    public SensorReader(Context context) {
		super(context);
		mAccelerometerRecord = new float [3];
		mGyroscopeRecord = new float [3];
		mMagnetometerRecord = new float [3];
		mOrientationRecord = new float [3];
		
		mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

		start();	
	}
	
	public void start() {
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    	mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
    	mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}
	
	public float [] getAccelValues() { return mAccelerometerRecord; }
	public float [] getGyroValues() { return mGyroscopeRecord; }
	public float [] getMagValues() { return mMagnetometerRecord; }
	public float [] getOrientationValues() { return mOrientationRecord; }
	
	/**
	 * Builds the rotation matrix from gravity and magnetic field, then fills output with azimuth,
	 * pitch and roll in radians; the inclination matrix is not needed, so null is passed.
	 */
	private void computeOrientation(float [] gravity, float [] magnetic, float [] output) {
		float[] R = new float[9];
        SensorManager.getRotationMatrix(R, null, gravity, magnetic);
       
        SensorManager.getOrientation(R, output);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// A fresh array on each event, so an orientation array handed out earlier keeps its old
		// values.
		float [] recValues = new float[3];

        
    	switch (sensorEvent.sensor.getType()) { 
    	case Sensor.TYPE_ACCELEROMETER: {
    		// Only the first three components are kept, even if the event carries more.
    		mAccelerometerRecord = Arrays.copyOf(sensorEvent.values, 3);
    		// Orientation is recomputed on both accelerometer and magnetometer events, each time
    		// using the latest stored reading of the other sensor.
    		computeOrientation(mAccelerometerRecord, mMagnetometerRecord, recValues);
    		mOrientationRecord = recValues;
    	} break;
      	case Sensor.TYPE_GYROSCOPE: {
      		mGyroscopeRecord = Arrays.copyOf(sensorEvent.values, 3);
      	} break; 
      	     
      	case Sensor.TYPE_MAGNETIC_FIELD: {
      		mMagnetometerRecord = Arrays.copyOf(sensorEvent.values, 3);
      		computeOrientation(mAccelerometerRecord, mMagnetometerRecord, recValues);
    		mOrientationRecord = recValues;
      	} break;
      }     	
    }		
}
