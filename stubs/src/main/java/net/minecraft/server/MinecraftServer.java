// Stand-in for Minecraft's MinecraftServer: the world folder, the commands, the players and a tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {

    private final Path worldPath = Paths.get("world");
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld = new ServerLevel(this);

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    /** One server tick: END_SERVER_TICK fires. */
    public void tick() {
        ServerTickEvents.END_SERVER_TICK.listeners().forEach(l -> l.accept(this));
    }

    /** Prints what {@code who} sees, without the § formatting codes a client renders. */
    public static void show(String who, String text) {
        System.out.println("[" + who + "] " + text.replaceAll("§.", ""));
    }
}
