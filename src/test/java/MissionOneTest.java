/*
 * Plays mission one on the shared game. Each test first returns to the main menu with toMenu and
 * starts the mission afresh, so a state left by an earlier test does not carry over. The tests
 * move the player with place, press keys for whole frames and then assert on health, NPC slots and
 * game states. The constants name the NPC slots these tests watch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MissionOneTest extends GameTest
{
    static final int TANK = 6, CANNON = 8, MINE = 12;

    @Before
    public void startMissionOne() {
        toMenu();
        startMission(1);
    }

    @Test
    public void choosingMissionOneLoadsMapEnemiesAndPopup() {
        // Joining the lines lets a phrase be found even where text wrapping splits it.
        assertTrue(String.join("", missionPopup).contains("迅速到达指定地点"));
        assertEquals(30, game.mapWidth);
        assertEquals(15, game.npcCount);
        assertEquals(1, npc(TANK).spriteId);
        assertEquals(1, game.missionIndex);
        assertEquals(25, game.exitX);
    }

    @Test
    public void drivingScrollsTheMapAndStopsAtWalls() {
        hold(LEFT, 5);
        assertEquals(16, GameMain.player.posX);
        // After driving right past x 100 and ten more frames, the player must face direction 4 and
        // the map must have scrolled, so its offset is negative.
        driveUntil(RIGHT, () -> GameMain.player.posX > 100);
        hold(RIGHT, 10);
        assertEquals(4, GameMain.player.direction);
        assertTrue(GameMain.mapOffsetX < 0);
        // the wall in column 9 stops the tank's hit box before pixel 144
        assertTrue(GameMain.player.posX + 22 < 144);
        // the goal lies right of and below the player: ring point 14
        assertEquals(14, game.faceIndex);
    }

    @Test
    public void primaryWeaponFreezesTanksAndDestroysCannons() {
        place(12, 10, "down");
        // Key 3 fires shots of kind 1. Once the tank is flashing its health is still 30, so this
        // weapon does not lower it.
        driveUntil(KEY_3, () -> bulletOfKind(1) && npc(TANK).flashing);
        assertEquals(30, npc(TANK).health);
        place(2, 14, "right");
        // A destroyed NPC leaves its slot null, which ends the wait.
        driveUntil(KEY_3, () -> npc(CANNON) == null);
    }

    @Test
    public void enemyShotsAndMinesHurtAndTheAlarmStopsFireColumns() {
        place(24, 3, "down");
        // At tile 24,3 facing down, the player is in the enemy's line of fire, so health drops
        // below the full 120.
        waitFor(() -> GameMain.player.health < 120);
        place(18, 17, "right");
        int health = GameMain.player.health;
        // Health is read before driving so that any drop counts. The mine loses health from the
        // contact too, ending below 127.
        driveUntil(RIGHT, () -> GameMain.player.health < health);
        assertTrue(npc(MINE).health < 127);
        place(11, 4, "up");
        // Driving up from tile 11,4 reaches the point that turns the alarm on, and cannonFire must
        // then be off.
        driveUntil(UP, () -> GameMain.alarmOn);
        assertFalse(GameMain.cannonFire);
    }

    @Test
    public void losingAllHealthCostsLivesThenTheReviveMenuQuits() {
        place(24, 3, "down");
        // With health at 1 the next hit ends a life: lives fall from 3 to 2, play continues in
        // state 11 and health refills to 120.
        GameMain.player.health = 1;
        waitFor(() -> game.lives == 2);
        assertEquals(11, GameMain.gameState);
        assertEquals(120, GameMain.player.health);
        loseTheLastLife();
        // After the last life, select leads to state 53. There, down and select open the popup
        // (state 14), and the right soft key from the popup returns to the main menu.
        press(SELECT);
        assertEquals(53, GameMain.gameState);
        press(DOWN);
        press(SELECT);
        assertEquals(14, GameMain.gameState);
        press(RIGHT_SOFT);
        assertEquals(101, GameMain.gameState);
    }

    /** With the player in the fire column's path, the last life runs out and the revive menu opens. */
    static void loseTheLastLife() {
        // Setting both values to 1 makes the next hit end the last life. Callers first place the
        // player where shots land.
        game.lives = 1;
        GameMain.player.health = 1;
        waitFor(() -> GameMain.gameState == 53);
    }

    @Test
    public void gameMenuBuysNothingUnpaidAndShowsTheHint() {
        GameMain.player.health = 50;
        // The left soft key opens the game menu (state 50). Its first entry opens the shop (51),
        // whose first item is the health refill and whose second opens the weapon list (52).
        // Without payment the health stays at 50 and no weapon is owned.
        press(LEFT_SOFT);
        assertEquals(50, GameMain.gameState);
        press(SELECT);
        assertEquals(51, GameMain.gameState);
        press(SELECT);
        assertEquals(50, GameMain.player.health);
        press(DOWN);
        press(SELECT);
        assertEquals(52, GameMain.gameState);
        press(SELECT);
        assertEquals(52, GameMain.gameState);
        assertEquals(0, game.itemOwned[1]);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        // The game menu's second entry shows the mission's popup. The right soft key goes back to
        // the game menu and then back to play.
        press(DOWN);
        press(SELECT);
        assertEquals(14, GameMain.gameState);
        assertTrue(String.join("", GameMain.popupLines).contains("迅速到达指定地点"));
        press(RIGHT_SOFT);
        assertEquals(50, GameMain.gameState);
        press(RIGHT_SOFT);
        assertEquals(11, GameMain.gameState);
    }

    /** Buys a secondary weapon: entry 0, 1 or 2 gives weapon 8, 9 or 10. */
    static void buyWeapon(int entry) {
        // The left soft key, select, down and select open the weapon list. A paid purchase returns
        // to the shop (51), and two right soft keys return to play; for example, entry 2 leaves
        // weapon 10 in itemOwned[1].
        press(LEFT_SOFT);
        press(SELECT);
        press(DOWN);
        press(SELECT);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(SELECT);
        assertEquals(51, GameMain.gameState);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(8 + entry, game.itemOwned[1]);
    }

    @Test
    public void paidPurchasesRefillHealthArmSecondaryWeaponsAndRevive() {
        // The finally block turns payment off again, so a failed assertion cannot leave later
        // tests in paid mode.
        Dialog.setPaid(true);
        try {
            GameMain.player.health = 50;
            press(LEFT_SOFT);
            press(SELECT);
            press(SELECT);
            assertEquals(120, GameMain.player.health);
            press(RIGHT_SOFT);
            for (int entry = 0; entry < 3; entry++) {
                buyWeapon(entry);
                int kind = 8 + entry;
                // Select fires the secondary weapon, and each bought weapon shows as a shot of
                // kind 8, 9 or 10.
                driveUntil(SELECT, () -> bulletOfKind(kind));
            }
            place(24, 3, "down");
            loseTheLastLife();
            // With payment on, the revive menu's first entry brings the player straight back to
            // play with 3 lives.
            press(SELECT);
            assertEquals(11, GameMain.gameState);
            assertEquals(3, game.lives);
        } finally {
            Dialog.setPaid(false);
        }
    }

    @Test
    public void pauseMenuResumesTogglesSoundShowsHelpAndQuits() {
        press(RIGHT_SOFT);
        assertEquals(18, GameMain.gameState);
        press(SELECT);
        assertEquals(11, GameMain.gameState);
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        // The pause menu's second entry toggles sound, and its third opens help (102), which backs
        // out to the pause menu (18). Its fourth entry quits to the main menu.
        assertEquals("音效：关", game.pauseMenu.labels[1]);
        press(SELECT);
        assertEquals("音效：开", game.pauseMenu.labels[1]);
        press(DOWN);
        press(SELECT);
        assertEquals(102, GameMain.gameState);
        press(RIGHT_SOFT);
        assertEquals(18, GameMain.gameState);
        press(DOWN);
        press(SELECT);
        assertEquals(101, GameMain.gameState);
    }

    @Test
    public void hideNotifyPausesAndSelectResumes() {
        // The test calls hideNotify directly, as the platform does when the canvas is hidden. The
        // game then waits in state 23 until select resumes play.
        game.hideNotify();
        assertEquals(23, GameMain.gameState);
        press(SELECT);
        assertEquals(11, GameMain.gameState);
    }
}
