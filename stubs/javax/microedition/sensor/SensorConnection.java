// Stand-in for JSR-256 (javax.microedition.sensor), which no registry serves: the phone's
// accelerometers. Only what AccelerometerReader calls.
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection
{
	Data[] getData(int bufferSize) throws IOException;

	Data[] getData(int bufferSize, long bufferingPeriod, boolean isTimestampIncluded,
			boolean isUncertaintyIncluded, boolean isValidityIncluded) throws IOException;

	void setDataListener(DataListener listener, int bufferSize);
}

// EOF
