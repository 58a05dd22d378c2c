/*
 * Builds, paints and runs ball contact for a side-view golf hole stored as a 100-column by 20-row
 * grid of tile bytes. The grid is filled either from a resource stream (loadCourse) or from a
 * seeded shift-register sequence (generateCourse). Both paths call fillGrid and buildTeeArea
 * first. They then lay ground, sand, the hole and trees while row 0 is the bottom, and end with
 * flipGrid. flipGrid reverses every column so row 0 is the top, then recomputes holeY and the
 * per-column surface and tree arrays that paintCourse draws from. terrainCode, isPassable,
 * findColumnTop and updateBallPhysics read the grid only in this flipped orientation. Tile 41 is
 * an empty cell throughout, and a 0 in a column's bottom row marks a column with no ground.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a 2D tile-based golf course.
 */
public final class Course {

    /**
     * Indexed by tile value. Callers split each entry into a high nibble (& -16), compared against
     * fixed shape values, and a low nibble (& 15), used as a surface code or strip-image index.
     * The table holds 41 entries, so only tiles 0..40 may be looked up; terrainCode filters out 41
     * before indexing.
     */
    private final byte[] tileTable = {6, 6, 6, -107, 69, 69, -91, 85, 85, -128, 112, -127, 113, -126, 114, -80, -128, 112, -112, -96, 67, -77, 83, -79, -127, 113, -111, -95, -76, -78, -126, 114, -110, -94, -80, -77, -125, 115, -109, -93, -80};
    /**
     * These five arrays are indexed by clubIndex (0..2) in terrainEffect.
     */
    private final int fairwayValues[] = {175, 175, 175};
    private final int lightRoughValues[] = {143, 136, 159};
    private final int heavyRoughValues[] = {111, 127, 143};
    private final int bunkerValues[] = {32, 64, 112};
    /**
     * Each of the five arrays feeds its entry straight into a FixedPoint, so a club index outside
     * 0..2 throws ArrayIndexOutOfBoundsException.
     */
    private final int rockValues[] = {184, 184, 184};

    /**
     * Indexed [column][row]. Row 0 is the bottom while a course is being built and the top after
     * flipGrid.
     */
    private byte[][] grid; // Whole course
    /**
     * Indexed by a surface code in updateBallPhysics; entry 0 also scales a locked ball. This is
     * static, so every constructor call replaces it for all instances.
     */
    private static FixedPoint[] speedLevels = null;
    private static Image flagImage = null;
    private static Image holeImage = null;
    private static Image poleImage = null;
    /**
     * Entries 0..4 are 16x320 strips (surface tile on top, fill repeated below). Entry 5 is one
     * 16x16 tile, which computeTreeInfo assigns to columns without ground.
     */
    private static Image[] tileImages = null;
    /**
     * Indexed by treeKinds, the number of extra trunk rows a tree has (0..3).
     */
    private static Image[] treeImages = null;

    /**
     * arrowShown and arrowY persist between paintCourse calls, so the off-screen-flag arrow can
     * slide 12 pixels per frame instead of jumping.
     */
    private boolean arrowShown;
    private int arrowY;
    private int viewWidth, viewHeight;
    /**
     * These three per-column arrays are written only by computeTreeInfo and read by paintCourse.
     * treeKinds is -1 where no tree base stands, and surfaceY is the pixel y of the column's
     * surface cell.
     */
    private byte[] treeKinds = null;
    private byte[] tileIndices = null;
    private int[] surfaceY = null;
    public int holeColumn;
    public int holeRow;
    /**
     * Scratch space for one 20-cell column while flipGrid reverses it.
     */
    private byte[] rowBuffer = new byte[20];
    public int holeX;
    public int holeY;
    public int par;

    private static Image barImage = null;
    /**
     * One unit of barValues fills barWidths pixels, so each bar's maximum fills 60 pixels: 5 x 12
     * or 2 x 30.
     */
    private static final int[] barWidths = {12, 30, 30, 12, 12, 30, 12, 30};
    private static final String[] barLabels = new String[8];
    /**
     * generateCourse reads barValues[i], and barMaxValues[i] - barValues[i], as indexes into its
     * masks table. Changing these values therefore changes both the bars drawn and the generated
     * terrain.
     */
    public static int[] barValues = {1, 1, 2, 2, 2, 1, 2, 1};
    public static final int[] barMaxValues = {5, 2, 2, 5, 5, 2, 5, 2};

    /**
     * While messageTimer is non-zero, each paintStatBars call adds scrollSpeed to scrollY and
     * counts messageTimer down by one.
     */
    public int scrollY;
    public int scrollSpeed;
    public int messageTimer;

