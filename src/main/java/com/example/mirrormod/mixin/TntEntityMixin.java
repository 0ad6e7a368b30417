package com.example.mirrormod.mixin;

import com.example.mirrormod.MirrorMod;

import net.minecraft.class_1541;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each TNT explosion to the mod before it happens, so a chunk whose own mirrored TNT went
 * off is left out of the replayed blast.
 */
@Mixin(class_1541.class)
public abstract class TntEntityMixin {

    @Inject(method = "method_6971", at = @At("HEAD"))
    private void mirrormod$onExplode(CallbackInfo ci) {
        MirrorMod.onSourceTntExplode((class_1541) (Object) this);
    }
}
