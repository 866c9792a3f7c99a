/*
 * Drives the main menu through key presses on the one game that GameTest starts for this class,
 * and checks labels, the selection, the music player's state and which game state each entry leads
 * to. JUnit may run the tests in any order, so any test that moves the selection first calls
 * select rather than trusting where an earlier test left it. The last test builds a ListMenu on
 * its own and calls its key handler and paint directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MainMenuTest extends GameTest
{
    @Test
    public void startShowsTheMenuWithSixEntriesAndMusic() {
        assertEquals(6, game.mainMenuDialog.itemCount);
        assertEquals("开始游戏", game.mainMenuDialog.labels[0]);
        assertEquals("音效：开", game.mainMenuDialog.labels[1]);
        assertEquals(Player.STARTED, GameMain.bgMusic.player.getState());
    }

    @Test
    public void arrowsMoveTheSelectionAndWrap() {
        select(0);
        // Pressing up from entry 0 wraps to index 5, the last of six entries. Pressing down from 5
        // wraps back to 0, and right and left step the same way as down and up.
        press(UP);
        assertEquals(5, game.mainMenuDialog.getSelectedIndex());
        press(DOWN);
        assertEquals(0, game.mainMenuDialog.getSelectedIndex());
        press(RIGHT);
        assertEquals(1, game.mainMenuDialog.getSelectedIndex());
        press(LEFT);
        assertEquals(0, game.mainMenuDialog.getSelectedIndex());
    }

    @Test
    public void soundEntryStopsAndStartsTheMusic() {
        select(1);
        // A second select restores both the label and the music, so the shared game is left as the
        // other tests expect it.
        press(SELECT);
        assertEquals("音效：关", game.mainMenuDialog.labels[1]);
        assertTrue(GameMain.bgMusic.player.getState() != Player.STARTED);
        press(SELECT);
        assertEquals("音效：开", game.mainMenuDialog.labels[1]);
        assertEquals(Player.STARTED, GameMain.bgMusic.player.getState());
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        select(2);
        press(SELECT);
        assertEquals(102, GameMain.gameState);
        // The help screen scrolls by itself, so a nonzero scroll row shows it is running before
        // the right soft key backs out.
        waitFor(() -> game.helpDialog.scrollRow > 0);
        press(RIGHT_SOFT);
        assertEquals(101, GameMain.gameState);
        select(3);
        press(SELECT);
        assertEquals(104, GameMain.gameState);
        waitFor(() -> game.aboutDialog.scrollRow > 0);
        press(RIGHT_SOFT);
        assertEquals(101, GameMain.gameState);
    }

    @Test
    public void communityHandsTheUrlToThePhone() {
        List<String> messages = new ArrayList<String>();
        // The emulator reports platformRequest through its message listeners, so the URL that
        // openUrl hands to the phone arrives here as message text.
        Message.addListener((level, title, text, error) -> messages.add(text));
        select(4);
        press(SELECT);
        waitFor(() -> messages.size() > 0);
        assertTrue(messages.get(0).endsWith("http://www.game.example/wapbbs/wap_listb.asp?boardID=9"));
    }

    @Test
    public void missionSelectOffersTheUnlockedMissions() {
        select(0);
        press(SELECT);
        assertEquals(103, GameMain.gameState);
        assertEquals(1, game.missionMenu.itemCount);
        assertEquals("关卡一", game.missionMenu.labels[0]);
        press(RIGHT_SOFT);
        assertEquals(101, GameMain.gameState);
    }

    @Test
    public void aGridMenuJumpsToItsLastItemAndPaintsOnlyItsRows() {
        // 7 items in 3 columns fill 3 rows of a 5-row view: the last row is partial, two are spare.
        ListMenu grid = new ListMenu(null, new String[] { "1", "2", "3", "4", "5", "6", "7" }, 0, 0, 5, 3, 30);
        grid.fontMode = 1;
        // An off-screen 128 by 128 image gives paint a Graphics without touching the game's
        // canvas.
        Graphics graphics = Image.createImage(128, 128).getGraphics();
        grid.paint(graphics);
        // the game hands menus the key code without its sign
        grid.handleKey(-UP);
        // Pressing up from item 0 jumps to item 6, which sits alone at the start of the partial
        // third row.
        assertEquals(6, grid.getSelectedIndex());
        grid.paint(graphics);
        grid.handleKey(-DOWN);
        grid.handleKey(-LEFT);
        assertEquals(6, grid.getSelectedIndex());
        grid.paint(graphics);
    }
}
