/*
 * Loads resources packed into bundle files, using a binary table of contents read once from the
 * /index resource by a singleton. The index lists data files, with each file's last resource id,
 * its size per locale column, and its split size. It also gives every resource a default offset
 * plus offsets for locales that have their own data. setFrame picks the locale column. loadRecord
 * turns a resource id into a file name, offset and length, then reads the bytes, optionally
 * through a per-file cache. loadTexts and createImage build on loadRecord.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class IndexedResources
{

    private boolean loaded = false;
    private Hashtable cache;
    private int fileCount;

    /**
     * Little-endian: bytes 0x34 then 0x12 with numBytes 2 give 0x1234, each byte shifted 8 bits
     * more than the previous one.
     */
    private static int readLittleEndian(InputStream is, int numBytes)
            throws IOException
    {
        int value = 0;
        for (int i = 0, shift = 8 * numBytes; i < shift; i += 8)
        {
            value += (is.read() & 0xff) << i;
        }
        return value;
    }
    private boolean cacheEnabled = false;

    /**
     * Disabling drops the whole cache table; enabling again starts with an empty table, so cached
     * files are read again.
     */
    public final void setCacheEnabled(boolean enabled)
    {
        cacheEnabled = enabled;
        if (enabled)
        {
            if (cache == null)
            {
                cache = new Hashtable();
            }
        }
        else
        {
            if (cache != null)
            {
                cache = null;
                System.gc();
            }
        }
    }

    /**
     * Reads the index in a fixed order: header, one entry per data file, then one entry per
     * resource. Any field read out of order shifts every later value.
     */
    private IndexedResources()
    {

        InputStream is;

        if ((is = "".getClass().getResourceAsStream("/index")) == null)
        {
            System.out.println("Could not find /index");
            return;
        }
        try
        {

            if (debug)
            {
                System.out.println("start load");
            }

            // Header is file count (2 bytes), offset width in bytes (1 byte), then locale count (1
            // byte); offsetBytes sets the width of every size and offset read after it.
            fileCount = readLittleEndian(is, 2);
            if (debug)
            {
                System.out.println("nb_df=" + fileCount);
            }

            offsetBytes = readLittleEndian(is, 1);
            if (debug)
            {
                System.out.println("bytes_per_off=" + offsetBytes);
            }

            localeCount = readLittleEndian(is, 1);
            if (debug)
            {
                System.out.println("nb_sup_loc=" + localeCount);
            }

            names = new String[fileCount];
            lastResIds = new int[fileCount];
            // Column 0 holds the default-locale size of a data file, and column j holds the size
            // for locale j, hence localeCount + 1 columns.
            sizes = new int[fileCount][localeCount + 1];
            splitSizes = new int[fileCount];

            byte[] nameBytes;
            for (int i = 0; i < fileCount; i++)
            {
                int nameLen = readLittleEndian(is, 1);
                if (debug)
                {
                    System.out.println("fn_len[" + i + "]="
                            + nameLen);
                }

                nameBytes = new byte[nameLen];
                // Name bytes become a String in the platform default encoding.
                new DataInputStream(is).readFully(nameBytes, 0, nameLen);
                names[i] = new String(nameBytes, 0, nameLen);
                if (debug)
                {
                    System.out.println("fn[" + i + "]=" + names[i]);
                }

                lastResIds[i] = readLittleEndian(is, 2);
                if (debug)
                {
                    System.out.println("last_res_id[" + i + "]="
                            + lastResIds[i]);
                }

                for (int j = 0; j < localeCount + 1; j++)
                {
                    sizes[i][j] = readLittleEndian(is, offsetBytes);
                    if (debug)
                    {
                        System.out.println("df_size[" + i + "][" + j + "]="
                                + sizes[i][j]);
                    }
                }

                splitSizes[i] = readLittleEndian(is, offsetBytes);
                if (debug)
                {
                    System.out.println("split_size[" + i + "]="
                            + splitSizes[i]);
                }
            }

            resCount = readLittleEndian(is, 2);
            if (debug)
            {
                System.out.println("nb_res=" + resCount);
            }

            // Mask width is the locale count rounded up to whole bytes: 10 locales need 2 bytes.
            int noDefBMaskSize = localeCount / 8;
            if (localeCount % 8 > 0)
            {
                noDefBMaskSize++;
            }
            defaultFlags = new boolean[resCount][localeCount];
            defaultOffsets = new int[resCount];

            offsets = new int[resCount][];

            for (int i = 0; i < resCount; i++)
            {
                // read null default bitmask
                int noDefaultMask = readLittleEndian(is, noDefBMaskSize);
                int noDefLocCount = 0;
                for (int j = 0; j < localeCount; j++)
                {
                    // Bit j set means the resource has its own data for locale j + 1 and one extra
                    // offset follows in the stream.
                    defaultFlags[i][j] = ((noDefaultMask & (1 << j)) != 0);
                    if (defaultFlags[i][j])
                    {
                        noDefLocCount++;
                    }

                }

                defaultOffsets[i] = readLittleEndian(is, offsetBytes);
                if (debug)
                {
                    System.out.println("default_off[" + i + "]="
                            + defaultOffsets[i]);
                }

                // Only flagged locales get an offset, stored in locale order, so offsets[i] is
                // shorter than localeCount when some locales fall back to the default data.
                offsets[i] = new int[noDefLocCount];

                for (int k = 0, l = 0; k < localeCount; k++)
                {
                    if (defaultFlags[i][k])
                    {
                        offsets[i][l++] = readLittleEndian(is, offsetBytes);
                    }
                }

            }

        }
        catch (IOException e)
        {
            System.out.println("Problem reading /index");
            return;
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
            }
        }
        // Reached only when every read succeeded; an IOException returns early and leaves loaded
        // false.
        loaded = true;
    }

    /**
     * If the index cannot be found or read, the instance is discarded and null is returned; the
     * next call tries loading again.
     */
    public static IndexedResources getInstance()
    {
        if (instance == null)
        {
            if (debug)
            {
                System.out.println("CTOR Loader");
            }
            instance = new IndexedResources();
            if (debug)
            {
                System.out.println("CTOR Verify");
            }
            if (!instance.loaded)
            {
                instance = null;
            }
        }
        return instance;
    }

    /**
     * Valid frames run from 0, the default column, to localeCount; other values are rejected and
     * the current frame is kept.
     */
    public final boolean setFrame(int frame)
    {
        if (frame < 0 || frame > localeCount)
        {
            return false;
        }
        this.frame = frame;
        return true;
    }

    public final byte[] loadRecord(int index)
    {
        // local copy: falling back to the default locale does not change the selected one
        int frame = this.frame;
        int offset;

        // Frame 0 always uses the default offset; a locale frame uses its own offset only when the
        // resource's bit for that locale is set.
        if (frame == 0)
        {
            offset = defaultOffsets[index];
            if (debug)
            {
                System.out.println("lo:offset=" + offset);
            }
        }
        else
        {
            if (defaultFlags[index][frame - 1])
            {
                // non-default locale
                int theLocIndex = 0;
                // Counts the set bits before this locale to find its slot in offsets: with bits
                // for locales 1 and 3 set, locale 3 uses slot 1.
                for (int i = 0; i < frame - 1; i++)
                {
                    if (defaultFlags[index][i])
                    {
                        theLocIndex++;
                    }
                }
                offset = offsets[index][theLocIndex];
                if (debug)
                {
                    System.out.println("lo:offset nondefault=" + offset);
                }

            }
            else
            {
                // The frame is reset so the length and the file name below both use the default
                // column, matching the default offset.
                frame = 0;
                offset = defaultOffsets[index];
                if (debug)
                {
                    System.out.println("lo:offset default=" + offset);
                }

            }

        }

        // Picks the first file whose last id is at least index while the previous file's last id
        // is below it. With lastResIds {9, 19}, index 12 selects file 1, and index 5 leaves 0.
        int theDfIndex = 0;
        for (int i = 0; i < fileCount; i++)
        {
            if (lastResIds[i] >= index)
            {
                if ((i > 0) && (lastResIds[i - 1] < index))
                {
                    theDfIndex = i;
                    break;
                }
            }
        }

        if (debug)
        {
            System.out.println("lo:dfi=" + theDfIndex);
        }

        int length = 0;
        // Length is the distance to the next resource that has data in the same column, or to the
        // end of the file when no later resource in this file has such data.
        if (index != lastResIds[theDfIndex])
        {
            for (int i = index + 1; i < resCount; i++)
            {
                // Once the scan passes this file's last resource, the length runs to the file's
                // size in the current column.
                if (i - 1 == lastResIds[theDfIndex])
                {
                    length = sizes[theDfIndex][frame] - offset;
                    if (debug)
                    {
                        System.out.println("length1.1 last_res_id="
                                + length);
                    }
                    break;
                }

                // In the default column every resource has an offset, so the next resource always
                // ends this one.
                if (frame == 0)
                {
                    length = defaultOffsets[i] - offset;
                    if (debug)
                    {
                        System.out.println("length2=" + length);
                    }
                    break;
                }
                else
                {
                    if (debug)
                    {
                        System.out.println("mark1");
                    }
                    // Resources without their own data in this locale are skipped because they
                    // store nothing in this locale's file.
                    if (defaultFlags[i][frame - 1])
                    {
                        if (debug)
                        {
                            System.out.println("mark2");
                        }
                        // Counts the set bits up to and including this locale, so starting at -1
                        // gives this locale's slot in offsets[i].
                        int nonDefaultIndex = -1;
                        for (int j = 0; j < frame; j++)
                        {
                            if (defaultFlags[i][j])
                            {
                                nonDefaultIndex++;
                            }
                        }
                        if (debug)
                        {
                            System.out.println("mark3");
                        }
                        length = offsets[i][nonDefaultIndex] - offset;
                        if (debug)
                        {
                            System.out.println("length3=" + length);
                        }
                        break;
                    }
                }
            }
        }
        else
        {
            length = sizes[theDfIndex][frame] - offset;
            if (debug)
            {
                System.out.println("length1.0 last_res_id=" + length);
            }
        }

        // The name is built from the right: with names "gfx", split size 1000, offset 2500 and
        // frame 1, this becomes "/B2_gfx"; with no locales and no split it is "/_gfx".
        String filename = "_" + names[theDfIndex];
        if (debug)
        {
            System.out.println("lo1:filename=" + filename);
        }
        if (splitSizes[theDfIndex] > 0)
        {
            int splitIndex = offset / splitSizes[theDfIndex];
            filename = splitIndex + filename;
        }
        if (localeCount > 0)
        {
            filename = ((char) ('A' + frame)) + filename;
        }

        filename = "/" + filename;
        if (debug)
        {
            System.out.println("lo2:filename=" + filename);
        }
        if (debug)
        {
            System.out.println(">>" + splitSizes[theDfIndex]);
        }

        // Bytes are read only when the file's split size is zero; otherwise, and after any
        // exception, the method returns null.
        if (splitSizes[theDfIndex] == 0)
        {
            try
            {
                if (debug)
                {
                    System.out.println("lo3:filename=" + filename);
                }
                byte[] theImage = new byte[length];
                DataInputStream inputstream = null;

                // The cache keys on the full file name and holds the whole file for this column,
                // so later records from the same file are copied out of memory instead of
                // reopening the stream.
                if (cacheEnabled)
                {
                    byte[] cachedData = (byte[]) cache.get(filename);
                    if (cachedData == null)
                    {
                        inputstream = new DataInputStream(
                                "".getClass().getResourceAsStream(
                                filename));
                        cachedData = new byte[sizes[theDfIndex][frame]];
                        inputstream.readFully(cachedData);
                        cache.put(filename, cachedData);
                        inputstream.close();
                    }
                    System.arraycopy(cachedData, offset, theImage, 0,
                            length);
                }
                else
                {
                    inputstream = new DataInputStream(
                            "".getClass().getResourceAsStream(filename));
                    inputstream.skipBytes(offset);
                    inputstream.readFully(theImage);
                    inputstream.close();
                }
                return theImage;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Replaces the shared text table with records st_range through end_range inclusive, each
     * decoded with the default encoding. textBase records st_range so getText can subtract it.
     */
    public final void loadTexts(int st_range, int end_range)
    {
        texts = null;
        System.gc();
        texts = new StringBuffer[end_range - st_range + 1];
        textBase = st_range;

        for (int i = st_range; i <= end_range; i++)
        {
            byte[] msg = loadRecord(i);
            texts[i - st_range] = new StringBuffer(new String(msg, 0, msg.length));
        }

        System.gc();
    }

    /**
     * Ids outside the last loaded range, or a call before any load, print a stack trace and return
     * null.
     */
    public static StringBuffer getText(int id)
    {
        try
        {
            return texts[id - textBase];
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The record bytes must hold an image format the platform can decode, or Image.createImage
     * throws.
     */
    public final Image createImage(int index)
    {
        byte[] img = loadRecord(index);
        return Image.createImage(img, 0, img.length);
    }

    /**
     * Shared across all callers, so each loadTexts call replaces the texts that every getText
     * caller sees.
     */
    public static StringBuffer[] texts = null;

    public static int textBase = 0;
    private static boolean debug = false;
    private int offsetBytes;
    private int localeCount;
    private String[] names;
    private int[] lastResIds;
    private int[][] sizes;
    private int[] splitSizes;
    private int resCount;
    private boolean[][] defaultFlags;
    private int[] defaultOffsets;
    private int[][] offsets;
    private int frame;
    private static IndexedResources instance;
}
