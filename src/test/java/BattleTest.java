/*
 * Plays battles by pressing keys through GameDriver and edits the canvas's stats and item arrays
 * by reflection to force each case. Each test starts a new game and walks until a random battle
 * begins, then checks battleState, stats and rewards. get returns the arrays the game itself uses,
 * so writing into them changes the battle before the next press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Battles against the random groups of chapter 0: the commands, victory and defeat.
public class BattleTest {
    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.FIRE, SOFT_RIGHT = GameDriver.SOFT_RIGHT;

    /**
     * The values the assertions name: 0 the commands, 1 the skill list, 2 the item list, 3
     * choosing a target, 4 the reward screen.
     */
    private static byte battleState() {
        return ((Byte) GameDriver.get("battleState")).byteValue();
    }

    @Test
    public void commandsMagicItemsTargetsAndFlee() {
        GameDriver.newGame();
        short[] stats = (short[]) GameDriver.get("stats");
        byte[] items = (byte[]) GameDriver.get("itemCounts");
        GameDriver.walkIntoBattle();
        // With stats[4] at 0, choosing a skill shows the low-morale message instead of acting.
        stats[4] = 0;
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        assertEquals("the skill list", 1, battleState());
        GameDriver.press(FIRE);
        assertTrue("士氣不足", ((Boolean) GameDriver.get("lowMoraleShown")).booleanValue());
        GameDriver.press(FIRE);
        GameDriver.press(SOFT_RIGHT);
        assertEquals(0, battleState());

        items[20] = 2;
        stats[2] = 10;
        GameDriver.press(LEFT);
        GameDriver.press(FIRE);
        assertEquals("the item list", 2, battleState());
        GameDriver.press(RIGHT);
        GameDriver.assertScreen(1);
        assertEquals("item detail", 10, ((Byte) GameDriver.get("menuState")).byteValue());
        GameDriver.press(SOFT_RIGHT);
        GameDriver.assertScreen(2);
        GameDriver.press(FIRE);
        assertEquals(1, items[20]);
        // Health 10 plus 10 healed gives 20, and one enemy hit of up to 3 before the check allows
        // 17.
        assertTrue("檀香露 heals 10, the enemy hits back at most 3", stats[2] >= 17 && stats[2] <= 20);

        // With a second member in the party, the item asks for a target. UP moves the marker to
        // member 1, whose health is checked in stats[12].
        GameDriver.set("partySize", Byte.valueOf((byte) 2));
        stats[12] = 5;
        GameDriver.press(LEFT);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals("choose a target", 3, battleState());
        GameDriver.press(UP);
        assertEquals(1, ((Byte) GameDriver.get("targetMarker")).byteValue());
        GameDriver.press(FIRE);
        assertEquals(0, items[20]);
        assertTrue("the partner healed", stats[12] > 5);
        assertEquals("the partner's turn", 1, ((Byte) GameDriver.get("actingMember")).byteValue());

        // RIGHT then FIRE picks flee on the partner's turn, which returns to the map screen 1.
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        GameDriver.assertScreen(1);
    }

    @Test
    public void victoryGivesExperienceLevelsGoldAndDrops() {
        GameDriver.newGame();
        short[] stats = (short[]) GameDriver.get("stats");
        byte[] items = (byte[]) GameDriver.get("itemCounts");
        GameDriver.walkIntoBattle();
        // stats[5] is raised so repeated FIRE presses win. 20 experience leaves 1 short of level 2
        // at 21, so the 4 points won cross it, and the level-up refills health to stats[1].
        stats[5] = 100;
        stats[30] = 20;
        short gold = ((Short) GameDriver.get("gold")).shortValue();
        while (battleState() != 4) {
            GameDriver.press(FIRE);
        }
        assertEquals(24, stats[30]);
        assertEquals("level 2 at 21", 2, stats[0]);
        assertEquals(stats[1], stats[2]);
        assertEquals(gold + 2, ((Short) GameDriver.get("gold")).shortValue());
        String[] lines = (String[]) GameDriver.get("rewardLines");
        assertEquals("獲得4點經驗值", lines[0]);
        assertEquals("江隨雲升級", lines[1]);
        assertEquals("獲得2金幣", lines[2]);
        int count = ((Byte) GameDriver.get("rewardLineCount")).byteValue();
        // The drop is random: a fourth reward line appears only when the item was won.
        assertEquals(items[20] == 1 ? 4 : 3, count);
        if (count == 4) {
            assertEquals("獲得檀香露", lines[3]);
        }
        GameDriver.press(FIRE);
        GameDriver.assertScreen(1);
    }

    @Test
    public void defeatShowsGameOverThenTheTitle() {
        GameDriver.newGame();
        short[] stats = (short[]) GameDriver.get("stats");
        GameDriver.walkIntoBattle();
        // pressOnly returns without waiting for idle, so the game runs on through defeat to the
        // title screen 11 while waitFor polls for it.
        stats[2] = 1;
        stats[9] = 1;
        stats[5] = 1;
        GameDriver.pressOnly(FIRE);
        GameDriver.waitFor("你掛了 and the title", new GameDriver.Check() {
            public boolean ok() {
                return GameDriver.screen() == 11;
            }
        }, 20000);
        assertEquals("lost", 1, ((Byte) GameDriver.get("battleResult")).byteValue());
        assertEquals(0, stats[2]);
    }
}
