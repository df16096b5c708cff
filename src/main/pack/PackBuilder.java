import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
* Writes the game's resource pack: /index and the data file /_d (records 0..425) read by
* unnamed.IndexedResources. Run: java -Djava.awt.headless=true PackBuilder.java <srcDir> <outDir>
* Sources in srcDir: texts.txt, menu.txt, events.txt, holes.txt. All art is generated placeholder art.
* -Dpack.table=true prints the hole table (lengths per tee/pin set) and the HoleScreen initialisers.
*/
public class PackBuilder {
  /**
   * Record ids run 0..425. W is the width of the bars 37 and 38.
   */
  static final int COUNT = 426, W = 176;
  static byte[][] rec = new byte[COUNT][];
  static Path src;

  public static void main(String[] a) throws Exception {
    src = Paths.get(a[0]);
    Path out = Paths.get(a[1]);
    images();
    fonts();
    sprites();
    palette();
    textures();
    sounds();
    texts();
    menu();
    holes();
    events();
    greenGrid();
    // Ids below 40 get a 1x1 transparent PNG and the rest get an empty record, so writePack never
    // sees null.
    for (int i = 0; i < COUNT; i++) if (rec[i] == null) rec[i] = i < 40 ? png(img(1, 1)) : new byte[0];
    // translations: texts-<language>.txt (SaveData.language 2..5) replace texts in locale frame language-1
    List<Map<Integer, byte[]>> locales = new ArrayList<>();
    // Locale k holds language k+2. Missing languages are padded with empty maps; with only
    // texts-4, locales 0 and 1 stay empty.
    for (int lang = 2; lang <= 5; lang++) if (Files.exists(src.resolve("texts-" + lang + ".txt"))) {
      while (locales.size() < lang - 1) locales.add(new TreeMap<>());
      readTexts("texts-" + lang + ".txt", locales.get(lang - 2));
    }
    writePack(out, "d", rec, locales);
  }

  // -- pack / index
  /** Little-endian byte sink. */
  static class Bin extends ByteArrayOutputStream {
    /**
     * Multi-byte values are little-endian; only be16 writes high byte first, for the .raw headers.
     */
    Bin u8(int v) { write(v); return this; }
    Bin u16(int v) { write(v); write(v >> 8); return this; }
    Bin u32(int v) { u16(v); u16(v >> 16); return this; }
    Bin be16(int v) { write(v >> 8); write(v); return this; }
    Bin raw(byte[] b) { write(b, 0, b.length); return this; }
    /**
     * Length-prefixed with one byte, so names are at most 255 bytes. Characters that are not ASCII
     * become '?'.
     */
    Bin name(String s) { byte[] b = s.getBytes(StandardCharsets.US_ASCII); u8(b.length); return raw(b); }
  }

  /**
  * One data file, 4-byte offsets, resources 0..n-1 contiguous in id order. locales.get(k) holds the records
  * that locale k+1 replaces (they go to file (char)('B'+k)+"_"+name, the defaults to "A_"+name); with no
  * locales the data file is "_"+name. IndexedResources computes a localized record's length from the next
  * localized record, so the last record is always added to a non-empty locale.
  */
  static void writePack(Path out, String name, byte[][] def, List<Map<Integer, byte[]>> locales) throws IOException {
    // The mask takes ceil(L/8) bytes, so L = 4 gives 1 byte. A long mask limits this to 64
    // locales.
    int n = def.length, L = locales.size(), maskBytes = (L + 7) / 8;
    int[][] off = new int[L + 1][n];
    Bin[] files = new Bin[L + 1];
    files[0] = new Bin();
    for (int i = 0; i < n; i++) { off[0][i] = files[0].size(); files[0].raw(def[i]); }
    for (int k = 0; k < L; k++) {
      // A sorted copy keeps offsets ascending in id order. It replaces the caller's map so the
      // mask loop sees the added last record.
      Map<Integer, byte[]> m = new TreeMap<>(locales.get(k));
      // Empty locales stay empty: they get an empty file and never set a mask bit.
      if (!m.isEmpty()) m.putIfAbsent(n - 1, def[n - 1]);
      locales.set(k, m);
      files[k + 1] = new Bin();
      for (Map.Entry<Integer, byte[]> e : m.entrySet()) { off[k + 1][e.getKey()] = files[k + 1].size(); files[k + 1].raw(e.getValue()); }
    }
    // The 4 is the offset size and must match the u32 offsets below. n - 1 is the last id.
    Bin ix = new Bin().u16(1).u8(4).u8(L).name(name).u16(n - 1);
    // The size of every data file is written in file order, defaults first.
    for (int k = 0; k <= L; k++) ix.u32(files[k].size());
    ix.u32(0).u16(n);
    for (int i = 0; i < n; i++) {
      long mask = 0;
      for (int k = 0; k < L; k++) if (locales.get(k).containsKey(i)) mask |= 1L << k;
      // The mask is written low byte first. Bit k says that an offset into locale k's file
      // follows.
      for (int b = 0; b < maskBytes; b++) ix.u8((int) (mask >> (8 * b)));
      ix.u32(off[0][i]);
      for (int k = 0; k < L; k++) if ((mask >> k & 1) != 0) ix.u32(off[k + 1][i]);
    }
    Files.createDirectories(out);
    Files.write(out.resolve("index"), ix.toByteArray());
    // With no locales this writes "_d"; otherwise it writes "A_d", "B_d", and so on.
    for (int k = 0; k <= L; k++) Files.write(out.resolve((L == 0 ? "" : String.valueOf((char) ('A' + k))) + "_" + name), files[k].toByteArray());
  }

  // -- images (flat placeholder art)
  static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

  static byte[] png(BufferedImage b) {
    try { ByteArrayOutputStream o = new ByteArrayOutputStream(); ImageIO.write(b, "png", o); return o.toByteArray(); }
    catch (IOException e) { throw new UncheckedIOException(e); }
  }

