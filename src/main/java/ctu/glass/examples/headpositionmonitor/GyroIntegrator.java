/*
 * Tracks head orientation as three Euler angles in radians by integrating gyroscope rates over the
 * wall-clock time between calls. calibrate sets the angles to the start pose and restarts the
 * clock. Each calculateRotation call turns the rates into angle increments for the elapsed
 * interval and combines them with the previous angles in a 3x3 rotation matrix written out term by
 * term. It then reads new angles back from that matrix. Both methods change the shared angle and
 * time fields and are synchronized, so a calibrate from another thread cannot land in the middle
 * of an update.
 */
package ctu.glass.examples.headpositionmonitor;

    public class GyroIntegrator {
        /**
         * mActualTime and mLastTime are wall-clock milliseconds; their difference is the length of
         * one integration step.
         */
        private long mActualTime;
        private long mLastTime;
        private double mRotationX;
        private double mRotationY;
        private double mRotationZ;
        /**
         * Converts the millisecond difference to seconds; the product is a float, so 50 ms becomes
         * about 0.05.
         */
        private static final float MS2S = 0.001f;

        public GyroIntegrator() {
            calibrate();
        }

        /**
         * Resetting mLastTime together with the angles stops the next update from integrating the
         * whole time since the previous update into the new start pose.
         */
        public synchronized void calibrate() {
            mRotationZ = 0.;
            mRotationX = 0.;
            // The starting orientation is X = 0, Y = PI, Z = 0.
            mRotationY = Math.PI;
            mActualTime = System.currentTimeMillis();
            mLastTime = mActualTime;
        }

        /**
         * These getters take no lock and return the latest stored angle, either a fixed start
         * value or one produced by asin or atan2.
         */
        public double getXRot() {
            return mRotationX;
        }

        public double getYRot() {
            return mRotationY;
        }

        public double getZRot() {
            return mRotationZ;
        }

        /**
         * The step is the real time since the last call or calibrate, so a long gap multiplies the
         * given rates by that whole gap. Two calls within the same millisecond give a zero step,
         * and the angles are only re-extracted from the matrix.
         */
        public synchronized void calculateRotation(float x, float y, float z) {
            double oldRotX = mRotationX;
            double oldRotY = mRotationY;
            double oldRotZ = mRotationZ;

            mActualTime = System.currentTimeMillis();

            // Example: 50 ms since mLastTime gives about 0.05 s, and a rate of 2 on x then gives
            // dx of about 0.1.
            double timeInterval = (mActualTime - mLastTime) * MS2S;

            double dx = x * timeInterval;
            double dy = y * timeInterval;
            double dz = z * timeInterval;

            // Seven of the nine matrix entries are written out, exactly the ones the angle
            // extraction below reads. Each one combines sines and cosines of the old angles and
            // the step increments.
            double rotMat00 = (
                    (-1) * Math.sin(dy) * (
                            Math.sin(oldRotX) * Math.sin(oldRotZ)
                                    + Math.cos(oldRotX) * Math.cos(oldRotZ) * Math.sin(oldRotY))
                            - Math.cos(dy) * Math.sin(dz) * (
                                    Math.cos(oldRotX) * Math.sin(oldRotZ)
                                            - Math.cos(oldRotZ) * Math.sin(oldRotX) * Math.sin(oldRotY))
                            + Math.cos(oldRotY) * Math.cos(oldRotZ) * Math.cos(dy) * Math.cos(dz)
            );

            double rotMat10 = (
                    (-1) * (
                            Math.cos(oldRotX) * Math.sin(oldRotZ)
                                    - Math.cos(oldRotZ) * Math.sin(oldRotX) * Math.sin(oldRotY))
                            * (Math.cos(dx) * Math.cos(dz) + Math.sin(dx) * Math.sin(dy) * Math.sin(dz)
                    )
                            - Math.cos(oldRotY) * Math.cos(oldRotZ) * (
                            Math.cos(dx) * Math.sin(dz) - Math.cos(dz) * Math.sin(dx) * Math.sin(dy)
                    )
                            + Math.cos(dy) * Math.sin(dx) * (
                            Math.sin(oldRotX) * Math.sin(oldRotZ) + Math.cos(oldRotX) * Math.cos(oldRotZ) * Math.sin(oldRotY)
                    )
            );

            double rotMat01 = (
                    Math.sin(dy) * (
                            Math.cos(oldRotZ) * Math.sin(oldRotX) - Math.cos(oldRotX) * Math.sin(oldRotY) * Math.sin(oldRotZ))
                            + Math.cos(dy) * Math.sin(dz) * (
                            Math.cos(oldRotX) * Math.cos(oldRotZ) + Math.sin(oldRotX) * Math.sin(oldRotY) * Math.sin(oldRotZ)
                    )
                            + Math.cos(oldRotY) * Math.cos(dy) * Math.cos(dz) * Math.sin(oldRotZ)
            );

            double rotMat11 = (
                    (
                            Math.cos(oldRotX) * Math.cos(oldRotZ) + Math.sin(oldRotX) * Math.sin(oldRotY) * Math.sin(oldRotZ))
                            * (Math.cos(dx) * Math.cos(dz) + Math.sin(dx) * Math.sin(dy) * Math.sin(dz)
                    )
                            - Math.cos(dy) * Math.sin(dx) * (
                            Math.cos(oldRotZ) * Math.sin(oldRotX) - Math.cos(oldRotX) * Math.sin(oldRotY) * Math.sin(oldRotZ))
                            - Math.cos(oldRotY) * Math.sin(oldRotZ) * (
                            Math.cos(dx) * Math.sin(dz) - Math.cos(dz) * Math.sin(dx) * Math.sin(dy)
                    )
            );

            double rotMat20 = (
                    (-1) * Math.cos(oldRotX) * Math.cos(oldRotY) * Math.sin(dy)
                            - Math.cos(dy) * Math.cos(dz) * Math.sin(oldRotY)
                            + Math.cos(oldRotY) * Math.cos(dy) * Math.sin(oldRotX) * Math.sin(dz)
            );

            double rotMat21 = (
                    Math.sin(oldRotY) * (Math.cos(dx) * Math.sin(dz) - Math.cos(dz) * Math.sin(dx) * Math.sin(dy))
                            + Math.cos(oldRotY) * Math.sin(oldRotX) * (
                            Math.cos(dx) * Math.cos(dz) + Math.sin(dx) * Math.sin(dy) * Math.sin(dz))
                            + Math.cos(oldRotX) * Math.cos(oldRotY) * Math.cos(dy) * Math.sin(dx)
            );

            double rotMat22 = (
                    (-1) * Math.sin(oldRotY) *
                            (Math.sin(dx) * Math.sin(dz) + Math.cos(dx) * Math.cos(dz) * Math.sin(dy))
                            - Math.cos(oldRotY) * Math.sin(oldRotX) * (
                            Math.cos(dz) * Math.sin(dx) - Math.cos(dx) * Math.sin(dy) * Math.sin(dz))
                            + Math.cos(oldRotX) * Math.cos(oldRotY) * Math.cos(dx) * Math.cos(dy)
            );

            // Check for Gimbal lock
            if (rotMat20 < -0.999999) {
                // When rotMat20 is within 1e-6 of -1, Y is pinned to PI/2 and Z to 0, and X alone
                // takes the combined rotation from rotMat10 and rotMat11. asin(0.999999) is only
                // about 0.0014 rad short of PI/2, so the cut-off sits that close to the pole.
                mRotationX = Math.atan2(rotMat10, rotMat11);
                mRotationY = Math.PI / 2;
                mRotationZ = 0.;
            } else if (rotMat20 > 0.999999) {
                // At the opposite pole near +1, Y is pinned to -PI/2 and rotMat10 is negated for
                // the X angle.
                mRotationX = Math.atan2(-rotMat10, rotMat11);
                mRotationY = -Math.PI / 2;
                mRotationZ = 0.;
            } else {
                // In the regular case asin limits Y to [-PI/2, PI/2]. Example: right after
                // calibrate, with zero rates, the matrix reads back as X = PI, Y about 0, Z = PI
                // instead of 0, PI, 0, the same orientation in another form.
                mRotationX = Math.atan2(rotMat21, rotMat22);
                mRotationY = Math.asin(-rotMat20);
                mRotationZ = Math.atan2(rotMat01, rotMat00);
            }

            // Advancing mLastTime only after the update makes the next step start where this one
            // ended.
            mLastTime = mActualTime;
        }
    }
