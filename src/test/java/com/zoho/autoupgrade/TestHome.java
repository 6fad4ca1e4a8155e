/*
 * A shared static fixture. create() makes a fresh server home and resets every static value that
 * the code under test or the stubs read, and start() delivers the start message. The stubs
 * Provider and Listener talk to the tests through static fields. Keys, the HTTPS server and its
 * port are made once per JVM and kept across tests, while each create() makes a new home. Tests
 * must call create() before anything that reads home or the settings.
 */
package com.zoho.autoupgrade;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.internal.AppResources;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Date;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * A server home in a temporary folder, with the product's provider and status listener that the tests name in
 * its settings, and the keys and ppms they need.
 */
public class TestHome {
	/**
	 * Password for the PKCS12 store and its keys, passed to keytool, jarsigner and KeyStore.load.
	 */
	static final String PASSWORD = "changeit";
	
	/**
	 * What Provider offers; null makes it throw.
	 */
	static List<PatchInfo> offered;
	/**
	 * The install times Provider gives in turn; the last one again and again.
	 */
	static Queue<Date> installTimes;
	/**
	 * The statuses received by the latest Listener; null until init() creates one.
	 */
	static List<PatchStatus> published;
	/**
	 * The exception that the latest failed run logged.
	 */
	static Throwable failure;
	static File home;
	/**
	 * Null until keyStore() first runs, then reused by every test in the JVM.
	 */
	static File keyStore;
	/**
	 * The HTTPS server on localhost serves the ppms of this folder at url, and counts the requests.
	 */
	static File served;
	/**
	 * Null until serve() runs; once it is set, serve() returns at once.
	 */
	static String url;
	/**
	 * Counts every request before the file is read, so failed reads count too; tests reset it
	 * themselves.
	 */
	static final AtomicInteger DOWNLOADS = new AtomicInteger();
	
	static {
		// Keeps the last throwable logged on the AutoUpgrade logger; records without one leave
		// failure unchanged, and create() clears it.
		Logger.getLogger("AutoUpgrade").addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				failure = record.getThrown() != null ? record.getThrown() : failure;
			}
			
			@Override
			public void flush() {
			}
			
