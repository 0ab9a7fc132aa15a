import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    static String[] stringTable;
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyLeft;
    static boolean keyRight;
    static boolean fireHeld;
    static boolean keyAction;
    static boolean fireRequested;
    static boolean keyAny;
    static boolean confirmPressed;
    static boolean cancelPressed;
    static int cameraX2;
    static int cameraY3;
    static int levelOffset;
    static int barLength;
    static int auxValue;
    static short[] trackQuad;
    int facing;
    static int frameTicks;
    static int cursorX2;
    static int cursorY2;
    boolean done;
    int pendingValue;
    static byte[] collisionData;
    static byte[] cellBuffer;
    static int auxCounter;
    static int auxLimit;
    static byte[] auxData;
    private Image footerImage;
    static byte[] moveTable;
    int savedIndex;
    static int currentCode;
    static Graphics graphics;
    static int dataOffset;
    static byte[] tilePalette;
    int pendingIndex;
    static int colorValue;
    static int barColor;
    static int barColorXor;
    static final int[] colorTable;
    static int exitCode;
    private Image menuImage;
    static byte[] mesTable2;
    static byte[] messageTable;
    static byte[] mesTable1;
    static int barWidth;
    static byte[] spareTable;
    static byte[] levelData2;
    int stage;
    static boolean barActive;
    static int plane;
    static int nextPlane;
    static int barPhase;
    static byte[] boundsTable;
    static boolean hasAudio;
    static byte[] flags;
    boolean levelComplete;
    private Image currentImage;
    String statusText;
    static String[] messageStrings;
    final public SoundManager soundManager;
    static boolean optionFlag;
    static Image[] spriteImages;
    static int imageIndex;
    static boolean checkFlag;
    static byte[] collisionMap;
    static byte[] maskIndex;
    boolean idleFlag;
    static boolean pendingFlag;
    boolean spawnFlag;
    static boolean resumeFlag;
    static int barTimer;
    static int frameLimit;
    static byte[] directionTable;
    static final byte[][] frameTable;
    boolean redrawFlag;
    static int barLength2;
    static int itemCount;
    int gateMask;
    static boolean activeFlag;
    static int baseIndex;
    int armor;
    static byte[] bufferTable;
    static boolean confirmed;
    static int menuOffset;
    private Image altImage;
    static int drawPhase;
    int actionCode;
    int resultCounter;
    int tickBits;
    int actionArg;
    static int seedColor;
    static int[] tileMap;
    static Image splashImage;
    static Image scriptImage;
    boolean movesReset;
    static int scriptState;
    ActorState player;
    static ActorState[] actors;
    static int cursor;
    static int endIndex;
    static int barX;
    int targetIndex;
    static int cellX;
    static int penY;
    static int barY;
    int actionIndex;
    static int cellY;
    static boolean promptSound;
    static int cursorPos;
    static byte barFlip;
    boolean blocked;
    static boolean inMenu;
    static int splashTimer;
    static Image splashImage2;
    static int splashIndex;
    static boolean showSplash;
    SpriteEffect currentPattern;
    static byte[] scriptData;
    static int animFrame;
    static boolean doneFlag;

    private void applyMask(int maskIndex) {
        int roomIdx = gateMask & maskIndex;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 2; j++) {
                if ((roomIdx & 1) != 0) {
                    collisionMap[GameScreen.maskIndex[(i << 2) + (j << 1)]] &= ~GameScreen.maskIndex[(i << 2) + (j << 1) + 1];
                } else {
                    collisionMap[GameScreen.maskIndex[(i << 2) + (j << 1)]] |= GameScreen.maskIndex[(i << 2) + (j << 1) + 1];
                }
            }
            roomIdx >>= 1;
        }
    }

    private void advanceStep() {
        if (hasAudio) {
            graphics.drawImage(footerImage, 64, 198, 0);
        } else {
            setStageState(stage);
            armor--;
            refreshStage();
        }
    }

    private void queueAction(int idx) {
        if (blocked) {
            return;
        }
        enqueueMessage(idx);
    }

    private void resetAndQueue(int idx) {
        blocked = false;
        clearStatusBar();
        enqueueMessage(idx);
    }

    private boolean showResultScreen() {
        if (!levelComplete) {
            return false;
        }
        resultCounter = 128;
        if (blocked) {
            return false;
        }
        clearScreen2();
        int pct = computeDelay();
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
                beginLine();
                endIndex = 4;
                penY = 24;
                cursorPos = 0;
                scriptState++;
                soundManager.play2(SoundManager.PARCHMENT_SFX, 0);
                break;
            case 1:
                currentCode = scriptData[cursorPos] & 0xFF;
                switch (currentCode) {
                    case 0x1A:
                        scriptState = -1;
                        doneFlag = true;
                        scriptImage = null;
                        tilePalette = null;
                        break;
                    case 0x0D:
                        endIndex = 0x04;
                        penY += 0x10;
                        GameCanvas.frameDelay = 664;
                        if (penY > 0xB2) {
                            endIndex = 0x04;
                            penY = 0x18;
                            scriptState = 3;
                        }
                        break;
                    case 0x0A:
                        endIndex = 0x04;
                        penY = 0x18;
                        scriptState = 3;
                        break;
                    case 0x20:
                        endIndex += 0x08;
                        GameCanvas.frameDelay = 166;
                        break;
                    default:
                        colorValue = (currentCode & 0x60) == 0x40 ? 0xFF0000 : 0x000000;
                        int codeOffset = (currentCode - 0x20 - 0x0C) * 2;
                        dataOffset = (tilePalette[codeOffset] & 0xFF) + ((tilePalette[codeOffset + 1] & 0xFF) * 256);
                        dataOffset -= 42711;
                        scriptState++;
                        break;
                }
                if(currentCode != 0x1a) cursorPos++;
                break;

            case 2:
                boolean shouldContinue = false;
                if (fireRequested) {
                    scriptState = -1;
                    clearScreen();
                    soundManager.stop2();
                    return;
                }

                if (fireHeld) {
                    shouldContinue = true;
                    GameCanvas.frameDelay = 0x10;
                }

                // Each glyph byte packs a pixel offset (low nibble x, high nibble y); 0xF? ends the glyph
                do {
                    for (int i = 0; i < 3; i++) {
                        if ((tilePalette[dataOffset] & 0xF0) == 0xF0) {
                            scriptState = 1;
                            endIndex += tilePalette[dataOffset] & 0x0F;
                            shouldContinue = false;
                            break;
                        }

                        int x = endIndex + (tilePalette[dataOffset] & 0x0F);
                        int y = penY + ((tilePalette[dataOffset] >> 4) & 0x0F);

                        this.graphics.setColor(colorValue);
                        this.graphics.drawLine(x, y, x, y);
                        dataOffset++;
                    }
                } while (shouldContinue);
                break;

            case 3:
                GameCanvas.frameDelay = 1328;
                beginLine();
                scriptState = 1;
                break;
            default:
                break;
        }
        if (fireHeld) {
            GameCanvas.frameDelay = 0x10;
        }
    }

    private void drawMessage() {
        if (fireRequested) {
            fireRequested = false;
            confirmed = false;
            actionIndex = -1;
            targetIndex = -1;
            currentImage = altImage;
        } else {
            String msg;
			if ((msg = messageStrings[56 + (stage-1) * 7 + armor-4]).length() == 0) {
                confirmed = false;
                return;
            }

            currentImage = menuImage;
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(splashImage, 88, 80, 3);
            drawText(msg, 20, 16, graphics);
        }
    }

    private void processCurrentEvent() {
        setState(0);
        if (player.kind == 2 && itemCount == 1) {
            updateSprite();
        } else {
            stepSprite();
        }
        setState(player.savedState);
    }

    private void drawEnemy() {
        if (!player.suppressEffect) {
            currentPattern.visible = true;
            currentPattern.active = true;
            currentPattern.layer = levelOffset;
            currentPattern.x = cameraX2 - 2;
            currentPattern.y = cameraY3 - 8;
        }
    }

    private void drawUnit() {
        updateDirections();
        applyFacing(encodeFacing(), levelOffset);
    }

    private void applyMovementOffsets() {
        int state = relativeDir(3);
        currentPattern.offsetX += levelData2[(state * 0x0C) + 2];
        currentPattern.offsetY += levelData2[(state * 0x0C) + 3];
        int facingState = relativeDir(player.direction);
        currentPattern.x = cameraX2 + levelData2[(state * 0x0C) + 0] + levelData2[(facingState * 0x0C) + 4];
        currentPattern.y = cameraY3 + levelData2[(state * 0x0C) + 1] + levelData2[(facingState * 0x0C) + 5];
        currentPattern.layer = levelOffset + levelData2[(facingState * 0x0C) + 6];
        currentPattern.visible = (spawnFlag | player.alwaysVisible);
        currentPattern.active = true;
        player.drawBehind = (levelData2[(facingState * 0x0C) + 7] == 0);
        currentPattern.offsetX += levelData2[(facingState * 0x0C) + 8];
        currentPattern.offsetY += levelData2[(facingState * 0x0C) + 9];
        fillTiles(0x0F);
    }

    private static int rowOf(int field) {
        if (field < 13) {
            return 0;
        } else if (field >= 24) {
            return 22;
        } else {
            return 11;
        }
    }

    private boolean hasTarget() {
        if (rowOf(player.height) != baseIndex) {
            return false;
        }
        return checkCollisionAt(player.height - rowOf(player.height));
    }

    private boolean checkCollision() {
        return checkCollisionAt(0);
    }

    private boolean checkCollisionAt(int row) {
        int savedCellX = cellX;
        int savedCellY = cellY;
        boolean inBounds = isAtTeam();
        int col = cellX;
        int y = cellY;
        cellX = savedCellX;
        cellY = savedCellY;
        if (!inBounds) {
            return false;
        }

        int scanQuadSize = player.alternatePose ? 6 : 4;
        int offsetX = col + moveTable[(player.direction << 3) + scanQuadSize];
        int offsetY = y + moveTable[(player.direction << 3) + scanQuadSize + 1];

        for (int i = 0; i < 4; i++) {
            int backupOffsetX = offsetX;
            int backupOffsetY = offsetY;

            for (int j = 0; j < 4; j++) {
                byte cellInfo = collisionData[(offsetY * 24) + offsetX];
                int isValidCell = cellInfo < 0x10 ? cellInfo - row : (cellInfo & 0x30);
                cellBuffer[(i << 2) + j] = (byte) isValidCell;

                offsetX += moveTable[(player.direction << 3) + 0];
                offsetY += moveTable[(player.direction << 3) + 1];
            }

            offsetX = backupOffsetX + moveTable[(player.direction << 3) + 2];
            offsetY = backupOffsetY + moveTable[(player.direction << 3) + 3];
        }

        if (!player.alternatePose) {
            plane = cellBuffer[1];
            nextPlane = cellBuffer[2];
            if (plane != nextPlane) {
                plane = 2;
            }
        } else {
            plane = cellBuffer[5];
            nextPlane = cellBuffer[1];
        }

        cursorX2 = GameScreen.directionTable[(player.direction << 1) + 0];
        cursorY2 = directionTable[(player.direction << 1) + 1];

        return true;
    }

    private static int readShortAt(int loadId) {
        return (messageTable[loadId] & 0xFF) | ((messageTable[loadId + 1] & 0xFF) << 8);
    }

    private static int sumSizes(int count) {
        int loadId = 0;
        for (int i = 0; i < count; i++) {
            loadId += toUnsigned(mesTable1[loadId]);
        }
        return loadId;
    }

    private static int cellAt(int cellId) {
        if (cellId == 0x00) {
            return 0;
        } else if (cellId == 0x0B) {
            return 1;
        } else if (cellId == 0x16) {
            return 2;
        } else {
            return 0;
        }
    }

    private static int lookupTile(int loadIds, int setState) {
        if (loadIds >= 0x70) {
            loadIds = flags[3];
        }

        int index = loadIds - 0x61;
        if (setState != 0) {
            cursor = index;
        }

        return mesTable2[index] & 0xFF;
    }

    // Darkens the PNG palette by seedColor and rewrites the PLTE chunk's CRC
    private Image loadImageAlt(String path) {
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

        int c = dataStart + dataSize;
        imageData[c++] = (byte) ((crc >> 24) & 0xff);
        imageData[c++] = (byte) ((crc >> 16) & 0xff);
        imageData[c++] = (byte) ((crc >> 8) & 0xff);
        imageData[c] = (byte) ((crc >> 0) & 0xff);

        return Image.createImage(imageData, 0, imageData.length);
    }

    private void applyStep(int step) {
        tileMap[step] = seedColor;
        spriteImages[step * 3] = loadImageAlt("/tiles.png");
        spriteImages[step * 3 + 1] = loadImageAlt("/sprites.png");
        spriteImages[step * 3 + 2] = loadImageAlt("/spritesf.png");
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
            graphics.drawImage(splashImage2, 88, 104, 3);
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
            if (fireRequested) {
                fireRequested = false;
                doneFlag = false;
            } else {
                return;
            }
        }

        animFrame++;
        if (scriptState != -1) {
            runTextScript();
            return;
        }
        if (activeFlag) {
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
            activeFlag = true;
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
                int barH = barLength;
                barLength -= 4;
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY, 4, barH);
                barY += barH - 2;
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
                int prevTicks = frameTicks;
                frameTicks -= 4;
                barY -= prevTicks;
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY + 2, 4, prevTicks - 2);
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

    private void resetPath() {
        if (actors[2].targetAction == -2 || actors[4].targetAction == -2 || actors[7].targetAction == -2) {
            if (player.currentAction == player.targetAction) {
                inMenu = false;
            } else {
                player.targetAction = 2;
                if ((actors[7].statusBits & 0x10) == 0x10) {
                    player.targetAction = 3;
                }
            }
        } else {
            if ((player.statusBits & 0x10) == 0x10) {
                player.targetAction = 2;
            }
            if (player.currentAction == player.targetAction) {
                player.targetAction = (tickBits & 3) + 2;
            }
        }
    }

    private void updateAI() {
        boundsTable[0xe] = boundsTable[0] = 12;
        if (actors[0].position < 96 && (stage == 1 || armor == 1)) {
            player.aiState = 11;
        }
        if (armor >= 1 && actors[0].height >= 22) {
            player.targetAction = 9;
            player.aiState = 11;
        } else if (player.aiState == 11) {
            player.targetAction = -1;
            if (isBlockedByPlayer() && !levelComplete && !blocked) {
                queueAction(14);
                levelComplete = true;
            }
        } else if (actionCode == 13 && actionArg == 0) {
            if (isBlockedByPlayer()) {
                player.targetAction = -1;
                queueAction(41);
                player.aiState = 11;
            } else {
                player.targetAction = 2;
            }
        } else {
            if ((player.currentAction == player.targetAction) && (player.currentAction == 2) && ((player.statusBits & 0x10) == 0x10)) {
                movesReset = true;
                player.moveCount = 0;
                resetMoves();
                pendingIndex = 0;

                if (player.aiState == 21 && (player.statusBits & 0x10) == 0x00) {
                    player.aiState = 16;
                    done = true;
                    return;
                }
            }

            if (player.aiState == 21) {
                player.targetAction = 2;
                return;
            }
            if (player.aiState >= 0x80) {
                if (blocked) {
                    player.targetAction = -1;
                    return;
                }
                player.aiState = player.aiState & 0x7F;
            }
            if (armor == 5) {
                player.aiState = 5;
                prepareAttack();
                player.targetAction = 0;
                drawPhase = 23;
                setHitCue(stage);
                updateIdle();
            } else if (armor == 1) {
                player.aiState = 14;
                prepareAttack();
                player.targetAction = 0;
                drawPhase = 23;
                setFleeCue(stage);
                updateIdle();
            } else if (armor == 3) {
                player.aiState = 16;
                prepareDefend();
                player.targetAction = 1;
                drawPhase = 25;
                setAlertCue(stage);
                updateIdle();
            } else if (armor == 6 && player.aiState == 5) {
                player.aiState = 6;
                if (actionCode == 0x22) {
                    queueAction(13);
                }
            } else if (checkFlag) {
                player.targetAction = -1;
                if ((player.statusBits & 0x10) == 0x10) {
                    player.aiState = 21;
                    player.currentAction = -1;
                    checkFlag = false;
                } else if (isBlockedByPlayer()) {
                    if (exitCode >= 200) {
                        exitCode = 0;
                        queueAction(5);
                        pushEvent(2);
                    }
                    exitCode++;
                } else {
                    exitCode = 201;
                }
            } else if (armor == 6) {
                if (player.aiState == 6) {
                    if (!blocked) {
                        exitCode = 0;
                        player.targetAction = 5;
                        advanceIfIdle();
                    }
                } else if (player.aiState == 7) {
                    if (actionCode == 62) {
                        player.aiState = 9;
                    } else if (isBlockedByPlayer()) {
                        player.aiState = 8;
                        queueAction(16);
                    } else {
                        exitCode++;
                        if (exitCode >= 50) {
                            player.aiState = 8;
                        }
                    }
                } else if (player.aiState == 8) {
                    if (actionCode == 62) {
                        player.aiState = 9;
                    } else {
                        exitCode++;
                        if (exitCode >= 50) {
                            exitCode = 50;
                        }

                        if (isBlockedByPlayer()) {
                            if (exitCode == 50) {
                                exitCode = 0;
                                queueAction(16);
                                pushEvent(2);
                            }
                        } else {
                            player.targetAction = -1;
                        }
                    }
                } else if (player.aiState == 9) {
                    if (actionCode == 62) {
                        player.targetAction = 6;
                        advanceIfIdle();
                    } else {
                        clearCounter();
                        player.aiState = 8;
                        player.targetAction = -1;
                    }
                } else if (player.aiState == 10) {
                    done = true;
                    gateMask = (gateMask & 0xF7);
                }
            } else if (armor == 0) {
                player.targetAction = 2;
                if (player.aiState == 10 && player.currentAction == 2) {
                    exitCode = 0;
                    player.aiState = 12;
                }

                if (player.aiState == 12) {
                    if (actors[0].position >= 96) {
                        exitCode++;
                        if (exitCode >= 250 || (stage == 5 && (actors[0].statusBits & 8) == 8)) {
                            player.aiState = 13;
                        }
                    }
                } else if (player.aiState == 13) {
                    if (actors[0].position < 96 || actionCode == 62) {
                        player.aiState = 12;
                        exitCode = 50;
                        return;
                    }

                    boundsTable[0xe] = boundsTable[0] = 6;

                    if (isBlockedByPlayer()) {
                        player.aiState = 11;
                    }

                    player.targetAction = -1;
                }
            } else if (stage == 1) {
                if (armor == 4) {
                    if (player.aiState == 4) {
                        player.targetAction = 2;
                        if (player.currentAction == 2) {
                            done = true;
                        }
                    } else if (player.aiState == 0) {
                        if (isBlockedByPlayer()) {
                            queueAction(1);
                            player.aiState = 1;
                            player.targetAction = -1;
                        } else {
                            player.targetAction = 3;
                        }
                    } else {
                        if (isBlockedByPlayer()) {
                            if (player.aiState == 1) {
                                if (player.targetAction == 4 && !blocked) {
                                    player.aiState = 2;
                                } else if (!blocked) {
                                    queueAction(2);
                                    player.targetAction = 4;
                                }
                            }
                            if (player.aiState == 2) {
                                player.targetAction = 4;
                                if (player.currentAction == 4 && !blocked) {
                                    player.aiState = 3;
                                }
                            }
                            if (player.aiState == 3) {
                                if (player.targetAction == 5 && !blocked) {
                                    player.aiState = 31;
                                } else if (!blocked) {
                                    queueAction(3);
                                    player.targetAction = 5;
                                }
                            }
                            if (player.aiState == 31) {
                                player.targetAction = 5;
                                if (player.currentAction == 5 && !blocked) {
                                    player.aiState = 4;
                                    queueAction(7);
                                }
                            }
                        } else {
                            applyRecovery();
                        }
                    }
                }
            } else if (stage == 2) {
                drawPhase = 22;
                checkPhase();
            } else if (stage == 3) {
                if (player.aiState != 16 || armor != 2) {
                    drawPhase = 48;
                    checkPhase();
                } else {
                    if (isBlockedByPlayer()) {
                        player.targetAction = 7;
                    } else {
                        if (actors[6].aiState >= 30) {
                            actors[6].aiState--;
                            return;
                        }
                        done = false;
                        applyRecovery();
                    }
                }
            } else if (stage == 4) {
                drawPhase = 17;
                checkPhase();
            } else if (stage == 5) {
                if (armor == 4) {
                    if (player.currentAction != 8) {
                        if (player.targetAction != 8 && player.aiState != 19) {
                            resetAndQueue(27);
                            player.targetAction = 8;
                        } else {
                            exitCode = 0;
                            if (player.aiState == 19) {
                                if (isBlockedByPlayer()) {
                                    player.targetAction = 8;
                                } else {
                                    applyRecovery();
                                }
                            } else if (!blocked) {
                                   player.aiState = 19;
                               }
                        }
                    } else {
                        if (exitCode == 8) {
                            soundManager.play2(SoundManager.LLAMA_DOOR_SFX, 1);
                        }
                        exitCode++;
                        if (exitCode >= 30) {
                            player.aiState = 16;
                            queueAction(28);
                            done = true;
                        }
                    }
                } else {
                    drawPhase = 29;
                    checkPhase();
                }
            } else if (stage == 6) {
                drawPhase = 30;
                checkPhase();
            } else if (stage == 7) {
                drawPhase = 37;
                if (armor == 2) {
                    levelComplete = true;
                }
                checkPhase();
            }
        }
    }

}
