/*
 * Runs each player-facing feature of the lifesteal mod end to end by feeding console lines to the
 * shared server through run, then checking the printed text, the ban list and player attributes. A
 * line of the form "Name /command" runs as that player, and a bare command line runs as the
 * server. Lines such as join, kill, hit, use or die drive game events, and inv prints a player's
 * max health and items. Tests that change ModConfig's static fields restore them in finally
 * blocks, because the server and config are shared by every test class. Each test uses its own
 * player names, so state one test leaves behind does not reach another.
 */
package com.obdedor.lifesteal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdedor.lifesteal.config.ModConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** One test a job of shared/jobs.md, driven through the stand-in server's console. */
class JobsTest extends ServerTest {

    /**
     * The server was started once, in ServerTest.startServer, from a working directory with no
     * config folder, so this file holds the defaults the mod wrote on start.
     */
    @Test
    void startWritesDefaultConfig() throws Exception {
        JsonObject config = JsonParser.parseString(
                Files.readString(Paths.get("config", "lifesteal", "config.json"))).getAsJsonObject();
        assertEquals(20, config.get("maxHearts").getAsInt());
        assertFalse(config.get("naturalDeathHeartLoss").getAsBoolean());
        assertEquals("Revival Book", config.getAsJsonObject("revivalBookRecipe").get("customName").getAsString());
    }

    @Test
    void recipeDatapackIsWrittenAndReloaded() throws Exception {
        // The mod writes its recipes and its advancement as a generated datapack under the world
        // folder.
        Path pack = Paths.get("world", "datapacks", "lifesteal_generated");
        JsonObject heart = JsonParser.parseString(
                Files.readString(pack.resolve("data/lifesteal/recipe/heart.json"))).getAsJsonObject();
        assertEquals("DED", heart.getAsJsonArray("pattern").get(0).getAsString());
        assertEquals("minecraft:nether_star", heart.getAsJsonObject("key").get("G").getAsString());
        JsonObject name = heart.getAsJsonObject("result").getAsJsonObject("components")
                .getAsJsonObject("minecraft:custom_name");
        assertEquals("Heart", name.get("text").getAsString());
        assertEquals("red", name.get("color").getAsString());
        assertTrue(Files.exists(pack.resolve("pack.mcmeta")));
        assertTrue(Files.exists(pack.resolve("data/lifesteal/recipe/revival_book.json")));
        assertTrue(Files.exists(pack.resolve("data/lifesteal/advancement/unlock_revival_book.json")));
        // startOutput was captured while the server started, so the reload must run during start,
        // after the pack was written.
        assertTrue(startOutput.contains("[server] ran: reload"));
    }

    @Test
    void joinUnlocksRecipes() {
        String out = run("join Jo3");
        assertTrue(out.contains("ran: recipe give Jo3 lifesteal:heart"));
        assertTrue(out.contains("ran: recipe give Jo3 lifesteal:revival_book"));
    }

    @Test
    void withdrawTurnsHeartsIntoItems() {
        // Max health is two points per heart, so withdrawing 3 of the 10 hearts gives 20 - 6 =
        // 14.0. Withdrawing 0 is refused by the command's argument range, whose minimum is 1,
        // before the command itself runs.
        String out = run("join Wd4", "Wd4 /withdraw 3", "inv Wd4", "Wd4 /withdraw 0");
        assertTrue(out.contains("[Wd4] Successfully withdrawn 3 heart(s)."));
        assertTrue(out.contains("[Wd4 inventory] max health 14.0, Heart x3"));
        assertTrue(out.contains("[Wd4] Integer must not be less than 1, found 0"));
    }

    @Test
    void usingHeartAddsMaxHealthUpToCap() {
        // Give adds 2 Heart items without changing health; using one raises max health from 20.0
        // to 22.0 and leaves one item.
        String out = run("join Us5", "op Us5", "Us5 /lifesteal give heart 2", "use Us5", "inv Us5");
        assertTrue(out.contains("[Us5] You consumed a Heart! +1 Max Heart."));
        assertTrue(out.contains("max health 22.0, Heart x1"));
        // A cap of 11 hearts is 22.0 health, exactly what Us5 has, so the next use is refused and
        // the item is kept. The cap is put back even if the run throws, since the field is static
        // and shared.
        ModConfig.maxHearts = 11;
        try {
            out = run("use Us5", "inv Us5");
        } finally {
            ModConfig.maxHearts = 20;
        }
        assertTrue(out.contains("[Us5] You are already at maximum health!"));
        assertTrue(out.contains("max health 22.0, Heart x1"));

        ItemStack renamed = new ItemStack(Items.NETHER_STAR, 1); // renamed in an anvil: a name without style
        renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Heart"));
        player("Us5").getInventory().getNonEquipmentItems().set(0, renamed);
        // Using this stack must not consume it, so a plain nether star that only carries the text
        // Heart is not taken for the mod's Heart item.
        assertFalse(run("use Us5").contains("You consumed a Heart!"));
    }

