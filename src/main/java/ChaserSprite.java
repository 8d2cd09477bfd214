/*
 * An overworld enemy that patrols back and forth around the spot where its data was applied. It
 * chases the party leader, party[0], when the party is not flying and hitsAltBox reports contact,
 * and walks home if the leader gets more than 50 pixels away. Getting within 15 pixels starts a
 * battle through MainGameScreen.enterStage. The sprite then hides for stepLimit periods of 25
 * ticks and reappears at home with its patrol reset.
 */
import javax.microedition.lcdui.Image;

public final class ChaserSprite extends Sprite {

   /**
    * Number of 25-tick periods the sprite stays hidden after contact, compared with waitCount by
    * equality.
    */
   public byte stepLimit;
   public byte defaultVelX;
   public byte defaultVelY;
   public byte velX;
   public byte velY;
   public byte patrolRangeX;
   public byte patrolRangeY;
   public byte waitTicks;
   public byte waitCount;
   public byte moveCountX;
   public byte moveCountY;
   public byte state;
   /**
    * Pixels moved on each axis per chase tick; on an axis already level with the leader the else
    * branch still moves it by this amount.
    */
   public byte chaseSpeed = 2;
   public int homeX;
   public int homeY;


   public ChaserSprite(Image image, byte[][] frameData, byte[][][] animData, byte[][] clipData) {
      super(image, frameData, animData, clipData);
      super.kind = 16;
      super.frameDelay = 2;
   }

   /**
    * Records the current position as home, so the sprite must be placed before this runs;
    * data[2..3] are velocities, data[4..5] patrol lengths, data[6] the hidden period.
    */
   public final void applyData(byte[] data) {
      this.homeX = super.posX;
      this.homeY = super.posY;
      this.defaultVelX = this.velX = data[2];
      this.defaultVelY = this.velY = data[3];
      this.patrolRangeX = data[4];
      this.patrolRangeY = data[5];
      this.stepLimit = data[6];
      super.frameDelay = 3;
      super.hitTop = 8;
      super.hitLeft = -20;
      super.hitRight = 20;
      super.hitBottom = -32;
      super.altTop = 0;
      super.altLeft = -8;
      super.altRight = 8;
      super.altBottom = -16;
      super.boxTop = 0;
      super.boxLeft = -15;
      super.boxRight = 15;
      super.boxBottom = -30;
      super.kind = 16;
   }

   public final void update() {
      // 0 = patrol, 1 = chase leader, 2 = return home, 3 = hidden after contact
      switch(this.state) {
      case 0:
         // A range of 0 never reverses that axis. With patrolRangeX 10 the counter climbs to 10
         // over ten moves, and on the eleventh tick velX flips and counting restarts, so each leg
         // is ten moves.
         if(this.patrolRangeX != 0) {
            if(this.moveCountX >= this.patrolRangeX) {
               this.velX = (byte)-this.velX;
               this.moveCountX = 0;
            }

            ++this.moveCountX;
         }

         if(this.patrolRangeY != 0) {
            if(this.moveCountY >= this.patrolRangeY) {
               this.velY = (byte)-this.velY;
               this.moveCountY = 0;
            }

            ++this.moveCountY;
         }

         this.move(this.velX, this.velY);
         if(!PartyManager.flying && this.hitsAltBox(super.posX, super.posY, PartyManager.entities[PartyManager.party[0]])) {
            this.state = 1;
         }
         break;
      case 1:
         if(super.posX > ((Sprite)PartyManager.entities[PartyManager.party[0]]).posX) {
            super.posX -= this.chaseSpeed;
         } else {
            super.posX += this.chaseSpeed;
         }

         if(super.posY > ((Sprite)PartyManager.entities[PartyManager.party[0]]).posY) {
            super.posY -= this.chaseSpeed;
         } else {
            super.posY += this.chaseSpeed;
         }

         // 2500 and 225 are squared distances of 50 and 15 pixels, so no square root is needed;
         // between them the chase continues.
         if(MathUtil.square(super.posX - ((Sprite)PartyManager.entities[PartyManager.party[0]]).posX) + MathUtil.square(super.posY - ((Sprite)PartyManager.entities[PartyManager.party[0]]).posY) > 2500) {
            this.state = 2;
         } else if(MathUtil.square(super.posX - ((Sprite)PartyManager.entities[PartyManager.party[0]]).posX) + MathUtil.square(super.posY - ((Sprite)PartyManager.entities[PartyManager.party[0]]).posY) < 225) {
            // enterStage switches the main screen to battle, and the wait counters restart so
            // state 3 counts from zero.
            MainGameScreen.getInstance().enterStage();
            MainGameScreen.getInstance().showPopup = false;
            this.state = 3;
            this.setVisible(false);
            this.waitTicks = 0;
            this.waitCount = 0;
         }
         break;
      case 2:
         // Homing moves one pixel per axis per tick and snaps to home under a squared distance of
         // 100 (10 pixels), restoring the default patrol.
         if(super.posX > this.homeX) {
            --super.posX;
         } else {
            ++super.posX;
         }

         if(super.posY > this.homeY) {
            --super.posY;
         } else {
            ++super.posY;
         }

         if(MathUtil.square(super.posX - this.homeX) + MathUtil.square(super.posY - this.homeY) < 100) {
            super.posX = this.homeX;
            super.posY = this.homeY;
            this.state = 0;
            this.moveCountX = 0;
            this.moveCountY = 0;
            this.velX = this.defaultVelX;
            this.velY = this.defaultVelY;
         }

         // The leader can be re-engaged while the sprite is still walking home.
         if(!PartyManager.flying && this.hitsAltBox(super.posX, super.posY, PartyManager.entities[PartyManager.party[0]])) {
            this.state = 1;
         }
         break;
      case 3:
         // Example: stepLimit 4 keeps the sprite hidden for 4 × 25 = 100 ticks.
         ++this.waitTicks;
         if(this.waitTicks == 25) {
            this.waitTicks = 0;
            ++this.waitCount;
            if(this.waitCount == this.stepLimit) {
               this.state = 0;
               this.setPosition(this.homeX, this.homeY);
               this.moveCountX = 0;
               this.moveCountY = 0;
               this.velX = this.defaultVelX;
               this.velY = this.defaultVelY;
               this.setVisible(true);
            }
         }
      }

   }

   public final void onHit() {
      this.updateAnimation();
   }
}
