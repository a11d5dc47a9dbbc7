/*
 * Stand-in for the offers web server the app talks to (not available here): the mobile API under
 * /mobapps/android-api-v1/ (basic-config, active-offers, check-last-push-notif, daily-offer,
 * offer-status as XML; login, register, fbregister, google-register, data, change-password,
 * push-notif-subscribe, reserved-orders, orders as JSON), the shop's checkout page
 * /mobapps/checkout and the about page /mobapps/about, written from what the app's Api sends and
 * parses. Two more addresses serve the stand-in itself: /mobapps/push (records an offer as pushed
 * to every subscribed device) and /img/... (a tiny PNG for any image).
 *
 * Plain JDK (com.sun.net.httpserver). The catalogue (configuration, categories, cities, offers,
 * seeded users with their orders) is read from the file named by the system property
 * melbenor.catalogue, default stubs/server/catalogue.xml; users, sessions, profiles, device
 * tokens, pushes and orders are kept in memory.
 *
 * Run: java -cp <classes> server.OffersServer [port]   (port default 18765)
 * In tests: OffersServer s = OffersServer.start(0); ... s.stop();
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OffersServer {

	static final String API = "/mobapps/android-api-v1/";
	static final int DEFAULT_PORT = 18765;

	/** A 1x1 PNG, answered for every /img/ address. */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	// ---- catalogue ----

	static class Category { int id; String name; String icon; }
	static class City { int id; String name; }
	static class Place { String city, address, country, phone, email, web, lat, lng; }
	static class Link { int start, length; String url; }
	static class Note { String content; List<Link> links = new ArrayList<>(); }
	static class Product { int id; String title; double price; }

	static class Offer {
		int id, category, sold, minOrders, maxOrders, days;
		String city, title, subTitle, shortTitle;
		boolean isNew;
		double totalPrice, reducedPrice;
		int companyId;
		String companyName;
		List<Place> places = new ArrayList<>();
		List<Note> notes = new ArrayList<>();
		List<String> images = new ArrayList<>();
		List<Product> products = new ArrayList<>();
	}

	// ---- in-memory state ----

	static class User {
		int id;
		String email, password, firstName, lastName, address, postalNumber, city;
		String facebookId, googleId;
	}

	static class Order {
		int id, quantity;
		User user;
		Offer offer;
		Product product;
		boolean reservation;
		long time;
	}

	private final Map<String, String> config = new LinkedHashMap<>();
	private final List<Category> categories = new ArrayList<>();
	private final List<City> cities = new ArrayList<>();
	private final Map<Integer, Offer> offers = new LinkedHashMap<>();

	private final Map<String, User> users = new LinkedHashMap<>(); // by lower-case e-mail
	private final Map<String, User> sessions = new HashMap<>();
	private final Set<String> tokens = new LinkedHashSet<>();
	private final Map<String, List<Integer>> lastPush = new HashMap<>(); // token -> offer ids
	private final List<Order> orders = new ArrayList<>();
	private int nextUserId = 1;
	private int nextOrderId = 1001;

	private final long started = System.currentTimeMillis();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	// ---- starting and the test helpers ----

	/**
	 * Starts a server on port (0 = any free port) with the catalogue file; it answers until
	 * stop().
	 */
	public static OffersServer start(int port) throws Exception {
		OffersServer s = new OffersServer();
		s.loadCatalogue();
		s.http = HttpServer.create(new InetSocketAddress(port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		OffersServer s = start(port);
		System.out.println("Offers server stand-in at " + s.getBaseUrl() + "/ (catalogue "
				+ cataloguePath() + ")");
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** http://localhost:PORT, the value for the app's melbenor.host setting. */
	public String getBaseUrl() {
		return "http://localhost:" + getPort();
	}

	/** Opens a new session for an existing user; null when there is no such e-mail. */
	public synchronized String newSession(String email) {
		User u = users.get(email.toLowerCase(Locale.ROOT));
		return u == null ? null : openSession(u);
	}

	/** The device tokens subscribed through push-notif-subscribe, in subscription order. */
	public synchronized List<String> getSubscribedTokens() {
		return new ArrayList<>(tokens);
	}

	/**
	 * Records the offer as the last push of every subscribed device (what check-last-push-notif
	 * then answers for that token) and returns their tokens; the same as GET /mobapps/push?o=ID.
	 * Delivering the message to the devices is up to the caller (the GCM stand-in).
	 */
	public synchronized List<String> push(int offerId) {
		List<String> sent = new ArrayList<>();
		if (!offers.containsKey(offerId))
			return sent;
		for (String token : tokens) {
			List<Integer> ids = new ArrayList<>();
			ids.add(offerId);
			lastPush.put(token, ids);
			sent.add(token);
		}
		return sent;
	}

	// ---- catalogue file ----

	private static String cataloguePath() {
		return System.getProperty("melbenor.catalogue", "stubs/server/catalogue.xml");
	}

	private void loadCatalogue() throws Exception {
		File file = new File(cataloguePath());
		Document doc;
		if (file.exists()) {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} else {
			try (InputStream in = OffersServer.class.getResourceAsStream("/server/catalogue.xml")) {
				if (in == null)
					throw new IOException("catalogue not found: " + file.getAbsolutePath());
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
		}
		Element root = doc.getDocumentElement();

		for (Element e : children(child(root, "configuration"), null))
			config.put(e.getTagName(), e.getTextContent().trim());

		for (Element e : children(child(root, "categories"), "category")) {
			Category c = new Category();
			c.id = Integer.parseInt(e.getAttribute("id"));
			c.name = e.getTextContent().trim();
			c.icon = e.getAttribute("icon");
			categories.add(c);
		}

		for (Element e : children(child(root, "cities"), "city")) {
			City c = new City();
			c.id = Integer.parseInt(e.getAttribute("id"));
			c.name = e.getTextContent().trim();
			cities.add(c);
		}

		for (Element e : children(child(root, "offers"), "offer")) {
			Offer o = new Offer();
			o.id = Integer.parseInt(e.getAttribute("id"));
			o.category = Integer.parseInt(e.getAttribute("category"));
			o.city = e.getAttribute("city");
			o.isNew = "true".equals(e.getAttribute("new"));
			o.totalPrice = Double.parseDouble(e.getAttribute("totalPrice"));
			o.reducedPrice = Double.parseDouble(e.getAttribute("reducedPrice"));
			o.sold = Integer.parseInt(e.getAttribute("sold"));
			o.minOrders = Integer.parseInt(e.getAttribute("minOrders"));
			o.maxOrders = Integer.parseInt(e.getAttribute("maxOrders"));
			o.days = Integer.parseInt(e.getAttribute("days"));
			o.title = child(e, "title").getTextContent().trim();
			o.subTitle = child(e, "subTitle").getTextContent().trim();
			o.shortTitle = child(e, "shortTitle").getTextContent().trim();
			Element company = child(e, "company");
			o.companyId = Integer.parseInt(company.getAttribute("id"));
			o.companyName = company.getAttribute("name");
			for (Element l : children(company, "location")) {
				Place p = new Place();
				p.city = l.getAttribute("city");
				p.address = l.getAttribute("address");
				p.country = l.getAttribute("country");
				p.phone = l.getAttribute("phone");
				p.email = l.getAttribute("email");
				p.web = l.getAttribute("web");
				p.lat = l.getAttribute("lat");
				p.lng = l.getAttribute("lng");
				o.places.add(p);
			}
			for (Element n : children(e, "note"))
				o.notes.add(readNote(n));
			for (Element i : children(e, "image"))
				o.images.add(i.getTextContent().trim());
			for (Element p : children(e, "product")) {
				Product product = new Product();
				product.id = Integer.parseInt(p.getAttribute("id"));
				product.title = p.getTextContent().trim();
				product.price = Double.parseDouble(p.getAttribute("price"));
				o.products.add(product);
			}
			offers.put(o.id, o);
		}

		Element usersElement = child(root, "users");
		if (usersElement != null) {
			for (Element e : children(usersElement, "user")) {
				User u = newUser(e.getAttribute("email"));
				u.password = e.getAttribute("password");
				u.firstName = e.getAttribute("firstName");
				u.lastName = e.getAttribute("lastName");
				u.address = e.getAttribute("address");
				u.postalNumber = e.getAttribute("postalNumber");
				u.city = e.getAttribute("city");
				int daysAgo = 1;
				for (Element o : children(e, "order")) {
					Offer offer = offers.get(Integer.parseInt(o.getAttribute("offer")));
					String product = o.getAttribute("product");
					String quantity = o.getAttribute("quantity");
					Order order = addOrder(u, offer, product.isEmpty() ? null : findProduct(offer, Integer.parseInt(product)),
							"reservation".equals(o.getAttribute("type")), quantity.isEmpty() ? 1 : Integer.parseInt(quantity));
					order.time = started - daysAgo++ * 86400000L;
				}
			}
		}
	}

	/** A note's text; each <link url=".."> inside it becomes a link over its own text. */
	private static Note readNote(Element n) {
		Note note = new Note();
		StringBuilder sb = new StringBuilder();
		NodeList nodes = n.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(node.getNodeValue());
			} else if (node instanceof Element && "link".equals(node.getNodeName())) {
				Link link = new Link();
				link.start = sb.length();
				String text = node.getTextContent();
				link.length = text.length();
				link.url = ((Element) node).getAttribute("url");
				sb.append(text);
				note.links.add(link);
			}
		}
		note.content = sb.toString();
		return note;
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Direct child elements, all of them when name is null. */
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (name == null || name.equals(node.getNodeName())))
				list.add((Element) node);
		}
		return list;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex);
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "localhost:" + getPort());
			synchronized (this) {
				route(ex, path, q, base);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "Server error: " + e);
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> q, String base) throws IOException {
		if (path.startsWith("/img/")) {
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, PNG.length);
			ex.getResponseBody().write(PNG);
			return;
		}
		switch (path) {
		case "/mobapps/about": send(ex, 200, "text/html", aboutPage()); return;
		case "/mobapps/checkout": checkoutPage(ex, q); return;
		case "/mobapps/checkout/done": checkoutDone(ex, q); return;
		case "/mobapps/push": pushRequest(ex, q); return;
		}
		if (!path.startsWith(API)) {
			send(ex, 404, "text/plain", "Not found: " + path);
			return;
		}
		String call = path.substring(API.length());
		switch (call) {
		case "basic-config": xml(ex, configXml(base)); return;
		case "active-offers": {
			List<Offer> list = new ArrayList<>();
			for (Offer o : offers.values())
				if (q.get("c") == null || q.get("c").equals(String.valueOf(o.category)))
					list.add(o);
			xml(ex, offersXml(list, base));
			return;
		}
		case "check-last-push-notif": {
			List<Offer> list = new ArrayList<>();
			List<Integer> ids = lastPush.get(q.get("deviceToken"));
			if (ids != null)
				for (int id : ids)
					list.add(offers.get(id));
			xml(ex, offersXml(list, base));
			return;
		}
		case "daily-offer": {
			Offer o = offer(q.get("o"));
			if (o == null) { send(ex, 404, "text/plain", "No such offer"); return; }
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			offerXml(sb, o, base, true);
			xml(ex, sb.toString());
			return;
		}
		case "offer-status": {
			Offer o = offer(q.get("o"));
			if (o == null) { send(ex, 404, "text/plain", "No such offer"); return; }
			xml(ex, statusXml(o, sessions.get(q.get("sess")), base));
			return;
		}
		case "login": json(ex, login(q)); return;
		case "register": json(ex, register(q)); return;
		case "fbregister": json(ex, socialLogin(q.get("email"), q.get("facebookId"), null, q.get("firstName"), q.get("lastName"), q.get("hometown"))); return;
		case "google-register": json(ex, socialLogin(q.get("email"), null, q.get("googleId"), q.get("givenName"), q.get("familyName"), null)); return;
		case "data":
			if ("POST".equals(ex.getRequestMethod()))
				json(ex, updateProfile(q));
			else
				profile(ex, sessions.get(q.get("sess")));
			return;
		case "change-password": json(ex, changePassword(q)); return;
		case "push-notif-subscribe": json(ex, subscribe(q)); return;
		case "reserved-orders": ordersJson(ex, sessions.get(q.get("sess")), true, base); return;
		case "orders": ordersJson(ex, sessions.get(q.get("sess")), false, base); return;
		}
		send(ex, 404, "text/plain", "Not found: " + path);
	}

	/** Query and form body parameters; the body is decoded in its Content-Type charset (UTF-8 by default). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<>();
		addParams(map, ex.getRequestURI().getRawQuery(), "UTF-8");
		if ("POST".equals(ex.getRequestMethod())) {
			String charset = "UTF-8";
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase(Locale.ROOT).contains("charset="))
				charset = type.substring(type.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).split(";")[0].trim();
			byte[] body = ex.getRequestBody().readAllBytes();
			addParams(map, new String(body, StandardCharsets.ISO_8859_1), charset);
		}
		return map;
	}

	private static void addParams(Map<String, String> map, String raw, String charset) throws IOException {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/xml", body);
	}

	private static void json(HttpExchange ex, Object value) throws IOException {
		send(ex, 200, "application/json", toJson(value));
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	// ---- XML answers ----

	private String configXml(String base) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration>\n");
		for (Map.Entry<String, String> e : config.entrySet())
			el(sb, e.getKey(), abs(base, e.getValue()));
		sb.append("<cities>\n");
		for (City c : cities) {
			sb.append("<city>");
			el(sb, "id", c.id);
			el(sb, "name", c.name);
			sb.append("</city>\n");
		}
		sb.append("</cities>\n<categories>\n");
		for (Category c : categories) {
			int count = 0;
			for (Offer o : offers.values())
				if (o.category == c.id)
					count++;
			sb.append("<category>");
			el(sb, "id", c.id);
			el(sb, "category", c.name);
			el(sb, "offers", count);
			el(sb, "listIcon", abs(base, c.icon));
			sb.append("</category>\n");
		}
		return sb.append("</categories>\n</configuration>\n").toString();
	}

	/** The active-offers list: offers without notes, images and products (see Api's pull parser). */
	private String offersXml(List<Offer> list, String base) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<activeOffers>\n<offers>\n");
		for (Offer o : list)
			offerXml(sb, o, base, false);
		return sb.append("</offers>\n</activeOffers>\n").toString();
	}

	private void offerXml(StringBuilder sb, Offer o, String base, boolean full) {
		sb.append("<offer>\n");
		el(sb, "id", o.id);
		el(sb, "city", o.city);
		el(sb, "category", o.category);
		el(sb, "new", o.isNew);
		el(sb, "title", o.title);
		el(sb, "subTitle", o.subTitle);
		el(sb, "shortTitle", o.shortTitle);
		el(sb, "totalPrice", money(o.totalPrice));
		el(sb, "url", base + "/mobapps/checkout?o=" + o.id);
		el(sb, "discountPer", Math.round((o.totalPrice - o.reducedPrice) * 100 / o.totalPrice));
		el(sb, "discountVal", money(o.totalPrice - o.reducedPrice));
		el(sb, "reducedPrice", money(o.reducedPrice));
		el(sb, "authorizedOrders", authorizedOrders(o));
		sb.append("<company id=\"").append(o.companyId).append("\" name=\"").append(esc(o.companyName)).append("\">\n<locations>\n");
		for (Place p : o.places) {
			sb.append("<location>");
			el(sb, "city", p.city);
			el(sb, "address", p.address);
			el(sb, "country", p.country);
			el(sb, "phone", p.phone);
			el(sb, "email", p.email);
			el(sb, "web", abs(base, p.web));
			el(sb, "lat", p.lat);
			el(sb, "lng", p.lng);
			sb.append("</location>\n");
		}
		sb.append("</locations>\n</company>\n");
		el(sb, "mainImg", base + "/img/offer-" + o.id + "-640x380.png");
		el(sb, "mainImgIcon", base + "/img/offer-" + o.id + "-icon.png");
		el(sb, "hasMultipleProducts", o.products.isEmpty() ? 0 : 1);
		if (full) {
			sb.append("<notes>\n");
			for (Note n : o.notes) {
				sb.append("<note><text>");
				el(sb, "content", n.content);
				if (!n.links.isEmpty()) {
					sb.append("<links>");
					for (Link l : n.links) {
						sb.append("<link>");
						el(sb, "start", l.start);
						el(sb, "length", l.length);
						el(sb, "url", abs(base, l.url));
						sb.append("</link>");
					}
					sb.append("</links>");
				}
				sb.append("</text></note>\n");
			}
			sb.append("</notes>\n<galleryImages>\n");
			for (String image : o.images) {
				sb.append("<galleryImage>");
				el(sb, "image", abs(base, image));
				sb.append("</galleryImage>\n");
			}
			sb.append("</galleryImages>\n<products>\n");
			for (Product p : o.products) {
				sb.append("<product>");
				el(sb, "id", p.id);
				el(sb, "title", p.title);
				sb.append("</product>\n");
			}
			sb.append("</products>\n");
		}
		sb.append("</offer>\n");
	}

	private String statusXml(Offer o, User user, String base) {
		int authorized = authorizedOrders(o);
		Calendar end = endOf(o);
		boolean expired = System.currentTimeMillis() > end.getTimeInMillis();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<offerStatus offerId=\"" + o.id + "\">\n");
		el(sb, "authorizedOrders", authorized);
		el(sb, "remainingToSucceed", Math.max(0, o.minOrders - authorized));
		el(sb, "expYear", end.get(Calendar.YEAR));
		el(sb, "expMonth", end.get(Calendar.MONTH) + 1);
		el(sb, "expDay", end.get(Calendar.DAY_OF_MONTH));
		el(sb, "expHour", end.get(Calendar.HOUR_OF_DAY));
		el(sb, "expMinute", end.get(Calendar.MINUTE));
		el(sb, "expSecond", end.get(Calendar.SECOND));
		el(sb, "expired", expired ? 1 : 0);
		el(sb, "maxOrders", o.maxOrders);
		el(sb, "minOrders", o.minOrders);
		el(sb, "sellingStarted", 1);
		el(sb, "finished", expired ? 1 : 0);
		el(sb, "succeeded", authorized >= o.minOrders ? 1 : 0);
		el(sb, "sold", authorized >= o.maxOrders ? 1 : 0);
		el(sb, "enabled", 1);
		el(sb, "offerLastModified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(started)));
		if (user != null) {
			String code = "MB" + user.id + "-" + o.id;
			el(sb, "recommendationLink", base + "/mobapps/checkout?o=" + o.id + "&ref=" + code);
			el(sb, "recommendationCode", code);
		}
		return sb.append("</offerStatus>\n").toString();
	}

	private static void el(StringBuilder sb, String name, Object value) {
		if (value != null)
			sb.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append(">\n");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String abs(String base, String value) {
		return value != null && value.startsWith("/") ? base + value : value;
	}

	private static String money(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	// ---- offers and orders ----

	private Offer offer(String id) {
		try {
			return offers.get(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Product findProduct(Offer o, int id) {
		for (Product p : o.products)
			if (p.id == id)
				return p;
		return null;
	}

	private int authorizedOrders(Offer o) {
		int n = o.sold;
		for (Order order : orders)
			if (order.offer == o && !order.reservation)
				n += order.quantity;
		return n;
	}

	/** The offer ends days after the server's start, at 23:59:59. */
	private Calendar endOf(Offer o) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(started);
		c.add(Calendar.DAY_OF_MONTH, o.days);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private Order addOrder(User u, Offer offer, Product product, boolean reservation, int quantity) {
		Order order = new Order();
		order.id = nextOrderId++;
		order.user = u;
		order.offer = offer;
		order.product = product;
		order.reservation = reservation;
		order.quantity = quantity;
		order.time = System.currentTimeMillis();
		orders.add(order);
		return order;
	}

	private void ordersJson(HttpExchange ex, User u, boolean reservations, String base) throws IOException {
		List<Object> list = new ArrayList<>();
		if (u == null) {
			send(ex, 401, "application/json", "[]");
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Order order : orders) {
			if (order.user != u || order.reservation != reservations)
				continue;
			Offer o = order.offer;
			Place place = o.places.isEmpty() ? new Place() : o.places.get(0);
			double price = order.product != null ? order.product.price : o.reducedPrice;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("orderId", String.valueOf(order.id));
			m.put("userId", String.valueOf(u.id));
			m.put("offerId", String.valueOf(o.id));
			m.put("offerTitle", o.title);
			m.put("offerProductId", order.product != null ? String.valueOf(order.product.id) : "0");
			m.put("productTitle", order.product != null ? order.product.title : o.shortTitle);
			m.put("quantity", String.valueOf(order.quantity));
			m.put("realQuantity", String.valueOf(order.quantity));
			m.put("price", money(price));
			m.put("totalPrice", money(o.totalPrice * order.quantity));
			m.put("discountVal", money((o.totalPrice - o.reducedPrice) * order.quantity));
			m.put("totalAmount", price * order.quantity);
			m.put("realTotalAmount", money(price * order.quantity));
			m.put("usedDiscount", "0");
			m.put("usedPoints", "0");
			m.put("orderDatetime", format.format(new Date(order.time)));
			m.put("couponExpirationDatetime", String.valueOf(endOf(o).getTimeInMillis() / 1000 + 30 * 86400L));
			m.put("paymentType", order.reservation ? "transfer" : "card");
			m.put("paymentDescription", "MelbeNor narudžba " + order.id);
			m.put("referenceNumber", order.id + "-" + u.id);
			m.put("orderFirstName", u.firstName);
			m.put("orderLastName", u.lastName);
			m.put("orderAddress", u.address);
			m.put("orderPostalNumber", u.postalNumber);
			m.put("orderCity", u.city);
			m.put("companyName", o.companyName);
			m.put("companyAddress", place.address);
			m.put("companyCity", place.city);
			m.put("companyPhone", place.phone);
			m.put("companyEmail", place.email);
			m.put("mainImg", base + "/img/offer-" + o.id + "-640x200.png");
			List<Object> coupons = new ArrayList<>();
			for (int i = 1; i <= order.quantity; i++) {
				Map<String, Object> c = new LinkedHashMap<>();
				c.put("couponId", String.valueOf(order.id * 10 + i));
				c.put("code", "MB-" + order.id + "-" + i);
				c.put("firstName", u.firstName);
				c.put("lastName", u.lastName);
				c.put("address", u.address);
				c.put("city", u.city);
				c.put("location", place.address);
				coupons.add(c);
			}
			m.put("coupons", coupons);
			list.add(m);
		}
		json(ex, list);
	}

	// ---- users ----

	private User newUser(String email) {
		User u = new User();
		u.id = nextUserId++;
		u.email = email;
		users.put(email.toLowerCase(Locale.ROOT), u);
		return u;
	}

	private String openSession(User u) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		sessions.put(sb.toString(), u);
		return sb.toString();
	}

	private static Map<String, Object> ok(String session) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", 1);
		m.put("message", session);
		return m;
	}

	/** status 0 with message; field/fieldMessage go into error when field is not null. */
	private static Map<String, Object> fail(int status, String message, String field, String fieldMessage) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", status);
		m.put("message", message);
		if (field != null) {
			Map<String, Object> error = new LinkedHashMap<>();
			error.put(field, fieldMessage);
			m.put("error", error);
		}
		return m;
	}

	private static Map<String, Object> expired() {
		return fail(401, "expired session", null, null);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private Map<String, Object> login(Map<String, String> q) {
		User u = empty(q.get("email")) ? null : users.get(q.get("email").trim().toLowerCase(Locale.ROOT));
		if (u == null || u.password == null || !u.password.equals(q.get("password")))
			return fail(0, "Pogrešan e-mail ili lozinka", null, null);
		return ok(openSession(u));
	}

	private Map<String, Object> register(Map<String, String> q) {
		String email = q.get("email") == null ? "" : q.get("email").trim();
		String password = q.get("password") == null ? "" : q.get("password");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return fail(0, "Registracija nije uspjela", "email", "Neispravna e-mail adresa");
		if (users.containsKey(email.toLowerCase(Locale.ROOT)))
			return fail(0, "Registracija nije uspjela", "email", "Korisnik s tom e-mail adresom već postoji");
		if (password.length() < 4)
			return fail(0, "Registracija nije uspjela", "password", "Lozinka mora imati barem 4 znaka");
		User u = newUser(email);
		u.password = password;
		return ok(openSession(u));
	}

	/** Facebook and Google+ sign-in: finds the user by e-mail (or by the account id), else creates it. */
	private Map<String, Object> socialLogin(String email, String facebookId, String googleId, String firstName, String lastName, String city) {
		User u = empty(email) ? null : users.get(email.trim().toLowerCase(Locale.ROOT));
		for (User other : users.values())
			if (u == null && ((facebookId != null && facebookId.equals(other.facebookId)) || (googleId != null && googleId.equals(other.googleId))))
				u = other;
		if (u == null) {
			if (empty(email) && empty(facebookId) && empty(googleId))
				return fail(0, "Prijava nije uspjela", "email", "Nedostaje e-mail adresa");
			u = newUser(empty(email) ? (facebookId != null ? facebookId : googleId) + "@users.melbenor.example" : email.trim());
			u.firstName = firstName;
			u.lastName = lastName;
			u.city = city;
		}
		if (facebookId != null)
			u.facebookId = facebookId;
		if (googleId != null)
			u.googleId = googleId;
		return ok(openSession(u));
	}

	private void profile(HttpExchange ex, User u) throws IOException {
		if (u == null) {
			send(ex, 401, "application/json", toJson(expired()));
			return;
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("email", u.email);
		m.put("firstName", u.firstName);
		m.put("lastName", u.lastName);
		m.put("address", u.address);
		m.put("postalNumber", u.postalNumber);
		m.put("city", u.city);
		m.put("funClub", false);
		json(ex, m);
	}

	private Map<String, Object> updateProfile(Map<String, String> q) {
		User u = sessions.get(q.get("sess"));
		if (u == null)
			return expired();
		if (empty(q.get("firstName")))
			return fail(0, "Podaci nisu spremljeni", "firstName", "Upišite ime");
		if (empty(q.get("lastName")))
			return fail(0, "Podaci nisu spremljeni", "lastName", "Upišite prezime");
		u.firstName = q.get("firstName").trim();
		u.lastName = q.get("lastName").trim();
		u.address = q.get("address");
		u.postalNumber = q.get("postalNumber");
		u.city = q.get("city");
		return ok(q.get("sess"));
	}

	private Map<String, Object> changePassword(Map<String, String> q) {
		User u = sessions.get(q.get("sess"));
		if (u == null)
			return expired();
		if (u.password == null || !u.password.equals(q.get("oldPassword")))
			return fail(0, "Lozinka nije promijenjena", "oldPassword", "Stara lozinka nije ispravna");
		if (q.get("newPassword") == null || q.get("newPassword").length() < 4)
			return fail(0, "Lozinka nije promijenjena", "password", "Lozinka mora imati barem 4 znaka");
		u.password = q.get("newPassword");
		return ok(q.get("sess"));
	}

	private Map<String, Object> subscribe(Map<String, String> q) {
		if (empty(q.get("deviceToken")))
			return fail(0, "Nedostaje deviceToken", null, null);
		String sess = q.get("sess");
		if (sess != null && !sessions.containsKey(sess))
			return expired();
		tokens.add(q.get("deviceToken"));
		return ok(sess == null ? "" : sess);
	}

	// ---- pages ----

	private String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head>\n<body>\n"
				+ body + "\n</body></html>\n";
	}

	private String aboutPage() {
		StringBuilder sb = new StringBuilder("<h1>" + esc(config.getOrDefault("appName", "")) + "</h1>\n<p>");
		for (String key : new String[] { "ownerName", "ownerAddress", "ownerPostalNumber", "ownerCity", "ownerOIB", "ownerPhone", "ownerEmail" })
			sb.append(esc(config.getOrDefault(key, ""))).append("<br>\n");
		return page("O nama", sb.append("</p>").toString());
	}

	/** /mobapps/checkout?r=1&o=ID[&p=PRODUCT]&c=CITY&source=..[&sess=S] */
	private void checkoutPage(HttpExchange ex, Map<String, String> q) throws IOException {
		Offer o = offer(q.get("o"));
		if (o == null) {
			send(ex, 404, "text/html", page("Kupnja", "<p>Ponuda ne postoji.</p>"));
			return;
		}
		Product product = q.get("p") == null ? null : findProduct(o, Integer.parseInt(q.get("p")));
		User u = sessions.get(q.get("sess"));
		StringBuilder sb = new StringBuilder("<h1>" + esc(o.title) + "</h1>\n");
		if (product != null)
			sb.append("<p id=\"product\">").append(esc(product.title)).append("</p>\n");
		sb.append("<p>Cijena: ").append(money(product != null ? product.price : o.reducedPrice)).append(' ').append(esc(config.getOrDefault("currency", ""))).append("</p>\n");
		sb.append("<form method=\"get\" action=\"/mobapps/checkout/done\">\n");
		hidden(sb, "o", String.valueOf(o.id));
		hidden(sb, "c", q.get("c"));
		if (product != null)
			hidden(sb, "p", String.valueOf(product.id));
		else if (!o.products.isEmpty()) {
			sb.append("<p>Proizvod: <select name=\"p\">\n");
			for (Product p : o.products)
				sb.append("<option value=\"").append(p.id).append("\">").append(esc(p.title)).append("</option>\n");
			sb.append("</select></p>\n");
		}
		if (u != null) {
			hidden(sb, "sess", q.get("sess"));
			sb.append("<p>Kupac: ").append(esc(u.email)).append("</p>\n");
		} else {
			sb.append("<p>E-mail: <input type=\"email\" name=\"email\"></p>\n<p>Lozinka: <input type=\"password\" name=\"password\"></p>\n");
		}
		sb.append("<p>Količina: <input type=\"number\" name=\"q\" value=\"1\" min=\"1\"></p>\n");
		sb.append("<p><button type=\"submit\" name=\"action\" value=\"reserve\">Rezerviraj</button>\n");
		sb.append("<button type=\"submit\" name=\"action\" value=\"buy\">Kupi</button></p>\n</form>\n");
		if (u != null) {
			String link = "/mobapps/checkout/done?o=" + o.id + (product != null ? "&p=" + product.id : "") + "&sess=" + enc(q.get("sess"));
			sb.append("<p><a id=\"reserve\" href=\"").append(esc(link + "&action=reserve")).append("\">Rezerviraj</a> ");
			sb.append("<a id=\"buy\" href=\"").append(esc(link + "&action=buy")).append("\">Kupi</a></p>\n");
		}
		send(ex, 200, "text/html", page("Kupnja: " + o.title, sb.toString()));
	}

	private static void hidden(StringBuilder sb, String name, String value) {
		if (value != null)
			sb.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(esc(value)).append("\">\n");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * /mobapps/checkout/done?action=reserve|buy&o=ID[&p=PRODUCT][&q=N]&(sess=S | email=..&password=..):
	 * creates the order and redirects to melbenor://done?sess=..&target=reservations|purchases.
	 */
	private void checkoutDone(HttpExchange ex, Map<String, String> q) throws IOException {
		Offer o = offer(q.get("o"));
		String action = q.get("action");
		if (o == null || !("reserve".equals(action) || "buy".equals(action))) {
			send(ex, 400, "text/html", page("Kupnja", "<p>Neispravan zahtjev.</p>"));
			return;
		}
		Product product = null;
		if (!empty(q.get("p"))) {
			product = findProduct(o, Integer.parseInt(q.get("p")));
			if (product == null) {
				send(ex, 400, "text/html", page("Kupnja", "<p>Proizvod ne postoji.</p>"));
				return;
			}
		} else if (!o.products.isEmpty()) {
			product = o.products.get(0);
		}
		String session = q.get("sess");
		User u = sessions.get(session);
		if (u == null) {
			Map<String, Object> result = login(q);
			if (!Integer.valueOf(1).equals(result.get("status"))) {
				send(ex, 401, "text/html", page("Kupnja", "<p>Pogrešan e-mail ili lozinka.</p>"));
				return;
			}
			session = (String) result.get("message");
			u = sessions.get(session);
		}
		int quantity = empty(q.get("q")) ? 1 : Math.max(1, Integer.parseInt(q.get("q").trim()));
		boolean reservation = "reserve".equals(action);
		addOrder(u, o, product, reservation, quantity);
		redirect(ex, "melbenor://done?sess=" + enc(session) + "&target=" + (reservation ? "reservations" : "purchases"));
	}

	/**
	 * GET or POST /mobapps/push?o=ID[&t=MESSAGE]: answers the JSON array of the tokens the offer
	 * was pushed to. The message t is not kept; the caller delivers it.
	 */
	private void pushRequest(HttpExchange ex, Map<String, String> q) throws IOException {
		Offer o = offer(q.get("o"));
		if (o == null) {
			send(ex, 404, "text/plain", "No such offer");
			return;
		}
		json(ex, push(o.id));
	}

	// ---- JSON ----

	static String toJson(Object value) {
		if (value == null)
			return "null";
		if (value instanceof Number || value instanceof Boolean)
			return String.valueOf(value);
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (sb.length() > 1)
					sb.append(',');
				sb.append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) value) {
				if (sb.length() > 1)
					sb.append(',');
				sb.append(toJson(item));
			}
			return sb.append(']').toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : String.valueOf(value).toCharArray()) {
			switch (ch) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (ch < 0x20)
					sb.append(String.format("\\u%04x", (int) ch));
				else
					sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}
}