    @Test
    void giveIsForOperators() {
        // Gv6b is not an operator, so the lifesteal node is hidden and the line fails at its first
        // word. 65 is over the count limit of 64. Gv6b ends with 5 + 1 Hearts and the book, and
        // giving items leaves its health at 20.0.
        String out = run("join Gv6", "join Gv6b", "Gv6b /lifesteal give heart", "op Gv6",
                "Gv6 /lifesteal give heart 65", "Gv6 /lifesteal give heart 5 Gv6b", "Gv6 /lifesteal give revivebook Gv6b",
                "Gv6 /lifesteal give heart 1 Nobody", "lifesteal give heart 1 Gv6b", "inv Gv6b");
        assertTrue(out.contains("[Gv6b] Unknown or incomplete command"));
        assertTrue(out.contains("[Gv6] Integer must not be more than 64, found 65"));
        assertTrue(out.contains("[Gv6] Gave Heart to Gv6b"));
        assertTrue(out.contains("[Gv6] Gave Revival Book to Gv6b"));
        assertTrue(out.contains("[Gv6] No player was found"));
        assertTrue(out.contains("[server] Gave Heart to Gv6b"));
        assertTrue(out.contains("[Gv6b inventory] max health 20.0, Heart x6, Revival Book x1"));
    }

    @Test
    void creativeTabListsBothItems() {
        // The combat tab lists exactly these two items, Heart then Revival Book. Carriage returns
        // are removed so the comparison holds with either line ending.
        assertEquals("[combat tab] Heart\n[combat tab] Revival Book\n", run("tab combat").replace("\r", ""));
    }

    @Test
    void pvpKillStealsHeartAndLastHeartBans() {
        // One kill moves one heart: the killer goes from 20.0 to 22.0 max health, and the victim
        // goes from 20.0 to 18.0, which is 9 hearts.
        String out = run("join Kl8", "join Kl8b", "kill Kl8 Kl8b", "inv Kl8", "inv Kl8b");
        assertTrue(out.contains("[Kl8] You stole a heart from Kl8b!"));
        assertTrue(out.contains("[Kl8b] You lost a heart! Remaining hearts: 9"));
        assertTrue(out.contains("[Kl8 inventory] max health 22.0"));
        assertTrue(out.contains("[Kl8b inventory] max health 18.0"));

        // 40.0 puts the killer at the default cap of 20 hearts, and 2.0 leaves the victim one
        // heart. The heart then drops into the world as an item, and the victim, now out of
        // hearts, brings a lightning summon, a kick, a ban and a broadcast.
        setMaxHealth("Kl8", 40.0);
        setMaxHealth("Kl8b", 2.0);
        out = run("kill Kl8 Kl8b");
        assertTrue(out.contains("[world] Kl8 dropped 1 Heart"));
        assertTrue(out.contains("ran: execute in minecraft:overworld positioned 0.50 64.00 0.50 run summon minecraft:lightning_bolt"));
        assertTrue(out.contains("[server] Kl8b was kicked: You ran out of hearts and were eliminated!"));
        assertTrue(out.contains("[broadcast] Kl8b has run out of hearts and was eliminated!"));
        assertEquals("You ran out of hearts!", banReason("Kl8b"));
        // The elimination ban stays in force, so the player cannot rejoin.
        assertTrue(run("join Kl8b").contains("Kl8b could not join: You ran out of hearts!"));
    }

    @Test
    void naturalDeathCostsHeartOnlyWhenEnabled() {
        // With natural-death loss off, which is the default, dying keeps max health at 20.0.
        assertTrue(run("join Nd9", "die Nd9", "inv Nd9").contains("max health 20.0"));
        ModConfig.naturalDeathHeartLoss = true;
        String out;
        // Once loss is on, one death takes 20.0 to 18.0, and at 2.0 the next death bans. The
        // output joined over both runs must hold no lightning summon.
        try {
            out = run("die Nd9", "inv Nd9");
            setMaxHealth("Nd9", 2.0);
            out += run("die Nd9");
        } finally {
            ModConfig.naturalDeathHeartLoss = false;
        }
        assertTrue(out.contains("max health 18.0"));
        assertFalse(out.contains("lightning_bolt"));
        assertEquals("You ran out of hearts!", banReason("Nd9"));
    }

