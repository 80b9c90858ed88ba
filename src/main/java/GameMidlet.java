import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The entry point class for this game/app.
 */
public class GameMidlet extends MIDlet {

    // ---------------------------------------- public MIDlet methods

    public final void startApp()
    {
    }

    /**
     * Marks the canvas as hidden.
     */
    public final void pauseApp()
    {
        // Only sets a flag; how the canvas uses it is up to the canvas.
        if (canvas != null)
            canvas.hidden = true;
    }

    /**
     * Stops the canvas.
     */
    public final void destroyApp(boolean force)
    {      
        // Has no null check, unlike pauseApp; canvas is assigned in the constructor.
        canvas.running = false;
    }

    // ---------------------------------------- public constructors
    
    /**
     * Construct a midlet instance for the game.
     */
    public GameMidlet()
    {
        // Must be set before loadStrings, which loads resources through instance.
        instance = this;

        loadStrings("/lang.dat");

        canvas = new ChaosEngineCanvas(this);
    }
    
    // ---------------------------------------- internal methods
    
    /** A text loading method specific for language resources.
     * @param filename resource holding a string count followed by UTF strings
     */
    public static void loadStrings(String filename)
    {
        DataInputStream dis = null;
        try 
        {
            InputStream input = instance.getClass().getResourceAsStream(filename);
            dis = new DataInputStream(input);
            // The resource begins with an int count, followed by that many UTF strings; on any
            // error the loop stops silently and strings may be null or partly filled.
            strings = new String[dis.readInt()];
            for (int i=0; i<strings.length; i++){ strings[i] = dis.readUTF(); }
        } 
        catch(Exception e) { }
        // The stream is closed whether the strings were read or not.
        try { dis.close(); } catch(Exception e) { }
    }

    /**
     * Returns the entire untranslated string resource at the specified index.
     *
     * @return        untranslated String resource representative of the index
     */
    public static String getString(int id){ return strings[id]; }

    /**
     * Performs a formatting operation on an indexed string resource. Each
     * argument replaces the next "%U" in the string.
     *
     * @param        id          the index of the string
     * @param        argument    the values to be put into the string
     * @return                   the formatted string
     */
    public static String getFormatted(int id, String[] argument)
    {
        // Each "%U" is replaced in order, one per argument; extra arguments whose placeholder is
        // missing leave the string unchanged.
        String original = new String(getString(id));
        if (argument.length == 1){ original = replaceFirst(original, "%U", argument[0]); }
        else { for (int i=0; i<argument.length; i++){ original = replaceFirst(original, "%U", argument[i]); } }
        return original;
    }

    /**
     * Replace the first occurrence of the substring if it is found, else return the original string.
     * @param orig The original string (containing the substring to find)
     * @param substring The substring to find
     * @param with The substring to replace
     */
    public static String replaceFirst(String orig, String substring, String with)
    {
        String result = null;
        int length = substring.length();
        int start = orig.indexOf(substring);

        if (start != -1)
        {
            // For example, replacing "%U" in "Lv %U of %U" with "3" gives "Lv 3 of %U".
            result = orig.substring(0, start) + with + orig.substring(start + length);
        }
        else
            result = orig;

        return result;
    }

// ---------------------------------------- internal fields

    private ChaosEngineCanvas canvas;

    // ---------------------------------------- public static fields

    public static GameMidlet instance;
    public static String[] strings;

}
