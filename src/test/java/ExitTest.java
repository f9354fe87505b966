import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet; it runs in a JVM of its own, as each test class does. */
public class ExitTest extends MidletTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        waitFor(List.class);
        assertSame(app, MIDletBridge.getCurrentMIDlet());
        // Menu action 8 exits, after which the bridge no longer returns this MIDlet.
        app.actionPerformed(8);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}
