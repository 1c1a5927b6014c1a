/*
 * Plays rounds end to end through Phone, pressing keys and painting frames, and reaches into
 * PlayScreen and MainMenu fields to check or force outcomes. aimAtTheOtherFort finds a hitting aim
 * by firing trial shots with launch and step. solidTiles counts the map's non-empty tiles to show
 * that a blast removed ground.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rounds as MainMenu runs them: single player against the phone, matches, pause and quit. */
public class RoundIT
{
    /** Sets the side to move's aim to one whose shot lands on the other fort. */
    static void aimAtTheOtherFort(PlayScreen game)
    {
        int target = 1 - game.side;
        // Tries every angle from 5 to 85 against every power from 10 to 100, up to 81 times 91
        // shots. It keeps the first shot that lands within the 16 pixels from fortX[target] and at
        // or below fortY[target].
        for(int a = 5; a <= 85; a++)
        {
            for(int p = 10; p <= 100; p++)
            {
                game.launch(a, p);
                int hit;
                // step returns 0 while the shot flies; 1 is the landing checked here, and RulesIT
                // shows 2 when the shot leaves the map.
                while((hit = game.step()) == 0) { }
                if(hit == 1 && game.shotX >= game.fortX[target] && game.shotX < game.fortX[target] + 16 && game.shotY >= game.fortY[target])
                {
                    game.angle[game.side] = a;
                    game.power[game.side] = p;
                    return;
                }
            }
        }
        fail("no shot reaches the other fort");
    }

