package com.qualeto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * STAND-IN for the app's web server, which can't be had here. A small HTTP server on 127.0.0.1
 * whose state is seeded from stubs/seed.json and kept in memory: every answer is computed from
 * that state, and logins, likes, follows, comments and paging really change and move it. Pictures
 * are one placeholder PNG. The social sign-in services it offers are plain stand-ins too.
 */
public class StubServer {
	private static final int PAGE_SIZE = 20;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	static class User {
		String id, name, email, password, screenName, imageId, weiboName, weiboUrl;
		Set<String> follows = new LinkedHashSet<String>();
		Set<String> social = new LinkedHashSet<String>();
	}

	static class Item {
		String id, title, content;
		List<String> bigImageIds = new ArrayList<String>();
		int weiboComments;
	}

	/** A like or a comment; a like has no comment text. */
	static class Action {
		String id, user, item, content, replyTo;
		long time;
		Set<String> likedBy = new LinkedHashSet<String>();

		boolean isComment() {
			return content != null;
		}
	}

	/** A session: a device, and the user signed in on it (null before login). */
	static class Session {
		String device, user;
	}

	private final HttpServer server;
	private final String base;
	private final byte[] placeholder;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private final List<Action> actions = new CopyOnWriteArrayList<Action>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> ssoTokens = new HashMap<String, String>();
	private final Map<String, Integer> views = new HashMap<String, Integer>();
	private final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<Map<String, String>>();
	private long clock = 10000;
	private int nextId = 1;

	public StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		placeholder = FileUtils.readFileToByteArray(new File(stubsDir(), "placeholder.png"));
		seed(MAPPER.readTree(new File(stubsDir(), "seed.json")));
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	private static File stubsDir() {
		File dir = new File("stubs");
		return dir.isDirectory() ? dir : new File("../stubs");
	}

	public String getBaseUrl() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	public List<Map<String, String>> getCrashReports() {
		return crashReports;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Stub server at " + new StubServer().getBaseUrl());
	}

	private void seed(JsonNode seed) {
		for (JsonNode u : seed.get("users")) {
			User user = new User();
			user.id = u.get("id").asText();
			user.name = u.get("name").asText();
			user.email = u.get("email").asText();
			user.password = u.get("password").asText();
			user.screenName = u.get("screenName").asText();
			user.imageId = text(u, "imageId");
			user.weiboName = text(u, "weiboName");
			user.weiboUrl = u.has("weiboUrl") ? u.get("weiboUrl").asText().replace("{base}", base) : null;
			for (JsonNode f : u.get("follows")) {
				user.follows.add(f.asText());
			}
			if (u.has("social")) {
				for (JsonNode s : u.get("social")) {
					user.social.add(s.asText());
				}
			}
			users.put(user.name, user);
		}
		for (JsonNode i : seed.get("items")) {
			Item item = new Item();
			item.id = i.get("id").asText();
			item.title = i.get("title").asText();
			item.content = i.get("content").asText().replace("{base}", base);
			for (JsonNode b : i.get("bigImageIds")) {
				item.bigImageIds.add(b.asText());
			}
			item.weiboComments = seed.get("weiboComments").path(item.id).asInt(0);
			items.put(item.id, item);
		}
		for (JsonNode l : seed.get("likes")) {
			String[] parts = l.asText().split(" ");
			Action like = new Action();
			like.user = parts[0];
			like.item = parts[1];
			like.time = Long.parseLong(parts[2]);
			actions.add(like);
		}
		for (JsonNode c : seed.get("comments")) {
			Action comment = new Action();
			comment.id = c.get("id").asText();
			comment.user = c.get("user").asText();
			comment.item = c.get("item").asText();
			comment.content = c.get("content").asText();
			comment.time = c.get("time").asLong();
			comment.replyTo = text(c, "replyTo");
			for (JsonNode by : c.get("likedBy")) {
				comment.likedBy.add(by.asText());
			}
			actions.add(comment);
		}
		for (java.util.Iterator<Map.Entry<String, JsonNode>> it = seed.get("ssoTokens").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			ssoTokens.put(e.getKey(), e.getValue().asText());
		}
	}

