package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the augmented-reality photo upload (not part of the app): a multipart/form-data POST
 * to /ar/upload.php with a JPEG part "image" and the text fields uniqueID, lat, lon, alt, hdg, pitch,
 * roll, epochtime and contact. It checks them (a device id, numbers where numbers belong, a JPEG) and
 * answers 400 when one is wrong; else it stores the picture and the fields in DIR, as
 * &lt;uniqueID&gt;_&lt;epochtime&gt;.jpg and .txt (name=value lines), and answers 200.
 */
public class ArUploadHandler implements HttpHandler {

	private static final String[] NUMBERS = {"lat", "lon", "alt", "hdg", "pitch", "roll", "epochtime"};

	public static final File DIR = new File(System.getProperty("java.io.tmpdir"), "standin-ar-uploads");

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/ar/upload.php") || b < 0) {
			StandInServer.notFound(ex);
			return;
		}
		Map<String, Object> parts = parse(ex.getRequestBody().readAllBytes(), type.substring(b + 9).replace("\"", "").trim());
		String error = check(parts);
		if (error != null) {
			StandInServer.send(ex, 400, "text/plain", error.getBytes("UTF-8"));
			return;
		}
		DIR.mkdirs();
		String name = parts.get("uniqueID") + "_" + parts.get("epochtime");
		Files.write(new File(DIR, name + ".jpg").toPath(), (byte[]) parts.get("image"));
		StringBuilder fields = new StringBuilder();
		for (Map.Entry<String, Object> e : parts.entrySet())
			if (e.getValue() instanceof String) fields.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		Files.write(new File(DIR, name + ".txt").toPath(), fields.toString().getBytes("UTF-8"));
		StandInServer.send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
	}

	private static String check(Map<String, Object> parts) {
		Object id = parts.get("uniqueID");
		if (!(id instanceof String) || ((String) id).isEmpty()) return "no device id";
		for (String n : NUMBERS) {
			try {
				Double.parseDouble((String) parts.get(n));
			} catch (RuntimeException e) {
				return "bad or missing " + n;
			}
		}
		Object image = parts.get("image");
		if (!(image instanceof byte[]) || ((byte[]) image).length < 4 || ((byte[]) image)[0] != (byte) 0xFF || ((byte[]) image)[1] != (byte) 0xD8)
			return "no JPEG image";
		return null;
	}

	/** The parts by name: a String for a field, the bytes for a file part. */
	private static Map<String, Object> parse(byte[] body, String boundary) {
		Map<String, Object> parts = new HashMap<String, Object>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length + 2;
			int next = indexOf(body, delim, start);
			if (next < 0 || start > body.length) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			int n = head.indexOf("name=\"");
			if (n >= 0) {
				String name = head.substring(n + 6, head.indexOf('"', n + 6));
				parts.put(name, head.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] key, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - key.length; i++) {
			for (int k = 0; k < key.length; k++)
				if (a[i + k] != key[k]) continue outer;
			return i;
		}
		return -1;
	}
}
