package com.mojang.brigadier.arguments;

/** Stand-in for Brigadier's ArgumentType: reads one word. */
public interface ArgumentType<T> {

    // Null when the word is not of this type.
    T parse(String word);
}
