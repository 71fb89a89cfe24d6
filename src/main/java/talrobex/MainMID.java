/*
 * Starts the application. The first startApp call builds a MenuCanvas bound to this MIDlet, makes
 * it the current screen and starts it. The constructor gets the Display and a command before its
 * charset check. exitApp ends the MIDlet through destroyApp and then notifyDestroyed. The pause,
 * destroy and command callbacks do nothing.
 */
package talrobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMID extends MIDlet implements CommandListener {

    public Display display;
    MenuCanvas menuCanvas;
    private Command startCommand;

    /**
     * The constructor only probes which of these charsets this device can encode. An unsupported
     * name throws, and it is logged by its index in charsets.
     */
    public MainMID() {
        startCommand = new Command("start", Command.SCREEN, 1);
        display = Display.getDisplay(this);
        String charsets[] = {
            "UTF-8", "GBK", "ISO-8859-1", "Unicode", "UTF-16", "GB2312", "UnicodeBig", "Big5"
        };
        String results[] = new String[charsets.length];
        String sample = "中文哈哈abc";
        for (int i = 0; i < charsets.length; i++) {
            try {
                sample.getBytes(charsets[i]);
                results[i] = charsets[i] + " Yes";
            } catch (Exception _ex) {
                System.out.println("MainMID Error 01 " + i);
                results[i] = charsets[i] + " N/A";
            }
        }

    }

    @Override
	protected void pauseApp() {
    }

    @Override
	protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after every resume, and this null check means only the first call
        // creates, shows and starts the canvas.
        if (menuCanvas == null) {
            menuCanvas = new MenuCanvas(this);
            display.setCurrent(menuCanvas);
            menuCanvas.start();
        }
    }

    @Override
	protected void destroyApp(boolean flag) {
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Any cleanup in destroyApp runs before notifyDestroyed tells the platform the MIDlet has
     * ended.
     */
    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
