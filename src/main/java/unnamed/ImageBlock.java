/*
 * Copies width*height bytes, one per pixel, from src at srcOffset into its own array; for example,
 * a 4 by 3 block takes 12 bytes.
 */
package unnamed;

public final class ImageBlock {
   public final byte[] pixels;
   public final short width;
   public final short height;

   public ImageBlock(short width, short height, byte[] src, int srcOffset) {
      this.width = width;
      this.height = height;
      this.pixels = new byte[width * height];
      System.arraycopy(src, srcOffset, pixels, 0, width * height);
   }
}
