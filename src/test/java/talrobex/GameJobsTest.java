/*
 * Plays one game session through MicroEmulator as a chain of jobs. The jobs run in name order and
 * share the static midlet and game, so each one starts from the screen and state the previous job
 * left behind. Most steps press keys through Emulator and watch the canvas's fields. Some cases
 * would take long or be left to chance in real play, so the jobs write into the canvas's arrays
 * directly: enemy slots, bullets and the spawn clock. From job14 on, a job that needs a fresh game
 * starts one with newGame, which replaces the shared canvas.
 */
package talrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static talrobex.Emulator.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6-16 and 18: a game played with keys in MicroEmulator, from the menu to its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Set once for the class. Later jobs use its display to hide and show the canvas, and its
     * menuCanvas to recognise the way back to the menu.
     */
    static MainMID midlet;
    /**
     * Set by job06 from the current screen and replaced by newGame in jobs 14 to 16. Job18 keeps
     * playing the game job16 left running.
     */
    static ShootingCanvas game;

    @BeforeClass
    public static void startMidlet() {
        midlet = start();
    }

    /** Keeps the ship alive between jobs: enemy fire would otherwise end the game early. */
    @Before
    public void refill() {
        // Both checks are needed: before job06 there is no game, and once job14's game is over its
        // player is released to null.
        if (game != null && game.player != null) {
            // Three lives and 30 energy, the full bar job08 expects a new ship to have.
            game.player.lives = 3;
            game.player.energy = 30;
        }
    }

    @Test
    public void job06NewGameScrollsTheIntroThenLoadsLevelOne() {
        MenuCanvas menu = menu();
        choose(0);
        // Screen state 100 is the intro that choose(0) opens.
        until("the intro", () -> menu.screenState == 100);
        // The intro's starting height is kept so the next wait can see the text move upward.
        int top = MenuCanvas.textY;
        until("the intro to scroll up", () -> MenuCanvas.textY < top);
        // Key 0 skips the rest of the intro, as newGame also does.
        press(Canvas.KEY_NUM0);
        until("the loading bar", () -> menu.screenState == 10);
        game = waitFor("the game screen", () -> current() instanceof ShootingCanvas ? (ShootingCanvas) current() : null);
        assertEquals(1, game.levelNumber);
    }

    @Test
    public void job07BriefingPagesTwoLinesAPressThenPlayStarts() {
        // On game state 2, a menuState of -1 is what these helpers take to be the briefing.
        until("the briefing", () -> game.state == 2 && (int) get(game, "menuState") == -1);
        // The briefing panel's colour is expected near the bottom right corner of the 240x320
        // paint.
        assertEquals("the briefing panel", 0x330000, pixel(game, 230, 316));
        press(SELECT);
        // One press moves storyIndex from 0 to 2, two lines, and the briefing stays open.
        assertEquals(2, (byte) get(game, "storyIndex"));
        assertEquals(-1, (int) get(game, "menuState"));
        readBriefing(game);
    }

    @Test
    public void job08PlayMovesFiresAndShootsTheScheduledEnemies() {
        int x = game.player.centerX;
        // Three seconds of LEFT should reach the edge, so the ship must have moved yet still be
        // right of x 0.
        hold(LEFT, 3000);
        assertTrue("the ship moved left and stopped at the edge", game.player.centerX < x && game.player.centerX > 0);
        // After stopping at the left edge, 400 ms of key 6 must carry the ship past x 10.
        hold(Canvas.KEY_NUM6, 400);
        assertTrue("and right with 6", game.player.centerX > 10);
        boolean firing = false;
        // A bullet slot whose [0] is 1 is in flight; no fire key was pressed, so any such slot
        // shows automatic fire.
        for (int[] bullet : game.playerBullets) {
            firing |= bullet[0] == 1;
        }
        assertTrue("the ship fires by itself", firing);
        int slot = enemy(0);
        // The ship is placed 5 pixels left of a live, unhit kind 0 enemy so its own fire meets it.
        // The kill must bring the score from 0 to exactly 5.
        game.player.centerX = game.enemies[slot][2][0] - 5;
        until("a kill to score", () -> get(game, "score").equals(5));
    }

    @Test
    public void job08PlayEnemyShotsDrainEnergyAndAnEmptyBarCostsALife() {
        // A shot is only planted once the blinking ends, so the hit is not lost to the blink.
        until("the ship to stop blinking", () -> !game.player.blinking);
        shoot(10);
        // 30 minus 10 leaves 20; the check uses at most 20 so stray enemy fire cannot stall the
        // wait.
        until("the hit to drain energy", () -> game.player.energy <= 20);
        // 40 is more than the 20 or so left, which empties the bar; the death animation then takes
        // lives from 3 to 2.
        shoot(40);
        until("the death animation to cost a life", () -> game.player.lives == 2);
        assertEquals("a new ship has full energy", 30, game.player.energy);
        // Pauses the loop so the bullet slots can be rewritten and read without it moving them;
        // the second RIGHT_SOFT resumes play.
        press(RIGHT_SOFT);
        for (int[] bullet : game.enemyBullets) {
            bullet[0] = 0;                      // spent shots, their speeds left behind
            bullet[3] = 9;
            bullet[4] = 9;
        }
        // Every slot first carries speed 9 in [3] and [4], so any 0 read afterwards was written by
        // this spread.
        call(game, "fireEnemyShots", 3, 120, 100, 0, 1);
        // Copied before resuming, so the loop's moves cannot change what is asserted.
        int[] first = game.enemyBullets[0].clone(), third = game.enemyBullets[2].clone();
        press(RIGHT_SOFT);
        assertEquals("a spread's first shot flies only left", 0, first[4]);
        assertEquals("its third flies only down", 0, third[3]);
    }

    @Test
    public void job09KillingKind3DropsAPickupThatRefillsAndBringsHelpers() {
        // Column 1 of a spawn row is the kind that enemy(3) then looks for.
        short[][] rows = get(game, "spawnTable");
        for (int row = 0; row < rows.length; row++) {
            if (rows[row][1] == 3) {
                call(game, "spawnEnemy", row); // the level's kind 3 again, in case the first has flown off
            }
        }
        int slot = enemy(3);
        // A player bullet is planted at the enemy's x, 8 below its y, with power 5 in [5], so the
        // kill does not depend on aim.
        game.playerBullets[0] = new int[] {1, game.enemies[slot][2][0], game.enemies[slot][2][1] + 8, 0, 0, 5, 0, 0, 0};
        // The drop shows up as a live slot of kind -1.
        int pickup = waitFor("the pickup", () -> slotOf(-1));
        // Energy is lowered to 5 first so the refill to 30 can be seen.
        game.player.energy = 5;
        collect(pickup, 0);
        until("energy to refill", () -> game.player.energy == 30);
        assertTrue("the helpers come", (boolean) get(game, "helpersOut"));
    }

    @Test
    public void job09PickupTypesChangeTheWeaponAndAdd50Points() {
        for (int[][] slot : game.enemies) {
            if (slot[0][0] == 0) {
                slot[9][0] = 1;                 // as an enemy that finished its path leaves it
            }
        }
        // A pickup is spawned directly at x 120.
        call(game, "spawnPickup", 120, 0);
        int frame = game.frameCount;
        // A few ticks pass before collecting, so the pickup is shown to stay rather than vanish.
        until("a few ticks", () -> game.frameCount > frame + 3);
        // Type 1 is expected to switch the weapon to 3, whose bullets carry power 3 in [5].
        collect(waitFor("the pickup to stay", () -> slotOf(-1)), 1);
        until("the weapon to change", () -> game.player.weapon == 3);
        until("the new weapon to fire power 3", () -> {
            for (int[] bullet : game.playerBullets) {
                if (bullet[0] == 1 && bullet[5] == 3) {
                    return true;
                }
            }
            return false;
        });
        // The score is read before a type 2 pickup; at least 50 more is required, since kills may
        // add points too.
        int score = get(game, "score");
        call(game, "spawnPickup", 120, 0);
        collect(slotOf(-1), 2);
        until("50 points", () -> (int) get(game, "score") >= score + 50);
    }

    @Test
    public void job10BombClearsShotsFliesTheMissileAndBringsHelpers() {
        // A live enemy shot at (200, 40) that the bomb must clear.
        game.enemyBullets[0] = new int[] {1, 200, 40, 0, 0, 2, 0, 1, 0, 0};
        press(SELECT);
        // SELECT drops a bomb, and the count goes from 3 to 2.
        assertEquals("one bomb used", 2, game.player.bombs);
        until("the shot cleared", () -> game.enemyBullets[0][0] == 0);
        assertTrue("the missile flies", (boolean) get(game, "superBombActive"));
        assertTrue("the helpers come", (boolean) get(game, "helpersOut"));
        // Painting while the missile flies wraps any exception from paint in an AssertionError, so
        // such a failure ends the job.
        pixel(game, 0, 0);
    }

    @Test
    public void job11BossPausesSpawningUntilItsPartsDieThenBlowsUpAndLeaves() {
        // Moves the spawn clock straight to 6 so the level's boss comes up without waiting.
        game.spawnProgress = 6;
        until("the boss", () -> game.bossActive && (boolean) get(game, "bossFighting"));
        // The clock is recorded, then 2.5 s must pass without it moving while the parts live.
        int frozen = game.spawnProgress;
        sleep(2500);
        assertEquals("spawning waits while the parts live", frozen, game.spawnProgress);
        shootDownBossParts();
        until("the parts to die", () -> game.bossPartsDead);
        // bossBlasts falling below 3 is taken as the body blowing up; job12 waits for 2 in the
        // same way.
        until("the body to blow up", () -> game.bossBlasts < 3);
        until("the body to leave", () -> !game.bossActive);
        until("spawning to go on", () -> game.spawnProgress > frozen);
    }

    @Test
    public void job12ClearingALevelLoadsTheNext() {
        // One below the threshold, so the next spawn step clears the level.
        game.spawnProgress = threshold(game) - 1;
        until("the level-clear banner", () -> (boolean) get(game, "levelClear"));
        until("the loading bar", () -> game.state == 1);
        // Another screen is shown during loading, so the level must still load once the canvas
        // comes back.
        midlet.display.setCurrent(new Form("call"));
        sleep(500);
        midlet.display.setCurrent(game);
        until("level 2's briefing", () -> game.levelNumber == 2 && (int) get(game, "menuState") == -1);
        readBriefing(game);
    }

    @Test
    public void job12LevelTwosBossBlowsUpAsTheFirstDid() {
        // The same jump on level 2 brings up that level's boss.
        game.spawnProgress = 5;
        until("level 2's boss", () -> game.bossActive && (boolean) get(game, "bossFighting"));
        shootDownBossParts();
        until("the body to blow up", () -> game.bossBlasts == 2);
    }

    @Test
    public void job13ClearingLevel8WinsTheGameThenNameEntry() {
        // With levelNumber at 7, threshold reads level 7's clear time, and jumping to it loads
        // level 8.
        game.levelNumber = 7;                  // play on as if levels 2 to 7 were cleared
        game.spawnProgress = threshold(game);
        until("level 8's briefing", () -> game.levelNumber == 8 && (int) get(game, "menuState") == -1);
        readBriefing(game);
        set(game, "score", 1000);
        // Clearing level 8 is the final win; the score of 1000 set above is enough for name entry.
        game.spawnProgress = threshold(game);
        until("the final win", () -> (boolean) get(game, "finalWin"));
        HighScoreScreen entry = waitFor("name entry", () -> current() instanceof HighScoreScreen ? (HighScoreScreen) current() : null);
        // Waits a second so a level that wrongly started loading would have changed levelNumber
        // from 0.
        sleep(1000);
        assertEquals("no level loads behind the score screen", 0, game.levelNumber);
        // LEFT_SOFT saves the name as it stands, which puts 1000 at the top of the table.
        press(LEFT_SOFT);
        until("the table", () -> entry.scores != null && entry.scores[0] == 1000);
        // Leaves the table so the next job finds the menu.
        press(RIGHT_SOFT);
    }

    @Test
    public void job14LosingTheLastLifeEndsTheGame() {
        game = newGame();
        set(game, "score", 0);
        // With one life left, the 40-damage shot below ends the game.
        game.player.lives = 1;
        until("the ship to stop blinking", () -> !game.player.blinking);
        shoot(40);
        until("game over", () -> (boolean) get(game, "gameOver"));
        // The player goes to null once the game releases its resources, which refill also checks
        // for.
        until("the game to be released", () -> game.player == null);
        press(SELECT);                          // a bomb pressed on the 游戏结束 banner
        until("the menu, as 0 does not beat the table", () -> current() == midlet.menuCanvas && midlet.menuCanvas.screenState == 3);
    }

    @Test
    public void job15PauseStopsPlayRightSoftResumesLeftSoftQuits() throws Exception {
        game = newGame();
        press(RIGHT_SOFT);
        assertTrue((boolean) get(game, "paused"));
        // Play must stand still while paused; the frame count is kept to see play resume later.
        int frame = stoppedFrame();
        int[] pause = new int[1];
        // The pixel at (60, 40) of pause.png must appear at screen point (120, 160) when the
        // paused game paints.
        Image.createImage("/pic/pause.png").getRGB(pause, 0, 1, 60, 40, 1, 1);
        assertEquals("pause.png over the game", pause[0] & 0xffffff, pixel(game, 120, 160));
        press(RIGHT_SOFT);
        until("play to resume", () -> game.frameCount > frame + 3);
        set(game, "score", 2000);
        // RIGHT_SOFT pauses, then LEFT_SOFT quits. The 2000 points set above are enough to lead to
        // name entry.
        press(RIGHT_SOFT, LEFT_SOFT);
        waitFor("name entry", () -> current() instanceof HighScoreScreen ? current() : null);
    }

    @Test
    public void job16HashShowsHelpRightSoftCloses() {
        game = newGame();
        press(Canvas.KEY_POUND);
        assertTrue((boolean) get(game, "helpShown"));
        // Key # sets helpShown and paints a black overlay, checked near the bottom left.
        assertEquals("the help overlay is black", 0, pixel(game, 5, 300));
        int frame = stoppedFrame();
        press(RIGHT_SOFT);
        assertFalse((boolean) get(game, "helpShown"));
        until("play to resume", () -> game.frameCount > frame + 3);
    }

    @Test
    public void job18HiddenStopsPlayAndComesBackPaused() {
        // Shows a Form to hide the running game from job16; the frame count must then stop.
        midlet.display.setCurrent(new Form("call"));
        int frame = stoppedFrame();
        midlet.display.setCurrent(game);
        // On its return the game comes back paused, with menuState 1.
        until("the pause screen", () -> (boolean) get(game, "paused") && (int) get(game, "menuState") == 1);
        press(RIGHT_SOFT);
        until("play to resume", () -> game.frameCount > frame + 3);
    }

    /**
     * Kinds 11 to 14 are the parts that hold spawning. Setting [4][0] to 1 on each sets the flag
     * enemy() requires to be 0.
     */
    private static void shootDownBossParts() {
        for (int[][] part : game.enemies) {
            if (part[0][1] >= 11 && part[0][1] <= 14) {
                part[4][0] = 1;
            }
        }
    }

    /** Checks that the game loop stands still and returns its frame count. */
    private static int stoppedFrame() {
        // The first wait lets a frame already under way finish before counting starts.
        sleep(300);
        int frame = game.frameCount;
        sleep(500);
        assertEquals("play stops", frame, game.frameCount);
        return frame;
    }

    /**
     * Waits up to 30 s for a slot that is live ([0][0] is 1), of the given kind ([0][1]) and not
     * yet hit ([4][0] is 0), and returns its index.
     */
    private static int enemy(int kind) {
        return waitFor("an enemy of kind " + kind, () -> {
            for (int slot = 0; slot < game.enemies.length; slot++) {
                if (game.enemies[slot][0][0] == 1 && game.enemies[slot][0][1] == kind && game.enemies[slot][4][0] == 0) {
                    return slot;
                }
            }
            return null;
        });
    }

    /**
     * Does not wait; returning null lets waitFor treat "none yet" as "look again".
     */
    private static Integer slotOf(int kind) {
        for (int slot = 0; slot < game.enemies.length; slot++) {
            if (game.enemies[slot][0][0] == 1 && game.enemies[slot][0][1] == kind) {
                return slot;
            }
        }
        return null;
    }

    /** Gives a pickup its type, then puts it on the ship. */
    private static void collect(int slot, int type) {
        // [0][2] is the pickup type, and [2][0] and [2][1] are its position, moved onto the ship's
        // centre.
        game.enemies[slot][0][2] = type;
        game.enemies[slot][2][0] = game.player.centerX;
        game.enemies[slot][2][1] = game.player.centerY;
    }

    /** An enemy shot standing on the ship. */
    private static void shoot(int damage) {
        // A live bullet ([0] is 1) at the ship's centre with no speed, carrying the given damage
        // in [7].
        game.enemyBullets[0] = new int[] {1, game.player.centerX, game.player.centerY, 0, 0, 2, 0, damage, 0, 0};
    }
}
