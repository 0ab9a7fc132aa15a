import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    static String[] menuOptions;
    static String[] menuEntries;
    static byte[] stateBytes = new byte[104];
    static boolean downPressed;
    static boolean upPressed;
    static boolean skipPressed;
    static boolean actionPressed;
    static boolean menuPressed;
    static boolean leftPressed;
    static boolean selectPressed;
    static boolean rightPressed;
    static boolean softLeftPressed;
    static boolean softRightPressed;
    static int screenX;
    static int screenY;
    static int depth;
    static int auxCounter;
    static int pathStep;
    static short[] hudValues;
    int currentFloor;
    static int frameCounter;
    static int tickCount;
    static int lastKey;
    static int cameraShift;
    boolean redrawAll;
    private Image bgImage;
    private Graphics bgGraphics;
    int eventFlags;
    static byte[] tileData;
    static byte[] surroundings;
    static int workIndex;
    static int workValue;
    static byte[] mapData;
    byte[] frameData;
    private Image backImage;
    private Image footerImage;
    byte[] scratch;
    byte[] historyBuffer;
    static byte[] slotBytes;
    int selection;
    static boolean paused;
    static int menuCursor;
    static boolean menuOpen;
    static Graphics screenGraphics;
    static int scrollX;
    static byte[] roomData;
    int targetX;
    int targetY;
    static int timeLeft;
    int animTick;
    static int viewX;
    static int viewY;
    static int viewZ;
    static final int[] longTonePattern;
    static int scriptPos;
    static final int[] shortTonePattern;
    static int drawX;
    static int drawY;
    static int drawWidth;
    static int drawHeight;
    static int drawColor;
    private Image menuImage;
    static byte[] charValues;
    static byte[] scriptCode;
    static byte[] objectMap;
    static byte[] tileCodes;
    static int roomIndex;
    int tileIndex;
    int objectIndex;
    static byte[] doorBytes;
    static byte[] directionTable;
    int stage;
    static boolean autoPlay;
    static int waitCounter;
    static int roomX;
    static final byte[] poseOffsets;
    static int mapOriginX;
    static int mapOriginY;
    static int mapOriginZ;
    static int mapLayer;
    static byte[] itemSlots;
    static boolean sceneReady;
    static byte[] gridBytes;
    int cursorCol;
    int cursorRow;
    boolean needsRedraw;
    static boolean visitorActive;
    static boolean extraActorActive;
    static byte[] charMask;
    private Graphics headerGraphics;
    boolean focusLocked;
    private Image currentImage;
    String message;
    static int messageIndex;
    boolean messageShown;
    static String[] messageStrings;
    static byte[] rowBytes;
    public final SoundManager soundManager;
    public final GameCanvas gameCanvas;
    static boolean soundEnabled;
    static Image[] images;
    static int imageCount;
    static boolean alertFlag;
    static byte[] spriteData;
    static byte[] spriteIndex;
    boolean dirtyFlag;
    static boolean fullRedraw;
    boolean scrolling;
    static boolean exitRequested;
    static int dayPhase;
    static int riseStep;
    static byte[] bitMasks;
    static final byte[][] savedTables;
    boolean pendingRedraw;
    static int delay;
    boolean pendingObject;
    static int queueCapacity;
    static int[] spriteOrder;
    static int sortCount;
    static int sortIndex;
    private Image marcador;
    int statusIcon;
    static boolean hudHidden;
    static String[] currentMenu;
    private Graphics footerGraphics;
    static int originZ;
    static int originX;
    static int originY;
    int phase;
    static byte[] lineBytes;
    static byte[] lineStarts;
    static byte[] lineEnds;
    static boolean menuActive;
    static int idleTicks;
    static int pathLength;
    static final byte[] neighborTable;
    static int lastDirection;
    private Image altImage;
    static int pathDirection;
    static int scrollY;
    int actionCode;
    int blockState;
    static int clipX;
    static int clipY;
    static int clipWidth;
    int commandValue;
    int commandArg;
    static final byte[] levelBytes;
    static ActorState[] actorTypes;
    int objectCount;
    static short[] baseOffsets;
    static int queueHead;
    static int queueTail;
    int queueSize;
    static int textOffset;
    static int textLength;
    int focusActor;
    int rotation;
    static int waitTime;
    static int viewRotation;
    static final byte[] heightTable;
    static int fontHeight;
    static int seedColor;
    static int[] slotIds;
    boolean highlightDisabled;
    static Image pergamino2;
    static Image pergamino;
    boolean hintPending;
    static int scriptState;
    ActorState player;
    ActorState mainActor;
    static ActorState[] actors;
    static short[] queue;
    static final byte[] animationTable;
    static ActorState selectedActor;
    static byte[] actorFlags;
    static int boxX;
    static int boxY;
    static int boxWidth;
    static int boxHeight;
    static int lineCount;
    static int lineIndex;
    static int startCellX;
    static int goalCellX;
    static int searchDepth;
    int viewCenterX;
    static int cellX;
    static int cellZ;
    static int cellIndex;
    static int startCellY;
    static int goalCellY;
    static int searchSteps;
    int viewCenterY;
    static int cellY;
    static byte[] textBytes;
    static byte[] hudBytes = new byte[12];
    static byte[] timerBytes;
    static byte[] counterBytes;
    static byte[] markerBytes;
    static byte[] pathBytes;
    static byte[] maskBytes;
    static boolean showHud;
    static ActorState[] doors;
    static int doorCount;
    static int doorIndex;
    static byte lastInput;
    boolean turnLeft;
    boolean turnRight;
    static boolean updating;
    static byte[] menuBytes;
    static int hudX;
    static int hudY;
    static Image titleImage;
    static int titleTimer;
    static boolean firstRun;
    Sprite spriteCursor;
    static Sprite[] sprites;
    private Image overlayImage;
    private Image shadowImage;
    static int spriteCount;
    static byte[] rotationBytes;
    static byte[] heightBytes;
    static byte[] depthBytes;
    static byte[] dialogData;
    static byte[] scriptBytes;
    static byte[] scriptSource;
    static int commandBase;
    int hintTimer;
    static int blinkTimer;
    static int blinkColor;
    private Image iconImage;
    boolean gameOver;
    static boolean saving;

    static {
        textBytes = new byte[40];
        pathBytes = new byte[36];
        timerBytes = new byte[24];
        counterBytes = new byte[20];
        markerBytes = new byte[8];
        maskBytes = new byte[16];
        lineStarts = new byte[7];
        rowBytes = new byte[7];
        lineBytes = new byte[7];
        lineEnds = new byte[7];
        gridBytes = new byte[49];
        slotBytes = new byte[32];
        bitMasks = new byte[8];
        levelBytes = new byte[21];
        neighborTable = new byte[49];
        poseOffsets = new byte[224];
        heightBytes = new byte[24];
        rotationBytes = new byte[24];
        depthBytes = new byte[24];
        heightTable = new byte[32];
        doorBytes = new byte[8];
        itemSlots = new byte[16];
        actorFlags = new byte[8];
        shortTonePattern = new int[]{32768, 1, 16384, 3, 27648, 6, 24576, 3};
        longTonePattern = new int[]{32768, 2, 8192, 4, 49152, 2, 12288, 4, 32768, 1};
        animationTable = new byte[240];
        spriteData = new byte[304];
        spriteIndex = new byte[24];
        directionTable = new byte[48];
        messageStrings = new String[0];
        scriptCode = new byte[2318];
        objectMap = new byte[2304];
        tileCodes = new byte[8704];
        scriptSource = new byte[1562];
        dialogData = new byte[2409];
        roomData = new byte[5564];
        savedTables = new byte[][]{stateBytes, poseOffsets, heightBytes, rotationBytes, depthBytes, heightTable,
                doorBytes, itemSlots, actorFlags, animationTable, spriteData, spriteIndex, directionTable, hudBytes,
                textBytes, pathBytes, timerBytes, counterBytes, markerBytes, maskBytes, lineStarts, rowBytes,
                lineBytes, lineEnds, gridBytes, slotBytes, bitMasks, levelBytes, neighborTable, scriptCode,
                objectMap, tileCodes, roomData, scriptSource, dialogData};
        actionPressed = false;
        skipPressed = false;
        leftPressed = false;
        rightPressed = false;
        selectPressed = false;
        downPressed = false;
        upPressed = false;
        menuPressed = false;
        softLeftPressed = false;
        softRightPressed = false;
        screenGraphics = null;
        sceneReady = false;
        saving = false;
        hudHidden = false;
        showHud = true;
        firstRun = true;
        titleTimer = 0;
        menuBytes = new byte[7];
        textLength = 0;
        spriteCount = 0;
        menuEntries = new String[7];
        pergamino2 = null;
        menuOptions = new String[]{"CONTINUAR", "GRABAR", "CARGAR", "SONIDO ", "AYUDA", "REINICIAR", "SALIR"};
        currentMenu = menuOptions;
        menuActive = false;
        menuOpen = false;
        charValues = new byte[17];
        charMask = new byte[4];
        surroundings = new byte[16];
        slotIds = new int[8];
        images = new Image[24];
        baseOffsets = new short[]{0, 176, 184};
        queueCapacity = 1024;
        queue = new short[queueCapacity * 2];
        hudValues = new short[20];
        spriteOrder = new int[26];
        autoPlay = false;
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

        menuImage = loadImageAlt("/fuente.png");
        currentImage = altImage;
        marcador = loadImage("/marcador.png");
        pergamino = loadImage("/pergamino.png");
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
        buildLevel();
        exitRequested = true;
        scriptBytes = scriptSource;
        scriptState = 0;
    }

    private void initGame() {
        soundManager.play2(SoundManager.CAMPANILLAS2, 1);
        advanceTurn();
        statusIcon = 223;
    }

    private void initLevel() {
        if (stage == 5) {
            placeActor(actorTypes[2], 27, 35, 24);
            placeActor(actorTypes[4], 137, 62, 8);
            return;
        }
        if (stage == 6) {
            placeActor(actorTypes[5], 53, 53, 19);
            placeActorAt(actors[6], 18, 101, 24, 3);
            extraActorActive = true;
        }
    }

    private void resetLevel() {
        soundManager.play2(SoundManager.CAMPANILLAS2, 1);
        advanceTurn();
        if (stage == 3) {
            extraActorActive = false;
            ActorState actor = actors[6];
            ActorState actorCopy6 = actors[6];
            actors[6].height = 0;
            actorCopy6.y = 0;
            actor.x = 0;
        }
    }

    private void initUI() {
        soundManager.play2(SoundManager.CAMPANA_COMPIESPARES2, 1);
        advanceTurn();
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
            openGates();
            if (pendingObject) {
                pendingObject = false;
                placeActor(actorTypes[7], 90, 42, 4);
            }
        }
        if (stage == 2) {
            actors[0].flags &= 0xdf;
            actors[4].flags &= 0xdf;
            placeActor(actorTypes[2], 0, 0, 0);
            setFlags(actors[0].flags, 255);
        }
        if (stage == 3) {
            actors[6].flags = 128;
            placeActor(actorTypes[0], 99, 93, 6);
            actors[6].commandIndex = 0;
            actors[6].commandCount = 0;
            actors[6].commands[0] = 16;
            placeActorAt(actors[6], 200, 36, 0, 0);
            extraActorActive = true;
            actors[3].flags = 0;
            if ((actors[0].flags & 0x10) == 0) {
                placeActor(actorTypes[3], 24, 100, 24);
                hintPending = true;
            }
        }
        if (stage == 5 && (actors[0].flags & 8) == 0) {
            placeActor(actorTypes[4], 0, 0, 0);
        }
    }

    private void initPlayer() {
        soundManager.play2(SoundManager.CAMPANA_COMPIESPARES2, 1);
        if (stage == 4) {
            visitorActive = true;
            placeActorAt(actors[7], 136, 136, 2, 0);
            actors[7].timer = 16;
        }
    }

    private void ringChimes() {
        soundManager.play2(SoundManager.CAMPANILLAS2, 1);
        advanceTurn();
    }

    private void ringBell() {
        soundManager.play2(SoundManager.CAMPANA_COMPIESPARES2, 1);
    }

    private void handleCamera() {
        updating = true;
        prepareFrame();
        commandValue = this.player.commands[0] + commandBase;
        applyMask(this.player.attributes);
        processCurrentEvent();
        if (this.player.aiState != -1) {
            endMove();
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
        if (isAtTeam()) {
            if (actionPressed) {
                waitCounter = 0;
                this.player = lead;
                checkCollision();
                this.player = actors[1];
                int mask;
                if (((mask = surroundings[1] | surroundings[2] | surroundings[5] | surroundings[6]) & 32) != 0) {
                    openCombat();
                    return;
                }
            }
            if (skipPressed) {
                skipTurn();
                return;
            }
            setState(0);
            this.player = lead;
            setState(0);
            this.player = actors[1];
            checkBounds(this.player.x, this.player.y);
            int savedX = cellX;
            int savedY = cellY;
            checkBounds(lead.x, lead.y);
            goalCellX = cellX;
            goalCellY = cellY;
            byte[] savedBase = mapData;
            mapData = tileData;
            boolean reachable = findPath(savedX, savedY);
            clearMap();
            mapData = savedBase;
            setState(actors[1].state);
            this.player = actors[0];
            setState(lead.state);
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
                setDelay(waitTime);
                resolveTurn();
            }
            return;
        }
        pathStep = 0;
        pathDirection = 1;
        if (tryMove(lead) == -1) {
            resolveTurn();
        }
        tileData = scratch;
        ActorState savedPlayer = this.player;
        this.player = mainActor;
        computeBounds();
        this.player = savedPlayer;
    }

    private void updateCursor() {
        if (player.counter == 0) {
            if (blockState != 0)
                return;
            if (rightPressed) {
                rotateActor(1);
                rightPressed = false;
            } else if (leftPressed) {
                rotateActor(-1);
                leftPressed = false;
            } else if (actionPressed) {
                hasTarget();
                finishRound();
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

    private void clearTile() {
        objectMap[objectIndex] = -1;
        tileCodes[tileIndex] = 81;
    }

    // Opens or closes the current door; the turn is undone when something blocks it.
    private boolean setFacing(boolean on) {
        if (on) {
            if (player.open) return true;
        } else if (!player.open) return true;
        player.open = on;
        player.changed = true;
        fillTiles(player.height);
        int step = on ? 1 : -1;
        player.direction = player.reversed ? (player.direction - step) & 3 : (player.direction + step) & 3;
        if (isAtTeam()) {
            cellX += 2 * directionTable[player.direction * 12 + 10];
            cellY += 2 * directionTable[player.direction * 12 + 11];
            if ((tileData[cellY * 24 + cellX] & 0xF0) == 0) {
                if (SoundManager.currentTrack != SoundManager.CAMPANA_COMPIESPARES2
                        && SoundManager.currentTrack != SoundManager.ABADIA_MUSIC)
                {
                    if (on) {
                    	soundManager.play2(SoundManager.PUERTA2, 1);
                    } else {
                    	soundManager.play2(SoundManager.PUERTA_CIERRE2, 1);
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

    private void setFrame(byte slot, int value) {
        spriteCursor.visible = true;
        spriteCursor.dirty = true;
        spriteCursor.depth = value;
        int dir;
        if ((((dir = relativeDir(player.direction)) >> 1 & 1) ^ (player.mirrored ? 1 : 0)) == 1)
            player.mirrored = !player.mirrored;
        byte offset = (byte) (slot * 3);
        spriteCursor.frame = player.frames[offset + 0];
        spriteCursor.width = player.frames[offset + 1];
        spriteCursor.height = player.frames[offset + 2];
        spriteCursor.mirrored = player.mirrored;
        dirtyFlag = true;
    }

    private void updateHud() {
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
    private int findTile() {
        int relX = player.x - (viewCenterX - 12);
        int relY = player.y - (viewCenterY - 12);

        int rowDelta = player.height - currentFloor;

        if (relX < 0 || relX >= 40)
            return -1;
        if (relY < 0 || relY >= 40)
            return -1;
        if (rowOf(player.height) != currentFloor)
            return -1;

        int i;
        switch (rotation) {
            case 1:
                i = relY;
                relY = relX;
                relX = 40 - i;
                break;
            case 2:
                relX = 40 - relX;
                relY = 40 - relY;
                break;
            case 3:
                i = relX;
                relX = relY;
                relY = 40 - i;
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

    private void tick() {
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
        cursorIndex(1);
    }

    private void spawnUnits() {
        for (int i = 0; i < 8; i++) {
            player = actorTypes[i];
            spriteCursor = sprites[15 + i];
            if (findTile() != -1)
                drawEnemy();
            else
                spriteCursor.visible = false;
        }
    }

    private void updateEnemies2() {
        for (int i = 0; i < 8; i++) {
            player = actors[i];
            spriteCursor = sprites[i];
            if (findTile() != -1)
                drawUnit();
            else
                spriteCursor.visible = false;
            setState(player.state);
        }
    }

    private void updateDirections() {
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

    private void updateAllies() {
        for (int i = 0; i < 7; i++) {
            player = doors[i];
            spriteCursor = sprites[8 + i];
            if (findTile() != -1)
                applyMovementOffsets();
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
        if (findTile() != -1) {
            updateDirections();
            setFrame(encodeFacing(), depth);
        } else if (spriteCursor.visible) {
            spriteCursor.erase = true;
            spriteCursor.dirty = true;
            spriteCursor.depth = 0;
        }
        dirtyFlag = true;
    }

    private void saveScore(int value, int slot) {
        int pos = slot * 9;
        int rowMin = charValues[15] & 0xFF;
        int rowMax = charValues[16] & 0xFF;

        for (int pass = 1; pass < 3; pass++) {
            int red = historyBuffer[pos + 3] & 0xFF;
            int green = historyBuffer[pos + 4] & 0xFF;
            int blue = historyBuffer[pos + 5] & 0xFF;
            if (rowMin < red && rowMax < green) {
                red = rowMin;
                green = rowMax;
            }
            historyBuffer[pos + 0] = (byte) red;
            historyBuffer[pos + 1] = (byte) green;
            historyBuffer[pos + 2] = (byte) blue;
            pos += 3;
        }
        pos -= 3;
        historyBuffer[pos + 3] = (byte) rowMin;
        historyBuffer[pos + 4] = (byte) rowMax;
        historyBuffer[pos + 5] = (byte) value;
    }

    private void refreshAll() {
        scanGrid();
        sweepGrid();
        mapGrid();
    }

    private static void cursorIndex(int index) {
        sprites[25].gridX = 254;
        sprites[25].gridY = 254;
        sprites[25].screenX = sprites[index].screenX - 8;
        if (sprites[25].screenX < 0)
            sprites[25].screenX = 0;
        sprites[25].screenY = sprites[index].screenY - 20;
        if (sprites[25].screenY < 0)
            sprites[25].screenY = 0;
        sprites[25].mirrored = sprites[25].mirrored;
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
            updateCursor();
            return;
        }
        waitTurn();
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
}
