/*
 * Opens the exit prompt (state 6) from the last main menu item and backs out, then turns sound off
 * in the options and confirms the exit, so the saved record's first flag goes from true to false.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it has a test JVM of its own. */
public class ExitTest extends Game {

    @Test
    public void exitAsksSavesAndEndsTheMidletOnYes() throws Exception {
        // Up from cursor 0 wraps to the last item, 5.
        moveMenu(UP, 5);
        press(F1, 6);
        press(F2, -1);
        assertTrue(record().readBoolean());

        for (int i = 1; i <= 3; i++) {
            moveMenu(DOWN, i);
        }
        press(F1, -11);
        press(F1, () -> !app.soundOn);
        press(F2, -1);
        moveMenu(UP, 5);
        press(F1, 6);
        press(F1, () -> MIDletBridge.getCurrentMIDlet() != app);
        assertFalse(record().readBoolean());
    }
}
