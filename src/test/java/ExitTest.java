/*
 * Pressing up wraps the fresh main menu to its last entry, and selecting that entry must make the
 * emulator drop this MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest
{
    @Test
    public void exitEntryEndsTheMidlet() {
        press(-1);
        press(-5);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != Platform.instance);
        assertNotSame(Platform.instance, MIDletBridge.getCurrentMIDlet());
    }
}
