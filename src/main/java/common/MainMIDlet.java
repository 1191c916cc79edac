package common;

import game.sprite.GameHost;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the game canvas once and shows it.
 */
public final class MainMIDlet extends MIDlet {

	private GameHost host;

	protected void startApp() {
		if (host == null) {
			host = new GameHost(this);
			host.display = Display.getDisplay(this);
		}
		host.display.setCurrent(host);
	}

	protected void pauseApp() {
		host.pause();
	}

	protected void destroyApp(boolean unconditional) {
		host.stopped = true;
		notifyDestroyed();
	}
}
