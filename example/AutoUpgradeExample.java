/*
 * Points server.home at the absolute form of the first argument, registers a new AutoUpgrade for
 * the ServerStartup topic, then publishes the Server Started message on that same topic.
 */
import com.adventnet.mfw.message.Messenger;
import com.zoho.autoupgrade.AutoUpgrade;

import java.io.File;
import java.util.Properties;

/**
 * The host's part: loads AutoUpgrade as a message listener of a server home (the argument) and tells it that
 * the server has started. Its timer keeps the JVM running.
 */
public class AutoUpgradeExample {
	public static void main(String[] args) {
		// With no argument this throws ArrayIndexOutOfBoundsException.
		System.setProperty("server.home", new File(args[0]).getAbsolutePath());
		Messenger.subscribe("ServerStartup", new AutoUpgrade(), true, null);
		Properties message = new Properties();
		message.setProperty("message", "Server Started");
		Messenger.publish("ServerStartup", message);
	}
}
