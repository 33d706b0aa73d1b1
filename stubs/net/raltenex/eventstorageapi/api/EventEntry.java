package net.raltenex.eventstorageapi.api;

import java.util.Map;

/** Stand-in for EventStorageAPI's entry: what a plug-in records, when, and its data. */
public record EventEntry(String plugin, String type, long time, Map<String, String> data) {
	public EventEntry(String plugin, String type, Map<String, String> data) {
		this(plugin, type, System.currentTimeMillis(), data);
	}
}