    /**
     * Loads a course from a file.
     *
     * @param packId course pack (0 easy, 1 medium, 2 hard)
     * @param courseInd hole index within the pack
     */
    public final void loadCourse(int packId, int courseInd) {
        int index = 0;
        int[] data = null;

        // packId -1 loads a single fixed resource. Packs 0, 1 and 2 take courseInd 0..17 and load
        // file number courseInd + 1. Any other combination leaves data null, so the first read
        // below throws NullPointerException.
        switch (packId) {
            case -1:
                data = ExtremeGolfMIDlet.loadShorts("/TH.arr");
                break;

            case 0: // Easy course
                switch (courseInd) {
                    case 0:
                        data = ExtremeGolfMIDlet.loadShorts("/E01.arr");
                        break;
                    case 1:
                        data = ExtremeGolfMIDlet.loadShorts("/E02.arr");
                        break;
                    case 2:
                        data = ExtremeGolfMIDlet.loadShorts("/E03.arr");
                        break;
                    case 3:
                        data = ExtremeGolfMIDlet.loadShorts("/E04.arr");
                        break;
                    case 4:
                        data = ExtremeGolfMIDlet.loadShorts("/E05.arr");
                        break;
                    case 5:
                        data = ExtremeGolfMIDlet.loadShorts("/E06.arr");
                        break;
                    case 6:
                        data = ExtremeGolfMIDlet.loadShorts("/E07.arr");
                        break;
                    case 7:
                        data = ExtremeGolfMIDlet.loadShorts("/E08.arr");
                        break;
                    case 8:
                        data = ExtremeGolfMIDlet.loadShorts("/E09.arr");
                        break;
                    case 9:
                        data = ExtremeGolfMIDlet.loadShorts("/E10.arr");
                        break;
                    case 10:
                        data = ExtremeGolfMIDlet.loadShorts("/E11.arr");
                        break;
                    case 11:
                        data = ExtremeGolfMIDlet.loadShorts("/E12.arr");
                        break;
                    case 12:
                        data = ExtremeGolfMIDlet.loadShorts("/E13.arr");
                        break;
                    case 13:
                        data = ExtremeGolfMIDlet.loadShorts("/E14.arr");
                        break;
                    case 14:
                        data = ExtremeGolfMIDlet.loadShorts("/E15.arr");
                        break;
                    case 15:
                        data = ExtremeGolfMIDlet.loadShorts("/E16.arr");
                        break;
                    case 16:
                        data = ExtremeGolfMIDlet.loadShorts("/E17.arr");
                        break;
                    case 17:
                        data = ExtremeGolfMIDlet.loadShorts("/E18.arr");
                        break;
                }
                break;

            case 1: // Medium course
                switch (courseInd) {
                    case 0:
                        data = ExtremeGolfMIDlet.loadShorts("/M01.arr");
                        break;
                    case 1:
                        data = ExtremeGolfMIDlet.loadShorts("/M02.arr");
                        break;
                    case 2:
                        data = ExtremeGolfMIDlet.loadShorts("/M03.arr");
                        break;
                    case 3:
                        data = ExtremeGolfMIDlet.loadShorts("/M04.arr");
                        break;
                    case 4:
                        data = ExtremeGolfMIDlet.loadShorts("/M05.arr");
                        break;
                    case 5:
                        data = ExtremeGolfMIDlet.loadShorts("/M06.arr");
                        break;
                    case 6:
                        data = ExtremeGolfMIDlet.loadShorts("/M07.arr");
                        break;
                    case 7:
                        data = ExtremeGolfMIDlet.loadShorts("/M08.arr");
                        break;
                    case 8:
                        data = ExtremeGolfMIDlet.loadShorts("/M09.arr");
                        break;
                    case 9:
                        data = ExtremeGolfMIDlet.loadShorts("/M10.arr");
                        break;
                    case 10:
                        data = ExtremeGolfMIDlet.loadShorts("/M11.arr");
                        break;
                    case 11:
                        data = ExtremeGolfMIDlet.loadShorts("/M12.arr");
                        break;
                    case 12:
                        data = ExtremeGolfMIDlet.loadShorts("/M13.arr");
                        break;
                    case 13:
                        data = ExtremeGolfMIDlet.loadShorts("/M14.arr");
                        break;
                    case 14:
                        data = ExtremeGolfMIDlet.loadShorts("/M15.arr");
                        break;
                    case 15:
                        data = ExtremeGolfMIDlet.loadShorts("/M16.arr");
                        break;
                    case 16:
                        data = ExtremeGolfMIDlet.loadShorts("/M17.arr");
                        break;
                    case 17:
                        data = ExtremeGolfMIDlet.loadShorts("/M18.arr");
                        break;
                }
                break;

            case 2: // Hard course
                switch (courseInd) {
                    case 0:
                        data = ExtremeGolfMIDlet.loadShorts("/H01.arr");
                        break;
                    case 1:
                        data = ExtremeGolfMIDlet.loadShorts("/H02.arr");
                        break;
                    case 2:
                        data = ExtremeGolfMIDlet.loadShorts("/H03.arr");
                        break;
                    case 3:
                        data = ExtremeGolfMIDlet.loadShorts("/H04.arr");
                        break;
                    case 4:
                        data = ExtremeGolfMIDlet.loadShorts("/H05.arr");
                        break;
                    case 5:
                        data = ExtremeGolfMIDlet.loadShorts("/H06.arr");
                        break;
                    case 6:
                        data = ExtremeGolfMIDlet.loadShorts("/H07.arr");
                        break;
                    case 7:
                        data = ExtremeGolfMIDlet.loadShorts("/H08.arr");
                        break;
                    case 8:
                        data = ExtremeGolfMIDlet.loadShorts("/H09.arr");
                        break;
                    case 9:
                        data = ExtremeGolfMIDlet.loadShorts("/H10.arr");
                        break;
                    case 10:
                        data = ExtremeGolfMIDlet.loadShorts("/H11.arr");
                        break;
                    case 11:
                        data = ExtremeGolfMIDlet.loadShorts("/H12.arr");
                        break;
                    case 12:
                        data = ExtremeGolfMIDlet.loadShorts("/H13.arr");
                        break;
                    case 13:
                        data = ExtremeGolfMIDlet.loadShorts("/H14.arr");
                        break;
                    case 14:
                        data = ExtremeGolfMIDlet.loadShorts("/H15.arr");
                        break;
                    case 15:
                        data = ExtremeGolfMIDlet.loadShorts("/H16.arr");
                        break;
                    case 16:
                        data = ExtremeGolfMIDlet.loadShorts("/H17.arr");
                        break;
                    case 17:
                        data = ExtremeGolfMIDlet.loadShorts("/H18.arr");
                        break;
                }
                break;
        }

        // Stream layout: par; tee height; (tile, startCol, endCol, height) quads ending in -1;
        // (startCol, width) bunker pairs ending in -1; hole x; then (startCol, width) tree pairs
        // ending in -1.
        fillGrid((byte) 0);
        // The stream starts at index 0 with par, then the tee height.
        par = data[index++];
        buildTeeArea(data[index++]);

        // Java evaluates the four index++ arguments left to right, so each pass consumes tile,
        // startCol, endCol and height in stream order.
        while (data[index] != -1) {
            fillColumns((byte) data[index++], data[index++], data[index++], data[index++]);
        }

        // Skips the -1 that ended the terrain quads, so the bunker loop starts on its first pair.
        ++index;

        while (data[index] != -1) {
            placeBunker(data[index++], data[index++]);
        }

        // Skips the -1 after the bunker pairs; the next value is the hole x.
        ++index;
        // The hole is placed after bunkers, so it only lands on tile 15 still left. It comes before
        // trees because placeTree keeps clear of holeColumn.
        placeHole(data[index++]);

        while (data[index] != -1) {
            placeTree(data[index++], data[index++]);
        }

        // This must stay last. flipGrid overwrites holeY and builds the per-column arrays from the
        // finished grid.
        flipGrid();
    }

