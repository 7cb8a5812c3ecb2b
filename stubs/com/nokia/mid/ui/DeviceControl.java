// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's
// backlight. It keeps the level and prints it when it changes.
package com.nokia.mid.ui;

public final class DeviceControl
{
	private static int lightLevel = -1;

	private DeviceControl()
	{
	}

	public static synchronized void setLights(int num, int level)
	{
		if (level != lightLevel) {
			lightLevel = level;
			System.out.println("## LIGHTS ##: " + num + " at " + level);
		}
	}

	public static synchronized int getLights()
	{
		return lightLevel;
	}
}

// EOF
