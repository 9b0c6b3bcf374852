// Stand-in for Minecraft's Filterable: here only the raw value, no chat filter.
package net.minecraft.server.network;

public record Filterable<T>(T raw) {

    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value);
    }
}
