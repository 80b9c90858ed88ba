import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/**
 * Runs the real MIDlet in MicroEmulator, headless and in this JVM, and plays it through the
 * canvas's key events, as a user would.
 */
public final class GameDriver
{
    public static final int UP = Canvas.KEY_NUM2;
    public static final int DOWN = Canvas.KEY_NUM8;
    public static final int LEFT = Canvas.KEY_NUM4;
    public static final int RIGHT = Canvas.KEY_NUM6;
    public static final int FIRE = Canvas.KEY_NUM5;
    public static final int SPECIAL = Canvas.KEY_NUM0;
    public static final int PARTNER = Canvas.KEY_POUND;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /** Starts the game with the JAD's properties and waits for the splash screen. */
    public static ChaosEngineCanvas start(String jad) throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "GameMidlet", "--propertiesjad", jad});
        waitFor(() -> ChaosEngineCanvas.instance != null && ChaosEngineCanvas.instance.state == 2, 20000);
        return ChaosEngineCanvas.instance;
    }

    public static ChaosEngineCanvas start() throws Exception
    {
        return start("game.jad");
    }

    /** From the start to the main menu: the logos, the splash, then the intro skipped. */
    public static ChaosEngineCanvas toMenu() throws Exception
    {
        ChaosEngineCanvas canvas = start();
        frames(3);
        tap(FIRE);
        waitFor(() -> canvas.state == 5, 5000);
        tap(LEFT_SOFT);
        waitFor(() -> canvas.state == 3 && !canvas.transitioning, 5000);
        return canvas;
    }

    public static ChaosEngineCanvas canvas()
    {
        return ChaosEngineCanvas.instance;
    }

    /** Presses and releases a key, then waits until the game has read it. */
    public static void tap(int key)
    {
        canvas().keyPressed(key);
        frames(2);
        canvas().keyReleased(key);
        frames(2);
    }

    /** Holds a key down for some frames. */
    public static void hold(int key, int frames)
    {
        canvas().keyPressed(key);
        frames(frames);
        canvas().keyReleased(key);
        frames(1);
    }

    /** Chooses the menu row with this label, then waits for the menu to settle. */
    public static void choose(String label)
    {
        ChaosEngineCanvas canvas = canvas();
        waitFor(() -> !canvas.transitioning, 5000);
        int row = indexOf(canvas.currentMenu, label);
        assertTrue("no row " + label, row >= 0);
        while (canvas.selectedIndex > row) tap(UP);
        while (canvas.selectedIndex < row) tap(DOWN);
        tap(FIRE);
        waitFor(() -> !canvas.transitioning, 5000);
    }

    /** Goes back one menu level. */
    public static void back()
    {
        ChaosEngineCanvas canvas = canvas();
        tap(RIGHT_SOFT);
        waitFor(() -> !canvas.transitioning, 5000);
    }

    public static int indexOf(String[] items, String label)
    {
        for (int i = 0; items != null && i < items.length; i++) if (label.equals(items[i])) return i;
        return -1;
    }

    public static String text(int id)
    {
        return GameMidlet.getString(id);
    }

    public static void frames(int count)
    {
        sleep(count * 40L);
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }
}
