import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas for a J2ME game that also holds the static music player state, option flags, fonts and
 * the keycode-to-keymask mapping shared by the rest of the program.
 */
public class GameScreen extends Canvas {
    
    public static final int characterOrder[] = null;
    
    /** A small bold font for general usage. */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** A larger bold font for "stylized" text messages. */
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /** A constant rendering baseline for text displayed at the top of the screen */
    public static final int textBaseline = smallFont.getBaselinePosition() + 2;

    /** MIDI resources, indexed by track number. */
    public static final String trackNames[] = { "theme0.mid", "shop.mid", "bgw1.mid", "bgw2.mid", "bgw3.mid", "baron.mid" };
    
    /** Whether the resource of each track was found. */
    public static boolean trackAvailable[] = new boolean[6];

    /**
     * At most one player exists at a time; playTrack, stopMusic and closePlayer stop, deallocate
     * and close it before dropping the reference.
     */
    public static Player player;
    
    /**
     * Set by playTrack even when music is off or the resource is missing, so it can name a track
     * that is not playing; -1 after a player is closed.
     */
    public static int currentTrack = -1;
    
    /**
     * Only updated when a player is actually created, so resumeTrack reuses the loop mode of the
     * last track that started.
     */
    public static boolean looping = false;
    
    /** Track to restart after a pause, or -1 if none. */
    public static int pendingTrack = -1;
    
    // ---------------------------------------- public methods

    public GameScreen()
    {
        // Full screen mode makes the canvas take the whole display, including the area the soft
        // key labels would use.
        setFullScreenMode(true);
    }
    
    public void paint(Graphics graphics)
    {
    }

    // ---------------------------------------- public static methods
    
    public static void setOption(int number, boolean state)
    {
        // Option 0 is music and option 1 is sound effects; any other number is ignored.
        switch(number)
        {
            case 0:
                soundOn = state;
                break;
            case 1:
                effectsOn = state;
                break;
            default:
                break;
        }
    }
    
    public static void checkTracks()
    {
        for(int i=0; i<trackNames.length; ++i)
        {
            try
            {
                // Cleared first so a resource that fails to open stays marked as unavailable.
                trackAvailable[i] = false;
                InputStream is = GameMidlet.instance.getClass().getResourceAsStream("/" + trackNames[i]);
                if(is != null)
                {
                    trackAvailable[i] = true;
                    is.close();
                }
            }
            catch(Exception e)
            {
            }
        }
    }
    
    public static void playTrack(int track, boolean loop)
    {
        try
        {
            currentTrack = track;
            // With music off only the requested track is recorded, and any running player keeps
            // going.
            if(!soundOn) return;

            // A track whose resource was not found leaves the current player running instead of
            // silencing it.
            if(trackAvailable[track])
            {
                if(player != null)
                {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }
                    
                InputStream is = GameMidlet.instance.getClass().getResourceAsStream("/" + trackNames[track]);
                player = Manager.createPlayer(is, "audio/midi");
                // A loop count of -1 repeats the track until the player is stopped.
                if(loop) player.setLoopCount(-1);
                looping = loop;
                player.start();
            }
        }
        catch(Exception e)
        {
        }
    }
    
    public static void stopMusic()
    {
        try
        {
            if(player != null)
            {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                currentTrack = -1;
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Closes a running player and remembers its track for resumeTrack.
     */
    public static void pausePlayer()
    {
        // Only a player in the STARTED state is recorded, so a finished non-looping track is not
        // restarted on resume.
        if (player != null && player.getState() == Player.STARTED)
        {
            pendingTrack = currentTrack;
            // closePlayer resets currentTrack, which is why it is copied to pendingTrack first.
            closePlayer();
        }
    }
    
    /**
     * Restarts the remembered track, if any.
     *
     * @return true if nothing was pending or the track is playing again
     */
    public static boolean resumeTrack()
    {
        if (pendingTrack == -1) return true;

        playTrack(pendingTrack, looping);
        // If music is off or the resource is missing no player starts, pendingTrack is kept and
        // false is returned, so a later call can try again.
        if (player != null && player.getState() == Player.STARTED)
        {
            pendingTrack = -1;
            return true;
        }

        return false;
    }
    
    public static void closePlayer()
    {
        try
        {
            if(player != null)
            {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                currentTrack = -1;
            }
        }
        catch(Exception e)
        {
        }
    }

    public static boolean hasPlayer()
    {
        return (player != null);
    }
    
    /**
     * The in-game vibration: like vibrateAlways, but only while the effects option is on.
     */
    public static void vibrate(int ms)
    {
        if (effectsOn) vibrateAlways(ms);
    }

    public static void vibrateAlways(int ms)
    {
        try
        {
            Display d = Display.getDisplay(GameMidlet.instance);
            d.vibrate(ms);
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Maps a MIDP keycode to a keymask value, the keymasks are used for embedding the pressed/held
     * status of the keys into a keymask int. -6 and -7 are the left and right soft keys.
     */        
    public final int mapKeyCode(int keyCode)
    {
        // Each key maps to its own bit so several held keys can be ORed into one int; 2/8/4/6 give
        // up, down, left and right, and 5 gives fire.
        if(keyCode==KEY_NUM5){ return 64; }
        if(keyCode==KEY_NUM0){ return 8192; }
        if(keyCode==KEY_STAR){ return 16384; }
        if(keyCode==KEY_POUND){ return 32768; }
        
        if(keyCode==-6) return 128;
        if(keyCode==-7) return 256;
        
        if(keyCode==KEY_NUM2){ return 2; }
        if(keyCode==KEY_NUM8){ return 4; }
        if(keyCode==KEY_NUM4){ return 8; }
        if(keyCode==KEY_NUM6){ return 16; }
        if(keyCode==KEY_NUM1){ return 512; }
        if(keyCode==KEY_NUM3){ return 1024; }
        if(keyCode==KEY_NUM7){ return 2048; }
        if(keyCode==KEY_NUM9){ return 4096; }
        
        // Keys without a direct mapping fall back to the device's game action, which returns the
        // same bits as the numeric keys.
        int game = getGameAction(keyCode);
        switch(game)
        {
            case UP: return 2;
            case RIGHT: return 16;
            case DOWN: return 4;
            case LEFT: return 8;
            case FIRE: return 64;
            case KEY_STAR: return 16384;
            
            default: break;
        }

        // 0 means the key sets no bit in the keymask.
        return 0;
    }

    // ---------------------------------------- internal static methods

    /** 
     * Set the drawing state to a specific color.
     *
     * @param g The Graphics to be used for the drawing,
     *          generally passed by paint(Graphics g)
     * @param c The color as 0xRRGGBB
     */
    public static void setColor(Graphics g, int c)
    {
        g.setColor(c);
    }
    
    // ---------------------------------------- internal static fields
    
    /** If set, music is enabled */
    public static boolean soundOn = true;

    /** If set, sound effects are enabled */
    public static boolean effectsOn = true;

}
