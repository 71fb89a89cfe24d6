package talrobex;

import static talrobex.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: 退出 ends the MIDlet (the host then shows its launcher). */
public class ExitTest {
    @Test
    public void job05ExitEndsTheMidlet() {
        MainMID midlet = start();
        choose(3);
        until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
