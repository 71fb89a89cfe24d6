/*
 * Runs the play screen of a vertical scrolling shooter on a fixed 240x320 area. A background
 * thread executes run: in state 1 it animates a loading bar while loadLevel builds the level on
 * the calling thread, and in state 2 each pass is a tick of about 62 ms that moves the ship,
 * fires, spawns enemies from spawnTable, steers them along pathTable entries, resolves hits and
 * requests a repaint. Enemies, pickups, paths, bullets and explosions live in fixed int-array
 * pools whose first value marks a slot in use; spawn code takes the first free slot, and
 * renderFrame and drawSprites free slots when death animations end, so painting also changes game
 * state. Pause, help, the story panel and hiding stop the loop by setting stopped and nulling
 * gameThread, and key handlers resume it with a new Thread. When the loop ends after a loss or the
 * last level it opens the score or menu screen; after any other cleared level it loads the next
 * one.
 */
package talrobex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class ShootingCanvas extends Canvas implements Runnable, CommandListener {
   /**
    * Allocated at the 240x320 screen size each time loadLevel runs and dropped by
    * releaseResources; paint and renderFrame draw straight onto the Graphics they are given rather
    * than into this image.
    */
   Image backBuffer;
   /**
    * Drawn at the left of the story panel; it is loaded once in the constructor and not released
    * between levels.
    */
   Image storyIcon;
   private Image engineImage;
   /**
    * Two frames cut from engineImage at half its width; renderFrame draws frame 0 for the left
    * helper and frame 1 for the right one.
    */
   private Sprite engineSprite;
   /**
    * Row 0 is the left helper and row 1 the right one, each holding x then y; the other two
    * columns are not read here. The values are shorts, so run casts when snapping them to the
    * ship.
    */
   private short[][] helperPositions;
   /**
    * True from the moment a pickup or key 5 launches the helpers until both have flown above the
    * top edge in run; while true, renderFrame draws them and fireWeapon may widen its spread.
    */
   private boolean helpersOut;
   /**
    * Set to 155 on launch and lowered by one per tick while the helpers track the ship; at 0 they
    * fly off. fireWeapon reads it as elapsed time: below 100 (after 56 ticks) weapon 0 spreads,
    * below 110 (after 46 ticks) weapon 3 does.
    */
   private short helperTimer;
   /**
    * Loop guard for run together with gameThread. Every stop sets this and nulls gameThread, and
    * every restart clears it before starting a new Thread, so an old thread that wakes from a
    * sleep sees a different gameThread and exits.
    */
   private boolean stopped;
   private Thread gameThread;
   /**
    * Per spawn row, ten path points of four shorts copied from the level in loadLevel;
    * addEnemyPath copies points 1 to the row's point count into a pathTable entry.
    */
   private short[][][] enemyPaths;
   /**
    * One row per scripted spawn, 15 columns copied from the level. Column 0 is the spawnProgress
    * value at which the row fires and column 14 is 1 while it waits; loadPendingSprites stops at
    * the first waiting row still in the future, so waiting rows must be in ascending column 0
    * order.
    */
   private short[][] spawnTable;
   private InputStream midiStream;
   /**
    * Rebuilt from the MIDI resource in every loadLevel, and stopped and closed by releaseResources
    * and releaseAll.
    */
   private Player musicPlayer;
   /**
    * While true and the final win has not been reached, run calls start on the player once per
    * pass of its loop.
    */
   private boolean musicOn;
   /**
    * The player's choice toggled by the star key, false until first pressed; loadLevel and a
    * resume from pause copy it back into musicOn after pauses have turned musicOn off.
    */
   private boolean musicEnabled;
   /**
    * 0 while playing, 1 paused, 2 help shown, -1 story panel after loading; keyPressed picks what
    * keys -7/-22 and 5 do from it, and paint draws the story panel only at -1.
    */
   private int menuState = 0;
   /**
    * True while the bomb missile climbs; run raises it 10 px per tick and clears this once bombY
    * goes below 0, and renderFrame draws the missile and bursts while it is set.
    */
   private boolean superBombActive;
   /**
    * Launch point of the missile: x is fixed at 10 and the two missiles draw at x + 50 and x +
    * 100; y starts at the ship's centerY.
    */
   private short bombX;
   private short bombY;
   private short bombFrame;
   /**
    * Frame counters for the five bombEffect bursts at fixed screen points; each advances on a
    * different frameCount residue and wraps from 8 to 0, so the bursts stay out of step.
    */
   private short fxFrame1;
   private short fxFrame2;
   private short fxFrame3;
   private short fxFrame4;
   private short fxFrame5;
   private Sprite bombEffect;
   private Image bombImage;
   private MainMID midlet;
   /**
    * True while a living enemy whose spawn row carried the boss-fight flag is on screen; it
    * freezes spawnProgress and makes the background endless. updateEnemies sets it each tick and
    * it is cleared when that enemy's slot is freed.
    */
   private boolean bossFighting;
   /**
    * Raised by kills in checkBulletHits and by type 2 pickups; reset only when level 0 loads, so
    * it carries across levels.
    */
   private int score;
   private Image flashImage;
   private Image enemyBulletImage;
   private Image enemyBulletImage1;
   private Sprite missileSprite;
   private Image missileImage;
   /**
    * Movement flags set by keyPressed and cleared by keyReleased, a hide or a resource release;
    * run applies them once per tick, so holding a key moves the ship every tick.
    */
   private boolean moveLeft;
   private boolean moveUp;
   private boolean moveDown;
   private boolean moveRight;
   private Sprite energySprite;
   /**
    * Set when lives run out; renderFrame then blacks the screen and shows the end text, and run's
    * tail reads it together with gameLost.
    */
   private boolean gameOver;
   /**
    * Set when the level's spawn count is reached or the background has looped past 380; run stops
    * the loop and, unless the game was lost, goes on to the next level.
    */
   private boolean levelClear;
   /**
    * Set only on clearing level 8; it stops music restarts and makes keyPressed ignore all keys.
    */
   private boolean finalWin;
   /**
    * True while the help page covers the screen, matching menuState 2.
    */
   private boolean helpShown;
   /**
    * Shows the pause image in paint; set by the pause key and by showNotify after a hide.
    */
   private boolean paused;
   /**
    * One block of lines per level, indexed by levelNumber - 1; the panel shows two consecutive
    * lines and key 5 moves on by two.
    */
   private String[][] storyLines = {{"\u4f60\u597d\uff0c\u4e2d\u58eb\uff0c\u6839\u636e",
         "\u6211\u4eec\u7684\u60c5\u62a5\uff0c\u5fb7\u519b", "\u5728\u8fd1\u6d77\u85cf\u533f\u4e86\u795e\u79d8",
         "\u6b66\u5668\uff0c\u627e\u5230\u5e76\u6467\u6bc1", "\u5b83\u3002"},
         {"\u5f88\u9ad8\u5174\u4f60\u8fd8\u6d3b\u7740\u4e2d", "\u58eb\uff0c\u53ef\u6211\u4e0d\u5f97\u4e0d\u8ba9",
         "\u4f60\u548c\u6b7b\u795e\u4eb2\u543b\u4e00\u6b21", "\uff0c\u6d88\u706d\u90a3\u4e9b\u673a\u7fa4\uff0c",
         "\u626b\u9664\u4f26\u6566\u7684\u5a01\u80c1\u3002"},
         {"\u4e2d\u58eb\uff0c\u654c\u4eba\u5360\u9886\u4e86", "\u6211\u4eec\u7684\u673a\u573a\u3002\u593a\u56de",
         "\u673a\u573a\u7684\u63a7\u5236\u6743\uff0c\u6d88", "\u706d\u654c\u519b\uff01\u4e0d\u8981\u4ee4\u6211",
         "\u4eec\u5931\u671b\u3002"},
         {"\u5fb7\u519b\u6b63\u5728\u75af\u72c2\u7684\u8fdb", "\u653b\u6211\u4eec\u7684\u8230\u961f\uff0c\u4e2d",
         "\u58eb\uff0c\u9a6c\u4e0a\u53bb\u652f\u63f4\uff0c", "\u75db\u51fb\u654c\u519b\u3002"},
         {"\u4e2d\u58eb\uff0c\u80dc\u5229\u5c31\u5728\u773c", "\u524d\u4e86\uff0c\u6d88\u706d\u6765\u88ad\u7684",
         "\u654c\u519b\uff0c\u628a\u4ed6\u4eec\u8d76\u51fa", "\u6211\u4eec\u7684\u56fd\u571f\uff01"},
         {"\u5fb7\u56fd\u4eba\u6b63\u5728\u96c6\u7ed3\u5175", "\u529b\uff0c\u51c6\u5907\u8f70\u70b8\u6211\u4eec",
         "\u7684\u57ce\u5e02\u3002\u53bb\u5427\u4e2d\u58eb", "\uff0c\u4e0d\u8981\u8ba9\u4ed6\u4eec\u7684\u9634",
         "\u8c0b\u5f97\u901e\u3002"},
         {"\u4f60\u521b\u9020\u4e86\u5f88\u591a\u5947\u8ff9", "\uff0c\u4e2d\u58eb\uff0c\u6211\u4e0d\u4ecb\u610f",
         "\u4f60\u518d\u521b\u9020\u4e00\u6b21\uff0c\u654c", "\u673a\u903c\u8fd1\uff0c\u53bb\u9001\u4ed6\u4eec",
         "\u89c1\u4e0a\u5e1d\u5427\u3002"},
         {"\u5f88\u597d\uff0c\u4e2d\u58eb\uff0c\u5fb7\u56fd", "\u4eba\u7684\u8ba1\u5212\u5931\u8d25\u4e86\uff0c",
         "\u6df1\u5165\u72fc\u7a74\u94f2\u9664\u4ed6\u4eec", "\u6700\u540e\u7684\u529b\u91cf\u3002"}};
   /**
    * Index of the first of the two story lines on screen; reset to 0 when the block has been read
    * and play resumes.
    */
   private byte storyIndex;
   /**
    * Set by hideNotify when a running game is hidden, so that showNotify turns the return into a
    * visible pause.
    */
   boolean resumeOnShow;
   /**
    * True when the loop was stopped by a pause, help page, hide, the story panel or quit, and
    * false when a level is cleared; the tail of run only advances levels while it is false.
    */
   boolean stopRequested;
   /**
    * Number of extra blast cycles drawn over a finished boss body; drawSprites spends one per wrap
    * and keeps drawing while it is 0 or more, so the default 3 gives four cycles. loadLevel resets
    * it.
    */
   int bossBlasts = 3;
   /**
    * Player bullet rows: [0] active, [1] x, [2] y, [3] dx, [4] dy, [5] power. Power 1 draws
    * bodyImages[2] and other powers draw bodyImages[3].
    */
   int[][] playerBullets;
   /**
    * Enemy bullet rows: [0] active, [1] x, [2] y, [3] dx, [4] dy, [5] image type 1 to 3, [6] burst
    * index minus one, [7] damage, [9] age in ticks, whose parity picks the half of
    * enemyBulletImage that is drawn.
    */
   int[][] enemyBullets;
   /**
    * Path entries, one per object slot; steerAlongPath describes the layout.
    */
   int[][][] pathTable;
   /**
    * Object slots of 15 rows by 4 ints. [0]: active, kind (-1 pickup), pickup type, spawn column 2
    * or a pickup tick count. [1]: hit points, collidable if nonzero, fire pattern, bullet damage.
    * [2]: x, y, fire interval, speed bonus. [3]: frame width, height, base frame. [4]: dying,
    * death frame count, death frame. [5][0]: boss body flag. [6][0]: hit or facing offset. [8]:
    * path found, path index at [2]. [9]: path finished, step dx at [2], dy at [3]. [10]: steps
    * left, wait ticks, repeats left, boss-fight flag.
    */
   int[][][] enemies;
   /**
    * Rows of [0] active, [1] x, [2] y; addExplosion takes the first free of five and drops the
    * explosion when all are taken, and renderFrame draws each once and then frees it.
    */
   int[][] explosions;
   /**
    * Per kind, [0] the full image width and [1] its height, filled when the kind's image loads;
    * spawnEnemy divides the width by the kind's frame count.
    */
   int[][] spriteSizes;
   /**
    * Three images from the level: [0] backs the hit sprite, [1] is the ship's base image and [2]
    * the death-animation strip given to the ship and to every loaded enemy sprite.
    */
   Image[] effectImages;
   /**
    * Level images copied in loadLevel; index 0 backs enemySprite.
    */
   Image[] bodyImages;
   Image[] backgroundImages;
   Image playerImage;
   /**
    * 1 while the loading bar shows and 2 during play; paint, run, hideNotify and keyPressed act
    * only on these values, and startGame and startNextLevel set 1 before loadLevel so no play code
    * reads the tables while they are rebuilt.
    */
   int state;
   /**
    * Set with gameOver when lives reach 0 and cleared when level 0 loads; it keeps a lost game
    * from being treated as a cleared level.
    */
   boolean gameLost;
   /**
    * Copy of the level-0 pool's bgConfig strings, one per level; run parses the characters from
    * index 16 of entry levelNumber - 1 as the spawn count that clears the level.
    */
   String[] levelInfo;
   /**
    * True from the spawn of an object with the boss flag until that body leaves the screen or its
    * path runs out.
    */
   boolean bossActive;
   /**
    * Whether the boss parts (kinds 11 to 13, plus 14 on level 3) have all finished dying;
    * drawSprites recomputes it each frame on levels 1 to 3.
    */
   boolean bossPartsDead;
   /**
    * Sixteen sprites indexed by enemy kind; kinds 0 to 9 load with the level and higher kinds on
    * their first spawn, and a kind whose file name is NULL.png gets a sprite with no image set.
    */
   Sprite[] enemySprites;
   /**
    * Resource lines per kind; loadLevel and loadPendingSprites cut the file name from each and
    * null the line once its image has loaded.
    */
   String[] spritePaths;
   /**
    * Explosion sprite built on effectImages[0] with one full-image frame.
    */
   Sprite hitSprite;
   Sprite enemySprite;
   int fireTick;
   ScrollLayer background;
   HitEffect player;
   SurfacePool level;
   /**
    * Zero before the first load; loadLevel passes it to SurfacePool and then increments it, so
    * during play it is the 1-based level being played and indexes storyLines and levelInfo at
    * levelNumber - 1.
    */
   int levelNumber;
   /**
    * Paint calls left to show the level number text; it counts down in renderFrame, not in run.
    */
   int levelIntroTimer = 20;
   /**
    * Raised once every fourth tick while the background still has passes and no boss fight is on;
    * each value triggers the spawn rows whose column 0 equals it.
    */
   int spawnProgress;
   /**
    * Counts 62 ms slots of play, advancing by more than one when a tick overruns; spawning, firing
    * and animation use its residues.
    */
   int frameCount;
   /**
    * Bullets placed in the current group; a group ends and this resets once two or four bullets
    * are placed, or one for weapons 1 and 2.
    */
   int shotCounter;
   /**
    * Width of the loading bar; progressBarFill grows by 2 every 80 ms from 0, so the bar needs at
    * least 75 steps, about 6 seconds, to fill.
    */
   int progressBarMax = 150;
   int progressBarFill;
   private int screenWidth;
   private int screenHeight;
   /**
    * Time at the start of the current tick, used to sleep out the rest of its 62 ms.
    */
   long frameStart;
   /**
    * Set by a bomb key press to clear enemy bullets for a few ticks; superBombTicks counts those
    * ticks.
    */
   boolean superBombFlag;
   int superBombTicks;
   int animOffset = -122;

   /**
    * Layout, culling limits (x 0 to 250, bullets below y 330, pickups below 230) and bar positions
    * all assume a fixed 240x320 screen, not the canvas size. A missing story icon leaves storyIcon
    * null.
    */
   public ShootingCanvas(MainMID midlet) {
      this.midlet = midlet;
      this.screenWidth = 240;
      this.screenHeight = 320;
      this.storyIndex = 0;

      try {
         // Loaded once for the lifetime of the canvas; releaseResources and releaseAll leave it
         // alone.
         this.storyIcon = Image.createImage("/pic/h.png");
      } catch (IOException e) {
      }

   }

   /**
    * Turns the hide recorded by hideNotify into the paused screen: menuState 1 lets key -7 or -22
    * restart the loop, which stays stopped until then.
    */
   public final void showNotify() {
      if (this.resumeOnShow) {
         this.paused = true;
         this.menuState = 1;
         this.resumeOnShow = false;
      }

   }

   /**
    * Stops a running game when the canvas is hidden: movement flags are cleared so no key stays
    * held, the loop is stopped the same way the pause key does it, and the music stops.
    */
   public final void hideNotify() {
      // Only a running play loop is stopped; a hide during loading, a pause or the help page
      // changes nothing.
      if (this.state == 2 && this.gameThread != null && !this.stopped) {
         this.moveUp = false;
         this.moveDown = false;
         this.moveLeft = false;
         this.moveRight = false;
         this.resumeOnShow = true;
         this.stopped = true;
         this.gameThread = null;
         this.stopRequested = true;
         // musicOn is cleared so that no later loop pass calls start on the player again.
         this.musicOn = false;
         if (this.musicPlayer != null) {
            try {
               this.musicPlayer.stop();
            } catch (MediaException e) {
               System.out.println("Can Error 01");
               e.printStackTrace();
            }

         }

      }
   }

   /**
    * Places one group of player bullets in the first free playerBullets slots. shotCounter counts
    * the bullets placed and picks each offset, and the group ends when it reaches the weapon's
    * count; if the pool runs out first, shotCounter keeps its value and the next group starts part
    * way through the offsets.
    */
   private void fireWeapon(int weapon) {
      int slot;
      int count;
      switch(weapon) {
      case 0:
         count = this.playerBullets.length;

         for(slot = 0; slot < count; ++slot) {
            if (this.playerBullets[slot][0] == 0) {
               ++this.shotCounter;
               this.playerBullets[slot][0] = 1;
               // While helpers are out and helperTimer has dropped below 100, weapon 0 fires four
               // bullets at fixed offsets instead of two.
               if (this.helpersOut && this.helperTimer < 100) {
                  if (this.shotCounter == 1) {
                     this.playerBullets[slot][1] = this.player.centerX - 10;
                  }

                  if (this.shotCounter == 2) {
                     this.playerBullets[slot][1] = this.player.centerX + 2;
                  }

                  if (this.shotCounter == 3) {
                     this.playerBullets[slot][1] = this.player.centerX + 9;
                  }

                  if (this.shotCounter == 4) {
                     this.playerBullets[slot][1] = this.player.centerX + 22;
                  }
               } else {
                  // Two bullets: shotCounter 1 gives centerX + 3 and shotCounter 2 gives centerX +
                  // 8, both 5 px above the ship, moving 10 px up per tick with power 1.
                  this.playerBullets[slot][1] = this.player.centerX + (this.shotCounter - 1) * 5 + 3;
               }

               this.playerBullets[slot][2] = this.player.centerY - 5;
               this.playerBullets[slot][3] = 0;
               this.playerBullets[slot][4] = -10;
               this.playerBullets[slot][5] = 1;
               if (this.helpersOut && this.helperTimer < 100) {
                  if (this.shotCounter >= 4) {
                     this.shotCounter = 0;
                     return;
                  }
               } else if (this.shotCounter >= 2) {
                  this.shotCounter = 0;
                  return;
               }
            }
         }

         // Reached only when free slots ran out before the group was complete.
         return;
      // Weapons 1 and 2 place one slower bullet, 6 px per tick with power 2, at the ship's centre
      // 10 px above it.
      case 1:
      case 2:
         count = this.playerBullets.length;

         for(slot = 0; slot < count; ++slot) {
            if (this.playerBullets[slot][0] == 0) {
               ++this.shotCounter;
               this.playerBullets[slot][0] = 1;
               this.playerBullets[slot][1] = this.player.centerX;
               this.playerBullets[slot][2] = this.player.centerY - 10;
               this.playerBullets[slot][3] = 0;
               this.playerBullets[slot][4] = -6;
               this.playerBullets[slot][5] = 2;
               if (this.shotCounter >= 1) {
                  this.shotCounter = 0;
                  return;
               }
            }
         }

         return;
      case 3:
         count = this.playerBullets.length;

         for(slot = 0; slot < count; ++slot) {
            if (this.playerBullets[slot][0] == 0) {
               ++this.shotCounter;
               this.playerBullets[slot][0] = 1;
               if (this.helpersOut && this.helperTimer < 110) {
                  if (this.shotCounter == 1) {
                     this.playerBullets[slot][1] = this.player.centerX - 12;
                  }

                  if (this.shotCounter == 2) {
                     this.playerBullets[slot][1] = this.player.centerX + 3;
                  }

                  if (this.shotCounter == 3) {
                     this.playerBullets[slot][1] = this.player.centerX + 7;
                  }

                  if (this.shotCounter == 4) {
                     this.playerBullets[slot][1] = this.player.centerX + 20;
                  }
               } else {
                  // Normally two bullets, at centerX and centerX + 8. The spread above for this
                  // weapon needs helperTimer below 110.
                  this.playerBullets[slot][1] = this.player.centerX + (this.shotCounter - 1) * 8;
               }

               // weapon is 3 in this case, so the bullets start 6 px above centerY.
               this.playerBullets[slot][2] = this.player.centerY - weapon * 2;
               this.playerBullets[slot][3] = 0;
               this.playerBullets[slot][4] = -10;
               this.playerBullets[slot][5] = 3;
               if (this.helpersOut && this.helperTimer < 110) {
                  if (this.shotCounter >= 4) {
                     this.shotCounter = 0;
                     return;
                  }
               } else if (this.shotCounter >= 2) {
                  this.shotCounter = 0;
                  return;
               }
            }
         }
      }

   }

   /**
    * Spawns a burst at (x, y) into free enemyBullets slots; a full pool cuts the burst short.
    * speedBonus adds to every speed. damage goes into [7] and is subtracted from player.energy on a
    * hit.
    */
   private void fireEnemyShots(int pattern, int x, int y, int speedBonus, int damage) {
      int fired;
      int count;
      int slot;
      switch(pattern) {
      // Four bullets fan out: fired 0 to 3 give x offsets -24, -12, 0 and 12 and dx -4, -2, 0 and
      // 2, all falling at 7 + speedBonus.
      case 1:
         fired = 0;
         count = this.enemyBullets.length;

         for(slot = 0; slot < count; ++slot) {
            if (this.enemyBullets[slot][0] == 0) {
               this.enemyBullets[slot][0] = 1;
               this.enemyBullets[slot][1] = x + (fired - 2) * 12;
               this.enemyBullets[slot][2] = y;
               this.enemyBullets[slot][3] = (fired - 2) * 2;
               this.enemyBullets[slot][4] = 7 + speedBonus;
               this.enemyBullets[slot][5] = 1;
               this.enemyBullets[slot][6] = 0;
               this.enemyBullets[slot][7] = damage;
               if (++fired > 3) {
                  return;
               }
            }
         }

         return;
      // Two parallel bullets at x and x + 9 falling straight down, drawn with the second bullet
      // image.
      case 2:
         fired = 0;
         count = this.enemyBullets.length;

         for(slot = 0; slot < count; ++slot) {
            if (this.enemyBullets[slot][0] == 0) {
               this.enemyBullets[slot][0] = 1;
               this.enemyBullets[slot][1] = x + fired * 9;
               this.enemyBullets[slot][2] = y;
               this.enemyBullets[slot][3] = 0;
               this.enemyBullets[slot][4] = 7 + speedBonus;
               this.enemyBullets[slot][5] = 2;
               this.enemyBullets[slot][6] = 0;
               this.enemyBullets[slot][7] = damage;
               if (++fired > 1) {
                  return;
               }
            }
         }

         return;
      // Patterns 3 and 4 place up to ten bullets from one point, each with its own direction; with
      // speedBonus 0 the first four move left, right, down and up at 2 px per tick and the rest
      // diagonally. Other pattern values place nothing.
      case 3:
      case 4:
         fired = 0;
         count = this.enemyBullets.length;

         for(slot = 0; slot < count; ++slot) {
            if (this.enemyBullets[slot][0] == 0) {
               this.enemyBullets[slot][0] = 1;
               this.enemyBullets[slot][1] = x;
               this.enemyBullets[slot][2] = y;
               this.enemyBullets[slot][3] = 0;
               this.enemyBullets[slot][4] = 0;
               switch(fired) {
               case 0:
                  this.enemyBullets[slot][3] = -(2 + speedBonus);
                  break;
               case 1:
                  this.enemyBullets[slot][3] = 2 + speedBonus;
                  break;
               case 2:
                  this.enemyBullets[slot][4] = 2 + speedBonus;
                  break;
               case 3:
                  this.enemyBullets[slot][4] = -1 * (2 + speedBonus);
                  break;
               case 4:
                  this.enemyBullets[slot][3] = -(2 + speedBonus);
                  this.enemyBullets[slot][4] = 3 + speedBonus;
                  break;
               case 5:
                  this.enemyBullets[slot][3] = -(2 + speedBonus);
                  this.enemyBullets[slot][4] = -1 * (2 + speedBonus);
                  break;
               case 6:
                  this.enemyBullets[slot][3] = 2 + speedBonus;
                  this.enemyBullets[slot][4] = 5 + speedBonus;
                  break;
               case 7:
                  this.enemyBullets[slot][3] = 2 + speedBonus;
                  this.enemyBullets[slot][4] = -1 * (2 + speedBonus);
                  break;
               case 8:
                  this.enemyBullets[slot][3] = -2 - speedBonus;
                  this.enemyBullets[slot][4] = 5 + speedBonus;
                  break;
               case 9:
                  this.enemyBullets[slot][3] = 3 + speedBonus;
                  this.enemyBullets[slot][4] = 4 + speedBonus;
               }

               this.enemyBullets[slot][5] = 3;
               // Stores the bullet's place in the burst as fired - 1, from -1 to 8.
               this.enemyBullets[slot][6] = fired - 1;
               this.enemyBullets[slot][7] = damage;
               if (++fired > 9) {
                  return;
               }
            }
         }
      }

   }

   /**
    * Sets the next straight leg of an object's path. A pathTable entry has row 0 = in use, point
    * count, current point, owner slot; rows 1 to count = speed, x, y, wait ticks; row count + 1 =
    * repeats and boss-fight flag. The object moves by [9][2], [9][3] per tick for [10][0] steps
    * and then waits [10][1] ticks before updateEnemies calls this again. The larger difference
    * gets the larger step: speed 2 toward dx 10, dy 30 gives steps of 2 and 6 for 5 ticks.
    */
   private void steerAlongPath(int[][][] objects, int slot) {
      try {
         // The path index stored by updateEnemies on the object's first tick.
         int path = objects[slot][8][2];
         if (this.pathTable[path][0][0] != 1) {
            return;
         }

         // A fresh path places the object on point 1 before aiming at point 2.
         if (this.pathTable[path][0][2] == 0) {
            objects[slot][2][0] = this.pathTable[path][1][1];
            objects[slot][2][1] = this.pathTable[path][1][2];
         }

         this.pathTable[path][0][2]++;
         int dx;
         int dy;
         int ratio;
         int steps;
         if (this.pathTable[path][0][2] >= this.pathTable[path][0][1]) {
            // end of the path reached: repeat it while repeats remain
            objects[slot][10][2]--;
            // Once repeats drop below 0 the object is marked finished, which makes updateEnemies
            // free both its slot and its path entry; a boss body also ends bossActive.
            if (objects[slot][10][2] < 0) {
               objects[slot][9][0] = 1;
               if (objects[slot][5][0] == 1) {
                  this.bossActive = false;
               }

               objects[slot][10][0] = 0;
               objects[slot][10][1] = 0;
               return;
            }

            // Restarting sets the index to 1 so this pass aims at point 2; point 1 serves only as
            // the starting position.
            this.pathTable[path][0][2] = 1;
            dx = this.pathTable[path][2][1] - objects[slot][2][0];
            dy = this.pathTable[path][2][2] - objects[slot][2][1];
            // A difference within 8 + speed is treated as 0, and that axis does not move on this
            // leg.
            if (Math.abs(dx) <= 8 + this.pathTable[path][2][0]) {
               dx = 0;
            }

            if (Math.abs(dy) <= 8 + this.pathTable[path][2][0]) {
               dy = 0;
            }

            // Three cases by which axis differs more: the smaller axis moves at the point's speed
            // and the larger at speed times the integer ratio of the differences, so a ratio of
            // 2.9 moves as 2.
            if (Math.abs(dx) < Math.abs(dy)) {
               if (dx == 0) {
                  objects[slot][9][2] = 0;
                  if (dy < 0) {
                     objects[slot][9][3] = -1 * this.pathTable[path][2][0];
                  } else {
                     objects[slot][9][3] = this.pathTable[path][2][0];
                  }

                  // Steps are the difference divided by speed, at least 1; a speed of 0 throws
                  // ArithmeticException, which the outer catch prints, leaving the step fields as
                  // already set.
                  if ((steps = Math.abs(dy / this.pathTable[path][2][0])) == 0) {
                     objects[slot][10][0] = 1;
                  } else {
                     objects[slot][10][0] = steps;
                  }

                  objects[slot][10][1] = this.pathTable[path][2][3];
                  return;
               }

               ratio = Math.abs(dy) / Math.abs(dx);
               if (dx < 0) {
                  objects[slot][9][2] = -1 * this.pathTable[path][2][0];
               } else {
                  objects[slot][9][2] = this.pathTable[path][2][0];
               }

               if ((steps = Math.abs(dx / this.pathTable[path][2][0])) == 0) {
                  objects[slot][10][0] = 1;
               } else {
                  objects[slot][10][0] = steps;
               }

               if (dy < 0) {
                  objects[slot][9][3] = -1 * Math.abs(objects[slot][9][2]) * ratio;
               } else {
                  objects[slot][9][3] = Math.abs(objects[slot][9][2]) * ratio;
               }

               objects[slot][10][1] = this.pathTable[path][2][3];
               return;
            }

            if (Math.abs(dx) > Math.abs(dy)) {
               if (dy == 0) {
                  objects[slot][9][3] = 0;
                  if (dx < 0) {
                     objects[slot][9][2] = -1 * this.pathTable[path][2][0];
                  } else {
                     objects[slot][9][2] = this.pathTable[path][2][0];
                  }

                  if ((steps = Math.abs(dx / this.pathTable[path][2][0])) == 0) {
                     objects[slot][10][0] = 1;
                  } else {
                     objects[slot][10][0] = steps;
                  }

                  objects[slot][10][1] = this.pathTable[path][2][3];
                  return;
               }

               ratio = Math.abs(dx) / Math.abs(dy);
               if (dy < 0) {
                  objects[slot][9][3] = -1 * this.pathTable[path][2][0];
               } else {
                  objects[slot][9][3] = this.pathTable[path][2][0];
               }

               if ((steps = Math.abs(dy / this.pathTable[path][2][0])) == 0) {
                  objects[slot][10][0] = 1;
               } else {
                  objects[slot][10][0] = steps;
               }

               if (dx < 0) {
                  objects[slot][9][2] = -1 * Math.abs(objects[slot][9][3]) * ratio;
               } else {
                  objects[slot][9][2] = Math.abs(objects[slot][9][3]) * ratio;
               }

               objects[slot][10][1] = this.pathTable[path][2][3];
               return;
            }

            if (Math.abs(dx) == Math.abs(dy)) {
               if (dy < 0) {
                  objects[slot][9][3] = -1 * this.pathTable[path][2][0];
               } else {
                  objects[slot][9][3] = this.pathTable[path][2][0];
               }

               if ((steps = Math.abs(dy / this.pathTable[path][2][0])) == 0) {
                  objects[slot][10][0] = 1;
               } else {
                  objects[slot][10][0] = steps;
               }

               if (dx < 0) {
                  objects[slot][9][2] = -1 * Math.abs(objects[slot][9][3]);
               } else {
                  objects[slot][9][2] = Math.abs(objects[slot][9][3]);
               }

               objects[slot][10][1] = this.pathTable[path][2][3];
            }
         } else {
            // Mid-path: aims from the current position at the next point after the current index,
            // with a 3 + speed dead zone; at index 2 the target is point 3.
            dx = this.pathTable[path][this.pathTable[path][0][2] + 1][1] - objects[slot][2][0];
            dy = this.pathTable[path][this.pathTable[path][0][2] + 1][2] - objects[slot][2][1];
            if (Math.abs(dx) <= 3 + this.pathTable[path][this.pathTable[path][0][2] + 1][0]) {
               dx = 0;
            }

            if (Math.abs(dy) <= 3 + this.pathTable[path][this.pathTable[path][0][2] + 1][0]) {
               dy = 0;
            }

            if (Math.abs(dx) < Math.abs(dy)) {
               if (dx == 0) {
                  objects[slot][9][2] = 0;
                  if (dy < 0) {
                     objects[slot][9][3] = -1 * this.pathTable[path][this.pathTable[path][0][2] + 1][0];
                  } else {
                     objects[slot][9][3] = this.pathTable[path][this.pathTable[path][0][2] + 1][0];
                  }

                  if ((steps = Math.abs(dy / this.pathTable[path][this.pathTable[path][0][2] + 1][0])) == 0) {
                     objects[slot][10][0] = 1;
                  } else {
                     objects[slot][10][0] = steps;
                  }

                  objects[slot][10][1] = this.pathTable[path][this.pathTable[path][0][2] + 1][3];
               } else {
                  ratio = Math.abs(dy) / Math.abs(dx);
                  if (dx < 0) {
                     objects[slot][9][2] = -1 * this.pathTable[path][this.pathTable[path][0][2] + 1][0];
                  } else {
                     objects[slot][9][2] = this.pathTable[path][this.pathTable[path][0][2] + 1][0];
                  }

                  if ((steps = Math.abs(dx / this.pathTable[path][this.pathTable[path][0][2] + 1][0])) == 0) {
                     objects[slot][10][0] = 1;
                  } else {
                     objects[slot][10][0] = steps;
                  }

                  if (dy < 0) {
                     objects[slot][9][3] = -1 * Math.abs(objects[slot][9][2]) * ratio;
                  } else {
                     objects[slot][9][3] = Math.abs(objects[slot][9][2]) * ratio;
                  }

                  objects[slot][10][1] = this.pathTable[path][this.pathTable[path][0][2] + 1][3];
               }
            } else if (Math.abs(dx) <= Math.abs(dy)) {
               if (Math.abs(dx) == Math.abs(dy)) {
                  if (dy < 0) {
                     objects[slot][9][3] = -1 * this.pathTable[path][this.pathTable[path][0][2] + 1][0];
                  } else {
                     objects[slot][9][3] = this.pathTable[path][this.pathTable[path][0][2] + 1][0];
                  }

                  if ((steps = Math.abs(dy / this.pathTable[path][this.pathTable[path][0][2] + 1][0])) == 0) {
                     objects[slot][10][0] = 1;
                  } else {
                     objects[slot][10][0] = steps;
                  }

                  if (dx < 0) {
                     objects[slot][9][2] = -1 * Math.abs(objects[slot][9][3]);
                  } else {
                     objects[slot][9][2] = Math.abs(objects[slot][9][3]);
                  }

                  objects[slot][10][1] = this.pathTable[path][this.pathTable[path][0][2] + 1][3];
               }
            } else if (dy == 0) {
               objects[slot][9][3] = 0;
               if (dx < 0) {
                  objects[slot][9][2] = -1 * this.pathTable[path][this.pathTable[path][0][2] + 1][0];
               } else {
                  objects[slot][9][2] = this.pathTable[path][this.pathTable[path][0][2] + 1][0];
               }

               if ((steps = Math.abs(dx / this.pathTable[path][this.pathTable[path][0][2] + 1][0])) == 0) {
                  objects[slot][10][0] = 1;
               } else {
                  objects[slot][10][0] = steps;
               }

               objects[slot][10][1] = this.pathTable[path][this.pathTable[path][0][2] + 1][3];
            } else {
               ratio = Math.abs(dx) / Math.abs(dy);
               if (dy < 0) {
                  objects[slot][9][3] = -1 * this.pathTable[path][this.pathTable[path][0][2] + 1][0];
               } else {
                  objects[slot][9][3] = this.pathTable[path][this.pathTable[path][0][2] + 1][0];
               }

               if ((steps = Math.abs(dy / this.pathTable[path][this.pathTable[path][0][2] + 1][0])) == 0) {
                  objects[slot][10][0] = 1;
               } else {
                  objects[slot][10][0] = steps;
               }

               if (dx < 0) {
                  objects[slot][9][2] = -1 * Math.abs(objects[slot][9][3]) * ratio;
               } else {
                  objects[slot][9][2] = Math.abs(objects[slot][9][3]) * ratio;
               }

               objects[slot][10][1] = this.pathTable[path][this.pathTable[path][0][2] + 1][3];
            }
         }
      } catch (Exception e) {
         System.out.println("Can Error 02");
         e.printStackTrace();
      }

   }

   /**
    * Treats both boxes as centred on their points and reports overlap when the centre distance on
    * each axis is below the sum of the half sizes, halves rounded down. A 2x4 bullet at (100, 100)
    * against a 20x30 enemy at (108, 110): 8 < 1 + 10 and 10 < 2 + 15, so true; edges that only
    * touch count as apart.
    */
   private static boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      int distX = x1 - x2 < 0 ? -1 * (x1 - x2) : x1 - x2;
      int distY = y1 - y2 < 0 ? -1 * (y1 - y2) : y1 - y2;
      return distX < width1 / 2 + width2 / 2 && distY < height1 / 2 + height2 / 2;
   }

   private void addExplosion(int x, int y) {
      int count = this.explosions.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.explosions[slot][0] == 0) {
            this.explosions[slot][0] = 1;
            this.explosions[slot][1] = x;
            this.explosions[slot][2] = y;
            return;
         }
      }

   }

   /**
    * Tests point (px, py) against a shape around the ship centre (x, y). Off the centre line, it
    * crosses a line through (x, y + height/2), of slope height/width or 1 and negated right of
    * centre, with a line through the point, and returns true when the squared centre-to-point
    * distance is below the sum of the squared point-to-crossing and centre-to-crossing distances.
    * Straight above or below the centre it is true within height/2: for height 30, 12 px away is
    * inside and 16 px is not. Any exception, such as a zero divisor, gives false.
    */
   private static boolean insideOutline(int x, int y, int width, int height, int px, int py) {
      try {
         int slope;
         int lineSlope;
         int offset;
         int crossX;
         int crossY;
         if (py > y) {
            if (px < x) {
               if (height < width) {
                  slope = 1;
               } else {
                  slope = height / width;
               }

               if (py - y < x - px) {
                  lineSlope = -1;
               } else {
                  lineSlope = (py - y) / (px - x);
               }

               offset = y + height / 2 - slope * x;
               crossX = (py - lineSlope * px - offset) / (slope - lineSlope);
               crossY = slope * crossX + offset;
               // By the law of cosines this is true exactly when the angle at the crossing point
               // is acute.
               if ((px - x) * (px - x) + (py - y) * (py - y) < (px - crossX) * (px - crossX) + (py - crossY) * (py - crossY) + ((x - crossX) * (x - crossX) + (y - crossY) * (y - crossY))) {
                  return true;
               }

               return false;
            }

            if (px > x) {
               if (height < width) {
                  slope = -1;
               } else {
                  slope = -(height / width);
               }

               if (py - y < px - x) {
                  lineSlope = 1;
               } else {
                  lineSlope = (py - y) / (px - x);
               }

               offset = y + height / 2 - slope * x;
               crossX = (py - lineSlope * px - offset) / (slope - lineSlope);
               crossY = slope * crossX + offset;
               if ((px - x) * (px - x) + (py - y) * (py - y) < (px - crossX) * (px - crossX) + (py - crossY) * (py - crossY) + ((x - crossX) * (x - crossX) + (y - crossY) * (y - crossY))) {
                  return true;
               }

               return false;
            }

            if (px == x) {
               if (py - y < height / 2) {
                  return true;
               }

               return false;
            }

            return false;
         }

         // Above the centre the same construction is used with the vertical difference taken as y
         // - py.
         if (px < x) {
            if (height < width) {
               slope = 1;
            } else {
               slope = height / width;
            }

            if (y - py < x - px) {
               lineSlope = -1;
            } else {
               lineSlope = (y - py) / (px - x);
            }

            offset = y + height / 2 - slope * x;
            crossX = (py - lineSlope * px - offset) / (slope - lineSlope);
            crossY = slope * crossX + offset;
            if ((px - x) * (px - x) + (py - y) * (py - y) < (px - crossX) * (px - crossX) + (py - crossY) * (py - crossY) + ((x - crossX) * (x - crossX) + (y - crossY) * (y - crossY))) {
               return true;
            }

            return false;
         }

         if (px > x) {
            if (height < width) {
               slope = -1;
            } else {
               slope = -(height / width);
            }

            if (y - py < px - x) {
               lineSlope = 1;
            } else {
               lineSlope = (y - py) / (px - x);
            }

            offset = y + height / 2 - slope * x;
            crossX = (py - lineSlope * px - offset) / (slope - lineSlope);
            crossY = slope * crossX + offset;
            if ((px - x) * (px - x) + (py - y) * (py - y) < (px - crossX) * (px - crossX) + (py - crossY) * (py - crossY) + ((x - crossX) * (x - crossX) + (y - crossY) * (y - crossY))) {
               return true;
            }

            return false;
         }

         if (px != x) {
            return false;
         }

         if (y - py < height / 2) {
            return true;
         }

         return false;
      } catch (Exception e) {
         System.out.println("Can Error 03");
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Copies spawn row row's path into the first free pathTable entry and tags it with the owning
    * enemy slot, by which updateEnemies later finds it; with all fifteen entries in use nothing is
    * copied.
    */
   private void addEnemyPath(int row, int enemy) {
      short pointCount = this.spawnTable[row][10];
      int count = this.pathTable.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.pathTable[slot][0][0] == 0) {
            // Every row of the entry is cleared first so that points of an earlier, longer path do
            // not remain after the new terminator row.
            int rows = this.pathTable[0].length;

            for(int point = 0; point < rows; ++point) {
               for(int field = 0; field < 4; ++field) {
                  this.pathTable[slot][point][field] = 0;
               }
            }

            this.pathTable[slot][0][0] = 1;
            this.pathTable[slot][0][1] = pointCount;
            this.pathTable[slot][0][2] = 0;
            this.pathTable[slot][0][3] = enemy;

            for(int point = 1; point <= pointCount; ++point) {
               this.pathTable[slot][point][0] = this.enemyPaths[row][point][0];
               this.pathTable[slot][point][1] = this.enemyPaths[row][point][1];
               this.pathTable[slot][point][2] = this.enemyPaths[row][point][2];
               this.pathTable[slot][point][3] = this.enemyPaths[row][point][3];
            }

            short repeats;
            // A repeat count of 99 in the spawn row is stored as 1000 repeats.
            if ((repeats = this.spawnTable[row][11]) == 99) {
               this.pathTable[slot][pointCount + 1][0] = 1000;
            } else {
               this.pathTable[slot][pointCount + 1][0] = repeats;
            }

            // Column 12 of the spawn row becomes the boss-fight flag that updateEnemies copies
            // into [10][3].
            this.pathTable[slot][pointCount + 1][1] = this.spawnTable[row][12];
            return;
         }
      }

   }

   /**
    * Starts a new game from levelNumber 0, as left by construction or releaseAll. The loading
    * thread starts before loadLevel runs here, so the bar animates while this thread builds the
    * level, and run waits for backgroundImages[0] before switching to play.
    */
   public final void startGame() {
      super.setFullScreenMode(true);
      this.state = 1;
      this.stopped = false;
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.loadLevel();
   }

   /**
    * Resumes play from a pause, the help page or the story panel with a new thread; callers clear
    * stopped first, since run exits at once while it is true.
    */
   private void restartThread() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Same sequence as startGame but also empties the progress bar; it is called from the tail of
    * run after a cleared level, so loadLevel runs on the thread that just finished playing.
    */
   private void startNextLevel() {
      super.setFullScreenMode(true);
      this.stopped = false;
      this.progressBarFill = 0;
      this.state = 1;
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.loadLevel();
   }

   /**
    * Puts a falling pickup of random type into the first free object slot, dropping it when all
    * are in use; pickups are kind -1, which bullet hits, firing and the path code skip.
    */
   private void spawnPickup(int x, int y) {
      int count = this.enemies.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.enemies[slot][0][0] == 0) {
            this.enemies[slot][0][0] = 1;
            this.enemies[slot][0][1] = -1;
            // The remainder of nextInt() by 3 lies in -2 to 2, so its absolute value picks type 0,
            // 1 or 2.
            this.enemies[slot][0][2] = Math.abs((new Random()).nextInt() % 3);
            this.enemies[slot][1][1] = 2;
            this.enemies[slot][2][0] = x;
            this.enemies[slot][2][1] = y;
            // The energy sprite is loaded on the first pickup and kept until releaseResources.
            if (this.energySprite == null) {
               try {
                  this.energySprite = new Sprite();
                  Image image = Image.createImage("/pic/energy.png");
                  this.energySprite.setImage(image);
               } catch (IOException e) {
                  System.out.println("Can Error 04");
                  e.printStackTrace();
               }
            }

            // The strip holds six frames, two per pickup type, which drawSprites alternates.
            this.enemies[slot][3][0] = this.energySprite.image.getWidth() / 6;
            this.enemies[slot][3][1] = this.energySprite.image.getHeight();
            this.enemies[slot][3][2] = 0;
            this.enemies[slot][3][3] = 3;
            this.enemies[slot][4][3] = 0;
            this.enemies[slot][9][0] = 0;
            return;
         }
      }

   }

   /**
    * Fills the first free enemies slot from spawn row row and reserves its path; with no free slot
    * the row is dropped. Columns read: 1 kind, 3 hit points, 4 collidable, 5 fire pattern, 6
    * bullet damage, 7 speed bonus, 8 fire interval, 9 boss flag, and 10 to 12 via addEnemyPath.
    */
   private void spawnEnemy(int row) {
      int count = this.enemies.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.enemies[slot][0][0] == 0) {
            int rows = this.enemies[0].length;

            for(int part = 0; part < rows; ++part) {
               for(int field = 0; field < 4; ++field) {
                  this.enemies[slot][part][field] = 0;
               }
            }

            this.enemies[slot][0][0] = 1;
            this.enemies[slot][0][1] = this.spawnTable[row][1];
            this.enemies[slot][0][2] = 0;
            this.enemies[slot][0][3] = this.spawnTable[row][2];
            this.enemies[slot][1][0] = this.spawnTable[row][3];
            this.enemies[slot][1][1] = this.spawnTable[row][4];
            this.enemies[slot][1][2] = this.spawnTable[row][5];
            this.enemies[slot][1][3] = this.spawnTable[row][6];
            this.enemies[slot][2][3] = this.spawnTable[row][7];
            this.enemies[slot][2][2] = this.spawnTable[row][8];
            // Frame width is the image width divided by the kind's frame count: 5 for kind 4, 3
            // for kinds 6 and 8, 1 for kind 10 and mostly 2 otherwise, so a 60 px kind 6 strip
            // gives 20. Kinds 11 to 14 also get fixed hit points here in place of column 3, with
            // level-dependent exceptions.
            switch(this.enemies[slot][0][1]) {
            case 0:
               this.enemies[slot][3][0] = this.spriteSizes[0][0] / 2;
               this.enemies[slot][3][1] = this.spriteSizes[0][1];
               break;
            case 1:
               this.enemies[slot][3][0] = this.spriteSizes[1][0] / 2;
               this.enemies[slot][3][1] = this.spriteSizes[1][1];
               break;
            case 2:
               this.enemies[slot][3][0] = this.spriteSizes[2][0] / 2;
               this.enemies[slot][3][1] = this.spriteSizes[2][1];
               break;
            case 3:
               this.enemies[slot][3][0] = this.spriteSizes[3][0] / 2;
               this.enemies[slot][3][1] = this.spriteSizes[3][1];
               break;
            case 4:
               this.enemies[slot][3][0] = this.spriteSizes[4][0] / 5;
               this.enemies[slot][3][1] = this.spriteSizes[4][1];
               break;
            case 5:
               this.enemies[slot][3][0] = this.spriteSizes[5][0] / 2;
               this.enemies[slot][3][1] = this.spriteSizes[5][1];
               break;
            case 6:
               this.enemies[slot][3][0] = this.spriteSizes[6][0] / 3;
               this.enemies[slot][3][1] = this.spriteSizes[6][1];
               break;
            case 7:
               this.enemies[slot][3][0] = this.spriteSizes[7][0] / 2;
               this.enemies[slot][3][1] = this.spriteSizes[7][1];
               break;
            case 8:
               this.enemies[slot][3][0] = this.spriteSizes[8][0] / 3;
               this.enemies[slot][3][1] = this.spriteSizes[8][1];
               break;
            case 9:
               this.enemies[slot][3][0] = this.spriteSizes[9][0] / 2;
               this.enemies[slot][3][1] = this.spriteSizes[9][1];
               break;
            case 10:
               this.enemies[slot][3][0] = this.spriteSizes[10][0];
               this.enemies[slot][3][1] = this.spriteSizes[10][1];
               break;
            case 11:
               if (this.levelNumber == 1) {
                  this.enemies[slot][3][0] = this.spriteSizes[11][0] / 4;
                  this.enemies[slot][1][0] = 100;
               } else if (this.levelNumber == 2) {
                  this.enemies[slot][3][0] = this.spriteSizes[11][0] / 2;
                  this.enemies[slot][1][0] = 100;
               } else {
                  this.enemies[slot][3][0] = this.spriteSizes[11][0] / 2;
                  this.enemies[slot][1][0] = 80;
               }

               this.enemies[slot][3][1] = this.spriteSizes[11][1];
               // Level 8 sets kind 11 back to 100 hit points after the level-based choice above
               // gave 80.
               if (this.levelNumber == 8) {
                  this.enemies[slot][1][0] = 100;
                  System.out.print("the boss sub componet life is          :::100");
               }
               break;
            case 12:
               if (this.levelNumber == 1) {
                  this.enemies[slot][3][0] = this.spriteSizes[12][0];
                  this.enemies[slot][1][0] = 70;
               } else {
                  this.enemies[slot][3][0] = this.spriteSizes[12][0] / 2;
                  this.enemies[slot][1][0] = 70;
               }

               this.enemies[slot][3][1] = this.spriteSizes[12][1];
               break;
            case 13:
               if (this.levelNumber == 1) {
                  this.enemies[slot][3][0] = this.spriteSizes[13][0];
                  this.enemies[slot][1][0] = 50;
               } else {
                  this.enemies[slot][3][0] = this.spriteSizes[13][0] / 2;
                  this.enemies[slot][1][0] = 50;
               }

               this.enemies[slot][3][1] = this.spriteSizes[13][1];
               break;
            case 14:
               this.enemies[slot][3][0] = this.spriteSizes[14][0] / 2;
               this.enemies[slot][1][0] = 50;
               this.enemies[slot][3][1] = this.spriteSizes[14][1];
               break;
            case 15:
               this.enemies[slot][3][0] = this.spriteSizes[15][0] / 2;
               this.enemies[slot][3][1] = this.spriteSizes[15][1];
               break;
            default:
               break;
            }

            this.enemies[slot][3][2] = 0;
            this.enemies[slot][3][3] = 2;
            this.enemies[slot][4][0] = 0;
            // Death animations last four frames; drawSprites frees the slot on the fifth draw
            // after dying starts.
            this.enemies[slot][4][1] = 4;
            this.enemies[slot][4][2] = 0;
            this.enemies[slot][4][3] = 0;
            // Column 9 marks the boss body, which bullet hits, contact and firing all skip;
            // spawning one starts the boss sequence in drawSprites.
            this.enemies[slot][5][0] = this.spawnTable[row][9];
            if (this.enemies[slot][5][0] == 1) {
               this.bossActive = true;
            }

            this.enemies[slot][8][0] = 0;
            this.enemies[slot][8][2] = 0;
            this.enemies[slot][10][0] = 0;
            this.enemies[slot][10][1] = 0;
            // The path entry is reserved now but linked to the slot only on the object's first
            // updateEnemies tick.
            this.addEnemyPath(row, slot);
            return;
         }
      }

   }

   /**
    * Spawns every waiting spawn row whose time equals spawnProgress, first loading the kind's
    * sprite if it is not loaded yet. Rows are read in order and the scan stops at the first
    * waiting row still in the future; a waiting row whose time is already below spawnProgress is
    * passed over.
    */
   private void loadPendingSprites() {
      int count = this.spawnTable.length;

      for(int row = 0; row < count; ++row) {
         if (this.spawnTable[row][14] == 1) {
            short when = this.spawnTable[row][0];
            if (when > this.spawnProgress) {
               return;
            }

            if (when == this.spawnProgress) {
               short kind = this.spawnTable[row][1];
               if (this.enemySprites[kind] == null) {
                  this.enemySprites[kind] = new Sprite();
                  // The file name starts at character 8 of the resource line and runs through the
                  // first 'g', inclusive. A line without it throws
                  // here, and the IOException handler does not catch that.
                  String fileName = this.spritePaths[kind].substring(8, this.spritePaths[kind].indexOf('g') + 1);

                  try {
                     // NULL.png marks a kind without an image; its sprite stays empty and its
                     // resource line is kept.
                     if (!fileName.equals("NULL.png")) {
                        Image image = Image.createImage("/pic/" + fileName);
                        this.enemySprites[kind].setImage(image);
                        this.enemySprites[kind].setAltImage(this.effectImages[2]);
                        this.spriteSizes[kind][0] = image.getWidth();
                        this.spriteSizes[kind][1] = image.getHeight();
                        this.spritePaths[kind] = null;
                     }
                  } catch (IOException e) {
                     System.out.println("Can Error 06");
                     e.printStackTrace();
                  }
               }

               // The row is marked done even when spawnEnemy found no free slot, so each row is
               // tried once.
               this.spawnEnemy(row);
               this.spawnTable[row][14] = 0;
            }
         }
      }

   }

   /**
    * Drops the per-level images, sprites and tables and stops and closes the music, keeping the
    * containers created for level 0 (effectImages, bodyImages, backgroundImages, enemySprites)
    * with null entries for the next loadLevel to fill. enemyBullets, levelInfo and score survive.
    * loadLevel calls it before levels 2 to 8, and releaseAll calls it first.
    */
   private void releaseResources() {
      try {
         this.backBuffer = null;
         this.helperTimer = 0;
         this.engineImage = null;
         this.engineSprite = null;
         this.helperPositions = null;
         this.flashImage = null;
         this.enemyBulletImage = null;
         this.enemyBulletImage1 = null;
         this.enemyPaths = null;
         this.missileSprite = null;
         this.missileImage = null;
         this.superBombActive = false;
         this.bombFrame = 0;
         this.fxFrame1 = 0;
         this.fxFrame2 = 0;
         this.fxFrame3 = 0;
         this.fxFrame4 = 0;
         this.fxFrame5 = 0;
         this.bombEffect = null;
         this.bombImage = null;
         int count = this.bodyImages.length;

         for(int index = 0; index < count; ++index) {
            this.bodyImages[index] = null;
         }

         count = this.backgroundImages.length;

         for(int index = 0; index < count; ++index) {
            this.backgroundImages[index] = null;
         }

         System.gc();
         count = this.effectImages.length;

         for(int index = 0; index < count; ++index) {
            this.effectImages[index] = null;
         }

         if (this.energySprite != null) {
            this.energySprite.release();
         }

         this.energySprite = null;
         count = this.enemySprites.length;

         for(int index = 0; index < count; ++index) {
            if (this.enemySprites[index] != null) {
               this.enemySprites[index].release();
            }

            this.enemySprites[index] = null;
         }

         count = this.spritePaths.length;

         for(int index = 0; index < count; ++index) {
            this.spritePaths[index] = null;
         }

         this.spritePaths = null;
         System.gc();
         this.spriteSizes = null;
         this.enemies = null;
         this.pathTable = null;
         this.explosions = null;
         this.playerBullets = null;
      } catch (Exception e) {
         System.out.println("Can Error 07");
         e.printStackTrace();
      }

      // These releases sit outside the try, so they run even if the nulling above failed;
      // hitSprite, player and enemySprite must be non-null here, and releaseAll nulls them only
      // after this returns.
      this.hitSprite.release();
      this.player.release();
      this.enemySprite.release();
      if (this.level != null) {
         this.level.release();
      }

      this.level = null;
      this.playerImage = null;

      try {
         if (this.musicPlayer != null) {
            this.musicPlayer.stop();
            this.musicPlayer.close();
            this.musicPlayer = null;
         }
      } catch (MediaException e) {
         System.out.println("Can Error 08");
         e.printStackTrace();
      }

      System.gc();
      // spawnProgress, frameCount and menuState start over with the next level, and the movement
      // flags are cleared so no key stays held into it.
      this.spawnProgress = 0;
      this.menuState = 0;
      this.frameCount = 0;
      this.background = null;
      this.resumeOnShow = false;
      this.moveUp = false;
      this.moveDown = false;
      this.moveLeft = false;
      this.moveRight = false;
      System.gc();
   }

   /**
    * Ends a game: after releaseResources it also drops the level-0 containers and player objects
    * and zeroes levelNumber and the counters, so the next startGame builds everything again from
    * level 0. The run tail and the quit key call it before switching screens.
    */
   private void releaseAll() {
      this.releaseResources();
      System.gc();
      this.playerBullets = null;
      this.enemyBullets = null;
      this.pathTable = null;
      this.enemies = null;
      this.explosions = null;
      this.effectImages = null;
      this.bodyImages = null;
      this.backgroundImages = null;
      this.playerImage = null;
      this.levelInfo = null;
      this.enemySprites = null;
      this.hitSprite = null;
      this.enemySprite = null;
      this.player = null;
      this.level = null;
      System.gc();
      this.levelNumber = 0;
      this.spawnProgress = 0;
      this.frameCount = 0;
      this.progressBarFill = 0;
      this.fireTick = 0;

      try {
         if (this.musicPlayer != null) {
            this.musicPlayer.stop();
            this.musicPlayer.close();
            this.musicPlayer = null;
         }
      } catch (MediaException e) {
         System.out.println("Can Error 09");
         e.printStackTrace();
      }

      System.gc();
   }

   /**
    * Draws enemy kinds 0 to 9 and pickups, advances death animations and frees each slot and its
    * path entry when its animation ends, then runs the boss ending. Kinds 10 to 15 are drawn in
    * renderFrame before this, so these appear above them.
    */
   private void drawSprites(Graphics g) {
      int count = this.enemies.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.enemies[slot][0][0] == 1) {
            int frame;
            switch(this.enemies[slot][0][1]) {
            // Pickups alternate between the two frames of their type by the parity of the tick
            // count in [0][3]; type 1 shows frames 2 and 3.
            case -1:
               frame = 0;
               switch(this.enemies[slot][0][2]) {
               case 0:
                  if (this.enemies[slot][0][3] % 2 == 1) {
                     frame = 0;
                  } else {
                     frame = 1;
                  }
                  break;
               case 1:
                  if (this.enemies[slot][0][3] % 2 == 1) {
                     frame = 2;
                  } else {
                     frame = 3;
                  }
                  break;
               case 2:
                  if (this.enemies[slot][0][3] % 2 == 1) {
                     frame = 4;
                  } else {
                     frame = 5;
                  }
               }

               this.energySprite.drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], frame, 3);
               break;
            case 0:
               // [6][0] adds 1 to the frame on the draw after a hit and is then cleared; clearing
               // it is also what lets updateEnemies apply contact damage again on the next tick.
               if (this.enemies[slot][4][0] == 0) {
                  this.enemySprites[0].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                  this.enemies[slot][6][0] = 0;
                  g.drawImage(this.flashImage, this.enemies[slot][2][0] + 6, this.enemies[slot][2][1] + 8, 20);
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[0].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.enemies[slot][0][0] = 0;
                  // Freeing the path entry as well lets addEnemyPath reuse it.
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            case 1:
               if (this.enemies[slot][4][0] == 0) {
                  this.enemySprites[1].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                  this.enemies[slot][6][0] = 0;
                  g.drawImage(this.flashImage, this.enemies[slot][2][0] + 6, this.enemies[slot][2][1] + 8, 20);
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[1].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }

                  // Kind 1 drops a pickup only when it finishes dying on a frame whose count
                  // leaves 2 mod 7; kinds 3 and 5 always drop one.
                  if (this.frameCount % 7 == 2) {
                     this.spawnPickup(this.enemies[slot][2][0], this.enemies[slot][2][1]);
                  }
               }
               break;
            case 2:
               if (this.enemies[slot][4][0] == 0) {
                  this.enemySprites[2].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                  this.enemies[slot][6][0] = 0;
                  g.drawImage(this.flashImage, this.enemies[slot][2][0] + 6, this.enemies[slot][2][1] + 8, 20);
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[2].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            case 3:
               if (this.enemies[slot][4][0] == 0) {
                  this.enemySprites[3].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                  this.enemies[slot][6][0] = 0;
                  g.drawImage(this.flashImage, this.enemies[slot][2][0] + 6, this.enemies[slot][2][1] + 8, 20);
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[3].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }

                  this.spawnPickup(this.enemies[slot][2][0], this.enemies[slot][2][1]);
               }
               break;
            case 4:
               if (this.enemies[slot][4][0] == 0) {
                  // Kind 4 picks its frame from its step direction: 1 for down-right, 2 for
                  // straight down at 2 px or more, 3 for down-left, 4 for straight left; otherwise
                  // [6][0] keeps its last value, including the 1 a hit sets.
                  if (this.enemies[slot][9][3] > 0 && this.enemies[slot][9][2] > 0) {
                     this.enemies[slot][6][0] = 1;
                  }

                  if (this.enemies[slot][9][2] == 0 && this.enemies[slot][9][3] >= 2) {
                     this.enemies[slot][6][0] = 2;
                  }

                  if (this.enemies[slot][9][3] == 0 && this.enemies[slot][9][2] < 0) {
                     this.enemies[slot][6][0] = 4;
                  }

                  if (this.enemies[slot][9][3] > 0 && this.enemies[slot][9][2] < 0) {
                     this.enemies[slot][6][0] = 3;
                  }

                  this.enemySprites[4].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][6][0], 3);
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[4].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            case 5:
               if (this.enemies[slot][4][0] == 0) {
                  frame = 0;
                  // Kind 5 shows frame 1 while moving up and frame 0 otherwise.
                  if (this.enemies[slot][9][3] < 0) {
                     frame = 1;
                  }

                  this.enemySprites[5].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], frame, 3);
                  g.drawImage(this.flashImage, this.enemies[slot][2][0] + 6, this.enemies[slot][2][1] + 8, 20);
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[5].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }

                  this.spawnPickup(this.enemies[slot][2][0], this.enemies[slot][2][1]);
               }
               break;
            case 6:
               if (this.enemies[slot][4][0] == 0) {
                  // Kinds 6 and 8 keep -1 or 1 in [6][0] by horizontal direction and draw frame 1
                  // plus it; when dx is 0 the last value stays, and a hit sets it to 1.
                  if (this.enemies[slot][9][2] < 0) {
                     this.enemies[slot][6][0] = -1;
                  }

                  if (this.enemies[slot][9][2] > 0) {
                     this.enemies[slot][6][0] = 1;
                  }

                  this.enemySprites[6].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], 1 + this.enemies[slot][6][0], 3);
                  g.drawImage(this.flashImage, this.enemies[slot][2][0] + 6, this.enemies[slot][2][1] + 8, 20);
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[6].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            case 7:
               if (this.enemies[slot][4][0] == 0) {
                  this.enemySprites[7].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                  this.enemies[slot][6][0] = 0;
                  g.drawImage(this.flashImage, this.enemies[slot][2][0] + 6, this.enemies[slot][2][1] + 8, 20);
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[7].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            case 8:
               if (this.enemies[slot][4][0] == 0) {
                  if (this.enemies[slot][9][2] < 0) {
                     this.enemies[slot][6][0] = -1;
                  }

                  if (this.enemies[slot][9][2] > 0) {
                     this.enemies[slot][6][0] = 1;
                  }

                  this.enemySprites[8].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], 1 + this.enemies[slot][6][0], 3);
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[8].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            case 9:
               if (this.enemies[slot][4][0] == 0) {
                  this.enemySprites[9].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                  this.enemies[slot][6][0] = 0;
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[9].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            default:
               break;
            }

            // Boss ending, run for the boss body while bossActive is set.
            if (this.bossActive && this.enemies[slot][5][0] == 1) {
               if (this.levelNumber == 1) {
                  // On levels 1 and 2 the boss is done when kinds 11, 12 and 13 have each finished
                  // dying; level 3 adds kind 14. renderFrame sets those dead flags when their
                  // death animations end.
                  this.bossPartsDead = this.enemySprites[11].dead & this.enemySprites[12].dead & this.enemySprites[13].dead;
               } else if (this.levelNumber == 2) {
                  this.bossPartsDead = this.enemySprites[11].dead & this.enemySprites[12].dead & this.enemySprites[13].dead;
               } else if (this.levelNumber == 3) {
                  this.bossPartsDead = this.enemySprites[11].dead & this.enemySprites[12].dead & this.enemySprites[13].dead & this.enemySprites[14].dead;
               }

               if (this.bossPartsDead) {
                  // On level 8 every active slot, the body's own included, is marked dying once
                  // the parts are dead.
                  if (this.levelNumber == 8) {
                     int all = this.enemies.length;

                     for(int other = 0; other < all; ++other) {
                        if (this.enemies[other][0][0] == 1) {
                           this.enemies[other][4][0] = 1;
                        }
                     }
                  }

                  // The blast counter in [4][2] advances every other frame, so one cycle from 0 to
                  // 5 takes about ten frames.
                  if (this.frameCount % 2 == 0) {
                     this.enemies[slot][4][2]++;
                  }

                  // The body keeps exploding while bossBlasts is 0 or more, and each wrap of the
                  // animation counter spends one.
                  if (this.enemies[slot][4][2] <= this.enemies[slot][4][1] + 1 && this.bossBlasts >= 0) {
                     if (this.enemies[slot][4][2] == this.enemies[slot][4][1] + 1) {
                        this.enemies[slot][4][2] = 0;
                        --this.bossBlasts;
                     }

                     int roll;
                     // nextInt() % 20 lies in -19 to 19: a negative roll draws a blast 30 px above
                     // the body, 0 to 9 one near its middle and 10 to 19 one 40 px below, each
                     // shifted sideways by up to 14 px.
                     if ((roll = (new Random()).nextInt() % 20) < 0) {
                        Sprite blast = this.enemySprites[10];
                        int blastX = this.enemies[slot][2][0] - (new Random()).nextInt() % 15;
                        int blastY = this.enemies[slot][2][1] - 30;
                        blast.drawFrameAlt(g, blastX, blastY, this.enemies[slot][4][2] - 1, 3);
                     } else if (roll < 10) {
                        Sprite blast = this.enemySprites[10];
                        int blastX = this.enemies[slot][2][0] - (new Random()).nextInt() % 12;
                        int blastY = this.enemies[slot][2][1] + (new Random()).nextInt() % 24;
                        blast.drawFrameAlt(g, blastX, blastY, this.enemies[slot][4][2] + 1, 3);
                     } else if (roll < 20) {
                        Sprite blast = this.enemySprites[10];
                        int blastX = this.enemies[slot][2][0] + (new Random()).nextInt() % 13;
                        int blastY = this.enemies[slot][2][1] + 40;
                        blast.drawFrameAlt(g, blastX, blastY, this.enemies[slot][4][2] + 2, 3);
                     }
                  } else {
                     // After the last blast cycle the body leaves the screen, 4 px per frame
                     // upward on level 1 and downward elsewhere, and its slot is freed past y -100
                     // or 300, which ends bossActive.
                     if (this.levelNumber == 1) {
                        this.enemies[slot][2][1] -= 4;
                        if (this.enemies[slot][2][1] < -100) {
                           this.enemies[slot][0][0] = 0;
                           this.bossPartsDead = false;
                           this.bossActive = false;
                        }
                     } else {
                        this.enemies[slot][2][1] += 4;
                        if (this.enemies[slot][2][1] > 300) {
                           this.enemies[slot][0][0] = 0;
                           this.bossPartsDead = false;
                           this.bossActive = false;
                        }
                     }

                     // This runs on every frame of the exit, so the path entry and bossFighting
                     // are released at once while the body keeps moving.
                     this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                     if (this.enemies[slot][10][3] == 1) {
                        this.bossFighting = false;
                        this.enemies[slot][10][3] = 0;
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Builds the tables and images for the level after levelNumber, then increments levelNumber.
    * The first call, at levelNumber 0, also creates the containers and player objects kept across
    * levels and resets the score; later calls release the previous level first and pause 1.6 s
    * while the loading thread keeps animating. Resource errors are printed and loading carries on.
    */
   private void loadLevel() {
      System.gc();
      if (this.levelNumber > 0 && this.levelNumber < 8) {
         this.releaseResources();
         sleepMs(1600);
      }

      // SurfacePool gets the zero-based index of the level being loaded and is released once its
      // data has been copied out below.
      this.level = new SurfacePool(this.levelNumber);
      if (this.levelNumber == 0) {
         this.gameLost = false;
         this.finalWin = false;
         this.score = 0;
         try {
            this.effectImages = new Image[3];
            this.bodyImages = new Image[this.level.bodyImages.length];
            this.backgroundImages = new Image[1];
            this.hitSprite = new Sprite();
            this.player = new HitEffect();
            this.enemySprite = new Sprite();
            this.enemySprites = new Sprite[16];
            this.levelInfo = new String[this.level.bgConfig.length];
            int count = this.levelInfo.length;

            for(int index = 0; index < count; ++index) {
               this.levelInfo[index] = this.level.bgConfig[index];
            }
         } catch (Exception e) {
            System.out.println("Can Error 09");
            e.printStackTrace();
         }
      }

      try {
         try {
            this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
         } catch (Exception e) {
            System.out.println("Can Error 10");
            e.printStackTrace();
         }

         this.playerImage = Image.createImage("/pic/myship.png");
         this.engineImage = Image.createImage("/png/subengine.png");
         this.engineSprite = new Sprite();
         this.engineSprite.setImage(this.engineImage);
         this.engineSprite.setFrameSize(this.engineImage.getWidth() / 2, this.engineImage.getHeight(), 2);
         this.bombEffect = new Sprite();
         this.bombImage = Image.createImage("/pic/missilebomb.png");
         this.bombEffect.setImage(this.bombImage);
         this.bombEffect.setFrameSize(this.bombImage.getWidth() / 8, this.bombImage.getHeight(), 2);
         this.missileSprite = new Sprite();
         this.missileImage = Image.createImage("/pic/missile.png");
         this.missileSprite.setImage(this.missileImage);
         this.missileSprite.setFrameSize(this.missileImage.getWidth() / 3, this.missileImage.getHeight(), 2);
         // Music follows the star-key choice on every level.
         if (this.musicEnabled) {
            this.musicOn = true;
         }

         this.flashImage = Image.createImage("/pic/show.png");
         this.enemyBulletImage = Image.createImage("/pic/ebullets.png");
         this.enemyBulletImage1 = Image.createImage("/pic/ebullets1.png");
         // An exception skips every later load in this try, so the images above load before the
         // music; a failed player leaves musicPlayer null, as releaseResources left it.
         this.midiStream = this.getClass().getResourceAsStream("/pic/bgmusic.mid");
         this.musicPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
         this.musicPlayer.prefetch();
      } catch (IOException e) {
         System.out.println("Can Error 11");
         e.printStackTrace();
      } catch (Exception e) {
         System.out.println("Can Error 12");
         e.printStackTrace();
      }

      // Pool sizes: 15 objects and 15 path entries, 25 player bullets of 9 columns, 30 enemy
      // bullets of 10 and, below, 5 explosions; each is a fixed pool scanned for its first free
      // slot.
      this.helperPositions = new short[2][4];
      this.pathTable = new int[15][15][4];
      this.enemies = new int[15][15][4];
      this.playerBullets = new int[25][9];
      this.enemyBullets = new int[30][10];
      // Each spawn row copies 15 columns and 10 path points, so the level data must supply at
      // least that many per row.
      this.enemyPaths = new short[this.level.spriteInfo.length][10][4];
      this.spawnTable = new short[this.level.spriteInfo.length][15];
      int count = this.level.spriteInfo.length;

      for(int row = 0; row < count; ++row) {
         for(int column = 0; column < 15; ++column) {
            this.spawnTable[row][column] = this.level.spriteInfo[row][column];
         }

         for(int point = 0; point < 10; ++point) {
            for(int field = 0; field < 4; ++field) {
               this.enemyPaths[row][point][field] = this.level.pathPoints[row][point][field];
            }
         }
      }

      this.spriteSizes = new int[this.level.resourceLines.length][2];
      this.spritePaths = new String[this.level.resourceLines.length];

      // run's loading loop waits until this is non-null again, so clearing it first keeps play
      // from starting before the new background is assigned below.
      this.backgroundImages[0] = null;

      for(int index = 0; index < 3; ++index) {
         this.effectImages[index] = this.level.effectImages[index];
      }

      count = this.bodyImages.length;

      for(int index = 0; index < count; ++index) {
         this.bodyImages[index] = this.level.bodyImages[index];
      }

      this.backgroundImages[0] = this.level.backgroundImages[0];

      this.hitSprite.setImage(this.effectImages[0]);
      this.hitSprite.setFrameSize(this.effectImages[0].getWidth(), this.effectImages[0].getHeight(), 1);
      this.explosions = new int[5][3];
      this.player.reset();
      this.player.setBaseImage(this.effectImages[1]);
      this.player.frames = this.effectImages[2];
      count = this.spritePaths.length;

      for(int index = 0; index < count; ++index) {
         this.spritePaths[index] = this.level.resourceLines[index];
      }

      this.enemySprite.setImage(this.bodyImages[0]);
      this.enemySprite.setFrameSize(this.bodyImages[0].getWidth(), this.bodyImages[0].getHeight(), 1);

      // Kinds 0 to 9 load now and higher kinds wait for loadPendingSprites; releaseResources nulls
      // all sprites between levels, so each level loads its own.
      for(int kind = 0; kind <= 9; ++kind) {
         if (this.enemySprites[kind] == null) {
            this.enemySprites[kind] = new Sprite();
            String fileName = this.spritePaths[kind].substring(8, this.spritePaths[kind].indexOf('g') + 1);

            try {
               if (!fileName.equals("NULL.png")) {
                  System.out.println("/pic/" + fileName);
                  Image image = Image.createImage("/pic/" + fileName);
                  this.enemySprites[kind].setImage(image);
                  this.enemySprites[kind].setAltImage(this.effectImages[2]);
                  this.spriteSizes[kind][0] = image.getWidth();
                  this.spriteSizes[kind][1] = image.getHeight();
                  this.spritePaths[kind] = null;
               }
            } catch (IOException e) {
               System.out.println("Can Error 13");
               e.printStackTrace();
            }
         }
      }

      // Its loop count is checked in run: more than 380 loops also clears the level.
      this.background = new ScrollLayer(this.screenWidth, this.screenHeight);
      this.background.setTexture(this.backgroundImages[0], 1, 7);
      this.background.setMotion(0, 0, 2, 0);
      this.background.loops = 0;
      this.background.setRepeatCount(1, 380);
      // The pool's data has been copied out, so the pool is released and dropped before play.
      this.level.release();
      this.level = null;
      System.gc();
      // From here on levelNumber is the 1-based level in play, and the per-level flags below are
      // reset for it.
      ++this.levelNumber;
      this.spawnProgress = 0;
      this.levelIntroTimer = 20;
      this.stopRequested = false;
      this.bossFighting = false;
      this.bossBlasts = 3;
      this.gameOver = false;
      this.levelClear = false;
      this.helpShown = false;
      this.paused = false;
   }

   /**
    * Draws one frame of play back to front: background, boss parts (kinds 10 to 15), other enemies
    * and pickups, bullets, ship and helpers, energy bar, explosions, HUD text, bomb effects and
    * finally the overlay screens. Like drawSprites it advances death animations and frees slots,
    * so painting changes game state.
    */
   private void renderFrame(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0, 123, 0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if (this.background != null) {
         // During a boss fight the background is put in endless mode, and it is switched back on
         // the first frame after the fight ends.
         if (this.bossFighting) {
            this.background.endless = true;
         } else {
            this.background.endless = false;
         }

         this.background.paint(g);
      }

      int count = this.enemies.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.enemies[slot][0][0] == 1) {
            switch(this.enemies[slot][0][1]) {
            case 10:
               if (this.enemySprites[10] != null) {
                  this.enemySprites[10].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2], 3);
               }
               break;
            case 11:
               if (this.enemies[slot][4][0] == 0) {
                  if (this.enemySprites[11] != null) {
                     if (this.levelNumber == 1) {
                        // Level 1's kind 11 cycles its own three frames, one step every 12 frames.
                        if (this.frameCount % 12 == 1) {
                           ++this.enemies[slot][3][2];
                           if (this.enemies[slot][3][2] >= 3) {
                              this.enemies[slot][3][2] = 0;
                           }
                        }

                        this.enemySprites[11].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2], 3);
                     } else {
                        this.enemySprites[11].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                        this.enemies[slot][6][0] = 0;
                     }
                  }
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  if (this.enemySprites[11] != null) {
                     this.enemySprites[11].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
                  }
               } else {
                  // The dead flag lives on the kind's sprite, not the slot, so it is shared by
                  // every object of that kind; the boss check in drawSprites reads it.
                  this.enemySprites[11].dead = true;
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            case 12:
               if (this.enemies[slot][4][0] == 0) {
                  if (this.enemySprites[12] != null) {
                     if (this.levelNumber == 1) {
                        this.enemySprites[12].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                        this.enemies[slot][6][0] = 0;
                     } else {
                        this.enemySprites[12].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                        this.enemies[slot][6][0] = 0;
                     }
                  }
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  if (this.enemySprites[12] != null) {
                     this.enemySprites[12].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
                  }
               } else {
                  this.enemySprites[12].dead = true;
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            case 13:
               if (this.enemies[slot][4][0] == 0) {
                  if (this.enemySprites[13] != null) {
                     if (this.levelNumber == 1) {
                        this.enemySprites[13].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                        this.enemies[slot][6][0] = 0;
                     } else {
                        this.enemySprites[13].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                        this.enemies[slot][6][0] = 0;
                     }
                  }
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  if (this.enemySprites[13] != null) {
                     this.enemySprites[13].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
                  }
               } else {
                  this.enemySprites[13].dead = true;
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            case 14:
               // Kind 14 on level 5 cycles its own three frames every 18 frames; on other levels
               // it adds the hit offset like the other parts.
               if (this.levelNumber != 5) {
                  if (this.enemies[slot][4][0] == 0) {
                     if (this.enemySprites[14] != null) {
                        this.enemySprites[14].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                     }

                     this.enemies[slot][6][0] = 0;
                  } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                     if (this.enemySprites[14] != null) {
                        this.enemySprites[14].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
                     }
                  } else {
                     this.enemySprites[14].dead = true;
                     this.enemies[slot][4][2] = 0;
                     this.enemies[slot][4][0] = 0;
                     this.enemies[slot][0][0] = 0;
                     this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                     if (this.enemies[slot][10][3] == 1) {
                        this.bossFighting = false;
                        this.enemies[slot][10][3] = 0;
                     }
                  }
               }

               if (this.levelNumber == 5) {
                  if (this.enemies[slot][4][0] == 0) {
                     if (this.frameCount % 18 == 0) {
                        ++this.enemies[slot][3][2];
                        if (this.enemies[slot][3][2] >= 3) {
                           this.enemies[slot][3][2] = 0;
                        }
                     }

                     this.enemySprites[14].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2], 3);
                  } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                     this.enemySprites[14].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
                  } else {
                     this.enemySprites[14].dead = true;
                     this.enemies[slot][4][2] = 0;
                     this.enemies[slot][4][0] = 0;
                     this.enemies[slot][0][0] = 0;
                     this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                     if (this.enemies[slot][10][3] == 1) {
                        this.bossFighting = false;
                        this.enemies[slot][10][3] = 0;
                     }
                  }
               }
               break;
            case 15:
               if (this.enemies[slot][4][0] == 0) {
                  this.enemySprites[15].drawAligned(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.enemies[slot][3][2] + this.enemies[slot][6][0], 3);
                  this.enemies[slot][6][0] = 0;
               } else if (this.enemies[slot][4][2]++ < this.enemies[slot][4][1]) {
                  this.enemySprites[15].drawFrameAlt(g, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][4][2] - 1, 3);
               } else {
                  this.enemySprites[15].dead = true;
                  this.enemies[slot][4][2] = 0;
                  this.enemies[slot][4][0] = 0;
                  this.enemies[slot][0][0] = 0;
                  this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
                  if (this.enemies[slot][10][3] == 1) {
                     this.bossFighting = false;
                     this.enemies[slot][10][3] = 0;
                  }
               }
               break;
            default:
               break;
            }
         }
      }

      this.drawSprites(g);
      count = this.playerBullets.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.playerBullets[slot][0] == 1) {
            if (this.playerBullets[slot][5] == 1) {
               g.drawImage(this.bodyImages[2], this.playerBullets[slot][1], this.playerBullets[slot][2], 17);
            } else {
               g.drawImage(this.bodyImages[3], this.playerBullets[slot][1], this.playerBullets[slot][2], 17);
            }
         }
      }

      int bulletWidth = this.enemyBulletImage.getWidth();
      int bulletHeight = this.enemyBulletImage.getHeight();
      count = this.enemyBullets.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.enemyBullets[slot][0] == 1) {
            // Types 1 and 3 use one half of enemyBulletImage, picked by the parity of the bullet's
            // age: the clip shows a half-width window at the bullet, and for odd ages the image is
            // shifted left by half its width; the clip is restored to the full screen afterwards.
            if (this.enemyBullets[slot][5] == 1 || this.enemyBullets[slot][5] == 3) {
               if (this.enemyBullets[slot][9] % 2 == 1) {
                  g.setClip(this.enemyBullets[slot][1], this.enemyBullets[slot][2], bulletWidth / 2, bulletHeight);
                  g.drawImage(this.enemyBulletImage, this.enemyBullets[slot][1] - bulletWidth / 2, this.enemyBullets[slot][2], 20);
               } else {
                  g.setClip(this.enemyBullets[slot][1], this.enemyBullets[slot][2], bulletWidth / 2, bulletHeight);
                  g.drawImage(this.enemyBulletImage, this.enemyBullets[slot][1], this.enemyBullets[slot][2], 20);
               }

               g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }

            if (this.enemyBullets[slot][5] == 2) {
               g.drawImage(this.enemyBulletImage1, this.enemyBullets[slot][1], this.enemyBullets[slot][2], 33);
            }
         }
      }

      if (this.player != null) {
         this.player.paint(g);
         g.drawImage(this.flashImage, this.player.centerX + 4, this.player.centerY + 8, 20);
         if (this.helpersOut) {
            this.engineSprite.draw(g, this.helperPositions[0][0], this.helperPositions[0][1], 0, 20);
            this.engineSprite.draw(g, this.helperPositions[1][0], this.helperPositions[1][1], 1, 20);
         }

         g.setColor(255, 0, 255);
         g.drawRect(this.screenWidth - 40, 1, 19, 4);
         // energy 30 gives 30 / 7 = 4 and a fill of 4 * 5 = 20 px. Once dying is true the fill is
         // empty.
         int health = this.player.energy / 7;
         g.setColor(244, 0, 0);
         if (!this.player.dying) {
            g.fillRect(this.screenWidth - 41, 2, 4 * (health + 1), 3);
         } else {
            g.fillRect(this.screenWidth - 41, 2, 0, 3);
         }
      }

      count = this.explosions.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.explosions[slot][0] == 1) {
            this.hitSprite.draw(g, this.explosions[slot][1], this.explosions[slot][2], 0, 3);
            this.explosions[slot][0] = 0;
         }
      }

      g.drawString("炸弹X" + this.player.bombs, 5, 13, 20);
      // While the missile climbs, two copies draw 50 px apart and five bursts play; burst counters
      // advance every 2nd, 3rd or 4th frame.
      if (this.superBombActive) {
         this.missileSprite.draw(g, this.bombX + 100, this.bombY, this.bombFrame % 3, 20);
         this.missileSprite.draw(g, this.bombX + 50, this.bombY, this.bombFrame % 3, 20);
         if (this.frameCount % 2 == 1) {
            ++this.fxFrame1;
         }

         if (this.frameCount % 3 == 1) {
            ++this.fxFrame2;
         }

         if (this.frameCount % 4 == 1) {
            ++this.fxFrame3;
         }

         if (this.frameCount % 4 == 3) {
            ++this.fxFrame4;
         }

         if (this.frameCount % 3 == 2) {
            ++this.fxFrame5;
         }

         if (this.fxFrame1 > 7) {
            this.fxFrame1 = 0;
         }

         if (this.fxFrame2 > 7) {
            this.fxFrame2 = 0;
         }

         if (this.fxFrame3 > 7) {
            this.fxFrame3 = 0;
         }

         if (this.fxFrame4 > 7) {
            this.fxFrame4 = 0;
         }

         if (this.fxFrame5 > 7) {
            this.fxFrame5 = 0;
         }

         // Burst positions are fixed screen coordinates, not tied to the missile.
         this.bombEffect.draw(g, 23, 78, this.fxFrame1, 3);
         this.bombEffect.draw(g, 89, 23, this.fxFrame3, 3);
         this.bombEffect.draw(g, 120, 60, this.fxFrame2, 3);
         this.bombEffect.draw(g, 46, 112, this.fxFrame4, 3);
         this.bombEffect.draw(g, 157, 89, this.fxFrame5, 3);
      }

      // The level text counts down per paint, so how long it shows depends on the repaint rate;
      // loadLevel sets 20.
      if (this.levelIntroTimer > 0) {
         --this.levelIntroTimer;
         g.setColor(16711935);
         g.drawString("进入第" + this.levelNumber + "关", this.screenWidth / 2, this.getHeight() / 2 - 25, 17);
      }

      g.setColor(16711680);
      g.drawString("" + this.score, this.screenWidth - 90, 13, 20);
      // One ship icon per life beyond the current one, placed side by side from x = 5.
      int spareLives = this.player.lives - 1;
      int shipWidth = this.playerImage.getWidth();

      for(int life = 0; life < spareLives; ++life) {
         g.drawImage(this.playerImage, 5 + life * shipWidth, 3, 20);
      }

      if (this.gameOver) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(255);
         g.drawString("游戏结束", this.screenWidth / 2, this.screenHeight / 2 - 25, 17);
      }

      // A normal clear repaints only the background under the message; the final clear blanks the
      // screen.
      if (this.levelClear && !this.gameLost) {
         if (this.finalWin) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0, 255, 0);
            g.drawString("恭喜！", this.screenWidth / 2, this.screenHeight / 2 - 20, 33);
            g.drawString("你已经全部通关！", this.screenWidth / 2, this.screenHeight / 2, 33);
         } else {
            this.background.paint(g);
            g.setColor(255, 0, 0);
            g.drawString("恭喜进入第" + (this.levelNumber + 1) + "关", this.screenWidth / 2, this.screenHeight / 2 - 25, 33);
            this.stopRequested = false;
         }
      }

      // The help page is drawn last so it covers everything; its lines are 24 px apart from y =
      // 13.
      if (this.helpShown) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(255);
         String[] helpLines = new String[]{"=游戏帮助=", "方向键上/数字2：向上移动", "方向键下/数字8：向下移动", "方向键左/数字4：向左移动", "方向键右/数字6：向右移动", "OK键/数字键5:投掷炸弹", "*键：打开/关闭音乐", "#键：游戏帮助", "右软键：暂停/返回游戏", "左软键：暂停状态退出游戏"};

         for(int line = 0; line < helpLines.length; ++line) {
            g.drawString(helpLines[line], this.screenWidth / 2, 13 + line * 24, 17);
         }

         g.setColor(255, 255, 0);
         g.drawString(MenuCanvas.softKeyLabels[1], this.screenWidth - 2, this.screenHeight - 20, 24);
      }

   }

   /**
    * Fills a rectangle with its four corner pixels left out, using two overlapping fills; boxes 2
    * px high or less are filled plainly. For 150x16 at (44, 129) the first fill covers rows 130 to
    * 143 at full width and the second columns 45 to 192 at full height.
    */
   public static void fillBox(Graphics g, int x, int y, int width, int height) {
      if (height <= 2) {
         g.fillRect(x, y, width, height);
      } else {
         g.fillRect(x, y + 1, width, height - 2);
         g.fillRect(x + 1, y, width - 2, height);
      }

   }

   /**
    * Draws the loading bar in state 1, or the play frame in state 2 with the pause image and the
    * story panel on top when they apply.
    */
   public final void paint(Graphics g) {
      g.setFont(MenuCanvas.smallFont);
      if (this.state == 1) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(16777215);
         g.drawString("加载关卡资源...", this.screenWidth / 2, 107, 17);
         g.setColor(181, 181, 181);
         // The outer box is centred at x 44, y 129; the fill sits 1 px right and 2 px down at x
         // 45, y 131 and grows with progressBarFill.
         fillBox(g, (this.screenWidth - this.progressBarMax) / 2 - 1, 129, this.progressBarMax, 16);
         g.setColor(6, 6, 89);
         fillBox(g, (this.screenWidth - this.progressBarMax) / 2, 131, this.progressBarFill, 12);
      }

      if (this.state == 2) {
         this.renderFrame(g);
         if (this.paused) {
            g.setColor(16711680);

            try {
               // The pause image is decoded from the resource on every paint while paused; a
               // failure is printed and the labels are skipped.
               g.drawImage(Image.createImage("/pic/pause.png"), this.screenWidth / 2, this.screenHeight / 2, 3);
               g.setColor(255, 255, 0);
               g.drawString(MenuCanvas.softKeyLabels[2], 2, this.screenHeight - 20, 20);
               g.drawString(MenuCanvas.softKeyLabels[1], this.screenWidth - 2, this.screenHeight - 20, 24);
            } catch (Exception e) {
               System.out.println("Can Error 14");
               e.printStackTrace();
            }
         }

         // The story panel fills the bottom 50 px and shows lines storyIndex and storyIndex + 1; a
         // block with an odd number of lines shows its last line alone.
         if (this.menuState == -1) {
            if (this.storyIndex < this.storyLines[this.levelNumber - 1].length) {
               g.setColor(3342336);
               g.fillRect(0, this.screenHeight - 50, this.screenWidth, 50);
               g.setColor(16315392);
               g.drawRect(0, this.screenHeight - 49, this.screenWidth - 1, 48);
               g.drawImage(this.storyIcon, 2, this.screenHeight - 48, 20);
               g.setColor(16751104);
               g.drawString(this.storyLines[this.levelNumber - 1][this.storyIndex], (this.screenWidth - 42) / 2 + 41, this.screenHeight - 46, 17);
            } else {
               ++this.storyIndex;
            }

            if (this.storyIndex + 1 < this.storyLines[this.levelNumber - 1].length) {
               g.drawString(this.storyLines[this.levelNumber - 1][this.storyIndex + 1], (this.screenWidth - 42) / 2 + 41, this.screenHeight - 23, 17);
            } else {
               ++this.storyIndex;
            }
         }

      }

   }

   /**
    * Moves player bullets by their dx, dy, frees those above the top edge and then resolves hits.
    */
   private void moveBullets() {
      int count = this.playerBullets.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.playerBullets[slot][0] == 1) {
            this.playerBullets[slot][1] += this.playerBullets[slot][3];
            this.playerBullets[slot][2] += this.playerBullets[slot][4];
            if (this.playerBullets[slot][2] < 0) {
               this.playerBullets[slot][0] = 0;
            }
         }
      }

      this.checkBulletHits();
   }

   /**
    * Each eligible enemy is tested against the bullets in slot order and takes at most one hit per
    * tick, from the first overlapping bullet, with the bullet taken as a 2x4 box.
    */
   private void checkBulletHits() {
      int count = this.enemies.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.enemies[slot][0][0] == 1 && this.enemies[slot][4][0] == 0 && this.enemies[slot][1][1] != 0 && this.enemies[slot][5][0] == 0 && this.enemies[slot][0][1] != -1) {
            int bullets = this.playerBullets.length;

            for(int bullet = 0; bullet < bullets; ++bullet) {
               if (this.playerBullets[bullet][0] == 1 && overlaps(this.playerBullets[bullet][1], this.playerBullets[bullet][2], 2, 4, this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1])) {
                  // Damage is twice the bullet power, so 2, 4 or 6: an enemy with 10 hit points
                  // dies from two power-3 bullets.
                  this.enemies[slot][1][0] -= 2 * this.playerBullets[bullet][5];
                  this.enemies[slot][6][0] = 1;
                  if (this.enemies[slot][1][0] <= 0) {
                     this.enemies[slot][4][0] = 1;
                     // Kill score is the kind plus 5, so a kind 3 enemy gives 8; kinds 15 and
                     // above give none.
                     if (this.enemies[slot][0][1] < 15) {
                        this.score += this.enemies[slot][0][1] + 5;
                     }
                  }

                  this.addExplosion(this.playerBullets[bullet][1], this.playerBullets[bullet][2]);
                  this.playerBullets[bullet][0] = 0;
                  break;
               }
            }
         }
      }

   }

   /**
    * Per active object, once per tick: links it to its path entry on the first tick, moves it
    * along the current leg or waits, fires on schedule, moves pickups, resolves contact with the
    * ship and frees objects whose path has finished.
    */
   private void updateEnemies() {
      int count = this.enemies.length;

      for(int slot = 0; slot < count; ++slot) {
         if (this.enemies[slot][0][0] == 1) {
            if (this.enemies[slot][0][1] != -1) {
               // The entry is found once, by owner slot; its terminator row supplies the repeat
               // count and the boss-fight flag.
               if (this.enemies[slot][8][0] == 0) {
                  int paths = this.pathTable.length;

                  for(int path = 0; path < paths; ++path) {
                     if (this.pathTable[path][0][0] != 0 && this.pathTable[path][0][3] == slot) {
                        this.enemies[slot][8][2] = path;
                        this.enemies[slot][10][2] = this.pathTable[path][this.pathTable[path][0][1] + 1][0];
                        this.enemies[slot][10][3] = this.pathTable[path][this.pathTable[path][0][1] + 1][1];
                        break;
                     }
                  }

                  this.enemies[slot][8][0] = 1;
               }

               if (this.enemies[slot][9][0] == 0) {
                  // Each leg moves for its steps, then waits its ticks, and only then asks
                  // steerAlongPath for the next leg.
                  if (this.enemies[slot][10][0] <= 0 && this.enemies[slot][10][1] <= 0 && this.enemies[slot][10][2] >= 0) {
                     this.steerAlongPath(this.enemies, slot);
                  } else if (this.enemies[slot][10][0] == 0) {
                     this.enemies[slot][10][1]--;
                  } else {
                     this.enemies[slot][2][0] += this.enemies[slot][9][2];
                     this.enemies[slot][2][1] += this.enemies[slot][9][3];
                     this.enemies[slot][10][0]--;
                  }

                  // Fires every interval x 7 ticks: interval 2 fires on ticks whose count is a
                  // multiple of 14. Boss bodies and pickups never fire.
                  if (this.frameCount % (this.enemies[slot][2][2] * 7) == 0 && this.enemies[slot][0][1] != -1 && this.enemies[slot][5][0] == 0) {
                     this.fireEnemyShots(this.enemies[slot][1][2], this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][2][3], this.enemies[slot][1][3]);
                  }
               }
            }

            // Pickups fall 1 px per tick; type 0 also sways 2 px sideways, reversing every 20
            // ticks. They are removed below y 230.
            if (this.enemies[slot][0][1] == -1) {
               this.enemies[slot][0][3]++;
               if (this.enemies[slot][0][2] == 0) {
                  if (this.frameCount % 20 == 0) {
                     this.enemies[slot][5][2] = 1 - this.enemies[slot][5][2];
                  }

                  if (this.enemies[slot][5][2] == 0) {
                     this.enemies[slot][2][0] += 2;
                  } else {
                     this.enemies[slot][2][0] -= 2;
                  }
               }

               this.enemies[slot][2][1]++;
               if (this.enemies[slot][2][1] > 230) {
                  this.enemies[slot][0][0] = 0;
               }
            }

            // Contact needs a living, collidable, non-boss object overlapping the ship's frame
            // box.
            if (this.enemies[slot][4][0] == 0 && this.enemies[slot][5][0] == 0 && this.enemies[slot][1][1] != 0 && overlaps(this.enemies[slot][2][0], this.enemies[slot][2][1], this.enemies[slot][3][0], this.enemies[slot][3][1], this.player.centerX, this.player.centerY, this.player.frameWidth, this.player.frameHeight)) {
               if (this.enemies[slot][0][1] != -1) {
                  // Contact damage applies only while [6][0] is clear; any hit sets it and drawing
                  // clears it, so contact costs at most 1 energy and 2 enemy hit points per tick.
                  // A blinking ship takes no damage, but the enemy still does.
                  if (this.enemies[slot][6][0] == 0) {
                     if (!this.player.blinking) {
                        this.player.energy--;
                        if (this.player.energy < 0) {
                           this.player.dying = true;
                        }
                     }

                     this.enemies[slot][1][0] -= 2;
                     this.enemies[slot][6][0] = 1;
                     if (this.enemies[slot][1][0] <= 0) {
                        this.enemies[slot][4][0] = 1;
                     }
                  }
               } else {
                  this.enemies[slot][0][0] = 0;
                  // Type 0 sets player.energy to 30, type 1 sets player.weapon to 3, type 2 adds 50
                  // points.
                  switch(this.enemies[slot][0][2]) {
                  case 0:
                     this.player.energy = 30;
                     break;
                  case 1:
                     this.player.weapon = 3;
                     break;
                  case 2:
                     this.score += 50;
                     break;
                  default:
                     break;
                  }

                  // Collecting any pickup also launches the helpers from below the screen corners
                  // if they are not already out.
                  if (!this.helpersOut) {
                     this.helperPositions = new short[][]{{-20, 220, 0, 0}, {200, 220, 0, 0}};
                     this.helpersOut = true;
                     this.helperTimer = 155;
                  }
               }
            }

            // A living object whose spawn row had the boss-fight flag sets bossFighting again on
            // every tick.
            if (this.enemies[slot][10][3] == 1 && this.enemies[slot][4][0] == 0) {
               this.bossFighting = true;
            }

            // A finished path frees the object and its path entry in the same tick.
            if (this.enemies[slot][9][0] == 1) {
               this.enemies[slot][0][0] = 0;
               this.pathTable[this.enemies[slot][8][2]][0][0] = 0;
               if (this.enemies[slot][10][3] == 1) {
                  this.bossFighting = false;
                  this.enemies[slot][10][3] = 0;
               }
            }
         }
      }

   }

   /**
    * Game loop for both loading and play. In state 1 it advances the bar every 80 ms until the bar
    * is full and the level's background is loaded, then stops itself and opens the story panel. In
    * state 2 each pass is one tick: movement, firing, spawning, helpers, bomb, enemies, bullets,
    * end checks, repaint and a sleep to fill 62 ms. After the loop it opens the score or menu
    * screen, or starts the next level.
    */
   public final void run() {
      Thread current = Thread.currentThread();

      while(!this.stopped && current == this.gameThread) {
         if (this.state == 1) {
            if (this.progressBarFill <= this.progressBarMax) {
               this.progressBarFill += 2;
            }

            this.repaint();
            sleepMs(80);
            // A full bar alone is not enough; loadLevel must also have assigned the background,
            // which it does near its end.
            if (this.progressBarFill >= this.progressBarMax && this.backgroundImages[0] != null) {
               this.menuState = -1;
               this.stopped = true;
               this.gameThread = null;
               this.stopRequested = true;
               System.gc();

               try {
                  if (this.musicPlayer != null) {
                     this.musicPlayer.stop();
                  }
               } catch (MediaException e) {
                  System.out.println("Can Error 16");
                  e.printStackTrace();
               }

               // The state-2 block below is tested in the same pass, so one play tick and repaint
               // run before the loop ends; play then waits for key 5 to finish the story panel.
               this.state = 2;
            }
         }

         if (this.state == 2) {
            this.frameStart = System.currentTimeMillis();
            // The missile climbs 10 px per tick, and its flight ends once bombY goes negative.
            if (this.superBombActive) {
               ++this.bombFrame;
               this.bombY -= 10;
               if (this.bombY < 0) {
                  this.superBombActive = false;
               }
            }

            // Ship limits: up by 8 px while centerY > 10, down by 6 px while below height - 20,
            // sideways by 7 px while more than 10 px from each edge, so the ship can stop a few
            // pixels past these limits.
            if (this.moveUp && this.player.centerY > 10) {
               this.player.centerY -= 8;
            }

            if (this.moveDown && this.player.centerY < this.screenHeight - 20) {
               this.player.centerY += 6;
            }

            if (this.moveLeft) {
               this.player.direction = 1;
               if (this.player.centerX > 10) {
                  this.player.centerX -= 7;
               }
            }

            if (this.moveRight) {
               this.player.direction = 2;
               if (this.player.centerX < this.screenWidth - 10) {
                  this.player.centerX += 7;
               }
            }

            // fireTick goes 0, 1, 2 and fires on the tick it reads 2, so the player shoots every
            // third tick.
            if (this.fireTick++ > 1) {
               this.fireTick = 0;
               this.fireWeapon(this.player.weapon);
            }

            if (this.animOffset++ > 236) {
               this.animOffset = -222;
            }

            // Spawning advances one step every fourth tick while the background has passes left
            // and no boss fight holds it.
            if (this.background != null && this.frameCount % 4 == 0 && this.background.passes > 0 && !this.bossFighting) {
               this.spawnProgress++;
               this.loadPendingSprites();
               this.background.passes--;
            }

            if (this.helpersOut) {
               if (this.helperTimer > 0) {
                  int leftDx = this.helperPositions[0][0] - this.player.centerX;
                  int rightDx = this.helperPositions[1][0] - this.player.centerX;
                  int leftDy = this.helperPositions[0][1] - this.player.centerY;
                  int rightDy = this.helperPositions[1][1] - this.player.centerY;
                  // Each helper closes in by 3 px sideways and 4 px vertically per tick (the right
                  // one descends by 5) until within 20 px (left) or 16 px (right) sideways and 10
                  // px vertically, then snaps to 18 px left or 16 px right of the ship and 6 px
                  // above its centre.
                  if (Math.abs(leftDx) > 20) {
                     if (leftDx > 0) {
                        this.helperPositions[0][0] -= 3;
                     } else {
                        this.helperPositions[0][0] += 3;
                     }
                  } else {
                     this.helperPositions[0][0] = (short)(this.player.centerX - 18);
                  }

                  if (Math.abs(leftDy) > 10) {
                     if (leftDy > 0) {
                        this.helperPositions[0][1] -= 4;
                     } else {
                        this.helperPositions[0][1] += 4;
                     }
                  } else {
                     this.helperPositions[0][1] = (short)(this.player.centerY - 6);
                  }

                  if (Math.abs(rightDx) > 16) {
                     if (rightDx > 0) {
                        this.helperPositions[1][0] -= 3;
                     } else {
                        this.helperPositions[1][0] += 3;
                     }
                  } else {
                     this.helperPositions[1][0] = (short)(this.player.centerX + 16);
                  }

                  if (Math.abs(rightDy) > 10) {
                     if (rightDy > 0) {
                        this.helperPositions[1][1] -= 4;
                     } else {
                        this.helperPositions[1][1] += 5;
                     }
                  } else {
                     this.helperPositions[1][1] = (short)(this.player.centerY - 6);
                  }

                  this.helperTimer--;
               }

               // After 155 ticks the helpers fly off, 8 px up and 2 px apart per tick. They are
               // gone when both reach the top.
               if (this.helperTimer == 0) {
                  this.helperPositions[0][0] -= 2;
                  this.helperPositions[0][1] -= 8;
                  this.helperPositions[1][0] += 2;
                  this.helperPositions[1][1] -= 8;
                  if (this.helperPositions[0][1] <= 0 && this.helperPositions[1][1] <= 0) {
                     this.helpersOut = false;
                  }
               }
            }

            // During a bomb, eligible enemies are marked hit, which blocks their contact damage
            // that tick, and all enemy bullets are cleared.
            if (this.superBombFlag) {
               this.superBombTicks++;
               if (this.superBombTicks > 10) {
                  this.superBombTicks = 0;
                  this.superBombFlag = false;
               }

               int count = this.enemies.length;

               for(int slot = 0; slot < count; ++slot) {
                  if (this.enemies[slot][0][0] == 1 && this.enemies[slot][0][1] != -1 && this.enemies[slot][1][1] != 0 && this.enemies[slot][5][0] == 0) {
                     this.enemies[slot][1][0] -= 0;
                     this.enemies[slot][6][0] = 1;
                     if (this.enemies[slot][1][0] <= 0) {
                        this.enemies[slot][4][0] = 1;
                     }
                  }
               }

               count = this.enemyBullets.length;

               for(int slot = 0; slot < count; ++slot) {
                  if (this.enemyBullets[slot][0] == 1) {
                     this.enemyBullets[slot][0] = 0;
                  }
               }
            }

            // Order within a tick: enemies move and fire, then player bullets move and hit, then
            // enemy bullets move and hit the ship.
            this.updateEnemies();
            this.moveBullets();
            int bullets = this.enemyBullets.length;

            for(int slot = 0; slot < bullets; ++slot) {
               if (this.enemyBullets[slot][0] == 1) {
                  this.enemyBullets[slot][1] += this.enemyBullets[slot][3];
                  this.enemyBullets[slot][2] += this.enemyBullets[slot][4];
                  ++this.enemyBullets[slot][9];
                  // A bullet freed here for leaving the screen is still tested against the ship in
                  // this same tick.
                  if (this.enemyBullets[slot][2] > 330 || this.enemyBullets[slot][1] > 250 || this.enemyBullets[slot][1] < 0) {
                     this.enemyBullets[slot][0] = 0;
                  }

                  // A bullet hits only if its 2x4 box overlaps the ship and it also passes
                  // insideOutline or lies inside the ship's box at half height.
                  if (overlaps(this.enemyBullets[slot][1], this.enemyBullets[slot][2], 2, 4, this.player.centerX, this.player.centerY, this.player.frameWidth, this.player.frameHeight) && (insideOutline(this.player.centerX, this.player.centerY, this.player.frameWidth, this.player.frameHeight, this.enemyBullets[slot][1], this.enemyBullets[slot][2]) || overlaps(this.enemyBullets[slot][1], this.enemyBullets[slot][2], 1, 1, this.player.centerX, this.player.centerY, this.player.frameWidth, this.player.frameHeight / 2))) {
                     if (!this.player.blinking) {
                        this.player.energy -= this.enemyBullets[slot][7];
                        this.addExplosion(this.enemyBullets[slot][1], this.enemyBullets[slot][2]);
                     }

                     if (this.player.energy < 0) {
                        this.player.dying = true;
                     }

                     this.enemyBullets[slot][0] = 0;
                  }
               }
            }

            // Running out of lives sets gameLost together with gameOver; the code after the loop
            // reads that pair as a lost game.
            if (this.player != null && this.player.lives <= 0) {
               this.gameLost = true;
               this.gameOver = true;
               this.stopped = true;
               this.gameThread = null;
            }

            // && binds tighter than ||, so the background loop test applies even when levelInfo is
            // null. If an entry parses as 120 from index 16, the level clears once spawnProgress
            // reaches 120.
            if (this.levelInfo != null && this.spawnProgress >= Integer.parseInt(this.levelInfo[this.levelNumber - 1].substring(16)) || this.background.loops > 380) {
               this.levelClear = true;
               if (this.levelNumber == 8) {
                  this.musicOn = false;
                  this.finalWin = true;
               }

               this.stopped = true;
               this.gameThread = null;
               this.stopRequested = false;
            }

            this.repaint();
            long elapsed;
            // A 20 ms tick sleeps 42 ms and counts 1; a 140 ms tick counts 1 + 78 / 62 = 2, so
            // frameCount keeps to 62 ms slots.
            if ((elapsed = System.currentTimeMillis() - this.frameStart) < 62L) {
               sleepMs(62 - (int)elapsed);
               this.frameCount++;
            } else {
               this.frameCount += 1 + ((int)elapsed - 62) / 62;
            }

            // The end screens stay up for 1.5 s after a loss or 2 s after a clear before the loop
            // checks stopped and exits.
            if (this.gameLost && this.gameOver) {
               sleepMs(1500);
            }

            if (this.levelClear && !this.gameLost) {
               sleepMs(2000);
            }
         }

         // Player.start has no effect on a player that is already started. Calling it every tick
         // therefore only restarts music after something stopped it. A player closed under it
         // (by releaseResources, or by the host at a tune's end) throws IllegalStateException,
         // which must not end this thread.
         if (this.musicOn && !this.finalWin) {
            try {
               if (this.musicPlayer != null) {
                  this.musicPlayer.start();
               }
            } catch (MediaException | IllegalStateException e) {
               System.out.println("Can Error 15");
            }
         }
      }

      // Death sets gameLost and gameOver together, so this block handles a lost game. The next
      // block runs only when the loop ended with stopRequested false, which is how a cleared level
      // ends. Every pause-like stop sets stopRequested, so those exits skip both blocks.
      HighScoreScreen scores;
      if (this.gameLost && this.gameOver) {
         this.releaseAll();
         sleepMs(1600);
         scores = new HighScoreScreen(this.midlet, true);
         // The high-score screen opens only when this score beats its lowest entry; otherwise the
         // menu opens with screenState 3.
         if (this.score > scores.getLowestScore()) {
            this.midlet.display.setCurrent(scores);
            scores.setScore(this.score);
            scores.start();
         } else {
            this.midlet.display.setCurrent(this.midlet.menuCanvas);
            this.midlet.menuCanvas.screenState = 3;
            this.midlet.menuCanvas.start();
         }
      }

      if (!this.gameLost && !this.stopRequested) {
         // Clearing level 8 ends the game like a loss, after a 3 s pause.
         if (this.levelNumber == 8) {
            this.releaseAll();
            sleepMs(3000);
            scores = new HighScoreScreen(this.midlet, true);
            if (this.score > scores.getLowestScore()) {
               this.midlet.display.setCurrent(scores);
               scores.setScore(this.score);
               scores.start();
            } else {
               this.midlet.display.setCurrent(this.midlet.menuCanvas);
               this.midlet.menuCanvas.screenState = 3;
               this.midlet.menuCanvas.start();
            }
         }

         // startNextLevel starts a fresh thread for the loading screen and then runs loadLevel on
         // this exiting thread. The next level's assets load here while the new thread animates
         // the progress bar. After level 8, releaseAll has set levelNumber to 0 and no level loads.
         if (this.levelNumber > 0 && this.levelNumber < 8) {
            this.gameThread = null;
            this.startNextLevel();
         }
      }

   }

   /**
    * Clears the movement flag of the released direction key; each direction has a number key and a
    * negative key code, for example KEY_NUM6 or -4 for right.
    */
   public final void keyReleased(int key) {
      if (this.state == 2) {
         switch(key) {
         case -4:
         case KEY_NUM6:
            this.moveRight = false;
            return;
         case -3:
         case KEY_NUM4:
            this.moveLeft = false;
            return;
         case -2:
         case KEY_NUM8:
            this.moveDown = false;
            return;
         case -1:
         case KEY_NUM2:
            this.moveUp = false;
         default:
            return;
         }
      }

   }

   /**
    * Handles keys only during play and before the final win. The quit, story and pause checks come
    * before the star, pound and bomb handling, and a story-panel press returns before reaching the
    * rest.
    */
   public final void keyPressed(int key) {
      if (!this.finalWin) {
         if (this.state == 2) {
            HighScoreScreen scores;
            // Quit works only while paused at menuState 1: it releases everything and opens the
            // score or menu screen; the pause has already stopped the loop.
            if ((key == -6 || key == -21) && this.menuState == 1) {
               System.gc();
               this.releaseAll();
               scores = new HighScoreScreen(this.midlet, true);
               System.out.print("Score is:::::::::::" + this.score + ".....|||||....RMS..............|||||||||||.." + scores.getLowestScore());
               if (this.score > scores.getLowestScore()) {
                  this.midlet.display.setCurrent(scores);
                  scores.setScore(this.score);
                  scores.start();
               } else {
                  this.midlet.display.setCurrent(this.midlet.menuCanvas);
                  this.midlet.menuCanvas.screenState = 3;
                  this.midlet.menuCanvas.start();
               }

               this.stopped = true;
               this.gameThread = null;
               this.stopRequested = true;
               this.menuState = 0;
            }

            // Key 5 in the story panel shows the next two lines, and passing the end of the block
            // starts the play thread.
            if ((key == KEY_NUM5 || key == -5) && this.menuState == -1) {
               this.storyIndex += 2;
               if (this.storyIndex >= this.storyLines[this.levelNumber - 1].length) {
                  System.gc();
                  this.stopped = false;
                  this.restartThread();
                  this.storyIndex = 0;
                  this.menuState = 0;
               }

               this.repaint();
               return;
            }

            // Key -7 or -22 pauses a running game, resumes from the pause, or closes the help
            // page, by menuState.
            if (key == -7 || key == -22) {
               switch(this.menuState) {
               case 0:
                  // Pausing needs a running loop; a press while it is already stopped does
                  // nothing.
                  if (!this.stopped && this.gameThread != null) {
                     this.menuState = 1;
                     this.stopped = true;
                     this.gameThread = null;
                     this.stopRequested = true;
                     this.paused = true;
                     System.gc();
                     this.musicOn = false;

                     try {
                        if (this.musicPlayer != null) {
                           this.musicPlayer.stop();
                        }
                     } catch (MediaException e) {
                        System.out.println("Can Error 16");
                        e.printStackTrace();
                     }

                     this.repaint();
                  }
                  break;
               // Resuming restores musicOn only if the player chose music; the loop's per-pass
               // start then plays it again.
               case 1:
                  this.menuState = 0;
                  System.gc();
                  this.stopped = false;
                  this.restartThread();
                  this.helpShown = false;
                  this.paused = false;
                  if (this.musicEnabled) {
                     this.musicOn = true;
                  }
                  break;
               case 2:
                  System.gc();
                  this.stopped = false;
                  this.restartThread();
                  this.helpShown = false;
                  this.paused = false;
                  this.menuState = 0;
               }
            }

            // The star key flips both music flags and stops the player; when music is turned on,
            // the next loop pass starts it again.
            if (key == KEY_STAR) {
               System.gc();
               this.musicOn = !this.musicOn;
               this.musicEnabled = !this.musicEnabled;

               try {
                  if (this.musicPlayer != null) {
                     this.musicPlayer.stop();
                  }
               } catch (MediaException e) {
                  System.out.println("Can Error 17");
                  e.printStackTrace();
               }
            }

            // The help page, like a pause, stops the loop and sets stopRequested; only a running
            // game can open it.
            if (key == KEY_POUND) {
               System.gc();
               if (!this.stopped && this.gameThread != null) {
                  this.menuState = 2;
                  this.stopped = true;
                  this.stopRequested = true;
                  this.gameThread = null;
                  this.helpShown = true;
                  this.repaint();
               }
            }

            switch(key) {
            case -5:
            case KEY_NUM5:
               // Key 5 also launches the helpers from below the screen edges if they are not out,
               // whether or not bombs remain.
               if (!this.helpersOut) {
                  this.helperPositions = new short[][]{{-20, 330, 0, 0}, {260, 330, 0, 0}};
                  this.helpersOut = true;
                  this.helperTimer = 155;
               }

               // Each of the player's bombs clears enemy bullets for 11 ticks
               // through superBombFlag and, if no missile is flying, launches one from the ship.
               // After a lost game releaseAll has dropped the player while this screen still shows.
               if (this.player != null && this.player.bombs > 0) {
                  this.superBombFlag = true;
                  this.player.bombs--;
                  if (!this.superBombActive) {
                     this.superBombActive = true;
                     this.bombX = 10;
                     this.bombY = (short)this.player.centerY;
                  }
               }
               break;
            case -4:
            case KEY_NUM6:
               this.moveRight = true;
               return;
            case -3:
            case KEY_NUM4:
               this.moveLeft = true;
               return;
            case -2:
            case KEY_NUM8:
               this.moveDown = true;
               return;
            case -1:
            case KEY_NUM2:
               this.moveUp = true;
            default:
               return;
            }

         }
      }
   }

   /**
    * No command is handled here.
    */
   public final void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Sleeps the calling thread; an interrupt is printed and the sleep ends early.
    */
   private static void sleepMs(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         System.out.println("Can Error 18");
         e.printStackTrace();
      }

   }
}
