package com.selrino.mixin;

import com.selrino.ammo.CasingItem;
import com.selrino.drop.PhysicsItemEntity;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Physics items only merge once they are on the ground and have settled long enough; casings only merge
 * once they are on the ground.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityMergeMixin {
    @Inject(method = "isMergable", at = @At("HEAD"), cancellable = true)
    private void selrino$mergeOnlyOnTheGround(CallbackInfoReturnable<Boolean> cir) {
        // setReturnValue cancels the original, but this method keeps running. Later code only
        // returns or sets false again, so the false stands.
        if (((Object) this) instanceof PhysicsItemEntity item
                && (!item.onGround() || !item.settledLongEnough())) {
            cir.setReturnValue(false);
        }
        ItemEntity self = (ItemEntity) (Object) this;
        // Casings in the air never merge. Grounded casings and other items go on to vanilla's
        // check.
        if (self.onGround() || !(self.getItem().getItem() instanceof CasingItem)) {
            return;
        }
        cir.setReturnValue(false);
    }
}
