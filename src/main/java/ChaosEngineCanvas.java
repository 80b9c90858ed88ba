/*
 * Runs the whole MIDlet front end on one Canvas. The constructor starts a thread that loops at
 * about 25 frames a second: each frame updateFrame advances whichever screen `state` selects, and
 * repaintNow then paints that same state synchronously. The screens run from logos (0) to splash
 * (2), scrolling intro (5, 6), menus (3) and name entry (7), while state 4 hands update and paint
 * to GameScreen2. Key events set bits that update methods consume. Images come from a packed
 * resource file read through one shared static stream. Settings, scores and save slots go to a
 * record store, and high-score uploads reuse run on a second thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas for Chaos Engine. Extends GameScreen for key handling
 * and runs the game loop.
 */
public final class ChaosEngineCanvas extends GameScreen implements Runnable, CommandListener {
	/**
	 * Set in the constructor and read by static helpers such as readResource and postRequest to
	 * reach the canvas and its overlay flags.
	 */
	public static ChaosEngineCanvas instance;
	/**
	 * Set by hideNotify; updateFrame turns it into the pause screen on the next frame, and it is
	 * cleared once a key dismisses that screen.
	 */
	public boolean hidden;
	/**
	 * Also tells run which thread it is on: the first thread sees false and becomes the game loop,
	 * while later threads started while it is true only post a high-score request.
	 */
	public boolean running;
	public boolean started;
	public boolean overlayShown;
	public boolean infoOverlayShown;
	public String overlayText;
	/**
	 * Index of the filled dot among the five drawn by drawPageDots; nextPage cycles it 0 to 4
	 * while overlays are up.
	 */
	public short pageIndex;
	public boolean pausedScreen;
	public static int frameCount;
	public static int tickCounter;
	public static Random random = new Random();
	/**
	 * Screen selector read by paint and updateFrame: 0 logos, 2 splash, 3 menu, 4 game, 5 and 6
	 * intro, 7 name entry. The initial -1 matches no case, so only overlays show until loadLogos
	 * sets 0.
	 */
	public int state = -1;
	private Sprite logoImage;
	private Sprite gluLogo;
	private Sprite bitmapLogo;
	private Sprite[] brandLogos;
	private Sprite splashImage;
	private Sprite introImage;
	private Sprite menuLogo;
	private String[] wrappedLines;
	/**
	 * Y of the first intro text line; it drops by scrollStep each frame, so the text moves up the
	 * screen.
	 */
	private int scrollY;
	public int scrollStep = 1;
	private int lineGap = 2;
	/**
	 * Intro line currently fading in near the bottom of the screen; -1 means none, and
	 * highlightColor holds its current colour.
	 */
	private int highlightIndex;
	/**
	 * Intro line currently fading out near the top; once its colour reaches black, drawIntro
	 * blanks the line's text.
	 */
	private int flashIndex = -1;
	private int highlightColor = -1;
	private int flashColor = -1;
	private boolean flashing;
	private boolean showHint;
	/**
	 * Frame count used by the logo and splash screens; during intro state 6 it holds the
	 * frameCount value at which state 6 began.
	 */
	private int frameTimer;
	private int brandIndex;
	private int brandCount;
	public int menuTextY;
	public GameScreen2 gameScreen;
	/**
	 * Three save slots. A slotTimes value of -1 marks an empty slot, and slotDataA and slotDataB
	 * hold the state arrays of the two Entity players as written by writeState.
	 */
	public boolean[] slotSaved = new boolean[]{false, false, false};
	public long[] slotTimes = new long[]{-1L, -1L, -1L};
	public int[] slotLevels = new int[3];
	public int[][] slotDataA = new int[3][8];
	public int[][] slotDataB = new int[3][8];
	/**
	 * Slot used by the running game, or -1 for none; saveRecords writes the live game into this
	 * slot.
	 */
	public int selectedSlot = -1;
	/**
	 * When true, openGame restores level and players from selectedSlot instead of starting fresh;
	 * it is also passed to the GameScreen2 constructor.
	 */
	public boolean loadRequested;
	/**
	 * Sequential stream over the open packed file. resourcePos tracks its absolute byte position
	 * so readResource can skip forward instead of reopening.
	 */
	private static DataInputStream resourceStream;
	private static String currentResource = "";
	private static String[] resourceNames;
	/**
	 * Absolute byte offsets of each entry, with the header size already added by
	 * selectResourceFile.
	 */
	private static int[] resourceOffsets;
	private static short[] resourceSizes;
	private static int resourcePos;
	/**
	 * Kept in descending order by the insertion in updateNameEntry, with highScoreNames parallel
	 * to it.
	 */
	public int[] highScores = new int[10];
	public String[] highScoreNames = new String[10];
	/**
	 * Starts as a string from the string table and becomes the initial letters in name entry, so
	 * its length sets how many characters are edited.
	 */
	public static String lastName = GameMidlet.strings[33];
	private static String enteredName = "";
	/**
	 * Score that qualified for the table; only findScoreRank sets it, and updateNameEntry inserts
	 * it.
	 */
	private static int lastScore;
	private boolean uploadEnabled;
	/**
	 * Cleared when a request starts and set by the upload thread once scoreListText is ready;
	 * updateFrame polls it while the info overlay is shown.
	 */
	public static boolean scoresReady;
	public static boolean scoreSubmitOk = true;
	private String highscoreUrl;
	private String gameCode;
	private String portalCode;
	private String scoreListText;
	/**
	 * Request built by sendHighscoreRequest on the game thread and sent by postRequest on the
	 * upload thread; requestHeaderLength marks where the masked part of the body begins.
	 */
	private ByteArrayOutputStream requestBuffer;
	private DataOutputStream requestWriter;
	private int requestHeaderLength;
	public Sprite[] menuBorderImages;
	private Sprite[] selectionArrows;
	public Sprite[] menuArrows;
	public Sprite selectaImage;
	public Sprite selectaRedImage;
	public Sprite tooltipBase;
	public Sprite[] tooltipIcons;
	public String[] currentMenu;
	public String titleText;
	/**
	 * Stack of parent menus up to five deep, indexed by menuDepth, with titleHistory and
	 * menuSelectedHistory holding each level's title and selection.
	 */
	public String[][] menuHistory = new String[5][0];
	public String[] titleHistory = new String[5];
	public int selectedIndex = -1;

	// Menu transition state
	public int fadeLevelA;
	public int fadeLevelB;
	public int fadeStepA;
	public int fadeStepB;
	public boolean transitioning;
	public boolean inSubmenu;
	/**
	 * Phase of the current menu transition: 0 fades text up to white, 1 fades it to black and then
	 * performs the action, 2 fades back to the resting colours. Message pages run the same phases
	 * on messageColor.
	 */
	public int fadePhase;
	private String[] wrappedMessageLines;
	private int messageScroll;
	/**
	 * Colour of message-page text, stepped through the same three phases as fadeLevelA and
	 * fadeLevelB.
	 */
	private int messageColor;
	/**
	 * Number of wrapped message lines shown at once; setMessage caps it at the line count.
	 */
	public int visibleLines;
	private boolean inMessageMode;

	// Name entry state
	private int cursorPos;
	private char[] nameChars = new char[5];

	// Menu item arrays
	public String[] mainMenuItems;
	public String[] toggleItems;
	public String[] optionsItems;
	public String[] scoresMenuItems;
	public String[] nameEntryItems;
	public String[] highscoreItems;
	public String[] recordsMenuItems;
	public String[] emptyItems = new String[0];
	public String[] loadGameSlots;
	public String[] newGameSlots;
	public String[] pauseMenuItems;
	public String[] quitMenuItems;
	public String[] gameMenuItems;
	public String[] confirmSaveMenu;

	/**
	 * Depth into menuHistory; stays -1 until a root setMenu (selection -2) sets it to 0.
	 */
	public int menuDepth = -1;
	public int[] menuSelectedHistory = new int[5];
	/**
	 * Index of the first menu row drawn; visibleCount, at most 4, rows follow it.
	 */
	public int firstVisibleIndex;
	public int visibleCount;
	public int menuTopY;
	public int lineHeight;
	public int menuStartY;
	public int menuBlockHeight;
	/**
	 * True while the menu is the pause menu drawn over the running game rather than the title
	 * layout.
	 */
	public boolean inGameLayout;
	/**
	 * Set when Back starts a transition; onMenuSelect then pops the menu stack instead of acting
	 * on a label.
	 */
	public boolean returningToMenu;
	/**
	 * Together with backShown this decides which soft-key tooltips paint shows. selectShown also
	 * lets key 128 select, and backShown lets key 256 go back.
	 */
	public boolean selectShown;
	public boolean backShown;
	public int leftArrowX;
	public int rightArrowX;
	public int tooltipY;
	/**
	 * Frames during which a soft-key tooltip shows its pressed image: keyPressed sets 5,
	 * updateFrame counts down, and paint draws it while above 1.
	 */
	public int leftHighlightTimer;
	public int rightHighlightTimer;
	/**
	 * Read from the ms-skPos property; when true, keyPressed swaps the two soft-key bits 128 and
	 * 256.
	 */
	public boolean leftHanded;

	// Key state
	private static int keyState;
	public static int keyPressedBits;

	public static Display display;
	public static MIDlet midlet;
	/**
	 * Track the game wants; updateFrame starts it whenever it differs from currentMusicTrack or
	 * nothing is playing.
	 */
	public int musicTrack = -1;
	public int currentMusicTrack = -1;
	/**
	 * Progress through the six-key sequence checked in updateMenu on certain message pages.
	 */
	private int cheatStep = 0;
	private boolean cheatEnabled = false;

	/**
	 * Constructs the canvas, initializes the display, and starts the game loop thread.
	 */
	public ChaosEngineCanvas(GameMidlet gameMidlet) {
		midlet = gameMidlet;
		display = Display.getDisplay(gameMidlet);
		display.setCurrent(this);
		// Set before the thread starts, because initialize reaches readResource, which reads
		// instance.overlayShown.
		instance = this;
		new Thread(this).start();
	}

	/**
	 * Performs one-time game initialization: reads properties, loads records, and sets up logos.
	 */
	private void initialize() {
		// Row spacing for every menu; it depends on the font baseline that GameScreen sets up. It is
		// set first, because the overlay below places its box by it.
		lineHeight = GameScreen.textBaseline + 6;
		// Shows the overlay before the slow loading below. showLoadingOverlay also loads the
		// border sprites that drawOverlay needs.
		showLoadingOverlay();
		String skPosProp;

		// A value of "1" makes leftHanded true, swapping the soft keys.
		if ((skPosProp = midlet.getAppProperty("ms-skPos")) != null) {
			leftHanded = skPosProp.trim().equals("1");
		}

		GameScreen.checkTracks();
		readAppProperties();

		// loadRecords returns false for a new empty store or an unreadable one. In that case ten
		// zero scores named "AAA" are written along with three empty slots.
		if (!loadRecords("MS_CHAOSENGINE")) {
			for (int i = 0; i < 10; i++) {
				highScores[i] = 0;
				highScoreNames[i] = "AAA";
			}
			saveRecords("MS_CHAOSENGINE", true);
		}

		loadLogos();
		hideOverlay();
	}

	/**
	 * Signals the game loop to stop.
	 */
	private void stopRunning() {
		running = false;
	}

	/**
	 * Returns a random integer modulo the given value.
	 */
	public static int randomModulo(int modulus) {
		// nextInt can be negative, so the result lies strictly between -modulus and modulus; for
		// example -7 % 5 gives -2.
		return random.nextInt() % modulus;
	}

	/**
	 * Returns a random integer in the range [0, bound).
	 */
	public static int randomBelow(int bound) {
		// Taking the absolute value of the remainder keeps the result in [0, bound); for example
		// -7 with bound 5 gives 2.
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Fast approximation of the hypotenuse: max(a,b) + min(a,b)/2,
	 * with corrections depending on the ratio of the two values.
	 */
	public static int approxHypot(int a, int b) {
		int max = Math.max(a, b);
		int min = Math.min(a, b);
		int approx;

		// If max is below 1.5 times min, min/8 is subtracted; if below 3.5 times min, min/4;
		// otherwise 3min/8. For a=3, b=4: approx = 4 + 1 = 5, 5 < 6, result 5 - 0 = 5. For 100,
		// 100: 150 - 12 = 138 against a true 141.
		if ((approx = max + (min >> 1)) < (min << 1)) {
			return approx - (min >> 3);
		} else {
			return (approx < min << 2) ? approx - (min >> 2) : approx - ((min >> 2) + (min >> 3));
		}
	}

	/**
	 * Tests whether two line segments intersect using cross-product orientation checks.
	 */
	private static boolean segmentsIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
		// Each segment's endpoints must lie on opposite sides of, or touch, the other segment's
		// line. Because a product of 0 is accepted, touching endpoints and collinear overlaps
		// count as hits.
		return (orientationOf(ax, ay, bx, by, cx, cy) * orientationOf(ax, ay, bx, by, dx, dy) <= 0 &&
				orientationOf(cx, cy, dx, dy, ax, ay) * orientationOf(cx, cy, dx, dy, bx, by) <= 0);
	}

