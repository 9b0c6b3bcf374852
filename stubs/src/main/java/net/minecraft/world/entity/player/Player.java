// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Here Player extends Entity directly and leaves getItemInHand abstract, while Minecraft's Player
 * extends LivingEntity, which implements that method.
 */
public abstract class Player extends Entity {

    public abstract ItemStack getItemInHand(InteractionHand hand);
}
