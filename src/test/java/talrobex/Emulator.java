package talrobex;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (one per test JVM), presses keys the way
 * the host delivers them and reads the game's own fields.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MainMID start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "talrobex.MainMID"});
        return waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof MainMID ? (MainMID) MIDletBridge.getCurrentMIDlet() : null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void press(int... keys) {
        for (int key : keys) {
            DisplayAccess display = display(); // the same display gets the release, even if the press ended the MIDlet
            display.keyPressed(key);
            display.keyReleased(key);
            sleep(150);
        }
    }

    static void hold(int key, int millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
        sleep(100);
    }

    /** Goes to the main menu from the title screen or a score screen (saving any name entered). */
    static MenuCanvas menu() {
        if (current() instanceof HighScoreScreen) {
            press(LEFT_SOFT, RIGHT_SOFT);
        }
        MenuCanvas menu = waitFor("a menu screen", () -> current() instanceof MenuCanvas && ((MenuCanvas) current()).screenState >= 2 ? (MenuCanvas) current() : null);
        if (menu.screenState == 2) {
            press(SELECT);
        }
        until("the main menu", () -> menu.screenState == 3);
        return menu;
    }

    /** Moves the main menu's highlight down to item (0 开始, 1 排行榜, 2 帮助, 3 退出) and selects it. */
    static void choose(int item) {
        MenuCanvas menu = menu();
        while ((int) get(menu, "menuCursor") != item) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Starts a game from the main menu, skips the intro and reads the briefing through. */
    static ShootingCanvas newGame() {
        choose(0);
        press(Canvas.KEY_NUM0);
        ShootingCanvas game = waitFor("the game screen", () -> current() instanceof ShootingCanvas ? (ShootingCanvas) current() : null);
        until("the briefing", () -> game.state == 2 && (int) get(game, "menuState") == -1);
        readBriefing(game);
        return game;
    }

    static void readBriefing(ShootingCanvas game) {
        int frame = game.frameCount;
        while ((int) get(game, "menuState") == -1) {
            press(SELECT);
        }
        until("play", () -> game.frameCount > frame + 3);
    }

    /** The spawn time at which the game's current level is cleared. */
    static int threshold(ShootingCanvas game) {
        return Integer.parseInt(game.levelInfo[game.levelNumber - 1].substring(16));
    }

    /** Paints a canvas into a 240x320 image and returns the pixel at (x, y) as 0xRRGGBB. */
    static int pixel(Canvas canvas, int x, int y) {
        Image image = Image.createImage(240, 320);
        try {
            Method paint = canvas.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
            paint.setAccessible(true);
            paint.invoke(canvas, image.getGraphics());
        } catch (Exception e) {
            throw new AssertionError("paint failed", e);
        }
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object owner, String name, Object... args) {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                } catch (Exception e) {
                    throw new AssertionError(name + " failed", e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static void until(String what, BooleanProbe condition) {
        waitFor(what, () -> condition.holds() ? Boolean.TRUE : null);
    }

    static <T> T waitFor(String what, Callable<T> probe) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                T value = probe.call();
                if (value != null) {
                    return value;
                }
            } catch (Exception e) {
                // the game is between states; look again
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    interface BooleanProbe {
        boolean holds() throws Exception;
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
