/*
 * Stand-in for the app's MPP content server (the server behind the mpp-baseurl property), which
 * can't be had. It speaks the protocol as the app's com.calvetro.mpp.server request classes and
 * their SAX handlers speak it (see shared/gaps/server-and-config.md): create?, update?, catalog?,
 * content?, auth?, pushreg?, client?, twitter?, delicious?, facebook?, adserver/ads, the video
 * request, images, the upgrade XML, the XAD ad service, the plain pages of data/pages (terms, help,
 * subscribe, ...) and the short links of shares (/s/<story id><folder id>, to /story/<id>). Every
 * answer is computed from the request's parameters and the server's in-memory state, which is
 * seeded from the files in data/.
 * Plain JDK only (com.sun.net.httpserver); it listens on 127.0.0.1.
 *
 * Run alone: javac -d target/stubserver $(find stubs/stubserver -name '*.java')
 *            && java -cp target/stubserver stubserver.MppStubServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MppStubServer {

	public static final int DEFAULT_PORT = 8089;
	private static final String PROPERTIES = "src/main/res/xml/properties.xml";
	private static final Map<Integer, MppStubServer> RUNNING = new HashMap<Integer, MppStubServer>();

	/** A folder or feed of the catalog, or of a user's tree (a copy). */
	static class Folder {
		String id;
		String title;
		String icon;
		String focus;
		String cfg;
		String ttl;
		boolean folder;
		LinkedHashMap<String, String> behavior = new LinkedHashMap<String, String>();
		List<Folder> children = new ArrayList<Folder>();
		String hl;
		String key;
		String link;
		/** Key of the story list: the catalog feed id or a web feed key; null for folders. */
		String src;
		/** Stock symbols of a stock feed, null for other feeds. */
		String symbols;

		Folder copy(boolean deep) {
			Folder f = new Folder();
			f.id = id;
			f.title = title;
			f.icon = icon;
			f.focus = focus;
			f.cfg = cfg;
			f.ttl = ttl;
			f.folder = folder;
			f.behavior = new LinkedHashMap<String, String>(behavior);
			f.hl = hl;
			f.key = key;
			f.link = link;
			f.src = src;
			f.symbols = symbols;
			if (deep) {
				for (Folder c : children) {
					f.children.add(c.copy(true));
				}
			}
			return f;
		}
	}

	static class Story {
		String id;
		String title;
		String author;
		String text;
		String link;
		String full;
		String guid;
		String detail;
		boolean paid;
		boolean sports;
		long t;
		List<String[]> encs = new ArrayList<String[]>();
	}

	static class User {
		String name;
		String pw;
		String unique;
		String edition;
		String authToken;
		List<Folder> tree = new ArrayList<Folder>();
		int treeRev = 1;
		int feedSeq = 901;
	}

	static class Reply {
		byte[] body;
		String type;
		boolean gzip;
		int status = 200;
		String location;

		Reply(String body, String type, boolean gzip) {
			this.body = body.getBytes(StandardCharsets.UTF_8);
			this.type = type;
			this.gzip = gzip;
		}

		Reply(byte[] body, String type) {
			this.body = body;
			this.type = type;
		}
	}

	private HttpServer http;
	private ExecutorService executor;
	private int port;
	private String base;
	private File dataDir;
	private long startSecs = System.currentTimeMillis() / 1000L;
	private int channelsPerReply = 12;

	// data
	private final List<Folder> catalog = new ArrayList<Folder>();
	private final Map<String, Folder> catalogIndex = new HashMap<String, Folder>();
	private final Map<String, String> catalogParent = new HashMap<String, String>();
	private final LinkedHashMap<String, List<String>> editions = new LinkedHashMap<String, List<String>>();
	private final LinkedHashMap<String, String> userBehavior = new LinkedHashMap<String, String>();
	private final Map<String, List<Story>> stories = new HashMap<String, List<Story>>();
	private final Map<String, Integer> revisions = new HashMap<String, Integer>();
	private final Map<String, Story> storyIndex = new HashMap<String, Story>();
	private final LinkedHashMap<String, Folder> webFeeds = new LinkedHashMap<String, Folder>();
	private final LinkedHashMap<String, Map<String, String>> stocks = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, String> subscribers = new HashMap<String, String>();
	private final List<String[]> accounts = new ArrayList<String[]>();
	private final List<Map<String, String>> ads = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> upgrades = new ArrayList<Map<String, String>>();

	// state
	private final LinkedHashMap<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> authTokens = new HashMap<String, String>();
	private final List<String[]> requests = new ArrayList<String[]>();
	private final List<Map<String, String>> requestParams = new ArrayList<Map<String, String>>();
	private final LinkedHashMap<String, String> pushRegistrations = new LinkedHashMap<String, String>();
	private final List<String[]> shared = new ArrayList<String[]>();
	private final List<String[]> adReports = new ArrayList<String[]>();
	private int userSeq = 1000;
	private int storySeq = 20001;
	private int adRequests = 0;
	private final java.util.Random random = new java.util.Random();

	// ------------------------------------------------------------------ life cycle

	/** Starts a server on 127.0.0.1:port, or returns the one this JVM already runs there. */
	public static synchronized MppStubServer start(int port) {
		MppStubServer running = RUNNING.get(port);
		if (running != null) {
			return running;
		}
		MppStubServer server = new MppStubServer();
		try {
			server.open(port);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server could not start on port " + port, e);
		}
		RUNNING.put(server.port, server);
		return server;
	}

	public synchronized void stop() {
		synchronized (MppStubServer.class) {
			RUNNING.remove(port);
		}
		http.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return port;
	}

	/** http://127.0.0.1:PORT */
	public String getBaseUrl() {
		return base;
	}

	/** The port of the mpp-baseurl property in src/main/res/xml/properties.xml, else 8089. */
	public static int portFromProperties() {
		int port = DEFAULT_PORT;
		File file = new File(PROPERTIES);
		if (!file.exists()) {
			return port;
		}
		try {
			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			xml = xml.replaceAll("(?s)<!--.*?-->", "");
			Matcher tag = Pattern.compile("<property\\b([^>]*)>").matcher(xml);
			while (tag.find()) {
				Matcher att = Pattern.compile("[\\w:.-]+\\s*=\\s*\"([^\"]*)\"").matcher(tag.group(1));
				List<String> values = new ArrayList<String>();
				while (att.find()) {
					values.add(att.group(1));
				}
				if (values.size() > 1 && values.get(0).equals("mpp-baseurl")) {
					URI uri = new URI(values.get(1).trim());
					port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
				}
			}
		} catch (Exception e) {
			System.err.println("properties.xml not readable: " + e);
		}
		return port;
	}

	public static void main(String[] args) throws Exception {
		MppStubServer server = start(portFromProperties());
		System.out.println("MPP stand-in server: " + server.getBaseUrl() + "/mpp (data " + server.dataDir + ")");
		Object forever = new Object();
		synchronized (forever) {
			forever.wait();
		}
	}

	private void open(int wanted) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", wanted), 0);
		port = http.getAddress().getPort();
		base = "http://127.0.0.1:" + port;
		dataDir = findDataDir();
		load();
		listen();
	}

	/** Listens again on the same port after stop(), keeping the data and what was recorded. */
	public synchronized void restart() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		listen();
		synchronized (MppStubServer.class) {
			RUNNING.put(port, this);
		}
	}

	private void listen() {
		executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "mpp-stub-" + port);
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.start();
	}

	private static File findDataDir() {
		String prop = System.getProperty("stubserver.data");
		if (prop != null) {
			return new File(prop);
		}
		List<File> starts = new ArrayList<File>();
		starts.add(new File("").getAbsoluteFile());
		try {
			starts.add(new File(MppStubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (Exception e) {
			// no code source: the working directory is enough
		}
		for (File dir : starts) {
			for (File d = dir; d != null; d = d.getParentFile()) {
				File data = new File(d, "stubs/stubserver/data");
				if (data.isDirectory()) {
					return data;
				}
			}
		}
		throw new IllegalStateException("stubs/stubserver/data not found; set -Dstubserver.data");
	}

	// ------------------------------------------------------------------ data

	private void load() throws Exception {
		File[] files = dataDir.listFiles();
		Arrays.sort(files);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		for (File file : files) {
			if (!file.getName().endsWith(".xml")) {
				continue;
			}
			Document doc = dbf.newDocumentBuilder().parse(file);
			for (Element e : elements(doc.getDocumentElement())) {
				String n = e.getTagName();
				if (n.equals("edition")) {
					editions.put(e.getAttribute("l"), Arrays.asList(e.getAttribute("folders").split(",")));
				} else if (n.equals("userbehavior")) {
					userBehavior.putAll(attributes(e));
				} else if (n.equals("folder")) {
					catalog.add(loadFolder(e, null));
				} else if (n.equals("webfeed")) {
					Folder feed = new Folder();
					feed.src = "W" + (webFeeds.size() + 1);
					feed.title = e.getAttribute("title");
					feed.link = e.getAttribute("url");
					feed.key = "feed";
					loadStories(feed.src, e);
					webFeeds.put(feed.link, feed);
				} else if (n.equals("stock")) {
					stocks.put(e.getAttribute("sym"), attributes(e));
				} else if (n.equals("subscriber")) {
					subscribers.put(e.getAttribute("name"), e.getAttribute("password"));
				} else if (n.equals("account")) {
					accounts.add(new String[] { e.getAttribute("service"), e.getAttribute("user"), e.getAttribute("password") });
				} else if (n.equals("ad")) {
					ads.add(attributes(e));
				} else if (n.equals("upgrade")) {
					Map<String, String> up = attributes(e);
					up.put("message", e.getTextContent().trim());
					upgrades.add(up);
				}
			}
		}
	}

	private Folder loadFolder(Element e, String parent) {
		Folder f = new Folder();
		f.folder = true;
		f.id = e.getAttribute("id");
		f.title = e.getAttribute("title");
		f.icon = attr(e, "icon");
		f.focus = attr(e, "focus");
		f.cfg = attr(e, "cfg");
		f.ttl = attr(e, "ttl");
		catalogIndex.put(f.id, f);
		catalogParent.put(f.id, parent);
		for (Element c : elements(e)) {
			if (c.getTagName().equals("behavior")) {
				f.behavior.putAll(attributes(c));
			} else if (c.getTagName().equals("folder")) {
				f.children.add(loadFolder(c, f.id));
			} else if (c.getTagName().equals("feed")) {
				Folder feed = new Folder();
				feed.id = c.getAttribute("id");
				feed.title = c.getAttribute("title");
				feed.hl = attr(c, "hl");
				feed.key = attr(c, "key");
				feed.src = feed.id;
				feed.link = base + "/rss/" + feed.id;
				for (Element s : elements(c)) {
					if (s.getTagName().equals("stockfeed")) {
						feed.symbols = s.getAttribute("symbols");
						feed.link = feed.symbols;
					}
				}
				loadStories(feed.src, c);
				catalogIndex.put(feed.id, feed);
				catalogParent.put(feed.id, f.id);
				f.children.add(feed);
			}
		}
		return f;
	}

	private void loadStories(String key, Element feed) {
		List<Story> list = new ArrayList<Story>();
		for (Element e : elements(feed)) {
			if (!e.getTagName().equals("story")) {
				continue;
			}
			Story s = new Story();
			s.id = e.getAttribute("id");
			s.title = e.getAttribute("title");
			s.author = attr(e, "author");
			s.guid = attr(e, "guid");
			s.paid = "1".equals(e.getAttribute("paid"));
			s.t = startSecs - Long.parseLong(e.getAttribute("age").length() > 0 ? e.getAttribute("age") : "0") * 60L;
			String link = e.getAttribute("link");
			s.link = link.equals("none") ? null : (link.length() > 0 ? subst(link) : base + "/story/" + s.id);
			for (Element c : elements(e)) {
				String n = c.getTagName();
				if (n.equals("text")) {
					s.text = subst(c.getTextContent().trim());
				} else if (n.equals("full")) {
					s.full = subst(c.getTextContent().trim());
				} else if (n.equals("enc")) {
					s.encs.add(new String[] { c.getAttribute("t"), mediaUrl(c.getAttribute("u")), c.getTextContent().trim() });
				} else if (n.equals("sportsml")) {
					s.sports = true;
					s.text = serialize(elements(c).get(0));
				} else if (n.equals("detail")) {
					s.detail = serialize(elements(c).get(0));
					s.encs.add(new String[] { c.getAttribute("t"), base + "/sports/" + s.id, "" });
				}
			}
			if (s.full != null) {
				s.encs.add(new String[] { "fs", base + "/full/" + s.id, "" });
			}
			list.add(s);
			storyIndex.put(s.id, s);
		}
		stories.put(key, list);
		revisions.put(key, 1);
	}

	private String mediaUrl(String u) {
		u = subst(u);
		if (u.contains("://")) {
			return u;
		}
		if (new File(new File(dataDir, "media"), u).exists()) {
			return base + "/media/" + u;
		}
		return base + "/img/" + u;
	}

	private String subst(String s) {
		return s.replace("{base}", base);
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static List<Element> elements(Element parent) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	private LinkedHashMap<String, String> attributes(Element e) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		NamedNodeMap atts = e.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			map.put(atts.item(i).getNodeName(), subst(atts.item(i).getNodeValue()));
		}
		return map;
	}

	/** The element as plain XML text on one line, without namespaces or whitespace-only text. */
	private static String serialize(Element e) {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(e.getTagName());
		NamedNodeMap atts = e.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			sb.append(' ').append(atts.item(i).getNodeName()).append("=\"").append(esc(atts.item(i).getNodeValue())).append('"');
		}
		NodeList nodes = e.getChildNodes();
		if (nodes.getLength() == 0) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element) {
				sb.append(serialize((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (n.getNodeValue().trim().length() > 0) {
					sb.append(esc(n.getNodeValue().trim()));
				}
			}
		}
		return sb.append("</").append(e.getTagName()).append('>').toString();
	}

	// ------------------------------------------------------------------ HTTP

	private void serve(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath();
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			parseParams(ex.getRequestURI().getRawQuery(), params);
			InputStream in = ex.getRequestBody();
			parseParams(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
			synchronized (this) {
				StringBuilder q = new StringBuilder();
				for (Map.Entry<String, String> p : params.entrySet()) {
					q.append(q.length() > 0 ? "&" : "").append(p.getKey()).append('=').append(p.getValue());
				}
				requests.add(new String[] { path, q.toString() });
				requestParams.add(params);
				reply = dispatch(path, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply("<error>" + esc(String.valueOf(e)) + "</error>", "text/xml; charset=utf-8", true);
		}
		byte[] body = reply.body;
		if (reply.gzip) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(body);
			gz.close();
			body = bos.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.location != null) {
			ex.getResponseHeaders().set("Location", reply.location);
		}
		ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Adds form-encoded parameters; the first value of a repeated name is kept. */
	private static void parseParams(String s, Map<String, String> params) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (!params.containsKey(k)) {
				params.put(k, v);
			}
		}
	}

	private Reply dispatch(String path, Map<String, String> p) throws IOException {
		if (path.startsWith("/img/")) {
			return file("img", path.substring(5));
		}
		if (path.startsWith("/media/")) {
			return file("media", path.substring(7));
		}
		if (path.equals("/upgrade.xml")) {
			return new Reply(upgradeXml(), "text/xml; charset=utf-8", false);
		}
		// Every request except notify gets this no-listing error, so the app never receives an ad
		// from this path. A real ad service would return listings.
		if (path.startsWith("/xad/")) {
			if (path.endsWith("/notify")) {
				return new Reply("OK", "text/plain", false);
			}
			// an error reply (status 1) whose code says there is no listing
			return new Reply("<results status=\"1\" e_code=\"204\" e_desc=\"no listing for " + esc(str(p, "k")) + "\"/>", "text/xml; charset=utf-8", false);
		}
		if (path.startsWith("/story/") || path.startsWith("/full/") || path.startsWith("/sports/")) {
			Story s = storyIndex.get(path.substring(path.lastIndexOf('/') + 1));
			if (s == null) {
				return notFound();
			}
			String body = path.startsWith("/sports/") ? (s.detail != null ? s.detail : s.text) : storyHtml(s);
			return new Reply(body, path.startsWith("/sports/") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8", false);
		}
		if (path.startsWith("/s/")) {
			// a short link: story id, then folder id; it leads to the story's page
			String key = path.substring(3);
			for (int n = key.length(); n > 0; n--) {
				if (storyIndex.containsKey(key.substring(0, n))) {
					Reply r = new Reply("", "text/plain", false);
					r.status = 302;
					r.location = base + "/story/" + key.substring(0, n);
					return r;
				}
			}
			return notFound();
		}
		if (path.matches("/[\\w-]+\\.html")) {
			return file("pages", path.substring(1));
		}
		if (!path.startsWith("/mpp/")) {
			return notFound();
		}
		String rest = path.substring(5);
		if (rest.startsWith("adserver/")) {
			return rest.endsWith("/audit") ? audit(p) : xml(ads(p));
		}
		if (rest.equals("facebook")) {
			return xml(facebook(p));
		}
		// This is a fixed page with no sign-in form, so a sign-in started here never completes.
		// Facebook's own sign-in page asks for the account and password.
		if (rest.equals("facebook/login")) {
			return new Reply("<html><body><p>Facebook sign-in of the stand-in server (" + esc(str(p, "perms").length() > 0 ? "perms" : "key")
					+ ")</p></body></html>", "text/html; charset=utf-8", false);
		}
		String servlet = rest.substring(rest.indexOf('/') + 1);
		if (servlet.equals("create")) {
			return xml(create(p));
		} else if (servlet.equals("update")) {
			return xml(update(p));
		} else if (servlet.equals("catalog")) {
			return xml(catalog(p));
		} else if (servlet.equals("content")) {
			return new Reply(content(p), "text/html; charset=utf-8", true);
		} else if (servlet.equals("auth")) {
			return xml(auth(p));
		} else if (servlet.equals("pushreg")) {
			return xml(pushreg(p));
		} else if (servlet.equals("twitter") || servlet.equals("delicious")) {
			return xml(share(servlet, p));
		} else if (servlet.equals("video")) {
			return xml(video(p));
		} else if (servlet.equals("client")) {
			return xml("<response><message>" + (users.containsKey(str(p, "user")) ? "OK" : "Unknown user") + "</message></response>");
		}
		return xml("<response><error>Unknown servlet " + esc(servlet) + "</error></response>");
	}

	private static Reply xml(String body) {
		return new Reply("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body, "text/xml; charset=utf-8", true);
	}

	private static Reply notFound() {
		Reply r = new Reply("not found", "text/plain", false);
		r.status = 404;
		return r;
	}

	private Reply file(String dir, String name) throws IOException {
		File f = new File(new File(dataDir, dir), name);
		if (name.contains("..") || !f.isFile()) {
			return notFound();
		}
		String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4"
				: name.endsWith(".wav") ? "audio/x-wav" : "application/octet-stream";
		return new Reply(Files.readAllBytes(f.toPath()), type);
	}

	private static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ------------------------------------------------------------------ create, auth

	private String create(Map<String, String> p) {
		String unique = str(p, "unique");
		User user = null;
		if (!"1".equals(p.get("recreate")) && unique.length() > 0) {
			for (User u : users.values()) {
				if (unique.equals(u.unique)) {
					user = u;
				}
			}
		}
		boolean dup = user != null;
		if (user == null) {
			user = new User();
			user.name = "u" + (userSeq++);
			user.pw = Long.toHexString(random.nextLong() | 0x1000000000000000L);
			user.unique = unique;
			user.edition = editions.containsKey(str(p, "l")) ? str(p, "l") : editions.keySet().iterator().next();
			for (String id : editions.get(user.edition)) {
				user.tree.add(catalogIndex.get(id).copy(true));
			}
			users.put(user.name, user);
		}
		return "<account><username" + (dup ? " dup=\"1\"" : "") + ">" + esc(user.name) + "</username><password>" + esc(user.pw)
				+ "</password></account>";
	}

	private String auth(Map<String, String> p) {
		String name = str(p, "user");
		String pw = subscribers.get(name);
		if (pw == null || !pw.equals(str(p, "pw"))) {
			return "<auth><error>Invalid subscriber name or password</error></auth>";
		}
		String token = "AT" + Integer.toHexString((name + System.nanoTime()).hashCode());
		authTokens.put(token, name);
		return "<auth><token>" + esc(token) + "</token></auth>";
	}

	private User user(Map<String, String> p) {
		User u = users.get(str(p, "user"));
		return (u != null && u.pw.equals(str(p, "pw"))) ? u : null;
	}

	// ------------------------------------------------------------------ update

	private String update(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return "<freenews><error action=\"recreate\">Unknown user or password</error></freenews>";
		}
		if (p.containsKey("key")) {
			return search(p);
		}
		String error = applyChanges(u, p);
		if (error != null) {
			return "<freenews><error>" + esc(error) + "</error></freenews>";
		}
		Map<String, String> tokens = null;
		String rootToken = "";
		if (p.containsKey("tokens")) {
			tokens = new HashMap<String, String>();
			String[] parts = str(p, "tokens").split(";", -1);
			rootToken = parts[0].startsWith("-1,") ? parts[0].substring(3) : parts[0];
			for (int i = 1; i < parts.length; i++) {
				int comma = parts[i].indexOf(',');
				if (comma > 0) {
					tokens.put(parts[i].substring(0, comma), parts[i].substring(comma + 1));
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<freenews token=\"R").append(u.treeRev).append("\">");
		if (tokens == null || !rootToken.equals("R" + u.treeRev)) {
			sb.append("<behavior");
			for (Map.Entry<String, String> b : userBehavior.entrySet()) {
				sb.append(' ').append(b.getKey()).append("=\"").append(esc(b.getValue())).append('"');
			}
			sb.append("/>");
			for (Folder f : u.tree) {
				writeTree(sb, f);
			}
		}
		String authT = str(p, "auth_t");
		if (authT.length() > 0) {
			if (authTokens.containsKey(authT)) {
				u.authToken = authT;
				sb.append("<authorization><token>").append(esc(authT)).append("</token></authorization>");
			} else {
				u.authToken = null;
				sb.append("<authorization><error auth=\"1\">Your subscription could not be verified</error></authorization>");
			}
		}
		if (!"1".equals(p.get("noitems"))) {
			List<Folder> feeds = new ArrayList<Folder>();
			String remain = str(p, "remain");
			if (remain.length() > 0) {
				for (String id : remain.split(",")) {
					Folder f = find(u.tree, id.trim());
					if (f != null) {
						collectFeeds(f, feeds);
					}
				}
			} else {
				for (Folder f : u.tree) {
					collectFeeds(f, feeds);
				}
			}
			int maxItems = 0;
			try {
				maxItems = Integer.parseInt(str(p, "maxitems"));
			} catch (NumberFormatException e) {
				maxItems = 0;
			}
			List<String> left = new ArrayList<String>();
			int sent = 0;
			for (Folder feed : feeds) {
				if (tokens != null && token(feed).equals(tokens.get(feed.id))) {
					continue;
				}
				if (sent >= channelsPerReply) {
					left.add(feed.id);
					continue;
				}
				writeChannel(sb, u, feed, maxItems);
				sent++;
			}
			if (left.size() > 0) {
				sb.append("<remain>").append(String.join(",", left)).append("</remain>");
			}
		}
		return sb.append("</freenews>").toString();
	}

	private void writeTree(StringBuilder sb, Folder f) {
		if (!f.folder) {
			sb.append("<feed id=\"").append(esc(f.id)).append('"');
			if (f.hl != null) {
				sb.append(" hl=\"").append(esc(f.hl)).append('"');
			}
			if (f.key != null) {
				sb.append(" key=\"").append(esc(f.key)).append("\" url=\"").append(esc(f.link)).append('"');
			}
			sb.append("><title>").append(esc(f.title)).append("</title><link>").append(esc(f.link)).append("</link></feed>");
			return;
		}
		sb.append("<bookmark id=\"").append(esc(f.id)).append('"');
		if (f.icon != null) {
			sb.append(" u=\"").append(base).append("/img/").append(esc(f.icon)).append('"');
			if (f.focus != null) {
				sb.append(" f=\"").append(base).append("/img/").append(esc(f.focus)).append('"');
			}
		}
		sb.append("><title>").append(esc(f.title)).append("</title>");
		if (f.behavior.size() > 0) {
			sb.append("<behavior");
			for (Map.Entry<String, String> b : f.behavior.entrySet()) {
				sb.append(' ').append(b.getKey()).append("=\"").append(esc(b.getValue())).append('"');
			}
			sb.append("/>");
		}
		for (Folder c : f.children) {
			if (!c.folder) {
				writeTree(sb, c);
			}
		}
		for (Folder c : f.children) {
			if (c.folder) {
				writeTree(sb, c);
			}
		}
		sb.append("</bookmark>");
	}

	private void writeChannel(StringBuilder sb, User u, Folder feed, int maxItems) {
		Folder parent = parentOf(u.tree, null, feed.id);
		String ttl = parent != null && parent.ttl != null ? parent.ttl : "900";
		sb.append("<channel id=\"").append(esc(feed.id)).append("\" token=\"").append(token(feed)).append("\" ttl=\"").append(ttl).append("\">");
		int position = 1;
		for (Story s : limit(feedStories(feed), maxItems)) {
			writeItem(sb, s, "", position++);
		}
		StringBuilder articles = new StringBuilder();
		List<Folder> siblings = parent != null ? parent.children : Collections.singletonList(feed);
		for (Folder f : siblings) {
			if (!f.folder) {
				for (Story s : limit(feedStories(f), maxItems)) {
					articles.append(articles.length() > 0 ? "," : "").append(s.id);
				}
			}
		}
		sb.append("<articles>").append(articles).append("</articles></channel>");
	}

	private void writeItem(StringBuilder sb, Story s, String idPrefix, int position) {
		sb.append("<item id=\"").append(idPrefix).append(esc(s.id)).append("\" t=\"").append(s.t).append("\" p=\"").append(position).append('"');
		if (s.paid) {
			sb.append(" paid=\"1\"");
		}
		if (s.guid != null) {
			sb.append(" guid=\"").append(esc(s.guid)).append('"');
		}
		sb.append("><title h=\"").append(Integer.toHexString(s.title.hashCode())).append("\">").append(esc(s.title)).append("</title>");
		sb.append("<description>").append(esc(s.text)).append("</description>");
		if (s.author != null) {
			sb.append("<author>").append(esc(s.author)).append("</author>");
		}
		if (s.link != null) {
			sb.append("<link>").append(esc(s.link)).append("</link>");
		}
		for (String[] e : s.encs) {
			sb.append("<enclosure t=\"").append(esc(e[0])).append("\" u=\"").append(esc(e[1])).append("\">").append(esc(e[2])).append("</enclosure>");
		}
		sb.append("</item>");
	}

	private static List<Story> limit(List<Story> list, int max) {
		return max > 0 && list.size() > max ? list.subList(0, max) : list;
	}

	private List<Story> feedStories(Folder feed) {
		if (feed.symbols != null) {
			return quotes(feed.symbols);
		}
		List<Story> list = stories.get(feed.src);
		return list != null ? list : new ArrayList<Story>();
	}

	/** The feed's token: it changes whenever the feed's stories (or stock symbols) change. */
	private String token(Folder feed) {
		if (feed.symbols != null) {
			return "Q" + Integer.toHexString(feed.symbols.hashCode());
		}
		return "T" + feed.src + "." + revisions.get(feed.src);
	}

	private static void collectFeeds(Folder f, List<Folder> out) {
		if (!f.folder) {
			if (!out.contains(f)) {
				out.add(f);
			}
			return;
		}
		for (Folder c : f.children) {
			collectFeeds(c, out);
		}
	}

	private static Folder find(List<Folder> list, String id) {
		for (Folder f : list) {
			if (id.equals(f.id)) {
				return f;
			}
			Folder c = find(f.children, id);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	private static Folder parentOf(List<Folder> list, Folder parent, String id) {
		for (Folder f : list) {
			if (id.equals(f.id)) {
				return parent;
			}
			Folder c = parentOf(f.children, f, id);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	private static boolean remove(List<Folder> list, Folder node) {
		if (list.remove(node)) {
			return true;
		}
		for (Folder f : list) {
			if (remove(f.children, node)) {
				return true;
			}
		}
		return false;
	}

	private static Folder findFlag(List<Folder> list, String flag) {
		for (Folder f : list) {
			if (f.folder && "1".equals(f.behavior.get(flag))) {
				return f;
			}
			Folder c = findFlag(f.children, flag);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ tree changes

	/** Applies add, rm, typeadd, typerepl and typerm; answers the error text or null. */
	private String applyChanges(User u, Map<String, String> p) {
		String error = null;
		if (p.containsKey("add")) {
			String add = str(p, "add");
			error = add.startsWith("http") ? addWebFeed(u, add) : addCatalog(u, add);
		}
		if (error == null && p.containsKey("rm")) {
			Folder node = find(u.tree, str(p, "rm"));
			if (node == null) {
				error = "Not in your folders: " + str(p, "rm");
			} else {
				remove(u.tree, node);
				u.treeRev++;
			}
		}
		for (String op : new String[] { "typeadd", "typerepl", "typerm" }) {
			if (error != null || !p.containsKey(op)) {
				continue;
			}
			String[] v = str(p, op).split("\r", -1);
			if (v[0].equals("feed") && op.equals("typeadd")) {
				error = addWebFeed(u, v.length > 1 ? v[1].trim() : "");
			} else if (v[0].equals("feed") && op.equals("typerm")) {
				Folder gone = null;
				for (Folder f : allFeeds(u)) {
					if ("feed".equals(f.key) && v.length > 1 && v[1].equals(f.link)) {
						gone = f;
					}
				}
				if (gone == null) {
					error = "Feed not found: " + (v.length > 1 ? v[1] : "");
				} else {
					remove(u.tree, gone);
					u.treeRev++;
				}
			} else if (v[0].equals("stock")) {
				error = setStocks(u, str(p, "remain"), op.equals("typerm") ? "" : v[v.length - 1]);
			} else {
				error = "Unknown type " + v[0];
			}
		}
		return error;
	}

	private List<Folder> allFeeds(User u) {
		List<Folder> feeds = new ArrayList<Folder>();
		for (Folder f : u.tree) {
			collectFeeds(f, feeds);
		}
		return feeds;
	}

	/** Subscribes a catalog folder or feed, with the folders above it. */
	private String addCatalog(User u, String id) {
		Folder node = catalogIndex.get(id);
		if (node == null) {
			return "No folder or feed " + id;
		}
		if (find(u.tree, id) != null) {
			return null;
		}
		List<String> chain = new ArrayList<String>();
		for (String a = catalogParent.get(id); a != null; a = catalogParent.get(a)) {
			chain.add(0, a);
		}
		List<Folder> level = u.tree;
		for (String a : chain) {
			Folder mine = null;
			for (Folder f : level) {
				if (a.equals(f.id)) {
					mine = f;
				}
			}
			if (mine == null) {
				mine = catalogIndex.get(a).copy(false);
				level.add(mine);
			}
			level = mine.children;
		}
		level.add(node.copy(true));
		u.treeRev++;
		return null;
	}

	/** Adds an outside feed by URL to the user's My Feeds folder (a catalog feed's link subscribes that feed). */
	private String addWebFeed(User u, String url) {
		URI uri;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			uri = null;
		}
		if (uri == null || uri.getHost() == null || uri.getHost().length() == 0
				|| !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
			return "Invalid feed address: " + url;
		}
		for (Folder f : catalogIndex.values()) {
			if (!f.folder && url.equals(f.link)) {
				return addCatalog(u, f.id);
			}
		}
		Folder web = webFeeds.get(url);
		if (web == null) {
			web = webFeeds.get(url.endsWith("/") ? url.substring(0, url.length() - 1) : url + "/");
		}
		if (web == null) {
			return "No feed could be read at " + url;
		}
		for (Folder f : allFeeds(u)) {
			if (web.link.equals(f.link)) {
				return "This feed is already in My Feeds";
			}
		}
		Folder myFeeds = findFlag(u.tree, "feed");
		if (myFeeds == null) {
			myFeeds = findFlag(catalog, "feed").copy(false);
			u.tree.add(myFeeds);
		}
		Folder feed = web.copy(false);
		feed.id = "F" + (u.feedSeq++);
		myFeeds.children.add(feed);
		u.treeRev++;
		return null;
	}

	private String setStocks(User u, String remain, String symbols) {
		Folder feed = null;
		for (String id : remain.split(",")) {
			Folder f = find(u.tree, id.trim());
			if (f != null && f.symbols != null) {
				feed = f;
			}
		}
		if (feed == null) {
			for (Folder f : allFeeds(u)) {
				if (f.symbols != null && feed == null) {
					feed = f;
				}
			}
		}
		if (feed == null) {
			return "No stocks folder";
		}
		List<String> clean = new ArrayList<String>();
		for (String s : symbols.toUpperCase(Locale.US).split(",")) {
			if (s.trim().length() > 0 && !clean.contains(s.trim())) {
				clean.add(s.trim());
			}
		}
		feed.symbols = String.join(",", clean);
		feed.link = feed.symbols;
		u.treeRev++;
		return null;
	}

	/**
	 * Quotes are the fixed numbers loaded from data/, stamped with the current time, so they never
	 * move between updates. A live quote service reports changing prices.
	 */
	private List<Story> quotes(String symbols) {
		List<Story> list = new ArrayList<Story>();
		long now = System.currentTimeMillis() / 1000L;
		for (String sym : symbols.split(",")) {
			if (sym.length() == 0) {
				continue;
			}
			Story s = new Story();
			s.id = String.valueOf(700000 + Math.abs(sym.hashCode() % 99999));
			s.t = now;
			Map<String, String> q = stocks.get(sym);
			if (q == null) {
				s.title = "Unknown (" + sym + ") 0.00 N/A";
				s.text = "Last: <b>N/A</b><br/>Change: <b>N/A</b>";
			} else {
				double last = Double.parseDouble(q.get("last"));
				double open = Double.parseDouble(q.get("open"));
				String change = String.format(Locale.US, "%+.2f", last - open);
				String percent = String.format(Locale.US, "%+.2f%%", (last - open) * 100.0 / open);
				s.title = q.get("company") + " (" + sym + ") " + q.get("last") + " " + change;
				s.text = "Last: <b>" + q.get("last") + "</b><br/>Open: <b>" + q.get("open") + "</b><br/>Change: <b>" + change
						+ "</b><br/>Percent: <b>" + percent + "</b><br/>High: <b>" + q.get("high") + "</b><br/>Low: <b>" + q.get("low")
						+ "</b><br/>52-week range: <b>" + q.get("range") + "</b><br/>Volume: <b>" + q.get("volume")
						+ "</b><br/>Avg. Volume: <b>" + q.get("avgvolume") + "</b><br/>Dividend Per Share <b>" + q.get("dividend") + "</b>";
			}
			list.add(s);
		}
		return list;
	}

	// ------------------------------------------------------------------ search, catalog, content

	private String search(Map<String, String> p) {
		String key = str(p, "key").toLowerCase(Locale.ROOT).trim();
		int max = 200;
		try {
			max = Integer.parseInt(str(p, "maxitems"));
		} catch (NumberFormatException e) {
			max = 200;
		}
		List<Story> found = new ArrayList<Story>();
		for (Folder f : catalogIndex.values()) {
			if (f.folder || f.symbols != null) {
				continue;
			}
			for (Story s : stories.get(f.src)) {
				if (key.length() > 0 && !s.sports && (s.title.toLowerCase(Locale.ROOT).contains(key)
						|| (s.text != null && s.text.toLowerCase(Locale.ROOT).contains(key)))) {
					found.add(s);
				}
			}
		}
		Collections.sort(found, new java.util.Comparator<Story>() {
			public int compare(Story a, Story b) {
				return Long.compare(b.t, a.t);
			}
		});
		StringBuilder sb = new StringBuilder("<freenews><channel id=\"F100\" token=\"S").append(found.size()).append("\">");
		int pos = 1;
		for (Story s : limit(found, max)) {
			writeItem(sb, s, "SR", pos++);
		}
		return sb.append("</channel></freenews>").toString();
	}

	private String catalog(Map<String, String> p) {
		User u = user(p);
		List<Folder> tops = catalog;
		if ("1".equals(p.get("alert"))) {
			tops = new ArrayList<Folder>();
			for (Folder f : catalogIndex.values()) {
				if (f.folder && "1".equals(f.behavior.get("alert"))) {
					tops.add(f);
				}
			}
		} else if (p.containsKey("root")) {
			tops = new ArrayList<Folder>();
			for (Folder f : catalogIndex.values()) {
				if (f.folder && f.title.equals(str(p, "root"))) {
					tops = f.children;
				}
			}
		}
		StringBuilder sb = new StringBuilder("<catalog>");
		for (Folder f : tops) {
			writeCatalog(sb, f, u);
		}
		return sb.append("</catalog>").toString();
	}

	private void writeCatalog(StringBuilder sb, Folder f, User u) {
		boolean mine = u != null && find(u.tree, f.id) != null;
		if (!f.folder) {
			sb.append("<feed id=\"").append(esc(f.id)).append("\" s=\"").append(mine ? "1" : "0").append("\"><title>").append(esc(f.title))
					.append("</title><link>").append(esc(f.link)).append("</link></feed>");
			return;
		}
		sb.append("<bookmark id=\"").append(esc(f.id)).append("\" s=\"").append(mine ? "1" : "0").append("\" cfg=\"")
				.append(f.cfg != null ? f.cfg : "1").append("\"><title>").append(esc(f.title)).append("</title>");
		if (f.behavior.size() > 0) {
			sb.append("<behavior");
			for (Map.Entry<String, String> b : f.behavior.entrySet()) {
				sb.append(' ').append(b.getKey()).append("=\"").append(esc(b.getValue())).append('"');
			}
			sb.append("/>");
		}
		List<Folder> children = new ArrayList<Folder>(f.children);
		Folder own = u != null ? find(u.tree, f.id) : null;
		if (own != null && "1".equals(f.behavior.get("feed"))) {
			children.addAll(own.children);
		}
		for (Folder c : children) {
			writeCatalog(sb, c, u);
		}
		sb.append("</bookmark>");
	}

	private String content(Map<String, String> p) {
		String url = str(p, "url");
		Story story = null;
		for (Story s : storyIndex.values()) {
			if (url.equals(s.link) || url.equals(base + "/full/" + s.id) || url.equals(base + "/sports/" + s.id)) {
				story = s;
			}
		}
		if (story == null) {
			return "FULL_STORY_ERROR: no story at " + url;
		}
		if (story.sports) {
			return story.detail != null ? story.detail : story.text;
		}
		User u = users.get(str(p, "user"));
		if (story.paid && (u == null || u.authToken == null || !authTokens.containsKey(u.authToken))) {
			return "FULL_STORY_ERROR: subscribers only";
		}
		String html = storyHtml(story);
		if ("none".equals(p.get("im"))) {
			html = html.replaceAll("<img[^>]*>", "");
		}
		return html;
	}

	private static String storyHtml(Story s) {
		if (s.full != null) {
			return s.full;
		}
		return "<html><body><h1>" + esc(s.title) + "</h1>" + (s.text != null ? s.text : "") + "</body></html>";
	}

	// ------------------------------------------------------------------ push, share, ads, video, upgrade

	private String pushreg(Map<String, String> p) {
		String pin = str(p, "pin");
		if (pin.length() == 0) {
			return "<response><error>No registration id</error></response>";
		}
		if ("delete".equals(p.get("action"))) {
			pushRegistrations.remove(pin);
			return "<response><message>Unregistered " + esc(pin) + "</message></response>";
		}
		pushRegistrations.put(pin, str(p, "user"));
		return "<response><message>Registered " + esc(pin) + " for " + esc(str(p, "user")) + "</message></response>";
	}

	private String[] account(String service, String user, String pw) {
		for (String[] a : accounts) {
			if (a[0].equals(service) && a[1].equals(user) && (pw == null || a[2].equals(pw))) {
				return a;
			}
		}
		return null;
	}

	private String share(String service, Map<String, String> p) {
		String user = str(p, "duser");
		boolean test = "1".equals(p.get("test"));
		boolean needPw = test || service.equals("delicious");
		if (account(service, user, needPw ? str(p, "dpw") : null) == null) {
			return "<response><error>" + (needPw ? "Invalid " + service + " name or password" : "Unknown " + service + " account " + esc(user))
					+ "</error></response>";
		}
		if (test) {
			return "<response><message>Verified " + esc(user) + "</message></response>";
		}
		// The message is only kept in shared, for getSharedMessages, and nothing is sent to
		// Twitter. The real service would publish the post, even though this reply says it was
		// posted.
		if (service.equals("twitter")) {
			shared.add(new String[] { service, user, str(p, "message"), str(p, "url") });
			return "<response><message>Posted to Twitter as " + esc(user) + "</message></response>";
		}
		shared.add(new String[] { service, user, str(p, "title"), str(p, "url"), str(p, "tag"), str(p, "notes") });
		return "<response><message>Saved to Delicious</message></response>";
	}

	private String facebook(Map<String, String> p) {
		if ("1".equals(p.get("perms")) || "1".equals(p.get("key"))) {
			return "<response><facebookauth url=\"" + base + "/mpp/facebook/login?" + ("1".equals(p.get("perms")) ? "perms=1" : "key=1")
					+ "\"/></response>";
		}
		String sess = str(p, "sess");
		for (String[] a : accounts) {
			if (a[0].equals("facebook") && a[2].equals(sess)) {
				shared.add(new String[] { "facebook", a[1], str(p, "msg"), str(p, "url"), str(p, "title") });
				return "<response><message>Posted to Facebook as " + esc(a[1]) + "</message></response>";
			}
		}
		return "<response><error>Facebook session not valid</error></response>";
	}

	private String ads(Map<String, String> p) {
		if ("1".equals(p.get("noad"))) {
			adReports.add(new String[] { str(p, "report"), str(p, "type") });
			return "<ads/>";
		}
		List<Map<String, String>> fit = new ArrayList<Map<String, String>>();
		for (Map<String, String> ad : ads) {
			if (ad.get("tab").length() > 0 && ad.get("tab").equals(str(p, "tab"))) {
				fit.add(ad);
			}
		}
		if (fit.isEmpty()) {
			for (Map<String, String> ad : ads) {
				if (ad.get("tab").length() == 0) {
					fit.add(ad);
				}
			}
		}
		if (fit.isEmpty()) {
			return "<ads><error>No ad</error></ads>";
		}
		Map<String, String> ad = fit.get(adRequests++ % fit.size());
		String report = ad.get("id") + ";" + str(p, "user") + ";" + str(p, "tab");
		return "<ads ttl=\"300\"><ad><img src=\"" + base + "/img/" + esc(ad.get("img")) + "\"/><link>" + esc(ad.get("link")) + "</link><text>"
				+ esc(ad.get("text")) + "</text><alttext>" + esc(ad.get("alttext")) + "</alttext><audit>" + base + "/mpp/adserver/audit?ad="
				+ esc(ad.get("id")) + "</audit><report>" + esc(report) + "</report></ad></ads>";
	}

	private Reply audit(Map<String, String> p) {
		adReports.add(new String[] { str(p, "ad"), "audit" });
		return new Reply("OK", "text/plain", false);
	}

	private String video(Map<String, String> p) {
		String id = str(p, "id");
		if (id.length() > 0 && !id.contains("/") && new File(new File(dataDir, "media"), id + ".mp4").isFile()) {
			return "<response><media location=\"" + base + "/media/" + esc(id) + ".mp4\"/></response>";
		}
		return "<response><error>Video not found: " + esc(id) + "</error></response>";
	}

	private String upgradeXml() {
		LinkedHashMap<String, StringBuilder> dists = new LinkedHashMap<String, StringBuilder>();
		for (Map<String, String> up : upgrades) {
			StringBuilder sb = dists.get(up.get("dist"));
			if (sb == null) {
				sb = new StringBuilder();
				dists.put(up.get("dist"), sb);
			}
			sb.append("<upgradeItem");
			for (String a : new String[] { "lang", "tabletOnly", "minVersion", "toVersion", "accounts", "level" }) {
				if (up.containsKey(a)) {
					sb.append(' ').append(a).append("=\"").append(esc(up.get(a))).append('"');
				}
			}
			sb.append(" upgradeLink=\"").append(esc(up.get("link"))).append("\" upgradeApk=\"").append(esc(up.get("apk"))).append("\">");
			sb.append(esc(up.get("message"))).append("</upgradeItem>");
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><upgradeList><platform name=\"android\">");
		for (Map.Entry<String, StringBuilder> d : dists.entrySet()) {
			sb.append("<dist name=\"").append(esc(d.getKey())).append("\">").append(d.getValue()).append("</dist>");
		}
		return sb.append("</platform></upgradeList>").toString();
	}

	// ------------------------------------------------------------------ for tests

	/** Every request seen: {path, decoded parameters joined as k=v&amp;k=v}. */
	public synchronized List<String[]> getRequests() {
		return new ArrayList<String[]>(requests);
	}

	/** The parameters of each request to a servlet, e.g. "update", "create", "ads", "video". */
	public synchronized List<Map<String, String>> getRequests(String servlet) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i)[0].endsWith("/" + servlet)) {
				list.add(requestParams.get(i));
			}
		}
		return list;
	}

	/** Current push registrations: {pin, user}. */
	public synchronized List<String[]> getPushRegistrations() {
		List<String[]> list = new ArrayList<String[]>();
		for (Map.Entry<String, String> e : pushRegistrations.entrySet()) {
			list.add(new String[] { e.getKey(), e.getValue() });
		}
		return list;
	}

	/** What was shared: {service, account, message or title, url, ...}. */
	public synchronized List<String[]> getSharedMessages() {
		return new ArrayList<String[]>(shared);
	}

	/** Ad reports: {report, "view,..." or "click,..."}, and audits as {ad id, "audit"}. */
	public synchronized List<String[]> getAdReports() {
		return new ArrayList<String[]>(adReports);
	}

	/** Adds a story at the top of a catalog feed (its token changes); answers the story id. */
	public synchronized String addStory(String feedId, String title, String text) {
		Story s = new Story();
		s.id = String.valueOf(storySeq++);
		s.title = title;
		s.text = text;
		s.t = System.currentTimeMillis() / 1000L;
		s.link = base + "/story/" + s.id;
		s.full = "<html><body><h1>" + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>";
		s.encs.add(new String[] { "fs", base + "/full/" + s.id, "" });
		stories.get(feedId).add(0, s);
		revisions.put(feedId, revisions.get(feedId) + 1);
		storyIndex.put(s.id, s);
		return s.id;
	}

	/** The user's tree as paths of ids, depth first, e.g. "G1", "G1/F1", "G13/G14/F14". */
	public synchronized List<String> getUserTree(String user) {
		List<String> paths = new ArrayList<String>();
		User u = users.get(user);
		if (u != null) {
			addPaths(u.tree, "", paths);
		}
		return paths;
	}

	private static void addPaths(List<Folder> list, String prefix, List<String> out) {
		for (Folder f : list) {
			out.add(prefix + f.id);
			addPaths(f.children, prefix + f.id + "/", out);
		}
	}

	/** How many channels one update? answer carries before it lists the rest in remain (default 12). */
	public synchronized void setChannelsPerReply(int n) {
		channelsPerReply = n;
	}
}
