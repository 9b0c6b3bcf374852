/*
 * Runs a lifesteal game mode on a Fabric server, where max health is counted in base points and
 * each heart is 2 points. A PvP death moves a heart from victim to killer, /withdraw turns hearts
 * into named nether-star Heart items that can be eaten back, and reaching zero gets the player
 * banned. A named written book lists the non-combat-log bans as clickable /revive entries; a
 * revival lifts the ban and records the UUID so the next join restores 5 hearts. PvP hits start
 * timers in a shared static map, which a per-second ticker shows on the action bar. Leaving while
 * a timer runs is passed to CombatLogTracker, and a 5-second sweep rewrites or lifts the timed
 * bans it causes. The eliminated and revived UUID sets are saved as one JSON file and loaded at
 * start-up.
 */
package com.obdedor.lifesteal;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdedor.lifesteal.config.ModConfig;
import com.obdedor.lifesteal.config.RecipeDatapackGenerator;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Implements ModInitializer, so Fabric calls onInitialize; all state below is static and shared by
 * every handler registered there.
 */
public class LifestealMod implements ModInitializer {

    /**
     * Namespace of the recipe ids that unlockLifestealRecipes grants on every join.
     */
    public static final String MOD_ID = "lifesteal";

    /**
     * A max-health value at or below this counts as no hearts left: reducePlayerHealth eliminates
     * at it, and withdrawHearts refuses to go down to it.
     */
    public static final double MIN_HEALTH_CAP = 0.0;

    /**
     * In-memory cache of active combat timers: player UUID → expiry timestamp
     * (ms).
     * Used by the combat-log feature to detect whether a player is "in combat" at
     * the moment of disconnect.
     */
    private static final Map<UUID, Long> combatTimers = new HashMap<>();

    /**
     * Players revived with a Revival Book.
     * They will receive 5 hearts instead of the default 10 when they rejoin.
     */
    private static final Set<UUID> revivedByBook = new HashSet<>();

    /**
     * Players who were eliminated (heart loss ≤ 0) and have not rejoined since.
     * Their max health is reset when they next join.
     */
    private static final Set<UUID> eliminatedPlayers = new HashSet<>();

    /** Keeps both sets above across restarts, as their players may only rejoin after one. */
    private static final Path ELIMINATED_PLAYERS_PATH = Paths.get("config", "lifesteal_eliminated.json");
    /**
     * Used for both load and save of the two UUID sets; Gson writes each UUID as its string form.
     */
    private static final Gson GSON = new Gson();

    /** Counter for the action-bar update cadence (once per second = 20 ticks). */
    private static int actionBarTickCounter = 0;

    /** Counter for the combat-log ban sweep (every 5 seconds = 100 ticks). */
    private static int banSweepTickCounter = 0;

    /** Marker string written into every combat-log ban reason. */
    private static final String COMBAT_LOG_BAN_MARKER = "Temp ban for Combat Log";

    /** All Lifesteal-provided recipe identifiers. */
    private static final String[] LIFESTEAL_RECIPE_IDS = {
            MOD_ID + ":heart",
            MOD_ID + ":revival_book"
    };

