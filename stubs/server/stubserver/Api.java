/*
 * Part of the stand-in for the app's server (see StubServer): the API calls (accounts, social
 * sign-in, stories, settings, profile picture, social networks, audio collection) and the upload
 * host's calls (tickets and chunks). Each answer is computed from the request and the kept state.
 * A story whose uploads are all complete gets its mix (Media.mix), handed out as its mix_url.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.JSON;

class Api {

	private final StubServer server;

	Api(StubServer server) {
		this.server = server;
	}

	/**
	 * Reads server.state on each call instead of keeping its own reference, so every handler works
	 * on the state object the server holds at that moment.
	 */
	private StubServer.State state() {
		return server.state;
	}

	static StubServer.Fail fail(String code, String type, String message) {
		return new StubServer.Fail(code, type, message);
	}

	/**
	 * Wraps a result as {meta: {code: "200"}, data}; a null data leaves the data field out, as
	 * forgotPassword and removeNetwork use it.
	 */
	static ObjectNode ok(JsonNode data) {
		ObjectNode result = JSON.createObjectNode();
		result.putObject("meta").put("code", "200");
		if (data != null)
			result.set("data", data);
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// routing

	JsonNode route(StubServer.Call call) throws StubServer.Fail, IOException {
		// Splits on '/' and drops empty pieces, so "/stories/native/" and "stories/native" give
		// the same route; for example "/stories/12/likes" gives p = [stories, 12, likes].
		String[] p = Arrays.stream(call.path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
		String m = call.method;
		String route = String.join("/", p);

		// Account calls come before the token check because they are how a caller gets a token; an
		// Account POST that matches none of them falls through to viewer and, without a token,
		// fails with 401.
		if (p.length >= 2 && p[0].equals("Account") && m.equals("POST")) {
			Map<String, String> form = call.form();
			if (p.length == 2 && p[1].equals("Authorize"))
				return signIn(form);
			if (p.length == 2 && p[1].equals("Register"))
				return authorize(register(form));
			if (p.length == 2 && p[1].equals("ForgotPassword"))
				return forgotPassword(form);
			if (p.length == 3 && p[1].equals("Authorize"))
				return socialSignIn(networkType(p[2]), form);
			if (p.length == 3 && p[1].equals("Register"))
				return socialRegister(networkType(p[2]), form);
		}
		// The audio collection is answered without a token, before viewer is called.
		if (route.equals("media/audio-collection/native") && m.equals("GET"))
			return audioCollection();

		// Every route below needs a valid token; viewer throws 401 before any of them is tried.
		String viewer = viewer(call);
		if (route.equals("stories/native") && m.equals("GET"))
			return listStories(viewer, viewer, call.query);
		if (route.equals("stories/native") && m.equals("POST"))
			return publish(viewer, call.json());
		if (route.equals("stories/native/remove") && m.equals("POST"))
			return remove(viewer, call.json());
		// Any three-segment GET under stories/native/ reads one story, so a non-numeric last
		// segment gives 400 from storyId rather than 404.
		if (p.length == 3 && route.startsWith("stories/native/") && m.equals("GET"))
			return ok(storyView(visibleStory(viewer, storyId(p[2])), viewer));
		// Views are counted by the story's uid in p[1], while likes below use the numeric id.
		if (p.length == 3 && p[0].equals("stories") && p[2].equals("trackview") && m.equals("POST"))
			return trackView(viewer, p[1]);
		if (p.length == 3 && p[0].equals("stories") && p[2].equals("likes") && (m.equals("POST") || m.equals("DELETE")))
			return like(viewer, storyId(p[1]), m.equals("POST"));
		// Another user's stories; users/me/stories/native is not matched here and ends in
		// UnknownMethod, and an unknown username gives 404 before listStories filters by
		// visibility.
		if (p.length == 4 && p[0].equals("users") && !p[1].equals("me") && p[2].equals("stories") && p[3].equals("native") && m.equals("GET")) {
			if (!state().users.containsKey(p[1]))
				throw fail("404", "UserNotFound", "No user " + p[1]);
			return listStories(viewer, p[1], call.query);
		}
		if (route.equals("users/me/settings") && m.equals("GET"))
			return ok(user(viewer).get("settings"));
		if (route.equals("users/me/settings") && m.equals("POST"))
			return updateSettings(viewer, call.json());
		if (route.equals("users/me/profile/picture") && m.equals("POST"))
			return setPicture(viewer, call.json());
		if (route.equals("users/me/profile/picture") && m.equals("DELETE"))
			return removePicture(viewer);
		if (route.equals("users/me/profile/social-networks") && m.equals("POST"))
			return addNetwork(viewer, call.json());
		if (p.length == 5 && route.startsWith("users/me/profile/social-networks/") && m.equals("DELETE"))
			return removeNetwork(viewer, p[4]);
		throw fail("404", "UnknownMethod", m + " " + call.path + " is not a method of this API");
	}

	JsonNode upload(StubServer.Call call) throws StubServer.Fail, IOException {
		// Only trailing slashes are cut, unlike route, so the path has to read "api/upload/..."
		// with no leading slash to match.
		String route = call.path.replaceAll("/+$", "");
		if (route.equals("api/upload/create") && call.method.equals("GET"))
			return createTicket(viewer(call), call.query);
		// Unlike create and rotate, open does not call viewer; a missing or unknown id gives 404
		// from ticket.
		if (route.equals("api/upload/open") && call.method.equals("POST"))
			return ticketView(ticket(call.json().path("id").asText(null)));
		if (route.equals("api/upload/rotate") && call.method.equals("POST"))
			return rotate(viewer(call), call.json(), call.query.get("angle"));
		throw fail("404", "UnknownMethod", call.method + " " + call.path + " is not a method of the upload host");
	}

	// ---------------------------------------------------------------------------------------------
	// accounts

	/** The user a valid, unexpired token (Bearer header or access_token query) was issued to. */
	String viewer(StubServer.Call call) throws StubServer.Fail {
		// An unknown token and an expired one get the same 401; expires is in milliseconds, and a
		// record without it reads as 0 and so counts as expired.
		String token = call.token();
		ObjectNode record = token == null ? null : state().tokens.get(token);
		if (record == null || record.path("expires").asLong() < System.currentTimeMillis())
			throw fail("401", "OAuthAccessTokenException", "The access token is missing, unknown or expired");
		return record.path("username").asText();
	}

	ObjectNode user(String username) {
		return state().users.get(username);
	}

	/** A user found by username or e-mail whose password matches. */
	ObjectNode login(Map<String, String> form) throws StubServer.Fail {
		// The username field is tried as a username first, then as an e-mail compared ignoring
		// case; a missing field is "", which register never accepts as a username.
		String name = form.getOrDefault("username", "");
		ObjectNode user = state().users.get(name);
		if (user == null)
			user = byEmail(name);
		// An unknown user and a wrong password give the same 403.
		if (user == null || !StubServer.checkPassword(user, form.get("password")))
			throw fail("403", "InvalidCredentials", "Wrong username or password");
		return user;
	}

	/**
	 * Linear scan returning the first match; register refuses an e-mail that this finds, so
	 * registered e-mails stay unique ignoring case.
	 */
	ObjectNode byEmail(String email) {
		for (ObjectNode u : state().users.values())
			if (u.path("email").asText().equalsIgnoreCase(email))
				return u;
		return null;
	}

	JsonNode signIn(Map<String, String> form) throws StubServer.Fail, IOException {
		return authorize(login(form));
	}

	ObjectNode register(Map<String, String> form) throws StubServer.Fail {
		// Missing fields become "", so each fails its own check below instead of throwing on null.
		String username = form.getOrDefault("username", ""), email = form.getOrDefault("email", ""), password = form.getOrDefault("password", "");
		// Checks run in order and the first failure is thrown: username format, e-mail, password,
		// then the 409 clashes; "a b" fails as InvalidUsername before the e-mail is looked at.
		if (!username.matches("[A-Za-z0-9_.-]{1,30}"))
			throw fail("400", "InvalidUsername", "A username is 1-30 letters, digits, '_', '.' or '-'");
		// Asks only for a single '@' with non-blank text on both sides; "x@y" passes.
		if (!email.matches("[^@\\s]+@[^@\\s]+"))
			throw fail("400", "InvalidEmail", "Not an e-mail address: " + email);
		if (password.isEmpty())
			throw fail("400", "InvalidPassword", "The password is empty");
		if (state().users.containsKey(username))
			throw fail("409", "UsernameTaken", "The username " + username + " is taken");
		if (byEmail(email) != null)
			throw fail("409", "EmailTaken", "An account with " + email + " exists");
		return server.newUser(username, email, password);
	}

	/** Issues a token to the user: {meta, data: {token, session (the same), user}}. */
	JsonNode authorize(ObjectNode user) throws IOException {
		// Each sign-in adds a new token; the user's earlier tokens are not removed here and stay
		// usable until they expire.
		String token = StubServer.randomHex(20);
		// TOKEN_SECONDS is turned into milliseconds to match the System.currentTimeMillis()
		// comparison in viewer.
		long expires = System.currentTimeMillis() + StubServer.TOKEN_SECONDS * 1000;
		state().tokens.put(token, JSON.createObjectNode().put("username", user.path("username").asText()).put("expires", expires));
		server.save();
		ObjectNode t = JSON.createObjectNode();
		// The refresh_token is random and is not put into state, so no call shown here accepts it.
		t.put("access_token", token).put("token_type", "bearer").put("expires_in", String.valueOf(StubServer.TOKEN_SECONDS))
			.put("refresh_token", StubServer.randomHex(20));
		ObjectNode data = JSON.createObjectNode();
		data.set("token", t);
		data.set("session", t);
		data.set("user", userView(user));
		return ok(data);
	}

	ObjectNode userView(ObjectNode user) {
		String username = user.path("username").asText();
		// Counts are computed on each call: stories as those the user owns, media as the user's
		// complete tickets; followers and the other counters are always 0.
		long stories = state().stories.values().stream().filter(s -> s.path("owner").asText().equals(username)).count();
		long media = state().tickets.values().stream().filter(t -> t.path("owner").asText().equals(username) && t.path("complete").asBoolean()).count();
		ObjectNode view = JSON.createObjectNode();
		view.put("username", username);
		view.set("profile_picture", user.get("profile_picture"));
		view.putObject("counts").put("stories", stories).put("followers", 0).put("following", 0).put("media", media)
			.put("new_notifications", 0).put("follow_requests", 0);
		view.putObject("relationship").put("incoming_status", "none").put("outgoing_status", "none");
		// A deep copy, so later changes to the returned view cannot reach the stored
		// social_networks list.
		view.set("social_networks", user.get("social_networks").deepCopy());
		return view;
	}

	JsonNode forgotPassword(Map<String, String> form) throws StubServer.Fail, IOException {
		String email = form.getOrDefault("email", "");
		ObjectNode user = byEmail(email);
		if (user == null)
			throw fail("404", "EmailNotFound", "No account with the e-mail " + email);
		// The code is stored on the user and written to <dataDir>/outbox/<email>.txt, which
		// Files.write overwrites for a repeated request; an unknown e-mail gives 404 before
		// anything is written.
		String code = StubServer.randomHex(6);
		user.put("reset_code", code);
		// the mail the server would send, kept in its outbox
		File outbox = new File(server.dataDir, "outbox");
		outbox.mkdirs();
		Files.write(new File(outbox, email + ".txt").toPath(),
			("To: " + email + "\nReset code for " + user.path("username").asText() + ": " + code + "\n").getBytes(StandardCharsets.UTF_8));
		server.save();
		return ok(null);
	}

	// ---------------------------------------------------------------------------------------------
	// social networks

	/** facebook... from the display name in the path (Facebook, VKontakte, Instagram, Tumblr, Twitter). */
	static String networkType(String name) throws StubServer.Fail {
		// Compares ignoring case and returns the entry as NETWORK_TYPES spells it, so two
		// spellings in the path give the same stored type.
		for (String type : StubServer.NETWORK_TYPES)
			if (type.equalsIgnoreCase(name))
				return type;
		throw fail("404", "UnknownNetwork", "No social network " + name);
	}

	static ObjectNode network(String type, JsonNode fields) throws StubServer.Fail {
		// Only the listed fields are copied, each as text, and absent or null ones are left out;
		// an empty or missing identifier is refused with 400.
		if (fields.path("identifier").asText("").isEmpty())
			throw fail("400", "InvalidRequest", "The identifier of the " + type + " account is missing");
		ObjectNode net = JSON.createObjectNode().put("type", type);
		for (String name : new String[] { "identifier", "screen_name", "full_name", "profile_image_url", "access_token", "oauth_token" })
			if (fields.hasNonNull(name))
				net.put(name, fields.get(name).asText());
		return net;
	}

	/**
	 * Scans every user for this exact type and identifier; link and socialRegister use it to keep
	 * one identity on at most one user.
	 */
	ObjectNode holder(String type, String identifier) {
		for (ObjectNode u : state().users.values())
			for (JsonNode n : u.get("social_networks"))
				if (n.path("type").asText().equals(type) && n.path("identifier").asText().equals(identifier))
					return u;
		return null;
	}

	/** Links the identity to the user (one per type), keeping the id of a link it replaces. */
	ObjectNode link(ObjectNode user, ObjectNode net) throws StubServer.Fail {
		String type = net.path("type").asText(), identifier = net.path("identifier").asText();
		ObjectNode other = holder(type, identifier);
		// The same identity already on this user is allowed and replaced below; on another user it
		// gives 409.
		if (other != null && other != user)
			throw fail("409", "AlreadyLinked", "This " + type + " account is linked to another user");
		ArrayNode list = (ArrayNode) user.get("social_networks");
		String id = null;
		// Removes the first entry of this type, since one is kept per type; when its identifier is
		// the same its id is reused, so relinking keeps the id, while a different account of that
		// type gets the next nextNetworkId.
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).path("type").asText().equals(type)) {
				if (list.get(i).path("identifier").asText().equals(identifier))
					id = list.get(i).path("id").asText();
				list.remove(i);
				break;
			}
		net.put("id", id != null ? id : String.valueOf(state().nextNetworkId++));
		list.add(net);
		ArrayNode unlinked = (ArrayNode) user.get("unlinked");
		// Walks backwards so removals do not shift entries still to be checked; every
		// type:identifier mark is dropped, so socialSignIn stops answering UNLINKED for this
		// identity.
		for (int i = unlinked.size() - 1; i >= 0; i--)
			if (unlinked.get(i).asText().equals(type + ":" + identifier))
				unlinked.remove(i);
		return net;
	}

	JsonNode socialSignIn(String type, Map<String, String> form) throws StubServer.Fail, IOException {
		ObjectNode net = network(type, JSON.valueToTree(form));
		// With a username in the form, the password sign-in picks the user and the identity is
		// linked to them, or refused with 409 when another user holds it.
		if (!form.getOrDefault("username", "").isEmpty()) {
			// an existing account signs in and takes the identity
			ObjectNode user = login(form);
			link(user, net);
			return authorize(user);
		}
		ObjectNode user = holder(type, net.path("identifier").asText());
		// With no holder, the error tells an identity some user unlinked (its type:identifier is
		// in an unlinked list) from one never linked, by the UNLINKED or NOT_LINKED code.
		if (user == null) {
			boolean wasLinked = false;
			for (ObjectNode u : state().users.values())
				for (JsonNode n : u.get("unlinked"))
					wasLinked |= n.asText().equals(type + ":" + net.path("identifier").asText());
			throw fail(wasLinked ? StubServer.UNLINKED : StubServer.NOT_LINKED, "NotLinked",
				wasLinked ? "This " + type + " account was unlinked from its user" : "No user is linked to this " + type + " account yet");
		}
		// Linking again to the holder refreshes the stored fields from the form while the link id
		// stays the same.
		link(user, net);
		return authorize(user);
	}

	JsonNode socialRegister(String type, Map<String, String> form) throws StubServer.Fail, IOException {
		ObjectNode net = network(type, JSON.valueToTree(form));
		// The identity is checked before register so a taken one fails without creating a user; if
		// register then fails on its own checks, nothing is linked.
		if (holder(type, net.path("identifier").asText()) != null)
			throw fail("409", "AlreadyLinked", "This " + type + " account is linked to another user");
		ObjectNode user = register(form);
		// No save here: authorize calls server.save() after this link is added.
		link(user, net);
		return authorize(user);
	}

	JsonNode addNetwork(String viewer, JsonNode body) throws StubServer.Fail, IOException {
		String type = body.path("type").asText("");
		// The type must match NETWORK_TYPES exactly here, unlike networkType, which ignores case.
		if (!Arrays.asList(StubServer.NETWORK_TYPES).contains(type))
			throw fail("400", "UnknownNetwork", "No social network type " + type);
		ObjectNode net = link(user(viewer), network(type, body));
		server.save();
		return ok(net);
	}

	/**
	 * The id is the link id given by link, not the network identifier; removing records
	 * type:identifier in unlinked, which socialSignIn reads and link clears.
	 */
	JsonNode removeNetwork(String viewer, String id) throws StubServer.Fail, IOException {
		ObjectNode user = user(viewer);
		ArrayNode list = (ArrayNode) user.get("social_networks");
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).path("id").asText().equals(id)) {
				JsonNode net = list.remove(i);
				((ArrayNode) user.get("unlinked")).add(net.path("type").asText() + ":" + net.path("identifier").asText());
				server.save();
				return ok(null);
			}
		throw fail("404", "NetworkNotFound", "No social network " + id + " on this account");
	}

	// ---------------------------------------------------------------------------------------------
	// settings and picture

	JsonNode updateSettings(String viewer, JsonNode body) throws StubServer.Fail, IOException {
		ObjectNode settings = (ObjectNode) user(viewer).get("settings");
		JsonNode follow = body.path("privacy").path("permission_to_follow_required");
		JsonNode mail = body.path("notifications").path("send_to_email");
		// A setting may be absent or null, leaving it as it is, or a boolean; any other value,
		// such as the string "true", rejects the whole request before anything changes.
		if (!follow.isMissingNode() && !follow.isNull() && !follow.isBoolean() || !mail.isMissingNode() && !mail.isNull() && !mail.isBoolean())
			throw fail("400", "InvalidRequest", "Settings are true or false");
		if (follow.isBoolean())
			((ObjectNode) settings.get("privacy")).put("permission_to_follow_required", follow.asBoolean());
		if (mail.isBoolean())
			((ObjectNode) settings.get("notifications")).put("send_to_email", mail.asBoolean());
		server.save();
		return ok(settings);
	}

	JsonNode setPicture(String viewer, JsonNode body) throws StubServer.Fail, IOException {
		// The ticket must be the viewer's (403), finished (409) and an Image (400), checked in
		// that order; the picture URL points at the ticket's derived .mini.jpg.
		ObjectNode ticket = ownTicket(viewer, body.path("id").asText(null));
		if (!ticket.path("complete").asBoolean())
			throw fail("409", "UploadNotFinished", "The upload " + ticket.path("id").asText() + " is not finished");
		if (!ticket.path("type").asText().equals("Image"))
			throw fail("400", "NotAnImage", "A profile picture is an Image upload");
		ObjectNode user = user(viewer);
		user.put("profile_picture", server.mediaUrl(ticket.path("id").asText() + ".mini.jpg"));
		server.save();
		return ok(JSON.createObjectNode().put("username", viewer).set("profile_picture", user.get("profile_picture")));
	}

	JsonNode removePicture(String viewer) throws IOException {
		ObjectNode user = user(viewer);
		// Stored as JSON null rather than removed, so userView still sends a profile_picture
		// field.
		user.putNull("profile_picture");
		server.save();
		return ok(JSON.createObjectNode().put("username", viewer).putNull("profile_picture"));
	}

	// ---------------------------------------------------------------------------------------------
	// audio collection

	/** One entity per sound file under media/00bg; author, genre and song from a .json beside it. */
	JsonNode audioCollection() throws IOException {
		ArrayNode list = JSON.createArrayNode();
		// listFiles gives null when media/00bg is missing, which leaves the list empty; sorting
		// makes the order the same on every call.
		File[] files = new File(server.mediaDir, "00bg").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				// A sidecar name.ext.json is not an entry of its own but the info of name.ext.
				if (!f.isFile() || f.getName().endsWith(".json"))
					continue;
				File infoFile = new File(f.getPath() + ".json");
				JsonNode info = infoFile.isFile() ? JSON.readTree(infoFile) : JSON.createObjectNode();
				// Drops only the last extension, e.g. "rain.mp3" gives "rain", the song when the
				// info names none; duration comes from the info, else from Media.seconds on the
				// file.
				String base = f.getName().replaceAll("\\.[^.]*$", "");
				ObjectNode entity = list.addObject();
				entity.put("id", "00bg/" + f.getName());
				entity.put("author", info.path("author").asText(""));
				entity.put("genre", info.path("genre").asText(""));
				entity.put("duration", info.has("duration") ? info.path("duration").asInt() : Media.seconds(f));
				entity.put("song", info.path("song").asText(base));
			}
		}
		return ok(list);
	}

	// ---------------------------------------------------------------------------------------------
	// stories

	static long storyId(String text) throws StubServer.Fail {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw fail("400", "InvalidRequest", "Not a story id: " + text);
		}
	}

	/** Owners see their stories; others see those not kept private (or selected for them). */
	static boolean visible(ObjectNode story, String viewer) {
		// The owner sees every story of theirs; for others the privacy value decides, and a
		// missing or unknown value counts as public.
		if (story.path("owner").asText().equals(viewer))
			return true;
		JsonNode privacy = story.path("privacy");
		switch (privacy.path("value").asText("")) {
		case "private":
		case "none":
		case "followers": // the stand-in keeps no followers
			return false;
		case "selectedfollowers":
			for (JsonNode f : privacy.path("followers"))
				if (f.asText().equals(viewer))
					return true;
			return false;
		default:
			return true;
		}
	}

	/**
	 * No such story gives 404, one the viewer may not see gives 403, in that order.
	 */
	ObjectNode visibleStory(String viewer, long id) throws StubServer.Fail {
		ObjectNode story = state().stories.get(id);
		if (story == null)
			throw fail("404", "StoryNotFound", "No story " + id);
		if (!visible(story, viewer))
			throw fail("403", "Forbidden", "The story " + id + " is not shared with " + viewer);
		return story;
	}

	/** A stored story as the app reads it: its user, counts and this viewer's data computed now. */
	ObjectNode storyView(ObjectNode story, String viewer) {
		// Works on a deep copy so the stored story keeps owner, likers, views and its tickets as
		// stored; publish gives each story it stores a user_data object, which the cast below
		// relies on.
		ObjectNode view = story.deepCopy();
		view.remove(Arrays.asList("owner", "likers", "views"));
		ObjectNode owner = user(story.path("owner").asText());
		view.putObject("user").put("username", owner.path("username").asText()).set("profile_picture", owner.get("profile_picture"));
		// likes counts the liker names, liked tells whether the viewer is among them, and comments
		// is always 0.
		int likes = story.path("likers").size();
		view.putObject("counts").put("likes", likes).put("views", story.path("views").asInt()).put("comments", 0);
		boolean liked = false;
		for (JsonNode l : story.path("likers"))
			liked |= l.asText().equals(viewer);
		((ObjectNode) view.get("user_data")).put("liked", liked);
		// Tickets are refreshed on the copy, so each answer shows current upload sizes: a slide
		// published while its image held 0 of 5000 bytes later shows 5000 of 5000.
		for (JsonNode slide : view.path("slides"))
			for (String kind : new String[] { "image", "audio", "video" })
				refreshTicket((ObjectNode) slide, kind);
		if (view.path("background_audio").isObject())
			refreshTicket((ObjectNode) view.get("background_audio"), "ticket");
		return view;
	}

	/** A ticket inside a story shows the sizes the server holds now; type and sizes always present. */
	void refreshTicket(ObjectNode parent, String field) {
		JsonNode sent = parent.get(field);
		if (sent == null || !sent.isObject())
			return;
		// Looks first for a server ticket, then for an audio-collection file under 00bg/, which
		// counts as fully stored; with neither, the sent sizes and type are kept, defaulting to 0
		// and "None".
		ObjectNode known = state().tickets.get(sent.path("id").asText());
		File collected = new File(server.mediaDir, sent.path("id").asText());
		if (known == null && sent.path("id").asText().startsWith("00bg/") && collected.isFile()) {
			// a track of the audio collection: held whole
			known = JSON.createObjectNode().put("stored_size", collected.length()).put("total_size", collected.length()).put("type", "Audio");
		}
		ObjectNode t = JSON.createObjectNode();
		t.put("id", sent.path("id").asText());
		t.put("stored_size", known != null ? known.path("stored_size").asLong() : sent.path("stored_size").asLong(0));
		t.put("total_size", known != null ? known.path("total_size").asLong() : sent.path("total_size").asLong(0));
		t.put("type", known != null ? known.path("type").asText() : sent.path("type").asText("None"));
		// The sent object is replaced by one holding only id, stored_size, total_size and type, so
		// any other field the client put there is dropped.
		parent.set(field, t);
	}

	JsonNode listStories(String viewer, String owner, Map<String, String> query) throws StubServer.Fail {
		int count;
		long since, max;
		try {
			// count defaults to 18 and is clamped to 1..100, so 0 gives 1 and 500 gives 100;
			// since_id and max_id default to the ends of long, so with neither every story of the
			// owner qualifies.
			count = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("count", "18"))));
			since = Long.parseLong(query.getOrDefault("since_id", String.valueOf(Long.MIN_VALUE)));
			max = Long.parseLong(query.getOrDefault("max_id", String.valueOf(Long.MAX_VALUE)));
		} catch (NumberFormatException e) {
			throw fail("400", "InvalidRequest", "count, since_id and max_id are numbers");
		}
		ArrayNode list = JSON.createArrayNode();
		// newest first: ids above since_id, up to and with max_id
		for (ObjectNode story : state().stories.descendingMap().values()) {
			long id = story.path("id").asLong();
			// The count check comes first, so the walk stops as soon as count stories are listed.
			if (list.size() >= count)
				break;
			if (story.path("owner").asText().equals(owner) && id > since && id <= max && visible(story, viewer))
				list.add(storyView(story, viewer));
		}
		return ok(list);
	}

	JsonNode publish(String viewer, JsonNode body) throws StubServer.Fail, IOException {
		if (!body.isArray())
			throw fail("400", "InvalidRequest", "The body is a list of stories");
		ArrayNode result = JSON.createArrayNode();
		long now = System.currentTimeMillis();
		for (JsonNode sent : body) {
			// An id above 0 updates that story, which must exist and be the viewer's; 0 or no id
			// creates one. Entries are stored one by one, so when a later entry fails, the earlier
			// ones are already in state though server.save() has not run.
			long id = sent.path("id").asLong(0);
			ObjectNode old = id > 0 ? state().stories.get(id) : null;
			if (id > 0 && old == null)
				throw fail("404", "StoryNotFound", "No story " + id);
			if (old != null && !old.path("owner").asText().equals(viewer))
				throw fail("403", "Forbidden", "The story " + id + " belongs to another user");
			if (!sent.path("slides").isArray())
				throw fail("400", "InvalidRequest", "A story has a list of slides");

			ObjectNode story = ((ObjectNode) sent).deepCopy();
			// Server-computed fields are dropped from what was sent; on update id, uid and created
			// come from the old story, so its page url stays the same.
			story.remove(Arrays.asList("user", "counts", "displayName"));
			long newId = old != null ? id : state().nextStoryId++;
			String uid = old != null ? old.path("uid").asText() : StubServer.randomHex(16);
			story.put("id", newId).put("uid", uid).put("title", sent.path("title").asText(""));
			story.put("created", old != null ? old.path("created").asLong() : now).put("modified", now).put("updated_time", now);
			story.put("url", server.baseUrl() + StubServer.PAGE_PATH + "/" + uid);
			if (!story.path("user_data").isObject())
				story.putObject("user_data");
			long index = 0;
			// Slides are renumbered 0, 1, 2... in the order sent; a slide keeps its id only if it
			// is positive and the old story had it, else it takes the next nextSlideId, so an id
			// cannot be borrowed from another story.
			for (JsonNode s : story.get("slides")) {
				ObjectNode slide = (ObjectNode) s;
				long slideId = slide.path("id").asLong(-1);
				if (slideId <= 0 || old == null || !hasSlide(old, slideId))
					slide.put("id", state().nextSlideId++);
				slide.put("index", index++);
				// A missing or non-text duration becomes "normal", which displayTime reads as 4
				// seconds.
				if (!slide.path("duration").isTextual())
					slide.put("duration", "normal");
				for (String kind : new String[] { "image", "audio", "video" })
					refreshTicket(slide, kind);
			}
			if (story.path("background_audio").isObject())
				refreshTicket((ObjectNode) story.get("background_audio"), "ticket");
			story.put("owner", viewer);
			// Likers and views carry over from the old story, so republishing does not reset them.
			story.set("likers", old != null ? old.get("likers") : JSON.createArrayNode());
			story.put("views", old != null ? old.path("views").asInt() : 0);
			// Runs before the story is stored; since mix clears mix_url first, an edited story has
			// no mix until all its uploads are complete.
			mix(story);
			state().stories.put(newId, story);
			result.add(storyView(story, viewer));
		}
		server.save();
		return ok(result);
	}

	static boolean hasSlide(ObjectNode story, long slideId) {
		for (JsonNode s : story.path("slides"))
			if (s.path("id").asLong() == slideId)
				return true;
		return false;
	}

	JsonNode remove(String viewer, JsonNode body) throws StubServer.Fail, IOException {
		if (!body.isArray())
			throw fail("400", "InvalidRequest", "The body is a list of stories");
		// Every entry is checked before any is removed, so one unknown or foreign id removes
		// nothing; a repeated id passes the check, but its second removal finds nothing and adds
		// no view.
		for (JsonNode sent : body) {
			ObjectNode story = state().stories.get(sent.path("id").asLong());
			if (story == null)
				throw fail("404", "StoryNotFound", "No story " + sent.path("id").asText());
			if (!story.path("owner").asText().equals(viewer))
				throw fail("403", "Forbidden", "The story " + sent.path("id").asText() + " belongs to another user");
		}
		ArrayNode removed = JSON.createArrayNode();
		for (JsonNode sent : body) {
			ObjectNode story = state().stories.remove(sent.path("id").asLong());
			if (story != null)
				removed.add(storyView(story, viewer));
		}
		server.save();
		return ok(removed);
	}

	JsonNode trackView(String viewer, String uid) throws StubServer.Fail, IOException {
		// Only the first visible story with this uid counts the view; one the viewer may not see
		// gives the same 404 as an unknown uid.
		for (ObjectNode story : state().stories.values())
			if (story.path("uid").asText().equals(uid) && visible(story, viewer)) {
				story.put("views", story.path("views").asInt() + 1);
				server.save();
				return ok(null);
			}
		throw fail("404", "StoryNotFound", "No story with uid " + uid);
	}

	JsonNode like(String viewer, long id, boolean like) throws StubServer.Fail, IOException {
		ObjectNode story = visibleStory(viewer, id);
		ArrayNode likers = (ArrayNode) story.get("likers");
		// Every earlier like of the viewer is removed before one is added, so a second POST leaves
		// a single like and a DELETE with no like still succeeds.
		for (int i = likers.size() - 1; i >= 0; i--)
			if (likers.get(i).asText().equals(viewer))
				likers.remove(i);
		if (like)
			likers.add(viewer);
		server.save();
		return ok(storyView(story, viewer));
	}

	/**
	 * Once each upload of the story is complete, renders its slides and soundtrack as
	 * <uid>.mix.mp4 under the media path and hands that URL out as mix_url; till then it has none.
	 */
	void mix(ObjectNode story) throws IOException {
		// The old mix_url goes first, and the method returns early, leaving none, as soon as a
		// slide refers to an upload that is not complete.
		story.remove("mix_url");
		List<File> slides = new ArrayList<>();
		List<Float> seconds = new ArrayList<>();
		for (JsonNode slide : story.path("slides")) {
			for (String kind : new String[] { "image", "audio", "video" })
				if (slide.path(kind).isObject() && uploaded(slide.get(kind)) == null)
					return;
			// A slide with a video contributes the video with 0 seconds, otherwise its image with
			// displayTime; a slide with neither adds nothing.
			boolean video = slide.path("video").isObject();
			if (video || slide.path("image").isObject()) {
				slides.add(uploaded(slide.get(video ? "video" : "image")));
				seconds.add(video ? 0 : displayTime(slide));
			}
		}
		JsonNode track = story.path("background_audio").path("ticket");
		File soundtrack = track.isObject() ? uploaded(track) : null;
		String name = story.path("uid").asText() + ".mix.mp4";
		// A mix needs at least one picture or video and a soundtrack that is either complete or
		// not asked for; mix_url is set only when Media.mix returns true.
		if (!slides.isEmpty() && (soundtrack != null || !track.isObject())
			&& Media.mix(Media.file(server.mediaDir, name), slides, seconds, soundtrack))
			story.put("mix_url", server.mediaUrl(name));
	}

	/** The file of a complete upload, or of a track of the audio collection; else null. */
	File uploaded(JsonNode ticket) {
		// A server ticket counts only when complete; an id that is no ticket counts only as an
		// existing audio-collection file under 00bg/.
		String id = ticket.path("id").asText();
		ObjectNode known = state().tickets.get(id);
		if (known != null)
			return known.path("complete").asBoolean() ? uploadFile(id) : null;
		File collected = new File(server.mediaDir, id);
		return id.startsWith("00bg/") && collected.isFile() ? collected : null;
	}

	/** A photo's seconds: its dur, else by its duration (slow 5, fast 3, else 4), as the app's Slide. */
	static float displayTime(JsonNode slide) {
		if (slide.path("dur").asDouble() > 0)
			return (float) slide.path("dur").asDouble();
		switch (slide.path("duration").asText()) {
		case "slow":
			return 5;
		case "fast":
			return 3;
		default:
			return 4;
		}
	}

	/** The page a story's url opens: its title, slide pictures and texts. */
	byte[] storyPage(String uid) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body>");
		// Locks on server, as uploadChunk does, while reading the stories.
		synchronized (server) {
			for (ObjectNode story : state().stories.values())
				if (story.path("uid").asText().equals(uid) && visible(story, "")) {
					html.append("<h1>").append(escape(story.path("title").asText())).append("</h1>");
					for (JsonNode slide : story.path("slides")) {
						JsonNode t = slide.path("image").isObject() ? slide.get("image") : slide.get("video");
						// Pictures need an id of at least eight characters, the same test
						// writeChunk makes before Media.derive creates the .large.jpg.
						if (t != null && t.isObject() && t.path("id").asText().length() >= 8)
							html.append("<img src=\"").append(server.mediaUrl(t.path("id").asText() + ".large.jpg")).append("\">");
						html.append("<p>").append(escape(slide.path("text").asText())).append("</p>");
					}
					return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
				}
		}
		return html.append("<p>No such story.</p></body></html>").toString().getBytes(StandardCharsets.UTF_8);
	}

	static String escape(String text) {
		// The ampersand is replaced first so the entities added after it are not escaped twice.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------------------------------------
	// upload host

	static final String[] MEDIA_TYPES = { "None", "Image", "Video", "PrivacyGroup", "Audio" };

	ObjectNode ticket(String id) throws StubServer.Fail {
		// A null id, as from a body without id, gives the same 404 as an unknown one.
		ObjectNode ticket = id == null ? null : state().tickets.get(id);
		if (ticket == null)
			throw fail("404", "TicketNotFound", "No upload ticket " + id);
		return ticket;
	}

	ObjectNode ownTicket(String viewer, String id) throws StubServer.Fail {
		ObjectNode ticket = ticket(id);
		if (!ticket.path("owner").asText().equals(viewer))
			throw fail("403", "Forbidden", "The upload " + id + " belongs to another user");
		return ticket;
	}

	static ObjectNode ticketView(ObjectNode ticket) {
		ObjectNode view = JSON.createObjectNode();
		view.put("id", ticket.path("id").asText()).put("stored_size", ticket.path("stored_size").asLong())
			.put("total_size", ticket.path("total_size").asLong()).put("type", ticket.path("type").asText());
		return view;
	}

	File uploadFile(String id) {
		return new File(server.uploadDir, id);
	}

	JsonNode createTicket(String viewer, Map<String, String> query) throws StubServer.Fail, IOException {
		// type must be one of MEDIA_TYPES exactly; the extension is 0 to 8 letters or digits and
		// is lowercased into the id, so extension JPG makes the id end in ".jpg".
		String type = query.getOrDefault("type", "None"), ext = query.getOrDefault("extension", "");
		if (!Arrays.asList(MEDIA_TYPES).contains(type))
			throw fail("400", "InvalidRequest", "No media type " + type);
		if (!ext.matches("[A-Za-z0-9]{0,8}"))
			throw fail("400", "InvalidRequest", "Not an extension: " + ext);
		long size;
		try {
			size = Long.parseLong(query.getOrDefault("size", "0"));
		} catch (NumberFormatException e) {
			throw fail("400", "InvalidRequest", "size is a number");
		}
		String id = StubServer.randomHex(16) + (ext.isEmpty() ? "" : "." + ext.toLowerCase());
		ObjectNode ticket = JSON.createObjectNode();
		// A negative size is stored as total_size 0; the ticket starts with nothing stored, not
		// complete, owned by the viewer.
		ticket.put("id", id).put("stored_size", 0L).put("total_size", Math.max(0, size)).put("type", type).put("owner", viewer).put("complete", false);
		state().tickets.put(id, ticket);
		server.save();
		return ticketView(ticket);
	}

	/** The app's chunk upload: the part named by the ticket id is written at start; {"status":0}. */
	byte[] uploadChunk(StubServer.Call call) throws IOException {
		String error;
		// Chunk writes hold the server lock; a bad number in start, length or total becomes an
		// error answer with status 1 instead of an exception.
		synchronized (server) {
			try {
				error = writeChunk(call);
			} catch (NumberFormatException e) {
				error = "start, length and total are numbers";
			}
		}
		ObjectNode answer = JSON.createObjectNode().put("status", error == null ? 0 : 1);
		if (error != null)
			answer.put("error", error);
		return JSON.writeValueAsBytes(answer);
	}

	private String writeChunk(StubServer.Call call) throws IOException {
		if (!call.method.equals("POST"))
			return "an upload is a POST";
		long start = Long.parseLong(call.query.getOrDefault("start", "0"));
		// length defaults to -1, so a chunk sent without it never matches the data's size and is
		// refused.
		long length = Long.parseLong(call.query.getOrDefault("length", "-1"));
		long total = Long.parseLong(call.query.getOrDefault("total", "0"));
		// firstPart gives the first form part as {name, bytes}, and the part's name is taken as
		// the ticket id.
		Object[] part = StubServer.firstPart(call.header("Content-Type"), call.body);
		if (part == null)
			return "no multipart/form-data part";
		ObjectNode ticket = state().tickets.get((String) part[0]);
		byte[] data = (byte[]) part[1];
		if (ticket == null)
			return "no upload ticket " + part[0];
		if (call.query.containsKey("type") && !call.query.get("type").equals(ticket.path("type").asText()))
			return "the ticket is of type " + ticket.path("type").asText();
		if (data.length != length)
			return "length " + length + " but " + data.length + " bytes came";
		long stored = ticket.path("stored_size").asLong();
		// Chunks may repeat stored bytes but not leave a gap: with 1000 bytes stored, start 1000
		// appends and start 1200 is refused.
		if (start < 0 || start > stored)
			return "start " + start + " is past the stored size " + stored;
		// A larger total raises total_size and a smaller one is ignored; a chunk reaching past
		// total_size is then refused.
		if (total > ticket.path("total_size").asLong())
			ticket.put("total_size", total);
		if (start + length > ticket.path("total_size").asLong())
			return "the chunk ends past the total size " + ticket.path("total_size").asLong();
		String id = ticket.path("id").asText();
		StubServer.writeAt(uploadFile(id), start, data);
		ticket.put("stored_size", start + length);
		// Complete exactly when this chunk ends at total_size, e.g. total 1000 with start 600 and
		// length 400; then media are derived for ids of eight or more characters and each story
		// without mix_url is mixed again.
		boolean complete = start + length == ticket.path("total_size").asLong();
		ticket.put("complete", complete);
		if (complete && id.length() >= 8)
			Media.derive(uploadFile(id), server.mediaDir, id, ticket.path("type").asText());
		// a story that waited for this upload gets its mix
		for (ObjectNode story : state().stories.values())
			if (complete && !story.has("mix_url"))
				mix(story);
		server.save();
		return null;
	}

	JsonNode rotate(String viewer, JsonNode body, String angle) throws StubServer.Fail, IOException {
		// Only the viewer's own finished Image turns; a non-numeric angle gives 400, and so does
		// an image Media.rotate cannot read.
		ObjectNode ticket = ownTicket(viewer, body.path("id").asText(null));
		if (!ticket.path("complete").asBoolean() || !ticket.path("type").asText().equals("Image"))
			throw fail("409", "NotRotatable", "Only a finished Image upload turns");
		byte[] turned;
		try {
			turned = Media.rotate(uploadFile(ticket.path("id").asText()), Integer.parseInt(angle));
		} catch (NumberFormatException e) {
			throw fail("400", "InvalidRequest", "angle is a number");
		}
		if (turned == null)
			throw fail("400", "NotAnImage", "The upload is no image the server reads");
		// The turned picture becomes a new, already complete ticket with its own id and derived
		// media; the original upload is left as it was and the caller gets the new id.
		String id = StubServer.randomHex(16) + ".jpg";
		Files.write(uploadFile(id).toPath(), turned);
		ObjectNode copy = JSON.createObjectNode();
		copy.put("id", id).put("stored_size", (long) turned.length).put("total_size", (long) turned.length).put("type", "Image")
			.put("owner", viewer).put("complete", true);
		state().tickets.put(id, copy);
		Media.derive(uploadFile(id), server.mediaDir, id, "Image");
		server.save();
		return ticketView(copy);
	}
}
