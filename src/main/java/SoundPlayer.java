import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the game's sounds through MMAPI players held in static fields, so every instance shares
 * them. The constructor loads the car and menu AMR clips, realizes and then deallocates them; each
 * play call prefetches and starts the clip, and stopCarSound releases the car clip again. Title
 * MIDI music gets a new player on each play, loops until stopped, and titleMusicOn keeps a second
 * call from starting another. Errors are printed or ignored, never thrown.
 */
public final class SoundPlayer {
    public static Player titlePlayer;
    public static Player menuPlayer;
    public static Player carPlayer;
    public static boolean titleMusicOn = false;

    public SoundPlayer(MIDlet midlet) {
        try {
            carPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/car.amr"), "audio/amr");
            carPlayer.setLoopCount(1);
            carPlayer.realize();
            carPlayer.deallocate();
            menuPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/menu.amr"), "audio/amr");
            menuPlayer.setLoopCount(1);
            menuPlayer.realize();
            menuPlayer.deallocate();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("sound player exception = ").append(e).toString());
        }
    }

    public final void playTitleMusic() {
        if (titleMusicOn) {
            return;
        }
        try {
            titlePlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/title.mid"), "audio/midi");
            // A loop count of -1 repeats the tune until stopTitleMusic.
            titlePlayer.setLoopCount(-1);
            titlePlayer.start();
            titleMusicOn = true;
        } catch (Exception e) {
            System.out.println("yadzooks");
        }
    }

    public final void stopTitleMusic() {
        try {
            titlePlayer.stop();
            // The player is closed, not just stopped, so the next playTitleMusic must create a new
            // one; clearing the flag allows that.
            titlePlayer.close();
            titleMusicOn = false;
        } catch (Exception e) {
            System.out.println("yadzooks");
        }
    }

    public final void playMenuSound() {
        try {
            menuPlayer.prefetch();
            menuPlayer.start();
        } catch (Exception e) {
            System.out.println("cannot play carCrash");
        }
    }

    public final void playCarSound() {
        try {
            carPlayer.prefetch();
            carPlayer.start();
        } catch (Exception e) {
            System.out.println("cannot play carCrash");
        }
    }

    public final void stopCarSound() {
        try {
            carPlayer.stop();
            carPlayer.deallocate();
        } catch (Exception exception) {
        }
    }
}
