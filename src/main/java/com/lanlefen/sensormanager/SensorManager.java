/*
 * Reads the device's magnetic-field, gravity and accelerometer sensors and turns them into usable
 * values: raw gravity and magnetic readings as comma-separated text, a tilt angle from the
 * accelerometer, and a compass heading from the accelerometer plus the magnetometer. The
 * constructor looks up the sensors and the display. start() registers this object for all three
 * sensors, and stop() unregisters it. Every event lands in onSensorChanged, which stores the
 * newest values, recomputes the tilt on accelerometer events and recomputes the heading on every
 * event. Results go out through optional callbacks, and the getters return whatever the last event
 * left in the fields.
 */
package com.lanlefen.sensormanager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class SensorManager implements SensorEventListener {

    private final String TAG = "STSensorManager";

    private android.hardware.SensorManager mSensorManager;
    private Sensor mMagneticSensor;
    private Sensor mAccelerometerSensor;
    private Sensor mGravitySensor;
    private Display mDisplay;

    /**
     * Text form of the last reading: it holds zeros with a leading 0 until the first event of that
     * type arrives, then "1,x,y,z" with the raw axis values.
     */
    private String mGravity;
    private String mMagnetic;
    /**
     * Tilt in whole degrees, from 0 to 180, written only on accelerometer events.
     */
    private int mInclination;
    /**
     * Heading in whole degrees, shifted into the positive range and updated only when a rotation
     * matrix can be built.
     */
    private int mAzimut;

    /**
     * Latest accelerometer and magnetic vectors. Both feed the heading, while only the
     * accelerometer one feeds the tilt. They start as zero vectors until real readings arrive.
     */
    private float[] mAccValues = new float[3];
    private float[] mMagneticValues = new float[3];

    private SensorValueCallback mInclinationSensorValueCallback;
    private SensorValueCallback mAzimutSensorValueCallback;

    public SensorManager(Context context) {
        mSensorManager = (android.hardware.SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // Without the service the constructor stops here, leaving the sensors and the display
        // unset.
        if (mSensorManager == null) {
            Log.e(TAG, "can not get sensormanager");
            return;
        }
        mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // A missing sensor is only logged, so callers should ask checkBasicSensor before relying
        // on readings.
        if(mMagneticSensor == null) {
            Log.e(TAG, "Do not support magnetic sensor");
        }
        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if(mGravitySensor == null) {
            Log.e(TAG, "Do not support gravity sensor");
        }
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(mAccelerometerSensor == null) {
            Log.e(TAG, "Do not support accelerometer sensor");
        }
        mGravity = "0,0,0,0,0";
        mMagnetic = "0,0,0,0,0";

        mDisplay = ((WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public void start() {
        mSensorManager.registerListener(this, mMagneticSensor, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mGravitySensor, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mAccelerometerSensor, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        if (mSensorManager == null) {
            return;
        }
        mSensorManager.unregisterListener(this);
    }

    public String getGravity() {
        return mGravity;
    }

    public String getMagnetic() {
        return mMagnetic;
    }

    public int getInclination() {
        return mInclination;
    }

    public int getAzimut() {
        return mAzimut;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                // The event's own array is kept as the newest magnetic vector; it is not copied.
                mMagneticValues = event.values;
                mMagnetic = "1" + "," + event.values[0] + "," + event.values[1] + "," + event.values[2];
                break;
            case Sensor.TYPE_GRAVITY:
                mGravity = "1" + "," + event.values[0] + "," + event.values[1] + "," + event.values[2];
                break;
            case Sensor.TYPE_ACCELEROMETER:
                mAccValues = event.values;

                // Code for calculate the inclination.
                {
                    updateOrientation();
                }
                break;

            default:
                break;
        }
        // Code for calculate the azimut.
        {
            // Runs after every event type, including gravity, so the heading is recomputed from
            // the stored accelerometer and magnetic vectors whenever any sensor reports.
            updateAzimut();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Scratch buffers that updateAzimut overwrites on each call.
     */
    private float[] mRotationMatrix = new float[9];
    private float[] mOrientationValues = new float[3];

    /**
     * Gets the angle between the acceleration vector and the device's z axis. Lying flat face up,
     * (0, 0, 9.81) gives acos(1) = 0°; standing upright, (0, 9.81, 0) gives 90°; face down gives
     * 180°. A zero vector gives NaN, which Math.round turns into 0.
     */
    private void updateOrientation() {
        // Normalize x, y, z using Euclidean geometry.
        double norm = Math.sqrt(mAccValues[0] * mAccValues[0] + mAccValues[1] * mAccValues[1] + mAccValues[2] * mAccValues[2]);

        // Get the inclination angle of acc. Note: acos(x) return values in rad
        double incl = Math.acos((float) (mAccValues[2]/norm));

        mInclination = (int)Math.round(Math.toDegrees(incl));


        if (mInclinationSensorValueCallback != null) {
            mInclinationSensorValueCallback.onUpdate(mInclination);
        }
    }

    private void updateAzimut() {
        if (mMagneticValues != null && mAccValues != null) {
            // The accelerometer vector serves as the gravity direction here. When the two vectors
            // cannot define an orientation, the call returns false and the heading and callback
            // are left untouched.
            if (android.hardware.SensorManager.getRotationMatrix(mRotationMatrix, null, mAccValues, mMagneticValues)) {
                float[] remappedR =  new float[9];

                // The matrix is remapped for the current screen rotation, so the heading follows
                // the top edge of the screen rather than the device's natural orientation.
                int rotation = mDisplay.getRotation();
                if (rotation == Surface.ROTATION_0) {
                    remappedR = mRotationMatrix.clone();
                } else if (rotation == Surface.ROTATION_90) {
                    android.hardware.SensorManager.remapCoordinateSystem(mRotationMatrix, android.hardware.SensorManager.AXIS_Y, android.hardware.SensorManager.AXIS_MINUS_X, remappedR);
                } else if (rotation == Surface.ROTATION_180) {
                    android.hardware.SensorManager.remapCoordinateSystem(mRotationMatrix, android.hardware.SensorManager.AXIS_MINUS_X, android.hardware.SensorManager.AXIS_MINUS_Y, remappedR);
                } else if (rotation == Surface.ROTATION_270) {
                    android.hardware.SensorManager.remapCoordinateSystem(mRotationMatrix, android.hardware.SensorManager.AXIS_MINUS_Y, android.hardware.SensorManager.AXIS_X, remappedR);
                }

                android.hardware.SensorManager.getOrientation(remappedR, mOrientationValues);

                // getOrientation gives the azimuth in radians between -π and π. For example,
                // -1.5708 rad becomes -90°, and then 270° below.
                mAzimut = (int)Math.round(Math.toDegrees(mOrientationValues[0]));
                if (mAzimut < 0) {
                    mAzimut += 360;
                }
                if (mAzimutSensorValueCallback != null) {
                    mAzimutSensorValueCallback.onUpdate(mAzimut);
                }
            }
        }
    }

    /**
     * Returns true only when all three sensors were found; a failed service lookup also gives
     * false because the fields stay null.
     */
    public boolean checkBasicSensor() {
        Log.i(TAG, "checkBasicSensor");
        if (mMagneticSensor == null || mGravitySensor == null || mAccelerometerSensor == null) {
            return false;
        }
        return  true;
    }

    public void setInclinationSensorValueCallback(SensorValueCallback inclinationSensorValueCallback) {
        mInclinationSensorValueCallback = inclinationSensorValueCallback;
    }

    public void setAzimutSensorValueCallback(SensorValueCallback azimutSensorValueCallback) {
        mAzimutSensorValueCallback = azimutSensorValueCallback;
    }

    /**
     * Receives the new whole-degree value right after the matching field is updated.
     */
    public interface SensorValueCallback {
        void onUpdate(int value);
    }
}
