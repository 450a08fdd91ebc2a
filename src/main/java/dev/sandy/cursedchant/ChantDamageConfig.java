/*
 * Declares chant damage bonuses, voice recognition model choices and cursed speech options in one
 * ForgeConfigSpec. The static initializer groups them into the chantDamage, voiceRecognition and
 * cursedSpeech sections with push and pop. Every getter checks SPEC.isLoaded before reading, so a
 * call made before loading gets a fixed fallback: false, an empty string or zero. The exceptions
 * are adaptiveQuietSpeech, which falls back to true, and the stage bonuses, which fall back to 20,
 * 40 and 60. bonusPercent and multiplier turn a chant stage count into a damage factor.
 */
package dev.sandy.cursedchant;

import net.minecraftforge.common.ForgeConfigSpec;

/** User-tunable total chant bonuses and cursed speech settings. */
public final class ChantDamageConfig {
    public static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.DoubleValue FIRST;
    private static final ForgeConfigSpec.DoubleValue SECOND;
    private static final ForgeConfigSpec.DoubleValue THIRD;
    private static final ForgeConfigSpec.BooleanValue SHARED_THIRD;
    private static final ForgeConfigSpec.BooleanValue MULTIPLAYER_ECHO;
    private static final ForgeConfigSpec.BooleanValue HIGH_ACCURACY_VOSK;
    private static final ForgeConfigSpec.BooleanValue EXPANDED_NAME_VOSK;
    private static final ForgeConfigSpec.BooleanValue ADAPTIVE_QUIET_SPEECH;
    /**
     * The string options are returned raw by their getters, with no splitting or trimming here,
     * even though they hold semicolon-separated lists.
     */
    private static final ForgeConfigSpec.ConfigValue<String> BANNED_VOICE;
    private static final ForgeConfigSpec.ConfigValue<String> CUSTOM_VOICE;
    private static final ForgeConfigSpec.ConfigValue<String> CHANT_BLACKLIST;
    private static final ForgeConfigSpec.IntValue CUSTOM_PERMISSION;
    private static final ForgeConfigSpec.BooleanValue SPEECH_MULTIPLAYER;
    private static final ForgeConfigSpec.BooleanValue SPEECH_BUILD;
    private static final ForgeConfigSpec.BooleanValue SPEECH_WORK;
    private static final ForgeConfigSpec.ConfigValue<String> SPOKEN_NAMES;
    private static final ForgeConfigSpec.ConfigValue<String> OFFENSIVE_ADDON_MOVES;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Each push must be closed by a pop before the next section starts, or the later keys
        // would nest inside it. All three sections here are popped before build.
        builder.comment("total damage bonus for each chant stage, in percent").push("chantDamage");
        // Bonuses are percentages between 0 and 1,000,000. The defaults 20, 40 and 60 are repeated
        // as literal fallbacks in bonusPercent, so changing a default here means changing it there
        // as well.
        FIRST = builder.comment("one chant").defineInRange("stage1BonusPercent", 20.0, 0.0,
                1_000_000.0);
        SECOND = builder.comment("two chants").defineInRange("stage2BonusPercent", 40.0, 0.0,
                1_000_000.0);
        THIRD = builder.comment("three chants").defineInRange("stage3BonusPercent", 60.0, 0.0,
                1_000_000.0);
        // This option and the three that follow (bannedVoiceWords, chantBlacklist and
        // multiplayerChantEcho) still sit in the chantDamage section, because that section is only
        // popped after multiplayerChantEcho.
        SHARED_THIRD = builder.comment("""
                Allow different abilities to share their third chant. \
                The first two chants identify the route; identical sequences \
                require explicit held or selected native ability.""")
                .define("allowSharedThirdChant", false);
        BANNED_VOICE = builder.comment("""
                Semicolon-separated words or phrases blocked from activating voice chants/curses. \
                Ordinary voice chat audio is untouched.""")
                .define("bannedVoiceWords", "");
        CHANT_BLACKLIST = builder.comment("""
                Additional semicolon-separated words or phrases forbidden in saved chants, \
                pronunciation aliases, voice and typed chants. Does not block ordinary Inumaki \
                curses or chat messages.""")
                .define("chantBlacklist", "");
        MULTIPLAYER_ECHO = builder.comment("""
                Experimental: nearby voice-chat listeners hear a quiet processed echo of accepted \
                chant words. No group audio. Restart the world after changing.""")
                .define("multiplayerChantEcho", false);
        builder.pop();
        builder.push("voiceRecognition");
        EXPANDED_NAME_VOSK = builder.comment("""
                Experimental expanded pronunciation graph. Install the verified \
                speechfate-expanded-names-v1 model in config/cursedfatevc on the server. Missing or \
                invalid model falls back to the bundled model; highAccuracyVosk takes precedence. \
                Restart world/server after changing.""")
                .define("expandedNameVosk", false);
        ADAPTIVE_QUIET_SPEECH = builder.comment("""
                Adapt the cursed speech end-of-utterance detector to quiet microphones and \
                background noise. Set false to use the fixed threshold; restart world/server \
                after changing.""").define("adaptiveQuietSpeech", true);
        HIGH_ACCURACY_VOSK = builder.comment("""
                Optional heavier English Vosk model. Extract official \
                vosk-model-en-us-0.22-lgraph into config/cursedfatevc on the server. Uses more \
                CPU and RAM; missing/incomplete model falls back to bundled small model. Restart \
                world/server after changing.""")
                .define("highAccuracyVosk", false);
        builder.pop();
        builder.push("cursedSpeech");
        SPOKEN_NAMES = builder.comment("""
                Optional pronunciation aliases for connected Minecraft usernames. \
                Format: Alex123=alex;Player_2=player two""")
                .define("playerSpokenAliases", "");
        OFFENSIVE_ADDON_MOVES = builder.comment("""
                Registered addon moves approved for directed Attack orders. Exact \
                technique=ability name pairs separated by semicolons. Only approve aimed \
                offensive moves; leave domains, utility and self buffs out.""")
                .define("offensiveAddonMoves", "");
        SPEECH_MULTIPLAYER = builder.comment("""
                Experimental curses in LAN/dedicated worlds. Voice casts require enabled \
                recognition and proximity voice chat. Typed chat casts do not require voice chat. \
                Both respect PvP and local curse range.""")
                .define("experimentalMultiplayer", true);
        SPEECH_BUILD = builder.comment("""
                Allow targeted players to build a bounded shelter with their own held blocks. \
                Experimental multiplayer only.""")
                .define("allowForcedBuilding", false);
        CUSTOM_VOICE = builder.comment("""
                Owner-defined exact spoken sentence=/command mappings separated by \
                semicolons, e.g. purple rain=/effect give @s minecraft:speed 5 0. Both \
                recognizers must agree. Commands use the speaker as @s. No player-supplied \
                substitutions. Restart world after editing.""")
                .define("customVoiceCommands", "");
        CUSTOM_PERMISSION = builder.comment("""
                Default 0 preserves speaker permissions. Set 2 only if trusted server \
                administrators want non-operators to run the fixed commands above with level \
                2 permission. Never put secrets in synced server configs.""")
                .defineInRange("customVoiceCommandPermissionLevel", 0, 0, 2);
        SPEECH_WORK = builder.comment("""
                Allow bounded resource tasks (player mining, harvesting and gathering planks; \
                player or mob hunting). Uses real tools, native combat and block break \
                permissions.""")
                .define("allowForcedWork", false);
        builder.pop();
        // SPEC is the only public field. The value handles are private and are read only through
        // the getters below.
        SPEC = builder.build();
    }
    private ChantDamageConfig() {}
    public static boolean adaptiveQuietSpeech() {
        // The guard is inverted here: before loading this returns true, matching the declared
        // default. Every other boolean getter in this class returns false until the config is
        // loaded.
        return !SPEC.isLoaded() || ADAPTIVE_QUIET_SPEECH.get();
    }
    public static boolean expandedNameVosk() {
        return SPEC.isLoaded() && EXPANDED_NAME_VOSK.get();
    }
    public static boolean highAccuracyVosk() {
        return SPEC.isLoaded() && HIGH_ACCURACY_VOSK.get();
    }
    public static boolean multiplayerChantEcho() {
        return SPEC.isLoaded() && MULTIPLAYER_ECHO.get();
    }
    public static boolean allowSharedThirdChant() {
        return SPEC.isLoaded() && SHARED_THIRD.get();
    }
    public static String bannedVoiceWords() {
        return SPEC.isLoaded() ? BANNED_VOICE.get() : "";
    }
    public static String chantBlacklist() {
        // The result always starts with the banned voice words and a semicolon. With
        // bannedVoiceWords set to a;b and chantBlacklist set to c, it returns a;b;c. With both
        // empty, it returns a lone semicolon. The voice ban list therefore always applies to
        // chants too.
        return bannedVoiceWords() + ";" + (SPEC.isLoaded() ? CHANT_BLACKLIST.get() : "");
    }
    public static int customVoiceCommandPermissionLevel() {
        // Falls back to 0 before loading, the same value as the declared default and the bottom of
        // the 0 to 2 range.
        return SPEC.isLoaded() ? CUSTOM_PERMISSION.get() : 0;
    }
    public static String customVoiceCommands() {
        return SPEC.isLoaded() ? CUSTOM_VOICE.get() : "";
    }
    public static String speechNameAliases() {
        return SPEC.isLoaded() ? SPOKEN_NAMES.get() : "";
    }
    public static String offensiveAddonMoves() {
        return SPEC.isLoaded() ? OFFENSIVE_ADDON_MOVES.get() : "";
    }
    public static boolean speechWork() {
        // Work and build both require experimentalMultiplayer as well as their own option, so
        // turning multiplayer off disables both whatever they are set to.
        return speechMultiplayer() && SPEC.isLoaded() && SPEECH_WORK.get();
    }
    public static boolean speechBuild() {
        return speechMultiplayer() && SPEC.isLoaded() && SPEECH_BUILD.get();
    }
    public static boolean speechMultiplayer() {
        return SPEC.isLoaded() && SPEECH_MULTIPLAYER.get();
    }

    /**
     * Valid stage counts are 0 to 3. Zero gives no bonus and never touches the config. Stages 1 to
     * 3 read their configured percent. Any other value, negative or above 3, throws
     * IllegalArgumentException.
     */
    public static double bonusPercent(int stages) {
        if (stages == 0) return 0.0;
        return switch (stages) {
            case 1 -> SPEC.isLoaded() ? FIRST.get() : 20.0;
            case 2 -> SPEC.isLoaded() ? SECOND.get() : 40.0;
            case 3 -> SPEC.isLoaded() ? THIRD.get() : 60.0;
            default -> throw new IllegalArgumentException("Invalid chant stage: " + stages);
        };
    }

    public static double multiplier(int stages) {
        // Converts the percent into a factor. Two stages at the default 40 gives 1.0 + 40 / 100 =
        // 1.4, zero stages gives exactly 1.0, and the top of the allowed range gives 10001.0.
        return 1.0 + bonusPercent(stages) / 100.0;
    }
}
