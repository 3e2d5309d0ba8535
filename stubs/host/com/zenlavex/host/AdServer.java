/**
 * Stand-in for the ad server that VmaxAdView requests ads from, on 127.0.0.1. It answers each ad
 * spot (the adspot query parameter) with the markup and X-VSERV-* headers given to serve, under the
 * header names as given; other paths (tracking, impression and click URLs, images) answer with the
 * file given to serveFile or an empty 200. Every request target is recorded in order.
 */
package com.zenlavex.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

	private static class Answer {
		final byte[] body;
		final Map<String, String> headers;

		Answer(byte[] body, Map<String, String> headers) {
			this.body = body;
			this.headers = headers;
		}
	}

	private final ServerSocket socket;
	private final Map<String, Answer> adSpots = new HashMap<String, Answer>();
	private final Map<String, Answer> files = new HashMap<String, Answer>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private AdServer() throws Exception {
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread() {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						handle(socket.accept());
					} catch (Exception e) {
						// closed
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static AdServer start() {
		try {
			return new AdServer();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	public synchronized void serve(String adSpot, String body, Map<String, String> headers) {
		adSpots.put(adSpot, new Answer(body.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<String, String>(headers)));
	}

	public synchronized void serveFile(String path, byte[] body, String contentType) {
		files.put(path, new Answer(body, Collections.singletonMap("Content-Type", contentType)));
	}

	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	private void handle(Socket client) throws Exception {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			String[] requestLine = in.readLine().split(" ");
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				// request headers are not needed
			}
			String target = requestLine[1];
			requests.add(target);
			Answer answer = answerFor(target);
			StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
			for (Map.Entry<String, String> header : answer.headers.entrySet()) {
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			head.append("Content-Length: ").append(answer.body.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = client.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			out.write(answer.body);
			out.flush();
		} finally {
			client.close();
		}
	}

	private synchronized Answer answerFor(String target) throws Exception {
		int query = target.indexOf('?');
		if (query != -1) {
			for (String param : target.substring(query + 1).split("&")) {
				if (param.startsWith("adspot=")) {
					Answer answer = adSpots.get(URLDecoder.decode(param.substring(7), "UTF-8"));
					if (answer != null) {
						return answer;
					}
				}
			}
		}
		Answer file = files.get(query == -1 ? target : target.substring(0, query));
		return file != null ? file : new Answer(new byte[0], Collections.<String, String>emptyMap());
	}
}
