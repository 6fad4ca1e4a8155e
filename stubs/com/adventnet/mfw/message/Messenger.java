// Stand-in for the host framework's Messenger: publish hands the message to each listener of the topic,
// in subscription order, on the caller's thread.
package com.adventnet.mfw.message;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Messenger {
	private static final Map<String, List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

	public static void subscribe(String topic, MessageListener listener, boolean persistent, Object filter) {
		LISTENERS.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public static void publish(String topic, Object message) {
		for (MessageListener listener : LISTENERS.getOrDefault(topic, Collections.emptyList())) {
			listener.onMessage(message);
		}
	}
}
