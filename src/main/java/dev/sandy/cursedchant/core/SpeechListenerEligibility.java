/*
 * Checks in a fixed order whether a caster's voice may reach a target and returns the first
 * failing reason code, or null when every check passes. The order decides only which code is
 * reported: a disconnected caster in another dimension reports DIFFERENT_DIMENSION.
 */
package dev.sandy.cursedchant.core;

/** Decides whether a target may listen to a caster's voice. */
public final class SpeechListenerEligibility {
    private SpeechListenerEligibility() {}

    /**
     * @return null for an eligible listener, or the reason it is ineligible.
     */
    public static String rejection(boolean recognitionEnabled, boolean sameDimension,
                                   boolean casterConnected, boolean targetConnected,
                                   boolean casterVoiceDisabled, boolean targetVoiceDisabled,
                                   boolean casterGrouped, boolean targetGroupGrouped,
                                   double horizontalDistance, double raiseRange) {
        if (!recognitionEnabled) return "CASTER_RECOGNITION_OFF";
        if (!sameDimension) return "DIFFERENT_DIMENSION";
        if (!casterConnected) return "CASTER_VOICE_DISCONNECTED";
        if (!targetConnected) return "TARGET_VOICE_DISCONNECTED";
        if (casterVoiceDisabled) return "CASTER_VOICE_DISABLED";
        if (targetVoiceDisabled) return "TARGET_VOICE_DISABLED";
        if (casterGrouped || targetGroupGrouped) return "PRIVATE_VOICE_GROUP";
        // Non-finite or negative distance or range counts as out of range; a distance equal to
        // raiseRange is still inside.
        if (!Double.isFinite(horizontalDistance) || !Double.isFinite(raiseRange)
                || horizontalDistance < 0 || raiseRange < 0 || horizontalDistance > raiseRange) {
            return "OUTSIDE_VOICE_RANGE";
        }
        return null;
    }
}
