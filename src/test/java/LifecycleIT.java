/*
 * Checks that pausing the MIDlet stops MainMenu's per-frame work and that starting it again lets
 * it go on, painting frames by hand through Phone. The first test counts the tick field in state
 * 6. The second watches a round's phase, which pauseApp sets to PAUSED and which stays PAUSED
 * after startApp until the left soft key continues.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** CMIDlet's pause and resume, as the phone drives them when its window is iconified and restored. */
public class LifecycleIT
{
    @Test
    public void iconifyingPausesTheTitleAndRestoringResumesIt() throws Exception
    {
        Phone phone = Phone.boot();
        phone.set("nextState", 6);
        phone.frames(3);
        int tick = phone.<Integer>get("tick");
        Phone.midlet.pauseApp();
        phone.frames(5);
        // Five frames painted while paused leave tick unchanged; after startApp each frame adds
        // one, so it ends at tick + 5.
        assertEquals(tick, phone.<Integer>get("tick").intValue());
        Phone.midlet.startApp();
        phone.frames(5);
        assertEquals(tick + 5, phone.<Integer>get("tick").intValue());
    }

    @Test
    public void iconifyingPausesARoundUntilContinue() throws Exception
    {
        Phone phone = Phone.boot();
        phone.set("nextState", 2);
        phone.frames(1);
        phone.choose(0);
        phone.choose(0);
        PlayScreen game = phone.game();
        assertEquals(PlayScreen.AIM, game.phase);
        Phone.midlet.pauseApp();
        phone.frames(2);
        assertEquals(PlayScreen.PAUSED, game.phase);
        Phone.midlet.startApp();
        phone.frames(2);
        assertEquals(PlayScreen.PAUSED, game.phase);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(PlayScreen.AIM, game.phase);
    }
}
