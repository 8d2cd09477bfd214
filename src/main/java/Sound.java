import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound {
    public static byte track = 1;
    public static byte soundEnabled = 0;

    private static Player player = null;

    /** Starts playback of the given sound track. */
    public static void playTrack(byte trackId) { startTrack(trackId); }
    /** Stops the currently playing sound track, if any. */
    public static void stopMusic() { if (soundEnabled != 0) releasePlayer(); }

    /** Loads and starts a looping MIDI track, or releases the player if sound is off. */
    private static void startTrack(byte trackId) {
        // Stored even when sound is off, so showNotify can restart the same track once sound is
        // turned on.
        track = trackId;
        if (soundEnabled == 0) {
            releasePlayer();
            return;
        }
        // An existing player is kept and only its volume refreshed; a different trackId does not
        // reload the music.
        if (player == null) {
            try {
                // Track 3, for example, loads the resource "/u/3m.mid".
                String path = new StringBuffer().append("/u/").append(track).append("m.mid").toString();
                InputStream stream = path.getClass().getResourceAsStream(path);
                player = Manager.createPlayer(stream, "audio/midi");
                player.realize();
                player.prefetch();
                // Level is soundEnabled times 12, e.g. setting 5 gives 60 on VolumeControl's 0–100
                // scale.
                setVolume(soundEnabled * 12);
                // A loop count of -1 repeats the track until the player is stopped.
                player.setLoopCount(-1);
                player.start();
                stream.close();
            } catch (Exception ex) {
                releasePlayer();
            }
        } else {
            setVolume(soundEnabled * 12);
        }
    }

    /** Sets the playback volume level (soundEnabled levels map to volume). */
    private static void setVolume(int volume) {
        try {
            VolumeControl vol;
            if (player != null && (vol = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
                vol.setLevel(volume);
                vol.setMute(false);
            }
        } catch (Exception ex) {
        }
    }

    /** Silences and tears down the player if currently playing. */
    private static void releasePlayer() {
        if (player == null) return;
        try {
            if (player.getState() == Player.STARTED) setVolume(0);
            player.stop();
            player.close();
            player = null;
        } catch (MediaException ex) {
        }
    }
}
