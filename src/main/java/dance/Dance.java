/*
 * MIDlet entry point: the constructor builds the canvas and its buffer and starts the game before
 * startApp shows it, and pauseApp pauses it. destroyApp runs gc and waits 200 ms before calling
 * notifyDestroyed.
 */
package dance;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Dance extends MIDlet {

	private DanceCanvas canvas;
	private static Dance instance;

	public Dance() {
		super();
		// instance is assigned before the canvas exists, so getInstance already returns this
		// object while DanceCanvas is built and started.
		instance = this;
		canvas = new DanceCanvas();
		canvas.createBuffer();
		canvas.startGame();
	}

	protected final void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp() {
		canvas.pauseGame();
	}

	protected final synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		System.gc();
		try {
			Thread.sleep(200);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		notifyDestroyed();

	}

	public static final Dance getInstance() {
		return instance;
	}

}
