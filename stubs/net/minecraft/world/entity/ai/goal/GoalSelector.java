// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();

    public void m_25352_(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }

    public void m_25363_(Goal goal) {
        goals.removeIf(w -> {
            if (w.m_26015_() != goal) return false;
            if (w.isRunning()) w.stop();
            return true;
        });
    }

    public Set<WrappedGoal> m_148105_() { return goals; }

    public void tick() {
        List<WrappedGoal> ordered = new ArrayList<>(goals);
        ordered.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : ordered) {
            if (w.isRunning() && !w.m_26015_().m_8045_()) w.stop();
        }
        for (WrappedGoal w : ordered) {
            if (w.isRunning() || !w.m_26015_().m_8036_()) continue;
            // Only the running goal's priority is compared here, whereas Minecraft also requires
            // that goal to be interruptible before a new goal may take over its flags.
            boolean blocked = ordered.stream().anyMatch(o -> o != w && o.isRunning() && o.getPriority() <= w.getPriority()
                    && o.m_26015_().getFlags().stream().anyMatch(w.m_26015_().getFlags()::contains));
            if (blocked) continue;
            for (WrappedGoal o : ordered) {
                if (o != w && o.isRunning() && o.m_26015_().getFlags().stream().anyMatch(w.m_26015_().getFlags()::contains)) o.stop();
            }
            w.start();
        }
        for (WrappedGoal w : ordered) {
            if (w.isRunning()) w.m_26015_().m_8037_();
        }
    }
}
