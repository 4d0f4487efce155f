/*
 * Shows the nine store slots of gameData as a 3x3 grid of small colored boards and moves the slot
 * selection by key or tap. It draws into the owner's boardImage, which it shares with the board
 * screen, and sets drawnCache to -2 once its preview is current. That makes the board screen
 * redraw every cell, and a save sets -3 so the preview is rebuilt.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class StoreCanvas extends Canvas {

    private final Sudoku owner;

    StoreCanvas(Sudoku owner) {
        this.owner = owner;
    }

    public void paint(Graphics graphics) {
        int ox, oy, b, i, j, k, l, m, n, s, v, x, y,
                w = getWidth(),
                h = getHeight();
        // cell size of the previews
        s = ((w <= h ? w : h) - 10 - 4) / 27;
        l = s * 27 + 10;
        ox = w - l >> 1;
        oy = h - l >> 1;
        // slot size
        v = s * 9 + 2;
        // The shared image is only enlarged here, never shrunk.
        if (owner.boardImage == null || owner.boardImage.getWidth() < l || owner.boardImage.getHeight() < l)
            owner.boardImage = Image.createImage(l, l);
        if (owner.drawnCache[0][0] != -2) {
            for (i = 0; i < 9; ++i) for (j = 0; j < 9; ++j) owner.drawnCache[i][j] = -2;
            Graphics buffer = owner.boardImage.getGraphics();
            buffer.setColor(0xffffff);
            owner.fillBackground(buffer, owner.cellBackground, -ox, -oy, 0, 0, l, l);
            // Slot (i, b) starts 1 + 75 pixels per step in and reads 81 bytes from offset (i * 3 +
            // b) * 81. As on the board, rows and columns gain one pixel after every third.
            for (i = 0, j = 1; i < 3; ++i, j += v + 1)
                for (b = 0, k = 1; b < 3; ++b, k += v + 1) {
                    n = i * 243 + b * 81;
                    y = j;
                    for (int r = 0; r < 9; ++r, y += s) {
                        if (r == 3 || r == 6) ++y;
                        x = k;
                        for (m = 0; m < 9; ++m, x += s) {
                            if (m == 3 || m == 6) ++x;
                            // Only the state nibble matters here. State 0 cells, empty ones
                            // included, keep the background, and the other states are filled with
                            // their color.
                            switch (owner.gameData[n++] & 0xf0) {
                                case 0:
                                    continue;
                                case 16:
                                    buffer.setColor(0x80ff80);
                                    break;
                                case 32:
                                    buffer.setColor(0xff8080);
                                    break;
                                case 48:
                                    buffer.setColor(0xc0c0c0);
                                    break;
                                case 64:
                                    buffer.setColor(0x000080);
                                    break;
                            }
                            buffer.fillRect(x, y, s, s);
                        }
                    }
                }
            buffer.setColor(Sudoku.palette[owner.gridColor]);
            // Lines every 3s + 1 pixels fall on every box and slot border, because a slot takes 3
            // * (3s + 1) pixels; for s = 8 they lie at 0, 25, ... 225.
            m = s * 3 + 1;
            for (x = 0; x <= l; x += m) {
                buffer.drawLine(x, 0, x, l);
                buffer.drawLine(0, x, l, x);
            }
        }
        graphics.setColor(0xffffff);
        owner.fillBackground(graphics, owner.screenBackground, 0, 0, 0, 0, w, h);
        graphics.setClip(ox, oy, l, l);
        graphics.drawImage(owner.boardImage, ox, oy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, w, h);
        b = owner.storeSlot % 3;
        n = owner.storeSlot / 3;
        owner.drawSelection(graphics, ox + b * (v + 1) + 1, oy + n * (v + 1) + 1, v);
    }

    public void keyReleased(int keyCode) {
        switch (owner.gameAction(keyCode)) {
            case Canvas.LEFT:
                owner.storeSlot--;
                break;
            case Canvas.RIGHT:
                owner.storeSlot++;
                break;
            case Canvas.UP:
                owner.storeSlot -= 3;
                break;
            case Canvas.DOWN:
                owner.storeSlot += 3;
                break;
            default:
                return;
        }
        // Wraps over the nine slots in reading order: LEFT from 0 gives (-1 + 90) % 9 = 8.
        owner.storeSlot = (owner.storeSlot + (9 * 10)) % 9;
        repaint();
    }

    public void pointerReleased(int x, int y) {
        int ox, oy, b, i, k;
        k = Math.min(getWidth(), getHeight());
        k = (k - 10 - 4) / 27 * 27;
        i = k + 10;
        ox = getWidth() - i >> 1;
        oy = getHeight() - i >> 1;
        ox = x - (ox + 1);
        oy = y - (oy + 1);
        if (ox >= 0 && oy >= 0) {
            // k was 27s, so k / 3 + 2 is the slot size 9s + 2, and dividing by one more gives the
            // slot pitch used by paint.
            k = k / 3 + 2;
            b = ox / (k + 1);
            i = oy / (k + 1);
            if (b <= 2 && i <= 2) {
                owner.storeSlot = i * 3 + b;
                repaint();
            }
        }
    }

}
