// Stand-in for the phone's accelerometers (JSR-256, which no registry serves): the host's
// Connector.open looks up this class for "sensor:" URLs. Each axis channel, x, y and z, holds
// ints; the phone lies at rest unless a test calls setReading.
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public final class Connection implements ClosedConnection, SensorConnection, Runnable
{
	/** Time between two samples, in milliseconds. */
	public static final int SAMPLE_PERIOD = 50;

	private static int[] reading = {0, 0, 0};

	private DataListener listener;
	private int bufferSize;
	private volatile boolean open;

	/**
	 * What the accelerometers measure from now on, one value per axis.
	 */
	public static synchronized void setReading(int x, int y, int z)
	{
		reading = new int[] {x, y, z};
	}

	private static synchronized int[] sample()
	{
		return reading;
	}

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		open = true;
		return this;
	}

	public void close()
	{
		open = false;
	}

	/**
	 * bufferSize samples of each channel, taken one sample period apart.
	 */
	private Data[] collect(int bufferSize, boolean wait) throws IOException
	{
		int[][] values = new int[3][bufferSize];

		for (int i = 0; i < bufferSize; i++) {
			if (!open) throw new IOException("sensor connection closed");
			int[] s = sample();
			for (int c = 0; c < 3; c++) {
				values[c][i] = s[c];
			}
			if (wait || i < bufferSize - 1) {
				try {
					Thread.sleep(SAMPLE_PERIOD);
				} catch (InterruptedException ie) {
				}
			}
		}
		return new Data[] {new Data(values[0]), new Data(values[1]), new Data(values[2])};
	}

	public Data[] getData(int bufferSize) throws IOException
	{
		return collect(bufferSize, false);
	}

	/**
	 * bufferingPeriod and the three flags are ignored here, unlike JSR-256.
	 */
	public Data[] getData(int bufferSize, long bufferingPeriod, boolean isTimestampIncluded,
			boolean isUncertaintyIncluded, boolean isValidityIncluded) throws IOException
	{
		return collect(bufferSize, false);
	}

	/**
	 * From now on the listener gets each buffer of bufferSize samples until the connection
	 * closes.
	 */
	public void setDataListener(DataListener listener, int bufferSize)
	{
		this.listener = listener;
		this.bufferSize = bufferSize;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	public void run()
	{
		try {
			while (open) {
				listener.dataReceived(this, collect(bufferSize, true), false);
			}
		} catch (IOException ioe) {
		}
	}
}

// EOF
