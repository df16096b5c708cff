/*
 * Folds a string's characters into an int: before each character, the running value is xored with
 * itself shifted left by 6, and the character is then xored in. For example, "A" hashes to 65.
 */
package unnamed;

public final class StringHash {
   public static int hash(String input) throws IllegalArgumentException {
      if (input == null) {
         throw new IllegalArgumentException("Cannot hash a null string");
      } else {
         StringBuffer buf = new StringBuffer(input);
         int len = buf.length();
         int hash = 0;

         for(int i = 0; i < len; ++i) {
            hash = (hash & ~0) ^ (hash << 6);
            hash ^= buf.charAt(i);
         }

         return hash;
      }
   }

   private StringHash() {
   }
}
