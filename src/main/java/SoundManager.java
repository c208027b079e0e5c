/*
 * Loads four AMR clips from the jar into static Players that every instance shares, so
 * constructing a SoundManager replaces the players of any earlier one. The title clip loops
 * without end, and each of the other three plays once per start. Every play and stop method wraps
 * its Player call and ignores failures. Stopping deallocates a player so that it can be started
 * again, except the title player, which is closed and dropped.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
	public static Player titlePlayer;
	public static Player crashPlayer;
	public static Player menuPlayer;
	public static Player carPlayer;
	public static boolean titleStarted = false;
	
	public SoundManager(){
		try {
			titlePlayer = Manager.createPlayer(getClass().getResourceAsStream("/title.amr"), "audio/amr");
			// A loop count of -1 repeats until stopped.
			titlePlayer.setLoopCount(-1);
			titlePlayer.realize();
			titlePlayer.prefetch();
			crashPlayer = Manager.createPlayer(getClass().getResourceAsStream("/crash.amr"), "audio/amr");
			// A loop count of 1 plays the clip once per start.
			crashPlayer.setLoopCount(1);
			crashPlayer.realize();
			crashPlayer.prefetch();
			menuPlayer = Manager.createPlayer(getClass().getResourceAsStream("/menu.amr"), "audio/amr");
			menuPlayer.setLoopCount(1);
			menuPlayer.realize();
			menuPlayer.prefetch();
			carPlayer = Manager.createPlayer(getClass().getResourceAsStream("/car.amr"), "audio/amr");
			carPlayer.setLoopCount(1);
			// The car clip is not prefetched here; playCar prefetches it before each start, since
			// stopCar deallocates it.
			carPlayer.realize();
		}
		catch (Exception e) {
			// A failure skips loading the remaining players, which keep their previous value (null
			// on first construction); later calls on them throw and land in their catch blocks.
			System.out.println("sound!" + e);
		}
	}
	
	public final void playCrash(){
		try {
			crashPlayer.start();
		} catch (Exception e) {
		}
	}

	public final void replayCrash(){
		try {
			// After stopCrash has deallocated the player, start prefetches it again before
			// playing.
			crashPlayer.start();
		} catch (Exception e) {
		}
	}

	public final void playMenu(){
		try {
			menuPlayer.start();
		} catch (Exception e) {
		}
	}

	public final void stopCrash(){
		try {
			crashPlayer.stop();
			// deallocate returns the player to the realized state, freeing its audio resources
			// while still allowing a later start.
			crashPlayer.deallocate();
		} catch (Exception e) {
		}
	}
	
	public final void stopMenu(){
		try {
			menuPlayer.stop();
			menuPlayer.deallocate();
		} catch (Exception e) {
		}
	}

	public final void playCar(){
		try {
			carPlayer.prefetch();
			carPlayer.start();
		} catch (Exception e) {
		}
	}

	public final void stopCar(){
		try {
			carPlayer.stop();
			carPlayer.deallocate();
		} catch (Exception e) {
		}
	}

	public final void playTitle(){
		// The flag prevents a second start of the already looping title music.
		if(titleStarted)return;
		try {
			titlePlayer.start();
			titleStarted = true;
		} catch (Exception e) {
			System.out.println("yadzooks 1");
		}
	}
	
	public final void stopTitle(){
		try {
			titlePlayer.stop();
			// close releases the player for good, so playTitle fails inside its catch until a new
			// SoundManager creates it again.
			titlePlayer.close();
			titlePlayer = null;
			titleStarted = false;
		} catch (Exception e) {
			System.out.println("yadzooks 2");
		}
	}
	
}
