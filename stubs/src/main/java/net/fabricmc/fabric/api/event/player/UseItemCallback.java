// Stand-in for Fabric API's UseItemCallback: the first result that is not PASS wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface UseItemCallback {

    Event<UseItemCallback> EVENT = new Event<>();

    InteractionResult interact(Player player, ServerLevel level, InteractionHand hand);
}
