/*
 * Holds shared screen metrics, the MIDI music players and the key-to-action translation for the
 * game's full-screen canvas. loadTracks creates, realizes and prefetches a player for each track
 * resource it finds, marking each success in trackLoaded. playTrack, stopTrack, pauseTrack and
 * resumeTrack then share the static currentTrack, currentTrackIndex, looping and pendingTrack
 * state. pauseTrack records the playing index and stops the player, so a later resumeTrack can
 * restart the same track with the remembered looping flag.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends FullCanvas {
	public static final int[] keyMap = null;
	public static boolean musicEnabled = true;
	public static boolean sfxEnabled = false;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_LARGE);
	/**
	 * Line spacing is the small font's baseline plus two pixels; rowHeight adds three more pixels
	 * to it.
	 */
	public static final int lineHeight = smallFont.getBaselinePosition() + 2;

	static {
		largeFont.getBaselinePosition();
	}

	public static final int rowHeight = lineHeight + 3;
	public static final String[] trackNames = {"theme0.mid", "shop.mid", "bgw1.mid", "bgw2.mid", "bgw3.mid",
			"baron.mid"};
	/**
	 * Parallel to trackNames and tracks: an index is true only after its player was created,
	 * realized and prefetched.
	 */
	public static boolean[] trackLoaded = new boolean[trackNames.length];
	public static Player[] tracks;
	public static Player currentTrack;
	public static int currentTrackIndex = -1;
	public static boolean looping = false;
	/**
	 * -1 means nothing is pending; pauseTrack sets it, and resumeTrack clears it once the player
	 * has started again.
	 */
	public static int pendingTrack = -1;
	private final static String[] keyNames = {"2", "8", "4", "6", "1", "3", "5"};

	public GameCanvas() {
		try {
			Manager.createPlayer(null, "audio/midi");
		} catch (Exception ex) {
		}
	}

	/**
	 * Option 0 sets music and 1 sets sound effects; other numbers are ignored. Turning music off
	 * does not stop a playing track; it only makes later playTrack calls return early.
	 */
	public final void setOption(int option, boolean value) {
		switch (option) {
			case 0:
				musicEnabled = value;
				break;
			case 1:
				sfxEnabled = value;
				break;
		}
	}

	public void paint(Graphics g) {
	}

	/**
	 * Each track is realized and prefetched here, so playTrack only has to start it. A missing
	 * resource, or one whose player cannot be made ready, leaves its slot unloaded.
	 */
	public final void loadTracks() {
		tracks = new Player[trackNames.length];

		for (int i = 0; i < tracks.length; i++) {
			try {
				// Cleared first so that a failure at any later step leaves the slot marked
				// unloaded.
				trackLoaded[i] = false;
				InputStream s;
				if ((s = Main.instance.getClass().getResourceAsStream("/" + trackNames[i])) != null) {
					tracks[i] = Manager.createPlayer(s, "audio/midi");
					tracks[i].realize();
					tracks[i].prefetch();
					trackLoaded[i] = true;
					s.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * A loop value of true gives a loop count of -1, which MMAPI treats as repeating without end;
	 * false plays once. The index is stored even when music is off.
	 */
	public static final void playTrack(int track, boolean loop) {
		try {
			int loopCount = loop ? -1 : 1;
			currentTrackIndex = track;
			if (!musicEnabled) {
				return;
			}
			if (trackLoaded[track]) {
				looping = loop;
				stopTrack();
				// stopTrack clears the index, so it is set again for pauseTrack to record.
				currentTrackIndex = track;
				currentTrack = tracks[track];
				// The start is retried until the player reports that it started.
				while (currentTrack.getState() != Player.STARTED) {
					VolumeControl vc = (VolumeControl) currentTrack.getControl("VolumeControl");
					if (vc != null) {
						vc.setLevel(100);
					}
					currentTrack.setLoopCount(loopCount);
					// Rewinding on each attempt makes the track begin from the start rather than
					// from where it was last stopped.
					currentTrack.setMediaTime(0L);
					currentTrack.start();
				}
			}
		} catch (Exception ex) {
		}
	}

	public static final void stopTrack() {
		try {
			if (currentTrack != null) {
				currentTrack.stop();
				currentTrack.setMediaTime(0L);
				currentTrack = null;
				currentTrackIndex = -1;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Only a player in STARTED state is recorded; otherwise pendingTrack keeps its previous value.
	 */
	public static final void pauseTrack() {
		if ((currentTrack != null) && (currentTrack.getState() == Player.STARTED)) {
			pendingTrack = currentTrackIndex;
			stopQuietly();
		}
	}

	/**
	 * Returns true when nothing is pending or the pending track restarted. It returns false and
	 * keeps pendingTrack so the call can be repeated: while music is off, playTrack returns early,
	 * currentTrack stays null and the result is false.
	 */
	public static final boolean resumeTrack() {
		if (pendingTrack != -1) {
			playTrack(pendingTrack, looping);
			if ((currentTrack != null) && (currentTrack.getState() == Player.STARTED)) {
				pendingTrack = -1;
				return true;
			}
			return false;
		}
		return true;
	}

	public static final void stopQuietly() {
		try {
			stopTrack();
		} catch (Exception ex) {
		}
	}

	/**
	 * Checks only that a player is held, not its state, so a track that finished a single play
	 * still counts until stopTrack runs.
	 */
	public static final boolean isPlaying() {
		if (currentTrack != null) {
			return true;
		}
		return false;
	}

	public static final void setDrawColor(Graphics g, int color) {
		g.setColor(color);
	}

	/**
	 * Digit keys, '*', '#' and the Nokia soft keys (-6, -7) are checked first, each giving its own
	 * power-of-two flag. Other keys fall back to the MIDP game action, where FIRE, LEFT, DOWN,
	 * RIGHT and UP give the same flags as '5', '4', '8', '6' and '2'. Keys with no match give 0.
	 */
	public final int keyToAction(int key) {
		try {
			if (key == '5') {
				return 64;
			}
			if (key == '0') {
				return 8192;
			}
			if (key == -6) {
				return 128;
			}
			if (key == -7) {
				return 256;
			}
			if (key == '2') {
				return 2;
			}
			if (key == '8') {
				return 4;
			}
			if (key == '4') {
				return 8;
			}
			if (key == '6') {
				return 16;
			}
			if (key == '1') {
				return 512;
			}
			if (key == '3') {
				return 1024;
			}
			if (key == '7') {
				return 2048;
			}
			if (key == '9') {
				return 4096;
			}
			if (key == '*') {
				return 16384;
			}
			if (key == '#') {
				return 32768;
			}
			switch (getGameAction(key)) {
				case 8:
					return 64;
				case 2:
					return 8;
				case 6:
					return 4;
				case 5:
					return 16;
				case 1:
					return 2;
				// Game action 42 yields the same flag as the '*' key.
				case 42:
					return 16384;
			}
		} catch (Exception ex) {
		}
		return 0;
	}

}
