/*
 * Plays the missions after the first, and the unlock that completing the first one gives. Each
 * test starts at the main menu and sets saveData[1] before startMission; when it is 2 the mission
 * list shows two entries. The tests move the player with place, end key sprites with destroy, and
 * wait for the completion state 21 and then for the popup that names the next mission.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MissionsTest extends GameTest
{
    @Before
    public void toTheMenu() {
        toMenu();
    }

    static void assertMissionPopup(String text) {
        waitFor(() -> GameMain.gameState == 14);
        assertTrue(String.join("", GameMain.popupLines).contains(text));
    }

    /** Waits for the mission-complete screen, then for the next mission's popup. */
    static void assertCompletedAndNext(String nextMission) {
        waitFor(() -> GameMain.gameState == 21);
        assertMissionPopup(nextMission);
        press(RIGHT_SOFT);
    }

    @Test
    public void completingAMissionUnlocksAndStartsTheNext() throws Exception {
        // Only mission 1 is unlocked, so completing it must raise the count to 2, both in memory
        // and in the record store.
        GameMain.saveData[1] = 1;
        startMission(1);
        place(24, 17, "right");
        // Driving right from tile 24,17 reaches the exit.
        driveUntil(RIGHT, () -> GameMain.gameState == 21);
        assertCompletedAndNext("搜寻并消灭敌方运输机");
        assertEquals(2, GameMain.saveData[1]);
        // The count is also saved as byte 1 of record 1 in the store named ST2.
        RecordStore store = RecordStore.openRecordStore("ST2", false);
        assertEquals(2, store.getRecord(1)[1]);
        store.closeRecordStore();
        toMenu();
        press(SELECT);
        assertEquals(2, game.missionMenu.itemCount);
        assertEquals("关卡二", game.missionMenu.labels[1]);
    }

    @Test
    public void missionTwoTransportRoamsFiresAndItsDeathCompletes() {
        GameMain.saveData[1] = 5;
        startMission(2);
        Sprite boss = npc(1);
        // NPC slot 1 holds sprite 10. From tile 12,8 it is seen firing shots of kind 11 before
        // destroy ends it.
        assertEquals(10, boss.spriteId);
        place(12, 8, "up");
        waitFor(() -> bulletOfKind(11));
        destroy(boss);
        assertCompletedAndNext("拯救12名以上人质");
    }

    @Test
    public void missionThreeCountsRescuesAndChecksThemAtTheExit() {
        GameMain.saveData[1] = 5;
        startMission(3);
        assertEquals(3, game.missionIndex);
        // Driving down from the start picks up the first hostage. Destroying NPC 1 then puts a
        // sprite 4 in the newest slot.
        driveUntil(DOWN, () -> game.hostageCount == 1);
        destroy(npc(1));
        assertEquals(4, npc(game.npcCount).spriteId);
        place(6, 9, "up");
        driveUntil(UP, () -> game.hostageCount == 2);
        // the trigger before the gate opens it
        place(6, 11, "right");
        driveUntil(RIGHT, () -> GameMain.gameState == 14);
        // The gate popup closes by itself, so the test waits for play to resume before driving
        // through.
        assertMissionPopup("大门已打开");
        waitFor(() -> GameMain.gameState == 11);
        driveUntil(RIGHT, () -> GameMain.player.posX > 170);
        place(24, 2, "right");
        driveUntil(RIGHT, () -> GameMain.gameState == 14);
        // At the exit with too few hostages the popup appears instead of completion. The test sets
        // HT to 12 and backs out to column 24, so driving right again retriggers the exit.
        assertMissionPopup("12名人质");
        press(RIGHT_SOFT);
        run("8HT=12");
        // (posX + 12) >> 4 is the column of the tank's middle; for example, posX 372 gives 384 >>
        // 4 = 24.
        driveUntil(LEFT, () -> GameMain.player.posX + 12 >> 4 == 24);
        driveUntil(RIGHT, () -> GameMain.gameState == 21);
        assertCompletedAndNext("搜寻并摧毁敌人重工厂");
    }

    @Test
    public void missionFourIntroDrivesAndTheRadarOpensTheFactory() {
        GameMain.saveData[1] = 5;
        startMission(4);
        // When play starts, the player is already below y 40.
        assertTrue(GameMain.player.posY > 40);
        destroy(npc(1));
        assertMissionPopup("工厂大门已打开");
        press(RIGHT_SOFT);
        // Cell 9 * 30 + 21 becomes walkable after NPC 1 falls, and slots 3 and 4 are empty at that
        // point.
        assertEquals(true, call("isWalkable", 9 * 30 + 21));
        assertNull(npc(3));
        assertNull(npc(4));
        int sprites = game.npcCount;
        place(22, 6, "up");
        // Reaching tile 22,6 adds a sprite 3 in a new last slot. Destroying NPC 2 then completes
        // the mission.
        waitFor(() -> game.npcCount > sprites && npc(game.npcCount).spriteId == 3);
        destroy(npc(2));
        assertCompletedAndNext("逮捕敌方头目");
    }

    static Sprite startMissionFive() {
        GameMain.saveData[1] = 5;
        startMission(5);
        // The returned sprite in slot 2 is the one the mission-five tests follow.
        return npc(2);
    }

    @Test
    public void missionFiveBeamThenTheLeaderRunsAndIsCaught() {
        Sprite leader = startMissionFive();
        place(9, 6, "up");
        // From tile 9,6 facing up, shots of kind 5 appear and hurt the player. The watched sprite
        // holds its x for ten frames.
        waitFor(() -> bulletOfKind(5));
        waitFor(() -> GameMain.player.health < 120);
        int x = leader.posX;
        frames(10);
        assertEquals(x, leader.posX);
        destroy(npc(1));
        assertMissionPopup("基地首领开始逃跑");
        press(RIGHT_SOFT);
        // After the popup the sprite moves left. The player is put three tiles left of it, on its
        // row and facing right, then driven into it.
        waitFor(() -> leader.posX < x);
        paused(() -> {
            run("0" + ((leader.posX >> 4) - 3) + "," + (leader.posY >> 4));
            run(">right");
        });
        driveUntil(RIGHT, () -> GameMain.gameState == 21);
        assertEquals(5, game.missionIndex);
        // Completing mission 5 leads back to the main menu rather than to another mission popup.
        waitFor(() -> GameMain.gameState == 101);
    }

    @Test
    public void missionFiveLeaderEscapingFailsItAndAReplayRunsAgain() {
        Sprite leader = startMissionFive();
        paused(() -> {
            // While the game is paused, tb is set to 0, the sprite is moved to tile 3,7 and
            // escapeStep is set to 2. Play then ends in the failure popup.
            run("8tb=0");
            leader.posX = 3 * 16;
            leader.posY = 7 * 16;
            game.escapeStep = 2;
        });
        assertMissionPopup("基地首领逃跑，任务失败");
        press(RIGHT_SOFT);
        assertEquals(101, GameMain.gameState);
        // A replay must clear missionFailed and get the sprite moving left again.
        Sprite again = startMissionFive();
        run("8tb=0");
        int x = again.posX;
        waitFor(() -> again.posX < x);
        assertFalse(game.missionFailed);
    }
}
