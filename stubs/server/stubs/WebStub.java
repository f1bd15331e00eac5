/*
 * Stand-in for the vendor's web server (firmware information, firmware files and the products
 * page) and for the app store's details page, which can't be had here: serves the files under its
 * root folder by path, the query left aside, with the JDK's HttpServer. Runs reach it under the
 * vendor's host names through stubs/hosts (-Djdk.net.hosts.file) and the store through the
 * winycam.store setting.
 * Alone: java stubs.WebStub [address] [root], by default 127.0.0.3 and stubs/web.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class WebStub {
	private final HttpServer http;

	public WebStub(String address, final File root) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 0);
		http.createContext("/", ex -> {
			File f = new File(root, ex.getRequestURI().getPath());
			boolean found = f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath());
			reply(ex, found ? 200 : 404, found ? Files.readAllBytes(f.toPath()) : new byte[0]);
		});
	}

	public WebStub start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		new WebStub(args.length > 0 ? args[0] : "127.0.0.3", new File(args.length > 1 ? args[1] : "stubs/web")).start();
		System.out.println("web stand-in running; Ctrl-C stops it");
		Thread.currentThread().join();
	}
}
