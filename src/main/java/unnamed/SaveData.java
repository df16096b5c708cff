/*
 * Keeps the game's settings, the state of a round in progress and lifetime statistics in one
 * object, and persists them as a fixed 543-byte record in the file tw.dat through ByteReader.
 * serialize and deserialize walk the fields in the same order at the same widths, so that shared
 * order is the whole file layout; loadSave and saveSave wrap them with file and size checks.
 * Seven-row arrays such as strokes and lastHole are reached through the player field in most
 * accessors. Static flags and name buffers, shared by every instance, record which content packs
 * exist on storage.
 */
package unnamed;

public final class SaveData {

    /**
     * Filled by checkPacks and checkAltPacks; being static, one set of results is shared by every
     * SaveData, and index 0 is always set to true.
     */
    public static boolean[] packFound = new boolean[6];
    public static boolean[] altPackFound = new boolean[6];

    /**
     * Reusable buffers that buildPackName and buildAltPackName clear and refill on each call, so a
     * name must be read before the next build call overwrites it.
     */
    public static StringBuffer packName = new StringBuffer(15);
    public static StringBuffer altPackName = new StringBuffer(10);

    public byte language;
    public byte difficulty;
    public byte soundOn;
    public byte tipsOn;
    public byte units;
    public byte roundGolfer;
    public byte roundCourse;
    public byte teeSet;
    public byte panelMode;
    public byte gamma;
    public byte player;
    public byte golfer;
    public int goalsMet;
    public short bonus;
    public byte holePutts;
    public byte roundEvent;
    public byte strokesToGreen;
    public byte errorCount;
    public byte playerMask;
    public byte lieSaved;
    public byte goalGroup;
    public byte goalIndex;
    public short timeLeft;

    public byte[] roundCounts = new byte[7];
    /**
     * One row per player index and one column per hole; getStrokes and addStrokes turn a 1-based
     * hole number into the column, and each count is saved as one byte.
     */
    public byte[][] strokes = new byte[7][18];

    public byte[] lastHole = new byte[7];

    /**
     * These three arrays are final, so clearRound zeroes them in place and deserialize fills them
     * in place.
     */
    public final int[] savedLie = new int[3];
    public final int[] slotTimes = new int[2];
    public final int[] slotLevels = new int[3];

    public short pauseTicks;
    public byte roundOver;
    public byte roundMode;
    public byte cursor;
    public byte paused;
    public short delay;
    public byte event;

    public byte course;

    /**
     * Eighteen rows of three counters; countFeats counts the rows whose chosen column is nonzero.
     */
    public short[][] feats = new short[18][3];
    /**
     * countMedals scans all 4 × 6 = 24 cells of the first two dimensions for one value of the last
     * index.
     */
    public byte[][][] medals = new byte[4][6][3];

    /**
     * Bit flags per course index, read by getBonus and cleared together with the medals.
     */
    public byte[] slotFlags = new byte[6];

    /**
     * Every statistic array below has three entries indexed alike, and the getters take that
     * index; each is saved as a 2-byte short except strokes18 and strokes9, which are saved as
     * 4-byte ints.
     */
    public short[] putts = new short[3];
    public short[] puttsHoled = new short[3];
    public short[] drives = new short[3];
    public short[] greensInReg = new short[3];
    public short[] rounds18 = new short[3];
    public int[] strokes18 = new int[3];
    public short[] best18 = new short[3];
    public short[] rounds9 = new short[3];
    public int[] strokes9 = new int[3];
    public short[] best9 = new short[3];
    public short[] fairwaysHit = new short[3];
    public short[] longestDrive = new short[3];
    public short[] fairwaysMissed = new short[3];
    public short[] holesPlayed = new short[3];
    public short[] longestPutt = new short[3];
    public short[] birdies = new short[3];
    public short[] eagles = new short[3];
    public short[] pars = new short[3];
    public short[] holesInOne = new short[3];
    public int holeMask;
    public byte showHints;
    public byte showTimer;
    public byte strokeHoleSet;
    public byte practiceHoleSet;
    public int practiceHoles;
    public byte tutorialDone;
    public byte introSeen;
    public short seed;
    public byte vibrationOn;
    public byte saveVersion;

