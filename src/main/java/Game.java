/*
 * Runs the MIDlet lifecycle: the first startApp builds the canvas and shows it, later calls only
 * restart it, and pause or destroy stop it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet {

	private GameCanvas canvas;
	/**
	 * Cleared once the first startApp has built the canvas.
	 */
	private boolean firstStart = true;

	public final void pauseApp() {
		this.canvas.stop();
	}

	public final void startApp() {
		// Resuming after a pause: the canvas already exists
		if (!firstStart) {
			this.canvas.start();
			return;
		}
		this.canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(this.canvas);
		this.canvas.start();
		firstStart = false;
	}

	public final void destroyApp(boolean unconditional) {
		this.canvas.stop();
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
	}
}
