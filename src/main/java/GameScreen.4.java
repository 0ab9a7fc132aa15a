import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    static String[] textLines;

    static boolean gameStarted;

    static boolean gamePaused;

    static boolean soundEnabled;

    static boolean needsRedraw;

    static boolean keyLocked;

    static boolean levelComplete;

    static boolean gameOver;

    static boolean showMenu;

    static int screenState;

    static int menuIndex;

    static int keyCode;

    static int keyRepeat;

    static int dataOffset;

    static short[] levelData2;

    int facing;

    static int scrollX;

    static int scrollY;

    static int tickCount;

    boolean done;

    int flags2;

    static byte[] tileData;

    static byte[] baseMap;

    byte[] frameData;

    private Image backImage;

    byte[] historyBuffer;

    static byte[] spriteData;

    int blinkPhase;

    static boolean mapLoaded;

    static Graphics graphics;

    int keyState;

    int rowCounter;

    static int comboCount;

    int delayTimer;

    static int scriptIndex;

    static int exitCode;

    static byte[] codeTable;

    static byte[] layoutData;

    static byte[] levelData;

    static byte[] levelScript;

    int offsetX;

    int animFrame;

    static byte[] offsets;

    static byte[] moveTable;

    int stage;

    static boolean soundPlaying;

    static int scoreValue;

    static int levelNumber;

    static final byte[] palette;

    static int scoreTimer;

    static int deltaX;

    static int deltaY;

    static int distance;

    static byte[] hitBoxes;

    static boolean hitFlag;

    static byte[] soundData;

    int ammo;

    int energy;

    boolean hasPending;

    static byte[] flags;

    private Graphics headerGraphics;

    boolean statusShown;

    private Image currentImage;

    static String[] messageStrings;

    public final SoundManager soundManager;

    static boolean cursorMoved;

    static int bestScore;

    static byte[] cellFlags;

    boolean dirtyFlag;

    static int highScore;

    boolean bonusShown;

    boolean facingLeft;

    static int hintIndex;

    int countdown;

    static int baseIndex;

    static int originX;

    static int originY;

    int armor;

    static byte[] bitmapData;

    static int cameraX;

    static int cameraY;

    static int coinCount;

    static int drawPhase;

    int bonusCount;

    int riddleIndex;

    static ActorState[] actorTypes;

    int enemyCount;

    static short[] tileOffsets;

    int frame;

    static int baseDir;

    int pendingBits;

    static int kind;

    static int turn;

    static int scriptIndex2;

    boolean actionReady;

    ActorState player;

    ActorState mainActor;

    static ActorState[] actors;

    static ActorState scratchActor;

    static byte[] deltaTable;

    static int pieceCount;

    static int exitY;

    int targetX;

    static int cellX;

    static int prevY;

    int targetY;

    static int cellY;

    static ActorState[] blocks;

    boolean blocked;

    boolean isVisible;

    static boolean routeReady;

    static Cursor[] effects;

    static int frameCount;

    int dropTimer;

    static int cursorTileX;

    static int cursorTileY;

    boolean demoMode;

    // Marks an unvisited cell and pushes its coordinates for later processing
    private boolean isFlagSet(int i, int j, int k, int l, int i1) {
        if(i < 0 || i > 16)
            return false;
        if(j < 0 || j > 16)
            return false;
        
        if((cellFlags[tileOffsets[k] + (j << 4) | i] & i1) != 0)
            return false;
        
        if((cellFlags[tileOffsets[k] + (j << 4) | i] & l) != 0)
            return true;
        
        if((cellFlags[tileOffsets[k] + (j << 4) | i] & 128) == 0) {
            pushWord(i);
            pushWord(j);
            
            cellFlags[tileOffsets[k] + (j << 4) | i] |= 128;
        }
        return false;
    }
    
    private boolean isFreeCell(int i, int j, int k) {
        return tryMarkCell(i, j, k, k, false);
    }

    private boolean tryMarkCell(int i, int j, int k, int l, boolean flag) {
        k &= 63;
        int i1;
        if((i1 = (l - k) + 1) >= 0 && i1 < 3) {
        	int j1;
            if(k != (tileData[((j * 24 + i) - 1)] & 63)) {
                if((j1 = ((tileData[((j * 24 + i) - 1)] & 63) - k) + 1) < 0 || j1 >= 3)
                    return false;
                
                if(k != (tileData[((j * 24 + i) - 24)] & 63))
                	return false;
                
                if(j1 != ((tileData[((j * 24 + i) - 25)] & 63) - k) + 1)
                	return false;
            } else if((j1 = ((tileData[((j * 24 + i) - 24)] & 63) - k) + 1) < 0 || j1 >= 3)
                return false;
            else if(j1 != ((tileData[((j * 24 + i) - 25)] & 63) - k) + 1)
            	return false;
        
            tileData[j * 24 + i] |= 0x80;
            if(!flag)
                return true;
            if((tileData[(j * 24 + i)] & 64) != 0) {
                tileData[(j * 24 + i)] &= 0x7f;
                return true;
            }
           
            pushWord(i);
            pushWord(j);
        
            return false;
        }
        return false;
    }

    private boolean tryMarkCellAt(int i, int j, int k) {
        byte byte0;
        if(((byte0 = tileData[(j * 24 + i)]) & 0x80) != 0)
            return false;
        return tryMarkCell(i, j, byte0, k, true);
    }

    // Appends the top len bits of temp to the player's bit stream
    private void shiftBits(int temp, int len) {
        for(int i1 = 0; i1 < len; ++i1) {
            if(this.player.bitCount == 8) {
                this.player.bitCount = 0;
                this.player.bitBytes[this.player.byteIndex] = this.player.bitAccumulator;
                ++this.player.byteIndex;
            }
            this.player.bitAccumulator = (byte)(this.player.bitAccumulator << 1 | ((temp & 0x8000)>>15) & 0x1);
            temp <<= 1;
            ++this.player.bitCount;
        }
    }

    private void drawTitle() {
        if((comboCount & 1) == 0) {
            this.drawText("S:N", 52, 0, this.headerGraphics);
        } else {
        	clearStatusBar();
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(this.backImage, 24, 164, 0);
    }

    private void updateIdle() {
        if(this.player.step == this.player.action) {
            if(hintIndex != 0) 
                return;
            
            if(bestScore >= 1) {
                if(exitCode >= 50) {
                    exitCode = 0;
                    this.queueAction(6);
                    this.advanceState(2);
                } else {
                    if(!blocked) {
                	
                	    if(bestScore == 2) {
                		    exitCode++;
                		    if(exitCode >= 30) {
                			    exitCode = 0;
                                this.queueAction(45);
                                this.advanceState(2);
                		    }
                		    return;
                	    }
                	
                        this.queueAction(drawPhase);
                        this.done = true;
                        this.soundManager.givePoint();
                    }
            	
            	    if(this.done && bestScore == 2) {
            		    exitCode = 0;
            		    this.done = false;
            		    resetAndQueue(45);
            		    this.advanceState(2);
            	    }
                }
            } else if(exitCode >= 200) {
                this.player.phase = 11;
                this.done = true;
            } else {
                ++exitCode;
            }
        } else {
            exitCode = 0;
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
        if((dx = leader.posX - player.posX + hitBoxes[player.dir * 4 + 0]) >= 0 && dx < hitBoxes[player.dir * 4 + 1]) {
            int dy;
            if((dy = leader.posY - player.posY + hitBoxes[player.dir * 4 + 2]) >= 0 && dy < hitBoxes[player.dir * 4 + 3])
                return true;
            return false;
        }
        return false;
    }

    private static boolean fillRow(int i, int j) {
        if(i < 0)
            return false;
        if(i >= 16)
            return false;
        if(j < 0)
            return false;
        if(j >= 20)
            return false;
        return true;
    }

    private boolean isAtTeam() {
    	if(rowOf(player.height) != baseIndex)
            return false;
        if(!checkBounds(player.posX, player.posY))
            return false;
        return true;
    }

    private int decodeValue(int j) {
        
    	int k=0;
        
        while((k=layoutData[scriptIndex] & 0xff) < 200)
        {
        	if(k==132) {
        		j=0-j;
        		scriptIndex++;
        	} else 
        		j += (byte)readNibble(0);
        }
        return j;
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

    private void endMove() {
        if(player.active) {
            if(!routeReady) {
                return;
            }
            
            coinCount = 0;
            dataOffset = 0;
            turn = 0;
            baseDir = 0;
            
            switch(player.action) {
            case -4: 
                scratchActor.posX = actorTypes[3].posX;
                scratchActor.posY = actorTypes[3].posY;
                scratchActor.height = actorTypes[3].height;
                turn = actorTypes[3].dir;
                break;

            case -3: 
                scratchActor.posX = actorTypes[0].posX;
                scratchActor.posY = actorTypes[0].posY;
                scratchActor.height = actorTypes[0].height;
                turn = actorTypes[0].dir;
                break;

            case -2: 
                scratchActor.posX = actors[3].posX;
                scratchActor.posY = actors[3].posY;
                scratchActor.height = actors[3].height;
                turn = actors[3].dir;
                break;

            case -1: 
                scratchActor.posX = actors[0].posX;
                scratchActor.posY = actors[0].posY;
                scratchActor.height = actors[0].height;
                turn = actors[0].dir;
                break;

            default:
                for(int i = 0; i < 4; ++i) {
                    levelData2[i] = (short)(player.route[player.action * 4 + i] & 255);
                }
                scratchActor.dir = levelData2[0];
                scratchActor.posX = levelData2[1];
                scratchActor.posY = levelData2[2];
                scratchActor.height = levelData2[3];
                baseDir = scratchActor.dir;
                coinCount = 1;
                break;
        	}
            
            addPathSteps();
            if(coinCount > 0) {
                scratchActor.dir = levelData2[0];
                scratchActor.posX = levelData2[1];
                scratchActor.posY = levelData2[2];
                scratchActor.height = levelData2[3];
                this.runActor(scratchActor);
            }
        } else if(!dirtyFlag)
            stepPlayer();
    }

    private void addPathStep(int i, int val) {
    	levelData2[coinCount * 4 + 1] = (short) (scratchActor.posX + offsets[i * 2 + 0]);
        levelData2[coinCount * 4 + 2] = (short) (scratchActor.posY + offsets[i * 2 + 1]);
        
        levelData2[coinCount * 4 + 3] = (short)scratchActor.height; //copy height
        levelData2[coinCount * 4 + 0] = (short)(val | (i ^ 2));
        
        ActorState saved = player;
        player = scratchActor;
        
        boolean isPlayer = isAtTeam();
        player = saved;
        if(isPlayer)
        {
        	int b3 = tileData[cellY * 24 + cellX] & 0xef;
        	int b4 = scratchActor.height - rowOf(scratchActor.height);
        	if (b4 - b3 + 1 < 0 && b4 - b3 + 1 <= 5)
        	{
        		return;
        	}
        	
        }
        if((scratchActor.posX & 0xf0) != (levelData2[coinCount * 4 + 1] & 0xf0)) {
            return;
        }
        if((scratchActor.posY & 0xf0) != (levelData2[coinCount * 4 + 2] & 0xf0)) {
            return;
        }
        
        coinCount++;
    }
    
    private void addPathSteps() {
    	for(int i = 0; i < 4; i++)
            addPathStep(turn + i & 3, baseDir);
    }
    
    private void markReachable() {
    	tileData = baseMap;
    	this.buildCollisionMap();
        int level = 0;
    	if(isNear(actors[0].posX, this.player.posX)) {
            deltaX = distance;
            if(isNear(actors[0].posY, this.player.posY)) {
                deltaY = distance;
                if(rowOf(actors[0].height) == rowOf(this.player.height)) {
                    level = 1;
                }
            }
        }

        if(level == 0) {
            if(isNear(this.targetX, this.player.posX)) {
                deltaX = distance;
                if(isNear(this.targetY, this.player.posY)) {
                    deltaY = distance;
                    if(this.facing != rowOf(this.player.height)) {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        int k1 = 1;
        if(deltaX == 0 && deltaY == 0) { //same place
            k1 = 0;
        }
        
        ActorState cachedPlayer = this.player;
        for(int l1 = k1; l1 < 8; ++l1) {
            this.player = actors[l1];
            if(this.player != cachedPlayer) {
                this.setState(16);
            }
        }

        for(int i2 = 0; i2 < 7; ++i2) {
            this.player = blocks[i2];
            if(this.player.alerted) {
                this.fillTiles(15);
            }
        }

        this.player = cachedPlayer;
        this.setState(0x0);
    }

    private int computeMoveScore(ActorState actor, int actionIndex) {
        boolean success = this.hasSpace(actor.posX >> 4, actor.posY >> 4, actionIndex);
        maskBuffer();
        if(!success)
            return 0;

        this.markReachable();

        int x1=0, y1=0, l=0, i1=0;

        switch(kind) {
        
        case 0:
        	x1=20;
            y1=4;
            l=0;
            i1=1;
        	break;
        case 1:
        	x1=4;
            y1=3;
            l=1;
            i1=0;
        	break;
        case 2:
        	x1=3;
            y1=4;
            l=0;
            i1=1;
        	break;
        default:
        	x1=4;
            y1=20;
            l=1;
            i1=0;
            break;
        }

        // Mark a 16-cell edge line
        for(int i = 0; i < 16; ++i) {
            tileData[(y1 * 24 + x1)] |= 0x40;
            x1 += l;
            y1 += i1;
        }

        coinCount = dataOffset+1;
    	return this.scoreMoveTo(deltaTable[kind * 2 + 0], deltaTable[kind * 2 + 1]);
    }

    private int scoreStepTo(int i, int j) {
        checkBounds(this.player.posX, this.player.posY);
        exitY = cellX;
        prevY = cellY;
        return cursorIndex(stepTo(i, j));
    }

    private int scoreMoveTo(int i, int j) {
        checkBounds(this.player.posX, this.player.posY);
        exitY = cellX;
        prevY = cellY;
        return cursorIndex(moveTo(i, j));
    }

    private void setTitleText() {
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
        this.queueAction(0);
    }
 
    private void loadScript() {
        for(int i1 = 0; i1 < 0xb40; ++i1) {
            historyBuffer[i1] = 0;
        }
        mapLoaded = false;
        flags[0] = 1;
        flags[1] = 1;
        flags[2] = 1;
        flags[3] = 0;
        pieceCount = 0;
        
        // The script is terminated by a 0xff entry
        while((levelScript[scriptIndex2 + 0] & 0xff) != 0xff) {
            int address = readShortAt(levelScript[scriptIndex2 + 0] & 0xfe);
            int frameAddress = readShortAt(address);
            scriptIndex = address + 2;
            cursorTileX = levelScript[scriptIndex2 + 1] & 31;
            cursorTileY = levelScript[scriptIndex2 + 2] & 31;
            codeTable[12] = (byte) (levelScript[scriptIndex2 + 1] >> 5 & 7);
            codeTable[13] = (byte) (levelScript[scriptIndex2 + 2] >> 5 & 7);
            codeTable[15] = 0;
            codeTable[16] = 0;
            
            int k1 = 0xff;
            if((levelScript[scriptIndex2 + 0] & 1) != 0) {
                k1 = levelScript[scriptIndex2 + 3];
                ++scriptIndex2;
            }
            scriptIndex2 += 3;
            
            codeTable[14] = (byte) k1;

            loadFrame(frameAddress, true, k1);
        }
    }

    private void rotateActor(int i) {
        this.player.wait = 0;
        if(this.player.mirrored)
            this.player.flipped = !this.player.flipped;
        this.player.dir = this.player.dir + i & 3;
        this.updateSprite();
    }

    private void setDelay(int i) {
        int j = this.player.posX;
        int k = this.player.posY;
        int l = this.player.height;
        int i1 = this.player.dir;
        boolean flag = this.player.mirrored;
        boolean flag1 = this.player.flipped;
        boolean flag2 = this.player.grounded;
        resetActorState();
        if(this.player.dir != i) {
            faceTarget(i);
            this.player.dir = i;
        }
        hasTarget();
        updateMovement();
        shiftBits(4096, 12);
        resetActorState();
        this.player.grounded = flag2;
        this.player.flipped = flag1;
        this.player.mirrored = flag;
        this.player.dir = i1;
        this.player.height = l;
        this.player.posY = k;
        this.player.posX = j;
    }

    private void tryHide() {
        int i = this.player.posX;
        int j = this.player.posY;
        int k = this.player.height;
        int l = this.player.dir;
        boolean flag = this.player.mirrored;
        boolean flag1 = this.player.flipped;
        boolean flag2 = this.player.grounded;
        resetActorState();
        playRoute();
        shiftBits(4096, 12);
        resetActorState();
        this.player.grounded = flag2;
        this.player.flipped = flag1;
        this.player.mirrored = flag;
        this.player.dir = l;
        this.player.height = k;
        this.player.posY = j;
        this.player.posX = i;
    }

    private void saveState() {
        this.frameData[0] = (byte)this.player.dir;
        this.frameData[1] = (byte)this.player.posX;
        this.frameData[2] = (byte)this.player.posY;
        this.frameData[3] = (byte)this.player.height;
        this.frameData[4] = (byte)(this.player.grounded ? 1 : 0);
        this.frameData[5] = (byte)(this.player.mirrored ? 1 : 0);
        this.frameData[6] = (byte)(this.player.flipped ? 1 : 0);
        this.frameData[7] = (byte)this.player.bitCount;
        this.frameData[8] = this.player.bitAccumulator;
        this.frameData[9] = (byte)this.player.byteIndex;
    }

    private void applyAction(int i) {
        int j = cursorTileX - 8;
        int k = cursorTileY - 8;
        if(j >= 0 && j < 16) {
            if(k >= 0 && k < 20) {
                this.saveScore(i, (k << 4) + j);
            }
        }
    }

    private boolean isBlocked() {
        if((this.player.stateFlags & 1) == 1)
            return false;
        if((actors[0].caps & 0x10) == 16)
            return true;
        return false;
    }

    // '_' starts a new line, '%' a new line with extra spacing
    private void drawText(String s, int i, int j, Graphics g) {
        if(i == -1)
            i = 88 - s.length() * 4;
        int k = i;
        for(int l = 0; l < s.length(); l++) {
            if(s.charAt(l) == '_' || s.charAt(l) == '%') {
                k = i;
                j += 10;
                if(s.charAt(l) == '%')
                    j += 4;
            } else {
                this.drawGlyph(s.charAt(l), k, j, g);
                k += 8;
            }
        }

    }

    private void drawGlyph(int i, int j, int k, Graphics g) {
        int l = i & 0x7f;
        if(l != 32 && l < 45) {
            return;
        }
        
        int i1 = (l - 45) * 8;
        g.setClip(j, k, 8, 8);
        g.drawImage(this.currentImage, j - i1, k, 0);
    }

    private void drawGlyphSmall(int i, int j) {
        int k = i & 0x7f;
        if(k < 45) {
            return;
        } else {
            this.headerGraphics.setClip(120, 0, 8, 8);
            this.headerGraphics.drawImage(this.currentImage, j - (k - 45) * 8, 0, 0);
            return;
        }
    }

    private void moveCursor(int i, int j) {
        this.player.posX += i;
        this.player.posY += j;
    }

    private void resetGame() {
        for(int i = 0; i < 26; i++) {
            effects[i].active = false;
        }

        initSpriteTable();
        initCollisionTable();
        initActors();
        this.resetBuffers();
        this.stage = 1;
        this.armor = 4;
        this.ammo = 0;
        this.frame = 0;
        this.done = false;
        this.enemyCount = 31;
        this.statusShown = false;
        this.bonusShown = false;
        this.flags2 = 0;
        this.countdown = 239;
        this.isVisible = false;
        this.demoMode = false;
        this.facingLeft = true;
        this.dropTimer = 0;
        this.blinkPhase = 0;
        this.delayTimer = 0;
        this.keyState = 0;
        this.actionReady = false;
        this.dirtyFlag = false;
        this.rowCounter = 0;
        this.bonusCount = 0;
        this.pendingBits = 0;
        this.mainActor = actors[0];
        cursorMoved = false;
        this.blocked = false;
    }

    private void resetBuffers() {
        this.hasPending = true;
        this.riddleIndex = 0;
        int[] header = {
            0xf5, 0x20, 0x62, 0xb, 0xff
        };
        for(int i = 0; i < 5; i++)
            levelData[this.animFrame + i] = (byte)header[i];

        levelScript[this.offsetX] = 0x11;
        levelScript[this.offsetX - 2] = 0x1f;
    }

    private void loadFrame(int i1, boolean flag, int j1) {
        if(flag)
            for(int i = 0; i < 12; i++) {
                codeTable[i] = layoutData[i1 + i];
            }
        
        flipGrid(j1);
        runScript();
    }

    private static void initActors() {
        for(int i = 0; i < 8; i++) {
            actorTypes[i].spawned = false;
            actorTypes[i].alive = false;
        }

        actorTypes[0].dir = 1;
        actorTypes[0].posX = 52;
        actorTypes[0].posY = 94;
        actorTypes[0].height = 19;
        actorTypes[1].dir = 0;
        actorTypes[1].posX = 107;
        actorTypes[1].posY = 85;
        actorTypes[1].height = 6;
        actorTypes[2].dir = 0;
        actorTypes[2].spawned = true;
        actorTypes[2].spawnTimer = 0;
        actorTypes[3].dir = 1;
        actorTypes[3].posX = 54;
        actorTypes[3].posY = 94;
        actorTypes[3].height = 19;
        actorTypes[4].dir = 0;
        actorTypes[4].posX = 0;
        actorTypes[4].posY = 0;
        actorTypes[4].height = 0;
        actorTypes[5].dir = 0;
        actorTypes[5].posX = 0;
        actorTypes[5].posY = 0;
        actorTypes[5].height = 0;
        actorTypes[6].dir = 0;
        actorTypes[6].posX = 53;
        actorTypes[6].posY = 53;
        actorTypes[6].height = 19;
        actorTypes[7].dir = 0;
        actorTypes[7].posX = 8;
        actorTypes[7].posY = 8;
        actorTypes[7].height = 2;
    }
}
