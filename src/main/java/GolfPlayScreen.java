/*
 * Runs the golf play screen. A GolfPlayScreen object holds the current shot (ball, club, shot
 * count, golfer position), while static fields hold the camera, menu and animation state that
 * lasts across calls. handleKeys is called with the key mask and passes control to a handler
 * chosen by the state number. Handlers may call setState, which runs the enter effects for the new
 * state and records previousState. paint draws the golfer sprite strip and the ball at the camera
 * offset, then an overlay chosen by the same state number. A shot goes from aiming (0) to the
 * power meter (1), the downswing (2) and flight (3), then back to aiming, on to putting (4), or to
 * the hole result (5); menus, text pages and score cards use states 7 to 18, and initialize must
 * run before use.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GolfPlayScreen {

  // -- values set during gameplay --

  public static boolean transitioning = false;
  /**
   * The four low bits are the direction keys (up 1, down 2, left 4, right 8, as scrollByKeys reads
   * them), so keys & ~actionMask is nonzero only when some non-direction key is held.
   */
  public static int actionMask = 1 | 2 | 4 | 8;
  public static int scrollX;
  public static int scrollY;
  public static int maxScrollX;
  public static int maxScrollY;
  public static Image banner = null;
  public static GolfCanvas game;
  public static int golferFrame;
  /**
   * Brightness for pulsing text colours. paint moves it by pulseStep each frame (255, 239, ...
   * 159), and the step flips at 159 and 255, so it swings between those two values; the exact
   * equality tests depend on this start value and step.
   */
  public static int pulse = 255;
  public static PowerMeter powerMeter = null;
  /**
   * Shared scratch buffer. drawShotInfo and drawHoleResult rebuild it on every paint, and setState
   * writes the menu title into it, so its content belongs to whichever state last set it.
   */
  public static StringBuffer hudText = new StringBuffer(25);
  /**
   * Number of handleAiming calls still to skip after a transition starts; transitioning is cleared
   * when it reaches 0.
   */
  public static int transitionFrames = 0;
  private static Image pressButtonImage = null;
  private static Image golferImage = null;
  /**
   * True when golferImage holds the right-facing strip; loadGolferImage uses it to skip a reload.
   */
  private static boolean rightImageLoaded = false;
  /**
   * Per-club tables indexed by clubIndex 0..2, filled in initialize and null until then.
   */
  private static int[] clubAngles = null;
  private static int[] clubPowers = null;
  /**
   * Set by updateDistances: true when the height difference is zero or the hole lies above the
   * ball's reference point.
   */
  private static boolean elevationUp = false;
  // PRNG state for the particle and shake effects
  private static long randomSeed = -1446548169L;
  private static int pulseStep = -16;

  /**
   * Animation state for the hole result message, updated by updateResult and read by
   * drawHoleResult. messageY is the text y, messageVelocity also serves as the half-height of the
   * colour band for under-par scores, and messageAccel drives both.
   */
  private static FixedPoint messageY = null;
  private static FixedPoint messageVelocity = null;
  private static FixedPoint messageAccel = null;
  /**
   * Screen x at which scrollToPoint places the ball: a quarter of the width when facing right,
   * three quarters when facing left, leaving more of the view on the side the golfer faces.
   */
  public static int anchorX;
  /**
   * Direction of the golfer frame animation: -1 while stepping down, +1 while stepping up, 0 when
   * the putt animation has stopped.
   */
  private static int frameStep;
  /**
   * Highest frame the follow-through may reach in handleBallFlight; set on entering state 2.
   */
  private static int frameLimit;
  private static int scrollVelX;
  private static int scrollVelY;
  /**
   * State number set by setState, or set directly by handleBallFlight when putting starts.
   * previousState is the value before the last change and is where the quit prompt returns on No.
   */
  public static int state;
  private static int previousState;
  /**
   * Countdown reused with a different meaning in each state: key repeat delay in aiming, frame
   * timing in the power meter, putt and idle animations, and the settle wait after a shot.
   */
  private static int cooldown;
  /**
   * Next slot in game.sprites for trail sprites; it cycles 0..14 and is reset to 0 on each launch.
   */
  private static int ballIndex;
  /**
   * Y at which drawMenu places the first item; setState sets it for each menu.
   */
  private static int menuTop;
  /**
   * While true, aiming shows the shot-info HUD instead of the club overlay and the direction keys
   * do not scroll. The first non-direction key clears it.
   */
  private static boolean aimingActive = false;
  /**
   * Edge detector for menus. It is set when a press has been acted on or a menu is entered, and
   * cleared only when no key is held, so a held key acts once.
   */
  private static boolean keyLatched = false;
  /**
   * Blocks repeated facing flips while the flip key stays held; handleAiming clears it when no key
   * is held.
   */
  private static boolean mirrorLatched = false;
  /**
   * True after scrollToPoint has moved the view onto the ball; false after manual scrolling or
   * looking at the hole. Fire starts the swing only while it is true.
   */
  private static boolean viewOnBall = false;
  private static CreditsScreen credits = null;
  public boolean mirrored;
  /**
   * Cleared when the swing starts and when a hole starts. The next entry to aiming then copies
   * game progress with ProgressStore.pullFromGame and sets it again.
   */
  public boolean hasStarted = false;
  public int clubIndex;
  /**
   * Number of the shot about to be played. startHole sets 1, and each launch, putt or water drop
   * adds one, so entering state 5 subtracts one to give the strokes taken.
   */
  public int shotCount;
  // hole and distance tracking (values in game units)
  public int scoreOffset; // over/under par for whole course
  public BallPhysics ball;
  /**
   * Golfer reference point, 2 left of and 2 below the ball, set by updateGolferPosition.
   */
  public int golferX;
  public int golferY;
  /**
   * Horizontal distance to the hole, split the way updateDistances computes it: 16 units per yard,
   * with distanceFeet always 0 or 1.
   */
  public int distanceFeet;
  public int yards;
  private static String[] clubNames = new String[3];
  private static String[] lieNames = new String[6];
  private static StringBuffer[] menuLabels = new StringBuffer[5];
  /**
   * Item count used by drawMenu and readMenuInput. State 11 draws its own layout but still wraps
   * the cursor with this count.
   */
  private static byte menuCount;
  /**
   * Highlighted item in menus and the selected slot in course select. In the hole result it also
   * sets the length of the band lines.
   */
  private static int menuIndex;
  /**
   * The frames sit side by side in one strip. Frame i starts at golferDrawOffset[i] and is
   * golferClipWidth[i] wide, so each offset is the previous offset plus the previous width
   * (0+15=15, 15+26=41, 41+24=65). All four tables are indexed by golferFrame, which must stay
   * within 0..6.
   */
  private static final byte[] golferDrawOffset = {0, 15, 41, 65, 79, 101, 124};
  private static final byte[] golferClipWidth = {15, 26, 24, 14, 22, 23, 12};
  /**
   * Per-frame shift of the sprite to the left of golferX when mirrored; paint then adds 4 and
   * lowers the sprite by 1.
   */
  private static final byte[] golferMirrorOffset = {7, 4, 4, 6, 18, 19, 5};
  /**
   * Per-frame shift of the sprite to the left of golferX when facing right.
   */
  private static final byte[] golferOffset = {7, 21, 19, 7, 4, 4, 5};
  /**
   * Index into lieNames, taken from course.terrainCode when aiming begins.
   */
  private byte lieIndex;
  /**
   * Vertical distance to the hole, split the same way as yards and distanceFeet; its direction is
   * kept in elevationUp.
   */
  private int heightDiffFeet;
  private int heightDiffYards;

  // -- initialization --

  // setup screen references only - call initialize() before use
  public GolfPlayScreen(GolfCanvas canvas) {
    // game is static, so the most recently constructed screen supplies the canvas used by every
    // static drawing helper.
    game = canvas;

    // Each screen owns its ball, but powerMeter and the golfer image are static and created only
    // once.
    ball = new BallPhysics();

    if (powerMeter == null) {
      powerMeter = new PowerMeter();
    }

    if (golferImage == null) {
      try {
        // The right-facing strip is loaded first, which matches rightImageLoaded being set below;
        // a failed load leaves the flag false.
        golferImage = Image.createImage("/GolferRight.png");
        rightImageLoaded = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  // create runtime objects once at startup
  public final void initialize() {
    // banner is loaded once. If it cannot be read, initialize returns before creating the message
    // values, club tables and label buffers.
    if (banner == null) {
      try {
        banner = Image.createImage("/Banner.png");
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
    }

    // A failure in either of these loads is ignored.
    try {
      pressButtonImage = Image.createImage("/PressButtonBottom.png");
      golferImage = Image.createImage("/GolferRight.png");
    } catch (IOException e) {
    }

    // setState(5) and drawHoleResult need these three values to exist.
    messageY = new FixedPoint(0L);
    messageVelocity = new FixedPoint(0L);
    messageAccel = new FixedPoint(0L);
    clubAngles = new int[3];
    clubPowers = new int[3];

    // per-club launch angles and power multipliers
    clubAngles[0] = 5;
    // In setState(3) the angle is reduced by the meter swing and the power scales the launch
    // speed.
    clubPowers[0] = 45;
    clubAngles[1] = 9;
    clubPowers[1] = 31;
    clubAngles[2] = 13;
    clubPowers[2] = 34;

    // The order matches clubIndex and the tables above.
    clubNames[0] = new String("WHACKER (60yds)");
    clubNames[1] = new String("CHIPPER (30yds)");
    clubNames[2] = new String("LIFTER (15yds)");

    // terrain type names displayed when lining up a shot
    lieNames[0] = new String("Fairway");
    lieNames[1] = new String("Light Rough");
    lieNames[2] = new String("Heavy Rough");
    lieNames[3] = new String("Rock");
    lieNames[4] = new String("Bunker");
    lieNames[5] = new String("Tree");

    menuLabels[0] = new StringBuffer(25);
    menuLabels[1] = new StringBuffer(25);
    menuLabels[2] = new StringBuffer(25);
    menuLabels[3] = new StringBuffer(25);
    menuLabels[4] = new StringBuffer(25);

    ProgressStore.reset();
  }

  // -- hole management --

  // reset ball to new hole start position
  public final void startHole(int startX, int startY) {
    // launch places the ball. The golfer position must be updated before updateDistances, which
    // reads golferY.
    ball.launch(startX, startY);
    updateGolferPosition();
    updateDistances();
    shotCount = 1;
    transitioning = false;
    hasStarted = false;
    // Frame 3 is the rest frame: the backswing counts down from it, and the downswing counts back
    // up to it before the ball is struck.
    golferFrame = 3;

    // hasStarted was cleared above, so entering aiming copies progress with
    // ProgressStore.pullFromGame.
    setState(0);

    // clubIndex is reset after setState, because setState does not touch it.
    clubIndex = 0;
  }

  public final int getScrollX() {
    return scrollX;
  }

  public final int getScrollY() {
    return scrollY;
  }

  // place the ball at the course start and show the main menu
  public final void resetShot() {
    // The ball goes to x 56, two units above the top of that column.
    ball.launch(56, game.course.findColumnTop(56) - 2);

    updateGolferPosition();

    hasStarted = true;
    transitioning = false;
    golferFrame = 3;

    // Aiming's enter effects run first to position and face the golfer. The camera values set
    // after it override the ball-tracking view. Because state is 0 when setState(7) runs,
    // resetMenu also sets up the idle animation.
    setState(0);

    // Fixed camera for the menu backdrop; updateScrollMotion drifts it from here.
    scrollX = 0;
    scrollY = 150;

    setState(7);
  }

  // -- rendering --

  // draw terrain, ball, aiming UI, and overlays
  public final void paint(Graphics g) {
    // screen-space offset from game coordinates
    int cameraDiffX = golferX - scrollX;
    // The sprite top sits 36 units above golferY, which itself lies 2 below the ball.
    int cameraDiffY = (golferY - 36) - scrollY;
    pulse += pulseStep;

    if (pulse == 0x9F || pulse == 0xFF) {
      pulseStep = -pulseStep;
    }

    // Drawing order decides the overlap: when mirrored the golfer is drawn over the ball,
    // otherwise the ball is drawn over the golfer.
    if (mirrored) {
      ball.draw(g, scrollX, scrollY);

      // The clip is one frame wide and 35 high, so shifting the whole strip left by the frame's
      // draw offset shows only that frame.
      int spriteX = cameraDiffX - golferMirrorOffset[golferFrame];
      spriteX = spriteX + 4;
      cameraDiffY++;
      g.setClip(spriteX, cameraDiffY, golferClipWidth[golferFrame], 35);
      g.drawImage(golferImage, spriteX - golferDrawOffset[golferFrame], cameraDiffY, Graphics.TOP | Graphics.LEFT);
    } else {
      int spriteX = cameraDiffX - golferOffset[golferFrame];
      g.setClip(spriteX, cameraDiffY, golferClipWidth[golferFrame], 35);
      g.drawImage(golferImage, spriteX - golferDrawOffset[golferFrame], cameraDiffY, Graphics.TOP | Graphics.LEFT);
      ball.draw(g, scrollX, scrollY);
    }

    int distanceDelta;

    // overlay per state

    switch (state) {
      case 0:
        // Absolute horizontal distance from the screen centre to golferX. With width 176, scrollX
        // 100 and golferX 400 give |100 - 400 + 88| = 212, which is more than 88. The golfer is
        // off screen, so 212/16 = 13 yds is shown instead of the power meter.
        if ((distanceDelta = (scrollX - golferX) + (game.screenWidth >> 1)) < 0) {
          distanceDelta = -distanceDelta;
        }

        // The shot info comes first and stays until a non-direction key clears aimingActive.
        if (aimingActive) {
          drawShotInfo(g);
          drawBackButton(g);
        } else if (distanceDelta > (game.screenWidth >> 1)) {
          drawClubInfo(g);
          g.setClip(0, 0, game.screenWidth, game.screenHeight);

          StringBuffer distanceText = new StringBuffer();

          drawLargeText(
              g,
              distanceText.append(String.valueOf(distanceDelta / 16)).append(" yds").toString(),
              -1,
              (game.screenHeight - GolfCanvas.largeFont.getHeight())
                  - GolfCanvas.smallFont.getHeight(),
              0xFFFFFF,
              0x000000);
          drawSoftKeys(g, "Club", "Menu");
        } else {
          drawClubInfo(g);
          powerMeter.draw(g, game.screenWidth, game.screenHeight);
          drawSoftKeys(g, "Club", "Menu");
        }
        break;

      case 1:
      case 2:
        game.wind.draw(g, game);
        powerMeter.draw(g, game.screenWidth, game.screenHeight);
        break;

      case 3:
        // The hazard text shows only once the ball has settled in water or after a miss hit, and
        // the prompt only after the settle countdown has run out.
        if (ball.settled) {
          if (ball.sunk || powerMeter.stopped) {
            if (cooldown == 0) {
              drawBackButton(g);
            }

            drawHazardMessage(g);
          }
        }

        game.wind.draw(g, game);
        break;

      case 5:
        // Drawn only while the ball is holed.
        if (ball.holed) {
          drawHoleResult(g);
          drawBackButton(g);
        }
        break;

      case 7:
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        // Banner centred horizontally, 4 from the top.
        g.drawImage(
            banner, (game.screenWidth >> 1) - (banner.getWidth() >> 1), 4, Graphics.TOP | Graphics.LEFT);
        drawMenu(g);
        break;

      case 8:
      case 9:
      case 10:
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        // credits is created on entering states 8 to 10 and dropped when its page finishes.
        credits.drawText(g);
        break;

      case 11:
      case 12:
      case 13:
        drawMenu(g);
        break;

      case 14:
        game.scoreCard.drawHoleCard(g, game);
        drawBackButton(g);
        break;

      case 15:
        game.scoreCard.drawFinalCard(g, game);
        drawBackButton(g);
        break;

      case 16:
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        // Out-of-memory notice: the first label a quarter of the way down in red, the other two
        // stacked near the bottom quarter.
        drawSmallText(
            g,
            menuLabels[0].toString(),
            -1,
            (game.screenHeight >> 2),
            0xFF0000,
            0x400000);
        drawSmallText(
            g,
            menuLabels[1].toString(),
            -1,
            game.screenHeight - (game.screenHeight >> 2) - GolfCanvas.smallFont.getHeight(),
            0xFFFFFF,
            0x000000);
        drawSmallText(
            g,
            menuLabels[2].toString(),
            -1,
            game.screenHeight - (game.screenHeight >> 2),
            0xFFFFFF,
            0x000000);
        drawBackButton(g);
        break;

      case 17:
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        drawLargeText(
            g,
            "LOCKED",
            -1,
            (game.screenHeight >> 1) - (GolfCanvas.largeFont.getBaselinePosition() >> 1),
            0xFFFFFF,
            0x000000);
        drawBackButton(g);
        break;

      case 18:
        // Slot bars, with menuIndex marking the selected slot.
        game.course.paintStatBars(g, game.screenWidth, menuIndex);

        drawSoftKeys(g, "Play", "Back");
    }
  }

  // overlay showing wind, selected club and lie
  public final void drawClubInfo(Graphics g) {
    game.wind.draw(g, game);
    g.setClip(0, 0, game.screenWidth, game.screenHeight);
    // Club name, then lie name on the next small-font line, at the top left.
    drawSmallText(g, clubNames[clubIndex], 1, 1, 0xFFFFFF, 0x000000);
    drawSmallText(g, lieNames[lieIndex], 1, 1 + GolfCanvas.smallFont.getHeight(), 0xFFFFFF, 0x000000);
  }

  // draw the bobbing press-button prompt in the bottom-left corner
  public static final void drawBackButton(Graphics g) {
    // The prompt rests 12 above the bottom edge inside a 15 by 10 clip.
    int baseY = game.screenHeight - 2 - 10;

    // draw the button
    if (PowerMeter.bobTable[PowerMeter.bobFrame] > 4) {
      // When the bob value is above 4, the prompt drops by half that value; otherwise it stays at
      // rest.
      g.setClip(2,  baseY+(PowerMeter.bobTable[PowerMeter.bobFrame] >> 1), 15, 10);
      g.drawImage(pressButtonImage, 2, baseY + (PowerMeter.bobTable[PowerMeter.bobFrame] >> 1), Graphics.TOP | Graphics.LEFT);
    } else {
      g.setClip(2,baseY, 15, 10);
      g.drawImage(pressButtonImage, 2, baseY, Graphics.TOP | Graphics.LEFT);
    }

    // draw the arrows
    PowerMeter.drawArrows(g,10, baseY-11, 0, false, true, game.screenHeight);
  }

  // draw shadowed text in the large font, centered when x is -1
  public static final void drawLargeText(Graphics g, String s, int x, int y, int color, int shadow) {
    if (x == -1) {
      x = (game.screenWidth >> 1) - (GolfCanvas.largeFont.stringWidth(s) >> 1);
    }

    g.setFont(GolfCanvas.largeFont);
    // The shadow is drawn first, one pixel down and right, and the text is drawn over it.
    g.setColor(shadow);
    g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(color);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // draw shadowed text in the small font, centered when x is -1
  public static final void drawSmallText(Graphics g, String s, int x, int y, int color, int shadow) {
    if (x == -1) {
      x = (game.screenWidth >> 1) - (GolfCanvas.smallFont.stringWidth(s) >> 1);
    }

    g.setFont(GolfCanvas.smallFont);
    g.setColor(shadow);
    g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(color);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Left label 4 from the left edge and right label right-aligned 4 from the right edge, both on
   * the bottom small-font line.
   */
  public static final void drawSoftKeys(Graphics g, String left, String right) {
    g.setClip(0, 0, game.screenWidth, game.screenHeight);
    drawSmallText(
        g, left, 4, game.screenHeight - GolfCanvas.smallFont.getHeight(), 0xFFFFFF, 0x000000);
    drawSmallText(
        g,
        right,
        game.screenWidth - 4 - GolfCanvas.smallFont.stringWidth(right),
        game.screenHeight - GolfCanvas.smallFont.getHeight(),
        0xFFFFFF,
        0x000000);
  }

  // draw in-game HUD: shot number, distance to hole, elevation, par
  public final void drawShotInfo(Graphics g) {
    g.setClip(0, 0, game.screenWidth, game.screenHeight);
    // hudText is cleared before each of the four lines built here.
    hudText.delete(0, hudText.length());

    // Modes outside 0..2 add no prefix, so the line starts with " Hole".
    switch (game.mode) {
      case 0:
        hudText.insert(0, "Easy");
        break;
      case 1:
        hudText.insert(0, "Medium");
        break;
      case 2:
        hudText.insert(0, "Hard");
        break;
    }

    hudText.append(" Hole ");
    hudText.append(String.valueOf(game.holeNumber));

    drawSmallText(g, hudText.toString(), -1, game.screenHeight >> 3, 0xFFFFFF, 0x000000);

    hudText.delete(0, hudText.length());

    // horizontal distance to hole
    if (yards == 1) {
      hudText.insert(0, "1yd ");
    } else {
      hudText.insert(0, String.valueOf(yards));
      hudText.append("yds ");
    }

    hudText.append(String.valueOf(distanceFeet));
    hudText.append("ft");

    int lineY = (game.screenHeight >> 1) - GolfCanvas.largeFont.getHeight();
    drawLargeText(g, hudText.toString(), -1, lineY, 0xFFFFFF, 0x000000);

    hudText.delete(0, hudText.length());

    // show elevation difference to hole
    if (heightDiffYards == 0 && heightDiffFeet == 0) {
      hudText.insert(0, "(Level)");
    } else {
      // The direction word comes from elevationUp, set by updateDistances.
      if (elevationUp) {
        hudText.insert(0, "(Up ");
      } else {
        hudText.insert(0, "(Down ");
      }

      if (heightDiffYards == 1) {
        hudText.append("1yd ");
      } else {
        hudText.append(String.valueOf(heightDiffYards));
        hudText.append("yds ");
      }

      hudText.append(String.valueOf(heightDiffFeet));
      hudText.append("ft)");
    }

    lineY += GolfCanvas.largeFont.getHeight();

    drawSmallText(g, hudText.toString(), -1, lineY, 0xFFFFFF, 0x000000);

    hudText.delete(0, hudText.length());

    hudText.insert(0, String.valueOf(shotCount));

    // Ordinal suffix: 10 to 20 always take "th", otherwise the last digit picks st, nd or rd. For
    // example 12 gives 12th, 21 gives 21st and 23 gives 23rd.
    if (shotCount >= 10 && shotCount <= 20) {
      hudText.append("th Shot");
    } else {
      switch (shotCount % 10) {
        default:
          hudText.append("th Shot");
          break;
        case 1:
          hudText.append("st Shot");
          break;
        case 2:
          hudText.append("nd Shot");
          break;
        case 3:
          hudText.append("rd Shot");
          break;
      }
    }

    // The shot line sits one eighth of the height above the bottom, with the par line below it.
    lineY = game.screenHeight - (game.screenHeight >> 3) - GolfCanvas.largeFont.getHeight();
    drawLargeText(g, hudText.toString(), -1, lineY, 0xFFFFFF, 0x000000);

    drawSmallText(
        g,
        new StringBuffer().append("Par ").append(String.valueOf(game.course.par)).toString(),
        -1,
        (game.screenHeight - (game.screenHeight >> 3)),
        0xFFFFFF,
        0x000000);
  }

  public final void drawHazardMessage(Graphics g) {
    // One large line, vertically centred. A miss hit is checked before water, so when both apply
    // only "Miss Hit!" is shown.
    int lineY = (game.screenHeight >> 1) - (GolfCanvas.largeFont.getHeight() >> 1);

    g.setClip(0, 0, game.screenWidth, game.screenHeight);

    if (powerMeter.stopped) {
      drawLargeText(g, "Miss Hit!", -1, lineY, 0xFF0000, 0x000000);
    } else if (ball.sunk) {
      drawLargeText(g, "Water Hazard!", -1, lineY, 0x0060FF, 0x000000);

      drawSmallText(
          g, "Drop Shot (+1)", -1, lineY + GolfCanvas.largeFont.getHeight(), 0xFFFFFF, 0x000000);
    }
  }

  public final void drawHoleResult(Graphics g) {
    // diff is strokes minus par, using shotCount after setState(5) has reduced it. shotCount 1
    // overrides the par names.
    int diff = shotCount - game.course.par;

    g.setClip(0, 0, game.screenWidth, game.screenHeight);

    hudText.delete(0, hudText.length());

    if (shotCount == 1) {
      hudText.insert(0, "Hole In One!!!");
    } else {
      // Example: par 4 in 3 strokes gives -1, BIRDIE!; 9 strokes gives 5, "5 Over".
      switch (diff) {
        case -3:
          hudText.insert(0, "ALBATROSS!!!");
          break;
        case -2:
          hudText.insert(0, "EAGLE!!");
          break;
        case -1:
          hudText.insert(0, "BIRDIE!");
          break;
        case 0:
          hudText.insert(0, "PAR");
          break;
        case 1:
          hudText.insert(0, "BOGEY");
          break;
        case 2:
          hudText.insert(0, "DOUBLE BOGEY");
          break;
        case 3:
          hudText.insert(0, "TRIPLE BOGEY");
          break;
        default:
          if (diff < 0) {
            hudText.insert(0, "WOW!! ");
            hudText.append(String.valueOf(-diff));
            hudText.append(" Under");
          } else {
            hudText.insert(0, String.valueOf(diff));
            hudText.append(" Over");
          }
      }
    }

    // slide-in animation for the score message
    int textX = (game.screenWidth >> 1) - (GolfCanvas.largeFont.stringWidth(hudText.toString()) >> 1);
    int textY = messageY.toInt();

    // Under-par results get a coloured band centred at one eighth down plus half a large line. Its
    // half-height is messageVelocity, so the band grows and shrinks with updateResult's animation.
    if (diff < 0) {
      int bandY =
          (game.screenHeight >> 3) - messageVelocity.toInt() + (GolfCanvas.largeFont.getHeight() >> 1);

      // The seed advances on every paint, so the shake below changes each frame.
      randomSeed = Course.shiftRandom(randomSeed);

      // decorative bars behind score message
      if (shotCount == 0x1) {
        g.setColor(0xFFE632);
      } else {
        switch (diff) {
          default:
            g.setColor(0xFFE632);
            break;
          case -2:
            g.setColor(0xBEBEBE);
            break;
          case -1:
            g.setColor(0xC89600);
            break;
        }
      }

      g.fillRect(0, bandY, game.screenWidth, messageVelocity.toInt() << 1);

      // While the band is still animating, the text shakes: x moves by -3..4 from bits 4 to 6 of
      // the seed, and y by 0..3 from the low bits.
      if (messageAccel.getRaw() != 0L) {
        textX += (int) ((randomSeed & 0x70L) >> 4) - 3;
        textY += (int) (randomSeed & 3L);
      } else {
        switch (diff) {
          default:
            g.setColor(0xFFFF64);
            break;
          case -2:
            g.setColor(0xF0F0F0);
            break;
          case -1:
            g.setColor(0xFAC832);
            break;
        }

        // Once the band has stopped, lines grow from opposite edges along its top and bottom.
        // menuIndex gives their length; setState(5) reset it to 0 and each paint adds 8 until it
        // reaches the width.
        g.drawLine(game.screenWidth - menuIndex, bandY, game.screenWidth, bandY);

        bandY = bandY + ((messageVelocity.toInt() << 1) - 1);
        g.drawLine(0, bandY, menuIndex, bandY);

        if (menuIndex < game.screenWidth) {
          menuIndex += 8;
        }
      }
    }

    // Under par pulses grey with pulse, over par is red, and par stays white.
    int textColor = 0xFFFFFF;

    if (diff < 0) {
      textColor = (pulse << 16) | (pulse << 8) | pulse;
    } else if (diff > 0) {
      textColor = 0xFF0000;
    }

    drawLargeText(g, hudText.toString(), textX, textY, textColor, 0x000000);

    drawLargeText(
        g,
        new StringBuffer().append("Par ").append(String.valueOf(game.course.par)).toString(),
        -1,
        (game.screenHeight >> 1) - (GolfCanvas.largeFont.getHeight() >> 1),
        0xFFFFFF,
        0x000000);

    // "shot" is singular only for one stroke.
    drawLargeText(
        g,
        new StringBuffer()
            .append(String.valueOf(shotCount))
            .append(shotCount == 1 ? " shot" : " shots")
            .toString(),
        -1,
        game.screenHeight - (game.screenHeight >> 3) - GolfCanvas.largeFont.getHeight(),
        0xFFFFFF,
        0x000000);
  }

  // draw vertically centered menu for current state
  private void drawMenu(Graphics g) {
    // baseline adjustment for the highlighted item in the large font
    int menuOffset = (GolfCanvas.largeFont.getBaselinePosition() - GolfCanvas.smallFont.getBaselinePosition()) >> 2;
    int drawY;

    g.setClip(0, 0, game.screenWidth, game.screenHeight);
    drawY = (game.screenHeight >> 3) - (GolfCanvas.largeFont.getHeight() >> 1);

    // Title centred near one eighth down, in a grey between 206 and 254, derived from pulse's
    // 159..255 range.
    drawSmallText(
        g,
        hudText.toString(),
        -1,
        drawY,
        ((pulse >> 1) + 127) << 16 | ((pulse >> 1) + 127) << 8 | (pulse >> 1) + 127,
        0x000000);

    // Items start at menuTop. A highlighted item is drawn in the large font, raised by menuOffset,
    // and advances drawY by the large height; other items advance it by the small height.
    drawY = menuTop;

    // level select has custom layout with highlighted item per row
    if (state == 11) {
      // col walks the label slots in order, so rows 0 to 4 match menuIndex directly.
      int col = 0;

      // continue option
      if (menuIndex == 0) {
        // Continue is grey when there is no saved game, and dark red when it is selected without
        // one.
        if (ProgressStore.hasSavedGame()) {
          drawLargeText(g, menuLabels[col].toString(), -1, drawY - menuOffset, pulse << 16, pulse >> 1 << 16);
        } else {
          drawLargeText(g, menuLabels[col].toString(), -1, drawY - menuOffset, 0xA00000, 0x500000);
        }

        drawY += GolfCanvas.largeFont.getHeight();
      } else {
        if (ProgressStore.hasSavedGame()) {
          drawSmallText(g, menuLabels[col].toString(), -1, drawY, 0xFFFFFF, 0x000000);
        } else {
          drawSmallText(g, menuLabels[col].toString(), -1, drawY, 0x808080, 0x000000);
        }

        drawY += GolfCanvas.smallFont.getHeight();
      }

      // easy mode
      col++;

      if (menuIndex == 1) {
        drawLargeText(g, menuLabels[col].toString(), -1, drawY - menuOffset, pulse << 16, pulse >> 1 << 16);

        drawY += GolfCanvas.largeFont.getHeight();

        // The selected difficulty shows its beat score two small lines above the bottom.
        drawSmallText(
            g,
            new StringBuffer()
                .append("(Beat ")
                .append(String.valueOf(ProgressStore.getEasyBeatScore()))
                .append(")")
                .toString(),
            -1,
            game.screenHeight - (GolfCanvas.smallFont.getHeight() << 1),
            0xFFFFFF,
            0x000000);
      } else {
        drawSmallText(g, menuLabels[col].toString(), -1, drawY, 0xFFFFFF, 0x000000);

        drawY += GolfCanvas.smallFont.getHeight();
      }

      // medium mode
      col++;

      if (menuIndex == 2) {
        if (ProgressStore.isMediumUnlocked()) {
          drawLargeText(g, menuLabels[col].toString(), -1, drawY - menuOffset, pulse << 16, pulse >> 1 << 16);
        } else {
          drawLargeText(g, menuLabels[col].toString(), -1, drawY - menuOffset, 0xA00000, 0x500000);
        }

        drawY += GolfCanvas.largeFont.getHeight();

        drawSmallText(
            g,
            new StringBuffer()
                .append("(Beat ")
                .append(String.valueOf(ProgressStore.getMediumBeatScore()))
                .append(")")
                .toString(),
            -1,
            game.screenHeight - (GolfCanvas.smallFont.getHeight() << 1),
            0xFFFFFF,
            0x000000);
      } else {
        if (ProgressStore.isMediumUnlocked()) {
          drawSmallText(g, menuLabels[col].toString(), -1, drawY, 0xFFFFFF, 0x000000);
        } else {
          drawSmallText(g, menuLabels[col].toString(), -1, drawY, 0x808080, 0x000000);
        }

        drawY += GolfCanvas.smallFont.getHeight();
      }

      // hard mode
      col++;

      if (menuIndex == 3) {
        if (ProgressStore.isHardUnlocked()) {
          drawLargeText(g, menuLabels[col].toString(), -1, drawY - menuOffset, pulse << 16, pulse >> 1 << 16);
        } else {
          drawLargeText(g, menuLabels[col].toString(), -1, drawY - menuOffset, 0xA00000, 0x500000);
        }

        drawY += GolfCanvas.largeFont.getHeight();

        drawSmallText(
            g,
            new StringBuffer()
                .append("(Beat ")
                .append(String.valueOf(ProgressStore.getHardBeatScore()))
                .append(")")
                .toString(),
            -1,
            game.screenHeight - (GolfCanvas.smallFont.getHeight() << 1),
            0xFFFFFF,
            0x000000);
      } else {
        if (ProgressStore.isHardUnlocked()) {
          drawSmallText(g, menuLabels[col].toString(), -1, drawY, 0xFFFFFF, 0x000000);
        } else {
          drawSmallText(g, menuLabels[col].toString(), -1, drawY, 0x808080, 0x000000);
        }

        drawY += GolfCanvas.smallFont.getHeight();
      }

      // extreme mode - only shown after unlocking
      if (ProgressStore.isExtremeUnlocked()) {
        // The Extreme row is drawn only once unlocked, matching the menuCount of 5 that
        // setState(11) uses in that case.
        col++;

        if (menuIndex == 4) {
          drawLargeText(g, menuLabels[col].toString(), -1, drawY - menuOffset, pulse << 16, pulse >> 1 << 16);
        } else {
          drawSmallText(g, menuLabels[col].toString(), -1, drawY, 0xFFFFFF, 0x000000);
        }
      }
    } else {
      // generic menu drawing
      for (int i = 0; i < menuCount; i++) {
        if (menuIndex == i) {
          // selected item is large and colored
          drawLargeText(
              g, menuLabels[i].toString(), -1, drawY - menuOffset, pulse << 16, pulse >> 1 << 16);

          drawY += GolfCanvas.largeFont.getHeight();
        } else {
          drawSmallText(g, menuLabels[i].toString(), -1, drawY, 0xFFFFFF, 0x000000);

          drawY += GolfCanvas.smallFont.getHeight();
        }
      }
    }

    // On the Extreme row the left key reads Select because it opens course select; the other rows
    // start play. The main menu has no back label.
    if (state == 11) {
      if (menuIndex == 4) {
        drawSoftKeys(g, "Select", "Back");
      } else {
        drawSoftKeys(g, "Play", "Back");
      }
    } else {
      drawSoftKeys(g, "Select", state != 7 ? "Back" : "");
    }
  }

  // -- input handling --

  // dispatch raw key mask to current state handler
  public final void handleKeys(int keys) {
    // Each call runs one step of the current state's handler; most handlers read game.keys rather
    // than the keys argument.
    switch (state) {
      case 0:
        handleAiming(keys);
        break;

      case 1:
        handlePowerMeter(keys);
        break;

      case 2:
        advanceDownswing();
        break;

      case 3:
        handleBallFlight();
        break;

      case 4:
        handlePutt();
        break;

      case 5:
        updateResult();
        break;

      case 7:
        handleMainMenu();
        break;

      case 8:
        handleTextPage(keys);
        break;

      case 9:
        handleTextPage(keys);
        break;

      case 10:
        handleTextPage(keys);
        break;

      case 11:
        handleLevelMenu();
        break;

      case 12:
        handleResumeMenu();
        break;

      case 13:
        handleQuitMenu();
        break;

      case 14:
        handleScoreCard();
        break;

      case 15:
        handleScoreCard();
        break;

      case 16:
        handleOutOfMemory(keys);
        break;

      case 17:
        handleLockedNotice(keys);
        break;

      case 18:
        handleCourseSelect();
        break;
    }

    // The bob frame advances once per call in every state, which moves the prompt in
    // drawBackButton.
    powerMeter.advanceBob();
  }

  // burst of particle sprites from the ball; a splash when waterHit is set
  public final void launchParticles(boolean waterHit) {
    FixedPoint velX = new FixedPoint();
    FixedPoint velY = new FixedPoint();

    // Eight speed factors; a random index 0..7 picks one for each component that is scaled.
    long[] particleSpeeds = {0x34B, 0x37F, 0x32F, 0x3C6, 0x382, 0x3D6, 0x354, 0x3A3};

    // turn any trail sprites into falling ones first
    if (ball.perfectHit) {
      this.settleTrail();
    }

    // The bias is the negated horizontal ball speed clamped to -8..8. It is added to a random
    // angle 0..15 and an offset of 8 to pick the particle direction.
    int windBias = -ball.velX.toInt();

    if (windBias < -8) {
      windBias = -8;
    } else if (windBias > 8) {
      windBias = 8;
    }

    // All 15 shared sprites are visited: trail sprites of type 6 or 7 keep their state, and every
    // other sprite is overwritten.
    for (int i = 0; i < 15; i++) {
      BallEffects sprite = game.sprites[i];
      int angle = (int) (randomSeed & 0xF);
      randomSeed = Course.shiftRandom(randomSeed);

      // get the particle direction
      velX.set(BallPhysics.cosFixed(angle + windBias + 8));
      velY.set(BallPhysics.sinFixed(angle + windBias + 8));

      // splash: only the vertical speed is scaled
      if (waterHit) {
        int speedIndex = (int) (randomSeed & 0x7L);
        velY.multiply(new FixedPoint(particleSpeeds[speedIndex]));

      } else {
        // work out a different speed for each direction component
        velX.multiply(new FixedPoint(particleSpeeds[(int) (randomSeed & 0x7L)] >> 1));
        randomSeed = Course.shiftRandom(randomSeed);
        velY.multiply(new FixedPoint(particleSpeeds[(int) (randomSeed & 0x7L)] >> 1));
      }

      randomSeed = Course.shiftRandom(randomSeed);

      // Sprites that are trail or falling trail are skipped, so settleTrail's work survives the
      // burst.
      if (sprite.type != 6 && sprite.type != 7) {
        // pick a random particle kind for each sprite
        switch ((int) randomSeed & 0x3) {
          // Values 1 and 2 share the middle kind, so it is chosen twice as often as the others.
          // Water uses kinds 0 to 2 and ground uses kinds 3 to 5.
          case 0:
            sprite.setState(waterHit ? 0 : 3, ball.posX, ball.posY, velX, velY);
            break;

          case 1:
          case 2:
            sprite.setState(waterHit ? 1 : 4, ball.posX, ball.posY, velX, velY);
            break;

          case 3:
            sprite.setState(waterHit ? 2 : 5, ball.posX, ball.posY, velX, velY);
            break;
        }
      }

      // The seed advances several times per sprite, so each sprite reads fresh bits.
      randomSeed = Course.shiftRandom(randomSeed);
    }
  }

  // turn trail sprites into falling sprites
  private void settleTrail() {
    BallEffects sprite;

    for (int i = 0; i < 15; i++) {
      sprite = game.sprites[i];

      // Type 6 trail sprites become type 7, with zero horizontal and -2 vertical whole speed.
      if (sprite.type == 6) {
        sprite.type = 7;
        sprite.velX.setWhole(0L);
        sprite.velY.setWhole(-2L);
      }
    }
  }

  // calculate horizontal and vertical distance in feet and yards from ball to hole
  public final void updateDistances() {
    // Example: a hole 40 units away gives yards 40/16 = 2 and distanceFeet (40 % 16)/8 = 1, shown
    // as "2yds 1ft".
    int distance = game.course.holeX - ball.posX.toInt();
    if (distance < 0) {
      distance = -distance;
    }

    distanceFeet = (distance % 16) / 8;

    yards = distance / 16;

    // golferY is the ball's y + 2, so this is ball y + 4 − hole y. y grows downward, so a
    // positive value means the ball sits below the hole and the shot plays up.
    distance = (golferY - game.course.holeY) + 2;

    if (distance < 0) {
      elevationUp = false;
      distance = -distance;
    } else {
      elevationUp = true;
    }

    // The height uses the same split, so a 24-unit climb reads "1yd 1ft".
    heightDiffYards = distance / 16;
    heightDiffFeet = (distance % 16) / 8;
  }

  // update the golfer position next to the ball
  public final void updateGolferPosition() {
    golferX = ball.posX.toInt() - 2;
    golferY = ball.posY.toInt() + 2;
  }

  private void scrollToPoint(int stopX, int stopY) {
    // Places the point at screen x anchorX and 19 below the vertical centre, then clamps. Setting
    // viewOnBall here is what lets fire start a swing.
    scrollX = stopX - anchorX;
    scrollY = (stopY - (game.screenHeight >> 1)) - 19;
    viewOnBall = true;
    clampScroll();
  }

  /**
   * Keeps the camera within 0..maxScrollX and 0..maxScrollY.
   */
  private void clampScroll() {
    if (scrollX < 0) {
      scrollX = 0;
    } else if (scrollX > maxScrollX) {
      scrollX = maxScrollX;
    }

    if (scrollY < 0) {
      scrollY = 0;
    } else if (scrollY > maxScrollY) {
      scrollY = maxScrollY;
    }
  }

  // scroll camera using d-pad, stop auto-tracking while held
  private void scrollByKeys(int keys) {
    // Moves 12 units per call on each axis; left wins over right and up wins over down when both
    // are held.
    if ((keys & 4) != 0) {
      scrollX -= 12; // d-pad left
      viewOnBall = false;
    } else if ((keys & 8) != 0) {
      scrollX += 12; // d-pad right
      viewOnBall = false;
    }

    if ((keys & 1) != 0) {
      scrollY -= 12; // d-pad up
      viewOnBall = false;
    } else if ((keys & 2) != 0) {
      scrollY += 12; // d-pad down
      viewOnBall = false;
    }

    clampScroll();
  }

  // transition to a new state and run enter effects
  public final void setState(int newState) {
    switch (newState) {
      case 0: // aiming mode
        // don't reset if a transition is active
        if (!transitioning) {
          // Meter, keys, cooldown 10 and the rest frame are reset before the golfer is turned to
          // face the hole.
          powerMeter.reset();
          game.keys = 0;
          cooldown = 10;
          golferFrame = 3;
          frameStep = -1;

          updateGolferPosition();

          // face the golfer towards the hole
          if (ball.posX.toInt() > game.course.holeX) {
            mirrored = true;
            anchorX = game.screenWidth - (game.screenWidth >> 2);

            // On an out-of-memory error the nested setState(16) has already stored state 16;
            // returning here stops the assignment at the end from overwriting it with 0.
            try {
              loadGolferImage(false);
            } catch (OutOfMemoryError e) {
              setState(16);
              return;
            }
          } else {
            mirrored = false;
            anchorX = game.screenWidth >> 2;

            try {
              loadGolferImage(true);
            } catch (OutOfMemoryError e) {
              setState(16);
              return;
            }
          }

          mirrorLatched = false;
          scrollToPoint(ball.posX.toInt(), ball.posY.toInt());
          // The result indexes lieNames, so terrainCode must return 0..5.
          lieIndex = game.course.terrainCode(ball.posX, ball.posY);

          aimingActive = true;

          if (!hasStarted) {
            ProgressStore.pullFromGame(game);
            hasStarted = true;
          }
        }
        break;

      case 1: // power meter running
        // First backswing frame, 3 to 2; cooldown 15 paces the later frames in handlePowerMeter.
        golferFrame--;
        cooldown = 15;
        hasStarted = false;
        scrollToPoint(ball.posX.toInt(), ball.posY.toInt());
        break;

      case 2: // downswing, limit the follow-through frame
        // The follow-through stops at frame 6 − golferFrame, never below 4. A backswing ending at
        // frame 0 gives 6; one ending at frame 2 gives 4.
        frameLimit = (7 - golferFrame) - 1;

        if (frameLimit < 4) {
          frameLimit = 4;
        }
        break;

      case 3: // launching ball
        boolean perfectHit = false;
        // An integer meter position of exactly 98 counts as a perfect hit.
        FixedPoint swing = new FixedPoint(powerMeter.meterPos);
        int baseAngle = clubAngles[clubIndex];

        if (swing.toInt() == 98) {
          perfectHit = true;
        }

        // Example: club 0 has angle 5, so a swing of 6 gives 2, and a swing of 14 gives -2, which
        // is clamped to 1. The sign is flipped for a left-facing shot.
        int angle = baseAngle - (powerMeter.swing >> 1);

        if (angle < 1) {
          angle = 1;
        } else if (angle > 30) {
          angle = 30;
        }

        // The launch speed is the meter value scaled by two fixed factors and then by the club's
        // power.
        swing.multiply(new FixedPoint(0xC6L));
        swing.multiply(new FixedPoint(0x119L));
        swing.multiply(new FixedPoint(clubPowers[clubIndex]));

        ball.strike(!mirrored ? angle : -angle, swing, perfectHit);
        // Wind becomes the ball's horizontal acceleration, and the lie's terrain factor then
        // scales both speed components.
        ball.accelX.set(game.wind.getWind());

        FixedPoint terrain =
            new FixedPoint(
                game.course.terrainEffect(ball.posX, ball.posY, this));

        ball.velX.multiply(terrain);
        ball.velY.multiply(terrain);

        // The shot is counted at launch. Cooldown 30 is the settle delay that handleBallFlight
        // counts down, and ballIndex restarts the trail ring.
        shotCount++;
        cooldown = 30;
        ballIndex = 0;
        game.keys = 0;

        // For the sound, a perfect hit takes priority over a miss hit.
        if (perfectHit) {
          SoundManager.playBallHitPerfect();
        } else if (powerMeter.stopped) {
          SoundManager.playMissThird();
        } else {
          SoundManager.playBallHit();
        }

        break;

      case 5: // hole complete, calculate score
        game.keys = 0;
        // Example: a hole in one starts at 1, the launch makes it 2, and this step gives 1 stroke.
        shotCount--;
        scoreOffset += (shotCount - game.course.par);

        // Under par starts the band animation at one eighth down with a strong acceleration. Par
        // or over drops the text from just above the screen with a weaker one. menuIndex 0
        // restarts the band lines.
        if (shotCount < game.course.par) {
          messageY.setWhole((game.screenHeight >> 3));
          messageVelocity.setWhole(0L);
          messageAccel.set(new FixedPoint(0x200L));
          menuIndex = 0;
        } else {
          messageY.setWhole(-GolfCanvas.largeFont.getHeight());
          messageVelocity.setWhole(0L);
          messageAccel.set(new FixedPoint(0x40L));
        }
        break;

      case 7: // main menu
        // resetMenu acts only when leaving a gameplay state below 7.
        resetMenu();

        hudText.delete(0, hudText.length());

        menuLabels[0].delete(0, menuLabels[0].length());
        menuLabels[1].delete(0, menuLabels[1].length());
        menuLabels[2].delete(0, menuLabels[2].length());
        menuLabels[3].delete(0, menuLabels[3].length());
        menuLabels[4].delete(0, menuLabels[4].length());

        menuLabels[0].insert(0, "Play");
        menuLabels[1].insert(0, "Sound is ");
        menuLabels[1].append(SoundManager.isEnabled() ? "ON" : "OFF");
        menuLabels[2].insert(0, "Help");
        menuLabels[3].insert(0, "About");
        menuLabels[4].insert(0, "Quit");

        menuCount = 5;

        // The five items start two small lines above the centre.
        menuTop = (game.screenHeight >> 1) - (GolfCanvas.smallFont.getHeight() << 1);
        menuIndex = 0;

        // Latched so that a key still held while entering the menu does not select an item at
        // once.
        keyLatched = true;
        break;

      case 8:
      case 9:
      case 10:
        resetMenu();

        // Page index 0, 1 or 2, taken from the state number.
        credits = new CreditsScreen((byte) (newState - 8), game);
        game.keys = 0;
        break;

      case 11: // level select menu
        hudText.delete(0, hudText.length());
        hudText.insert(0, "SELECT LEVEL");

        menuLabels[0].delete(0, menuLabels[0].length());
        menuLabels[1].delete(0, menuLabels[1].length());
        menuLabels[2].delete(0, menuLabels[2].length());
        menuLabels[3].delete(0, menuLabels[3].length());
        menuLabels[4].delete(0, menuLabels[4].length());

        menuLabels[0].insert(0, "Continue");
        menuLabels[1].insert(0, "Easy");
        menuLabels[2].insert(0, "Medium");
        menuLabels[3].insert(0, "Hard");
        menuLabels[4].insert(0, "Extreme");

        // Extreme is counted only once unlocked; until then up and down wrap over four rows.
        menuCount = (byte) (ProgressStore.isExtremeUnlocked() ? 5 : 4);

        menuTop = (game.screenHeight >> 1) - (GolfCanvas.smallFont.getHeight() << 1);
        // Without a saved game the cursor starts on Easy.
        menuIndex = !ProgressStore.hasSavedGame() ? 1 : 0;

        keyLatched = true;
        break;

      case 12: // in-game resume menu
        resetMenu();
        hudText.delete(0, hudText.length());

        menuLabels[0].delete(0, menuLabels[0].length());
        menuLabels[1].delete(0, menuLabels[1].length());
        menuLabels[2].delete(0, menuLabels[2].length());

        menuLabels[0].insert(0, "Resume");
        menuLabels[1].insert(0, "Sound is ");
        menuLabels[1].append(SoundManager.isEnabled() ? "ON" : "OFF");
        menuLabels[2].insert(0, "Quit");

        menuCount = 3;

        menuTop = (game.screenHeight >> 1) - GolfCanvas.smallFont.getHeight();
        menuIndex = 0;

        keyLatched = true;
        break;

      case 13: // quit confirmation
        hudText.delete(0, hudText.length());
        hudText.insert(0, "QUIT GAME?");
        menuLabels[0].delete(0, menuLabels[0].length());
        menuLabels[1].delete(0, menuLabels[1].length());
        menuLabels[0].insert(0, "Yes");
        menuLabels[1].insert(0, "No");

        menuCount = 2;

        menuTop = game.screenHeight >> 1;
        // The cursor starts on No.
        menuIndex = 1;
        keyLatched = true;
        break;

      case 14: // score card after a hole
      case 15: // score card after the last hole
        resetMenu();
        keyLatched = true;
        break;

      case 16: // panic, out of memory
        resetMenu();
        // A collection is requested before the notice is shown.
        System.gc();

        keyLatched = true;

        menuLabels[0].delete(0, menuLabels[0].length());
        menuLabels[1].delete(0, menuLabels[1].length());
        menuLabels[2].delete(0, menuLabels[2].length());

        menuLabels[0].insert(0, "Out of Memory");
        menuLabels[1].insert(0, "Please Restart");
        menuLabels[2].insert(0, "The Game");
        break;

      case 17: // locked level
        resetMenu();
        game.keys = 0;
        break;

      case 18: // course select
        resetMenu();
        menuIndex = 0;
        keyLatched = true;
        // Positions the slot list and clears the message timer, which handleCourseSelect requires
        // to be 0 before it accepts a slot change.
        game.course.scrollY = (game.screenHeight >> 1) - 12;
        game.course.messageTimer = 0;
        break;
    }

    // Recorded last, so any nested setState call in the cases above stores its own previousState
    // and state first.
    previousState = state;
    state = newState;
  }

  /**
   * When faceRight is true, GolferRight.png is loaded; when false, GolferLeft.png. The old image is
   * dropped and a collection requested before loading, so it can be freed before the new one is
   * created. rightImageLoaded skips the load when the wanted image is already present. An
   * OutOfMemoryError passes to the callers, which switch to state 16.
   */
  private void loadGolferImage(boolean faceRight) {
    if (faceRight && !rightImageLoaded) {
      try {
        golferImage = null;
        System.gc();
        golferImage = Image.createImage("/GolferRight.png");
        rightImageLoaded = true;
      } catch (IOException e) {
        return;
      }
    } else if (!faceRight && rightImageLoaded) {
      try {
        golferImage = null;
        System.gc();
        golferImage = Image.createImage("/GolferLeft.png");
        rightImageLoaded = false;
      } catch (IOException e) {
        return;
      }
    }
  }

  private void resetMenu() {
    // reset the animation values when coming from gameplay
    if (state < 7) {
      // Idle animation: the frame steps down from rest after a short delay, and the camera drifts
      // left and down at 1 unit per call.
      golferFrame = 3;
      frameStep = -1;
      cooldown = 3;
      scrollVelX = -1;
      scrollVelY = 1;
    }
  }

  // -- state handlers --

  private void handleTextPage(int keys) {
    // The backdrop keeps drifting while a page is shown.
    updateScrollMotion();

    // scroll the credits
    if (credits.scroll(
        (keys & 1) != 0, (keys & 2) != 0, (keys & (~GolfPlayScreen.actionMask | 8)) != 0)) {
      // scroll returns true when the page is finished; the page object is dropped before leaving.
      credits = null;

      // After the last hole in mode 2 with a qualifying total, a transition and a turn are flagged
      // and the canvas seed advances before the main menu is entered.
      if (game.holeNumber == 18 && ShotInput.isQualified() && game.mode == 2) {
        transitioning = true;
        transitionFrames = 10;
        game.turnPending = true;
        GolfCanvas.seed = Course.shiftRandom(GolfCanvas.seed);
      }

      setState(7);
    }
  }

  private void handleLockedNotice(int keys) {
    updateScrollMotion();

    // leave the locked notice and return to level menu
    if ((keys & ~GolfPlayScreen.actionMask) != 0) {
      // Any non-direction key returns to level select.
      setState(11);
    }
  }

  private void handleOutOfMemory(int keys) {
    updateScrollMotion();

    if (keys != 0) {
      if (keyLatched) {
        return;  // key still held from last press
      }

      // any non-direction key leaves the game
      if ((keys & ~GolfPlayScreen.actionMask) != 0) {
        game.midlet.quit();
      }
    } else {
      keyLatched = false;  // key released, allow next press
    }
  }

  // aiming: scroll the view, flip direction, pick a club or start the swing
  private void handleAiming(int keys) {
    // While a transition runs, this handler only counts down and ignores keys.
    if (transitionFrames > 0) {
      transitionFrames--;

      if (transitionFrames == 0) {
        transitioning = false;
      }

      return;
    }

    if (keys != 0) {
      if (aimingActive) {
        // any non-direction key closes the shot info
        if ((keys & ~GolfPlayScreen.actionMask) != 0) {
          aimingActive = false;
          game.keys = 0;
        }
      } else {
        scrollByKeys(keys);

        // The flip key reverses facing once per press; facing also decides the sign of the launch
        // angle in setState(3).
        if (!mirrorLatched && (keys & 0x40) != 0) {
          mirrored = !mirrored;
          mirrorLatched = true;

          if (mirrored) {
            anchorX = game.screenWidth - (game.screenWidth >> 2);
          } else {
            anchorX = game.screenWidth >> 2;
          }

          scrollToPoint(ball.posX.toInt(), ball.posY.toInt());

          try {
            loadGolferImage(!mirrored);
          } catch (OutOfMemoryError e) {
            setState(16);
            return;
          }
        }

        // Only fire on its own starts the swing. If the view is not on the ball, the first press
        // moves the view back to the ball instead.
        if (keys == 16) {
          game.keys = 0;

          // start the swing only while the view is on the ball
          if (viewOnBall) {
            setState(1);
          } else {
            scrollToPoint(ball.posX.toInt(), ball.posY.toInt());
          }
        } else if ((keys & 0x80) != 0) {
          setState(12);
        } else if ((keys & 0x100) != 0) {
          // look at the hole
          scrollX = game.course.holeX - (game.screenWidth >> 1);
          scrollY = game.course.holeY - (game.screenHeight >> 1);
          viewOnBall = false;
          clampScroll();
        }

        // Holding the club key cycles clubIndex about every six calls. Setting cooldown to 40 and
        // counting down once per call means the key acts again once cooldown is below 35. clubIndex
        // wraps 2 → 0 to match the three club entries.
        if (cooldown < 35 && (keys & 0x20) != 0) {
          cooldown = 40;

          if (++clubIndex == 3) {
            clubIndex = 0;
          }
        }
      }
    } else {
      mirrorLatched = false;
    }

    // Counted down on every call, including calls with no key held.
    if (cooldown > 0) {
      cooldown--;
    }
  }

  // power meter: fire stops it, backswing frames follow the meter
  private void handlePowerMeter(int keys) {
    boolean firePressed;

    // Fire is passed to the meter, which returns true when the swing is set; the downswing then
    // begins.
    if (firePressed = (keys & 0x10) != 0) {
      game.keys = 0;
    }

    if (powerMeter.update(firePressed)) {
      setState(2);
    } else {
      aimingActive = false;
    }

    // Backswing pacing: after cooldown is set to 15, a frame is taken every 16 calls while the
    // meter is in phase 1, stopping at frame 0.
    if (cooldown == 0) {
      if (golferFrame > 0 && powerMeter.phase == 1) {
        golferFrame--;
      }

      cooldown = 15;
      return;
    }

    cooldown--;
  }

  // downswing: one golfer frame per call
  private void advanceDownswing() {
    // Example: a backswing that ended at frame 0 takes three calls to reach 3 and launch.
    golferFrame++;

    if (golferFrame >= 3) {
      setState(3);
    }
  }

  /**
   * Runs one flight step per call. It advances the follow-through, then either moves the ball or,
   * once the ball has settled, waits, handles a water drop and chooses between putting and the
   * next aim.
   */
  private void handleBallFlight() {
    // advance the follow-through frame up to its limit
    if (golferFrame < frameLimit) {
      golferFrame++;

      // make sure we don't go too far up
      if (golferFrame > frameLimit) {
        golferFrame = frameLimit;
      }
    }

    // keep the power meter animating
    powerMeter.update(false);

    // check if ball is settled
    if (ball.settled) {
      // Settle wait counted from the 30 set at launch: normal shots lose 3 per call (10 calls) and
      // miss hits lose 1 per call (30 calls).
      if (cooldown > 0) {
        // in water or in a bunker, wait until all particle sprites are gone
        if (!ball.sunk && !ball.inBunker) {
          // count down faster unless the shot was a miss hit
          if (!powerMeter.stopped) {
            cooldown -= 2;
          }

          cooldown--;
        } else {
          // After a splash or a bunker landing, the wait equals the number of live particle sprites
          // (type -1 is free). It ends once every sprite has finished.
          cooldown = 0;

          for (int i = 0; i < 15; i++) {
            // find how many sprites are active
            if (game.sprites[i].type != -1) {
              cooldown++;
            }
          }
        }

        if (cooldown < 0) {
          cooldown = 0;
        }

        return;
      }

      // in water or after a miss hit, wait for the fire key
      if ((ball.sunk || powerMeter.stopped)
          && (game.keys & 0x10) == 0) {
        return;
      }

      // drop ball out of the water
      if (ball.sunk) {
        // base search on old position
        final int dropX = game.course.findSafeX(ball.posX.toInt(), golferX);

        // The drop costs a stroke, matching the "Drop Shot (+1)" message.
        ball.launch(dropX, game.course.findColumnTop(dropX));
        shotCount++;
      }

      // update hole information
      updateDistances();

      // height of the ball relative to the hole
      int elevation = ball.posY.toInt() - game.course.holeY;

      // if close enough to the hole, move on to the putt!
      if (elevation >= -16 && elevation <= -3 && yards < 3) {
        // Putting starts when the ball is 3 to 16 units above the hole's y and less than 3 yards
        // away horizontally; otherwise the next shot is aimed normally.
        game.keys = 0;
        golferFrame = 3;
        frameStep = -1;

        updateGolferPosition();

        if (ball.posX.toInt() > game.course.holeX) {
          mirrored = true;
          anchorX = game.screenWidth - (game.screenWidth >> 2);

          try {
            loadGolferImage(false);
          } catch (OutOfMemoryError e) {
            setState(16);
            return;
          }
        } else {
          mirrored = false;
          anchorX = game.screenWidth >> 2;

          try {
            loadGolferImage(true);
          } catch (OutOfMemoryError e) {
            setState(16);
            return;
          }
        }

        scrollToPoint(ball.posX.toInt(), ball.posY.toInt());

        cooldown = 7;
        previousState = state;
        // state is assigned directly, not through setState, so the aiming enter effects (power
        // meter reset, cooldown 10, frame reset) do not run. The cooldown 7 and frameStep -1 set
        // above start the putting backswing.
        state = 4;
        // The ball is locked and its motion reset before the putt; handlePutt sets its speed at
        // contact.
        ball.locked = true;
        ball.inBunker = false;
        ball.reset();
      } else {
        setState(0);
      }
    } else {
      // update ball physics
      ball.update(game.wind);

      // leave a trail of sprites behind the ball
      if (ball.perfectHit) {
        // Copies leave the ball's own position and speed untouched while the trail positions are
        // stepped back.
        final FixedPoint dupX = new FixedPoint(ball.posX);
        final FixedPoint dupY = new FixedPoint(ball.posY);
        final FixedPoint dupVX = new FixedPoint(ball.velX);
        final FixedPoint dupVY = new FixedPoint(ball.velY);

        // a third of the velocity as trail spacing
        dupVX.multiply(new FixedPoint(0x55L));
        dupVY.multiply(new FixedPoint(0x55L));

        // Three type-6 sprites per call: one at the ball, then one and two spacing steps behind
        // it, each taking the next ring slot.
        game.sprites[ballIndex].setState(6, dupX, dupY,
            new FixedPoint(0L), new FixedPoint(0L));

        ballIndex++;

        if (ballIndex == 15) {
          ballIndex = 0;
        }

        BallEffects sprite = game.sprites[ballIndex];

        dupX.subtract(dupVX);
        dupY.subtract(dupVY);

        sprite.setState(6, dupX, dupY, new FixedPoint(0L), new FixedPoint(0L));

        ballIndex++;

        if (ballIndex == 15) {
          ballIndex = 0;
        }

        sprite = game.sprites[ballIndex];

        dupX.subtract(dupVX);
        dupY.subtract(dupVY);

        sprite.setState(6, dupX, dupY, new FixedPoint(0L), new FixedPoint(0L));

        ballIndex++;

        if (ballIndex == 15) {
          ballIndex = 0;
        }
      }

      // ball dropped into the hole or landed in water
      if (game.course.updateBallPhysics(ball)) {
        if (!ball.holed) {
          // When updateBallPhysics returns true for a ball not holed, the ball landed in water. It
          // is parked at y 299 and a splash burst fires; otherwise the ball is in the hole.
          ball.sunk = true;
          ball.settled = true;
          // Parked at y 299; the camera is not moved for a sunk ball.
          ball.posY.setWhole(299);
          launchParticles(true);
          SoundManager.playMissSecond();
        } else {
          settleTrail();
          SoundManager.playInHole();
          setState(5);
        }
      }

      if (!ball.sunk) {
        // A bunker landing snaps the ball to the column top and sends up a ground burst.
        if (ball.inBunker) {
          ball.posY.setWhole(game.course.findColumnTop(ball.posX.toInt()));
          launchParticles(false);
          SoundManager.playMiss();
        }

        // update camera position
        scrollToPoint(ball.posX.toInt(), ball.posY.toInt());
      }
    }
  }

  /**
   * Putt stroke, driven by the frameStep and cooldown values set in handleBallFlight.
   */
  private void handlePutt() {
    // putting stroke animation
    if (frameStep < 0) {
      // backswing
      if (cooldown == 0) {
        // Backswing from frame 3 down to 1, one frame every 8 calls; reaching 1 turns the stroke
        // forward.
        if (golferFrame > 1) {
          golferFrame--;
        } else {
          frameStep = 1;
        }

        cooldown = 7;
      } else {
        cooldown--;
      }
    } else if (frameStep > 0) {
      // swing!
      if (cooldown == 0) {
        if (golferFrame == 3) {
          // Contact at frame 3: the whole-unit speed depends on the distance to the hole, e.g. 20
          // units gives 3 and 45 or more gives 7. The speed is negated when facing left.
          int distance = ball.posX.toInt() - game.course.holeX;

          if (distance < 0) {
            distance = -distance;
          }

          if (distance < 5) {
            ball.velX.setWhole(1L);
          } else if (distance < 15) {
            ball.velX.setWhole(2L);
          } else if (distance < 25) {
            ball.velX.setWhole(3L);
          } else if (distance < 35) {
            ball.velX.setWhole(4L);
          } else if (distance < 45) {
            ball.velX.setWhole(5L);
          } else {
            ball.velX.setWhole(7L);
          }

          if (mirrored) {
            ball.velX.makeNegative();
          }

          golferFrame++;
          cooldown = 7;
          // Counts the putt.
          shotCount++;
        } else if (golferFrame < 4) {
          golferFrame++;
          cooldown = 7;
        } else {
          // After frame 4 the animation stops, but the ball keeps moving below.
          frameStep = 0;
        }
      } else {
        cooldown--;
      }
    }

    // move the ball once the stroke has started
    if (frameStep >= 0) {
      // Ball physics and the camera run from the start of the forward swing onward. Only holing
      // the ball leaves this state here.
      ball.update(game.wind);

      // update camera position

      scrollToPoint(ball.posX.toInt(), ball.posY.toInt());

      // ball dropped into the hole
      if (game.course.updateBallPhysics(ball)) {
        if (ball.holed) {
          SoundManager.playInHole();
          setState(5);
        }
      }
    }
  }

  /**
   * Waits for fire on the result screen while animating the message according to the sign of the
   * score.
   */
  private void updateResult() {
    // calculate score offset from par
    int diff = shotCount - game.course.par;

    // Fire records the hole at index holeNumber - 1 and moves to a score card: the final card
    // after hole 18, the hole card otherwise.
    if ((game.keys & 0x10) != 0) {
      game.scoreCard.recordHole(this, game.holeNumber - 1);

      // Hole 18 is the last; recordHole was passed holeNumber − 1 as the hole index.
      if (game.holeNumber == 18) {
        if (ShotInput.isQualified()) {
          SoundManager.playWinJingle();
        }

        setState(15);

        // The total is recorded for the current mode, and newBest keeps the result.
        ShotInput.newBest =
            ProgressStore.recordScore(game.mode, ShotInput.getTotal());

        // pullFromGame reads holeNumber as 19 here; it is set back to 18 afterwards.
        game.holeNumber++;

        // save progress
        ProgressStore.pullFromGame(game);

        game.holeNumber = 18;
      } else {
        setState(14);
      }
    } else {
      cooldown--;
    }

    // update animating text
    if (diff < 0) {
      // Under par: the band half-height grows until it passes the large font height. The
      // acceleration then flips and is scaled down, shrinking the band until it is under half the
      // font height plus 8, where it stops.
      messageVelocity.add(messageAccel);

      if (messageAccel.isNegative()) {
        if (messageVelocity.toInt() < (GolfCanvas.largeFont.getHeight() >> 1) + 8) {
          messageAccel.setWhole(0L);
        }
      } else {
        if (messageVelocity.toInt() > GolfCanvas.largeFont.getHeight()) {
          messageAccel.negate();
          messageAccel.multiply(new FixedPoint(0x80L));
        }
      }
    } else if (diff > 0) {
      // Over par: the text falls from above. Each time it passes one eighth down it bounces with
      // its speed scaled down, and it stops once the speed is at or below 0x100 raw.
      messageY.add(messageVelocity);

      if (messageY.toInt() > (game.screenHeight >> 3)) {
        if (!messageVelocity.isNegative()) {
          messageVelocity.multiply(new FixedPoint(0xB0L));

          if (messageVelocity.getRaw() <= 0x100L) {
            messageVelocity.setWhole(0L);
            messageAccel.setWhole(0L);
          }
        }

        messageVelocity.makeNegative();
      } else {
        messageVelocity.add(messageAccel);
      }
    } else {
      // Par: the text falls and stops at one eighth down.
      messageY.add(messageVelocity);

      if (messageY.toInt() < (game.screenHeight >> 3)) {
        messageVelocity.add(messageAccel);
      } else {
        messageVelocity.setWhole(0L);
      }
    }
  }

  private void updateScrollMotion() {
    // The camera bounces between 0 and the scroll limits on each axis, moving 1 unit per call.
    scrollX += scrollVelX;

    if (scrollX <= 0) {
      scrollX = 0;
      scrollVelX = 1;
    } else if (scrollX >= maxScrollX) {
      scrollX = maxScrollX;
      scrollVelX = -1;
    }

    scrollY += scrollVelY;

    if (scrollY <= 0) {
      scrollY = 0;
      scrollVelY = 1;
    } else if (scrollY >= maxScrollY) {
      scrollY = maxScrollY;
      scrollVelY = -1;
    }

    // The golfer frame ping-pongs over 0..6. It pauses 30 calls at 6 and 20 at 0, waits 3 calls
    // per step going down, and does not wait going up. frameStep must stay ±1, or the exact checks
    // for 0 and 6 are skipped.
    if (cooldown == 0) {
      golferFrame += frameStep;

      if (golferFrame == 6) {
        frameStep = -1;
        cooldown = 30;
      } else if (golferFrame == 0) {
        frameStep = 1;
        cooldown = 20;
      } else {
        cooldown = frameStep > 0 ? 0 : 3;
      }
    } else {
      cooldown--;
    }
  }

  private void handleMainMenu() {
    switch (readMenuInput()) {
      case 0: // play game
        setState(11);
        break;

      case 1: // toggle audio
        // The label is rebuilt in place, so the menu shows the new setting without re-entering the
        // state.
        SoundManager.toggle();
        menuLabels[1].delete(0, menuLabels[1].length());
        menuLabels[1].insert(0, "Sound is ");
        menuLabels[1].append(SoundManager.isEnabled() ? "ON" : "OFF");
        break;

      case 2: // help
        setState(8);
        break;

      case 3: // credits
        setState(9);
        break;

      case 4: // quit
        setState(13);
    }
  }

  // level select menu - start game at selected difficulty
  private void handleLevelMenu() {
    switch (readMenuInput()) {
      case -1:
        setState(7);
        break;

      case 0:
        // Continue acts only when there is a saved game; resumeGame restores it, and a reset and a
        // turn are flagged.
        if (ProgressStore.hasSavedGame()) {
          transitioning = true;
          transitionFrames = 10;
          game.turnPending = true;
          game.resetPending = true;
          ProgressStore.resumeGame(game);
        }
        break;

      case 1:
      case 2:
      case 3:
        // A locked Medium or Hard row shows the locked notice.
        if ((menuIndex == 2 && !ProgressStore.isMediumUnlocked())
            || menuIndex == 3 && !ProgressStore.isHardUnlocked()) {
          setState(17);
        } else {
          // Rows 1 to 3 map to modes 0 to 2. The game starts from hole 0 with a zero score offset
          // and a new score card.
          game.mode = menuIndex - 1;
          transitioning = true;
          transitionFrames = 10;
          scoreOffset = 0;
          game.holeNumber = 0;
          game.turnPending = true;
          game.resetPending = false;

          switch (game.mode) {
            case 0:
              game.scoreCard.setup(GolfCanvas.smallFont, game.screenWidth, 4);
              break;

            case 1:
              game.scoreCard.setup(GolfCanvas.smallFont, game.screenWidth, 2);
              break;

            case 2:
              game.scoreCard.setup(GolfCanvas.smallFont, game.screenWidth, 0);
              break;
          }
        }
        break;

      case 4:
        if (!ProgressStore.isExtremeUnlocked()) {
          setState(17);
        } else {
          setState(18);
        }
    }
  }

  private void handleResumeMenu() {
    switch (readMenuInput()) {
      case -1:
      // Back and Resume both return to aiming; setState(0) runs its enter effects again unless a
      // transition is active.
      case 0:
        setState(0);
        break;

      case 1:
        SoundManager.toggle();
        menuLabels[1].delete(0, menuLabels[1].length());
        menuLabels[1].insert(0, "Sound is ");
        menuLabels[1].append(SoundManager.isEnabled() ? "ON" : "OFF");
        break;

      case 2:
        setState(13);
    }
  }

  private void handleQuitMenu() {
    switch (readMenuInput()) {
      case -1:
      case 1:
        // No or back returns to the state that opened the quit prompt.
        setState(previousState);
        break;

      case 0:
        if (previousState == 7) {
          // quit the application from the main menu
          game.midlet.quit();
        } else {
          // Quitting a game reloads the course and returns to the main menu through resetShot.
          game.course.loadCourse(-1, 0);
          resetShot();
        }
    }
  }

  /**
   * Shared menu input: moves menuIndex once per press and returns the chosen item, -1 for back, or
   * a value that selects nothing.
   */
  private int readMenuInput() {
    int keys = game.keys;
    // The default return is menuCount + 10, above any item index, so the callers' switches ignore
    // it; for example, 15 in the main menu.
    int selection = menuCount + 10;
    updateScrollMotion();

    if (keys != 0) {
      if (!keyLatched) {
        keyLatched = true;

        // Up and down wrap: up from item 0 goes to menuCount - 1.
        if ((keys & 1) != 0) {
          if (--menuIndex < 0) {
            menuIndex = menuCount - 1;
          }
        } else if ((keys & 2) != 0) {
          if (++menuIndex >= menuCount) {
            menuIndex = 0;
          }
        } else if ((keys & (1 << 7)) != 0) {
          // The back key returns -1 at once; fire or key 0x20 returns the highlighted item.
          return -1;
        } else if ((keys & (16 | 32)) != 0) {
          selection = menuIndex;
        }
      }
    } else {
      keyLatched = false;
    }

    return selection;
  }

  // score card between holes
  private void handleScoreCard() {
    int keys = game.keys;
    updateScrollMotion();
    // Any transition still active is cancelled while a card is shown.
    transitioning = false;
    transitionFrames = 0;

    if (keys != 0) {
      if (keyLatched) {
        return;
      }

      if ((keys & 1) != 0) {
        game.scoreCard.scrollUp();
      } else if ((keys & 2) != 0) {
        game.scoreCard.scrollDown();
      } else if ((keys & (16 | 32 | (1 << 7) | (1 << 5))) != 0) {
        // After the last hole in mode 2 with a qualifying total, a text page follows. Otherwise
        // the next hole starts by flagging a transition and a turn and advancing the canvas seed.
        if (game.holeNumber == 18 && ShotInput.isQualified()
            && game.mode == 2) {
          setState(10);
        } else {
          // advance to next hole
          transitioning = true;
          transitionFrames = 10;
          game.turnPending = true;
          GolfCanvas.seed = Course.shiftRandom(GolfCanvas.seed);
        }
      }

      keyLatched = true;
    } else {
      keyLatched = false;
    }
  }

  // custom course setup - pick a slot and adjust its value
  private void handleCourseSelect() {
    int keys = game.keys;
    updateScrollMotion();

    if (keys != 0) {
      if (keyLatched) {
        return;  // key still held from last press
      }

      // move between slots or change the selected value
      if (game.course.messageTimer == 0) {
        if ((keys & 1) != 0) {
          // Slots run 0..7. A move sets a scroll speed of 8 (up) or -8 (down) and a timer of 6,
          // and no further slot change is taken until the timer is back at 0.
          if (menuIndex > 0) {
            game.course.scrollSpeed = 8;
            game.course.messageTimer = 6;
            menuIndex--;
            keyLatched = true;
          }
        } else if ((keys & 2) != 0) {
          if (menuIndex < 7) {
            game.course.scrollSpeed = -8;
            game.course.messageTimer = 6;
            menuIndex++;
            keyLatched = true;
          }
        } else if ((keys & 4) != 0) {
          // Left and right change the slot's value, kept between 0 and the slot's maximum.
          if (Course.barValues[menuIndex] > 0) {
            Course.barValues[
            menuIndex]--;
            keyLatched = true;
          }
        } else if ((keys & 8) != 0) {
          if (Course.barValues[menuIndex]
              < Course.barMaxValues[menuIndex]) {
            Course.barValues[menuIndex]++;
            keyLatched = true;
          }
        }
      }

      // Back and start are checked even while the timer runs.
      if ((keys & (1 << 7)) != 0) {
        setState(11);
      } else if ((keys & (16 | 32)) != 0) {
        // Starts a game in mode 3 from hole 0 with a zero score offset.
        game.mode = 3;
        transitioning = true;
        transitionFrames = 10;
        scoreOffset = 0;
        game.holeNumber = 0;
        game.turnPending = true;
        game.resetPending = false;
        game.scoreCard.setup(GolfCanvas.smallFont, game.screenWidth, 1);
      }
    } else {
      keyLatched = false;  // key released, allow next press
    }
  }
}
