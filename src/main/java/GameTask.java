import java.util.TimerTask;

/**
 * Run by Rally's timer every 40 ms: each run paints the next frame of the canvas, where all the
 * game logic runs. It cancels itself once the canvas has stopped.
 */
public final class GameTask extends TimerTask {
    private final GameCanvas canvas;

    public GameTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (!canvas.running) {
            cancel();
            return;
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }
}
