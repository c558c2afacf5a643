/*
 * Drives the MIDlet from its splash screen through the title menu and its sound, help and about
 * screens with simulated key presses, then exits. All methods share one running game, so JUnit's
 * name order is what sequences them: a_ must start the game and reach the title before the others
 * call titleEntry. Screen numbers are the game's own: 12 for the splash, 11 for the title, 16 for
 * sound, 13 for help and 17 for about.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The start, the title menu and its screens; the exit comes last as it ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    private static byte cursor() {
        // The title menu's current entry, from 0 to 5, read from the game.
        return ((Byte) GameDriver.get("titleCursor")).byteValue();
    }

    @Test
    public void a_splashRunsByItselfIntoTheTitleWithMusic() throws Exception {
        GameDriver.game();
        assertEquals("the splash", 12, GameDriver.screen());
        assertNotNull("net.png", GameDriver.get("titleImage"));
        // Each wait allows 10 seconds, first for the splash to load its image and then for it to
        // hand over to the title without any key.
        GameDriver.waitFor("sp.png", new GameDriver.Check() {
            public boolean ok() {
                return GameDriver.get("splashImage") != null;
            }
        }, 10000);
        GameDriver.waitFor("the title", new GameDriver.Check() {
            public boolean ok() {
                return GameDriver.screen() == 11;
            }
        }, 10000);
        assertNotNull(GameDriver.get("titleImage"));
        assertNotNull(GameDriver.get("menuLabelsImage"));
        assertTrue(GameCanvas.musicOn);
        // The title music resource must parse as a MIDI sequence.
        assertNotNull(MidiSystem.getSequence(GameCanvas.class.getResourceAsStream("1.mid")));
    }

    @Test
    public void b_titleMenuSkipsContinueWithoutSave() throws Exception {
        GameDriver.titleEntry(0);
        // Without the save store, continue (entry 1) is skipped: RIGHT from 0 lands on 2, and LEFT
        // from 2 lands back on 0.
        if (GameDriver.storeExists("YangJianRMS")) {
            RecordStore.deleteRecordStore("YangJianRMS");
        }
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, cursor());
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, cursor());
        GameDriver.press(GameDriver.LEFT);
        assertEquals("wraps to exit", 5, cursor());
        // 57 is the key code of '9', which moves right like RIGHT and wraps from 5 to 0.
        GameDriver.press(57);
        assertEquals("key 9 moves right", 0, cursor());
        // An empty store is enough to make continue selectable.
        RecordStore.openRecordStore("YangJianRMS", true).closeRecordStore();
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("continue once a save exists", 1, cursor());
        // 49, the code of '1', moves left.
        GameDriver.press(49);
        assertEquals("key 1 moves left", 0, cursor());
        // Removed again so later tests start without a save.
        RecordStore.deleteRecordStore("YangJianRMS");
    }

    @Test
    public void c_soundScreenTogglesAndKeepsMusic() throws Exception {
        GameDriver.titleEntry(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.assertScreen(16);
        boolean before = GameCanvas.musicOn;
        // SOFT_LEFT toggles the music and writes record 1 of the sound store: 1 for on, 0 for off.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(!before, GameCanvas.musicOn);
        RecordStore rs = RecordStore.openRecordStore("sound", false);
        assertEquals(GameCanvas.musicOn ? 1 : 0, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        // FIRE also toggles, back to the starting setting.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(before, GameCanvas.musicOn);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.assertScreen(11);
    }

    @Test
    public void d_helpTurnsPagesAndAboutReturns() {
        GameDriver.titleEntry(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.assertScreen(13);
        assertEquals(0, GameCanvas.instance.helpPage);
        // SOFT_LEFT turns the help page, and from page 1 it goes back to 0.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(1, GameCanvas.instance.helpPage);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(0, GameCanvas.instance.helpPage);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.assertScreen(11);
        // Entry 4, to the right of help, opens the about screen.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.assertScreen(17);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.assertScreen(11);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        GameDriver.titleEntry(5);
        assertTrue(MIDletBridge.getCurrentMIDlet() == RPGMIDlet.instance);
        GameDriver.pressOnly(GameDriver.FIRE);
        // Waits up to 10 seconds for the emulator to stop reporting this MIDlet as current.
        GameDriver.waitFor("the MIDlet to be destroyed", new GameDriver.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != RPGMIDlet.instance;
            }
        }, 10000);
        assertFalse(MIDletBridge.getCurrentMIDlet() == RPGMIDlet.instance);
    }
}
