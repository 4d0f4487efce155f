/*
 * Draws the 9x9 board into an off-screen image held by the Sudoku object and turns key and pen
 * releases into cursor moves, edits and mode changes on that shared state. Each cell's look is
 * packed into one int key, and a cell is redrawn only when its key differs from the one kept in
 * drawnCache. The finished image is copied centred on the screen, with the cursor frame and, while
 * customizing, the name of the selected skin item. paint must run before pointerReleased can act,
 * because it sets cellSize, which the pen handling uses for hit testing. Mode 0 is edit, 1 game, 2
 * solve, 3 busy while generating or analyzing, and 4 customize.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BoardCanvas extends Canvas {

    /**
     * Holds all board, skin and mode state; this canvas keeps none of its own and writes cellSize,
     * boardImage and drawnCache back into it.
     */
    private final Sudoku owner;

    BoardCanvas(Sudoku owner) {
        this.owner = owner;
    }

    public void paint(Graphics g) {
        // Sizing
        int i, j, k, n, y, cl, dx, dy, ox, oy, cw, cs,
                w = getWidth(),
                h = getHeight();
        // The smaller side is shrunk by its square over 2048, split into nine cells with room for
        // the separators, and forced odd. For 240x320: 240 - (57600 >> 11 = 28) = 212, then (212 -
        // 3) / 9 - 1 = 22, and 22 | 1 = 23.
        owner.cellSize = w <= h ? w : h;
        owner.cellSize -= owner.cellSize * owner.cellSize >> 11;
        owner.cellSize = ((owner.cellSize - 3) / 9 - 1) | 1;
        cs = owner.cellSize;
        // Nine cells, plus one pixel after boxes 3 and 6, plus the closing line. A cell size of 23
        // gives 210, which puts the board at (15, 55) on a 240x320 screen.
        cw = cs * 9 + 2 + 1;
        ox = w - cw >> 1;
        oy = h - cw >> 1;
        // Buffering
        if (owner.boardImage == null
                || owner.boardImage.getWidth() != cw
                || owner.boardImage.getHeight() != cw) {
            // The image is rebuilt when it is missing or of another size, which includes after the
            // store screen has enlarged the image it shares with this canvas. No key built below
            // is negative, so -2 never matches one.
            owner.boardImage = Image.createImage(cw, cw);
            // A new image holds no cells, so every cell is redrawn.
            for (j = 0; j < 9; j++) for (n = 0; n < 9; n++) owner.drawnCache[j][n] = -2;
        }
        Graphics buffer = owner.boardImage.getGraphics();
        // Glyph set by cell size
        y = cs - 1 - 2;
        // k is the first glyphTable index of a size band, and the digit is added to it; the free
        // height cs - 3 selects band 0, 16, 32 or 48, so cs 23 gives 20 and band 48.
        k = y < 10 ? 0 : y < 14 ? 16 : y < 18 ? 32 : 48;
        // Solver numbers are shown except while playing
        i = owner.mode != 1 && owner.mode != 3
                && (owner.mode != 4 || owner.previousMode != 1)
                ? 1 : 0;
        // Key layout: the low nibble holds the glyph choice, bits 4-6 the state (or bits 11-15 the
        // cell background for state 0, the only state that shows it), bit 7 the conflict mark,
        // bits 8-10 the grid style and bits 16 and up the grid color.
        for (j = 0; j < 9; j++) for (n = 0; n < 9; n++) {
            // Raster choice
            cl = owner.cellStates[j][n] == 0 ? owner.cellBackground << 11 : owner.cellStates[j][n] << 4;
            // i is 1 outside game and busy modes, and in customize mode unless it was entered from
            // game mode. Hidden solver cells get 0xc if filled and 0xb if empty, so a change in
            // visibility still changes the key.
            cl |= i != 0 || owner.cellStates[j][n] == 4 || owner.cellStates[j][n] == 3
                    ? owner.values[j][n] + 1 : owner.values[j][n] == 0 ? 0xb : 0xc;
            cl |= owner.conflicts[j][n] ? 0x80 : 0;
            cl |= owner.gridStyle << 8 | owner.gridColor << 16;
            // Only if changed
            if (owner.drawnCache[j][n] != cl) {
                owner.drawnCache[j][n] = cl;
                // Cell origin inside the image. One extra pixel after every third row or column
                // leaves room for the box line; row 8 with cs 23 starts at 8 * 23 + 2 = 186.
                dy = j * cs + j / 3;
                dx = n * cs + n / 3;
                // The clip keeps the fill and the bevel inside this cell and its shared border.
                buffer.setClip(dx, dy, cs + 1, cs + 1);
                buffer.setColor(Sudoku.cellColors[owner.cellStates[j][n]]);
                // The color is the state color. Only state 0 is white, so only it receives the
                // cell background, and the -ox, -oy offset lines tiles up with the screen
                // background.
                owner.fillBackground(buffer, owner.cellBackground, -ox, -oy, dx + 1, dy + 1, cs - 1, cs - 1);
                // Style 0 draws no bevel. Style 1 raises filled cells, style 2 sinks empty cells
                // and raises filled ones, style 3 raises every cell, and style 4 sinks empty cells
                // and leaves filled ones flat.
                if (owner.gridStyle > 0) {
                    if (owner.gridStyle != 3 && (owner.gridStyle == 4 || owner.values[j][n] <= 0)) {
                        if (owner.gridStyle == 2 || owner.gridStyle == 4 && owner.values[j][n] == 0) {
                            buffer.setColor(Sudoku.cellShadowColors[owner.cellStates[j][n]]);
                            buffer.drawLine(dx + 1, dy + cs - 1, dx + 1, dy + 1);
                            buffer.drawLine(dx + 1, dy + 1, dx + cs - 1, dy + 1);
                        }
                    } else {
                        // Highlight
                        buffer.setColor(Sudoku.cellHighlightColors[owner.cellStates[j][n]]);
                        buffer.drawLine(dx + 1, dy + cs - 1, dx + 1, dy + 1);
                        buffer.drawLine(dx + 1, dy + 1, dx + cs - 1, dy + 1);
                        // Shadow
                        buffer.setColor(Sudoku.cellShadowColors[owner.cellStates[j][n]]);
                        buffer.drawLine(dx + cs - 1, dy + 1, dx + cs - 1, dy + cs - 1);
                        buffer.drawLine(dx + cs - 1, dy + cs - 1, dx - 1, dy + cs - 1);
                    }
                }
                // The grid rectangle is drawn last so that neighbouring cells share one border
                // line in the grid color.
                buffer.setColor(Sudoku.palette[owner.gridColor]);
                buffer.drawRect(dx, dy, cs, cs);
                if (owner.values[j][n] > 0) {
                    // Glyph 0xff stands in for a solver digit that is hidden while playing.
                    if (i == 0 && owner.cellStates[j][n] != 4 && owner.cellStates[j][n] != 3)
                        drawGlyph(buffer, 0xff, dx, dy);
                    else drawGlyph(buffer, k + owner.values[j][n], dx, dy);
                }
                // Glyph 0 is drawn over the digit to mark a conflict.
                if (owner.conflicts[j][n]) drawGlyph(buffer, 0, dx, dy);
            }
        }
        // White lets fillBackground paint the chosen screen background instead of a plain color.
        g.setColor(0xffffff);
        owner.fillBackground(g, owner.screenBackground, 0, 0, 0, 0, w, h);
        g.drawImage(owner.boardImage, ox, oy, Graphics.TOP | Graphics.LEFT);
        // The cursor frame uses the same offsets as the cells and is drawn in edit, game and
        // customize modes.
        if (owner.mode == 0 || owner.mode == 1 || owner.mode == 4) {
            dx = ox + (owner.cursor % 9) * cs + ((owner.cursor % 9) / 3);
            dy = oy + (owner.cursor / 9) * cs + ((owner.cursor / 9) / 3);
            owner.drawSelection(g, dx, dy, cs);
        }
        if (owner.mode == 4) {
            // A black box, 4 pixels wider than the item name on each side and 2 pixels taller than
            // the font, starts at the vertical middle and holds the name, centred.
            cw = g.getFont().stringWidth(owner.skinItemNames[owner.skinItem]) + 8;
            n = g.getFont().getHeight();
            y = g.getFont().getBaselinePosition();
            dx = w >> 1;
            dy = (h >> 1) + y;
            g.setColor(0x000000);
            g.fillRect(dx - (cw >> 1), dy - y - 1, cw, n + 2);
            g.setColor(0xffffff);
            g.drawString(owner.skinItemNames[owner.skinItem], dx, dy, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    // Draw a glyph of the glyph table centered in the cell
    private void drawGlyph(Graphics g, int n, int ox, int oy) {
        // Each entry packs the width in bits 0-4, the height in 5-9, and the x and y position in
        // the glyph image in 16-23 and 24-31. The glyph is centred with (cellSize - size) / 2 + 1,
        // so a glyph 9 wide in a 23-pixel cell lands 8 pixels in.
        int i = Sudoku.glyphTable[n];
        // draw glyph
        n = i & 0x1f;
        ox = ox + ((owner.cellSize - n >> 1) + 1);
        n = (i >>> 5) & 0x1f;
        oy = oy + ((owner.cellSize - n >> 1) + 1);
        // paint glyph
        g.setClip(ox, oy, i & 0x1f, (i >>> 5) & 0x1f);
        g.drawImage(owner.glyphImage,
                ox - ((i >>> 16) & 0xff),
                oy - ((i >>> 24) & 0xff),
                Graphics.TOP | Graphics.LEFT);
    }

    // Key processing
    public void keyReleased(int keyCode) {
        // Only unmapped keys and mode 3 return without a repaint; in mode 3 the generator or the
        // analysis is changing the board.
        switch (owner.mode) {
            case 0:
            case 1:
                // Digit keys write at the cursor, and 0 clears the cell.
                if (keyCode >= '0' && keyCode <= '9') {
                    // fixed cells can't be changed while playing
                    if (owner.mode == 1 && owner.cellStates[owner.cursor / 9][owner.cursor % 9] == 4) break;
                    owner.setCellValue(owner.cursor / 9, owner.cursor % 9, keyCode - '0');
                    // In edit mode the cursor moves to the next cell after a digit, wrapping from
                    // 80 to 0. Adding 810 keeps the value positive before the modulo.
                    if (owner.mode == 0) owner.cursor = (owner.cursor + (9 * 9 * 10) + 1) % (9 * 9);
                    break;
                }
                switch (owner.gameAction(keyCode)) {
                    case Canvas.LEFT:
                        --owner.cursor;
                        break;
                    case Canvas.RIGHT:
                        ++owner.cursor;
                        break;
                    case Canvas.UP:
                        owner.cursor -= 9;
                        break;
                    case Canvas.DOWN:
                        owner.cursor += 9;
                        break;
                    // In edit mode FIRE enters solve mode; in game mode it checks the board and
                    // asks for a hint.
                    case Canvas.FIRE:
                        if (owner.mode == 0) owner.mode = 2;
                        else owner.checkOrFinish();
                        break;
                    default:
                        return;
                }
                // Wraps the cursor across the board edges: LEFT from 0 gives (-1 + 810) % 81 = 80,
                // and UP from 4 gives 76.
                owner.cursor = (owner.cursor + (9 * 9 * 10)) % (9 * 9);
                break;
            case 2:
                switch (owner.gameAction(keyCode)) {
                    case Canvas.UP:
                    case Canvas.DOWN:
                        owner.mode = 0;
                        break;
                    case Canvas.RIGHT:
                        owner.checkOrFinish();
                        break;
                    case Canvas.LEFT:
                        // LEFT removes every cell placed by the solver (states 0-2) and keeps
                        // fixed and played cells.
                        owner.clearCells(3);
                        break;
                    case Canvas.FIRE:
                        // While a guess is pending, FIRE moves the cursor to it and tries its next
                        // candidate instead of solving further.
                        if (owner.hintCell >= 0) {
                            owner.cursor = owner.hintCell;
                            owner.selectNextCandidate();
                            break;
                        }
                        owner.checkOrFinish();
                        break;
                    default:
                        return;
                }
                break;
            case 3:
                return;
            case 4:
                // UP and DOWN pick the skin item, and LEFT and RIGHT change its value; changeSkin
                // treats any step other than ±1 as a value change.
                switch (owner.gameAction(keyCode)) {
                    case Canvas.UP:
                        owner.changeSkin(-1);
                        break;
                    case Canvas.DOWN:
                        owner.changeSkin(1);
                        break;
                    case Canvas.LEFT:
                        owner.changeSkin(-10);
                        break;
                    case Canvas.RIGHT:
                        owner.changeSkin(10);
                        break;
                    case Canvas.FIRE:
                        // Restores the mode that was active before customizing.
                        owner.enterMode(-1);
                        break;
                    default:
                        return;
                }
                break;
        }
        repaint();
    }

    // Pen Processing
    public void pointerReleased(int x, int y) {
        int w;
        // cellSize is 0 until the board's first paint.
        if (owner.mode == 3 || owner.cellSize == 0) return;
        // Same origin as paint, (width - (cellSize * 9 + 3)) / 2. The hit test below divides by
        // cellSize alone.
        x -= getWidth() - ((owner.cellSize * 9) + 3) >> 1;
        y -= (getHeight() - ((owner.cellSize * 9) + 3) >> 1);
        // Both coordinates are divided only when both are non-negative, and y only when x lands
        // below 9. The test after this block still counts every one of these cases as outside the
        // grid.
        if (x >= 0 && y >= 0 && (x /= owner.cellSize) < 9 && (y /= owner.cellSize) < 9) {
            w = y * 9 + x;
            // A tap on a new cell only moves the cursor. w becomes -1 when the cell was already
            // selected, and that is the signal to edit it.
            if (owner.cursor != w) owner.cursor = w;
            else w = -1;
            // In solve mode a tap on the guessed cell cycles its candidates, and any other tap
            // returns to edit mode.
            if (owner.mode == 2) {
                if (owner.cursor == owner.hintCell) owner.selectNextCandidate();
                else owner.mode = 0;
            } else if (w < 0) switch (owner.mode) {
                case 0:
                    // Repeated taps cycle the value through 0, 1, ... 9 and back to 0.
                    owner.setCellValue(y, x, (owner.values[y][x] + 1) % 10);
                    break;
                case 1:
                    // A tap on an empty or solver cell writes a played 1, played cells cycle their
                    // value, and fixed cells stay as they are.
                    if (owner.cellStates[y][x] < 3) owner.setCellValue(y, x, 1);
                    else if (owner.cellStates[y][x] != 4)
                        owner.setCellValue(y, x, (owner.values[y][x] + 1) % 10);
                    break;
            }
        }
        // A tap outside the grid acts like FIRE.
        if (x < 0 || y < 0 || x >= 9 || y >= 9) {
            if (owner.mode == 0) owner.mode = 2;
            else owner.checkOrFinish();
        }
        repaint();
    }

}
