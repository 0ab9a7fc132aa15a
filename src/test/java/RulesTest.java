/*
 * Checks private GameScreen routines directly by reflection, on one game launched once for the
 * whole class. The tests share GameScreen's static arrays, so each test writes the cells and
 * positions it reads rather than relying on earlier state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the game rests on: the move stream, the path search, the block-script interpreter. */
class RulesTest {
    static Phone p;

    @BeforeAll
    static void launch() throws Exception {
        p = new Phone();
    }

    /**
     * Picks the first declared method with a matching name and argument count, without looking at
     * parameter types, and invokes it on the running game. Primitive arguments are boxed here and
     * unboxed by reflection. NoSuchMethodException is thrown when no method matches.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(p.game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void recordedMovesReadBackUntilTheStopCode() throws Exception {
        GameScreen.ActorState a = new GameScreen.ActorState();
        p.game.currentActor = a;
        int[] codes = {1, 2, 3, 4, 5};
        // Each pattern is left-aligned in 16 bits and shifted in with its length: 0x8000/1 is "1",
        // 0x4000/3 is "010", 0x6000/3 is "011", 0x2000/4 is "0010" and 0x3000/4 is "0011". These
        // read back as codes 1 to 5.
        int[] bits = {0x8000, 0x4000, 0x6000, 0x2000, 0x3000};
        int[] lengths = {1, 3, 3, 4, 4};
        for (int i = 0; i < codes.length; i++) {
            call("shiftBits", bits[i], lengths[i]);
        }
        // Appends the 12-bit pattern "000100000000", which readCode answers with -1 and marks by
        // setting movesEnded.
        call("shiftBits", 0x1000, 12);
        // Rewinds the actor's read position so the stream is read from its first bit.
        a.bitPos = 0;
        a.bytePos = 0;
        for (int code : codes) {
            assertEquals(code, call("readCode"));
        }
        assertFalse(a.movesEnded);
        assertEquals(-1, call("readCode"));
        assertTrue(a.movesEnded);

        // The first call reads bit 0 as code 1. "0000" then sends the reader back to the start, so
        // the second call reads bit 0 again and leaves bitPos at 1.
        a.commands[0] = (byte) 0x87; // "1", then "0000": the moves start again
        a.bitPos = 0;
        a.bytePos = 0;
        assertEquals(1, call("readCode"));
        assertEquals(1, call("readCode"));
        assertEquals(1, a.bitPos);
    }

    @Test
    void pathSearchGoesRoundAWallAndFailsWhenShutIn() throws Exception {
        // The grid is 24 cells wide, indexed y * 24 + x, and 15 marks a blocked cell. A wall at x
        // 10 from y 2 to y 21 lies between (15,10) and the goal (5,10), whose straight distance is
        // 10.
        byte[] grid = GameScreen.tileData;
        java.util.Arrays.fill(grid, (byte) 0);
        for (int y = 2; y < 22; y++) {
            grid[y * 24 + 10] = 15;
        }
        GameScreen.goalCellX = 5;
        GameScreen.goalCellY = 10;
        assertEquals(true, call("moveTo", 15, 10));
        assertTrue(GameScreen.pathLength > 10, "the way round the wall is longer than the straight line");

        java.util.Arrays.fill(grid, (byte) 0);
        for (int i = 2; i < 22; i++) {
            grid[2 * 24 + i] = grid[21 * 24 + i] = grid[i * 24 + 2] = grid[i * 24 + 21] = 15;
        }
        GameScreen.goalCellX = 5;
        GameScreen.goalCellY = 10;
        assertEquals(false, call("moveTo", 22, 10));
    }

    @Test
    void blockScriptStopsAtItsEndAndAtAnUnknownCode() throws Exception {
        byte[] code = GameScreen.scriptCode;
        // Script bytes are stored inverted (~9, ~10), while 0xFF ends a block.
        int start = 2000;
        code[start] = (byte) ~9;      // next row
        code[start + 1] = (byte) ~10; // next column
        code[start + 2] = (byte) 0xFF; // end of block
        code[start + 3] = (byte) ~9;
        code[start + 4] = 0;          // no such code
        code[start + 5] = (byte) ~9;
        GameScreen.scriptMirror[0] = 1;
        GameScreen.cursorTileX = 0;
        GameScreen.cursorTileY = 0;
        GameScreen.scriptPos = start;
        // The first run moves the cursor one row and one column, then stops at 0xFF, leaving
        // scriptPos just past it at start + 3.
        call("runScript");
        assertEquals(start + 3, GameScreen.scriptPos);
        assertEquals(1, GameScreen.cursorTileX);
        assertEquals(1, GameScreen.cursorTileY);
        // The second run steps one more row (y 2), then meets the unknown code 0 and stops just
        // past it, at start + 5. The ~9 after it is never run.
        call("runScript");
        assertEquals(start + 5, GameScreen.scriptPos);
        assertEquals(2, GameScreen.cursorTileY);
    }
}
