/*
 * Mod entry point that builds one config manager, one registry scanner and one worldgen service,
 * and ties them to server lifecycle events. Default config files are ensured during construction.
 * At server start the config is loaded, scanned against the registries, validated and saved, and
 * the resulting state is passed to the worldgen service and logged. The same three instances are
 * handed to command registration, so commands and events share their state. The service's loaded
 * levels are refreshed once the server has started and cleared when it stops.
 */
package com.solsanex.biomesstructurescontrol;

import com.solsanex.biomesstructurescontrol.command.SolsanexControlCommands;
import com.solsanex.biomesstructurescontrol.config.ControlConfigManager;
import com.solsanex.biomesstructurescontrol.scan.RegistryScanner;
import com.solsanex.biomesstructurescontrol.worldgen.WorldgenControlService;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(SolsanexBiomesStructuresControl.MOD_ID)
public final class SolsanexBiomesStructuresControl {
    public static final String MOD_ID = "solsanex_biomes_structures_control";
    public static final String DISPLAY_NAME = "Solsanex Biomes And Structures Control";
    public static final Logger LOGGER = LogUtils.getLogger();

    private final ControlConfigManager configManager;
    private final RegistryScanner registryScanner;
    private final WorldgenControlService worldgenControlService;

    public SolsanexBiomesStructuresControl() {
        this.configManager = new ControlConfigManager();
        // Runs once per mod construction, before any server event can trigger a load.
        this.configManager.ensureDefaultFiles();
        this.registryScanner = new RegistryScanner();
        // The worldgen service gets the same config manager instance, so both work on one shared
        // configuration.
        this.worldgenControlService = new WorldgenControlService(configManager);
        // Registering this instance lets Forge deliver events to the @SubscribeEvent methods
        // below; without it, none of the lifecycle handlers would ever run.
        MinecraftForge.EVENT_BUS.register(this);
        LOGGER.info("{} initialized.", DISPLAY_NAME);
    }

    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        var server = event.getServer();
        // The state must be produced first because both the startup checks and the summary below
        // consume it.
        var state = configManager.loadScanValidateAndSave(server, registryScanner);
        worldgenControlService.applyStartupChecks(server, state);
        logStartupSummary(state);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        SolsanexControlCommands.register(event.getDispatcher(), configManager, registryScanner, worldgenControlService);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        worldgenControlService.refreshLoadedLevels(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        worldgenControlService.clear();
    }

    private void logStartupSummary(ControlRuntimeState state) {
        LOGGER.info("Detected biomes: {}", state.biomeCount());
        LOGGER.info("Detected dimensions: {}", state.dimensionCount());
        LOGGER.info("Detected structures: {}", state.structureCount());
        LOGGER.info("Detected structure sets: {}", state.structureSetCount());
        LOGGER.info("Configuration entries added: {}", state.addedEntries());
        LOGGER.info("Inactive configuration entries: {}", state.inactiveEntries());
        LOGGER.info("Configuration errors: {}", state.validationErrors());
        // The conflict count is read from the worldgen service after applyStartupChecks has run,
        // not from the state's own conflicts field.
        LOGGER.info("Compatibility conflicts: {}", worldgenControlService.conflicts());
        if (state.restartRequired()) {
            LOGGER.warn("Some worldgen settings require a world or server restart before they can be applied safely.");
        }
    }
}
