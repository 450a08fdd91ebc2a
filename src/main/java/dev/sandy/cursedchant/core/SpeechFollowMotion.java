/*
 * A follower already moving keeps going while farther than 1.75, but a stationary one starts only
 * beyond 2.75; at 2.0 only a moving follower continues, and a non-finite distance always stops it.
 */
package dev.sandy.cursedchant.core;

/** Hysteresis for continuing a spoken Follow order. */
public final class SpeechFollowMotion {
    private SpeechFollowMotion() {}

    /** An already moving follower keeps going closer in than a stationary one starts. */
    public static boolean following(boolean alreadyFollowing, double distance) {
        return Double.isFinite(distance)
                && (alreadyFollowing ? distance > 1.75 : distance > 2.75);
    }
}
