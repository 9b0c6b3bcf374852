// Stand-in for Minecraft's Inventory: 36 main slots (the first 9 the hotbar) and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {

    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    /** The hotbar slot in the main hand. */
    public int selected;
    public ItemStack offhand = ItemStack.EMPTY;

    public List<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    /** Tops up equal stacks, then fills empty slots; true when all of {@code stack} found room. */
    public boolean add(ItemStack stack) {
        for (ItemStack slot : items) {
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        return stack.isEmpty();
    }
}