			@Override
			public void close() {
			}
		});
	}
	
	public static class Provider implements PatchInfoProvider {
		@Override
		public List<PatchInfo> getPatchesToApply() throws Exception {
			if (offered == null) {
				throw new IllegalStateException("no patch list");
			}
			return offered;
		}
		
		@Override
		public Date getScheduleTime() {
			// Example: with times [3d, 1d] queued, the first call takes 3d and every later call
			// returns 1d; an empty queue gives null.
			return installTimes.size() > 1 ? installTimes.poll() : installTimes.peek();
		}
	}
	
	public static class Listener implements MessageListener {
		private final List<PatchStatus> received = new ArrayList<>();
		
		public Listener() {
			// Each new Listener replaces published with its own list, so only the instance created
			// last is observed.
			published = received;
		}
		
		@Override
		public void onMessage(Object msg) {
			received.add((PatchStatus) msg);
		}
	}
	
	/**
	 * Makes a new home, version 1.0 of Product with Update Manager 2021, whose AutoUpgrade settings name
	 * Provider and Listener, followed by the given settings (a later key wins).
	 */
	static File create(String... settings) throws IOException {
		home = Files.createTempDirectory("home").toFile();
		AppResources.SERVER_HOME = home.getPath();
		// Empties the shared settings object so that start() fills it from the new home's conf
		// file.
		AutoUpgradeUtil.getProperties().clear();
		// Resets only the recorded install time; TaskSchedulerUtil's timer keeps any tasks
		// scheduled earlier.
		TaskSchedulerUtil.installerScheduleTime = null;
		offered = new ArrayList<>();
		installTimes = new ArrayDeque<>();
		published = null;
		failure = null;
		new File(home, "patches").mkdirs();
		// ScheduleTimeUnit=minutes is the default here; one setting string may hold several lines,
		// as AutoUpgradeTest passes.
		write("conf/AutoUpgrade.properties", "PatchInfoProvider=" + Provider.class.getName() + "\nPatchStatusListener=" + Listener.class.getName()
				+ "\nScheduleTimeUnit=minutes\n" + String.join("\n", settings));
		write("conf/update_conf.xml", "<conf><property name=\"ProductName\" value=\"Product\"/></conf>");
		write("conf/versions.properties", "Product=1.0");
		updateManager("2021");
		return home;
	}
	
	static void write(String path, String text) throws IOException {
		File file = new File(home, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Writes a jar holding only a manifest, whose UpdateManager-Version decides whether start
	 * enables the service.
	 */
	static void updateManager(String version) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("UpdateManager-Version", version);
		new File(home, "lib").mkdirs();
		Files.write(new File(home, "lib/AdventNetUpdateManagerInstaller.jar").toPath(), jar(manifest));
	}
	
	/**
	 * Starts AutoUpgrade as the host does; its own timer waits two minutes, so tests run the timer task
	 * themselves.
	 */
	static AutoUpgrade start() {
		AutoUpgrade autoUpgrade = new AutoUpgrade();
		Properties message = new Properties();
		message.setProperty("message", "Server Started");
		// Calls onMessage directly rather than through Messenger, with the same message the
		// example publishes.
		autoUpgrade.onMessage(message);
		return autoUpgrade;
	}
	
	static List<String> codes() {
		// Needs a Listener to exist; while published is null this throws NullPointerException.
		return published.stream().map(status -> status.getStatusCode().get()).collect(Collectors.toList());
	}
	
	/**
	 * A jar of the given entries, name and content in turn.
	 */
	static byte[] jar(Manifest manifest, Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = manifest == null ? new JarOutputStream(bytes) : new JarOutputStream(bytes, manifest)) {
			// Entries alternate a String name and byte[] content; an odd count or a wrong type
			// throws.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new JarEntry((String) entries[i]));
				out.write((byte[]) entries[i + 1]);
			}
		}
		return bytes.toByteArray();
	}
	
	static byte[] classFile() throws IOException {
		// The compiled bytes of PatchInfo from the test class path, which form a class that loads.
		return IOUtils.toByteArray(PatchInfo.class.getResourceAsStream("PatchInfo.class"));
	}
	
	/**
	 * Writes a ppm of the given entries into dir, signed with the key of that alias (signer or other) unless
	 * it is null.
	 */
	static File ppm(File dir, String name, String alias, Object... entries) throws Exception {
		File ppm = new File(dir, name);
		Files.write(ppm.toPath(), jar(null, entries));
		if (alias != null) {
			// jarsigner rewrites the file in place, so checksums must be taken after this returns,
			// as patch() does.
			tool("jarsigner", "-keystore", keyStore().getPath(), "-storepass", PASSWORD, ppm.getPath(), alias);
		}
		return ppm;
	}
	
	/**
	 * A PKCS12 store with two keys for localhost, signer and other, made once.
	 */
	static synchronized File keyStore() throws Exception {
		if (keyStore == null) {
			File file = new File(Files.createTempDirectory("keys").toFile(), "keys.p12");
			for (String alias : new String[] {"signer", "other"}) {
				// Two-day RSA keys for CN localhost with a matching DNS name, so HTTPS host checks
				// pass for localhost.
				tool("keytool", "-genkeypair", "-keystore", file.getPath(), "-storepass", PASSWORD, "-alias", alias, "-keyalg", "RSA",
						"-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2");
			}
			keyStore = file;
		}
		return keyStore;
	}
	
	static KeyStore loadKeyStore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore())) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}
	
	static String thumbprint(String alias) throws Exception {
		// SHA-256 hex of the DER-encoded certificate.
		return DigestUtils.sha256Hex(loadKeyStore().getCertificate(alias).getEncoded());
	}
	
	static synchronized void serve() throws Exception {
		if (url != null) {
			return;
		}
		served = Files.createTempDirectory("served").toFile();
		KeyStore keys = loadKeyStore();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as key material and as trust anchors, so clients trust the
		// self-signed certificate.
		trustManagers.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// JVM-wide: every later HttpsURLConnection uses this context.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		// Stays set for the rest of the JVM.
		System.setProperty("development.mode", "true");
		
		// Port 0 lets the system choose a free port, which is read back when url is built.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			DOWNLOADS.incrementAndGet();
			// The request path is resolved under served, so /name.ppm returns served/name.ppm.
			byte[] ppm = Files.readAllBytes(new File(served, exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, ppm.length);
			exchange.getResponseBody().write(ppm);
			exchange.close();
		});
		server.start();
		url = "https://localhost:" + server.getAddress().getPort() + "/";
	}
	
	static void tool(String tool, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + tool);
		command.addAll(Arrays.asList(args));
		// stderr is merged and fully read before waitFor, so a full output pipe cannot block the
		// tool.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException(tool + " failed: " + output);
		}
	}
	
	static PatchInfo patch(String baseVersion, String patchVersion, File ppm, String link) throws Exception {
		// The checksum is of the file as it is now. The thumbprint is always the signer key's,
		// even for unsigned ppms or ppms signed by other, which is how UpgradeRunTest gets a
		// signature mismatch.
		return new PatchInfo("Product", baseVersion, patchVersion, link, AutoUpgradeUtil.getSHA512Checksum(ppm), thumbprint("signer"), ppm.getName(), null);
	}
}
