import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(MIDletRunner.class)
public final class GameTest {

    private volatile int frames;
    private volatile int firstColor;
    private Game game;
    private MIDletAccess access;

    /**
     * Starts the game as MicroEmulator's Common.startMidlet does, and counts the frames it paints.
     */
    private GameCanvas start() throws Exception {
        MIDletRunner.screen.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                if (frames++ == 0) {
                    int[] rgb = new int[1];
                    image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
                    firstColor = rgb[0] & 0xFFFFFF;
                }
            }
        });
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        game = new Game();
        access = MIDletBridge.getMIDletAccess(game);
        access.startApp();
        MIDletBridge.setThreadMIDletContext(null);
        waitFor(1);
        return (GameCanvas) Display.getDisplay(game).getCurrent();
    }

    /**
     * Exits as MicroEmulator's window does. MicroEmulator then shows its launcher on a Display of
     * its own; this waits for that to be painted, so that it paints over no later test's frames.
     */
    private void exit() throws Exception {
        access.destroyApp(true);
        final Display launcher = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        final Object painted = new Object();
        synchronized (painted) {
            // Its events run in order, and showing the menu queues its paint behind the first call.
            launcher.callSerially(new Runnable() {
                public void run() {
                    launcher.callSerially(new Runnable() {
                        public void run() {
                            synchronized (painted) {
                                painted.notify();
                            }
                        }
                    });
                }
            });
            painted.wait(5000);
        }
    }

    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 100 && frames < count; i++) {
            Thread.sleep(50);
        }
        assertTrue("frames: " + frames, frames >= count);
    }

    @Test
    public void startShowsTheSplashToItsEnd() throws Exception {
        GameCanvas canvas = start();
        for (int i = 0; i < 100 && canvas.splash != null; i++) {
            Thread.sleep(50);
        }
        assertNull(canvas.splash);
        assertEquals(0xFF9100, firstColor);
        exit();
    }

    @Test
    public void pauseStopsTheFramesAndResumeGoesOn() throws Exception {
        GameCanvas canvas = start();
        waitFor(3);
        access.pauseApp();
        int paused = frames;
        Thread.sleep(300);
        assertEquals(paused, frames);
        access.startApp();
        assertSame(canvas, Display.getDisplay(game).getCurrent());
        waitFor(paused + 3);
        exit();
    }

    @Test
    public void exitLeavesNoFrameThread() throws Exception {
        GameCanvas canvas = start();
        Thread frameThread = canvas.thread;
        exit();
        assertFalse(frameThread.isAlive());
        // MicroEmulator hides the destroyed game's canvas, which must not start it again.
        assertNull(canvas.thread);
    }
}
