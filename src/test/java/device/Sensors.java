/*
 * Registers one accelerometer and one gyroscope with Robolectric's shadow SensorManager, naming
 * each "sensor-" plus its type constant. feed then pushes the same readings to both sensors'
 * listeners, so the code under test must have registered its listeners before feed is called.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The device's part, for the tests and the example: an accelerometer ("sensor-1") and a gyroscope
 * ("sensor-4") in Robolectric's SensorManager, and their readings.
 */
public final class Sensors {
    private final ShadowSensorManager manager;
    private final Sensor[] sensors = {ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
            ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)};

    public Sensors(Context context) {
        manager = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        for (Sensor sensor : sensors) {
            // TYPE_ACCELEROMETER is 1 and TYPE_GYROSCOPE is 4, which gives the names "sensor-1"
            // and "sensor-4" that CollectorTest checks for.
            shadowOf(sensor).setName("sensor-" + sensor.getType());
            manager.addSensor(sensor);
        }
    }

    /** Each sensor gives count readings of the values, one every pauseMillis. */
    public void feed(int count, long pauseMillis, float... values) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // The sleep comes before each round, so count readings take at least count ×
            // pauseMillis, for example 20 × 100 ms = 2 s.
            Thread.sleep(pauseMillis);
            for (Sensor sensor : sensors) {
                manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setValues(values).build(), sensor);
            }
        }
    }
}
