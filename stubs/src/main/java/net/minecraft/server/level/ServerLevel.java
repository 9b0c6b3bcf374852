// Stand-in for Minecraft's ServerLevel: the overworld of the stand-in server.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

public class ServerLevel {

    private static final ResourceKey OVERWORLD = new ResourceKey("minecraft:overworld");

    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean isClientSide() {
        return false;
    }

    /**
     * Always overworld here, unlike Minecraft's nether and end levels.
     */
    public ResourceKey dimension() {
        return OVERWORLD;
    }
}
