/*
 * Runs the built plug-in jars in a separate proxy process and checks what players received, the
 * config written on enable, Redis delivery and stored entries. install copies the chosen jars into
 * a fresh plugins folder and must come before play. play starts the process, feeds it commands and
 * collects its output, keeping the full output in printed for later checks. Received lines are
 * those starting with "[", which is how the proxy prints each player's messages.
 */
package net.raltenex.redisjoinleave;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import redis.clients.jedis.RedisClient;

/** Each test plays players on the stand-in proxy, servers lobby and game, with the built plug-in jars. */
public class RedisJoinLeaveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Path plugins;
	private String printed;

	private void install(String... jars) throws Exception {
		// newFolder fails if "plugins" already exists, so install can run only once per test.
		plugins = folder.newFolder("plugins").toPath();
		for (String jar : jars) {
			// Jars come from target/plugins, so the build must put them there before the tests
			// run.
			Files.copy(Path.of("target/plugins", jar + ".jar"), plugins.resolve(jar + ".jar"));
		}
	}

	/** Plays the commands, runs meanwhile and waits out the 2 s login entry; returns what players received. */
	private List<String> play(String commands, Runnable meanwhile) throws Exception {
		// The child reuses this test's class path. Merging stderr into stdout lets the Exception
		// check see stack traces too.
		Process proxy = new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
				"standin.StandInProxy", plugins.toString(), "lobby", "game").redirectErrorStream(true).start();
		// "sync" is reported as an unknown command once every command before it has been played.
		proxy.getOutputStream().write((commands + "\nsync\n").getBytes(UTF_8));
		proxy.getOutputStream().flush();
		BufferedReader reader = proxy.inputReader(UTF_8);
		StringWriter out = new StringWriter();
		// Reading stops at the warning that echoes sync, so meanwhile runs only after every
		// earlier command has been handled. If the process ends first, readLine gives null and the
		// test fails with an exception.
		for (String line; !(line = reader.readLine()).endsWith(": sync"); ) {
			out.append(line).append('\n');
		}
		meanwhile.run();
		// Three seconds covers the two-second delay of the login entry and the Redis messages that
		// meanwhile publishes.
		Thread.sleep(3000);
		// Closing stdin ends the command loop, so the proxy disables its plug-ins and exits, and
		// transferTo then reads to the end of the output.
		proxy.getOutputStream().close();
		reader.transferTo(out);
		printed = out.toString();
		assertFalse(printed, printed.contains("Exception"));
		return printed.lines().filter(line -> line.startsWith("[")).toList();
	}

	private static String uuid(String name) {
		// Same name-based UUID the proxy process gives each player, so stored entries can be
		// matched by name.
		return UUID.nameUUIDFromBytes(name.getBytes(UTF_8)).toString();
	}

	@Test
	public void enablingWritesTheDefaultConfig() throws Exception {
		install("RedisJoinLeave");
		play("", () -> { });
		assertEquals(Files.readString(Path.of("src/main/resources/config.yml")),
				Files.readString(plugins.resolve("RedisJoinLeave/config.yml")));
	}

	@Test
	public void firstBackendConnectionIsAnnouncedOnEveryServer() throws Exception {
		install("RedisJoinLeave");
		// Bob sees Carl's and Alice's joins and Carl sees Alice's. Nobody sees their own join,
		// because a player is not yet on the server during the event, and Alice's move to game is
		// not announced.
		assertEquals(List.of("[Bob] §eCarl joined the game", "[Bob] §eAlice joined the game", "[Carl] §eAlice joined the game"),
				play("login Bob\nconnect Bob lobby\nlogin Carl\nconnect Carl game\n"
						+ "login Alice\nconnect Alice lobby\nconnect Alice game", () -> { }));
	}

	@Test
	public void quitIsAnnouncedOnlyForPlayersWhoReachedABackend() throws Exception {
		install("RedisJoinLeave");
		// Alice is marked disconnected before her quit event, so only Bob sees her leave. Dan
		// never reaches a backend, so nothing is printed for him.
		assertEquals(List.of("[Bob] §eAlice joined the game", "[Bob] §eAlice left the game"),
				play("login Bob\nconnect Bob lobby\nlogin Alice\nconnect Alice game\nquit Alice\n"
						+ "login Dan\nquit Dan", () -> { }));
	}

	@Test
	public void announcementsReachTheListedServersThroughRedis() throws Exception {
		install("RedisJoinLeave", "RedisBungee");
		Files.createDirectory(plugins.resolve("RedisJoinLeave"));
		// Only lobby is listed, so the joins of Carl and Alice reach lobby players only.
		Files.writeString(plugins.resolve("RedisJoinLeave/config.yml"), "servers: [lobby]\ndebug: true\n");
		List<String> received = play("login Bob\nconnect Bob lobby\nlogin Carl\nconnect Carl game\n"
				+ "login Alice\nconnect Alice game", () -> {
			// What other proxies publish: only a chat message for a server of this proxy is delivered.
			try (RedisClient redis = RedisClient.create("localhost", 6379)) {
				redis.publish("RedisJoinLeave", "Chat;lobby;§ahello");
				redis.publish("RedisJoinLeave", "Chat;hub;ignored");
				redis.publish("RedisJoinLeave", "Kick;lobby;ignored");
				redis.publish("Other", "Chat;lobby;ignored");
			}
		});
		// Whether Bob gets his own join depends on when it comes back from Redis.
		assertTrue(received.toString(), received.containsAll(List.of("[Bob] §eAlice joined the game", "[Bob] §ahello")));
		assertTrue(received.toString(), received.stream().noneMatch(line -> line.startsWith("[Carl]") || line.endsWith("ignored")));
		assertTrue(printed, printed.contains("[RedisJoinLeave] opsmeRedisJoinLeave-Chat;lobby;§ahello"));
	}

	@Test
	public void loginServerJoinAndLogoutEntriesAreStored() throws Exception {
		install("RedisJoinLeave", "EventStorageAPI");
		// Bob quits before his login entry is due, which is then skipped.
		play("login Alice\nconnect Alice lobby\nconnect Alice game\nlogin Bob\nconnect Bob lobby\nquit Bob", () -> { });
		String alice = "u=" + uuid("Alice");
		String bob = "u=" + uuid("Bob");
		String log = Files.readString(plugins.resolve("EventStorageAPI/events.log"));
		// Lines appear in write order. Alice's login is written two seconds after her first
		// connection, so it comes last, with the same time as her lobby entry (the \1
		// backreference). Keys appear sorted because entries are stored through a TreeMap.
		assertTrue(log, log.matches("RedisJoinLeave server_join (\\d+) \\{s=lobby, " + alice + "}\n"
				+ "RedisJoinLeave server_join \\d+ \\{s=game, " + alice + "}\n"
				+ "RedisJoinLeave server_join \\d+ \\{s=lobby, " + bob + "}\n"
				+ "RedisJoinLeave logout \\d+ \\{" + bob + "}\n"
				+ "RedisJoinLeave login \\1 \\{h=localhost, i=localhost/127.0.0.1:50000, " + alice + ", v=767}\n"));
	}
}
