// Stand-in for JSR-256 (javax.microedition.sensor), which no registry serves: the phone's
// accelerometers. Only what AccelerometerReader calls. The samples of one int channel.
package javax.microedition.sensor;

public final class Data
{
	private final ChannelInfo channel = new ChannelInfo(ChannelInfo.TYPE_INT);
	private final int[] values;

	public Data(int[] values)
	{
		this.values = values;
	}

	public ChannelInfo getChannelInfo()
	{
		return channel;
	}

	public int[] getIntValues()
	{
		return values;
	}

	public double[] getDoubleValues()
	{
		throw new IllegalStateException("int channel");
	}

	public Object[] getObjectValues()
	{
		throw new IllegalStateException("int channel");
	}
}

// EOF
