package com.example.mirrormod;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.example.mirrormod.mixin.ServerPlayerEntityAccessor;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * The mod's own translations. Replies are translated on the server, because a client without the
 * mod has no translations of its own.
 */
public final class ModLang {

    private static final String FALLBACK_LANGUAGE = "en_us";
    // Minecraft's lang placeholders: %s takes the next argument, %2$s the second.
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?s");
    private static final Map<String, Map<String, String>> TRANSLATIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> PLAYER_LANGUAGES = new ConcurrentHashMap<>();

    private ModLang() {
    }

    /**
     * The console, and a player whose language has no file or lacks the key, get en_us. An
     * argument that is itself a text is appended as it is, so it keeps its own formatting.
     */
    public static class_5250 text(class_2168 source, String key, Object... args) {
        class_3222 player = source.method_44023();
        String language = player == null ? FALLBACK_LANGUAGE
                : PLAYER_LANGUAGES.computeIfAbsent(player.method_5667(), uuid -> ((ServerPlayerEntityAccessor) player).mirrormod$getLanguage());
        String pattern = translations(language).get(key);
        if (pattern == null) pattern = translations(FALLBACK_LANGUAGE).getOrDefault(key, key);

        class_5250 result = class_2561.method_43470("");
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        int end = 0;
        int nextArg = 0;
        while (matcher.find()) {
            result.method_10852(class_2561.method_43470(pattern.substring(end, matcher.start())));
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : nextArg++;
            Object arg = index >= 0 && index < args.length ? args[index] : "";
            result.method_10852(arg instanceof class_2561 text ? text : class_2561.method_43470(String.valueOf(arg)));
            end = matcher.end();
        }
        return result.method_10852(class_2561.method_43470(pattern.substring(end)));
    }

    // The language is read from the player once and kept until the player leaves.
    public static void forgetPlayer(UUID uuid) {
        PLAYER_LANGUAGES.remove(uuid);
    }

    public static void forgetAllPlayers() {
        PLAYER_LANGUAGES.clear();
    }

    // A language without a file reads as an empty map.
    private static Map<String, String> translations(String language) {
        return TRANSLATIONS.computeIfAbsent(language, lang -> {
            InputStream in = ModLang.class.getResourceAsStream("/assets/mirrormod/lang/" + lang + ".json");
            if (in == null) return Map.of();
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, String> map = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
                return map == null ? Map.of() : map;
            } catch (Exception e) {
                return Map.of();
            }
        });
    }
}
