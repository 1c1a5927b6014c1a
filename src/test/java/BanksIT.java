/*
 * Switches MainMenu through the five string banks and reads strings 0 to 93 from each, using the
 * key that PlayScreen.string builds. Bank 0 is the reference: every other bank must leave the same
 * strings empty and use as many '%' markers. Every line must fit within 128 pixels, and a few
 * strings must keep fixed line counts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The five string banks in resource.bin, read as the menus read them. */
public class BanksIT
{
    static final int STRINGS = 94;

    static String text(MainMenu menu, int id)
    {
        return menu.loadString((id + 1) << 13 | 0x101b);
    }

    static int count(String s, char c)
    {
        int n = 0;
        for(int i = 0; i < s.length(); i++)
        {
            n += s.charAt(i) == c ? 1 : 0;
        }
        return n;
    }

    @Test
    public void everyBankHoldsTheSameStringsWithTheCountsTheMenusNeedAndLinesThatFit() throws Exception
    {
        MainMenu menu = Phone.fresh().menu;
        int[] helpLines = { 29, 33, 29, 31, 27 };
        String[] english = new String[STRINGS];
        for(int bank = 0; bank < 5; bank++)
        {
            menu.setBank(bank);
            for(int id = 0; id < STRINGS; id++)
            {
                String s = text(menu, id);
                if(bank == 0)
                {
                    english[id] = s;
                }
                String where = "bank " + bank + ", id " + id;
                assertEquals(where, english[id].length() == 0, s.length() == 0);
                assertEquals(where, count(english[id], '%'), count(s, '%'));
                // Each string is also split into lines with two-digit arguments filled in, so a
                // filled marker still has to fit.
                for(String line : menu.loadStringArray((id + 1) << 13 | 0x101b, new String[] { "00", "00" }))
                {
                    assertTrue(where + ": " + line, menu.measureText(-1, line) <= 128);
                }
            }
            // The line count of help text 80 differs per bank and is listed in helpLines; text 86
            // always has six lines.
            assertEquals("bank " + bank, helpLines[bank], count(text(menu, 80), '\n') + 1);
            assertEquals("bank " + bank, 6, count(text(menu, 86), '\n') + 1);
            assertTrue("bank " + bank, count(text(menu, 14), '\n') < 3);
            for(int id = 42; id <= 45; id++)
            {
                assertEquals(0, count(text(menu, id), '\n'));
            }
            // Language names 21 and 24 read the same in every bank.
            assertEquals("Deutsch", text(menu, 21));
            assertEquals("Italiano", text(menu, 24));
        }
        menu.setBank(3);
        assertEquals("Vince Giocatore 1!", menu.formatLines(new StringBuffer(text(menu, 53)), new String[] { text(menu, 46) })[0]);
    }
}
