/*
 * Runs one level of a grid-based battle: it loads the TileMap named by the level number, scans its
 * tile codes to place the player, enemies, gates, targets and pickup cells, then advances and
 * draws everything frame by frame. The constructor sets the static level and calls initLevel,
 * which must finish before update, drawScene or movePlayer run, because they read the vectors and
 * arrays it builds. update moves units and turns their shots into bullets. It resolves bullet hits
 * into damage, queued tile clears and impact entries, removes dead units and expired items, and
 * applies collected pickups. drawScene paints the map and units, then flushes the static effects
 * list, which addImageEffect and addSheetEffect keep sorted by bottom edge. Input reaches
 * movePlayer, and handleGateTile spends the shared static coins on gate guards and blockers.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level
{

    /**
     * Static current level number, written by the constructor. It names the map file and indexes
     * modeOffsets, which has 19 entries, so it must lie in 0..18. Levels 1, 3, 4 and 18 get extra
     * rules in this class.
     */
    public static int level = 0;
    /**
     * Static per-frame draw list of Prop objects. The static add methods insert into it sorted by
     * bottom edge, and drawScene paints and then empties it, so anything in it must be re-added
     * every frame.
     */
    public static Vector effects;
    /**
     * Created by initLevel at the start cell with armour 18. armour acts as hit points and shield
     * absorbs enemy hits first.
     */
    public BattleUnit player;
    private Random random = new Random();
    private GameScreen screen;
    /**
     * Raised by type-1 pickups and never lowered in this class. While it is positive each player
     * bullet hit takes 2 enemy armour instead of 1.
     */
    public int damageBoost = 0;  
    /**
     * Monster bullets moved here from each enemy's shots vector during update. They are removed
     * once their lifeTimer is 0 or less.
     */
    public Vector enemyBullets = null;  
    /**
     * Holds the player's shot and every blocker's shots, so blocker fire hits enemies through the
     * same collision pass as the player's.
     */
    public Vector playerBullets = null;  
    /**
     * Enemy BattleUnits of types 4 and 2 (random spawns), 6 and 7 (fixed spawns) and 8 (level-18
     * boss). Death is checked by armour <= 0 in update.
     */
    public Vector enemies = null;  
    /**
     * Friendly units: gate guards of type 6 (shield 20, canMove false) from an opened gate, and
     * type-4 blockers placed on cells next to the player.
     */
    public Vector blockers = null;  
    /**
     * Entries are int[4] of {timer, facing, x, y} from addHitFlash. The timer starts at 8, picks
     * the sprite phase in drawFlashes and is counted down in update.
     */
    public Vector flashes = null; 
    /**
     * Entries are int[4] of {x, y, kind, framesLeft}. Kind 1 draws the baozha1 sheet and kind 2
     * the baozha3 sheet, and framesLeft counts down from 4.
     */
    public Vector impacts = null;
    // [row, col, timeLeft, layer]
    public Vector clearQueue = null; 
    /**
     * MapPickup items, from the timed spawn and from enemy drops. update removes one whose frame
     * has passed 20.
     */
    public Vector pickups = null;  
    /**
     * Static, so it carries over when a new Level is built. Opening a gate or placing a blocker
     * costs one. Coin pickups wrap it at 51, and removing an enemy with a held attack caps it at
     * 99.
     */
    public static int coins = 4; 
    public TileMap map = null;  
    /**
     * Screen coordinates of inner layer-3 cells holding tile 4, as returned by findTiles. Every
     * regular enemy spawn picks one of these.
     */
    public int spawnPoints[][] = null;
    /**
     * Screen coordinates of layer-2 tile 18 cells. Each may receive a type-6 enemy at level start.
     */
    public int targetSpawns[][] = null; 
    /**
     * Screen coordinates of layer-2 tile 19 cells. Each may receive a type-7 enemy at level start.
     */
    public int alternateSpawns[][] = null;
    /**
     * [0] is a mode of 0, 1 or 2 and [1] is a hit counter. update rewrites [0] every tick to 2
     * while any gate is closed, else 1, and queueShot counts target hits only while [0] is 2.
     */
    public int attackState[];
    /**
     * Filled in pairs by the initLevel scan with the row and column of each layer-2 tile equal to
     * 7.
     */
    public int targetTile[] = new int[4]; 
    /**
     * Compared against pickupInterval and reset by trySpawnPickup. This class never advances it.
     */
    public long pickupTimer = 0L;
    public long pickupInterval = 60000L;

    public int pickupTiles[][];   // [-, row, col]
    /**
     * Row and column pairs of layer-3 cells holding 11, 7 or 20. Three pairs fit, and nothing in
     * this class reads them back.
     */
    public int markerTiles[] = new int[6];
    /**
     * One flag per layer-3 tile 16, in the order the initLevel scan finds them. handleGateTile
     * sets a flag, and update clears it again when that gate's guard dies.
     */
    public boolean gatesOpen[]; 
    /**
     * Four neighbour cells per gate, at indexes gate*4 to gate*4+3 in the order up, left, right,
     * down. handleGateTile divides a matching index by 4 to get the gate number.
     */
    public int gateRows[]; 
    public int gateCols[]; 
    /**
     * The gate's own row and column at gate*2 and gate*2+1.
     */
    public int gateTiles[]; 
    public int gateCount = 0;

    /**
     * Counts player bullets that touch a type-8 unit. On level 18, reaching 3 and 11 unlocks
     * achievements 44 and 45.
     */
    private int killCount;
    /**
     * Once it passes 10, every impact is dropped, whatever frames it has left.
     */
    private int impactTimer = 0; 
    /**
     * Compared against enemyInterval and reset in update. As with pickupTimer, this class never
     * advances it.
     */
    public long enemyTimer = 0L;
    public long enemyInterval = 8000L; 
    /**
     * Cycles 0..9 in drawMinimap. The player and boss squares show only while it is above 3, that
     * is 6 frames of every 10.
     */
    private int blinkFrame; 
    /**
     * Counts updates while any wreck exists. After 41 counts the oldest wreck is dropped and
     * counting restarts.
     */
    private int wreckAge = 0;
    /**
     * Indexed by level. The value becomes player.direction and, through the switch at the end of
     * initLevel, picks the start loop: -2 gives 5, 1 gives 7, -1 and 2 give 4 and 6, and 0 takes
     * the default of 4.
     */
    private static final int modeOffsets[] = {
        0, 1, -2, 1, 1, 1, -1, 1, 2, -2, 1, 1, 1, 2, 1, -2, 1, 1, 1
    };
    public Vector missions = null;
    public int levelId;
    /**
     * Cleared by the constructor and set at the end of drawScene, so it is true once the level has
     * drawn a full frame.
     */
    public static boolean frameDrawn = false;

    /**
     * Prop images left where an enemy died or a queued tile was cleared. Only the oldest is
     * removed, one per 41 updates.
     */
    public Vector wrecks;
    /**
     * Cycles 0..4 and lifts the marker above the player by that many pixels, making it bob.
     */
    public int pulseFrame = 0;

    /**
     * attackState must exist before initLevel, which writes it. The bullet vectors are created
     * afterwards because initLevel does not touch them.
     */
    public Level(GameScreen screen, int i)
    {
        attackState = new int[2];
        frameDrawn = false;
        this.screen = screen;
        level = i;
        levelId = level;
        initLevel();
        playerBullets = new Vector(10);
        enemyBullets = new Vector(10);
    }

    public final void initLevel()
    {
        // The map is loaded by the level number as text, so level 7 loads "7".
        map = new TileMap(String.valueOf(level));
        int k = 0;
        // The first layer index runs over map.cols and the second over map.rows, the same order
        // used by every scan in this class.
        for (int i = 0; i < map.cols; i++)
        {
            for (int j = 0; j < map.rows; j++)
            {
                if (map.layers[2][i][j] == 7)
                {
                    targetTile[k] = i;
                    targetTile[k + 1] = j;
                    k += 2;
                    // Each target found resets the mode to 2 and the hit counter to 5.
                    attackState[0] = 2;
                    attackState[1] = 5;
                    // Level 18 erases the target from layers 2 and 3 and zeroes attackState.
                    // targetTile keeps its coordinates, and drawTargetMarkers skips level 18.
                    if (level == 18)
                    {
                        map.layers[2][i][j] = 0;
                        map.layers[3][i][j] = 0;
                        attackState[0] = 0;
                        attackState[1] = 0;
                    }
                }
            }
        }
        wrecks = new Vector(10);
        // Must run after the map is loaded, since it sizes pickupTiles from layer 3.
        collectPickupTiles();
        pickups = new Vector(5);
        clearQueue = new Vector(5);
        impacts = new Vector(5);
        blockers = new Vector(5);
        int ai = 0;
        int ai1 = 0;
        // The start cell is the last layer-3 tile equal to 1 in row-major order. With none, the
        // player starts at cell (0, 0).
        for (int k1 = 0; k1 < map.cols; k1++)
        {
            for (int l1 = 0; l1 < map.rows; l1++)
            {
                if (map.layers[3][k1][l1] == 1)
                {
                    ai = k1;
                    ai1 = l1;
                }
            }
        }

        // Offsets are static and clampAxis takes the current offset as input. Zeroing them first
        // keeps the start view independent of the previous level.
        TileMap.scrollX = 0;
        TileMap.scrollY = 0;
        // The view is clamped to the 176 by 208 screen around the start cell, which is the same
        // point used to place the player.
        TileMap.scrollX = TileMap.clampAxis(map.pixelWidth, 176, TileMap.scrollX, map.toScreenX(ai, ai1));
        TileMap.scrollY = TileMap.clampAxis(map.pixelHeight, 208, TileMap.scrollY, map.toScreenY(ai, ai1));
        player = new BattleUnit(map, 1, map.toScreenX(ai, ai1), map.toScreenY(ai, ai1), GameScreen.tk1Sprite);
        player.armour = 18;
        // This pass must count gates before the arrays at the gate allocation below are sized by
        // gateCount.
        int l = 0;
        gateCount = 0;
        for (int i2 = 0; i2 < map.cols; i2++)
        {
            for (int j2 = 0; j2 < map.rows; j2++)
            {
                if (map.layers[3][i2][j2] == 11 || map.layers[3][i2][j2] == 7 || map.layers[3][i2][j2] == 20)
                {
                    markerTiles[l] = i2;
                    markerTiles[l + 1] = j2;
                    l += 2;
                }
                if (map.layers[3][i2][j2] == 16)
                {
                    gateCount++;
                }
            }

        }

        effects = new Vector(30);
        flashes = new Vector(10);
        enemies = new Vector(5);
        // findTiles skips the outermost rows and columns, so a tile 4 on the map border never
        // becomes a spawn point.
        spawnPoints = findTiles(map, 3, 4);
        enemies.addElement(spawnRandomEnemy(spawnPoints, 1));
        // The level-18 boss spawns at a random layer-3 tile 19.
        if (level == 18)
        {
            int ai3[][] = findTiles(map, 3, 19);
            enemies.addElement(spawnRandomEnemy(ai3, 8));
        }
        targetSpawns = findTiles(map, 2, 18);
        if (targetSpawns.length != 0)
        {
            for (int i3 = 0; i3 < targetSpawns.length; i3++)
            {
                // nextInt() % 50 lies in -49..49, and every negative residue passes < 20, so
                // roughly 69 of 99 outcomes, about 70%, place an enemy.
                if (random.nextInt() % 50 < 20)
                {
                    // The enemy sits 25 px left of and 15 px below the tile's screen point.
                    enemies.addElement(createSpecialEnemy(targetSpawns[i3][0] - 25, targetSpawns[i3][1] + 15, 6));
                }
            }

        }
        alternateSpawns = findTiles(map, 2, 19);
        if (alternateSpawns.length != 0)
        {
            for (int j3 = 0; j3 < alternateSpawns.length; j3++)
            {
                if (random.nextInt() % 50 < 20)
                {
                    enemies.addElement(createSpecialEnemy(alternateSpawns[j3][0] - 25, alternateSpawns[j3][1] + 15, 7));
                }
            }

        }
        int k3 = 0;
        gatesOpen = new boolean[gateCount];
        gateRows = new int[gateCount * 4];
        gateCols = new int[gateCount * 4];
        gateTiles = new int[gateCount * 2];
        // This pass walks the cells in the same order as the counting pass, so gate k3 here
        // matches the count. For a gate at (5, 8), gateRows[0..3] are 4, 5, 5, 6 and
        // gateCols[0..3] are 8, 7, 9, 8.
        for (int l3 = 0; l3 < map.layers[3].length; l3++)
        {
            for (int i4 = 0; i4 < map.layers[3][l3].length; i4++)
            {
                if (map.layers[3][l3][i4] == 16)
                {
                    gateRows[k3 * 4] = l3 - 1;
                    gateRows[k3 * 4 + 1] = l3;
                    gateRows[k3 * 4 + 2] = l3;
                    gateRows[k3 * 4 + 3] = l3 + 1;
                    gateCols[k3 * 4] = i4;
                    gateCols[k3 * 4 + 1] = i4 - 1;
                    gateCols[k3 * 4 + 2] = i4 + 1;
                    gateCols[k3 * 4 + 3] = i4;
                    gateTiles[k3 * 2] = l3;
                    gateTiles[k3 * 2 + 1] = i4;
                    gatesOpen[k3] = false;
                    k3++;
                }
            }
        }

        // Builds slotCounts[levelId] missions from consecutive requirement rows starting at
        // cumulativeSlots(levelId). If that start is 6 and the count 2, rows 6 and 7 are used, and
        // unlocked[7] and unlocked[8] are reset.
        missions = new Vector(Mission.slotCounts[levelId]);
        for (int i5 = 0; i5 < Mission.slotCounts[levelId]; i5++)
        {
            missions.addElement(createMission(Mission.cumulativeSlots(levelId) + i5, levelId));
            Mission.unlocked[Mission.cumulativeSlots(levelId) + i5 + 1] = false;
        }

        int i6 = 0;
        switch (modeOffsets[level])
        {
            default:
                break;
            case -2:
                i6 = 1;
                break;
            case 1:
                i6 = 3;
                break;
            case -1:
                i6 = 0;
                break;
            case 2:
                i6 = 2;
                break;
        }
        // i6 is 0..3, so the player's start loop is one of 4..7.
        player.image.playLoop(i6 + 4);
        player.direction = modeOffsets[level];
    }

    /**
     * Two passes over layer 3: the first counts tile 3 cells and the second fills them, so the
     * array is exactly sized. With no matches it is empty, which trySpawnPickup checks.
     */
    private void collectPickupTiles()
    {
        int i1 = 0;
        for (int i = 0; i < map.cols; i++)
        {
            for (int j = 0; j < map.rows; j++)
            {
                if (map.layers[3][i][j] == 3)
                {
                    i1++;
                }
            }
        }
        pickupTiles = new int[i1][3];
        int k = 0;
        for (int l = 0; l < map.cols; l++)
        {
            for (int j1 = 0; j1 < map.rows; j1++)
            {
                if (map.layers[3][l][j1] == 3)
                {
                    pickupTiles[k][1] = l;
                    pickupTiles[k][2] = j1;
                    k++;
                }
            }
        }
    }

    /**
     * Called only from queueShot, when a layer-2 hit lands on a target cell while attackState[0]
     * is 2.
     */
    public final boolean decayAttackState()
    {
        // Starting from the 5 set in initLevel, the fifth hit takes attackState[1] to 0 and
        // clears attackState[0]. Always returns true, so the caller's flag is set on every call.
        attackState[1]--;
        if (attackState[1] < 1)
        {
            attackState[0] = 0;
        }
        return true;
    }

    public final void drawTargetMarkers(Graphics g)
    {
        // A target found in row 0 is never marked, since targetTile[0] must be non-zero.
        if (level != 18 && attackState[0] == 2 && targetTile[0] != 0)
        {
            // The target is drawn as two cells: targetTile[0] and the row after it, in column
            // targetTile[1]. Only targetTile[0] and [1] are read.
            GameScreen.dianguangSprite.drawAt(map.toScreenX(targetTile[0], targetTile[1]) + TileMap.scrollX + 20, map.toScreenY(targetTile[0], targetTile[1]) + TileMap.scrollY + 15, g);
            GameScreen.dianguangSprite.drawAt(map.toScreenX(targetTile[0] + 1, targetTile[1]) + TileMap.scrollX + 20, map.toScreenY(targetTile[0] + 1, targetTile[1]) + TileMap.scrollY + 15, g);
        }
    }

    /**
     * Paints back to front: map layers, player base, flashes, the layer-3 objects, wrecks,
     * pickups, enemy bullets, enemies, blockers and impacts. Then it paints the sorted effects,
     * target markers, player bullets, a second enemy bullet pass, the player overlay, missions,
     * the boss bar and the marker above the player.
     */
    public final void drawScene(Graphics g)
    {
        map.drawLayers(g, 0, 0);
        player.draw(g, GameScreen.tk1Sprite);
        // drawFlashes and the impact loop below only queue effects, so both must run before the
        // effects are painted further down.
        drawFlashes(g);
        map.drawObjects(g, 0, 0, 3);
        if (wrecks != null && wrecks.size() > 0)
        {
            for (int i = 0; i < wrecks.size(); i++)
            {
                ((Prop)wrecks.elementAt(i)).paint(g);
            }

        }
        if (pickups != null && pickups.size() > 0)
        {
            for (int j = 0; j < pickups.size(); j++)
            {
                ((MapPickup)pickups.elementAt(j)).paint(g);
            }

        }
        if (enemyBullets != null && enemyBullets.size() != 0)
        {
            for (int k = 0; k < enemyBullets.size(); k++)
            {
                ((Monster)enemyBullets.elementAt(k)).draw(g, 1);
            }

        }
        if (enemies != null && enemies.size() != 0)
        {
            for (int l = 0; l < enemies.size(); l++)
            {
                ((BattleUnit)enemies.elementAt(l)).draw(g, GameScreen.tk2Sprite);
            }

        }
        if (blockers != null && blockers.size() != 0)
        {
            for (int i1 = 0; i1 < blockers.size(); i1++)
            {
                ((BattleUnit)blockers.elementAt(i1)).draw(g, GameScreen.tk1Sprite);
            }

        }
        if (impacts != null && impacts.size() > 0)
        {
            for (int j1 = 0; j1 < impacts.size(); j1++)
            {
                if (((int[])impacts.elementAt(j1))[2] == 1)
                {
                    addSheetEffect(GameScreen.baozha1Sprite, 37, 41, ((int[])impacts.elementAt(j1))[0] + TileMap.scrollX, ((int[])impacts.elementAt(j1))[1] + TileMap.scrollY);
                }
                if (((int[])impacts.elementAt(j1))[2] == 2)
                {
                    addSheetEffect(GameScreen.baozha3Sprite, 37, 41, ((int[])impacts.elementAt(j1))[0] + TileMap.scrollX, ((int[])impacts.elementAt(j1))[1] + TileMap.scrollY);
                }
            }

        }
        if (enemyBullets != null && enemyBullets.size() != 0)
        {
            for (int k1 = enemyBullets.size() - 1; k1 >= 0; k1--)
            {
                ((Monster)enemyBullets.elementAt(k1)).draw(g, 1);
            }

        }
        for (int l1 = 0; l1 < effects.size(); l1++)
        {
            ((Prop)effects.elementAt(l1)).paint(g);
        }

        // The list is emptied after painting, so each frame starts with no effects.
        effects.removeAllElements();
        // Drops the last copyCount entries of ResourceLoader.animations and resets the counter, so
        // the copies made during this frame do not pile up.
        for (int i2 = ResourceLoader.copyCount; i2 > 0; i2--)
        {
            ResourceLoader.animations.removeElementAt(ResourceLoader.animations.size() - 1);
        }

        ResourceLoader.copyCount = 0;
        drawTargetMarkers(g);
        if (playerBullets != null && playerBullets.size() != 0)
        {
            for (int j2 = playerBullets.size() - 1; j2 >= 0; j2--)
            {
                ((Monster)playerBullets.elementAt(j2)).draw(g, 1);
            }

        }
        if (enemyBullets != null && enemyBullets.size() != 0)
        {
            for (int k2 = enemyBullets.size() - 1; k2 >= 0; k2--)
            {
                ((Monster)enemyBullets.elementAt(k2)).draw(g, 2);
            }

        }
        player.paint(g);
        if (missions != null && missions.size() > 0)
        {
            for (int l2 = 0; l2 < missions.size(); l2++)
            {
                ((Mission)missions.elementAt(l2)).paint(g);
            }

        }
        // The bar appears only on level 18, once for each type-8 enemy present.
        if (level == 18 && enemies != null && enemies.size() > 0)
        {
            for (int i3 = 0; i3 < enemies.size(); i3++)
            {
                if (((BattleUnit)enemies.elementAt(i3)).type == 8)
                {
                    g.setColor(0xff0000);
                    // The clip stays set to this 5 px strip after the method returns.
                    g.setClip(0, 203, 176, 5);
                    // The boss bar is full width at an armour of 80; 40 fills 88 of 176 px.
                    g.fillRect(0, 203, (((BattleUnit)enemies.elementAt(i3)).armour * 176) / 80, 5);
                }
            }

        }
        // The marker image is drawn 2 px right of the player's centre and 30 to 34 px above its
        // top.
        pulseFrame = ++pulseFrame % 5;
        GameScreen.drawImageRegion(GameScreen.images[20], 0, 0, GameScreen.images[20].getWidth(), GameScreen.images[20].getHeight(), player.posX + TileMap.scrollX + player.width / 2 + 2, (player.posY + TileMap.scrollY) - 30 - pulseFrame, 0);
        frameDrawn = true;
    }

    public final void trySpawnPickup()
    {
        // Each spawn needs the timer to exceed 60000 by default, and the timer restarts at 0 even
        // when there is no pickup tile.
        if (pickupTimer > pickupInterval)
        {
            pickupTimer = 0L;
            if (pickupTiles.length != 0)
            {
                // Math.abs of a remainder by length gives an index in 0..length-1. The last
                // constructor argument is a random value in 1..4.
                int i = Math.abs(random.nextInt() % pickupTiles.length);
                pickups.addElement(new MapPickup(map, GameScreen.images[18], pickupTiles[i][1], pickupTiles[i][2], Math.abs(random.nextInt()) % 4 + 1));
            }
        }
    }

    /**
     * One game tick. The order matters: gates, spawns, unit AI and activity, bullet transfer,
     * player bullet hits, enemy bullet hits, tile clears, deaths, impact ageing, pickups and
     * flashes.
     */
    public final void update()
    {
        if (wrecks != null && wrecks.size() > 0)
        {
            wreckAge++;
            if (wreckAge > 40)
            {
                wrecks.removeElementAt(0);
                wreckAge = 0;
            }
        }
        // Called every tick on level 3, but unlockAchievement returns true only the first time the
        // slot is set.
        if (level == 3)
        {
            unlockAchievement(6);
        }
        // The mode is recomputed every tick. It is 1 with no gates or all gates open, and 2 while
        // any gate is closed, so a 0 from decayAttackState lasts only until the next update.
        attackState[0] = 1;
        if (gateCount > 0)
        {
            for (int i = 0; i < gateCount; i++)
            {
                if (!gatesOpen[i])
                {
                    attackState[0] = 2;
                    break;
                }
            }

        }
        trySpawnPickup();
        // Each blocker updates once, then runs its AI against every enemy in turn.
        if (blockers != null && blockers.size() > 0)
        {
            for (int j = 0; j < blockers.size(); j++)
            {
                ((BattleUnit)blockers.elementAt(j)).update();
                if (enemies != null && enemies.size() > 0)
                {
                    for (int i2 = 0; i2 < enemies.size(); i2++)
                    {
                        ((BattleUnit)blockers.elementAt(j)).updateAI((BattleUnit)enemies.elementAt(i2));
                    }

                }
            }

        }
        // A spawn is tried once the timer passes 8000 and fewer than 20 enemies exist. spawnEnemy
        // then also requires fewer than 10 enemies outside types 6 and 7.
        if (enemyTimer > enemyInterval)
        {
            enemyTimer = 0L;
            if (enemies != null && enemies.size() < 20)
            {
                spawnEnemy();
            }
        }
        if (enemies != null && enemies.size() > 0)
        {
            for (int k = 0; k < enemies.size(); k++)
            {
                ((BattleUnit)enemies.elementAt(k)).update();
                ((BattleUnit)enemies.elementAt(k)).updateAI(player);
            }

        }
        // Every unit is set active here, then the two passes below clear the flag for units close
        // together. Only enemies older than 50 ticks count, with a range of 28 for the boss and 18
        // otherwise.
        player.active = true;
        if (enemies != null && enemies.size() > 0)
        {
            for (int l = 0; l < enemies.size(); l++)
            {
                if (((BattleUnit)enemies.elementAt(l)).type != 6 || ((BattleUnit)enemies.elementAt(l)).type != 7)
                {
                    ((BattleUnit)enemies.elementAt(l)).active = true;
                }
            }

        }
        if (blockers != null && blockers.size() > 0)
        {
            for (int i1 = 0; i1 < blockers.size(); i1++)
            {
                ((BattleUnit)blockers.elementAt(i1)).active = true;
            }

        }
        if (enemies != null && enemies.size() > 0)
        {
            for (int j1 = 0; j1 < enemies.size(); j1++)
            {
                if (((BattleUnit)enemies.elementAt(j1)).age > 50)
                {
                    if (((BattleUnit)enemies.elementAt(j1)).type == 8)
                    {
                        if (player.isInRange((BattleUnit)enemies.elementAt(j1), 28))
                        {
                            player.active = false;
                        }
                    } else
                    if (player.isInRange((BattleUnit)enemies.elementAt(j1), 18))
                    {
                        player.active = false;
                    }
                }
            }

        }
        // The same test run from the enemy's side, so both the player and a nearby enemy can be
        // deactivated in the same tick.
        if (enemies != null && enemies.size() > 0)
        {
            for (int k1 = 0; k1 < enemies.size(); k1++)
            {
                if (((BattleUnit)enemies.elementAt(k1)).age > 50)
                {
                    if (((BattleUnit)enemies.elementAt(k1)).type == 8)
                    {
                        if (((BattleUnit)enemies.elementAt(k1)).isInRange(player, 28))
                        {
                            ((BattleUnit)enemies.elementAt(k1)).active = false;
                        }
                    } else
                    if (((BattleUnit)enemies.elementAt(k1)).isInRange(player, 18))
                    {
                        ((BattleUnit)enemies.elementAt(k1)).active = false;
                    }
                }
            }

        }
        player.update();
        // The player's new shot is moved into playerBullets and cleared, so it is added only once.
        if (player.shot != null)
        {
            playerBullets.addElement(player.shot);
            player.shot = null;
        }
        if (blockers != null && blockers.size() > 0)
        {
            for (int l1 = 0; l1 < blockers.size(); l1++)
            {
                // A blocker's shots vector is nulled after copying, so each shot joins
                // playerBullets once.
                if (((BattleUnit)blockers.elementAt(l1)).shots == null || ((BattleUnit)blockers.elementAt(l1)).shots.size() <= 0)
                {
                    continue;
                }
                for (int i3 = 0; i3 < ((BattleUnit)blockers.elementAt(l1)).shots.size(); i3++)
                {
                    playerBullets.addElement(((BattleUnit)blockers.elementAt(l1)).shots.elementAt(i3));
                }

                ((BattleUnit)blockers.elementAt(l1)).shots = null;
            }

        }
        // Each player bullet inside the map is tested in order. If isBlocked(2) is false it is a
        // layer-2 hit that also queues a tile clear. Otherwise, if isBlocked(1) is false, it is a
        // layer-1 hit with only an impact. Otherwise it is tested against every enemy.
        if (playerBullets.size() > 0 && playerBullets != null)
        {
            int jj = 0;
            while (jj < playerBullets.size()) 
            {
                if (((Monster)playerBullets.elementAt(jj)).tileCol() >= 0 && ((Monster)playerBullets.elementAt(jj)).tileCol() <= map.cols - 1 && ((Monster)playerBullets.elementAt(jj)).tileRow() >= 0 && ((Monster)playerBullets.elementAt(jj)).tileRow() <= map.rows - 1)
                {               	
                	if (!((Monster)playerBullets.elementAt(jj)).isBlocked(2))
                    {
                		// On level 1 a hit on a layer-2 tile 7 unlocks 4 while gates 0 and 1 are
                		// both closed, and 5 while either is open. This needs at least two gates
                		// on that map.
                		if (level == 1 && map.layers[2][map.blockedCell[0]][ map.blockedCell[1]] == 7 && !gatesOpen[0] && !gatesOpen[1])
                        {
                            unlockAchievement(4);
                        }
                		if (level == 1 && map.layers[2][map.blockedCell[0]][map.blockedCell[1]] == 7 && (gatesOpen[0] || gatesOpen[1]))
                        {
                            unlockAchievement(5);
                        }                    
                        ((Monster)playerBullets.elementAt(jj)).lifeTimer = 0;
                        queueShot((Monster)playerBullets.elementAt(jj), jj, 2, true);
                    } else
                    if (!((Monster)playerBullets.elementAt(jj)).isBlocked(1))
                    {
                        ((Monster)playerBullets.elementAt(jj)).lifeTimer = 0;
                        queueShot((Monster)playerBullets.elementAt(jj), jj, 1, false);
                    } else
                    if ((enemies != null) && (enemies.size() > 0))
                    {
                        // The loop does not stop at the first enemy, so one bullet can damage
                        // several enemies in the same tick.
                        for (int m3 = 0; m3 < enemies.size(); m3++)                        {
                        	if (((Monster)playerBullets.elementAt(jj)).isNear((BattleUnit)enemies.elementAt(m3), 8))
                            {
                                if (((BattleUnit)enemies.elementAt(m3)).type == 8)
                                {
                                    killCount++;
                                }
                                if (level == 18 && killCount == 3)
                                {
                                    unlockAchievement(44);
                                }
                                if (level == 18 && killCount == 11)
                                {
                                    unlockAchievement(45);
                                }
                                ((Monster)playerBullets.elementAt(jj)).lifeTimer = 0;
                                // armour serves as the enemy's hit points. A hit costs 2 while
                                // damageBoost is positive, else 1, and the unit is removed once it
                                // reaches 0.
                                if (damageBoost > 0)
                                {
                                    ((BattleUnit)enemies.elementAt(m3)).armour -= 2;
                                } else
                                {
                                    ((BattleUnit)enemies.elementAt(m3)).armour--;
                                }
                            }
                           
                        }

                    }
                    
                    
                } else
                {
                    ((Monster)playerBullets.elementAt(jj)).lifeTimer = 0;
                }
                jj++;
                          
            }
        }

        // Each bullet flagged dead becomes a kind-1 impact lasting 4 frames at x + 25, and its
        // lifeTimer is zeroed so the next pass removes it.
        if (playerBullets.size() != 0 && playerBullets != null)
        {
            int kk = 0;
            while (kk < playerBullets.size())
            {
                if (((Monster)playerBullets.elementAt(kk)).dead)
                {
                    int ai[] = new int[4];
                    ai[0] =  ((Monster)playerBullets.elementAt(kk)).x + 25;
                    ai[1] =  ((Monster)playerBullets.elementAt(kk)).y;
                    ai[2] =   1;
                    ai[3] =  4;
                    impacts.addElement(ai);
                    ((Monster)playerBullets.elementAt(kk)).lifeTimer = 0;
                }
                kk++;
            }

        }
        // The index steps back after a removal so the element shifted into this slot is not
        // skipped.
        if (playerBullets.size() != 0 && playerBullets != null)
        {
            int kk = 0;
            while (kk < playerBullets.size())
            {
                if (((Monster)playerBullets.elementAt(kk)).lifeTimer <= 0)
                {
                    playerBullets.removeElementAt(kk);
                    kk--;
                }
                kk++;
            }

        }
        // Only bullets that survived the hit and removal passes move.
        if (playerBullets.size() != 0 && playerBullets != null)
        {
            int kk = 0;
            while (kk < playerBullets.size())
            {
                ((Monster)playerBullets.elementAt(kk)).update();
                kk++;
            }

        }
        if (enemies != null && enemies.size() > 0)
        {
            for (int l2 = 0; l2 < enemies.size(); l2++)
            {
                if (((BattleUnit)enemies.elementAt(l2)).shots == null || ((BattleUnit)enemies.elementAt(l2)).shots.size() <= 0)
                {
                    continue;
                }
                for (int j3 = 0; j3 < ((BattleUnit)enemies.elementAt(l2)).shots.size(); j3++)
                {
                    enemyBullets.addElement(((BattleUnit)enemies.elementAt(l2)).shots.elementAt(j3));
                }

                ((BattleUnit)enemies.elementAt(l2)).shots = null;
            }

        }
        // Only kind-1 enemy bullets are dropped when they leave the map. A layer-2 hit goes
        // through queueShot, which zeroes lifeTimer itself and queues a tile clear.
        if (enemyBullets.size() > 0 && enemyBullets != null)
        {
            int mm = 0;
            while (mm < enemyBullets.size())
            {
                if (((Monster)enemyBullets.elementAt(mm)).kind == 1 && (((Monster)enemyBullets.elementAt(mm)).tileCol() < 0 || ((Monster)enemyBullets.elementAt(mm)).tileCol() > map.cols - 1 || ((Monster)enemyBullets.elementAt(mm)).tileRow() < 0 || ((Monster)enemyBullets.elementAt(mm)).tileRow() > map.rows - 1))
                {
                    ((Monster)enemyBullets.elementAt(mm)).lifeTimer = 0;
                } else
                if (!((Monster)enemyBullets.elementAt(mm)).isBlocked(2))
                {
                    queueShot((Monster)enemyBullets.elementAt(mm), mm, 2, true);
                } else
                if (!((Monster)enemyBullets.elementAt(mm)).isBlocked(1))
                {
                    ((Monster)enemyBullets.elementAt(mm)).lifeTimer = 0;
                    queueShot((Monster)enemyBullets.elementAt(mm), mm, 1, false);
                } else
                {

                    // A bullet touching a blocker or the player is consumed. Against a blocker its
                    // variant is the damage.
                    if (blockers != null && blockers.size() > 0)
                    {
                    	for (int l3 = 0; l3 < blockers.size(); l3++)
                        {
	                        if (((Monster)enemyBullets.elementAt(mm)).isNear((BattleUnit)blockers.elementAt(l3), 0))
	                        {
	                            ((Monster)enemyBullets.elementAt(mm)).lifeTimer = 0;
	                            // A blocker's shield absorbs the bullet's variant first and is
	                            // clamped at 0. Damage beyond it is not carried over to armour.
	                            if (((BattleUnit)blockers.elementAt(l3)).shield > 0)
	                            {
	                                ((BattleUnit)blockers.elementAt(l3)).shield -= ((Monster)enemyBullets.elementAt(mm)).variant;
	                                if (((BattleUnit)blockers.elementAt(l3)).shield < 0)
	                                {
	                                    ((BattleUnit)blockers.elementAt(l3)).shield = 0;
	                                }
	                            } else
	                            {
	                                ((BattleUnit)blockers.elementAt(l3)).armour -= ((Monster)enemyBullets.elementAt(mm)).variant;
	                            }
	                        }                        
                        }
                        
                    }

                    // The dead flag set here makes the impact pass below draw an explosion for
                    // this bullet.
                    if (((Monster)enemyBullets.elementAt(mm)).isNear(player, 0))
                    {
                        ((Monster)enemyBullets.elementAt(mm)).lifeTimer = 0;
                        // The player's shield absorbs one hit per point before armour drops.
                        if (player.shield > 0)
                        {
                            player.shield--;
                        } else
                        {
                            player.armour--;
                        }
                        ((Monster)enemyBullets.elementAt(mm)).dead = true;
                    }
                }
                mm++;
            }

        }
        
        if (enemyBullets.size() != 0 && enemyBullets != null)
        {            
            for (int m2 = 0; m2 < enemyBullets.size();m2++){
                ((Monster)enemyBullets.elementAt(m2)).update();
            }

        }
        // Only the first dead enemy bullet gets an impact each tick. Any others stay dead with
        // their current lifeTimer and are handled on later ticks.
        if (enemyBullets.size() != 0 && enemyBullets != null)
        {
            int nn = 0;
            while (nn < enemyBullets.size())
            {
                if (((Monster)enemyBullets.elementAt(nn)).dead)
                {
                    int ai1[] = new int[4];
                    ai1[0] = (((Monster)enemyBullets.elementAt(nn)).x + 25);
                    ai1[1] = (((Monster)enemyBullets.elementAt(nn)).y);
                    if (((Monster)enemyBullets.elementAt(nn)).kind == 2)
                    {
                        ai1[1] -= 10;
                    }
                    ai1[2] = 1;
                    ai1[3] = 4;
                    impacts.addElement(ai1);
                    ((Monster)enemyBullets.elementAt(nn)).lifeTimer = 0;
                    break;
                }
                nn++;
            }

        }
        // This uses the same step-back removal as for player bullets.
        if (enemyBullets.size() != 0 && enemyBullets != null)
        {
            int nn = 0;
            while (nn < enemyBullets.size())
            {
                if (((Monster)enemyBullets.elementAt(nn)).lifeTimer <= 0)
                {
                    enemyBullets.removeElementAt(nn);
                    nn--;
                }
                nn++;
            }

        }
        // Entries count their slot 2 down from 3. A clear queued with 3 becomes 2, 1, 0 and -1
        // over four updates and is applied on the fifth. The break stops at the first clear
        // applied, so later entries skip their countdown that tick.
        if (clearQueue != null && clearQueue.size() > 0)
        {
            for (int i4 = 0; i4 < clearQueue.size(); i4++)
            {
                if (((int[])clearQueue.elementAt(i4))[2] < 0)
                {
                    // Slot 3 holds the layer whose tile is set to 0.
                    map.setTile(((int[])clearQueue.elementAt(i4))[0], ((int[])clearQueue.elementAt(i4))[1], ((int[])clearQueue.elementAt(i4))[3], (byte)0);
                    // The wreck image is placed 5 px below the cleared cell's screen point.
                    wrecks.addElement(new Prop(GameScreen.images[19], 0, 0, GameScreen.images[19].getWidth(), GameScreen.images[19].getHeight(), map.toScreenX(((int[])clearQueue.elementAt(i4))[0], ((int[])clearQueue.elementAt(i4))[1]), map.toScreenY(((int[])clearQueue.elementAt(i4))[0], ((int[])clearQueue.elementAt(i4))[1]) + 5, -1));
                    clearQueue.removeElementAt(i4);
                    break;
                }
                ((int[])clearQueue.elementAt(i4))[2]--;
            }

        }
        // At most one enemy dies per tick because of the break. It gets a kind-2 impact, a pickup
        // chance and a wreck. The score adds 300, 400, 10000, 100 or 200 for types 6, 7, 8, 4 and
        // 2, and nothing for other types.
        if (enemies != null && enemies.size() > 0)
        {
            for (int j4 = 0; j4 < enemies.size(); j4++)
            {
                if (((BattleUnit)enemies.elementAt(j4)).armour <= 0)
                {
                    int ai2[] = new int[4];
                    ai2[0] = ((BattleUnit)enemies.elementAt(j4)).posX + ((BattleUnit)enemies.elementAt(j4)).width / 2;
                    ai2[1] = ((BattleUnit)enemies.elementAt(j4)).posY - ((BattleUnit)enemies.elementAt(j4)).height / 2;
                    ai2[2] = 2;
                    ai2[3] = 4;
                    impacts.addElement(ai2);
                    dropPickup(((BattleUnit)enemies.elementAt(j4)).getGridX(), ((BattleUnit)enemies.elementAt(j4)).getGridY());
                    wrecks.addElement(new Prop(GameScreen.images[19], 0, 0, GameScreen.images[19].getWidth(), GameScreen.images[19].getHeight(), ((BattleUnit)enemies.elementAt(j4)).posX, ((BattleUnit)enemies.elementAt(j4)).posY - ((BattleUnit)enemies.elementAt(j4)).height, -1));
                    switch (((BattleUnit)enemies.elementAt(j4)).type)
                    {
                        default:
                            break;
                        case 6:
                            GameScreen.score += 300;
                            break;
                        case 7:
                            GameScreen.score += 400;
                            break;
                        case 8:
                            GameScreen.score += 10000;
                            break;
                        case 4:
                            GameScreen.score += 100;
                            break;
                        case 2:
                            GameScreen.score += 200;
                            break;
                    }
                    unlockAchievement(2);
                    // nextInt() % 3 is 0 for about a third of values, so a type-6 kill on level 4
                    // unlocks 21 with roughly that chance.
                    if (level == 4 && ((BattleUnit)enemies.elementAt(j4)).type == 6 && random.nextInt() % 3 == 0)
                    {
                        unlockAchievement(21);
                    }
                    enemies.removeElementAt(j4);
                    GameScreen.killCount++;
                    break;
                }
            }

        }
        // At most one blocker is removed per tick.
        if (blockers != null && blockers.size() > 0)
        {
            for (int k4 = 0; k4 < blockers.size(); k4++)
            {
                if (((BattleUnit)blockers.elementAt(k4)).armour <= 0)
                {
                    int ai3[] = new int[4];
                    ai3[0] = ((BattleUnit)blockers.elementAt(k4)).posX + ((BattleUnit)blockers.elementAt(k4)).width / 2;
                    ai3[1] = ((BattleUnit)blockers.elementAt(k4)).posY - ((BattleUnit)blockers.elementAt(k4)).height / 2;
                    ai3[2] = 2;
                    ai3[3] = 4;
                    impacts.addElement(ai3);
                    if (((BattleUnit)blockers.elementAt(k4)).gateIndex != -1)
                    {
                        // A dead guard marks its gate closed again, so handleGateTile can reopen
                        // it for another coin.
                        gatesOpen[((BattleUnit)blockers.elementAt(k4)).gateIndex] = false;
                    }
                    blockers.removeElementAt(k4);
                    break;
                }
            }

        }
        // An impact with 4 frames left is decremented to 0 over four updates and removed on the
        // fifth, unless the impactTimer reset clears it first.
        if (impacts != null && impacts.size() > 0)
        {
            int oo = 0;
            while (oo < impacts.size())
            {
                if (((int[])impacts.elementAt(oo))[3] > 0)
                {
                    ((int[])impacts.elementAt(oo))[3]--;
                } else
                {
                    impacts.removeElementAt(oo);
                    oo--;
                }
                oo++;
            }

        }
        impactTimer++;
        if (impactTimer > 10)
        {
            impacts.removeAllElements();
            impactTimer = 0;
        }
        if (pickups != null && pickups.size() > 0)
        {
            for (int l4 = 0; l4 < pickups.size(); l4++)
            {
                // collect's return value picks the effect: 2 raises shield, 3 restores armour, 1
                // raises damageBoost and 4 adds coins. Any other value does nothing.
                switch (((MapPickup)pickups.elementAt(l4)).collect(player))
                {
                    case 2:
                        player.shield += ((MapPickup)pickups.elementAt(l4)).points;
                        // shield wraps at 11: 8 + 5 = 13 becomes 2.
                        player.shield %= 11;
                        break;
                    case 3:
                        // Each point restores 5 armour, capped at 18: 15 + 5 = 20 becomes 18.
                        player.armour += ((MapPickup)pickups.elementAt(l4)).points * 5;
                        if (player.armour > 18)
                        {
                            player.armour = 18;
                        }
                        break;
                    case 1:
                        damageBoost += ((MapPickup)pickups.elementAt(l4)).points;
                        break;
                    case 4:
                        coins += ((MapPickup)pickups.elementAt(l4)).points;
                        // coins wrap at 51: 48 + 4 = 52 becomes 1.
                        coins %= 51;
                        break;
                }
            }

        }
        // At most one expired pickup is removed per tick.
        if (pickups != null && pickups.size() > 0)
        {
            for (int i5 = 0; i5 < pickups.size(); i5++)
            {
                if (((MapPickup)pickups.elementAt(i5)).frame > 20)
                {
                    pickups.removeElementAt(i5);
                    break;
                }
            }

        }

         // A unit in action 2 adds a new flash on every tick it stays in that action.
         addHitFlash(player);
         
        if (enemies != null && enemies.size() > 0)
        {
            for (int j5 = 0; j5 < enemies.size(); j5++)
            {
                addHitFlash((BattleUnit)enemies.elementAt(j5));
            }

        }
        if (blockers != null && blockers.size() > 0)
        {
            for (int k5 = 0; k5 < blockers.size(); k5++)
            {
                addHitFlash((BattleUnit)blockers.elementAt(k5));
            }

        }
        // The index steps back after a removal so no flash is skipped.
        for (int l5 = 0; l5 < flashes.size(); l5++)
        {
            ((int[])flashes.elementAt(l5))[0]--;
            if (((int[])flashes.elementAt(l5))[0] <= 0)
            {
                flashes.removeElementAt(l5);
                l5--;
            }
        }

    }

    /**
     * k lies in 0..999. It drops a pickup for 0..89 with arguments (2, 16), for 90..109 with (3,
     * 4), for 110..129 with (4, 15), and for 130..160 with (1, 8). That is 161 of 1000 outcomes,
     * about 16%. Each pickup sits 20 px below the cell's screen point.
     */
    public final void dropPickup(int row, int col)
    {
        int k;
        if ((k = Math.abs(random.nextInt() % 1000)) >= 0 && k < 90)
        {
            pickups.addElement(new MapPickup(map, GameScreen.images[18], map.toScreenX(row, col), map.toScreenY(row, col) + 20, 2, 16));
        }
        if (90 <= k && k < 110)
        {
            pickups.addElement(new MapPickup(map, GameScreen.images[18], map.toScreenX(row, col), map.toScreenY(row, col) + 20, 3, 4));
        }
        if (110 <= k && k < 130)
        {
            pickups.addElement(new MapPickup(map, GameScreen.images[18], map.toScreenX(row, col), map.toScreenY(row, col) + 20, 4, 15));
        }
        if (130 <= k && k <= 160)
        {
            pickups.addElement(new MapPickup(map, GameScreen.images[18], map.toScreenX(row, col), map.toScreenY(row, col) + 20, 1, 8));
        }
    }

    /**
     * timer / 3 picks the sheet. Timers 8 to 6 use idleSprite, 5 to 3 firingSprite, and 2 and 1
     * hitSprite. seqIndex is facing plus 0, 2 or 4 for those phases, so facing 1 at timer 7 uses
     * index 1.
     */
    public final void drawFlashes(Graphics g)
    {
        for (int i = 0; i < flashes.size(); i++)
        {
            switch (((int[])flashes.elementAt(i))[0] / 3)
            {
                case 0:
                    GameScreen.hitSprite.seqIndex = ((int[])flashes.elementAt(i))[1] + (2 - ((int[])flashes.elementAt(i))[0] / 3) * 2;
                    addSheetEffect(GameScreen.hitSprite, -5, -5, ((int[])flashes.elementAt(i))[2] + TileMap.scrollX, ((int[])flashes.elementAt(i))[3] + TileMap.scrollY);
                    break;
                case 1:
                    GameScreen.firingSprite.seqIndex = ((int[])flashes.elementAt(i))[1] + (2 - ((int[])flashes.elementAt(i))[0] / 3) * 2;
                    addSheetEffect(GameScreen.firingSprite, -5, -5, ((int[])flashes.elementAt(i))[2] + TileMap.scrollX, ((int[])flashes.elementAt(i))[3] + TileMap.scrollY);
                    break;
                case 2:
                    GameScreen.idleSprite.seqIndex = ((int[])flashes.elementAt(i))[1] + (2 - ((int[])flashes.elementAt(i))[0] / 3) * 2;
                    addSheetEffect(GameScreen.idleSprite, -5, -5, ((int[])flashes.elementAt(i))[2] + TileMap.scrollX, ((int[])flashes.elementAt(i))[3] + TileMap.scrollY);
                    break;
            }
        }

    }

    /**
     * Type-8 units get no flash. For directions 1 and 2 the flash is raised 3 px.
     */
    public final void addHitFlash(BattleUnit t)
    {
        if (t.action == 2 && t.type != 8)
        {
            int ai[] = new int[4];
            ai[0] = 8;
            ai[1] =  t.getFacing();
            ai[2] = (t.posX + 25);
            if (t.direction == 1 || t.direction == 2)
            {
                ai[3] = (t.posY - 3);
            } else
            {
                ai[3] = (t.posY);
            }
            flashes.addElement(ai);
        }
    }

    /**
     * Builds {row, col, 3, layer, 0} for map.blockedCell. When dropPickup is true and the hit did
     * not count against a target, a copy joins clearQueue. The copy is needed because the same
     * array is then rewritten as a kind-1 impact of 4 frames at the cell's screen point plus (25,
     * 15).
     */
    private void queueShot(Monster t, int type, int layer, boolean dropPickup)
    {
        t.lifeTimer = 0;
        int ai[] = new int[5];
        ai[0] = map.blockedCell[0];
        ai[1] = map.blockedCell[1];
        ai[2] = 3;
        ai[3] = layer;
        boolean flag = false;
        // A layer-2 hit on either target row (targetTile[0] or the one after it), in column
        // targetTile[1], wears down attackState while it is 2. No tile clear is then queued, so
        // the target tile survives that hit.
        if (layer == 2 && (map.blockedCell[0] == targetTile[0] || map.blockedCell[0] == targetTile[0] + 1))
        {
            // Only the first target pair is tested, and a hit counts only while attackState[0] is
            // 2.
            if (map.blockedCell[1] == targetTile[1] && attackState[0] == 2)
            {
                flag = decayAttackState();
            }
        }
        if (!flag && dropPickup)
        {
            int ai1[] = new int[ai.length];
            System.arraycopy(ai, 0, ai1, 0, ai.length);
            clearQueue.addElement(ai1);
        }
        ai[0] = map.toScreenX(map.blockedCell[0], map.blockedCell[1]) + 25;
        ai[1] = map.toScreenY(map.blockedCell[0], map.blockedCell[1]) + 15;
        ai[2] = 1;
        ai[3] = 4;
        impacts.addElement(ai);
    }

    public final void movePlayer(int pressed, int held)
    {
        if (player != null)
        {
            player.handleKey(pressed, held);
        }
        // Key 8 acts on gates, and held == 2 makes the player attack every enemy.
        if (pressed == 8)
        {
            handleGateTile();
        }
        // Each enemy flagged hit after tryAttack is removed at once, and the index steps back so
        // the next enemy is not skipped.
        if (held == 2 && enemies != null && enemies.size() > 0)
        {
            for (int k = 0; k < enemies.size(); k++)
            {
                player.tryAttack((BattleUnit)enemies.elementAt(k));
                if (((BattleUnit)enemies.elementAt(k)).hit)
                {
                    enemies.removeElementAt(k);
                    k--;
                    // Each enemy removed this way returns one coin, capped at 99.
                    coins++;
                    if (coins > 99)
                    {
                        coins = 99;
                    }
                }
            }

        }
    }

    /**
     * Scans only inner cells, skipping the first and last row and column. Matches are returned as
     * screen coordinates in an exactly sized array, which is empty when none match. The conversion
     * uses this.map, which is also the tilemap argument at every call here.
     */
    public final int[][] findTiles(TileMap tilemap, int layer, int tile)
    {
        int ai[][] = new int[30][2];
        int k = tilemap.cols;
        int l = tilemap.rows;
        int i1 = 0;
        for (int j1 = 1; j1 < k - 1; j1++)
        {
            for (int k1 = 1; k1 < l - 1; k1++)
            {
                if (tilemap.layers[layer][j1][k1] == tile)
                {
                    ai[i1][0] = j1;
                    ai[i1][1] = k1;
                    i1++;
                }
            }

        }

        int ai1[][] = new int[i1][2];
        for (int l1 = 0; l1 < i1; l1++)
        {
            ai1[l1][0] = map.toScreenX(ai[l1][0], ai[l1][1]);
            ai1[l1][1] = map.toScreenY(ai[l1][0], ai[l1][1]);
        }

        return ai1;
    }

    /**
     * The unit is created frozen. Type 6 uses the pao sheet and type 7 the tile19 sheet.
     */
    private BattleUnit createSpecialEnemy(int x, int y, int type)
    {
        BattleUnit t = null;
        if (type == 6)
        {
            t = new BattleUnit(map, type, x, y, GameScreen.paoSprite);
        }
        if (type == 7)
        {
            t = new BattleUnit(map, type, x, y, GameScreen.tile19Sprite);
        }
        // type must be 6 or 7; any other value leaves t null.
        t.frozen = true;
        return t;
    }

    private BattleUnit spawnRandomEnemy(int points[][], int type)
    {
        BattleUnit t = null;
        // points must not be empty, or the % divides by zero. They are screen coordinates from
        // findTiles.
        int pick = Math.abs(random.nextInt()) % points.length;
        // A pick landing on the cell under the player's head returns null, and spawnEnemy then
        // adds nothing that tick.
        int x = points[pick][0];
        int y = points[pick][1];
        // no spawn on the player's own cell
        if (player.getHeadGridX() == TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, TileMap.scrollX + x, TileMap.scrollY + y) && player.getHeadGridY() == TileMap.colAt(TileMap.scrollX, TileMap.scrollY, TileMap.scrollX + x, TileMap.scrollY + y))
        {
            return null;
        }
        // Non-boss spawns are type 4 when nextInt() % 50 < 35, which covers -49..34, about 84 of
        // 99 outcomes. The rest are type 2.
        if (type == 8)
        {
            t = new BattleUnit(map, 8, x, y, GameScreen.bossSprite);
        } else
        if (random.nextInt() % 50 < 35)
        {
            t = new BattleUnit(map, 4, x, y, GameScreen.tk2Sprite);
        } else
        {
            t = new BattleUnit(map, 2, x, y, GameScreen.jipucheSprite);
        }
        t.frozen = true;
        return t;
    }

    // effects are kept ordered by their bottom edge
    public static final void addImageEffect(Image image, int i, int j, int k, int l, int i1, int j1, int k1)
    {
        // The new effect goes after every effect whose bottom is at or above its own bottom value,
        // so equal values keep their arrival order. With bottoms 10 and 30, a new value of 20 is
        // inserted at index 1.
        int l1;
        for (l1 = 0; l1 < effects.size() && j1 + l >= ((Prop)effects.elementAt(l1)).getBottom(); l1++);
        if (l1 != effects.size())
        {
            effects.insertElementAt(new Prop(image, i, j, k, l, i1, j1, k1), l1);
        } else
        {
            effects.addElement(new Prop(image, i, j, k, l, i1, j1, k1));
        }
    }

    /**
     * Uses the same sorted insert as addImageEffect, with l + j as the sort key.
     */
    public static final void addSheetEffect(Animation g, int i, int j, int k, int l)
    {
        int i1;
        for (i1 = 0; i1 < effects.size() && l + j >= ((Prop)effects.elementAt(i1)).getBottom(); i1++);
        if (i1 != effects.size())
        {
            effects.insertElementAt(new Prop(g, k, l, i, j), i1);
        } else
        {
            effects.addElement(new Prop(g, k, l, i, j));
        }
    }

    public final void handleGateTile()
    {
        // The first neighbour entry equal to the player's grid cell wins, and l / 4 is its gate. A
        // match at l = 6 means gate 1, whose cell is gateTiles[2] and gateTiles[3].
        int j = player.getGridX();
        int k = player.getGridY();
        boolean flag = false;
        boolean flag1 = false;
        int l;
        for (l = 0; l < gateRows.length; l++)
        {
            if (j == gateRows[l] && k == gateCols[l])
            {
                flag = true;
                break;
            }
        }

        // Opening costs one coin and adds a type-6 guard tied to the gate by gateIndex, with
        // shield 20 and canMove false. It sits one column past the gate cell, offset by (25, 15).
        if (flag && !gatesOpen[l / 4] && coins >= 1)
        {
            gatesOpen[l / 4] = true;
            coins--;
            BattleUnit t;
            (t = new BattleUnit(map, 6, map.toScreenX(gateTiles[l / 4 * 2], gateTiles[l / 4 * 2 + 1] + 1) + 25, map.toScreenY(gateTiles[l / 4 * 2], gateTiles[l / 4 * 2 + 1] + 1) + 15, GameScreen.tk1Sprite)).gateIndex = l / 4;
            t.shield = 20;
            t.frozen = true;
            t.canMove = false;
            blockers.addElement(t);
            flag1 = true;
        }
        // Reached when no gate opened: none adjacent, already open, or no coins. The player then
        // builds blockers on the neighbouring cells instead.
        if (!flag1)
        {
            unlockAchievement(3);
            int ai[] = new int[4];
            int ai1[] = new int[4];
            ai[0] = player.getGridX() - 1;
            ai[1] = player.getGridX();
            ai[2] = player.getGridX();
            ai[3] = player.getGridX() + 1;
            ai1[0] = player.getGridY();
            ai1[1] = player.getGridY() - 1;
            ai1[2] = player.getGridY() + 1;
            ai1[3] = player.getGridY();
            // A one-element array starting at -1 passed to canMoveTracked. A neighbour for which
            // canMoveTracked returns true is struck from the four candidates.
            int ai2[] = {
                -1
            };
            for (int i1 = 0; i1 < 4; i1++)
            {
                if (map.canMoveTracked( 1,map.toScreenX(ai[i1], ai1[i1]) - TileMap.scrollX,map.toScreenY(ai[i1], ai1[i1]) - TileMap.scrollY,0,0,ai2))
                {
                    ai[i1] = -1;
                    ai1[i1] = -1;
                }
            }

            // With coins left, movable blockers are cleared first so they can be replaced.
            if (coins > 0)
            {
                // Gate guards have canMove false, so only placed blockers are cleared here.
                for (int j1 = 0; j1 < blockers.size(); j1++)
                {
                    if (((BattleUnit)blockers.elementAt(j1)).canMove)
                    {
                        blockers.removeElementAt(j1);
                        j1--;
                    }
                }

            }
            // Placed blockers are type 4 and frozen. Each sits one column past its cell, offset by
            // (25, 13).
            for (int k1 = 0; k1 < 4; k1++)
            {
                // Each placed blocker costs one coin; placement stops at 0.
                if (ai[k1] != -1 && ai1[k1] != -1 && coins > 0)
                {
                    BattleUnit t1;
                    (t1 = new BattleUnit(map, 4, map.toScreenX(ai[k1], ai1[k1] + 1) + 25, map.toScreenY(ai[k1], ai1[k1] + 1) + 13, GameScreen.tk1Sprite)).frozen = true;
                    blockers.addElement(t1);
                    coins--;
                }
            }

        }
    }

    /**
     * Types 6 and 7 do not count toward the cap of 10.
     */
    public final void spawnEnemy()
    {
        int i = 0;
        for (int j = 0; j < enemies.size(); j++)
        {
            if (((BattleUnit)enemies.elementAt(j)).type != 6 && ((BattleUnit)enemies.elementAt(j)).type != 7)
            {
                i++;
            }
        }

        if (i < 10)
        {
            BattleUnit t;
            if ((t = spawnRandomEnemy(spawnPoints, 1)) != null)
            {
                enemies.addElement(t);
            }
        }
    }

    /**
     * Repaints the whole 176 by 208 screen as a map. A cell's square sits at 176 / length by 208 /
     * length using integer division, so 40 columns give 4 px steps and the 5 px squares overlap by
     * 1.
     */
    public final void drawMinimap(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x00009933);
        for (int i = 0; i < map.layers[1].length; i++)
        {
            for (int j = 0; j < map.layers[1][i].length; j++)
            {
                if (map.layers[1][i][j] != 0)
                {
                    g.fillRect((176 / map.layers[1].length) * i, (208 / map.layers[1][i].length) * j, 5, 5);
                }
            }

        }

        g.setColor(0);
        // Tiles 18 and 19 are skipped, and any other non-zero layer-2 tile is drawn in green.
        for (int k = 0; k < map.layers[2].length; k++)
        {
            for (int i1 = 0; i1 < map.layers[2][k].length; i1++)
            {
                if (map.layers[2][k][i1] != 0)
                {
                    switch (map.layers[2][k][i1])
                    {
                        case 18:
                        case 19:
                            g.setColor(0);
                            break;
                        default:
                            g.setColor(0xff00);
                            break;
                    }
                    if (map.layers[2][k][i1] != 18 && map.layers[2][k][i1]!= 19)
                    {
                        g.fillRect((176 / map.layers[2].length) * k, (208 / map.layers[2][k].length) * i1, 5, 5);
                    }
                }
            }

        }

        g.setColor(16711884);
        if (pickups != null && pickups.size() > 0)
        {
            for (int j1 = 0; j1 < pickups.size(); j1++)
            {
                g.fillRect((176 / map.layers[3].length) * ((MapPickup)pickups.elementAt(j1)).getGridRow(), (208 / map.layers[3][j1].length) * ((MapPickup)pickups.elementAt(j1)).getGridCol(), 5, 5);
            }

        }
        // Layer-3 colours are blue for 3, red for 7 and 20, light grey for 16 and purple for 17.
        // Other non-zero tiles keep the black set at the top of the loop.
        for (int k1 = 0; k1 < map.layers[3].length; k1++)
        {
            for (int l1 = 0; l1 < map.layers[3][k1].length; l1++)
            {
                g.setColor(0);
                if (map.layers[3][k1][l1] != 0)
                {
                    switch (map.layers[3][k1][l1])
                    {
                        default:
                            break;
                        case 3:
                            g.setColor(255);
                            break;
                        case 7:
                        case 20:
                            g.setColor(0xff0000);
                            break;
                        case 16:
                            g.setColor(0xf0f0f0);
                            break;
                        case 17:
                            g.setColor(0x9900ff);
                            break;
                    }
                    g.fillRect((176 / map.layers[3].length) * k1, (208 / map.layers[3][k1].length) * l1, 5, 5);
                }
            }

        }

        // Enemies and blockers each get their own colour, placed by getGridX and getGridY.
        g.setColor(13369548);
        if (enemies != null && enemies.size() > 0)
        {
            for (int i2 = 0; i2 < enemies.size(); i2++)
            {
                g.fillRect((176 / map.cols) * ((BattleUnit)enemies.elementAt(i2)).getGridX(), (208 / map.rows) * ((BattleUnit)enemies.elementAt(i2)).getGridY(), 5, 5);
            }

        }
        g.setColor(10027008);
        if (blockers != null && blockers.size() > 0)
        {
            for (int j2 = 0; j2 < blockers.size(); j2++)
            {
                g.fillRect((176 / map.cols) * ((BattleUnit)blockers.elementAt(j2)).getGridX(), (208 / map.rows) * ((BattleUnit)blockers.elementAt(j2)).getGridY(), 5, 5);
            }

        }
        // The player and the boss blink together, both visible while blinkFrame is above 3.
        g.setColor(0xff0000);
        blinkFrame = ++blinkFrame % 10;
        if (blinkFrame > 3)
        {
            g.fillRect((176 / map.cols) * player.getGridX(), (208 / map.rows) * player.getGridY(), 5, 5);
        }
        g.setColor(0xffff00);
        if (enemies != null && enemies.size() > 0)
        {
            for (int k2 = 0; k2 < enemies.size(); k2++)
            {
                if (((BattleUnit)enemies.elementAt(k2)).type == 8 && blinkFrame > 3)
                {
                    g.fillRect((176 / map.cols) * ((BattleUnit)enemies.elementAt(k2)).getGridX(), (208 / map.rows) * ((BattleUnit)enemies.elementAt(k2)).getGridY(), 5, 5);
                }
            }

        }
    }

    /**
     * Static, so the per-tick code can call it freely. Ids up to 43 other than 21 index
     * GameScreen.progress directly, so progress must be long enough for them.
     */
    public static final boolean unlockAchievement(int id)
    {
        int slot = id;
        // Ids above 43 fold down by 36 and 21 maps to 7 in progress: 44 → 8, 45 → 9.
        // Mission.markUnlocked still gets the original id.
        if (id > 43)
        {
            slot -= 36;
        }
        if (id == 21)
        {
            slot = 7;
        }
        // Returns true only the first time a slot is set. With no progress nothing is recorded and
        // it returns false. Callers that run every update therefore unlock at most once.
        if (GameScreen.progress != null)
        {
            if (GameScreen.progress[slot] == 0)
            {
                GameScreen.progress[slot] = 1;
                Mission.markUnlocked(id); 
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Copies columns 0, 1, 4, 5 and 6 of Mission.requirements[i] into the new mission's cell,
     * stage, prereq and missionIndex.
     */
    private Mission createMission(int i, int j)
    {
        Mission t;
        (t = new Mission(screen, map)).cellX = Mission.requirements[i][0];
        t.cellY = Mission.requirements[i][1];
        t.stage = Mission.requirements[i][4];
        t.prereq = Mission.requirements[i][5];
        t.missionIndex = Mission.requirements[i][6];
        return t;
    }

}
