/*
 * Temporary AI goal that makes a mob carry out one speech action relative to a focus entity.
 * attach stops navigation, adds the goal at priority -100 and syncs the target. detach restores
 * the saved target and aggression flag, removes the goal and zeroes movement. Each tick the goal
 * follows a SpeechDestination route, holds position, chases the focus or moves away from it,
 * depending on the action. Whenever fighting() is true the goal does not run, so combat is left to
 * the mob's attack goals or to fallbackCombat.
 */
package dev.sandy.cursedchant.compat;

import dev.sandy.cursedchant.core.CursedSpeechCommands;
import dev.sandy.cursedchant.core.SpeechFollowMotion;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

final class SpeechMobGoal extends Goal {
    private final Mob mob;
    private LivingEntity focus;
    private final CursedSpeechCommands.Action action;
    /**
     * Tick count read from the focus, not the mob, when the goal was created.
     */
    private final int startedAt;
    /**
     * Saved at creation together with the aggression flag so that detach can restore both.
     */
    private final LivingEntity previousTarget;
    private final boolean previousAggressive;
    /**
     * Set by defend. It is the desired target only for DEFEND.
     */
    private LivingEntity threat;
    private SpeechDestination destination;
    private boolean active = true;
    private int ticks;
    /**
     * Hysteresis state for FOLLOW and DEFEND, fed back into SpeechFollowMotion.following every
     * tick.
     */
    private boolean following;
    /**
     * These two fields throttle pursue. retarget resets both so the next pursue repaths at once,
     * and holding clears lastPathTarget.
     */
    private Vec3 lastPathTarget;
    private int nextPathAt;

