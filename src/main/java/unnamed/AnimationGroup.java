/*
 * Holds one labeled group of menu items: an ordered list browsed by a wrapping cursor, and a table
 * of items found by integer key. Every key lookup reuses the single keyHolder and rewrites its key
 * before each get. The accessors return null or -1 instead of failing when the list is empty or a
 * key has no item.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class AnimationGroup {
   public int index;
   /**
    * Cursor into items. It starts at -1, so on a non-empty list it must be moved with next() or
    * setCurrent before getCurrentX or getCurrentY is called.
    */
   public int current = -1;
   public Vector items = new Vector();
   public Hashtable itemsByKey = new Hashtable();
   public Key keyHolder = new Key();

   public final StringBuffer getLabel() {
      return IndexedResources.getInstance().getText(95 + this.index);
   }

   public final int getCount() {
      return this.items.size();
   }

   public final void setCurrent(int i) {
      if (this.current != i) {
         this.current = i;
      }
   }

   public final StringBuffer getItemText(int index) {
      if (this.items.size() == 0) {
         return null;
      } else {
         MenuItem item = (MenuItem)this.items.elementAt(index);
         return item.getText();
      }
   }

   public final StringBuffer getTextByKey(int key) {
      this.keyHolder.key = key;
      MenuItem item = (MenuItem)this.itemsByKey.get(this.keyHolder);
      return item == null ? null : item.getText();
   }

   public final int getCurrentX() {
      return this.items.size() == 0 ? -1 : ((MenuItem)this.items.elementAt(this.current)).action;
   }

   public final int getCurrentY() {
      return this.items.size() == 0 ? -1 : ((MenuItem)this.items.elementAt(this.current)).target;
   }

   public final int getXByKey(int key) {
      this.keyHolder.key = key;
      MenuItem item = (MenuItem)this.itemsByKey.get(this.keyHolder);
      return item == null ? -1 : item.action;
   }

   public final int getYByKey(int key) {
      this.keyHolder.key = key;
      MenuItem item = (MenuItem)this.itemsByKey.get(this.keyHolder);
      return item == null ? -1 : item.target;
   }

   public final void previous() {
      if (this.items.size() > 0) {
         // Wraps downward: with three items, current 0 becomes 2.
         --this.current;
         if (this.current < 0) {
            this.current = this.items.size() - 1;
         }
      }

   }

   public final void next() {
      if (this.items.size() > 0) {
         // Wraps upward by modulo: with three items, current 2 becomes 0, and from the starting -1
         // the first step lands on 0.
         this.current = (this.current + 1) % this.items.size();
      }

   }
}
