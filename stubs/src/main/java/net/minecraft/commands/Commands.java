// Stand-in for Minecraft's Commands: the dispatcher the mod registers into, and the host's part of
// the vanilla commands the mod issues (ban, pardon, op; any other is printed as run).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.StoredUserEntry;
import net.minecraft.server.players.UserBanListEntry;

public class Commands {

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        String[] words = command.split(" ", 3);
        PlayerList players = source.getServer().getPlayerList();
        // Any source may run ban, pardon and op here, while vanilla requires operator permission
        // for them.
        switch (words[0]) {
            // Unlike vanilla /ban, an online player stays connected here.
            case "ban" -> players.getBans().add(new UserBanListEntry(players.nameAndId(words[1]),
                    words.length > 2 ? words[2] : "Banned by an operator."));
            case "pardon" -> players.getBans().remove(players.nameAndId(words[1]));
            case "op" -> players.getOps().add(new StoredUserEntry(players.nameAndId(words[1])));
            default -> {
                if (dispatcher.getRoot().getChildren().stream().noneMatch(c -> c.getName().equals(words[0]))) {
                    MinecraftServer.show("server", "ran: " + command);
                    return;
                }
                try {
                    dispatcher.execute(command, source);
                } catch (CommandSyntaxException e) {
                    source.sendFailure(Component.literal(e.getMessage()));
                }
            }
        }
    }
}
