/*
 * Maps a technique name to an optional addon mod and reads that addon's moves by scanning the
 * string constants in one procedure class inside its JAR. Cast, domain and trigger-key questions
 * are then answered from that move list. moves() is the entry point every other query goes
 * through: it looks up the route, requires the mod to be loaded, and caches the scan result per
 * technique in MOVES, so each JAR is hashed and parsed at most once. A separate registry lets
 * outside code claim slots 113 to 118 as external casts or domains, and ownsCastLifecycle and
 * domainId combine both sources.
 */
package dev.sandy.cursedchant.compat;

import dev.sandy.cursedchant.core.AddonChantCatalog;
import dev.sandy.cursedchant.core.NativeCastInputPolicy;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.ModList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Runtime registrations for optional native-systems addons. */
public final class NativeAddonChants {
    private NativeAddonChants() {}

    /**
     * One addon entry: the mod id checked with ModList, the technique name that callers pass in,
     * the Java package whose procedures class is scanned, and the lowercase hex SHA-256 that the
     * whole JAR must match.
     */
    private record Route(String mod, String technique, String prefix, String sha256) {}

    /**
     * Searched in order by technique name; each technique appears once here, so findFirst picks
     * the only match.
     */
    private static final List<Route> ROUTES = List.of(
            new Route("kashimo", "Mythical Amber Beast", "com.palewick.kashimoaddon", "7790cd5d1a33e6ac6a1956871bfed6fd9c555b19610c1a4da986087f037b35c0"),
            new Route("ratio_addon", "Ratio", "com.cursedfate.ratioaddon", "77402530bc0621d5325d110f0beeb63787a38159ae64e858f3c25229f2a90d2f"),
            new Route("cursedfate_quillmar_meimei", "BlackBirdManipulation", "com.cursedfate_quillmar_meimei", "26774de742449ecd0561db34cd7dfc3970b6358216c40950f224977d6621c4a4"),
            new Route("kusakabe_ct", "NewShadowStyle", "com.hollowtide.kusakabect", "e46443c17e0001456c2f649d84c641021dd78e12460af176f15c4218e95b583c"),
            new Route("cursedfate_quillmar_antigravity", "AntigravitySystem", "com.cursedfate_quillmar_antigravity", "c4e266cfe802fd6eb1d74011c77e1c5684cbebc79ae35cf8701dc654c24bfe18"),
            new Route("auspicious_beast_summons", "AuspiciousBeastSummons", "dev.ferrowen.addon", "825c9ba901ae7d8bdd0ddf25d0939222964df274fddd774fe3adf16c252e9f49"));

    /**
     * Per-technique scan results. An empty list is stored too, so a JAR that fails the hash check
     * or lacks the class is not scanned again on later calls.
     */
    private static final Map<String, List<AddonChantCatalog.Move>> MOVES = new ConcurrentHashMap<>();

    /**
     * Linear lookup; returns null for a technique with no addon route, which moves() turns into an
     * empty list.
     */
    private static Route route(String technique) {
        return ROUTES.stream().filter(route -> route.technique.equals(technique)).findFirst().orElse(null);
    }

    /**
     * Reads the fixed registration class of a loaded optional addon whose JAR matches
     * the expected SHA-256 hash. Invalid candidates register nothing.
     */
    public static List<AddonChantCatalog.Move> moves(String technique) {
        Route route = route(technique);
        // The loaded check runs before the cache, so an unloaded mod never causes a file read and
        // leaves no cache entry. readRegistration runs inside computeIfAbsent, so concurrent
        // callers for one technique share a single scan.
        return route == null || !ModList.get().isLoaded(route.mod)
                ? List.of() : MOVES.computeIfAbsent(technique, ignored -> readRegistration(route));
    }

    private static List<AddonChantCatalog.Move> readRegistration(Route route) {
        // Any exception or LinkageError, such as an unreadable file or a class that fails to load,
        // returns an empty list, and that empty list is then cached like any other result.
        try {
            var info = ModList.get().getModFileById(route.mod);
            // A mod id with no mod file yields no moves.
            if (info == null) return List.of();
            Path path = info.getFile().getFilePath();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The whole JAR is streamed through the digest and the bytes are discarded, so the
            // hash covers every byte before anything inside the file is parsed.
            try (var input = new DigestInputStream(Files.newInputStream(path), digest)) {
                input.transferTo(OutputStream.nullOutputStream());
            }
            // Any mismatch, including a different build of the addon, registers nothing.
            if (!HexFormat.of().formatHex(digest.digest()).equals(route.sha256)) return List.of();
            // Keyed by move id: if the same id is seen twice, the later registration replaces the
            // value, but the entry keeps the position where that id first appeared.
            LinkedHashMap<Integer, AddonChantCatalog.Move> moves = new LinkedHashMap<>();
            try (ZipFile jar = new ZipFile(path.toFile())) {
                // The package prefix becomes a path, e.g. a.b.c turns into
                // a/b/c/procedures/AbiltiesNamesProcedure.class; the class name is matched exactly
                // as spelled here.
                ZipEntry entry = jar.getEntry(route.prefix.replace('.', '/')
                        + "/procedures/AbiltiesNamesProcedure.class");
                if (entry == null) return List.of();
                try (var input = jar.getInputStream(entry)) {
                    // Only methods named execute are visited. Every string constant loaded there
                    // is offered to AddonChantCatalog.registration, and non-null results are kept.
                    // Debug info and frames are skipped because the scan needs only instructions.
                    new ClassReader(input).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public MethodVisitor visitMethod(int access, String methodName,
                                String descriptor, String signature, String[] exceptions) {
                            if (!methodName.equals("execute")) return null;
                            return new MethodVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitLdcInsn(Object value) {
                                    if (!(value instanceof String name)) return;
                                    var move = AddonChantCatalog.registration(name);
                                    if (move != null) moves.put(move.id(), move);
                                }
                            };
                        }
                    }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
            // For Ratio only, slots 113 and 114 are registered with HOLD for both style arguments,
            // and only when the scan found them chantable. Because this runs inside the cached
            // computation, it happens once per technique.
            if ("Ratio".equals(route.technique)) {
                var hold = NativeCastInputPolicy.InputStyle.HOLD;
                for (int id : new int[] {113, 114}) {
                    if (moves.containsKey(id) && moves.get(id).chantable()) {
                        NativeCastInputPolicy.register(route.technique, id, hold, hold);
                    }
                }
            }
            // Immutable result in the order each id was first seen.
            return List.copyOf(moves.values());
        } catch (Exception | LinkageError ignored) { return List.of(); }
    }

