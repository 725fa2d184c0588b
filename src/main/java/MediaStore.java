import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music tracks dir + (firstTrack + track) + ".mid", one playing at a time, at one of VOLUME_LEVELS
 * volume levels (0 = silent: no track is started). Stays silent where a file is absent or the
 * machine has no sound device.
 */
public final class MediaStore {
	/** Number of volume levels shown by the volume screen. */
	private static final int VOLUME_LEVELS = 5;
	private int trackCount;
	private int firstTrack;
	private String type;
	private String suffix;
	private String dir;
	private Player player;
	/** The track to come back to (the one played last outside an interlude). */
	private int track = -1;
	private int playing = -1;
	private int volume = 3;
	/** Set by loadTrack: the next play is an interlude that keeps track unchanged. */
	private boolean interlude = false;

	/**
	 * @param trackCount number of tracks
	 * @param firstTrack number of the file of track 0
	 * @param format 0 = MIDI (.mid), otherwise WAV (.wav)
	 * @param dir resource directory of the files
	 */
	public MediaStore(int trackCount, int firstTrack, byte format, String dir) {
		// One MediaStore plays one set of numbered files. Example: firstTrack 3 makes track 0 the
		// file dir + "3" + suffix.
		this.trackCount = trackCount;
		this.firstTrack = firstTrack;
		this.type = format == 0 ? "audio/midi" : "audio/x-wav";
		this.suffix = format == 0 ? ".mid" : ".wav";
		this.dir = dir;
	}

	/** Plays a track from the start; non-zero loops repeats it until stopped. */
	public void play(int track, int loops) {
		if (track < 0 || track >= trackCount) {
			return;
		}
		// The first play after loadTrack consumes the flag, so track keeps the track from before
		// the interlude for getTrack.
		if (interlude) {
			interlude = false;
		} else {
			this.track = track;
		}
		// Replaying the same track rewinds the player instead of loading the file again.
		if (playing != track || player == null) {
			close();
			player = create(track);
			playing = track;
		} else {
			try {
				player.stop();
				player.setMediaTime(0);
			} catch (Throwable e) {
			}
		}
		if (player == null) {
			return;
		}
		try {
			// Any non-zero loops means endless (-1); 0 plays once.
			player.setLoopCount(loops != 0 ? -1 : 1);
		} catch (Throwable e) {
		}
		applyVolume();
		// At volume 0 the player is prepared but never started.
		if (volume > 0) {
			try {
				player.start();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Stops the music and fetches the track of a coming interlude (a battle): the play that
	 * follows does not change the track getTrack returns.
	 */
	public void loadTrack(int track) {
		stop();
		// loadTrack stops the music even for an invalid track, but then it does not set interlude.
		if (track < 0 || track >= trackCount) {
			return;
		}
		if (playing != track || player == null) {
			close();
			player = create(track);
			playing = track;
		}
		interlude = true;
	}

	/** The track to play again (after a battle or a volume change). */
	public int getTrack() {
		// Before any play this returns 0.
		return track < 0 ? 0 : track;
	}

	/** Sets the volume level (0..getMaxVolume); 0 stops the music. */
	public void setVolume(int level) {
		// Clamped to 0..VOLUME_LEVELS, so stepping past either end does nothing.
		volume = level < 0 ? 0 : level > VOLUME_LEVELS ? VOLUME_LEVELS : level;
		applyVolume();
		if (volume == 0) {
			stop();
		}
	}

	/** One volume level up (true) or down (false). */
	public void stepVolume(boolean up) {
		setVolume(up ? volume + 1 : volume - 1);
	}

	/** The current volume level. */
	public int getVolume(int channel) {
		return volume;
	}

	/** The number of volume levels. */
	public int getMaxVolume(int channel) {
		return VOLUME_LEVELS;
	}

	/** Stops the music (it can be played again). */
	public void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable e) {
			}
		}
	}

	private Player create(int track) {
		try {
			InputStream in = getClass().getResourceAsStream(dir + (firstTrack + track) + suffix);
			if (in == null) {
				return null;
			}
			Player created = Manager.createPlayer(in, type);
			// Realizing and prefetching here lets start only begin playback.
			created.realize();
			created.prefetch();
			return created;
		} catch (Throwable e) {
			return null;
		}
	}

	private void applyVolume() {
		if (player == null) {
			return;
		}
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				// Maps the level onto VolumeControl's 0..100 scale: level 3 of 5 gives 60.
				control.setLevel(volume * 100 / VOLUME_LEVELS);
			}
		} catch (Throwable e) {
		}
	}

	private void close() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
			// Clearing playing makes the next play create a new player.
			playing = -1;
		}
	}
}
