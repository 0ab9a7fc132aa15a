import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pantalla principal del juego.
 */
public final class GameScreen {
    static String[] menuOptions;
    static String[] slotLabels;
    /**
     * Four bytes per sprite frame (source x, source y, width, height in the sprite sheet), indexed
     * by frame << 2. The 104 bytes cover frames 0 to 25.
     */
    static byte[] spriteRects = new byte[104];
    /**
     * Input flags. keyPressed sets them and keyReleased clears them. Several handlers also clear a
     * flag once they have acted on it, so a held key acts only once where that matters, for
     * example a turn in updateLeader or a menu move in updateMenu.
     */
    static boolean key6Pressed;
    static boolean key7Pressed;
    static boolean downPressed;
    static boolean upPressed;
    static boolean starPressed;
    static boolean rightPressed;
    static boolean firePressed;
    static boolean leftPressed;
    static boolean confirmPressed;
    static boolean cancelPressed;
    /**
     * Results of projectToScreen. screenX is in 4-pixel steps (drawSprite multiplies it by 4) and
     * screenY is in pixels. Both are meaningful only after a projection that did not return -1.
     */
    static int screenX;
    static int screenY;
    /**
     * Draw-order key from projectToScreen: relX + relY - 16, clamped at 0. drawSprites draws
     * sprites with larger values later, so they appear in front.
     */
    static int depth;
    static int barDownLength;
    static int targetSpotIndex;
    /**
     * Candidate stand points for the current route, four shorts each: facing, x, y, height.
     * targetSpotIndex is the one being tried and targetSpotCount the number filled in.
     */
    static short[] targetSpots;
    /**
     * Base height of the floor on screen, one of 0, 11 or 22 as returned by rowOf.
     */
    int currentFloor;
    /**
     * Landing spot worked out by prepareDrop (together with dropX and dropY) and applied by
     * placeDroppedObject.
     */
    static int dropHeight;
    static int barUpLength;
    static int nextX;
    static int nextY;
    /**
     * Set by character logic when the current hour's business is done. updateTimeOfDay then
     * advances to the next hour as soon as no message is typing.
     */
    boolean phaseOver;
    private Image bgImage;
    private Graphics bgGraphics;
    /**
     * Progress bits collected in updateFocusAndEvents and checkMirrorChoice. Each set bit among
     * the low 16 adds 4 to computePercentSolved.
     */
    int eventFlags;
    /**
     * 24×24 cell grid around originX/originY. The low nibble is the floor height, 0x10 and 0x20
     * mark occupancy by an actor, 0x40 marks a search goal and 0x80 a cell visited during a
     * search.
     */
    static byte[] tileData;
    static byte[] surroundings;
    static int redrawX;
    static int redrawY;
    /**
     * Scratch 24×24 grid. buildSearchGrid points tileData at it, so a search around another actor
     * does not disturb the view grid kept in viewGrid.
     */
    static byte[] mapData;
    /**
     * Copy of the current actor's pose and command-stream cursor, taken by saveState. handleMove
     * restores it when a step could not be taken, so the same code is read again later.
     */
    byte[] motionSnapshot;
    private Image backImage;
    private Image footerImage;
    /**
     * The array tileData refers to while it describes the viewed room. Search code assigns
     * tileData back from here when it has finished.
     */
    byte[] viewGrid;
    /**
     * Three layers for each screen cell of a 16-column × 20-row layer grid of 16×8-pixel cells.
     * Each layer is three bytes: two depth values and a tile number, so 16 × 20 × 9 = 2880 bytes.
     */
    byte[] tileLayers;
    /**
     * Eight bytes per facing direction, used by checkCollisionAt: the step along a sample row, the
     * step to the next row, and the start offset when flat and when on a slope.
     */
    static byte[] moveTable;
    /**
     * Set to 1 or 2 by tickLightTimer. planActor1 shows the matching warning and clears it, and no
     * new warning is raised until it is cleared.
     */
    int lampWarning;
    /**
     * Set by opcode 27 before it calls a block that keeps the caller's variables. Opcode 0 then
     * clears the flag instead of resetting the mirror state.
     */
    static boolean mapLoaded;
    static int currentCode;
    static boolean pendingLoad;
    static Graphics graphics;
    static int glyphOffset;
    static byte[] glyphTable;
    /**
     * Frames counted by updateTimeout while the leader holds object bit 0x80 without 0x40. The
     * game ends when the count reaches a multiple of 256.
     */
    int deathTimer;
    /**
     * Frames without arrow input. At 50 chooseCameraActor hands the view to focusActor, and
     * typeText resets it while a message is typing.
     */
    int idleCounter;
    /**
     * Frame counter of the hour-0 yes/no prompt. Its low bit makes the prompt blink and gates the
     * key check, and reaching 100 ends the hour on its own.
     */
    static int promptCounter;
    int darknessTimer;
    /**
     * Ink for the parchment glyph being drawn: red for text codes 0x40 to 0x5F, black otherwise.
     */
    static int inkColor;
    /**
     * Colour of the wipe's current lap. After every lap it is XORed with barColorXor, so a white
     * XOR makes the laps alternate black and white.
     */
    static int barColor;
    static int barColorXor;
    /**
     * Bit codes written by updateMovement, two ints per command: the code left-aligned in 16 bits,
     * then its length. cmd 4 is "1" (flat step), cmd 1 "0010" and cmd 3 "0011" (codes 4 and 5),
     * and cmd 0 "10" and cmd 2 "11" (slope codes 0 and 1), exactly as readCode decodes them.
     */
    static final int[] moveCodes;
    static int scriptPos;
    /**
     * Turn codes written by faceTarget, indexed by (direction - target) mod 4. Index 1 is "010"
     * (code 2, rotateActor(-1)), index 3 is "011" (code 3, rotateActor(+1)), and index 2 is
     * "011011", two code-3 turns.
     */
    static final int[] turnCodes;
    static int actor3Timer;
    static int leaderFrame;
    static int actor2Counter;
    static int actor6Counter;
    static int actor4Counter;
    private Image blackFontImage;
    /**
     * Layout-script variables 'a' to 'q', at index letter - 97. Indexes 12 and 13 ('m' and 'n')
     * also serve as loop counters, 14 holds the block height, and 15 and 16 the depth values that
     * addTileLayer stores.
     */
    static byte[] scriptVars;
    static byte[] scriptCode;
    /**
     * Packed floor-height rectangles for all three floors. buildTileGrid reads them starting at 0,
     * 1104 or 1376 depending on the floor.
     */
    static byte[] heightBlocks;
    /**
     * Room layout records: for each room, a size byte and then 3- or 4-byte entries naming a
     * script block and a cursor position, ended by 0xFF. sumSizes walks the size bytes to find a
     * room.
     */
    static byte[] roomRecords;
    static int barRightLength;
    /**
     * Offsets into roomRecords and heightBlocks that openMirror and closeMirror patch. runFrame
     * sets them on every reset.
     */
    int mirrorRoomPos;
    int mirrorHeightPos;
    /**
     * Four (dx, dy) pairs giving the stand points around a target, used by addTargetSpot.
     */
    static byte[] spotOffsets;
    /**
     * Twelve bytes per direction state for doors: screen offsets, grid offsets, depth, a mirror
     * flag and, at 10 and 11, the cell step along the door's three cells.
     */
    static byte[] doorTable;
    int stage;
    static boolean barActive;
    /**
     * Result of scanning the cells ahead. riseAhead is the height step (-1, 0 or 1; any other
     * value blocks the move), and slopeDir is the second sample. updateClimb and updateMovement
     * act on both.
     */
    static int riseAhead;
    static int slopeDir;
    /**
     * Sprite x/y corrections: 4 view rotations × 4 relative directions × 7 poses × 2 bytes = 224.
     */
    static final byte[] poseOffsets;
    static int barPhase;
    static int deltaX;
    static int deltaY;
    static int distance;
    /**
     * For each facing direction: x offset, x extent, y offset and y extent of the area in which
     * overlapsLeader detects the leader.
     */
    static byte[] hitBoxes;
    static boolean panelNeedsRedraw;
    /**
     * Length of each hour in units of 256 frames, 7 entries per day for 7 days. A zero entry
     * leaves phaseTimer at 0, so that hour ends only through phaseOver.
     */
    static byte[] phaseLengths;
    /**
     * Frames left in the current hour. 0 means the hour has no time limit.
     */
    int phaseTimer;
    /**
     * Blank characters still to scroll through the status strip after a message's last character.
     * Reaching zero ends the message.
     */
    int trailingBlanks;
    boolean mirrorClosed;
    static boolean visitorActive;
    static boolean extraActorActive;
    /**
     * [0] to [2] are the ±1 x steps used by the cursor opcodes and runScript; [3] is XORed into
     * variable letters from 'p' on. Opcodes 22 to 26 negate the steps and toggle [3], mirroring a
     * block.
     */
    static byte[] scriptMirror;
    private Graphics headerGraphics;
    boolean gameOver;
    private Image currentFontImage;
    String message;
    static int messageNumber;
    boolean messageShown;
    static String[] messageStrings;
    /**
     * Per-day tables indexed by stage - 1: a message number and bitmasks (bit i = actor i) of who
     * must attend the gatherings checked by the attendance methods.
     */
    static byte[] time1Messages;
    public final SoundManager soundManager;
    public final GameCanvas gameCanvas;
    /**
     * Allows only one path search per frame. tryMove returns -2 while the flag is set, and
     * runFrame clears it after all actors have been updated.
     */
    static boolean routeBuiltThisFrame;
    /**
     * Cache of tinted images, three per tint slot (tiles, sprites, mirrored sprites). slotTints
     * holds the tint of each of the 8 slots, or -1 when the slot is free.
     */
    static Image[] spriteImages;
    /**
     * Set by checkPosition: 0 when the leader is elsewhere, 2 when it is in the right 16-unit
     * block but not on the spot facing the right way, 1 when it is on the spot and facing
     * correctly.
     */
    static int positionCheck;
    static boolean alertFlag;
    /**
     * Coarse per-floor map with one byte per 16-unit block. The low four bits are walls towards
     * each neighbour, 0x10 and 0x20 mark stairs up and down, and 0x40 and 0x80 are goal and
     * visited marks used by searchFloorMap.
     */
    static byte[] collisionMap;
    /**
     * Six doors × two entries of (collisionMap index, wall bits). applyMask sets or clears these
     * bits according to which doors an actor may pass.
     */
    static byte[] maskIndex;
    boolean dirtyFlag;
    static boolean barSecondPass;
    boolean needsRedraw;
    static boolean needsReset;
    /**
     * Number of wipe segments drawn so far. At 88 (22 laps of four segments) the wipe ends.
     */
    static int barTimer;
    static int riseStep;
    /**
     * (dx, dy) for each direction 0 to 3; buildTileGrid also uses the same pairs as per-column and
     * per-row height steps for ramps.
     */
    static byte[] dirArray;
    /**
     * Order in which initTables fills these arrays from /datos. The resource must hold the tables
     * in exactly this order.
     */
    static final byte[][] dataTables;
    boolean completed;
    static int barLeftLength;
    boolean lampPending;
    /**
     * pathData holds 2 × 1024 shorts. Searches and the script stack grow from index 0 upward,
     * while replayRoute writes a decoded route downward from index 1024.
     */
    static int queueCapacity;
    static int[] spriteOrder;
    /**
     * Set by the attendance checks. 0 means every actor required at the gathering has reached it.
     */
    static int actorsNotInPlace;
    /**
     * 0 while actor 2 is active, 1 while planActor2 raises it until height 20, 2 once it has been
     * removed.
     */
    static int actor2Dying;
    private Image marcador;
    /**
     * One bit per door maskBit. operateDoor ORs in 0x10, so the door with that bit never needs
     * unlocking.
     */
    int unlockedDoors;
    static boolean menuOpen;
    static String[] activeLabels;
    private Graphics footerGraphics;
    /**
     * Origin of the 24×24 grid: 4 units before the 16-unit block that holds the actor given to
     * computeBounds, plus that actor's floor base.
     */
    static int originFloor;
    static int originX;
    static int originY;
    /**
     * Hour of the day, 0 to 6. startPhaseIfChanged maps 0 to startNoche, 1 to startPrima, and so
     * on up to 6, startCompletas.
     */
    int phase;
    static byte[] time3Actors;
    static byte[] time1Actors;
    static byte[] time5Actors;
    static boolean hourMessageOpen;
    static int idleTicks;
    /**
     * Number of breadth-first levels searchPath expanded before it succeeded, which is the step
     * distance between start and goal.
     */
    static int pathLength;
    /**
     * Seven hour names of seven characters each. phaseNamePos walks through the current one while
     * scrollPhaseName shows it.
     */
    static final byte[] phaseNames;
    static int phaseNamePos;
    private Image fontImage;
    static int targetSpotCount;
    static int pendingMessage;
    int roomNumber;
    /**
     * Index of the actor the view follows. showResultScreen sets it to 128.
     */
    int cameraIndex;
    static int dirtyCount;
    static int orderCount;
    static int phaseDelay;
    /**
     * Cheap per-frame value (companion's first command byte plus frameCount) used to pick random
     * idle places.
     */
    int randomValue;
    int riddleIndex;
    static final byte[] digitTable;
    /**
     * Eight objects that can be picked up. Object k corresponds to bit 0x80 >> k in heldObjects
     * and to sprite 15 + k.
     */
    static ActorState[] objects;
    /**
     * Width in pixels (0 to 31) of the status bar. shrinkBar blacks out the part lost.
     */
    int scoreBar;
    /**
     * Start of each floor's blocks inside collisionMap.
     */
    static short[] floorOffsets;
    /**
     * Horizontal offset of the 256-pixel background within the 176-pixel view, kept between -80
     * and 0.
     */
    static int scrollX;
    static int actor1Timer;
    int lastPhase;
    static int menuIndex;
    static int baseDir;
    int focusActor;
    /**
     * View rotation 0 to 3 of the current room, chosen in refreshCell from the parity of the room
     * block's coordinates.
     */
    int rotation;
    /**
     * Direction label of the step that ended the last search. searchPath labels a +x step 2, -y 3,
     * -x 0 and +y 1.
     */
    static int foundDir;
    static int targetFacing;
    /**
     * Eight rows of four candidate directions (three are used) tried in turn by stepAside.
     */
    static final byte[] stepAsideDirs;
    static int roomRecordPos;
    static int currentTint;
    static int[] slotTints;
    boolean roomLit;
    static Image pergamino2;
    static Image pergamino;
    boolean hintPending;
    /**
     * Parchment text state: -1 off, 0 start a page, 1 read the next code, 2 plot glyph points, 3
     * start a new page.
     */
    static int scriptState;
    ActorState currentActor;
    ActorState cameraActor;
    /**
     * Index 0 is the leader driven by input, 1 the companion that follows it, and 2 to 7 scripted
     * characters. The index also selects the sprite.
     */
    static ActorState[] actors;
    static short[] pathData;
    static final byte[] roomNumbers;
    /**
     * Holds the resolved target position and facing while planRoute and addTargetSpot build stand
     * points.
     */
    static ActorState scratchActor;
    static byte[] deltaTable;
    static int scriptVarIndex;
    static int stackTop;
    static int writePos;
    static int startIndex;
    /**
     * barX is the wipe's pen x and also the x of the cell taken from the search queue. penY and
     * startIndex are likewise reused as pen position and queue cursor by runTextScript.
     */
    static int barX;
    static int foundX;
    static int dropX;
    static int goalCellX;
    static int searchDepth;
    int viewRoomX;
    /**
     * Grid cell left by checkBounds and isInGrid. Many callers read cellX and cellY right after
     * those calls instead of using a return value.
     */
    static int cellX;
    static int penY;
    static int foundY;
    static int barY;
    static int goalCellY;
    static int dropY;
    int viewRoomY;
    static int cellY;
    static byte[] actor3Data;
    /**
     * Route tables: four bytes per place (facing, x, y, height), indexed by targetPlace in
     * planRoute.
     */
    static byte[] actor1Data = new byte[12];
    static byte[] actor4Data;
    static byte[] actor7Data;
    static byte[] actor6Data;
    static byte[] actor2Data;
    static byte[] actor5Data;
    static boolean promptSound;
    /**
     * Seven doors. Door i is drawn with sprite 8 + i.
     */
    static ActorState[] doors;
    static int charIndex;
    static int textScriptPos;
    static byte barFlip;
    boolean messageRunning;
    boolean nightEnding;
    /**
     * Set at the start of each actor's update. The planActor methods clear it to keep an actor
     * from replanning this frame, and planRoute checks it.
     */
    static boolean routingAllowed;
    /**
     * One byte per save slot (7 slots): the day in the high nibble and the hour in the low nibble,
     * 0 when the slot is empty.
     */
    static byte[] settingsBytes;
    static int splashTimer;
    static int saveSlot;
    static Image splashImage;
    static int splashIndex;
    static boolean showSplash;
    Sprite currentSprite;
    /**
     * 26 sprites: 0-7 actors, 8-14 doors, 15-22 objects, 23-24 mirror reflections of actors 0 and
     * 1, and 25 the light spot.
     */
    static Sprite[] sprites;
    private Image spriteSheet;
    private Image mirroredSpriteSheet;
    /**
     * 0 main menu, 1 save slots, 2 load slots, 3 help pages.
     */
    static int menuState;
    static byte[] actor1Pattern;
    static byte[] actor0Pattern;
    static byte[] defaultPattern;
    static byte[] endingScript;
    static byte[] textScript;
    static byte[] introScript;
    static int frameCount;
    int lightTimer;
    static int cursorTileX;
    static int cursorTileY;
    private Image tileSheet;
    boolean lightInUse;
    /**
     * While set, paint does nothing else until fire is pressed.
     */
    static boolean waitForFire;

    static {
        actor3Data = new byte[40];
        actor2Data = new byte[36];
        actor4Data = new byte[24];
        actor7Data = new byte[20];
        actor6Data = new byte[8];
        actor5Data = new byte[16];
        time1Actors = new byte[7];
        time1Messages = new byte[7];
        time3Actors = new byte[7];
        time5Actors = new byte[7];
        phaseLengths = new byte[49];
        moveTable = new byte[32];
        dirArray = new byte[8];
        digitTable = new byte[21];
        phaseNames = new byte[49];
        poseOffsets = new byte[224];
        actor0Pattern = new byte[24];
        actor1Pattern = new byte[24];
        defaultPattern = new byte[24];
        stepAsideDirs = new byte[32];
        spotOffsets = new byte[8];
        hitBoxes = new byte[16];
        deltaTable = new byte[8];
        turnCodes = new int[]{32768, 1, 16384, 3, 27648, 6, 24576, 3};
        moveCodes = new int[]{32768, 2, 8192, 4, 49152, 2, 12288, 4, 32768, 1};
        roomNumbers = new byte[240];
        collisionMap = new byte[304];
        maskIndex = new byte[24];
        doorTable = new byte[48];
        messageStrings = new String[0];
        scriptCode = new byte[2318];
        heightBlocks = new byte[2304];
        roomRecords = new byte[8704];
        introScript = new byte[1562];
        endingScript = new byte[2409];
        glyphTable = new byte[5564];
        // initTables fills these arrays in this order and only the references are stored here, so
        // each must already be allocated. spriteRects and actor1Data come from field initializers,
        // which run before this block.
        dataTables = new byte[][]{spriteRects, poseOffsets, actor0Pattern, actor1Pattern, defaultPattern, stepAsideDirs,
                spotOffsets, hitBoxes, deltaTable, roomNumbers, collisionMap, maskIndex, doorTable, actor1Data,
                actor3Data, actor2Data, actor4Data, actor7Data, actor6Data, actor5Data, time1Actors, time1Messages,
                time3Actors, time5Actors, phaseLengths, moveTable, dirArray, digitTable, phaseNames, scriptCode,
                heightBlocks, roomRecords, glyphTable, introScript, endingScript};
        upPressed = false;
        downPressed = false;
        rightPressed = false;
        leftPressed = false;
        firePressed = false;
        key6Pressed = false;
        key7Pressed = false;
        starPressed = false;
        confirmPressed = false;
        cancelPressed = false;
        graphics = null;
        panelNeedsRedraw = false;
        waitForFire = false;
        menuOpen = false;
        promptSound = true;
        showSplash = true;
        splashIndex = 0;
        settingsBytes = new byte[7];
        baseDir = 0;
        menuState = 0;
        slotLabels = new String[7];
        pergamino2 = null;
        // drawMenu appends SI or NO to entry 3, so the trailing space in "SONIDO " separates the
        // word from that suffix.
        menuOptions = new String[]{"CONTINUAR", "GRABAR", "CARGAR", "SONIDO ", "AYUDA", "REINICIAR", "SALIR"};
        activeLabels = menuOptions;
        hourMessageOpen = false;
        pendingLoad = false;
        scriptVars = new byte[17];
        scriptMirror = new byte[4];
        surroundings = new byte[16];
        slotTints = new int[8];
        spriteImages = new Image[24];
        floorOffsets = new short[]{0, 176, 184};
        queueCapacity = 1024;
        // Two shorts per queued cell, so 1024 cells fit in the half below the point where
        // replayRoute starts writing.
        pathData = new short[queueCapacity * 2];
        targetSpots = new short[20];
        spriteOrder = new int[26];
        barActive = false;
        scriptState = -1;
    }

    /**
     * Builds the offscreen surfaces and loads fonts, panel art, parchments and messages. Because
     * scriptState ends at 0, the first frames paint play introScript before the game starts.
     */
    GameScreen(GameMIDlet midlet, GameCanvas canvas, SoundManager sound) {
        gameCanvas = canvas;
        soundManager = sound;
        // Tables must be loaded before anything below reads them.
        initTables();
        // Background image: 16 columns of 16-pixel tiles (256 px) by 20 rows of 8 px. Only 176 px
        // are visible at a time, shifted by scrollX.
        bgImage = Image.createImage(256, 160);
        bgGraphics = bgImage.getGraphics();
        // Status-line strip in which typeText scrolls messages 8 pixels at a time.
        backImage = Image.createImage(128, 8);
        headerGraphics = backImage.getGraphics();
        clearStatusBar();
        // Strip in which scrollPhaseName scrolls the hour's name.
        footerImage = Image.createImage(56, 8);
        footerGraphics = footerImage.getGraphics();
        footerGraphics.setColor(0x804040);
        footerGraphics.setClip(0, 0, 56, 8);
        footerGraphics.fillRect(0, 0, 56, 8);
        fontImage = loadImage("/fuente.png");
        // With the tint at 0xFFFFFF, loadTintedImage subtracts 255 from every palette channel and
        // clamps at 0. The copy of the font loaded next is therefore entirely black; it is used on
        // parchment backgrounds.
        currentTint = 0xFFFFFF;

        blackFontImage = loadTintedImage("/fuente.png");
        currentFontImage = fontImage;
        marcador = loadImage("/marcador.png");
        pergamino = loadImage("/pergamino.png");
        pergamino2 = loadImage("/pergamino2.png");
        roomLit = true;
        // -1 marks a free tint slot for updateTint's cache.
        for(int i=0;i<slotTints.length;i++) {
        	slotTints[i] = -1;
        }
        // One message per line of /txt. Messages are addressed by line index, for example from 56
        // on for the hour texts and 97 to 99 for the help pages.
        messageStrings = loadLines("/txt");
        tileData = new byte[24 * 24];
        tileLayers = new byte[2880];
        mapData = new byte[24 * 24];
        motionSnapshot = new byte[10];
        // Remember the view grid so code that swaps tileData can assign it back.
        viewGrid = tileData;
        createActorsAndSprites();
        // The first runFrame after the intro performs a full reset.
        needsReset = true;
        textScript = introScript;
        scriptState = 0;
    }

    /**
     * Hour 6: bells, a wipe, and unlockedDoors 223. It differs from the 239 set at Prima in that
     * bit 5 rather than bit 4 is clear.
     */
    private void startCompletas() {
        soundManager.play(SoundManager.BELLS_SFX, 1);
        startWipeAndRedraw();
        unlockedDoors = 223;
    }

    /**
     * Hour 0 setup that only some days need: objects placed on day 5, and actor 6 brought in on
     * day 6.
     */
    private void startNoche() {
        if (stage == 5) {
            placeObject(objects[2], 27, 35, 24);
            placeObject(objects[4], 137, 62, 8);
            return;
        }
        if (stage == 6) {
            placeObject(objects[5], 53, 53, 19);
            placeActor(actors[6], 18, 101, 24, 3);
            extraActorActive = true;
        }
    }

    /**
     * Hour 4 on day 3 parks actor 6 at 0,0,0, the position other code also uses to take characters
     * out of play.
     */
    private void startNona() {
        soundManager.play(SoundManager.BELLS_SFX, 1);
        startWipeAndRedraw();
        if (stage == 3) {
            extraActorActive = false;
            actors[6].height = 0;
            actors[6].y = 0;
            actors[6].x = 0;
        }
    }

    /**
     * Hour 1: bell, wipe and panel redraw. Doors 5 and 6 are forced open and held, then per-day
     * setup follows.
     */
    private void startPrima() {
        soundManager.play(SoundManager.CHURCH_BELL_SFX, 1);
        startWipeAndRedraw();
        panelNeedsRedraw = true;
        unlockedDoors = 239;
        doors[5].direction = 2;
        doors[5].reversed = true;
        doors[5].heldOpen = true;
        doors[5].open = true;
        doors[6].direction = 2;
        doors[6].reversed = false;
        doors[6].heldOpen = true;
        doors[6].open = true;
        // From day 3 on, the lamp is taken back and, if one is pending, object 7 is put back at
        // its place.
        if (stage >= 3) {
            removeLamp();
            if (lampPending) {
                lampPending = false;
                placeObject(objects[7], 90, 42, 4);
            }
        }
        // Day 2 takes bit 0x20 from the leader and actor 4, parks object 2 and repaints every
        // inventory slot (mask 255).
        if (stage == 2) {
            actors[0].heldObjects &= 0xdf;
            actors[4].heldObjects &= 0xdf;
            placeObject(objects[2], 0, 0, 0);
            drawInventory(actors[0].heldObjects, 255);
        }
        // Day 3 brings in actor 6 holding object bit 0x80, with its stream reset to the end code
        // 0x10 so it plans at once. Object 3 reappears when the leader does not already hold bit
        // 0x10.
        if (stage == 3) {
            actors[6].heldObjects = 128;
            placeObject(objects[0], 99, 93, 6);
            actors[6].bitPos = 0;
            actors[6].bytePos = 0;
            actors[6].commands[0] = 16;
            placeActor(actors[6], 200, 36, 0, 0);
            extraActorActive = true;
            actors[3].heldObjects = 0;
            if ((actors[0].heldObjects & 0x10) == 0) {
                placeObject(objects[3], 24, 100, 24);
                hintPending = true;
            }
        }
        if (stage == 5 && (actors[0].heldObjects & 8) == 0) {
            placeObject(objects[4], 0, 0, 0);
        }
    }

