// Stand-in for Minecraft's CreativeModeTabs.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {

    public static final ResourceKey COMBAT = new ResourceKey("minecraft:combat");

    private CreativeModeTabs() {}
}
