/*
 * Checks SensorRecord's per-axis filter, built from two five-coefficient arrays with every input
 * and output history starting at 1. Also checks Utils.CircularBuffer, a fixed-size buffer returned
 * oldest first.
 */
package ctu.glass.examples.headpositionmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SensorRecordTest {

    @Test
    public void filterFollowsDifferenceEquationFromHistoriesOfOne() {
        // y[n] = x[n] + 2 x[n-1] + 3 x[n-4] - 0.5 y[n-1] - 0.25 y[n-4]
        SensorRecord record = new SensorRecord(new float[] {1f, 0.5f, 0f, 0f, 0.25f},
                new float[] {1f, 2f, 0f, 0f, 3f});
        record.setValues(new float[] {4f, -4f, 0f});
        assertEquals(4f, record.getValue(0, SensorRecord.VALUE_RAW), 0f);
        // setValues changes only the raw value; the filtered one keeps its starting 1 until
        // processValues.
        assertEquals(1f, record.getValue(0, SensorRecord.VALUE_FILTERED), 0f);

        record.processValues();
        // With all histories at 1: 4 + 2 + 3 - 0.5 - 0.25 = 8.25; axis 1 is filtered on its own,
        // giving 0.25.
        assertEquals(4f + 2f + 3f - 0.5f - 0.25f, record.getValue(0, SensorRecord.VALUE_FILTERED), 1e-6f);
        assertEquals(-4f + 2f + 3f - 0.5f - 0.25f, record.getValue(1, SensorRecord.VALUE_FILTERED), 1e-6f);
        record.setValues(new float[] {2f, 0f, 0f});
        record.processValues();
        // Now x[n-1] is 4, x[n-4] and y[n-4] still 1, y[n-1] 8.25: 2 + 8 + 3 - 4.125 - 0.25 =
        // 8.625.
        assertEquals(2f + 8f + 3f - 0.5f * 8.25f - 0.25f, record.getValue(0, SensorRecord.VALUE_FILTERED), 1e-6f);
        assertEquals(2f, record.getValue(0, SensorRecord.VALUE_RAW), 0f);
        assertEquals(0f, record.getValue(3, SensorRecord.VALUE_FILTERED), 0f);
    }

    @Test
    public void filterNeedsFiveCoefficientsEach() {
        float[] five = {1f, 0f, 0f, 0f, 0f};
        // A null array or one not five long is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new SensorRecord(null, five));
        assertThrows(IllegalArgumentException.class, () -> new SensorRecord(five, new float[4]));
    }

    @Test
    public void circularBufferKeepsOldestFirstAndOverwritesWhenFull() {
        Utils.CircularBuffer buffer = new Utils.CircularBuffer(5);
        buffer.add(1f);
        buffer.add(2f);
        assertArrayEquals(new float[] {1f, 2f, 0f, 0f, 0f}, buffer.getArray(), 0f);
        for (int i = 3; i <= 7; i++) {
            buffer.add(i);
        }
        // Adding 1 to 7 to five slots overwrites 1 and 2, and getArray still starts from the
        // oldest.
        assertArrayEquals(new float[] {3f, 4f, 5f, 6f, 7f}, buffer.getArray(), 0f);
    }
}
