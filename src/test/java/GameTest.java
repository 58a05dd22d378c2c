import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ExtremeGolfMIDlet in MicroEmulator as a phone would, and reaches the game's classes
 * through the emulator's MIDlet class loader.
 */
public class GameTest {
    static ClassLoader loader;
    static int[] reached;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"--rms", "memory", "ExtremeGolfMIDlet"});
            Object midlet = MIDletBridge.getCurrentMIDlet();
            loader = midlet.getClass().getClassLoader();
            reached = (int[]) call("start", midlet);
        }
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : loader.loadClass("GameDriver").getMethods()) {
            if (m.getName().equals(name)) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void introReachesMainMenu() {
        // GolfCanvas.state 15 hands over to the game loop; GolfPlayScreen.state 7 is the main menu
        assertArrayEquals(new int[] {15, 7}, reached);
    }
}