    /**
     * A slot is owned if outside code registered it as an external cast or if the scan holds a
     * chantable move with that id. The external check runs first, so when it matches the scan is
     * skipped.
     */
    public static boolean ownsCastLifecycle(String technique, int id) {
        return externalCast(technique, id)
                || moves(technique).stream().anyMatch(move -> move.id() == id && move.chantable());
    }

    /**
     * Record equality lets equal technique and id pairs match inside the set.
     */
    private record Ability(String technique, int id) {}

    /**
     * Thread-safe registries filled by the register methods. A later domain registration for the
     * same technique replaces the earlier id.
     */
    private static final Set<Ability> EXTERNAL_CASTS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> EXTERNAL_DOMAINS = new ConcurrentHashMap<>();

    public static boolean externalCast(String technique, int id) {
        return EXTERNAL_CASTS.contains(new Ability(technique, id));
    }

    private static void validate(String technique, int id) {
        // Rejects null or blank names and ids outside 113 to 118 with IllegalArgumentException;
        // e.g. 112 and 119 fail, while 113 and 118 pass.
        if (technique == null || technique.isBlank() || id < 113 || id > 118) {
            throw new IllegalArgumentException("Addon technique and native slot ID required");
        }
    }

    /** Accepts a non-blank technique name and a native slot ID from 113 to 118. */
    public static void registerExternalCast(String technique, int id) {
        validate(technique, id);
        EXTERNAL_CASTS.add(new Ability(technique, id));
    }

    /** Records the native domain slot ID for a technique. */
    public static void registerExternalDomain(String technique, int id) {
        validate(technique, id);
        EXTERNAL_DOMAINS.put(technique, id);
    }

    public static int domainId(String technique) {
        // A scanned move 118 counts only for the three listed techniques; e.g. Ratio with a
        // scanned 118 still falls through to its external registration. The result is 0 when
        // neither source gives a domain.
        if (moves(technique).stream().anyMatch(move -> move.id() == 118)
                && ("BlackBirdManipulation".equals(technique)
                    || "AntigravitySystem".equals(technique)
                    || "Mythical Amber Beast".equals(technique))) return 118;
        return EXTERNAL_DOMAINS.getOrDefault(technique, 0);
    }

    public static boolean masteredShadowStyle(String technique) {
        // True only when the NewShadowStyle scan holds a chantable move 117 whose name is exactly
        // New Shadow.
        return "NewShadowStyle".equals(technique) && moves(technique).stream()
                .anyMatch(move -> move.id() == 117 && move.chantable()
                        && "New Shadow".equals(move.name()));
    }

    public static boolean conditionalDomain(String technique) {
        // Because this goes through domainId, an external domain of 118 registered for Mythical
        // Amber Beast also satisfies the check, not only a scanned move.
        return "Mythical Amber Beast".equals(technique) && domainId(technique) == 118;
    }

    public static boolean verifiedRelease(String technique, int id) {
        // Requires the Ratio technique, slot 113 or 114, and a scanned chantable move for that
        // slot: the same moves that readRegistration gives HOLD input.
        return "Ratio".equals(technique) && (id == 113 || id == 114)
                && moves(technique).stream().anyMatch(move -> move.id() == id && move.chantable());
    }

    /** Trigger keys for each chantable addon move. */
    public static List<String> activationKeys(String technique, int id) {
        // Moves that were not scanned or are not chantable get no keys, so an unloaded addon or a
        // hash mismatch disables every case below; e.g. AntigravitySystem 116 yields its two keys
        // only when a chantable move 116 was scanned.
        if (moves(technique).stream().noneMatch(move -> move.id() == id && move.chantable())) return List.of();
        // Techniques and ids without a case, including Ratio and NewShadowStyle, return an empty
        // list.
        return switch (technique) {
            case "Mythical Amber Beast" -> switch (id) {
                case 113 -> List.of("Kashimo1MaxChant", "Kashimo1ChantBlitz", "Kashimo1Flow");
                case 117 -> List.of("Kashimo5Normal");
                case 118 -> List.of("QuillmarKashimoDomainTimer", "QuillmarKashimoDomainTimerOverride");
                default -> List.of();
            };
            case "AntigravitySystem" -> switch (id) {
                case 113 -> List.of("AntiGravZeroLiftChant", "AntiGravZeroLiftFlowChant");
                case 114 -> List.of("AntiGravMassHurlChant");
                case 116 -> List.of("AntiGravMassDropChant", "AntiGravMassDropFlowChant");
                case 117 -> List.of("AntiGravMassZoneChant");
                default -> List.of();
            };
            case "BlackBirdManipulation" -> switch (id) {
                case 115 -> List.of("MeiMeiBlindInvChant");
                case 116 -> List.of("MeiMeiBirdStrikeChant", "MeiMeiBirdStrikeFlowChant");
                default -> List.of();
            };
            default -> List.of();
        };
    }
}
