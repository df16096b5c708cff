/*
 * Runs data-level checks inside the emulator host, where delegated() hands over each test method.
 * They cover the save file's persistence, validation and reset codes, ByteReader's record-store
 * files, sprites and their animators, the loaded hole's surfaces and both cameras, and the
 * resource pack's records read through their parsers. The tests that need the hole share one
 * loaded view through hole(), so the load runs once and its state carries from test to test. Tests
 * that touch saves or menus first call toMainMenu, so the game is in a known state whatever ran
 * before.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

/**
 * The game's data inside the host: the record store and SaveData, ByteReader's files, sprites and the
 * 3D hole, the resource pack through its readers, the 3D views. The jad has no
 * MoreGames_Impl.
 */
public class DataTest extends HostTest {
    /**
     * Null until hole() first runs, then shared by every test that needs the loaded hole.
     */
    private static GolfHoleView hole;

    /**
     * Host asserts that one JVM uses a single jad, so this class must run in its own fork.
     */
    protected String jad() {
        return "none.jad";
    }

    /** peb01.hgo, tee/pin set 0, loaded into a view like InputHandler's (once per JVM). */
    private static GolfHoleView hole() {
        if (hole == null) {
            // The view is placed 11 pixels down and is 22 pixels shorter than the screen, the same
            // geometry besideCup uses.
            GolfHoleView view = new GolfHoleView(0, 11, mobile().screenWidth, mobile().screenHeight - 22);
            int state = 0;
            // update is called again and again and returns the load state: 0 or less means failure
            // and 100 means done. The loop stops at 100, so the assert after it fails if 20 calls
            // were not enough.
            for (int i = 0; i < 20 && state != 100; i++) {
                state = view.update("", "peb01.hgo", 0);
                assertTrue("hole loading failed", state > 0);
            }
            assertEquals(100, state);
            hole = view;
        }
        return hole;
    }

