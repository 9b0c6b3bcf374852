package com.obdedor.lifesteal.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Writes a generated datapack into the world's {@code datapacks/} folder so recipe changes made
 * to {@link ModConfig} (loaded from {@code config/lifesteal/config.json}) actually take effect.
 */
public final class RecipeDatapackGenerator {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PACK_NAME = "lifesteal_generated";
    private static final int PACK_FORMAT = 48;

    private RecipeDatapackGenerator() {}

    public static void generate(MinecraftServer server) {
        try {
            Path datapackRoot = server.getWorldPath(LevelResource.ROOT).resolve("datapacks").resolve(PACK_NAME);
            Path recipeDir = datapackRoot.resolve("data").resolve("lifesteal").resolve("recipe");
            Path advancementDir = datapackRoot.resolve("data").resolve("lifesteal").resolve("advancement");
            Files.createDirectories(recipeDir);
            Files.createDirectories(advancementDir);

            writeJson(datapackRoot.resolve("pack.mcmeta"), buildPackMeta());
            writeJson(recipeDir.resolve("heart.json"), buildRecipeJson(ModConfig.heartRecipe, "minecraft:nether_star"));
            writeJson(recipeDir.resolve("revival_book.json"), buildRecipeJson(ModConfig.revivalBookRecipe, "minecraft:written_book"));

            // Advancements that unlock the generated recipes in the recipe book on the first tick.
            writeJson(advancementDir.resolve("unlock_heart.json"), buildRecipeUnlockAdvancement("lifesteal:heart"));
            writeJson(advancementDir.resolve("unlock_revival_book.json"), buildRecipeUnlockAdvancement("lifesteal:revival_book"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static JsonObject buildPackMeta() {
        JsonObject root = new JsonObject();
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", PACK_FORMAT);
        pack.addProperty("description", "Lifesteal generated recipes (auto-written from config, do not edit by hand)");
        root.add("pack", pack);
        return root;
    }

    private static JsonObject buildRecipeUnlockAdvancement(String recipeId) {
        JsonObject root = new JsonObject();

        JsonObject criteria = new JsonObject();
        JsonObject tick = new JsonObject();
        tick.addProperty("trigger", "minecraft:tick");
        criteria.add("auto_unlock", tick);
        root.add("criteria", criteria);

        JsonObject rewards = new JsonObject();
        JsonArray recipes = new JsonArray();
        recipes.add(recipeId);
        rewards.add("recipes", recipes);
        root.add("rewards", rewards);

        return root;
    }

    private static JsonObject buildRecipeJson(ModConfig.RecipeConfig recipe, String resultItemId) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "minecraft:crafting_shaped");
        root.addProperty("category", "misc");

        JsonArray pattern = new JsonArray();
        for (String row : recipe.pattern) pattern.add(row);
        root.add("pattern", pattern);

        JsonObject key = new JsonObject();
        for (Map.Entry<String, String> entry : recipe.key.entrySet()) {
            key.addProperty(entry.getKey(), entry.getValue());
        }
        root.add("key", key);

        JsonObject result = new JsonObject();
        result.addProperty("id", resultItemId);
        result.addProperty("count", recipe.resultCount);

        JsonObject components = new JsonObject();
        JsonObject customName = new JsonObject();
        customName.addProperty("text", recipe.customName);
        customName.addProperty("color", recipe.nameColor);
        customName.addProperty("bold", recipe.nameBold);
        components.add("minecraft:custom_name", customName);
        result.add("components", components);

        root.add("result", result);
        return root;
    }

    private static void writeJson(Path path, JsonObject json) throws IOException {
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            GSON.toJson(json, writer);
        }
    }
}
