package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The texts of the five languages (the pack's locales) and the chosen language across a restart. */
public class LanguageTest extends HostTest {

    /**
     * Each language chosen in Options (left soft key: Mobile.initStringTable loads its locale) shows its own main
     * menu row (Play), option label (Sound) and dialog text (Quit the game?); OK, left untranslated, stays English.
     * The last choice is in the record store, and a start from it (the MIDlet's constructor: a loaded SaveData,
     * then initStringTable) shows that language again.
     */
    @Test
    public void eachLanguageShowsItsTextsAndSurvivesARestart() throws Throwable {
        if (delegated()) return;
        String[][] texts = {   // Play (105), Sound (360), Quit the game? (307) in languages 1..5
            {"Play", "Sound", "Quit the game?"},
            {"Jouer", "Son", "Quitter le jeu?"},
            {"Spielen", "Ton", "Spiel beenden?"},
            {"Jugar", "Sonido", "Salir del juego?"},
            {"Gioca", "Audio", "Uscire dal gioco?"},
        };
        toMainMenu();   // English chosen on the first screen
        // Languages are chosen in the order 1..5, so language 5 is the last one saved and the one
        // a restart must show.
        for (int n = 1; n <= 5; n++) {
            if (n > 1) {
                select(96);
                press(LEFT_SOFT);
                waitMenu(1);
                // Option row 4 is the language row: sound, vibration, tips, units, language.
                while (menu().groups[1].current != 4) {
                    press(DOWN);
                }
                // RIGHT steps the language one at a time until it reaches n.
                while (mobile().inputHandler.panel.languageSetting != n) {
                    press(RIGHT);
                }
                press(LEFT_SOFT);
                waitMenu(0);
            }
            assertEquals(n, mobile().gameData.language);
            select(105);
            assertEquals(texts[n - 1][0], row().getText().toString());
            assertEquals(texts[n - 1][1], IndexedResources.getText(360).toString());
            assertEquals(texts[n - 1][2], IndexedResources.getText(307).toString());
            assertEquals("OK", IndexedResources.getText(102).toString());
        }
        // Only the in-memory value goes back to English. The reload below can show Italian only if
        // the last choice, language 5, reached the record store.
        mobile().gameData.language = 1;   // English in memory only
        mobile().initStringTable();
        assertEquals("Play", IndexedResources.getText(105).toString());
        SaveData restarted = new SaveData();
        assertTrue(restarted.loadSave());
        mobile().gameData = restarted;
        mobile().initStringTable();
        assertEquals("Gioca", IndexedResources.getText(105).toString());
    }
}
