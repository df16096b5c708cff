package unnamed;

/**
 * Hashtable key over one int, compared by value.
 */
public final class Key {
   public int key;

   public Key() {
   }

   public Key(int key) {
      this.key = key;
   }

   public final boolean equals(Object other) {
      return other instanceof Key && ((Key)other).key == this.key;
   }

   /**
    * Equal keys give equal hashes, as Hashtable requires.
    */
   public final int hashCode() {
      return this.key;
   }
}
