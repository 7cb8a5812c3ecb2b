// Part of the media stand-in (see Manager): a player of one WAV sound that plays it through a
// javax.sound.sampled line, reports STARTED while it plays and PREFETCHED after its end,
// loops for setLoopCount(-1) and starts again when asked.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

final class SampledPlayer implements Player, Runnable
{
	private static final int CHUNK = 2048;

	private byte[] wav;
	private AudioFormat format;
	private byte[] frames;
	private SourceDataLine line;
	private int state = UNREALIZED;
	private int loopCount = 1;
	private int position;
	private volatile Thread playing;

	SampledPlayer(InputStream stream) throws IOException
	{
		wav = readAll(stream);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public synchronized void realize() throws MediaException
	{
		// A closed player returns here without error, while in MMAPI realize throws
		// IllegalStateException on a closed player.
		if (state != UNREALIZED) return;
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
			format = in.getFormat();
			frames = readAll(in);
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		state = REALIZED;
	}

	public synchronized void prefetch() throws MediaException
	{
		realize();
		if (state != REALIZED) return;
		try {
			line = AudioSystem.getSourceDataLine(format);
			line.open(format);
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		state = PREFETCHED;
	}

	public synchronized void start() throws MediaException
	{
		prefetch();
		if (state != PREFETCHED) return;
		if (position >= frames.length) position = 0;
		state = STARTED;
		line.start();
		playing = new Thread(this);
		playing.start();
	}

	/**
	 * Writes the sound to the line, again for each loop, and waits for the line to play it out.
	 */
	public void run()
	{
		Thread me = Thread.currentThread();
		int loops = loopCount;

		while (playing == me) {
			int n = Math.min(CHUNK, frames.length - position);
			if (n > 0) {
				line.write(frames, position, n);
				position += n;
			} else if (--loops == 0) {
				break;
			} else {
				position = 0;
			}
		}
		if (playing == me) line.drain();
		synchronized (this) {
			if (playing == me) {
				playing = null;
				state = PREFETCHED;
			}
		}
	}

	public synchronized void stop() throws MediaException
	{
		if (state != STARTED) return;
		playing = null;
		state = PREFETCHED;
		line.stop();
		line.flush();
	}

	public synchronized void deallocate()
	{
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException me) {
			}
		}
		if (state == PREFETCHED) {
			line.close();
			state = REALIZED;
		}
	}

	public synchronized void close()
	{
		deallocate();
		state = CLOSED;
	}

	public synchronized long setMediaTime(long now) throws MediaException
	{
		realize();
		int frameSize = format.getFrameSize();
		long frame = (long) (now * format.getFrameRate() / 1000000);
		position = (int) Math.max(0, Math.min(frames.length, frame * frameSize));
		return getMediaTime();
	}

	public synchronized long getMediaTime()
	{
		if (format == null) return TIME_UNKNOWN;
		return (long) (position / format.getFrameSize() * 1000000L / format.getFrameRate());
	}

	public synchronized long getDuration()
	{
		if (format == null) return TIME_UNKNOWN;
		return (long) (frames.length / format.getFrameSize() * 1000000L / format.getFrameRate());
	}

	public synchronized int getState()
	{
		return state;
	}

	/**
	 * Any count is kept here, 0 included, while MMAPI throws IllegalArgumentException for a count
	 * of 0.
	 */
	public void setLoopCount(int count)
	{
		loopCount = count;
	}

	public String getContentType()
	{
		return "audio/x-wav";
	}

	public Control getControl(String type)
	{
		return null;
	}

	public Control[] getControls()
	{
		return new Control[0];
	}

	/**
	 * Listeners are dropped in this stub, so no STARTED or END_OF_MEDIA events arrive, unlike
	 * MMAPI, which sends player events to each added listener.
	 */
	public void addPlayerListener(PlayerListener listener)
	{
	}

	public void removePlayerListener(PlayerListener listener)
	{
	}
}

// EOF
