/*
 * Drives the menu side of the game through MicroEmulator in name order, with one MIDlet shared by
 * every job. The jobs go from the splash and title to the main menu, its cursor and wrapping, the
 * help pages and the score table. They then go through name entry and saving. The score jobs rely
 * on the in-memory record store that Emulator.start asks for: the table starts empty, and each
 * save builds on the ones before it.
 */
package talrobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static talrobex.Emulator.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-4 and 19: the menu side of the game, played with keys in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static MainMID midlet;

    @BeforeClass
    public static void startMidlet() {
        midlet = start();
    }

    @Test
    public void job01StartShowsSplashLogoTitleThenMenuOnAnyKey() {
        // The cast throws while some other screen is current; waitFor catches that and looks
        // again.
        MenuCanvas menu = waitFor("the menu canvas", () -> (MenuCanvas) current());
        until("the logo after the splash", () -> menu.screenState == 1);
        until("the title after the logo", () -> menu.screenState == 2);
        // Key # stands for any key on the title screen.
        press(Canvas.KEY_POUND);
        until("the main menu", () -> menu.screenState == 3);

        // each screen draws its image over its background
        MenuCanvas fresh = new MenuCanvas(midlet);
        // Background colours for screen states 0, 1 and 2. A fresh, unshown canvas is painted in
        // each state, and its centre pixel must differ from that colour.
        int[] backgrounds = {0xffffff, 0xffffff, 0x000000};
        for (int state = 0; state < 3; state++) {
            fresh.screenState = state;
            assertNotEquals("image of screen " + state, backgrounds[state], pixel(fresh, 120, 160));
        }
    }

    @Test
    public void job02MainMenuMovesWrapsAndActs() {
        MenuCanvas menu = menu();
        // The cursor starts at 0 on arriving from the title.
        press(UP);
        assertEquals("up from 开始 wraps to 退出", 3, (int) get(menu, "menuCursor"));
        press(DOWN);
        assertEquals("down from 退出 wraps to 开始", 0, (int) get(menu, "menuCursor"));
        press(DOWN, DOWN);
        assertEquals(2, (int) get(menu, "menuCursor"));
        assertEquals("selectIndex stays 3 - menuCursor", 1, (int) get(menu, "selectIndex"));
        // Key 5 acts on the highlighted item as SELECT does.
        press(Canvas.KEY_NUM5);
        until("帮助 to open", () -> menu.screenState == 4);
        press(RIGHT_SOFT);
        until("the menu again", () -> menu.screenState == 3);
    }

    @Test
    public void job03HelpPagesTurnBothWaysAndWrap() {
        MenuCanvas menu = menu();
        choose(2);
        until("the help pages", () -> menu.screenState == 4);
        // Set directly so the turning starts from the first page.
        menu.pageIndex = 0;
        int[] seen = new int[7];
        for (int i = 0; i < 6; i++) {
            seen[i] = menu.pageIndex;
            pixel(menu, 0, 0);
            // LEFT_SOFT, DOWN and key 8 take turns, and each must turn one page forward.
            press(i % 3 == 0 ? LEFT_SOFT : i % 3 == 1 ? DOWN : Canvas.KEY_NUM8);
        }
        seen[6] = menu.pageIndex;
        assertArrayEquals("six pages, then back to the first", new int[] {0, 1, 2, 3, 4, 5, 0}, seen);
        // UP and key 2 turn back: from page 0 to 5, then from 5 to 4.
        press(UP);
        assertEquals("back from the first page wraps to the last", 5, menu.pageIndex);
        press(Canvas.KEY_NUM2);
        assertEquals(4, menu.pageIndex);
        press(RIGHT_SOFT);
        until("the menu again", () -> menu.screenState == 3);
    }

    @Test
    public void job04ScoreTableShowsFiveRowsAndGoesBack() throws Exception {
        choose(1);
        HighScoreScreen table = waitFor("the score table", () -> current() instanceof HighScoreScreen ? (HighScoreScreen) current() : null);
        // The empty in-memory store gives five default rows, each named "player" with a score of
        // 0.
        assertArrayEquals(new String[] {"player", "player", "player", "player", "player"}, table.names);
        assertArrayEquals(new int[5], table.scores);
        pixel(table, 0, 0);                    // the five rows paint
        RecordStore.deleteRecordStore("war2dj_1"); // throws while reading the empty table left it open
        press(RIGHT_SOFT);
        until("a menu after the table", () -> current() instanceof MenuCanvas && ((MenuCanvas) current()).screenState == 3);
    }

    @Test
    public void job19NameEntryEditsLettersAndSavesIntoTheTable() {
        HighScoreScreen entry = nameEntry(77);
        // LEFT leaves the cursor on the first letter, and UP turns its p back to o. RIGHT moves to
        // the second letter, and DOWN twice turns its l to n.
        press(LEFT, UP, RIGHT, DOWN, DOWN);
        // From letter 1, six presses of RIGHT would pass letter 5, but the cursor stops there.
        for (int i = 0; i < 6; i++) {
            press(RIGHT);
        }
        assertEquals("the cursor stops at the last letter", 5, entry.cursor);
        press(LEFT_SOFT);
        // names is set once the save has gone through and the table has been read back.
        until("the table after saving", () -> entry.names != null && entry.scores[0] == 77);
        assertEquals("the first letter went up to o, the second down to n", "onayer", entry.names[0]);
        press(RIGHT_SOFT);
        until("a menu after the table", () -> current() instanceof MenuCanvas);
    }

    @Test
    public void job19ScoresStayOrderedWithTiesBelowAndTheLowestDropped() {
        // Key 2 turns the first letter back (p to o), and key 8 turns it forward (p to q).
        saveScore(77, Canvas.KEY_NUM2);        // "olayer" ties the 77 saved before and goes below it
        saveScore(90, Canvas.KEY_NUM8);        // "qlayer" tops the table
        saveScore(12, Canvas.KEY_NUM8);
        saveScore(11, Canvas.KEY_NUM8);
        saveScore(5, Canvas.KEY_NUM8);         // under the lowest: dropped
        int[] blank = new int[16];
        java.util.Arrays.fill(blank, UP);      // p down past a wraps to the blank slot
        // The table goes 77 → 77, 77 → 90, 77, 77 → then adds 12, then 11. The 5 is dropped, and
        // the 50 pushes out the 11.
        saveScore(50, blank);
        // A second screen, never shown, reads the saved records afresh from the store.
        HighScoreScreen reread = new HighScoreScreen(midlet, false);
        reread.loadScores();
        assertArrayEquals(new int[] {90, 77, 77, 50, 12}, reread.scores);
        assertArrayEquals(new String[] {"qlayer", "onayer", "olayer", " layer", "qlayer"}, reread.names);
        assertEquals(12, reread.getLowestScore());
    }

    /**
     * The screen is made current, given its score and started before waiting for it to show.
     */
    private static HighScoreScreen nameEntry(int score) {
        HighScoreScreen entry = new HighScoreScreen(midlet, true);
        midlet.display.setCurrent(entry);
        entry.setScore(score);
        entry.start();
        until("name entry", () -> current() == entry);
        return entry;
    }

    /**
     * Types the given letter keys on a new entry, saves with LEFT_SOFT and waits until the save
     * has gone through.
     */
    private static void saveScore(int score, int... letterKeys) {
        HighScoreScreen entry = nameEntry(score);
        press(letterKeys);
        press(LEFT_SOFT);
        until("the save", () -> entry.names != null);
    }
}
