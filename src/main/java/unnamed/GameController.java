/*
 * Adapts a hole screen to the canvas's screen stack. dispatch maps each numeric event to the held
 * HoleScreen, creates that screen on show or update, and drops it when told to leave or when it is
 * re-entered before loading ends. A screen id requested with the enter event is stored in
 * screenId. setAnimationState turns that id into the HoleScreen's next state and argument, either
 * at once or when the game is first created by the update event. Key, soft-key and paint events
 * are forwarded only while a game exists.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameController implements FrameTimer {
   public HoleScreen game;
   private int screenId;

   public final int advanceLoading(long elapsed) {
      return this.game.advanceLoading(elapsed);
   }

   public final boolean cancelLoading() {
      this.game = null;
      return true;
   }

   public final byte getPar(int i) {
      return this.game.holePars[i];
   }

   public final short getHoleLength(int i) {
      // Lengths are stored per tee set and converted to the chosen units before being narrowed to
      // a short.
      short stat = this.game.holeLengths[this.game.game.gameData.teeSet][i];
      return (short)this.game.game.formatStat(stat, 0, this.game.game.gameData.units);
   }

   public final boolean dispatch(MIDlet src, int eventType, int keyCode, Object args) {
      switch(eventType) {
      case 257:
         return this.game != null ? this.game.handleKeyPress((Mobile)src, keyCode) : false;
      case 258:
         return this.game != null ? this.game.handleKeyRelease(keyCode) : false;
      case 28674:
         return this.game != null ? this.game.handleSoftKey((Mobile)src, keyCode) : false;
      case 65530:
         if (this.game != null) {
            this.game.paintScreen((Mobile)src, (Graphics)args);
         }

         return true;
      case 65531:
         // Entering while the game has not finished loading (loadStep below 100) discards it, so a
         // fresh one is built on the next show or update.
         if (this.game != null && this.game.loadStep < 100) {
            this.game = null;
            return true;
         }

         // Codes 0 and 10000 carry no screen request and only stop the sound player. Any other
         // code is a screen id, with an Integer mode in args.
         if (keyCode != 0 && keyCode != 10000) {
            return this.setScreen((Mobile)src, keyCode, ((Integer)args).intValue());
         }

         ResourceManager.getStorage().stopPlayer();
         return true;
      case 65532:
         // Leave events are always accepted. Code 1 drops the game, and codes other than 2 and 28
         // also stop the sound, return to the main menu and reset the camera.
         switch(keyCode) {
         case 1:
            this.game = null;
            return true;
         default:
            if (this.game != null) {
               if (keyCode != 2 && keyCode != 28) {
                  ResourceManager.getStorage().stopPlayer();
                  ((Mobile)src).inputHandler.panel.returnToMainMenu((Mobile)src);
                  this.game.resetCamera();
               }

               return true;
            }

            return true;
         }
      case 65533:
         if (this.game != null) {
            this.game.onHide();
         }

         return true;
      case 65534:
         if (this.game == null) {
            this.game = new HoleScreen();
            if (this.game == null) {
               return true;
            }
         }

         this.game.onShow();
         return true;
      case 65535:
         return this.startGame((Mobile)src);
      default:
         return false;
      }
   }

   private boolean setScreen(Mobile mobile, int type, int mode) {
      // Id 28 with mode 1 is handled as id 12, so setAnimationState takes the round-mode branch.
      if (type == 28 && mode == 1) {
         type = 12;
      }

      this.screenId = type;
      if (this.game != null) {
         this.setAnimationState(mobile, type, false);
      }

      return true;
   }

   private boolean startGame(Mobile mobile) {
      if (this.game != null) {
         // An existing game only advances one frame. A new game is linked to the Mobile before the
         // stored screenId is applied, because setAnimationState writes into game.
         this.game.updateFrame(mobile);
         return true;
      } else {
         this.game = new HoleScreen();
         if (this.game == null) {
            return false;
         } else {
            this.game.game = mobile;
            this.setAnimationState(mobile, this.screenId, true);
            return true;
         }
      }
   }

   public final boolean isStarted() {
      return this.game != null;
   }

   private void setAnimationState(Mobile mobile, int index, boolean init) {
      byte state;
      // Ids 10, 11 and 13 to 17 copy the selected golfer and course into the round and start with
      // stateArg 6, 0, 1, 2, 3, 4 and 5 respectively. Id 12 keeps the round's choices and uses its
      // roundMode. Id 9 resumes, or continues on first creation. Any other id leaves nextState as
      // it was.
      switch(index) {
      case 9:
         if (!init) {
            state = HoleScreen.RESUME;
         } else {
            state = HoleScreen.CONTINUE;
         }
         break;
      case 10:
         mobile.gameData.roundGolfer = mobile.gameData.golfer;
         mobile.gameData.roundCourse = mobile.gameData.course;
         this.game.stateArg = 6;
         state = HoleScreen.START;
         break;
      case 11:
         mobile.gameData.roundGolfer = mobile.gameData.golfer;
         mobile.gameData.roundCourse = mobile.gameData.course;
         this.game.stateArg = 0;
         state = HoleScreen.START;
         break;
      case 12:
         this.game.stateArg = mobile.gameData.roundMode;
         state = HoleScreen.START;
         break;
      case 13:
         mobile.gameData.roundGolfer = mobile.gameData.golfer;
         mobile.gameData.roundCourse = mobile.gameData.course;
         this.game.stateArg = 1;
         state = HoleScreen.START;
         break;
      case 14:
         mobile.gameData.roundGolfer = mobile.gameData.golfer;
         mobile.gameData.roundCourse = mobile.gameData.course;
         this.game.stateArg = 2;
         state = HoleScreen.START;
         break;
      case 15:
         mobile.gameData.roundGolfer = mobile.gameData.golfer;
         mobile.gameData.roundCourse = mobile.gameData.course;
         this.game.stateArg = 3;
         state = HoleScreen.START;
         break;
      case 16:
         mobile.gameData.roundGolfer = mobile.gameData.golfer;
         mobile.gameData.roundCourse = mobile.gameData.course;
         this.game.stateArg = 4;
         state = HoleScreen.START;
         break;
      case 17:
         mobile.gameData.roundGolfer = mobile.gameData.golfer;
         mobile.gameData.roundCourse = mobile.gameData.course;
         this.game.stateArg = 5;
         state = HoleScreen.START;
         break;
      default:
         return;
      }

      this.game.nextState = state;
   }
}
