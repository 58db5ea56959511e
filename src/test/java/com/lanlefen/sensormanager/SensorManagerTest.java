/*
 * Robolectric tests for the app's own SensorManager wrapper, driven by magnetic, gravity and
 * accelerometer sensors registered on Robolectric's shadow of the platform sensor service. The
 * helper adds the sensors before it builds and starts a manager, and every test that reads values
 * follows that order. Readings are pushed as synthetic events to whatever listeners the started
 * manager registered. The tests then check the comma-separated text readouts, the inclination and
 * azimuth in whole degrees, the value callbacks, and that stop unregisters the manager.
 */
package com.lanlefen.sensormanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The cast names the platform class in full because the class under test has the same simple
     * name in this package.
     */
    private final ShadowSensorManager sensors =
            shadowOf((android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    /**
     * These exact instances are both registered with the service and passed to send, so events
     * reach the listeners bound to them.
     */
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    private SensorManager startWithAllSensors() {
        sensors.addSensor(magnetic);
        sensors.addSensor(gravity);
        sensors.addSensor(accelerometer);
        SensorManager manager = new SensorManager(context);
        manager.start();
        return manager;
    }

    /**
     * Each event carries three values; it reaches only listeners registered for that sensor, so
     * the manager must already be started.
     */
    private void send(Sensor sensor, float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build(), sensor);
    }

    @Test
    public void readingsReachTextAndCallbacks() {
        SensorManager manager = startWithAllSensors();
        List<Integer> inclinations = new ArrayList<>();
        List<Integer> azimuths = new ArrayList<>();
        manager.setInclinationSensorValueCallback(inclinations::add);
        manager.setAzimutSensorValueCallback(azimuths::add);

        assertTrue(manager.checkBasicSensor());
        assertEquals("0,0,0,0,0", manager.getGravity());
        send(gravity, 0f, 0f, 9.8f);
        send(magnetic, 0f, 30f, -40f);
        send(accelerometer, 0f, 0f, 9.81f);

        assertEquals("1,0.0,0.0,9.8", manager.getGravity());
        assertEquals("1,0.0,30.0,-40.0", manager.getMagnetic());
        // A flat device (gravity along z) gives inclination 0, and a field of (0, 30, -40) puts
        // north along the device's y axis, giving azimuth 0.
        assertEquals(0, manager.getInclination());
        assertEquals(0, manager.getAzimut());
        // Three events were sent, yet each callback list holds exactly one value.
        assertEquals(List.of(0), inclinations);
        assertEquals(List.of(0), azimuths);

        manager.stop();
        // The manager itself is the registered listener, so after stop the service must no longer
        // hold it.
        assertFalse(sensors.hasListener(manager));
    }

    @Test
    public void missingSensorFailsTheBasicCheck() {
        sensors.addSensor(magnetic);
        sensors.addSensor(accelerometer);

        // With gravity absent the check fails, and it needs no start call.
        assertFalse(new SensorManager(context).checkBasicSensor());
    }

    @Test
    public void inclinationAndAzimuthFollowDeviceAndDisplay() {
        SensorManager manager = startWithAllSensors();
        // Gravity along y means the device stands upright: inclination 90.
        send(accelerometer, 0f, 9.81f, 0f);
        assertEquals(90, manager.getInclination());

        // Device flat, north along its x axis: -90 degrees, folded to 270.
        send(accelerometer, 0f, 0f, 9.81f);
        send(magnetic, 30f, 0f, -40f);
        assertEquals(270, manager.getAzimut());

        // The new manager is built after the rotation change. The same flat reading and field that
        // gave azimuth 0 on an unrotated display now give 90.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SensorManager rotated = new SensorManager(context);
        rotated.start();
        send(accelerometer, 0f, 0f, 9.81f);
        send(magnetic, 0f, 30f, -40f);
        assertEquals(90, rotated.getAzimut());
    }
}
