import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The phone hides the canvas (a call comes in): the game opens its menu and goes quiet; shown again, it plays again. */
class PauseTest {
    @Test
    void pauseOpensTheMenuAndMutesResumeBringsTheSoundBack() throws Exception {
        Phone p = new Phone().toGame();
        // Without it play() would already leave the track at -1, and the mute could not be told
        // from sound being off.
        GameCanvas.soundEnabled = true; // as SONIDO sets it
        SoundManager sound = p.game.soundManager;
        sound.play(SoundManager.STEP_SFX, 1);
        assertEquals(SoundManager.STEP_SFX, SoundManager.currentTrack);

        p.canvas.hideNotify();
        assertTrue(GameScreen.menuOpen, "the menu is open when the game comes back");
        assertEquals(-1, SoundManager.currentTrack, "the sound stopped");
        sound.play(SoundManager.PICK_UP_SFX, 1);
        assertEquals(-1, SoundManager.currentTrack, "and stays off while paused");

        assertFalse(GameScreen.panelNeedsRedraw);
        p.canvas.showNotify();
        // showNotify lets the canvas loop run again; parking it keeps frames under the test's
        // control.
        p.parkCanvasThread();
        assertTrue(GameScreen.panelNeedsRedraw, "resume asks for the bottom panel to be drawn again");
        sound.play(SoundManager.PICK_UP_SFX, 1);
        assertEquals(SoundManager.PICK_UP_SFX, SoundManager.currentTrack, "sound is back");

        // the phone ends the MIDlet while it is paused (the harness has paused the canvas loop again)
        Thread loop = p.canvas.thread;
        p.midlet.destroyApp(true);
        // At most 1 s; a loop still waiting in its pause would fail the check.
        loop.join(1000);
        assertFalse(loop.isAlive(), "the paused canvas loop wakes and ends");
    }
}
