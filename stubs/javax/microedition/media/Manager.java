// Stand-in for the host's media Manager, whose player never reports STARTED and plays only
// once: its players play WAV through javax.sound.sampled and report their state.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
	private Manager()
	{
	}

	/**
	 * The type is ignored and every stream is read as WAV, unlike MMAPI, which chooses by type.
	 */
	public static Player createPlayer(InputStream stream, String type)
										throws IOException, MediaException
	{
		return new SampledPlayer(stream);
	}
}

// EOF
