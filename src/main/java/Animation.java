/*
 * Loads a sprite animation from a binary stream, then plays it and draws it with Nokia
 * DirectGraphics flips. The data has three levels. Source rectangles are cut from loaded images.
 * Composed frames are built from cells, and each cell places one rectangle. Sequences are lists of
 * timed steps, and each step shows one composed frame at an offset with flip bits. A caller picks
 * a sequence with play, calls advance once per tick to move seqIndex, frameIndex and frameTick,
 * and calls drawAt to render the current step. Copies share the loaded arrays but keep their own
 * playback fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
    /**
     * Per source rectangle: x, y, width and height inside its image; the width and height also
     * size the clip of each drawn cell.
     */
    private short[][]   frameRects;
    /**
     * Per composed frame, per cell: image index into ResourceLoader.images, rectangle index into
     * frameRects, flip bits, and x and y within the frame.
     */
    private short[][][] frameCells;
    /**
     * Two values per composed frame, which drawFrame uses as the width and height to mirror around
     * when a flip bit is set.
     */
    private short[][]   cellPos;
    /**
     * Per sequence, per step: x and y already shifted by the constructor's origin, duration in
     * ticks, flip bits, and composed frame index.
     */
    private short[][][] frames;
    private int[]       order;
    /**
     * Flip bits per sequence, XORed with each step's own flip bits when drawing.
     */
    private short[]     flags;
    private int         offsetX;
    private int         offsetY;
    /**
     * drawSequenceAt and play also set this, so it is shared playback state rather than only a
     * read-out.
     */
    public int          seqIndex             = 0;
    private int         frameTick;
    /**
     * Current step within frames[seqIndex]; frameTick counts the ticks already spent on that step.
     */
    private int         frameIndex;
    public static int   LOOP_MODE            = 2;
    public static int   ONCE_MODE            = 3;
    /**
     * Passes still to play. A value of 0 stops advance, and the -1 set by both constructors only
     * moves further from 0 when decremented.
     */
    private int         repeatsLeft          = -1;
    private int         playMode             = LOOP_MODE;
    /**
     * Set only by advance in ONCE_MODE; while true, drawAt and drawSequenceAt draw nothing.
     */
    private boolean     finished             = false;

    public Animation()
    {
        this.repeatsLeft = -1;
    }

    /**
     * Rows of imageMap pair a stored image id at [0] with an index into ResourceLoader.images at
     * [1]. originX and originY are subtracted from every step offset, so steps are stored relative
     * to that origin.
     */
    public Animation(byte[][] imageMap, InputStream in, int originX, int originY, int offsetX, int offsetY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        byte[] buffer = new byte[16];
        // Source rectangles inside the images
        short count = ResourceLoader.readShort(in);
        this.frameRects = new short[count][];
        int i;
        for (i = 0; i < count; ++i)
        {
            this.frameRects[i] = new short[4];
            this.frameRects[i][0] = ResourceLoader.readShort(in);
            this.frameRects[i][1] = ResourceLoader.readShort(in);
            this.frameRects[i][2] = ResourceLoader.readShort(in);
            this.frameRects[i][3] = ResourceLoader.readShort(in);
        }

        // Composed frames: image, rectangle, flip, x, y per cell
        count = ResourceLoader.readShort(in);
        this.frameCells = new short[count][][];
        this.cellPos = new short[count][];
        for (i = 0; i < count; ++i)
        {
            int cellCount = ResourceLoader.readShort(in);
            this.cellPos[i] = new short[2];
            this.cellPos[i][0] = ResourceLoader.readShort(in);
            this.cellPos[i][1] = ResourceLoader.readShort(in);
            this.frameCells[i] = new short[cellCount][];
            for (int j = 0; j < cellCount; ++j)
            {
                this.frameCells[i][j] = new short[5];
                try
                {
                    // Each cell starts with two raw bytes, and only the second is used, as the
                    // stored image id.
                    new DataInputStream(in).readFully(buffer, 0, 2);
                }
                catch (Exception e)
                {
                }
                // A cell whose id has no matching imageMap row falls back to image index 0.
                byte imageId = 0;
                // Translate the stored image id through the map
                for (int k = 0; k < imageMap.length; ++k)
                    if (imageMap[k][0] == buffer[1])
                    {
                        imageId = imageMap[k][1];
                        break;
                    }

                // The & 255 keeps the byte unsigned, so mapped ids 128 to 255 give indexes 128 to
                // 255 instead of negative ones.
                this.frameCells[i][j][0] = (short) (imageId & 255);
                this.frameCells[i][j][1] = ResourceLoader.readShort(in);
                // Only the two low flip bits are kept, so the XORs in drawFrame always give a
                // transform from 0 to 3.
                this.frameCells[i][j][2] = (short) (ResourceLoader.readShort(in) & 3);
                this.frameCells[i][j][3] = ResourceLoader.readShort(in);
                this.frameCells[i][j][4] = ResourceLoader.readShort(in);
            }
        }

        // Sequences: x, y, duration, flip, composed frame per step
        count = ResourceLoader.readShort(in);
        this.frames = new short[count][][];
        this.order = new int[count];
        this.flags = new short[count];
        for (i = 0; i < count; ++i)
        {
            // order starts as the identity mapping, one entry per sequence.
            this.order[i] = i;
            short stepCount = ResourceLoader.readShort(in);
            // Per-sequence flip bits, masked to the same two bits as the step flips.
            this.flags[i] = (short) (ResourceLoader.readShort(in) & 3);
            this.frames[i] = new short[stepCount][];
            for (int j = 0; j < stepCount; ++j)
            {
                this.frames[i][j] = new short[5];
                this.frames[i][j][0] = (short) (ResourceLoader.readShort(in) - originX);
                this.frames[i][j][1] = (short) (ResourceLoader.readShort(in) - originY);
                this.frames[i][j][2] = ResourceLoader.readShort(in);
                this.frames[i][j][3] = (short) (ResourceLoader.readShort(in) & 3);
                this.frames[i][j][4] = ResourceLoader.readShort(in);
            }
        }

        this.repeatsLeft = -1;
    }

    /**
     * The frameIndex parameter is the composed frame to draw, while this.frameIndex still selects
     * the current step whose offset and flips apply. Bit 1 of the transform mirrors horizontally
     * and bit 2 mirrors vertically. The nested switches fall through, so exactly one of cases 0 to
     * 3 adjusts the origin, and the cell loop then runs for every transform.
     */
    private void drawFrame(int x, int y, int frameIndex, Graphics g, int flipFlags)
    {
        DirectGraphics g2d = DirectUtils.getDirectGraphics(g);
        int transform;
        // The sequence flip and the step flip combine by XOR, so flipping both cancels out.
        switch (transform = flipFlags ^ this.frames[this.seqIndex][this.frameIndex][3])
        {
            case 0 :
                x += this.frames[this.seqIndex][this.frameIndex][0];
                y += this.frames[this.seqIndex][this.frameIndex][1];
            default :
                switch (transform)
                {
                    case 1 :
                        // When mirrored horizontally, the origin moves left by the frame width
                        // plus the step offset. For example, x 100, width 40 and offset 5 give an
                        // origin of 55.
                        x = x - this.cellPos[this.frames[this.seqIndex][this.frameIndex][4]][0] - this.frames[this.seqIndex][this.frameIndex][0];
                        y += this.frames[this.seqIndex][this.frameIndex][1];
                    default :
                        switch (transform)
                        {
                            case 2 :
                                x += this.frames[this.seqIndex][this.frameIndex][0];
                                // The vertical mirror works the same way: the step offset and the
                                // frame height are both subtracted.
                                y = y - this.frames[this.seqIndex][this.frameIndex][1] - this.cellPos[this.frames[this.seqIndex][this.frameIndex][4]][1];
                            default :
                                switch (transform)
                                {
                                    case 3 :
                                        x = x - this.cellPos[this.frames[this.seqIndex][this.frameIndex][4]][0] - this.frames[this.seqIndex][this.frameIndex][0];
                                        y = y - this.frames[this.seqIndex][this.frameIndex][1] - this.cellPos[this.frames[this.seqIndex][this.frameIndex][4]][1];
                                }

                                for (int cell = 0; cell < this.frameCells[frameIndex].length; ++cell)
                                {
                                    int cellX = 0;
                                    int cellY = 0;
                                    switch (transform)
                                    {
                                        case 0 :
                                            cellX = x + this.frameCells[frameIndex][cell][3];
                                            cellY = y + this.frameCells[frameIndex][cell][4];
                                        default :
                                            switch (transform)
                                            {
                                                case 1 :
                                                    // Each cell is reflected inside the frame. With
                                                    // origin 55, frame width 40, cell x 3 and rectangle
                                                    // width 10, cellX is 82. This matches the unflipped
                                                    // span 108 to 118 mirrored about x 100.
                                                    cellX = x + this.cellPos[frameIndex][0] - this.frameCells[frameIndex][cell][3] - this.frameRects[this.frameCells[frameIndex][cell][1]][2];
                                                    cellY = y + this.frameCells[frameIndex][cell][4];
                                                default :
                                                    switch (transform)
                                                    {
                                                        case 2 :
                                                            cellX = x + this.frameCells[frameIndex][cell][3];
                                                            // Vertical reflection of the cell uses the frame
                                                            // height, the cell y and the rectangle height in the
                                                            // same way.
                                                            cellY = y + this.cellPos[frameIndex][1] - this.frameCells[frameIndex][cell][4] - this.frameRects[this.frameCells[frameIndex][cell][1]][3];
                                                        default :
                                                            switch (transform)
                                                            {
                                                                case 3 :
                                                                    cellX = x + this.cellPos[frameIndex][0] - this.frameCells[frameIndex][cell][3] - this.frameRects[this.frameCells[frameIndex][cell][1]][2];
                                                                    cellY = y + this.cellPos[frameIndex][1] - this.frameCells[frameIndex][cell][4] - this.frameRects[this.frameCells[frameIndex][cell][1]][3];
                                                            }

                                                            // The cell's image index was stored already
                                                            // translated through imageMap by the constructor.
                                                            Image image = (Image) ResourceLoader.images.elementAt(this.frameCells[frameIndex][cell][0]);
                                                            // The cell's own flip bits combine with the frame
                                                            // transform to choose the image drawing call.
                                                            switch (transform ^ this.frameCells[frameIndex][cell][2])
                                                            {
                                                                case 0 :
                                                                    // The clip confines drawing to the cell's rectangle.
                                                                    // The image is shifted so that the rectangle's
                                                                    // top-left corner lands on cellX, cellY, and anchor
                                                                    // 20 is TOP|LEFT.
                                                                    g.setClip(cellX, cellY, this.frameRects[this.frameCells[frameIndex][cell][1]][2], this.frameRects[this.frameCells[frameIndex][cell][1]][3]);
                                                                    g.drawImage(image, cellX - this.frameRects[this.frameCells[frameIndex][cell][1]][0], cellY
                                                                            - this.frameRects[this.frameCells[frameIndex][cell][1]][1], 20);
                                                                    break;
                                                                case 1 :
                                                                    g.setClip(cellX, cellY, this.frameRects[this.frameCells[frameIndex][cell][1]][2], this.frameRects[this.frameCells[frameIndex][cell][1]][3]);
                                                                    // With the whole image mirrored, the rectangle's
                                                                    // left edge sits at image width minus rectangle x
                                                                    // minus rectangle width. For example, an image 64
                                                                    // wide with rectangle x 8 and width 16 gives 40. The
                                                                    // value 8192 is FLIP_HORIZONTAL.
                                                                    g2d.drawImage(image, cellX - (image.getWidth() - this.frameRects[this.frameCells[frameIndex][cell][1]][0] - this.frameRects[this.frameCells[frameIndex][cell][1]][2]),
                                                                            cellY - this.frameRects[this.frameCells[frameIndex][cell][1]][1], 20, 8192);
                                                                    break;
                                                                case 2 :
                                                                    g.setClip(cellX, cellY, this.frameRects[this.frameCells[frameIndex][cell][1]][2], this.frameRects[this.frameCells[frameIndex][cell][1]][3]);
                                                                    // The value 16384 is FLIP_VERTICAL, and the
                                                                    // rectangle's top moves to image height minus
                                                                    // rectangle y minus rectangle height.
                                                                    g2d.drawImage(image, cellX - this.frameRects[this.frameCells[frameIndex][cell][1]][0], cellY
                                                                            - (image.getHeight() - this.frameRects[this.frameCells[frameIndex][cell][1]][1] - this.frameRects[this.frameCells[frameIndex][cell][1]][3]), 20, 16384);
                                                                    break;
                                                                case 3 :
                                                                    g.setClip(cellX, cellY, this.frameRects[this.frameCells[frameIndex][cell][1]][2], this.frameRects[this.frameCells[frameIndex][cell][1]][3]);
                                                                    // A 180-degree rotation equals both flips, so both
                                                                    // axes use the mirrored rectangle position.
                                                                    g2d.drawImage(image, cellX - (image.getWidth() - this.frameRects[this.frameCells[frameIndex][cell][1]][0] - this.frameRects[this.frameCells[frameIndex][cell][1]][2]),
                                                                            cellY - (image.getHeight() - this.frameRects[this.frameCells[frameIndex][cell][1]][1] - this.frameRects[this.frameCells[frameIndex][cell][1]][3]), 20,
                                                                            180);
                                                                    break;
                                                            }
                                                    }
                                            }
                                    }
                                }
                        }
                }
        }
    }

    public final void drawAt(int x, int y, Graphics g)
    {
        // Draws the current step's composed frame with the current sequence's flip bits.
        if (!this.finished)
            this.drawFrame(x, y, this.frames[this.seqIndex][this.frameIndex][4], g, this.flags[this.seqIndex]);
    }

    public final void drawSequenceAt(int sequenceIndex, int frameIdx, int x, int y, Graphics g)
    {
        // This also moves playback to the given sequence and step, so later advance and drawAt
        // calls continue from there; frameTick is left unchanged.
        if (!this.finished)
        {
            this.seqIndex = sequenceIndex;
            this.frameIndex = frameIdx;
            this.drawFrame(x, y, this.frames[this.seqIndex][this.frameIndex][4], g, this.flags[this.seqIndex]);
        }
    }

    // Steps one tick; wraps or finishes at the end of the sequence
    public final void advance()
    {
        // Once repeatsLeft reaches 0, playback freezes where it is.
        if (this.repeatsLeft != 0)
            if (this.frames[this.seqIndex][this.frameIndex][2] > this.frameTick + 1)
                ++this.frameTick;
            else
            {
                this.frameTick = 0;
                if (this.frames[this.seqIndex].length - 1 > this.frameIndex)
                {
                    ++this.frameIndex;
                }
                else
                {
                    --this.repeatsLeft;
                    // In LOOP_MODE the step returns to 0 even when repeatsLeft has just reached 0,
                    // but advance then does nothing more. So playLoop's count of 1 leaves the
                    // animation resting on step 0 after one pass.
                    if (this.playMode == LOOP_MODE || this.repeatsLeft != 0)
                    {
                        this.frameIndex = 0;
                    }
                    else if (this.playMode == ONCE_MODE)
                    {
                        // ONCE_MODE stops drawing and keeps the last step. A count of 2 plays two
                        // full passes before this happens.
                        this.finished = true;
                    }
                }
            }
    }

    /**
     * Playback restarts only when the sequence changes or the previous playback ran out, so
     * calling this every tick with the same sequence keeps the current position. On a fresh object
     * seqIndex is 0 and repeatsLeft is -1, so play(0, ...) keeps LOOP_MODE and -1.
     */
    public final void play(int sequenceIndex, int playMode, int repeatCount)
    {
        if (sequenceIndex != this.seqIndex || this.repeatsLeft == 0)
        {
            this.finished = false;
            this.repeatsLeft = repeatCount;
            this.playMode = playMode;
            this.seqIndex = sequenceIndex;
            this.frameTick = this.frameIndex = 0;
        }
    }

    // The copy shares the loaded frame data and is registered with the loader
    public final Animation copy()
    {
        // repeatsLeft is not copied, so the copy keeps -1 from the no-argument constructor.
        Animation anim;
        (anim = new Animation()).frameRects = this.frameRects;
        anim.frameCells = this.frameCells;
        anim.cellPos = this.cellPos;
        anim.frames = this.frames;
        anim.order = this.order;
        anim.flags = this.flags;
        anim.offsetX = this.offsetX;
        anim.offsetY = this.offsetY;
        ResourceLoader.animations.addElement(anim);
        anim.finished = this.finished;
        anim.seqIndex = this.seqIndex;
        anim.playMode = this.playMode;
        anim.frameTick = this.frameTick;
        anim.frameIndex = this.frameIndex;
        return anim;
    }

    /**
     * Same as copy, and also increments ResourceLoader.copyCount.
     */
    public final Animation copyAndCount()
    {
        // As in copy, repeatsLeft starts at -1 and the loaded arrays are shared, not duplicated.
        Animation anim;
        (anim = new Animation()).frameRects = this.frameRects;
        anim.frameCells = this.frameCells;
        anim.cellPos = this.cellPos;
        anim.frames = this.frames;
        anim.order = this.order;
        anim.flags = this.flags;
        anim.offsetX = this.offsetX;
        anim.offsetY = this.offsetY;
        ResourceLoader.animations.addElement(anim);
        ResourceLoader.copyCount++;
        anim.finished = this.finished;
        anim.seqIndex = this.seqIndex;
        anim.playMode = this.playMode;
        anim.frameTick = this.frameTick;
        anim.frameIndex = this.frameIndex;
        return anim;
    }

    public final void playLoop(int sequenceIndex)
    {
        // A count of 1 makes this one pass; advance shows what happens after the last step.
        this.play(sequenceIndex, LOOP_MODE, 1);
    }
}
