// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.network;

import java.lang.reflect.Field;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;

public class CursedfateModVariables {
    public static Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY =
            new Capability<>("cursedfate:player_variables");

    // The player's variables, or a throwaway default when the entity carries none.
    public static PlayerVariables of(Entity entity) {
        return entity.getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
    }

    public static class PlayerVariables {
        public double Focus = 0, CEMastery = 0, InnateMastery = 0, FingersEaten = 0;
        public double Level = 0;
        public double CurrentGrade = 5, CursedEnegry = 0, ChantNum = 0, Output = 50;
        public double ChantDamageBoost = 1, ChantNumber = 0, ChantTickDown = 0;
        public double AbilityToCast = 0, AbilityNumHeld = 0, AbilityToBind = 0;
        public double InnateDamageBoost = 0, CurrentBindingVow = 0;
        public double AbilityNum1 = 0, AbilityNum2 = 0, AbilityNum3 = 0, AbilityNum4 = 0;
        public double AbilityNum5 = 0, AbilityNum6 = 0;
        public double AbilityNum7 = 0, AbilityNum8 = 0, AbilityNum9 = 0, AbilityNum10 = 0;
        public double AbilityNum11 = 0, AbilityNum12 = 0;
        public double AbilityNum13 = 0, AbilityNum14 = 0, AbilityNum15 = 0, AbilityNum16 = 0;
        public double AbilityNum17 = 0, AbilityNum18 = 0;
        public double AbilityNum19 = 0, AbilityNum20 = 0, AbilityNum21 = 0, AbilityNum22 = 0;
        public double AbilityChantFlow1 = 0, AbilityChantFlow2 = 0, AbilityChantFlow3 = 0, AbilityChantFlow4 = 0;
        public double AbilityChantFlow5 = 0, AbilityChantFlow6 = 0;
        public double AbilityChantFlow7 = 0, AbilityChantFlow8 = 0, AbilityChantFlow9 = 0, AbilityChantFlow10 = 0;
        public double AbilityChantFlow11 = 0, AbilityChantFlow12 = 0;
        public double AbilityChantFlow13 = 0, AbilityChantFlow14 = 0, AbilityChantFlow15 = 0, AbilityChantFlow16 = 0;
        public double AbilityChantFlow17 = 0, AbilityChantFlow18 = 0;
        public double AbilityChantFlow19 = 0, AbilityChantFlow20 = 0, AbilityChantFlow21 = 0, AbilityChantFlow22 = 0;
        public double AbilityToggleNum1 = 0, AbilityToggleNum2 = 0, AbilityToggleNum3 = 0, AbilityToggleNum4 = 0;
        public double AbilityToggleNum5 = 0, AbilityToggleNum6 = 0;
        public double AbilityToggleNum7 = 0, AbilityToggleNum8 = 0, AbilityToggleNum9 = 0, AbilityToggleNum10 = 0;
        public double AbilityToggleNum11 = 0, AbilityToggleNum12 = 0;
        public double AbilityToggleNum13 = 0, AbilityToggleNum14 = 0, AbilityToggleNum15 = 0, AbilityToggleNum16 = 0;
        public double AbilityToggleNum17 = 0, AbilityToggleNum18 = 0;
        public double AbilityToggleNum19 = 0, AbilityToggleNum20 = 0, AbilityToggleNum21 = 0, AbilityToggleNum22 = 0;
        public double abilitycooldown1 = 0, abilitycooldown2 = 0, abilitycooldown3 = 0, abilitycooldown4 = 0;
        public double abilitycooldown5 = 0, abilitycooldown6 = 0;
        public double abilitycooldown7 = 0, abilitycooldown8 = 0, abilitycooldown9 = 0, abilitycooldown10 = 0;
        public double abilitycooldown11 = 0, abilitycooldown12 = 0;
        public double abilitycooldown13 = 0, abilitycooldown14 = 0, abilitycooldown15 = 0, abilitycooldown16 = 0;
        public double abilitycooldown17 = 0, abilitycooldown18 = 0;
        public double abilitycooldown19 = 0, abilitycooldown20 = 0, abilitycooldown21 = 0, abilitycooldown22 = 0;
        public double MenuAbilitySlotId1 = 0, MenuAbilitySlotId2 = 0, MenuAbilitySlotId3 = 0, MenuAbilitySlotId4 = 0;
        public double MenuAbilitySlotId5 = 0, MenuAbilitySlotId6 = 0;
        public double GuiAbilityFlowChant1 = 0, GuiAbilityFlowChant2 = 0, GuiAbilityFlowChant3 = 0;
        public double GuiAbilityFlowChant4 = 0;
        public double GuiAbilityFlowChant5 = 0, GuiAbilityFlowChant6 = 0;
        public boolean CombatMode = false, RCTUnlocked = false, Chant = false, MaximumOutput = false;
        public boolean holdability = false;
        public boolean holdability1 = false, holdability2 = false, holdability3 = false, holdability4 = false;
        public boolean holdability5 = false, holdability6 = false;
        public boolean holdability7 = false, holdability8 = false, holdability9 = false, holdability10 = false;
        public boolean holdability11 = false;
        public boolean PresetSwich = false, DomainExpansionBool = false, DomainOpened = false;
        public boolean DomainExpansionActive = false, SelectDomainVarient = false, InfinityToggled = false;
        public boolean FlowAuraActivated = false, Flow = false, SimpleDomain = false, SimpleDomainTry = false;
        public String Technique = "", CursedEnergyColour = "", Menu = "", GaurdaUUID = "";
        public String RikaUUID = "";
        public String ChantText1 = "", ChantText2 = "", ChantText3 = "";
        public String AbilityMenuDescribsion1 = "", AbilityMenuDescribsion2 = "", AbilityMenuDescribsion3 = "";
        public String AbilityMenuDescribsion4 = "";
        public String AbilityMenuDescribsion5 = "", AbilityMenuDescribsion6 = "";

        public PlayerVariables() {}

        // Sends the values to the player's client; in this one-JVM game the client reads no copy.
        public void syncPlayerVariables(Entity entity) {}

        // Host side: numbered fields by name, e.g. number("AbilityNum" + slot).
        public double number(String name) {
            try {
                return field(name).getDouble(this);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        public void setNumber(String name, double value) {
            try {
                field(name).setDouble(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean flag(String name) {
            try {
                return field(name).getBoolean(this);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        public void setFlag(String name, boolean value) {
            try {
                field(name).setBoolean(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        // Host side: copies every value, used when a player entity is replaced.
        public void copyFrom(PlayerVariables other) {
            try {
                for (Field f : PlayerVariables.class.getFields()) f.set(this, f.get(other));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Field field(String name) {
            try {
                return PlayerVariables.class.getField(name);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(name, e);
            }
        }
    }

    public static class MapVariables {
        // One world per game, so one set of world variables.
        private static final MapVariables INSTANCE = new MapVariables();

        public boolean NoCooldown = false;
        public boolean DisableNPCDomains = false;

        /**
         * The world argument is ignored, so every world shares this one instance, while the mod
         * keeps these values as saved data of the world.
         */
        public static MapVariables get(LevelAccessor world) {
            return INSTANCE;
        }
    }
}
