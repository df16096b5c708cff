package unnamed;

/**
 * One point of a ball's rolling path: where it is, how fast it goes and how long it takes to get there.
 */
public final class Segment {
   /**
    * Three components each; the arrays are final, so they can be changed but never replaced.
    */
   public final int[] position = new int[3];
   public final int[] velocity = new int[3];
   public int duration;
   public boolean chained;
}
