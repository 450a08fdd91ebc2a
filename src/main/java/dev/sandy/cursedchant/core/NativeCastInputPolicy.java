/*
 * Records whether each native ability expects an instant press or a held key, in normal and in
 * maximum output mode. mayChantNow uses this to decide whether a chant may start while the native
 * key is held down. The registry is a ConcurrentHashMap seeded with two abilities at class load,
 * and register can add or replace entries at any time.
 */
package dev.sandy.cursedchant.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class NativeCastInputPolicy {
    public enum InputStyle {
        INSTANT,
        HOLD,
        UNKNOWN
    }

    public record Styles(InputStyle normal, InputStyle maximum) {
        /**
         * Both modes are required, so a Styles value never holds null.
         */
        public Styles {
            if (normal == null || maximum == null) {
                throw new IllegalArgumentException("Both output modes must be specified");
            }
        }
    }

    /**
     * Record equality on technique and id lets a freshly built key find the stored entry.
     */
    private record Ability(String technique, int nativeAbilityId) {
    }

    private static final ConcurrentMap<Ability, Styles> STYLES =
            new ConcurrentHashMap<>();

    static {
        register("LimitLess", 1, InputStyle.INSTANT, InputStyle.HOLD);
        register("LimitLess", 3, InputStyle.HOLD, InputStyle.INSTANT);
    }

    private NativeCastInputPolicy() {
    }

    public static void register(String technique, int nativeAbilityId,
            InputStyle normal, InputStyle maximum) {
        if (technique == null || technique.isBlank() || nativeAbilityId < 1) {
            throw new IllegalArgumentException("Native technique and ability ID required");
        }
        // Registering the same technique and id again replaces the earlier styles.
        STYLES.put(new Ability(technique, nativeAbilityId), new Styles(normal, maximum));
    }

    public static Styles styles(String technique, int nativeAbilityId) {
        // An unregistered pair yields UNKNOWN for both modes. A null technique becomes "", which
        // register never accepts, so it is always unknown.
        return STYLES.getOrDefault(new Ability(technique == null ? "" : technique,
                nativeAbilityId), new Styles(
                InputStyle.UNKNOWN, InputStyle.UNKNOWN));
    }

    public static boolean mayChantNow(String technique, int nativeAbilityId,
            boolean maximumOutput, boolean nativeKeyHeld) {
        if (!nativeKeyHeld) {
            return true;
        }
        Styles styles = styles(technique, nativeAbilityId);
        // Example: "LimitLess" 1 in maximum mode is HOLD, but its normal style is INSTANT, so the
        // result is false. "LimitLess" 3 in normal mode is HOLD, so the result is true.
        InputStyle active = maximumOutput ? styles.maximum() : styles.normal();
        if (active == InputStyle.UNKNOWN) {
            // With an unknown style, chanting with the key held is allowed only outside maximum
            // mode.
            return !maximumOutput;
        }
        if (active != InputStyle.HOLD) {
            return false;
        }
        return !maximumOutput || styles.normal() == InputStyle.HOLD;
    }
}
