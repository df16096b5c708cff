/*
 * Draws a black bordered panel, sized to the canvas, with corner images, an optional header line
 * and page arrows. Its images and font are fetched one per loadStep call in a fixed order.
 * waitForLoad repeats those calls until progress reaches 99 or the time limit passes. The drawing
 * methods use the images directly, so loading must be complete before any of them is called.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudOverlay {
   private Image topEdge;
   private Image topLeftCorner;
   private Image topRightCorner;
   private Image bottomLeftCorner;
   private Image bottomRightCorner;
   private Image upArrow;
   private Image downArrow;
   private TextRenderer font;
   public int screenWidth;
   public int screenHeight;

   public final int waitForLoad(long timeout) {
      int progress;
      long start;
      // Busy-waits without sleeping. A failing step returns -1, which keeps the loop retrying that
      // same step until the timeout, and the -1 is then returned.
      for(progress = 0, start = System.currentTimeMillis(); (progress = this.loadStep()) < 99 && System.currentTimeMillis() - start < timeout; ) {
      }

      return progress;
   }

   public HudOverlay() {
      this.screenWidth = Mobile.getInstance().canvas.getWidth();
      this.screenHeight = Mobile.getInstance().canvas.getHeight();
   }

   public final void paintFrame(Graphics dst, int yOffset, int height, StringBuffer header) {
      int savedColor = dst.getColor();
      dst.setColor(0);
      HoleScreen.drawImageClipped(this.topLeftCorner, dst, 0, yOffset);
      HoleScreen.drawImageClipped(this.topRightCorner, dst, this.screenWidth - this.topRightCorner.getWidth(), yOffset);
      // Height grows by half the top-left corner's height plus 2; for example, a 10-pixel corner
      // turns 50 into 57, and that value places the bottom corners.
      height += (this.topLeftCorner.getHeight() >> 1) + 2;
      dst.fillRect(this.topLeftCorner.getWidth(), yOffset, this.screenWidth - this.topLeftCorner.getWidth() - this.topRightCorner.getWidth(), this.topRightCorner.getHeight());
      dst.fillRect(0, yOffset + this.topLeftCorner.getHeight(), 2, height - this.bottomRightCorner.getHeight());
      dst.fillRect(this.screenWidth - this.topRightCorner.getWidth(), yOffset + this.topRightCorner.getHeight(), this.screenWidth - 1, height - this.bottomRightCorner.getHeight());
      HoleScreen.drawImageClipped(this.bottomLeftCorner, dst, 0, yOffset + height);
      HoleScreen.drawImageClipped(this.bottomRightCorner, dst, this.screenWidth - this.bottomRightCorner.getWidth(), yOffset + height);
      // The bottom strip is 2 pixels high and ends at the lower edge of the bottom corner images.
      dst.fillRect(this.bottomLeftCorner.getWidth(), yOffset + height + this.bottomRightCorner.getHeight() - 2, this.screenWidth - this.bottomRightCorner.getWidth() - this.bottomRightCorner.getWidth(), 2);
      HoleScreen.drawImageClipped(this.topEdge, dst, 2, yOffset + this.topRightCorner.getHeight());
      if (header != null) {
         // The header sits 3 pixels above the frame's top.
         this.font.drawText(dst, header, 0, yOffset - 3, 0, 2);
      }

      dst.setColor(savedColor);
   }

   public final void paintArrows(Graphics dst, int yOffset, int height, int pageIndex, int totalPages, int pagesShown) {
      // The down arrow shows while pagesShown is below totalPages minus pageIndex. For example,
      // totalPages 5, pageIndex 2 and pagesShown 1 show both arrows.
      int i = totalPages - pageIndex;
      if (pagesShown > 0) {
         this.paintUpArrow(dst, yOffset);
      }

      if (pagesShown < i) {
         this.paintDownArrow(dst, yOffset, height);
      }

   }

   public final void paintUpArrow(Graphics dst, int yOffset) {
      // The arrow is centered in the right corner's column, and the shift applies after the
      // subtraction. With screen width 176, a corner 12 wide and an arrow 6 wide, x is 164 + 3 =
      // 167.
      HoleScreen.drawImageClipped(this.upArrow, dst, this.screenWidth - this.topRightCorner.getWidth() + (this.topRightCorner.getWidth() - this.upArrow.getWidth() >> 1), yOffset + this.topRightCorner.getHeight() + 2);
   }

   public final void paintDownArrow(Graphics dst, int yOffset, int height) {
      HoleScreen.drawImageClipped(this.downArrow, dst, this.screenWidth - this.bottomRightCorner.getWidth() + (this.bottomRightCorner.getWidth() - this.downArrow.getWidth() >> 1), yOffset + height + 2);
   }

   public final int getTopHeight() {
      return this.topRightCorner.getHeight();
   }

   public final int getLeftOffset() {
      return this.bottomLeftCorner.getWidth() >> 1;
   }

   public static int getPadding() {
      return 2;
   }

   public final int getRightEdgeX() {
      return this.screenWidth - this.bottomRightCorner.getWidth();
   }

   private int loadStep() {
      // Each call loads only the first missing piece and returns its progress: 20 for the font,
      // then 30 through 90 for the frame and arrow images, and 100 once all are present. A load
      // that returns null is reported as -1.
      if (this.font == null) {
         this.font = (TextRenderer)ResourceManager.load(ResourceManager.TYPE_FONT, "font.fnt");
         if (this.font == null) {
            return -1;
         }

         this.font.setLayoutMode((byte)1);
         this.font.setSize(this.screenWidth, this.screenHeight);
         return 20;
      } else if (this.topEdge == null) {
         this.topEdge = IndexedResources.getInstance().createImage(38);
         return this.topEdge != null ? 30 : -1;
      } else if (this.topLeftCorner == null) {
         this.topLeftCorner = IndexedResources.getInstance().createImage(35);
         return this.topLeftCorner != null ? 40 : -1;
      } else if (this.topRightCorner == null) {
         this.topRightCorner = IndexedResources.getInstance().createImage(36);
         return this.topRightCorner != null ? 50 : -1;
      } else if (this.bottomLeftCorner == null) {
         this.bottomLeftCorner = IndexedResources.getInstance().createImage(33);
         return this.bottomLeftCorner != null ? 60 : -1;
      } else if (this.bottomRightCorner == null) {
         this.bottomRightCorner = IndexedResources.getInstance().createImage(34);
         return this.bottomRightCorner != null ? 70 : -1;
      } else if (this.upArrow == null) {
         this.upArrow = IndexedResources.getInstance().createImage(8);
         return this.upArrow != null ? 80 : -1;
      } else if (this.downArrow == null) {
         this.downArrow = IndexedResources.getInstance().createImage(3);
         return this.downArrow != null ? 90 : -1;
      } else {
         return 100;
      }
   }
}
