package talrobex;

import static org.junit.Assert.assertNotNull;
import static talrobex.Emulator.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 17: * switches bgmusic.mid on and off; pause and hiding stop it, resume brings it back. */
public class MusicTest {
    @Test
    public void job17StarSwitchesTheMusicAndPauseStopsIt() {
        MainMID midlet = start();
        ShootingCanvas game = newGame();
        Player music = get(game, "musicPlayer");
        assertNotNull("the MIDI player opened", music);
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
        midlet.display.setCurrent(new Form("call"));
        until("hiding to stop it", () -> music.getState() != Player.STARTED);
        midlet.display.setCurrent(game);
        until("the pause screen", () -> (int) get(game, "menuState") == 1);
        press(RIGHT_SOFT);
        until("resume to start it again", () -> music.getState() == Player.STARTED);
    }
}
