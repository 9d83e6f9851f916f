/*
 * Models one map actor: a unit when isUnit is set, a base when it is not and id is 0 or 1, and a
 * strip building when id is above 1. moveTo is the per-step driver. It marks dirty tile regions,
 * turns table and stat values into a nextState, loads sprites and geometry the first time the
 * actor reads as loaded, plays the dying animation, and ends by applying nextState through
 * setState, which picks the row that updateFrame shows. The paint methods only draw, so moveTo
 * must have loaded the sprites first. Static playerSide, hideAll and resourcePath are shared by
 * every instance.
 */
package actor;

import app.hud.BasePanel;
import app.hud.HudPanel;
import app.menu.SpriteCache;
import app.menu.Strings;
import app.menu.World;
import logic.SlotIndex;
import core.GameCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * posX and posY are map pixels. The bound, attack and body offsets are tile counts added to the
 * position shifted right by 4, which is the position divided by 16.
 */
public final class Actor {
   /**
    * Built only for bases. paintFx mode 2 stamps it at several offsets and then steps its frame
    * once.
    */
   private volatile Sprite auraSprite;
   /**
    * Facing from 0 to 7 as chosen by updateDirection. It is the last index into frameSeqs.
    */
   private short direction;
   public boolean selected;
   public boolean hovered;
   public volatile boolean active;
   public boolean isUnit;
   public boolean overlayMode;
   /**
    * State codes 1, 2, 4, 8, 64 and 96. setState maps each to an animation row in animState.
    */
   public volatile int state;
   /**
    * Written during moveTo and applied by setState at the end of the same call, so the last
    * assignment within a step wins.
    */
   public volatile int nextState;
   /**
    * Row index 0 to 3 into frameSeqs. Rows 2 and 3 also make paint draw attackSprite instead of
    * bodySprite.
    */
   private volatile byte animState;
   /**
    * Aim point in map pixels. It starts at -1 and is refreshed by refreshTarget or copied from a
    * prop's map position.
    */
   private int targetX;
   public short id;
   private int halfHeight;
   public int halfWidth;
   /**
    * Set by updateHealthBar from the health quarter. barFill is the filled width in pixels.
    */
   private int barColor;
   private int barFill;
   /**
    * Health seen at the last change, clamped at 0. moveTo rebuilds the bar only when getHealth
    * differs from it.
    */
   private int lastHealth;

   public boolean playerOwned;
   public long timestamp;
   /**
    * Set true when loading finishes and false when the dying animation completes.
    */
   public boolean exiting;
   /**
    * Accumulators fed with GameCanvas.frameTime. animTick drives the attack row, frameCounter the
    * pause after an attack cycle, and animTimer the other rows.
    */
   private int animTick;
   private int frameCounter;
   private int animTimer;

   /**
    * Shadow kind 0, 1 or 2. It picks the shadow image, shadow sizes and bar placement in the load
    * branch.
    */
   private int sizeIndex;
   /**
    * When true, base health bars are not drawn, whatever the row or hover state.
    */
   public static boolean hideAll;
   /**
    * Current overlay frame. paint wraps it at the overlay sequence length.
    */
   private int overlayFrame;

   public int width;
   public int height;
   public int posX;
   public int posY;

   /**
    * Tile offsets used only for bases. updateHealthBar dirties this region when a base's bar fill
    * changes.
    */
   public int attackLeft;
   public int attackTop;
   public int attackRight;
   public int attackBottom;

   /**
    * Pixel offsets from the position, shared by overlaySprite and backSprite.
    */
   public int overlayX;
   public int overlayY;

   public static String resourcePath;
   
   /**
    * For bases: while true the body is drawn from frame 4 and from part 4 on, and paintFx mode 1
    * keeps returning true.
    */
   public volatile boolean charging;

   /**
    * Five images filled only for bases. paintFx mode 3 draws them in order, one per offset pair.
    */
   private volatile Image damageImages[];

   /**
    * Units show rows 0 and 1 here, and bases draw it once per body part. The load branch gives
    * strips no body sprite.
    */
   public volatile Layout bodySprite;
   public Sprite flareSprite;

   /**
    * For units it is built from the same image as bodySprite and shows rows 2 and 3. For bases it
    * holds the firing frames.
    */
   public volatile Layout attackSprite;
   /**
    * 20 by 20 effect. paintAttack draws it at the target, and updateAnimation plays it during the
    * pause after an attack cycle.
    */
   private volatile Layout fxSprite;
   public volatile Sprite overlaySprite;
   public volatile Sprite backSprite;

   /**
    * Shadow drawn under units. shadowOffsetX and shadowOffsetY place this image, while shadowX and
    * shadowY place the selection ellipse.
    */
   private Image shadowImage;
   private int shadowX;
   private int shadowY;

   /**
    * Read from unitInfo and then zeroed by the load branch, except spriteOffsetY for size kind 2.
    * Only that kind draws its sprite with a vertical offset.
    */
   private int spriteOffsetY;
   private int spriteOffsetX;

   private int shadowWidth;
   private int shadowHeight;

   /**
    * An index into World.units when SlotIndex.isUnitSlot accepts it; otherwise its low byte
    * indexes World.props. -1 means no target.
    */
   public volatile short targetId;

   private boolean stale;
   private int targetY;
   private int shadowOffsetY;
   private int shadowOffsetX;
   /**
    * True while the fx sprite plays between attack cycles. paintAttack draws the effect only then.
    */
   private boolean auxAnimating;

   private int auxTick;
   /**
    * Width used to centre the shadow image. shadowWidth and shadowHeight size the selection
    * ellipse instead.
    */
   private int shadowBaseWidth;
   /**
    * Read from layerOffsets. Only value 1 lets the idle animation dirty its region.
    */
   private int layerMode;
   /**
    * barBaseY is a copy of barOffsetY. paintHealthBar measures from posX and posY with barBaseY,
    * and paint measures a unit bar from the sprite's left-top with barOffsetY.
    */
   private int barBaseY;
   private int barOffsetY;
   private int barFullWidth;
   private int barOffsetX;
   private int barHeight;
   /**
    * Stored and returned only; nothing else in this class reads it.
    */
   private Actor owner;
   public int bodyLeft;
   public int bodyTop;
   public int bodyBottom;
   /**
    * Position before the last moveTo call.
    */
   private int prevY;
   private int prevX;

   /**
    * Read from layerOffsets for units. When set, the fx sprite runs during the pause after each
    * attack cycle.
    */
   public volatile boolean hasAux;
   /**
    * Tile offsets of the drawn area. Most dirty regions use them, and the base clip test uses them
    * shifted left by 4.
    */
   public int boundBottom;
   public int boundTop;
   public int boundLeft;
   public int boundRight;

   /**
    * Starts at -10, so the first hasStatusChanged call reports a change unless stat 2 is -10.
    */
   private short lastStatus;

   private static int playerSide;

   public int bodyRight;

   /**
    * Cached stat 4 for strips. The -10 start makes the first step dirty the body region unless the
    * stat is -10.
    */
   private short lastSlotState;

   /**
    * Set on a target once paintAttack has drawn an effect on it. While it stays set, other
    * attackers skip their effect on that target.
    */
   public boolean labelDrawn;

   private int lastFill;

   private boolean lastActive;

   public boolean unusedFlag;

   /**
    * False while the attack sprite waits out the pause after a finished cycle.
    */
   private boolean animating;

   /**
    * barFill at the last dirty mark during the attack row, so a bar change alone also dirties the
    * region.
    */
   private int lastRegion;

   /**
    * Keeps the target region from being dirtied more than once after the fx finishes.
    */
   private boolean auxDone;

   private boolean lastCovered;

   /**
    * Whether the base bar was drawn in this paint. lastCovered holds the previous paint, so the
    * area is dirtied once when the bar disappears.
    */
   private boolean covered;

   private int levelOffset;

