package unnamed;

public final class SaveData {

    public static boolean[] packFound = new boolean[6];
    public static boolean[] altPackFound = new boolean[6];

    public static StringBuffer packName = new StringBuffer(15);
    public static StringBuffer altPackName = new StringBuffer(10);

    public byte language;
    public byte dataMode;
    public byte soundOn;
    public byte musicOn;
    public byte difficulty;
    public byte speed;
    public byte lives;
    public byte stage;
    public byte screenMode;
    public byte gamma;
    public byte volume;
    public byte brightness;
    public int score;
    public short bonus;
    public byte hintCount;
    public byte timer;
    public byte maxHints;
    public byte errorCount;
    public byte combo;
    public byte lastStep;
    public byte hintLevel;
    public byte tipLevel;
    public short timeLeft;

    public byte[] counters = new byte[7];
    public byte[][] table = new byte[7][18];

    public byte[] flags = new byte[7];

    public final int[] slotScores = new int[3];
    public final int[] slotTimes = new int[2];
    public final int[] slotLevels = new int[3];

    public short pauseTicks;
    public byte loopMode;
    public byte skipIntro;
    public byte cursor;
    public byte paused;
    public short delay;
    public byte hardMode;

    public byte currentSlot;

    public short[][] grid = new short[18][3];
    public byte[][][] marks = new byte[4][6][3];

    public byte[] slotFlags = new byte[6];

    public short[] bestTimes = new short[3];
    public short[] totalTimes = new short[3];
    public short[] attempts = new short[3];
    public short[] wins = new short[3];
    public short[] counts = new short[3];
    public int[] sums = new int[3];
    public short[] rounds = new short[3];
    public short[] plays = new short[3];
    public int[] totals = new int[3];
    public short[] penalties = new short[3];
    public short[] hits = new short[3];
    public short[] maxBids = new short[3];
    public short[] misses = new short[3];
    public short[] games = new short[3];
    public short[] ranks = new short[3];
    public short[] bonuses = new short[3];
    public short[] streaks = new short[3];
    public short[] levels = new short[3];
    public short[] records = new short[3];
    public int options;
    public byte showHints;
    public byte showTimer;
    public byte sfxOn;
    public byte hudOn;
    public int featureFlags;
    public byte tutorialDone;
    public byte introSeen;
    public short seed;
    public byte locale;
    public byte saveVersion;

    public SaveData() {
        soundOn = 1;
        musicOn = 0;
        locale = 1;
        difficulty = 0;
        speed = 1;
        lives = 1;
        stage = 1;
        screenMode = 1;
        gamma = 1;
        saveVersion = 1;
        sfxOn = 0;
        hudOn = 0;
        featureFlags = 0;
        hardMode = 0;
        dataMode = 0;

        initDefaults();
        currentSlot = 0;
        loopMode = 1;
    }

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

