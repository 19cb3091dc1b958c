/*
 * Checks GyroIntegrator through calibrate, calculateRotation and the three getters. Calibrate must
 * reset the angles to the start orientation. A step must turn by rate times the seconds since
 * calibrate. Zero rates must leave a gimbal-locked orientation as it is, and that test sets
 * private fields by reflection.
 */
package ctu.glass.examples.headpositionmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class GyroIntegratorTest {

    @Test
    public void calibrateRestartsFromStartOrientation() throws Exception {
        GyroIntegrator integrator = new GyroIntegrator();
        integrator.calculateRotation(0f, 3f, 0f);
        Thread.sleep(20);
        integrator.calculateRotation(0f, 3f, 0f);
        integrator.calibrate();
        // A delta of zero means calibrate must set the exact start values, not values left over
        // from the two earlier steps.
        assertEquals(0, integrator.getXRot(), 0);
        assertEquals(Math.PI, integrator.getYRot(), 0);
        assertEquals(0, integrator.getZRot(), 0);
    }

    @Test
    public void stepTurnsByRateTimesElapsedSeconds() throws Exception {
        GyroIntegrator integrator = new GyroIntegrator();
        // The clock readings bound the step's interval: at least from calibrate's end to the
        // step's start, at most from before calibrate to after the step. With a 100 ms sleep at 2
        // rad/s, that is at least 0.2 rad.
        long before = System.currentTimeMillis();
        integrator.calibrate();
        long calibrated = System.currentTimeMillis();
        Thread.sleep(100);
        long stepping = System.currentTimeMillis();
        integrator.calculateRotation(2f, 0f, 0f);
        long stepped = System.currentTimeMillis();
        // Y = PI turned about x by a reads as X = a - PI, Y = 0, Z = PI
        double turned = integrator.getXRot() + Math.PI;
        assertTrue("turned " + turned, turned >= 2 * (stepping - calibrated) * 0.001 - 1e-6
                && turned <= 2 * (stepped - before) * 0.001 + 1e-6);
        assertEquals(0, integrator.getYRot(), 1e-9);
        assertEquals(Math.PI, integrator.getZRot(), 1e-9);
    }

    @Test
    public void stillHeadKeepsXAtGimbalLock() throws Exception {
        for (double y : new double[] {Math.PI / 2, -Math.PI / 2}) {
            GyroIntegrator integrator = new GyroIntegrator();
            set(integrator, "mRotationX", 0.3);
            set(integrator, "mRotationY", y);
            integrator.calculateRotation(0f, 0f, 0f);
            assertEquals(0.3, integrator.getXRot(), 1e-6);
            assertEquals(y, integrator.getYRot(), 0);
            assertEquals(0, integrator.getZRot(), 0);
        }
    }

    /**
     * A renamed field makes getDeclaredField throw NoSuchFieldException, so the test fails instead
     * of passing silently.
     */
    private static void set(GyroIntegrator integrator, String name, double value) throws Exception {
        Field field = GyroIntegrator.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setDouble(integrator, value);
    }
}
