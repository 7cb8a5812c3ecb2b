/*
 * Plays music and sound effects from WAV resources with MIDP media players, kept in two arrays of
 * slots whose sizes the constructor fixes, and drives vibration through the MIDlet's Display.
 * loadMusic frees every music slot, then creates and realizes a player for the requested slot and
 * starts it looping. loadSound realizes and prefetches a sound up front, so playSound only has to
 * call start. musicEnabled and soundEnabled gate starting, and on devices that do not report audio
 * mixing a sound is skipped while any player is running.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioManager
{
	private Main midlet;

	/**
	 * Indexed by music slot, so indexes passed to the methods below must lie in 0 to mc - 1 or the
	 * array access throws.
	 */
	public Player[] musicPlayers;
	private String[] musicFiles = {};

	public Player[] soundPlayers;

	public boolean musicEnabled;
	public boolean soundEnabled;
	public boolean vibrationEnabled = false;

	/**
	 * True only when the system property supports.mixing equals the string true; playSound reads
	 * it to decide whether sounds may overlap other playback.
	 */
	private boolean mixingSupported;

///////////////////////////////////////////////////////////////////////////////
	public AudioManager(Main midlet, int mc, int sc)
	{
		this.midlet = midlet;

		soundPlayers = new Player[sc];
		musicPlayers = new Player[mc];

		musicEnabled = true;
		soundEnabled = true;

		// Overrides the false field initializer, so vibration starts enabled.
		vibrationEnabled = true;

		// determine if mixing is supported
		mixingSupported = false;
		String supportsMixing = System.getProperty("supports.mixing");
		if (supportsMixing != null && supportsMixing.equals("true")) {
			// mixing is supported
			mixingSupported = true;
		}
	}