    @Test
    void revivalBookListsBannedPlayersSixAPage() {
        // The ban list is shared by every test, so it is emptied for the page counts below and
        // refilled in finally.
        List<UserBanListEntry> bans = server.getPlayerList().getBans().getEntries();
        List<UserBanListEntry> saved = new ArrayList<>(bans);
        bans.clear();
        try {
            String out = run("join Rb10", "op Rb10", "Rb10 /lifesteal give revivebook", "use Rb10");
            // With no bans, the first page shows only its header and the empty-list line.
            assertTrue(out.contains("[Rb10 book page 1] Banned Players: |  | No players are currently banned."));
            // Seven elimination bans at six a page: Banned10n1 to Banned10n6 fill page 1, and
            // Banned10n7 starts page 2.
            for (int i = 1; i <= 7; i++)
                run("ban Banned10n" + i + " You ran out of hearts!");
            // The combat-log temp ban must not appear in the book's list.
            out = run("ban Logger10 You got Temp ban for Combat Log, Estimated Time : 1h 0m", "use Rb10");
            assertTrue(out.contains("[Rb10 book page 1] click runs /revive Banned10n6"));
            assertTrue(out.contains("[Rb10 book page 2] click runs /revive Banned10n7"));
            assertFalse(out.contains("Logger10"));
        } finally {
            bans.clear();
            bans.addAll(saved);
        }
    }

    @Test
    void reviveWithBookPardonsInEitherHand() {
        // Reviving removes the ban and uses up the book, so the inventory line afterwards shows no
        // items at all.
        String out = run("join Rv11", "op Rv11", "Rv11 /lifesteal give revivebook", "ban Rv11b You ran out of hearts!",
                "Rv11 /revive Rv11b");
        assertTrue(out.contains("[broadcast] Rv11 has revived Rv11b using a Revival Book!"));
        assertNull(banReason("Rv11b"));
        assertEquals("[Rv11 inventory] max health 20.0", run("inv Rv11").strip());

        run("Rv11 /lifesteal give revivebook", "ban Rv11c You ran out of hearts!");
        Inventory inventory = player("Rv11").getInventory();
        // List.set returns the stack it replaced, so this one line empties slot 0 and moves that
        // book into the off hand.
        inventory.offhand = inventory.getNonEquipmentItems().set(0, ItemStack.EMPTY); // the book to the off hand
        assertTrue(run("Rv11 /revive Rv11c").contains("[broadcast] Rv11 has revived Rv11c"));
        assertNull(banReason("Rv11c"));
    }

    @Test
    void eliminatedPlayerReturnsWithFiveOrTenHearts() throws Exception {
        run("join El12", "op El12", "join El12b", "join El12c");
        setMaxHealth("El12b", 2.0);
        setMaxHealth("El12c", 2.0);
        // Both players are eliminated at one heart. El12b then returns through the book and El12c
        // through a console pardon, so the two returns differ only by cause.
        run("kill El12 El12b", "kill El12 El12c", "El12 /lifesteal give revivebook", "El12 /revive El12b", "pardon El12c");
        for (String field : new String[] {"eliminatedPlayers", "revivedByBook"}) { // a restart empties them
            Field set = LifestealMod.class.getDeclaredField(field);
            set.setAccessible(true);
            ((Set<?>) set.get(null)).clear();
        }
        // Calling the private loader rebuilds the cleared sets the way a start would. The join
        // messages below must therefore come from the state it reads back, not from anything kept
        // in memory since the kills.
        Method load = LifestealMod.class.getDeclaredMethod("loadEliminatedPlayers");
        load.setAccessible(true);
        load.invoke(null);
        String out = run("join El12b", "inv El12b", "join El12c", "inv El12c");
        // A book revival gives 5 hearts (10.0 max health), and an operator pardon gives 10 hearts
        // (20.0).
        assertTrue(out.contains("[El12b] You were revived with a Revival Book! You start with 5 hearts."));
        assertTrue(out.contains("[El12b inventory] max health 10.0"));
        assertTrue(out.contains("[El12c] You were unbanned by an operator! You start with 10 hearts."));
        assertTrue(out.contains("[El12c inventory] max health 20.0"));
    }

