/*
 * Registers the faxardcontrol command tree and implements its subcommands on top of the shared
 * config manager, registry scanner and worldgen service. Reload and scan both reread the
 * configuration and rerun the worldgen startup checks, but only scan goes through the load, scan,
 * validate and save path. Validate rereads without applying any checks, and status only reads the
 * last stored state. Cleanup is split into a bare literal that prints a hint and a confirm literal
 * that removes entries. Each handler's return value becomes the command result: mostly 1 for
 * success and 0 for a problem, but the removed count for cleanup.
 */
package com.solsanex.biomesstructurescontrol.command;

import com.solsanex.biomesstructurescontrol.config.ControlConfigManager;
import com.solsanex.biomesstructurescontrol.scan.RegistryScanner;
import com.solsanex.biomesstructurescontrol.worldgen.WorldgenControlService;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class SolsanexControlCommands {
    private SolsanexControlCommands() {
    }

    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            ControlConfigManager configManager,
            RegistryScanner scanner,
            WorldgenControlService worldgenControlService) {
        // Every subcommand hangs off this one root literal, so its single requires check guards
        // the whole tree.
        dispatcher.register(Commands.m_82127_("faxardcontrol")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("reload")
                        .executes(context -> reload(context.getSource(), configManager, scanner, worldgenControlService)))
                .then(Commands.m_82127_("validate")
                        .executes(context -> validate(context.getSource(), configManager, scanner)))
                .then(Commands.m_82127_("scan")
                        .executes(context -> scan(context.getSource(), configManager, scanner, worldgenControlService)))
                .then(Commands.m_82127_("cleanup")
                        .executes(context -> cleanupNeedsConfirm(context.getSource()))
                        .then(Commands.m_82127_("confirm")
                                .executes(context -> cleanup(context.getSource(), configManager))))
                .then(Commands.m_82127_("status")
                        .executes(context -> status(context.getSource(), configManager, worldgenControlService))));
    }

    /**
     * Rereads and validates the config, then reruns the worldgen startup checks with the new
     * state. The reload message is sent either way; the method returns 1 when validation left no
     * issues and 0 otherwise.
     */
    private static int reload(
            CommandSourceStack source,
            ControlConfigManager configManager,
            RegistryScanner scanner,
            WorldgenControlService worldgenControlService) {
        var server = source.m_81377_();
        var state = configManager.reloadAndValidate(server, scanner);
        worldgenControlService.applyStartupChecks(server, state);
        source.m_288197_(() -> Component.m_237113_("Solsanex control configuration reloaded. Some worldgen changes require a world or server restart."), true);
        source.m_288197_(() -> Component.m_237113_("Validation errors: " + configManager.lastIssues().size()), false);
        // lastIssues is read after reloadAndValidate, so it reflects this reload rather than an
        // earlier one.
        return configManager.lastIssues().isEmpty() ? 1 : 0;
    }

    /**
     * Rereads and validates the config without touching the worldgen service, then reports the
     * issues to the source.
     */
    private static int validate(
            CommandSourceStack source,
            ControlConfigManager configManager,
            RegistryScanner scanner) {
        configManager.reloadAndValidate(source.m_81377_(), scanner);
        var issues = configManager.lastIssues();
        if (issues.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Solsanex control configuration is valid."), false);
            return 1;
        }
        source.m_81352_(Component.m_237113_("Solsanex control configuration has " + issues.size() + " issue(s)."));
        // At most eight issues are listed. For example, with 11 issues, 8 lines are shown and the
        // extra note below follows.
        issues.stream().limit(8).forEach(issue -> source.m_81352_(Component.m_237113_(issue.format())));
        if (issues.size() > 8) {
            source.m_81352_(Component.m_237113_("Additional issues were written to the server log."));
        }
        return 0;
    }

    /**
     * Runs the full load, scan, validate and save path, applies the startup checks, and reports
     * added entries, inactive entries and validation errors. It always returns 1, even when errors
     * were found.
     */
    private static int scan(
            CommandSourceStack source,
            ControlConfigManager configManager,
            RegistryScanner scanner,
            WorldgenControlService worldgenControlService) {
        var state = configManager.loadScanValidateAndSave(source.m_81377_(), scanner);
        worldgenControlService.applyStartupChecks(source.m_81377_(), state);
        source.m_288197_(() -> Component.m_237113_("Solsanex registry scan completed. Added entries: " + state.addedEntries()), true);
        source.m_288197_(() -> Component.m_237113_("Inactive entries: " + state.inactiveEntries() + ", validation errors: " + state.validationErrors()), false);
        return 1;
    }

    /**
     * Bare cleanup only prints the confirm hint and returns 0, so nothing is removed without the
     * confirm literal.
     */
    private static int cleanupNeedsConfirm(CommandSourceStack source) {
        source.m_81352_(Component.m_237113_("Cleanup removes entries marked currently_registered=false. Run /faxardcontrol cleanup confirm to continue."));
        return 0;
    }

    /**
     * Removes inactive entries through the manager and returns the removed count as the command
     * result, so removing nothing yields 0.
     */
    private static int cleanup(CommandSourceStack source, ControlConfigManager configManager) {
        int removed = configManager.cleanupInactive();
        source.m_288197_(() -> Component.m_237113_("Removed inactive Solsanex configuration entries: " + removed), true);
        return removed;
    }

    /**
     * Reports the state stored by an earlier load without rescanning. The error count comes from
     * lastIssues, and the conflict count comes from the worldgen service.
     */
    private static int status(
            CommandSourceStack source,
            ControlConfigManager configManager,
            WorldgenControlService worldgenControlService) {
        var state = configManager.lastState();
        source.m_288197_(() -> Component.m_237113_("Solsanex Control Status"), false);
        source.m_288197_(() -> Component.m_237113_("Biomes: " + state.biomeCount()), false);
        source.m_288197_(() -> Component.m_237113_("Dimensions: " + state.dimensionCount()), false);
        source.m_288197_(() -> Component.m_237113_("Structures: " + state.structureCount()), false);
        source.m_288197_(() -> Component.m_237113_("Structure sets: " + state.structureSetCount()), false);
        source.m_288197_(() -> Component.m_237113_("Inactive entries: " + state.inactiveEntries()), false);
        source.m_288197_(() -> Component.m_237113_("Configuration errors: " + configManager.lastIssues().size()), false);
        source.m_288197_(() -> Component.m_237113_("Compatibility conflicts: " + worldgenControlService.conflicts()), false);
        source.m_288197_(() -> Component.m_237113_("Restart required: " + state.restartRequired()), false);
        return 1;
    }
}
