// Stand-in for Minecraft's CommandSourceStack: the console, or a player.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {

    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public Entity getEntity() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null)
            throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void sendFailure(Component message) {
        // Sent as is here; Minecraft's sendFailure colours the message red.
        sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        if (player != null)
            player.sendSystemMessage(message);
        else
            MinecraftServer.show("server", message.getString());
    }
}
