/*
 * A screen item drawn either as a region of an image sheet or as a copied Animation, skipped when
 * it lies off the 176×208 screen. anchorMode -1 puts a sheet region in map space by adding the
 * scroll; any other value draws it at x, y directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Prop {

    public int x, y;
    public int width, height;
    public int frameIndex;
    public int imageCell;
    public int anchorMode = 0;
    private Image sheet = null;
    private Animation child = null;

    /**
     * imgCell and frameIdx fill the source x and y slots of drawImageRegion.
     */
    public Prop(Image img, int imgCell, int frameIdx,
                int w, int h, int x, int y, int anchor) {
        this.x = x; this.y = y;
        this.width = w; this.height = h;
        sheet = img;
        imageCell = imgCell;
        frameIndex = frameIdx;
        anchorMode = anchor;
    }

    public Prop(Animation anim, int x, int y, int w, int h) {
        child = anim.copyAndCount();
        this.x = x; this.y = y;
        this.width = w; this.height = h;
    }

    public final void paint(Graphics g) {
        if (sheet != null) {
            // The culling test leaves a margin of width and height on each side. For example, a
            // region of width 20 at x -15 still draws.
            if (anchorMode == -1) {
                // offset by map scroll
                if (TileMap.scrollX + x + width > 0 && TileMap.scrollX + x - width < 176
                        && TileMap.scrollY + y + height > 0 && TileMap.scrollY + y - height < 208) {
                    GameScreen.drawImageRegion(sheet, imageCell, frameIndex, width, height,
                            TileMap.scrollX + x, TileMap.scrollY + y, 0);
                }
            } else {
                // screen-space prop
                if (x + width > 0 && x - width < 176 && y + height > 0 && y - height < 208) {
                    GameScreen.drawImageRegion(sheet, imageCell, frameIndex, width, height, x, y, 0);
                }
            }
        }

        // The animation draws only when its point lies strictly inside the screen, so an x or y of
        // 0 hides it.
        if (child != null && x > 0 && x < 176 && y > 0 && y < 208) {
            child.drawAt(x, y, g);
        }
    }

    public final int getBottom() {
        return y + height;
    }
}
