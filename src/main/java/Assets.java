/*
 * Loads game data from bundled resource streams and saves or restores progress in MIDP record
 * stores, all through one lazily created singleton. readWorld parses a world file, names the map
 * layers and calls MapManager to load them, then builds one Sprite per entry. Each entry either
 * copies an earlier sprite with the same id and flag byte, or reads its own layout and image.
 * loadScene and loadSprite read the same layout format: part rows, tile patterns and run-length
 * encoded effect tiles. ensureTables loads each static table group only while it is null. Every
 * save method keeps its data as the first record, addressed as record 1, of a named store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Assets {
   /**
    * Grid of shorts read last from the stage's md file by loadMdStats, and dropped by clearStats.
    */
   public static short[][] statGrid = null;
   /**
    * Scratch output of loadTables and loadSimpleTables; each caller copies the reference into its
    * own static field before the next load replaces it.
    */
   public short[][] loadedValues = null;
   /**
    * Flag bytes per world entry; byte 1 picks the sprite subclass in loadSprite and is part of the
    * match in reuseSprite.
    */
   public byte[][] spriteFlags;
   /**
    * Static even though loadStage and readProgress assign it; it names the /d/md<stage>.hy file
    * and is the first byte of a progress record.
    */
   public static int stageIndex;
   /**
    * Holds 100 entries, as does unlocked; buildProgressRecord writes every entry and readProgress
    * reads back exactly the current length, so the lengths fix the record layout.
    */
   public static byte[] progress;
   public static boolean []unlocked;
   public static Image bannerImage, frameImage, overlayImage;
   /**
    * Three digit images, loaded lazily from /u/n0, /u/n1 and /u/n2.
    */
   public static Image[] numberImages = new Image[3];
   /**
    * Resource id per world entry; it names both /n/<id>.hy and the image /n/<id>.
    */
   public byte[] spriteIds;
   /**
    * savedX and savedY hold the position restored by readProgress; it is not applied to any entity
    * here.
    */
   public int savedX;
   public int savedY;
   private static Assets instance;
   /**
    * menuScene and gameScene are loaded once, from scene ids 200 and 300.
    */
   public Sprite2 menuScene;
   public Sprite2 gameScene;
   public static short[][] levelStats = null;

   public static short[][] heroValues = null;
   public static String[] texts = null;
   public static String[] statNames = null;
   public static String[] heroNames = null;
   public static String[] bfNames = null;
   public static short[][] bfValues = null;
   public static String[][] stageNames = null;
   public static String[][] stageDescriptions = null;
   public static short[][][] stageValues = null;
   public static byte minMonsterLevel;
   public static byte maxMonsterLevel;
   /**
    * Two shorts per world entry, read after the id; each pair is passed to Sprite.load.
    */
   public short[][] tileData;
   public static String mapName;

   /**
    * loadedNames and loadedDescriptions are scratch results, like loadedValues.
    */
   public String[] loadedNames = null;
   public String[] loadedDescriptions = null;

   public static short[][] statValues = null;
   /**
    * Two groups; each holds entries, and each entry holds pairs of bytes read from /d/shop.hy.
    */
   public static byte[][][][] shopData = null;
   /**
    * Sprite per world entry, filled in index order by readWorld; an entry stays null if its load
    * fails.
    */
   public Sprite[] spriteObjects;

   public static String[] rawStatNames = null;

   /**
    * One shared handle, reopened and reassigned by every record store method.
    */
   private static RecordStore recordStore;
   /**
    * One row per save slot: party size, then an id and a level byte per member, so 1 + 3 * 2 = 7
    * bytes fit three members.
    */
   public static byte[][] inventoryTable = {{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};

   /**
    * Stays -1 until a summary record is built or read.
    */
   public static byte savedSlot = -1;
   public int savedDirection;
   public int savedStage;

   /**
    * Set to 0 or 1 when "mn2_l1" or "mn2_l2" is saved; the summary save that follows uses it to
    * pick the inventoryTable row.
    */
   private byte slotIndex = 0;

   private Assets() {
      resetProgress();
   }

   /**
    * Replaces the shared static arrays with 100 cleared entries each and resets savedStage;
    * stageIndex is left unchanged.
    */
   public final void resetProgress() {
      progress = new byte[100];
      unlocked = new boolean[100];
      this.savedStage = 0;
   }

   public static Assets getInstance() {
      if (instance == null) instance = new Assets();

      return instance;
   }

   public final void ensureMenuScene() {
      if (this.menuScene == null) this.menuScene = this.loadScene(200);
   }

   public final void ensureGameScene() {
      if (this.gameScene == null) this.gameScene = this.loadScene(300);
   }

   /**
    * Records the stage, then loads the three frame images and the digit images, each only once.
    */
   public final void loadStage(final int stage) {
      this.stageIndex = stage;
      if (this.bannerImage == null) this.bannerImage = MathUtil.loadImage("/u/b");
      if (this.frameImage == null) this.frameImage = MathUtil.loadImage("/u/b1");
      if (this.overlayImage == null) this.overlayImage = MathUtil.loadImage("/u/jqs");
      loadNumberImages();
   }

   public final void loadWorld(final int worldId) {
      this.readWorld(worldId);
   }

   public static void refreshScene(final int sceneId) {
      ScriptPlayer.getInstance().loadScene(sceneId);
   }

   public static void loadNumberImages() {
      for(byte i=0;i<3;i++){
         if(Assets.numberImages[i]==null)
            Assets.numberImages[i]=MathUtil.loadImage("/u/n" + i);
      }
   }

   /**
    * World file layout: UTF map name, map id byte, tile layer byte, collision layer byte, unsigned
    * entry count, then per entry an id byte, two shorts, a flag count byte and that many flag
    * bytes.
    */
   private void readWorld(final int worldId) {
      try {
         DataInputStream worldIn = new DataInputStream(this.getClass().getResourceAsStream("/w/" + worldId + ".hy"));
         this.mapName = worldIn.readUTF();
         MapManager.getInstance().mapId = worldIn.readByte();
         // The byte becomes decimal text with a suffix, so 12 turns into "12m", the name of the
         // tile layer. The collision layer's name below likewise ends in "c".
         MapManager.getInstance().tileLayer = worldIn.readByte() + "m";
         MapManager.getInstance().collisionLayer = worldIn.readByte() + "c";
         // Runs after the id and both layer names are assigned and before the sprite records are
         // read.
         MapManager.getInstance().load();
         // Read unsigned, so a world holds at most 255 entries.
         int spriteCount = worldIn.readUnsignedByte();
         this.spriteIds = new byte[spriteCount];
         this.tileData = new short[spriteCount][2];
         this.spriteFlags = new byte[spriteCount][];

         for(int i = 0; i < spriteCount; ++i) {
            this.spriteIds[i] = worldIn.readByte();
            this.tileData[i][0] = worldIn.readShort();
            this.tileData[i][1] = worldIn.readShort();
            byte flagCount;
            if ((flagCount = worldIn.readByte()) != 0) {
               this.spriteFlags[i] = new byte[flagCount];

               for(int j = 0; j < flagCount; ++j) {
                  this.spriteFlags[i][j] = worldIn.readByte();
               }
            } else {
               // Entries without flags still get two bytes, so reading flag byte 1 stays in range;
               // a zero there matches none of the subclass tests in loadSprite.
               this.spriteFlags[i] = new byte[]{0, 0};
            }
         }

         worldIn.close();
      } catch (Exception ignored) {
      }

      // Entries are visited upward, so by the time reuseSprite scans lower indexes they have
      // already been built.
      this.spriteObjects = new Sprite[this.spriteIds.length];

      for(int i = 0; i < this.spriteFlags.length; ++i) {
         if (!this.reuseSprite(i)) {
            this.loadSprite(i);
         }
      }
   }

   /**
    * The id becomes its decimal text, so 200 reads /n/200.hy and the image /n/200.
    */
   public final Sprite2 loadScene(final int sceneId) {
      return this.loadScene("" + sceneId);
   }

   public final Sprite2 loadScene(final String sceneId) {
      DataInputStream in2;

      byte[][] fxLayout = null;
      byte[][] effectTiles = null;
      byte[][][] tilePatterns = null;

      try {
         in2 = new DataInputStream(this.getClass().getResourceAsStream("/n/" + sceneId + ".hy"));

         // Four bytes per part row; each byte is read unsigned and then cast, so a value such as
         // 200 is stored as the byte -56.
         fxLayout = new byte[in2.readUnsignedByte()][4];

         for (int n1 = 0; n1 < fxLayout.length; n1++) {
            fxLayout[n1][0] = (byte) in2.readUnsignedByte();
            fxLayout[n1][1] = (byte) in2.readUnsignedByte();
            fxLayout[n1][2] = (byte) in2.readUnsignedByte();
            fxLayout[n1][3] = (byte) in2.readUnsignedByte();
         }

         // Pattern count, then for each pattern a row count and four bytes per row.
         tilePatterns = new byte[in2.readUnsignedByte()][][];

         for(int i = 0; i < tilePatterns.length; ++i) {
            tilePatterns[i] = new byte[in2.readUnsignedByte()][4];
            for(int j = 0; j < tilePatterns[i].length; ++j) {
               for(int k = 0; k < 4; ++k) {
                  tilePatterns[i][j][k] = (byte) in2.readUnsignedByte();
               }
            }
         }

         effectTiles = new byte[in2.readUnsignedByte()][];

         // Run-length encoded: first half holds run lengths, second half the values
         for(int i = 0; i < effectTiles.length; ++i) {
            int n3;
            // Example: n3 = 4 with bytes 2, 3, 7, 9 gives run lengths 2 and 3, so k = 5 and the
            // tile expands to 7, 7, 9, 9, 9. With an odd n3 such as 5, only indexes 2 and 3 supply
            // values.
            byte[] arr = new byte[n3 = in2.readUnsignedByte()];
            int k = 0;
            for(int j = 0; j < n3; ++j) {
               arr[j] = (byte) in2.readUnsignedByte();
               if (j < n3 / 2) k += arr[j];
            }
            effectTiles[i] = new byte[k];
            k = 0;
            for(int j = 0; j < n3 / 2; ++j)
               for(int w = 0; w < arr[j]; ++w)
                  effectTiles[i][k++] = arr[n3 / 2 + j];
         }
         in2.close();
      } catch (Exception ignored) { }
      final Image scene = MathUtil.loadImage("/n/" + sceneId);
      return new Sprite2(scene, fxLayout, tilePatterns, effectTiles);
   }

   /**
    * Reads the same layout format as loadScene, but with signed byte reads, then builds the
    * subclass chosen by flag byte 1.
    */
   private void loadSprite(final int spriteIndex) {
      try {
         DataInputStream layout = new DataInputStream(this.getClass().getResourceAsStream("/n/" + this.spriteIds[spriteIndex] + ".hy"));

         byte[][] partLayout;
         partLayout = new byte[layout.readUnsignedByte()][4];

         for(int j = 0; j < partLayout.length; ++j) {
            for(int k = 0; k < 4; ++k) {
               partLayout[j][k] = layout.readByte();
            }
         }

         byte[][][] tilePatterns = new byte[layout.readUnsignedByte()][][];

         for(int i = 0; i < tilePatterns.length; ++i) {
            tilePatterns[i] = new byte[layout.readUnsignedByte()][4];
            for(int j = 0; j < tilePatterns[i].length; ++j) {
               for(int k = 0; k < 4; ++k) {
                  tilePatterns[i][j][k] = layout.readByte();
               }
            }
         }

         byte[][] effectTiles = new byte[layout.readUnsignedByte()][];

         // Run-length encoded: first half holds run lengths, second half the values
         for(int i = 0; i < effectTiles.length; ++i) {
            int n3;
            byte[] arr = new byte[n3 = layout.readUnsignedByte()];
            int k = 0;
            for(int j = 0; j < n3; ++j) {
               arr[j] = layout.readByte();
               if (j < n3 / 2) k += arr[j];
            }
            effectTiles[i] = new byte[k];
            k = 0;
            for(int j = 0; j < n3 / 2; ++j)
               for(int w = 0; w < arr[j]; ++w)
                  effectTiles[i][k++] = arr[n3 / 2 + j];
         }

         layout.close();
         final Image spriteImage = MathUtil.loadImage("/n/" + this.spriteIds[spriteIndex]);
         // The first bit that matches wins, tested in the order 128, 8, 16, 64, 32, 2; a flag byte
         // of 72 (64 + 8) gives a GuardSprite, because 8 is tested before 64.
         if ((this.spriteFlags[spriteIndex][1] & 128) != 0) {
            this.spriteObjects[spriteIndex] = new Unit(spriteImage, partLayout, tilePatterns, effectTiles);
         } else if ((this.spriteFlags[spriteIndex][1] & 8) != 0) {
            this.spriteObjects[spriteIndex] = new GuardSprite(spriteImage, partLayout, tilePatterns, effectTiles);
         } else if ((this.spriteFlags[spriteIndex][1] & 16) != 0) {
            this.spriteObjects[spriteIndex] = new ChaserSprite(spriteImage, partLayout, tilePatterns, effectTiles);
         } else if ((this.spriteFlags[spriteIndex][1] & 64) != 0) {
            this.spriteObjects[spriteIndex] = new Actor(spriteImage, partLayout, tilePatterns, effectTiles);
         } else if ((this.spriteFlags[spriteIndex][1] & 32) != 0) {
            this.spriteObjects[spriteIndex] = new TurretSprite(spriteImage, partLayout, tilePatterns, effectTiles);
         } else if ((this.spriteFlags[spriteIndex][1] & 2) != 0) {
            this.spriteObjects[spriteIndex] = new PlatformSprite(spriteImage, partLayout, tilePatterns, effectTiles);
         }

         // Binds the new object to its entry index, its position pair and its flags; any exception
         // leaves the entry as it stands.
         this.spriteObjects[spriteIndex].load(spriteIndex, this.tileData[spriteIndex], this.spriteFlags[spriteIndex]);
      } catch (Exception ignored) {
      }
   }

   /**
    * Searches backwards for an earlier loaded entry with the same id and the same flag byte 1, the
    * byte that picks the subclass in loadSprite, and builds this entry from it instead of reading
    * the resource again. Earlier entries are always handled first because readWorld walks the
    * indexes upward.
    */
   private boolean reuseSprite(final int spriteIndex) {
      for(int i = spriteIndex - 1; i >= 0; --i) {
         if (this.spriteIds[spriteIndex] == this.spriteIds[i] && this.spriteFlags[spriteIndex][1] == this.spriteFlags[i][1] && this.spriteObjects[i] != null) {
            this.spriteObjects[spriteIndex] = Sprite.create(this.spriteObjects[i]);
            // The copied sprite still gets this entry's own index, position pair and flags.
            this.spriteObjects[spriteIndex].load(spriteIndex, this.tileData[spriteIndex], this.spriteFlags[spriteIndex]);
            return true;
         }
      }
      // Index 0 always ends here, since it has no earlier entry to copy.
      return false;
   }

   /**
    * Drops every built sprite and the per-entry arrays, then resets ScriptPlayer; the
    * spriteObjects array itself is kept until the next readWorld.
    */
   public final void clearWorld() {
      if (this.spriteObjects != null) {
         for(int i = 0; i < this.spriteObjects.length; ++i) {
            if (this.spriteObjects[i] != null) {
               this.spriteObjects[i] = null;
            }
         }
      }

      this.spriteIds = null;
      this.tileData = null;
      this.spriteFlags = null;
      ScriptPlayer.getInstance().reset();
   }

   /**
    * Drops the tables read by loadMdStats; minMonsterLevel and maxMonsterLevel are kept.
    */
   public static void clearStats() {
      rawStatNames = null;
      statValues = null;
      statGrid = null;
      statGrid = null;
   }

   public final void loadMdStats() {
      // File chosen by the current stage, so stage 3 reads /d/md3.hy.
      final DataInputStream statsIn = new DataInputStream(this.getClass().getResourceAsStream("/d/md" + stageIndex + ".hy"));
      try {
         byte statCount;
         byte valueCount;
         byte gridRows;
         byte gridCols;

         // Layout: min and max monster level, name count and names, value count and count × values
         // shorts, then grid rows, grid columns and the grid shorts.
         minMonsterLevel = statsIn.readByte();
         maxMonsterLevel = statsIn.readByte();

         rawStatNames = new String[statCount = statsIn.readByte()];

         for(byte i = 0; i < statCount; i++)
            rawStatNames[i] = statsIn.readUTF();

         statValues = new short[statCount][valueCount = statsIn.readByte()];

         for(byte i = 0; i < statCount; i++)
            for(byte j = 0; j < valueCount; j++)
               statValues[i][j] = statsIn.readShort();

         statGrid = new short[gridRows = statsIn.readByte()][gridCols = statsIn.readByte()];

         for(byte i = 0; i < gridRows; i++)
            for(byte j = 0; j < gridCols; j++)
               statGrid[i][j] = statsIn.readShort();
         statsIn.close();
      } catch (IOException ignored) { }
   }

   /**
    * loadMsTables, loadBfTables and loadHeroTables each copy the scratch references right after
    * loading, because the next load replaces them.
    */
   private void loadMsTables() {
      this.loadSimpleTables("ms");
      statNames = this.loadedNames;
      levelStats = this.loadedValues;
   }

   private void loadBfTables() {
      this.loadSimpleTables("bf");
      bfNames = this.loadedNames;
      bfValues = this.loadedValues;
   }

   private void loadHeroTables() {
      this.loadSimpleTables("hero");
      heroNames = this.loadedNames;
      heroValues = this.loadedValues;
   }

   private void loadShop() {
      // Index 0 and index 1 are two groups stored one after the other in /d/shop.hy, each as an
      // entry count, then per entry a slot count and two bytes per slot.
      shopData = new byte[2][][][];

      final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d/shop.hy"));
      try {
         byte entryCount;
         byte slotCount;

         shopData[0] = new byte[entryCount = stream.readByte()][][];

         for(byte i = 0; i < entryCount; i++) {
            shopData[0][i] = new byte[slotCount = stream.readByte()][2];
            for(byte j = 0; j < slotCount; j++) {
               shopData[0][i][j][0] = (byte) stream.readByte();
               shopData[0][i][j][1] = (byte) stream.readByte();
            }
         }

         shopData[1] = new byte[entryCount = stream.readByte()][][];

         for(byte i = 0; i < entryCount; i++) {
            shopData[1][i] = new byte[slotCount = stream.readByte()][2];
            for(int j = 0; j < slotCount; j++) {
               shopData[1][i][j][0] = (byte) stream.readByte();
               shopData[1][i][j][1] = (byte) stream.readByte();
            }
         }

         stream.close();
      } catch (IOException ignored) { }
   }

   private void loadStageTables() {
      // Files h1s to h4s fill indexes 0 to 3 of the three stage arrays.
      stageNames = new String[4][];
      stageDescriptions = new String[4][];
      stageValues = new short[4][][];
      this.loadTables("h1s");
      stageNames[0] = this.loadedNames;
      stageDescriptions[0] = this.loadedDescriptions;
      stageValues[0] = this.loadedValues;
      this.loadTables("h2s");
      stageNames[1] = this.loadedNames;
      stageDescriptions[1] = this.loadedDescriptions;
      stageValues[1] = this.loadedValues;
      this.loadTables("h3s");
      stageNames[2] = this.loadedNames;
      stageDescriptions[2] = this.loadedDescriptions;
      stageValues[2] = this.loadedValues;
      this.loadTables("h4s");
      stageNames[3] = this.loadedNames;
      stageDescriptions[3] = this.loadedDescriptions;
      stageValues[3] = this.loadedValues;
   }

   /**
    * Per entry a name and a description are read in turn; then one field count applies to every
    * entry's row of shorts.
    */
   private void loadTables(final String fileName) {
      final DataInputStream tablesIn = new DataInputStream(this.getClass().getResourceAsStream("/d/" + fileName + ".hy"));
      try {
         byte entryCount;
         byte fieldCount;

         this.loadedNames = new String[entryCount = tablesIn.readByte()];

         this.loadedDescriptions = new String[entryCount];
         for(byte i = 0; i < entryCount; i++) {
            this.loadedNames[i] = tablesIn.readUTF();
            this.loadedDescriptions[i] = tablesIn.readUTF();
         }

         this.loadedValues = new short[entryCount][fieldCount = tablesIn.readByte()];

         for(byte i = 0; i < entryCount; i++)
            for(byte j = 0; j < fieldCount; j++)
               this.loadedValues[i][j] = tablesIn.readShort();
         tablesIn.close();
      } catch (IOException ignored) { }
   }

   /**
    * Same as loadTables, but with no descriptions.
    */
   private void loadSimpleTables(final String fileName) {
      final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/" + fileName + ".hy"));
      try {
         byte entryCount;
         byte fieldCount;

         this.loadedNames = new String[entryCount = in.readByte()];

         for(byte i = 0; i < entryCount; i++)
            this.loadedNames[i] = in.readUTF();

         this.loadedValues = new short[entryCount][fieldCount = in.readByte()];
         for(byte i = 0; i < entryCount; i++)
            for(byte j = 0; j < fieldCount; j++)
               this.loadedValues[i][j] = in.readShort();

         in.close();
      } catch (IOException ignored) { }
   }

   private void loadTexts() {
      final DataInputStream textFile = new DataInputStream(this.getClass().getResourceAsStream("/s/t.hy"));
      try {
         // Count read unsigned, so at most 255 texts.
         texts = new String[textFile.readUnsignedByte()];

         for(short i = 0; i < texts.length; ++i) {
            texts[i] = textFile.readUTF();
         }

         textFile.close();
      } catch (IOException ignored) {
      }
   }

   /**
    * Each group loads only while one of its fields is null, so calling this again costs nothing
    * once everything is present.
    */
   public final void ensureTables() {
      if (levelStats == null || statNames == null) {
         loadMsTables();
      }

      if (bfValues == null || bfNames == null) {
         loadBfTables();
      }

      if (heroValues == null || heroNames == null) {
         loadHeroTables();
      }

      if (stageValues == null || stageNames == null) {
         loadStageTables();
      }

      if (GameData.effectTable == null) {
         GameData.getInstance().loadData();
      }

      if (texts == null) {
         loadTexts();
      }

      if (shopData == null) {
         loadShop();
      }
   }

   /**
    * Stores PurchaseScene.purchaseCounts as record 1 of "mn2_s", adding it when the store is empty
    * and overwriting it otherwise.
    */
   public static boolean saveMain() {
      try {
         recordStore = RecordStore.openRecordStore("mn2_s", true);
         boolean newRecord = false;
         if (recordStore.getNumRecords() < 1) {
            newRecord = true;
         }

         if (newRecord) {
            recordStore.addRecord(PurchaseScene.purchaseCounts, 0, PurchaseScene.purchaseCounts.length);
         } else {
            recordStore.setRecord(1, PurchaseScene.purchaseCounts, 0, PurchaseScene.purchaseCounts.length);
         }

         recordStore.closeRecordStore();
         return true;
      } catch (Exception ignored) {
         return false;
      }
   }

   /**
    * Returns false when the store is empty or record 1 is empty; otherwise purchaseCounts is
    * replaced by the stored bytes.
    */
   public static boolean loadMain() {
      try {
         recordStore = RecordStore.openRecordStore("mn2_s", true);
         if (recordStore.getNumRecords() < 1) {
            return false;
         }

         if (recordStore.getRecordSize(1) == 0) {
            return false;
         }

         PurchaseScene.purchaseCounts = recordStore.getRecord(1);
         recordStore.closeRecordStore();
         System.gc();
         return true;
      } catch (Exception ignored) {
         return false;
      }
   }

   /**
    * "mn2_l1" and "mn2_l2" store a progress record and set slotIndex to 0 or 1; any other name
    * stores a summary built for the current slotIndex.
    */
   public final boolean saveGame(final String recordName) {
      try {
         recordStore = RecordStore.openRecordStore(recordName, true);
         boolean newRecord = false;
         if (recordStore.getNumRecords() < 1) {
            newRecord = true;
         }

         byte[] data;

         if (recordName.equals("mn2_l1")) {
            slotIndex = 0;
            data = buildProgressRecord();
         } else if (recordName.equals("mn2_l2")) {
            slotIndex = 1;
            data = buildProgressRecord();
         } else {
            data = buildShopRecord(slotIndex);
         }

         if (newRecord) {
            recordStore.addRecord(data, 0, data.length);
         } else {
            recordStore.setRecord(1, data, 0, data.length);
         }

         recordStore.closeRecordStore();
      } catch (Exception ignored) {
         return false;
      }

      // Every slot save also refreshes the slot summary record
      if (!recordName.equals("mn2_llv")) {
         // Example: saving "mn2_l2" sets slotIndex to 1, writes progress, then this call writes
         // summary row 1; here the name equals "mn2_llv", so the call does not repeat.
         boolean summarySaved = saveGame("mn2_llv");
         if (!summarySaved) {
            return false;
         }
      }

      return true;
   }

   /**
    * Stores one byte as record 1 of the named store.
    */
   public static boolean writeByteRecord(final String recordName, final byte value) {
      try {
         recordStore = RecordStore.openRecordStore(recordName, true);
         boolean newRecord = false;
         if (recordStore.getNumRecords() < 1) {
            newRecord = true;
         }

         final byte[] data = new byte[]{value};
         if (newRecord) {
            recordStore.addRecord(data, 0, data.length);
         } else {
            recordStore.setRecord(1, data, 0, data.length);
         }

         recordStore.closeRecordStore();
         return true;
      } catch (Exception ignored) {
         return false;
      }
   }

   /**
    * Returns -100 when the store is empty, the record is empty or any call fails, so a stored -100
    * reads the same as a missing value.
    */
   public static byte readByteRecord(final String recordName) {
      try {
         recordStore = RecordStore.openRecordStore(recordName, true);
         if (recordStore.getNumRecords() < 1) {
            recordStore.closeRecordStore();
            return -100;
         }

         if (recordStore.getRecordSize(1) == 0) {
            recordStore.closeRecordStore();
            return -100;
         }

         ByteArrayInputStream byteStream = null;
         byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
         DataInputStream dataIn;
         byte value = (dataIn = new DataInputStream(byteStream)).readByte();
         dataIn.close();
         byteStream.close();
         recordStore.closeRecordStore();
         return value;
      } catch (Exception ignored) {
         return -100;
      }
   }

   /**
    * "mn2_llv" is parsed as a summary and any other name as progress; both parsers swallow their
    * own read errors, so true only means that record 1 existed and was not empty.
    */
   public final boolean loadGame(final String recordName) {
      try {
         recordStore = RecordStore.openRecordStore(recordName, true);
         if (recordStore.getNumRecords() < 1) {
            recordStore.closeRecordStore();
            return false;
         }

         if (recordStore.getRecordSize(1) == 0) {
            recordStore.closeRecordStore();
            return false;
         }

         ByteArrayInputStream byteStream = null;
         byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
         DataInputStream dataIn = new DataInputStream(byteStream);
         if (recordName.equals("mn2_llv")) {
            readShopRecord(dataIn);
         } else {
            readProgress(dataIn);
         }

         recordStore.closeRecordStore();
         recordStore = null;
         System.gc();
         return true;
      } catch (Exception ignored) {
         return false;
      }
   }

   /**
    * Fills the slot's row from the current party, then writes the slot byte and both rows, 1 + 2 *
    * 7 = 15 bytes.
    */
   private static byte[] buildShopRecord(final int slot) {
      savedSlot = (byte) slot;

      inventoryTable[slot][0] = (byte) PartyManager.party.length;

      for(byte i = 0; i < PartyManager.party.length; ++i) {
         // Member i goes to indexes 2i + 1 and 2i + 2; with a party of two, indexes 5 and 6 keep
         // their earlier values.
         inventoryTable[slot][(i << 1) + 1] = PartyManager.party[i];
         inventoryTable[slot][(i << 1) + 2] = (byte) PartyManager.unitLevels[PartyManager.party[i]];
      }

      byte[] result = null;
      final ByteArrayOutputStream savedMap = new ByteArrayOutputStream();
      final DataOutputStream recordStream = new DataOutputStream(savedMap);
      try {
         byte i;

         recordStream.writeByte(slot);
         for(i = 0; i < inventoryTable.length; i++) {
            for(byte j = 0; j < inventoryTable[i].length; j++) {
               recordStream.writeByte(inventoryTable[i][j]);
            }
         }

         result = savedMap.toByteArray();
         recordStream.close();
         savedMap.close();
      } catch (IOException ignored) {
      }
      return result;
   }

   /**
    * Field order must match readProgress exactly: stage, progress, unlocked, party, position,
    * direction, gold, equipment, inventory, then the per-unit arrays.
    */
   private static byte[] buildProgressRecord() {
      byte[] result = null;
      final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      final DataOutputStream recordStream = new DataOutputStream(byteStream);
      try {
         byte itemRow;
         byte itemCol;
         byte currentUnit;

         recordStream.writeByte(stageIndex);

         for(int i = 0; i < progress.length; i++) {
            recordStream.writeByte(progress[i]);
         }

         for(int i = 0; i < unlocked.length; i++) {
            recordStream.writeBoolean(unlocked[i]);
         }

         recordStream.writeByte(PartyManager.party.length);

         for(byte i = 0; i < PartyManager.party.length; i++) {
            recordStream.writeByte(PartyManager.party[i]);
         }

         // Position and animation come from the entity at currentIndex.
         recordStream.writeShort(((Sprite) PartyManager.entities[PartyManager.currentIndex]).posX);
         recordStream.writeShort(((Sprite) PartyManager.entities[PartyManager.currentIndex]).posY);
         recordStream.writeByte(PartyManager.entities[PartyManager.currentIndex].animation);
         recordStream.writeInt(PartyManager.gold);

         // 3 units × 5 rows × 2 bytes = 30 equipment bytes.
         for(currentUnit = 0; currentUnit < 3; currentUnit++) {
            for(itemRow = 0; itemRow < 5; itemRow++) {
               for(itemCol = 0; itemCol < 2; itemCol++) {
                  recordStream.writeByte(PartyManager.equipmentSlots[currentUnit][itemRow][itemCol]);
               }
            }
         }

         // Two inventory groups, each stored as a short row count followed by three shorts per
         // row.
         for(itemCol = 0; itemCol < 2; itemCol++) {
            recordStream.writeShort(PartyManager.inventory[itemCol].length);

            for(itemRow = 0; itemRow < PartyManager.inventory[itemCol].length; itemRow++) {
               for(currentUnit = 0; currentUnit < 3; currentUnit++) {
                  recordStream.writeShort(PartyManager.inventory[itemCol][itemRow][currentUnit]);
               }
            }
         }

         // The next five loops write three values each, one per unit.
         for(byte i = 0; i < 3; i++) {
            recordStream.writeInt(PartyManager.counters[i]);
         }

         for(byte i = 0; i < 3; i++) {
            recordStream.writeByte(PartyManager.unitLevels[i]);
         }

         for(byte i = 0; i < 3; i++) {
            recordStream.writeShort(PartyManager.currentHp[i]);
         }

         for(byte j = 0; j < 3; j++) {
            recordStream.writeShort(PartyManager.currentMp[j]);
         }

         for(byte i = 0; i < 3; i++) {
            recordStream.writeShort(PartyManager.minStepRecord[i]);
         }

         result = byteStream.toByteArray();
         recordStream.close();
         byteStream.close();
      } catch (IOException ignored) {
      }

      return result;
   }


   /**
    * Mirror of buildShopRecord: the slot byte, then both rows of inventoryTable.
    */
   private static void readShopRecord(final DataInputStream inShop) {
      try {
         savedSlot = (byte) inShop.readByte();

         for(byte i = 0; i < inventoryTable.length; i++) {
            for(byte j = 0; j < inventoryTable[i].length; j++) {
               inventoryTable[i][j] = (byte) inShop.readByte();
            }
         }
      } catch (IOException ignored) {}
   }

   private void readProgress(final DataInputStream inProgress) {
      PartyManager.getInstance();

      try {
         // Sets both savedStage and the static stageIndex.
         this.savedStage = stageIndex = inProgress.readByte();
         byte currentUnit;
         byte itemRow;
         byte itemCol;

         for(byte i = 0; i < progress.length; i++) {
            progress[i] = (byte) inProgress.readByte();
         }

         for(byte i = 0; i < unlocked.length; i++) {
            unlocked[i] = inProgress.readBoolean();
         }

         byte partyCount;

         PartyManager.party = new byte[partyCount = (byte) inProgress.readByte()];

         for(byte i = 0; i < partyCount; i++)
            PartyManager.party[i] = (byte) inProgress.readByte();

         // The active index is set to the first stored member, while the saved position came from
         // the entity active when the record was written.
         PartyManager.currentIndex = PartyManager.party[0];
         this.savedX = inProgress.readShort();
         this.savedY = inProgress.readShort();
         this.savedDirection = inProgress.readByte();
         PartyManager.gold = inProgress.readInt();

         for(currentUnit = 0; currentUnit < 3; currentUnit++) {
            for(itemRow = 0; itemRow < 5; itemRow++) {
               for(itemCol = 0; itemCol < 2; itemCol++) {
                  PartyManager.equipmentSlots[currentUnit][itemRow][itemCol] = (byte) inProgress.readByte();
               }
            }
         }

         for(itemCol = 0; itemCol < 2; itemCol++) {
            // Each inventory group is rebuilt at the stored row count before its shorts are read.
            PartyManager.inventory[itemCol] = new short[inProgress.readShort()][3];

            for(itemRow = 0; itemRow < PartyManager.inventory[itemCol].length; itemRow++) {
               for(currentUnit = 0; currentUnit < 3; currentUnit++) {
                  PartyManager.inventory[itemCol][itemRow][currentUnit] = inProgress.readShort();
               }
            }
         }

         for(byte i = 0; i < 3; i++) {
            PartyManager.counters[i] = inProgress.readInt();
         }

         for(byte i = 0; i < 3; i++) {
            // Levels are saved as single bytes and widened back to short.
            PartyManager.unitLevels[i] = (short) inProgress.readByte();
         }

         for(byte i = 0; i < 3; i++) {
            PartyManager.currentHp[i] = inProgress.readShort();
         }

         for(byte i = 0; i < 3; i++) {
            PartyManager.currentMp[i] = inProgress.readShort();
         }

         for(byte i = 0; i < 3; i++) {
            PartyManager.minStepRecord[i] = inProgress.readShort();
         }

      } catch (IOException ignored) {}
   }
}
