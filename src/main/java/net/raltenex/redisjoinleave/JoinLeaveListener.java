/*
 * Follows each player from proxy login to their first backend connection, then to disconnect,
 * keeping the UUIDs in between in a pending list that all three handlers share. onPostLogin adds
 * to the list, and onServerConnected takes the player out on their first connection and announces
 * the join. onPlayerDisconnect takes a player who is still pending out of the list without
 * announcing anything. Every announcement goes through broadcastToServer, which either publishes
 * over RedisBungee or sends straight to players on this proxy. Stored entries depend on the
 * eventstorageapi flag and are written beside the announcements.
 */
package net.raltenex.redisjoinleave;

import com.imaginarycode.minecraft.redisbungee.RedisBungee;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.raltenex.eventstorageapi.api.EventEntry;
import net.raltenex.eventstorageapi.api.EventStorageAPI;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Announces joins and leaves to backend servers and records login, server_join and logout entries
 * when EventStorageAPI is present. A player counts as joined only on the first backend connection
 * after login.
 */
public class JoinLeaveListener implements Listener {
	/**
	 * Read on every event, not copied, for its config "servers" list and its redisbungee and
	 * eventstorageapi flags.
	 */
	private final RedisJoinLeavePlugin plugin;
	// Players that have logged in but not yet connected to a backend server
	private final CopyOnWriteArrayList<UUID> pending;

	public JoinLeaveListener(RedisJoinLeavePlugin plugin) {
		this.plugin = plugin;
		// A copy-on-write list lets handlers on different threads read and change it without a
		// lock; each change copies the array, which stays small because entries live only from
		// login to first connection or disconnect.
		pending = new CopyOnWriteArrayList<>();
	}

	@EventHandler
	public void onPostLogin(PostLoginEvent e) {
		// Every login starts pending, and the entry leaves the list on the first
		// ServerConnectedEvent or on disconnect, whichever comes first.
		pending.add(e.getPlayer().getUniqueId());
	}

	@EventHandler
	public void onServerConnected(ServerConnectedEvent e) {
		// Taken once so that a first connection's server_join entry and its delayed login entry
		// carry the same time.
		long time = System.currentTimeMillis();
		// Only the first backend connection after login is announced. Later server switches just
		// record a server_join entry.
		if (pending.contains(e.getPlayer().getUniqueId())) {
			pending.remove(e.getPlayer().getUniqueId());
			// An empty "servers" list means every server known to this proxy receives the message.
			if (plugin.config.getStringList("servers").size() == 0) {
				for (ServerInfo si : ProxyServer.getInstance().getServers().values()) {
					broadcastToServer(si.getName(),
						ChatColor.YELLOW + e.getPlayer().getName() + " joined the game"
					);
				}
			} else {
				// Names are used as they stand; without RedisBungee, broadcastToServer skips a
				// name this proxy doesn't know.
				for (String server : plugin.config.getStringList("servers")) {
					broadcastToServer(server,
						ChatColor.YELLOW + e.getPlayer().getName() + " joined the game"
					);
				}
			}

			if (plugin.eventstorageapi) {
				ProxiedPlayer pp = e.getPlayer();
				// The login entry is written two seconds later and skipped if the player has gone
				// by then. It keeps the time taken above, not the time the task runs.
				plugin.getProxy().getScheduler().schedule(plugin, new Runnable() {
					@Override
					public void run() {
						// The captured pp is still reachable after the player leaves, so the
						// player is looked up again by UUID, and null means they left within the
						// two seconds.
						if (plugin.getProxy().getPlayer(pp.getUniqueId()) == null)
							return;
						if (plugin.eventstorageapi) {
							Map<String, String> data = new HashMap<>();
							data.put("u", pp.getUniqueId().toString());
							// Concatenating with "" turns the int version into text, so 767 is
							// stored as "767".
							data.put("v", pp.getPendingConnection().getVersion()+"");
							data.put("h", pp.getPendingConnection().getVirtualHost().getHostName());
							data.put("i", pp.getPendingConnection().getAddress().toString());
							EventStorageAPI.getStorage().addEntry(new EventEntry(plugin.getDescription().getName(), "login", time, data));
						}
					}
				}, 2L, TimeUnit.SECONDS);
			}
		}

		// Runs for every connection, the first included, so a first connection stores server_join
		// at once and login two seconds later, after it in the log.
		if (plugin.eventstorageapi) {
			Map<String, String> data = new HashMap<>();
			data.put("u", e.getPlayer().getUniqueId().toString());
			data.put("s", e.getServer().getInfo().getName());
			EventStorageAPI.getStorage().addEntry(new EventEntry(plugin.getDescription().getName(), "server_join", time, data));
		}
	}

	@EventHandler
	public void onPlayerDisconnect(PlayerDisconnectEvent e) {
		// A player who never reached a backend was never announced, so they get no leave message
		// and no logout entry.
		if (pending.contains(e.getPlayer().getUniqueId())) {
			pending.remove(e.getPlayer().getUniqueId());
			return;
		}
		if (plugin.config.getStringList("servers").size() == 0) {
			for (ServerInfo si : ProxyServer.getInstance().getServers().values()) {
				broadcastToServer(si.getName(),
						ChatColor.YELLOW + e.getPlayer().getName() + " left the game");
			}
		} else {
			for (String server : plugin.config.getStringList("servers")) {
				broadcastToServer(server,
						ChatColor.YELLOW + e.getPlayer().getName() + " left the game");
			}
		}
		if (plugin.eventstorageapi) {
			Map<String, String> data = new HashMap<>();
			data.put("u", e.getPlayer().getUniqueId().toString());
			// The three-argument EventEntry takes the time when the entry is built, not a time
			// saved at the start of the handler.
			EventStorageAPI.getStorage().addEntry(new EventEntry(plugin.getDescription().getName(), "logout", data));
		}
	}

	/**
	 * With RedisBungee, the message is published so every proxy running RedisListener delivers it
	 * to its own players. Without it, only players on this proxy see it. The server name must not
	 * contain ';', while the message may.
	 */
	private void broadcastToServer(String server, String message) {
		if (plugin.redisbungee) {
			// The payload is, for example, "Chat;lobby;§eAlice joined the game", since
			// ChatColor.YELLOW prints as §e. Players on this proxy get it only when Redis delivers
			// it back.
			RedisBungee.getApi().sendChannelMessage("RedisJoinLeave",
					"Chat;" + server + ";" + message
			);
		} else {
			ServerInfo si = ProxyServer.getInstance().getServerInfo(server);
			// A configured name this proxy doesn't know is skipped without a warning.
			if (si == null) return;
			for (ProxiedPlayer receiver : si.getPlayers()) {
				// fromLegacyText turns the § colour codes into chat components.
				receiver.sendMessage(TextComponent.fromLegacyText(message));
			}
		}
	}
}
