/*
 * Holds one three-axis sensor reading with its accuracy and timestamp, and runs each axis through
 * a recursive (IIR) filter with five coefficient pairs. setValues or setValuesAtTime only stores
 * the raw sample; processValues must be called afterwards to push it through the filter, after
 * which getValue(axis, true) returns the newest filtered output. Each axis keeps its last five
 * inputs and last five outputs in circular buffers, and all six buffers start filled with 1.0.
 */
package ctu.glass.examples.headpositionmonitor;

public class SensorRecord {
	/**
	 * Pass one of these as the filtered flag of getValue.
	 */
	public static boolean VALUE_RAW = false;
	public static boolean VALUE_FILTERED = true;

	private int mAccuracy;
	private long mTimeStamp;
	private float [] mLastValue;
	/**
	 * Feedback coefficients; index 0 is never read, so the filter treats it as a leading 1.
	 */
	private float [] mFilterA;
	/**
	 * Feedforward coefficients, applied to the newest input at index 0 and to the four inputs
	 * before it.
	 */
	private float [] mFilterB;
    private Utils.CircularBuffer mXInputs;
    private Utils.CircularBuffer mYInputs;
    private Utils.CircularBuffer mZInputs;
	private Utils.CircularBuffer mXResults;
	private Utils.CircularBuffer mYResults;
	private Utils.CircularBuffer mZResults;
	private final static int FILTER_LENGTH = 5;  

	public SensorRecord(float [] order_a, float [] order_b) {
		// Both coefficient arrays must have exactly FILTER_LENGTH entries. They are copied element
		// by element, so later changes by the caller do not affect the filter.
		if ((order_a == null) || (order_b == null) || (order_a.length != FILTER_LENGTH) || (order_b.length != FILTER_LENGTH)) {
			throw new IllegalArgumentException("Wrong filter parameters.");
		}		
		mFilterA = new float[FILTER_LENGTH];
		mFilterB = new float[FILTER_LENGTH];
		for (int i = 0; i < FILTER_LENGTH; i++) {
			mFilterA[i] = order_a[i];
			mFilterB[i] = order_b[i];
		}
		
		mAccuracy = 0;
		mXResults = new Utils.CircularBuffer(FILTER_LENGTH);
		mYResults = new Utils.CircularBuffer(FILTER_LENGTH);
		mZResults = new Utils.CircularBuffer(FILTER_LENGTH);
		mXInputs = new Utils.CircularBuffer(FILTER_LENGTH);
		mYInputs = new Utils.CircularBuffer(FILTER_LENGTH);
		mZInputs = new Utils.CircularBuffer(FILTER_LENGTH);
		// The prefilled history acts as if input and output had both been 1.0 for five steps, so
		// early outputs are pulled toward 1.0 rather than 0.
		for (int i = 0; i < FILTER_LENGTH; i++) {
			mXInputs.add(1.0f);
			mYInputs.add(1.0f);
			mZInputs.add(1.0f);
			mXResults.add(1.0f);
			mYResults.add(1.0f);
			mZResults.add(1.0f);			
		}
		mTimeStamp = 0;
		mLastValue = new float [3];
	}
	
	public void setAccuracy(int accuracy) { mAccuracy = accuracy; }
	public void setTimestamp(long timestamp) { mTimeStamp = timestamp; }
	
	/**
	 * Only the first three elements are read; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setValues(float values[]) {
		mLastValue[0] = values[0];
		mLastValue[1] = values[1];
		mLastValue[2] = values[2];
	}
	
	public void processValues() {
		mXInputs.add(mLastValue[0]);
		mYInputs.add(mLastValue[1]);
		mZInputs.add(mLastValue[2]);
		// After the add, index FILTER_LENGTH-1 holds the current input x[n] and index 4-i holds
		// x[n-i]; the result buffers are not yet updated, so their index 5-i holds y[n-i].
		final float [] xInputVector = mXInputs.getArray();
		final float [] yInputVector = mYInputs.getArray();
		final float [] zInputVector = mZInputs.getArray();
		final float [] xResultVector = mXResults.getArray();
		final float [] yResultVector = mYResults.getArray();
		final float [] zResultVector = mZResults.getArray();
		
		// Computes y[n] = b0*x[n] + the sum over i = 1..4 of (b_i*x[n-i] - a_i*y[n-i]). With every
		// b equal to 0.2 and every a after index 0 equal to zero, a first input of 6 gives
		// 0.2*(6+1+1+1+1) = 2.0.
		double xAverageVal = xInputVector[FILTER_LENGTH-1] * mFilterB[0];
		double yAverageVal = yInputVector[FILTER_LENGTH-1] * mFilterB[0];
		double zAverageVal = zInputVector[FILTER_LENGTH-1] * mFilterB[0];
		for (int i = 1; i < FILTER_LENGTH; i++) {
			xAverageVal += xInputVector[FILTER_LENGTH-1-i] * mFilterB[i] - xResultVector[FILTER_LENGTH-i] * mFilterA[i];
			yAverageVal += yInputVector[FILTER_LENGTH-1-i] * mFilterB[i] - yResultVector[FILTER_LENGTH-i] * mFilterA[i];
			zAverageVal += zInputVector[FILTER_LENGTH-1-i] * mFilterB[i] - zResultVector[FILTER_LENGTH-i] * mFilterA[i];
		}
		
		mXResults.add((float) xAverageVal);
		mYResults.add((float) yAverageVal);
		mZResults.add((float) zAverageVal);
	}
	
	public void setValuesAtTime(float values[], long timestamp) {
		setTimestamp(timestamp);
		setValues(values);
	}
	
	public float getValue(int axis, boolean filtered) {
		switch (axis) {
		// A filtered read returns the last processValues output, so it lags setValues until
		// processValues runs.
		case 0: return (filtered) ? mXResults.getArray()[FILTER_LENGTH - 1] : mLastValue[0];
		case 1: return (filtered) ? mYResults.getArray()[FILTER_LENGTH - 1] : mLastValue[1];
		case 2: return (filtered) ? mZResults.getArray()[FILTER_LENGTH - 1] : mLastValue[2];
		// Any axis other than 0, 1 or 2 reads as 0.
		default: return 0.0f;
		}
	}
	
	public long getTimestamp() { return mTimeStamp; }
	public int getAccuracy() { return mAccuracy; }
}
