/*
 * Checks that the packaged resources agree with the code around them. The mixin config must name
 * exactly the mixin sources found in its package, and each of them must load. The language file
 * must carry the two key-binding entries. The impact post chain must run a program that declares
 * and uses three float uniforms, and a set of named files must sit on the classpath. Resources are
 * read from the test classpath through text and json, which turn a missing resource into a failed
 * assertion naming the path.
 */
package dev.sandy.cursedchant;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ModResourcesTest {

    @Test
    void mixinConfigListsEveryMixinClassOnce() throws IOException {
        // The package read here also decides which source folder is scanned below and how each
        // listed name is turned into a class name.
        JsonObject config = json("/cursedfatevc.mixins.json");
        String pkg = config.get("package").getAsString();
        assertEquals("dev.sandy.cursedchant.mixin", pkg);
        List<String> client = names(config.getAsJsonArray("client"));
        // The client mixins are compared as an ordered list, so reordering them in the JSON fails
        // the test.
        assertEquals(List.of("ControlledLookMixin", "PlayerHeadBobMixin"), client);
        List<String> listed = new ArrayList<>(names(config.getAsJsonArray("mixins")));
        listed.addAll(client);
        // A name listed twice shows up as a size difference, e.g. [A, B, A] has size 3 but its
        // HashSet has size 2.
        assertEquals(listed.size(), new HashSet<>(listed).size(), "listed twice: " + listed);
        Set<String> sources;
        // The path is relative, so the test must run from the project root. Files.list returns
        // only direct children, so classes in sub-packages are not counted.
        try (Stream<Path> files = Files.list(Path.of("src/main/java", pkg.split("\\.")))) {
            // Cuts the 5-character ".java" suffix, so "NativeMenuProbeMixin.java" becomes
            // "NativeMenuProbeMixin".
            sources = files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".java"))
                    .map(name -> name.substring(0, name.length() - 5)).collect(Collectors.toCollection(TreeSet::new));
        }
        // Comparing the sets covers both directions: every source file must be listed and every
        // listed name must have a source file.
        assertEquals(sources, new TreeSet<>(listed));
        for (String name : listed) {
            // With initialize set to false the class is only looked up, so none of its static
            // initialisers run.
            assertDoesNotThrow(() -> Class.forName(pkg + "." + name, false, getClass().getClassLoader()), name);
        }
    }

    @Test
    void langHasTheClientKeys() throws IOException {
        JsonObject lang = json("/assets/cursedfatevc/lang/en_us.json");
        for (String key : List.of("key.cursedfatevc.menu", "key.categories.cursedfatevc")) {
            assertTrue(lang.has(key) && !lang.get(key).getAsString().isBlank(), key);
        }
    }

    @Test
    void impactPostChainRunsAProgramWithTheThreeUniforms() throws IOException {
        JsonObject chain = json("/assets/cursedfatevc/shaders/post/chant_impact.json");
        // The first pass's name has the form "namespace:program", and only the part after the
        // colon is used to find the program JSON.
        String[] pass = chain.getAsJsonArray("passes").get(0).getAsJsonObject().get("name").getAsString().split(":");
        assertEquals("cursedfatevc", pass[0]);
        JsonObject program = json("/assets/cursedfatevc/shaders/program/" + pass[1] + ".json");
        Set<String> uniforms = new HashSet<>();
        for (JsonElement uniform : program.getAsJsonArray("uniforms")) {
            JsonObject entry = uniform.getAsJsonObject();
            // Only uniforms declared as float are collected, so a uniform of the right name but
            // another type does not count.
            if (entry.get("type").getAsString().equals("float")) uniforms.add(entry.get("name").getAsString());
        }
        assertTrue(uniforms.containsAll(List.of("Strength", "Invert", "Controlled")), uniforms::toString);
        String fragment = program.get("fragment").getAsString();
        assertTrue(fragment.startsWith("cursedfatevc:"), fragment);
        // "cursedfatevc:" is 13 characters long, so substring(13) leaves just the program path.
        String source = text("/assets/cursedfatevc/shaders/program/" + fragment.substring(13) + ".fsh");
        for (String name : List.of("Strength", "Invert", "Controlled")) {
            // The declaration must appear in exactly this spelling and spacing in the fragment
            // source.
            assertTrue(source.contains("uniform float " + name + ";"), name);
        }
    }

    @Test
    void namedFilesAreOnTheClassPath() {
        for (String path : List.of("/META-INF/mods.toml", "/pack.mcmeta",
                "/assets/cursedfatevc/name-homophones.tsv", "/assets/cursedfatevc/name-near-vowels.tsv",
                "/assets/cursedfatevc/vosk-model-small-en-us-0.15.zip")) {
            assertNotNull(getClass().getResource(path), path);
        }
    }

    /**
     * Reads each element with getAsString, so an array holding a non-string element throws instead
     * of being skipped.
     */
    private static List<String> names(JsonArray array) {
        List<String> names = new ArrayList<>();
        array.forEach(element -> names.add(element.getAsString()));
        return names;
    }

    private static JsonObject json(String path) throws IOException {
        return JsonParser.parseString(text(path)).getAsJsonObject();
    }

    private static String text(String path) throws IOException {
        try (InputStream in = ModResourcesTest.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource, and assertNotNull turns
            // that into a failure that names the path.
            assertNotNull(in, path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