    SpeechMobGoal(Mob mob, LivingEntity focus, CursedSpeechCommands.Action action) {
        this.mob = mob;
        this.focus = focus;
        this.action = action;
        this.startedAt = focus.f_19797_;
        this.previousTarget = mob.m_5448_();
        this.previousAggressive = mob.m_5912_();
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    int startedAt() { return startedAt; }

    void defend(LivingEntity value) {
        threat = value;
        syncTarget();
    }

    /**
     * Only ATTACK can switch focus. Clearing the throttle and stopping navigation makes the next
     * pursue path toward the new focus.
     */
    void retarget(LivingEntity value) {
        if (action != CursedSpeechCommands.Action.ATTACK) return;
        focus = value;
        lastPathTarget = null;
        nextPathAt = mob.f_19797_;
        mob.m_21573_().m_26573_();
        syncTarget();
    }

    boolean active() { return active; }

    /**
     * ATTACK fights the focus, DEFEND fights the recorded threat, and every other action has no
     * target.
     */
    LivingEntity desiredTarget() {
        return action == CursedSpeechCommands.Action.ATTACK ? focus
                : action == CursedSpeechCommands.Action.DEFEND ? threat : null;
    }

    boolean fighting() {
        LivingEntity target = desiredTarget();
        return target != null && target.m_6084_() && target.m_9236_() == mob.m_9236_();
    }

    /**
     * The target setter is called only when the target differs. The aggressive flag is set only if
     * the mob then holds the wanted target, so a refused target leaves it false.
     */
    void syncTarget() {
        LivingEntity target = fighting() ? desiredTarget() : null;
        if (mob.m_5448_() != target) mob.m_6710_(target);
        mob.m_21561_(target != null && mob.m_5448_() == target);
    }

    /**
     * True when any melee, ranged, bow or crossbow attack goal is registered. fallbackCombat then
     * leaves the fight to that goal.
     */
    boolean nativeAttackGoal() {
        return mob.f_21345_.m_148105_().stream().anyMatch(entry -> {
            Goal goal = entry.m_26015_();
            return goal instanceof MeleeAttackGoal || goal instanceof RangedAttackGoal
                    || goal instanceof RangedBowAttackGoal || goal instanceof RangedCrossbowAttackGoal;
        });
    }

    void fallbackCombat(LivingEntity victim) {
        if (nativeAttackGoal()) return;
        pursue(victim);
        mob.m_21563_().m_24960_(victim, 30, 30);
    }

    /**
     * Repaths at most once every 8 ticks after a success, or every 12 after a failure. It also
     * skips repathing while navigation is running and the target has moved at most 1 block.
     * lastPathTarget is stored only on success, so a failed attempt is retried without that
     * shortcut.
     */
    private void pursue(LivingEntity target) {
        int now = mob.f_19797_;
        if (now < nextPathAt) return;
        Vec3 position = target.m_20182_();
        PathNavigation navigation = mob.m_21573_();
        if (lastPathTarget != null && !navigation.m_26571_() && lastPathTarget.m_82557_(position) <= 1) return;
        boolean moving = navigation.m_5624_(target, 1.15);
        nextPathAt = now + (moving ? 8 : 12);
        if (moving) lastPathTarget = position;
    }

    void destination(SpeechDestination value) { destination = value; }

    void attach() {
        mob.m_21573_().m_26573_();
        // Priority -100 ranks ahead of the usual non-negative priorities, so this goal is
        // considered before the mob's own goals.
        mob.f_21345_.m_25352_(-100, this);
        syncTarget();
    }

    void detach() {
        active = false;
        // The saved target is restored only while the mob still aims at this goal's target or at
        // nothing, so a target chosen meanwhile elsewhere is kept.
        if (mob.m_5448_() == desiredTarget() || mob.m_5448_() == null)
            mob.m_6710_(previousTarget != null && previousTarget.m_6084_()
                    && previousTarget.m_9236_() == mob.m_9236_() ? previousTarget : null);
        mob.m_21561_(previousAggressive);
        mob.f_21345_.m_25363_(this);
        mob.m_21573_().m_26573_();
        mob.m_21564_(0);
        mob.m_21570_(0);
    }

    /**
     * Continuing uses the same test, so the goal stops as soon as fighting() becomes true or
     * either entity fails the alive or same-level check.
     */
    @Override public boolean m_8036_() {
        return active && !fighting() && mob.m_6084_() && focus.m_6084_() && mob.m_9236_() == focus.m_9236_();
    }
    @Override public boolean m_8045_() { return m_8036_(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8041_() { mob.m_21573_().m_26573_(); }

    @Override public void m_8037_() {
        ticks++;
        // A destination takes over the whole tick, and the distance to the focus is ignored.
        if (destination != null) {
            Vec3 point = destination.waypoint(mob);
            // For CLIFF, a grounded mob within 2 blocks (4 squared) of a walkable point drops its
            // navigation and aims the move control straight at the point at speed 1.15.
            if (action == CursedSpeechCommands.Action.CLIFF && mob.m_20096_()
                    && mob.m_20238_(point) < 4 && mob.m_9236_() instanceof ServerLevel level
                    && SpeechDestination.walkable(level, BlockPos.m_274446_(point))) {
                mob.m_21573_().m_26573_();
                mob.m_21566_().m_6849_(point.f_82479_, point.f_82480_, point.f_82481_, 1.15);
                return;
            }
            // Repaths on ticks 1, 9 and 17. When navigation has finished it also repaths on ticks
            // 5 and 13, so an idle mob retries every 4 ticks.
            if (ticks % 8 == 1 || (mob.m_21573_().m_26571_() && ticks % 4 == 1))
                mob.m_21573_().m_26519_(point.f_82479_, point.f_82480_, point.f_82481_, 1.15);
            return;
        }
        double distance = mob.m_20270_(focus);
        if (action == CursedSpeechCommands.Action.FOLLOW || action == CursedSpeechCommands.Action.DEFEND)
            following = SpeechFollowMotion.following(following, distance);
        boolean hold = action == CursedSpeechCommands.Action.FOLLOW || action == CursedSpeechCommands.Action.DEFEND
                ? !following : CursedSpeechCommands.holdPosition(action, distance);
        // Holding stops navigation, clears the pursue shortcut and zeroes both movement inputs.
        // HOP and DANCE also jump every 8 ticks while on the ground.
        if (hold) {
            mob.m_21573_().m_26573_();
            lastPathTarget = null;
            mob.m_21564_(0);
            mob.m_21570_(0);
            if ((action == CursedSpeechCommands.Action.HOP || action == CursedSpeechCommands.Action.DANCE)
                    && mob.m_20096_() && ticks % 8 == 1) mob.m_21569_().m_24901_();
            return;
        }
        if (action == CursedSpeechCommands.Action.APPROACH
                || action == CursedSpeechCommands.Action.FOLLOW || action == CursedSpeechCommands.Action.DEFEND) {
            mob.m_21563_().m_24960_(focus, 30, 30);
            pursue(focus);
        } else if (action == CursedSpeechCommands.Action.REPEL && ticks % 8 == 1) {
            Vec3 away = mob.m_20182_().m_82546_(focus.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            Vec3 destination = mob instanceof PathfinderMob pathfinder
                    ? DefaultRandomPos.m_148407_(pathfinder, 8, 4, focus.m_20182_()) : null;
            boolean moving = destination != null && mob.m_21573_()
                    .m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.35);
            // When mob and focus share x and z, away has zero length, so no fallback path is
            // tried.
            if (!moving && away.m_82556_() > 0) moving = mob.m_21573_().m_26519_(
                    mob.m_20185_() + away.f_82479_ * 5, mob.m_20186_(), mob.m_20189_() + away.f_82481_ * 5, 1.35);
            // A moving, grounded mob jumps when its box raised by 0.6 passes m_45756_.
            if (moving && mob.m_20096_()
                    && mob.m_9236_().m_45756_(mob, mob.m_20191_().m_82386_(0, .6, 0))) mob.m_21569_().m_24901_();
        }
    }
}
