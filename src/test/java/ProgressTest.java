/*
 * Finishes level 0 with a key sequence, restarts the game with the record stores kept, and checks
 * that Continue Game is offered at the saved level with three continues. It also checks that New
 * Game asks first, that No returns to the PLAY menu, and that continuing spends one continue.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Saved progress: Continue Game after the game is started again, and New Game asking first. */
public class ProgressTest {

    @Test
    public void continueGameResumesAtTheSavedLevel() {
        Phone phone = Phone.boot();
        phone.playLevel(0);
        phone.press(Phone.POUND, '0', '0', '7');
        phone.waitFor("the level complete screen", () -> phone.is("showLevelComplete", true));
        phone.press('5');
        phone.waitFor("level 2's news", () -> phone.is("isIntroScreen", true));

        Phone again = phone.restart();
        again.press('5');
        // menuState 16 is the PLAY menu and 17 the New Game question, as the messages state.
        assertEquals("PLAY", 16, again.get("menuState"));
        assertEquals("Continue Game is offered and picked", 1, again.get("menuCursor"));
        assertEquals(3, again.get("continuesLeft"));
        again.press(Phone.UP, '5');
        assertEquals("New Game asks first", 17, again.get("menuState"));
        again.press(Phone.DOWN, '5');
        assertEquals("No", 16, again.get("menuState"));
        assertEquals(1, again.get("level"));
        again.press('5');
        again.waitFor("the saved level's news", () -> again.is("isIntroScreen", true));
        assertEquals(1, again.get("level"));
        assertEquals(2, again.get("continuesLeft"));
    }
}