        boolean success = deserialize(buf);
        if (!success) {
            ByteReader.deleteFile("tw.dat");
        }
        return success;
    }

    public final boolean saveSave() {

        byte[] buf;
        if ((buf = serialize()) == null) {
            return false;
        }

        boolean success = ByteReader.writeFile("tw.dat",
                buf, 543, false);
        return success;
    }

    public final void resetState() {
        seed = 1236;

        slotScores[0] = 0;
        slotScores[1] = 0;
        slotScores[2] = 0;
        slotTimes[0] = 0;
        slotTimes[1] = 0;
        slotLevels[0] = 0;
        slotLevels[1] = 0;
        slotLevels[2] = 0;
        saveVersion = 1;
        score = 0;
        bonus = 0;
        hintCount = 0;
        timer = 0;
        errorCount = 0;
        maxHints = 0;
        combo = 0;
        lastStep = 0;
        showHints = 0;
        showTimer = 0;
        options = 0;
        loopMode = 1;
        skipIntro = 0;
        paused = 0;
        delay = 0;
        hintLevel = 0;
        tipLevel = 0;
        timeLeft = 0;
        clearCounters();
        clearTable();
        clearFlags();
        saveSave();
    }

    public final void initDefaults() {
        tutorialDone = 0;
        introSeen = 0;
        resetSlots();
        clearGrid();
        clearMatrix();
    }

    public final void clearGrid() {
        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < 3; col++) {
                grid[row][col] = 0;
            }
        }
    }

    public final void resetSlots() {
        pauseTicks = 0;
        for (int s = 0; s < 3; s++) {
            bestTimes[s] = 0;
            totalTimes[s] = 0;
            attempts[s] = 0;
            wins[s] = 0;
            counts[s] = 0;
            sums[s] = 0;
            rounds[s] = 0;
            plays[s] = 0;
            totals[s] = 0;
            penalties[s] = 0;
            hits[s] = 0;
            maxBids[s] = (short) 0x1060;
            misses[s] = 0;
            games[s] = 0;
            ranks[s] = 40;
            bonuses[s] = 0;
            streaks[s] = 0;
            levels[s] = 0;
            records[s] = 0;
        }
    }

    private void clearTable() {
        for (int p = 0; p < 7; p++) {
            for (int t = 0; t < 18; t++) {
                table[p][t] = 0;
            }
        }
    }

    private void clearFlags() {
        for (int p = 0; p < 7; p++) {
            flags[p] = 0;
        }
    }

    private void clearCounters() {
        for (int c = 0; c < 7; c++) {
            counters[c] = 0;
        }
    }

    public final void clearMatrix() {
        for (int r = 0; r < 4; r++) {
            for (int f = 0; f < 6; f++) {
                for (int d = 0; d < 3; d++) {
                    marks[r][f][d] = 0;
                }
            }
        }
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

    public final byte getAverageDelta(int d) {
        if (counts[d] == 0) {
            return 0;
        }
        return (byte) (sums[d] / counts[d] - 72);
    }

    public final byte getAverageShift(int f) {
        if (plays[f] == 0) {
            return 0;
        }
        return (byte) (totals[f] / plays[f] - 36);
    }

    public final byte getPercentHits(int f) {
        if (attempts[f] == 0) {
            return 0;
        }
        return (byte) (hits[f] * 100 / attempts[f]);
    }

    public final byte getPercentMisses(int f) {
        if (attempts[f] == 0) {
            return 0;
        }
        return (byte) (misses[f] * 100 / attempts[f]);
    }

    public final byte getPercentWins(int f) {
        if (games[f] == 0) {
            return 0;
        }
        return (byte) (wins[f] * 100 / games[f]);
    }

    public final int getPercentBids(int f) {
        if (bestTimes[f] == 0) {
            return 0;
        }
        return totalTimes[f] * 100 / bestTimes[f];
    }

    // stages are numbered from 1
    public final short getStageValue(byte stage) {
        return (short) table[volume][stage - 1];
    }

    public final short addStageValue(byte stage, byte amount) {
        return (short) (table[volume][stage - 1] += amount);
    }

    public final byte getFlag() {
        return flags[volume];
    }

    public final void setFlag(byte flag) {
        flags[volume] = flag;
    }

    public final byte getFlagAt(int p) {
        return flags[p];
    }

    public final void setFlagAt(byte p, byte val) {
        flags[p] = val;
    }

    private byte[] serialize() {
        int off = 0;
        byte[] buf = new byte[543];
        ByteReader.writeByte((byte) 42, buf, off++);
        ByteReader.writeByte(language, buf, off++);
        ByteReader.writeByte(dataMode, buf, off++);
        ByteReader.writeByte(soundOn, buf, off++);
        ByteReader.writeByte(locale, buf, off++);
        ByteReader.writeByte(musicOn, buf, off++);
        ByteReader.writeByte(difficulty, buf, off++);
        ByteReader.writeByte(speed, buf, off++);
        ByteReader.writeByte(lives, buf, off++);
        ByteReader.writeByte(stage, buf, off++);
        ByteReader.writeByte(screenMode, buf, off++);
        ByteReader.writeByte(gamma, buf, off++);
        ByteReader.writeByte(volume, buf, off++);
        ByteReader.writeByte(brightness, buf, off++);
        ByteReader.writeByte((byte) bonus, buf, off++);
        ByteReader.writeByte(hintCount, buf, off++);
        ByteReader.writeByte(timer, buf, off++);
        ByteReader.writeByte(errorCount, buf, off++);
        ByteReader.writeByte(maxHints, buf, off++);
        ByteReader.writeByte(combo, buf, off++);
        ByteReader.writeByte(lastStep, buf, off++);
        ByteReader.writeInt(score, buf, off);
        off += 4;

        ByteReader.writeInt(slotScores[0], buf, off);
        off += 4;
        ByteReader.writeInt(slotScores[1], buf, off);
        off += 4;
        ByteReader.writeInt(slotScores[2], buf, off);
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
        ByteReader.writeByte(loopMode, buf, off++);
        ByteReader.writeByte(skipIntro, buf, off++);
        ByteReader.writeByte(cursor, buf, off++);
        ByteReader.writeByte(paused, buf, off++);
        ByteReader.writeShort(delay, buf, off);
        off += 2;
        ByteReader.writeByte(showHints, buf, off++);
        ByteReader.writeByte(showTimer, buf, off++);
        ByteReader.writeByte(hardMode, buf, off++);
        ByteReader.writeByte(currentSlot, buf, off++);
        ByteReader.writeInt(options, buf, off);
        off += 4;
        ByteReader.writeByte(sfxOn, buf, off++);
        ByteReader.writeByte(hudOn, buf, off++);
        ByteReader.writeInt(featureFlags, buf, off);
        off += 4;

        for (int sp = 0; sp < 6; sp++) {
            ByteReader.writeByte(slotFlags[sp], buf, off++);
        }

        ByteReader.writeByte(hintLevel, buf, off++);
        ByteReader.writeByte(tipLevel, buf, off++);
        ByteReader.writeByte((byte) timeLeft, buf, off++);

        for (int sc = 0; sc < 7; sc++) {
            ByteReader.writeByte(counters[sc], buf, off);
            ++off;
        }

        for (int sr = 0; sr < 7; sr++) {
            for (int sm = 0; sm < 18; sm++) {
                ByteReader.writeByte(table[sr][sm], buf, off);
                ++off;
            }
        }

        for (int sf = 0; sf < 7; sf++) {
            ByteReader.writeByte(flags[sf], buf, off);
            ++off;
        }

        for (int str = 0; str < 18; str++) {
            for (int sus = 0; sus < 3; sus++) {
                ByteReader.writeShort(grid[str][sus], buf, off);
                off += 2;
            }
        }

        for (int sap = 0; sap < 4; sap++) {
            for (int sgc = 0; sgc < 6; sgc++) {
                for (int shs = 0; shs < 3; shs++) {
                    ByteReader.writeByte(marks[sap][sgc][shs],
                            buf, off);
                    ++off;
                }
            }
        }

        for (int sgs = 0; sgs < 3; sgs++) {
            ByteReader.writeShort(bestTimes[sgs], buf, off);
            off += 2;
        }
        for (int sst = 0; sst < 3; sst++) {
            ByteReader.writeShort(totalTimes[sst], buf, off);
            off += 2;
        }
        for (int sts = 0; sts < 3; sts++) {
            ByteReader.writeShort(attempts[sts], buf, off);
            off += 2;
        }
        for (int sup = 0; sup < 3; sup++) {
            ByteReader.writeShort(wins[sup], buf, off);
            off += 2;
        }
        for (int sth = 0; sth < 3; sth++) {
            ByteReader.writeShort(counts[sth], buf, off);
            off += 2;
        }

        for (int syu = 0; syu < 3; syu++) {
            ByteReader.writeInt(sums[syu], buf, off);
            off += 4;
        }
        for (int sui = 0; sui < 3; sui++) {
            ByteReader.writeShort(rounds[sui], buf, off);
            off += 2;
        }
        for (int soi = 0; soi < 3; soi++) {
            ByteReader.writeShort(plays[soi], buf, off);
            off += 2;
        }
        for (int spo = 0; spo < 3; spo++) {
            ByteReader.writeInt(totals[spo], buf, off);
            off += 4;
        }
        for (int sas = 0; sas < 3; sas++) {
            ByteReader.writeShort(penalties[sas], buf, off);
            off += 2;
        }

        for (int sds = 0; sds < 3; sds++) {
            ByteReader.writeShort(hits[sds], buf, off);
            off += 2;
        }
        for (int sfs = 0; sfs < 3; sfs++) {
            ByteReader.writeShort(maxBids[sfs], buf, off);
            off += 2;
        }
        for (int sgs2 = 0; sgs2 < 3; sgs2++) {
            ByteReader.writeShort(misses[sgs2], buf, off);
            off += 2;
        }
        for (int shs2 = 0; shs2 < 3; shs2++) {
            ByteReader.writeShort(games[shs2], buf, off);
            off += 2;
        }
        for (int sjs = 0; sjs < 3; sjs++) {
            ByteReader.writeShort(ranks[sjs], buf, off);
            off += 2;
        }

        for (int sks = 0; sks < 3; sks++) {
            ByteReader.writeShort(bonuses[sks], buf, off);
            off += 2;
        }
        for (int sls = 0; sls < 3; sls++) {
            ByteReader.writeShort(streaks[sls], buf, off);
            off += 2;
        }
        for (int sms = 0; sms < 3; sms++) {
            ByteReader.writeShort(levels[sms], buf, off);
            off += 2;
        }
        for (int sns = 0; sns < 3; sns++) {
            ByteReader.writeShort(records[sns], buf, off);
            off += 2;
        }

        ByteReader.writeShort(seed, buf, off);
        off += 2;
        ByteReader.writeByte(tutorialDone, buf, off++);
        ByteReader.writeByte(introSeen, buf, off++);
        ByteReader.writeByte(saveVersion, buf, off);
        return buf;
    }

    private boolean deserialize(byte[] buf) {
        int off = 0;
        // the first byte is a format marker
        boolean valid = ByteReader.readByte(buf, off++) == 42;
        if (!valid) {
            return false;
        }

        language = ByteReader.readByte(buf, off++);
        new StringBuffer().append("<<--------->>>>>>>>>>Language:").
                append(language).toString();
        dataMode = ByteReader.readByte(buf, off++);
        soundOn = ByteReader.readByte(buf, off++);
        locale = ByteReader.readByte(buf, off++);

        musicOn = ByteReader.readByte(buf, off++);
        difficulty = ByteReader.readByte(buf, off++);
        speed = ByteReader.readByte(buf, off++);
        lives = ByteReader.readByte(buf, off++);
        stage = ByteReader.readByte(buf, off++);
        screenMode = ByteReader.readByte(buf, off++);
        gamma = ByteReader.readByte(buf, off++);
        volume = ByteReader.readByte(buf, off++);
        brightness = ByteReader.readByte(buf, off++);
        bonus = (short) ByteReader.readByte(buf, off++);

        hintCount = ByteReader.readByte(buf, off++);
        timer = ByteReader.readByte(buf, off++);
        errorCount = ByteReader.readByte(buf, off++);
        maxHints = ByteReader.readByte(buf, off++);
        combo = ByteReader.readByte(buf, off++);
        lastStep = ByteReader.readByte(buf, off++);

        score = ByteReader.readInt(buf, off);
        off += 4;
        slotScores[0] = ByteReader.readInt(buf, off);
        off += 4;
        slotScores[1] = ByteReader.readInt(buf, off);
        off += 4;
        slotScores[2] = ByteReader.readInt(buf, off);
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
        loopMode = ByteReader.readByte(buf, off++);
        skipIntro = ByteReader.readByte(buf, off++);

        cursor = ByteReader.readByte(buf, off++);
        paused = ByteReader.readByte(buf, off++);

        delay = ByteReader.readShort(buf, off);
        off += 2;

        showHints = ByteReader.readByte(buf, off++);
        showTimer = ByteReader.readByte(buf, off++);
        hardMode = ByteReader.readByte(buf, off++);
        currentSlot = ByteReader.readByte(buf, off++);

        options = ByteReader.readInt(buf, off);
        off += 4;

        sfxOn = ByteReader.readByte(buf, off++);
        hudOn = ByteReader.readByte(buf, off++);

        featureFlags = ByteReader.readInt(buf, off);
        off += 4;

        for (int i = 0; i < 6; i++) {
            slotFlags[i] = ByteReader.readByte(buf, off++);
        }

        hintLevel = ByteReader.readByte(buf, off++);
        tipLevel = ByteReader.readByte(buf, off++);
        timeLeft = ByteReader.readByte(buf, off++);

        for (int i = 0; i < 7; i++) {
            counters[i] = ByteReader.readByte(buf, off++);
        }
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 18; j++) {
                table[i][j] = ByteReader.readByte(buf, off++);
            }
        }

        for (int i = 0; i < 7; i++) {
            flags[i] = ByteReader.readByte(buf, off++);
        }

        for (int i = 0; i < 18; i++) {
            for (int j = 0; j < 3; j++) {
                grid[i][j] = ByteReader.readShort(buf, off);
                off += 2;
            }
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                for (int k = 0; k < 3; k++) {
                    marks[i][j][k] = ByteReader.readByte(buf, off++);
                }
            }
        }

        for (int i = 0; i < 3; i++) {
            bestTimes[i] = ByteReader.readShort(buf, off);
            off += 2;
        }

        for (int i = 0; i < 3; i++) {
            totalTimes[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            attempts[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            wins[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            counts[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            sums[i] = ByteReader.readInt(buf, off);
            off += 4;
        }
        for (int i = 0; i < 3; i++) {
            rounds[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            plays[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            totals[i] = ByteReader.readInt(buf, off);
            off += 4;
        }
        for (int i = 0; i < 3; i++) {
            penalties[i] = ByteReader.readShort(buf, off);
            off += 2;
        }

        for (int i = 0; i < 3; i++) {
            hits[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            maxBids[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            misses[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            games[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            ranks[i] = ByteReader.readShort(buf, off);
            off += 2;
        }

        for (int i = 0; i < 3; i++) {
            bonuses[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            streaks[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            levels[i] = ByteReader.readShort(buf, off);
            off += 2;
        }
        for (int i = 0; i < 3; i++) {
            records[i] = ByteReader.readShort(buf, off);
            new StringBuffer().append(records[i]).append("").toString();
            off += 2;
        }

        seed = ByteReader.readShort(buf, off);
        off += 2;
        tutorialDone = ByteReader.readByte(buf, off++);
        introSeen = ByteReader.readByte(buf, off++);
        saveVersion = ByteReader.readByte(buf, off);
        return true;
    }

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

    public final void addFlags(int flags) {
        options |= flags;
    }

    public final int getBonus(int bIdx) {
        if ((slotFlags[currentSlot] & 4) != 0 && bIdx == 2) {
            return 3;
        }
        if ((slotFlags[currentSlot] & 2) != 0 && bIdx == 1) {
            return 2;
        }
        if ((slotFlags[currentSlot] & 1) != 0 && bIdx == 0) {
            return 1;
        }
        return 0;
    }

    private int getCellValue(int stage) {
        return table[volume][stage - 1];
    }

    public final int getTotalCells() {
        int total = 0;
        for (int i = 0; i < 18; i++) {
            total += getCellValue(i + 1);
        }
        return total;
    }

    public final int countMarks(int dc, boolean sum) {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                if (sum) {
                    total += marks[i][j][dc];
                } else if (marks[i][j][dc] > 0) {
                    total++;
                }
            }
        }
        return total;
    }

    public final byte countFilled(int op) {
        int count = 0;
        for (int i = 0; i < 18; i++) {
            if (grid[i][op] != 0) {
                ++count;
            }
        }
        return (byte) count;
    }
}
