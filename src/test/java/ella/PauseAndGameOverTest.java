/*
 * Checks the in-game pause menu, help opened from it, and both ends of a game: a stage restart
 * when the score has no rank, and name entry when it has one. The pause item is picked by writing
 * GameScreen's static menuIndex through reflection and then pressing a key. Some tests return to
 * the front end or end the MIDlet, and Phone.startPhone starts it again for the next test.
 * recordScore is called directly to check where a score lands in the table and how the rows below
 * it shift down.
 */
package ella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu, help in play, game over and name entry. */
public class PauseAndGameOverTest extends Phone {

    /**
     * A null owner reads the field as a static of GameScreen.
     */
    private static int pauseIndex() {
        return (int) get(null, "menuIndex");
    }

    @Test
    public void pauseMenuWrapsAndBackContinues() {
        GameScreen game = play();
        press(LEFT_SOFT);
        assertTrue(GameScreen.paused);
        // Written on the phone's thread so it lands between frames.
        onPhone(() -> set(null, "menuIndex", 0));

        // Unlike the front end, this menu wraps: UP on item 0 goes to item 4, the last of five.
        press(UP);
        assertEquals(4, pauseIndex());
        // DOWN wraps 4 back to 0, and '8' then moves down to 1.
        press(DOWN, '8');
        assertEquals(1, pauseIndex());

        boolean muted = GameCanvas.soundMuted;
        // Item 1 is the sound setting. The second FIRE flips it back, so later tests find it as it
        // was.
        press(FIRE);
        assertEquals(!muted, GameCanvas.soundMuted);
        press(FIRE);

        // The right soft key leaves the pause and play goes on in the same game.
        press(RIGHT_SOFT);
        assertFalse(GameScreen.paused);
        assertTrue(GameScreen.running);
        assertTrue(game.started);
    }

