/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. drawImage draws the
 * whole image mirrored (8192 horizontally, 16384 vertically) or turned half round (180) through
 * MIDP's Graphics.drawRegion, within the clip the caller has set.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		if (manipulation == 8192) {
			transform = Sprite.TRANS_MIRROR;
		} else if (manipulation == 16384) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else if (manipulation == 180) {
			transform = Sprite.TRANS_ROT180;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
