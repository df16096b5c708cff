/*
 * Holds how an ImageBlock is shown: its position, size, scale and visibility. The constructor sets
 * a 50 by 50 size and scale 256 on both axes. setPose replaces everything except rotation in one
 * call.
 */
package unnamed;

public final class PoseState extends Ranked {
   public final ImageBlock target;
   public final int[] position = new int[3];
   public final short[] size = new short[2];
   public final int[] rotation = new int[3];
   public int scaleX;
   public int scaleY;
   public boolean visible;

   public PoseState(ImageBlock target) {
      this.target = target;
      this.position[0] = 0;
      this.position[1] = 0;
      this.position[2] = 0;
      this.size[0] = 50;
      this.size[1] = 50;
      this.scaleX = 256;
      this.scaleY = 256;
      this.visible = true;
   }

   public final void setPose(int[] newPosition, short width, short height, int scaleX, int scaleY, boolean visible) {
      // position is final, so it is filled in place through MathUtil.copy.
      MathUtil.copy(this.position, newPosition);
      this.size[0] = width;
      this.size[1] = height;
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.visible = visible;
   }
}
