/*
 * Drives the in-game menu through the Phone harness: the right soft key opens it, UP and DOWN move
 * the cursor, and FIRE takes an entry. The checks run in a fixed order on one game, because menu
 * and sound state live in static GameScreen and GameCanvas fields. SONIDO is chosen before
 * CONTINUAR so that William's steps can be heard afterwards. SALIR comes last, since it ends the
 * MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The in-game menu: CONTINUAR, GRABAR, CARGAR, SONIDO, AYUDA, REINICIAR, SALIR (GRABAR/CARGAR: SaveLoadTest). */
class MenuTest {
    /**
     * Indices of the entries in the menu's order; GRABAR (1) and CARGAR (2) have no use here.
     */
    static final int CONTINUAR = 0, SONIDO = 3, AYUDA = 4, REINICIAR = 5, SALIR = 6;

    @Test
    void theMenuPausesTheGameAndRunsEachEntry() throws Exception {
        Phone p = new Phone().toGame();
        GameScreen.ActorState william = GameScreen.actors[0];

        p.openMenu();
        assertTrue(GameScreen.menuOpen, "the right soft key opens the menu");
        assertEquals(0, GameScreen.menuIndex);
        p.tap(Phone.DOWN);
        assertEquals(1, GameScreen.menuIndex);
        // From entry 1, two UPs go to 0 and then wrap to 6.
        p.tap(Phone.UP).tap(Phone.UP);
        assertEquals(SALIR, GameScreen.menuIndex, "UP from the first entry wraps to the last");

        // choose only taps DOWN, so reaching SONIDO (3) from SALIR (6) depends on DOWN wrapping
        // from the last entry to the first.
        p.choose(SONIDO);
        assertTrue(GameCanvas.soundEnabled, "sound was answered NO at the start; SONIDO turns it on");

        p.choose(AYUDA);
        assertEquals(3, GameScreen.menuState, "help pages shown");
        assertEquals(0, GameScreen.menuIndex, "page (txt line 97 + page)");
        // Three DOWNs from page 0 end at page 2, so paging stops at the last page instead of
        // wrapping.
        p.tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN);
        assertEquals(2, GameScreen.menuIndex, "the last page is 2 (line 99)");
        p.tap(Phone.UP);
        assertEquals(1, GameScreen.menuIndex);
        p.tap(Phone.FIRE);
        assertEquals(0, GameScreen.menuState, "FIRE leaves the help for the menu");
        assertEquals(AYUDA, GameScreen.menuIndex);

        p.choose(CONTINUAR);
        assertFalse(GameScreen.menuOpen);
        // William starts at x 136, so any x above that after ten frames with UP held shows the
        // game is no longer paused.
        p.press(Phone.UP).frames(10).release(Phone.UP);
        assertTrue(william.x > 136, "the game runs again: William walked to x " + william.x);
        assertEquals(SoundManager.STEP_SFX, SoundManager.currentTrack, "his steps are heard now");

        p.openMenu();
        p.choose(REINICIAR);
        p.frames(1);
        assertEquals(136, william.x, "a new game: William back at the start");
        assertEquals(168, william.y);

        p.openMenu();
        p.choose(SALIR);
        // the harness paused the canvas loop; let it run again, as on the phone: it ends the MIDlet
        p.canvas.paused = false;
        p.canvas.start();
        Thread loop = p.canvas.thread;
        for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(p.midlet) != null; i++) {
            Thread.sleep(10);
        }
        assertFalse(p.canvas.running, "destroyApp stopped the canvas");
        assertNull(MIDletBridge.getMIDletContext(p.midlet), "notifyDestroyed: the MIDlet is gone");
        loop.join(1000);
        assertFalse(loop.isAlive(), "and its canvas loop has ended");
    }
}
