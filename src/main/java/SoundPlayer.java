/*
 * One shared MIDP Player plays a single sound at a time. play closes any current sound, builds a
 * new player from the stored WAV bytes and records the id; stop closes the player and clears the
 * id. The listener only notes a player that finished a single pass, and update closes it later, so
 * the close runs in whoever calls update rather than inside the media callback.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the "/snd" chunks (WAV bytes, sound id = chunk id), one sound at a time. Silent while
 * sound is off; a sound that cannot play is skipped.
 */
public final class SoundPlayer implements PlayerListener {
    // the sound option
    public static boolean enabled;
    public static boolean ready;
    public static int defaultMode;
    public static byte[][] sounds = new byte[27][];
    public static Player player;
    private static int playing = -1;
    // the player that reached its end, closed by update
    private static Player ended;

    // Every sound is WAV, so the modes are not needed.
    public static void load(byte[] data, int id, int mode, int defMode) {
        sounds[id] = data;
    }

    // loops 1 plays once; 0 and -1 loop until stopped
    public static synchronized void play(int id, int loops) {
        if (!enabled || sounds[id] == null) return;
        // Stops first, so a new sound cuts off the current one.
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
            player.addPlayerListener(new SoundPlayer());
            // setLoopCount(-1) loops without end; loops 1 keeps the default single pass.
            if (loops < 1) player.setLoopCount(-1);
            player.start();
            playing = id;
        } catch (Exception e) {
            // A failed player is closed and cleared, so isPlaying reports no sound.
            stop();
        }
    }

    public static synchronized void stop() {
        try {
            if (player != null) player.close();
        } catch (Exception e) {
        }
        player = null;
        playing = -1;
    }

    public static boolean isPlaying(int id) {
        return player != null && playing == id;
    }

    public static int current() {
        return playing;
    }

    public static synchronized void update() {
        // Closes only when the ended player is still the current one, so a newer sound started
        // since then is kept.
        if (player != null && ended == player) stop();
    }

    public void playerUpdate(Player p, String event, Object data) {
        // a looping sound stays started at the end of each pass
        if (END_OF_MEDIA.equals(event) && p.getState() != Player.STARTED) ended = p;
    }
}
