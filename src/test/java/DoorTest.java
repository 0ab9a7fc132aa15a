import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Door 3 (158,40) opens when William comes up to it and closes again when he walks away;
 * door 4 (126,38) is keyed to bit 16, which William lacks: it stays shut with him standing at it.
 */
class DoorTest {
    @Test
    void doorOpensForWilliamAndClosesBehindHimALockedOneStaysShut() throws Exception {
        Phone p = new Phone().toGame();
        GameScreen.ActorState william = GameScreen.actors[0];
        GameScreen.ActorState door = GameScreen.doors[3];
        assertFalse(door.open);
        assertEquals(3, door.direction);

        // UP walks him the way he faces; turnTo changes which way that is.
        p.press(Phone.UP);
        for (int i = 0; i < 200 && william.x < 157; i++) { // east to x 157 (after the bar wipe)
            p.frames(1);
        }
        p.release(Phone.UP);
        turnTo(p, william, 1);
        p.press(Phone.UP);
        for (int i = 0; i < 400 && !door.open; i++) { // north, up to the door
            p.frames(1);
            // The door must wait until he is close: opening while his y is still above 42 fails.
            assertFalse(door.open && william.y > 42, "opened early, William at y " + william.y);
        }
        p.release(Phone.UP);
        assertTrue(door.open);
        assertEquals(2, door.direction, "the leaf swung open");

        turnTo(p, william, 3);
        p.press(Phone.UP);
        for (int i = 0; i < 40 && william.y < 62; i++) { // south, away from it
            p.frames(1);
        }
        p.release(Phone.UP);
        assertFalse(door.open);
        assertEquals(3, door.direction, "the leaf swung shut");

        GameScreen.ActorState locked = GameScreen.doors[4];
        turnTo(p, william, 2);
        p.press(Phone.UP);
        for (int i = 0; i < 100 && william.x > 128; i++) { // west to x 128
            p.frames(1);
        }
        p.release(Phone.UP);
        turnTo(p, william, 1);
        p.press(Phone.UP);
        for (int i = 0; i < 400 && william.y > 39; i++) { // north, into the locked door's reach
            p.frames(1);
            assertFalse(locked.open);
        }
        p.release(Phone.UP).frames(10);
        // Ten frames after the release he is still at (128, 39), standing within the locked door's
        // reach.
        assertEquals(128, william.x);
        assertEquals(39, william.y);
        assertFalse(locked.open);
    }

    /** Taps LEFT until the actor faces that way (taps are ignored while the bar wipe runs). */
    private static void turnTo(Phone p, GameScreen.ActorState actor, int direction) throws InterruptedException {
        // At most 40 taps; the assert below fails if the turn never comes.
        for (int i = 0; i < 40 && actor.direction != direction; i++) {
            p.tap(Phone.LEFT).frames(1);
        }
        assertEquals(direction, actor.direction);
    }
}
