/*
 * Plays the voices of one sound resource, one voice per row of its resource table, each voice
 * driving its own MMAPI Player. loadVoices must run first: it binds every voice, and each voice
 * calls back into createPlayer to build and realize a player from the row's bytes and MIME code.
 * play starts a voice unless the last update counted two or more playing, in which case it fades
 * out or stops every playing voice and schedules the request to retry ten ticks later. update has
 * to be called regularly, since it advances each voice's fade, recounts the playing voices and
 * fires that scheduled replay.
 */
package sound.mmapi;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import core.ResourceManager;

public class Sound
{
    /**
     * Maps the per-voice MIME code read from column 3 of the resource row to the content type
     * given to Manager.createPlayer.
     */
    private static String[] mimeTypes;

    private int soundId = -1;
    private Voice[] voices;
    private Voice lastVoice;
    /**
     * Number of voices found playing by the last update; play reads it, so a voice started since
     * then is not counted until the next update.
     */
    private int playingCount;
    private boolean muted;
    private int volume = 100;
    /**
     * pendingTicks counts down in update, and pendingIndex is the voice replayed when it reaches
     * zero; -1 in both means nothing is scheduled.
     */
    private int pendingTicks = -1;
    private int pendingIndex = -1;

    static {
        mimeTypes     = new String[13];
        mimeTypes[0]  = "audio/midi";
        mimeTypes[1]  = "audio/x-mid";
        mimeTypes[2]  = "audio/sp-midi";
        mimeTypes[4]  = "audio/amr";
        mimeTypes[3]  = "audio/x-wav";
        mimeTypes[6]  = "audio/mmf";
        mimeTypes[9]  = "audio/mpeg";
        mimeTypes[10] = "audio/x-caf";
        mimeTypes[11] = "audio/x-vag";
        mimeTypes[12] = "audio/ogg";
    }

    public final void loadVoices(int sndResId)
    {
        this.soundId = sndResId;
        // The row count of the sound resource gives the number of voices.
        int n = ResourceManager.getHeight(soundId);
        Voice[] v = new Voice[n];
        for (int i = 0; i < n; i++)
        {
            v[i] = new Voice();
            v[i].bind(this, soundId, i);
        }
        this.voices = v;
    }

    public final void release()
    {
        if (voices != null)
        {
            int n = voices.length;
            for (int i = 0; i < n; i++)
            {
                // Each player is stopped before it is closed and the slot cleared.
                voices[i].stop();
                voices[i].release();
                voices[i] = null;
            }
            voices = null;
        }
    }

    protected final Player createPlayer(int voiceIdx)
    {
        Player player = null;

        // Column 3 of the voice row holds the MIME code and column 0 holds the index of the audio
        // data resource.
        int mimeTypeIdx = ResourceManager.getValue(soundId, voiceIdx, 3);
        int dataIdx = ResourceManager.getValue(soundId, voiceIdx, 0);

        byte[] data = ResourceManager.getBytes(dataIdx);
        ByteArrayInputStream in = new ByteArrayInputStream(data);

        try
        {
            String mime = mimeTypes[mimeTypeIdx];
            player = Manager.createPlayer(in, mime);
        }
        catch (Exception e)
        {
        }
        finally
        {
            // The stream is closed whether or not player creation threw.
            ResourceManager.close(in);
        }

        // The raw bytes are unloaded whether or not a player was built.
        if (ResourceManager.isLoaded(dataIdx))
        {
            ResourceManager.unload(dataIdx);
        }

        if (player != null)
        {
            // The realize result is ignored; Voice.play sets the real loop count before each
            // start.
            realizePlayer(player);
            player.setLoopCount(1);
        }

        return player;
    }

    /**
     * Returns true once realized; on MediaException it requests garbage collection and returns
     * false.
     */
    private static boolean realizePlayer(Player player)
    {
        boolean ok = false;
        try
        {
            player.realize();
            ok = true;
        }
        catch (MediaException e)
        {
            System.gc();
        }
        return ok;
    }

    public final void play(int voiceIdx)
    {
        if (this.voices == null || this.muted)
        {
            return;
        }

        Voice voice = this.voices[voiceIdx];
        // Example: with playingCount at 2 and voice 3 idle, play(3) fades out all voices and sets
        // 10 ticks, so voice 3 starts on the tenth update; if voice 3 is already playing, nothing
        // happens.
        if (this.playingCount >= 2)
        {
            // Too many voices busy: stop them and replay this one after a short delay
            if (!voice.isPlaying())
            {
                this.stop();
                this.pendingTicks = 10;
                this.pendingIndex = voiceIdx;
            }
            return;
        }

        // The volume is stored first; Voice applies it to the player only once it is playing.
        voice.setVolume(volume);
        voice.play(0);
    }

    private void resetPending()
    {
        this.pendingIndex = -1;
        this.pendingTicks = -1;
    }

    /**
     * Playing voices get a fade-out rather than a hard stop, and any scheduled replay is
     * cancelled.
     */
    public final void stop()
    {
        if (voices != null)
        {
            int n = voices.length;
            for (int i = 0; i < n; i++)
            {
                Voice v = voices[i];
                if (v.isPlaying())
                {
                    v.clearPendingStop();
                    v.fadeOut(-1);
                }
            }
        }
        resetPending();
    }

    /**
     * Out-of-range indices are ignored, and a scheduled replay is cancelled only if it targets
     * this voice.
     */
    public final void stop(int voiceIdx)
    {
        if (voices != null && voiceIdx >= 0 && voiceIdx < voices.length)
        {
            Voice v = voices[voiceIdx];
            if (v.isPlaying())
            {
                v.fadeOut(-1);
            }
            if (v == null)
            {
                lastVoice = null;
            }
            if (pendingIndex == voiceIdx)
            {
                resetPending();
            }
        }
    }

    /**
     * Voices are faded out only on the switch from unmuted to muted; unmuting restarts nothing.
     */
    public final void setMute(boolean on)
    {
        if (on && !muted)
        {
            stop();
        }
        muted = on;
    }

    /**
     * Halts every voice at once with no fade and leaves any scheduled replay in place.
     */
    public final void stopVoices()
    {
        if (voices != null)
        {
            int n = voices.length;
            for (int i = 0; i < n; i++)
            {
                Voice v = voices[i];
                v.stop();
            }
            lastVoice = null;
        }
    }

    public final void update()
    {
        if (soundId < 0 || voices == null)
        {
            return;
        }
        int n = voices.length;
        int count = 0;
        for (int i = 0; i < n; i++)
        {
            Voice v = voices[i];
            if (v.isPlaying())
            {
                v.tickFade();
                count++;
            }
            else if (v == null)
            {
                lastVoice = null;
            }
        }
        this.playingCount = count;

        // The countdown runs only while a replay is scheduled; it is cleared before play, so if
        // fading voices still keep playingCount at 2 or more, play schedules a fresh 10-tick wait.
        if (this.pendingIndex >= 0 && --this.pendingTicks == 0)
        {
            int index = this.pendingIndex;
            this.resetPending();
            play(index);
        }
    }
}
