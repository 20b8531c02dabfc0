/*
 * Picks EXIT from the main menu, answers yes with '5', then waits until the emulator's current
 * MIDlet is no longer the booted one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitYesDestroysTheMidlet() {
        Phone phone = Phone.boot();
        phone.press(Phone.UP, '5');
        assertEquals("Are you sure?", 15, phone.get("menuState"));
        phone.press('5');
        phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
