import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pantalla principal del juego.
 */
public final class GameScreen {

    static String[] texts;
    static boolean exitRequested;
    static boolean mapLoaded;
    static boolean inMenu;
    static boolean finished;
    static boolean keyRight;
    static boolean fireRequested;
    static boolean isWon;
    static boolean dirty;
    static int currentCode;
    static int cameraX;
    static int cameraY;
    static int dataOffset;
    static short[] levelData2;
    int facing;
    static int frameCount;
    static int cursorX2;
    static int cursorY2;
    boolean loadedFlag;
    int flags2;
    static byte[] tileData;
    static byte[] baseMap;
    static int mapWidth;
    static int barLength;
    static byte[] cellBuffer;
    byte[] frameData;
    byte[] savedFrame;
    byte[] frameBackup;
    static byte[] tileBuffer;
    int blinkPhase;
    static boolean paused;
    static int barColor;
    static boolean animating;
    static Graphics g;
    static int deltaX;
    static byte[] moveTable;
    int keyState;
    int idleCounter;
    static int barColorXor;
    int delayTimer;
    static int bonusCounter;
    static int exitFlag;
    static int itemIndex;
    static final int[] moveOffsets;
    static int scriptIndex;
    static final int[] directionTable;
    static int lightLevel;
    static byte[] codeTable;
    static byte[] spriteBytes;
    static byte[] levelScript;
    int offsetX;
    int stage;
    static int hintIndex;
    static int lastStep;
    static final byte[] palette;
    static int lastFrame;
    static boolean spawnFlag;
    static byte[] spriteData;
    int ammo2;
    boolean hasPending;
    static byte[] stateBytes;
    boolean flagAG;
    boolean confirmPressed;
    static String[] labels;
    static byte[] chunkData;
    public final SoundManager soundManager;
    static boolean cursorMoved;
    static Image[] spriteImages;
    static int score;
    static byte[] collisionMap;
    boolean needsRedraw;
    static boolean animateLayer;
    static int bonusTimer;
    static final byte[][] frameTable;
    boolean flagBc;
    static int enemyCount2;
    static int itemCount;
    int frameJ;
    static int baseIndex;
    static int originX;
    static int originY;
    int armor2;
    static byte[] mapData;
    static byte[] backBuffer;
    static byte[] frontBuffer;
    static int queueEnd;
    static int cursorY;
    static int phaseFrame;
    static int coinCount;
    static int drawPhase;
    int actionCode;
    int viewIndex;
    static int phaseDelay;
    int energy;
    static ActorState[] actorTypes;
    static short[] tileOffsets;
    int followIndex;
    int colorBits;
    static int kind;
    static int seedColor;
    static int[] tileMap;
    boolean roomLit;
    static int scriptState;
    ActorState player;
    ActorState mainActor;
    static ActorState[] actors;
    static short[] animTable;
    static final byte[] tileLookup;
    static int pieceCount;
    static int startIndex;
    static int endIndex;
    static int exitX;
    static int exitY;
    int roomX;
    static int cellX;
    static int penY;
    static int startX;
    static int prevY;
    int roomY;
    static int cellY;
    static ActorState[] blocks;
    boolean blocked;
    boolean isVisible;
    Cursor currentPattern;
    static Cursor[] effects;
    private Image spriteImage2;
    private Image spriteImage3;
    static byte[] defaultData;
    static byte[] scriptBytes;
    int dropTimer2;
    static int cursorTileX;
    static int cursorTileY;
    private Image imageSprite;
    boolean flagDk;

    // =====================================================================
    // Actualizar piezas
    // =====================================================================
    private void advanceFrame2() {
        armor2++;
        if (armor2 > 6) {
            armor2 = 0;
            stage++;
            if (stage > 7) {
                stage = 1;
            }
            setPhase(stage);
        }
        phaseFrame = 7 * armor2;
        phaseDelay = 9;
        ammo2 = spriteData[(stage - 1) * 7 + armor2] * 256;
    }

