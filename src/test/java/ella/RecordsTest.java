/*
 * Checks that menu entry 5 ends the MIDlet, seen as MIDletBridge dropping its context, and that a
 * top score, its name and the sound flag set before that end come back after startPhone.
 */
package ella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, and the table and the sound setting outlive it. */
public class RecordsTest extends Phone {

    @Test
    public void exitEndsTheMidlet() {
        MIDlet midlet = SupperHeat.instance;
        choose(5);
        await(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void tableAndSoundSettingComeBackAfterRestart() {
        boolean muted = GameCanvas.soundMuted;
        choose(1);
        press(FIRE);
        onPhone(() -> {
            GameCanvas.scores[0] = 98765;
            GameCanvas.highScoreNames[0] = "ZED";
        });
        choose(5);
        await(() -> MIDletBridge.getMIDletContext(SupperHeat.instance) == null);

        // These statics are reset before the restart, so the asserted values can only come from
        // what the new start loads, not from leftovers in memory.
        GameCanvas.scores[0] = 0;
        GameCanvas.highScoreNames[0] = null;
        GameCanvas.soundMuted = muted;
        startPhone();

        assertEquals(!muted, GameCanvas.soundMuted);
        assertEquals(98765, GameCanvas.scores[0]);
        assertEquals("ZED", GameCanvas.highScoreNames[0]);
        assertEquals(7000, GameCanvas.scores[1]);
    }
}