  /** Fills the w x h rectangle at (x, y) of b with argb; returns b. */
  static BufferedImage fill(BufferedImage b, int x, int y, int w, int h, int argb) {
    // There is no clipping: a rectangle reaching outside b throws.
    for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) b.setRGB(i, j, argb);
    return b;
  }

  static BufferedImage solid(int w, int h, int argb) { return fill(img(w, h), 0, 0, w, h, argb); }

  /** Fills the ellipse in the w x h box at (x, y) of b with argb (the pixels whose centre is inside); returns b. */
  static BufferedImage oval(BufferedImage b, int argb, int x, int y, int w, int h) {
    for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
      // Pixel centres are normalised to the unit box, so the test is a circle of radius 0.5
      // stretched to w x h.
      double dx = (i + 0.5) / w - 0.5, dy = (j + 0.5) / h - 0.5;
      if (dx * dx + dy * dy <= 0.25) b.setRGB(x + i, y + j, argb);
    }
    return b;
  }

  static BufferedImage tri(int w, int h, int argb, int dir) { // 0 up, 1 down, 2 left, 3 right
    BufferedImage b = img(w, h);
    Graphics2D g = b.createGraphics();
    g.setColor(new Color(argb, true));
    int[][] p = dir == 0 ? new int[][]{{0, w / 2, w}, {h, 0, h}} : dir == 1 ? new int[][]{{0, w / 2, w}, {0, h, 0}}
        : dir == 2 ? new int[][]{{w, 0, w}, {0, h / 2, h}} : new int[][]{{0, w, 0}, {0, h / 2, h}};
    g.fillPolygon(p[0], p[1], 3);
    return b;
  }

  static void images() {
    // 0,1,2 splash images (white screen, centred); 16 header logo (height = font height + 2 + height of 38);
    // 26 loading overlay (translucent, drawn on the title image at +10,+45), 28 loading logo, 30 loading title
    rec[0] = png(solid(150, 60, 0xFF1E5E2E)); rec[1] = png(solid(170, 130, 0xFF5AAE45)); rec[2] = png(solid(150, 50, 0xFF2E7D32));
    rec[16] = png(solid(46, 15, 0xFF2E7D32));
    rec[26] = png(solid(140, 24, 0x96000000)); rec[28] = png(solid(40, 14, 0xFF2E7D32)); rec[30] = png(solid(160, 120, 0xFF5AAE45));
    rec[3] = png(tri(8, 5, 0xFFFFFFFF, 1));   // down arrow (inside corner 34)
    rec[8] = png(tri(8, 5, 0xFFFFFFFF, 0));   // up arrow (inside corner 36)
    rec[4] = png(tri(5, 7, 0xFFFFFFFF, 2));   // left arrow, bright
    rec[5] = png(tri(5, 7, 0xFF707070, 2));   // left arrow, dim
    rec[6] = png(tri(5, 7, 0xFFFFFFFF, 3));   // right arrow, bright
    rec[7] = png(tri(5, 7, 0xFF707070, 3));   // right arrow, dim
    // 10 dialog icons: 18-px cells, x 18 = info (flag 8), 36 = warning (16), 54 = question (32)
    BufferedImage b = img(72, 18);
    int[] icon = {0xFF1E88E5, 0xFFF9A825, 0xFF43A047};
    // The first 18-pixel cell stays empty. Icon i starts at 18i + 18 and is inset 1 pixel; for
    // example, info covers x 19..34.
    for (int i = 0; i < 3; i++) oval(b, icon[i], i * 18 + 19, 1, 16, 16);
    rec[10] = png(b);
    rec[11] = png(oval(img(16, 16), 0xFF303030, 0, 0, 16, 16)); // medal slot
    // 29 sky backdrop behind the 3D view (scrolls 1 px per angle unit; below it the view is filled 0x327AA4)
    rec[29] = png(fill(solid(256, 72, 0xFF7FB5E8), 0, 68, 256, 4, 0xFF327AA4));
    // 33..36 panel corners BL, BR, TL, TR (black, rounded outer corner); 37 thin line; 38 separator / bar
    rec[35] = png(corner(12, 14, 0)); rec[36] = png(corner(12, 14, 1)); rec[33] = png(corner(12, 6, 2)); rec[34] = png(corner(12, 6, 3));
    rec[37] = png(solid(W, 1, 0xFF8BC34A));
    rec[38] = png(solid(W, 2, 0xFFFFD54F));
  }

  /** Black, the corner (left for even k, bottom for k < 2) rounded with radius 6 (transparent outside). */
  static BufferedImage corner(int w, int h, int k) {
    BufferedImage b = solid(w, h, 0xFF000000);
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
      // Distances run from pixel centres to a centre 6 pixels in from both edges; pixels farther
      // than 6 are cleared.
      double dx = Math.max(0, (k & 1) == 0 ? 5.5 - x : x + 6.5 - w), dy = Math.max(0, k < 2 ? y + 6.5 - h : 5.5 - y);
      if (dx * dx + dy * dy > 36) b.setRGB(x, y, 0);
    }
    return b;
  }

  // -- fonts (68..71)
  static void fonts() {
    String chars = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}";
    Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    BufferedImage probe = img(1, 1);
    FontMetrics fm = probe.createGraphics().getFontMetrics(f);
    int base = fm.getAscent(), tall = base + fm.getDescent(), top = tall, bottom = 0;
    BufferedImage[] glyph = new BufferedImage[chars.length()];
    int[] adv = new int[chars.length()];
    for (int i = 0; i < chars.length(); i++) {
      adv[i] = fm.charWidth(chars.charAt(i)) + 1; // TextRenderer adds charSpacing -1 to every advance
      BufferedImage g = img(adv[i], tall);
      Graphics2D gg = g.createGraphics();
      gg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      gg.setFont(f); gg.setColor(Color.WHITE); gg.drawString(String.valueOf(chars.charAt(i)), 0, base);
      // top and bottom are collected over all glyphs, so every cell shares one height with the
      // empty rows cropped.
      for (int y = 0; y < tall; y++) for (int x = 0; x < adv[i]; x++) if ((g.getRGB(x, y) >>> 24) != 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
      glyph[i] = g;
    }
    int h = bottom - top + 1, aw = 128, x = 0, y = 0;
    int[][] pos = new int[chars.length()][];
    for (int i = 0; i < chars.length(); i++) {
      // A glyph that would pass x 128 wraps to a new row h pixels lower. The atlas height is rows
      // * h.
      if (x + adv[i] > aw) { x = 0; y += h; }
      pos[i] = new int[]{x, y}; x += adv[i];
    }
    int ah = y + h;
    // Both atlases use the same positions, so their descriptors differ only in the atlas name.
    for (int grey = 0; grey < 2; grey++) {
      int color = grey == 0 ? 0xFFFFFFFF : 0xFF8C8C8C;
      BufferedImage atlas = img(aw, ah);
      for (int i = 0; i < chars.length(); i++)
        for (int yy = 0; yy < h; yy++) for (int xx = 0; xx < adv[i]; xx++)
          if ((glyph[i].getRGB(xx, yy + top) >>> 24) != 0) atlas.setRGB(pos[i][0] + xx, pos[i][1] + yy, color);
      rec[68 + grey] = png(atlas);
      // Descriptor: 'IGL', 2, 2, glyph count, atlas name. Each glyph is u16 char, u16 x, u16 y, u8
      // advance, u8 height.
      Bin o = new Bin(); o.raw("IGL".getBytes()).u8(2).u8(2).u16(chars.length()).name(grey == 0 ? "font.png" : "fontgrey.png");
      for (int i = 0; i < chars.length(); i++) o.u16(chars.charAt(i)).u16(pos[i][0]).u16(pos[i][1]).u8(adv[i]).u8(h);
      rec[70 + grey] = o.toByteArray();
    }
  }

  // -- sprites (45..54)
  /** 'IGL', 9, 1, u16 cell w, u16 cell h, u16 sequence count, sequences (name, ticks, end frame, frames), PNG strip. */
  static byte[] sprite(BufferedImage strip, int w, int h, Object... seqs) {
    // seqs is flat groups of four (name, ticks, end frame, int[] frames). Any other shape throws
    // ClassCastException.
    Bin o = new Bin(); o.raw("IGL".getBytes()).u8(9).u8(1).u16(w).u16(h).u16(seqs.length / 4);
    for (int i = 0; i < seqs.length; i += 4) {
      int[] fr = (int[]) seqs[i + 3];
      o.name((String) seqs[i]).u16((Integer) seqs[i + 1]).u16((Integer) seqs[i + 2]).u16(fr.length);
      for (int v : fr) o.u16(v);
    }
    return o.raw(png(strip)).toByteArray();
  }

  static int[] f(int... v) { return v; }

  static void sprites() {
    BufferedImage b = img(40, 8), s = img(40, 8);
    List<Object> ball = new ArrayList<>(), shad = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      int d = 6 - i;
      // Diameters are 6 down to 2, centred in 8-pixel cells; for example, i = 0 is inset 1 pixel.
      oval(b, 0xFFFFFFFF, i * 8 + (8 - d) / 2, (8 - d) / 2, d, d);
      // Each shadow is 1 pixel wider than its ball and half as tall, but at least 2, and starts at
      // row 3.
      oval(s, 0x6E000000, i * 8 + (8 - d - 1) / 2, 3, d + 1, Math.max(2, d / 2));
      ball.addAll(List.of("b" + i, 100, i, f(i)));
      shad.addAll(List.of("shad" + i, 100, i, f(i)));
    }
    rec[45] = sprite(b, 8, 8, ball.toArray());
    rec[47] = sprite(s, 8, 8, shad.toArray());
    // ball_big: frame 0 ball, 1..3 bronze, silver, gold medals
    b = img(56, 14);
    int[] medal = {0xFFF5F5F5, 0xFFCD7F32, 0xFFC0C0C0, 0xFFFFD700};
    for (int i = 0; i < 4; i++) oval(b, medal[i], i * 14 + 1, 1, 12, 12);
    rec[46] = sprite(b, 14, 14, "0", 100, 0, f(0), "1", 100, 1, f(1), "2", 100, 2, f(2), "3", 100, 3, f(3));
    // gui sprites: aim marker (a plus), aim cross (an X), down / up arrows, flag
    rec[48] = sprite(fill(fill(img(11, 11), 5, 0, 1, 11, 0xFFFFEB3B), 0, 5, 11, 1, 0xFFFFEB3B), 11, 11, "0", 100, 0, f(0));
    b = img(11, 11); Graphics2D g = b.createGraphics(); g.setColor(new Color(0xFF5252)); g.drawLine(1, 1, 9, 9); g.drawLine(9, 1, 1, 9);
    rec[49] = sprite(b, 11, 11, "0", 100, 0, f(0));
    rec[50] = sprite(tri(9, 6, 0xFFFFFFFF, 1), 9, 6, "0", 100, 0, f(0));
    rec[52] = sprite(tri(9, 6, 0xFFFFFFFF, 0), 9, 6, "0", 100, 0, f(0));
    b = fill(img(8, 11), 0, 0, 1, 11, 0xFFFFFFFF); g = b.createGraphics(); g.setColor(new Color(0xE53935)); g.fillPolygon(new int[]{1, 8, 1}, new int[]{0, 2, 5}, 3);
    rec[51] = sprite(b, 8, 11, "0", 100, 0, f(0));
    // tw_iron: club angle per cell (degrees from straight down, + = back); 0 address, 1..7 backswing by
    // power, 8..10 downswing, 11 impact (frame VALUE 11 launches the shot), 12..15 follow-through
    rec[53] = sprite(golfer(0, 25, 50, 75, 100, 130, 160, 200, 150, 100, 50, 0, -50, -100, -150, -200), 28, 44,
        "0", 100, 0, f(0), "15", 100, 1, f(1), "30", 100, 2, f(2), "44", 100, 3, f(3), "58", 100, 4, f(4),
        "72", 100, 5, f(5), "86", 100, 6, f(6), "100", 100, 7, f(7),
        "fore", 100, 15, f(7, 8, 9, 10, 11, 12, 13, 14, 15), "fore_hold", 100, 15, f(15));
    // tw_putt: 0 address, 1 back, 2 forward, 3 impact (frame VALUE 3 launches the putt), 4 follow, 5 finish
    rec[54] = sprite(golfer(0, 30, 15, 0, -20, -30), 28, 44,
        "0", 100, 0, f(0), "100", 100, 1, f(1),
        "fore", 150, 5, f(1, 2, 3, 4, 5), "tap", 80, 4, f(2, 3, 4), "fore_hold", 100, 5, f(5));
  }

  /** A strip of 28x44 golfer cells, one per club angle: a flat body block and the club line from the shoulder. */
  static BufferedImage golfer(int... angles) {
    BufferedImage b = img(28 * angles.length, 44);
    Graphics2D g = b.createGraphics(); g.setColor(new Color(0xB0BEC5));
    for (int i = 0; i < angles.length; i++) {
      int x = i * 28; double r = Math.toRadians(angles[i]);
      fill(b, x + 9, 1, 10, 42, 0xFFC62828);
      g.setClip(x, 0, 28, 44);
      // The club runs 22 pixels from the shoulder at (14, 14). Angle 0 points straight down and
      // positive angles swing toward +x. The clip keeps long swings out of the next cell.
      g.drawLine(x + 14, 14, x + 14 + (int) (22 * Math.sin(r)), 14 + (int) (22 * Math.cos(r)));
    }
    return b;
  }

  // -- palette (94), textures (55..67)
  static final int T = 0, BLACK = 1, WHITE = 2, RED = 3, TRUNK = 4, LEAF = 5, LEAF_DARK = 6, GREEN = 7, FAIRWAY = 8,
      ROUGH = 9, TREES = 10, SAND = 11, SAND_LIP = 12, WATER = 13, CLIFF = 14, NOLIGHT = 15, CUP = 16;
  /**
   * The order must follow the constants above. Index 0 is T, the index billboards leave
   * transparent.
   */
  static final int[] PAL = {0xFF00FF, 0x000000, 0xFFFFFF, 0xD02020, 0x6B4226, 0x2E7D32, 0x1B5E20, 0x6CCB4C, 0x4CAF3A,
      0x33802C, 0x24602A, 0xE8D9A0, 0xC9B47A, 0x2A6FB8, 0x8A7A66, 0x102010, 0x101010};

  static void palette() {
    Bin o = new Bin(); o.raw(new byte[]{'P', 'A', 'L', 0, 0}).u8(0).u8(0); // byte 5 must be 0
    for (int i = 0; i < 256; i++) {
      // Filler entries are greys; for example, i = 128 gives 0x7F7F7F.
      int c = i < PAL.length ? PAL[i] : (i * 255 / 256) * 0x010101; // filler: grey ramp
      o.u8(c >> 16).u8(c >> 8).u8(c);
    }
    rec[94] = o.toByteArray();
  }

  /** .raw: 5 ignored bytes, u16 BE width, u16 BE height, palette indices. */
  static byte[] raw(int w, int h, byte[] px) {
    // Only these two fields are big-endian. The pixels are one index byte each, row by row.
    return new Bin().raw(new byte[5]).be16(w).be16(h).raw(px).toByteArray();
  }

  static byte[] flat(int index) { byte[] p = new byte[64]; Arrays.fill(p, (byte) index); return raw(8, 8, p); }

  static void textures() {
    // terrain: power-of-two single colours (drawTriangle picks the row by vertex shade, the column by x)
    rec[55] = flat(CLIFF); rec[56] = flat(FAIRWAY); rec[61] = flat(ROUGH); rec[62] = flat(SAND);
    rec[63] = flat(SAND_LIP); rec[64] = flat(GREEN); rec[66] = flat(TREES); rec[67] = flat(WATER);
    rec[60] = flat(NOLIGHT);
    // billboards drawn by drawSpan (transparent index skipped)
    byte[] p = new byte[16 * 32];
    for (int y = 0; y < 32; y++) for (int x = 0; x < 16; x++) {
      double dx = (x - 7.5) / 7.5, dy = (y - 12) / 12.0;
      // The crown is an ellipse 16 wide over rows 0..24. The 2-pixel trunk at x 7..8 shows from
      // row 22 below the crown.
      p[y * 16 + x] = (byte) (dx * dx + dy * dy <= 1 ? LEAF : y >= 22 && x >= 7 && x <= 8 ? TRUNK : T);
    }
    rec[65] = raw(16, 32, p); // tree0
    p = new byte[16 * 32];
    // The pole is x 0..1. The red pennant spans rows 0..9 and is widest (14 pixels) at row 5.
    for (int y = 0; y < 32; y++) for (int x = 0; x < 16; x++) p[y * 16 + x] = (byte) (x < 2 ? WHITE : y < 10 && x - 2 < 14 - Math.abs(y - 5) * 2.4 ? RED : T);
    rec[57] = raw(16, 32, p); // flag3d: pole on the left (pose anchor 6% x, 100% y)
    p = new byte[16 * 8];
    for (int y = 0; y < 8; y++) for (int x = 0; x < 16; x++) { double dx = (x - 7.5) / 8, dy = (y - 3.5) / 4; p[y * 16 + x] = (byte) (dx * dx + dy * dy <= 1 ? CUP : T); }
    rec[59] = raw(16, 8, p); // holebg: the cup
    p = new byte[64];
    for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) { double dx = x - 3.5, dy = y - 3.5; p[y * 8 + x] = (byte) (dx * dx + dy * dy <= 12 ? (dx * dx + dy * dy <= 5 ? CUP : WHITE) : T); }
    rec[58] = raw(8, 8, p); // hole2d: map marker
  }

  // -- sounds (40..44)
  static void sounds() {
    // 40: format 0 MIDI, a short rising jingle
    Bin t = new Bin();
    t.raw(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 500000 us
    t.raw(new byte[]{0, (byte) 0xC0, 0});                                  // piano
    int[] notes = {60, 64, 67, 72, 67, 72};
    for (int i = 0; i < notes.length; i++) {
      t.raw(new byte[]{0, (byte) 0x90, (byte) notes[i], 100});
      // Each event starts with a delta time. 0x60 = 96 ticks is one quarter note; the last note's
      // 0x81 0x40 encodes 192 ticks.
      t.raw(i == notes.length - 1 ? new byte[]{(byte) 0x81, 0x40, (byte) 0x80, (byte) notes[i], 0} : new byte[]{0x60, (byte) 0x80, (byte) notes[i], 0});
    }
    t.raw(new byte[]{0, (byte) 0xFF, 0x2F, 0});
    Bin m = new Bin();
    // Header length 6, format 0, one track, 96 ticks per quarter note.
    m.raw("MThd".getBytes()).raw(new byte[]{0, 0, 0, 6, 0, 0, 0, 1, 0, 96}).raw("MTrk".getBytes());
    // The track length is big-endian and known only after the track is built.
    int n = t.size(); m.raw(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}).raw(t.toByteArray());
    rec[40] = m.toByteArray();
    rec[41] = wav(0.18, 1200, 1800, 0);   // cup: rising plink
    rec[42] = wav(0.10, 220, 160, 0.2);   // green bounce: soft thud
    rec[43] = wav(0.15, 900, 300, 0.6);   // iron: swish
    rec[44] = wav(0.12, 180, 120, 0.5);   // rough bounce: dull thud
  }

  /** 8 kHz, 8-bit unsigned, mono PCM WAV: a decaying tone sliding f0 -> f1 mixed with some noise. */
  static byte[] wav(double sec, double f0, double f1, double noise) {
    int n = (int) (8000 * sec);
    // Seeded with n, so every run gives the same bytes.
    Random r = new Random(n);
    byte[] d = new byte[n];
    double ph = 0;
    for (int i = 0; i < n; i++) {
      // The envelope decays to e^-4 (about 0.018) by the end, after a 40-sample (5 ms) rise.
      double k = (double) i / n, env = Math.exp(-4 * k) * Math.min(1, i / 40.0);
      // Phase is accumulated, so the slide from f0 to f1 stays continuous.
      ph += 2 * Math.PI * (f0 + (f1 - f0) * k) / 8000;
      // The mixed signal stays within -1..1, so samples stay within 28..228.
      d[i] = (byte) (128 + 100 * env * ((1 - noise) * Math.sin(ph) + noise * (r.nextDouble() * 2 - 1)));
    }
    Bin o = new Bin();
    // Byte rate 8000 and block align 1 follow from 8 kHz, 8-bit mono.
    o.raw("RIFF".getBytes()).u32(36 + n).raw("WAVEfmt ".getBytes()).u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8)
        .raw("data".getBytes()).u32(n).raw(d);
    return o.toByteArray();
  }

  // -- texts (95..425)
  static List<String> lines(String file) throws IOException {
    List<String> out = new ArrayList<>();
    for (String l : Files.readAllLines(src.resolve(file), StandardCharsets.US_ASCII)) {
      if (l.isBlank() || l.startsWith("#")) continue;
      out.add(l);
    }
    return out;
  }

  static void texts() throws IOException {
    Map<Integer, byte[]> m = new TreeMap<>();
    readTexts("texts.txt", m);
    // Missing ids get "?id", so gaps show in the game.
    for (int id = 95; id <= 425; id++) rec[id] = m.getOrDefault(id, ("?" + id).getBytes(StandardCharsets.US_ASCII));
  }

  static void readTexts(String file, Map<Integer, byte[]> into) throws IOException {
    for (String l : lines(file)) {
      int tab = l.indexOf('\t');
      // A line with no tab throws here, because indexOf returns -1.
      int id = Integer.parseInt(l.substring(0, tab).trim());
      if (id < 95 || id > 425 || into.containsKey(id)) throw new IllegalArgumentException(file + ": bad or repeated id " + id);
      // Text after the first tab is kept verbatim, '#' included; only whole-line comments are
      // dropped.
      into.put(id, l.substring(tab + 1).getBytes(StandardCharsets.US_ASCII));
    }
  }

  static String strip(String l) { int c = l.indexOf('#'); return (c < 0 ? l : l.substring(0, c)).trim(); }

  // -- menu tree (93)
  /** 'IGL', 4, version 1, u16 group count; per group: s16 label, 2 unused bytes, u16 item count, items (x, text, y, event). */
  static void menu() throws IOException {
    List<int[]> groups = new ArrayList<>();
    List<List<int[]>> items = new ArrayList<>();
    for (String l : lines("menu.txt")) {
      String[] t = strip(l).split("\\s+");
      if (t[0].equals("group")) {
        if (Integer.parseInt(t[1]) != groups.size()) throw new IllegalArgumentException("menu.txt: groups out of order at " + l);
        // Stored relative to 95; for example, text 100 is written as 5. Groups must be numbered 0,
        // 1, 2 and so on, in order.
        groups.add(new int[]{Integer.parseInt(t[2]) - 95});
        items.add(new ArrayList<>());
      } else {
        int ev = t[0].equals("row") ? 0 : t[0].equals("key1") ? 1 : t[0].equals("key2") ? 2 : -1;
        if (ev < 0) throw new IllegalArgumentException("menu.txt: " + l);
        items.get(items.size() - 1).add(new int[]{Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]), ev});
      }
    }
    Bin o = new Bin(); o.raw("IGL".getBytes()).u8(4).u8(1).u16(groups.size());
    for (int g = 0; g < groups.size(); g++) {
      o.u16(groups.get(g)[0]).u16(0).u16(items.get(g).size());
      for (int[] it : items.get(g)) o.u16(it[0]).u16(it[1]).u16(it[2]).u16(it[3]);
    }
    rec[93] = o.toByteArray();
  }

  // -- holes (74..91)
  static final String[] MATS = {"fairway_a", "water", "trees", "green", "sandtrap", "sandtrap_outer", "rough", "tee"};
  static final int M_FAIR = 0, M_WATER = 1, M_TREES = 2, M_GREEN = 3, M_SAND = 4, M_LIP = 5, M_ROUGH = 6, M_TEE = 7;
  static final double[][] TEES = {{12, 4}, {0, 4}, {-12, 4}}, PINS = {{-4, 3}, {-9, -6}, {7, -5}};

  /** One hole: parameters from holes.txt and the generated geometry. */
  static class Hole {
    int num, par; double len, heading, bendAt, bend, fw, green, ox, oz;
    List<double[]> bunkers = new ArrayList<>(), water = new ArrayList<>(), woods = new ArrayList<>(), trees = new ArrayList<>();
    boolean bandL = true, bandR = true;
    int[][] tees = new int[3][], pins = new int[3][];

    /**
     * The centreline offset is 0 up to bendAt, then grows linearly to bend at len. For example,
     * len 300, bendAt 200, bend 30 gives 15 at u 250.
     */
    double vc(double u) { return u <= bendAt ? 0 : bend * (Math.min(u, len) - bendAt) / (len - bendAt); }

    /** World (x,z) in world units of hole-frame point (u, w); without the centring offset when raw. */
    double[] world(double u, double w, boolean raw) {
      double v = vc(u) + w, h = Math.toRadians(heading);
      // Rotates by heading, then scales by 16 world units per metre.
      double x = (u * Math.cos(h) - v * Math.sin(h)) * 16, z = (u * Math.sin(h) + v * Math.cos(h)) * 16;
      return raw ? new double[]{x, z} : new double[]{x - ox, z - oz};
    }

    int[] wi(double u, double w) { double[] p = world(u, w, false); return new int[]{(int) Math.round(p[0]), (int) Math.round(p[1])}; }

    /**
     * Test order sets priority: water, green, sand, a 3 m lip, tee box, woods, tree bands,
     * fairway, rough.
     */
    int material(double u, double w) {
      for (double[] r : water) if (u >= r[0] && u <= r[1] && w >= r[2] && w <= r[3]) return M_WATER;
      double du = u - len;
      if (du * du + w * w < green * green) return M_GREEN;
      for (double[] b : bunkers) { double d = Math.hypot(u - b[0], w - b[1]); if (d < b[2]) return M_SAND; }
      for (double[] b : bunkers) { double d = Math.hypot(u - b[0], w - b[1]); if (d < b[2] + 3) return M_LIP; }
      if (u >= -18 && u <= 18 && Math.abs(w) < 9) return M_TEE;
      for (double[] r : woods) if (u >= r[0] && u <= r[1] && w >= r[2] && w <= r[3]) return M_TREES;
      if ((w > fw + 26 && bandR) || (w < -fw - 26 && bandL)) return M_TREES;
      // On par 3 the fairway covers only the last 45 m; on other holes it starts at 50 m.
      double fs = par == 3 ? len - 45 : 50;
      if (u >= fs && u <= len && Math.abs(w) < fw) return M_FAIR;
      return M_ROUGH;
    }
  }

  static Hole parseHole(String l) {
    String[] t = strip(l).split("\\s+");
    Hole h = new Hole();
    double[] v = new double[8];
    // The first eight fields are fixed: num, par, len, heading, bendAt, bend, fw, green.
    for (int i = 0; i < 8; i++) v[i] = Double.parseDouble(t[i]);
    h.num = (int) v[0]; h.par = (int) v[1]; h.len = v[2]; h.heading = v[3]; h.bendAt = v[4]; h.bend = v[5]; h.fw = v[6]; h.green = v[7];
    for (int i = 8; i < t.length; i++) {
      String s = t[i];
      if (s.equals("nl")) { h.bandL = false; continue; }
      if (s.equals("nr")) { h.bandR = false; continue; }
      // Extras are a letter plus a comma list: B u,w,radius; W and F u0,u1,w0,w1; t u,w.
      double[] n = Arrays.stream(s.substring(1).split(",")).mapToDouble(Double::parseDouble).toArray();
      switch (s.charAt(0)) {
        case 'B': h.bunkers.add(n); break;
        case 'W': h.water.add(n); break;
        case 'F': h.woods.add(n); break;
        case 't': h.trees.add(n); break;
        default: throw new IllegalArgumentException("holes.txt: " + s);
      }
    }
    return h;
  }

  static List<Hole> HOLES = new ArrayList<>();

  static void holes() throws IOException {
    for (String l : lines("holes.txt")) HOLES.add(parseHole(l));
    if (HOLES.size() != 18) throw new IllegalArgumentException("holes.txt: 18 holes expected");
    StringBuilder tab = new StringBuilder("# hole par  set0  set1  set2   (tee-to-pin, world units = 1/16 m)\n");
    int[][] lens = new int[3][18]; int par = 0;
    for (int i = 0; i < 18; i++) {
      Hole h = HOLES.get(i);
      rec[74 + i] = buildHole(h);
      par += h.par;
      tab.append(String.format("# %4d %3d", h.num, h.par));
      for (int s = 0; s < 3; s++) {
        // Straight tee-to-pin distance in world units; the table's metres divide by 16.
        lens[s][i] = (int) Math.round(Math.hypot(h.tees[s][0] - h.pins[s][0], h.tees[s][1] - h.pins[s][1]));
        tab.append(String.format(" %5d", lens[s][i]));
      }
      tab.append(String.format("   (%d m)\n", Math.round(lens[0][i] / 16.0)));
    }
    if (par != 72) throw new IllegalArgumentException("holes.txt: par " + par);
    // The header is dropped and only '#' lines shaped like table rows are compared. A mismatch
    // only warns.
    String table = tab.toString().lines().skip(1).map(String::trim).reduce("", (x, y) -> x + y + "\n");
    String written = Files.readAllLines(src.resolve("holes.txt")).stream().filter(l -> l.matches("#\\s+\\d+\\s+\\d\\s+\\d+.*"))
        .map(String::trim).reduce("", (x, y) -> x + y + "\n");
    if (!table.equals(written)) System.err.println("PackBuilder: the hole table in holes.txt is out of date; run with -Dpack.table=true");
    if (Boolean.getBoolean("pack.table")) {
      System.out.print(tab);
      StringBuilder j = new StringBuilder("holeLengths = {");
      for (int s = 0; s < 3; s++) { j.append(s == 0 ? "\n  {" : ",\n  {"); for (int i = 0; i < 18; i++) j.append(i == 0 ? "" : ", ").append(lens[s][i]); j.append("}"); }
      j.append("\n};\nholePars = {");
      for (int i = 0; i < 18; i++) j.append(i == 0 ? "" : ", ").append(HOLES.get(i).par);
      System.out.println(j.append("};"));
    }
  }

  static byte[] buildHole(Hole h) {
    // grid lines across (u) and along (w) the hole
    TreeSet<Double> us = new TreeSet<>(List.of(-40.0, -18.0, -6.0, 6.0, 18.0, h.len + 40));
    for (int k = -3; k <= 3; k++) us.add(h.len + 8 * k);
    if (h.bendAt > 0) us.add(h.bendAt);
    for (double[] b : h.bunkers) { us.add(b[0] - b[2]); us.add(b[0] + b[2]); }
    for (double[] r : h.water) { us.add(r[0]); us.add(r[1]); }
    for (double[] r : h.woods) { us.add(r[0]); us.add(r[1]); }
    List<Double> u = new ArrayList<>();
    for (double x : us) {
      if (x < -40 || x > h.len + 40) continue;
      // The set is sorted, so the first of two lines closer than 4 m is the one kept.
      if (!u.isEmpty() && x - u.get(u.size() - 1) < 4) continue;   // drop lines too close
      u.add(x);
    }
    for (int i = 0; i + 1 < u.size(); i++) {                           // split gaps wider than 24 m
      double a = u.get(i), b = u.get(i + 1);
      // Wide gaps are split evenly; for example, a 60 m gap gets 3 parts of 20 m. i skips the
      // lines just inserted.
      if (b - a > 24) { int n = (int) Math.ceil((b - a) / 24); for (int k = 1; k < n; k++) u.add(i + k, a + (b - a) * k / n); i += n - 1; }
    }
    double fw = h.fw;
    double[] wl = {-fw - 42, -fw - 26, -fw - 12, -fw, -9, 0, 9, fw, fw + 12, fw + 26, fw + 42};
    int nu = u.size(), nw = wl.length;
    // centre the hole on the origin
    double minx = 1e9, maxx = -1e9, minz = 1e9, maxz = -1e9;
    // Raw coordinates are used because ox and oz are not set yet. wi depends on them.
    for (double x : u) for (double w : wl) { double[] p = h.world(x, w, true); minx = Math.min(minx, p[0]); maxx = Math.max(maxx, p[0]); minz = Math.min(minz, p[1]); maxz = Math.max(maxz, p[1]); }
    h.ox = (minx + maxx) / 2; h.oz = (minz + maxz) / 2;
    int V = nu * nw;
    int[][] vx = new int[V][];
    for (int i = 0; i < nu; i++) for (int j = 0; j < nw; j++) vx[i * nw + j] = h.wi(u.get(i), wl[j]);
    // triangles (shorter diagonal), material by centroid, grouped into faces by 3x3-cell blocks
    Map<Long, List<int[]>> faces = new TreeMap<>();
    for (int i = 0; i + 1 < nu; i++) for (int j = 0; j + 1 < nw; j++) {
      int a = i * nw + j, b = a + 1, c = a + nw, d = c + 1;
      // Each quad is split along its shorter diagonal.
      int[][] tr = dist2(vx[a], vx[d]) <= dist2(vx[b], vx[c]) ? new int[][]{{a, b, d}, {a, d, c}} : new int[][]{{a, b, c}, {b, d, c}};
      for (int[] t : tr) {
        double cu = 0, cw = 0;
        // The centroid is taken in hole coordinates (u, w), which material expects.
        for (int q : t) { cu += u.get(q / nw) / 3; cw += wl[q % nw] / 3; }
        int m = h.material(cu, cw);
        if (area2(vx[t[0]], vx[t[1]], vx[t[2]]) > 0) t = new int[]{t[0], t[2], t[1]}; // wind like (0,0)->(0,10)->(10,0)
        // The key packs block row, block column and material, so the sorted map groups faces by
        // block, then by material.
        long key = ((long) (i / 3) << 20) | ((j / 3) << 8) | m;
        faces.computeIfAbsent(key, k -> new ArrayList<>()).add(t);
      }
    }
    // This must follow the centring so tees and pins share the vertex origin. events() reads them
    // later.
    for (int s = 0; s < 3; s++) { h.tees[s] = h.wi(TEES[s][0], TEES[s][1]); h.pins[s] = h.wi(h.len + PINS[s][0], PINS[s][1]); }
    // which materials are used
    int[] matIndex = new int[MATS.length]; Arrays.fill(matIndex, -1);
    List<String> mats = new ArrayList<>();
    // Material indices follow the order of first use in the sorted face keys.
    for (long k : faces.keySet()) { int m = (int) (k & 0xFF); if (matIndex[m] < 0) { matIndex[m] = mats.size(); mats.add(MATS[m]); } }
    Bin o = new Bin(); o.raw("HGO".getBytes()).u16(V);
    // Height is always 0; the terrain is flat.
    for (int[] p : vx) o.u16(p[0]).u16(0).u16(p[1]);
    o.u16(mats.size());
    for (String s : mats) o.name(s);
    o.u16(faces.size());
    for (Map.Entry<Long, List<int[]>> e : faces.entrySet()) {
      o.u8(matIndex[(int) (e.getKey() & 0xFF)]).u16(e.getValue().size());
      for (int[] t : e.getValue()) {
        o.u8(t[0]).u8(t[1]).u8(t[2]);
        // Index high bits: 2 bits each up to 1024 vertices, 1 bit each up to 512. For example,
        // index 300 is written as 44 with high bit 1.
        if (V > 512) o.u8((t[0] >> 8 & 3) | (t[1] >> 8 & 3) << 2 | (t[2] >> 8 & 3) << 4);
        else if (V > 256) o.u8((t[0] >> 8 & 1) | (t[1] >> 8 & 1) << 1 | (t[2] >> 8 & 1) << 2);
      }
    }
    for (int[] p : h.tees) o.u16(p[0]).u16(p[1]);
    for (int[] p : h.pins) o.u16(p[0]).u16(p[1]);
    o.u8(h.trees.size());
    for (double[] t : h.trees) { int[] p = h.wi(t[0], t[1]); o.u16(p[0]).u16(p[1]); }
    // The limits are checked only after encoding. More than 1024 vertices would not fit the 2 high
    // bits.
    if (V > 1024 || faces.size() > 170) throw new IllegalStateException("hole " + h.num + ": " + V + " vertices, " + faces.size() + " faces");
    return o.toByteArray();
  }

  static long dist2(int[] a, int[] b) { long dx = a[0] - b[0], dz = a[1] - b[1]; return dx * dx + dz * dz; }

  /** Twice the signed area in (x,z); the accepted winding (0,0)->(0,10)->(10,0) gives a negative value. */
  static long area2(int[] a, int[] b, int[] c) { return (long) (b[0] - a[0]) * (c[1] - a[1]) - (long) (b[1] - a[1]) * (c[0] - a[0]); }

  // -- events (72)
  static int val(String s) {
    // "@n" means text id n, stored relative to 95.
    return s.startsWith("@") ? Integer.parseInt(s.substring(1)) - 95 : Integer.parseInt(s);
  }

  static int[] target(String s) {
    String[] p = s.split(":");
    Hole h = HOLES.get(Integer.parseInt(p[1]) - 1);
    int n = Integer.parseInt(p[2]);
    // "pin:h:s" is pin set s of hole h (1-based); any other kind is the centreline point n metres
    // along hole h.
    return p[0].equals("pin") ? h.pins[n] : h.wi(n, 0);
  }

  static void events() throws IOException {
    List<Map<String, String>> ev = new ArrayList<>();
    List<List<Map<String, String>>> goals = new ArrayList<>();
    for (String l : lines("events.txt")) {
      String[] t = strip(l).split("\\s+");
      Map<String, String> m = new HashMap<>();
      // The limit of 2 keeps any later '=' in the value. A token with no '=' throws.
      for (int i = 1; i < t.length; i++) { String[] kv = t[i].split("=", 2); m.put(kv[0], kv[1]); }
      if (t[0].equals("event")) { ev.add(m); goals.add(new ArrayList<>()); } else goals.get(goals.size() - 1).add(m);
    }
    Bin o = new Bin(); o.u8(0).u8(0).u8(0).u8(ev.size());
    for (int e = 0; e < ev.size(); e++) {
      Map<String, String> m = ev.get(e);
      int type = Integer.parseInt(m.get("type"));
      o.u8(0).u8(type).u16(val(m.get("startX"))).u16(val(m.get("startY")));
      if (type == 4) o.u16(val(m.get("extra")));
      if (type == 0 || type == 4) {
        // consecutive goals on one hole form a group; the group index is the 0-based hole
        List<List<Map<String, String>>> gs = new ArrayList<>();
        for (Map<String, String> g : goals.get(e)) {
          // Only neighbouring goals merge; a hole that recurs later starts a new group.
          if (gs.isEmpty() || !gs.get(gs.size() - 1).get(0).get("hole").equals(g.get("hole"))) gs.add(new ArrayList<>());
          gs.get(gs.size() - 1).add(g);
        }
        o.u8(val(m.get("groupCount"))).u8(gs.size());
        for (List<Map<String, String>> g : gs) {
          o.u8(Integer.parseInt(g.get(0).get("hole")) - 1).u8(g.size());
          for (Map<String, String> x : g) { int[] p = target(x.get("at")); o.u16(val(x.get("A"))).u16(val(x.get("B"))).u16(p[0]).u16(p[1]); }
        }
      }
      if (type == 1 || type == 2) o.u8(val(m.get("param")));
      // frameY values come before frameX values, each a comma list of u16.
      for (String k : new String[]{"frameY", "frameX"}) for (String s : m.get(k).split(",")) o.u16(val(s));
    }
    rec[72] = o.toByteArray();
  }

  // -- putting-green heights (92)
  static void greenGrid() {
    byte[] g = new byte[576]; // [col + row * 24], relative to entry 275 (col 11, row 11): a gentle tilt
    // Entry 275 (11 + 11 * 24) is 0. For example, column 23 on row 0 gives round(3 - 1.65) = 1.
    for (int r = 0; r < 24; r++) for (int c = 0; c < 24; c++) g[c + r * 24] = (byte) Math.round((c - 11) * 0.25 + (r - 11) * 0.15);
    rec[92] = g;
  }
}
