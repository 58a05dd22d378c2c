import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The score card of an 18-hole round: the par and strokes of every hole played, and the round's
 * total against par. The round is static, so isQualified and getTotal need no instance.
 */
public final class ShotInput {
    /**
     * Set by updateResult from ProgressStore.recordScore: true when the round set a new best.
     */
    public static boolean newBest;
    private static int total;
    private static int target;
    private static int holes;
    private static int scroll;
    /**
     * Par 0 marks a hole played before a Continue, whose strokes were not saved.
     */
    private static int[] pars = new int[18];
    private static int[] strokes = new int[18];
    private Font font;
    private int width;

    /**
     * Starts a new card. target is the most strokes over par at which the round qualifies.
     */
    public final void setup(Font font, int width, int target) {
        this.font = font;
        this.width = width;
        ShotInput.target = target;
        total = 0;
        holes = 0;
        scroll = 0;
        newBest = false;
    }

    public final void recordHole(GolfPlayScreen world, int hole) {
        pars[hole] = GolfPlayScreen.game.course.par;
        strokes[hole] = world.shotCount;
        total += strokes[hole] - pars[hole];
        holes = hole + 1;
        // The newest hole is brought into view.
        scroll = Math.max(0, holes - visibleRows(GolfPlayScreen.game.screenHeight));
    }

    public final void addHole(GolfPlayScreen world, int hole) {
        pars[hole] = 0;
        strokes[hole] = 0;
        holes = hole + 1;
    }

    public static final int getTotal() {
        return total;
    }

    public static final boolean isQualified() {
        return total <= target;
    }

    public final void scrollUp() {
        if (scroll > 0) {
            scroll--;
        }
    }

    public final void scrollDown() {
        if (scroll + visibleRows(GolfPlayScreen.game.screenHeight) < holes) {
            scroll++;
        }
    }

    public final void drawHoleCard(Graphics g, GolfCanvas game) {
        drawCard(g, game, "SCORE CARD");
    }

    public final void drawFinalCard(Graphics g, GolfCanvas game) {
        int y = drawCard(g, game, "FINAL SCORE");
        if (newBest) {
            GolfPlayScreen.drawSmallText(g, "NEW BEST!", -1, y + font.getHeight(), 0xFFFF00, 0x000000);
        }
    }

    private final int rowsTop() {
        return 8 + GolfCanvas.largeFont.getHeight() + font.getHeight();
    }

    private final int visibleRows(int screenHeight) {
        return (screenHeight - 3 * font.getHeight() - 14 - rowsTop()) / font.getHeight();
    }

    /**
     * Draws the panel, the title, the rows in view and the total; returns the total's y.
     */
    private final int drawCard(Graphics g, GolfCanvas game, String title) {
        int h = font.getHeight();
        int y = rowsTop();
        int rows = visibleRows(game.screenHeight);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        g.setColor(0x003000);
        g.fillRect(4, 4, width - 8, game.screenHeight - 8);
        GolfPlayScreen.drawLargeText(g, title, -1, 6, 0xFFFFFF, 0x000000);
        drawRow(g, "Hole", "Par", "Shots", y - h, 0xFFFF00);

        for (int i = scroll; i < holes && i < scroll + rows; i++) {
            drawRow(g, String.valueOf(i + 1), pars[i] == 0 ? "-" : String.valueOf(pars[i]),
                pars[i] == 0 ? "-" : String.valueOf(strokes[i]), y, 0xFFFFFF);
            y += h;
        }

        PowerMeter.drawArrows(g, width - 12, rowsTop(), rows * h - 10, scroll > 0, scroll + rows < holes, game.screenHeight);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        y = rowsTop() + rows * h + 2;
        GolfPlayScreen.drawSmallText(g, new StringBuffer().append("Total ").append(total > 0 ? "+" : "")
            .append(String.valueOf(total)).toString(), -1, y, 0xFFFFFF, 0x000000);
        return y;
    }

    private final void drawRow(Graphics g, String hole, String par, String shots, int y, int color) {
        GolfPlayScreen.drawSmallText(g, hole, (width >> 2) - (font.stringWidth(hole) >> 1), y, color, 0x000000);
        GolfPlayScreen.drawSmallText(g, par, (width >> 1) - (font.stringWidth(par) >> 1), y, color, 0x000000);
        GolfPlayScreen.drawSmallText(g, shots, width - (width >> 2) - (font.stringWidth(shots) >> 1), y, color, 0x000000);
    }
}
