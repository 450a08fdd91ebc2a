// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private final MoveControl moveControl = new MoveControl(this);
    private final JumpControl jumpControl = new JumpControl(this);
    private LivingEntity target;
    private boolean aggressive;
    private boolean noAi;
    private float forwardInput;
    private float strafeInput;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity m_5448_() { return target; }

    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }

    public boolean m_5912_() { return aggressive; }

    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; }

    /**
     * Nothing here sets this flag, so it stays false and the AI always runs, whereas Minecraft can
     * turn it off with setNoAi.
     */
    public boolean m_21525_() { return noAi; }

    public void m_21564_(float forward) { forwardInput = forward; }

    public void m_21570_(float strafe) { strafeInput = strafe; }

    public PathNavigation m_21573_() { return navigation; }

    public LookControl m_21563_() { return lookControl; }

    public MoveControl m_21566_() { return moveControl; }

    public JumpControl m_21569_() { return jumpControl; }

    /**
     * This deals only the attack damage attribute, with no knockback, weapon enchantments or fire,
     * all of which Minecraft's doHurtTarget adds.
     */
    public boolean m_7327_(Entity victim) {
        float damage = (float) m_21204_().getValue(Attributes.f_22281_);
        return victim instanceof LivingEntity living && living.m_6469_(m_269291_().m_269333_(this), damage);
    }

    @Override
    public void tick() {
        super.tick();
        if (noAi || !m_6084_()) return;
        f_21345_.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }
}
