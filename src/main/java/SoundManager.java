import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;

/**
 * Plays the game's tone sounds and vibrates the phone
 */
public final class SoundManager
{

    private Sound[] sounds;

    private Display display;

    /**
     * Static, so the playing sound is shared by every SoundManager instance.
     */
    private static Sound currentSound = null;

    /**
     * Returns an initialized SoundManager
     * 
     * @param midlet link to the parent MIDlet
     */
    public SoundManager(GameMidlet midlet)
    {
        display = Display.getDisplay(midlet);

        // All eight sounds load up front. Ids 1 and 3 read the same file into separate Sound
        // objects.
        sounds = new Sound[8];
        for(int i = 0; i < sounds.length; i++)
        {
            sounds[i] = loadSound(i);
        }
    }

    // read audio resource
    private byte[] readResource(String resourceName)
    {
        byte[] data = null;
        try
        {
            // A missing resource gives a null stream. The exception that follows is caught and
            // null is returned.
            InputStream stream = getClass().getResourceAsStream(resourceName);
            try
            {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // Reads one byte at a time until read returns -1 at end of stream.
                int nextByte = stream.read();
                while(nextByte >= 0)
                {
                    byteStream.write(nextByte);
                    nextByte = stream.read();
                }
                data = byteStream.toByteArray();
            } finally
            {
                stream.close();
            }
        } catch(Exception e)
        {
        }
        return data;
    }

    /**
     * Plays the specified sound, stopping the one currently playing
     * 
     * @param id index of the sound
     */
    public final synchronized void playSound(int id)
    {

        // Only one sound plays at a time; the previous one is stopped first.
        if(currentSound != null)
        {
            currentSound.stop();
            currentSound = null;
        }

        // id must be from 0 to 7, or the array access throws.
        currentSound = sounds[id];

        // A loop count of 1 plays the tune once.
        currentSound.play(1);
    }

    /**
     * Stops the current sound if playing
     */
    public final void stopSound()
    {
        if(null != currentSound)
        {
            currentSound.stop();
            currentSound = null;
        }
    }

    /**
     * Stops the current sound if playing
     */
    public final void stopPlayback()
    {
        if(null != currentSound)
        {
            currentSound.stop();
            currentSound = null;
        }
    }

    /**
     * Causes the phone to vibrate for 0.5 seconds ( 500 MS ) on appropriate
     * platforms
     */
    public final void vibrate()
    {
        try
        {
            // Any exception from vibrate is swallowed, so this call never fails the caller.
            display.vibrate(500);

        } catch(Exception e)
        {
            // ignored
        }
    }

    /**
     * returns true only for sound id 0
     * 
     * @param id id of the sound to be checked
     */
    public final boolean canPlay(final int id)
    {
        switch(id)
        {
        case 0:
            return true;
        default:
            return false;
        }
    }

    /**
     * Loads the selected sound into memory
     */
    private Sound loadSound(final int id)
    {
        final byte[] soundData = readResource(soundFileName(id) + ".ton");
        return new Sound(soundData, Sound.FORMAT_TONE);
    }

    /**
     * returns the file name of the sound for use with the readResource method
     */
    private String soundFileName(int id)
    {
        switch(id)
        {
        case 1:
            return "fx_countdown";
        case 2:
            return "fx_nitro";
        case 3:
            return "fx_countdown";
        case 4:
            return "fx_superdrift";
        case 5:
            return "fx_go";
        case 6:
            return "fx_lapcount";
        case 7:
            return "fx_impact_small";
        case 0:
        // Id 0 and any unknown id fall back to the menu tune. loadSound appends ".ton" to the
        // name.
        default:
            return "fx_menutune";
        }
    }
}
