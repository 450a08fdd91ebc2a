/*
 * Checks and installs speech-recognition model directories. A model counts as present when every
 * listed relative path is a regular file of the expected byte size; the expanded variant also
 * compares SHA-256 digests of four files. Installing unzips into a temporary folder beside the
 * target and checks it there. The existing model is then moved to a backup and replaced, with a
 * rollback if the replacement fails. The staging folder is always deleted.
 */
package dev.sandy.cursedchant.voice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;

final class VoskModelFiles {
    /**
     * Sizes for the bundled model. Only the listed files are checked, and extra files are ignored.
     */
    private static final Map<String, Long> MODEL_FILES = Map.ofEntries(
            Map.entry("am/final.mdl", 15_962_575L),
            Map.entry("graph/disambig_tid.int", 102L),
            Map.entry("graph/HCLr.fst", 22_416_994L),
            Map.entry("graph/Gr.fst", 24_013_795L),
            Map.entry("graph/phones/word_boundary.int", 1_761L),
            Map.entry("conf/model.conf", 290L),
            Map.entry("conf/mfcc.conf", 131L),
            Map.entry("ivector/splice.conf", 35L),
            Map.entry("ivector/final.dubm", 168_048L),
            Map.entry("ivector/global_cmvn.stats", 1_080L),
            Map.entry("ivector/final.ie", 8_288_887L),
            Map.entry("ivector/online_cmvn.conf", 95L),
            Map.entry("ivector/final.mat", 44_975L));
    /**
     * Large optional model.
     */
    static final String ACCURATE_MODEL = "vosk-model-en-us-0.22-lgraph";
    static boolean accurateAvailable(Path directory) throws IOException {
        return complete(directory, ACCURATE_FILES);
    }
    private static final Map<String, Long> ACCURATE_FILES = Map.ofEntries(
            Map.entry("am/final.mdl", 73_728_293L),
            Map.entry("graph/disambig_tid.int", 234L),
            Map.entry("graph/HCLr.fst", 66_551_106L),
            Map.entry("graph/Gr.fst", 47_168_231L),
            Map.entry("graph/words.txt", 5_722_620L),
            Map.entry("graph/phones/word_boundary.int", 2_454L),
            Map.entry("conf/model.conf", 293L),
            Map.entry("conf/mfcc.conf", 154L),
            Map.entry("ivector/splice.conf", 35L),
            Map.entry("ivector/final.dubm", 168_048L),
            Map.entry("ivector/global_cmvn.stats", 1_080L),
            Map.entry("ivector/final.ie", 19_757_687L),
            Map.entry("ivector/online_cmvn.conf", 95L),
            Map.entry("ivector/final.mat", 44_975L));

    /**
     * Model variant with replaced graph files, verified by size and SHA-256.
     */
    static final String EXPANDED_NAMES_MODEL = "speechfate-expanded-names-v1";
    private static final Map<String, String> EXPANDED_GRAPH_HASHES = Map.of(
            "graph/disambig_tid.int", "8edf0a10192ca11fbca58e610ae23110e8fa1a7719a2ed7ea2138078c1c482d4",
            "graph/Gr.fst", "22f6ac08f4aa26366fc3f2c7ec568b1e49c4ae6c0256ee32eda016b93740f54d",
            "graph/HCLr.fst", "e170b4b02e0300ee6f36fd71daf90f064352f71fc5fe0577404f68893a8811f6",
            "am/final.mdl", "75370a0137f9daf8f469dedd7daa4513ae7a621f03240c6e512e2b50b656a7b6");

