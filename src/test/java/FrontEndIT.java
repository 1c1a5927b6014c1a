import static org.junit.Assert.*;

import org.junit.Test;

public class FrontEndIT
{
    @Test
    public void startShowsTheThreeTitlePicturesThenTheLanguageList() throws Exception
    {
        Phone phone = Phone.boot();
        assertEquals(6, phone.state());
        phone.frames(2);
        assertTrue("title picture on red", phone.shows(0xb20000));
        phone.frames(40);
        assertEquals(0x40a040, phone.pixel(64, 64));
        phone.frames(40);
        assertEquals(0xe0a040, phone.pixel(64, 64));
        phone.frames(40);
        assertEquals(28, phone.state());
        assertArrayEquals(new String[] { "English", "Deutsch", "Francais", "Italiano", "Espanol" }, phone.items());
        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, phone.state());
        assertEquals("Single player", phone.items()[0]);
    }
}
