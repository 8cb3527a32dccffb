// The Forge server's part, for running the mod here: sets the game folder, constructs the mod as Forge does, makes a
// small vanilla-like server from the stand-ins, posts the server events, generates chunks around spawn and then reads
// commands from standard input as a server console does.
package example;

import com.solsanex.biomesstructurescontrol.SolsanexBiomesStructuresControl;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ExampleServer {
    /**
     * World seed that main hands to start, where it seeds both the RandomState and the structure
     * state of every level, so each run puts the same structure starts in the same chunks.
     */
    public static final long SEED = 1234567890L;
    /**
     * Chunk coordinates run from -24 to 24 on each axis, so printGeneration generates 49 × 49 =
     * 2401 chunks for every level.
     */
    private static final int CHUNK_RADIUS = 24;

    private ExampleServer() {
    }

    public static void main(String[] args) throws IOException {
        // The game folder is the first argument if there is one, else the relative folder run. It
        // is set before anything else, so any FMLPaths lookup made while the mod is built or the
        // server starts sees it.
        FMLPaths.loadAbsolutePaths(Path.of(args.length > 0 ? args[0] : "run"));
        // Only the constructor's side effects matter; the instance is not kept. It must run before
        // start, so that whatever it puts on MinecraftForge.EVENT_BUS receives the server events
        // posted there.
        new SolsanexBiomesStructuresControl();
        MinecraftServer server = createServer();
        // The returned dispatcher holds whatever the RegisterCommandsEvent handlers added, and it
        // is the one the console loop below runs lines through.
        CommandDispatcher<CommandSourceStack> dispatcher = start(server, SEED);
        // These are the levels start added, one per level stem. Each one is generated and printed
        // before the console opens.
        for (ServerLevel level : server.m_129785_()) {
            printGeneration(server, level);
        }
        // Permission level 4 passes every m_6761_ check for levels up to 4, the highest vanilla
        // level. Replies from either send method go to standard output as plain text.
        CommandSourceStack console = new CommandSourceStack(server, 4, message -> System.out.println(message.getString()));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Type a command (for example: faxardcontrol status), or stop.");
        // The loop ends at end of input (readLine gives null) or at a line that reads stop after
        // trimming, and the stopping event is posted in both cases.
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                // One leading slash is removed, so /faxardcontrol status and faxardcontrol status
                // run alike. Only CommandSyntaxException is caught; any other exception from a
                // command ends main before the stopping event is posted.
                dispatcher.execute(line.trim().replaceFirst("^/", ""), console);
            } catch (CommandSyntaxException ex) {
                System.out.println(ex.getMessage());
            }
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /** The registries of a small vanilla-like world: biomes, structures, structure sets and the three dimensions. */
    public static MinecraftServer createServer() {
        RegistryAccess access = new RegistryAccess();
        MappedRegistry<Biome> biomes = access.add(Registries.f_256952_);
        // A TreeMap keyed by bare name lets the structures and biome sources below fetch holders
        // by name; the registry itself keeps registration order.
        Map<String, Holder<Biome>> biome = new TreeMap<>();
        for (String id : List.of("plains", "sunflower_plains", "desert", "jungle", "snowy_taiga", "forest", "nether_wastes",
                "soul_sand_valley", "the_end", "end_highlands", "end_midlands")) {
            biome.put(id, biomes.register("minecraft:" + id, new Biome()));
        }
        MappedRegistry<Structure> structures = access.add(Registries.f_256944_);
        // The HolderSet lists the biomes a structure may start in. canAppear reads it to filter
        // the structure sets, and the chunk generator tests the chunk's biome against it.
        Holder<Structure> villagePlains = structures.register("minecraft:village_plains",
                new Structure(new HolderSet<>(biome.get("plains"), biome.get("sunflower_plains"))));
        Holder<Structure> villageDesert = structures.register("minecraft:village_desert", new Structure(new HolderSet<>(biome.get("desert"))));
        Holder<Structure> desertPyramid = structures.register("minecraft:desert_pyramid", new Structure(new HolderSet<>(biome.get("desert"))));
        Holder<Structure> igloo = structures.register("minecraft:igloo", new Structure(new HolderSet<>(biome.get("snowy_taiga"))));
        Holder<Structure> junglePyramid = structures.register("minecraft:jungle_pyramid", new Structure(new HolderSet<>(biome.get("jungle"))));
        Holder<Structure> fortress = structures.register("minecraft:fortress",
                new Structure(new HolderSet<>(biome.get("nether_wastes"), biome.get("soul_sand_valley"))));
        Holder<Structure> bastion = structures.register("minecraft:bastion_remnant", new Structure(new HolderSet<>(biome.get("nether_wastes"))));
        Holder<Structure> endCity = structures.register("minecraft:end_city",
                new Structure(new HolderSet<>(biome.get("end_highlands"), biome.get("end_midlands"))));
        MappedRegistry<StructureSet> sets = access.add(Registries.f_256998_);
        // Each set takes spacing and separation in chunks, a spread type and a salt. Sets with
        // equal spacing, such as desert pyramids and igloos (32 and 8), still pick different
        // chunks because the salt goes into each region's seed.
        sets.register("minecraft:desert_pyramids", set(32, 8, RandomSpreadType.LINEAR, 14357617, desertPyramid));
        sets.register("minecraft:end_cities", set(20, 11, RandomSpreadType.TRIANGULAR, 10387313, endCity));
        sets.register("minecraft:igloos", set(32, 8, RandomSpreadType.LINEAR, 14357618, igloo));
        sets.register("minecraft:jungle_temples", set(32, 8, RandomSpreadType.LINEAR, 14357619, junglePyramid));
        // This set holds two structures that are tried in argument order, so in a chunk where a
        // fortress start stands, the bastion is not tried.
        sets.register("minecraft:nether_complexes", set(27, 4, RandomSpreadType.LINEAR, 30084232, fortress, bastion));
        sets.register("minecraft:villages", set(34, 8, RandomSpreadType.LINEAR, 10387312, villagePlains, villageDesert));
        MappedRegistry<LevelStem> stems = access.add(Registries.f_256862_);
        // The overworld and the nether use multi-noise sources over their listed biomes. The end
        // source gives its first biome, the_end, to the central island.
        stems.register("minecraft:overworld", stem(new MultiNoiseBiomeSource(List.of(biome.get("plains"), biome.get("sunflower_plains"),
                biome.get("desert"), biome.get("jungle"), biome.get("snowy_taiga"), biome.get("forest")))));
        stems.register("minecraft:the_nether", stem(new MultiNoiseBiomeSource(List.of(biome.get("nether_wastes"), biome.get("soul_sand_valley")))));
        stems.register("minecraft:the_end", stem(new TheEndBiomeSource(List.of(biome.get("the_end"), biome.get("end_highlands"), biome.get("end_midlands")))));
        return new MinecraftServer(access);
    }

    /** Posts the events a Forge server posts while it starts, making its levels on the way; returns its dispatcher. */
    public static CommandDispatcher<CommandSourceStack> start(MinecraftServer server, long seed) {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // The about-to-start and register-commands events are posted before any level is added, so
        // their listeners find no levels on the server.
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        Registry<LevelStem> stems = server.m_206579_().m_175515_(Registries.f_256862_);
        Registry<StructureSet> sets = server.m_206579_().m_175515_(Registries.f_256998_);
        // One level per stem, in registration order: overworld, the_nether, then the_end.
        for (ResourceLocation id : stems.m_6566_()) {
            ChunkGenerator generator = stems.m_7745_(id).f_63976_();
            // Keeps the sets with at least one structure the level's biomes allow. For the_nether
            // only nether_complexes survives: fortress and bastion list nether_wastes, and no
            // other set lists a nether biome. The overworld keeps four sets and the_end keeps
            // end_cities.
            List<Holder<StructureSet>> possibleSets = sets.m_6566_().stream()
                    .map(setId -> sets.m_203636_(ResourceKey.m_135785_(Registries.f_256998_, setId)).orElseThrow())
                    .filter(set -> set.m_203334_().f_210003_().stream().anyMatch(entry -> canAppear(generator.m_62218_(), entry.f_210026_().m_203334_())))
                    .toList();
            // Each level gets its own structure state that holds only its filtered sets, which the
            // chunk generator loops over when it places structures.
            ChunkGeneratorStructureState state = new ChunkGeneratorStructureState(new RandomState(seed), seed, possibleSets);
            // generateAroundSpawn does not read this position. It centres on chunk 0,0, which
            // holds this spawn block.
            server.addLevel(new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256862_, id), new ServerChunkCache(generator, state),
                    new BlockPos(0, 64, 0)));
        }
        // Posted only after all three levels exist, so its listeners can reach every level.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return dispatcher;
    }

    private static void printGeneration(MinecraftServer server, ServerLevel level) {
        // A start's structure is named by looking it up in the structure registry.
        Registry<Structure> structures = server.m_206579_().m_175515_(Registries.f_256944_);
        Map<String, Integer> biomeCounts = new TreeMap<>();
        System.out.println("Generating " + level.m_46472_().m_135782_() + ", chunks " + -CHUNK_RADIUS + ".." + CHUNK_RADIUS + " around spawn:");
        for (ChunkAccess chunk : generateAroundSpawn(level, CHUNK_RADIUS)) {
            // Each chunk carries one biome, so this counts chunks per biome. The TreeMap prints
            // the counts sorted by biome name.
            biomeCounts.merge(chunk.getBiome().toString(), 1, Integer::sum);
            for (StructureStart start : chunk.getAllStarts().values()) {
                System.out.println("  structure start " + structures.m_7981_(start.structure()) + " at chunk " + start.chunkPos());
            }
        }
        System.out.println("  chunk biomes: " + biomeCounts);
    }

    /** Generates the square of chunks within `radius` chunks of the spawn chunk, row by row. */
    public static List<ChunkAccess> generateAroundSpawn(ServerLevel level, int radius) {
        // x is the outer loop and z the inner, so the list runs (-r,-r), (-r,-r+1) and so on. A
        // radius of 0 gives the spawn chunk alone, and a negative radius gives an empty list.
        List<ChunkAccess> chunks = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                chunks.add(level.generateChunk(x, z));
            }
        }
        return chunks;
    }

    private static boolean canAppear(BiomeSource biomeSource, Structure structure) {
        // True when any biome the structure lists is in the source's m_207840_ set. For example,
        // igloo lists snowy_taiga, which the overworld source has, so the igloos set stays
        // possible there.
        return StreamSupport.stream(structure.m_226559_().spliterator(), false).anyMatch(biomeSource.m_207840_()::contains);
    }

    private static LevelStem stem(BiomeSource biomeSource) {
        // Each stem gets its own generator, which keeps the biome source.
        return new LevelStem(new ChunkGenerator(biomeSource));
    }

    @SafeVarargs
    private static StructureSet set(int spacing, int separation, RandomSpreadType spreadType, int salt, Holder<Structure>... structures) {
        // Each structure becomes a selection entry in argument order, the order in which the chunk
        // generator tries them. All entries share one random-spread placement.
        return new StructureSet(Stream.of(structures).map(StructureSet.StructureSelectionEntry::new).toList(),
                new RandomSpreadStructurePlacement(spacing, separation, spreadType, salt));
    }
}
