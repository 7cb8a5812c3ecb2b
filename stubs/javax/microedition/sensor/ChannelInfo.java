// Stand-in for JSR-256 (javax.microedition.sensor), which no registry serves: the phone's
// accelerometers. Only what AccelerometerReader calls.
package javax.microedition.sensor;

public final class ChannelInfo
{
	public static final int TYPE_DOUBLE = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_OBJECT = 4;

	private final int dataType;

	public ChannelInfo(int dataType)
	{
		this.dataType = dataType;
	}

	public int getDataType()
	{
		return dataType;
	}
}

// EOF
