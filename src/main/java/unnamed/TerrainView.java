/*
 * Builds and draws a 24 by 24 height grid around a centre point, using a byte height table loaded
 * from record 92. setScale must run first: it allocates the per-cell buffers, loads the table and
 * picks the vertical scale. updateGrid rotates each cell's offset by an angle, looks up its
 * height, projects it through a GolfHoleView and marks which cells are open. drawShadedEdges and
 * drawColoredEdges then draw edges between open neighbours in a strip of columns 10 to 13 and rows
 * 0 to 13. sampleHeight and fillCorners read heights at arbitrary points, taking rotateCell's
 * output from cellX and cellY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TerrainView {
   public int originX = 0;
   public int originY = 0;
   /**
    * Indexed column + row × 24. Entry 275, cell (11, 11), is the reference height that every
    * lookup subtracts.
    */
   private byte[] heightTable;
   /**
    * Multiplier in sixteenths used by sampleHeight and fillCorners; updateGrid uses scale instead.
    */
   private int baseScale = 11;
   private int scale = 15;
   /**
    * Quarter turns 0 to 3, applied by rotateCell.
    */
   private int orientation = 0;
   /**
    * Output of rotateCell; cellX and cellY are read right after each call.
    */
   public int cellX;
   public int cellY;
   /**
    * World heights from the last updateGrid, indexed column + row × 24.
    */
   private int[] heights;
   private int[][] screenPoints;
   /**
    * A cell is 0 only when it projected and findSurface reported flag 3, otherwise 1. Only edges
    * between two 0 cells are drawn.
    */
   private byte[] blocked;
   /**
    * Per-edge phase from 0 to 512 for drawEdge's dot; updateGrid resets it to 256 and
    * drawShadedEdges advances it.
    */
   private int[] edgeShadeH;
   private int[] edgeShadeV;
   /**
    * Reused by updateGrid to query the surface at each grid point.
    */
   public TripleRecord scratch = new TripleRecord();
   /**
    * When true, updateGrid only copies the origin, both draw methods do nothing and sampleHeight
    * returns 1.
    */
   public boolean disabled = false;

   /**
    * Orientation 1 sends (0, 5) to (5, 23), orientation 2 sends it to (23, 18) and orientation 3
    * to (18, 0); any other value leaves the cell unchanged.
    */
   private void rotateCell(int column, int row) {
      int rotatedX = column;
      int rotatedY = row;
      switch(this.orientation) {
      case 1:
         rotatedX = row;
         rotatedY = 24 - column - 1;
         break;
      case 2:
         rotatedX = 24 - column - 1;
         rotatedY = 24 - row - 1;
         break;
      case 3:
         rotatedX = 24 - row - 1;
         rotatedY = column;
      }

      this.cellX = rotatedX;
      this.cellY = rotatedY;
   }

   // Warm colours for cells at or above the reference height, cool ones below it.
   private static int shadeColor(int height, int reference) {
      // The tiers are distance 0, 1 to 2, 3, 4 to 5, and 6 or more. A height equal to the
      // reference gets the same colour on both paths, and below the reference the 1 to 2 and 4 to
      // 5 tiers share one colour.
      int diff = reference - height;
      if(diff < 0) {
         diff = -diff;
      }

      if(height >= reference) {
         if(diff >= 6) {
            return 14622238;
         }

         if(diff >= 4) {
            return 14651422;
         }

         if(diff >= 3) {
            return 13555996;
         }

         if(diff >= 1) {
            return 9288247;
         }

         if(diff >= 0) {
            return 7446841;
         }
      }

      if(diff >= 6) {
         return 3830480;
      } else if(diff >= 4) {
         return 502647;
      } else if(diff >= 3) {
         return 4766918;
      } else if(diff >= 1) {
         return 502647;
      } else if(diff >= 0) {
         return 7446841;
      } else {
         return 0;
      }
   }

   // Plots a single white point at phase/512 along the edge.
   private static void drawEdge(Graphics g, int x1, int y1, int x2, int y2, int phase) {
      // Walks the line with Bresenham steps along its longer axis and plots only the pixel whose
      // major coordinate equals the target. If the target falls outside the span, nothing is
      // drawn. The caller's colour is restored afterwards.
      int oldColor = g.getColor();
      g.setColor(16777215);
      int dx = x2 - x1;
      int dy = y2 - y1;
      int signedDx = dx;
      int negatedDy = -dy;
      if(dx < 0) {
         dx = -dx;
      }

      if(dy < 0) {
         dy = -dy;
      }

      int error;
      int target;
      int step;
      int swap;
      if(dx >= dy) {
         // The target is computed before any swap, measured from the first endpoint: x1 10, x2 30
         // and phase 256 give 20.
         target = x1 + phase * signedDx / 512;
         if(x1 > x2) {
            swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
         }

         if(y1 > y2) {
            step = -1;
         } else {
            step = 1;
         }

         // error starts at dx and loses 2dy per column; when it goes negative, y moves one row and
         // 2dx is added back.
         error = dx;
         int twoDx = dx << 1;
         int twoDy = dy << 1;

         while(x1 <= x2) {
            if(target == x1) {
               g.drawLine(x1, y1, x1, y1);
               break;
            }

            error -= twoDy;
            ++x1;
            if(error < 0) {
               y1 += step;
               error += twoDx;
            }
         }

         g.setColor(oldColor);
      } else {
         // Here the target runs from the second endpoint toward the first, so phase 0 lands on y2,
         // the reverse of the wider-than-tall case.
         target = y2 + phase * negatedDy / 512;
         if(y1 > y2) {
            swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
         }

         if(x1 > x2) {
            step = -1;
         } else {
            step = 1;
         }

         error = dy;
         int twoDx = dx << 1;
         int twoDy = dy << 1;

         while(y1 <= y2) {
            if(y1 == target) {
               g.drawLine(x1, y1, x1, y1);
               break;
            }

            error -= twoDx;
            ++y1;
            if(error < 0) {
               x1 += step;
               error += twoDy;
            }
         }

         g.setColor(oldColor);
      }

   }

   // Draws a line blending from color1 to color2, channels kept in 8.8 fixed point.
   private static void drawGradientEdge(Graphics g, int x1, int y1, int x2, int y2, int color1, int color2) {
      int oldColor = g.getColor();
      int dx = x2 - x1;
      int dy = y2 - y1;
      int stepRed = 0;
      int stepGreen = 0;
      int stepBlue = 0;
      // The byte cast and mask keep 8 bits per channel; the shifts below leave 8 low bits for
      // fractional steps.
      int red1 = (byte)(color1 >> 16) & 255;
      int green1 = (byte)(color1 >> 8) & 255;
      int blue1 = (byte)color1 & 255;
      int red2 = (byte)(color2 >> 16) & 255;
      int green2 = (byte)(color2 >> 8) & 255;
      int blue2 = (byte)color2 & 255;
      red1 <<= 8;
      green1 <<= 8;
      blue1 <<= 8;
      red2 <<= 8;
      green2 <<= 8;
      blue2 <<= 8;
      if(dx < 0) {
         dx = -dx;
      }

      if(dy < 0) {
         dy = -dy;
      }

      int swap;
      if(dx >= dy) {
         // The colours are swapped along with the endpoints so each stays tied to its own end
         // while the walk runs in increasing x.
         if(x1 > x2) {
            swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
            swap = red1;
            red1 = red2;
            red2 = swap;
            swap = green1;
            green1 = green2;
            green2 = swap;
            swap = blue1;
            blue1 = blue2;
            blue2 = swap;
         }

         // A zero-length line keeps all steps at 0.
         if(dx > 0) {
            stepRed = (red2 - red1) / dx;
            stepGreen = (green2 - green1) / dx;
            stepBlue = (blue2 - blue1) / dx;
         }

         int step = y1 > y2 ? -1 : 1;
         int error = dx;
         int twoDx = dx << 1;
         int twoDy = dy << 1;

         while(x1 <= x2) {
            // The colour is stepped before each pixel, so the first pixel is already one step past
            // color1. For red 0 to 255 over dx 10, the step is 6528 and the first pixel's red is
            // 6528 >> 8 = 25.
            red1 += stepRed;
            green1 += stepGreen;
            blue1 += stepBlue;
            g.setColor((red1 >> 8 << 16) + (green1 >> 8 << 8) + (blue1 >> 8));
            g.drawLine(x1, y1, x1, y1);
            error -= twoDy;
            ++x1;
            if(error < 0) {
               y1 += step;
               error += twoDx;
            }
         }

         g.setColor(oldColor);
      } else {
         if(y1 > y2) {
            swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
            swap = red1;
            red1 = red2;
            red2 = swap;
            swap = green1;
            green1 = green2;
            green2 = swap;
            swap = blue1;
            blue1 = blue2;
            blue2 = swap;
         }

         if(dy > 0) {
            stepRed = (red2 - red1) / dy;
            stepGreen = (green2 - green1) / dy;
            stepBlue = (blue2 - blue1) / dy;
         }

         int step = x1 > x2 ? -1 : 1;
         int error = dy;
         int twoDx = dx << 1;
         int twoDy = dy << 1;

         while(y1 <= y2) {
            red1 += stepRed;
            green1 += stepGreen;
            blue1 += stepBlue;
            g.setColor((red1 >> 8 << 16) + (green1 >> 8 << 8) + (blue1 >> 8));
            g.drawLine(x1, y1, x1, y1);
            error -= twoDx;
            ++y1;
            if(error < 0) {
               x1 += step;
               error += twoDy;
            }
         }

         g.setColor(oldColor);
      }

   }

   public TerrainView() {
   }

   /**
    * Must run before updateGrid, the draw methods, sampleHeight and fillCorners: on its first call
    * it allocates the 576-cell buffers and loads the table. Zoom 11, 13 and 15 give scale 15, 17
    * and 19; any other value keeps the current scale.
    */
   public final void setScale(int zoom) {
      if(this.heights == null) {
         this.heights = new int[576];
      }

      if(this.screenPoints == null) {
         this.screenPoints = new int[576][];

         for(int i = 0; i < 576; ++i) {
            this.screenPoints[i] = new int[2];
         }
      }

      if(this.blocked == null) {
         this.blocked = new byte[576];
      }

      if(this.edgeShadeH == null) {
         this.edgeShadeH = new int[576];
      }

      if(this.edgeShadeV == null) {
         this.edgeShadeV = new int[576];
      }

      if(this.heightTable == null) {
         this.heightTable = IndexedResources.getInstance().loadRecord(92);
      }

      switch(zoom) {
      case 11:
         this.scale = 15;
         break;
      case 13:
         this.scale = 17;
         break;
      case 15:
         this.scale = 19;
      default:
      }
   }

   /**
    * Each cell's world point is its grid offset rotated by angle and added to center. Its height
    * comes through findColumn, findRow and rotateCell, and its screen position from
    * view.projectWorld.
    */
   public final void updateGrid(int[] center, GolfHoleView view, int angle) {
      this.originX = view.originX;
      this.originY = view.originY;
      if(!this.disabled) {
         int[] point = new int[3];
         int sin = MathUtil.sin(angle);
         int cos = MathUtil.cos(angle);

         for(int row = 0; row < 24; ++row) {
            for(int column = 0; column < 24; ++column) {
               int index = column + row * 24;
               // Offsets run from -368 at index 0 to +368 at index 23 in steps of 32, so center
               // falls between cells 11 and 12.
               int localX = column * 32 - 368;
               int localZ = row * 32 - 368;
               // The right shift by 8 scales the products of MathUtil's sin and cos back down.
               point[0] = (localX * cos - localZ * sin) >> 8;
               point[2] = (localX * sin + localZ * cos) >> 8;
               point[0] += center[0];
               point[2] += center[2];
               this.rotateCell(this.findColumn(point, center), this.findRow(point, center));
               int cellColumn = this.cellX;
               int cellRow = this.cellY;
               // Height is in sixteenths of scale per table step: scale 15 and a table difference
               // of 8 give 120 >> 4 = 7 above center.
               point[1] = (this.scale * (this.heightTable[cellColumn + cellRow * 24] - this.heightTable[275])) >> 4;
               point[1] += center[1];
               this.heights[index] = point[1];
               // Each cell starts blocked and opens only when projection returns true and the
               // surface query then reports flag 3.
               this.blocked[index] = 1;
               if(view.projectWorld(point, this.screenPoints[index])) {
                  MathUtil.copy(this.scratch.coords, point);
                  SoftRenderer.findSurface(view.course, this.scratch);
                  if(this.scratch.flag == 3) {
                     this.blocked[index] = 0;
                  }
               }
            }
         }

         // Each update resets the phase of every edge joining two open cells to the midpoint 256;
         // edges touching blocked cells keep their old phase.
         for(int i = 0; i < 23; ++i) {
            for(int j = 0; j < 23; ++j) {
               int index = j + i * 24;
               int nextIndex = index + 1;
               if(this.blocked[index] == 0 && this.blocked[nextIndex] == 0) {
                  this.edgeShadeH[index] = 256;
               }

               // vIndex swaps the roles of i and j, naming the edge from row j to row j + 1 in
               // column i.
               int vIndex = i + j * 24;
               if(this.blocked[vIndex] == 0 && this.blocked[i + (j + 1) * 24] == 0) {
                  this.edgeShadeV[vIndex] = 256;
               }
            }
         }

      }
   }

   /**
    * Uses baseScale rather than scale, matching fillCorners: a table difference of 8 gives 88 >> 4
    * = 5 above center[1].
    */
   public final int sampleHeight(int[] point, int[] center) {
      if(this.disabled) {
         return 1;
      } else {
         this.rotateCell(this.findColumn(point, center), this.findRow(point, center));
         int index = this.cellX + this.cellY * 24;
         return center[1] + ((this.baseScale * (this.heightTable[index] - this.heightTable[275])) >> 4);
      }
   }

   private static int clampColumn(int column) {
      if(column < 0) {
         return 0;
      } else {
         return column >= 24?23:column;
      }
   }

   private static int clampRow(int row) {
      if(row < 0) {
         return 0;
      } else {
         return row >= 24?23:row;
      }
   }

   /**
    * Converts the offset from center[0] into 32-unit steps with truncating division, then adjusts
    * by one cell. A point 16 above center[0] gives 11 - 0 + 1 = 12, and one 16 below gives 11. The
    * result is clamped to 0 to 23.
    */
   private int findColumn(int[] point, int[] center) {
      int offset = center[0] - point[0];
      int column = 11 - offset / 32;
      if(offset > 0) {
         if(offset > 32) {
            --column;
         }
      } else if(offset < 0 && offset < 32) {
         ++column;
      }

      return clampColumn(column);
   }

   /**
    * Applies the findColumn mapping to the z coordinate against center[2].
    */
   private int findRow(int[] point, int[] center) {
      int offset = center[2] - point[2];
      int row = 11 - offset / 32;
      if(offset > 0) {
         if(offset > 32) {
            --row;
         }
      } else if(offset < 0 && offset < 32) {
         ++row;
      }

      return clampRow(row);
   }

   /**
    * Fills corners 0 to 3 with the cell under point and its neighbours in the order (c, r), (c+1,
    * r), (c+1, r+1), (c, r+1). Each neighbour is clamped, so at column or row 23 the corners
    * repeat. depth holds the baseScale height, and minX and minY hold the cell's column and row.
    * corners needs four non-null entries, and disabled is not checked.
    */
   public final void fillCorners(int[] point, int[] center, Extent[] corners) {
      this.rotateCell(this.findColumn(point, center), this.findRow(point, center));
      int column = this.cellX;
      int row = this.cellY;
      corners[0].depth = center[1] + ((this.baseScale * (this.heightTable[column + row * 24] - this.heightTable[275])) >> 4);
      corners[0].minX = column;
      corners[0].minY = row;
      int nextColumn = clampColumn(column + 1);
      corners[1].depth = center[1] + ((this.baseScale * (this.heightTable[nextColumn + row * 24] - this.heightTable[275])) >> 4);
      corners[1].minX = nextColumn;
      corners[1].minY = row;
      int nextRow = clampRow(row + 1);
      corners[2].depth = center[1] + ((this.baseScale * (this.heightTable[nextColumn + nextRow * 24] - this.heightTable[275])) >> 4);
      corners[2].minX = nextColumn;
      corners[2].minY = nextRow;
      corners[3].depth = center[1] + ((this.baseScale * (this.heightTable[column + nextRow * 24] - this.heightTable[275])) >> 4);
      corners[3].minX = column;
      corners[3].minY = nextRow;
   }

   /**
    * Draws horizontal edges from columns 10–12 to 11–13 in rows 0 to 13, and vertical edges in
    * columns 10 to 13 from rows 0–12 to 1–13, joining open cells. Points are the raw screen
    * coordinates from projectWorld, without the origin subtraction that drawColoredEdges applies.
    */
   public final void drawShadedEdges(Graphics g) {
      if(!this.disabled) {
         for(int i = 0; i < 23; ++i) {
            for(int j = 0; j < 23; ++j) {
               int index = j + i * 24;
               int nextIndex = index + 1;
               if(i < 14 && j >= 10 && j <= 12 && this.blocked[index] == 0 && this.blocked[nextIndex] == 0) {
                  // The phase moves by 4 per unit of height drop and wraps: heights 10 and 7 take
                  // 256 to 268. Past 512 it restarts at 0, and below 0 it restarts at 512.
                  int heightDiff = this.heights[index] - this.heights[nextIndex];
                  this.edgeShadeH[index] += heightDiff << 2;
                  if(this.edgeShadeH[index] > 512) {
                     this.edgeShadeH[index] = 0;
                  } else if(this.edgeShadeH[index] < 0) {
                     this.edgeShadeH[index] = 512;
                  }

                  drawEdge(g, this.screenPoints[index][0], this.screenPoints[index][1], this.screenPoints[nextIndex][0], this.screenPoints[nextIndex][1], this.edgeShadeH[index]);
               }

               int vIndex = i + j * 24;
               int vNextIndex = i + (j + 1) * 24;
               if(j < 13 && i >= 10 && i <= 13 && this.blocked[vIndex] == 0 && this.blocked[vNextIndex] == 0) {
                  int spanX = Math.abs(this.screenPoints[vNextIndex][0] - this.screenPoints[vIndex][0]);
                  int spanY = Math.abs(this.screenPoints[vNextIndex][1] - this.screenPoints[vIndex][1]);
                  int heightDiff = this.heights[vIndex] - this.heights[vNextIndex];
                  // On edges taller than wide, drawEdge counts phase from the other endpoint, so
                  // the sign flips to keep the dot moving the same way along the edge.
                  if(spanX >= spanY) {
                     this.edgeShadeV[vIndex] += heightDiff << 2;
                  } else {
                     this.edgeShadeV[vIndex] -= heightDiff << 2;
                  }

                  if(this.edgeShadeV[vIndex] < 0) {
                     this.edgeShadeV[vIndex] = 512;
                  } else if(this.edgeShadeV[vIndex] > 512) {
                     this.edgeShadeV[vIndex] = 0;
                  }

                  drawEdge(g, this.screenPoints[vIndex][0], this.screenPoints[vIndex][1], this.screenPoints[vNextIndex][0], this.screenPoints[vNextIndex][1], this.edgeShadeV[vIndex]);
               }
            }
         }

      }
   }

   /**
    * Draws the same edges as drawShadedEdges, each as a gradient between the shadeColor of its two
    * ends, shifted by the origin copied in updateGrid.
    */
   public final void drawColoredEdges(Graphics g) {
      if(!this.disabled) {
         // Colours are relative to the height of cell (11, 11), index 275.
         int centerHeight = this.heights[275];

         for(int i = 0; i < 23; ++i) {
            for(int j = 0; j < 23; ++j) {
               int index = j + i * 24;
               int nextIndex = j + 1 + i * 24;
               if(i < 14 && j >= 10 && j <= 12 && this.blocked[index] == 0 && this.blocked[nextIndex] == 0) {
                  // When the two heights are equal, both ends are drawn at the first point's
                  // screen y, giving a level line.
                  if(this.heights[index] != this.heights[nextIndex]) {
                     drawGradientEdge(g, this.screenPoints[index][0] - this.originX, this.screenPoints[index][1] - this.originY, this.screenPoints[nextIndex][0] - this.originX, this.screenPoints[nextIndex][1] - this.originY, shadeColor(this.heights[index], centerHeight), shadeColor(this.heights[nextIndex], centerHeight));
                  } else {
                     drawGradientEdge(g, this.screenPoints[index][0] - this.originX, this.screenPoints[index][1] - this.originY, this.screenPoints[nextIndex][0] - this.originX, this.screenPoints[index][1] - this.originY, shadeColor(this.heights[index], centerHeight), shadeColor(this.heights[nextIndex], centerHeight));
                  }
               }

               index = i + j * 24;
               nextIndex = i + (j + 1) * 24;
               if(j < 13 && i >= 10 && i <= 13 && this.blocked[index] == 0 && this.blocked[nextIndex] == 0) {
                  drawGradientEdge(g, this.screenPoints[index][0] - this.originX, this.screenPoints[index][1] - this.originY, this.screenPoints[nextIndex][0] - this.originX, this.screenPoints[nextIndex][1] - this.originY, shadeColor(this.heights[index], centerHeight), shadeColor(this.heights[nextIndex], centerHeight));
               }
            }
         }

      }
   }
}
