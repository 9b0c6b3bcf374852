// Stand-in for Fabric API's CommandRegistrationCallback; the registry access and environment are unused here.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;

@FunctionalInterface
public interface CommandRegistrationCallback {

    Event<CommandRegistrationCallback> EVENT = new Event<>();

    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registryAccess, Object environment);
}
