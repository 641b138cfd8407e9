/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees and hands it to
 * a HeadingListener. Each reading is smoothed by a low-pass filter into gravity or geomagnetic.
 * The two vectors are combined into a rotation matrix and an orientation, and the azimuth is
 * converted from radians and corrected by geomagneticField's declination. A heading is sent only
 * when more than 250 ms have passed since the last one. Readings are ignored until a caller sets
 * location and while listener.isActive() returns true, and geomagneticField must be set before a
 * heading can be computed. The sensor manager and both sensors are static, so all instances share
 * the last ones looked up.
 */
package com.velbevik.sensor;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.util.CoordinateUtils;

/**
 * Compass sensor
 * Calculates device azimuth using accelerometer and magnetometer
 */
public final class CompassSensor implements SensorEventListener {

    public interface HeadingListener {
        void onHeadingChanged(float sensorAzimuth);
        /**
         * While this returns true, incoming readings are dropped and no heading is sent.
         */
        boolean isActive();
    }

    public static SensorManager sensorManager;
    public static Sensor accelerometer;
    public static Sensor magnetometer;
    private static float[] filteredValues = new float[3];
    public Location location;
    private final int mode;
    public GeomagneticField geomagneticField;
    private long lastUpdateTime = System.currentTimeMillis();
    /**
     * Weight of each new reading in lowPass; about 11% of every sample is mixed into the running
     * value.
     */
    private float smoothingFactor = 0.111f;
    public float[] gravity = new float[3];
    public float[] geomagnetic = new float[3];
    public float azimuth = 0.0f;
    public float[] rotationMatrix = new float[9];
    public float[] inclinationMatrix = new float[9];
    public float[] orientation = new float[3];
    /**
     * Becomes true once both vectors hold data, judged by a nonzero geomagnetic x or gravity z,
     * and is never reset.
     */
    private boolean hasSensorData = false;
    private final boolean sensorsAvailable;
    public HeadingListener listener;

    /**
     * Construct a new Compass-Sensor.
     */
    public CompassSensor(HeadingListener aInDelegate, int aInMode, Context context) {
        // Checked before touching the system service. Without sensors, the static fields keep
        // their previous values and every event is ignored.
        sensorsAvailable = CursorUtils.hasSensors(context);
        mode = aInMode;
        listener = aInDelegate;
        if (!sensorsAvailable) return;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // Types 1 and 2 are the platform's accelerometer and magnetic field sensor constants.
            accelerometer = sensorManager.getDefaultSensor(1);
            magnetometer = sensorManager.getDefaultSensor(2);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        try {
            if (sensorsAvailable && location != null) {
                if (!listener.isActive()) {
                    int sensorType = event.sensor.getType();
                    // effectiveMode stays 0 when mode is negative, so only mode 3 shifts the
                    // heading.
                    int effectiveMode = 0;

                    if (sensorType == 1) {
                        // lowPass writes into gravity and returns that same array, so the copy
                        // below copies the array onto itself.
                        float[] filtered = lowPass(event.values, gravity);
                        filteredValues = filtered;
                        System.arraycopy(filtered, 0, gravity, 0, 3);
                        if (geomagnetic[0] != 0.0f) hasSensorData = true;
                    } else if (sensorType == 2) {
                        float[] filtered = lowPass(event.values, geomagnetic);
                        filteredValues = filtered;
                        System.arraycopy(filtered, 0, geomagnetic, 0, 3);
                        if (gravity[2] != 0.0f) hasSensorData = true;
                    }

                    if (hasSensorData) {
                        // Returns false when the vectors cannot give a valid matrix, for example
                        // during free fall, and then no heading is sent.
                        boolean sensorOk = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
                        if (sensorOk) {
                            SensorManager.getOrientation(rotationMatrix, orientation);
                            if (System.currentTimeMillis() - lastUpdateTime > 250 && hasSensorData && sensorsAvailable && !listener.isActive()) {
                                lastUpdateTime = System.currentTimeMillis();
                                // orientation[0] is in radians, and multiplying by 360 over 2π
                                // gives degrees, so 1.5708 becomes 90. Adding the declination
                                // turns magnetic north into true north. The result is not wrapped,
                                // so it can fall outside 0 to 360.
                                float azimuthVal = ((orientation[0] * 360.0f) / 6.2831855f) + geomagneticField.getDeclination();
                                int currentMode = mode;
                                if (currentMode >= 0) {
                                    effectiveMode = currentMode;
                                }
                                if (effectiveMode == 3) {
                                    // Mode 3 turns the heading back by a quarter turn, so 90
                                    // becomes 0.
                                    azimuthVal -= 90.0f;
                                }
                                azimuth = azimuthVal;
                                listener.onHeadingChanged(azimuth);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    private float[] lowPass(float[] input, float[] output) {
        for (int i = 0; i < input.length; i++) {
            // Exponential smoothing: with factor 0.111, an old value of 0 and an input of 9 give
            // 0.999.
            output[i] = (float) (input[i] * smoothingFactor + output[i] * (1.0 - smoothingFactor));
        }
        return output;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes do not affect the heading.
        sensor.getType();
    }

    /**
     * Returns the heading minus the bearing from location to the target, so a heading of 90 and a
     * bearing of 45 give 45. It returns 0 when location is unset or the target is invalid, and the
     * value is not normalised.
     */
    public final float getRelativeBearing(double latitude, double longitude, float sensorHeading) {
        if (location == null || !CoordinateUtils.isValidCoordinate(latitude, longitude)) {
            return 0.0F;
        }

        Location target = new Location(LocationManager.GPS_PROVIDER);
        target.setLatitude(latitude);
        target.setLongitude(longitude);

        float absoluteBearing = location.bearingTo(target);

        float relativeBearing = sensorHeading - absoluteBearing;

        return relativeBearing;
    }
}
