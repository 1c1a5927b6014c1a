/*
 * Drives a booted or fresh Phone through the menus with key presses, then checks states, item
 * texts, screen pixels and saved fields. The numbers are the states MainMenu reports and the rows
 * picked with choose. Some tests restart the phone to show that options and progress come back
 * from storage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The menus as a player goes through them, on MainMenu as CMIDlet starts it. */
public class FrontEndIT
{
    @Test
    public void startShowsTheThreeTitlePicturesThenTheLanguageList() throws Exception
    {
        Phone phone = Phone.boot();
        assertEquals(6, phone.state());
        // The three title pictures are told apart by colour, one every 40 frames, before the
        // language list appears as state 28.
        phone.frames(2);
        assertTrue("title picture on red", phone.shows(0xb20000));
        phone.frames(40);
        assertEquals(0x40a040, phone.pixel(64, 64));
        phone.frames(40);
        assertEquals(0xe0a040, phone.pixel(64, 64));
        phone.frames(40);
        assertEquals(28, phone.state());
        assertArrayEquals(new String[] { "English", "Deutsch", "Francais", "Italiano", "Espanol" }, phone.items());
        // Back is no way out here: a language must be chosen.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(28, phone.state());
        // DOWN and then the left soft key pick the second language, which becomes bank 1.
        phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(2, phone.state());
        assertEquals(1, phone.menu.getBank());
    }

    @Test
    public void eachMainMenuRowOpensItsScreenAndBackReturns() throws Exception
    {
        Phone phone = Phone.fresh();
        // These are the states opened by main menu rows 0 to 6; after back, the same row must stay
        // selected.
        int[] screens = { 14, 18, 3, 9, 4, 29, 30 };
        for(int row = 0; row < screens.length; row++)
        {
            phone.choose(row);
            assertEquals("row " + row, screens[row], phone.state());
            phone.press(Phone.SOFT_RIGHT);
            assertEquals("back from row " + row, 2, phone.state());
            assertEquals(row, phone.<Integer>get("selected").intValue());
        }
    }

