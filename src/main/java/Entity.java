import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Everything that lives in a level: the two players (typeIds 500 to 505, one per character), their
 * markers (122), the enemy units (35), the shots (100 enemy, 106 burst, 110 and up the players'
 * bullets by weapon), the level objects and the zones. Live entities form one doubly linked list
 * that GameScreen2 walks to update and paint them; the tables read from game.desc are kept here
 * as statics.
 */
public final class Entity
{
    public static GameScreen2 owner;
    public static Entity firstEntity;
    public static Entity lastEntity;
    /**
     * Entities that left play during update(). GameScreen2 unlinks them after the update loop.
     */
    public static Vector removeList = new Vector();
    /**
     * Live entities by group: the players and their markers, the enemy units, the shots, and the
     * level objects and zones. GameScreen2 sums them to size the draw array.
     */
    public static int playerCount;
    public static int unitCount;
    public static int shotCount;
    public static int objectCount;
    public static int[][] checkpoints;
    public static int viewX;
    public static int viewY;
    public static String[] entityNames;
    public static byte[][] entityBounds;
    /**
     * Per unit: 0 speed (8.8), 1 hp, 2 damage, 3 score, 4 gold, 5 fire delay in frames, 6 the
     * enemyAmmo sheet of its shots, 7 shot speed in pixels per frame.
     */
    public static int[][] entityStats;
    public static byte[][][] entityAnimations;
    /**
     * Per unit: 0 the frames between two children of a special unit.
     */
    public static byte[][] entityParams;
    public static String[] characterNames;
    public static byte[][] characterBounds;
    /**
     * Per character, stats 0 to 4 are tables by progress level: 0 max hp, 1 speed (8.8), 2 damage,
     * 3 armour, 4 frames taken off the weapon's fire delay. Stat 5 is the special ability and stat
     * 6 the starting lives.
     */
    public static int[][][] characterStats;
    public static byte[][][] characterAnimations;
    /**
     * Per character: 0 the starting ammo, then the power totals at which progress rises a level.
     */
    public static byte[][] characterParams;
    public static byte[][] characterWeapons;
    public static String bulletImage;
    /**
     * Per weapon: 0 its HUD token, 1 its number of levels.
     */
    public static byte[][] weaponInfo;
    public static byte[][][] weaponLevels;

