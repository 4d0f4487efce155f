/*
 * Drives the Sudoku MIDlet through the headless emulator and checks its fields and painted screen
 * after each step. All jobs share one running game through static fields, so each job starts from
 * the board, mode, cursor and skin that the job before it (in name order) left behind. Input goes
 * in through the emulator's display access as commands, key releases and pointer releases, and
 * every helper then waits for the event thread so that assertions read settled state. Tap
 * positions come from origin and the cell size that the board's paint sets. exitAndStart restarts
 * the MIDlet so stored data can be read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Each job of the game as its host runs it: one headless start shared in method order, with the
 * record store in files under a temporary user.home so that Exit and Customize can be read back
 * at the next start. The copy stays locked throughout.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SudokuTest {

    /**
     * The MIDlet of the latest start; it is reassigned on each restart, so jobs after exitAndStart
     * read the new instance.
     */
    private static Sudoku game;
    /**
     * Recorded by job01 and reused by job02, so job02 relies on job01 running first.
     */
    private static String serial;

    @BeforeClass
    public static void startGame() throws Exception {
        // Set before the first start so the file record store lands in a new, empty temporary
        // directory for each run.
        System.setProperty("user.home", Files.createTempDirectory("sudoku").toString());
        start();
    }

    /** Starts the game and waits for the activation box that follows the splash. */
    private static void start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "Sudoku"});
        // Polls every 100 ms for up to 15 seconds and fails with "no activation box" if the
        // TextBox never becomes current.
        long end = System.currentTimeMillis() + 15000;
        while (!(current() instanceof TextBox)) {
            assertTrue("no activation box", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // Read only after the box shows, so game is the instance now running.
        game = (Sudoku) MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    private static Displayable current() {
        // Null while the current MIDlet is not a Sudoku, for example between Exit and the next
        // start, so start's loop keeps polling instead of asking another MIDlet for its display.
        return MIDletBridge.getCurrentMIDlet() instanceof Sudoku ? display().getCurrent() : null;
    }

    /** Waits until the event thread has handled everything sent before. */
    private static void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially queues this runnable behind the events already sent, so the latch opens
        // only after they are handled; the 5 second wait fails the test otherwise.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Chooses the command with this label on the current screen, as its menu does. */
    private static void command(String label) throws InterruptedException {
        // Labels match case-insensitively, so "Ok" and "OK" both work. The first match is fired
        // with the current screen as its source, and the call syncs before returning.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equalsIgnoreCase(label)) {
                display().commandAction(command, current());
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    private static void key(int keyCode) throws InterruptedException {
        // Sends only a key release, then waits for it to be handled.
        display().keyReleased(keyCode);
        sync();
    }

    private static void digit(int value) throws InterruptedException {
        // KEY_NUM0 to KEY_NUM9 are consecutive key codes, so digit(5) sends KEY_NUM5 and digit(0)
        // sends KEY_NUM0.
        key(Canvas.KEY_NUM0 + value);
    }

    private static void action(int gameAction) throws InterruptedException {
        // Asks the canvas for its own key code for the game action, so the arrows follow the
        // device's key map; the current screen must be a Canvas.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Where the grid starts on a side of the canvas; the board's paint sizes its cells. */
    private static int origin(int side) throws InterruptedException {
        // A cell size of 0 means the board has not been painted yet, so it is painted once to size
        // its cells.
        if (game.cellSize == 0) paintBoard();
        // The shift binds after the subtraction, so this halves the spare space: side 240 with
        // cellSize 20 gives grid 183 and (240 - 183) >> 1 = 28.
        return side - (game.cellSize * 9 + 3) >> 1;
    }

    private static void tap(int row, int col) throws InterruptedException {
        Canvas board = (Canvas) current();
        // Adds one pixel for each box line crossed (col / 3) and half a cell to hit the centre:
        // origin 28, cellSize 20, col 4 gives 28 + 80 + 1 + 10 = 119.
        display().pointerReleased(origin(board.getWidth()) + col * game.cellSize + col / 3 + game.cellSize / 2,
                origin(board.getHeight()) + row * game.cellSize + row / 3 + game.cellSize / 2);
        sync();
    }

    /** Dismisses the current alert, checking its title, and returns to the screen behind it. */
    private static String dismiss(String title) throws InterruptedException {
        Alert alert = (Alert) current();
        assertEquals(title, alert.getTitle());
        command("OK");
        // The alert object is kept, so its text can still be read after OK and returned for the
        // caller's checks.
        return alert.getString();
    }

    /** The board as the device paints it. */
    private static Image paintBoard() throws InterruptedException {
        final BoardCanvas board = (BoardCanvas) current();
        final Image image = Image.createImage(board.getWidth(), board.getHeight());
        // Paints on the event thread so it does not race with event handling; the following sync
        // returns only after the paint has run.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                board.paint(image.getGraphics());
            }
        });
        sync();
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the comparisons use 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    private static int[][] copy(int[][] grid) {
        int[][] copy = new int[9][];
        // Clones each row so later changes to the game do not alter the snapshot.
        for (int i = 0; i < 9; i++) copy[i] = grid[i].clone();
        return copy;
    }

    private static int count(int[][] grid, int value) {
        int n = 0;
        for (int[] row : grid) for (int cell : row) if (cell == value) n++;
        return n;
    }

    private static int conflicts() {
        int n = 0;
        for (boolean[] row : game.conflicts) for (boolean cell : row) if (cell) n++;
        return n;
    }

    private static void exitAndStart() throws Exception {
        // Exit ends the MIDlet and start waits for the new activation box. Cancel and the "SUDOKU
        // Suite" alert then bring back the board.
        command("Exit");
        start();
        command("Cancel");
        dismiss("SUDOKU Suite");
    }

    @Test
    public void job01StartShowsDefaultPuzzleBehindActivationBox() throws Exception {
        // The default puzzle has 33 cells in state 4, the state that clues have in the jobs below;
        // mode 1 is the mode that Game Mode selects.
        assertEquals(33, count(game.cellStates, 4));
        assertEquals(1, game.mode);
        TextBox box = (TextBox) current();
        serial = box.getString();
        int number = Integer.parseInt(serial);
        assertTrue(number >= 1001 && number <= 8192);
        assertEquals("SN:" + serial, box.getTitle());
    }

    @Test
    public void job02ActivationBoxStaysLockedUntilCancel() throws Exception {
        TextBox box = (TextBox) current();
        // Neither an empty code nor the serial itself unlocks: the box stays current after each
        // Ok.
        box.setString("");
        command("Ok");
        assertSame(box, current());
        // the serial number itself is never its own activation code
        box.setString(serial);
        command("Ok");
        assertSame(box, current());
        command("Cancel");
        assertTrue(dismiss("SUDOKU Suite").startsWith("Activate me now"));
        assertTrue(current() instanceof Canvas);
        // the digits are drawn: a clue's cell has dark pixels where an empty cell has none
        Image screen = paintBoard();
        // x is the centre of cell (0,0), which holds the clue 2, and x + 2 * cs is cell (0,2),
        // which is empty. Both are in the first box, so no box-line pixel is added.
        int cs = game.cellSize, x = origin(screen.getWidth()) + cs / 2,
                y = origin(screen.getHeight()) + cs / 2 + 1, dark = 0;
        for (int i = -2; i <= 2; i++) {
            // Of five pixels across each centre, the clue counts those whose blue channel is below
            // 0x40, while the empty cell must be pure white at all five.
            if ((pixel(screen, x + i, y) & 0xff) < 0x40) dark++;
            assertEquals(0xffffff, pixel(screen, x + 2 * cs + i, y));
        }
        assertTrue(dark > 0);
    }

    @Test
    public void job03HelpShowsElevenTopics() throws Exception {
        command("Help");
        List help = (List) current();
        assertEquals(11, help.size());
        for (int i = 0; i < help.size(); i++) {
            // Selects each topic and fires SELECT_COMMAND, as choosing the item in the list would.
            help.setSelectedIndex(i, true);
            display().commandAction(List.SELECT_COMMAND, help);
            sync();
            Alert alert = (Alert) current();
            // Each alert title starts with the first four letters of its topic, in upper case.
            assertTrue(alert.getTitle().startsWith(help.getString(i).toUpperCase().substring(0, 4)));
            assertFalse(alert.getString().length() == 0);
            command("OK");
            assertSame(help, current());
        }
        command("Back");
        assertTrue(current() instanceof Canvas);
    }

    @Test
    public void job04GameModeKeysAndTaps() throws Exception {
        command("Game Mode");
        // The first tap only moves the cursor (row * 9 + col = 2). Each later tap on the same cell
        // steps the player's value (state 3): 0, 1, 2.
        tap(0, 2);
        assertEquals(2, game.cursor);
        assertEquals(0, game.values[0][2]);
        tap(0, 2);
        assertEquals(1, game.values[0][2]);
        assertEquals(3, game.cellStates[0][2]);
        tap(0, 2);
        assertEquals(2, game.values[0][2]);
        // After 9, a tap wraps the value to 0.
        digit(9);
        tap(0, 2);
        assertEquals(0, game.values[0][2]);
        digit(5);
        assertEquals(5, game.values[0][2]);
        assertEquals(3, game.cellStates[0][2]);
        // Key 0 clears both the value and the state.
        digit(0);
        assertEquals(0, game.values[0][2]);
        assertEquals(0, game.cellStates[0][2]);
        // fixed clues refuse keys and taps
        tap(0, 0);
        digit(5);
        tap(0, 0);
        assertEquals(2, game.values[0][0]);
        assertEquals(4, game.cellStates[0][0]);
        // the arrows wrap across the edges
        action(Canvas.LEFT);
        assertEquals(80, game.cursor);
        action(Canvas.RIGHT);
        assertEquals(0, game.cursor);
        action(Canvas.UP);
        assertEquals(72, game.cursor);
        action(Canvas.DOWN);
        assertEquals(0, game.cursor);
    }

    @Test
    public void job05EditModeWritesCluesAndMarksConflicts() throws Exception {
        command("Edit Mode");
        // In edit mode a digit writes a clue (state 4) and moves the cursor on by one cell, here
        // from 2 to 3.
        tap(0, 2);
        digit(3);
        assertEquals(3, game.values[0][2]);
        assertEquals(4, game.cellStates[0][2]);
        assertEquals(3, game.cursor);
        assertEquals(0, conflicts());
        // 2 repeats the clue at (0,0) in its row and the one at (2,3) in its column and box
        digit(2);
        assertTrue(game.conflicts[0][3] && game.conflicts[0][0] && game.conflicts[2][3]);
        assertEquals(3, conflicts());
        // After the first 0 clears (0,2), the cursor moves on to (0,3), so the second 0 clears the
        // conflicting 2.
        tap(0, 2);
        digit(0);
        digit(0);
        assertEquals(0, game.values[0][2] + game.values[0][3]);
        assertEquals(0, conflicts());
    }

    @Test
    public void job05ConflictRules() throws Exception {
        // The name sorts before job05EditMode..., so this job runs first and must leave no
        // conflicts and the 33 clues for it.
        command("Edit Mode");
        // box only: (1,2) shares the box of the 2 at (0,0), not its row or column
        tap(1, 2);
        digit(2);
        assertTrue(game.conflicts[0][0] && game.conflicts[1][2]);
        assertEquals(2, conflicts());
        tap(1, 2);
        digit(0);
        // column only: (4,3) shares the column of the 2 at (2,3)
        tap(4, 3);
        digit(2);
        assertTrue(game.conflicts[2][3] && game.conflicts[4][3]);
        assertEquals(2, conflicts());
        // a player's number in conflict leaves the fixed cells unmarked
        command("Game Mode");
        tap(4, 2);
        digit(3);
        assertTrue(game.conflicts[4][2]);
        assertFalse(game.conflicts[4][3] || game.conflicts[2][3]);
        // Clears the player's 3, which the cursor still holds.
        digit(0);
        command("Edit Mode");
        tap(4, 3);
        digit(0);
        assertEquals(0, conflicts());
        assertEquals(33, count(game.cellStates, 4));
    }

    @Test
    public void job06ClearRemovesOneDegree() throws Exception {
        command("Game Mode");
        tap(0, 2);
        digit(5);
        // The first Clear removes only the player's numbers and keeps the 33 clues; the second
        // removes the clues too, leaving an empty board for the later jobs.
        command("Clear");
        assertEquals(0, game.values[0][2]);
        assertEquals(33, count(game.cellStates, 4));
        command("Clear");
        assertEquals(81, count(game.values, 0));
    }

    @Test
    public void job07CustomizeStoresTheSkin() throws Exception {
        command("Customize");
        assertEquals(4, game.mode);
        // Mode 4 is Customize: DOWN twice selects item 2, then RIGHT, RIGHT, LEFT leaves the cell
        // background one step above where it was.
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        assertEquals(2, game.skinItem);
        int background = game.cellBackground;
        action(Canvas.RIGHT);
        action(Canvas.RIGHT);
        action(Canvas.LEFT);
        assertEquals(background + 1, game.cellBackground);
        // UP selects the item above, where RIGHT changes the screen background and leaves the cell
        // background alone.
        action(Canvas.UP);
        action(Canvas.RIGHT);
        assertEquals(background + 1, game.cellBackground);
        assertNotEquals(background, game.screenBackground);
        int screen = game.screenBackground;
        action(Canvas.FIRE);
        assertEquals(1, game.mode);
        // FIRE returned to mode 1; after the restart, both colours read back as they were stored.
        exitAndStart();
        assertEquals(background + 1, game.cellBackground);
        assertEquals(screen, game.screenBackground);
    }

    @Test
    public void job08SolveModeStaysLocked() throws Exception {
        command("Edit Mode");
        tap(0, 0);
        int[][] values = copy(game.values);
        Canvas board = (Canvas) current();
        // The pixel just above and left of the grid is blue in edit mode with the cursor on (0,0).
        int x = origin(board.getWidth()) - 1, y = origin(board.getHeight()) - 1;
        assertEquals(0x0000ff, pixel(paintBoard(), x, y));
        action(Canvas.FIRE);
        assertEquals(2, game.mode);
        Image screen = paintBoard();
        // In mode 2 that pixel matches the canvas corner instead.
        assertEquals(pixel(screen, 0, 0), pixel(screen, x, y));
        action(Canvas.UP);
        assertEquals(0, game.mode);
        // UP left mode 2 for mode 0, and a tap at the screen corner returns to mode 2. RIGHT and
        // FIRE there change no values, and DOWN leaves for mode 0 again.
        display().pointerReleased(0, 0);
        sync();
        assertEquals(2, game.mode);
        action(Canvas.RIGHT);
        action(Canvas.FIRE);
        assertEquals(2, game.mode);
        assertArrayEquals(values, game.values);
        action(Canvas.DOWN);
        assertEquals(0, game.mode);
    }

    @Test
    public void job09LockedCommandsShowActivation() throws Exception {
        command("Game Mode");
        int[][] values = copy(game.values), states = copy(game.cellStates);
        // Each of these commands only shows the activation alert and leaves the game in mode 1.
        String[] locked = {"Solve Mode", "Check", "Store", "Analyze", "Generate"};
        for (int i = 0; i < locked.length; i++) {
            command(locked[i]);
            assertTrue(dismiss("SUDOKU Suite").startsWith("Activate me now"));
            assertTrue(current() instanceof Canvas);
            assertEquals(1, game.mode);
        }
        // FIRE in game mode keeps the board canvas and changes neither values nor states.
        action(Canvas.FIRE);
        assertTrue(current() instanceof Canvas);
        assertArrayEquals(values, game.values);
        assertArrayEquals(states, game.cellStates);
    }

    @Test
    public void job10ExitSavesBoardAndCursor() throws Exception {
        command("Edit Mode");
        tap(4, 4);
        // The edit-mode 6 moves the cursor on, so the game-mode 8 goes into the next cell as a
        // player's number.
        digit(6);
        command("Game Mode");
        digit(8);
        tap(7, 7);
        int[][] values = copy(game.values), states = copy(game.cellStates);
        // Guards against comparing two empty boards, since job06 cleared everything.
        assertNotEquals(81, count(values, 0));
        exitAndStart();
        assertArrayEquals(values, game.values);
        assertArrayEquals(states, game.cellStates);
        // Cursor index of the last tap: 7 * 9 + 7 = 70.
        assertEquals(7 * 9 + 7, game.cursor);
    }
}
