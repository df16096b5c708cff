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
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** The jad (a test resource) the host starts the MIDlet with. */
    protected String jad() {
        return "wap.jad";
    }

    protected final boolean delegated() throws Throwable {
        if (Mobile.getInstance() != null) {
            return false;   // inside the host, where the game runs
        }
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
        frames(2);
    }

    /** Presses down until the row with the text id is selected. */
    protected static void select(int textId) {
        frames(1);
        for (int i = 0; i < 20 && row().textId != textId; i++) {
            press(DOWN);
        }
        Assert.assertEquals(textId, row().textId);
    }

    /** From wherever the game is (first screens, loading, a dialog, a sub menu), back to the main menu. */
    protected static void toMainMenu() {
        for (int i = 0; i < 12 && !onMenu(0); i++) {
            final MobileListener was = top();
            final int wasMenu = was == mobile().inputHandler && mobile().scoreScreen != null ? menu().current : -1;
            if (was instanceof SplashScreen) {
                if (mobile().gameData.language == 0) {
                    press(FIRE);   // language 1
                }
                press(LEFT_SOFT);  // sound on
            } else if (was == mobile().gameScreen || wasMenu > 0) {
                press(RIGHT_SOFT);   // no / back
            } else if (was == mobile().soundScreen) {
                press(FIRE);   // continue, once loaded
            }
            waitFor("leaving " + was + " menu " + wasMenu, new Check() {
                public boolean ok() {
                    return top() != was || wasMenu >= 0 && menu().current != wasMenu;
                }
            });
        }
        waitMenu(0);
    }

    protected static void waitDialog() {
        waitFor("a dialog", new Check() {
            public boolean ok() {
                return top() == mobile().gameScreen;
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
}
