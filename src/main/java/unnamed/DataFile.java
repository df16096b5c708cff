/*
 * Base for parsed resources; refCount counts the holders of each cached instance.
 */
package unnamed;

public abstract class DataFile {
   public int refCount = 0;

   public abstract DataFile parse(byte[] data, String name);
}