    static int solidTiles(MainMenu menu)
    {
        int n = 0;
        for(int row = 0; row < menu.mapRows; row++)
        {
            for(int col = 0; col < menu.mapCols; col++)
            {
                n += menu.getTile(col, row) != 0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void singlePlayerRoundAgainstThePhoneAndAWinOpensTheNextLevel() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.choose(0);
        phone.choose(0);
        // Two choices of row 0 lead to state 7, a single-player round, with the player moving
        // first and holding 5 gold.
        assertEquals(7, phone.state());
        PlayScreen game = phone.game();
        assertEquals(PlayScreen.AIM, game.phase);
        assertEquals(0, game.side);
        assertEquals(5, game.gold[0]);

        // The player's shot makes a hole where it lands, then the phone takes its turn.
        int solid = solidTiles(phone.menu);
        // Starting from angle 45, UP and LEFT with their frames leave angle 47 and power 58, and
        // FIRE then launches that aim.
        phone.press(Phone.UP, Phone.LEFT, Phone.FIRE);
        assertEquals(47, game.angle[0]);
        assertEquals(58, game.power[0]);
        phone.until(() -> game.phase == PlayScreen.BLAST, 100);
        assertTrue(solidTiles(phone.menu) < solid);
        phone.until(() -> game.side == 1, 20);
        phone.until(() -> game.side == 0 && game.phase == PlayScreen.AIM, 200);
        // Each turn adds 5 gold: the player's 5 became 10, and the phone, starting at 0, holds 5
        // after its one turn.
        assertEquals(10, game.gold[0]);
        assertEquals(5, game.gold[1]);

        // Gold pays for the second weapon but not the third; the first is free.
        phone.press('3');
        assertEquals(1, game.weapon[0]);
        // Once released, key 3 no longer reads as held.
        assertEquals(0, phone.menu.latchKeyState());
        phone.press('3');
        assertEquals(0, game.weapon[0]);
        phone.press('1');
        assertEquals(1, game.weapon[0]);

        // A hit lowers the phone's hit points; at zero the round is won.
        game.hp[1] = 30;
        aimAtTheOtherFort(game);
        phone.press(Phone.FIRE);
        assertEquals(0, game.gold[0]);
        phone.until(() -> game.phase == PlayScreen.BLAST, 100);
        assertEquals(30 - PlayScreen.DAMAGE[1], game.hp[1]);
        phone.until(() -> game.side == 0 && game.phase == PlayScreen.AIM, 200);
        aimAtTheOtherFort(game);
        phone.press(Phone.FIRE);
        phone.until(() -> game.phase == PlayScreen.OVER, 100);
        assertEquals(0, game.winner);
        phone.frames(6);
        phone.press(Phone.FIRE);
        // A won round moves to state 15 and raises progress[0] from level 1 to level 2.
        assertEquals(15, phone.state());
        assertEquals(2, phone.menu.progress[0]);

        // Continue plays level 2 on its own battlefield, the phone moving first this time.
        phone.until(() -> phone.<Integer>get("leftKey") != -1, 13);
        phone.press(Phone.SOFT_LEFT);
        phone.frames(1);
        assertEquals(7, phone.state());
        assertEquals(1, phone.game().difficulty);
        assertEquals(1, phone.game().side);
    }

    @Test
    public void losingARoundReturnsToTheMainMenu() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.choose(0);
        phone.choose(0);
        PlayScreen game = phone.game();
        // A phone with no aiming error, and a player whose shot leaves the map.
        game.difficulty = 5;
        game.hp[0] = 1;
        game.angle[0] = 30;
        game.power[0] = 100;
        phone.press(Phone.FIRE);
        phone.until(() -> game.side == 1, 100);
        assertEquals(100, game.hp[1]);
        phone.until(() -> game.phase == PlayScreen.OVER, 200);
        assertEquals(1, game.winner);
        phone.until(() -> phone.state() == 2, 50);
        assertEquals(1, phone.menu.progress[0]);
    }

    @Test
    public void secondKeySequenceEndsTheNextRoundAsAWinAndLevelFiveEndsTheGame() throws Exception
    {
        Phone phone = Phone.fresh();
        // These two key sequences pressed on the main menu set gameOver. Choosing row 4 of the
        // next menu then opens a round that is already OVER, and gameOver is cleared.
        phone.press(50, 54, 50, 50, 57, 50);
        phone.press(52, 54, 54, 51, 52, 51, 55);
        assertTrue(phone.menu.gameOver);
        phone.choose(0);
        phone.choose(4);
        assertEquals(PlayScreen.OVER, phone.game().phase);
        assertFalse(phone.menu.gameOver);
        phone.frames(6);
        phone.press(Phone.FIRE);
        // Winning the round on that level leads to state 16 and the final message instead of
        // another level.
        assertEquals(16, phone.state());
        assertArrayEquals(new String[] { "You have won", "every battle!" }, phone.items());
    }

    @Test
    public void twoPlayerMatchOfThreeRoundsCountsWinsUntilASideHasTwo() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.choose(1);
        phone.choose(1);
        phone.frames(2);
        assertEquals(8, phone.state());
        assertEquals("Player 2", phone.game().name(1));
        int[] winners = { 0, 1, 0 };
        for(int round = 0; round < 3; round++)
        {
            PlayScreen game = phone.game();
            // Player 1's wins are forced by setting gameOver. Player 2's come from a blast at the
            // centre of fort 0 on side 1's turn, with fort 0 at 1 hp.
            if(winners[round] == 0)
            {
                phone.menu.gameOver = true;
            } else
            {
                game.side = 1;
                game.hp[0] = 1;
                game.explode(game.fortX[0] + 8, game.fortY[0] + 8);
            }
            phone.until(() -> game.phase == PlayScreen.OVER, 20);
            phone.frames(6);
            phone.press(Phone.FIRE);
            assertEquals(19, phone.state());
            // The result screen, state 19, shows the round count as round/3 in its second item.
            assertEquals((round + 1) + "/3", phone.items()[1]);
            phone.until(() -> phone.<Integer>get("leftKey") != -1, 13);
            phone.press(Phone.SOFT_LEFT);
            phone.frames(2);
        }
        assertEquals(20, phone.state());
        assertEquals("Player 1 wins!", phone.items()[0]);
    }

    @Test
    public void rightSoftKeyPausesContinueResumesTheTurnAndQuitLeaves() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.choose(0);
        phone.choose(0);
        PlayScreen game = phone.game();
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(PlayScreen.PAUSED, game.phase);
        phone.press(Phone.FIRE, Phone.UP);
        assertEquals(PlayScreen.PAUSED, game.phase);
        assertEquals(45, game.angle[0]);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(PlayScreen.AIM, game.phase);
        assertEquals(0, game.side);
        // The first right soft key pauses, and the second, pressed in the pause, quits to state 2.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
    }
}