    /** Pixel steps of the eight directions, 0 up and clockwise. */
    private static final int[] stepX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] stepY = {-1, -1, 0, 1, 1, 1, 0, -1};

    public Entity nextEntity;
    public Entity prevEntity;
    public Entity targetEntity;
    public Entity parent;
    public Entity[] children;
    public Sprite[] sprites;
    public int typeId;
    public int id;
    public int groupId;
    public int extraA;
    public int extraB;
    public int kindCode;
    public int lane;
    public int paramA;
    public int paramB;
    public int hitBoxWidth;
    public int hitBoxHeight;
    public int hitBoxOffsetX;
    public int hitBoxOffsetY;
    public boolean activeState;
    public boolean inactiveState;
    public int state;
    public int direction;
    /**
     * 0 a player, 1 a unit (the quake hurts these), 2 a shot, 3 a dying unit, 4 a pickup or object,
     * 5 a zone or marker that is not drawn by kind, 6 an object that blocks its tile.
     */
    public int kind;
    public int originX;
    public int originY;
    public int pixelX;
    public int pixelY;
    public int fixedX;
    public int fixedY;
    public int unitIndex;
    public int childCount;
    public int rangeTiles;
    public int rangePx;
    public boolean special;
    public int strength;
    public int power;
    public int pathNode;
    public int nodePanel;
    public int spawnId;
    public int spawnGroup;
    public int spawnFlag;
    public boolean multiLayer;
    public boolean canClimb;
    public int hp;
    public int maxHp;
    public int savedHp;
    public int lives;
    public int score;
    public int gold;
    public int kills;
    public int shots;
    public int hits;
    public int ammo;
    public int iconIndex;
    public boolean isDead;
    public boolean knockedOut;
    public int specialType;
    public int weaponIndex;
    public int weaponLevel;
    public int fireDelay;
    public int weaponParam;
    public int spawnType;
    public int aimX;
    public int aimY;

    /** frameCount when the current state began. */
    private int stateStart;
    /** Frames until the next shot; for a special unit, the frame of its next child. */
    private int cooldown;
    private int childTimer;
    /** Index into the per-level stat tables, raised by power. */
    private int progress;
    /** A shot's pixels per frame, its step in 8.8 and the distance it has flown. */
    private int speed;
    private int velocityX;
    private int velocityY;
    private int travelled;
    private int countGroup;
    private boolean removed;
    private boolean ready;
    /** The player whose shot last hurt this unit, credited with its kill. */
    private Entity lastHitBy;

    public Entity(int typeId, Sprite[] sprites, Entity parent)
    {
        this.typeId = typeId;
        this.sprites = sprites;
        this.parent = parent;
        this.activeState = true;
        this.stateStart = ChaosEngineCanvas.frameCount;
        if (sprites != null && sprites.length > 0)
        {
            // Sprites are anchored at their centre. The hitbox covers the sprite less a pixel, so a
            // sprite that ends on a tile's edge stands on that tile.
            this.originX = sprites[0].width >> 1;
            this.originY = sprites[0].height >> 1;
            this.hitBoxWidth = sprites[0].width - 1;
            this.hitBoxHeight = sprites[0].height - 1;
        }

        this.kind = 4;
        this.countGroup = 3;
        if (typeId >= 500)
        {
            this.kind = 0;
            this.countGroup = 0;
            this.setUpPlayer();
        }
        else if (typeId >= 100 && typeId < 122)
        {
            this.kind = 2;
            this.countGroup = 2;
            this.setUpShot();
        }
        else if (typeId == 35)
        {
            this.kind = 1;
            this.countGroup = 1;
        }
        else if (typeId == 43 || typeId == 62)
        {
            this.kind = 6;
        }
        else if (typeId == 122)
        {
            this.kind = 5;
            this.countGroup = 0;
        }
        else if (typeId < 20 || typeId > 26 && typeId < 63 && typeId != 36)
        {
            // zones, path nodes and emitters draw nothing
            this.kind = 5;
        }

        addEntity(this);
    }

    // ---------------------------------------- the live list

    public static void addEntity(Entity entity)
    {
        entity.prevEntity = lastEntity;
        entity.nextEntity = null;
        if (lastEntity != null)
        {
            lastEntity.nextEntity = entity;
        }
        else
        {
            firstEntity = entity;
        }

        lastEntity = entity;
        count(entity.countGroup, 1);
    }

    public static void removeAll()
    {
        firstEntity = null;
        lastEntity = null;
        removeList.removeAllElements();
    }

    public static void release(Entity entity)
    {
        if (entity.prevEntity != null)
        {
            entity.prevEntity.nextEntity = entity.nextEntity;
        }
        else if (firstEntity == entity)
        {
            firstEntity = entity.nextEntity;
        }

        if (entity.nextEntity != null)
        {
            entity.nextEntity.prevEntity = entity.prevEntity;
        }
        else if (lastEntity == entity)
        {
            lastEntity = entity.prevEntity;
        }

        entity.prevEntity = null;
        entity.nextEntity = null;
    }

    private static void count(int group, int delta)
    {
        switch (group)
        {
            case 0:
                playerCount += delta;
                break;
            case 1:
                unitCount += delta;
                break;
            case 2:
                shotCount += delta;
                break;
            default:
                objectCount += delta;
                break;
        }
    }

    /**
     * Queues this entity to leave the list after the update loop.
     */
    private void remove()
    {
        if (!this.removed)
        {
            this.removed = true;
            removeList.addElement(this);
            count(this.countGroup, -1);
        }
    }

    // ---------------------------------------- placement and state

    /**
     * Places the entity at pixel (x, y), or at the centre of tile (x, y) when inTiles, on the given
     * layer.
     */
    public final void moveTo(int x, int y, boolean inTiles, int layer)
    {
        if (inTiles)
        {
            x = x * 32 + 16;
            y = y * 32 + 16;
        }

        this.fixedX = x << 8;
        this.fixedY = y << 8;
        this.pixelX = x;
        this.pixelY = y;
        this.lane = layer;
    }

    public final void setState(int newState)
    {
        if (this.typeId >= 500)
        {
            // A player who has left stays gone until it appears again.
            if (this.state == 99 && newState != 12)
            {
                return;
            }

            this.enterPlayerState(newState);
        }
        else if (this.typeId == 35 && newState == 3)
        {
            // A unit dies once: the quake keeps calling this while it drains hp.
            if (this.state == 3)
            {
                return;
            }

            this.kind = 3;
            if (this.lastHitBy != null)
            {
                this.lastHitBy.kills++;
                this.lastHitBy.score += entityStats[this.unitIndex][3];
                this.lastHitBy.gold += entityStats[this.unitIndex][4];
            }
        }
        else if (this.typeId == 35)
        {
            // A unit waiting out of play is out of the quake's reach too.
            this.kind = newState == 99 ? 5 : 1;
        }
        else if (this.typeId == 62 && newState == 5)
        {
            // A fallen pole no longer blocks its tile.
            this.kind = 4;
            if (this.state != 5 && owner.mapData != null)
            {
                owner.mapData[(this.boxLeft() + (this.hitBoxWidth >> 1)) / 32][(this.boxTop() + this.hitBoxHeight) / 32] &= ~0x1000;
            }
        }

        if (this.state != newState)
        {
            this.stateStart = ChaosEngineCanvas.frameCount;
        }

        this.state = newState;
        this.inactiveState = newState == 99;
    }

    /**
     * Any level event brings an entity that waits out of play (state 99) into play.
     */
    public final void onEvent(int event, int x, int y)
    {
        if (this.state == 99 && this.typeId < 500)
        {
            this.setState(0);
        }
    }

    // ---------------------------------------- every frame

    public final void update()
    {
        if (this.typeId >= 500)
        {
            this.updatePlayer();
            return;
        }

        if (this.state == 99 || !this.activeState)
        {
            return;
        }

        if (this.typeId == 35)
        {
            this.updateUnit();
        }
        else if (this.typeId >= 100 && this.typeId < 122)
        {
            this.updateShot();
        }
        else if (this.typeId == 44)
        {
            this.updateEmitter();
        }
        else if (this.typeId == 40)
        {
            // A path node lays its tile once the node panel is clear.
            if (this.nodePanel == 0 || owner.nodeCount <= 0)
            {
                owner.setTile(this.pixelX / 32, this.pixelY / 32, (byte) this.pathNode);
                this.remove();
            }
        }
        else if (this.typeId == 29 || this.typeId == 30 || this.typeId == 41 || this.typeId == 42)
        {
            this.updateZone();
        }
        else if (this.typeId == 63)
        {
            if (this.state == 0 && this.touchingPlayer() != null)
            {
                this.turnOn();
            }
        }
        else if (this.kind == 4 && this.typeId != 62)
        {
            Entity player = this.touchingPlayer();
            if (player != null)
            {
                this.give(player);
                this.remove();
            }
        }
    }

    public final void paint(Graphics graphics, int shakeX, int shakeY)
    {
        if (this.typeId == 122)
        {
            // The marker floats over its player: frame 0 for player A, 1 for player B.
            Entity player = this.parent;
            if (owner.specialWeaponsExtra != null && player.activeState && !player.isDead && player.state != 3 && player.state != 99)
            {
                Sprite mark = owner.specialWeaponsExtra[player == owner.playerA ? 0 : 1];
                mark.draw(graphics, player.pixelX - (mark.width >> 1) - viewX + shakeX, player.pixelY - player.originY - mark.height - viewY + shakeY);
            }

            return;
        }

        Sprite[] sheet = this.sprites;
        int time = ChaosEngineCanvas.frameCount - this.stateStart;
        int frame = 0;
        if (this.typeId == 35)
        {
            sheet = this.state == 3 ? owner.explosionSprites : owner.entitySprites[this.unitIndex];
            frame = this.state == 3 ? time >> 1 : this.animationFrame(sheet.length, entityAnimations[this.unitIndex], this.state == 1);
        }
        else if (this.typeId >= 500)
        {
            // Appearing and dying players blink.
            if ((this.state == 12 || this.isDead || this.state == 10) && (ChaosEngineCanvas.frameCount & 2) != 0)
            {
                return;
            }

            frame = this.animationFrame(sheet.length, characterAnimations[this.typeId - 500], this.state == 2);
        }
        else if (this.typeId >= 110)
        {
            frame = this.parent.weaponIndex;
        }
        else if (this.kind == 2)
        {
            frame = this.direction >> 1;
        }
        else if (this.typeId == 62)
        {
            frame = this.state == 5 ? 1 : 0;
        }
        else if (this.typeId == 63)
        {
            frame = this.state;
        }

        if (sheet == null || sheet.length == 0 || this.kind == 5)
        {
            return;
        }

        Sprite sprite = sheet[frame < sheet.length ? frame : sheet.length - 1];
        sprite.draw(graphics, this.pixelX - (sprite.width >> 1) - viewX + shakeX, this.pixelY - (sprite.height >> 1) - viewY + shakeY);
    }

    /**
     * A sheet holds one block of frames per direction; the table's first cycle is walking or
     * standing, the second attacking. A standing entity shows the cycle's first frame.
     */
    private int animationFrame(int frames, byte[][] table, boolean attacking)
    {
        byte[] cycle = table[attacking ? 1 : 0];
        if (cycle.length == 0)
        {
            return 0;
        }

        boolean moving = attacking || this.state == 1;
        int step = moving ? (ChaosEngineCanvas.frameCount - this.stateStart) / 3 % cycle.length : 0;
        return this.direction * (frames >> 3) + cycle[step];
    }

    // ---------------------------------------- the players

    private void setUpPlayer()
    {
        int character = this.typeId - 500;
        ChaosEngineCanvas.selectResourceFile("/res_1.bin");
        this.sprites = new Sprite(characterNames[character]).split(owner.charSizes[character][0], owner.charSizes[character][1]);
        ChaosEngineCanvas.closeResource(true);
        this.originX = owner.charSizes[character][0] >> 1;
        this.originY = owner.charSizes[character][1] >> 1;
        this.hitBoxOffsetX = characterBounds[character][0];
        this.hitBoxOffsetY = characterBounds[character][1];
        this.hitBoxWidth = characterBounds[character][2];
        this.hitBoxHeight = characterBounds[character][3];
        this.canClimb = true;
        this.specialType = characterStats[character][5][0];
        this.lives = characterStats[character][6][0];
        this.ammo = characterParams[character][0];
        this.setWeapon(characterWeapons[character][0], 0);
        this.applyProgress();
        this.hp = this.maxHp;
    }

    /** The value of per-level stat table `index` at this player's progress. */
    private int stat(int index)
    {
        int[] table = characterStats[this.typeId - 500][index];
        return table[this.progress < table.length ? this.progress : table.length - 1];
    }

    /**
     * Progress is the number of power thresholds reached; max hp follows it.
     */
    private void applyProgress()
    {
        byte[] thresholds = characterParams[this.typeId - 500];
        int oldMax = this.maxHp;
        this.progress = 0;
        for (int level = 1; level < thresholds.length; level++)
        {
            if (this.power >= thresholds[level])
            {
                this.progress = level;
            }
        }

        this.maxHp = this.stat(0);
        if (oldMax > 0 && this.maxHp > oldMax)
        {
            this.hp += this.maxHp - oldMax;
        }

        if (this.hp > this.maxHp)
        {
            this.hp = this.maxHp;
        }
    }

    public final void resetProgress()
    {
        this.power = 0;
        this.applyProgress();
    }

    private void setWeapon(int weapon, int level)
    {
        this.weaponIndex = weapon;
        this.weaponLevel = level < weaponInfo[weapon][1] ? level : weaponInfo[weapon][1] - 1;
        this.fireDelay = weaponLevels[weapon][this.weaponLevel][0];
        this.rangePx = weaponLevels[weapon][this.weaponLevel][1] * 32;
        this.weaponParam = weaponLevels[weapon][this.weaponLevel][2];
        this.spawnType = 110 + weapon;
        this.iconIndex = weaponInfo[weapon][0];
    }

    /**
     * The weapon in hand or an unknown one raises the level; another of the character's own
     * weapons is taken up at the same level.
     */
    private void takeWeapon(int weapon)
    {
        byte[] own = characterWeapons[this.typeId - 500];
        for (int index = 0; index < own.length; index++)
        {
            if (own[index] == weapon && weapon != this.weaponIndex)
            {
                this.setWeapon(weapon, this.weaponLevel);
                return;
            }
        }

        this.setWeapon(this.weaponIndex, this.weaponLevel + 1);
    }

    private void enterPlayerState(int newState)
    {
        if (newState == 12)
        {
            // Appearing brings the player back into play with its marker.
            this.activeState = true;
            this.isDead = false;
            if (this.hp <= 0)
            {
                this.hp = this.maxHp;
            }

            if (this.targetEntity == null)
            {
                this.targetEntity = new Entity(122, null, this);
            }
            else if (!isLinked(this.targetEntity))
            {
                addEntity(this.targetEntity);
            }

            this.targetEntity.activeState = true;
            playerCount = 4;
        }
        else if (newState == 7 && this.state != 7 && this == owner.playerA && this.ammo > 0)
        {
            owner.playerAPowerFlash = owner.triggerAbility(this, this.specialType);
            this.ammo--;
        }
        else if (newState == 3)
        {
            this.activeState = false;
            this.knockedOut = this == owner.playerB;
        }
    }

    private static boolean isLinked(Entity entity)
    {
        for (Entity other = firstEntity; other != null; other = other.nextEntity)
        {
            if (other == entity)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether this player (B) is in play this level. With reset it comes back for a new level
     * while it has lives left.
     */
    public final boolean checkActive(boolean reset)
    {
        if (reset && this.lives >= 0)
        {
            this.knockedOut = false;
            this.isDead = false;
            this.activeState = true;
            if (this.hp <= 0)
            {
                this.hp = this.maxHp;
            }

            this.setState(0);
        }

        return !this.knockedOut && this.lives >= 0;
    }

    private void updatePlayer()
    {
        if (this.cooldown > 0)
        {
            this.cooldown--;
        }

        int time = ChaosEngineCanvas.frameCount - this.stateStart;
        switch (this.state)
        {
            case 3:
            case 99:
                return;
            case 4:
                // Dying: back at the checkpoint, or out of play with no lives left.
                if (time > 25)
                {
                    if (this.lives < 0)
                    {
                        this.setState(3);
                    }
                    else
                    {
                        this.moveTo(GameScreen2.checkpoint[0], GameScreen2.checkpoint[1], false, GameScreen2.checkpoint[2]);
                        this.setState(12);
                    }
                }

                return;
            case 10:
                if (time > 10)
                {
                    this.setState(99);
                    this.activeState = false;
                }

                return;
            case 12:
                if (time > 12)
                {
                    this.setState(0);
                }

                return;
            default:
                break;
        }

        if (this == owner.playerB)
        {
            this.think();
        }

        if (this.state == 1)
        {
            int step = this.stat(1);
            if ((this.direction & 1) != 0)
            {
                step = step * 181 >> 8;
            }

            int dx = stepX[this.direction] * step;
            int dy = stepY[this.direction] * step;
            // Blocked on the diagonal, the player slides along a wall.
            if (!this.tryMove(dx, dy) && !this.tryMove(dx, 0))
            {
                this.tryMove(0, dy);
            }
        }
        else if (this.state == 2 && this.cooldown == 0)
        {
            this.cooldown = Math.max(1, this.fireDelay - this.stat(4));
            Entity shot = new Entity(this.spawnType, owner.bulletSprites, this);
            if (this == owner.playerB)
            {
                shot.aimAt(this.aimX >> 8, this.aimY >> 8);
            }

            this.shots++;
        }

        // A checkpoint reached becomes the place to come back to.
        for (int index = 0; index < checkpoints.length; index++)
        {
            if (Math.abs(checkpoints[index][0] - this.pixelX) < 32 && Math.abs(checkpoints[index][1] - this.pixelY) < 32)
            {
                owner.checkpointIndex = index;
                GameScreen2.checkpoint = checkpoints[index];
            }
        }
    }

    private boolean tryMove(int dx, int dy)
    {
        if (dx == 0 && dy == 0)
        {
            return false;
        }

        int oldX = this.fixedX;
        int oldY = this.fixedY;
        int oldLane = this.lane;
        this.fixedX += dx;
        this.fixedY += dy;
        if (owner.checkEntityCollision(this) != 0)
        {
            this.fixedX = oldX;
            this.fixedY = oldY;
            this.lane = oldLane;
            return false;
        }

        this.pixelX = this.fixedX >> 8;
        this.pixelY = this.fixedY >> 8;
        return true;
    }

    /**
     * Player B, played by the computer: it leaves with A, shoots the nearest unit in its weapon's
     * range, and otherwise keeps close to A, reappearing beside A when left a screen behind.
     */
    private void think()
    {
        Entity leader = owner.playerA;
        if (leader.state == 10 || leader.state == 99)
        {
            this.setState(10);
            return;
        }

        Entity target = this.nearest(true, this.rangePx);
        if (target != null)
        {
            this.aimX = target.fixedX;
            this.aimY = target.fixedY;
            this.direction = directionTo(target.pixelX - this.pixelX, target.pixelY - this.pixelY);
            this.setState(2);
            return;
        }

        int dx = leader.pixelX - this.pixelX;
        int dy = leader.pixelY - this.pixelY;
        int distance = ChaosEngineCanvas.approxHypot(Math.abs(dx), Math.abs(dy));
        if (distance > 240 && !leader.isDead && leader.state != 3)
        {
            this.moveTo(leader.pixelX, leader.pixelY, false, leader.lane);
            this.setState(12);
        }
        else if (distance > 40)
        {
            this.direction = directionTo(dx, dy);
            this.setState(1);
        }
        else
        {
            this.setState(0);
        }
    }

    /** Whether this player can be hit: in play and not appearing, dying or leaving. */
    private boolean isVulnerable()
    {
        return this.activeState && !this.isDead && this.state != 3 && this.state != 10 && this.state != 12 && this.state != 99;
    }

    // ---------------------------------------- units, shots and objects

    private void updateUnit()
    {
        int time = ChaosEngineCanvas.frameCount - this.stateStart;
        if (this.state == 3)
        {
            if (time >= owner.explosionSprites.length << 1)
            {
                this.remove();
            }

            return;
        }

        int[] stats = entityStats[this.unitIndex];
        if (!this.ready)
        {
            this.ready = true;
            this.hp = stats[1];
            this.maxHp = stats[1];
            this.originX = owner.frameSizes[this.unitIndex][0] >> 1;
            this.originY = owner.frameSizes[this.unitIndex][1] >> 1;
            this.hitBoxOffsetX = entityBounds[this.unitIndex][0];
            this.hitBoxOffsetY = entityBounds[this.unitIndex][1];
            this.hitBoxWidth = entityBounds[this.unitIndex][2];
            this.hitBoxHeight = entityBounds[this.unitIndex][3];
            if (this.rangePx == 0)
            {
                this.rangePx = this.rangeTiles * 32;
            }
        }

        if (this.cooldown > 0)
        {
            this.cooldown--;
        }

        // The quake stuns every unit while it lasts.
        Entity target = this.nearest(false, this.rangePx);
        if (owner.quakeActive || target == null)
        {
            this.setState(0);
            return;
        }

        this.setState(1);
        int dx = target.pixelX - this.pixelX;
        int dy = target.pixelY - this.pixelY;
        this.direction = directionTo(dx, dy);
        if (ChaosEngineCanvas.approxHypot(Math.abs(dx), Math.abs(dy)) > 48)
        {
            int step = (this.direction & 1) != 0 ? stats[0] * 181 >> 8 : stats[0];
            int x = this.fixedX + stepX[this.direction] * step;
            int y = this.fixedY + stepY[this.direction] * step;
            if (owner.checkCollisionMask((x >> 8) - this.originX + this.hitBoxOffsetX, (y >> 8) - this.originY + this.hitBoxOffsetY, this.hitBoxWidth, this.hitBoxHeight, false, this.lane) == 0)
            {
                this.fixedX = x;
                this.fixedY = y;
                this.pixelX = x >> 8;
                this.pixelY = y >> 8;
            }
        }

        if (this.cooldown == 0)
        {
            Sprite[][] ammo = {owner.enemyAmmo0, owner.enemyAmmo1, owner.enemyAmmo2, owner.enemyAmmo3, owner.enemyAmmo4};
            new Entity(100, ammo[stats[6]], this).aimAt(target.pixelX, target.pixelY);
            this.cooldown = stats[5];
        }

        // A special unit sends out a unit of its own kind now and then, childCount in all.
        if (this.special && ChaosEngineCanvas.frameCount >= this.childTimer)
        {
            this.childTimer = ChaosEngineCanvas.frameCount + entityParams[this.unitIndex][0];
            for (int index = 0; index < this.childCount; index++)
            {
                if (this.children[index] == null)
                {
                    Entity child = new Entity(35, null, this);
                    child.unitIndex = this.unitIndex;
                    child.rangePx = this.rangePx;
                    child.moveTo(this.pixelX, this.pixelY, false, this.lane);
                    this.children[index] = child;
                    break;
                }
            }
        }
    }

    /**
     * The nearest unit (enemies true) or player within range pixels, or null.
     */
    private Entity nearest(boolean enemies, int range)
    {
        Entity best = null;
        int bestDistance = range + 1;
        for (Entity other = enemies ? firstEntity : null; other != null; other = other.nextEntity)
        {
            if (other.typeId == 35 && other.activeState && other.state != 3 && other.state != 99)
            {
                int distance = ChaosEngineCanvas.approxHypot(Math.abs(other.pixelX - this.pixelX), Math.abs(other.pixelY - this.pixelY));
                if (distance < bestDistance)
                {
                    best = other;
                    bestDistance = distance;
                }
            }
        }

        for (int index = enemies ? 2 : 0; index < 2; index++)
        {
            Entity player = index == 0 ? owner.playerA : owner.playerB;
            int distance = ChaosEngineCanvas.approxHypot(Math.abs(player.pixelX - this.pixelX), Math.abs(player.pixelY - this.pixelY));
            if (player.isVulnerable() && distance < bestDistance)
            {
                best = player;
                bestDistance = distance;
            }
        }

        return best;
    }

    /** The nearest of the eight directions for a step of (dx, dy). */
    private static int directionTo(int dx, int dy)
    {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax > ay << 1)
        {
            return dx > 0 ? 2 : 6;
        }

        if (ay > ax << 1)
        {
            return dy > 0 ? 4 : 0;
        }

        return dx > 0 ? (dy > 0 ? 3 : 1) : (dy > 0 ? 5 : 7);
    }

    /**
     * A shot starts at its shooter and takes its damage, speed and range from it: a player's
     * weapon, a unit's stats, or for an emitter its post (extraA damage, half the post's length as
     * range).
     */
    private void setUpShot()
    {
        Entity from = this.parent.typeId == 44 ? this.parent.parent : this.parent;
        this.direction = this.parent.direction;
        this.moveTo(from.pixelX, from.pixelY, false, from.lane);
        this.multiLayer = true;
        if (from.typeId >= 500)
        {
            this.strength = from.stat(2) + from.weaponParam;
            this.speed = weaponLevels[from.weaponIndex][from.weaponLevel][3];
            this.rangePx = from.rangePx;
        }
        else if (from.typeId == 35)
        {
            this.strength = entityStats[from.unitIndex][2];
            this.speed = entityStats[from.unitIndex][7];
            this.rangePx = from.rangePx;
        }
        else
        {
            this.strength = from.extraA;
            this.speed = 6;
            this.rangePx = Math.max(from.hitBoxWidth, from.hitBoxHeight) >> 1;
        }

        int step = (this.direction & 1) != 0 ? this.speed * 181 : this.speed << 8;
        this.velocityX = stepX[this.direction] * step;
        this.velocityY = stepY[this.direction] * step;
    }

    /** Sends this shot straight at pixel (x, y) instead of along its direction. */
    private void aimAt(int x, int y)
    {
        int dx = x - this.pixelX;
        int dy = y - this.pixelY;
        int distance = ChaosEngineCanvas.approxHypot(Math.abs(dx), Math.abs(dy));
        if (distance > 0)
        {
            this.direction = directionTo(dx, dy);
            this.velocityX = (dx << 8) * this.speed / distance;
            this.velocityY = (dy << 8) * this.speed / distance;
        }
    }

    private void updateShot()
    {
        int fromX = this.pixelX;
        int fromY = this.pixelY;
        this.fixedX += this.velocityX;
        this.fixedY += this.velocityY;
        this.pixelX = this.fixedX >> 8;
        this.pixelY = this.fixedY >> 8;
        this.travelled += this.speed;
        boolean friendly = this.parent.typeId >= 500;
        for (Entity other = firstEntity; other != null; other = other.nextEntity)
        {
            boolean target = friendly ? other.typeId == 35 && other.state != 3 || other.typeId == 62 && other.state != 5 || other.typeId == 63 && other.state == 0 : other.typeId >= 500 && other.isVulnerable();
            if (target && other.activeState && other.state != 99 && other.isHitBy(fromX, fromY, this.pixelX, this.pixelY))
            {
                if (friendly)
                {
                    this.parent.hits++;
                }

                other.hurt(owner.powerActive && friendly ? this.strength << 1 : this.strength, this.parent);
                this.remove();
                return;
            }
        }

        if (this.travelled >= this.rangePx || owner.checkCollisionMask(this.pixelX - 2, this.pixelY - 2, 4, 4, true, this.lane) != 0)
        {
            this.remove();
        }
    }

    /** Whether a shot flying from (fromX, fromY) to (toX, toY) meets this entity's hitbox. */
    private boolean isHitBy(int fromX, int fromY, int toX, int toY)
    {
        int left = this.boxLeft();
        int top = this.boxTop();
        return ChaosEngineCanvas.lineHitsRect(fromX, fromY, toX, toY, left, top, this.hitBoxWidth, this.hitBoxHeight) || ChaosEngineCanvas.circleHitsRect(left, top, left + this.hitBoxWidth, top + this.hitBoxHeight, toX, toY, 3);
    }

    private void hurt(int damage, Entity attacker)
    {
        if (this.typeId >= 500)
        {
            if (owner.invulnerable)
            {
                return;
            }

            damage -= this.stat(3);
            this.hp -= damage < 1 ? 1 : damage;
            if (this.hp <= 0)
            {
                this.hp = 0;
                this.lives--;
                this.isDead = true;
                this.setState(4);
            }
        }
        else if (this.typeId == 35)
        {
            this.lastHitBy = attacker;
            this.hp -= damage;
            if (this.hp <= 0)
            {
                this.setState(3);
            }
        }
        else if (this.typeId == 62)
        {
            this.hp -= damage;
            if (this.hp <= 0)
            {
                this.setState(5);
            }
        }
        else
        {
            this.turnOn();
        }
    }

    private void turnOn()
    {
        this.setState(1);
        if (owner.nodeCount > 0)
        {
            owner.nodeCount--;
        }
    }

    private void updateEmitter()
    {
        if (this.parent.state != 99 && --this.cooldown <= 0)
        {
            this.cooldown = this.parent.extraB;
            new Entity(100, this.sprites, this);
        }
    }

    /**
     * Zones fire once when a player enters them: a spawn zone (41) starts its group's units, a
     * node zone (42) waits for the node panel to clear, and the others raise the event their
     * record carries. A point trigger (30) covers the tile around it.
     */
    private void updateZone()
    {
        if (this.typeId == 42 && this.nodePanel != 0 && owner.nodeCount > 0 || this.touchingPlayer() == null)
        {
            return;
        }

        this.remove();
        if (this.typeId == 41)
        {
            owner.handleEvent(18, this.spawnGroup, this.spawnId, this.spawnFlag);
        }
        else
        {
            owner.handleEvent(this.kindCode, this.extraA, this.paramA, this.paramB);
        }
    }

    private Entity touchingPlayer()
    {
        int width = this.typeId == 30 ? 32 : this.hitBoxWidth;
        int height = this.typeId == 30 ? 32 : this.hitBoxHeight;
        int left = this.typeId == 30 ? this.pixelX - 16 : this.boxLeft();
        int top = this.typeId == 30 ? this.pixelY - 16 : this.boxTop();
        for (int index = 0; index < 2; index++)
        {
            Entity player = index == 0 ? owner.playerA : owner.playerB;
            int playerLeft = player.boxLeft();
            int playerTop = player.boxTop();
            if (player.isVulnerable() && playerLeft < left + width && left < playerLeft + player.hitBoxWidth && playerTop < top + height && top < playerTop + player.hitBoxHeight)
            {
                return player;
            }
        }

        return null;
    }

    /**
     * What a pickup gives: 64 an ammo, 65 its strength in hp (all of it when special), 66 its power,
     * 67 a life, 68 the shield, 69 the power ability, 36 its extraA in gold and score, and 20 to 26
     * the weapons 0 to 6.
     */
    private void give(Entity player)
    {
        switch (this.typeId)
        {
            case 64:
                if (player.ammo < 6)
                {
                    player.ammo++;
                }

                break;
            case 65:
                player.hp = this.special || player.hp + this.strength > player.maxHp ? player.maxHp : player.hp + this.strength;
                break;
            case 66:
                player.power += this.power;
                player.applyProgress();
                break;
            case 67:
                player.lives++;
                break;
            case 68:
                owner.triggerAbility(player, 22);
                break;
            case 69:
                owner.triggerAbility(player, 23);
                break;
            case 36:
                player.gold += this.extraA;
                player.score += this.extraA;
                break;
            default:
                player.takeWeapon(this.typeId - 20);
                break;
        }
    }

    /** The hitbox's top-left corner in pixels. */
    private int boxLeft()
    {
        return this.pixelX - this.originX + this.hitBoxOffsetX;
    }

    private int boxTop()
    {
        return this.pixelY - this.originY + this.hitBoxOffsetY;
    }

    // ---------------------------------------- saving

    /**
     * Writes typeId, lives, score, gold, hp, ammo, weapon (index * 16 + level) and power.
     */
    public final int[] writeState(DataOutputStream stream) throws IOException
    {
        int[] data = {this.typeId, this.lives, this.score, this.gold, this.hp, this.ammo, this.weaponIndex * 16 + this.weaponLevel, this.power};
        for (int index = 0; index < data.length; index++)
        {
            stream.writeInt(data[index]);
        }

        return data;
    }

    public final void restore(int[] data)
    {
        this.lives = data[1];
        this.score = data[2];
        this.gold = data[3];
        this.power = data[7];
        this.applyProgress();
        this.hp = data[4];
        this.ammo = data[5];
        this.setWeapon(data[6] / 16, data[6] % 16);
        if (this.lives < 0)
        {
            this.setState(3);
        }
    }

    public static int[] readState(DataInputStream stream) throws IOException
    {
        int[] data = new int[8];
        for (int index = 0; index < data.length; index++)
        {
            data[index] = stream.readInt();
        }

        return data;
    }
}