    /** Every SaveData field (settings, records, the saved round) survives saveSave and a new loadSave. */
    @Test
    public void saveDataSurvivesARestart() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        SaveData before = new SaveData();
        int value = 1;
        // getDeclaredFields returns the same array order to both loops below, so each field is
        // filled and later compared under one index.
        Field[] fields = SaveData.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            // Static fields belong to the class, not to an instance, so comparing them before and
            // after a reload would prove nothing.
            if (!Modifier.isStatic(fields[i].getModifiers())) {
                // The running value carries from field to field, so neighbouring fields get
                // different numbers and a swapped or skipped field shows up after the reload.
                value = fill(fields[i], before, value);
            }
        }
        assertTrue(before.saveSave());
        // A fresh SaveData can only get the values by reading the file that saveSave just wrote,
        // so equality proves the round trip through storage.
        SaveData after = new SaveData();
        assertTrue(after.loadSave());
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            // Wrapping each value in a one-element array lets deepEquals compare boxed primitives
            // and nested arrays alike.
            assertTrue(fields[i].getName(), Arrays.deepEquals(new Object[] {fields[i].get(before)},
                    new Object[] {fields[i].get(after)}));
        }
        // The save file now holds test values, so saving the running game's own data puts the
        // store back for later tests in this JVM.
        mobile().gameData.saveSave();
    }

    /** Sets a field (arrays: each element) to running values 1..100 that fit every field's width. */
    private static int fill(Field f, Object owner, int value) throws Exception {
        f.setAccessible(true);
        if (f.getType().isPrimitive()) {
            // setByte widens the byte into any wider primitive field; for example, a running value
            // of 150 stores 150 % 100 + 1 = 51.
            f.setByte(owner, (byte) (value % 100 + 1));
            return value + 1;
        }
        // A field that is not primitive is treated as an array and filled in place through the
        // reference the field holds.
        return fillArray(f.get(owner), value);
    }

    /**
     * Recurses depth-first through nested arrays and returns the next running value, so the
     * numbering continues across fields; for example, a byte[2][3] starting at 1 gets 1 to 6 and
     * returns 7.
     */
    private static int fillArray(Object array, int value) {
        for (int i = 0; i < Array.getLength(array); i++) {
            Object element = Array.get(array, i);
            if (element.getClass().isArray()) {
                value = fillArray(element, value);
            } else {
                Array.setByte(array, i, (byte) (value++ % 100 + 1));
            }
        }
        return value;
    }

    /** loadSave refuses a missing file, a wrong marker (and deletes that file) and a wrong size. */
    @Test
    public void saveDataRejectsBadFiles() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        // Removing the file first makes the first loadSave meet the missing case whatever earlier
        // tests saved.
        ByteReader.deleteFile("tw.dat");
        SaveData data = new SaveData();
        assertFalse(data.loadSave());
        // A failed load leaves the language field at its default of 0.
        assertEquals(0, data.language);
        // The first bad file is 543 zero bytes. The second differs from it only in its first byte
        // and in being one byte shorter, so each file trips a different check.
        byte[] bad = new byte[543];
        assertTrue(ByteReader.writeFile("tw.dat", bad, 543, false));
        assertFalse(data.loadSave());
        assertFalse(ByteReader.fileExists("tw.dat"));
        bad[0] = 42;
        ByteReader.writeFile("tw.dat", bad, 542, false);
        assertFalse(data.loadSave());
        // A file that saveSave wrote must load, which shows the two rejections came from the
        // content and not from the store.
        assertTrue(mobile().gameData.saveSave());
        assertTrue(data.loadSave());
        assertEquals(mobile().gameData.language, data.language);
    }

    /**
     * Each reset dialog's code (MenuScreen.onEvent with Integer(1)) clears its own records only:
     * 4 feats, 5 medals, 7 statistics, 6 all three; settings and the saved round stay.
     */
    @Test
    public void resetCodesClearOnlyTheirOwnRecords() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        SaveData data = mobile().gameData;
        // Each entry starts with the reset code's digit. The words after it name the record groups
        // that code must clear, and the asserts below find them with indexOf.
        String[] cleared = {"4 feats", "5 medals", "7 stats", "6 feats medals stats"};
        for (int i = 0; i < cleared.length; i++) {
            // Every pass first sets one entry in each group, plus a saved-round value and a
            // setting, so each code is tested from the same marked state.
            data.feats[5][2] = 2;
            data.medals[1][0][2] = 1;
            data.slotFlags[3] = 4;
            data.drives[1] = 8;
            data.longestDrive[1] = 5;
            data.strokes[0][3] = 4;
            data.tipsOn = 1;
            // Subtracting '0' turns the leading digit into the event code; for example, '6' gives
            // 6.
            int code = cleared[i].charAt(0) - '0';
            assertTrue(mobile().inputHandler.panel.onEvent(mobile(), code, new Integer(1)));
            // indexOf is greater than 0 only for a word after the digit, so each assert requires
            // the group to be cleared exactly when its word is listed.
            assertEquals(cleared[i], cleared[i].indexOf("feats") > 0, data.feats[5][2] == 0);
            assertEquals(cleared[i], cleared[i].indexOf("medals") > 0, data.medals[1][0][2] == 0 && data.slotFlags[3] == 0);
            // A cleared longest-drive entry is expected to hold 0x1060, not 0, so the check tests
            // for that value.
            assertEquals(cleared[i], cleared[i].indexOf("stats") > 0, data.drives[1] == 0 && data.longestDrive[1] == 0x1060);
            // These two values must survive every code.
            assertEquals(4, data.strokes[0][3]);
            assertEquals(1, data.tipsOn);
            // Reloading from the file shows the reset was saved as well as applied in memory.
            SaveData stored = new SaveData();
            stored.loadSave();
            assertEquals(cleared[i], data.feats[5][2] + " " + data.drives[1], stored.feats[5][2] + " " + stored.drives[1]);
        }
    }

    /** Files in record stores named like the file, and pack folders read by readResource. */
    @Test
    public void byteReaderFilesRoundTripThroughTheRecordStore() throws Throwable {
        if (delegated()) return;
        // No other test here writes t.bin, so it starts absent on this class's fresh record store.
        assertFalse(ByteReader.fileExists("t.bin"));
        assertNull(ByteReader.readFile("t.bin"));
        // The length argument limits what is stored: 3 of the 4 bytes.
        assertTrue(ByteReader.writeFile("t.bin", new byte[] {1, -2, 3, 4}, 3, false));
        assertTrue(ByteReader.fileExists("t.bin"));
        assertArrayEquals(new byte[] {1, -2, 3}, ByteReader.readFile("t.bin"));
        ByteReader.writeFile("t.bin", new byte[] {9}, 1, false);   // replaces
        ByteReader.writeFile("t.bin", new byte[] {7, 7}, 2, true);  // appends a second record
        // readFile returns the replaced first record only; the appended record does not appear in
        // the result.
        assertArrayEquals(new byte[] {9}, ByteReader.readFile("t.bin"));
        assertTrue(ByteReader.deleteFile("t.bin"));
        assertFalse(ByteReader.fileExists("t.bin"));
        // Deleting a file that is already gone reports false.
        assertFalse(ByteReader.deleteFile("t.bin"));
        // readResource with an empty folder name finds the index; a folder that does not exist
        // gives null.
        assertTrue(ByteReader.readResource("", "index").length > 0);
        assertNull(ByteReader.readResource("nopack", "peb.png"));
    }

    /**
     * Sprites load through ResourceManager; their Animator reports each frame value of a sequence once
     * and then its end frame (tw_iron "fore" reaches value 11, the shot, exactly once).
     */
    @Test
    public void spritesLoadAndAnimatorsPlayTheirSequences() throws Throwable {
        if (delegated()) return;
        Sprite ball = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "ball.spr");
        assertTrue(ball.width > 0 && ball.height > 0);
        for (int i = 0; i < 5; i++) {
            assertNotNull("b" + i, ball.getSequence("b" + i));
        }
        assertNull(ball.getAnimator("nothing"));
        Sprite iron = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "tw_iron.spr");
        Sprite[] sprites = {ball, iron};
        for (int i = 0; i < sprites.length; i++) {   // every frame a sequence names is a cell of the strip
            // The sequence frames index width-wide cells of the sprite's image, so the cell count
            // is the image width divided by the sprite width; for example, a 96-pixel image of
            // 16-pixel cells has 6.
            int cells = ((Image) field(sprites[i], "image")).getWidth() / sprites[i].width;
            // Both image and sequences are private, so they are read through HostTest.field.
            for (Enumeration e = ((Hashtable) field(sprites[i], "sequences")).elements(); e.hasMoreElements();) {
                Sequence s = (Sequence) e.nextElement();
                assertTrue(s.frameTicks > 0 && s.frameCount == s.frames.length && s.endFrame >= 0 && s.endFrame < cells);
                for (int j = 0; j < s.frameCount; j++) {
                    assertTrue(s.frames[j] >= 0 && s.frames[j] < cells);
                }
            }
        }
        Sequence fore = iron.getSequence("fore");
        // Declared final so the anonymous listener can append to it.
        final StringBuffer seen = new StringBuffer();
        Animator animator = iron.getAnimator("fore");
        animator.addListener(new TextHandler() {
            public void handleText(String label) {
            }

            // Only short values are recorded, one per frame event; labels are ignored.
            public void handleShort(short value) {
                seen.append(value).append(' ');
            }
        });
        // Steps of 40 run from 0 through the duration, which is duration / 40 + 1 steps; for
        // example, a duration of 200 gives 6 steps and 240 ms, enough to reach the end frame.
        for (int t = 0; t <= animator.getDuration(); t += 40) {
            animator.advance(40);
        }
        String frames = "";
        for (int i = 0; i < fore.frameCount; i++) {
            frames += fore.frames[i] + " ";
        }
        // The expected string is the frames in order, then the end frame, each followed by a
        // space.
        assertEquals(frames + fore.endFrame + " ", seen.toString());
        // The leading space lets " 11 " match even when 11 is the first value; one match in the
        // middle splits into two pieces, so length minus one counts the matches.
        assertEquals(1, (" " + seen).split(" 11 ").length - 1);
        // A small hand-made buffer must be rejected: parse returns null rather than a sprite.
        assertNull(new Sprite().parse(new byte[] {'I', 'G', 'L', 4, 1, 0, 0}, "x.spr"));
    }

    /** The hole loads to 100; findSurface finds the tee (flag 1) under the tee, the green (3) under the pin. */
    @Test
    public void holeLoadsAndFindSurfaceNamesTheGround() throws Throwable {
        if (delegated()) return;
        GolfHoleView view = hole();
        // Each ray starts high above the tee position or the pin position; findSurface fills in
        // the ground height in coords[1] and the surface kind in flag.
        int[][] points = {view.startPos, view.targetPos};
        int[] kinds = {1, 3};
        for (int i = 0; i < 2; i++) {
            TripleRecord ray = new TripleRecord();
            ray.coords[0] = points[i][0];
            ray.coords[1] = 9999;
            ray.coords[2] = points[i][2];
            Face face = SoftRenderer.findSurface(view.course, ray);
            assertEquals(kinds[i], ray.flag);
            // The height found must lie within the returned face's vertical bounds.
            assertTrue(face.min[1] <= ray.coords[1] && ray.coords[1] <= face.max[1]);
        }
        TripleRecord outside = new TripleRecord();
        // A point 16 units beyond the course's maximum in x and z has no face under it, so
        // findSurface returns null and leaves flag at 0.
        outside.coords[0] = view.course.getMax()[0] + 16;
        outside.coords[2] = view.course.getMax()[2] + 16;
        assertNull(SoftRenderer.findSurface(view.course, outside));
        assertEquals(0, outside.flag);
    }

    /**
     * The tee view looks along the hole, level: the pin projects on the vertical centre line, a point
     * straight ahead at eye height on the horizon (the view's centre), lower points below it.
     */
    @Test
    public void teeViewLooksAlongTheHoleAtTheHorizon() throws Throwable {
        if (delegated()) return;
        GolfHoleView view = hole();
        // The screen centre is the renderer frame's centre shifted by the view's origin.
        int centreX = view.renderer.frame.centerX + view.originX, horizon = view.renderer.frame.centerY + view.originY;
        assertEquals(0, view.primaryView.angles[1]);
        int[] at = new int[2];
        assertTrue(view.projectWorld(view.targetPos, at));
        // The tolerances of 2 and 1 pixels allow for integer rounding in the projection.
        assertEquals(centreX, at[0], 2);
        // The camera height is converted with MathUtil.toWorld into the same units as targetPos.
        int[] ahead = {view.targetPos[0], MathUtil.toWorld(view.primaryView.position[1]), view.targetPos[2]};
        assertTrue(view.projectWorld(ahead, at));
        assertEquals(horizon, at[1], 1);
        // Lowering the point by 160 world units must move it down the screen, to a larger y.
        ahead[1] -= 160;
        assertTrue(view.projectWorld(ahead, at));
        assertTrue(at[1] > horizon + 1);
    }

    /** The overhead map (secondary camera) puts the whole hole, its bounds' corners, inside the map window. */
    @Test
    public void overheadMapShowsTheWholeHole() throws Throwable {
        if (delegated()) return;
        GolfHoleView view = hole();
        int[] min = view.course.getMin(), max = view.course.getMax(), at = new int[2];
        // The map window's edges in screen coordinates; the checks below treat the right and
        // bottom edges as outside.
        int left = view.windowX + view.originX, top = view.windowY + view.originY;
        for (int corner = 0; corner < 8; corner++) {
            // Bits 0, 1 and 2 of corner choose min or max for x, y and z, giving all 8 box
            // corners; for example, corner 5 is max x, min y, max z.
            int[] p = {(corner & 1) == 0 ? min[0] : max[0], (corner & 2) == 0 ? min[1] : max[1],
                    (corner & 4) == 0 ? min[2] : max[2]};
            assertTrue(view.projectToMap(p, at));
            assertTrue("corner " + corner + " at " + at[0] + "," + at[1], at[0] >= left
                    && at[0] < left + view.windowWidth && at[1] >= top && at[1] < top + view.windowHeight);
        }
    }

    /**
     * Records of each kind read back through IndexedResources and the readers that parse them: fonts,
     * the menu tree, a sprite, a hole, the palette, the textures, texts, images and sounds (the jingle's six notes).
     */
    @Test
    public void packRecordsReadBackThroughTheirReaders() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        IndexedResources pack = IndexedResources.getInstance();
        TextRenderer font = (TextRenderer) ResourceManager.load(ResourceManager.TYPE_FONT, "fontgrey.fnt");
        // The longer string must measure wider, which shows the font's glyph widths were read.
        assertTrue(font.clipHeight > 0 && font.measureWidth(new StringBuffer("Golf")) > font.measureWidth(new StringBuffer("G")));
        SpriteFile menu = (SpriteFile) ResourceManager.load(ResourceManager.TYPE_MENU, "tw.mnu");
        // The menu file must hold exactly 15 groups; the row counts checked below are a sample of
        // them.
        assertEquals(15, menu.groups.length);
        int[] groups = {1, 3, 7, 10, 11, 13};
        int[] counts = {5, 20, 4, 4, 4, 3};
        for (int i = 0; i < groups.length; i++) {
            assertEquals("rows of menu " + groups[i], counts[i], menu.groups[groups[i]].getCount());
        }
        assertEquals(96, 95 + menu.groups[1].index);
        assertEquals(12, menu.groups[1].getXByKey(1));
        assertEquals(13, menu.groups[1].getXByKey(2));
        assertTrue(((Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "ball_big.spr")).getSequence("3") != null);
        assertTrue(hole().course.bounds.faceCount() > 0);
        SoftRenderer renderer = new SoftRenderer(0, 0, 16, 16, 4, (byte) 2);   // reads the palette, record 94
        int[] palette = (int[]) field(renderer, "palette");
        // Exactly one palette entry is 0, and it is the one at the transparent index.
        for (int i = 0; i < 256; i++) {
            assertTrue((palette[i] == 0) == (i == ((Byte) field(renderer, "transparentIndex")).byteValue()));
        }
        // The pack's record numbers for the texture images.
        int[] textures = {55, 56, 60, 61, 62, 63, 64, 66, 67};
        for (int i = 0; i < textures.length; i++) {
            ImageBlock texture = renderer.loadSprite("t" + i, pack.loadRecord(textures[i]));
            // x & (x - 1) is 0 only for a power of two; for example, 64 & 63 is 0, but 48 & 47 is
            // 32.
            assertTrue("power-of-two texture " + textures[i], texture.width > 0 && (texture.width & texture.width - 1) == 0
                    && texture.height > 0 && (texture.height & texture.height - 1) == 0);
        }
        assertEquals("Play", IndexedResources.getText(105).toString());
        assertEquals("Yes", IndexedResources.getText(123).toString());
        assertTrue(IndexedResources.getText(270).toString().indexOf("%d%s") >= 0);
        // Record 37 must match the screen width exactly; record 29 must be at least as wide as the
        // hole view.
        assertEquals(mobile().screenWidth, pack.createImage(37).getWidth());
        assertTrue(pack.createImage(29).getWidth() >= mobile().holeView.width);
        // Record 40 is a standard MIDI file starting with "MThd". Its first track is parsed with
        // javax.sound.midi, and the note-on pitches are listed in track order.
        assertEquals("MThd", new String(pack.loadRecord(40), 0, 4));
        Track jingle = MidiSystem.getSequence(new ByteArrayInputStream(pack.loadRecord(40))).getTracks()[0];
        StringBuffer notes = new StringBuffer();
        for (int i = 0; i < jingle.size(); i++) {
            MidiMessage m = jingle.get(i).getMessage();
            if (m instanceof ShortMessage && ((ShortMessage) m).getCommand() == ShortMessage.NOTE_ON) {
                notes.append(((ShortMessage) m).getData1()).append(' ');
            }
        }
        assertEquals("60 64 67 72 67 72 ", notes.toString());
        // In a RIFF WAVE file, bytes 8 to 11 hold "WAVE".
        assertEquals("WAVE", new String(pack.loadRecord(41), 8, 4));
        assertEquals(576, pack.loadRecord(92).length);
    }

    /** With no MoreGames_Impl in the jad there is no More Games row (text 397). */
    @Test
    public void moreGamesRowIsAbsentWithoutTheProperty() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        // The jad sets no distribution property, so the mode stays 0.
        assertEquals(0, mobile().distributionMode);
        for (int i = 0; i < menu().groups[0].getCount(); i++) {
            assertTrue(((MenuItem) menu().groups[0].items.elementAt(i)).textId != 397);
        }
        // Scanning the rows must leave the input handler still on top.
        assertSame(mobile().inputHandler, top());
    }
}
