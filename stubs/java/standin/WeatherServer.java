// Stand-in for the weather servers vrijeme.hr and prognoza.hr, which can't be reached here: a small
// HTTP server on 127.0.0.1 port 80 serving files from the folder it is given. stubs/hosts points
// both host names at 127.0.0.1, so the app's own URLs reach it unchanged.
//   /tablice/hrvatska_n_HH.xml      -> <folder>/hrvatska_n_HH.xml   (hourly observations)
//   /sedam_print.php?...&code=N     -> <folder>/sedam_N.html        (seven-day forecast)
//   /tri_print.php?...&code=N       -> <folder>/tri_N.html          (three-day forecast)
// Any other path, or a file the folder lacks, gets 404.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServer {

	private static final Pattern SAT = Pattern.compile("/tablice/(hrvatska_n_\\d\\d\\.xml)");
	private static final Pattern KOD = Pattern.compile("(?:^|&)code=(\\d+)(?:&|$)");

	private final HttpServer server;

	public WeatherServer(File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String name = fileName(exchange.getRequestURI());
			File file = name == null ? null : new File(folder, name);
			byte[] body;
			int status;
			if (file != null && file.isFile()) {
				body = Files.readAllBytes(file.toPath());
				status = 200;
				exchange.getResponseHeaders().set("Content-Type",
						name.endsWith(".xml") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8");
			} else {
				body = "Not found".getBytes(StandardCharsets.UTF_8);
				status = 404;
			}
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The file in the folder that a request names, or null. */
	static String fileName(URI uri) {
		String path = uri.getPath();
		Matcher sat = SAT.matcher(path);
		if (sat.matches()) {
			return sat.group(1);
		}
		String query = uri.getQuery() == null ? "" : uri.getQuery();
		Matcher kod = KOD.matcher(query);
		if (!kod.find()) {
			return null;
		}
		if (path.equals("/sedam_print.php")) {
			return "sedam_" + kod.group(1) + ".html";
		}
		if (path.equals("/tri_print.php")) {
			return "tri_" + kod.group(1) + ".html";
		}
		return null;
	}

	public void stop() {
		server.stop(0);
	}
}