    /**
     * Hour 3 on day 4 brings in actor 7, which wants object bit 0x10.
     */
    private void startSexta() {
        soundManager.play(SoundManager.CHURCH_BELL_SFX, 1);
        if (stage == 4) {
            visitorActive = true;
            placeActor(actors[7], 136, 136, 2, 0);
            actors[7].wantedObjects = 16;
        }
    }

    private void startTercia() {
        soundManager.play(SoundManager.BELLS_SFX, 1);
        startWipeAndRedraw();
    }

    private void startVisperas() {
        soundManager.play(SoundManager.CHURCH_BELL_SFX, 1);
    }

    /**
     * Drives actor 1. planActor1 chooses a place, pending move codes are carried out, and when
     * none remain the companion either routes to a place or keeps trailing the leader, stepping
     * aside when pushed. The recursive calls start a newly recorded step in the same frame.
     */
    private void updateCompanion() {
        // Reset here because planActor1 may clear it for this frame.
        routingAllowed = true;
        planActor1();
        randomValue = this.currentActor.commands[0] + frameCount;
        // Opens or closes collisionMap walls according to the doors this actor may pass, before
        // any floor-level search.
        applyMask(this.currentActor.passableDoors);
        stepActor();
        // targetPlace -1 means follow the leader. Any other place goes through the ordinary route
        // planner.
        if (this.currentActor.targetPlace != -1) {
            planRoute();
            return;
        }
        // While the camera shows another character, the companion waits.
        if (cameraIndex >= 2) {
            return;
        }
        // Still carrying out codes. If nothing moved (dirtyFlag false) for 10 frames, the stream
        // is replaced by the end code 0x10 so the companion is replanned.
        if (!this.currentActor.movesEnded) {
            if (!dirtyFlag) {
                idleTicks++;
                if (idleTicks >= 10) {
                    idleTicks = 0;
                    this.currentActor.bytePos = 0;
                    this.currentActor.bitPos = 0;
                    this.currentActor.commands[0] = 0x10;
                }
            }
            return;
        }
        ActorState lead = actors[0];
        // Only a companion inside the current grid can be steered by the local grid search.
        if (isInGrid()) {
            // Pushing forward: sample the cells ahead of the leader. If samples 1, 2, 5 or 6 carry
            // the companion's occupancy bit 0x20, the companion moves out of the way.
            if (upPressed) {
                riseAhead = 0;
                this.currentActor = lead;
                checkCollision();
                this.currentActor = actors[1];
                if (((surroundings[1] | surroundings[2] | surroundings[5] | surroundings[6]) & 32) != 0) {
                    makeWayForLeader();
                    return;
                }
            }
            if (downPressed) {
                stepAsideForLeader();
                return;
            }
            // Lift both occupancy marks so neither actor blocks the search, which runs from the
            // leader's cell (goalCellX/Y) to the companion's.
            setOccupancy(0);
            this.currentActor = lead;
            setOccupancy(0);
            this.currentActor = actors[1];
            checkBounds(this.currentActor.x, this.currentActor.y);
            int savedX = cellX;
            int savedY = cellY;
            checkBounds(lead.x, lead.y);
            goalCellX = cellX;
            goalCellY = cellY;
            byte[] savedMap = mapData;
            mapData = tileData;
            boolean reachable = moveTo(savedX, savedY);
            // Remove the 0x40/0x80 search marks before stamping occupancy back.
            maskTileData();
            mapData = savedMap;
            setOccupancy(actors[1].occupancyBits);
            this.currentActor = actors[0];
            setOccupancy(lead.occupancyBits);
            this.currentActor = actors[1];
            if (!reachable) return;
            // the follower keeps a distance of three or four steps from the leader
            int needed = 4;
            // pathLength is the breadth-first distance between the two. Example: off a slope,
            // companion at (12,11) and leader at (10,10) differ on both axes, so 4 steps are
            // needed before it moves.
            if (!this.currentActor.onSlope) {
                needed--;
                if (this.currentActor.x != lead.x && this.currentActor.y != lead.y)
                    needed++;
            }
            if (pathLength >= needed) {
                // foundDir is the direction of the search's last step into the companion's cell,
                // so recording a step that way moves the companion back along the path towards the
                // leader.
                recordStep(foundDir);
                updateCompanion();
            }
            return;
        }
        // Outside the grid: route towards the leader's position through tryMove, with a single
        // target spot.
        targetSpotIndex = 0;
        targetSpotCount = 1;
        if (tryMove(lead) == -1) {
            updateCompanion();
        }
        // tryMove may have rebuilt the grid around the companion, so restore the view grid and the
        // camera's origin.
        tileData = viewGrid;
        ActorState savedActor = this.currentActor;
        this.currentActor = cameraActor;
        computeBounds();
        this.currentActor = savedActor;
    }

    /**
     * Input control for actor 0 once a step has finished. A non-zero counter instead runs a
     * scripted sinking or rising of the leader's sprite and ignores input.
     */
    private void updateLeader() {
        if (currentActor.counter == 0) {
            // Input is ignored while the camera shows another character.
            if (cameraIndex != 0)
                return;
            if (leftPressed) {
                // Clearing the flag makes each press turn only once.
                rotateActor(1);
                leftPressed = false;
            } else if (rightPressed) {
                rotateActor(-1);
                rightPressed = false;
            } else if (upPressed) {
                // Sample the cells ahead, then climb, descend or walk as they allow.
                scanAhead();
                updateClimb();
            }
        } else if (currentActor.counter != 1) {
            currentActor.counter = currentActor.counter - 1;
            if (currentActor.counter == 0x13 && riseStep == 2) {
                currentActor.x = currentActor.x - 1;
                updateSprite();
            } else if (currentActor.counter != 1) {
                // Every other frame of the countdown moves the sprite vertically by riseStep (-2
                // when set by updateTimeout).
                sprites[0].screenY += riseStep;
                sprites[0].dirty = true;
                dirtyFlag = true;
            } else
                sprites[0].visible = false;
        }
    }

    /**
     * Reverses closeMirror. A 0xFF at mirrorHeightPos ends the floor's height blocks there, and
     * the record at mirrorRoomPos is rewritten. The room must be rebuilt before the change shows.
     */
    private void openMirror() {
        heightBlocks[mirrorHeightPos] = -1;
        roomRecords[mirrorRoomPos] = 81;
    }

    // Opens or closes the current door; the turn is undone when something blocks it.
    private boolean setDoorOpen(boolean on) {
        // Nothing to do when the door is already in the requested state.
        if (on) {
            if (currentActor.open) return true;
        } else if (!currentActor.open) return true;
        currentActor.open = on;
        currentActor.changed = true;
        // Give the three cells the door covered back the door's own height before it turns.
        fillTiles(currentActor.height);
        int step = on ? 1 : -1;
        // Opening turns a door a quarter one way and closing turns it the other way; reversed
        // doors swap the sense. Example: direction 3, not reversed, opening gives (3 + 1) & 3 = 0.
        currentActor.direction = currentActor.reversed ? (currentActor.direction - step) & 3 : (currentActor.direction + step) & 3;
        if (isInGrid()) {
            // Look at the cell two steps along the new direction. Any occupancy bit (0xF0) means
            // an actor stands where the door would swing.
            cellX += 2 * doorTable[currentActor.direction * 12 + 10];
            cellY += 2 * doorTable[currentActor.direction * 12 + 11];
            if ((tileData[cellY * 24 + cellX] & 0xF0) == 0) {
                // Door sounds are skipped while the church bell or the idle music is the current
                // track.
                if (SoundManager.currentTrack != SoundManager.CHURCH_BELL_SFX
                        && SoundManager.currentTrack != SoundManager.ABADIA_MUSIC)
                {
                    if (on) {
                    	soundManager.play(SoundManager.OPEN_DOOR_SFX, 1);
                    } else {
                    	soundManager.play(SoundManager.CLOSE_DOOR_SFX, 1);
                    }
                }
                return true;
            }
            currentActor.open = !on;
            currentActor.changed = false;
            currentActor.direction = currentActor.reversed ? (currentActor.direction + step) & 3 : (currentActor.direction - step) & 3;
            fillTiles(currentActor.height);
        }
        return true;
    }

    /**
     * Shows frame slot 0 to 7 (from encodeFacing) for the current actor. mirrored ends up equal to
     * bit 1 of the relative direction, so relative directions 2 and 3 draw mirrored.
     */
    private void setFrame(byte slot, int spriteDepth) {
        currentSprite.visible = true;
        currentSprite.dirty = true;
        currentSprite.depth = spriteDepth;
        if (((relativeDir(currentActor.direction) >> 1 & 1) ^ (currentActor.mirrored ? 1 : 0)) == 1)
            currentActor.mirrored = !currentActor.mirrored;
        // frames holds three bytes per slot: frame number, width and height.
        byte offset = (byte) (slot * 3);
        currentSprite.frame = currentActor.frames[offset + 0];
        currentSprite.width = currentActor.frames[offset + 1];
        currentSprite.height = currentActor.frames[offset + 2];
        currentSprite.mirrored = currentActor.mirrored;
        dirtyFlag = true;
    }

    /**
     * Picks which character an idle camera should show; the first match wins, in the order 4, 7,
     * 3, 2, 5, otherwise the leader. When it falls through to the leader, it also adds progress
     * bits to eventFlags.
     */
    private void updateFocusAndEvents() {
        if (!gameOver) {
            if (actors[4].targetPlace == -3 && actors[4].x < 80 && actors[4].present
                    || actors[4].targetPlace == -2) {
                focusActor = 4;
                return;
            }
            if (actors[7].targetPlace == -2) {
                focusActor = 7;
                return;
            }
            if (phase == 3 && actors[3].reachedPlace >= 2
                    || actors[3].counter == 0x15
                    || alertFlag
                    || actors[3].counter == 0xB) {
                focusActor = 3;
                return;
            }
            if (actors[2].targetPlace == -2
                    || (phase == 5 && actors[2].counter < 6)) {
                focusActor = 2;
                return;
            }
            if (actors[5].targetPlace == -1) {
                focusActor = 5;
                return;
            }
        }
        focusActor = 0;
        // Leader object bits 2, 3 and 6 and companion bit 1 count as progress directly.
        eventFlags |= (actors[0].heldObjects & 76) | (actors[1].heldObjects & 2);
        if ((actors[0].heldObjects & 16) == 16) {
            if (stage == 3 && phase == 0)
                eventFlags |= 0x1000;
            if ((actors[0].heldObjects & 32) == 32)
                eventFlags |= 0x100;
            if (roomNumber == 13 && cameraIndex == 0)
                eventFlags |= 0x2000;
        }
        if (phase == 0 && actors[0].x < 96)
            eventFlags |= 1;
        // Reaching the top floor (height 22 and up) sets bit 16, plus 0x80 or 0x20 depending on
        // what the leader and companion carry.
        if (actors[0].height >= 0x16) {
            if ((actors[0].heldObjects & 32) == 32)
                eventFlags |= 0x80;
            if ((actors[1].heldObjects & 1) == 1)
                eventFlags |= 0x20;
            eventFlags |= 16;
        }
        if (roomNumber == 0x72)
            eventFlags |= 0x200;
    }

    // Projects the current actor onto the screen; returns its depth, or -1 when it is not visible.
    private int projectToScreen() {
        // Coordinates inside a 40×40 window that starts 12 units before the viewed 16-unit block.
        // Actors up to 12 units beyond the block's edges can therefore still be drawn.
        int relX = currentActor.x - (viewRoomX - 12);
        int relY = currentActor.y - (viewRoomY - 12);

        // Height above the displayed floor, which lifts the sprite on screen.
        int rowDelta = currentActor.height - currentFloor;

        if (relX < 0 || relX >= 40)
            return -1;
        if (relY < 0 || relY >= 40)
            return -1;
        // Only actors on the displayed floor are drawn.
        if (rowOf(currentActor.height) != currentFloor)
            return -1;

        int swap;
        // Rotate the window by the room's view rotation. Case 1 maps (x, y) to (40 - y, x), case 2
        // to (40 - x, 40 - y) and case 3 to (y, 40 - x).
        switch (rotation) {
            case 1:
                swap = relY;
                relY = relX;
                relX = 40 - swap;
                break;
            case 2:
                relX = 40 - relX;
                relY = 40 - relY;
                break;
            case 3:
                swap = relX;
                relX = relY;
                relY = 40 - swap;
                break;
        }

        currentSprite.gridX = relX;
        currentSprite.gridY = relY;

        // Isometric row: x + y minus the height above the floor. Example: relX 20, relY 20, 2
        // above the floor gives 38, minus 6 gives 32, inside 8..57, so screenY becomes 33 << 2 =
        // 132.
        screenY = relX + relY - rowDelta;

        if (screenY < 0)
            return -1;
        screenY -= 6;
        if (screenY < 8)
            return -1;
        if (screenY >= 58)
            return -1;

        // Parsed as (screenY + 1) << 2, converting grid rows to pixels.
        screenY = screenY + 1 << 2;

        // Isometric column: 2 × (x - y) + 40. Example: relX 20, relY 18 gives 44, inside 0..79.
        screenX = (relX - relY << 1) + 80 - 40;
        if (screenX < 0)
            return -1;
        if (screenX >= 80)
            return -1;

        depth = relX + relY - 16;
        if (depth < 0)
            depth = 0;

        return depth;
    }

    /**
     * Dark-room light. In lit rooms the spot sprite stays hidden. In dark rooms nothing is marked
     * for redraw unless actor 1 is visible, in which case the spot is moved over it.
     */
    private void updateEffects() {
        sprites[25].visible = false;
        if (roomLit)
            return;
        if (!sprites[1].visible) {
            // Clearing dirty keeps drawSprites from repainting anything in the dark.
            for (int i = 0; i < 26;i++) {
                if (sprites[i].visible) {
                    sprites[i].dirty = false;
                }
            }
            return;
        }
        placeLightSpot(1);
    }

    /**
     * Objects use sprites 15 to 22. Carried objects keep their sprite state, since
     * placeObjectSprite ignores them.
     */
    private void placeObjectSprites() {
        for (int i = 0; i < 8; i++) {
            currentActor = objects[i];
            currentSprite = sprites[15 + i];
            if (projectToScreen() != -1)
                placeObjectSprite();
            else
                currentSprite.visible = false;
        }
    }

    /**
     * Actors use sprites 0 to 7. Their occupancy is stamped again because buildTileGrid has just
     * cleared the grid.
     */
    private void placeActorSprites() {
        for (int i = 0; i < 8; i++) {
            currentActor = actors[i];
            currentSprite = sprites[i];
            if (projectToScreen() != -1)
                placeActorSprite();
            else
                currentSprite.visible = false;
            setOccupancy(currentActor.occupancyBits);
        }
    }

    /**
     * Chooses one of 7 poses: flat 0/1 (step phase), across a slope 2/3, along a slope 4, 5 on the
     * odd frame, 6 on the odd frame while descending. Example: on a slope, along it, odd frame,
     * descending gives 2 + 2 + 1 + 1 = 6.
     */
    private void positionActorSprite() {
        int pose = 0;

        if (currentActor.onSlope) {
            pose += 2;
            if (!currentActor.acrossSlope) {
                pose += 2;
                if ((currentActor.frame & 1) == 1) {
                    pose++;
                    if (currentActor.descending)
                        pose++;
                }
            } else
                pose = 2 + (currentActor.frame & 1);
        } else
            pose = 0 + (currentActor.frame & 1);

        int dir = relativeDir(currentActor.direction);

        // poseOffsets index: rotation × 56 + relative direction × 14 + pose × 2, with x first and
        // y next.
        currentSprite.screenX = screenX + currentActor.offsetX
                + poseOffsets[rotation * 14 * 4 + dir * 14 + (pose << 1)];
        currentSprite.screenY = screenY + currentActor.offsetY
                + poseOffsets[rotation * 14 * 4 + dir * 14 + (pose << 1) + 1];
    }

    /**
     * Doors use sprites 8 to 14.
     */
    private void placeDoorSprites() {
        for (int i = 0; i < 7; i++) {
            currentActor = doors[i];
            currentSprite = sprites[8 + i];
            if (projectToScreen() != -1)
                placeDoorSprite();
            else
                currentSprite.visible = false;
        }
    }

    // From 'p' on, a variable's letter is XORed with the mirror flag (scriptMirror[3]): a mirrored block swaps p/q, r/s, ...
    private static int adjustCounter(int code, int delta) {
        if (code >= 112) {
            code ^= scriptMirror[3];
        }
        // Letter to index: 'a' (97) is 0 and 'm' (109) is 12.
        int index = code - 97;
        scriptVars[index] = (byte) (scriptVars[index] + delta);
        return scriptVars[index];
    }

    /**
     * Re-projects and redraws the current actor. When it has left the view, its sprite is marked
     * for erasure at depth 0, so drawSprites hides it on the next pass.
     */
    private void updateSprite() {
        if (projectToScreen() != -1) {
            positionActorSprite();
            setFrame(encodeFacing(), depth);
        } else if (currentSprite.visible) {
            currentSprite.erase = true;
            currentSprite.dirty = true;
            currentSprite.depth = 0;
        }
        dirtyFlag = true;
    }

    /**
     * Pushes a tile into a cell's three-layer stack, dropping the oldest. Layers 1 and 2 move down
     * to 0 and 1, and the new tile goes on top with depths from scriptVars 15 and 16. A layer that
     * moves down takes the new depths when both are smaller than its own.
     */
    private void addTileLayer(int tile, int cell) {
        int pos = cell * 9;
        int newDepthX = scriptVars[15] & 0xFF;
        int newDepthY = scriptVars[16] & 0xFF;

        for (int pass = 1; pass < 3; pass++) {
            int depthX = tileLayers[pos + 3] & 0xFF;
            int depthY = tileLayers[pos + 4] & 0xFF;
            int layerTile = tileLayers[pos + 5] & 0xFF;
            if (newDepthX < depthX && newDepthY < depthY) {
                depthX = newDepthX;
                depthY = newDepthY;
            }
            tileLayers[pos + 0] = (byte) depthX;
            tileLayers[pos + 1] = (byte) depthY;
            tileLayers[pos + 2] = (byte) layerTile;
            pos += 3;
        }
        pos -= 3;
        tileLayers[pos + 3] = (byte) newDepthX;
        tileLayers[pos + 4] = (byte) newDepthY;
        tileLayers[pos + 5] = (byte) tile;
    }

    private void refreshAll() {
        tickPhaseTimer();
        tickLightTimer();
        checkNightEnding();
    }

    /**
     * The spot sits 8 units left of and 20 pixels above the given sprite, clamped at 0. Grid 254
     * makes markCells compare against 255, which no layer depth reaches, so no tile is drawn over
     * the spot.
     */
    private static void placeLightSpot(int spriteIndex) {
        sprites[25].gridX = 254;
        sprites[25].gridY = 254;
        sprites[25].screenX = sprites[spriteIndex].screenX - 8;
        if (sprites[25].screenX < 0)
            sprites[25].screenX = 0;
        sprites[25].screenY = sprites[spriteIndex].screenY - 20;
        if (sprites[25].screenY < 0)
            sprites[25].screenY = 0;
    }

    /**
     * Converts world coordinates to a grid cell. Usable cells are 2 to 21, so the 2×2 footprint
     * and neighbour reads at -1, -24 and -25 stay inside the array. cellX is updated even when x
     * fails; cellY only once x has passed.
     */
    private static boolean checkBounds(int x, int y) {
        cellX = x - originX;
        if (cellX < 2)
            return false;
        if (cellX >= 22)
            return false;
        cellY = y - originY;
        if (cellY < 2)
            return false;
        if (cellY >= 22)
            return false;
        return true;
    }

    /**
     * Aligns the sprite's box to the background grid: 4-unit columns horizontally and 8-pixel rows
     * vertically, widening it to cover the offset. Example: screenX 13, width 6 gives alignedX 12
     * and alignedWidth (6 + 1 + 3) & 0xFC = 8.
     */
    private void updateBounds() {
        currentSprite.alignedX = currentSprite.screenX & 0xFC;
        currentSprite.alignedY = currentSprite.screenY & 0xF8;
        int offX = currentSprite.screenX & 3;
        int offY = currentSprite.screenY & 7;
        currentSprite.alignedWidth = currentSprite.width + offX + 3 & 0xFC;
        currentSprite.alignedHeight = currentSprite.height + offY + 7 & 0xF8;
    }

    /**
     * Facing relative to the view rotation, parsed as (dir - rotation) & 3. Example: dir 1,
     * rotation 3 gives 2.
     */
    private int relativeDir(int dir) {
        return dir - rotation & 3;
    }

    /**
     * Four-frame walking cycle; odd frames are the middle of a step.
     */
    private void advanceFrame() {
        currentActor.frame = currentActor.frame + 1 & 3;
        updateSprite();
    }

    /**
     * An odd frame finishes the previous step's animation before anything new is read.
     */
    private void stepSprite() {
        if ((currentActor.frame & 1) == 1) {
            advanceFrame();
            return;
        }
        if (currentActor == actors[0]) {
            updateLeader();
            return;
        }
        handleMove();
    }

    // Skips a nested script block: 254 and 253 open a level, 250 closes one, 130 takes an operand.
    private static void skipData() {
        int nesting = 1;
        while (nesting > 0) {
            int code;
            // 130 is followed by a literal byte that might look like a nesting code, so both are
            // skipped together.
            if ((code = scriptCode[scriptPos] & 0xFF) == 130) {
                scriptPos += 2;
                continue;
            }
            if (code != 254 && code != 253) {
                if (code == 250)
                    nesting--;
            } else {
                nesting++;
            }
            scriptPos++;
        }
    }

    /**
     * Advances the hour. After hour 6 the day advances and wraps from 7 to 1, then the hour name
     * starts scrolling again. Example: a phaseLengths entry of 3 gives a 768-frame hour.
     */
    private void advancePhase() {
        phase++;
        if (phase > 6) {
            phase = 0;
            stage++;
            if (stage > 7) {
                stage = 1;
            }
            drawDigits(stage);
        }
        // Each hour name is 7 characters. A delay of 9 scrolls two blanks before its 7 letters.
        phaseNamePos = 7 * phase;
        phaseDelay = 9;
        phaseTimer = phaseLengths[(stage - 1) * 7 + phase] * 256;
    }

    /**
     * Dry-run counterpart of updateClimb: it moves the actor as a real step would and writes the
     * matching code, so that handleMove later decodes the same riseAhead and slopeDir. Example:
     * along a slope with riseAhead equal to slopeDir = 1, cmd becomes 1 ("0010"), decoded as code
     * 4, which gives riseAhead 1 and slopeDir 1.
     */
    private void updateMovement() {
        currentActor.descending = false;
        int cmd;

        if (!currentActor.onSlope) {
            if (riseAhead == 1) {
                cmd = 1; currentActor.height++; currentActor.onSlope = true;
            } else if (riseAhead == -1) {
                cmd = 3; currentActor.height--; currentActor.onSlope = true; currentActor.descending = true;
            } else {
                cmd = 4;
                moveActorBy(nextX, nextY);
            }

            if (currentActor.onSlope) {
                moveActorBy(nextX, nextY);
                if (isTurnPhase()) {
                    moveActorBy(nextX, nextY);
                }
            }
        } else {
            cmd = 0;
            if (currentActor.acrossSlope) {
                moveActorBy(nextX, nextY);
            } else {
                if (riseAhead == 1) {
                    currentActor.height++;
                } else {
                    cmd = 2; currentActor.height--; currentActor.descending = true;
                }

                if (riseAhead == slopeDir) {
                    cmd++; currentActor.onSlope = false;
                    moveActorBy(nextX, nextY);
                    if (!isTurnPhase()) {
                        moveActorBy(nextX, nextY);
                    }
                } else {
                    moveActorBy(nextX, nextY);
                }
            }
        }

        shiftBits(moveCodes[(cmd << 1) + 0], moveCodes[(cmd << 1) + 1]);
    }

    /**
     * Row for stepAside taken from the leader's facing: 0 gives 1, 1 gives 2, 2 gives 7 and 3
     * gives 4.
     */
    private void stepAsideForLeader() {
        setOccupancy(0);
        int dirRow = actors[0].direction + 1;
        if (dirRow == 3) dirRow = 7;
        stepAside(dirRow);
    }

    /**
     * State 16 means roaming between idle places; during hour 2 the route-message sequence runs
     * instead.
     */
    private void checkPhase() {
        if (currentActor.counter == 16) {
            chooseIdlePlace();
            return;
        }
        if (phase == 2) {
            updateRoute();
        }
    }

