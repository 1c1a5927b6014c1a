/*
 * Builds MainMenu on the first start, makes it the current screen and starts its thread. Later
 * starts, pauses and destroys go to that one menu, and exit stops it before telling the host the
 * MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone creates this MIDlet and drives its life cycle. The game itself runs in
 * MainMenu's frame thread.
 */
public class CMIDlet extends MIDlet
{
    private MainMenu menu;

    protected void startApp()
    {
        // startApp runs again after every pause, so the menu is built only once.
        if(menu == null)
        {
            menu = new MainMenu(this);
            Display.getDisplay(this).setCurrent(menu);
            menu.start();
        } else
        {
            // A resume: the menu is still current, and the host does not call showNotify itself.
            // Setting it current again would have the host hide it once more.
            menu.showNotify();
        }
    }

    protected void pauseApp()
    {
        // The host pauses the MIDlet without calling hideNotify, which is where the game pauses.
        if(menu != null)
        {
            menu.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        if(menu != null)
        {
            menu.stop();
        }
    }

    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