    /**
     * Sets default settings and clears records, but neither loads the file nor calls clearRound,
     * so the round arrays start at Java's default zero and nothing is written to storage here.
     */
    public SaveData() {
        soundOn = 1;
        tipsOn = 0;
        vibrationOn = 1;
        units = 0;
        roundGolfer = 1;
        roundCourse = 1;
        teeSet = 1;
        panelMode = 1;
        gamma = 1;
        saveVersion = 1;
        strokeHoleSet = 0;
        practiceHoleSet = 0;
        practiceHoles = 0;
        event = 0;
        difficulty = 0;

        clearRecords();
        course = 0;
        roundOver = 1;
    }

    /**
     * Returns false, leaving every field as it was, when the file is absent, unreadable or not
     * exactly 543 bytes. A file with the right size but a wrong marker byte is also rejected and,
     * unlike the other cases, deleted.
     */
    public final boolean loadSave() {

        if (!ByteReader.fileExists("tw.dat")) {
            return false;
        }
        byte[] buf;
        if ((buf = ByteReader.readFile("tw.dat")) == null) {
            return false;
        }

        // the save file always has a fixed size
        if (buf.length != 543) {
            return false;
        }

        // Only the marker check can make deserialize fail, and it fails before any field is
        // assigned, so current values survive a rejected file.
        boolean success = deserialize(buf);
        if (!success) {
            ByteReader.deleteFile("tw.dat");
        }
        return success;
    }

    /**
     * Builds the full record with serialize and returns whatever ByteReader.writeFile reports for
     * writing all 543 bytes.
     */
    public final boolean saveSave() {

        byte[] buf;
        if ((buf = serialize()) == null) {
            return false;
        }

        return ByteReader.writeFile("tw.dat",
                buf, 543, false);
    }

    /**
     * Resets everything tied to the round in progress, including the round counts, strokes and
     * last-hole arrays, then saves at once so the cleared state replaces the file. Lifetime
     * statistics, feats and medals are left alone, and seed is set to a fixed nonzero starting
     * value.
     */
    public final void clearRound() {
        seed = 1236;

        savedLie[0] = 0;
        savedLie[1] = 0;
        savedLie[2] = 0;
        slotTimes[0] = 0;
        slotTimes[1] = 0;
        slotLevels[0] = 0;
        slotLevels[1] = 0;
        slotLevels[2] = 0;
        saveVersion = 1;
        goalsMet = 0;
        bonus = 0;
        holePutts = 0;
        roundEvent = 0;
        errorCount = 0;
        strokesToGreen = 0;
        playerMask = 0;
        lieSaved = 0;
        showHints = 0;
        showTimer = 0;
        holeMask = 0;
        roundOver = 1;
        roundMode = 0;
        paused = 0;
        delay = 0;
        goalGroup = 0;
        goalIndex = 0;
        timeLeft = 0;
        clearRoundCounts();
        clearStrokes();
        clearLastHoles();
        saveSave();
    }

    /**
     * Wipes long-term progress: both one-time flags, every statistic, the feats and the medals,
     * which also clears slotFlags. Nothing is saved here, so call saveSave afterwards to persist
     * the result.
     */
    public final void clearRecords() {
        tutorialDone = 0;
        introSeen = 0;
        clearStats();
        clearFeats();
        clearMedals();
    }

