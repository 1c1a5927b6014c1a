/*
 * Checks PlayScreen's rules directly on a round built over a fresh MainMenu. The tests call
 * explode, beginTurn, fire, launch, step and phoneAim without painting frames, then read tiles and
 * fields.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** The rules a round rests on, on a PlayScreen over the battlefield of difficulty 0. */
public class RulesIT
{
    MainMenu menu;

    /**
     * Each call reuses or boots the MIDlet, deletes the record store and keeps the new menu in the
     * field, so tiles read afterwards come from this round's map.
     */
    PlayScreen round(boolean playerFlag) throws Exception
    {
        menu = Phone.fresh().menu;
        return new PlayScreen('\0', '\0', menu, 0, playerFlag);
    }

    @Test
    public void aBlastEmptiesTheTilesInItsRadiusAndHurtsOnlyFortsInReach() throws Exception
    {
        PlayScreen game = round(true);
        int solid = RoundIT.solidTiles(menu);
        // Weapon 0 at a tile's centre takes that tile alone.
        game.explode(10 * 16 + 8, 6 * 16 + 8);
        assertEquals(0, menu.getTile(10, 6));
        assertEquals(solid - 1, RoundIT.solidTiles(menu));
        assertEquals(2, menu.getTile(10, 7));
        // The dearest weapon blows a bigger hole, and costs a fort in reach its damage.
        game.weapon[0] = 3;
        // The blast centre lies RADIUS[3] + 8 pixels below the fort's centre and still reaches it.
        // The later blast one pixel further, measured from the fort's new lower position, leaves
        // hp unchanged.
        game.explode(game.fortX[1] + 8, game.fortY[1] + 8 + PlayScreen.RADIUS[3] + 8);
        assertEquals(100 - PlayScreen.DAMAGE[3], game.hp[1]);
        assertEquals(100, game.hp[0]);
        assertTrue(RoundIT.solidTiles(menu) < solid - 4);
        // The fort lost the ground under it and stands lower.
        assertTrue(game.fortY[1] > 64);
        int hp = game.hp[1];
        game.explode(game.fortX[1] + 8, game.fortY[1] + 8 + PlayScreen.RADIUS[3] + 9);
        assertEquals(hp, game.hp[1]);
    }

    @Test
    public void eachTurnEarnsGoldAndAWeaponThatCannotBePaidForFallsBackToTheFreeOne() throws Exception
    {
        PlayScreen game = round(true);
        game.beginTurn(0);
        assertEquals(PlayScreen.MONEYLEVEL, game.gold[0]);
        assertEquals(0, game.gold[1]);
        // 12 gold less weapon 1's cost leaves 2. The next turn adds 5 to make 7, too little for
        // weapon 1, so the weapon falls back to 0.
        game.gold[0] = 12;
        game.weapon[0] = 1;
        game.fire();
        assertEquals(2, game.gold[0]);
        game.beginTurn(0);
        assertEquals(7, game.gold[0]);
        assertEquals(0, game.weapon[0]);
    }

    @Test
    public void aShotThatLeavesTheMapIsAMiss() throws Exception
    {
        PlayScreen game = round(true);
        game.launch(30, 100);
        int hit;
        while((hit = game.step()) == 0) { }
        assertEquals(2, hit);
        assertTrue(game.shotX >= menu.mapPixelWidth);
    }

    @Test
    public void thePhoneAimsBetterAsTheDifficultyRises() throws Exception
    {
        PlayScreen game = round(false);
        // A fixed seed makes the phone's aim repeatable. Over 20 shots at difficulty 0 and at 4,
        // the test sums the horizontal distance from each landing to fort 0's centre and expects
        // level 4's total to be under half of level 0's.
        menu.random = new Random(7);
        long[] miss = new long[2];
        for(int level = 0; level < 2; level++)
        {
            game.difficulty = level * 4;
            for(int trial = 0; trial < 20; trial++)
            {
                game.gold[1] = 0;
                game.phoneAim();
                game.launch(game.angle[1], game.power[1]);
                while(game.step() == 0) { }
                miss[level] += Math.abs((long)game.shotX - (game.fortX[0] + 8));
            }
        }
        assertTrue(miss[0] + " / " + miss[1], miss[1] * 2 < miss[0]);
    }

    @Test
    public void playerFlagChoosesWhoMovesFirst() throws Exception
    {
        assertEquals(0, round(true).side);
        assertEquals(1, round(false).side);
    }
}
