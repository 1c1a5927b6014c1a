/*
 * Launches the MIDlet once per JVM in MicroEmulator's headless host, with app properties taken
 * from the built jar's manifest, then stops the menu's own frame thread so each test advances the
 * game only by calling paint itself. A Phone wraps one MainMenu: press, choose and until feed keys
 * and paint frames into a shared 128 by 128 image, while get and set reach the menu's private
 * fields by reflection, searching up its superclasses. restart and fresh reuse the booted MIDlet
 * under a new MainMenu, and fresh first deletes the record store.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless inside MicroEmulator, as the phone would, and drives a MainMenu one
 * frame at a time: keys go in through keyPressed and keyReleased, frames are painted into an
 * image the size of the logical screen.
 */
public class Phone
{
    /**
     * Shared by every Phone and test in the JVM: boot launches the emulator only while this is
     * null, so later boots reuse the same MIDlet, Display and record store.
     */
    static CMIDlet midlet;
    static MainMenu started;
    final MainMenu menu;
    final Image screen = Image.createImage(128, 128);

    // Key codes: digits, and the left and right soft keys.
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The menu that CMIDlet started, with its frame thread stopped so the test paints it. */
    static Phone boot() throws Exception
    {
        if(midlet == null)
        {
            // App properties come from the built jar's manifest, handed on as a descriptor.
            File jad = new File("target/forts.jad");
            Writer out = new FileWriter(jad);
            for(Map.Entry<Object, Object> entry : new JarFile("target/forts.jar").getManifest().getMainAttributes().entrySet())
            {
                out.write(entry.getKey() + ": " + entry.getValue() + "\n");
            }
            out.close();
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "CMIDlet" });
            // The host's launcher comes first, and the MIDlet's screen a moment after the MIDlet.
            for(int i = 0; i < 200 && (midlet == null || Display.getDisplay(midlet).getCurrent() == null); i++)
            {
                Thread.sleep(50);
                if(MIDletBridge.getCurrentMIDlet() instanceof CMIDlet)
                {
                    midlet = (CMIDlet)MIDletBridge.getCurrentMIDlet();
                }
            }
            started = (MainMenu)Display.getDisplay(midlet).getCurrent();
            // startApp makes the menu current before it starts the frame thread: wait for the
            // thread, then stop it and let it end.
            Phone phone = new Phone(started);
            // Reads the menu's thread field by reflection, sleeping between reads, until it has
            // been set.
            while(phone.get("thread") == null)
            {
                Thread.sleep(10);
            }
            Thread frameThread = phone.get("thread");
            started.stop();
            frameThread.join();
            // The host may still hold paints the thread queued. It runs a serial call only after
            // them, so once that call has run the test alone paints the menu.
            CountDownLatch painted = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(painted::countDown);
            painted.await();
        }
        return new Phone(started);
    }

    /** A new start over the same record store, as after a restart. */
    static Phone restart() throws Exception
    {
        boot();
        return new Phone(new MainMenu(midlet));
    }

    /** A new start with nothing saved, already on the main menu in English. */
    static Phone fresh() throws Exception
    {
        boot();
        try
        {
            // Throws when there is no such store yet; the exception is ignored because either way
            // nothing is left saved.
            RecordStore.deleteRecordStore("rms_wormsforts");
        }
        catch(Exception e) { }
        Phone phone = new Phone(new MainMenu(midlet));
        // Both fields are set to 2 before the one frame is painted, so the new menu starts on the
        // screen that fresh promises.
        phone.set("state", 2);
        phone.set("nextState", 2);
        phone.frames(1);
        return phone;
    }

    Phone(MainMenu menu)
    {
        this.menu = menu;
    }

    void frames(int n)
    {
        for(int i = 0; i < n; i++)
        {
            // Each paint is one frame; with the frame thread stopped, this is the only way the
            // menu advances.
            menu.paint(screen.getGraphics());
        }
    }

    /** Paints frames until the condition holds, at most max of them. */
    void until(java.util.function.BooleanSupplier condition, int max)
    {
        // The condition is tested before each frame, so no frame is painted if it already holds;
        // if it is still false after max frames, the call throws with the current state.
        for(int i = 0; i < max && !condition.getAsBoolean(); i++)
        {
            frames(1);
        }
        if(!condition.getAsBoolean())
        {
            throw new AssertionError("not reached in " + max + " frames, state " + state());
        }
    }

    /** One press and release, then the frame that sees it and the frame that enters any new state. */
    void press(int... keys)
    {
        for(int key : keys)
        {
            // The release follows the press at once, so the key is not held across the frames that
            // follow.
            menu.keyPressed(key);
            menu.keyReleased(key);
            frames(2);
        }
    }

    /** Moves a menu's cursor to a row and selects it, then lets the screens in between pass. */
    void choose(int row)
    {
        // Steps the cursor one row per UP or DOWN press, reading selected after each one; going
        // from row 0 to row 2 takes two DOWN presses and four frames before SOFT_LEFT selects.
        while(this.<Integer>get("selected") > row)
        {
            press(UP);
        }
        while(this.<Integer>get("selected") < row)
        {
            press(DOWN);
        }
        press(SOFT_LEFT);
        frames(2);
    }

    int state()
    {
        return this.<Integer>get("state");
    }

    String[] items()
    {
        return get("items");
    }

    PlayScreen game()
    {
        return get("activeGame");
    }

    int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so colours compare as 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    boolean shows(int color)
    {
        // Scans the whole 128 by 128 image row by row and stops at the first matching pixel.
        for(int y = 0; y < 128; y++)
        {
            for(int x = 0; x < 128; x++)
            {
                if(pixel(x, y) == color)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name)
    {
        try
        {
            // The cast is unchecked, so a wrong T surfaces only where the caller uses the value;
            // any reflection failure becomes a RuntimeException.
            return (T)field(menu.getClass(), name).get(menu);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    void set(String name, Object value)
    {
        try
        {
            field(menu.getClass(), name).set(menu, value);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException
    {
        // Searches from the menu's runtime class up to Object, so the nearest declaration wins
        // when a subclass and a superclass both use the name.
        for(Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch(NoSuchFieldException e) { }
        }
        throw new NoSuchFieldException(name);
    }
}
