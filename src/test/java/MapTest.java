/*
 * Plays map scenes end to end through GameDriver: a new game, walking and blocking, random
 * encounters, the system and game menus, and buying and selling in shops. Tests read GameCanvas
 * state by reflection and open record stores directly. They often set gold, items and stats first
 * to reach a case such as a full bag or the gold cap. Every test but the first starts with
 * newGame, which puts the hero in chapter 0, stage 0, at (7, 12) once the opening event ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// New game, walking, random encounters, the two map menus and the shops.
public class MapTest {
    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.FIRE, SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;

    /**
     * The values the assertions name: 0 none, 1 system menu, 2 game menu, 3 stats, 4 items, 6
     * skills, 7 heal target, 8 quest, 9 shop, 10 item detail, 11 equipment.
     */
    private static byte menuState() {
        return ((Byte) GameDriver.get("menuState")).byteValue();
    }

    private static byte menuCursor() {
        return ((Byte) GameDriver.get("menuCursor")).byteValue();
    }

    private static byte[] items() {
        return (byte[]) GameDriver.get("itemCounts");
    }

    private static short gold() {
        return ((Short) GameDriver.get("gold")).shortValue();
    }

    @Test
    public void newGameShowsTheLoadingScreenThenTheOpening() {
        GameDriver.titleEntry(0);
        // pressOnly lets the test catch loading screen 14 before the new game finishes loading.
        GameDriver.pressOnly(FIRE);
        GameDriver.waitFor("the loading screen", new GameDriver.Check() {
            public boolean ok() {
                return GameDriver.screen() == 14;
            }
        }, 5000);
        assertEquals(0, ((Byte) GameDriver.get("chapter")).byteValue());
        GameDriver.waitFor("the opening speech", new GameDriver.Check() {
            public boolean ok() {
                // The camera should already have panned to the hero by the time event 0 reaches
                // its speech at step 1.
                return GameDriver.screen() == 1 && GameCanvas.instance.activeEvent == 0 && GameCanvas.eventStep == 1;
            }
        }, 10000);
        Stage stage = GameDriver.stage();
        assertEquals(3, ((Stage[]) GameDriver.get("stages")).length);
        assertEquals("the camera panned to the hero", 7, stage.cameraX);
        assertEquals(12, stage.cameraY);
        GameDriver.press(FIRE);
        // The speech needs two pages: FIRE turns to page 1, and the next FIRE ends the event and
        // sets the quest text.
        assertEquals("second page", 1, GameCanvas.dialogPage);
        GameDriver.press(FIRE);
        assertEquals(-1, GameCanvas.instance.activeEvent);
        assertEquals("去見村長", GameDriver.get("questText"));
    }

    @Test
    public void walkingStepsBlocksAndTheCameraFollows() {
        GameDriver.newGame();
        Stage stage = GameDriver.stage();
        // pressOnly lets the test catch the step half way: direction 1 while lastPlayerX is still
        // 7 and playerX is already 6. idle then waits for the step to end, with direction 0 and
        // the camera on x 6.
        GameDriver.pressOnly(LEFT);
        GameDriver.waitFor("the step pose half way", new GameDriver.Check() {
            public boolean ok() {
                return GameCanvas.playerDirection == 1 && GameCanvas.lastPlayerX == 7 && GameCanvas.instance.playerX == 6;
            }
        }, 2000);
        GameDriver.idle();
        assertEquals(0, GameCanvas.playerDirection);
        assertEquals(6, GameCanvas.lastPlayerX);
        assertEquals(6, stage.cameraX);
        // Key code 49 walks left like LEFT, from 6 to 4.
        assertTrue(GameDriver.walk(49, 2));
        assertEquals("key 1 walks left", 4, GameCanvas.instance.playerX);
        // A blocked step still turns the hero. The directions these checks expect are 0 after
        // left, 2 up, 4 right and 6 down.
        assertFalse("the smith stands below", GameDriver.walk(DOWN, 1));
        assertEquals(6, GameCanvas.playerDirection);
        assertEquals(12, GameCanvas.instance.playerY);
        assertTrue(GameDriver.walk(LEFT, 3));
        assertFalse("trees at the edge", GameDriver.walk(LEFT, 1));
        assertEquals(1, GameCanvas.instance.playerX);
        assertTrue(GameDriver.walk(51, 2));
        assertEquals("key 3 walks up", 10, GameCanvas.instance.playerY);
        assertEquals(2, GameCanvas.playerDirection);
        assertTrue(GameDriver.walk(UP, 2));
        assertFalse("the house wall", GameDriver.walk(RIGHT, 1));
        assertEquals(4, GameCanvas.playerDirection);
        assertEquals(1, GameCanvas.instance.playerX);
        // The camera has followed the hero to the same tile, (1, 8): y went 12 to 10 by key 51,
        // then to 8.
        assertEquals(1, stage.cameraX);
        assertEquals(8, stage.cameraY);
    }

    @Test
    public void randomBattlesComeOnlyOnStagesWithEnemyGroups() {
        GameDriver.newGame();
        GameDriver.walkIntoBattle();
        assertEquals(GameDriver.stage().enemyTypes[0], ((Byte) GameDriver.get("enemyType")).byteValue());
        assertEquals(0, ((Byte) GameDriver.get("battleState")).byteValue());
        GameDriver.flee();
        // Walks to x 3, y 10, below the house door, then steps up into stage 1.
        assertTrue(GameDriver.walk(LEFT, GameCanvas.instance.playerX - 3));
        assertTrue(GameDriver.walk(UP, GameCanvas.instance.playerY - 10));
        GameDriver.stepOnto(UP, DOWN);
        assertEquals("in the house", 1, ((Byte) GameDriver.get("currentStage")).byteValue());
        // Sixteen presses inside the house must never start a battle. Pressing RIGHT, RIGHT, LEFT,
        // LEFT keeps the hero near where it entered.
        for (int i = 0; i < 16; i++) {
            GameDriver.press(i % 4 < 2 ? RIGHT : LEFT);
            GameDriver.assertScreen(1);
        }
    }

    @Test
    public void systemMenuContinuesSavesTogglesMusicAndLeaves() throws Exception {
        GameDriver.newGame();
        GameDriver.press(SOFT_LEFT);
        assertEquals(1, menuState());
        GameDriver.press(FIRE);
        assertEquals("continue", 0, menuState());
        GameDriver.press(SOFT_LEFT);
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        assertEquals(0, menuState());
        // The save store holds three records, and record 1 begins with chapter, stage, x and y.
        RecordStore rs = RecordStore.openRecordStore("YangJianRMS", false);
        assertEquals(3, rs.getNumRecords());
        assertEquals("chapter 0, stage 0, at (7, 12)", "0 0 7 12",
                rs.getRecord(1)[0] + " " + rs.getRecord(1)[1] + " " + rs.getRecord(1)[2] + " " + rs.getRecord(1)[3]);
        rs.closeRecordStore();
        boolean music = GameCanvas.musicOn;
        GameDriver.press(SOFT_LEFT);
        GameDriver.press(DOWN);
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        assertEquals(!music, GameCanvas.musicOn);
        // The sound store's first byte holds the new setting: 1 when music has just been turned
        // on.
        rs = RecordStore.openRecordStore("sound", false);
        assertEquals(music ? 0 : 1, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        GameDriver.press(SOFT_RIGHT);
        assertEquals(0, menuState());
        GameDriver.press(SOFT_LEFT);
        // UP from the first system entry reaches the leave entry, which goes to title screen 11.
        GameDriver.press(UP);
        GameDriver.press(FIRE);
        GameDriver.assertScreen(11);
    }

    @Test
    public void gameMenuShowsStatsUsesItemsEquipsAndHealsWithSkills() {
        GameDriver.newGame();
        short[] stats = (short[]) GameDriver.get("stats");
        // Stocks items 21, 1 and 2, lowers both members' health and teaches skill 10, so each menu
        // page has something to act on.
        items()[21] = 2;
        items()[1] = 1;
        items()[2] = 1;
        stats[2] = 10;
        stats[12] = 5;
        GameDriver.set("partySize", Byte.valueOf((byte) 2));
        ((byte[]) GameDriver.get("learnedSkills"))[10] = 1;

        GameDriver.press(SOFT_RIGHT);
        assertEquals(2, menuState());
        GameDriver.press(FIRE);
        assertEquals("stats", 3, menuState());
        GameDriver.press(DOWN);
        assertEquals("the partner's stats", 1, menuCursor());
        GameDriver.press(SOFT_RIGHT);

        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        assertEquals("items", 4, menuState());
        // The first tab lists items 1 and 2. LEFT from tab 0 wraps to tab 3, which lists item 21.
        assertArrayEquals(new byte[]{1, 2}, (byte[]) GameDriver.get("itemList"));
        GameDriver.press(DOWN);
        GameDriver.press(LEFT);
        assertEquals("wraps to medicine", 3, Menu.selected);
        assertArrayEquals(new byte[]{21}, (byte[]) GameDriver.get("itemList"));
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        // Item 21 heals 20, taking health from 10 to 30.
        assertEquals("紅花草 heals 20", 30, stats[2]);
        assertEquals(1, items()[21]);
        GameDriver.press(SOFT_RIGHT);
        GameDriver.press(RIGHT);
        assertEquals(0, Menu.selected);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        // Equipping item 1 moves it into slot 0. Equipping item 2 over it puts item 1 back in the
        // bag, and the list then shows item 1 alone.
        assertEquals(1, ((byte[]) GameDriver.get("equipment"))[0]);
        assertEquals(0, items()[1]);
        assertEquals("back to the list", 4, menuState());
        assertArrayEquals(new byte[]{2}, (byte[]) GameDriver.get("itemList"));
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals(2, ((byte[]) GameDriver.get("equipment"))[0]);
        assertEquals("the old sword back in the bag", 1, items()[1]);
        assertArrayEquals(new byte[]{1}, (byte[]) GameDriver.get("itemList"));
        GameDriver.press(SOFT_RIGHT);

        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        assertEquals("equipment", 11, menuState());
        GameDriver.press(SOFT_RIGHT);
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        assertEquals("skills", 6, menuState());
        GameDriver.press(RIGHT);
        GameDriver.press(DOWN);
        assertEquals(10, ((Byte) GameDriver.get("selectedEntry")).byteValue());
        GameDriver.press(FIRE);
        assertEquals("heal target", 7, menuState());
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        // Skill 10 heals the partner by a fifth of stats[11], costs 5 of the hero's stats[14] (42
        // to 37) and leaves the hero's health alone.
        assertEquals("圓光附體 heals a fifth", 5 + stats[11] / 5, stats[12]);
        assertEquals(30, stats[2]);
        assertEquals(42 - 5, stats[14]);
        GameDriver.press(SOFT_RIGHT);
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        assertEquals("quest", 8, menuState());
        GameDriver.press(FIRE);
        GameDriver.press(SOFT_RIGHT);
        assertEquals(0, menuState());
    }

    @Test
    public void shopsBuySellAndShowDetails() {
        GameDriver.newGame();
        // Four steps right and a step up face the herbalist. Two FIREs talk and open the shop.
        assertTrue(GameDriver.walk(RIGHT, 4));
        GameDriver.walk(UP, 1);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals("the herbalist's shop", 9, menuState());
        assertEquals(3, menuCursor());
        GameDriver.press(FIRE);
        assertEquals(80, gold());
        assertEquals(1, items()[20]);
        GameDriver.press(RIGHT);
        assertEquals("item detail", 10, menuState());
        GameDriver.press(SOFT_RIGHT);
        assertEquals(9, menuState());
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        // Item 21 costs 70: buying it takes gold from 80 to 10, and a second try with 10 left buys
        // nothing.
        assertEquals(10, gold());
        GameDriver.press(FIRE);
        assertEquals("too dear", 10, gold());
        assertEquals(1, items()[21]);
        // With 9000 gold and 99 held, the 99 cap alone refuses the purchase.
        GameDriver.set("gold", Short.valueOf((short) 9000));
        items()[21] = 99;
        GameDriver.press(FIRE);
        assertEquals("at most 99", 9000, gold());
        assertEquals(99, items()[21]);
        items()[21] = 1;
        GameDriver.press(SOFT_RIGHT);
        assertEquals(0, menuState());
        assertEquals(-1, GameCanvas.instance.activeEvent);

        assertTrue(GameDriver.walk(LEFT, GameCanvas.instance.playerX - 3));
        assertTrue(GameDriver.walk(UP, GameCanvas.instance.playerY - 10));
        GameDriver.stepOnto(UP, DOWN);
        assertTrue(GameDriver.walk(RIGHT, 1));
        assertTrue(GameDriver.walk(UP, 2));
        GameDriver.walk(RIGHT, 1);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        // Selling one item 20 at 9990 gold stops at the 9999 cap, yet the count still drops by
        // one.
        assertEquals("the buyer in the house", 4, menuCursor());
        items()[20] = 2;
        GameDriver.set("gold", Short.valueOf((short) 9990));
        GameDriver.press(FIRE);
        assertEquals("gold stops at 9999", 9999, gold());
        assertEquals(1, items()[20]);
        GameDriver.set("gold", Short.valueOf((short) 10));
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        // Half of 70 is 35, so 10 + 35 = 45.
        assertEquals("紅花草 sells at half of 70", 45, gold());
        assertEquals(0, items()[21]);
        GameDriver.press(FIRE);
        // Selling the last item 21 empties the last entry; the cursor moves up to item 20, which
        // sells for 10 more.
        assertEquals("the cursor leaves the emptied last entry for the one above", 55, gold());
        assertEquals(0, items()[20]);
        GameDriver.press(SOFT_RIGHT);
        assertEquals(0, menuState());
    }
}
