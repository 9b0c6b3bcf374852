// Stand-in for Minecraft's ResourceKey: a dimension or creative tab by its id.
package net.minecraft.resources;

public record ResourceKey(String identifier) {}
