/*
 * Runs the game's front end as a frame-driven state machine: each call to drawContent advances one
 * frame, switches to the state queued in nextState, builds that screen's list of lines once on
 * entry, then reads the chosen action from handleMenu or runStoryMenu and queues the next state.
 * showMenuItems stores the list and computes the scroll layout, handleMenu and runStoryMenu draw
 * it and turn key actions into choice codes, and hideMenu drops it before the next screen. Game
 * rounds are run by a PlayScreen held in activeGame until its update returns nonzero. Sound,
 * vibration and per-level progress persist in one record store through loadProgress and
 * saveProgress. Two-player round counts, wins and the starting side are kept in fields across the
 * game, scoreboard and round-setup states.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu  extends GameScreen {
    public static Font font;
    public static int fontColor;
    /**
     * Sets the shared font and colour for a font code: -2 gives small plain text in black (0), -1
     * small plain text in white (0xffffff), and any other code clears font to null with colour 0.
     * These are the two codes the menu drawing passes around as normalFont and highlightFont.
     */
    public static void applyFont(int i)
    {
        switch(i)
        {
        case -2:
            {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontColor = 0;
        }
        break;

        case -1:
            {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontColor = 0xffffff;
        }
        break;

        default:
            {
            font = null;
            fontColor = 0;
        }
        break;
        }
    }
    public boolean showUrlImage;
    /**
     * Sprite drawn behind the current list; also used as the picture that the intro frames swap
     * and as the height reference for titles in several states.
     */
    private Sprite background;
    private int leftKey;
    private int rightKey;
    /**
     * Lines of the current screen, indexed by selected and scrollOffset; null after hideMenu, and
     * some slots may be null on the story screens, where runStoryMenu skips them.
     */
    private String items[];
    private boolean useLargeFont;
    /**
     * Index of the highlighted line; on text pages it doubles as the first visible line.
     */
    private int selected;
    /**
     * Cursor position to restore the next time a large-font list is shown with a selection reset;
     * set by hideMenu's second argument so a return to the main menu lands on the item that led
     * away.
     */
    private int savedSelection;
    private int topOffset;
    /**
     * Number of list lines drawn at once, computed in showMenuItems from the space between the top
     * offset and barY.
     */
    private int visibleCount;
    private int firstItemY;
    private int scrollOffset;
    /**
     * Allocated with one slot per item for large-font lists and cleared by hideMenu; nothing in
     * this class reads it.
     */
    private int itemValues[];
    public boolean vibrationEnabled;
    public boolean exitRequested;
    public boolean gameOver = false;
    /**
     * One byte per level counting how many difficulty entries are offered for it; starts at 1,
     * grows by one per qualifying win and stops at 5.
     */
    byte progress[] = new byte[4];
    private PlayScreen activeGame;
    /**
     * state is the screen drawn this frame, nextState the screen queued for the next frame (0
     * means stay), and previousState the screen before the last switch, used by the language menu
     * to decide where to return.
     */
    private int state;
    private int nextState;
    private int previousState;
    private int menuTop;
    private int tick;
    private int difficulty;
    private int levelIndex;
    private boolean paused;
    /**
     * When set, the next frame only draws the splash text and leaves nextState untouched, so the
     * queued switch happens one frame later behind that splash.
     */
    private boolean pendingTransition;
    private boolean initialized;
    private boolean playerFlag;
    /**
     * Small counters stored as char: rounds is the number of two-player rounds chosen (1, 3 or 5),
     * wins1 and wins2 the rounds won by each side.
     */
    private char rounds;
    private char wins1;
    private char wins2;
    public Random random;
    private Sprite decoration;
    private Sprite arrow;
    /**
     * Line index of the first line equal to each of four heading strings on the state 24 screen,
     * or -1 if none matched; runStoryMenu draws frame j of decoration beside line flagIndices[j].
     */
    private int flagIndices[];

    /**
     * Bank that was active when the language menu opened, restored if the user backs out of it.
     */
    int savedBank;

    public MainMenu(CMIDlet cmidlet)
    {
        super(cmidlet);
        // Both sequences in keySequences start with different keys, so checkKeySequence can pick
        // at most one of them from a first key press.
        columnCount = 2;
        sequenceIndex = 0;
        // 255 marks that no sequence is in progress.
        sequenceState = 255;
        keySequences = (new int[][] {
            {
                KEY_NUM2, KEY_NUM6, KEY_NUM2, KEY_NUM2, KEY_NUM9, KEY_NUM2
            }, {
                KEY_NUM4, KEY_NUM6, KEY_NUM6, KEY_NUM3, KEY_NUM4, KEY_NUM3, KEY_NUM7
            }
        });
        // Lists that use menuTop start halfway between the screen top and barY.
        menuTop = super.barY / 2;
        // nextState is nonzero, so the first drawContent call counts as a transition into state 6
        // and builds its screen.
        state = 6;
        nextState = 6;
        previousState = 6;
        // Progress is not loaded here but on the first drawContent frame, together with
        // resetScroll.
        initialized = false;
        vibrationEnabled = true;
        playerFlag = true;
        rounds = '\0';
        wins1 = '\0';
        wins2 = '\0';
        savedBank = 0;
        exitRequested = false;
        random = new Random(System.currentTimeMillis());
        setBank(0);
    }

    public void resetScroll(boolean reset)
    {
        // Clears both the live and the saved cursor, so the next list opens on its first line.
        if(reset)
        {
            savedSelection = selected = 0;
        }
        // The scroll-arrow sprite must be loaded before any list is drawn, since handleMenu and
        // runStoryMenu draw it without a null check.
        arrow = getSprite(3);
    }

    public void showMenu(int resId, String args[], int bgSprite, int leftKey, int rightKey, boolean useLargeFont, int topOffset, boolean resetSelection)
    {
        // Loads the string list for resId, with args passed to the loader, then shows it exactly
        // like showMenuItems.
        String strings[] = loadStringArray(resId, args);
        showMenuItems(strings, bgSprite, leftKey, rightKey, useLargeFont, topOffset, resetSelection);
    }

    /**
     * Stores a new list and derives the layout from barY and the line height of the chosen font.
     * Example with barY 180, topOffset 20 and line height 15: the region is 180 - 21 - 1 = 158,
     * which fits 10 lines; with 12 items that is fewer than all, so it drops to 9, and firstItemY
     * = 21 + (158 - 135) / 2 = 32, centring the 9 lines.
     */
    public void showMenuItems(String items[], int bgSprite, int leftKey, int rightKey, boolean useLargeFont, int topOffset, boolean resetSelection)
    {
        arrow = getSprite(3);
        this.items = items;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        if(bgSprite >= 0)
        {
            background = getSprite(bgSprite);
        } else
        {
            background = null;
        }
        this.useLargeFont = useLargeFont;
        this.topOffset = topOffset;
        int lineHeight = getLineHeight(this.useLargeFont ? -2 : -1);
        // The space between topOffset + 1 and one pixel above barY is the area the lines and the
        // scroll arrows share.
        int availableRegion = (super.barY - (this.topOffset + 1)) - 1;
        visibleCount = availableRegion / lineHeight;
        if(visibleCount > this.items.length)
        {
            visibleCount = this.items.length;
        }
        // When the list does not fit, one line's height is given up so the centring leaves room
        // above and below for the arrows that handleMenu draws at firstItemY and barY.
        if(visibleCount != this.items.length)
        {
            visibleCount--;
        }
        firstItemY = (this.topOffset + 1) + ((availableRegion - visibleCount * lineHeight) / 2);
        if(useLargeFont)
        {
            itemValues = new int[this.items.length];
        }
        // Without a reset the old selected and scrollOffset are kept, which is how the options and
        // language menus rebuild their text in place without moving the cursor.
        if(resetSelection)
        {
            selected = 0;
            scrollOffset = 0;
            if(useLargeFont)
            {
                // Only large-font lists restore the saved cursor; an out-of-range value falls back
                // to the first item, and the saved value is used once and then cleared.
                selected = savedSelection;
                if(selected > this.items.length - 1)
                {
                    selected = 0;
                }
                savedSelection = 0;
            }
        }
        setViewport(0, 0, super.width, super.height);
    }

    /**
     * Drops the current list before the next screen builds its own. releaseBg chooses between
     * releasing the background sprite and just clearing the reference; savedSelection is the
     * cursor the next large-font list with a reset will open on.
     */
    public void hideMenu(boolean releaseBg, int savedSelection)
    {
        if(releaseBg)
        {
            background = releaseSprite(background);
        } else
        {
            background = null;
        }
        itemValues = null;
        this.savedSelection = savedSelection;
        items = null;
        if(decoration != null)
        {
            decoration = releaseSprite(decoration);
        }
    }

    /**
     * Draws one frame of the current list and reads the last key action. Returns 0 when nothing
     * was chosen, 1 for action 11, 2 + selected for action 10, and for action -22 in the states
     * not excluded below; in states 15, 16 and 19 a choice always returns 2 so the caller sees a
     * single continue code.
     */
    public int handleMenu()
    {
        // On the result and scoreboard screens, each twelfth frame sets the left soft key, and on
        // the scoreboard also the right one while neither side has a majority; these screens are
        // shown with both keys at -1, so the keys first appear on the first such frame.
        if((state == 19 || state == 15 || state == 16) && super.frameCount % 12 == 0)
        {
            leftKey = 593947;
            // A majority is rounds / 2 + 1 wins: 1 for one round, 2 for three rounds, 3 for five.
            if(state == 19 && wins1 < (rounds >> 1) + 1 && wins2 < (rounds >> 1) + 1)
            {
                rightKey = 151579;
            }
        }
        setSoftKeys(leftKey != -1 ? loadString(leftKey) : null, rightKey != -1 ? loadString(rightKey) : null, true, 0xffffff, false);
        if(state == 22 || state == 26 || state == 29 || state == 4 || state == 19)
        {
            if(selected + visibleCount >= items.length)
            {
                selected = items.length - visibleCount;
                // Reaching the last page of the state 29 text raises showUrlImage, which
                // drawContent draws once at the end of the frame and then clears.
                if(state == 29)
                {
                    showUrlImage = true;
                }
            }
            scrollOffset = selected;
        } else
        {
            // For choice lists the window moves just enough to keep the cursor visible: with 9
            // visible lines and the cursor moved to 12, scrollOffset becomes 12 - 8 = 4.
            if(scrollOffset > selected)
            {
                scrollOffset = selected;
            } else
            if(scrollOffset < selected - (visibleCount - 1))
            {
                scrollOffset = selected - (visibleCount - 1);
            }
        }
        super.graphics.setColor(0x2538c4);
        super.graphics.fillRect(0, 0, super.width, super.height);
        if(background != null)
        {
            drawSpriteAligned(background, 0, 0, true, 0, false, 0);
        }
        // The up arrow (frame 0) shows when lines are hidden above, the down arrow (frame 1) when
        // lines are hidden below.
        if(visibleCount < items.length)
        {
            if(scrollOffset != 0)
            {
                arrow.drawFrame(super.width - arrow.width >> 1, (firstItemY - arrow.height) - 2, 0, 0);
            }
            if(scrollOffset + visibleCount < items.length)
            {
                arrow.drawFrame(super.width - arrow.width >> 1, (super.barY - arrow.height) - 2, 1, 0);
            }
        }
        int normalFont = useLargeFont ? -2 : -1;
        // With large text the selected line alternates between font codes -1 and -2 every two
        // frames, since bit 1 of frameCount toggles every second frame; small-font lists show no
        // highlight.
        int highlightFont = (normalFont == -2 && (super.frameCount & 2) == 0) ? -1 : normalFont;
        int lineHeight = getLineHeight(normalFont);
        int titleKey = -1;
        // Titles of most screens are drawn below the background sprite; states 22 and 26 use a
        // fixed offset of 20 instead.
        int yOffset = 10;
        if(state == 14)
        {
            titleKey = 479259;
            yOffset += background.height;
        } else
        if(state == 3)
        {
            titleKey = 28699;
            yOffset += background.height;
        } else
        if(state == 10 || state == 11)
        {
            titleKey = 487451;
            yOffset += background.height;
        } else
        if(state == 9)
        {
            titleKey = 610331;
            yOffset += background.height;
        } else
        if(state == 22)
        {
            titleKey = 618523;
            yOffset = 20;
        } else
        if(state == 26)
        {
            titleKey = 651291;
            yOffset = 20;
        } else
        if(state == 28)
        {
            titleKey = 167963;
            yOffset += background.height;
        } else
        if(state == 18)
        {
            titleKey = 225307;
            yOffset += background.height;
        }
        if(titleKey != -1)
        {
            drawTextAligned(loadString(titleKey), normalFont, true, 0, false, yOffset - 7);
        }
        int y = firstItemY;
        for(int i = 0; i < visibleCount; i++)
        {
            int index = scrollOffset + i;
            if(index < items.length)
            {
                int font = index == selected ? highlightFont : normalFont;
                drawTextAligned(items[index], font, true, 0, false, y);
                y += lineHeight;
            }
        }
        // Action -10 moves the cursor back and -11 forward, both stopping at the ends; each move
        // also calls showLanguageMenu, which in the language state switches the active bank at
        // once so the list redraws in the highlighted language.
        if(super.prevAction == -10)
        {
            if(selected > 0)
            {
                selected--;
                showLanguageMenu();
            }
        } else
        if(super.prevAction == -11 && selected < items.length - 1)
        {
            selected++;
            showLanguageMenu();
        }
        // By Java precedence && binds tighter than ||, so action 10 accepts in every state while
        // action -22 accepts only outside the listed text and result states.
        if(super.prevAction == 10 || super.prevAction == -22 && state != 22 && state != 26 && state != 4 && state != 29 && state != 15 && state != 16)
        {
            if(state == 19 || state == 16 || state == 15)
            {
                return 2;
            } else
            {
                return 2 + selected;
            }
        }
        // Action 11 means back, except on the level-result screens 15 and 16, which only continue.
        if(super.prevAction == 11 && state != 16 && state != 15)
        {
            return 1;
        }
        return 0;
    }

    public void loadProgress()
    {
        // Record layout: sound flag, vibrationEnabled, then one byte per level. The order here must
        // match saveProgress.
        if(loadRecords("rms_wormsforts"))
        {
            // A missing or unreadable record store falls back to resetProgress, which writes the
            // defaults back.
            Settings.soundEnabled = readBool();
            vibrationEnabled = readBool();
            for(int i = 0; i < progress.length; i++)
            {
                progress[i] = (byte)readUnsignedByte();
            }

        } else
        {
            resetProgress();
        }
        // Clears the read buffer whether or not the load succeeded.
        clearBuffer();
    }

    public void saveProgress()
    {
        startWrite();
        writeBool(Settings.soundEnabled);
        writeBool(vibrationEnabled);
        for(int i = 0; i < progress.length; i++)
        {
            writeByte(progress[i]);
        }

        // Writes the same layout loadProgress reads: two flags then one byte per level.
        saveRecords("rms_wormsforts");
    }

    /**
     * Restores defaults: sound and vibration on and every level back to one difficulty entry, then
     * persists them at once.
     */
    public void resetProgress()
    {
        Settings.soundEnabled = true;
        vibrationEnabled = true;
        for(int i = 0; i < progress.length; i++)
        {
            progress[i] = 1;
        }

        saveProgress();
    }

    /**
     * Frees the menu sprites and everything else the base class holds before a game round
     * allocates its own resources; the arrow must be fetched again before the next list is drawn.
     */
    public void releaseResources()
    {
        background = releaseSprite(background);
        arrow = releaseSprite(arrow);
        releaseAll();
        System.gc();
    }

    /**
     * Fills the screen and draws the first two lines of a string list centred around the middle,
     * used as a one-frame interstitial while the next screen loads.
     */
    public void showSplash()
    {
        applyClip();
        super.graphics.setColor(0x2538c4);
        super.graphics.fillRect(0, 0, super.width, super.height);
        int font = -1;
        String splashText[] = loadStringArray(749595, null);
        drawTextAligned(splashText[0], font, true, 0, false, (super.height >> 1) - getLineHeight(font));
        drawTextAligned(splashText[1], font, true, 0, false, super.height >> 1);
    }

    /**
     * Advances one frame. Order matters: the splash frame returns before the state switch so the
     * switch waits a frame; the first real frame loads progress; nextState is then consumed and
     * cleared so each case either leaves it at 0 to stay or sets it for the next frame. The
     * transition flag is true only on the first frame of a state, which is when each case builds
     * its screen.
     */
    public void drawContent()
    {
        if(pendingTransition)
        {
            showSplash();
            pendingTransition = false;
            return;
        }
        if(!initialized)
        {
            resetScroll(true);
            loadProgress();
            initialized = true;
        }
        boolean transition = nextState != 0;
        if(transition)
        {
            previousState = state;
            state = nextState;
        }
        if(paused)
        {
            hideNotify();
        }
        nextState = 0;
        switch(state)
        {
        // Intro: a one-line large-font list over background sprite 2; renderFrame swaps pictures
        // as tick grows and returns 28, the language menu, when the sequence ends. tick stops
        // while paused.
        case 6:
            if(transition)
            {
                String titleItems[] = { loadString(45083) };
                showMenuItems(titleItems, 2, -1, -1, true, 0, true);
                tick = 0;
            }
            nextState = renderFrame();
            if(!paused)
            {
                tick += 1;
            }
            break;

        // Entry point for play: 10 leads to level and difficulty choice for one player, 11
        // straight to round setup for two players.
        case 10:
        case 11:
            levelIndex = 0;
            nextState = state != 10 ? 17 : 14;
            break;

        case 14:
            if(transition)
            {
                // The list has one entry per unlocked difficulty of the level, each the same label
                // followed by its number 1, 2, 3 and so on.
                String usableLevels[] = new String[progress[levelIndex]];
                for(int i = 0; i < usableLevels.length; i++)
                {
                    usableLevels[i] = loadString(602139) + " " + (i + 1);
                }

                showMenuItems(usableLevels, 0, 159771, 151579, true, menuTop, true);
            }
            difficulty = handleMenu();
            nextState = 0;
            switch(difficulty)
            {
            case 1:
                nextState = 2;
                hideMenu(false, levelIndex);
                break;

            default:
                // handleMenu returns 2 + selected, so choices 2..6 map to difficulty 0..4; the
                // game state is entered behind a splash frame.
                if(difficulty >= 2 && difficulty <= 6)
                {
                    difficulty -= 2;
                    nextState = 7;
                    pendingTransition = true;
                    hideMenu(false, 0);
                }
                break;
            }
            break;

        // Single-player round: the game object is created on the first frame after freeing menu
        // resources and is updated every frame until it reports a result.
        case 7:
            if(transition)
            {
                releaseResources();
                releaseAll();
                System.gc();
                random = new Random(System.currentTimeMillis());
                activeGame = new PlayScreen('\0', (char)levelIndex, this, difficulty, playerFlag);
            }
            if((nextState = activeGame.update()) != 0)
            {
                activeGame.release();
                activeGame = null;
                System.gc();
                if(nextState == 13)
                {
                    // A win unlocks the next difficulty only when it was won at the highest one
                    // unlocked and fewer than 5 are open. Example: progress 2 and difficulty 1,
                    // the second entry, gives progress 3; a win at difficulty 0 leaves it at 2.
                    if(progress[levelIndex] < 5 && progress[levelIndex] == difficulty + 1)
                    {
                        progress[levelIndex]++;
                    }
                    playerFlag = !playerFlag;
                    // Winning the fifth difficulty while all five are open leads to the final
                    // screen 16; any other win leads to result screen 15. Any other result returns
                    // to the main menu.
                    nextState = difficulty != 4 || progress[levelIndex] != 5 ? 15 : 16;
                } else
                {
                    nextState = 2;
                }
                // Progress is saved after every finished round, win or not.
                saveProgress();
                resetInput();
            }
            break;

        case 15:
            if(transition)
            {
                String menuItems[] = formatLines(new StringBuffer(loadString(528411)), null);
                showMenuItems(menuItems, 0, -1, -1, false, menuTop, true);
            }
            nextState = 0;
            switch(handleMenu())
            {
            case 2:
                // Continuing after a win moves to the next difficulty of the same level until
                // difficulty 4; otherwise play goes back to the main menu.
                if(difficulty < 4)
                {
                    difficulty++;
                    nextState = 7;
                } else
                if(levelIndex < 0)
                {
                    levelIndex++;
                    difficulty = 0;
                    nextState = 7;
                } else
                {
                    nextState = 2;
                }
                hideMenu(false, 0);
                break;
            }
            break;

        case 16:
            if(transition)
            {
                String endItems[] = formatLines(new StringBuffer(loadString(536603)), null);
                showMenuItems(endItems, 0, -1, -1, false, menuTop, true);
            }
            nextState = 0;
            switch(handleMenu())
            {
            // After the final screen the level and difficulty are reset for the next run.
            case 2:
                nextState = 2;
                levelIndex = 0;
                difficulty = 0;
                hideMenu(false, 0);
                break;
            }
            break;

        // Two-player round, built like the single-player one but with mode 1; result 13 counts for
        // the first side, 12 for the second, and both lead to the scoreboard, while any other
        // result ends the match.
        case 8:
            if(transition)
            {
                releaseResources();
                random = new Random(System.currentTimeMillis());
                activeGame = new PlayScreen('\001', (char)levelIndex, this, difficulty, playerFlag);
            }
            if((nextState = activeGame.update()) != 0)
            {
                activeGame.release();
                activeGame = null;
                if(nextState == 13)
                {
                    wins1++;
                    nextState = 19;
                } else
                if(nextState == 12)
                {
                    wins2++;
                    nextState = 19;
                } else
                {
                    nextState = 2;
                    hideMenu(false, 1);
                }
                resetInput();
            }
            break;

        case 4:
            if(transition)
            {
                // The app's version property is passed to the string loader as an argument for
                // this screen's text.
                String version[] = {
                    super.midlet.getAppProperty("MIDlet-Version")
                };
                showMenu(143387, version, -1, -1, 151579, false, 0, true);
            }
            nextState = 0;
            switch(handleMenu())
            {
            case 1:
                nextState = 2;
                hideMenu(false, 4);
                break;
            }
            break;

        case 28:
            if(transition)
            {
                // Remembers the current bank and starts the cursor on it, then builds the list
                // through showLanguageMenu, which also applies that bank.
                savedBank = getBank();
                selected = savedBank;
                showLanguageMenu();
            }
            nextState = 0;
            int choice = handleMenu();
            switch(choice)
            {
            case 1:
                // Backing out is ignored when the language menu was reached from the intro, since
                // there is no earlier bank to return to; from options it restores the saved bank.
                // Settings are saved in both cases.
                if(previousState != 6)
                {
                    setBank(savedBank);
                    nextState = 3;
                    hideMenu(false, 0);
                }
                saveProgress();
                break;

            default:
                // Choices 2..6 select banks 0..4; after the intro the user continues to the main
                // menu, otherwise back to options.
                if(choice >= 2 && choice <= 6)
                {
                    setBank(choice - 2);
                    nextState = previousState != 6 ? 3 : 2;
                    hideMenu(false, 0);
                }
                break;
            }
            break;

        case 9:
            if(transition)
            {
                String menuItems[] = {
                    loadString(618523), loadString(626715), loadString(634907), loadString(643099), loadString(651291)
                };
                showMenuItems(menuItems, 0, 159771, 151579, true, menuTop, true);
            }
            nextState = 0;
            // Choices 2..6 open the five help pages, states 22 to 26, each behind a splash frame.
            switch(handleMenu())
            {
            case 1:
                nextState = 2;
                hideMenu(false, 3);
                break;

            case 2:
                pendingTransition = true;
                nextState = 22;
                hideMenu(false, 0);
                break;

            case 3:
                pendingTransition = true;
                nextState = 23;
                hideMenu(false, 0);
                break;

            case 4:
                pendingTransition = true;
                nextState = 24;
                hideMenu(false, 0);
                break;

            case 5:
                pendingTransition = true;
                nextState = 25;
                hideMenu(false, 0);
                break;

            case 6:
                pendingTransition = true;
                nextState = 26;
                hideMenu(false, 0);
                break;
            }
            break;

        case 18:
            if(transition)
            {
                // Opening round setup clears the previous match's count and wins.
                rounds = '\0';
                wins1 = '\0';
                wins2 = '\0';
                String menuItems[] = {
                    loadString(233499), loadString(241691), loadString(249883)
                };
                showMenuItems(menuItems, 0, 159771, 151579, true, menuTop, true);
            }
            nextState = 0;
            // rounds briefly holds the raw choice; the three entries are then replaced by 1, 3 and
            // 5 rounds, while 0 and 1 leave it at the raw value.
            switch(rounds = (char)handleMenu())
            {
            case 1:
                nextState = 2;
                hideMenu(false, 1);
                break;

            case 2:
                rounds = '\001';
                nextState = 11;
                hideMenu(false, 0);
                break;

            case 3:
                rounds = '\003';
                nextState = 11;
                hideMenu(false, 0);
                break;

            case 4:
                rounds = '\005';
                nextState = 11;
                hideMenu(false, 0);
                break;
            }
            break;

        // Between rounds: if a side has reached the majority the winner screen is queued,
        // otherwise the next round is set up.
        case 17:
            boolean continuing = true;
            if(wins1 >= (rounds >> 1) + 1)
            {
                nextState = 20;
                continuing = false;
            } else
            if(wins2 >= (rounds >> 1) + 1)
            {
                nextState = 21;
                continuing = false;
            }
            if(continuing)
            {
                // Picks a difficulty below the unlocked count; the remainder of a negative int is
                // negative or zero, so flipping the sign gives 0 to count - 1. Example: count 3
                // and a draw of -7 gives -1, then 1.
                difficulty = random.nextInt() % progress[levelIndex];
                if(difficulty < 0)
                {
                    difficulty *= -1;
                }
                // The first round of a match picks the starting side at random from the sign of a
                // draw; later rounds alternate it.
                if(wins1 == 0 && wins2 == 0)
                {
                    if(random.nextInt() < 0)
                    {
                        playerFlag = false;
                    } else
                    {
                        playerFlag = true;
                    }
                } else
                {
                    playerFlag = !playerFlag;
                }
                nextState = 8;
                pendingTransition = true;
            } else
            {
                // nextState stays on the winner screen, 20 or 21, chosen above.
                hideMenu(false, 0);
            }
            break;

        case 22:
            if(transition)
            {
                // Each '%' in the text is replaced by the first character of MONEYLEVEL's decimal
                // form, so a level of 250 puts in '2'.
                String lines[] = formatLines(new StringBuffer(loadString(659483).replace('%', Integer.toString(PlayScreen.MONEYLEVEL).charAt(0))), null);
                // Text pages open two line-heights down to leave room for the title that
                // handleMenu or runStoryMenu draws near the top.
                showMenuItems(lines, -1, -1, 151579, false, getLineHeight(-1) * 2, true);
            }
            nextState = 0;
            switch(handleMenu())
            {
            case 1:
                nextState = 9;
                hideMenu(false, 0);
                break;
            }
            break;

        case 23:
            if(transition)
            {
                decoration = getSprite(19);
                String storyText[] = loadStringArray(667675, null);
                // The second block holds 15 slots with strings only at 2, 6, 10 and 14; the null
                // slots are skipped when drawing, and runStoryMenu draws a decoration frame above
                // each filled slot.
                String aboutItems[] = new String[15];
                aboutItems[2] = loadString(323611);
                aboutItems[6] = loadString(331803);
                aboutItems[10] = loadString(339995);
                aboutItems[14] = loadString(348187);
                // Final list: the story lines, one empty line, then the 15 slots.
                String menuItems[] = new String[storyText.length + aboutItems.length + 1];
                int i = 0;
                for(; i < storyText.length; i++)
                {
                    menuItems[i] = storyText[i];
                }

                menuItems[i] = "";
                for(i = 0; i < aboutItems.length; i++)
                {
                    menuItems[i + storyText.length + 1] = aboutItems[i];
                }

                showMenuItems(menuItems, -1, -1, 151579, false, getLineHeight(-1) * 2, true);
                storyText = aboutItems = null;
            }
            nextState = 0;
            switch(runStoryMenu())
            {
            case 1:
                nextState = 9;
                hideMenu(false, 1);
                break;
            }
            break;

        case 24:
            if(transition)
            {
                decoration = getSprite(24);
                // Paragraphs are joined with a line holding a single space between them so
                // formatLines yields a blank line between each.
                StringBuffer storyBuffer = new StringBuffer(loadString(675867));
                storyBuffer.append("\n \n");
                storyBuffer.append(loadString(372763));
                storyBuffer.append("\n \n");
                storyBuffer.append(loadString(692251));
                storyBuffer.append("\n \n");
                storyBuffer.append(loadString(364571));
                storyBuffer.append("\n \n");
                storyBuffer.append(loadString(684059));
                storyBuffer.append("\n \n");
                storyBuffer.append(loadString(380955));
                storyBuffer.append("\n \n");
                storyBuffer.append(loadString(700443).replace('%', Integer.toString(PlayScreen.MONEYLEVEL).charAt(0)));
                storyBuffer.append("\n \n");
                storyBuffer.append(loadString(356379));
                storyBuffer.append("\n \n");
                storyBuffer.append(loadString(708635));
                String lines[] = formatLines(storyBuffer, null);
                showMenuItems(lines, -1, -1, 151579, false, getLineHeight(-1) * 2, true);
                // After wrapping, each of four heading strings is looked up by exact match against
                // the lines and the index of its first occurrence is kept; a heading that wraps
                // onto more than one line is not found and keeps -1.
                flagIndices = new int[4];
                for(int i = 0; i < flagIndices.length; i++)
                {
                    flagIndices[i] = -1;
                }
                for(int i = 0; i < lines.length; i++)
                {
                    if(lines[i].equals(loadString(356379)))
                    {
                        if(flagIndices[0] < 0)
                        {
                            flagIndices[0] = i;
                        }
                        continue;
                    }
                    if(lines[i].equals(loadString(372763)))
                    {
                        if(flagIndices[1] < 0)
                        {
                            flagIndices[1] = i;
                        }
                        continue;
                    }
                    if(lines[i].equals(loadString(364571)))
                    {
                        if(flagIndices[2] < 0)
                        {
                            flagIndices[2] = i;
                        }
                        continue;
                    }
                    if(lines[i].equals(loadString(380955)) && flagIndices[3] < 0)
                    {
                        flagIndices[3] = i;
                    }
                }

            }
            nextState = 0;
            switch(runStoryMenu())
            {
            case 1:
                nextState = 9;
                hideMenu(false, 2);
                break;
            }
            break;

        case 25:
            if(transition)
            {
                decoration = getSprite(18);
                String storyText[] = loadStringArray(716827, null);
                // Slots are placed through mapIndex: 0 + 2 = 2, 1 * 2 + 4 = 6, 2 * 2 + 6 = 10, 3 *
                // 2 + 8 = 14 and 4 * 2 + 10 = 18, so every fourth of the 20 slots holds a string
                // and the rest stay null.
                String aboutItems[] = new String[20];
                aboutItems[mapIndex(0) + 2] = loadString(315419);
                aboutItems[mapIndex(1) * 2 + 4] = loadString(282651);
                aboutItems[mapIndex(3) * 2 + 6] = loadString(290843);
                aboutItems[mapIndex(4) * 2 + 8] = loadString(299035);
                aboutItems[mapIndex(5) * 2 + 10] = loadString(307227);
                String menuItems[] = new String[storyText.length + aboutItems.length + 1];
                int i = 0;
                for(; i < storyText.length; i++)
                {
                    menuItems[i] = storyText[i];
                }

                menuItems[i] = "";
                for(i = 0; i < aboutItems.length; i++)
                {
                    menuItems[i + storyText.length + 1] = aboutItems[i];
                }

                showMenuItems(menuItems, -1, -1, 151579, false, getLineHeight(-1) * 2, true);
            }
            nextState = 0;
            switch(runStoryMenu())
            {
            case 1:
                nextState = 9;
                hideMenu(false, 3);
                break;
            }
            break;

        case 26:
            if(transition)
            {
                StringBuffer aboutBuffer = new StringBuffer(loadString(725019));
                aboutBuffer.append("\n \n");
                aboutBuffer.append(loadString(733211));
                String lines[] = formatLines(aboutBuffer, null);
                showMenuItems(lines, -1, -1, 151579, false, getLineHeight(-1) * 2, true);
            }
            nextState = 0;
            switch(handleMenu())
            {
            case 1:
                nextState = 9;
                hideMenu(false, 4);
                break;
            }
            break;

        case 19:
            if(transition)
            {
                // Scoreboard lines: title, rounds played out of rounds chosen, then each side's
                // name and win count, separated by empty lines.
                String menuItems[] = {
                    loadString(544795), (wins1 + wins2) + "/" + (int)rounds, "", loadString(389147), loadString(552987) + " " + (int)wins1, "", loadString(397339), loadString(552987) + " " + (int)wins2
                };
                showMenuItems(menuItems, 0, -1, -1, false, menuTop, true);
            }
            nextState = 0;
            switch(handleMenu())
            {
            case 1:
                // Backing out is refused once a side has a majority, so the match must go through
                // the winner screen.
                if(wins1 >= (rounds >> 1) + 1 || wins2 >= (rounds >> 1) + 1)
                {
                    break;
                }
                nextState = 2;
                hideMenu(false, 0);
                break;

            case 2:
                // Continuing returns to state 17, which decides between the next round and the
                // winner.
                nextState = 17;
                hideMenu(false, 0);
                break;
            }
            break;

        case 20:
        case 21:
            if(transition)
            {
                // The same text is formatted with the winning side's name strings passed as
                // arguments.
                StringBuffer winnerText = new StringBuffer(loadString(446491));
                if(state == 20)
                {
                    String playerName[] = loadStringArray(389147, null);
                    String lines[] = formatLines(winnerText, playerName);
                    showMenuItems(lines, 0, 593947, -1, false, menuTop, true);
                } else
                {
                    String playerName[] = loadStringArray(397339, null);
                    String lines[] = formatLines(winnerText, playerName);
                    showMenuItems(lines, 0, 593947, -1, false, menuTop, true);
                }
            }
            nextState = 0;
            switch(handleMenu())
            {
            case 2:
                nextState = 2;
                hideMenu(false, 0);
                break;
            }
            break;

        // Options. handleMenu returns 2 + selected: 2 opens the language menu, 3 and 4 toggle
        // sound and vibration and rebuild the list in place, and 5 opens the reset confirmation.
        case 3:
            if(transition)
            {
                showOptionsMenu(true);
            }
            nextState = 0;
            switch(handleMenu())
            {
            case 1:
                nextState = 2;
                hideMenu(false, 2);
                break;

            case 2:
                nextState = 28;
                hideMenu(false, getBank());
                break;

            case 3:
                // Playback is stopped before the sound flag flips, and each toggle is saved at
                // once.
                super.soundPlayer.stop();
                Settings.soundEnabled = !Settings.soundEnabled;
                showOptionsMenu(false);
                saveProgress();
                break;

            case 4:
                vibrationEnabled = !vibrationEnabled;
                showOptionsMenu(false);
                saveProgress();
                break;

            case 5:
                nextState = 27;
                hideMenu(false, 0);
                saveProgress();
                break;
            }
            break;

        case 29:
            if(transition)
            {
                showMenu(774171, null, -1, -1, 151579, false, 0, true);
            }
            nextState = 0;
            switch(handleMenu())
            {
            case 1:
                nextState = 2;
                hideMenu(false, 5);
                break;
            }
            break;

        case 27:
            if(transition)
            {
                // Reset confirmation; the two soft-key labels differ from the usual pair, and
                // choosing resets all settings and progress before returning to options.
                String lines[] = formatLines(new StringBuffer(loadString(127003)), null);
                showMenuItems(lines, 0, 61467, 69659, false, menuTop, true);
            }
            nextState = 0;
            switch(handleMenu())
            {
            case 1:
                nextState = 3;
                hideMenu(false, 4);
                break;

            case 2:
                resetProgress();
                saveProgress();
                hideMenu(false, 4);
                nextState = 3;
                break;
            }
            break;

        // Ends the application; reached only from the exit confirmation screen.
        case 5:
            super.midlet.exit();
            break;

        case 30:
            if(transition)
            {
                String lines[] = loadStringArray(217115, null);
                showMenuItems(lines, -1, 61467, 69659, false, getLineHeight(-1) * 2, true);
            }
            nextState = 0;
            switch(handleMenu())
            {
            case 1:
                nextState = 2;
                hideMenu(false, 6);
                break;
            // Confirming exit stops sound and queues state 5, which exits on the next frame.
            case 2:
                nextState = 5;
                super.soundPlayer.stop();
                hideMenu(false, 0);
                break;
            }
            break;

        case 2:
            if(transition)
            {
                // Each visit to the main menu resets the starting side to the first player.
                playerFlag = true;
                String menuItems[] =
                {
                    loadString(12315), loadString(20507), loadString(28699), loadString(36891), loadString(45083), loadString(765979), loadString(53275)
                };
                showMenuItems(menuItems, 0, 159771, -1, true, menuTop, true);
            }
            // Key sequences are only watched while the main menu is shown.
            checkKeySequence();
            nextState = 0;
            // handleMenu returns 2 + selected, so the seven items map in order to states 10, 18,
            // 3, 9, 4, 29 and 30; back (1) does nothing here.
            switch(handleMenu())
            {
            case 1:
            default:
                break;

            case 2:
                nextState = 10;
                hideMenu(false, 0);
                break;

            case 3:
                nextState = 18;
                hideMenu(false, 0);
                break;

            case 4:
                nextState = 3;
                hideMenu(false, 0);
                break;

            case 6:
                nextState = 4;
                hideMenu(false, 0);
                break;

            case 5:
                nextState = 9;
                hideMenu(false, 0);
                break;

            case 7:
                nextState = 29;
                hideMenu(false, 0);
                break;

            case 8:
                nextState = 30;
                hideMenu(false, 0);
                break;
            }
            break;
        }
        // Drawn after the state's own drawing so the picture sits above the text page for this one
        // frame; handleMenu raises the flag again on each frame spent on the last page.
        if(showUrlImage)
        {
            Image image = null;
            try
            {
                image = Image.createImage("/urlImage.png");
            }
            catch(IOException ioexception) { }
            super.graphics.drawImage(image, super.width / 2, (super.height - image.getHeight()) - 35, Graphics.HCENTER | Graphics.VCENTER);
            showUrlImage = false;
        }
    }

    /**
     * Acts only in the language state: applies the highlighted bank immediately and rebuilds the
     * five names without a selection reset so the cursor stays put. The back soft key appears only
     * when the menu was not reached from the intro.
     */
    public void showLanguageMenu()
    {
        if(state == 28)
        {
            setBank(selected);
            String[] names = {
                loadString(176155), loadString(184347), loadString(192539), loadString(208923), loadString(200731)
            };
            if(previousState == 6)
            {
                showMenuItems(names, 0, 159771, -1, true, menuTop, false);
            } else
            {
                showMenuItems(names, 0, 159771, 151579, true, menuTop, false);
            }
        }
    }

    /**
     * Acts only in the options state. Rebuilds the four items with the current on or off label
     * after sound and vibration; reset false keeps the cursor on the toggled item.
     */
    public void showOptionsMenu(boolean reset)
    {
        if(state == 3)
        {
            String menuItems[] = new String[4];
            menuItems[0] = loadString(86043);
            if(!Settings.soundEnabled)
            {
                menuItems[1] = loadString(77851) + " " + loadString(110619);
            } else
            {
                menuItems[1] = loadString(77851) + " " + loadString(102427);
            }
            if(!vibrationEnabled)
            {
                menuItems[2] = loadString(561179) + " " + loadString(110619);
            } else
            {
                menuItems[2] = loadString(561179) + " " + loadString(102427);
            }
            menuItems[3] = loadString(118811);
            showMenuItems(menuItems, 0, 159771, 151579, true, menuTop, reset);
        }
    }

    /**
     * Draws one intro frame and drives its timeline from tick, which drawContent increments while
     * not paused. The fill colour depends on which of three sprites is the background, compared by
     * reference against getSprite's result. At 36 frames the background becomes sprite 1, at 72
     * sprite 0, and at 108 the sprite is released, the arrow loaded and 28 returned so the
     * language menu follows.
     */
    public char renderFrame()
    {
        if(useLargeFont)
        {
            if(background == getSprite(1))
            {
                super.graphics.setColor(0x2538c4);
                super.graphics.fillRect(0, 0, super.width, super.height);
                drawSpriteAligned(background, 0, 0, true, 0, true, 0);
            } else
            if(background == getSprite(2))
            {
                super.graphics.setColor(0xb20000);
                super.graphics.fillRect(0, 0, super.width, super.height);
                drawSpriteAligned(background, 0, 0, true, 0, true, 0);
            } else
            if(background == getSprite(0))
            {
                super.graphics.setColor(0x2538c4);
                super.graphics.fillRect(0, 0, super.width, super.height);
                drawSpriteAligned(background, 0, 0, true, 0, true, 0);
            }
        } else
        {
            super.graphics.setColor(0xffffff);
            super.graphics.fillRect(0, 0, super.width, super.height);
        }
        if(!paused)
        {
            if(tick == 72)
            {
                background = releaseSprite(background);
                background = getSprite(0);
                System.gc();
            } else
            if(tick == 36)
            {
                background = releaseSprite(background);
                background = getSprite(1);
                System.gc();
            } else
            if(tick == 108)
            {
                arrow = getSprite(3);
                background = releaseSprite(background);
                System.gc();
                return 28;
            }
        }
        return 0;
    }

    /**
     * Like handleMenu for the text-page states, but also draws decoration sprites beside chosen
     * lines: it always page-scrolls, accepts only actions 10 and 11 and does not call
     * showLanguageMenu.
     */
    private int runStoryMenu()
    {
        setSoftKeys(leftKey != -1 ? loadString(leftKey) : null, rightKey != -1 ? loadString(rightKey) : null, true, 0xffffff, false);
        if(selected + visibleCount >= items.length)
        {
            selected = items.length - visibleCount;
        }
        scrollOffset = selected;
        int font = -1;
        int lineHeight = getLineHeight(font);
        super.graphics.setColor(0x2538c4);
        super.graphics.fillRect(0, 0, super.width, super.height);
        int slotStart = 0;
        // slotStart is the list index where decorated lines begin: 7 for state 25, and for state
        // 23 a value that depends on the active bank; state 24 places its decorations from
        // flagIndices instead.
        if(state == 25)
        {
            drawTextAligned(loadString(643099), font, true, 0, false, 5);
            slotStart = 7;
        } else
        if(state == 23)
        {
            drawTextAligned(loadString(626715), font, true, 0, false, 5);
            switch(getBank())
            {
            case 1:
                slotStart = 34;
                break;

            case 3:
                slotStart = 32;
                break;

            case 4:
                slotStart = 28;
                break;

            case 0:
            case 2:
                slotStart = 30;
                break;
            }
        } else
        if(state == 24)
        {
            drawTextAligned(loadString(634907), font, true, 0, false, 5);
        }
        if(visibleCount < items.length)
        {
            if(scrollOffset != 0)
            {
                arrow.drawFrame(super.width - arrow.width >> 1, (firstItemY - arrow.height) - 2, 0, 0);
            }
            if(scrollOffset + visibleCount < items.length)
            {
                arrow.drawFrame(super.width - arrow.width >> 1, (super.barY - arrow.height) - 2, 1, 0);
            }
        }
        for(int i = 0; i < visibleCount; i++)
        {
            int index = scrollOffset + i;
            int y;
            int xOffset;
            switch(state)
            {
            default:
                break;

            case 24:
                if(index < items.length)
                {
                    for(int j = 0; j < flagIndices.length; j++)
                    {
                        if(index == flagIndices[j])
                        {
                            decoration.drawFrame(1, i * lineHeight + firstItemY, j, 0);
                        }
                    }

                    drawTextAligned(items[index], font, true, 0, false, i * lineHeight + firstItemY);
                }
                break;

            case 25:
            case 23:
                // The top visible row and every line before slotStart draw as plain text, skipping
                // null slots.
                if(i < 1 || index < slotStart)
                {
                    if(index < items.length && items[index] != null)
                    {
                        drawTextAligned(items[index], font, true, 0, false, i * lineHeight + firstItemY);
                    }
                    break;
                }
                // Past slotStart only even offsets from slotStart are drawn; the odd ones are the
                // null gaps between strings.
                if((index - slotStart) % 2 != 0 || items[index] == null || index >= items.length)
                {
                    continue;
                }
                if(state == 25)
                {
                    // The decoration is centred and drawn one line above its text, with frame
                    // (index - slotStart) / 4. Example: slotStart 7 and index 11 give offset 4,
                    // frame 1.
                    xOffset = super.width - decoration.width >> 1;
                    y = ((i + 1) * lineHeight + firstItemY) - lineHeight * 2;
                    decoration.drawFrame(xOffset, y, index - slotStart >> 2, 0);
                } else
                {
                    xOffset = super.width - decoration.width >> 1;
                    y = ((i + 1) * lineHeight + firstItemY) - lineHeight * 2;
                    decoration.drawFrame(xOffset, y, index - slotStart >> 2, 0);
                }
                drawTextAligned(items[index], font, true, 0, false, i * lineHeight + firstItemY);
                break;
            }
        }

        if(super.prevAction == -10)
        {
            if(selected > 0)
            {
                selected--;
            }
        } else
        if(super.prevAction == -11 && selected < items.length - 1)
        {
            selected++;
        }
        if(super.prevAction == 10)
        {
            return 2 + selected;
        }
        if(super.prevAction == 11)
        {
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Maps 0 and 1 to themselves, 3 to 5 down by one, 24 to 5, and anything else to 0; state 25
     * uses it to place its strings in the slot array.
     */
    public int mapIndex(int i)
    {
        switch(i)
        {
        default:
            return 0;

        case 0:
        case 1:
            return i;

        case 3:
        case 4:
        case 5:
            return i - 1;

        case 24:
            return 5;
        }
    }

    /**
     * Sets every level to all five difficulties and persists at once.
     */
    private void unlockAllLevels()
    {
        for(int i = 0; i < progress.length; i++)
        {
            progress[i] = 5;
        }

        saveProgress();
    }

    // Key codes typed on the main menu: the first sequence unlocks all levels, the second sets gameOver.
    public void checkKeySequence()
    {
        // Only key presses count; a frame with no key leaves the sequence where it is.
        if(super.prevKey == 0)
        {
            return;
        }
        if(sequenceState == 255)
        {
            // While idle, a key equal to the first key of a sequence starts it with the next
            // expected position 1.
            for(int i = 0; i < 2; i++)
            {
                if(super.prevKey != keySequences[i][0])
                {
                    continue;
                }
                sequenceState = i;
                sequenceIndex = 1;
                break;
            }

        } else
        if(super.prevKey == keySequences[sequenceState][sequenceIndex])
        {
            sequenceIndex++;
            if(sequenceIndex >= keySequences[sequenceState].length)
            {
                if(sequenceState == 0)
                {
                    unlockAllLevels();
                } else
                if(sequenceState == 1)
                {
                    gameOver = true;
                }
                sequenceIndex = 0;
                sequenceState = 255;
            }
        } else
        {
            // A wrong key abandons the sequence without testing that key as a new start, so it has
            // to be pressed again.
            sequenceState = 255;
            sequenceIndex = 0;
        }
    }

    /**
     * Stops sound and marks the menu paused. A running game with a nonzero phase is paused itself;
     * otherwise a splash frame is scheduled and the current state queued to be re-entered.
     */
    public void hideNotify()
    {
        super.soundPlayer.stop();
        if(activeGame != null)
        {
            if(activeGame.phase != '\0')
            {
                activeGame.pause();
            } else
            {
                pendingTransition = true;
                nextState = state;
            }
        }
        paused = true;
    }

    /**
     * Clearing paused lets the intro timer run again and stops drawContent calling hideNotify
     * every frame.
     */
    public void showNotify()
    {
        paused = false;
    }
    public final int columnCount;
    public int sequenceIndex;
    /**
     * Index of the sequence being typed, or 255 while none is in progress; sequenceIndex is the
     * position of the next expected key.
     */
    public int sequenceState;
    public final int keySequences[][];
}
