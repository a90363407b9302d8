/*
 * Draws sprite frames from a shared sprite-sheet table onto the Graphics held in graphics, which
 * must be set before paint or drawSprite runs. Each frame is a run of six-short records in
 * frameData, starting at the index that frameStarts gives: the source x and y in the sheet, the
 * destination offset x and y, then the width and height. drawSprite clips to each record's
 * rectangle and draws the sheet shifted so the source area lands there, or builds a flipped copy
 * from one-pixel strips. paint clears the screen and the list of drawn sprites, then hands drawing
 * to app.paint, which calls back into drawSprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardRenderer
{
    public int cols;
    public int rows;
    public int pixelWidth;
    public int pixelHeight;
    
    private Image buffer;
    private Graphics bufferGraphics;
    
    public static byte tileSize = 8;
    public short offsetX = 0;
    public short offsetY = 0;
    public byte spare = 0;

    public byte pivotX;
    public byte pivotY;

    public Image background;
    public static short[] cachedShorts = null;
    public Image[] sprites;
    public static short[] frameStarts;
    public static short[] frameData;
    public Graphics graphics;

    private short[] drawnRecords;
    public int recordCount = 0;

    public RotateItApp app;

    public BoardRenderer(RotateItApp app, short sizeX, short sizeY)
    {
        this.app = app;

        // The size is taken in whole 8-pixel cells plus two spare cells, so a sizeX of 128 gives
        // 16 + 2 = 18 columns and a pixelWidth of 144.
        this.cols = (sizeX >> 3) + 2;
        this.rows = (sizeY >> 3) + 2;
        this.pixelWidth = (this.cols << 3);
        this.pixelHeight = (this.rows << 3);
        // Holds four shorts per drawn sprite, so at most 500 sprites can be recorded between two
        // calls to paint.
        this.drawnRecords = new short[2000];
    
    }

    public void createBuffer()
    {
        // Drops any old buffer first, so only the newest image stays referenced.
        this.releaseBuffer();
        this.buffer = Image.createImage(this.pixelWidth, this.pixelHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    public void releaseBuffer()
    {
        this.buffer = null;
        this.bufferGraphics = null;
    }

    public void onUpdate(int dt, int count) 
    {

        // Override this function
    }

    public void paint(int dt, int count)
    {
        graphics.setClip(0, 0, 128, 128);
        // Emptying the records here lets each sprite be drawn once per paint, not once for the
        // whole run.
        this.recordCount = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, RotateItApp.originX << 3, RotateItApp.originY << 3);
        if (background != null)
        {
            // The background is centred at half the cleared area, because originX << 2 is half of
            // originX << 3.
            graphics.drawImage(background, RotateItApp.originX << 2, RotateItApp.originY << 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        this.app.paint(this.graphics);
        // Restores the full clip in case app.paint left a smaller one set.
        this.graphics.setClip(0, 0, 128, 128);
    }

    public void drawHorizontalMirror(Image img, int col, int row)
    {
        int width = img.getWidth();
        for (int i = 0; i < width+1; i++)
        {
            graphics.setClip(i + col, row, 1, img.getHeight());
            // Screen column col + i shows source column width - 1 - i, so each one-pixel strip
            // reverses the image left to right.
            graphics.drawImage(img, col+1 + i * 2 - img.getWidth(), row, Graphics.LEFT | Graphics.TOP);

            graphics.setClip(i + width / 2 + col, row, 1, img.getHeight());
            graphics.drawImage(img, col + 1 + (i + width / 2) * 2 - img.getWidth(), row, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    public void drawVerticalMirror(Image img, int col, int row)
    {
        int height = img.getHeight();
        for (int i = 0; i < height/2+1; i++)
        {
            graphics.setClip(col, row + i, img.getWidth(), 1);
            // Screen row row + i shows source row height - 1 - i, which flips the image top to
            // bottom.
            graphics.drawImage(img, col, row + 1 + i * 2 - height, Graphics.LEFT | Graphics.TOP);

            graphics.setClip(col, row + i + height / 2, img.getWidth(), 1);
            graphics.drawImage(img, col, row + 1 + (i + height / 2) * 2 - img.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    private byte isDrawn(int col, int row, int frame, int transform)
    {
        int i = 0;
        while (i < this.recordCount)
        {
            short vCol = this.drawnRecords[i++];
            short vRow = this.drawnRecords[i++];
            short vFrame = this.drawnRecords[i++];
            short vTransform = this.drawnRecords[i++];

            // A record matches only on the same frame and transform within one cell on both axes,
            // so a record at (10, 10) blocks (11, 9) but not (12, 10).
            if (Math.abs(col - vCol) < 2 && Math.abs(row - vRow) < 2 && frame == vFrame && transform == vTransform)
            {
                return 1;
            }
        }

        return 0;
    }

    public synchronized void drawSprite(int col, int row, int spriteID, int imageID, int transform)
    {
        
        if (isDrawn(col, row, spriteID, transform) == 1)
        {
            return;
        }

        // The record is stored before drawing starts, so a sprite whose drawing throws is still
        // counted as drawn.
        drawnRecords[this.recordCount++] = (short)col;
        drawnRecords[this.recordCount++] = (short)row;
        drawnRecords[this.recordCount++] = (short)spriteID;
        drawnRecords[this.recordCount++] = (short)transform;

        try
        {
            // The pivot moves the frame so the point (pivotX, pivotY) lands on (col, row), after
            // the scroll offset is taken off.
            short left = (short)(col - this.offsetX - this.pivotX);
            short top = (short)(row - this.offsetY - this.pivotY);
            short width = (short)this.sprites[imageID].getWidth();
            short startAddress = frameStarts[spriteID];
            int endAddress = 0;

            if (spriteID == frameStarts.length-1)
            {
                // The last frame has no following start index, so its records run to the end of
                // frameData.
                endAddress = frameData.length;

            }
            else
            {
                endAddress = frameStarts[spriteID + 1];
            }
            
            for (short i = startAddress; i < endAddress; i+=6)
            {
                if (transform == 0)
                {
                    graphics.setClip(left + frameData[i + 2], top + frameData[i + 3], frameData[i + 4], frameData[i + 5]);
                    // Shifting the sheet by destination minus source puts the source point under
                    // the clipped destination rectangle.
                    graphics.drawImage(this.sprites[imageID], left + frameData[i + 2] - frameData[i + 0], top + frameData[i + 3] - frameData[i + 1], Graphics.LEFT | Graphics.TOP);
                }
                else if (transform == 6)
                {
                    // Vertical flip around pivotY, one scan line at a time
                    int clipX = left + frameData[i + 2];
                    
                    short clipWidth = frameData[i + 4];
                    short clipHeight = frameData[i + 5];
                    
                    int imageX = left + frameData[i + 2] - frameData[i + 0];
                    int imageY = top + frameData[i + 3] - frameData[i + 1];
                    // The destination band is the record's area reflected about the line top +
                    // pivotY.
                    int flipStart = (top + pivotY + (pivotY - frameData[i + 3]))-clipHeight;
                    int flipEnd = flipStart + clipHeight;
                    int step = 0;
                    for (int line = flipStart; line < flipEnd; line++)
                    {
                        graphics.setClip(clipX, line, clipWidth, 1);
                        int shift = (clipHeight + (top + frameData[i + 3] - flipStart));
                        // Tracing the maths, line flipStart + step shows source row frameData[i +
                        // 1] + clipHeight - 1 - step, so the first line drawn shows the bottom row
                        // of the source.
                        graphics.drawImage(this.sprites[imageID], imageX, imageY + 1 + step * 2 - shift, Graphics.LEFT | Graphics.TOP);
                        step++;
                    }                   
                }
                else //Mirror
                {
                    int clipX = left + frameData[i + 2];
                    int clipY = top + frameData[i + 3];

                    short clipWidth = frameData[i + 4];
                    short clipHeight = frameData[i + 5];

                    int imageX = left + frameData[i + 2] - frameData[i + 0];
                    int imageY = top + frameData[i + 3] - frameData[i + 1];

                    // Any transform other than 0 or 6 reflects the record about the column left +
                    // pivotX.
                    int flipStart = (left + pivotX + (pivotX - frameData[i + 2])) - clipWidth;
                    int shift = clipWidth + (left + frameData[i + 2] - flipStart);

                    int halfWidth = clipWidth / 2;
                    int step = 0;
                    for (int column = flipStart; column <= flipStart+clipWidth/2; column++)
                    {
                        
                        graphics.setClip(column, clipY, 1, clipHeight);
                        graphics.drawImage(this.sprites[imageID], imageX + 1 + step * 2 - shift, imageY, Graphics.TOP | Graphics.LEFT);

                        // Each step draws two columns, one in each half of the band, so the loop
                        // needs only about half the width in steps.
                        graphics.setClip(flipStart + halfWidth + step, clipY, 1, clipHeight);
                        graphics.drawImage(this.sprites[imageID], imageX + 1 + (halfWidth + step) * 2 - shift, imageY, Graphics.TOP | Graphics.LEFT);

                        step++;
                    }

                }           
            }
             
            graphics.setClip(0, 0, 128, 128);
        }

        catch (Exception ex)
        {
            // The exception is only logged, so a bad index or a missing image skips the rest of
            // this sprite while the rest of the paint goes on.
            System.out.println(spriteID + " Exception drawSprite " + imageID);
        }
    }

    public void onSpriteDrawn(int col, int row, int spriteID, int imageID, int transform)
    {
        // Override this function
    }
}
