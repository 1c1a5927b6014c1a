/*
 * Holds the state of one artillery round and advances it by one frame per update call. A phase
 * machine runs from the round's start through aiming, the shell's flight and the blast to the next
 * turn, until a fort's hit points reach zero. The shell moves in small steps against MainMenu's
 * tile map, blasts carve sky into that map, and forts settle onto whatever ground is left under
 * them. The phone's aim reuses the same launch and step code for trial shots. Every update ends in
 * draw, which scrolls the view and paints the map, forts, shell, blast and text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * One round: two forts on the battlefield of the chosen difficulty fire at each other in turns.
 * MainMenu calls update once per frame during paint; a non-zero result is the state to go to.
 * Sides 0 and 1 here are side 1 (the player) and side 2 (the phone, or the second player).
 */
public class PlayScreen
{
    // Gold each side earns at the start of each of its turns. The stories print its first digit.
    public static final byte MONEYLEVEL = 5;
    // The four weapons: price in gold, blast radius in pixels and damage to a fort in the blast.
    static final int[] COST = { 0, 10, 20, 35 };
    static final int[] RADIUS = { 12, 20, 28, 36 };
    static final int[] DAMAGE = { 15, 25, 35, 50 };
    static final int HIT_POINTS = 100;
    // The shot moves in four steps a frame; speed is per power point, both per step.
    static final int STEPS = 4;
    static final double GRAVITY = 0.05;
    static final double SPEED = 0.045;
    static final byte SKY = 0;
    // Phases: START is the round's start, before the first turn.
    static final char START = 0;
    static final char AIM = 1;
    static final char FLIGHT = 2;
    static final char BLAST = 3;
    static final char OVER = 4;
    static final char PAUSED = 5;
    public char phase;
    /**
     * This is the phase saved by pause and restored on resume. draw reads it too, so the aim line
     * or the shell stays on screen while paused.
     */
    private char resumePhase;
    private MainMenu menu;
    private char mode;
    int difficulty;
    // The side to move, and per side its fort, hit points, gold, weapon and aim.
    int side;
    int[] fortX = new int[2];
    int[] fortY = new int[2];
    int[] hp = { HIT_POINTS, HIT_POINTS };
    int[] gold = new int[2];
    int[] weapon = new int[2];
    int[] angle = { 45, 45 };
    int[] power = { 60, 60 };
    double shotX;
    double shotY;
    private double shotVX;
    private double shotVY;
    private int blastX;
    private int blastY;
    /**
     * A frame counter shared by the phone's delays in AIM, the blast's growth and the end wait.
     * beginTurn, explode and endRound reset it to 0.
     */
    private int timer;
    int winner;
    private int posX;
    private Sprite forts;
    private Sprite gunners;
    private Sprite shells;

    public PlayScreen(char mode, char level, MainMenu menu, int difficulty, boolean playerFlag)
    {
        this.mode = mode;
        this.menu = menu;
        this.difficulty = difficulty;
        // The maps follow the sprites (27) and the string banks (5), one per difficulty.
        menu.loadMap(32 + difficulty, 4);
        forts = menu.getSprite(5);
        gunners = menu.getSprite(6);
        shells = menu.getSprite(7);
        fortX[0] = 16;
        fortX[1] = menu.mapPixelWidth - 32;
        settle(0);
        settle(1);
        side = playerFlag ? 0 : 1;
        // phase is still its default 0, which is START, so this points the view at the side's
        // fort.
        posX = viewTarget();
        phase = START;
    }

    public int update()
    {
        int result = 0;
        // A gameOver flag from MainMenu ends the round for side 0 at once. It is cleared first so
        // it acts only once, and the switch below already counts OVER's first frame.
        if(menu.gameOver)
        {
            menu.gameOver = false;
            hp[1] = 0;
            endRound(0);
        }
        switch(phase)
        {
        case START:
            beginTurn(side);
            break;

        case AIM:
            if(menu.prevAction == 11)
            {
                pause();
            } else
            if(mode == 0 && side == 1)
            {
                phoneTurn();
            } else
            {
                aim();
            }
            break;

        case FLIGHT:
            if(menu.prevAction == 11)
            {
                pause();
            } else
            {
                fly();
            }
            break;

        case BLAST:
            // explode drew the first blast frame at timer 0, so counting to 7 shows the blast for
            // seven frames before the round goes on.
            if(++timer > 6)
            {
                if(hp[0] == 0 || hp[1] == 0)
                {
                    // A side that destroys both forts at once still wins.
                    endRound(hp[1 - side] == 0 ? side : 1 - side);
                } else
                {
                    beginTurn(1 - side);
                }
            }
            break;

        case OVER:
            // After a key, or about four seconds.
            if(++timer > 40 || timer > 5 && menu.prevKey != 0)
            {
                result = winner == 0 ? 13 : 12;
            }
            break;

        case PAUSED:
            if(menu.prevAction == 10)
            {
                phase = resumePhase;
            } else
            if(menu.prevAction == 11)
            {
                result = 2;
            }
            break;
        }
        draw();
        return result;
    }

