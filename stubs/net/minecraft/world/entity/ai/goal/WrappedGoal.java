// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
    private final int priority;
    private final Goal goal;
    private boolean running;

    WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal m_26015_() { return goal; }

    public int getPriority() { return priority; }

    public boolean isRunning() { return running; }

    void start() {
        running = true;
        goal.start();
    }

    void stop() {
        running = false;
        goal.m_8041_();
    }
}
