import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   static String[] menuLabels;
   static String[] labels;
   static byte[] paletteData = new byte[104];
   static boolean paused;
   static boolean gameOver;
   static boolean levelComplete;
   static boolean menuOpen;
   static boolean textShown;
   static boolean scrolling;
   static boolean redrawAll;
   static boolean redrawHud;
   static boolean soundPending;
   static boolean introDone;
   static int score;
   static int lives;
   static int barLength;
   static int timeLeft;
   static int animTick;
   static int frameTicks;
   static int cameraX2;
   static int cameraY3;
   boolean done;
   private Graphics bgGraphics;
   int tick;
   static byte[] mapData;
   static byte[] objectData;
   static int cameraX;
   static int cameraY;
   byte[] levelData;
   byte[] historyBuffer;
   static byte[] saveData;
   static boolean mapLoaded;
   static Graphics graphics;
   int rowIndex;
   static int barStep;
   static int barColorXor;
   static final int[] colors;
   static int scriptIndex;
   static final int[] points;
   static int exitCode;
   static int viewLeft;
   static int viewTop;
   static int viewRight;
   static int viewBottom;
   static byte[] codeTable;
   static byte[] layoutData;
   static byte[] tileData;
   static byte[] animData;
   static int barWidth;
   int selection;
   static byte[] palette;
   int menuTimer;
   static boolean barActive;
   static int hintIndex;
   static int lastStep;
   static int barPhase;
   static int frameCount;
   int cameraY2;
   static boolean demoMode;
   static byte[] flags;
   boolean invincible;
   String playerName;
   static int elapsed;
   boolean loadedFlag;
   static String[] messageStrings;
   static byte[] hiscoreData;
   public final SoundManager soundManager;
   static Image[] sprites;
   boolean dirtyFlag;
   static boolean pendingFlag;
   boolean spawnFlag;
   static int pendingAction;
   static byte[] dirArray;
   static int barLength2;
   private Image tileSheet;
   int energy;
   static String[] activeLabels;
   static int menuDepth;
   int armor;
   static byte[] stackData;
   static final byte[] fontData;
   static int drawPhase;
   int actionCode;
   static int lastKey;
   static final byte[] digitTable;
   static ActorState[] actorTypes;
   int enemyCount;
   static int scrollX;
   int frame;
   static int menuIndex;
   static int scriptSize;
   boolean frozen;
   static Image splashImage;
   static Image titleImage;
   ActorState player;
   ActorState mainActor;
   static ActorState[] actors;
   static ActorState scratchActor;
   static int cursor;
   static int barX;
   static int targetX;
   int cursorX2;
   static int barY;
   static int targetY;
   int cursorY2;
   static ActorState[] blocks;
   static int charIndex;
   static byte barFlip;
   boolean blocked;
   static byte[] settingsBytes;
   Cursor currentPattern;
   static Cursor[] effects;
   private Image sheetA;
   private Image sheetB;
   static int cursorTileX;
   static int cursorTileY;

   private void buildLevel() {
      actors = new ActorState[8];

      for(int i = 0; i < 8; ++i) {
         actors[i] = new ActorState();
      }

      scratchActor = new ActorState();
      effects = new Cursor[26];

      for(int i = 0; i < 26; ++i) {
         effects[i] = new Cursor();
      }

      for(int i = 8; i < 15; ++i) {
         effects[i].speed = 6;
         effects[i].width = 40;
         effects[i].spriteIndex = 12;
      }

      byte[] idx = new byte[]{20, 22, 21, 24, 23, 23, 23, 19};

      for(int i = 15; i < 23; ++i) {
         effects[i].speed = 4;
         effects[i].width = 12;
         effects[i].spriteIndex = idx[i - 15];
      }

      effects[25].speed = 18;
      effects[25].width = 72;
      effects[25].limitX = effects[25].limitY = 254;
      effects[25].spriteIndex = 25;
      blocks = new ActorState[7];

      for(int i = 0; i < 7; ++i) {
         blocks[i] = new ActorState();
         blocks[i].target = 0;
         blocks[i].blocked = false;
         blocks[i].dead = false;
         blocks[i].visible = false;
         blocks[i].hidden = false;
         blocks[i].kind = (byte)(8 + i);
      }

      actorTypes = new ActorState[8];

      for(int i = 0; i < 8; ++i) {
         actorTypes[i] = new ActorState();
         actorTypes[i].marked = false;
         actorTypes[i].attached = false;
         actorTypes[i].code = 0;
         actorTypes[i].kind = (byte)(15 + i);
      }
   }

   private static void buildLabels() {
      for(int i = 0; i < 7; ++i) {
         if (settingsBytes[i] != 0) {
            StringBuffer sb;
            (sb = new StringBuffer()).append(' ');

            // seven characters per entry, picked by the low nibble
            for(int j = 0; j < 7; ++j) {
               sb.append((char)fontData[j + 7 * (settingsBytes[i] & 15)]);
            }

            labels[i] = "DIA ".concat(String.valueOf(settingsBytes[i] >> 4 & 15)).concat(sb.toString());
         } else {
            labels[i] = "VACIO";
         }
      }
   }

   private void shrinkBar(int amount) {
      this.enemyCount -= amount;
      if (this.enemyCount < 0) {
         if (!this.invincible) {
            actors[3].phase = 11;
         }

         this.enemyCount = 0;
      }

      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 208);
      graphics.fillRect(132 + this.enemyCount, 198, 31 - this.enemyCount, 8);
   }

   private void swapActor() {
      ActorState a = this.player;
      Cursor e = this.currentPattern;
      int v;
      if ((v = this.nextDirection()) != -1) {
         this.player = actorTypes[v];
         this.pathCost(a, 1 << 7 - v);
         if (this.isAtTeam()) {
            this.soundManager.play(SoundManager.SWAP_SOUND, 1);
         }
      }

      this.player = a;
      this.currentPattern = e;
   }

   private void pathCost(ActorState a, int dirMask) {
      this.currentPattern = effects[this.player.kind];
      this.player.startX = targetX;
      this.player.startY = targetY;
      this.player.frame = animTick;
      this.player.dirIndex = a.dirIndex ^ 2;
      this.player.attached = false;
      this.player.code = 0;
      a.state = 16;
      a.mask &= ~dirMask;
      if (this.findTile() != -1) {
         this.drawEnemy();
      } else {
         this.currentPattern.active = false;
      }
   }

   private void resetActor() {
      this.player.index = 0;
      this.player.tileOffset = 0;
      this.player.idle = false;
      this.player.buffer[0] = 16;
   }

   private void drawCell(int idx) {
      Cursor e = effects[idx];
      Image img = e.flipped ? this.sheetB : this.sheetA;
      int paW = paletteData[(e.spriteIndex << 2) + 0] & 255;
      int paH = paletteData[(e.spriteIndex << 2) + 1] & 255;
      byte b = paletteData[(e.spriteIndex << 2) + 2];
      int h1 = paletteData[(e.spriteIndex << 2) + 3];
      int dx = e.x * 4 + scrollX - 32;
      int dy;
      if ((dy = e.y - 40) + h1 > 160) {
         h1 = 160 - dy;
      }

      int dx1 = !e.flipped ? dx - paW : dx - (this.sheetA.getWidth() - paW - b);
      graphics.setClip(dx, dy, b, h1);
      if (idx > 1 && idx < 8) {
         // head part of an actor, taken from its own column of the sheet
         ActorState a = actors[idx];
         int h2 = 10;
         if (dy + 10 > 160) {
            h2 = 160 - dy;
         }

         graphics.setClip(dx, dy, 20, h2);
         int yOff = 96 + (paW > 40 ? 10 : 0);
         int dx2 = a.tileX * 20;
         int dx3 = !e.flipped ? dx - dx2 : dx - (this.sheetA.getWidth() - dx2 - b);
         graphics.drawImage(img, dx3, dy - yOff, 20);
         dy += 10;
         h1 -= 10;
         graphics.setClip(dx, dy, b, h1);
      }

      if (idx == 25) {
         img = this.tileSheet;
      }

      graphics.drawImage(img, dx1, dy - paH, 20);
      if (idx == 25) {
         graphics.setClip(dx, dy + 36, b, h1);
         if (dy + h1 + 36 > 160) {
            h1 = 160 - dy - 36;
         }

         graphics.drawImage(img, dx1 - b, dy - paH + 36, 20);
         graphics.setClip(0, 0, 176, 160);
         graphics.setColor(0);
         graphics.fillRect(0, dy, dx, h1);
         graphics.fillRect(dx + b, dy, 176 - (dx + b), h1);
         graphics.fillRect(0, 0, 176, dy);
         graphics.fillRect(0, dy + h1, 176, 176 - (dy + h1));
      }
   }

   private void rebuildTiles() {
      Graphics g = graphics;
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

      graphics = g;
   }

   private void drawDigits(int level) {
      level = (level - 1) * 3;
      this.drawDigit(digitTable[level + 0], 36, 198);
      this.drawDigit(digitTable[level + 1], 44, 198);
      this.drawDigit(digitTable[level + 2], 52, 198);
   }

   private void drawDigit(int value, int x, int y) {
      graphics.setClip(x, y, 8, 8);
      graphics.drawImage(this.tileSheet, x - 68 - 8 * value, y - 40, 0);
   }

   private void resetCursor() {
      initLevel(16777215);
      this.cursorY2 = -1;
      this.cursorX2 = -1;
   }

   private static void initLevel(int barColor) {
      barX = 0;
      barY = 0;
      barWidth = 172;
      barLength = 160;
      barLength2 = 172;
      frameTicks = 156;
      barStep = 0;
      barColorXor = barColor;
      barActive = true;
      pendingAction = 0;
      barPhase = 0;
      if (barColor != 0) {
         pendingFlag = true;
         barFlip = 0;
      } else {
         barFlip = 1;
         pendingFlag = false;
      }
   }

   private void setLabel(int text) {
      elapsed = text;
      this.loadedFlag = false;
      String[] arr20 = messageStrings;
      this.blocked = true;
      this.playerName = arr20[text];
      charIndex = 0;
      this.cameraY2 = 0;
   }

   private void drawFooter() {
      graphics.setClip(0, 160, 176, 36);
      graphics.drawImage(this.tileSheet, 16, 160, 0);
      graphics.setClip(0, 192, 32, 16);
      graphics.drawImage(this.tileSheet, 0, 156, 0);
      graphics.setClip(122, 196, 52, 12);
      graphics.drawImage(this.tileSheet, 30, 160, 0);
   }

   private void drawPiece(int color, int count) {
      int x = 28;

      for(int i = 0; i < 6; ++i) {
         if (count == 0) {
            return;
         }

         if ((count & 128) != 0) {
            graphics.setClip(x, 179, 16, 12);
            if ((color & 128) != 0) {
               int spriteIdx = effects[15 + i].spriteIndex * 4;
               byte originX = paletteData[spriteIdx + 0];
               byte dy = paletteData[spriteIdx + 1];
               graphics.drawImage(this.sheetA, x - originX, 179 - dy, 0);
            } else {
               graphics.setColor(0);
               graphics.fillRect(x, 179, 16, 12);
            }
         }

         count <<= 1;
         color <<= 1;
         x += 20;
         if (i == 2) {
            x += 4;
         }
      }
   }

   private void updateFrame() {
      this.advanceFrame2();
      if (this.spawnFlag) {
         this.clearMap();
         scriptSize = sumSizes(this.actionCode) + 1;
         this.loadScript();
         this.rebuildTiles();
         System.gc();
         this.spawnFlag = false;
      }
   }

   private static void drawTitle() {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.drawImage(titleImage, 88, 104, 3);
   }

   private void updateCells() {
      if (!this.frozen) {
         for(int i = 0; i < 26; ++i) {
            if (effects[i].active) {
               effects[i].complete = false;
            }
         }

         if (effects[1].active && (actors[1].mask & 1) != 0) {
            effects[25].active = true;
            effects[25].complete = true;
            effects[25].timer = 60;
         }
      }

      this.drawSprites();
   }

   // Runs a stretch of the layout script, stepping the cursor by (dx, dy) per placed item;
   // 128 places and steps, 129 places only, any other code is followed by a repeat count.
   private void runScript(int dx, int dy) {
      while(true) {
         int b = readNibble(0);
         if ((layoutData[scriptIndex] & 255) >= 200) {
            this.applyAction(b);
            cursorTileX += dx;
            cursorTileY += dy;
            return;
         }

         ++scriptIndex;
         if ((layoutData[scriptIndex - 1] & 255) == 128) {
            this.applyAction(b);
            cursorTileX += dx;
            cursorTileY += dy;
         } else if ((layoutData[scriptIndex - 1] & 255) == 129) {
            this.applyAction(b);
         } else {
            int a = readNibble(0);

            for(int i = 0; i < a; ++i) {
               this.applyAction(b);
               cursorTileX += dx;
               cursorTileY += dy;
            }

            if ((layoutData[scriptIndex] & 255) >= 200) {
               return;
            }

            ++scriptIndex;
         }
      }
   }

   // Redraws the tile layers under the given area; bit 7 of a layer's first byte marks it as drawn.
   private void markCells(Cursor e, int startX, int startY, int endX, int endY, boolean erase) {
      int i = e.colWidth / 4;
      int h = e.height / 8;

      for(int y = 0; y < h; ++y) {
         for(int x = 0; x < i; ++x) {
            if (fillRow(cameraX + x, cameraY + y)) {
               int off = ((cameraY + y) * 16 + cameraX + x) * 9;
               boolean a = false;

               for(int j = 0; j < 3; ++j) {
                  int o = off + j * 3;
                  if (this.historyBuffer[o + 2] != 0) {
                     boolean drawn = true;
                     if (!a) {
                        drawn = (this.historyBuffer[o] & 255) >= startX || (this.historyBuffer[o + 1] & 255) >= startY;
                        if (drawn && (this.historyBuffer[o + 1] & 255) >= endY) {
                           drawn = false;
                        } else if (drawn && (this.historyBuffer[o + 0] & 255) >= endX) {
                           drawn = false;
                        }
                     } else if (a && (this.historyBuffer[o + 0] & 255 & 128) == 128) {
                        this.drawTile(cameraX + x << 4, cameraY + y << 3, this.historyBuffer[o + 2] & 255);
                     }

                     if (drawn && (this.historyBuffer[o + 0] & 255 & 128) == 0) {
                        this.historyBuffer[o + 0] = (byte)(this.historyBuffer[o + 0] | 128);
                        a = true;
                        this.drawTile(cameraX + x << 4, cameraY + y << 3, this.historyBuffer[o + 2] & 255);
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
      if (this.player.phase == 14) {
         this.queueAction(20);
         this.player.phase = 17;
      }

      if (this.player.phase == 17 && !this.blocked) {
         this.player.phase = 18;
         exitCode = 0;
      }

      if (this.player.phase == 18) {
         this.player.phase = 15;
         this.player.posY = 0;
         this.queueAction(drawPhase);
      } else if (this.player.phase == 15) {
         if (!this.blocked) {
            this.player.phase = 16;
         } else if (!this.isBlockedByPlayer()) {
            this.player.phase = 18;
            this.applyRecovery();
         }
      }
   }

   private boolean runOpcode(int op) {
      switch(op) {
      case 0:
         boolean v;
         if ((v = mapLoaded) == true) {
            mapLoaded = false;
         }

         if (!v) {
            flags[0] = 1;
            flags[1] = 1;
            flags[2] = 1;
            flags[3] = 0;
         }

         return true;
      case 1:
         int e;
         if ((e = lookupTile(109, 0)) > 0) {
            pushWord(scriptIndex);
            pushWord(e);
         } else {
            skipData();
         }

         return false;
      case 2:
         if ((e = lookupTile(110, 0)) > 0) {
            pushWord(scriptIndex);
            pushWord(e);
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
         e = popWord();
         if (--e > 0) {
            scriptIndex = popWord();
            pushWord(scriptIndex);
            pushWord(e);
         } else {
            popWord();
         }

         return false;
      case 6:
         this.runScript(0, -1);
         return false;
      case 7:
         this.runScript(flags[2], 0);
         return false;
      case 8:
         int a = layoutData[scriptIndex];
         cursor = -1;
         readNibble(cursor);
         int value = this.decodeValue(readNibble(0));
         if (a >= 112) {
            if (codeTable[cursor] == 0) {
               return false;
            }

            if (value > 100) {
               value = 0;
            }
         }

         codeTable[cursor] = (byte)value;
         return false;
      case 9:
         ++cursorTileY;
         return false;
      case 10:
         cursorTileX += flags[0];
         return false;
      case 11:
         --cursorTileY;
         return false;
      case 12:
         cursorTileX -= flags[1];
         return false;
      case 13:
         value = this.decodeValue(readNibble(0));
         cursorTileY += value;
         return false;
      case 14:
         value = this.decodeValue(readNibble(0));
         cursorTileX += value;
         return false;
      case 15:
         nextSlot(109, 1);
         return false;
      case 16:
         nextSlot(110, 1);
         return false;
      case 17:
         nextSlot(109, -1);
         return false;
      case 18:
         nextSlot(110, -1);
         return false;
      case 19:
         this.restoreState(true);
         return false;
      case 20:
         this.runScript(-1, 0);
         return false;
      case 21:
         scriptIndex = readShortAt(scriptIndex);
         return false;
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
         flags[0] = (byte)(-flags[0]);
         flags[1] = (byte)(-flags[1]);
         flags[2] = (byte)(-flags[2]);
         flags[3] ^= 1;
         return false;
      case 27:
         mapLoaded = true;
         this.restoreState(false);
         return false;
      default:
         return true;
      }
   }

   private void drawMenu(int x, int y) {
      graphics.drawImage(splashImage, 88, 80, 3);
      graphics.setColor(12603472);
      graphics.fillRect(88 - (x >> 1) + 3, 80 - (y >> 1) + 8 + menuIndex * 12, x - 6, 9);

      for(int i = 0; i < activeLabels.length; ++i) {
         String s;
         if (activeLabels == menuLabels && i == 3) {
            s = GameCanvas.soundEnabled ? "SI" : "NO";
         } else {
            s = "";
         }

         this.drawText(activeLabels[i].concat(s), -1, 80 - (y >> 1) + 8 + i * 12, graphics);
      }
   }

   private void handleInput() {
      if ((this.mainActor.flags & 1) != 0) {
         return;
      } else {
         if (!this.done) {
            this.updatePage();
         } else {
            if (this.blocked) {
               return;
            }

            this.done = false;
            this.endMessage();
            this.updatePage();
         }

      }
   }

   private void updatePage() {
      if (this.armor != this.frame) {
         this.frame = this.armor;
         this.rowIndex = 0;
         switch(this.armor) {
         case 0:
            this.drawSelection();
            break;
         case 1:
            this.startOptions();
            break;
         case 2:
            this.closeMenu();
            break;
         case 3:
            this.advance();
            break;
         case 4:
            this.resumeGame();
            break;
         case 5:
            this.openMenu();
            break;
         case 6:
            this.startGame();
         }

      }
   }

   private void handleMove() {
      if (!this.player.idle) {
         this.saveState();
         int e;
         if ((e = this.readCode()) != -1) {
            if (e == 3) {
               this.rotateActor(1);
            } else if (e == 2) {
               this.rotateActor(-1);
            } else {
               this.dirtyFlag = false;
               if (!this.hasTarget()) {
                  if (!this.player.moving) {
                     lastStep = 0;
                     if (e == 1) {
                        hintIndex = 0;
                     } else if (e == 5) {
                        hintIndex = -1;
                     } else {
                        hintIndex = 1;
                     }
                  } else if (e == 0) {
                     if (this.player.reversed) {
                        hintIndex = 0;
                        lastStep = 0;
                     } else {
                        hintIndex = 1;
                        lastStep = 2;
                     }
                  } else if (e == 1) {
                     hintIndex = -1;
                     lastStep = -2;
                  } else if (e == 4) {
                     hintIndex = 1;
                     lastStep = 1;
                  } else {
                     hintIndex = -1;
                     lastStep = -1;
                  }

                  cameraX2 = dirArray[(this.player.dirIndex << 1) + 0];
                  cameraY3 = dirArray[(this.player.dirIndex << 1) + 1];
               }

               this.finishRound();
               if (!this.dirtyFlag) {
                  this.readCellState();
               }

            }
         }
      }
   }

   static final class ActorState {
      byte kind;
      int posX;
      int posY;
      byte facing;
      int frame;
      byte[] data;
      boolean enabled;
      byte[] buffer = new byte[48];
      int flags;
      int state;
      byte tileX;
      int speed;
      int delay;
      boolean moving;
      boolean blocked;
      boolean dead;
      boolean carrying;
      int phase;
      int counter;
      boolean falling;
      boolean reversed;
      boolean visible;
      boolean hidden;
      int target;
      int destX;
      int destY;
      int tileOffset;
      int step;
      int mask;
      int dirIndex;
      boolean idle;
      int timer;
      byte code;
      int index;
      int startX;
      int startY;
      byte[] extra;
      boolean locked;
      boolean marked;
      boolean attached;
      int score;
   }

   static final class Cursor {
      int width;
      int height;
      int speed;
      int colWidth;
      int spriteIndex;
      boolean visible;
      boolean active;
      boolean flipped;
      boolean complete;
      int limitX;
      int x;
      int frame;
      int limitY;
      int y;
      int delay;
      int timer;
   }
}
