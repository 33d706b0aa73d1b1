/*
 * Relays cross-proxy chat. It takes messages on the RedisJoinLeave pub/sub channel whose first
 * field is Chat and sends their text to every player on the named server that this proxy knows.
 */
package net.raltenex.redisjoinleave;

import com.imaginarycode.minecraft.redisbungee.events.PubSubMessageEvent;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class RedisListener implements Listener {
	private final RedisJoinLeavePlugin plugin;

	public RedisListener(RedisJoinLeavePlugin plugin){
		this.plugin = plugin;
	}

	@EventHandler
	public void onPubSubMessage(PubSubMessageEvent e) {
		if (!e.getChannel().equals("RedisJoinLeave")) {
			return;
		}
		if (plugin.config.getBoolean("debug")) {
			plugin.getLogger().info("opsme" + e.getChannel() + "-" + e.getMessage());
		}
		// Message format: "Chat;<server>;<message>"
		String[] parts = e.getMessage().split(";", 3);
		// The split limit of 3 keeps semicolons inside the text, so "Chat;lobby;a;b" becomes Chat,
		// lobby and "a;b".
		switch (parts[0]) {
			case "Chat":
				ServerInfo si = ProxyServer.getInstance().getServerInfo(parts[1]);
				// A server name that this proxy does not know is skipped, so no local player
				// receives the message.
				if (si == null) break;
				for (ProxiedPlayer receiver : si.getPlayers()) {
					// fromLegacyText turns legacy section-sign colour codes in the text into
					// formatted components.
					receiver.sendMessage(TextComponent.fromLegacyText(parts[2]));
				}
				break;
			// Any other message type is ignored.
			default:
				break;
		}
	}
}
