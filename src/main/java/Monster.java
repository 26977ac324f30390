/*
 * Moves, hit-tests and draws one short-lived hazard created for a BattleUnit, whose field becomes
 * its world. update moves it each tick and sets dead. isNear tests a circular hit against a unit.
 * isBlocked, tileCol and tileRow locate it on the tile map through the scroll offsets. draw
 * renders its own sprite copy and, for kind 2, a target marker.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Hazard that either flies diagonally until lifeTimer runs out (kinds 1, 3, 4, 5) or, as kind 2,
 * rises and then drops onto the point stored in targetX and targetY.
 */
public final class Monster
{
    public TileMap        world;
    public int            x;
    public int            y;
    // Target position used by kind 2
    public int            targetX;
    public int            targetY;
    public int            kind;
    /**
     * Scratch distance to the unit last tested by isNear.
     */
    private int           dx       = 0;
    private int           dy       = 0;
    /**
     * Pixels moved per tick on each axis; kind 2 moves vertically by twice stepY.
     */
    public int            stepX    = 10;
    public int            stepY    = 6;
    public int            lifeTimer;
    public int            phaseA;
    public int            phaseB;
    // Diagonal direction (-2, -1, 1, 2) or phase of kind 2 (10, 11)
    public int            mode;
    public Animation      sprite;
    public boolean        dead;
    /**
     * Base hit radius before the extras added in isNear.
     */
    public int            sightRange;
    /**
     * Radius from the last isNear call.
     */
    public int            radius;
    /**
     * In the first constructor, 2 for kind 4 and 1 for kinds 1, 2, 3 and 5.
     */
    public int            variant;

    /**
     * Picks the sprite copy by kind, with style 1 switching kind 1 to the alternate bullet sprite.
     * The direction then picks the looping sequence: -2 gives 1, -1 gives 0, 1 gives 3 and 2 gives
     * 2.
     */
    public Monster(BattleUnit owner, int kind, int x, int y, int mode, int lifeTimer, int style, int extra)
    {
        this.sightRange = 28;
        this.radius = 0;
        this.world = owner.field;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.mode = mode;
        this.lifeTimer = lifeTimer;
        switch (kind)
        {
            case 1 :
                if (style == 1)
                    this.sprite = GameScreen.altBulletSprite.copy();
                else
                    this.sprite = GameScreen.zidanSprite.copy();
                this.variant = 1;
                break;
            case 2 :
                this.variant = 1;
                break;
            case 3 :
                this.variant = 1;
                this.sprite = GameScreen.zidanSprite.copy();
                break;
            case 4 :
                this.variant = 2;
                this.sprite = GameScreen.laserSprite.copy();
                break;
            case 5 :
                this.variant = 1;
                this.sprite = GameScreen.zidanSprite.copy();
                break;
            default :
                break;
        }
        this.dead = false;
        switch (mode)
        {
            case -2 :
                this.sprite.play(1, Animation.LOOP_MODE, -1);
                break;
            case -1 :
                this.sprite.play(0, Animation.LOOP_MODE, -1);
                break;
            case 1 :
                this.sprite.play(3, Animation.LOOP_MODE, -1);
                break;
            case 2 :
                this.sprite.play(2, Animation.LOOP_MODE, -1);
                break;
            default :
                break;
        }
    }

    /**
     * Constructor for kind 2. targetX and targetY hold the point it drops onto. phaseA and
     * phaseB give 10 rising ticks, then 10 falling ticks.
     */
    public Monster(BattleUnit owner, int kind, int x, int y, int extra, int targetX, int targetY)
    {
        this.sightRange = 28;
        this.radius = 0;
        this.world = owner.field;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.mode = 10;
        this.lifeTimer = 10;
        this.phaseA = 10;
        this.phaseB = 10;
        this.targetX = targetX;
        this.targetY = targetY;
        // Sequence 0 shows while rising; update switches to sequence 1 for the fall.
        this.sprite = GameScreen.dantouSprite.copy();
        this.sprite.play(0, Animation.LOOP_MODE, -1);
    }

