// Stand-in for Minecraft's EntityArgument: an online player by name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument {

    private EntityArgument() {}

    public static ArgumentType<String> player() {
        return word -> word;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        // Only matched as a name; Minecraft also resolves selectors such as @p.
        ServerPlayer player = context.getSource().getServer().getPlayerList()
                .getPlayerByName(context.getArgument(name, String.class));
        if (player == null)
            throw new CommandSyntaxException("No player was found");
        return player;
    }
}
