/*
 * Boots into level index 1 before each test and works the controls inside a level: the left soft
 * key's pause menu with CONTINUE, SOUND and EXIT, the pause that happens when another screen
 * covers the canvas, and the # 0 0 7 code that ends the level. The exit question takes soft keys:
 * right for No, left for Yes.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The menus and keys inside a level: the pause menu, pausing when hidden, and the #007 code. */
public class PauseTest {

    private Phone phone;

    @Before
    public void playTheFirstLevel() {
        phone = Phone.boot();
        phone.playLevel(1);
    }

    @Test
    public void theLeftSoftKeyOpensThePauseMenu() {
        phone.press(Phone.SOFT_LEFT);
        assertEquals(true, phone.get("isPaused"));
        phone.press('5');
        assertEquals("CONTINUE", false, phone.get("isPaused"));

        boolean sound = (Boolean) phone.call("SoundManager", "isSfxEnabled");
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, '5');
        assertEquals("SOUND", !sound, phone.call("SoundManager", "isSfxEnabled"));
        phone.press(Phone.DOWN, '5');
        assertEquals("EXIT asks", true, phone.get("confirmExit"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("No", false, phone.get("confirmExit"));
        assertEquals("back in the pause menu", true, phone.get("isPaused"));
        // '5' on EXIT asks again, and the left soft key answers yes, ending the level and going
        // back to the main menu.
        phone.press('5', Phone.SOFT_LEFT);
        assertEquals("Yes: the main menu", 1, phone.get("menuState"));
        assertEquals(false, phone.get("isGameRunning"));
    }

    @Test
    public void hidingTheGamePausesIt() {
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        // Putting a Form on the display hides the canvas, which must pause the game. After 200 ms
        // back on the canvas the game must still be paused.
        phone.waitFor("the pause", () -> phone.is("isPaused", true));
        display.setCurrent(phone.canvas);
        phone.waitFor("the game shown again", () -> phone.canvas.isShown());
        Phone.pause(200);
        assertEquals("still paused", true, phone.get("isPaused"));
        // The cursor is moved up until it sits on CONTINUE, whatever its position was before.
        while (!phone.is("pauseCursor", 0)) {
            phone.press(Phone.UP);
        }
        phone.press('5');
        assertEquals(false, phone.get("isPaused"));
    }

    @Test
    public void typing007CompletesTheLevel() {
        phone.press(Phone.POUND, '0', '0', '7');
        phone.waitFor("the level complete screen", () -> phone.is("showLevelComplete", true));
        phone.press('5');
        phone.waitFor("the next level's news", () -> phone.is("isIntroScreen", true));
        // Ending level index 1 with the code leads to the news of level index 2.
        assertEquals(2, phone.get("level"));
    }
}
