// Stand-in for Minecraft's Item: its name and how many stack.
package net.minecraft.world.item;

public record Item(String name, int maxStackSize) {}
