// Stand-in for Minecraft's Items: the two the mod uses.
package net.minecraft.world.item;

public final class Items {

    public static final Item NETHER_STAR = new Item("Nether Star", 64);
    public static final Item WRITTEN_BOOK = new Item("Written Book", 16);

    private Items() {}
}
