package talrobex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a three-frame strip (baseImage) while idle and a four-frame sheet (frames) while playing.
 * Each finished play costs one of lives.
 */
public final class HitEffect {

	boolean playing;

	int frame;

	int timer;

	int phase;

	boolean idle;

	int lives;

	int delay;

	int slot;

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
		delay = 3;
	}

	public final void reset() {
		centerX = 120;
		centerY = 295;
		timer = 30;
		idle = true;
		phase = 0;
		delay = 3;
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
		if (!playing) {
			// While idle it blinks by drawing on even ticks only. After tick passes 20 it stops
			// blinking and shows the slot frame.
			if (idle) {
				tick++;
				if (tick > 20) {
					tick = 0;
					idle = false;
				}
				if (tick % 2 == 0) {
					g.setClip(centerX - frameWidth / 3, centerY - frameHeight
							/ 2, frameWidth, frameHeight);
					g.drawImage(baseImage, centerX - frameWidth / 3, centerY
							- frameHeight / 2, 20);
				}
			} else {
				// The clip stays fixed. Shifting the image left by slot * frameWidth brings that
				// third of the strip into the clip.
				if (slot == 0) {
					g.setClip(centerX - frameWidth / 3, centerY - frameHeight
							/ 2, frameWidth, frameHeight);
					g.drawImage(baseImage, centerX - frameWidth / 3, centerY
							- frameHeight / 2, 20);
				}
				if (slot == 1) {
					g.setClip(centerX - frameWidth / 3, centerY - frameHeight
							/ 2, frameWidth, frameHeight);
					g.drawImage(baseImage, centerX - frameWidth
							- frameWidth / 3, centerY - frameHeight / 2, 20);
				}
				if (slot == 2) {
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
			// After the fourth frame, everything goes back to the idle state and one life is
			// taken.
			if (frame > 3) {
				playing = false;
				frame = 0;
				timer = 30;
				delay = 3;
				phase = 0;
				idle = true;
				lives--;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// slot is cleared after every paint, so a caller must set it again before each paint.
		slot = 0;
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
