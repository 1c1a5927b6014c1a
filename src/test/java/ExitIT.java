/*
 * Reaches the main menu state by setting nextState and opens the question on row 6. It declines
 * once, then accepts, and checks that state 5 is reached and that the MIDlet is no longer current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, in a JVM of its own: it ends the MIDlet. */
public class ExitIT
{
    @Test
    public void exitAsksAndYesClosesTheMidlet() throws Exception
    {
        Phone phone = Phone.boot();
        phone.set("nextState", 2);
        phone.frames(1);
        phone.choose(6);
        assertEquals(30, phone.state());
        assertArrayEquals(new String[] { "Do you really", "want to exit?" }, phone.items());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
        phone.choose(6);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(5, phone.state());
        // The host is back at its launcher.
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
