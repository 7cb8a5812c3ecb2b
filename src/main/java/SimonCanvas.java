/*
 * Runs a four-pad memory game on a MIDP canvas: the constructor starts a thread whose run() loop
 * polls keys, advances a state machine and repaints each frame, and paint() chooses what to draw
 * from the same state number. States are grouped by tens: 0-9 load resources, 10-19 animate the
 * title, 20-29 run the menu and its dialogs, 30-39 show scrolling text, and 40 is the game, whose
 * sub-phase lives in stateValues[1]. Key and pointer handlers do not draw; they mostly set fields
 * such as state, stateValues, pressedButton or transitionMode, which the next updateState call
 * acts on. Images, sprites, sounds and music are loaded and freed through SpriteRenderer and
 * AudioManager by numeric id, so the ids drawn in each state must match the ids loaded for it. The
 * music, sound and vibration flags are written and read as three ints by saveState and loadState.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class SimonCanvas extends GameCanvasBase implements Runnable
{

	/**
	 * Layout in pixels, all set by initPositions; names ending in X or Y are positions, and
	 * debugText can nudge each one by a pixel at run time.
	 */
	int bgX, bgY;
	int levelX, levelY;
	int timelX, timelY;
	/**
	 * name1S and simon0S are the y rest positions of the name sprite and the title image once the
	 * splash ends; the menu and text screens draw them there.
	 */
	int name1X, name1Y, name1S;
	int simon0X, simon0Y, simon0S;
	int name2X, name2Y;
	int upX, upY;
	int downX, downY;
	/**
	 * menu1D is the vertical gap between the edges of successive menu entries.
	 */
	int menu1X, menu1Y, menu1D, menu1H;
	int exit1X, exit1Y;
	int exit2X, exit2Y;
	int okX, okY;
	int scrlbrX, scrlbrY;
	int scoreX, scoreY;
	int scoreNumX, scoreNumY;
	int scoreNumR;
	int turnX, turnY;
	int timeX, timeY;
	int q1X, q1Y;
	int q2X, q2Y;
	int q2NumX, q2NumY;
	int q3X, q3Y;
	int q3Num1X, q3Num1Y;
	int q3Num2X, q3Num2Y;
	int q3Num3X, q3Num3Y;
	int q4X, q4Y;
	int q5X, q5Y;
	int simon1X, simon1Y;
	int simon1Num1X, simon1Num1Y;
	int simon1Num2X, simon1Num2Y;
	int simon1Num3X, simon1Num3Y;
	int simon1Num4X, simon1Num4Y;
	/**
	 * Clip box of the text screen; lines are wrapped to text1W.
	 */
	int text1X, text1Y, text1W, text1H;
	/**
	 * textSpeed is the scroll velocity a key press sets, and textAccel is how much that velocity
	 * decays per frame.
	 */
	int textSpeed;
	int textAccel;
	int faceX, faceY;

	AccelerometerReader accelerometer;
	/**
	 * Enables the layout-tuning overlay; while it is off, the move methods ignore debugHeld.
	 */
	boolean debugMode = false;
	/**
	 * debugIndex picks one of the 75 fields handled in debugText (0-74); debugInput is 1 for +1, 2
	 * for -1 and 0 for no change.
	 */
	int debugInput, debugIndex = 0;
	/**
	 * While set in debug mode, the arrow keys edit the chosen field instead of choosing another
	 * one.
	 */
	boolean debugHeld = false;

	AudioManager audio;

	LightController lights;

	/**
	 * Set when menu entry 1 starts the game: each round then draws a fresh random sequence instead
	 * of extending the previous one.
	 */
	boolean hardMode;
    /**
     * When true, state 2 loads all assets once and most free calls are skipped; when false, assets
     * are swapped on each screen change.
     */
    boolean lightMode = true;

	/**
	 * Scratch values reused by every screen: splash offsets, menu entry scales (slots 0-5 and
	 * 9-11), the menu selection [7] and page [8], and in the game the board offset [0], sub-phase
	 * [1], total seconds [2], turn minutes [3] and seconds [4], score [5], pad alphas [6]-[9] and
	 * lit-pad mask [10].
	 */
	int[] stateValues;
	/**
	 * Answer of the exit question: true stops the program once the dialog has faded out, false
	 * returns to the menu.
	 */
	boolean quitAfterFade;
	/**
	 * Answer of the pause panel: true leaves the game for the menu, false resumes the saved phase.
	 */
	boolean quitToMenu;
	/**
	 * subStep is 0 while the exit question loads and 1 while it is shown.
	 */
	int subStep, introTimer;
	int lastKey;
	/**
	 * Static; paint() draws nothing until run() clears it.
	 */
	static boolean initializing = true;
	/**
	 * True once all pads are released; a pad press is accepted only while it is true.
	 */
	boolean awaitingRelease;
	ScreenManager screenManager;
	public int screenHeight;
	/**
	 * subSelection marks the lit corner button (1 left, 2 right) or, in the menu, the image id of
	 * the entry being activated; pressedButton is the pad 0-3 chosen this frame or -1; lastAnswer
	 * is the mask of the last accepted pad; savedSub is the phase to resume after a pause; round
	 * is the current round number.
	 */
	int subSelection, pressedButton, lastAnswer, savedSub, round;
	/**
	 * Lit-pad masks shown one per frame while the board drops in or leaves, bit i lighting pad i.
	 */
	int[] flashPattern = {1, 1, 4, 4, 2, 2, 8, 8, 4, 4, 1, 1, 8, 8, 2, 2};
	/**
	 * Masks for the startup sweep after the drop-in: the pads light one by one, then all four
	 * flash.
	 */
	int[] flashSteps = {1, 3, 7, 15, 15, 0, 15, 0, 15, 15};
	/**
	 * The pads to repeat this round, each 0-3; its length equals round.
	 */
	int[] answerSequence;
	int patternIndex, answerIndex;

	/**
	 * btn0Pressed..btn3Pressed mark the pad currently touched and are cleared on release; skipFlag
	 * marks a tap during the ready panel.
	 */
	boolean isHidden, btn0Pressed, btn1Pressed, btn2Pressed, btn3Pressed,
			skipFlag;
	int dragDeltaX, dragDeltaY;
	boolean touching, confirmHeld, cancelHeld;
	int pressX, lastPointerX, pressY, lastPointerY, spare;
	/**
	 * transitionMode 0 fades in and 1 fades out; transitionAlpha is the current panel alpha 0-256,
	 * shared by whichever panel is fading.
	 */
	int transitionMode, transitionAlpha;
	/**
	 * replay holds the lost-panel choice until its fade-out ends; clearing running ends the loop
	 * in run().
	 */
	boolean replay, running = true;
	long frameTime;
	/**
	 * Decimal digits of the score shown in the top bar, refreshed each time a round is scored.
	 */
	int scoreThousands, scoreHundreds, scoreTens, scoreOnes;
	/**
	 * Vertical shift of the score bar, low bar and time label: 0 at rest, negative moves them
	 * toward the screen edges.
	 */
	int barOffset;
	/**
	 * Screen number; its tens digit selects the update and draw methods (0 loading, 10 splash, 20
	 * menu, 30 text, 40 game).
	 */
	int state;
	/**
	 * Step counter read only in state 29.
	 */
	int subState;
	/**
	 * 0 for the instructions text and 1 for the about text; also picks the menu page to return to
	 * afterwards.
	 */
	int menuChoice;
	/**
	 * Text offset in pixels: 0 shows the top and more negative values show text further down;
	 * scrollVelocity is added to it each frame and decays.
	 */
	int scrollY;
	int scrollVelocity;
	String[] lines;
	private Thread thread;
	/**
	 * Start time of the player's turn in ms; while the game is paused it holds the elapsed turn
	 * time instead.
	 */
	long timestamp;
	/**
	 * Alphas 0-256 of the two turn banners.
	 */
	int yourTurnAlpha, simonTurnAlpha;
	SpriteRenderer sprites;
	public int screenWidth;
	/**
	 * Set by sizeChanged for a 640x360 screen; paint then shows only a message.
	 */
	static boolean landscapeBlocked = false;

	/**
	 * Main game canvas: input handling, drawing and the state machine driven by run().
	 */
	SimonCanvas(Main midlet)
	{
		this.midlet = midlet; 
		// The thread is created before the SpriteRenderer because the renderer receives it.
		this.thread = new Thread(this);
		lights = new LightController(this.midlet);
		accelerometer = new AccelerometerReader(this.midlet);
		audio = new AudioManager(this.midlet, 1, 6);
		screenManager = new ScreenManager(this.midlet, this);
		sprites = new SpriteRenderer(this, thread, 47); 
		screenManager.recordStoreName = "MyApp";
		// The screen size must be known before initPositions, which centres many elements at half
		// of it.
		screenWidth = getWidth();
		screenHeight = getHeight();
		initDefaults();
		screenManager.loadState();
		initPositions();
		// Started last so that run() begins with every field above in place.
		thread.start();
	}

	/**
	 * Applies one pending debug step to the layout field picked by debugIndex and returns its
	 * label and value for the overlay drawn in paint(), so the change takes effect at draw time.
	 * debugInput 1 adds a pixel and 2 subtracts one; it is forced to 0 unless debugHeld, and
	 * cleared before returning so one key press moves the value once. Example: with debugIndex 3
	 * and debugInput 1 held, NAME1_Y 320 becomes 321. initPositions rewrites these fields, so a
	 * size change discards any tuning.
	 */
	private final String debugText()
	{
		String lang = "";
		debugInput = (debugHeld ? debugInput : 0);
		switch (debugIndex)
		{
		case 0:
			bgX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "BG_X: " + bgX;
			break;
		case 1:
			bgY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "BG_Y: " + bgY;
			break;
		case 2:
			name1X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "NAME1_X: " + name1X;
			break;
		case 3:
			name1Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "NAME1_Y: " + name1Y;
			break;
		case 4:
			simon0X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON0_X: " + simon0X;
			break;
		case 5:
			simon0Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON0_Y: " + simon0Y;
			break;
		case 6:
			name2X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "NAME2_X: " + name2X;
			break;
		case 7:
			name2Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "NAME2_Y: " + name2Y;
			break;
		case 8:
			upX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "UP_X: " + upX;
			break;
		case 9:
			upY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "UP_Y: " + upY;
			break;
		case 10:
			downX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "DOWN_X: " + downX;
			break;
		case 11:
			downY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "DOWN_Y: " + downY;
			break;
		case 12:
			menu1X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "MENU1_X: " + menu1X;
			break;
		case 13:
			menu1Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "MENU1_Y: " + menu1Y;
			break;
		case 14:
			menu1D += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "MENU1_D: " + menu1D;
			break;
		case 15:
			menu1H += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "MENU1_H: " + menu1H;
			break;
		case 16:
			exit1X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "EXIT1_X: " + exit1X;
			break;
		case 17:
			exit1Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "EXIT1_Y: " + exit1Y;
			break;
		case 18:
			exit2X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "EXIT2_X: " + exit2X;
			break;
		case 19:
			exit2Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "EXIT2_Y: " + exit2Y;
			break;
		case 20:
			okX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "OK_X: " + okX;
			break;
		case 21:
			okY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "OK_Y: " + okY;
			break;
		case 22:
			scrlbrX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SCRLBR_X: " + scrlbrX;
			break;
		case 23:
			scrlbrY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SCRLBR_Y: " + scrlbrY;
			break;
		case 24:
			scoreX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SCORE_X: " + scoreX;
			break;
		case 25:
			scoreY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SCORE_Y: " + scoreY;
			break;
		case 26:
			scoreNumX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SCORE_NUM_X: " + scoreNumX;
			break;
		case 27:
			scoreNumY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SCORE_NUM_Y: " + scoreNumY;
			break;
		case 28:
			scoreNumR += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SCORE_NUM_R: " + scoreNumR;
			break;
		case 29:
			turnX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TURN_X: " + turnX;
			break;
		case 30:
			turnY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TURN_Y: " + turnY;
			break;
		case 31:
			timeX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TIME_X: " + timeX;
			break;
		case 32:
			timeY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TIME_Y: " + timeY;
			break;
		case 33:
			q1X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q1_X: " + q1X;
			break;
		case 34:
			q1Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q1_Y: " + q1Y;
			break;
		case 35:
			q2X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q2_X: " + q2X;
			break;
		case 36:
			q2Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q2_Y: " + q2Y;
			break;
		case 37:
			q2NumX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q2_NUM_X: " + q2NumX;
			break;
		case 38:
			q2NumY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q2_NUM_Y: " + q2NumY;
			break;
		case 39:
			q3X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q3_X: " + q3X;
			break;
		case 40:
			q3Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q3_Y: " + q3Y;
			break;
		case 41:
			q3Num1X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q3_NUM1_X: " + q3Num1X;
			break;
		case 42:
			q3Num1Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q3_NUM1_Y: " + q3Num1Y;
			break;
		case 43:
			q3Num2X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q3_NUM2_X: " + q3Num2X;
			break;
		case 44:
			q3Num2Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q3_NUM2_Y: " + q3Num2Y;
			break;
		case 45:
			q3Num3X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q3_NUM3_X: " + q3Num3X;
			break;
		case 46:
			q3Num3Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q3_NUM3_Y: " + q3Num3Y;
			break;
		case 47:
			q4X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q4_X: " + q4X;
			break;
		case 48:
			q4Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q4_Y: " + q4Y;
			break;
		case 49:
			q5X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q5_X: " + q5X;
			break;
		case 50:
			q5Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "Q5_Y: " + q5Y;
			break;
		case 51:
			simon1X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON1_X: " + simon1X;
			break;
		case 52:
			simon1Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON1_Y: " + simon1Y;
			break;
		case 53:
			simon1Num1X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON1_NUM1_X: " + simon1Num1X;
			break;
		case 54:
			simon1Num1Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON1_NUM1_Y: " + simon1Num1Y;
			break;
		case 55:
			simon1Num2X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON1_NUM2_X: " + simon1Num2X;
			break;
		case 56:
			simon1Num2Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON1_NUM2_Y: " + simon1Num2Y;
			break;
		case 57:
			simon1Num3X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON1_NUM3_X: " + simon1Num3X;
			break;
		case 58:
			simon1Num3Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON1_NUM3_Y: " + simon1Num3Y;
			break;
		case 59:
			simon1Num4X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON1_NUM4_X: " + simon1Num4X;
			break;
		case 60:
			simon1Num4Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON1_NUM4_Y: " + simon1Num4Y;
			break;
		case 61:
			text1X += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TEXT1_X: " + text1X;
			break;
		case 62:
			text1Y += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TEXT1_Y: " + text1Y;
			break;
		case 63:
			text1W += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TEXT1_W: " + text1W;
			break;
		case 64:
			text1H += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TEXT1_H: " + text1H;
			break;
		case 65:
			textSpeed += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TEXT_SPEED: " + textSpeed;
			break;
		case 66:
			textAccel += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TEXT_ACCEL: " + textAccel;
			break;
		case 67:
			faceX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "FACE_X: " + faceX;
			break;
		case 68:
			faceY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "FACE_Y: " + faceY;
			break;
		case 69:
			levelX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "LEVEL_X: " + levelX;
			break;
		case 70:
			levelY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "LEVEL_Y: " + levelY;
			break;
		case 71:
			timelX += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TIMEL_X: " + timelX;
			break;
		case 72:
			timelY += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "TIMEL_Y: " + timelY;
			break;
		case 73:
			name1S += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "NAME1_S: " + name1S;
			break;
		case 74:
			simon0S += (debugInput == 1 ? 1 : (debugInput == 2 ? -1 : 0));
			lang += "SIMON0_S: " + simon0S;
			break;
		// Indexes outside 0-74 change no field; moveLeft and moveRight keep debugIndex inside that
		// range.
		default:
			break;
		}
		debugInput = 0;
		return lang;
	}

	/**
	 * Releases the sounds and every image and sprite set that loadSprites loads, using the same id
	 * lists, so the two methods must be kept in step; it runs when the game is left in non-light
	 * mode.
	 */
	private final void freeSprites()
	{
		audio.releaseSounds();
		freeImageSet(0, 2, 14, 21, 22, 23, 24, 25, 26, 27, false);
		freeImageSet(28, 29, 30, 31, 15, 16, 19, 35, 36, 38, true);
		freeSpriteSet(9, 231, 233, 235, 237, 239, 240, 263, 264, 265, false);
		freeSpriteSet(266, 267, 268, 269, 270, 271, 272, 273, -1, -1, false);
	}

	/**
	 * Frees up to ten image ids in argument order and stops at the first negative id, so -1 ends a
	 * short list: (17, 18, -1, ...) frees only 17 and 18. With flushAndPause the thread then
	 * sleeps 30 ms; an interrupt only cuts that pause short.
	 */
	private final void freeImageSet(int id0, int id1, int id2, int id3, int id4, int id5, int id6, int id7, int id8, int id9, boolean flushAndPause)
	{
		for (int i = 0; i < 10; i++)
		{
			// Picks the i-th argument, since the ids arrive as separate parameters.
			int id = (i == 0 ? id0 : (i == 1 ? id1 : (i == 2 ? id2 : (i == 3 ? id3 : (i == 4 ? id4 : (i == 5 ? id5 : (i == 6 ? id6 : (i == 7 ? id7 : (i == 8 ? id8 : id9)))))))));
			if(id >= 0)
			{
				sprites.freeImage(id, false);
			}
			else
			{
				break;
			}
		}
		if (flushAndPause)
		{
			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Counterpart of loadExtraImages: frees the menu images and menu sprite sets using the same id
	 * lists.
	 */
	private final void freeExtraImages()
	{
		freeImageSet(0, 1, 2, 14, 15, 34, 37, 43, 44, 45, false);
		freeImageSet(46, 3, 4, 5, 9, 10, 11, 12, 13, -1, true);
		freeSpriteSet(241, 243, 245, 247, 249, 251, 253, 255, 257, 259, false);
		freeSpriteSet(261, 285, 287, 0, -1, -1, -1, -1, -1, -1, false);
	}

	private final void clearLayers()
	{
	}

	/**
	 * Same convention as freeImageSet, but each set id stands for sprite slots that
	 * loadSpriteByIndex filled for it: id 0 frees slots 0, 1 and 2, id 9 frees 9 and 230, and an
	 * id without a case is ignored.
	 */
	private final void freeSpriteSet(int id0, int id1, int id2, int id3, int id4, int id5, int id6, int id7, int id8, int id9, boolean flushAndPause)
	{
		for (int i = 0; i < 10; i++)
		{
			int id = (i == 0 ? id0 : (i == 1 ? id1 : (i == 2 ? id2 : (i == 3 ? id3 : (i == 4 ? id4 : (i == 5 ? id5 : (i == 6 ? id6 : (i == 7 ? id7 : (i == 8 ? id8 : id9)))))))));
			if(id >= 0)
			{
				switch (id)
				{
				case 0:
					sprites.freeSprite(0, false);
					sprites.freeSprite(1, false);
					sprites.freeSprite(2, false);
					break;
				case 3:
					sprites.freeSprite(3, false);
					sprites.freeSprite(4, false);
					break;
				case 5:
					sprites.freeSprite(5, false);
					sprites.freeSprite(6, false);
					break;
				case 7:
					sprites.freeSprite(7, false);
					sprites.freeSprite(8, false);
					break;
				case 9:
					sprites.freeSprite(9, false);
					sprites.freeSprite(230, false);
					break;
				case 231:
					sprites.freeSprite(231, false);
					sprites.freeSprite(232, false);
					break;
				case 233:
					sprites.freeSprite(233, false);
					sprites.freeSprite(234, false);
					break;
				case 235:
					sprites.freeSprite(235, false);
					sprites.freeSprite(236, false);
					break;
				case 237:
					sprites.freeSprite(237, false);
					sprites.freeSprite(238, false);
					break;
				case 239:
					sprites.freeSprite(239, false);
					break;
				case 240:
					sprites.freeSprite(240, false);
					break;
				case 241:
					sprites.freeSprite(242, false);
					break;
				case 243:
					sprites.freeSprite(244, false);
					break;
				case 245:
					sprites.freeSprite(246, false);
					break;
				case 247:
					sprites.freeSprite(248, false);
					break;
				case 249:
					sprites.freeSprite(250, false);
					break;
				case 251:
					sprites.freeSprite(252, false);
					break;
				case 253:
					sprites.freeSprite(254, false);
					break;
				case 255:
					sprites.freeSprite(256, false);
					break;
				case 257:
					sprites.freeSprite(258, false);
					break;
				case 259:
					sprites.freeSprite(260, false);
					break;
				case 261:
					sprites.freeSprite(262, false);
					break;
				case 263:
					sprites.freeSprite(263, false);
					break;
				case 264:
					sprites.freeSprite(264, false);
					break;
				case 265:
					sprites.freeSprite(265, false);
					break;
				case 266:
					sprites.freeSprite(266, false);
					break;
				case 267:
					sprites.freeSprite(267, false);
					break;
				case 268:
					sprites.freeSprite(268, false);
					break;
				case 269:
					sprites.freeSprite(269, false);
					break;
				case 270:
					sprites.freeSprite(270, false);
					break;
				case 271:
					sprites.freeSprite(271, false);
					break;
				case 272:
					sprites.freeSprite(272, false);
					break;
				case 273:
					sprites.freeSprite(273, false);
					break;
				case 274:
					sprites.freeSprite(274, false);
					break;
				case 275:
					sprites.freeSprite(275, false);
					break;
				case 276:
					sprites.freeSprite(276, false);
					break;
				case 277:
					sprites.freeSprite(277, false);
					break;
				case 278:
					sprites.freeSprite(278, false);
					break;
				case 279:
					sprites.freeSprite(279, false);
					break;
				case 280:
					sprites.freeSprite(280, false);
					break;
				case 281:
					sprites.freeSprite(281, false);
					break;
				case 282:
					sprites.freeSprite(282, false);
					break;
				case 283:
					sprites.freeSprite(283, false);
					break;
				case 284:
					sprites.freeSprite(284, false);
					break;
				case 285:
					sprites.freeSprite(286, false);
					break;
				case 287:
					sprites.freeSprite(288, false);
					break;
				case 289:
					sprites.freeSprite(289, false);
					sprites.freeSprite(290, false);
					break;
				case 291:
					sprites.freeSprite(291, false);
					sprites.freeSprite(292, false);
					break;
				default:
					break;
				}
			}
			else
			{
				break;
			}
		}
		if (flushAndPause)
		{
			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Undoes loadFont. In light mode only the scrollbar images 17 and 18 are freed, because images
	 * 0, 2 and 37 were loaded at startup with the menu assets and the menu still draws them.
	 */
	private final void freeFont()
	{
		if(!lightMode)
		{
			freeImageSet(0, 2, 37, 17, 18, -1, -1, -1, -1, -1, true);
		}
		else
		{
			freeImageSet(17, 18, -1, -1, -1, -1, -1, -1, -1, -1, true);
		}
		sprites.freeFont(0);
	}

	/**
	 * Drops the title art after the splash when assets are swapped per screen; in light mode it
	 * all stays resident.
	 */
	private final void freeTitleImages()
	{
		if(!lightMode)
		{
			freeImageSet(20, 37, -1, -1, -1, -1, -1, -1, -1, -1, true);
			freeSpriteSet(0, -1, -1, -1, -1, -1, -1, -1, -1, -1, false);
		}
		else
		{
			// Image 20 stays loaded: pointerPressed sizes the menu's touch area above the list
			// by it.
		}
	}

	/**
	 * Draws a string of glyphs centred on (x, y): each '0'..'9' picks glyph numFrom+digit and any
	 * other character, such as ':' in the time strings, picks numFrom+10. The first pass sums
	 * glyph widths plus spacing between (not after) glyphs and takes the height of the last glyph;
	 * the second pass draws left to right from x minus half that width. Example: "12" with
	 * 10-pixel glyphs and spacing 2 is 22 wide, so drawing starts at x-11. bigFont selects image
	 * ids, otherwise sprite ids.
	 */
	private final void drawCenteredText(Graphics g, boolean bigFont, int numFrom, String text, int x, int y, int spacing)
	{
		int totalWidth = 0;
		int totalHeight = 0;
		for (int i = 0; i < text.length(); i++)
		{
			int id = (text.charAt(i) == '0' ? 0 : (text.charAt(i) == '1' ? 1 : (text.charAt(i) == '2' ? 2 : (text.charAt(i) == '3' ? 3 : (text.charAt(i) == '4' ? 4 : (text.charAt(i) == '5' ? 5 : (text.charAt(i) == '6' ? 6 : (text.charAt(i) == '7' ? 7 : (text.charAt(i) == '8' ? 8 : (text.charAt(i) == '9' ? 9 : 10))))))))));
			totalWidth += (bigFont ? sprites.imageWidth(numFrom + id) : sprites.spriteWidth(numFrom + id)) + (i < text.length() - 1 ? spacing : 0);
			totalHeight = (bigFont ? sprites.imageHeight(numFrom + id) : sprites.spriteHeight(numFrom + id));
		}
		int ox = x - (totalWidth >> 1);
		int oy = y - (totalHeight >> 1);
		int totalOffset = 0;
		for (int i = 0; i < text.length(); i++)
		{
			int id = (text.charAt(i) == '0' ? 0 : (text.charAt(i) == '1' ? 1 : (text.charAt(i) == '2' ? 2 : (text.charAt(i) == '3' ? 3 : (text.charAt(i) == '4' ? 4 : (text.charAt(i) == '5' ? 5 : (text.charAt(i) == '6' ? 6 : (text.charAt(i) == '7' ? 7 : (text.charAt(i) == '8' ? 8 : (text.charAt(i) == '9' ? 9 : 10))))))))));
			if(bigFont)
			{
				sprites.drawImage(g, numFrom + id, ox + totalOffset, oy, Graphics.LEFT | Graphics.TOP, false);
				totalOffset += sprites.imageWidth(numFrom + id) + spacing;
			}
			else
			{
				sprites.drawSprite(g, numFrom + id, ox + totalOffset, oy, Graphics.LEFT | Graphics.TOP, false);
				totalOffset += sprites.spriteWidth(numFrom + id) + spacing;
			}
		}
	}

	/**
	 * True when any of the AudioManager's sound players is in the STARTED state; the game phases
	 * poll it each frame to wait for a tone to end before moving on.
	 */
	private final boolean isSoundPlaying()
	{
		boolean found = false;
		for (int i = 0; i < audio.soundPlayers.length; i++)
		{
			found = found || audio.soundPlayers[i].getState() == Player.STARTED;
		}
		return found;
	}

	public void hideNotify()
	{
		super.hideNotify();
		// isHidden makes updateState skip every update until showNotify clears it.
		isHidden = true;
		// Hiding during the game calls cancel, which pauses play only in sub-phases 3..5; an open
		// pause panel (sub-phase 12) stays open.
		if (state == 40 && stateValues[1] != 12)
		{
			cancel();
		}
	}

	/**
	 * Sets the starting state and allocates the 14-slot stateValues array that every screen
	 * reuses; it must run before anything reads stateValues.
	 */
	private void initDefaults()
	{
		state = 0;
		lastKey = 0;
		spare = 0;
		stateValues = new int[14];
		round = 1;
		isHidden = false;
		btn0Pressed = false;
		btn1Pressed = false;
		btn2Pressed = false;
		btn3Pressed = false;
		skipFlag = false;
		subSelection = 0;
	}

	/**
	 * Turns the base class's key flags into actions; the move methods act on the menu, the
	 * scrolling text, the pad input or the debug overlay depending on the current state.
	 */
	protected final void processKeys()
	{
		// Handle key state transitions (pressed/released)
		if (upKey)
		{
			moveUp();
		}
		if (downKey)
		{
			moveDown();
		}
		if (leftKey)
		{
			moveLeft();
		}
		if (rightKey)
		{
			moveRight();
		}
		if (fireKey)
		{
			// Activate current UI element
			activateItem();
		}
		if (cancelKey)
		{
			// Cancel or back action
			cancel();
		}
		// Flips debugHeld, which in debug mode makes the arrows edit the chosen value instead of
		// choosing a field; the overlay turns blue while it is set.
		if (debugToggleKey)
		{
			// Toggle debug mode
			debugHeld = !debugHeld;
		}
		if (spareKey)
		{
		}
		if (confirmKey)
		{
			// Confirm current action
			confirm();
		}
	}

	/**
	 * Loads the game screen's images, the board and pad sprites, the turn banners and timer
	 * glyphs, then the six sounds; freeSprites releases the same lists.
	 */
	private final void loadSprites()
	{
		loadImageSet(0, 2, 14, 21, 22, 23, 24, 25, 26, 27);
		loadImageSet(28, 29, 30, 31, 15, 16, 19, 35, 36, 38);
		loadSpriteSet(9, 231, 233, 235, 237, 239, 240, 263, 264, 265);
		loadSpriteSet(266, 267, 268, 269, 270, 271, 272, 273, -1, -1);
		loadSounds();
	}

	/**
	 * Sound slots 0-3 are the four pad tones, since the pad index is passed straight to playSound;
	 * slot 4 plays every fifth round and slot 5 on a wrong press.
	 */
	private final void loadSounds()
	{
		audio.loadSound(0, "/sounds/s1.wav");
		audio.loadSound(1, "/sounds/s2.wav");
		audio.loadSound(2, "/sounds/s3.wav");
		audio.loadSound(3, "/sounds/s4.wav");
		audio.loadSound(4, "/sounds/s5.wav");
		audio.loadSound(5, "/sounds/s6.wav");
	}

	/**
	 * Maps an image id to its resource path and loads it into that id's slot; ids 21-31 are the
	 * large digit glyphs 0-9 plus glyph 31, which drawCenteredText uses with numFrom 21 for any
	 * non-digit.
	 */
	private final void loadImageByIndex(int id)
	{
		String path = "";
		switch (id)
		{
		case 0:
			path = "/g/exit_a.png";
			break;
		case 1:
			path = "/g/info_a.png";
			break;
		case 2:
			path = "/g/exit.png";
			break;
		case 3:
			path = "/g/menu_1a.png";
			break;
		case 4:
			path = "/g/menu_2a.png";
			break;
		case 5:
			path = "/g/menu_3a.png";
			break;
		case 6:
			path = "/g/menu_4.png";
			break;
		case 7:
			path = "/g/menu_5.png";
			break;
		case 8:
			path = "/g/menu_6.png";
			break;
		case 9:
			path = "/g/menu_7a.png";
			break;
		case 10:
			path = "/g/menu_8a.png";
			break;
		case 11:
			path = "/g/menu_9a.png";
			break;
		case 12:
			path = "/g/menu_offa.png";
			break;
		case 13:
			path = "/g/menu_ona.png";
			break;
		case 14:
			path = "/g/ok_a.png";
			break;
		case 15:
			path = "/g/ok.png";
			break;
		case 16:
			path = "/g/score.png";
			break;
		case 17:
			path = "/g/scrlbr.png";
			break;
		case 18:
			path = "/g/scrlr.png";
			break;
		case 19:
			path = "/g/time.png";
			break;
		case 20:
			path = "/g/play.png";
			break;
		case 21:
			path = "/g/0_0.png";
			break;
		case 22:
			path = "/g/1_0.png";
			break;
		case 23:
			path = "/g/2_0.png";
			break;
		case 24:
			path = "/g/3_0.png";
			break;
		case 25:
			path = "/g/4_0.png";
			break;
		case 26:
			path = "/g/5_0.png";
			break;
		case 27:
			path = "/g/6_0.png";
			break;
		case 28:
			path = "/g/7_0.png";
			break;
		case 29:
			path = "/g/8_0.png";
			break;
		case 30:
			path = "/g/9_0.png";
			break;
		case 31:
			path = "/g/I_0.png";
			break;
		case 32:
			path = "/paz_logo.png";
			break;
		case 33:
			path = "/cellulup_logo.png";
			break;
		case 34:
			path = "/g/info.png";
			break;
		case 35:
			path = "/g/pause.png";
			break;
		case 36:
			path = "/g/pause_a.png";
			break;
		case 37:
			path = "/g/simon1.png";
			break;
		case 38:
			path = "/g/lowbar.png";
			break;
		case 39:
			path = "/g/highlight2.png";
			break;
		case 40:
			path = "/g/face_happy.png";
			break;
		case 41:
			path = "/g/face_interested.png";
			break;
		case 42:
			path = "/g/face_sad.png";
			break;
		case 43:
			path = "/g/yes.png";
			break;
		case 44:
			path = "/g/yesa.png";
			break;
		case 45:
			path = "/g/no.png";
			break;
		case 46:
			path = "/g/noa.png";
			break;
		default:
			break;
		}
		sprites.loadImage(id, path);
	}

	/**
	 * Same argument convention as freeImageSet: up to ten ids, ending at the first negative one.
	 */
	private final void loadImageSet(int id0, int id1, int id2, int id3, int id4, int id5, int id6, int id7, int id8, int id9)
	{
		for (int i = 0; i < 10; i++)
		{
			int id = (i == 0 ? id0 : (i == 1 ? id1 : (i == 2 ? id2 : (i == 3 ? id3 : (i == 4 ? id4 : (i == 5 ? id5 : (i == 6 ? id6 : (i == 7 ? id7 : (i == 8 ? id8 : id9)))))))));
			if(id >= 0)
			{
				loadImageByIndex(id);
			}
			else
			{
				break;
			}
		}
	}

	/**
	 * Menu assets: corner button images, the pictures drawn for an entry while it is being
	 * activated (3-5 and 9-11), toggle images, dialog buttons, the sprite pairs for the nine menu
	 * entries and their on/off toggles, and the name sprites of set 0.
	 */
	private final void loadExtraImages()
	{
		loadImageSet(0, 1, 2, 14, 15, 34, 37, 43, 44, 45);
		loadImageSet(46, 3, 4, 5, 9, 10, 11, 12, 13, -1);
		loadSpriteSet(241, 243, 245, 247, 249, 251, 253, 255, 257, 259);
		loadSpriteSet(261, 285, 287, 0, -1, -1, -1, -1, -1, -1);
	}

	private final void placeholderInit()
	{
	}

	/**
	 * Loads the sprite slots for one set id, often two or three slots from the same file; for
	 * example set 241 fills slots 241 and 242, drawMenu draws 242 and updateMenu scales both. A
	 * set id without a case loads nothing.
	 */
	private final void loadSpriteByIndex(int id)
	{
		String s = "";
		switch (id)
		{
		case 0:
			s = "/g/name1.png";
			sprites.loadSprite(0, s, false);
			sprites.loadSprite(1, s, false);
			sprites.loadSprite(2, s, false);
			break;
		case 3:
			s = "/g/q_lost.png";
			sprites.loadSprite(3, s, true);
			sprites.loadSprite(4, s, false);
			break;
		case 5:
			s = "/g/q_passed.png";
			sprites.loadSprite(5, s, true);
			sprites.loadSprite(6, s, false);
			break;
		case 7:
			s = "/g/q_ready.png";
			sprites.loadSprite(7, s, true);
			sprites.loadSprite(8, s, false);
			break;
		case 9:
			s = "/g/simon1.png";
			sprites.loadSprite(9, s, false);
			sprites.loadSprite(230, s, false);
			break;
		case 231:
			s = "/g/simon1_0.png";
			sprites.loadSprite(231, s, true);
			sprites.loadSprite(232, s, false);
			break;
		case 233:
			s = "/g/simon1_1.png";
			sprites.loadSprite(233, s, true);
			sprites.loadSprite(234, s, false);
			break;
		case 235:
			s = "/g/simon1_2.png";
			sprites.loadSprite(235, s, true);
			sprites.loadSprite(236, s, false);
			break;
		case 237:
			s = "/g/simon1_3.png";
			sprites.loadSprite(237, s, true);
			sprites.loadSprite(238, s, false);
			break;
		case 239:
			sprites.loadSprite(239, "/g/simonturn.png", true);
			break;
		case 240:
			sprites.loadSprite(240, "/g/yourturn.png", true);
			break;
		case 241:
			s = "/g/menu_1.png";
			sprites.loadSprite(241, s, false);
			sprites.loadSprite(242, s, false);
			break;
		case 243:
			s = "/g/menu_2.png";
			sprites.loadSprite(243, s, false);
			sprites.loadSprite(244, s, false);
			break;
		case 245:
			s = "/g/menu_3.png";
			sprites.loadSprite(245, s, false);
			sprites.loadSprite(246, s, false);
			break;
		case 247:
			s = "/g/menu_4.png";
			sprites.loadSprite(247, s, false);
			sprites.loadSprite(248, s, false);
			break;
		case 249:
			s = "/g/menu_5.png";
			sprites.loadSprite(249, s, false);
			sprites.loadSprite(250, s, false);
			break;
		case 251:
			s = "/g/menu_6.png";
			sprites.loadSprite(251, s, false);
			sprites.loadSprite(252, s, false);
			break;
		case 253:
			s = "/g/menu_7.png";
			sprites.loadSprite(253, s, false);
			sprites.loadSprite(254, s, false);
			break;
		case 255:
			s = "/g/menu_8.png";
			sprites.loadSprite(255, s, false);
			sprites.loadSprite(256, s, false);
			break;
		case 257:
			s = "/g/menu_9.png";
			sprites.loadSprite(257, s, false);
			sprites.loadSprite(258, s, false);
			break;
		case 259:
			s = "/g/menu_off.png";
			sprites.loadSprite(259, s, false);
			sprites.loadSprite(260, s, false);
			break;
		case 261:
			s = "/g/menu_on.png";
			sprites.loadSprite(261, s, false);
			sprites.loadSprite(262, s, false);
			break;
		case 263:
			sprites.loadSprite(263, "/g/0_0.png", true);
			break;
		case 264:
			sprites.loadSprite(264, "/g/1_0.png", true);
			break;
		case 265:
			sprites.loadSprite(265, "/g/2_0.png", true);
			break;
		case 266:
			sprites.loadSprite(266, "/g/3_0.png", true);
			break;
		case 267:
			sprites.loadSprite(267, "/g/4_0.png", true);
			break;
		case 268:
			sprites.loadSprite(268, "/g/5_0.png", true);
			break;
		case 269:
			sprites.loadSprite(269, "/g/6_0.png", true);
			break;
		case 270:
			sprites.loadSprite(270, "/g/7_0.png", true);
			break;
		case 271:
			sprites.loadSprite(271, "/g/8_0.png", true);
			break;
		case 272:
			sprites.loadSprite(272, "/g/9_0.png", true);
			break;
		case 273:
			sprites.loadSprite(273, "/g/I_0.png", true);
			break;
		case 274:
			sprites.loadSprite(274, "/g/0_1.png", true);
			break;
		case 275:
			sprites.loadSprite(275, "/g/1_1.png", true);
			break;
		case 276:
			sprites.loadSprite(276, "/g/2_1.png", true);
			break;
		case 277:
			sprites.loadSprite(277, "/g/3_1.png", true);
			break;
		case 278:
			sprites.loadSprite(278, "/g/4_1.png", true);
			break;
		case 279:
			sprites.loadSprite(279, "/g/5_1.png", true);
			break;
		case 280:
			sprites.loadSprite(280, "/g/6_1.png", true);
			break;
		case 281:
			sprites.loadSprite(281, "/g/7_1.png", true);
			break;
		case 282:
			sprites.loadSprite(282, "/g/8_1.png", true);
			break;
		case 283:
			sprites.loadSprite(283, "/g/9_1.png", true);
			break;
		case 284:
			sprites.loadSprite(284, "/g/I_1.png", true);
			break;
		case 285:
			s = "/g/menu_off.png";
			sprites.loadSprite(285, s, false);
			sprites.loadSprite(286, s, false);
			break;
		case 287:
			s = "/g/menu_on.png";
			sprites.loadSprite(287, s, false);
			sprites.loadSprite(288, s, false);
			break;
		case 289:
			s = "/g/q_pause.png";
			sprites.loadSprite(289, s, true);
			sprites.loadSprite(290, s, true);
			break;
		case 291:
			s = "/g/q_exit.png";
			sprites.loadSprite(291, s, true);
			sprites.loadSprite(292, s, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Same argument convention as loadImageSet, resolving each id through loadSpriteByIndex.
	 */
	private final void loadSpriteSet(int id0, int id1, int id2, int id3, int id4, int id5, int id6, int id7, int id8, int id9)
	{
		for (int i = 0; i < 10; i++)
		{
			int id = (i == 0 ? id0 : (i == 1 ? id1 : (i == 2 ? id2 : (i == 3 ? id3 : (i == 4 ? id4 : (i == 5 ? id5 : (i == 6 ? id6 : (i == 7 ? id7 : (i == 8 ? id8 : id9)))))))));
			if(id >= 0)
			{
				loadSpriteByIndex(id);
			}
			else
			{
				break;
			}
		}
	}

	/**
	 * Prepares the text screen: corner button images, the title image 37, scrollbar images 17 and
	 * 18 and font 0, then resets scroll position and speed so each text opens at its top.
	 */
	private final void loadFont()
	{
		loadImageSet(0, 2, 37, 17, 18, -1, -1, -1, -1, -1);
		sprites.loadFont(0, true, 2, false, "/g/font1.png", "/g/font1_data.png");
		scrollY = 0;
		scrollVelocity = 0;
	}

	/**
	 * Title assets for the splash: image 20, the title image 37 and the name sprites of set 0.
	 */
	private final void loadTitleImages()
	{
		loadImageSet(20, 37, -1, -1, -1, -1, -1, -1, -1, -1);
		loadSpriteSet(0, -1, -1, -1, -1, -1, -1, -1, -1, -1);
	}

	/**
	 * Draws the screen that the state's tens digit selects, then a one-pixel black frame and, in
	 * debug mode, the field being tuned. Nothing is drawn before run() starts, and a 640x360
	 * screen shows only a request to rotate the handset.
	 */
	public final void paint(Graphics g)
	{
		if (initializing)
		{
			return;
		}
		if (landscapeBlocked)
		{

			sprites.drawWrappedText(g, "Landscape mode is not supported. Please change your handset orientation to portrait.", screenWidth - 30, false, false);
			return;
		}
		if (state >= 0 && state < 10)
		{
			clearScreen(g);
		}
		else if (state >= 10 && state < 20)
		{
			drawSplash(g);
		}
		else if (state >= 20 && state < 30)
		{
			drawMenu(g);
		}
		else if (state >= 30 && state < 40)
		{
			drawScroller(g);
		}
		else if (state >= 40 && state < 50)
		{
			drawGame(g);
		}
		g.setColor(0);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		if (debugMode)
		{
			g.setColor(debugHeld ? 0x0000FF : 0xFF0000);
			sprites.drawText(g, debugText(), 20, 20);
		}
	}

	private final void clearScreen(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
	}

	/**
	 * State 10 slides the title image in horizontally by stateValues[0]. From state 11 the name
	 * sprite appears too, and from state 12 both are drawn at their rest positions plus offsets
	 * that updateSplash counts down to 0, stateValues[0] for the name and stateValues[1] for the
	 * title image.
	 */
	private final void drawSplash(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
		int y = (state < 12 ? simon0Y : simon0S + stateValues[1]);
		sprites.drawImage(g, 37, simon0X + (state == 10 ? stateValues[0] : 0), y, Graphics.HCENTER | Graphics.VCENTER, false);
		if (state > 10)
		{
			int x = name1X;
			y = (state < 12 ? name1Y : name1S + stateValues[0]);
			sprites.drawSprite(g, 2, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
		}
	}

	/**
	 * Draws three entries starting at the page in stateValues[8] (0 or 6), stacked downward from
	 * menu1Y, plus the two corner buttons. During the exit question (state 25, subStep 1) the list
	 * is replaced by the question sprite and two answer buttons, and the title image is drawn at
	 * its centred position instead of its rest position.
	 */
	private final void drawMenu(Graphics g)
	{
		int x = this.menu1X;
		int y = this.menu1Y;
		int yd = this.menu1D;

		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);

		sprites.drawImage(g, 37, simon0X, (state == 25 && subStep == 1 ? simon0Y : simon0S), Graphics.HCENTER | Graphics.VCENTER, false);

		if (state != 25 || subStep != 1)
		{
			sprites.drawSprite(g, 2, name1X, name1S, Graphics.HCENTER | Graphics.VCENTER, false);
			int dy = y;
			for (int i = 0; i < 3; i++)
			{
				// Entry n is drawn with sprite 242+2n; slot 241+2n shares its scale.
				int sprite = 242 + ((stateValues[8] + i) * 2);
				// Entries 6 and 7 carry an on/off marker for music and vibration to the right of
				// the label; each part is shifted by half the other's width so the pair stays
				// centred on x.
				if (stateValues[8] + i == 6 || stateValues[8] + i == 7)
				{ 
					// subSelection minus 3 equals the entry being activated, because the menu code
					// sets subSelection to 3, 4, 5, 9, 10 or 11, which are also the image ids of
					// those entries' activated pictures; activating entry 6 sets 9 and draws image
					// 9 beside toggle image 12 or 13.
					if (stateValues[8] + i == subSelection - 3)
					{
						int toggle = (stateValues[8] + i == 6 ? (audio.musicEnabled ? 13 : 12) : (audio.vibrationEnabled ? 13 : 12));
						int shift = sprites.imageWidth(toggle) >> 1;
						sprites.drawImage(g, subSelection, x - shift, dy, Graphics.HCENTER | Graphics.VCENTER, false);
						shift = sprites.imageWidth(subSelection) >> 1;
						sprites.drawImage(g, toggle, x + shift, dy, Graphics.HCENTER | Graphics.VCENTER, false);
					}
					else
					{
						int on = (stateValues[8] + i == 6 ? (audio.musicEnabled ? 1 : 0) : (audio.vibrationEnabled ? 1 : 0));
						// Toggles not being activated use sprite 260 or 262 for music and 286 or
						// 288 for vibration, for off and on.
						int toggle = (stateValues[8] + i == 6 ? 260 : 286) + on * 2;
						int shift = sprites.spriteWidth(toggle) >> 1;
						sprites.drawSprite(g, sprite, x - shift, dy, Graphics.HCENTER | Graphics.VCENTER, false);

						shift = sprites.spriteWidth(sprite) >> 1;
						sprites.drawSprite(g, toggle, x + shift, dy, Graphics.HCENTER | Graphics.VCENTER, false);
					}
				}
				else if (stateValues[8] + i == subSelection - 3)
				{
					sprites.drawImage(g, subSelection, x, dy, Graphics.HCENTER | Graphics.VCENTER, false);
				}
				else
				{
					sprites.drawSprite(g, sprite, x, dy, Graphics.HCENTER | Graphics.VCENTER, false);
				}
				// Steps to the next entry's centre: half this entry's height, the gap menu1D and
				// half the next entry's height; pointerPressed repeats this sum to build its hit
				// boxes.
				dy += (sprites.spriteHeight(sprite) >> 1) + yd + (i < 2 ? sprites.spriteHeight(244 + ((stateValues[8] + i) * 2)) >> 1 : 0);
			}
		}
		if (state == 25 && subStep == 1)
		{
			sprites.drawSprite(g, 292, this.q5X, this.q5Y, Graphics.HCENTER | Graphics.VCENTER, false);
			// In the dialog the left corner shows image 45 or 46 and the right 43 or 44; confirm()
			// on the left returns to the menu and cancel() on the right stops the program.
			sprites.drawImage(g, subSelection == 1 ? 46 : 45, okX, okY, Graphics.LEFT | Graphics.BOTTOM, false);
			sprites.drawImage(g, subSelection == 2 ? 44 : 43, exit2X, exit2Y, Graphics.RIGHT | Graphics.BOTTOM, false);
		}
		else
		{
			// Outside the dialog, subSelection 1 lights the left button and 2 the right one.
			sprites.drawImage(g, subSelection == 1 ? 0 : 2, okX, okY, Graphics.LEFT | Graphics.BOTTOM, false);
			sprites.drawImage(g, subSelection == 2 ? 1 : 34, exit2X, exit2Y, Graphics.RIGHT | Graphics.BOTTOM, false);
		}
	}

	/**
	 * Draws the text screen: the lines from wrapText clipped to the text1 box and offset by
	 * scrollY, a scrollbar when the text is taller than the box, and the exit button in the
	 * bottom-right corner.
	 */
	private final void drawScroller(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
		sprites.drawImage(g, 37, simon0X, simon0S, Graphics.HCENTER | Graphics.VCENTER, false);
		if (stateValues[8] < 6)
		{
		}
		g.setClip(this.text1X, text1Y, text1W, text1H);
		for (int i = 0; i < lines.length; i++)
		{
			String s = lines[i];
			int dx = this.text1X;
			int ty = text1Y + (i * sprites.fontHeight(0)) + scrollY;
			// Skips rows lying wholly above the box or starting below it, so only visible rows are
			// drawn.
			if (!(ty < text1Y - sprites.fontHeight(0)) && !(ty > text1Y + text1H))
			{
				// A line starting with <p> places a logo centred in the box: the rest of the line
				// "1" picks image 32, anything else image 33.
				if (s.startsWith("<p>"))
				{
					dx = dx + (text1W >> 1);
					String logo = s.substring(3, s.length());

					sprites.drawImage(g, (logo.equals("1") ? 32 : 33), dx, ty, Graphics.HCENTER | Graphics.VCENTER, true);
				}
				else
				{
					// <c> centres the remaining text within text1W.
					if (s.startsWith("<c>"))
					{
						s = s.substring(3, s.length());
						dx += (text1W - sprites.textWidth(0, s)) >> 1;
					}
					sprites.drawFontText(g, 0, s, dx, ty);
				}
			}
		}
		// The clip is reset to the whole screen before the scrollbar and button are drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
		int scrolled = -scrollY;
		// scrollRange is how far the text can scroll. The thumb position is
		// 3 + scrolled*(bar height-6)/scrollRange, so it moves along the bar with a 3 px margin at
		// each end.
		int scrollRange = (lines.length * sprites.fontHeight(0)) - text1H;
		int travel = scrolled * (sprites.imageHeight(17) - 6);
		// Guards the division when the text fits. Example: 30 lines of 20 px in a 213 px box give
		// scrollRange 387; scrolled 0 puts the thumb at 3 and scrolled 387 at the bar height minus
		// 3.
		if (scrollRange > 0)
		{
			int thumbY = 3 + travel / scrollRange;
			sprites.drawImage(g, 17, scrlbrX, scrlbrY, Graphics.HCENTER | Graphics.TOP, false);
			sprites.drawImage(g, 18, scrlbrX + 2, scrlbrY + thumbY, Graphics.HCENTER | Graphics.VCENTER, false);
		}
		if (stateValues[8] < 6)
		{
		}
		sprites.drawImage(g, subSelection == 2 ? 0 : 2, exit2X, exit2Y, Graphics.RIGHT | Graphics.BOTTOM, false);
	}

	/**
	 * Draws the game screen from the values updateGame leaves: the score bar at the top and the
	 * low bar at the bottom, both shifted outward by a negative barOffset, the board and its four
	 * pads offset by stateValues[0], any panel for the current sub-phase, the two turn banners and
	 * the turn timer. Alpha, scale and rotation are set through SpriteRenderer in updateGame; this
	 * method only places the sprites.
	 */
	private final void drawGame(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
		if (hardMode)
		{
		}
		int x = scoreX;
		int y = scoreY + barOffset;
		sprites.drawImage(g, 16, x, y, Graphics.LEFT | Graphics.TOP, false);
		int nx = x + scoreNumX;
		int ny = y + scoreNumY;
		// Score digits and round number are hidden in phases -1, 0, 1, 2, 10 and 13.
		if ((stateValues[1] >= 3 && stateValues[1] <= 9) || stateValues[1] == 11 || stateValues[1] == 12)
		{
			for (int i = 0; i < 4; i++)
			{
				// Each score digit is drawn separately, scoreNumR pixels apart, so leading zeros
				// show: a score of 84 appears as 0 0 8 4.
				int digit = (i == 0 ? scoreThousands : (i == 1 ? scoreHundreds : (i == 2 ? scoreTens : scoreOnes)));
				drawCenteredText(g, true, 21, "" + digit, nx, ny, 0);
				nx += scoreNumR;
			}
		}
		x = this.scoreX;
		y = screenHeight - this.scoreY - barOffset;
		sprites.drawImage(g, 38, x, y, Graphics.LEFT | Graphics.BOTTOM, false);
		x = this.timelX;
		y = this.timelY - barOffset;
		sprites.drawImage(g, 19, x, y, Graphics.LEFT | Graphics.BOTTOM, false);
		x = this.simon1X;
		// The board is drawn stateValues[0] pixels above simon1Y; that offset is 456 when a game
		// starts and counts down to 0.
		y = this.simon1Y - stateValues[0];
		sprites.drawSprite(g, 230, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
		if ((stateValues[1] >= 3 && stateValues[1] <= 9) || stateValues[1] == 11 || stateValues[1] == 12)
		{
			drawCenteredText(g, true, 21, "" + round, levelX, levelY, 0);
		}
		for (int i = 0; i < 4; i++)
		{
			// Pads are drawn from the even slots 232-238; the odd slots 231-237 are the ones
			// updateGame fades and pointerPressed measures.
			int sprite = 232 + (i * 2);
			int padX = (i == 0 ? simon1Num1X : (i == 1 ? simon1Num2X : (i == 2 ? simon1Num3X : simon1Num4X)));
			int padY = (i == 0 ? simon1Num1Y : (i == 1 ? simon1Num2Y : (i == 2 ? simon1Num3Y : simon1Num4Y)));
			sprites.drawSprite(g, sprite, x + padX, y + padY, Graphics.HCENTER | Graphics.VCENTER, false);
		}
		if (state == 40 && stateValues[1] == 1)
		{
			sprites.drawSprite(g, 8, q1X, q1Y, Graphics.HCENTER | Graphics.VCENTER, false);
		}
		else if (state == 40 && stateValues[1] == 9)
		{
			x = this.scoreX;
			y = screenHeight - this.scoreY - barOffset;
			sprites.drawImage(g, 38, x, y, Graphics.LEFT | Graphics.BOTTOM, false);
			sprites.drawSprite(g, 4, this.q3X, this.q3Y, Graphics.HCENTER | Graphics.VCENTER, false);
			// The statistics appear only once the panel has nearly finished fading in, and are
			// positioned relative to the panel's top-left corner.
			if (transitionAlpha >= 250)
			{
				x = this.q3X - (sprites.spriteWidth(4) >> 1);
				y = this.q3Y - (sprites.spriteHeight(4) >> 1);
				// The score is padded to four digits, so 84 gives "0084"; stateValues[2] is the
				// total turn time in seconds, shown as mm:ss.
				drawCenteredText(g, false, 274, "" + (stateValues[5] < 1000 ? 0 : "") + "" + (stateValues[5] < 100 ? 0 : "") + "" + (stateValues[5] < 10 ? 0 : "") + "" + stateValues[5], x + q3Num1X, y + q3Num1Y, 2);
				drawCenteredText(g, false, 274, "" + round, x + q3Num2X, y + q3Num2Y, 2);
				int m = stateValues[2] / 60 % 60;
				int s = stateValues[2] % 60;
				drawCenteredText(g, false, 274, "" + (m < 10 ? 0 : "") + "" + m + ":" + (s < 10 ? 0 : "") + "" + s, x + q3Num3X, y + q3Num3Y, 2);
			}
			sprites.drawImage(g, subSelection == 1 ? 14 : 15, okX, okY, Graphics.LEFT | Graphics.BOTTOM, false);
			sprites.drawImage(g, subSelection == 2 ? 0 : 2, exit2X, exit2Y, Graphics.RIGHT | Graphics.BOTTOM, false);
		}
		else if (state == 40 && stateValues[1] == 12)
		{
			x = this.scoreX;
			y = screenHeight - this.scoreY - barOffset;
			sprites.drawImage(g, 38, x, y, Graphics.LEFT | Graphics.BOTTOM, false);
			sprites.drawSprite(g, 290, q4X, q4Y, Graphics.HCENTER | Graphics.VCENTER, false);
			sprites.drawImage(g, subSelection == 1 ? 0 : 2, okX, okY, Graphics.LEFT | Graphics.BOTTOM, false);
			sprites.drawImage(g, subSelection == 2 ? 14 : 15, exit2X, exit2Y, Graphics.RIGHT | Graphics.BOTTOM, false);
		}
		else if (state == 40 && stateValues[1] > 1 && stateValues[1] != 10)
		{
			sprites.drawImage(g, subSelection == 2 ? 36 : 35, exit2X, exit2Y, Graphics.RIGHT | Graphics.BOTTOM, false);
		}
		// Both banners are drawn every frame; their alphas decide whether they show.
		sprites.drawSprite(g, 239, turnX, turnY, Graphics.HCENTER | Graphics.VCENTER, false);
		sprites.drawSprite(g, 240, turnX, turnY, Graphics.HCENTER | Graphics.VCENTER, false);
		// Turn timer mm:ss from stateValues[3] and [4]; its glyphs 263-273 share the your-turn
		// banner's alpha, so it shows only during input.
		drawCenteredText(g, false, 263, "" + (stateValues[3] < 10 ? 0 : "") + "" + stateValues[3] + ":" + (stateValues[4] < 10 ? 0 : "") + "" + stateValues[4], timeX, timeY, 2);
	}

	/**
	 * Tracks pointer movement between events; on the text screen the vertical movement scrolls the
	 * text, clamped between 0 at the top and text1H minus the text height at the end. Example: 600
	 * px of text in a 213 px box lets scrollY range from -387 to 0.
	 */
	protected final void pointerDragged(int x, int y)
	{
		dragDeltaX = x - lastPointerX;
		lastPointerX = x;
		dragDeltaY = y - lastPointerY;
		lastPointerY = y;
		if (state == 30)
		{
			int textHeight = lines.length * sprites.fontHeight(0);
			if (textHeight > text1H)
			{
				scrollY = scrollY + dragDeltaY;
				scrollY = scrollY > 0 ? 0 : scrollY;
				scrollY = scrollY < this.text1H - textHeight ? this.text1H - textHeight : scrollY;
			}
		}
	}

	/**
	 * Turns a tap into the same calls the keys make, by hit-testing rectangles built from the
	 * current layout; the move, activate, confirm and cancel methods then act only when the state
	 * fits. The flags set here stay true until pointerReleased clears them, which is how
	 * updateGame sees a pad or button as held.
	 */
	protected final void pointerPressed(int x, int y)
	{
		touching = true;
		pressX = x;
		pressY = y;
		lastPointerX = x;
		lastPointerY = y;
		if (state == 40)
		{
			int x1 = this.simon1X;
			int y1 = this.simon1Y - stateValues[0];
			for (int i = 0; i < 4; i++)
			{
				int sprite = 231 + (i * 2);
				int padX = (i == 0 ? simon1Num1X : (i == 1 ? simon1Num2X : (i == 2 ? simon1Num3X : simon1Num4X)));
				int padY = (i == 0 ? simon1Num1Y : (i == 1 ? simon1Num2Y : (i == 2 ? simon1Num3Y : simon1Num4Y)));
				// Hit box per pad: pads 0 and 2 (top, bottom) span the sprite's full width but
				// half its height, pads 1 and 3 (right, left) half its width and full height, all
				// centred on the pad; points on an edge do not count.
				int left = x1 + padX - (sprites.spriteWidth(sprite) >> (i == 1 || i == 3 ? 2 : 1));
				int top = y1 + padY - (sprites.spriteHeight(sprite) >> (i == 0 || i == 2 ? 2 : 1));
				int right = x1 + padX + (sprites.spriteWidth(sprite) >> (i == 1 || i == 3 ? 2 : 1));
				int bottom = y1 + padY + (sprites.spriteHeight(sprite) >> (i == 0 || i == 2 ? 2 : 1));
				if(x > left && x < right && y > top && y < bottom)
				{
					// Sets exactly one btn flag for updateGame's lighting and calls the direction
					// method that maps to the same pad index: up 0, right 1, down 2, left 3.
					btn0Pressed = (i == 0);
					btn1Pressed = (i == 1);
					btn2Pressed = (i == 2);
					btn3Pressed = (i == 3);
					if (i == 0)
					{
						moveUp();
					}
					if (i == 1)
					{
						moveRight();
					}
					if (i == 2)
					{
						moveDown();
					}
					if (i == 3)
					{
						moveLeft();
					}
				}
			}
			// A tap anywhere during the ready panel skips it.
			if (stateValues[1] == 1)
			{
				skipFlag = true;
				activateItem();
			}
			// During the pause panel any tap first resumes via cancel(); a tap in the left button
			// area then calls confirm(), which overrides that with quitToMenu = true, so this
			// order decides between resuming and quitting.
			if (stateValues[1] == 12)
			{
				cancel();
			}
			// Button areas are twice the button image's width and height, anchored at the screen
			// corner: a 40x30 image gives an 80x60 area.
			int left = this.okX;
			int top = this.okY - (sprites.imageHeight(36) * 2);
			int right = this.okX + (sprites.imageWidth(36) * 2);
			int bottom = this.okY;
			if (x > left && x < right && y > top && y < bottom)
			{
				confirmHeld = true;
				confirm();
			}
			left = this.exit2X - (sprites.imageWidth(2) * 2);
			top = this.exit2Y - (sprites.imageHeight(2) * 2);
			right = this.exit2X;
			bottom = this.exit2Y;
			if (x > left && x < right && y > top && y < bottom)
			{
				cancelHeld = true;
				cancel();
			}
		}
		if (state == 30)
		{
			int left = this.exit2X - (sprites.imageWidth(2) * 2);
			int top = this.exit2Y - (sprites.imageHeight(2) * 2);
			int right = this.exit2X;
			int bottom = this.exit2Y;
			if (x > left && x < right && y > top && y < bottom)
			{
				cancelHeld = true;
				cancel();
			}
		}
		else if (state == 20)
		{
			int dx = this.menu1X;
			int dy = this.menu1Y;
			int yd = this.menu1D;
			// listTop is the top edge of the first visible entry minus the gap; the region above
			// it, sized from image 20, acts as an up arrow.
			int listTop = dy - (sprites.spriteHeight(242 + (stateValues[8] * 2)) >> 1) - yd;
			int left = dx - (sprites.imageWidth(20));
			int top = listTop - (3 * (sprites.imageHeight(20) >> 1));
			int right = dx + (sprites.imageWidth(20));
			int bottom = listTop + (sprites.imageHeight(20) >> 1);
			if (x > left && x < right && y > top && y < bottom)
			{
				moveUp();
			}
			int dy1 = dy;
			for (int i = 0; i < 3; i++)
			{
				int sprite = 242 + ((stateValues[8] + i) * 2);
				left = dx - (sprites.spriteWidth(sprite) >> 1);
				top = dy1 - (sprites.spriteHeight(sprite) >> 1);
				right = dx + (sprites.spriteWidth(sprite) >> 1);
				bottom = dy1 + (sprites.spriteHeight(sprite) >> 1);
				if (x > left && x < right && y > top && y < bottom)
				{
					// Tapping an entry selects and activates it in one step.
					stateValues[7] = stateValues[8] + i;
					activateItem();
				}

				dy1 += (sprites.spriteHeight(sprite) >> 1) + yd + (i < 2 ? sprites.spriteHeight(244 + ((stateValues[8] + i) * 2)) >> 1 : 0);
			}
			// After the loop dy1 lies below the last entry; the region around and below it, sized
			// from image 1, acts as a down arrow.
			left = dx - (sprites.imageWidth(1) >> 1);
			top = dy1 - (sprites.imageHeight(1) >> 1);
			right = dx + (sprites.imageWidth(1) >> 1);
			bottom = dy1 + (3 * (sprites.imageHeight(1) >> 1));
			if (x > left && x < right && y > top && y < bottom)
			{
				moveDown();
			}
			left = this.okX;
			top = this.okY - (sprites.imageHeight(15) * 2);
			right = this.okX + (sprites.imageWidth(15) * 2);
			bottom = this.okY;
			if (x > left && x < right && y > top && y < bottom)
			{
				confirmHeld = true;
				confirm();
			}
			left = this.exit2X - (sprites.imageWidth(2) * 2);
			top = this.exit2Y - (sprites.imageHeight(2) * 2);
			right = this.exit2X;
			bottom = this.exit2Y;
			if (x > left && x < right && y > top && y < bottom)
			{
				cancelHeld = true;
				cancel();
			}
		}
		else if (state == 25)
		{
			int left = this.okX;
			int top = this.okY - (sprites.imageHeight(15) * 2);
			int right = this.okX + (sprites.imageWidth(15) * 2);
			int bottom = this.okY;
			if (x > left && x < right && y > top && y < bottom)
			{
				confirmHeld = true;
				confirm();
			}
			left = this.exit2X - (sprites.imageWidth(2) * 2);
			top = this.exit2Y - (sprites.imageHeight(2) * 2);
			right = this.exit2X;
			bottom = this.exit2Y;
			if (x > left && x < right && y > top && y < bottom)
			{
				cancelHeld = true;
				cancel();
			}
		}
		// Deltas start at zero for a new touch.
		dragDeltaX = 0;
		dragDeltaY = 0;
	}

	/**
	 * Clears every flag a touch can set, so lifting the finger darkens its pad and ends any held
	 * button.
	 */
	protected final void pointerReleased(int x, int y)
	{
		dragDeltaX = 0;
		dragDeltaY = 0;
		btn0Pressed = false;
		btn1Pressed = false;
		btn2Pressed = false;
		btn3Pressed = false;
		skipFlag = false;
		cancelHeld = false;
		confirmHeld = false;
		touching = false;
	}

	/**
	 * Acts on the fire key or a tapped entry. In the menu it runs entry stateValues[7]: 0 and 1
	 * start a game (1 in hard mode), 2, 6, 7 and 8 pass through state 29 with a subState naming
	 * the action, 3 and 4 open the instructions or about text, and 5 saves and stops the loop. On
	 * the text screen it leaves; in the pause panel it resumes play.
	 */
	private final void activateItem()
	{
		if (state == 20)
		{
			if (stateValues[7] == 0 || stateValues[7] == 1)
			{
				state++;
			}
			else if (stateValues[7] == 2)
			{
				state = 29;
				subState = 0;
			}
			else if (stateValues[7] == 3)
			{
				menuChoice = 0;
				state += 2;
			}
			else if (stateValues[7] == 4)
			{
				menuChoice = 1;
				state += 2;
			}
			else if (stateValues[7] == 5)
			{
				screenManager.saveState();
				running = false;
			}
			else if (stateValues[7] == 6)
			{
				state = 29;
				subState = 2;
			}
			else if (stateValues[7] == 7)
			{
				state = 29;
				subState = 4;
			}
			else if (stateValues[7] == 8)
			{
				state = 29;
				subState = 6;
			}
		}
		else if (state == 30)
		{
			state++;
		}
		else if (state == 40 && stateValues[1] == 12)
		{
			subSelection = 2;
			quitToMenu = false;
			transitionMode = 1;
		}
	}

	/**
	 * Down key or a tap on the lower pad or arrow. In the menu it moves the selection down,
	 * wrapping within the page: past entry 2 back to 0 on page 0, past 8 back to 6 on page 6. In
	 * game phase 5 it records pad 2; on the text screen it starts scrolling toward the end; while
	 * debug editing it adds one.
	 */
	private final void moveDown()
	{
		if (!debugMode)
		{
			if (state == 20)
			{
				stateValues[7]++;
				if (stateValues[8] < 6)
				{
					if (stateValues[7] > 2)
					{
						stateValues[7] = 0;
						stateValues[8] = 0;
					}
				}
				else if (stateValues[7] > 8)
				{
					stateValues[7] = 6;
				}
			}
			if (state == 40 && stateValues[1] == 5)
			{
				pressedButton = 2;
			}
			if (state == 30)
			{
				if (lines.length * sprites.fontHeight(0) > text1H)
				{
					scrollVelocity = -textSpeed;
				}
			}
		}
		else
		{

			if (debugHeld)
			{
				debugInput = 1;
			}
		}
	}

	/**
	 * Records pad 3 during input; in debug mode it selects the previous field (wrapping from 0 to
	 * 74) or, while editing, subtracts one.
	 */
	private final void moveLeft()
	{
		if (!debugMode)
		{
			if (state == 40 && stateValues[1] == 5)
			{
				pressedButton = 3;
			}
		}
		else
		{

			if (debugHeld)
			{
				debugInput = 2;
			}
			else
			{
				debugIndex--;
				debugIndex = (debugIndex < 0 ? 74 : debugIndex);
			}
		}
	}

	/**
	 * Left soft action. On menu page 0 it saves settings and opens the exit question via states 23
	 * and 25; on page 6 it returns to page 0 through states 26 and 27. In the exit question it
	 * closes the dialog and stays; in the pause panel it fades out and then leaves for the menu.
	 */
	private final void confirm()
	{
		if (state == 20)
		{
			if (stateValues[8] < 6)
			{
				screenManager.saveState();
				subStep = 0;
				state += 3;
			}
			else
			{
				state = 26;
			}
		}
		else if (state == 25)
		{
			subSelection = 1;
			quitAfterFade = false;
			transitionMode = 1;
		}
		else if (state == 40 && stateValues[1] == 12)
		{
			subSelection = 1;
			quitToMenu = true;
			transitionMode = 1;
		}
	}

	/**
	 * Records pad 1 during input; in debug mode it selects the next field (wrapping from 74 to 0)
	 * or, while editing, adds one.
	 */
	private final void moveRight()
	{
		if (!debugMode)
		{
			if (state == 40 && stateValues[1] == 5)
			{
				pressedButton = 1;
			}
		}
		else
		{

			if (debugHeld)
			{
				debugInput = 1;
			}
			else
			{
				debugIndex++;
				debugIndex = (debugIndex > 74 ? 0 : debugIndex);
			}
		}
	}

	/**
	 * Right soft action. In the menu it opens the instructions from page 0 or the about text from
	 * page 6, via state 22. In the exit question it fades out and then stops the loop; on the text
	 * screen it leaves. In the game it pauses during playback or input (phases 3-5) and resumes
	 * from the pause panel.
	 */
	private final void cancel()
	{
		if (state == 20)
		{
			if (stateValues[8] < 6)
			{
				menuChoice = 0;
				state += 2;
			}
			else
			{
				menuChoice = 1;
				state += 2;
			}
		}
		else if (state == 25)
		{
			subSelection = 2;
			quitAfterFade = true;
			transitionMode = 1;
		}
		else if (state == 30)
		{
			state++;
		}
		else if (state == 40)
		{
			if (stateValues[1] >= 3 && stateValues[1] <= 5)
			{
				// Turns timestamp into the time elapsed since the turn started; phase 12 turns it
				// back into a start time on resume, so the paused interval is not counted.
				// Example: a turn started at 10000 ms and paused at 14000 stores 4000; resuming at
				// 30000 sets 26000, so the timer again reads 4 s.
				timestamp = System.currentTimeMillis() - timestamp;
				savedSub = stateValues[1];
				stateValues[1] = 11;
			}
			else if (stateValues[1] == 12)
			{
				subSelection = 2;
				quitToMenu = false;
				transitionMode = 1;
			}
		}
	}

	/**
	 * Up key or a tap on the top pad or arrow: moves the menu selection up with the same wrapping
	 * as moveDown, records pad 0 during input, scrolls text back toward the top, or subtracts one
	 * while debug editing.
	 */
	private final void moveUp()
	{
		if (!debugMode)
		{
			if (state == 20)
			{
				stateValues[7]--;
				if (stateValues[8] < 6)
				{
					if (stateValues[7] < 0)
					{
						stateValues[7] = 2;
						stateValues[8] = 0;
					}
				}
				else if (stateValues[7] < 6)
				{
					stateValues[7] = 8;
				}
			}
			if (state == 40 && stateValues[1] == 5)
			{
				pressedButton = 0;
			}
			if (state == 30)
			{
				if (lines.length * sprites.fontHeight(0) > text1H)
				{
					scrollVelocity = textSpeed;
				}
			}
		}
		else
		{

			if (debugHeld)
			{
				debugInput = 2;
			}
		}
	}

	/**
	 * Advances one frame of a fade on sprite s and scales s and s+1 along with it (128 + alpha/2,
	 * from 128 up to 256). Mode 0 fades in: from 0 it jumps to -128 and then closes half the gap
	 * to 256, later 16 at a time, giving 64, 160, 208, 224, 240, 256. Mode 1 halves toward 0: 256,
	 * 128, ..., 2, 0. Callers detect the end with transitionMode == 1 && transitionAlpha == 0, and
	 * the game phases reset transitionAlpha to 0 before a fade-in.
	 */
	private final void fadeSprite(int s)
	{
		// Nothing to do once a fade-in has reached 256 or a fade-out 0.
		if ((transitionAlpha == 0 && transitionMode == 1) || (transitionMode == 0 && transitionAlpha == 256))
		{
		}
		else
		{
			if (transitionMode == 0)
			{
				transitionAlpha = (transitionAlpha == 0 ? -128 : transitionAlpha);
				transitionAlpha += 256 - transitionAlpha > 50 ? (256 - transitionAlpha >> 1) : (256 - transitionAlpha > 16 ? 16 : 256 - transitionAlpha);
			}
			else
			{
				transitionAlpha -= transitionAlpha > 2 ? (transitionAlpha >> 1) : transitionAlpha;
			}
			sprites.setAlpha(s, transitionAlpha);
			sprites.setScale(s, s + 1, 128 + (transitionAlpha >> 1), 128 + (transitionAlpha >> 1));
			// For sprite 3 or 5 the small digit glyphs 274-284 fade together with the panel.
			if (s == 3 || s == 5)
			{
				for (int i = 274; i < 285; i++)
				{
					sprites.setAlpha(i, transitionAlpha);
				}
			}
		}
	}

	/**
	 * Reads the three setting flags in the order saveState writes them, any nonzero int meaning
	 * on. An IOException ends reading, and flags not yet read keep their current values.
	 */
	public void loadState(DataInputStream input)
	{
		try
		{
			int st = input.readInt();
			audio.musicEnabled = (st != 0);
			st = input.readInt();
			audio.soundEnabled = (st != 0);
			st = input.readInt();
			audio.vibrationEnabled = (st != 0);
		}
		catch (IOException e)
		{
		}
	}

	public void enableAllSounds()
	{
		audio.musicEnabled = true;
		audio.soundEnabled = true;
		audio.vibrationEnabled = true;
	}

	/**
	 * Writes music, sound and vibration as 1 or 0 in that order and returns the same stream; a
	 * write error is ignored.
	 */
	public DataOutputStream saveState(DataOutputStream output)
	{
		try
		{
			output.writeInt(audio.musicEnabled ? 1 : 0);
			output.writeInt(audio.soundEnabled ? 1 : 0);
			output.writeInt(audio.vibrationEnabled ? 1 : 0);
		}
		catch (IOException e)
		{
		}
		return output;
	}

	/**
	 * Paces the loop at one frame per 77 ms: the 10 ms pause and the synchronous repaint through
	 * serviceRepaints both count toward that budget, and only the remainder is slept. Example: if
	 * sleep and painting take 30 ms it sleeps 47 more; a frame already longer than 77 ms is not
	 * delayed further.
	 */
	public final void waitFrame()
	{
		final long frameLength = 77;
		long now = System.currentTimeMillis();
		try
		{
			Thread.sleep(10);
		}
		catch (Exception e)
		{
		}
		repaint();
		serviceRepaints();
		now = System.currentTimeMillis() - now;
		if (now < frameLength)
		{
			try
			{
				Thread.sleep(frameLength - now);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Game loop on the canvas's own thread: clearing initializing lets paint() draw, then each
	 * pass reads keys, updates and draws until running turns false; afterwards it clears
	 * lights.running and asks the MIDlet to quit.
	 */
	public final void run()
	{
		initializing = false;
		while (running)
		{
			long time = System.currentTimeMillis();
			updateKeys();
			updateState();
			waitFrame();
			frameTime = System.currentTimeMillis() - time;
		}
		lights.running = false;
		midlet.quit();
	}

	/**
	 * Sets every layout field: x values of screenWidth/2 centre an element, fixed numbers do not
	 * follow the screen size, and the q3Num, simon1Num and scoreNum fields are offsets from their
	 * panel, board or bar rather than screen positions.
	 */
	private void initPositions()
	{
		bgX = screenWidth >> 1;
		bgY = screenHeight >> 1;
		levelX = 319;
		levelY = 45;
		timelX = 7;
		timelY = 623;
		name1X = screenWidth >> 1;
		name1Y = screenHeight >> 1;
		name1S = 126;
		simon0X = screenWidth >> 1;
		simon0Y = screenHeight >> 1;
		simon0S = 422;
		name2X = 139;
		name2Y = 588;
		upX = screenWidth >> 1;
		upY = 19;
		downX = screenWidth >> 1;
		downY = 251;
		menu1X = screenWidth >> 1;
		menu1Y = 332;
		menu1D = 18;
		menu1H = 200;
		exit1X = 0;
		exit1Y = 322;
		exit2X = screenWidth;
		exit2Y = screenHeight;
		okX = 0;
		okY = screenHeight;
		scrlbrX = 342;
		scrlbrY = 20;
		scoreX = 0;
		scoreY = 0;
		scoreNumX = 125;
		scoreNumY = 45;
		scoreNumR = 20;
		turnX = screenWidth >> 1;
		turnY = 541;
		timeX = screenWidth >> 1;
		timeY = 608;
		q1X = screenWidth >> 1;
		q1Y = 311;
		q2X = screenWidth >> 1;
		q2Y = 336;
		q2NumX = 184;
		q2NumY = 244;
		q3X = screenWidth >> 1;
		q3Y = 317;
		q3Num1X = 257;
		q3Num1Y = 123;
		q3Num2X = 252;
		q3Num2Y = 192;
		q3Num3X = 248;
		q3Num3Y = 259;
		q4X = screenWidth >> 1;
		q4Y = 311;
		q5X = screenWidth >> 1;
		q5Y = 325;
		simon1X = screenWidth >> 1;
		simon1Y = 321;
		// Pad offsets from the board centre: pad 0 above, 1 right, 2 below and 3 left, each 95 px
		// away.
		simon1Num1X = 0;
		simon1Num1Y = -95;
		simon1Num2X = 95;
		simon1Num2Y = 0;
		simon1Num3X = 0;
		simon1Num3Y = 95;
		simon1Num4X = -95;
		simon1Num4Y = 0;
		text1X = 13;
		text1Y = 10;
		text1W = 320;
		text1H = 213;
		textSpeed = 20;
		textAccel = 3;
		faceX = 205;
		faceY = 30;
	}

	/**
	 * Back in view: full-screen mode can change the canvas size, so width and height are read
	 * again; stale key state and touch are dropped, and clearing isHidden lets updateState run
	 * again.
	 */
	public void showNotify()
	{
		super.showNotify();
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		resetKeys();
		touching = false;
		
		System.out.println("## INFO ##: shown");
		if (isHidden)
		{
			isHidden = false;
		}
	}

	/**
	 * Rebuilds the layout for the new size, which also discards any debug tuning, and blocks
	 * drawing when the screen is exactly 640x360.
	 */
	public final void sizeChanged(int width, int height)
	{
		this.screenWidth = width;
		this.screenHeight = height;
		System.out.println("## INFO ##: size changed: " + width + "x" + height);
		initPositions();
		landscapeBlocked = (this.screenWidth == 640 && this.screenHeight == 360);
	}

	/**
	 * One logic step per frame, dispatched on the state's tens digit like paint(); while the
	 * canvas is hidden no state advances.
	 */
	private final void updateState()
	{
		System.out.println(">> State = " + state);

		if (isHidden)
			return;

		if (state >= 0 && state < 10)
		{
			updateIntro();
		}
		else if (state >= 10 && state < 20)
		{
			updateSplash();
		}
		else if (state >= 20 && state < 30)
		{
			updateMenu();
		}
		else if (state >= 30 && state < 40)
		{
			updateScroller();
		}
		else if (state >= 40 && state < 50)
		{
			updateGame();
		}
	}

	/**
	 * States 0 and 1 each take one frame; state 2 loads the title assets, and in light mode
	 * everything else too, loads the menu music and puts the title image screenWidth pixels to the
	 * right for the splash slide.
	 */
	private final void updateIntro()
	{
		switch (state)
		{
		case 0:
			placeholderInit();
			state++;
			break;
		case 1:
			state++;
			break;
		case 2:
			clearLayers();
			loadTitleImages();
			if (lightMode)
			{
				loadExtraImages();
				loadSprites();
			}
			audio.loadMusic(0, "/music/2.wav");
			stateValues[0] = screenWidth;
			state = 10;
			break;
		default:
			break;
		}
	}

	private final void updateSplash()
	{
		switch (state)
		{
		case 10:
			// Halves the slide offset each frame until 2 or less, then clears it: 360, 180, 90,
			// 45, 23, 12, 6, 3, 2, 0.
			stateValues[0] -= (stateValues[0] > 2 ? (stateValues[0] >> 1) : stateValues[0]);
			if (stateValues[0] == 0)
			{
				// 512 starts the name's spin: angle a = 512*360>>9 = 360 and scale s = 0, reaching
				// angle 0 and scale 256 as state 11 lowers the counter by 50 per frame; at 256 the
				// name is half size and turned by 180.
				stateValues[0] = 512;
				int x = this.name1X;
				int y = name1Y + stateValues[0];
				int a = (stateValues[0] * 360 >> 9);
				int s = 256 - (stateValues[0] * 256 >> 9);
				sprites.setTransform(0, 1, x, y, x, y, a);
				sprites.setScale(1, 2, s, s);
				state++;
			}
			break;
		case 11:
			stateValues[0] -= (stateValues[0] > 50 ? 50 : stateValues[0]);
			{
				int x = this.name1X;
				int y = name1Y + stateValues[0];
				int a = (stateValues[0] * 360 >> 9);
				int s = 256 - (stateValues[0] * 256 >> 9);
				sprites.setTransform(0, 1, x, y, x, y, a);
				sprites.setScale(1, 2, s, s);
			}
			if (stateValues[0] == 0)
			{
				timestamp = System.currentTimeMillis();
				// Offsets from the centred positions to the rest positions, which state 12 counts
				// toward 0 after a two-second hold. A positive name offset falls by 50 per frame
				// and a negative one is cleared at once; a negative title offset rises by 50 per
				// frame and a positive one is cleared at once.
				stateValues[0] = name1Y - name1S;
				stateValues[1] = simon0Y - simon0S;
				state++;
			}
			break;
		case 12:
			if (System.currentTimeMillis() - timestamp > 2000)
			{
				stateValues[0] -= (stateValues[0] > 50 ? 50 : stateValues[0]);
				stateValues[1] += (stateValues[1] < -50 ? 50 : -stateValues[1]);
				if (stateValues[0] == 0 && stateValues[1] == 0)
				{
					state++;
				}
			}
			break;
		case 13:
			// Leaves the splash: loads the menu assets when they are not resident and starts every
			// entry at scale 156, the size of an unselected entry, with entry 0 of page 0
			// selected.
			freeTitleImages();
			if (!lightMode)
			{
				loadExtraImages();
			}
			stateValues[0] = 156;
			stateValues[1] = 156;
			stateValues[2] = 156;
			stateValues[3] = 156;
			stateValues[4] = 156;
			stateValues[5] = 156;
			stateValues[6] = 0;
			stateValues[7] = 0;
			stateValues[8] = 0;
			stateValues[9] = 156;
			stateValues[10] = 156;
			stateValues[11] = 156;
			for (int i = 0; i < 9; i++)
			{
				int off = 241 + (i * 2);
				// Entries 6-8 keep their scale in slots 9-11, because slot 6 is reserved and slots
				// 7 and 8 hold the selection and the page.
				int v = stateValues[(i < 6 ? i : i + 3)];
				sprites.setScale(off, off + 1, v, v);
				if (i == 6 || i == 7)
				{
					int vv = (i == 6 ? 259 : 285);
					sprites.setScale(vv, vv + 1, v, v);
					sprites.setScale(vv + 2, vv + 3, v, v);
				}
			}
			state = 20;
			break;
		}
	}

	private final void updateMenu()
	{
		switch (state)
		{
		case 20:
			int v = 156;
			for (int i = 0; i < 9; i++)
			{
				int j = (i < 6 ? i : i + 3);
				// Eases each entry's scale: the selected one toward 256 by a quarter of the gap,
				// the others back toward 156, finishing a gap of 4 or less in one step (156, 181,
				// 199, 213, ...). Entries already at their target are skipped, so sprites are
				// rescaled only while something changes.
				if ((stateValues[j] != v || stateValues[7] == i) && !(stateValues[7] == i && stateValues[j] == 256))
				{
					if (stateValues[7] == i)
					{
						stateValues[j] += (256 - stateValues[j] > 4 ? ((256 - stateValues[j]) >> 2) : 256 - stateValues[j]);
					}
					else
					{
						stateValues[j] -= ((stateValues[j] - v) > 4 ? ((stateValues[j] - v) >> 2) : (stateValues[j] - v));
					}
					int off = 241 + (i * 2);
					sprites.setScale(off, off + 1, stateValues[j], stateValues[j]);
					{
						if (i == 6 || i == 7)
						{
							int vv = (i == 6 ? 259 : 285);
							sprites.setScale(vv, vv + 1, stateValues[j], stateValues[j]);
							sprites.setScale(vv + 2, vv + 3, stateValues[j], stateValues[j]);
						}
					}
				}
			}
			break;
		case 21:
			// Starting a game: the menu music is released, entry 1 selects hard mode, and
			// subSelection shows the entry's activated picture for the one frame drawn before
			// state 28.
			audio.releaseMusic(0);
			hardMode = stateValues[7] == 1;
			subSelection = hardMode ? 4 : 3;
			state = 28;
			break;
		case 22:
			// States 22 and 23 light the right or left button for one frame before opening the
			// text or the exit question.
			subSelection = 2;
			state = 24;
			break;
		case 23:
			subSelection = 1;
			state = 25;
			break;
		case 24:
			// Opens the text screen: menuChoice 0 loads the instructions and 1 the about text,
			// which also needs the two logo images its <p> lines refer to.
			subSelection = 0;
			if (!lightMode)
			{
				freeExtraImages();
			}
			loadFont();
			String t;
			if (menuChoice == 0)
			{
				t = sprites.readText("/instructions.png");
			}
			else
			{
				t = sprites.readText("/about.png");
			}
			lines = sprites.wrapText(0, t, text1W, false, false);
			if (menuChoice == 1)
			{
				loadImageSet(32, 33, -1, -1, -1, -1, -1, -1, -1, -1);
			}
			state = 30;
			break;
		case 25:
			// Exit question: subStep 0 loads the question sprites and starts the fade-in; subStep
			// 1 keeps fading and, once a fade-out started by confirm or cancel has finished,
			// either stops the loop or returns to the menu.
			if (subStep == 0)
			{
				subSelection = 0;
				loadSpriteSet(291, -1, -1, -1, -1, -1, -1, -1, -1, -1);
				introTimer = 0;
				transitionMode = 0;
				fadeSprite(291);
				subStep = 1;
			}
			else if (subStep == 1)
			{
				fadeSprite(291);
				if (transitionMode == 1 && transitionAlpha == 0)
				{
					if (quitAfterFade)
					{
						if (audio.musicEnabled)
						{
							audio.releaseMusic(0);
						}
						running = false;
					}
					else
					{
						subSelection = 0;
						state = 20;
					}
				}
			}
			break;
		case 26:
			// States 26 and 27 return from page 6 to page 0, lighting the left button for one
			// frame.
			subSelection = 1;
			state = 27;
			break;
		case 27:
			resetKeys();
			stateValues[8] = 0;
			stateValues[7] = 0;
			subSelection = 0;
			state = 20;
			break;
		case 28:
			// Sets up a new game: in non-light mode swaps the menu assets for the game assets,
			// places the board 456 px above its rest position with all pads dark, hides both
			// banners and the timer glyphs, and sets stateValues[1] to -1 so the drop-in starts.
			subSelection = 0;
			if (!lightMode)
			{
				freeExtraImages();
				loadSprites();
			}
			stateValues[0] = 456;
			stateValues[1] = -1;
			stateValues[2] = 0;
			stateValues[3] = 0;
			stateValues[4] = 0;
			stateValues[5] = 0;
			scoreThousands = 0;
			scoreHundreds = 0;
			scoreTens = 0;
			scoreOnes = 0;
			patternIndex = 0;
			stateValues[6] = 0;
			stateValues[7] = 0;
			stateValues[8] = 0;
			stateValues[9] = 0;
			stateValues[10] = 0;
			for (int i = 0; i < 4; i++)
			{
				int off = 231 + (i * 2);
				sprites.setAlpha(off, stateValues[6 + i]);
				int x = this.simon1X;
				int y = this.simon1Y;
				y -= stateValues[0];
				// Initial pad rotation about the board centre, proportional to the offset:
				// 456*720>>9 = 641.
				int s = (stateValues[0] * 720 >> 9);
				int ox = (i == 0 ? this.simon1Num1X : (i == 1 ? simon1Num2X : (i == 2 ? simon1Num3X : simon1Num4X)));
				int oy = (i == 0 ? this.simon1Num1Y : (i == 1 ? simon1Num2Y : (i == 2 ? simon1Num3Y : simon1Num4Y)));
				sprites.setTransform(off, off + 1, x + ox, y + oy, x, y, s);
			}
			if (stateValues[1] < 0)
			{
				int x = this.simon1X;
				int y = this.simon1Y;
				y -= stateValues[0];
				int s = (stateValues[0] * 360 >> 9);
				sprites.setTransform(9, 230, x, y, x, y, s);
			}
			yourTurnAlpha = 0;
			sprites.setAlpha(239, yourTurnAlpha);
			sprites.setAlpha(263, yourTurnAlpha);
			sprites.setAlpha(264, yourTurnAlpha);
			sprites.setAlpha(265, yourTurnAlpha);
			sprites.setAlpha(266, yourTurnAlpha);
			sprites.setAlpha(267, yourTurnAlpha);
			sprites.setAlpha(268, yourTurnAlpha);
			sprites.setAlpha(269, yourTurnAlpha);
			sprites.setAlpha(270, yourTurnAlpha);
			sprites.setAlpha(271, yourTurnAlpha);
			sprites.setAlpha(272, yourTurnAlpha);
			sprites.setAlpha(273, yourTurnAlpha);
			simonTurnAlpha = 0;
			sprites.setAlpha(240, simonTurnAlpha);
			// barOffset starts at minus the bar's height and scoreY, placing the top bar above the
			// screen; updateGame slides it in.
			barOffset = -scoreY - sprites.imageHeight(16);
			state = 40;
			break;
		case 29:
			// State 29 runs two steps for entries 2, 6, 7 and 8: an even subState shows the
			// entry's activated picture (subSelection 5, 9, 10, 11) for one frame, and the
			// following odd subState performs the action.
			switch (subState)
			{
			case 0:
				subSelection = 5;
				subState = 1;
				break;
			case 1:
				// Entry 2 opens page 6 with entry 6 selected.
				resetKeys();
				stateValues[8] = 6;
				stateValues[7] = 6;
				subSelection = 0;
				state = 20;
				break;
			case 2:
				subSelection = 9;
				subState = 3;
				break;
			case 3:
				// Toggling music also loads or releases the menu music right away.
				audio.musicEnabled = !audio.musicEnabled;
				if (audio.musicEnabled)
				{
				audio.loadMusic(0, "/music/2.wav");
				}
				else
				{
					audio.releaseMusic(0);
				}
				subSelection = 0;
				state = 20;
				break;
			case 4:
				subSelection = 10;
				subState = 5;
				break;
			case 5:
				audio.vibrationEnabled = !audio.vibrationEnabled;
				if (audio.vibrationEnabled)
				{
					// A short vibration confirms that vibration is now on.
					audio.vibrate(100);
				}
				subSelection = 0;
				state = 20;
				break;
			case 6:
				subSelection = 11;
				subState = 7;
				break;
			case 7:
				resetKeys();
				stateValues[8] = 0;
				stateValues[7] = 0;
				subSelection = 0;
				state = 20;
				break;
			}
			break;
		}
	}

	private final void updateScroller()
	{
		switch (state)
		{
		case 30:
			// Key presses set scrollVelocity; this frame applies it, clamps scrollY to the text,
			// then lowers the velocity.
			int textHeight = lines.length * sprites.fontHeight(0);
			if (textHeight > text1H)
			{
				scrollY = scrollY + scrollVelocity;
				scrollY = scrollY > 0 ? 0 : scrollY;
				scrollY = scrollY < this.text1H - textHeight ? this.text1H - textHeight : scrollY;
				// decelerate the scroll by textAccel per frame towards zero
				int a = textAccel;
				int v = scrollVelocity;
				// Example with textSpeed 20 and textAccel 3: the velocities applied are 20, 17,
				// 14, 11, 8, 5, 2 and then 0, so one key press scrolls 77 px.
				scrollVelocity += (v > 0 ? (v > a ? -a : -v) : (v < -a ? a : -v));
			}
			break;
		case 31:
			// Lights the exit button for one frame before leaving.
			subSelection = 2;
			state++;
			break;
		case 32:
			// Leaves the text: frees the logos and font, reloads the menu assets if needed and
			// returns to the page the text came from (instructions to page 0, about to page 6).
			// Entries restart at scale 128; updateMenu then moves the unselected ones to 156 in a
			// single step, since its easing only spreads out gaps above 156, and grows the
			// selected one toward 256.
			subSelection = 0;
			lines = null;
			if (menuChoice == 1)
			{
				freeImageSet(32, 33, -1, -1, -1, -1, -1, -1, -1, -1, true);
			}
			freeFont();
			if (!lightMode)
			{
				loadExtraImages();
			}
			stateValues[0] = 128;
			stateValues[1] = 128;
			stateValues[2] = 128;
			stateValues[3] = 128;
			stateValues[4] = 128;
			stateValues[5] = 128;
			stateValues[6] = 0;
			stateValues[7] = (menuChoice == 0 ? 0 : 6);
			stateValues[8] = (menuChoice == 0 ? 0 : 6);
			stateValues[9] = 128;
			stateValues[10] = 128;
			stateValues[11] = 128;
			for (int i = 0; i < 9; i++)
			{
				int off = 241 + (i * 2);
				int v = stateValues[(i < 6 ? i : i + 3)];
				sprites.setScale(off, off + 1, v, v);
				if (i == 6 || i == 7)
				{
					int vv = (i == 6 ? 259 : 285);
					sprites.setScale(vv, vv + 1, v, v);
					sprites.setScale(vv + 2, vv + 3, v, v);
				}
			}
			state = 20;
		}
	}

	/**
	 * Advances the game by one frame. The sub-phase in stateValues[1] runs: -1 board drops in, 0
	 * startup light sweep, 1 ready panel, 2 sequence extended, 3 and 4 playback, 5 player input, 6
	 * round scored, 7 waits for the tone played every fifth round, 8 and 9 lost panel, 10 board
	 * leaves, 11, 13 and 12 pause. Each phase sets stateValues[10], a lit-pad mask with bit i for
	 * pad i, and the shared code after the phases fades pads, banners and bars toward what that
	 * mask and phase ask for.
	 */
	private final void updateGame()
	{
		switch (state)
		{
		case 40:
			// The mask is rebuilt every frame; a phase that sets nothing lets all pads go dark.
			stateValues[10] = 0;
			int x = this.simon1X;
			int y = this.simon1Y;
			int angle = 0;
			int ox = 0;
			// Drop-in: the offset falls by 25 per frame from 456, reaching exactly 0 on the 19th
			// frame, while flashPattern supplies one mask per frame; the board's rotation angle is
			// offset*720>>9.
			if (stateValues[1] == -1)
			{
				stateValues[10] = flashPattern[patternIndex];
				patternIndex = (patternIndex == flashPattern.length - 1 ? 0 : patternIndex + 1);
				stateValues[0] -= (stateValues[0] > 25 ? 25 : stateValues[0]);
				y = this.simon1Y;
				y -= stateValues[0];
				angle = (stateValues[0] * 720 >> 9);
				sprites.setTransform(9, 230, x, y, x, y, angle);
				if (stateValues[0] == 0)
				{
					patternIndex = 0;
					stateValues[1] = 0;
				}
			}
			else if (stateValues[1] == 0)
			{
				// flashSteps is read one entry per frame; when the index reaches its last slot the
				// ready panel (set 7) starts fading in.
				stateValues[10] = flashSteps[patternIndex];
				patternIndex++;
				if (patternIndex == flashSteps.length - 1)
				{
					loadSpriteSet(7, -1, -1, -1, -1, -1, -1, -1, -1, -1);
					transitionAlpha = 0;
					transitionMode = 0;
					fadeSprite(7);
					stateValues[1] = 1;
				}
			}
			else if (stateValues[1] == 1)
			{
				fadeSprite(7);
				// skipKey or a tap (skipFlag from pointerPressed) starts the fade-out; the round
				// counter and sequence are reset only once it has finished.
				if (skipKey || skipFlag)
				{
					transitionMode = 1;
				}
				if (transitionMode == 1 && transitionAlpha == 0)
				{
					freeSpriteSet(7, -1, -1, -1, -1, -1, -1, -1, -1, -1, false);
					round = 0;
					answerSequence = new int[0];
					answerIndex = 0;
					stateValues[1] = 2;
				}
			}
			else if (stateValues[1] == 2)
			{
				// Normal mode keeps the earlier steps and appends one random pad 0-3; hard mode
				// draws a whole new sequence of round pads.
				round++;
				if (!hardMode)
				{
					// oldSequence has the old length, round-1, so copying round-1 items fits
					// exactly. On round 1 the old array is empty and nothing is copied.
					int[] oldSequence = new int[answerSequence.length];
					for (int i = 0; i < round - 1; i++)
					{
						oldSequence[i] = answerSequence[i];
					}
					answerSequence = new int[round];
					int i = 0;
					for (i = 0; i < round - 1; i++)
					{
						answerSequence[i] = oldSequence[i];
					}
					answerSequence[i] = RandomUtil.nextInt(4);
				}
				else
				{
					answerSequence = new int[round];
					for (int i = 0; i < round; i++)
					{
						answerSequence[i] = RandomUtil.nextInt(4);
					}
				}
				answerIndex = 0;
				stateValues[1] = 3;
			}
			else if (stateValues[1] == 3)
			{
				int v = answerSequence[answerIndex];
				// Pad index to mask bit: 0 gives 1, 1 gives 2, 2 gives 4, 3 gives 8; the tone
				// played is the sound with the same index.
				stateValues[10] = (v == 0 ? 1 : (v == 1 ? 2 : (v == 2 ? 4 : 8)));
				audio.playSound(answerSequence[answerIndex]);
				stateValues[1] = 4;
			}
			else if (stateValues[1] == 4)
			{
				int v = answerSequence[answerIndex];
				stateValues[10] = (v == 0 ? 1 : (v == 1 ? 2 : (v == 2 ? 4 : 8)));
				// The pad stays lit until no sound is playing; then the next step plays or, after
				// the last step, input opens with the turn timer at 0.
				if (!isSoundPlaying())
				{
					stateValues[10] = 0;
					answerIndex++;
					if (answerIndex < answerSequence.length)
					{
						stateValues[1] = 3;
					}
					else
					{
						answerIndex = 0;
						pressedButton = -1;
						stateValues[3] = 0;
						stateValues[4] = 0;
						awaitingRelease = true;
						lastAnswer = -1;
						timestamp = System.currentTimeMillis();
						stateValues[1] = 5;
					}
				}
			}
			else if (stateValues[1] == 5)
			{
				// Turn time in whole seconds, split into minutes (wrapping at 60) and seconds for
				// the timer display.
				long w = (System.currentTimeMillis() - timestamp) / 1000;
				stateValues[3] = (int) (w / 60 % 60);
				stateValues[4] = (int) (w % 60);
				// Held keys and touched pads light their pad; later checks overwrite earlier ones,
				// so with several held only the highest-numbered pad shows.
				stateValues[10] = (key0Held ? 1 : stateValues[10]);
				stateValues[10] = (key1Held ? 2 : stateValues[10]);
				stateValues[10] = (key2Held ? 4 : stateValues[10]);
				stateValues[10] = (key3Held ? 8 : stateValues[10]);
				stateValues[10] = (btn0Pressed ? 1 : stateValues[10]);
				stateValues[10] = (btn1Pressed ? 2 : stateValues[10]);
				stateValues[10] = (btn2Pressed ? 4 : stateValues[10]);
				stateValues[10] = (btn3Pressed ? 8 : stateValues[10]);
				// awaitingRelease becomes true only once nothing is held, so each accepted press
				// needs a release first and holding a pad does not repeat it.
				if (stateValues[10] == 0)
				{
					awaitingRelease = true;
				}
				// A press counts only when a direction was recorded since the last frame
				// (pressedButton from the move methods), the previous press has been released and
				// no tone is still playing.
				if (!(pressedButton < 0 || !awaitingRelease || isSoundPlaying()))
				{
					awaitingRelease = false;
					lastAnswer = stateValues[10];
					if (pressedButton == answerSequence[answerIndex])
					{
						answerIndex++;
						if (answerIndex >= answerSequence.length)
						{
							// The turn's seconds are added to the total in stateValues[2] for the
							// end-of-game statistics.
							stateValues[2] += stateValues[3] * 60 + stateValues[4];
							stateValues[1] = 6;
						}
						audio.playSound(pressedButton);
					}
					else
					{
						stateValues[2] += stateValues[3] * 60 + stateValues[4];
						stateValues[1] = 8;
						audio.vibrate(100);
						audio.playSound(5);
					}
				}
				else if (!awaitingRelease)
				{
					// While the accepted pad is still held it stays lit with the mask captured
					// when it was accepted.
					stateValues[10] = lastAnswer;
				}
				else
				{
					lastAnswer = -1;
					stateValues[10] = 0;
				}
				pressedButton = -1;
			}
			else if (stateValues[1] == 6)
			{
				stateValues[10] = (key0Held ? 1 : stateValues[10]);
				stateValues[10] = (key1Held ? 2 : stateValues[10]);
				stateValues[10] = (key2Held ? 4 : stateValues[10]);
				stateValues[10] = (key3Held ? 8 : stateValues[10]);
				stateValues[10] = (btn0Pressed ? 1 : stateValues[10]);
				stateValues[10] = (btn1Pressed ? 2 : stateValues[10]);
				stateValues[10] = (btn2Pressed ? 4 : stateValues[10]);
				stateValues[10] = (btn3Pressed ? 8 : stateValues[10]);
				if (stateValues[10] == 0)
				{
					awaitingRelease = true;
				}
				if (!awaitingRelease)
				{
					stateValues[10] = lastAnswer;
				}
				else
				{
					lastAnswer = -1;
					stateValues[10] = 0;
				}
				if (!isSoundPlaying())
				{
					// Points for a completed round fall linearly with the turn time w in seconds:
					// (100*(64-w))>>6, so 0 s gives 100, 10 s gives 84 and 64 s or more gives 0.
					int w = stateValues[3] * 60 + stateValues[4];
					stateValues[5] += (w > 64 ? 0 : 100 * (64 - w) >> 6);
					// The four display digits come from the score modulo 10000.
					scoreThousands = stateValues[5] % 10000 / 1000;
					scoreHundreds = stateValues[5] % 1000 / 100;
					scoreTens = stateValues[5] % 100 / 10;
					scoreOnes = stateValues[5] % 10;
					if (round % 5 == 0)
					{
						stateValues[1] = 7;
						audio.playSound(4);
					}
					else
					{
						stateValues[1] = 2;
					}
				}
			}
			else if (stateValues[1] == 7)
			{
				if (!isSoundPlaying())
				{
					stateValues[1] = 2;
				}
			}
			else if (stateValues[1] == 8)
			{
				// All four pads light while the error tone plays, and the shared code below turns
				// each pad about its own centre by i*90 instead of about the board centre.
				stateValues[10] = 0xF;
				if (!isSoundPlaying())
				{
					// Loads the lost panel (set 3) and the small digit glyphs 274-284 used for its
					// statistics.
					loadSpriteSet(3, 274, 275, 276, 277, 278, 279, 280, 281, 282);
					loadSpriteSet(283, 284, -1, -1, -1, -1, -1, -1, -1, -1);
					transitionAlpha = 0;
					transitionMode = 0;
					fadeSprite(3);
					stateValues[1] = 9;
				}
			}
			else if (stateValues[1] == 9)
			{
				fadeSprite(3);
				// Select or the left button replays; any other key or the right button leaves. The
				// choice takes effect once the fade-out completes.
				if (selectHeld || confirmHeld || anyKeyHeld || cancelHeld)
				{
					replay = selectHeld || confirmHeld;
					subSelection = (replay ? 1 : 2);
					transitionMode = 1;
				}
				if (transitionMode == 1 && transitionAlpha == 0)
				{
					if (!replay)
					{
						subSelection = 0;
						freeSpriteSet(3, 274, 275, 276, 277, 278, 279, 280, 281, 282, false);
						freeSpriteSet(283, 284, -1, -1, -1, -1, -1, -1, -1, -1, false);
						patternIndex = 0;
						stateValues[1] = 10;
					}
					else
					{
						// Replay resets score and timers but keeps the loaded assets, and returns
						// to the ready panel, which resets the round.
						subSelection = 0;
						stateValues[2] = 0;
						stateValues[3] = 0;
						stateValues[4] = 0;
						stateValues[5] = 0;
						scoreThousands = 0;
						scoreHundreds = 0;
						scoreTens = 0;
						scoreOnes = 0;
						loadSpriteSet(7, -1, -1, -1, -1, -1, -1, -1, -1, -1);
						transitionAlpha = 0;
						transitionMode = 0;
						fadeSprite(7);
						stateValues[1] = 1;
					}
				}
			}
			else if (stateValues[1] == 10)
			{
				stateValues[10] = flashPattern[patternIndex];
				patternIndex = (patternIndex == flashPattern.length - 1 ? 0 : patternIndex + 1);
				// Exit: the offset falls by 25 per frame from 0 to exactly -428, the last step
				// taking only the remainder; then the menu is rebuilt as after the splash, with
				// its music reloaded when enabled.
				stateValues[0] -= (428 + stateValues[0] > 25 ? 25 : 428 + stateValues[0]);
				y = this.simon1Y;
				y += stateValues[0];
				angle = (stateValues[0] * 720 >> 9);
				sprites.setTransform(9, 230, x, y, x, y, angle);
				if (stateValues[0] == -428)
				{
					if (!lightMode)
					{
						freeSprites();
						loadExtraImages();
					}
					stateValues[0] = 156;
					stateValues[1] = 156;
					stateValues[2] = 156;
					stateValues[3] = 156;
					stateValues[4] = 156;
					stateValues[5] = 156;
					stateValues[6] = 0;
					stateValues[7] = 0;
					stateValues[8] = 0;
					stateValues[9] = 156;
					stateValues[10] = 156;
					stateValues[11] = 156;
					for (int i = 0; i < 9; i++)
					{
						int off = 241 + (i * 2);
						int v = stateValues[(i < 6 ? i : i + 3)];
						sprites.setScale(off, off + 1, v, v);
						if (i == 6 || i == 7)
						{
							int vv = (i == 6 ? 259 : 285);
							sprites.setScale(vv, vv + 1, v, v);
							sprites.setScale(vv + 2, vv + 3, v, v);
						}
					}
					if (audio.musicEnabled)
					{
						audio.loadMusic(0, "/music/2.wav");
					}
					state = 20;
				}
			}
			else if (stateValues[1] == 11)
			{
				// Pause steps: 11 lights the pause button for one frame, 13 loads the pause panel
				// (set 289) and starts its fade-in, and 12 waits for confirm or cancel.
				subSelection = 2;
				stateValues[1] = 13;
			}
			else if (stateValues[1] == 13)
			{
				loadSpriteSet(289, -1, -1, -1, -1, -1, -1, -1, -1, -1);
				transitionAlpha = 0;
				transitionMode = 0;
				fadeSprite(289);
				stateValues[1] = 12;
				subSelection = 0;
			}
			else if (stateValues[1] == 12)
			{
				fadeSprite(289);
				if (transitionMode == 1 && transitionAlpha == 0)
				{
					if (quitToMenu)
					{
						subSelection = 0;
						patternIndex = 0;
						stateValues[1] = 10;
					}
					else
					{
						subSelection = 0;
						// Resumes the phase that was interrupted, turning the stored elapsed time
						// back into a start time.
						stateValues[1] = savedSub;
						timestamp = System.currentTimeMillis() - timestamp;
					}
				}
			}
			else
			{

				// Any other phase value only lights pads from the held keys.
				stateValues[10] = (key0Held ? 1 : stateValues[10]);
				stateValues[10] = (key1Held ? 2 : stateValues[10]);
				stateValues[10] = (key2Held ? 4 : stateValues[10]);
				stateValues[10] = (key3Held ? 8 : stateValues[10]);
			}
			// Skipped in the frame where phase 10 has switched back to the menu, since stateValues
			// then holds menu scales.
			if (state == 40)
			{
				for (int i = 0; i < 4; i++)
				{
					int lit = stateValues[10] & (1 << i);
					// Pad alpha eases toward 256 when lit, starting from at least 64, and toward 0
					// when dark, halving the gap each frame: 64, 160, 208, 232, 244, 250, 253,
					// 254, 256. Pads already at their target are skipped.
					if (!(stateValues[6 + i] == 0 && lit == 0 || lit > 0 && stateValues[6 + i] == 256))
					{
						if (lit > 0)
						{
							stateValues[6 + i] = (stateValues[6 + i] < 64 ? 64 : stateValues[6 + i]);
							stateValues[6 + i] += (256 - stateValues[6 + i] > 2 ? ((256 - stateValues[6 + i]) >> 1) : 256 - stateValues[6 + i]);
						}
						else
						{
							stateValues[6 + i] -= (stateValues[6 + i] > 2 ? (stateValues[6 + i] >> 1) : stateValues[6 + i]);
						}
						int off = 231 + (i * 2);
						sprites.setAlpha(off, stateValues[6 + i]);
						ox = (i == 0 ? this.simon1Num1X : (i == 1 ? simon1Num2X : (i == 2 ? simon1Num3X : simon1Num4X)));
						int oy = (i == 0 ? this.simon1Num1Y : (i == 1 ? simon1Num2Y : (i == 2 ? simon1Num3Y : simon1Num4Y)));
						if (stateValues[1] != 8)
						{
							sprites.setTransform(off, off + 1, x + ox, y + oy, x, y, angle);
						}
						else
						{
							sprites.setTransform(off, off + 1, x + ox, y + oy, x + ox, y + oy, angle + i * 90);
						}
					}
				}
				// The Simon's-turn banner fades only while it has work: it skips when already 0
				// outside sub-phases 3/4, and when already 256 inside them. Sub-phases 11 and 12
				// (pause) freeze it at its current value.
				if (!(simonTurnAlpha == 0 && !(stateValues[1] == 4 || stateValues[1] == 3)) && !((stateValues[1] == 4 || stateValues[1] == 3) && simonTurnAlpha == 256))
				{
					if (!(stateValues[1] == 11 || stateValues[1] == 12))
					{
						if (stateValues[1] == 4 || stateValues[1] == 3)
						{
							simonTurnAlpha = (simonTurnAlpha == 0 ? -128 : simonTurnAlpha);
							simonTurnAlpha += (256 - simonTurnAlpha > 50 ? ((256 - simonTurnAlpha) >> 1) : (256 - simonTurnAlpha > 16 ? 16 : 256 - simonTurnAlpha));
						}
						else
						{
							simonTurnAlpha -= simonTurnAlpha > 2 ? (simonTurnAlpha >> 1) : simonTurnAlpha;
						}
						sprites.setAlpha(239, simonTurnAlpha);
					}
				}
				// The your-turn banner and the timer digits 263..273 follow the same rule keyed
				// on sub-phase 5, so the timer only shows while input is accepted.
				if (!(yourTurnAlpha == 0 && stateValues[1] != 5) && !(stateValues[1] == 5 && yourTurnAlpha == 256))
				{
					if (!(stateValues[1] == 11 || stateValues[1] == 12))
					{
						if (stateValues[1] == 5)
						{
							yourTurnAlpha = (yourTurnAlpha == 0 ? -128 : yourTurnAlpha);
							yourTurnAlpha += (256 - yourTurnAlpha > 50 ? ((256 - yourTurnAlpha) >> 1) : (256 - yourTurnAlpha > 16 ? 16 : 256 - yourTurnAlpha));
						}
						else
						{
							yourTurnAlpha -= yourTurnAlpha > 2 ? (yourTurnAlpha >> 1) : yourTurnAlpha;
						}
						sprites.setAlpha(240, yourTurnAlpha);
						sprites.setAlpha(263, yourTurnAlpha);
						sprites.setAlpha(264, yourTurnAlpha);
						sprites.setAlpha(265, yourTurnAlpha);
						sprites.setAlpha(266, yourTurnAlpha);
						sprites.setAlpha(267, yourTurnAlpha);
						sprites.setAlpha(268, yourTurnAlpha);
						sprites.setAlpha(269, yourTurnAlpha);
						sprites.setAlpha(270, yourTurnAlpha);
						sprites.setAlpha(271, yourTurnAlpha);
						sprites.setAlpha(272, yourTurnAlpha);
						sprites.setAlpha(273, yourTurnAlpha);
					}
				}
				// ty is the bar's resting offset during drop-in and exit; barOffset moves 25 px
				// per frame toward ty in phases -1 and 10 and toward 0 in all other phases,
				// closing the last gap with whatever remains.
				int ty = -scoreX - sprites.imageWidth(16);
				if ((barOffset != 0 || stateValues[1] == -1 || stateValues[1] == 10) && (barOffset != ty || !(stateValues[1] == -1 || stateValues[1] == 10)))
				{
					if (stateValues[1] == -1 || stateValues[1] == 10)
					{
						barOffset -= ((-ty) + barOffset > 25 ? 25 : (-ty) + barOffset);
					}
					else
					{
						barOffset += (0 - barOffset > 25 ? 25 : 0 - barOffset);
					}
				}
			}
			break;
		}
	}
}
