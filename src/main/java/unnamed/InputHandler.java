/*
 * Drives the main menu: dispatch routes input, paint and tick events to the MenuScreen, while
 * advanceLoading builds the menu's parts one step per call. The two share progress, and dispatch
 * hands this object to the loading screen on event 65531 until progress reaches 100. Each loading
 * step creates one missing part or polls a load already started.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The main-menu screen: loads the menu's parts when it first becomes top, then drives the MenuScreen.
 */
public final class InputHandler implements FrameTimer {
   public MenuScreen panel;
   private boolean pushed;
   private int progress;

   public final boolean dispatch(MIDlet midlet, int eventType, int param, Object data) {
      Mobile mobile = (Mobile)midlet;
      switch(eventType) {
      case 257:
         return this.panel.handleKeyAction(mobile, param);
      case 28674:
         return this.panel.handleKey(mobile, param);
      case 65530:
         this.panel.paint(mobile, (Graphics)data);
         return true;
      case 65531:
         // The first 65531 event only sets pushed; loading starts on the next one.
         if (!this.pushed) {
            this.pushed = true;
            return true;
         }
         // Until progress is 100, this event restarts the loading screen with this object as its
         // timer.
         if (this.progress != 100) {
            mobile.loadingScreen.start(this, 0);
            return true;
         }
         if (param == 8) {
            mobile.destroyApp(true);
            return true;
         }
         // After trying to open wapUri, the event still goes on to the panel; a failed request is
         // only printed.
         if (param == 29) {
            try {
               mobile.platformRequest(mobile.wapUri);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         return this.panel.onEvent(mobile, param, data);
      case 65535:
         // the menu's music plays while sound is on (play does nothing when it is off)
         if (!ResourceManager.getStorage().isPlaying()) {
            ResourceManager.getStorage().play(SoundManager.INTRO);
         }
         this.panel.update(mobile);
         return true;
      case 65532:
      case 65533:
      case 65534:
         return true;
      default:
         return false;
      }
   }

   // one loading step per part: the HUD frame, the menu, the events, the 3D backdrop with its hole, the scorecard
   public final int advanceLoading(long time) {
      Mobile mobile = Mobile.getInstance();
      if (mobile.hudOverlay == null) {
         mobile.hudOverlay = new HudOverlay();
      } else if (this.progress < 20) {
         // Progress rises with the load result divided by 5, so a result of 100 gives 20 and moves
         // on to creating the panel.
         this.progress = mobile.hudOverlay.waitForLoad(time) / 5;
      } else if (this.panel == null) {
         this.panel = new MenuScreen();
         this.progress = 20;
      } else if (this.progress < 50) {
         // This maps the panel's load onto 20..50, for example 100 * 3 / 10 = 30, so 20 + 30 = 50.
         this.progress = 20 + this.panel.waitForLoad(time) * 3 / 10;
      } else if (mobile.courseEvents == null) {
         mobile.courseEvents = new AnimationData();
         mobile.courseEvents.load((byte)0);
         this.progress = 55;
      } else if (mobile.holeView == null) {
         mobile.holeView = new GolfHoleView(0, 11, mobile.screenWidth, mobile.screenHeight - 22);
         Mobile.buildPebFileName(mobile, (byte)1);
         this.progress = 60;
      } else if (this.progress < 90) {
         // This maps onto 60..90 the same way, so a result of 100 gives 90 and leads to the final
         // step.
         this.progress = 60 + mobile.holeView.update("", Mobile.fileNameBuffer.toString(), 0) * 3 / 10;
      } else {
         mobile.scoreScreen = new ScorecardPanel();
         mobile.gameData.checkPacks();
         mobile.gameData.checkAltPacks();
         this.progress = 100;
      }
      return this.progress;
   }

   /**
    * Always reports that cancelling the loading is allowed.
    */
   public final boolean cancelLoading() {
      return true;
   }
}
