/*
 * Turns off sound effects, ambient sound and training text in OPTIONS, restarts to check that all
 * three are read back, then turns training text on again. The presses follow the option order: '5'
 * on the first item, then '8' and '5' for the second, then '8' and '5' for the third.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void optionsAreSavedAndReadBackOnTheNextStart() {
        Phone phone = Phone.boot();
        phone.press('8', '8', '8', '5');
        assertEquals("OPTIONS", 3, phone.get("menuState"));
        phone.press('5', '8', '5', '8', '5');
        assertEquals(false, phone.call("SoundManager", "isSfxEnabled"));
        assertEquals(false, phone.call("SoundManager", "isAmbientEnabled"));
        assertEquals(false, phone.get("trainingText"));

        Phone again = phone.restart();
        assertEquals(false, again.call("SoundManager", "isSfxEnabled"));
        assertEquals(false, again.call("SoundManager", "isAmbientEnabled"));
        assertEquals(false, again.get("trainingText"));
        again.press('8', '8', '8', '5', '8', '8', '5');
        assertEquals("training text back on", true, again.get("trainingText"));
    }
}
