/*
 * Drives GameScreen through the Phone helpers, writing its private fields by reflection inside
 * onPhone and stepping frames by hand. The tests check how stages one and two end, how door
 * sprites close under fire, and which rating letter the end screen paints. The shoot and rating
 * helpers reset the shared state they touch, so earlier shots or screens do not leak into later
 * checks.
 */
package ella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The ends of stages 1 and 2, with the rules they rest on. */
public class StageTest extends Phone {

    @Test
    public void stageOneEndsWhenItsBackdropBreaksPast15000AndAKeyStartsStageTwo() {
        GameScreen game = play();
        onPhone(() -> {
            set(game, "spawnCount", (short) 4);
            set(game, "killCount", (short) 3);
            set(game, "score", 8001);
        });
        // With these counts and a score of 8001, the test waits for the boss phase and checks that
        // the first sprite of layer 4 has begun to collapse.
        await(() -> (boolean) get(game, "bossActive"));
        assertTrue(((Sprite[][]) get(game, "layers"))[4][0].collapsing);

        set(game, "score", 15001);
        // A score of 15001 brings state 5, the end screen. The stage already reads 1 there, and
        // the score is kept.
        await(() -> GameScreen.gameState == 5);
        assertEquals(1, num(game, "stage"));
        assertEquals(15001, num(game, "score"));

        // A key press on the end screen returns to state 2 with the game not started, the centre
        // door not open and no kills counted.
        press(FIRE);
        await(() -> GameScreen.gameState == 2);
        assertFalse(game.started);
        assertFalse((boolean) get(game, "centerOpen"));
        assertEquals(0, num(game, "killCount"));
    }

    @Test
    public void stageTwoEndsWhenItsBossIsShotDownThenTheTrialStartsOver() {
        GameScreen game = play();
        onPhone(() -> {
            set(game, "stage", (byte) 1);
            GameScreen.gameState = 1;
            step(2, 0L);
            game.started = true;
            clear(game);
            set(game, "leftOpen", false);
            set(game, "rightOpen", false);
            set(game, "score", 30001);
            step(1, 0L);
        });
        Sprite boss = (Sprite) get(game, "boss");
        // The boss starts at 30 health, and pressing 0 takes 3 from it within three frames,
        // leaving 27.
        assertEquals(30, boss.health);

        press(KEY_0);
        waitFrames(3);
        assertEquals(27, boss.health);
        waitFrames(20);

        // Exactly 27 more shots bring the health to 0 without finishing the stage. Only the shot
        // after that ends it, back at stage 0 with a score of 0.
        onPhone(() -> {
            for (int shot = 0; shot < 27; shot++) {
                shoot(game, boss);
            }
            assertEquals(0, boss.health);
            assertFalse((boolean) get(game, "finished"));
            shoot(game, boss);
        });
        await(() -> GameScreen.gameState == 5);
        assertEquals(0, num(game, "stage"));
        assertEquals(0, num(game, "score"));
    }

    @Test
    public void doorsCloseOnTheFifthHitAndStageTwosLeftDoorOnTheFourth() {
        GameScreen game = play();
        onPhone(() -> {
            clear(game);
            Sprite right = add(game, 4, 0, 80, 65, 135);
            Sprite left = add(game, 4, 0, 81, 74, 135);
            right.setPosition((short) 147, (short) 67);
            // Four hits leave the left door on frame 2 and still open, and the fifth closes it and
            // starts its collapse.
            for (int hit = 1; hit <= 4; hit++) {
                shoot(game, left);
            }
            assertEquals(2, left.frame);
            assertTrue((boolean) get(game, "leftOpen"));
            shoot(game, left);
            assertFalse((boolean) get(game, "leftOpen"));
            assertTrue(left.collapsing);

            for (int hit = 1; hit <= 5; hit++) {
                shoot(game, right);
            }
            assertFalse((boolean) get(game, "rightOpen"));

            // In stage two the left door sits elsewhere and closes one hit sooner, on the fourth,
            // showing frame 0.
            clear(game);
            set(game, "stage", (byte) 1);
            set(game, "leftOpen", true);
            Sprite stageTwoLeft = add(game, 4, 0, 81, 31, 95);
            for (int hit = 1; hit <= 3; hit++) {
                shoot(game, stageTwoLeft);
            }
            assertTrue((boolean) get(game, "leftOpen"));
            shoot(game, stageTwoLeft);
            assertFalse((boolean) get(game, "leftOpen"));
            assertEquals(0, stageTwoLeft.frame);
        });
    }

    @Test
    public void theRatingNeedsNoMissesForSAndFallsAt98And90And80Percent() {
        GameScreen game = play();
        // S needs 99 of 100 kills with no misses. One miss gives A, and 98, 90 and 80 percent give
        // B, C and D.
        assertEquals("S", rating(game, 99, 100, 0));
        assertEquals("A", rating(game, 99, 100, 1));
        assertEquals("B", rating(game, 98, 100, 0));
        assertEquals("C", rating(game, 90, 100, 0));
        assertEquals("D", rating(game, 80, 100, 0));
    }

    /** One shot at the target, with a full magazine and no bullets in the way. */
    private static void shoot(GameScreen game, Sprite target) {
        // Layer 14 and its entry in layerCounts are emptied together, so the count matches the
        // array.
        Arrays.fill(((Sprite[][]) get(game, "layers"))[14], null);
        ((byte[]) get(game, "layerCounts"))[14] = 0;
        set(game, "ammo", (byte) 6);
        aim(game, target);
        step(3, FIRE_BIT);
    }

    private static String rating(GameScreen game, int kills, int spawns, int misses) {
        // A one-element array carries the result out of the lambda, since locals it captures must
        // be effectively final.
        String[] rating = new String[1];
        onPhone(() -> {
            GameScreen.gameState = 5;
            set(game, "killCount", (short) kills);
            set(game, "spawnCount", (short) spawns);
            set(game, "missCount", (short) misses);
            DrawnText text = new DrawnText();
            game.paint(text);
            List<String> strings = text.strings;
            // The rating is the last string the end screen paints. State 2 is set back afterwards
            // so later calls do not start on the end screen.
            rating[0] = strings.get(strings.size() - 1);
            GameScreen.gameState = 2;
        });
        return rating[0];
    }
}
