package com.obdedor.lifesteal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persists combat-log offenses per player in a local JSON file {@code config/lifesteal_combatlog.json}.
 * The first two logs warn, the third and onward ban for a progressively longer duration, and
 * 7 days of clean behaviour reset the offense count.
 */
public final class CombatLogTracker {

    /**
     * Resolved relative to the process working directory, so the file lands beside the server's
     * config folder.
     */
    private static final Path FILE_PATH = Paths.get("config", "lifesteal_combatlog.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 7 days = 604,800,000 ms.
     */
    private static final long CLEAN_RESET_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    private static final long BASE_BAN_MILLIS = 60L * 60L * 1000L;
    private static final long BAN_INCREMENT_MILLIS = 30L * 60L * 1000L;

    private CombatLogTracker() {}

    /**
     * Times are epoch milliseconds; 0 in lastOffenseTime or bannedUntil means it was never set.
     */
    public static final class Record {
        public int offenseCount;
        public long lastOffenseTime;
        public long bannedUntil;
        public boolean pendingWarningNotify;
        public int pendingWarningNumber;
        public String lastKnownUsername;
    }

    public static final class Result {
        /** Total offense count after recording this one. */
        public int offenseNumber;
        /** True if this offense triggered a ban. */
        public boolean banned;
        /** Ban duration in milliseconds, only meaningful when {@link #banned} is true. */
        public long banMillis;
    }

    private static final Map<UUID, Record> records = new ConcurrentHashMap<>();

    public static synchronized void load() {
        // Cleared first so a reload drops players no longer in the file.
        records.clear();
        if (!Files.exists(FILE_PATH)) return;
        try (Reader reader = Files.newBufferedReader(FILE_PATH, StandardCharsets.UTF_8)) {
            Type type = new TypeToken<Map<String, Record>>() {}.getType();
            Map<String, Record> loaded = GSON.fromJson(reader, type);
            if (loaded != null) {
                for (Map.Entry<String, Record> e : loaded.entrySet()) {
                    // A malformed UUID key throws into the catch below, keeping only the entries
                    // read before it.
                    records.put(UUID.fromString(e.getKey()), e.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static synchronized void save() {
        try {
            Files.createDirectories(FILE_PATH.getParent());
            // JSON object keys must be strings, so UUIDs are written in their string form.
            Map<String, Record> toSave = new HashMap<>();
            for (Map.Entry<UUID, Record> e : records.entrySet()) {
                toSave.put(e.getKey().toString(), e.getValue());
            }
            try (Writer writer = Files.newBufferedWriter(FILE_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(toSave, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Milliseconds remaining on a combat-log ban, or 0 if not banned. */
    public static synchronized long getRemainingBanMillis(UUID uuid) {
        Record r = records.get(uuid);
        if (r == null) return 0;
        // Clamped so an expired ban or a never-banned record (bannedUntil 0) reads as 0.
        return Math.max(r.bannedUntil - System.currentTimeMillis(), 0);
    }

    /** Records a new combat-log offense, returning the outcome the caller needs to act on. */
    public static synchronized Result registerOffense(UUID uuid, String username) {
        Record r = records.computeIfAbsent(uuid, id -> new Record());
        long now = System.currentTimeMillis();
        // The clean-period reset is checked only when a new offense arrives; lastOffenseTime 0
        // marks a fresh record.
        if (r.lastOffenseTime > 0 && now - r.lastOffenseTime >= CLEAN_RESET_MILLIS) {
            r.offenseCount = 0;
        }
        r.offenseCount++;
        r.lastOffenseTime = now;
        r.lastKnownUsername = username;

        Result result = new Result();
        result.offenseNumber = r.offenseCount;
        // Offenses 1 and 2 queue a warning to show later; a ban queues no warning.
        if (r.offenseCount <= 2) {
            result.banned = false;
            r.pendingWarningNotify = true;
            r.pendingWarningNumber = r.offenseCount;
        } else {
            // Offense 3 bans 60 min, 4 bans 90 min, 5 bans 120 min. The long increment keeps this
            // in long arithmetic.
            long banMillis = BASE_BAN_MILLIS + (r.offenseCount - 3) * BAN_INCREMENT_MILLIS;
            r.bannedUntil = now + banMillis;
            result.banned = true;
            result.banMillis = banMillis;
        }
        // Written on every offense so counts survive a restart.
        save();
        return result;
    }

    /**
     * If {@code uuid} has an unread warning, marks it read and returns the warning number that was
     * pending. Returns null if nothing is pending.
     */
    public static synchronized Integer consumePendingWarning(UUID uuid) {
        Record r = records.get(uuid);
        if (r != null && r.pendingWarningNotify) {
            r.pendingWarningNotify = false;
            int number = r.pendingWarningNumber;
            save();
            return number;
        }
        return null;
    }

    public static synchronized Iterable<UUID> trackedUuids() {
        // Snapshot copy, so callers can iterate while records change.
        return new ArrayList<>(records.keySet());
    }
}
