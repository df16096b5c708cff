package unnamed;

/**
 * A named run of sprite frames played by an Animator.
 */
public final class Sequence {
   /**
    * Sprite.parse sizes frames to exactly frameCount. endFrame is read as a signed 16-bit value.
    */
   public short[] frames;
   public int frameCount;
   public int frameTicks;
   public short endFrame;
}
