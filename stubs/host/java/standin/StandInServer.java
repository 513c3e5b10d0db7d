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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers the app names (not part of the app). One server on 127.0.0.1:80 (http)
 * and 127.0.0.1:443 (https) answers every host name of stubs/hosts, which the JVM resolves here through
 * -Djdk.net.hosts.file. Requests are routed by their Host header: a host with a code route (route(...) in
 * start()) goes to its handler, any other request gets the file stubs/data/&lt;host&gt;/&lt;path&gt;, or 404.
 * The https certificate is made with keytool at the first start, for every name of stubs/hosts, and
 * trusted through javax.net.ssl.trustStore (set here unless already given).
 */
public class StandInServer {

	private static final String PASSWORD = "changeit";

	private static final Map<String, HttpHandler> routes = new HashMap<String, HttpHandler>();

	private static File dataDir;

	private static boolean started = false;

	/**
	 * Starts the server once per JVM; later calls return at once. When another JVM on this machine already
	 * holds the ports, its stand-in (same certificate) is used once they stay busy for a minute.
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
		FeedsHandler feeds = new FeedsHandler(dataDir);
		route("data.example", feeds);
		route("data.radarsite.example", feeds);
		route("lsr-feed.example", feeds);
		route("pykl3.allisonhouse.com", feeds);
		route("level3.allisonhouse.com", feeds);
		route("data.caprockweather.com", feeds);
		route("www.spotternetwork.org", new SpotterNetworkHandler(dataDir));
		route("upload.radarapp.example", new ArUploadHandler());

		File keys = makeKeys(hostsFile);
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			System.setProperty("javax.net.ssl.trustStore", new File(keys, "trust.p12").getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}

		HttpHandler dispatcher = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					String host = ex.getRequestHeaders().getFirst("Host");
					host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.US);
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
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		for (int tries = 0; ; tries++) {
			try {
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				HttpsServer https;
				try {
					https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				} catch (BindException e) {
					http.stop(0);
					throw e;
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
				break;
			} catch (BindException e) {
				if (tries == 60) {
					System.err.println("StandInServer: ports 80/443 busy, using the stand-in already running");
					break;
				}
				Thread.sleep(1000);
			}
		}

		started = true;
	}

	/**
	 * A code route for one host name.
	 */
	static void route(String host, HttpHandler handler) {
		routes.put(host, handler);
	}

	/**
	 * Key pair and trust store for every name of the hosts file, made once in a folder named by the names.
	 */
	private static File makeKeys(File hostsFile) throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		for (String line : Files.readAllLines(hostsFile.toPath())) {
			String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
			for (int i = 1; i < f.length; i++) names.add(f[i].toLowerCase(Locale.US));
		}
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String n : names) san.append(",dns:").append(n);

		File dir = new File(System.getProperty("java.io.tmpdir"), "standin-tls-" + Integer.toHexString(san.toString().hashCode()));
		if (new File(dir, "trust.p12").exists()) return dir;

		File work = Files.createTempDirectory("standin-tls").toFile();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
				"-keystore", work + "/server.p12", "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool(keytool, "-exportcert", "-alias", "standin", "-keystore", work + "/server.p12", "-storepass", PASSWORD,
				"-file", work + "/standin.cer");
		keytool(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", work + "/standin.cer", "-storetype", "PKCS12",
				"-keystore", work + "/trust.p12", "-storepass", PASSWORD);

		dir.mkdirs();
		Files.move(new File(work, "server.p12").toPath(), new File(dir, "server.p12").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.move(new File(work, "trust.p12").toPath(), new File(dir, "trust.p12").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dir;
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
			send(ex, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>".getBytes("UTF-8"));
			return;
		}
		send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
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
