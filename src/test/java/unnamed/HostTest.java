package unnamed;

import FendaRio.EASports.Mobile;
import FendaRio.EASports.MobileListener;

import java.lang.reflect.Field;

import org.junit.Assert;

/**
 * Runs test methods inside MicroEmulator's headless host, next to the running game.
 *
 * A test method starts with {@code if (delegated()) return;}. On the JUnit side that starts the host once per JVM
 * with {@link #jad()} (surefire forks one JVM per test class, so each class starts on an empty record store), loads
 * the same test class through the MIDlet class loader and runs the method there, where the game's classes, statics
 * and resources are the running game's. Inside the host {@code delegated()} is false and the body runs.
 *
 * Inside the host: drive the game like a user ({@link #press} on the canvas, soft keys fire at the next paint),
 * then {@link #waitFor} the state the game should reach; {@link #toMainMenu} brings any test to the main menu.
 * Use anonymous classes, not lambdas (the host's instrumentation predates them), and no org.microemu class (the
 * MIDlet loader would load a second copy of it); the host's messages arrive through {@link #messages}.
 */
public abstract class HostTest {
    /**
     * Key codes in the form keyPressed receives them.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * The screenState value of a ball ready to be played.
     */
    static final int AIM = 1;

    /** The jad (a test resource) the host starts the MIDlet with. */
    protected String jad() {
        return "wap.jad";
    }

    protected final boolean delegated() throws Throwable {
        // Only the host has started the game; the JUnit loader's copy of Mobile has no instance.
        if (Mobile.getInstance() != null) {
            return false;   // inside the host, where the game runs
        }
        // Frame 1 is the caller, so delegated must be called directly from the test method whose
        // name is invoked in the host.
        Host.run(this, jad(), new Throwable().getStackTrace()[1].getMethodName());
        return true;
    }

    // ---- inside the host ----

    protected interface Check {
        boolean ok();
    }

    protected static Mobile mobile() {
        return Mobile.getInstance();
    }

    protected static MobileListener top() {
        return mobile().canvas.getTopScreen();
    }