    /**
     * Constructor
     *
     * @param arrayWidth view width in pixels
     * @param arrayHeight view height in pixels
     */
    public Course(int arrayWidth, int arrayHeight) {
        // Image loading is all-or-nothing up to the first failure. An IOException is swallowed,
        // and the images not yet created stay null.
        try {
            flagImage = Image.createImage("/Flag.png");
            holeImage = Image.createImage("/FlagHole.png");
            poleImage = Image.createImage("/FlagPole.png");
            treeImages = new Image[4];

            int index;
            for (index = 0; index < 4; ++index) {
                treeImages[index] = Image.createImage("/Tree" + String.valueOf(index) + ".png");
            }

            Image tiles = Image.createImage("/MapTiles.png");
            tileImages = new Image[6];

            // Each strip copies one 16-pixel column of MapTiles.png to its top cell. It then
            // repeats the column at x = 48 nineteen times below, filling all 20 rows. For example,
            // strip 2 copies x = 32 on top.
            for (index = 0; index < 6; ++index) {
                Graphics tileGraphics;
                switch (index) {
                    case 5:
                        tileImages[index] = Image.createImage(16, 16);
                        (tileGraphics = tileImages[index].getGraphics()).drawImage(tiles, -80, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        tileImages[index] = Image.createImage(16, 320);
                        (tileGraphics = tileImages[index].getGraphics()).drawImage(tiles, -(index * 16), 0, Graphics.TOP | Graphics.LEFT);

                        for (int y = 16; y < 320; y += 16) {
                            tileGraphics.drawImage(tiles, -48, y, Graphics.TOP | Graphics.LEFT);
                        }
                }
            }
        } catch (IOException e) {
        }

        // Bar labels and the bar image are loaded here, so paintStatBars can draw them later.
        loadBarAssets();
        grid = new byte[100][20];
        // Six levels are used, one for each surface code 0..5 that updateBallPhysics can pass to
        // speedLevels.
        speedLevels = new FixedPoint[6];
        speedLevels[0] = new FixedPoint(175L);
        speedLevels[1] = new FixedPoint(127L);
        speedLevels[2] = new FixedPoint(79L);
        speedLevels[3] = new FixedPoint(223L);
        speedLevels[4] = new FixedPoint(0L);
        speedLevels[5] = new FixedPoint(95L);
        treeKinds = new byte[100];
        tileIndices = new byte[100];
        surfaceY = new int[100];
        // viewWidth and viewHeight bound the paint loop and the sky fill, and they place the flag
        // arrow.
        viewWidth = arrayWidth;
        viewHeight = arrayHeight;
    }

    /**
     * Fills the entire course with a specified tile value.
     *
     * @param tileValue Tile
     */
    public final void fillGrid(byte tileValue) {
        // Only row 0 (the bottom before flipping) gets tileValue, and both callers pass 0, so
        // every column starts as a gap. All other rows become empty tile 41.
        for (int row = 0; row < 20; ++row) {
            for (int col = 0; col < 100; ++col) {
                if (row == 0) {
                    grid[col][row] = tileValue;
                } else {
                    grid[col][row] = 41;
                }
            }
        }
    }

    /**
     * Places the hole on the first flat tile found at or left of the given X position.
     *
     * @param x X
     */
    public final void placeHole(int x) {
        // Scales the input by 2/3 into pixels. For x = 300: scaled = 600 / 3 = 200, col = 12 and
        // offset = 8, so a hit in column 12 gives holeX 200. A hit further left keeps offset 8
        // inside that column.
        int scaled = (x << 1) / 3;
        int col = scaled >> 4;
        int offset = scaled % 16;
        holeColumn = -1;

        while (holeColumn < 0) {
            // Scans columns from col down to 9 for a cell holding flat tile 15; holeRow is the
            // lowest such row. If none is found, the outer loop restarts from column 99.
            while (holeColumn < 0 && col > 8) {
                int row;
                for (row = 0; row < 20 && grid[col][row] != 15; ++row) {
                }

                if (row == 20) {
                    --col;
                    continue;
                }

                holeColumn = col;
                holeRow = row;
                holeX = (holeColumn << 4) + offset;
                // This holeY uses build orientation; flipGrid replaces it with
                // findColumnTop(holeX) + 5.
                holeY = (holeRow << 4) - 8 + 16;
            }

            // Nothing found: restart from the right edge
            col = 99;
        }
    }

    /**
     * Builds the tee area at the given height.
     *
     * @param teeRow Tee height
     */
    public final void buildTeeArea(int teeRow) {
        // Columns 1..7 form the tee block with its top at row teeRow (bottom-up); the rows below
        // the top are fill tile 21.
        for (int col = 1; col < 7; ++col) {
            // Column 6 gets flat tile 15, the tile placeHole and placeTree search for.
            grid[col][teeRow] = col == 6 ? (byte) 15 : (byte) 34;

            for (int row = teeRow - 1; row >= 0; --row) {
                grid[col][row] = 21;
            }
        }

        // Overwrites the top row of the tee. Columns 1 and 7 get edge tiles and column 4 gets tile
        // 40. Column 7 is outside the loop above, so it is set only by these lines.
        grid[1][teeRow] = 18;
        grid[2][teeRow] = 34;
        grid[4][teeRow] = 40;
        grid[5][teeRow] = 34;
        grid[7][teeRow] = 19;

        // Side walls run from teeRow - 1 down to row 1. Row 0 is set separately below, so the
        // bottom row of the two walls is never 0. teeRow must be 1..19 for the indexing to hold.
        for (int row = teeRow - 1; row > 0; --row) {
            grid[7][row] = 22;
            grid[1][row] = 20;
        }

        grid[1][0] = 2;
        grid[7][0] = 1;
    }

    /**
     * Flips rows in the grid.
     */
    final void flipGrid() {
        // Row r and row 19 - r swap, so the bottom row 0 ends up at index 19. computeTreeInfo and
        // findSafeX test this for gap columns.
        for (int col = 0; col < 100; ++col) {
            for (int row = 0; row < 20; ++row) {
                rowBuffer[row] = grid[col][row];
            }

            for (int row = 0; row < 20; ++row) {
                grid[col][row] = rowBuffer[19 - row];
            }
        }

        // findColumnTop returns the top non-empty row as row * 16 + 2. For a surface in row 12
        // that is 194, so holeY becomes 199.
        holeY = findColumnTop(holeX) + 5;
        // Needs the flipped grid: it reads row 19 as the bottom and walks toward row 0 as going
        // up.
        computeTreeInfo();
    }

    /**
     * Computes the surface tile, surface height and tree data of every column.
     */
    private final void computeTreeInfo() {
        for (int col = 0; col < 100; ++col) {
            // A bottom cell of 0 means no ground. Such a column gets no tree, strip 5, and surface
            // y 304 (row 19 x 16).
            if (grid[col][19] == 0) {
                treeKinds[col] = -1;
                tileIndices[col] = 5;
                surfaceY[col] = 304;
            } else {
                // Starts one row above the bottom and moves up (decreasing row) until a surface
                // cell sets tileIndices. Meeting empty tile 41 first ends the method.
                int row = 18;
                tileIndices[col] = -1;

                while (tileIndices[col] == -1) {
                    if (grid[col][row] == 41) {
                        return;
                    }

                    byte shape;
                    // A cell counts as the surface when its high nibble is -112, -80 or -96 and it
                    // is not fill tile 21, or when it is a tree base tile 9..14. The low nibble
                    // picks the strip image, and surfaceY is row x 16 (row 12 gives 192).
                    if (((shape = (byte) (tileTable[grid[col][row]] & -16)) == -112 || shape == -80 || shape == -96) && grid[col][row] != 21 || grid[col][row] >= 9 && grid[col][row] <= 14) {
                        tileIndices[col] = (byte) (tileTable[grid[col][row]] & 15);
                        surfaceY[col] = row << 4;
                    }

                    // treeKinds is set again on every row visited. Its final value comes from the
                    // row that set tileIndices.
                    if (grid[col][row] != 9 && grid[col][row] != 11 && grid[col][row] != 13) {
                        treeKinds[col] = -1;
                    } else {
                        // 9, 11 and 13 are the left base halves written by placeTree. Counting
                        // rows from two above the base up to tile 3 gives the extra trunk height:
                        // extra 2 gives treeKinds 2, which also selects treeImages[2].
                        treeKinds[col] = 0;
                        row -= 2;

                        while (grid[col][row] != 3) {
                            --row;
                            ++treeKinds[col];
                        }
                    }

                    // Moves one row up for the next test.
                    --row;
                }
            }
        }
    }

    /**
     * Fills a range of columns with a given tile and height.
     *
     * @param tile Tile
     * @param startCol Start
     * @param endCol End
     * @param height Height
     */
    public final void fillColumns(byte tile, int startCol, int endCol, int height) {
        // Height below 1 leaves the grid alone. Heights of 20 or more are cut to 19. endCol is cut
        // to 95. A zero-width range (startCol == endCol) returns without drawing.
        if (height < 1) {
            return;
        }

        if (height >= 20) {
            height = 19;
        }

        if (endCol > 95) {
            endCol = 95;
        }

        if (endCol == startCol) {
            return;
        }

        int col;
        int row;
        // Builds solid columns. Rows below height become fill tile 21, the height row gets the
        // tile, and rows above become empty 41. For height 5: rows 0..4 = 21, row 5 = tile, rows
        // 6..19 = 41. Row 0 loses its gap marker 0.
        for (col = startCol; col <= endCol; ++col) {
            for (row = 19; row >= 0; --row) {
                if (col >= 0 && col < 100) {
                    if (row > height) {
                        grid[col][row] = 41;
                    } else if (row < height) {
                        grid[col][row] = 21;
                    } else {
                        grid[col][row] = tile;
                    }
                }
            }
        }

        // Reshapes the left edge column by comparing it with the column to its left. startCol > 0
        // is needed because slopeTile reads startCol - 1.
        if (startCol > 0 && startCol < 100) {
            for (row = 19; row >= 0; --row) {
                grid[startCol][row] = slopeTile(startCol, row);
            }
        }

        // Reshapes the right edge column. endCol < 99 is needed because edgeTile reads endCol + 1.
        if (endCol >= 0 && endCol < 99) {
            for (row = 19; row >= 0; --row) {
                grid[endCol][row] = edgeTile(endCol, row);
            }
        }

    }

    /**
     * Returns the correct edge tile for a cell.
     *
     * @param col Column
     * @param row Row
     * @return Edge Tile
     */
    private final byte edgeTile(int col, int row) {
        byte tile;
        if ((tile = grid[col][row]) == 0) {
            return 0;
        } else {
            // Fill 21 becomes 2 when the cell to the right holds 0, and 22 otherwise. Empty 41 and
            // gap 0 stay as they are. Any other tile gains 4, so flat 15 becomes 19; carveRange
            // maps 19 back to 15.
            return tile == 21 ? (grid[col + 1][row] == 0 ? (byte) 2 : 22) : (tile != 41 ? (byte) (tile + 4) : tile);
        }
    }

    /**
     * Returns the correct slope tile for a cell.
     *
     * @param col Column
     * @param row Row
     * @return Slope Tile
     */
    private final byte slopeTile(int col, int row) {
        byte tile = grid[col][row];
        byte left;
        // Chooses by the left neighbour's group. Flat tiles {15, 23, 29, 35}: empty becomes left +
        // 4 (15 gives 19) and fill becomes left + 1. {18, 26, 32, 38}: empty becomes left + 1 and
        // fill becomes left - 2. {16, 24, 30, 36}: empty becomes 22, fill becomes left + 1, and
        // others become tile + 2. A gap neighbour 0 gives 2.
        if ((left = grid[col - 1][row]) != 15 && left != 23 && left != 29 && left != 35) {
            if (left != 18 && left != 26 && left != 32 && left != 38) {
                if (left != 16 && left != 24 && left != 30 && left != 36) {
                    if (left == 0) {
                        return 2;
                    } else {
                        // Next to plain fill 21, an empty cell becomes 22 and a surface tile gains
                        // 2. Next to empty 41, fill becomes 20 and a surface tile gains 3, so 15
                        // becomes 18. Matching cells stay unchanged.
                        if (left == 21) {
                            if (tile == 41) {
                                return 22;
                            }

                            if (tile != 21) {
                                return (byte) (tile + 2);
                            }
                        } else if (left == 41) {
                            if (tile == 21) {
                                return 20;
                            }

                            if (tile != 41) {
                                return (byte) (tile + 3);
                            }
                        }
                    }
                } else {
                    if (tile == 41) {
                        return 22;
                    }

                    if (tile == 21) {
                        return (byte) (left + 1);
                    }

                    return (byte) (tile + 2);
                }
            } else {
                if (tile == 41) {
                    return (byte) (left + 1);
                }

                if (tile == 21) {
                    return (byte) (left - 2);
                }

                // In both adjustSlope branches the cell keeps its own tile. adjustSlope rewrites
                // cells to its left so their level steps toward this one.
                adjustSlope(col, row, -1);
            }
        } else {
            if (tile == 41) {
                return (byte) (left + 4);
            }

            if (tile == 21) {
                return (byte) (left + 1);
            }

            adjustSlope(col, row, -1);
        }

        // Also reached for left neighbours outside every group, which leave the tile unchanged.
        return tile;
    }

    /**
     * Adjusts slope for proper continuity.
     *
     * @param col Column
     * @param row Row
     * @param dir Dir
     */
    private final void adjustSlope(int col, int row, int dir) {
        // Parallel tables: flatTiles[i] is the flat tile for level i. Sand tile 28 and tile 35
        // both count as level 3. Any other cell is located by its index in flatTiles.
        byte[] levels = {0, 1, 2, 3};
        byte[] flatTiles = {15, 23, 29, 35};
        byte level;
        if (grid[col][row] == 28 || grid[col][row] == 35) {
            level = 3;
        } else {
            for (level = 0; flatTiles[level] != grid[col][row]; ++level) {
            }
        }

        byte target = 0;

        byte code;
        // target is the position of the neighbour's low nibble in levels (0..3), found by a linear
        // scan.
        for (code = (byte) (tileTable[grid[col + dir][row]] & 15); code != levels[target]; ++target) {
        }

        // When going down, the first cell written is already one level lower. For example, level 3
        // toward target 0 writes 29 first.
        if (target < level) {
            --level;
        }

        // Walks in dir, one column at a time. With level 3 and target 0, a plain run gets 29, then
        // 23, and stops once level reaches 0. A cell whose high nibble is -128, 112, -112 or -96
        // instead gets flatTiles[level] + 1..+4 and ends the walk.
        while (level != target) {
            col += dir;
            byte shape;
            if ((shape = (byte) (tileTable[grid[col][row]] & -16)) == -128) {
                grid[col][row] = (byte) (flatTiles[level] + 1);
                return;
            }

            if (shape == 112) {
                grid[col][row] = (byte) (flatTiles[level] + 2);
                return;
            }

            if (shape == -112) {
                grid[col][row] = (byte) (flatTiles[level] + 3);
                return;
            }

            if (shape == -96) {
                grid[col][row] = (byte) (flatTiles[level] + 4);
                return;
            }

            grid[col][row] = flatTiles[level];
            if (target < level) {
                --level;
            } else {
                ++level;
            }
        }

    }

    /**
     * Places a tree on flat ground at or left of the given column, away from the hole.
     *
     * @param startCol Start
     * @param width Height variation (low two bits are used)
     */
    public final void placeTree(int startCol, int width) {
        int found = 0;
        // startCol + 1 must also be a grid column, because the tree covers two columns.
        if (startCol >= 99) {
            return;
        }

        // Up to three extra trunk rows, so treeKinds and the treeImages index stay within 0..3.
        int extra = width & 3;
        int row;

        do {
            row = 0;

            // Scans upward from the bottom for flat tile 15, 23 or 29. Setting found = 1 ends the
            // scan through the loop condition, leaving row on the hit.
            while (row < 20 && found == 0) {
                switch (grid[startCol][row]) {
                    case 15:
                    case 23:
                    case 29:
                        found = 1;
                        continue;
                    default:
                        ++row;
                        continue;
                }
            }

            // found == 0 is tested first, so a failed scan (row 20) never indexes the grid. The
            // tree also needs the same tile to its right and room above (row + 2 < 18). It must
            // stay off columns holeColumn - 2 .. holeColumn + 1, since it covers startCol and
            // startCol + 1.
            if (found == 0 || grid[startCol + 1][row] != grid[startCol][row] || row + 2 >= 18 || startCol == holeColumn || startCol == holeColumn + 1 || startCol == holeColumn - 1 || startCol == holeColumn - 2) {
                found = 0;
                --startCol;
            }
        } while (found == 0 && startCol > 8);

        // Reached when no column down to 9 passed the checks; nothing is placed.
        if (found == 0) {
            return;
        }

        switch (grid[startCol][row]) {
            case 15:
                grid[startCol][row] = 9;
                grid[startCol + 1][row] = 10;
                break;
            case 23:
                grid[startCol][row] = 11;
                grid[startCol + 1][row] = 12;
                break;
            case 29:
                grid[startCol][row] = 13;
                grid[startCol + 1][row] = 14;
                break;
            default:
                return;
        }

        // Layout from the base upward: base 9..14, a 5/8 row, 4/7 trunk rows, then a 3/6 top at
        // top. For base row 6 with extra 1: top = 9, row 7 = 5/8, row 8 = 4/7, row 9 = 3/6. After
        // flipping, computeTreeInfo counts this as treeKinds 1.
        int top = row + 2 + extra;
        ++row;
        if (top > 18) {
            top = 18;
        }

        grid[startCol][row] = 5;
        grid[startCol + 1][row] = 8;
        ++row;

        while (row < top) {
            grid[startCol][row] = 4;
            grid[startCol + 1][row++] = 7;
        }

        grid[startCol][row] = 3;
        grid[startCol + 1][row] = 6;

    }

    /**
     * Turns a run of flat ground starting at startCol into sand tiles.
     *
     * @param startCol Start
     * @param width Width
     */
    public final void placeBunker(int startCol, int width) {
        int found = 0;
        // A run whose end would reach column 95 or beyond is dropped before any search.
        if (startCol + width >= 95) {
            return;
        }

        int row;

        do {
            row = 0;

            while (row < 20 && found == 0) {
                switch (grid[startCol][row]) {
                    case 15:
                    case 23:
                    case 29:
                    case 35:
                        // Only flat tiles whose tileTable high nibble is -80 qualify. Meeting tile
                        // 28 first means this column already holds sand, and nothing is placed.
                        if ((tileTable[grid[startCol][row]] & -16) == -80) {
                            found = 1;
                        }
                        continue;
                    case 28:
                        return;
                    default:
                        ++row;
                        continue;
                }
            }

            // Moves one column left per failed scan, but not below column 9.
            if (found == 0) {
                --startCol;
            }
        } while (found == 0 && startCol > 8);

        if (found != 0) {
            int endCol = startCol + width;

            // Turns cells into sand tile 28 from startCol to startCol + width. At the first cell
            // that is neither 15, 23 nor 29 and lacks high nibble -80, endCol becomes col - 1,
            // which also ends the loop. Width 3 from column 20 covers 20..23 when nothing stops
            // it.
            for (int col = startCol; col <= endCol; ++col) {
                if (grid[col][row] != 15 && grid[col][row] != 23 && grid[col][row] != 29 && (tileTable[grid[col][row]] & -16) != -80) {
                    endCol = col - 1;
                } else {
                    grid[col][row] = 28;
                }
            }

            // Reshapes both sides toward the new sand cells, which adjustSlope treats as level 3.
            adjustSlope(startCol, row, -1);
            adjustSlope(endCol, row, 1);
        }

    }

    /**
     * Paints the course on the screen.
     *
     * @param g Graphics
     * @param offsetX Offset X
     * @param offsetY Offset Y
     */
    public final void paintCourse(Graphics g, int offsetX, int offsetY) {
        // The first column drawn is offsetX / 16, shifted left by the sub-tile remainder. offsetX
        // 37 starts at column 2 with x = -5.
        boolean first = true;
        int col = offsetX >> 4;
        int treeTop = 0;
        int treeSpan = 0;
        int treeHeight = 0;
        int x = -(offsetX & 15);
        // Sky fill; every later draw uses its own clip.
        g.setColor(0, 170, 255);
        g.fillRect(0, 0, viewWidth, viewHeight);

        while (x < viewWidth) {
            int yPos;
            // The strip is drawn with its surface cell at yPos, clipped to one 16-pixel column.
            // Strips whose top is below the view are skipped, but yPos is still used for trees.
            if ((yPos = surfaceY[col] - offsetY) < viewHeight) {
                g.setClip(x, yPos, 16, 320);
                g.drawImage(tileImages[tileIndices[col]], x, yPos, Graphics.TOP | Graphics.LEFT);
            }

            // A tree in the column left of the screen still reaches into the first column
            if (first) {
                first = false;
                if (col > 0 && treeKinds[col - 1] >= 0) {
                    // + binds before <<, so the height is (treeKinds + 2) x 16: kind 1 gives a
                    // 48-pixel image drawn upward from the surface.
                    treeHeight = treeKinds[col - 1] + 2 << 4;
                    treeTop = yPos - treeHeight;
                    treeSpan = 1;
                }
            }

            if (treeKinds[col] >= 0) {
                treeHeight = treeKinds[col] + 2 << 4;
                treeTop = yPos - treeHeight;
                // A tree spans its base column and the next one. treeSpan 2 drops to 1 after this
                // column, so the next pass redraws the same image 16 pixels left, clipped to that
                // column.
                treeSpan = 2;
                g.setClip(x, treeTop, 16, treeHeight + 5);
                g.drawImage(treeImages[treeKinds[col]], x, treeTop, Graphics.TOP | Graphics.LEFT);
            } else if (treeSpan == 1) {
                g.setClip(x, treeTop, 16, treeHeight + 5);
                g.drawImage(treeImages[treeKinds[col - 1]], x - 16, treeTop, Graphics.TOP | Graphics.LEFT);
            }

            if (treeSpan > 0) {
                --treeSpan;
            }

            x += 16;
            ++col;
        }

        // Draw the pole
        int poleX = holeX - 1 - offsetX;
        int poleY = holeY - 36 - offsetY;
        g.setClip(poleX, poleY, 3, 29);
        g.drawImage(poleImage, poleX, poleY, Graphics.TOP | Graphics.LEFT);

        // Draw the hole
        int holeLeft = holeX - 5 - offsetX;
        int holeTop = holeY - 7 - offsetY;
        g.setClip(holeLeft, holeTop, 11, 6);
        g.drawImage(holeImage, holeLeft, holeTop, Graphics.TOP | Graphics.LEFT);

        // Draw the flag
        int flagX = holeX - 1 - offsetX;
        int flagY = holeY - 40 - offsetY;
        g.setClip(flagX, flagY, 14, 10);
        g.drawImage(flagImage, flagX, flagY, Graphics.TOP | Graphics.LEFT);

        // Arrow pointing at a flag that is off screen
        int arrowX = holeX - 1 - offsetX;
        int flagTop = holeY - 40 - offsetY;
        if (flagTop < 0 && offsetY > 0) {
            if (!arrowShown) {
                if (arrowX > -4 && arrowX < viewWidth + 4) {
                    arrowShown = true;
                    arrowY = viewHeight;
                }
            } else if (arrowX >= -4 && arrowX <= viewWidth + 4) {
                if (arrowY > (viewHeight >> 2) + 24) {
                    arrowY -= 12;
                }
            } else {
                arrowShown = false;
            }

            if (arrowShown) {
                PowerMeter.drawArrows(g, arrowX + 2, arrowY, 0, true, false, viewHeight);
            }
        } else {
            if (flagTop > viewHeight - 32) {
                if (!arrowShown) {
                    if (arrowX > -4 && arrowX < viewWidth + 4) {
                        arrowShown = true;
                        arrowY = -24;
                    }
                } else if (arrowX >= -4 && arrowX <= viewWidth + 4) {
                    if (arrowY < viewHeight - (viewHeight >> 2) - 24) {
                        arrowY += 12;
                    }
                } else {
                    arrowShown = false;
                }

                if (arrowShown) {
                    PowerMeter.drawArrows(g, arrowX + 2, arrowY, 0, false, true, viewHeight);
                }
            } else {
                // When the flag is on screen the arrow is reset, so it slides in again next time.
                arrowShown = false;
            }
        }

    }

    /**
     * Shifts the random seed right by one position and sets bit 31 to the inverse of the old lowest bit.
     *
     * @param seed Seed
     * @return Shifted
     */
    public static final long shiftRandom(long seed) {
        // Bit 31 gets the inverse of the old low bit, and bits 30..0 get the old bits 31..1. The
        // result always lies in 0..4294967295. Seed 6 gives 2147483651 and seed 7 gives 3.
        long result = ((seed & 1L) == 1L ? 0L : 1L) << 31;
        result |= seed >> 1 & 2147483647L;
        return result;
    }

    /**
     * Applies any terrain-specific effects to the ball.
     *
     * @param x X
     * @param y Y
     * @param screen GolfPlayScreen
     * @return speed factor of the terrain
     */
    public final FixedPoint terrainEffect(FixedPoint x, FixedPoint y, GolfPlayScreen screen) {
        // clubIndex must be 0..2 to index the value arrays. Positions outside the grid or in open
        // cells arrive as code 6.
        switch (terrainCode(x, y)) {
            case 0:
                return new FixedPoint(fairwayValues[screen.clubIndex]);
            case 1:
                return new FixedPoint(lightRoughValues[screen.clubIndex]);
            case 2:
                return new FixedPoint(heavyRoughValues[screen.clubIndex]);
            case 3:
                return new FixedPoint(rockValues[screen.clubIndex]);
            case 4:
                // Moves the ball by FixedPoint(1024) toward the facing direction, both before and
                // after launchParticles(false); mirrored flips the sign.
                screen.ball.posX.add(new FixedPoint(screen.mirrored ? -1024L : 1024L));
                screen.launchParticles(false);
                screen.ball.posX.add(new FixedPoint(screen.mirrored ? -1024L : 1024L));
                return new FixedPoint(bunkerValues[screen.clubIndex]);
            case 5:
                return new FixedPoint(heavyRoughValues[screen.clubIndex]);
            // Code 6 covers empty cells, cells outside the grid and tiles whose low nibble is 6.
            case 6:
                return new FixedPoint(256L);
            default:
                return new FixedPoint(256L);
        }
    }

    /**
     * Returns the terrain code for the cell at the given X and Y positions.
     *
     * @param x X
     * @param y Y
     * @return Terrain Code
     */
    public final byte terrainCode(FixedPoint x, FixedPoint y) {
        // Pixels map to cells by >> 4. x = 37 gives column 2, and x = -1 gives column -1, which is
        // out of range, so the result is 6.
        int col = x.toInt() >> 4;
        int row = y.toInt() >> 4;
        return col >= 0 && col < 100 && row >= 0 && row < 20 ? (grid[col][row] >= 41 ? 6 : (byte) (tileTable[grid[col][row]] & 15)) : 6;
    }

    /**
     * Finds the nearest column with ground, searching from the current X towards the destination.
     *
     * @param currentX Current X
     * @param destX Destination X
     * @return Safe X
     */
    public final int findSafeX(int currentX, int destX) {
        // Steps one column at a time toward destX past gap columns (bottom row 0) and past columns
        // outside the grid. It returns the pixel centre of the first usable column: from 300
        // toward 500, with column 18 a gap, the result is 19 x 16 + 8 = 312.
        int col = currentX >> 4;
        int dir = currentX < destX ? 1 : -1;

        while (col < 0 || col >= 100 || grid[col][19] == 0) {
            col += dir;
        }

        return (col << 4) + 8;
    }

    /**
     * Returns the Y position at top of column.
     *
     * @param x X
     * @return Top Y
     */
    public final int findColumnTop(int x) {
        // Scans down from the top for the first non-empty row and returns row x 16 + 2: row 12
        // gives 194. A column with no ground gives 322, and a column outside the grid gives 0.
        int col;
        if ((col = x >> 4) >= 0 && col < 100) {
            int row = 0;

            while (row < 20) {
                if (grid[col][row] < 41) {
                    return (row << 4) + 2;
                }

                ++row;
            }

            return (row << 4) + 2;
        } else {
            return 0;
        }
    }

    /**
     * Attempts to see if ball will drop into hole.
     *
     * @param ball Ball Object
     * @return Dropped or not
     */
    public final boolean tryHoleIn(BallPhysics ball) {
        int dx = ball.posX.toInt() - holeX;
        int dy = ball.posY.toInt() - holeY;
        // The ball must be between 4 pixels above the hole (8 when locked) and 16 below it, and
        // within 4 pixels sideways.
        if (dy < (ball.locked ? -8 : -4) || dy > 16) {
            return false;
        } else if (dx < -4 || dx > 4) {
            return false;
        } else if ((dx >= -3 || !ball.velX.isNegative()) && (dx <= 3 || ball.velX.isNegative())) {
            // The ball also has to be slow sideways (whole part under 4) and not rising.
            // ball.reset() is called before true is returned.
            if (ball.velX.absToInt() < 4 && !ball.velY.isNegative()) {
                ball.reset();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true below the grid, false above its top or beyond its sides. Inside the grid it
     * returns true only for cells below tile 41.
     */
    public final boolean isPassable(FixedPoint x, FixedPoint y) {
        int posX = x.toInt();
        int posY = y.toInt();
        int col = posX >> 4;
        int row;
        if ((row = posY >> 4) >= 20) {
            return true;
        } else if (row < 0) {
            return false;
        } else if (col >= 0 && col < 100) {
            return grid[col][row] >= 41 ? false : true;
        } else {
            return false;
        }
    }

    /**
     * Turns the horizontal velocity away from walls at the current location.
     *
     * @param effects BallEffects
     */
    public final void applyHazard(BallEffects effects) {
        int posX = effects.posX.toInt();
        int posY = effects.posY.toInt();
        int col = posX >> 4;
        int row = posY >> 4;
        // cellX is the pixel offset inside the cell (0..15) when the column is in range.
        int cellX = posX - (col << 4);
        if (col >= 0 && col < 100 && row >= 0 && row < 20) {
            // The first group holds right-edge tiles such as edgeTile's 15 + 4 = 19 and fill 22,
            // and makeAbs turns the ball to the right. The second group holds left-edge tiles such
            // as slopeTile's 20 and 15 + 3 = 18, and makeNegative turns it left unless cellX is 0.
            switch (grid[col][row]) {
                case 1:
                case 19:
                case 22:
                case 27:
                case 33:
                case 39:
                    if (cellX < 16) {
                        effects.velX.makeAbs();
                    }
                    break;
                case 2:
                case 18:
                case 20:
                case 26:
                case 32:
                case 38:
                    if (cellX > 0) {
                        effects.velX.makeNegative();
                        return;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Updates the ball object position and velocity based on any collisions.
     *
     * @param ball Ball Physics
     * @return true if the ball was holed or left the course
     */
    public final boolean updateBallPhysics(BallPhysics ball) {
        // Shape cases that only push the ball sideways clear both flags. This skips surface
        // damping and the stop test for that step.
        boolean applySurface = true;
        boolean checkStop = true;
        int ballX = ball.posX.toInt();
        int ballY = ball.posY.toInt();
        int col = ballX >> 4;
        int row = ballY >> 4;
        int cellX = col << 4;
        int cellY = row << 4;
        int offsetX = ballX - cellX;
        int offsetY = ballY - cellY;
        // A sunk ball or one above the grid top reports false. Below row 19 the ball has left the
        // course and true is returned.
        if (!ball.sunk && row >= 0) {
            if (row >= 20) {
                return true;
            } else if (col >= 0 && col < 100) {
                // An empty cell means the ball is in the air, so nothing is applied.
                if (grid[col][row] >= 41) {
                    return false;
                } else {
                    ball.holed = tryHoleIn(ball);
                    if (ball.holed) {
                        return true;
                    } else {
                        // A locked ball is scaled by speedLevels[0] x FixedPoint(336) but keeps a
                        // raw speed of at least 2 in its direction. Raw -1 becomes -2, and raw 0
                        // or 1 becomes 2.
                        if (ball.locked) {
                            FixedPoint factor;
                            (factor = new FixedPoint(speedLevels[0])).multiply(new FixedPoint(336L));
                            ball.velX.multiply(factor);
                            if (ball.velX.isNegative()) {
                                if (ball.velX.getRaw() > -2L) {
                                    ball.velX.setRaw(-2L);
                                }
                            } else if (ball.velX.getRaw() < 2L) {
                                ball.velX.setRaw(2L);
                            }
                        } else {
                            byte tile = grid[col][row];
                            byte shape = (byte) (tileTable[tile] & -16);
                            byte surface;
                            // Low nibble 6 marks tiles 1 and 2 handled as walls. Tile 2 with
                            // offsetX > 0 turns the ball left, and tile 1 with offsetX < 15 turns
                            // it right. After a reversal, posX gets one step of the new velocity,
                            // moving the ball back out. Sinking past offsetY 8 returns true.
                            if ((surface = (byte) (tileTable[tile] & 15)) == 6) {
                                if (tile == 2) {
                                    if (offsetX > 0) {
                                        boolean wasPositive = !ball.velX.isNegative();
                                        ball.velX.makeNegative();
                                        if (wasPositive) {
                                            ball.posX.add(ball.velX);
                                        }
                                    }
                                } else if (tile == 1 && offsetX < 15) {
                                    boolean wasNegative = ball.velX.isNegative();
                                    ball.velX.makeAbs();
                                    if (wasNegative) {
                                        ball.posX.add(ball.velX);
                                    }
                                }

                                if (offsetY > 8) {
                                    return true;
                                }
                            } else {
                                // A fast-falling ball (velY at least 14) still in the top 2 pixels
                                // is treated as 3 pixels in, so the offsetY > 2 landing tests
                                // below catch it.
                                if (offsetY <= 2 && ball.velY.toInt() >= 14) {
                                    offsetY = 3;
                                }

                                // Landing means velY is made negative and the ball is set 3 pixels
                                // below the cell top. -80 always lands past 2 pixels. -112 lands
                                // when offsetX > offsetY / 2 and the ball is falling: offsetX 6,
                                // offsetY 10 gives 6 > 5. -96 tests 15 - offsetX instead. 64 and
                                // 80 only push sideways. -128 and 112 can both land and push.
                                switch (shape) {
                                    case -128:
                                        applySurface = false;
                                        checkStop = false;
                                        if (offsetY > 2 || offsetX < 15) {
                                            if (offsetY > 2) {
                                                ball.velY.makeNegative();
                                                ball.posY.setWhole(cellY + 2 + 1);
                                                applySurface = true;
                                                checkStop = true;
                                            }

                                            if (offsetX > 0) {
                                                boolean wasPositive = !ball.velX.isNegative();
                                                ball.velX.makeNegative();
                                                if (wasPositive) {
                                                    ball.posX.add(ball.velX);
                                                }
                                            }
                                        }
                                        break;
                                    case -112:
                                        if (offsetX > 0 && offsetY > 2) {
                                            if (offsetX > offsetY >> 1 && !ball.velY.isNegative()) {
                                                ball.velY.makeNegative();
                                                ball.posY.setWhole(cellY + 2 + 1);
                                            } else {
                                                boolean wasPositive = !ball.velX.isNegative();
                                                ball.velX.makeNegative();
                                                if (wasPositive) {
                                                    ball.posX.add(ball.velX);
                                                }

                                                applySurface = false;
                                                checkStop = false;
                                            }
                                        } else {
                                            applySurface = false;
                                            checkStop = false;
                                        }
                                        break;
                                    case -96:
                                        if (offsetX < 15 && offsetY > 2) {
                                            if (15 - offsetX > offsetY >> 1 && !ball.velY.isNegative()) {
                                                ball.velY.makeNegative();
                                                ball.posY.setWhole(cellY + 2 + 1);
                                            } else {
                                                boolean wasNegative = ball.velX.isNegative();
                                                ball.velX.makeAbs();
                                                if (wasNegative) {
                                                    ball.posX.add(ball.velX);
                                                }

                                                applySurface = false;
                                                checkStop = false;
                                            }
                                        } else {
                                            applySurface = false;
                                            checkStop = false;
                                        }
                                        break;
                                    case -80:
                                        if (offsetY > 2) {
                                            ball.velY.makeNegative();
                                            ball.posY.setWhole(cellY + 2 + 1);
                                        } else {
                                            applySurface = false;
                                            checkStop = false;
                                        }
                                        break;
                                    case 64:
                                        if (offsetX > 0) {
                                            boolean wasPositive = !ball.velX.isNegative();
                                            ball.velX.makeNegative();
                                            if (wasPositive) {
                                                ball.posX.add(ball.velX);
                                            }
                                        }

                                        applySurface = false;
                                        checkStop = false;
                                        break;
                                    case 80:
                                        if (offsetX < 15) {
                                            boolean wasNegative = ball.velX.isNegative();
                                            ball.velX.makeAbs();
                                            if (wasNegative) {
                                                ball.posX.add(ball.velX);
                                            }
                                        }

                                        applySurface = false;
                                        checkStop = false;
                                        break;
                                    case 112:
                                        applySurface = false;
                                        checkStop = false;
                                        if (offsetY > 2 || offsetX > 0) {
                                            if (offsetY > 2) {
                                                ball.velY.makeNegative();
                                                ball.posY.setWhole(cellY + 2 + 1);
                                                applySurface = true;
                                                checkStop = true;
                                            }

                                            if (offsetX < 15) {
                                                boolean wasNegative = ball.velX.isNegative();
                                                ball.velX.makeAbs();
                                                if (wasNegative) {
                                                    ball.posX.add(ball.velX);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                if (applySurface) {
                                    // Surface code 4, the bunker, settles the ball at once.
                                    if (surface == 4) {
                                        ball.inBunker = true;
                                        ball.settled = true;
                                    } else if (surface == 3) {
                                        FixedPoint impact = new FixedPoint();
                                        int angle;
                                        // Bits 8..12 of the raw x give a pseudo-random angle
                                        // 0..31, pulled into 6..26: 3 becomes 11 and 30 becomes
                                        // 22.
                                        if ((angle = (int) (ball.posX.getRaw() >> 8 & 31L)) < 6) {
                                            angle += 8;
                                        } else if (angle > 26) {
                                            angle -= 8;
                                        }

                                        // Impact is |vx| + |vy| + min(|vx|, |vy|), scaled by
                                        // FixedPoint(85). The ball leaves along cos/sin of the
                                        // angle with that speed, always upward. Tile 36 forces it
                                        // left and tile 37 forces it right.
                                        impact.add(ball.velX.absCopy());
                                        impact.add(ball.velY.absCopy());
                                        impact.add(FixedPoint.min(ball.velX.absCopy(), ball.velY.absCopy()));
                                        impact.multiply(new FixedPoint(85L));
                                        ball.velX.set(BallPhysics.cosFixed(angle));
                                        ball.velX.multiply(impact);
                                        if (grid[col][row] == 36) {
                                            ball.velX.makeNegative();
                                        } else if (grid[col][row] == 37) {
                                            ball.velX.makeAbs();
                                        }

                                        ball.velY.set(BallPhysics.sinFixed(angle));
                                        ball.velY.multiply(impact);
                                        ball.velY.makeNegative();
                                    } else {
                                        // Remaining surface codes damp both velocity components.
                                        // Codes 0..5 fit speedLevels.
                                        ball.velX.multiply(speedLevels[surface]);
                                        ball.velY.multiply(speedLevels[surface]);
                                    }
                                }

                                // The stop test runs only after a landing. Both components must
                                // truncate to whole 0.
                                if (checkStop && ball.velX.absToInt() == 0 && ball.velY.absToInt() == 0) {
                                    ball.settled = true;
                                }
                            }
                        }

                        return false;
                    }
                }
            } else {
                // For a column outside the grid, true is returned only at or below row 19.
                return row >= 19;
            }
        } else {
            return false;
        }
    }

    /**
     * Generates a random course.
     *
     * @param seed Seed
     */
    public final void generateCourse(long seed) {
        boolean first = true;
        boolean gapPlaced = false;
        // With 16 entries chosen by random & 15, tile 15 is picked 6 times in 16, tile 23 5 times,
        // tile 29 3 times and tile 35 twice.
        byte[] surfaceTiles = {15, 15, 15, 15, 15, 15, 23, 23, 23, 23, 23, 29, 29, 29, 35, 35};
        // masks[i] is 2^(i+1) - 1. Random values are cut by & masks[k], giving 0..masks[k].
        int[] masks = {1, 3, 7, 15, 31, 63, 127, 255, 511, 1023};
        fillGrid((byte) 0);
        int height;
        // Tee height is 1..8, taken from the seed's low three bits.
        int startHeight = height = ((int) seed & 7) + 1;
        buildTeeArea(startHeight);
        long random = shiftRandom(seed);

        // Ground platforms
        int platformWidth;
        for (int col = 7; col < 100; col += platformWidth) {
            // Width is 3 plus up to masks[barValues[3]]. For example, barValues[3] = 2 gives 3..10
            // columns. Columns past 95 are clipped by fillColumns.
            platformWidth = ((int) random & masks[barValues[3]]) + 3;
            random = shiftRandom(random);
            int step;
            if (!first) {
                // The step is (random & masks[barValues[2] + 1]) - 2, and its sign flips on the
                // low bit. barValues[2] = 2 gives -2..13 before flipping.
                step = ((int) random & masks[barValues[2] + 1]) - 2;
                if ((random & 1L) == 1L) {
                    step = -step;
                }
                random = shiftRandom(random);
            } else {
                step = 0;
            }

            // Keeps height within 1..14 by alternately negating step and moving it one toward
            // zero. Height 12 with step 5 gives 17, then -5, then -4, ending at height 8. Height 2
            // with step -4 becomes step 3, ending at 5.
            while (height + step < 1 || height + step >= 15) {
                if ((step = -step) < 0) {
                    ++step;
                    continue;
                }
                --step;
            }

            height += step;
            // The first pass has step 0, so the first platform starts level with the tee.
            if (first) {
                if (height == startHeight) {
                    fillColumns((byte) 15, col, col + platformWidth, height);
                } else {
                    fillColumns(surfaceTiles[(int) random & 15], col, col + platformWidth, height);
                }

                first = false;
            } else if (!gapPlaced && col > 25) {
                grid[col][19] = 0;
                platformWidth += 2;
                fillColumns((byte) 15, col, col + platformWidth, height);
                gapPlaced = true;
            } else {
                fillColumns(surfaceTiles[(int) random & 15], col, col + platformWidth, height);
            }

            random = shiftRandom(random);
        }

        // Pits
        int col = 8 + ((int) random & masks[barMaxValues[6] - barValues[6]]);
        random = shiftRandom(random);
        while (col < 100 - (masks[barValues[7]] << 1) - 3) {
            int pitWidth = ((int) random & masks[barValues[7]]) + (barValues[7] << 1);
            random = shiftRandom(random);
            carveRange(col, col + pitWidth);
            col += 8 + pitWidth + ((int) random & masks[barMaxValues[6] - barValues[6]]);
            random = shiftRandom(random);
        }

        // A final pit always runs from up to masks[barValues[7]] columns before 97 through the
        // right edge. carveRange stops at column 99.
        carveRange(97 - ((int) random & masks[barValues[7]]), 102);
        random = shiftRandom(random);

        // Sand
        col = 8 + ((int) random & masks[barMaxValues[0] - barValues[0] + 2]);
        random = shiftRandom(random);
        while (col < 100 - (masks[barValues[1]] << 1) - 3) {
            int sandWidth = ((int) random & masks[barValues[1]]) + 2;
            random = shiftRandom(random);
            placeBunker(col, sandWidth);
            col += 3 + sandWidth + ((int) random & masks[barMaxValues[0] - barValues[0] + 2]);
            random = shiftRandom(random);
        }

        // Hole
        boolean maySkip = true;
        // The hole search starts at column 36..99 and steps left 1..4 columns at a time looking
        // for flat tile 15. The first hit is skipped when the low bit is 0, at most once. If no
        // hit is found by column 26, the search restarts at 99.
        int holeCol = 99 - (int) (random & 63L);
        random = shiftRandom(random);
        holeColumn = -1;

        while (holeColumn < 0) {
            while (holeColumn < 0 && holeCol > 25) {
                int row;
                for (row = 0; row < 20 && grid[holeCol][row] != 15; ++row) {
                }

                if (row == 20) {
                    holeCol -= ((int) random & 3) + 1;
                    random = shiftRandom(random);
                    continue;
                }

                if (maySkip && ((int) random & 1) != 1) {
                    maySkip = false;
                    holeCol -= ((int) random & 3) + 1;
                    random = shiftRandom(random);
                    continue;
                }

                holeColumn = holeCol;
                holeRow = row;
                // holeX lands 4..11 pixels into the chosen column. holeY is in build orientation
                // and is recomputed by flipGrid.
                holeX = holeColumn * 16 + ((int) random & 7) + 4;
                holeY = holeRow * 16 - 8 + 16;
                random = shiftRandom(random);
            }

            holeCol = 99;
        }

        // Trees
        col = 4 + ((int) random & masks[barMaxValues[4] - barValues[4] + 2]);
        random = shiftRandom(random);
        while (col < 99) {
            placeTree(col, ((int) random & masks[barValues[5]]) + 1 >> 1);
            random = shiftRandom(random);
            col += (int) random & masks[barMaxValues[4] - barValues[4] + 2];
            random = shiftRandom(random);
        }

        flipGrid();
        // After flipGrid, because computePar reads only holeX, which flipGrid leaves unchanged.
        computePar();
    }

    /**
     * Empties columns startCol..endCol, including their bottom row. It then converts the
     * neighbours on both sides back to base tiles and rebuilds their edges, so ground meets the
     * pit with proper edge tiles.
     */
    public final void carveRange(int startCol, int endCol) {
        for (int col = startCol; col <= endCol && col < 100; ++col) {
            for (int row = 19; row >= 0; --row) {
                if (col >= 0 && col < 100) {
                    grid[col][row] = 41;
                }
            }
        }

        // From here, startCol and endCol name the surviving neighbour columns just outside the
        // pit.
        startCol--;
        endCol++;

        for (int row = 19; row >= 0; --row) {
            if (startCol >= 0 && startCol < 100) {
                // Undoes earlier edge variants on the left neighbour, such as edgeTile's 19 back
                // to 15 and 22 back to fill 21. Gap tiles 0..2 become 0, and unknown tiles become
                // empty.
                switch (grid[startCol][row]) {
                    case 0:
                    case 1:
                    case 2:
                        grid[startCol][row] = 0;
                        break;
                    default:
                        grid[startCol][row] = 41;
                        break;
                    case 15:
                    case 16:
                    case 19:
                        grid[startCol][row] = 15;
                        break;
                    case 17:
                    case 21:
                    case 22:
                    case 25:
                    case 31:
                    case 37:
                        grid[startCol][row] = 21;
                        break;
                    case 23:
                    case 24:
                    case 27:
                        grid[startCol][row] = 23;
                        break;
                    case 29:
                    case 30:
                    case 33:
                        grid[startCol][row] = 29;
                        break;
                    case 35:
                    case 36:
                    case 39:
                        grid[startCol][row] = 35;
                }
            }

            if (endCol >= 0 && endCol < 100) {
                // Same reduction for the right neighbour, using the left-edge variants that
                // slopeTile produces, such as 18 back to 15 and 20 back to 21.
                switch (grid[endCol][row]) {
                    case 0:
                    case 1:
                    case 2:
                        grid[endCol][row] = 0;
                        break;
                    default:
                        grid[endCol][row] = 41;
                        break;
                    case 15:
                    case 17:
                    case 18:
                        grid[endCol][row] = 15;
                        break;
                    case 16:
                    case 20:
                    case 21:
                    case 24:
                    case 30:
                    case 36:
                        grid[endCol][row] = 21;
                        break;
                    case 23:
                    case 25:
                    case 26:
                        grid[endCol][row] = 23;
                        break;
                    case 29:
                    case 31:
                    case 32:
                        grid[endCol][row] = 29;
                        break;
                    case 35:
                    case 37:
                    case 38:
                        grid[endCol][row] = 35;
                }
            }
        }

        // The left neighbour now has empty space on its right, so edgeTile rebuilds it. The right
        // neighbour gets slopeTile. Both need the column next to them to exist, hence the range
        // checks.
        if (startCol >= 0 && startCol < 99) {
            for (int row = 19; row >= 0; --row) {
                grid[startCol][row] = edgeTile(startCol, row);
            }
        }

        if (endCol > 0 && endCol < 100) {
            for (int row = 19; row >= 0; --row) {
                grid[endCol][row] = slopeTile(endCol, row);
            }
        }

        if (startCol >= 0 && startCol < 100) {
            if (grid[startCol][1] != 41) {
                grid[startCol][0] = grid[startCol][1] == 41 ? (byte) 0 : (byte) 1;
            }
        }

        if (endCol >= 0 && endCol < 100) {
            // The right neighbour's bottom cell becomes 0 when the cell above it is empty,
            // otherwise wall tile 2.
            grid[endCol][0] = grid[endCol][1] == 41 ? (byte) 0 : (byte) 2;
        }

        // Carved columns get 0 in the bottom row. After flipping, computeTreeInfo and findSafeX
        // treat them as having no ground.
        for (int col = startCol + 1; col < endCol; ++col) {
            if (col >= 0 && col < 100) {
                grid[col][0] = 0;
            }
        }
    }

    /**
     * Computes the par value for this course.
     */
    private final void computePar() {
        // Integer division gives 3 plus one stroke per 24 columns beyond x = 56. holeX 1000 gives
        // (944 / 16) / 24 + 3 = 5, and holeX 200 gives 3.
        par = (holeX - 56) / 16 / 24 + 3;
    }

    /**
     * Draws the bars 48 pixels apart from scrollY, but only bars barAmount - 2 through barAmount +
     * 3. Each bar is drawn in two clipped passes over the same image.
     */
    public final void paintStatBars(Graphics g, int clipWidth, int barAmount) {
        int left = (clipWidth >> 1) - 30 - 4 - 24;
        int y = scrollY;

        for (int bar = 0; bar < 8; ++bar) {
            if (bar >= barAmount - 2 && bar <= barAmount + 3) {
                // The filled part shows the image's lower 7-pixel band, clipped to value x width +
                // 2 pixels. The second pass shows the upper band for the rest of the 62 pixels.
                // Value 2 at width 30 fills 62 and leaves 2.
                g.setClip(left + 26, y, barValues[bar] * barWidths[bar] + 2, 7);
                g.drawImage(barImage, left + 26, y - 7, Graphics.TOP | Graphics.LEFT);
                g.setClip(left + 28 + barValues[bar] * barWidths[bar], y, 62 - barValues[bar] * barWidths[bar], 7);
                g.drawImage(barImage, left + 26, y, Graphics.TOP | Graphics.LEFT);
            }

            // The label is hidden while messageTimer is non-zero.
            if (bar == barAmount && messageTimer == 0) {
                g.setClip(0, 0, clipWidth, viewHeight);
                GolfPlayScreen.drawSmallText(g, barLabels[barAmount], left + 26, y + 11, 0xFFFFFF, 0);
            }

            y += 48;
        }

        if (messageTimer != 0) {
            --messageTimer;
            scrollY += scrollSpeed;
        }

    }

    /**
     * Loads the values for the stat bars.
     */
    private final void loadBarAssets() {
        // The bar image is static and loaded once for all instances. A failed load returns before
        // the labels are set, so drawSmallText would get null labels.
        if (barImage == null) {
            try {
                barImage = Image.createImage("/GenBar.png");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        // Label order matches generateCourse. Bars 0 and 1 drive the sand loop, 2 the step size, 3
        // the platform width, 4 and 5 the trees, and 6 and 7 the pit loop.
        barLabels[0] = "Bunker Rate";
        barLabels[1] = "Bunker Size";
        barLabels[2] = "Step Size";
        barLabels[3] = "Platform Size";
        barLabels[4] = "Tree Rate";
        barLabels[5] = "Tree Size";
        barLabels[6] = "Water Rate";
        barLabels[7] = "Water Size";
    }
}
