// Stand-in for JSR-256 (javax.microedition.sensor), which no registry serves: the phone's
// accelerometers. Only what AccelerometerReader calls.
package javax.microedition.sensor;

public interface DataListener
{
	void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}

// EOF
