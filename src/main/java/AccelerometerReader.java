/*
 * Finds the device's acceleration sensors through the JSR-256 sensor API, connects to the second
 * one found and keeps its readings in the integer fields. The constructor runs openSensor first.
 * Only when that leaves sensorReady true does it register this object as the data listener and
 * start the worker thread. With fewer than two acceleration sensors, or a failed connection, there
 * is no listener and no thread. After that, dataReceived callbacks keep accelX and accelY current
 * and copy the old values into prevX and prevY.
 */
import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Accelerometer Reader Class
 */
public final class AccelerometerReader implements Runnable,DataListener
{
	Main midlet;
	boolean running;
	Thread worker;
	int accelX = 0;
	int accelY = 0;
	int accelZ = 0;
	/**
	 * These hold each axis's reading from before the latest update; dataReceived and openSensor
	 * copy the current value here before overwriting it.
	 */
	int prevX = 0;
	int prevY = 0;
	boolean sensorReady;
	SensorConnection sensorConnection;

///////////////////////////////////////////////////////////////////////////////
	public AccelerometerReader(Main m)
	{
		worker = new Thread(this);

		midlet = m;
		running = true;
		openSensor();

		if (sensorReady) {
			// The listener buffer size is 1, so each callback carries one sample per channel,
			// which dataReceived reads at index 0.
			sensorConnection.setDataListener(this,1);
			worker.start();
		}
	}

///////////////////////////////////////////////////////////////////////////////
	private final void pollSensor()
	{
		if (!sensorReady) return;

		try {
			Data[] myData = sensorConnection.getData(2);
			prevY = accelY;
			accelY = myData[1].getIntValues()[0];
		} catch (Exception e) { }
	}

///////////////////////////////////////////////////////////////////////////////
	private final void openSensor()
	{
		int i;
		SensorInfo[] sensInfo;
		int candidate1;
		int candidate2;
		int sleepTime;

		// not ready yet
		sensorReady = false;

		// get info on all sensors
		sensInfo = SensorManager.findSensors(null,null);

		// look for a sensor supporting acceleration (JSR-256)
		candidate1 = -1;
		candidate2 = -1;
		// candidate1 keeps the first acceleration sensor, and candidate2 is overwritten by every
		// later match. Example: matches at indexes 0, 3 and 5 give candidate1 = 0 and candidate2 =
		// 5.
		for (i = 0; i < sensInfo.length; i++) {
			if (sensInfo[i].getQuantity().equals("acceleration")) {
				if (candidate1 < 0) {
					// store 1st found
					candidate1 = i;
				} else {
					// store 2nd found
					candidate2 = i;
				}
			}
		}

		// wait time counter
		sleepTime = 20;

		// Only candidate2 is connected, so with a single acceleration sensor this block is skipped
		// and sensorReady ends false.
		if (candidate2 >= 0) {
			int j;
			Data[] myData;

			// found, create connection to sensor
			sensorConnection = null;
			String url = sensInfo[candidate2].getUrl();
			try {
				sensorConnection = (SensorConnection)Connector.open(url);
			} catch (SecurityException se) {
				sleepTime += 20;
				// On any failure to open, the method waits one second and returns before the last
				// line, so sensorReady stays false.
				try { Thread.sleep(1000); } catch (Exception e) {}
			    return;
			} catch (Exception e) {
				sleepTime += 20;
				try { Thread.sleep(1000); } catch (Exception ex) {}
			    return;
			}

			// get data
			try {
				// Reads a first buffer of 10 samples from each channel, with timestamps,
				// uncertainty and validity included.
				myData = sensorConnection.getData(10,0,true,true,true);
			} catch (Exception e) {
				sleepTime += 20;
				try { Thread.sleep(1000); } catch (Exception ex) {}
			    return;
			}

			// analyze
			for (j = 0; j < myData.length; j++) {
				// check type of data
				switch (myData[j].getChannelInfo().getDataType()) {
					// integer
					case ChannelInfo.TYPE_INT:
						// j is the channel index, so for channel 1 the second sample of its buffer
						// (index 1) becomes the starting Y value.
						int[] iDataArray = myData[j].getIntValues();
						// channel 1 is Y
						if (j == 1) {
							prevY = accelY;
							accelY = iDataArray[1];
						}
						break;
					// double
					case ChannelInfo.TYPE_DOUBLE:
						double[] dataArray = myData[j].getDoubleValues();
						// channel 1 is Y
						if (j == 1) {
							prevY = accelY;
							accelY = (int)dataArray[1];
						}
						break;
					// object array
					case ChannelInfo.TYPE_OBJECT:
						Object[] objData = myData[j].getObjectValues();
						break;
					// other
					default:
						break;
				}
				sleepTime += 20;
				sleepTime += 20;
			}
		}

		// Ready only once the connection to the second sensor is open.
		sensorReady = (sensorConnection != null);
	}

///////////////////////////////////////////////////////////////////////////////
	public void dataReceived(SensorConnection s, Data[] data, boolean isDataLost)
	{
		// Channel 0 is taken as X and channel 1 as Y.
		prevY = accelY;
		accelY = data[1].getIntValues()[0];
		prevX = accelX;
		accelX = data[0].getIntValues()[0];
	}

///////////////////////////////////////////////////////////////////////////////
	public final void run()
	{
		// The worker does no sensor work and only sleeps in 5-second steps until running is set
		// false.
		while (running) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ie) {
			}
		}
	}
///////////////////////////////////////////////////////////////////////////////
}

// EOF
