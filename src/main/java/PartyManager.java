/*
 * Holds the party's shared state in static fields (roster, levels, stats, current HP/MP/step
 * values, equipment, a two-page inventory and gold) and moves the controlled entity on the field
 * map each tick. The single instance from getInstance runs reset, which loads unit levels from a
 * bundled resource and restores the starting gear and items. buildUnitStats must run for a unit
 * before its maxima are read; equipping, unequipping and party changes rerun it. updatePlayer is
 * the per-tick entry: handleInput reads keys, followers are animated or replayed from a ring
 * buffer of the leader's past states, and touched events, chests and units are handled. Flight,
 * entered with beginFlying and left through stopFlying or cancelFlying, rebuilds the follow route
 * on each switch.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PartyManager {
   /**
    * Chooses between the flight and walking branches of handleInput; beginFlying, stopFlying,
    * cancelFlying and reset change it.
    */
   public static boolean flying = false;
   /**
    * One 15-short row per unit, filled by buildUnitStats; index 7 is max HP and index 8 max MP as
    * getStat reads them. After reset every row is null until built.
    */
   public static short[][] unitStats;
   private static PartyManager instance;
   /**
    * Indexed by the values held in party and by currentIndex.
    */
   public static Actor[] entities = new Actor[4];
   /**
    * Per unit, five slots of {category, item index}; category c lives in slot c - 1 and category 0
    * means empty.
    */
   public static byte[][][] equipmentSlots = new byte[4][5][2];
   /**
    * Page 1 takes categories 1 to 5, page 0 everything else. Rows are {category, item index,
    * count}, an all-zero row is empty, and sorting keeps empty rows at the end. addItem can grow a
    * page by ten rows.
    */
   public static short[][][] inventory = new short[2][30][3];
   public static int gold = 1000;
   public boolean followRoute = true;
   public static int currentIndex = 0;
   public static int[] counters = new int[4];
   /**
    * Replaced by the contents of the level resource whenever reset runs.
    */
   public static short[] unitLevels = new short[]{(short)1, (short)16, (short)23, (short)45};
   public static short[] currentHp = new short[]{(short)0, (short)0, (short)0, (short)0};
   public static short[] currentMp = new short[]{(short)30000, (short)30000, (short)30000, (short)30000};
   /**
    * Capped at 100 by buildUnitStats, the same maximum getStat reports for stat index 2.
    */
   public static short[] minStepRecord = new short[]{(short)30000, (short)30000, (short)30000, (short)30000};
   /**
    * Entity indices of the members; element 0 is the one the follow trail records.
    */
   public static byte[] party;
   /**
    * Element 0 is the write cursor into stateHistory; each later element is that follower's read
    * cursor.
    */
   public int[] turnDelays;
   /**
    * Ring buffer of leader states, each {posX, posY, direction, moveCounter}.
    */
   public int[][] stateHistory;
   private final byte[] lockedChestIds = new byte[]{(byte)10, (byte)13, (byte)14, (byte)18, (byte)20, (byte)21, (byte)23, (byte)24, (byte)26, (byte)27, (byte)30, (byte)31, (byte)38, (byte)39, (byte)52, (byte)53, (byte)60, (byte)61, (byte)63, (byte)67, (byte)69, (byte)75};
   /**
    * Set each flying tick and cleared only when a direction key moves the entity.
    */
   private boolean moveBlocked = false;
   /**
    * While set, handleInput only updates the message box until the overlay closes.
    */
   private boolean awaitingInput = false;

   /**
    * Reached only through getInstance, so reset runs once for the first caller; later resets must
    * be called explicitly and wipe the shared static state.
    */
   private PartyManager() {
      this.reset();
   }

   public final void reset() {
      unitStats = new short[4][];
      equipmentSlots = new byte[4][5][2];
      inventory = new short[2][30][3];
      inventory[0][0] = new short[]{6, 0, 3};
      inventory[0][1] = new short[]{6, 6, 3};
      equipmentSlots[0] = new byte[][]{{1, 0}, {0, 0}, {3, 0}, {0, 0}, {0, 0}};
      equipmentSlots[1] = new byte[][]{{1, 21}, {0, 0}, {3, 17}, {0, 0}, {0, 0}};
      equipmentSlots[2] = new byte[][]{{1, 37}, {0, 0}, {3, 31}, {0, 0}, {0, 0}};
      equipmentSlots[3] = new byte[][]{{1, 14}, {0, 0}, {3, 9}, {0, 0}, {0, 0}};
      flying = false;
      this.followRoute = true;
      // The party starts as entity 0 alone, matching currentIndex 0.
      party = new byte[]{(byte)0};
      gold = 1000;
      currentIndex = 0;
      // Levels are loaded here, but no stats are built; buildUnitStats must follow before maxima
      // are read.
      this.loadUnitLevels();
      counters = new int[4];
      // 30000 exceeds any short maximum buildUnitStats can produce, so the first build clamps each
      // unit to full HP and MP.
      currentHp = new short[]{(short)30000, (short)30000, (short)30000, (short)30000};
      currentMp = new short[]{(short)30000, (short)30000, (short)30000, (short)30000};
      minStepRecord = new short[]{(short)30000, (short)30000, (short)30000, (short)30000};
   }

   /**
    * Creates the instance on the first call; later calls return the same object.
    */
   public static PartyManager getInstance() {
      if (instance == null) {
         instance = new PartyManager();
      }

      return instance;
   }

   private void loadUnitLevels() {
      // Reads a count byte followed by that many big-endian shorts; if reading throws IOException
      // it is ignored and unitLevels keeps what was assigned so far.
      DataInputStream levelStream = new DataInputStream(this.getClass().getResourceAsStream("/d/lv.hy"));

      try {
         unitLevels = new short[levelStream.readByte()];

         for(byte i = 0; i < unitLevels.length; ++i) {
            unitLevels[i] = levelStream.readShort();
         }

         levelStream.close();
      } catch (IOException e) {
      }
   }

   public static void addGold(int amount) {
      gold += amount;
   }

   /**
    * Rebuilds a unit's row from hero base values and its level, then lets each equipped slot
    * modify it, and finally clamps current values to the new maxima.
    */
   public static short[] buildUnitStats(int index) {
      unitStats[index] = null;
      // Indices 11 to 14 start at zero and change only if applyEffects writes them.
      unitStats[index] = new short[15];

      byte slot;
      for(slot = 0; slot < 4; ++slot) {
         unitStats[index][slot] = Assets.heroValues[index][slot];
      }

      // Indices 4, 6, 7 and 8 combine a pair of hero values with the unit's level through
      // scaledStat; the others copy one hero value.
      unitStats[index][4] = MathUtil.scaledStat(Assets.heroValues[index][4], Assets.heroValues[index][5], unitLevels[index]);
      unitStats[index][5] = Assets.heroValues[index][6];
      unitStats[index][6] = MathUtil.scaledStat(Assets.heroValues[index][7], Assets.heroValues[index][8], unitLevels[index]);
      unitStats[index][7] = MathUtil.scaledStat(Assets.heroValues[index][9], Assets.heroValues[index][10], unitLevels[index]);
      unitStats[index][8] = MathUtil.scaledStat(Assets.heroValues[index][11], Assets.heroValues[index][12], unitLevels[index]);
      unitStats[index][9] = Assets.heroValues[index][13];
      unitStats[index][10] = Assets.heroValues[index][14];

      // Runs for all five slots, empty {0, 0} ones included, and after the base values so the
      // effects act on the finished row.
      for(slot = 0; slot < 5; ++slot) {
         GameData.getInstance();
         GameData.applyEffects(index, equipmentSlots[index][slot]);
      }

      // clamp current values to the recalculated maximums
      if (currentHp[index] > unitStats[index][7]) {
         currentHp[index] = unitStats[index][7];
      }

      if (currentMp[index] > unitStats[index][8]) {
         currentMp[index] = unitStats[index][8];
      }

      // Steps have a fixed cap of 100 instead of a stat slot.
      if (minStepRecord[index] > 100) {
         minStepRecord[index] = (short)100;
      }

      return unitStats[index];
   }

   public static int expForLevel(int unitIndex) {
      // The experience a unit needs to pass its current level: level 16 needs 16 * (14 * 16 + 10)
      // = 3744.
      return unitLevels[unitIndex] * (14 * unitLevels[unitIndex] + 10);
   }

   /**
    * Mode 0 gives the current value and mode 1 the maximum. statIndex 0, 1 and 2 select HP, MP
    * and steps. Any other mode or index gives 0. Mode 1 reads unitStats, so the unit must have
    * been built first.
    */
   public static int getStat(int unitIndex, int mode, int statIndex) {
      switch(mode) {
      case 0:
         switch(statIndex) {
         case 0:
            return currentHp[unitIndex];
         case 1:
            return currentMp[unitIndex];
         case 2:
            return minStepRecord[unitIndex];
         default:
            return 0;
         }
      case 1:
         switch(statIndex) {
         case 0:
            return unitStats[unitIndex][7];
         case 1:
            return unitStats[unitIndex][8];
         case 2:
            return 100;
         default:
            return 0;
         }
      default:
         break;
      }

      return 0;
   }

   /**
    * Selection sort of one page: higher category first, then lower item index. Rows swap by
    * reference. Example: {3,5}, {0,0}, {3,2}, {6,1} become {6,1}, {3,2}, {3,5}, {0,0}, so empty
    * rows fall to the end.
    */
   public static void sortInventory(int category) {
      for(int i = 0; i < inventory[category].length - 1; ++i) {
         int best = i;

         for(int j = i + 1; j < inventory[category].length; ++j) {
            if (inventory[category][j][0] > inventory[category][best][0] || inventory[category][j][0] == inventory[category][best][0] && inventory[category][j][1] < inventory[category][best][1]) {
               best = j;
            }
         }

         if (best != i) {
            short[] swap = inventory[category][i];
            inventory[category][i] = inventory[category][best];
            inventory[category][best] = swap;
         }
      }

   }

   /**
    * Adds to an existing stack, else places a new row, growing the page when full. Returns true on
    * every path.
    */
   public final boolean addItem(int category, int itemIndex, int count) {
      // Categories outside 1 to 6 fall through with page 0.
      byte local = 0;
      switch(category) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         local = 1;
         break;
      case 6:
         local = 0;
      }

      // The first row with the same category and item index takes the whole count.
      for(int slot = 0; slot < inventory[local].length; ++slot) {
         if (category == inventory[local][slot][0] && itemIndex == inventory[local][slot][1]) {
            inventory[local][slot][2] = (short)(inventory[local][slot][2] + count);
            return true;
         }
      }

      // Because sorting keeps empty rows last, an empty final row means the page has room.
      if (inventory[local][inventory[local].length - 1][0] == 0) {
         inventory[local][inventory[local].length - 1] = new short[]{(short)category, (short)itemIndex, (short)count};
         sortInventory(local);
         return true;
      } else {
         // no free slot left: grow the page by ten entries
         short[][] grown = new short[inventory[local].length + 10][3];

         int slot;
         byte field;
         // Copies values into the fresh rows; rows past the old length stay all zero and so count
         // as empty.
         for(slot = 0; slot < inventory[local].length; ++slot) {
            for(field = 0; field < 3; ++field) {
               grown[slot][field] = inventory[local][slot][field];
            }
         }

         inventory[local] = grown;
         // A full 30-row page becomes 40 rows; the item goes to row 39 and the sort moves it ahead
         // of the nine empty rows.
         inventory[local][inventory[local].length - 1] = new short[]{(short)category, (short)itemIndex, (short)count};
         sortInventory(local);
         return true;
      }
   }

   /**
    * Takes count from the first matching stack that holds at least that many; otherwise changes
    * nothing and returns false. Example: removing 4 from a stack of 3 fails, removing 3 empties
    * it.
    */
   public final boolean removeItem(int kind, int itemIndex, int count) {
      int itemType;
      switch(kind) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         itemType = 1;
         break;
      case 6:
         itemType = 0;
         break;
      default:
         itemType = 0;
      }

      for(int slot = 0; slot < inventory[itemType].length; ++slot) {
         if (kind == inventory[itemType][slot][0] && itemIndex == inventory[itemType][slot][1] && count <= inventory[itemType][slot][2]) {
            inventory[itemType][slot][2] = (short)(inventory[itemType][slot][2] - count);
            // An emptied stack becomes an all-zero row and the sort pushes it to the end.
            if (inventory[itemType][slot][2] == 0) {
               inventory[itemType][slot] = new short[]{(short)0, (short)0, (short)0};
               sortInventory(itemType);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * category must be 1 to 5, since it selects slot category - 1.
    */
   public final void equipItem(int unitIndex, int category, int itemIndex) {
      this.removeItem(category, itemIndex, 1);
      // The item already in the slot goes back to the bag before the slot is overwritten.
      if (equipmentSlots[unitIndex][category - 1][0] != 0) {
         this.addItem(equipmentSlots[unitIndex][category - 1][0], equipmentSlots[unitIndex][category - 1][1], 1);
      }

      equipmentSlots[unitIndex][category - 1][0] = (byte)category;
      equipmentSlots[unitIndex][category - 1][1] = (byte)itemIndex;
      // Stats are rebuilt so the new gear's effects and the clamped current values apply at once.
      buildUnitStats(unitIndex);
   }

   /**
    * The item returned to the bag is the one passed in; the slot's stored item index is not read.
    */
   public final void unequipItem(int unitIndex, int category, int itemIndex) {
      this.addItem(category, itemIndex, 1);
      equipmentSlots[unitIndex][category - 1][0] = 0;
      equipmentSlots[unitIndex][category - 1][1] = 0;
      buildUnitStats(unitIndex);
   }

   /**
    * The array is kept as passed, not copied, and its first entry becomes the controlled entity;
    * an empty array fails at element 0.
    */
   public final void setParty(byte[] partyList) {
      currentIndex = partyList[0];
      party = partyList;

      for(byte i = 0; i < party.length; ++i) {
         buildUnitStats(party[i]);
      }

   }

   /**
    * unitIndex is matched against each member entity's extraFlag, while the stored entity index is
    * -unitIndex - 1, so only unitIndex -1 to -4 yields indices 0 to 3.
    */
   public final void addPartyMember(int unitIndex) {
      for(int i = 0; i < party.length; ++i) {
         // A member whose extraFlag already equals unitIndex makes the call a no-op.
         if (entities[party[i]].extraFlag == unitIndex) {
            return;
         }
      }

      byte[] temp = new byte[party.length + 1];

      int i;
      for(i = 0; i < party.length; ++i) {
         temp[i] = party[i];
      }

      party = null;
      party = temp;
      // Example: unitIndex -3 stores and builds entity 2.
      party[party.length - 1] = (byte)(-unitIndex - 1);
      buildUnitStats(-unitIndex - 1);
   }

   /**
    * The result is exactly one shorter, so exactly one member's extraFlag must match: with none,
    * the copy overruns the array; with two, the final slot stays 0.
    */
   public static void removePartyMember(int unitIndex) {
      byte[] remaining = new byte[party.length - 1];
      int count = 0;

      for(byte i = 0; i < party.length; ++i) {
         if (entities[party[i]].extraFlag != unitIndex) {
            remaining[count] = party[i];
            ++count;
         }
      }

      party = null;
      party = remaining;
   }

   /**
    * Stacks every follower on party[0] and sizes the ring so each one replays the leader five
    * entries after the member ahead of it.
    */
   public final void setupFollowRoute() {
      this.followRoute = true;
      this.turnDelays = new int[party.length];
      this.turnDelays[0] = 0;

      int i;
      for(i = 1; i < party.length; ++i) {
         entities[party[i]].setVisible(true);
         // With four members the ring has 16 entries and the read cursors are 11, 6 and 1 against
         // write cursor 0. After each write, entry w + d holds the state from 16 - d ticks ago, so
         // the followers trail by 5, 10 and 15 ticks.
         this.turnDelays[i] = 5 * (party.length - i - 1) + 1;
         ((Sprite)entities[party[i]]).posX = ((Sprite)entities[party[0]]).posX;
         ((Sprite)entities[party[i]]).posY = ((Sprite)entities[party[0]]).posY;
         entities[party[i]].direction = entities[party[0]].direction;
         entities[party[i]].moveCounter = entities[party[0]].moveCounter;
      }

      this.stateHistory = new int[(party.length - 1) * 5 + 1][4];

      // Prefilling every entry with the leader's current state keeps followers in place until real
      // history replaces it.
      for(i = 0; i < this.stateHistory.length; ++i) {
         this.stateHistory[i][0] = ((Sprite)entities[party[0]]).posX;
         this.stateHistory[i][1] = ((Sprite)entities[party[0]]).posY;
         this.stateHistory[i][2] = entities[party[0]].direction;
         this.stateHistory[i][3] = entities[party[0]].moveCounter;
      }

   }

   /**
    * Input runs first so that collision checks below see this tick's movement.
    */
   public final void updatePlayer() {
      this.handleInput();
      entities[currentIndex].onHit();
      if (this.followRoute) {
         // Groups 5 and 6 replay the recorded trail, group 7 leaves followers untouched, and any
         // other group only animates them.
         if (entities[currentIndex].group == 5) {
            this.shiftFollowHistory();
         } else if (entities[currentIndex].group == 6) {
            this.shiftFollowHistory();
         } else if (entities[currentIndex].group != 7) {
            this.updateFollowers();
         }
      }

      // An attached event jumps the script to its label; a touched unit may also show a message,
      // and only when no popup is already open.
      if (entities[currentIndex].checkCollision(((Sprite)entities[currentIndex]).posX, ((Sprite)entities[currentIndex]).posY)) {
         if (entities[currentIndex].event != null) {
            ScriptPlayer.getInstance().jumpToLabel(entities[currentIndex].event.extraFlag);
         }

         if (entities[currentIndex].unit != null) {
            // Paused units act as chests: the message differs for ids in lockedChestIds, and the
            // method returns right after it.
            if (entities[currentIndex].unit.paused) {
               if (!MainGameScreen.getInstance().showPopup) {
                  if (this.isLockedChest(entities[currentIndex].unit.extraFlag)) {
                     MessageBox.getInstance().show("\u4e0a\u9501\u5b9d\u7bb1".toCharArray(), 10);
                     return;
                  }

                  MessageBox.getInstance().show("\u5b9d\u7bb1".toCharArray(), 10);
                  return;
               }
            } else if (entities[currentIndex].unit.dynamic && !MainGameScreen.getInstance().showPopup) {
               // A dynamic unit shows the name at extraFlag - 1, so its extraFlag starts at 1.
               MessageBox.getInstance().show(ScriptPlayer.getInstance().playerNames[entities[currentIndex].unit.extraFlag - 1].toCharArray(), 10);
            }
         }
      }

   }

   private boolean isLockedChest(int chestId) {
      for(byte i = 0; i < this.lockedChestIds.length; ++i) {
         if (chestId == this.lockedChestIds[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Uses turnDelays for the member count, so setupFollowRoute must have run first.
    */
   private void updateFollowers() {
      for(int i = 1; i < this.turnDelays.length; ++i) {
         entities[party[i]].setDirection(4);
         entities[party[i]].updateAnimation();
      }

   }

   // records the leader's state in a ring buffer and replays delayed entries for the followers
   private void shiftFollowHistory() {
      // The leader's current state goes into the slot under the write cursor before any follower
      // reads.
      this.stateHistory[this.turnDelays[0]][0] = ((Sprite)entities[party[0]]).posX;
      this.stateHistory[this.turnDelays[0]][1] = ((Sprite)entities[party[0]]).posY;
      this.stateHistory[this.turnDelays[0]][2] = entities[party[0]].direction;
      this.stateHistory[this.turnDelays[0]][3] = entities[party[0]].moveCounter;
      // The cursor wraps to 0 at the ring's length, so with 16 entries it runs 0 to 15.
      this.turnDelays[0] = ++this.turnDelays[0] >= this.stateHistory.length ? 0 : this.turnDelays[0];

      for(int i = 1; i < this.turnDelays.length; ++i) {
         ((Sprite)entities[party[i]]).posX = this.stateHistory[this.turnDelays[i]][0];
         ((Sprite)entities[party[i]]).posY = this.stateHistory[this.turnDelays[i]][1];
         // The stored direction is applied through setVariant, not written to the direction field.
         entities[party[i]].setVariant(this.stateHistory[this.turnDelays[i]][2]);
         entities[party[i]].moveCounter = this.stateHistory[this.turnDelays[i]][3];
         this.turnDelays[i] = ++this.turnDelays[i] >= this.stateHistory.length ? 0 : this.turnDelays[i];
      }

   }

   /**
    * Handled in priority order: a waiting message, the overlay, key 128, key 256, then flight or
    * walking. Each earlier case returns and skips the rest, the key 32 check included.
    */
   private void handleInput() {
      if (this.awaitingInput) {
         MessageBox.getInstance().update();
         if (!MainGameScreen.getInstance().showOverlay) {
            this.awaitingInput = false;
         }

         return;
      }

      // Key 16 or 128 only closes the overlay here; the key press is consumed so it does not act
      // again below.
      if (MainGameScreen.getInstance().showOverlay) {
         if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
            MainGameScreen.getInstance().showOverlay = false;
         }

         return;
      }

      if (MainCanvas.consumeKey(128)) {
         MainGameScreen.getInstance().setState(2);
         return;
      }

      if (MainCanvas.consumeKey(256)) {
         PurchaseScene.getInstance().begin(PurchaseScene.codes, 0);
         MainGameScreen.getInstance().setState(7);
         return;
      }

      if (flying) {
         // Assumed blocked until a direction key moves the entity this tick.
         this.moveBlocked = true;
         if (MainCanvas.isKeyDown(8)) {
            this.moveBlocked = false;
            entities[currentIndex].setVariant(8);
            entities[currentIndex].move(0, -8);
            if (entities[currentIndex].isBlocked(((Sprite)entities[currentIndex]).posX, ((Sprite)entities[currentIndex]).posY)) {
               // Moving up 8 into a blocked spot snaps down to the next multiple of 16. Example:
               // posY + altBottom = 37 gives (37 + 16) % 16 = 5, a move of 11, reaching 48. The
               // +16 keeps the remainder non-negative for sums down to -16.
               entities[currentIndex].move(0, 16 - (((Sprite)entities[currentIndex]).altBottom + ((Sprite)entities[currentIndex]).posY + 16) % 16);
            }
         } else if (MainCanvas.isKeyDown(4)) {
            this.moveBlocked = false;
            entities[currentIndex].setVariant(9);
            entities[currentIndex].move(0, 8);
            if (entities[currentIndex].isBlocked(((Sprite)entities[currentIndex]).posX, ((Sprite)entities[currentIndex]).posY)) {
               // Snaps up to one unit below the boundary. Example: posY + altTop = 37 gives 37 %
               // 16 + 1 = 6, a move to 31.
               entities[currentIndex].move(0, -(((Sprite)entities[currentIndex]).posY + ((Sprite)entities[currentIndex]).altTop) % 16 - 1);
            }
         } else if (MainCanvas.isKeyDown(2)) {
            this.moveBlocked = false;
            entities[currentIndex].setVariant(10);
            entities[currentIndex].move(-8, 0);
            if (entities[currentIndex].isBlocked(((Sprite)entities[currentIndex]).posX, ((Sprite)entities[currentIndex]).posY)) {
               // Same snapping as upward flight, applied to the x axis with altLeft.
               entities[currentIndex].move(16 - (((Sprite)entities[currentIndex]).posX + entities[currentIndex].altLeft + 16) % 16, 0);
            }
         } else if (MainCanvas.isKeyDown(1)) {
            this.moveBlocked = false;
            entities[currentIndex].setVariant(11);
            entities[currentIndex].move(8, 0);
            if (entities[currentIndex].isBlocked(((Sprite)entities[currentIndex]).posX, ((Sprite)entities[currentIndex]).posY)) {
               // Same snapping as downward flight, applied to the x axis with altRight.
               entities[currentIndex].move(-(((Sprite)entities[currentIndex]).posX + entities[currentIndex].altRight) % 16 - 1, 0);
            }
         } else if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(64)) {
            entities[currentIndex].setVisible(true);
            entities[currentIndex].step();
            // The entity is made visible to test the landing spot; if it collides there it is
            // hidden again and flight continues.
            if (entities[currentIndex].collidesAt(((Sprite)entities[currentIndex]).posX, ((Sprite)entities[currentIndex]).posY)) {
               entities[currentIndex].setVisible(false);
               return;
            }

            // Facing 0 and 1 move along y, 2 and 3 along x, each by stepSize.
            switch(entities[currentIndex].facing) {
            case 0:
               entities[currentIndex].move(0, entities[currentIndex].stepSize);
               break;
            case 1:
               entities[currentIndex].move(0, -entities[currentIndex].stepSize);
               break;
            case 2:
               entities[currentIndex].move(entities[currentIndex].stepSize, 0);
               break;
            case 3:
               entities[currentIndex].move(-entities[currentIndex].stepSize, 0);
            }

            // A free step ends the flight through stopFlying, which also rebuilds the follow route.
            getInstance().stopFlying();
         }

         // With no direction key pressed, every member gets direction 7; otherwise only the moving
         // entity's counter resets.
         if (this.moveBlocked) {
            for(byte i = 0; i < party.length; ++i) {
               entities[party[i]].setDirection(7);
            }
         } else {
            entities[currentIndex].moveCounter = 0;
         }
      } else {
         entities[currentIndex].setDirection(4);
         // Key 8 is checked first, so only one direction applies per tick.
         if (MainCanvas.isKeyDown(8)) {
            entities[currentIndex].applyDirection(5, 0);
            entities[currentIndex].step();
         } else if (MainCanvas.isKeyDown(4)) {
            entities[currentIndex].applyDirection(5, 1);
            entities[currentIndex].step();
         } else if (MainCanvas.isKeyDown(2)) {
            entities[currentIndex].applyDirection(5, 2);
            entities[currentIndex].step();
         } else if (MainCanvas.isKeyDown(1)) {
            entities[currentIndex].applyDirection(5, 3);
            entities[currentIndex].step();
         }

         Unit chest;
         // Key 16 against a unit: dynamic units start their script, and paused units not yet
         // marked in Assets.unlocked are opened as chests.
         if (MainCanvas.consumeKey(16) && entities[currentIndex].unit != null) {
            if (entities[currentIndex].unit.dynamic) {
               ScriptPlayer.getInstance().jumpToLabelOrEnd(entities[currentIndex].unit.extraFlag);
            }

            if (entities[currentIndex].unit.paused && !Assets.unlocked[entities[currentIndex].unit.extraFlag]) {
               chest = (Unit)entities[currentIndex].unit;
               // A locked chest opens the purchase scene instead while purchaseCounts[3] is zero
               // or more.
               if (this.isLockedChest(chest.extraFlag) && PurchaseScene.purchaseCounts[3] >= 0) {
                  PurchaseScene.getInstance().begin(PurchaseScene.codeThree, 2);
                  MainGameScreen.getInstance().setState(7);
                  return;
               }

               // Kind 8 holds gold; any other kind goes to the inventory as cost copies of
               // variant2, and only then is the chest marked opened.
               if (chest.kind != 8) {
                  if (this.addItem(chest.kind, chest.variant2, chest.cost)) {
                     MessageBox.getInstance().show("\u83b7\u5f97\u7269\u54c1:".toCharArray(), (GameData.nameTable[chest.kind][chest.variant2] + "\u00d7" + chest.cost).toCharArray());
                     Assets.unlocked[entities[currentIndex].unit.extraFlag] = true;
                  } else {
                     MessageBox.getInstance().show("\u80cc\u5305\u5df2\u6ee1!".toCharArray(), "\u65e0\u6cd5\u83b7\u5f97\u7269\u54c1".toCharArray());
                  }
               } else {
                  // cost counts in thousands: a cost of 5 adds 5000 gold.
                  addGold(chest.cost * 1000);
                  MessageBox.getInstance().show("\u83b7\u5f97\u91d1\u94b1:".toCharArray(), (chest.cost * 1000 + "").toCharArray());
                  Assets.unlocked[entities[currentIndex].unit.extraFlag] = true;
               }
            }
         }

         if (MainCanvas.consumeKey(64)) {
            // A negative count at index 4 lets flight begin at once; otherwise the purchase scene
            // opens.
            if (PurchaseScene.purchaseCounts[4] < 0) {
               this.beginFlying();
            } else {
               PurchaseScene.getInstance().begin(PurchaseScene.codeFour, 2);
               MainGameScreen.getInstance().setState(7);
            }
         }
      }

      if (MainCanvas.consumeKey(32)) {
         byte count = 0;

         // Counts progress entries 1 to 79 that lie in 1 to 98 or equal -1.
         for(byte i = 1; i < 80; ++i) {
            if (Assets.progress[i] > 0 && Assets.progress[i] < 99 || Assets.progress[i] == -1) {
               ++count;
            }
         }

         if (count > 0) {
            // The count picks the text: 3 matching entries show texts[7].
            MessageBox.getInstance().show(2, Assets.texts[(count << 1) + 1].toCharArray());
            this.awaitingInput = true;
         }
      }
   }

   /**
    * setupFollowRoute runs last, so followers end up visible again and stacked on the leader while
    * the rest stay hidden.
    */
   public final void beginFlying() {
      flying = true;
      MainGameScreen.getInstance().activeUnitIds = new byte[party.length];

      for(byte i = 0; i < party.length; ++i) {
         MainGameScreen.getInstance().activeUnitIds[i] = party[i];
         entities[party[i]].setVisible(false);
         entities[party[i]].setDirection(6);
         entities[party[i]].moveCounter = 0;
         entities[party[i]].frameDelay = 6;
      }

      Assets.getInstance().ensureMenuScene();
      this.setupFollowRoute();
   }

   /**
    * Restores walking frame delay and direction for every member, then rebuilds the trail from
    * party[0]'s landing position.
    */
   public final void stopFlying() {
      flying = false;

      for(byte i = 0; i < party.length; ++i) {
         entities[party[i]].setVisible(true);
         entities[party[i]].setDirection(4);
         entities[party[i]].moveCounter = 0;
         entities[party[i]].frameDelay = 3;
      }

      this.setupFollowRoute();
   }

   /**
    * Does the same work as stopFlying.
    */
   public final void cancelFlying() {
      flying = false;

      for(byte i = 0; i < party.length; ++i) {
         entities[party[i]].setVisible(true);
         entities[party[i]].setDirection(4);
         entities[party[i]].moveCounter = 0;
         entities[party[i]].frameDelay = 3;
      }

      this.setupFollowRoute();
   }
}
