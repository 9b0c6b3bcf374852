// Stand-in for Minecraft's StoredUserEntry: an entry of the op or ban list.
package net.minecraft.server.players;

public class StoredUserEntry {

    private final NameAndId user;

    public StoredUserEntry(NameAndId user) {
        this.user = user;
    }

    public NameAndId getUser() {
        return user;
    }
}
