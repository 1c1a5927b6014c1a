/*
 * Prepares one MIDI player per listed resource when built, then plays one sound at a time by
 * index. play and stop share the record of the player last started.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player and the sound setting. One MIDI player is prepared per sound, and a sound
 * that cannot be prepared stays silent.
 */
public class Settings
{
    // Saved with the progress by MainMenu.
    public static boolean soundEnabled = true;
    private Player[] players;
    private Player playing;

    public Settings(String[] files, int[] lengths)
    {
        players = new Player[files.length];
        for(int i = 0; i < files.length; i++)
        {
            try
            {
                players[i] = Manager.createPlayer(getClass().getResourceAsStream(files[i]), "audio/midi");
                // Any failure here, a missing resource included, leaves the slot null, and play
                // then skips it.
                players[i].prefetch();
            }
            catch(Exception e)
            {
                players[i] = null;
            }
        }
    }

    public void play(int sound)
    {
        if(!soundEnabled || players[sound] == null)
        {
            return;
        }
        // Stopping the last sound first means a new sound cuts off the old one. Rewinding lets a
        // player that has run before start again from the beginning.
        stop();
        try
        {
            players[sound].setMediaTime(0);
            players[sound].start();
            playing = players[sound];
        }
        catch(Exception e) { }
    }

    public void stop()
    {
        // The front end calls this unguarded, so nothing may escape.
        try
        {
            if(playing != null)
            {
                playing.stop();
            }
        }
        catch(Exception e) { }
        playing = null;
    }
}
