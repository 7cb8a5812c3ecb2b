import javax.microedition.lcdui.Canvas;

/**
 * Game Canvas Base Class: turns the key presses the host sends into one-frame events and held
 * states, read by the game thread once a frame.
 */
public abstract class GameCanvasBase extends Canvas
{
	// key bits: the four pads first, in pad order (0 top, 1 right, 2 bottom, 3 left)
	private static final int KEY_UP = 1;
	/**
	 * Pad n's bit is 1 << n, so KEY_UP, KEY_RIGHT, KEY_DOWN and KEY_LEFT must keep this order to
	 * match key0Held to key3Held.
	 */
	private static final int KEY_RIGHT = 2;
	private static final int KEY_DOWN = 4;
	private static final int KEY_LEFT = 8;
	private static final int KEY_FIRE = 16;
	private static final int KEY_CONFIRM = 32;
	private static final int KEY_CANCEL = 64;
	private static final int KEY_DEBUG = 128;
	private static final int KEY_SPARE = 256;
	private static final int KEY_ANY = 512;

	/**
	 * Canvas has no standard soft-key codes; these are the codes the host sends for the left and
	 * right soft keys.
	 */
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;

	Main midlet;

	// one-frame events
	boolean upKey, downKey, leftKey, rightKey, fireKey, confirmKey, cancelKey,
			debugToggleKey, spareKey, skipKey;

	// held states
	boolean key0Held, key1Held, key2Held, key3Held, selectHeld, anyKeyHeld;

	private int pressedKeys;
	private int heldKeys;

///////////////////////////////////////////////////////////////////////////////
	protected abstract void processKeys();

///////////////////////////////////////////////////////////////////////////////
	private final int keyBits(int keyCode)
	{
		int action = 0;
		// Every key sets KEY_ANY, mapped or not, so any press raises skipKey.
		int bits = KEY_ANY;

		try {
			// Codes with no game action throw here. action then stays 0, which matches no game
			// action, so only the exact-code checks apply.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException iae) {
		}

		if (action == UP || keyCode == KEY_NUM2) bits |= KEY_UP;
		if (action == DOWN || keyCode == KEY_NUM8) bits |= KEY_DOWN;
		if (action == LEFT || keyCode == KEY_NUM4) bits |= KEY_LEFT;
		if (action == RIGHT || keyCode == KEY_NUM6) bits |= KEY_RIGHT;
		if (action == FIRE || keyCode == KEY_NUM5) bits |= KEY_FIRE;
		if (keyCode == SOFT_LEFT) bits |= KEY_CONFIRM;
		if (keyCode == SOFT_RIGHT) bits |= KEY_CANCEL;
		if (keyCode == KEY_POUND) bits |= KEY_DEBUG;
		if (keyCode == KEY_STAR) bits |= KEY_SPARE;

		return bits;
	}

///////////////////////////////////////////////////////////////////////////////
	protected synchronized void keyPressed(int keyCode)
	{
		int bits = keyBits(keyCode);

		// Presses pile up until the next updateKeys, so a key pressed and released between two
		// frames still gives its event once.
		pressedKeys |= bits;
		heldKeys |= bits;
	}

///////////////////////////////////////////////////////////////////////////////
	protected synchronized void keyReleased(int keyCode)
	{
		// A release clears every bit the key maps to, KEY_ANY included, whatever other keys are
		// still down.
		heldKeys &= ~keyBits(keyCode);
	}

///////////////////////////////////////////////////////////////////////////////
	/**
	 * Called once a frame: each press since the last frame becomes its event for this frame
	 * only and counts as held in this frame, then processKeys handles the events.
	 */
	public final void updateKeys()
	{
		int events;
		int held;

		// Presses are taken and cleared under the lock, so a press arriving now lands in this
		// frame or the next, never in neither.
		synchronized (this) {
			events = pressedKeys;
			pressedKeys = 0;
			// A press released before this frame still counts as held for this one frame.
			held = heldKeys | events;
		}

		upKey = (events & KEY_UP) != 0;
		downKey = (events & KEY_DOWN) != 0;
		leftKey = (events & KEY_LEFT) != 0;
		rightKey = (events & KEY_RIGHT) != 0;
		fireKey = (events & KEY_FIRE) != 0;
		confirmKey = (events & KEY_CONFIRM) != 0;
		cancelKey = (events & KEY_CANCEL) != 0;
		debugToggleKey = (events & KEY_DEBUG) != 0;
		spareKey = (events & KEY_SPARE) != 0;
		skipKey = events != 0;

		key0Held = (held & KEY_UP) != 0;
		key1Held = (held & KEY_RIGHT) != 0;
		key2Held = (held & KEY_DOWN) != 0;
		key3Held = (held & KEY_LEFT) != 0;
		selectHeld = (held & (KEY_FIRE | KEY_CONFIRM)) != 0;
		anyKeyHeld = held != 0;

		// This runs outside the lock, so key callbacks are not held up while the frame's keys are
		// handled.
		processKeys();
	}

///////////////////////////////////////////////////////////////////////////////
	public final synchronized void resetKeys()
	{
		pressedKeys = 0;
		heldKeys = 0;
		upKey = downKey = leftKey = rightKey = fireKey = false;
		confirmKey = cancelKey = debugToggleKey = spareKey = skipKey = false;
		key0Held = key1Held = key2Held = key3Held = false;
		selectHeld = anyKeyHeld = false;
	}

}

// EOF
