import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * William drops his starting object, then takes it back once the cool-down is over.
 */
class ObjectTest {

    @Test
    void williamDropsHisObjectAndPicksItUpAgainAfterTheCoolDown() throws Exception {
        Phone p = new Phone().toGame();
        for (int i = 0; i < 100 && GameScreen.barActive; i++) {
            p.frames(1);
        }
        GameScreen.ActorState william = GameScreen.actors[0];
        GameScreen.ActorState object = GameScreen.objects[2];
        // he starts with object 2 only (bit 0x80 >> 2), shown in its slot of the marker
        assertEquals(0x80 >> 2, william.heldObjects);
        assertTrue(object.carried);
        assertTrue(shownInSlot2(p));

        // FIRE drops it 2 cells ahead of him (he faces +x) and takes it off the marker
        p.tap(Phone.FIRE);
        assertEquals(0, william.heldObjects);
        assertFalse(object.carried);
        // Two cells along +x, at his own y and height.
        assertEquals(william.x + 2, object.x);
        assertEquals(william.y, object.y);
        assertEquals(william.height, object.height);
        assertFalse(shownInSlot2(p));

        // standing still he has it 2 cells ahead: it stays on the floor for the 16-frame cool-down, then he takes it
        p.frames(16);
        assertFalse(object.carried);
        assertFalse(shownInSlot2(p));
        p.frames(1);
        assertTrue(object.carried);
        assertEquals(william.index, object.carrierIndex);
        assertEquals(0x80 >> 2, william.heldObjects);
        assertTrue(shownInSlot2(p));
    }

    /** The marker's slot for object 2 (16x12 at (68,179)): black when empty, else the object's picture. */
    private static boolean shownInSlot2(Phone p) {
        // The slot's centre must be neither black nor the colour of a pixel 3 to the left, outside
        // the slot.
        int colour = p.pixel(68 + 8, 179 + 6);
        return colour != 0x000000 && colour != p.pixel(68 - 3, 179 + 6);
    }
}
