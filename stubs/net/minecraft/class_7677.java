// Stand-in for the game (Minecraft): a metadata section type, its name in pack.mcmeta and how to read it.
package net.minecraft;

import com.google.gson.JsonObject;

import java.util.function.Function;

public record class_7677<T>(String name, Function<JsonObject, T> reader) {}
