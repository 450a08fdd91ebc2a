/*
 * Defines two client-side boolean options in one ForgeConfigSpec, built once in the static
 * initializer. The getters report false until that spec has been loaded.
 */
package dev.sandy.cursedchant;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-side preferences for speech display and chant echoes. */
public final class ChantClientConfig {
    public static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.BooleanValue SHOW_RECOGNIZED_SPEECH;
    private static final ForgeConfigSpec.BooleanValue PLAY_CHANT_ECHOES;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        SHOW_RECOGNIZED_SPEECH = builder
                .comment("Show recognized speech in the top-left corner. Does not affect voice recognition or central chant text.")
                        .define("showRecognizedSpeech", false);
        PLAY_CHANT_ECHOES = builder
                .comment("Hear experimental accepted-chant echoes when the server enables them.")
                        .define("playChantEchoes",
            true);
        SPEC = builder.build();
    }

    private ChantClientConfig() {}

    public static boolean playChantEchoes() {
        // isLoaded is checked first and short-circuits the read. Before the config loads this
        // returns false, even though the declared default is true.
        return SPEC.isLoaded() && PLAY_CHANT_ECHOES.get();
    }

    public static boolean showRecognizedSpeech() {
        return SPEC.isLoaded() && SHOW_RECOGNIZED_SPEECH.get();
    }
}