	/**
	 * Returns the orientation of point (cx,cy) relative to line (ax,ay)-(bx,by):
	 * 1 or -1 for either side (or collinear beyond an end), 0 for collinear on the segment.
	 */
	private static int orientationOf(int ax, int ay, int bx, int by, int cx, int cy) {
		// The cross product of AB and AC gives the side. For collinear points, the component
		// products check that C lies in AB's direction and the squared lengths check whether it is
		// past B.
		int abx = bx - ax;
		int aby = by - ay;
		int acx = cx - ax;
		int acy = cy - ay;

		if (abx * acy > aby * acx) {
			return 1;
		} else if (abx * acy < aby * acx) {
			return -1;
		} else {
			// Trace with A(0,0), B(4,0): C(2,0) gives 16 < 4 false, so 0; C(6,0) gives 16 < 36, so
			// 1; C(-2,0) gives abx*acx = -8, so -1.
			return (abx * acx >= 0 && aby * acy >= 0) ? (((abx * abx + aby * aby < acx * acx + acy * acy) ? 1 : 0)) : -1;
		}
	}

	/**
	 * Tests whether a line segment (lx1,ly1)-(lx2,ly2) intersects a rectangle,
	 * by checking its edges on one side against the line.
	 */
	public static boolean lineHitsRect(int lx1, int ly1, int lx2, int ly2, int rx, int ry, int rw, int rh) {
		int cornerX1;
		int cornerY1;
		int cornerX2;
		int cornerY2;

		// Only two edges are tested: the vertical edge on the start point's side of the centre and
		// the horizontal edge on its side. For a rect at (0,0) size 10, a start at (20,5) picks
		// the right edge x = 10.
		if (lx1 > rx + (rw >> 1)) {
			// Line starts right of the rect center; test the right edge
			cornerX1 = rx + rw;
			cornerY1 = ry;
			cornerX2 = rx + rw;
			cornerY2 = ry + rh;
		} else {
			// Test the left edge
			cornerX1 = rx;
			cornerY1 = ry;
			cornerX2 = rx;
			cornerY2 = ry + rh;
		}

		if (segmentsIntersect(lx1, ly1, lx2, ly2, cornerX1, cornerY1, cornerX2, cornerY2)) {
			return true;
		}

		int edgeX1;
		int edgeY1;
		int edgeX2;
		int edgeY2;

		if (ly1 < ry + (rh >> 1)) {
			// Line starts above the rect center; test the top edge
			edgeX1 = rx;
			edgeY1 = ry;
			edgeX2 = rx + rw;
			edgeY2 = ry;
		} else {
			// Test the bottom edge
			edgeX1 = rx;
			edgeY1 = ry + rh;
			edgeX2 = rx + rw;
			edgeY2 = ry + rh;
		}

		return segmentsIntersect(lx1, ly1, lx2, ly2, edgeX1, edgeY1, edgeX2, edgeY2);
	}

	/**
	 * Tests whether a circle of given radius centered at (centerX,centerY) overlaps the rectangle
	 * from (left,top) to (right,bottom). Handles corner, edge, and inside cases.
	 */
	public static boolean circleHitsRect(int left, int top, int right, int bottom, int centerX, int centerY, int radius) {
		// A negative toRight means the centre is right of the rectangle; a positive toLeft means
		// it is left of it. The y values work the same way.
		int radiusSq = radius * radius;
		int toRight = right - centerX;
		int toBottom = bottom - centerY;
		int toLeft = left - centerX;
		int toTop = top - centerY;

		if (toRight < 0) {
			if (toBottom < 0) {
				// Corner regions compare squared distance strictly, so touching is a miss. With
				// rect (0,0)-(10,10), centre (13,14) and radius 5: 9 + 16 = 25 is not < 25, so
				// false.
				return (toRight * toRight + toBottom * toBottom < radiusSq);
			} else if (toTop > 0) {
				return (toRight * toRight + toTop * toTop < radiusSq);
			} else {
				return Math.abs(toRight) < radius;
			}
		} else if (toLeft > 0) {
			if (toBottom < 0) {
				return (toLeft * toLeft + toBottom * toBottom < radiusSq);
			} else if (toTop > 0) {
				return (toLeft * toLeft + toTop * toTop < radiusSq);
			} else {
				return toLeft < radius;
			}
		} else if (toBottom < 0) {
			return Math.abs(toBottom) < radius;
		} else if (toTop > 0) {
			return toTop < radius;
		} else {
			// The centre lies inside the rectangle in both axes, so the shapes overlap.
			return true;
		}
	}

	/**
	 * Pauses audio playback when the canvas is hidden.
	 */
	public final void hideNotify() {
		// Called by the platform when the canvas leaves the screen. Music pauses and held keys are
		// dropped so nothing stays stuck when the game comes back.
		hidden = true;
		GameScreen.pausePlayer();
		clearKeys();
		if (started && !infoOverlayShown) {
			showPauseScreen();
		}
	}

	public final void showNotify() {
	}

