/*
 * Runs a fixed 128 by 128 full-screen game canvas whose thread requests a repaint about every 92
 * ms. Each paint moves last frame's key into prevKey and prevAction, calls the drawContent hook,
 * draws the soft-key bar and latches the held-key bitmask. Resources come from one packed file
 * that begins with a table of little-endian offsets, and loadEntry, loadString and getSprite all
 * index that table. Sprites are cached per index, and shared images are reference-counted until
 * released. The class also keeps a byte buffer that is read from and written to the first record
 * of a record store, and a tile map that drawMap renders.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses draw by overriding drawContent, which runs inside paint while graphics is set; start
 * and stop control the repaint thread.
 */
public abstract class GameScreen extends GameCanvas implements Runnable
{
    /**
     * The run loop keeps going only while this field still refers to the running thread, so
     * replacing it or setting it to null ends the old loop at its next check.
     */
    private volatile Thread thread;
    protected CMIDlet midlet;
    public int width;
    public int height;
    public int clipX;
    public int clipY;
    public int clipRight;
    public int clipBottom;
    public int clipWidth;
    public int clipHeight;
    public Graphics graphics;
    public int frameCount;
    public Settings soundPlayer;
    /**
     * Parallel arrays, one length per file, that the constructor passes to Settings.
     */
    String[] soundFiles;
    int[] soundLengths;
    /**
     * The whole packed resource file; entry i starts at the little-endian offset stored at byte
     * 2*i.
     */
    private byte[] resourceData;
    /**
     * Shared images indexed by png index, with a count of cached sprites using each; an image is
     * dropped when its count reaches zero.
     */
    private Image[] images;
    private int[] imageRefCounts;
    /**
     * Sprite cache indexed by the bank-resolved index, filled lazily by getSprite.
     */
    private Sprite[] sprites;
    /**
     * Added to any index that has bit 0x1000 set, so that bank-relative ids resolve to absolute
     * entries.
     */
    private int bankOffset;
    /**
     * Flag byte of the entry most recently read by loadEntry; loadString checks it after its call.
     */
    private int recordFlags;
    /**
     * Both tables are indexed by -fontId - 1, so only font ids -1 and -2 are stored.
     */
    private Font[] fonts;
    private int[] fontColors;
    /**
     * Key code and action from presses since the start of the current paint; advanceInput moves
     * them into prevKey and prevAction.
     */
    private int pendingKey;
    private int pendingAction;
    /**
     * Bits of every key seen down since the last latch, so a press released between two frames is
     * still reported once.
     */
    private int heldKeys;
    /**
     * Live bitmask of the keys currently held, set by keyPressed and cleared by keyReleased.
     */
    private int keyState;
    /**
     * Makes latchKeyState act only once per frame; advanceInput clears it at the start of each
     * paint.
     */
    private boolean inputLatched;
    private int prevKeyState;
    public boolean keyIdle;
    public int prevKey;
    public int currentKey;
    public int prevAction;
    public int action;
    public int barY;
    private String leftText;
    private String rightText;
    private boolean barVisible;
    private int barColor;
    private boolean barOverlay;
    /**
     * Set on each paint from whether a label exists, and cleared by the first matching press so
     * that a soft key fires once per frame.
     */
    private boolean hasLeftKey;
    private boolean hasRightKey;
    /**
     * Save-data buffer and its cursor, shared by the write, read and record-store methods.
     */
    private byte[] recordBuffer;
    private int recordPos;
    private int dataLength;
    private byte[] dataBytes;
    private int stepCount;
    private int subStep;
    private int dataPos;
    public final boolean ready;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * getTile returns topTile for rows above the map and outOfBoundsTile for columns outside the
     * map or rows below it.
     */
    public byte topTile;
    public byte outOfBoundsTile;
    public Sprite tileSet;
    /**
     * Tile bytes in row-major order, mapCols per row.
     */
    private byte[] mapData;