    private void updateMovement() {
        player.g = false;
        int cmd;

        if (!player.n) {
            if (hintIndex == 1) {
                cmd = 1; player.e++; player.n = true;
            } else if (hintIndex == -1) {
                cmd = 3; player.e--; player.n = true; player.g = true;
            } else {
                cmd = 4;
                moveCursor(cursorX2, cursorY2);
            }

            if (player.n) {
                moveCursor(cursorX2, cursorY2);
                if (isTurnPhase()) {
                    moveCursor(cursorX2, cursorY2);
                }
            }
        } else {
            cmd = 0;
            if (player.u) {
                moveCursor(cursorX2, cursorY2);
            } else {
                if (hintIndex == 1) {
                    player.e++;
                } else {
                    cmd = 2; player.e--; player.g = true;
                }

                if (hintIndex == lastStep) {
                    cmd++; player.n = false;
                    moveCursor(cursorX2, cursorY2);
                    if (!isTurnPhase()) {
                        moveCursor(cursorX2, cursorY2);
                    }
                } else {
                    moveCursor(cursorX2, cursorY2);
                }
            }
        }

        shiftBits(moveOffsets[(cmd << 1) + 0], moveOffsets[(cmd << 1) + 1]);
    }

    private void advanceTurn() {
        setState(0);
        int speed = actors[0].D + 1;
        if (speed == 3) speed = 7;
        setSpeed(speed);
    }

    private void checkPhase() {
        if (player.r == 16) {
            resetPath();
            return;
        }
        if (armor2 == 2) {
            clearPhase();
        }
    }

