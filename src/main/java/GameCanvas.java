/*
 * Holds the screen and layout sizes that other classes read as public statics. The canvas sets
 * full-screen mode, fixes the screen height and derives the game area height from it; paint draws
 * nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{
    public static int screenWidth = 128;
    public static int gameAreaHeight = 112;
    public static int screenHeight = 128;
    public static int rowHeight = 16;
    public static int scrollStep = 2;
    
    public GameCanvas() {
        this.setFullScreenMode(true);
        GameCanvas.screenHeight = 128;
        // round the area height up to a multiple of 16
        final int areaHeight = GameCanvas.screenHeight - 23;
        if ((areaHeight & 0xF) != 0x0) {
            // Shift binds looser than +, so 105 gives ((105 >> 4) + 1) << 4 = 7 << 4 = 112.
            GameCanvas.gameAreaHeight = (areaHeight >> 4) + 1 << 4;
        }
        else {
            GameCanvas.gameAreaHeight = areaHeight;
        }
    }
    
    public void paint(final Graphics graphics) {
    }
}
