// Stand-in for the ticketing server (https://control.ticketing.example), which can't be had here.
// It answers the REST calls of the app's services from the users, events and tickets of stubs/data.tsv,
// and keeps its state (checks, unreadable tickets) in memory.
// Start (as root, port 443): java stubs/TicketingServer.java [stubs/data.tsv] [target/tls/server.p12]
// The app reaches it through stubs/hosts (-Djdk.net.hosts.file) and trusts its certificate (javax.net.ssl.trustStore).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TicketingServer {

	private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");

	private final Map<String, String[]> users = new HashMap<>();
	private final Map<String, String[]> events = new LinkedHashMap<>();
	private final Map<String, String[]> tickets = new LinkedHashMap<>();
	private final Map<String, Long> checks = new HashMap<>();
	private final Map<String, Integer> unreadable = new HashMap<>();
	private HttpsServer server;

	public TicketingServer(String dataFile) throws IOException {
		for(String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if("user".equals(f[0])) {
				users.put(f[1], f);
			} else if("event".equals(f[0])) {
				events.put(f[1], f);
			} else if("ticket".equals(f[0])) {
				tickets.put(f[1], f);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new TicketingServer(args.length > 0 ? args[0] : "stubs/data.tsv").start(443, args.length > 1 ? args[1] : "target/tls/server.p12");
		System.out.println("Ticketing server stand-in on https://127.0.0.1:443");
	}

	public void start(int port, String keystore) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream(keystore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/rest/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Tickets of the event counted as checked: checked tickets and declared unreadable ones. */
	public synchronized int checked(String eventId) {
		int count = unreadable.getOrDefault(eventId, 0);
		for(String serial : checks.keySet()) {
			count += eventId.equals(tickets.get(serial)[2]) ? 1 : 0;
		}
		return count;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for(String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String body;
		try {
			if(path.endsWith("/synctickets")) {
				status = syncTickets(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) ? 200 : 403;
				body = "{\"result\":\"" + (status == 200 ? "OK" : "DENIED") + "\"}";
			} else {
				body = answer(path.substring(path.lastIndexOf('/') + 1), q);
			}
		} catch(ParseException | RuntimeException e) {
			status = 400;
			body = "{\"result\":\"ERROR\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String call, Map<String, String> q) throws ParseException {
		String[] user = users.get(q.get("username"));
		if("getsalt".equals(call)) {
			return user == null ? "{\"result\":\"UNKNOWN_USER\"}" : "{\"result\":\"OK\",\"salt\":" + quote(user[2]) + "}";
		}
		if(user == null || !user[3].equals(q.get("password"))) {
			return "{\"result\":\"DENIED\"}";
		}
		List<String> userEvents = Arrays.asList(user[4].split(","));
		String eventId = q.containsKey("eventId") ? q.get("eventId") : q.get("id");
		if(!"login".equals(call) && !"getevents".equals(call) && !userEvents.contains(eventId)) {
			return "{\"result\":\"FORBIDDEN\"}";
		}
		int total = 0;
		for(String[] ticket : tickets.values()) {
			total += ticket[2].equals(eventId) ? 1 : 0;
		}
		switch(call) {
			case "login":
				return "{\"result\":\"OK\"}";
			case "getevents":
				List<String> list = new ArrayList<>();
				for(String id : userEvents) {
					String[] e = events.get(id);
					list.add("{\"id\":" + quote(e[1]) + ",\"name\":" + quote(e[2]) + ",\"date\":" + quote(e[3]) + ",\"place\":" + quote(e[4]) + "}");
				}
				return "{\"result\":\"OK\",\"events\":[" + String.join(",", list) + "]}";
			case "gettickets":
				long after = "null".equals(q.get("date")) ? Long.MIN_VALUE : Long.parseLong(q.get("date"));
				List<String> sold = new ArrayList<>();
				for(String[] ticket : tickets.values()) {
					if(ticket[2].equals(eventId) && time(ticket[4]) > after) {
						sold.add("{\"serial\":" + quote(ticket[1]) + "}");
					}
				}
				return "{\"result\":\"OK\",\"total\":" + total + ",\"tickets\":[" + String.join(",", sold) + "]}";
			case "unreadable":
				unreadable.merge(eventId, 1, Integer::sum);
				return "{\"result\":\"OK\",\"checked\":" + checked(eventId) + ",\"total\":" + total + "}";
			case "checkticket":
				String[] ticket = tickets.get(q.get("key"));
				if(ticket == null || !ticket[2].equals(eventId)) {
					return "{\"result\":\"NOT_FOUND\"}";
				}
				String ticketFields = "\"key\":" + quote(ticket[1]) + ",\"price\":" + quote(ticket[3]);
				if(checks.containsKey(ticket[1])) {
					String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(checks.get(ticket[1])));
					return "{\"result\":\"ALREADY_CHECKED\"," + ticketFields + ",\"date\":" + quote(date) + "}";
				}
				String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				if(today.compareTo(ticket[5]) < 0 || today.compareTo(ticket[6]) > 0) {
					return "{\"result\":\"DATES_FORBIDDEN\"," + ticketFields + "}";
				}
				checks.put(ticket[1], System.currentTimeMillis());
				return "{\"result\":\"OK\"," + ticketFields + ",\"checked\":" + checked(eventId) + ",\"total\":" + total + ",\"info\":" + quote(ticket[7]) + "}";
			default:
				return "{\"result\":\"UNKNOWN_CALL\"}";
		}
	}

	/** Body {"username","password","tickets":[{"serial","date"}]}: marks the user's tickets checked at their date. */
	private boolean syncTickets(String json) {
		String[] user = users.get(field(json, "username"));
		if(user == null || !user[3].equals(field(json, "password"))) {
			return false;
		}
		List<String> userEvents = Arrays.asList(user[4].split(","));
		Matcher objects = OBJECT.matcher(json.substring(json.indexOf('[') + 1));
		while(objects.find()) {
			String[] ticket = tickets.get(field(objects.group(), "serial"));
			if(ticket != null && userEvents.contains(ticket[2]) && !checks.containsKey(ticket[1])) {
				checks.put(ticket[1], Long.parseLong(field(objects.group(), "date")));
			}
		}
		return true;
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static long time(String date) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

}
