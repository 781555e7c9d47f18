/*
 * Drives the front end through Phone's key presses, checking which screen opens, where the menu
 * highlight and help scroll stop, what the score table draws, and that credits keep scrolling.
 * Each test first sets the screen or value it starts from on the phone's thread, because the
 * game's statics carry over from one test to the next.
 */
package ella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The splash screen and the front end's menu, settings, help, table and credits. */
public class FrontEndTest extends Phone {

    @Test
    public void anyKeyOnTheSplashOpensTheMenu() {
        // Set through onPhone so the change lands between two frames, not during one.
        onPhone(() -> GameScreen2.screen = GameScreen2.SCREEN_SPLASH);
        waitFrames(3);
        // Three frames with no key leave the splash showing.
        assertEquals(GameScreen2.SCREEN_SPLASH, GameScreen2.screen);

        // '#' is the last of GameCanvas.KEY_CODES, bit 7.
        press(KEY_POUND);
        assertEquals(GameScreen2.SCREEN_MENU, GameScreen2.screen);
    }

    @Test
    public void menuHighlightMovesAndStopsAtBothEnds() {
        onPhone(() -> {
            GameScreen2.screen = GameScreen2.SCREEN_MENU;
            canvas.frontEnd.menuIndex = 0;
        });

        // UP on the first item leaves it at 0, with no wrap to the end.
        press(UP);
        assertEquals(0, canvas.frontEnd.menuIndex);
        // From 0, seven presses downward end at 5, the last item.
        press(DOWN, '8', DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, canvas.frontEnd.menuIndex);
        // From 5, UP and then '2' each move up one, giving 3.
        press(UP, '2');
        assertEquals(3, canvas.frontEnd.menuIndex);
    }

    @Test
    public void settingsToggleTheSoundAndBackReturns() {
        // Read first, because the setting may have been loaded from the record store or left by an
        // earlier test.
        boolean muted = GameCanvas.soundMuted;
        choose(1);
        assertEquals(GameScreen2.SCREEN_SETTINGS, GameScreen2.screen);

        // FIRE and the left soft key both flip the setting, so two presses bring it back to where
        // it began.
        press(FIRE);
        assertEquals(!muted, GameCanvas.soundMuted);
        press(LEFT_SOFT);
        assertEquals(muted, GameCanvas.soundMuted);

        press(RIGHT_SOFT);
        assertEquals(GameScreen2.SCREEN_MENU, GameScreen2.screen);
    }

    @Test
    public void helpIsWrappedUnder162PixelsAndScrolls() {
        choose(2);
        assertEquals(GameScreen2.SCREEN_HELP, GameScreen2.screen);

        // Rows that fit in 160 pixels: with a 16-pixel font that is 10 rows, and the help text
        // must run longer so scrolling can be tested.
        int visible = 160 / Font.getDefaultFont().getHeight();
        assertTrue(GameScreen2.helpLines.size() > visible);
        for (Object line : GameScreen2.helpLines) {
            assertTrue(Font.getDefaultFont().stringWidth((String) line) < 162);
        }

        // Scrolling stops at 0.
        press(UP);
        assertEquals(0, GameScreen2.helpScroll);
        press(DOWN, DOWN);
        assertEquals(2, GameScreen2.helpScroll);
        press(UP);
        assertEquals(1, GameScreen2.helpScroll);

        // The largest scroll shows the last line on the bottom row; with 30 lines and 10 rows that
        // is 20, and DOWN there does nothing.
        int last = GameScreen2.helpLines.size() - visible;
        onPhone(() -> GameScreen2.helpScroll = (short) last);
        press(DOWN);
        assertEquals(last, GameScreen2.helpScroll);

        press(RIGHT_SOFT);
        assertEquals(GameScreen2.SCREEN_MENU, GameScreen2.screen);
        // Leaving help drops the wrapped lines.
        assertNull(GameScreen2.helpLines);
    }

    @Test
    public void highScoreTableSlidesUpWithSixDigitScores() {
        // Set high so the check below shows that opening the table resets the counter.
        onPhone(() -> GameScreen2.blinkTick = 100);
        choose(3);
        assertEquals(GameScreen2.SCREEN_SCORES, GameScreen2.screen);
        assertTrue(GameScreen2.blinkTick < 10);

        onPhone(() -> {
            // A four-digit score at rank 0 checks the zero padding: 1234 is drawn as "001234".
            GameCanvas.scores[0] = 1234;
            GameScreen2.blinkTick = 50;
            DrawnText text = new DrawnText();
            canvas.frontEnd.drawScreen(text);
            // String 0 comes before the rows; after it each rank draws its name, "lv" and level,
            // then the score, so the table makes 1 + 3 * 8 = 25 strings.
            assertEquals(GameCanvas.highScoreNames[0], text.strings.get(1));
            assertEquals("lv" + GameCanvas.levels[0], text.strings.get(2));
            assertEquals("001234", text.strings.get(3));
            assertEquals(1 + 3 * 8, text.strings.size());
        });

        press(RIGHT_SOFT);
        assertEquals(GameScreen2.SCREEN_MENU, GameScreen2.screen);
    }

    @Test
    public void creditsScrollWithoutEndUntilBack() {
        choose(4);
        assertEquals(GameScreen2.SCREEN_ABOUT, GameScreen2.screen);
        int scroll = GameScreen2.creditScroll;
        waitFrames(3);
        // The credits move on by themselves, with no key pressed.
        assertTrue(GameScreen2.creditScroll > scroll);

        // Far past the length of any text, the scroll still grows, so it neither wraps nor stops.
        onPhone(() -> GameScreen2.creditScroll = 10000);
        waitFrames(3);
        assertTrue(GameScreen2.creditScroll > 10000);

        press(RIGHT_SOFT);
        assertEquals(GameScreen2.SCREEN_MENU, GameScreen2.screen);
        // The credit text is dropped when the screen is left.
        assertNull(GameScreen2.credits);
    }
}
