// Stand-in for Fabric API's ServerPlayConnectionEvents; the packet sender is unused here.
package net.fabricmc.fabric.api.networking.v1;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {

    public static final Event<Join> JOIN = new Event<>();
    public static final Event<BiConsumer<ServerGamePacketListenerImpl, MinecraftServer>> DISCONNECT = new Event<>();

    private ServerPlayConnectionEvents() {}

    @FunctionalInterface
    public interface Join {
        /**
         * The sender is an Object, given as null, unlike Fabric's PacketSender.
         */
        void onPlayReady(ServerGamePacketListenerImpl handler, Object sender, MinecraftServer server);
    }
}
