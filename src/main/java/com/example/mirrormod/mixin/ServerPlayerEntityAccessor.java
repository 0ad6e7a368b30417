package com.example.mirrormod.mixin;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The language that the player's client reports is a private field of the player with no public
 * getter; replies are translated into it.
 */
@Mixin(class_3222.class)
public interface ServerPlayerEntityAccessor {

    @Accessor("field_13981")
    String mirrormod$getLanguage();
}
