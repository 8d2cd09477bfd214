import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the current stage, in 16-pixel tiles. A layer file "/m/" + name + ".hy" holds
 * a short column count, a short row count, then one byte per tile row by row: a tile number in
 * the tile layer (a cell of the image "/m/" + mapId, 16 pixels square, left to right), non-zero
 * for a blocked tile in the collision layer.
 */
public final class MapManager {
   private static MapManager instance;
   public byte mapId;
   public String tileLayer;
   public String collisionLayer;
   /** Size of the map in pixels. */
   public int width;
   public int height;
   public byte[][] mapData;
   private byte[][] collisionData;
   private Image tileImage;
   private int scrollX;
   private int scrollY;

   private MapManager() {
   }

   public static MapManager getInstance() {
      if (instance == null) {
         instance = new MapManager();
      }

      return instance;
   }

   /** Reads the collision layer and the map size of the stage whose names readWorld has set. */
   public final void load() {
      this.collisionData = this.readLayer(this.collisionLayer);
      this.width = this.collisionData[0].length << 4;
      this.height = this.collisionData.length << 4;
   }

   /** Reads the tile layer and the tile image. */
   public final void loadMap() {
      this.mapData = this.readLayer(this.tileLayer);
      this.tileImage = MathUtil.loadImage("/m/" + this.mapId);
   }

   private byte[][] readLayer(String name) {
      byte[][] layer = null;
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/m/" + name + ".hy"));
         int columns = in.readShort();
         layer = new byte[in.readShort()][columns];
         for (int row = 0; row < layer.length; ++row) {
            in.readFully(layer[row]);
         }
         in.close();
      } catch (IOException ignored) {
      }
      return layer;
   }

   /** Drops the tiles of the previous stage, so the next field state loads this stage's. */
   public final void reset() {
      this.mapData = null;
      this.tileImage = null;
   }

   public final void setScrollPosition(int x, int y) {
      this.scrollX = x;
      this.scrollY = y;
   }

   /** Follows the camera. */
   public final void updateScroll(int x, int y) {
      this.setScrollPosition(x, y);
   }

   /** Draws the tiles seen from the scroll position, the screen's top left corner at (x, y). */
   public final void render(Graphics g, int x, int y) {
      int cells = this.tileImage.getWidth() >> 4;
      int lastRow = Math.min(this.mapData.length - 1, (this.scrollY + 319) >> 4);
      int lastColumn = Math.min(this.mapData[0].length - 1, (this.scrollX + 239) >> 4);
      for (int row = this.scrollY >> 4; row <= lastRow; ++row) {
         for (int column = this.scrollX >> 4; column <= lastColumn; ++column) {
            int tile = this.mapData[row][column] & 255;
            Painter.drawImageClipped(g, this.tileImage, (tile % cells) << 4, (tile / cells) << 4, 16, 16, 0, x + (column << 4) - this.scrollX, y + (row << 4) - this.scrollY);
         }
      }
   }

   /**
    * Whether the pixel rectangle from (left, top) to (right, bottom), edges included, meets a
    * blocked tile or lies partly outside the map.
    */
   public final boolean isBlocked(int left, int top, int right, int bottom) {
      if (left < 0 || top < 0 || right >= this.width || bottom >= this.height) {
         return true;
      }
      for (int row = top >> 4; row <= bottom >> 4; ++row) {
         for (int column = left >> 4; column <= right >> 4; ++column) {
            if (this.collisionData[row][column] != 0) {
               return true;
            }
         }
      }
      return false;
   }
}
