/*
 * Starts one game and checks its MIDI player: key * switches the music, pausing and hiding stop
 * it, and resuming starts it again. The player is read from the canvas's musicPlayer field and its
 * state polled until it matches. The second job closes that player behind the game's back, then
 * clears a level so a new player is made.
 */
package talrobex;

import static org.junit.Assert.assertNotNull;
import static talrobex.Emulator.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 17: * switches bgmusic.mid on and off; pause and hiding stop it, resume brings it back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    static MainMID midlet;
    /**
     * One game for the class, started in startGame and past its briefing before the first job.
     */
    static ShootingCanvas game;

    @BeforeClass
    public static void startGame() {
        midlet = start();
        game = newGame();
    }

    @Test
    public void job17StarSwitchesTheMusicAndPauseStopsIt() {
        Player music = get(game, "musicPlayer");
        assertNotNull("the MIDI player opened", music);
        // The music starts off, so each press of * switches it on or off in turn.
        press(Canvas.KEY_STAR);
        until("music on", () -> music.getState() == Player.STARTED);
        press(Canvas.KEY_STAR);
        until("music off", () -> music.getState() != Player.STARTED);
        press(Canvas.KEY_STAR);
        until("music on again", () -> music.getState() == Player.STARTED);
        press(RIGHT_SOFT);
        until("pause to stop it", () -> music.getState() != Player.STARTED);
        press(RIGHT_SOFT);
        until("resume to start it", () -> music.getState() == Player.STARTED);
        // Hiding the canvas behind a Form must stop the music; on its return the game is paused
        // with menuState 1.
        midlet.display.setCurrent(new Form("call"));
        until("hiding to stop it", () -> music.getState() != Player.STARTED);
        midlet.display.setCurrent(game);
        until("the pause screen", () -> (int) get(game, "menuState") == 1);
        press(RIGHT_SOFT);
        until("resume to start it again", () -> music.getState() == Player.STARTED);
    }

    /** Between releaseResources closing the player and dropping it, the game thread goes on starting it. */
    @Test
    public void job17WithMusicOnAClosedPlayerLeavesTheGameRunning() throws Exception {
        until("music on", () -> (boolean) get(game, "musicOn"));
        Player music = get(game, "musicPlayer");
        // The player is stopped and closed while musicOn stays set; ten more frames show the loop
        // still running.
        music.stop();
        music.close();
        int frame = game.frameCount;
        until("frames to advance", () -> game.frameCount > frame + 10);
        set(game, "musicPlayer", null);
        // One step short of the clear time, so level 2 loads with a new player, which must start
        // playing.
        game.spawnProgress = threshold(game) - 1;
        until("level 2's briefing", () -> game.levelNumber == 2 && (int) get(game, "menuState") == -1);
        readBriefing(game);
        until("the new player to play", () -> ((Player) get(game, "musicPlayer")).getState() == Player.STARTED);
    }
}
