/*
 * Boots a new game before each test and plays single levels by key presses, checking the controls,
 * pickups, rescues, arrests, the lift and the four ways a level ends: hostages freed, boss
 * destroyed, exit zone reached and every enemy gone. Fields are read and set by name through
 * Phone, and every timed step is either a waitFor on a condition or a hold of fixed length.
 * assertShoots scans the shot slots for a player shot with a given velocity. assertNextLevelStarts
 * goes through the level complete screen to the next level's news.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Playing the levels of maps.bin by keys: the controls, pickups, rescues, arrests, lifts and each goal kind. */
public class LevelTest {

    private Phone phone;

    @Before
    public void boot() {
        phone = Phone.boot();
    }

    @Test
    public void newGameShowsTheNewsThenTrainingWithItsHints() {
        phone.mainMenu();
        // With continuesLeft at 0, no saved game can change where the next two '5' presses lead.
        phone.set("continuesLeft", 0);
        phone.press('5', '5');
        assertEquals("the news", true, phone.get("isIntroScreen"));
        assertEquals(0, phone.get("level"));
        phone.press('5');
        assertEquals(1, phone.get("newsPage"));
        phone.press('5', '5');
        phone.waitFor("the training level", () -> phone.is("isGameRunning", true));
        // Hints are tied to the tile x values in GameData.tutorialTriggers, the first at 3, so
        // none shows before walking; a 300 ms walk passes the first trigger.
        assertEquals("no hint before walking", null, phone.get("messageLine1"));
        phone.hold(Phone.RIGHT, 300);
        assertEquals("Press 5", phone.get("messageLine1"));
        assertEquals("to shoot", phone.get("messageLine2"));
    }

    @Test
    public void thePlayerWalksJumpsCrouchesAndShoots() {
        phone.playLevel(3);
        int x = phone.playerX();
        int scroll = (Integer) phone.get("scrollX");
        // Both x and scrollX must grow by more than 30, which shows the view follows the player.
        phone.hold(Phone.RIGHT, 500);
        assertTrue("walks right", phone.playerX() > x + 30);
        assertTrue("the view scrolls", (Integer) phone.get("scrollX") > scroll + 30);
        int ground = phone.playerY();
        phone.press(Phone.UP);
        phone.waitFor("a jump", () -> phone.playerY() < ground - 20);
        phone.waitFor("landing", () -> phone.playerY() == ground && phone.is("onGround", true));
        phone.press('8');
        assertEquals("crouches", true, phone.get("crouching"));
        // The crouched shot leaves at ground + 38, 14 pixels lower than the standing one at ground
        // + 24; a straight shot moves at 1200 on one axis.
        assertShoots('5', 1200, 0, ground + 38);
        phone.press('8');
        assertEquals("stands", false, phone.get("crouching"));
        assertShoots('5', 1200, 0, ground + 24);
        // Key 2 fires up, 3 fires up and right, and 1 fires up and left; a negative velY means
        // upward, and diagonals use 857 on each axis.
        assertShoots('2', 0, -1200, 0);
        assertShoots('3', 857, -857, 0);
        assertShoots('1', -857, -857, 0);
        // Holding LEFT turns the player, so the same '5' shot now has velX -1200.
        phone.hold(Phone.LEFT, 200);
        assertShoots('5', -1200, 0, ground + 24);
    }

    @Test
    public void pickupsGiveWeaponsAndHealth() {
        phone.playLevel(1);
        phone.set("health", 50);
        phone.teleport(100);
        // The test waits for pickup 0 to land first, so the walk that follows can reach it.
        phone.waitFor("the pickup to land", () -> (Boolean) phone.element("pickupLanded", 0));
        phone.hold(Phone.RIGHT, 400);
        assertEquals("the laser pistol", 4, phone.get("weaponType"));
        assertEquals("LASER PISTOL", phone.get("messageLine1"));
        assertEquals(50, phone.get("ammo"));
        phone.press('5');
        assertTrue("ammo counts down", (Integer) phone.get("ammo") < 50);
        phone.playLevel(2);
        phone.set("health", 50);
        phone.teleport(230);
        phone.hold(Phone.RIGHT, 300);
        // The shield raises health from 50 to 70.
        assertEquals("the shield", 70, phone.get("health"));
    }

    @Test
    public void walkingOverAHostageRescuesIt() {
        phone.playLevel(2);
        phone.teleport(300);
        phone.hold(Phone.RIGHT, 300);
        assertEquals(1, phone.get("hostagesFreed"));
        // On level index 2 the hostage is enemy slot 1, and the rescue takes it out.
        // GameData.hostagesRequired[2] is 3, so one rescue leaves "LEFT: 2".
        assertEquals(false, phone.element("enemyAlive", 1));
        assertEquals("HOSTAGES", phone.get("messageLine1"));
        assertEquals("LEFT: 2", phone.get("messageLine2"));
    }

