// Stand-in for Minecraft's Component: styled text with siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this component and its siblings, with its § codes. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();
}
