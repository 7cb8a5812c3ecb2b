// Stand-in for JSR-256 (javax.microedition.sensor), which no registry serves: the phone's
// accelerometers. Only what AccelerometerReader calls.
package javax.microedition.sensor;

public final class SensorInfo
{
	private final String quantity;
	private final String url;

	SensorInfo(String quantity, String url)
	{
		this.quantity = quantity;
		this.url = url;
	}

	public String getQuantity()
	{
		return quantity;
	}

	public String getUrl()
	{
		return url;
	}
}

// EOF
