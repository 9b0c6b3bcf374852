/*
 * Holds the lifesteal settings as mutable static fields backed by a pretty-printed JSON file. load
 * reads the file into a private Holder, whose field initializers supply defaults for keys the file
 * omits. It writes the Holder back and then copies its values into the statics. Any recipe that
 * fails isValid is replaced by a fresh copy of its built-in default. Until load runs, the statics
 * hold the same defaults as Holder.
 */
package com.obdedor.lifesteal.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lifesteal config backed by a JSON file at {@code config/lifesteal/config.json}.
 * The recipe sections are written out by {@link RecipeDatapackGenerator} as the matching
 * {@code data/lifesteal/recipe/*.json} datapack files.
 */
public final class ModConfig {

    private static final Path CONFIG_PATH = Paths.get("config", "lifesteal", "config.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * These start equal to the Holder defaults and are overwritten on every load call.
     */
    public static int maxHearts = 20;
    public static boolean naturalDeathHeartLoss = false;
    public static boolean combatLogEnabled = true;
    public static int combatLogCooldownSeconds = 20;

    /** Current max hearts as hit-points, for applying the {@code max_health} attribute. */
    public static double maxHealthPoints() {
        // Each heart is two hit-points, so the default 20 hearts gives 40.0.
        return maxHearts * 2.0;
    }

    /** Shaped recipe definition plus the custom name styling of the crafted item. */
    public static final class RecipeConfig {
        public String[] pattern;
        public Map<String, String> key = new LinkedHashMap<>();
        public int resultCount = 1;
        public String customName;
        public String nameColor;
        public boolean nameBold = true;
    }

    // Fallback values kept as independent instances, never touched once assigned
    public static final RecipeConfig DEFAULT_HEART_RECIPE = buildDefaultHeartRecipe();
    public static final RecipeConfig DEFAULT_REVIVAL_BOOK_RECIPE = buildDefaultRevivalBookRecipe();

    /**
     * Copies are taken so that code changing the live recipe never reaches the default instance it
     * came from.
     */
    public static RecipeConfig heartRecipe = copy(DEFAULT_HEART_RECIPE);
    public static RecipeConfig revivalBookRecipe = copy(DEFAULT_REVIVAL_BOOK_RECIPE);

    /**
     * The field names here are the JSON keys of the config file, and Gson fills this object
     * directly.
     */
    private static final class Holder {
        int maxHearts = 20;
        boolean naturalDeathHeartLoss = false;
        boolean combatLogEnabled = true;
        int combatLogCooldownSeconds = 20;
        RecipeConfig heartRecipe = copy(DEFAULT_HEART_RECIPE);
        RecipeConfig revivalBookRecipe = copy(DEFAULT_REVIVAL_BOOK_RECIPE);
    }

    private ModConfig() {}

    public static synchronized void load() {
        Holder holder;
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.exists(CONFIG_PATH)) {
                try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                    Holder loaded = GSON.fromJson(reader, Holder.class);
                    // An empty file makes Gson return null, which is treated like a missing file,
                    // so every setting takes its default.
                    holder = loaded != null ? loaded : new Holder();
                }
            } else {
                holder = new Holder();
            }
            // Write back, adding any keys newly introduced since the file was first created
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                // Numbers and flags are written back exactly as read, and the write does not
                // depend on the recipe checks below.
                GSON.toJson(holder, writer);
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            // Any I/O failure, including on the write-back, or a syntax error in the file (left as
            // it is) discards what was read and reverts every setting to its default.
            holder = new Holder();
        }

        maxHearts = holder.maxHearts;
        naturalDeathHeartLoss = holder.naturalDeathHeartLoss;
        combatLogEnabled = holder.combatLogEnabled;
        combatLogCooldownSeconds = holder.combatLogCooldownSeconds;
        // A recipe that is missing from the file, or has an empty pattern, key, name or colour, is
        // replaced by a copy of its default. A recipe that passes the checks is used as the very
        // object Gson produced.
        heartRecipe = resolveRecipe(holder.heartRecipe, DEFAULT_HEART_RECIPE);
        revivalBookRecipe = resolveRecipe(holder.revivalBookRecipe, DEFAULT_REVIVAL_BOOK_RECIPE);
    }

    private static RecipeConfig resolveRecipe(RecipeConfig loaded, RecipeConfig fallback) {
        if (loaded != null && isValid(loaded)) return loaded;
        return copy(fallback);
    }

    private static boolean isValid(RecipeConfig r) {
        // Only emptiness is checked: resultCount, nameBold, the pattern row contents and whether
        // each pattern letter appears in key are not checked.
        return r.pattern != null && r.pattern.length > 0
                && r.key != null && !r.key.isEmpty()
                && r.customName != null && !r.customName.isEmpty()
                && r.nameColor != null && !r.nameColor.isEmpty();
    }

    private static RecipeConfig copy(RecipeConfig src) {
        RecipeConfig r = new RecipeConfig();
        // Cloning the array and the map gives the copy its own containers. This needs non-null
        // pattern and key, which holds for the two defaults this method is called with.
        r.pattern = src.pattern.clone();
        r.key = new LinkedHashMap<>(src.key);
        r.resultCount = src.resultCount;
        r.customName = src.customName;
        r.nameColor = src.nameColor;
        r.nameBold = src.nameBold;
        return r;
    }

    private static RecipeConfig buildDefaultHeartRecipe() {
        RecipeConfig r = new RecipeConfig();
        // Each letter in these three-row strings must match a key below. For example, D in "DED"
        // is a diamond block, which fills the four corners of the grid.
        r.pattern = new String[]{"DED", "EGE", "DED"};
        r.key.put("D", "minecraft:diamond_block");
        r.key.put("E", "minecraft:emerald_block");
        r.key.put("G", "minecraft:nether_star");
        r.resultCount = 1;
        r.customName = "Heart";
        r.nameColor = "red";
        r.nameBold = true;
        return r;
    }

    private static RecipeConfig buildDefaultRevivalBookRecipe() {
        RecipeConfig r = new RecipeConfig();
        // Same layout as the heart recipe, with the writable book in the centre, netherite ingots
        // on the edges and diamond blocks in the corners.
        r.pattern = new String[]{"DND", "NBN", "DND"};
        r.key.put("D", "minecraft:diamond_block");
        r.key.put("N", "minecraft:netherite_ingot");
        r.key.put("B", "minecraft:writable_book");
        r.resultCount = 1;
        r.customName = "Revival Book";
        r.nameColor = "aqua";
        r.nameBold = true;
        return r;
    }
}
