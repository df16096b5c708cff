/*
 * Parses a menu resource into AnimationGroup objects and forwards every query to the selected
 * group, groups[current]. The instance registered with ResourceManager acts only as a factory.
 * parse builds and returns a new SpriteFile with group 0 selected, or returns null when the header
 * does not match.
 */
package unnamed;

public final class SpriteFile extends DataFile {
   public AnimationGroup[] groups;
   /**
    * Index of the selected group. It is never bounds-checked, so it must stay within groups.
    */
   public int current = -1;

   public final StringBuffer getLabel() {
      return this.groups[this.current].getLabel();
   }

   public final void setCurrent(int i) {
      if (this.current != i) {
         this.current = i;
      }
   }

   public final int getItemCount() {
      return this.groups[this.current].getCount();
   }

   public final int getCurrentX() {
      // Returns the group's cursor position, not an item value as getCurrentFirst does.
      return this.groups[this.current].current;
   }

   public final void setGroupCurrent(int i) {
      this.groups[this.current].setCurrent(i);
   }

   public final StringBuffer getItemText(int index) {
      return this.groups[this.current].getItemText(index);
   }

   public final StringBuffer getItemTextByKey(int i) {
      return this.groups[this.current].getTextByKey(i);
   }

   public final int getXByKey(int i) {
      return this.groups[this.current].getXByKey(i);
   }

   public final int getYByKey(int i) {
      return this.groups[this.current].getYByKey(i);
   }

   public final int getCurrentFirst() {
      return this.groups[this.current].getCurrentX();
   }

   public final int getCurrentSecond() {
      return this.groups[this.current].getCurrentY();
   }

   public final void previous() {
      this.groups[this.current].previous();
   }

   public final void next() {
      this.groups[this.current].next();
   }

   public final DataFile parse(byte[] data, String labelName) {
      // The header is three fixed signature bytes, then a type byte equal to the menu type's value
      // 4, then a version byte of 0 or 1.
      if (data[0] != 73 || data[1] != 71 || data[2] != 76) {
         return null;
      } else if (data[3] != ResourceManager.TYPE_MENU.intValue()) {
         return null;
      } else if (data[4] > 1) {
         return null;
      } else {
         SpriteFile result = new SpriteFile();
         if (!result.parseData(data)) {
            return null;
         }
         result.current = 0;
         return result;
      }
   }

   private boolean parseData(byte[] data) {
      // From byte 5 the layout is a short group count, then for each group a short label index,
      // two skipped bytes and a short item count, then 8 bytes per item. One group with two items
      // thus takes 5 + 2 + 6 + 16 = 29 bytes.
      int p = 5;
      int count = ByteReader.readShort(data, p);
      p += 2;
      this.groups = new AnimationGroup[count];

      for(int i = 0; i < count; ++i) {
         AnimationGroup group = new AnimationGroup();
         short labelIndex = ByteReader.readShort(data, p);
         p += 2;
         group.index = labelIndex;
         p += 2;
         int itemCount = ByteReader.readShort(data, p);
         p += 2;

         for(int j = 0; j < itemCount; ++j) {
            short x = ByteReader.readShort(data, p);
            p += 2;
            short textIndex = ByteReader.readShort(data, p);
            p += 2;
            short y = ByteReader.readShort(data, p);
            p += 2;
            MenuItem item = new MenuItem(x, y, textIndex);
            short eventId = ByteReader.readShort(data, p);
            p += 2;
            // Key 0 puts the item into the browsable list; any other key files it only in the
            // keyed table.
            if (eventId == 0) {
               group.items.addElement(item);
            } else {
               group.itemsByKey.put(new Key(eventId), item);
            }
         }

         // The cursor is set to 0 whenever the group has items, even if every one of them went to
         // the keyed table.
         if (itemCount > 0) {
            group.current = 0;
         }

         this.groups[i] = group;
      }

      this.setCurrent(0);
      return true;
   }
}
