/*
 * Holds all game state and drives the app: the board arrays, the mode, the skin, the saved data
 * and the command handling that the three canvases call into. The constructor and startApp put up
 * the logo and start run, which loads glyphs and tiles, reads the record store, restores the
 * autosaved game and skin, attaches commands and shows the board. solveStep places singles or a
 * guess, and it serves hints, checks, analysis and generation alike. gameData holds ten 81-byte
 * boards, with the value in the low nibble and the state in the high one, followed by the cursor;
 * board 9 is the autosave.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Sudoku extends MIDlet implements CommandListener, Runnable {

    private static final Command
            helpCommand = new Command("Help", Command.ITEM, 1),
            storeCommand = new Command("Store", Command.ITEM, 2),
            clearCommand = new Command("Clear", Command.ITEM, 3),
            checkCommand = new Command("Check", Command.ITEM, 4),
            gameModeCommand = new Command("Game Mode", Command.ITEM, 5),
            editModeCommand = new Command("Edit Mode", Command.ITEM, 6),
            solveModeCommand = new Command("Solve Mode", Command.ITEM, 7),
            analyzeCommand = new Command("Analyze", Command.ITEM, 8);
    /**
     * Package visible because LogoCanvas watches for it in addCommand.
     */
    static final Command generateCommand = new Command("Generate", Command.ITEM, 9);
    private static final Command
            customizeCommand = new Command("Customize", Command.ITEM, 10),
            exitCommand = new Command("Exit", Command.ITEM, 11),
            backCommand = new Command("Back", Command.BACK, 1),
            loadCommand = new Command("Load", Command.ITEM, 2),
            saveCommand = new Command("Save", Command.ITEM, 3),
            okCommand = new Command("Ok", Command.OK, 1),
            cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    /**
     * Indexed by cell state: 0 solved as the only candidate, 1 solved as the only place in a unit,
     * 2 solver guess, 3 entered while playing, 4 fixed. Only state 0 is white, so only state 0
     * cells show the skin background through fillBackground.
     */
    static final int[] cellColors = {0xffffff, 0x80ff80, 0xff8080, 0xcccccc, 0x8080ff},
            cellHighlightColors = {0xffffff, 0xc0ffc0, 0xffc0c0, 0xffffff, 0xc0c0ff},
            cellShadowColors = {0x000000, 0x003300, 0x330000, 0x333333, 0x000033};
    private static List helpList;
    private Alert alert;
    /**
     * 256 packed glyph entries filled by loadGlyphs; BoardCanvas picks a band of 16 by cell size.
     */
    static final int[] glyphTable = new int[256];
    Image glyphImage;
    Image boardImage;
    /**
     * The last key drawn for each cell by BoardCanvas, where -2 means stale. StoreCanvas reuses
     * [0][0] to tell whether its preview is current.
     */
    int[][] drawnCache = new int[9][9];
    /**
     * values holds 0 for an empty cell or else the digit. cellStates holds the state indices of
     * the color tables above, and conflicts holds the marks set by validateBoard.
     */
    final int[][] values = new int[9][9],
            cellStates = new int[9][9];
    final boolean[][] conflicts = new boolean[9][9];
    /**
     * candidates[r][c][d] tells whether digit d + 1 fits; solveStep refreshes it for empty cells
     * only.
     */
    private final boolean[][][] candidates = new boolean[9][9][9];
    /**
     * hintCell is the cell of the last guess, or -1. cellSize stays 0 until BoardCanvas first
     * paints.
     */
    int cursor = 0, hintCell = -1, cellSize, mode = 0;
    private RecordStore recordStore;
    private int gameRecordId = -1;
    /**
     * Ten boards of 81 bytes each, slots 0-8 for the store screen and 9 for the autosave, followed
     * by the autosaved cursor.
     */
    final byte[] gameData = new byte[9 * 9 * 10 + 1];
    int storeSlot = 0;
    private int keyRecordId = -1;
    /**
     * Two big-endian 16-bit keys read by getKeyA and getKeyB.
     */
    private final byte[] keyBytes = new byte[4];
    private int skinRecordId = -1;
    /**
     * Screen background, cell background, grid style and grid color, in that order; run reads them
     * and changeSkin writes them.
     */
    private final byte[] skinSettings = {24, 19, 1, 12, 0};
    /**
     * solution is the base grid that the generator permutes, puzzle the cells it has kept so far,
     * and workGrid its trial reduction.
     */
    private int[][] solution, puzzle = new int[9][9], workGrid = new int[9][9];
    /**
     * The listener that enterMode(-1) restores; it is set only once the board is ready.
     */
    private Sudoku savedListener;
    int previousMode;
    private static final Image[] tileImages = new Image[10];
    /**
     * 19 colors. A background index of 19 or more selects tileImages[index - 19] as a tile, so
     * valid background indices are 0..28.
     */
    static final int[] palette = {0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff,
        0xaaaaaa, 0xaa0000, 0x00aa00, 0x0000aa, 0xaaaa00, 0xaa00aa,
        0x555555, 0x550000, 0x005500, 0x000055, 0x555500, 0x550055, 0x000000};
    int screenBackground, cellBackground, gridStyle, gridColor,
            skinItem = 0;
    String[] skinItemNames = {"Background", "Screen Background", "Scheme Background", "3D", "Grid"};
    private boolean unlocked = false;
    private char[] digitBuffer = new char[6];
    private StringBuffer textBuffer = new StringBuffer();
    Canvas logoCanvas = new LogoCanvas(this);
    private Canvas boardCanvas = new BoardCanvas(this),
            storeCanvas = new StoreCanvas(this);
    // Generator thread
    private Runnable generatorTask = new Runnable() {

        public void run() {
            int i, j, k, r, c, t, s, row, col;
            // Mode 3 blocks key and pen input and detaches the board's commands while the grid is
            // rebuilt.
            enterMode(3);
            Random rand = new Random();
            // shuffle rows and columns inside the bands of the solution scheme
            for (i = 0; i < 2; i++) {
                r = rand.nextInt() & Integer.MAX_VALUE;
                for (j = 0; j < 3; j++) {
                    r >>= 2;
                    if ((c = r & 3) != 3) {
                        t = (c + 1) % 3 + j * 3;
                        c += j * 3;
                        for (k = 0; k < 9; k++) {
                            s = solution[k][c];
                            solution[k][c] = solution[k][t];
                            solution[k][t] = s;
                        }
                    }
                    r >>= 2;
                    if ((c = r & 3) != 3) {
                        t = (c + 1) % 3 + j * 3;
                        c += j * 3;
                        for (k = 0; k < 9; k++) {
                            s = solution[c][k];
                            solution[c][k] = solution[t][k];
                            solution[t][k] = s;
                        }
                    }
                }
            }
            // clone solution to adjust
            for (i = 0; i < 9; i++) {
                System.arraycopy(solution[i], 0, puzzle[i], 0, 9);
            }
            // reduce
            int[] batchSizes = {25, 16, 9, 5};
            // Batches of 25, 16, 9 and 5 removals, 55 at most. Each batch is retried on a fresh
            // copy until one trial solves without a guess, and that trial is kept, or until
            // batchSizes[i] trials have failed, which leaves puzzle unchanged.
            for (i = 0; i < batchSizes.length; i++) {
                k = 0;
                reduce:
                while (k < batchSizes[i]) {
                    // clone adjust scheme to modify
                    for (j = 0; j < 9; j++) {
                        System.arraycopy(puzzle[j], 0, workGrid[j], 0, 9);
                    }
                    // count numbers
                    for (j = r = 0; j < 9; j++) {
                        for (c = 0; c < 9; c++) {
                            if (workGrid[j][c] != 0) {
                                r++;
                            }
                        }
                    }
                    // delete randomically
                    for (j = 0; j < batchSizes[i]; j++) {
                        // c is a 1-based position among filled cells, so c == 0 removes nothing
                        // and a batch can remove fewer cells than batchSizes[i]. r stays positive
                        // because at most 55 of 81 cells are ever removed.
                        c = (rand.nextInt() & Integer.MAX_VALUE) % r;
                        if (c != 0) {
                            t = 0;
                            removeCell:
                            for (row = 0; row < 9; row++) {
                                for (col = 0; col < 9; col++) {
                                    if (workGrid[row][col] != 0 && ++t == c) {
                                        workGrid[row][col] = 0;
                                        r--;
                                        break removeCell;
                                    }
                                }
                            }
                        }
                    }
                    // solve
                    for (row = 0; row < 9; row++) {
                        for (col = 0; col < 9; col++) {
                            // Kept cells become fixed (state 4) and removed ones empty, so
                            // solveStep works on the trial alone.
                            setCellState(row, col, workGrid[row][col], -1);
                        }
                    }
                    solving:
                    while (true) {
                        // Each step repaints, so the board shows progress while this thread runs.
                        boardCanvas.repaint();
                        solveStep();
                        // more solutions: try another reduction
                        for (row = 0; row < 9; row++) {
                            for (col = 0; col < 9; col++) {
                                // A state 2 cell is a guess, so singles alone cannot solve this
                                // trial and it counts as a failure.
                                if (cellStates[row][col] == 2) {
                                    k++;
                                    continue reduce;
                                }
                            }
                        }
                        // not solved yet
                        for (row = 0; row < 9; row++) {
                            for (col = 0; col < 9; col++) {
                                if (values[row][col] == 0) {
                                    continue solving;
                                }
                            }
                        }
                        // keep last data
                        for (row = 0; row < 9; row++) {
                            // Solved by singles alone, so the reduction is kept and the next batch
                            // starts from it.
                            System.arraycopy(workGrid[row], 0, puzzle[row], 0, 9);
                        }
                        break;
                    }
                    break;
                }
            }
            // setup last data
            for (j = 0; j < 9; j++) {
                for (k = 0; k < 9; k++) {
                    // The kept puzzle becomes the board, every given cell fixed, and analyze
                    // reports on it.
                    setCellState(j, k, puzzle[j][k], -1);
                }
            }
            analyze("SUDOKU GENERATE");
            enterMode(-1);
        }
    };

    // Lifecycle
    public Sudoku() {
        // Adding this command makes LogoCanvas load its image.
        logoCanvas.addCommand(generateCommand);
    }

    // --- Application Life Cycle ---
    public void startApp() throws MIDletStateChangeException {
        // The logo's first paint clears logoCanvas, so a later startApp does not start run again.
        if (logoCanvas != null) {
            showScreen(logoCanvas);
            new Thread(this).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Update Storage
        clearCells(3);
        // Solver cells are dropped and the board is autosaved into slot 9 before the record is
        // written.
        saveGame(9);
        writeRecord(gameRecordId, gameData);
        notifyDestroyed();
    }

    // Load glyph table from /dx
    private void loadGlyphs() throws IOException {
        int i, x = 0, baseline = 0, leading = 0;
        InputStream inputStream = null;
        try {
            inputStream = getClass().getResourceAsStream("/dx");
            if (inputStream == null) throw new IOException("/dx unfound");
            glyphImage = Image.createImage("/num.png");
            if (glyphImage == null) throw new IOException("/num.png unfound");
            // Each of the 256 entries is either one zero byte, meaning no glyph, or two bytes
            // giving the width, the height and a row-break flag in bit 15. Glyphs sit left to
            // right in the glyph image, and a flagged glyph starts a new row below the tallest
            // glyph of the previous row. Two glyphs 7 and 9 wide on one row get x = 0 and x = 7.
            for (i = 0; i < glyphTable.length; ++i) {
                // load items: width in bits 0-4, height in bits 5-9, zero for a missing glyph
                glyphTable[i] = inputStream.read() & 0xff;
                if (glyphTable[i] != 0) {
                    glyphTable[i] |= (inputStream.read() & 0xff) << 8;
                    // linefeed advance
                    if ((glyphTable[i] & (1 << 15)) != 0) {
                        baseline += leading;
                        x = 0;
                        leading = 0;
                    }
                    // save position in the glyph image
                    glyphTable[i] |= baseline << 24 | x << 16;
                    // leading max
                    leading = Math.max(leading, (glyphTable[i] >>> 5) & 0x1f);
                    // append advance
                    x += glyphTable[i] & 0x1f;
                }
            }
        } finally {
            try {
                inputStream.close();
            } catch (Exception exception) {
            }
        }
    }

    private void loadTileImages() throws IOException {
        String[] names = {"/0", "/1", "/2", "/3", "/4", "/5", "/6", "/7", "/8", "/9"};
        for (int i = 0; i < tileImages.length; ++i) {
            // These are the tiles fillBackground uses for backgrounds 19..28. Digits are drawn from
            // the glyph image instead.
            tileImages[i] = Image.createImage(names[i]);
        }
    }

    public void run() {
        try {
            // Start sleeping
            long initialTime = -System.currentTimeMillis();
            try {
                // initialTime holds the negated start time, so adding the time after setup gives
                // the elapsed milliseconds.
                Thread.sleep(500);
            } catch (InterruptedException exception) {
            }
            // Initialize
            loadGlyphs();
            loadTileImages();
            // Registered data
            recordStore = RecordStore.openRecordStore("a4G45j6C", true);
            for (RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false); recordEnumeration.hasNextElement(); ) {
                int recordId = recordEnumeration.nextRecordId();
                if (recordStore.getRecordSize(recordId) == 4) {
                    recordStore.getRecord(keyRecordId = recordId, keyBytes, 0);
                } else if (recordStore.getRecordSize(recordId) == gameData.length) {
                    recordStore.getRecord(gameRecordId = recordId, gameData, 0);
                } else if (recordStore.getRecordSize(recordId) == skinSettings.length) {
                    recordStore.getRecord(skinRecordId = recordId, skinSettings, 0);
                }
            }
            if (gameRecordId < 0) gameRecordId = writeRecord(-1, gameData);
            if (keyRecordId < 0) keyRecordId = writeRecord(-1, keyBytes);
            if (skinRecordId < 0) skinRecordId = writeRecord(-1, skinSettings);
            // The stored skin bytes are clamped: backgrounds to 0..28, style to 0..4 and color to
            // 0..18.
            screenBackground = skinSettings[0];
            if (screenBackground < 0) screenBackground = 0;
            else if (screenBackground >= tileImages.length + palette.length)
                screenBackground = tileImages.length + palette.length - 1;
            cellBackground = skinSettings[1];
            if (cellBackground < 0) cellBackground = 0;
            else if (cellBackground >= tileImages.length + palette.length)
                cellBackground = tileImages.length + palette.length - 1;
            gridStyle = skinSettings[2];
            if (gridStyle < 0) gridStyle = 0;
            else if (gridStyle >= 5) gridStyle = 4;
            gridColor = skinSettings[3];
            if (gridColor < 0) gridColor = 0;
            else if (gridColor >= palette.length) gridColor = palette.length - 1;
            // Read before the board is shown; getKeyA creates and stores a first key when none is
            // valid.
            int securityValueA = getKeyA(),
                    securityValueB = getKeyB();
            // Register commands
            boardCanvas.addCommand(helpCommand);
            boardCanvas.addCommand(storeCommand);
            boardCanvas.addCommand(clearCommand);
            boardCanvas.addCommand(checkCommand);
            boardCanvas.addCommand(gameModeCommand);
            boardCanvas.addCommand(editModeCommand);
            boardCanvas.addCommand(solveModeCommand);
            boardCanvas.addCommand(analyzeCommand);
            boardCanvas.addCommand(generateCommand);
            boardCanvas.addCommand(customizeCommand);
            boardCanvas.addCommand(exitCommand);
            // Store screen commands
            storeCanvas.addCommand(backCommand);
            storeCanvas.addCommand(loadCommand);
            storeCanvas.addCommand(saveCommand);
            // Load scheme
            loadGame(9);
            // Default scheme when the stored one is empty
            defaultScheme:
            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 9; c++) {
                    if (values[r][c] != 0) break defaultScheme;
                    if (r == 8 && c == 8) {
                        cursor = 0;
                        setCell(0, 0, 2);
                        setCell(0, 1, 7);
                        setCell(0, 5, 1);
                        setCell(0, 8, 9);
                        setCell(1, 0, 8);
                        setCell(1, 1, 9);
                        setCell(1, 4, 6);
                        setCell(1, 7, 3);
                        setCell(2, 2, 4);
                        setCell(2, 3, 2);
                        setCell(2, 6, 7);
                        setCell(3, 2, 9);
                        setCell(3, 3, 6);
                        setCell(3, 5, 4);
                        setCell(3, 8, 5);
                        setCell(4, 1, 5);
                        setCell(4, 4, 3);
                        setCell(4, 7, 6);
                        setCell(5, 0, 4);
                        setCell(5, 3, 7);
                        setCell(5, 5, 9);
                        setCell(5, 6, 3);
                        setCell(6, 2, 8);
                        setCell(6, 5, 2);
                        setCell(6, 6, 4);
                        setCell(7, 1, 2);
                        setCell(7, 4, 4);
                        setCell(7, 7, 1);
                        setCell(7, 8, 6);
                        setCell(8, 0, 1);
                        setCell(8, 3, 8);
                        setCell(8, 7, 9);
                        setCell(8, 8, 3);
                    }
                }
            }
            // Help
            helpList = new List("SUDOKU HELP", Choice.IMPLICIT, new String[]{
                "About", "Game Mode",
                "Edit Mode", "Solve Mode",
                "Color", "Store",
                "Clear", "Check",
                "Analyze", "Generate",
                "Customize"
            }, null);
            helpList.addCommand(backCommand);
            // Base solution for the generator
            solution = new int[][]{
                {2, 7, 3, 5, 8, 1, 6, 4, 9},
                {8, 9, 1, 4, 6, 7, 5, 3, 2},
                {5, 6, 4, 2, 9, 3, 7, 8, 1},
                {3, 8, 9, 6, 2, 4, 1, 7, 5},
                {7, 5, 2, 1, 3, 8, 9, 6, 4},
                {4, 1, 6, 7, 5, 9, 3, 2, 8},
                {6, 3, 8, 9, 1, 2, 4, 5, 7},
                {9, 2, 7, 3, 4, 5, 8, 1, 6},
                {1, 4, 5, 8, 7, 6, 2, 9, 3}
            };
            // Keep the logo for at least three seconds
            initialTime += System.currentTimeMillis();
            if (initialTime < 3000) {
                Thread.sleep(3000 - initialTime);
            }
            showScreen(boardCanvas);
            // Listeners
            helpList.setCommandListener(this);
            // Listeners are attached only now, so commands do nothing during startup, and the
            // board then opens in game mode.
            savedListener = this;
            boardCanvas.setCommandListener(this);
            mode = 1;
            storeCanvas.setCommandListener(this);
            // Unlock
            if (securityValueB != 0x6f) {
                String serialNumber = intToString(securityValueA);
                TextBox textBox = new TextBox(
                        concat("SN:", serialNumber),
                        serialNumber, 6, TextField.NUMERIC);
                textBox.addCommand(okCommand);
                textBox.addCommand(cancelCommand);
                textBox.setCommandListener(this);
                showScreen(textBox);
            } else unlocked = true;
        } catch (Exception exception) {
            exception.printStackTrace();
            // Any startup failure exits through the same path as the Exit command.
            commandAction(exitCommand, null);
        }
    }

    // Events Handler
    public void commandAction(Command command, Displayable displayable) {
        int i, j;
        String message, title;
        // The commands handled before the help list work while locked. Solve, check, store, save,
        // load, generate and analyze need unlocked, and every path that falls through ends with a
        // board repaint.
        if (command == exitCommand) {
            try {
                destroyApp(false);
            } catch (MIDletStateChangeException exception) {
            }
        } else if (command == gameModeCommand) mode = 1;
        else if (command == editModeCommand) mode = 0;
        else if (command == clearCommand) clearCells(0);
        else if (command == helpCommand) showScreen(helpList);
        else if (command == backCommand) showScreen(boardCanvas);
        else if (command == customizeCommand) enterMode(4);
        else if (command == okCommand) {
            // Unlock if correct serial number
            j = parseDigits(digitBuffer, ((TextBox) displayable).getChars(digitBuffer));
            // j is the number typed into the box, parsed up to its first non-digit; 0 changes
            // nothing.
            if (j > 0) try {
                i = getKeyA();
                if (i == 0x6f) {
                    // Unlocked copy: turn the entered serial number into its activation code
                    if (j != 0x6f && j >= 0x3e9 && j <= 0x2000)
                        ((TextBox) displayable).setChars(digitBuffer, 0,
                                writeDigits(digitBuffer, (j ^ 0x18f7) + 0x3e9));
                } else {
                    // Check activation code
                    if (((j - 0x3e9 ^ i) & 0x1fff) == 6391) {
                        j = 0x6f;
                        setKeyB(0x6f);
                    }
                    // Special code stores the unlocked serial
                    else if (j == 832875) setKeyA(i = 0x6f);
                    else j = 0;
                }
                // Only a matching code leaves j at 0x6f and unlocks.
                if (j == 0x6f) {
                    // Unlock
                    unlocked = true;
                    showScreen(boardCanvas);
                }
            } catch (Exception exception) {
            }
            return;
        } else if (command == cancelCommand) {
            showMessageOn("SUDOKU Suite",
                    "Activate me now and have fun!\n"
                            + "http://puzzles.example\n"
                            + "mailto:info@puzzles.example", true, boardCanvas);
            return;
        } else if (displayable == helpList) {
            // Each help entry shows an alert that returns to the help list.
            j = helpList.getSelectedIndex();
            message = title = null;
            switch (j) {
                case 0:
                    title = "ABOUT";
                    message = "Kit to game, to solve and to generate  SUDOKU\n"
                            + "by Sam Carter\n\n"
                            + "http://puzzles.example\n"
                            + "mailto:info@puzzles.example";
                    break;
                case 1:
                    title = "GAME HELP";
                    message = "To play to SUDOKU\n\n"
                            + "HIGHLIGHT\n- red cursor\n\n"
                            + "KEYS\n- 1-9, edit\n- 0, cancel\n- ARROWS, cursor moves\n- FIRE, hint\n\n"
                            + "PEN\n- PUSH cell, number increases\n- PUSH out grid, hint\n\n"
                            + "HINT\n- it underlines the resolveable cells";
                    break;
                case 2:
                    title = "EDIT HELP";
                    message = "To edit an SUDOKU\n\n"
                            + "HIGHLIGHT\n- blue cursor\n\n"
                            + "KEYS\n- 1-9, edit\n- 0, cancel\n- ARROWS, cursor moves\n- FIRE, go solve mode\n\n"
                            + "PEN\n- PUSH cell, number increases\n- PUSH out grid, go solve mode";
                    break;
                case 3:
                    title = "SOLVE HELP";
                    message = "It resolves SUDOKU\n\n"
                            + "HIGHLIGHT\n- without cursor\n\n"
                            + "KEYS\n- LEFT, cancel\n- RIGHT, resolve\n- FIRE, resolve or, if last solution is red, browse his solutions\n- UP DOWN, go edit mode\n\n"
                            + "PEN\n- PUSH out grid, resolve\n- PUSH red cell, if last, browse his solutions\n- PUSH grid, go edit mode";
                    break;
                case 4:
                    title = "COLOR HELP";
                    message = "BLUE\nFixed cells\n\nWHITE (TRANSPARENT)\ncells in which only a number is possible\n\nGREEN\n"
                            + "cells with more possible numbers, but of which only one is valid\n\nRED\n"
                            + "cells with more possible numbers. The scheme has more solutions\n\nGREY\n"
                            + "cells resolved by playing";
                    break;
                case 5:
                    title = "STORE HELP";
                    message = "Nine slot where to save your games\n\nKEYS\n"
                            + "- ARROWS, cursor moves\n\nPEN\n- PUSH slot, activate\n\nMENU\n"
                            + "- Load, load game\n- Save, save game\n- Back, return";
                    break;
                case 6:
                    title = "CLEAR HELP";
                    message = "Erease 'for degrees':\n- before the hint\n- then the soluctions\n- and in the last the fixed cells";
                    break;
                case 7:
                    title = "CHECK HELP";
                    message = "It writes x up the wrong numbers according SUDOKU's rules\n\nNOTE\n- the accord doesn't mean exactness";
                    break;
                case 8:
                    title = "ANALYZE HELP";
                    message = "It calculates and show:\n- number of fixed cells\n- a esteem of difficulty EASY MIDDLE HARD\n- number of steps to complete scheme";
                    break;
                case 9:
                    title = "GENERATE HELP";
                    message = "It generates new SUDOKU of different levels, at random\n\nNOTE\n- at the end it calls Analyze";
                    break;
                case 10:
                    title = "CUSTOMIZE HELP";
                    message = "To customize the skin\n\nKEYS\n- UP DOWN, browse items\n"
                            + "- LEFT RIGHT, browse alternatives\n"
                            + "- FIRE, return";
                    break;
            }
            if (message != null) showMessage(title, message, false);
            return;
        } else if (!unlocked) {
            showActivation();
            return;
        } else {
            if (command == solveModeCommand) mode = 2;
            else if (command == checkCommand) validateBoard(true);
            else if (command == storeCommand) showScreen(storeCanvas);
            else if (command == saveCommand) {
                // Saves into the selected slot and stores all ten boards; -3 makes StoreCanvas
                // rebuild its preview.
                saveGame(storeSlot);
                writeRecord(gameRecordId, gameData);
                drawnCache[0][0] = -3;
                storeCanvas.repaint();
                return;
            } else if (command == loadCommand) {
                // Only the arrays change here. The board redraws every cell when it is shown
                // again, because the store preview left drawnCache at -2.
                loadGame(storeSlot);
                return;
            } else if (command == generateCommand) {
                // The generator runs on its own thread so the display can repaint after each
                // solver step.
                new Thread(generatorTask).start();
                return;
            } else if (command == analyzeCommand) {
                // In mode 3, solveStep skips its game-mode hint rule and input is blocked while
                // the analysis runs.
                enterMode(3);
                analyze("ANALYZE SUDOKU");
                enterMode(-1);
            } else return;
        }
        boardCanvas.repaint();
    }

    // Draw selection around cell
    final void drawSelection(Graphics g, int ox, int oy, int cs) {
        // A black frame cs + 2 wide, then two frames shifted one and two pixels up and left, blue
        // in edit mode and red otherwise.
        g.setColor(0x000000);
        g.drawRect(ox, oy, cs + 2, cs + 2);
        g.setColor(mode != 0 ? 0xff0000 : 0x0000ff);
        g.drawRect(ox - 1, oy - 1, cs + 1, cs + 1);
        g.drawRect(ox - 2, oy - 2, cs + 3, cs + 3);
    }

    // Bypass IllegalArgumentException
    final int gameAction(int keyCode) {
        // getGameAction throws IllegalArgumentException for an invalid key code. Returning 0
        // matches no action, so callers return without a repaint. The board canvas maps keys for
        // the store screen too.
        try {
            return boardCanvas.getGameAction(keyCode);
        } catch (IllegalArgumentException exception) {
            return 0;
        }
    }

    // Fill an area with a palette color or, for larger types, a tiled image aligned to (dx, dy)
    final void fillBackground(Graphics g, int type, int dx, int dy, int ox, int oy, int w, int h) {
        int i, cw, ch, x, y;
        // The type applies only when the current color is white; any other color is used as it is,
        // so callers first set white or a state color. Types 0..18 index the palette and 19..28
        // the tiles.
        if (g.getColor() == 0xffffff) {
            if (type >= palette.length) {
                type -= palette.length;
                cw = tileImages[type].getWidth();
                x = ox + w;
                // Tiling starts at the last tile edge, counted from (dx, dy), at or before ox, so
                // tiles line up across calls: dx = -15, ox = 24 and a tile width of 16 give 17.
                ox = dx + (ox - dx) / cw * cw;
                ch = tileImages[type].getHeight();
                y = oy + h;
                for (oy = dy + (oy - dy) / ch * ch; oy < y; oy += ch) for (i = ox; i < x; i += cw)
                    g.drawImage(tileImages[type], i, oy, Graphics.TOP | Graphics.LEFT);
                return;
            } else g.setColor(palette[type]);
        }
        g.fillRect(ox, oy, w, h);
    }

    // Customize skin
    final void changeSkin(int step) {
        // A step of ±1 only selects another item. Any other step changes the current item's value
        // by its sign, wraps it and stores the skin at once.
        if (step != 1 && step != -1) {
            step = step > 0 ? 1 : -1;
            switch (skinItem) {
                case 0:
                    // Item 0 sets both backgrounds from the next cell background: 28 + 1 wraps to
                    // (28 + 1 + 29) % 29 = 0.
                    skinSettings[0] = skinSettings[1] = (byte) (
                            cellBackground = screenBackground = (cellBackground + step + (tileImages.length + palette.length)) % (tileImages.length + palette.length));
                    break;
                case 1:
                    skinSettings[0] = (byte) (screenBackground = (screenBackground + step + (tileImages.length + palette.length)) % (tileImages.length + palette.length));
                    break;
                case 2:
                    skinSettings[1] = (byte) (cellBackground = (cellBackground + step + (tileImages.length + palette.length)) % (tileImages.length + palette.length));
                    break;
                case 3:
                    skinSettings[2] = (byte) (gridStyle = (gridStyle + step + 5) % 5);
                    break;
                case 4:
                    skinSettings[3] = (byte) (gridColor = (gridColor + step + palette.length) % palette.length);
                    break;
            }
            writeRecord(skinRecordId, skinSettings);
        } else skinItem = (skinItem + skinItemNames.length + step) % skinItemNames.length;
    }

    // Manage board
    final void setCellValue(int row, int col, int value) {
        setCell(row, col, value);
        // Edit mode always revalidates, while other modes revalidate only when a conflict is
        // marked, so the marks clear once the conflict is resolved. col is -1 only when the search
        // broke out, because a finished loop leaves it at 9.
        if (mode == 0) col = -1;
        else {
            checkConflicts:
            for (row = 0; row < 9; row++)
                for (col = 0; col < 9; col++)
                    if (conflicts[row][col]) {
                        col = -1;
                        break checkConflicts;
                    }
        }
        if (col == -1) validateBoard(false);
    }

    private void setCell(int row, int col, int value) {
        // In game mode a non-zero entry becomes played (state 3); otherwise setCellState derives 0
        // for empty and 4 for fixed.
        setCellState(row, col, value, mode == 1 && value != 0 ? 3 : -1);
    }

    private void setCellState(int row, int col, int value, int state) {
        values[row][col] = value;
        cellStates[row][col] = state != -1 ? state : value == 0 ? 0 : 4;
        // Every new value drops the conflict mark until the next validateBoard.
        conflicts[row][col] = false;
    }

    // Move the hint cell to its next candidate number
    final void selectNextCandidate() {
        int row, col, i, j;
        row = hintCell / 9;
        col = hintCell % 9;
        // Steps from the current digit to the next true candidate, wrapping from 9 to 1, and stops
        // back at the start if nothing else fits. After solveStep sets 9, i wraps from 8 to 0, so
        // the smallest candidate comes first.
        j = (i = values[row][col] - 1);
        do
            ++i;
        while ((i %= 9) != j && !candidates[row][col][i]);
        values[row][col] = i + 1;
    }

    // Main interactions
    final void checkOrFinish() {
        // Check and solve
        if (unlocked) checkSolved();
    }

    private void checkSolved() {
        int i = 0;
        // If no fails...
        if (validateBoard(true)) {
            // Only game mode counts filled cells. Elsewhere i stays 0, so a valid board always
            // gets a solver step.
            if (mode == 1) for (int r = 0; r < 9; r++)
                for (int c = 0; c < 9; c++)
                    if (values[r][c] != 0) ++i;
            // A full, valid board in game mode shows the completion message.
            if (i < 9 * 9) solveStep();
            else showMessage("SUDOKU Suite", "Schema completato\n\nComplimenti!", true);
        }
    }

    private boolean validateBoard(boolean showAlert) {
        boolean error = false, userError = false;
        int i, c;
        // Game mode first removes solver cells, so a check also takes away a shown hint.
        if (mode == 1) clearCells(3);
        // A value that appears more than once in its row, column or box marks the cell.
        for (i = 0; i < 9; i++) for (c = 0; c < 9; c++)
            if (values[i][c] != 0 && (countInRow(i, values[i][c]) > 1 || countInColumn(c, values[i][c]) > 1 || countInBox(i, c, values[i][c]) > 1)) {
                conflicts[i][c] = true;
                error = true;
                if (cellStates[i][c] != 4) userError = true;
            } else conflicts[i][c] = false;
        // when a non-fixed number is involved, fixed cells are not marked
        if (userError) for (i = 0; i < 9; i++) for (c = 0; c < 9; c++)
            if (conflicts[i][c] && cellStates[i][c] == 4) conflicts[i][c] = false;
        if (error && showAlert) showMessage("CHECK", "Some numbers are not according SUDOKU's rules", true);
        return !error;
    }

    private void solveStep() {
        int i, c, n, v, w, p;
        v = 0;
        // hintCell is cleared here and set again only by a guess below.
        hintCell = -1;
        // while playing, a new hint only when no hint is shown
        if (mode == 1) for (i = 0; i < 9; i++) for (c = 0; c < 9; c++)
            if (values[i][c] != 0 && cellStates[i][c] < 3) return;
        // Candidates are rebuilt for empty cells only. Filled cells keep the entries from when
        // they were empty, and selectNextCandidate uses those for the guessed cell.
        for (i = 0; i < 9; i++) for (c = 0; c < 9; c++) if (values[i][c] == 0)
            for (n = 0; n < 9; n++)
                candidates[i][c][n] = countInRow(i, n + 1) == 0 && countInColumn(c, n + 1) == 0 && countInBox(i, c, n + 1) == 0;
        // cells with a single candidate
        for (i = 0; i < 9; i++) for (c = 0; c < 9; c++)
            if (values[i][c] == 0) {
                w = n = 0;
                for (int k = 0; k < 9; k++) if (candidates[i][c][k]) {
                    w = k + 1;
                    ++n;
                }
                // Every naked single found in this pass is placed, as state 0.
                if (n == 1) {
                    setCellState(i, c, w, 0);
                    v++;
                }
            }
        // numbers with a single place in a row
        if (v == 0) for (i = 0; i < 9; i++) for (c = 0; c < 9; c++) {
            // Each later rule runs only if nothing has been placed yet. Here i is the row and c
            // the digit index, and a digit with exactly one empty place in the row goes there as
            // state 1.
            w = c + 1;
            n = p = 0;
            for (int k = 0; k < 9; k++)
                if (values[i][k] == 0 && candidates[i][k][c]) {
                    p = k;
                    ++n;
                }
            if (n == 1) {
                setCellState(i, p, w, 1);
                v++;
            }
        }
        // numbers with a single place in a column
        if (v == 0) for (i = 0; i < 9; i++) for (c = 0; c < 9; c++) {
            // Here i is the column and c the digit index.
            w = c + 1;
            n = p = 0;
            for (int k = 0; k < 9; k++)
                if (values[k][i] == 0 && candidates[k][i][c]) {
                    p = k;
                    ++n;
                }
            if (n == 1) {
                setCellState(p, i, w, 1);
                v++;
            }
        }
        // numbers with a single place in a box
        if (v == 0) for (int ix = 0; ix < 9; ix += 3) for (int cx = 0; cx < 9; cx += 3) for (w = 0; w < 9; w++) {
            // w is the digit index. ii and ic keep the last place seen, which is used only when
            // exactly one place exists.
            n = 0;
            int ii = 0;
            int ic = 0;
            for (int rx = 0; rx < 3; rx++) for (int cc = 0; cc < 3; cc++)
                if (values[ix + rx][cx + cc] == 0 && candidates[ix + rx][cx + cc][w]) {
                    ii = ix + rx;
                    ic = cx + cc;
                    ++n;
                }
            if (n == 1) {
                setCellState(ii, ic, w + 1, 1);
                v++;
            }
        }
        // otherwise try the empty cell with the fewest candidates
        if (v == 0) {
            // Fallback guess: the empty cell with the fewest candidates, the first in reading
            // order on ties, gets 9 in state 2 and then its first candidate. A cell with no
            // candidate counts 0 and is picked first, so an unsolvable board still produces a
            // state 2 cell.
            n = 10;
            for (i = 0; i < 9; i++) for (c = 0; c < 9; c++)
                if (values[i][c] == 0) {
                    w = 0;
                    for (int k = 0; k < 9; k++)
                        if (candidates[i][c][k]) ++w;
                    if (n > w) {
                        n = w;
                        hintCell = i * 9 + c;
                    }
                }
            if (n < 10) {
                setCellState(hintCell / 9, hintCell % 9, 9, 2);
                selectNextCandidate();
            }
        }
    }

    private int countInRow(int row, int value) {
        int i = 0, n = 0;
        // Counting stops at two, so the result is 0, 1 or 2, and callers only compare it with 0
        // and 1.
        do if (values[row][i] == value && ++n > 1) break; while (++i < 9);
        return n;
    }

    private int countInColumn(int column, int value) {
        int i = 0, n = 0;
        do if (values[i][column] == value && ++n > 1) break; while (++i < 9);
        return n;
    }

    private int countInBox(int row, int column, int value) {
        int n = 0;
        // i and j are the top-left cell of the box; row 5 gives 3.
        int i = row / 3 * 3;
        int j = column / 3 * 3;
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++)
            if (values[i + r][j + c] == value && ++n > 1) return n;
        return n;
    }

    // Store & Other Manager
    private void saveGame(int snapshot) {
        int c;
        // Only the autosave keeps the cursor, in the last byte.
        if (snapshot == 9) gameData[gameData.length - 1] = (byte) cursor;
        c = snapshot * 9 * 9;
        for (int r = 0; r < 9; r++) for (int l = 0; l < 9; l++) {
            // Each byte is value + state * 16, so a fixed 7 is 4 * 16 + 7 = 71.
            gameData[c + r * 9 + l]
                    = (byte) (values[r][l] + (cellStates[r][l] << 4));
        }
    }

    private void loadGame(int snapshot) {
        // Adding 810 keeps the stored cursor within 0..80 even if the byte reads negative.
        if (snapshot == 9) cursor = (gameData[gameData.length - 1] + 9 * 9 * 10) % (9 * 9);
        snapshot *= 9 * 9;
        for (int i = 0; i < 9 * 9; i++) {
            // An unwritten slot loads as empty cells in state 0.
            values[i / 9][i % 9] = gameData[snapshot + i] & 0xf;
            cellStates[i / 9][i % 9] = (gameData[snapshot + i] >> 4) & 0xf;
        }
    }

    private int writeRecord(int id, byte[] data) {
        try {
            // A negative id adds a record and returns its new id, and any other id overwrites that
            // record. A failure is printed and the id passed in is returned.
            if (id < 0) id = recordStore.addRecord(data, 0, data.length);
            else recordStore.setRecord(id, data, 0, data.length);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return id;
    }

    private void analyze(String title) {
        int nakedSingles, hiddenSingles, guesses, fixed = 0, total, complexity = 0, steps = 0, average, c, v, w;
        // take a snapshot
        saveGame(9);
        // The analysis starts from the fixed cells alone.
        clearCells(4);
        nakedSingles = hiddenSingles = guesses = 0;
        for (int i = 0; i < 9; i++) for (int j = 0; j < 9; j++)
            if (cellStates[i][j] == 4) ++fixed;
        total = fixed;
        do {
            // In mode 3, checkSolved validates the board and runs one solveStep. An invalid board
            // shows the check alert and places nothing, which ends the loop.
            checkSolved();
            // c, v and w start at minus the previous counts, so after the recount they hold what
            // this step added.
            c = -nakedSingles;
            v = -hiddenSingles;
            w = -guesses;
            guesses = hiddenSingles = nakedSingles = 0;
            for (int i = 0; i < 9; i++) for (int j = 0; j < 9; j++)
                if (values[i][j] != 0) switch (cellStates[i][j]) {
                    case 0:
                        nakedSingles++;
                        break;
                    case 1:
                        hiddenSingles++;
                        break;
                    case 2:
                        guesses++;
                        break;
                }
            // stop when the step solved nothing
            if (total == nakedSingles + hiddenSingles + guesses + fixed) break;
            // Each step scores (7 * naked + 3 * hidden + guesses) / (7 * empty cells before the
            // step) in units of 1/2^20. Four naked singles among 40 empty cells give (28 << 20) /
            // 280 = 104857.
            c += nakedSingles;
            v += hiddenSingles;
            w += guesses;
            // calculate complexity
            complexity += (c * 7 + v * 3 + w << 20) / (((9 * 9) - nakedSingles - hiddenSingles - guesses - fixed + c + v + w) * 7);
            ++steps;
        } while ((total = nakedSingles + hiddenSingles + guesses + fixed) != 9 * 9);
        // The mean score is rounded to units of 1/1024. The percentage shown is average * 100 /
        // 1024, rounded, so 323 shows as 32%.
        average = steps > 0 ? (complexity / steps + 512) >>> 10 : 0;
        // resume snapshot
        loadGame(9);
        // show message
        textBuffer.setLength(0);
        // The report text is Italian.
        textBuffer.append("Schema");
        // Fewer than 81 filled cells means the steps, guesses included, left the scheme unfinished.
        if (total < 9 * 9) {
            textBuffer.append("\nsenza soluzione");
        } else {
            // guesses counts the state 2 cells after the last step. Any such cell reports several
            // solutions, and then no difficulty is rated.
            textBuffer.append(guesses == 0 ? " SUDOKU" : " a pi\u00f9 soluzioni");
            textBuffer.append(" di ").append(fixed).append(" numeri fissi");
            textBuffer.append(", con difficolt\u00e0 ");
            if (guesses == 0) {
                // Below 231 is rated hard, below 323 medium, and anything higher easy.
                textBuffer.append(average < 231 ? "DIFFICILE" : average < 323 ? "MEDIA" : "FACILE");
            } else {
                textBuffer.append("NON STIMABILE");
            }
            textBuffer.append(" (").append(average * 100 + 512 >>> 10).append("%)");
            if (guesses == 0)
                textBuffer.append(", risolvibile in ").append(steps).append(" passaggi");
        }
        if (title != null) showMessage(title, textBuffer.toString(), true);
    }

    // Misc
    private void showScreen(Displayable screen) {
        Display.getDisplay(this).setCurrent(screen);
    }

    private void showAlertOn(Alert alert, Displayable previousScreen) {
        Display.getDisplay(this).setCurrent(alert, previousScreen);
    }

    private void showMessage(String title, String message, boolean asInfo) {
        showMessageOn(title, message, asInfo, null);
    }

    private void showMessageOn(String title, String message, boolean asInfo, Displayable previousScreen) {
        // One Alert is reused for every message and stays up until dismissed. With no screen given
        // it returns to whatever screen was current; otherwise it returns to previousScreen.
        if (alert == null) {
            alert = new Alert(title);
            alert.setTimeout(Alert.FOREVER);
        } else alert.setTitle(title);
        alert.setString(message);
        alert.setType(asInfo ? AlertType.INFO : null);
        if (previousScreen == null) showScreen(alert);
        else showAlertOn(alert, previousScreen);
    }

    // Clear cells whose state is below the given level; 0 clears one degree at a time
    final void clearCells(int level) {
        hintCell = -1;
        // Level 0 finds the lowest state among filled cells and clears that degree: solver cells
        // (0-2) first, then played (3), then fixed (4). A board with only fixed and played cells
        // loses its played ones.
        if (level == 0) {
            level = 4;
            for (int i = 0; i < 9; i++)
                for (int j = 0; j < 9; j++)
                    if (values[i][j] != 0 && cellStates[i][j] < level) level = cellStates[i][j];
            switch (level) {
                case 0:
                case 1:
                case 2:
                    level = 3;
                    break; // cancel hints
                case 3:
                    level = 4;
                    break; // cancel solves
                case 4:
                    level = 5;
                    break; // cancel fixeds
            }
        }
        // Every cell below the level, empty ones included, is reset to empty.
        for (int i = 0; i < 9; i++) for (int j = 0; j < 9; j++)
            if (cellStates[i][j] < level) setCell(i, j, 0);
    }

    final void enterMode(int modeType) {
        // A negative type restores the saved mode and the board listener. Any other type saves the
        // current mode and detaches the board's commands, and a second entry before the restore
        // replaces the saved mode.
        if (modeType < 0) {
            boardCanvas.setCommandListener(savedListener);
            mode = previousMode;
        } else {
            boardCanvas.setCommandListener(null);
            previousMode = mode;
            mode = modeType;
        }
    }

    public String intToString(int i) {
        return String.valueOf(i);
    }

    public String concat(String str, String str2) {
        // Reuses textBuffer, which analyze also uses, and returns a new String.
        textBuffer.setLength(0);
        textBuffer.append(str).append(str2);
        return textBuffer.toString();
    }

    public int getKeyA() {
        int i;
        i = ((keyBytes[0] & 0xff) << 8) | (keyBytes[1] & 0xff);
        // Key A is the first two bytes. A value outside 1001..8192 other than 111 is replaced by
        // one taken from the clock in 1001..8191 and stored.
        if ((i < 1001 || i > 8192) && i != 111) {
            setKeyA(i = (int) (System.currentTimeMillis() % (8192 - 1001)) + 1001);
        }
        return i;
    }

    public int getKeyB() {
        return ((keyBytes[2] & 0xff) << 8) | (keyBytes[3] & 0xff);
    }

    public void setKeyB(int i) {
        // Both keys are stored big-endian and written to the record store at once.
        keyBytes[2] = (byte) (i >>> 8);
        keyBytes[3] = (byte) i;
        writeRecord(keyRecordId, keyBytes);
    }

    public void setKeyA(int i) {
        keyBytes[0] = (byte) (i >>> 8);
        keyBytes[1] = (byte) i;
        writeRecord(keyRecordId, keyBytes);
    }

    private void showActivation() {
        showMessage("SUDOKU Suite",
                "Activate me now and have fun!\n"
                        + "http://puzzles.example\n"
                        + "mailto:info@puzzles.example", true);
    }

    private int writeDigits(char[] digits, int number) {
        int i = 0;
        while (number > 0) {
            // Digits come out least significant first and are then reversed in place, so 1234 is
            // written as 4321 and flipped. Zero writes nothing and returns 0.
            digits[i++] = (char) ((number % 10) + '0');
            number /= 10;
        }
        reverseChars(digits, i);
        return i;
    }

    private int parseDigits(char[] digits, int length) {
        int i = 0, number = 0;
        // Stops at the first non-digit; input with no digits gives 0.
        while (i < length && digits[i] >= '0' && digits[i] <= '9')
            number = number * 10 + digits[i++] - '0';
        return number;
    }

    private void reverseChars(char[] chars, int length) {
        char ch;
        int i = length - 1;
        int n = length >> 1;
        // Swaps pairs from the ends toward the middle; with an odd length the middle character
        // stays put.
        while (--n >= 0) {
            ch = chars[n];
            chars[n] = chars[i - n];
            chars[i - n] = ch;
        }
    }

}
