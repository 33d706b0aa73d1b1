package net.raltenex.eventstorageapi.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.TreeMap;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Stand-in for the EventStorageAPI plug-in, with only the members that RedisJoinLeave calls: each
 * entry is appended as one line to events.log in its data folder.
 */
public class EventStorageAPI extends Plugin {
	private static EventStorageAPI storage;

	public static EventStorageAPI getStorage() {
		return storage;
	}

	@Override
	public void onEnable() {
		getDataFolder().mkdirs();
		storage = this;
	}

	public synchronized void addEntry(EventEntry entry) {
		try {
			String line = entry.plugin() + " " + entry.type() + " " + entry.time() + " " + new TreeMap<>(entry.data());
			Files.writeString(new File(getDataFolder(), "events.log").toPath(), line + "\n",
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
