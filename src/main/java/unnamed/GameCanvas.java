/*
 * Runs the game's frame loop on a Nokia full-screen canvas: run repaints synchronously about every
 * frameDelay milliseconds, and each paint first advances the CardGameCanvas (input then frame
 * update, or resource loading) and then draws it. Key callbacks only record codes in fields that
 * applyInput hands to the game once per frame. Static helpers drive the backlight through a timed
 * flash or heartbeat that run polls each frame, and vibration that switches itself off after a
 * failure.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Graphics;

public class GameCanvas
 extends FullCanvas
 implements Runnable {
  /**
   * Minimum frame period; 70 ms caps the loop near 14 frames per second.
   */
  private long frameDelay = 70L;
  public static int screenWidth;
  public static int screenHeight;
  public int keyDown;
  public int heldKey;
  public int releasedKey;
  public int heldTicks;
  private CardGameCanvas game;
  private boolean stopped;
  private static long effectStart;
  private static long effectEnd;
  private static boolean lightsOn = false;
  /**
   * 0 leaves updateLights idle, 1 toggles the lights each period, 2 relights them for a second
   * whenever the last second runs out.
   */
  private static byte lightMode = 0;
  public static boolean vibrationEnabled = true;
  
  public GameCanvas() {
	  game = new CardGameCanvas(this);
	  screenWidth = super.getWidth();
	  screenHeight = super.getHeight();
	  // 0x0FFFFFFF marks "no key"
	  keyDown = 0x0FFFFFFF;
	  heldKey = 0x0FFFFFFF;
	  releasedKey = 0x0FFFFFFF;
	  heldTicks = 0;
	  stopped = false;
  }
  
  public void stop() {
	  stopped = true;
  }
  
  public void run() {
	  try {
      while (!stopped) {
        updateLights();
        long deadline = System.currentTimeMillis() + frameDelay;
        repaint();
        // serviceRepaints blocks until paint has run, so the game update done inside paint
        // finishes before the frame's wait begins.
        serviceRepaints();
        // Busy-waits with yield until the deadline; a frame whose paint takes longer than
        // frameDelay starts the next one at once.
        while (deadline > System.currentTimeMillis()) {
          Thread.yield();
        }
      } 
    } catch (Exception e) {}

    // Reached after stop or after any exception in the loop, closing the MIDlet either way.
    Gamelet.instance.notifyDestroyed();
	}
  
  private void update() {
	  if (game.bannerY < 0) {
	      game.applyPendingScreen();
	      applyInput();
	      game.updateFrame();
	  } else {
	      game.loadResources();
	  }

	  System.gc(); 
	}
  private void applyInput() {
	    game.handleKey(keyDown);
	    // A press is consumed once per frame, but heldKey lasts until release, with heldTicks
	    // counting the frames it was held.
	    keyDown = 0x0FFFFFFF;

	    // Counts before the call, so frames after a press pass 1, 2, 3 and so on to handleKeyHeld.
	    heldTicks ++;		    
	    game.handleKeyHeld(heldKey, heldTicks);
	    
	    // A release clears the held key only after handleKeyHeld has seen it for this frame.
	    if (releasedKey != 0x0FFFFFFF) {
	      game.handleKeyRelease(releasedKey);
	      releasedKey = 0x0FFFFFFF;
	      heldKey = 0x0FFFFFFF;			      
	    }
	    
	  }
  
  public void paint(Graphics g) {
	    if (game == null) {
	      return;
	    }

	    // Game state advances inside paint, so it moves only as often as frames are actually
	    // painted.
	    update();

	    if (game.bannerY < 0) {
	      game.paintScreen(g);
	    } else {
	      game.paintOverlay(g);
	    }

	  }
  public void keyPressed(int keyCode) {
    keyDown = keyCode;
    heldKey = keyCode;
    heldTicks = 0;
  }
  public void keyReleased(int keyCode) {
    releasedKey = keyCode;
  }
  
  public static void turnLightsOn(long durationMs) {
	    effectStart = System.currentTimeMillis();
	    effectEnd = effectStart + durationMs;
	    lightsOn = true;
	    DeviceControl.setLights(0, 100);
	  }
	  
	  public static void turnLightsOff(long durationMs) {
	    effectStart = System.currentTimeMillis();
	    effectEnd = effectStart + durationMs;
	    lightsOn = false;
	    DeviceControl.setLights(0, 0);
	  } 
	  
	public static void updateLights() {
		switch (lightMode) {
	      case 1:
	        if (effectEnd <= System.currentTimeMillis()) {
	          if (lightsOn) {
	            // Reuses the last period for the opposite phase: startLightFlash(500) gives 500 ms
	            // on, 500 ms off, checked once per frame.
	            turnLightsOff(effectEnd - effectStart);
	          } else {
	            turnLightsOn(effectEnd - effectStart);
	          } 
	        }
	        break;
	      case 2:
	        if (effectEnd <= System.currentTimeMillis()) {
	          turnLightsOn(1000L);
	        }
	        break;
	    } 
	}
	public static void startLightFlash(long periodMs) {
	    lightMode = 1;
	    turnLightsOn(periodMs);
	  }
	
	public static void startLightHeartbeat() {
	    lightMode = 2;
	    turnLightsOn(1000L);
	  }	
	
	public static void vibrate(int frequency, int durationMs) {
		if (!vibrationEnabled) {
		      return;
		    } 
		try {
	        DeviceControl.startVibra(frequency, durationMs);
	      } catch (Exception e) {
	        // Static, so one failure disables vibration for every later call.
	        vibrationEnabled = false;
	      }  
	}
}
