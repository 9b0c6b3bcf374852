// Stand-in for Minecraft's Attributes.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {

    /**
     * A plain Attribute here, while Minecraft's MAX_HEALTH is a Holder of an Attribute.
     */
    public static final Attribute MAX_HEALTH = new Attribute("minecraft:max_health");

    private Attributes() {}
}
