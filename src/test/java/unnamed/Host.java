/*
 * Boots MicroEmulator's headless host on a daemon thread the first time a test needs it and waits
 * up to 60 seconds for the MIDlet. It then adds the test classes to the MIDlet's class loader. run
 * loads a fresh instance of the calling test class through that loader, calls the named method
 * reflectively, and rethrows the method's own exception so JUnit reports the real failure.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** JUnit side of HostTest: starts the headless host once per JVM and runs test methods in it. */
final class Host {
    /**
     * The MIDlet class loader, set on the first boot and reused by every later call.
     */
    private static ClassLoader loader;
    /**
     * The jad of the first boot; a different jad later in the same JVM fails the assert in boot.
     */
    private static String bootJad;

    static void run(Object test, String jad, String method) throws Throwable {
        Object inHost = Class.forName(test.getClass().getName(), true, boot(jad)).newInstance();
        try {
            inHost.getClass().getMethod(method).invoke(inHost);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so assertion errors from inside the host surface as
            // themselves.
            throw e.getCause();
        }
    }

    private static synchronized ClassLoader boot(String jad) throws Exception {
        Assert.assertTrue("one host (one jad) per JVM: fork one JVM per test class", bootJad == null || bootJad.equals(jad));
        bootJad = jad;
        if (loader == null) {
            // the host's messages (e.g. platformRequest's), for the test code inside: java.* is shared by both loaders
            final Vector messages = new Vector();
            System.getProperties().put("host.messages", messages);
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable e) {
                    messages.addElement(text);
                }
            });
            // The jad test resource's URL is turned into a file path for the host's command line.
            final String path = new File(Host.class.getResource("/" + jad).toURI()).getPath();
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--propertiesjad", path, "FendaRio.EASports.Mobile"});
                }
            });
            // As a daemon, the host thread does not keep the JVM alive once the tests end.
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + 60000;
            while (MIDletBridge.getCurrentMIDlet() == null) {
                Assert.assertTrue("the host did not start the MIDlet", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            MIDletClassLoader midletLoader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // Without this, the MIDlet loader could not load the test classes, and the statics of
            // the game's classes would not be shared with them.
            midletLoader.addClassURL(Host.class.getName());   // the test classes, beside the game's
            loader = midletLoader;
        }
        return loader;
    }
}
