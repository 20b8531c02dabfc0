/*
 * Launches the game in MicroEmulator's headless mode and hands the tests one Phone to drive it.
 * boot and restart wait through MIDletBridge for a new MIDlet whose canvas field is set, then poll
 * until bufferImages exists, recording the splash progress on the way. Keys go to the display
 * access as press and release pairs with fixed pauses. Game state is read and written by
 * reflection on the canvas, so every name passed to get, set or is must be a field declared on the
 * canvas class itself. mainMenu, playLevel and fireUntil are built from set, press and waitFor.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game in MicroEmulator's Headless (once per test class, each in its own JVM, with empty
 * record stores) and drives it by key codes. The game's classes come from the MIDlet class loader,
 * so the tests read and set their fields by reflection.
 */
public final class Phone {

    /**
     * Negative codes are the emulator's arrow, fire and soft keys, while positive codes are
     * character codes, so '5' or '0' can be passed directly as an int.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * 42 and 35 are the character codes of '*' and '#'.
     */
    public static final int STAR = 42, POUND = 35;

    /**
     * waitFor polls this until it holds, so any action inside it, like fireUntil's key burst, runs
     * on every poll.
     */
    public interface Check {
        boolean holds();
    }

    /**
     * Holds the game from the most recent start; restart replaces it, so later boot calls return
     * the restarted game.
     */
    private static Phone booted;

    public final MIDlet midlet;
    public final Canvas canvas;
    /** What the start showed: the splash states (2 splash, 3 loading bar) and the loading bar's furthest step. */
    public final Set<Integer> splashStatesSeen = new TreeSet<Integer>();
    /**
     * Highest loadProgress value sampled by start's 1 ms polling.
     */
    public int loadingBarSeen;

