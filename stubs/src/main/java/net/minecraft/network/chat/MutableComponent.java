// Stand-in for Minecraft's MutableComponent; equal text, style and siblings make equal components.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {

    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> update) {
        style = update.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting color) {
        return withStyle(s -> s.withColor(color));
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        siblings.forEach(sibling -> sb.append(sibling.getString()));
        return sb.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && text.equals(other.text)
                && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, style, siblings);
    }
}
