import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Test helper, loaded by the emulator's MIDlet class loader beside the game so that resources
 * load as on a phone. Once the intro has reached the main menu it holds the frame timer's lock,
 * which stops GolfCanvas.run, and paints the frames itself, one call a frame, pressing keys
 * through GolfCanvas.keyPressed as the emulator does.
 */
public class GameDriver {
    static final int KEY_5 = 53, KEY_8 = 56;
    static GolfCanvas game;
    static Graphics g;

    public static int[] start(MIDlet midlet) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && ((game = (GolfCanvas) Display.getDisplay(midlet).getCurrent()) == null
            || !(game.state == 15 && GolfPlayScreen.state == 7))) {
            Thread.sleep(50);
        }
        int[] reached = {game.state, GolfPlayScreen.state};
        final Object ready = new Object();
        Thread hold = new Thread() {
            public void run() {
                synchronized (GolfCanvas.largeFont) {
                    synchronized (ready) {
                        ready.notify();
                    }
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        hold.setDaemon(true);
        synchronized (ready) {
            hold.start();
            ready.wait();
        }
        // lets a paint that was already posted finish
        Thread.sleep(200);
        g = Image.createImage(game.screenWidth, game.screenHeight).getGraphics();
        return reached;
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.paint(g);
        }
    }

    /** Holds a key for two frames and releases it for two. */
    public static void press(int code) {
        game.keyPressed(code);
        frames(2);
        game.keyReleased(code);
        frames(2);
    }

    /** Back to the title hole and the main menu, as "Yes" on the in-game quit prompt does. */
    public static void toMainMenu() {
        game.course.loadCourse(-1, 0);
        game.world.resetShot();
        frames(2);
    }

    /** From the main menu: Play, then down to the given level select row, then 5. */
    public static void startLevel(int row) {
        press(KEY_5);
        for (int index = ProgressStore.hasSavedGame() ? 0 : 1; index < row; index++) {
            press(KEY_8);
        }
        press(KEY_5);
        frames(12);
    }

    /** Ends the current hole in the given strokes and shows the score card, as the ball dropping in does. */
    public static void finishHole(int strokes) {
        game.world.shotCount = strokes + 1;
        game.world.setState(5);
        press(KEY_5);
    }

    /** From a score card, on to the next hole (or the end of the round). */
    public static void nextHole() {
        press(KEY_5);
        frames(12);
    }

    /** Closes the shot info, runs the power meter, fires, and plays frames until the ball is at rest. */
    public static void shoot() {
        press(KEY_5);
        press(KEY_5);
        frames(15);
        press(KEY_5);
        while (GolfPlayScreen.powerMeter.power.toInt() > 10) {
            frames(1);
        }
        press(KEY_5);
        for (int i = 0; i < 3000 && GolfPlayScreen.state >= 1 && GolfPlayScreen.state <= 3; i++) {
            frames(1);
            if (game.world.ball.sunk || GolfPlayScreen.powerMeter.stopped) {
                press(KEY_5);
            }
        }
    }

    /** Closes the shot info, launches with the meter at 98 (a perfect hit), and counts the trail sprites after two frames. */
    public static int perfectHitTrail() {
        press(KEY_5);
        GolfPlayScreen.powerMeter.meterPos.setWhole(98);
        game.world.setState(3);
        frames(2);
        int trail = 0;
        for (int i = 0; i < 15; i++) {
            trail += game.sprites[i].type == 6 ? 1 : 0;
        }
        return trail;
    }

    public static int[] status() {
        return new int[] {GolfPlayScreen.state, game.holeNumber, game.course.par, game.world.shotCount,
            ShotInput.getTotal(), ShotInput.isQualified() ? 1 : 0, ShotInput.newBest ? 1 : 0, game.mode,
            game.world.ball.posX.toInt()};
    }

    /** Loads every hole of the three packs into a course of its own; names those whose flag is not on fairway right of the tee. */
    public static String checkCourses() {
        Course course = new Course(game.screenWidth, game.screenHeight);
        StringBuffer bad = new StringBuffer();
        for (int pack = 0; pack < 3; pack++) {
            for (int hole = 0; hole < 18; hole++) {
                course.loadCourse(pack, hole);
                if (course.holeColumn <= 7 || course.holeX >> 4 != course.holeColumn
                    || course.terrainCode(new FixedPoint((long) course.holeX << 8), new FixedPoint((long) course.holeY << 8)) != 0) {
                    bad.append(pack).append('/').append(hole + 1).append(' ');
                }
            }
        }
        return bad.toString();
    }

    /** Saves the eight Extreme settings and the golfer's x with the round, reloads the record store and continues. */
    public static int[] saveAndContinue(int[] settings, int golferX) {
        System.arraycopy(settings, 0, Course.barValues, 0, 8);
        game.world.golferX = golferX;
        ProgressStore.pullFromGame(game);
        System.arraycopy(new int[] {1, 1, 2, 2, 2, 1, 2, 1}, 0, Course.barValues, 0, 8);
        ProgressStore.reset();
        ProgressStore.resumeGame(game);
        int[] back = new int[9];
        System.arraycopy(Course.barValues, 0, back, 0, 8);
        back[8] = game.world.golferX;
        return back;
    }

    /** Reloads the saved progress as a new start of the game does. */
    public static void restart() {
        ProgressStore.reset();
    }

    public static int[] menus() {
        return new int[] {GolfPlayScreen.state, SoundManager.isEnabled() ? 1 : 0, Course.barValues[0]};
    }

    public static void unlockExtreme() {
        ProgressStore.unlockExtreme();
    }

    public static int[] progress() {
        return new int[] {ProgressStore.getEasyBeatScore(), ProgressStore.isMediumUnlocked() ? 1 : 0,
            ProgressStore.hasSavedGame() ? 1 : 0};
    }
}
