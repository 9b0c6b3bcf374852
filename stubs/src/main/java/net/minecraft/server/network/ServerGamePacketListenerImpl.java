// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The client shows the packets that carry a title; the others change nothing it prints. */
    public void send(Object packet) {
        if (packet instanceof ClientboundSetTitleTextPacket title)
            MinecraftServer.show(player.getScoreboardName() + " title", title.text().getString());
    }

    public void disconnect(Component reason) {
        MinecraftServer.show("server", player.getScoreboardName() + " was kicked: " + reason.getString());
        onDisconnect();
    }

    /** The client has gone: DISCONNECT fires, then the player leaves the list. */
    public void onDisconnect() {
        MinecraftServer server = player.level().getServer();
        ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.accept(this, server));
        server.getPlayerList().remove(player);
    }
}
