// Stand-in for Minecraft's ServerPlayer: name, UUID, max health, inventory and what the player sees.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {

    public ServerGamePacketListenerImpl connection;
    private final ServerLevel level;
    private final NameAndId nameAndId;
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    private final Inventory inventory = new Inventory();
    private float health = 20.0f;

    public ServerPlayer(ServerLevel level, NameAndId nameAndId) {
        this.level = level;
        this.nameAndId = nameAndId;
    }

    public NameAndId nameAndId() {
        return nameAndId;
    }

    public UUID getUUID() {
        return nameAndId.id();
    }

    public String getScoreboardName() {
        return nameAndId.name();
    }

    public ServerLevel level() {
        return level;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Only max health exists here; other attributes give null, though Minecraft's players
        // carry many more.
        return attribute.equals(Attributes.MAX_HEALTH) ? maxHealth : null;
    }

    public void setHealth(float health) {
        // Stored unclamped here; Minecraft clamps health between zero and the max health.
        this.health = health;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    public ItemStack getOffhandItem() {
        return inventory.offhand;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    /** Every player stands at the world spawn of the stand-in. */
    public double getX() {
        return 0.5;
    }

    public double getY() {
        return 64.0;
    }

    public double getZ() {
        return 0.5;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Chat, or the action bar when {@code overlay} is true. */
    public void sendSystemMessage(Component message, boolean overlay) {
        MinecraftServer.show(overlay ? getScoreboardName() + " action bar" : getScoreboardName(), message.getString());
    }

    public void drop(ItemStack stack, boolean throwRandomly) {
        // Only printed: no item entity is spawned as in Minecraft, and throwRandomly is ignored.
        MinecraftServer.show("world", getScoreboardName() + " dropped " + stack.getCount() + " "
                + stack.getHoverName().getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level.getServer(), this);
    }
}
