/*
 * Poses a player-shaped model from the entity's state each frame. It starts from the standard
 * player animation, then overrides head, arm and leg rotations with a single branch: dying, intro,
 * or a pose chosen by action number and action progress p. After that it applies a crouch offset
 * computed by the static crouch(), which uses the same timing thresholds as the poses. Last, it
 * copies every outer layer from its base part. The static helpers are package-visible so other
 * client code can reuse the same timing.
 */
package com.selrino.client.henry;

import com.selrino.boss.henry.GigaHenry;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public class GigaHenryModel extends PlayerModel<GigaHenry> {

   public GigaHenryModel(ModelPart root) {
      // false selects the wide-arm player layout.
      super(root, false);
   }

   public void setupAnim(GigaHenry e, float limbSwing, float limbSwingAmount, float age, float netHeadYaw, float headPitch) {
      super.setupAnim(e, limbSwing, limbSwingAmount, age, netHeadYaw, headPitch);
      // ageInTicks carries the partial-tick fraction on top of tickCount, so the difference is the
      // partial tick used to interpolate phases.
      float partial = age - e.tickCount;
      // A small shake of ±0.06 radians that several poses add to arm angles.
      float tremble = Mth.sin(age * 1.7F) * 0.06F;
      if (e.dying()) {
         this.death(e.dyingTicks() + partial, age);
      } else if (e.inIntro()) {
         this.intro(e.introElapsed(partial), age, tremble);
      } else {
         float p = e.actionProgress(partial);
         switch (e.action()) {
            case 1:
               // In the first half the arms rise linearly to (0.7, 0.45); in the second they ease
               // to (-2.5, 0.15). For example, p = 0.25 gives k = 0.5, so x = 0.35.
               if (p < 0.5F) {
                  float k = p / 0.5F;
                  this.arms(0.7F * k, 0.45F * k, 0.0F);
               } else {
                  float k = ease((p - 0.5F) / 0.5F);
                  this.arms(Mth.lerp(k, 0.7F, -2.5F), Mth.lerp(k, 0.45F, 0.15F), 0.0F);
               }
               break;
            case 2:
               // -π/2 points the arm straight ahead. Adding the head pitch, converted from degrees
               // to radians, and the head yaw makes the arm aim where the head looks.
               this.rightArm.xRot = -1.5707964F + headPitch * 0.017453292F + tremble * 0.5F;
               this.rightArm.yRot = this.head.yRot - 0.1F;
               this.leftArm.xRot = -1.35F;
               this.leftArm.yRot = this.head.yRot + 0.55F;
               break;
            case 3:
               // Uses the same threshold as the static crouch(), so the crouch ends just as the
               // arms fling outward.
               if (p < empCharge()) {
                  this.rightArm.xRot = -1.15F + tremble;
                  this.rightArm.yRot = -0.75F;
                  this.leftArm.xRot = -1.15F - tremble;
                  this.leftArm.yRot = 0.75F;
                  this.head.xRot = 0.45F;
               } else {
                  this.arms(-0.3F, 2.1F, 0.0F);
                  this.head.xRot = -0.6F;
               }
               break;
            case 4:
               this.rightArm.xRot = -1.45F + tremble;
               this.leftArm.xRot = -1.45F - tremble;
               this.rightArm.zRot = -0.25F;
               this.leftArm.zRot = 0.25F;
               this.head.xRot = 0.15F;
               break;
            case 5:
               this.rightArm.xRot = -0.3F + tremble * 2.0F;
               this.leftArm.xRot = -0.3F - tremble * 2.0F;
               this.rightArm.zRot = 1.25F + tremble;
               this.leftArm.zRot = -1.25F - tremble;
               this.head.xRot = -0.45F;
               break;
            case 6:
               this.arms(-0.25F + tremble, 2.3F, tremble);
               this.head.xRot = -0.65F;
               this.legs(0.1F, -0.1F);
               break;
            case 7:
               // Pairs with crouch() returning p for action 7, so the model bends down as the arms
               // swing forward.
               this.arms(0.4F + 0.8F * p, 0.25F * p, 0.0F);
               this.head.xRot = 0.2F * p;
               break;
            case 8: {
               // Eases from a raised-arm pose back to zero. crouch() uses the same 1 - ease(p)
               // curve.
               float k = 1.0F - ease(p);
               this.arms(-0.4F * k, 0.6F * k, 0.0F);
               break;
            }
            case 9: {
               float k = 1.0F - p;
               this.rightArm.xRot = -1.5707964F - 0.9F * k;
               this.rightArm.zRot = -0.2F * k;
               this.leftArm.xRot = -1.0F * k;
               this.head.xRot = -0.3F * k;
               break;
            }
            case 10:
               this.slam(p, tremble);
               break;
            case 11: {
               // The pose reaches its full value by p = 0.5 and holds there.
               float k = ease(Math.min(1.0F, p * 2.0F));
               this.arms(Mth.lerp(k, -0.2F, -1.15F) + tremble, Mth.lerp(k, 0.3F, 1.05F), 0.0F);
               this.head.xRot = -0.35F * k;
               this.legs(0.12F, -0.12F);
               break;
            }
            case 12:
               // The right arm pulls back linearly to 0.9 over the first 35%, then eases forward
               // to -1.7.
               this.rightArm.xRot = p < 0.35F ? Mth.lerp(p / 0.35F, 0.0F, 0.9F) : Mth.lerp(ease((p - 0.35F) / 0.65F), 0.9F, -1.7F);
               this.rightArm.zRot = 0.15F;
               this.leftArm.xRot = -0.6F;
               this.leftArm.zRot = -0.5F;
               this.head.xRot = 0.1F;
               break;
            case 13:
               float release = 0.6666667F;
               if (p < release) {
                  this.rightArm.xRot = -1.3F + tremble;
                  this.rightArm.yRot = -0.5F;
                  this.leftArm.xRot = -1.3F - tremble;
                  this.leftArm.yRot = 0.5F;
                  this.head.xRot = 0.25F;
               } else {
                  // The factor of 3 makes the release motion finish by p ≈ 0.778, a third of the
                  // way through the remaining span.
                  float k = ease((p - release) / (1.0F - release) * 3.0F);
                  this.arms(-1.25F + 0.2F * k, 0.4F + 0.8F * k, 0.0F);
                  this.head.xRot = -0.2F;
               }
               break;
            case 14:
               // The threshold splits two fixed poses. No crouch is tied to it.
               float charge = 0.3478261F;
               if (p < charge) {
                  this.rightArm.xRot = -2.6F + tremble;
                  this.rightArm.zRot = 0.35F;
                  this.leftArm.xRot = -0.8F;
                  this.leftArm.zRot = -0.6F;
                  this.head.xRot = 0.15F;
               } else {
                  this.rightArm.xRot = -1.4F + tremble * 0.5F;
                  this.rightArm.zRot = 0.05F;
                  this.leftArm.xRot = 0.45F;
                  this.leftArm.zRot = -0.7F;
                  this.head.xRot = 0.2F;
               }
               break;
            default:
               // Covers action 0 and any number outside 1 to 14. In the non-powerless case with a
               // nonzero action, the inherited player pose is left as it is.
               if (e.powerless()) {
                  this.rightArm.xRot = 0.15F;
                  this.leftArm.xRot = 0.15F;
                  this.rightArm.zRot = 0.08F;
                  this.leftArm.zRot = -0.08F;
                  this.head.xRot = 0.6F;
               } else if (e.action() == 0) {
                  // still is 1 when standing and reaches 0 once limbSwingAmount is 0.25, which
                  // fades the walk swing into a held guard pose. For example, 0.125 gives 0.5.
                  float still = 1.0F - Mth.clamp(limbSwingAmount * 4.0F, 0.0F, 1.0F);
                  this.rightArm.xRot = Mth.lerp(still, this.rightArm.xRot, -1.0F);
                  this.rightArm.yRot = Mth.lerp(still, this.rightArm.yRot, -0.72F);
                  this.rightArm.zRot = Mth.lerp(still, this.rightArm.zRot, 0.08F);
                  this.leftArm.xRot = Mth.lerp(still, this.leftArm.xRot, -1.12F);
                  this.leftArm.yRot = Mth.lerp(still, this.leftArm.yRot, 0.68F);
                  this.leftArm.zRot = Mth.lerp(still, this.leftArm.zRot, -0.08F);
                  this.head.xRot -= 0.15F * still;
               }
         }
      }
      // Runs after every branch so the crouch's positional offsets stack on top of whatever
      // rotations were set.
      this.crouch(this.crouch(e, partial));
      // Copying last keeps the outer layers in line with all the edits made above.
      this.jacket.copyFrom(this.body);
      this.rightSleeve.copyFrom(this.rightArm);
      this.leftSleeve.copyFrom(this.leftArm);
      this.rightPants.copyFrom(this.rightLeg);
      this.leftPants.copyFrom(this.leftLeg);
      this.hat.copyFrom(this.head);
   }

   /**
    * Up to p = 0.5 both arms ease overhead to -2.95. Then they slam down to -0.55 within 0.12 of
    * progress. From 0.85 on, "back" scales everything toward zero. For example, p = 0.925 gives
    * back = 0.5, so the arms sit at -0.275.
    */
   private void slam(float p, float tremble) {
      float hit = 0.5F;
      if (p < hit) {
         float k = ease(p / hit);
         this.rightArm.xRot = Mth.lerp(k, 0.0F, -2.95F) + tremble;
         this.leftArm.xRot = Mth.lerp(k, 0.0F, -2.95F) - tremble;
         this.rightArm.zRot = -0.28F * k;
         this.leftArm.zRot = 0.28F * k;
         this.head.xRot = -0.45F * k;
      } else {
         float k = ease(Math.min(1.0F, (p - hit) / 0.12F));
         float back = Math.max(0.0F, (p - 0.85F) / 0.15F);
         this.rightArm.xRot = Mth.lerp(k, -2.95F, -0.55F) * (1.0F - back);
         this.leftArm.xRot = Mth.lerp(k, -2.95F, -0.55F) * (1.0F - back);
         this.rightArm.zRot = 0.35F * k * (1.0F - back);
         this.leftArm.zRot = -0.35F * k * (1.0F - back);
         this.head.xRot = 0.4F * (1.0F - back);
      }
   }

   /**
    * e is elapsed intro time. The 106, 124 and 130 bounds must match the static crouch() so the
    * kneel lines up with its pose.
    */
   private void intro(float e, float age, float tremble) {
      if (e < 40.0F) {
         this.arms(-0.2F, 1.4F, 0.0F);
         this.head.xRot = -0.4F;
      } else if (e < 100.0F) {
         this.arms(-0.4F + tremble, 2.0F + tremble, 0.0F);
         this.head.xRot = -0.5F;
         this.legs(0.15F + Mth.sin(age * 0.2F) * 0.08F, -0.1F - Mth.sin(age * 0.2F) * 0.08F);
      } else if (e < 106.0F) {
         this.arms(-0.2F, 2.6F, 0.0F);
         this.legs(-0.3F, -0.3F);
      } else if (e < 124.0F) {
         this.rightArm.xRot = -0.2F;
         this.rightArm.zRot = 0.1F;
         this.leftArm.xRot = 0.7F;
         this.leftArm.zRot = -1.0F;
         this.head.xRot = 0.3F;
      } else if (e < 130.0F) {
         float k = (e - 124.0F) / 6.0F;
         this.arms(-0.4F * k, 1.2F * k, 0.0F);
         this.head.xRot = 0.3F - 0.9F * k;
      } else {
         // speak stays 0 until 150, then ramps to 1 over 8 units. The shake fades out as the slow
         // sway fades in.
         float speak = Mth.clamp((e - 150.0F) / 8.0F, 0.0F, 1.0F);
         float shake = Mth.sin(age * 2.6F) * 0.1F * (1.0F - speak);
         float sway = Mth.sin(age * 0.12F) * 0.05F * speak;
         this.arms(Mth.lerp(speak, -0.6F, -0.35F) + shake, Mth.lerp(speak, 1.6F, 0.55F) + shake + sway,
            Mth.lerp(speak, 0.0F, -0.25F));
         this.head.xRot = Mth.lerp(speak, -0.85F, 0.12F);
      }
   }

   /**
    * Below 30 the limbs flail with unrelated sines. From 30 to 70 the arms are held straight out
    * to the sides. From 70 on, the model kneels, which matches crouch() returning 1 from that
    * point.
    */
   private void death(float t, float age) {
      if (t < 30.0F) {
         this.head.xRot = Mth.sin(t * 2.3F) * 0.45F;
         this.head.yRot = Mth.cos(t * 1.7F) * 0.5F;
         this.rightArm.xRot = -1.0F + Mth.sin(t * 3.1F) * 0.9F;
         this.rightArm.zRot = 0.6F + Mth.cos(t * 2.7F) * 0.5F;
         this.leftArm.xRot = -0.8F + Mth.sin(t * 2.9F + 1.0F) * 0.9F;
         this.leftArm.zRot = -0.6F - Mth.cos(t * 3.3F) * 0.5F;
         this.legs(Mth.sin(t * 2.1F) * 0.25F, Mth.cos(t * 2.4F) * 0.25F);
      } else if (t < 70.0F) {
         this.arms(-0.05F + Mth.sin(age * 1.9F) * 0.04F, 1.5707964F, 0.0F);
         this.head.xRot = -0.75F;
         this.legs(0.08F, -0.08F);
      } else {
         this.rightArm.xRot = -1.2F;
         this.rightArm.yRot = 0.8F;
         this.leftArm.xRot = -1.2F;
         this.leftArm.yRot = -0.8F;
         this.head.xRot = 0.5F;
         this.legs(-0.6F, -0.6F);
      }
   }

   /**
    * Fraction of action 3 before its final 6 units of length. For example, a length of 30 gives
    * 0.8.
    */
   static float empCharge() {
      return 1.0F - 6.0F / GigaHenry.actionLength(3);
   }

   /**
    * Returns a crouch amount from 0 to 1, on the same phase checks and thresholds that setupAnim
    * uses. In the intro it is 0 before 106, 1 until 124, then falls linearly to 0 by 130.
    */
   static float crouch(GigaHenry e, float partial) {
      if (e.dying()) {
         return e.dyingTicks() + partial >= 70.0F ? 1.0F : 0.0F;
      } else if (e.inIntro()) {
         float x = e.introElapsed(partial);
         if (x < 106.0F) {
            return 0.0F;
         } else if (x < 124.0F) {
            return 1.0F;
         } else {
            return x < 130.0F ? 1.0F - (x - 124.0F) / 6.0F : 0.0F;
         }
      } else {
         float p = e.actionProgress(partial);
         float f;
         switch (e.action()) {
            case 0:
               f = e.powerless() ? 0.6F : 0.0F;
               break;
            case 3:
               f = p < empCharge() ? 0.6F : 0.0F;
               break;
            case 7:
               f = p;
               break;
            case 8:
               f = 1.0F - ease(p);
               break;
            case 10:
               // The crouch holds through the slam's downswing and unwinds over the same 0.85 to 1
               // window as slam().
               f = p < 0.5F ? 0.0F : (p < 0.85F ? 1.0F : 1.0F - (p - 0.85F) / 0.15F);
               break;
            case 13:
               f = p < 0.6666667F ? 0.35F : 0.0F;
               break;
            default:
               f = 0.0F;
         }
         return f;
      }
   }

   private void crouch(float k) {
      // When k is zero or negative, the player model's default positions stay untouched.
      if (!(k <= 0.0F)) {
         // At k = 1 the body tilts 0.5 rad, drops 3.2, the head drops 4.2, the arms sit at 5.2,
         // and the legs move back 4.
         this.body.xRot = 0.5F * k;
         this.body.y = 3.2F * k;
         this.head.y = 4.2F * k;
         this.rightArm.y = 2.0F + 3.2F * k;
         this.leftArm.y = 2.0F + 3.2F * k;
         this.rightLeg.z = 4.0F * k;
         this.leftLeg.z = 4.0F * k;
         this.rightLeg.y = 12.0F + 0.2F * k;
         this.leftLeg.y = 12.0F + 0.2F * k;
      }
   }

   /**
    * Left-side z and y are negated so that a single set of values gives a mirrored pose.
    */
   private void arms(float x, float out, float y) {
      this.rightArm.xRot = x;
      this.leftArm.xRot = x;
      this.rightArm.zRot = out;
      this.leftArm.zRot = -out;
      this.rightArm.yRot = y;
      this.leftArm.yRot = -y;
   }

   private void legs(float right, float left) {
      this.rightLeg.xRot = right;
      this.leftLeg.xRot = left;
   }

   /**
    * Clamped quadratic ease-out: fast at first, then slowing. For example, ease(0.5) = 0.75.
    */
   private static float ease(float x) {
      x = Mth.clamp(x, 0.0F, 1.0F);
      return 1.0F - (1.0F - x) * (1.0F - x);
   }
}
