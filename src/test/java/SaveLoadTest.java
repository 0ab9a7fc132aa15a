/*
 * Saves a game after William has walked, then lets the game move on and saves that state in
 * another slot. Loading the never-written slot 0 must change nothing, while loading slot 2 must
 * restore the first position, day and hour. A save writes a "Game<slot>" record store and a byte
 * per slot in record 1 of "Settings". In the slot list the menu cursor picks the slot.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** GRABAR writes a slot, CARGAR brings it back; an empty slot loads nothing. */
class SaveLoadTest {
    static final int CONTINUAR = 0, GRABAR = 1, CARGAR = 2;

    @Test
    void aSavedGameComesBackAfterTheGameMovedOn() throws Exception {
        Phone p = new Phone().toGame();
        GameScreen.ActorState william = GameScreen.actors[0];
        // Walks first so the saved position differs from the starting one and a later load can be
        // told apart.
        walk(p, 10);
        int x = william.x, y = william.y, day = p.game.stage, phase = p.game.phase;

        p.openMenu();
        p.choose(GRABAR);
        p.choose(2);
        RecordStore game = RecordStore.openRecordStore("Game2", false);
        assertEquals(1, game.getNumRecords());
        game.closeRecordStore();
        RecordStore settings = RecordStore.openRecordStore("Settings", false);
        // The slot's byte packs the day in the high nibble and the phase in the low one, so day 1,
        // NONA (4) is 0x14.
        assertEquals(day << 4 | phase, settings.getRecord(1)[2], "slot 2 holds day and phase");
        settings.closeRecordStore();
        p.choose(CARGAR);
        // CARGAR lists each slot's label: "DIA <day> ..." for a saved slot, "VACIO" for one never
        // written.
        assertTrue(GameScreen.slotLabels[2].startsWith("DIA " + day + " "), GameScreen.slotLabels[2]);
        assertEquals("VACIO", GameScreen.slotLabels[0]);

        // SOFT_RIGHT leaves the slot list for the menu, where CONTINUAR resumes the game.
        p.tap(Phone.SOFT_RIGHT);
        p.choose(CONTINUAR);
        walk(p, 10);
        // Runs on, for at most 600 frames, until the hour changes, so the loaded phase can be told
        // from the current one.
        for (int i = 0; i < 600 && p.game.phase == phase; i++) {
            p.frames(1);
        }
        int movedX = william.x;
        assertNotEquals(x, movedX);
        assertNotEquals(phase, p.game.phase);
        p.openMenu();
        p.choose(GRABAR);
        // Saving into slot 3 leaves slot 2 holding the first save.
        p.choose(3); // the latest save is in another slot

        p.choose(CARGAR);
        p.choose(0);
        assertEquals(0, GameScreen.menuState, "VACIO: back to the menu");
        p.choose(CONTINUAR);
        p.frames(1);
        assertEquals(movedX, william.x, "nothing loaded from the empty slot");

        p.openMenu();
        p.choose(CARGAR);
        p.choose(2);
        p.frames(1);
        assertEquals(x, william.x);
        assertEquals(y, william.y);
        assertEquals(day, p.game.stage);
        assertEquals(phase, p.game.phase);
    }

    /** UP held until William has taken some steps (he stands still at first, while the banner scrolls). */
    private static void walk(Phone p, int frames) throws InterruptedException {
        // Waits up to 200 frames for the first step, since William does not move at once, then
        // holds UP for the given number of frames more.
        int x = GameScreen.actors[0].x, y = GameScreen.actors[0].y;
        p.press(Phone.UP);
        for (int i = 0; i < 200 && GameScreen.actors[0].x == x && GameScreen.actors[0].y == y; i++) {
            p.frames(1);
        }
        p.frames(frames).release(Phone.UP);
    }
}