    public final void clearFeats() {
        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < 3; col++) {
                feats[row][col] = 0;
            }
        }
    }

    public final void clearStats() {
        // pauseTicks is reset here with the statistics, although serialize stores it among the
        // round fields.
        pauseTicks = 0;
        for (int s = 0; s < 3; s++) {
            putts[s] = 0;
            puttsHoled[s] = 0;
            drives[s] = 0;
            greensInReg[s] = 0;
            rounds18[s] = 0;
            strokes18[s] = 0;
            best18[s] = 0;
            rounds9[s] = 0;
            strokes9[s] = 0;
            best9[s] = 0;
            fairwaysHit[s] = 0;
            // longestDrive and longestPutt start from fixed nonzero values instead of 0, so a
            // fresh record reports those values.
            longestDrive[s] = 0x1060;
            fairwaysMissed[s] = 0;
            holesPlayed[s] = 0;
            longestPutt[s] = 40;
            birdies[s] = 0;
            eagles[s] = 0;
            pars[s] = 0;
            holesInOne[s] = 0;
        }
    }

    private void clearStrokes() {
        for (int p = 0; p < 7; p++) {
            for (int t = 0; t < 18; t++) {
                strokes[p][t] = 0;
            }
        }
    }

    private void clearLastHoles() {
        for (int p = 0; p < 7; p++) {
            lastHole[p] = 0;
        }
    }

    private void clearRoundCounts() {
        for (int c = 0; c < 7; c++) {
            roundCounts[c] = 0;
        }
    }

    public final void clearMedals() {
        for (int r = 0; r < 4; r++) {
            for (int f = 0; f < 6; f++) {
                for (int d = 0; d < 3; d++) {
                    medals[r][f][d] = 0;
                }
            }
        }
        // slotFlags is cleared here too, so afterwards getBonus returns 0 for every index.
        for (int fl = 0; fl < 6; fl++) {
            slotFlags[fl] = 0;
        }
    }

    public static byte getSlotCount() {
        return 24;
    }

    public static byte getRowCount() {
        return 18;
    }

    /**
     * Integer average strokes per 18-hole round minus 72, truncated before subtracting: 230
     * strokes over 3 rounds gives 76 - 72 = 4. Returns 0 when no rounds are recorded, which also
     * avoids dividing by zero.
     */
    public final byte getAverage18(int d) {
        if (rounds18[d] == 0) {
            return 0;
        }
        return (byte) (strokes18[d] / rounds18[d] - 72);
    }

    /**
     * Same as getAverage18 for 9-hole rounds with 36 subtracted: 80 strokes over 2 rounds gives 40
     * - 36 = 4.
     */
    public final byte getAverage9(int f) {
        if (rounds9[f] == 0) {
            return 0;
        }
        return (byte) (strokes9[f] / rounds9[f] - 36);
    }

    /**
     * Truncated whole-number percentage of drives that hit the fairway: 7 of 9 gives 700 / 9 = 77.
     * The product is computed as an int, so it cannot overflow a short, and 0 is returned when no
     * drives are recorded.
     */
    public final byte getFairwaysHitPercent(int f) {
        if (drives[f] == 0) {
            return 0;
        }
        return (byte) (fairwaysHit[f] * 100 / drives[f]);
    }

    /**
     * Same calculation as getFairwaysHitPercent, using fairwaysMissed over drives.
     */
    public final byte getFairwaysMissedPercent(int f) {
        if (drives[f] == 0) {
            return 0;
        }
        return (byte) (fairwaysMissed[f] * 100 / drives[f]);
    }

    /**
     * Greens in regulation as a truncated percentage of holes played, or 0 before any hole is
     * recorded.
     */
    public final byte getGreensInRegPercent(int f) {
        if (holesPlayed[f] == 0) {
            return 0;
        }
        return (byte) (greensInReg[f] * 100 / holesPlayed[f]);
    }

    /**
     * Unlike the other percentage getters this returns an int, so the result is never narrowed to
     * a byte; it is 0 when no putts are recorded.
     */
    public final int getPuttsHoledPercent(int f) {
        if (putts[f] == 0) {
            return 0;
        }
        return puttsHoled[f] * 100 / putts[f];
    }

    // holes are numbered from 1
    public final short getStrokes(byte hole) {
        // Reads the current player's row; hole must be 1 to 18 and player 0 to 6, or the array
        // access throws.
        return strokes[player][hole - 1];
    }

    public final short addStrokes(byte hole, byte amount) {
        // The compound assignment narrows the sum back to a byte, so totals beyond 127 wrap; the
        // new stored value is returned widened to short, e.g. 4 stored plus 2 stores and returns
        // 6.
        return strokes[player][hole - 1] += amount;
    }

    public final byte getLastHole() {
        // These two go through the current player index; the At variants below take an explicit
        // index instead.
        return lastHole[player];
    }

    public final void setLastHole(byte flag) {
        lastHole[player] = flag;
    }

    public final byte getLastHoleAt(int p) {
        return lastHole[p];
    }

    public final void setLastHoleAt(byte p, byte val) {
        lastHole[p] = val;
    }

    /**
     * Lays out the record in a fresh 543-byte array: the marker 42, then every field in a fixed
     * order, with ints taking 4 bytes, shorts 2 and bytes 1. The last field lands at offset 538,
     * so the final four bytes stay zero. Any change here must be mirrored field for field in
     * deserialize, and growing past 543 bytes also means changing the size checked in loadSave.
     */
    private byte[] serialize() {
        int off = 0;
        byte[] buf = new byte[543];
        // Format marker that deserialize checks before reading anything else.
        ByteReader.writeByte((byte) 42, buf, off++);
        ByteReader.writeByte(language, buf, off++);
        ByteReader.writeByte(difficulty, buf, off++);
        ByteReader.writeByte(soundOn, buf, off++);
        ByteReader.writeByte(vibrationOn, buf, off++);
        ByteReader.writeByte(tipsOn, buf, off++);
        ByteReader.writeByte(units, buf, off++);
        ByteReader.writeByte(roundGolfer, buf, off++);
        ByteReader.writeByte(roundCourse, buf, off++);
        ByteReader.writeByte(teeSet, buf, off++);
        ByteReader.writeByte(panelMode, buf, off++);
        ByteReader.writeByte(gamma, buf, off++);
        ByteReader.writeByte(player, buf, off++);
        ByteReader.writeByte(golfer, buf, off++);
        // bonus here and timeLeft further down are shorts stored in one byte each, so only values
        // from -128 to 127 survive a save and load unchanged.
        ByteReader.writeByte((byte) bonus, buf, off++);
        ByteReader.writeByte(holePutts, buf, off++);
        ByteReader.writeByte(roundEvent, buf, off++);
        ByteReader.writeByte(errorCount, buf, off++);
        ByteReader.writeByte(strokesToGreen, buf, off++);
        ByteReader.writeByte(playerMask, buf, off++);
        ByteReader.writeByte(lieSaved, buf, off++);
        // writeInt and writeShort do not move the offset, so it is advanced by hand by 4 or 2
        // after each call.
        ByteReader.writeInt(goalsMet, buf, off);
        off += 4;

        ByteReader.writeInt(savedLie[0], buf, off);
        off += 4;
        ByteReader.writeInt(savedLie[1], buf, off);
        off += 4;
        ByteReader.writeInt(savedLie[2], buf, off);
        off += 4;
        ByteReader.writeInt(slotTimes[0], buf, off);
        off += 4;
        ByteReader.writeInt(slotTimes[1], buf, off);
        off += 4;
        ByteReader.writeInt(slotLevels[0], buf, off);
        off += 4;
        ByteReader.writeInt(slotLevels[1], buf, off);
        off += 4;
        ByteReader.writeInt(slotLevels[2], buf, off);
        off += 4;
        ByteReader.writeShort(pauseTicks, buf, off);
        off += 2;
        ByteReader.writeByte(roundOver, buf, off++);
        ByteReader.writeByte(roundMode, buf, off++);
        ByteReader.writeByte(cursor, buf, off++);
        ByteReader.writeByte(paused, buf, off++);
        ByteReader.writeShort(delay, buf, off);
        off += 2;
        ByteReader.writeByte(showHints, buf, off++);
        ByteReader.writeByte(showTimer, buf, off++);
        ByteReader.writeByte(event, buf, off++);
        ByteReader.writeByte(course, buf, off++);
        ByteReader.writeInt(holeMask, buf, off);
        off += 4;
        ByteReader.writeByte(strokeHoleSet, buf, off++);
        ByteReader.writeByte(practiceHoleSet, buf, off++);
        ByteReader.writeInt(practiceHoles, buf, off);
        off += 4;

        for (int sp = 0; sp < 6; sp++) {
            ByteReader.writeByte(slotFlags[sp], buf, off++);
        }

        ByteReader.writeByte(goalGroup, buf, off++);
        ByteReader.writeByte(goalIndex, buf, off++);
        ByteReader.writeByte((byte) timeLeft, buf, off++);

        // Array blocks are written row by row, with the last index varying fastest; deserialize
        // uses the same nesting.
        for (int sc = 0; sc < 7; sc++) {
            ByteReader.writeByte(roundCounts[sc], buf, off);
            ++off;
        }

        for (int sr = 0; sr < 7; sr++) {
            for (int sm = 0; sm < 18; sm++) {
                ByteReader.writeByte(strokes[sr][sm], buf, off);
                ++off;
            }
        }

        for (int sf = 0; sf < 7; sf++) {
            ByteReader.writeByte(lastHole[sf], buf, off);
            ++off;
        }

        for (int str = 0; str < 18; str++) {
            for (int sus = 0; sus < 3; sus++) {
                ByteReader.writeShort(feats[str][sus], buf, off);
                off += 2;
            }
        }

        for (int sap = 0; sap < 4; sap++) {
            for (int sgc = 0; sgc < 6; sgc++) {
                for (int shs = 0; shs < 3; shs++) {
                    ByteReader.writeByte(medals[sap][sgc][shs],
                            buf, off);
                    ++off;
                }
            }
        }

        for (int sgs = 0; sgs < 3; sgs++) {
            ByteReader.writeShort(putts[sgs], buf, off);
            off += 2;
        }
        for (int sst = 0; sst < 3; sst++) {
            ByteReader.writeShort(puttsHoled[sst], buf, off);
            off += 2;
        }
        for (int sts = 0; sts < 3; sts++) {
            ByteReader.writeShort(drives[sts], buf, off);
            off += 2;
        }
        for (int sup = 0; sup < 3; sup++) {
            ByteReader.writeShort(greensInReg[sup], buf, off);
            off += 2;
        }
        for (int sth = 0; sth < 3; sth++) {
            ByteReader.writeShort(rounds18[sth], buf, off);
            off += 2;
        }

        for (int syu = 0; syu < 3; syu++) {
            ByteReader.writeInt(strokes18[syu], buf, off);
            off += 4;
        }
        for (int sui = 0; sui < 3; sui++) {
            ByteReader.writeShort(best18[sui], buf, off);
            off += 2;
        }
        for (int soi = 0; soi < 3; soi++) {
            ByteReader.writeShort(rounds9[soi], buf, off);
            off += 2;
        }
        for (int spo = 0; spo < 3; spo++) {
            ByteReader.writeInt(strokes9[spo], buf, off);
            off += 4;
        }
        for (int sas = 0; sas < 3; sas++) {
            ByteReader.writeShort(best9[sas], buf, off);
            off += 2;
        }

        for (int sds = 0; sds < 3; sds++) {
            ByteReader.writeShort(fairwaysHit[sds], buf, off);
            off += 2;
        }
        for (int sfs = 0; sfs < 3; sfs++) {
            ByteReader.writeShort(longestDrive[sfs], buf, off);
            off += 2;
        }
        for (int sgs2 = 0; sgs2 < 3; sgs2++) {
            ByteReader.writeShort(fairwaysMissed[sgs2], buf, off);
            off += 2;
        }
        for (int shs2 = 0; shs2 < 3; shs2++) {
            ByteReader.writeShort(holesPlayed[shs2], buf, off);
            off += 2;
        }
        for (int sjs = 0; sjs < 3; sjs++) {
            ByteReader.writeShort(longestPutt[sjs], buf, off);
            off += 2;
        }

        for (int sks = 0; sks < 3; sks++) {
            ByteReader.writeShort(birdies[sks], buf, off);
            off += 2;
        }
        for (int sls = 0; sls < 3; sls++) {
            ByteReader.writeShort(eagles[sls], buf, off);
            off += 2;
        }
        for (int sms = 0; sms < 3; sms++) {
            ByteReader.writeShort(pars[sms], buf, off);
            off += 2;
        }
        for (int sns = 0; sns < 3; sns++) {
            ByteReader.writeShort(holesInOne[sns], buf, off);
            off += 2;
        }

        ByteReader.writeShort(seed, buf, off);
        off += 2;
        ByteReader.writeByte(tutorialDone, buf, off++);
        ByteReader.writeByte(introSeen, buf, off++);
        // saveVersion is the final byte, at offset 538, so off is not advanced after it.
        ByteReader.writeByte(saveVersion, buf, off);
        return buf;
    }

    /**
     * Reads the fields back in exactly the order and widths serialize wrote them and returns true
     * once the marker matches. loadSave has already checked the length, so the reads stay within
     * the array. Values are stored as read, with no range checks.
     */
    private boolean deserialize(byte[] buf) {
        int off = 0;
        // the first byte is a format marker
        boolean valid = ByteReader.readByte(buf, off++) == 42;
        if (!valid) {
            return false;
        }

        language = ByteReader.readByte(buf, off++);
        difficulty = ByteReader.readByte(buf, off++);
        soundOn = ByteReader.readByte(buf, off++);
        vibrationOn = ByteReader.readByte(buf, off++);

        tipsOn = ByteReader.readByte(buf, off++);
        units = ByteReader.readByte(buf, off++);
        roundGolfer = ByteReader.readByte(buf, off++);
        roundCourse = ByteReader.readByte(buf, off++);
        teeSet = ByteReader.readByte(buf, off++);
        panelMode = ByteReader.readByte(buf, off++);
        gamma = ByteReader.readByte(buf, off++);
        player = ByteReader.readByte(buf, off++);
        golfer = ByteReader.readByte(buf, off++);
        // The signed byte read here is widened to short, so a stored -1 comes back as -1 rather
        // than 255; timeLeft is read the same way.
        bonus = ByteReader.readByte(buf, off++);

        holePutts = ByteReader.readByte(buf, off++);
        roundEvent = ByteReader.readByte(buf, off++);
        errorCount = ByteReader.readByte(buf, off++);
        strokesToGreen = ByteReader.readByte(buf, off++);
        playerMask = ByteReader.readByte(buf, off++);
        lieSaved = ByteReader.readByte(buf, off++);

        goalsMet = ByteReader.readInt(buf, off);
        off += 4;
        savedLie[0] = ByteReader.readInt(buf, off);
        off += 4;
        savedLie[1] = ByteReader.readInt(buf, off);
        off += 4;
        savedLie[2] = ByteReader.readInt(buf, off);
        off += 4;
        slotTimes[0] = ByteReader.readInt(buf, off);
        off += 4;
        slotTimes[1] = ByteReader.readInt(buf, off);
        off += 4;
        slotLevels[0] = ByteReader.readInt(buf, off);
        off += 4;
        slotLevels[1] = ByteReader.readInt(buf, off);
        off += 4;
        slotLevels[2] = ByteReader.readInt(buf, off);
        off += 4;
        pauseTicks = ByteReader.readShort(buf, off);
        off += 2;
        roundOver = ByteReader.readByte(buf, off++);
        roundMode = ByteReader.readByte(buf, off++);

        cursor = ByteReader.readByte(buf, off++);
        paused = ByteReader.readByte(buf, off++);

        delay = ByteReader.readShort(buf, off);
        off += 2;

        showHints = ByteReader.readByte(buf, off++);
        showTimer = ByteReader.readByte(buf, off++);
        event = ByteReader.readByte(buf, off++);
        course = ByteReader.readByte(buf, off++);

        holeMask = ByteReader.readInt(buf, off);
        off += 4;

        strokeHoleSet = ByteReader.readByte(buf, off++);
        practiceHoleSet = ByteReader.readByte(buf, off++);

        practiceHoles = ByteReader.readInt(buf, off);
        off += 4;

        for (int i = 0; i < 6; i++) {
            slotFlags[i] = ByteReader.readByte(buf, off++);
        }

        goalGroup = ByteReader.readByte(buf, off++);
        goalIndex = ByteReader.readByte(buf, off++);
        timeLeft = ByteReader.readByte(buf, off++);

        for (int i = 0; i < 7; i++) {
            roundCounts[i] = ByteReader.readByte(buf, off++);
        }
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 18; j++) {
                strokes[i][j] = ByteReader.readByte(buf, off++);
            }
        }

        for (int i = 0; i < 7; i++) {
            lastHole[i] = ByteReader.readByte(buf, off++);
        }

        for (int i = 0; i < 18; i++) {
            for (int j = 0; j < 3; j++) {
                feats[i][j] = ByteReader.readShort(buf, off);
                off += 2;
            }
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                for (int k = 0; k < 3; k++) {
                    medals[i][j][k] = ByteReader.readByte(buf, off++);
                }
            }
        }

        for (int i = 0; i < 3; i++) {
            putts[i] = ByteReader.readShort(buf, off);
            off += 2;
        }

        for (int i = 0; i < 3; i++) {
            puttsHoled[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            drives[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            greensInReg[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            rounds18[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            strokes18[i] = ByteReader.readInt(buf, off);
            off += 4;
        }
        for (int i = 0; i < 3; i++) {
            best18[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            rounds9[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            strokes9[i] = ByteReader.readInt(buf, off);
            off += 4;
        }
        for (int i = 0; i < 3; i++) {
            best9[i] = ByteReader.readShort(buf, off);
            off += 2;
        }

        for (int i = 0; i < 3; i++) {
            fairwaysHit[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            longestDrive[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            fairwaysMissed[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            holesPlayed[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            longestPutt[i] = ByteReader.readShort(buf, off);
            off += 2;
        }

        for (int i = 0; i < 3; i++) {
            birdies[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            eagles[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            pars[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            holesInOne[i] = ByteReader.readShort(buf, off);
            off += 2;
        }

        seed = ByteReader.readShort(buf, off);
        off += 2;
        tutorialDone = ByteReader.readByte(buf, off++);
        introSeen = ByteReader.readByte(buf, off++);
        saveVersion = ByteReader.readByte(buf, off);
        return true;
    }

    /**
     * Refreshes packFound for ids 0 to 5: id 0 counts as present without a file check, and the
     * others count as present when the name built with cond 1 (the prefix plus .pak) exists as a
     * file.
     */
    public final void checkPacks() {
        for (int i = 0; i < 6; i++) {
            packFound[i] = isPackAvailable(i);
        }
    }

    private static boolean isPackAvailable(int id) {
        if (0 == id) {
            return true;
        }
        buildPackName(id, (byte) 1);
        return ByteReader.fileExists(packName.toString());
    }

    /**
     * Same as checkPacks, using the alternate names and filling altPackFound.
     */
    public final void checkAltPacks() {
        for (int i = 0; i < 6; i++) {
            altPackFound[i] = isAltPackAvailable(i);
        }
    }

    private static boolean isAltPackAvailable(int id) {
        if (0 == id) {
            return true;
        }
        buildAltPackName(id, (byte) 1);
        return ByteReader.fileExists(altPackName.toString());
    }

    /**
     * Replaces the contents of the shared packName buffer with the two-letter prefix for ids 1 to
     * 5 and adds .pak only when cond is 1, so id 3 with cond 1 gives rg.pak. Ids outside 1 to 5
     * add no prefix.
     */
    public static void buildPackName(int id, byte cond) {
        packName.setLength(0);
        switch (id) {
            case 1:
                packName.append("vs");
                break;
            case 2:
                packName.append("jd");
                break;
            case 3:
                packName.append("rg");
                break;
            case 4:
                packName.append("jl");
                break;
            case 5:
                packName.append("cm");
                break;
        }

        if (cond == 1) {
            packName.append(".pak");
        }
    }

    /**
     * Same scheme with three-letter prefixes in altPackName, so id 1 with cond 0 gives bay.
     */
    public static void buildAltPackName(int id, byte cond) {
        altPackName.setLength(0);
        switch (id) {
            case 1:
                altPackName.append("bay");
                break;
            case 2:
                altPackName.append("sco");
                break;
            case 3:
                altPackName.append("saw");
                break;
            case 4:
                altPackName.append("tor");
                break;
            case 5:
                altPackName.append("pin");
                break;
        }
        if (cond == 1) {
            altPackName.append(".pak");
        }
    }

    /**
     * Only ORs bits in and never clears any; holeMask goes back to 0 only through clearRound.
     */
    public final void addFlags(int mask) {
        holeMask |= mask;
    }

    /**
     * Maps index 0, 1 or 2 to 1, 2 or 3 when bit 1, 2 or 4 of the current course's slotFlags is
     * set, and to 0 otherwise: flags 6 give 2 for index 1 and 0 for index 0. course must be 0 to
     * 5.
     */
    public final int getBonus(int bIdx) {
        if ((slotFlags[course] & 4) != 0 && bIdx == 2) {
            return 3;
        }
        if ((slotFlags[course] & 2) != 0 && bIdx == 1) {
            return 2;
        }
        if ((slotFlags[course] & 1) != 0 && bIdx == 0) {
            return 1;
        }
        return 0;
    }

    private int getHoleStrokes(int hole) {
        // Converts the 1-based hole into the column of the current player's row.
        return strokes[player][hole - 1];
    }

    /**
     * Sums all 18 holes of the current player; holes still at 0 add nothing.
     */
    public final int getTotalStrokes() {
        int total = 0;
        for (int i = 0; i < 18; i++) {
            total += getHoleStrokes(i + 1);
        }
        return total;
    }

    /**
     * Looks at index dc of the last dimension across all 24 cells: with sum true it adds the
     * stored values, otherwise it counts the cells greater than 0. Stored values 2, 1 and 0 give 3
     * when summing and 2 when counting.
     */
    public final int countMedals(int dc, boolean sum) {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                if (sum) {
                    total += medals[i][j][dc];
                } else if (medals[i][j][dc] > 0) {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * Counts the 18 feat rows whose column op is nonzero; the result is at most 18, so the byte
     * cast never changes it.
     */
    public final byte countFeats(int op) {
        int count = 0;
        for (int i = 0; i < 18; i++) {
            if (feats[i][op] != 0) {
                ++count;
            }
        }
        return (byte) count;
    }
}
