import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The end of an hour: the bell, the next hour's name in the footer and its phrase in the bottom
 * bar.
 */
class ClockTest {

    @Test
    void theHourEndsItsBellRingsItsNameScrollsInAndAPhraseIsTyped() throws Exception {
        Phone p = new Phone();
        // The data gives every hour the same length (1 x 256 frames): give day 1's NONA (phase 4) one of its own
        GameScreen.phaseLengths[(1 - 1) * 7 + 4] = 2;

        // as toGame(), but answering SI to the sound prompt: with no sound no bell is asked for
        p.frames(30).tap(Phone.SOFT_LEFT);
        // Frames run until the intro script ends (-1), bounded so a stalled intro fails here
        // instead of hanging.
        for (int i = 0; i < 400 && GameScreen.scriptState != -1; i++) {
            p.frames(1);
        }
        p.tap(Phone.FIRE).frames(2);
        assertEquals(1, p.game.stage);
        assertEquals(4, p.game.phase);

        // the clock counts game frames (the opening wipe holds it); the FIRE that closed the intro ran the first one
        int gameFrames = 1;
        // The 1000 bound ends the loop if the clock never moves; the count check below then fails.
        while (p.game.phase == 4 && gameFrames < 1000) {
            assertNotEquals(SoundManager.CHURCH_BELL_SFX, SoundManager.currentTrack);
            // Read before the frame is painted: a frame painted while the wipe runs does not count
            // toward the hour.
            boolean wipe = GameScreen.barActive;
            p.frames(1);
            if (!wipe) {
                gameFrames++;
            }
        }
        // 2 x 256: the length given to phase 4 above, in units of 256 frames.
        assertEquals(2 * 256, gameFrames);
        assertEquals(5, p.game.phase);
        assertEquals(1, p.game.stage);
        assertEquals(SoundManager.CHURCH_BELL_SFX, SoundManager.currentTrack);

        // the phrase is typed into the bottom bar a letter a frame, entering from the right, and the
        // hour's name scrolls into the footer the same way, behind the last one's
        String phrase = p.game.message + "                ";
        assertTrue(p.game.messageRunning);
        // %16s right-aligns, so the first letter sits in the rightmost of the 16 cells.
        assertEquals(String.format("%16s", Phone.shape(phrase.substring(0, 1))), p.cells(24, 164, 16));
        assertEquals("###    ", p.cells(64, 198, 7), "the end of NONA leaving");
        // Each frame brings in one more letter: 1 + 4 = 5 letters, then 9.
        p.frames(4);
        assertEquals(String.format("%16s", Phone.shape(phrase.substring(0, 5))), p.cells(24, 164, 16));
        assertEquals("    ###", p.cells(64, 198, 7));
        p.frames(4);
        assertEquals(String.format("%16s", Phone.shape(phrase.substring(0, 9))), p.cells(24, 164, 16));
        assertEquals(Phone.shape("VISPERA"), p.cells(64, 198, 7));

        // once it has scrolled out the ticker is free again
        for (int i = 0; i < 40 && p.game.messageRunning; i++) {
            p.frames(1);
        }
        assertFalse(p.game.messageRunning);
        assertEquals("                ", p.cells(24, 164, 16));
    }
}
