import javax.microedition.lcdui.Image;

/**
 * A touch trigger (kind 2), such as a door. When the leader's hit box reaches its box, the label
 * in extraFlag is handed to ScriptPlayer.jumpToLabel.
 */
public final class PlatformSprite extends Sprite {

   public PlatformSprite(Image image, byte[][] frameData, byte[][][] animData, byte[][] clipData) {
      super(image, frameData, animData, clipData);
      super.kind = 2;
   }

   /** data[2] is the script label. The box covers the 16-pixel tile centred on the position. */
   public final void applyData(byte[] data) {
      super.extraFlag = data[2];
      super.boxTop = 8;
      super.boxLeft = -8;
      super.boxRight = 8;
      super.boxBottom = -8;
      super.kind = 2;
   }

   public final void update() {
   }

   public final void onHit() {
      this.updateAnimation();
   }
}
