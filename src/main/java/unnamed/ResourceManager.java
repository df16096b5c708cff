/*
 * Loads resource files by type and name through a cache keyed by the name's hash, with one
 * registered DataFile per type acting as the parser. init must run first to create the sound
 * manager and register the font, menu and sprite parsers. load maps a known name to an indexed
 * record, has the type's parser build the object and caches it with refCount 1. Later loads hand
 * out the same object with a higher count. release lowers the count and drops the cache entry when
 * it reaches zero.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceManager extends ByteReader {
   public static final Integer TYPE_GENERIC = new Integer(1);
   public static final Integer TYPE_FONT;
   public static final Integer TYPE_TEXT;
   public static final Integer TYPE_MENU;
   public static final Integer TYPE_PNG;
   public static final Integer TYPE_SPRITE;
   private static SoundManager storage;
   private static Hashtable handlers;
   private static Hashtable cache;
   /**
    * Shared key rewritten by every load lookup, so lookups do not allocate.
    */
   private static Key lookupKey = new Key();

   static {
      TYPE_FONT = new Integer(2);
      TYPE_TEXT = new Integer(3);
      TYPE_MENU = new Integer(4);
      TYPE_PNG = new Integer(8);
      TYPE_SPRITE = new Integer(9);
      handlers = new Hashtable();
      cache = new Hashtable();
   }

   private ResourceManager() {
   }

   private static boolean registerHandler(Integer type, DataFile handler) {
      // The first handler registered for a type wins; later ones are refused.
      if (!handlers.containsKey(type)) {
         handlers.put(type, handler);
         return true;
      } else {
         return false;
      }
   }

   public static void init() {
      storage = SoundManager.create();
      registerHandler(TYPE_FONT, new TextRenderer());
      registerHandler(TYPE_MENU, new SpriteFile());
      registerHandler(TYPE_SPRITE, new Sprite());
   }

   public static SoundManager getStorage() {
      return storage;
   }

   public static DataFile load(Integer type, String path) {
      int index = 0;
      byte[] data = null;
      // Only the hash identifies a cached file, so two names with the same hash share one entry.
      int hash = StringHash.hash(path);
      lookupKey.key = hash;
      DataFile res;
      if ((res = (DataFile)cache.get(lookupKey)) != null) {
         ++res.refCount;
         return res;
      } else if (!handlers.containsKey(type)) {
         System.out.println("file type not registered");
         return null;
      } else {
         if (TYPE_PNG.equals(type)) {
            path = path.substring(0, path.lastIndexOf('.')) + ".png";
         }

         // Types are compared with == here, so callers must pass these constant Integer objects
         // rather than equal new ones.
         if (type == TYPE_SPRITE) {
            index = -1;
            if (path.equals("ball.spr")) {
               index = 45;
            } else if (path.equals("ball_big.spr")) {
               index = 46;
            } else if (path.equals("gui_aim.spr")) {
               index = 48;
            } else if (path.equals("gui_aimx.spr")) {
               index = 49;
            } else if (path.equals("gui_flag.spr")) {
               index = 51;
            } else if (path.equals("gui_up.spr")) {
               index = 52;
            } else if (path.equals("gui_down.spr")) {
               index = 50;
            } else if (path.equals("ball_shadow.spr")) {
               index = 47;
            } else if (path.equals("tw_iron.spr")) {
               index = 53;
            } else if (path.equals("tw_putt.spr")) {
               index = 54;
            } else {
               System.out.println("sprite data name:[" + path + "] missing");
            }

            // An unknown name leaves index at -1, and that value is still passed to loadRecord.
            data = IndexedResources.getInstance().loadRecord(index);
         } else if (type == TYPE_FONT) {
            index = -1;
            if (path.equals("font.fnt")) {
               index = 70;
            } else if (path.equals("fontgrey.fnt")) {
               index = 71;
            } else {
               System.out.println("font data name:[" + path + "] missing");
            }

            data = IndexedResources.getInstance().loadRecord(index);
         } else if (type == TYPE_MENU) {
            index = -1;
            if (path.equals("tw.mnu")) {
               index = 93;
            } else {
               System.out.println("menu data name:[" + path + "] missing");
            }

            data = IndexedResources.getInstance().loadRecord(index);
         } else {
            // Only sprite, font and menu names map to records; any other type returns null here.
            System.out.println("can't load data file:" + path);
            return null;
         }

         if (type == TYPE_TEXT) {
            res = ((DataFile)handlers.get(type)).parse(data, path);
         } else if (type == TYPE_SPRITE) {
            res = ((DataFile)handlers.get(type)).parse(data, path);
         } else if (type == TYPE_FONT) {
            res = ((DataFile)handlers.get(type)).parse(data, path);
         } else {
            // Other types pass only the part of the name before its first '/' (code 47), or none
            // of it when there is no slash.
            if ((index = path.indexOf(47)) < 0) {
               index = 0;
            }

            res = ((DataFile)handlers.get(type)).parse(data, path.substring(0, index));
         }

         if (res == null) {
            return null;
         } else {
            // A new Key is stored because lookupKey is reused on every call.
            cache.put(new Key(hash), res);
            res.refCount = 1;
            return res;
         }
      }
   }

   public static void release(DataFile data) {
      Enumeration keys = cache.keys();

      while(keys.hasMoreElements()) {
         Object key;
         // Matches by equals on the cached object and stops at the first match; a file that is not
         // in the cache is left as it is.
         if (cache.get(key = keys.nextElement()).equals(data)) {
            --data.refCount;
            if (data.refCount == 0) {
               cache.remove(key);
            }
            break;
         }
      }

   }
}
