package com.imaginarycode.minecraft.redisbungee;

import com.imaginarycode.minecraft.redisbungee.events.PubSubMessageEvent;

import net.md_5.bungee.api.plugin.Plugin;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.RedisClient;

/**
 * Stand-in for the RedisBungee plug-in, with only the members that RedisJoinLeave calls. Channel
 * messages go through the Redis server at localhost:6379, so a message that one proxy publishes
 * reaches every proxy subscribed to its channel, itself included.
 */
public class RedisBungee extends Plugin {
	private static RedisBungee api;
	/**
	 * Host and port are fixed here, unlike RedisBungee, which reads its Redis connection from its
	 * own config.
	 */
	private final RedisClient redis = RedisClient.create("localhost", 6379);

	public static RedisBungee getApi() {
		return api;
	}

	@Override
	public void onEnable() {
		api = this;
	}

	/** Fires each message received on these channels as a PubSubMessageEvent. */
	public void registerPubSubChannels(String... channels) {
		JedisPubSub listener = new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				getProxy().getPluginManager().callEvent(new PubSubMessageEvent(channel, message));
			}
		};
		Thread thread = new Thread(() -> redis.subscribe(listener, channels), "RedisBungee PubSub");
		thread.start();
		while (!listener.isSubscribed() && thread.isAlive()) {
			Thread.onSpinWait();
		}
	}

	public void sendChannelMessage(String channel, String message) {
		redis.publish(channel, message);
	}
}
