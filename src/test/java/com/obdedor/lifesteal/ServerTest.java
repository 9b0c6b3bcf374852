/*
 * Gives the test classes one server, started through Main.start, plus helpers that drive it and
 * read back its state. The helpers that run something capture what is printed to System.out while
 * it runs, so tests assert on console text. Other helpers read players, attributes and the ban
 * list from the static server, or edit the combat-log file and reload CombatLogTracker from it.
 */
package com.obdedor.lifesteal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-in server once for all tests, from a working directory without config/ or world/;
 * tests keep apart by player names.
 */
abstract class ServerTest {

    /**
     * The tracker's file sits under config, which startServer empties before the start.
     */
    static final Path COMBAT_LOG_FILE = Paths.get("config", "lifesteal_combatlog.json");
    static MinecraftServer server;
    static String startOutput;

    @BeforeAll
    static synchronized void startServer() throws IOException {
        // JUnit calls this for each subclass, so the null check limits the JVM to one start;
        // synchronized guards that check.
        if (server != null)
            return;
        for (String dir : new String[] {"config", "world"}) {
            if (Files.exists(Paths.get(dir))) {
                try (Stream<Path> files = Files.walk(Paths.get(dir))) {
                    // Reverse order deletes the files before the folders that hold them, since a
                    // folder must be empty to be deleted.
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        startOutput = output(() -> {
            try {
                // The startup output is kept in startOutput for tests about what the mod did at
                // start.
                server = Main.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** What the console prints while {@code action} runs. */
    static String output(Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure text such as ⚔ reaches the buffer intact.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // The console is restored in finally, so a failing action does not leave output
            // captured.
            System.setOut(console);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    static String run(String... lines) {
        // The lines run one at a time, in order, and their output is captured as one string.
        return output(() -> Stream.of(lines).forEach(Main::run));
    }

    static String ticks(int count) {
        return output(() -> {
            for (int i = 0; i < count; i++)
                server.tick();
        });
    }

    static ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    static void setMaxHealth(String name, double value) {
        player(name).getAttribute(Attributes.MAX_HEALTH).setBaseValue(value);
    }

    static String banReason(String name) {
        return server.getPlayerList().getBans().getEntries().stream()
                .filter(e -> e.getUser().name().equals(name)).map(e -> e.getReason()).findFirst().orElse(null);
    }

    /** Sets one field of a player's record in the combat-log file, then reloads the tracker from it. */
    static void editCombatRecord(String name, String field, long value) {
        try {
            JsonObject records = JsonParser.parseString(Files.readString(COMBAT_LOG_FILE)).getAsJsonObject();
            // The player must already have a record under their UUID, or this throws.
            records.getAsJsonObject(server.getPlayerList().nameAndId(name).id().toString()).addProperty(field, value);
            Files.writeString(COMBAT_LOG_FILE, records.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CombatLogTracker.load();
    }
}
