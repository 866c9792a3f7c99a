/*
 * Calls GameMain's private methods by reflection through call and field, and reads results from
 * its fields and script variables. All tests share one game whose loop has stopped, so each test
 * undoes the changes later tests would trip on, such as gameState, NPC slots and player health,
 * whatever order JUnit picks. Script lines run either one at a time through run or in sequence
 * through runScript, which steps the interpreter the way the loop does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's rules, checked on mission 1 with the game loop stopped, so that the test
 * thread alone runs the game's own methods.
 */
public class RulesTest extends GameTest
{
    @BeforeClass
    public static void stopTheLoopInMissionOne() throws Exception {
        startMission(1);
        // A state of -1, followed by a join of up to two seconds, stops the game thread before any
        // test touches the game.
        GameMain.gameState = -1;
        ((Thread) field("gameThread")).join(2000);
    }

    static int value(String name) {
        return (Integer) call("variableValue", name);
    }

    /**
     * Passing null as the target works only because the fields set here are static.
     */
    static void setStatic(String name, Object value) throws Exception {
        Field field = GameMain.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs script lines through stepScript, the way the game loop does. */
    static void runScript(String... lines) throws Exception {
        // The script list is refilled in place and the index reset to 0. stepScript then runs
        // until the state leaves 3.
        ObjectList scriptLines = (ObjectList) field("scriptLines");
        scriptLines.clear();
        for (String line : lines) {
            scriptLines.add(line);
        }
        setStatic("scriptIndex", 0);
        GameMain.scriptState = 3;
        while (GameMain.scriptState == 3) {
            call("stepScript");
        }
    }

    @Test
    public void assignmentsComputeWithVariablesAndLiterals() {
        // '7' declares a variable with a value and '8' assigns an expression. Traced: a is 5, so b
        // = a+2 = 7, then b*3 = 21, then 21-5 = 16, then 17%5 = 2.
        run("7a,5");
        run("7b,0");
        run("8b=a+2");
        assertEquals(7, value("b"));
        run("8b=b*3");
        assertEquals(21, value("b"));
        run("8b=b-a");
        assertEquals(16, value("b"));
        run("8b=17%a");
        assertEquals(2, value("b"));
        // Division by zero gives 0 instead of throwing.
        run("8b=a/0");
        assertEquals(0, value("b"));
        run("8b=-3");
        assertEquals(-3, value("b"));
        run("8b=a");
        assertEquals(5, value("b"));
        // a variable holding 0 reads as the literal text, which parses to 0
        run("8b=HT+1");
        assertEquals(1, value("b"));
    }

    @Test
    public void assignmentsToGameVariablesTakeEffect() {
        // HT sets hostageCount, and RZ=1 refills health to 120. ms sets missionIndex and raises
        // saveData[1], but a lower ms leaves saveData[1] at 3.
        run("8HT=4");
        assertEquals(4, game.hostageCount);
        GameMain.player.health = 50;
        run("8RZ=1");
        assertEquals(120, GameMain.player.health);
        run("8ms=3");
        assertEquals(3, game.missionIndex);
        assertEquals(3, GameMain.saveData[1]);
        run("8ms=1");
        assertEquals(3, GameMain.saveData[1]);
    }

    @Test
    public void conditionsCompareAndAFalseOneJumpsPastA() throws Exception {
        run("7c,5");
        // The operators are <, = and >, and ! means not equal.
        assertTrue((Boolean) call("checkCondition", "c<6"));
        assertTrue((Boolean) call("checkCondition", "c=5"));
        assertFalse((Boolean) call("checkCondition", "c>5"));
        assertFalse((Boolean) call("checkCondition", "c!5"));
        run("7d,0");
        run("7e,0");
        // A false '9' skips the lines up to and including the next 'a', so d stays 0 while e is
        // still set. A true condition runs both assignments.
        runScript("9c>5", "8d=1", "a", "8e=1");
        assertEquals(0, value("d"));
        assertEquals(1, value("e"));
        runScript("9c=5", "8d=2", "a", "8e=2");
        assertEquals(2, value("d"));
        assertEquals(2, value("e"));
    }

    @Test
    public void argumentsSplitAtCommasAndReadVariables() {
        run("7f,9");
        // Arguments count from 1 after the command character, so in '<3,left,5,7' argument 2 is
        // left and argument 4 is 7. A variable name reads its value (f gives 9) and other text
        // gives 0. Argument 2 of '<3' is empty and argument 3 is null. argBool reads TRUE as true
        // and a missing argument as false.
        assertEquals("left", call("argText", "<3,left,5,7", 2));
        assertEquals(7, call("argInt", "<3,left,5,7", 4));
        assertEquals(9, call("argInt", "<3,f,5", 2));
        assertEquals(0, call("argInt", "<3,x9,5", 2));
        assertEquals("", call("argText", "<3", 2));
        assertNull(call("argText", "<3", 3));
        assertEquals(true, call("argBool", "4text,0,TRUE", 3));
        assertEquals(false, call("argBool", "4text,0", 3));
    }

    @Test
    public void walkabilityFollowsTheSignsAndClearBlockFlagOpensCells() {
        // Cells are numbered row * 30 + column and clearBlockFlag takes column then row; for
        // example, 31 is column 1, row 1. Here mapData puts a cell's base layer at 4 + 2 * cell
        // and its second layer at 5 + 2 * cell.
        assertEquals(true, call("isWalkable", 31));
        assertEquals(false, call("isWalkable", 1));
        call("clearBlockFlag", 1, 0);
        assertEquals(true, call("isWalkable", 1));
        // an empty base layer stays blocked
        game.mapData[4 + 2 * 32] = 0;
        call("clearBlockFlag", 2, 1);
        assertEquals(false, call("isWalkable", 32));
        // a negative second layer blocks, and clearing opens it
        game.mapData[5 + 2 * 33] = -3;
        assertEquals(false, call("isWalkable", 33));
        call("clearBlockFlag", 3, 1);
        assertEquals(true, call("isWalkable", 33));
    }

    static int homingDirectionAfterThreeSteps(int offsetX) {
        call("clearBullets");
        Sprite player = GameMain.player;
        call("addBullet", 1, player.posX + offsetX, player.posY, game.weaponImages[3], 3, 3, 60, 8, 0, true, 3);
        for (int i = 0; i < 3; i++) {
            call("updateBullets");
        }
        return GameMain.bulletDir[0];
    }

    @Test
    public void homingShotsTurnOneStepTheShorterWay() {
        // heading up with the player to the left: left is six steps clockwise, so it turns
        // counter-clockwise to up-left
        assertEquals(5, homingDirectionAfterThreeSteps(100));
        // with the player to the right it turns clockwise to up-right
        assertEquals(6, homingDirectionAfterThreeSteps(-100));
    }

    @Test
    public void kindFourShotsStopAtWalls() {
        call("clearBullets");
        // A kind-4 shot added at x 2, y 82 is inactive after one update.
        call("addBullet", 1, 2, 82, game.weaponImages[4], 2, 5, 20, 6, 0, true, 4);
        call("updateBullets");
        assertFalse(GameMain.bulletActive[0]);
    }

    @Test
    public void damageKillsAtZeroWithExplosionsSpawnsAndDeathScripts() {
        Sprite small = npc(13);
        // NPC 13 starts with 10 health. The first 5 damage leaves 5, and the next 5 empties its
        // slot and starts an effect of type 1.
        call("applyDamage", small, 5);
        assertEquals(5, small.health);
        call("applyDamage", small, 5);
        assertNull(npc(13));
        assertTrue(effectOfType(1));
        // Killing NPC 15 queues a script whose first line is 8RZ=1.
        call("applyDamage", npc(15), 10);
        assertEquals("8RZ=1", ((ObjectList) field("scriptLines")).get(0));
        // The last two arguments of spawnNpc are a tile column and row. Destroying this sprite 11,
        // placed at 5,5, starts an effect of type 2 and adds a sprite 4 at tile 6,8, which is
        // pixel 96,128.
        Sprite prison = (Sprite) call("spawnNpc", 11, 1, 5, 5);
        call("applyDamage", prison, 100);
        assertTrue(effectOfType(2));
        Sprite freed = npc(game.npcCount);
        assertEquals(4, freed.spriteId);
        assertEquals(6 * 16, freed.posX);
        assertEquals(8 * 16, freed.posY);
    }

    static boolean effectOfType(int type) {
        for (int i = 0; i < GameMain.maxEffects; i++) {
            if (GameMain.effectActive[i] && GameMain.effectType[i] == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playerDamageWaitsOutTheRespawnGraceAndDeathEndsALife() {
        Sprite player = GameMain.player;
        player.health = 100;
        // At drawTicks 5 a hit is ignored and at 30 it lands. A fatal hit sets state 17, so the
        // test puts the state and health back.
        player.drawTicks = 5;
        call("damagePlayer", 10);
        assertEquals(100, player.health);
        player.drawTicks = 30;
        call("damagePlayer", 10);
        assertEquals(90, player.health);
        call("damagePlayer", 200);
        assertEquals(17, GameMain.gameState);
        GameMain.gameState = -1;
        player.health = 120;
    }

    @Test
    public void contactHurtsBothSidesAndDisabledMinesLetThePlayerPass() {
        Sprite player = GameMain.player;
        player.drawTicks = 30;
        player.health = 120;
        player.direction = 4;
        // The player at pixel 172,144, facing right, reaches a mine at tile 12,9 (pixel 192,144).
        // canMove refuses, and both sides lose 10 health. A flashing mine lets the player pass,
        // while a sprite 3 in that place is removed on contact and costs the player 5.
        player.posX = 172;
        player.posY = 144;
        Sprite mine = (Sprite) call("spawnNpc", 5, 1, 12, 9);
        assertEquals(false, call("canMove", player));
        assertEquals(110, player.health);
        assertEquals(117, mine.health);
        mine.flashing = true;
        assertEquals(true, call("canMove", player));
        GameMain.npcs[mine.slot] = null;
        Sprite small = (Sprite) call("spawnNpc", 3, 1, 12, 9);
        assertEquals(false, call("canMove", player));
        assertNull(GameMain.npcs[small.slot]);
        assertEquals(105, player.health);
    }

    @Test
    public void theLeaderRunsHisRouteWaypointByWaypointThenTheMissionFails() {
        Sprite leader = (Sprite) call("spawnNpc", 17, 2, 23, 17);
        List<String> reached = new ArrayList<String>();
        // Each updateNpc call, with frameCount reset to 0, advances the sprite. The tile where
        // escapeStep changes is recorded, giving the route's waypoints, and the loop is capped at
        // 2000 steps.
        for (int step = 0; step < 2000 && !game.missionFailed; step++) {
            String tile = (leader.posX >> 4) + "," + (leader.posY >> 4);
            int escapeStep = game.escapeStep;
            game.frameCount = 0;
            call("updateNpc", leader);
            if (game.escapeStep != escapeStep) {
                reached.add(tile);
            }
        }
        assertEquals(Arrays.asList("21,16", "11,13", "2,7", "0,6"), reached);
        assertTrue(game.missionFailed);
        assertTrue(String.join("", GameMain.popupLines).contains("任务失败"));
        game.missionFailed = false;
        GameMain.npcs[leader.slot] = null;
        GameMain.gameState = -1;
    }

    @Test
    public void missionThreesExitCompletesOnlyWithTwelveRescued() {
        // Mission 3's exit script opens a popup (state 14) at 11 hostages and completes the
        // mission (state 21) at 12.
        ResourceArchive pack = new ResourceArchive("/l3.pak", true);
        run("8HT=11");
        call("loadScriptFile", pack, "/exit.s");
        while (GameMain.scriptState == 3) {
            call("stepScript");
        }
        assertEquals(14, GameMain.gameState);
        run("8HT=12");
        call("loadScriptFile", pack, "/exit.s");
        while (GameMain.scriptState == 3) {
            call("stepScript");
        }
        assertEquals(21, GameMain.gameState);
        GameMain.gameState = -1;
    }

    @Test
    public void movingSpritesCoverTheSameDistanceUpRightAsUpLeft() {
        // Directions 6 and 5 from tile 10,10 (pixel 160,160) must move the same distance in x,
        // mirrored, and the same distance in y.
        Sprite upRight = (Sprite) call("spawnNpc", 3, 6, 10, 10);
        Sprite upLeft = (Sprite) call("spawnNpc", 3, 5, 10, 10);
        call("moveNpcByDir", upRight);
        call("moveNpcByDir", upLeft);
        assertEquals(160 - upLeft.posX, upRight.posX - 160);
        assertEquals(upLeft.posY, upRight.posY);
        GameMain.npcs[upRight.slot] = null;
        GameMain.npcs[upLeft.slot] = null;
    }
}
