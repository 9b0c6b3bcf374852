// Stand-in for Minecraft's UserBanListEntry: a banned player and the reason.
package net.minecraft.server.players;

public class UserBanListEntry extends StoredUserEntry {

    private final String reason;

    public UserBanListEntry(NameAndId user, String reason) {
        super(user);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
