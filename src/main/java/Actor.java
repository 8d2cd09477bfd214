import javax.microedition.lcdui.Image;

/**
 * A party member on the field (kind 64). extraFlag -1..-4 names the member, and applyData
 * registers the actor in PartyManager.entities at index -extraFlag - 1. The leader walks by step,
 * stops where collidesAt finds a wall or a solid sprite, and checkCollision finds the trigger
 * (event) and the chest or talker (unit) it touches.
 */
public final class Actor extends Sprite {
   /** The animation the followers replay, kept equal to animation. */
   public int direction;
   /** The frame the followers replay, kept equal to frameIndex. */
   public int moveCounter;
   /** 0 up, 1 down, 2 left, 3 right, taken from the variant of the last step. */
   public byte facing;
   public int stepSize = 4;
   public Sprite event;
   public Sprite unit;
   /** The trigger met on the last checkCollision. */
   private Sprite standingOn;

   public Actor(Image image, byte[][] frameData, byte[][][] animData, byte[][] clipData) {
      super(image, frameData, animData, clipData);
      super.kind = 64;
      super.frameDelay = 3;
   }

   public final void applyData(byte[] data) {
      super.extraFlag = data[2];
      PartyManager.entities[-super.extraFlag - 1] = this;
      super.boxTop = 4;
      super.boxLeft = -12;
      super.boxRight = 12;
      super.boxBottom = -32;
      super.kind = 64;
   }

   /** Moves stepSize pixels the way the variant points, unless that place collides. */
   public final void step() {
      this.facing = super.variant;
      int dx = 0;
      int dy = 0;
      switch (this.facing) {
         case 0:
            dy = -this.stepSize;
            break;
         case 1:
            dy = this.stepSize;
            break;
         case 2:
            dx = -this.stepSize;
            break;
         case 3:
            dx = this.stepSize;
      }
      if (!this.collidesAt(super.posX + dx, super.posY + dy)) {
         this.move(dx, dy);
      }
   }

   /** Whether the alt box at (x, y) meets a blocked tile or the map edge. */
   public final boolean isBlocked(int x, int y) {
      return MapManager.getInstance().isBlocked(x + super.altLeft, y + super.altBottom, x + super.altRight, y + super.altTop);
   }

   /** Whether the actor at (x, y) meets a blocked tile or the alt box of a shown solid sprite. */
   public final boolean collidesAt(int x, int y) {
      if (this.isBlocked(x, y)) {
         return true;
      }
      Sprite[] world = Assets.getInstance().spriteObjects;
      for (int i = 0; i < world.length; ++i) {
         if (world[i] != null && world[i] != this && !world[i].hidden && world[i].collidable && this.hitsAltBox(x, y, world[i])) {
            return true;
         }
      }
      return false;
   }

   /**
    * Sets unit to a chest (paused) or talker (dynamic) whose box the hit box at (x, y) meets, and
    * event to a trigger it meets, each null when there is none, and returns whether either was
    * found. A trigger counts only when it is stepped on, not again while the actor stays on it,
    * so a script that leaves the party standing there (a cancelled world map, a refused
    * purchase) does not start over.
    */
   public final boolean checkCollision(int x, int y) {
      Sprite trigger = null;
      this.unit = null;
      Sprite[] world = Assets.getInstance().spriteObjects;
      for (int i = 0; i < world.length; ++i) {
         if (world[i] == null || world[i] == this || world[i].hidden || !this.hitsBox(x, y, world[i])) {
            continue;
         }
         if (world[i].kind == 2) {
            trigger = world[i];
         } else if (world[i].paused || world[i].dynamic) {
            this.unit = world[i];
         }
      }
      this.event = trigger == this.standingOn ? null : trigger;
      this.standingOn = trigger;
      return this.event != null || this.unit != null;
   }

   public final void update() {
   }

   public final void onHit() {
      this.updateAnimation();
      this.direction = super.animation;
      this.moveCounter = super.frameIndex;
   }
}
