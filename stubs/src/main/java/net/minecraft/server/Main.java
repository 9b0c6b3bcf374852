// Stand-in for the dedicated server's entry point, as Minecraft and the Fabric loader can't be had here:
// it loads the mod from fabric.mod.json as the loader does, starts the server, ticks it 20 times a
// second and runs console lines, with a few verbs that play the clients' part (see the README).
package net.minecraft.server;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

public final class Main {

    private static MinecraftServer server;

    private Main() {}

    public static void main(String[] args) throws Exception {
        start();
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
        serverThread.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.equals("stop"); line = console.readLine()) {
            String command = line;
            serverThread.submit(() -> run(command)).get();
        }
        serverThread.submit(Main::stop).get();
        serverThread.shutdownNow();
    }

    /** Loads the mod and starts the server, once per JVM; later calls return the same server. */
    public static synchronized MinecraftServer start() throws Exception {
        if (server != null)
            return server;
        try (Reader manifest = new InputStreamReader(
                Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Only the first main entrypoint is loaded and run, while the Fabric loader runs every
            // main entrypoint listed.
            String entrypoint = JsonParser.parseReader(manifest).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
            ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        }
        server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTING.listeners().forEach(l -> l.accept(server));
        // Both context arguments are null here, where Fabric API passes a registry-access context
        // and the server environment.
        CommandRegistrationCallback.EVENT.listeners()
                .forEach(l -> l.register(server.getCommands().getDispatcher(), null, null));
        ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(l -> l.accept(server));
        return server;
    }

    /** Stops the server: SERVER_STOPPING fires, then every player online is disconnected. */
    public static synchronized void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.listeners().forEach(l -> l.accept(server));
        server.getPlayerList().removeAll();
    }

    /** Runs one console line: a client's verb, {@code <name> /<command>}, or a command as the console. */
    public static void run(String line) {
        String[] words = line.split(" ");
        try {
            switch (words[0]) {
                case "join" -> server.getPlayerList().join(words[1]);
                case "leave" -> online(words[1]).connection.onDisconnect();
                case "hit" -> {
                    ServerPlayer attacker = online(words[1]);
                    ServerPlayer victim = online(words[2]);
                    // Only the event fires, with one point of unblocked damage; unlike Minecraft,
                    // the victim's health is left unchanged.
                    ServerLivingEntityEvents.AFTER_DAMAGE.listeners()
                            .forEach(l -> l.afterDamage(victim, new DamageSource(attacker), 1.0f, 1.0f, false));
                }
                case "kill" -> die(online(words[2]), online(words[1]));
                case "die" -> die(online(words[1]), null);
                case "select" -> online(words[1]).getInventory().selected = Integer.parseInt(words[2]);
                case "use" -> use(online(words[1]));
                case "inv" -> inventory(online(words[1]));
                case "tab" -> CreativeModeTabEvents.modifyOutputEvent(new ResourceKey("minecraft:" + words[1]))
                        .listeners().forEach(l -> l.modifyOutput(
                                stack -> MinecraftServer.show(words[1] + " tab", stack.getHoverName().getString())));
                default -> {
                    boolean byPlayer = words.length > 1 && words[1].startsWith("/");
                    CommandSourceStack source = byPlayer ? online(words[0]).createCommandSourceStack()
                            : server.createCommandSourceStack();
                    server.getCommands().performPrefixedCommand(source,
                            byPlayer ? line.substring(words[0].length() + 1) : line);
                }
            }
        } catch (RuntimeException e) {
            MinecraftServer.show("server", String.valueOf(e.getMessage()));
        }
    }

    private static ServerPlayer online(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null)
            throw new IllegalArgumentException("No player was found: " + name);
        return player;
    }

    private static void die(ServerPlayer victim, ServerPlayer killer) {
        // Only the event fires; the victim's health and inventory stay as they are, whereas in
        // Minecraft a death also drops the inventory unless keepInventory is on.
        ServerLivingEntityEvents.AFTER_DEATH.listeners().forEach(l -> l.accept(victim, new DamageSource(killer)));
    }

    /** Uses the main hand's item; a written book left to the client opens and shows its pages. */
    private static void use(ServerPlayer player) {
        InteractionResult result = InteractionResult.PASS;
        for (UseItemCallback listener : UseItemCallback.EVENT.listeners()) {
            result = listener.interact(player, player.level(), InteractionHand.MAIN_HAND);
            if (result != InteractionResult.PASS)
                break;
        }
        ItemStack stack = player.getMainHandItem();
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (result != InteractionResult.PASS || !stack.is(Items.WRITTEN_BOOK) || book == null)
            return;
        for (int i = 0; i < book.pages().size(); i++) {
            String who = player.getScoreboardName() + " book page " + (i + 1);
            Component page = book.pages().get(i).raw();
            MinecraftServer.show(who, page.getString().strip().replace("\n", " | "));
            for (Component part : page.getSiblings()) {
                if (part.getStyle().clickEvent() instanceof ClickEvent.RunCommand click)
                    MinecraftServer.show(who, "click runs " + click.command());
            }
        }
    }

    private static void inventory(ServerPlayer player) {
        StringBuilder sb = new StringBuilder("max health " + player.getAttribute(Attributes.MAX_HEALTH).getBaseValue());
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (!stack.isEmpty())
                sb.append(", ").append(stack.getHoverName().getString()).append(" x").append(stack.getCount());
        }
        MinecraftServer.show(player.getScoreboardName() + " inventory", sb.toString());
    }
}