    public GameScreen(final CMIDlet midlet) {
        // Passing false keeps keyPressed and keyReleased events flowing to this canvas.
        super(false);
        this.thread = null;
        this.soundPlayer = null;
        this.soundFiles = new String[] { "/win.mid", "/jump.mid", "/explosion.mid", "/bang_deploy.mid" };
        this.soundLengths = new int[] { 163, 109, 251, 60 };
        this.ready = true;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        try {
            // If Settings fails, the exception is printed and soundPlayer stays null.
            this.soundPlayer = new Settings(this.soundFiles, this.soundLengths);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The logical screen is 128 by 128 whatever the real canvas size, and the clip starts out
        // covering all of it.
        this.clipRight = (this.clipWidth = (this.width = 128));
        this.clipBottom = (this.clipHeight = (this.height = 128));
        // The fonts table must exist before loadFont fills the two font slots.
        this.initTables();
        this.initFonts();
        this.loadFont(-1);
        this.loadFont(-2);
        this.initLayout();
        this.resetInput();
    }
    
    /**
     * Each call makes a new thread; swapping the field makes any earlier thread leave its loop.
     */
    public synchronized void start() {
        (this.thread = new Thread(this)).start();
    }
    
    /**
     * Does not interrupt; the loop ends after its current wait once it sees the field changed.
     */
    public synchronized void stop() {
        this.thread = null;
    }
    
    /**
     * Paces frames to about 92 ms. For example, if the repaint request took 30 ms, the thread
     * waits 62 ms. If it took 92 ms or more, it only yields. An InterruptedException ends the
     * loop.
     */
    public final void run() {
        try {
            final Thread currentThread = Thread.currentThread();
            while (currentThread == this.thread) {
                final long milliseconds = System.currentTimeMillis();
                this.repaint(0, 0, this.width, this.height);
                final long timeDelta = System.currentTimeMillis() - milliseconds;
                if (timeDelta >= 92L) {
                    Thread.yield();
                }
                else {
                    synchronized (this) {
                        this.wait(92L - timeDelta);
                    }
                }
            }
        }
        catch (InterruptedException ex) {}
    }
    
    /**
     * The order matters. Input is advanced before content so drawContent sees the previous frame's
     * key. The soft keys are drawn after content so the bar sits on top and the soft-key flags are
     * refreshed. The latch comes last so held keys are sampled once per frame.
     */
    public final void paint(final Graphics graphics) {
        this.graphics = graphics;
        this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        this.advanceInput();
        this.drawContent();
        this.drawSoftKeys();
        this.pollInput();
        ++this.frameCount;
        // graphics is valid only during paint, so the drawing helpers must be called from
        // drawContent.
        this.graphics = null;
    }
    
    private final InputStream openResource(final String name) {
        return this.getClass().getResourceAsStream(name);
    }
    
    /**
     * Stores the rectangle plus its right and bottom edges, which the alignment helpers use for
     * centring, and applies it at once to graphics.
     */
    public void setViewport(final int x, final int y, final int width, final int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
        this.clipRight = x + width;
        this.clipBottom = y + height;
        this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }
    
    /**
     * Restores the stored clip on graphics after other drawing may have changed it.
     */
    public void applyClip() {
        this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }
    
    protected void drawContent() {
    }
    
    public void hideNotify() {
    }
    
    public void showNotify() {
    }
    
    private final byte[] readResource(final String name) {
        byte[] byteData = null;
        try {
            // first pass only measures the resource size
            final InputStream stream = this.openResource(name);
            // The number of bytes skip reports is used as the resource size; the stream is then
            // reopened to read from the start.
            int byteCount = (int)stream.skip(Integer.MAX_VALUE);
            stream.close();
            final InputStream stream2 = this.openResource(name);
            byteData = new byte[byteCount];
            // Loops because read may return fewer bytes than asked.
            for (int readCount, offset = 0; offset < byteCount; offset += readCount) {
                readCount = stream2.read(byteData, offset, byteCount - offset);
            }
            stream2.close();
        }
        catch (IOException e) {
            System.out.println(e);
        }
        return byteData;
    }
    
    private final Image loadImage(final String name, final boolean hasMask) {
        Image image = null;
        try {
            // On IOException this prints the error and returns null.
            image = Image.createImage(name);
        }
        catch (IOException e) {
            System.out.println(e);
        }
        return image;
    }
    
    private final int readByte(final int offset) {
        return this.resourceData[offset] & 0xFF;
    }
    
    private final int readShort(final int offset) {
        // Little-endian: the bytes 0x34, 0x12 give 0x1234.
        return (this.resourceData[offset] & 0xFF) | (this.resourceData[offset + 1] & 0xFF) << 8;
    }
    
    private final void initTables() {
        this.resourceData = this.readResource("/resource.bin");
        this.images = new Image[2];
        this.imageRefCounts = new int[2];
        this.sprites = new Sprite[27];
    }
    
    public final void setBank(final int offset) {
        this.bankOffset = offset;
    }
    
    public final int getBank() {
        return this.bankOffset;
    }
    
    public final byte[] loadEntry(int index) {
        // Bank-relative id: with bankOffset 10, index 0x1003 becomes 10 + 3 = 13.
        if ((index & 0x1000) != 0x0) {
            index += this.bankOffset - 4096;
        }
        // the resource file starts with a table of little-endian entry offsets
        int offset = this.readShort(index * 2);
        final int nextOffset = this.readShort((index + 1) * 2);
        // The first byte of each entry is its flag byte, so the payload size is the next entry's
        // offset minus this offset minus one.
        this.recordFlags = this.readByte(offset++);
        int size = nextOffset - offset;
        // Flag bit 2 marks an entry with no data, so null is returned.
        if ((this.recordFlags & 0x2) != 0x0) {
            return null;
        }
        // With flag bit 1 clear, the payload is copied out of the packed file; size is reused as
        // the copy index.
        if ((this.recordFlags & 0x1) == 0x0) {
            final byte[] buffer = new byte[size];
            for (size = 0; size < buffer.length; ++size) {
                buffer[size] = this.resourceData[offset + size];
            }
            return buffer;
        }
        // entry is stored in its own file named after the octal digits of the index
        return this.readResource(new StringBuffer().append("/r").append(index >> 9 & 0x7).append(index >> 6 & 0x7).append(index >> 3 & 0x7).append(index >> 0 & 0x7).append(".bin").toString());
    }
    
    public final String loadString(int entryIndex) {
        int stringIndex = -1;
        // Ids from 8192 up carry a string number in bits 13 and above. For example, 0x4005 gives
        // (2 - 1) = string 1 of entry 5.
        if (entryIndex >= 8192) {
            stringIndex = (entryIndex >> 13) - 1;
            entryIndex &= 0x1FFF;
        }
        final byte[] buffer = this.loadEntry(entryIndex);
        if (buffer == null) {
            return null;
        }
        byte[] bytes;
        if (stringIndex >= 0) {
            // Inside the entry, a table of little-endian offsets relative to the entry start marks
            // each string; string i spans offset[i] up to offset[i+1].
            final int offset = (buffer[stringIndex * 2 + 0] & 0xFF) | (buffer[stringIndex * 2 + 1] & 0xFF) << 8;
            final int nextOffset = (buffer[stringIndex * 2 + 2] & 0xFF) | (buffer[stringIndex * 2 + 3] & 0xFF) << 8;
            bytes = new byte[nextOffset - offset];
            for (int i = offset; i < nextOffset; ++i) {
                bytes[i - offset] = buffer[i];
            }
        }
        else {
            bytes = buffer;
        }
        String result = null;
        if ((this.recordFlags & 0x4) == 0x0 && (this.recordFlags & 0x8) == 0x0) {
            // Uses the platform default encoding.
            result = new String(bytes);
        }
        // Character U+0092 is turned into a plain apostrophe.
        return result.replace('\u0092', '\'');
    }
    
    public final Sprite getSprite(int index) {
        // Resolves bank-relative ids the same way loadEntry does, so the same ids address both
        // entries and sprites.
        if ((index & 0x1000) != 0x0) {
            index += this.bankOffset - 4096;
        }
        if (this.sprites[index] == null) {
            int offset = this.readShort(index * 2);
            final int flags = this.readByte(offset++);
            // Flag bit 7 marks an alias. The target sprite is returned and cached under its own
            // index, not under the alias index.
            if (flags >> 7 != 0) {
                // alias entry pointing to another sprite
                final int refIndex = this.readShort(offset);
                // A target of 65535 means the alias points nowhere.
                if (refIndex == 65535) {
                    return null;
                }
                return this.getSprite(refIndex);
            }
            else {
                Image newImage = null;
                final int x = this.readByte(offset++);
                final int y = this.readByte(offset++);
                // For example, flags 0x45 give flipH false, hasMask true, type 1, depth 0 and
                // external true. x and y are the two bytes that follow the flags.
                final boolean flipH = (flags >> 0 & 0x1) == 0x0;
                final boolean hasMask = (flags >> 1 & 0x1) == 0x0;
                final int type = flags >> 2 & 0x3;
                final int depth = flags >> 4 & 0x3;
                final boolean external = (flags >> 6 & 0x1) != 0x0;
                Sprite sprite;
                if (!external) {
                    // A non-external sprite uses a whole image file named from the octal digits of
                    // its index, and takes the image's full size.
                    final Image img = this.loadImage(new StringBuffer().append("/r").append(index >> 9 & 0x7).append(index >> 6 & 0x7).append(index >> 3 & 0x7).append(index >> 0 & 0x7).append(".png").toString(), hasMask);
                    sprite = new Sprite(this, img.getWidth(), img.getHeight(), x, y, type, depth, img, 0, 0, hasMask, index, -1, flipH);
                }
                else {
                    // region of a shared image, reference counted per image
                    int pngIndex = this.readByte(offset++);
                    // The source rectangle in the shared image is four little-endian shorts: x, y,
                    // width and height.
                    final int srcX = this.readShort(offset);
                    offset += 2;
                    final int srcY = this.readShort(offset);
                    offset += 2;
                    final int w = this.readShort(offset);
                    offset += 2;
                    final int h = this.readShort(offset);
                    offset += 2;
                    Image image = this.images[pngIndex];
                    // The image is loaded only if no live sprite already holds it.
                    if (image == null) {
                        image = this.loadImage(new StringBuffer().append("/c").append(pngIndex >> 9 & 0x7).append(pngIndex >> 6 & 0x7).append(pngIndex >> 3 & 0x7).append(pngIndex >> 0 & 0x7).append(".png").toString(), hasMask);
                    }
                    sprite = new Sprite(this, w, h, x, y, type, depth, image, srcX, srcY, hasMask, index, pngIndex, flipH);
                    // The shared image is kept and counted only when the built sprite reports an
                    // image index other than -1.
                    if (sprite.imageIndex != -1) {
                        this.images[pngIndex] = image;
                        ++this.imageRefCounts[pngIndex];
                    }
                }
                this.sprites[index] = sprite;
            }
        }
        return this.sprites[index];
    }
    
    /**
     * Takes a resolved cache index. It always returns null, so callers can clear a field with
     * field = releaseSpriteAt(...).
     */
    public final Sprite releaseSpriteAt(final int spriteIdx) {
        if (this.sprites[spriteIdx] != null) {
            final int imageIdx = this.sprites[spriteIdx].imageIndex;
            if (imageIdx != -1) {
                // When the last sprite using a shared image is released, the image is dropped, and
                // the next getSprite reloads it from its file.
                if (--this.imageRefCounts[imageIdx] == 0) {
                    this.images[imageIdx] = null;
                }
            }
            this.sprites[spriteIdx] = null;
        }
        return null;
    }
    
    public final Sprite releaseSprite(final Sprite s) {
        if (s != null) {
            // Uses the sprite's stored index, which is the resolved index it was cached under.
            this.releaseSpriteAt(s.index);
        }
        return null;
    }
    
    public final void releaseAll() {
        for (int i = 0; i < this.sprites.length; ++i) {
            this.releaseSpriteAt(i);
        }
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
    }
    
    public final void initFonts() {
        this.fonts = new Font[2];
        this.fontColors = new int[2];
    }
    
    /**
     * Only negative ids load, and only once per slot. The font and colour are taken from MainMenu
     * after applyFont runs.
     */
    public final void loadFont(final int fontId) {
        if (fontId < 0 && this.fonts[-fontId - 1] == null) {
            MainMenu.applyFont(fontId);
            this.fonts[-fontId - 1] = MainMenu.font;
            this.fontColors[-fontId - 1] = MainMenu.fontColor;
        }
    }
    
    public final int measureText(final int fontId, final String s) {
        if (fontId < 0) {
            // Non-negative ids have no font and measure as width 0.
            return this.fonts[-fontId - 1].stringWidth(s);
        }
        return 0;
    }
    
    public final int getLineHeight(final int fontId) {
        // Every font id gets the same 16-pixel line height; the bar position and the text layout
        // depend on it.
        return 16;
    }
    
    public final void drawText(final String s, final int x, final int y, final int anchor, final int fontId) {
        this.drawCharArray(s.toCharArray(), x, y, anchor, fontId);
    }
    
    /**
     * Draws a filled, outlined box centred on x, y that holds the text split at newlines, with
     * each line centred horizontally in the box.
     */
    public final void drawBoxedText(final String text, final int x, final int y, final int fontId, final int bgColor, final int borderColor) {
        final int offsetX = 2;
        final int height = this.getLineHeight(fontId);
        int lineIdx = 0;
        final int offsetY = 2;
        int totalHeight = 0;
        int maxWidth = 0;
        int numLines = 0;
        // Counts the lines first so the buffer array has exactly one slot per line.
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                ++numLines;
            }
        }
        ++numLines;
        final StringBuffer[] buf = new StringBuffer[numLines];
        lineIdx = 0;
        buf[lineIdx] = new StringBuffer("");
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                if (++lineIdx >= buf.length) {
                    break;
                }
                buf[lineIdx] = new StringBuffer("");
            }
            else {
                buf[lineIdx].append(text.charAt(i));
            }
        }
        int maxLineIdx = 0;
        for (int i = 0; i < buf.length; ++i) {
            // Uses >= so that, among equally wide lines, the last one is taken as the widest.
            if (this.measureText(fontId, buf[i].toString()) >= this.measureText(fontId, buf[maxLineIdx].toString())) {
                maxLineIdx = i;
            }
        }
        maxWidth = this.measureText(fontId, buf[maxLineIdx].toString());
        totalHeight = buf.length;
        final int left = x - (maxWidth >> 1);
        // Three lines of 16 px give a box top of y - 24 and a box height of 48.
        final int top = y - (height * buf.length >> 1);
        this.applyClip();
        this.graphics.setColor(bgColor);
        this.graphics.fillRect(left - offsetX, top - offsetY + 2, maxWidth + (offsetX << 1), height * buf.length);
        this.graphics.setColor(borderColor);
        this.graphics.drawRect(left - offsetX, top - offsetY + 2, maxWidth + (offsetX << 1), height * buf.length);
        int tempX = left + (maxWidth >> 1);
        int centeredX = 0;
        int adjustedY = y;
        for (int i = 0; i < buf.length; ++i) {
            tempX = left + (maxWidth >> 1);
            centeredX = tempX - (this.measureText(fontId, buf[i].toString()) >> 1);
            // lines are spread around the vertical center y in 8.8 fixed point
            adjustedY = y + ((height << 8) * ((i << 8) - (totalHeight << 8 >> 1)) >> 16);
            // Alignment is off here, so the computed coordinates are used as the top-left corner.
            this.drawTextAligned(buf[i].toString(), fontId, false, centeredX + (offsetX >> 1), false, adjustedY + offsetY + 2);
        }
    }
    
    public final void drawCharArray(final char[] charArray, final int x, final int y, final int anchor, final int fontId) {
        // Only negative font ids draw anything; the stored clip is reapplied and the slot's colour
        // and font are set first.
        if (fontId < 0) {
            this.applyClip();
            this.graphics.setColor(this.fontColors[-fontId - 1]);
            this.graphics.setFont(this.fonts[-fontId - 1]);
            this.graphics.drawChars(charArray, 0, charArray.length, x, y, anchor);
        }
    }
    
    public final void onTick(final int value) {
    }
    
    public final void onEvent(final int value) {
    }
    
    public final void onLoad() {
    }
    
    public final void onPause(final int value) {
    }
    
    /**
     * prevKey and prevAction hold what was pressed during the frame just ended, or 0 if nothing
     * was pressed. Clearing inputLatched lets this frame latch once.
     */
    private final void advanceInput() {
        this.prevKey = this.pendingKey;
        this.pendingKey = 0;
        this.prevAction = this.pendingAction;
        this.pendingAction = 0;
        this.inputLatched = false;
    }
    
    private final void pollInput() {
        this.latchKeyState();
    }
    
    protected final void keyPressed(final int n) {
        this.keyIdle = false;
        this.pendingKey = n;
        this.currentKey = n;
        boolean matched = true;
        // Keys 2, 8, 4, 6 and 5 set a direction or fire bit and an action. The other digits only
        // set bits, and 0 and 3 share bit 0x80.
        switch (n) {
            case KEY_NUM2:
                this.keyState |= 0x1;
                this.pendingAction = -10;
                break;
            case KEY_NUM8:
                this.keyState |= 0x2;
                this.pendingAction = -11;
                break;
            case KEY_NUM4:
                this.keyState |= 0x4;
                this.pendingAction = -12;
                break;
            case KEY_NUM6:
                this.keyState |= 0x8;
                this.pendingAction = -13;
                break;
            case KEY_NUM5:
                this.keyState |= 0x10;
                this.pendingAction = -22;
                break;
            case KEY_NUM1:
                this.keyState |= 0x20;
                break;
            case KEY_NUM0:
                this.keyState |= 0x80;
                break;
            case KEY_NUM3:
                this.keyState |= 0x80;
                break;
            case KEY_NUM7:
                this.keyState |= 0x40;
                break;
            case KEY_NUM9:
                this.keyState |= 0x100;
                break;
            // Codes -6 and -7 give actions 10 and 11 only while the matching label was drawn in
            // the last paint, and only once before the next paint.
            case -6:
                if (this.hasLeftKey) {
                    this.pendingAction = 10;
                    this.hasLeftKey = false;
                    break;
                }
                break;
            case -7:
                if (this.hasRightKey) {
                    this.pendingAction = 11;
                    this.hasRightKey = false;
                    break;
                }
                break;
            default:
                matched = false;
                break;
        }
        // Codes that are not listed above fall back to the device's game-action mapping. Games A
        // to D set an action but no bit.
        if (!matched) {
            switch (this.getGameAction(n)) {
                case UP:
                    this.keyState |= 0x1;
                    this.pendingAction = -10;
                    break;
                case DOWN:
                    this.keyState |= 0x2;
                    this.pendingAction = -11;
                    break;
                case LEFT:
                    this.keyState |= 0x4;
                    this.pendingAction = -12;
                    break;
                case RIGHT:
                    this.keyState |= 0x8;
                    this.pendingAction = -13;
                    break;
                case FIRE:
                    this.keyState |= 0x10;
                    this.pendingAction = -22;
                    break;
                case GAME_A:
                    this.pendingAction = 6;
                    break;
                case GAME_D:
                    this.pendingAction = 9;
                    break;
                case GAME_B:
                    this.pendingAction = 7;
                    break;
                case GAME_C:
                    this.pendingAction = 8;
                    break;
            }
        }
        // OR-ing into heldKeys keeps a short tap visible to the next latch even if it is released
        // first.
        this.heldKeys |= this.keyState;
        // A key with no mapping leaves pendingAction as it already was in this frame.
        this.action = this.pendingAction;
    }
    
    /**
     * Clears the bit the matching press set. Because 0 and 3 share bit 0x80, releasing either one
     * clears it.
     */
    protected final void keyReleased(final int n) {
        this.keyIdle = true;
        this.currentKey = 0;
        this.action = 0;
        boolean matched = true;
        switch (n) {
            case KEY_NUM2:
                this.keyState &= 0xFFFFFFFE;
                break;
            case KEY_NUM8:
                this.keyState &= 0xFFFFFFFD;
                break;
            case KEY_NUM4:
                this.keyState &= 0xFFFFFFFB;
                break;
            case KEY_NUM6:
                this.keyState &= 0xFFFFFFF7;
                break;
            case KEY_NUM5:
                this.keyState &= 0xFFFFFFEF;
                break;
            case KEY_NUM1:
                this.keyState &= 0xFFFFFFDF;
                break;
            case KEY_NUM0:
                this.keyState &= 0xFFFFFF7F;
                break;
            case KEY_NUM3:
                this.keyState &= 0xFFFFFF7F;
                break;
            case KEY_NUM7:
                this.keyState &= 0xFFFFFFBF;
                break;
            case KEY_NUM9:
                this.keyState &= 0xFFFFFEFF;
                break;
            default:
                matched = false;
                break;
        }
        if (!matched) {
            switch (this.getGameAction(n)) {
                case UP:
                    this.keyState &= 0xFFFFFFFE;
                    break;
                case DOWN:
                    this.keyState &= 0xFFFFFFFD;
                    break;
                case LEFT:
                    this.keyState &= 0xFFFFFFFB;
                    break;
                case RIGHT:
                    this.keyState &= 0xFFFFFFF7;
                    break;
                case FIRE:
                    this.keyState &= 0xFFFFFFEF;
                    break;
            }
        }
    }
    
    protected void pointerReleased(final int x, final int y) {
    }
    
    public final void resetInput() {
        this.prevKey = 0;
        this.currentKey = 0;
        this.heldKeys = 0;
        this.pendingKey = 0;
        this.keyState = 0;
        this.inputLatched = false;
        this.prevKeyState = 0;
        this.keyIdle = true;
    }
    
    /**
     * Returns the keys seen since the last latch. For example, if 2 is pressed and released before
     * the frame ends, keyState is 0 but heldKeys is 0x1. The latch returns 0x1, and the next frame
     * returns 0. Repeated calls in one frame return the same value.
     */
    public final int latchKeyState() {
        if (!this.inputLatched) {
            this.prevKeyState = this.heldKeys;
            this.heldKeys = this.keyState;
            this.inputLatched = true;
        }
        return this.prevKeyState;
    }
    
    private final void initLayout() {
        this.computeBarY();
    }
    
    private final void computeBarY() {
        final int hudH = this.getLineHeight(-2);
        // 128 - 16 = 112.
        this.barY = this.height - hudH;
    }
    
    /**
     * A null label means no soft key on that side. Colour -1 skips the bar fill, and overlay true
     * leaves the bar undrawn.
     */
    public final void setSoftKeys(final String left, final String right, final boolean barOn, final int barColor, final boolean overlay) {
        this.leftText = left;
        this.rightText = right;
        this.barVisible = barOn;
        this.barColor = barColor;
        this.barOverlay = overlay;
    }
    
    private final void drawSoftKeys() {
        // The flags are set before the early return, so soft keys still respond when the bar is
        // hidden or overlaid.
        this.hasLeftKey = (this.leftText != null);
        this.hasRightKey = (this.rightText != null);
        if (!this.barVisible || this.barOverlay) {
            return;
        }
        // The current clip is saved so the bar can draw over the full screen and the subclass's
        // clip is put back afterwards.
        final int savedCx = this.clipX;
        final int savedCy = this.clipY;
        final int savedW = this.clipWidth;
        final int savedH = this.clipHeight;
        this.setViewport(0, 0, this.width, this.height);
        if (this.barColor != -1) {
            this.graphics.setColor(this.barColor);
            // With barY 112, the fill starts at 117 and runs 16 px, and the full-screen clip cuts
            // it off at 128.
            this.graphics.fillRect(0, this.barY + 5, this.width, this.height - this.barY);
        }
        final int margin = 1;
        if (this.leftText != null) {
            this.drawText(this.leftText, margin, this.barY + 6, Graphics.TOP | Graphics.LEFT, -2);
        }
        if (this.rightText != null) {
            // Right-aligns the label one pixel in from the screen edge.
            this.drawText(this.rightText, this.width - this.measureText(-2, this.rightText) - margin, this.barY + 6, Graphics.TOP | Graphics.LEFT, -2);
        }
        this.setViewport(savedCx, savedCy, savedW, savedH);
    }
    
    public final void writeByte(final int v) {
        // The buffer must come from startWrite or loadRecords, and startWrite gives only 128
        // bytes.
        this.recordBuffer[this.recordPos++] = (byte)v;
    }
    
    public final void writeBool(final boolean v) {
        this.writeByte(v ? 1 : 0);
    }
    
    public final int readUnsignedByte() {
        final byte b = this.recordBuffer[this.recordPos++];
        // Maps the signed byte back to 0-255; for example, -1 reads as 255.
        return (b >= 0) ? b : (b + 256);
    }
    
    public final boolean readBool() {
        // Only the value 1 counts as true.
        return this.readUnsignedByte() == 1;
    }
    
    private final int firstRecordId(final RecordStore rs) {
        RecordEnumeration re = null;
        try {
            re = rs.enumerateRecords(null, null, false);
            // Returns the first id in unordered, unfiltered enumeration. An empty store throws
            // from nextRecordId, which gives -1.
            return re.nextRecordId();
        }
        catch (RecordStoreException e) {
            return -1;
        }
        finally {
            // The enumeration is released whether or not a record was found.
            if (re != null) {
                re.destroy();
            }
        }
    }
    
    private final void closeStore(final RecordStore rs) {
        // Closes a store left open by a failed load or save; a store that never opened is null.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException e) {}
    }
    
    public final boolean loadRecords(final String name) {
        RecordStore rs = null;
        try {
            // A missing store is not created, so the method returns false.
            rs = RecordStore.openRecordStore(name, false);
            this.recordBuffer = rs.getRecord(this.firstRecordId(rs));
            rs.closeRecordStore();
            // Resets the cursor so the caller reads from the start of the record.
            this.recordPos = 0;
            return true;
        }
        catch (RecordStoreException e) {
            // A store that opened but holds no record is closed here.
            this.closeStore(rs);
            return false;
        }
    }
    
    public final void clearBuffer() {
        this.recordBuffer = null;
        this.recordPos = 0;
    }
    
    public final void startWrite() {
        // Fresh 128-byte buffer; each following write advances the cursor.
        this.recordBuffer = new byte[128];
        this.recordPos = 0;
    }
    
    public final void saveRecords(final String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // The store keeps one record: the first save adds it and later saves overwrite it.
            // Only the bytes written so far are stored.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(this.recordBuffer, 0, this.recordPos);
            }
            else {
                rs.setRecord(this.firstRecordId(rs), this.recordBuffer, 0, this.recordPos);
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            this.closeStore(rs);
        }
        // The buffer is dropped even when the save failed.
        this.recordBuffer = null;
        this.recordPos = 0;
    }
    
    /**
     * With alignment on, 0 means centre in the clip and any other value is taken as the text's
     * centre. For example, a clip of 0 to 128 with width 40 gives x 44. A centre of exactly 0
     * cannot be asked for.
     */
    public final void drawTextAligned(final String text, final int fontId, final boolean useAlignX, int alignX, final boolean useAlignY, int alignY) {
        if (useAlignX) {
            final int textWidth = this.measureText(fontId, text);
            if (alignX == 0) {
                alignX = this.clipX + (this.clipRight - this.clipX - textWidth) / 2;
            }
            else {
                alignX -= textWidth / 2;
            }
        }
        if (useAlignY) {
            final int lineHeight = this.getLineHeight(fontId);
            if (alignY == 0) {
                alignY = this.clipY + (this.clipBottom - this.clipY - lineHeight) / 2;
            }
            else {
                alignY -= lineHeight / 2;
            }
        }
        this.drawCharArray(text.toCharArray(), alignX, alignY, Graphics.TOP | Graphics.LEFT, fontId);
    }
    
    /**
     * Uses the same alignment rules as drawTextAligned, applied to the sprite's width and height.
     */
    public final void drawSpriteAligned(final Sprite sprite, final int frameIndex, final int hFlip, final boolean useAlignX, int alignX, final boolean useAlignY, int alignY) {
        if (useAlignX) {
            if (alignX == 0) {
                alignX = this.clipX + (this.clipRight - this.clipX - sprite.width) / 2;
            }
            else {
                alignX -= sprite.width / 2;
            }
        }
        if (useAlignY) {
            if (alignY == 0) {
                alignY = this.clipY + (this.clipBottom - this.clipY - sprite.height) / 2;
            }
            else {
                alignY -= sprite.height / 2;
            }
        }
        sprite.drawAt(alignX, alignY, frameIndex, hFlip);
    }
    
    /**
     * Splits at newlines and replaces each '%' with the next argument. For example, "Score
     * %\nLevel %" with {"5","2"} gives {"Score 5","Level 2"}. A '%' beyond the last argument is
     * dropped, and with null args '%' is kept.
     */
    public final String[] formatLines(final StringBuffer source, final String[] args) {
        int num = 0;
        int argNum = 0;
        for (int i = 0; i < source.length(); ++i) {
            if (source.charAt(i) == '\n') {
                ++num;
            }
        }
        ++num;
        final String[] lines = new String[num];
        StringBuffer buf = new StringBuffer();
        num = 0;
        argNum = 0;
        for (int i = 0; i < source.length(); ++i) {
            if (args != null && source.charAt(i) == '%') {
                if (argNum < args.length) {
                    buf.append(args[argNum++]);
                }
            }
            else if (source.charAt(i) == '\n') {
                lines[num] = buf.toString();
                buf = new StringBuffer();
                ++num;
            }
            else {
                buf.append(source.charAt(i));
            }
        }
        lines[num] = buf.toString();
        return lines;
    }
    
    public final String[] loadStringArray(final int idx, final String[] args) {
        final String s = this.loadString(idx);
        // Works on the string's bytes in the platform encoding, so each byte becomes one char.
        final byte[] charArray = s.getBytes();
        int lines = 0;
        for (int a = 0; a < charArray.length; ++a) {
            if (charArray[a] == 10) {
                ++lines;
            }
        }
        ++lines;
        final String[] strings = new String[lines];
        final StringBuffer buf = new StringBuffer();
        int lineNo = 0;
        int argNo = 0;
        // The extra pass past the end acts as a final newline, so the last line is stored.
        for (int a = 0; a < charArray.length + 1; ++a) {
            int code = 10;
            if (a < charArray.length) {
                code = charArray[a];
            }
            if (code < 0) {
                code += 256;
            }
            // Bytes below 32 are left out of the text; only byte 10 splits lines.
            if (code >= 32 && code <= 256) {
                if (code == 37) {
                    buf.append(args[argNo++]);
                }
                else {
                    buf.append((char)code);
                }
            }
            if (code == 10) {
                strings[lineNo] = new String(buf);
                buf.setLength(0);
                ++lineNo;
            }
        }
        return strings;
    }
    
    /**
     * Resets the entry-reading cursor and counters and loads the entry bytes; the entry must not
     * be empty of data, because its length is read.
     */
    public void selectEntry(final int index) {
        this.stepCount = 0;
        this.subStep = 0;
        this.dataBytes = this.loadEntry(index);
        this.dataPos = 0;
        this.dataLength = this.dataBytes.length;
    }
    
    /**
     * The tile image is a vertical strip of 16-px rows. The clip is limited to one cell, and the
     * image is shifted up by row * 16, so row 3 is drawn at dy - 48. The clip is reset to the full
     * screen, not to its earlier value.
     */
    public void drawTile(final int dx, final int dy, final int row) {
        this.applyClip();
        this.setViewport(dx, dy, this.tileSet.width, this.tileSet.height);
        this.graphics.drawImage(this.tileSet.image, dx, dy - (row << 4), 0);
        this.setViewport(0, 0, this.width, this.height);
    }
    
    public byte getTile(final int col, final int row) {
        // The column is checked first, so a cell that is both left of the map and above it gives
        // outOfBoundsTile.
        if (col < 0 || col >= this.mapCols || row >= this.mapRows) {
            return this.outOfBoundsTile;
        }
        if (row < 0) {
            return this.topTile;
        }
        return this.mapData[row * this.mapCols + col];
    }
    
    public void setTile(final int col, final int row, final byte value) {
        this.mapData[row * this.mapCols + col] = value;
    }
    
    public byte[] loadMap(final int mapRecord, final int tileSrc) {
        // The tile sprite must be loaded first, because its size sets the tile width and height.
        this.tileSet = this.getSprite(tileSrc);
        // Also leaves the same entry selected for reading through the data cursor.
        this.selectEntry(mapRecord);
        final byte[] entry = this.loadEntry(mapRecord);
        // Bytes 1 and 2 give the map size in 16-px units. For example, 20 and 8 with 16x16 tiles
        // give 320 by 128 px, 20 columns, 8 rows and 160 tile bytes.
        this.mapPixelWidth = entry[1] * 16;
        this.mapPixelHeight = entry[2] * 16;
        this.tileWidth = this.tileSet.width;
        this.tileHeight = this.tileSet.height;
        this.mapCols = this.mapPixelWidth / this.tileWidth;
        this.mapRows = this.mapPixelHeight / this.tileHeight;
        this.mapData = new byte[entry[1] * entry[2]];
        // tile bytes follow a 44-byte header
        for (int a = 0; a < this.mapData.length; ++a) {
            this.mapData[a] = entry[a + 44];
        }
        return entry;
    }
    
    public void unloadMap() {
        // releaseSpriteAt returns null, so this also clears tileSet.
        this.tileSet = this.releaseSpriteAt(this.tileSet.index);
        this.mapData = null;
    }
    
    public void drawMap(final int posX, final int posY, final byte tileCount) {
        final int clipW = this.width;
        final int clipH = this.height;
        final int left = posX;
        final int top = posY;
        // With posX 40 and 16-px tiles, the screen covers pixels 40 to 167, which gives columns 2
        // to 10.
        final int right = left + clipW - 1;
        final int bottom = top + clipH - 1;
        int minX;
        int maxX;
        // For 16-px tiles a shift replaces the division; the results match for the non-negative
        // positions that are clamped below.
        if (this.tileWidth == 16) {
            minX = left >> 4;
            maxX = right >> 4;
        }
        else {
            minX = left / this.tileWidth;
            maxX = right / this.tileWidth;
        }
        int minY;
        int maxY;
        if (this.tileHeight == 16) {
            minY = top >> 4;
            maxY = bottom >> 4;
        }
        else {
            minY = top / this.tileHeight;
            maxY = bottom / this.tileHeight;
        }
        // The range is clamped so that only existing tiles are read when the view extends past the
        // map.
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxX >= this.mapCols) {
            maxX = this.mapCols - 1;
        }
        if (maxY >= this.mapRows) {
            maxY = this.mapRows - 1;
        }
        int dy = minY * this.tileHeight - posY;
        if (this.tileSet.type == 1) {
            // tiles are stacked vertically in one image; each row is clipped to its cell height
            int savedCx = this.clipX;
            int savedCy = this.clipY;
            int savedW = this.clipWidth;
            int savedH = this.clipHeight;
            final Image tileImage = this.tileSet.image;
            // The first band covers the screen from the top down to the first row's bottom edge,
            // so a partly scrolled-off first row is still clipped correctly.
            this.setViewport(0, 0, clipW, dy + this.tileHeight);
            for (int row = minY, tileIdx = 0; row <= maxY; ++row) {
                tileIdx = row * this.mapCols + minX;
                for (int col = minX, drawX = col * this.tileWidth - posX; col <= maxX; ++col, ++tileIdx, drawX += this.tileWidth) {
                    final byte tileId = this.mapData[tileIdx];
                    // Tile bytes from 128 upward read as negative, so they and ids above tileCount
                    // are skipped.
                    if (tileId >= 0 && tileId <= tileCount) {
                        this.graphics.drawImage(tileImage, drawX, dy - (tileId << 4), 0);
                    }
                }
                dy += this.tileHeight;
                // Later rows are clipped to their own band, and the last band is cut at the screen
                // bottom.
                if (dy + this.tileHeight < clipH) {
                    this.setViewport(0, dy, clipW, this.tileHeight);
                }
                else {
                    this.setViewport(0, dy, clipW, clipH - dy);
                }
            }
            this.setViewport(savedCx, savedCy, savedW, savedH);
        }
        else {
            // each tile byte packs a frame index and a sub-index split by the tile set depth
            int shift = 0;
            int tileIndex = 0;
            // Depth 2, 4 or 8 gives shift 1, 2 or 3 with mask 1, 3 or 7. Any other depth passes
            // the whole byte as the frame with sub-index 0.
            if (this.tileSet.depth == 2) {
                shift = 1;
                tileIndex = 1;
            }
            else if (this.tileSet.depth == 4) {
                shift = 2;
                tileIndex = 3;
            }
            else if (this.tileSet.depth == 8) {
                shift = 3;
                tileIndex = 7;
            }
            for (int row = minY, drawY = dy, tileIdx = 0; row <= maxY; ++row, drawY += this.tileHeight) {
                tileIdx = row * this.mapCols + minX;
                for (int col = minX, drawX = col * this.tileWidth - posX; col <= maxX; ++col, ++tileIdx, drawX += this.tileWidth) {
                    final byte tileId = this.mapData[tileIdx];
                    // At depth 4, tile byte 13 draws frame 3 with sub-index 1.
                    this.tileSet.drawAt(drawX, drawY, tileId >> shift, tileId & tileIndex);
                }
            }
        }
    }
}
