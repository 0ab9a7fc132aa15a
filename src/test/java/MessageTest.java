import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** In the game the left soft key shows the hour's message on the parchment until FIRE. */
class MessageTest {

    @Test
    void theLeftSoftKeyShowsTheHoursLineAndFireGoesBackToTheRoom() throws Exception {
        Phone p = new Phone().toGame();
        // The room pixel is sampled only after the wipe, so it comes from the room and not from a
        // ring.
        for (int i = 0; i < 100 && GameScreen.barActive; i++) {
            p.frames(1);
        }
        int room = p.frames(1).pixel(20, 40);

        // held until the game takes it, as a player holds it
        p.press(Phone.SOFT_LEFT);
        for (int i = 0; i < 200 && !GameScreen.hourMessageOpen; i++) {
            p.frames(1);
        }
        p.release(Phone.SOFT_LEFT).frames(1);
        assertTrue(GameScreen.hourMessageOpen);
        // day 1, NONA (phase 4): messageStrings[56 + (1 - 1) * 7 + 4 - 4]
        assertEquals("DIA 1 NONA", GameScreen.messageStrings[56]);
        // 12 cells from x 12: a blank on each side of the 10-character line, whose first letter is
        // at 12 + 8 = 20.
        assertEquals(" " + Phone.shape("DIA 1 NONA") + " ", p.cells(12, 16, 12, 0x000000), "the line in the black parchment font, from (20, 16)");
        int parchment = p.pixel(20, 40);
        p.frames(20);
        assertTrue(GameScreen.hourMessageOpen, "it stays until FIRE");

        p.tap(Phone.FIRE).frames(1);
        assertFalse(GameScreen.hourMessageOpen);
        assertEquals(room, p.pixel(20, 40), "the room is drawn again");
        // Without this the room check above could pass even if the parchment had never been drawn.
        assertTrue(parchment != room);
    }
}
