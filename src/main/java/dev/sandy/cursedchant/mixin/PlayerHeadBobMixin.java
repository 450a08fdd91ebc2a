/*
 * After the player model is posed, reads a per-entity offset from ChantClient and tilts the
 * model's head by it.
 */
package dev.sandy.cursedchant.mixin;

import dev.sandy.cursedchant.client.ChantClient;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Adds the chant head-bob offset (in degrees) to the head's pitch after the model is posed.
@Mixin(PlayerModel.class)
public abstract class PlayerHeadBobMixin {

    /**
     * TAIL runs after setupAnim's own posing, so the offset is added on top of the look pitch
     * instead of being overwritten by it.
     */
    @Inject(
            method = {"setupAnim", "m_6973_"},
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void cursedfatevc$bop(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                  float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The Object cast lets the pattern check compile against LivingEntity; non-player entities
        // keep their pose.
        if (!((Object) entity instanceof AbstractClientPlayer player)) return;
        float degrees = ChantClient.headBobOffset(player.m_19879_());
        // A zero offset leaves the rotation alone. Degrees are converted to radians: 10 degrees
        // adds about 10 × 0.01745 = 0.1745.
        if (degrees != 0.0f) {
            PlayerModel<?> model = (PlayerModel<?>) (Object) this;
            float radians = degrees * ((float) Math.PI / 180.0f);
            model.f_102808_.f_104203_ += radians;
            model.f_102809_.f_104203_ += radians;
        }
    }
}