	/**
	 * Main game loop thread. Runs the frame update and repaint at ~25 FPS.
	 * When the loop is already running, the thread posts the pending highscore request instead.
	 */
	public final void run() {
		// The upload thread started by sendHighscoreRequest enters here while the loop is already
		// running.
		if (running) {
			postRequest();
		} else {
			if (!started) {
				initialize();
			}

			running = true;
			while (running) {
				long startTime = System.currentTimeMillis();
				try {
					updateFrame();
					repaintNow();

					// The frame budget is 40 ms, about 25 frames a second. A frame that runs
					// longer is followed at once by the next with no sleep.
					long elapsed = System.currentTimeMillis() - startTime;
					if (elapsed < 40L) {
						Thread.sleep(40L - elapsed);
					}
				} catch (Exception ex) {
				}
			}

			// Reached only after stopRunning, which the quit menu calls; the application then
			// exits.
			GameScreen.stopMusic();
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Loads brand logos from resource and initializes the logo sequence.
	 */
	private void loadLogos() {
		selectResourceFile("/res_0.bin");
		int count = 0;
		boolean more = true;

		try {
			while (more) {
				// Counts brand0.png, brand1.png and so on until the first name missing from the
				// packed file, where readResource returns null.
				if (readResource("brand" + count + ".png") != null) {
					count++;
				} else {
					more = false;
				}
			}

			if (count > 0) {
				brandLogos = new Sprite[count];

				for (int i = 0; i < count; i++) {
					brandLogos[i] = new Sprite("brand" + i + ".png");
				}

				brandIndex = 0;
				brandCount = count;
				logoImage = brandLogos[brandIndex];
			} else {
				// With no brand logos, -1 makes advanceLogo go straight to bitmapLogo after
				// gluLogo.
				brandIndex = -1;
			}
		} catch (Exception ex) {
		}

		bitmapLogo = new Sprite("bitmap.png");
		gluLogo = new Sprite("glu.png");
		if (brandIndex == -1) {
			logoImage = gluLogo;
		}

		frameTimer = 0;
		state = 0;
		// Closing with reset false keeps the index and file name. A later selectResourceFile for
		// the same file then returns early, and readResource reopens the stream when it needs it.
		closeResource(false);
	}

	/**
	 * Increments the logo display timer and advances after 40 frames.
	 */
	private void updateLogoTimer() {
		frameTimer++;
		// At 40 ms per frame, each logo stays about 1.6 seconds.
		if (frameTimer >= 40) {
			advanceLogo();
		}
	}

	/**
	 * Advances through the logo display sequence: brand logos -> glu -> bitmap -> splash.
	 */
	private void advanceLogo() {
		// bitmapLogo is tested first because it is the last logo; after it the splash screen
		// loads.
		if (logoImage == bitmapLogo) {
			if (brandLogos != null) {
				releaseLogos();
			}
			showSplash();
		} else if (logoImage == gluLogo) {
			logoImage = bitmapLogo;
		} else if (brandIndex < brandCount - 1) {
			brandIndex++;
			logoImage = brandLogos[brandIndex];
		} else {
			logoImage = gluLogo;
		}
		frameTimer = 0;
	}

	private void releaseLogos() {
		// References are dropped only when brand logos existed; otherwise the other logo sprites
		// stay referenced.
		if (brandLogos != null) {
			for (int i = 0; i < brandLogos.length; i++) {
				brandLogos[i] = null;
			}
			logoImage = null;
			gluLogo = null;
			bitmapLogo = null;
		}
	}

	private void drawLogoFrame(Graphics g) {
		setColor(g, 0);
		g.fillRect(0, 0, 240, 320);
		// 120 and 160 are the centre of the 240 by 320 screen that every draw routine assumes.
		logoImage.draw(g, 120 - (logoImage.width >> 1), 160 - (logoImage.height >> 1));
	}


	/**
	 * Enters the title menu state with scroll animation for credits text.
	 */
	private void enterTitleMenu() {
		splashImage = null;
		showLoadingOverlay();
		loadIntroImages();
		frameTimer = 0;
		// Credits are wrapped to 216 pixels, which leaves a 12 pixel margin on each side.
		wrappedLines = wrapText(GameMidlet.getString(41), 216, GameScreen.smallFont);
		highlightColor = 0;
		flashColor = 16777215;
		flashIndex = -1;
		// Starting at 320 places the first line just below the screen, so it scrolls in from the
		// bottom.
		scrollY = 320;
		scrollStep = 1;
		// Builds the menus and loads their images now. The state it sets is then replaced by 5 so
		// the intro plays first, and selectShown is cleared so the select tooltip stays hidden.
		showMenu(false);
		selectShown = false;
		state = 5;
		clearKeys();
		hideOverlay();
	}

	public final void loadIntroImages() {
		selectResourceFile("/res_0.bin");
		if (introImage == null) {
			introImage = new Sprite("introImg.png");
		}
		if (menuLogo == null) {
			menuLogo = new Sprite("menuLogo.png");
		}
		closeResource(false);
	}

	private void releaseMenuImages() {
		menuLogo = null;
		introImage = null;
	}

	/**
	 * Updates the scrolling intro credits, skipping on action key press.
	 */
	private void updateIntro() {
		// Bit 128 is the select soft key (after any left-handed swap); it skips the intro, and
		// showMenu sets state 3.
		if (consumeKey(128)) {
			showMenu(false);
			introImage = null;
			return;
		}

		scrollY -= scrollStep;

		// Fires once the last line's y reaches the bottom of the intro image. It is an equality
		// test, so it needs scrollY to land exactly on that value, which a step of 1 guarantees.
		// Example: image height 100, baseline 12, gap 2 and 10 lines give a target of -52, which
		// takes 372 frames from 320.
		if (state == 5 && scrollY == introImage.height - GameScreen.textBaseline - wrappedLines.length * (GameScreen.textBaseline + lineGap)) {
			state = 6;
			frameTimer = frameCount;
			return;
		}

		// Plays a fixed sequence by frames since state 6 began: white flashes at 0, 2, 4, 6 and 8,
		// and the menu shown at 5 and 7. Offsets 1 and 3 draw neither. Offset 9 is the first to
		// reach the final branch and open the menu.
		if (state == 6) {
			flashing = false;
			showHint = false;

			if (frameCount - frameTimer <= 0) {
				flashing = true;
			} else if (frameCount - frameTimer == 2) {
				flashing = true;
			} else if (frameCount - frameTimer == 4) {
				flashing = true;
			} else if (frameCount - frameTimer == 5) {
				showHint = true;
			} else if (frameCount - frameTimer == 6) {
				flashing = true;
			} else if (frameCount - frameTimer == 7) {
				showHint = true;
			} else if (frameCount - frameTimer == 8) {
				flashing = true;
			} else if (frameCount - frameTimer >= 5) {
				wrappedLines = null;
				showMenu(false);
				introImage = null;
			}
		}
	}

	/**
	 * Draws the intro credits screen with scrolling text, logo, and flash transitions.
	 */
	private void drawIntro(Graphics g) {
		try {
			setColor(g, 0);
			g.fillRect(0, 0, 240, 320);

			if (state == 5) {
				g.setFont(GameScreen.smallFont);
				int scroll = scrollY;

				for (int i = 0; i < wrappedLines.length; i++) {
					// A line is drawn only between the bottom of the intro image and the bottom of
					// the screen.
					if (scroll + i * (GameScreen.textBaseline + lineGap) > introImage.height - GameScreen.textBaseline && scroll + i * (GameScreen.textBaseline + lineGap) <= 320 - GameScreen.textBaseline) {
						// A line entering the bottom band becomes the fading-in line, but only
						// when no other line is fading in.
						if (scroll + i * (GameScreen.textBaseline + lineGap) > 320 - (GameScreen.textBaseline + lineGap) && scroll + i * (GameScreen.textBaseline + lineGap) <= 320 && highlightIndex != i && highlightIndex == -1) {
							highlightIndex = i;
							highlightColor = 0;
						} else if (scroll + i * (GameScreen.textBaseline + lineGap) > introImage.height - GameScreen.textBaseline && scroll + i * (GameScreen.textBaseline + lineGap) <= introImage.height + (GameScreen.textBaseline >> 1) && flashIndex != i) {
							flashIndex = i;
							flashColor = 16777215;
						}

						if (i == highlightIndex) {
							// Steps up by a fixed amount per frame, so the fade from black to
							// white takes about 11 frames. Clamping on overflow or a negative
							// value ends the fade at white.
							highlightColor += 1579032;
							setColor(g, highlightColor);
							if (highlightColor >= 16777215 || highlightColor < 0) {
								setColor(g, 16777215);
								highlightColor = 16777215;
								highlightIndex = -1;
							}
						} else if (i == flashIndex) {
							flashColor -= 1579032;
							setColor(g, flashColor);
							if (flashColor <= 0) {
								setColor(g, 0);
								flashColor = 16777215;
								// Blanking the text stops a faded line from being drawn again
								// while it keeps scrolling.
								wrappedLines[i] = "";
							}
						} else {
							setColor(g, 16777215);
						}

						g.drawString(wrappedLines[i], 120, scroll + i * (GameScreen.textBaseline + lineGap), Graphics.TOP | Graphics.HCENTER);
					}
				}

				// Bit 2 of the frame counter blinks the arrow, four frames on and four off. It is
				// placed on the side of the skip soft key.
				if ((frameCount & 4) != 0) {
					drawArrow(g, leftHanded ? 232 : 5, 306, 8, 1);
				}
			}

			drawHeader(g);

			if (state == 6) {
				if (showHint) {
					drawMenu(g);
				}
				if (flashing) {
					setColor(g, 16777215);
					g.fillRect(0, 0, 240, 320);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the header area with the appropriate logo image.
	 */
	private void drawHeader(Graphics g) {
		// Menu and name-entry screens clear the whole screen first, because they draw only the
		// menu logo and text over it.
		if (state == 3 || state == 7) {
			setColor(g, 0);
			g.fillRect(0, 0, 240, 320);
		}

		// During the intro, the intro image is drawn until state 6 shows the menu hint, which
		// switches the header to the menu logo.
		if (state != 3 && state != 7 && (state != 6 || !showHint)) {
			if (state != 3) {
				introImage.draw(g, 120 - (introImage.width >> 1), 0);
			}
		} else {
			menuLogo.draw(g, 120 - (menuLogo.width >> 1), 0);
		}
	}

	private void showSplash() {
		selectResourceFile("/res_0.bin");
		splashImage = new Sprite("splash.png");
		frameTimer = 0;
		// Track 0 starts on the next frame through the music check in updateFrame.
		musicTrack = 0;
		state = 2;
		closeResource(false);
		clearKeys();
	}

	private void updateSplash() {
		if (consumeAnyKey()) {
			releaseLogos();
			enterTitleMenu();
		}
	}

	private void drawSplashScreen(Graphics g) {
		setColor(g, 0);
		g.fillRect(0, 0, 240, 320);
		splashImage.draw(g, 120 - (splashImage.width >> 1), 160 - (splashImage.height >> 1));
		// The prompt blinks with bit 2 of frameCount, like the intro arrow.
		if ((frameCount & 4) != 0) {
			drawShadowText(g, GameMidlet.getString(36), 120, 320 - (GameScreen.textBaseline << 1), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Opens or creates the game screen. If a saved state should be loaded, restores from slot data.
	 */
	private void openGame(boolean resumeSaved) {
		// Resuming from the pause menu passes false, which keeps the existing game and only
		// switches state back to 4.
		if (gameScreen != null && !resumeSaved) {
			state = 4;
			backShown = true;
		} else {
			showLoadingOverlay();
			splashImage = null;
			frameTimer = 0;
			gameScreen = null;
			gameScreen = new GameScreen2(this, loadRequested);
			showLoadingOverlay();
			if (loadRequested) {
				showLoadingOverlay();
				// The slot's level and both players are restored. The first stored value is passed
				// to the Entity constructor and the whole array then goes to restore. Old players
				// are released first.
				gameScreen.level = (byte)slotLevels[selectedSlot];
				if (gameScreen.playerA != null) {
					Entity.release(gameScreen.playerA);
				}

				gameScreen.playerA = new Entity(slotDataA[selectedSlot][0], null, null);

				gameScreen.playerA.restore(slotDataA[selectedSlot]);
				if (gameScreen.playerB != null) {
					Entity.release(gameScreen.playerB);
				}

				gameScreen.playerB = new Entity(slotDataB[selectedSlot][0], null, null);
				gameScreen.playerB.restore(slotDataB[selectedSlot]);
				gameScreen.loadPanelImage();
				// Cleared so the next openGame does not load the slot again.
				loadRequested = false;
			}

			state = 4;
			hideOverlay();
		}
	}

	/**
	 * Called by the game when it ends, before it opens the menu or name entry: reloads the title
	 * images that opening the game released. The game screen stays, since showMenu reads its step.
	 */
	public final void endGame() {
		loadIntroImages();
	}

	private void updateGame() {
		gameScreen.update(keyState);
	}

	private void drawGame(Graphics g) {
		gameScreen.paint(g);
	}

	/**
	 * Initializes the high-score name entry screen.
	 */
	public final void startNameEntry() {
		loadMenuImages();
		state = 7;
		// Built once: a title line, an empty spacer row and the editable name row. drawMenu draws
		// the last row as letter cells while state is 7.
		if (nameEntryItems == null) {
			nameEntryItems = new String[3];
			nameEntryItems[0] = GameMidlet.getString(28);
			nameEntryItems[1] = "";
			nameEntryItems[2] = lastName;
		}

		// The top is computed before setMenu, which pushes the current menu so Back can return to
		// it.
		menuTopY = menuStartY + (menuBorderImages[0].height + lineHeight << 1);
		setMenu(nameEntryItems, -1);
		backShown = false;
		// The name is edited in place as characters; cursorPos walks across them.
		nameChars = lastName.toCharArray();
		cursorPos = 0;
		fadeStepA = 1182471;
		fadeStepB = 1245188;
		clearKeys();
	}

	/**
	 * Updates the name entry screen: letter cycling, cursor movement, and confirm.
	 */
	private void updateNameEntry() {
		String prevName = new String(nameChars);

		// Up key: decrement letter (Z..A, then 9..0, then space)
		if (!transitioning && consumeKey(2)) {
			if (nameChars[cursorPos] == ' ') {
				nameChars[cursorPos] = 'Z';
			} else {
				--nameChars[cursorPos];
			}

			// Going down from 'A' gives '@', which lies between '9' and 'A', so it becomes '9';
			// going down from '0' gives '/', which is below '0', so it becomes a space.
			if (nameChars[cursorPos] < 'A' && nameChars[cursorPos] > '9') {
				nameChars[cursorPos] = '9';
			}

			if (nameChars[cursorPos] < '0') {
				nameChars[cursorPos] = ' ';
			}
		} else if (!transitioning && consumeKey(4)) {
			// Down: increment letter (0-9, A-Z, then space)
			if (nameChars[cursorPos] == ' ') {
				nameChars[cursorPos] = '0';
			} else {
				nameChars[cursorPos]++;
			}

			// Going up from 'Z' wraps to a space, and '9' plus one lands in the gap and jumps to
			// 'A'. The cycle is space, 0-9, A-Z.
			if (nameChars[cursorPos] > 'Z') {
				nameChars[cursorPos] = ' ';
			}

			if (nameChars[cursorPos] > '9' && nameChars[cursorPos] < 'A') {
				nameChars[cursorPos] = 'A';
			}
		}

		if (!transitioning && consumeKey(8)) {
			if (cursorPos > 0) {
				cursorPos--;
			}
		} else if (!transitioning && consumeKey(16)) {
			if (cursorPos < 4) {
				cursorPos++;
			}
		} else if (consumeKey(64) || selectShown && consumeKey(128)) {
			if (!transitioning) {
				transitioning = true;
				fadeStepA = 1182471;
				fadeStepB = 1245188;
			} else if (fadePhase < 2) {
				fadeLevelA = 0;
				fadeLevelB = 0;
				fadeStepA = 1118481;
				fadeStepB = 1118481;
				fadePhase = 1;
			}
		}

		if (!prevName.equals(new String(nameChars))) {
			nameEntryItems[nameEntryItems.length - 1] = new String(nameChars);
		}

		if (transitioning) {
			if (fadePhase == 0) {
				if (inMessageMode) {
					messageColor += 1118481;
					if (messageColor >= 16777215) {
						messageColor = 16777215;
					}

					if (messageColor == 16777215) {
						fadePhase++;
						messageColor = 16777215;
						return;
					}
				} else {
					// Phase 0 raises both tones to white. From the resting colours this takes
					// about 11 frames at these steps.
					fadeLevelA += fadeStepA;
					if (fadeLevelA >= 16777215) {
						fadeLevelA = 16777215;
					}

					fadeLevelB += fadeStepB;
					if (fadeLevelB >= 16777215) {
						fadeLevelB = 16777215;
					}

					if (fadeLevelA == 16777215 && fadeLevelB == 16777215) {
						fadePhase++;
						fadeLevelA = 16777215;
						fadeLevelB = 16777215;
						fadeStepA = 1118481;
						fadeStepB = 1118481;
						return;
					}
				}
			} else if (fadePhase == 1) {
				if (inMessageMode) {
					messageColor -= 1118481;
					if (messageColor <= 0) {
						messageColor = 0;
					}

					if (messageColor == 0) {
						onMenuSelect(null);
						inMessageMode = false;
						fadeStepA = 1118481;
						fadeStepB = 1118481;
						fadePhase++;
						return;
					}
				} else {
					fadeLevelA -= fadeStepA;
					if (fadeLevelA <= 0) {
						fadeLevelA = 0;
					}

					fadeLevelB -= fadeStepB;
					if (fadeLevelB <= 0) {
						fadeLevelB = 0;
					}

					// The text is fully black here, so the screen can switch content with nothing
					// visible in between.
					if (fadeLevelA == 0 && fadeLevelB == 0) {
						showLoadingOverlay();
						int i = 0;
						enteredName = new String(nameChars);

						// Finds the first entry that lastScore strictly beats, so ties rank below
						// older scores. With [500, 300, 100, 0, ...] and 300, it inserts at index
						// 2 and shifts the rest down, dropping the last entry.
						while (i < highScoreNames.length) {
							if (lastScore <= highScores[i]) {
								i++;
								continue;
							}

							for (int j = highScoreNames.length - 2; j >= i; j--) {
								highScoreNames[j + 1] = highScoreNames[j];
								highScores[j + 1] = highScores[j];
							}

							highScores[i] = lastScore;
							highScoreNames[i] = lastName = enteredName;
							break;
						}

						// Records are saved even when no entry was inserted; slots are left
						// unwritten.
						saveRecords("MS_CHAOSENGINE", false);
						showMenu(false);
						setMenu(mainMenuItems, -2);
						StringBuffer buf = new StringBuffer();

						for (int j = 0; j < 10; j++) {
							buf.append((j + 1) + ". " + highScoreNames[j] + ": " + highScores[j] + "\n");
						}

						setMessage(buf.toString());
						setMenu(emptyItems, -1);
						titleText = GameMidlet.getString(24);
						// With upload on, a text page asks whether to submit. Without it, the
						// local table is shown as a message page.
						if (uploadEnabled) {
							if (highscoreItems == null) {
								highscoreItems = wrapText(GameMidlet.getString(26), 238, GameScreen.smallFont);
							}

							setMenu(highscoreItems, -1);
							inSubmenu = true;
						} else {
							inMessageMode = true;
						}

						hideOverlay();
						fadePhase++;
						return;
					}
				}
			} else if (fadePhase == 2) {
				if (inMessageMode) {
					messageColor += 1118481;
					if (messageColor >= 16777215) {
						messageColor = 16777215;
					}

					if (messageColor == 16777215) {
						fadePhase = 0;
						transitioning = false;
						clearKeys();
						return;
					}
				} else {
					// Phase 2 fades back up to the resting colours. From black at 1118481 per
					// frame this takes 5 frames for the first tone and 9 for the second, clamped
					// at the end.
					fadeLevelA += fadeStepA;
					if (fadeLevelA >= 4755632) {
						fadeLevelA = 4755632;
					}

					fadeLevelB += fadeStepB;
					if (fadeLevelB >= 9501912) {
						fadeLevelB = 9501912;
					}

					if (fadeLevelA == 4755632 && fadeLevelB == 9501912) {
						fadePhase = 0;
						transitioning = false;
						clearKeys();
					}
				}
			}
		}

	}

	/**
	 * Displays the main menu or in-game pause menu with fade transitions.
	 */
	public final void showMenu(boolean drawOverGame) {
		loadMenuImages();
		// Tooltips sit half a tooltip width in from each edge, 1 pixel above the bottom.
		leftArrowX = tooltipBase.width >> 1;
		rightArrowX = 240 - tooltipBase.width - (tooltipBase.width >> 1);
		tooltipY = 320 - tooltipBase.height - 1;
		selectShown = true;
		frameTimer = 0;
		if (mainMenuItems == null) {
			mainMenuItems = new String[6];
			mainMenuItems[0] = GameMidlet.getString(1);
			mainMenuItems[1] = GameMidlet.getString(3);
			mainMenuItems[2] = GameMidlet.getString(4);
			toggleItems = new String[2];
			// The sound and effects toggles live in their own submenu, with labels built from
			// string 17 or 18 and an on or off string.
			toggleItems[0] = GameMidlet.getFormatted(17, new String[]{soundOn ? GameMidlet.getString(19) : GameMidlet.getString(20)});
			toggleItems[1] = GameMidlet.getFormatted(18, new String[]{effectsOn ? GameMidlet.getString(19) : GameMidlet.getString(20)});
			mainMenuItems[3] = GameMidlet.getString(2);
			mainMenuItems[4] = GameMidlet.getString(5);
			mainMenuItems[5] = GameMidlet.getString(6);
			titleText = GameMidlet.getString(0);
		}

		if (!drawOverGame) {
			// The menu resets to root unless the game screen reports step 8.
			if (gameScreen == null || gameScreen.subStage != 8) {
				setMenu(mainMenuItems, -2);
			}

			// The title layout starts just below the menu logo, with the list two border heights
			// and two line heights lower.
			menuStartY = menuLogo.height + 2;
			menuTopY = menuStartY + (menuBorderImages[0].height + lineHeight << 1);
			inGameLayout = false;
			musicTrack = 0;
		} else {
			if (pauseMenuItems == null) {
				pauseMenuItems = new String[3];
				pauseMenuItems[0] = GameMidlet.getString(2);
				pauseMenuItems[1] = GameMidlet.getString(4);
				pauseMenuItems[2] = GameMidlet.getString(22);
			}

			setMenu(pauseMenuItems, -2);
			// The pause box holds four rows, the title row, two borders and two scroll arrows. It
			// is centred vertically on 160.
			menuBlockHeight = 4 * lineHeight + (menuBorderImages[0].height << 1) + (lineHeight << 1) + (menuArrows[0].height << 1);
			menuStartY = 160 - (menuBlockHeight >> 1) + 2;
			menuTopY = menuStartY + (menuBorderImages[0].height + lineHeight << 1);
			inGameLayout = true;
			backShown = true;
		}

		// Name entry calls this from inside its fade with the levels at black. Skipping the reset
		// lets phase 2 fade up from there instead of jumping to the resting colours.
		if (state != 7) {
			fadeLevelA = 4755632;
			fadeLevelB = 9501912;
			fadeStepA = 1182471;
			fadeStepB = 1245188;
		}

		state = 3;
		clearKeys();
	}

	private void loadMenuImages() {
		selectResourceFile("/res_0.bin");
		if (menuArrows == null) {
			Sprite arrowSheet = new Sprite("menuArrows.png");
			// Each sheet holds two frames side by side and is split into halves; tooltips.png is
			// cut into 8 by 8 cells.
			menuArrows = arrowSheet.split(arrowSheet.width >> 1, arrowSheet.height);
		}

		if (selectionArrows == null) {
			Sprite selArrowSheet = new Sprite("menuSelectionArrows.png");
			selectionArrows = selArrowSheet.split(selArrowSheet.width >> 1, selArrowSheet.height);
		}

		if (selectaImage == null) {
			selectaImage = new Sprite("selecta.png");
			selectaRedImage = new Sprite("selectaRed.png");
			tooltipBase = new Sprite("tooltipBase.png");
			tooltipIcons = new Sprite("tooltips.png").split(8, 8);
		}

		closeResource(false);
	}

	private void updateMenu() {
		if (!transitioning && inSubmenu) {
			// On a text-page submenu the timers restart at 4 each time they run out, so both
			// tooltips blink while idle.
			if (leftHighlightTimer <= 0) {
				leftHighlightTimer = 4;
			}

			if (rightHighlightTimer <= 0) {
				rightHighlightTimer = 4;
			}
		}

		// Only on a message page titled with string 5, or string 12 during a game, does the key
		// sequence below count.
		if (currentMenu == emptyItems && (titleText.equals(GameMidlet.getString(5)) || gameScreen != null && titleText.equals(GameMidlet.getString(12)))) {
			int stepBefore = cheatStep;

			// The sequence is key masks 2048, 8, 16, 2048, 16, 1024. Completing it toggles a debug
			// flag on the string-5 page and cheatEnabled on the string-12 page.
			if (cheatStep == 0 && consumeKey(2048)) {
				cheatStep++;
			} else if (cheatStep == 1 && consumeKey(8)) {
				cheatStep++;
			} else if (cheatStep == 2 && consumeKey(16)) {
				cheatStep++;
			} else if (cheatStep == 3 && consumeKey(2048)) {
				cheatStep++;
			} else if (cheatStep == 4 && consumeKey(16)) {
				cheatStep++;
			} else if (cheatStep == 5 && consumeKey(1024)) {
				cheatStep = 0;
				if (titleText.equals(GameMidlet.getString(5))) {
					GameScreen2.levelSelect = !GameScreen2.levelSelect;
				} else {
					cheatEnabled = !cheatEnabled;
				}

				rightHighlightTimer = 4;
			}

			// A press that did not advance the sequence resets it. After a successful step
			// consumeKey has already cleared the bits, so this never fires for a correct key.
			if (keyPressedBits != 0 && stepBefore > 0 && cheatStep == stepBefore) {
				cheatStep = 0;
			}

			if (cheatEnabled && gameScreen != null && titleText.equals(GameMidlet.getString(12))) {
				// While enabled, these keys add a life or 200 points to the left or right player.
				if (consumeKey(512)) {
					gameScreen.playerA.lives++;
					rightHighlightTimer = 4;
				}

				if (consumeKey(2048)) {
					gameScreen.playerA.score += 200;
					rightHighlightTimer = 4;
				}

				if (consumeKey(1024)) {
					gameScreen.playerB.lives++;
					rightHighlightTimer = 4;
				}

				if (consumeKey(4096)) {
					gameScreen.playerB.score += 200;
					rightHighlightTimer = 4;
				}
			}
		}

		// Message pages cannot select, so the select tooltip is hidden.
		if (inMessageMode && selectShown) {
			selectShown = false;
		}

		// Up and down scroll a message page by lines or a text submenu by rows. Otherwise they
		// move the selection and shift the window when it leaves the view.
		if (!transitioning && consumeKey(2)) {
			if (inMessageMode) {
				if (messageScroll > 0) {
					messageScroll--;
				}
			} else if (inSubmenu) {
				if (firstVisibleIndex > 0) {
					firstVisibleIndex--;
				}
			} else if (selectedIndex > 0) {
				selectedIndex--;
				if (selectedIndex < firstVisibleIndex) {
					firstVisibleIndex--;
				}
			}
		} else if (!transitioning && consumeKey(4)) {
			if (inMessageMode) {
				if (messageScroll < wrappedMessageLines.length - visibleLines) {
					messageScroll++;
				}
			} else if (inSubmenu) {
				if (firstVisibleIndex < currentMenu.length - 4) {
					firstVisibleIndex++;
				}
			} else if (selectedIndex < currentMenu.length - 1) {
				selectedIndex++;
				// Example: with 4 visible, the window at 0 and index 3 selected, pressing down
				// gives 4, and 4 - 0 >= 4 moves the window to 1.
				if (selectedIndex - firstVisibleIndex >= visibleCount) {
					firstVisibleIndex++;
				}
			}
		} else if (!inMessageMode && (consumeKey(64) || selectShown && consumeKey(128))) {
			if (!transitioning) {
				transitioning = true;
				fadeStepA = 1182471;
				fadeStepB = 1245188;
			} else if (fadePhase < 2) {
				fadeLevelA = 0;
				fadeLevelB = 0;
				fadeStepA = 1118481;
				fadeStepB = 1118481;
				fadePhase = 1;
			}
		} else if (backShown && consumeKey(256)) {
			if (!transitioning) {
				if (!returningToMenu && (menuDepth > 0 || inGameLayout)) {
					returningToMenu = true;
					transitioning = true;
					fadeStepA = 1182471;
					fadeStepB = 1245188;
				}
			} else if (fadePhase < 2) {
				fadeLevelA = 0;
				fadeLevelB = 0;
				fadeStepA = 1118481;
				fadeStepB = 1118481;
				fadePhase = 1;
			}
		}

		if (transitioning) {
			if (fadePhase == 0) {
				if (inMessageMode) {
					messageColor += 1118481;
					if (messageColor >= 16777215) {
						messageColor = 16777215;
					}

					if (messageColor == 16777215) {
						fadePhase++;
						messageColor = 16777215;
						return;
					}
				} else {
					// Phase 0 steps both tones up to white at the select steps. Phases 1 and 2
					// then use 1118481, which reaches 0 from white in exactly 15 frames.
					fadeLevelA += fadeStepA;
					if (fadeLevelA >= 16777215) {
						fadeLevelA = 16777215;
					}

					fadeLevelB += fadeStepB;
					if (fadeLevelB >= 16777215) {
						fadeLevelB = 16777215;
					}

					if (fadeLevelA == 16777215 && fadeLevelB == 16777215) {
						fadePhase++;
						fadeLevelA = 16777215;
						fadeLevelB = 16777215;
						fadeStepA = 1118481;
						fadeStepB = 1118481;
						return;
					}
				}
			} else if (fadePhase == 1) {
				if (inMessageMode) {
					messageColor -= 1118481;
					if (messageColor <= 0) {
						messageColor = 0;
					}

					if (messageColor == 0) {
						onMenuSelect(null);
						inMessageMode = false;
						fadeStepA = 1118481;
						fadeStepB = 1118481;
						fadePhase++;
						return;
					}
				} else {
					fadeLevelA -= fadeStepA;
					if (fadeLevelA <= 0) {
						fadeLevelA = 0;
					}

					fadeLevelB -= fadeStepB;
					if (fadeLevelB <= 0) {
						fadeLevelB = 0;
					}

					if (fadeLevelA == 0 && fadeLevelB == 0) {
						if (!returningToMenu) {
							// The label of the selected row is passed while going forward; going
							// back passes null, because onMenuSelect then only pops the stack.
							onMenuSelect(currentMenu[selectedIndex]);
						} else {
							onMenuSelect(null);
						}

						fadePhase++;
						return;
					}
				}
			} else if (fadePhase == 2) {
				if (inMessageMode) {
					messageColor += 1118481;
					if (messageColor >= 16777215) {
						messageColor = 16777215;
					}

					if (messageColor == 16777215) {
						fadePhase = 0;
						transitioning = false;
						clearKeys();
						return;
					}
				} else {
					fadeLevelA += fadeStepA;
					if (fadeLevelA >= 4755632) {
						fadeLevelA = 4755632;
					}

					fadeLevelB += fadeStepB;
					if (fadeLevelB >= 9501912) {
						fadeLevelB = 9501912;
					}

					if (fadeLevelA == 4755632 && fadeLevelB == 9501912) {
						fadePhase = 0;
						transitioning = false;
						clearKeys();
					}
				}
			}
		}

	}

	private void drawMenu(Graphics g) {
		g.setFont(GameScreen.smallFont);

		if (!inGameLayout) {
			if (state == 3 || state == 7) {
				drawHeader(g);
			}
		} else {
			// The pause menu is drawn over the current game frame, with a black box just larger
			// than the menu block behind it.
			drawGame(g);
			setColor(g, 0);
			g.fillRect(0, 160 - (menuBlockHeight >> 1) - 3, 240, menuBlockHeight + 6);
		}

		drawTitledImage(g, titleText, menuStartY);

		if (!transitioning && (!inMessageMode && firstVisibleIndex > 0 || inMessageMode && messageScroll > 0)) {
			menuArrows[0].draw(g, 120 - (menuArrows[0].width >> 1), menuStartY + (menuBorderImages[0].height << 1) + lineHeight + (lineHeight >> 1) - (menuArrows[0].height >> 1));
		}

		// The down arrow appears while rows or lines remain below the view. Its y uses the message
		// line spacing or the row spacing plus 3 to match the drawn content.
		if (!transitioning && (!inMessageMode && firstVisibleIndex < currentMenu.length - visibleCount || inMessageMode && messageScroll < wrappedMessageLines.length - visibleLines)) {
			int rows = inMessageMode ? visibleLines + 1 : visibleCount;
			int step = inMessageMode ? Offsets.textPadding : lineHeight + 3;
			int half = GameScreen.textBaseline >> 1;
			menuArrows[1].draw(g, 120 - (menuArrows[0].width >> 1), menuStartY + (menuBorderImages[0].height << 1) + lineHeight + 3 + rows * step + half);
		}

		int index;

		if (!inMessageMode) {
			index = firstVisibleIndex;

			for (int i = 0; i < visibleCount; i++) {
				int width = GameScreen.smallFont.stringWidth(currentMenu[index]);
				int y = menuTopY + i * lineHeight;

				if (state == 7 && index == currentMenu.length - 1) {
					// The name row is 100 pixels wide starting at x = 70, split into one cell per
					// character (20 pixels for 5 characters). Arrows at 63 and 175 flank it.
					int x = 70;
					int cellWidth = 100 / nameChars.length;

					if (!transitioning) {
						drawArrow(g, 63, y + (GameScreen.textBaseline >> 1) - 3, 6, 3);
						drawArrow(g, 175, y + (GameScreen.textBaseline >> 1) - 3, 6, 1);
					}

					for (int j = 0; j < nameChars.length; j++) {
						int offset;

						if (!transitioning && j == cursorPos) {
							drawArrow(g, x + (cellWidth >> 1) - 3 - 1, y - 5, 6, 0);
							drawArrow(g, x + (cellWidth >> 1) - 3 - 1, y + GameScreen.textBaseline + 2, 6, 2);
						}

						int charWidth = GameScreen.smallFont.stringWidth(nameChars[j] + "");
						offset = cellWidth - charWidth >> 1;
						int drawX = x + offset;

						drawClippedText(g, nameChars[j] + "", drawX, y, lineHeight, fadeLevelA, fadeLevelB, Graphics.TOP | Graphics.LEFT);
						// This advance always comes to x plus cellWidth. Example: cell 20 and char
						// 8 give offset 6 and drawX 76, so the next cell starts at 90.
						x = drawX + charWidth
								+ (offset + charWidth < cellWidth ? cellWidth - (offset + charWidth) : 0);
					}
				} else {
					drawClippedText(g, currentMenu[index], 120, y, lineHeight, fadeLevelA, fadeLevelB, Graphics.TOP | Graphics.HCENTER);
				}

				// Selection arrows hug the item's measured width, 2 pixels out on each side. They
				// are hidden for single-item menus, name entry and text submenus.
				if (index == selectedIndex && !transitioning && currentMenu.length > 1 && state != 7 && !inSubmenu) {
					selectionArrows[0].draw(g, 120 - (width >> 1) - 2 - selectionArrows[0].width, y + (GameScreen.textBaseline >> 1) - (selectionArrows[0].height >> 1) + 1);
					selectionArrows[1].draw(g, 120 + (width >> 1) + 2, y + (GameScreen.textBaseline >> 1) - (selectionArrows[1].height >> 1) + 1);
				}

				++index;
			}
		} else {
			setColor(g, messageColor);
			g.setFont(GameScreen.smallFont);
			index = messageScroll;
			int lineY = menuStartY + (menuBorderImages[0].height << 1) + lineHeight + 3;

			for (int line = 0; line < visibleLines; line++) {
				// The position is incremented before drawing, so the first line sits one padding
				// below the start.
				g.drawString(wrappedMessageLines[index], 120, lineY += Offsets.textPadding, Graphics.TOP | Graphics.HCENTER);
				index++;
			}
		}

	}

	public static void drawButton(Graphics g, int x, int y, int w, int h, boolean pressed) {
		// Draws a bevelled bar: the lower edges, top highlight, fill and sides each get their own
		// colour, all swapped for the pressed look.
		setColor(g, pressed ? 16384 : 2166821);
		g.drawLine(x, y + h, x + w - 1, y + h);
		g.drawLine(x + 1, y + h + 1, x + w - 2, y + h + 1);
		setColor(g, pressed ? 7618304 : 16384);
		g.drawLine(x + 1, y, x + (w - 2), y);
		setColor(g, pressed ? 13470464 : 4612381);
		g.drawLine(x + 2, y, x + (w - 3), y);
		g.drawLine(x + 1, y + 1, x + (w - 2), y + 1);
		setColor(g, 11628800);
		setColor(g, pressed ? 11628800 : 3888640);
		g.fillRect(x + 1, y + 2, w - 2, h - 3);
		g.drawLine(x + 2, y + 1, x + (w - 3), y + 1);
		setColor(g, 0);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + 1, y + h, x + w - 2, y + h);
		setColor(g, pressed ? 7618304 : 16384);
		g.drawLine(x, y + 1, x, y + h - 2);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
		g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
	}

	/**
	 * Draws a white triangular arrow indicator in the given direction.
	 * direction 0=up, 1=right, 2=down, 3=left
	 */
	public static void drawArrow(Graphics g, int x, int y, int size, int direction) {
		int length = size;
		int halfHeight = (size >> 1) + 1;
		int lineX = x;
		int lineY = y;

		setColor(g, 16777215);

		if (direction == 0) {
			int rowY = lineY + halfHeight;

			for (int line = 0; line < halfHeight; line++) {
				g.drawLine(lineX, rowY, lineX + length, rowY);
				rowY--;
				lineX++;
				length -= 2;
				if (length < 0) {
					length = 1;
				}
			}
		} else if (direction == 1) {
			// Horizontal directions draw vertical lines instead and stop once the length would go
			// negative. With size 8 that gives lengths 8, 6, 4, 2 and 0, five columns.
			for (int col = 0; col < size; col++) {
				g.drawLine(lineX, lineY, lineX, lineY + length);
				lineY++;
				lineX++;
				length -= 2;
				if (length < 0) {
					break;
				}
			}
		} else if (direction == 2) {
			for (int row = 0; row < halfHeight; row++) {
				g.drawLine(lineX, lineY, lineX + length, lineY);
				lineY++;
				lineX++;
				length -= 2;
				if (length < 0) {
					length = 1;
				}
			}
		} else if (direction == 3) {
			for (int col = 0; col < size; col++) {
				g.drawLine(lineX, lineY, lineX, lineY + length);
				lineY++;
				lineX--;
				length -= 2;
				if (length < 0) {
					break;
				}
			}
		}

	}

	/**
	 * Sets the current menu array. When selection == -1 (push), saves current state
	 * and transitions to the submenu. When selection == -2 (root), resets.
	 */
	private void setMenu(String[] items, int selection) {
		// Push: save the current selection and title before currentMenu is replaced. A submenu not
		// named below is titled with the label chosen to open it.
		if (selection == -1) {
			menuSelectedHistory[menuDepth] = selectedIndex;
			titleHistory[menuDepth] = titleText;
			if (items == nameEntryItems) {
				titleText = GameMidlet.getString(28);
			} else if (items == mainMenuItems) {
				titleText = GameMidlet.getString(0);
			} else if (items == highscoreItems) {
				titleText = GameMidlet.getString(30);
			} else if (items == pauseMenuItems) {
				titleText = GameMidlet.getString(21);
			} else {
				titleText = currentMenu[selectedIndex];
			}

			menuHistory[menuDepth++] = currentMenu;
			selectedIndex = 0;
			// A pushed menu always has a parent, so Back and its tooltip are enabled.
			backShown = true;
		} else if (selection == -2) {
			menuDepth = 0;
			selectedIndex = 0;
			backShown = false;
			inSubmenu = false;
			if (items == pauseMenuItems) {
				titleText = GameMidlet.getString(21);
			} else {
				titleText = GameMidlet.getString(0);
			}

			titleHistory[0] = titleText;
		} else {
			// Pop: callers decrement menuDepth before calling, so the title comes from the level
			// being returned to.
			selectedIndex = selection;
			titleText = titleHistory[menuDepth];
		}

		currentMenu = items;
		if (currentMenu == mainMenuItems) {
			backShown = false;
		}

		visibleCount = Math.min(currentMenu.length, 4);
		// Scrolls so the restored selection is the last visible row. Example: selection 5 with 4
		// visible gives a first row of 2.
		firstVisibleIndex = selectedIndex < visibleCount ? 0 : selectedIndex + 1 - visibleCount;
	}

	/**
	 * Handles menu item selection. Processes return-to-parent, or dispatches
	 * based on the selected menu label.
	 */
	private void onMenuSelect(String label) {
		int i;

		if (returningToMenu) {
			// Back from the root of the pause menu resumes the game instead of popping.
			if (gameScreen != null && inGameLayout && menuDepth <= 0) {
				openGame(false);
				inGameLayout = false;
			} else {
				setMenu(menuHistory[--menuDepth], menuSelectedHistory[menuDepth]);
				// Message pages are marked by the shared emptyItems array, so returning to one
				// switches message mode back on.
				if (currentMenu == emptyItems) {
					inMessageMode = true;
				} else {
					inMessageMode = false;
				}

				if (inMessageMode) {
					selectShown = false;
					backShown = true;
				} else {
					selectShown = true;
				}
			}

			returningToMenu = false;
			inSubmenu = false;
		} else {
			// Menus are told apart by array identity, and root items by comparing labels to
			// string-table entries.
			if (currentMenu == mainMenuItems || currentMenu == toggleItems || currentMenu == pauseMenuItems) {
				if (label.equals(GameMidlet.getString(1))) {
					if (recordsMenuItems == null) {
						recordsMenuItems = new String[2];
						recordsMenuItems[0] = GameMidlet.getString(7);
						recordsMenuItems[1] = GameMidlet.getString(8);
					}

					setMenu(recordsMenuItems, -1);
				} else if (label.equals(GameMidlet.getString(6))) {
					if (quitMenuItems == null) {
						quitMenuItems = wrapText(GameMidlet.getString(16), 238, GameScreen.smallFont);
					}

					setMenu(quitMenuItems, -1);
					inSubmenu = true;
				} else if (label.equals(GameMidlet.getString(22))) {
					if (gameMenuItems == null) {
						gameMenuItems = wrapText(GameMidlet.getString(16), menuBorderImages[0].width, GameScreen.smallFont);
					}

					setMenu(gameMenuItems, -1);
					inSubmenu = true;
				} else if (label.equals(GameMidlet.getString(3))) {
					if (uploadEnabled) {
						if (scoresMenuItems == null) {
							scoresMenuItems = new String[2];
							scoresMenuItems[0] = GameMidlet.getString(24);
							scoresMenuItems[1] = GameMidlet.getString(25);
						}

						setMenu(scoresMenuItems, -1);
					} else {
						StringBuffer sb = new StringBuffer();

						for (i = 0; i < 10; i++) {
							sb.append(highScoreNames[i] + ": " + highScores[i] + "\n");
						}

						setMessage(sb.toString());
						setMenu(emptyItems, -1);
						inMessageMode = true;
					}
				} else if (label.equals(GameMidlet.getString(4))) {
					setMenu(toggleItems, -1);
				} else if (label.startsWith(GameMidlet.getFormatted(17, new String[]{""}))) {
					soundOn = !soundOn;
					saveSettings("MS_CHAOSENGINE");
					if (toggleItems != null) {
						toggleItems[0] = GameMidlet.getFormatted(17, new String[]{soundOn ? GameMidlet.getString(19) : GameMidlet.getString(20)});
					} else {
						mainMenuItems[2] = GameMidlet.getFormatted(17, new String[]{soundOn ? GameMidlet.getString(19) : GameMidlet.getString(20)});
						if (pauseMenuItems != null) {
							pauseMenuItems[1] = mainMenuItems[2];
						}
					}
				} else if (label.startsWith(GameMidlet.getFormatted(18, new String[]{""}))) {
					effectsOn = !effectsOn;
					saveSettings("MS_CHAOSENGINE");
					if (toggleItems != null) {
						toggleItems[1] = GameMidlet.getFormatted(18, new String[]{effectsOn ? GameMidlet.getString(19) : GameMidlet.getString(20)});
					} else {
						mainMenuItems[2] = GameMidlet.getFormatted(18, new String[]{effectsOn ? GameMidlet.getString(19) : GameMidlet.getString(20)});
						if (pauseMenuItems != null) {
							pauseMenuItems[1] = mainMenuItems[2];
						}
					}

					if (effectsOn) {
						// Vibrates when effects are switched on, as feedback for the change.
						vibrateAlways(1000);
					}
				} else if (label.equals(GameMidlet.getString(2))) {
					if (optionsItems == null) {
						optionsItems = new String[3];
						optionsItems[0] = GameMidlet.getString(12);
						optionsItems[1] = GameMidlet.getString(14);
						optionsItems[2] = GameMidlet.getString(15);
					}

					setMenu(optionsItems, -1);
				} else if (label.equals(GameMidlet.getString(5))) {
					setMessage(GameMidlet.getFormatted(39, new String[]{midlet.getAppProperty("MIDlet-Version")}));
					setMenu(emptyItems, -1);
					inMessageMode = true;
				}
			} else if (currentMenu == optionsItems) {
				// Each options row shows a consecutive string: row 0 shows 43, row 1 shows 44, row
				// 2 shows 45.
				setMessage(GameMidlet.getString(43 + selectedIndex));
				setMenu(emptyItems, -1);
				inMessageMode = true;
			} else if (currentMenu == recordsMenuItems) {
				if (label.equals(GameMidlet.getString(7))) {
					newGameSlots = new String[3];
					// Each slot is labelled with its save time, or with string 10 when empty.
					Calendar cal = Calendar.getInstance();
					StringBuffer sb = new StringBuffer();
					if (slotTimes[0] != -1L) {
						cal.setTime(new Date(slotTimes[0]));
						sb.append(formatDate(cal));
					} else {
						sb.append(GameMidlet.getString(10));
					}

					newGameSlots[0] = sb.toString();
					// Clears the buffer: the formatted time is 14 characters, well under 100, and
					// delete stops at the buffer's end.
					sb.delete(0, 100);
					if (slotTimes[1] != -1L) {
						cal.setTime(new Date(slotTimes[1]));
						sb.append(formatDate(cal));
					} else {
						sb.append(GameMidlet.getString(10));
					}

					newGameSlots[1] = sb.toString();
					sb.delete(0, 100);
					if (slotTimes[2] != -1L) {
						cal.setTime(new Date(slotTimes[2]));
						sb.append(formatDate(cal));
					} else {
						sb.append(GameMidlet.getString(10));
					}

					newGameSlots[2] = sb.toString();
					setMenu(newGameSlots, -1);
				} else if (label.equals(GameMidlet.getString(8))) {
					loadGameSlots = new String[3];
					Calendar cal = Calendar.getInstance();
					StringBuffer sb = new StringBuffer();
					if (slotTimes[0] != -1L) {
						cal.setTime(new Date(slotTimes[0]));
						sb.append(formatDate(cal));
					} else {
						sb.append(GameMidlet.getString(10));
					}

					loadGameSlots[0] = sb.toString();
					sb.delete(0, 100);
					if (slotTimes[1] != -1L) {
						cal.setTime(new Date(slotTimes[1]));
						sb.append(formatDate(cal));
					} else {
						sb.append(GameMidlet.getString(10));
					}

					loadGameSlots[1] = sb.toString();
					sb.delete(0, 100);
					if (slotTimes[2] != -1L) {
						cal.setTime(new Date(slotTimes[2]));
						sb.append(formatDate(cal));
					} else {
						sb.append(GameMidlet.getString(10));
					}

					loadGameSlots[2] = sb.toString();
					setMenu(loadGameSlots, -1);
				}
			} else if (currentMenu == newGameSlots) {
				// In the first list an occupied slot asks for confirmation; an empty one starts a
				// fresh game bound to that slot.
				if (slotSaved[selectedIndex]) {
					if (confirmSaveMenu == null) {
						confirmSaveMenu = wrapText(GameMidlet.getString(9), menuBorderImages[0].width, GameScreen.smallFont);
					}

					setMenu(confirmSaveMenu, -1);
					inSubmenu = true;
				} else {
					showLoadingOverlay();
					selectedSlot = selectedIndex;
					openGame(true);
					releaseMenuImages();
				}
			} else if (currentMenu == loadGameSlots) {
				// The second list loads an occupied slot and shows message 11 for an empty one.
				if (slotSaved[selectedIndex]) {
					showLoadingOverlay();
					releaseMenuImages();
					loadRequested = true;
					selectedSlot = selectedIndex;
					openGame(true);
				} else {
					setMessage(GameMidlet.getString(11));
					setMenu(emptyItems, -1);
					inMessageMode = true;
				}
			} else if (currentMenu == confirmSaveMenu) {
				showLoadingOverlay();
				// Popping the confirm page restores the slot list's selection, so selectedIndex is
				// the chosen slot again when it is copied below.
				setMenu(menuHistory[--menuDepth], menuSelectedHistory[menuDepth]);
				returningToMenu = false;
				inSubmenu = false;
				selectedSlot = selectedIndex;
				openGame(true);
				releaseMenuImages();
			} else if (currentMenu == quitMenuItems) {
				stopRunning();
			} else if (currentMenu == scoresMenuItems) {
				if (label.equals(GameMidlet.getString(24))) {
					StringBuffer sb = new StringBuffer();

					sb.append(GameMidlet.getString(3) + "\n\n");

					for (i = 0; i < 10; i++) {
						sb.append((i + 1) + ". " + highScoreNames[i] + ": " + highScores[i] + "\n");
					}

					setMessage(sb.toString());
					setMenu(emptyItems, -1);
					inMessageMode = true;
				} else if (label.equals(GameMidlet.getString(25))) {
					showInfoOverlay();
					// Action 2 fetches the online table. The overlay stays up until the upload
					// thread sets scoresReady, and updateFrame then fills the pushed message page.
					sendHighscoreRequest(2, gameCode, portalCode, "", "");
					setMenu(emptyItems, -1);
					inMessageMode = true;
				}
			} else if (currentMenu == highscoreItems) {
				showInfoOverlay();
				enteredName = lastName = new String(nameChars);
				// Action 1 submits the entered name and lastScore.
				sendHighscoreRequest(1, gameCode, portalCode, lastName, lastScore + "");
				// Resetting to root before pushing the message page means Back from it lands on
				// the main menu.
				setMenu(mainMenuItems, -2);
				setMenu(emptyItems, -1);
				titleText = GameMidlet.getString(25);
				inMessageMode = true;
				inSubmenu = false;
			} else if (currentMenu == gameMenuItems) {
				showLoadingOverlay();
				// Leaving the game drops it and reloads the intro images that were released when
				// it opened.
				gameScreen.reset();
				gameScreen = null;
				loadIntroImages();
				showMenu(false);
				inSubmenu = false;
				selectedSlot = -1;
				hideOverlay();
			}
		}

	}

	/**
	 * Wraps the given text for the message view and computes how many lines fit on screen.
	 */
	private void setMessage(String text) {
		// Text is wrapped to the screen width minus three tooltip widths.
		wrappedMessageLines = wrapText(text, 240 - ((tooltipBase.width << 1) + tooltipBase.width), GameScreen.smallFont);
		if (inGameLayout) {
			visibleLines = (menuBlockHeight - (menuArrows[0].height << 1) - (menuBorderImages[0].height << 1) - (lineHeight << 1) - 2) / Offsets.textPadding;
		} else {
			visibleLines = (320 - menuTopY - GameScreen.textBaseline - menuArrows[0].height - 2) / Offsets.textPadding;
		}

		// The cap keeps the draw loop, which runs visibleLines times from messageScroll, inside
		// the array for short messages.
		visibleLines = visibleLines > wrappedMessageLines.length ? wrappedMessageLines.length : visibleLines;
		messageScroll = 0;
	}

	private static String formatDate(Calendar cal) {
		StringBuffer sb = new StringBuffer();
		int date;
		int month;
		int hour;
		int minute;
		int second;

		// Each field is zero-padded, so 3 March at 9:05:07 gives "03/03 09:05:07".
		if ((date = cal.get(Calendar.DAY_OF_MONTH)) < 10) {
			sb.append(0);
		}

		sb.append(date);
		sb.append('/');
		// Calendar months are zero-based
		if ((month = cal.get(Calendar.MONTH) + 1) < 10) {
			sb.append(0);
		}

		sb.append(month);
		sb.append(' ');
		if ((hour = cal.get(Calendar.HOUR_OF_DAY)) < 10) {
			sb.append(0);
		}

		sb.append(hour);
		sb.append(':');
		if ((minute = cal.get(Calendar.MINUTE)) < 10) {
			sb.append(0);
		}

		sb.append(minute);
		sb.append(':');
		if ((second = cal.get(Calendar.SECOND)) < 10) {
			sb.append(0);
		}

		sb.append(second);
		return sb.toString();
	}

	/**
	 * Shows a loading overlay while heavy initialization occurs (e.g., image loading).
	 */
	public final void showLoadingOverlay() {
		overlayText = GameMidlet.getString(34);
		// The border sprites are loaded lazily here because drawOverlay needs them and this
		// overlay is the first thing shown.
		if (menuBorderImages == null) {
			selectResourceFile("/res_0.bin");
			Sprite borderSheet = new Sprite("menuBorder.png");
			menuBorderImages = borderSheet.split(borderSheet.width, borderSheet.height >> 1);
			closeResource(false);
			menuTextY = 160 - ((menuBorderImages[0].height << 1) + lineHeight >> 1);
		}

		overlayShown = true;
		// The repaint is synchronous, so the overlay is on screen before the caller begins its
		// blocking work.
		repaintNow();
		pageIndex = 0;
	}

	public final void hideOverlay() {
		overlayText = null;
		overlayShown = false;
		repaintNow();
		// Presses made during loading are discarded so they do not act on the new screen.
		clearKeys();
	}

	private void showInfoOverlay() {
		overlayText = GameMidlet.getString(35);
		infoOverlayShown = true;
		repaintNow();
		pageIndex = 0;
	}

	private void hideInfoOverlay() {
		overlayText = null;
		infoOverlayShown = false;
		repaintNow();
		clearKeys();
	}

	private void drawOverlay(Graphics g) {
		setColor(g, 0);
		g.fillRect(0, 0, 240, 320);
		setColor(g, 16777215);
		drawTitledImage(g, overlayText, menuTextY);
		drawPageDots(g);
	}

	public final void drawPageDots(Graphics g) {
		int x = 98;

		// Five 8 pixel boxes 10 pixels apart starting at x = 98; the one at pageIndex is filled to
		// show activity.
		for (int i = 0; i < 5; i++) {
			setColor(g, 10132122);
			g.drawRect(x, 308, 8, 8);
			setColor(g, 13290186);
			if (i == pageIndex) {
				g.fillRect(x + 2, 310, 5, 5);
			}

			x += 10;
		}

	}

	public final void nextPage() {
		// Called during resource reads and the upload so the dots move while the thread is busy.
		pageIndex = (short)((pageIndex + 1) % 5);
		repaintNow();
	}

	public final void drawTitledImage(Graphics g, String text, int y) {
		try {
			// Top border half, the text centred in one line height, then the bottom border half.
			menuBorderImages[0].draw(g, 120 - (menuBorderImages[0].width >> 1), y);
			drawClippedText(g, text, 120, y + menuBorderImages[0].height + (lineHeight >> 1) - (GameScreen.textBaseline >> 1) - 1, lineHeight, 14192712, 16308368, Graphics.TOP | Graphics.HCENTER);
			menuBorderImages[1].draw(g, 120 - (menuBorderImages[1].width >> 1), y + menuBorderImages[0].height + lineHeight);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void showPauseScreen() {
		pausedScreen = true;
		repaintNow();
		clearKeys();
	}

	private void hidePauseScreen() {
		pausedScreen = false;
		repaintNow();
		clearKeys();
	}

	private static void drawPauseScreen(Graphics g) {
		setColor(g, 0);
		g.fillRect(0, 0, 240, 320);
		setColor(g, 16777215);
		g.setFont(GameScreen.smallFont);
		g.drawString(GameMidlet.getString(40), 120, 160 - (GameScreen.textBaseline >> 1), Graphics.TOP | Graphics.HCENTER);
	}

	private void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Main paint method - draws the appropriate screen based on current game state.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);

		// The pause screen takes priority, then any overlay, and only then the current state.
		if (pausedScreen) {
			drawPauseScreen(g);
		} else if (overlayShown || infoOverlayShown) {
			drawOverlay(g);
		} else {
			switch (state) {
				case 0:
					drawLogoFrame(g);
					break;
				case 2:
					drawSplashScreen(g);
					break;
				case 3:
				case 7:
					drawMenu(g);
					break;
				case 4:
					drawGame(g);
					break;
				case 5:
				case 6:
					drawIntro(g);
			}

			// Tooltips appear with no game, over the pause layout, or when the game reports step
			// 7, 8, 11 or 12. leftHanded swaps which flag controls which side and which icon it
			// shows.
			if ((!leftHanded && selectShown || leftHanded && backShown) && (gameScreen == null || inGameLayout || gameScreen.subStage == 8 || gameScreen.subStage == 7 || gameScreen.subStage == 12 || gameScreen.subStage == 11)) {
				int y = inGameLayout ? 160 + (menuBlockHeight >> 1) - tooltipBase.height - 1 : tooltipY;
				tooltipBase.draw(g, leftArrowX, y);
				tooltipIcons[leftHanded ? 1 : 0].draw(g, leftArrowX + 6, y + 18);
				if (!leftHanded && leftHighlightTimer > 1 || leftHanded && rightHighlightTimer > 1) {
					selectaImage.draw(g, leftArrowX + 6, y + 5);
				}
			}

			if ((!leftHanded && backShown || leftHanded && selectShown) && (gameScreen == null || inGameLayout || gameScreen.subStage == 8 || gameScreen.subStage == 7 || gameScreen.subStage == 12 || gameScreen.subStage == 11)) {
				int y = inGameLayout ? 160 + (menuBlockHeight >> 1) - tooltipBase.height - 1 : tooltipY;
				tooltipBase.draw(g, rightArrowX, y);
				tooltipIcons[leftHanded ? 0 : 1].draw(g, rightArrowX + 6, y + 18);
				if (!leftHanded && rightHighlightTimer > 1 || leftHanded && leftHighlightTimer > 1) {
					selectaImage.draw(g, rightArrowX + 6, y + 5);
				}
			}

		}
	}

	/**
	 * Draws text in two tones: the whole band in the first color, its top quarter in the second.
	 */
	private static void drawClippedText(Graphics g, String text, int x, int y, int bandHeight, int colorA, int colorB, int anchor) {
		g.setFont(GameScreen.smallFont);
		setColor(g, colorA);
		// The whole band is drawn in colorA, then the top quarter again in colorB. With an 18
		// pixel band the top 4 pixels take the second tone.
		g.setClip(0, y, 240, bandHeight);
		g.drawString(text, x, y, anchor);
		g.setClip(0, y, 240, bandHeight / 4);
		setColor(g, colorB);
		g.drawString(text, x, y, anchor);
		// The clip is restored to the full screen so later drawing is not cut to the band.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Main per-frame update: checks overlays, pause, hidden state, music, and dispatches state update.
	 */
	private void updateFrame() {
		// While waiting for the upload the dots advance every frame. Once scoresReady is set, the
		// list becomes the message text and the overlay closes, and the frame goes on to normal
		// updates.
		if (infoOverlayShown) {
			tickCounter++;
			if (tickCounter % 1 == 0) {
				nextPage();
			}

			if (!scoresReady) {
				return;
			}

			setMessage(scoreListText);
			hideInfoOverlay();
		}

		if (pausedScreen) {
			// Any key resumes. Music restarts only when the game screen reports step 0.
			if (consumeAnyKey()) {
				hidePauseScreen();
				if (gameScreen != null && gameScreen.subStage == 0) {
					GameScreen.resumeTrack();
				}

				hidden = false;
			}

		} else {
			// A hide noticed between frames becomes the pause screen here, and the frame ends
			// before any state update.
			if (hidden) {
				if (!infoOverlayShown) {
					GameScreen.pausePlayer();
					if (!infoOverlayShown) {
						showPauseScreen();
					}

					return;
				}

				hidden = false;
			}

			switch (state) {
				case 0:
					updateLogoTimer();
					break;
				case 2:
					updateSplash();
					break;
				case 3:
					updateMenu();
					break;
				case 4:
					updateGame();
					break;
				case 5:
				case 6:
					updateIntro();
					break;
				case 7:
					updateNameEntry();
			}

			if (leftHighlightTimer > 0) {
				leftHighlightTimer--;
			}

			if (rightHighlightTimer > 0) {
				rightHighlightTimer--;
			}

			// Manage music playback
			if (!hidden && soundOn && (musicTrack > -1 && !GameScreen.hasPlayer() || musicTrack != currentMusicTrack)) {
				GameScreen.playTrack(musicTrack, true);
				currentMusicTrack = musicTrack;
			} else if (!soundOn && GameScreen.hasPlayer()) {
				GameScreen.stopMusic();
			}

			// frameCount drives all the blinking, which uses its bit 2.
			frameCount++;
			// Catches a hideNotify that arrived during this frame's update.
			if (hidden) {
				if (infoOverlayShown) {
					hidden = false;
					return;
				}

				GameScreen.pausePlayer();
				if (!infoOverlayShown) {
					showPauseScreen();
				}
			}

		}
	}

	/**
	 * Required by CommandListener; no commands are used.
	 */
	public final void commandAction(Command cmd, Displayable disp) {
	}

	/**
	 * Consumes a specific key from keyPressedBits if it matches.
	 */
	public static boolean consumeKey(int keyMask) {
		if ((keyPressedBits & keyMask) != 0) {
			// All pending bits are cleared, not only the matched one, so a single frame handles
			// one press. With bits 2 and 4 pending, consumeKey(2) also discards 4.
			keyPressedBits = 0;
			return true;
		} else {
			return false;
		}
	}

	private static boolean consumeAnyKey() {
		if (keyPressedBits != 0) {
			keyPressedBits = 0;
			return true;
		} else {
			return false;
		}
	}

	public static void clearKeys() {
		keyPressedBits = 0;
		keyState = 0;
	}

	public final void keyPressed(int keyCode) {
		int count = 0;

		// New presses are ignored while two or more of the 17 low bits are held.
		for (int i = 0; i < 17; i++) {
			if ((keyState & 1 << i) != 0) {
				count++;
			}

			if (count >= 2) {
				return;
			}
		}

		int code;

		// With leftHanded the two soft keys swap bits, and each press starts the highlight of the
		// tooltip on its side.
		if ((code = mapKeyCode(keyCode)) == 128) {
			if (leftHanded) {
				code = 256;
				rightHighlightTimer = 5;
			} else {
				leftHighlightTimer = 5;
			}
		} else if (code == 256) {
			if (leftHanded) {
				code = 128;
				leftHighlightTimer = 5;
			} else {
				rightHighlightTimer = 5;
			}
		}

		keyState |= code;
		keyPressedBits |= code;
	}

	public final void keyReleased(int keyCode) {
		// Only the held bits are cleared; a press not yet consumed stays in keyPressedBits.
		keyState &= ~mapKeyCode(keyCode);
	}

	/**
	 * Draws text with a dark shadow offset (1,1) behind bright white text.
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(GameScreen.smallFont);
		setColor(g, 0);
		g.drawString(text, x + 1, y + 1, anchor);
		setColor(g, 16777215);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Returns the given value scaled and clamped to at least 1.
	 */
	public static int scale(int value) {
		int scaled = 0;

		// Multiplying by 256 and shifting back returns the value unchanged while value*256 fits in
		// an int (up to 8388607). The effect is max(value, 1), so 0 gives 1 and 5 gives 5.
		if ((scaled = value * 256 >> 8) <= 0) {
			scaled = 1;
		}

		return scaled;
	}

	private void readAppProperties() {
		String prop;

		if ((prop = midlet.getAppProperty("ms-highscoreUpload")) != null) {
			// Upload is on only when the property is exactly "1"; the URL and codes are read only
			// then.
			uploadEnabled = prop.trim().equals("1");
		}

		if (uploadEnabled) {
			if ((prop = midlet.getAppProperty("ProvisionX-Highscore-Url")) != null) {
				highscoreUrl = new String(prop.trim());
			}

			if ((prop = midlet.getAppProperty("ProvisionX-Highscore-gameCode")) != null) {
				gameCode = new String(prop.trim());
			}

			if ((prop = midlet.getAppProperty("ProvisionX-Highscore-portalCode")) != null) {
				portalCode = new String(prop.trim());
			}
		}

	}

	private void sendHighscoreRequest(int action, String gameCode, String portalCode, String playerName, String score) {
		try {
			scoresReady = false;
			requestBuffer = new ByteArrayOutputStream();
			requestWriter = new DataOutputStream(requestBuffer);
			// The header is the action int and the two codes, left unmasked; requestHeaderLength
			// marks its end. The body is pairs of UTF strings: name and score for action 1, a
			// count of 10 for action 2.
			requestWriter.writeInt(action);
			requestWriter.writeUTF(portalCode);
			requestWriter.writeUTF(gameCode);
			requestHeaderLength = requestBuffer.size();
			switch (action) {
				case 1:
					requestWriter.writeUTF("playerName");
					requestWriter.writeUTF(playerName);
					requestWriter.writeUTF("scoreGroup");
					requestWriter.writeUTF("score");
					requestWriter.writeUTF("score");
					requestWriter.writeUTF(score);
					break;
				case 2:
					requestWriter.writeUTF("ap-numReturnedScores");
					requestWriter.writeUTF(String.valueOf(10));
			}

			// running is already true, so the new thread's run goes straight to postRequest.
			new Thread(this).start();
			nextPage();
			if (action == 1) {
				// Marks that the request was started, not that the server accepted it.
				scoreSubmitOk = true;
			}

		} catch (Exception ex) {
			if (action == 1) {
				scoreSubmitOk = false;
			}

			// No request goes out, so the error is the answer and the waiting overlay closes.
			scoreListText = GameMidlet.getString(31);
			scoresReady = true;
		}
	}

	private void postRequest() {
		HttpConnection conn = null;
		OutputStream os = null;
		InputStream is = null;

		try {
			// XOR-encrypt the message body with the upload key
			byte[] buffer;
			int offset;

			// Only bytes after the header are combined with the key, and the key index is the
			// byte's absolute offset modulo the key length.
			buffer = requestBuffer.toByteArray();
			if ("YOUR_UPLOAD_KEY".length() > 0) {
				offset = requestHeaderLength;
				byte[] key;
				for (key = "YOUR_UPLOAD_KEY".getBytes(); offset < buffer.length; ++offset) {
					buffer[offset] = (byte)(buffer[offset] ^ key[offset % key.length]);
				}
			}

			requestBuffer.close();
			requestWriter.close();
			instance.nextPage();

			// True asks for timeout exceptions.
			conn = (HttpConnection)Connector.open(highscoreUrl, Connector.READ_WRITE, true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", Integer.toString(buffer.length));
			conn.setRequestProperty("Connection", "close");
			os = conn.openOutputStream();
			os.write(buffer);
			os.flush();
			os.close();
			is = conn.openDataInputStream();

			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int b = 0;

				while ((b = is.read()) != -1) {
					baos.write(b);
				}

				buffer = baos.toByteArray();
				baos.close();
				is.close();

				// The response is a long (skipped), then a status int. On status 1 it holds a rank
				// int, an unused UTF string, a count, and count pairs of UTF name and score.
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
				dis.readLong();

				if (dis.readInt() == 1) {
					int rank = dis.readInt();
					dis.readUTF();
					int count;
					// Capped at 10 to match the request, so at most ten pairs are read.
					if ((count = dis.readInt()) > 10) {
						count = 10;
					}
					scoreListText = "";
					// A rank of -1 leaves out the rank line.
					if (rank != -1) {
						scoreListText = scoreListText + GameMidlet.strings[32] + rank + "\n\n";
					}

					for (int i = 0; i < count; i++) {
						scoreListText = scoreListText + (i + 1) + ". " + dis.readUTF() + " " + dis.readUTF() + "\n";
					}

					if (count <= 0) {
						scoreListText = scoreListText + GameMidlet.getString(27);
					}

					scoresReady = true;
				} else {
					// Any other status is an error answer, which closes the overlay too.
					scoreListText = GameMidlet.getString(31);
					scoresReady = true;
				}
			} else {
				// A non-200 reply or any exception puts error string 31 in the list, so the
				// waiting overlay still closes.
				scoreListText = GameMidlet.getString(31);
				scoresReady = true;
			}
		} catch (Exception ex) {
			scoreListText = GameMidlet.getString(31);
			scoresReady = true;
		} finally {
			// The streams and the connection are closed whichever way the request ended.
			try {
				os.close();
			} catch (Exception ex) {
			}

			try {
				is.close();
			} catch (Exception ex) {
			}

			try {
				conn.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns 0-based rank if the given score beats any record, updates lastScore.
	 * Returns -1 if not a record.
	 */
	public final int findScoreRank(int score) {
		// Returns the first position the score strictly beats, so a score equal to the tenth entry
		// does not qualify. lastScore is set only on success.
		for (int i = 0; i < this.highScores.length; i++) {
			if (score > this.highScores[i]) {
				lastScore = score;
				return i;
			}
		}

		return -1;
	}

	public static InputStream openResource(String name) {
		return midlet.getClass().getResourceAsStream(name);
	}

	/**
	 * Switches to a new resource file (a packed index + data file).
	 */
	public static void selectResourceFile(String filename) {
		try {
			// Returns early when the same file is already selected, even if its stream was closed
			// with reset false.
			if (currentResource.equals(filename)) {
				return;
			}

			closeResource(true);
			currentResource = filename;
			resourceStream = new DataInputStream(openResource(currentResource));

			// File layout: a short header size, a short entry count, then per entry a UTF name, an
			// int offset from the end of the header, and a short size. Sizes are shorts, so an
			// entry holds at most 32767 bytes.
			short headerSize = resourceStream.readShort();
			resourceNames = new String[resourceStream.readShort()];
			resourceOffsets = new int[resourceNames.length];
			resourceSizes = new short[resourceNames.length];

			for (int i = 0; i < resourceNames.length; i++) {
				resourceNames[i] = resourceStream.readUTF();
				resourceOffsets[i] = resourceStream.readInt() + headerSize;
				resourceSizes[i] = resourceStream.readShort();
			}

			// Reading the table leaves the stream at the header end, so headerSize must equal the
			// table's total byte length.
			resourcePos = headerSize;
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads a named resource from the currently open resource file.
	 */
	public static byte[] readResource(String name) {
		if (instance.overlayShown || instance.infoOverlayShown) {
			instance.nextPage();
		}

		try {
			for (int i = 0; i < resourceNames.length; i++) {
				if (name.equals(resourceNames[i])) {
					// A later entry is reached by skipping forward. An earlier one reopens the
					// file and skips from the start: reading the entry at 500 and then the one at
					// 200 reopens.
					if (resourceStream != null && resourcePos <= resourceOffsets[i]) {
						if (resourcePos <= resourceOffsets[i]) {
							resourceStream.skip(resourceOffsets[i] - resourcePos);
						}
					} else {
						closeResource(false);
						resourceStream = new DataInputStream(openResource(currentResource));
						resourceStream.skipBytes(resourceOffsets[i]);
					}

					byte[] data = new byte[resourceSizes[i]];
					resourceStream.readFully(data);
					// Records where the stream now stands so the next read can skip forward.
					resourcePos = resourceOffsets[i] + resourceSizes[i];
					return data;
				}
			}

			// Unknown names return null; loadLogos relies on this to count brand images.
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	public static void closeResource(boolean reset) {
		if (resourceStream != null) {
			// reset true also forgets the index and file name, forcing a full reload on the next
			// select.
			if (reset) {
				currentResource = "";
				resourceNames = null;
				resourceOffsets = null;
				resourceSizes = null;
			}

			try {
				resourceStream.close();
				resourceStream = null;
			} catch (Exception ex) {
			}

			System.gc();
		}
	}

	/**
	 * Loads record-store data (settings, high scores, slot data).
	 */
	private boolean loadRecords(String storeName) {
		boolean success = false;
		RecordStore rs = null;

		try {
			// The store is created if missing; an empty store returns false so initialize writes
			// defaults.
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				// Record 1 holds the sound and effects flags as two booleans.
				DataInputStream dis = new DataInputStream(bais);
				GameScreen.setOption(0, dis.readBoolean());
				GameScreen.setOption(1, dis.readBoolean());
				dis.close();
				bais.close();

				if (rs.getNumRecords() > 1) {
					data = rs.getRecord(2);
					bais = new ByteArrayInputStream(data);
					// Record 2 holds the submit flag, last score, two names and ten score/name
					// pairs, in the order saveRecords writes them.
					dis = new DataInputStream(bais);
					scoreSubmitOk = dis.readBoolean();
					lastScore = dis.readInt();
					enteredName = dis.readUTF();
					lastName = dis.readUTF();

					for (int i = 0; i < 10; i++) {
						highScores[i] = dis.readInt();
						highScoreNames[i] = dis.readUTF();
					}
				}

				if (rs.getNumRecords() > 2) {
					data = rs.getRecord(3);
					bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);

					for (int i = 0; i < slotTimes.length; i++) {
						// Record 3 holds one save time per slot. Only slots whose time is not -1
						// are followed by a level int and two Entity states.
						slotTimes[i] = dis.readLong();
						if (slotTimes[i] != -1L) {
							slotLevels[i] = (byte)dis.readInt();
							slotDataA[i] = Entity.readState(dis);
							slotDataB[i] = Entity.readState(dis);
							slotSaved[i] = true;
						}
					}
				}

				dis.close();
				bais.close();
				// True once record 1 was read. Any read failure lands in the catch and returns
				// false.
				success = true;
			}

			rs.closeRecordStore();
		} catch (Exception ex) {
			// The store is closed after a failed read too.
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}

		return success;
	}

	/**
	 * Saves settings, high scores, and optionally slot data to the record store.
	 */
	public final boolean saveRecords(String storeName, boolean includeSlots) {
		long start = System.currentTimeMillis();
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(soundOn);
			dos.writeBoolean(effectsOn);
			byte[] settingsData = baos.toByteArray();
			dos.close();
			baos.close();
			// Record ids 1 to 3 are assumed to match the order addRecord created them in, which
			// this method and saveSettings preserve.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, settingsData, 0, settingsData.length);
			} else {
				rs.addRecord(settingsData, 0, settingsData.length);
			}

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeBoolean(scoreSubmitOk);
			dos.writeInt(lastScore);
			dos.writeUTF(enteredName);
			dos.writeUTF(lastName);

			for (int i = 0; i < 10; i++) {
				dos.writeInt(highScores[i]);
				dos.writeUTF(highScoreNames[i]);
			}

			byte[] scoresData = baos.toByteArray();
			dos.close();
			baos.close();
			if (rs.getNumRecords() > 1) {
				rs.setRecord(2, scoresData, 0, scoresData.length);
			} else {
				rs.addRecord(scoresData, 0, scoresData.length);
			}

			// With includeSlots false, record 3 is left as it was.
			if (includeSlots) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				for (int i = 0; i < slotTimes.length; i++) {
					dos.writeLong(slotTimes[i]);
					if (slotSaved[i]) {
						// The slot in play with a live game is written from the game itself, and
						// the cached arrays are refreshed from what was written.
						if (i == selectedSlot && gameScreen != null) {
							dos.writeInt(gameScreen.level);
							slotLevels[selectedSlot] = gameScreen.level;
							slotDataA[selectedSlot] = gameScreen.playerA.writeState(dos);
							slotDataB[selectedSlot] = gameScreen.playerB.writeState(dos);
						} else {
							dos.writeInt(slotLevels[i]);

							for (int j = 0; j < slotDataA[i].length; j++) {
								dos.writeInt(slotDataA[i][j]);
							}

							for (int j = 0; j < slotDataB[i].length; j++) {
								dos.writeInt(slotDataB[i][j]);
							}
						}
					}
				}

				byte[] slotsData = baos.toByteArray();
				dos.close();
				baos.close();
				if (rs.getNumRecords() > 2) {
					rs.setRecord(3, slotsData, 0, slotsData.length);
				} else {
					rs.addRecord(slotsData, 0, slotsData.length);
				}
			}

			rs.closeRecordStore();
			long delay;
			if ((delay = System.currentTimeMillis() - start) < 0L) {
				Thread.sleep(-delay);
			}

			return true;
		} catch (Exception ex) {
			// The store is closed after a failed write too.
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}

			return false;
		}
	}

	/**
	 * Saves only settings (sound/effects) to the record store.
	 */
	private static boolean saveSettings(String storeName) {
		// Rewrites only record 1, leaving scores and slots untouched.
		long loadTime = System.currentTimeMillis();
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(soundOn);
			dos.writeBoolean(effectsOn);
			byte[] data = baos.toByteArray();
			dos.close();
			baos.close();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			rs.closeRecordStore();
			long elapsed;
			if ((elapsed = System.currentTimeMillis() - loadTime) < 0L) {
				Thread.sleep(-elapsed);
			}

			return true;
		} catch (Exception ex) {
			// The store is closed after a failed write too.
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}

			return false;
		}
	}

	/**
	 * Wraps text into lines that fit within the given pixel width using the given font.
	 * Handles CJK characters and respects newlines.
	 */
	public static String[] wrapText(String text, int width, Font font) {
		Vector result = new Vector();
		int lineStart = 0;
		int len = text.length();
		String line = null;
		int pos;

		// The outer loop emits one line per pass. The inner loop grows the line break by break
		// until it overflows, reaches a newline or ends the text.
		do {
			pos = lineStart;
			int newline = text.indexOf('\n', pos);

			do {
				int breakPos = pos;
				String prevLine = line;
				pos = findLineBreak(text, pos);
				if (newline > -1 && newline < pos) {
					pos = newline;
				}

				line = text.substring(lineStart, pos).trim();
				if (font.stringWidth(line) > width) {
					// An overflowing first word is cut to its longest prefix that fits. Otherwise
					// the line backs up to the previous break and keeps the previous text.
					if (breakPos == lineStart) {
						// Word is too long - force character-level break
						for (int prefixLength = line.length() - 1; prefixLength > 0; prefixLength--) {
							String sub = line.substring(0, prefixLength);

							if (font.stringWidth(sub) <= width) {
								pos = breakPos + prefixLength;
								line = sub;
								break;
							}
						}
					} else {
						pos = breakPos;
						line = prevLine;
					}
					break;
				}

				if (pos == newline) {
					// Skips the newline itself, so it starts no line of its own.
					pos++;
					break;
				}
			} while (pos < len);

			result.addElement(line);
			lineStart = pos;
		} while (pos < len);

		String[] out = new String[result.size()];
		result.copyInto(out);
		return out;
	}

	/**
	 * Finds the next position to break a line at.
	 */
	private static int findLineBreak(String text, int pos) {
		// Wide characters can break after each character, since such text has no spaces.
		if (isWideChar(text.charAt(pos))) {
			// CJK: break after each character
			return pos + 1;
		}

		int spaceIdx = 0;
		for (; (spaceIdx = text.indexOf(' ', pos)) == 0; ++pos) {
		}

		// Breaks just after the next space, or at the end of the text. Example: "ab cd" from 0
		// returns 3, and wrapText trims "ab " to "ab".
		int end = spaceIdx;
		if (spaceIdx == -1) {
			end = text.length();
		} else {
			end++;
		}

		// A wide character inside the word ends it early, so mixed text can break there.
		for (pos = pos + 1; pos < end; ++pos) {
			if (isWideChar(text.charAt(pos))) {
				return pos;
			}
		}

		return end;
	}

	/**
	 * Returns true if the given character is a wide (CJK) character.
	 */
	private static boolean isWideChar(int c) {
		// Covers U+2E80 up to but not including U+AC00, U+F900 to U+FAFF and U+FF00 to U+FFDF;
		// Hangul syllables from U+AC00 up wrap at spaces like Latin text.
		return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
	}
}