    protected static void waitFor(String what, Check check) {
        // Polls every 5 ms and fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the game thread has run n more frames (update and paint). */
    protected static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each paint changes lastPaintTime; the value is captured before each wait, so every
            // pass waits for one new frame.
            final long seen = GameCanvas.lastPaintTime;
            waitFor("a frame", new Check() {
                public boolean ok() {
                    return GameCanvas.lastPaintTime != seen;
                }
            });
        }
    }

    protected static void press(int key) {
        mobile().canvas.keyPressed(key);
        mobile().canvas.keyReleased(key);
    }

    /** The menu tree the MenuScreen is driving (ResourceManager hands out its one cached copy). */
    protected static SpriteFile menu() {
        SpriteFile menu = (SpriteFile) ResourceManager.load(ResourceManager.TYPE_MENU, "tw.mnu");
        // Released at once: the caller uses the cached copy without holding an extra reference.
        ResourceManager.release(menu);
        return menu;
    }

    protected static MenuItem row() {
        AnimationGroup g = menu().groups[menu().current];
        return (MenuItem) g.items.elementAt(g.current);
    }

    protected static boolean onMenu(int group) {
        return top() == mobile().inputHandler && mobile().scoreScreen != null && menu().current == group;
    }

    protected static void waitMenu(final int group) {
        waitFor("menu " + group, new Check() {
            public boolean ok() {
                return onMenu(group);
            }
        });
        // Two frames, so the menu has updated and painted before keys are pressed.
        frames(2);
    }

    /** Presses down until the row with the text id is selected. */
    protected static void select(int textId) {
        frames(1);
        // At most 20 presses; the assertion fails if the row is never reached.
        for (int i = 0; i < 20 && row().textId != textId; i++) {
            press(DOWN);
        }
        Assert.assertEquals(textId, row().textId);
    }

    /** From wherever the game is (first screens, loading, a dialog, a sub menu), back to the main menu. */
    protected static void toMainMenu() {
        // At most 12 steps, each of which must leave the current screen or menu.
        for (int i = 0; i < 12 && !onMenu(0); i++) {
            final MobileListener was = top();
            // -1 when the top screen is not a menu.
            final int wasMenu = was == mobile().inputHandler && mobile().scoreScreen != null ? menu().current : -1;
            if (was instanceof SplashScreen) {
                if (mobile().gameData.language == 0) {
                    press(FIRE);   // language 1
                }
                press(LEFT_SOFT);  // sound on
            } else if (was == mobile().messageBox || wasMenu > 0) {
                press(RIGHT_SOFT);   // no / back
            } else if (was == mobile().loadingScreen) {
                press(FIRE);   // continue, once loaded
            }
            waitFor("leaving " + was + " menu " + wasMenu, new Check() {
                public boolean ok() {
                    // Progress means a new top screen or, on a menu, a different menu group.
                    return top() != was || wasMenu >= 0 && menu().current != wasMenu;
                }
            });
        }
        waitMenu(0);
    }

    protected static void waitDialog() {
        waitFor("a dialog", new Check() {
            public boolean ok() {
                return top() == mobile().messageBox;
            }
        });
        frames(1);
    }

    /** The messages the host showed (platformRequest in the headless host shows one). */
    protected static String messages() {
        return String.valueOf(System.getProperties().get("host.messages"));
    }

    /** A private field's value (of the object's class or a superclass). */
    protected static Object field(Object o, String name) {
        // Walks up from the object's class, so a field declared lower shadows one of the same name
        // higher up.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    // ---- a round ----

    protected static HoleScreen game() {
        return mobile().gameController.game;
    }

    /** Fire held until the meter shows the percentage, then released: the swing. */
    protected static void swingTo(final int percent) {
        // Pressed without a release: Fire stays held while the meter rises.
        mobile().canvas.keyPressed(FIRE);
        waitFor("the meter at " + percent, new Check() {
            public boolean ok() {
                return ((SwingController) field(game(), "swing")).powerPercent >= percent;
            }
        });
        mobile().canvas.keyReleased(FIRE);
    }

    protected static void waitState(final int state) {
        waitFor("state " + state, new Check() {
            public boolean ok() {
                return game() != null && game().screenState == state;
            }
        });
    }

    /** The round's screen on top and its ball ready to be played. */
    protected static void waitAim() {
        waitFor("the ball to play", new Check() {
            public boolean ok() {
                return top() == mobile().gameController && game() != null && game().screenState == AIM;
            }
        });
        frames(2);
    }

    protected static void waitBanner(final String text) {
        waitFor("the banner " + text, new Check() {
            public boolean ok() {
                return game() != null && text.equals(field(game(), "bannerTop").toString());
            }
        });
    }

    /** The loading screen with its hole loaded; its stage (1 scorecard or title box, 3 title image). */
    protected static int loadedStage() {
        waitFor("the loading screen done", new Check() {
            public boolean ok() {
                return top() == mobile().loadingScreen && ((Integer) field(mobile().loadingScreen, "progress")).intValue() == 100;
            }
        });
        frames(1);
        return mobile().loadingScreen.stage;
    }

    /** The ball of the saved round on the green of the hole, within tap-in distance of its cup. */
    protected static void besideCup(int hole) {
        SaveData d = mobile().gameData;
        GolfHoleView view = new GolfHoleView(0, 11, mobile().screenWidth, mobile().screenHeight - 22);
        // Hole number to file, e.g. 3 gives peb03.hgo and 12 gives peb12.hgo; update is called
        // until it reports 100.
        while (view.update("", (hole < 10 ? "peb0" : "peb1") + hole % 10 + ".hgo", d.teeSet) != 100) {
            continue;
        }
        // Five units along x from the pin, on the green.
        d.savedLie[0] = view.targetPos[0] + 5;
        d.savedLie[2] = view.targetPos[2];
        d.lieSaved = 1;
    }

    /** Saves the round, then the main menu's Continue row (shown with a saved round), fire: screen 9 loads it. */
    protected static void continueRound() {
        mobile().gameData.saveSave();
        // Up at most 12 times, to the Continue row (text 114).
        for (int i = 0; i < 12 && row().textId != 114; i++) {
            press(UP);
        }
        press(FIRE);
        waitAim();
    }

    /** The main menu, also from a round a failed test left (its scorecard, its flight, its aim). */
    protected static void mainMenu() {
        // One frame per pass; fails if the round is still on top after 30 s.
        for (long end = System.currentTimeMillis() + 30000; game() != null
                && (top() == mobile().gameController || top() == mobile().loadingScreen); frames(1)) {
            Assert.assertTrue("leaving the round", System.currentTimeMillis() < end);
            if (top() == mobile().loadingScreen) {
                press(FIRE);
            } else if (game().screenState == AIM) {
                // Two frames before leaving, so the aim screen has settled.
                frames(2);
                leaveRound();
            }
        }
        toMainMenu();
    }

    /** Back (right soft key) to the in-game menu 8, then Quit Round to the main menu. */
    protected static void leaveRound() {
        press(RIGHT_SOFT);
        waitMenu(8);
        select(367);
        press(LEFT_SOFT);
        waitMenu(0);
    }
}