    public void pause()
    {
        // MainMenu calls this every frame while the phone is paused.
        if(phase != PAUSED)
        {
            resumePhase = phase;
            phase = PAUSED;
        }
    }

    public void release()
    {
        menu.unloadMap();
        forts = menu.releaseSprite(forts);
        gunners = menu.releaseSprite(gunners);
        shells = menu.releaseSprite(shells);
    }

    void beginTurn(int s)
    {
        side = s;
        gold[s] += MONEYLEVEL;
        // If the weapon kept from the last turn costs more than the side now holds, it falls back
        // to free weapon 0. Together with the cycle in aim, this keeps every fired weapon paid
        // for, so gold never drops below 0.
        if(COST[weapon[s]] > gold[s])
        {
            weapon[s] = 0;
        }
        timer = 0;
        phase = AIM;
        menu.soundPlayer.play(1);
    }

    private void aim()
    {
        int keys = menu.latchKeyState();
        // Each set key bit moves its value by 2 a frame: 0x1 and 0x2 raise and lower the angle
        // within 0 to 90, and 0x8 and 0x4 do the same for power within 10 to 100.
        if((keys & 0x1) != 0)
        {
            angle[side] = Math.min(90, angle[side] + 2);
        }
        if((keys & 0x2) != 0)
        {
            angle[side] = Math.max(0, angle[side] - 2);
        }
        if((keys & 0x8) != 0)
        {
            power[side] = Math.min(100, power[side] + 2);
        }
        if((keys & 0x4) != 0)
        {
            power[side] = Math.max(10, power[side] - 2);
        }
        // Keys 1 and 3 step to the previous or next weapon the side can pay for; the first is free.
        if(menu.prevKey == Canvas.KEY_NUM1 || menu.prevKey == Canvas.KEY_NUM3)
        {
            do
            {
                // Adding 3 modulo 4 steps back. With 25 gold on weapon 0, key 1 tries 3 (35, too
                // dear) and then takes 2 (20), while key 3 takes 1. Weapon 0 costs nothing, so the
                // loop always ends.
                weapon[side] = (weapon[side] + (menu.prevKey == Canvas.KEY_NUM1 ? 3 : 1)) % 4;
            } while(COST[weapon[side]] > gold[side]);
        }
        if(menu.prevAction == -22)
        {
            fire();
        }
    }

    private void phoneTurn()
    {
        // A short wait before aiming and another before firing, so the player can follow.
        if(++timer == 8)
        {
            // beginTurn reset timer, so the aim is set on the eighth AIM frame and the shot fired
            // on the eighteenth.
            phoneAim();
        } else
        if(timer == 18)
        {
            fire();
        }
    }

    /**
     * The phone takes the best weapon it can pay for and the aim whose trial shot lands nearest
     * the other fort, then spoils the aim by an error that shrinks as the difficulty rises.
     */
    void phoneAim()
    {
        int w = 3;
        while(COST[w] > gold[side])
        {
            w--;
        }
        weapon[side] = w;
        int target = 1 - side;
        long best = Long.MAX_VALUE;
        // 17 angles by 21 powers make 357 trial shots of up to 4000 steps each. They use the real
        // shot fields, and fire launches afresh afterwards.
        for(int a = 5; a <= 85; a += 5)
        {
            for(int p = 20; p <= 100; p += 4)
            {
                launch(a, p);
                int hit;
                for(int n = 0; (hit = step()) == 0 && n < 4000; n++) { }
                long dx = (long)shotX - (fortX[target] + 8);
                long dy = (long)shotY - (fortY[target] + 8);
                // Only shots that meet ground or a fort count, scored by squared distance to the
                // other fort's centre. If none does, the side keeps its previous aim.
                if(hit == 1 && dx * dx + dy * dy < best)
                {
                    best = dx * dx + dy * dy;
                    angle[side] = a;
                    power[side] = p;
                }
            }
        }
        // Difficulty 0 spreads each value by up to 15 and difficulty 4 by up to 3. At difficulty 2
        // the error is 9, so nextInt(19) - 9 gives -9 to 9, and the result is clamped to the range
        // aim allows.
        int error = (5 - difficulty) * 3;
        angle[side] = Math.max(0, Math.min(90, angle[side] + menu.random.nextInt(2 * error + 1) - error));
        power[side] = Math.max(10, Math.min(100, power[side] + menu.random.nextInt(2 * error + 1) - error));
    }

