package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers the app names (not part of the app). One server on 127.0.0.1:80 (http)
 * and 127.0.0.1:443 (https) answers every host name of stubs/hosts, which the JVM resolves here through
 * -Djdk.net.hosts.file. Requests are routed by their Host header: a host with a code route (route(...) in
 * start(), or one a test sets for its run) goes to its handler, any other request gets the file stubs/data/&lt;host&gt;/&lt;path&gt;, or 404.
 * The https certificate is made with keytool at the first start, for every name of stubs/hosts, signed by a
 * stand-in CA that javax.net.ssl.trustStore trusts (set here unless already given).
 */
public class StandInServer {

	private static final String PASSWORD = "changeit";

	/** One table for the JVM (kept in the system properties, which every Robolectric sandbox shares), whichever sandbox listens. */
	@SuppressWarnings("unchecked")
	private static final Map<String, HttpHandler> routes = (Map<String, HttpHandler>) System.getProperties()
			.computeIfAbsent("standin.routes", k -> new ConcurrentHashMap<String, HttpHandler>());

	private static File dataDir;

	private static boolean started = false;

	/**
	 * Starts the server once per JVM; later calls return at once. When another JVM on this machine already
	 * holds the ports, its stand-in (same CA) is used once they stay busy for 20 s.
	 */
	public static synchronized void start() throws Exception {
		if (started) return;

		File hostsFile = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
		dataDir = new File(hostsFile.getAbsoluteFile().getParentFile(), "data");

		route("tgftp.nws.noaa.gov", new NwsRadarHandler(dataDir));
		GisHandler gis = new GisHandler(dataDir);
		route("gisfiles.example", gis);
		route("www.gisfiles.example", gis);
		route("radar-files.example", gis);
		MetarFeedHandler metar = new MetarFeedHandler();
		route("data.metar-lookup.example", metar);
		route("data.metarsource.example", metar);
		FeedsHandler feeds = new FeedsHandler();
		route("data.example", feeds);
		route("data.radarsite.example", feeds);
		route("lsr-feed.example", feeds);
		route("pykl3.allisonhouse.com", feeds);
		route("level3.allisonhouse.com", feeds);
		route("data.caprockweather.com", feeds);
		route("www.spotternetwork.org", new SpotterNetworkHandler(dataDir));
		route("upload.radarapp.example", new ArUploadHandler());
		route("adsb.radarapp.example", new AdsbFeedHandler());

		File keys = makeKeys(hostsFile);
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			System.setProperty("javax.net.ssl.trustStore", new File(keys.getParentFile(), "trust.p12").getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}

		final HttpHandler dispatcher = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					String host = host(ex);
					HttpHandler h = routes.get(host);
					if (h != null) h.handle(ex);
					else serveFile(ex, new File(new File(dataDir, host), ex.getRequestURI().getPath()));
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", ("stand-in error " + e).getBytes("UTF-8"));
				} finally {
					ex.close();
				}
			}
		};

		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(new File(keys, "server.p12"));
		ks.load(in, PASSWORD.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		for (int tries = 0; !listen(ssl, dispatcher); tries++) {
			if (tries == 20) {
				// until the other JVM ends, its stand-in answers; then this one takes the ports
				System.err.println("StandInServer: ports 80/443 busy, using the stand-in already running");
				Thread retry = new Thread("stand-in server bind") {
					public void run() {
						try {
							while (!listen(ssl, dispatcher)) Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				retry.setDaemon(true);
				retry.start();
				break;
			}
			Thread.sleep(1000);
		}

		started = true;
	}

	/**
	 * Listens on both ports; false when one of them is taken.
	 */
	private static boolean listen(SSLContext ssl, HttpHandler dispatcher) throws IOException {
		HttpServer http;
		HttpsServer https;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException e) {
			return false;
		}
		try {
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		} catch (BindException e) {
			http.stop(0);
			return false;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", dispatcher);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
		return true;
	}

	/**
	 * A code route for one host name; returns the route it replaces.
	 */
	public static HttpHandler route(String host, HttpHandler handler) {
		return routes.put(host, handler);
	}

	/**
	 * The keys, under java.io.tmpdir/standin-tls: a CA made once (ca.p12, and trust.p12 holding its certificate)
	 * and, per list of host names, a server key whose certificate the CA signs for every name of the hosts file.
	 * Each is made in a temporary folder and renamed into place, so JVMs starting together share one CA and
	 * trust each other's server. Returns the folder of server.p12; trust.p12 is in its parent.
	 */
	private static File makeKeys(File hostsFile) throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		for (String line : Files.readAllLines(hostsFile.toPath())) {
			String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
			for (int i = 1; i < f.length; i++) names.add(f[i].toLowerCase(Locale.US));
		}
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String n : names) san.append(",dns:").append(n);

		String keytool = System.getProperty("java.home") + "/bin/keytool";
		File tls = new File(System.getProperty("java.io.tmpdir"), "standin-tls");
		tls.mkdirs();

		File ca = new File(tls, "ca");
		if (!ca.exists()) {
			File work = Files.createTempDirectory(tls.toPath(), "ca").toFile();
			keytool(keytool, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=stand-in CA", "-ext", "bc:c", "-storetype", "PKCS12",
					"-keystore", work + "/ca.p12", "-storepass", PASSWORD, "-keypass", PASSWORD);
			keytool(keytool, "-exportcert", "-alias", "ca", "-keystore", work + "/ca.p12", "-storepass", PASSWORD, "-file", work + "/ca.cer");
			keytool(keytool, "-importcert", "-noprompt", "-alias", "ca", "-file", work + "/ca.cer", "-storetype", "PKCS12",
					"-keystore", work + "/trust.p12", "-storepass", PASSWORD);
			publish(work, ca);
		}

		File server = new File(ca, "server-" + Integer.toHexString(san.toString().hashCode()));
		if (!server.exists()) {
			File work = Files.createTempDirectory(tls.toPath(), "server").toFile();
			keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=stand-in", "-storetype", "PKCS12", "-keystore", work + "/server.p12", "-storepass", PASSWORD, "-keypass", PASSWORD);
			keytool(keytool, "-certreq", "-alias", "standin", "-keystore", work + "/server.p12", "-storepass", PASSWORD, "-file", work + "/server.csr");
			keytool(keytool, "-gencert", "-alias", "ca", "-keystore", ca + "/ca.p12", "-storepass", PASSWORD, "-validity", "3650",
					"-ext", san.toString(), "-infile", work + "/server.csr", "-outfile", work + "/server.cer");
			keytool(keytool, "-importcert", "-noprompt", "-alias", "ca", "-file", ca + "/ca.cer", "-keystore", work + "/server.p12", "-storepass", PASSWORD);
			keytool(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", work + "/server.cer", "-keystore", work + "/server.p12", "-storepass", PASSWORD);
			publish(work, server);
		}
		return server;
	}

	/**
	 * Renames a finished folder into place; when another JVM was first, its folder is kept.
	 */
	private static void publish(File work, File dest) throws IOException {
		try {
			Files.move(work.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			if (!dest.exists()) throw e;
			for (File f : work.listFiles()) f.delete();
			work.delete();
		}
	}

	private static void keytool(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	/**
	 * The file, or 404 when there is none.
	 */
	static void serveFile(HttpExchange ex, File f) throws IOException {
		if (!f.isFile() || !f.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
			notFound(ex);
			return;
		}
		send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>".getBytes("UTF-8"));
	}

	/** The Host header without its port, in lower case ("" when there is none). */
	static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.US);
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
