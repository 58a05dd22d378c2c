/*
 * Provides the game's full-screen canvas and frame loop. run requests a repaint at a fixed
 * interval. Each paint either advances the startup sequence one step or, once that is done, loads
 * the next hole if a turn is pending, runs game ticks, and draws the course, the play screen and
 * the effect sprites. Key presses are folded into a bitmask that tick hands to the play screen.
 * Much of the play state lives in GolfPlayScreen statics that this class writes directly, and all
 * game logic runs inside paint.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GolfCanvas extends FullCanvas implements Runnable {
    /**
     * Holds the low 24 bits of the startup time. updateGame passes it to generateCourse in mode 3.
     */
    public static long seed = System.currentTimeMillis() & 0xFFFFFFL;

    /**
     * Counts startup steps; paint runs playIntro while it is below 15.
     */
    public int state;
    /**
     * Grey level of the splash background. It starts at 255, and case 3 lowers it by 25 per paint.
     */
    public int fade;
    /**
     * bounceY, bounceVelocity and gravity hold the banner's position, velocity and per-paint
     * acceleration for case 13.
     */
    private FixedPoint bounceY = new FixedPoint(-35 << 8);
    private FixedPoint bounceVelocity = new FixedPoint(0L);
    private FixedPoint gravity = new FixedPoint(1 << 6);
    private long stageDeadline;
    /**
     * Milliseconds per frame in run: 30 during startup, then 60 from case 14 onward.
     */
    private static byte frameDelay = 30;
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean turnPending;
    public boolean resetPending = false;
    public boolean hidden = false;

    ExtremeGolfMIDlet midlet;
    public Course course;
    public int holeNumber;
    public int keys = 0;
    public int mode;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public ShotInput scoreCard;

    long frameEnd;
    long frameWait;

    public WindIndicator wind;
    public BallEffects[] sprites;
    public GolfPlayScreen world;

    /**
     * world is built before screenWidth and screenHeight are read, so both fields are still 0
     * while its constructor runs.
     */
    public GolfCanvas(ExtremeGolfMIDlet app) {
        System.gc();
        midlet = app;
        scoreCard = new ShotInput();
        state = 0;
        fade = 255;

        world = new GolfPlayScreen(this);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }


    /**
     * Startup sequence, one step per paint: two splash images shown 2 s each, a fade, loading
     * steps that draw a progress bar, a bar drain, a golfer swing and a bouncing banner. paint()
     * calls this until state reaches 15.
     */
    public final void playIntro(Graphics g) {
        switch (state) {
            case 0: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(fade, fade, fade);
                g.fillRect(0, 0, screenWidth, screenHeight);
                Image splash;
                try {
                    // On a failed load, state advances without setting stageDeadline. Because
                    // stageDeadline is still 0 here, case 1 proceeds on the next paint.
                    splash = Image.createImage("/PlayerX.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                    state++;
                    return;
                }
                // Drawn from the top left corner, these offsets centre the image.
                g.drawImage(splash, (screenWidth >> 1) - (splash.getWidth() >> 1), (screenHeight >> 1) - (splash.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                stageDeadline = System.currentTimeMillis() + 2000;
                state++;
                return;
            }
            case 1: {
                // Until two seconds after the first splash, this paint draws nothing.
                if (System.currentTimeMillis() > stageDeadline) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(fade, fade, fade);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    Image splash;
                    try {
                        splash = Image.createImage("/Wildcat.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        state++;
                        return;
                    }
                    g.drawImage(splash, (screenWidth >> 1) - (splash.getWidth() >> 1), (screenHeight >> 1) - (splash.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    stageDeadline = System.currentTimeMillis() + 2000;
                    state++;
                    return;
                }
                return;
            }
            case 2: {
                if (System.currentTimeMillis() > stageDeadline) {
                    state++;
                    return;
                }
                return;
            }
            case 3: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(fade, fade, fade);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Each paint fills with the current grey and then subtracts 25. Ten fills run, at
                // 255, 230 and so on down to 30, and fade ends at 5.
                fade -= 25;
                if (fade <= 25) {
                    // Sets up a still scene for the loading frames: play state -1, the golfer
                    // centred 15 pixels below the middle, scroll at 0, and the ball at (-10, -10).
                    GolfPlayScreen.state = -1;
                    world.golferX = (screenWidth >> 1);
                    world.golferY = (screenHeight >> 1) + 15;
                    GolfPlayScreen.scrollX = 0;
                    GolfPlayScreen.scrollY = 0;
                    world.ball.posX.setWhole(-10);
                    world.ball.posY.setWhole(-10);
                    drawFrame(g, 3, 0, false);
                    state++;
                    return;
                }
                return;
            }
            case 4: {
                // Cases 4 to 10 each create one part per paint and redraw. The bar shows 13, 25,
                // 38, 51, 64, 76 and then 95, and golfer frames go 3, 2, 2, 1, 1, 0, 0, so
                // progress appears between the slow steps.
                sprites = new BallEffects[15];
                for (int i = 0; i < 15; i++) {
                    sprites[i] = new BallEffects();
                }
                drawFrame(g, 3, 13, false);
                state++;
                return;
            }
            case 5: {
                course = new Course(screenWidth, screenHeight);
                drawFrame(g, 2, 25, false);
                state++;
                return;
            }
            case 6: {
                wind = new WindIndicator();
                wind.init();
                drawFrame(g, 2, 38, false);
                state++;
                return;
            }
            case 7: {
                world.initialize();
                // Scroll limits are the constants minus the screen size; on a 128-pixel-wide
                // screen maxScrollX is 1472.
                GolfPlayScreen.maxScrollX = 1600 - screenWidth;
                GolfPlayScreen.maxScrollY = 320 - screenHeight;
                drawFrame(g, 1, 51, false);
                state++;
                return;
            }
            case 8: {
                course.loadCourse(-1, 0);
                drawFrame(g, 1, 64, false);
                state++;
                return;
            }
            case 9: {
                SoundManager.load();
                drawFrame(g, 0, 76, false);
                state++;
                return;
            }
            case 10: {
                wind.stepSeed();
                turnPending = false;
                // bothBars also puts meterPos at 95, so the marker sits where case 11 starts
                // draining.
                drawFrame(g, 0, 95, true);
                state++;
                return;
            }
            case 11: {
                // Reads power before drawFrame overwrites it. Each paint lowers it by 5, from 90
                // down to 5, which takes 18 paints.
                drawFrame(g, 0, GolfPlayScreen.powerMeter.power.toInt() - 5, false);
                if (GolfPlayScreen.powerMeter.power.toInt() <= 5) {
                    state++;
                    return;
                }
                return;
            }
            case 12: {
                // Steps the golfer's frame from 0 up to 6, one frame per paint.
                drawFrame(g, GolfPlayScreen.golferFrame + 1, 0, false);
                if (GolfPlayScreen.golferFrame == 6) {
                    state++;
                    return;
                }
                return;
            }
            case 13: {
                drawFrame(g, 6, 0, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(GolfPlayScreen.banner,
                        (screenWidth >> 1) - (GolfPlayScreen.banner.getWidth() >> 1), bounceY.toInt(), Graphics.TOP | Graphics.LEFT);
                // Velocity grows by gravity each paint. Passing y 4 pins the banner there,
                // reverses velocity and multiplies it by the constant.
                bounceY.add(bounceVelocity);
                bounceVelocity.add(gravity);
                if (bounceY.toInt() > 4) {
                    bounceY.setWhole(4);
                    bounceVelocity.makeNegative();
                    bounceVelocity.multiply(new FixedPoint(1 << 7));
                }
                // The banner counts as settled only when it rests at y 4 with a raw speed below
                // 256, and it is then held for one second.
                if (bounceY.toInt() == 4 && bounceVelocity.absCopy().getRaw() < 256) {
                    stageDeadline = System.currentTimeMillis() + 1000;
                    state++;
                    return;
                }
                return;
            }
            case 14: {
                if (System.currentTimeMillis() > stageDeadline) {
                    world.resetShot();
                    // Raising frameDelay slows the loop for play. Moving state to 15 makes paint
                    // stop calling playIntro.
                    frameDelay = 60;
                    state++;
                }
            }
        }
    }

    /**
     * Draws one loading frame: black background, "Loading..." before state 11, the world with the
     * golfer at golferFrame, and the bar set to loadAmount. golferFrame and power are static and
     * keep these values after return.
     */
    private final void drawFrame(Graphics g, int golferFrame, int loadAmount, boolean bothBars) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (state < 11) {
            GolfPlayScreen.drawLargeText(g, "Loading...", -1, screenHeight >> 3, 0xFFFFFF, 0);
        }
        GolfPlayScreen.golferFrame = golferFrame;
        world.paint(g);
        // power is set after world.paint, so the play screen painted the previous value and only
        // the meter below draws loadAmount.
        GolfPlayScreen.powerMeter.power.setWhole(loadAmount);
        if (bothBars) {
            GolfPlayScreen.powerMeter.meterPos.setWhole(loadAmount);
        }
        GolfPlayScreen.powerMeter.draw(g, screenWidth, screenHeight);
    }

    /**
     * At holeNumber 18, sets the mode's progress flag if ShotInput.isQualified(), reloads course
     * (-1, 0) and leaves holeNumber at 18. Otherwise it loads the next layout.
     */
    public final void updateGame() {
        // Hole 18 ends the round. A qualifying score sets one flag for modes 0 to 2, mode 3 sets
        // none, and holeNumber stays 18.
        if (holeNumber == 18) {
            if (ShotInput.isQualified()) {
                if (mode == 0) {
                    ProgressStore.unlockMedium();
                } else if (mode == 1) {
                    ProgressStore.unlockHard();
                } else if (mode == 2) {
                    ProgressStore.unlockExtreme();
                }
            }
            course.loadCourse(-1, 0);
            world.resetShot();
            turnPending = false;
            return;
        }

        // Mode 3 builds a layout from the static seed, and nothing here changes that seed between
        // holes.
        if (mode == 3) {
            course.generateCourse(seed);
        } else {
            // Uses holeNumber before the increment below.
            course.loadCourse(mode, holeNumber);
        }
        // Incremented after the load, so holeNumber n loads layout n and becomes n + 1. The call
        // that sees 18 takes the round-end branch.
        holeNumber++;
        // resetPending restores play state on the loaded hole without startHole and then clears
        // itself. Otherwise the golfer starts at x 56, two above the value findColumnTop returns.
        if (resetPending) {
            world.updateGolferPosition();
            world.updateDistances();
            GolfPlayScreen.transitioning = false;
            world.hasStarted = true;
            GolfPlayScreen.golferFrame = 3;
            world.setState(0);
            world.clubIndex = 0;
            resetPending = false;
        } else {
            int col = course.findColumnTop(56) - 2;
            world.startHole(56, col);
        }
        wind.stepSeed();
        turnPending = false;
    }

    /**
     * sprites is created in case 4, so tick runs only after startup, as paint ensures.
     */
    public final void tick() {
        world.handleKeys(keys);
        wind.stepDirection();
        for (int i = 0; i < 15; i++) {
            sprites[i].update(course);
        }
    }

    public final void paint(Graphics g) {
        if (hidden) {
            return;
        }
        if (state < 15) {
            playIntro(g);
            return;
        }
        // Loading the hole clears transitioning so that the ticks below run.
        if (turnPending) {
            updateGame();
            GolfPlayScreen.transitioning = false;
        }
        // A normal paint runs two ticks. If the first tick sets transitioning, the second is
        // skipped and the screen is blanked instead.
        tick();
        if (!GolfPlayScreen.transitioning) {
            tick();
        }

        if (GolfPlayScreen.transitioning) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        drawWorld(g);
    }

    private final void drawWorld(Graphics g) {
        course.paintCourse(g, world.getScrollX(), world.getScrollY());
        world.paint(g);
        for (int i = 0; i < 15; i++) {
            sprites[i].draw(g, world.getScrollX(), world.getScrollY());
        }
    }

    /**
     * The negative codes are the FullCanvas arrow and soft keys. Keys that share a bit (up arrow
     * and '2' both set 0x1) clear it on either release.
     */
    public final void keyPressed(int code) {
        // Bits: 0x1 for -1 or 2, 0x2 for -2 or 8, 0x4 for -3 or 4, 0x8 for -4 or 6, 0x10 for -5 or
        // 5, 0x20 for -6 or 7, 0x40 for 9, 0x80 for -7 or 1, and 0x100 for 3. Other codes leave
        // keys unchanged.
        switch (code) {
            case -7:
            case KEY_NUM1:
                keys |= 0x80;
                return;
            case -6:
            case KEY_NUM7:
                keys |= 0x20;
                return;
            case -5:
            case KEY_NUM5:
                keys |= 0x10;
                return;
            case -4:
                keys |= 0x8;
                return;
            case -3:
                keys |= 0x4;
                return;
            case -2:
                keys |= 0x2;
                return;
            case -1:
                keys |= 0x1;
                return;
            case KEY_NUM2:
                keys |= 0x1;
                return;
            case KEY_NUM3:
                keys |= 0x100;
                return;
            case KEY_NUM4:
                keys |= 0x4;
                return;
            case KEY_NUM6:
                keys |= 0x8;
                return;
            case KEY_NUM8:
                keys |= 0x2;
                return;
            case KEY_NUM9:
                keys |= 0x40;
                return;
        }
    }

    /**
     * Clears exactly the bit keyPressed sets for the same code.
     */
    public final void keyReleased(int code) {
        switch (code) {
            case -7:
            case KEY_NUM1:
                keys &= ~0x80;
                return;
            case -6:
            case KEY_NUM7:
                keys &= ~0x20;
                return;
            case -5:
            case KEY_NUM5:
                keys &= ~0x10;
                return;
            case -4:
                keys &= ~0x8;
                return;
            case -3:
                keys &= ~0x4;
                return;
            case -2:
                keys &= ~0x2;
                return;
            case -1:
                keys &= ~0x1;
                return;
            case KEY_NUM2:
                keys &= ~0x1;
                return;
            case KEY_NUM3:
                keys &= ~0x100;
                return;
            case KEY_NUM4:
                keys &= ~0x4;
                return;
            case KEY_NUM6:
                keys &= ~0x8;
                return;
            case KEY_NUM8:
                keys &= ~0x2;
                return;
            case KEY_NUM9:
                keys &= ~0x40;
                return;
        }
    }

    /**
     * Each pass sets a deadline frameDelay ms ahead, queues a repaint and waits out the rest. If
     * the pass itself takes 2 ms at a delay of 60, it waits 58 ms. frameDelay is reread every
     * pass, so a change takes effect on the next frame.
     */
    public final void run() {
        while (true) {
            try {
                // the shared font object doubles as the frame timer's monitor
                synchronized (largeFont) {
                    frameEnd = System.currentTimeMillis() + frameDelay;
                    this.repaint();
                    frameWait = frameEnd - System.currentTimeMillis();
                    if (frameWait > 0) {
                        // wait requires the monitor that the synchronized block holds.
                        largeFont.wait(frameWait);
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected final void hideNotify() {
        // Only play states 0 and 1 are switched to 12. Meanwhile paint returns at once until
        // showNotify runs.
        if (GolfPlayScreen.state == 0 || GolfPlayScreen.state == 1) {
            world.setState(12);
        }
        hidden = true;
    }

    /**
     * Clears only hidden; the play state set in hideNotify stays as it is.
     */
    protected final void showNotify() {
        hidden = false;
    }
}
