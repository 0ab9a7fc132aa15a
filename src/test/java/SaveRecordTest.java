/*
 * Checks a save and load round trip. fill stamps each saved field with a number from the shared
 * counter, saving takes a snapshot through fields, and a second fill overwrites everything before
 * the load. A record store listener then captures fields at the moment the load closes its store.
 * pieces gives fill and fields the same 23 actor, door and object states in one order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;

/**
 * The save record: loadGame reads back every field saveGame wrote, in the order it wrote them. Each saved field gets
 * a value of its own, the game is saved, scrambled and loaded again. Loading is followed by a game frame that moves
 * things on, so the fields are compared the moment loadGame closes the record store.
 */
class SaveRecordTest {
    /**
     * Shared counter behind next and flip; each call uses up one number, so int and boolean fields
     * draw from a single sequence.
     */
    private int value;

    @Test
    void loadingGivesBackEverySavedField() throws Exception {
        final Phone p = new Phone().toGame();
        p.openMenu();
        p.choose(1); // GRABAR: the slot list is up, the game stands still
        // One fill uses 773 numbers (36 top-level, 32 for each of the 23 pieces, plus kind), so
        // this batch covers 1000 to 1772.
        value = 1000;
        fill(p.game);
        String saved = fields(p.game);
        // FIRE picks slot 0, which writes the store named Game0 that the listener below waits for.
        p.tap(Phone.FIRE); // slot 0
        // Starting past 1772 keeps every int apart from the saved batch; the odd start also
        // inverts every boolean.
        value = 5001;
        fill(p.game);

        // A one-element array, because the anonymous listener can only capture an effectively
        // final local.
        final String[] loaded = new String[1];
        MIDletBridge.getRecordStoreManager().setRecordListener(new ExtendedRecordListener() {
            public void recordStoreEvent(int type, long time, String name) {
                // Matching both the close event and the store name ignores opens and any other
                // store's traffic.
                if (type == RECORDSTORE_CLOSE && name.equals("Game0")) {
                    loaded[0] = fields(p.game);
                }
            }
            public void recordEvent(int type, long time, RecordStore store, int id) { }
            public void recordAdded(RecordStore store, int id) { }
            public void recordChanged(RecordStore store, int id) { }
            public void recordDeleted(RecordStore store, int id) { }
        });
        // If Game0 is never closed, loaded[0] stays null and the assertion fails.
        p.choose(2); // CARGAR
        p.choose(0);
        p.frames(1);
        assertEquals(saved, loaded[0]);
    }

    private int next() {
        return value++;
    }

    private boolean flip() {
        // The value's parity decides: at offset 2, 1002 gives true in the first batch and 5003
        // gives false in the second.
        return (value++ & 1) == 0;
    }

    /** Every field saveGame writes, in its order; cameraIndex picks an actor and messageNumber a phrase. */
    private void fill(GameScreen g) {
        g.deathTimer = next(); g.lightTimer = next(); g.roomLit = flip(); g.phaseTimer = next();
        // Masking keeps the index within 0 to 7; 1005 gives 5 and 5006 gives 6, so this field
        // still differs between batches.
        g.darknessTimer = next(); g.cameraIndex = next() & 7; g.hintPending = flip(); g.lampPending = flip();
        g.focusActor = next(); g.idleCounter = next(); GameScreen.alertFlag = flip(); g.lastPhase = next();
        GameScreen.actorsNotInPlace = next(); g.gameOver = flip(); GameScreen.actor6Counter = next();
        GameScreen.actor3Timer = next(); GameScreen.promptCounter = next(); g.phaseOver = flip();
        GameScreen.positionCheck = next(); GameScreen.actor2Counter = next(); GameScreen.actor2Dying = next();
        GameScreen.extraActorActive = flip(); g.unlockedDoors = next(); g.completed = flip();
        GameScreen.visitorActive = flip(); g.scoreBar = next(); g.stage = next(); g.phase = next();
        g.mirrorClosed = flip(); g.eventFlags = next(); g.riddleIndex = next(); g.messageShown = flip();
        // The modulo keeps the phrase number a valid index into messageStrings.
        g.messageRunning = flip(); GameScreen.messageNumber = next() % GameScreen.messageStrings.length;
        GameScreen.charIndex = next(); g.trailingBlanks = next();
        for (GameScreen.ActorState a : pieces()) {
            a.direction = next(); a.x = next(); a.y = next(); a.height = next(); a.counter = next(); a.frame = next();
            a.descending = flip(); a.onSlope = flip(); a.acrossSlope = flip(); a.mirrored = flip(); a.offsetX = next();
            a.offsetY = next(); a.occupancyBits = next(); a.canTakeHeld = flip(); a.heldObjects = next(); a.wantedObjects = next();
            a.grabTimer = next(); a.openableDoors = next(); a.frameWidth = next(); a.passableDoors = next(); a.targetPlace = next();
            a.reachedPlace = next(); a.present = flip(); a.eventFlags = next(); a.grabLocked = flip(); a.carried = flip();
            a.carrierIndex = (byte) next(); a.maskBit = next(); a.open = flip(); a.reversed = flip();
            a.heldOpen = flip(); a.changed = flip();
        }
        // kind is written last and listed last in the top-level part of fields, after the piece
        // loop.
        GameScreen.actors[4].kind = (byte) next();
    }

    private static String fields(GameScreen g) {
        // Arrays.asList boxes each value and renders it as "[a, b, ...]": one line for the
        // top-level fields, then one line per piece.
        StringBuilder s = new StringBuilder(Arrays.asList(g.deathTimer, g.lightTimer, g.roomLit,
                g.phaseTimer, g.darknessTimer, g.cameraIndex, g.hintPending, g.lampPending, g.focusActor,
                g.idleCounter, GameScreen.alertFlag, g.lastPhase, GameScreen.actorsNotInPlace, g.gameOver,
                GameScreen.actor6Counter, GameScreen.actor3Timer, GameScreen.promptCounter, g.phaseOver,
                GameScreen.positionCheck, GameScreen.actor2Counter, GameScreen.actor2Dying,
                GameScreen.extraActorActive, g.unlockedDoors, g.completed, GameScreen.visitorActive, g.scoreBar, g.stage,
                g.phase, g.mirrorClosed, g.eventFlags, g.riddleIndex, g.messageShown, g.messageRunning,
                GameScreen.messageNumber, GameScreen.charIndex, g.trailingBlanks, GameScreen.actors[4].kind)
                .toString());
        for (GameScreen.ActorState a : pieces()) {
            s.append('\n').append(Arrays.asList(a.direction, a.x, a.y, a.height, a.counter, a.frame, a.descending,
                    a.onSlope, a.acrossSlope, a.mirrored, a.offsetX, a.offsetY, a.occupancyBits, a.canTakeHeld, a.heldObjects, a.wantedObjects,
                    a.grabTimer, a.openableDoors, a.frameWidth, a.passableDoors, a.targetPlace, a.reachedPlace, a.present, a.eventFlags,
                    a.grabLocked, a.carried, a.carrierIndex, a.maskBit, a.open, a.reversed, a.heldOpen, a.changed));
        }
        return s.toString();
    }

    /** Actors, doors and objects, as the record holds them. */
    private static GameScreen.ActorState[] pieces() {
        // copyOf keeps the first eight actors; slots 8 to 14 then take seven doors and slots 15 to
        // 22 eight objects.
        GameScreen.ActorState[] all = Arrays.copyOf(GameScreen.actors, 23);
        System.arraycopy(GameScreen.doors, 0, all, 8, 7);
        System.arraycopy(GameScreen.objects, 0, all, 15, 8);
        return all;
    }
}
