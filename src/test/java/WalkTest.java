import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** UP walks William along his facing, LEFT and RIGHT turn him, and Adso keeps close behind. */
class WalkTest {
    private GameScreen.ActorState william;
    private GameScreen.ActorState adso;

    @Test
    void upWalksTheWayHeFacesArrowsTurnHimAdsoFollows() throws Exception {
        Phone p = new Phone().toGame();
        william = GameScreen.actors[0];
        adso = GameScreen.actors[1];
        p.press(Phone.UP);
        // Waits up to 100 frames for William to leave x 136, his starting column.
        for (int i = 0; i < 100 && william.x == 136; i++) { // the bar wipe holds him at first
            p.frames(1);
        }
        int gap = walk(p, 20);
        assertEquals(168, william.y);
        assertTrue(william.x >= 145, "east, about a cell every two frames: x " + william.x);
        assertTrue(adso.x > 136, "Adso came along: x " + adso.x);
        assertTrue(gap <= 6, "Adso stays close: gap " + gap);

        p.tap(Phone.LEFT).frames(1);
        // LEFT turns him from east (0) to north (1).
        assertEquals(1, william.direction);
        int x = william.x;
        p.press(Phone.UP);
        gap = walk(p, 20);
        // Walking north leaves x unchanged.
        assertEquals(x, william.x);
        assertTrue(william.y <= 158, "north: y " + william.y);
        assertTrue(adso.y < 168, "Adso came along: y " + adso.y);
        assertTrue(gap <= 6, "Adso stays close: gap " + gap);

        p.tap(Phone.RIGHT).frames(1);
        assertEquals(0, william.direction);
    }

    /** Holds UP for n frames, releases it, and returns the largest gap (in cells) between William and Adso. */
    private int walk(Phone p, int n) throws InterruptedException {
        int gap = 0;
        for (int i = 0; i < n; i++) {
            p.frames(1);
            // The gap is the larger of the x and y distances, so a diagonal step counts as one
            // cell.
            gap = Math.max(gap, Math.max(Math.abs(william.x - adso.x), Math.abs(william.y - adso.y)));
        }
        // Two frames after the release let him stop before the next checks.
        p.release(Phone.UP).frames(2);
        return gap;
    }
}
