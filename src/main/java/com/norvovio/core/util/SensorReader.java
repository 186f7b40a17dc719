/*
 * Looks up the device's default accelerometer and magnetic-field sensors and, as a
 * SensorEventListener, forwards each reading's sensor type and raw values to a ValuesListener.
 */
package com.norvovio.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorReader implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magneticField;
	private ValuesListener listener;

	public interface ValuesListener {

		void onSensorValues(int sensorType, float[] values);
	}

	public SensorReader(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events are dropped while no listener is set; the event's values array is handed over as
		// is, and accuracy changes are ignored.
		if (listener != null) {
			listener.onSensorValues(event.sensor.getType(), event.values);
		}
	}
}
