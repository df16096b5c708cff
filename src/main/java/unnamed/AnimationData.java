/*
 * Decodes an animation record into up to three AnimationPart objects and answers lookups into
 * them. load walks the record with one running offset, reading 16-bit values little-endian through
 * readShort, and reuses part objects left by earlier loads. The value getters, countValues and
 * indexOf read the per-group arrays, which load fills only for parts of type 0 or 4. selectFrame
 * copies one of a part's three frame positions into currentX and currentY.
 */
package unnamed;

public final class AnimationData {
   /**
    * Three slots; load fills them from slot 0 upward, and any slot beyond the record's part count
    * keeps whatever it held.
    */
   public AnimationPart[] parts;
   /**
    * Written only by selectFrame, together with currentY.
    */
   public int currentX;
   public int currentY;

   // Little-endian 16-bit value.
   private static short readShort(byte[] data, int offset) {
      // Byte offset + 1 is the high byte: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1
      // through the short cast.
      int high = (data[offset + 1] & 255) << 8;
      return (short)(high | data[offset] & 255);
   }

   public AnimationData() {
      this.parts = new AnimationPart[3];
   }

   /**
    * Only id 0 selects a record, number 72. Each part is one skipped byte, a type byte, startX and
    * startY shorts, a type-specific block, then three frameY shorts and three frameX shorts. For
    * example, a type 4 part with one group of two entries takes 1+1+2+2, plus 2 for extra, 1+1 for
    * the group and entry counts, 1+1 for the group header, 16 for the entries and 12 for frames:
    * 40 bytes.
    */
   public final void load(byte id) {
      byte[] data = null;
      switch(id) {
      case 0:
         data = IndexedResources.getInstance().loadRecord(72);
         break;
      default:
         break;
      }

      // The part count sits at byte 3, and the first part begins right after it.
      int offset = 3;
      int partCount = data[3] & 255;
      ++offset;

      for(int part = 0; part < partCount; ++part) {
         if(this.parts[part] == null) {
            this.parts[part] = new AnimationPart();
         } else {
            this.parts[part].clearArrays();
         }

         // Skips the byte that leads each part.
         ++offset;
         this.parts[part].type = (byte)(data[offset] & 255);
         ++offset;
         this.parts[part].startX = readShort(data, offset);
         offset += 2;
         this.parts[part].startY = readShort(data, offset);
         offset += 2;
         // Types 1 and 2 carry one param byte, and type 3 carries nothing. Types 0 and 4 carry the
         // group table below, and any other type reads no block. Fields not read here keep their
         // earlier values when the part object is reused.
         if(this.parts[part].type != 0 && this.parts[part].type != 4) {
            if(this.parts[part].type != 3 && (this.parts[part].type == 1 || this.parts[part].type == 2)) {
               this.parts[part].param = (byte)(data[offset] & 255);
               ++offset;
            }
         } else {
            if(this.parts[part].type == 4) {
               this.parts[part].extra = readShort(data, offset);
               offset += 2;
            }

            // groupCount is stored but does not drive the loop; count decides how many groups
            // follow.
            this.parts[part].groupCount = (byte)(data[offset] & 255);
            ++offset;
            this.parts[part].count = (byte)(data[offset] & 255);
            ++offset;
            this.parts[part].indices = new byte[this.parts[part].count];
            this.parts[part].counts = new byte[this.parts[part].count];
            this.parts[part].valuesA = new short[this.parts[part].count][];
            this.parts[part].valuesB = new short[this.parts[part].count][];
            this.parts[part].valuesC = new short[this.parts[part].count][];
            this.parts[part].valuesD = new short[this.parts[part].count][];

            // Each group is an index byte, an entry count, then that many entries of four
            // interleaved shorts A, B, C, D.
            for(int group = 0; group < this.parts[part].count; ++group) {
               this.parts[part].indices[group] = (byte)(data[offset] & 255);
               ++offset;
               this.parts[part].counts[group] = (byte)(data[offset] & 255);
               ++offset;
               this.parts[part].valuesA[group] = new short[this.parts[part].counts[group]];
               this.parts[part].valuesB[group] = new short[this.parts[part].counts[group]];
               this.parts[part].valuesC[group] = new short[this.parts[part].counts[group]];
               this.parts[part].valuesD[group] = new short[this.parts[part].counts[group]];

               for(int value = 0; value < this.parts[part].counts[group]; ++value) {
                  this.parts[part].valuesA[group][value] = readShort(data, offset);
                  offset += 2;
                  this.parts[part].valuesB[group][value] = readShort(data, offset);
                  offset += 2;
                  this.parts[part].valuesC[group][value] = readShort(data, offset);
                  offset += 2;
                  this.parts[part].valuesD[group][value] = readShort(data, offset);
                  offset += 2;
               }
            }
         }

         // Every type ends with the frame block, with the Y triple before the X triple.
         this.parts[part].frameY[0] = readShort(data, offset);
         offset += 2;
         this.parts[part].frameY[1] = readShort(data, offset);
         offset += 2;
         this.parts[part].frameY[2] = readShort(data, offset);
         offset += 2;
         this.parts[part].frameX[0] = readShort(data, offset);
         offset += 2;
         this.parts[part].frameX[1] = readShort(data, offset);
         offset += 2;
         this.parts[part].frameX[2] = readShort(data, offset);
         offset += 2;
      }

   }

   /**
    * The accessors assume the part was loaded as type 0 or 4; for other types the value arrays
    * stay null.
    */
   public final short getValueD(byte part, byte group, byte value) {
      return this.parts[part].valuesD[group][value];
   }

   public final short getValueA(byte part, byte group, byte value) {
      return this.parts[part].valuesA[group][value];
   }

   public final short getValueB(byte part, byte group, byte value) {
      return this.parts[part].valuesB[group][value];
   }

   public final short getValueC(byte part, byte group, byte value) {
      return this.parts[part].valuesC[group][value];
   }

   /**
    * frame is 0 to 2, matching the three-entry frame arrays.
    */
   public final void selectFrame(int part, int frame) {
      this.currentX = this.parts[part].frameX[frame];
      this.currentY = this.parts[part].frameY[frame];
   }

   /**
    * Sums the entries over all groups of the part; for example, counts {2, 3} give 5.
    */
   public final int countValues(int part) {
      int total = 0;

      for(int group = 0; group < this.parts[part].count; ++group) {
         total += this.parts[part].counts[group];
      }

      return total;
   }

   /**
    * Returns the 1-based flat position of an entry: the entries of earlier groups plus value + 1.
    * With counts {2, 3}, group 1 value 0 gives 2 + 1 = 3. Unlike the getters, part is the last
    * argument.
    */
   public final int indexOf(int group, int value, int part) {
      int total = 0;

      for(int i = 0; i < group; ++i) {
         total += this.parts[part].counts[i];
      }

      return total + (value + 1);
   }
}
