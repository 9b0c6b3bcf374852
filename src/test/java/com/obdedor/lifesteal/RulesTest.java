/*
 * Checks the rules under the player-facing features one branch at a time. These are
 * CombatLogTracker's offense counting, ban lengths, reset and file loading, ModConfig's fallback
 * on a bad file, and the refusals of withdraw and revive. Tracker and config methods are called
 * directly where a rule is internal, and console lines go through ServerTest.run where the result
 * shows to players. Files and static state that a test changes are written back in finally blocks,
 * because every test class shares them.
 */
package com.obdedor.lifesteal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdedor.lifesteal.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The rules, branches and error paths the jobs rest on. */
class RulesTest extends ServerTest {

    @Test
    void combatLogOffensesWarnTwiceThenBanLongerAndResetAfterSevenDays() throws Exception {
        // A name-based offline id lets the tracker be driven without any joined player.
        UUID uuid = NameAndId.offline("Tracked1").id();
        CombatLogTracker.Result first = CombatLogTracker.registerOffense(uuid, "Tracked1");
        assertFalse(first.banned);
        // The first offense leaves one pending warning numbered 1; consuming returns it once, then
        // null.
        assertEquals(1, CombatLogTracker.consumePendingWarning(uuid));
        assertNull(CombatLogTracker.consumePendingWarning(uuid));
        assertFalse(CombatLogTracker.registerOffense(uuid, "Tracked1").banned);
        // Offenses 1 and 2 only warn. Offense 3 bans for 60 minutes and offense 4 for 90.
        assertEquals(60 * 60000L, CombatLogTracker.registerOffense(uuid, "Tracked1").banMillis);
        CombatLogTracker.Result fourth = CombatLogTracker.registerOffense(uuid, "Tracked1");
        assertTrue(fourth.banned);
        assertEquals(90 * 60000L, fourth.banMillis);

        // After loading from the file the fourth ban is still there, with more than 89 of its 90
        // minutes left.
        CombatLogTracker.load();
        assertTrue(CombatLogTracker.getRemainingBanMillis(uuid) > 89 * 60000L);
        // With the last offense moved 8 days back, past the seven-day window, counting starts
        // again at 1.
        editCombatRecord("Tracked1", "lastOffenseTime", System.currentTimeMillis() - 8L * 24 * 60 * 60000);
        assertEquals(1, CombatLogTracker.registerOffense(uuid, "Tracked1").offenseNumber);

        String saved = Files.readString(COMBAT_LOG_FILE);
        UUID before = NameAndId.offline("Tracked2").id();
        try {
            // The file holds one valid id and one key that is not a UUID. Loading keeps only the
            // valid record and skips the other without failing.
            Files.writeString(COMBAT_LOG_FILE, "{\"" + before + "\": {\"offenseCount\": 1}, \"not-a-uuid\": {}}");
            CombatLogTracker.load();
            List<UUID> tracked = new ArrayList<>();
            CombatLogTracker.trackedUuids().forEach(tracked::add);
            assertEquals(List.of(before), tracked);
        } finally {
            // The saved file is written back and reloaded, so later tests see the records from
            // before.
            Files.writeString(COMBAT_LOG_FILE, saved);
            CombatLogTracker.load();
        }
    }

    @Test
    void invalidRecipeFallsBackInMemoryAndMissingKeysAreWrittenBack() throws Exception {
        Path file = Paths.get("config", "lifesteal", "config.json");
        try {
            // An empty pattern makes the heart recipe invalid, while maxHearts 15 is a valid
            // value.
            Files.writeString(file, "{\"maxHearts\": 15, \"heartRecipe\": {\"pattern\": [], \"key\": {\"A\": \"minecraft:stone\"},"
                    + " \"customName\": \"Broken\", \"nameColor\": \"red\"}}");
            ModConfig.load();
            assertEquals(15, ModConfig.maxHearts);
            // Only the bad recipe falls back, in memory, to the default named Heart. The file
            // keeps the written Broken values and gains the keys it lacked, such as
            // combatLogCooldownSeconds 20.
            assertEquals("Heart", ModConfig.heartRecipe.customName);
            String written = Files.readString(file);
            assertTrue(written.contains("\"combatLogCooldownSeconds\": 20"));
            assertTrue(written.contains("\"customName\": \"Broken\""));

            Files.writeString(file, "{\"maxHearts\": 15,"); // a syntax error: all defaults
            ModConfig.load();
            assertEquals(20, ModConfig.maxHearts);
        } finally {
            // Deleting the file and loading again resets the static fields to their defaults for
            // the tests that follow.
            Files.delete(file);
            ModConfig.load();
        }
    }

    @Test
    void withdrawRefusesLastHeartAndFullInventory() {
        // Wr1 has 10 hearts, so withdrawing 10 would leave 0 and is refused.
        assertTrue(run("join Wr1", "Wr1 /withdraw 10").contains("[Wr1] You cannot withdraw down to 0 hearts!"));
        List<ItemStack> slots = player("Wr1").getInventory().getNonEquipmentItems();
        // Each non-equipment slot now holds a book, so no slot is left for a Heart.
        for (int i = 0; i < slots.size(); i++)
            slots.set(i, new ItemStack(Items.WRITTEN_BOOK, 1));
        assertTrue(run("Wr1 /withdraw 1").contains("[Wr1 title] ⚠ Your inventory is full!"));

        // A stack of 60 Hearts takes 4 more up to 64, so withdraw 4 succeeds (20.0 - 8 = 12.0).
        // Withdraw 1 then finds no room.
        slots.set(0, LifestealMod.createHeartStack(60));
        String out = run("Wr1 /withdraw 4", "Wr1 /withdraw 1", "inv Wr1");
        assertTrue(out.contains("[Wr1] Successfully withdrawn 4 heart(s)."));
        assertTrue(out.contains("[Wr1 title] ⚠ Your inventory is full!"));
        assertTrue(out.contains("[Wr1 inventory] max health 12.0, Heart x64"));
    }

    @Test
    void reviveRefusesWithoutBookAndForCombatLogOrMissingBans() {
        run("join Rr1", "op Rr1", "ban Rr1b You ran out of hearts!");
        ItemStack renamed = new ItemStack(Items.WRITTEN_BOOK, 1); // renamed in an anvil: a name without style
        renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Revival Book"));
        List<ItemStack> slots = player("Rr1").getInventory().getNonEquipmentItems();
        slots.set(0, renamed);
        // A book that only carries the text Revival Book is not accepted, so this revive is
        // refused.
        String out = run("Rr1 /revive Rr1b");
        slots.set(0, ItemStack.EMPTY);
        // With a real book, a combat-log temp ban and a name that has no ban are both refused. The
        // book is kept, and Rr1b stays banned.
        out += run("Rr1 /lifesteal give revivebook", "ban Rr1c You got Temp ban for Combat Log, Estimated Time : 1h 0m",
                "Rr1 /revive Rr1c", "Rr1 /revive Nobody", "inv Rr1");
        assertTrue(out.contains("[Rr1] You must hold the Revival Book to use it!"));
        assertTrue(out.contains("[Rr1] Rr1c is no longer banned, or is only temp-banned for combat logging"));
        assertTrue(out.contains("[Rr1] Nobody is no longer banned"));
        assertTrue(out.contains("Revival Book x1"));
        assertEquals("You ran out of hearts!", banReason("Rr1b"));
    }
}
