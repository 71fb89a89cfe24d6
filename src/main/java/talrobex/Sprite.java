/*
 * Draws one frame from an image that holds its frames side by side: the clip is set to the frame's
 * rectangle and the whole strip is drawn shifted left by frame times frame width, so only that
 * frame shows. The align value decides whether x,y is the frame's centre, top-left, top-centre or
 * bottom-centre. Each draw ends by resetting the clip to 240x320.
 */
package talrobex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    Image image;
    Image altImage;
    int frameWidth;
    int frameHeight;
    int screenWidth = 240;
    int screenHeight = 320;
    boolean dead;

    /**
     * The third argument is ignored; only width and height are stored, for draw.
     */
    public final void setFrameSize(int width, int height, int nonUsed) {
        frameWidth = width;
        frameHeight = height;
    }

    /**
     * A null argument keeps the earlier image instead of clearing it; release is what clears it.
     */
    public final void setImage(Image image) {
        if (image != null) {
            this.image = image;
        }
    }

    public final void setAltImage(Image altImage) {
        if (altImage != null) {
            this.altImage = altImage;
        }
    }

    public final void release() {
        if (image != null) {
            image = null;
        }
        if (altImage != null) {
            altImage = null;
        }
    }

    /**
     * Frames are read from the top of the strip only. Example: width 16, frame 2, TOP|LEFT at x
     * 100 gives the clip 100..116 with the strip drawn at 68, showing its pixels 32..48. An align
     * value other than the four listed draws nothing but still resets the clip.
     */
    public final void drawAligned(Graphics g, int x, int y, int sprFrameWidth, int sprFrameHeight, int sprFrame, int align) {
        if (image != null) {
            if (align == (Graphics.HCENTER | Graphics.VCENTER)) {
                g.setClip(x - sprFrameWidth / 2, y - sprFrameHeight / 2, sprFrameWidth, sprFrameHeight);
                g.drawImage(image, x - sprFrame * sprFrameWidth - sprFrameWidth / 2, y - sprFrameHeight / 2, Graphics.TOP | Graphics.LEFT);
            }
            if (align == (Graphics.TOP | Graphics.LEFT)) {
                g.setClip(x, y, sprFrameWidth, sprFrameHeight);
                g.drawImage(image, x - sprFrame * sprFrameWidth, y, Graphics.TOP | Graphics.LEFT);
            }
            if (align == (Graphics.TOP | Graphics.HCENTER)) {
                g.setClip(x - sprFrameWidth / 2, y, sprFrameWidth, sprFrameHeight);
                g.drawImage(image, x - sprFrame * sprFrameWidth - sprFrameWidth / 2, y, Graphics.TOP | Graphics.LEFT);
            }
            if (align == (Graphics.BOTTOM | Graphics.HCENTER)) {
                g.setClip(x - sprFrameWidth / 2, y - sprFrameHeight, sprFrameWidth, sprFrameHeight);
                g.drawImage(image, x - sprFrame * sprFrameWidth - sprFrameWidth / 2, y - sprFrameHeight, Graphics.TOP
                        | Graphics.LEFT);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public final void draw(Graphics g, int x, int y, int frame, int align) {
        drawAligned(g, x, y, frameWidth, frameHeight, frame, align);
    }

    /**
     * The alternate image is taken as four frames across at its full height, and only centre
     * alignment draws anything.
     */
    public final void drawFrameAlt(Graphics g, int x, int y, int frame, int align) {
        if (altImage != null) {
            if (align == (Graphics.HCENTER | Graphics.VCENTER)) {
                g.setClip(x - (altImage.getWidth() / 4) / 2, y - altImage.getHeight() / 2, altImage.getWidth() / 4,
                        altImage.getHeight());
                g.drawImage(altImage, x - frame * (altImage.getWidth() / 4) - (altImage.getWidth() / 4) / 2, y - altImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }
}
