/*
 * Wraps one Player for one row of a sound resource and adds a fade on top of its VolumeControl.
 * Fade level is fixed-point from 0 to 1024; a positive fadeStep fades in, a negative one fades out
 * and zero holds. tickFade, called once per Sound.update, moves the level by one step and stops
 * the player when it reaches 0. The level sent to the player is volumeLevel scaled by fadeLevel,
 * sent only while playing and only when it changes. As a PlayerListener it marks a non-looping
 * voice finished on endOfMedia.
 */
package sound.mmapi;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import core.math.MathUtil;
import core.ResourceManager;

public final class Voice implements PlayerListener
{
    private int voiceIndex = -1;
    private int soundId;
    private int dataIndex = -1;
    private Player player;
    private int volumeLevel;
    /**
     * -1 guarantees the next applyVolume writes to the player.
     */
    private int appliedVolume = -1;
    private int fadeStep;
    private int fadeLevel;
    /**
     * Column 6 of the row; bit value 2 makes the voice loop.
     */
    private int flags;
    private boolean loop;
    private boolean pendingStop;
    private boolean playing;

    Voice() { }

    final void bind(Sound sound, int sndId, int voiceIdx)
    {
        // A negative data index leaves the voice unbound without a player.
        int dataIdx = ResourceManager.getValue(sndId, voiceIdx, 0);

        if (this.player != null)
        {
            this.stop();
            this.release();
        }

        this.dataIndex = dataIdx;

        if (this.dataIndex >= 0)
        {
            this.soundId = sndId;
            this.voiceIndex = voiceIdx;
            this.flags = ResourceManager.getValue(sndId, voiceIdx, 6);

            this.loop = (this.flags & 2) != 0;

            if (this.player == null)
            {
                this.player = sound.createPlayer(this.voiceIndex);
                if (this.player != null)
                {
                    this.player.addPlayerListener(this);
                }
            }

            this.appliedVolume = -1;
        }
    }

    final void setVolume(int sndLevel)
    {
        // Column 4 is the voice's own percentage; example: Sound level 80 and voice 50 give 4000 /
        // 100 = 40.
        int v = sndLevel * ResourceManager.getValue(this.soundId, this.voiceIndex, 4);
        this.volumeLevel = MathUtil.clamp(v / 100, 0, 100);
        this.applyVolume();
    }

    private void applyVolume()
    {
        if (!this.playing)
        {
            return;
        }

        // fadeLevel is fixed-point with 1024 as full volume
        int target = this.volumeLevel * this.fadeLevel >> 10;

        if (target != this.appliedVolume)
        {
            try
            {
                VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");
                if (vc != null)
                {
                    vc.setLevel(target);
                }
            }
            catch (Exception e) { }
            this.appliedVolume = target;
        }
    }

    final void play(int fromTime)
    {
        // An already playing voice is not restarted; only its fade is re-armed, which turns a
        // fade-out back into a fade-in.
        if (this.playing)
        {
            this.initFade();
            return;
        }

        if (this.player == null)
        {
            return;
        }

        try
        {
            this.stop();
            this.initFade();

            try
            {
                // Seek failures are ignored so the voice still starts from wherever the player is.
                this.player.setMediaTime(fromTime);
            }
            catch (Exception e) { }

            if (this.loop)
            {
                // A loop count of -1 repeats without end.
                this.player.setLoopCount(-1);
            }
            else
            {
                this.player.setLoopCount(1);
            }

            this.player.start();
            this.playing = true;
            this.applyVolume();
        }
        catch (Exception e)
        {
        }
    }

    private void initFade()
    {
        // Runs only at level 0 or while fading out; column 1 is the fade-in length in ticks, e.g.
        // 8 gives a step of 128, reaching 1024 from 0 in 8 ticks, while 0 or 1 jumps straight to
        // full.
        if (this.fadeLevel == 0 || this.fadeStep < 0)
        {
            int beat = ResourceManager.getValue(this.soundId, this.voiceIndex, 1);
            if (beat > 1)
            {
                this.fadeStep = 1024 / beat;
            }
            else
            {
                this.fadeLevel = 1024;
                this.fadeStep = 0;
            }
        }
    }

    final void fadeOut(int fromTime)
    {
        // Already fading out; the fade keeps its current rate.
        if (this.fadeStep < 0)
        {
            return;
        }

        // Column 2 is the fade-out length in ticks, e.g. 4 gives -256 per tick; 0 or less stops at
        // once.
        int beat = ResourceManager.getValue(this.soundId, this.voiceIndex, 2);
        if (beat > 0)
        {
            this.fadeStep = -(1024 / beat);
        }
        else
        {
            this.stop();
        }
    }

    final void stop()
    {
        if (this.player != null)
        {
            try { this.player.stop(); }
            catch (Exception e) { }
        }
        this.playing = false;
        this.pendingStop = false;
    }

    final void clearPendingStop()
    {
        this.pendingStop = false;
    }

    final void tickFade()
    {
        if (!this.playing || this.fadeStep == 0)
        {
            return;
        }

        // Reaching either bound ends the fade, and reaching 0 also stops the player.
        this.fadeLevel = MathUtil.clamp(this.fadeLevel + this.fadeStep, 0, 1024);

        if (this.fadeLevel <= 0 || this.fadeLevel >= 1024)
        {
            this.fadeStep = 0;
            if (this.fadeLevel <= 0)
            {
                this.stop();
            }
        }

        this.applyVolume();
    }

    final boolean isPlaying()
    {
        return this.playing;
    }

    protected final void release()
    {
        if (this.player != null)
        {
            try { this.player.removePlayerListener(this); }
            catch (Exception e) { }
            try { this.player.close(); }
            catch (Exception e) { }
            this.player = null;
        }
    }

    public final void playerUpdate(Player p, String event, Object eventData)
    {
        if ((!this.loop) && p == this.player)
        {
            if (event.equals("endOfMedia"))
            {
                // Level 0 with a negative step makes the next play run initFade from silence and
                // stops a later fadeOut from doing anything.
                this.fadeLevel = 0;
                this.fadeStep = -1;
                this.playing = false;
            }
        }
    }
}