    @Test
    public void pauseMenuContinuesReturnsToTheMenuAndExits() {
        play();
        press(LEFT_SOFT);
        onPhone(() -> set(null, "menuIndex", 0));
        // With item 0 highlighted, the left soft key leaves the pause.
        press(LEFT_SOFT);
        assertFalse(GameScreen.paused);

        press(LEFT_SOFT);
        onPhone(() -> set(null, "menuIndex", 3));
        press(FIRE);
        // Item 3 ends the game; the frame loop drops it and hands control back to the front end's
        // menu.
        await(() -> canvas.game == null && canvas.frontEnd.selecting);
        assertEquals(GameScreen2.SCREEN_MENU, GameScreen2.screen);

        // Kept before the exit so the wait below can check that MicroEmulator no longer has a
        // context for this MIDlet.
        MIDlet midlet = SupperHeat.instance;
        play();
        press(LEFT_SOFT);
        // Item 4 ends the MIDlet itself.
        onPhone(() -> set(null, "menuIndex", 4));
        press(FIRE);
        await(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void helpInPlayReturnsToThePauseMenu() {
        play();
        press(LEFT_SOFT);
        onPhone(() -> set(null, "menuIndex", 2));
        press(FIRE);
        // Item 2 opens help inside the game as state 6, scrolled back to the top.
        assertEquals(6, GameScreen.gameState);
        assertEquals(0, GameScreen2.helpScroll);
        press(DOWN);
        assertEquals(1, GameScreen2.helpScroll);

        press(RIGHT_SOFT);
        // Back from help returns to state 2 with the game still paused, not to play.
        assertEquals(2, GameScreen.gameState);
        assertTrue(GameScreen.paused);
    }

    @Test
    public void gameOverWithoutARankedScoreRestartsTheStage() {
        GameScreen game = play();
        // A score of 0 cannot rank, so losing the last life takes the no-rank path.
        onPhone(() -> {
            set(game, "score", 0);
            set(game, "lives", (byte) 0);
        });
        waitFrames(2);
        assertEquals(2, GameScreen.gameState);

        press(RIGHT_SOFT);
        // The stage restarts with 10 lives, no table row and a new wait for a key.
        await(() -> num(game, "lives") == 10);
        assertEquals(-1, GameScreen.newRank);
        assertFalse(game.started);
        // After the restart each layer's count must equal the sprites actually in its array, or
        // adding and removing sprites would lose slots.
        onPhone(() -> {
            Sprite[][] layers = (Sprite[][]) get(game, "layers");
            byte[] counts = (byte[]) get(game, "layerCounts");
            for (int layer = 0; layer < layers.length; layer++) {
                int sprites = 0;
                for (Sprite sprite : layers[layer]) {
                    sprites += sprite == null ? 0 : 1;
                }
                assertEquals("layer " + layer, sprites, counts[layer]);
            }
        });
    }

    @Test
    public void rankedScoreGoesToNameEntryThenTheTableShowsTheNewRow() {
        GameScreen game = play();
        // Copied before play, because a new row shifts the names in the table.
        String[] names = GameCanvas.highScoreNames.clone();
        int rank = 1;
        // One more than rank 1's score beats it but not rank 0, so the new row goes in at rank 1.
        onPhone(() -> {
            set(game, "score", GameCanvas.scores[rank] + 1);
            set(game, "lives", (byte) 0);
        });
        press(RIGHT_SOFT);
        assertEquals(7, GameScreen.gameState);
        assertEquals(rank, GameScreen.newRank);
        // Entry starts from the name that held this rank.
        assertEquals(names[rank], new String(game.nameChars));

        onPhone(() -> game.nameChars[0] = 'Z');
        // The letters wrap: UP from Z gives A, and two DOWNs from A give Z and then Y.
        press(UP);
        assertEquals('A', game.nameChars[0]);
        press(DOWN, DOWN);
        assertEquals('Y', game.nameChars[0]);
        // RIGHT and '6' move the cursor to 2, and LEFT brings it back to 1.
        press(RIGHT, '6', LEFT);
        assertEquals(1, game.nameCursor);
        onPhone(() -> game.nameChars[1] = 'A');
        press(DOWN);
        assertEquals('Z', game.nameChars[1]);

        // FIRE only moves to the next letter; the game stays running.
        press(FIRE);
        assertEquals(2, game.nameCursor);
        assertTrue(GameScreen.running);
        // On the last letter, 5 confirms the name and opens the score table in the front end.
        press(KEY_5);
        await(() -> canvas.game == null && canvas.frontEnd.selecting);
        assertEquals(GameScreen2.SCREEN_SCORES, GameScreen2.screen);
        // The first two letters were edited and the third kept; the name that was at rank 1 now
        // sits at rank 2.
        assertEquals("Y" + "Z" + names[rank].charAt(2), GameCanvas.highScoreNames[rank]);
        assertEquals(names[rank], GameCanvas.highScoreNames[rank + 1]);
    }

    @Test
    public void recordScoreRanksBelowEqualScoresAndShiftsTheTableDown() {
        GameScreen game = play();
        onPhone(() -> {
            // Copies taken before each call changes the table in place.
            int[] scores = GameCanvas.scores.clone();
            String[] names = GameCanvas.highScoreNames.clone();

            set(game, "score", scores[2]);
            // A tie ranks below the equal score. If scores[2] is 6000, the new 6000 goes in at
            // rank 3 and the table becomes ..., 6000, 6000, 5000, ..., with the old rank 7
            // dropped.
            assertEquals(3, game.recordScore());
            assertEquals(scores[2], GameCanvas.scores[2]);
            assertEquals(scores[2], GameCanvas.scores[3]);
            assertEquals(scores[3], GameCanvas.scores[4]);
            assertEquals(names[3], GameCanvas.highScoreNames[4]);
            assertEquals(scores[6], GameCanvas.scores[7]);
            // The new row takes the game's level, here stage 1.
            assertEquals(1, GameCanvas.levels[3]);

            set(game, "score", scores[0] + 1);
            // Beating the top score takes rank 0 and pushes the old leader to rank 1.
            assertEquals(0, game.recordScore());
            assertEquals(scores[0], GameCanvas.scores[1]);

            set(game, "score", GameCanvas.scores[7]);
            // A tie with the last row would rank below it, past the eight rows, so the score gets
            // -1.
            assertEquals(-1, game.recordScore());
        });
    }
}
