/*
 * Plays two endings straight through on a freshly booted game, reading and setting its fields by
 * name through Phone. The first gains 2000 points on level index 2, runs out of health, enters a
 * name and checks that it is still there after a restart. The second beats the final boss on level
 * index 9 and checks the score table and the continues. Every step waits on a condition rather
 * than a fixed delay, so the steps must run in this order: score, then the end screen, then name
 * entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** How a game ends: game over or won, then the high-score table, which the record store keeps. */
public class EndingTest {

    @Test
    public void losingAllHealthEndsTheGameAndTheHighScoreNameIsKept() {
        Phone phone = Phone.boot();
        phone.playLevel(2);
        // The player is put just left of the level's first two hostages at x 300 and 620, and
        // walks over each one; these two rescues make up the 2000 checked next.
        for (int x : new int[] {300, 620}) {
            phone.teleport(x);
            phone.hold(Phone.RIGHT, 300);
        }
        assertEquals(2000, phone.get("levelScore"));
        // With health at 10, the jump to x 740 is what the test relies on to end the game; the
        // wait fails if the game never ends.
        phone.set("health", 10);
        phone.teleport(740);
        phone.waitFor("the game over screen", () -> phone.is("gameOver", true));
        phone.press('5');
        phone.waitFor("the high-score name entry", () -> phone.is("menuState", 6));
        // A score of 2000 equal to one already in the table goes below it, so it takes index 4,
        // the last of the five rows.
        int rank = (Integer) phone.get("entryRank");
        assertEquals("below the 2000 already there", 4, rank);
        // As the assertion reads, starting from A, two RIGHTs reach C, '5' keeps it, '5' keeps A,
        // RIGHT reaches B and '5' ends entry on the table (state 5).
        phone.press(Phone.RIGHT, Phone.RIGHT, '5', '5', Phone.RIGHT, '5');
        assertEquals("the high-score table", 5, phone.get("menuState"));
        assertEquals("CAB", ((String[]) phone.get("highScoreNames"))[rank]);

        // The restarted game holds nothing from the first one in memory, so the name and score at
        // rank can only come back from the record store.
        Phone again = phone.restart();
        assertEquals("CAB", ((String[]) again.get("highScoreNames"))[rank]);
        assertEquals(2000, ((int[]) again.get("highScores"))[rank]);
    }

    @Test
    public void finishingTheLastLevelWinsTheGame() {
        Phone phone = Phone.boot();
        phone.playLevel(9);
        phone.hold(Phone.RIGHT, 1000);
        assertEquals("picked up the machine gun", 3, phone.get("weaponType"));
        phone.teleport(420);
        // The loop also stops on levelWon, so it ends even if the win removes the boss some other
        // way.
        phone.fireUntil("the final boss down", () -> !(Boolean) phone.element("enemyAlive", 1) || phone.is("levelWon", true));
        phone.waitFor("the level complete screen", () -> phone.is("showLevelComplete", true));
        phone.press('5');
        phone.waitFor("the closing news", () -> phone.is("gameWon", true));
        phone.waitFor("the high-score name entry", () -> phone.is("menuState", 6));
        assertTrue(Arrays.toString((int[]) phone.get("highScores")), ((int[]) phone.get("highScores"))[0] >= 10000);
        assertEquals("the finished game is not saved for continuing", 0, phone.get("continuesLeft"));
    }
}
