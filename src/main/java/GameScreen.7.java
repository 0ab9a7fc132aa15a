import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen {

    // campos principales globales del sistema
    static boolean exitRequested;
    static boolean confirmed;
    static boolean fading;
    static boolean dirty;
    static boolean fastMode;
    static boolean barActive;
    static boolean active;
    static boolean fireHeld;
    static boolean mapLoaded;
    static int exitX;
    static int exitY;
    static short[] animTable;
    static int barTimer;
    static int barLength;
    static int nextX;
    static int nextY;
    boolean done;
    int flags2;
    static byte[] tileData;
    static int currentCode;
    static int baseIndex;
    byte[] frameData;
    private Image headerImage;
    private Image footerImage;
    byte[] trailBuffer;
    byte[] listBuffer;
    static byte[] codeTable;
    int offsetX;
    static boolean confirmPressed;
    static int coinCount;
    static boolean pendingLoad;
    static Graphics graphics;
    static int drawPhase;
    static byte[] scriptData;
    int keyState;
    int lastRoom;
    static int comboCount;
    int delayTimer;
    static int pieceCount;
    static int exitCode;
    static int playerFlags;
    static int coins;
    static int goalCount;
    static int colorValue;
    static byte[] boundsTable;
    static byte[] backBuffer;
    static byte[] mapData;
    static byte[] spriteData;
    int randomSeed;
    int randomStep;
    int stage;
    static boolean paused;
    static int climbDir;
    static int slopeDir;
    static byte[] roomData;
    static boolean roomChanged;
    int ammo;
    int cameraY;
    boolean hasPending;
    static boolean switchOn;
    static boolean vibrate;
    private Graphics headerGraphics;
    boolean gateOpen;
    private Image fontImage;
    String playerName;
    static int elapsed;
    boolean loadedFlag;
    public final SoundManager soundManager;
    static boolean frameStepped;
    static int bestScore;
    static boolean checkFlag;
    boolean facingLeft;
    static boolean needsReset;
    static int bonusScore;
    static byte[] dirArray;
    boolean secretFound;
    boolean released;
    static int writeStart;
    static int[] counters;
    static int enemyCount2;
    static int itemCount;
    int frameCounter;
    static boolean fireRequested;
    static String[] messages;
    private Graphics footerGraphics;
    static int area;
    static int viewX;
    static int viewY;
    int armor;
    static byte[] levelBytes;
    static byte[] tileFlags;
    static byte[] tileTypes;
    static boolean cancelPressed;
    static int pendingAction;
    static int routeMode;
    static final byte[] messageText;
    static int messageIndex;
    static int lastStep;
    static int animIndex;
    int bwPhase;
    int bonusTimer;
    static int messageTimer;
    int energy;
    static ActorState[] extraActors;
    int enemyCount;
    int frame;
    int switchBits;
    static int routeFlags;
    boolean keyFound;
    boolean leverPulled;
    ActorState player;
    ActorState viewActor;
    static ActorState[] actors;
    static short[] pathData;
    static int readPos;
    static int writePos;
    static int readStart;
    static int nodeY;
    static int originY;
    static int goalY;
    int lastCellY;
    static int endY;
    static int nodeX;
    static int originX;
    static int goalX;
    int lastCellX;
    static int endX;
    static ActorState[] blocks;
    static int charIndex;
    boolean blocked;
    static boolean updating;
    static byte[] settings;
    static int saveSlot;
    Cursor currentPattern;
    static Cursor[] effects;
    int dropTimer;
    static int spread;
    static int centerOffset;
    boolean gripActive;

    // desplaza la linea de mensaje un caracter y la dibuja en pantalla
    private void scrollMessage() {
        if (messageTimer != 0) {
            messageTimer--;
            byte glyph = 32;
            if (messageTimer < 7) {
                glyph = messageText[messageIndex];
                messageIndex++;
            }
            footerGraphics.setClip(0, 0, 56, 8);
            footerGraphics.drawImage(footerImage, -8, 0, 0);
            footerGraphics.setColor(8405056);
            footerGraphics.fillRect(48, 0, 8, 8);
            footerGraphics.setClip(48, 0, 8, 8);
            footerGraphics.drawImage(fontImage, 48 - (glyph - 45) * 8, 0, 0);
            graphics.drawImage(footerImage, 64, 198, 0);
        }
    }

    // reconstruye la ruta hasta la meta y la recorre paso a paso
    private void replayRoute() {
        readPos = readStart;
        int curX = nextNode();
        int curY = nextNode();
        writePos = writeStart;
        writeRoute(-1);
        writeRoute(-1);
        writeRoute(originY);
        writeRoute(originX);
        writeRoute(routeFlags ^ 2);
        if (routeMode != 1) {
            search: while (true) {
                nodeX = nextNode();
                nodeY = nextNode();
                if (nodeY == -1 && nodeX == -1) {
                    writeRoute(curY);
                    writeRoute(curX);
                    while (true) {
                        nodeX = nextNode();
                        nodeY = nextNode();
                        int dx;
                        int dy;
                        if ((dx = nodeX - curX + 1) >= 0 && dx < 3 && (dy = nodeY - curY + 1) >= 0 && dy < 3) {
                            int dir;
                            switch (4 * dy + dx) {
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
                            curY = nodeY;
                            curX = nodeX;
                            writeRoute(dir);
                            if (goalY == nodeY && goalX == nodeX) {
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
                int dir = nextStep();
                if (player.onSlope && ((player.direction ^ dir) & 1) != 0) {
                    player.slopeFlipped = !player.slopeFlipped;
                }
                if (player.direction != dir) {
                    turnTo(dir);
                    player.direction = dir;
                }
                stepForward();
                updatePosition();
            } else {
                writePos++;
            }
            if ((pathData[writePos + 3] & 0xffff) == 65535) {
                return;
            }
            int stepX = nextStep();
            int stepY = nextStep();
            enterCell(player.tileX, player.tileY);
            arrived = endY == stepY && endX == stepX;
        }
    }

    private void finishActor() {
        if (player.state < 128) {
            removeActor();
            addScore(8);
            setPhase(2);
            player.state = player.state + 128;
            updating = false;
        }
    }

    private void refreshRoom() {
        clearRoom();
        loadRoom();
        placeActors();
        updateInventory(actors[0].holdFlags, 255);
        setPhase(0);
        if (!roomChanged) {
            drawRoom();
        }
    }

    // dibuja el reflejo del actor cuando esta dentro de la zona del espejo
    private boolean reflectActor(ActorState actor, Cursor pattern) {
        if (viewX != 28) {
            return false;
        }
        if (viewY != 92) {
            return false;
        }
        if (levelOf(actor.height) != 22) {
            return false;
        }
        if (actor.height - levelOf(actor.height) >= 8) {
            return false;
        }
        int offX;
        if ((offX = actor.tileX - 32) >= 0 && offX < 10) {
            int offY;
            if ((offY = actor.tileY - 98) >= 0 && offY < 10) {
                int savedDirection = actor.direction;
                int savedFlags = actor.flags;
                int savedX = actor.tileX;
                actor.flags = savedFlags ^ 2;
                actor.tileX = 33 - (savedX - 33);
                if ((savedDirection & 1) == 0) {
                    actor.direction = savedDirection ^ 2;
                }
                if (actor.onSlope) {
                    actor.tileX--;
                }
                this.player = actor;
                this.currentPattern = pattern;
                renderReflection();
                actor.direction = savedDirection;
                actor.flags = savedFlags;
                actor.tileX = savedX;
                return true;
            }
            return false;
        }
        return false;
    }

    private void releaseCarry() {
        if ((actors[2].holdFlags & 1) == 0 && dropTimer == 0) {
            return;
        }
        dropTimer = 0;
        gripActive = false;
        actors[1].holdFlags = actors[1].holdFlags & ~1;
        actors[2].holdFlags = actors[2].holdFlags & ~1;
        released = true;
        extraActors[7].carrying = false;
        extraActors[7].grabLocked = false;
        extraActors[7].carriedIndex = 0;
        extraActors[7].tileX = 0;
        extraActors[7].tileY = 0;
        extraActors[7].height = 0;
        extraActors[7].direction = 0;
    }

    private void resetMotion() {
        player.motionTimer = 0;
        player.inMotion = false;
        player.motionPhase = 0;
    }

    // rellena la rejilla de 24x24 con los bloques del mapa que caen en la vista
    private void buildTileGrid() {
        for (int i = 0; i < 576; i++) {
            tileData[i] = 0;
        }
        markStaticTiles();
        int[] offsets;
        int pos = (offsets = new int[]{0, 1104, 1376})[areaIndex(area)];
        int header;
        while ((mapData[pos] & 0xff) != 255 && ((header = mapData[pos + 0] & 0xff) & 7) != 0) {
            if ((header & 7) >= 6) {
                return;
            }
            int width = mapData[pos + 3] & 0xff;
            int height = mapData[pos + 4] & 0xff;
            if ((header & 8) == 0) {
                height = width & 0xf;
                width = width >> 4 & 0xf;
            }
            int tile = header >> 4 & 0xf;
            int left = mapData[pos + 1] & 0xff;
            int top = mapData[pos + 2] & 0xff;
            if ((header & 8) == 0) {
                pos += 4;
            } else {
                pos += 5;
            }
            width++;
            height++;
            int relX;
            int relY;
            if (((relX = left - viewX) < 0 ? -relX >= width : relX >= 24) || ((relY = top - viewY) < 0 ? -relY >= height : relY >= 24)) {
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
            if ((offX = left - viewX) < 0) {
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
            if ((offY = top - viewY) < 0) {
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
                animateActor();
                return;
            case 1:
                behaveCompanion();
                return;
            case 2:
                behaveWander();
                break;
            case 3:
                behavePatrol();
                break;
            case 4:
                behaveChase();
                break;
            case 5:
                behaveFollow();
                break;
            case 6:
                behaveGuard();
                break;
            case 7:
                behaveIdle();
                break;
            default:
                break;
        }
        performAction(player.action);
        animateActor();
        checkCollisions();
    }

    private void tick() {
        if (needsReset) {
            needsReset = false;
            viewActor = actors[0];
            resetGlobals();
            randomStep = 2292;
            randomSeed = 8395;
            resetActors();
            if (pendingLoad) {
                loadGame();
                pendingLoad = false;
                if (!hasPending) {
                    startNewGame();
                }
            }
            initRoom();
            lastCellX = -1;
            lastCellY = -1;
            roomChanged = false;
            refreshRoom();
        }
        MainCanvas.frameDelay = 166;
        if (fastMode) {
            MainCanvas.frameDelay = 16;
        }
        playerFlags = actors[0].flags;
        readInput();
        updateTimers();
        if (checkGameOver()) {
            needsReset = true;
            return;
        }
        updateCamera();
        scrollMessage();
        handleMenu();
        if (paused) {
            return;
        }
        updateDoors();
        updateItems();
        updateSwitches();
        updateTriggers();
        for (int i = 0; i < 8; i++) {
            player = actors[i];
            currentPattern = effects[i];
            updateActor();
        }
        frameStepped = false;
        updateEffects();
        updateSprites();
        updateRoom();
        if (roomChanged) {
            refreshRoom();
            roomChanged = false;
        }
        if ((actors[0].flags & 1) != 0 && !blocked && (SoundManager.currentSound == SoundManager.stepSound || !soundManager.isPlaying())) {
            soundManager.play(SoundManager.stepSound, 1);
        }
        drawScene();
        drawHud();
    }

    private void saveGame() {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore("Game".concat(String.valueOf(saveSlot)));
        } catch (Exception ignored) {}
        try {
            store = RecordStore.openRecordStore("Game".concat(String.valueOf(saveSlot)), true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                out.writeInt(keyState);
                out.writeInt(dropTimer);
                out.writeBoolean(keyFound);
                out.writeInt(ammo);
                out.writeInt(dropTimer);
                out.writeInt(delayTimer);
                out.writeInt(bonusTimer);
                out.writeBoolean(leverPulled);
                out.writeBoolean(released);
                out.writeInt(switchBits);
                out.writeInt(lastRoom);
                out.writeBoolean(checkFlag);
                out.writeInt(frame);
                out.writeInt(enemyCount2);
                out.writeBoolean(gateOpen);
                out.writeInt(goalCount);
                out.writeInt(exitCode);
                out.writeInt(comboCount);
                out.writeBoolean(done);
                out.writeInt(bestScore);
                out.writeInt(coins);
                out.writeInt(itemCount);
                out.writeBoolean(vibrate);
                out.writeInt(frameCounter);
                out.writeBoolean(secretFound);
                out.writeBoolean(switchOn);
                out.writeInt(enemyCount);
                out.writeInt(stage);
                out.writeInt(armor);
                out.writeBoolean(hasPending);
                out.writeInt(flags2);
                out.writeInt(energy);
                out.writeBoolean(loadedFlag);
                out.writeBoolean(blocked);
                out.writeInt(elapsed);
                out.writeInt(charIndex);
                out.writeInt(cameraY);
                for (int i = 0; i < 8; i++) {
                    writeActor(actors[i], out);
                }
                out.writeByte(actors[4].level);
                for (int i = 0; i < 7; i++) {
                    writeActor(blocks[i], out);
                }
                for (int i = 0; i < 8; i++) {
                    writeActor(extraActors[i], out);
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
            return;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {}
            }
        }
    }

    private static void writeActor(ActorState actor, DataOutputStream stream) {
        try {
            stream.writeInt(actor.direction);
            stream.writeInt(actor.tileX);
            stream.writeInt(actor.tileY);
            stream.writeInt(actor.height);
            stream.writeInt(actor.state);
            stream.writeInt(actor.flags);
            stream.writeBoolean(actor.descending);
            stream.writeBoolean(actor.onSlope);
            stream.writeBoolean(actor.slopeFlipped);
            stream.writeBoolean(actor.hidden);
            stream.writeInt(actor.animFrame);
            stream.writeInt(actor.animTimer);
            stream.writeInt(actor.speed);
            stream.writeBoolean(actor.grabbable);
            stream.writeInt(actor.holdFlags);
            stream.writeInt(actor.energy);
            stream.writeInt(actor.grabTimer);
            stream.writeInt(actor.delay);
            stream.writeInt(actor.cooldown);
            stream.writeInt(actor.action);
            stream.writeInt(actor.progressEnd);
            stream.writeInt(actor.progress);
            stream.writeBoolean(actor.alerted);
            stream.writeInt(actor.target);
            stream.writeBoolean(actor.grabLocked);
            stream.writeBoolean(actor.carrying);
            stream.writeByte(actor.carriedIndex);
            stream.writeInt(actor.waitTime);
            stream.writeBoolean(actor.solid);
            stream.writeBoolean(actor.visible);
            stream.writeBoolean(actor.pending);
            stream.writeBoolean(actor.enabled);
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
                data[i] = settings[i];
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
        headerGraphics.drawImage(headerImage, -8, 0, 0);
        headerGraphics.setColor(0);
        headerGraphics.fillRect(120, 0, 8, 8);
    }

    private boolean tryGrab(ActorState other, int mask) {
        currentPattern = effects[player.index];
        if (player.grabLocked) {
            return false;
        }
        int fromX = player.tileX;
        int fromY = player.tileY;
        int fromHeight = player.height;
        if (player.carrying) {
            if (!other.grabbable) {
                return false;
            }
            fromX = actors[player.carriedIndex].tileX;
            fromY = actors[player.carriedIndex].tileY;
            fromHeight = actors[player.carriedIndex].height;
        }
        int rise;
        if ((rise = fromHeight - other.height) >= 0 && rise < 5) {
            if (fromX != other.tileX + 2 * dirArray[other.direction * 2 + 0]) {
                return false;
            }
            if (fromY != other.tileY + 2 * dirArray[other.direction * 2 + 1]) {
                return false;
            }
            if (player.carrying) {
                actors[player.carriedIndex].holdFlags = actors[player.carriedIndex].holdFlags ^ mask;
            }
            if (currentPattern.armed) {
                currentPattern.triggered = true;
                currentPattern.finished = true;
                interruptPattern();
            }
            player.carriedIndex = other.index;
            player.carrying = true;
            player.grabLocked = true;
            other.grabTimer = 16;
            other.holdFlags |= mask;
            if (isOnScreen()) {
                soundManager.play(SoundManager.grabSound, 1);
            }
            return true;
        }
        return false;
    }

    private boolean advanceProgress() {
        if (player.progress != player.progressEnd) {
            return false;
        }
        player.state++;
        return true;
    }

    private static void updateBounds(int value) {
        if (value != 255) {
            boundsTable[15] = (byte) (centerOffset + (value >> 1) + spread - 15);
            boundsTable[16] = (byte) (centerOffset + (value >> 1) - spread + 16);
        }
    }

    private void updateClimb() {
        player.descending = false;
        if (!player.onSlope) {
            if (climbDir == 1) {
                player.height++;
                player.onSlope = true;
            } else if (climbDir == -1) {
                player.height--;
                player.onSlope = true;
                player.descending = true;
            } else if (climbDir != 0) {
                return;
            }
            if (climbDir == 0) {
                moveTo(nextX, nextY);
                finishMove();
            } else {
                moveTo(nextX, nextY);
                if (isBlocked()) {
                    moveTo(nextX, nextY);
                }
                finishMove();
            }
            return;
        }
        if (slopeDir != 16 && slopeDir != 32) {
            if (!player.slopeFlipped) {
                if (climbDir == 1) {
                    player.height++;
                } else {
                    if (climbDir != -1) {
                        return;
                    }
                    player.height--;
                    player.descending = true;
                }
                if (climbDir == slopeDir) {
                    player.onSlope = false;
                    moveTo(nextX, nextY);
                    if (!isBlocked()) {
                        moveTo(nextX, nextY);
                    }
                    finishMove();
                } else {
                    moveTo(nextX, nextY);
                    finishMove();
                }
                return;
            }
            int nextDir;
            if ((nextDir = isBlocked() ? slopeDir : climbDir) != 0) {
                return;
            }
            moveTo(nextX, nextY);
            finishMove();
            return;
        }
    }

    private static final int parseByte(byte value) {
        return value & 0xff;
    }
}
