/*
 * Splash screen that draws the logo centred on white. Its first paint clears the owner's
 * logoCanvas reference, so startApp shows it only once. The image loads when the generate command
 * is added, every other command is attached normally, and a missing image leaves the screen blank.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LogoCanvas extends Canvas {

    private Image logoImage;
    private final Sudoku owner;

    LogoCanvas(Sudoku owner) {
        this.owner = owner;
    }

    public void paint(Graphics g) {
        if (logoImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logoImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        owner.logoCanvas = null;
    }

    public void addCommand(Command command) {
        if (command != Sudoku.generateCommand) super.addCommand(command);
        else try {
            logoImage = Image.createImage("/logo.png");
        } catch (IOException exception) {
        }
    }

}
