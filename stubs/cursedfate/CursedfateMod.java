// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import cursedfate.entity.Dismantle1Entity;
import cursedfate.entity.DismantleFlowEntity;
import cursedfate.entity.DomainClashingEntityEntity;
import cursedfate.entity.DomainExpansionEntityEntity;
import cursedfate.entity.FurnaceOpenProjectileEntity;
import cursedfate.entity.GarudaSEntity;
import cursedfate.entity.HollowPurpleProjectileEntity;
import cursedfate.entity.ReversalRedProjectileEntity;
import cursedfate.entity.RikaEntity;
import cursedfate.entity.ShinjukuShowdownGojoaEntity;
import cursedfate.entity.ShinjukuShowdownSukunaaEntity;
import cursedfate.entity.WorldCuttingSlashProjectileEntity;
import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import cursedfate.procedures.AbilityTicks2Procedure;
import cursedfate.procedures.AbilityTicks3Procedure;
import cursedfate.procedures.AbilityTicksProcedure;
import cursedfate.procedures.SetCustomAbility1Procedure;
import cursedfate.procedures.SetCustomAbility2Procedure;
import cursedfate.procedures.SetCustomAbility3Procedure;
import cursedfate.procedures.SetCustomAbility4Procedure;
import cursedfate.procedures.SetCustomAbility5Procedure;
import cursedfate.procedures.SetCustomAbility6Procedure;
import cursedfate.speech.CursedFateAndSpeech;
import java.nio.file.Path;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class CursedfateMod {
    public static final String MODID = "cursedfate";

    public static final MobEffect ABILITY_DISABLE = new MobEffect();
    public static final MobEffect SIMPLE_DOMAIN = new MobEffect();
    public static final SimpleParticleType MELEEBLUE = new SimpleParticleType();
    public static final SimpleParticleType MELEE = new SimpleParticleType();
    public static final ResourceKey<DamageType> INNATE = ResourceKey.m_135785_(Registries.f_268580_, id("innate"));

    public static final EntityType<RikaEntity> RIKA =
            new EntityType<>(id("rika"), RikaEntity::new, 0.9F, 2.8F, 100.0F, 10.0F);
    public static final EntityType<GarudaSEntity> GARUDA_S =
            new EntityType<>(id("garuda_s"), GarudaSEntity::new, 0.8F, 1.2F, 40.0F, 6.0F);
    public static final EntityType<ShinjukuShowdownGojoaEntity> SHINJUKU_SHOWDOWN_GOJOA =
            new EntityType<>(id("shinjuku_showdown_gojoa"), ShinjukuShowdownGojoaEntity::new,
                    0.6F, 1.95F, 300.0F, 8.0F);
    public static final EntityType<ShinjukuShowdownSukunaaEntity> SHINJUKU_SHOWDOWN_SUKUNAA =
            new EntityType<>(id("shinjuku_showdown_sukunaa"), ShinjukuShowdownSukunaaEntity::new,
                    0.6F, 1.95F, 300.0F, 8.0F);
    public static final EntityType<DomainExpansionEntityEntity> DOMAIN_EXPANSION_ENTITY =
            new EntityType<>(id("domain_expansion_entity"), DomainExpansionEntityEntity::new, 1.0F, 1.0F, 0.0F, 0.0F);
    public static final EntityType<DomainClashingEntityEntity> DOMAIN_CLASHING_ENTITY =
            new EntityType<>(id("domain_clashing_entity"), DomainClashingEntityEntity::new, 1.0F, 1.0F, 0.0F, 0.0F);
    public static final EntityType<Dismantle1Entity> DISMANTLE_1 =
            new EntityType<>(id("dismantle_1"), Dismantle1Entity::new, 0.5F, 0.5F, 0.0F, 0.0F);
    public static final EntityType<DismantleFlowEntity> DISMANTLE_FLOW =
            new EntityType<>(id("dismantle_flow"), DismantleFlowEntity::new, 0.5F, 0.5F, 0.0F, 0.0F);
    public static final EntityType<HollowPurpleProjectileEntity> HOLLOW_PURPLE_PROJECTILE =
            new EntityType<>(id("hollow_purple_projectile"), HollowPurpleProjectileEntity::new, 1.0F, 1.0F, 0.0F, 0.0F);
    public static final EntityType<ReversalRedProjectileEntity> REVERSAL_RED_PROJECTILE =
            new EntityType<>(id("reversal_red_projectile"), ReversalRedProjectileEntity::new, 0.5F, 0.5F, 0.0F, 0.0F);
    public static final EntityType<FurnaceOpenProjectileEntity> FURNACE_OPEN_PROJECTILE =
            new EntityType<>(id("furnace_open_projectile"), FurnaceOpenProjectileEntity::new, 0.5F, 0.5F, 0.0F, 0.0F);
    public static final EntityType<WorldCuttingSlashProjectileEntity> WORLD_CUTTING_SLASH_PROJECTILE =
            new EntityType<>(id("world_cutting_slash_projectile"), WorldCuttingSlashProjectileEntity::new,
                    2.0F, 0.5F, 0.0F, 0.0F);

    private static boolean initialized;

    private CursedfateMod() {}

    // Host side, called once at boot: loads cursedfate and cursed_fate_and_speech into ModList,
    // registers their entries, and hooks login, clone, player tick and the addon command.
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        Path file = modFile();
        ModList.get().addMod(MODID, "1.0.39", file);
        ModList.get().addMod(CursedFateAndSpeech.MODID, CursedFateAndSpeech.VERSION, file);

        ForgeRegistries.MOB_EFFECTS.register(id("ability_disable"), ABILITY_DISABLE);
        ForgeRegistries.MOB_EFFECTS.register(id("simple_domain"), SIMPLE_DOMAIN);
        ForgeRegistries.PARTICLE_TYPES.register(id("meleeblue"), MELEEBLUE);
        ForgeRegistries.PARTICLE_TYPES.register(id("melee"), MELEE);
        for (EntityType<?> type : new EntityType<?>[] {RIKA, GARUDA_S, SHINJUKU_SHOWDOWN_GOJOA,
                SHINJUKU_SHOWDOWN_SUKUNAA, DOMAIN_EXPANSION_ENTITY, DOMAIN_CLASHING_ENTITY, DISMANTLE_1,
                DISMANTLE_FLOW, HOLLOW_PURPLE_PROJECTILE, REVERSAL_RED_PROJECTILE, FURNACE_OPEN_PROJECTILE,
                WORLD_CUTTING_SLASH_PROJECTILE}) {
            ForgeRegistries.ENTITY_TYPES.register(type.id(), type);
        }
        CursedFateAndSpeech.register();

        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, PlayerEvent.PlayerLoggedInEvent.class,
                CursedfateMod::onLogin);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, PlayerEvent.Clone.class,
                CursedfateMod::onClone);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.PlayerTickEvent.class,
                CursedfateMod::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RegisterCommandsEvent.class,
                CursedfateMod::onRegisterCommands);
    }

    // The cursedfate:innate damage type in the level's registries.
    public static Holder<DamageType> innate(Level level) {
        Registry<DamageType> registry = level.m_9598_().m_175515_(Registries.f_268580_);
        // In Minecraft, damage types are data-pack registry entries that are fixed once loading
        // ends, so a missing cursedfate:innate entry is not added at lookup time as it is here.
        return registry.m_203636_(INNATE).orElseGet(() -> registry.register(INNATE, new DamageType("innate")));
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }

    // Both mods are served from where these classes were loaded.
    private static Path modFile() {
        try {
            return Path.of(CursedfateMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return Path.of("").toAbsolutePath();
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Entity player = event.getEntity();
        // Forge attaches capabilities through AttachCapabilitiesEvent when an entity is created,
        // while this stub attaches the variables at login instead.
        if (!player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY).isPresent()) {
            player.attachCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, new PlayerVariables());
        }
        innate(player.m_9236_());
    }

    private static void onClone(PlayerEvent.Clone event) {
        PlayerVariables copy = new PlayerVariables();
        copy.copyFrom(CursedfateModVariables.of(event.getOriginal()));
        event.getEntity().attachCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, copy);
    }

    private static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Level level = player.m_9236_();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        AbilityTicksProcedure.execute(level, x, y, z, player);
        AbilityTicks2Procedure.execute(level, x, y, z, player);
        AbilityTicks3Procedure.execute(level, x, y, z, player);
    }

    // /cursedfate customability <slot 1-6> <name> <flow> <ability...>: the addons' hook that puts
    // an addon move on a player's menu through SetCustomAbility1-6Procedure.
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_(MODID).then(Commands.m_82127_("customability")
                .then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 6))
                        .then(Commands.m_82129_("name", EntityArgument.entity())
                                .then(Commands.m_82129_("flow", IntegerArgumentType.integer(0, 5))
                                        .then(Commands.m_82129_("ability", StringArgumentType.greedyString())
                                                .executes(CursedfateMod::setCustomAbility)))))));
    }

    private static int setCustomAbility(CommandContext<CommandSourceStack> context) {
        switch (IntegerArgumentType.getInteger(context, "slot")) {
            case 1 -> SetCustomAbility1Procedure.execute(context);
            case 2 -> SetCustomAbility2Procedure.execute(context);
            case 3 -> SetCustomAbility3Procedure.execute(context);
            case 4 -> SetCustomAbility4Procedure.execute(context);
            case 5 -> SetCustomAbility5Procedure.execute(context);
            default -> SetCustomAbility6Procedure.execute(context);
        }
        return 1;
    }
}
