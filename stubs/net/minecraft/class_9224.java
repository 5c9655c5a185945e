// Stand-in for the game (Minecraft): the location info of a pack, handed to it when it is opened.
package net.minecraft;

public record class_9224(String id) {}
