/*
 * Mod entry point: initialization loads the config once and wraps it in a single NotifyService. It
 * hands that same instance to both the event hooks and the command tree, then logs where the
 * config file lives.
 */
package com.valrira;

import com.valrira.config.NotifyConfig;
import com.valrira.events.NotifyCommands;
import com.valrira.events.NotifyEventHooks;
import com.valrira.notify.NotifyService;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValriRa implements ModInitializer {
    public static final String MOD_ID = "valrira";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static NotifyService service;

    @Override
    public void onInitialize() {
        service = new NotifyService(NotifyConfig.load());
        NotifyEventHooks.register(service);
        NotifyCommands.register(service);
        LOGGER.info("NotifyMe initialized. Config: {}", NotifyConfig.path());
    }

    /**
     * Holds null until onInitialize has run.
     */
    public static NotifyService service() {
        return service;
    }
}
