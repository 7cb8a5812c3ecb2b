// Stand-in for JSR-256 (javax.microedition.sensor), which no registry serves: the phone's
// accelerometers. Only what AccelerometerReader calls. The handset has two acceleration
// sensors; their "sensor:" URLs open org.microemu.cldc.sensor.Connection.
package javax.microedition.sensor;

public final class SensorManager
{
	private static final SensorInfo[] SENSORS = {
		new SensorInfo("acceleration", "sensor:acceleration;location=inside"),
		new SensorInfo("acceleration", "sensor:acceleration;location=display"),
	};

	private SensorManager()
	{
	}

	/**
	 * The sensors of the quantity asked for, or all of them for null.
	 */
	public static SensorInfo[] findSensors(String quantity, String contextType)
	{
		int n = 0;
		SensorInfo[] found = new SensorInfo[SENSORS.length];

		for (int i = 0; i < SENSORS.length; i++) {
			if (quantity == null || quantity.equals(SENSORS[i].getQuantity())) {
				found[n++] = SENSORS[i];
			}
		}

		SensorInfo[] result = new SensorInfo[n];
		System.arraycopy(found, 0, result, 0, n);
		return result;
	}
}

// EOF
