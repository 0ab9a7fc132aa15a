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
    static String[] labels;
    static byte[] spriteRects = new byte[104];
    static boolean key6Pressed;
    static boolean key7Pressed;
    static boolean skipPressed;
    static boolean actionPressed;
    static boolean starPressed;
    static boolean rightPressed;
    static boolean firePressed;
    static boolean leftPressed;
    static boolean confirmPressed;
    static boolean cancelPressed;
    static int screenX;
    static int screenY;
    static int depth;
    static int barLength;
    static int pathStep;
    static short[] trackQuad;
    int currentFloor;
    static int dropHeight;
    static int barLength3;
    static int nextX;
    static int nextY;
    boolean done;
    private Image bgImage;
    private Graphics bgGraphics;
    int eventFlags;
    static byte[] tileData;
    static byte[] surroundings;
    static int redrawX;
    static int redrawY;
    static byte[] mapData;
    byte[] frameData;
    private Image backImage;
    private Image footerImage;
    byte[] scratch;
    byte[] historyBuffer;
    static byte[] moveTable;
    int blinkPhase;
    static boolean mapLoaded;
    static int currentCode;
    static boolean pendingLoad;
    static Graphics graphics;
    static int glyphOffset;
    static byte[] glyphTable;
    int deathTimer;
    int idleCounter;
    static int promptCounter;
    int delayTimer2;
    static int colorValue;
    static int barColor;
    static int barColorXor;
    static final int[] moveCodes;
    static int scriptPos;
    static final int[] turnCodes;
    static int actor3Timer;
    static int playerFlags;
    static int actor2Counter;
    static int actor6Counter;
    static int actor4Counter;
    private Image menuImage;
    static byte[] charValues;
    static byte[] scriptCode;
    static byte[] objectMap;
    static byte[] tileCodes;
    static int barWidth;
    int tileIndex;
    int objectIndex;
    static byte[] offsets;
    static byte[] directionTable;
    int stage;
    static boolean barActive;
    static int waitCounter;
    static int slopeDir;
    static final byte[] poseOffsets;
    static int barPhase;
    static int deltaX;
    static int deltaY;
    static int distance;
    static byte[] hitBoxes;
    static boolean sceneReady;
    static byte[] gridBytes;
    int phaseTimer;
    int trailingBlanks;
    boolean hasPending;
    static boolean visitorActive;
    static boolean extraActorActive;
    static byte[] charMask;
    private Graphics headerGraphics;
    boolean focusLocked;
    private Image currentImage;
    String message;
    static int messageNumber;
    boolean messageShown;
    static String[] messageStrings;
    static byte[] chunkData;
    public final SoundManager soundManager;
    public final GameCanvas gameCanvas;
    static boolean frameStepped;
    static Image[] spriteImages;
    static int positionCheck;
    static boolean alertFlag;
    static byte[] collisionMap;
    static byte[] maskIndex;
    boolean dirtyFlag;
    static boolean pendingFlag;
    boolean needsRedraw;
    static boolean needsReset;
    static int barTimer;
    static int riseStep;
    static byte[] dirArray;
    static final byte[][] savedTables;
    boolean completed;
    static int barLength2;
    boolean pendingObject;
    static int queueCapacity;
    static int[] spriteOrder;
    static int actorsNotInPlace;
    static int actor2Dying;
    private Image marcador;
    int statusIcon;
    static boolean active;
    static String[] activeLabels;
    private Graphics footerGraphics;
    static int baseIndex;
    static int originX;
    static int originY;
    int phase;
    static byte[] time3Actors;
    static byte[] time1Actors;
    static byte[] time5Actors;
    static boolean confirmed;
    static int idleTicks;
    static int pathLength;
    static final byte[] phaseNames;
    static int phaseFrame;
    private Image altImage;
    static int pathDirection;
    static int pendingMessage;
    int actionCode;
    int blockState;
    static int visibleCount;
    static int orderCount;
    static int phaseDelay;
    int commandValue;
    int riddleIndex;
    static final byte[] digitTable;
    static ActorState[] actorTypes;
    int scoreBar;
    static short[] tileOffsets;
    static int scrollX;
    static int actor1Timer;
    int lastPhase;
    static int menuIndex;
    static int baseDir;
    int focusActor;
    int rotation;
    static int waitTime;
    static int turn;
    static final byte[] dirTable;
    static int scriptIndex2;
    static int seedColor;
    static int[] slotIds;
    boolean highlightDisabled;
    static Image pergamino2;
    static Image scriptImage;
    boolean hintPending;
    static int scriptState;
    ActorState player;
    ActorState mainActor;
    static ActorState[] actors;
    static short[] pathData;
    static final byte[] tileLookup;
    static ActorState scratchActor;
    static byte[] deltaTable;
    static int cursor;
    static int pieceCount;
    static int writePos;
    static int startIndex;
    static int barX;
    static int exitX;
    static int dropX;
    static int goalCellX;
    static int searchDepth;
    int viewCenterX;
    static int cellX;
    static int penY;
    static int foundY;
    static int barY;
    static int goalCellY;
    static int dropY;
    int viewCenterY;
    static int cellY;
    static byte[] actor3Data;
    static byte[] actor1Data = new byte[12];
    static byte[] actor4Data;
    static byte[] actor7Data;
    static byte[] actor6Data;
    static byte[] actor2Data;
    static byte[] actor5Data;
    static boolean promptSound;
    static ActorState[] doors;
    static int charIndex;
    static int cursorPos;
    static byte barFlip;
    boolean blocked;
    boolean nightEnding;
    static boolean updating;
    static byte[] settingsBytes;
    static int splashTimer;
    static int saveSlot;
    static Image splashImage2;
    static int splashIndex;
    static boolean showSplash;
    Sprite spriteCursor;
    static Sprite[] sprites;
    private Image spriteImage2;
    private Image spriteImage3;
    static int menuState;
    static byte[] actor1Pattern;
    static byte[] actor0Pattern;
    static byte[] defaultPattern;
    static byte[] dialogData;
    static byte[] scriptBytes;
    static byte[] scriptSource;
    static int commandBase;
    int lightTimer;
    static int cursorTileX;
    static int cursorTileY;
    private Image imageSprite;
    boolean lightInUse;
    static boolean doneFlag;

    static {
        actor3Data = new byte[40];
        actor2Data = new byte[36];
        actor4Data = new byte[24];
        actor7Data = new byte[20];
        actor6Data = new byte[8];
        actor5Data = new byte[16];
        time1Actors = new byte[7];
        chunkData = new byte[7];
        time3Actors = new byte[7];
        time5Actors = new byte[7];
        gridBytes = new byte[49];
        moveTable = new byte[32];
        dirArray = new byte[8];
        digitTable = new byte[21];
        phaseNames = new byte[49];
        poseOffsets = new byte[224];
        actor0Pattern = new byte[24];
        actor1Pattern = new byte[24];
        defaultPattern = new byte[24];
        dirTable = new byte[32];
        offsets = new byte[8];
        hitBoxes = new byte[16];
        deltaTable = new byte[8];
        turnCodes = new int[]{32768, 1, 16384, 3, 27648, 6, 24576, 3};
        moveCodes = new int[]{32768, 2, 8192, 4, 49152, 2, 12288, 4, 32768, 1};
        tileLookup = new byte[240];
        collisionMap = new byte[304];
        maskIndex = new byte[24];
        directionTable = new byte[48];
        messageStrings = new String[0];
        scriptCode = new byte[2318];
        objectMap = new byte[2304];
        tileCodes = new byte[8704];
        scriptSource = new byte[1562];
        dialogData = new byte[2409];
        glyphTable = new byte[5564];
        savedTables = new byte[][]{spriteRects, poseOffsets, actor0Pattern, actor1Pattern, defaultPattern, dirTable,
                offsets, hitBoxes, deltaTable, tileLookup, collisionMap, maskIndex, directionTable, actor1Data,
                actor3Data, actor2Data, actor4Data, actor7Data, actor6Data, actor5Data, time1Actors, chunkData,
                time3Actors, time5Actors, gridBytes, moveTable, dirArray, digitTable, phaseNames, scriptCode,
                objectMap, tileCodes, glyphTable, scriptSource, dialogData};
        actionPressed = false;
        skipPressed = false;
        rightPressed = false;
        leftPressed = false;
        firePressed = false;
        key6Pressed = false;
        key7Pressed = false;
        starPressed = false;
        confirmPressed = false;
        cancelPressed = false;
        graphics = null;
        sceneReady = false;
        doneFlag = false;
        active = false;
        promptSound = true;
        showSplash = true;
        splashIndex = 0;
        settingsBytes = new byte[7];
        baseDir = 0;
        menuState = 0;
        labels = new String[7];
        pergamino2 = null;
        menuOptions = new String[]{"CONTINUAR", "GRABAR", "CARGAR", "SONIDO ", "AYUDA", "REINICIAR", "SALIR"};
        activeLabels = menuOptions;
        confirmed = false;
        pendingLoad = false;
        charValues = new byte[17];
        charMask = new byte[4];
        surroundings = new byte[16];
        slotIds = new int[8];
        spriteImages = new Image[24];
        tileOffsets = new short[]{0, 176, 184};
        queueCapacity = 1024;
        pathData = new short[queueCapacity * 2];
        trackQuad = new short[20];
        spriteOrder = new int[26];
        barActive = false;
        scriptState = -1;
    }

    GameScreen(GameMIDlet midlet, GameCanvas canvas, SoundManager sound) {
        gameCanvas = canvas;
        soundManager = sound;
        initTables();
        bgImage = Image.createImage(256, 160);
        bgGraphics = bgImage.getGraphics();
        backImage = Image.createImage(128, 8);
        headerGraphics = backImage.getGraphics();
        clearStatusBar();
        footerImage = Image.createImage(56, 8);
        footerGraphics = footerImage.getGraphics();
        footerGraphics.setColor(0x804040);
        footerGraphics.setClip(0, 0, 56, 8);
        footerGraphics.fillRect(0, 0, 56, 8);
        altImage = loadImage("/fuente.png");
        seedColor = 0xFFFFFF;

        menuImage = loadTintedImage("/fuente.png");
        currentImage = altImage;
        marcador = loadImage("/marcador.png");
        scriptImage = loadImage("/pergamino.png");
        pergamino2 = loadImage("/pergamino2.png");
        highlightDisabled = true;
        for(int i=0;i<slotIds.length;i++) {
        	slotIds[i] = -1;
        }
        messageStrings = loadLines("/txt");
        tileData = new byte[24 * 24];
        historyBuffer = new byte[2880];
        mapData = new byte[24 * 24];
        frameData = new byte[10];
        scratch = tileData;
        createActorsAndSprites();
        needsReset = true;
        scriptBytes = scriptSource;
        scriptState = 0;
    }

    private void startCompletas() {
        soundManager.play(SoundManager.BELLS_SFX, 1);
        startWipeAndRedraw();
        statusIcon = 223;
    }

    private void startNoche() {
        if (stage == 5) {
            placeObject(actorTypes[2], 27, 35, 24);
            placeObject(actorTypes[4], 137, 62, 8);
            return;
        }
        if (stage == 6) {
            placeObject(actorTypes[5], 53, 53, 19);
            placeActor(actors[6], 18, 101, 24, 3);
            extraActorActive = true;
        }
    }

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

    private void startPrima() {
        soundManager.play(SoundManager.CHURCH_BELL_SFX, 1);
        startWipeAndRedraw();
        sceneReady = true;
        statusIcon = 239;
        doors[5].direction = 2;
        doors[5].reversed = true;
        doors[5].enabled = true;
        doors[5].open = true;
        doors[6].direction = 2;
        doors[6].reversed = false;
        doors[6].enabled = true;
        doors[6].open = true;
        if (stage >= 3) {
            removeLamp();
            if (pendingObject) {
                pendingObject = false;
                placeObject(actorTypes[7], 90, 42, 4);
            }
        }
        if (stage == 2) {
            actors[0].flags &= 0xdf;
            actors[4].flags &= 0xdf;
            placeObject(actorTypes[2], 0, 0, 0);
            drawInventory(actors[0].flags, 255);
        }
        if (stage == 3) {
            actors[6].flags = 128;
            placeObject(actorTypes[0], 99, 93, 6);
            actors[6].commandIndex = 0;
            actors[6].commandCount = 0;
            actors[6].commands[0] = 16;
            placeActor(actors[6], 200, 36, 0, 0);
            extraActorActive = true;
            actors[3].flags = 0;
            if ((actors[0].flags & 0x10) == 0) {
                placeObject(actorTypes[3], 24, 100, 24);
                hintPending = true;
            }
        }
        if (stage == 5 && (actors[0].flags & 8) == 0) {
            placeObject(actorTypes[4], 0, 0, 0);
        }
    }

    private void startSexta() {
        soundManager.play(SoundManager.CHURCH_BELL_SFX, 1);
        if (stage == 4) {
            visitorActive = true;
            placeActor(actors[7], 136, 136, 2, 0);
            actors[7].timer = 16;
        }
    }

    private void startTercia() {
        soundManager.play(SoundManager.BELLS_SFX, 1);
        startWipeAndRedraw();
    }

    private void startVisperas() {
        soundManager.play(SoundManager.CHURCH_BELL_SFX, 1);
    }

    private void updateCompanion() {
        updating = true;
        planActor1();
        commandValue = this.player.commands[0] + commandBase;
        applyMask(this.player.attributes);
        stepActor();
        if (this.player.aiState != -1) {
            planRoute();
            return;
        }
        if (blockState >= 2) {
            return;
        }
        if (!this.player.active) {
            if (!dirtyFlag) {
                idleTicks++;
                if (idleTicks >= 10) {
                    idleTicks = 0;
                    this.player.commandCount = 0;
                    this.player.commandIndex = 0;
                    this.player.commands[0] = 0x10;
                }
            }
            return;
        }
        ActorState lead = actors[0];
        if (isInGrid()) {
            if (actionPressed) {
                waitCounter = 0;
                this.player = lead;
                checkCollision();
                this.player = actors[1];
                if (((surroundings[1] | surroundings[2] | surroundings[5] | surroundings[6]) & 32) != 0) {
                    makeWayForLeader();
                    return;
                }
            }
            if (skipPressed) {
                stepAsideForLeader();
                return;
            }
            setOccupancy(0);
            this.player = lead;
            setOccupancy(0);
            this.player = actors[1];
            checkBounds(this.player.x, this.player.y);
            int savedX = cellX;
            int savedY = cellY;
            checkBounds(lead.x, lead.y);
            goalCellX = cellX;
            goalCellY = cellY;
            byte[] savedMap = mapData;
            mapData = tileData;
            boolean reachable = moveTo(savedX, savedY);
            maskTileData();
            mapData = savedMap;
            setOccupancy(actors[1].state);
            this.player = actors[0];
            setOccupancy(lead.state);
            this.player = actors[1];
            if (!reachable) return;
            // the follower keeps a distance of three or four steps from the leader
            int needed = 4;
            if (!this.player.walking) {
                needed--;
                if (this.player.x != lead.x && this.player.y != lead.y)
                    needed++;
            }
            if (pathLength >= needed) {
                recordStep(waitTime);
                updateCompanion();
            }
            return;
        }
        pathStep = 0;
        pathDirection = 1;
        if (tryMove(lead) == -1) {
            updateCompanion();
        }
        tileData = scratch;
        ActorState savedPlayer = this.player;
        this.player = mainActor;
        computeBounds();
        this.player = savedPlayer;
    }

    private void updateLeader() {
        if (player.counter == 0) {
            if (blockState != 0)
                return;
            if (leftPressed) {
                rotateActor(1);
                leftPressed = false;
            } else if (rightPressed) {
                rotateActor(-1);
                rightPressed = false;
            } else if (actionPressed) {
                scanAhead();
                updateClimb();
            }
        } else if (player.counter != 1) {
            player.counter = player.counter - 1;
            if (player.counter == 0x13 && riseStep == 2) {
                player.x = player.x - 1;
                updateSprite();
            } else if (player.counter != 1) {
                sprites[0].screenY += riseStep;
                sprites[0].dirty = true;
                dirtyFlag = true;
            } else
                sprites[0].visible = false;
        }
    }

    private void openMirror() {
        objectMap[objectIndex] = -1;
        tileCodes[tileIndex] = 81;
    }

    // Opens or closes the current door; the turn is undone when something blocks it.
    private boolean setDoorOpen(boolean on) {
        if (on) {
            if (player.open) return true;
        } else if (!player.open) return true;
        player.open = on;
        player.changed = true;
        fillTiles(player.height);
        int step = on ? 1 : -1;
        player.direction = player.reversed ? (player.direction - step) & 3 : (player.direction + step) & 3;
        if (isInGrid()) {
            cellX += 2 * directionTable[player.direction * 12 + 10];
            cellY += 2 * directionTable[player.direction * 12 + 11];
            if ((tileData[cellY * 24 + cellX] & 0xF0) == 0) {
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
            player.open = !on;
            player.changed = false;
            player.direction = player.reversed ? (player.direction + step) & 3 : (player.direction - step) & 3;
            fillTiles(player.height);
        }
        return true;
    }

    private void setFrame(byte slot, int spriteDepth) {
        spriteCursor.visible = true;
        spriteCursor.dirty = true;
        spriteCursor.depth = spriteDepth;
        if (((relativeDir(player.direction) >> 1 & 1) ^ (player.mirrored ? 1 : 0)) == 1)
            player.mirrored = !player.mirrored;
        byte offset = (byte) (slot * 3);
        spriteCursor.frame = player.frames[offset + 0];
        spriteCursor.width = player.frames[offset + 1];
        spriteCursor.height = player.frames[offset + 2];
        spriteCursor.mirrored = player.mirrored;
        dirtyFlag = true;
    }

    private void updateFocusAndEvents() {
        if (!focusLocked) {
            if (actors[4].aiState == -3 && actors[4].x < 80 && actors[4].ready
                    || actors[4].aiState == -2) {
                focusActor = 4;
                return;
            }
            if (actors[7].aiState == -2) {
                focusActor = 7;
                return;
            }
            if (phase == 3 && actors[3].step >= 2
                    || actors[3].counter == 0x15
                    || alertFlag
                    || actors[3].counter == 0xB) {
                focusActor = 3;
                return;
            }
            if (actors[2].aiState == -2
                    || (phase == 5 && actors[2].counter < 6)) {
                focusActor = 2;
                return;
            }
            if (actors[5].aiState == -1) {
                focusActor = 5;
                return;
            }
        }
        focusActor = 0;
        eventFlags |= (actors[0].flags & 76) | (actors[1].flags & 2);
        if ((actors[0].flags & 16) == 16) {
            if (stage == 3 && phase == 0)
                eventFlags |= 0x1000;
            if ((actors[0].flags & 32) == 32)
                eventFlags |= 0x100;
            if (actionCode == 13 && blockState == 0)
                eventFlags |= 0x2000;
        }
        if (phase == 0 && actors[0].x < 96)
            eventFlags |= 1;
        if (actors[0].height >= 0x16) {
            if ((actors[0].flags & 32) == 32)
                eventFlags |= 0x80;
            if ((actors[1].flags & 1) == 1)
                eventFlags |= 0x20;
            eventFlags |= 16;
        }
        if (actionCode == 0x72)
            eventFlags |= 0x200;
    }

    // Projects the current actor onto the screen; returns its depth, or -1 when it is not visible.
    private int projectToScreen() {
        int relX = player.x - (viewCenterX - 12);
        int relY = player.y - (viewCenterY - 12);

        int rowDelta = player.height - currentFloor;

        if (relX < 0 || relX >= 40)
            return -1;
        if (relY < 0 || relY >= 40)
            return -1;
        if (rowOf(player.height) != currentFloor)
            return -1;

        int swap;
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

        spriteCursor.gridX = relX;
        spriteCursor.gridY = relY;

        screenY = relX + relY - rowDelta;

        if (screenY < 0)
            return -1;
        screenY -= 6;
        if (screenY < 8)
            return -1;
        if (screenY >= 58)
            return -1;

        screenY = screenY + 1 << 2;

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

    private void updateEffects() {
        sprites[25].visible = false;
        if (highlightDisabled)
            return;
        if (!sprites[1].visible) {
            for (int i = 0; i < 26;i++) {
                if (sprites[i].visible) {
                    sprites[i].dirty = false;
                }
            }
            return;
        }
        placeLightSpot(1);
    }

    private void placeObjectSprites() {
        for (int i = 0; i < 8; i++) {
            player = actorTypes[i];
            spriteCursor = sprites[15 + i];
            if (projectToScreen() != -1)
                placeObjectSprite();
            else
                spriteCursor.visible = false;
        }
    }

    private void placeActorSprites() {
        for (int i = 0; i < 8; i++) {
            player = actors[i];
            spriteCursor = sprites[i];
            if (projectToScreen() != -1)
                placeActorSprite();
            else
                spriteCursor.visible = false;
            setOccupancy(player.state);
        }
    }

    private void positionActorSprite() {
        int pose = 0;

        if (player.walking) {
            pose += 2;
            if (!player.altPose) {
                pose += 2;
                if ((player.frame & 1) == 1) {
                    pose++;
                    if (player.extraStep)
                        pose++;
                }
            } else
                pose = 2 + (player.frame & 1);
        } else
            pose = 0 + (player.frame & 1);

        int dir = relativeDir(player.direction);

        spriteCursor.screenX = screenX + player.offsetX
                + poseOffsets[rotation * 14 * 4 + dir * 14 + (pose << 1)];
        spriteCursor.screenY = screenY + player.offsetY
                + poseOffsets[rotation * 14 * 4 + dir * 14 + (pose << 1) + 1];
    }

    private void placeDoorSprites() {
        for (int i = 0; i < 7; i++) {
            player = doors[i];
            spriteCursor = sprites[8 + i];
            if (projectToScreen() != -1)
                placeDoor();
            else
                spriteCursor.visible = false;
        }
    }

    // Letters from 'p' on are stored masked with the key byte.
    private static int adjustCounter(int code, int delta) {
        if (code >= 112) {
            code ^= charMask[3];
        }
        int index = code - 97;
        charValues[index] = (byte) (charValues[index] + delta);
        return charValues[index];
    }

    private void updateSprite() {
        if (projectToScreen() != -1) {
            positionActorSprite();
            setFrame(encodeFacing(), depth);
        } else if (spriteCursor.visible) {
            spriteCursor.erase = true;
            spriteCursor.dirty = true;
            spriteCursor.depth = 0;
        }
        dirtyFlag = true;
    }

    private void addTileLayer(int tile, int cell) {
        int pos = cell * 9;
        int newDepthX = charValues[15] & 0xFF;
        int newDepthY = charValues[16] & 0xFF;

        for (int pass = 1; pass < 3; pass++) {
            int depthX = historyBuffer[pos + 3] & 0xFF;
            int depthY = historyBuffer[pos + 4] & 0xFF;
            int layerTile = historyBuffer[pos + 5] & 0xFF;
            if (newDepthX < depthX && newDepthY < depthY) {
                depthX = newDepthX;
                depthY = newDepthY;
            }
            historyBuffer[pos + 0] = (byte) depthX;
            historyBuffer[pos + 1] = (byte) depthY;
            historyBuffer[pos + 2] = (byte) layerTile;
            pos += 3;
        }
        pos -= 3;
        historyBuffer[pos + 3] = (byte) newDepthX;
        historyBuffer[pos + 4] = (byte) newDepthY;
        historyBuffer[pos + 5] = (byte) tile;
    }

    private void refreshAll() {
        tickPhaseTimer();
        tickLightTimer();
        checkNightEnding();
    }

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

    private void updateBounds() {
        spriteCursor.alignedX = spriteCursor.screenX & 0xFC;
        spriteCursor.alignedY = spriteCursor.screenY & 0xF8;
        int offX = spriteCursor.screenX & 3;
        int offY = spriteCursor.screenY & 7;
        spriteCursor.alignedWidth = spriteCursor.width + offX + 3 & 0xFC;
        spriteCursor.alignedHeight = spriteCursor.height + offY + 7 & 0xF8;
    }

    private int relativeDir(int dir) {
        return dir - rotation & 3;
    }

    private void advanceFrame() {
        player.frame = player.frame + 1 & 3;
        updateSprite();
    }

    private void stepSprite() {
        if ((player.frame & 1) == 1) {
            advanceFrame();
            return;
        }
        if (player == actors[0]) {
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
        phaseFrame = 7 * phase;
        phaseDelay = 9;
        phaseTimer = gridBytes[(stage - 1) * 7 + phase] * 256;
    }

    private void updateMovement() {
        player.extraStep = false;
        int cmd;

        if (!player.walking) {
            if (waitCounter == 1) {
                cmd = 1; player.height++; player.walking = true;
            } else if (waitCounter == -1) {
                cmd = 3; player.height--; player.walking = true; player.extraStep = true;
            } else {
                cmd = 4;
                moveActorBy(nextX, nextY);
            }

            if (player.walking) {
                moveActorBy(nextX, nextY);
                if (isTurnPhase()) {
                    moveActorBy(nextX, nextY);
                }
            }
        } else {
            cmd = 0;
            if (player.altPose) {
                moveActorBy(nextX, nextY);
            } else {
                if (waitCounter == 1) {
                    player.height++;
                } else {
                    cmd = 2; player.height--; player.extraStep = true;
                }

                if (waitCounter == slopeDir) {
                    cmd++; player.walking = false;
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

    private void stepAsideForLeader() {
        setOccupancy(0);
        int dirRow = actors[0].direction + 1;
        if (dirRow == 3) dirRow = 7;
        stepAside(dirRow);
    }

    private void checkPhase() {
        if (player.counter == 16) {
            chooseIdlePlace();
            return;
        }
        if (phase == 2) {
            updateRoute();
        }
    }

    private int tryMove(ActorState goal) {
        ActorState mover = player;
        if ((playerFlags & 1) != 0) return -2;
        if (frameStepped) return -2;

        int curRow = rowOf(mover.height);
        int floor = floorIndex(curRow);
        int dstRow = rowOf(goal.height);

        if (curRow != dstRow) {
            int stairBit = (curRow < dstRow) ? 0x10 : 0x20;

            if ((collisionMap[tileOffsets[floor] + (mover.y & 0xf0) | mover.x >> 4 & 0xf] & stairBit) == 0) {
                goalCellX = mover.x >> 4;
                goalCellY = mover.y >> 4;
                boolean found = searchFloorMap(floor, stairBit);
                maskCollisionMap();
                if (!found) return 0;
                goalCellX = exitX;
                goalCellY = foundY;
                return routeToRoomEdge(mover, floor);
            }

            buildSearchGrid();
            int gateTile = (curRow < dstRow) ? 13 : 1;
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 24; x++) {
                    if (tileData[y * 24 + x] == gateTile) {
                        tileData[y * 24 + x] |= 64;
                    }
                }
            }
            pathDirection = pathStep + 1;
            return routeToMarkedCells(0, 0);
        }

        // Misma planta
        boolean sameBlock = (((goal.x ^ mover.x) & 0xf0) == 0) && (((goal.y ^ mover.y) & 0xf0) == 0);

        if (sameBlock) {
            if ((((goal.x ^ mover.x) & 0x0f) == 0) && (((goal.y ^ mover.y) & 0x0f) == 0)) {
                if (mover.direction != goal.direction) {
                    resetMotion();
                    faceTarget(goal.direction);
                    shiftBits(0x1000, 12);
                    resetMotion();
                }
                return -3;
            }

            buildSearchGrid();
            checkBounds(goal.x, goal.y);
            return routeToFreeCell(cellX, cellY);
        }

        goalCellX = goal.x >> 4;
        goalCellY = goal.y >> 4;
        return routeToRoomEdge(mover, floor);
    }

    private boolean moveTo(int tx, int ty) {
        tileData[ty * 24 + tx] |= 0x40;
        boolean found = searchPath();
        exitX = tx;
        foundY = ty;
        return found;
    }

    // Búsqueda en anchura sobre la rejilla de 24x24 partiendo de (goalCellX, goalCellY)
    private boolean searchPath() {
        for (int r = 0; r < 24; r++) {
            tileData[r * 24 + 0] |= 0x80;
            tileData[r * 24 + 23] |= 0x80;
            tileData[0 + r] |= 0x80;
            tileData[24 * 23 + r] |= 0x80;
        }

        pathLength = 1;
        pieceCount = 0;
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

            if (barX == -1 && penY == -1) {
                if (startIndex == pieceCount) return false;
                pushWord(-1); pushWord(-1);
                pathLength++;
                continue;
            }

            height = tileData[penY * 24 + barX] & 0x0f;

            if (tryMarkCellAt(barX + 1, penY, height)) { exitX = barX + 1; foundY = penY; waitTime = 2; return true; }
            if (tryMarkCellAt(barX, penY - 1, height)) { exitX = barX; foundY = penY - 1; waitTime = 3; return true; }
            if (tryMarkCellAt(barX - 1, penY, height)) { exitX = barX - 1; foundY = penY; waitTime = 0; return true; }
            if (tryMarkCellAt(barX, penY + 1, height)) { exitX = barX; foundY = penY + 1; waitTime = 1; return true; }
        }
    }

    private boolean markCellIfFree(int x, int y) {
        int height = tileData[y * 24 + x] & 0x0f;
        if (height >= 14) return false;
        if (!isFreeCell(x, y, height)) return false;
        tileData[y * 24 + x] &= 0x7f;
        tileData[y * 24 + x] |= 0x40;
        boolean found = searchPath();
        exitX = x;
        foundY = y;
        return found;
    }

    // Búsqueda en anchura sobre el mapa de colisión de la planta indicada
    private boolean searchFloorMap(int floor, int goalBit) {
        pieceCount = 0;
        pushWord(goalCellX);
        pushWord(goalCellY);
        collisionMap[tileOffsets[floor] + (goalCellY << 4) | goalCellX] |= 0x80;
        pushWord(-1);
        pushWord(-1);
        startIndex = 0;

        for (;;) {
            barX = pathData[startIndex++];
            penY     = pathData[startIndex++];

            if (barX == -1 && penY == -1) {
                if (startIndex == pieceCount) return false;
                pushWord(-1); pushWord(-1);
                continue;
            }

            if (visitFloorCell(barX + 1, penY, floor, goalBit, 0x04)) { exitX = barX + 1; foundY = penY; waitTime = 2; return true; }
            if (visitFloorCell(barX, penY - 1, floor, goalBit, 0x08)) { exitX = barX; foundY = penY - 1; waitTime = 3; return true; }
            if (visitFloorCell(barX - 1, penY, floor, goalBit, 0x01)) { exitX = barX - 1; foundY = penY; waitTime = 0; return true; }
            if (visitFloorCell(barX, penY + 1, floor, goalBit, 0x02)) { exitX = barX; foundY = penY + 1; waitTime = 1; return true; }
        }
    }

    private boolean findFloorRoute(int x, int y, int floor) {
        collisionMap[tileOffsets[floor] + (y << 4) | x] |= 0x40;
        return searchFloorMap(floor, 0x40);
    }

    private byte encodeFacing() {
        int code = ((relativeDir(player.direction) + 1) & 2) << 1;
        return (byte)(code | player.frame);
    }

    private void computeBounds() {
        originX = (player.x & 0xf0) - 4;
        originY = (player.y & 0xf0) - 4;
        baseIndex = rowOf(player.height);
    }

    private int computePercentSolved() {
        if (!completed) {
            int percent = 7 * (stage - 1) + phase;
            for (int i = 0; i < 16; i++) {
                if ((eventFlags & 1 << i) != 0) percent += 4;
            }
            if (percent < 5) percent = 0;
            return percent;
        }
        scriptBytes = dialogData;
        scriptState = 0;
        return 100;
    }

    // =====================================================================
    // Checksum CRC32
    // =====================================================================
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
        pushWord(charMask[0]);
        pushWord(charMask[1]);
        pushWord(charMask[2]);
        pushWord(charMask[3]);
        pushWord(charValues[12]);
        pushWord(charValues[13]);
        pushWord(charValues[14]);
        pushWord(charValues[15]);
        pushWord(charValues[16]);
        int blockAddr = readShortAt(scriptPos);
        scriptPos += 2;
        pushWord(scriptPos);
        int paramsAddr = readShortAt(blockAddr);
        scriptPos = blockAddr + 2;
        loadFrame(paramsAddr, loadParams, charValues[14] & 0xff);
        // Restaurar
        scriptPos = popWord();
        charValues[16] = (byte)popWord();
        charValues[15] = (byte)popWord();
        charValues[14] = (byte)popWord();
        charValues[13] = (byte)popWord();
        charValues[12] = (byte)popWord();
        charMask[3] = (byte)popWord();
        charMask[2] = (byte)popWord();
        charMask[1] = (byte)popWord();
        charMask[0] = (byte)popWord();
        cursorTileY = popWord();
        cursorTileX = popWord();
    }

    private void updateTint() {
        int tint;
        if (phase > 0 && phase < 4) tint = 0;
        else if (phase != 4 && phase != 5) tint = 8413248;
        else tint = 1056800;
        if (currentFloor == 11) tint += 2101264;
        if (!highlightDisabled) tint = 2097200;
        if (seedColor == tint) return;
        seedColor = tint;
        int slot = 0;
        boolean found = false;
        while (slot < slotIds.length) {
            if (slotIds[slot] == tint) { found = true; break; }
            if (slotIds[slot] == -1) break;
            slot++;
        }
        if (!found) {
            loadTintedSheets(slot);
        }
        imageSprite  = spriteImages[slot * 3];
        spriteImage2 = spriteImages[slot * 3 + 1];
        spriteImage3 = spriteImages[slot * 3 + 2];
        needsRedraw = sceneReady = true;
    }

    private boolean isTurnPhase() {
        return player.direction == 1 || player.direction == 2;
    }

    private void initTables() {
        byte[] data = loadResourceBytes("/datos");
        int idx = 0;
        for (int r = 0; r < savedTables.length; r++) {
            int len = ((data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8));
            idx += 2;
            System.arraycopy(data, idx, savedTables[r], 0, len);
            idx += len;
        }
    }

    private void restoreState() {
        player.direction = frameData[0];
        player.x = frameData[1] & 0xff;
        player.y = frameData[2] & 0xff;
        player.height = frameData[3];
        player.extraStep = (frameData[4] == 1);
        player.walking = (frameData[5] == 1);
        player.altPose = (frameData[6] == 1);
        player.commandIndex = frameData[7];
        player.currentByte = frameData[8];
        player.commandCount = frameData[9];
    }

    private static void clearScreen() {
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
    }

    private static void placeObject(ActorState object, int x, int y, int height) {
        object.carrying = false;
        object.grabLocked = false;
        object.carriedIndex = 0;
        object.x = x;
        object.y = y;
        object.height = height;
        object.direction = 0;
    }

    private static void placeActor(ActorState a, int x, int y, int height, int dir) {
        a.x = x;
        a.y = y;
        a.height = height;
        a.direction = dir;
        a.walking = false;
        a.altPose = false;
        a.extraStep = false;
    }

    private void checkMirrorChoice() {
        if (!hasPending) return;
        int choice = readMirrorChoice();
        if (choice == 0) return;
        eventFlags |= 0x400;
        if (choice == riddleIndex) {
            openMirror();
        } else {
            actors[0].counter = 20;
            focusLocked = true;
            tileCodes[tileIndex - 2] = 107;
            showMessage(0x22);
        }
        viewCenterY = -1;
        viewCenterX = -1;
        hasPending = false;
    }

    private void operateDoor() {
        if (player.enabled) return;
        int doorBit = (statusIcon | 0x10) & player.maskBit;

        for (int j = 0; j < 2; j++) {
            int other = j ^ 1;
            if (((actors[j].range | actors[other].range) & doorBit) == 0) {
                if (isNearDoor(actors[j], 5)) { setDoorOpen(false); return; }
            }
        }

        for (int j3 = 0; j3 < 8; j3++) {
            if ((actors[j3].range & doorBit) != 0) {
                if (isNearDoor(actors[j3], 4)) { setDoorOpen(true); return; }
            }
        }

        setDoorOpen(false);
    }

    private void updateDoors() {
        for (int i = 0; i < 7; i++) {
            player = doors[i];
            spriteCursor = sprites[8 + i];
            player.changed = false;
            operateDoor();

            if (projectToScreen() != -1) {
                placeDoor();
            } else {
                spriteCursor.visible = false;
            }
            spriteCursor.mirrored = player.mirrored;
        }
    }

    private void chooseCameraActor() {
        updateFocusAndEvents();

        boolean busy = false;
        if (((actors[0].flags & 0x40) == 0x40) &&
            (actors[6].counter == 13 || actors[6].counter == 14 || actors[6].counter == 15)) {
            idleCounter = 0x32;
            focusActor = 6;
        } else if (actionPressed || leftPressed || rightPressed || skipPressed) {
            busy = true;
        }

        if (!busy) {
            idleCounter++;
            if (idleCounter < 0x32) return;
            idleCounter = 0x32;
            if (!soundManager.isPlaying()) {
                soundManager.play(SoundManager.ABADIA_MUSIC, 0);
            }
            if (blockState != focusActor) blockState = focusActor;
        } else {
            if (idleCounter >= 0x32 || blockState != 0) {
                soundManager.stop();
            }
            blockState = 0;
            idleCounter = 0;
        }
        mainActor = actors[blockState];
    }

    private void refreshCell() {
        boolean sameView = true;
        if ((mainActor.x & 0xf0) != viewCenterX) {
            sameView = false;
            viewCenterX = mainActor.x & 0xf0;
        }
        if ((mainActor.y & 0xf0) != viewCenterY) {
            sameView = false;
            viewCenterY = mainActor.y & 0xf0;
        }
        if (rowOf(mainActor.height) != currentFloor) {
            sameView = false;
            currentFloor = rowOf(mainActor.height);
        }
        if (sameView) return; // celda sin cambios

        needsRedraw = true;
        highlightDisabled = true;

        if (floorIndex(currentFloor) == 2 && viewCenterX >= 32) {
            if (viewCenterX != 32) highlightDisabled = false;
            else highlightDisabled = viewCenterY == 96;
        }
        sprites[25].visible = false;
        int tableBase = 0;
        if (floorIndex(currentFloor) == 1) tableBase = 0x90;
        else if (floorIndex(currentFloor) == 2) tableBase = 0x98;

        actionCode = tileLookup[tableBase + (viewCenterY - 16) | viewCenterX >> 4 & 0xf];
        player = mainActor;
        buildTileGrid();
        int v = viewCenterX >> 4 & 1;
        rotation = v << 1 | v ^ viewCenterY >> 4 & 1;
        placeDoorSprites();
        placeObjectSprites();
        placeActorSprites();
    }

    private void updateObjects() {
        int oldFlags = actors[0].flags;
        pickUpObjects();
        if (firePressed) {
            player = actors[0];
            dropObject();
        }
        actors[0].range = actors[0].range | ((actors[0].flags & 8) >> 3) | (actors[0].flags & 4);
        actors[1].range = (actors[1].range & 0xef) | ((actors[1].flags & 2) << 3);

        int changed = actors[0].flags ^ oldFlags;
        if ((changed & 0x30) != 0) {
            if ((actors[0].flags & 0x30) == 0x30) {
                showRiddle();
            }
        }
        if (oldFlags != actors[0].flags) drawInventory(actors[0].flags, changed);
        for (int i = 0; i < 8; i++) {
            actorTypes[i].grabLocked = false;
        }
    }

    private void pickUpObjects() {
        for (int i = 0; i < 8; i++) {
            ActorState a = actors[i];
            a.grabTimer--;
            if (a.grabTimer == -1) {
                a.grabTimer++;
                int wanted = (a.timer ^ a.flags) & a.timer;
                int bit = 256;
                for (int k = 0; k < 8; k++) {
                    bit >>= 1;
                    if ((wanted & bit) != 0) {
                        player = actorTypes[k];
                        if (tryGrab(a, bit)) {
                            break;
                        }
                    }
                }
            }
        }
    }

    private int stepScan(boolean found) {
        int result = 0;
        maskTileData();

        if (!found) {
            pathStep++;
            if (pathStep >= pathDirection) return 0;
            int wayX = trackQuad[pathStep * 4 + 1];
            int wayY = trackQuad[pathStep * 4 + 2];
            int wayDir = trackQuad[pathStep * 4 + 0];
            if ((wayX ^ player.x) == 0 && (wayY ^ player.y) == 0) {
                if (player.direction != wayDir) {
                    resetMotion();
                    faceTarget(wayDir);
                    shiftBits(0x1000, 12);
                    resetMotion();
                }
                return -3;
            } else {
                checkBounds(wayX, wayY);
                result = routeToFreeCell(cellX, cellY);
            }
        } else {
            frameStepped = true;
            recordRoute();
            result = -1;
        }
        return result;
    }

    private void tickLightTimer() {
        if ((actors[1].flags & 1) == 0) return;
        if (!lightInUse) return;
        if (highlightDisabled) return;
        lightTimer++;
        int mask = lightTimer & 0xff;
        if (mask != 0) return;
        if (blinkPhase != 0) return;

        if ((lightTimer >> 8 & 0xff) == 3) { blinkPhase = 1; return; }
        if ((lightTimer >> 8 & 0xff) == 6) blinkPhase = 2;
    }

    private void tickPhaseTimer() {
        if (phaseTimer == 0) return;
        phaseTimer--;
        if (phaseTimer == 0) {
            if (blocked) phaseTimer++;
            else advancePhase();
        }
    }

    private void checkNightEnding() {
        nightEnding = false;
        if (phaseTimer == 0) return;
        int x = phaseTimer & 0xff;
        if (x != 0) return;
        if (phase != 0) return;
        x = phaseTimer >> 8 & 0xff;
        if (x == 2) nightEnding = true;
    }

    private void updateTimeout() {
        if ((actors[0].flags & 0x80) == 0) return;
        if ((actors[0].flags & 0x40) != 0) return;
        deathTimer++;
        int mask = deathTimer & 0xff;
        if (mask != 0) return;
        actors[0].counter = sprites[0].screenY << 1;
        riseStep = -2;
        focusLocked = true;
        showMessage(0x22);
    }

    private static void checkPosition(int x, int y, int dir) {
        positionCheck = 0;
        if (actors[0].height >= 11) return;
        int diff = actors[0].x ^ x | actors[0].y ^ y;
        if (diff >= 0x10) return;
        positionCheck = 2;
        if (diff != 0) return;
        if (actors[0].direction == dir) positionCheck = 1;
    }

    private void checkRegionA() {
        checkPosition(132, 75, 1);
    }

    private void checkRegionB() {
        checkPosition(56, 57, 1);
    }

    private static void checkPrimaAttendance(int day) {
        if (chunkData[day - 1] != 0) {
            pendingMessage = chunkData[day - 1];
        }
        if (time1Actors[day - 1] != 0) {
            actorsNotInPlace = 0;
            int i = 1;
            int bit = 2;
            while (i < 8) {
                if ((time1Actors[day - 1] & bit) != 0) actorsNotInPlace |= actors[i].step;
                bit <<= 1;
                i++;
            }
        }
    }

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
                if ((time5Actors[day - 1] & bit) != 0) actorsNotInPlace |= actors[i].step;
                bit <<= 1;
                i++;
            }
        }
    }

    private static void checkSextaAttendance(int day) {
        actorsNotInPlace = 1;
        if (time3Actors[day - 1] != 0) {
            int i = 1;
            int bit = 2;
            while (i < 8) {
                if ((time3Actors[day - 1] & bit) != 0) actorsNotInPlace &= actors[i].step;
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

      for(int i = 8; i < 15; ++i) {
         sprites[i].width = 6;
         sprites[i].height = 40;
         sprites[i].frame = 12;
      }

      byte[] objectFrames = new byte[]{20, 22, 21, 24, 23, 23, 23, 19};

      for(int i = 15; i < 23; ++i) {
         sprites[i].width = 4;
         sprites[i].height = 12;
         sprites[i].frame = objectFrames[i - 15];
      }

      sprites[25].width = 18;
      sprites[25].height = 72;
      sprites[25].gridX = sprites[25].gridY = 254;
      sprites[25].frame = 25;
      doors = new ActorState[7];

      for(int i = 0; i < 7; ++i) {
         doors[i] = new ActorState();
         doors[i].maskBit = 0;
         doors[i].open = false;
         doors[i].enabled = false;
         doors[i].reversed = false;
         doors[i].changed = false;
         doors[i].index = (byte)(8 + i);
      }

      actorTypes = new ActorState[8];

      for(int i = 0; i < 8; ++i) {
         actorTypes[i] = new ActorState();
         actorTypes[i].grabLocked = false;
         actorTypes[i].carrying = false;
         actorTypes[i].carriedIndex = 0;
         actorTypes[i].index = (byte)(15 + i);
      }
   }

   private static void buildLabels() {
      for(int i = 0; i < 7; ++i) {
         if (settingsBytes[i] != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(' ');

            // seven characters per entry, picked by the low nibble
            for(int j = 0; j < 7; ++j) {
               sb.append((char)phaseNames[j + 7 * (settingsBytes[i] & 15)]);
            }

            labels[i] = "DIA ".concat(String.valueOf(settingsBytes[i] >> 4 & 15)).concat(sb.toString());
         } else {
            labels[i] = "VACIO";
         }
      }
   }

   private void shrinkBar(int amount) {
      this.scoreBar -= amount;
      if (this.scoreBar < 0) {
         if (!this.focusLocked) {
            actors[3].counter = 11;
         }

         this.scoreBar = 0;
      }

      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 208);
      graphics.fillRect(132 + this.scoreBar, 198, 31 - this.scoreBar, 8);
   }

   private void dropObject() {
      ActorState holder = this.player;
      Sprite savedCursor = this.spriteCursor;
      int object;
      if ((object = this.prepareDrop()) != -1) {
         this.player = actorTypes[object];
         this.placeDroppedObject(holder, 1 << 7 - object);
         if (this.isInGrid()) {
            this.soundManager.play(SoundManager.DROP_SFX, 1);
         }
      }

      this.player = holder;
      this.spriteCursor = savedCursor;
   }

   private void placeDroppedObject(ActorState holder, int objectBit) {
      this.spriteCursor = sprites[this.player.index];
      this.player.x = dropX;
      this.player.y = dropY;
      this.player.height = dropHeight;
      this.player.direction = holder.direction ^ 2;
      this.player.carrying = false;
      this.player.carriedIndex = 0;
      holder.grabTimer = 16;
      holder.flags &= ~objectBit;
      if (this.projectToScreen() != -1) {
         this.placeObjectSprite();
      } else {
         this.spriteCursor.visible = false;
      }
   }

   private void resetActor() {
      this.player.commandCount = 0;
      this.player.commandIndex = 0;
      this.player.active = false;
      this.player.commands[0] = 16;
   }

   private void drawSprite(int idx) {
      Sprite sprite = sprites[idx];
      Image img = sprite.mirrored ? this.spriteImage3 : this.spriteImage2;
      int srcX = spriteRects[(sprite.frame << 2) + 0] & 255;
      int srcY = spriteRects[(sprite.frame << 2) + 1] & 255;
      byte width = spriteRects[(sprite.frame << 2) + 2];
      int height = spriteRects[(sprite.frame << 2) + 3];
      int dx = sprite.screenX * 4 + scrollX - 32;
      int dy;
      if ((dy = sprite.screenY - 40) + height > 160) {
         height = 160 - dy;
      }

      int imageX = !sprite.mirrored ? dx - srcX : dx - (this.spriteImage2.getWidth() - srcX - width);
      graphics.setClip(dx, dy, width, height);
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
         int headImageX = !sprite.mirrored ? dx - headSrcX : dx - (this.spriteImage2.getWidth() - headSrcX - width);
         graphics.drawImage(img, headImageX, dy - headSrcY, Graphics.TOP | Graphics.LEFT);
         dy += 10;
         height -= 10;
         graphics.setClip(dx, dy, width, height);
      }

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

   private void rebuildTiles() {
      Graphics savedGraphics = graphics;
      graphics = this.bgGraphics;
      scrollX = 0;
      int out = 0;

      for(int y = 0; y < 20; ++y) {
         for(int x = 0; x < 16; ++x) {
            this.drawTile(x << 4, y << 3, 0);

            for(int i = 0; i < 3; ++i) {
               if (this.historyBuffer[out + 2] != 0) {
                  this.drawTile(x << 4, y << 3, this.historyBuffer[out + 2]);
               }

               out += 3;
            }
         }
      }

      graphics = savedGraphics;
   }

   private void drawDigits(int day) {
      day = (day - 1) * 3;
      this.drawDigit(digitTable[day + 0], 36, 198);
      this.drawDigit(digitTable[day + 1], 44, 198);
      this.drawDigit(digitTable[day + 2], 52, 198);
   }

   private void drawDigit(int value, int x, int y) {
      graphics.setClip(x, y, 8, 8);
      graphics.drawImage(this.marcador, x - 68 - 8 * value, y - 40, 0);
   }

   private void startWipeAndRedraw() {
      startTransition(16777215);
      this.viewCenterY = -1;
      this.viewCenterX = -1;
   }

   private static void startTransition(int xorColor) {
      barX = 0;
      barY = 0;
      barWidth = 172;
      barLength = 160;
      barLength2 = 172;
      barLength3 = 156;
      barColor = 0;
      barColorXor = xorColor;
      barActive = true;
      barTimer = 0;
      barPhase = 0;
      if (xorColor != 0) {
         pendingFlag = true;
         barFlip = 0;
      } else {
         barFlip = 1;
         pendingFlag = false;
      }
   }

   private void startMessage(int number) {
      messageNumber = number;
      this.messageShown = false;
      this.blocked = true;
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

   private void drawInventory(int carriedBits, int changedBits) {
      int x = 28;

      for(int i = 0; i < 6; ++i) {
         if (changedBits == 0) {
            return;
         }

         if ((changedBits & 128) != 0) {
            graphics.setClip(x, 179, 16, 12);
            if ((carriedBits & 128) != 0) {
               int rect = sprites[15 + i].frame * 4;
               byte srcX = spriteRects[rect + 0];
               byte srcY = spriteRects[rect + 1];
               graphics.drawImage(this.spriteImage2, x - srcX, 179 - srcY, 0);
            } else {
               graphics.setColor(0);
               graphics.fillRect(x, 179, 16, 12);
            }
         }

         changedBits <<= 1;
         carriedBits <<= 1;
         x += 20;
         if (i == 2) {
            x += 4;
         }
      }
   }

   private void updateBackground() {
      this.updateTint();
      if (this.needsRedraw) {
         this.clearMap();
         scriptIndex2 = sumSizes(this.actionCode) + 1;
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
      graphics.drawImage(scriptImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
   }

   private void drawScene() {
      if (!this.highlightDisabled) {
         for(int i = 0; i < 26; ++i) {
            if (sprites[i].visible) {
               sprites[i].dirty = false;
            }
         }

         if (sprites[1].visible && (actors[1].flags & 1) != 0) {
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
      int cols = sprite.alignedWidth / 4;
      int rows = sprite.alignedHeight / 8;

      for(int y = 0; y < rows; ++y) {
         for(int x = 0; x < cols; ++x) {
            if (isInTileGrid(redrawX + x, redrawY + y)) {
               int off = ((redrawY + y) * 16 + redrawX + x) * 9;
               boolean layerRedrawn = false;

               for(int j = 0; j < 3; ++j) {
                  int o = off + j * 3;
                  if (this.historyBuffer[o + 2] != 0) {
                     boolean drawn = true;
                     if (!layerRedrawn) {
                        drawn = (this.historyBuffer[o] & 255) >= startX || (this.historyBuffer[o + 1] & 255) >= startY;
                        if (drawn && (this.historyBuffer[o + 1] & 255) >= endY) {
                           drawn = false;
                        } else if (drawn && (this.historyBuffer[o + 0] & 255) >= endX) {
                           drawn = false;
                        }
                     } else if (layerRedrawn && (this.historyBuffer[o + 0] & 255 & 128) == 128) {
                        this.drawTile(redrawX + x << 4, redrawY + y << 3, this.historyBuffer[o + 2] & 255);
                     }

                     if (drawn && (this.historyBuffer[o + 0] & 255 & 128) == 0) {
                        this.historyBuffer[o + 0] = (byte)(this.historyBuffer[o + 0] | 128);
                        layerRedrawn = true;
                        this.drawTile(redrawX + x << 4, redrawY + y << 3, this.historyBuffer[o + 2] & 255);
                     }
                  }

                  if (erase) {
                     this.historyBuffer[o + 0] = (byte)(this.historyBuffer[o + 0] & 127);
                  }
               }
            }
         }
      }
   }

   private void updateRoute() {
      if (this.player.counter == 14) {
         this.showMessage(20);
         this.player.counter = 17;
      }

      if (this.player.counter == 17 && !this.blocked) {
         this.player.counter = 18;
         actor3Timer = 0;
      }

      if (this.player.counter == 18) {
         this.player.counter = 15;
         this.player.aiState = 0;
         this.showMessage(pendingMessage);
      } else if (this.player.counter == 15) {
         if (!this.blocked) {
            this.player.counter = 16;
         } else if (!this.overlapsLeader()) {
            this.player.counter = 18;
            this.startReprimand();
         }
      }
   }

   private boolean runOpcode(int op) {
      switch(op) {
      case 0:
         boolean wasLoaded = mapLoaded;
         if (wasLoaded) {
            mapLoaded = false;
         }

         if (!wasLoaded) {
            charMask[0] = 1;
            charMask[1] = 1;
            charMask[2] = 1;
            charMask[3] = 0;
         }

         return true;
      case 1:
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
         this.runScript(0, -1);
         return false;
      case 7:
         this.runScript(charMask[2], 0);
         return false;
      case 8:
         int varCode = scriptCode[scriptPos];
         cursor = -1;
         readOperand(cursor);
         int value = this.decodeValue(readOperand(0));
         if (varCode >= 112) {
            if (charValues[cursor] == 0) {
               return false;
            }

            if (value > 100) {
               value = 0;
            }
         }

         charValues[cursor] = (byte)value;
         return false;
      case 9:
         ++cursorTileY;
         return false;
      case 10:
         cursorTileX += charMask[0];
         return false;
      case 11:
         --cursorTileY;
         return false;
      case 12:
         cursorTileX -= charMask[1];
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
         scriptPos = readShortAt(scriptPos);
         return false;
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
         charMask[0] = (byte)(-charMask[0]);
         charMask[1] = (byte)(-charMask[1]);
         charMask[2] = (byte)(-charMask[2]);
         charMask[3] ^= 1;
         return false;
      case 27:
         mapLoaded = true;
         this.callBlock(false);
         return false;
      default:
         return true;
      }
   }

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

   private void updateTimeOfDay() {
      if ((this.mainActor.frame & 1) != 0) {
         return;
      } else {
         if (!this.done) {
            this.startPhaseIfChanged();
         } else {
            if (this.blocked) {
               return;
            }

            this.done = false;
            this.advancePhase();
            this.startPhaseIfChanged();
         }

      }
   }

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

   private void handleMove() {
      if (!this.player.active) {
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
                  if (!this.player.walking) {
                     slopeDir = 0;
                     if (code == 1) {
                        waitCounter = 0;
                     } else if (code == 5) {
                        waitCounter = -1;
                     } else {
                        waitCounter = 1;
                     }
                  } else if (code == 0) {
                     if (this.player.altPose) {
                        waitCounter = 0;
                        slopeDir = 0;
                     } else {
                        waitCounter = 1;
                        slopeDir = 2;
                     }
                  } else if (code == 1) {
                     waitCounter = -1;
                     slopeDir = -2;
                  } else if (code == 4) {
                     waitCounter = 1;
                     slopeDir = 1;
                  } else {
                     waitCounter = -1;
                     slopeDir = -1;
                  }

                  nextX = dirArray[(this.player.direction << 1) + 0];
                  nextY = dirArray[(this.player.direction << 1) + 1];
               }

               this.updateClimb();
               if (!this.dirtyFlag) {
                  this.restoreState();
               }

            }
         }
      }
   }

    static final class ActorState {
        int x;
        int y;
        int height;
        int direction;
        byte index;
        byte kind;
        int counter;
        int aiState;
        int step;
        int attributes;
        int eventFlags;
        int flags;
        int timer;
        int grabTimer;
        boolean grabbable;
        int range;
        boolean walking;
        boolean altPose;
        boolean extraStep;
        boolean mirrored;
        int frame;
        int offsetX;
        int offsetY;
        int state;
        byte[] frames;
        int frameWidth;
        boolean active;
        byte[] commands = new byte[48];
        int commandIndex;
        int commandCount;
        byte currentByte;
        byte[] route;
        byte carriedIndex;
        boolean grabLocked;
        boolean carrying;
        int maskBit;
        boolean open;
        boolean reversed;
        boolean enabled;
        boolean changed;
        boolean ready;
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
    private boolean visitFloorCell(int x, int y, int floor, int goalBits, int wallBit) {
        if(x < 0 || x > 16)
            return false;
        if(y < 0 || y > 16)
            return false;
        
        if((collisionMap[tileOffsets[floor] + (y << 4) | x] & wallBit) != 0)
            return false;
        
        if((collisionMap[tileOffsets[floor] + (y << 4) | x] & goalBits) != 0)
            return true;
        
        if((collisionMap[tileOffsets[floor] + (y << 4) | x] & 128) == 0) {
            pushWord(x);
            pushWord(y);
            
            collisionMap[tileOffsets[floor] + (y << 4) | x] |= 128;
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

    // Appends the top len bits of code to the player's bit stream
    private void shiftBits(int code, int len) {
        for(int i = 0; i < len; ++i) {
            if(this.player.commandIndex == 8) {
                this.player.commandIndex = 0;
                this.player.commands[this.player.commandCount] = this.player.currentByte;
                ++this.player.commandCount;
            }
            this.player.currentByte = (byte)(this.player.currentByte << 1 | ((code & 0x8000)>>15) & 0x1);
            code <<= 1;
            ++this.player.commandIndex;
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
        if(this.player.step == this.player.aiState) {
            if(actorsNotInPlace != 0) 
                return;
            
            if(positionCheck >= 1) {
                if(actor3Timer >= 50) {
                    actor3Timer = 0;
                    this.showMessage(6);
                    this.shrinkBar(2);
                } else {
                    if(!blocked) {
                	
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
                        this.done = true;
                        this.soundManager.givePoint();
                    }
            	
            	    if(this.done && positionCheck == 2) {
            		    actor3Timer = 0;
            		    this.done = false;
            		    replaceMessage(45);
            		    this.shrinkBar(2);
            	    }
                }
            } else if(actor3Timer >= 200) {
                this.player.counter = 11;
                this.done = true;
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
        if(rowOf(player.height) != rowOf(leader.height))
            return false;
        int dx;
        if((dx = leader.x - player.x + hitBoxes[player.direction * 4 + 0]) >= 0 && dx < hitBoxes[player.direction * 4 + 1]) {
            int dy;
            if((dy = leader.y - player.y + hitBoxes[player.direction * 4 + 2]) >= 0 && dy < hitBoxes[player.direction * 4 + 3])
                return true;
            return false;
        }
        return false;
    }

    private static boolean isInTileGrid(int col, int row) {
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
    	if(rowOf(player.height) != baseIndex)
            return false;
        if(!checkBounds(player.x, player.y))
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
        if(player.active) {
            if(!updating) {
                return;
            }
            
            pathDirection = 0;
            pathStep = 0;
            turn = 0;
            baseDir = 0;
            
            switch(player.aiState) {
            case -4: 
                scratchActor.x = actorTypes[3].x;
                scratchActor.y = actorTypes[3].y;
                scratchActor.height = actorTypes[3].height;
                turn = actorTypes[3].direction;
                break;

            case -3: 
                scratchActor.x = actorTypes[0].x;
                scratchActor.y = actorTypes[0].y;
                scratchActor.height = actorTypes[0].height;
                turn = actorTypes[0].direction;
                break;

            case -2: 
                scratchActor.x = actors[3].x;
                scratchActor.y = actors[3].y;
                scratchActor.height = actors[3].height;
                turn = actors[3].direction;
                break;

            case -1: 
                scratchActor.x = actors[0].x;
                scratchActor.y = actors[0].y;
                scratchActor.height = actors[0].height;
                turn = actors[0].direction;
                break;

            default:
                for(int i = 0; i < 4; ++i) {
                    trackQuad[i] = (short)(player.route[player.aiState * 4 + i] & 255);
                }
                scratchActor.direction = trackQuad[0];
                scratchActor.x = trackQuad[1];
                scratchActor.y = trackQuad[2];
                scratchActor.height = trackQuad[3];
                baseDir = scratchActor.direction;
                pathDirection = 1;
                break;
        	}
            
            addPathSteps();
            if(pathDirection > 0) {
                scratchActor.direction = trackQuad[0];
                scratchActor.x = trackQuad[1];
                scratchActor.y = trackQuad[2];
                scratchActor.height = trackQuad[3];
                this.headTowards(scratchActor);
            }
        } else if(!dirtyFlag)
            resetActor();
    }

    private void addPathStep(int dir, int val) {
    	trackQuad[pathDirection * 4 + 1] = (short) (scratchActor.x + offsets[dir * 2 + 0]);
        trackQuad[pathDirection * 4 + 2] = (short) (scratchActor.y + offsets[dir * 2 + 1]);
        
        trackQuad[pathDirection * 4 + 3] = (short)scratchActor.height; //copy height
        trackQuad[pathDirection * 4 + 0] = (short)(val | (dir ^ 2));
        
        ActorState saved = player;
        player = scratchActor;
        
        boolean inGrid = isInGrid();
        player = saved;
        if(inGrid)
        {
        	int cellHeight = tileData[cellY * 24 + cellX] & 0xef;
        	int heightAboveFloor = scratchActor.height - rowOf(scratchActor.height);
        	if (heightAboveFloor - cellHeight + 1 < 0 && heightAboveFloor - cellHeight + 1 <= 5)
        	{
        		return;
        	}
        	
        }
        if((scratchActor.x & 0xf0) != (trackQuad[pathDirection * 4 + 1] & 0xf0)) {
            return;
        }
        if((scratchActor.y & 0xf0) != (trackQuad[pathDirection * 4 + 2] & 0xf0)) {
            return;
        }
        
        pathDirection++;
    }
    
    private void addPathSteps() {
    	for(int i = 0; i < 4; i++)
            addPathStep(turn + i & 3, baseDir);
    }
    
    private void buildSearchGrid() {
    	tileData = mapData;
    	this.buildTileGrid();
        int nearActor0 = 0;
    	if(isNear(actors[0].x, this.player.x)) {
            deltaX = distance;
            if(isNear(actors[0].y, this.player.y)) {
                deltaY = distance;
                if(rowOf(actors[0].height) == rowOf(this.player.height)) {
                    nearActor0 = 1;
                }
            }
        }

        if(nearActor0 == 0) {
            if(isNear(this.viewCenterX, this.player.x)) {
                deltaX = distance;
                if(isNear(this.viewCenterY, this.player.y)) {
                    deltaY = distance;
                    if(this.currentFloor != rowOf(this.player.height)) {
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
        
        ActorState cachedPlayer = this.player;
        for(int i = firstActor; i < 8; ++i) {
            this.player = actors[i];
            if(this.player != cachedPlayer) {
                this.setOccupancy(16);
            }
        }

        for(int i = 0; i < 7; ++i) {
            this.player = doors[i];
            if(this.player.open) {
                this.fillTiles(15);
            }
        }

        this.player = cachedPlayer;
        this.setOccupancy(0x0);
    }

    private int routeToRoomEdge(ActorState actor, int floor) {
        boolean success = this.findFloorRoute(actor.x >> 4, actor.y >> 4, floor);
        maskCollisionMap();
        if(!success)
            return 0;

        this.buildSearchGrid();

        int x=0, y=0, dx=0, dy=0;

        switch(waitTime) {
        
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

        pathDirection = pathStep+1;
    	return this.routeToMarkedCells(deltaTable[waitTime * 2 + 0], deltaTable[waitTime * 2 + 1]);
    }

    private int routeToFreeCell(int tx, int ty) {
        checkBounds(this.player.x, this.player.y);
        goalCellX = cellX;
        goalCellY = cellY;
        return stepScan(markCellIfFree(tx, ty));
    }

    private int routeToMarkedCells(int tx, int ty) {
        checkBounds(this.player.x, this.player.y);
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
            this.riddleIndex = commandBase & 3;
            if (this.riddleIndex == 0) {
                this.riddleIndex = 1;
            }
        }

        messageStrings[0] = "SECRETUM FINIS AFRICAE, MANUS SUPRA ".concat(nameStr[this.riddleIndex - 1].concat(" IDOLUM AGE PRIMUM ET SEPTIMUM DE QUATUOR"));
        this.showMessage(0);
    }
 
    private void loadScript() {
        for(int i = 0; i < historyBuffer.length; ++i) {
            historyBuffer[i] = 0;
        }
        mapLoaded = false;
        charMask[0] = 1;
        charMask[1] = 1;
        charMask[2] = 1;
        charMask[3] = 0;
        pieceCount = 0;
        
        // The script is terminated by a 0xff entry
        while((tileCodes[scriptIndex2 + 0] & 0xff) != 0xff) {
            int address = readShortAt(tileCodes[scriptIndex2 + 0] & 0xfe);
            int frameAddress = readShortAt(address);
            scriptPos = address + 2;
            cursorTileX = tileCodes[scriptIndex2 + 1] & 31;
            cursorTileY = tileCodes[scriptIndex2 + 2] & 31;
            charValues[12] = (byte) (tileCodes[scriptIndex2 + 1] >> 5 & 7);
            charValues[13] = (byte) (tileCodes[scriptIndex2 + 2] >> 5 & 7);
            charValues[15] = 0;
            charValues[16] = 0;
            
            int height = 0xff;
            if((tileCodes[scriptIndex2 + 0] & 1) != 0) {
                height = tileCodes[scriptIndex2 + 3];
                ++scriptIndex2;
            }
            scriptIndex2 += 3;
            
            charValues[14] = (byte) height;

            loadFrame(frameAddress, true, height);
        }
    }

    private void rotateActor(int delta) {
        this.player.frame = 0;
        if(this.player.walking)
            this.player.altPose = !this.player.altPose;
        this.player.direction = this.player.direction + delta & 3;
        this.updateSprite();
    }

    private void recordStep(int direction) {
        int savedX = this.player.x;
        int savedY = this.player.y;
        int savedHeight = this.player.height;
        int savedDirection = this.player.direction;
        boolean savedWalking = this.player.walking;
        boolean savedAltPose = this.player.altPose;
        boolean savedExtraStep = this.player.extraStep;
        resetMotion();
        if(this.player.direction != direction) {
            faceTarget(direction);
            this.player.direction = direction;
        }
        scanAhead();
        updateMovement();
        shiftBits(4096, 12);
        resetMotion();
        this.player.extraStep = savedExtraStep;
        this.player.altPose = savedAltPose;
        this.player.walking = savedWalking;
        this.player.direction = savedDirection;
        this.player.height = savedHeight;
        this.player.y = savedY;
        this.player.x = savedX;
    }

    private void recordRoute() {
        int savedX = this.player.x;
        int savedY = this.player.y;
        int savedHeight = this.player.height;
        int savedDirection = this.player.direction;
        boolean savedWalking = this.player.walking;
        boolean savedAltPose = this.player.altPose;
        boolean savedExtraStep = this.player.extraStep;
        resetMotion();
        replayRoute();
        shiftBits(4096, 12);
        resetMotion();
        this.player.extraStep = savedExtraStep;
        this.player.altPose = savedAltPose;
        this.player.walking = savedWalking;
        this.player.direction = savedDirection;
        this.player.height = savedHeight;
        this.player.y = savedY;
        this.player.x = savedX;
    }

    private void saveState() {
        this.frameData[0] = (byte)this.player.direction;
        this.frameData[1] = (byte)this.player.x;
        this.frameData[2] = (byte)this.player.y;
        this.frameData[3] = (byte)this.player.height;
        this.frameData[4] = (byte)(this.player.extraStep ? 1 : 0);
        this.frameData[5] = (byte)(this.player.walking ? 1 : 0);
        this.frameData[6] = (byte)(this.player.altPose ? 1 : 0);
        this.frameData[7] = (byte)this.player.commandIndex;
        this.frameData[8] = this.player.currentByte;
        this.frameData[9] = (byte)this.player.commandCount;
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
        if((this.player.eventFlags & 1) == 1)
            return false;
        if((actors[0].flags & 0x10) == 16)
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
        g.drawImage(this.currentImage, x - srcX, y, 0);
    }

    private void drawHeaderGlyph(int ch, int x) {
        int code = ch & 0x7f;
        if(code < 45) {
            return;
        } else {
            this.headerGraphics.setClip(120, 0, 8, 8);
            this.headerGraphics.drawImage(this.currentImage, x - (code - 45) * 8, 0, 0);
            return;
        }
    }

    private void moveActorBy(int dx, int dy) {
        this.player.x += dx;
        this.player.y += dy;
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
        this.done = false;
        this.scoreBar = 31;
        this.focusLocked = false;
        this.completed = false;
        this.eventFlags = 0;
        this.statusIcon = 239;
        this.nightEnding = false;
        this.lightInUse = false;
        this.pendingObject = true;
        this.lightTimer = 0;
        this.blinkPhase = 0;
        this.delayTimer2 = 0;
        this.deathTimer = 0;
        this.hintPending = false;
        this.dirtyFlag = false;
        this.idleCounter = 0;
        this.blockState = 0;
        this.focusActor = 0;
        this.mainActor = actors[0];
        frameStepped = false;
        this.blocked = false;
    }

    private void closeMirror() {
        this.hasPending = true;
        this.riddleIndex = 0;
        int[] closedPatch = {
            0xf5, 0x20, 0x62, 0xb, 0xff
        };
        for(int i = 0; i < 5; i++)
            objectMap[this.objectIndex + i] = (byte)closedPatch[i];

        tileCodes[this.tileIndex] = 0x11;
        tileCodes[this.tileIndex - 2] = 0x1f;
    }

    private void loadFrame(int address, boolean loadVars, int height) {
        if(loadVars)
            for(int i = 0; i < 12; i++) {
                charValues[i] = scriptCode[address + i];
            }
        
        setBlockDepth(height);
        runScript();
    }

    private static void initObjects() {
        for(int i = 0; i < 8; i++) {
            actorTypes[i].carrying = false;
            actorTypes[i].grabLocked = false;
        }

        actorTypes[0].direction = 1;
        actorTypes[0].x = 52;
        actorTypes[0].y = 94;
        actorTypes[0].height = 19;
        actorTypes[1].direction = 0;
        actorTypes[1].x = 107;
        actorTypes[1].y = 85;
        actorTypes[1].height = 6;
        actorTypes[2].direction = 0;
        actorTypes[2].carrying = true;
        actorTypes[2].carriedIndex = 0;
        actorTypes[3].direction = 1;
        actorTypes[3].x = 54;
        actorTypes[3].y = 94;
        actorTypes[3].height = 19;
        actorTypes[4].direction = 0;
        actorTypes[4].x = 0;
        actorTypes[4].y = 0;
        actorTypes[4].height = 0;
        actorTypes[5].direction = 0;
        actorTypes[5].x = 0;
        actorTypes[5].y = 0;
        actorTypes[5].height = 0;
        actorTypes[6].direction = 0;
        actorTypes[6].x = 53;
        actorTypes[6].y = 53;
        actorTypes[6].height = 19;
        actorTypes[7].direction = 0;
        actorTypes[7].x = 8;
        actorTypes[7].y = 8;
        actorTypes[7].height = 2;
    }

    private void applyMask(int doorMask) {
        int doorBits = statusIcon & doorMask;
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

    private void drawDayAndPhase() {
        if (sceneReady) {
            graphics.drawImage(footerImage, 64, 198, 0);
        } else {
            drawDigits(stage);
            phase--;
            advancePhase();
        }
    }

    private void showMessage(int number) {
        if (blocked) {
            return;
        }
        startMessage(number);
    }

    private void replaceMessage(int number) {
        blocked = false;
        clearStatusBar();
        startMessage(number);
    }

    private boolean showResultScreen() {
        if (!focusLocked) {
            return false;
        }
        blockState = 128;
        if (blocked) {
            return false;
        }
        clearView();
        int pct = computePercentSolved();
        drawText("HAS RESUELTO EL", -1, 32, graphics);
        drawText(String.valueOf(pct).concat(" POR CIENTO"), -1, 48, graphics);
        drawText("DE LA INVESTIGACION", -1, 64, graphics);
        drawText("PULSA FUEGO", -1, 128, graphics);
        drawText("PARA CONTINUAR", -1, 144, graphics);
        doneFlag = true;
        return true;
    }

    private void runTextScript() {
        GameCanvas.frameDelay = 16;
        switch (scriptState) {
            case 0:
                drawParchment();
                startIndex = 4;
                penY = 24;
                cursorPos = 0;
                scriptState++;
                soundManager.play(SoundManager.PARCHMENT_SFX, 0);
                break;
            case 1:
                currentCode = scriptBytes[cursorPos] & 0xFF;
                switch (currentCode) {
                    case 0x1A:
                        scriptState = -1;
                        doneFlag = true;
                        scriptImage = null;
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
                        colorValue = (currentCode & 0x60) == 0x40 ? 0xFF0000 : 0x000000;
                        int codeOffset = (currentCode - 0x20 - 0x0C) * 2;
                        glyphOffset = (glyphTable[codeOffset] & 0xFF) + ((glyphTable[codeOffset + 1] & 0xFF) * 256);
                        glyphOffset -= 42711;
                        scriptState++;
                        break;
                }
                if(currentCode != 0x1a) cursorPos++;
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

                        this.graphics.setColor(colorValue);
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
            confirmed = false;
            viewCenterY = -1;
            viewCenterX = -1;
            currentImage = altImage;
        } else {
            String msg;
			if ((msg = messageStrings[56 + (stage-1) * 7 + phase-4]).length() == 0) {
                confirmed = false;
                return;
            }

            currentImage = menuImage;
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(pergamino2, 88, 80, Graphics.HCENTER | Graphics.VCENTER);
            drawText(msg, 20, 16, graphics);
        }
    }

    private void stepActor() {
        setOccupancy(0);
        if (player.index == 2 && actor2Dying == 1) {
            updateSprite();
        } else {
            stepSprite();
        }
        setOccupancy(player.state);
    }

    private void placeObjectSprite() {
        if (!player.carrying) {
            spriteCursor.dirty = true;
            spriteCursor.visible = true;
            spriteCursor.depth = depth;
            spriteCursor.screenX = screenX - 2;
            spriteCursor.screenY = screenY - 8;
        }
    }

    private void placeActorSprite() {
        positionActorSprite();
        setFrame(encodeFacing(), depth);
    }

    private void placeDoor() {
        int state = relativeDir(3);
        spriteCursor.gridX += directionTable[(state * 0x0C) + 2];
        spriteCursor.gridY += directionTable[(state * 0x0C) + 3];
        int facingState = relativeDir(player.direction);
        spriteCursor.screenX = screenX + directionTable[(state * 0x0C) + 0] + directionTable[(facingState * 0x0C) + 4];
        spriteCursor.screenY = screenY + directionTable[(state * 0x0C) + 1] + directionTable[(facingState * 0x0C) + 5];
        spriteCursor.depth = depth + directionTable[(facingState * 0x0C) + 6];
        spriteCursor.dirty = (needsRedraw | player.changed);
        spriteCursor.visible = true;
        player.mirrored = (directionTable[(facingState * 0x0C) + 7] == 0);
        spriteCursor.gridX += directionTable[(facingState * 0x0C) + 8];
        spriteCursor.gridY += directionTable[(facingState * 0x0C) + 9];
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
        if (rowOf(player.height) != baseIndex) {
            return false;
        }
        return checkCollisionAt(player.height - rowOf(player.height));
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

        int startEntry = player.walking ? 6 : 4;
        int offsetX = startCellX + moveTable[(player.direction << 3) + startEntry];
        int offsetY = startCellY + moveTable[(player.direction << 3) + startEntry + 1];

        for (int i = 0; i < 4; i++) {
            int backupOffsetX = offsetX;
            int backupOffsetY = offsetY;

            for (int j = 0; j < 4; j++) {
                byte cellInfo = tileData[(offsetY * 24) + offsetX];
                int cellValue = cellInfo < 0x10 ? cellInfo - baseHeight : (cellInfo & 0x30);
                surroundings[(i << 2) + j] = (byte) cellValue;

                offsetX += moveTable[(player.direction << 3) + 0];
                offsetY += moveTable[(player.direction << 3) + 1];
            }

            offsetX = backupOffsetX + moveTable[(player.direction << 3) + 2];
            offsetY = backupOffsetY + moveTable[(player.direction << 3) + 3];
        }

        if (!player.walking) {
            waitCounter = surroundings[1];
            slopeDir = surroundings[2];
            if (waitCounter != slopeDir) {
                waitCounter = 2;
            }
        } else {
            waitCounter = surroundings[5];
            slopeDir = surroundings[1];
        }

        nextX = dirArray[(player.direction << 1) + 0];
        nextY = dirArray[(player.direction << 1) + 1];

        return true;
    }

    private static int readShortAt(int offset) {
        return (scriptCode[offset] & 0xFF) | ((scriptCode[offset + 1] & 0xFF) << 8);
    }

    private static int sumSizes(int count) {
        int offset = 0;
        for (int i = 0; i < count; i++) {
            offset += toUnsigned(tileCodes[offset]);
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
            code = charMask[3];
        }

        int index = code - 0x61;
        if (keepIndex != 0) {
            cursor = index;
        }

        return charValues[index] & 0xFF;
    }

    // Darkens the PNG palette by seedColor and rewrites the PLTE chunk's CRC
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
            rgbColor[0] = (imageData[i + 0] & 255) - ((seedColor & 0xFF0000) >> 16);
            rgbColor[1] = (imageData[i + 1] & 255) - ((seedColor & 0x00FF00) >> 8);
            rgbColor[2] = (imageData[i + 2] & 255) - ((seedColor & 0x0000FF) >> 0);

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
        slotIds[slot] = seedColor;
        spriteImages[slot * 3] = loadTintedImage("/tiles.png");
        spriteImages[slot * 3 + 1] = loadTintedImage("/sprites.png");
        spriteImages[slot * 3 + 2] = loadTintedImage("/spritesf.png");
    }

    public final void paint(Graphics g) {
        graphics = g;
        if (showSplash) {
            if (splashImage2 == null) {
                splashImage2 = loadImage("/splash" + splashIndex + ".png");
                splashTimer = 24;
            }
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(splashImage2, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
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
        if (doneFlag) {
            if (firePressed) {
                firePressed = false;
                doneFlag = false;
            } else {
                return;
            }
        }

        commandBase++;
        if (scriptState != -1) {
            runTextScript();
            return;
        }
        if (active) {
            updateMenu();
            return;
        }
        if (confirmed) {
            drawMessage();
            return;
        }
        if (barActive) {
            animateBars();
            return;
        }

        if (confirmPressed) {
            confirmed = true;
            confirmPressed = false;
        }
        if (cancelPressed) {
            active = true;
            cancelPressed = false;
        }

        runFrame();
    }

    private void animateBars() {
        GameCanvas.frameDelay = 0x10;
        switch (barPhase) {
            case 0:
                int prevWidth = barWidth;
                barWidth -= (barTimer == 0 ? 4 : 8);
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY, prevWidth, 2);
                barX += prevWidth;
                barPhase++;
                break;
            case 1:
                int prevLength = barLength;
                barLength -= 4;
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY, 4, prevLength);
                barY += prevLength - 2;
                barPhase++;
                break;
            case 2:
                int prevLength2 = barLength2;
                barLength2 -= 8;
                barX -= prevLength2;
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY, prevLength2, 2);
                barPhase++;
                break;
            case 3:
                int prevLength3 = barLength3;
                barLength3 -= 4;
                barY -= prevLength3;
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY + 2, 4, prevLength3 - 2);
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
            if (pendingFlag) {
                startTransition(0);
            }
        }
        if (barFlip != 0) {
            animateBars();
        }
    }

    private void chooseIdlePlace() {
        if (actors[2].aiState == -2 || actors[4].aiState == -2 || actors[7].aiState == -2) {
            if (player.step == player.aiState) {
                updating = false;
            } else {
                player.aiState = 2;
                if ((actors[7].flags & 0x10) == 0x10) {
                    player.aiState = 3;
                }
            }
        } else {
            if ((player.flags & 0x10) == 0x10) {
                player.aiState = 2;
            }
            if (player.step == player.aiState) {
                player.aiState = (commandValue & 3) + 2;
            }
        }
    }

    private void planActor3() {
        hitBoxes[0xe] = hitBoxes[0] = 12;
        if (actors[0].x < 96 && (stage == 1 || phase == 1)) {
            player.counter = 11;
        }
        if (phase >= 1 && actors[0].height >= 22) {
            player.aiState = 9;
            player.counter = 11;
        } else if (player.counter == 11) {
            player.aiState = -1;
            if (overlapsLeader() && !focusLocked && !blocked) {
                showMessage(14);
                focusLocked = true;
            }
        } else if (actionCode == 13 && focusActor == 0) {
            if (overlapsLeader()) {
                player.aiState = -1;
                showMessage(41);
                player.counter = 11;
            } else {
                player.aiState = 2;
            }
        } else {
            if ((player.step == player.aiState) && (player.step == 2) && ((player.flags & 0x10) == 0x10)) {
                hintPending = true;
                player.timer = 0;
                dropObject();
                idleCounter = 0;

                if (player.counter == 21 && (player.flags & 0x10) == 0x00) {
                    player.counter = 16;
                    done = true;
                    return;
                }
            }

            if (player.counter == 21) {
                player.aiState = 2;
                return;
            }
            if (player.counter >= 0x80) {
                if (blocked) {
                    player.aiState = -1;
                    return;
                }
                player.counter = player.counter & 0x7F;
            }
            if (phase == 5) {
                player.counter = 5;
                checkRegionA();
                player.aiState = 0;
                pendingMessage = 23;
                checkVisperasAttendance(stage);
                updateIdle();
            } else if (phase == 1) {
                player.counter = 14;
                checkRegionA();
                player.aiState = 0;
                pendingMessage = 23;
                checkPrimaAttendance(stage);
                updateIdle();
            } else if (phase == 3) {
                player.counter = 16;
                checkRegionB();
                player.aiState = 1;
                pendingMessage = 25;
                checkSextaAttendance(stage);
                updateIdle();
            } else if (phase == 6 && player.counter == 5) {
                player.counter = 6;
                if (actionCode == 0x22) {
                    showMessage(13);
                }
            } else if (alertFlag) {
                player.aiState = -1;
                if ((player.flags & 0x10) == 0x10) {
                    player.counter = 21;
                    player.step = -1;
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
                if (player.counter == 6) {
                    if (!blocked) {
                        actor3Timer = 0;
                        player.aiState = 5;
                        advanceProgress();
                    }
                } else if (player.counter == 7) {
                    if (actionCode == 62) {
                        player.counter = 9;
                    } else if (overlapsLeader()) {
                        player.counter = 8;
                        showMessage(16);
                    } else {
                        actor3Timer++;
                        if (actor3Timer >= 50) {
                            player.counter = 8;
                        }
                    }
                } else if (player.counter == 8) {
                    if (actionCode == 62) {
                        player.counter = 9;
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
                            player.aiState = -1;
                        }
                    }
                } else if (player.counter == 9) {
                    if (actionCode == 62) {
                        player.aiState = 6;
                        advanceProgress();
                    } else {
                        resetActor();
                        player.counter = 8;
                        player.aiState = -1;
                    }
                } else if (player.counter == 10) {
                    done = true;
                    statusIcon = (statusIcon & 0xF7);
                }
            } else if (phase == 0) {
                player.aiState = 2;
                if (player.counter == 10 && player.step == 2) {
                    actor3Timer = 0;
                    player.counter = 12;
                }

                if (player.counter == 12) {
                    if (actors[0].x >= 96) {
                        actor3Timer++;
                        if (actor3Timer >= 250 || (stage == 5 && (actors[0].flags & 8) == 8)) {
                            player.counter = 13;
                        }
                    }
                } else if (player.counter == 13) {
                    if (actors[0].x < 96 || actionCode == 62) {
                        player.counter = 12;
                        actor3Timer = 50;
                        return;
                    }

                    hitBoxes[0xe] = hitBoxes[0] = 6;

                    if (overlapsLeader()) {
                        player.counter = 11;
                    }

                    player.aiState = -1;
                }
            } else if (stage == 1) {
                if (phase == 4) {
                    if (player.counter == 4) {
                        player.aiState = 2;
                        if (player.step == 2) {
                            done = true;
                        }
                    } else if (player.counter == 0) {
                        if (overlapsLeader()) {
                            showMessage(1);
                            player.counter = 1;
                            player.aiState = -1;
                        } else {
                            player.aiState = 3;
                        }
                    } else {
                        if (overlapsLeader()) {
                            if (player.counter == 1) {
                                if (player.aiState == 4 && !blocked) {
                                    player.counter = 2;
                                } else if (!blocked) {
                                    showMessage(2);
                                    player.aiState = 4;
                                }
                            }
                            if (player.counter == 2) {
                                player.aiState = 4;
                                if (player.step == 4 && !blocked) {
                                    player.counter = 3;
                                }
                            }
                            if (player.counter == 3) {
                                if (player.aiState == 5 && !blocked) {
                                    player.counter = 31;
                                } else if (!blocked) {
                                    showMessage(3);
                                    player.aiState = 5;
                                }
                            }
                            if (player.counter == 31) {
                                player.aiState = 5;
                                if (player.step == 5 && !blocked) {
                                    player.counter = 4;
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
                if (player.counter != 16 || phase != 2) {
                    pendingMessage = 48;
                    checkPhase();
                } else {
                    if (overlapsLeader()) {
                        player.aiState = 7;
                    } else {
                        if (actors[6].counter >= 30) {
                            actors[6].counter--;
                            return;
                        }
                        done = false;
                        startReprimand();
                    }
                }
            } else if (stage == 4) {
                pendingMessage = 17;
                checkPhase();
            } else if (stage == 5) {
                if (phase == 4) {
                    if (player.step != 8) {
                        if (player.aiState != 8 && player.counter != 19) {
                            replaceMessage(27);
                            player.aiState = 8;
                        } else {
                            actor3Timer = 0;
                            if (player.counter == 19) {
                                if (overlapsLeader()) {
                                    player.aiState = 8;
                                } else {
                                    startReprimand();
                                }
                            } else if (!blocked) {
                                   player.counter = 19;
                               }
                        }
                    } else {
                        if (actor3Timer == 8) {
                            soundManager.play(SoundManager.LLAMA_DOOR_SFX, 1);
                        }
                        actor3Timer++;
                        if (actor3Timer >= 30) {
                            player.counter = 16;
                            showMessage(28);
                            done = true;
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
                    focusLocked = true;
                }
                checkPhase();
            }
        }
    }

    private void planActor1() {
        byte actionId;

        if ((actors[0].flags & 16) == 16) {
            this.hintPending = false;
        }

        if (nightEnding) {
            showMessage(39);
        }

        if (this.blinkPhase == 1) {
            this.blinkPhase = 0;
            replaceMessage(40);
        } else if (this.blinkPhase == 2) {
            this.blinkPhase = 0;
            this.lightInUse = false;
            replaceMessage(42);
            delayTimer2 = 50;
            clearMap();
            removeLamp();
        }

        if (!focusLocked) {
            if (delayTimer2 >= 1) {
                if (this.highlightDisabled) {
                    delayTimer2 = 0;
                    return;
                }
                delayTimer2--;
                if (delayTimer2 == 1) {
                    focusLocked = true;
                    replaceMessage(43);
                    return;
                }
            } else if (this.player.height >= 24 && !this.highlightDisabled) {
                this.player.aiState = -1;
                if ((this.player.flags & 1) != 1) {
                    replaceMessage(19);
                    delayTimer2 = 100;
                    return;
                }
                this.lightInUse = true;
            } else {
                this.lightInUse = false;
                delayTimer2 = 0;
            }
        }

        switch(phase) {
            case 0:
                if (this.player.counter == 4) {
                    if (actionCode == 55) {
                        this.done = true;
                    }
                    if (!blocked) {
                        if (promptCounter >= 100) {
                            this.done = true;
                            return;
                        }
                        promptCounter++;
                        drawYesNoPrompt();
                        if ((promptCounter & 1) == 1) {
                            if (key7Pressed) {
                                this.done = true;
                            }
                            if (key6Pressed) {
                                this.player.counter = 5;
                            }
                        }
                    }
                    return;
                }
                this.player.aiState = -1;
                if (this.player.counter == 5) {
                    if (actionCode == 62) {
                        return;
                    }
                    this.player.counter = 6;
                }
                if (this.player.counter == 6) {
                    if (overlapsLeader() && actionCode == 62) {
                        promptCounter = 0;
                        this.player.counter = 4;
                        showMessage(18);
                    }
                    return;
                }
                this.player.aiState = -1;
                return;
            case 1:
            case 5:
                actionId = 11;
                this.player.aiState = 0;
                actor1Timer = 1;
                break;
            case 6:
                this.player.counter = 6;
                this.player.aiState = 2;
                return;
            case 3:
                actionId = 12;
                this.player.aiState = 1;
                actor1Timer = 7;
                break;
            default:
                this.player.aiState = -1;
                return;
        }

        if (this.player.counter != actor1Timer) {
            if (overlapsLeader()) {
                showMessage(actionId);
            }
            this.player.counter = actor1Timer;
        }
    }

    private void planActor4() {
        if (!this.player.ready) {
            updating = false;
            return;
        }
        if (phase == 3) {
            this.player.aiState = 1;
            return;
        }
        if (phase == 1) {
            this.player.aiState = 0;
            return;
        }
        if (phase == 6) {
            this.player.aiState = 3;
            return;
        }

        if (phase == 0) {
            if (stage == 3) {
                if (this.player.counter == 6) {
                    this.player.timer = 128;
                    if (this.player.step == 3) {
                        this.player.aiState = 4;
                        return;
                    }
                    this.player.aiState = -3;
                    if ((this.player.flags & 128) == 128) {
                        if (this.player.step == 5) {
                            this.player.ready = false;
                            this.player.height = 0;
                            this.player.y = 0;
                            this.player.x = 0;
                            this.done = true;
                        }
                        this.player.aiState = 5;
                    }
                    return;
                }
                if (this.player.step == 3) {
                    this.player.kind = 6;
                    this.player.counter = 6;
                    return;
                }
            }
            this.player.aiState = 3;
            return;
        }

        if (phase == 5) {
            if (stage == 2 && actors[2].counter < 4) {
                updating = false;
                return;
            }
            this.player.counter = 1;
            this.player.aiState = 0;
            return;
        }

        if (stage < 3) {
            if (this.player.counter == 4) {
                actor4Counter++;
                if (actor4Counter < 65 && actionCode == 64) {
                    if ((actors[0].flags & 16) == 0) {
                        this.player.counter = 0;
                    }
                    return;
                }
                this.player.counter = 5;
                phaseTimer = 0;
                return;
            }
            if (this.player.counter == 5) {
                this.player.aiState = -2;
                if (this.player.step == -2) {
                    this.player.counter = 0;
                    alertFlag = true;
                    actor3Timer = 201;
                    this.player.eventFlags = (this.player.eventFlags | 1);
                }
                return;
            }
            if (this.player.step == 2 && isBlocked()) {
                actor4Counter = 0;
                this.player.counter = 4;
                if (overlapsLeader()) {
                    showMessage(4);
                    return;
                }
                this.player.counter = 5;
                phaseTimer = 0;
                return;
            }
            if ((actors[2].eventFlags & 64) == 64 && actors[0].height >= 13) {
                if ((this.player.eventFlags & 16) == 0) {
                    this.player.aiState = -1;
                    if (overlapsLeader() && !blocked) {
                        this.player.step = -1;
                        resetActor();
                        this.player.eventFlags |= 16;
                        showMessage(53);
                        updating = false;
                    }
                    return;
                }
                if ((this.player.eventFlags & 8) == 0) {
                    this.player.aiState = 2;
                    if (overlapsLeader()) {
                        if (this.player.step == 2 && !blocked) {
                            this.player.eventFlags |= 8;
                            showMessage(54);
                        }
                        return;
                    }
                }
            }
            this.player.counter = 0;
            this.player.aiState = 2;
        }
    }

    private void planActor7() {
        if (!visitorActive) {
            updating = false;
            return;
        }
        if (phase == 3) {
            this.player.aiState = 1;
            return;
        }
        if (phase == 1) {
            this.player.aiState = 0;
            return;
        }
        if (stage == 5) {
            if (this.player.step == 4) {
                visitorActive = false;
                this.player.height = 0;
                this.player.y = 0;
                this.player.x = 0;
            }
            this.player.aiState = 4;
        }

        if (phase == 6 || phase == 0) {
            this.player.aiState = 3;
            return;
        }

        if (phase == 5) {
            this.player.aiState = 0;
            return;
        }

        if (this.player.counter == 20) {
            if (this.player.step == this.player.aiState) {
                this.player.aiState = commandValue & 3;
            }
            return;
        }

        if (stage == 4 && this.player.aiState == -2 && (actors[3].flags & 16) == 16) {
            this.player.counter = 20;
            this.player.aiState = 1;
            actors[3].counter = 21;
            return;
        }

        if ((this.player.flags & 16) == 16) {
            this.player.aiState = -2;
            this.player.timer = 0;
            return;
        }

        if (this.hintPending || (actors[3].flags & 16) == 16 || actors[3].counter == 11) {
            this.player.aiState = 2;
            this.player.counter = 20;
            return;
        }

        this.hintPending = false;
        phaseTimer = 0;
        if ((actors[0].flags & 16) == 16) {
            if (this.player.counter == 7) {
                this.player.aiState = -1;
                if (overlapsLeader() && !blocked) {
                    showMessage(5);
                    shrinkBar(2);
                }
            } else if (overlapsLeader()) {
                this.player.aiState = 3;
            } else {
                this.player.counter = 7;
            }
        } else {
            this.player.aiState = -4;
        }
    }

    private void planActor6() {
        if (!extraActorActive) {
            updating = false;
            return;
        }
        if (stage == 3) {
            if (phase == 1) {
                updating = false;
                return;
            }
            if (phase == 2) {
                updating = false;
                if (this.player.counter == 30) {
                    if (!blocked) {
                        this.player.counter = 31;
                    }
                    return;
                } else if (this.player.counter == 31) {
                    if (overlapsLeader()) {
                        showMessage(50);
                        this.done = true;
                    }
                    return;
                } else {
                    if (overlapsLeader()) {
                        replaceMessage(49);
                        this.player.counter = 30;
                    }
                    return;
                }
            }
            if (phase == 3) {
                this.player.aiState = 0;
                this.player.counter = 0;
                if (this.player.step == 0) {
                    extraActorActive = false;
                }
                return;
            }
        }
        if (stage < 6) {
            return;
        }
        if (this.player.counter == 11) {
            if (!blocked) {
                dropObject();
                this.player.counter = 12;
            }
            updating = false;
        } else if (this.player.counter == 12) {
            if ((actors[0].flags & 128) == 128) {
                showMessage(46);
                this.player.counter = 13;
            }
            updating = false;
        } else if (this.player.counter == 13) {
            if ((actors[0].flags & 64) == 0) {
                if (!focusLocked) {
                    if (actionCode == 114 || !blocked) {
                        deathTimer = 255;
                    } else {
                        deathTimer = 1;
                    }
                }
                updating = false;
                return;
            }
            if (!blocked) {
                showMessage(35);
                this.player.counter = 14;
            }
            updating = false;
        } else if (this.player.counter == 14) {
            if (!blocked) {
                actor6Counter = 0;
                this.player.counter = 15;
                showMessage(47);
            }
            updating = false;
        } else if (this.player.counter == 15) {
            actor6Counter++;
            if (actor6Counter == 40) {
                clearView();
                clearMap();
                this.player.aiState = 1;
                this.highlightDisabled = false;
                actors[0].flags = actors[0].flags & 127;
                drawInventory(actors[0].flags, 128);
                actorTypes[0].carrying = false;
                actorTypes[0].grabLocked = false;
                actorTypes[0].carriedIndex = 0;
                actorTypes[0].x = 0;
                actorTypes[0].y = 0;
                actorTypes[0].height = 0;
                actorTypes[0].direction = 0;
                this.player.counter = 16;
                return;
            }
            updating = false;
        } else if (this.player.counter == 16) {
            if (actionCode == 103) {
                spriteCursor.visible = true;
                if (this.player.step == 1 && actors[0].height < 30) {
                    focusLocked = true;
                    this.completed = true;
                    showMessage(36);
                }
            }
        } else if (actionCode == 115) {
            this.eventFlags |= 2048;
            replaceMessage(33);
            this.player.counter = 11;
            updating = false;
        } else {
            updating = false;
        }
    }

    private void planActor2() {
        if (actor2Dying == 2) {
            updating = false;
            return;
        }
        if (actor2Dying == 1) {
            this.player.height++;
            if (this.player.height >= 20) {
                this.player.height = 0;
                this.player.y = 0;
                this.player.x = 0;
                actor2Dying = 2;
                this.player.step = 0;
            }
            updating = false;
            return;
        }
        if (actors[3].counter == 11) {
            updating = false;
            return;
        }
        if (phase == 0 || phase == 6) {
            this.player.aiState = 7;
            this.player.counter = 8;
            return;
        }
        if (phase == 5) {
            if (this.player.counter == 12) {
                this.player.aiState = -2;
                if (this.player.step == -2) {
                    actors[3].counter = 11;
                    this.player.counter = 6;
                }
                return;
            }
            if (this.player.counter == 0) {
                this.player.timer = 2;
                this.player.aiState = 6;
                if (this.player.step != 6) {
                    return;
                } else {
                    this.player.counter = 2;
                }
            }
            if (this.player.counter < 4) {
                if (actors[0].height < 12) {
                    this.player.counter = 4;
                    return;
                }
                this.player.aiState = -1;
                if (this.player.counter == 2) {
                    if (overlapsLeader()) {
                        replaceMessage(9);
                        this.player.counter = 3;
                        actor2Counter = 0;
                    }
                    return;
                } else if (this.player.counter == 3) {
                    actor2Counter++;
                    if (actor2Counter >= 250) {
                        replaceMessage(10);
                        this.player.counter = 12;
                    }
                    return;
                }
            }
            if (this.player.counter == 4) {
                this.player.aiState = 4;
                if (this.player.step == 4) {
                    if ((actors[4].ready && actors[4].x < 98) || (visitorActive && actors[7].x < 98)) {
                        updating = false;
                        return;
                    }
                    this.player.counter = 5;
                    doors[5].enabled = false;
                    doors[6].enabled = false;
                }
            } else if (this.player.counter == 5) {
                this.player.aiState = 5;
                statusIcon = 223;
                if (actors[0].x < 96) {
                    this.player.counter = 12;
                }
                advanceProgress();
            } else {
                if (this.player.counter == 6) {
                    this.player.aiState = 0;
                    advanceProgress();
                }
                if (this.player.counter == 11) {
                    if (!blocked) {
                        actor2Dying = 1;
                    }
                    return;
                } else if (this.player.counter == 7) {
                    if (stage == 5 && (actionCode == 34 || actionCode == 34)) {
                        this.player.step = 1;
                        this.player.counter = 11;
                        replaceMessage(31);
                    }
                }
            }
        } else if (phase == 1) {
            this.player.counter = 9;
            this.player.aiState = 0;
        } else {
            if (this.player.step == 2) {
                this.player.counter = 0;
                this.player.timer = 0;
                if ((this.player.flags & 2) == 2) {
                    this.player.flags = this.player.flags & 253;
                    actorTypes[6].carrying = false;
                    actorTypes[6].grabLocked = false;
                    actorTypes[6].carriedIndex = 0;
                    actorTypes[6].x = 53;
                    actorTypes[6].y = 53;
                    actorTypes[6].height = 19;
                    actorTypes[6].direction = 0;
                }
            }
            if (this.player.counter == 0) {
                if (overlapsLeader()) {
                    if (this.player.aiState == 3) {
                        if ((this.player.eventFlags & 128) == 0) {
                            if (actors[0].y < 56) {
                                this.player.eventFlags |= 128;
                                replaceMessage(51);
                            }
                            return;
                        } else if ((this.player.eventFlags & 64) == 0 && stage == 2 && !blocked) {
                            this.player.eventFlags |= 64;
                            showMessage(52);
                            return;
                        } else {
                            return;
                        }
                    }
                    resetActor();
                    if (!skipPressed) {
                        updating = false;
                    } else {
                        this.player.aiState = 3;
                    }
                    return;
                } else {
                    this.player.aiState = 2;
                    return;
                }
            }
            if (phase == 2) {
                if (this.player.counter == 9 && stage == 5) {
                    this.player.aiState = 8;
                    placeObject(actorTypes[0], 0, 0, 0);
                    if (this.player.step == 8 && actors[5].step == 2) {
                        actors[5].ready = false;
                        actors[5].height = 0;
                        actors[5].y = 0;
                        actors[5].x = 0;
                        this.player.counter = 10;
                        return;
                    }
                    return;
                }
                this.player.counter = 10;
                this.player.aiState = 2;
            }
        }
    }

    private void planActor5() {
        if (!this.player.ready) {
            updating = false;
            return;
        }
        switch(phase) {
            case 0:
            case 6:
                this.player.aiState = 2;
                this.player.step = 2;
                return;
            case 1:
                if (blocked && this.player.aiState == -1) {
                    return;
                }
                this.player.aiState = 0;
                if (stage == 5 && (this.player.counter & 1) == 0) {
                    if (actors[0].x < 96) {
                        this.player.counter |= 1;
                        return;
                    }
                    this.player.aiState = -1;
                    if (this.player.step == -1) {
                        replaceMessage(15);
                        this.player.counter |= 1;
                    }
                    return;
                }
                return;
            case 2:
            case 4:
                if ((this.player.counter & 2) == 0) {
                    if ((this.player.step >= 2 || this.player.step == -1) && stage >= 2 && actors[3].aiState != -1) {
                        if ((this.player.counter & 4) == 0 && !blocked && overlapsLeader()) {
                            this.player.counter = 4;
                            this.player.aiState = -1;
                            showMessage(55);
                            return;
                        } else if ((this.player.counter & 4) == 4) {
                            this.player.aiState = -1;
                            if (!blocked) {
                                this.player.aiState = 2;
                                this.player.step = 3;
                                this.player.counter |= 2;
                                return;
                            }
                            return;
                        }
                    }
                }
                if (this.player.step == -1) {
                    if (!blocked) {
                        showMessage(38);
                        this.done = true;
                        return;
                    }
                    return;
                } else if (this.player.step == 2) {
                    if (stage == 5) {
                        updating = false;
                        return;
                    }
                    if (stage == 4 && phase == 2) {
                        this.player.aiState = -1;
                        if (overlapsLeader()) {
                            showMessage(44);
                            return;
                        }
                        return;
                    }
                    this.player.aiState = 3;
                    return;
                } else {
                    this.player.aiState = 2;
                    return;
                }
            case 3:
                this.player.aiState = 1;
                return;
            default:
                this.player.aiState = 0;
                return;
        }
    }

    private static int popWord() {
        pieceCount--;
        return pathData[pieceCount];
    }

    private static int readWord() {
        writePos++;
        return pathData[writePos] & 65535;
    }

    private void headTowards(ActorState target) {
        int moveResult = tryMove(target);
        tileData = scratch;
        ActorState originalPlayer = this.player;
        this.player = mainActor;
        computeBounds();
        this.player = originalPlayer;
        if (moveResult == -3) {
            this.player.step = this.player.aiState;
        }
    }

    private void typeText() {
        int glyph;

        if (!blocked) {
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
                blocked = false;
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
            int direction = dirTable[entry];
            int rx = cellX + dirArray[(direction << 1) + 0];
            int ry = cellY + dirArray[(direction << 1) + 1];
            tileData[(ry * 24) + rx] &= 0x7F;

            if (tryMarkCell(rx, ry, tileData[(ry * 24) + rx], tile, false)) {
                tileData[(ry * 24) + rx] &= 0x7F;
                recordStep(direction);
                setOccupancy(player.state);
                mapData = mapBackup;
                updateCompanion();
                return;
            }
        }

        setOccupancy(player.state);
        mapData = mapBackup;
    }

    private boolean isNearDoor(ActorState actor, int size) {
        int localX = actor.x - (player.x - 1);
        if (localX < 0 || localX >= size) {
            return false;
        } else {
            int localY = actor.y - (player.y - 1);
            return localY >= 0 && localY < size;
        }
    }

    private int prepareDrop() {
        int objectBit = 256;
        player.grabTimer--;

        if (player.grabTimer != -1) {
            return -1;
        }
        player.grabTimer++;

        int objectIndex = 0;

        do {
            if (objectIndex >= 8) {
                return -1;
            }
            objectBit >>= 1;
            if ((player.flags & objectBit) != 0) {
                break;
            }
            objectIndex++;
        } while (true);

        dropX = player.x + (2 * dirArray[(player.direction << 1) + 0]);
        dropY = player.y + (2 * dirArray[(player.direction << 1) + 1]);
        dropHeight = player.height;

        int row = rowOf(player.height);
        int relHeight = player.height - row;
        int dropInFront = 0;

        if (row == baseIndex && checkBounds(dropX, dropY)) {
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

            dropHeight = baseIndex + tileVal;
            dropInFront = 1;
        }

        if (dropInFront == 0) {
            dropX = player.x;
            dropY = player.y;
            dropHeight = player.height;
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
        pathData[pieceCount] = (short) value;
        pieceCount++;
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
        graphics.drawImage(imageSprite, left - sheetX, y - (sheetRow << 3), Graphics.TOP | Graphics.LEFT);
    }

    private void updateReflections() {
        if (hasPending) {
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

    // desplaza la linea de mensaje un caracter y la dibuja en pantalla
    private void scrollPhaseName() {
        if (phaseDelay != 0) {
            phaseDelay--;
            byte glyph = 32;
            if (phaseDelay < 7) {
                glyph = phaseNames[phaseFrame];
                phaseFrame++;
            }
            footerGraphics.setClip(0, 0, 56, 8);
            footerGraphics.drawImage(footerImage, -8, 0, 0);
            footerGraphics.setColor(8405056);
            footerGraphics.fillRect(48, 0, 8, 8);
            footerGraphics.setClip(48, 0, 8, 8);
            footerGraphics.drawImage(currentImage, 48 - (glyph - 45) * 8, 0, 0);
            graphics.drawImage(footerImage, 64, 198, 0);
        }
    }

    // reconstruye la ruta hasta la meta y la recorre paso a paso
    private void replayRoute() {
        pieceCount = startIndex;
        int curY = popWord();
        int curX = popWord();
        writePos = queueCapacity;
        pushWordReverse(-1);
        pushWordReverse(-1);
        pushWordReverse(exitX);
        pushWordReverse(foundY);
        pushWordReverse(waitTime ^ 2);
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
                if (player.walking && ((player.direction ^ dir) & 1) != 0) {
                    player.altPose = !player.altPose;
                }
                if (player.direction != dir) {
                    faceTarget(dir);
                    player.direction = dir;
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
            checkBounds(player.x, player.y);
            arrived = cellX == stepX && cellY == stepY;
        }
    }

    private void startReprimand() {
        if (player.counter < 128) {
            resetActor();
            replaceMessage(8);
            shrinkBar(2);
            player.counter = player.counter + 128;
            updating = false;
        }
    }

    private void redrawBottomPanel() {
        clearBottomBar();
        drawFooter();
        drawDayAndPhase();
        drawInventory(actors[0].flags, 255);
        shrinkBar(0);
        if (!sceneReady) {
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
                if (actor.walking) {
                    actor.x--;
                }
                this.player = actor;
                this.spriteCursor = sprite;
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
        if ((actors[2].flags & 1) == 0 && lightTimer == 0) {
            return;
        }
        lightTimer = 0;
        lightInUse = false;
        actors[1].flags = actors[1].flags & ~1;
        actors[2].flags = actors[2].flags & ~1;
        pendingObject = true;
        actorTypes[7].carrying = false;
        actorTypes[7].grabLocked = false;
        actorTypes[7].carriedIndex = 0;
        actorTypes[7].x = 0;
        actorTypes[7].y = 0;
        actorTypes[7].height = 0;
        actorTypes[7].direction = 0;
    }

    private void resetMotion() {
        player.commandIndex = 0;
        player.active = false;
        player.commandCount = 0;
    }

    // rellena la rejilla de 24x24 con los bloques del mapa que caen en la vista
    private void buildTileGrid() {
        for (int i = 0; i < 576; i++) {
            tileData[i] = 0;
        }
        computeBounds();
        int pos = new int[]{0, 1104, 1376}[floorIndex(baseIndex)];
        int header;
        while ((objectMap[pos] & 0xff) != 255 && ((header = objectMap[pos + 0] & 0xff) & 7) != 0) {
            if ((header & 7) >= 6) {
                return;
            }
            int width = objectMap[pos + 3] & 0xff;
            int height = objectMap[pos + 4] & 0xff;
            if ((header & 8) == 0) {
                height = width & 0xf;
                width = width >> 4 & 0xf;
            }
            int tile = header >> 4 & 0xf;
            int left = objectMap[pos + 1] & 0xff;
            int top = objectMap[pos + 2] & 0xff;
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
        updating = true;
        switch (player.index) {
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
        applyMask(player.attributes);
        stepActor();
        planRoute();
    }

    private void runFrame() {
        if (needsReset) {
            needsReset = false;
            mainActor = actors[0];
            objectIndex = 2292;
            tileIndex = 8395;
            resetGame();
            resetActors();
            if (pendingLoad) {
                loadGame();
                pendingLoad = false;
                if (!hasPending) {
                    openMirror();
                }
            }
            updateTint();
            viewCenterY = -1;
            viewCenterX = -1;
            sceneReady = false;
            redrawBottomPanel();
        }
        GameCanvas.frameDelay = 166;
        if (starPressed) {
            GameCanvas.frameDelay = 16;
        }
        playerFlags = actors[0].frame;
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
            player = actors[i];
            spriteCursor = sprites[i];
            updateActor();
        }
        frameStepped = false;
        updateEffects();
        updateReflections();
        updateBackground();
        if (sceneReady) {
            redrawBottomPanel();
            sceneReady = false;
        }
        if ((actors[0].frame & 1) != 0 && !blocked && (SoundManager.currentTrack == SoundManager.STEP_SFX || !soundManager.isPlaying())) {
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
                out.writeBoolean(highlightDisabled);
                out.writeInt(phaseTimer);
                out.writeInt(lightTimer);
                out.writeInt(delayTimer2);
                out.writeInt(blockState);
                out.writeBoolean(hintPending);
                out.writeBoolean(pendingObject);
                out.writeInt(focusActor);
                out.writeInt(idleCounter);
                out.writeBoolean(alertFlag);
                out.writeInt(lastPhase);
                out.writeInt(actorsNotInPlace);
                out.writeBoolean(focusLocked);
                out.writeInt(actor6Counter);
                out.writeInt(actor3Timer);
                out.writeInt(promptCounter);
                out.writeBoolean(done);
                out.writeInt(positionCheck);
                out.writeInt(actor2Counter);
                out.writeInt(actor2Dying);
                out.writeBoolean(extraActorActive);
                out.writeInt(statusIcon);
                out.writeBoolean(completed);
                out.writeBoolean(visitorActive);
                out.writeInt(scoreBar);
                out.writeInt(stage);
                out.writeInt(phase);
                out.writeBoolean(hasPending);
                out.writeInt(eventFlags);
                out.writeInt(riddleIndex);
                out.writeBoolean(messageShown);
                out.writeBoolean(blocked);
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
                    writeActor(actorTypes[i], out);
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
            stream.writeBoolean(actor.extraStep);
            stream.writeBoolean(actor.walking);
            stream.writeBoolean(actor.altPose);
            stream.writeBoolean(actor.mirrored);
            stream.writeInt(actor.offsetX);
            stream.writeInt(actor.offsetY);
            stream.writeInt(actor.state);
            stream.writeBoolean(actor.grabbable);
            stream.writeInt(actor.flags);
            stream.writeInt(actor.timer);
            stream.writeInt(actor.grabTimer);
            stream.writeInt(actor.range);
            stream.writeInt(actor.frameWidth);
            stream.writeInt(actor.attributes);
            stream.writeInt(actor.aiState);
            stream.writeInt(actor.step);
            stream.writeBoolean(actor.ready);
            stream.writeInt(actor.eventFlags);
            stream.writeBoolean(actor.grabLocked);
            stream.writeBoolean(actor.carrying);
            stream.writeByte(actor.carriedIndex);
            stream.writeInt(actor.maskBit);
            stream.writeBoolean(actor.open);
            stream.writeBoolean(actor.reversed);
            stream.writeBoolean(actor.enabled);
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
        spriteCursor.depth = 0;
    }

    private boolean tryGrab(ActorState other, int mask) {
        spriteCursor = sprites[player.index];
        if (player.grabLocked) {
            return false;
        }
        int fromX = player.x;
        int fromY = player.y;
        int fromHeight = player.height;
        if (player.carrying) {
            if (!other.grabbable) {
                return false;
            }
            fromX = actors[player.carriedIndex].x;
            fromY = actors[player.carriedIndex].y;
            fromHeight = actors[player.carriedIndex].height;
        }
        int rise;
        if ((rise = fromHeight - other.height) >= 0 && rise < 5) {
            if (fromX != other.x + 2 * dirArray[other.direction * 2 + 0]) {
                return false;
            }
            if (fromY != other.y + 2 * dirArray[other.direction * 2 + 1]) {
                return false;
            }
            if (player.carrying) {
                actors[player.carriedIndex].flags = actors[player.carriedIndex].flags ^ mask;
            }
            if (spriteCursor.visible) {
                spriteCursor.dirty = true;
                spriteCursor.erase = true;
                resetSpriteDepth();
            }
            player.carriedIndex = other.index;
            player.carrying = true;
            player.grabLocked = true;
            other.grabTimer = 16;
            other.flags |= mask;
            if (isInGrid()) {
                soundManager.play(SoundManager.PICK_UP_SFX, 1);
            }
            return true;
        }
        return false;
    }

    private boolean advanceProgress() {
        if (player.step != player.aiState) {
            return false;
        }
        player.counter++;
        return true;
    }

    private static void setBlockDepth(int height) {
        if (height != 255) {
            charValues[15] = (byte) (cursorTileY + (height >> 1) + cursorTileX - 15);
            charValues[16] = (byte) (cursorTileY + (height >> 1) - cursorTileX + 16);
        }
    }

    private void updateClimb() {
        player.extraStep = false;
        if (!player.walking) {
            if (waitCounter == 1) {
                player.height++;
                player.walking = true;
            } else if (waitCounter == -1) {
                player.height--;
                player.walking = true;
                player.extraStep = true;
            } else if (waitCounter != 0) {
                return;
            }
            if (waitCounter == 0) {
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
            if (!player.altPose) {
                if (waitCounter == 1) {
                    player.height++;
                } else {
                    if (waitCounter != -1) {
                        return;
                    }
                    player.height--;
                    player.extraStep = true;
                }
                if (waitCounter == slopeDir) {
                    player.walking = false;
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
            if ((isTurnPhase() ? slopeDir : waitCounter) != 0) {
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
            actor.grabbable = false;
            actor.flags = 0;
            actor.timer = 0;
            actor.grabTimer = 0;
            actor.frame = 0;
            actor.mirrored = false;
            actor.offsetX = -2;
            actor.offsetY = -34;
            actor.state = 16;
            actor.index = (byte)i;
            actor.direction = 0;
            actor.extraStep = false;
            actor.altPose = false;
            actor.walking = false;
            actor.frames = defaultPattern;
            actor.frameWidth = 8;
            actor.step = -6;
            actor.counter = 0;
            actor.attributes = 63;
            actor.commandIndex = 0;
            actor.active = false;
            actor.commandCount = 0;
            actor.commands[0] = 16;
        }
        actors[0].flags = 32;
        actors[0].timer = 252;
        actors[0].range = 8;
        actors[0].x = 136;
        actors[0].y = 168;
        actors[0].height = 0;
        actors[0].counter = 0;
        riseStep = 2;
        actors[0].frames = actor0Pattern;
        actors[1].state = 32;
        actors[1].timer = 3;
        actors[1].range = 8;
        actors[1].x = actors[0].x - 2;
        actors[1].y = actors[0].y + 2;
        actors[1].height = actors[0].height;
        actors[1].offsetY = -32;
        actors[1].step = -1;
        actor1Timer = 0;
        idleTicks = 0;
        promptCounter = 0;
        actors[1].frames = actor1Pattern;
        actors[1].attributes = 60;
        actors[1].route = actor1Data;
        actors[2].x = 38;
        actors[2].y = 38;
        actors[2].height = 15;
        actors[2].timer = 3;
        actors[2].range = 63;
        actors[2].eventFlags = 0;
        actor2Dying = 0;
        actors[2].kind = 2;
        actors[2].route = actor2Data;
        actors[3].x = 136;
        actors[3].y = 132;
        actors[3].height = 2;
        actors[3].timer = 16;
        actors[3].range = 25;
        actors[3].grabbable = true;
        alertFlag = false;
        actor3Timer = 0;
        pendingMessage = 0;
        actors[3].kind = 1;
        actors[3].route = actor3Data;
        actors[4].x = 40;
        actors[4].y = 72;
        actors[4].height = 15;
        actors[4].timer = 0;
        actors[4].range = 63;
        actors[4].eventFlags = 0;
        actors[4].ready = true;
        actor4Counter = 0;
        actors[4].kind = 3;
        actors[4].route = actor4Data;
        actors[5].x = 200;
        actors[5].y = 40;
        actors[5].height = 0;
        actors[5].timer = 0;
        actors[5].range = 12;
        actors[5].step = -6;
        actors[5].ready = true;
        actors[5].kind = 0;
        actors[5].attributes = 47;
        actors[5].route = actor5Data;
        actors[6].x = 0;
        actors[6].y = 0;
        actors[6].height = 0;
        actors[6].timer = 0;
        actors[6].range = 63;
        extraActorActive = false;
        actor6Counter = 0;
        actors[6].kind = 5;
        actors[6].route = actor6Data;
        actors[7].x = 0;
        actors[7].y = 0;
        actors[7].height = 0;
        actors[7].range = 63;
        actors[7].grabbable = true;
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
        doors[5].enabled = true;
        doors[5].open = true;
        doors[6].maskBit = 0;
        doors[6].direction = 2;
        doors[6].x = 96;
        doors[6].y = 123;
        doors[6].height = 0;
        doors[6].reversed = false;
        doors[6].enabled = true;
        doors[6].open = true;
    }

    // Runs script opcodes (stored inverted) until one of them reports the end of the step.
    private void runScript()
    {
        boolean stepEnded;
        do {
            byte opcode = (byte)(scriptCode[scriptPos] ^ 0xFF);
            scriptPos++;
            try
            {
                stepEnded = runOpcode(opcode);
            }
            catch (Exception ignored)
            {
                stepEnded = true;
            }
        } while(!stepEnded);
    }

    public final void keyPressed(int keyCode)
    {
        switch(gameCanvas.getGameAction(keyCode))
        {
        case Canvas.UP:
            actionPressed = true;
            break;

        case Canvas.LEFT:
            leftPressed = true;
            break;

        case Canvas.RIGHT:
            rightPressed = true;
            break;

        case Canvas.DOWN:
            skipPressed = true;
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
            actionPressed = false;
            break;

        case Canvas.LEFT:
            leftPressed = false;
            break;

        case Canvas.RIGHT:
            rightPressed = false;
            break;

        case Canvas.DOWN:
            skipPressed = false;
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

    // Next bit of the player's move data, most significant bit first.
    private int readBit()
    {
        if(player.commandIndex == 0)
        {
            player.currentByte = player.commands[player.commandCount];
            player.commandCount++;
        }
        boolean bitSet = (player.currentByte & 1 << 7 - player.commandIndex) != 0;
        player.commandIndex = player.commandIndex + 1 & 7;
        if(bitSet)
            return 1;
        return 0;
    }

    // Decodes one prefix code from the move data; restarts the data on the wrap code and returns -1 at its end.
    private int readCode()
    {
        int code = 0;
        if(player.walking)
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
            if(player.walking)
                return 0;
            player.commandCount = 0;
            player.commandIndex = 0;
            player.active = false;
            code = readCode();
        } else
        {
            player.active = true;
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
            code ^= charMask[3];
        if(keepIndex != 0)
            cursor = code - 97;
        return charValues[code - 97];
    }

    private void makeWayForLeader()
    {
        setOccupancy(0);
        int octant = 0;
        int dx;
        if((dx = player.x - actors[0].x) < 0)
        {
            dx = -dx;
            octant = 4;
        }
        int dy;
        if((dy = player.y - actors[0].y) < 0)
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
            historyBuffer[i] = 0;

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
            highlightDisabled = in.readBoolean();
            phaseTimer = in.readInt();
            lightTimer = in.readInt();
            delayTimer2 = in.readInt();
            blockState = in.readInt();
            hintPending = in.readBoolean();
            pendingObject = in.readBoolean();
            focusActor = in.readInt();
            idleCounter = in.readInt();
            alertFlag = in.readBoolean();
            lastPhase = in.readInt();
            actorsNotInPlace = in.readInt();
            focusLocked = in.readBoolean();
            actor6Counter = in.readInt();
            actor3Timer = in.readInt();
            promptCounter = in.readInt();
            done = in.readBoolean();
            positionCheck = in.readInt();
            actor2Counter = in.readInt();
            actor2Dying = in.readInt();
            extraActorActive = in.readBoolean();
            statusIcon = in.readInt();
            completed = in.readBoolean();
            visitorActive = in.readBoolean();
            scoreBar = in.readInt();
            stage = in.readInt();
            phase = in.readInt();
            hasPending = in.readBoolean();
            eventFlags = in.readInt();
            riddleIndex = in.readInt();
            mainActor = actors[blockState];
            messageShown = in.readBoolean();
            blocked = in.readBoolean();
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
                readActor(actorTypes[l], in);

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
            actor.extraStep = stream.readBoolean();
            actor.walking = stream.readBoolean();
            actor.altPose = stream.readBoolean();
            actor.mirrored = stream.readBoolean();
            actor.offsetX = stream.readInt();
            actor.offsetY = stream.readInt();
            actor.state = stream.readInt();
            actor.grabbable = stream.readBoolean();
            actor.flags = stream.readInt();
            actor.timer = stream.readInt();
            actor.grabTimer = stream.readInt();
            actor.range = stream.readInt();
            actor.frameWidth = stream.readInt();
            actor.attributes = stream.readInt();
            actor.aiState = stream.readInt();
            actor.step = stream.readInt();
            actor.ready = stream.readBoolean();
            actor.eventFlags = stream.readInt();
            actor.grabLocked = stream.readBoolean();
            actor.carrying = stream.readBoolean();
            actor.carriedIndex = stream.readByte();
            actor.maskBit = stream.readInt();
            actor.open = stream.readBoolean();
            actor.reversed = stream.readBoolean();
            actor.enabled = stream.readBoolean();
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
            if(!player.walking)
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
                cellX += directionTable[player.direction * 12 + 10];
                cellY += directionTable[player.direction * 12 + 11];
            }
        }
    }

    private void updateMenu()
    {
        GameCanvas.frameDelay = 16;
        soundManager.stop();
        graphics.setClip(0, 0, 176, 208);
        currentImage = menuImage;
        if(actionPressed)
        {
            actionPressed = false;
            menuIndex--;
        }
        if(skipPressed)
        {
            skipPressed = false;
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
                viewCenterY=-1;
                viewCenterX=-1;
                switch(menuIndex)
                {
                default:
                    break;

                case 0:
                    active=false;
                    currentImage=altImage;
                    return;

                case 1:
                    menuState++;
                    // fall through: the save screen also lists the slots

                case 2:
                    loadSettings();
                    buildLabels();
                    activeLabels=labels;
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
                    active=false;
                    currentImage=altImage;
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
                    active = false;
                    currentImage = altImage;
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
        visibleCount = 0;
        orderCount = 0;
        for(int i = 25; i >= 0; i--)
            if(sprites[i].visible)
            {
                spriteOrder[orderCount] = i;
                orderCount++;
                if(sprites[i].dirty)
                    visibleCount++;
            }

        if(visibleCount == 0)
            return;
        scrollX = 32 - 2 * sprites[mainActor.index].screenX;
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
            spriteCursor = sprites[spriteOrder[l]];
            if(spriteCursor.erase)
            {
                spriteCursor.erase = false;
                spriteCursor.visible = false;
            } else
            {
                updateBounds();

                redrawX = ((spriteCursor.alignedX * 4) / 16) - 2;
                redrawY = (spriteCursor.alignedY / 8) - 5;

                int spriteX = spriteCursor.gridX + 1;
                int spriteY = spriteCursor.gridY + 1;
                drawSprite(spriteOrder[l]);
                markCells(
                            spriteCursor, 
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
        if((turnIndex = player.direction - dir) < 0)
            if((turnIndex = -turnIndex ^ 2) == 0)
                turnIndex = 2;
        shiftBits(turnCodes[(turnIndex << 1) + 0], turnCodes[(turnIndex << 1) + 1]);
    }
}
