/*
 * Checks the main menu after a fresh boot: the splash and loading bar, cursor wrapping, the help,
 * about, high-score and exit entries, the star key's sound toggle, the sounds' gain and their 100
 * ms gap, and the blood art chosen in game.jad. Before each test the game is booted and brought to
 * the main menu (state 1). Menu states are compared as numbers: 3 options, 4 help, 5 high scores,
 * 8 a help page, 14 about, 15 the exit question. The sound checks read each sound object's playing
 * and gain fields through Phone.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The main menu's jobs, with the game booted from game.jad (blood: red). */
public class MenuTest {

    private Phone phone;

    @Before
    public void toMainMenu() {
        phone = Phone.boot();
        phone.mainMenu();
    }

    @Test
    public void startShowsSplashLoadingBarAndMenu() {
        assertTrue("the splash, then the loading bar: " + phone.splashStatesSeen,
                phone.splashStatesSeen.contains(2) && phone.splashStatesSeen.contains(3));
        // The last value the loading bar reaches is 65 + 14 * 8 = 177.
        assertEquals("the loading bar reached its last step", 65 + 14 * 8, phone.loadingBarSeen);
        assertEquals(0, phone.get("splashState"));
        assertNull("the splash is released once shown", phone.get("splashScreenImage"));
        assertEquals(1, phone.get("menuState"));
    }

    @Test
    public void cursorMovesAndWraps() {
        // DOWN and '8' both move down, from 0 to 2. '2' and UP move up, 2 to 1 to 0, and one more
        // UP wraps to 5; DOWN from 5 wraps back to 0.
        phone.press(Phone.DOWN, '8');
        assertEquals(2, phone.get("menuCursor"));
        phone.press('2', Phone.UP, Phone.UP);
        assertEquals("up from the first item wraps to EXIT", 5, phone.get("menuCursor"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("menuCursor"));
    }

    @Test
    public void helpOpensItsPages() {
        // Item 2 is HELP; FIRE selects it just as '5' does.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("the help menu", 4, phone.get("menuState"));
        phone.press(Phone.DOWN, '5');
        assertEquals("the Moving page", 8, phone.get("menuState"));
        assertTrue(((String[]) phone.get("textLines"))[0].startsWith("Move Left - 4"));
        phone.press('5');
        assertEquals(4, phone.get("menuState"));
        phone.press(Phone.UP, Phone.UP, '5');
        assertEquals("Back", 1, phone.get("menuState"));
    }

    @Test
    public void aboutScrolls() {
        // Two UPs from item 0 wrap to 5, then reach 4, which opens the about text (state 14).
        phone.press(Phone.UP, Phone.UP, '5');
        assertEquals(14, phone.get("menuState"));
        int lines = ((String[]) phone.get("textLines")).length;
        phone.press(Phone.DOWN, Phone.DOWN);
        // textScroll counts down by one for each line scrolled, so two DOWNs give -2.
        assertEquals(-2, phone.get("textScroll"));
        for (int i = 0; i < lines; i++) {
            phone.press(Phone.DOWN);
        }
        // Scrolling stops with ten lines left on screen. With 30 lines it stops at -20, and one UP
        // gives -19.
        assertEquals("stops at the last page", -(lines - 10), phone.get("textScroll"));
        phone.press(Phone.UP);
        assertEquals(-(lines - 11), phone.get("textScroll"));
        phone.press('5');
        assertEquals(1, phone.get("menuState"));
    }

    @Test
    public void highScoreShowsTheTable() {
        phone.press(Phone.DOWN, '5');
        assertEquals(5, phone.get("menuState"));
        // The default table has 5000 at the top and "AAA" in the last row.
        assertEquals(5000, ((int[]) phone.get("highScores"))[0]);
        assertEquals("AAA", ((String[]) phone.get("highScoreNames"))[4]);
        phone.press('5');
        assertEquals(1, phone.get("menuState"));
    }

    @Test
    public void exitAsksAndNoKeepsTheGame() {
        phone.press(Phone.UP, '5');
        assertEquals("Are you sure?", 15, phone.get("menuState"));
        phone.press(Phone.DOWN, '5');
        assertEquals("No", 1, phone.get("menuState"));
    }

    @Test
    public void starTogglesSoundInMenusAndLevels() {
        // The same flag is toggled by STAR in a menu and inside a level.
        boolean before = (Boolean) phone.call("SoundManager", "isSfxEnabled");
        phone.press(Phone.STAR);
        assertEquals(!before, phone.call("SoundManager", "isSfxEnabled"));
        phone.playLevel(1);
        phone.press(Phone.STAR);
        assertEquals(before, phone.call("SoundManager", "isSfxEnabled"));
    }

    @Test
    public void soundsReachTheStandInWithTheirGainAndGap() {
        Object[] sounds = (Object[]) phone.getStatic("SoundManager", "sounds");
        // Music at index 7 plays at gain 150, while effects play at 255.
        assertEquals("the music plays softer", 150, Phone.field(sounds[7], "gain"));
        // Sound is forced off first so that the STAR press switches it on, and the 150 ms pause
        // clears the gap between sounds.
        if ((Boolean) phone.call("SoundManager", "isSfxEnabled")) {
            phone.press(Phone.STAR);
        }
        Phone.pause(150);
        phone.press(Phone.STAR);
        assertTrue("switching sound on plays sound 6", (Boolean) Phone.field(sounds[6], "playing"));
        assertEquals(255, Phone.field(sounds[6], "gain"));
        // Stopping sound 4 and waiting makes sure it isn't playing already. Sound 4 played right
        // after sound 3 is dropped; after 150 ms it plays.
        phone.call("SoundManager", "stopSound", 4);
        Phone.pause(150);
        phone.call("SoundManager", "playSound", 3);
        phone.call("SoundManager", "playSound", 4);
        assertFalse("dropped: within 100 ms of the last", (Boolean) Phone.field(sounds[4], "playing"));
        Phone.pause(150);
        phone.call("SoundManager", "playSound", 4);
        assertTrue((Boolean) Phone.field(sounds[4], "playing"));
    }

    @Test
    public void soundOffSilencesShots() {
        // Sound 2 is the one a player shot plays; it is stopped and the gap waited out before each
        // shot, so "playing" can only come from that shot.
        Object[] sounds = (Object[]) phone.getStatic("SoundManager", "sounds");
        if ((Boolean) phone.call("SoundManager", "isSfxEnabled")) {
            phone.press(Phone.STAR);
        }
        phone.playLevel(0);
        phone.call("SoundManager", "stopSound", 2);
        Phone.pause(150);
        phone.hold('5', 300);
        assertFalse("a shot with SOUND off", (Boolean) Phone.field(sounds[2], "playing"));
        phone.press(Phone.STAR);
        Phone.pause(150);
        phone.hold('5', 300);
        assertTrue("a shot with SOUND on", (Boolean) Phone.field(sounds[2], "playing"));
    }

    @Test
    public void theJadsBloodPicksTheBloodArt() {
        // bloodMode 1 comes from the JAD. The first pixel of the blood image is masked to its RGB
        // bits and must be 0xc80000.
        assertEquals(1, Phone.field(phone.get("gameMidlet"), "bloodMode"));
        Image blood = (Image) phone.getStatic("GameCanvas", "bloodImage");
        int[] pixel = new int[1];
        blood.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals("red", 0xc80000, pixel[0] & 0xffffff);
    }
}
