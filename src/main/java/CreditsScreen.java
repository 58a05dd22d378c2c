/*
 * Shows one of three scrolling text pages chosen by mode: key help, credits, or a completion
 * message. The constructor picks the text and whether it scrolls by itself, and wrapText breaks it
 * into lines. scroll is called each frame to move scrollY, and drawText paints the visible lines
 * and records in atEnd whether the last line has appeared, which stops further downward scrolling.
 * Every field is static, so a new instance replaces the previous one's text and position.
 */
import javax.microedition.lcdui.Graphics;

public final class CreditsScreen {
    private static boolean autoScroll;
    private static boolean atEnd;
    private static GolfCanvas canvas;
    private static int lineCount;
    private static int scrollY;
    private static String[] lines;

    /**
     * A mode other than 0, 1 or 2 leaves the previous text, line count and scrollY in place and
     * only clears atEnd.
     */
    public CreditsScreen(byte mode, GolfCanvas cvs) {
        canvas = cvs;
        switch (mode) {
            case 0: {
                autoScroll = false;
                scrollY = 20;
                lines = wrapText("KEYS ***D-Pad or 2, 4, 6, 8 - View the Course **1 - Ingame Menu **3 - View the Green **5 - Take a Shot **7 - Change Clubs **9 - Change Shot Direction *** ");
                break;
            }
            case 1: {
                autoScroll = true;
                // Starting at the screen height puts the first line just below the bottom edge, so
                // the text rolls up into view.
                scrollY = canvas.screenHeight;
                lines = wrapText("EXTREME GOLF ***Developed By *NORTHFIELD STUDIO ***Producer *JAMIE CARTER ***Game Concept, Art & Coding *ROBIN HALE ***Additional Code *SAM PRICE ***Level Design *CASEY BROOK ****Copyright(c) 2005 *************************** ");
                break;
            }
            case 2: {
                autoScroll = false;
                scrollY = 20;
                lines = wrapText("WELL DONE!! ****You are champion of all 3 courses! **Now try EXTREME mode... *** ");
                break;
            }
        }
        atEnd = false;
    }

    /**
     * The result is always exitRequested; the scrolling is a side effect. Up adds half a line only
     * while scrollY is below one line height. With a 12-pixel font, scrollY 11 becomes 17 and then
     * stops.
     */
    public final boolean scroll(boolean up, boolean down, boolean exitRequested) {
        if (autoScroll) {
            if (!atEnd) {
                // atEnd comes from the previous drawText, so auto scrolling halts one frame after
                // the last line appears.
                scrollY--;
            }
        } else if (down && !atEnd) {
            scrollY -= GolfCanvas.smallFont.getHeight() >> 1;
        } else if (up && scrollY < GolfCanvas.smallFont.getHeight()) {
            scrollY += GolfCanvas.smallFont.getHeight() >> 1;
        }
        return exitRequested;
    }

    public final void drawText(Graphics g) {
        int y = scrollY;
        int i = 0;
        int clipY = 15;
        int clipH = canvas.screenHeight - 30;
        g.setClip(0, clipY, canvas.screenWidth, clipH);
        // Skips whole lines above the top. With scrollY -50 and a 12-pixel font, y goes -38, -26,
        // -14, -2, so four lines are skipped and drawing starts at -2.
        while (y < -GolfCanvas.smallFont.getHeight()) {
            y += GolfCanvas.smallFont.getHeight();
            i++;
        }

        while (y < canvas.screenHeight && i < lineCount) {
            GolfPlayScreen.drawSmallText(g, lines[i], -1, y, 0xFFFFFF, 0);
            y += GolfCanvas.smallFont.getHeight();
            i++;
        }

        // atEnd is true once the last line's top has risen above the screen height, which is lower
        // than the clip's bottom edge at screenHeight - 15.
        if (i == lineCount) {
            atEnd = true;
        } else {
            atEnd = false;
        }

        if (!autoScroll) {
            // The up arrow uses the same condition as the up branch of scroll, so it shows exactly
            // when up still moves the text.
            PowerMeter.drawArrows(g, canvas.screenWidth >> 1, 0, canvas.screenHeight, scrollY < GolfCanvas.smallFont.getHeight(), !atEnd, canvas.screenHeight);
        }
        GolfPlayScreen.drawBackButton(g);
    }

    /**
     * Splits on spaces and starts a new line at each '*'. A word is emitted only when a space
     * follows it, which is why every input ends with a space. n stars in a row leave n - 1 blank
     * lines: "KEYS ***D-Pad" yields "KEYS", "", "" and then a line starting "D-Pad".
     */
    private final String[] wrapText(String input) {
        int lineIndex = 1;
        int maxWidth = canvas.screenWidth - 32;
        int cursor = 0;
        int tokenStart = 0;
        String[] result;
        (result = new String[1])[0] = new String("");

        while (cursor < input.length()) {
            switch (input.charAt(cursor)) {
                case ' ': {
                    String token = input.substring(tokenStart, cursor);
                    tokenStart = ++cursor;
                    int currentWidth = GolfCanvas.smallFont.stringWidth(result[lineIndex - 1]);
                    int tokenWidth = GolfCanvas.smallFont.stringWidth(token);
                    // The joining space is not counted in this width test. A word wider than
                    // maxWidth on its own still goes onto a line by itself.
                    if (currentWidth + tokenWidth > maxWidth) {
                        result = appendLine(result, lineIndex);
                        System.gc();
                        result[lineIndex] = token;
                        lineIndex++;
                    } else {
                        String currentLine = result[lineIndex - 1];
                        // An empty line takes the word as it is, so no line starts with a space.
                        if (currentLine.length() == 0) {
                            result[lineIndex - 1] = token;
                        } else {
                            StringBuffer joined = new StringBuffer();
                            int lastIndex = lineIndex - 1;
                            result[lastIndex] = joined.append(result[lastIndex]).append(" ").append(token).toString();
                        }
                    }
                    continue;
                }
                case '*': {
                    result = appendLine(result, lineIndex);
                    System.gc();
                    lineIndex++;
                    tokenStart = ++cursor;
                    continue;
                }
                default: {
                    cursor++;
                    continue;
                }
            }
        }
        lineCount = lineIndex;
        return result;
    }

    /**
     * Copies the first size entries into an array one longer whose last entry is empty. Callers
     * pass size equal to source.length.
     */
    private final String[] appendLine(String[] source, int size) {
        String[] expanded = new String[size + 1];
        for (int i = 0; i < size; i++) {
            expanded[i] = new String(source[i]);
        }
        expanded[size] = new String("");
        return expanded;
    }
}
