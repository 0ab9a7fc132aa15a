import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** After the sound prompt the parchment is written a page at a time, waits for FIRE and hands over to the game. */
class IntroTest {
    static final int PARCHMENT = 0xE8D8B0; // pergamino.png (placeholder) is this one colour
    static final int RED = 0xFF0000, BLACK = 0x000000;
    static final int STATUS_BAR = 0x604020; // marcador.png (placeholder) is this one colour

    @Test
    void parchmentWaitsForFireThenTheGameStarts() throws Exception {
        // 30 splash frames, then the right soft key answers NO to the sound prompt; state 0 is the
        // first page starting.
        Phone p = new Phone().frames(30).tap(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.scriptState);

        p.frames(1);
        assertEquals(PARCHMENT, p.pixel(88, 104));
        // State 3 marks the end of the first page; 400 frames bound the wait.
        for (int i = 0; i < 400 && GameScreen.scriptState != 3; i++) {
            p.frames(1);
        }
        assertEquals(3, GameScreen.scriptState, "the first page ends");
        assertTrue(ink(p, RED) > 0, "capitals are written in red");
        assertTrue(ink(p, BLACK) > 0, "the other letters in black");
        p.frames(1);
        // One frame after state 3 the text lines are already clear for the next page.
        assertEquals(0, ink(p, RED) + ink(p, BLACK), "the second page starts on a clean parchment");

        for (int i = 0; i < 400 && GameScreen.scriptState != -1; i++) {
            p.frames(1);
        }
        assertEquals(-1, GameScreen.scriptState);
        assertTrue(GameScreen.waitForFire);

        p.frames(20);
        assertTrue(GameScreen.waitForFire, "the parchment stays until FIRE");
        assertEquals(0, p.game.stage);
        // The same pixel is parchment now and status bar after FIRE, so it tells the two screens
        // apart.
        assertEquals(PARCHMENT, p.pixel(88, 164));

        p.tap(Phone.FIRE);
        assertFalse(GameScreen.waitForFire);
        assertEquals(1, p.game.stage);
        assertEquals(4, p.game.phase);
        assertEquals(136, GameScreen.actors[0].x);
        assertEquals(168, GameScreen.actors[0].y);
        assertEquals(STATUS_BAR, p.pixel(88, 164), "the first game frame draws the status bar");

        // the opening wipe spirals in rings, black and white in turn (the second ring's top edge is y 2),
        // then a second, black pass covers them before the room is shown
        boolean white = false, coveredAgain = false;
        for (int i = 0; i < 200 && GameScreen.barActive; i++) {
            p.frames(1);
            // y 2 is the second ring's top edge: white there first, then black after it, shows
            // both passes.
            white |= p.pixel(88, 2) == 0xFFFFFF;
            coveredAgain |= white && p.pixel(88, 2) == BLACK;
        }
        assertTrue(white, "a white ring");
        assertTrue(coveredAgain, "the second pass");
        assertFalse(GameScreen.barActive);
    }

    /** Pixels of the colour in the first two lines of text (from y 24, 16 apart). */
    private static int ink(Phone p, int colour) {
        // Rows 24 to 55 hold the first two 16-pixel lines, across the full 176-pixel width.
        int n = 0;
        for (int y = 24; y < 56; y++) {
            for (int x = 0; x < 176; x++) {
                if (p.pixel(x, y) == colour) {
                    n++;
                }
            }
        }
        return n;
    }
}