    void fire()
    {
        gold[side] -= COST[weapon[side]];
        launch(angle[side], power[side]);
        menu.soundPlayer.play(3);
        phase = FLIGHT;
    }

    // The shot leaves the gunner of the side to move, towards the other side.
    void launch(int a, int p)
    {
        double rad = Math.toRadians(a);
        double v = p * SPEED;
        // Power 60 gives 2.7 pixels per step, about 1.91 across and 1.91 up at 45 degrees. Screen
        // y grows downwards, so rising is negative.
        shotX = fortX[side] + 8;
        shotY = fortY[side] - 4;
        shotVX = (side == 0 ? v : -v) * Math.cos(rad);
        shotVY = -v * Math.sin(rad);
    }

    /**
     * Moves the shot one step under gravity: 0 while it flies, 1 when it meets a solid tile or a
     * fort, 2 when it leaves the map at the sides or the bottom. The sky above the map is open.
     */
    int step()
    {
        shotX += shotVX;
        shotY += shotVY;
        shotVY += GRAVITY;
        if(shotX < 0 || shotX >= menu.mapPixelWidth || shotY >= menu.mapPixelHeight)
        {
            return 2;
        }
        int x = (int)shotX;
        int y = (int)shotY;
        // shotY >= 0 keeps negative pixels off the tile map; shifting x and y right by 4 gives the
        // 16-pixel tile.
        if(shotY >= 0 && menu.getTile(x >> 4, y >> 4) != SKY)
        {
            return 1;
        }
        for(int s = 0; s < 2; s++)
        {
            if(x >= fortX[s] && x < fortX[s] + 16 && y >= fortY[s] && y < fortY[s] + 16 && shotY >= 0)
            {
                return 1;
            }
        }
        return 0;
    }

    private void fly()
    {
        for(int i = 0; i < STEPS; i++)
        {
            int hit = step();
            if(hit == 1)
            {
                explode((int)shotX, (int)shotY);
                return;
            }
            // A shot that leaves the map ends the turn with no blast and no damage, and its cost
            // stays paid.
            if(hit == 2)
            {
                beginTurn(1 - side);
                return;
            }
        }
    }

    /**
     * The weapon's blast empties every tile whose centre lies in it and damages each fort whose
     * centre lies within the radius and half a fort of it. A fort left over empty ground drops.
     */
    void explode(int x, int y)
    {
        int r = RADIUS[weapon[side]];
        // Only the square around the blast is tested, clamped to the map. For x 100, y 60 and r 20
        // that is rows 2 to 5 and columns 5 to 7. The tile at column 6, row 3 has its centre at
        // 104, 56, which is 32 from the blast squared, within 400, so it becomes sky.
        for(int row = Math.max(0, (y - r) >> 4); row <= (y + r) >> 4 && row < menu.mapRows; row++)
        {
            for(int col = Math.max(0, (x - r) >> 4); col <= (x + r) >> 4 && col < menu.mapCols; col++)
            {
                int dx = (col << 4) + 8 - x;
                int dy = (row << 4) + 8 - y;
                if(dx * dx + dy * dy <= r * r)
                {
                    menu.setTile(col, row, SKY);
                }
            }
        }
        for(int s = 0; s < 2; s++)
        {
            int dx = fortX[s] + 8 - x;
            int dy = fortY[s] + 8 - y;
            // The reach is widened by 8, half a fort, and the shooter's own fort can be damaged
            // too; hit points stop at 0.
            if(dx * dx + dy * dy <= (r + 8) * (r + 8))
            {
                hp[s] = Math.max(0, hp[s] - DAMAGE[weapon[side]]);
            }
            settle(s);
        }
        blastX = x;
        blastY = y;
        timer = 0;
        phase = BLAST;
        menu.soundPlayer.play(2);
        if(menu.vibrationEnabled)
        {
            Display.getDisplay(menu.midlet).vibrate(300);
        }
    }

    // Stands a fort on the highest solid tile of its column, or on the bottom of the map.
    private void settle(int s)
    {
        int col = fortX[s] >> 4;
        int row = 0;
        while(row < menu.mapRows && menu.getTile(col, row) == SKY)
        {
            row++;
        }
        // The fort's bottom meets the top of the first solid tile, so solid ground at row 7 gives
        // fortY 96. A column with no solid tile leaves row at mapRows, and the fort stands on the
        // map's bottom edge.
        fortY[s] = (row << 4) - 16;
    }

