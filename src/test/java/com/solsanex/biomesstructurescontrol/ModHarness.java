/*
 * Gives each test the mod built against a temporary game folder and the example server, plus
 * helpers around them. start() starts the server while capturing what is printed to standard
 * error, and command() runs commands at a chosen permission level. Other helpers read, write and
 * edit the mod's config files, generate chunks around spawn and collect structure starts by chunk.
 * construct() must run before the mod exists, and command() relies on the dispatcher that start()
 * sets. After each test a stopping event is posted and the mod is taken off the event bus.
 */
package com.solsanex.biomesstructurescontrol;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import example.ExampleServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Does the server's part: the mod constructed in a temporary game folder, the example's server started, commands typed. */
abstract class ModHarness {
    /**
     * JUnit supplies a new directory per test, so config files from one test never reach another.
     */
    @TempDir
    Path gameDir;
    SolsanexBiomesStructuresControl mod;
    /**
     * Created when the test instance is built, so registry edits can be made before start().
     */
    MinecraftServer server = ExampleServer.createServer();
    CommandDispatcher<CommandSourceStack> dispatcher;

    /**
     * The paths must point at gameDir before the mod is built, so the files it writes land in the
     * temporary folder.
     */
    void construct() {
        FMLPaths.loadAbsolutePaths(gameDir);
        mod = new SolsanexBiomesStructuresControl();
    }

    /** Starts the server, constructing the mod first if that is not done yet; returns what the mod logged. */
    String start() {
        if (mod == null) {
            construct();
        }
        // Standard error is redirected only while the server starts, and finally restores it even
        // if start throws, so later output is not swallowed into the returned log.
        PrintStream console = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            dispatcher = ExampleServer.start(server, ExampleServer.SEED);
        } finally {
            System.setErr(console);
        }
        return log.toString();
    }

    void stop() {
        // Posted directly on the Forge bus. Tests may call this mid-test, and tearDown posts it
        // again.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @AfterEach
    void tearDown() {
        stop();
        // Keeps this test's mod instance from receiving events in later tests.
        MinecraftForge.EVENT_BUS.unregister(mod);
    }

    List<String> command(String line) throws CommandSyntaxException {
        // Level 4 so that permission checks never block the tests that are not about permissions.
        return command(line, 4);
    }

    List<String> command(String line, int permission) throws CommandSyntaxException {
        List<String> replies = new ArrayList<>();
        // Every message sent to this source is collected in order. Unknown commands and failed
        // permission checks come out as CommandSyntaxException instead.
        dispatcher.execute(line, new CommandSourceStack(server, permission, message -> replies.add(message.getString())));
        return replies;
    }

    Path file(String name) {
        // Both config files live in this one subfolder under config.
        return gameDir.resolve("config/Solsanex_Biomes_And_Structures").resolve(name);
    }

    JsonObject read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(file(name))).getAsJsonObject();
    }

    void write(String name, String json) throws IOException {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), json);
    }

    void edit(String name, Consumer<JsonObject> change) throws IOException {
        JsonObject root = read(name);
        change.accept(root);
        // The whole file is replaced with pretty-printed JSON, so the original formatting is lost.
        write(name, new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    static JsonObject entry(JsonObject root, String section, String id) {
        return root.getAsJsonObject(section).getAsJsonObject(id);
    }

    /** The id of each structure start by its chunk. */
    Map<ChunkPos, String> starts(List<ChunkAccess> chunks) {
        // Insertion order follows generation order. Keys are chunk positions, so when a chunk
        // holds several starts only the last id is kept.
        Map<ChunkPos, String> starts = new LinkedHashMap<>();
        for (ChunkAccess chunk : chunks) {
            chunk.getAllStarts().keySet().forEach(structure ->
                    starts.put(chunk.m_7697_(), server.m_206579_().m_175515_(Registries.f_256944_).m_7981_(structure).toString()));
        }
        return starts;
    }

    /** Generates the chunks within `radius` chunks of spawn in a dimension. */
    List<ChunkAccess> generate(String dimension, int radius) {
        List<ChunkAccess> chunks = new ArrayList<>();
        // Levels are matched by their id string, and an id that matches no level yields an empty
        // list.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) {
                chunks.addAll(ExampleServer.generateAroundSpawn(level, radius));
            }
        }
        return chunks;
    }

    static int chunkGap(ChunkPos first, ChunkPos second) {
        // The larger of the two field differences, minus one. For example, (0,0) and (7,3) give
        // max(7,3) − 1 = 6, neighbouring chunks give 0, and a position compared with itself gives
        // −1.
        return Math.max(Math.abs(first.f_45578_ - second.f_45578_), Math.abs(first.f_45579_ - second.f_45579_)) - 1;
    }
}
