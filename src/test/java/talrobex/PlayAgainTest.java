/*
 * Drives one running game through a loss and then a win, each with a score of 50 against a
 * high-score table of 100s. After each, it waits for the menu to show state 3, then checks that
 * newGame() returns the same canvas reset to level 1 and score 0, with a ship that answers keys.
 */
package talrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static talrobex.Emulator.*;

import org.junit.Test;

/** Job 20: after a lost and after a won game with low scores, the same menu starts a fresh game. */
public class PlayAgainTest {
    @Test
    public void job20PlayAgainFromTheSameMenu() {
        MainMID midlet = start();
        for (int i = 0; i < 5; i++) {
            HighScoreScreen entry = new HighScoreScreen(midlet, true);
            entry.setScore(100);
            entry.keyPressed(LEFT_SOFT);      // a table of 100s: 50 is a low score
        }
        ShootingCanvas game = newGame();
        set(game, "score", 50);
        game.player.lives = 1;
        // With one life left, setting dying ends the game as a loss.
        game.player.dying = true;
        until("the menu after a lost game", () -> current() == midlet.menuCanvas && midlet.menuCanvas.screenState == 3);
        assertFreshGame(game, newGame());

        set(game, "score", 50);
        game.levelNumber = 8;
        // Putting spawn progress at the threshold on level 8 makes the game end as a win.
        game.spawnProgress = threshold(game);
        until("the menu after a won game", () -> current() == midlet.menuCanvas && midlet.menuCanvas.screenState == 3);
        // The two-second wait gives any pending level load time to show up before levelNumber is
        // checked.
        sleep(2000);
        assertEquals("no level loads behind the menu", 0, game.levelNumber);
        assertFreshGame(game, newGame());
        // One step short of the threshold, so level 2 loads only after the fresh game's own
        // spawning has moved it on.
        game.spawnProgress = threshold(game) - 1;
        until("level 2 to load", () -> game.levelNumber == 2);
    }

    private static void assertFreshGame(ShootingCanvas last, ShootingCanvas game) {
        assertSame("the same canvas plays again", last, game);
        assertEquals(1, game.levelNumber);
        assertEquals(0, (int) get(game, "score"));
        int x = game.player.centerX;
        // Holding LEFT for 500 ms must lower centerX, which shows that input reaches the reused
        // canvas.
        hold(LEFT, 500);
        assertTrue("keys move the ship", game.player.centerX < x);
    }
}
