/*
 * A motionless sprite of kind 32 that only animates; applyData sets fixed hit, alt and box
 * extents, stores data[2] in extraFlag and sets a frame delay of 2.
 */
import javax.microedition.lcdui.Image;

public final class TurretSprite extends Sprite {

   public TurretSprite(Image image, byte[][] frameData, byte[][][] animData, byte[][] clipData) {
      super(image, frameData, animData, clipData);
      super.kind = 32;
   }

   public final void applyData(byte[] data) {
      super.extraFlag = data[2];
      super.hitTop = 4;
      super.hitLeft = -12;
      super.hitRight = 12;
      super.hitBottom = -12;
      super.altTop = 0;
      super.altLeft = -8;
      super.altRight = 8;
      super.altBottom = -8;
      super.boxTop = 8;
      super.boxLeft = -16;
      super.boxRight = 16;
      super.boxBottom = -16;
      super.kind = 32;
      super.frameDelay = 2;
   }

   public final void update() {
   }

   public final void onHit() {
      this.updateAnimation();
   }
}