    static boolean expandedNamesAvailable(Path model) throws IOException {
        // Starts from the bundled list and overrides three graph sizes. Sizes are checked first,
        // so files are hashed only when every size already matches.
        Map<String, Long> names = new HashMap<>(MODEL_FILES);
        names.put("graph/disambig_tid.int", 98L);
        names.put("graph/Gr.fst", 18_822_371L);
        names.put("graph/HCLr.fst", 8_373_730L);
        if (!complete(model, names)) return false;
        for (var entry : EXPANDED_GRAPH_HASHES.entrySet()) {
            try (var in = Files.newInputStream(model.resolve(entry.getKey()))) {
                var hash = MessageDigest.getInstance("SHA-256");
                in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), hash));
                if (!HexFormat.of().formatHex(hash.digest()).equals(entry.getValue())) return false;
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return true;
    }

    private VoskModelFiles() {}

    /**
     * Installs the bundled model unless a complete copy is already present.
     */
    static void ensureInstalled(Path target, Supplier<InputStream> archive) throws IOException {
        // Only sizes are compared, so a damaged file of the right length still counts as complete.
        if (complete(target, MODEL_FILES)) return;
        try (InputStream in = archive.get()) {
            // The archive is opened only when an install is needed, and a null stream is reported
            // as a missing bundle.
            if (in == null) throw new IOException("Bundled Vosk model missing");
            install(target, MODEL_FILES, in);
        }
    }

    static boolean complete(Path directory, Map<String, Long> files) throws IOException {
        for (var entry : files.entrySet()) {
            Path file = directory.resolve(entry.getKey());
            if (!Files.isRegularFile(file) || Files.size(file) != entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    static void install(Path target, Map<String, Long> files, InputStream archive) throws IOException {
        // Normalizing gives a parent folder, and staging and backup are created beside the target
        // so the moves stay on one file system.
        target = target.toAbsolutePath().normalize();
        Files.createDirectories(target.getParent());
        Path staged = Files.createTempDirectory(target.getParent(), "vosk-install-");
        try {
            extract(staged, archive);
            // The new files are checked before the existing model is touched.
            if (!complete(staged, files)) throw new IOException("Incomplete bundled Vosk model");
            replaceModel(staged, target);
        } finally { deleteTree(staged); }
    }

    private static void replaceModel(Path staged, Path target) throws IOException {
        // With NOFOLLOW_LINKS, a dangling symbolic link at target counts as existing.
        if (Files.notExists(target, LinkOption.NOFOLLOW_LINKS)) {
            move(staged, target);
            return;
        }

        Path backupRoot = Files.createTempDirectory(target.getParent(), "vosk-backup-");
        Path backup = backupRoot.resolve("model");
        boolean installed = false;
        try {
            move(target, backup);
            move(staged, target);
            installed = true;
        } catch (IOException e) {
            // The old model is moved back only when it is still in the backup and nothing occupies
            // target.
            if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)
                    && Files.notExists(target, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    move(backup, target);
                } catch (IOException rollback) {
                    e.addSuppressed(rollback);
                }
            }
            // The message names the backup so the old files can still be found.
            if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException(
                        "Model replacement failed; previous files kept in " + backup, e);
            }
            throw e;
        } finally {
            // After success the backup is removed; a failure to remove it is only logged.
            if (installed) {
                try {
                    deleteTree(backupRoot);
                } catch (IOException e) {
                    LogManager.getLogger()
                            .warn("Old Vosk model backup could not be removed: {}", backupRoot, e);
                }
            } else if (Files.notExists(backup, LinkOption.NOFOLLOW_LINKS)) {
                Files.deleteIfExists(backupRoot);
            }
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            // An atomic move is tried first, falling back to a plain move when the file system
            // does not support it.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target);
        }
    }

    private static void deleteTree(Path directory) throws IOException {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse path order deletes children before their parent folders.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    private static void extract(Path target, InputStream in) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // The archive's top-level folder is stripped, so "model/am/final.mdl" becomes
                // "am/final.mdl". Entries without a slash are skipped.
                String name = entry.getName().replace('\\', '/');
                int slash = name.indexOf('/');
                if (slash < 0) continue;
                name = name.substring(slash + 1);
                if (name.isEmpty()) continue;
                Path path = target.resolve(name).normalize();
                // Normalizing and then checking startsWith rejects entries, such as "../x", that
                // would land outside target.
                if (!path.startsWith(target)) throw new IOException("Unsafe model zip path");
                if (entry.isDirectory()) Files.createDirectories(path);
                else {
                    Files.createDirectories(path.getParent());
                    // A duplicate entry overwrites the earlier copy.
                    Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
    }
}
