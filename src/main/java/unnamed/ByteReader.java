/*
 * Reads and writes little-endian numbers at given offsets in byte arrays, and keeps named files as
 * record stores of the same name, with the data in record 1. readFile and writeFile open the
 * store, read or write it, and close it again in a finally block. readResource returns the whole
 * of a file from the jar. Failures come back as null or false and are never thrown.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Little-endian byte codec of the game's binary files, and files kept in record stores named like the file.
 */
public class ByteReader {

   public static byte readByte(byte[] data, int offset) {
      return data[offset];
   }

   public static short readShort(byte[] data, int offset) {
      // The low byte comes first, and masking with 255 stops sign extension: bytes 0x34, 0x12 give
      // 0x1234, and 0xFF, 0xFF give -1 after the cast.
      return (short)(data[offset] & 255 | (data[offset + 1] & 255) << 8);
   }

   public static int readInt(byte[] data, int offset) {
      // For example, bytes 0x01, 0x00, 0x00, 0x80 give 0x80000001, which is negative.
      return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
   }

   public static void writeByte(byte value, byte[] data, int offset) {
      data[offset] = value;
   }

   public static void writeShort(short value, byte[] data, int offset) {
      // The byte casts keep the low 8 bits, so the order matches readShort.
      data[offset] = (byte)value;
      data[offset + 1] = (byte)(value >> 8);
   }

   public static void writeInt(int value, byte[] data, int offset) {
      data[offset] = (byte)value;
      data[offset + 1] = (byte)(value >> 8);
      data[offset + 2] = (byte)(value >> 16);
      data[offset + 3] = (byte)(value >> 24);
   }

   public static boolean fileExists(String name) {
      String[] stores = RecordStore.listRecordStores();
      // listRecordStores returns null when the MIDlet has no stores, hence the null check.
      for (int i = 0; stores != null && i < stores.length; ++i) {
         if (stores[i].equals(name)) {
            return true;
         }
      }
      return false;
   }

   public static byte[] readFile(String name) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, false);
         // Only record 1 is read, so records added later by append are not returned; an empty
         // store gives null.
         return store.getNumRecords() > 0 ? store.getRecord(1) : null;
      } catch (Exception e) {
         return null;
      } finally {
         close(store);
      }
   }

   // append keeps the records already stored and adds this one after them
   public static boolean writeFile(String name, byte[] data, int length, boolean append) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         // An empty store has no record 1 for setRecord, so the first write adds it even without
         // append.
         if (append || store.getNumRecords() == 0) {
            store.addRecord(data, 0, length);
         } else {
            store.setRecord(1, data, 0, length);
         }
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         close(store);
      }
   }

   public static boolean deleteFile(String name) {
      try {
         RecordStore.deleteRecordStore(name);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   // a file from a pack folder of the jar, or null when the pack has none
   public static byte[] readResource(String dir, String name) {
      // With dir "pack" and name "a.bin" the path is "/pack/a.bin"; a null dir gives "/a.bin".
      String path = dir == null || dir.length() == 0 ? "/" + name : "/" + dir + "/" + name;
      InputStream is = "".getClass().getResourceAsStream(path);
      if (is == null) {
         return null;
      }
      try {
         // read to the end of the stream: available() need not be the file's size
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         int read;
         while ((read = is.read(chunk)) != -1) {
            data.write(chunk, 0, read);
         }
         return data.toByteArray();
      } catch (Exception e) {
         return null;
      } finally {
         try {
            is.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Close errors are swallowed so they cannot replace the caller's result in its finally block.
    */
   private static void close(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }
}