    @Test
    public void aboutShowsTheManifestVersion() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.choose(4);
        assertEquals("Version 1.0.0", phone.items()[1]);
    }

    @Test
    public void optionsToggleSoundAndVibrationAndBothSurviveARestart() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.choose(2);
        assertEquals("Sound On", phone.items()[1]);
        // Each DOWN moves one row and the left soft key toggles it: first sound on row 1, then
        // vibration on row 2.
        phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals("Sound Off", phone.items()[1]);
        assertEquals(1, phone.<Integer>get("selected").intValue());
        phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals("Vibration Off", phone.items()[2]);
        assertFalse(Settings.soundEnabled);

        // Setting the static back to true before the restart shows that the off state is read
        // back, not left over in memory.
        Settings.soundEnabled = true;
        Phone again = Phone.restart();
        again.frames(1);
        assertFalse(Settings.soundEnabled);
        assertFalse(again.menu.vibrationEnabled);
    }

    @Test
    public void resetProgressAsksFirstAndYesResets() throws Exception
    {
        Phone phone = Phone.fresh();
        // The unlocking sequence from the last test sets progress[0] to 5, so the reset has
        // something to undo.
        phone.press(50, 54, 50, 50, 57, 50);
        phone.choose(2);
        phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(27, phone.state());
        assertArrayEquals(new String[] { "Reset all progress", "and settings?" }, phone.items());
        // The right soft key declines, and the options come back with progress and sound
        // unchanged.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, phone.state());
        assertEquals(5, phone.menu.progress[0]);
        assertFalse(Settings.soundEnabled);

        // Confirming this time puts progress back to 1 and sound back on, and the options row
        // shows it.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(3, phone.state());
        assertEquals(1, phone.menu.progress[0]);
        assertTrue(Settings.soundEnabled);
        assertEquals("Sound On", phone.items()[1]);
    }

    @Test
    public void languageFromOptionsPreviewsAndBackRestores() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.choose(2);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(28, phone.state());
        // Moving in the list already switches the bank; back restores the bank in use before.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.menu.getBank());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, phone.state());
        assertEquals(0, phone.menu.getBank());
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(3, phone.state());
        assertEquals(1, phone.menu.getBank());
    }

    @Test
    public void helpScreensShowTheirIconsBesideTheirRows() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.choose(3);
        String[] names = phone.items();
        // Help 23: the weapons (sprite 19), help 25: the battlefields (sprite 18), each icon one
        // line above its name; help 24: the rule headings (sprite 24) at the left of their line.
        int[][] icons = {
            null,
            { 0xc00000, 0x606060, 0xff8000, 0xa020c0 },
            { 0x3050e0, 0xc0c0c0, 0xe03030, 0xffd700 },
            { 0x30a030, 0xc0a060, 0x808080, 0xf0f0f0, 0xa04020 },
            null };
        String[][] rows = {
            null,
            { "Cannonball", "Shell", "Bomb", "Mega bomb" },
            { "Victory", "Turns", "Forts", "Gold" },
            { "Green hills", "Desert", "Canyon", "Snowfield", "Volcano" },
            null };
        for(int item = 0; item < 5; item++)
        {
            phone.choose(item);
            assertEquals(22 + item, phone.state());
            // (75 + item) << 13 equals (id + 1) << 13 for id 74 + item, so the title must be that
            // string.
            String title = phone.menu.loadString((75 + item) << 13 | 0x101b);
            assertEquals(names[item], title);
            if(icons[item] != null)
            {
                boolean[] seen = new boolean[icons[item].length];
                int pages = phone.items().length;
                for(int page = 0; page < pages; page++)
                {
                    for(int k = 0; k < seen.length; k++)
                    {
                        // Icons of help 24 sit at the left edge and the others at x 56; each is
                        // sampled 8 pixels in.
                        int x = item == 2 ? 1 : 56;
                        for(int y = 0; y < 112; y++)
                        {
                            if(phone.pixel(x + 8, y) == icons[item][k])
                            {
                                // The pixel row becomes a list line through firstItemY, 16-pixel
                                // lines and scrollOffset; icons drawn one line above their name
                                // add 1.
                                int line = (y - phone.<Integer>get("firstItemY")) / 16 + phone.<Integer>get("scrollOffset") + (item == 2 ? 0 : 1);
                                assertEquals(rows[item][k], phone.items()[line]);
                                seen[k] = true;
                                break;
                            }
                        }
                    }
                    // One DOWN per item scrolls through the pages, so icons further down come into
                    // view.
                    phone.press(Phone.DOWN);
                }
                for(int k = 0; k < seen.length; k++)
                {
                    assertTrue("icon " + k + " of help " + (23 + item - 1), seen[k]);
                }
            }
            phone.press(Phone.SOFT_RIGHT);
            assertEquals(9, phone.state());
        }
    }

    @Test
    public void moreGamesShowsTheImageOnItsLastPage() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.choose(5);
        assertEquals("Look for more", phone.items()[0]);
        assertFalse(phone.shows(0xe000e0));
        // At most ten DOWN presses: the image must appear, and only once the list is scrolled to
        // its end.
        for(int i = 0; i < 10 && !phone.shows(0xe000e0); i++)
        {
            phone.press(Phone.DOWN);
        }
        assertTrue(phone.shows(0xe000e0));
        assertEquals(phone.items().length, phone.<Integer>get("scrollOffset") + phone.<Integer>get("visibleCount"));
    }

    @Test
    public void firstKeySequenceUnlocksAllFiveLevels() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.choose(0);
        // Before the key sequence only one level is listed.
        assertEquals(1, phone.items().length);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(50, 54, 50, 50, 57, 50);
        phone.choose(0);
        assertArrayEquals(new String[] { "Level 1", "Level 2", "Level 3", "Level 4", "Level 5" }, phone.items());
        // A restart keeps the unlocked progress.
        Phone again = Phone.restart();
        again.frames(1);
        assertEquals(5, again.menu.progress[0]);
    }
}
