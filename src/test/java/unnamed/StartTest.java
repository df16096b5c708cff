package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet's start on an empty record store, its second start and its end, with the splash
 * images at their real length (no SKIP_SPLASH) and MoreGames_Impl static. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends HostTest {

    /**
     * This descriptor gives the static More Games setup these tests expect.
     */
    protected String jad() {
        return "static.jad";
    }

    private static int phase(SplashScreen splash) {
        return ((Byte) field(splash, "phase")).intValue();
    }

    /**
     * The game starts and its first screen on a fresh store is the language menu. Then the
     * sound prompt, the three splash images in turn and the main menu; the chosen language is saved.
     */
    @Test
    public void firstRunShowsLanguageMenuSoundPromptSplashImagesAndMainMenu() throws Throwable {
        if (delegated()) return;
        waitFor("the first screen", new Check() {
            public boolean ok() {
                return top() instanceof SplashScreen;
            }
        });
        final SplashScreen splash = (SplashScreen) top();
        waitFor("the canvas on the display", new Check() {
            public boolean ok() {
                return Display.getDisplay(mobile()).getCurrent() == mobile().canvas;
            }
        });
        // On a fresh store the start-up screen opens on phase 0, the language menu.
        assertEquals(0, phase(splash));
        press(DOWN);
        // One row down from the first language is stored as language 2.
        press(FIRE);   // the second language
        assertEquals(1, phase(splash));
        assertEquals(2, mobile().gameData.language);
        SaveData stored = new SaveData();
        // loadSave must report a record, so the language has already been written to the store.
        assertTrue(stored.loadSave());
        assertEquals(2, stored.language);
        press(LEFT_SOFT);   // sound on
        StringBuffer phases = new StringBuffer();
        // Polls every 5 ms and appends each phase only when it changes, until the splash screen
        // leaves the top.
        for (int last = -1; top() == splash; sleep(5)) {
            int now = phase(splash);
            if (now != last) {
                phases.append(now);
                last = now;
            }
        }
        assertEquals("243", phases.toString());
        waitMenu(0);
        assertEquals(1, mobile().gameData.soundOn);
    }

    /** With MoreGames_Impl static the More Games row opens the static page (menu 12, text 396). */
    @Test
    public void moreGamesStaticOpensItsPage() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        // The static descriptor gives distribution mode 1.
        assertEquals(1, mobile().distributionMode);
        select(397);
        press(LEFT_SOFT);
        waitMenu(12);
        // The panel must hold the very text object of resource 396, not just equal text.
        assertSame(IndexedResources.getText(396), mobile().inputHandler.panel.moreGamesText);
        toMainMenu();
    }

    /**
     * A second run skips the language menu. The next start reads the stored language, and the
     * start-up screen then opens on the sound prompt.
     */
    @Test
    public void secondRunSkipsTheLanguageMenu() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        SaveData next = new SaveData();
        assertTrue(next.loadSave());
        // A stored language other than 0 is what lets the start-up screen skip the language menu.
        assertTrue(next.language != 0);
        SplashScreen splash = new SplashScreen();
        // A new start-up screen reading the stored language opens at phase 1, the sound prompt.
        mobile().canvas.pushScreen(splash);
        assertEquals(1, phase(splash));
        press(RIGHT_SOFT);   // sound off
        assertEquals(0, mobile().gameData.soundOn);
        assertEquals(2, phase(splash));
        waitMenu(0);
    }

    /** The quit dialog (307) stays on no and ends the MIDlet (destroyApp) on yes. */
    @Test
    public void theQuitDialogEndsTheMidletOnYesOnly() throws Throwable {
        if (delegated()) return;
        toMainMenu();
        select(347);
        press(LEFT_SOFT);
        waitDialog();
        // The right soft key answers no, which returns to the menu without ending the MIDlet.
        press(RIGHT_SOFT);
        waitMenu(0);
        assertEquals(Boolean.FALSE, field(mobile(), "destroyed"));
        select(347);   // the menu is back on its first row
        press(LEFT_SOFT);
        waitDialog();
        press(LEFT_SOFT);
        waitFor("the MIDlet to end", new Check() {
            public boolean ok() {
                return Boolean.TRUE.equals(field(mobile(), "destroyed"));   // the host's MIDlet state
            }
        });
    }
}
