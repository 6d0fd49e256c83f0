/*
 * MIDlet entry point: startApp resets the shared sound volume, shows a new GameCanvas and starts
 * its frame loop on its own thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;

public class Gamelet extends MIDlet {
	/**
	 * GameCanvas.run uses this to call notifyDestroyed when its loop ends.
	 */
	public static Gamelet instance;
	public GameCanvas gameCanvas;

	public void startApp() {
		instance = this;
		SoundPlayer.volume = SoundPlayer.DEFAULT_VOLUME;
		gameCanvas = new GameCanvas();
		Display.getDisplay( this ).setCurrent( gameCanvas );		
		new Thread( gameCanvas ).start();
	}	

	public void pauseApp() {}
	
	public void destroyApp( boolean exit ) { 
		instance = null;		
	}
}
