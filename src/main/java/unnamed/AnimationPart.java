/*
 * Holds the fields AnimationData.load decodes for one part. clearArrays drops the group arrays so
 * a reused part keeps none from an earlier record, while the three-entry frame arrays persist.
 */
package unnamed;

public final class AnimationPart {
   public byte type;
   public byte param;
   public short startX;
   public short startY;
   public short extra;
   public byte groupCount;
   public byte count;
   public byte[] indices;
   public byte[] counts;
   public short[][] valuesA;
   public short[][] valuesB;
   public short[][] valuesC;
   public short[][] valuesD;
   public short[] frameY = new short[3];
   public short[] frameX = new short[3];

   public final void clearArrays() {
      this.indices = null;
      this.counts = null;
      this.valuesA = null;
      this.valuesB = null;
      this.valuesC = null;
      this.valuesD = null;
   }
}
