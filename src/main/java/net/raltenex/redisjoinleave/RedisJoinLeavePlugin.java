/*
 * Runs the plugin's startup. It checks whether two optional plugins are installed and records each
 * result in a public flag. It registers the event listeners, then loads the YAML configuration,
 * first copying a bundled default into the data folder if needed. The flags and the config are
 * public fields that the listeners read through the plugin reference passed to their constructors.
 */
package net.raltenex.redisjoinleave;

import com.google.common.io.ByteStreams;
import com.imaginarycode.minecraft.redisbungee.RedisBungee;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class RedisJoinLeavePlugin extends Plugin {
    /**
     * Set in onEnable from whether the RedisBungee plugin is loaded; it is true only when the
     * pub/sub channel and RedisListener were registered.
     */
    public boolean redisbungee = false;
    /**
     * True when the EventStorageAPI plugin was found at enable time; nothing else in this class
     * sets it.
     */
    public boolean eventstorageapi = false;
    /**
     * Assigned at the end of onEnable, after both listeners are registered, and set back to null
     * in onDisable.
     */
    public Configuration config;
    public void onEnable() {
        if (getProxy().getPluginManager().getPlugin("RedisBungee") == null) {
            getLogger().info("RedisBungee not detected. Skipping multi-bungee support...");
            redisbungee = false;
        } else {
            getLogger().info("RedisBungee detected. Using it for multi-bungee support.");
            // The channel is registered before RedisListener so that JoinLeaveListener broadcasts
            // published on it are received.
            RedisBungee.getApi().registerPubSubChannels("RedisJoinLeave");
            getProxy().getPluginManager().registerListener(this, new RedisListener(this));
            redisbungee = true;
        }
        if (getProxy().getPluginManager().getPlugin("EventStorageAPI") == null) {
            getLogger().info("EventStorageAPI not detected. Skipping logging...");
            eventstorageapi = false;
        } else {
            getLogger().info("EventStorageAPI detected. Using it for logging.");
            eventstorageapi = true;
        }
        getProxy().getPluginManager().registerListener(this, new JoinLeaveListener(this));

        // Copy the default config from the jar if none exists yet
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            try {
                // createNewFile makes an empty file, which the copy below then fills with the
                // bundled config.yml from the plugin jar.
                configFile.createNewFile();
                try (InputStream is = getResourceAsStream("config.yml")) {
                    try (OutputStream os = new FileOutputStream(configFile)) {
                        ByteStreams.copy(is, os);
                    }
                }
            } catch (IOException e) {
                // Any I/O failure here aborts enabling, since the load below needs the file to
                // exist.
                throw new RuntimeException("Unable to create config file", e);
            }
        }
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            throw new RuntimeException("Unable to read config and data file", e);
        }
    }

    public void onDisable() {
        config = null;
    }
}
