/*
 * A single combatant on a scrolling tile field. It moves in four diagonal directions, plays an
 * animation for each direction and action, and spawns Monster projectiles. Player input through
 * handleKey, or AI through updateAI, picks a direction with setDirection, which sets action and
 * moveTimer; update then spends moveTimer in moveStep, or in action 3 creates shots. draw must run
 * before moveStep, chooseRandomMove and isInRange, because they read the hit-box corners it
 * computes. Positions are field coordinates; adding TileMap.scrollX/scrollY gives screen
 * coordinates, and many public fields are scratch results passed between methods.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit {
	public int posX;
	public int posY;

	/**
	 * Default box size; the constructor switches type 8 to 82 x 68.
	 */
	public int width = 36;
	public int height = 25;

	/**
	 * Action 1 plays the facing loop without moving, action 2 moves while moveTimer is positive,
	 * and action 3 makes update spawn shots.
	 */
	public int action;

	/**
	 * Expected values are 1 (+x, -y), -1 (-x, +y), 2 (-x, -y) and -2 (+x, +y); the constructor
	 * sets -1, since 0 matches no case.
	 */
	public int direction = 0;
	/**
	 * Per-step displacement; the probes in computeTarget and scanPath advance twice these, 10 x 6
	 * px.
	 */
	public int stepX = 5;
	public int stepY = 3;

	/**
	 * Selects armour, the updateAI branch and the shot pattern in update.
	 */
	public int type = 0;

	/**
	 * When set, moveStep still moves the unit but skips field.scroll.
	 */
	public boolean frozen;

	/**
	 * When false, update skips moveStep but still counts moveTimer down.
	 */
	public boolean active = true;

	/**
	 * setDirection always sets this to 1, so each call yields one step before update returns to
	 * action 1.
	 */
	public int moveTimer = 0;

	public TileMap field;

	/**
	 * Each firing builds a new Vector in shots; shot keeps the last Monster added.
	 */
	public Monster shot = null;
	public Vector shots = null;

	/**
	 * Screen-space corners including draw's 25 px shift; moveStep and the probes subtract 25
	 * again.
	 */
	public int hitX1;
	public int hitY1;

	public int hitX2;
	public int hitY2;

	/**
	 * Field-space aim point written by computeTarget and scanPath.
	 */
	public int targetX;
	public int targetY;

	public int armour = 18;

	public Animation image;

	public int frame = 0;

	private int facingIndex = 0;

	/**
	 * fireAt compares an enemy's elapsed with SHOT_DELAY and resets it; update zeroes it for a
	 * moving, unfrozen type 8.
	 */
	public long elapsed = 0;

	public static long SHOT_DELAY = 5000L;
	/**
	 * Any non-zero value makes draw overlay the shield sprite.
	 */
	public int shield = 0;
	public int dxStart = 0;
	public int dyStart = 0;
	public int dxEnd = 0;
	public int dyEnd = 0;
	public int gateIndex = -1;
	public boolean hit;
	/**
	 * The constructor stores rowAt in gridY and colAt in gridX, while approachTarget stores rowAt
	 * in gridX.
	 */
	public int gridX;
	public int gridY;
	/**
	 * Screen or field positions that approachTarget and chase overwrite on each call.
	 */
	public int selfX;
	public int selfY;
	public int otherX;
	public int otherY;
	public int otherGridX;
	public int otherGridY;
	/**
	 * Index 0..3 that chooseRandomMove maps to directions 1, -1, 2, -2.
	 */
	public int randomDir;
	public int tick;
	/**
	 * chase uses range 100 along the band and reachWidth 15 across it.
	 */
	public int range;
	public int reachWidth;
	/**
	 * Shared counter for the type 8 fire cadence in updateAI, advanceTurn, and the type 2/4 shots
	 * in update.
	 */
	public int stepCount;
	public Random rng = new Random();
	/**
	 * Gates chooseRandomMove; approachTarget clears it when it locks onto the enemy.
	 */
	public boolean canMove;
	public int[] blocked;
	/**
	 * Gates updateAI for types 2, 4 and 8; tryAttack clears or restores it on the enemy.
	 */
	public boolean canAct;
	/**
	 * End point left by sweepLine.
	 */
	public int probeX;
	public int probeY;
	public boolean aligned;

	public int age;

	/**
	 * image is taken from anim.copy() rather than stored as anim.
	 */
	public BattleUnit(TileMap map, int kind, int x, int y, Animation anim) {
		canMove = true;
		canAct = true;

		field = map;
		type = kind;

		posX = x;
		posY = y;

		direction = -1;

		armour = armourFor(type);

		image = anim.copy();

		if (kind == 8) {
			width = 82;
			height = 68;
		}

		// Grid cell of the point height/2 below posY in screen space (12 px for height 25).
		gridY = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, posX + TileMap.scrollX,
				posY + TileMap.scrollY + height / 2);
		gridX = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, posX + TileMap.scrollX,
				posY + TileMap.scrollY + height / 2);

		stepCount = 0;
	}

	/**
	 * Example: type 8 gets 80, type 1 gets 18, types 2 and 4 get 1, and any unlisted type gets 4.
	 */
	public final int armourFor(int kind) {
		switch (kind) {
		case 8:
			return 80;
		case 1:
			return 18;
		case 2:
		case 4:
			return 1;
		case 3:
		case 5:
			return 2;
		case 7:
			return 2;
		case 6:
			return 1;
		default:
			return 4;
		}
	}

	/**
	 * Draws the unit and recomputes the hit-box corners from the current direction. Everything is
	 * shifted right by 25 px, and moveStep, chooseRandomMove and isInRange subtract that 25 again.
	 * Any other direction leaves the previous corners in place.
	 */
	public final void draw(Graphics g, Animation sprite) {
		// frame cycles 0, 1, 2.
		age++;
		frame = ++frame % 3;
		
		// The achievement needs one of the two named sprites and the unit's screen point strictly
		// inside the 176 x 208 screen.
		if ((GameScreen.tk2Sprite.equals(sprite) || GameScreen.jipucheSprite.equals(sprite)) && posX + TileMap.scrollX > 0 && posX + TileMap.scrollX < 176 && posY + TileMap.scrollY > 0 && posY + TileMap.scrollY < 208) {
			Level.unlockAchievement(1);
		}

		Level.addSheetEffect(image, 0, 0, 25 + posX + TileMap.scrollX, 0 + posY + TileMap.scrollY);
		// Example for direction -1 with width 36, height 25 and screen point (100, 80): the
		// corners are (109, 72) and (122, 77).
		switch (direction) {
		case 2:
			hitX1 = 25 + posX + TileMap.scrollX - width / 2;
			hitY1 = 0 + posY + TileMap.scrollY - height / 2;
			hitX2 = 25 + posX + TileMap.scrollX - 2;
			hitY2 = 0 + posY + TileMap.scrollY - height + 1;
			break;
		case -2:
			hitX1 = 25 + posX + TileMap.scrollX;
			hitY1 = 0 + posY + TileMap.scrollY - height / 6;
			hitX2 = 25 + posX + TileMap.scrollX + width / 2;
			hitY2 = 0 + posY + TileMap.scrollY - height / 2;
			break;
		case -1:
			hitX1 = 25 + (posX + TileMap.scrollX - width / 2 + 2);
			hitY1 = 0 + (posY + TileMap.scrollY - height / 2 + 4);
			hitX2 = 25 + (posX + TileMap.scrollX - 3);
			hitY2 = 0 + (posY + TileMap.scrollY - 3);
			break;
		case 1:
			hitX1 = 25 + posX + TileMap.scrollX + 4;
			hitY1 = 0 + posY + TileMap.scrollY - height + 2;
			hitX2 = 25 + posX + TileMap.scrollX + width / 2 - 3;
			hitY2 = 0 + posY + TileMap.scrollY - height / 2 - 1;
		}

		if (shield != 0) {
			// The shield sits width/3 higher, 12 px for width 36.
			Level.addSheetEffect(GameScreen.shieldSprites, 0, 0, 25 + posX + TileMap.scrollX, 0 + posY + TileMap.scrollY - width / 3);
		}
	}

	public final void paint(Graphics g)
	{
		// Limits drawing to the 176 x 208 screen before the aim marker is placed.
		g.setClip(0, 0, 176, 208);
		g.setColor(65280);

		computeTarget();

		GameScreen.miaozhunGreenSprite.drawAt(targetX + TileMap.scrollX + 25, targetY + TileMap.scrollY, g);
	}

	/**
	 * Starts beside the body on the facing side, then advances 2*step per try; with tries = 7 the
	 * predecrement gives at most 6 advances (60 x 36 px). A rejected tile or screen y > 168 stops
	 * it early; leaving x 40..136 or going above y 40 ends the loop. Any other direction keeps the
	 * previous target.
	 */
	public final void computeTarget() {
		switch (direction) {
		case 1:
			targetX = posX + width / 2;
			targetY = posY - height;
			break;
		case -1:
			targetX = posX - width / 2;
			targetY = posY - height / 2;
			break;
		case 2:
			targetX = posX - width / 2;
			targetY = posY - height;
			break;
		case -2:
			targetX = posX + width / 2;
			targetY = posY - height / 2;
		}
		int tries = 7;
		while (--tries != 0) {
			int[] probe = new int[] { -1 };
			if (!field.canMoveTracked(direction, targetX + TileMap.scrollX, targetY + TileMap.scrollY, 0, 0, probe)) {
				return;
			}
			if (targetX + TileMap.scrollX < 40 || targetX + TileMap.scrollX > 136 || targetY + TileMap.scrollY < 40) {
				break;
			}
			if (targetY + TileMap.scrollY > 168) {
				return;
			}
			switch (direction) {
			case 1:
				targetX += stepX * 2;
				targetY -= stepY * 2;
				break;
			case -1:
				targetX -= stepX * 2;
				targetY += stepY * 2;
				break;
			case 2:
				targetX -= stepX * 2;
				targetY -= stepY * 2;
				break;
			case -2:
				targetX += stepX * 2;
				targetY += stepY * 2;
			}
		}
	}

	/**
	 * Animation index = block base + facing offset. The bases are 8 for action 1, 4 for action 2
	 * and 0 for action 3; the offsets are -1 → 0, -2 → 1, 2 → 2, 1 → 3. Other actions or
	 * directions only store the action.
	 */
	public final void setAction(int newAction) {
		action = newAction;
		switch (action) {
		case 1:
			switch (direction) {
			case 1:
				image.play(11, Animation.LOOP_MODE, -1);
				break;
			case 2:
				image.play(10, Animation.LOOP_MODE, -1);
				break;
			case -1:
				image.play(8, Animation.LOOP_MODE, -1);
				break;
			case -2:
				image.play(9, Animation.LOOP_MODE, -1);
			}
			break;
		case 3:
			switch (direction) {
			case 1:
				image.play(3, Animation.LOOP_MODE, -1);
				break;
			case 2:
				image.play(2, Animation.LOOP_MODE, -1);
				break;
			case -1:
				image.play(0, Animation.LOOP_MODE, -1);
				break;
			case -2:
				image.play(1, Animation.LOOP_MODE, -1);
			}
			break;
		case 2:
			switch (direction) {
			case 1:
				image.play(7, Animation.LOOP_MODE, -1);
				break;
			case 2:
				image.play(6, Animation.LOOP_MODE, -1);
				break;
			case -1:
				image.play(4, Animation.LOOP_MODE, -1);
				break;
			case -2:
				image.play(5, Animation.LOOP_MODE, -1);
			}
			break;
		}
	}

	/**
	 * Returns 1 for directions 2 and -2, and 0 otherwise.
	 */
	public final int getFacing() {
		switch (direction) {
		case 1:
			facingIndex = 0;
			break;
		case 2:
			facingIndex = 1;
			break;
		case -1:
			facingIndex = 0;
			break;
		case -2:
			facingIndex = 1;
			break;
		default:
			facingIndex = 0;
		}

		return facingIndex;
	}

	/**
	 * When fire and a direction arrive together, the later setDirection replaces action 3 with 1
	 * or 2.
	 */
	public final void handleKey(int keyCode, int keyAction) {
		if ((keyCode == 32) && (action != 3)) {
			setAction(3);
		}

		if (keyAction == 256) {
			setDirection(-1, 1);
		}

		if (keyAction == 4) {
			setDirection(1, 1);
		}

		if (keyAction == 16) {
			setDirection(2, 1);
		}

		if (keyAction == 64) {
			setDirection(-2, 1);
		}
	}

	/**
	 * The first request in a new direction only turns (action 1); repeating it moves (action 2).
	 * moveSteps is not read.
	 */
	public final void setDirection(int newDir, int moveSteps) {
		if (direction != newDir) {
			direction = newDir;
			setAction(1);
			moveTimer = 1;
			return;
		}

		if (action != 2) {
			setAction(2);
		}

		moveTimer = 1;
	}

	public final void fireAt(BattleUnit enemy) {
		// Uses the enemy's elapsed as the cooldown and aims the Monster at the enemy's position.
		if ((type == 2) && (enemy.elapsed > SHOT_DELAY)) {
			shots = new Vector(1);

			enemy.elapsed = 0L;

			shots.addElement(shot = new Monster(enemy, 2, posX, posY, 10, enemy.posX, enemy.posY));
		}
	}

	/**
	 * Both hit corners must pass canMoveTracked. Then position is clamped: for example, direction
	 * 1 from posY -148 with stepY 3 gives -151, clamped to -150. Scroll codes map -1 → 1, 1 → -1,
	 * -2 → 2, 2 → -2.
	 */
	public final void moveStep(int[] probe) {
		if ((field.canMoveTracked(direction, hitX1 - 25, hitY1 - 0, stepX, stepY, probe))
				&& (field.canMoveTracked(direction, hitX2 - 25, hitY2 - 0, stepX, stepY, probe)))
			switch (direction) {
			case -1:
				posX = (posX - stepX < 0 ? 0 : posX - stepX);
				posY = (posY + stepY > field.pixelHeight ? field.pixelHeight : posY + stepY);
				if (frozen)
					break;
				field.scroll(1, posX + TileMap.scrollX, posY + TileMap.scrollY, stepX, stepY);
				break;
			case 1:
				posX = (posX + stepX > field.pixelWidth - 0 ? field.pixelWidth - 0 : posX + stepX);

				posY = (posY - stepY < -150 ? -150 : posY - stepY);
				if (frozen)
					break;
				field.scroll(-1, posX + TileMap.scrollX, posY + TileMap.scrollY, stepX, stepY);
				break;
			case -2:
				posX = (posX + stepX > field.pixelWidth - 0 ? field.pixelWidth - 0 : posX + stepX);
				posY = (posY + stepY > field.pixelHeight ? field.pixelHeight : posY + stepY);
				if (frozen)
					break;
				field.scroll(2, posX + TileMap.scrollX, posY + TileMap.scrollY, stepX, stepY);
				break;
			case 2:
				posX = (posX - stepX < -150 ? -150 : posX - stepX);
				posY = (posY - stepY < -150 ? -150 : posY - stepY);
				if (frozen)
					break;
				field.scroll(-2, posX + TileMap.scrollX, posY + TileMap.scrollY, stepX, stepY);
			}
	}

	/**
	 * True when either hit-box corner lies strictly within radius of the enemy's point, which is
	 * width/2 right of and height/2 above its posX/posY. Hit coordinates are screen-space, so the
	 * 25 px shift and the offset are removed first.
	 */
	public final boolean isInRange(BattleUnit other, int radius) {
		// Example with radius 10: dx 6 and dy 8 give 100, not below 100, so that corner is out of
		// range.
		dxStart = (other.posX + other.width / 2 - (hitX1 - 25 - TileMap.scrollX));
		dyStart = (other.posY - other.height / 2 - (hitY1 - TileMap.scrollY));

		dxEnd = (other.posX + other.width / 2 - (hitX2 - 25 - TileMap.scrollX));
		dyEnd = (other.posY - other.height / 2 - (hitY2 - TileMap.scrollY));

		if ((dxStart * dxStart + dyStart * dyStart >= radius * radius)
				&& (dxEnd * dxEnd + dyEnd * dyEnd >= radius * radius)) {
			return false;
		}

		return true;
	}

	/**
	 * Samples 3/4 of the height above posY; for height 25 that is 6 + 12 = 18 px. As with
	 * getGridX, the X variant returns rowAt and the Y variant returns colAt.
	 */
	public final int getHeadGridX() {
		return TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, posX + TileMap.scrollX,
				posY - height / 4 + TileMap.scrollY - height / 2);
	}

	public final int getHeadGridY() {
		return TileMap.colAt(TileMap.scrollX, TileMap.scrollY, posX + TileMap.scrollX,
				posY - height / 4 + TileMap.scrollY - height / 2);
	}

	/**
	 * Samples height/2 above posY, 12 px for height 25.
	 */
	public final int getGridX() {
		return TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, posX + TileMap.scrollX,
				posY + TileMap.scrollY - height / 2);
	}

	public final int getGridY() {
		return TileMap.colAt(TileMap.scrollX, TileMap.scrollY, posX + TileMap.scrollX,
				posY + TileMap.scrollY - height / 2);
	}

	/**
	 * Types 6 and 7 ignore canAct; types 1, 3 and 5 do nothing. For types 4 and 8, canMove is
	 * restored after approachTarget so the next random move can run.
	 */
	public final void updateAI(BattleUnit enemy) {
		switch (type) {
		case 2:
			if (!canAct)
				break;
			chooseRandomMove();
			fireAt(enemy);
			break;
		case 4:
			if (!canAct)
				break;
			chooseRandomMove();
			approachTarget(enemy);
			canMove = true;
			chase(enemy);
			break;
		case 6:
			approachTarget(enemy);
			break;
		case 7:
			approachTarget(enemy);
			chase(enemy);
			break;
		case 8:
			if (!canAct)
				break;
			stepCount += 1;
			// For type 8, every 28th active call fires instead of wandering; for example,
			// stepCount 28 calls setAction(3) and skips movement.
			if (stepCount % 28 == 0) {
				setAction(3);
				break;
			}
			chooseRandomMove();
			approachTarget(enemy);
			canMove = true;
			break;
		case 1:
			break;
		case 3:
			break;
		case 5:
		}
	}

	/**
	 * randomDir is rerolled from GameScreen.random every 30th call. When either corner is blocked
	 * in the chosen direction, a new randomDir from rng is used on the next call.
	 * Integer.MIN_VALUE stays negative under Math.abs, but its remainder by 4 is 0, so randomDir
	 * stays in 0..3.
	 */
	public final void chooseRandomMove() {
		if (!canMove)
			return;

		tick += 1;
		if (tick % 30 == 0) {
			randomDir = Math.abs(GameScreen.random.nextInt());
			randomDir %= 4;
		}

		switch (randomDir) {
		case 0:
			setDirection(1, Math.abs(rng.nextInt()) % 5 + 6);
			if ((field.canMoveTracked(1, hitX1 - 25, hitY1 - 0, stepX, stepY, blocked))
					&& (field.canMoveTracked(1, hitX2 - 25, hitY2 - 0, stepX, stepY, blocked)))
				break;
			randomDir = Math.abs(rng.nextInt());
			randomDir %= 4;
			break;
		case 1:
			setDirection(-1, Math.abs(rng.nextInt()) % 5 + 6);
			if ((field.canMoveTracked(-1, hitX1 - 25, hitY1 - 0, stepX, stepY, blocked))
					&& (field.canMoveTracked(-1, hitX2 - 25, hitY2 - 0, stepX, stepY, blocked)))
				break;
			randomDir = Math.abs(rng.nextInt());
			randomDir %= 4;
			break;
		case 2:
			setDirection(2, Math.abs(rng.nextInt()) % 4 + 6);
			if ((field.canMoveTracked(2, hitX1 - 25, hitY1 - 0, stepX, stepY, blocked))
					&& (field.canMoveTracked(2, hitX2 - 25, hitY2 - 0, stepX, stepY, blocked)))
				break;
			randomDir = Math.abs(rng.nextInt());
			randomDir %= 4;
			break;
		case 3:
			setDirection(-2, Math.abs(rng.nextInt()) % 5 + 6);
			if ((field.canMoveTracked(-2, hitX1 - 25, hitY1 - 0, stepX, stepY, blocked))
					&& (field.canMoveTracked(-2, hitX2 - 25, hitY2 - 0, stepX, stepY, blocked)))
				break;
			randomDir = Math.abs(rng.nextInt());
			randomDir %= 4;
		}
	}

	public final void approachTarget(BattleUnit enemy) {
		// The y offset is -width/2 + 15, which is -3 for width 36, applied to both units.
		otherX = (enemy.posX + TileMap.scrollX);
		otherY = (enemy.posY - width / 2 + 15 + TileMap.scrollY);

		selfX = (posX + TileMap.scrollX);
		selfY = (posY - width / 2 + 15 + TileMap.scrollY);
		// Skips the whole approach when the unit is within 20 px of any edge of the 176 x 208
		// screen.
		if ((20 >= selfX) || (selfX >= 156) || (20 >= selfY) || (selfY >= 188)) {
			return;
		}

		// For the quadrant the enemy lies in, the path is scanned toward it and the scan's end
		// cell is compared with the enemy's cell. A match stops random moves, faces the enemy and
		// calls advanceTurn. Equal x or y matches no quadrant.
		if ((otherX < selfX) && (otherY < selfY)) {
			scanPath(2, 20);

			gridX = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, targetX + TileMap.scrollX, targetY + TileMap.scrollY);
			gridY = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, targetX + TileMap.scrollX, targetY + TileMap.scrollY);

			otherGridX = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
			otherGridY = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);

			if ((gridY == otherGridY) && (gridX < otherGridX)) {
				canMove = false;
				direction = 2;
				advanceTurn();
			}
		}

		if ((otherX > selfX) && (otherY < selfY)) {
			scanPath(1, 20);

			gridX = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, targetX + TileMap.scrollX, targetY + TileMap.scrollY);
			gridY = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, targetX + TileMap.scrollX, targetY + TileMap.scrollY);

			otherGridX = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
			otherGridY = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);

			if ((gridX == otherGridX) && (gridY <= otherGridY)) {
				canMove = false;
				direction = 1;
				advanceTurn();
			}
		}

		if ((otherX < selfX) && (otherY > selfY)) {
			scanPath(-1, 20);

			gridX = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, targetX + TileMap.scrollX, targetY + TileMap.scrollY);
			gridY = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, targetX + TileMap.scrollX, targetY + TileMap.scrollY);

			otherGridX = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
			otherGridY = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);

			if ((gridX == otherGridX) && (gridY >= otherGridY)) {
				canMove = false;
				direction = -1;
				advanceTurn();
			}
		}

		if ((otherX > selfX) && (otherY > selfY)) {
			scanPath(-2, 20);

			gridX = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, targetX + TileMap.scrollX, targetY + TileMap.scrollY);
			gridY = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, targetX + TileMap.scrollX, targetY + TileMap.scrollY);

			otherGridX = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
			otherGridY = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);

			// The last quadrant returns instead of nesting; the effect matches the other three.
			if ((gridX < otherGridX) || (gridY != otherGridY))
				return;
			canMove = false;
			direction = -2;
			advanceTurn();
		}
	}

	/**
	 * Every direction starts from the same point height/2 above posY. With steps = 20 the
	 * predecrement allows at most 19 steps of 10 x 6 px, stopping on the first probe
	 * canMoveTracked rejects.
	 */
	public final void scanPath(int dir, int steps) {
		switch (dir) {
		case 1:
			targetX = posX;
			targetY = posY - height / 2;
			break;
		case 2:
			targetX = posX;
			targetY = posY - height / 2;
			break;
		case -1:
			targetX = posX;
			targetY = posY - height / 2;
			break;
		case -2:
			targetX = posX;
			targetY = posY - height / 2;
		}
		int i = steps;
		do {
			if (--i == 0)
				break;
			switch (dir) {
			case 1:
				targetX += stepX * 2;
				targetY -= stepY * 2;
				break;
			case 2:
				targetX -= stepX * 2;
				targetY -= stepY * 2;
				break;
			case -1:
				targetX -= stepX * 2;
				targetY += stepY * 2;
				break;
			case -2:
				targetX += stepX * 2;
				targetY += stepY * 2;
			}
		} while (field.canMoveTracked(dir, targetX + TileMap.scrollX, targetY + TileMap.scrollY, 0, 0,
				new int[] { -1 }));
	}

	/**
	 * Type 4 always fires, type 1 does nothing, and other types fire on every 15th call and move
	 * otherwise; for example, stepCount 14 → 15 fires.
	 */
	public final void advanceTurn() {
		switch (type) {
		case 4:
			setAction(3);
			break;
		case 1:
			break;
		default:
			stepCount += 1;
			if (stepCount % 15 == 0) {
				setAction(3);
			} else {
				setAction(2);
			}
		}
	}

	/**
	 * Field coordinates are used; the enemy's y is offset by this unit's height/2, not its own.
	 */
	public final void chase(BattleUnit enemy) {
		range = 100;
		reachWidth = 15;

		otherX = enemy.posX;
		otherY = (enemy.posY - height / 2);

		selfX = posX;
		selfY = (posY - height / 2);
		if ((20 >= selfX + TileMap.scrollX) || (selfX + TileMap.scrollX >= 156) || (20 >= selfY + TileMap.scrollY)
				|| (selfY + TileMap.scrollY >= 188)) {
			return;
		}

		// The vertical band means the enemy is within 15 px horizontally and 100 px vertically. If
		// both bands hold, both sections run.
		if ((otherX > selfX - reachWidth) && (otherX < selfX + reachWidth) && (otherY < selfY + range)
				&& (otherY > selfY - range)) {
			if (otherY > selfY) {
				sweepLine(-1, 20, selfX, selfY);

				// The probe stopped past the enemy, so the line toward it was clear. Type 7 then
				// calls advanceTurn; other types step sideways only if canStep allows.
				if (probeY > otherY) {
					if (type != 7) {
						if ((otherX > selfX) && (field.canStep(-2, selfX + TileMap.scrollX, selfY + TileMap.scrollY))) {
							setDirection(-2, 7);
						}
					} else {
						advanceTurn();
					}
				}

			}

			if (otherY < selfY) {
				sweepLine(1, 20, selfX, selfY);

				if (probeY < otherY) {
					if (type != 7) {
						if (field.canStep(2, selfX + TileMap.scrollX, selfY + TileMap.scrollY))
							setDirection(2, 7);
					} else {
						advanceTurn();
					}
				}

			}

		}

		// The horizontal band means the enemy is within 15 px vertically and 100 px horizontally.
		if ((otherY > selfY - reachWidth) && (otherY < selfY + reachWidth) && (otherX < selfX + range)
				&& (otherX > selfX - range)) {
			if (otherX > selfX) {
				sweepLine(-2, 20, selfX, selfY);

				if (probeX > otherX) {
					if (type != 7) {
						if ((field.canStep(1, selfX + TileMap.scrollX, selfY + TileMap.scrollY))) {
							setDirection(1, 7);
						}
					} else {
						advanceTurn();
					}
				}

			}

			if (otherX < selfX) {
				sweepLine(2, 20, selfX, selfY);

				if (probeX < otherX) {
					if (type != 7) {
						if ((field != null) && (field.canStep(-1, selfX + TileMap.scrollX, selfY + TileMap.scrollY))) {
							setDirection(-1, 7);
						}
					} else {
						advanceTurn();
					}
				}
			}

		}
	}

	/**
	 * Steps 20 px from the start point: 1 moves up, 2 left, -1 down and -2 right. That is at most
	 * 19 steps, so 380 px for steps = 20. The probe is left on the first unwalkable point.
	 */
	public final void sweepLine(int dir, int steps, int startX, int startY) {
		probeX = startX;
		probeY = startY;
		int i = steps;
		do {
			if (--i == 0)
				break;
			switch (dir) {
			case 1:
				probeY -= 20;
				break;
			case 2:
				probeX -= 20;
				break;
			case -1:
				probeY += 20;
				break;
			case -2:
				probeX += 20;
			}
		} while (field.isFreeAt(probeX, probeY));
	}

	public final void update() {
		// A moving, unfrozen type 8 keeps its own elapsed at 0.
		if ((type == 8) && (!frozen) && (action == 2)) {
			elapsed = 0L;
		}

		switch (action) {
		case 2:
			// With moveTimer 1, one update moves and reaches 0, and the next returns to action 1.
			if (moveTimer <= 0) {
				setAction(1);

				return;
			}
			int[] arrayOfInt = { -1 };

			if (active) {
				moveStep(arrayOfInt);
			}

			moveTimer -= 1;
			break;
		case 3:
			// Type 1 fires on every action-3 update, then switches to moving. Spawn points sit
			// beside the body; for 36 x 25 facing 1 that is (+18, -28).
			if (type == 1) {
				setAction(2);
				shots = new Vector(1);

				switch (direction) {
				case 1:
					shots.addElement(shot = new Monster(this, 1, posX + width / 2, posY - height - 3, direction, 7,
							type, 1));
					break;
				case -1:
					shots.addElement(shot = new Monster(this, 1, posX - width / 2, posY - height / 2, direction, 7,
							type, 1));
					break;
				case 2:
					shots.addElement(shot = new Monster(this, 1, posX - width / 2, posY - height - 3, direction, 7, type,
							1));
					break;
				case -2:
					shots.addElement(shot = new Monster(this, 1, posX + width / 2, posY - height / 2, direction, 7, type,
							1));
				}
			}

			// Types 2 and 4 fire only on every 15th action-3 update and otherwise stay in action
			// 3.
			if (((type == 2) || (type == 4)) && (++stepCount % 15 == 0)) {
				setAction(2);
				shots = new Vector(1);

				switch (direction) {
				case 1:
					shots.addElement(shot = new Monster(this, 1, posX + width / 2, posY - height - 3, direction, 7,
							type, 1));
					break;
				case -1:
					shots.addElement(shot = new Monster(this, 1, posX - width / 2, posY - height / 2, direction, 7,
							type, 1));
					break;
				case 2:
					shots.addElement(shot = new Monster(this, 1, posX - width / 2, posY - height - 3, direction, 7, type,
							1));
					break;
				case -2:
					shots.addElement(shot = new Monster(this, 1, posX + width / 2, posY - height / 2, direction, 7, type,
							1));
				}
			}

			if ((type == 6) || (type == 7)) {
				setAction(2);
				shots = new Vector(1);

				switch (direction) {
				case 1:
					shots.addElement(shot = new Monster(this, 1, posX + width / 2, posY - height, direction, 7, type, 2));
					break;
				case -1:
					shots.addElement(shot = new Monster(this, 1, posX - width / 2, posY - height / 2, direction, 7, type,
							2));
					break;
				case 2:
					shots.addElement(shot = new Monster(this, 1, posX - width / 2, posY - height * 2 / 3, direction, 7,
							type, 2));
					break;
				case -2:
					shots.addElement(shot = new Monster(this, 1, posX + width / 2, posY - height / 2, direction, 7, type,
							2));
				}
			}
			if (type == 8) {
				// speed is 3..5.
				int speed = Math.abs(rng.nextInt()) % 3 + 3;
				setAction(2);
				shots = new Vector(1);

				switch (direction) {
				case 1:
					// The loop bound draws a new 2, 4 or 6 on each check, so a burst holds 2 to 6
					// shots, spaced 10 px diagonally.
					for (int i = 0; i < (1 + Math.abs(rng.nextInt()) % 3) * 2; i++) {
						shots.addElement(shot = new Monster(this, speed, posX + width / 2 + i * 10, posY - height + i * 10, direction, 16, type, 2));
					}

					break;
				case -1:
					for (int i = 0; i < (1 + Math.abs(rng.nextInt()) % 3) * 2; i++) {
						shots.addElement(shot = new Monster(this, speed, posX - width / 2 + i * 10, posY - height / 2 + i * 10, direction, 16, type, 2));
					}

					break;
				case 2:
					for (int i = 0; i < (1 + Math.abs(rng.nextInt()) % 3) * 2; i++) {
						shots.addElement(shot = new Monster(this, speed, posX - width / 2 + i * 10, posY - height * 2 / 3 + i * 10, direction, 16, type, 2));
					}

					break;
				case -2:
					for (int i = 0; i < (1 + Math.abs(rng.nextInt()) % 3) * 2; i++) {
						shots.addElement(shot = new Monster(this, speed, posX + width / 2 + i * 10, posY - height / 2 + i * 10, direction, 16, type, 2));
					}

				}
			}

		}
	}

	public final void tryAttack(BattleUnit enemy) {
		// Acts only on enemies of type 2 or 4.
		if ((enemy.type != 4) && (enemy.type != 2)) {

			return;
		}

		aligned = isAligned(enemy);

		// When aligned, the enemy's AI is stopped and it is pushed one step opposite its facing.
		// setDirection may only turn it, but moveStep uses the new direction anyway. Closeness
		// under 30 px on both axes sets hit.
		if (aligned) {
			enemy.canMove = false;
			enemy.canAct = false;

			switch (direction) {
			case 1:
				enemy.setDirection(-1, 1);
				break;
			case -1:
				enemy.setDirection(1, 1);
				break;
			case 2:
				enemy.setDirection(-2, 1);
				break;
			case -2:
				enemy.setDirection(2, 1);
			}

			enemy.moveStep(blocked);

			if (Math.abs(posX - enemy.posX) < 30 && Math.abs(posY - enemy.posY) < 30) {
				enemy.hit = true;
			}
		} else {
			enemy.canMove = true;
			enemy.canAct = true;
		}
	}

	/**
	 * Needs the same getGridX row with a getGridY gap of 0..5 cells in the facing direction for
	 * ±1, or the same getGridY with a getGridX gap of 0..5 for ±2. For example, facing 1 accepts
	 * enemy getGridY from own-5 to own. Any other direction gives false.
	 */
	public final boolean isAligned(BattleUnit enemy) {
		boolean result = false;

		switch (direction) {
		case 1:
			if ((enemy.getGridX() == getGridX()) && (enemy.getGridY() - getGridY() <= 0) && (enemy.getGridY() - getGridY() >= -5)) {
				result = true;
			} else {
				result = false;
			}

			break;
		case -1:
			if ((enemy.getGridX() == getGridX()) && (getGridY() - enemy.getGridY() <= 0) && (getGridY() - enemy.getGridY() >= -5)) {
				result = true;
			} else {
				result = false;
			}

			break;
		case 2:
			if ((enemy.getGridY() == getGridY()) && (enemy.getGridX() - getGridX() <= 0) && (enemy.getGridX() - getGridX() >= -5)) {
				result = true;
			} else {
				result = false;
			}

			break;
		case -2:
			if ((enemy.getGridY() == getGridY()) && (getGridX() - enemy.getGridX() <= 0) && (getGridX() - enemy.getGridX() >= -5)) {
				result = true;
			} else {
				result = false;
			}

		}

		return result;
	}
}
