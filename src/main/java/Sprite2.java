import javax.microedition.lcdui.Image;

/**
 * A plain animated sprite (kind 0): effects, cursors and battle figures. It has no behaviour of
 * its own; onHit only advances the animation.
 */
public final class Sprite2 extends Sprite {

   public Sprite2(Image image, byte[][] frameData, byte[][][] animData, byte[][] clipData) {
      super(image, frameData, animData, clipData);
   }

   /** Reads "/n/" + name + ".hy" and the image "/n/" + name, as Assets.loadScene does. */
   public static Sprite2 load(String name) {
      return Assets.getInstance().loadScene(name);
   }

   public final void applyData(byte[] data) {
   }

   public final void update() {
   }

   public final void onHit() {
      this.updateAnimation();
   }
}
