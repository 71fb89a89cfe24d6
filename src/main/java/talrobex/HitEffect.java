package talrobex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a three-frame strip (baseImage) while alive and a four-frame sheet (frames) while dying.
 * Each finished death costs one of lives.
 */
public final class HitEffect {

	boolean dying;

	int frame;

	int energy;

	int weapon;

	boolean blinking;

	int lives;

	int bombs;

	int direction;

	int centerX;

	int centerY;

	int frameWidth;

	int frameHeight;

	Image frames;

	Image baseImage;

	int imageWidth;

	int imageHeight;

	int tick;

	public HitEffect() {
		lives = 3;
		bombs = 3;
	}

	public final void reset() {
		centerX = 120;
		centerY = 295;
		energy = 30;
		blinking = true;
		weapon = 0;
		bombs = 3;
	}

	public final void release() {
		if (baseImage != null)
			baseImage = null;
		if (frames != null)
			frames = null;
	}

	public final void paint(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipH = g.getClipHeight();
		int clipW = g.getClipWidth();
		if (!dying) {
			// While blinking it draws on even ticks only. After tick passes 20 it stops
			// blinking and shows the direction frame.
			if (blinking) {
				tick++;
				if (tick > 20) {
					tick = 0;
					blinking = false;
				}
				if (tick % 2 == 0) {
					g.setClip(centerX - frameWidth / 3, centerY - frameHeight
							/ 2, frameWidth, frameHeight);
					g.drawImage(baseImage, centerX - frameWidth / 3, centerY
							- frameHeight / 2, 20);
				}
			} else {
				// The clip stays fixed. Shifting the image left by direction * frameWidth brings that
				// third of the strip into the clip.
				if (direction == 0) {
					g.setClip(centerX - frameWidth / 3, centerY - frameHeight
							/ 2, frameWidth, frameHeight);
					g.drawImage(baseImage, centerX - frameWidth / 3, centerY
							- frameHeight / 2, 20);
				}
				if (direction == 1) {
					g.setClip(centerX - frameWidth / 3, centerY - frameHeight
							/ 2, frameWidth, frameHeight);
					g.drawImage(baseImage, centerX - frameWidth
							- frameWidth / 3, centerY - frameHeight / 2, 20);
				}
				if (direction == 2) {
					g.setClip(centerX - frameWidth / 3, centerY - frameHeight
							/ 2, frameWidth, frameHeight);
					g.drawImage(baseImage, centerX - 2 * frameWidth
							- frameWidth / 3, centerY - frameHeight / 2, 20);
				}
			}
		} else {
			// The clip is one quarter of the sheet, centred on centerX. Moving the sheet left by
			// frame quarters shows frame 0..3.
			g.setClip(centerX - frames.getWidth() / 4 / 2, centerY
					- frames.getHeight() / 2, frames.getWidth() / 4,
					frames.getHeight());
			g.drawImage(frames, centerX - frame * (frames.getWidth() / 4)
					- frames.getWidth() / 4 / 2, centerY - frames.getHeight()
					/ 2, 20);
			frame++;
			// After the fourth frame, everything goes back to the blinking state and one life is
			// taken.
			if (frame > 3) {
				dying = false;
				frame = 0;
				energy = 30;
				bombs = 3;
				weapon = 0;
				blinking = true;
				lives--;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// direction is cleared after every paint, so a caller must set it again before each paint.
		direction = 0;
	}

	public final void setBaseImage(Image img) {
		// Only the first non-null image is kept, but the sizes come from every call's img. A null
		// img throws NullPointerException. A 90-pixel-wide strip gives frameWidth 30.
		if (baseImage == null && img != null)
			baseImage = img;
		imageWidth = img.getWidth();
		imageHeight = img.getHeight();
		frameWidth = imageWidth / 3;
		frameHeight = imageHeight;
	}
}