    private Phone(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the game with the repository's JAD, once, and waits until it has loaded and shows its main menu. */
    public static synchronized Phone boot() {
        // The synchronized check makes sure only one emulator is started, however many tests call
        // boot.
        if (booted == null) {
            booted = start(null);
        }
        return booted;
    }

    /** Stops this game's loop and starts the game again in the same JVM: the record stores stay. */
    public Phone restart() {
        set("thread", null);
        // Passing the old MIDlet makes start ignore it until MIDletBridge reports a new one, and
        // skips wiping the record stores.
        booted = start(midlet);
        return booted;
    }

    private static Phone start(MIDlet previous) {
        if (previous == null) {
            // Deleting ~/.microemulator removes record stores left by earlier runs, so a first
            // boot has no saved progress.
            delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        }
        // File-backed record stores are what let progress survive restart; the 208x208 screen and
        // game.jad properties apply to every start.
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", "file", "--resizableDevice", "208", "208",
                "--propertiesjad", "game.jad", "GameMIDlet"});
        // One 30 s deadline covers both waits; if loading never finishes, the inner loop ends at
        // the deadline and the phone is returned anyway.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // A MIDlet equal to previous is the stopped one and counts as not started; a null
            // canvas field means the MIDlet has not built its canvas yet.
            Canvas canvas = midlet == null || midlet == previous ? null : (Canvas) field(midlet, "canvas");
            if (canvas != null) {
                Phone phone = new Phone(midlet, canvas);
                while (phone.get("bufferImages") == null && System.currentTimeMillis() < end) {
                    phone.splashStatesSeen.add((Integer) phone.get("splashState"));
                    phone.loadingBarSeen = Math.max(phone.loadingBarSeen, (Integer) phone.get("loadProgress"));
                    pause(1);
                }
                return phone;
            }
            pause(1);
        }
        throw new AssertionError("the game did not start");
    }

    /**
     * Each key is held 100 ms and followed by a 100 ms gap, so press('5', '5') takes about 400 ms.
     */
    public void press(int... keys) {
        for (int key : keys) {
            hold(key, 100);
        }
    }

    public void hold(int key, long millis) {
        down(key);
        pause(millis);
        up(key);
        pause(100);
    }

    public void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Puts the game back on its main menu, whatever it shows, without playing. */
    public void mainMenu() {
        // Holding the canvas monitor groups all these writes; if the game loop also synchronizes
        // on the canvas, it never sees the flags half reset.
        synchronized (canvas) {
            for (String flag : new String[] {"isGameRunning", "isIntroScreen", "showLevelComplete", "isPaused", "pauseRequested",
                    "confirmExit", "levelWon", "gameOver", "gameWon"}) {
                set(flag, false);
            }
            set("menuState", 1);
            set("menuCursor", 0);
            set("menuMax", 5);
            set("menuMin", 0);
        }
        // Gives the game loop time to show the menu before any key is sent.
        pause(200);
    }

    /** From the main menu: PLAY, then Continue Game at the given level (New Game for level 0). */
    public void playLevel(int level) {
        mainMenu();
        set("level", level);
        set("continuesLeft", level == 0 ? 0 : 1);
        // level and continuesLeft are set before the keys, so a continuesLeft of 0 leads to New
        // Game and 1 leads to Continue Game at that level.
        press('5', '5');
        waitFor("the news", () -> is("isIntroScreen", true));
        press('5', '5', '5');
        waitFor("the level", () -> is("isGameRunning", true));
        pause(300);
    }

    /** Fires forward in bursts, with the player's health kept full, until the check holds. */
    public void fireUntil(String what, Check check) {
        // Health is refilled before every 300 ms hold of '5' so the player survives the wait; the
        // check runs after each burst, within waitFor's 20 s limit.
        waitFor(what, () -> {
            set("health", 100);
            hold('5', 300);
            return check.holds();
        });
    }

    /** Moves the view so that the player stands at world x. */
    public void teleport(int x) {
        set("scrollX", x - (Integer) getStatic("GameCanvas", "playerScreenX"));
        pause(200);
    }

    public Object get(String name) {
        return access(canvas.getClass(), name, canvas, false, null);
    }

    public boolean is(String name, Object value) {
        // Compares the boxed values with equals, so is("level", 1) holds for an int field holding
        // 1; a null value argument throws.
        return value.equals(get(name));
    }

    public void set(String name, Object value) {
        access(canvas.getClass(), name, canvas, true, value);
    }

    public Object getStatic(String className, String name) {
        // A null target makes the reflective read take a static field of the loaded class.
        return access(load(className), name, null, false, null);
    }

    public Object element(String name, int index) {
        return Array.get(get(name), index);
    }

    public void setElement(String name, int index, Object value) {
        Array.set(get(name), index, value);
    }

    public int playerX() {
        return (Integer) get("scrollX") + (Integer) getStatic("GameCanvas", "playerScreenX");
    }

    public int playerY() {
        return (Integer) get("scrollY") + (Integer) getStatic("GameCanvas", "playerScreenY");
    }

    public Object call(String className, String method, Object... args) {
        try {
            for (Method m : load(className).getDeclaredMethods()) {
                // The first declared method matching both name and argument count is invoked;
                // overloads with the same count are not told apart, and inherited methods are
                // never searched.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // GameCanvas methods run on this canvas; any other class's method gets a null
                    // target, so it must be static.
                    return m.invoke(className.equals("GameCanvas") ? canvas : null, args);
                }
            }
            throw new AssertionError("no method " + method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Class<?> load(String className) {
        try {
            // The canvas's class loader is used because the MIDlet loader, not the test's loader,
            // defines the game's classes.
            return Class.forName(className, true, canvas.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        // The check is tested before the deadline, so a condition that already holds returns at
        // once; otherwise it is polled every 20 ms for up to 20 s.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            pause(20);
        }
    }

    private static void delete(java.io.File file) {
        // listFiles gives null for a plain file or a missing path, so recursion stops there;
        // children are removed before their folder.
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public static Object field(Object target, String name) {
        return access(target.getClass(), name, target, false, null);
    }

    private static Object access(Class<?> type, String name, Object target, boolean write, Object value) {
        try {
            // getDeclaredField looks only at the class itself, so a field inherited from a
            // superclass is not found and surfaces as an AssertionError.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            if (write) {
                field.set(target, value);
                return null;
            }
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
