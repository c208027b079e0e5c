/*
 * Loads MIDI clips into MMAPI players and plays them: two one-shot crash players built by the
 * constructor, and a looping title player built on demand. The players live in static fields, so
 * the static start and stop methods act on whatever the constructor or playTitle last created.
 * Before construction those fields are null, and the resulting NullPointerException is absorbed by
 * each empty catch.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    /**
     * Only stopCrashPrimary touches crashPlayerA after construction; playCrash,
     * prefetchAndPlayCrash and stopCrash all drive crashPlayerB.
     */
    static Player crashPlayerA;
    static Player crashPlayerB;
    static Player titlePlayer;
    static boolean titlePlaying = false;

    public MidiPlayer() {
        try {
            crashPlayerA = Manager.createPlayer(getClass().getResourceAsStream("crash.mid"), "audio/midi");
            // A loop count of 1 plays the clip once, and realize moves the player to the REALIZED
            // state at load time.
            crashPlayerA.setLoopCount(1);
            crashPlayerA.realize();
            crashPlayerB = Manager.createPlayer(getClass().getResourceAsStream("crash.mid"), "audio/midi");
            crashPlayerB.setLoopCount(1);
            crashPlayerB.realize();
        } catch (Exception e) {
            System.out.println("sound! " + e);
        }
    }

    public static void playCrash() {
        try {
            crashPlayerB.start();
        } catch (Exception e) { }
    }

    public static void prefetchAndPlayCrash() {
        try {
            crashPlayerB.prefetch();
            crashPlayerB.start();
        } catch (Exception e) { }
    }

    public static void stopCrash() {
        try {
            crashPlayerB.stop();
            // deallocate drops the player back to REALIZED, which is why prefetchAndPlayCrash
            // prefetches again before starting.
            crashPlayerB.deallocate();
        } catch (Exception e) { }
    }

    public static void stopCrashPrimary() {
        try {
            crashPlayerA.stop();
            crashPlayerA.deallocate();
        } catch (Exception e) { }
    }

    public final void playTitle() {
        // The flag stops a second looping player from being created; stopTitle clears it after
        // closing the player.
        if (titlePlaying) return;
        try {
            InputStream stream = getClass().getResourceAsStream("/title.mid");
            titlePlayer = Manager.createPlayer(stream, "audio/midi");
            // A loop count of -1 repeats the title music until stopTitle stops it.
            titlePlayer.setLoopCount(-1);
            titlePlayer.start();
            titlePlaying = true;
        } catch (Exception e) {
            System.out.println("yadzooks 1");
        }
    }

    public static void stopTitle() {
        try {
            titlePlayer.stop();
            titlePlayer.close();
            titlePlayer = null;
            titlePlaying = false;
        } catch (Exception e) {
            System.out.println("yadzooks 2");
        }
    }
}
