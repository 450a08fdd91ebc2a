/*
 * Registers the cfvc command tree and implements its handlers. Each handler takes the ServerPlayer
 * from the command source, queries or changes chant and voice state through ChantProfiles,
 * ChantServerEvents, CursedFateBridge, CursedFateVoicePlugin and CursedSpeechCompat, and replies
 * with plain text built from the results. The class keeps no state of its own, so every reply
 * reflects what those collaborators hold when the command runs. Handlers return 1 once they have
 * run. Only bindings returns 0, and only when the native capability reports not ready.
 */
package dev.sandy.cursedchant;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.sandy.cursedchant.compat.CursedSpeechCompat;
import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.NativeAbilityCompatibility;
import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;
import dev.sandy.cursedchant.voice.VoiceIngressStats;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ChantCommands {
    private ChantCommands() {}

    /**
     * The whole tree is one literal chain rooted at cfvc. The echo and record nodes have no
     * executes of their own, so only their on, off, start, stop and discard children run anything.
     * The handler methods declare CommandSyntaxException so that the player lookup through
     * m_81375_ can propagate it.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("cfvc")
                .then(Commands.m_82127_("release").executes(ctx -> {
                    // Release passes a fixed reason string, sends no reply of its own from here
                    // and always returns 1.
                    CursedSpeechCompat.releaseSpeech(ctx.getSource().m_81375_(),
                            "release control");
            return 1;
                }))
                .then(Commands.m_82127_("status").executes(ChantCommands::status))
                .then(Commands.m_82127_("bindings").executes(ChantCommands::bindings))
                .then(Commands.m_82127_("reset").executes(ChantCommands::reset))
                .then(Commands.m_82127_("echo")
                        .then(Commands.m_82127_("on").executes(ctx -> echo(ctx, true)))
                        .then(Commands.m_82127_("off").executes(ctx -> echo(ctx, false))))
                .then(Commands.m_82127_("record")
                        .then(Commands.m_82127_("start").executes(ctx -> record(ctx, true)))
                        .then(Commands.m_82127_("stop").executes(ctx -> record(ctx, false)))
                        .then(Commands.m_82127_("discard").executes(ChantCommands::discardRecording))));
    }

    /**
     * A single handler serves both on and off. The string returned by echoPreview is relayed
     * unchanged, so its wording comes from the voice plugin, and the command returns 1 whatever
     * that text says.
     */
    private static int echo(CommandContext<CommandSourceStack> ctx, boolean enabled)
            throws CommandSyntaxException {
        String message = CursedFateVoicePlugin.echoPreview(ctx.getSource().m_81375_(),
                enabled);
        ctx.getSource().m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    private static int record(CommandContext<CommandSourceStack> ctx, boolean start)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // The boolean picks which plugin call produces the message. Start and stop otherwise share
        // the same reply path.
        String message = start ? CursedFateVoicePlugin.startRecording(player)
                : CursedFateVoicePlugin.stopRecording(player);
        ctx.getSource().m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    private static int discardRecording(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        String message =
                CursedFateVoicePlugin.discardRecording(ctx.getSource().m_81375_());
        ctx.getSource().m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    /**
     * Gathers values from every collaborator into one pipe-separated line, so a single command
     * shows native capability, slot selection, recognizer state and voice-chat counters together.
     * The fields taken from nativeState all come from one State read. Every other value is queried
     * separately at the moment the string is built.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        CursedFateBridge.State nativeState = CursedFateBridge.read(player);
        ChantEngine.Session session = ChantProfiles.session(player);
        String selected = String.valueOf(ChantProfiles.selected(player));
        // The ingress snapshot is taken once, so the vcIngress, vcAudioIngress, vcGateDrops and
        // vcSubmitted figures printed below all come from the same object.
        VoiceIngressStats.Snapshot ingress = CursedFateVoicePlugin.ingressStats(player);
        // The int casts on NativeCE and BindingVow truncate toward zero, so an energy of 12.9
        // prints as 12.
        String msg = "SpeechFate | connected=" + nativeState.ready()
                + " | vcConnected=" + CursedFateVoicePlugin.voicechatConnected(player)
                + " | vcEligible=" + CursedFateVoicePlugin.voiceEligible(player)
                + " | controlled=" + CursedSpeechCompat.controlled(player)
                + " | controlledBy=" + CursedSpeechCompat.controlOwner(player)
                + " | BattleMode=" + nativeState.battle()
                + " | ChantUnlocked=" + nativeState.chantUnlocked() + " | Focus=" + nativeState.focus()
                + " | moves=" + nativeState.equipped().size() + " | selectedSlot=" + selected
                + " | activeChantSlot=" + ChantProfiles.active(player)
                + " | stages=" + session.stage()
                + " | lastChantResult=" + ChantServerEvents.lastChantResult(player)
                + " | STT enabled=" + ChantProfiles.micEnabled(player)
                + " | recording=" + CursedFateVoicePlugin.recording(player)
                + " | modelReady=" + CursedFateVoicePlugin.modelReady()
                + " | Output=" + CursedFateBridge.nativeOutput(player)
                + " | InnateMastery=" + CursedFateBridge.innateMastery(player)
                + " | MaxOutputEligible=" + CursedFateBridge.maximumOutputSkillUnlocked(player)
                + " | MaxOutputActive=" + CursedFateBridge.maximumOutputActive(player)
                + " | NativeCE=" + (int) CursedFateBridge.nativeEnergy(player)
                + " | BindingVow=" + (int) CursedFateBridge.nativeBindingVow(player)
                + " | Sneaking=" + player.m_6144_()
                + " | SimpleDomainUnlocked=" + CursedFateBridge.simpleDomainUnlocked(player)
                + " | SimpleDomainActive=" + CursedFateBridge.simpleDomainActive(player)
                + " | technique=" + nativeState.technique()
                + " | alternatePreset=" + CursedFateBridge.alternatePreset(player)
                + " | nativeDomainId=" + CursedFateBridge.nativeDomainId(player)
            + " | domainPending=" + CursedFateBridge.domainInputPending(player)
                + " | nativeBindings=" + CursedFateBridge.nativeBindSummary(player) + " | nativeMixinHits="
                + ChantServerEvents.nativeHookCount(player)
                + " | castPending=" + ChantServerEvents.hasVoicePreparedNativeCast(player)
                + " | lastNativeCast=" + ChantServerEvents.lastNativeCast(player)
                + " | vcIngress=" + ingress.events() + " | vcAudioIngress=" + ingress.audio()
                + " | vcGateDrops=" + ingress.rejected()
                + " | vcSubmitted=" + ingress.submitted()
                + " | vcPackets=" + CursedFateVoicePlugin.packetCount(player)
                + " | vcDecoded=" + CursedFateVoicePlugin.decodedCount(player)
                + " | vcQueueDrops=" + CursedFateVoicePlugin.queueDropCount(player)
                + " | sttPreviews=" + CursedFateVoicePlugin.previewCount(player)
                + " | chantColor=" + CursedFateBridge.energyColorName(player);
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * Sends a header naming the technique, then one reply line for each slot that holds a native
     * ability.
     */
    private static int bindings(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        CursedFateBridge.State state = CursedFateBridge.read(player);
        // Stops before reading any slot when the capability is not ready. It reports the problem
        // through m_81352_ and returns 0 instead of 1.
        if (!state.ready()) {
            ctx.getSource().m_81352_(Component.m_237113_("Cursed Fate native capability not "
                    + "available."));
            return 0;
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Native bindings for " + state.technique()
            + " | preset2=" + CursedFateBridge.alternatePreset(player) + " | current max="
            + CursedFateBridge.maximumOutputActive(player)), false);
        int count = 0;
        // Slots run from 1 to 22 inclusive. An ID of zero or below counts as empty and is skipped,
        // so a player with IDs only in slots 3 and 7 gets exactly two lines and count ends at 2.
        for (int slot = 1; slot <= 22; slot++) {
            int id = CursedFateBridge.boundNativeAbility(player, slot);
            if (id > 0) {
                // The compatibility tag is a double. NativeAbilityCompatibility turns it into the
                // chant and flow flags, and the reply line shows it truncated to an int.
                double tag = CursedFateBridge.boundNativeCompatibility(player, slot);
                boolean chant = NativeAbilityCompatibility.chant(tag);
                boolean flow = NativeAbilityCompatibility.flow(tag);
                boolean max = CursedFateBridge.boundNativeMaximumPredicate(player, slot);
                // line is declared inside the loop, so each supplier lambda captures its own
                // effectively final copy.
                String line = "Slot " + slot + " / key " + NativeAbilityCompatibility.physicalKey(slot)
                        + ": ID=" + id + " | native tag=" + (int) tag
                        + " | chant=" + chant + " flow=" + flow + " max-return=" + max;
                ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
                count++;
            }
        }
        // count only decides whether this fallback line follows the header.
        if (count == 0) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("No original native abilities bound."),
                    false);
        }
        return 1;
    }

    /**
     * Clears the player's pending chants through ChantProfiles.clearAndNotify. The confirmation
     * that follows is fixed and does not depend on how much was cleared.
     */
    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ChantProfiles.clearAndNotify(player);
        ctx.getSource().m_288197_(() -> Component.m_237113_("SpeechFate: cleared pending voice "
                + "chants."), false);
        return 1;
    }
}
