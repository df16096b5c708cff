package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its jobs, driven by keys through InputHandler, MenuScreen and MenuScreen2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends HostTest {

    /** Every main-menu row opens the menu it names (left soft key = select, right = back). */
    @Test
    public void mainMenuRowsOpenWhatTheyName() throws Throwable {
        if (delegated()) return;
        // Each pair is a main-menu text id and the id of the menu its row opens.
        int[][] rows = {{105, 7}, {342, 10}, {343, 11}, {344, 13}, {345, 2}, {96, 1}, {346, 6}, {120, 14}};
        for (int i = 0; i < rows.length; i++) {
            toMainMenu();
            select(rows[i][0]);
            press(LEFT_SOFT);
            waitMenu(rows[i][1]);
        }
        toMainMenu();
    }

    /** Help pages turn with left/right (7 pages, wrapping) and a long page scrolls with up/down. */
    @Test
    public void helpPagesTurnAndScroll() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        // Text 241 is help page 0; texts[] is indexed from textBase.
        int page0 = 241 - IndexedResources.textBase;
        StringBuffer text = IndexedResources.texts[page0];
        StringBuffer longText = new StringBuffer(text.toString());
        // Thirty appended lines make page 0 longer than the view, so it can scroll.
        for (int i = 0; i < 30; i++) {
            longText.append("~line ").append(i);
        }
        IndexedResources.texts[page0] = longText;
        try {
            select(346);
            press(LEFT_SOFT);
            waitMenu(6);
            assertEquals(0, helpPage());
            assertFalse(mobile().font.canScrollUp());
            assertTrue(mobile().font.canScrollDown());
            press(DOWN);
            assertTrue(mobile().font.canScrollUp());
            press(UP);
            assertFalse(mobile().font.canScrollUp());
            press(RIGHT);
            assertEquals(1, helpPage());
            press(LEFT);
            // From page 1, one LEFT reaches page 0 and the next wraps round to page 6, the last of
            // the 7.
            press(LEFT);
            assertEquals(6, helpPage());
        } finally {
            IndexedResources.texts[page0] = text;
        }
        toMainMenu();
    }

    /** A help page word wider than the page is split over lines with none of its letters lost from the lines' widths. */
    @Test
    public void aWordWiderThanTheHelpPageIsSplitWithoutLosingALetter() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        int page0 = 241 - IndexedResources.textBase;
        StringBuffer text = IndexedResources.texts[page0];
        StringBuffer word = new StringBuffer();
        // Sixty letters with no space: a single word wider than the page.
        for (int i = 0; i < 60; i++) {
            word.append((char) ('A' + i % 26));
        }
        IndexedResources.texts[page0] = word;
        try {
            select(346);
            press(LEFT_SOFT);
            waitMenu(6);
            // lineBreaks is private to the font, so it is read through field().
            Object lines = field(mobile().font, "lineBreaks");
            int count = ((Integer) field(lines, "count")).intValue();
            int[] widths = (int[]) field(lines, "widths");
            assertTrue("split", count > 2);
            int width = 0;
            // The widths of the first count - 1 lines must add up to the whole word's width. A
            // letter dropped at a split would leave the sum short.
            for (int i = 0; i < count - 1; i++) {
                width += widths[i];
            }
            assertEquals(mobile().font.measureWidth(word), width);
        } finally {
            IndexedResources.texts[page0] = text;
        }
        toMainMenu();
    }

    private static int helpPage() {
        return ((Integer) field(mobile().inputHandler.panel, "helpPage")).intValue();
    }

    /** The about page shows "Version" (text 245) and the jad's MIDlet-Version above text 243. */
    @Test
    public void aboutPageShowsTheVersionFromTheJad() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        select(120);
        press(LEFT_SOFT);
        waitMenu(14);
        // Text 243 begins with text 245, a space, the jad's MIDlet-Version "1.0.7", then '~'.
        assertTrue(IndexedResources.getText(243).toString().startsWith(IndexedResources.getText(245) + " 1.0.7~"));
        toMainMenu();
    }

    /**
     * The five option rows (sound, vibration, tips, units, language) change with left/right; the
     * left soft key (action 12) keeps the change in SaveData and tw.dat, the right one (action 13) drops it.
     */
    @Test
    public void optionsSaveKeepsAndCancelDrops() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        SaveData data = mobile().gameData;
        // Both strings are taken from SaveData before any key is pressed. kept is what one RIGHT
        // on every row should give.
        String before = settings(data), kept = changed(data);
        openOptions();
        changeEveryRow();
        MenuScreen panel = mobile().inputHandler.panel;
        assertEquals(kept, panel.sfxSetting + " " + panel.vibrationSetting + " " + panel.tipsSetting + " "
                + panel.unitsSetting + " " + panel.languageSetting);
        // The edits live in the panel; SaveData changes only when the options are saved.
        assertEquals(before, settings(data));   // not yet kept
        press(LEFT_SOFT);
        waitMenu(0);
        assertEquals(kept, settings(data));
        // A fresh SaveData read back from the record store shows that the save reached storage,
        // not just memory.
        SaveData stored = new SaveData();
        assertTrue(stored.loadSave());
        assertEquals(kept, settings(stored));

        openOptions();
        changeEveryRow();
        // From the kept language, step left down to 1, then one more LEFT must wrap round to 5.
        while (panel.languageSetting != 1) {   // the language row also steps back, from 1 to 5
            press(LEFT);
        }
        press(LEFT);
        assertEquals(5, panel.languageSetting);
        // The right soft key cancels: neither memory nor the store may change.
        press(RIGHT_SOFT);
        waitMenu(0);
        assertEquals(kept, settings(data));
        stored = new SaveData();
        stored.loadSave();
        assertEquals(kept, settings(stored));
        openOptions();
        assertEquals(data.soundOn, panel.sfxSetting);   // the menu shows the kept values again
        assertEquals(data.language, panel.languageSetting);

        // One more RIGHT on the language row moves it on one step. changed() gives language % 5 +
        // 1, so 5 becomes 1.
        String back = changed(data);   // switch the four toggles back (sound as before)
        changeEveryRow();
        press(LEFT_SOFT);
        waitMenu(0);
        assertEquals(back, settings(data));
    }

    private static void openOptions() {
        toMainMenu();
        select(96);
        press(LEFT_SOFT);
        waitMenu(1);
    }

    private static void changeEveryRow() {
        for (int row = 0; row < 5; row++) {
            optionRow(row);
            press(RIGHT);
        }
    }

    private static void optionRow(int row) {
        // Group 1 holds the option rows; DOWN moves its current row.
        while (menu().groups[1].current != row) {
            press(DOWN);
        }
    }

    private static String settings(SaveData d) {
        return d.soundOn + " " + d.vibrationOn + " " + d.tipsOn + " " + d.units + " " + d.language;
    }

    /** The settings after right on each row: the four toggles flip, the language steps 1..5. */
    private static String changed(SaveData d) {
        // For example, language 2 becomes 3 and language 5 wraps to 1.
        return (1 - d.soundOn) + " " + (1 - d.vibrationOn) + " " + (1 - d.tipsOn) + " " + (1 - d.units) + " "
                + (d.language % 5 + 1);
    }

    /**
     * Statistics for each difficulty (left/right cycle difficulty 0..2), the feats and medals pages;
     * Reset Statistics (dialog 311) asks and clears the statistics on yes, and only them.
     */
    @Test
    public void recordsShowEachDifficultyAndResetOnYes() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        SaveData data = mobile().gameData;
        // Starting at difficulty 0, the keys visit 1, 2, then wrap to 0, then LEFT wraps back to
        // 2.
        data.difficulty = 0;
        // A statistic (drives) and a feat are both set non-zero, so the reset can be seen to clear
        // the first and keep the second.
        data.drives[2] = 9;
        data.feats[2][2] = 4;
        select(345);
        press(LEFT_SOFT);
        waitMenu(2);
        select(348);
        press(LEFT_SOFT);
        waitMenu(3);
        int[] keys = {RIGHT, RIGHT, RIGHT, LEFT};
        int[] modes = {1, 2, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(modes[i], data.difficulty);
        }
        press(RIGHT_SOFT);
        waitMenu(2);
        int[][] pages = {{349, 4}, {350, 5}};   // feats, course medals
        for (int i = 0; i < pages.length; i++) {
            select(pages[i][0]);
            press(LEFT_SOFT);
            waitMenu(pages[i][1]);
            press(RIGHT_SOFT);
            waitMenu(2);
        }
        select(351);
        press(LEFT_SOFT);
        waitDialog();
        assertEquals(9, data.drives[2]);   // asked, not yet cleared
        press(LEFT_SOFT);
        waitMenu(2);
        assertEquals(0, data.drives[2]);
        assertEquals(4, data.feats[2][2]);
        toMainMenu();
    }

    /** With MoreGames_Impl wap the row asks (dialog 425) and yes hands the jad's URI to the host. */
    @Test
    public void moreGamesWapAsksThenRequestsTheUri() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        // The asking dialog and the request below rely on distribution mode 2, the wap mode.
        assertEquals(2, mobile().distributionMode);
        select(397);
        press(LEFT_SOFT);
        waitDialog();
        // The dialog sits over the main menu, so menu 0 stays current.
        assertEquals(0, menu().current);
        press(LEFT_SOFT);
        waitFor("platformRequest", new Check() {
            public boolean ok() {
                // The URI handed to platformRequest shows up in the host's messages.
                return messages().indexOf("http://localhost:8080/moregames") >= 0;
            }
        });
        waitMenu(0);
    }

    /**
     * The menu music. INTRO starts when the main menu becomes top (here: after the quit dialog's
     * no) while sound is on; switching sound off in Options stops it and it stays off. The host creates the MIDI
     * player even without an audio device, so the player shows what the code decided. Switching sound back on
     * and saving the options starts it again.
     */
    @Test
    public void musicPlaysOnTheMainMenuWhileSoundIsOn() throws Throwable {
        if (delegated()) return;
        setSound(1);
        SoundManager sound = ResourceManager.getStorage();
        // The main menu becoming top again is the moment INTRO is started.
        backOnTop();
        assertEquals("audio/midi", sound.player.getContentType());
        setSound(0);
        // With sound off the player is released, not merely paused.
        assertNull(sound.player);
        assertFalse(sound.isPlaying());
        // Becoming top again while sound is off must not create a player.
        backOnTop();
        assertNull(sound.player);
        setSound(1);
        // String.valueOf turns a missing player into a failed comparison rather than a
        // NullPointerException.
        assertEquals("audio/midi", String.valueOf(sound.player == null ? null : sound.player.getContentType()));
    }

    /** Sets sound on or off through Options, row 0, and saves. */
    private static void setSound(int on) {
        openOptions();
        optionRow(0);
        // RIGHT toggles the setting, so it is pressed only when the setting differs from the one
        // wanted.
        if (mobile().inputHandler.panel.sfxSetting != on) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
        waitMenu(0);
        assertEquals(on, mobile().gameData.soundOn);
    }

    /** The quit dialog answered no: the main menu becomes top again. */
    private static void backOnTop() {
        select(347);
        press(LEFT_SOFT);
        waitDialog();
        press(RIGHT_SOFT);
        waitMenu(0);
    }

    /**
     * The scorecard scrolls the way the arrow points (LoadingScreen code 18 calls ScorecardPanel's
     * scroll methods): left/right move the hole columns (scrollRow), up/down the player rows (scrollCol).
     */
    @Test
    public void scorecardScrollsTheWayTheArrowPoints() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        mobile().gameData.holeMask = 0x3FFFF;   // the round's holes (holeMask): all 18
        mobile().gameData.playerMask = 0x7F;        // its players (playerMask): 7
        // Screen code 18 is the scorecard. Loaded reports loading as finished, so only the stage
        // is shown.
        mobile().loadingScreen.start(new Loaded(), 18);
        waitFor("the scorecard", new Check() {
            public boolean ok() {
                return top() == mobile().loadingScreen;
            }
        });
        frames(2);
        int[] keys = {RIGHT, DOWN, RIGHT, LEFT, UP};
        // RIGHT and LEFT change the first number, scrollRow; DOWN and UP change the second,
        // scrollCol.
        String[] at = {"1 0", "1 1", "2 1", "1 1", "1 0"};
        assertEquals("0 0", scroll());
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals("after key " + keys[i], at[i], scroll());
        }
        press(FIRE);   // continue
        waitMenu(0);
    }

    private static String scroll() {
        ScorecardPanel card = mobile().scoreScreen;
        return field(card, "scrollRow") + " " + field(card, "scrollCol");
    }

    /** A loader that has finished: LoadingScreen then just shows its stage. */
    private static final class Loaded implements FrameTimer {
        public int advanceLoading(long time) {
            // 100 reports the loading as complete.
            return 100;
        }

        public boolean cancelLoading() {
            return true;
        }

        public boolean dispatch(MIDlet midlet, int eventType, int param, Object data) {
            return true;
        }
    }
}
