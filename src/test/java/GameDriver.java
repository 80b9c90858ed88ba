import static org.junit.Assert.assertTrue;

import java.io.File;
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

    /**
     * Starts the game with the JAD's properties and waits for the splash screen. A persistent
     * start keeps the record store in files under target/home, so that a restart finds it.
     */
    public static ChaosEngineCanvas start(String jad, boolean persistent) throws Exception
    {
        launch(jad, persistent);
        waitFor(() -> ChaosEngineCanvas.instance != null && ChaosEngineCanvas.instance.state == 2, 20000);
        frames(3);
        return ChaosEngineCanvas.instance;
    }

    /** Starts the MIDlet and returns as soon as it runs. */
    public static void launch(String jad, boolean persistent) throws Exception
    {
        System.setProperty("user.home", new File("target/home").getAbsolutePath());
        org.microemu.app.Headless.main(new String[] {"--rms", persistent ? "file" : "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "GameMidlet", "--propertiesjad", jad});
    }

    /** Ends the running MIDlet as Quit does and starts it again on the same record store. */
    public static ChaosEngineCanvas restart() throws Exception
    {
        ChaosEngineCanvas old = canvas();
        old.running = false;
        sleep(500);
        ChaosEngineCanvas.instance = null;
        return start("game.jad", true);
    }

    /** Forgets the record store that persistent starts keep. */
    public static void clearStore()
    {
        delete(new File("target/home/.microemulator"));
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        file.delete();
    }

    /** From the splash to the main menu: a key, then the intro skipped. */
    public static ChaosEngineCanvas toMenu(ChaosEngineCanvas canvas)
    {
        tap(FIRE);
        waitFor(() -> canvas.state == 5, 5000);
        frames(3);
        tap(LEFT_SOFT);
        waitFor(() -> canvas.state == 3 && !canvas.transitioning, 5000);
        return canvas;
    }

    public static ChaosEngineCanvas toMenu() throws Exception
    {
        return toMenu(start("game.jad", false));
    }

    public static ChaosEngineCanvas canvas()
    {
        return ChaosEngineCanvas.instance;
    }

    public static GameScreen2 game()
    {
        return canvas().gameScreen;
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
        frames(2);
    }

    /** Chooses the menu row with this label and waits for the fade to end. */
    public static void choose(String label)
    {
        ChaosEngineCanvas canvas = canvas();
        select(label);
        waitFor(() -> !canvas.transitioning || canvas.state != 3, 5000);
    }

    /** Moves to the menu row with this label and selects it. */
    public static void select(String label)
    {
        int row = indexOf(canvas().currentMenu, label);
        assertTrue("no row " + label, row >= 0);
        select(row);
    }

    public static void select(int row)
    {
        ChaosEngineCanvas canvas = canvas();
        waitFor(() -> !canvas.transitioning, 5000);
        while (canvas.selectedIndex > row) tap(UP);
        while (canvas.selectedIndex < row) tap(DOWN);
        tap(FIRE);
    }

    /** Goes back one menu level and waits for the fade to end. */
    public static void back()
    {
        ChaosEngineCanvas canvas = canvas();
        tap(RIGHT_SOFT);
        waitFor(() -> !canvas.transitioning || canvas.state != 3, 5000);
    }

    /** Play, then New game or Load game, then a slot; an occupied slot's question is answered. */
    public static void openSlot(int list, int slot)
    {
        ChaosEngineCanvas canvas = canvas();
        choose(text(1));
        choose(text(list));
        select(slot);
        waitFor(() -> canvas.state == 4 || !canvas.transitioning, 10000);
        if (list == 7 && canvas.state == 3)
        {
            select(0);
        }

        waitFor(() -> canvas.state == 4 && !canvas.overlayShown, 10000);
        frames(3);
    }

    /** New game in a slot, the first two characters, and on into the first level's play. */
    public static GameScreen2 newGame(int slot)
    {
        openSlot(7, slot);
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        return untilStage(5);
    }

    /** Quit from the pause menu, answered yes, back to the main menu. */
    public static void quitGame()
    {
        ChaosEngineCanvas canvas = canvas();
        tap(LEFT_SOFT);
        waitFor(() -> canvas.state == 3, 2000);
        choose(text(22));
        tap(FIRE);
        waitFor(() -> canvas.gameScreen == null && !canvas.transitioning, 5000);
    }

    /** Waits until the game reaches a stage, then lets it settle. */
    public static GameScreen2 untilStage(int stage)
    {
        waitFor(() -> game() != null && game().subStage == stage && !canvas().overlayShown, 20000);
        frames(4);
        return game();
    }

    /** Walks player A to pixel (x, y) along x first, then y. */
    public static boolean walkTo(int x, int y)
    {
        for (int i = 0; i < 400; i++)
        {
            Entity a = game().playerA;
            int dx = x - a.pixelX;
            int dy = y - a.pixelY;
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3 || game().subStage != 5)
            {
                return Math.abs(dx) <= 3 && Math.abs(dy) <= 3;
            }

            int key = Math.abs(dx) > 3 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            canvas().keyPressed(key);
            frames(1);
            canvas().keyReleased(key);
        }

        return false;
    }

    /** A private field of the game, read as the screen would show it. */
    public static Object field(Object owner, String name)
    {
        try
        {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** The lines of the message page on screen. */
    public static String page()
    {
        return String.join("\n", (String[]) field(canvas(), "wrappedMessageLines"));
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

    /**
     * Waits until the game has run this many frames, so that a key held meanwhile is read in each
     * of them. The pause screen counts no frames: there, once no key waits to resume the game,
     * the same time passes instead.
     */
    public static void frames(int count)
    {
        int start = ChaosEngineCanvas.frameCount;
        long end = System.currentTimeMillis() + count * 40L;
        waitFor(() -> ChaosEngineCanvas.frameCount - start >= count || canvas().pausedScreen
                && ChaosEngineCanvas.keyPressedBits == 0 && System.currentTimeMillis() >= end, 20000 + count * 100L);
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
