package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy, which is not rebuilt here. Arguments: the plugins folder, whose
 * jars the API's own PluginManager loads, then the backend server names. Typed commands play
 * players: "login NAME", "connect NAME SERVER", "quit NAME"; each player prints what it receives.
 * End of input disables the plug-ins. Only what the plug-ins call is answered, anything else is null.
 */
public class StandInProxy {
	private static final Logger logger = Logger.getLogger("StandInProxy");
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private static final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	private static final Map<String, Player> players = new ConcurrentHashMap<>();
	private static File folder;
	private static PluginManager plugins;

	public static void main(String[] args) throws Exception {
		folder = new File(args[0]);
		for (int i = 1; i < args.length; i++) {
			String name = args[i];
			servers.put(name, make(ServerInfo.class, (p, m, a) -> switch (m.getName()) {
				case "getName" -> name;
				case "getPlayers" -> players.values().stream()
						.filter(player -> name.equals(player.server)).map(player -> player.view).toList();
				default -> null;
			}));
		}
		ProxyServer.setInstance(new ByteBuddy().subclass(ProxyServer.class)
				.method(ElementMatchers.isAbstract()).intercept(InvocationHandlerAdapter.of(StandInProxy::answer))
				.make().load(StandInProxy.class.getClassLoader()).getLoaded().getConstructor().newInstance());
		plugins = new PluginManager(ProxyServer.getInstance());
		plugins.detectPlugins(folder);
		plugins.loadPlugins();
		plugins.enablePlugins();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] word = line.trim().split(" +");
			Player player = word.length > 1 ? players.get(word[1]) : null;
			if (word[0].equals("login") && word.length == 2) {
				player = new Player(word[1]);
				players.put(player.name, player);
				plugins.callEvent(new PostLoginEvent(player.view, null, (result, error) -> { }));
			} else if (word[0].equals("connect") && player != null && word.length == 3 && servers.containsKey(word[2])) {
				// As in BungeeCord, the player is still on its previous server during the event.
				plugins.callEvent(new ServerConnectedEvent(player.view, connection(word[2])));
				player.server = word[2];
			} else if (word[0].equals("quit") && player != null) {
				// The player is disconnected during the event, and gone from the proxy after it.
				player.connected = false;
				plugins.callEvent(new PlayerDisconnectEvent(player.view));
				players.remove(player.name);
			} else {
				logger.warning("Unknown command or player: " + line);
			}
		}
		for (Plugin plugin : plugins.getPlugins()) {
			plugin.onDisable();
		}
		System.exit(0);
	}

	private static Object answer(Object proxy, Method method, Object[] args) {
		return switch (method.getName()) {
			case "getLogger" -> logger;
			case "getPluginsFolder" -> folder;
			case "getPluginManager" -> plugins;
			case "getServers" -> servers;
			case "getServerInfo" -> servers.get(args[0]);
			case "getPlayer" -> players.values().stream().filter(player -> player.uuid.equals(args[0]))
					.map(player -> player.view).findFirst().orElse(null);
			// Its one method called: schedule(plugin, task, delay, unit)
			case "getScheduler" -> make(TaskScheduler.class, (p, m, a) -> {
				// Runs every task on one shared thread and returns null, while BungeeCord's
				// TaskScheduler.schedule returns a ScheduledTask. The plugin argument is ignored.
				timer.schedule((Runnable) a[1], (long) a[2], (TimeUnit) a[3]);
				return null;
			});
			default -> null;
		};
	}

	private static Server connection(String server) {
		return make(Server.class, (p, m, a) -> m.getName().equals("getInfo") ? servers.get(server) : null);
	}

	private static <T> T make(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
	}

	private static class Player implements InvocationHandler {
		final String name;
		final UUID uuid;
		final ProxiedPlayer view = make(ProxiedPlayer.class, this);
		volatile String server;
		volatile boolean connected = true;

		Player(String name) {
			this.name = name;
			// Hashes the bare name, unlike BungeeCord, which hashes "OfflinePlayer:" plus the name
			// in offline mode and takes the login session's UUID online.
			uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			return switch (method.getName()) {
				case "getName" -> name;
				case "getUniqueId" -> uuid;
				// A new connection is built on every call, with the same fixed version, virtual
				// host and address for every player, where BungeeCord reports the client's own.
				case "getPendingConnection" -> make(PendingConnection.class, (p, m, a) -> switch (m.getName()) {
					case "getVersion" -> 767;
					case "getVirtualHost" -> InetSocketAddress.createUnresolved("localhost", 25577);
					case "getAddress" -> new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000);
					default -> null;
				});
				case "sendMessage" -> {
					if (connected) {
						// Printed as "[NAME] text" on standard output rather than sent to a
						// client, and dropped once the player is marked disconnected.
						System.out.println("[" + name + "] " + BaseComponent.toLegacyText((BaseComponent[]) args[0]));
					}
					yield null;
				}
				default -> null;
			};
		}
	}
}
