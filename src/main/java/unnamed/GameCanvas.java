/*
 * Runs a full-screen MIDP canvas that drives a stack of screens through one dispatch call with
 * numeric event codes. A background loop, run(), advances frame timing, sends the top screen an
 * update (65535) and repaints synchronously while needsRepaint is set. paint hands the active
 * screen a Graphics with code 65530, either directly or through an offscreen buffer. On a push or
 * pop the leaving screen may refuse with 65532 and the arriving one may refuse with 65531, while
 * system hide and show and key presses reach the top screen through handleEvent. Frame times,
 * screen size and the saved clip are static and shared by all callers.
 */
package unnamed;

import FendaRio.EASports.MobileListener;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   public static int frameDelta;
   public static long lastFrameTime;
   public static long frameTime;
   public Stack screens = new Stack();
   public MIDlet midlet;
   /**
    * Stays true after a frame, so run() keeps producing frames until an event clears it.
    */
   private boolean needsRepaint = true;
   /**
    * The screen that paint draws; it can lag behind the stack top until the next update or event.
    */
   private MobileListener activeScreen = null;
   private Image buffer;
   private Graphics bufferGraphics;
   private boolean useBuffer = false;
   private boolean paused = false;
   /**
    * Stays -1 until the first frame is painted, which keeps the stall check in run() switched off.
    */
   public static long lastPaintTime = -1L;
   public static final Integer EMPTY_ARG = new Integer(0);
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   public static int width;
   public static int height;

   private static void updateFrameTime() {
      frameTime = System.currentTimeMillis();
      // Milliseconds between the last two updates; for example, frame times 900 then 1000 give
      // 100.
      frameDelta = (int)(frameTime - lastFrameTime);
      lastFrameTime = frameTime;
   }

   public final MobileListener getTopScreen() {
      return this.screens.empty() ? null : (MobileListener)this.screens.peek();
   }

   public GameCanvas(MIDlet midlet, int variant) {
      this.midlet = midlet;
      this.needsRepaint = true;
      this.setFullScreenMode(true);
      width = this.getWidth();
      height = this.getHeight();
   }

   public final int getWidth() {
      return super.getWidth();
   }

   public final int getHeight() {
      return super.getHeight();
   }

   public final void enableBuffer(boolean force) {
      // An offscreen image is made only when the platform does not double-buffer on its own,
      // unless force asks for one anyway.
      if (!this.isDoubleBuffered() || force) {
         this.useBuffer = true;
         this.buffer = Image.createImage(this.getWidth(), this.getHeight());
         this.bufferGraphics = this.buffer.getGraphics();
      }
   }

   public final void paint(Graphics graphics) {
      if (this.paused) {
         return;
      }
      if (this.activeScreen != null) {
         if (this.useBuffer) {
            this.activeScreen.dispatch(this.midlet, 65530, 0, this.bufferGraphics);
            // Anchor 20 is TOP|LEFT, so the buffer is copied to the screen's origin.
            graphics.drawImage(this.buffer, 0, 0, 20);
         } else {
            this.activeScreen.dispatch(this.midlet, 65530, 0, graphics);
         }
      }
   }

   private void updateScreen() {
      this.refreshActive();
   }

   private void refreshActive() {
      MobileListener screen = null;
      if (!this.screens.empty()) {
         screen = (MobileListener)this.screens.peek();
         // Update event for the top screen. The stack is read again afterwards because handling
         // the event may push or pop screens. If the stack ends up empty, the previous active
         // screen is kept.
         screen.dispatch(this.midlet, 65535, 0, EMPTY_ARG);
         if (!this.screens.empty()) {
            this.activeScreen = (MobileListener)this.screens.peek();
         }
      }

      this.needsRepaint = true;
   }

   public final boolean handleEvent(int eventType, int keyCode) {
      MobileListener screen = null;
      boolean consumed = false;
      if (this.screens.empty()) {
         return false;
      }
      screen = (MobileListener)this.screens.peek();
      // Codes 1, 2 and 3 become leave (65532), hide (65533) and show (65534), and code 0 is
      // ignored. Any other code, such as key press 257 or release 258, goes to the top screen
      // unchanged.
      switch(eventType) {
      case 0:
         return false;
      default:
         consumed = screen.dispatch(this.midlet, eventType, keyCode, null);
         // An unconsumed press of key 10000 pops the top screen; if no screen is left, repainting
         // stops.
         if (!consumed && eventType == 257 && keyCode == 10000) {
            this.dispatchEvent(keyCode);
            consumed = !this.screens.empty();
            if (!consumed) {
               this.needsRepaint = false;
            }
         }

         // The screen that received the event becomes the painted one, even when the key-10000
         // path has just popped it.
         this.activeScreen = screen;
         return consumed;
      case 1:
         this.needsRepaint = false;
         screen.dispatch(this.midlet, 65532, keyCode, null);
         // After the leave notice, every screen is dropped without any further events.
         this.clearScreens();
         break;
      case 2:
         this.needsRepaint = false;
         screen.dispatch(this.midlet, 65533, keyCode, null);
         break;
      case 3:
         screen.dispatch(this.midlet, 65534, keyCode, null);
         this.needsRepaint = true;
      }

      return false;
   }

   public final boolean pushScreen(MobileListener screen) {
      return this.pushScreenWith(screen, 0, EMPTY_ARG);
   }

   public final boolean pushScreenAt(MobileListener listener, int eventType) {
      return this.pushScreenWith(listener, eventType, EMPTY_ARG);
   }

   /**
    * Returns false without pushing when the current top refuses to leave or the new screen refuses
    * to enter. The top is asked first, so if the new screen refuses, the old top stays on the
    * stack after it has already been told to leave. Stack.push returns its argument, so a
    * successful push yields true.
    */
   public final boolean pushScreenWith(MobileListener screen, int eventType, Object payload) {
      MobileListener current = null;
      boolean dismissed = false;
      if (!this.screens.empty()) {
         current = (MobileListener)this.screens.peek();
         dismissed = current.dispatch(this.midlet, 65532, eventType, payload);
      }

      if (current != null && !dismissed) {
         return dismissed;
      } else if (!screen.dispatch(this.midlet, 65531, eventType, payload)) {
         return false;
      } else {
         return this.screens.push(screen) != null;
      }
   }

   public final boolean popScreen(int eventType, Object payload) {
      MobileListener current = null;
      if (this.screens.empty()) {
         return false;
      } else {
         current = (MobileListener)this.screens.peek();
         if (!current.dispatch(this.midlet, 65532, eventType, payload)) {
            return false;
         } else {
            this.screens.pop();
            // An emptied stack counts as success; otherwise the result is whether the revealed
            // screen accepts re-entry.
            return this.screens.empty() || ((MobileListener)this.screens.peek()).dispatch(this.midlet, 65531, eventType, payload);
         }
      }
   }

   public final boolean goBack() {
      return this.popScreen(0, EMPTY_ARG);
   }

   private boolean dispatchEvent(int eventType) {
      return this.popScreen(eventType, EMPTY_ARG);
   }

   public final void requestRepaint(int trigger) {
      this.needsRepaint = true;
   }

   public static int getFrameDelta() {
      return frameDelta;
   }

   private void clearScreens() {
      while(!this.screens.empty()) {
         this.screens.pop();
      }

   }

   public final void showNotify() {
      try {
         Thread.sleep(300L);
      } catch (Exception e) {
      }

      Thread.yield();
      // Restarting the frame clock here keeps the hidden period out of the next frameDelta.
      lastFrameTime = System.currentTimeMillis();
      this.handleEvent(3, 0);
      this.paused = false;
      this.needsRepaint = true;

      try {
         Thread.sleep(100L);
      } catch (Exception e) {
      }

      Thread.yield();
   }

   public final void hideNotify() {
      try {
         Thread.sleep(200L);
      } catch (Exception e) {
      }

      Thread.yield();
      this.handleEvent(2, 0);
      // Set after the hide event, so paint draws nothing until showNotify clears it.
      this.paused = true;
      Thread.yield();
   }

   public final void keyPressed(int keyCode) {
      this.handleEvent(257, keyCode);
   }

   public final void keyReleased(int keyCode) {
      this.handleEvent(258, keyCode);
   }

   /**
    * Only one clip is held at a time; a second save overwrites the first.
    */
   public static void saveClip(Graphics graphics) {
      clipX = graphics.getClipX();
      clipY = graphics.getClipY();
      clipWidth = graphics.getClipWidth();
      clipHeight = graphics.getClipHeight();
   }

   public static void restoreClip(Graphics graphics) {
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final void run() {
      while(true) {
         try {
            Thread.sleep(50L);
         } catch (Exception e) {
         }

         // while shown, a stall of more than 500 ms since the last paint is handled like a hide/show cycle
         if (!this.paused && lastPaintTime != -1L && System.currentTimeMillis() - lastPaintTime > 500L) {
            this.hideNotify();
            this.showNotify();
         }

         // Each pass sleeps 100 ms in total on top of its work, so frames come at most about ten
         // times per second.
         if (this.needsRepaint) {
            updateFrameTime();
            this.updateScreen();
            this.repaint();
            // serviceRepaints blocks until paint has run, so lastPaintTime marks a finished frame.
            this.serviceRepaints();
            lastPaintTime = System.currentTimeMillis();
         }

         try {
            Thread.sleep(50L);
         } catch (Exception e) {
         }
      }
   }
}
