import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen. A frame thread asks for a repaint about 20 times a second, and each paint
 * is one frame of the splash.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * The screen's Graphics during the current frame; the sprite helpers draw on it.
     */
    static Graphics graphics;
    static int cameraX;
    static int cameraY;

    SplashScreen splash = new SplashScreen();
    /**
     * The frame thread; null while stopped. The loop ends once this no longer names it.
     */
    volatile Thread thread;
    /**
     * Set by Game.destroyApp, so that no later hideNotify starts the frames again.
     */
    boolean destroyed;

    GameCanvas(Game game) {
        // The code draws on the whole 240x320 screen.
        setFullScreenMode(true);
    }

    void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Returns once the frame thread has ended.
     */
    void stop() {
        Thread running = thread;
        thread = null;
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Game.startApp calls this to resume after pauseApp: the frames go on from where they stopped.
     * MicroEmulator also calls it when it hides the canvas of a destroyed game.
     */
    protected void hideNotify() {
        if (thread == null && !destroyed) {
            start();
        }
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        // Nothing follows the splash in this code, so once it ends it is dropped.
        if (splash != null && splash.updateAndDraw(g)) {
            splash = null;
        }
    }
}
