/*
 * Gives each loadTrack call the next track number and keeps that track's prefetched player, or
 * null, in its slot. playTrack stops whatever `playing` records, then starts the requested player
 * and records it; stop and stopTrack clear that record. Volume and mute are held here and pushed
 * to every player by setLevel when either changes and when a track loads, so later tracks match.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The game's music through MMAPI: AMR tracks loaded once, one of them playing at a time. A track
// whose player cannot be made plays nothing.
public final class AudioPlayer
{

    private Player players[];
    private int trackCount;
    /**
     * -1 when nothing is playing.
     */
    private int playing;
    private int volume;
    private boolean muted;

    public AudioPlayer(int capacity)
    {
        players = new Player[capacity];
        playing = -1;
        volume = 100;
    }

    public int loadTrack(String path)
    {
        // The number is taken before the player is made, so a failed load still uses it up and
        // returns it, and its slot stays null.
        int track = trackCount++;
        try
        {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/amr");
            if(player != null)
            {
                player.realize();
                player.prefetch();
                players[track] = player;
                setLevel(player);
            }
        }
        catch(Exception ignored) { }
        return track;
    }

    // Plays the track loops times after stopping the one playing; 0 loops until it is stopped
    public void playTrack(int track, int loops)
    {
        stop();
        if(muted || track < 0 || track >= trackCount || players[track] == null)
            return;
        try
        {
            // MMAPI takes -1 as loop forever, so loops 0 becomes -1 and loops 1 plays once.
            players[track].setLoopCount(loops == 0 ? -1 : loops);
            players[track].setMediaTime(0L);
            players[track].start();
            // Recorded only once start returns; if it throws, playing stays -1 from the stop
            // above.
            playing = track;
        }
        catch(Exception ignored) { }
    }

    public void play(int track)
    {
        playTrack(track, 1);
    }

    // Stops the track, or every track for -1
    public void stopTrack(int track)
    {
        for(int i = 0; i < trackCount; i++)
            if((track == -1 || track == i) && players[i] != null)
                try
                {
                    players[i].stop();
                }
                catch(Exception ignored) { }

        if(track == -1 || track == playing)
            playing = -1;
    }

    public void stop()
    {
        if(playing >= 0)
            stopTrack(playing);
    }

    public void setVolume(int level)
    {
        volume = level;
        for(int i = 0; i < trackCount; i++)
            setLevel(players[i]);
    }

    public void setMuted(boolean on)
    {
        muted = on;
        // Unmuting does not restart the track that muting stopped.
        if(muted)
            stop();
        for(int i = 0; i < trackCount; i++)
            setLevel(players[i]);
    }

    private void setLevel(Player player)
    {
        // getControl answers null when the player has no volume control, and then only the fields
        // change.
        VolumeControl control = player == null ? null : (VolumeControl)player.getControl("VolumeControl");
        if(control == null)
            return;
        control.setLevel(volume);
        control.setMute(muted);
    }

}
