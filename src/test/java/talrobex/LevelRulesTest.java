/*
 * Checks all eight level files, as SurfacePool parses them, against what the game reads from them.
 * For each level it checks the clear time, resource lines, images and the columns of every spawn
 * row. It also checks the rules for the boss rows: each part repeats and holds spawning, and the
 * body follows its parts. A second test gives a bare ShootingCanvas a hand-made path and calls
 * steerAlongPath to check placement, velocity, step counts, waits and repeats.
 */
package talrobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static talrobex.Emulator.*;

import java.util.BitSet;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level files as SurfacePool parses them, and the path steering the enemies fly by. */
public class LevelRulesTest {
    static MainMID midlet;

    @BeforeClass
    public static void startMidlet() {
        midlet = start();
    }

    @Test
    public void everyLevelParsesIntoWhatTheGameReads() throws Exception {
        // Collected over all levels: every kind in 0 to 15 and every fire pattern in 0 to 4 must
        // be used somewhere.
        BitSet kinds = new BitSet();
        BitSet patterns = new BitSet();
        for (int n = 0; n < 8; n++) {
            SurfacePool level = new SurfacePool(n);
            String at = "level " + (n + 1) + ": ";
            assertEquals(at + "levels", 8, level.bgConfig.length);
            // Each level's own line sits at index n, and the clear time is read from character 16
            // on, as threshold does.
            int clearAt = Integer.parseInt(level.bgConfig[n].substring(16));
            assertEquals(at + "kinds 0-15, bodies, effects, background", 19, level.resourceLines.length);
            for (Image image : level.bodyImages) {
                assertNotNull(at + "body image", image);
            }
            assertNotNull(at + "hit spark", level.effectImages[0]);
            // A strip of 3 or a sheet of 4 frames must have a width that divides evenly by its
            // frame count.
            assertEquals(at + "ship strip of 3", 0, level.effectImages[1].getWidth() % 3);
            assertEquals(at + "explosion sheet of 4", 0, level.effectImages[2].getWidth() % 4);
            // Six copies of the background tile must reach at least the screen's 320 pixel height.
            assertTrue(at + "the tile covers the screen", level.backgroundImages[0].getHeight() * 6 >= 320);
            BitSet bossParts = new BitSet();
            int last = 0;
            for (int row = 0; row < level.spriteInfo.length; row++) {
                short[] info = level.spriteInfo[row];
                String line = at + "row " + row + ": ";
                // A config line is set to null once its row has been parsed.
                assertNull(line + "parsed", level.configLines[row]);
                // Spawn times start at 1 or later, never go down and stay below the clear time.
                assertTrue(line + "sorted times before the clear", info[0] >= Math.max(1, last) && info[0] < clearAt);
                last = info[0];
                assertTrue(line + "fire interval", info[8] > 0);
                // info[10] is the number of path points; points 1 to that number must each have a
                // positive speed in [0].
                assertTrue(line + "2 to 9 points", info[10] >= 2 && info[10] <= 9);
                for (int point = 1; point <= info[10]; point++) {
                    assertTrue(line + "speed", level.pathPoints[row][point][0] > 0);
                }
                int kind = info[1];
                // The image file name runs from character 8 up to the first 'g'.
                String name = level.resourceLines[kind].substring(8, level.resourceLines[kind].indexOf('g') + 1);
                Image image = Image.createImage("/pic/" + name);
                assertEquals(line + name + " frames", 0, image.getWidth() % frames(kind, n + 1));
                kinds.set(kind);
                patterns.set(info[5]);
                // A row with info[12] set to 1 holds spawning, repeats 99 times and is recorded as
                // a boss part.
                if (info[12] == 1) {
                    assertEquals(line + "a part that holds spawning repeats", 99, info[11]);
                    bossParts.set(kind);
                }
                // A row with info[9] set to 1 is the boss body. By the time it appears, the parts
                // set above must already be recorded.
                if (info[9] == 1) {
                    assertEquals(line + "the boss body is kind 10 and follows its parts", 10, kind);
                    assertEquals(line + "the body stays", 99, info[11]);
                    assertEquals(line + "the body itself does not hold spawning", 0, info[12]);
                    assertEquals(line + "parts that hold spawning", n < 2 ? "{11, 12, 13}" : "{11, 12, 13, 14}", bossParts.toString());
                }
            }
            assertEquals(at + "a boss on levels 1-3 only", n < 3, !bossParts.isEmpty());
        }
        assertEquals("every kind appears", 16, kinds.cardinality());
        assertEquals("fire patterns 1-4", "{0, 1, 2, 3, 4}", patterns.toString());
    }

    /** Frames in a kind's strip as spawnEnemy, drawSprites and renderFrame divide it. */
    private static int frames(int kind, int level) {
        // Kind 4 has 5 frames, kinds 6 and 8 have 3 and kind 10 has 1. Kinds 11 to 13 change their
        // count on level 1, and every other kind has 2.
        switch (kind) {
            case 4:
                return 5;
            case 6:
            case 8:
                return 3;
            case 10:
                return 1;
            case 11:
                return level == 1 ? 4 : 2;
            case 12:
            case 13:
                return level == 1 ? 1 : 2;
            default:
                return 2;
        }
    }

    @Test
    public void pathsStartOnPointOneSteerByTheShorterAxisAndRepeatFromPointTwo() {
        // A canvas that is never shown; only its path table is set, by hand.
        ShootingCanvas game = new ShootingCanvas(midlet);
        int[][][] paths = new int[1][15][4];
        paths[0][0] = new int[] {1, 2, 0, 0};
        // Point 1 is (100, 0) at speed 4. Point 2 is (120, 60) at speed 4 with a wait of 7.
        paths[0][1] = new int[] {4, 100, 0, 0};
        paths[0][2] = new int[] {4, 120, 60, 7};
        game.pathTable = paths;
        int[][][] objects = new int[1][15][4];
        objects[0][10][2] = 1;                 // one repeat

        // From point 1 to point 2, dx is 20 and dy is 60. The shorter axis moves at speed 4 and
        // needs 20 / 4 = 5 steps, so the longer axis covers 60 in 5 steps at 12.
        call(game, "steerAlongPath", objects, 0);
        assertArrayEquals("placed on point 1", new int[] {100, 0}, new int[] {objects[0][2][0], objects[0][2][1]});
        assertArrayEquals("dx 20, dy 60: velocity (4, 12) for 5 steps, then wait 7", new int[] {4, 12, 5, 7},
                new int[] {objects[0][9][2], objects[0][9][3], objects[0][10][0], objects[0][10][1]});

        // Standing at (160, 60), 40 to the right of point 2, the repeat steers there at -4 for 40
        // / 4 = 10 steps and uses up its one repeat.
        objects[0][2][0] = 160;
        objects[0][2][1] = 60;
        call(game, "steerAlongPath", objects, 0);
        assertArrayEquals("the repeat heads back to point 2", new int[] {-4, 0, 10, 0},
                new int[] {objects[0][9][2], objects[0][9][3], objects[0][10][0], objects[0][10][2]});

        objects[0][2][0] = 120;
        // With the object placed on point 2 again, two more calls use up what is left of the path.
        call(game, "steerAlongPath", objects, 0);
        call(game, "steerAlongPath", objects, 0);
        assertEquals("no repeats left: the path is done", 1, objects[0][9][0]);
    }
}
