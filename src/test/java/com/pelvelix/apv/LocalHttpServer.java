/*
 * Wraps the JDK's built-in HTTP server, bound to the loopback address: tests register canned
 * responses or handlers per path, build URLs from the bound port, and stop it by closing, usually
 * in try-with-resources.
 */
package com.pelvelix.apv;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * HTTP server on this machine for tests. Port 18080 is the one the shipped track data names (its
 * host names map to 127.0.0.1 through src/test/hosts); port 0 picks a free one.
 */
final class LocalHttpServer implements AutoCloseable {
	static final int DATA_PORT = 18080;

	private final HttpServer server;

	LocalHttpServer(int port) throws IOException {
		// A backlog of 0 lets the JDK pick its default queue length.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.start();
	}

	LocalHttpServer() throws IOException {
		this(0);
	}

	/** Serves body at path with the given status and content type. */
	LocalHttpServer serve(String path, int status, String contentType, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The JDK reads -1 as no body and 0 as a chunked body, so an empty array is sent as
			// -1.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	/** Serves path with the given handler. */
	LocalHttpServer serve(String path, HttpHandler handler) {
		server.createContext(path, handler);
		return this;
	}

	LocalHttpServer serve(String path, String contentType, String body) {
		return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	String url(String path) {
		// Reads the bound port, so with port 0 the URL carries the port the system chose.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops without waiting for exchanges still in progress.
		server.stop(0);
	}
}
