import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ResultTest {

    @Test
    void anExpelledWilliamSeesHowMuchHeSolvedAndFireStartsANewGame() throws Exception {
        Phone p = new Phone().toGame();
        // William never moves: on the night of day 3 the abbot, finding him out of his cell long enough,
        // comes and expels him (phrase 14), about 2850 frames in
        for (int i = 0; i < 4000 && !GameScreen.waitForFire; i++) {
            p.frames(1);
        }
        assertTrue(GameScreen.waitForFire);
        assertEquals(3, p.game.stage);
        assertEquals(0, p.game.phase);
        assertEquals(GameScreen.messageStrings[14], p.game.message);
        assertEquals(0, p.game.eventFlags);

        // 7 per day gone by plus the hour (NOCHE, 0) plus 4 per deed done (none): 14
        assertTrue(shows(p, "HAS RESUELTO EL", 32));
        assertTrue(shows(p, "14 POR CIENTO", 48));
        assertTrue(shows(p, "DE LA INVESTIGACION", 64));
        assertTrue(shows(p, "PULSA FUEGO", 128));

        // it waits for FIRE
        p.frames(50);
        assertTrue(GameScreen.waitForFire);
        assertTrue(shows(p, "14 POR CIENTO", 48));

        // FIRE leaves it for a new game: first day, NONA, William at his start with his object;
        // once the opening wipe is over the room is drawn over the result
        p.tap(Phone.FIRE);
        assertFalse(GameScreen.waitForFire);
        assertEquals(1, p.game.stage);
        assertEquals(4, p.game.phase);
        assertEquals(136, GameScreen.actors[0].x);
        assertEquals(168, GameScreen.actors[0].y);
        assertEquals(0x80 >> 2, GameScreen.actors[0].heldObjects);
        // The result stays on screen until the wipe is over and one more frame has drawn the room.
        for (int i = 0; i < 100 && GameScreen.barActive; i++) {
            p.frames(1);
        }
        p.frames(1);
        assertFalse(shows(p, "14 POR CIENTO", 48));
        assertFalse(GameScreen.waitForFire);
    }

    /**
     * Whether the line at y shows text of the look of s, centred as the game draws it: in the placeholder font every
     * letter is the same white block on the black screen, so this is where letters are, blanks are and where the line ends.
     */
    private static boolean shows(Phone p, String s, int y) {
        // Text is centred on x 88 and led by one blank cell at 80 - 4 * length. For "PULSA FUEGO"
        // (11): cells start at x 36, letters fill 44 to 131, 13 cells in all.
        return p.cells(80 - 4 * s.length(), y, s.length() + 2).equals(" " + Phone.shape(s) + " ");
    }
}
