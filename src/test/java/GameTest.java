import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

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

    static int[] keys(int... codes) throws Exception {
        for (int code : codes) {
            call("press", code);
        }
        return (int[]) call("menus");
    }

    @Test
    public void mainMenuTogglesSoundOpensHelpAndAsksBeforeQuitting() throws Exception {
        call("toMainMenu");
        int sound = keys()[1];
        // 8 to "Sound is OFF", 5 toggles it
        assertEquals(1 - sound, keys(56, 53)[1]);
        // Help is the key page (state 8), 1 leaves it
        assertEquals(8, keys(56, 53)[0]);
        assertEquals(7, keys(49)[0]);
        // 2 wraps to Quit, whose prompt (13) stands on No
        assertEquals(13, keys(50, 53)[0]);
        assertEquals(7, keys(53)[0]);
    }

    @Test
    public void lockedHardShowsTheLockedNotice() throws Exception {
        call("toMainMenu");
        call("startLevel", 3);
        assertEquals(17, keys()[0]);
        assertEquals(11, keys(53)[0]);
    }

    @Test
    public void inGameMenuPausesAndResumesTheHole() throws Exception {
        call("toMainMenu");
        call("startLevel", 1);
        // 5 closes the shot info, 1 opens the menu, 5 resumes
        assertEquals(12, keys(53, 49)[0]);
        assertEquals(0, keys(53)[0]);
    }

    @Test
    public void extremeSetupChangesABarAndPlaysAGeneratedHole() throws Exception {
        call("unlockExtreme");
        call("toMainMenu");
        call("startLevel", 4);
        int bar = keys()[2];
        assertArrayEquals(new int[] {18, bar + 1}, new int[] {keys(54)[0], keys()[2]});
        keys(53);
        call("frames", 12);
        int[] s = status();
        // mode 3, hole 1, aiming, with the par generateCourse computes
        assertArrayEquals(new int[] {3, 1, 0}, new int[] {s[7], s[1], s[0]});
        assertTrue("par " + s[2], s[2] >= 3 && s[2] <= 7);
    }

    static int[] status() throws Exception {
        return (int[]) call("status");
    }

    static int parInFile(String name) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get("src/main/resources", name));
        return b[0] & 0xFF | b[1] << 8;
    }

    /** Plays holes from the current one, each in par plus the given strokes, up to the score card. */
    static void playHoles(int... overPar) throws Exception {
        for (int i = 0; i < overPar.length; i++) {
            if (i > 0) {
                call("nextHole");
            }
            call("finishHole", status()[2] + overPar[i]);
        }
    }

    @Test
    public void easyStartsHoleOneWithItsPar() throws Exception {
        call("toMainMenu");
        call("startLevel", 1);
        int[] s = status();
        // aiming (state 0) on hole 1 of Easy (mode 0) with the par of E01.arr
        assertArrayEquals(new int[] {0, 1, parInFile("E01.arr"), 0}, new int[] {s[0], s[1], s[2], s[7]});
    }

    @Test
    public void everyHoleLoadsWithItsFlagOnFairway() throws Exception {
        assertEquals("", call("checkCourses"));
    }

    @Test
    public void aShotFliesAndComesToRestRightOfTheTee() throws Exception {
        call("toMainMenu");
        call("startLevel", 1);
        call("shoot");
        int[] s = status();
        // back to aiming, or to the putt near the hole, with one shot or more played
        assertTrue("state " + s[0], s[0] == 0 || s[0] == 4);
        assertTrue("shot " + s[3], s[3] >= 2);
        assertTrue("ball x " + s[8], s[8] > 56);
    }

    @Test
    public void aPerfectHitLeavesATrailBehindTheBall() throws Exception {
        call("toMainMenu");
        call("startLevel", 1);
        // three trail sprites a tick, two ticks a frame
        assertEquals(12, call("perfectHitTrail"));
    }

    @Test
    public void theCardAddsStrokesAgainstParAndQualifiesUpToTheTarget() throws Exception {
        call("toMainMenu");
        call("startLevel", 1);
        playHoles(3, 1);
        assertEquals(14, status()[0]);
        assertEquals(4, status()[4]);
        // Easy qualifies at four over par or better
        call("nextHole");
        playHoles(0);
        assertArrayEquals(new int[] {4, 1}, new int[] {status()[4], status()[5]});
        call("nextHole");
        playHoles(1);
        assertArrayEquals(new int[] {5, 0}, new int[] {status()[4], status()[5]});
    }

    @Test
    public void aQualifyingRoundSavesItsBestAndUnlocksMedium() throws Exception {
        call("toMainMenu");
        call("startLevel", 1);
        int[] holes = new int[18];
        java.util.Arrays.fill(holes, -1);
        playHoles(holes);
        int[] s = status();
        // the final card (state 15) with the total, qualifying, and a new best
        assertArrayEquals(new int[] {15, -18, 1, 1}, new int[] {s[0], s[4], s[5], s[6]});
        call("nextHole");
        // best -18 saved, Medium unlocked, no round left to continue, back at the main menu
        assertArrayEquals(new int[] {-18, 1, 0}, (int[]) call("progress"));
        assertEquals(7, status()[0]);
    }

    @Test
    public void continueResumesTheRoundWithItsPlayedHolesUnscored() throws Exception {
        call("toMainMenu");
        call("startLevel", 1);
        playHoles(2, 2);
        call("nextHole");
        call("restart");
        call("toMainMenu");
        call("startLevel", 0);
        // hole 3, and the two holes before it count nothing
        assertArrayEquals(new int[] {0, 3, 0}, new int[] {status()[0], status()[1], status()[4]});
        playHoles(-1);
        assertEquals(-1, status()[4]);
    }

    @Test
    public void continueKeepsTheEightExtremeSettingsAndTheGolfersPlace() throws Exception {
        // a golfer x of 200 is saved as 0x00, 0xC8
        int[] saved = {3, 0, 1, 4, 5, 2, 0, 2, 200};
        assertArrayEquals(saved, (int[]) call("saveAndContinue", java.util.Arrays.copyOf(saved, 8), 200));
    }
}