    private int tryMove(ActorState entity) {
        ActorState target = player;
        if ((lightLevel & 1) != 0) return -2;
        if (cursorMoved) return -2;

        int curRow = rowOf(target.e);
        int cell = cellAt(curRow);
        int dstRow = rowOf(entity.e);

        if (curRow != dstRow) {
            int dir = (curRow < dstRow) ? 0x10 : 0x20;

            if ((collisionMap[tileOffsets[cell] + (target.J & 0xf0) | target.I >> 4 & 0xf] & dir) == 0) {
                exitY = target.I >> 4;
                prevY = target.J >> 4;
                boolean found = searchPathWithCost(cell, dir);
                maskBuffer();
                if (!found) return 0;
                exitY = exitX;
                prevY = startX;
                return computeMoveScore(target, cell);
            }

            markReachable();
            int gateTile = (curRow < dstRow) ? 13 : 1;
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 24; x++) {
                    if (tileData[y * 24 + x] == gateTile) {
                        tileData[y * 24 + x] |= 64;
                    }
                }
            }
            coinCount = dataOffset + 1;
            return scoreToward(0, 0);
        }

        // Misma planta
        boolean isOrigin = (((entity.I ^ target.I) & 0xf0) == 0) && (((entity.J ^ target.J) & 0xf0) == 0);

        if (isOrigin) {
            if ((((entity.I ^ target.I) & 0x0f) == 0) && (((entity.J ^ target.J) & 0x0f) == 0)) {
                if (target.D != entity.D) {
                    resetActorState();
                    faceTarget(entity.D);
                    shiftBits(0x1000, 12);
                    resetActorState();
                }
                return -3;
            }

            markReachable();
            warpToCell(entity.I, entity.J);
            return scoreAway(cellX, cellY);
        }

        exitY = entity.I >> 4;
        prevY = entity.J >> 4;
        return computeMoveScore(target, cell);
    }

    private boolean moveTo(int tx, int ty) {
        tileData[ty * 24 + tx] |= 0x40;
        boolean found = searchPath();
        exitX = tx;
        startX = ty;
        return found;
    }

    // Búsqueda en anchura sobre la rejilla de 24x24 partiendo de (exitY, prevY)
    private boolean searchPath() {
        for (int r = 0; r < 24; r++) {
            tileData[r * 24 + 0] |= 0x80;
            tileData[r * 24 + 23] |= 0x80;
            tileData[0 + r] |= 0x80;
            tileData[24 * 23 + r] |= 0x80;
        }

        cursorY = 1;
        pieceCount = 0;
        pushWord(exitY);
        pushWord(prevY);
        tileData[prevY * 24 + exitY] |= 0x80;
        pushWord(-1);
        pushWord(-1);
        startIndex = 0;

        for (;;) {
            int col;
            endIndex = animTable[startIndex++];
            penY     = animTable[startIndex++];

            if (endIndex == -1 && penY == -1) {
                if (startIndex == pieceCount) return false;
                pushWord(-1); pushWord(-1);
                cursorY++;
                continue;
            }

            col = tileData[penY * 24 + endIndex] & 0x0f;

            if (visitCell(endIndex + 1, penY, col)) { exitX = endIndex + 1; startX = penY; kind = 2; return true; }
            if (visitCell(endIndex, penY - 1, col)) { exitX = endIndex; startX = penY - 1; kind = 3; return true; }
            if (visitCell(endIndex - 1, penY, col)) { exitX = endIndex - 1; startX = penY; kind = 0; return true; }
            if (visitCell(endIndex, penY + 1, col)) { exitX = endIndex; startX = penY + 1; kind = 1; return true; }
        }
    }

    private boolean markCellIfFree(int x, int y) {
        int col = tileData[y * 24 + x] & 0x0f;
        if (col >= 14) return false;
        if (!isFreeCell(x, y, col)) return false;
        tileData[y * 24 + x] &= 0x7f;
        tileData[y * 24 + x] |= 0x40;
        boolean found = searchPath();
        exitX = x;
        startX = y;
        return found;
    }

    // Búsqueda en anchura sobre el mapa de colisión de la planta indicada
    private boolean searchPathWithCost(int cell, int cost) {
        pieceCount = 0;
        pushWord(exitY);
        pushWord(prevY);
        collisionMap[tileOffsets[cell] + (prevY << 4) | exitY] |= 0x80;
        pushWord(-1);
        pushWord(-1);
        startIndex = 0;

        for (;;) {
            endIndex = animTable[startIndex++];
            penY     = animTable[startIndex++];

            if (endIndex == -1 && penY == -1) {
                if (startIndex == pieceCount) return false;
                pushWord(-1); pushWord(-1);
                continue;
            }

            if (isFlagSet(endIndex + 1, penY, cell, cost, 0x04)) { exitX = endIndex + 1; startX = penY; kind = 2; return true; }
            if (isFlagSet(endIndex, penY - 1, cell, cost, 0x08)) { exitX = endIndex; startX = penY - 1; kind = 3; return true; }
            if (isFlagSet(endIndex - 1, penY, cell, cost, 0x01)) { exitX = endIndex - 1; startX = penY; kind = 0; return true; }
            if (isFlagSet(endIndex, penY + 1, cell, cost, 0x02)) { exitX = endIndex; startX = penY + 1; kind = 1; return true; }
        }
    }

    private boolean hasSpace(int x, int y, int cell) {
        collisionMap[tileOffsets[cell] + (y << 4) | x] |= 0x40;
        return searchPathWithCost(cell, 0x40);
    }

    // =====================================================================
    // Misc
    // =====================================================================
    private byte encodeFacing() {
        int code = ((relativeDir(player.D) + 1) & 2) << 1;
        return (byte)(code | player.i);
    }

    private void computeBounds() {
        originX = (player.I & 0xf0) - 4;
        originY = (player.J & 0xf0) - 4;
        baseIndex = rowOf(player.e);
    }

    private int computeDelay() {
        if (!flagBc) {
            int result = 7 * (stage - 1) + armor2;
            for (int i = 0; i < 16; i++) {
                if ((flags2 & 1 << i) != 0) result += 4;
            }
            if (result < 5) result = 0;
            return result;
        }
        scriptBytes = defaultData;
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
    private void restoreState(boolean keepFlag) {
        // Guardar
        pushWord(cursorTileX);
        pushWord(cursorTileY);
        pushWord(stateBytes[0]);
        pushWord(stateBytes[1]);
        pushWord(stateBytes[2]);
        pushWord(stateBytes[3]);
        pushWord(codeTable[12]);
        pushWord(codeTable[13]);
        pushWord(codeTable[14]);
        pushWord(codeTable[15]);
        pushWord(codeTable[16]);
        int loc = readInt16(scriptIndex);
        scriptIndex += 2;
        pushWord(scriptIndex);
        int frame = readInt16(loc);
        scriptIndex = loc + 2;
        loadFrame(frame, keepFlag, (int)(codeTable[14] & 0xff));
        // Restaurar
        scriptIndex = popWord();
        codeTable[16] = (byte)popWord();
        codeTable[15] = (byte)popWord();
        codeTable[14] = (byte)popWord();
        codeTable[13] = (byte)popWord();
        codeTable[12] = (byte)popWord();
        stateBytes[3] = (byte)popWord();
        stateBytes[2] = (byte)popWord();
        stateBytes[1] = (byte)popWord();
        stateBytes[0] = (byte)popWord();
        cursorTileY = popWord();
        cursorTileX = popWord();
    }

    private void updateLayer() {
        int seed;
        if (armor2 > 0 && armor2 < 4) seed = 0;
        else if (armor2 != 4 && armor2 != 5) seed = 8413248;
        else seed = 1056800;
        if (facing == 11) seed += 2101264;
        if (!roomLit) seed = 2097200;
        if (seedColor == seed) return;
        seedColor = seed;
        int slot = 0;
        boolean found = false;
        while (slot < tileMap.length) {
            if (tileMap[slot] == seed) { found = true; break; }
            if (tileMap[slot] == -1) break;
            slot++;
        }
        if (!found) {
            allocSlot(slot);
        }
        imageSprite  = spriteImages[slot * 3];
        spriteImage2 = spriteImages[slot * 3 + 1];
        spriteImage3 = spriteImages[slot * 3 + 2];
        needsRedraw = spawnFlag = true;
    }

    private boolean isTurnPhase() {
        return player.D == 1 || player.D == 2;
    }

    private void initTables() {
        byte[] data = loadResourceBytes("/datos");
        int idx = 0;
        for (int r = 0; r < frameTable.length; r++) {
            int len = ((data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8));
            idx += 2;
            System.arraycopy(data, idx, frameTable[r], 0, len);
            idx += len;
        }
    }

    private void readCellState() {
        player.D = frameData[0];
        player.I = frameData[1] & 0xff;
        player.J = frameData[2] & 0xff;
        player.e = frameData[3];
        player.g = (frameData[4] == 1);
        player.n = (frameData[5] == 1);
        player.u = (frameData[6] == 1);
        player.A = frameData[7];
        player.d = frameData[8];
        player.H = frameData[9];
    }

    private static void clearScreen() {
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
    }

    private static void initActor(ActorState a, int x, int y, int floor) {
        a.N = false;
        a.M = false;
        a.G = 0;
        a.I = x;
        a.J = y;
        a.e = floor;
        a.D = 0;
    }

    private static void setActorState(ActorState a, int x, int y, int floor, int dir) {
        a.I = x;
        a.J = y;
        a.e = floor;
        a.D = dir;
        a.n = false;
        a.u = false;
        a.g = false;
    }

    private void checkEvent() {
        if (!hasPending) return;
        int choice = getMenuChoice();
        if (choice == 0) return;
        flags2 |= 0x400;
        if (choice == energy) {
            clearTrail();
        } else {
            actors[0].r = 20;
            flagAG = true;
            levelScript[offsetX - 2] = 107;
            queueAction(0x22);
        }
        roomY = -1;
        roomX = -1;
        hasPending = false;
    }

    private void checkCollisions() {
        if (player.p) return;
        int t = (frameJ | 0x10) & player.x;

        for (int j = 0; j < 2; j++) {
            int k = j ^ 1;
            if (((actors[j].F | actors[k].F) & t) == 0) {
                if (canTurn(actors[j], 5)) { setFacing(false); return; }
            }
        }

        for (int j3 = 0; j3 < 8; j3++) {
            if ((actors[j3].F & t) != 0) {
                if (canTurn(actors[j3], 4)) { setFacing(true); return; }
            }
        }

        setFacing(false);
    }

    private void updateAllCells() {
        for (int i = 0; i < 7; i++) {
            player = blocks[i];
            currentPattern = effects[8 + i];
            player.w = false;
            checkCollisions();

            if (findTile() != -1) {
                applyMovementOffsets();
            } else {
                currentPattern.g = false;
            }
            currentPattern.h = player.t;
        }
    }

    private void updateTimers() {
        updateHud();

        boolean busy = false;
        if (((actors[0].C & 0x40) == 0x40) &&
            (actors[6].r == 13 || actors[6].r == 14 || actors[6].r == 15)) {
            idleCounter = 0x32;
            followIndex = 6;
        } else if (finished || isWon || keyRight || inMenu) {
            busy = true;
        }

        if (!busy) {
            idleCounter++;
            if (idleCounter < 0x32) return;
            idleCounter = 0x32;
            if (!soundManager.isPlaying()) {
                soundManager.play2(SoundManager.ABADIA_MUSIC, 0);
            }
            if (viewIndex != followIndex) viewIndex = followIndex;
        } else {
            if (idleCounter >= 0x32 || viewIndex != 0) {
                soundManager.stop2();
            }
            viewIndex = 0;
            idleCounter = 0;
        }
        mainActor = actors[viewIndex];
    }

    private void refreshCell() {
        boolean r = true;
        if ((mainActor.I & 0xf0) != roomX) {
            r = false;
            roomX = mainActor.I & 0xf0;
        }
        if ((mainActor.J & 0xf0) != roomY) {
            r = false;
            roomY = mainActor.J & 0xf0;
        }
        if (rowOf(mainActor.e) != facing) {
            r = false;
            facing = rowOf(mainActor.e);
        }
        if (r) return; // celda sin cambios

        needsRedraw = true;
        roomLit = true;

        if (cellAt(facing) == 2 && roomX >= 32) {
            if (roomX != 32) roomLit = false;
            else roomLit = roomY == 96;
        }
        effects[25].g = false;
        int col = 0;
        if (cellAt(facing) == 1) col = 0x90;
        else if (cellAt(facing) == 2) col = 0x98;

        actionCode = tileLookup[col + (roomY - 16) | roomX >> 4 & 0xf];
        player = mainActor;
        buildCollisionMap();
        int v = roomX >> 4 & 1;
        colorBits = v << 1 | v ^ roomY >> 4 & 1;
        updateAllies();
        spawnUnits();
        updateEnemies2();
    }

    private void updateFlags() {
        int a2 = actors[0].C;
        updateCounters();
        if (fireRequested) {
            player = actors[0];
            resolvePlayer();
        }
        actors[0].F = actors[0].F | ((actors[0].C & 8) >> 3) | (actors[0].C & 4);
        actors[1].F = (actors[1].F & 0xef) | ((actors[1].C & 2) << 3);

        int i;
        if (((i = actors[0].C ^ a2) & 0x30) != 0) {
            if ((actors[0].C & 0x30) == 0x30) {
                setTitleText();
            }
        }
        if (a2 != actors[0].C) drawPiece(actors[0].C, i);
        for (i = 0; i < 8; i++) {
            actorTypes[i].M = false;
        }
    }

    private void updateCounters() {
        for (int i = 0; i < 8; i++) {
            ActorState a = actors[i];
            a.j--;
            if (a.j == -1) {
                a.j++;
                int b = (a.y ^ a.C) & a.y;
                int bit = 256;
                for (int k = 0; k < 8; k++) {
                    bit >>= 1;
                    if ((b & bit) != 0) {
                        player = actorTypes[k];
                        if (canMove(a, bit)) {
                            break;
                        }
                    }
                }
            }
        }
    }

    private int stepScan(boolean isFollow) {
        int i = 0;
        maskTileData();

        if (!isFollow) {
            dataOffset++;
            if (dataOffset >= coinCount) return 0;
            int u = levelData2[dataOffset * 4 + 1];
            int v = levelData2[dataOffset * 4 + 2];
            int w = levelData2[dataOffset * 4 + 0];
            if ((u ^ player.I) == 0 && (v ^ player.J) == 0) {
                if (player.D != w) {
                    resetActorState();
                    faceTarget(w);
                    shiftBits(0x1000, 12);
                    resetActorState();
                }
                return -3;
            } else {
                warpToCell(u, v);
                i = scoreAway(cellX, cellY);
            }
        } else {
            cursorMoved = true;
            abortMove();
            i = -1;
        }
        return i;
    }

    private void updateWarning() {
        if ((actors[1].C & 1) == 0) return;
        if (!flagDk) return;
        if (roomLit) return;
        dropTimer2++;
        int mask = dropTimer2 & 0xff;
        if (mask != 0) return;
        if (blinkPhase != 0) return;

        if ((dropTimer2 >> 8 & 0xff) == 3) { blinkPhase = 1; return; }
        if ((dropTimer2 >> 8 & 0xff) == 6) blinkPhase = 2;
    }

    private void tickAnimation() {
        if (ammo2 == 0) return;
        ammo2--;
        if (ammo2 == 0) {
            if (blocked) ammo2++;
            else advanceFrame2();
        }
    }

    private void updateFlash() {
        isVisible = false;
        if (ammo2 == 0) return;
        int x = ammo2 & 0xff;
        if (x != 0) return;
        if (armor2 != 0) return;
        x = ammo2 >> 8 & 0xff;
        if (x == 2) isVisible = true;
    }

    private void updateTimeout() {
        if ((actors[0].C & 0x80) == 0) return;
        if ((actors[0].C & 0x40) != 0) return;
        keyState++;
        int mask = keyState & 0xff;
        if (mask != 0) return;
        actors[0].r = effects[0].n << 1;
        bonusTimer = -2;
        flagAG = true;
        queueAction(0x22);
    }

    private static void encodeRow(int x, int y, int floor) {
        score = 0;
        if (actors[0].e >= 11) return;
        int d = actors[0].I ^ x | actors[0].J ^ y;
        if (d >= 0x10) return;
        score = 2;
        if (d != 0) return;
        if (actors[0].D == floor) score = 1;
    }

    private void checkRegionA() {
        encodeRow(132, 75, 1);
    }

    private void checkRegionB() {
        encodeRow(56, 57, 1);
    }

    private static void updateSlotFlags(int v) {
        if (chunkData[v - 1] != 0) {
            drawPhase = chunkData[v - 1];
        }
        if (backBuffer[v - 1] != 0) {
            enemyCount2 = 0;
            int i = 1;
            int bit = 2;
            while (i < 8) {
                if ((backBuffer[v - 1] & bit) != 0) enemyCount2 |= actors[i].b;
                bit <<= 1;
                i++;
            }
        }
    }

    private static void updateFlagBits(int x) {
        if (x == 5) {
            if (itemCount >= 1) {
                drawPhase = 32;
                enemyCount2 = 0;
            } else enemyCount2 = 1;
            return;
        }
        if (frontBuffer[x - 1] != 0) {
            enemyCount2 = 0;
            int i = 1;
            int bit = 2;
            while (i < 8) {
                if ((frontBuffer[x - 1] & bit) != 0) enemyCount2 |= actors[i].b;
                bit <<= 1;
                i++;
            }
        }
    }

    private static void updateMaskedFlag(int w) {
        enemyCount2 = 1;
        if (mapData[w - 1] != 0) {
            int i = 1;
            int bit = 2;
            while (i < 8) {
                if ((mapData[w - 1] & bit) != 0) enemyCount2 &= actors[i].b;
                bit <<= 1;
                i++;
            }
            enemyCount2 ^= 1;
        }
    }
}
