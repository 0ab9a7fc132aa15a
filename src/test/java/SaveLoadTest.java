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
        walk(p, 10);
        int x = william.x, y = william.y, day = p.game.stage, phase = p.game.phase;

        openMenu(p);
        choose(p, GRABAR);
        choose(p, 2);
        RecordStore game = RecordStore.openRecordStore("Game2", false);
        assertEquals(1, game.getNumRecords());
        game.closeRecordStore();
        RecordStore settings = RecordStore.openRecordStore("Settings", false);
        assertEquals(day << 4 | phase, settings.getRecord(1)[2], "slot 2 holds day and phase");
        settings.closeRecordStore();
        choose(p, CARGAR);
        assertTrue(GameScreen.labels[2].startsWith("DIA " + day + " "), GameScreen.labels[2]);
        assertEquals("VACIO", GameScreen.labels[0]);

        p.tap(Phone.SOFT_RIGHT);
        choose(p, CONTINUAR);
        walk(p, 10);
        for (int i = 0; i < 600 && p.game.phase == phase; i++) {
            p.frames(1);
        }
        int movedX = william.x;
        assertNotEquals(x, movedX);
        assertNotEquals(phase, p.game.phase);
        openMenu(p);
        choose(p, GRABAR);
        choose(p, 3); // the latest save is in another slot

        choose(p, CARGAR);
        choose(p, 0);
        assertEquals(0, GameScreen.menuState, "VACIO: back to the menu");
        choose(p, CONTINUAR);
        p.frames(1);
        assertEquals(movedX, william.x, "nothing loaded from the empty slot");

        openMenu(p);
        choose(p, CARGAR);
        choose(p, 2);
        p.frames(1);
        assertEquals(x, william.x);
        assertEquals(y, william.y);
        assertEquals(day, p.game.stage);
        assertEquals(phase, p.game.phase);
    }

    /** Right soft key, held until the game takes it (not while the phase banner scrolls). */
    private static void openMenu(Phone p) throws InterruptedException {
        p.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < 200 && !GameScreen.active; i++) {
            p.frames(1);
        }
        p.release(Phone.SOFT_RIGHT);
    }

    private static void choose(Phone p, int entry) throws InterruptedException {
        for (int i = 0; i < 7 && GameScreen.menuIndex != entry; i++) {
            p.tap(Phone.DOWN);
        }
        p.tap(Phone.FIRE);
    }

    /** UP held until William has taken some steps (he stands still at first, while the banner scrolls). */
    private static void walk(Phone p, int frames) throws InterruptedException {
        int x = GameScreen.actors[0].x, y = GameScreen.actors[0].y;
        p.press(Phone.UP);
        for (int i = 0; i < 200 && GameScreen.actors[0].x == x && GameScreen.actors[0].y == y; i++) {
            p.frames(1);
        }
        p.frames(frames).release(Phone.UP);
    }
}
