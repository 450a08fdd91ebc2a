/*
 * Marks the two Shinjuku showdown move procedures as routable and passes each of their move rolls,
 * Mth.m_216271_(random, min, max) by call ordinal 0 to 4, through SpeechTechniqueTargets, which
 * changes a roll only while it is forcing a move on that thread.
 */
package dev.sandy.cursedchant.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.sandy.cursedchant.compat.SpeechTechniqueTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// Both procedures get both markers and the same roll hooks: selectGojo leaves Sukuna requests
// alone and selectSukuna leaves Gojo requests alone, so chaining them is right for either NPC.
@Pseudo
@Mixin(targets = {
        "cursedfate.procedures.ShinjukuShowdownGojoMovesProcedure",
        "cursedfate.procedures.ShinjukuShowdownSukunaMovesProcedure"
}, remap = false)
public abstract class NativeNpcRouteMixin {

    @Unique
    private static boolean speechfate$gojoRouteAvailable() {
        return true;
    }

    @Unique
    private static boolean speechfate$sukunaRouteAvailable() {
        return true;
    }

    @Unique
    private static int speechfate$route(int roll, int ordinal) {
        return SpeechTechniqueTargets.selectSukuna(SpeechTechniqueTargets.selectGojo(roll, ordinal), ordinal);
    }

    @ModifyExpressionValue(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;m_216271_(Lnet/minecraft/util/RandomSource;II)I", ordinal = 0, remap = false),
            require = 0, remap = false)
    private static int speechfate$roll0(int roll) {
        return speechfate$route(roll, 0);
    }

    @ModifyExpressionValue(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;m_216271_(Lnet/minecraft/util/RandomSource;II)I", ordinal = 1, remap = false),
            require = 0, remap = false)
    private static int speechfate$roll1(int roll) {
        return speechfate$route(roll, 1);
    }

    @ModifyExpressionValue(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;m_216271_(Lnet/minecraft/util/RandomSource;II)I", ordinal = 2, remap = false),
            require = 0, remap = false)
    private static int speechfate$roll2(int roll) {
        return speechfate$route(roll, 2);
    }

    @ModifyExpressionValue(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;m_216271_(Lnet/minecraft/util/RandomSource;II)I", ordinal = 3, remap = false),
            require = 0, remap = false)
    private static int speechfate$roll3(int roll) {
        return speechfate$route(roll, 3);
    }

    @ModifyExpressionValue(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;m_216271_(Lnet/minecraft/util/RandomSource;II)I", ordinal = 4, remap = false),
            require = 0, remap = false)
    private static int speechfate$roll4(int roll) {
        return speechfate$route(roll, 4);
    }
}