    @Test
    void hitTagsBothPlayersUntilTimerRunsOut() throws Exception {
        // A one-second cooldown keeps the wait short; the default of 20 is put back in finally.
        ModConfig.combatLogCooldownSeconds = 1;
        String out;
        try {
            // Twenty ticks show the countdown on the action bar. The sleep then passes the
            // one-second cooldown in real time, so the next ticks end the tag.
            out = run("join Ct13", "join Ct13b", "hit Ct13 Ct13b") + ticks(20);
            Thread.sleep(1100);
            out += ticks(20);
        } finally {
            ModConfig.combatLogCooldownSeconds = 20;
        }
        assertTrue(out.contains("[Ct13 action bar] You are now in combat! Do not log out."));
        assertTrue(out.contains("[Ct13b action bar] You are now in combat! Do not log out."));
        assertTrue(out.contains("[Ct13b action bar] ⚔ Combat: 1s"));
        assertTrue(out.contains("[Ct13 action bar] You are no longer in combat."));

        // A tagged player who dies and then leaves is not counted as combat logging.
        assertFalse(run("hit Ct13 Ct13b", "die Ct13b", "leave Ct13b").contains("combat logged"));
    }

    @Test
    void combatLoggingWarnsTwiceThenTempBans() {
        run("join Cl14", "join Cl14b");
        // The first leave while tagged is offense 1 and prints the 1/2 warning. The second leave
        // happens out of combat and adds nothing.
        String out = run("hit Cl14 Cl14b", "leave Cl14b", "join Cl14b", "leave Cl14b", "join Cl14b");
        assertTrue(out.contains("[Lifesteal] Cl14b combat logged (warning 1/2)."));
        // Splitting with limit -1 and subtracting one counts occurrences. The rejoin warning shows
        // exactly once, on the first join after the offense, and not again on the next.
        assertEquals(1, out.split("you combat logged last time you disconnected \\(1/2\\)", -1).length - 1);

        // Offense 2 gives the 2/2 warning on rejoin. Offense 3 brings a one-hour temp ban, which
        // blocks the join.
        out = run("hit Cl14 Cl14b", "leave Cl14b", "join Cl14b", "hit Cl14 Cl14b", "leave Cl14b", "join Cl14b");
        assertTrue(out.contains("[Cl14b] Warning: you combat logged last time you disconnected (2/2)."));
        assertTrue(out.contains("Cl14b could not join: You got Temp ban for Combat Log, Estimated Time : 1h 0m"));
        // The banned player's record is still among the tracker's records.
        List<UUID> tracked = new ArrayList<>();
        CombatLogTracker.trackedUuids().forEach(tracked::add);
        assertTrue(tracked.contains(server.getPlayerList().nameAndId("Cl14b").id()));

        // With tracking turned off, a tagged player who leaves produces no combat output at all.
        ModConfig.combatLogEnabled = false;
        try {
            out = run("join Cl14c", "hit Cl14 Cl14c", "leave Cl14c");
        } finally {
            ModConfig.combatLogEnabled = true;
        }
        assertFalse(out.contains("combat"));

        // Cl14d is still tagged when the server stops, and the disconnects the stop causes must
        // not count as combat logging.
        run("join Cl14d", "hit Cl14 Cl14d");
        assertFalse(output(Main::stop).contains("combat logged"));
    }

    @Test
    void banSweepPardonsExpiredAndRefreshesActiveBans() {
        // Three tagged leaves per player reach offense 3 and its one-hour temp ban, so the third
        // join is refused.
        run("join Sw15x");
        for (String name : new String[] {"Sw15", "Sw15b"}) {
            run("join " + name);
            for (int i = 0; i < 3; i++)
                run("hit Sw15x " + name, "leave " + name, "join " + name);
        }
        // Sw15's ban end moves one second into the past, and Sw15b's moves 43 × 60000 + 30000 ms
        // (43.5 minutes) ahead. The reload in editCombatRecord picks up both.
        editCombatRecord("Sw15", "bannedUntil", System.currentTimeMillis() - 1000);
        editCombatRecord("Sw15b", "bannedUntil", System.currentTimeMillis() + 43 * 60000 + 30000);
        // Within these 100 ticks the sweep pardons the expired ban and rewrites the active one's
        // reason with the time left. 43.5 minutes shows as 44m, so a part minute is not dropped,
        // and an hour count of zero is left out.
        ticks(100);
        assertNull(banReason("Sw15"));
        assertEquals("You got Temp ban for Combat Log, Estimated Time : 44m", banReason("Sw15b"));
    }
}
