// Stand-in for Minecraft's Style: colour, bold and the click and hover events.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {

    public static final Style EMPTY = new Style(null, false, null, null);

    public Style withColor(ChatFormatting color) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    /**
     * A boolean here, so unset equals false; Minecraft takes a nullable Boolean.
     */
    public Style withBold(boolean bold) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }
}