///////////////////////////////////////////////////////////////////////////////
	private void releaseMusicPlayers()
	{
		int i;

		if (musicPlayers == null) return;

		// clear old players
		for (i = 0; i < musicPlayers.length; i++) {
			// Each player is stopped, deallocated and closed before its slot is cleared. If any
			// step throws, the error is logged and the slot keeps its player.
			if (musicPlayers[i] != null) {
				try {
					musicPlayers[i].stop();
					musicPlayers[i].deallocate();
					musicPlayers[i].close();
					musicPlayers[i] = null;
				} catch (MediaException me) {
System.err.println("MUSIC-" + i + " CLEAR MEDIA-ERROR: " + me.toString());
				}
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
	public void releaseMusic(int musicToLoad)
	{
		if (musicPlayers == null) return;

		// clear old player
		if (musicPlayers[musicToLoad] != null) {
			try {
				musicPlayers[musicToLoad].stop();
				musicPlayers[musicToLoad].deallocate();
				musicPlayers[musicToLoad].close();
				musicPlayers[musicToLoad] = null;
			} catch (MediaException me) {
System.err.println("MUSIC-" + musicToLoad + " CLEAR MEDIA-ERROR: " +
																me.toString());
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
	private void createMusicPlayer(int musicToLoad, String musicName)
	{
		if (musicPlayers == null) return;

		// clear old players
		releaseMusicPlayers();

		// load music
		try {
			// Every music slot was freed just above, so at most one music player exists at a time.
			// A missing resource leaves the slot null, and startMusic then does nothing.
			InputStream is = getClass().getResourceAsStream(musicName);
			if (is != null) {
				musicPlayers[musicToLoad] = Manager.createPlayer(is,
																	"audio/x-wav");
			}

			if (musicPlayers[musicToLoad] != null) {
				// If realize throws, the player stays in the slot UNREALIZED, which startMusic
				// checks for and skips.
				musicPlayers[musicToLoad].realize();
			}
		} catch (IOException ioe) {
System.err.println("MUSIC-" + musicToLoad + " (" + musicName + ") CREATE IO-ERROR: " + ioe.toString());
		} catch (MediaException me) {
System.err.println("MUSIC-" + musicToLoad + " (" + musicName + ") CREATE MEDIA-ERROR: " + me.toString());
		}
	}

///////////////////////////////////////////////////////////////////////////////
	public void loadMusic(int musicToLoad, String musicName)
	{
		// Starting right after creation makes a loaded track play at once. When musicEnabled is
		// false the player is still created but left unstarted.
		createMusicPlayer(musicToLoad,musicName);
		startMusic(musicToLoad);
	}

///////////////////////////////////////////////////////////////////////////////
	private void startMusic(int musicToLoad)
	{
		if (musicPlayers == null) return;
		if (!musicEnabled) return;
		if (musicPlayers[musicToLoad] == null) return;
		if (musicPlayers[musicToLoad].getState() ==
													Player.UNREALIZED) return;

		// Prefetch, a loop count of -1 (repeat without end), a rewind to time 0 and volume 50 are
		// all set before start, so each start plays from the beginning at an audible level. A
		// MediaException at any step is logged and the player stays in whatever state it reached.
		try {
			musicPlayers[musicToLoad].prefetch();
			// loop forever
			musicPlayers[musicToLoad].setLoopCount(-1);
			// jump to frame 0
			musicPlayers[musicToLoad].setMediaTime(0L);
			VolumeControl vc = (VolumeControl) musicPlayers[musicToLoad]
								.getControl("VolumeControl");
			if (vc != null) {
				// ensure is set to audible
				vc.setLevel(50);
			}
			musicPlayers[musicToLoad].start();
		} catch (MediaException me) {
System.err.println("MUSIC-" + musicToLoad + " START MEDIA-ERROR: " + me.toString());
		}
	}

///////////////////////////////////////////////////////////////////////////////
	private void stopMusic(int musicToLoad)
	{
		if (musicPlayers == null) return;
		if (musicPlayers[musicToLoad] == null) return;
		if (musicPlayers[musicToLoad].getState() !=
													Player.STARTED) return;

		try {
			musicPlayers[musicToLoad].stop();
		} catch (MediaException me) {
System.err.println("MUSIC-" + musicToLoad + " STOP MEDIA-ERROR: " + me.toString());
		}
	}

///////////////////////////////////////////////////////////////////////////////
	public void loadSound(int soundToLoad, String soundName)
	{
		if (soundPlayers == null) return;

		// load sound
		try {
			// Loading a sound touches only its own slot, and realize and prefetch are done here so
			// playSound needs only start.
			InputStream is = getClass().getResourceAsStream(soundName);
			if (is != null) {
				soundPlayers[soundToLoad] = Manager.createPlayer(is,
														"audio/x-wav");

				if (soundPlayers[soundToLoad] != null) {
					soundPlayers[soundToLoad].realize();
					soundPlayers[soundToLoad].prefetch();
				}
			}
		} catch (IOException ioe) {
System.err.println("SOUND-" + soundToLoad + " (" + soundName + ") CREATE IO-ERROR: " + ioe.toString());
		} catch (MediaException me) {
System.err.println("SOUND-" + soundToLoad + " (" + soundName + ") CREATE MEDIA-ERROR: " + me.toString());
		}
	}

///////////////////////////////////////////////////////////////////////////////
	public void playSound(int soundToPlay)
	{
		int i;

		// prevent playing a sound effect if playing music or other sounds
		// gives better output if phone does not support mixing
		if (!mixingSupported) {
			for (i = 0; i < musicPlayers.length; i++) {
				if (musicPlayers[i] != null) {
					if (musicPlayers[i].getState() ==
														Player.STARTED) {
						return;
					}
				}
			}

			for (i = 0; i < soundPlayers.length; i++) {
				if (soundPlayers[i] != null) {
					if (soundPlayers[i].getState() ==
														Player.STARTED) {
						return;
					}
				}
			}
		}

		if (soundPlayers == null) return;
		if (!soundEnabled) return;
		if (soundPlayers[soundToPlay] == null) return;

		try {
			soundPlayers[soundToPlay].start();
		} catch (MediaException me) {
System.err.println("SOUND-" + soundToPlay + " START MEDIA-ERROR: " + me.toString());
		}
	}

///////////////////////////////////////////////////////////////////////////////
	public void releaseSounds()
	{
		int i;

		// clear old players
		for (i = 0; i < soundPlayers.length; i++) {
			if (soundPlayers[i] != null) {
				try {
					soundPlayers[i].stop();
					soundPlayers[i].deallocate();
					soundPlayers[i].close();
					soundPlayers[i] = null;
				} catch (MediaException me) {
System.err.println("SOUND-" + i + " CLEAR MEDIA-ERROR: " + me.toString());
				}
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
	public void vibrate(int ms)
	{
		if (!vibrationEnabled) return;

		// Uses the Display of the MIDlet given to the constructor, and ms is the duration in
		// milliseconds.
		Display.getDisplay(midlet).vibrate(ms);
	}
///////////////////////////////////////////////////////////////////////////////
}

// EOF
