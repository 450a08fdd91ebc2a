// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;

// Shows the chant lines over the caster when a chanted technique goes off; a visual, so a no-op here.
public class ChantTextProcedure {
    public static void execute(Entity entity) {
    }
}
