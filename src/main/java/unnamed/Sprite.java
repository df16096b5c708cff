package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite file ('IGL', type 9): a strip of equal cells and the named frame sequences played over them.
 *
 * Layout (ByteReader order): 'I' 'G' 'L', type 9, version 1, u16 cell width, u16 cell height,
 * u16 sequence count; per sequence: u8 name length, name, u16 ticks per frame (ms), s16 end frame,
 * u16 frame count, that many s16 frames; then the PNG of the strip, frame n at x = n * width.
 */
public final class Sprite extends DataFile {
   public int width;
   public int height;
   private Image image;
   private Hashtable sequences;

   /**
    * Builds and returns a new Sprite and leaves this one unchanged. It returns null for null data
    * or a wrong magic or type byte.
    */
   public final DataFile parse(byte[] data, String name) {
      if (data == null || data[0] != 73 || data[1] != 71 || data[2] != 76 || data[3] != ResourceManager.TYPE_SPRITE.intValue()) {
         return null;
      }
      Sprite result = new Sprite();
      // Byte 4, the version, is skipped and never checked.
      int p = 5;
      result.width = ByteReader.readShort(data, p);
      result.height = ByteReader.readShort(data, p + 2);
      int count = ByteReader.readShort(data, p + 4);
      p += 6;
      result.sequences = new Hashtable(count);
      for (int i = 0; i < count; ++i) {
         int nameLength = data[p++];
         String sequenceName = new String(data, p, nameLength);
         p += nameLength;
         Sequence sequence = new Sequence();
         sequence.frameTicks = ByteReader.readShort(data, p);
         sequence.endFrame = ByteReader.readShort(data, p + 2);
         sequence.frameCount = ByteReader.readShort(data, p + 4);
         p += 6;
         sequence.frames = new short[sequence.frameCount];
         for (int j = 0; j < sequence.frameCount; ++j) {
            sequence.frames[j] = ByteReader.readShort(data, p);
            p += 2;
         }
         // A repeated sequence name replaces the earlier one.
         result.sequences.put(sequenceName, sequence);
      }
      // Everything after the last frame is the PNG, so nothing may follow it in the file.
      result.image = Image.createImage(data, p, data.length - p);
      return result;
   }

   public final Sequence getSequence(String name) {
      return (Sequence)this.sequences.get(name);
   }

   public final Animator getAnimator(String name) {
      Animator animator = new Animator(this);
      // Null when no sequence has that name.
      return animator.play(name) ? animator : null;
   }

   public final void drawFrame(Graphics g, int x, int y, int frame) {
      // The source x is frame * width; for example, frame 3 of 28-pixel cells starts at x 84.
      HoleScreen.drawClippedImage(this.image, g, x, y, this.width, this.height, frame * this.width, 0);
   }
}
