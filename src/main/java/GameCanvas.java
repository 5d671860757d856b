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
