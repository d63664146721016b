package io.github.cydebex.javafv.lsp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.cydebex.javafv.lsp.analysis.AnalysisTier;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles LSP workspace-level events (configuration changes, file watches).
 */
public final class JavaFVWorkspaceService implements WorkspaceService {

    private static final Logger LOG = LoggerFactory.getLogger(JavaFVWorkspaceService.class);

    /**
     * Defaults to FULL until a valid setting arrives. Only this service writes it; the scheduler
     * reads it at the start of each analysis, where it can lower the tier of LspServerConfig.
     */
    private volatile AnalysisTier maxAnalysisTier = AnalysisTier.FULL;

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        Object settings = params.getSettings();
        // Expects settings shaped as {"javaFv": {"maxAnalysisTier": "..."}}. Any other shape is
        // silently ignored and keeps the current tier.
        if (settings instanceof JsonElement jsonElement && jsonElement.isJsonObject()) {
            JsonObject obj = jsonElement.getAsJsonObject();
            if (obj.has("javaFv") && obj.get("javaFv").isJsonObject()) {
                JsonObject javaFvSettings = obj.getAsJsonObject("javaFv");
                if (javaFvSettings.has("maxAnalysisTier")) {
                    String tierValue = javaFvSettings.get("maxAnalysisTier").getAsString();
                    try {
                        this.maxAnalysisTier = AnalysisTier.fromConfigString(tierValue);
                        LOG.info("Updated max analysis tier to: {}", this.maxAnalysisTier.getDisplayName());
                    } catch (IllegalArgumentException e) {
                        LOG.warn("Invalid analysis tier setting: {}", tierValue);
                    }
                }
            }
        }
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        // Watched file changes are only logged
        for (FileEvent event : params.getChanges()) {
            LOG.debug("Watched file changed: {} (type: {})", event.getUri(), event.getType());
        }
    }

    public AnalysisTier getMaxAnalysisTier() {
        return maxAnalysisTier;
    }
}
