/*
 * Runs the overworld as a singleton state machine that update and render both switch on: 0 loads a
 * stage one step per tick then enters 6, 1 roams, 2 shows the inventory, 3 hands off to battle, 6
 * plays scripts, 7 runs a purchase scene. Roaming and scripting rebuild visibleSpriteIds each tick
 * in depth order, and drawScene paints the map and those sprites in that order. The static cameraX
 * and cameraY are set by clampCamera from the followed unit and feed the map scroll. Flags such as
 * showHud, showOverlay and showWorldMap layer panels over the current state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGameScreen implements GameScreen {

   private static MainGameScreen instance;
   public int state = 0;
   /**
    * Top-left corner of the 240 by 320 view in map pixels, kept inside the map by clampCamera.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Indices into Assets.spriteObjects; only the first visibleCount entries are current, in
    * ascending posY + altTop.
    */
   public byte[] visibleSpriteIds;
   public byte visibleCount;
   private Assets assets;
   public int subState;
   public boolean showPopup = false;
   public int frameCounter = 0;
   public boolean showOverlay = false;
   public boolean showHud = false;
   public boolean showWorldMap = false;
   public boolean showEffects = false;
   private Sprite2 popupAnimation;
   private Image worldMapImage;
   private Sprite2 mapCursorAnimation;
   /**
    * Cursor x and y on the world map image, one pair per region index chosen in drawWorldMap.
    */
   private static final short[][] mapCursorPositions = new short[][]{{(short)126, (short)132}, {(short)63, (short)170}, {(short)39, (short)66}, {(short)36, (short)226}, {(short)170, (short)80}};
   public static final char[][] tipTexts = new char[][]{"关闭音乐可以使游戏更加流畅".toCharArray(), "“神”积满后可施放元神绝技".toCharArray(), "战斗中也可购买药品（不消耗回合）".toCharArray(), "驾驶竹蜻蜓可避开地图中的敌人".toCharArray(), "双倍经验可加快升级速度".toCharArray(), "学会开锁技能后可开启所有宝箱".toCharArray(), "地图中有许多隐藏的惊喜".toCharArray(), "装备能极大的提升人物战斗力".toCharArray()};
   /**
    * Selects the tip drawn on the loading screen; rerolled by setState for states 0 and 3.
    */
   public static byte tipIndex;
   private String[] regionNames;
   /**
    * States 2 and 7 and the HUD view repaint the scene beneath them only once per requestRedraw,
    * then draw their own panels over it.
    */
   private boolean needsRedraw = false;
   /**
    * Units drawn while the party is flying; reordered in place by sortActiveUnits before each
    * draw.
    */
   public byte[] activeUnitIds;


   private MainGameScreen() {
      this.assets = Assets.getInstance();
   }

   public static MainGameScreen getInstance() {
      if(instance == null) {
         instance = new MainGameScreen();
      }

      return instance;
   }

   public final void release() {
   }

   /**
    * Starting the screen always goes through the loading state from step 0.
    */
   public final void load() {
      this.setState(0);
   }

   private void drawScene(Graphics g) {
      Painter.fillColorRect(g, 0, 0, 0, 240, 320);
      MapManager.getInstance().render(g, 0, 0);

      // Later sprites in the depth order draw on top, so sprites lower on screen cover those above
      // them.
      for(int i = 0; i < this.visibleCount; ++i) {
         this.assets.spriteObjects[this.visibleSpriteIds[i]].render(g);
      }

   }

   public final void requestRedraw() {
      this.needsRedraw = true;
   }

   public final void render(Graphics g) {
      switch(this.state) {
      case 0:
         Painter.fillBlock(g, 0, 0, 240, 320, 0);
         Painter.drawLabel(g, "魔女传II-六道轮回", 120, 5, 17, 16439945);
         g.setColor(16777215);
         // Wraps the tip by character count. Example: with cjkCharWidth 12 there are 19 characters
         // per line, so index 20 lands in column 1 of row 1. Anchor 20 is TOP|LEFT, 17 is
         // HCENTER|TOP and 24 is TOP|RIGHT.
         byte charsPerLine = (byte)(230 / UiConstants.cjkCharWidth);

         for(byte i = 0; i < tipTexts[tipIndex].length; ++i) {
            g.drawChar(tipTexts[tipIndex][i], 5 + UiConstants.cjkCharWidth * (i % charsPerLine), 10 + UiConstants.fontHeight + UiConstants.fontHeight * (i / charsPerLine), 20);
         }

         // Loading steps 0 to 10 show as 0 to 100 percent.
         Painter.drawLabel(g, "加载中     " + this.subState * 10 + "%", 235, 317 - UiConstants.fontHeight, 24, 3689850);
         break;
      case 1:
      case 6:
         // With showHud set the scene is only repainted on request, because the shop panel is
         // drawn over it afterwards.
         if(this.showWorldMap) {
            this.drawWorldMap(g);
         } else if(!this.showHud) {
            Painter.fillBlock(g, 0, 0, 240, 320, 0);
            this.drawScene(g);
            // The popup animation is drawn only in free roaming, not during script playback in
            // state 6.
            if(this.state == 1) {
               this.popupAnimation.renderAbsolute(g);
               this.popupAnimation.onHit();
            }

            if(PartyManager.flying) {
               this.sortActiveUnits();

               // Each unit gets the shared menuScene sprite one pixel below it, lifted one more
               // pixel while the unit's frameIndex lies in the five values starting at its own id.
               for(byte i = 0; i < this.activeUnitIds.length; ++i) {
                  PartyManager.entities[this.activeUnitIds[i]].render(g);
                  PartyManager.entities[this.activeUnitIds[i]].onHit();
                  this.assets.menuScene.setPosition(PartyManager.entities[this.activeUnitIds[i]].posX, PartyManager.entities[this.activeUnitIds[i]].posY + 1);
                  if(PartyManager.entities[this.activeUnitIds[i]].frameIndex >= this.activeUnitIds[i] && PartyManager.entities[this.activeUnitIds[i]].frameIndex < this.activeUnitIds[i] + 5) {
                     this.assets.menuScene.move(0, -1);
                  }

                  this.assets.menuScene.render(g);
               }

               // Advanced once after the loop so every unit shows the same menuScene frame.
               this.assets.menuScene.nextFrame();
            }

            if(this.showPopup) {
               MessageBox.getInstance().drawBox(g);
            }

            if(this.showEffects) {
               Assets.getInstance().gameScene.render(g);
            }
         } else if(this.needsRedraw) {
            this.drawScene(g);
            this.needsRedraw = false;
         }
         break;
      case 2:
         if(this.needsRedraw) {
            this.drawScene(g);
            this.needsRedraw = false;
         }

         InventoryScreen.getInstance().paint(g);
         break;
      case 3:
         BattleScreen.getInstance().render(g);
         break;
      case 4:
      case 5:
      default:
         break;
      case 7:
         if(this.needsRedraw) {
            this.drawScene(g);
            this.needsRedraw = false;
         }

         PurchaseScene.getInstance().render(g);
      }

      // HUD and message overlay are painted last, over whatever the state drew.
      if(this.showHud) {
         InventoryScreen.getInstance().paintShop(g);
      }

      if(this.showOverlay) {
         MessageBox.getInstance().render(g);
      }

   }

   private void drawWorldMap(Graphics g) {
      // resources are loaded lazily and freed by releaseWorldMap()
      if(this.worldMapImage == null) {
         this.worldMapImage = MathUtil.loadImage("/u/wm");
         this.regionNames = new String[]{"百花谷", "峨眉山", "昆仑山", "南疆", "帝陵"};
         this.mapCursorAnimation = Assets.getInstance().loadScene(54);
         this.mapCursorAnimation.setAnimation(2);
      }

      Painter.fillColorRect(g, 0, 0, 0, 240, 320);
      Painter.drawPanel(g, 0, 0, 240, 40, 1);
      Painter.drawLabel(g, "世界地图", 120, 20 - UiConstants.centerOffset, 17, 16777215);
      Painter.drawImageOrDirect(g, this.worldMapImage, 0, 120, 40, 17);
      Painter.drawPanel(g, 0, 280, 240, 40, 1);
      int regionIndex = 0;
      // Only areas 2, 3, 17, 31 and 37 have entries; any other area keeps index 0, the first
      // region.
      switch(ScriptPlayer.getInstance().currentArea) {
      case 2:
         regionIndex = 0;
         break;
      case 3:
         regionIndex = 1;
         break;
      case 17:
         regionIndex = 2;
         break;
      case 31:
         regionIndex = 3;
         break;
      case 37:
         regionIndex = 4;
      }

      g.setColor(16777215);
      g.drawString(this.regionNames[regionIndex], 120, 300 - UiConstants.centerOffset, 17);
      this.mapCursorAnimation.setPosition(mapCursorPositions[regionIndex][0], mapCursorPositions[regionIndex][1]);
      this.mapCursorAnimation.renderAbsolute(g);
      this.mapCursorAnimation.onHit();
   }

   // selection sort by depth (y + altTop)
   private void sortActiveUnits() {
      // The strict comparison keeps the earlier unit when depths tie.
      for(byte i = 0; i < this.activeUnitIds.length - 1; ++i) {
         byte min = i;

         for(byte j = (byte)(i + 1); j < this.activeUnitIds.length; ++j) {
            if(((Sprite)PartyManager.entities[this.activeUnitIds[j]]).posY + ((Sprite)PartyManager.entities[this.activeUnitIds[j]]).altTop < ((Sprite)PartyManager.entities[this.activeUnitIds[min]]).posY + ((Sprite)PartyManager.entities[this.activeUnitIds[min]]).altTop) {
               min = j;
            }
         }

         if(min != i) {
            byte swap = this.activeUnitIds[i];
            this.activeUnitIds[i] = this.activeUnitIds[min];
            this.activeUnitIds[min] = swap;
         }
      }

   }

   /**
    * The next drawWorldMap call reloads all three, because the image is null again.
    */
   public final void releaseWorldMap() {
      this.worldMapImage = null;
      this.regionNames = null;
      this.mapCursorAnimation = null;
   }

   public final void update() {
      switch(this.state) {
      case 0:
         // loading runs one step per frame
         switch(this.subState) {
         case 0:
            // Fast mode stays on for the whole load and is turned off in step 10.
            MainCanvas.getInstance().fastMode = true;
            Sound.stopMusic();
            Assets.getInstance();
            Assets.clearStats();
            Assets.getInstance().clearWorld();
            MainCanvas.keys = 0;
            break;
         case 1:
            MainCanvas.getInstance().resetTimer();
            break;
         case 2:
            Assets.getInstance().loadStage(Assets.getInstance().savedStage);
            break;
         case 3:
            Assets.getInstance().loadWorld(Assets.getInstance().savedStage);
            break;
         case 4:
            Assets.getInstance();
            Assets.refreshScene(Assets.getInstance().savedStage);
            // Sized to spriteObjects so collectVisibleSprites, first called in step 7, can hold
            // every sprite.
            this.visibleSpriteIds = new byte[this.assets.spriteObjects.length];
            break;
         case 5:
            // Restores the current unit's saved position and facing and places the camera, which
            // step 7 later hands to the map.
            PartyManager.entities[PartyManager.currentIndex].setPosition(this.assets.savedX, this.assets.savedY);
            PartyManager.entities[PartyManager.currentIndex].setVariant(this.assets.savedDirection);
            PartyManager.getInstance().setupFollowRoute();
            clampCamera(this.assets.savedX, this.assets.savedY);
            this.assets.ensureTables();
            break;
         case 6:
            // Rebuilds each member's stats, caps current HP and MP at the maxima in stat columns 7
            // and 8, and caps minStepRecord at 100.
            for(byte i = 0; i < PartyManager.party.length; ++i) {
               PartyManager.entities[PartyManager.party[i]].setVisible(true);
               PartyManager.getInstance();
               PartyManager.buildUnitStats(PartyManager.party[i]);
               if(PartyManager.currentHp[PartyManager.party[i]] > PartyManager.unitStats[PartyManager.party[i]][7]) {
                  PartyManager.currentHp[PartyManager.party[i]] = PartyManager.unitStats[PartyManager.party[i]][7];
               }

               if(PartyManager.currentMp[PartyManager.party[i]] > PartyManager.unitStats[PartyManager.party[i]][8]) {
                  PartyManager.currentMp[PartyManager.party[i]] = PartyManager.unitStats[PartyManager.party[i]][8];
               }

               if(PartyManager.minStepRecord[PartyManager.party[i]] > 100) {
                  PartyManager.minStepRecord[PartyManager.party[i]] = 100;
               }
            }

            ScriptPlayer.getInstance().seekMatchingBlock();
            break;
         case 7:
            // Uses the camera set in step 5, so the steps must run in order.
            MapManager.getInstance().reset();
            MapManager.getInstance().setScrollPosition(cameraX, cameraY);
            this.collectVisibleSprites();
            break;
         case 8:
            if(this.popupAnimation == null) {
               this.popupAnimation = Sprite2.load("201");
               this.popupAnimation.setPosition(228, 317);
            }
            break;
         case 9:
            MainCanvas.getInstance().resetTimer();
            break;
         case 10:
            MainCanvas.getInstance().fastMode = false;
            Sound.playTrack((byte)1);
            // Returns before the increment; subState is zeroed, and setState(0) also resets it, so
            // a later load starts at step 0.
            this.subState = 0;
            MessageBox.getInstance().show((new StringBuffer()).append(Assets.mapName).append("").toString().toCharArray(), 40);
            this.setState(6);
            this.subState = 0;
            return;
         }

         // Every step except 10 ends here, so the next tick runs the following step.
         ++this.subState;
         return;
      case 1:
         // Every sprite updates, visible or not, but only those collected as on screen animate
         // through onHit.
         this.collectVisibleSprites();

         for(int i = 0; i < this.assets.spriteObjects.length; ++i) {
            this.assets.spriteObjects[i].update();
         }

         for(int i = 0; i < this.visibleCount; ++i) {
            this.assets.spriteObjects[this.visibleSpriteIds[i]].onHit();
         }

         PartyManager.getInstance().updatePlayer();
         // The camera follows the unit at currentIndex after the player has moved.
         clampCamera(((Sprite)PartyManager.entities[PartyManager.currentIndex]).posX, ((Sprite)PartyManager.entities[PartyManager.currentIndex]).posY);
         MapManager.getInstance().updateScroll(cameraX, cameraY);
         break;
      case 2:
         InventoryScreen.getInstance().handleInput();
         break;
      case 3:
         BattleScreen.getInstance().update();
         break;
      case 4:
      case 5:
      default:
         break;
      case 6:
         // Script playback updates no sprites itself; it only refreshes visibility, scroll and
         // animation.
         ScriptPlayer.getInstance().run();
         this.collectVisibleSprites();
         MapManager.getInstance().updateScroll(cameraX, cameraY);

         for(int i = 0; i < this.visibleCount; ++i) {
            this.assets.spriteObjects[this.visibleSpriteIds[i]].onHit();
         }

         // While a confirmation is pending the message overlay is not advanced.
         if(InventoryScreen.getInstance().confirmPending) {
            return;
         }

         if(this.showOverlay) {
            MessageBox.getInstance().update();
            return;
         }
         break;
      case 7:
         switch(PurchaseScene.getInstance().mode) {
         case 0:
            PurchaseScene.getInstance().update();
            break;
         case 1:
         default:
            break;
         case 2:
            // Mode 2 returns to roaming once the purchase update returns false; mode 1 does
            // nothing.
            if(!PurchaseScene.getInstance().update()) {
               this.setState(1);
               return;
            }
         }
      }

   }

   // keeps the target inside a margin of the screen and the camera inside the map
   public static void clampCamera(int targetX, int targetY) {
      // Example: with cameraX 0, target 300 is past 180, so cameraX becomes 300 + 60 - 240 = 120;
      // target 50 gives -10, clamped to 0. The target stays between 60 and 180 across and 60 and
      // 260 down.
      if(targetX - cameraX < 60) {
         cameraX = targetX - 60;
      } else if(targetX - cameraX > 180) {
         cameraX = targetX + 60 - 240;
      }

      if(targetY - cameraY < 60) {
         cameraY = targetY - 60;
      } else if(targetY - cameraY > 260) {
         cameraY = targetY + 60 - 320;
      }

      cameraX = cameraX < 0?0:cameraX;
      // A map narrower than the view pins the camera to 0 rather than going negative.
      cameraX = cameraX > MapManager.getInstance().width - 240?(MapManager.getInstance().width - 240 > 0?MapManager.getInstance().width - 240:0):cameraX;
      cameraY = cameraY < 0?0:cameraY;
      cameraY = cameraY > MapManager.getInstance().height - 320?(MapManager.getInstance().height - 320 > 0?MapManager.getInstance().height - 320:0):cameraY;
   }

   public final void setState(int newState) {
      // Side effects run before state is assigned; state 6 loads the map if absent, clears held
      // keys and falls through to the empty 4 and 5 labels.
      switch(newState) {
      case 0:
         this.subState = 0;
         tipIndex = (byte)MathUtil.randomInRange(0, tipTexts.length - 1);
         break;
      case 2:
         InventoryScreen.getInstance().reset();
         break;
      case 3:
         InventoryScreen.getInstance().dirty = true;
         tipIndex = (byte)MathUtil.randomInRange(0, tipTexts.length - 1);
         break;
      case 6:
         if(MapManager.getInstance().mapData == null) {
            MapManager.getInstance().loadMap();
         }

         MainCanvas.keys = 0;
      case 4:
      case 5:
      }

      this.state = newState;
   }

   private void collectVisibleSprites() {
      // Needs the array made in loading step 4; a depth selection sort then follows as in
      // sortActiveUnits.
      this.visibleCount = 0;

      for(byte i = 0; i < this.visibleSpriteIds.length; ++i) {
         if(Assets.getInstance().spriteObjects[i].isOnScreen()) {
            this.visibleSpriteIds[this.visibleCount] = i;
            ++this.visibleCount;
         }
      }

      // selection sort by depth (y + altTop)
      for(byte i = 0; i < this.visibleCount - 1; ++i) {
         byte min = i;

         for(byte j = (byte)(i + 1); j < this.visibleCount; ++j) {
            if(this.assets.spriteObjects[this.visibleSpriteIds[j]].posY + this.assets.spriteObjects[this.visibleSpriteIds[j]].altTop < this.assets.spriteObjects[this.visibleSpriteIds[min]].posY + this.assets.spriteObjects[this.visibleSpriteIds[min]].altTop) {
               min = j;
            }
         }

         if(min != i) {
            byte swap = this.visibleSpriteIds[i];
            this.visibleSpriteIds[i] = this.visibleSpriteIds[min];
            this.visibleSpriteIds[min] = swap;
         }
      }

   }

   /**
    * Clears the battle screen's boss flag and counters, then switches to state 3 so render and
    * update delegate to BattleScreen; ChaserSprite calls this on contact.
    */
   public final void enterStage() {
      BattleScreen.getInstance().bossBattle = false;
      BattleScreen.getInstance().screenState = 0;
      BattleScreen.getInstance().subState = 0;
      BattleScreen.getInstance().frameCounter = 0;
      this.setState(3);
   }
}