    /**
     * Plans a route for the current actor to goal and records it in its command stream. Returns -1
     * when a route was recorded, -2 to retry next frame, -3 when already standing there facing
     * goal's direction, and 0 when no route exists.
     */
    private int tryMove(ActorState goal) {
        ActorState mover = currentActor;
        // Wait while the leader is mid-step (odd frame), or when another route was already built
        // this frame.
        if ((leaderFrame & 1) != 0) return -2;
        if (routeBuiltThisFrame) return -2;

        int curRow = rowOf(mover.height);
        int floor = floorIndex(curRow);
        int dstRow = rowOf(goal.height);

        if (curRow != dstRow) {
            // Changing floor needs a stair block: bit 0x10 to go up, 0x20 to go down.
            int stairBit = (curRow < dstRow) ? 0x10 : 0x20;

            // Parsed as (floor offset + (y & 0xF0)) | (x >> 4), the mover's block with its row in
            // the high nibble.
            if ((collisionMap[floorOffsets[floor] + (mover.y & 0xf0) | mover.x >> 4 & 0xf] & stairBit) == 0) {
                goalCellX = mover.x >> 4;
                goalCellY = mover.y >> 4;
                // The mover's block has no suitable stairs. A breadth-first search finds the
                // nearest block that does, and the mover heads for the edge of its current block
                // in that direction.
                boolean found = searchFloorMap(floor, stairBit);
                maskCollisionMap();
                if (!found) return 0;
                goalCellX = foundX;
                goalCellY = foundY;
                return routeToRoomEdge(mover, floor);
            }

            buildSearchGrid();
            // Inside a stair block, grid cells of height 13 (going up) or 1 (going down) become
            // goals.
            int gateTile = (curRow < dstRow) ? 13 : 1;
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 24; x++) {
                    if (tileData[y * 24 + x] == gateTile) {
                        tileData[y * 24 + x] |= 64;
                    }
                }
            }
            targetSpotCount = targetSpotIndex + 1;
            return routeToMarkedCells(0, 0);
        }

        // Misma planta
        boolean sameBlock = (((goal.x ^ mover.x) & 0xf0) == 0) && (((goal.y ^ mover.y) & 0xf0) == 0);

        if (sameBlock) {
            // Same exact point: only a turn may be needed. It is encoded as a turn followed by the
            // end code, and -3 reports arrival.
            if ((((goal.x ^ mover.x) & 0x0f) == 0) && (((goal.y ^ mover.y) & 0x0f) == 0)) {
                if (mover.direction != goal.direction) {
                    resetMotion();
                    faceTarget(goal.direction);
                    // 0x1000 over 12 bits writes the end code "0001" plus eight zero bits, which
                    // makes shiftBits flush the byte that holds the end code.
                    shiftBits(0x1000, 12);
                    resetMotion();
                }
                return -3;
            }

            buildSearchGrid();
            checkBounds(goal.x, goal.y);
            return routeToFreeCell(cellX, cellY);
        }

        // Different block on the same floor: go to the edge of the room towards the goal's block.
        goalCellX = goal.x >> 4;
        goalCellY = goal.y >> 4;
        return routeToRoomEdge(mover, floor);
    }

    /**
     * Marks the goal cell and searches from goalCellX/Y. foundX and foundY are then overwritten
     * with the goal cell itself.
     */
    private boolean moveTo(int tx, int ty) {
        tileData[ty * 24 + tx] |= 0x40;
        boolean found = searchPath();
        foundX = tx;
        foundY = ty;
        return found;
    }

    // Búsqueda en anchura sobre la rejilla de 24x24 partiendo de (goalCellX, goalCellY)
    private boolean searchPath() {
        // Mark the border as visited so that no probe, which also reads cells -1, -24 and -25,
        // goes outside the array.
        for (int r = 0; r < 24; r++) {
            tileData[r * 24 + 0] |= 0x80;
            tileData[r * 24 + 23] |= 0x80;
            tileData[0 + r] |= 0x80;
            tileData[24 * 23 + r] |= 0x80;
        }

        // The queue lives in pathData from index 0. A (-1, -1) pair closes each level, so
        // pathLength counts levels.
        pathLength = 1;
        stackTop = 0;
        pushWord(goalCellX);
        pushWord(goalCellY);
        tileData[goalCellY * 24 + goalCellX] |= 0x80;
        pushWord(-1);
        pushWord(-1);
        startIndex = 0;

        for (;;) {
            int height;
            barX = pathData[startIndex++];
            penY     = pathData[startIndex++];

            // End of a level: stop if nothing was queued after it, otherwise close the next level
            // and continue.
            if (barX == -1 && penY == -1) {
                if (startIndex == stackTop) return false;
                pushWord(-1); pushWord(-1);
                pathLength++;
                continue;
            }

            height = tileData[penY * 24 + barX] & 0x0f;

            // Neighbours are tried in a fixed order: +x, -y, -x, +y. The first one that carries
            // the goal bit ends the search.
            if (tryMarkCellAt(barX + 1, penY, height)) { foundX = barX + 1; foundY = penY; foundDir = 2; return true; }
            if (tryMarkCellAt(barX, penY - 1, height)) { foundX = barX; foundY = penY - 1; foundDir = 3; return true; }
            if (tryMarkCellAt(barX - 1, penY, height)) { foundX = barX - 1; foundY = penY; foundDir = 0; return true; }
            if (tryMarkCellAt(barX, penY + 1, height)) { foundX = barX; foundY = penY + 1; foundDir = 1; return true; }
        }
    }

    /**
     * Makes (x, y) a goal and searches towards it. Heights 14 and 15 (walls, door cells) are
     * refused, and the cell must also pass as a 2×2 standing spot from its own height.
     */
    private boolean markCellIfFree(int x, int y) {
        int height = tileData[y * 24 + x] & 0x0f;
        if (height >= 14) return false;
        if (!isFreeCell(x, y, height)) return false;
        // isFreeCell marked the cell visited. Clear that mark and set the goal bit instead.
        tileData[y * 24 + x] &= 0x7f;
        tileData[y * 24 + x] |= 0x40;
        boolean found = searchPath();
        foundX = x;
        foundY = y;
        return found;
    }

    // Búsqueda en anchura sobre el mapa de colisión de la planta indicada
    private boolean searchFloorMap(int floor, int goalBit) {
        stackTop = 0;
        pushWord(goalCellX);
        pushWord(goalCellY);
        collisionMap[floorOffsets[floor] + (goalCellY << 4) | goalCellX] |= 0x80;
        pushWord(-1);
        pushWord(-1);
        startIndex = 0;

        for (;;) {
            barX = pathData[startIndex++];
            penY     = pathData[startIndex++];

            if (barX == -1 && penY == -1) {
                if (startIndex == stackTop) return false;
                pushWord(-1); pushWord(-1);
                continue;
            }

            // Each move checks a different wall bit on the block being entered.
            if (visitFloorCell(barX + 1, penY, floor, goalBit, 0x04)) { foundX = barX + 1; foundY = penY; foundDir = 2; return true; }
            if (visitFloorCell(barX, penY - 1, floor, goalBit, 0x08)) { foundX = barX; foundY = penY - 1; foundDir = 3; return true; }
            if (visitFloorCell(barX - 1, penY, floor, goalBit, 0x01)) { foundX = barX - 1; foundY = penY; foundDir = 0; return true; }
            if (visitFloorCell(barX, penY + 1, floor, goalBit, 0x02)) { foundX = barX; foundY = penY + 1; foundDir = 1; return true; }
        }
    }

    /**
     * Marks the mover's block (x, y) as goal 0x40 and searches from goalCellX/Y, the target block.
     * The search therefore ends in the mover's block, and foundDir tells which side the route
     * comes in from.
     */
    private boolean findFloorRoute(int x, int y, int floor) {
        collisionMap[floorOffsets[floor] + (y << 4) | x] |= 0x40;
        return searchFloorMap(floor, 0x40);
    }

    /**
     * Frame slot: 0 to 3 for relative directions 0 and 3, 4 to 7 for 1 and 2, plus the walking
     * frame. Example: relative direction 2, frame 3 gives ((2 + 1) & 2) << 1 | 3 = 7.
     */
    private byte encodeFacing() {
        int code = ((relativeDir(currentActor.direction) + 1) & 2) << 1;
        return (byte)(code | currentActor.frame);
    }

    /**
     * Example: x 88 (0x58) gives originX 0x50 - 4 = 76, so grid cells 2 to 21 cover x 78 to 97.
     */
    private void computeBounds() {
        originX = (currentActor.x & 0xf0) - 4;
        originY = (currentActor.y & 0xf0) - 4;
        originFloor = rowOf(currentActor.height);
    }

    /**
     * Progress shown on the result screen. Example: day 2, hour 3 with three flags gives 7 + 3 +
     * 12 = 22; anything below 5 shows as 0. A completed game reports 100 and queues the ending
     * text.
     */
    private int computePercentSolved() {
        if (!completed) {
            int percent = 7 * (stage - 1) + phase;
            for (int i = 0; i < 16; i++) {
                if ((eventFlags & 1 << i) != 0) percent += 4;
            }
            if (percent < 5) percent = 0;
            return percent;
        }
        textScript = endingScript;
        scriptState = 0;
        return 100;
    }

    /**
     * Standard reflected CRC-32 (polynomial 0xEDB88320), as PNG chunks require. The table is
     * rebuilt on each call, and only the low 32 bits of the result are used.
     */
    private static long crc32(byte[] data) {
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1L) == 1L)
                    crc = (0xedb88320L ^ (crc >> 1));
                else
                    crc = (crc >> 1);
            }
            table[i] = crc;
        }
        long crc = 0xffffffffL;
        for (int i = 0; i < data.length; i++) {
            crc = (crc >> 8) ^ table[((int)(crc ^ data[i])) & 0xff];
        }
        return (~crc);
    }

    // Guarda el contexto en la pila, ejecuta el guion y lo restaura
    private void callBlock(boolean loadParams) {
        // Guardar
        pushWord(cursorTileX);
        pushWord(cursorTileY);
        pushWord(scriptMirror[0]);
        pushWord(scriptMirror[1]);
        pushWord(scriptMirror[2]);
        pushWord(scriptMirror[3]);
        pushWord(scriptVars[12]);
        pushWord(scriptVars[13]);
        pushWord(scriptVars[14]);
        pushWord(scriptVars[15]);
        pushWord(scriptVars[16]);
        // The operand is a 2-byte little-endian block address. A block starts with the address of
        // its 12 parameter bytes, followed by its code.
        int blockAddr = readShortAt(scriptPos);
        scriptPos += 2;
        pushWord(scriptPos);
        int paramsAddr = readShortAt(blockAddr);
        scriptPos = blockAddr + 2;
        // With loadParams false (opcode 27) the caller's variables are kept. The caller's height
        // in variable 14 sets the called block's depth.
        loadFrame(paramsAddr, loadParams, scriptVars[14] & 0xff);
        // Restaurar
        scriptPos = popWord();
        scriptVars[16] = (byte)popWord();
        scriptVars[15] = (byte)popWord();
        scriptVars[14] = (byte)popWord();
        scriptVars[13] = (byte)popWord();
        scriptVars[12] = (byte)popWord();
        scriptMirror[3] = (byte)popWord();
        scriptMirror[2] = (byte)popWord();
        scriptMirror[1] = (byte)popWord();
        scriptMirror[0] = (byte)popWord();
        cursorTileY = popWord();
        cursorTileX = popWord();
    }

    /**
     * Chooses the palette darkening for the hour, floor and light, then switches to a cached set
     * of tinted tiles and sprites or builds one. Each value is subtracted from every palette
     * channel, so 0 (hours 1 to 3) leaves the art unchanged.
     */
    private void updateTint() {
        int tint;
        if (phase > 0 && phase < 4) tint = 0;
        else if (phase != 4 && phase != 5) tint = 8413248;
        else tint = 1056800;
        if (currentFloor == 11) tint += 2101264;
        if (!roomLit) tint = 2097200;
        if (currentTint == tint) return;
        currentTint = tint;
        // Find the slot already holding this tint, or else the first free (-1) slot.
        int slot = 0;
        boolean found = false;
        while (slot < slotTints.length) {
            if (slotTints[slot] == tint) { found = true; break; }
            if (slotTints[slot] == -1) break;
            slot++;
        }
        if (!found) {
            loadTintedSheets(slot);
        }
        tileSheet  = spriteImages[slot * 3];
        spriteSheet = spriteImages[slot * 3 + 1];
        mirroredSpriteSheet = spriteImages[slot * 3 + 2];
        // A new tint means the background and the panel must both be redrawn.
        needsRedraw = panelNeedsRedraw = true;
    }

    /**
     * True for directions 1 and 2. Slope steps use it to decide whether a move covers one unit or
     * two.
     */
    private boolean isTurnPhase() {
        return currentActor.direction == 1 || currentActor.direction == 2;
    }

    /**
     * /datos holds each table as a little-endian 16-bit length followed by that many bytes. A
     * length larger than the target array makes arraycopy throw.
     */
    private void initTables() {
        byte[] data = loadResourceBytes("/datos");
        int idx = 0;
        for (int r = 0; r < dataTables.length; r++) {
            int len = ((data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8));
            idx += 2;
            System.arraycopy(data, idx, dataTables[r], 0, len);
            idx += len;
        }
    }

    /**
     * Undoes everything a failed step changed, including the command-stream read position, so the
     * same code is read again next time.
     */
    private void restoreState() {
        currentActor.direction = motionSnapshot[0];
        currentActor.x = motionSnapshot[1] & 0xff;
        currentActor.y = motionSnapshot[2] & 0xff;
        currentActor.height = motionSnapshot[3];
        currentActor.descending = (motionSnapshot[4] == 1);
        currentActor.onSlope = (motionSnapshot[5] == 1);
        currentActor.acrossSlope = (motionSnapshot[6] == 1);
        currentActor.bitPos = motionSnapshot[7];
        currentActor.currentByte = motionSnapshot[8];
        currentActor.bytePos = motionSnapshot[9];
    }

    private static void clearScreen() {
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Leaves the object lying free at the given position. 0,0,0 is used to take it out of play.
     */
    private static void placeObject(ActorState object, int x, int y, int height) {
        object.carried = false;
        object.grabLocked = false;
        object.carrierIndex = 0;
        object.x = x;
        object.y = y;
        object.height = height;
        object.direction = 0;
    }

    private static void placeActor(ActorState actor, int x, int y, int height, int dir) {
        actor.x = x;
        actor.y = y;
        actor.height = height;
        actor.direction = dir;
        actor.onSlope = false;
        actor.acrossSlope = false;
        actor.descending = false;
    }

    /**
     * Resolves the mirror riddle while the mirror is closed. The choice comes from where the
     * leader stands when key 7 is pressed.
     */
    private void checkMirrorChoice() {
        if (!mirrorClosed) return;
        int choice = readMirrorChoice();
        if (choice == 0) return;
        // Any attempt counts as progress.
        eventFlags |= 0x400;
        if (choice == riddleIndex) {
            openMirror();
        } else {
            // Wrong answer: counter 20 starts the scripted sink in updateLeader and the game ends.
            actors[0].counter = 20;
            gameOver = true;
            roomRecords[mirrorRoomPos - 2] = 107;
            showMessage(0x22);
        }
        // Force refreshCell to rebuild the view with the patched room data.
        viewRoomY = -1;
        viewRoomX = -1;
        mirrorClosed = false;
    }

    /**
     * Decides each frame whether the current door opens or closes. Held-open doors are left alone.
     * If neither the leader nor the companion may open it and one of them is within the 5×5 area,
     * it shuts. Otherwise it opens for any actor allowed through within the 4×4 area, and shuts
     * when nobody is near.
     */
    private void operateDoor() {
        if (currentActor.heldOpen) return;
        // A door counts only if its maskBit is set in unlockedDoors, with 0x10 counting as always
        // set. Doors with maskBit 0 give 0, which no actor matches.
        int doorBit = (unlockedDoors | 0x10) & currentActor.maskBit;

        for (int j = 0; j < 2; j++) {
            int other = j ^ 1;
            if (((actors[j].openableDoors | actors[other].openableDoors) & doorBit) == 0) {
                if (isNearDoor(actors[j], 5)) { setDoorOpen(false); return; }
            }
        }

        for (int j3 = 0; j3 < 8; j3++) {
            if ((actors[j3].openableDoors & doorBit) != 0) {
                if (isNearDoor(actors[j3], 4)) { setDoorOpen(true); return; }
            }
        }

        setDoorOpen(false);
    }

    /**
     * dirty is set only when the door changed this frame or the room is redrawn, so idle doors
     * cost nothing to draw.
     */
    private void updateDoors() {
        for (int i = 0; i < 7; i++) {
            currentActor = doors[i];
            currentSprite = sprites[8 + i];
            currentActor.changed = false;
            operateDoor();

            if (projectToScreen() != -1) {
                placeDoorSprite();
            } else {
                currentSprite.visible = false;
            }
            currentSprite.mirrored = currentActor.mirrored;
        }
    }

    /**
     * Decides which actor the view follows. Arrow input returns it to the leader at once. After 50
     * idle frames it jumps to focusActor and the idle music starts if nothing is playing.
     */
    private void chooseCameraActor() {
        updateFocusAndEvents();

        boolean busy = false;
        // While actor 6 is in states 13 to 15 and the leader holds bit 0x40, the camera is forced
        // to actor 6 at once.
        if (((actors[0].heldObjects & 0x40) == 0x40) &&
            (actors[6].counter == 13 || actors[6].counter == 14 || actors[6].counter == 15)) {
            idleCounter = 0x32;
            focusActor = 6;
        } else if (upPressed || leftPressed || rightPressed || downPressed) {
            busy = true;
        }

        if (!busy) {
            idleCounter++;
            if (idleCounter < 0x32) return;
            idleCounter = 0x32;
            if (!soundManager.isPlaying()) {
                soundManager.play(SoundManager.ABADIA_MUSIC, 0);
            }
            if (cameraIndex != focusActor) cameraIndex = focusActor;
        } else {
            // Input after an idle camera or music stops the sound before control returns to the
            // leader.
            if (idleCounter >= 0x32 || cameraIndex != 0) {
                soundManager.stop();
            }
            cameraIndex = 0;
            idleCounter = 0;
        }
        cameraActor = actors[cameraIndex];
    }

    /**
     * Rebuilds the view when the camera actor enters another 16-unit block or floor. viewRoomX/Y =
     * -1 elsewhere forces this rebuild.
     */
    private void refreshCell() {
        boolean sameView = true;
        if ((cameraActor.x & 0xf0) != viewRoomX) {
            sameView = false;
            viewRoomX = cameraActor.x & 0xf0;
        }
        if ((cameraActor.y & 0xf0) != viewRoomY) {
            sameView = false;
            viewRoomY = cameraActor.y & 0xf0;
        }
        if (rowOf(cameraActor.height) != currentFloor) {
            sameView = false;
            currentFloor = rowOf(cameraActor.height);
        }
        if (sameView) return; // celda sin cambios

        needsRedraw = true;
        roomLit = true;

        // On the top floor, blocks from x 32 on are dark, except the one at (32, 96).
        if (floorIndex(currentFloor) == 2 && viewRoomX >= 32) {
            if (viewRoomX != 32) roomLit = false;
            else roomLit = viewRoomY == 96;
        }
        sprites[25].visible = false;
        int tableBase = 0;
        if (floorIndex(currentFloor) == 1) tableBase = 0x90;
        else if (floorIndex(currentFloor) == 2) tableBase = 0x98;

        // Index (tableBase + viewRoomY - 16) | column: the room row sits in the high nibble and
        // the column in the low one.
        roomNumber = roomNumbers[tableBase + (viewRoomY - 16) | viewRoomX >> 4 & 0xf];
        currentActor = cameraActor;
        buildTileGrid();
        int v = viewRoomX >> 4 & 1;
        // Parsed as v << 1 | (v ^ row parity), a checkerboard of rotations. Column and row parity
        // (0,0) gives 0, (0,1) gives 1, (1,1) gives 2 and (1,0) gives 3.
        rotation = v << 1 | v ^ viewRoomY >> 4 & 1;
        placeDoorSprites();
        placeObjectSprites();
        placeActorSprites();
    }

    /**
     * Handles pick-ups, the leader's drop on fire, and the door permissions that depend on what
     * the pair carries. The riddle is shown once the leader holds both 0x10 and 0x20.
     */
    private void updateObjects() {
        int oldHeld = actors[0].heldObjects;
        pickUpObjects();
        if (firePressed) {
            currentActor = actors[0];
            dropObject();
        }
        // Leader: object 0x08 adds door bit 1 and object 0x04 adds door bit 4; these are only ever
        // added. Companion: door bit 0x10 follows its object 0x02.
        actors[0].openableDoors = actors[0].openableDoors | ((actors[0].heldObjects & 8) >> 3) | (actors[0].heldObjects & 4);
        actors[1].openableDoors = (actors[1].openableDoors & 0xef) | ((actors[1].heldObjects & 2) << 3);

        int changed = actors[0].heldObjects ^ oldHeld;
        if ((changed & 0x30) != 0) {
            if ((actors[0].heldObjects & 0x30) == 0x30) {
                showRiddle();
            }
        }
        if (oldHeld != actors[0].heldObjects) drawInventory(actors[0].heldObjects, changed);
        // grabLocked only prevents the same object changing hands twice in one frame.
        for (int i = 0; i < 8; i++) {
            objects[i].grabLocked = false;
        }
    }

    private void pickUpObjects() {
        for (int i = 0; i < 8; i++) {
            ActorState a = actors[i];
            // grabTimer counts down after each grab or drop. When it reaches -1 it is held at 0
            // and a grab is tried.
            a.grabTimer--;
            if (a.grabTimer == -1) {
                a.grabTimer++;
                // Wanted and not yet held. Bits are tried from 0x80 down (object 0 first), with at
                // most one grab per actor per frame.
                int wanted = (a.wantedObjects ^ a.heldObjects) & a.wantedObjects;
                int bit = 256;
                for (int k = 0; k < 8; k++) {
                    bit >>= 1;
                    if ((wanted & bit) != 0) {
                        currentActor = objects[k];
                        if (tryGrab(a, bit)) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Concludes one route attempt. It clears the search marks, then either records the route found
     * (returning -1) or moves on to the next candidate spot, returning -3 when already standing on
     * it and 0 when no spot is left.
     */
    private int stepScan(boolean found) {
        int result = 0;
        maskTileData();

        if (!found) {
            targetSpotIndex++;
            if (targetSpotIndex >= targetSpotCount) return 0;
            int spotX = targetSpots[targetSpotIndex * 4 + 1];
            int spotY = targetSpots[targetSpotIndex * 4 + 2];
            int spotDir = targetSpots[targetSpotIndex * 4 + 0];
            if ((spotX ^ currentActor.x) == 0 && (spotY ^ currentActor.y) == 0) {
                if (currentActor.direction != spotDir) {
                    resetMotion();
                    faceTarget(spotDir);
                    shiftBits(0x1000, 12);
                    resetMotion();
                }
                return -3;
            } else {
                checkBounds(spotX, spotY);
                result = routeToFreeCell(cellX, cellY);
            }
        } else {
            routeBuiltThisFrame = true;
            recordRoute();
            result = -1;
        }
        return result;
    }

    /**
     * Counts lamp use in dark rooms. Every 256 frames it checks the total: 768 frames raise
     * warning 1 and 1536 raise warning 2, when the lamp goes out.
     */
    private void tickLightTimer() {
        if ((actors[1].heldObjects & 1) == 0) return;
        if (!lightInUse) return;
        if (roomLit) return;
        lightTimer++;
        int mask = lightTimer & 0xff;
        if (mask != 0) return;
        if (lampWarning != 0) return;

        if ((lightTimer >> 8 & 0xff) == 3) { lampWarning = 1; return; }
        if ((lightTimer >> 8 & 0xff) == 6) lampWarning = 2;
    }

    /**
     * If the hour would end while a message is typing, the timer is held at 1 until the message is
     * done.
     */
    private void tickPhaseTimer() {
        if (phaseTimer == 0) return;
        phaseTimer--;
        if (phaseTimer == 0) {
            if (messageRunning) phaseTimer++;
            else advancePhase();
        }
    }

    /**
     * True for the single frame of hour 0 when exactly 512 frames (0x200) remain.
     */
    private void checkNightEnding() {
        nightEnding = false;
        if (phaseTimer == 0) return;
        int x = phaseTimer & 0xff;
        if (x != 0) return;
        if (phase != 0) return;
        x = phaseTimer >> 8 & 0xff;
        if (x == 2) nightEnding = true;
    }

    /**
     * Timeout for holding object 0x80 without 0x40. The leader sinks (counter from its screen y,
     * riseStep -2) and the game ends.
     */
    private void updateTimeout() {
        if ((actors[0].heldObjects & 0x80) == 0) return;
        if ((actors[0].heldObjects & 0x40) != 0) return;
        deathTimer++;
        int mask = deathTimer & 0xff;
        if (mask != 0) return;
        actors[0].counter = sprites[0].screenY << 1;
        riseStep = -2;
        gameOver = true;
        showMessage(0x22);
    }

    /**
     * Where the leader stands compared with a service spot; floors from height 11 up never match.
     * Example: leader at (133, 75) against spot (132, 75): 133 ^ 132 = 1 < 16 gives 2, but not 1,
     * since the point differs.
     */
    private static void checkPosition(int x, int y, int dir) {
        positionCheck = 0;
        if (actors[0].height >= 11) return;
        int diff = actors[0].x ^ x | actors[0].y ^ y;
        if (diff >= 0x10) return;
        positionCheck = 2;
        if (diff != 0) return;
        if (actors[0].direction == dir) positionCheck = 1;
    }

    private void checkLeaderAtPlace0() {
        checkPosition(132, 75, 1);
    }

    private void checkLeaderAtPlace1() {
        checkPosition(56, 57, 1);
    }

    /**
     * Gathering at place 0. Every actor there has reachedPlace 0, so ORing the reachedPlace of
     * each actor listed for the day leaves 0 only when all have arrived. A zero mask leaves
     * actorsNotInPlace unchanged.
     */
    private static void checkPrimaAttendance(int day) {
        if (time1Messages[day - 1] != 0) {
            pendingMessage = time1Messages[day - 1];
        }
        if (time1Actors[day - 1] != 0) {
            actorsNotInPlace = 0;
            int i = 1;
            int bit = 2;
            while (i < 8) {
                if ((time1Actors[day - 1] & bit) != 0) actorsNotInPlace |= actors[i].reachedPlace;
                bit <<= 1;
                i++;
            }
        }
    }

    /**
     * Day 5 depends only on actor 2's fate. If it has begun dying, the service counts as attended
     * and message 32 is queued.
     */
    private static void checkVisperasAttendance(int day) {
        if (day == 5) {
            if (actor2Dying >= 1) {
                pendingMessage = 32;
                actorsNotInPlace = 0;
            } else actorsNotInPlace = 1;
            return;
        }
        if (time5Actors[day - 1] != 0) {
            actorsNotInPlace = 0;
            int i = 1;
            int bit = 2;
            while (i < 8) {
                if ((time5Actors[day - 1] & bit) != 0) actorsNotInPlace |= actors[i].reachedPlace;
                bit <<= 1;
                i++;
            }
        }
    }

    /**
     * Gathering at place 1. The result starts at 1 and is ANDed with each listed actor's
     * reachedPlace, so the low bit survives only if every one has an odd value such as 1. XOR 1
     * then turns that into 0, all present. A zero mask leaves 1.
     */
    private static void checkSextaAttendance(int day) {
        actorsNotInPlace = 1;
        if (time3Actors[day - 1] != 0) {
            int i = 1;
            int bit = 2;
            while (i < 8) {
                if ((time3Actors[day - 1] & bit) != 0) actorsNotInPlace &= actors[i].reachedPlace;
                bit <<= 1;
                i++;
            }
            actorsNotInPlace ^= 1;
        }
    }

   private void createActorsAndSprites() {
      actors = new ActorState[8];

      for(int i = 0; i < 8; ++i) {
         actors[i] = new ActorState();
      }

      scratchActor = new ActorState();
      sprites = new Sprite[26];

      for(int i = 0; i < 26; ++i) {
         sprites[i] = new Sprite();
      }

      // Door sprites: 6 × 40, frame 12.
      for(int i = 8; i < 15; ++i) {
         sprites[i].width = 6;
         sprites[i].height = 40;
         sprites[i].frame = 12;
      }

      // Frame of each object's sprite, by object index.
      byte[] objectFrames = new byte[]{20, 22, 21, 24, 23, 23, 23, 19};

      for(int i = 15; i < 23; ++i) {
         sprites[i].width = 4;
         sprites[i].height = 12;
         sprites[i].frame = objectFrames[i - 15];
      }

      // Light spot sprite, kept at grid 254 so no tile is drawn over it.
      sprites[25].width = 18;
      sprites[25].height = 72;
      sprites[25].gridX = sprites[25].gridY = 254;
      sprites[25].frame = 25;
      doors = new ActorState[7];

      for(int i = 0; i < 7; ++i) {
         doors[i] = new ActorState();
         doors[i].maskBit = 0;
         doors[i].open = false;
         doors[i].heldOpen = false;
         doors[i].reversed = false;
         doors[i].changed = false;
         // index is the sprite index, which placeDroppedObject and tryGrab use to find the sprite.
         doors[i].index = (byte)(8 + i);
      }

      objects = new ActorState[8];

      for(int i = 0; i < 8; ++i) {
         objects[i] = new ActorState();
         objects[i].grabLocked = false;
         objects[i].carried = false;
         objects[i].carrierIndex = 0;
         objects[i].index = (byte)(15 + i);
      }
   }

   /**
    * Menu labels for the save slots. Example: byte 0x23 gives "DIA 2" plus a space and the
    * 7-character name at phaseNames[21..27].
    */
   private static void buildLabels() {
      for(int i = 0; i < 7; ++i) {
         if (settingsBytes[i] != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(' ');

            // seven characters per entry, picked by the low nibble
            for(int j = 0; j < 7; ++j) {
               sb.append((char)phaseNames[j + 7 * (settingsBytes[i] & 15)]);
            }

            slotLabels[i] = "DIA ".concat(String.valueOf(settingsBytes[i] >> 4 & 15)).concat(sb.toString());
         } else {
            slotLabels[i] = "VACIO";
         }
      }
   }

   /**
    * Takes amount pixels from the status bar and blacks them out. Example: 31 minus 2 leaves 29,
    * so x 161 and 162 are painted black.
    */
   private void shrinkBar(int amount) {
      this.scoreBar -= amount;
      if (this.scoreBar < 0) {
         // An empty bar puts actor 3 into state 11, the chase in planActor3.
         if (!this.gameOver) {
            actors[3].counter = 11;
         }

         this.scoreBar = 0;
      }

      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 208);
      graphics.fillRect(132 + this.scoreBar, 198, 31 - this.scoreBar, 8);
   }

   /**
    * Drops one object from the current actor if prepareDrop allows it, then restores currentActor
    * and currentSprite.
    */
   private void dropObject() {
      ActorState holder = this.currentActor;
      Sprite savedSprite = this.currentSprite;
      int object;
      if ((object = this.prepareDrop()) != -1) {
         this.currentActor = objects[object];
         // Parsed as 1 << (7 - object); object 0 is bit 0x80.
         this.placeDroppedObject(holder, 1 << 7 - object);
         if (this.isInGrid()) {
            this.soundManager.play(SoundManager.DROP_SFX, 1);
         }
      }

      this.currentActor = holder;
      this.currentSprite = savedSprite;
   }

   /**
    * Places the object at the drop point facing away from the holder. grabTimer 16 stops the
    * holder picking up again for 16 frames.
    */
   private void placeDroppedObject(ActorState holder, int objectBit) {
      this.currentSprite = sprites[this.currentActor.index];
      this.currentActor.x = dropX;
      this.currentActor.y = dropY;
      this.currentActor.height = dropHeight;
      this.currentActor.direction = holder.direction ^ 2;
      this.currentActor.carried = false;
      this.currentActor.carrierIndex = 0;
      holder.grabTimer = 16;
      holder.heldObjects &= ~objectBit;
      if (this.projectToScreen() != -1) {
         this.placeObjectSprite();
      } else {
         this.currentSprite.visible = false;
      }
   }

   /**
    * commands[0] = 0x10 reads as the end code, so movesEnded becomes true at the next readCode and
    * the actor is planned again.
    */
   private void resetActor() {
      this.currentActor.bytePos = 0;
      this.currentActor.bitPos = 0;
      this.currentActor.movesEnded = false;
      this.currentActor.commands[0] = 16;
   }

   /**
    * Draws one sprite over the background, clipped to the 160-pixel view height.
    */
   private void drawSprite(int idx) {
      Sprite sprite = sprites[idx];
      Image img = sprite.mirrored ? this.mirroredSpriteSheet : this.spriteSheet;
      int srcX = spriteRects[(sprite.frame << 2) + 0] & 255;
      int srcY = spriteRects[(sprite.frame << 2) + 1] & 255;
      byte width = spriteRects[(sprite.frame << 2) + 2];
      int height = spriteRects[(sprite.frame << 2) + 3];
      // screenX is in 4-pixel units. The 32- and 40-pixel offsets here match the -2 column and -5
      // row offsets markCells uses.
      int dx = sprite.screenX * 4 + scrollX - 32;
      int dy;
      if ((dy = sprite.screenY - 40) + height > 160) {
         height = 160 - dy;
      }

      // Mirrored frames come from a horizontally flipped sheet, so the source x is measured from
      // the right edge.
      int imageX = !sprite.mirrored ? dx - srcX : dx - (this.spriteSheet.getWidth() - srcX - width);
      graphics.setClip(dx, dy, width, height);
      // Sprites 2 to 7 draw a 10-pixel head taken from the actor's kind column (20 pixels wide) at
      // sheet y 96, or 106 when the body frame lies past x 40. The body is then drawn below it.
      if (idx > 1 && idx < 8) {
         // head part of an actor, taken from its own column of the sheet
         ActorState actor = actors[idx];
         int headHeight = 10;
         if (dy + 10 > 160) {
            headHeight = 160 - dy;
         }

         graphics.setClip(dx, dy, 20, headHeight);
         int headSrcY = 96 + (srcX > 40 ? 10 : 0);
         int headSrcX = actor.kind * 20;
         int headImageX = !sprite.mirrored ? dx - headSrcX : dx - (this.spriteSheet.getWidth() - headSrcX - width);
         graphics.drawImage(img, headImageX, dy - headSrcY, Graphics.TOP | Graphics.LEFT);
         dy += 10;
         height -= 10;
         graphics.setClip(dx, dy, width, height);
      }

      // The light spot is drawn from marcador in two halves 36 pixels apart, and everything
      // outside its rectangle in the view is painted black.
      if (idx == 25) {
         img = this.marcador;
      }

      graphics.drawImage(img, imageX, dy - srcY, Graphics.TOP | Graphics.LEFT);
      if (idx == 25) {
         graphics.setClip(dx, dy + 36, width, height);
         if (dy + height + 36 > 160) {
            height = 160 - dy - 36;
         }

         graphics.drawImage(img, imageX - width, dy - srcY + 36, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 176, 160);
         graphics.setColor(0);
         graphics.fillRect(0, dy, dx, height);
         graphics.fillRect(dx + width, dy, 176 - (dx + width), height);
         graphics.fillRect(0, 0, 176, dy);
         graphics.fillRect(0, dy + height, 176, 176 - (dy + height));
      }
   }

   /**
    * Paints the whole 256×160 background from tileLayers: base tile 0 under each cell, then each
    * non-empty layer in order. scrollX is zeroed because the background image itself is
    * unscrolled; drawSprites sets it again.
    */
   private void rebuildTiles() {
      Graphics savedGraphics = graphics;
      graphics = this.bgGraphics;
      scrollX = 0;
      int out = 0;

      for(int y = 0; y < 20; ++y) {
         for(int x = 0; x < 16; ++x) {
            this.drawTile(x << 4, y << 3, 0);

            for(int i = 0; i < 3; ++i) {
               if (this.tileLayers[out + 2] != 0) {
                  this.drawTile(x << 4, y << 3, this.tileLayers[out + 2]);
               }

               out += 3;
            }
         }
      }

      graphics = savedGraphics;
   }

   /**
    * digitTable holds three digit values per day, drawn at x 36, 44 and 52.
    */
   private void drawDigits(int day) {
      day = (day - 1) * 3;
      this.drawDigit(digitTable[day + 0], 36, 198);
      this.drawDigit(digitTable[day + 1], 44, 198);
      this.drawDigit(digitTable[day + 2], 52, 198);
   }

   /**
    * Digits are 8-pixel glyphs in marcador, starting at x 68 on row y 40.
    */
   private void drawDigit(int value, int x, int y) {
      graphics.setClip(x, y, 8, 8);
      graphics.drawImage(this.marcador, x - 68 - 8 * value, y - 40, 0);
   }

   /**
    * Starts the white-and-black wipe and forces the room to be rebuilt when it ends.
    */
   private void startWipeAndRedraw() {
      startTransition(16777215);
      this.viewRoomY = -1;
      this.viewRoomX = -1;
   }

   /**
    * Starts the spiral wipe from the top-left corner. With a non-zero XOR colour, the laps
    * alternate colours and a second, plain black pass follows.
    */
   private static void startTransition(int xorColor) {
      barX = 0;
      barY = 0;
      barRightLength = 172;
      barDownLength = 160;
      barLeftLength = 172;
      barUpLength = 156;
      barColor = 0;
      barColorXor = xorColor;
      barActive = true;
      barTimer = 0;
      barPhase = 0;
      if (xorColor != 0) {
         barSecondPass = true;
         barFlip = 0;
      } else {
         barFlip = 1;
         barSecondPass = false;
      }
   }

   /**
    * Starts typing a message from its first character. The caller decides whether a running
    * message may be replaced.
    */
   private void startMessage(int number) {
      messageNumber = number;
      this.messageShown = false;
      this.messageRunning = true;
      this.message = messageStrings[number];
      charIndex = 0;
      this.trailingBlanks = 0;
   }

   private void drawFooter() {
      graphics.setClip(0, 160, 176, 36);
      graphics.drawImage(this.marcador, 16, 160, 0);
      graphics.setClip(0, 192, 32, 16);
      graphics.drawImage(this.marcador, 0, 156, 0);
      graphics.setClip(122, 196, 52, 12);
      graphics.drawImage(this.marcador, 30, 160, 0);
   }

   /**
    * Repaints the six inventory slots for object bits 0x80 down to 0x04. Only slots whose bit is
    * in changedBits are touched, and an empty changedBits returns at once. Slots are 20 pixels
    * apart, with 4 extra after the third.
    */
   private void drawInventory(int heldBits, int changedBits) {
      int x = 28;

      for(int i = 0; i < 6; ++i) {
         if (changedBits == 0) {
            return;
         }

         if ((changedBits & 128) != 0) {
            graphics.setClip(x, 179, 16, 12);
            if ((heldBits & 128) != 0) {
               // Each slot shows its object's sprite frame, cut from the sprite sheet.
               int rect = sprites[15 + i].frame * 4;
               byte srcX = spriteRects[rect + 0];
               byte srcY = spriteRects[rect + 1];
               graphics.drawImage(this.spriteSheet, x - srcX, 179 - srcY, 0);
            } else {
               graphics.setColor(0);
               graphics.fillRect(x, 179, 16, 12);
            }
         }

         changedBits <<= 1;
         heldBits <<= 1;
         x += 20;
         if (i == 2) {
            x += 4;
         }
      }
   }

   /**
    * Updates the tint, then, if the room changed, clears it, runs its layout script and repaints
    * the background. roomRecordPos skips the room's size byte.
    */
   private void updateBackground() {
      this.updateTint();
      if (this.needsRedraw) {
         this.clearMap();
         roomRecordPos = sumSizes(this.roomNumber) + 1;
         this.loadScript();
         this.rebuildTiles();
         System.gc();
         this.needsRedraw = false;
      }
   }

   private static void drawParchment() {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.drawImage(pergamino, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * In a dark room, no sprite is redrawn except the light spot, which is shown only while actor 1
    * is visible and holds object bit 1.
    */
   private void drawScene() {
      if (!this.roomLit) {
         for(int i = 0; i < 26; ++i) {
            if (sprites[i].visible) {
               sprites[i].dirty = false;
            }
         }

         if (sprites[1].visible && (actors[1].heldObjects & 1) != 0) {
            sprites[25].visible = true;
            sprites[25].dirty = true;
            sprites[25].depth = 60;
         }
      }

      this.drawSprites();
   }

   // Runs a stretch of the layout script, stepping the cursor by (dx, dy) per placed item;
   // 128 places and steps, 129 places only, any other code is followed by a repeat count.
   private void runScript(int dx, int dy) {
      while(true) {
         int b = readOperand(0);
         // A byte of 200 or more is the next, inverted, opcode. The value just read is placed once
         // and the run ends.
         if ((scriptCode[scriptPos] & 255) >= 200) {
            this.placeTile(b);
            cursorTileX += dx;
            cursorTileY += dy;
            return;
         }

         ++scriptPos;
         if ((scriptCode[scriptPos - 1] & 255) == 128) {
            this.placeTile(b);
            cursorTileX += dx;
            cursorTileY += dy;
         } else if ((scriptCode[scriptPos - 1] & 255) == 129) {
            this.placeTile(b);
         } else {
            // Any other code is followed by a repeat count, and the tile is laid that many times
            // along (dx, dy).
            int a = readOperand(0);

            for(int i = 0; i < a; ++i) {
               this.placeTile(b);
               cursorTileX += dx;
               cursorTileY += dy;
            }

            if ((scriptCode[scriptPos] & 255) >= 200) {
               return;
            }

            ++scriptPos;
         }
      }
   }

   // Redraws the tile layers under the given area; bit 7 of a layer's first byte marks it as drawn.
   private void markCells(Sprite sprite, int startX, int startY, int endX, int endY, boolean erase) {
      // redrawX and redrawY hold the first column and row. A layer is drawn over the sprite when
      // either of its depths reaches the sprite's grid position plus 1 (startX, startY), unless
      // one of them reaches endX or endY.
      int cols = sprite.alignedWidth / 4;
      int rows = sprite.alignedHeight / 8;

      for(int y = 0; y < rows; ++y) {
         for(int x = 0; x < cols; ++x) {
            if (isInLayerGrid(redrawX + x, redrawY + y)) {
               int off = ((redrawY + y) * 16 + redrawX + x) * 9;
               boolean layerRedrawn = false;

               for(int j = 0; j < 3; ++j) {
                  int o = off + j * 3;
                  if (this.tileLayers[o + 2] != 0) {
                     boolean drawn = true;
                     if (!layerRedrawn) {
                        drawn = (this.tileLayers[o] & 255) >= startX || (this.tileLayers[o + 1] & 255) >= startY;
                        if (drawn && (this.tileLayers[o + 1] & 255) >= endY) {
                           drawn = false;
                        } else if (drawn && (this.tileLayers[o + 0] & 255) >= endX) {
                           drawn = false;
                        }
                     } else if (layerRedrawn && (this.tileLayers[o + 0] & 255 & 128) == 128) {
                        this.drawTile(redrawX + x << 4, redrawY + y << 3, this.tileLayers[o + 2] & 255);
                     }

                     if (drawn && (this.tileLayers[o + 0] & 255 & 128) == 0) {
                        this.tileLayers[o + 0] = (byte)(this.tileLayers[o + 0] | 128);
                        layerRedrawn = true;
                        this.drawTile(redrawX + x << 4, redrawY + y << 3, this.tileLayers[o + 2] & 255);
                     }
                  }

                  if (erase) {
                     this.tileLayers[o + 0] = (byte)(this.tileLayers[o + 0] & 127);
                  }
               }
            }
         }
      }
   }

   /**
    * Hour-2 sequence for actor 3, started from state 14, which the hour-1 service leaves: message
    * 20, then state 18 sends it to place 0 with the day's message. If the leader leaves during
    * that message, it is reprimanded and the sequence returns to 18.
    */
   private void updateRoute() {
      if (this.currentActor.counter == 14) {
         this.showMessage(20);
         this.currentActor.counter = 17;
      }

      if (this.currentActor.counter == 17 && !this.messageRunning) {
         this.currentActor.counter = 18;
         actor3Timer = 0;
      }

      if (this.currentActor.counter == 18) {
         this.currentActor.counter = 15;
         this.currentActor.targetPlace = 0;
         this.showMessage(pendingMessage);
      } else if (this.currentActor.counter == 15) {
         if (!this.messageRunning) {
            this.currentActor.counter = 16;
         } else if (!this.overlapsLeader()) {
            this.currentActor.counter = 18;
            this.startReprimand();
         }
      }
   }

   /**
    * Executes one layout opcode. Returning true ends the current block, for the end code 0 and for
    * unknown codes alike.
    */
   private boolean runOpcode(int op) {
      switch(op) {
      case 0:
         // End of block. At the end of a block entered by opcode 27 only the flag is cleared;
         // otherwise the step directions and the swap flag return to their defaults.
         boolean wasLoaded = mapLoaded;
         if (wasLoaded) {
            mapLoaded = false;
         }

         if (!wasLoaded) {
            scriptMirror[0] = 1;
            scriptMirror[1] = 1;
            scriptMirror[2] = 1;
            scriptMirror[3] = 0;
         }

         return true;
      case 1:
         // Loop over variable 'm' (opcode 2 uses 'n'): push the loop start and count. A count of 0
         // or less skips the body to its matching end.
         int count;
         if ((count = readVariable(109, 0)) > 0) {
            pushWord(scriptPos);
            pushWord(count);
         } else {
            skipData();
         }

         return false;
      case 2:
         if ((count = readVariable(110, 0)) > 0) {
            pushWord(scriptPos);
            pushWord(count);
         } else {
            skipData();
         }

         return false;
      case 3:
         // Opcodes 3 and 4 save and restore the cursor on the shared stack.
         pushWord(cursorTileX);
         pushWord(cursorTileY);
         return false;
      case 4:
         cursorTileY = popWord();
         cursorTileX = popWord();
         return false;
      case 5:
         // loop counter on the stack: jump back while it stays positive
         count = popWord();
         if (--count > 0) {
            scriptPos = popWord();
            pushWord(scriptPos);
            pushWord(count);
         } else {
            popWord();
         }

         return false;
      case 6:
         // Runs of tiles: opcode 6 goes up, 7 along the mirrored x step, and 20 towards -x.
         this.runScript(0, -1);
         return false;
      case 7:
         this.runScript(scriptMirror[2], 0);
         return false;
      case 8:
         // Assignment. The next byte names the variable (readOperand with -1 records its index),
         // then an expression follows. Variables from 'p' on are only overwritten while non-zero,
         // and values above 100 become 0.
         int varCode = scriptCode[scriptPos];
         scriptVarIndex = -1;
         readOperand(scriptVarIndex);
         int value = this.decodeValue(readOperand(0));
         if (varCode >= 112) {
            if (scriptVars[scriptVarIndex] == 0) {
               return false;
            }

            if (value > 100) {
               value = 0;
            }
         }

         scriptVars[scriptVarIndex] = (byte)value;
         return false;
      case 9:
         // Opcodes 9 to 14 move the cursor by one (x by the mirror steps) or by an expression.
         ++cursorTileY;
         return false;
      case 10:
         cursorTileX += scriptMirror[0];
         return false;
      case 11:
         --cursorTileY;
         return false;
      case 12:
         cursorTileX -= scriptMirror[1];
         return false;
      case 13:
         value = this.decodeValue(readOperand(0));
         cursorTileY += value;
         return false;
      case 14:
         value = this.decodeValue(readOperand(0));
         cursorTileX += value;
         return false;
      case 15:
         // Opcodes 15 to 18 increment or decrement the loop variables 'm' and 'n'.
         adjustCounter(109, 1);
         return false;
      case 16:
         adjustCounter(110, 1);
         return false;
      case 17:
         adjustCounter(109, -1);
         return false;
      case 18:
         adjustCounter(110, -1);
         return false;
      case 19:
         this.callBlock(true);
         return false;
      case 20:
         this.runScript(-1, 0);
         return false;
      case 21:
         // Jump to the 2-byte little-endian address that follows.
         scriptPos = readShortAt(scriptPos);
         return false;
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
         // Opcodes 22 to 26 mirror what follows: the x steps are negated and the variable swap
         // flag is toggled.
         scriptMirror[0] = (byte)(-scriptMirror[0]);
         scriptMirror[1] = (byte)(-scriptMirror[1]);
         scriptMirror[2] = (byte)(-scriptMirror[2]);
         scriptMirror[3] ^= 1;
         return false;
      case 27:
         // Opcode 27 calls a block that keeps the caller's variables; opcode 0 at its end sees
         // mapLoaded.
         mapLoaded = true;
         this.callBlock(false);
         return false;
      default:
         return true;
      }
   }

   /**
    * Draws the menu on the small parchment with a highlight bar 12 pixels per row, starting 8
    * pixels below the top of a box of the given height centred at y 80.
    */
   private void drawMenu(int width, int height) {
      graphics.drawImage(pergamino2, 88, 80, Graphics.HCENTER | Graphics.VCENTER);
      graphics.setColor(12603472);
      graphics.fillRect(88 - (width >> 1) + 3, 80 - (height >> 1) + 8 + menuIndex * 12, width - 6, 9);

      for(int i = 0; i < activeLabels.length; ++i) {
         String suffix;
         if (activeLabels == menuOptions && i == 3) {
            suffix = GameCanvas.soundEnabled ? "SI" : "NO";
         } else {
            suffix = "";
         }

         this.drawText(activeLabels[i].concat(suffix), -1, 80 - (height >> 1) + 8 + i * 12, graphics);
      }
   }

   /**
    * Hour changes wait until the camera actor has finished its step (even frame). A finished hour
    * (phaseOver) advances only after the current message ends.
    */
   private void updateTimeOfDay() {
      if ((this.cameraActor.frame & 1) != 0) {
         return;
      } else {
         if (!this.phaseOver) {
            this.startPhaseIfChanged();
         } else {
            if (this.messageRunning) {
               return;
            }

            this.phaseOver = false;
            this.advancePhase();
            this.startPhaseIfChanged();
         }

      }
   }

   /**
    * Runs each hour's start handler once when the hour changes; idleCounter is reset so the camera
    * stays on the leader.
    */
   private void startPhaseIfChanged() {
      if (this.phase != this.lastPhase) {
         this.lastPhase = this.phase;
         this.idleCounter = 0;
         switch(this.phase) {
         case 0:
            this.startNoche();
            break;
         case 1:
            this.startPrima();
            break;
         case 2:
            this.startTercia();
            break;
         case 3:
            this.startSexta();
            break;
         case 4:
            this.startNona();
            break;
         case 5:
            this.startVisperas();
            break;
         case 6:
            this.startCompletas();
         }

      }
   }

   /**
    * Carries out the next code of the current actor's command stream. Codes 2 and 3 turn. The
    * others step, either from the real surroundings or, off-grid, from the code itself, as set out
    * below. A step that moves nothing is undone so the code is tried again.
    */
   private void handleMove() {
      if (!this.currentActor.movesEnded) {
         this.saveState();
         int code;
         if ((code = this.readCode()) != -1) {
            if (code == 3) {
               this.rotateActor(1);
            } else if (code == 2) {
               this.rotateActor(-1);
            } else {
               this.dirtyFlag = false;
               if (!this.scanAhead()) {
                  // Off-grid the surroundings are unknown, so the decoded code decides the rise:
                  // flat code 1 is level, 5 goes down, 4 goes up. On a slope, slopeDir ±2 means
                  // the actor stays on it and ±1 that it steps off.
                  if (!this.currentActor.onSlope) {
                     slopeDir = 0;
                     if (code == 1) {
                        riseAhead = 0;
                     } else if (code == 5) {
                        riseAhead = -1;
                     } else {
                        riseAhead = 1;
                     }
                  } else if (code == 0) {
                     if (this.currentActor.acrossSlope) {
                        riseAhead = 0;
                        slopeDir = 0;
                     } else {
                        riseAhead = 1;
                        slopeDir = 2;
                     }
                  } else if (code == 1) {
                     riseAhead = -1;
                     slopeDir = -2;
                  } else if (code == 4) {
                     riseAhead = 1;
                     slopeDir = 1;
                  } else {
                     riseAhead = -1;
                     slopeDir = -1;
                  }

                  nextX = dirArray[(this.currentActor.direction << 1) + 0];
                  nextY = dirArray[(this.currentActor.direction << 1) + 1];
               }

               this.updateClimb();
               // updateClimb returned without moving: rewind the stream and pose.
               if (!this.dirtyFlag) {
                  this.restoreState();
               }

            }
         }
      }
   }

    /**
     * State shared by characters, doors and objects; each group uses only some fields. Characters
     * use position, facing, slope flags, the command stream and place fields, doors use maskBit
     * and the open flags, and objects use the carry fields.
     */
    static final class ActorState {
        int x;
        int y;
        int height;
        int direction;
        byte index;
        byte kind;
        /**
         * Scripted state number for characters; for the leader, the sink or rise countdown.
         */
        int counter;
        /**
         * Route place index, or -1 leader, -2 actor 3, -3 object 0, -4 object 3, as resolved by
         * planRoute.
         */
        int targetPlace;
        /**
         * Place last arrived at, set by headTowards; -6 after a reset.
         */
        int reachedPlace;
        /**
         * Door bits applied to collisionMap by applyMask before this actor moves.
         */
        int passableDoors;
        int eventFlags;
        /**
         * Bit 0x80 >> k for each object k carried.
         */
        int heldObjects;
        int wantedObjects;
        /**
         * Frames left before the next grab or drop is allowed.
         */
        int grabTimer;
        /**
         * When true, the actor may take an object from another carrier.
         */
        boolean canTakeHeld;
        /**
         * Door maskBits this actor can open, checked by operateDoor.
         */
        int openableDoors;
        boolean onSlope;
        boolean acrossSlope;
        boolean descending;
        boolean mirrored;
        int frame;
        int offsetX;
        int offsetY;
        /**
         * Occupancy value stamped into tileData under the actor: 16 for most actors, 32 for the
         * companion.
         */
        int occupancyBits;
        byte[] frames;
        int frameWidth;
        boolean movesEnded;
        byte[] commands = new byte[48];
        int bitPos;
        int bytePos;
        byte currentByte;
        byte[] route;
        byte carrierIndex;
        boolean grabLocked;
        boolean carried;
        int maskBit;
        boolean open;
        boolean reversed;
        boolean heldOpen;
        boolean changed;
        boolean present;
    }

    static final class Sprite {
        boolean visible;
        boolean dirty;
        boolean erase;
        boolean mirrored;
        int depth;
        int screenX;
        int screenY;
        int gridX;
        int gridY;
        int width;
        int height;
        int frame;
        int alignedX;
        int alignedY;
        int alignedWidth;
        int alignedHeight;
    }

    // Marks an unvisited cell and pushes its coordinates for later processing
    private boolean visitFloorCell(int x, int y, int floor, int goalBit, int wallBit) {
        if(x < 0 || x > 16)
            return false;
        if(y < 0 || y > 16)
            return false;
        
        if((collisionMap[floorOffsets[floor] + (y << 4) | x] & wallBit) != 0)
            return false;
        
        if((collisionMap[floorOffsets[floor] + (y << 4) | x] & goalBit) != 0)
            return true;
        
        if((collisionMap[floorOffsets[floor] + (y << 4) | x] & 128) == 0) {
            pushWord(x);
            pushWord(y);
            
            collisionMap[floorOffsets[floor] + (y << 4) | x] |= 128;
        }
        return false;
    }
    
    private boolean isFreeCell(int x, int y, int height) {
        return tryMarkCell(x, y, height, height, false);
    }

    private boolean tryMarkCell(int x, int y, int height, int fromHeight, boolean enqueue) {
        height &= 63;
        int rise;
        if((rise = (fromHeight - height) + 1) >= 0 && rise < 3) {
        	int edgeRise;
            if(height != (tileData[((y * 24 + x) - 1)] & 63)) {
                if((edgeRise = ((tileData[((y * 24 + x) - 1)] & 63) - height) + 1) < 0 || edgeRise >= 3)
                    return false;
                
                if(height != (tileData[((y * 24 + x) - 24)] & 63))
                	return false;
                
                if(edgeRise != ((tileData[((y * 24 + x) - 25)] & 63) - height) + 1)
                	return false;
            } else if((edgeRise = ((tileData[((y * 24 + x) - 24)] & 63) - height) + 1) < 0 || edgeRise >= 3)
                return false;
            else if(edgeRise != ((tileData[((y * 24 + x) - 25)] & 63) - height) + 1)
            	return false;
        
            tileData[y * 24 + x] |= 0x80;
            if(!enqueue)
                return true;
            if((tileData[(y * 24 + x)] & 64) != 0) {
                tileData[(y * 24 + x)] &= 0x7f;
                return true;
            }
           
            pushWord(x);
            pushWord(y);
        
            return false;
        }
        return false;
    }

    private boolean tryMarkCellAt(int x, int y, int fromHeight) {
        byte cell;
        if(((cell = tileData[(y * 24 + x)]) & 0x80) != 0)
            return false;
        return tryMarkCell(x, y, cell, fromHeight, true);
    }

    // Appends the top len bits of code to the current actor's move stream
    private void shiftBits(int code, int len) {
        for(int i = 0; i < len; ++i) {
            if(this.currentActor.bitPos == 8) {
                this.currentActor.bitPos = 0;
                this.currentActor.commands[this.currentActor.bytePos] = this.currentActor.currentByte;
                ++this.currentActor.bytePos;
            }
            this.currentActor.currentByte = (byte)(this.currentActor.currentByte << 1 | ((code & 0x8000)>>15) & 0x1);
            code <<= 1;
            ++this.currentActor.bitPos;
        }
    }

    private void drawYesNoPrompt() {
        if((promptCounter & 1) == 0) {
            this.drawText("S:N", 52, 0, this.headerGraphics);
        } else {
        	clearStatusBar();
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(this.backImage, 24, 164, 0);
    }

    private void updateIdle() {
        if(this.currentActor.reachedPlace == this.currentActor.targetPlace) {
            if(actorsNotInPlace != 0) 
                return;
            
            if(positionCheck >= 1) {
                if(actor3Timer >= 50) {
                    actor3Timer = 0;
                    this.showMessage(6);
                    this.shrinkBar(2);
                } else {
                    if(!messageRunning) {
                	
                	    if(positionCheck == 2) {
                		    actor3Timer++;
                		    if(actor3Timer >= 30) {
                			    actor3Timer = 0;
                                this.showMessage(45);
                                this.shrinkBar(2);
                		    }
                		    return;
                	    }
                	
                        this.showMessage(pendingMessage);
                        this.phaseOver = true;
                        this.soundManager.givePoint();
                    }
            	
            	    if(this.phaseOver && positionCheck == 2) {
            		    actor3Timer = 0;
            		    this.phaseOver = false;
            		    replaceMessage(45);
            		    this.shrinkBar(2);
            	    }
                }
            } else if(actor3Timer >= 200) {
                this.currentActor.counter = 11;
                this.phaseOver = true;
            } else {
                ++actor3Timer;
            }
        } else {
            actor3Timer = 0;
        }
    }

    // True when the two coordinates lie in the same or adjacent 16-pixel cells
    private static boolean isNear(int i, int j) {
        distance = (i >> 4) - (j >> 4);
        if(distance < 0)
            distance = -distance;
        if(distance <= 1)
            return true;
        return false;
    }

    private boolean overlapsLeader() {
        ActorState leader = actors[0];
        if(rowOf(currentActor.height) != rowOf(leader.height))
            return false;
        int dx;
        if((dx = leader.x - currentActor.x + hitBoxes[currentActor.direction * 4 + 0]) >= 0 && dx < hitBoxes[currentActor.direction * 4 + 1]) {
            int dy;
            if((dy = leader.y - currentActor.y + hitBoxes[currentActor.direction * 4 + 2]) >= 0 && dy < hitBoxes[currentActor.direction * 4 + 3])
                return true;
            return false;
        }
        return false;
    }

    private static boolean isInLayerGrid(int col, int row) {
        if(col < 0)
            return false;
        if(col >= 16)
            return false;
        if(row < 0)
            return false;
        if(row >= 20)
            return false;
        return true;
    }

    private boolean isInGrid() {
    	if(rowOf(currentActor.height) != originFloor)
            return false;
        if(!checkBounds(currentActor.x, currentActor.y))
            return false;
        return true;
    }

    private int decodeValue(int value) {
        
    	int code=0;
        
        while((code=scriptCode[scriptPos] & 0xff) < 200)
        {
        	if(code==132) {
        		value = -value;
        		scriptPos++;
        	} else 
        		value += (byte)readOperand(0);
        }
        return value;
    }

    private static void setTile(int x, int y, int val) {
    	x -= originX;
    	y -= originY;
    	
    	if(y<0 || y >= 24)
    		return;
    	if(x<0 || x >= 24)
    		return;
    	
    	tileData[y * 24 + x] = (byte) val;
    }

    private void planRoute() {
        if(currentActor.movesEnded) {
            if(!routingAllowed) {
                return;
            }
            
            targetSpotCount = 0;
            targetSpotIndex = 0;
            targetFacing = 0;
            baseDir = 0;
            
            switch(currentActor.targetPlace) {
            case -4: 
                scratchActor.x = objects[3].x;
                scratchActor.y = objects[3].y;
                scratchActor.height = objects[3].height;
                targetFacing = objects[3].direction;
                break;

            case -3: 
                scratchActor.x = objects[0].x;
                scratchActor.y = objects[0].y;
                scratchActor.height = objects[0].height;
                targetFacing = objects[0].direction;
                break;

            case -2: 
                scratchActor.x = actors[3].x;
                scratchActor.y = actors[3].y;
                scratchActor.height = actors[3].height;
                targetFacing = actors[3].direction;
                break;

            case -1: 
                scratchActor.x = actors[0].x;
                scratchActor.y = actors[0].y;
                scratchActor.height = actors[0].height;
                targetFacing = actors[0].direction;
                break;

            default:
                for(int i = 0; i < 4; ++i) {
                    targetSpots[i] = (short)(currentActor.route[currentActor.targetPlace * 4 + i] & 255);
                }
                scratchActor.direction = targetSpots[0];
                scratchActor.x = targetSpots[1];
                scratchActor.y = targetSpots[2];
                scratchActor.height = targetSpots[3];
                baseDir = scratchActor.direction;
                targetSpotCount = 1;
                break;
        	}
            
            addTargetSpots();
            if(targetSpotCount > 0) {
                scratchActor.direction = targetSpots[0];
                scratchActor.x = targetSpots[1];
                scratchActor.y = targetSpots[2];
                scratchActor.height = targetSpots[3];
                this.headTowards(scratchActor);
            }
        } else if(!dirtyFlag)
            resetActor();
    }

    private void addTargetSpot(int dir, int val) {
    	targetSpots[targetSpotCount * 4 + 1] = (short) (scratchActor.x + spotOffsets[dir * 2 + 0]);
        targetSpots[targetSpotCount * 4 + 2] = (short) (scratchActor.y + spotOffsets[dir * 2 + 1]);
        
        targetSpots[targetSpotCount * 4 + 3] = (short)scratchActor.height; //copy height
        targetSpots[targetSpotCount * 4 + 0] = (short)(val | (dir ^ 2));
        
        ActorState saved = currentActor;
        currentActor = scratchActor;
        
        boolean inGrid = isInGrid();
        currentActor = saved;
        if(inGrid)
        {
        	int cellHeight = tileData[cellY * 24 + cellX] & 0xef;
        	int heightAboveFloor = scratchActor.height - rowOf(scratchActor.height);
        	if (heightAboveFloor - cellHeight + 1 < 0 && heightAboveFloor - cellHeight + 1 <= 5)
        	{
        		return;
        	}
        	
        }
        if((scratchActor.x & 0xf0) != (targetSpots[targetSpotCount * 4 + 1] & 0xf0)) {
            return;
        }
        if((scratchActor.y & 0xf0) != (targetSpots[targetSpotCount * 4 + 2] & 0xf0)) {
            return;
        }
        
        targetSpotCount++;
    }
    
    private void addTargetSpots() {
    	for(int i = 0; i < 4; i++)
            addTargetSpot(targetFacing + i & 3, baseDir);
    }
    
    private void buildSearchGrid() {
    	tileData = mapData;
    	this.buildTileGrid();
        int nearLeader = 0;
    	if(isNear(actors[0].x, this.currentActor.x)) {
            deltaX = distance;
            if(isNear(actors[0].y, this.currentActor.y)) {
                deltaY = distance;
                if(rowOf(actors[0].height) == rowOf(this.currentActor.height)) {
                    nearLeader = 1;
                }
            }
        }

        if(nearLeader == 0) {
            if(isNear(this.viewRoomX, this.currentActor.x)) {
                deltaX = distance;
                if(isNear(this.viewRoomY, this.currentActor.y)) {
                    deltaY = distance;
                    if(this.currentFloor != rowOf(this.currentActor.height)) {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        int firstActor = 1;
        if(deltaX == 0 && deltaY == 0) { //same place
            firstActor = 0;
        }
        
        ActorState savedActor = this.currentActor;
        for(int i = firstActor; i < 8; ++i) {
            this.currentActor = actors[i];
            if(this.currentActor != savedActor) {
                this.setOccupancy(16);
            }
        }

        for(int i = 0; i < 7; ++i) {
            this.currentActor = doors[i];
            if(this.currentActor.open) {
                this.fillTiles(15);
            }
        }

        this.currentActor = savedActor;
        this.setOccupancy(0x0);
    }

    private int routeToRoomEdge(ActorState actor, int floor) {
        boolean success = this.findFloorRoute(actor.x >> 4, actor.y >> 4, floor);
        maskCollisionMap();
        if(!success)
            return 0;

        this.buildSearchGrid();

        int x=0, y=0, dx=0, dy=0;

        switch(foundDir) {
        
        case 0:
        	x=20;
            y=4;
            dx=0;
            dy=1;
        	break;
        case 1:
        	x=4;
            y=3;
            dx=1;
            dy=0;
        	break;
        case 2:
        	x=3;
            y=4;
            dx=0;
            dy=1;
        	break;
        default:
        	x=4;
            y=20;
            dx=1;
            dy=0;
            break;
        }

        // Mark a 16-cell edge line
        for(int i = 0; i < 16; ++i) {
            tileData[(y * 24 + x)] |= 0x40;
            x += dx;
            y += dy;
        }

        targetSpotCount = targetSpotIndex+1;
    	return this.routeToMarkedCells(deltaTable[foundDir * 2 + 0], deltaTable[foundDir * 2 + 1]);
    }

    private int routeToFreeCell(int tx, int ty) {
        checkBounds(this.currentActor.x, this.currentActor.y);
        goalCellX = cellX;
        goalCellY = cellY;
        return stepScan(markCellIfFree(tx, ty));
    }

    private int routeToMarkedCells(int tx, int ty) {
        checkBounds(this.currentActor.x, this.currentActor.y);
        goalCellX = cellX;
        goalCellY = cellY;
        return stepScan(moveTo(tx, ty));
    }

    private void showRiddle() {
        String[] nameStr = {
            "IXX",
            "XIX",
            "XXI"
        };
        
        if (this.riddleIndex == 0) {
            this.riddleIndex = frameCount & 3;
            if (this.riddleIndex == 0) {
                this.riddleIndex = 1;
            }
        }

        messageStrings[0] = "SECRETUM FINIS AFRICAE, MANUS SUPRA ".concat(nameStr[this.riddleIndex - 1].concat(" IDOLUM AGE PRIMUM ET SEPTIMUM DE QUATUOR"));
        this.showMessage(0);
    }
 
    private void loadScript() {
        for(int i = 0; i < tileLayers.length; ++i) {
            tileLayers[i] = 0;
        }
        mapLoaded = false;
        scriptMirror[0] = 1;
        scriptMirror[1] = 1;
        scriptMirror[2] = 1;
        scriptMirror[3] = 0;
        stackTop = 0;
        
        // The script is terminated by a 0xff entry
        while((roomRecords[roomRecordPos + 0] & 0xff) != 0xff) {
            int address = readShortAt(roomRecords[roomRecordPos + 0] & 0xfe);
            int paramsAddr = readShortAt(address);
            scriptPos = address + 2;
            cursorTileX = roomRecords[roomRecordPos + 1] & 31;
            cursorTileY = roomRecords[roomRecordPos + 2] & 31;
            scriptVars[12] = (byte) (roomRecords[roomRecordPos + 1] >> 5 & 7);
            scriptVars[13] = (byte) (roomRecords[roomRecordPos + 2] >> 5 & 7);
            scriptVars[15] = 0;
            scriptVars[16] = 0;
            
            int height = 0xff;
            if((roomRecords[roomRecordPos + 0] & 1) != 0) {
                height = roomRecords[roomRecordPos + 3];
                ++roomRecordPos;
            }
            roomRecordPos += 3;
            
            scriptVars[14] = (byte) height;

            loadFrame(paramsAddr, true, height);
        }
    }

    private void rotateActor(int delta) {
        this.currentActor.frame = 0;
        if(this.currentActor.onSlope)
            this.currentActor.acrossSlope = !this.currentActor.acrossSlope;
        this.currentActor.direction = this.currentActor.direction + delta & 3;
        this.updateSprite();
    }

    private void recordStep(int direction) {
        int savedX = this.currentActor.x;
        int savedY = this.currentActor.y;
        int savedHeight = this.currentActor.height;
        int savedDirection = this.currentActor.direction;
        boolean savedOnSlope = this.currentActor.onSlope;
        boolean savedAcrossSlope = this.currentActor.acrossSlope;
        boolean savedDescending = this.currentActor.descending;
        resetMotion();
        if(this.currentActor.direction != direction) {
            faceTarget(direction);
            this.currentActor.direction = direction;
        }
        scanAhead();
        updateMovement();
        shiftBits(4096, 12);
        resetMotion();
        this.currentActor.descending = savedDescending;
        this.currentActor.acrossSlope = savedAcrossSlope;
        this.currentActor.onSlope = savedOnSlope;
        this.currentActor.direction = savedDirection;
        this.currentActor.height = savedHeight;
        this.currentActor.y = savedY;
        this.currentActor.x = savedX;
    }

    private void recordRoute() {
        int savedX = this.currentActor.x;
        int savedY = this.currentActor.y;
        int savedHeight = this.currentActor.height;
        int savedDirection = this.currentActor.direction;
        boolean savedOnSlope = this.currentActor.onSlope;
        boolean savedAcrossSlope = this.currentActor.acrossSlope;
        boolean savedDescending = this.currentActor.descending;
        resetMotion();
        replayRoute();
        shiftBits(4096, 12);
        resetMotion();
        this.currentActor.descending = savedDescending;
        this.currentActor.acrossSlope = savedAcrossSlope;
        this.currentActor.onSlope = savedOnSlope;
        this.currentActor.direction = savedDirection;
        this.currentActor.height = savedHeight;
        this.currentActor.y = savedY;
        this.currentActor.x = savedX;
    }

    private void saveState() {
        this.motionSnapshot[0] = (byte)this.currentActor.direction;
        this.motionSnapshot[1] = (byte)this.currentActor.x;
        this.motionSnapshot[2] = (byte)this.currentActor.y;
        this.motionSnapshot[3] = (byte)this.currentActor.height;
        this.motionSnapshot[4] = (byte)(this.currentActor.descending ? 1 : 0);
        this.motionSnapshot[5] = (byte)(this.currentActor.onSlope ? 1 : 0);
        this.motionSnapshot[6] = (byte)(this.currentActor.acrossSlope ? 1 : 0);
        this.motionSnapshot[7] = (byte)this.currentActor.bitPos;
        this.motionSnapshot[8] = this.currentActor.currentByte;
        this.motionSnapshot[9] = (byte)this.currentActor.bytePos;
    }

    private void placeTile(int tile) {
        int col = cursorTileX - 8;
        int row = cursorTileY - 8;
        if(col >= 0 && col < 16) {
            if(row >= 0 && row < 20) {
                this.addTileLayer(tile, (row << 4) + col);
            }
        }
    }

    private boolean isBlocked() {
        if((this.currentActor.eventFlags & 1) == 1)
            return false;
        if((actors[0].heldObjects & 0x10) == 16)
            return true;
        return false;
    }

    // '_' starts a new line, '%' a new line with extra spacing
    private void drawText(String text, int x, int y, Graphics g) {
        if(x == -1)
            x = 88 - text.length() * 4;
        int penX = x;
        for(int i = 0; i < text.length(); i++) {
            if(text.charAt(i) == '_' || text.charAt(i) == '%') {
                penX = x;
                y += 10;
                if(text.charAt(i) == '%')
                    y += 4;
            } else {
                this.drawGlyph(text.charAt(i), penX, y, g);
                penX += 8;
            }
        }

    }

    private void drawGlyph(int ch, int x, int y, Graphics g) {
        int code = ch & 0x7f;
        if(code != 32 && code < 45) {
            return;
        }
        
        int srcX = (code - 45) * 8;
        g.setClip(x, y, 8, 8);
        g.drawImage(this.currentFontImage, x - srcX, y, 0);
    }

    private void drawHeaderGlyph(int ch, int x) {
        int code = ch & 0x7f;
        if(code < 45) {
            return;
        } else {
            this.headerGraphics.setClip(120, 0, 8, 8);
            this.headerGraphics.drawImage(this.currentFontImage, x - (code - 45) * 8, 0, 0);
            return;
        }
    }

    private void moveActorBy(int dx, int dy) {
        this.currentActor.x += dx;
        this.currentActor.y += dy;
    }

    private void resetGame() {
        for(int i = 0; i < 26; i++) {
            sprites[i].visible = false;
        }

        resetActors();
        resetDoors();
        initObjects();
        this.closeMirror();
        this.stage = 1;
        this.phase = 4;
        this.phaseTimer = 0;
        this.lastPhase = 0;
        this.phaseOver = false;
        this.scoreBar = 31;
        this.gameOver = false;
        this.completed = false;
        this.eventFlags = 0;
        this.unlockedDoors = 239;
        this.nightEnding = false;
        this.lightInUse = false;
        this.lampPending = true;
        this.lightTimer = 0;
        this.lampWarning = 0;
        this.darknessTimer = 0;
        this.deathTimer = 0;
        this.hintPending = false;
        this.dirtyFlag = false;
        this.idleCounter = 0;
        this.cameraIndex = 0;
        this.focusActor = 0;
        this.cameraActor = actors[0];
        routeBuiltThisFrame = false;
        this.messageRunning = false;
    }

    private void closeMirror() {
        this.mirrorClosed = true;
        this.riddleIndex = 0;
        int[] closedPatch = {
            0xf5, 0x20, 0x62, 0xb, 0xff
        };
        for(int i = 0; i < 5; i++)
            heightBlocks[this.mirrorHeightPos + i] = (byte)closedPatch[i];

        roomRecords[this.mirrorRoomPos] = 0x11;
        roomRecords[this.mirrorRoomPos - 2] = 0x1f;
    }

    private void loadFrame(int address, boolean loadVars, int height) {
        if(loadVars)
            for(int i = 0; i < 12; i++) {
                scriptVars[i] = scriptCode[address + i];
            }
        
        setBlockDepth(height);
        runScript();
    }

    private static void initObjects() {
        for(int i = 0; i < 8; i++) {
            objects[i].carried = false;
            objects[i].grabLocked = false;
        }

        objects[0].direction = 1;
        objects[0].x = 52;
        objects[0].y = 94;
        objects[0].height = 19;
        objects[1].direction = 0;
        objects[1].x = 107;
        objects[1].y = 85;
        objects[1].height = 6;
        objects[2].direction = 0;
        objects[2].carried = true;
        objects[2].carrierIndex = 0;
        objects[3].direction = 1;
        objects[3].x = 54;
        objects[3].y = 94;
        objects[3].height = 19;
        objects[4].direction = 0;
        objects[4].x = 0;
        objects[4].y = 0;
        objects[4].height = 0;
        objects[5].direction = 0;
        objects[5].x = 0;
        objects[5].y = 0;
        objects[5].height = 0;
        objects[6].direction = 0;
        objects[6].x = 53;
        objects[6].y = 53;
        objects[6].height = 19;
        objects[7].direction = 0;
        objects[7].x = 8;
        objects[7].y = 8;
        objects[7].height = 2;
    }

    private void applyMask(int doorMask) {
        int doorBits = unlockedDoors & doorMask;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 2; j++) {
                if ((doorBits & 1) != 0) {
                    collisionMap[maskIndex[(i << 2) + (j << 1)]] &= ~maskIndex[(i << 2) + (j << 1) + 1];
                } else {
                    collisionMap[maskIndex[(i << 2) + (j << 1)]] |= maskIndex[(i << 2) + (j << 1) + 1];
                }
            }
            doorBits >>= 1;
        }
    }

    private void drawDayAndRestartPhase() {
        if (panelNeedsRedraw) {
            graphics.drawImage(footerImage, 64, 198, 0);
        } else {
            drawDigits(stage);
            phase--;
            advancePhase();
        }
    }

    private void showMessage(int number) {
        if (messageRunning) {
            return;
        }
        startMessage(number);
    }

    private void replaceMessage(int number) {
        messageRunning = false;
        clearStatusBar();
        startMessage(number);
    }

    private boolean showResultScreen() {
        if (!gameOver) {
            return false;
        }
        cameraIndex = 128;
        if (messageRunning) {
            return false;
        }
        clearView();
        int pct = computePercentSolved();
        drawText("HAS RESUELTO EL", -1, 32, graphics);
        drawText(String.valueOf(pct).concat(" POR CIENTO"), -1, 48, graphics);
        drawText("DE LA INVESTIGACION", -1, 64, graphics);
        drawText("PULSA FUEGO", -1, 128, graphics);
        drawText("PARA CONTINUAR", -1, 144, graphics);
        waitForFire = true;
        return true;
    }

    private void runTextScript() {
        GameCanvas.frameDelay = 16;
        switch (scriptState) {
            case 0:
                drawParchment();
                startIndex = 4;
                penY = 24;
                textScriptPos = 0;
                scriptState++;
                soundManager.play(SoundManager.PARCHMENT_SFX, 0);
                break;
            case 1:
                currentCode = textScript[textScriptPos] & 0xFF;
                switch (currentCode) {
                    case 0x1A:
                        scriptState = -1;
                        waitForFire = true;
                        pergamino = null;
                        glyphTable = null;
                        break;
                    case 0x0D:
                        startIndex = 0x04;
                        penY += 0x10;
                        GameCanvas.frameDelay = 664;
                        if (penY > 0xB2) {
                            startIndex = 0x04;
                            penY = 0x18;
                            scriptState = 3;
                        }
                        break;
                    case 0x0A:
                        startIndex = 0x04;
                        penY = 0x18;
                        scriptState = 3;
                        break;
                    case 0x20:
                        startIndex += 0x08;
                        GameCanvas.frameDelay = 166;
                        break;
                    default:
                        inkColor = (currentCode & 0x60) == 0x40 ? 0xFF0000 : 0x000000;
                        int codeOffset = (currentCode - 0x20 - 0x0C) * 2;
                        glyphOffset = (glyphTable[codeOffset] & 0xFF) + ((glyphTable[codeOffset + 1] & 0xFF) * 256);
                        glyphOffset -= 42711;
                        scriptState++;
                        break;
                }
                if(currentCode != 0x1a) textScriptPos++;
                break;

            case 2:
                boolean shouldContinue = false;
                if (firePressed) {
                    scriptState = -1;
                    clearScreen();
                    soundManager.stop();
                    return;
                }

                if (starPressed) {
                    shouldContinue = true;
                    GameCanvas.frameDelay = 0x10;
                }

                // Each glyph byte packs a pixel offset (low nibble x, high nibble y); 0xF? ends the glyph
                do {
                    for (int i = 0; i < 3; i++) {
                        if ((glyphTable[glyphOffset] & 0xF0) == 0xF0) {
                            scriptState = 1;
                            startIndex += glyphTable[glyphOffset] & 0x0F;
                            shouldContinue = false;
                            break;
                        }

                        int x = startIndex + (glyphTable[glyphOffset] & 0x0F);
                        int y = penY + ((glyphTable[glyphOffset] >> 4) & 0x0F);

                        this.graphics.setColor(inkColor);
                        this.graphics.drawLine(x, y, x, y);
                        glyphOffset++;
                    }
                } while (shouldContinue);
                break;

            case 3:
                GameCanvas.frameDelay = 1328;
                drawParchment();
                scriptState = 1;
                break;
            default:
                break;
        }
        if (starPressed) {
            GameCanvas.frameDelay = 0x10;
        }
    }

    private void drawMessage() {
        if (firePressed) {
            firePressed = false;
            hourMessageOpen = false;
            viewRoomY = -1;
            viewRoomX = -1;
            currentFontImage = fontImage;
        } else {
            String msg;
			if ((msg = messageStrings[56 + (stage-1) * 7 + phase-4]).length() == 0) {
                hourMessageOpen = false;
                return;
            }

            currentFontImage = blackFontImage;
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(pergamino2, 88, 80, Graphics.HCENTER | Graphics.VCENTER);
            drawText(msg, 20, 16, graphics);
        }
    }

    private void stepActor() {
        setOccupancy(0);
        if (currentActor.index == 2 && actor2Dying == 1) {
            updateSprite();
        } else {
            stepSprite();
        }
        setOccupancy(currentActor.occupancyBits);
    }

    private void placeObjectSprite() {
        if (!currentActor.carried) {
            currentSprite.dirty = true;
            currentSprite.visible = true;
            currentSprite.depth = depth;
            currentSprite.screenX = screenX - 2;
            currentSprite.screenY = screenY - 8;
        }
    }

    private void placeActorSprite() {
        positionActorSprite();
        setFrame(encodeFacing(), depth);
    }

    private void placeDoorSprite() {
        int state = relativeDir(3);
        currentSprite.gridX += doorTable[(state * 0x0C) + 2];
        currentSprite.gridY += doorTable[(state * 0x0C) + 3];
        int facingState = relativeDir(currentActor.direction);
        currentSprite.screenX = screenX + doorTable[(state * 0x0C) + 0] + doorTable[(facingState * 0x0C) + 4];
        currentSprite.screenY = screenY + doorTable[(state * 0x0C) + 1] + doorTable[(facingState * 0x0C) + 5];
        currentSprite.depth = depth + doorTable[(facingState * 0x0C) + 6];
        currentSprite.dirty = (needsRedraw | currentActor.changed);
        currentSprite.visible = true;
        currentActor.mirrored = (doorTable[(facingState * 0x0C) + 7] == 0);
        currentSprite.gridX += doorTable[(facingState * 0x0C) + 8];
        currentSprite.gridY += doorTable[(facingState * 0x0C) + 9];
        fillTiles(0x0F);
    }

    private static int rowOf(int height) {
        if (height < 13) {
            return 0;
        } else if (height >= 24) {
            return 22;
        } else {
            return 11;
        }
    }

    private boolean scanAhead() {
        if (rowOf(currentActor.height) != originFloor) {
            return false;
        }
        return checkCollisionAt(currentActor.height - rowOf(currentActor.height));
    }

    private boolean checkCollision() {
        return checkCollisionAt(0);
    }

    private boolean checkCollisionAt(int baseHeight) {
        int savedCellX = cellX;
        int savedCellY = cellY;
        boolean inBounds = isInGrid();
        int startCellX = cellX;
        int startCellY = cellY;
        cellX = savedCellX;
        cellY = savedCellY;
        if (!inBounds) {
            return false;
        }

        int startEntry = currentActor.onSlope ? 6 : 4;
        int offsetX = startCellX + moveTable[(currentActor.direction << 3) + startEntry];
        int offsetY = startCellY + moveTable[(currentActor.direction << 3) + startEntry + 1];

        for (int i = 0; i < 4; i++) {
            int backupOffsetX = offsetX;
            int backupOffsetY = offsetY;

            for (int j = 0; j < 4; j++) {
                byte cellInfo = tileData[(offsetY * 24) + offsetX];
                int cellValue = cellInfo < 0x10 ? cellInfo - baseHeight : (cellInfo & 0x30);
                surroundings[(i << 2) + j] = (byte) cellValue;

                offsetX += moveTable[(currentActor.direction << 3) + 0];
                offsetY += moveTable[(currentActor.direction << 3) + 1];
            }

            offsetX = backupOffsetX + moveTable[(currentActor.direction << 3) + 2];
            offsetY = backupOffsetY + moveTable[(currentActor.direction << 3) + 3];
        }

        if (!currentActor.onSlope) {
            riseAhead = surroundings[1];
            slopeDir = surroundings[2];
            if (riseAhead != slopeDir) {
                riseAhead = 2;
            }
        } else {
            riseAhead = surroundings[5];
            slopeDir = surroundings[1];
        }

        nextX = dirArray[(currentActor.direction << 1) + 0];
        nextY = dirArray[(currentActor.direction << 1) + 1];

        return true;
    }

    private static int readShortAt(int offset) {
        return (scriptCode[offset] & 0xFF) | ((scriptCode[offset + 1] & 0xFF) << 8);
    }

    private static int sumSizes(int count) {
        int offset = 0;
        for (int i = 0; i < count; i++) {
            offset += toUnsigned(roomRecords[offset]);
        }
        return offset;
    }

    private static int floorIndex(int floorBase) {
        if (floorBase == 0x00) {
            return 0;
        } else if (floorBase == 0x0B) {
            return 1;
        } else if (floorBase == 0x16) {
            return 2;
        } else {
            return 0;
        }
    }

    private static int readVariable(int code, int keepIndex) {
        if (code >= 0x70) {
            code = scriptMirror[3];
        }

        int index = code - 0x61;
        if (keepIndex != 0) {
            scriptVarIndex = index;
        }

        return scriptVars[index] & 0xFF;
    }

    // Darkens the PNG palette by currentTint and rewrites the PLTE chunk's CRC
    private Image loadTintedImage(String path) {
        byte[] imageData = loadResourceBytes(path);

        int dataStart = 0, dataSize = 0;
        for (int i = 0; i < 100; i++) {
            if (imageData[i + 0] == 'P' && imageData[i + 1] == 'L'
                    && imageData[i + 2] == 'T' && imageData[i + 3] == 'E') {
                dataSize = (imageData[i - 1] & 255) + (imageData[i - 2] & 255) * 256;
                dataStart = i + 4;
                break;
            }
        }

        int[] rgbColor = new int[3];
        for (int i = dataStart; i < dataStart + dataSize; i++) {
            rgbColor[0] = (imageData[i + 0] & 255) - ((currentTint & 0xFF0000) >> 16);
            rgbColor[1] = (imageData[i + 1] & 255) - ((currentTint & 0x00FF00) >> 8);
            rgbColor[2] = (imageData[i + 2] & 255) - ((currentTint & 0x0000FF) >> 0);

            if (rgbColor[0] < 0) {
                rgbColor[0] = 0;
            }
            if (rgbColor[1] < 0) {
                rgbColor[1] = 0;
            }
            if (rgbColor[2] < 0) {
                rgbColor[2] = 0;
            }

            imageData[i++] = (byte) (rgbColor[0]);
            imageData[i++] = (byte) (rgbColor[1]);
            imageData[i] = (byte) (rgbColor[2]);
        }

        byte[] plte = new byte[dataSize += 4];
        dataStart -= 4;
        System.arraycopy(imageData, dataStart, plte, 0, dataSize);
        long crc = crc32(plte);

        int crcPos = dataStart + dataSize;
        imageData[crcPos++] = (byte) ((crc >> 24) & 0xff);
        imageData[crcPos++] = (byte) ((crc >> 16) & 0xff);
        imageData[crcPos++] = (byte) ((crc >> 8) & 0xff);
        imageData[crcPos] = (byte) ((crc >> 0) & 0xff);

        return Image.createImage(imageData, 0, imageData.length);
    }

    private void loadTintedSheets(int slot) {
        slotTints[slot] = currentTint;
        spriteImages[slot * 3] = loadTintedImage("/tiles.png");
        spriteImages[slot * 3 + 1] = loadTintedImage("/sprites.png");
        spriteImages[slot * 3 + 2] = loadTintedImage("/spritesf.png");
    }

    public final void paint(Graphics g) {
        graphics = g;
        if (showSplash) {
            if (splashImage == null) {
                splashImage = loadImage("/splash" + splashIndex + ".png");
                splashTimer = 24;
            }
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            splashTimer--;
            if (splashTimer < 0 || confirmPressed) {
                confirmPressed = false;
                splashIndex++;
                if (splashIndex == 1) {
                    showSplash = false;
                }
            }
            return;
        }

        if (promptSound) {
            g.setColor(0x000000);
            clearScreen();
            drawText("@JUGAR CON SONIDO?", -1, 104, g);
            drawText("SI", 0, 200, g);
            drawText("NO", 160, 200, g);
            if (confirmPressed || cancelPressed) {
                if (cancelPressed) {
                    GameCanvas.soundEnabled = false;
                }
                promptSound = false;
            }
            return;
        }
        if (waitForFire) {
            if (firePressed) {
                firePressed = false;
                waitForFire = false;
            } else {
                return;
            }
        }

        frameCount++;
        if (scriptState != -1) {
            runTextScript();
            return;
        }
        if (menuOpen) {
            updateMenu();
            return;
        }
        if (hourMessageOpen) {
            drawMessage();
            return;
        }
        if (barActive) {
            animateBars();
            return;
        }

        if (confirmPressed) {
            hourMessageOpen = true;
            confirmPressed = false;
        }
        if (cancelPressed) {
            menuOpen = true;
            cancelPressed = false;
        }

        runFrame();
    }

    private void animateBars() {
        GameCanvas.frameDelay = 0x10;
        switch (barPhase) {
            case 0:
                int prevRight = barRightLength;
                barRightLength -= (barTimer == 0 ? 4 : 8);
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY, prevRight, 2);
                barX += prevRight;
                barPhase++;
                break;
            case 1:
                int prevDown = barDownLength;
                barDownLength -= 4;
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY, 4, prevDown);
                barY += prevDown - 2;
                barPhase++;
                break;
            case 2:
                int prevLeft = barLeftLength;
                barLeftLength -= 8;
                barX -= prevLeft;
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY, prevLeft, 2);
                barPhase++;
                break;
            case 3:
                int prevUp = barUpLength;
                barUpLength -= 4;
                barY -= prevUp;
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY + 2, 4, prevUp - 2);
                barPhase = 0;
                barColor = (barColor ^ barColorXor) & 0xffffff;
                barFlip ^= 1;
                break;
        }
        graphics.setColor(barColor);
        graphics.fillRect(barX, barY, 4, 2);
        barTimer++;
        if (barTimer == 88) {
            barActive = false;
            if (barSecondPass) {
                startTransition(0);
            }
        }
        if (barFlip != 0) {
            animateBars();
        }
    }

    private void chooseIdlePlace() {
        if (actors[2].targetPlace == -2 || actors[4].targetPlace == -2 || actors[7].targetPlace == -2) {
            if (currentActor.reachedPlace == currentActor.targetPlace) {
                routingAllowed = false;
            } else {
                currentActor.targetPlace = 2;
                if ((actors[7].heldObjects & 0x10) == 0x10) {
                    currentActor.targetPlace = 3;
                }
            }
        } else {
            if ((currentActor.heldObjects & 0x10) == 0x10) {
                currentActor.targetPlace = 2;
            }
            if (currentActor.reachedPlace == currentActor.targetPlace) {
                currentActor.targetPlace = (randomValue & 3) + 2;
            }
        }
    }

    private void planActor3() {
        hitBoxes[0xe] = hitBoxes[0] = 12;
        if (actors[0].x < 96 && (stage == 1 || phase == 1)) {
            currentActor.counter = 11;
        }
        if (phase >= 1 && actors[0].height >= 22) {
            currentActor.targetPlace = 9;
            currentActor.counter = 11;
        } else if (currentActor.counter == 11) {
            currentActor.targetPlace = -1;
            if (overlapsLeader() && !gameOver && !messageRunning) {
                showMessage(14);
                gameOver = true;
            }
        } else if (roomNumber == 13 && focusActor == 0) {
            if (overlapsLeader()) {
                currentActor.targetPlace = -1;
                showMessage(41);
                currentActor.counter = 11;
            } else {
                currentActor.targetPlace = 2;
            }
        } else {
            if ((currentActor.reachedPlace == currentActor.targetPlace) && (currentActor.reachedPlace == 2) && ((currentActor.heldObjects & 0x10) == 0x10)) {
                hintPending = true;
                currentActor.wantedObjects = 0;
                dropObject();
                idleCounter = 0;

                if (currentActor.counter == 21 && (currentActor.heldObjects & 0x10) == 0x00) {
                    currentActor.counter = 16;
                    phaseOver = true;
                    return;
                }
            }

            if (currentActor.counter == 21) {
                currentActor.targetPlace = 2;
                return;
            }
            if (currentActor.counter >= 0x80) {
                if (messageRunning) {
                    currentActor.targetPlace = -1;
                    return;
                }
                currentActor.counter = currentActor.counter & 0x7F;
            }
            if (phase == 5) {
                currentActor.counter = 5;
                checkLeaderAtPlace0();
                currentActor.targetPlace = 0;
                pendingMessage = 23;
                checkVisperasAttendance(stage);
                updateIdle();
            } else if (phase == 1) {
                currentActor.counter = 14;
                checkLeaderAtPlace0();
                currentActor.targetPlace = 0;
                pendingMessage = 23;
                checkPrimaAttendance(stage);
                updateIdle();
            } else if (phase == 3) {
                currentActor.counter = 16;
                checkLeaderAtPlace1();
                currentActor.targetPlace = 1;
                pendingMessage = 25;
                checkSextaAttendance(stage);
                updateIdle();
            } else if (phase == 6 && currentActor.counter == 5) {
                currentActor.counter = 6;
                if (roomNumber == 0x22) {
                    showMessage(13);
                }
            } else if (alertFlag) {
                currentActor.targetPlace = -1;
                if ((currentActor.heldObjects & 0x10) == 0x10) {
                    currentActor.counter = 21;
                    currentActor.reachedPlace = -1;
                    alertFlag = false;
                } else if (overlapsLeader()) {
                    if (actor3Timer >= 200) {
                        actor3Timer = 0;
                        showMessage(5);
                        shrinkBar(2);
                    }
                    actor3Timer++;
                } else {
                    actor3Timer = 201;
                }
            } else if (phase == 6) {
                if (currentActor.counter == 6) {
                    if (!messageRunning) {
                        actor3Timer = 0;
                        currentActor.targetPlace = 5;
                        advanceProgress();
                    }
                } else if (currentActor.counter == 7) {
                    if (roomNumber == 62) {
                        currentActor.counter = 9;
                    } else if (overlapsLeader()) {
                        currentActor.counter = 8;
                        showMessage(16);
                    } else {
                        actor3Timer++;
                        if (actor3Timer >= 50) {
                            currentActor.counter = 8;
                        }
                    }
                } else if (currentActor.counter == 8) {
                    if (roomNumber == 62) {
                        currentActor.counter = 9;
                    } else {
                        actor3Timer++;
                        if (actor3Timer >= 50) {
                            actor3Timer = 50;
                        }

                        if (overlapsLeader()) {
                            if (actor3Timer == 50) {
                                actor3Timer = 0;
                                showMessage(16);
                                shrinkBar(2);
                            }
                        } else {
                            currentActor.targetPlace = -1;
                        }
                    }
                } else if (currentActor.counter == 9) {
                    if (roomNumber == 62) {
                        currentActor.targetPlace = 6;
                        advanceProgress();
                    } else {
                        resetActor();
                        currentActor.counter = 8;
                        currentActor.targetPlace = -1;
                    }
                } else if (currentActor.counter == 10) {
                    phaseOver = true;
                    unlockedDoors = (unlockedDoors & 0xF7);
                }
            } else if (phase == 0) {
                currentActor.targetPlace = 2;
                if (currentActor.counter == 10 && currentActor.reachedPlace == 2) {
                    actor3Timer = 0;
                    currentActor.counter = 12;
                }

                if (currentActor.counter == 12) {
                    if (actors[0].x >= 96) {
                        actor3Timer++;
                        if (actor3Timer >= 250 || (stage == 5 && (actors[0].heldObjects & 8) == 8)) {
                            currentActor.counter = 13;
                        }
                    }
                } else if (currentActor.counter == 13) {
                    if (actors[0].x < 96 || roomNumber == 62) {
                        currentActor.counter = 12;
                        actor3Timer = 50;
                        return;
                    }

                    hitBoxes[0xe] = hitBoxes[0] = 6;

                    if (overlapsLeader()) {
                        currentActor.counter = 11;
                    }

                    currentActor.targetPlace = -1;
                }
            } else if (stage == 1) {
                if (phase == 4) {
                    if (currentActor.counter == 4) {
                        currentActor.targetPlace = 2;
                        if (currentActor.reachedPlace == 2) {
                            phaseOver = true;
                        }
                    } else if (currentActor.counter == 0) {
                        if (overlapsLeader()) {
                            showMessage(1);
                            currentActor.counter = 1;
                            currentActor.targetPlace = -1;
                        } else {
                            currentActor.targetPlace = 3;
                        }
                    } else {
                        if (overlapsLeader()) {
                            if (currentActor.counter == 1) {
                                if (currentActor.targetPlace == 4 && !messageRunning) {
                                    currentActor.counter = 2;
                                } else if (!messageRunning) {
                                    showMessage(2);
                                    currentActor.targetPlace = 4;
                                }
                            }
                            if (currentActor.counter == 2) {
                                currentActor.targetPlace = 4;
                                if (currentActor.reachedPlace == 4 && !messageRunning) {
                                    currentActor.counter = 3;
                                }
                            }
                            if (currentActor.counter == 3) {
                                if (currentActor.targetPlace == 5 && !messageRunning) {
                                    currentActor.counter = 31;
                                } else if (!messageRunning) {
                                    showMessage(3);
                                    currentActor.targetPlace = 5;
                                }
                            }
                            if (currentActor.counter == 31) {
                                currentActor.targetPlace = 5;
                                if (currentActor.reachedPlace == 5 && !messageRunning) {
                                    currentActor.counter = 4;
                                    showMessage(7);
                                }
                            }
                        } else {
                            startReprimand();
                        }
                    }
                }
            } else if (stage == 2) {
                pendingMessage = 22;
                checkPhase();
            } else if (stage == 3) {
                if (currentActor.counter != 16 || phase != 2) {
                    pendingMessage = 48;
                    checkPhase();
                } else {
                    if (overlapsLeader()) {
                        currentActor.targetPlace = 7;
                    } else {
                        if (actors[6].counter >= 30) {
                            actors[6].counter--;
                            return;
                        }
                        phaseOver = false;
                        startReprimand();
                    }
                }
            } else if (stage == 4) {
                pendingMessage = 17;
                checkPhase();
            } else if (stage == 5) {
                if (phase == 4) {
                    if (currentActor.reachedPlace != 8) {
                        if (currentActor.targetPlace != 8 && currentActor.counter != 19) {
                            replaceMessage(27);
                            currentActor.targetPlace = 8;
                        } else {
                            actor3Timer = 0;
                            if (currentActor.counter == 19) {
                                if (overlapsLeader()) {
                                    currentActor.targetPlace = 8;
                                } else {
                                    startReprimand();
                                }
                            } else if (!messageRunning) {
                                   currentActor.counter = 19;
                               }
                        }
                    } else {
                        if (actor3Timer == 8) {
                            soundManager.play(SoundManager.LLAMA_DOOR_SFX, 1);
                        }
                        actor3Timer++;
                        if (actor3Timer >= 30) {
                            currentActor.counter = 16;
                            showMessage(28);
                            phaseOver = true;
                        }
                    }
                } else {
                    pendingMessage = 29;
                    checkPhase();
                }
            } else if (stage == 6) {
                pendingMessage = 30;
                checkPhase();
            } else if (stage == 7) {
                pendingMessage = 37;
                if (phase == 2) {
                    gameOver = true;
                }
                checkPhase();
            }
        }
    }

    private void planActor1() {
        byte actionId;

        if ((actors[0].heldObjects & 16) == 16) {
            this.hintPending = false;
        }

        if (nightEnding) {
            showMessage(39);
        }

        if (this.lampWarning == 1) {
            this.lampWarning = 0;
            replaceMessage(40);
        } else if (this.lampWarning == 2) {
            this.lampWarning = 0;
            this.lightInUse = false;
            replaceMessage(42);
            darknessTimer = 50;
            clearMap();
            removeLamp();
        }

        if (!gameOver) {
            if (darknessTimer >= 1) {
                if (this.roomLit) {
                    darknessTimer = 0;
                    return;
                }
                darknessTimer--;
                if (darknessTimer == 1) {
                    gameOver = true;
                    replaceMessage(43);
                    return;
                }
            } else if (this.currentActor.height >= 24 && !this.roomLit) {
                this.currentActor.targetPlace = -1;
                if ((this.currentActor.heldObjects & 1) != 1) {
                    replaceMessage(19);
                    darknessTimer = 100;
                    return;
                }
                this.lightInUse = true;
            } else {
                this.lightInUse = false;
                darknessTimer = 0;
            }
        }

        switch(phase) {
            case 0:
                if (this.currentActor.counter == 4) {
                    if (roomNumber == 55) {
                        this.phaseOver = true;
                    }
                    if (!messageRunning) {
                        if (promptCounter >= 100) {
                            this.phaseOver = true;
                            return;
                        }
                        promptCounter++;
                        drawYesNoPrompt();
                        if ((promptCounter & 1) == 1) {
                            if (key7Pressed) {
                                this.phaseOver = true;
                            }
                            if (key6Pressed) {
                                this.currentActor.counter = 5;
                            }
                        }
                    }
                    return;
                }
                this.currentActor.targetPlace = -1;
                if (this.currentActor.counter == 5) {
                    if (roomNumber == 62) {
                        return;
                    }
                    this.currentActor.counter = 6;
                }
                if (this.currentActor.counter == 6) {
                    if (overlapsLeader() && roomNumber == 62) {
                        promptCounter = 0;
                        this.currentActor.counter = 4;
                        showMessage(18);
                    }
                    return;
                }
                this.currentActor.targetPlace = -1;
                return;
            case 1:
            case 5:
                actionId = 11;
                this.currentActor.targetPlace = 0;
                actor1Timer = 1;
                break;
            case 6:
                this.currentActor.counter = 6;
                this.currentActor.targetPlace = 2;
                return;
            case 3:
                actionId = 12;
                this.currentActor.targetPlace = 1;
                actor1Timer = 7;
                break;
            default:
                this.currentActor.targetPlace = -1;
                return;
        }

        if (this.currentActor.counter != actor1Timer) {
            if (overlapsLeader()) {
                showMessage(actionId);
            }
            this.currentActor.counter = actor1Timer;
        }
    }

    private void planActor4() {
        if (!this.currentActor.present) {
            routingAllowed = false;
            return;
        }
        if (phase == 3) {
            this.currentActor.targetPlace = 1;
            return;
        }
        if (phase == 1) {
            this.currentActor.targetPlace = 0;
            return;
        }
        if (phase == 6) {
            this.currentActor.targetPlace = 3;
            return;
        }

        if (phase == 0) {
            if (stage == 3) {
                if (this.currentActor.counter == 6) {
                    this.currentActor.wantedObjects = 128;
                    if (this.currentActor.reachedPlace == 3) {
                        this.currentActor.targetPlace = 4;
                        return;
                    }
                    this.currentActor.targetPlace = -3;
                    if ((this.currentActor.heldObjects & 128) == 128) {
                        if (this.currentActor.reachedPlace == 5) {
                            this.currentActor.present = false;
                            this.currentActor.height = 0;
                            this.currentActor.y = 0;
                            this.currentActor.x = 0;
                            this.phaseOver = true;
                        }
                        this.currentActor.targetPlace = 5;
                    }
                    return;
                }
                if (this.currentActor.reachedPlace == 3) {
                    this.currentActor.kind = 6;
                    this.currentActor.counter = 6;
                    return;
                }
            }
            this.currentActor.targetPlace = 3;
            return;
        }

        if (phase == 5) {
            if (stage == 2 && actors[2].counter < 4) {
                routingAllowed = false;
                return;
            }
            this.currentActor.counter = 1;
            this.currentActor.targetPlace = 0;
            return;
        }

        if (stage < 3) {
            if (this.currentActor.counter == 4) {
                actor4Counter++;
                if (actor4Counter < 65 && roomNumber == 64) {
                    if ((actors[0].heldObjects & 16) == 0) {
                        this.currentActor.counter = 0;
                    }
                    return;
                }
                this.currentActor.counter = 5;
                phaseTimer = 0;
                return;
            }
            if (this.currentActor.counter == 5) {
                this.currentActor.targetPlace = -2;
                if (this.currentActor.reachedPlace == -2) {
                    this.currentActor.counter = 0;
                    alertFlag = true;
                    actor3Timer = 201;
                    this.currentActor.eventFlags = (this.currentActor.eventFlags | 1);
                }
                return;
            }
            if (this.currentActor.reachedPlace == 2 && isBlocked()) {
                actor4Counter = 0;
                this.currentActor.counter = 4;
                if (overlapsLeader()) {
                    showMessage(4);
                    return;
                }
                this.currentActor.counter = 5;
                phaseTimer = 0;
                return;
            }
            if ((actors[2].eventFlags & 64) == 64 && actors[0].height >= 13) {
                if ((this.currentActor.eventFlags & 16) == 0) {
                    this.currentActor.targetPlace = -1;
                    if (overlapsLeader() && !messageRunning) {
                        this.currentActor.reachedPlace = -1;
                        resetActor();
                        this.currentActor.eventFlags |= 16;
                        showMessage(53);
                        routingAllowed = false;
                    }
                    return;
                }
                if ((this.currentActor.eventFlags & 8) == 0) {
                    this.currentActor.targetPlace = 2;
                    if (overlapsLeader()) {
                        if (this.currentActor.reachedPlace == 2 && !messageRunning) {
                            this.currentActor.eventFlags |= 8;
                            showMessage(54);
                        }
                        return;
                    }
                }
            }
            this.currentActor.counter = 0;
            this.currentActor.targetPlace = 2;
        }
    }

    private void planActor7() {
        if (!visitorActive) {
            routingAllowed = false;
            return;
        }
        if (phase == 3) {
            this.currentActor.targetPlace = 1;
            return;
        }
        if (phase == 1) {
            this.currentActor.targetPlace = 0;
            return;
        }
        if (stage == 5) {
            if (this.currentActor.reachedPlace == 4) {
                visitorActive = false;
                this.currentActor.height = 0;
                this.currentActor.y = 0;
                this.currentActor.x = 0;
            }
            this.currentActor.targetPlace = 4;
        }

        if (phase == 6 || phase == 0) {
            this.currentActor.targetPlace = 3;
            return;
        }

        if (phase == 5) {
            this.currentActor.targetPlace = 0;
            return;
        }

        if (this.currentActor.counter == 20) {
            if (this.currentActor.reachedPlace == this.currentActor.targetPlace) {
                this.currentActor.targetPlace = randomValue & 3;
            }
            return;
        }

        if (stage == 4 && this.currentActor.targetPlace == -2 && (actors[3].heldObjects & 16) == 16) {
            this.currentActor.counter = 20;
            this.currentActor.targetPlace = 1;
            actors[3].counter = 21;
            return;
        }

        if ((this.currentActor.heldObjects & 16) == 16) {
            this.currentActor.targetPlace = -2;
            this.currentActor.wantedObjects = 0;
            return;
        }

        if (this.hintPending || (actors[3].heldObjects & 16) == 16 || actors[3].counter == 11) {
            this.currentActor.targetPlace = 2;
            this.currentActor.counter = 20;
            return;
        }

        this.hintPending = false;
        phaseTimer = 0;
        if ((actors[0].heldObjects & 16) == 16) {
            if (this.currentActor.counter == 7) {
                this.currentActor.targetPlace = -1;
                if (overlapsLeader() && !messageRunning) {
                    showMessage(5);
                    shrinkBar(2);
                }
            } else if (overlapsLeader()) {
                this.currentActor.targetPlace = 3;
            } else {
                this.currentActor.counter = 7;
            }
        } else {
            this.currentActor.targetPlace = -4;
        }
    }

    private void planActor6() {
        if (!extraActorActive) {
            routingAllowed = false;
            return;
        }
        if (stage == 3) {
            if (phase == 1) {
                routingAllowed = false;
                return;
            }
            if (phase == 2) {
                routingAllowed = false;
                if (this.currentActor.counter == 30) {
                    if (!messageRunning) {
                        this.currentActor.counter = 31;
                    }
                    return;
                } else if (this.currentActor.counter == 31) {
                    if (overlapsLeader()) {
                        showMessage(50);
                        this.phaseOver = true;
                    }
                    return;
                } else {
                    if (overlapsLeader()) {
                        replaceMessage(49);
                        this.currentActor.counter = 30;
                    }
                    return;
                }
            }
            if (phase == 3) {
                this.currentActor.targetPlace = 0;
                this.currentActor.counter = 0;
                if (this.currentActor.reachedPlace == 0) {
                    extraActorActive = false;
                }
                return;
            }
        }
        if (stage < 6) {
            return;
        }
        if (this.currentActor.counter == 11) {
            if (!messageRunning) {
                dropObject();
                this.currentActor.counter = 12;
            }
            routingAllowed = false;
        } else if (this.currentActor.counter == 12) {
            if ((actors[0].heldObjects & 128) == 128) {
                showMessage(46);
                this.currentActor.counter = 13;
            }
            routingAllowed = false;
        } else if (this.currentActor.counter == 13) {
            if ((actors[0].heldObjects & 64) == 0) {
                if (!gameOver) {
                    if (roomNumber == 114 || !messageRunning) {
                        deathTimer = 255;
                    } else {
                        deathTimer = 1;
                    }
                }
                routingAllowed = false;
                return;
            }
            if (!messageRunning) {
                showMessage(35);
                this.currentActor.counter = 14;
            }
            routingAllowed = false;
        } else if (this.currentActor.counter == 14) {
            if (!messageRunning) {
                actor6Counter = 0;
                this.currentActor.counter = 15;
                showMessage(47);
            }
            routingAllowed = false;
        } else if (this.currentActor.counter == 15) {
            actor6Counter++;
            if (actor6Counter == 40) {
                clearView();
                clearMap();
                this.currentActor.targetPlace = 1;
                this.roomLit = false;
                actors[0].heldObjects = actors[0].heldObjects & 127;
                drawInventory(actors[0].heldObjects, 128);
                objects[0].carried = false;
                objects[0].grabLocked = false;
                objects[0].carrierIndex = 0;
                objects[0].x = 0;
                objects[0].y = 0;
                objects[0].height = 0;
                objects[0].direction = 0;
                this.currentActor.counter = 16;
                return;
            }
            routingAllowed = false;
        } else if (this.currentActor.counter == 16) {
            if (roomNumber == 103) {
                currentSprite.visible = true;
                if (this.currentActor.reachedPlace == 1 && actors[0].height < 30) {
                    gameOver = true;
                    this.completed = true;
                    showMessage(36);
                }
            }
        } else if (roomNumber == 115) {
            this.eventFlags |= 2048;
            replaceMessage(33);
            this.currentActor.counter = 11;
            routingAllowed = false;
        } else {
            routingAllowed = false;
        }
    }

    private void planActor2() {
        if (actor2Dying == 2) {
            routingAllowed = false;
            return;
        }
        if (actor2Dying == 1) {
            this.currentActor.height++;
            if (this.currentActor.height >= 20) {
                this.currentActor.height = 0;
                this.currentActor.y = 0;
                this.currentActor.x = 0;
                actor2Dying = 2;
                this.currentActor.reachedPlace = 0;
            }
            routingAllowed = false;
            return;
        }
        if (actors[3].counter == 11) {
            routingAllowed = false;
            return;
        }
        if (phase == 0 || phase == 6) {
            this.currentActor.targetPlace = 7;
            this.currentActor.counter = 8;
            return;
        }
        if (phase == 5) {
            if (this.currentActor.counter == 12) {
                this.currentActor.targetPlace = -2;
                if (this.currentActor.reachedPlace == -2) {
                    actors[3].counter = 11;
                    this.currentActor.counter = 6;
                }
                return;
            }
            if (this.currentActor.counter == 0) {
                this.currentActor.wantedObjects = 2;
                this.currentActor.targetPlace = 6;
                if (this.currentActor.reachedPlace != 6) {
                    return;
                } else {
                    this.currentActor.counter = 2;
                }
            }
            if (this.currentActor.counter < 4) {
                if (actors[0].height < 12) {
                    this.currentActor.counter = 4;
                    return;
                }
                this.currentActor.targetPlace = -1;
                if (this.currentActor.counter == 2) {
                    if (overlapsLeader()) {
                        replaceMessage(9);
                        this.currentActor.counter = 3;
                        actor2Counter = 0;
                    }
                    return;
                } else if (this.currentActor.counter == 3) {
                    actor2Counter++;
                    if (actor2Counter >= 250) {
                        replaceMessage(10);
                        this.currentActor.counter = 12;
                    }
                    return;
                }
            }
            if (this.currentActor.counter == 4) {
                this.currentActor.targetPlace = 4;
                if (this.currentActor.reachedPlace == 4) {
                    if ((actors[4].present && actors[4].x < 98) || (visitorActive && actors[7].x < 98)) {
                        routingAllowed = false;
                        return;
                    }
                    this.currentActor.counter = 5;
                    doors[5].heldOpen = false;
                    doors[6].heldOpen = false;
                }
            } else if (this.currentActor.counter == 5) {
                this.currentActor.targetPlace = 5;
                unlockedDoors = 223;
                if (actors[0].x < 96) {
                    this.currentActor.counter = 12;
                }
                advanceProgress();
            } else {
                if (this.currentActor.counter == 6) {
                    this.currentActor.targetPlace = 0;
                    advanceProgress();
                }
                if (this.currentActor.counter == 11) {
                    if (!messageRunning) {
                        actor2Dying = 1;
                    }
                    return;
                } else if (this.currentActor.counter == 7) {
                    if (stage == 5 && (roomNumber == 34 || roomNumber == 34)) {
                        this.currentActor.reachedPlace = 1;
                        this.currentActor.counter = 11;
                        replaceMessage(31);
                    }
                }
            }
        } else if (phase == 1) {
            this.currentActor.counter = 9;
            this.currentActor.targetPlace = 0;
        } else {
            if (this.currentActor.reachedPlace == 2) {
                this.currentActor.counter = 0;
                this.currentActor.wantedObjects = 0;
                if ((this.currentActor.heldObjects & 2) == 2) {
                    this.currentActor.heldObjects = this.currentActor.heldObjects & 253;
                    objects[6].carried = false;
                    objects[6].grabLocked = false;
                    objects[6].carrierIndex = 0;
                    objects[6].x = 53;
                    objects[6].y = 53;
                    objects[6].height = 19;
                    objects[6].direction = 0;
                }
            }
            if (this.currentActor.counter == 0) {
                if (overlapsLeader()) {
                    if (this.currentActor.targetPlace == 3) {
                        if ((this.currentActor.eventFlags & 128) == 0) {
                            if (actors[0].y < 56) {
                                this.currentActor.eventFlags |= 128;
                                replaceMessage(51);
                            }
                            return;
                        } else if ((this.currentActor.eventFlags & 64) == 0 && stage == 2 && !messageRunning) {
                            this.currentActor.eventFlags |= 64;
                            showMessage(52);
                            return;
                        } else {
                            return;
                        }
                    }
                    resetActor();
                    if (!downPressed) {
                        routingAllowed = false;
                    } else {
                        this.currentActor.targetPlace = 3;
                    }
                    return;
                } else {
                    this.currentActor.targetPlace = 2;
                    return;
                }
            }
            if (phase == 2) {
                if (this.currentActor.counter == 9 && stage == 5) {
                    this.currentActor.targetPlace = 8;
                    placeObject(objects[0], 0, 0, 0);
                    if (this.currentActor.reachedPlace == 8 && actors[5].reachedPlace == 2) {
                        actors[5].present = false;
                        actors[5].height = 0;
                        actors[5].y = 0;
                        actors[5].x = 0;
                        this.currentActor.counter = 10;
                        return;
                    }
                    return;
                }
                this.currentActor.counter = 10;
                this.currentActor.targetPlace = 2;
            }
        }
    }

    private void planActor5() {
        if (!this.currentActor.present) {
            routingAllowed = false;
            return;
        }
        switch(phase) {
            case 0:
            case 6:
                this.currentActor.targetPlace = 2;
                this.currentActor.reachedPlace = 2;
                return;
            case 1:
                if (messageRunning && this.currentActor.targetPlace == -1) {
                    return;
                }
                this.currentActor.targetPlace = 0;
                if (stage == 5 && (this.currentActor.counter & 1) == 0) {
                    if (actors[0].x < 96) {
                        this.currentActor.counter |= 1;
                        return;
                    }
                    this.currentActor.targetPlace = -1;
                    if (this.currentActor.reachedPlace == -1) {
                        replaceMessage(15);
                        this.currentActor.counter |= 1;
                    }
                    return;
                }
                return;
            case 2:
            case 4:
                if ((this.currentActor.counter & 2) == 0) {
                    if ((this.currentActor.reachedPlace >= 2 || this.currentActor.reachedPlace == -1) && stage >= 2 && actors[3].targetPlace != -1) {
                        if ((this.currentActor.counter & 4) == 0 && !messageRunning && overlapsLeader()) {
                            this.currentActor.counter = 4;
                            this.currentActor.targetPlace = -1;
                            showMessage(55);
                            return;
                        } else if ((this.currentActor.counter & 4) == 4) {
                            this.currentActor.targetPlace = -1;
                            if (!messageRunning) {
                                this.currentActor.targetPlace = 2;
                                this.currentActor.reachedPlace = 3;
                                this.currentActor.counter |= 2;
                                return;
                            }
                            return;
                        }
                    }
                }
                if (this.currentActor.reachedPlace == -1) {
                    if (!messageRunning) {
                        showMessage(38);
                        this.phaseOver = true;
                        return;
                    }
                    return;
                } else if (this.currentActor.reachedPlace == 2) {
                    if (stage == 5) {
                        routingAllowed = false;
                        return;
                    }
                    if (stage == 4 && phase == 2) {
                        this.currentActor.targetPlace = -1;
                        if (overlapsLeader()) {
                            showMessage(44);
                            return;
                        }
                        return;
                    }
                    this.currentActor.targetPlace = 3;
                    return;
                } else {
                    this.currentActor.targetPlace = 2;
                    return;
                }
            case 3:
                this.currentActor.targetPlace = 1;
                return;
            default:
                this.currentActor.targetPlace = 0;
                return;
        }
    }

    private static int popWord() {
        stackTop--;
        return pathData[stackTop];
    }

    private static int readWord() {
        writePos++;
        return pathData[writePos] & 65535;
    }

    private void headTowards(ActorState target) {
        int moveResult = tryMove(target);
        tileData = viewGrid;
        ActorState savedActor = this.currentActor;
        this.currentActor = cameraActor;
        computeBounds();
        this.currentActor = savedActor;
        if (moveResult == -3) {
            this.currentActor.reachedPlace = this.currentActor.targetPlace;
        }
    }

    private void typeText() {
        int glyph;

        if (!messageRunning) {
            return;
        }

        if (!messageShown) {
            // Map punctuation to its glyph index in the font
            switch(glyph = message.charAt(charIndex)) {
                case 44:
                    glyph = 60;
                    break;
                case 46:
                    glyph = 61;
                    break;
                case 191:
                    glyph = 64;
                    break;
                case 209:
                    glyph = 87;
                    break;
                default:
                    break;
            }

            charIndex++;
            if (glyph != 32 && (SoundManager.currentTrack == SoundManager.TYPING_SFX || !this.soundManager.isPlaying())) {
                this.soundManager.play(SoundManager.TYPING_SFX, 1);
            }

            idleCounter = 0;
            if (charIndex == message.length()) {
                messageShown = true;
                trailingBlanks = 17;
            }

            scrollHeader();
            drawHeaderGlyph(glyph, 120);
        } else if (trailingBlanks != 0) {
            trailingBlanks--;
            if (trailingBlanks != 0) {
                scrollHeader();
                drawHeaderGlyph(32, 120);
            } else {
                messageRunning = false;
            }
        }

        graphics.setClip(0, 0, 255, 255);
        graphics.drawImage(backImage, 24, 164, 0);
    }

    private void stepAside(int dirRow) {
        isInGrid();
        int tile = tileData[(cellY * 24) + cellX] & 15;
        byte[] mapBackup = mapData;
        mapData = tileData;

        for (int k = 0; k < 3; k++) {
            int entry = (dirRow << 2) + k;
            int direction = stepAsideDirs[entry];
            int rx = cellX + dirArray[(direction << 1) + 0];
            int ry = cellY + dirArray[(direction << 1) + 1];
            tileData[(ry * 24) + rx] &= 0x7F;

            if (tryMarkCell(rx, ry, tileData[(ry * 24) + rx], tile, false)) {
                tileData[(ry * 24) + rx] &= 0x7F;
                recordStep(direction);
                setOccupancy(currentActor.occupancyBits);
                mapData = mapBackup;
                updateCompanion();
                return;
            }
        }

        setOccupancy(currentActor.occupancyBits);
        mapData = mapBackup;
    }

    private boolean isNearDoor(ActorState actor, int size) {
        int localX = actor.x - (currentActor.x - 1);
        if (localX < 0 || localX >= size) {
            return false;
        } else {
            int localY = actor.y - (currentActor.y - 1);
            return localY >= 0 && localY < size;
        }
    }

    private int prepareDrop() {
        int objectBit = 256;
        currentActor.grabTimer--;

        if (currentActor.grabTimer != -1) {
            return -1;
        }
        currentActor.grabTimer++;

        int objectIndex = 0;

        do {
            if (objectIndex >= 8) {
                return -1;
            }
            objectBit >>= 1;
            if ((currentActor.heldObjects & objectBit) != 0) {
                break;
            }
            objectIndex++;
        } while (true);

        dropX = currentActor.x + (2 * dirArray[(currentActor.direction << 1) + 0]);
        dropY = currentActor.y + (2 * dirArray[(currentActor.direction << 1) + 1]);
        dropHeight = currentActor.height;

        int row = rowOf(currentActor.height);
        int relHeight = currentActor.height - row;
        int dropInFront = 0;

        if (row == originFloor && checkBounds(dropX, dropY)) {
            int tIndex = (cellY * 24) + cellX;
            int tileVal = tileData[tIndex];

            if ((tileVal & 240) != 0) {
                return -1;
            }

            tileVal &= 15;
            if (tileVal >= 13) {
                return -1;
            }

            if (tileVal - relHeight < 0 || tileVal - relHeight >= 5) {
                return -1;
            }

            if (tileVal != tileData[(cellY * 24) + cellX - 1] ||
                    tileVal != tileData[((cellY - 1) * 24) + cellX] ||
                    tileVal != tileData[((cellY - 1) * 24) + cellX - 1]) {
                return -1;
            }

            dropHeight = originFloor + tileVal;
            dropInFront = 1;
        }

        if (dropInFront == 0) {
            dropX = currentActor.x;
            dropY = currentActor.y;
            dropHeight = currentActor.height;
        }

        return objectIndex;
    }

    private static int readMirrorChoice() {
        if (actors[0].x == 34 && actors[0].height == 26) {
            if (!key7Pressed) {
                return 0;
            }

            switch(actors[0].y) {
                case 101:
                    return 3;
                case 105:
                    return 2;
                case 109:
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        return 0;
    }

    private static void pushWord(int value) {
        pathData[stackTop] = (short) value;
        stackTop++;
    }

    private static void pushWordReverse(int value) {
        pathData[writePos] = (short) (value & 0xFFFF);
        writePos--;
    }

    private void drawTile(int x, int y, int tile) {
        int left = scrollX + x;
        int sheetRow = tile & 15;
        int sheetX = tile & 240;

        graphics.setClip(left, y, 16, 8);
        graphics.clipRect(left, y, 16, 8);
        graphics.drawImage(tileSheet, left - sheetX, y - (sheetRow << 3), Graphics.TOP | Graphics.LEFT);
    }

    private void updateReflections() {
        if (mirrorClosed) {
            if (!reflectActor(actors[0], sprites[23])) {
                sprites[23].visible = false;
            }
            if (!reflectActor(actors[1], sprites[24])) {
                sprites[24].visible = false;
                return;
            }
            return;
        }
        sprites[23].visible = false;
        sprites[24].visible = false;
    }

    // desplaza el nombre de la hora un caracter en el pie y lo dibuja en pantalla
    private void scrollPhaseName() {
        if (phaseDelay != 0) {
            phaseDelay--;
            byte glyph = 32;
            if (phaseDelay < 7) {
                glyph = phaseNames[phaseNamePos];
                phaseNamePos++;
            }
            footerGraphics.setClip(0, 0, 56, 8);
            footerGraphics.drawImage(footerImage, -8, 0, 0);
            footerGraphics.setColor(8405056);
            footerGraphics.fillRect(48, 0, 8, 8);
            footerGraphics.setClip(48, 0, 8, 8);
            footerGraphics.drawImage(currentFontImage, 48 - (glyph - 45) * 8, 0, 0);
            graphics.drawImage(footerImage, 64, 198, 0);
        }
    }

    // reconstruye la ruta hasta la meta y la recorre paso a paso
    private void replayRoute() {
        stackTop = startIndex;
        int curY = popWord();
        int curX = popWord();
        writePos = queueCapacity;
        pushWordReverse(-1);
        pushWordReverse(-1);
        pushWordReverse(foundX);
        pushWordReverse(foundY);
        pushWordReverse(foundDir ^ 2);
        if (pathLength != 1) {
            search: while (true) {
                penY = popWord();
                barX = popWord();
                if (barX == -1 && penY == -1) {
                    pushWordReverse(curX);
                    pushWordReverse(curY);
                    while (true) {
                        penY = popWord();
                        barX = popWord();
                        int dy;
                        int dx;
                        if ((dy = penY - curY + 1) >= 0 && dy < 3 && (dx = barX - curX + 1) >= 0 && dx < 3) {
                            int dir;
                            switch (4 * dx + dy) {
                                case 1:
                                    dir = 0;
                                    break;
                                case 4:
                                    dir = 3;
                                    break;
                                case 6:
                                    dir = 1;
                                    break;
                                case 9:
                                    dir = 2;
                                    break;
                                default:
                                    continue;
                            }
                            curX = barX;
                            curY = penY;
                            pushWordReverse(dir);
                            if (goalCellX == barX && goalCellY == penY) {
                                break search;
                            }
                            break;
                        }
                    }
                }
            }
        }
        boolean arrived = true;
        while (true) {
            if (arrived) {
                int dir = readWord();
                if (currentActor.onSlope && ((currentActor.direction ^ dir) & 1) != 0) {
                    currentActor.acrossSlope = !currentActor.acrossSlope;
                }
                if (currentActor.direction != dir) {
                    faceTarget(dir);
                    currentActor.direction = dir;
                }
                scanAhead();
                updateMovement();
            } else {
                writePos++;
            }
            if ((pathData[writePos + 3] & 0xffff) == 65535) {
                return;
            }
            int stepY = readWord();
            int stepX = readWord();
            checkBounds(currentActor.x, currentActor.y);
            arrived = cellX == stepX && cellY == stepY;
        }
    }

    private void startReprimand() {
        if (currentActor.counter < 128) {
            resetActor();
            replaceMessage(8);
            shrinkBar(2);
            currentActor.counter = currentActor.counter + 128;
            routingAllowed = false;
        }
    }

    private void redrawBottomPanel() {
        clearBottomBar();
        drawFooter();
        drawDayAndRestartPhase();
        drawInventory(actors[0].heldObjects, 255);
        shrinkBar(0);
        if (!panelNeedsRedraw) {
            clearStatusBar();
        }
    }

    // dibuja el reflejo del actor cuando esta dentro de la zona del espejo
    private boolean reflectActor(ActorState actor, Sprite sprite) {
        if (originX != 28) {
            return false;
        }
        if (originY != 92) {
            return false;
        }
        if (rowOf(actor.height) != 22) {
            return false;
        }
        if (actor.height - rowOf(actor.height) >= 8) {
            return false;
        }
        int offX;
        if ((offX = actor.x - 32) >= 0 && offX < 10) {
            int offY;
            if ((offY = actor.y - 98) >= 0 && offY < 10) {
                int savedDirection = actor.direction;
                int savedFrame = actor.frame;
                int savedX = actor.x;
                actor.frame = savedFrame ^ 2;
                actor.x = 33 - (savedX - 33);
                if ((savedDirection & 1) == 0) {
                    actor.direction = savedDirection ^ 2;
                }
                if (actor.onSlope) {
                    actor.x--;
                }
                this.currentActor = actor;
                this.currentSprite = sprite;
                updateSprite();
                actor.direction = savedDirection;
                actor.frame = savedFrame;
                actor.x = savedX;
                return true;
            }
            return false;
        }
        return false;
    }

    private void removeLamp() {
        if ((actors[2].heldObjects & 1) == 0 && lightTimer == 0) {
            return;
        }
        lightTimer = 0;
        lightInUse = false;
        actors[1].heldObjects = actors[1].heldObjects & ~1;
        actors[2].heldObjects = actors[2].heldObjects & ~1;
        lampPending = true;
        objects[7].carried = false;
        objects[7].grabLocked = false;
        objects[7].carrierIndex = 0;
        objects[7].x = 0;
        objects[7].y = 0;
        objects[7].height = 0;
        objects[7].direction = 0;
    }

    private void resetMotion() {
        currentActor.bitPos = 0;
        currentActor.movesEnded = false;
        currentActor.bytePos = 0;
    }

    // rellena la rejilla de 24x24 con los bloques del mapa que caen en la vista
    private void buildTileGrid() {
        for (int i = 0; i < 576; i++) {
            tileData[i] = 0;
        }
        computeBounds();
        int pos = new int[]{0, 1104, 1376}[floorIndex(originFloor)];
        int header;
        while ((heightBlocks[pos] & 0xff) != 255 && ((header = heightBlocks[pos + 0] & 0xff) & 7) != 0) {
            if ((header & 7) >= 6) {
                return;
            }
            int width = heightBlocks[pos + 3] & 0xff;
            int height = heightBlocks[pos + 4] & 0xff;
            if ((header & 8) == 0) {
                height = width & 0xf;
                width = width >> 4 & 0xf;
            }
            int tile = header >> 4 & 0xf;
            int left = heightBlocks[pos + 1] & 0xff;
            int top = heightBlocks[pos + 2] & 0xff;
            if ((header & 8) == 0) {
                pos += 4;
            } else {
                pos += 5;
            }
            width++;
            height++;
            int relX;
            int relY;
            if (((relX = left - originX) < 0 ? -relX >= width : relX >= 24) || ((relY = top - originY) < 0 ? -relY >= height : relY >= 24)) {
                continue;
            }
            if ((header & 7) != 5) {
                for (int row = 0; row < height; row++) {
                    int rowTile = tile;
                    for (int col = 0; col < width; col++) {
                        setTile(left + col, top + row, tile);
                        tile += dirArray[((header & 7) - 1 << 1) + 0];
                    }
                    tile = rowTile + dirArray[((header & 7) - 1 << 1) + 1];
                }
                continue;
            }
            int offX;
            int firstCol;
            if ((offX = left - originX) < 0) {
                firstCol = 0;
                if (offX + width > 24) {
                    width = 24;
                } else {
                    width += offX;
                }
            } else {
                firstCol = offX;
                if (offX + width > 24) {
                    width -= offX + width - 24;
                }
            }
            int offY;
            int firstRow;
            if ((offY = top - originY) < 0) {
                firstRow = 0;
                if (offY + height > 24) {
                    height = 24;
                } else {
                    height += offY;
                }
            } else {
                firstRow = offY;
                if (offY + height > 24) {
                    height -= offY + height - 24;
                }
            }
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    tileData[(firstRow + row) * 24 + firstCol + col] = (byte) tile;
                }
            }
        }
    }

    private void updateActor() {
        routingAllowed = true;
        switch (currentActor.index) {
            case 0:
                stepActor();
                return;
            case 1:
                updateCompanion();
                return;
            case 2:
                planActor2();
                break;
            case 3:
                planActor3();
                break;
            case 4:
                planActor4();
                break;
            case 5:
                planActor5();
                break;
            case 6:
                planActor6();
                break;
            case 7:
                planActor7();
                break;
            default:
                break;
        }
        applyMask(currentActor.passableDoors);
        stepActor();
        planRoute();
    }

    private void runFrame() {
        if (needsReset) {
            needsReset = false;
            cameraActor = actors[0];
            mirrorHeightPos = 2292;
            mirrorRoomPos = 8395;
            resetGame();
            resetActors();
            if (pendingLoad) {
                loadGame();
                pendingLoad = false;
                if (!mirrorClosed) {
                    openMirror();
                }
            }
            updateTint();
            viewRoomY = -1;
            viewRoomX = -1;
            panelNeedsRedraw = false;
            redrawBottomPanel();
        }
        GameCanvas.frameDelay = 166;
        if (starPressed) {
            GameCanvas.frameDelay = 16;
        }
        leaderFrame = actors[0].frame;
        checkMirrorChoice();
        refreshAll();
        if (showResultScreen()) {
            needsReset = true;
            return;
        }
        updateTimeout();
        scrollPhaseName();
        updateTimeOfDay();
        if (barActive) {
            return;
        }
        chooseCameraActor();
        refreshCell();
        updateObjects();
        updateDoors();
        for (int i = 0; i < 8; i++) {
            currentActor = actors[i];
            currentSprite = sprites[i];
            updateActor();
        }
        routeBuiltThisFrame = false;
        updateEffects();
        updateReflections();
        updateBackground();
        if (panelNeedsRedraw) {
            redrawBottomPanel();
            panelNeedsRedraw = false;
        }
        if ((actors[0].frame & 1) != 0 && !messageRunning && (SoundManager.currentTrack == SoundManager.STEP_SFX || !soundManager.isPlaying())) {
            soundManager.play(SoundManager.STEP_SFX, 1);
        }
        drawScene();
        typeText();
    }

    private boolean saveGame() {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore("Game".concat(String.valueOf(saveSlot)));
        } catch (Exception ignored) {}
        try {
            store = RecordStore.openRecordStore("Game".concat(String.valueOf(saveSlot)), true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                out.writeInt(deathTimer);
                out.writeInt(lightTimer);
                out.writeBoolean(roomLit);
                out.writeInt(phaseTimer);
                out.writeInt(lightTimer);
                out.writeInt(darknessTimer);
                out.writeInt(cameraIndex);
                out.writeBoolean(hintPending);
                out.writeBoolean(lampPending);
                out.writeInt(focusActor);
                out.writeInt(idleCounter);
                out.writeBoolean(alertFlag);
                out.writeInt(lastPhase);
                out.writeInt(actorsNotInPlace);
                out.writeBoolean(gameOver);
                out.writeInt(actor6Counter);
                out.writeInt(actor3Timer);
                out.writeInt(promptCounter);
                out.writeBoolean(phaseOver);
                out.writeInt(positionCheck);
                out.writeInt(actor2Counter);
                out.writeInt(actor2Dying);
                out.writeBoolean(extraActorActive);
                out.writeInt(unlockedDoors);
                out.writeBoolean(completed);
                out.writeBoolean(visitorActive);
                out.writeInt(scoreBar);
                out.writeInt(stage);
                out.writeInt(phase);
                out.writeBoolean(mirrorClosed);
                out.writeInt(eventFlags);
                out.writeInt(riddleIndex);
                out.writeBoolean(messageShown);
                out.writeBoolean(messageRunning);
                out.writeInt(messageNumber);
                out.writeInt(charIndex);
                out.writeInt(trailingBlanks);
                for (int i = 0; i < 8; i++) {
                    writeActor(actors[i], out);
                }
                out.writeByte(actors[4].kind);
                for (int i = 0; i < 7; i++) {
                    writeActor(doors[i], out);
                }
                for (int i = 0; i < 8; i++) {
                    writeActor(objects[i], out);
                }
            } catch (IOException ignored) {}
            out.close();
            byte[] data = buffer.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {}
            }
        }
        return true;
    }

    private static void writeActor(ActorState actor, DataOutputStream stream) {
        try {
            stream.writeInt(actor.direction);
            stream.writeInt(actor.x);
            stream.writeInt(actor.y);
            stream.writeInt(actor.height);
            stream.writeInt(actor.counter);
            stream.writeInt(actor.frame);
            stream.writeBoolean(actor.descending);
            stream.writeBoolean(actor.onSlope);
            stream.writeBoolean(actor.acrossSlope);
            stream.writeBoolean(actor.mirrored);
            stream.writeInt(actor.offsetX);
            stream.writeInt(actor.offsetY);
            stream.writeInt(actor.occupancyBits);
            stream.writeBoolean(actor.canTakeHeld);
            stream.writeInt(actor.heldObjects);
            stream.writeInt(actor.wantedObjects);
            stream.writeInt(actor.grabTimer);
            stream.writeInt(actor.openableDoors);
            stream.writeInt(actor.frameWidth);
            stream.writeInt(actor.passableDoors);
            stream.writeInt(actor.targetPlace);
            stream.writeInt(actor.reachedPlace);
            stream.writeBoolean(actor.present);
            stream.writeInt(actor.eventFlags);
            stream.writeBoolean(actor.grabLocked);
            stream.writeBoolean(actor.carried);
            stream.writeByte(actor.carrierIndex);
            stream.writeInt(actor.maskBit);
            stream.writeBoolean(actor.open);
            stream.writeBoolean(actor.reversed);
            stream.writeBoolean(actor.heldOpen);
            stream.writeBoolean(actor.changed);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void saveSettings() {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore("Settings");
        } catch (Exception ignored) {}
        try {
            store = RecordStore.openRecordStore("Settings", true);
            byte[] data = new byte[20];
            for (int i = 0; i < 7; i++) {
                data[i] = settingsBytes[i];
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
                return;
            }
            store.setRecord(1, data, 0, data.length);
            return;
        } catch (Exception ignored) {
            return;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {}
            }
        }
    }

    private void scrollHeader() {
        headerGraphics.setClip(0, 0, 128, 8);
        headerGraphics.drawImage(backImage, -8, 0, 0);
        headerGraphics.setColor(0);
        headerGraphics.fillRect(120, 0, 8, 8);
    }

    private void resetSpriteDepth() {
        currentSprite.depth = 0;
    }

    private boolean tryGrab(ActorState other, int mask) {
        currentSprite = sprites[currentActor.index];
        if (currentActor.grabLocked) {
            return false;
        }
        int fromX = currentActor.x;
        int fromY = currentActor.y;
        int fromHeight = currentActor.height;
        if (currentActor.carried) {
            if (!other.canTakeHeld) {
                return false;
            }
            fromX = actors[currentActor.carrierIndex].x;
            fromY = actors[currentActor.carrierIndex].y;
            fromHeight = actors[currentActor.carrierIndex].height;
        }
        int rise;
        if ((rise = fromHeight - other.height) >= 0 && rise < 5) {
            if (fromX != other.x + 2 * dirArray[other.direction * 2 + 0]) {
                return false;
            }
            if (fromY != other.y + 2 * dirArray[other.direction * 2 + 1]) {
                return false;
            }
            if (currentActor.carried) {
                actors[currentActor.carrierIndex].heldObjects = actors[currentActor.carrierIndex].heldObjects ^ mask;
            }
            if (currentSprite.visible) {
                currentSprite.dirty = true;
                currentSprite.erase = true;
                resetSpriteDepth();
            }
            currentActor.carrierIndex = other.index;
            currentActor.carried = true;
            currentActor.grabLocked = true;
            other.grabTimer = 16;
            other.heldObjects |= mask;
            if (isInGrid()) {
                soundManager.play(SoundManager.PICK_UP_SFX, 1);
            }
            return true;
        }
        return false;
    }

    private boolean advanceProgress() {
        if (currentActor.reachedPlace != currentActor.targetPlace) {
            return false;
        }
        currentActor.counter++;
        return true;
    }

    private static void setBlockDepth(int height) {
        if (height != 255) {
            scriptVars[15] = (byte) (cursorTileY + (height >> 1) + cursorTileX - 15);
            scriptVars[16] = (byte) (cursorTileY + (height >> 1) - cursorTileX + 16);
        }
    }

    private void updateClimb() {
        currentActor.descending = false;
        if (!currentActor.onSlope) {
            if (riseAhead == 1) {
                currentActor.height++;
                currentActor.onSlope = true;
            } else if (riseAhead == -1) {
                currentActor.height--;
                currentActor.onSlope = true;
                currentActor.descending = true;
            } else if (riseAhead != 0) {
                return;
            }
            if (riseAhead == 0) {
                moveActorBy(nextX, nextY);
                advanceFrame();
            } else {
                moveActorBy(nextX, nextY);
                if (isTurnPhase()) {
                    moveActorBy(nextX, nextY);
                }
                advanceFrame();
            }
            return;
        }
        if (slopeDir != 16 && slopeDir != 32) {
            if (!currentActor.acrossSlope) {
                if (riseAhead == 1) {
                    currentActor.height++;
                } else {
                    if (riseAhead != -1) {
                        return;
                    }
                    currentActor.height--;
                    currentActor.descending = true;
                }
                if (riseAhead == slopeDir) {
                    currentActor.onSlope = false;
                    moveActorBy(nextX, nextY);
                    if (!isTurnPhase()) {
                        moveActorBy(nextX, nextY);
                    }
                    advanceFrame();
                } else {
                    moveActorBy(nextX, nextY);
                    advanceFrame();
                }
                return;
            }
            if ((isTurnPhase() ? slopeDir : riseAhead) != 0) {
                return;
            }
            moveActorBy(nextX, nextY);
            advanceFrame();
            return;
        }
    }

    private static final int toUnsigned(byte value) {
        return value & 0xff;
    }

    private static void resetActors()
    {
        for(int i = 0; i < 8; i++)
        {
            ActorState actor = actors[i];
            actor.canTakeHeld = false;
            actor.heldObjects = 0;
            actor.wantedObjects = 0;
            actor.grabTimer = 0;
            actor.frame = 0;
            actor.mirrored = false;
            actor.offsetX = -2;
            actor.offsetY = -34;
            actor.occupancyBits = 16;
            actor.index = (byte)i;
            actor.direction = 0;
            actor.descending = false;
            actor.acrossSlope = false;
            actor.onSlope = false;
            actor.frames = defaultPattern;
            actor.frameWidth = 8;
            actor.reachedPlace = -6;
            actor.counter = 0;
            actor.passableDoors = 63;
            actor.bitPos = 0;
            actor.movesEnded = false;
            actor.bytePos = 0;
            actor.commands[0] = 16;
        }
        actors[0].heldObjects = 32;
        actors[0].wantedObjects = 252;
        actors[0].openableDoors = 8;
        actors[0].x = 136;
        actors[0].y = 168;
        actors[0].height = 0;
        actors[0].counter = 0;
        riseStep = 2;
        actors[0].frames = actor0Pattern;
        actors[1].occupancyBits = 32;
        actors[1].wantedObjects = 3;
        actors[1].openableDoors = 8;
        actors[1].x = actors[0].x - 2;
        actors[1].y = actors[0].y + 2;
        actors[1].height = actors[0].height;
        actors[1].offsetY = -32;
        actors[1].reachedPlace = -1;
        actor1Timer = 0;
        idleTicks = 0;
        promptCounter = 0;
        actors[1].frames = actor1Pattern;
        actors[1].passableDoors = 60;
        actors[1].route = actor1Data;
        actors[2].x = 38;
        actors[2].y = 38;
        actors[2].height = 15;
        actors[2].wantedObjects = 3;
        actors[2].openableDoors = 63;
        actors[2].eventFlags = 0;
        actor2Dying = 0;
        actors[2].kind = 2;
        actors[2].route = actor2Data;
        actors[3].x = 136;
        actors[3].y = 132;
        actors[3].height = 2;
        actors[3].wantedObjects = 16;
        actors[3].openableDoors = 25;
        actors[3].canTakeHeld = true;
        alertFlag = false;
        actor3Timer = 0;
        pendingMessage = 0;
        actors[3].kind = 1;
        actors[3].route = actor3Data;
        actors[4].x = 40;
        actors[4].y = 72;
        actors[4].height = 15;
        actors[4].wantedObjects = 0;
        actors[4].openableDoors = 63;
        actors[4].eventFlags = 0;
        actors[4].present = true;
        actor4Counter = 0;
        actors[4].kind = 3;
        actors[4].route = actor4Data;
        actors[5].x = 200;
        actors[5].y = 40;
        actors[5].height = 0;
        actors[5].wantedObjects = 0;
        actors[5].openableDoors = 12;
        actors[5].reachedPlace = -6;
        actors[5].present = true;
        actors[5].kind = 0;
        actors[5].passableDoors = 47;
        actors[5].route = actor5Data;
        actors[6].x = 0;
        actors[6].y = 0;
        actors[6].height = 0;
        actors[6].wantedObjects = 0;
        actors[6].openableDoors = 63;
        extraActorActive = false;
        actor6Counter = 0;
        actors[6].kind = 5;
        actors[6].route = actor6Data;
        actors[7].x = 0;
        actors[7].y = 0;
        actors[7].height = 0;
        actors[7].openableDoors = 63;
        actors[7].canTakeHeld = true;
        visitorActive = false;
        actors[7].kind = 4;
        actors[7].route = actor7Data;
    }

    private static void resetDoors()
    {
        doors[0].maskBit = 1;
        doors[0].direction = 1;
        doors[0].x = 97;
        doors[0].y = 55;
        doors[0].height = 2;
        doors[0].reversed = true;
        doors[1].maskBit = 2;
        doors[1].direction = 2;
        doors[1].x = 183;
        doors[1].y = 30;
        doors[1].height = 2;
        doors[1].reversed = true;
        doors[2].maskBit = 4;
        doors[2].direction = 0;
        doors[2].x = 102;
        doors[2].y = 95;
        doors[2].height = 2;
        doors[2].reversed = false;
        doors[3].maskBit = 8;
        doors[3].direction = 3;
        doors[3].x = 158;
        doors[3].y = 40;
        doors[3].height = 2;
        doors[3].reversed = true;
        doors[4].maskBit = 16;
        doors[4].direction = 3;
        doors[4].x = 126;
        doors[4].y = 38;
        doors[4].height = 2;
        doors[4].reversed = false;
        doors[5].maskBit = 0;
        doors[5].direction = 2;
        doors[5].x = 96;
        doors[5].y = 118;
        doors[5].height = 0;
        doors[5].reversed = true;
        doors[5].heldOpen = true;
        doors[5].open = true;
        doors[6].maskBit = 0;
        doors[6].direction = 2;
        doors[6].x = 96;
        doors[6].y = 123;
        doors[6].height = 0;
        doors[6].reversed = false;
        doors[6].heldOpen = true;
        doors[6].open = true;
    }

    // Runs script opcodes (stored inverted) until the block ends (0xFF) or an unknown code is met.
    private void runScript()
    {
        boolean blockEnded;
        do {
            byte opcode = (byte)(scriptCode[scriptPos] ^ 0xFF);
            scriptPos++;
            try
            {
                blockEnded = runOpcode(opcode);
            }
            catch (Exception ignored)
            {
                blockEnded = true;
            }
        } while(!blockEnded);
    }

    public final void keyPressed(int keyCode)
    {
        switch(gameCanvas.getGameAction(keyCode))
        {
        case Canvas.UP:
            upPressed = true;
            break;

        case Canvas.LEFT:
            leftPressed = true;
            break;

        case Canvas.RIGHT:
            rightPressed = true;
            break;

        case Canvas.DOWN:
            downPressed = true;
            break;

        case Canvas.FIRE:
            firePressed = true;
            break;

        default:
            break;
        }

        switch(keyCode)
        {
        case Canvas.KEY_STAR:
            starPressed = true;
            break;

        case Canvas.KEY_NUM6:
            key6Pressed = true;
            return;

        case Canvas.KEY_NUM7:
            key7Pressed = true;
            return;

        default:
            break;
        }
    }

    public final void keyReleased(int keyCode)
    {
        switch(gameCanvas.getGameAction(keyCode))
        {
        case Canvas.UP:
            upPressed = false;
            break;

        case Canvas.LEFT:
            leftPressed = false;
            break;

        case Canvas.RIGHT:
            rightPressed = false;
            break;

        case Canvas.DOWN:
            downPressed = false;
            break;

        case Canvas.FIRE:
            firePressed = false;
            break;

        default:
            break;
        }

        switch(keyCode)
        {
        case Canvas.KEY_STAR:
            starPressed = false;
            break;

        case Canvas.KEY_NUM6:
            key6Pressed = false;
            return;

        case Canvas.KEY_NUM7:
            key7Pressed = false;
            return;

        default:
            break;
        }
    }

    // Next bit of the current actor's move data, most significant bit first.
    private int readBit()
    {
        if(currentActor.bitPos == 0)
        {
            currentActor.currentByte = currentActor.commands[currentActor.bytePos];
            currentActor.bytePos++;
        }
        boolean bitSet = (currentActor.currentByte & 1 << 7 - currentActor.bitPos) != 0;
        currentActor.bitPos = currentActor.bitPos + 1 & 7;
        if(bitSet)
            return 1;
        return 0;
    }

    // Decodes one prefix code from the move data; restarts the data on the wrap code and returns -1 at its end.
    private int readCode()
    {
        int code = 0;
        if(currentActor.onSlope)
        {
            if(readBit() == 1)
                return readBit();
        } else
        if(readBit() == 1)
            return 1;
        if(readBit() == 1)
            code = 2 + readBit();
        else if(readBit() == 1)
            code = 4 + readBit();
        else if(readBit() == 0)
        {
            if(currentActor.onSlope)
                return 0;
            currentActor.bytePos = 0;
            currentActor.bitPos = 0;
            currentActor.movesEnded = false;
            code = readCode();
        } else
        {
            currentActor.movesEnded = true;
            code = -1;
        }
        return code;
    }

    private static int readOperand(int keepIndex)
    {
        int code = scriptCode[scriptPos] & 0xff;
        scriptPos++;
        if(code < 96)
            return code;
        if(code == 130)
        {

            code = scriptCode[scriptPos] & 0xff;

            scriptPos++;
            return code;
        }
        if(code >= 112)
            code ^= scriptMirror[3];
        if(keepIndex != 0)
            scriptVarIndex = code - 97;
        return scriptVars[code - 97];
    }

    private void makeWayForLeader()
    {
        setOccupancy(0);
        int octant = 0;
        int dx;
        if((dx = currentActor.x - actors[0].x) < 0)
        {
            dx = -dx;
            octant = 4;
        }
        int dy;
        if((dy = currentActor.y - actors[0].y) < 0)
        {
            dy = -dy;
            octant |= 2;
        }
        if(dy < dx)
            octant++;
        stepAside(octant);
    }

    private void clearStatusBar()
    {
        headerGraphics.setClip(0, 0, 128, 8);
        headerGraphics.setColor(0);
        headerGraphics.fillRect(0, 0, 128, 8);
    }

    private void clearView()
    {
        graphics.setClip(0, 0, 176, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 160);
        bgGraphics.fillRect(0, 0, 256, 160);
    }

    private static void clearBottomBar()
    {
        graphics.setColor(0);
        graphics.setClip(0, 160, 176, 48);
        graphics.fillRect(0, 160, 176, 48);
    }

    private static void maskTileData()
    {
        for(int i = 0; i < 576; i++)
            tileData[i] &= 0x3f;

    }

    private static void maskCollisionMap()
    {
        for(int i = 0; i < collisionMap.length; i++)
            collisionMap[i] &= 0x3f;

    }

    private void clearMap()
    {
        for(int i = 0; i < 1920; i++)
            tileLayers[i] = 0;

        clearView();
    }

    private byte[] loadResourceBytes(String path)
    {
        byte data[] = null;
        try
        {
            InputStream in = getClass().getResourceAsStream(path);
            in.skip(0L);
            int length = 0;
            while(in.read() != -1) 
                length++;
            in.close();
            InputStream in2 = getClass().getResourceAsStream(path);
            in2.skip(0L);
            data = new byte[length];
            for(int k = 0; k < length; k++)
                data[k] = (byte)in2.read();

            in2.close();
        }
        catch(Exception ignored)
        {
            return data;
        }
        return data;
    }

    private void loadGame()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("Game".concat(String.valueOf(saveSlot)), false);
            byte data[] = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            deathTimer = in.readInt();
            lightTimer = in.readInt();
            roomLit = in.readBoolean();
            phaseTimer = in.readInt();
            lightTimer = in.readInt();
            darknessTimer = in.readInt();
            cameraIndex = in.readInt();
            hintPending = in.readBoolean();
            lampPending = in.readBoolean();
            focusActor = in.readInt();
            idleCounter = in.readInt();
            alertFlag = in.readBoolean();
            lastPhase = in.readInt();
            actorsNotInPlace = in.readInt();
            gameOver = in.readBoolean();
            actor6Counter = in.readInt();
            actor3Timer = in.readInt();
            promptCounter = in.readInt();
            phaseOver = in.readBoolean();
            positionCheck = in.readInt();
            actor2Counter = in.readInt();
            actor2Dying = in.readInt();
            extraActorActive = in.readBoolean();
            unlockedDoors = in.readInt();
            completed = in.readBoolean();
            visitorActive = in.readBoolean();
            scoreBar = in.readInt();
            stage = in.readInt();
            phase = in.readInt();
            mirrorClosed = in.readBoolean();
            eventFlags = in.readInt();
            riddleIndex = in.readInt();
            cameraActor = actors[cameraIndex];
            messageShown = in.readBoolean();
            messageRunning = in.readBoolean();
            messageNumber = in.readInt();
            message = messageStrings[messageNumber];
            charIndex = in.readInt();
            trailingBlanks = in.readInt();
            for(int j = 0; j < 8; j++)
                readActor(actors[j], in);

            actors[4].kind = in.readByte();
            for(int k = 0; k < 7; k++)
                readActor(doors[k], in);

            for(int l = 0; l < 8; l++)
                readActor(objects[l], in);

            in.close();
        }
        catch(RecordStoreNotFoundException ignored) { }
        catch(Exception ignored) { }
        finally
        {
            if (store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception ignored)
                {

                }
        }
    }

    private static Image loadImage(String path)
    {
        Image image = null;
        System.gc();
        try
        {
            image = Image.createImage(path);
        }
        catch(IOException ignored) { }
        return image;
    }

    private static void readActor(ActorState actor, DataInputStream stream)
    {
        try
        {
            actor.direction = stream.readInt();
            actor.x = stream.readInt();
            actor.y = stream.readInt();
            actor.height = stream.readInt();
            actor.counter = stream.readInt();
            actor.frame = stream.readInt();
            actor.descending = stream.readBoolean();
            actor.onSlope = stream.readBoolean();
            actor.acrossSlope = stream.readBoolean();
            actor.mirrored = stream.readBoolean();
            actor.offsetX = stream.readInt();
            actor.offsetY = stream.readInt();
            actor.occupancyBits = stream.readInt();
            actor.canTakeHeld = stream.readBoolean();
            actor.heldObjects = stream.readInt();
            actor.wantedObjects = stream.readInt();
            actor.grabTimer = stream.readInt();
            actor.openableDoors = stream.readInt();
            actor.frameWidth = stream.readInt();
            actor.passableDoors = stream.readInt();
            actor.targetPlace = stream.readInt();
            actor.reachedPlace = stream.readInt();
            actor.present = stream.readBoolean();
            actor.eventFlags = stream.readInt();
            actor.grabLocked = stream.readBoolean();
            actor.carried = stream.readBoolean();
            actor.carrierIndex = stream.readByte();
            actor.maskBit = stream.readInt();
            actor.open = stream.readBoolean();
            actor.reversed = stream.readBoolean();
            actor.heldOpen = stream.readBoolean();
            actor.changed = stream.readBoolean();
        }
        catch(Exception ignored) { }
    }

    private static void loadSettings()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("Settings", false);
            byte data[] = store.getRecord(1);
            for(int j = 0; j < 7; j++)
                settingsBytes[j] = data[j];

        }
        catch(RecordStoreNotFoundException ignored) { }
        catch(Exception ignored) { }
        finally
        {
            if (store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception ignored) { }
        }
    }

    private String[] loadLines(String path)
    {
        int ch = 0;
        StringBuffer line;
        try
        {
            InputStream in = getClass().getResourceAsStream(path);
            int count = 0;
            while((ch = in.read()) != -1) 
                if(ch == 10)
                    count++;
            in.close();
            line = new StringBuffer();
            String lines[] = new String[count];
            InputStream in2 = getClass().getResourceAsStream(path);
            count = 0;
            while((ch = in2.read()) != -1)
            {
                if(ch == 10)
                {
                    lines[count] = line.toString();
                    line = new StringBuffer();
                    count++;
                } else
                if(ch != 13)
                    line.append((char)ch);
            }
            return lines;
        }
        catch(IOException _ex)
        {
            return null;
        }
    }

    private void setOccupancy(int value)
    {
        if(isInGrid())
        {
            int cell = cellY * 24 + cellX;
            tileData[cell] = (byte)(tileData[cell] & 0xf | value);
            if(!currentActor.onSlope)
            {
                tileData[cell - 1] = (byte)(tileData[cell - 1] & 0xf | value);
                tileData[cell - 24] = (byte)(tileData[cell - 24] & 0xf | value);
                tileData[(cell - 24) - 1] = (byte)(tileData[cell -24 -1] & 0xf | value);
            }
        }
    }

    private void fillTiles(int height)
    {
        if(isInGrid())
        {
            for(int j = 0; j < 3; j++)
            {
                tileData[cellY * 24 + cellX] = (byte)height;
                cellX += doorTable[currentActor.direction * 12 + 10];
                cellY += doorTable[currentActor.direction * 12 + 11];
            }
        }
    }

    private void updateMenu()
    {
        GameCanvas.frameDelay = 16;
        soundManager.stop();
        graphics.setClip(0, 0, 176, 208);
        currentFontImage = blackFontImage;
        if(upPressed)
        {
            upPressed = false;
            menuIndex--;
        }
        if(downPressed)
        {
            downPressed = false;
            menuIndex++;
        }
        if(menuIndex >= activeLabels.length)
            menuIndex = 0;
        if(menuIndex < 0)
            menuIndex = activeLabels.length - 1;
        switch(menuState)
        {
        case 0:
            activeLabels=menuOptions;
            if(firePressed)
            {
                firePressed=false;
                viewRoomY=-1;
                viewRoomX=-1;
                switch(menuIndex)
                {
                default:
                    break;

                case 0:
                    menuOpen=false;
                    currentFontImage=fontImage;
                    return;

                case 1:
                    menuState++;
                    // fall through: the save screen also lists the slots

                case 2:
                    loadSettings();
                    buildLabels();
                    activeLabels=slotLabels;
                    if(menuState==0)
                        menuState=2;
                    menuIndex=0;
                    return;

                case 3:
                    GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                    break;

                case 4:
                    menuState=3;
                    menuIndex=0;
                    break;

                case 5:
                    menuOpen=false;
                    currentFontImage=fontImage;
                    needsReset=true;
                    return;

                case 6:
                    GameCanvas.quitRequested = true;
                    break;
                }
            }
            drawMenu(100, 20 + 10 * menuOptions.length);
            break;

        case 1:
            drawMenu(120, 100);
            if(cancelPressed)
            {
                menuIndex = 1;
                menuState = 0;
            }
            if(firePressed)
            {
                saveSlot = menuIndex;
                settingsBytes[menuIndex] = saveGame() ? (byte)(stage << 4 | phase) : 0;
                saveSettings();
                menuIndex = 1;
                menuState = 0;
            }
            break;

        case 2:
            drawMenu(120, 100);
            if(cancelPressed)
            {
                menuIndex = 2;
                menuState = 0;
            }
            if(firePressed)
                if(settingsBytes[menuIndex] != 0)
                {
                    saveSlot = menuIndex;
                    needsReset = true;
                    pendingLoad = true;
                    menuIndex = 0;
                    menuState = 0;
                    menuOpen = false;
                    currentFontImage = fontImage;
                    break;
                } else
                {
                    menuIndex = 2;
                    menuState = 0;
                    break;
                }
            break;

        case 3:
            graphics.drawImage(pergamino2, 88, 80, Graphics.HCENTER | Graphics.VCENTER);
            if(menuIndex == 3)
                menuIndex = 2;
            if(menuIndex > 3)
                menuIndex = 0;
            drawText(messageStrings[97 + menuIndex], 20, 16, graphics);
            if(cancelPressed || firePressed)
            {
                menuIndex = 4;
                menuState = 0;
            }
            break;

        default:
            break;
        }
        firePressed = false;
    }

    private void drawSprites()
    {
        dirtyCount = 0;
        orderCount = 0;
        for(int i = 25; i >= 0; i--)
            if(sprites[i].visible)
            {
                spriteOrder[orderCount] = i;
                orderCount++;
                if(sprites[i].dirty)
                    dirtyCount++;
            }

        if(dirtyCount == 0)
            return;
        scrollX = 32 - 2 * sprites[cameraActor.index].screenX;
        if(scrollX > 0)
            scrollX = 0;
        if(scrollX < -80)
            scrollX = -80;

        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(bgImage, scrollX, 0, 0);

        // sort the draw order by depth
        int i = 1;
        int swapped;
        do
        {
            swapped = 0;
            for(int j = orderCount - 1; j >= i; j--)
                if(sprites[spriteOrder[j - 1]].depth > sprites[spriteOrder[j]].depth)
                {
                    int k = spriteOrder[j - 1];
                    spriteOrder[j - 1] = spriteOrder[j];
                    spriteOrder[j] = k;
                    swapped = 1;
                }
            i++;
        } while(swapped != 0 || i < 26);

        for(int l = 0; l < orderCount; l++)
        {
            currentSprite = sprites[spriteOrder[l]];
            if(currentSprite.erase)
            {
                currentSprite.erase = false;
                currentSprite.visible = false;
            } else
            {
                updateBounds();

                redrawX = ((currentSprite.alignedX * 4) / 16) - 2;
                redrawY = (currentSprite.alignedY / 8) - 5;

                int spriteX = currentSprite.gridX + 1;
                int spriteY = currentSprite.gridY + 1;
                drawSprite(spriteOrder[l]);
                markCells(
                            currentSprite, 
                            spriteX, 
                            spriteY, 
                            0xFD, 0xFD, 
                            true);

                sprites[spriteOrder[l]].dirty = false;
            }
        }

    }

    private void faceTarget(int dir)
    {
        int turnIndex;
        if((turnIndex = currentActor.direction - dir) < 0)
            if((turnIndex = -turnIndex ^ 2) == 0)
                turnIndex = 2;
        shiftBits(turnCodes[(turnIndex << 1) + 0], turnCodes[(turnIndex << 1) + 1]);
    }
}
