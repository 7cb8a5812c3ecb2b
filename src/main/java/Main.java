/*
 * Creates the game canvas on the first start and puts it on screen at every start; quit ends the
 * MIDlet by calling destroyApp and then notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the game canvas once and shows it.
 */
public final class Main extends MIDlet
{
	SimonCanvas canvas;

///////////////////////////////////////////////////////////////////////////////
	public void startApp()
	{
		// startApp runs again after a pause, so the existing canvas and its game state are kept.
		if (canvas == null) {
			canvas = new SimonCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

///////////////////////////////////////////////////////////////////////////////
	public void pauseApp()
	{
	}

///////////////////////////////////////////////////////////////////////////////
	public void destroyApp(boolean unconditional)
	{
	}

///////////////////////////////////////////////////////////////////////////////
	public void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

}

// EOF
