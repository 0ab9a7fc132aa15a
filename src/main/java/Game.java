import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Game
{
    private static void resetActors()
    {
        for(int i = 0; i < 8; i++)
        {
            ActorState actor = actors[i];
            actor.dormant = false;
            actor.moveDelay = 0;
            actor.mode = 0;
            actor.timer = 0;
            actor.phase = 0;
            actor.moving = false;
            actor.offsetX = -2;
            actor.offsetY = -34;
            actor.size = 16;
            actor.index = (byte)i;
            actor.phase = 0;
            actor.direction = 0;
            actor.enabled = false;
            actor.falling = false;
            actor.compact = false;
            actor.pattern = defaultPattern;
            actor.frameWidth = 8;
            actor.drawOffset = -6;
            actor.frame = 0;
            actor.limit = 63;
            actor.bitPosition = 0;
            actor.finished = false;
            actor.dataIndex = 0;
            actor.moveData[0] = 16;
        }
        actors[0].moveDelay = 32;
        actors[0].mode = 252;
        actors[0].range = 8;
        actors[0].posX = 136;
        actors[0].posY = 168;
        actors[0].level = 0;
        actors[0].frame = 0;
        playerLives = 2;
        actors[0].pattern = actor0Pattern;
        actors[1].size = 32;
        actors[1].mode = 3;
        actors[1].range = 8;
        actors[1].posX = actors[0].posX - 2;
        actors[1].posY = actors[0].posY + 2;
        actors[1].level = actors[0].level;
        actors[1].offsetY = -32;
        actors[1].drawOffset = -1;
        actor1Timer = 0;
        actor1Counter = 0;
        comboCount = 0;
        actors[1].pattern = actor1Pattern;
        actors[1].limit = 60;
        actors[1].extraData = actor1Data;
        actors[2].posX = 38;
        actors[2].posY = 38;
        actors[2].level = 15;
        actors[2].mode = 3;
        actors[2].range = 63;
        actors[2].step = 0;
        itemCount = 0;
        actors[2].kind = 2;
        actors[2].extraData = actor2Data;
        actors[3].posX = 136;
        actors[3].posY = 132;
        actors[3].level = 2;
        actors[3].mode = 16;
        actors[3].range = 25;
        actors[3].dormant = true;
        checkFlag = false;
        stage = 0;
        actor3Counter = 0;
        actors[3].kind = 1;
        actors[3].extraData = actor3Data;
        actors[4].posX = 40;
        actors[4].posY = 72;
        actors[4].level = 15;
        actors[4].mode = 0;
        actors[4].range = 63;
        actors[4].step = 0;
        actors[4].airborne = true;
        actor4Counter = 0;
        actors[4].kind = 3;
        actors[4].extraData = actor4Data;
        actors[5].posX = 200;
        actors[5].posY = 40;
        actors[5].level = 0;
        actors[5].mode = 0;
        actors[5].range = 12;
        actors[5].drawOffset = -6;
        actors[5].airborne = true;
        actors[5].kind = 0;
        actors[5].limit = 47;
        actors[5].extraData = actor5Data;
        actors[6].posX = 0;
        actors[6].posY = 0;
        actors[6].level = 0;
        actors[6].mode = 0;
        actors[6].range = 63;
        actor6Done = false;
        goalCount = 0;
        actors[6].kind = 5;
        actors[6].extraData = actor6Data;
        actors[7].posX = 0;
        actors[7].posY = 0;
        actors[7].level = 0;
        actors[7].range = 63;
        actors[7].dormant = true;
        vibrate = false;
        actors[7].kind = 4;
        actors[7].extraData = actor7Data;
    }

    private static void resetBlocks()
    {
        blocks[0].maskBit = 1;
        blocks[0].direction = 1;
        blocks[0].posX = 97;
        blocks[0].posY = 55;
        blocks[0].level = 2;
        blocks[0].solid = true;
        blocks[1].maskBit = 2;
        blocks[1].direction = 2;
        blocks[1].posX = 183;
        blocks[1].posY = 30;
        blocks[1].level = 2;
        blocks[1].solid = true;
        blocks[2].maskBit = 4;
        blocks[2].direction = 0;
        blocks[2].posX = 102;
        blocks[2].posY = 95;
        blocks[2].level = 2;
        blocks[2].solid = false;
        blocks[3].maskBit = 8;
        blocks[3].direction = 3;
        blocks[3].posX = 158;
        blocks[3].posY = 40;
        blocks[3].level = 2;
        blocks[3].solid = true;
        blocks[4].maskBit = 16;
        blocks[4].direction = 3;
        blocks[4].posX = 126;
        blocks[4].posY = 38;
        blocks[4].level = 2;
        blocks[4].solid = false;
        blocks[5].maskBit = 0;
        blocks[5].direction = 2;
        blocks[5].posX = 96;
        blocks[5].posY = 118;
        blocks[5].level = 0;
        blocks[5].solid = true;
        blocks[5].fixed = true;
        blocks[5].permanent = true;
        blocks[6].maskBit = 0;
        blocks[6].direction = 2;
        blocks[6].posX = 96;
        blocks[6].posY = 123;
        blocks[6].level = 0;
        blocks[6].solid = false;
        blocks[6].fixed = true;
        blocks[6].permanent = true;
    }

    // Runs script opcodes (stored inverted) until one of them reports the end of the step.
    private void runScript()
    {
        boolean flag;
        do {
            byte opcode = (byte)(layoutData[scriptIndex] ^ 0xFF);
            scriptIndex++;
            try
            {
                flag = executeOp(opcode);
            }
            catch (Exception exception1)
            {
                flag = true;
            }
        } while(!flag);
    }

    public final void keyPressed(int i)
    {
        switch(gameCanvas.getGameAction(i))
        {
        case 1: // UP
            upPressed = true;
            break;

        case 2: // LEFT
            leftPressed = true;
            break;

        case 5: // RIGHT
            rightPressed = true;
            break;

        case 6: // DOWN
            downPressed = true;
            break;

        case 8: // FIRE
            firePressed = true;
            break;

        default:
            break;
        }

        switch(i)
        {
        case 42: // '*'
            starPressed = true;
            break;

        case 54: // '6'
            dirty = true;
            return;

        case 55: // '7'
            fading = true;
            return;

        default:
            break;
        }
    }

    public final void keyReleased(int i)
    {
        switch(gameCanvas.getGameAction(i))
        {
        case 1: // UP
            upPressed = false;
            break;

        case 2: // LEFT
            leftPressed = false;
            break;

        case 5: // RIGHT
            rightPressed = false;
            break;

        case 6: // DOWN
            downPressed = false;
            break;

        case 8: // FIRE
            firePressed = false;
            break;

        default:
            break;
        }

        switch(i)
        {
        case 42: // '*'
            starPressed = false;
            break;

        case 54: // '6'
            dirty = false;
            return;

        case 55: // '7'
            fading = false;
            return;

        default:
            break;
        }
    }

    // Next bit of the player's move data, most significant bit first.
    private int readBit()
    {
        if(player.bitPosition == 0)
        {
            player.currentByte = player.moveData[player.dataIndex];
            player.dataIndex++;
        }
        boolean flag = (player.currentByte & 1 << 7 - player.bitPosition) != 0;
        player.bitPosition = player.bitPosition + 1 & 7;
        if(flag)
            return 1;
        return 0;
    }

    // Decodes one prefix code from the move data; restarts the data on the wrap code and returns -1 at its end.
    private int readCode()
    {
        int t = 0;
        if(player.compact)
        {
            if(readBit() == 1)
                return readBit();
        } else
        if(readBit() == 1)
            return 1;
        if(readBit() == 1)
            t = 2 + readBit();
        else if(readBit() == 1)
            t = 4 + readBit();
        else if(readBit() == 0)
        {
            if(player.compact)
                return 0;
            player.dataIndex = 0;
            player.bitPosition = 0;
            player.finished = false;
            t = readCode();
        } else
        {
            player.finished = true;
            t = -1;
        }
        return t;
    }

    private static int readNibble(int i)
    {
        int j = layoutData[scriptIndex] & 0xff;
        scriptIndex++;
        if(j < 96)
            return j;
        if(j == 130)
        {

            j = layoutData[scriptIndex] & 0xff;

            scriptIndex++;
            return j;
        }
        if(j >= 112)
            j ^= flags[3];
        if(i != 0)
            cursor = j - 97;
        return codeTable[j - 97];
    }

    private void openCombat()
    {
        setState(0);
        int i = 0;
        int j;
        if((j = player.posX - actors[0].posX) < 0)
        {
            j = -j;
            i = 4;
        }
        int k;
        if((k = player.posY - actors[0].posY) < 0)
        {
            k = -k;
            i |= 2;
        }
        if(k < j)
            i++;
        setStep(i);
    }

    private void clearStatusBar()
    {
        headerGraphics.setClip(0, 0, 128, 8);
        headerGraphics.setColor(0);
        headerGraphics.fillRect(0, 0, 128, 8);
    }

    private void clearScreen2()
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

    private static void maskBuffer()
    {
        for(int i = 0; i < collisionMap.length; i++)
            collisionMap[i] = (byte)(collisionMap[i] & 0x3f);

    }

    private void clearMap()
    {
        for(int i = 0; i < 1920; i++)
            historyBuffer[i] = 0;

        clearScreen2();
    }

    private byte[] loadResourceBytes(String s)
    {
        byte abyte0[] = null;
        try
        {
            InputStream inputstream;
            (inputstream = getClass().getResourceAsStream(s)).skip(0L);
            int j = 0;
            while(inputstream.read() != -1) 
                j++;
            inputstream.close();
            InputStream inputstream1;
            (inputstream1 = getClass().getResourceAsStream(s)).skip(0L);
            abyte0 = new byte[j];
            for(int k = 0; k < j; k++)
                abyte0[k] = (byte)inputstream1.read();

            inputstream1.close();
        }
        catch(Exception exception0)
        {
            return abyte0;
        }
        return abyte0;
    }

    private void loadGame()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("Game".concat(String.valueOf(saveSlot)), false);
            byte abyte0[] = recordstore.getRecord(1);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0, 0, abyte0.length));
            rowIndex = datainputstream.readInt();
            delayTimer = datainputstream.readInt();
            introSeen = datainputstream.readBoolean();
            ammo = datainputstream.readInt();
            delayTimer = datainputstream.readInt();
            delayTimer2 = datainputstream.readInt();
            mainActorIndex = datainputstream.readInt();
            levelCleared = datainputstream.readBoolean();
            eventSeen = datainputstream.readBoolean();
            progressBits = datainputstream.readInt();
            columnIndex = datainputstream.readInt();
            checkFlag = datainputstream.readBoolean();
            frame = datainputstream.readInt();
            enemyCount2 = datainputstream.readInt();
            bonusFlag = datainputstream.readBoolean();
            goalCount = datainputstream.readInt();
            stage = datainputstream.readInt();
            comboCount = datainputstream.readInt();
            done = datainputstream.readBoolean();
            bestScore = datainputstream.readInt();
            coins = datainputstream.readInt();
            itemCount = datainputstream.readInt();
            actor6Done = datainputstream.readBoolean();
            frameIndex = datainputstream.readInt();
            eventDone = datainputstream.readBoolean();
            vibrate = datainputstream.readBoolean();
            enemyCount = datainputstream.readInt();
            levelNumber = datainputstream.readInt();
            armor = datainputstream.readInt();
            hasPending = datainputstream.readBoolean();
            energy = datainputstream.readInt();
            reserveEnergy = datainputstream.readInt();
            mainActor = actors[mainActorIndex];
            loadedFlag = datainputstream.readBoolean();
            blocked = datainputstream.readBoolean();
            elapsed = datainputstream.readInt();
            playerName = messageStrings[elapsed];
            charIndex = datainputstream.readInt();
            cameraY2 = datainputstream.readInt();
            for(int j = 0; j < 8; j++)
                readSpriteState(actors[j], datainputstream);

            actors[4].kind = datainputstream.readByte();
            for(int k = 0; k < 7; k++)
                readSpriteState(blocks[k], datainputstream);

            for(int l = 0; l < 8; l++)
                readSpriteState(actorTypes[l], datainputstream);

            datainputstream.close();
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception) { }
        catch(Exception exception0) { }
        finally
        {
            if (recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1)
                {

                }
        }
    }

    private static Image loadImage(String s)
    {
        Image image = null;
        System.gc();
        try
        {
            image = Image.createImage(s);
        }
        catch(IOException ioexception) { }
        return image;
    }

    private static void readSpriteState(ActorState actor, DataInputStream datainputstream)
    {
        try
        {
            actor.direction = datainputstream.readInt();
            actor.posX = datainputstream.readInt();
            actor.posY = datainputstream.readInt();
            actor.level = datainputstream.readInt();
            actor.frame = datainputstream.readInt();
            actor.phase = datainputstream.readInt();
            actor.enabled = datainputstream.readBoolean();
            actor.compact = datainputstream.readBoolean();
            actor.falling = datainputstream.readBoolean();
            actor.moving = datainputstream.readBoolean();
            actor.offsetX = datainputstream.readInt();
            actor.offsetY = datainputstream.readInt();
            actor.size = datainputstream.readInt();
            actor.dormant = datainputstream.readBoolean();
            actor.moveDelay = datainputstream.readInt();
            actor.mode = datainputstream.readInt();
            actor.timer = datainputstream.readInt();
            actor.range = datainputstream.readInt();
            actor.frameWidth = datainputstream.readInt();
            actor.limit = datainputstream.readInt();
            actor.counter = datainputstream.readInt();
            actor.drawOffset = datainputstream.readInt();
            actor.airborne = datainputstream.readBoolean();
            actor.step = datainputstream.readInt();
            actor.marked = datainputstream.readBoolean();
            actor.touched = datainputstream.readBoolean();
            actor.status = datainputstream.readByte();
            actor.maskBit = datainputstream.readInt();
            actor.permanent = datainputstream.readBoolean();
            actor.solid = datainputstream.readBoolean();
            actor.fixed = datainputstream.readBoolean();
            actor.triggered = datainputstream.readBoolean();
        }
        catch(Exception exception0) { }
    }

    private static void loadSettings()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("Settings", false);
            byte abyte0[] = recordstore.getRecord(1);
            for(int j = 0; j < 7; j++)
                settingsBytes[j] = abyte0[j];

        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception) { }
        catch(Exception exception0) { }
        finally
        {
            if (recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
        }
    }

    private String[] loadLines(String s)
    {
        int j = 0;
        StringBuffer stringbuffer;
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            int l = 0;
            while((j = inputstream.read()) != -1) 
                if(j == 10)
                    l++;
            inputstream.close();
            stringbuffer = new StringBuffer();
            String as[] = new String[l];
            InputStream inputstream1 = getClass().getResourceAsStream(s);
            l = 0;
            while((j = inputstream1.read()) != -1)
            {
                if(j == 10)
                {
                    as[l] = stringbuffer.toString();
                    stringbuffer = new StringBuffer();
                    l++;
                } else
                if(j != 13)
                    stringbuffer.append((char)j);
            }
            return as;
        }
        catch(IOException _ex)
        {
            return null;
        }
    }

    private void setState(int i)
    {
        if(isAtTeam())
        {
            int j = cellY * 24 + cellX;
            tileData[j] = (byte)(tileData[j] & 0xf | i);
            if(!player.compact)
            {
                tileData[j - 1] = (byte)(tileData[j - 1] & 0xf | i);
                tileData[j - 24] = (byte)(tileData[j - 24] & 0xf | i);
                tileData[(j - 24) - 1] = (byte)(tileData[j -24 -1] & 0xf | i);
            }
        }
    }

    private void fillTiles(int i)
    {
        if(isAtTeam())
        {
            for(int j = 0; j < 3; j++)
            {
                tileData[cellY * 24 + cellX] = (byte)i;
                cellX += moveTable2[player.direction * 12 + 10];
                cellY += moveTable2[player.direction * 12 + 11];
            }
        }
    }

    private void updateMenu()
    {
        GameCanvas.frameDelay = 16;
        soundManager.stop2();
        graphics.setClip(0, 0, 176, 208);
        currentImage = menuImage;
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
        case 0: // '\0'
            activeLabels=menuLabels;
            if(firePressed)
            {
                firePressed=false;
                choiceX=-1;
                choiceY=-1;
                switch(menuIndex)
                {
                default:
                    break;

                case 0: // '\0'
                    active=false;
                    currentImage=altImage;
                    return;

                case 1: // '\001'
                    menuState++;
                    // fall through: the save screen also lists the slots

                case 2: // '\002'
                    loadSettings();
                    resetState();
                    activeLabels=labels;
                    if(menuState==0)
                        menuState=2;
                    menuIndex=0;
                    return;

                case 3: // '\003'
                    GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                    break;

                case 4: // '\004'
                    menuState=3;
                    menuIndex=0;
                    break;

                case 5: // '\005'
                    active=false;
                    currentImage=altImage;
                    exitRequested=true;
                    return;

                case 6: // '\006'
                    GameCanvas.quitRequested = true;
                    break;
                }
            }
            placeItem(100, 20 + 10 * menuLabels.length);
            break;

        case 1: // '\001'
            placeItem(120, 100);
            if(cancelPressed)
            {
                menuIndex = 1;
                menuState = 0;
            }
            if(firePressed)
            {
                settingsBytes[menuIndex] = (byte)(levelNumber << 4 | armor);
                saveSettings();
                saveSlot = menuIndex;
                saveGame();
                menuIndex = 1;
                menuState = 0;
            }
            break;

        case 2: // '\002'
            placeItem(120, 100);
            if(cancelPressed)
            {
                menuIndex = 2;
                menuState = 0;
            }
            if(firePressed)
                if(settingsBytes[menuIndex] != 0)
                {
                    saveSlot = menuIndex;
                    exitRequested = true;
                    animating = true;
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

        case 3: // '\003'
            graphics.drawImage(splashImage, 88, 80, 3);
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
            if(effects[i].inUse)
            {
                colorTable[orderCount] = i;
                orderCount++;
                if(effects[i].needsRedraw)
                    visibleCount++;
            }

        if(visibleCount == 0)
            return;
        offsetX2 = 32 - 2 * effects[mainActor.index].column;
        if(offsetX2 > 0)
            offsetX2 = 0;
        if(offsetX2 < -80)
            offsetX2 = -80;

        graphics.setClip(0, 0, 176, 160);
        graphics.drawImage(bgImage, offsetX2, 0, 0);

        // sort the draw order by depth
        int i = 1;
        int swapped;
        do
        {
            swapped = 0;
            for(int j = orderCount - 1; j >= i; j--)
                if(effects[colorTable[j - 1]].depth > effects[colorTable[j]].depth)
                {
                    int k = colorTable[j - 1];
                    colorTable[j - 1] = colorTable[j];
                    colorTable[j] = k;
                    swapped = 1;
                }
            i++;
        } while(swapped != 0 || i < 26);

        for(int l = 0; l < orderCount; l++)
        {
            currentPattern = effects[colorTable[l]];
            if(currentPattern.removed)
            {
                currentPattern.removed = false;
                currentPattern.inUse = false;
            } else
            {
                updateBounds();

                cameraX = ((currentPattern.posX * 4) / 16) - 2;
                cameraY = (currentPattern.posY / 8) - 5;

                Cursor effect = effects[colorTable[l]];
                int spriteX = effect.spriteX + 1;
                int spriteY = effect.spriteY + 1;
                placeSprite(colorTable[l]);
                drawActor(
                            currentPattern, 
                            spriteX, 
                            spriteY, 
                            0xFD, 0xFD, 
                            true);

                effects[l].needsRedraw = false;
            }
        }

    }

    private void faceTarget(int i)
    {
        int j;
        if((j = player.direction - i) < 0)
            if((j = -j ^ 2) == 0)
                j = 2;
        shiftBits(directionTable[(j << 1) + 0], directionTable[(j << 1) + 1]);
    }

    static String menuLabels[];
    static String labels[];
    static boolean dirty;
    static boolean fading;
    static boolean downPressed;
    static boolean upPressed;
    static boolean starPressed;
    static boolean rightPressed;
    static boolean firePressed;
    static boolean leftPressed;
    static boolean cancelPressed;
    static int tickCounter;
    static short levelData2[];
    int stepCounter;
    static int globalTimer;
    boolean done;
    private Image bgImage;
    private Graphics bgGraphics;
    int energy;
    static byte tileData[];
    static int cameraX;
    static int cameraY;
    static byte eventBytes[];
    byte historyBuffer[];
    static boolean animating;
    static Graphics graphics;
    int rowIndex;
    int columnIndex;
    static int comboCount;
    int delayTimer2;
    static int scriptIndex;
    static final int directionTable[];
    static int stage;
    static int coins;
    static int goalCount;
    static int actor4Counter;
    private Image menuImage;
    static byte codeTable[];
    static byte layoutData[];
    static byte moveTable2[];
    int levelNumber;
    int ammo;
    int cameraY2;
    boolean hasPending;
    static boolean vibrate;
    static boolean actor6Done;
    static byte flags[];
    private Graphics headerGraphics;
    boolean bonusFlag;
    private Image currentImage;
    String playerName;
    static int elapsed;
    boolean loadedFlag;
    static String messageStrings[];
    static byte auxData[];
    public final SoundManager soundManager;
    public final GameCanvas gameCanvas;
    static boolean overlayShown;
    static Image spriteImages[];
    static int bestScore;
    static boolean checkFlag;
    static byte[] collisionMap;
    static boolean exitRequested;
    static int playerLives;
    boolean eventDone;
    boolean eventSeen;
    static int colorTable[];
    static int enemyCount2;
    static int itemCount;
    int frameIndex;
    static boolean active;
    static String activeLabels[];
    int armor;
    static int actor1Counter;
    private Image altImage;
    static int spawnTimer;
    static int actor3Counter;
    int mainActorIndex;
    static int visibleCount;
    static int orderCount;
    int reserveEnergy;
    static ActorState actorTypes[];
    int enemyCount;
    static int offsetX2;
    static int actor1Timer;
    int frame;
    static int menuIndex;
    int progressBits;
    boolean introSeen;
    static Image splashImage;
    boolean levelCleared;
    ActorState player;
    ActorState mainActor;
    static ActorState actors[];
    static int cursor;
    int choiceY;
    static int cellX;
    int choiceX;
    static int cellY;
    static byte actor3Data[];
    static byte actor1Data[] = new byte[12];
    static byte actor4Data[];
    static byte actor7Data[];
    static byte actor6Data[];
    static byte actor2Data[];
    static byte actor5Data[];
    static ActorState blocks[];
    static int charIndex;
    boolean blocked;
    static byte[] settingsBytes;
    static int saveSlot;
    Cursor currentPattern;
    static Cursor effects[];
    static int menuState;
    static byte actor1Pattern[];
    static byte actor0Pattern[];
    static byte defaultPattern[];
    int delayTimer;
}
