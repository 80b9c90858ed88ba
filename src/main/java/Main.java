/*
 * Application entry point that publishes itself in instance, loads the localized string table and
 * creates the GameEngine, then passes pause and destroy events to it as flags. Strings are looked
 * up by index, and formatString fills their %U markers.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	private GameEngine engine;
	public static Main instance;
	public static String[] strings;

	public Main() {
		// Set before loadStrings, because that method and GameCanvas.loadTracks read resources
		// through instance.
		instance = this;
		loadStrings("/lang.dat");
		this.engine = new GameEngine(this);
	}

	@Override
	public final void startApp() {
	}

	@Override
	public final void pauseApp() {
		if (this.engine != null) {
			this.engine.paused = true;
		}
	}

	@Override
	public final void destroyApp(boolean expected) {
		this.engine.running = false;
	}

	/**
	 * Reads an int count followed by that many readUTF strings; if reading fails partway, the
	 * remaining entries stay null.
	 */
	public static final void loadStrings(String path) {
		DataInputStream dis = null;
		try {
			InputStream in = instance.getClass().getResourceAsStream(path);
			dis = new DataInputStream(in);
			strings = new String[dis.readInt()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = dis.readUTF();
			}
		} catch (Exception ex) {

		}

		// The stream is closed whether the strings were read or not.
		try {
			dis.close();
		} catch (Exception ex) {
		}
	}

	public static final String getString(int index) {
		return strings[index];
	}

	/**
	 * Replaces the leftmost %U with each argument in turn: "%U of %U" with {"3","5"} gives "3 of
	 * 5".
	 */
	public static final String formatString(int index, String[] args) {
		String result = new String(getString(index));
		if (args.length == 1) {
			result = replaceFirst(result, "%U", args[0]);
		} else {
			for (int i = 0; i < args.length; i++) {
				result = replaceFirst(result, "%U", args[i]);
			}
		}
		return result;
	}

	public static final String replaceFirst(String str, String find, String replacement) {
		String retStr = null;
		int index;
		index = str.indexOf(find);
		if (index != -1) {
			retStr = str.substring(0, index);
			retStr += replacement;
			retStr += str.substring(index + find.length());
		} else {
			retStr = str;
		}
		return retStr;
	}
}
