/*
 * Models one vehicle on the scrolling tile map: its kind selects armour, size, AI routine and
 * weapon pattern, while direction (one of four diagonals: 1, 2, -1, -2) and action (1, 2 or 3)
 * select the animation and what update does each tick. draw works out two probe points from the
 * current screen position, and step, wander and isOutside read them, so movement checks use the
 * points from the last draw. Player input arrives through onKey and computer control through
 * think, which calls wander, chase, flank, fireAt and pickAction. These mostly set direction,
 * action and moveCount, and update carries them out one tick at a time; turnCount is a cadence
 * counter shared by think, pickAction and update.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Tank {

	/**
	 * Field initializers set the default 36 by 25 footprint first, and kind 8 then enlarges it
	 * before the tile lookups below use height.
	 */
	public Tank(TileMap tilemap, int i, int j, int k, Layer layer) {
		int ai1[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		action = 0;
		direction = 0;
		stepX = 5;
		stepY = 3;
		kind = 0;
		stopped = false;
		enabled = true;
		moveCount = 0;
		shot = null;
		shots = null;
		targetY = 0;
		armour = 18;
		frame = 0;
		facing = 0;
		idleMillis = 0L;
		effectTimer = 0;
		dx1 = 0;
		dy1 = 0;
		dx2 = 0;
		dy2 = 0;
		lastDirection = -1;
		int ai[][] = { { 1, 1, 1, 2 }, { 1, 1, 2, 2 }, { 1, 3, 3, 1 }, { 3, 2, 2, 3 } };
		rng = new Random();
		canAct = true;
		controllable = true;
		age = 0;
		map = tilemap;
		kind = i;
		posX = j;
		posY = k;
		// This overrides the 0 set above, so a new tank starts on direction -1; likewise armourFor
		// replaces the 18 given to armour earlier.
		direction = -1;
		armour = armourFor(kind);
		sprite = layer.copy();
		if(i == 8) {
			width = 82;
			height = 68;
		}
		// Records the tile under the footprint's centre at spawn, with rowAt stored in targetAngle
		// and colAt in targetDist; chase later assigns the two the other way round.
		targetAngle = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, posX
				+ TileMap.scrollX, posY + TileMap.scrollY + height / 2);
		targetDist = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, posX
				+ TileMap.scrollX, posY + TileMap.scrollY + height / 2);
		turnCount = 0;
		return;
	}

	/**
	 * Kinds 2, 4 and 6 get 1; kinds 3, 5 and 7 get 2; kind 1 gets 18; kind 8 gets 80; any other
	 * value, including 9 to 15, keeps the default 4.
	 */
	public final int armourFor(int i) {
		int j = 4;
		switch (i) {
		case 2:
		case 4:
			j = 1;
			break;

		case 3:
		case 5:
			j = 2;
			break;

		case 7:
			j = 2;
			break;

		case 6:
			j = 1;
			break;

		case 8:
			j = 80;
			break;

		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		default:
			break;
		case 1:
			j = 18;
			break;
		}
		return j;
	}

	/**
	 * Draws the hull 25 px right of its screen position, then refreshes the probe points ahead of
	 * it. The probes keep that 25 px offset and the scroll, which is why their readers subtract 25
	 * before use.
	 */
	public final void draw(Graphics g, Layer s) {
		age++;
		// frame cycles 0, 1, 2 on successive draws.
		frame = ++frame % 3;
		// Clip mode 1 is switched on only for the two shared sprite sets, and only while the
		// tank's screen point lies strictly inside the 176 by 204 view.
		if (GameScreen.tank2Sprites.equals(s)
				|| GameScreen.jeepSprites.equals(s)) {
			if (posX + map.scrollX > 0 && posX + map.scrollX < 176
					&& posY + map.scrollY > 0
					&& posY + map.scrollY < 204) {
				Painter.setClipMode(1);
			}
		}
		Painter.drawSprite(sprite, 0, 0, posX + map.scrollX + 25, 0 + posY + map.scrollY + 0);
		// collision probe points in front of the tank, per direction
		switch (direction) {
			// A direction outside the four values leaves the previous probe points in place.
			default:
				break;

			case -2:
				probeX1 = posX + map.scrollX + 25;
				probeY1 = 0 + (posY + map.scrollY + 0) - height / 6;
				probeX2 = posX + map.scrollX + 25 + width / 2;
				probeY2 = 0 + (posY + map.scrollY + 0) - height / 2;
				break;

			case -1:
				probeX1 = posX + map.scrollX - width / 2 + 2 + 25;
				probeY1 = posY + map.scrollY - height / 2 + 4 + 0;
				probeX2 = (posX + map.scrollX - 3) + 25;
				probeY2 = (posY + map.scrollY - 3) + 0;
				break;

			case 1:
				probeX1 = posX + map.scrollX + 25 + 4;
				probeY1 = 0 + (posY + map.scrollY + 0) - height + 2;
				probeX2 = posX + map.scrollX + 25 + width / 2 - 3;
				probeY2 = 0 + (posY + map.scrollY + 0) - height / 2 - 1;
				break;

			case 2:
				probeX1 = posX + map.scrollX + 25 - width / 2;
				probeY1 = 0 + (posY + map.scrollY + 0) - height / 2;
				probeX2 = (posX + map.scrollX + 25) - 2;
				probeY2 = 0 + (posY + map.scrollY + 0) - height + 1;
				break;
		}
		// A non-zero effectTimer adds the shield sprite, raised by a third of the width.
		if (effectTimer != 0) {
			Painter.drawSprite(GameScreen.shieldSprites, 0, 0, 0 + posX + map.scrollX + 25, (0 + posY + map.scrollY + 0)
							- width / 3);
		}
	}

	/**
	 * The aim point is recomputed on every paint and drawn with the hull's 25 px horizontal
	 * offset.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 204);
		g.setColor(65280);
		computeTarget();
		GameScreen.aimGreenSprites.drawAt(25 + targetX + map.scrollX, 0 + targetY + map.scrollY, g);
	}

	/**
	 * Starts at the front corner of the hull for the current direction and walks outward by twice
	 * stepX and stepY. Each check comes before an advance, and the counter allows at most six
	 * advances. With the default steps of 5 and 3, the marker moves at most 60 px across and 36 px
	 * vertically. The point reached by the sixth advance is not itself checked.
	 */
	public final void computeTarget() {
		switch (direction) {
		default:
			break;

			case 1:
				targetX = posX + width / 2;
				targetY = posY - height;
				break;

			case 2:
				targetX = posX - width / 2;
				targetY = posY - height;
				break;
	
			case -1:
				targetX = posX - width / 2;
				targetY = posY - height / 2;
				break;

			case -2:
				targetX = posX + width / 2;
				targetY = posY - height / 2;
				break;
		}
		int i = 7;
		do {
			if (--i == 0) {
				break;
			}
			int ai[] = {-1};
			// targetX and targetY are world values, so the scroll is added before the map and
			// screen box (20..136 by 20..164) are tested.
			if (!map.canMoveTo(direction, targetX + map.scrollX, targetY + map.scrollY, 0, 0, ai) || targetX + map.scrollX < 20 ||
					targetX + map.scrollX > 136 || targetY + map.scrollY < 20 || targetY + map.scrollY > 164) {
				break;
			}
			switch (direction) {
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
					break;
			}
		} while (true);
	}

	/**
	 * Each action owns four frames, one per direction in the order -1, -2, 2, 1: action 1 uses 8
	 * to 11, action 2 uses 4 to 7 and action 3 uses 0 to 3. Any other action or direction only
	 * stores the action value.
	 */
	public final void setAction(int i) {
		action = i;
		switch (action) {
			default:
				break;

			case 1:
				switch (direction) {
					default:
						break;

					case 1:
						sprite.playFrame(11, Layer.MODE_LOOP, -1);
						break;

					case 2:
						sprite.playFrame(10, Layer.MODE_LOOP, -1);
						break;
					case -1:
						sprite.playFrame(8, Layer.MODE_LOOP, -1);
						break;

					case -2:
						sprite.playFrame(9, Layer.MODE_LOOP, -1);
						break;

				}
				break;

			case 2:
				switch (direction) {
					default:
						break;

					case 1:
						sprite.playFrame(7, Layer.MODE_LOOP, -1);
						break;

					case 2:
						sprite.playFrame(6, Layer.MODE_LOOP, -1);
						break;
					case -1:
						sprite.playFrame(4, Layer.MODE_LOOP, -1);
						break;

					case -2:
						sprite.playFrame(5, Layer.MODE_LOOP, -1);
						break;

				}
				break;

			case 3:
				switch (direction) {
					default:
						break;

					case 1:
						sprite.playFrame(3, Layer.MODE_LOOP, -1);
						break;

					case 2:
						sprite.playFrame(2, Layer.MODE_LOOP, -1);
						break;
					case -1:
						sprite.playFrame(0, Layer.MODE_LOOP, -1);
						break;

					case -2:
						sprite.playFrame(1, Layer.MODE_LOOP, -1);
						break;
				}
				break;

			}
	}

	/**
	 * Directions 2 and -2 give 1; 1, -1 and any other value give 0, and the result is also cached
	 * in facing.
	 */
	public final int updateFacing() {
		switch (direction) {
			default:
				facing = 0;
				break;

			case 1:
				facing = 0;
				break;

			case 2:
				facing = 1;
				break;

			case -1:
				facing = 0;
				break;

			case -2:
				facing = 1;
				break;

		}
		return facing;
	}


	/**
	 * i equal to 32 requests action 3 unless it is already set. j is tested for exact equality, so
	 * 256, 4, 16 and 64 map to directions -1, 1, 2 and -2, and a value combining two of them
	 * matches none.
	 */
	public final void onKey(int i, int j) {
		if (i == 32 && action != 3) {
			setAction(3);
		}
		if (j == 256) {
			startMove(-1, 1);
		}
		if (j == 4) {
			startMove(1, 1);
		}
		if (j == 16) {
			startMove(2, 1);
		}
		if (j == 64) {
			startMove(-2, 1);
		}
	}

	/**
	 * A new direction only turns the tank (action 1), so the first request turns and a repeated
	 * one switches to action 2. moveCount is reset to 1 either way, giving one step per request.
	 */
	public final void startMove(int i, int j) {
		if (direction != i) {
			direction = i;
			setAction(1);
			moveCount = 1;
		} else {
			if (action != 2) {
				setAction(2);
			}
			moveCount = 1;
		}
	}

	/**
	 * Only kind 2 fires this way, and only once the target's idleMillis exceeds the shared
	 * idleLimit. The target's counter is then reset so the next shot waits again, and the Shot
	 * aimed at the target's current position replaces any earlier list.
	 */
	public final void fireAt(Tank tank) {
		if (kind == 2 && tank.idleMillis > idleLimit) {
			shots = new Vector(1);
			tank.idleMillis = 0L;
			shots.addElement(shot = new Shot(tank, 2, posX, posY, 10,
					tank.posX, tank.posY));
		}
	}

	/**
	 * Moves only if both probe points from the last draw allow the current direction. Each axis is
	 * clamped per direction: x to at most map.pixelWidth or at least 0 or -150, y to at most
	 * map.pixelHeight or at least -150. Unless stopped, the map scrolls with the direction's sign
	 * flipped, using the new screen position.
	 */
	public final void step(int ai[]) {
		if (map.canMoveTo(direction, probeX1 - 25, probeY1 - 0, stepX,
				stepY, ai)
				&& map.canMoveTo(direction, probeX2 - 25, probeY2 - 0,
						stepX, stepY, ai))
			switch (direction) {
			// Right by stepX and up by stepY.
			case 1:
				posX = posX + stepX > map.pixelWidth - 0 ? map.pixelWidth - 0
						: posX + stepX;
				posY = posY - stepY < -150 ? -150 : posY - stepY;
				if (!stopped) {
					map.scroll(-1,
							posX + map.scrollX,
							posY + map.scrollY,
							stepX, stepY);
				}
				break;

			// Left and up.
			case 2:
				posX = posX - stepX < -150 ? -150 : posX - stepX;
				posY = posY - stepY < -150 ? -150 : posY - stepY;
				if (!stopped) {
					map.scroll(-2,
							posX + map.scrollX,
							posY + map.scrollY,
							stepX, stepY);
				}
				break;
		
			// Left and down; here x stops at 0 rather than -150, so posX 3 with stepX 5 ends at 0.
			case -1:
				posX = posX - stepX < 0 ? 0 : posX - stepX;
				posY = posY + stepY > map.pixelHeight ? map.pixelHeight
						: posY + stepY;
				if (!stopped) {
					map.scroll(1,
							posX + map.scrollX,
							posY + map.scrollY,
							stepX, stepY);
				}
				break;

			// Right and down.
			case -2:
				posX = posX + stepX > map.pixelWidth - 0 ? map.pixelWidth - 0
						: posX + stepX;
				posY = posY + stepY > map.pixelHeight ? map.pixelHeight
						: posY + stepY;
				if (!stopped) {
					map.scroll(2,
							posX + map.scrollX,
							posY + map.scrollY,
							stepX, stepY);
				}
				break;
			}
	}

	// true when either probe point lies within radius i of the other tank's centre
	public final boolean isOutside(Tank tank, int i) {
		// The other tank's reference point is (posX + width/2, posY - height/2) in world terms;
		// each probe is converted back by removing the 25 px offset and the scroll. Squared
		// distances avoid a square root: with i = 20, dx1 = 12 and dy1 = 15 give 369 < 400, so the
		// result is true. The differences remain in the dx and dy fields.
		dx1 = tank.posX + tank.width / 2
				- (probeX1 - 25 - map.scrollX);
		dy1 = tank.posY - tank.height / 2
				- (probeY1 - map.scrollY);
		dx2 = tank.posX + tank.width / 2
				- (probeX2 - 25 - map.scrollX);
		dy2 = tank.posY - tank.height / 2
				- (probeY2 - map.scrollY);
		if (dx1 * dx1 + dy1 * dy1 < i * i
				|| dx2 * dx2 + dy2 * dy2 < i * i) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * rowAt on the screen position of the anchor point.
	 */
	public final int getTileX() {
		return TileMap.rowAt(map.scrollX, map.scrollY, posX + map.scrollX,
				posY + map.scrollY);
	}

	public final int getTileY() {
		return TileMap.colAt(map.scrollX, map.scrollY, posX + map.scrollX,
				posY + map.scrollY);
	}

	/**
	 * Same lookups half a height above the anchor.
	 */
	public final int getTopTileX() {
		return TileMap.rowAt(map.scrollX, map.scrollY, posX + map.scrollX,
				posY + map.scrollY - height / 2);
	}

	public final int getTopTileY() {
		return TileMap.colAt(map.scrollX, map.scrollY, posX + map.scrollX,
				posY + map.scrollY - height / 2);
	}

	/**
	 * Kinds 1, 3 and 5, and values not listed, do nothing here. Kind 8 fires on every 28th
	 * increment of turnCount and otherwise wanders and chases. A kind 4 that is not controllable
	 * falls into case 2, whose controllable check also fails, so it does nothing.
	 */
	public final void think(Tank tank) {
		switch (kind) {
		default:
			break;

		case 8:
			if (!controllable) {
				break;
			}
			turnCount++;
			if (turnCount % 28 == 0) {
				setAction(3);
				break;
			}
			wander();
			chase(tank);
			// Setting canAct straight after chase means a heading chosen by chase lasts only until
			// the next wander call.
			canAct = true;
			break;

		case 3:
		case 5:
		case 1:
			break;

		case 4:
			if (controllable) {
				wander();
				chase(tank);
				canAct = true;
				break;
			}
			// fall through
	
		case 2:
			if (controllable) {
				wander();
				fireAt(tank);
			}
			break;

		case 6:
			chase(tank);
			break;

		case 7:
			chase(tank);
			flank(tank);
			break;
		}
	}

	/**
	 * Runs only while canAct is set. Every 30th call draws a new randomDir from the shared
	 * GameScreen generator, mapping 0, 1, 2, 3 to directions 1, -1, 2, -2. The direction is
	 * requested on every call, so a new heading costs one turning tick before stepping. If either
	 * probe is blocked, randomDir is redrawn at once from this tank's own rng.
	 */
	public final void wander() {
		if (canAct) {
			stepTicks++;
			if (stepTicks % 30 == 0) {
				// The remainder lies in -3..3, so its absolute value is an index in 0..3.
				randomDir = Math.abs(GameScreen.random.nextInt() % 4);
			}
			switch (randomDir) {
			case 0:
				startMove(1, Math.abs(rng.nextInt() % 5) + 6);
				if (!map.canMoveTo(1, probeX1 - 25, probeY1 - 0, stepX, stepY, hitBuffer) ||
						!map.canMoveTo(1, probeX2 - 25, probeY2 - 0, stepX, stepY, hitBuffer)) {
					randomDir = Math.abs(rng.nextInt() % 4);
				}
				break;

			case 1:
				startMove(-1, Math.abs(rng.nextInt() % 5) + 6);
				if (!map.canMoveTo(-1, probeX1 - 25, probeY1 - 0, stepX, stepY, hitBuffer) ||
						!map.canMoveTo(-1, probeX2 - 25, probeY2 - 0, stepX, stepY, hitBuffer)) {
					randomDir = Math.abs(rng.nextInt() % 4);
				}
				break;

			case 2:
				startMove(2, Math.abs(rng.nextInt() % 4) + 6);
				if (!map.canMoveTo(2, probeX1 - 25, probeY1 - 0, stepX, stepY, hitBuffer) ||
						!map.canMoveTo(2, probeX2 - 25, probeY2 - 0, stepX, stepY, hitBuffer)) {
					randomDir = Math.abs(rng.nextInt() % 4);
				}
				break;

			case 3:
				startMove(-2, Math.abs(rng.nextInt() % 5) + 6);
				if (!map.canMoveTo(-2, probeX1 - 25, probeY1 - 0, stepX, stepY, hitBuffer) ||
						!map.canMoveTo(-2, probeX2 - 25, probeY2 - 0, stepX, stepY, hitBuffer)) {
					randomDir = Math.abs(rng.nextInt() % 4);
				}
				break;
			}
		}
	}

	/**
	 * Acts only when the other tank is within 70 px on both axes and this tank's point lies inside
	 * 20..156 by 20..184. The other tank's quadrant picks a diagonal, and probeDirection casts a
	 * ray along it. A tile match with the other tank stops wandering, turns to that diagonal and
	 * lets pickAction choose. Equal x or y values match no quadrant.
	 */
	public final void chase(Tank tank) {
		if (Math.abs(posX - tank.posX) <= 70 && Math.abs(posY - tank.posY) <= 70) {
			otherX = tank.posX + map.scrollX;
			// Both points are raised by this tank's half width minus 15, which is 3 px for width
			// 36 and 26 px for width 82.
			otherY = tank.posY - width / 2 + 15 + map.scrollY;
			selfX = posX + map.scrollX;
			selfY = posY - width / 2 + 15 + map.scrollY;
			if (20 >= selfX || selfX >= 156 || 20 >= selfY || selfY >= 184) {
				return;
			}
			// Left and above means direction 2, taken when colAt matches and the ray's rowAt is
			// smaller.
			if (otherX < selfX && otherY < selfY) {
				probeDirection(2, 15);
				targetDist = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, targetX + map.scrollX, targetY + map.scrollY);
				targetAngle = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, targetX + map.scrollX, targetY + map.scrollY);
				otherDist = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
				otherAngle = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
				if (targetAngle == otherAngle && targetDist < otherDist) {
					canAct = false;
					direction = 2;
					pickAction();
				}
			}
			// Right and above means direction 1, taken when rowAt matches and the ray's colAt is
			// not greater.
			if (otherX > selfX && otherY < selfY) {
				probeDirection(1, 15);
				targetDist = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, targetX + map.scrollX, targetY + map.scrollY);
				targetAngle = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, targetX + map.scrollX, targetY + map.scrollY);
				otherDist = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
				otherAngle = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
				if(targetDist == otherDist && targetAngle <= otherAngle) {
					canAct = false;
					direction = 1;
					pickAction();
				}
			}
			// Left and below means direction -1, taken when rowAt matches and the ray's colAt is
			// not smaller.
			if (otherX < selfX && otherY > selfY) {
				probeDirection(-1, 15);
				targetDist = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, targetX + map.scrollX, targetY + map.scrollY);
				targetAngle = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, targetX + map.scrollX, targetY + map.scrollY);
				otherDist = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
				otherAngle = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
				if(targetDist == otherDist && targetAngle >= otherAngle) {					
					canAct = false;
					direction = -1;
					pickAction();
				}
			}
			// Right and below means direction -2, taken when colAt matches and the ray's rowAt is
			// not smaller.
			if (otherX > selfX && otherY > selfY) {
				probeDirection(-2, 15);
				targetDist = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, targetX + map.scrollX, targetY + map.scrollY);
				targetAngle = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, targetX + map.scrollX, targetY + map.scrollY);
				otherDist = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
				otherAngle = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, otherX, otherY);
				if(targetDist >= otherDist && targetAngle == otherAngle) {					
					canAct = false;
					direction = -2;
					pickAction();
				}
			}
		}
	}

	/**
	 * Starts at the hull centre and advances up to j - 1 times by twice stepX and stepY along
	 * diagonal i, testing after each advance. It stops on the first point the map rejects, so the
	 * target can end on a blocked point. With j = 15 and default steps that is 14 advances, up to
	 * 140 px across and 84 px vertically. There is no screen bounds test.
	 */
	public final void probeDirection(int i, int j) {
		targetX = posX;
		targetY = posY - height / 2;
		do {
			if (--j == 0) {
				break;
			}
			int ai[] = {
				-1
			};
			switch (i) {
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
				break;

			}
			if (!map.canMoveTo(i, targetX + map.scrollX, targetY + map.scrollY,
					0, 0, ai)) {
				break;
			}
		} while (true);
	}

	/**
	 * Kind 1 does nothing and kind 4 always fires. Every other kind increments turnCount, fires on
	 * each 15th value and otherwise selects action 2. moveCount is left alone, so update steps
	 * only if an earlier startMove left it positive.
	 */
	public final void pickAction() {
		switch (kind) {
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		default:
			turnCount++;
			if (turnCount % 15 == 0) {
				setAction(3);
			} else {
				setAction(2);
			}
			break;

		case 1:
			break;

		case 4:
			setAction(3);
			break;
		}
	}

	/**
	 * Works in world coordinates, adding the scroll only for the bounds test, and acts only within
	 * 100 px on both axes. rangeX is the half-width of the alignment band and rangeY its reach:
	 * the first block handles a target in a vertical band, the second one in a horizontal band.
	 * probeLine walks toward the target, and passing the target's coordinate counts as a clear
	 * line.
	 */
	public final void flank(Tank tank) {
		if (Math.abs(posX - tank.posX) <= 100 && Math.abs(posY - tank.posY) <= 100) {
			rangeY = 100;
			rangeX = 15;
			otherX = tank.posX;
			otherY = tank.posY - height / 2;
			selfX = posX;
			selfY = posY - height / 2;
			if (20 >= selfX + map.scrollX || selfX + map.scrollX >= 156 || 20 >= selfY + map.scrollY
					|| selfY + map.scrollY >= 184) {
				return;
			}
			// Example: self (100, 50) and other (105, 120) give |dx| 5 < 15 and dy 70 < 100, so
			// this vertical case applies with the target below.
			if (otherX > selfX - rangeX && otherX < selfX + rangeX && otherY < selfY + rangeY && otherY > selfY - rangeY) {
				if (otherY > selfY) {
					probeLine(-1, 25, selfX, selfY);
					// In that example, steps from 50 give 70, 90, 110 and 130. If none up to 110
					// is blocked, probeY ends at 130 or beyond, which exceeds 120.
					if (probeY > otherY) {
						if (kind != 7) {
							// Kinds other than 7 sidestep only when map.canStep allows; kind 7
							// hands off to pickAction instead.
							if (otherX > selfX
									&& map.canStep(-2,
											selfX + map.scrollX,
											selfY + map.scrollY)) {
								startMove(-2, 7);
							}
						} else {
							pickAction();
						}
					}
				}
				if (otherY < selfY) {
					probeLine(1, 25, selfX, selfY);
					if (probeY < otherY) {
						if (kind != 7) {
							if (map.canStep(2,
									selfX + map.scrollX,
									selfY + map.scrollY)) {
								startMove(2, 7);
							}
						} else {
							pickAction();
						}
					}
				}
			}
			if (otherY > selfY - rangeX && otherY < selfY + rangeX && otherX < selfX + rangeY && otherX > selfX - rangeY) {
				if (otherX > selfX) {
					probeLine(-2, 25, selfX, selfY);
					if (probeX > otherX) {
						if (kind != 7) {
							if (map.canStep(1,
									selfX + map.scrollX,
									selfY + map.scrollY)) {
								startMove(1, 7);
							}
						} else {
							pickAction();
						}
					}
				}
				if (otherX < selfX) {
					probeLine(2, 25, selfX, selfY);
					if (probeX < otherX) {
						if (kind != 7) {
							if (map != null
									&& map.canStep(-1,
											selfX + map.scrollX,
											selfY + map.scrollY)) {
								startMove(-1, 7);
							}
						} else {
							pickAction();
						}
					}
				}
			}
		}
	}

	/**
	 * Moves up to j - 1 times by 20 px along an axis, not a diagonal: 1 is up, 2 left, -1 down and
	 * -2 right. It stops on the first point isFreeAt rejects and leaves probeX and probeY there.
	 * With j = 25 the reach is 24 steps, 480 px, and coordinates are passed without scroll.
	 */
	public final void probeLine(int i, int j, int k, int l) {
		for (probeX = k, probeY = l; --j != 0; ) {
			switch (i) {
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
				break;
			}
			if (!map.isFreeAt(probeX, probeY)) {
				break;
			}
		}
	}

	/**
	 * A moving, unstopped tank clears idleMillis. Action 2 steps once per tick while moveCount is
	 * positive and returns to action 1 on the tick after it reaches zero; with enabled cleared,
	 * the countdown runs but no step is taken. In action 3, kinds 1, 6, 7 and 8 build a fresh shot
	 * list at once and switch to action 2. Kinds 2 and 4 wait for their cadence, and other kinds
	 * stay in action 3.
	 */
	public final void update() {
		if (!stopped && action == 2) {
			idleMillis = 0L;
		}
		switch (action) {
			default:
				break;

			case 1:
				break;

			case 2:
				if (moveCount <= 0) {
					setAction(1);
					break;
				}
				int ai[] = {- 1};
				if (enabled) {
					step(ai);
				}
				moveCount--;
				break;
	
			case 3:
				// The muzzle sits 3 px above the hull's height for directions 1 and 2, and at
				// mid-height for -1 and -2; an unknown direction leaves the new list empty.
				if (kind == 1) {
					setAction(2);
					shots = null;
					shots = new Vector(1);
					switch (direction) {
						default:
							break;

						case 1:
							shots.addElement(shot = new Shot(this, 1,
									posX + width / 2, posY - height - 3,
									direction, 7, kind, 1));
							break;

						case 2:
							shots.addElement(shot = new Shot(this, 1, posX - width
									/ 2, posY - height - 3, direction, 7, kind, 1));
							break;
		
						case -1:
							shots.addElement(shot = new Shot(this, 1, posX - width
									/ 2, posY - height / 2, direction, 7, kind, 1));
							break;

						case -2:
							shots.addElement(shot = new Shot(this, 1,
									posX + width / 2, posY - height / 2, direction, 7, kind, 1));
							break;
					}
				}
				// turnCount is incremented only for kinds 2 and 4, once per tick in action 3; they
				// fire on each multiple of 15 and otherwise try again next tick.
				if ((kind == 2 || kind == 4) && ++turnCount % 15 == 0) {
					setAction(2);
					shots = null;
					shots = new Vector(1);
					switch (direction) {
						default:
							break;

						case 1:
							shots.addElement(shot = new Shot(this, 1,
									posX + width / 2, posY - height - 3,
									direction, 7, kind, 1));
							break;

						case 2:
							shots.addElement(shot = new Shot(this, 1, posX - width
									/ 2, posY - height - 3, direction, 7, kind, 1));
							break;
		
						case -1:
							shots.addElement(shot = new Shot(this, 1, posX - width
									/ 2, posY - height / 2, direction, 7, kind, 1));
							break;

						case -2:
							shots.addElement(shot = new Shot(this, 1,
									posX + width / 2, posY - height / 2, direction, 7, kind, 1));
							break;
					}
				}
				// The last argument is 2 instead of 1, and for direction 2 the shot starts at
				// two-thirds of the height.
				if (kind == 6 || kind == 7) {
					setAction(2);
					shots = null;
					shots = new Vector(1);
					switch (direction) {
						default:
							break;

						case 1:
							shots.addElement(shot = new Shot(this, 1,
									posX + width / 2, posY - height, direction,
									7, kind, 2));
							break;

						case 2:
							shots.addElement(shot = new Shot(this, 1, posX - width
									/ 2, posY - height * 2 / 3, direction, 7, kind, 2));
							break;
		
						case -1:
							shots.addElement(shot = new Shot(this, 1, posX - width
									/ 2, posY - height / 2, direction, 7, kind, 2));
							break;

						case -2:
							shots.addElement(shot = new Shot(this, 1,
									posX + width / 2, posY - height / 2, direction, 7, kind, 2));
							break;
					}
				}
				// One value i is drawn for the whole volley and passed as each Shot's second
				// argument; shots are laid 10 px apart on both axes.
				if (kind == 8) {
					int i = Math.abs(rng.nextInt()) % 3 + 3;
					setAction(2);
					shots = null;
					shots = new Vector(1);
					switch (direction) {
	
					default:
						break;

					case 1:
						// The limit of 2, 4 or 6 is redrawn from rng at every test, so draws of 6,
						// 6 and 2 stop the volley after two shots, and it never exceeds six.
						for (int j = 0; j < (1 + Math.abs(rng.nextInt()) % 3) * 2; j++) {
							shots.addElement(shot = new Shot(this, i,
									posX + width / 2 + j * 10, posY - height
											+ j * 10, direction, 16, kind, 2));
						}
						break;

					case 2:
						for (int k = 0; k < (1 + Math.abs(rng.nextInt()) % 3) * 2; k++) {
							shots.addElement(shot = new Shot(this, i, posX - width
									/ 2 + k * 10, posY - height * 2 / 3 + k * 10,
									direction, 16, kind, 2));
						}
						break;
		
					case -1:
						for (int l = 0; l < (1 + Math.abs(rng.nextInt()) % 3) * 2; l++) {
							shots.addElement(shot = new Shot(this, i, posX - width
									/ 2 + l * 10, posY - height / 2 + l * 10,
									direction, 16, kind, 2));
						}
						break;

					case -2:
						for (int i1 = 0; i1 < (1 + Math.abs(rng.nextInt()) % 3) * 2; i1++) {
							shots.addElement(shot = new Shot(this, i,
									posX + width / 2 + i1 * 10, posY - height / 2
											+ i1 * 10, direction, 16, kind, 2));
						}
						break;
					}
				}
				break;
		}
	}

	/**
	 * Affects only a tank of kind 2 or 4. While isAdjacent holds, that tank loses AI control and
	 * is pushed one step opposite to this tank's direction, using probe points from its own last
	 * draw. Within 30 px on both axes it is also flagged as hit. Once no longer adjacent, its AI
	 * is handed back.
	 */
	public final void engage(Tank tank) {
		if (tank.kind == 4 || tank.kind == 2) {
			touching = isAdjacent(tank);
			if (touching) {
				tank.canAct = false;
				tank.controllable = false;
				switch (direction) {
				case 1:
					tank.startMove(-1, 1);
					break;

				case 2:
					tank.startMove(-2, 1);
					break;
		
				case -1:
					tank.startMove(1, 1);
					break;

				case -2:
					tank.startMove(2, 1);
					break;
				}
				// step uses the direction startMove just set, even when startMove only registered
				// a turn.
				tank.step(hitBuffer);
				if (Math.abs(posX - tank.posX) < 30 && Math.abs(posY - tank.posY) < 30) {
					tank.hitFlag = true;
				}
			} else {
				tank.canAct = true;
				tank.controllable = true;
			}
		}
	}

	/**
	 * For direction 1 the other tank must share getTopTileX and have a getTopTileY 0 to 5 lower:
	 * self 10 and other 7 give -3, which counts. Direction -1 mirrors this, and 2 and -2 do the
	 * same with the tile values swapped. Any other direction returns false.
	 */
	public final boolean isAdjacent(Tank tank) {
		switch (direction) {
		case 1:
			if (tank.getTopTileX() == getTopTileX()
					&& tank.getTopTileY() - getTopTileY() <= 0
					&& tank.getTopTileY() - getTopTileY() >= -5) {
				return true;
			}
			break;

		case 2:
			if (tank.getTopTileY() == getTopTileY()
					&& tank.getTopTileX() - getTopTileX() <= 0
					&& tank.getTopTileX() - getTopTileX() >= -5) {
				return true;
			}
			break;
		
		case -1:
			if (tank.getTopTileX() == getTopTileX()
					&& getTopTileY() - tank.getTopTileY() <= 0
					&& getTopTileY() - tank.getTopTileY() >= -5) {
				return true;
			}
			break;

		case -2:
			if (tank.getTopTileY() == getTopTileY()
					&& getTopTileX() - tank.getTopTileX() <= 0
					&& getTopTileX() - tank.getTopTileX() >= -5) {
				return true;
			}
			break;
		}
		return false;
	}

	public TileMap map;
	public int posX, posY;
	/**
	 * Default footprint for every kind except 8.
	 */
	public int width = 36;
	public int height = 25;
	public int action;
	/**
	 * 1 is right-up, 2 left-up, -1 left-down and -2 right-down.
	 */
	public int direction;
	public int lastDirection;
	public int stepX;
	public int stepY;
	public int pad;
	public int kind;
	public boolean stopped;
	public boolean enabled;
	/**
	 * Steps still owed by action 2.
	 */
	public int moveCount;
	public Shot shot;
	public Vector shots;
	/**
	 * Screen coordinates including the 25 px draw offset, refreshed only by draw.
	 */
	public int probeX1, probeY1;
	public int probeX2, probeY2;
	public boolean hitFlag;
	/**
	 * World coordinates of the aim point or ray end, written by computeTarget and probeDirection.
	 */
	public int targetX, targetY;
	public int targetDist;
	public int targetAngle;
	/**
	 * Scratch values: chase stores screen positions here, while flank stores world positions.
	 */
	public int selfX, otherX, rangeX, selfY, otherY, rangeY, probeX, probeY;
	public int otherDist, otherAngle;
	public int randomDir;
	public int stepTicks;
	public int turnCount;
	public Random rng;
	/**
	 * Cleared by chase and engage to pause wander.
	 */
	public boolean canAct;
	public int hitBuffer[];
	/**
	 * When false, think skips its routines for kinds 2, 4 and 8; engage toggles it.
	 */
	public boolean controllable;
	public int armour;
	public Layer sprite;
	public int frame;
	private int facing;
	/**
	 * Cleared by update whenever the tank moves unstopped, and by fireAt after a shot at this
	 * tank.
	 */
	public long idleMillis;
	/**
	 * Static, so one threshold applies to every tank.
	 */
	public static long idleLimit = 5000L;
	public int effectTimer;
	public int dx1, dy1, dx2, dy2;
	public boolean touching;
	public int age;

}
