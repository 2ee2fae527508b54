// Stand-in for the game's server: a small HTTP server on this machine that answers each GET of the address
// in the game's server_url setting with the data file market.properties beside this file.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class GameServer {
	public static HttpServer start(String address) throws IOException {
		URI uri = URI.create(address);
		HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), exchange -> {
			System.out.println("GameServer: GET " + exchange.getRequestURI());
			byte[] body = Files.readAllBytes(Paths.get("stubs/server/market.properties"));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
