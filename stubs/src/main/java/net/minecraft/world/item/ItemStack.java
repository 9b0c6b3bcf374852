// Stand-in for Minecraft's ItemStack: an item, a count and a map of components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * Returns nothing here, while Minecraft's set returns the value it replaced.
     */
    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public boolean is(Item item) {
        return this.item == item;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public int getCount() {
        return count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public int getMaxStackSize() {
        return item.maxStackSize();
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(item.name());
    }

    /** Takes {@code amount} off this stack into a new stack with the same components. */
    public ItemStack split(int amount) {
        // Unlike Minecraft, which caps the amount at the current count, this stub does not, so a
        // too-large amount leaves this stack's count negative.
        ItemStack part = new ItemStack(item, amount);
        part.components.putAll(components);
        shrink(amount);
        return part;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item && a.components.equals(b.components);
    }
}
