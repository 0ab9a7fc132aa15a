import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    static String[] textLines;
    static boolean dirty;
    static boolean fading;
    static boolean autoStep;
    static boolean optionFlag;
    static int globalCounter;
    static int roundNumber;
    static short[] wordTable;
    static int animTick;
    static int viewX;
    static int viewY;
    boolean done;
    int flags2;
    static byte[] tileData;
    static int stepCount;
    static int dropCount;
    static byte[] baseMap;
    byte[] frameData;
    private Image backImage;
    byte[] scratch;
    int blinkPhase;
    static Graphics graphics;
    int keyState;
    int idleTicks;
    static int comboCount;
    int delayTimer;
    static final int[] colorTable;
    static int exitCode;
    static int coins;
    static int goalCount;
    static int waitCounter;
    int levelIndex;
    static byte[] animData;
    int stage;
    static int timeLimit;
    int ammo;
    int cameraY2;
    boolean hasPending;
    static boolean companionActive;
    static boolean sequenceActive;
    boolean finished;
    String playerName;
    boolean loadedFlag;
    static byte[] levelBytes;
    public final SoundManager soundManager;
    static boolean checkFlag;
    static byte[] dirArray;
    boolean completed;
    static int bonus;
    boolean paused;
    static int frameDelay;
    static int[] bestTimes;
    static int remainingTime;
    static int enemyCount2;
    int pendingAction;
    static boolean vibrationEnabled;
    static String[] menuLabels;
    static int baseIndex;
    static int selectedMenu;
    static int menuOffset;
    int armor;
    static boolean loaded;
    static final byte[] auxTable;
    int actionCode;
    int actionParam;
    int frameCounter;
    static ActorState[] actorTypes;
    static int offsetX2;
    static int targetState;
    static final byte[] dirTable;
    boolean suppressTimer;
    boolean attached;
    ActorState player;
    ActorState mainActor;
    static ActorState[] actors;
    static short[] animTable;
    static int pieceCount;
    static int animIndex;
    static int targetX;
    static int cellX;
    static int targetY;
    static int cellY;
    static ActorState[] blocks;
    static int charIndex;
    boolean blocked;
    boolean isVisible;
    static boolean continueUpdate;
    Cursor currentPattern;
    static Cursor[] effects;
    private Image imageSprite;
    boolean limitReached;

    private void clearFlags() {
        // State machine for player movement
        // This method handles various player state transitions
        byte actionId;

        if ((actors[0].flags & 16) == 16) {
            this.attached = false;
        }

        if (isVisible) {
            queueAction(39);
        }

        if (this.blinkPhase == 1) {
            this.blinkPhase = 0;
            resetAndQueue(40);
        } else if (this.blinkPhase == 2) {
            this.blinkPhase = 0;
            this.limitReached = false;
            resetAndQueue(42);
            delayTimer = 50;
            clearMap();
            checkEvents();
        }

        if (!finished) {
            if (delayTimer >= 1) {
                if (this.suppressTimer) {
                    delayTimer = 0;
                    return;
                }
                delayTimer--;
                if (delayTimer == 1) {
                    finished = true;
                    resetAndQueue(43);
                    return;
                }
            } else if (this.player.posZ >= 24 && !this.suppressTimer) {
                this.player.nextAction = -1;
                if ((this.player.flags & 1) != 1) {
                    resetAndQueue(19);
                    delayTimer = 100;
                    return;
                }
                this.limitReached = true;
            } else {
                this.limitReached = false;
                delayTimer = 0;
            }
        }

        switch(armor) {
            case 0:
                if (this.player.state == 4) {
                    if (actionCode == 55) {
                        this.done = true;
                    }
                    if (!blocked) {
                        if (comboCount >= 100) {
                            this.done = true;
                            return;
                        }
                        comboCount++;
                        drawTitle();
                        if ((comboCount & 1) == 1) {
                            if (fading) {
                                this.done = true;
                            }
                            if (dirty) {
                                this.player.state = 5;
                            }
                        }
                    }
                    return;
                }
                this.player.nextAction = -1;
                if (this.player.state == 5) {
                    if (actionCode == 62) {
                        return;
                    }
                    this.player.state = 6;
                }
                if (this.player.state == 6) {
                    if (isBlockedByPlayer() && actionCode == 62) {
                        comboCount = 0;
                        this.player.state = 4;
                        queueAction(18);
                    }
                    return;
                }
                this.player.nextAction = -1;
                return;
            case 1:
            case 5:
                actionId = 11;
                this.player.nextAction = 0;
                targetState = 1;
                break;
            case 6:
                this.player.state = 6;
                this.player.nextAction = 2;
                return;
            case 3:
                actionId = 12;
                this.player.nextAction = 1;
                targetState = 7;
                break;
            default:
                this.player.nextAction = -1;
                return;
        }

        if (this.player.state != targetState) {
            if (isBlockedByPlayer()) {
                queueAction(actionId);
            }
            this.player.state = targetState;
        }
    }

    private void updatePlayerStateA() {
        if (!this.player.active) {
            continueUpdate = false;
            return;
        }
        if (armor == 3) {
            this.player.nextAction = 1;
            return;
        }
        if (armor == 1) {
            this.player.nextAction = 0;
            return;
        }
        if (armor == 6) {
            this.player.nextAction = 3;
            return;
        }

        if (armor == 0) {
            if (stage == 3) {
                if (this.player.state == 6) {
                    this.player.speed = 128;
                    if (this.player.action == 3) {
                        this.player.nextAction = 4;
                        return;
                    }
                    this.player.nextAction = -3;
                    if ((this.player.flags & 128) == 128) {
                        if (this.player.action == 5) {
                            this.player.active = false;
                            ActorState state = this.player;
                            ActorState actorState = this.player;
                            ActorState actorState2 = this.player;
                            actorState2.posZ = 0;
                            actorState.posY = 0;
                            state.posX = 0;
                            this.done = true;
                        }
                        this.player.nextAction = 5;
                    }
                    return;
                }
                if (this.player.action == 3) {
                    this.player.pendingState = 6;
                    this.player.state = 6;
                    return;
                }
            }
            this.player.nextAction = 3;
            return;
        }

        if (armor == 5) {
            if (stage == 2 && actors[2].state < 4) {
                continueUpdate = false;
                return;
            }
            this.player.state = 1;
            this.player.nextAction = 0;
            return;
        }

        if (stage < 3) {
            if (this.player.state == 4) {
                waitCounter++;
                if (waitCounter < 65 && actionCode == 64) {
                    if ((actors[0].flags & 16) == 0) {
                        this.player.state = 0;
                    }
                    return;
                }
                this.player.state = 5;
                ammo = 0;
                return;
            }
            if (this.player.state == 5) {
                this.player.nextAction = -2;
                if (this.player.action == -2) {
                    this.player.state = 0;
                    checkFlag = true;
                    exitCode = 201;
                    this.player.eventFlags = (this.player.eventFlags | 1);
                }
                return;
            }
            if (this.player.action == 2 && isBlocked()) {
                waitCounter = 0;
                this.player.state = 4;
                if (isBlockedByPlayer()) {
                    queueAction(4);
                    return;
                }
                this.player.state = 5;
                ammo = 0;
                return;
            }
            if ((actors[2].eventFlags & 64) == 64 && actors[0].posZ >= 13) {
                if ((this.player.eventFlags & 16) == 0) {
                    this.player.nextAction = -1;
                    if (isBlockedByPlayer() && !blocked) {
                        this.player.action = -1;
                        clearPhase();
                        this.player.eventFlags |= 16;
                        queueAction(53);
                        continueUpdate = false;
                    }
                    return;
                }
                if ((this.player.eventFlags & 8) == 0) {
                    this.player.nextAction = 2;
                    if (isBlockedByPlayer()) {
                        if (this.player.action == 2 && !blocked) {
                            this.player.eventFlags |= 8;
                            queueAction(54);
                        }
                        return;
                    }
                }
            }
            this.player.state = 0;
            this.player.nextAction = 2;
        }
    }

    private void updatePlayerStateB() {
        if (!companionActive) {
            continueUpdate = false;
            return;
        }
        if (armor == 3) {
            this.player.nextAction = 1;
            return;
        }
        if (armor == 1) {
            this.player.nextAction = 0;
            return;
        }
        if (stage == 5) {
            if (this.player.action == 4) {
                companionActive = false;
                ActorState state2 = this.player;
                ActorState actorState3 = this.player;
                ActorState actorState4 = this.player;
                actorState4.posZ = 0;
                actorState3.posY = 0;
                state2.posX = 0;
            }
            this.player.nextAction = 4;
        }

        if (armor == 6 || armor == 0) {
            this.player.nextAction = 3;
            return;
        }

        if (armor == 5) {
            this.player.nextAction = 0;
            return;
        }

        if (this.player.state == 20) {
            if (this.player.action == this.player.nextAction) {
                this.player.nextAction = frameCounter & 3;
            }
            return;
        }

        if (stage == 4 && this.player.nextAction == -2 && (actors[3].flags & 16) == 16) {
            this.player.state = 20;
            this.player.nextAction = 1;
            actors[3].state = 21;
            return;
        }

        if ((this.player.flags & 16) == 16) {
            this.player.nextAction = -2;
            this.player.speed = 0;
            return;
        }

        if (this.attached || (actors[3].flags & 16) == 16 || actors[3].state == 11) {
            this.player.nextAction = 2;
            this.player.state = 20;
            return;
        }

        this.attached = false;
        ammo = 0;
        if ((actors[0].flags & 16) == 16) {
            if (this.player.state == 7) {
                this.player.nextAction = -1;
                if (isBlockedByPlayer() && !blocked) {
                    queueAction(5);
                    setPhaseFlag(2);
                }
            } else if (isBlockedByPlayer()) {
                this.player.nextAction = 3;
            } else {
                this.player.state = 7;
            }
        } else {
            this.player.nextAction = -4;
        }
    }

    private void updateSequence() {
        if (!sequenceActive) {
            continueUpdate = false;
            return;
        }
        if (stage == 3) {
            if (armor == 1) {
                continueUpdate = false;
                return;
            }
            if (armor == 2) {
                continueUpdate = false;
                if (this.player.state == 30) {
                    if (!blocked) {
                        this.player.state = 31;
                    }
                    return;
                } else if (this.player.state == 31) {
                    if (isBlockedByPlayer()) {
                        queueAction(50);
                        this.done = true;
                    }
                    return;
                } else {
                    if (isBlockedByPlayer()) {
                        resetAndQueue(49);
                        this.player.state = 30;
                    }
                    return;
                }
            }
            if (armor == 3) {
                this.player.nextAction = 0;
                this.player.state = 0;
                if (this.player.action == 0) {
                    sequenceActive = false;
                }
                return;
            }
        }
        if (stage < 6) {
            return;
        }
        if (this.player.state == 11) {
            if (!blocked) {
                startScene();
                this.player.state = 12;
            }
            continueUpdate = false;
        } else if (this.player.state == 12) {
            if ((actors[0].flags & 128) == 128) {
                queueAction(46);
                this.player.state = 13;
            }
            continueUpdate = false;
        } else if (this.player.state == 13) {
            if ((actors[0].flags & 64) == 0) {
                if (!finished) {
                    if (actionCode == 114 || !blocked) {
                        keyState = 255;
                    } else {
                        keyState = 1;
                    }
                }
                continueUpdate = false;
                return;
            }
            if (!blocked) {
                queueAction(35);
                this.player.state = 14;
            }
            continueUpdate = false;
        } else if (this.player.state == 14) {
            if (!blocked) {
                goalCount = 0;
                this.player.state = 15;
                queueAction(47);
            }
            continueUpdate = false;
        } else if (this.player.state == 15) {
            goalCount++;
            if (goalCount == 40) {
                clearScreen2();
                clearMap();
                this.player.nextAction = 1;
                this.suppressTimer = false;
                actors[0].flags = actors[0].flags & 127;
                drawPiece(actors[0].flags, 128);
                actorTypes[0].moving = false;
                actorTypes[0].turning = false;
                actorTypes[0].moveStep = 0;
                actorTypes[0].posX = 0;
                actorTypes[0].posY = 0;
                actorTypes[0].posZ = 0;
                actorTypes[0].direction = 0;
                this.player.state = 16;
                return;
            }
            continueUpdate = false;
        } else if (this.player.state == 16) {
            if (actionCode == 103) {
                currentPattern.enabled = true;
                if (this.player.action == 1 && actors[0].posZ < 30) {
                    finished = true;
                    this.completed = true;
                    queueAction(36);
                }
            }
        } else if (actionCode == 115) {
            this.flags2 |= 2048;
            resetAndQueue(33);
            this.player.state = 11;
            continueUpdate = false;
        } else {
            continueUpdate = false;
        }
    }

    private void updateEnemies() {
        if (enemyCount2 == 2) {
            continueUpdate = false;
            return;
        }
        if (enemyCount2 == 1) {
            this.player.posZ++;
            if (this.player.posZ >= 20) {
                ActorState state3 = this.player;
                ActorState actorState5 = this.player;
                ActorState actorState6 = this.player;
                actorState6.posZ = 0;
                actorState5.posY = 0;
                state3.posX = 0;
                enemyCount2 = 2;
                this.player.action = 0;
            }
            continueUpdate = false;
            return;
        }
        if (actors[3].state == 11) {
            continueUpdate = false;
            return;
        }
        if (armor == 0 || armor == 6) {
            this.player.nextAction = 7;
            this.player.state = 8;
            return;
        }
        if (armor == 5) {
            if (this.player.state == 12) {
                this.player.nextAction = -2;
                if (this.player.action == -2) {
                    actors[3].state = 11;
                    this.player.state = 6;
                }
                return;
            }
            if (this.player.state == 0) {
                this.player.speed = 2;
                this.player.nextAction = 6;
                if (this.player.action != 6) {
                    return;
                } else {
                    this.player.state = 2;
                }
            }
            if (this.player.state < 4) {
                if (actors[0].posZ < 12) {
                    this.player.state = 4;
                    return;
                }
                this.player.nextAction = -1;
                if (this.player.state == 2) {
                    if (isBlockedByPlayer()) {
                        resetAndQueue(9);
                        this.player.state = 3;
                        coins = 0;
                    }
                    return;
                } else if (this.player.state == 3) {
                    coins++;
                    if (coins >= 250) {
                        resetAndQueue(10);
                        this.player.state = 12;
                    }
                    return;
                }
            }
            if (this.player.state == 4) {
                this.player.nextAction = 4;
                if (this.player.action == 4) {
                    if ((actors[4].active && actors[4].posX < 98) || (companionActive && actors[7].posX < 98)) {
                        continueUpdate = false;
                        return;
                    }
                    this.player.state = 5;
                    blocks[5].visible = false;
                    blocks[6].visible = false;
                }
            } else if (this.player.state == 5) {
                this.player.nextAction = 5;
                pendingAction = 223;
                if (actors[0].posX < 96) {
                    this.player.state = 12;
                }
                advanceIfIdle();
            } else {
                if (this.player.state == 6) {
                    this.player.nextAction = 0;
                    advanceIfIdle();
                }
                if (this.player.state == 11) {
                    if (!blocked) {
                        enemyCount2 = 1;
                    }
                    return;
                } else if (this.player.state == 7) {
                    if (stage == 5 && (actionCode == 34 || actionCode == 34)) {
                        this.player.action = 1;
                        this.player.state = 11;
                        resetAndQueue(31);
                    }
                }
            }
        } else if (armor == 1) {
            this.player.state = 9;
            this.player.nextAction = 0;
        } else {
            if (this.player.action == 2) {
                this.player.state = 0;
                this.player.speed = 0;
                if ((this.player.flags & 2) == 2) {
                    this.player.flags = this.player.flags & 253;
                    actorTypes[6].moving = false;
                    actorTypes[6].turning = false;
                    actorTypes[6].moveStep = 0;
                    actorTypes[6].posX = 53;
                    actorTypes[6].posY = 53;
                    actorTypes[6].posZ = 19;
                    actorTypes[6].direction = 0;
                }
            }
            if (this.player.state == 0) {
                if (isBlockedByPlayer()) {
                    if (this.player.nextAction == 3) {
                        if ((this.player.eventFlags & 128) == 0) {
                            if (actors[0].posY < 56) {
                                this.player.eventFlags |= 128;
                                resetAndQueue(51);
                            }
                            return;
                        } else if ((this.player.eventFlags & 64) == 0 && stage == 2 && !blocked) {
                            this.player.eventFlags |= 64;
                            queueAction(52);
                            return;
                        } else {
                            return;
                        }
                    }
                    clearPhase();
                    if (!autoStep) {
                        continueUpdate = false;
                    } else {
                        this.player.nextAction = 3;
                    }
                    return;
                } else {
                    this.player.nextAction = 2;
                    return;
                }
            }
            if (armor == 2) {
                if (this.player.state == 9 && stage == 5) {
                    this.player.nextAction = 8;
                    setActorState(actorTypes[0], 0, 0, 0);
                    if (this.player.action == 8 && actors[5].action == 2) {
                        actors[5].active = false;
                        ActorState first = actors[5];
                        ActorState second = actors[5];
                        ActorState third = actors[5];
                        actors[5].posZ = 0;
                        second.posY = 0;
                        first.posX = 0;
                        this.player.state = 10;
                        return;
                    }
                    return;
                }
                this.player.state = 10;
                this.player.nextAction = 2;
            }
        }
    }

    private void updateInput() {
        if (!this.player.active) {
            continueUpdate = false;
            return;
        }
        switch(armor) {
            case 0:
            case 6:
                this.player.nextAction = 2;
                this.player.action = 2;
                return;
            case 1:
                if (blocked && this.player.nextAction == -1) {
                    return;
                }
                this.player.nextAction = 0;
                if (stage == 5 && (this.player.state & 1) == 0) {
                    if (actors[0].posX < 96) {
                        this.player.state |= 1;
                        return;
                    }
                    this.player.nextAction = -1;
                    if (this.player.action == -1) {
                        resetAndQueue(15);
                        this.player.state |= 1;
                    }
                    return;
                }
                return;
            case 2:
            case 4:
                if ((this.player.state & 2) == 0) {
                    if ((this.player.action >= 2 || this.player.action == -1) && stage >= 2 && actors[3].nextAction != -1) {
                        if ((this.player.state & 4) == 0 && !blocked && isBlockedByPlayer()) {
                            this.player.state = 4;
                            this.player.nextAction = -1;
                            queueAction(55);
                            return;
                        } else if ((this.player.state & 4) == 4) {
                            this.player.nextAction = -1;
                            if (!blocked) {
                                this.player.nextAction = 2;
                                this.player.action = 3;
                                this.player.state |= 2;
                                return;
                            }
                            return;
                        }
                    }
                }
                if (this.player.action == -1) {
                    if (!blocked) {
                        queueAction(38);
                        this.done = true;
                        return;
                    }
                    return;
                } else if (this.player.action == 2) {
                    if (stage == 5) {
                        continueUpdate = false;
                        return;
                    }
                    if (stage == 4 && armor == 2) {
                        this.player.nextAction = -1;
                        if (isBlockedByPlayer()) {
                            queueAction(44);
                            return;
                        }
                        return;
                    }
                    this.player.nextAction = 3;
                    return;
                } else {
                    this.player.nextAction = 2;
                    return;
                }
            case 3:
                this.player.nextAction = 1;
                return;
            default:
                this.player.nextAction = 0;
                return;
        }
    }

    private static int popWord() {
        pieceCount--;
        return animTable[pieceCount];
    }

    private static int readWord() {
        animIndex++;
        return animTable[animIndex] & 65535;
    }

    private void runActor(ActorState actor) {
        int moveResult = tryMove(actor);
        tileData = scratch;
        ActorState originalPlayer = this.player;
        this.player = mainActor;
        computeBounds();
        this.player = originalPlayer;
        if (moveResult == -3) {
            this.player.action = this.player.nextAction;
        }
    }

    private void typeText() {
        int glyph;

        if (!blocked) {
            return;
        }

        if (!loadedFlag) {
            // Map punctuation to its glyph index in the font
            switch(glyph = playerName.charAt(charIndex)) {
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
            if (glyph != 32 && (SoundManager.currentTrack == SoundManager.SHORT_SFX_C || !this.soundManager.isPlaying())) {
                this.soundManager.play2(SoundManager.SHORT_SFX_C, 1);
            }

            idleTicks = 0;
            if (charIndex == playerName.length()) {
                loadedFlag = true;
                cameraY2 = 17;
            }

            drawHeader();
            drawGlyphSmall(glyph, 120);
        } else if (cameraY2 != 0) {
            cameraY2--;
            if (cameraY2 != 0) {
                drawHeader();
                drawGlyphSmall(32, 120);
            } else {
                blocked = false;
            }
        }

        graphics.setClip(0, 0, 255, 255);
        graphics.drawImage(backImage, 24, 164, 0);
    }

    private void setStep(int i) {
        isAtTeam();
        int tile = tileData[(cellY * 24) + cellX] & 15;
        byte[] mapBackup = baseMap;
        baseMap = tileData;

        for (int k = 0; k < 3; k++) {
            int dir = (i << 2) + k;
            int direction = dirTable[dir];
            int rx = cellX + dirArray[(direction << 1) + 0];
            int ry = cellY + dirArray[(direction << 1) + 1];
            tileData[(ry * 24) + rx] &= (byte) -129;

            if (tryMarkCell(rx, ry, tileData[(ry * 24) + rx], tile, false)) {
                tileData[(ry * 24) + rx] &= (byte) -129;
                setDelay(direction);
                setState(player.savedState);
                baseMap = mapBackup;
                resolveTurn();
                return;
            }
        }

        setState(player.savedState);
        baseMap = mapBackup;
    }

    private boolean canTurn(ActorState actor, int limit) {
        int localX = actor.posX - (player.posX - 1);
        if (localX < 0 || localX >= limit) {
            return false;
        } else {
            int localY = actor.posY - (player.posY - 1);
            return localY >= 0 && localY < limit;
        }
    }

    private int nextDirection() {
        int bitShift = 256;
        player.moveTimer--;

        if (player.moveTimer != -1) {
            return -1;
        }
        player.moveTimer++;

        int dirIndex = 0;

        do {
            if (dirIndex >= 8) {
                return -1;
            }
            bitShift >>= 1;
            if ((player.flags & bitShift) != 0) {
                break;
            }
            dirIndex++;
        } while (true);

        targetX = player.posX + (2 * dirArray[(player.direction << 1) + 0]);
        targetY = player.posY + (2 * dirArray[(player.direction << 1) + 1]);
        animTick = player.posZ;

        int row = rowOf(player.posZ);
        int animOffset = player.posZ - row;
        int adjusted = 0;

        if (row == baseIndex && checkBounds(targetX, targetY)) {
            int tIndex = (cellY * 24) + cellX;
            int tileVal = tileData[tIndex];

            if ((tileVal & 240) != 0) {
                return -1;
            }

            tileVal &= 15;
            if (tileVal >= 13) {
                return -1;
            }

            if (tileVal - animOffset < 0 || tileVal - animOffset >= 5) {
                return -1;
            }

            if (tileVal != tileData[(cellY * 24) + cellX - 1] ||
                    tileVal != tileData[((cellY - 1) * 24) + cellX] ||
                    tileVal != tileData[((cellY - 1) * 24) + cellX - 1]) {
                return -1;
            }

            animTick = baseIndex + tileVal;
            adjusted = 1;
        }

        if (adjusted == 0) {
            targetX = player.posX;
            targetY = player.posY;
            animTick = player.posZ;
        }

        return dirIndex;
    }

    private static int getMenuChoice() {
        if (actors[0].posX == 34 && actors[0].posZ == 26) {
            if (!fading) {
                return 0;
            }

            switch(actors[0].posY) {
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
        animTable[pieceCount] = (short) value;
        pieceCount++;
    }

    private static void pushWordReverse(int value) {
        animTable[animIndex] = (short) (value & 0xFFFF);
        animIndex--;
    }

    private void drawTile(int offset, int y, int g2) {
        int localOffset = offsetX2 + offset;
        int g2Section1 = g2 & 15;
        int g2Section2 = g2 & 240;

        graphics.setClip(localOffset, y, 16, 8);
        graphics.clipRect(localOffset, y, 16, 8);
        graphics.drawImage(imageSprite, localOffset - g2Section2, y - (g2Section1 << 3), 20);
    }

    private void updateSprites() {
        if (hasPending) {
            if (!isOverlapping(actors[0], effects[23])) {
                effects[23].enabled = false;
            }
            if (!isOverlapping(actors[1], effects[24])) {
                effects[24].enabled = false;
                return;
            }
            return;
        }
        effects[23].enabled = false;
        effects[24].enabled = false;
    }
}
