/*
 * A motionless sprite of kind 8: update does nothing and onHit only advances the animation.
 * applyData zeroes the hit box, picks an alt and box layout by data[2] and copies data[3] into
 * extraFlag.
 */
import javax.microedition.lcdui.Image;

public final class GuardSprite extends Sprite {

   public GuardSprite(Image image, byte[][] frameData, byte[][][] animData, byte[][] clipData) {
      super(image, frameData, animData, clipData);
      super.frameDelay = 3;
   }

   public final void applyData(byte[] data) {
      super.hitTop = 0;
      super.hitLeft = 0;
      super.hitRight = 0;
      super.hitBottom = 0;
      // data[2] selects the collision box layout
      switch(data[2]) {
      case 0:
         super.altTop = 0;
         super.altLeft = 10000;
         super.altRight = -10000;
         super.altBottom = 0;
         super.boxTop = 0;
         super.boxLeft = -12;
         super.boxRight = 12;
         super.boxBottom = -24;
         break;
      case 1:
         super.altTop = 0;
         super.altLeft = -7;
         super.altRight = 7;
         super.altBottom = -7;
         super.boxTop = 0;
         super.boxLeft = -12;
         super.boxRight = 12;
         super.boxBottom = -24;
         break;
      case 2:
         super.altTop = 0;
         super.altLeft = -13;
         super.altRight = 13;
         super.altBottom = -15;
         super.boxTop = 0;
         super.boxLeft = -23;
         super.boxRight = 23;
         super.boxBottom = -70;
         break;
      default:
         super.altTop = 0;
         super.altLeft = 0;
         super.altRight = 0;
         super.altBottom = 0;
         super.boxTop = 0;
         super.boxLeft = -12;
         super.boxRight = 12;
         super.boxBottom = -24;
         break;
      case 4:
         super.altTop = 0;
         super.altLeft = -14;
         super.altRight = 14;
         super.altBottom = -30;
         super.boxTop = 0;
         super.boxLeft = -23;
         super.boxRight = 23;
         super.boxBottom = -72;
      }

      super.extraFlag = data[3];
      super.kind = 8;
   }

   public final void update() {
   }

   public final void onHit() {
      this.updateAnimation();
   }
}
