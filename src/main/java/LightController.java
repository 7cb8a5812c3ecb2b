/*
 * Starts a thread at construction that, while running stays true, calls DeviceControl.setLights
 * with level 100 every 30 ms, so the lights are reasserted continually.
 */
import com.nokia.mid.ui.DeviceControl;

/**
 * Light Controller Class
 */
public final class LightController implements Runnable
{
	Main midlet;
	boolean running;
	Thread thread = new Thread(this);

///////////////////////////////////////////////////////////////////////////////
	public LightController(Main m)
	{
		midlet = m;
		running = true;
		thread.start();
	}

///////////////////////////////////////////////////////////////////////////////
	public final void run()
	{
		while (running) {
			DeviceControl.setLights(0,100);
			try {
				Thread.sleep(30);
			} catch (InterruptedException ie) {
			}
		}
	}

}

// EOF
