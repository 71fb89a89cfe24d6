/*
 * Scrolls a tiled image by a fixed step on every paint. Mode 0 moves a horizontal row of tileCount
 * copies along x, and any other mode moves a vertical column along y. The vertical mode counts
 * wraps, and once the allowed number is used it stops wrapping and raises finished.
 */
package talrobex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollLayer {

	private Image image;

	private int mode;

	private int tileCount;

	private int offsetX;

	int offsetY;

	boolean finished;

	boolean loopEnded;

	int drawX;

	int limitY;

	int limitX;

	int resetY;

	int stepX;

	int stepY;

	boolean paused;

	public boolean endless;

	int loops;
	int passes;

	private int repeatCount;

	public ScrollLayer(int width, int height) {
		repeatCount = 1;
		loops = 0;
		endless = false;
	}

	/**
	 * Only count is stored; the first argument has no effect.
	 */
	public final void setRepeatCount(int i, int count) {
		repeatCount = count;
	}

	public final void setMotion(int limitX, int stepX, int stepY, int limitY) {
		this.stepX = stepX;
		this.stepY = stepY;
		this.limitY = limitY;
		this.limitX = limitX;
	}

	public final void setTexture(Image img, int mode, int count) {
		if (img == null)
			return;
		image = img;
		this.mode = mode;
		tileCount = count;
		if (mode == 0) {
			offsetX = -60;
			return;
		} else {
			offsetY = -image.getHeight();
			resetY = offsetY;
			return;
		}
	}

	public final void paint(Graphics g) {
		if (image == null)
			return;
		if (paused)
			return;
		if (mode == 0) {
			offsetX += stepX;
			if (offsetX > limitX)
				offsetX = -70;
			int w = image.getWidth();
			for (int i = 0; i < tileCount; i++)
				g.drawImage(image, offsetX + i * w, 0, 20);

			return;
		} else {
			offsetY += stepY;
			// With repeatCount 3, wraps happen while loops is 0 and 1, and once loops reaches 2 it
			// exceeds 1 and loopEnded is set. With repeatCount 1 it is set on the first paint, so
			// no wrap ever happens.
			if (loops > repeatCount - 2)
				loopEnded = true;
			if (offsetY > limitY && !loopEnded) {
				loops++;
				if (!endless)
					passes++;
				offsetY = resetY;
			}
			if (loopEnded && offsetY < 6 && offsetY >= -11 && !finished)
				finished = true;
			int h = image.getHeight();
			for (int i = 0; i < tileCount; i++)
				g.drawImage(image, drawX, offsetY + i * h, 20);

			return;
		}
	}
}