   /**
    * Leaves id 0 and isUnit false, so until they are changed the actor reads as base 0. posX and
    * posY keep the default 0.
    */
   public Actor() {
      this.exiting = false;
      this.targetX = -1;
      this.targetY = -1;
      this.targetId = -1;
      this.playerOwned = false;
      this.barColor = BasePanel.healthColors[3];
      this.barFill = 0;
      this.hasAux = false;
      this.unusedFlag = false;
      this.overlayMode = false;
      this.animTick = 0;
      this.frameCounter = 0;
      this.animTimer = 0;
      this.animating = true;
      this.auxTick = 0;
      this.auxAnimating = false;
      this.lastRegion = 0;
      this.auxDone = false;
      this.lastFill = -5;
      this.lastCovered = false;
      this.covered = false;
      this.overlayFrame = 0;
      // -2 maps id 2 and up to strip indexes from 0.
      this.levelOffset = -2;
      this.lastStatus = -10;
      this.lastSlotState = -10;
      this.labelDrawn = false;
      this.boundLeft = 1;
      this.boundRight = 1;
      this.boundBottom = 1;
      this.boundTop = 2;
      this.layerMode = 0;
      this.attackLeft = 1;
      this.attackRight = 1;
      this.attackBottom = 1;
      this.attackTop = 2;
      this.bodyLeft = 1;
      this.bodyRight = 1;
      this.bodyBottom = 1;
      this.bodyTop = 2;
      this.state = 0;
      this.nextState = 0;
      this.animState = 0;
   }

   /**
    * Sets the same defaults as the no-argument constructor, then the id and the kind. Sprites stay
    * unset until moveTo loads them.
    */
   public Actor(short id, boolean isUnit) {
      this.exiting = false;
      this.targetX = -1;
      this.targetY = -1;
      this.targetId = -1;
      this.playerOwned = false;
      this.barColor = BasePanel.healthColors[3];
      this.barFill = 0;
      this.hasAux = false;
      this.unusedFlag = false;
      this.overlayMode = false;
      this.animTick = 0;
      this.frameCounter = 0;
      this.animTimer = 0;
      this.animating = true;
      this.auxTick = 0;
      this.auxAnimating = false;
      this.lastRegion = 0;
      this.auxDone = false;
      this.lastFill = -5;
      this.lastCovered = false;
      this.covered = false;
      this.overlayFrame = 0;
      this.levelOffset = -2;
      this.lastStatus = -10;
      this.lastSlotState = -10;
      this.labelDrawn = false;
      this.boundLeft = 1;
      this.boundRight = 1;
      this.boundBottom = 1;
      this.boundTop = 2;
      this.layerMode = 0;
      this.attackLeft = 1;
      this.attackRight = 1;
      this.attackBottom = 1;
      this.attackTop = 2;
      this.bodyLeft = 1;
      this.bodyRight = 1;
      this.bodyBottom = 1;
      this.bodyTop = 2;
      this.state = 0;
      this.nextState = 0;
      this.animState = 0;
      this.posY = 0;
      this.posX = 0;
      this.isUnit = isUnit;
      this.id = id;
   }

   /**
    * Only an active actor can be selected, and the HUD panel is told about it when it exists.
    * moveTo's load branch and the end of the dying row clear selected again.
    */
   public final void select() {
      if (this.active) {
         this.selected = true;
         if (HudPanel.instance() != null) {
            HudPanel.instance().select(this);
         }
      }
   }

   private void updateFrame() {
      // Rows 2 and 3 play on attackSprite and the rest on bodySprite. Both must already be built
      // by the load branch of moveTo. A dying unit (row 3) still gets frame updates after it
      // turns inactive.
      if (this.isUnit && (this.active || this.animState == 3)) {
         // Kind index from getSpriteIndex. frameSeqs is indexed by kind, then row, then facing.
         short ord = this.getSpriteIndex();
         if (this.animState != 2 && this.animState != 3) {
            this.bodySprite.setFrameSequence(ResourceKeys.frameSeqs[ord][this.animState][this.direction]);
         } else {
            this.attackSprite.setFrameSequence(ResourceKeys.frameSeqs[ord][this.animState][this.direction]);
         }
      }

   }

   /**
    * Does nothing when state already equals the argument, so the same nextState on every step
    * resets nothing. A code without a case still becomes the state but keeps the current row.
    */
   private void setState(int state) {
      if (this.state != state) {
         switch (state) {
            case 1:
               // State 1 follows a finished death. The actor turns inactive, and a unit's sprites
               // and position go to the origin.
               this.active = false;
               if (this.isUnit) {
                  this.bodySprite.setPosition(0, 0);
                  this.attackSprite.setPosition(0, 0);
                  this.posY = 0;
                  this.posX = 0;
               }
               this.animState = 0;
               break;
            case 2:
               // Leaving state 8 clears this unit's table row and puts the attack sprite back at
               // the actor's position.
               if (this.state == 8 && this.isUnit) {
                  ActorTable.reset(this.id);
               }
               if (this.state == 8) {
                  this.attackSprite.setPosition(this.posX, this.posY);
               }
               this.targetId = -1;
               this.animState = 0;
               break;
            case 4:
               this.animState = 1;
               break;
            case 8:
               // Before attacking, the body sprite is placed at the current position.
               this.bodySprite.setPosition(this.posX, this.posY);
               this.animState = 2;
               break;
            case 64:
               this.animState = 3;
               break;
            case 96:
               this.animState = 1;
               break;
            default:
               break;
         }

         this.state = state;
         // With levelOffset at -2 this is true for units and for id 0 and 1.
         if (this.isUnit || !this.isUnit && this.id < -this.levelOffset) {
            this.updateFrame();
         }
      }

   }

   /**
    * The mask 96 covers bits 32 and 64, so states 2, 4, 64 and 96 all test true here; 1 and 8 do
    * not.
    */
   public final boolean isMoving() {
      return (this.state & 2) != 0 || (this.state & 96) != 0 || (this.state & 4) != 0;
   }