    public final void update()
    {
        switch (this.kind)
        {
            case 1 :
            case 3 :
            case 4 :
            case 5 :
            {
                // The timer drops before moving, so with lifeTimer 5 the monster is flagged dead
                // on its fifth update but still moves during that update.
                this.lifeTimer--;
                if (this.lifeTimer <= 0)
                    this.dead = true;
                // -2 moves right and down, -1 left and down, 1 right and up, and 2 left and up, by
                // stepX and stepY (10 and 6 by default).
                switch (this.mode)
                {
                    case -2 :
                        this.x += this.stepX;
                        this.y += this.stepY;
                        break;
                    case -1 :
                        this.x -= this.stepX;
                        this.y += this.stepY;
                        break;
                    case 1 :
                        this.x += this.stepX;
                        this.y -= this.stepY;
                        break;
                    case 2 :
                        this.x -= this.stepX;
                        this.y -= this.stepY;
                        break;
                    default :
                        break;
                }
                return;
            }
            case 2 :
                // Rises for phaseA ticks, then falls onto the target for phaseB ticks
                switch (this.mode)
                {
                    case 10 :
                        this.phaseA--;
                        // Rises 12 pixels per tick, so 120 pixels over the ten ticks.
                        this.y -= this.stepY * 2;
                        if (this.phaseA != 0)
                            break;
                        this.mode = 11;
                        this.x = this.targetX;
                        // Restarts 108 pixels above the target, which is nine falling steps. After
                        // nine ticks y equals targetY, and the tenth tick ends 12 pixels below it
                        // and marks it dead.
                        this.y = this.targetY - this.stepY * 2 * 9;
                        this.sprite.play(1, Animation.LOOP_MODE, -1);
                        break;
                    case 11 :
                        this.phaseB--;
                        this.y += this.stepY * 2;
                        if (this.phaseB == 0)
                        {
                            this.lifeTimer = 0;
                            this.dead = true;
                        }
                        break;
                    default :
                        break;
                }
                return;
            default :
                break;
        }
    }

    public final boolean isBlocked(int check)
    {
        // Kind 2 returns true without asking the map; other kinds pass mode and their position
        // shifted by the scroll offsets.
        if (this.kind == 2)
            return true;
        return this.world.isBlocked(this.mode, this.x + TileMap.scrollX, this.y + TileMap.scrollY, 0, 0, check);
    }

    public final int tileCol()
    {
        return TileMap.colAt(TileMap.scrollX, TileMap.scrollY, this.x + TileMap.scrollX, this.y + TileMap.scrollY);
    }

    public final int tileRow()
    {
        return TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, this.x + TileMap.scrollX, this.y + TileMap.scrollY);
    }

    // Kind 2 only hits near the end of its fall
    public final boolean isNear(BattleUnit unit, int extraRange)
    {
        // The condition reduces to this: kind 2 returns false unless it is falling in mode 11 with
        // phaseB at 2 or less, which covers its steps at targetY minus 12 and at targetY.
        if (this.kind == 2 && (this.kind != 2 || this.mode != 11 || this.phaseB >= 3))
            return false;
        this.dx = unit.posX - this.x;
        this.dy = unit.posY - this.y;
        // Units of type 8 get 10 extra pixels of radius.
        if (unit.type == 8)
            this.radius = this.sightRange + 10 + extraRange;
        else
            this.radius = this.sightRange + extraRange;
        // The squared distance is compared strictly. With dx and dy both 20, 800 misses radius 28
        // (784) but hits radius 38 (1444).
        if (this.dx * this.dx + this.dy * this.dy < this.radius * this.radius)
            return true;
        return false;
    }

    public final void draw(Graphics g, int layer)
    {
        if (this.kind == 2)
        {
            // Both the body and the marker are drawn shifted 25 pixels to the right.
            this.sprite.drawAt(this.x + TileMap.scrollX + 25, this.y + TileMap.scrollY, g);
            // The shared marker sprite is forced to sequence 0 and step 0 and drawn 20 pixels
            // above the target, which also rewrites that shared object's playback position.
            GameScreen.miaozhunYellowSprite.drawSequenceAt(0, 0, this.targetX + TileMap.scrollX + 25, this.targetY + TileMap.scrollY - 5 - 15, g);
        }
        else
            this.sprite.drawAt(this.x + TileMap.scrollX + 25, this.y + TileMap.scrollY, g);
    }
}