    @Test
    public void walkingOverAnEnemyThatGaveUpArrestsIt() {
        phone.playLevel(2);
        // Enemy 0 is marked as given up without a fight; walking over it arrests it, takes it out
        // and gives 500 points.
        phone.setElement("enemySurrendered", 0, true);
        phone.teleport(180);
        phone.hold(Phone.RIGHT, 300);
        assertEquals("Criminal arrested!", phone.get("messageLine1"));
        assertEquals(false, phone.element("enemyAlive", 0));
        assertEquals(500, phone.get("levelScore"));
    }

    @Test
    public void zeroRidesTheLiftToTheUpperFloor() {
        phone.playLevel(0);
        phone.teleport(970);
        phone.waitFor("standing on the lift", () -> phone.is("currentLift", 0));
        int ground = phone.playerY();
        phone.press('0');
        // The ride counts as done only when lift 0 has stopped and the player is more than 100
        // above the ground it started from.
        phone.waitFor("the ride up", () -> !(Boolean) phone.element("liftActive", 0) && phone.playerY() < ground - 100);
        phone.hold(Phone.RIGHT, 1000);
        assertTrue("walks on the upper floor", phone.playerX() > 1040);
        assertEquals(true, phone.get("onGround"));
        assertTrue(phone.playerY() < ground - 100);
    }

    @Test
    public void rescuingTheLevelsHostagesCompletesIt() {
        phone.playLevel(2);
        // Three rescues at x 300, 620 and 950 meet the 3 that GameData.hostagesRequired asks for
        // on level index 2.
        for (int x : new int[] {300, 620, 950}) {
            phone.teleport(x);
            phone.hold(Phone.RIGHT, 300);
        }
        assertEquals(3, phone.get("hostagesFreed"));
        assertNextLevelStarts(3);
    }

    @Test
    public void killingTheBossCompletesTheLevel() {
        phone.playLevel(1);
        phone.hold(Phone.RIGHT, 1500);
        assertEquals("picked up the laser pistol", 4, phone.get("weaponType"));
        phone.fireUntil("the vehicle boss destroyed", () -> {
            // When the boss pulls more than 200 ahead, the player walks after it, so the laser
            // shots keep reaching it.
            if ((Integer) phone.element("enemyX", 0) - phone.playerX() > 200) {
                phone.hold(Phone.RIGHT, 200);
            }
            return !(Boolean) phone.element("enemyAlive", 0);
        });
        assertNextLevelStarts(2);
    }

    @Test
    public void reachingTheExitZoneCompletesTheLevel() {
        phone.playLevel(3);
        phone.teleport(1090);
        phone.hold(Phone.RIGHT, 300);
        assertNextLevelStarts(4);
    }

    @Test
    public void clearingAllEnemiesCompletesTheLevel() {
        phone.playLevel(6);
        // The machine gun and 500 rounds keep the fight from stalling on empty ammo. Level index 6
        // is the one where GameData.clearAllToWin is true.
        phone.set("weaponType", 3);
        phone.set("ammo", 500);
        for (int enemy : new int[] {0, 2, 3}) {
            phone.teleport((Integer) phone.element("enemyX", enemy) - 120);
            phone.hold(Phone.RIGHT, 100);
            phone.fireUntil("enemy " + enemy + " down",
                    () -> !(Boolean) phone.element("enemyAlive", enemy) || (Boolean) phone.element("enemySurrendered", enemy));
            // An enemy that gave up is walked over, which arrests it and takes it out as the
            // arrest test shows.
            if ((Boolean) phone.element("enemySurrendered", enemy)) {
                phone.hold(Phone.RIGHT, 800);
            }
        }
        // The level ends with enemy 1 still alive, which shows this enemy is not needed for the
        // clear-all goal.
        assertEquals("the turret does not count", true, phone.element("enemyAlive", 1));
        assertNextLevelStarts(7);
    }

    /**
     * Holds the key until one of the 20 shot slots holds a player shot (owner -1) with the given
     * velocity. The y is checked only for horizontal shots, divided by 100 to give pixels. The
     * finally block always releases the key and waits 500 ms, even when the wait fails, so the
     * next check starts with no key held.
     */
    private void assertShoots(int key, int velX, int velY, int y) {
        phone.down(key);
        try {
            phone.waitFor("a shot with velocity " + velX + ", " + velY + (velY == 0 ? " at y " + y : ""), () -> {
                for (int i = 0; i < 20; i++) {
                    if ((Boolean) phone.element("bulletActive", i)
                            && (Integer) phone.element("bulletOwner", i) == -1 && (Integer) phone.element("bulletVelX", i) == velX
                            && (Integer) phone.element("bulletVelY", i) == velY
                            && (velY != 0 || (Integer) phone.element("bulletY", i) / 100 == y)) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            phone.up(key);
            Phone.pause(500);
        }
    }

    /**
     * Waits for the complete screen, checks levelWon and confirms with '5'. isGameRunning false
     * shows that the next level shows its news first and has not begun play.
     */
    private void assertNextLevelStarts(int next) {
        phone.waitFor("the level complete screen", () -> phone.is("showLevelComplete", true));
        assertTrue(phone.is("levelWon", true));
        phone.press('5');
        phone.waitFor("the next level's news", () -> phone.is("isIntroScreen", true));
        assertEquals(next, phone.get("level"));
        assertFalse(phone.is("isGameRunning", true));
    }
}