   /**
    * x and y are the new map position, and collision tells whether the step is blocked; both are
    * used only while the actor is active. The outer branches are the active step, the first load
    * while inactive, and the dying row after the actor stopped reading as loaded.
    */
   public final void moveTo(int x, int y, boolean collision) {
      this.prevX = this.posX;
      this.prevY = this.posY;
      // For strips, a change in stat 4 dirties the body region at the old position. The value is
      // cached so that only a further change reacts.
      if (!this.isUnit && this.id > 1 && this.lastSlotState != UnitStats.stat(this.id, 4)) {

         this.lastSlotState = UnitStats.stat(this.id, 4);
         TrainingConfig.get().dirtyRegion((this.posX >> 4) + this.bodyLeft, (this.posY >> 4) + this.bodyTop,
                 (this.posX >> 4) + this.bodyRight, (this.posY >> 4) + this.bodyBottom);

      }

      // For bases with a slot for id + 1, clipRegion gets pixel coordinates plus the player's
      // side. The tile region is dirtied only when it returns true and the base is on screen.
      if (!this.isUnit && this.id <= 1 && SlotIndex.hasSlot(this.id + 1)) {
         boolean clipped = TrainingConfig.get().clipRegion(this.posX + (this.boundLeft << 4),
                 this.posY + (this.boundTop << 4), this.posX + (this.boundRight << 4),
                 this.posY + (this.boundBottom << 4), BattleState.getPlayerSide());
         boolean onScreen = this.isOnScreen();
         if (onScreen && clipped) {
            TrainingConfig.get().dirtyRegion((this.posX >> 4) + this.boundLeft, (this.posY >> 4) + this.boundTop,
                    (this.posX >> 4) + this.boundRight, (this.posY >> 4) + this.boundBottom);
         }
      }

      // Active branch: take the new position, then pick nextState from the current state and
      // collision.
      if (this.active) {
         this.posX = x;
         this.posY = y;
         // While engaged (state 8), a collision switches to 4. Otherwise the engagement drops to 2
         // in three cases: the linked table entry is -1, a unit target fails isValid, or a prop
         // target's low byte is not active. The facing follows the target only when its x changed.
         if (this.state == 8) {
            if (collision) {
               this.nextState = 4;
            } else if (this.targetId != -1) {
               if (ActorTable.get(this.id, 16777225) == -1) {
                  this.nextState = 2;
               } else {
                  if (SlotIndex.isUnitSlot(this.targetId)) {
                     if (!ActorTable.isValid(this.targetId)) {
                        this.nextState = 2;
                     }
                  } else if (!UnitStats.isActive((short) (this.targetId & 255))) {
                     this.nextState = 2;
                  }

                  if (this.refreshTarget()) {
                     this.updateDirection(this.posX, this.posY, this.targetX, this.targetY);
                  }
               }
            } else {
               this.nextState = 2;
            }
         } else if (this.state == 96) {
            if (!collision) {
               this.nextState = 2;
            }
         } else if (this.state == 4) {
            if (!collision) {
               this.nextState = 2;
            } else if (this.animState != 1) {
               this.animState = 1;
            }
         } else if (collision) {
            this.nextState = 4;
         } else {
            if (this.animState != 0) {
               this.animState = 0;
            }

            // targetId must be a valid World.units index before elementAt is called.
            if (this.targetId > -1 && this.targetId < World.units.size() && this.state != 8) {
               Actor unit = (Actor) World.units.elementAt(this.targetId);
               if (SlotIndex.isUnitSlot(this.targetId) & ((unit.state & 2) != 0 || (unit.state & 8) != 0 || unit.hasEquipment())) {
                  this.engage(this.targetId);
               }
            }
         }

         // Units follow their linked table entry. A valid unit link becomes the target, and an
         // actor already engaged on a different target re-engages first.
         if (this.isUnit) {
            short linked = ActorTable.get(this.id, 16777225);
            if (linked != -1) {
               if (SlotIndex.isUnitSlot(linked)) {
                  if (ActorTable.isValid(linked)) {
                     if ((this.state & 8) != 0 && this.targetId != -1 && this.targetId != ActorTable.get(this.id, 16777225)) {
                        this.engage(linked);
                     }

                     this.targetId = linked;
                  }
               } else {
                  // A prop link uses its low byte as the prop index, and only props 0 and 1 that
                  // read as loaded are accepted. Without a collision the unit aims at the prop's
                  // map position and engages; with one it drops the target and goes to state 4.
                  short propIndex = (short) (linked & 255);
                  if (this.active && ((Actor) World.props.elementAt(propIndex)).isLoaded() && propIndex > -1 && propIndex < 2) {
                     if (!collision) {
                        this.targetId = linked;
                        this.targetX = ((Actor) World.props.elementAt(propIndex)).getMapX();
                        this.targetY = ((Actor) World.props.elementAt(propIndex)).getMapY();
                        this.updateDirection(this.posX, this.posY, this.targetX, this.targetY);
                        this.nextState = 8;
                     } else {
                        this.targetId = -1;
                        this.nextState = 4;
                     }
                  }
               }
            }
         } else {
            // Non-units take nextState from stat 2: 1 engages, 5 starts dying, and any other value
            // returns to 2 unless the actor is already engaged.
            if (this.getStatus(this.id) == 1) {
               this.nextState = 8;
            } else if (this.getStatus(this.id) == 5) {
               this.nextState = 64;
            } else if (this.getStatus(this.id) != 1 && (this.state & 8) == 0) {
               this.nextState = 2;
            }

            if (this.id > 1) {
               // playerOwned is true exactly when stat 0 matches the player's side recorded at the
               // last load.
               if (UnitStats.stat(this.id, 0) == playerSide) {
                  if (!this.playerOwned) {
                     this.playerOwned = true;
                  }
               } else if (this.playerOwned) {
                  this.playerOwned = false;
               }
            }
         }

         // active is re-read every step. When it turns false, nextState is forced to 64 below, so
         // the next call takes the dying branch.
         this.active = this.isLoaded();
         if (this.lastActive != this.active) {
            this.lastActive = this.active;
         }

         // A negative health reading is stored as 0, and the bar is rebuilt once per change only.
         if ((this.isUnit || this.id < 2) && this.getHealth() != this.lastHealth) {
            this.lastHealth = this.getHealth();
            if (this.lastHealth < 0) {
               this.lastHealth = 0;
            }
            this.updateHealthBar();
         }

         if (!this.active) {
            this.nextState = 64;
         }

         // updateAnimation runs before this step's nextState is applied by setState, so it sees
         // the row left by earlier steps and by the direct changes above.
         if (this.isUnit) {
            this.updateAnimation();
         }
      } else if (this.state != 64 && this.animState != 3) {
         this.active = this.isLoaded();
         if (this.active) {
            // A kind index of -1, from a stored 0, skips the size lookups and keeps the earlier
            // width and height.
            short spriteIndex = this.getSpriteIndex();
            if (spriteIndex != -1) {
               if (this.isUnit) {
                  // unitInfo holds six entries per kind: the value put into the sprite key, width,
                  // height, x offset, y offset and size kind.
                  this.width = ResourceKeys.unitInfo[spriteIndex * 6 + 1];
                  this.height = ResourceKeys.unitInfo[spriteIndex * 6 + 2];
                  this.spriteOffsetX = ResourceKeys.unitInfo[spriteIndex * 6 + 3];
                  this.spriteOffsetY = ResourceKeys.unitInfo[spriteIndex * 6 + 4];
                  this.sizeIndex = ResourceKeys.unitInfo[spriteIndex * 6 + 5];
               } else if (this.playerOwned) {
                  // Bases and strips take width and height from raw stats of a unit code: the
                  // own-side code when playerOwned is set, the other code otherwise.
                  this.width = UnitStats.rawStat(BattleState.unitCode(this.id + 1), 1);
                  this.height = UnitStats.rawStat(BattleState.unitCode(this.id + 1), 2);
               } else {
                  this.width = UnitStats.rawStat(BattleState.altUnitCode(this.id + 1), 1);
                  this.height = UnitStats.rawStat(BattleState.altUnitCode(this.id + 1), 2);
               }
            }

            this.halfHeight = this.height >> 1;
            this.halfWidth = this.width >> 1;
            // sizeIndex is only read from the table for units, so buildings keep the default
            // 0. An unknown kind keeps the earlier shadow values.
            switch (this.sizeIndex) {
               case 0:
                  this.shadowWidth = 16;
                  this.shadowHeight = 10;
                  this.shadowBaseWidth = 12;
                  this.shadowImage = ((SpriteCache) (GameCanvas.state)).get("shadow_s");
                  break;
               case 1:
                  this.shadowWidth = 36;
                  this.shadowHeight = 24;
                  this.shadowBaseWidth = 30;
                  this.shadowImage = ((SpriteCache) (GameCanvas.state)).get("shadow_m");
                  break;
               case 2:
                  this.shadowWidth = 28;
                  this.shadowHeight = 18;
                  this.shadowBaseWidth = 16;
                  this.shadowImage = ((SpriteCache) (GameCanvas.state)).get("shadow_f");
            }

            // For kinds 0 and 1 the offsets centre the shadow under the sprite. With kind 0, width
            // 32, height 30 and zero table offsets, shadowOffsetX = (12 - 32) >> 1 = -10. paint
            // then draws the 12-pixel shadow 10 pixels in from the left edge. shadowOffsetY = (30
            // / 6) << 2 = 20 puts it 20 pixels below the top.
            if (this.sizeIndex != 2) {
               this.shadowOffsetX = (this.shadowBaseWidth - this.width >> 1) - this.spriteOffsetX;

               this.shadowOffsetY = (this.height / 6 << 2) - this.spriteOffsetY;

               this.shadowX = (this.shadowWidth - this.width >> 1) - this.spriteOffsetX;

               this.shadowY = (this.height / 6 << 2) - this.spriteOffsetY;
               this.spriteOffsetY = 0;
            } else {
               this.shadowOffsetX = (this.shadowBaseWidth - this.width >> 1) - this.spriteOffsetX;

               this.shadowOffsetY = this.height - 10;
               this.shadowX = this.shadowWidth - this.width >> 1;
               if (this.getSpriteIndex() == 3) {
                  this.shadowY = this.spriteOffsetY + (this.height / 8 << 2);
               } else {
                  this.shadowY = this.spriteOffsetY + (this.height / 6 << 2);
               }
            }

            // The horizontal offset is cleared for every kind, so sprites draw flush with posX
            // minus halfWidth.
            this.spriteOffsetX = 0;
            // Bases (id below 2) get a full-width, 3-pixel bar with an outline.
            // Units get a half-width, 1-pixel bar.
            this.barFullWidth = !this.isUnit && this.id < 2 ? this.width : this.halfWidth;
            this.barHeight = !this.isUnit && this.id < 2 ? 3 : 1;
            // The unit bar is half the sprite width and starts a quarter width in from the left
            // edge, so it is centred. For example, width 32 gives a 16-pixel bar starting 8 pixels
            // in. The other bar is centred on posX.
            this.barOffsetX = this.isUnit ? this.barFullWidth >> 1 : -(this.barFullWidth >> 1);
            // The unit bar sits 6 pixels above the sprite top, or at it for size kind 2. The
            // other bar sits 1.5 heights above posY, so height 20 puts it 30 pixels up.
            this.barOffsetY = this.spriteOffsetY - (this.isUnit ? (this.sizeIndex == 2 ? 0 : 6) : this.height + (this.height >> 1));

            this.barBaseY = this.barOffsetY;
            // The player's side is stored in the shared static playerSide, which the per-step
            // playerOwned check of every actor compares against.
            playerSide = BattleState.getPlayerSide();
            this.playerOwned = playerSide == this.getSpriteVariant(this.id);
            // variant is stat 0 for non-units or the table's variant field for units. Sprite keys
            // end with unitCode and variant.
            short variant = this.getSpriteVariant(this.id);
            int unitCode = BattleState.unitCode(variant);
            if (this.isUnit || !this.isUnit && this.id < -this.levelOffset) {
               if (this.isUnit) {
                  try {
                     // Units build two Layouts from the same image, so the body and attack rows
                     // keep separate frames and positions. A failure is printed and loading
                     // carries on.
                     String spriteName = "u" + ResourceKeys.unitInfo[this.getSpriteIndex() * 6] + variant;
                     this.bodySprite = new Layout(((SpriteCache) (GameCanvas.state)).get(resourcePath + spriteName),
                             this.width, this.height);
                     this.attackSprite = new Layout(((SpriteCache) (GameCanvas.state)).get(resourcePath + spriteName),
                             this.width, this.height);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               } else {
                  // Bases build the body, aura, five damage images, firing and flare sprites, all
                  // indexed by unitCode - 1, so unitCode must be at least 1 here.
                  this.bodySprite = new Layout(((SpriteCache) (GameCanvas.state)).get(resourcePath + ResourceKeys.bodyPrefix
                          + unitCode + variant), ResourceKeys.bodyW, ResourceKeys.bodyH);
                  this.bodySprite.setFrameSequence(ResourceKeys.bodyFrames[unitCode - 1]);
                  this.auraSprite = new Layout(((SpriteCache) (GameCanvas.state)).get(resourcePath + ResourceKeys.attackPrefix
                          + unitCode + variant), ResourceKeys.attackRect[unitCode - 1][0], ResourceKeys.attackRect[unitCode - 1][ResourceKeys.attackIndex]);
                  this.auraSprite.setFrameSequence(ResourceKeys.attackFrames[unitCode - 1]);
                  this.damageImages = new Image[5];

                  for (int i = 0; i < this.damageImages.length; i++) {
                     this.damageImages[i] = ((SpriteCache) (GameCanvas.state))
                             .get(resourcePath + "cc_damage" + i + unitCode + variant);
                  }

                  this.attackSprite = new Layout(((SpriteCache) (GameCanvas.state))
                          .get(resourcePath + "cc_firing" + unitCode + variant),
                          ResourceKeys.firingOffsets[unitCode - 1][0], ResourceKeys.firingOffsets[unitCode - 1][1]);
                  // The firing sequence has 19 entries, three of frame 0 then sixteen of frame 1.
                  // paintFx steps it once per call until the last entry.
                  this.attackSprite.setFrameSequence(new int[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
                  this.flareSprite = new Layout(((SpriteCache) (GameCanvas.state)).get(resourcePath + "cc_firing_flare" + unitCode),
                          ResourceKeys.flareOffsets[unitCode - 1][0], ResourceKeys.flareOffsets[unitCode - 1][1]);
                  this.flareSprite.setFrameSequence(ResourceKeys.flareFrames[unitCode - 1]);
                  this.attackSprite.setPosition(0, 0);
               }

               // Every loaded unit and base gets the effect sprite. Its 20 by 20 frame is why
               // paintAttack subtracts 10 to centre it.
               this.fxSprite = new Layout(((SpriteCache) (GameCanvas.state)).get(resourcePath + "fx" + unitCode), 20, 20);
               this.fxSprite.setFrameSequence(ResourceKeys.fxFrames[unitCode - 1]);
               this.updateFrame();
               this.updateHealthBar();
            }

            this.active = this.isLoaded();
            // After loading, the actor starts in state 2 with facing 4, and is marked stale until
            // setOrderX or setOrderY is called.
            TrainingConfig.get().setOccupied(this.id, false);
            this.exiting = true;
            this.nextState = 2;
            this.direction = 4;
            this.stale = true;
            // Unless the state was already 2, this runs case 2 of setState. That clears targetId,
            // sets row 0 and calls updateFrame for units and bases.
            this.setState(this.nextState);
            if (this.isUnit) {
               // eight entries per sprite kind
               int offset = ActorTable.get(this.id, 16777221) - 1 << 3;
               // Entries 0 to 3 are the bound tile offsets, 4 is the layer mode and 5 the aux
               // flag; entries 6 and 7 are not read here.
               this.boundLeft = ResourceKeys.layerOffsets[offset];
               this.boundRight = ResourceKeys.layerOffsets[offset + 1];
               this.boundTop = ResourceKeys.layerOffsets[offset + 2];
               this.boundBottom = ResourceKeys.layerOffsets[offset + 3];
               this.layerMode = ResourceKeys.layerOffsets[offset + 4];
               if (ResourceKeys.layerOffsets[offset + 5] == 1) {
                  this.hasAux = true;
               } else {
                  this.hasAux = false;
               }
            } else if (!this.isUnit && this.id < 2) {
               this.boundLeft = -2;
               this.boundRight = 1;
               this.boundTop = -4;
               this.boundBottom = -1;
               this.attackLeft = -2;
               this.attackRight = 2;
               this.attackTop = -5;
               this.attackBottom = -5;
            } else if (!this.isUnit && this.id >= 2) {
               this.boundLeft = 0;
               this.boundRight = 1;
               this.boundTop = -1;
               this.boundBottom = 0;
               this.bodyLeft = 0;
               this.bodyRight = 2;
               this.bodyBottom = -2;
               this.bodyTop = -2;
            }

            this.selected = false;
            // The position comes from the map only at load; after that the caller's moveTo
            // arguments drive it.
            this.posX = this.getMapX();
            this.posY = this.getMapY();
            TrainingConfig.get().refreshSlot(this.id);
         }
      } else {
         // Dying branch: force row 3 and let updateAnimation play it out and finally drop the
         // actor.
         if (this.animState != 3) {
            this.animState = 3;
         }

         this.updateAnimation();
      }

      // Applies the nextState this step chose, in every branch.
      this.setState(this.nextState);
   }

   /**
    * Draws one base effect at the screen position plus table offsets: mode 1 draws firing and
    * flare, mode 2 the aura, mode 3 the damage images, and other modes nothing. It returns false
    * only from mode 1 when charging is false; every other call returns true.
    */
   public final boolean paintFx(Graphics g, int graphicsMode, int viewX, int viewY) {
      boolean result = true;
      // index is unitCode - 1 for this actor's variant, the same row used when loading.
      int index = BattleState.unitCode(this.getSpriteVariant(this.id)) - 1;
      switch (graphicsMode) {
         case 1:
            this.attackSprite.setPosition(this.posX - viewX + ResourceKeys.firingOffsets[index][2],
                    this.posY - viewY + ResourceKeys.firingOffsets[index][3]);
            this.flareSprite.setPosition(this.posX - viewX + ResourceKeys.flareOffsets[index][2],
                    this.posY - viewY + ResourceKeys.flareOffsets[index][3]);
            this.attackSprite.paint(g);
            this.flareSprite.paint(g);
            // The firing sprite stops on its last frame rather than looping.
            if (this.attackSprite.getFrame() < this.attackSprite.getFrameSequenceLength() - 1) {
               this.attackSprite.nextFrame();
            }

            if (!this.charging) {
               result = false;
            }
            break;
         case 2:
            // An attackRect row holds the frame size in entry 0 and entry attackIndex, and x, y
            // offset pairs from entry 2. The loop draws attackPartCount copies; with a count of 2
            // it reads entries 2-3 and 4-5.
            for (int part = 0; part < ResourceKeys.attackPartCount << 1; part += 2) {
               this.auraSprite.setPosition(this.posX - viewX + ResourceKeys.attackRect[index][part + 2], this.posY - viewY
                       + ResourceKeys.attackRect[index][part + 3]);
               this.auraSprite.paint(g);
            }

            // The aura frame steps once per call, after all copies are drawn, so every copy shows
            // the same frame.
            this.auraSprite.nextFrame();
            break;
         case 3:
            int imageIndex = 0;

            // One image is drawn per offset pair, so a row may hold at most five pairs for the
            // five damage images.
            for (int offset = 0; offset < ResourceKeys.damageOffsets[index].length; offset += 2) {
               g.drawImage(this.damageImages[imageIndex], this.posX - viewX + ResourceKeys.damageOffsets[index][offset], this.posY - viewY
                       + ResourceKeys.damageOffsets[index][offset + 1], 0);
               ++imageIndex;
            }
            break;
         default:
            break;
      }

      return result;
   }

   /**
    * Ignored while inactive or for a negative target. Otherwise the aim and facing are refreshed
    * at once, and the switch to state 8 waits for setState at the end of moveTo.
    */
   private void engage(short target) {
      if (this.active && target >= 0) {
         this.targetId = target;
         this.refreshTarget();
         this.updateDirection(this.posX, this.posY, this.targetX, this.targetY);
         this.nextState = 8;
      }

   }

   public final int getTop() {
      // Units and bases (id 0 or 1) are anchored at bottom-centre: posY is the foot and posX the
      // middle. Others are anchored at top-left with a one-tile height and a two-tile width.
      return (this.isUnit || this.id <= 1) ? this.posY - this.height : this.posY - TrainingConfig.tileH;
   }

   public final int getLeft() {
      return (this.isUnit || this.id <= 1) ? this.posX - this.halfWidth : this.posX;
   }

   /**
    * Tests overlap with a rectangle at x, y of size w by h in map pixels, and touching edges
    * count. Units and bases span halfWidth each side of posX and height above posY. Strips span
    * two tiles right of posX and from one tile above posY to one tile below it.
    */
   public final boolean intersects(int x, int y, int w, int h) {
      boolean result = false;
      int bottom;
      if (this.isUnit || this.id <= 1) {
         bottom = this.posY;
      } else {
         bottom = this.posY + TrainingConfig.tileH;
      }

      if (bottom >= y && this.getTop() <= y + h) {
         int right;
         if (this.isUnit || this.id <= 1) {
            right = this.posX + this.halfWidth;
         } else {
            right = this.posX + (TrainingConfig.tileW << 1);
         }

         if (right >= x && this.getLeft() <= x + w) {
            result = true;
         }
      }

      return result;
   }

   public final Actor getOwner() {
      return this.owner;
   }

   public final void setOwner(Actor owner) {
      this.owner = owner;
   }

   /**
    * Steps the current row's animation with GameCanvas.frameTime, and does nothing while animTimer
    * is negative. Dirty regions are marked only when inView is false and the actor is on screen.
    */
   private void updateAnimation() {
      boolean inView = TrainingConfig.get().inView(this.posX, this.posY, BattleState.getPlayerSide());
      boolean onScreen = this.isOnScreen();

      this.animTimer += GameCanvas.frameTime;
      if (this.animTimer >= 0) {
         switch (this.animState) {
            case 1:
               // Walking row: advance takes the timer, and its return value becomes the new timer.
               this.animTimer = this.bodySprite.advance(this.animTimer);
               return;
            case 2:
               // Attack row: after the attack sprite finishes a cycle it pauses for table field 20
               // worth of frameTime while the fx plays. Then the counter resets and the fx is
               // rewound to frame 0.
               this.animating = true;
               this.animTick += GameCanvas.frameTime;
               if (this.attackSprite.finished()) {
                  this.frameCounter += GameCanvas.frameTime;

                  if (this.frameCounter < ActorTable.get(this.id, 20)) {
                     this.animating = false;
                     this.auxAnimating = true;
                  } else {
                     this.frameCounter = 0;
                     this.auxAnimating = false;
                     this.fxSprite.rewind();
                     this.fxSprite.setFrame(0);
                  }
               }

               if (this.animating) {
                  int previousTick = this.animTick;
                  this.animTick = this.attackSprite.advance(this.animTick);
                  if (!inView && onScreen && (previousTick != this.animTick || this.lastRegion != this.barFill)) {
                     this.lastRegion = this.barFill;
                     TrainingConfig.get().dirtyRegion((this.posX >> 4) + this.boundLeft, (this.posY >> 4) + this.boundTop,
                             (this.posX >> 4) + this.boundRight, (this.posY >> 4) + this.boundBottom);
                  }
               }

               // With hasAux the fx runs during the pause. When it finishes, the linked target's
               // region is dirtied once, guarded by auxDone.
               if (this.hasAux) {
                  this.auxTick += GameCanvas.frameTime;
                  if (this.fxSprite.finished()) {
                     this.auxAnimating = false;
                     if (!this.auxDone) {
                        this.markRegionDirty();
                        this.auxDone = true;
                     }
                  }

                  if (this.auxAnimating) {
                     int previousAuxTick = this.auxTick;
                     this.auxTick = this.fxSprite.advance(this.auxTick);
                     this.auxDone = false;
                     if (!inView && onScreen && previousAuxTick != this.auxTick) {
                        this.markRegionDirty();
                     }
                     return;
                  }
               }
               break;
            case 3:
               // Dying row: the region is dirtied one tile lower than usual, and the attack sprite
               // steps one frame per call until its last frame.
               if (!inView && onScreen) {
                  TrainingConfig.get().dirtyRegion((this.posX >> 4) + this.boundLeft, (this.posY >> 4) + this.boundTop,
                          (this.posX >> 4) + this.boundRight, (this.posY >> 4) + this.boundBottom + 1);
               }

               int frame = this.attackSprite.getFrame();
               if (frame < this.attackSprite.getFrameSequenceLength() - 1) {
                  this.attackSprite.nextFrame();
                  return;
               }

               // animTimer is not reset in this row, so it keeps growing with frameTime until it
               // reaches idleTime and the actor is dropped.
               if (frame >= this.attackSprite.getFrameSequenceLength() - 1 && this.animTimer >= ResourceKeys.idleTime) {
                  this.selected = false;
                  this.active = false;
                  this.exiting = false;
                  this.nextState = 1;
                  // A unit is fully dropped here: its slot, its table row, and its entries in
                  // the pending list and in every lane. Buildings only go to state 1.
                  if (this.isUnit) {
                     TrainingConfig.get().removeSlot(this.id);
                     this.posY = 0;
                     this.posX = 0;
                     ActorTable.reset(this.id);
                     ActorTable.release(this.id);
                     World.pending.removeElement(this);

                     for (int laneIndex = 0; laneIndex < World.lanes.length; laneIndex++) {
                        Vector lane = World.lanes[laneIndex];

                        for (int i = 0; i < lane.size(); i++) {
                           Actor la = (Actor) lane.elementAt(i);
                           if (la == this) {
                              lane.removeElementAt(i);
                              System.out.println("Actor removed");
                           }
                        }
                     }

                     World.refresh();
                     return;
                  }
               }
               break;
            default:
               // Idle and other rows animate only when the body sequence has more than two frames.
               // They dirty a region one tile shorter at the bottom, and only for layerMode 1.
               if (this.bodySprite != null && this.bodySprite.getFrameSequenceLength() > 2) {
                  int previousTimer = this.animTimer;
                  this.animTimer = this.bodySprite.advance(this.animTimer);
                  if (!inView && onScreen && previousTimer != this.animTimer && this.layerMode == 1) {
                     TrainingConfig.get().dirtyRegion((this.posX >> 4) + this.boundLeft, (this.posY >> 4) + this.boundTop,
                             (this.posX >> 4) + this.boundRight, (this.posY >> 4) + this.boundBottom - 1);
                  }
               }
               break;
         }
      }

   }

   /**
    * Dirties the tile region of whatever the linked entry points at. That is a unit from
    * World.units, or a prop picked by the low byte with its top extended one tile. A -1 link does
    * nothing.
    */
   private void markRegionDirty() {
      short linked = ActorTable.get(this.id, 16777225);
      if (linked != -1) {
         if (SlotIndex.isUnitSlot(linked)) {
            if (linked >= 0) {
               Actor unit = (Actor) World.units.elementAt(linked);
               TrainingConfig.get().dirtyRegion((unit.posX >> 4) + unit.boundLeft, (unit.posY >> 4) + unit.boundTop,
                       (unit.posX >> 4) + unit.boundRight, (unit.posY >> 4) + unit.boundBottom);
            }
         } else {
            short propIndex = (short) (linked & 255);
            Actor prop = (Actor) World.props.elementAt(propIndex);
            TrainingConfig.get().dirtyRegion((prop.posX >> 4) + prop.boundLeft, (prop.posY >> 4) + prop.boundTop - 1,
                    (prop.posX >> 4) + prop.boundRight, (prop.posY >> 4) + prop.boundBottom);
         }
      }

   }

   /**
    * Turns health into a percentage, a colour per 25 percent and a fill width. For example, health
    * 30 of 80 gives 37 percent and colour index 1. On a 16-pixel bar that fills 37 * 16 / 100 = 5
    * pixels.
    */
   public final void updateHealthBar() {
      if (this.isLoaded()) {
         // getMaxHealth must not be 0 here, or the integer division throws. It returns 0 for
         // strip buildings (id above 1), so this method is only reached for units and the
         // bases (id 0 or 1).
         int percent = this.getHealth() * 100 / this.getMaxHealth();
         int healthLevel = percent / 25;

         if (healthLevel > BasePanel.healthColors.length - 1) {
            healthLevel = BasePanel.healthColors.length - 1;
         } else if (healthLevel < 0) {
            healthLevel = 0;
         }

         this.barColor = BasePanel.healthColors[healthLevel];
         this.barFill = percent * this.barFullWidth / 100;
         // While the actor is loaded a fill of 0 or 1 pixel is shown as 1, so a live actor keeps a
         // visible bar.
         if (this.isLoaded() && this.barFill < 2) {
            this.barFill = 1;
         }
      } else {
         this.barFill = 0;
         this.barColor = BasePanel.healthColors[0];
      }

      // Only a changed fill dirties anything. Bases use their attack tile offsets and return, and
      // units dirty their bound region only when on screen.
      if (this.lastFill != this.barFill) {
         if (!this.isUnit && this.id < 2) {
            TrainingConfig.get().dirtyRegion((this.posX >> 4) + this.attackLeft, (this.posY >> 4) + this.attackTop,
                    (this.posX >> 4) + this.attackRight, (this.posY >> 4) + this.attackBottom);
            return;
         }

         if (this.isUnit && this.isOnScreen()) {
            TrainingConfig.get().dirtyRegion((this.posX >> 4) + this.boundLeft, (this.posY >> 4) + this.boundTop,
                    (this.posX >> 4) + this.boundRight, (this.posY >> 4) + this.boundBottom);
         }
      }

   }

   /**
    * Draws the bar measured from posX and posY, and paint calls it only for bases. barOffsetX
    * centres the bar on posX.
    */
   public final void paintHealthBar(Graphics g, int viewX, int viewY) {
      g.setColor(this.barColor);
      g.fillRect(this.posX - viewX + this.barOffsetX, this.posY - viewY + this.barBaseY, this.barFill, this.barHeight);
      // Only id 0 and 1 bars get a black outline at the full bar width.
      if (!this.isUnit && this.id < 2) {
         g.setColor(0);
         g.drawRect(this.posX - viewX + this.barOffsetX, this.posY - viewY + this.barBaseY, this.barFullWidth, this.barHeight);
      }

   }

   /**
    * Draws in screen space by subtracting viewX and viewY from map positions. The branches are
    * overlay, base, active unit or strip, and dying, and each ends after its own drawing.
    */
   public final void paint(Graphics g, int viewX, int viewY) {
      // Overlay mode draws only the overlay sprite and advances its frame, wrapping at the
      // sequence length.
      if (this.overlayMode) {
         if (this.overlaySprite != null) {
            this.overlaySprite.setFrame(this.overlayFrame);
            this.overlaySprite.setPosition(this.posX - viewX + this.overlayX, this.posY - viewY + this.overlayY);
            this.overlaySprite.paint(g);
            this.overlayFrame = (this.overlayFrame + 1) % this.overlaySprite.getFrameSequenceLength();
         }
         return;
      }

      if (!this.isUnit && this.id < 2) {
         if (this.active) {
            // A base shows its bar while attacking, dying or hovered, unless hideAll is set.
            if (!hideAll && (this.animState == 2 || this.animState == 3 || this.hovered)) {
               this.covered = true;
               this.paintHealthBar(g, viewX, viewY);
            } else {
               this.covered = false;
            }

            if (this.lastCovered != this.covered) {
               if (!this.covered) {
                  TrainingConfig.get().dirtyRegion((this.posX >> 4) + this.boundLeft, (this.posY >> 4) + this.boundTop - 1,
                          (this.posX >> 4) + this.boundRight, (this.posY >> 4) + this.boundBottom - 1);
               }
               this.lastCovered = this.covered;
            }

            int index = BattleState.unitCode(this.getSpriteVariant(this.id)) - 1;
            // A charging base draws from frame 4 and starts at offset entry 8, which leaves out
            // the first four parts.
            if (this.charging) {
               this.bodySprite.setFrame(4);
            }

            for (int part = !this.charging ? 0 : 8; part < ResourceKeys.bodyPartCount << 1; part += 2) {
               this.bodySprite.setPosition(this.posX - viewX + ResourceKeys.bodyOffsets[index][part],
                       this.posY - viewY + ResourceKeys.bodyOffsets[index][part + 1]);
               this.bodySprite.paint(g);
               this.bodySprite.nextFrame();
            }

            // Damage images show once health falls below half the maximum. The aura shows while a
            // slot exists for id + 1.
            if (this.getHealth() < this.getMaxHealth() >> 1) {
               this.paintFx(g, 3, viewX, viewY);
            }

            if (SlotIndex.hasSlot(this.id + 1)) {
               this.paintFx(g, 2, viewX, viewY);
               return;
            }
         } else {
            int index = BattleState.unitCode(this.getSpriteVariant(this.id)) - 1;

            for (int part = 0; part < ResourceKeys.bodyPartCount << 1; part += 2) {
               this.bodySprite.setPosition(this.posX - viewX + ResourceKeys.bodyOffsets[index][part],
                       this.posY - viewY + ResourceKeys.bodyOffsets[index][part + 1]);
               this.bodySprite.paint(g);
               this.bodySprite.nextFrame();
            }

            this.paintFx(g, 3, viewX, viewY);
         }
         return;
      }

      if (this.active) {
         if (this.isUnit) {
            // The shadow goes first so the sprite covers it. Its offsets come from the load
            // branch.
            g.drawImage(this.shadowImage, this.posX - this.halfWidth - viewX - this.shadowOffsetX,
                    this.posY - this.height - viewY + this.shadowOffsetY, 0);
            // Selection draws a full ellipse of shadowWidth by shadowHeight. Its colour depends on
            // selected versus hovered and on own side versus other.
            if (this.selected || this.hovered) {
               if (this.selected) {
                  if (this.playerOwned) {
                     g.setColor(45913);
                  } else {
                     g.setColor(14221398);
                  }
               } else if (this.playerOwned) {
                  g.setColor(34627);
               } else {
                  g.setColor(10682433);
               }

               g.drawArc(this.posX - this.halfWidth - viewX - this.shadowX, this.posY - this.height - viewY + this.shadowY,
                       this.shadowWidth, this.shadowHeight, 0, 359);
            }
         }

         // Rows 0 and 1 draw from bodySprite and rows 2 and 3 from attackSprite, matching
         // updateFrame.
         if (this.animState != 2 && this.animState != 3) {
            if (this.isUnit) {
               this.bodySprite.setPosition(this.posX - this.halfWidth - viewX + this.spriteOffsetX,
                       this.posY - this.height - viewY + this.spriteOffsetY);
               this.bodySprite.paint(g);
            } else if (!this.isUnit && this.id > 1) {
               if (this.backSprite != null) {
                  this.backSprite.setPosition(this.posX - viewX + this.overlayX, this.posY - viewY + this.overlayY);
                  this.backSprite.paint(g);
               }

               TrainingConfig config = TrainingConfig.get();
               // config.barX and barY are indexed by id - 2, the strip index.
               int barLeft = this.posX - viewX + config.barX[this.id - 2];
               int barTop = this.posY - viewY + config.barY[this.id - 2];
               // The progress bar shows while stat 4 is not 0 or the strip is hovered. Stat 3 is
               // drawn as a pixel width: a positive value in one colour, a negative one by its
               // magnitude in another, and zero as the empty background.
               if (UnitStats.stat(this.id, 4) != 0 || this.hovered) {
                  short progress = UnitStats.stat(this.id, 3);
                  if (progress > 0) {
                     g.setColor(5000268);
                     g.fillRect(barLeft, barTop, config.barWidth, config.barHeight);
                     g.setColor(16711680);
                     g.fillRect(barLeft, barTop, progress, config.barHeight);
                     g.setColor(0);
                     g.drawRect(barLeft, barTop, config.barWidth, config.barHeight);
                  } else if (progress < 0) {
                     g.setColor(5000268);
                     g.fillRect(barLeft, barTop, config.barWidth, config.barHeight);
                     g.setColor(65280);
                     g.fillRect(barLeft, barTop, -progress, config.barHeight);
                     g.setColor(0);
                     g.drawRect(barLeft, barTop, config.barWidth, config.barHeight);
                  } else {
                     g.setColor(5000268);
                     g.fillRect(barLeft, barTop, config.barWidth, config.barHeight);
                     g.setColor(0);
                     g.drawRect(barLeft, barTop, config.barWidth, config.barHeight);
                  }
               }

               // While upgrading, stat 6 is a percentage of barWidth drawn one bar height above.
               // For example, 50 on a 20-pixel bar fills 10 pixels.
               if (this.isUpgrading()) {
                  short level = UnitStats.stat(this.id, 6);
                  int levelWidth = level * config.barWidth / 100;
                  g.setColor(5000268);
                  g.fillRect(barLeft, barTop - config.barHeight, config.barWidth, config.barHeight);
                  g.setColor(5609983);
                  g.fillRect(barLeft, barTop - config.barHeight, levelWidth, config.barHeight);
                  g.setColor(0);
                  g.drawRect(barLeft, barTop - config.barHeight, config.barWidth, config.barHeight);
               }

               // Stat 2 values 2 or 6 use icons C and D, and values 3 or 7 use A and B. Stat 1
               // being 12 or 11 picks between them, at slightly different positions.
               if (UnitStats.stat(this.id, 2) != 2 && UnitStats.stat(this.id, 2) != 6) {
                  if (UnitStats.stat(this.id, 2) != 3 && UnitStats.stat(this.id, 2) != 7) {
                     UnitStats.stat(this.id, 2);
                  } else if (UnitStats.stat(this.id, 1) == 12) {
                     g.drawImage(((SpriteCache) (GameCanvas.state)).get(config.statusIconA),
                             this.posX - viewX + 2, this.posY - viewY - 16, Graphics.TOP | Graphics.LEFT);
                  } else if (UnitStats.stat(this.id, 1) == 11) {
                     g.drawImage(((SpriteCache) (GameCanvas.state)).get(config.statusIconB),
                             this.posX - viewX + 1, this.posY - viewY - 13, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (UnitStats.stat(this.id, 1) == 12) {
                  g.drawImage(((SpriteCache) (GameCanvas.state)).get(config.statusIconC), this.posX - viewX + 2,
                          this.posY - viewY - 16, Graphics.TOP | Graphics.LEFT);
               } else if (UnitStats.stat(this.id, 1) == 11) {
                  g.drawImage(((SpriteCache) (GameCanvas.state)).get(config.statusIconD), this.posX - viewX + 1,
                          this.posY - viewY - 13, Graphics.TOP | Graphics.LEFT);
               }
            }
         } else if (this.isUnit) {
            this.attackSprite.setPosition(this.posX - this.halfWidth - viewX + this.spriteOffsetX,
                    this.posY - this.height - viewY + this.spriteOffsetY);
            this.attackSprite.paint(g);
         }

         // The unit bar shows while the actor is selected, hovered, engaged or equipped.
         if (this.isUnit && (this.selected || this.hovered || this.state == 8 || this.hasEquipment())) {
            g.setColor(this.barColor);
            // Here barOffsetX and barOffsetY are measured from the sprite's left-top corner, so
            // the bar starts a quarter width in.
            g.fillRect(this.posX - this.halfWidth - viewX + this.barOffsetX, this.posY - this.height - viewY + this.barOffsetY,
                    this.barFill, this.barHeight);
            return;
         }
      } else if (this.animState == 3) {
         if (this.isUnit) {
            // The dying unit sprite is drawn without the sprite offsets.
            this.attackSprite.setPosition(this.posX - this.halfWidth - viewX, this.posY - this.height - viewY);
            this.attackSprite.paint(g);
            return;
         }

         if (this.id < 2) {
            this.paintFx(g, 3, viewX, viewY);
         }
      }
   }

   /**
    * Picks a facing from the step between two points after casting to short. 0 is for smaller y, 4
    * larger y, 2 larger x and 6 smaller x, with 1, 3, 5 and 7 for the diagonals. From (10, 10) to
    * (20, 5) gives 1. Equal points keep the old facing, and the frame refreshes only on a change.
    */
   private void updateDirection(int x1, int y1, int x2, int y2) {
      short toX = (short) x2;
      short toY = (short) y2;
      short fromX = (short) x1;
      short fromY = (short) y1;
      short facing = this.direction;
      if (fromX < toX && toY != fromY) {
         if (fromY < toY) {
            facing = 3;
         } else if (fromY > toY) {
            facing = 1;
         }
      } else if (fromX > toX && toY != fromY) {
         if (fromY < toY) {
            facing = 5;
         } else if (fromY > toY) {
            facing = 7;
         }
      } else if (fromX == toX) {
         if (fromY > toY) {
            facing = 0;
         } else if (fromY < toY) {
            facing = 4;
         }
      } else if (fromY == toY) {
         if (fromX > toX) {
            facing = 6;
         } else if (fromX < toX) {
            facing = 2;
         }
      }

      if (facing != this.direction) {
         this.direction = facing;
         this.updateFrame();
      }

   }

   /**
    * Outside state 8 the given facing is used. While engaged the value is ignored, and the facing
    * is worked out from the map position to the target.
    */
   public final void setDirection(byte value) {
      if (this.direction != value && this.state != 8) {
         this.direction = value;
         this.updateFrame();
      } else if (this.state == 8) {
         this.updateDirection(this.getMapX(), this.getMapY(), this.targetX, this.targetY);
      }

   }

   /**
    * Copies a unit target's position into targetX and targetY. It returns true only when the
    * target's x differs from the previous aim x, so a y change alone returns false. targetId -1
    * resets the aim to 0, 0, and other ids outside World.units leave it as it was.
    */
   private boolean refreshTarget() {
      boolean targetChanged = false;
      if (this.targetId > -1 && this.targetId < World.units.size()) {
         Actor targetActor = (Actor) World.units.elementAt(this.targetId);
         int targetYOffset = 0;
         if (targetActor.posX != this.targetX) {
            targetChanged = true;
         }

         int attackType = 0;
         if (targetActor.isUnit) {
            attackType = ActorTable.get(targetActor.id, 21);
         }

         // For unit targets with attack type 2, the aim point is shifted by that target's sprite
         // Y offset.
         if (attackType == 2) {
            targetYOffset = ((Actor) World.units.elementAt(this.targetId)).spriteOffsetY;
         }

         this.targetX = targetActor.posX;
         this.targetY = targetActor.posY + targetYOffset;
      } else if (this.targetId == -1) {
         this.targetY = 0;
         this.targetX = 0;
      }

      return targetChanged;
   }

   /**
    * The key is built from the kind index, so a kind index of -1 gives the key avatar-1.
    */
   public final Image getAvatar() {
      return ((SpriteCache) (GameCanvas.state)).get("avatar" + this.getSpriteIndex());
   }

   /**
    * Ids below BattleState.unitCount use unit code 1 and others code 2. ActorTable.iconFor
    * combines that code with table field 0 into the icon number.
    */
   public final Image getIcon() {
      int iconType = BattleState.unitCode(2);
      if (this.id < BattleState.unitCount()) {
         iconType = BattleState.unitCode(1);
      }

      int iconIndex = ActorTable.iconFor(iconType, ActorTable.get(this.id, 0));
      return ((SpriteCache) (GameCanvas.state)).get(ResourceKeys.ICON_PREFIX + iconIndex);
   }

   public final boolean isFresh() {
      return !this.stale;
   }

   public final void markStale() {
      this.stale = true;
   }

   /**
    * Units read their name object from the table. Non-units map stat 1 codes 9 to 13 to fixed
    * strings, and any other code returns null.
    */
   public final String getName() {
      String name = null;
      if (this.isUnit) {
         name = (String) ActorTable.getObject(this.id, 1);
      } else {
         short nameCode = UnitStats.stat(this.id, 1);
         switch (nameCode) {
            case 9:
               name = Strings.get(77);
               break;
            case 10:
               name = Strings.get(78);
               break;
            case 11:
               name = Strings.get(79);
               break;
            case 12:
               name = Strings.get(80);
               break;
            case 13:
               name = Strings.get(90);
               break;
         }
      }

      return name;
   }

   /**
    * The id argument is read, but this actor's isUnit chooses between the table and the stats.
    */
   private short getStatus(int id) {
      short status;
      if (this.isUnit) {
         status = ActorTable.get(id, 16777222);
      } else {
         status = UnitStats.stat(id, 2);
      }

      return status;
   }

   private boolean hasEquipment() {
      boolean result = false;
      if (ActorTable.get(this.id, 16777223) != -1) {
         result = true;
      }

      return result;
   }

   public static short getLinkedId(int id) {
      return ActorTable.get(id, 16777225);
   }

   /**
    * The id argument is read, but this actor's isUnit chooses the source.
    */
   public final short getSpriteVariant(int id) {
      return !this.isUnit ? UnitStats.stat(id, 0) : ActorTable.get(id, 16777220);
   }

   public final boolean isUpgrading() {
      return this.id > 1 && !this.isUnit && (UnitStats.stat(this.id, 2) == 6 || UnitStats.stat(this.id, 2) == 7);
   }

   /**
    * Reports each change of stat 2 for a strip once and caches the new value. Units and bases
    * always get false.
    */
   public final boolean hasStatusChanged() {
      if (!this.isUnit && this.id > 1 && this.lastStatus != UnitStats.stat(this.id, 2)) {
         this.lastStatus = UnitStats.stat(this.id, 2);
         return true;
      } else {
         return false;
      }
   }

   public final short getMapX() {
      if (this.isUnit) {
         return ActorTable.get(this.id, 16777216);
      } else if (this.id > 1) {
         // levelOffset is -2, so id 2 reads strip entry 0.
         return (short) TrainingConfig.get().stripX[this.id + this.levelOffset];
      } else {
         return (short) TrainingConfig.get().baseX[this.id];
      }
   }

   public final short getMapY() {
      if (this.isUnit) {
         return ActorTable.get(this.id, 16777217);
      } else if (this.id > 1) {
         return (short) TrainingConfig.get().stripY[this.id + this.levelOffset];
      } else {
         return (short) TrainingConfig.get().baseY[this.id];
      }
   }

   public final int getOrderX() {
      return ActorTable.get(this.id, 16777218);
   }

   public final int getOrderY() {
      return ActorTable.get(this.id, 16777219);
   }

   public final int getId() {
      return this.id;
   }

   /**
    * Units count as loaded when their table status is 4, and non-units when UnitStats.isActive
    * says so. moveTo copies this into active every step.
    */
   public final boolean isLoaded() {
      boolean isLoaded = false;
      if (this.isUnit) {
         if (ActorTable.get(this.id, 16777222) == 4) {
            isLoaded = true;
         }
      } else {
         isLoaded = UnitStats.isActive(this.id);
      }

      return isLoaded;
   }

   /**
    * Kinds are stored one-based, so the result is zero-based and a stored 0 becomes -1.
    */
   public final short getSpriteIndex() {
      short index = 0;
      if (this.isUnit) {
         index = (short) (ActorTable.get(this.id, 16777221) - 1);
      } else {
         index = (short) (UnitStats.stat(this.id, 1) - 1);
      }

      return index;
   }

   public final short getMaxHealth() {
      // Strip buildings (id above 1) report 0, which updateHealthBar cannot divide by.
      return this.isUnit ? ActorTable.get(this.id, 4) : (this.id > 1 ? 0 : UnitStats.rawStat(this.playerOwned ? BattleState.unitCode(this.id + 1) : BattleState.altUnitCode(this.id + 1), 0));
   }

   public final short getHealth() {
      return this.isUnit ? ActorTable.get(this.id, 16777224) : UnitStats.stat(this.id, 3);
   }

   public final short getAttack() {
      return ActorTable.get(this.id, 18);
   }

   /**
    * Bases use raw stat 5 of the own-side unit code regardless of playerOwned, and strips get 0.
    */
   public final short getDefence() {
      return this.isUnit ? ActorTable.get(this.id, 13) : (this.id != 0 && this.id != 1 ? 0 : UnitStats.rawStat(BattleState.unitCode(this.id + 1), 5));
   }

   /**
    * The value is cast to short, so it must fit in -32768 to 32767. Either setter clears stale,
    * which isFresh reports.
    */
   public final void setOrderX(int value) {
      this.stale = false;
      ActorTable.set(this.id, 16777218, (short) value);
   }

   public final void setOrderY(int value) {
      this.stale = false;
      ActorTable.set(this.id, 16777219, (short) value);
   }

   public final boolean isStrip() {
      return !this.isUnit && this.id > 1;
   }

   /**
    * Draws the effect sprite at this actor's target while the fx plays between attack cycles. A
    * unit target must be active; a prop target only needs its low byte in range.
    */
   public final void paintAttack(Graphics g) {
      if (this.targetId != -1) {
         boolean isUnitTarget = SlotIndex.isUnitSlot(this.targetId);
         boolean targetVisible = false;
         short propIndex = (short) (this.targetId & 255);
         if (isUnitTarget && this.targetId > -1 && this.targetId < World.units.size()) {
            if (((Actor) World.units.elementAt(this.targetId)).active) {
               targetVisible = true;
            }
         } else if (!isUnitTarget && propIndex > -1 && propIndex < World.props.size()) {
            targetVisible = true;
         }

         if (targetVisible) {
            if (!isUnitTarget) {
               this.targetX = ((Actor) World.props.elementAt(propIndex)).getMapX();
               this.targetY = ((Actor) World.props.elementAt(propIndex)).getMapY();
            } else {
               this.refreshTarget();
            }

            // The 10-pixel shifts centre the 20-pixel effect on the aim point, and the y also
            // rises by this actor's halfHeight. Subtracting the camera values turns map
            // coordinates into screen coordinates.
            int fxX = this.targetX - 10 - TrainingConfig.get().camX + this.spriteOffsetX;
            int fxY = this.targetY - this.halfHeight - 10 - TrainingConfig.get().camY;
            // props get the effect shifted according to facing
            if (!SlotIndex.isUnitSlot(this.targetId)) {
               // For a prop the effect moves by tiles according to facing. For example, facing 5
               // moves it one tile right and two tiles up, and facing 0 leaves it in place.
               switch (this.direction) {
                  case 1:
                     fxX -= TrainingConfig.get().tileW >> 1;
                     break;
                  case 2:
                     fxY -= TrainingConfig.get().tileH;
                     fxX -= TrainingConfig.get().tileW;
                     break;
                  case 3:
                     fxX -= TrainingConfig.get().tileW >> 1;
                     fxY -= TrainingConfig.get().tileH << 1;
                     break;
                  case 4:
                     fxY -= TrainingConfig.get().tileH << 1;
                     break;
                  case 5:
                     fxX += TrainingConfig.get().tileW;
                     fxY -= TrainingConfig.get().tileH << 1;
                     break;
                  case 6:
                     fxY -= TrainingConfig.get().tileH;
                     fxX -= TrainingConfig.get().tileW;
                     break;
                  case 7:
                     fxX += TrainingConfig.get().tileW;
                     break;
                  default:
                     break;
               }
            }

            // The effect is drawn only when the linked entry names a target. labelDrawn on that
            // target allows one attacker to draw per target while the flag stays set.
            Actor target = null;
            if (ActorTable.get(this.id, 16777225) != -1) {
               if (SlotIndex.isUnitSlot(ActorTable.get(this.id, 16777225))) {
                  target = (Actor) World.units.elementAt(ActorTable.get(this.id, 16777225));
               } else {
                  target = (Actor) World.props.elementAt((short) (ActorTable.get(this.id, 16777225) & 255));
               }
            }

            this.fxSprite.setPosition(fxX, fxY);
            if (target != null && this.auxAnimating && !target.labelDrawn) {
               this.fxSprite.paint(g);
               target.labelDrawn = true;
            }
         }
      }

   }

   /**
    * Keeps a 16-pixel margin on the left, right and top and 48 pixels below. For example, camX 100
    * and viewWidth 240 accept posX from 85 to 355.
    */
   public final boolean isOnScreen() {
      return this.posX > TrainingConfig.camX - 16 && this.posX < TrainingConfig.camX + TrainingConfig.get().viewWidth + 16 && this.posY > TrainingConfig.camY - 16 && this.posY < TrainingConfig.camY + TrainingConfig.get().viewHeight + 48;
   }

   static {
      // Prefix for every sprite key built in the load branch.
      resourcePath = "/100/";
   }
}