    private void endRound(int w)
    {
        winner = w;
        timer = 0;
        phase = OVER;
        menu.soundPlayer.play(0);
    }

    // The view shows the side to move with room in front of it, or the shot in flight.
    private int viewTarget()
    {
        // Side 0's fort centre sits 32 pixels from the left edge and side 1's sits 96, so more of
        // the map shows on the side each fires towards; a shot in flight sits 64 pixels in.
        int x = phase == FLIGHT ? (int)shotX - 64 : fortX[side] + 8 - (side == 0 ? 32 : 96);
        return Math.max(0, Math.min(menu.mapPixelWidth - menu.width, x));
    }

    // The text of a string id in the bank in use.
    String string(int id)
    {
        // 0x1000 | 27 is 0x101b, the same key that BanksIT.text builds.
        return menu.loadString((id + 1) << 13 | 0x1000 | 27);
    }

    String name(int s)
    {
        return string(s == 0 ? 46 : mode == 0 ? 49 : 47);
    }

    private void draw()
    {
        Graphics g = menu.graphics;
        int target = viewTarget();
        posX += Math.max(-24, Math.min(24, target - posX));
        g.setColor(0x8cc8ff);
        g.fillRect(0, 0, menu.width, menu.height);
        menu.drawMap(posX, 0, (byte)2);
        for(int s = 0; s < 2; s++)
        {
            int x = fortX[s] - posX;
            // A destroyed fort and its gunner vanish, but the hit point bar stays.
            if(hp[s] > 0)
            {
                forts.drawFrame(x, fortY[s], s, 0);
                gunners.drawFrame(x + 5, fortY[s] - 8, s, 0);
            }
            // The hit points as a bar over the fort.
            g.setColor(0xff0000);
            g.fillRect(x, fortY[s] - 12, 16, 2);
            g.setColor(0x00c000);
            // 35 hit points give 16 * 35 / 100 = 5 green pixels.
            g.fillRect(x, fortY[s] - 12, 16 * hp[s] / HIT_POINTS, 2);
        }
        if(phase == AIM || phase == PAUSED && resumePhase == AIM)
        {
            double rad = Math.toRadians(angle[side]);
            int len = 6 + power[side] / 4;
            int x = fortX[side] + 8 - posX;
            int y = fortY[side] - 4;
            g.setColor(0);
            g.drawLine(x, y, x + (int)((side == 0 ? len : -len) * Math.cos(rad)), y - (int)(len * Math.sin(rad)));
        }
        if(phase == FLIGHT || phase == PAUSED && resumePhase == FLIGHT)
        {
            shells.drawFrame((int)shotX - 2 - posX, (int)shotY - 2, weapon[side], 0);
        }
        if(phase == BLAST)
        {
            // The blast grows from a seventh of the radius to the full radius as timer goes from 0
            // to 6; radius 28 starts at 4.
            int r = RADIUS[weapon[side]] * (timer + 1) / 7;
            g.setColor(0xff8000);
            g.fillArc(blastX - r - posX, blastY - r, 2 * r, 2 * r, 0, 360);
        }
        menu.drawText(name(side), 1, 1, Graphics.TOP | Graphics.LEFT, -2);
        String money = string(31) + " " + gold[side];
        menu.drawText(money, menu.width - 1 - menu.measureText(-2, money), 1, Graphics.TOP | Graphics.LEFT, -2);
        menu.drawText(string(38 + weapon[side]), 1, 14, Graphics.TOP | Graphics.LEFT, -2);
        String aim = angle[side] + " / " + power[side];
        menu.drawText(aim, menu.width - 1 - menu.measureText(-2, aim), 14, Graphics.TOP | Graphics.LEFT, -2);
        if(phase == PAUSED)
        {
            menu.drawBoxedText(string(30), menu.width / 2, 56, -1, 0x2538c4, 0xffffff);
            menu.setSoftKeys(string(71), string(15), true, -1, false);
        } else
        if(phase == OVER)
        {
            String text = string(53);
            // String 53 must hold a '%', which the winner's name replaces. Without one, indexOf
            // gives -1 and substring throws.
            int arg = text.indexOf('%');
            menu.drawBoxedText(text.substring(0, arg) + name(winner) + text.substring(arg + 1), menu.width / 2, 56, -1, 0x2538c4, 0xffffff);
            menu.setSoftKeys(null, null, false, -1, false);
        } else
        {
            menu.setSoftKeys(null, string(10), true, -1, false);
        }
    }
}
