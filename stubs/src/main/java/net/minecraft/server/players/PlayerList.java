// Stand-in for Minecraft's PlayerList: the players online, those seen before (as a world save keeps
// them), the ban list and the op list.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {

    private final MinecraftServer server;
    private final Map<String, ServerPlayer> known = new HashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final StoredUserList<UserBanListEntry> bans = new StoredUserList<>();
    private final StoredUserList<StoredUserEntry> ops = new StoredUserList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** A client logs in: refused while banned, else online as the player it was before, and JOIN fires. */
    public void join(String name) {
        NameAndId user = nameAndId(name);
        UserBanListEntry ban = bans.get(user);
        if (ban != null) {
            MinecraftServer.show("server", name + " could not join: " + ban.getReason());
            return;
        }
        ServerPlayer player = known.computeIfAbsent(key(name), key -> new ServerPlayer(server.overworld(), user));
        player.connection = new ServerGamePacketListenerImpl(player);
        players.add(player);
        ServerPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(player.connection, null, server));
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /** The server stops: every player online is disconnected. */
    public void removeAll() {
        new ArrayList<>(players).forEach(player -> player.connection.onDisconnect());
    }

    /** The known player's name and UUID, or the offline-mode ones for a name never seen. */
    public NameAndId nameAndId(String name) {
        ServerPlayer player = known.get(key(name));
        return player != null ? player.nameAndId() : NameAndId.offline(name);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getScoreboardName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public StoredUserList<UserBanListEntry> getBans() {
        return bans;
    }

    public StoredUserList<StoredUserEntry> getOps() {
        return ops;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        MinecraftServer.show("broadcast", message.getString());
    }
}
