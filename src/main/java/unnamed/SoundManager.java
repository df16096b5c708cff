/*
 * Plays short sounds and controls vibration for the game through the mobile media API. create must
 * run first: it turns sound and vibration on and takes the Display from Mobile.getInstance(),
 * which vibrate needs. The first play loads five clips from the indexed resources into a static
 * table. Each play then stops and closes the current player before building a new one, so only one
 * sound plays at a time. Sound and vibration flags are static and shared by all instances, but the
 * player belongs to one instance.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{

    public static SoundManager create()
    {

        SoundManager instance = new SoundManager();
        SoundManager.ready = true;
        SoundManager.vibrateEnabled = true;
        SoundManager.display = Display.getDisplay(Mobile.getInstance());
        return instance;
    }
    /**
     * Sound type codes for play; each of these five selects one of the loaded clips.
     */
    public static final byte INTRO = 0x01;
    public static final byte GREEN_BOUNCE = 0x06;
    public static final byte ROUGH_BOUNCE = 0x07;
    public static final byte IRON = 0x09;
    public static final byte CUP = 0x0C;

    public final void play(byte type)
    {
        playClip(type, false);
    }

    /**
     * The player is closed and dropped, not just stopped, so the next play always builds a new
     * one.
     */
    public final void stopPlayer()
    {
        try
        {
            if (player != null)
            {
                player.stop();
                player.close();
                player = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void enableSound()
    {
        ready = true;
    }

    /**
     * Stops any playing sound as well as blocking future ones; enableSound only sets the flag
     * back.
     */
    public final void disableSound()
    {
        ready = false;
        stopPlayer();
    }

    /**
     * True only while the player is in the STARTED state; a prefetched or finished player counts
     * as not playing.
     */
    public final boolean isPlaying()
    {
        if (player == null)
        {
            return false;
        }
        if (player.getState() == Player.STARTED)
        {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while sound is disabled.
     */
    private void playClip(byte type, boolean loop)
    {

        if (ready == false)
        {
            return;
        }

        // Records 40, 42, 44, 43 and 41 fill clips 0 to 4 for INTRO, GREEN_BOUNCE, ROUGH_BOUNCE,
        // IRON and CUP in that order, loaded once and kept for the rest of the run.
        if (!clipsLoaded)
        {
            clips = new byte[5][];
            clips[0] = IndexedResources.getInstance().loadRecord(40);
            clips[1] = IndexedResources.getInstance().loadRecord(42);
            clips[2] = IndexedResources.getInstance().loadRecord(44);
            clips[3] = IndexedResources.getInstance().loadRecord(43);
            clips[4] = IndexedResources.getInstance().loadRecord(41);
            clipsLoaded = true;
        }

        try
        {
            // Releases the previous player before a new one is created.
            stopPlayer();
            try
            {
                int vol = 0;
                if (type == INTRO)
                {
                    // The intro is MIDI and marked with vol 1 so it plays at level 70; the other
                    // sounds are WAV at level 100.
                    player = Manager.createPlayer(new ByteArrayInputStream(clips[0]), "audio/midi");
                    vol = 1;
                }
                else if (type == GREEN_BOUNCE)
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(clips[1]), "audio/x-wav");
                }
                else if (type == ROUGH_BOUNCE)
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(clips[2]), "audio/x-wav");
                }
                else if (type == IRON)
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(clips[3]), "audio/x-wav");
                }
                else if (type == CUP)
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(clips[4]), "audio/x-wav");
                }
                // Realizing the player is needed before its VolumeControl can be fetched; prefetch
                // then readies it to start.
                player.realize();

                if (vol != 0)
                {
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(70);
                }
                else
                {
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
                }

                player.prefetch();
                // A loop count of -1 repeats forever and 1 plays once; play always passes false.
                player.setLoopCount(loop ? -1 : 1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                // Rewinds to the start; a failure here is logged and the clip still starts.
                player.setMediaTime(0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            player.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void vibrate()
    {
        if (vibrateEnabled)
        {
            // Vibrates for 200 milliseconds, and only when vibration is enabled.
            display.vibrate(200);
        }
    }

    public static void enableVibration()
    {
        vibrateEnabled = true;
    }

    public static void disableVibration()
    {
        vibrateEnabled = false;
    }

    private static String[] fileNames =
    {
        "",
        "intro.mid",
        "",
        "",
        "",
        "",
        "grn_bnc.wav",
        "ruf_bnc1.wav",
        "",
        "iron.wav",
        "",
        "cup.wav",
        "",
        ""
    };

    public Player player = null;
    public static byte[][] clips = null;
    public static boolean clipsLoaded = false;
    public static boolean ready;
    public static boolean vibrateEnabled;
    public static Display display;
}
