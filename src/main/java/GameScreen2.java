/*
 * Runs the in-game screens as a state machine on subStage, which only acts while stage is 1. Each
 * frame, update(keys) advances the current subStage and paint draws it. setStage is the single
 * switch point: it runs exit work for the old subStage, such as freeing images or re-enabling
 * targets, then entry work for the new one, and stamps stageSince for the timed waits. The
 * constructor reads game.desc once through loadGameData into static Entity tables. Level loading
 * (subStage 0) calls loadLevel, which builds mapData and the linked entity list that update and
 * paintGame walk. Tile queries used for movement all go through getTileFlag, which reads
 * validTiles via the low 12 bits of each map cell.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
{
    /**
     * When true, paintGame also draws a 4×4 square at playerB's aim point, turned from 8.8 fixed
     * point into screen pixels by shifting right 8 and subtracting the camera.
     */
    public static boolean debugDraw = false;
    /**
     * Static counter that reset zeroes, and that the results screen zeroes again when it hands
     * over to the next level.
     */
    public static int roundCounter = 0;
    /**
     * Static link to the canvas. reset clears it, so the constructor assigns it only after calling
     * reset. Every resource load, overlay, key query, save and shared drawing helper goes through
     * it.
     */
    public static ChaosEngineCanvas canvas;
    /**
     * update and paint do nothing unless this is 1, which the constructor sets.
     */
    public int stage = -1;
    /**
     * Current screen, written only by setStage. Values: 0 loads and starts a level, 1 and 3 are
     * timed banners, 4 puts players in state 12, 5 is play, 9 is play while players leave through
     * an exit, 7 results or outro, 8 character choice, 10 game-over banner, 11 shop, 12 message,
     * 13 timed wait, 14 camera pan followed by a wait.
     */
    public int subStage = -1;
    /**
     * subStage 13 switches to this stage when its wait ends. subStage 14 passes it on to 13 once
     * the camera settles.
     */
    public int nextStage = -1;
    /**
     * subStage 13 waits until frameCount is more than this many frames past stageSince. It is
     * reset to 0 after the switch.
     */
    public int delayFrames;
    /**
     * Set on entering subStage 10. On the results screen it sends the confirm key to final scoring
     * instead of the next level, and it picks the results title string.
     */
    public boolean gameOver;
    /**
     * Set by exit event 19 when the current level is the last file. Like gameOver, it makes the
     * results confirm end the game.
     */
    public boolean gameFinished;
    /**
     * True while subStage 7 scrolls the outro text instead of showing the results table. Event 19
     * sets it together with gameFinished; it is cleared when the scroll ends or is skipped.
     */
    public boolean outroActive;
    /**
     * While true, input bit 0x2000 no longer moves playerA into state 7, and playerB cannot
     * trigger its ability.
     */
    public boolean inputLocked = false;
    /**
     * Text that paint centres in subStages 0, 1, 3 and 10. setStage fills it on entry and nulls it
     * on leaving any of those four.
     */
    public String hudText = "";
    /**
     * Frame at which the current subStage or wait began. The timed subStages compare
     * ChaosEngineCanvas.frameCount against it.
     */
    public int stageSince = -1;
    /**
     * 32×32 tile images cut from the current tileset image. paintMap indexes it through
     * tileImageIndex.
     */
    public Sprite[] tileGroups;
    /**
     * Tileset of the current level, taken from levelTilesets. It selects the row of validTiles and
     * the image loaded into tileGroups.
     */
    public byte tileset;
    public byte level;
    /**
     * Level map stored as [x][y]. The low 12 bits of a cell are the tile index for validTiles and
     * tileImageIndex; bit 0x1000 marks a tile occupied by a kind-6 entity, and setTile keeps that
     * bit.
     */
    public short[][] mapData;
    /**
     * One flag byte per tileset and tile variant. Bits 4 and 8 give the layer (query 1 of
     * getTileFlag), bit 2 is tested by query 0, bits 0x10 and 0x20 by query 2, and bit 0x40 by
     * query 3.
     */
    public byte[][] validTiles;
    /**
     * Maps a tile index to its image in tileGroups as the index modulo the tileset's tile count.
     * loadGameData rebuilds it for every tileset record, so it keeps the table of the last record
     * read.
     */
    public byte[] tileImageIndex;
    /**
     * Image index that paintMap replaces with a flat fill of emptyTileColor. At -1 no tile
     * matches, so every image is drawn. loadLevel sets both per tileset.
     */
    public int emptyTileIndex = -1;
    public int emptyTileColor;
    /**
     * Number of levels each tileset record declares in game.desc, indexed by tileset id minus 1.
     */
    public byte[] tilesetLevelCounts;
    /**
     * Per level, maps the slot number in a type 2 or 26 record's paramA to an index into the
     * Entity type tables and entitySprites.
     */
    public byte[][] levelUnitTypes;
    /**
     * Tileset and file name of each level, indexed by level id minus 1, as the level records in
     * game.desc give them.
     */
    public byte[] levelTilesets;
    public String[] levelFiles;
    /**
     * Image file of each tileset, indexed by tileset id minus 1.
     */
    public String[] tilesetImages;
    /**
     * Map size in tiles. The camera is clamped to at most mapWidth*32-240 and
     * mapHeight*32-viewHeight pixels.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Top-left corner of the view in map pixels. It is copied to Entity.viewX and Entity.viewY
     * each time it moves.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Where the camera is heading, in 8.8 fixed point like entity positions. centerCamera sets it
     * and moveCamera converts it to pixels.
     */
    public int cameraTargetX;
    public int cameraTargetY;
    /**
     * True once the camera has reached its target or can move no further. subStage 14 waits on it.
     */
    public boolean cameraSettled;
    /**
     * Cursor shared by two screens: a character slot on the choice screen, and a row from 0 to 3
     * in the shop.
     */
    public int cursor;
    /**
     * Number of character slots: the length of GameScreen.characterOrder when it exists, otherwise
     * 6.
     */
    public int characterCount;
    /**
     * True while the choice screen still moves the cursor. It becomes false once both picks are
     * made, leaving only confirm or undo.
     */
    public boolean choosingFirst = true;
    /**
     * Whether shopPlayer can pay for the row under the cursor. It is recomputed at the end of each
     * shop update, read by the next update before a purchase, and read by the painter to pick the
     * red or normal selector.
     */
    public boolean canAfford = true;
    /**
     * Player whose gold the shop spends. It starts as playerA and moves to playerB through row 3.
     */
    public Entity shopPlayer;
    /**
     * Price of each character, indexed like the character tables. It is taken from budget on a
     * pick and refunded on undo.
     */
    public int[] characterCosts = {2750, 3000, 3000, 2750, 2500, 2500};
    /**
     * Shop prices for rows 0, 1 and 2. Row 3 has no price.
     */
    public int[] upgradePrices = {150, 325, 600};
    /**
     * Set when the results screen lands on a level index divisible by 3. It selects the chapter
     * message in subStage 12 and is cleared every time subStage 12 is left.
     */
    public boolean chapterEnd;
    /**
     * Set on entering subStage 12 when both players together hold at least 400 gold, the amount a
     * revive costs.
     */
    public boolean canRevive;
    /**
     * Set after a revive, so the next entry to subStage 12 shows the confirmation instead of
     * offering a second revive.
     */
    public boolean revived;
    /**
     * Wrapped lines of the subStage 12 message, drawn centred around y 160.
     */
    public String[] messageLines;
    /**
     * Money for the two character picks, starting at 6000. Whatever is left is split into both
     * players' gold when they are created, and level start sets it to 0.
     */
    public int budget = 6000;
    /**
     * Sum of both players' scores, checked against the score table when the game ends.
     */
    public int finalScore;
    /**
     * True in the play subStages. It lets key 128 open the pause menu and makes the HUD draw its
     * arrow.
     */
    public boolean inPlay = false;
    /**
     * Character indices of the two picks, -1 when none. Entering the results screen refills them
     * from the players' type ids so the portraits match.
     */
    public int firstChoice = -1;
    public int secondChoice = -1;
    /**
     * The two player entities. Each type id is 500 plus a character index, so subtracting 500
     * indexes portraits, names and stats.
     */
    public Entity playerA;
    public Entity playerB;
    /**
     * Entity the camera centres on. Level start sets it to playerA.
     */
    public Entity cameraTarget;
    /**
     * Scaled frame width and height of each character, read from game.desc.
     */
    public byte[][] charSizes;
    /**
     * Scaled frame width and height of each entity type. loadLevel uses them to split that type's
     * sprite sheet.
     */
    public byte[][] frameSizes;
    public Sprite[] explosionSprites;
    public Sprite[] bulletSprites;
    public Sprite[] enemyAmmo0;
    public Sprite[] enemyAmmo1;
    public Sprite[] enemyAmmo2;
    public Sprite[] enemyAmmo3;
    public Sprite[] enemyAmmo4;
    public Sprite[] nodeSprites;
    public Sprite[] rockPoleSprites;
    public Sprite[] specialWeaponsExtra;
    public Sprite[] specialWeapons;
    /**
     * Frames per entity type. loadLevel fills them lazily for the types a level uses; the results
     * screen replaces the whole array with empty entries before the next level.
     */
    public Sprite[][] entitySprites;
    public Sprite[] tokenSprites;
    public Sprite panelSprite;
    public Sprite nodePanelSprite;
    public Sprite[] portraits;
    public Sprite[] goldFont;
    public Sprite[] bigGoldFont;
    public Sprite hudImage;
    public Sprite[] screenBorder;
    public Sprite charHolder;
    public Sprite charHolderSmall;
    public Sprite[] screenIcons;
    public Sprite[] weaponPanels;
    public Sprite gridSprite;
    public Sprite gaugeSprite;
    public Sprite selectorSlot;
    public Sprite charSlot;
    public Sprite[] bigPortraits;
    /**
     * Position and layer [x, y, layer] where the players start. It is copied from
     * Entity.checkpoints at level load, and reset clears it.
     */
    public static int[] checkpoint;
    /**
     * Set by the first exit event of a level so that later exit events in the same level are
     * ignored.
     */
    public boolean exitTriggered;
    /**
     * Next number that loadLevel gives to a kindCode 19 entity.
     */
    public int nodeCounter;
    /**
     * Which checkpoint of the next level to start at. Event 19 sets it from its y argument; level
     * start reads it and then puts it back to 0.
     */
    public int checkpointIndex;
    /**
     * Offset added to every map tile and entity while the quake effect runs.
     */
    public int shakeX;
    public int shakeY;
    /**
     * Tile coordinates of the four corners of the last box checked. checkCollisionMask and
     * checkEntityCollision both fill these shared arrays, so the values only hold until the next
     * call.
     */
    public int[] cornerTopLeft = new int[2];
    public int[] cornerTopRight = new int[2];
    public int[] cornerBottomLeft = new int[2];
    public int[] cornerBottomRight = new int[2];
    /**
     * Count of type 24 entities in the level that did not start in state 1. The HUD shows it in
     * the node panel.
     */
    public int nodeCount;
    /**
     * Timed effects started by triggerAbility. All of them share effectStart and effectDuration
     * and end together in update.
     */
    public boolean powerActive;
    public boolean invulnerable;
    public boolean quakeActive;
    /**
     * paintHud reads this flag to blink playerA's token. It is cleared together with the other
     * effects.
     */
    public boolean playerAPowerFlash;
    public boolean playerBPowerActive;
    public int effectStart;
    public int effectDuration;
    /**
     * When true, the choice screen lets keys 2048 and 512 change the starting level and prints its
     * number.
     */
    public static boolean levelSelect = false;
    /**
     * Height of the map view: the screen height of 320 minus the HUD panel, which is drawn below
     * the map.
     */
    public int viewHeight;
    /**
     * Height of the budget banner. paintBanner computes it the first time it draws and keeps it
     * afterwards.
     */
    public int bannerHeight = -1;
    /**
     * Y of the first outro line. It starts at 320 and drops by the canvas scroll step each frame.
     */
    public int outroScrollY = 0;
    public int lineSpacing = 4;
    /**
     * Outro line that is fading in (-1 for none) and its current colour. The fade-out pair works
     * the same way for the line reaching the image.
     */
    public int fadeInLine = 0;
    public int fadeInColor = 0;
    public int fadeOutLine = -1;
    public int fadeOutColor = 0;
    public String[] outroLines = null;
    public Sprite outroImage = null;

    /**
     * Starts from an empty entity list and reads game.desc. With newGame true it creates players
     * of characters 0 and 1 and goes straight to level loading. Otherwise it loads the menu images
     * and opens the character choice in subStage 8.
     */
    public GameScreen2(ChaosEngineCanvas gameCanvas, boolean newGame)
    {
        // reset nulls the static canvas, so it has to run before the assignment below.
        this.reset();
        canvas = gameCanvas;
        this.stage = 1;
        this.checkpointIndex = 0;
        // Entities reach this screen through the static Entity.owner.
        Entity.owner = this;
        // Fills the tables that loadLevel and the painters index. It calls canvas.nextPage, so
        // canvas must already be set.
        this.loadGameData();
        if (newGame)
        {
            canvas.showLoadingOverlay();
            this.playerA = new Entity(500, null, null);
            this.playerB = new Entity(501, null, null);
            // The HUD image draws both players' portraits, so it can only be built once both
            // players exist.
            this.loadPanelImage();
            this.setStage(0);
            return;
        }

        this.loadMenuImages();
        canvas.musicTrack = 1;
        this.setStage(8);
    }

    /**
     * Zeroes the static counters, then walks the entity list and cuts every link (neighbours,
     * target, children, parent, sprites) so that no part of the old graph stays reachable through
     * another. It then empties the list and asks for a collection.
     */
    public final void reset()
    {
        roundCounter = 0;
        canvas = null;
        checkpoint = null;
        Entity.playerCount = 0;
        Entity.unitCount = 0;
        Entity.shotCount = 0;
        Entity.objectCount = 0;
        this.playerA = null;
        this.playerB = null;
        Entity entity = Entity.firstEntity;
        Entity next;
        for (; entity != null; entity = next)
        {
            next = entity.nextEntity;
            entity.nextEntity = null;
            entity.prevEntity = null;
            entity.targetEntity = null;
            entity.children = null;
            entity.parent = null;
            entity.sprites = null;
        }

        Entity.owner = null;
        Entity.removeAll();
        System.gc();
    }

    /**
     * Advances the current subStage by one frame. keys is the bit set of held input; single
     * presses are read once each through consumeKey. The pause check at the end runs after
     * whichever subStage acted.
     */
    public final void update(int keys)
    {
        if (this.stage == 1)
        {
            switch (this.subStage)
            {
                case 0:
                {
                    // Saves the records when the selected slot's stored level differs from the
                    // level about to load.
                    if (canvas.slotLevels[canvas.selectedSlot] != this.level)
                    {
                        canvas.saveRecords("MS_CHAOSENGINE", true);
                    }

                    // Counters and effect flags start clear for every level. paintGame sizes its
                    // draw list from these counters.
                    Entity.playerCount = 0;
                    Entity.unitCount = 0;
                    Entity.shotCount = 0;
                    Entity.objectCount = 0;
                    this.powerActive = false;
                    this.invulnerable = false;
                    this.quakeActive = false;
                    this.playerBPowerActive = false;
                    this.playerAPowerFlash = false;
                    // loadLevel fills Entity.checkpoints, which the next step reads.
                    this.loadLevel(this.level);
                    // Starts at the checkpoint the last exit chose (the first one for a new or
                    // loaded game). If the level has no checkpoint records, Entity.checkpoints is
                    // null and this line throws.
                    checkpoint = Entity.checkpoints[this.checkpointIndex];
                    // playerA always starts a level facing direction 2.
                    this.playerA.direction = 2;
                    this.playerB.checkActive(true);
                    this.spawnPlayers(checkpoint);
                    // The index is used up: later loads start at checkpoint 0 unless an exit sets
                    // another.
                    this.checkpointIndex = 0;
                    // The pick money already went into gold when the players were created. Zeroing
                    // it means that entering the results screen adds nothing more.
                    this.budget = 0;
                    this.cameraTarget = this.playerA;
                    canvas.musicTrack = 2 + this.tileset;
                    canvas.hideOverlay();
                    this.stageSince = ChaosEngineCanvas.frameCount;
                    this.exitTriggered = false;
                    // Snapping puts the view on playerA at once, clamped to the map, instead of
                    // panning in from the old position.
                    this.centerCamera(true);
                    this.setStage(1);
                    break;
                }
                case 1:
                    // The level banner holds for more than 30 frames, then the second banner
                    // follows. inPlay stays false, so the pause key is ignored.
                    if (ChaosEngineCanvas.frameCount - this.stageSince > 30)
                    {
                        this.setStage(3);
                        this.stageSince = ChaosEngineCanvas.frameCount;
                    }

                    this.inPlay = false;
                    break;
                case 3:
                    // The second banner holds for more than 25 frames while the camera eases
                    // toward playerA, moving an eighth of the remaining distance each frame. The
                    // players' targets are forced inactive every frame until setStage leaves
                    // subStage 3 and turns them back on.
                    if (ChaosEngineCanvas.frameCount - this.stageSince > 25)
                    {
                        this.setStage(4);
                    }

                    if (this.playerA.targetEntity != null && this.playerA.targetEntity.activeState)
                    {
                        this.playerA.targetEntity.activeState = false;
                    }

                    if (this.playerB.targetEntity != null && this.playerB.targetEntity.activeState)
                    {
                        this.playerB.targetEntity.activeState = false;
                    }

                    this.inPlay = false;
                    this.centerCamera(false);
                    this.moveCamera(3);
                    break;
                case 4:
                    // Lasts one frame: playerA, and playerB when checkActive(false) allows, enter
                    // state 12, then play begins.
                    this.playerA.setState(12);
                    if (this.playerB.checkActive(false))
                    {
                        this.playerB.setState(12);
                    }

                    this.setStage(5);
                    this.inPlay = false;
                    break;
                // Waits for playerA to reach state 99 and for playerB to be in state 99 or 3, dead
                // or knocked out. Then it opens the results. Until that happens, this case runs
                // exactly like play.
                case 9:
                    if (this.playerA.state == 99 && (this.playerB.state == 99 || this.playerB.state == 3 || this.playerB.isDead || this.playerB.knockedOut))
                    {
                        canvas.showLoadingOverlay();
                        this.setStage(7);
                        this.stageSince = ChaosEngineCanvas.frameCount;
                        canvas.hideOverlay();
                        ChaosEngineCanvas.clearKeys();
                        break;
                    }
                    // falls through: the level keeps running until both players have left
                case 5:
                    this.inPlay = true;
                    // playerA in state 3 ends the level through the game-over banner.
                    if (this.playerA.state == 3)
                    {
                        this.setStage(10);
                    }
                    else
                    {
                        // Input is ignored while playerA is dead or in state 10 or 12. The
                        // diagonal tests come before the single-bit tests, so the pair 2 and 0x10
                        // gives direction 1, not 0 or 2. The bits 0x400, 0x200, 0x1000 and 0x800
                        // each give the same four diagonals on their own.
                        if (!this.playerA.isDead && this.playerA.state != 10 && this.playerA.state != 12)
                        {
                            if ((keys & 0x400) != 0 || (keys & 2) != 0 && (keys & 0x10) != 0)
                            {
                                this.playerA.direction = 1;
                                this.playerA.setState(1);
                            }
                            else if ((keys & 0x200) != 0 || (keys & 2) != 0 && (keys & 8) != 0)
                            {
                                this.playerA.direction = 7;
                                this.playerA.setState(1);
                            }
                            else if ((keys & 0x1000) != 0 || (keys & 4) != 0 && (keys & 0x10) != 0)
                            {
                                this.playerA.direction = 3;
                                this.playerA.setState(1);
                            }
                            else if ((keys & 0x800) != 0 || (keys & 4) != 0 && (keys & 8) != 0)
                            {
                                this.playerA.direction = 5;
                                this.playerA.setState(1);
                            }
                            else if ((keys & 2) != 0)
                            {
                                this.playerA.direction = 0;
                                this.playerA.setState(1);
                            }
                            else if ((keys & 4) != 0)
                            {
                                this.playerA.direction = 4;
                                this.playerA.setState(1);
                            }
                            else if ((keys & 8) != 0)
                            {
                                this.playerA.direction = 6;
                                this.playerA.setState(1);
                            }
                            else if ((keys & 0x10) != 0)
                            {
                                this.playerA.direction = 2;
                                this.playerA.setState(1);
                            }
                            else if ((keys & 0x40) != 0)
                            {
                                // Bit 0x40 enters state 2 once and leaves the state alone while
                                // the bit stays held.
                                if (this.playerA.state != 2)
                                {
                                    this.playerA.setState(2);
                                }
                            }
                            else if (!this.inputLocked && (keys & 0x2000) != 0)
                            {
                                if (this.playerA.state != 7)
                                {
                                    this.playerA.setState(7);
                                }
                            }
                            else if (keys == 0)
                            {
                                this.playerA.setState(0);
                            }
                        }

                        // The result is dropped, so a pending 16384 press is simply discarded each
                        // frame.
                        ChaosEngineCanvas.consumeKey(16384);
                        // Each press uses one ammo charge whether or not triggerAbility reports
                        // the ability as used. The returned flag makes the HUD blink playerB's
                        // token.
                        if (ChaosEngineCanvas.consumeKey(32768) && !this.inputLocked && this.playerB.state != 7 && this.playerB.state != 11 && this.playerB.state != 3 && !this.playerB.isDead && this.playerB.ammo > 0)
                        {
                            this.playerBPowerActive = this.triggerAbility(this.playerB, this.playerB.specialType);
                            this.playerB.ammo--;
                        }

                        // Each offset flips between +2 and -2 every frame. Starting from 0 it runs
                        // 2, -2, 2, so the whole view jitters over 4 pixels.
                        if (this.quakeActive)
                        {
                            if (this.shakeX > 0)
                            {
                                this.shakeX = -2;
                            }
                            else
                            {
                                this.shakeX = 2;
                            }

                            if (this.shakeY > 0)
                            {
                                this.shakeY = -2;
                            }
                            else
                            {
                                this.shakeY = 2;
                            }
                        }

                        // Invulnerability puts hp back to the value saved when it began, so damage
                        // taken in the previous frame never stays.
                        if (this.invulnerable)
                        {
                            this.playerA.hp = this.playerA.savedHp;
                            this.playerB.hp = this.playerB.savedHp;
                        }

                        // One timer ends every effect. effectDuration frames after the latest
                        // trigger, all five flags clear at once. Example: a quake at frame 100
                        // with duration 25 stops at frame 125, and so does any invulnerability
                        // that was running alongside it.
                        if ((this.powerActive || this.invulnerable || this.quakeActive || this.playerAPowerFlash || this.playerBPowerActive) && ChaosEngineCanvas.frameCount - this.effectStart >= this.effectDuration)
                        {
                            if (this.invulnerable)
                            {
                                this.playerA.hp = this.playerA.savedHp;
                                this.playerB.hp = this.playerB.savedHp;
                            }

                            if (this.quakeActive)
                            {
                                this.shakeY = 0;
                                this.shakeX = 0;
                            }

                            this.powerActive = false;
                            this.invulnerable = false;
                            this.quakeActive = false;
                            this.playerBPowerActive = false;
                            this.playerAPowerFlash = false;
                        }

                        // Recomputes the target from cameraTarget, then moves half the remaining
                        // distance each frame.
                        this.centerCamera(false);
                        this.scrollCamera();
                        // Entities queue themselves on removeList during their update. Starting
                        // with an empty list means only this frame's removals are unlinked below.
                        Entity.removeList.removeAllElements();
                        for (Entity entity = Entity.firstEntity; entity != null; entity = entity.nextEntity)
                        {
                            // A failure in one entity's update is dropped, so the rest of the list
                            // still updates this frame.
                            try
                            {
                                entity.update();
                                // While the quake runs, each active kind-1 entity loses 20 hp per
                                // frame and goes to state 3 once its hp falls below 0.
                                if (this.quakeActive && entity.activeState && entity.kind == 1)
                                {
                                    entity.hp -= 20;
                                    if (entity.hp < 0)
                                    {
                                        entity.setState(3);
                                    }
                                }
                            }
                            catch (Exception ignored)
                            {
                            }
                        }

                        // Unlinking waits until the walk is over, so nextEntity stays valid while
                        // iterating. Each removed entity is spliced out of the list and all its
                        // references are cleared.
                        Enumeration removed = Entity.removeList.elements();
                        while (removed.hasMoreElements())
                        {
                            Entity entity;
                            if ((entity = (Entity) removed.nextElement()) == Entity.firstEntity)
                            {
                                Entity.firstEntity = entity.nextEntity;
                                Entity.firstEntity.prevEntity = null;
                            }
                            else if (entity == Entity.lastEntity)
                            {
                                Entity.lastEntity = entity.prevEntity;
                                Entity.lastEntity.nextEntity = null;
                            }
                            else if (entity.prevEntity != null && entity.nextEntity != null)
                            {
                                entity.prevEntity.nextEntity = entity.nextEntity;
                                entity.nextEntity.prevEntity = entity.prevEntity;
                            }

                            entity.nextEntity = null;
                            entity.prevEntity = null;
                            entity.targetEntity = null;
                            entity.children = null;
                            entity.parent = null;
                            entity.sprites = null;
                        }

                        Entity.removeList.removeAllElements();
                    }

                    break;
                case 7:
                    // The outro scrolls until key 128 is pressed or scrollY reaches the point
                    // where one line past the last would sit at the image bottom minus
                    // textBaseline. Then select is shown and the results table takes over.
                    if (this.outroActive)
                    {
                        this.outroScrollY -= canvas.scrollStep;
                        if (!ChaosEngineCanvas.consumeKey(128) && this.outroScrollY != 106 - (this.outroImage.height >> 1) + this.outroImage.height - GameScreen.textBaseline - this.outroLines.length * (GameScreen.textBaseline + this.lineSpacing))
                        {
                            break;
                        }

                        this.outroActive = false;
                        this.outroImage = null;
                        this.outroLines = null;
                        canvas.selectShown = true;
                        canvas.backShown = false;
                        canvas.musicTrack = 1;
                        break;
                    }

                    // Refills the canvas's left highlight timer to 4 whenever it runs out while
                    // the results show.
                    if (canvas.leftHighlightTimer <= 0)
                    {
                        canvas.leftHighlightTimer = 4;
                    }

                    if (ChaosEngineCanvas.consumeKey(128))
                    {
                        // Normal level end: only the two players stay in the entity list, their
                        // shot and hit counts restart, and the level index moves on. Otherwise the
                        // game was lost or finished, and the score is handled below.
                        if (!this.gameOver && !this.gameFinished)
                        {
                            canvas.showLoadingOverlay();
                            Entity.removeAll();
                            Entity.addEntity(this.playerA);
                            Entity.addEntity(this.playerB);
                            this.playerB.checkActive(true);
                            roundCounter = 0;
                            this.playerA.shots = 0;
                            this.playerA.hits = 0;
                            this.playerB.shots = 0;
                            this.playerB.hits = 0;
                            // The sprite cache is replaced by empty entries of the same length,
                            // because entity type indices address it. loadLevel then loads only
                            // the types the next level needs.
                            int spriteCount = this.entitySprites.length;
                            this.entitySprites = null;
                            this.entitySprites = new Sprite[spriteCount][0];
                            this.level++;
                            // The level index never goes past the last file.
                            if (this.level >= this.levelFiles.length)
                            {
                                this.level = (byte) (this.levelFiles.length - 1);
                            }

                            this.tileGroups = null;
                            // The choice uses the incremented index. Indices 3, 6 and so on show
                            // the chapter message. Otherwise, playerB below 0 lives gets the
                            // revive message; otherwise even indices open the shop and odd ones
                            // load directly. Example: finishing index 3 gives 4, the shop;
                            // finishing index 4 gives 5, straight to loading.
                            if (this.level % 3 == 0)
                            {
                                this.playerA.resetProgress();
                                this.playerB.resetProgress();
                                this.chapterEnd = true;
                                this.setStage(12);
                                break;
                            }

                            if (this.playerB.lives < 0)
                            {
                                this.setStage(12);
                                break;
                            }

                            if (this.level % 2 == 0)
                            {
                                this.setStage(11);
                                break;
                            }

                            this.setStage(0);
                            break;
                        }

                        // End of game: both scores are summed, and name entry opens when
                        // findScoreRank returns a rank of 0 or more. Otherwise the menu returns.
                        canvas.showLoadingOverlay();
                        this.finalScore = this.playerA.score + this.playerB.score;
                        canvas.endGame();
                        if (canvas.findScoreRank(this.finalScore) >= 0)
                        {
                            canvas.startNameEntry();
                        }
                        else
                        {
                            canvas.showMenu(false);
                        }

                        canvas.hideOverlay();
                    }

                    break;
                case 8:
                    this.updateCharacterSelect();
                    break;
                case 10:
                    // The game-over banner holds for more than 20 frames, then the results follow.
                    if (ChaosEngineCanvas.frameCount - this.stageSince > 20)
                    {
                        this.setStage(7);
                    }

                    this.inPlay = false;
                    break;
                case 11:
                    this.updateUpgrade();
                    break;
                case 12:
                    this.updateMessage();
                    break;
                case 13:
                    // Switches once more than delayFrames frames have passed since stageSince.
                    // With 0 it switches on the frame after entry.
                    if (ChaosEngineCanvas.frameCount - this.stageSince > this.delayFrames)
                    {
                        this.setStage(this.nextStage);
                        this.delayFrames = 0;
                    }

                    break;
                case 14:
                    // Like subStage 3, the players' targets stay inactive while the camera pans at
                    // an eighth per frame. Once the camera settles, nextStage and delayFrames pass
                    // on to subStage 13. Event 23 enters this subStage.
                    if (this.playerA.targetEntity != null && this.playerA.targetEntity.activeState)
                    {
                        this.playerA.targetEntity.activeState = false;
                    }

                    if (this.playerB.targetEntity != null && this.playerB.targetEntity.activeState)
                    {
                        this.playerB.targetEntity.activeState = false;
                    }

                    this.inPlay = true;
                    this.centerCamera(false);
                    this.moveCamera(3);
                    if (this.cameraSettled)
                    {
                        this.queueDelayedAction(this.nextStage, this.delayFrames);
                    }

                    break;
                default:
                    break;
            }

            // The pause menu opens only during play while the canvas shows its select label.
            if (this.inPlay && canvas.selectShown && ChaosEngineCanvas.consumeKey(128))
            {
                canvas.showMenu(true);
            }
        }
    }

    /**
     * Two picks come from one budget. The cursor never rests on the first pick. Back undoes the
     * latest pick, or leaves to the menu when nothing is picked. Confirm makes a pick; after both
     * picks it creates the players and starts loading the level.
     */
    private void updateCharacterSelect()
    {
        if (!this.choosingFirst && canvas.leftHighlightTimer <= 0)
        {
            canvas.leftHighlightTimer = 4;
        }

        // The level changes only when levelSelect is on, and stays within 0 to
        // levelFiles.length-1.
        if (levelSelect && ChaosEngineCanvas.consumeKey(2048))
        {
            if (this.level > 0)
            {
                this.level--;
            }
        }
        else if (levelSelect && ChaosEngineCanvas.consumeKey(512) && this.level < this.levelFiles.length - 1)
        {
            this.level++;
        }

        if (this.choosingFirst && ChaosEngineCanvas.consumeKey(8))
        {
            // Key 8 moves one slot left. Landing on the first pick steps one further, or to slot 1
            // when at slot 0. Example: first pick 2, cursor 3 goes to 2, then to 1.
            if (this.cursor > 0)
            {
                this.cursor--;
            }

            if (this.firstChoice == this.cursor)
            {
                if (this.cursor == 0)
                {
                    this.cursor = 1;
                }
                else
                {
                    this.cursor--;
                }
            }
        }
        else if (this.choosingFirst && ChaosEngineCanvas.consumeKey(16))
        {
            // Key 16 moves one slot right. Landing on the first pick steps one further, except at
            // slot 5, which steps back to 4; that matches the six entries of characterCosts.
            if (this.cursor < this.characterCount - 1)
            {
                this.cursor++;
            }

            if (this.firstChoice == this.cursor)
            {
                if (this.cursor == 5)
                {
                    this.cursor = 4;
                }
                else
                {
                    this.cursor++;
                }
            }
        }
        else if (this.choosingFirst && (ChaosEngineCanvas.consumeKey(2) || ChaosEngineCanvas.consumeKey(4)) && this.firstChoice != (this.cursor + (this.characterCount >> 1)) % this.characterCount)
        {
            // Keys 2 and 4 jump half the slot count, switching between the rows of three. With 6
            // slots, 1 becomes (1+3)%6 = 4 and 4 becomes 1. The jump is refused when it would land
            // on the first pick.
            this.cursor = (this.cursor + (this.characterCount >> 1)) % this.characterCount;
        }

        // Either 64 or 128 confirms. Because || stops at the first true result, 128 is only read
        // when 64 was not pressed. Key 256 is back.
        if (!ChaosEngineCanvas.consumeKey(64) && !ChaosEngineCanvas.consumeKey(128))
        {
            if (ChaosEngineCanvas.consumeKey(256))
            {
                if (this.choosingFirst && this.firstChoice < 0)
                {
                    canvas.showLoadingOverlay();
                    this.unloadMenuImages();
                    canvas.endGame();
                    canvas.showMenu(false);
                    canvas.hideOverlay();
                    return;
                }

                // Undoing the second pick refunds it and puts the cursor on slot 0, unless slot 0
                // is the first pick.
                if (!this.choosingFirst && this.secondChoice >= 0)
                {
                    this.budget += this.characterCosts[this.secondChoice];
                    this.secondChoice = -1;
                    if (this.firstChoice != 0)
                    {
                        this.cursor = 0;
                    }
                    else
                    {
                        this.cursor = 1;
                    }

                    this.choosingFirst = true;
                    return;
                }

                // Undoing the first pick refunds it and puts the cursor back on slot 0.
                if (this.choosingFirst && this.firstChoice >= 0)
                {
                    this.budget += this.characterCosts[this.firstChoice];
                    this.firstChoice = -1;
                    this.cursor = 0;
                }
            }
        }
        else
        {
            if (!this.choosingFirst)
            {
                canvas.showLoadingOverlay();
                this.unloadMenuImages();
                // Each player gets half the money that is left, with any odd unit dropped.
                // Example: picks 0 and 4 cost 2750+2500, leaving 750, so each player starts with
                // 375 gold.
                this.playerA = new Entity(500 + this.firstChoice, null, null);
                this.playerB = new Entity(500 + this.secondChoice, null, null);
                this.playerA.gold = this.budget >> 1;
                this.playerB.gold = this.budget >> 1;
                this.loadPanelImage();
                // Marks the save slot as used, with the current time, before writing the records.
                canvas.slotSaved[canvas.selectedSlot] = true;
                canvas.slotTimes[canvas.selectedSlot] = System.currentTimeMillis();
                canvas.saveRecords("MS_CHAOSENGINE", true);
                this.setStage(0);
                return;
            }

            if (this.firstChoice < 0)
            {
                // First pick: its price comes off the budget, and the cursor moves to slot 0, or
                // to slot 1 when 0 was the pick.
                this.firstChoice = this.cursor;
                this.budget -= this.characterCosts[this.cursor];
                if (this.cursor != 0)
                {
                    this.cursor = 0;
                    return;
                }

                this.cursor = 1;
                return;
            }

            if (this.secondChoice < 0)
            {
                // Second pick: its price comes off the budget and the cursor stops moving, so only
                // confirm or undo remain.
                this.secondChoice = this.cursor;
                this.budget -= this.characterCosts[this.cursor];
                this.choosingFirst = false;
                this.cursor = 0;
                return;
            }
        }
    }

    /**
     * Shop for one player at a time. Keys 2 and 4 move between rows 0 and 3; confirm buys health,
     * an ammo charge or a life, and on row 3 hands over to playerB or ends shopping.
     */
    private void updateUpgrade()
    {
        if (ChaosEngineCanvas.consumeKey(2))
        {
            if (this.cursor > 0)
            {
                this.cursor--;
            }
        }
        else if (ChaosEngineCanvas.consumeKey(4))
        {
            if (this.cursor < 3)
            {
                this.cursor++;
            }
        }
        else if ((ChaosEngineCanvas.consumeKey(64) || ChaosEngineCanvas.consumeKey(128)) && this.canAfford)
        {
            // A purchase needs canAfford from the previous frame, and each row then checks the
            // gold again.
            switch (this.cursor)
            {
                case 0:
                    // Heals 15 at full price even when less is restored. maxHp 100 and hp 90 ends
                    // at 100 for 150 gold. Nothing is sold at full health.
                    if (this.shopPlayer.gold >= this.upgradePrices[this.cursor] && this.shopPlayer.hp < this.shopPlayer.maxHp)
                    {
                        this.shopPlayer.hp += 15;
                        if (this.shopPlayer.hp > this.shopPlayer.maxHp)
                        {
                            this.shopPlayer.hp = this.shopPlayer.maxHp;
                        }

                        this.shopPlayer.gold -= this.upgradePrices[this.cursor];
                    }

                    break;
                case 1:
                    // Ammo is capped at 6 charges, matching the six pips the shop draws.
                    if (this.shopPlayer.gold >= this.upgradePrices[this.cursor] && this.shopPlayer.ammo < 6)
                    {
                        this.shopPlayer.ammo++;
                        this.shopPlayer.gold -= this.upgradePrices[this.cursor];
                    }

                    break;
                case 2:
                    if (this.shopPlayer.gold >= this.upgradePrices[this.cursor])
                    {
                        this.shopPlayer.lives++;
                        this.shopPlayer.gold -= this.upgradePrices[this.cursor];
                    }

                    break;
                case 3:
                    // Row 3 passes the shop to playerB when playerA was shopping and playerB has 0
                    // or more lives. Each later price test in the cursor cascade overrides the
                    // earlier one, so the cursor ends at 0 with 600 gold or more and at 3
                    // otherwise. With 400 gold, the 150 and 325 tests fail but the 600 test sets
                    // 3.
                    if (this.shopPlayer == this.playerA && this.playerB.lives >= 0)
                    {
                        this.shopPlayer = this.playerB;
                        this.cursor = 0;
                        if (this.shopPlayer.gold < this.upgradePrices[0])
                        {
                            this.cursor = 1;
                        }

                        if (this.shopPlayer.gold < this.upgradePrices[1])
                        {
                            this.cursor = 2;
                        }

                        if (this.shopPlayer.gold < this.upgradePrices[2])
                        {
                            this.cursor = 3;
                        }

                        break;
                    }

                    // Shopping is over: the HUD is rebuilt and the next level loads.
                    canvas.showLoadingOverlay();
                    this.loadPanelImage();
                    this.setStage(0);
                    break;
                default:
                    break;
            }
        }

        // Row 3 has no price, so it always counts as affordable.
        if (this.cursor == 3)
        {
            this.canAfford = true;
            return;
        }

        if (this.shopPlayer.gold < this.upgradePrices[this.cursor])
        {
            this.canAfford = false;
            return;
        }

        this.canAfford = true;
    }

    /**
     * Acts only on confirm. It first revives playerB if allowed, then either shows the message
     * screen again or moves on the same way the results screen does.
     */
    private void updateMessage()
    {
        if (ChaosEngineCanvas.consumeKey(64) || ChaosEngineCanvas.consumeKey(128))
        {
            canvas.showLoadingOverlay();
            boolean justRevived = false;
            // A revive happens only once, never at a chapter end, only when offered, and only when
            // playerB's lives are below 0. The 400 comes from playerB first and the rest from
            // playerA: with B at 150 and A at 500, B ends at 0 and A at 250.
            if (!this.chapterEnd && !this.revived && this.canRevive && this.playerB.lives < 0)
            {
                this.playerB.lives++;
                if (this.playerB.gold >= 400)
                {
                    this.playerB.gold -= 400;
                }
                else
                {
                    this.playerA.gold -= 400 - this.playerB.gold;
                    this.playerB.gold = 0;
                }

                this.revived = true;
                justRevived = true;
                this.playerB.setState(0);
                this.playerB.hp = this.playerB.maxHp;
                this.playerB.knockedOut = false;
            }

            // Re-entering subStage 12 shows the next message. After a revive it shows the
            // confirmation. After a chapter end with playerB still out, setStage clears chapterEnd
            // on the way out of 12, so the re-entry offers the revive.
            if (this.chapterEnd && this.playerB.lives < 0 || justRevived)
            {
                this.setStage(12);
                return;
            }

            // Same rule as the results screen: even level indices open the shop, odd ones load at
            // once.
            if (this.level % 2 == 0)
            {
                this.setStage(11);
            }
            else
            {
                this.setStage(0);
            }

            this.revived = false;
        }
    }

    /**
     * Draws the current subStage. Any exception ends the frame quietly, leaving whatever was
     * already drawn.
     */
    public final void paint(Graphics graphics)
    {
        try
        {
            if (this.stage == 1)
            {
                switch (this.subStage)
                {
                    case 0:
                        // subStage 0 clears the screen and shows hudText with the page dots while
                        // the level loads.
                        GameScreen.setColor(graphics, 0);
                        graphics.fillRect(0, 0, 240, 320);
                        canvas.drawTitledImage(graphics, this.hudText, canvas.menuTextY);
                        canvas.drawPageDots(graphics);
                        break;
                    case 1:
                    case 3:
                    case 10:
                    {
                        this.paintGame(graphics);
                        // Centres the title box in the map view: half of viewHeight minus half of
                        // two border heights plus one text line.
                        int titleY = (this.viewHeight >> 1) - ((canvas.menuBorderImages[0].height << 1) + canvas.lineHeight >> 1);
                        canvas.drawTitledImage(graphics, this.hudText, titleY);
                        break;
                    }
                    case 4:
                    case 5:
                    case 9:
                    case 13:
                    case 14:
                        this.paintGame(graphics);
                        break;
                    case 7:
                        this.paintResults(graphics);
                        break;
                    case 8:
                        this.paintCharacterSelect(graphics);
                        break;
                    case 11:
                        this.paintUpgradeScreen(graphics);
                        break;
                    case 12:
                        this.paintMessage(graphics);
                        break;
                    default:
                        break;
                }
            }

            return;
        }
        catch (Exception ignored)
        {
            return;
        }
    }

    /**
     * Draws the map, then the active entities sorted so that later ones cover earlier ones, then
     * the HUD below the view.
     */
    private void paintGame(Graphics graphics)
    {
        try
        {
            this.paintMap(graphics);
            // The array is sized from Entity's four counters. The draw loop stops at the first
            // empty slot.
            Entity[] visible = new Entity[Entity.shotCount + Entity.unitCount + Entity.playerCount + Entity.objectCount];
            int count = 0;
            for (Entity entity = Entity.firstEntity; entity != null; entity = entity.nextEntity)
            {
                if (!entity.inactiveState && entity.activeState)
                {
                    visible[count++] = entity;
                }
            }

            // After sorting, entities further down the list are drawn over those before them.
            sortByDepth(visible);
            for (int index = 0; index < visible.length && visible[index] != null; index++)
            {
                visible[index].paint(graphics, this.shakeX, this.shakeY);
            }

            if (debugDraw)
            {
                // Draws the debug marker at playerB's aim point, in view coordinates.
                graphics.setColor(12978727);
                graphics.fillRect((this.playerB.aimX >> 8) - this.cameraX - 2, (this.playerB.aimY >> 8) - this.cameraY - 2, 4, 4);
            }

            this.paintHud(graphics);
            return;
        }
        catch (Exception ignored)
        {
            return;
        }
    }

    /**
     * Draws only the tiles inside the view plus a one-tile margin, clamped to the map. Example:
     * cameraX 100 gives startX 2 and endX (100+240)/32+1 = 11, so columns 2 to 10.
     */
    private void paintMap(Graphics graphics)
    {
        int startX = this.cameraX / 32 - 1;
        int startY = this.cameraY / 32 - 1;
        int endX = (Math.abs(this.cameraX) + 240) / 32 + 1;
        int endY = (Math.abs(this.cameraY) + this.viewHeight) / 32 + 1;
        if (endX > this.mapWidth)
        {
            endX = this.mapWidth;
        }

        if (endY > this.mapHeight)
        {
            endY = this.mapHeight;
        }

        if (startX < 0)
        {
            startX = 0;
        }

        if (startY < 0)
        {
            startY = 0;
        }

        for (int tileX = startX; tileX < endX; tileX++)
        {
            for (int tileY = startY; tileY < endY; tileY++)
            {
                int tile;
                // Only the low 12 bits pick the tile, so the occupied bit never changes a tile's
                // image.
                if ((tile = this.mapData[tileX][tileY] & 0xfff) >= 0)
                {
                    // A tile whose image index equals emptyTileIndex is filled with emptyTileColor
                    // instead of drawn.
                    if (this.tileImageIndex[tile] != this.emptyTileIndex)
                    {
                        this.tileGroups[this.tileImageIndex[tile]].draw(graphics, tileX * 32 - this.cameraX + this.shakeX, tileY * 32 - this.cameraY + this.shakeY);
                    }
                    else
                    {
                        GameScreen.setColor(graphics, this.emptyTileColor);
                        graphics.fillRect(tileX * 32 - this.cameraX + this.shakeX, tileY * 32 - this.cameraY + this.shakeY, 32, 32);
                    }
                }
            }
        }
    }

    /**
     * Draws the HUD image composed by loadPanelImage under the map view, then draws live numbers,
     * bars, tokens and pips over it. playerB's half is shifted right by the panel width, plus the
     * node panel width when that sprite exists.
     */
    private void paintHud(Graphics graphics)
    {
        int hudY = this.viewHeight;
        this.hudImage.draw(graphics, 0, hudY);
        this.drawNumber(graphics, this.playerA.score, 43, hudY + 6, 5, false);
        // Lives below 1 are shown as 0.
        this.drawNumber(graphics, this.playerA.lives > 0 ? this.playerA.lives : 0L, 20, hudY + 6, 2, false);
        this.paintHealthBar(graphics, this.playerA, 24, hudY + 19);
        // While the effect flag is on, the token shows only when bit 4 of frameCount is set: 4
        // frames on, 4 frames off.
        if (!this.playerAPowerFlash || this.playerAPowerFlash && (ChaosEngineCanvas.frameCount & 4) != 0)
        {
            this.tokenSprites[this.playerA.iconIndex].draw(graphics, 82, hudY + 4);
        }

        // One pip per ammo charge, each 4 pixels wide, stacked upward 3 pixels apart starting from
        // hudY+19.
        for (int pip = 0; pip < this.playerA.ammo; pip++)
        {
            GameScreen.setColor(graphics, 14192712);
            graphics.fillRect(101, hudY + 19 - pip * 3, 4, 2);
            GameScreen.setColor(graphics, 16308368);
            graphics.fillRect(101, hudY + 19 - pip * 3 + 1, 4, 2);
        }

        // The node panel sits between the two player panels, and the node count is drawn on it.
        int offsetX = 0 + this.panelSprite.width;
        if (this.nodePanelSprite != null)
        {
            this.drawNumber(graphics, this.nodeCount, offsetX + 12, hudY + 6, 2, false);
            offsetX += this.nodePanelSprite.width;
        }

        this.drawNumber(graphics, this.playerB.score, offsetX + 43, hudY + 6, 5, false);
        this.drawNumber(graphics, this.playerB.lives > 0 ? this.playerB.lives : 0L, offsetX + 20, hudY + 6, 2, false);
        if (this.playerB.state != 3)
        {
            this.paintHealthBar(graphics, this.playerB, offsetX + 24, hudY + 19);
        }

        if (!this.playerBPowerActive || this.playerBPowerActive && (ChaosEngineCanvas.frameCount & 4) != 0)
        {
            this.tokenSprites[this.playerB.iconIndex].draw(graphics, offsetX + 82, hudY + 4);
        }

        for (int pip = 0; pip < this.playerB.ammo; pip++)
        {
            GameScreen.setColor(graphics, 14192712);
            graphics.fillRect(offsetX + 101, hudY + 19 - pip * 3, 4, 2);
            GameScreen.setColor(graphics, 16308368);
            graphics.fillRect(offsetX + 101, hudY + 19 - pip * 3 + 1, 4, 2);
        }

        // The arrow is drawn only while in play and while the canvas is in state 4. Its x is
        // mirrored by leftHanded.
        if (this.inPlay && canvas.state == 4)
        {
            ChaosEngineCanvas.drawArrow(graphics, canvas.leftHanded ? 226 : 4, this.viewHeight - 4 - 4, 7, 2);
        }
    }

    /**
     * Draws three 16-pixel segments, each covering a third of maxHp. scale = 12288/maxHp is
     * 48/maxHp in 8.8 fixed point. Example: maxHp 90 and hp 50 give third 30 and scale 136, so the
     * lower segment is full, the middle one is 20*136>>8 = 10 pixels, and the top is -10 and stays
     * empty.
     */
    private void paintHealthBar(Graphics graphics, Entity entity, int x, int y)
    {
        int third = entity.maxHp / 3;
        GameScreen.setColor(graphics, 33280);
        // The lower segment uses the saved hp while invulnerable; the two upper segments read hp
        // directly.
        int shownHp = this.invulnerable ? entity.savedHp : entity.hp;
        int scale = 12288 / entity.maxHp;
        if (shownHp >= third)
        {
            graphics.fillRect(x, y, 16, 5);
        }
        else if (shownHp > 0)
        {
            graphics.fillRect(x, y, shownHp * scale >> 8, 5);
        }

        GameScreen.setColor(graphics, 16755200);
        int middle;
        // middle is the hp above the first third and top is the hp above the second. A segment is
        // full once its share reaches a third.
        if ((middle = entity.hp - third) >= third)
        {
            graphics.fillRect(x + 16, y, 16, 5);
        }
        else if (middle > 0)
        {
            graphics.fillRect(x + 16, y, middle * scale >> 8, 5);
        }

        GameScreen.setColor(graphics, 16719360);
        int top;
        if ((top = middle - third) >= third)
        {
            graphics.fillRect(x + 32, y, 16, 5);
            return;
        }

        if (top > 0)
        {
            graphics.fillRect(x + 32, y, top * scale >> 8, 5);
        }
    }

    /**
     * Draws the choice screen: a banner with the name and remaining budget, the large portrait,
     * four stat bars, the weapon box, the price and the grid of slots.
     */
    private void paintCharacterSelect(Graphics graphics)
    {
        // Only the name string goes through GameScreen.characterOrder. The portraits, stats,
        // weapons and price below index by cursor directly.
        int character = GameScreen.characterOrder == null ? this.cursor : GameScreen.characterOrder[this.cursor];
        this.paintBanner(graphics, GameMidlet.getString(48), true, GameMidlet.getString(57 + character), this.budget);
        int top = this.screenBorder[0].height + 2;
        int holderY = top + (this.bannerHeight + 3);
        ChaosEngineCanvas.drawButton(graphics, 46 + this.charHolder.width / 4, holderY, 148 - this.charHolder.width / 4, this.charHolder.height, true);
        this.charHolder.draw(graphics, 46 + this.charHolder.width / 4 - (this.charHolder.width >> 1), holderY);
        // The large portrait shows only while a pick is still being made.
        if (this.choosingFirst)
        {
            int portraitX = 46 + this.charHolder.width / 4 - (this.bigPortraits[this.cursor].width >> 1);
            int portraitY = holderY + (this.charHolder.height >> 1) - (this.bigPortraits[this.cursor].width >> 1) + 2;
            this.bigPortraits[this.cursor].draw(graphics, portraitX, portraitY);
        }

        // Each stat row draws a full-width background of 48 pixels, then a bar scaled to the first
        // entry of that stat's list over its last entry. Example: first 3 and last 6 give 12288/6
        // = 2048, and 3*2048>>8 = 24 pixels, half the bar.
        for (int row = 0; row < 4; row++)
        {
            this.screenIcons[row].draw(graphics, 120 - (this.screenIcons[0].width >> 1), holderY + row * this.screenIcons[0].height);
            this.gaugeSprite.draw(graphics, 120 + (this.screenIcons[0].width >> 1) + 1, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1));
            GameScreen.setColor(graphics, 5548749);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2, 48, 10);
            GameScreen.setColor(graphics, 35003);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 3, 48, 4);
            GameScreen.setColor(graphics, 21670);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 6, 48, 3);
            int maxValue = 0;
            int value = 0;
            if (row == 0)
            {
                maxValue = Entity.characterStats[this.cursor][2][Entity.characterStats[this.cursor][2].length - 1];
                value = Entity.characterStats[this.cursor][2][0];
            }
            else if (row == 1)
            {
                maxValue = Entity.characterStats[this.cursor][4][Entity.characterStats[this.cursor][4].length - 1];
                value = Entity.characterStats[this.cursor][4][0];
            }
            else if (row == 2)
            {
                // loadGameData stores stat 1 shifted left by 8 before scaling, so it is shifted
                // back here to keep the ratio in plain units.
                maxValue = Entity.characterStats[this.cursor][1][Entity.characterStats[this.cursor][1].length - 1] >> 8;
                value = Entity.characterStats[this.cursor][1][0] >> 8;
            }
            else if (row == 3)
            {
                maxValue = Entity.characterStats[this.cursor][3][Entity.characterStats[this.cursor][3].length - 1];
                value = Entity.characterStats[this.cursor][3][0];
            }

            int barWidth = value * (12288 / maxValue) >> 8;
            GameScreen.setColor(graphics, 12568576);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2, barWidth, 10);
            GameScreen.setColor(graphics, 47872);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 3, barWidth, 4);
            GameScreen.setColor(graphics, 1673250);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 6, barWidth, 3);
        }

        this.charHolderSmall.draw(graphics, 197, holderY);
        // The two small holders on the right show the portraits of the picks made so far.
        if (this.firstChoice >= 0)
        {
            this.portraits[this.firstChoice].draw(graphics, 197 + (this.charHolderSmall.width >> 1) - (this.portraits[0].width >> 1), holderY + (this.charHolderSmall.height >> 1) - (this.portraits[0].height >> 1));
        }

        this.charHolderSmall.draw(graphics, 197, holderY + this.charHolderSmall.height - 1);
        if (this.secondChoice >= 0)
        {
            this.portraits[this.secondChoice].draw(graphics, 197 + (this.charHolderSmall.width >> 1) - (this.portraits[0].width >> 1), holderY + this.charHolderSmall.height - 1 + (this.charHolderSmall.height >> 1) - (this.portraits[0].height >> 1));
        }

        int weaponY = holderY + (this.charHolder.height + 3);
        ChaosEngineCanvas.drawButton(graphics, 46, weaponY, 148, this.gridSprite.height * 2 + 6, true);
        this.screenIcons[4].draw(graphics, 49, weaponY + 2);
        this.weaponPanels[this.cursor].draw(graphics, 194 - (this.gridSprite.width << 1) - 5 - this.weaponPanels[this.cursor].width - 5, weaponY + 2);
        // Six empty pip boxes; this screen shows no charges.
        for (int pip = 0; pip < 6; pip++)
        {
            int pipX = 194 - (this.gridSprite.width << 1) - 5 - this.weaponPanels[this.cursor].width - 5 + pip * 9;
            int pipY = weaponY + 2 + this.screenIcons[5].height + 2 + (this.screenIcons[5].height >> 1) - 4;
            GameScreen.setColor(graphics, 13470464);
            graphics.fillRect(pipX, pipY, 7, 8);
            GameScreen.setColor(graphics, 7618304);
            graphics.fillRect(pipX, pipY, 6, 7);
        }

        this.gridSprite.draw(graphics, 194 - this.gridSprite.width - 3, weaponY + 2);
        Sprite token = null;
        // Shows the token matching the first weapon of the character under the cursor. Weapon ids
        // 0 to 6 map to fixed token frames; any other id draws no token.
        switch (Entity.characterWeapons[this.cursor][0])
        {
            case 0:
                token = this.tokenSprites[1];
                break;
            case 1:
                token = this.tokenSprites[3];
                break;
            case 2:
                token = this.tokenSprites[4];
                break;
            case 3:
                token = this.tokenSprites[5];
                break;
            case 4:
                token = this.tokenSprites[7];
                break;
            case 5:
                token = this.tokenSprites[10];
                break;
            case 6:
                token = this.tokenSprites[17];
                break;
            default:
                break;
        }

        if (token != null)
        {
            token.draw(graphics, 194 - this.gridSprite.width - 3 + (this.gridSprite.width >> 1) - (token.width >> 1), weaponY + 2 + (this.gridSprite.height >> 1) - (token.height >> 1));
        }

        this.gridSprite.draw(graphics, 194 - (this.gridSprite.width << 1) - 5, weaponY + 2);
        this.gridSprite.draw(graphics, 194 - this.gridSprite.width - 3, weaponY + 2 + this.gridSprite.height + 2);
        this.gridSprite.draw(graphics, 194 - (this.gridSprite.width << 1) - 5, weaponY + 2 + this.gridSprite.height + 2);
        int slotsHeight = this.charSlot.height * 3 + 6;
        int slotsY = weaponY + (this.gridSprite.height * 2 + 6 + 3);
        ChaosEngineCanvas.drawButton(graphics, 46, slotsY, 148, slotsHeight, true);
        // Centres the price icon and a four-digit field inside the slots box.
        int costX = 120 - (this.screenIcons[6].width + 4 * this.bigGoldFont[0].width >> 1);
        this.screenIcons[6].draw(graphics, costX, slotsY + 1);
        GameScreen.setColor(graphics, 0);
        graphics.fillRect(costX + this.screenIcons[7].width + 3, slotsY + 2, 4 * this.bigGoldFont[0].width + 2, this.bigGoldFont[0].height + 2);
        this.drawNumber(graphics, this.characterCosts[this.cursor], costX + this.screenIcons[7].width + 3 + 1, slotsY + 3, 4, true);
        int slotGap = (this.selectorSlot.width >> 1) + 3;
        int selectorOffsetY = (this.selectorSlot.height >> 1) + 2;
        int rowY = this.charSlot.height - 2;
        // marginX centres three columns of slot plus selector inside the 148-pixel-wide box.
        int marginX = 148 - (this.selectorSlot.width - slotGap + this.charSlot.width) * 3 >> 1;
        for (int slot = 0; slot < this.characterCount; slot++)
        {
            int slotX = 46 + marginX + slot % 3 * (slotGap + this.charSlot.width);
            this.charSlot.draw(graphics, slotX, slotsY + rowY);
            this.selectorSlot.draw(graphics, slotX - slotGap, slotsY + rowY - selectorOffsetY);
            // Characters already picked leave their slot without a portrait.
            if (this.firstChoice != slot && this.secondChoice != slot)
            {
                this.portraits[slot].draw(graphics, slotX + (this.charSlot.width >> 1) - (this.portraits[slot].width >> 1), slotsY + rowY + (this.charSlot.height >> 1) - (this.portraits[slot].height >> 1));
            }

            // The selector arrow marks the cursor slot only while picks are still being made.
            if (this.choosingFirst && slot == this.cursor)
            {
                canvas.selectaImage.draw(graphics, slotX - slotGap + 4, slotsY + rowY - selectorOffsetY + 5);
            }

            // the second row starts after the third slot
            if (slot == 2)
            {
                rowY = (rowY << 1) + 2;
            }
        }

        if (levelSelect)
        {
            ChaosEngineCanvas.drawShadowText(graphics, "Level: " + (this.level + 1), 120, 318, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Same layout as the choice screen, but for shopPlayer, with gold in the banner and rows for
     * health, ammo, lives and done.
     */
    private void paintUpgradeScreen(Graphics graphics)
    {
        int character = this.shopPlayer.typeId - 500;
        this.paintBanner(graphics, GameMidlet.getString(49), true, GameMidlet.getString(57 + character), this.shopPlayer.gold);
        int top = this.screenBorder[0].height + 2;
        int holderY = top + (this.bannerHeight + 3);
        ChaosEngineCanvas.drawButton(graphics, 46 + this.charHolder.width / 4, holderY, 148 - this.charHolder.width / 4, this.charHolder.height, true);
        this.charHolder.draw(graphics, 46 + this.charHolder.width / 4 - (this.charHolder.width >> 1), holderY);
        this.bigPortraits[this.shopPlayer.typeId - 500].draw(graphics, 46 + this.charHolder.width / 4 - (this.bigPortraits[this.shopPlayer.typeId - 500].width >> 1), holderY + (this.charHolder.height >> 1) - (this.bigPortraits[this.shopPlayer.typeId - 500].width >> 1) + 2);
        for (int row = 0; row < 4; row++)
        {
            this.screenIcons[row].draw(graphics, 120 - (this.screenIcons[0].width >> 1), holderY + row * this.screenIcons[0].height);
            this.gaugeSprite.draw(graphics, 120 + (this.screenIcons[0].width >> 1) + 1, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1));
            GameScreen.setColor(graphics, 5548749);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2, 48, 10);
            GameScreen.setColor(graphics, 35003);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 3, 48, 4);
            GameScreen.setColor(graphics, 21670);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 6, 48, 3);
            int maxValue = 0;
            int value = 0;
            if (row == 0)
            {
                maxValue = Entity.characterStats[character][2][Entity.characterStats[character][2].length - 1];
                value = Entity.characterStats[character][2][0];
            }
            else if (row == 1)
            {
                maxValue = Entity.characterStats[character][4][Entity.characterStats[character][4].length - 1];
                value = Entity.characterStats[character][4][0];
            }
            else if (row == 2)
            {
                maxValue = Entity.characterStats[character][1][Entity.characterStats[character][1].length - 1] >> 8;
                value = Entity.characterStats[character][1][0] >> 8;
            }
            else if (row == 3)
            {
                maxValue = Entity.characterStats[character][3][Entity.characterStats[character][3].length - 1];
                value = Entity.characterStats[character][3][0];
            }

            int barWidth = value * (12288 / maxValue) >> 8;
            GameScreen.setColor(graphics, 12568576);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2, barWidth, 10);
            GameScreen.setColor(graphics, 47872);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 3, barWidth, 4);
            GameScreen.setColor(graphics, 1673250);
            graphics.fillRect(120 + (this.screenIcons[0].width >> 1) + 1 + 7, holderY + row * this.screenIcons[0].height + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 6, barWidth, 3);
        }

        int boxY = holderY + (this.charHolder.height + 3);
        ChaosEngineCanvas.drawButton(graphics, 46, boxY, 148, this.charSlot.height * 3 + 9, true);
        int costX = 120 - (this.screenIcons[6].width + 4 * this.bigGoldFont[0].width >> 1);
        this.screenIcons[6].draw(graphics, costX, boxY + 1);
        GameScreen.setColor(graphics, 0);
        graphics.fillRect(costX + this.screenIcons[7].width + 3, boxY + 2, 4 * this.bigGoldFont[0].width + 2, this.bigGoldFont[0].height + 2);
        // The price field stays blank on row 3, which has no price.
        if (this.cursor < 3)
        {
            this.drawNumber(graphics, this.upgradePrices[this.cursor], costX + this.screenIcons[7].width + 3 + 1, boxY + 3, 4, true);
        }

        int healthY = boxY + (2 + this.bigGoldFont[0].height + 2 + 2);
        int rowWidth = this.screenIcons[1].width + this.gaugeSprite.width + this.selectorSlot.width + 3;
        int healthX = 120 - (rowWidth >> 1);
        this.selectorSlot.draw(graphics, healthX, healthY + 1);
        // The selector turns red on a row the player cannot pay for.
        if (0 == this.cursor)
        {
            (this.canAfford ? canvas.selectaImage : canvas.selectaRedImage).draw(graphics, healthX + 4, healthY + 1 + 5);
        }

        int healthIconX = healthX + (this.selectorSlot.width + 1);
        this.screenIcons[1].draw(graphics, healthIconX, healthY + 1);
        this.gaugeSprite.draw(graphics, healthIconX + this.screenIcons[0].width + 1, healthY + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1));
        GameScreen.setColor(graphics, 5548749);
        graphics.fillRect(healthIconX + this.screenIcons[0].width + 1 + 7, healthY + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 1 + 2, 48, 10);
        GameScreen.setColor(graphics, 35003);
        graphics.fillRect(healthIconX + this.screenIcons[0].width + 1 + 7, healthY + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 3, 48, 4);
        GameScreen.setColor(graphics, 21670);
        graphics.fillRect(healthIconX + this.screenIcons[0].width + 1 + 1 + 7, healthY + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 6, 48, 3);
        // Current hp drawn on the same 48-pixel scale the HUD uses.
        int scale = 12288 / this.shopPlayer.maxHp;
        int hpWidth = this.shopPlayer.hp * scale >> 8;
        GameScreen.setColor(graphics, 12568576);
        graphics.fillRect(healthIconX + this.screenIcons[0].width + 1 + 7, healthY + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2, hpWidth, 10);
        GameScreen.setColor(graphics, 47872);
        graphics.fillRect(healthIconX + this.screenIcons[0].width + 1 + 7, healthY + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 3, hpWidth, 4);
        GameScreen.setColor(graphics, 1673250);
        graphics.fillRect(healthIconX + this.screenIcons[0].width + 1 + 7, healthY + (this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + 2 + 6, hpWidth, 3);
        int ammoY = healthY + ((this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + this.gaugeSprite.height + 2);
        int ammoX = 120 - (rowWidth >> 1);
        this.selectorSlot.draw(graphics, ammoX, ammoY + 1);
        if (1 == this.cursor)
        {
            (this.canAfford ? canvas.selectaImage : canvas.selectaRedImage).draw(graphics, ammoX + 4, ammoY + 1 + 5);
        }

        int ammoIconX = ammoX + (this.selectorSlot.width + 1);
        this.screenIcons[4].draw(graphics, ammoIconX, ammoY + 1);
        // (gaugeSprite.width - 45) >> 1 centres six pips spaced 9 pixels apart within the gauge
        // width.
        int pipsX = ammoIconX + (this.gaugeSprite.width - 45 >> 1);
        for (int pip = 0; pip < 6; pip++)
        {
            int pipX = pipsX + this.screenIcons[0].width + pip * 9;
            int pipY = ammoY + (this.screenIcons[5].height >> 1) - 4;
            // Pips up to the current ammo are drawn filled; the rest are drawn empty.
            GameScreen.setColor(graphics, pip < this.shopPlayer.ammo ? 16308368 : 13470464);
            graphics.fillRect(pipX, pipY, 7, 8);
            GameScreen.setColor(graphics, pip < this.shopPlayer.ammo ? 14192712 : 7618304);
            graphics.fillRect(pipX, pipY, 6, 7);
        }

        int livesY = ammoY + ((this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + this.gaugeSprite.height + 2);
        int livesX = 120 - (rowWidth >> 1);
        this.selectorSlot.draw(graphics, livesX, livesY + 1);
        if (2 == this.cursor)
        {
            (this.canAfford ? canvas.selectaImage : canvas.selectaRedImage).draw(graphics, livesX + 4, livesY + 1 + 5);
        }

        int livesIconX = livesX + (this.selectorSlot.width + 1);
        this.screenIcons[12].draw(graphics, livesIconX, livesY + 1);
        int livesNumberX = livesIconX + (this.gaugeSprite.width - 45 >> 1);
        GameScreen.setColor(graphics, 0);
        graphics.fillRect(livesNumberX + this.screenIcons[7].width + 3, livesY + 1, 2 * this.bigGoldFont[0].width + 2, this.bigGoldFont[0].height + 2);
        // The lives count is drawn in two big digits.
        this.drawNumber(graphics, this.shopPlayer.lives, livesNumberX + this.screenIcons[7].width + 3 + 1, livesY + 2, 2, true);
        int lineY = livesY + ((this.screenIcons[0].height >> 1) - (this.gaugeSprite.height >> 1) + this.gaugeSprite.height + 2);
        lineY += 2;
        GameScreen.setColor(graphics, 7618304);
        graphics.drawLine(49, lineY, 191, lineY);
        lineY++;
        GameScreen.setColor(graphics, 13470464);
        graphics.drawLine(49, lineY, 191, lineY);
        lineY += 2;
        int doneX = 120 - (rowWidth >> 1);
        this.selectorSlot.draw(graphics, doneX, lineY + 1);
        // The done row always shows the normal selector, since it costs nothing.
        if (3 == this.cursor)
        {
            canvas.selectaImage.draw(graphics, doneX + 4, lineY + 1 + 5);
        }

        int doneIconX = doneX + (this.selectorSlot.width + 1);
        this.screenIcons[11].draw(graphics, doneIconX, lineY + 1);
    }

    /**
     * Shows the chapter, revive-offer or no-revive title, chosen by chapterEnd and then canRevive,
     * with messageLines in a box centred on y 160.
     */
    private void paintMessage(Graphics graphics)
    {
        this.paintBanner(graphics, GameMidlet.getString(this.chapterEnd ? 52 : this.canRevive ? 50 : 51), false, null, -1);
        int top = this.screenBorder[0].height + 2;
        // The box is one line taller than the text, plus padding, and capped to fit above 320.
        // Example: 3 lines with textBaseline 12 give 4*14+6 = 62 pixels.
        int boxHeight = (this.messageLines.length + 1) * (GameScreen.textBaseline + 2) + 6;
        if (top + 4 + boxHeight >= 320)
        {
            boxHeight = 320 - top - 4;
        }

        ChaosEngineCanvas.drawButton(graphics, 10, 160 - (boxHeight >> 1), 220, boxHeight, true);
        GameScreen.setColor(graphics, 16777215);
        graphics.setFont(GameScreen.smallFont);
        // Centres the block of lines vertically around y 160.
        int lineY = 160 - (this.messageLines.length * (GameScreen.textBaseline + 2) >> 1);
        for (int line = 0; line < this.messageLines.length; line++)
        {
            ChaosEngineCanvas.drawShadowText(graphics, this.messageLines[line], 120, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += GameScreen.textBaseline + 2;
        }
    }

    /**
     * Clears the screen, draws the two top border corners and the title, and, when showBudget is
     * set, a banner with the name on the right half and the amount on the left half.
     */
    private void paintBanner(Graphics graphics, String title, boolean showBudget, String name, int amount)
    {
        GameScreen.setColor(graphics, 3888640);
        graphics.fillRect(0, 0, 240, 320);
        this.screenBorder[0].draw(graphics, 0, 0);
        this.screenBorder[1].draw(graphics, 240 - this.screenBorder[1].width, 0);
        int top = this.screenBorder[0].height + 2;
        if (showBudget)
        {
            // The height is the larger of textBaseline and the big font height plus 2, plus 4. It
            // is computed once.
            if (this.bannerHeight < 0)
            {
                this.bannerHeight = (GameScreen.textBaseline < this.bigGoldFont[0].height + 2 ? this.bigGoldFont[0].height + 2 : GameScreen.textBaseline) + 4;
            }

            ChaosEngineCanvas.drawButton(graphics, -2, top, 244, this.bannerHeight, true);
            int textY = top + ((this.bannerHeight >> 1) - (GameScreen.textBaseline >> 1));
            GameScreen.setColor(graphics, 0);
            graphics.setFont(GameScreen.smallFont);
            // The name is centred at x 180 and the amount field around x 60.
            graphics.drawString(name, 180, textY, Graphics.TOP | Graphics.HCENTER);
            int centerY = this.screenBorder[0].height + 2 + (this.bannerHeight >> 1);
            int costX = 60 - (this.screenIcons[7].width + 4 * this.bigGoldFont[0].width >> 1);
            this.screenIcons[6].draw(graphics, costX, centerY - (this.screenIcons[7].height >> 1));
            GameScreen.setColor(graphics, 0);
            graphics.fillRect(costX + this.screenIcons[7].width + 3, centerY - (this.bigGoldFont[0].height >> 1) - 1, 4 * this.bigGoldFont[0].width + 2, this.bigGoldFont[0].height + 2);
            this.drawNumber(graphics, amount, costX + this.screenIcons[7].width + 3 + 1, centerY - (this.bigGoldFont[0].height >> 1), 4, true);
        }

        ChaosEngineCanvas.drawShadowText(graphics, title, 120, GameScreen.textBaseline + 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Draws either the scrolling outro or the results table. The table puts totals, playerA and
     * playerB in columns, with a grand total at the bottom.
     */
    private void paintResults(Graphics graphics)
    {
        if (this.outroActive)
        {
            GameScreen.setColor(graphics, 0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setFont(GameScreen.smallFont);
            int scrollY = this.outroScrollY;
            // Line n sits at scrollY + n*(textBaseline+lineSpacing). It is drawn only while it
            // lies below the image bottom minus textBaseline and no lower than 320 minus
            // textBaseline.
            int imageY = 106 - (this.outroImage.height >> 1);
            for (int line = 0; line < this.outroLines.length; line++)
            {
                if (scrollY + line * (GameScreen.textBaseline + this.lineSpacing) > imageY + this.outroImage.height - GameScreen.textBaseline && scrollY + line * (GameScreen.textBaseline + this.lineSpacing) <= 320 - GameScreen.textBaseline)
                {
                    // A line entering the bottom band starts fading in when no other line is
                    // fading in. A line reaching the image starts fading out.
                    if (scrollY + line * (GameScreen.textBaseline + this.lineSpacing) > 320 - (GameScreen.textBaseline + this.lineSpacing) && scrollY + line * (GameScreen.textBaseline + this.lineSpacing) <= 320 && this.fadeInLine != line && this.fadeInLine == -1)
                    {
                        this.fadeInLine = line;
                        this.fadeInColor = 0;
                    }
                    else if (scrollY + line * (GameScreen.textBaseline + this.lineSpacing) > imageY + this.outroImage.height - GameScreen.textBaseline && scrollY + line * (GameScreen.textBaseline + this.lineSpacing) <= imageY + this.outroImage.height + (GameScreen.textBaseline >> 1) && this.fadeOutLine != line)
                    {
                        this.fadeOutLine = line;
                        this.fadeOutColor = 16777215;
                    }

                    if (line == this.fadeInLine)
                    {
                        // The fade-in colour rises by a fixed step each frame. Once it reaches
                        // 16777215 or turns negative, it is held at 16777215 and the slot is freed
                        // for the next line.
                        this.fadeInColor += 1579032;
                        GameScreen.setColor(graphics, this.fadeInColor);
                        if (this.fadeInColor >= 16777215 || this.fadeInColor < 0)
                        {
                            GameScreen.setColor(graphics, 16777215);
                            this.fadeInColor = 16777215;
                            this.fadeInLine = -1;
                        }
                    }
                    else if (line == this.fadeOutLine)
                    {
                        // The fade-out colour drops each frame. At 0 or below, the line's text is
                        // replaced with an empty string, so it stays gone on later frames.
                        this.fadeOutColor -= 1579032;
                        GameScreen.setColor(graphics, this.fadeOutColor);
                        if (this.fadeOutColor <= 0)
                        {
                            GameScreen.setColor(graphics, 0);
                            this.fadeOutColor = 16777215;
                            this.outroLines[line] = "";
                        }
                    }
                    else
                    {
                        GameScreen.setColor(graphics, 16777215);
                    }

                    graphics.drawString(this.outroLines[line], 120, scrollY + line * (GameScreen.textBaseline + this.lineSpacing), Graphics.TOP | Graphics.HCENTER);
                }
            }

            // The skip arrow blinks 4 frames on, 4 frames off.
            if ((ChaosEngineCanvas.frameCount & 4) != 0)
            {
                ChaosEngineCanvas.drawArrow(graphics, canvas.leftHanded ? 232 : 5, 306, 8, 1);
            }

            // The image is drawn after the text, so lines scrolling up pass behind it.
            this.outroImage.draw(graphics, 120 - (this.outroImage.width >> 1), imageY);
            return;
        }

        this.paintBanner(graphics, GameMidlet.getString(!this.gameOver ? 46 : 47), false, null, -1);
        int top = this.screenBorder[0].height + 2;
        // Width fits the icon, a five-digit total column and two five-digit player columns, plus
        // padding.
        int boxWidth = this.screenIcons[0].width + 3 + (this.bigGoldFont[0].width * 5 + 2) + 2 * (3 + this.bigGoldFont[0].width * 5 + 2) + 4;
        int left = 120 - (boxWidth >> 1);
        int right = 120 + (boxWidth >> 1);
        int slotX = right - 10 - (this.charSlot.width << 1) - 5;
        int boxHeight = 200 - top > 320 ? 318 : 200;
        // Scores above 99999 need a second line in the score row, hence the extra height.
        if (this.playerB.score > 99999 || this.playerA.score > 99999)
        {
            boxHeight += 2;
        }

        int boxY = top + (320 - top - boxHeight >> 1);
        ChaosEngineCanvas.drawButton(graphics, left, boxY, boxWidth, boxHeight, true);
        this.charSlot.draw(graphics, slotX + this.charSlot.width + 5, boxY + 15);
        this.portraits[this.secondChoice].draw(graphics, slotX + this.charSlot.width + 5 + (this.charSlot.width - this.portraits[this.secondChoice].width >> 1), boxY + 15 + (this.charSlot.height - this.portraits[this.secondChoice].height >> 1));
        this.charSlot.draw(graphics, slotX, boxY + 15);
        this.portraits[this.firstChoice].draw(graphics, slotX + (this.charSlot.width - this.portraits[this.secondChoice].width >> 1), boxY + 15 + (this.charSlot.height - this.portraits[this.secondChoice].height >> 1));
        int rowY = boxY + (this.charSlot.height + 15 + 2);
        try
        {
            GameScreen.setColor(graphics, 0);
            long valueA = 0L;
            long valueB = 0L;
            long total = 0L;
            int icon = 0;
            boolean wide = false;
            int digits = 5;
            // Six rows: shots, hits, accuracy, kills, gold and score. Each row draws an icon, a
            // total (except for accuracy, gold and score), then playerA's and playerB's values.
            for (int row = 0; row < 6; row++)
            {
                int rowX = left + 3;
                switch (row)
                {
                    case 0:
                        valueA = this.playerA.shots;
                        valueB = this.playerB.shots;
                        icon = 9;
                        break;
                    case 1:
                        valueA = this.playerA.hits;
                        valueB = this.playerB.hits;
                        icon = 10;
                        break;
                    case 2:
                        // Accuracy is an integer percentage, or 0 with no shots: 30 hits from 120
                        // shots show 25.
                        valueA = this.playerA.shots <= 0 ? 0L : this.playerA.hits * 100 / this.playerA.shots;
                        valueB = this.playerB.shots <= 0 ? 0L : this.playerB.hits * 100 / this.playerB.shots;
                        icon = 8;
                        break;
                    case 3:
                        valueA = this.playerA.kills;
                        valueB = this.playerB.kills;
                        icon = 5;
                        break;
                    case 4:
                        valueA = this.playerA.gold;
                        valueB = this.playerB.gold;
                        icon = 6;
                        break;
                    case 5:
                        valueA = this.playerA.score;
                        valueB = this.playerB.score;
                        icon = 7;
                        // Two separator lines sit above the score row.
                        rowY += 2;
                        GameScreen.setColor(graphics, 7618304);
                        graphics.drawLine(left + 3, rowY, right - 3, rowY);
                        rowY++;
                        GameScreen.setColor(graphics, 13470464);
                        graphics.drawLine(left + 3, rowY, right - 3, rowY);
                        rowY += 5;
                        GameScreen.setColor(graphics, 0);
                        // wide is set when either score passes 99999. From then on the player
                        // fields take 6 digits, or 7 when playerB's value passes 999999, and
                        // playerB's value moves to a second line under playerA's.
                        wide = !(valueB <= 99999L && valueA <= 99999L);
                        break;
                    default:
                        break;
                }

                this.screenIcons[icon].draw(graphics, rowX, rowY + ((wide ? this.bigGoldFont[0].height : this.bigGoldFont[0].height >> 1) + 1) - (this.screenIcons[icon].height >> 1));
                int totalX = rowX + (this.screenIcons[0].width + 2);
                // total survives the loop. After the score row it holds the two scores summed,
                // which is drawn as the seven-digit grand total.
                total = icon == 8 ? 0L : valueA + valueB;
                if (icon != 8 && row != 4 && icon != 7)
                {
                    graphics.fillRect(totalX, rowY, this.bigGoldFont[0].width * 5 + 2, this.bigGoldFont[0].height + 2);
                    this.drawNumber(graphics, total, totalX + 1, rowY + 1, 5, true);
                }

                int valueAX = totalX + (this.bigGoldFont[0].width * 5 + 4);
                if (wide)
                {
                    digits = 6;
                    if (valueB > 999999L)
                    {
                        digits++;
                    }
                }

                graphics.fillRect(valueAX, rowY, this.bigGoldFont[0].width * digits + 2, this.bigGoldFont[0].height + 2);
                this.drawNumber(graphics, valueA, valueAX + 1, rowY + 1, digits, true);
                int valueBX = valueAX + (this.bigGoldFont[0].width * digits + 4);
                if (wide)
                {
                    rowY += this.bigGoldFont[0].height + 2 + 2;
                    valueBX -= 4;
                    valueBX -= this.bigGoldFont[0].width;
                    digits = 6;
                    if (valueB > 999999L)
                    {
                        digits++;
                    }
                }

                // playerB's field moves left by the extra digits, so its right edge stays where a
                // five-digit field ends.
                graphics.fillRect(valueBX - (digits - 5) * this.bigGoldFont[0].width, rowY, this.bigGoldFont[0].width * digits + 2, this.bigGoldFont[0].height + 2);
                this.drawNumber(graphics, valueB, valueBX + 1 - (digits - 5) * this.bigGoldFont[0].width, rowY + 1, digits, true);
                rowY += this.bigGoldFont[0].height + 2 + 2;
            }

            rowY += 2;
            GameScreen.setColor(graphics, 7618304);
            graphics.drawLine(left + 3, rowY, right - 3, rowY);
            rowY++;
            GameScreen.setColor(graphics, 13470464);
            graphics.drawLine(left + 3, rowY, right - 3, rowY);
            rowY += 5;
            GameScreen.setColor(graphics, 0);
            graphics.fillRect(120 - (this.bigGoldFont[0].width * 7 + 2 >> 1), rowY, this.bigGoldFont[0].width * 7 + 2, this.bigGoldFont[0].height + 2);
            this.drawNumber(graphics, total, 120 - (this.bigGoldFont[0].width * 7 + 2 >> 1) + 1, rowY + 1, 7, true);
            return;
        }
        catch (Exception ignored)
        {
            return;
        }
    }

    /**
     * Draws value right-aligned in digitCount cells of the small or big gold font, without zero
     * padding. A negative value is shown as 99999999.
     */
    private void drawNumber(Graphics graphics, long value, int x, int y, int digitCount, boolean big)
    {
        if (value < 0L)
        {
            value = 99999999L;
        }

        Sprite[] font = big ? this.bigGoldFont : this.goldFont;
        char[] digits = Long.toString(value).toCharArray();
        // Starts at the last cell and moves left by each digit's width. Example: 42 in 5 cells
        // puts 2 at x+4w and 4 at x+3w.
        int digitX = x + font[0].width * (digitCount - 1);
        for (int index = Math.min(digits.length - 1, digitCount); index > -1; index--)
        {
            // Subtracting 48, the character '0', gives the digit's frame in the font.
            int digit = digits[index] - 48;
            font[digit].draw(graphics, digitX, y);
            digitX -= font[digit].width;
        }
    }

    /**
     * Sets up the tileset, loads shared sprites once, then reads the level file. The file gives
     * the map, then entity records, which become list entities or checkpoints. Sprite sheets for
     * the unit types the level uses are loaded last, sorted by name.
     */
    private void loadLevel(int levelIndex)
    {
        this.tileset = this.levelTilesets[levelIndex];
        // Tilesets 0 and 2 fill image 0 with a colour; tileset 1 draws every image.
        if (this.tileset == 0)
        {
            this.emptyTileIndex = 0;
            this.emptyTileColor = 7759184;
        }
        else if (this.tileset == 1)
        {
            this.emptyTileIndex = -1;
            this.emptyTileColor = 7759184;
        }
        else if (this.tileset == 2)
        {
            this.emptyTileIndex = 0;
            this.emptyTileColor = 4742996;
        }

        ChaosEngineCanvas.selectResourceFile("/res_2.bin");
        // Combat sprites come from res_2.bin once and stay loaded across levels. The ammo sheet is
        // split into five groups of four 16×16 frames.
        if (this.bulletSprites == null || this.explosionSprites == null)
        {
            this.bulletSprites = new Sprite(Entity.bulletImage).split(8, 8);
            Sprite[] ammo = new Sprite("badGuyAmmo.png").split(16, 16);
            this.enemyAmmo0 = new Sprite[4];
            this.enemyAmmo1 = new Sprite[4];
            this.enemyAmmo2 = new Sprite[4];
            this.enemyAmmo3 = new Sprite[4];
            this.enemyAmmo4 = new Sprite[4];
            System.arraycopy(ammo, 0, this.enemyAmmo0, 0, 4);
            System.arraycopy(ammo, 4, this.enemyAmmo1, 0, 4);
            System.arraycopy(ammo, 8, this.enemyAmmo2, 0, 4);
            System.arraycopy(ammo, 12, this.enemyAmmo3, 0, 4);
            System.arraycopy(ammo, 16, this.enemyAmmo4, 0, 4);
            this.explosionSprites = new Sprite("explosion.png").split(32, 32);
            this.nodeSprites = new Sprite("node.png").split(16, 48);
            this.rockPoleSprites = new Sprite("rockPole.png").split(16, 32);
            Sprite[] weapons = new Sprite("specialWeapons.png").split(16, 16);
            this.specialWeapons = new Sprite[10];
            this.specialWeaponsExtra = new Sprite[8];
            System.arraycopy(weapons, 0, this.specialWeapons, 0, 10);
            System.arraycopy(weapons, 10, this.specialWeaponsExtra, 0, 8);
        }

        if (this.tokenSprites == null)
        {
            this.tokenSprites = new Sprite("tokens.png").split(16, 16);
        }

        // The tileset image is reloaded for every level.
        this.tileGroups = new Sprite(this.tilesetImages[this.tileset]).split(32, 32);
        this.nodeCount = 0;
        try
        {
            DataInputStream stream = new DataInputStream(ChaosEngineCanvas.openResource(this.levelFiles[levelIndex]));
            // File layout: an int width, an int height, then width*height shorts column by column,
            // an int count of 4-byte entries that are skipped, an int entity count, and then the
            // records.
            int width = stream.readInt();
            int height = stream.readInt();
            this.mapData = new short[width][height];
            for (int tileX = 0; tileX < width; tileX++)
            {
                for (int tileY = 0; tileY < height; tileY++)
                {
                    this.mapData[tileX][tileY] = stream.readShort();
                }
            }

            this.mapWidth = this.mapData.length;
            this.mapHeight = this.mapData[0].length;
            // Each skipped entry is 4 bytes, so count*4 bytes are jumped over.
            stream.skip(stream.readInt() * 4);
            int entityCount = stream.readInt();
            // Cleared so that only this level's type 4 records fill the checkpoint list.
            Entity.checkpoints = null;
            // Each level numbers its own exits from 0, as they pick the next level's checkpoint.
            this.nodeCounter = 0;
            // Entity sprite sheets below come from res_1.bin.
            ChaosEngineCanvas.selectResourceFile("/res_1.bin");
            Hashtable spriteNames = new Hashtable();
            Entity entity = null;
            for (int index = 0; index < entityCount; index++)
            {
                // Advances the canvas loading page every 20 records.
                if (index % 20 == 0)
                {
                    canvas.nextPage();
                }

                // Every record starts with a type byte and 11 shorts, with x and y scaled. Types
                // 2, 25, 26, 27, 28, 29, 30 and 31 take 4 more bytes, read or skipped.
                byte type = stream.readByte();
                short id = stream.readShort();
                short posX = (short) ChaosEngineCanvas.scale(stream.readShort());
                short posY = (short) ChaosEngineCanvas.scale(stream.readShort());
                short layer = stream.readShort();
                short groupId = stream.readShort();
                short extraA = stream.readShort();
                short extraB = stream.readShort();
                short kindCode = stream.readShort();
                short enabled = stream.readShort();
                short paramA = stream.readShort();
                short paramB = stream.readShort();
                switch (type)
                {
                    case 0:
                        entity = new Entity(64, new Sprite[]{this.tokenSprites[6]}, null);
                        break;
                    case 1:
                        entity = new Entity(30, null, null);
                        entity.paramA = paramA;
                        entity.paramB = paramB;
                        break;
                    case 2:
                    case 26:
                    {
                        entity = new Entity(35, null, null);
                        short range = stream.readShort();
                        short direction = stream.readShort();
                        // paramA picks the unit slot of this level. The type's sheet name is
                        // queued when its frames are not loaded yet.
                        entity.unitIndex = this.levelUnitTypes[this.level][paramA];
                        if (this.entitySprites[entity.unitIndex] == null || this.entitySprites[entity.unitIndex].length < 1)
                        {
                            spriteNames.put(Entity.entityNames[entity.unitIndex], new Integer(entity.unitIndex));
                        }

                        entity.childCount = paramB;
                        if (entity.unitIndex == 4)
                        {
                            // Unit type 4 stores its range in pixels: 5 tiles become 160.
                            entity.rangePx = range * 32;
                        }
                        else
                        {
                            entity.rangeTiles = range;
                        }

                        // Only directions 0 to 7 are taken; anything else leaves the entity's own
                        // direction.
                        if (direction > -1 && direction < 8)
                        {
                            entity.direction = direction;
                        }

                        // Type 26 is marked special and gets an array of childCount child slots.
                        if (type == 26)
                        {
                            entity.special = true;
                            entity.children = new Entity[entity.childCount];
                        }

                        break;
                    }
                    case 3:
                        entity = new Entity(29, null, null);
                        // The box is centred on the position: a scaled width of 40 gives offset
                        // -20.
                        entity.hitBoxWidth = (short) ChaosEngineCanvas.scale(paramA);
                        entity.hitBoxHeight = (short) ChaosEngineCanvas.scale(paramB);
                        entity.hitBoxOffsetX = -(entity.hitBoxWidth >> 1);
                        entity.hitBoxOffsetY = -(entity.hitBoxHeight >> 1);
                        // kindCode 14 or 15 sets paramA to 1.
                        if (kindCode != 14 && kindCode != 15)
                        {
                            break;
                        }

                        entity.paramA = 1;
                        break;
                    case 4:
                    {
                        entity = null;
                        // A type 4 record only adds [x, y, layer] to Entity.checkpoints, creating
                        // no entity. The array grows by one copy per record.
                        if (Entity.checkpoints == null)
                        {
                            Entity.checkpoints = new int[][]{{posX, posY, layer}};
                            break;
                        }

                        int[][] grown = new int[Entity.checkpoints.length + 1][3];
                        for (int copy = 0; copy < Entity.checkpoints.length; copy++)
                        {
                            grown[copy][0] = Entity.checkpoints[copy][0];
                            grown[copy][1] = Entity.checkpoints[copy][1];
                            grown[copy][2] = Entity.checkpoints[copy][2];
                        }

                        grown[grown.length - 1][0] = posX;
                        grown[grown.length - 1][1] = posY;
                        grown[grown.length - 1][2] = layer;
                        Entity.checkpoints = grown;
                        break;
                    }
                    case 5:
                        entity = new Entity(65, new Sprite[]{this.tokenSprites[15]}, null);
                        if (paramA > -1)
                        {
                            // paramA above -1 sets strength, with 5 stored as 10. Otherwise
                            // strength is 1.
                            entity.strength = paramA == 5 ? 10 : paramA;
                            break;
                        }

                        entity.strength = 1;
                        break;
                    case 6:
                        entity = new Entity(65, new Sprite[]{this.tokenSprites[16]}, null);
                        if (paramA > -1)
                        {
                            entity.strength = paramA == 15 ? 50 : paramA;
                            break;
                        }

                        entity.strength = 3;
                        break;
                    case 7:
                        entity = new Entity(65, new Sprite[]{this.tokenSprites[0]}, null);
                        if (paramA > -1)
                        {
                            entity.strength = paramA;
                            break;
                        }

                        entity.strength = 2;
                        break;
                    case 8:
                        entity = new Entity(65, new Sprite[]{this.tokenSprites[18]}, null);
                        if (paramA > -1)
                        {
                            entity.strength = paramA;
                            break;
                        }

                        entity.strength = 6;
                        break;
                    case 9:
                        entity = new Entity(65, new Sprite[]{this.tokenSprites[19]}, null);
                        entity.strength = 0;
                        entity.special = true;
                        break;
                    case 10:
                        entity = new Entity(66, new Sprite[]{this.tokenSprites[13]}, null);
                        if (paramA > -1)
                        {
                            // paramA 20 is stored as 5; any other non-negative paramA is kept.
                            // With none, power is 5.
                            entity.power = paramA == 20 ? 5 : paramA;
                            break;
                        }

                        entity.power = 5;
                        break;
                    case 11:
                        entity = new Entity(66, new Sprite[]{this.tokenSprites[14]}, null);
                        if (paramA > -1)
                        {
                            entity.power = paramA == 50 ? 15 : paramA;
                            break;
                        }

                        entity.power = 8;
                        break;
                    case 12:
                        entity = new Entity(36, new Sprite[]{this.tokenSprites[2]}, null);
                        break;
                    case 13:
                        entity = new Entity(64, new Sprite[]{this.tokenSprites[8]}, null);
                        break;
                    case 14:
                        entity = new Entity(67, new Sprite[]{this.tokenSprites[11]}, null);
                        break;
                    case 15:
                        entity = new Entity(20, new Sprite[]{this.tokenSprites[1]}, null);
                        break;
                    case 16:
                        entity = new Entity(21, new Sprite[]{this.tokenSprites[3]}, null);
                        break;
                    case 17:
                        entity = new Entity(22, new Sprite[]{this.tokenSprites[4]}, null);
                        break;
                    case 18:
                        entity = new Entity(23, new Sprite[]{this.tokenSprites[5]}, null);
                        break;
                    case 19:
                        entity = new Entity(24, new Sprite[]{this.tokenSprites[7]}, null);
                        break;
                    case 20:
                        entity = new Entity(68, new Sprite[]{this.tokenSprites[9]}, null);
                        break;
                    case 21:
                        entity = new Entity(25, new Sprite[]{this.tokenSprites[10]}, null);
                        break;
                    case 22:
                        entity = new Entity(69, new Sprite[]{this.tokenSprites[12]}, null);
                        break;
                    case 23:
                        entity = new Entity(26, new Sprite[]{this.tokenSprites[17]}, null);
                        break;
                    case 24:
                        entity = new Entity(63, this.nodeSprites, null);
                        // paramA 1 starts the entity in state 1 and leaves it out of nodeCount.
                        if (paramA == 1)
                        {
                            entity.setState(1);
                            break;
                        }

                        this.nodeCount++;
                        break;
                    case 25:
                    {
                        entity = new Entity(62, this.rockPoleSprites, null);
                        // paramA of 0 or less starts the entity in state 5, and paramB of 0 or
                        // more sets its hp.
                        if (paramA <= 0)
                        {
                            entity.setState(5);
                        }

                        if (paramB > -1)
                        {
                            entity.hp = paramB;
                        }

                        stream.skip(4L);
                        break;
                    }
                    case 27:
                    {
                        entity = new Entity(40, null, null);
                        entity.pathNode = paramA;
                        entity.nodePanel = paramB;
                        stream.skip(4L);
                        break;
                    }
                    case 28:
                    {
                        entity = new Entity(41, null, null);
                        // spawnId is set twice, so it ends as paramB.
                        entity.spawnId = paramA;
                        entity.hitBoxWidth = (short) ChaosEngineCanvas.scale(extraA);
                        entity.hitBoxHeight = (short) ChaosEngineCanvas.scale(extraB);
                        entity.hitBoxOffsetX = -(entity.hitBoxWidth >> 1);
                        entity.hitBoxOffsetY = -(entity.hitBoxHeight >> 1);
                        entity.spawnFlag = kindCode;
                        entity.spawnGroup = paramA;
                        entity.spawnId = paramB;
                        // Setting these to -1 makes the shared setup below store -1 instead of the
                        // box sizes read from them.
                        extraA = -1;
                        extraB = -1;
                        kindCode = -1;
                        stream.skip(4L);
                        break;
                    }
                    case 29:
                    {
                        entity = new Entity(42, null, null);
                        entity.hitBoxWidth = (short) ChaosEngineCanvas.scale(paramA);
                        entity.hitBoxHeight = (short) ChaosEngineCanvas.scale(paramB);
                        entity.hitBoxOffsetX = -(entity.hitBoxWidth >> 1);
                        entity.hitBoxOffsetY = -(entity.hitBoxHeight >> 1);
                        // Reads one more short, then skips 2, for 4 extra bytes like the other
                        // long records.
                        entity.nodePanel = stream.readShort();
                        stream.skip(2L);
                        break;
                    }
                    case 30:
                    {
                        entity = new Entity(43, null, null);
                        entity.lane = layer;
                        entity.moveTo(posX + entity.originX, posY + entity.originY, false, layer);
                        entity.hitBoxWidth = (short) ChaosEngineCanvas.scale(paramA);
                        entity.hitBoxHeight = (short) ChaosEngineCanvas.scale(paramB);
                        entity.hitBoxOffsetX = -(entity.hitBoxWidth >> 1);
                        entity.hitBoxOffsetY = -(entity.hitBoxHeight >> 1);
                        stream.skip(4L);
                        // Adds two type 44 children facing along the box's longer side: width ≥
                        // height gives directions 6 and 2, otherwise 0 and 4.
                        entity.children = new Entity[2];
                        entity.children[0] = new Entity(44, this.enemyAmmo3, entity);
                        entity.children[0].direction = entity.hitBoxWidth >= entity.hitBoxHeight ? 6 : 0;
                        entity.children[1] = new Entity(44, this.enemyAmmo3, entity);
                        entity.children[1].direction = entity.hitBoxWidth >= entity.hitBoxHeight ? 2 : 4;
                        break;
                    }
                    case 31:
                        entity = new Entity(29, null, null);
                        entity.hitBoxWidth = (short) ChaosEngineCanvas.scale(paramA);
                        entity.hitBoxHeight = (short) ChaosEngineCanvas.scale(paramB);
                        entity.hitBoxOffsetX = -(entity.hitBoxWidth >> 1);
                        entity.hitBoxOffsetY = -(entity.hitBoxHeight >> 1);
                        // Type 31 reads its two parameters from the extra 4 bytes instead of the
                        // record's own.
                        entity.paramA = stream.readShort();
                        entity.paramB = stream.readShort();
                        break;
                    default:
                        break;
                }

                if (entity != null)
                {
                    // enabled 0 parks the entity in state 99.
                    if (enabled == 0)
                    {
                        entity.setState(99);
                    }

                    entity.id = id;
                    entity.lane = layer;
                    // The stored position is the map point plus the entity's origin, so its anchor
                    // lands on the point from the file.
                    entity.moveTo(posX + entity.originX, posY + entity.originY, false, layer);
                    entity.groupId = groupId;
                    entity.extraA = extraA;
                    entity.extraB = extraB;
                    entity.kindCode = kindCode;
                    if (kindCode == 19)
                    {
                        // Entities with kindCode 19 get consecutive numbers in paramB, from 0 in
                        // each level.
                        entity.paramB = this.nodeCounter++;
                    }

                    entity.activeState = true;
                    // mark the tile under a blocking entity as occupied
                    if (entity.kind == 6)
                    {
                        // Bottom centre of the hitbox: a foot at (70, 95) marks tile (2, 2).
                        int footX = entity.pixelX - entity.originX + entity.hitBoxOffsetX + (entity.hitBoxWidth >> 1);
                        int footY = entity.pixelY - entity.originY + entity.hitBoxOffsetY + entity.hitBoxHeight;
                        int tileX = footX / 32;
                        int tileY = footY / 32;
                        this.mapData[tileX][tileY] |= 0x1000;
                    }
                }
            }

            stream.close();
            // The queued names are sorted ascending with compareTo and loaded in that order.
            String[] names = new String[spriteNames.size()];
            Enumeration keys = spriteNames.keys();
            int count = 0;
            while (keys.hasMoreElements())
            {
                names[count++] = (String) keys.nextElement();
            }

            for (int pass = 0; pass < names.length - 1; pass++)
            {
                for (int index = 0; index < names.length - 1; index++)
                {
                    if (names[index].compareTo(names[index + 1]) > 0)
                    {
                        String swap = names[index];
                        names[index] = names[index + 1];
                        names[index + 1] = swap;
                    }
                }
            }

            for (int index = 0; index < names.length; index++)
            {
                int unitIndex = ((Integer) spriteNames.get(names[index])).intValue();
                if (this.entitySprites[unitIndex] == null || this.entitySprites[unitIndex].length < 1)
                {
                    // Each sheet is split by that type's scaled frame size from game.desc.
                    this.entitySprites[unitIndex] = new Sprite(Entity.entityNames[unitIndex]).split(this.frameSizes[unitIndex][0], this.frameSizes[unitIndex][1]);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The resource file is closed even when reading failed.
        ChaosEngineCanvas.closeResource(true);
    }

    /**
     * Loads the HUD sprites that are missing, sets viewHeight, and composes a single HUD image:
     * panel with playerA's portrait, node panel, panel with playerB's portrait. It needs both
     * players to exist.
     */
    public final void loadPanelImage()
    {
        ChaosEngineCanvas.selectResourceFile("/res_2.bin");
        try
        {
            if (this.goldFont == null)
            {
                this.goldFont = new Sprite("goldFont.png").split(5, 6);
            }

            if (this.portraits == null)
            {
                this.portraits = new Sprite("portraits.png").split(16, 26);
            }

            if (this.nodePanelSprite == null)
            {
                this.nodePanelSprite = new Sprite("uiNodePanel.png");
            }

            if (this.panelSprite == null)
            {
                this.panelSprite = new Sprite("uiPanel.png");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ChaosEngineCanvas.closeResource(true);
        // The map view ends where the panel starts.
        this.viewHeight = 320 - this.panelSprite.height;
        // The image is two panels wide plus the node panel, and as tall as the node panel.
        Image image = Image.createImage((this.panelSprite.width << 1) + this.nodePanelSprite.width, this.nodePanelSprite.height);
        Graphics graphics = image.getGraphics();
        this.panelSprite.draw(graphics, 0, 0);
        this.portraits[this.playerA.typeId - 500].draw(graphics, 1, 0);
        this.nodePanelSprite.draw(graphics, this.panelSprite.width, 0);
        this.panelSprite.draw(graphics, this.panelSprite.width + this.nodePanelSprite.width, 0);
        this.portraits[this.playerB.typeId - 500].draw(graphics, this.panelSprite.width + this.nodePanelSprite.width + 1, 0);
        this.hudImage = new Sprite(image);
    }

    /**
     * Drops the results-only images; portraits stay loaded.
     */
    private void unloadResultImages()
    {
        this.bigGoldFont = null;
        this.bigPortraits = null;
        this.screenBorder = null;
        this.charSlot = null;
        this.screenIcons = null;
    }

    /**
     * Loads missing choice-screen images from res_2.bin, ignoring failures, then sets
     * characterCount and the menu music.
     */
    private void loadMenuImages()
    {
        ChaosEngineCanvas.selectResourceFile("/res_2.bin");
        try
        {
            if (this.bigGoldFont == null)
            {
                this.bigGoldFont = new Sprite("bigGoldFont.png").split(10, 13);
            }

            if (this.portraits == null)
            {
                this.portraits = new Sprite("portraits.png").split(16, 26);
            }

            if (this.bigPortraits == null)
            {
                this.bigPortraits = new Sprite("portraitsBig.png").split(48, 48);
            }

            if (this.tokenSprites == null)
            {
                this.tokenSprites = new Sprite("tokens.png").split(16, 16);
            }

            if (this.screenBorder == null)
            {
                this.screenBorder = new Sprite("uiScreenBorder.png").split(16, 17);
                this.charHolder = new Sprite("uiScreenCharHolder.png");
                this.charHolderSmall = new Sprite("uiScreenCharHolderSmall.png");
                this.charSlot = new Sprite("uiScreenCharSlot.png");
                this.screenIcons = new Sprite("uiScreenIcons.png").split(16, 20);
                this.gaugeSprite = new Sprite("uiScreenGauge.png");
                this.gridSprite = new Sprite("uiScreenGrid.png");
                this.selectorSlot = new Sprite("uiScreenSelectorSlot.png");
                this.weaponPanels = new Sprite("uiScreenWeapons.png").split(72, 24);
            }
        }
        catch (Exception ignored)
        {
        }

        ChaosEngineCanvas.closeResource(true);
        // characterOrder, when present, sets how many slots the choice screen offers.
        if (GameScreen.characterOrder != null)
        {
            this.characterCount = GameScreen.characterOrder.length;
        }
        else
        {
            this.characterCount = 6;
        }

        canvas.musicTrack = 1;
    }

    /**
     * Drops the choice-screen images; portraits and tokens stay loaded for the HUD.
     */
    private void unloadMenuImages()
    {
        this.bigGoldFont = null;
        this.bigPortraits = null;
        this.screenBorder = null;
        this.charHolder = null;
        this.charHolderSmall = null;
        this.charSlot = null;
        this.screenIcons = null;
        this.gaugeSprite = null;
        this.gridSprite = null;
        this.selectorSlot = null;
        this.weaponPanels = null;
    }

    /**
     * Loads missing shop images from res_2.bin, ignoring failures. The group reloads when either
     * the border or the holder is gone.
     */
    private void loadUpgradeImages()
    {
        ChaosEngineCanvas.selectResourceFile("/res_2.bin");
        try
        {
            if (this.bigGoldFont == null)
            {
                this.bigGoldFont = new Sprite("bigGoldFont.png").split(10, 13);
            }

            if (this.bigPortraits == null)
            {
                this.bigPortraits = new Sprite("portraitsBig.png").split(48, 48);
            }

            if (this.screenBorder == null || this.charHolder == null)
            {
                this.screenBorder = new Sprite("uiScreenBorder.png").split(16, 17);
                this.charHolder = new Sprite("uiScreenCharHolder.png");
                this.charSlot = new Sprite("uiScreenCharSlot.png");
                this.screenIcons = new Sprite("uiScreenIcons.png").split(16, 20);
                this.gaugeSprite = new Sprite("uiScreenGauge.png");
                this.selectorSlot = new Sprite("uiScreenSelectorSlot.png");
            }
        }
        catch (Exception ignored)
        {
        }

        ChaosEngineCanvas.closeResource(true);
        canvas.musicTrack = 1;
    }

    /**
     * Drops the shop images, including portraits; loadPanelImage reloads them before the level
     * starts.
     */
    private void unloadUpgradeImages()
    {
        this.bigGoldFont = null;
        this.bigPortraits = null;
        this.screenBorder = null;
        this.charHolder = null;
        this.screenIcons = null;
        this.gaugeSprite = null;
        this.selectorSlot = null;
        this.portraits = null;
        this.charSlot = null;
    }

    /**
     * Always reloads portraits, border, slot and icons for the results; the big font only when
     * missing.
     */
    private void loadResultImages()
    {
        ChaosEngineCanvas.selectResourceFile("/res_2.bin");
        try
        {
            if (this.bigGoldFont == null)
            {
                this.bigGoldFont = new Sprite("bigGoldFont.png").split(10, 13);
            }

            this.portraits = new Sprite("portraits.png").split(16, 26);
            this.screenBorder = new Sprite("uiScreenBorder.png").split(16, 17);
            this.charSlot = new Sprite("uiScreenCharSlot.png");
            this.screenIcons = new Sprite("uiScreenIcons.png").split(16, 20);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ChaosEngineCanvas.closeResource(true);
    }

    /**
     * Parses game.desc in a fixed order: header, tileset records with their levels, entity type
     * records, character records, then weapons. Every table is sized from a count byte read just
     * before it. On failure the stack trace prints and whatever was read stays.
     */
    private void loadGameData()
    {
        try
        {
            DataInputStream stream = new DataInputStream(ChaosEngineCanvas.openResource("game.desc"));
            // Header: tileset count, then level count.
            byte tilesetCount = stream.readByte();
            byte levelCount = stream.readByte();
            this.tilesetLevelCounts = new byte[tilesetCount];
            this.tilesetImages = new String[tilesetCount];
            this.levelUnitTypes = new byte[levelCount][0];
            this.levelTilesets = new byte[levelCount];
            this.levelFiles = new String[levelCount];
            this.validTiles = new byte[tilesetCount][0];
            canvas.nextPage();
            for (int set = 0; set < tilesetCount; set++)
            {
                byte tilesetId = stream.readByte();
                byte levelsInSet = stream.readByte();
                // Tileset and level ids in the file start at 1, so each table index is the id
                // minus 1.
                this.tilesetImages[tilesetId - 1] = stream.readUTF();
                byte tileCount = stream.readByte();
                canvas.nextPage();
                // Every tile comes in four variants; variant k of tile t has index t +
                // k*tileCount.
                int totalTiles = tileCount * 4;
                this.tileImageIndex = new byte[totalTiles];
                for (int tile = 0; tile < totalTiles; tile++)
                {
                    this.tileImageIndex[tile] = (byte) (tile % tileCount);
                }

                // each tile exists in four layer variants encoded by flags 4 and 8
                this.validTiles[tilesetId - 1] = new byte[totalTiles];
                for (int tile = 0; tile < this.validTiles[tilesetId - 1].length; tile++)
                {
                    this.validTiles[tilesetId - 1][tile] = 0;
                    // Variant 0 gets no layer bits, 1 gets 4, 2 gets 8 and 3 gets both, so query 1
                    // returns the variant number. Example: with tileCount 40, tile 95 is variant
                    // 95/40 = 2, so it gets flag 8 and layer 2.
                    if (tile / tileCount == 0)
                    {
                        this.validTiles[tilesetId - 1][tile] |= 0;
                        this.validTiles[tilesetId - 1][tile] |= 0;
                    }
                    else if (tile / tileCount == 1)
                    {
                        this.validTiles[tilesetId - 1][tile] |= 4;
                        this.validTiles[tilesetId - 1][tile] |= 0;
                    }

                    if (tile / tileCount == 2)
                    {
                        this.validTiles[tilesetId - 1][tile] |= 0;
                        this.validTiles[tilesetId - 1][tile] |= 8;
                    }
                    else if (tile / tileCount == 3)
                    {
                        this.validTiles[tilesetId - 1][tile] |= 4;
                        this.validTiles[tilesetId - 1][tile] |= 8;
                    }
                }

                // Each listed tile gets the flag in all four variants. The 0x10 and 0x40 lists
                // below work the same way.
                byte walkableCount = stream.readByte();
                for (int entry = 0; entry < walkableCount; entry++)
                {
                    byte tile = stream.readByte();
                    this.validTiles[tilesetId - 1][tile] |= 2;
                    this.validTiles[tilesetId - 1][tile + tileCount] |= 2;
                    this.validTiles[tilesetId - 1][tile + tileCount * 2] |= 2;
                    this.validTiles[tilesetId - 1][tile + tileCount * 3] |= 2;
                }

                byte rampCount = stream.readByte();
                for (int entry = 0; entry < rampCount; entry++)
                {
                    byte tile = stream.readByte();
                    this.validTiles[tilesetId - 1][tile] |= 0x10;
                    this.validTiles[tilesetId - 1][tile + tileCount] |= 0x10;
                    this.validTiles[tilesetId - 1][tile + tileCount * 2] |= 0x10;
                    this.validTiles[tilesetId - 1][tile + tileCount * 3] |= 0x10;
                }

                byte coverCount = stream.readByte();
                for (int entry = 0; entry < coverCount; entry++)
                {
                    byte tile = stream.readByte();
                    this.validTiles[tilesetId - 1][tile] |= 0x40;
                    this.validTiles[tilesetId - 1][tile + tileCount] |= 0x40;
                    this.validTiles[tilesetId - 1][tile + tileCount * 2] |= 0x40;
                    this.validTiles[tilesetId - 1][tile + tileCount * 3] |= 0x40;
                }

                this.tilesetLevelCounts[tilesetId - 1] = levelsInSet;
                // Level records: id, file name, then slot and type pairs. The slot index is given
                // explicitly, so pairs may come in any order.
                for (int remaining = levelsInSet; remaining > 0; remaining--)
                {
                    byte levelId = stream.readByte();
                    String fileName = stream.readUTF();
                    byte unitCount = stream.readByte();
                    this.levelTilesets[levelId - 1] = (byte) (tilesetId - 1);
                    this.levelFiles[levelId - 1] = fileName;
                    this.levelUnitTypes[levelId - 1] = new byte[unitCount];
                    for (int unit = 0; unit < unitCount; unit++)
                    {
                        byte slot = stream.readByte();
                        byte unitType = stream.readByte();
                        this.levelUnitTypes[levelId - 1][slot] = unitType;
                    }
                }
            }

            // Entity type records carry their own index, so they may arrive in any order.
            byte entityCount = stream.readByte();
            Entity.entityNames = new String[entityCount];
            Entity.entityBounds = new byte[entityCount][4];
            Entity.entityStats = new int[entityCount][8];
            Entity.entityAnimations = new byte[entityCount][2][0];
            Entity.entityParams = new byte[entityCount][0];
            this.entitySprites = new Sprite[entityCount][0];
            this.frameSizes = new byte[entityCount][2];
            for (int entry = 0; entry < entityCount; entry++)
            {
                byte index = stream.readByte();
                Entity.entityNames[index] = stream.readUTF();
                byte firstCount = stream.readByte();
                Entity.entityAnimations[index][0] = new byte[firstCount];
                for (int frame = 0; frame < firstCount; frame++)
                {
                    Entity.entityAnimations[index][0][frame] = stream.readByte();
                }

                byte secondCount = stream.readByte();
                Entity.entityAnimations[index][1] = new byte[secondCount];
                for (int frame = 0; frame < secondCount; frame++)
                {
                    Entity.entityAnimations[index][1][frame] = stream.readByte();
                }

                byte paramCount = stream.readByte();
                Entity.entityParams[index] = new byte[paramCount];
                for (int param = 0; param < paramCount; param++)
                {
                    Entity.entityParams[index][param] = stream.readByte();
                }

                Entity.entityStats[index][6] = stream.readByte();
                Entity.entityStats[index][7] = stream.readByte();
                Entity.entityBounds[index][0] = (byte) ChaosEngineCanvas.scale(stream.readByte());
                Entity.entityBounds[index][1] = (byte) ChaosEngineCanvas.scale(stream.readByte());
                Entity.entityBounds[index][2] = (byte) ChaosEngineCanvas.scale(stream.readByte());
                Entity.entityBounds[index][3] = (byte) ChaosEngineCanvas.scale(stream.readByte());
                // Stat 0 is the byte divided by 10 in integers, shifted left 8, then scaled: 25
                // gives 2<<8 = 512 before scaling.
                Entity.entityStats[index][0] = ChaosEngineCanvas.scale(stream.readByte() / 10 << 8);
                Entity.entityStats[index][1] = stream.readByte();
                Entity.entityStats[index][2] = stream.readByte();
                Entity.entityStats[index][3] = stream.readByte();
                Entity.entityStats[index][4] = stream.readByte();
                Entity.entityStats[index][5] = stream.readByte();
                this.frameSizes[index][0] = (byte) ChaosEngineCanvas.scale(stream.readByte());
                this.frameSizes[index][1] = (byte) ChaosEngineCanvas.scale(stream.readByte());
            }

            canvas.nextPage();
            // Character records, each with its own index like the entity records.
            byte characterTotal = stream.readByte();
            Entity.characterNames = new String[characterTotal];
            Entity.characterBounds = new byte[characterTotal][4];
            Entity.characterStats = new int[characterTotal][7][0];
            Entity.characterAnimations = new byte[characterTotal][2][0];
            Entity.characterParams = new byte[characterTotal][0];
            Entity.characterWeapons = new byte[characterTotal][0];
            this.charSizes = new byte[characterTotal][2];
            for (int entry = 0; entry < characterTotal; entry++)
            {
                byte index = stream.readByte();
                Entity.characterNames[index] = stream.readUTF();
                byte extraStat = stream.readByte();
                byte firstCount = stream.readByte();
                Entity.characterAnimations[index][0] = new byte[firstCount];
                for (int frame = 0; frame < firstCount; frame++)
                {
                    Entity.characterAnimations[index][0][frame] = stream.readByte();
                }

                byte secondCount = stream.readByte();
                Entity.characterAnimations[index][1] = new byte[secondCount];
                for (int frame = 0; frame < secondCount; frame++)
                {
                    Entity.characterAnimations[index][1][frame] = stream.readByte();
                }

                byte paramCount = stream.readByte();
                Entity.characterParams[index] = new byte[paramCount];
                for (int param = 0; param < paramCount; param++)
                {
                    Entity.characterParams[index][param] = stream.readByte();
                }

                // Slot 6 wraps a single byte; slot 5 wraps the extraStat byte read just after the
                // name.
                Entity.characterStats[index][6] = new int[]{stream.readByte()};
                Entity.characterBounds[index][0] = (byte) ChaosEngineCanvas.scale(stream.readByte());
                Entity.characterBounds[index][1] = (byte) ChaosEngineCanvas.scale(stream.readByte());
                Entity.characterBounds[index][2] = (byte) ChaosEngineCanvas.scale(stream.readByte());
                Entity.characterBounds[index][3] = (byte) ChaosEngineCanvas.scale(stream.readByte());
                // Five stat lists, each one value per step; the painters show the first value
                // against the last.
                for (int stat = 0; stat < 5; stat++)
                {
                    byte levelCountForStat = stream.readByte();
                    Entity.characterStats[index][stat] = new int[levelCountForStat];
                    for (int step = 0; step < levelCountForStat; step++)
                    {
                        int value = stream.readByte();
                        // Stat 1 is shifted left 8 and scaled, like the entity speed-style stat
                        // above.
                        if (stat == 1)
                        {
                            value = ChaosEngineCanvas.scale(value << 8);
                        }

                        Entity.characterStats[index][stat][step] = value;
                    }
                }

                Entity.characterStats[index][5] = new int[]{extraStat};
                byte weaponCount = stream.readByte();
                Entity.characterWeapons[index] = new byte[weaponCount];
                for (int weapon = 0; weapon < weaponCount; weapon++)
                {
                    Entity.characterWeapons[index][weapon] = stream.readByte();
                }

                this.charSizes[index][0] = (byte) ChaosEngineCanvas.scale(stream.readByte());
                this.charSizes[index][1] = (byte) ChaosEngineCanvas.scale(stream.readByte());
            }

            canvas.nextPage();
            // Bullet image name, then the weapons. Entry 1 of each weapon's info is its level
            // count, and each level carries 4 bytes stored at the level index given.
            Entity.bulletImage = stream.readUTF();
            byte weaponTotal = stream.readByte();
            Entity.weaponInfo = new byte[weaponTotal][2];
            Entity.weaponLevels = new byte[weaponTotal][0][0];
            for (int entry = 0; entry < weaponTotal; entry++)
            {
                byte index = stream.readByte();
                Entity.weaponInfo[index][0] = stream.readByte();
                Entity.weaponInfo[index][1] = stream.readByte();
                Entity.weaponLevels[index] = new byte[Entity.weaponInfo[index][1]][4];
                for (int step = 0; step < Entity.weaponInfo[index][1]; step++)
                {
                    byte weaponLevel = stream.readByte();
                    Entity.weaponLevels[index][weaponLevel][0] = stream.readByte();
                    Entity.weaponLevels[index][weaponLevel][1] = stream.readByte();
                    Entity.weaponLevels[index][weaponLevel][2] = stream.readByte();
                    Entity.weaponLevels[index][weaponLevel][3] = stream.readByte();
                }
            }

            stream.close();
            return;
        }
        catch (Exception e)
        {
            // A read failure leaves the tables partly filled.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Aims the camera so cameraTarget sits in the middle of the view. With snap it jumps there,
     * clamped to the map; without snap it only clears cameraSettled so that moveCamera eases
     * toward the new target.
     */
    private void centerCamera(boolean snap)
    {
        // 30720 is 120<<8, half the 240-pixel width; viewHeight<<7 is half the view height in 8.8
        // fixed point. Example: fixedX 51200 (200 pixels) gives cameraX 80.
        this.cameraTargetX = this.cameraTarget.fixedX - 30720;
        this.cameraTargetY = this.cameraTarget.fixedY - (this.viewHeight << 7);
        if (snap)
        {
            this.cameraX = this.cameraTargetX >> 8;
            this.cameraY = this.cameraTargetY >> 8;
            if (this.cameraX > this.mapWidth * 32 - 240)
            {
                this.cameraX = this.mapWidth * 32 - 240;
            }

            if (this.cameraX < 0)
            {
                this.cameraX = 0;
            }

            if (this.cameraY > this.mapHeight * 32 - this.viewHeight)
            {
                this.cameraY = this.mapHeight * 32 - this.viewHeight;
            }

            if (this.cameraY < 0)
            {
                this.cameraY = 0;
            }

            Entity.viewX = this.cameraX;
            Entity.viewY = this.cameraY;
            this.cameraSettled = true;
            return;
        }

        this.cameraSettled = false;
    }

    /**
     * The play camera moves half the remaining distance each frame.
     */
    private void scrollCamera()
    {
        this.moveCamera(1);
    }

    /**
     * Moves each axis by (target - position) >> shift, clamped to the map. Example from 0 toward
     * 100 with shift 1: 50, 75, 87, 93, 96, 98, 99, then a step of 0 settles it at 99. A negative
     * step never rounds to 0, so approaching from above lands exactly.
     */
    private void moveCamera(int shift)
    {
        if (!this.cameraSettled)
        {
            int targetX = this.cameraTargetX >> 8;
            int targetY = this.cameraTargetY >> 8;
            boolean clampedX = false;
            boolean clampedY = false;
            if (this.cameraX == targetX && this.cameraY == targetY)
            {
                this.cameraSettled = true;
            }
            else
            {
                int stepX = targetX - this.cameraX >> shift;
                int stepY = targetY - this.cameraY >> shift;
                this.cameraX += stepX;
                this.cameraY += stepY;
                if (this.cameraX > this.mapWidth * 32 - 240)
                {
                    this.cameraX = this.mapWidth * 32 - 240;
                    clampedX = true;
                }

                if (this.cameraX < 0)
                {
                    this.cameraX = 0;
                    clampedX = true;
                }

                if (this.cameraY > this.mapHeight * 32 - this.viewHeight)
                {
                    this.cameraY = this.mapHeight * 32 - this.viewHeight;
                    clampedY = true;
                }

                if (this.cameraY < 0)
                {
                    this.cameraY = 0;
                    clampedY = true;
                }

                Entity.viewX = this.cameraX;
                Entity.viewY = this.cameraY;
                // Settles when each axis has reached its target, hit a map edge, or took a zero
                // step.
                if ((this.cameraX == targetX || clampedX || stepX == 0) && (this.cameraY == targetY || clampedY || stepY == 0))
                {
                    this.cameraSettled = true;
                    return;
                }
            }
        }
    }

    /**
     * Returns the tile's layer 0 to 3, or -1 for a ramp tile, which any layer may enter.
     */
    public final int getTileLayer(int tileX, int tileY)
    {
        int layer = this.getTileFlag(tileX, tileY, 1);
        if (this.getTileFlag(tileX, tileY, 2) != 0)
        {
            layer = -1;
        }

        return layer;
    }

    /**
     * Takes pixel coordinates. The tile must pass query 0 (flag 2 set and not occupied), and the
     * layers must match, with -1 on either side matching any layer.
     */
    public final boolean canEnterTile(int x, int y, int layer)
    {
        int tileX = x / 32;
        int tileY = y / 32;
        int tileLayer = this.getTileLayer(tileX, tileY);
        if (this.getTileFlag(tileX, tileY, 0) != 0 && (layer == -1 || tileLayer == -1 || tileLayer == layer))
        {
            return true;
        }

        return false;
    }

    /**
     * Returns a bit per blocked corner of the box: 1 top-left, 2 top-right, 4 bottom-left, 8
     * bottom-right. Example: x 40, y 10, width 20, height 30 puts the top corners in tile (1, 0)
     * and the bottom ones in (1, 1).
     */
    public final byte checkCollisionMask(int x, int y, int width, int height, boolean multiLayer, int layer)
    {
        byte mask = 0;
        this.cornerTopLeft[0] = x / 32;
        this.cornerTopLeft[1] = y / 32;
        int right = x + width;
        this.cornerTopRight[0] = right / 32;
        this.cornerTopRight[1] = y / 32;
        // left equals x again, so the bottom corners share the top corners' columns.
        int left = right - width;
        int bottom = y + height;
        this.cornerBottomLeft[0] = left / 32;
        this.cornerBottomLeft[1] = bottom / 32;
        this.cornerBottomRight[0] = (left + width) / 32;
        this.cornerBottomRight[1] = bottom / 32;
        // One layer: a corner blocks when its tile fails query 0 or lies on another layer.
        if (!multiLayer)
        {
            if (this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 0) == 0 || this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 1) != layer)
            {
                mask = 1;
            }

            if (this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 0) == 0 || this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 1) != layer)
            {
                mask |= 2;
            }

            if (this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 0) == 0 || this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 1) != layer)
            {
                mask |= 4;
            }

            if (this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 0) == 0 || this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 1) != layer)
            {
                mask |= 8;
            }
        }
        else
        {
            // Several layers: a corner blocks only when its tile fails query 0, query 3 is 0, and
            // its layer is at least the given one.
            if (this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 0) == 0 && this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 3) == 0 && this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 1) >= layer)
            {
                mask = 1;
            }

            if (this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 0) == 0 && this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 3) == 0 && this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 1) >= layer)
            {
                mask |= 2;
            }

            if (this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 0) == 0 && this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 3) == 0 && this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 1) >= layer)
            {
                mask |= 4;
            }

            if (this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 0) == 0 && this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 3) == 0 && this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 1) >= layer)
            {
                mask |= 8;
            }
        }

        return mask;
    }

    /**
     * Same corner mask as checkCollisionMask, for the entity's hitbox at its fixed-point position.
     * When the box is clear, ramps may change the entity's lane, or lane differences may still
     * block it.
     */
    public final byte checkEntityCollision(Entity entity)
    {
        int left = (entity.fixedX >> 8) - entity.originX + entity.hitBoxOffsetX;
        int top = (entity.fixedY >> 8) - entity.originY + entity.hitBoxOffsetY;
        byte mask = 0;
        this.cornerTopLeft[0] = left / 32;
        this.cornerTopLeft[1] = top / 32;
        int right = left + entity.hitBoxWidth;
        this.cornerTopRight[0] = right / 32;
        this.cornerTopRight[1] = top / 32;
        int bottomLeft = right - entity.hitBoxWidth;
        int bottom = top + entity.hitBoxHeight;
        this.cornerBottomLeft[0] = bottomLeft / 32;
        this.cornerBottomLeft[1] = bottom / 32;
        int bottomRight = bottomLeft + entity.hitBoxWidth;
        this.cornerBottomRight[0] = bottomRight / 32;
        this.cornerBottomRight[1] = bottom / 32;
        // A single-lane entity is blocked by any corner that fails query 0.
        if (!entity.multiLayer)
        {
            if (this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 0) == 0)
            {
                mask = 1;
            }

            if (this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 0) == 0)
            {
                mask |= 2;
            }

            if (this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 0) == 0)
            {
                mask |= 4;
            }

            if (this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 0) == 0)
            {
                mask |= 8;
            }
        }
        else
        {
            if (this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 0) == 0 && this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 3) == 0 && this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 1) >= entity.lane)
            {
                mask = 1;
            }

            if (this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 0) == 0 && this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 3) == 0 && this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 1) >= entity.lane)
            {
                mask |= 2;
            }

            if (this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 0) == 0 && this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 3) == 0 && this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 1) >= entity.lane)
            {
                mask |= 4;
            }

            if (this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 0) == 0 && this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 3) == 0 && this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 1) >= entity.lane)
            {
                mask |= 8;
            }
        }

        // Lane rules apply only when no corner blocked above.
        if (mask == 0)
        {
            // moving up or down over a ramp switches the entity's layer
            if (entity.direction == 0 && entity.canClimb)
            {
                // Heading in direction 0: when the top-right corner lies on another lane, a ramp
                // flag under the bottom-right corner moves the entity onto that lane, otherwise
                // that corner blocks. The left side is tried only when the right side matches the
                // lane.
                if (this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 1) != entity.lane)
                {
                    if (this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 2) != 0)
                    {
                        entity.lane = this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 1);
                    }
                    else
                    {
                        mask |= 2;
                    }
                }
                else if (this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 1) != entity.lane)
                {
                    if (this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 2) != 0)
                    {
                        entity.lane = this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 1);
                    }
                    else
                    {
                        mask |= 1;
                    }
                }
            }
            else if (entity.direction == 4 && entity.canClimb)
            {
                // Direction 4 mirrors this with the bottom corners. The lane switches only when
                // the top corner on that side also differs from the current lane.
                if (this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 1) != entity.lane)
                {
                    if (this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 2) != 0)
                    {
                        if (this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 1) != entity.lane)
                        {
                            entity.lane = this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 1);
                        }
                    }
                    else
                    {
                        mask |= 8;
                    }
                }
                else if (this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 1) != entity.lane)
                {
                    if (this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 2) != 0)
                    {
                        if (this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 1) != entity.lane)
                        {
                            entity.lane = this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 1);
                        }
                    }
                    else
                    {
                        mask |= 4;
                    }
                }
            }
            else if (entity.multiLayer)
            {
                // Other moves of a multi-layer entity are blocked by corners on a higher lane.
                if (this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 1) > entity.lane)
                {
                    mask |= 1;
                }

                if (this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 1) > entity.lane)
                {
                    mask |= 2;
                }

                if (this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 1) > entity.lane)
                {
                    mask |= 4;
                }

                if (this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 1) > entity.lane)
                {
                    mask |= 8;
                }
            }
            else
            {
                // A single-lane entity is blocked by any corner on a different lane.
                if (this.getTileFlag(this.cornerTopLeft[0], this.cornerTopLeft[1], 1) != entity.lane)
                {
                    mask |= 1;
                }

                if (this.getTileFlag(this.cornerTopRight[0], this.cornerTopRight[1], 1) != entity.lane)
                {
                    mask |= 2;
                }

                if (this.getTileFlag(this.cornerBottomLeft[0], this.cornerBottomLeft[1], 1) != entity.lane)
                {
                    mask |= 4;
                }

                if (this.getTileFlag(this.cornerBottomRight[0], this.cornerBottomRight[1], 1) != entity.lane)
                {
                    mask |= 8;
                }
            }
        }

        return mask;
    }

    /**
     * Replaces a tile but keeps its occupied bit, so a blocking entity's mark survives.
     */
    public final void setTile(int tileX, int tileY, byte tile)
    {
        boolean occupied = false;
        if ((this.mapData[tileX][tileY] & 0x1000) != 0)
        {
            occupied = true;
        }

        this.mapData[tileX][tileY] = tile;
        if (occupied)
        {
            this.mapData[tileX][tileY] |= 0x1000;
        }
    }

    /**
     * Tile query: 0 is flag 2 (forced to 0 when occupied), 1 the layer 0 to 3, 2 the ramp value 1,
     * -1 or 0, and 3 flag 0x40 (forced to 64 when occupied). Outside the map every query returns
     * 0, so edges count as not enterable.
     */
    public final int getTileFlag(int tileX, int tileY, int query)
    {
        int result = 0;
        if (tileX >= 0 && tileY >= 0 && tileX <= this.mapWidth - 1 && tileY <= this.mapHeight - 1)
        {
            byte flags = this.validTiles[this.tileset][this.mapData[tileX][tileY] & 0xfff];
            switch (query)
            {
                case 0:
                    result = flags & 2;
                    if ((this.mapData[tileX][tileY] & 0x1000) != 0)
                    {
                        result = 0;
                    }

                    break;
                case 1:
                    // Example: flags with both 8 and 4 give layer 3.
                    result = ((flags & 8) != 0 ? 1 : 0) * 2 + ((flags & 4) != 0 ? 1 : 0);
                    break;
                case 2:
                    // 0x10 takes priority over 0x20.
                    result = (flags & 0x10) > 0 ? 1 : (flags & 0x20) > 0 ? -1 : 0;
                    break;
                case 3:
                    result = flags & 0x40;
                    if ((this.mapData[tileX][tileY] & 0x1000) != 0)
                    {
                        result = 64;
                    }

                    break;
                default:
                    break;
            }

            return result;
        }

        return 0;
    }

    /**
     * Dispatches map events and always returns 0. 18 goes to a group, 19 is a level exit, 23 moves
     * the players and pans the camera, 24 changes the music, and any other event goes to entities
     * matching by id or group.
     */
    public final int handleEvent(int event, int target, int x, int y)
    {
        switch (event)
        {
            // Only entities whose groupId matches target receive event 18.
            case 18:
                for (Entity entity = Entity.firstEntity; entity != null; entity = entity.nextEntity)
                {
                    if (entity.groupId == target)
                    {
                        entity.onEvent(event, x, y);
                    }
                }

                break;
            case 19:
                if (!this.exitTriggered)
                {
                    // Leaving the last level finishes the game: the outro, then the final score.
                    this.gameFinished = this.outroActive = this.level == this.levelFiles.length - 1;
                    // y picks the next level's checkpoint. playerA enters state 10 and goes
                    // inactive, and subStage 9 waits until both players are done.
                    this.checkpointIndex = y;
                    this.playerA.setState(10);
                    this.playerA.activeState = false;
                    this.setStage(9);
                    this.exitTriggered = true;
                }

                break;
            case 23:
                // Moves playerA, and playerB when active, to (x, y) in state 12, with the layer
                // from getTileFlag(x, y, 1). The camera then pans, and subStage 13 with delay 0
                // switches to subStage 3 on the next frame.
                this.playerA.setState(12);
                this.playerA.activeState = true;
                this.playerA.moveTo(x, y, true, this.getTileFlag(x, y, 1));
                this.playerA.setState(12);
                if (this.playerB.checkActive(false))
                {
                    this.playerA.setState(12);
                    this.playerB.activeState = true;
                    this.playerB.moveTo(x, y, true, this.getTileFlag(x, y, 1));
                    this.playerB.setState(12);
                }

                this.queueTimedAction(3, 0);
                break;
            case 24:
                // Event 24 only switches the music track to 5.
                canvas.musicTrack = 5;
                break;
            default:
                // Other events go to every entity whose id or groupId equals target.
                for (Entity entity = Entity.firstEntity; entity != null; entity = entity.nextEntity)
                {
                    if (entity.id == target || entity.groupId == target)
                    {
                        entity.onEvent(event, x, y);
                    }
                }

                break;
        }

        return 0;
    }

    /**
     * Bubble sort that stops after the first pass with no swap. Each pass stops at the first null,
     * so the empty tail is never compared.
     */
    private static void sortByDepth(Entity[] entities)
    {
        int length = entities.length;
        while (--length >= 0)
        {
            boolean swapped = false;
            for (int index = 0; index < length && entities[index] != null && entities[index + 1] != null; index++)
            {
                // A pair swaps when the first is type 122, or when the second is not type 122 and
                // the first either has a larger fixedY or is of kind 0 to 3. Larger fixedY thus
                // draws later, and type 122 is pushed to the end.
                if ((entities[index].fixedY > entities[index + 1].fixedY && entities[index + 1].typeId != 122 || entities[index].kind == 1 || entities[index].kind == 0 || entities[index].kind == 3 || entities[index].kind == 2) && entities[index + 1].typeId != 122 || entities[index].typeId == 122)
                {
                    Entity swap = entities[index];
                    entities[index] = entities[index + 1];
                    entities[index + 1] = swap;
                    swapped = true;
                }
            }

            if (!swapped)
            {
                return;
            }
        }
    }

    /**
     * Runs exit work for the current subStage, switches, runs entry work for the new one, then
     * stamps stageSince and hides the loading overlay when the canvas is in state 4.
     */
    public final void setStage(int newStage)
    {
        switch (this.subStage)
        {
            // Leaving subStage 3 turns back on the targets it held inactive and clears keys, so
            // presses made during the banner do not act in play; it then also nulls hudText.
            case 3:
                if (this.playerA.targetEntity != null && !this.playerA.targetEntity.activeState)
                {
                    this.playerA.targetEntity.activeState = true;
                }

                if (this.playerB.targetEntity != null && !this.playerB.targetEntity.activeState)
                {
                    this.playerB.targetEntity.activeState = true;
                }

                ChaosEngineCanvas.clearKeys();
                // falls through
            case 0:
            case 1:
            case 10:
                this.hudText = null;
                break;
            // The results images are kept when going to subStage 12, because the message screen
            // reuses the border.
            case 7:
                canvas.showLoadingOverlay();
                canvas.selectShown = false;
                if (newStage != 12)
                {
                    this.unloadResultImages();
                }

                break;
            case 8:
                canvas.selectShown = false;
                canvas.backShown = false;
                break;
            // Leaving the shop frees its images.
            case 11:
                canvas.selectShown = false;
                this.unloadUpgradeImages();
                break;
            // Clearing chapterEnd here is what lets the re-entry from updateMessage show the
            // revive offer.
            case 12:
                this.chapterEnd = false;
                canvas.selectShown = false;
                if (newStage != 12)
                {
                    this.unloadResultImages();
                }

                break;
            default:
                break;
        }

        // From here on, subStage is the new stage.
        this.subStage = newStage;
        switch (newStage)
        {
            case 0:
                this.hudText = GameMidlet.getString(34);
                break;
            case 1:
                // The level number is shown starting from 1.
                this.hudText = GameMidlet.getFormatted(69, new String[]{"" + (this.level + 1)});
                break;
            case 3:
                this.hudText = GameMidlet.getString(70);
                break;
            case 5:
            case 9:
                // Shows the select label so the pause key works in play.
                canvas.selectShown = true;
                break;
            case 7:
                // Refills the picks from the player type ids for the results portraits.
                this.firstChoice = this.playerA.typeId - 500;
                this.secondChoice = this.playerB.typeId - 500;
                this.loadResultImages();
                // The outro starts with its text below the screen (y 320) and no line fading, and
                // hides the soft labels.
                if (this.outroActive)
                {
                    ChaosEngineCanvas.selectResourceFile("/res_2.bin");
                    this.outroImage = new Sprite("outro1.png");
                    ChaosEngineCanvas.closeResource(true);
                    this.outroLines = ChaosEngineCanvas.wrapText(GameMidlet.getString(42), 216, GameScreen.smallFont);
                    canvas.selectShown = false;
                    canvas.backShown = false;
                    this.fadeInColor = 0;
                    this.fadeOutColor = 16777215;
                    this.fadeOutLine = -1;
                    this.outroScrollY = 320;
                    break;
                }

                canvas.selectShown = true;
                canvas.backShown = false;
                canvas.musicTrack = 1;
                // Any pick money left is shared into gold, with the odd unit going to playerA: 5
                // gives A 3 and B 2. It is 0 after play, because level start zeroes it.
                this.playerA.gold += this.budget >> 1;
                this.playerB.gold += this.budget >> 1;
                if (this.budget % 2 != 0)
                {
                    this.playerA.gold++;
                }

                this.budget = 0;
                break;
            case 10:
                this.gameOver = true;
                this.hudText = GameMidlet.getString(47);
                break;
            case 11:
                this.loadUpgradeImages();
                this.shopPlayer = this.playerA;
                canvas.selectShown = true;
                this.cursor = 0;
                // Same cascade as the row 3 hand-over: the cursor ends at 0 with 600 gold or more
                // and at 3 otherwise.
                if (this.shopPlayer.gold < this.upgradePrices[0])
                {
                    this.cursor = 1;
                }

                if (this.shopPlayer.gold < this.upgradePrices[1])
                {
                    this.cursor = 2;
                }

                if (this.shopPlayer.gold < this.upgradePrices[2])
                {
                    this.cursor = 3;
                }

                break;
            case 12:
                canvas.selectShown = true;
                // Three messages: the revive offer (53 or 54 by canRevive) when neither chapterEnd
                // nor revived is set, the revive confirmation when revived, and otherwise the
                // chapter message.
                if (!this.chapterEnd && !this.revived)
                {
                    this.canRevive = this.playerA.gold + this.playerB.gold >= 400;
                    this.messageLines = ChaosEngineCanvas.wrapText(GameMidlet.getFormatted(this.canRevive ? 53 : 54, new String[]{GameMidlet.getString(63 + (this.playerB.typeId - 500))}), 208, GameScreen.smallFont);
                    break;
                }

                // The confirmation needs revived still set; updateMessage clears it only when
                // moving on.
                if (this.revived)
                {
                    this.messageLines = ChaosEngineCanvas.wrapText(GameMidlet.getFormatted(55, new String[]{GameMidlet.getString(63 + (this.playerB.typeId - 500))}), 208, GameScreen.smallFont);
                    break;
                }

                this.messageLines = ChaosEngineCanvas.wrapText(GameMidlet.getString(56), 214, GameScreen.smallFont);
                this.revived = false;
                break;
            default:
                break;
        }

        // Every switch restarts the timer of the timed subStages.
        this.stageSince = ChaosEngineCanvas.frameCount;
        // Hides the loading overlay raised by the exit work or the loading steps once the switch
        // is done.
        if (canvas.state == 4 && canvas.overlayShown)
        {
            canvas.hideOverlay();
        }
    }

    /**
     * Enters subStage 13 and records where to go and after how many frames. stageSince is written
     * again, to the same frame setStage used.
     */
    public final void queueDelayedAction(int nextStage, int delayFrames)
    {
        this.setStage(13);
        this.nextStage = nextStage;
        this.delayFrames = delayFrames;
        this.stageSince = ChaosEngineCanvas.frameCount;
    }

    /**
     * Enters subStage 14, which pans the camera and then passes nextStage and delayFrames on to
     * subStage 13.
     */
    public final void queueTimedAction(int nextStage, int delayFrames)
    {
        this.setStage(14);
        this.nextStage = nextStage;
        this.delayFrames = delayFrames;
        this.stageSince = ChaosEngineCanvas.frameCount;
    }

    /**
     * position is [x, y, layer]. Both players start there in state 12; playerB only when
     * checkActive(false) allows.
     */
    public final void spawnPlayers(int[] position)
    {
        this.playerA.moveTo(position[0], position[1], false, position[2]);
        this.playerA.setState(12);
        if (this.playerB.checkActive(false))
        {
            this.playerB.moveTo(position[0], position[1], false, position[2]);
            this.playerB.setState(12);
        }
    }

    /**
     * Applies ability ability for source. It returns true only for the abilities that start a
     * flag-based effect or heal, and update stores that result for the HUD blink.
     */
    public final boolean triggerAbility(Entity source, int ability)
    {
        boolean used = false;
        // Ids below 20 count as 20 plus the id, so 0 acts as 20 and 4 as 24.
        if (ability < 20)
        {
            ability += 20;
        }

        switch (ability)
        {
            case 20:
            case 24:
                // Quake: kind-1 entities lose 10 hp at once, going to state 3 at 0 or below. For
                // 25 frames, update then shakes the view and takes 20 more per frame.
                this.quakeActive = true;
                this.effectStart = ChaosEngineCanvas.frameCount;
                used = true;
                this.effectDuration = 25;
                GameScreen.vibrate(2000);
                for (Entity entity = Entity.firstEntity; entity != null; entity = entity.nextEntity)
                {
                    if (entity.activeState && entity.kind == 1)
                    {
                        entity.hp -= 10;
                        if (entity.hp <= 0)
                        {
                            entity.setState(3);
                        }
                    }
                }

                break;
            case 21:
            {
                // Fires eight type 106 shots with enemyAmmo4 frames, one per direction, at weapon
                // level 3. Level, delay, range and direction are then restored. It returns false,
                // so no timer starts and the token does not blink.
                int savedLevel = source.weaponLevel;
                int savedDirection = source.direction;
                source.weaponLevel = 3;
                source.fireDelay = Entity.weaponLevels[source.weaponIndex][source.weaponLevel][0];
                source.rangePx = Entity.weaponLevels[source.weaponIndex][source.weaponLevel][1] * 32;
                GameScreen.vibrate(700);
                for (int direction = 0; direction < 8; direction++)
                {
                    source.direction = direction;
                    new Entity(106, this.enemyAmmo4, source);
                }

                source.direction = savedDirection;
                source.weaponLevel = savedLevel;
                source.fireDelay = Entity.weaponLevels[source.weaponIndex][source.weaponLevel][0];
                source.rangePx = Entity.weaponLevels[source.weaponIndex][source.weaponLevel][1] * 32;
                break;
            }
            case 22:
                // Saves both players' hp, which update restores every frame for 50 frames.
                this.invulnerable = true;
                this.playerA.savedHp = this.playerA.hp;
                this.playerB.savedHp = this.playerB.hp;
                this.effectStart = ChaosEngineCanvas.frameCount;
                used = true;
                this.effectDuration = 50;
                break;
            case 23:
                // Starts a 50-frame effect with only the flag set here.
                this.powerActive = true;
                this.effectStart = ChaosEngineCanvas.frameCount;
                used = true;
                this.effectDuration = 50;
                break;
            case 25:
            {
                // Like ability 21, but with the source's own shot type, bulletSprites and the
                // level's third weapon value, all restored afterwards.
                int savedLevel = source.weaponLevel;
                int savedDirection = source.direction;
                source.weaponLevel = 3;
                source.fireDelay = Entity.weaponLevels[source.weaponIndex][source.weaponLevel][0];
                source.rangePx = Entity.weaponLevels[source.weaponIndex][source.weaponLevel][1] * 32;
                source.weaponParam = Entity.weaponLevels[source.weaponIndex][source.weaponLevel][2];
                GameScreen.vibrate(700);
                for (int direction = 0; direction < 8; direction++)
                {
                    source.direction = direction;
                    new Entity(source.spawnType, this.bulletSprites, source);
                }

                source.direction = savedDirection;
                source.weaponLevel = savedLevel;
                source.fireDelay = Entity.weaponLevels[source.weaponIndex][source.weaponLevel][0];
                source.rangePx = Entity.weaponLevels[source.weaponIndex][source.weaponLevel][1] * 32;
                source.weaponParam = Entity.weaponLevels[source.weaponIndex][source.weaponLevel][2];
                break;
            }
            case 26:
                // Heals both players fully, with no duration of its own.
                this.playerA.hp = this.playerA.maxHp;
                this.playerB.hp = this.playerB.maxHp;
                used = true;
                break;
            default:
                break;
        }

        // Abilities 21 and 25 and unknown ids return false.
        return used;
    }
}