    /**
     * The config, the combat-log tracker and the saved sets are loaded before any handler is
     * registered, so the first command, join or death already sees the persisted state.
     */
    @Override
    public void onInitialize() {
        // Every handler reads ModConfig fields when it fires rather than copying them here, so
        // values loaded now apply to all later events.
        ModConfig.load();
        // CombatLogTracker keeps offence counts, pending warnings and ban end times that the
        // disconnect, join and sweep handlers query.
        CombatLogTracker.load();
        // Must run before any join, or a returning eliminated player would not get their max
        // health reset.
        loadEliminatedPlayers();

        // Generate the recipes datapack before the server loads its resources.
        ServerLifecycleEvents.SERVER_STARTING.register(RecipeDatapackGenerator::generate);

        // Run /reload once the server has started so the generated datapack applies.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The command runs with the server's own command source, so no player permission is
            // involved.
            server.getCommands()
                    .performPrefixedCommand(server.createCommandSourceStack(), "reload");
        });

        // ── Command Registration ─────────────────────────────────────────────
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {

            // /withdraw <amount> — any player can withdraw their own hearts, no perms
            // required
            dispatcher.register(literal("withdraw")
                    .then(argument("amount", IntegerArgumentType.integer(1))
                            .executes(context -> {
                                // Throws a command error when a non-player such as the console
                                // runs /withdraw, so withdrawHearts always gets a real player.
                                ServerPlayer player = context.getSource().getPlayerOrException();
                                // The argument was declared as integer(1), so amount is at least 1
                                // here; there is no upper bound at this point.
                                int amount = IntegerArgumentType.getInteger(context, "amount");
                                withdrawHearts(player, amount);
                                return 1;
                            })));

            // /lifesteal give heart [amount] [target]
            // /lifesteal give revivebook [target]
            // Both require the sender to be an operator (or a non-player source).
            dispatcher.register(literal("lifesteal")
                    .requires(source -> isOpSource(source))

                    // /lifesteal give <item> [amount] [target]
                    .then(literal("give")

                            // /lifesteal give heart
                            .then(literal("heart")
                                    // sender as target (no target specified)
                                    .executes(ctx -> giveItem(ctx.getSource().getPlayerOrException(),
                                            createHeartStack(1), ctx.getSource()))
                                    // /lifesteal give heart <amount>
                                    .then(argument("amount", IntegerArgumentType.integer(1, 64))
                                            .executes(ctx -> giveItem(ctx.getSource().getPlayerOrException(),
                                                    createHeartStack(IntegerArgumentType.getInteger(ctx, "amount")),
                                                    ctx.getSource()))
                                            // /lifesteal give heart <amount> <target>
                                            .then(argument("target", EntityArgument.player())
                                                    .executes(ctx -> giveItem(
                                                            EntityArgument.getPlayer(ctx, "target"),
                                                            createHeartStack(IntegerArgumentType.getInteger(ctx,
                                                                    "amount")),
                                                            ctx.getSource())))))

                            // /lifesteal give revivebook
                            .then(literal("revivebook")
                                    // sender as target
                                    .executes(ctx -> giveItem(ctx.getSource().getPlayerOrException(),
                                            createRevivalBook(), ctx.getSource()))
                                    // /lifesteal give revivebook <target>
                                    .then(argument("target", EntityArgument.player())
                                            .executes(ctx -> giveItem(EntityArgument.getPlayer(ctx, "target"),
                                                    createRevivalBook(), ctx.getSource()))))));

            // /revive <player>
            dispatcher.register(literal("revive")
                    .then(argument("target", StringArgumentType.word())
                            .executes(context -> {
                                // Any player may run /revive; processRevival is what demands a
                                // Revival Book in hand.
                                ServerPlayer reviver = context.getSource().getPlayerOrException();
                                // A plain word rather than an entity argument, because the target
                                // is banned and offline; processRevival compares it to ban-list
                                // names without regard to case.
                                String targetName = StringArgumentType.getString(context, "target");
                                processRevival(reviver, targetName);
                                return 1;
                            })));
        });

        // ── Add Items to Creative Tab ────────────────────────────────────────
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT).register(output -> {
            // The stacks are built from the config at the time the tab is filled, so their names
            // match what isHeartItem and isRevivalBook expect.
            output.accept(createHeartStack(1));
            output.accept(createRevivalBook());
        });

        // ── Item Usage ───────────────────────────────────────────────────────
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Only the server changes max health; on the client side the callback falls through to
            // PASS.
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
                ItemStack stack = player.getItemInHand(hand);

                // Eating a Heart adds 2 base points when the base is below the cap, e.g. base 18
                // with a cap of 40 becomes 20, and one item is taken from the stack.
                if (isHeartItem(stack)) {
                    AttributeInstance attr = serverPlayer.getAttribute(Attributes.MAX_HEALTH);
                    // Without a max-health attribute the Heart is neither eaten nor refused, and
                    // control goes on to the book check and PASS.
                    if (attr != null) {
                        if (attr.getBaseValue() < ModConfig.maxHealthPoints()) {
                            attr.setBaseValue(attr.getBaseValue() + 2.0);
                            stack.shrink(1);
                            serverPlayer.sendSystemMessage(Component.literal("§aYou consumed a Heart! +1 Max Heart."));
                            return InteractionResult.SUCCESS;
                        } else {
                            serverPlayer.sendSystemMessage(Component.literal("§cYou are already at maximum health!"));
                            // FAIL ends the use, so the Heart stays in the hand untouched.
                            return InteractionResult.FAIL;
                        }
                    }
                }

                // The book's pages are rebuilt from the live ban list each time it is used; PASS
                // is then returned, so the normal written-book use goes ahead with the new pages.
                if (isRevivalBook(stack)) {
                    updateRevivalBookPages(serverPlayer.level().getServer(), stack);
                }
            }
            return InteractionResult.PASS;
        });

        // ── PvP Hit Tracking for Combat Log (skip blocked hits) ──────────────
        ServerLivingEntityEvents.AFTER_DAMAGE
                .register((entity, source, baseDamageTaken, damageTaken, blocked) -> {
                    // Blocked hits, such as those taken on a shield, start no combat timer.
                    if (blocked)
                        return;
                    if (entity instanceof ServerPlayer victim) {
                        // Only player-on-player damage counts, and self-inflicted damage is left
                        // out; both sides are tagged so that either one leaving counts as a combat
                        // log.
                        if (source.getEntity() instanceof ServerPlayer attacker && !attacker.equals(victim)) {
                            // Each hit resets the attacker's timer to the full cooldown, not only
                            // the first one.
                            tagCombat(attacker);
                            tagCombat(victim);
                        }
                    }
                });

        // ── Combat Action-Bar Ticker (fires every server tick) ───────────────
        ServerTickEvents.END_SERVER_TICK.register(this::tickCombatActionBars);
        // Both tick handlers run every tick and each keeps its own counter, so the action bar
        // updates every 20 ticks and the ban sweep runs every 100.
        ServerTickEvents.END_SERVER_TICK.register(this::tickCombatLogBanSweep);

        // ── Combat Log Disconnect Handler ────────────────────────────────────
        // The server's own disconnects at shutdown are no combat log.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> combatTimers.clear());
        // Only a disconnect while the combat timer is still running counts as an offence; deaths
        // and expired timers clear or end the timer before this point.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            if (!ModConfig.combatLogEnabled)
                return;
            ServerPlayer player = handler.getPlayer();
            // isInCombat also checks the expiry time, so an entry that has run out but has not yet
            // been removed by the ticker does not count.
            if (isInCombat(player.getUUID())) {
                // The timer is dropped first so that the same departure is never judged twice.
                clearCombat(player.getUUID());

                // The tracker decides whether this offence is only a warning or a ban, and for how
                // long; a ban is carried out here through a console /ban.
                CombatLogTracker.Result result = CombatLogTracker.registerOffense(
                        player.getUUID(), player.getScoreboardName());

                if (result.banned) {
                    applyCombatLogBan(server, player.getScoreboardName(), result.banMillis);
                    // Whole minutes rounded down with a floor of 1: 90 000 ms logs 1, 150 000 logs
                    // 2, and 30 000 logs 1 rather than 0.
                    long minutes = Math.max(result.banMillis / 60000L, 1L);
                    System.out.println("[Lifesteal] " + player.getScoreboardName()
                            + " combat logged and was temp-banned for " + minutes + " minute(s).");
                } else {
                    System.out.println("[Lifesteal] " + player.getScoreboardName()
                            + " combat logged (warning " + result.offenseNumber + "/2).");
                }
            }
        });

        // ── Player Join Handler ──────────────────────────────────────────────
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Order on join: show any pending combat-log warning, grant the recipes, then restore
            // max health for a player coming back from elimination.
            ServerPlayer player = handler.getPlayer();
            UUID uuid = player.getUUID();

            // ── Combat-log warning notifications ─────────────────────────────
            if (ModConfig.combatLogEnabled) {
                // Gives back the offence number of a warning recorded while the player was away,
                // or null if there is none; it is consumed, so the message appears only once.
                Integer warningNumber = CombatLogTracker.consumePendingWarning(uuid);
                if (warningNumber != null) {
                    player.sendSystemMessage(Component.literal(
                            "§eWarning: you combat logged last time you disconnected ("
                                    + warningNumber + "/2). One more and you'll be temp-banned."));
                }
            }

            // Unlock all Lifesteal recipes on every join
            unlockLifestealRecipes(player);

            // ── Reset max health for players returning after elimination ─────
            AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
            // The reset happens only for UUIDs recorded at elimination; without a max-health
            // attribute the entry is kept and tried again at the next join.
            if (attr != null && eliminatedPlayers.contains(uuid)) {
                eliminatedPlayers.remove(uuid);

                // revivedByBook only matters here, for players who are also in eliminatedPlayers;
                // anyone else revived with the book keeps their entry and their current max
                // health.
                if (revivedByBook.contains(uuid)) {
                    revivedByBook.remove(uuid);
                    attr.setBaseValue(10.0); // 5 hearts
                    // Current health is raised to the new maximum so the player starts at full
                    // hearts rather than at the health they had when they died.
                    player.setHealth((float) attr.getBaseValue());
                    player.sendSystemMessage(Component.literal(
                            "§bYou were revived with a Revival Book! You start with 5 hearts."));
                } else {
                    // Eliminated, then unbanned by an operator
                    attr.setBaseValue(20.0);
                    player.setHealth((float) attr.getBaseValue());
                    player.sendSystemMessage(Component.literal(
                            "§aYou were unbanned by an operator! You start with 10 hearts."));
                }
                // Both sets are written at once, so the file matches the removals made above.
                saveEliminatedPlayers();
            }
        });

        // ── Death Logic ──────────────────────────────────────────────────────
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // Every player death ends that player's combat timer, so dying followed by leaving is
            // never judged a combat log.
            if (entity instanceof ServerPlayer victim) {

                clearCombat(victim.getUUID());

                // A kill by another player moves a heart to the killer; suicides, mob kills and
                // environmental deaths take the natural-death branch.
                if (damageSource.getEntity() instanceof ServerPlayer killer && !killer.equals(victim)) {
                    // The killer's timer is cleared too, so they can leave right after the kill
                    // without an offence.
                    clearCombat(killer.getUUID());
                    transferHeart(killer, victim);
                } else if (ModConfig.naturalDeathHeartLoss) {
                    // A null killer means reducePlayerHealth will treat any elimination as
                    // non-PvP, so no lightning strikes.
                    reducePlayerHealth(victim, 2.0, null);
                }
            }
        });
    }

    // ── Permission helper ────────────────────────────────────────────────────

    /**
     * Returns true when the command source is not a player (e.g. the server
     * console), or a player on the server's operator list.
     */
    private static boolean isOpSource(CommandSourceStack source) {
        // A player counts only if their UUID appears among the server's operator entries; the op
        // permission level plays no part.
        if (source.getEntity() instanceof ServerPlayer player) {
            UUID uuid = player.getUUID();
            return source.getServer().getPlayerList().getOps().getEntries().stream()
                    .anyMatch(op -> op.getUser() != null && uuid.equals(op.getUser().id()));
        }
        // non-player source (e.g. server console) — always allowed
        return true;
    }

    // ── Heart item ───────────────────────────────────────────────────────────

    public static ItemStack createHeartStack(int count) {
        // A Heart is a nether star distinguished only by its styled custom name; count comes from
        // the caller and is up to 64 from /lifesteal give.
        ItemStack stack = new ItemStack(Items.NETHER_STAR, count);
        stack.set(DataComponents.CUSTOM_NAME, buildNameComponent(ModConfig.heartRecipe));
        return stack;
    }

    private static boolean isHeartItem(ItemStack stack) {
        // Any other item type fails fast before the name is compared.
        if (!stack.is(Items.NETHER_STAR))
            return false;
        // Null when the stack has no custom name, and then the equals check below is false.
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        // The name as given or crafted, colour and bold included: an anvil's plain rename is no Heart.
        return buildNameComponent(ModConfig.heartRecipe).equals(customName);
    }

    // ── Revival book ─────────────────────────────────────────────────────────

    public static ItemStack createRevivalBook() {
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK, 1);
        stack.set(DataComponents.CUSTOM_NAME, buildNameComponent(ModConfig.revivalBookRecipe));
        return stack;
    }

    /**
     * Works like isHeartItem, but for written books and the revival-book name from the config.
     */
    private static boolean isRevivalBook(ItemStack stack) {
        if (!stack.is(Items.WRITTEN_BOOK))
            return false;
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        return buildNameComponent(ModConfig.revivalBookRecipe).equals(customName);
    }

    /**
     * Builds the styled name from the config: nameColor is upper-cased and looked up in
     * ChatFormatting, so "gold" becomes GOLD. A name that matches nothing, or a null one, falls
     * back to WHITE through the catch.
     */
    private static Component buildNameComponent(ModConfig.RecipeConfig recipe) {
        ChatFormatting color;
        try {
            color = ChatFormatting.valueOf(recipe.nameColor.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            color = ChatFormatting.WHITE;
        }
        // Copied into an effectively-final local, because the style lambda below cannot capture
        // the reassigned variable.
        ChatFormatting finalColor = color;
        // Because the Heart and book checks compare the whole component, a changed colour or bold
        // setting in the config stops older items from being recognised.
        return Component.literal(recipe.customName)
                .withStyle(style -> style.withColor(finalColor).withBold(recipe.nameBold));
    }

    // ── /lifesteal give helper ───────────────────────────────────────────────

    /**
     * Adds the given stack to {@code target}'s inventory and confirms to {@code
     * sender}.
     */
    private static int giveItem(ServerPlayer target, ItemStack stack, CommandSourceStack sender) {
        // The result of the inventory add is not checked, and the confirmation below is sent
        // either way.
        target.getInventory().add(stack);
        sender.sendSystemMessage(Component.literal(
                "§aGave " + stack.getHoverName().getString() + " to " + target.getScoreboardName()));
        // Returning 1 reports the command as a single success to Brigadier.
        return 1;
    }

    // ── Revival book GUI ─────────────────────────────────────────────────────

    private static void updateRevivalBookPages(MinecraftServer server, ItemStack bookStack) {
        // Without a server there is no ban list to read, and the book is left as it was.
        if (server == null)
            return;

        List<Filterable<Component>> pages = new ArrayList<>();
        // Every page begins with the same bold black header, which §r ends before the entries.
        MutableComponent currentPage = Component.literal("§0§lBanned Players:§r\n\n");
        int countOnPage = 0;

        List<UserBanListEntry> bans = new ArrayList<>();
        // Combat-log bans are left out because /revive refuses them as well, so each entry shown
        // can be acted on.
        for (UserBanListEntry entry : server.getPlayerList().getBans().getEntries()) {
            if (!isCombatLogBan(entry)) {
                bans.add(entry);
            }
        }

        // With no eligible bans the book still gets one page, holding only the header and a grey
        // note.
        if (bans.isEmpty()) {
            currentPage.append("§8No players are currently banned.");
            pages.add(Filterable.passThrough(currentPage));
        } else {
            for (UserBanListEntry entry : bans) {
                NameAndId user = entry.getUser();
                // Entries with no user or no name are skipped and do not count toward the six per
                // page.
                if (user == null || user.name() == null)
                    continue;

                String name = user.name();
                // Clicking runs /revive with the name as the reader, so processRevival still
                // checks that the book is in hand.
                MutableComponent playerButton = Component.literal("§c▶ " + name + "\n")
                        .withStyle(style -> style
                                .withClickEvent(new ClickEvent.RunCommand("/revive " + name))
                                .withHoverEvent(new HoverEvent.ShowText(Component.literal("§aClick to revive " + name))));
                currentPage.append(playerButton);
                countOnPage++;

                // Six names per page; for example 13 bans give pages of 6, 6 and 1.
                if (countOnPage >= 6) {
                    pages.add(Filterable.passThrough(currentPage));
                    currentPage = Component.literal("§0§lBanned Players:§r\n\n");
                    countOnPage = 0;
                }
            }

            // A page that is already full was added inside the loop, so 12 bans give exactly two
            // pages and no empty third.
            if (countOnPage > 0) {
                pages.add(Filterable.passThrough(currentPage));
            }
        }

        // The title "Revival Book", author "Lifesteal", generation 0 and the new pages replace
        // whatever content the stack had before.
        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough("Revival Book"),
                "Lifesteal",
                0,
                pages,
                true);
        bookStack.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
    }

    // ── Revival logic ────────────────────────────────────────────────────────

    private void processRevival(ServerPlayer reviver, String targetName) {
        // The level's server is needed for the ban list and the broadcast; with none the command
        // does nothing.
        MinecraftServer server = reviver.level().getServer();
        if (server == null)
            return;

        ItemStack mainHand = reviver.getMainHandItem();
        ItemStack offHand = reviver.getOffhandItem();
        // The main hand is checked first, so if both hands hold a book only the main-hand one is
        // used up.
        ItemStack bookStack = isRevivalBook(mainHand) ? mainHand : (isRevivalBook(offHand) ? offHand : null);

        if (bookStack == null) {
            reviver.sendSystemMessage(Component.literal("§cYou must hold the Revival Book to use it!"));
            return;
        }

        NameAndId targetUser = null;
        // The first ban entry whose name matches without regard to case wins, and combat-log bans
        // are never matched.
        for (UserBanListEntry entry : server.getPlayerList().getBans().getEntries()) {
            if (isCombatLogBan(entry))
                continue;
            if (entry.getUser() != null && entry.getUser().name().equalsIgnoreCase(targetName)) {
                targetUser = entry.getUser();
                break;
            }
        }

        // A single message covers both a name that is not banned and one that is only under a
        // combat-log ban.
        if (targetUser == null) {
            reviver.sendSystemMessage(Component.literal(
                    "§c" + targetName
                            + " is no longer banned, or is only temp-banned for combat logging "
                            + "(that can't be lifted with the Revival Book — it clears on its own, or an admin can /pardon them)."));
            return;
        }

        // The entry is removed straight from the ban list rather than through a /pardon command.
        server.getPlayerList().getBans().remove(targetUser);
        // The UUID from the ban entry is recorded, so the 5-heart start applies at the next join
        // even under a different display name.
        revivedByBook.add(targetUser.id());
        // Saved at once, so the revival survives a restart that happens before the player rejoins.
        saveEliminatedPlayers();

        // The book is used up only after the ban has been lifted; every failure path above returns
        // with it untouched.
        bookStack.shrink(1);
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("§b" + reviver.getScoreboardName() + " has revived " + targetName
                        + " using a Revival Book!"),
                false);
    }

    /**
     * A missing file leaves both sets empty; errors while reading are printed and skipped, and
     * anything already added stays in the sets.
     */
    private static void loadEliminatedPlayers() {
        if (!Files.exists(ELIMINATED_PLAYERS_PATH))
            return;
        try (Reader reader = Files.newBufferedReader(ELIMINATED_PLAYERS_PATH, StandardCharsets.UTF_8)) {
            // A TypeToken is needed so Gson builds a Map of UUID sets rather than raw maps of
            // strings.
            Map<String, Set<UUID>> saved = GSON.fromJson(reader, new TypeToken<Map<String, Set<UUID>>>() {}.getType());
            // The keys must match the ones saveEliminatedPlayers writes.
            eliminatedPlayers.addAll(saved.get("eliminatedPlayers"));
            revivedByBook.addAll(saved.get("revivedByBook"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveEliminatedPlayers() {
        // The whole file is overwritten each time with both sets, so every caller saves the full
        // current state.
        try (Writer writer = Files.newBufferedWriter(ELIMINATED_PLAYERS_PATH, StandardCharsets.UTF_8)) {
            GSON.toJson(Map.of("eliminatedPlayers", eliminatedPlayers, "revivedByBook", revivedByBook), writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the killer is below the health cap, grants them 1 heart (+2 HP);
     * if the killer is AT the cap, the heart item drops on the ground instead.
     * In both cases the victim loses 1 heart.
     */
    private void transferHeart(ServerPlayer killer, ServerPlayer victim) {
        // A killer with no max-health attribute gains nothing, but the victim still loses a heart
        // below.
        AttributeInstance killerAttr = killer.getAttribute(Attributes.MAX_HEALTH);
        if (killerAttr != null) {
            // Below the cap the killer gains 2 points, e.g. 20 becomes 22 with a cap of 40; at or
            // above the cap the heart becomes an item instead.
            if (killerAttr.getBaseValue() < ModConfig.maxHealthPoints()) {
                killerAttr.setBaseValue(killerAttr.getBaseValue() + 2.0);
                killer.sendSystemMessage(
                        Component.literal("§aYou stole a heart from " + victim.getScoreboardName() + "!"));
            } else {
                // The item is dropped from the killer, so it can be picked up and eaten once they
                // drop below the cap.
                killer.drop(createHeartStack(1), false);
                killer.sendSystemMessage(Component.literal("§eMax health reached! Heart dropped on the ground."));
            }
        }
        // The victim loses one heart whichever branch ran, so each PvP kill takes exactly one
        // heart from the victim.
        reducePlayerHealth(victim, 2.0, killer);
    }

    private void reducePlayerHealth(ServerPlayer player, double amount, ServerPlayer killer) {
        AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
        if (attr == null)
            return;

        // For example a base of 4 minus 2 leaves 2, one heart, and the player stays; a base of 2
        // reaches 0 and the player is eliminated.
        double newHealth = attr.getBaseValue() - amount;

        // On elimination the max health is left alone; the join handler resets it when the player
        // comes back.
        if (newHealth <= MIN_HEALTH_CAP) {
            eliminatedPlayers.add(player.getUUID());
            // Saved before the ban, so the player is still marked as eliminated if they are
            // unbanned after a restart.
            saveEliminatedPlayers();
            // A non-null killer marks a PvP elimination, which also brings the lightning strike.
            banPlayer(player, "You ran out of hearts!", killer != null);
        } else {
            attr.setBaseValue(newHealth);
            player.sendSystemMessage(
                    Component.literal("§cYou lost a heart! Remaining hearts: " + (int) (newHealth / 2.0)));
        }
    }

    private void banPlayer(ServerPlayer player, String reason, boolean pvpElimination) {
        MinecraftServer server = player.level().getServer();
        if (server == null)
            return;

        if (pvpElimination) {
            // The strike is summoned before the disconnect, while the player's position and
            // dimension can still be read.
            spawnEliminationLightning(player);
        }

        // The player is kicked first, and the ban is then added by name through a console /ban so
        // it applies to later logins.
        player.connection.disconnect(Component.literal("§cYou ran out of hearts and were eliminated!"));

        // The reason is passed as free text after the name, so it may contain spaces.
        String command = String.format("ban %s %s", player.getScoreboardName(), reason);
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);

        server.getPlayerList().broadcastSystemMessage(
                Component.literal("§4" + player.getScoreboardName() + " has run out of hearts and was eliminated!"),
                false);
    }

    private void spawnEliminationLightning(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null)
            return;

        // The dimension id, for example minecraft:overworld, keeps the strike in the player's
        // dimension whichever one they are in.
        String dimensionId = player.level().dimension().identifier().toString();
        // Locale.ROOT keeps a dot as the decimal separator, so 100.5 becomes "100.50" on any
        // system locale and the command still parses.
        String command = String.format(
                Locale.ROOT,
                "execute in %s positioned %.2f %.2f %.2f run summon minecraft:lightning_bolt ~ ~ ~",
                dimensionId,
                player.getX(),
                player.getY(),
                player.getZ());

        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    // ── Withdraw logic ───────────────────────────────────────────────────────

    private void withdrawHearts(ServerPlayer player, int amount) {
        AttributeInstance healthAttr = player.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr == null)
            return;

        // Each heart is 2 points: with a max of 20, withdrawing 9 leaves 2 and is allowed, while
        // withdrawing 10 leaves 0 and is refused.
        double currentMax = healthAttr.getBaseValue();
        double requiredHealth = amount * 2.0;

        if (currentMax - requiredHealth <= MIN_HEALTH_CAP) {
            player.sendSystemMessage(Component.literal("§cYou cannot withdraw down to 0 hearts!"));
            return;
        }

        ItemStack heartStack = createHeartStack(amount);
        // Room is checked before the attribute changes, so a full inventory leaves max health
        // untouched.
        if (!hasRoomForHearts(player, heartStack, amount)) {
            sendCenterScreenMessage(player,
                    Component.literal("⚠ Your inventory is full!").withStyle(ChatFormatting.RED));
            return;
        }

        // The attribute is lowered and the items are added only once both checks have passed.
        healthAttr.setBaseValue(currentMax - requiredHealth);
        player.getInventory().add(heartStack);
        player.sendSystemMessage(Component.literal("§eSuccessfully withdrawn " + amount + " heart(s)."));
    }

    /**
     * Adds up how much the free space can hold: each empty slot holds a full stack and each
     * matching stack holds the rest of its room; for example 100 Hearts fit in two empty slots,
     * since 128 is at least 100.
     */
    private static boolean hasRoomForHearts(ServerPlayer player, ItemStack sample, int totalCount) {
        int remaining = totalCount;
        int maxStackSize = sample.getMaxStackSize();

        // Only the slots returned by getNonEquipmentItems are counted.
        for (ItemStack slotStack : player.getInventory().getNonEquipmentItems()) {
            if (slotStack.isEmpty()) {
                remaining -= maxStackSize;
            } else if (ItemStack.isSameItemSameComponents(slotStack, sample)) {
                remaining -= Math.max(0, maxStackSize - slotStack.getCount());
            }
            // Returns as soon as there is enough room, without scanning the rest of the inventory.
            if (remaining <= 0) {
                return true;
            }
        }

        return remaining <= 0;
    }

    private static void sendCenterScreenMessage(ServerPlayer player, Component message) {
        // Timings are in ticks: no fade-in, 40 ticks (2 s) on screen, then a 10-tick fade-out;
        // they are sent before the text so they apply to it.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 40, 10));
        player.connection.send(new ClientboundSetTitleTextPacket(message));
    }

    // ── Combat Log helpers ───────────────────────────────────────────────────

    /**
     * Issues a /ban for a combat-logger whose reason spells out the remaining
     * ban time.
     */
    private static void applyCombatLogBan(MinecraftServer server, String playerName, long remainingMillis) {
        // The reason contains the marker, so isCombatLogBan can tell these bans apart from
        // elimination bans.
        String reason = buildCombatLogBanReason(remainingMillis);
        String command = String.format("ban %s %s", playerName, reason);
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    private static String buildCombatLogBanReason(long remainingMillis) {
        // The sweep builds the same text to refresh the time, so these bans keep one fixed format.
        return "You got " + COMBAT_LOG_BAN_MARKER + ", Estimated Time : " + formatDuration(remainingMillis);
    }

    /**
     * Converts a millisecond duration to a compact, human-readable string
     * suitable for embedding directly in a ban reason, e.g.
     * {@code 1h 0m}, {@code 4h 0m} or {@code 44m}. Always rounds UP to the
     * nearest minute so the ban never expires a few seconds early.
     */
    private static String formatDuration(long millis) {
        // Rounds up to whole minutes: 2 640 001 ms is just over 44 minutes and shows 45, 3 600 000
        // shows 60, and a negative value is clamped to 0 and shows 0.
        long totalMinutes = (long) Math.ceil(Math.max(millis, 0) / 60000.0);
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;

        StringBuilder sb = new StringBuilder();
        // The hours part appears only from 60 minutes on: 60 minutes give "1h 0m" and 44 give
        // "44m".
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        sb.append(minutes).append("m");
        return sb.toString();
    }

    private static boolean isCombatLogBan(UserBanListEntry entry) {
        // A plain substring test, so any ban whose reason contains the marker text is treated as a
        // combat-log ban, including ones added by hand.
        String reason = entry.getReason();
        return reason != null && reason.contains(COMBAT_LOG_BAN_MARKER);
    }

    /**
     * Sweeps the ban list and:
     * <ul>
     * <li>Pardons combat-log bans whose remaining time has elapsed.</li>
     * <li>Refreshes the ban reason for active combat-log bans so the displayed
     * text always shows the current rounded-to-minute remaining time.</li>
     * </ul>
     * Runs at most once every 5 seconds.
     */
    private void tickCombatLogBanSweep(MinecraftServer server) {
        // While combat logging is off the counter stops, and combat-log bans are neither lifted
        // nor refreshed.
        if (!ModConfig.combatLogEnabled)
            return;

        banSweepTickCounter++;
        // The counter only runs when this handler does, so the 5-second gap is counted in server
        // ticks.
        if (banSweepTickCounter < 100)
            return; // 5 s = 100 ticks
        banSweepTickCounter = 0;

        // Snapshot bans to avoid ConcurrentModificationException issues with /ban
        // running mid-loop
        List<UserBanListEntry> entries = new ArrayList<>(server.getPlayerList().getBans().getEntries());
        // The loop runs over the copy, because the pardon and ban commands below change the live
        // ban list.
        for (UserBanListEntry entry : entries) {
            if (!isCombatLogBan(entry))
                continue;

            NameAndId user = entry.getUser();
            if (user == null || user.name() == null)
                continue;

            // The time left is taken from the tracker by UUID, not read back from the ban reason
            // text.
            long remaining = CombatLogTracker.getRemainingBanMillis(user.id());
            // Once the time has run out the ban is lifted with a console /pardon and the entry is
            // not banned again.
            if (remaining <= 0) {
                // Timer elapsed while still banned — pardon.
                String command = "pardon " + user.name();
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
                continue;
            }

            // Rewrite the ban reason so it always shows the currently-correct remaining
            // time by pardoning and immediately banning again.
            CommandSourceStack source = server.createCommandSourceStack();
            // Each sweep lifts and reapplies every active combat-log ban, even when the rounded
            // minutes have not changed.
            server.getCommands().performPrefixedCommand(source, "pardon " + user.name());
            // The new reason shows the current time left, so a player who tries to rejoin sees it
            // counted down.
            server.getCommands().performPrefixedCommand(source,
                    "ban " + user.name() + " " + buildCombatLogBanReason(remaining));
        }
    }

    /**
     * Issues {@code recipe give <player> <recipe_id>} for each Lifesteal recipe.
     */
    private static void unlockLifestealRecipes(ServerPlayer player) {
        // Without a server no commands can run, and no recipes are granted.
        MinecraftServer server = player.level().getServer();
        if (server == null)
            return;
        // Granting runs on every join, so recipes the player is already missing are unlocked again
        // each time.
        for (String id : LIFESTEAL_RECIPE_IDS) {
            String command = String.format("recipe give %s %s", player.getScoreboardName(), id);
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        }
    }

    /**
     * Marks the player as "in combat" for {@code ModConfig.combatLogCooldownSeconds}
     * seconds.
     * No-op when combat-logging is disabled in config.
     */
    private void tagCombat(ServerPlayer player) {
        // With combat logging off no timer starts, so disconnects are never checked either.
        if (!ModConfig.combatLogEnabled)
            return;
        // The notice goes to the action bar only on the first hit; later hits just extend the
        // timer below.
        if (!isInCombat(player.getUUID())) {
            // First hit — show immediate "entered combat" notice.
            player.sendSystemMessage(Component.literal("§cYou are now in combat! Do not log out."), true);
        }
        // The expiry is an absolute wall-clock time: with a 15-second cooldown it is now plus 15
        // 000 ms, pushed back again by each new hit.
        combatTimers.put(player.getUUID(),
                System.currentTimeMillis() + ModConfig.combatLogCooldownSeconds * 1000L);
    }

    /**
     * Returns true if the player's combat timer is still active.
     */
    private boolean isInCombat(UUID uuid) {
        // Entries that have run out stay in the map until the action-bar ticker removes them, and
        // they count as not in combat here.
        return combatTimers.containsKey(uuid) && combatTimers.get(uuid) > System.currentTimeMillis();
    }

    /** Removes the player from the combat map immediately. */
    private void clearCombat(UUID uuid) {
        // A player with no entry is not affected.
        combatTimers.remove(uuid);
    }

    /**
     * Called every server tick; fires once per second (every 20 ticks) to send
     * action-bar countdowns to all players currently in combat, and to clean up
     * expired entries.
     */
    private void tickCombatActionBars(MinecraftServer server) {
        // While combat logging is off, expired entries stay in the map because this ticker is the
        // only place they are removed.
        if (!ModConfig.combatLogEnabled)
            return;
        actionBarTickCounter++;
        if (actionBarTickCounter < 20)
            return; // wait 1 second
        actionBarTickCounter = 0;

        long now = System.currentTimeMillis();
        // An explicit iterator is used so expired entries can be removed safely during the loop.
        Iterator<Map.Entry<UUID, Long>> it = combatTimers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            UUID uuid = entry.getKey();
            long expiry = entry.getValue();

            // Null for players who are offline; their entries still expire and get removed, just
            // without a message.
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (expiry <= now) {
                // Combat timer expired — clean up
                it.remove();
                if (player != null) {
                    player.sendSystemMessage(Component.literal("§aYou are no longer in combat."), true);
                }
            } else if (player != null) {
                // Integer division plus one: 14 500 ms left shows 15s and 400 ms left shows 1s.
                long secondsLeft = (expiry - now) / 1000 + 1; // round up so "1s" shows when almost done
                player.sendSystemMessage(Component.literal("§c⚔ Combat: " + secondsLeft + "s"), true);
            }
        }
    }
}
