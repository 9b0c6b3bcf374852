// Stand-in for Minecraft's StoredUserList: the op or ban list, one entry per player UUID.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

public class StoredUserList<E extends StoredUserEntry> {

    private final List<E> entries = new ArrayList<>();

    public List<E> getEntries() {
        return entries;
    }

    public E get(NameAndId user) {
        return entries.stream().filter(e -> e.getUser().id().equals(user.id())).findFirst().orElse(null);
    }

    public void add(E entry) {
        remove(entry.getUser());
        entries.add(entry);
    }

    public void remove(NameAndId user) {
        entries.removeIf(e -> e.getUser().id().equals(user.id()));
    }
}