	private static String text(JsonNode node, String field) {
		return node.has(field) ? node.get(field).asText() : null;
	}

	/** Thrown to answer with a status and a message. */
	static class Refused extends RuntimeException {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			params.putAll(parse(IOUtils.toString(exchange.getRequestBody(), "UTF-8")));
		}
		int status = 200;
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			if (path.startsWith("image/") || path.startsWith("profile_images/")) {
				body = placeholder;
				type = "image/png";
			} else if (path.equals("social/signin")) {
				body = signInPage(one(params, "app")).getBytes("UTF-8");
				type = "text/html; charset=utf-8";
			} else {
				body = MAPPER.writeValueAsBytes(answer(path, params, exchange));
			}
		} catch (Refused e) {
			status = e.status;
			body = MAPPER.writeValueAsBytes(Collections.singletonMap("error", e.getMessage()));
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, List<String>> parse(String query) throws IOException {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
				if (!params.containsKey(key)) {
					params.put(key, new ArrayList<String>());
				}
				params.get(key).add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String one(Map<String, List<String>> params, String key) {
		return params.containsKey(key) ? params.get(key).get(0) : null;
	}

	private Session session(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Session session = cookie == null ? null : sessions.get(cookie.replaceAll(".*qs=([^;]*).*", "$1"));
		if (session == null) {
			throw new Refused(401, "No session");
		}
		return session;
	}

	private User loginUser(HttpExchange exchange) {
		Session session = session(exchange);
		if (session.user == null) {
			throw new Refused(403, "Login required");
		}
		return users.get(session.user);
	}

	private String newSession(String device, String user) {
		String token = UUID.randomUUID().toString();
		Session session = new Session();
		session.device = device;
		session.user = user;
		sessions.put(token, session);
		return token;
	}

	private Map<String, Object> signIn(HttpExchange exchange, User user) {
		String device = session(exchange).device;
		exchange.getResponseHeaders().add("Set-Cookie", "qs=" + newSession(device, user.name) + "; Path=/");
		return map("loginUser", user(user), "email", user.email);
	}

	private Object answer(String path, Map<String, List<String>> p, HttpExchange ex) {
		String viewer;
		if (path.equals("first")) {
			return map("cookie", "qs=" + newSession(one(p, "device"), null));
		} else if (path.equals("android/crash-report")) {
			Map<String, String> report = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> e : p.entrySet()) {
				report.put(e.getKey(), e.getValue().get(0));
			}
			crashReports.add(report);
			return map("ok", true);
		}
		viewer = session(ex).user;
		if (path.equals("batch/item/contents/v3")) {
			Map<String, Object> contents = new LinkedHashMap<String, Object>();
			for (String id : p.get("itemId[]")) {
				Item item = item(id);
				contents.put(id, map("itemContent", item.content, "bigImageIds", item.bigImageIds));
			}
			return contents;
		} else if (path.equals("update/get")) {
			Set<String> who = "following".equals(one(p, "gn")) ? users.get(viewer(ex)).follows : null;
			return updates(who, p, viewer);
		} else if (path.equals("user/update/get")) {
			String s = one(p, "s");
			User user = s == null ? users.get(viewer(ex)) : byScreenName(s);
			return updates(Collections.singleton(user.name), p, viewer);
		} else if (path.equals("user/login")) {
			for (User user : users.values()) {
				if (user.email.equalsIgnoreCase(one(p, "email"))) {
					if (user.password.equals(one(p, "password"))) {
						return signIn(ex, user);
					}
					return map("error", "Wrong password");
				}
			}
			return map("error", "No user has this email");
		} else if (path.equals("user/register")) {
			for (User user : users.values()) {
				if (user.email.equalsIgnoreCase(one(p, "email")) || user.screenName.equals(one(p, "screenName"))) {
					return map("error", "This email or screen name is taken");
				}
			}
			User user = new User();
			user.id = "u" + (100 + nextId++);
			user.email = one(p, "email");
			user.name = user.email.substring(0, user.email.indexOf('@')) + nextId;
			user.password = one(p, "password");
			user.screenName = one(p, "screenName");
			users.put(user.name, user);
			return signIn(ex, user);
		} else if (path.equals("user/detail")) {
			User user = users.get(viewer(ex));
			return map("loginUser", user(user), "email", user.email);
		} else if (path.equals("reg/authapp") || path.equals("tool/authapp")) {
			String app = one(p, "app");
			return map("authUrl", base + "social/signin?app=" + app, "ts", "QQ".equals(app) ? String.valueOf(clock) : null);
		} else if (path.equals("social/connect")) {
			for (User user : users.values()) {
				if (user.social.contains(one(p, "app") + ":" + one(p, "code"))) {
					return signIn(ex, user);
				}
			}
			return map("error", "This account is linked to no user");
		} else if (path.equals("social/link")) {
			loginUser(ex).social.add(one(p, "app") + ":" + one(p, "code"));
			return map("ok", true);
		} else if (path.equals("user/sso/signin")) {
			String account = ssoTokens.get(one(p, "accessToken"));
			for (User user : users.values()) {
				if (account != null && user.social.contains(account)) {
					return signIn(ex, user);
				}
			}
			return map("error", "The token is not valid");
		} else if (path.equals("reader/article/info/v3")) {
			Item item = item(one(p, "id"));
			return map("isLikedByLoginUser", likedBy(item.id, viewer), "likeCount", likes(item.id).size(),
					"commentCount", comments(item.id).size(), "weiboCommentCount", item.weiboComments);
		} else if (path.equals("reader/article/like") || path.equals("reader/article/unlike")) {
			User user = loginUser(ex);
			Item item = item(one(p, "id"));
			boolean liked = likedBy(item.id, user.name);
			if (path.endsWith("/like") && !liked) {
				Action like = new Action();
				like.user = user.name;
				like.item = item.id;
				like.time = ++clock;
				actions.add(like);
			} else if (path.endsWith("/unlike") && liked) {
				for (Action a : likes(item.id)) {
					if (a.user.equals(user.name)) {
						actions.remove(a);
					}
				}
			}
			return map("likeCount", likes(item.id).size());
		} else if (path.equals("reader/article/view")) {
			String id = item(one(p, "id")).id;
			views.put(id, views.containsKey(id) ? views.get(id) + 1 : 1);
			return map("views", views.get(id));
		} else if (path.equals("reader/liked/get")) {
			List<Action> liked = new ArrayList<Action>();
			for (Action a : sorted()) {
				if (!a.isComment() && a.user.equals(loginUser(ex).name)) {
					liked.add(a);
				}
			}
			int page = Integer.parseInt(one(p, "page")), num = Integer.parseInt(one(p, "num"));
			List<Object> infos = new ArrayList<Object>();
			for (Action a : liked.subList(Math.min(page * num, liked.size()), Math.min((page + 1) * num, liked.size()))) {
				infos.add(itemInfo(items.get(a.item), viewer));
			}
			return map("itemInfos", infos, "total", liked.size());
		} else if (path.startsWith("comment/get/")) {
			List<Action> comments = comments(item(path.substring("comment/get/".length())).id);
			if ("MOST_LIKED".equals(one(p, "ord"))) {
				Collections.sort(comments, new Comparator<Action>() {
					@Override
					public int compare(Action a, Action b) {
						return b.likedBy.size() - a.likedBy.size();
					}
				});
			}
			int page = Integer.parseInt(one(p, "page")), num = Integer.parseInt(one(p, "num"));
			List<Object> details = new ArrayList<Object>();
			for (Action c : comments.subList(Math.min(page * num, comments.size()), Math.min((page + 1) * num, comments.size()))) {
				details.add(commentDetail(c, viewer));
			}
			return map("comments", details, "total", comments.size());
		} else if (path.equals("comment/add")) {
			User user = loginUser(ex);
			Item item = item(one(p, "item"));
			Action comment = new Action();
			comment.id = "c" + (100 + nextId++);
			comment.user = user.name;
			comment.item = item.id;
			comment.content = one(p, "content");
			comment.time = ++clock;
			actions.add(comment);
			return map("comment", commentDetail(comment, user.name), "numUsersCommentIt", comments(item.id).size(),
					"numWeiboCommentIt", item.weiboComments);
		} else if (path.startsWith("comment/")) {
			User user = loginUser(ex);
			Action comment = comment(one(p, "id"));
			if (path.equals("comment/like")) {
				comment.likedBy.add(user.name);
			} else if (path.equals("comment/unlike")) {
				comment.likedBy.remove(user.name);
			} else if (path.equals("comment/delete") && comment.user.equals(user.name)) {
				actions.remove(comment);
			} else {
				throw new Refused(400, "Not allowed");
			}
			return map("likeCount", comment.likedBy.size());
		} else if (path.equals("user/detail/get")) {
			User user = byScreenName(one(p, "s"));
			return map("user", user(user), "following", viewer != null && users.get(viewer).follows.contains(user.name),
					"numLikeItems", likedItems(user.name), "numFollowings", user.follows.size(), "numFans", fans(user.name).size(),
					"weiboName", user.weiboName, "weiboProfileUrl", user.weiboUrl);
		} else if (path.equals("user/follow/add") || path.equals("user/follow/delete")) {
			User user = loginUser(ex);
			String other = byName(one(p, "u")).name;
			if (path.endsWith("add")) {
				user.follows.add(other);
			} else {
				user.follows.remove(other);
			}
			return map("numFans", fans(other).size());
		} else if (path.equals("user/relation/get")) {
			User user = one(p, "u") == null ? loginUser(ex) : byName(one(p, "u"));
			Set<String> names = "FANS".equals(one(p, "type")) ? fans(user.name) : user.follows;
			List<Object> infos = new ArrayList<Object>();
			for (String name : names) {
				infos.add(map("user", user(users.get(name))));
			}
			return map("userInfos", infos);
		} else if (path.equals("user/article/get")) {
			User user = byName(one(p, "u"));
			List<Action> liked = new ArrayList<Action>();
			for (Action a : sorted()) {
				if (!a.isComment() && a.user.equals(user.name) && (one(p, "m") == null || a.time < Long.parseLong(one(p, "m")))) {
					liked.add(a);
				}
			}
			List<Object> articles = new ArrayList<Object>();
			for (Action a : liked.subList(0, Math.min(PAGE_SIZE, liked.size()))) {
				articles.add(map("itemInfo", itemInfo(items.get(a.item), viewer)));
			}
			return map("articles", articles, "pageUser", user(user),
					"maxActionTimeInMs", liked.size() > PAGE_SIZE ? liked.get(PAGE_SIZE - 1).time : null);
		} else if (path.equals("user/screenname/update")) {
			User user = loginUser(ex);
			String screenName = one(p, "screenName");
			for (User other : users.values()) {
				if (other != user && other.screenName.equals(screenName)) {
					return map("error", "This screen name is taken");
				}
			}
			user.screenName = screenName;
			return map("user", user(user));
		}
		throw new Refused(404, "No such path: " + path);
	}

	private String viewer(HttpExchange exchange) {
		return loginUser(exchange).name;
	}

	private Item item(String id) {
		if (!items.containsKey(id)) {
			throw new Refused(404, "No item " + id);
		}
		return items.get(id);
	}

	private Action comment(String id) {
		for (Action a : actions) {
			if (id.equals(a.id)) {
				return a;
			}
		}
		throw new Refused(404, "No comment " + id);
	}

	private User byName(String name) {
		if (!users.containsKey(name)) {
			throw new Refused(404, "No user " + name);
		}
		return users.get(name);
	}

	private User byScreenName(String screenName) {
		for (User user : users.values()) {
			if (user.screenName.equals(screenName)) {
				return user;
			}
		}
		throw new Refused(404, "No user " + screenName);
	}

	/** Every action, newest first. */
	private List<Action> sorted() {
		List<Action> sorted = new ArrayList<Action>(actions);
		Collections.sort(sorted, new Comparator<Action>() {
			@Override
			public int compare(Action a, Action b) {
				return Long.compare(b.time, a.time);
			}
		});
		return sorted;
	}

	private List<Action> likes(String item) {
		List<Action> likes = new ArrayList<Action>();
		for (Action a : actions) {
			if (!a.isComment() && a.item.equals(item)) {
				likes.add(a);
			}
		}
		return likes;
	}

	private int likedItems(String user) {
		int n = 0;
		for (Action a : actions) {
			n += !a.isComment() && a.user.equals(user) ? 1 : 0;
		}
		return n;
	}

	private List<Action> comments(String item) {
		List<Action> comments = new ArrayList<Action>();
		for (Action a : sorted()) {
			if (a.isComment() && a.item.equals(item)) {
				comments.add(a);
			}
		}
		return comments;
	}

	private boolean likedBy(String item, String user) {
		for (Action a : likes(item)) {
			if (a.user.equals(user)) {
				return true;
			}
		}
		return false;
	}

	private Set<String> fans(String name) {
		Set<String> fans = new LinkedHashSet<String>();
		for (User user : users.values()) {
			if (user.follows.contains(name)) {
				fans.add(user.name);
			}
		}
		return fans;
	}

	/** A page of the actions of the given users (all when null), older than "m" when given. */
	private Map<String, Object> updates(Set<String> who, Map<String, List<String>> p, String viewer) {
		List<Action> found = new ArrayList<Action>();
		for (Action a : sorted()) {
			if ((who == null || who.contains(a.user)) && (one(p, "m") == null || a.time < Long.parseLong(one(p, "m")))) {
				found.add(a);
			}
		}
		List<Action> page = found.subList(0, Math.min(PAGE_SIZE, found.size()));
		List<Object> infos = new ArrayList<Object>();
		for (Action a : page) {
			Map<String, Object> article = map("itemInfo", itemInfo(items.get(a.item), viewer),
					"displayCommentDetail", a.isComment() ? commentDetail(a, viewer) : null,
					"repliedCommentDetail", a.replyTo != null && exists(a.replyTo) ? commentDetail(comment(a.replyTo), viewer) : null);
			infos.add(map("user", user(users.get(a.user)), "article", article));
		}
		return map("updateInfos", infos, "minActionTimeInMs", page.isEmpty() ? null : page.get(0).time,
				"maxActionTimeInMs", found.size() > PAGE_SIZE ? page.get(page.size() - 1).time : null);
	}

	private boolean exists(String commentId) {
		for (Action a : actions) {
			if (commentId.equals(a.id)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> user(User user) {
		return map("id", user.id, "name", user.name, "screenName", user.screenName, "imageId", user.imageId);
	}

	private Map<String, Object> itemInfo(Item item, String viewer) {
		return map("item", map("id", item.id, "title", item.title), "imageUrl", base + "image/item/" + item.id,
				"likeCount", likes(item.id).size(), "commentCount", comments(item.id).size(),
				"weiboCommentCount", item.weiboComments, "likedByLoginUser", likedBy(item.id, viewer));
	}

	private Map<String, Object> commentDetail(Action comment, String viewer) {
		Item item = items.get(comment.item);
		return map("comment", map("id", comment.id, "item", map("id", item.id, "title", item.title),
				"user", user(users.get(comment.user)), "content", comment.content),
				"likeCount", comment.likedBy.size(), "likedByLogin", comment.likedBy.contains(viewer));
	}

	/** The stand-in social service's sign-in page: one link per account it knows for the app. */
	private String signInPage(String app) {
		StringBuilder html = new StringBuilder("<html><body><h3>" + app + "</h3>");
		for (User user : users.values()) {
			for (String account : user.social) {
				if (account.startsWith(app + ":")) {
					String code = account.substring(app.length() + 1);
					html.append("<p><a href='").append(base).append("social/callback?app=").append(app).append("&code=")
							.append(code).append("'>").append(user.screenName).append("</a></p>");
				}
			}
		}
		return html.append("</body></html>").toString();
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
