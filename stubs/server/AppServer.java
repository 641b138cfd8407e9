/*
 * Stand-in for the app's server (config/ApiEndpoints.baseUrl), which can't be had here: a small HTTP
 * server on this machine (the JDK's com.sun.net.httpserver) for runs and tests. It loads its starting
 * data from a JSON file (stubs/server/data.json) and keeps everything in memory:
 * - one store of collections (JSON arrays of objects with an "id"), keyed by their path: a POST to a
 *   collection adds (a new id), a GET returns the list or one item, a PUT updates, a DELETE removes;
 *   a POST to a one-segment path that no collection holds goes to the current voyage's collection
 *   of that name, and a voyage id of -1 is the current voyage (the first one not yet over);
 *   a voyage's own collections (voyages/<id>/<name>) come with it under their names;
 * - single resources (a JSON object at a path, such as global_config), returned and replaced whole;
 * - uploads: the file parts of a multipart POST are kept and served again at their item's "url"
 *   (the data's own files, "files/...", likewise); an item's "download" (or "..._url") path answers
 *   that url as text; a POST that carries a token records its account as the item's creator_id;
 * - the trip sync's save_user_favorites and save_user_itinerary, read as the app sends them
 *   (Base64, unencrypted since the split keys are empty): places get ids, the trip is kept with its
 *   guide; user_itineraries?guide_sku= lists the signed-in account's kept trips of that guide;
 * - the journal sync: a journal posted to (or put at) journals comes as {"journal": ...}; it is kept
 *   unwrapped, it and its new entries get ids, and it is answered; journals/shares/<id> is that journal;
 * - the chat's Firebase custom token (v1/travelers/firebase_token) for a signed-in account;
 * - sign-in: register, login, login mode and password reset for the accounts registered through it
 *   (or listed in the data), with a token per login. A call that carries a token (an Authorization
 *   header or an authentication_token parameter) is refused (401) unless the token is valid. A booking
 *   sign-in (a voyage's identifier and the last name of one of its "travelers") signs that traveller
 *   in, with a new account the first time (the traveller's user_id); a login and a signed-in account's
 *   voyage list answer the account's voyages: those that name it among their travellers or that it created;
 * The data's "shapes" say how a collection is answered: "list" wraps the list in an object under
 * that name, "item" wraps one item under that name, either with the collections named in "with" beside it;
 * without them the JSON is answered bare. A stored or changed item gets its "updated_at".
 * They also say how a voyage's own collection shows in the voyage: "renames" gives the stored
 * names of the request's fields, "defaults" the fields the server gives a new item (a transport's
 * flight status tracked, its times given), "copies" copies a field of a new item to another path (as the
 * server gives a booked hotel its name), "places" keeps a user place (in user_pois, as the trip sync's
 * places are kept) made of a new item's fields at the paths given and gives the item its id under the
 * field named (as the server makes a booked hotel's place), "voyage_item" lists each item in the
 * voyage's voyage_items under that name (with its id under "item_id"), "voyage_list" adds them to
 * the list at that path (a number stepping into a list).
 * Start: java server.AppServer [port] [data file]; it prints its URL.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class AppServer {

    private final HttpServer http;
    /** The server's address, which ApiEndpoints.baseUrl takes. */
    public final String url;

    private final Map<String, JSONArray> collections = new LinkedHashMap<>();
    private final Map<String, JSONObject> resources = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final JSONObject shapes;
    private int nextId = 1000;

    private AppServer(int port, File data) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        shapes = json.optJSONObject("shapes") != null ? json.optJSONObject("shapes") : new JSONObject();
        JSONObject stored = json.optJSONObject("collections");
        for (Iterator<String> keys = stored != null ? stored.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray items = stored.getJSONArray(key);
            collections.put(key, items);
            for (int i = 0; i < items.length(); i++) {
                nextId = Math.max(nextId, items.getJSONObject(i).optInt("id") + 1);
            }
        }
        stored = json.optJSONObject("resources");
        for (Iterator<String> keys = stored != null ? stored.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
            String key = keys.next();
            resources.put(key, stored.getJSONObject(key));
        }
        stored = json.optJSONObject("files");
        for (Iterator<String> keys = stored != null ? stored.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
            String key = keys.next();
            files.put(key, stored.getString(key).getBytes(StandardCharsets.UTF_8));
        }
        JSONArray users = json.optJSONArray("accounts");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            accounts.put(user.optString("email").toLowerCase(Locale.US), user);
            nextId = Math.max(nextId, user.optInt("id") + 1);
        }
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://localhost:" + http.getAddress().getPort();
        for (JSONArray items : collections.values()) {
            linkFiles(items);
        }
    }

    /** The data's links to its files ("files/...") are made links to this server. */
    private void linkFiles(Object json) throws Exception {
        JSONObject object = json instanceof JSONObject ? (JSONObject) json : null;
        JSONArray array = json instanceof JSONArray ? (JSONArray) json : null;
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object != null ? object.keys() : new ArrayList<String>().iterator(); it.hasNext(); ) {
            keys.add(it.next());
        }
        for (int i = 0; i < (object != null ? keys.size() : array.length()); i++) {
            Object value = object != null ? object.get(keys.get(i)) : array.get(i);
            if (value instanceof String && ((String) value).startsWith("files/")) {
                value = url + "/" + value;
                if (object != null) {
                    object.put(keys.get(i), value);
                } else {
                    array.put(i, value);
                }
            } else if (value instanceof JSONObject || value instanceof JSONArray) {
                linkFiles(value);
            }
        }
    }

    /** Starts the stand-in on port (0: any free port) with the data file's starting data. */
    public static AppServer start(int port, File data) throws Exception {
        return new AppServer(port, data);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/server/data.json"));
        System.out.println("App server stand-in listening at " + server.url
                + " (run the app with -Dapp.server.url=" + server.url + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Answer answer;
            synchronized (this) {
                answer = answer(exchange);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Answer answer(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null ? auth.replaceFirst("^Bearer\\s*", "") : query.get("authentication_token");
        if (token != null && !tokens.containsKey(token)) {
            return json(401, new JSONObject().put("error", "invalid token"));
        }
        String joined = String.join("/", path);
        switch (joined) {
            case "login":
                return login(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            case "login_mode":
                return accounts.containsKey(lower(query.get("email")))
                        ? json(200, new JSONObject().put("login_mode", "password"))
                        : json(404, new JSONObject().put("error", "unknown account"));
            case "password_reset":
                String email = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("email");
                return accounts.containsKey(lower(email)) ? json(200, new JSONObject().put("email", email))
                        : json(404, new JSONObject().put("error", "unknown account"));
            case "user_settings":
                return token == null ? json(401, new JSONObject().put("error", "no token"))
                        : json(200, new JSONObject().put("user", publicAccount(tokens.get(token), token)));
            case "user_itineraries":
                JSONArray saved = new JSONArray();
                JSONArray kept = token == null ? new JSONArray() : collections.getOrDefault("trips", new JSONArray());
                for (int i = 0; i < kept.length(); i++) {
                    if (kept.getJSONObject(i).optInt("user_id") == tokens.get(token).optInt("id")
                            && kept.getJSONObject(i).optString("guide_sku").equals(query.get("guide_sku"))) {
                        saved.put(kept.getJSONObject(i));
                    }
                }
                return token == null ? json(401, new JSONObject().put("error", "no token")) : json(200, saved);
            case "v1/travelers/firebase_token":
                // a custom token for the chat's Firebase sign-in, for a signed-in account only
                return token == null ? json(401, new JSONObject().put("error", "no token"))
                        : new Answer(200, "text/plain; charset=utf-8", ("chat-" + tokens.get(token).optInt("id") + "-"
                                + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
            case "save_user_favorites":
            case "save_user_itinerary":
                String dict = null;
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    dict = header.getKey().toLowerCase(Locale.US).endsWith("-dict") ? header.getValue().get(0) : dict;
                }
                return saveUserData(joined, dict,
                        readItem(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            default:
                break;
        }
        int voyages = path.indexOf("voyages");
        if (voyages >= 0 && voyages + 1 < path.size() && "-1".equals(path.get(voyages + 1))) {
            path.set(voyages + 1, currentVoyage());
            joined = String.join("/", path);
        }
        if (!path.isEmpty() && "journals".equals(path.get(0)) && (path.size() == 3 && "shares".equals(path.get(1))
                || path.size() == 1 && "POST".equals(method) || path.size() == 2 && "PUT".equals(method))) {
            return journal(method, path.get(path.size() - 1), body);
        }
        if ("GET".equals(method) && path.size() >= 2 && "files".equals(path.get(0))) {
            byte[] file = files.get(joined);
            return file == null ? json(404, new JSONObject().put("error", "no file"))
                    : new Answer(200, "application/octet-stream", file);
        }
        if (resources.containsKey(joined)) {
            if ("PUT".equals(method) || "POST".equals(method)) {
                resources.put(joined, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
            return json(200, resources.get(joined));
        }
        String name = path.isEmpty() ? "" : path.get(path.size() - 1);
        if (collections.containsKey(joined) || "POST".equals(method) && !path.isEmpty()) {
            if ("GET".equals(method)) {
                JSONArray items = "voyages".equals(joined) && token != null ? voyagesOf(tokens.get(token)) : collections.get(joined);
                String wrap = shape(name, "list");
                return json(200, wrap != null ? with(name, new JSONObject().put(wrap, items)) : items);
            }
            if (!"POST".equals(method)) {
                return json(405, new JSONObject().put("error", method + " on a list"));
            }
            if (!collections.containsKey(joined) && path.size() == 1 && !currentVoyage().isEmpty()) {
                joined = "voyages/" + currentVoyage() + "/" + joined;
            }
            JSONObject item = renamed(name, readItem(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            item.put("id", nextId++).put("updated_at", now());
            JSONObject defaults = shapes.optJSONObject(name) != null ? shapes.getJSONObject(name).optJSONObject("defaults") : null;
            for (Iterator<String> keys = defaults != null ? defaults.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
                String field = keys.next();
                if (!item.has(field)) {
                    item.put(field, defaults.get(field));
                }
            }
            JSONObject copies = shapes.optJSONObject(name) != null ? shapes.getJSONObject(name).optJSONObject("copies") : null;
            for (Iterator<String> keys = copies != null ? copies.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
                String target = keys.next();
                String[] steps = target.split("/");
                Object parent = item;
                for (int j = 0; j < steps.length - 1; j++) {
                    parent = step(parent, steps[j]);
                }
                ((JSONObject) parent).put(steps[steps.length - 1], item.opt(copies.getString(target)));
            }
            if (token != null && !item.has("creator_id")) {
                item.put("creator_id", tokens.get(token).optInt("id"));
            }
            JSONObject places = shapes.optJSONObject(name) != null ? shapes.getJSONObject(name).optJSONObject("places") : null;
            for (Iterator<String> keys = places != null ? places.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
                String target = keys.next();
                JSONObject place = new JSONObject().put("id", nextId++);
                for (Iterator<String> fields = places.getJSONObject(target).keys(); fields.hasNext(); ) {
                    String field = fields.next();
                    Object value = item;
                    for (String step : places.getJSONObject(target).getString(field).split("/")) {
                        value = value instanceof JSONObject ? ((JSONObject) value).opt(step) : null;
                    }
                    place.putOpt(field, value);
                }
                collections.computeIfAbsent("user_pois", key -> new JSONArray()).put(place);
                item.put(target, place.get("id"));
            }
            collections.computeIfAbsent(joined, key -> new JSONArray()).put(item);
            return item(201, name, item);
        }
        // an item, or its download url: <collection>/<id>[/<download|..._url>]
        boolean link = path.size() >= 3 && ("download".equals(name) || name.endsWith("_url"));
        List<String> itemPath = link ? path.subList(0, path.size() - 1) : path;
        if (itemPath.size() < 2) {
            return json(404, new JSONObject().put("error", "not found"));
        }
        String collection = itemPath.get(itemPath.size() - 2);
        String key = String.join("/", itemPath.subList(0, itemPath.size() - 2));
        String id = itemPath.get(itemPath.size() - 1);
        for (Map.Entry<String, JSONArray> entry : collections.entrySet()) {
            String entryKey = entry.getKey();
            if (!entryKey.equals(key.isEmpty() ? collection : key + "/" + collection)
                    && !(entryKey.equals(collection) || entryKey.endsWith("/" + collection))) {
                continue;
            }
            JSONArray items = entry.getValue();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (!id.equals(item.optString("id"))) {
                    continue;
                }
                if (link) {
                    String target = item.optString(name, item.optString("url"));
                    return target.isEmpty() ? json(404, new JSONObject().put("error", "no file"))
                            : new Answer(200, "text/plain; charset=utf-8", target.getBytes(StandardCharsets.UTF_8));
                }
                switch (method) {
                    case "GET":
                        return item(200, collection, withOwnCollections(entryKey + "/" + id, item));
                    case "PUT":
                    case "PATCH":
                        JSONObject changes = renamed(collection, readItem(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                            String field = keys.next();
                            if (!"id".equals(field)) {
                                item.put(field, changes.get(field));
                            }
                        }
                        item.put("updated_at", now());
                        return item(200, collection, item);
                    case "DELETE":
                        items.remove(i);
                        collections.keySet().removeIf(k -> k.startsWith(entryKey + "/" + id + "/"));
                        return json(200, new JSONObject());
                    default:
                        return json(405, new JSONObject().put("error", method));
                }
            }
        }
        return json(404, new JSONObject().put("error", "not found"));
    }

    /** The journal sync's calls: create (POST), replace (PUT), get or delete by share id. */
    private Answer journal(String method, String id, byte[] body) throws Exception {
        JSONArray journals = collections.computeIfAbsent("journals", key -> new JSONArray());
        int index = journals.length() - 1;
        while (index >= 0 && !id.equals(journals.getJSONObject(index).optString("id"))) {
            index--;
        }
        if ("GET".equals(method) || "DELETE".equals(method) || "PUT".equals(method)) {
            if (index < 0) {
                return json(404, new JSONObject().put("error", "no journal"));
            }
            if ("DELETE".equals(method)) {
                journals.remove(index);
                return json(200, new JSONObject());
            }
            if ("GET".equals(method)) {
                return json(200, journals.getJSONObject(index));
            }
        }
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject journal = request.optJSONObject("journal") != null ? request.getJSONObject("journal") : request;
        journal.put("id", index >= 0 ? Integer.parseInt(id) : nextId++);
        JSONArray entries = journal.optJSONArray("journal_entries");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.optInt("id") <= 0) {
                entry.put("id", nextId++);
            }
            entry.put("journal_id", journal.getInt("id"));
        }
        if (index >= 0) {
            journals.put(index, journal);
        } else {
            journals.put(journal);
        }
        return json(index >= 0 ? 200 : 201, journal);
    }

    /**
     * Register ("signup"; 205 when the email has an account), or sign in with the password ("email"), with a token
     * of the account ("token") or with a booking ("booking": a voyage's identifier as the code and the last name of
     * one of its travellers; 230, as the app reads a booking that matches none).
     */
    private Answer login(JSONObject request) throws Exception {
        String email = lower(request.optString("email"));
        JSONObject account = accounts.get(email);
        switch (request.optString("type")) {
            case "signup":
                if (account != null) {
                    return new Answer(205, "application/json; charset=utf-8", new byte[0]);
                }
                if (email.isEmpty() || request.optString("password").isEmpty()) {
                    return json(409, new JSONObject().put("error", "cannot register this account"));
                }
                account = new JSONObject().put("id", nextId++).put("email", request.optString("email"))
                        .put("password", request.optString("password"))
                        .put("first_name", request.optString("first_name")).put("last_name", request.optString("last_name"));
                accounts.put(email, account);
                break;
            case "email":
                if (account == null || !account.optString("password").equals(request.optString("password"))) {
                    return json(401, new JSONObject().put("error", "wrong email or password"));
                }
                break;
            case "token":
                if (account == null || tokens.get(request.optString("token")) != account) {
                    return json(401, new JSONObject().put("error", "invalid token"));
                }
                break;
            case "booking":
                JSONObject traveler = traveler(request.optString("code"), request.optString("last_name"));
                if (traveler == null) {
                    return json(230, new JSONObject().put("error", "no booking of this name and ID"));
                }
                account = accountOf(traveler.optInt("user_id"));
                if (account == null) {
                    // the traveller's first sign-in: a new account, which the voyage now belongs to
                    account = new JSONObject().put("id", nextId++).put("first_name", traveler.optString("first_name"))
                            .put("last_name", traveler.optString("last_name"))
                            .put("login", (traveler.optString("first_name") + " " + traveler.optString("last_name")).trim());
                    accounts.put("booking:" + account.getInt("id"), account);
                    traveler.put("user_id", account.getInt("id"));
                }
                break;
            default:
                // the outside sign-ins (Facebook, Auth0, Okta...) are not had here
                return json(401, new JSONObject().put("error", "sign-in type not available"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return json(200, new JSONObject().put("user", publicAccount(account, token)).put("voyages", voyagesOf(account)));
    }

    /** The traveller of the voyage whose identifier is the code, of that last name; null without one. */
    private JSONObject traveler(String code, String lastName) throws Exception {
        JSONArray voyages = collections.getOrDefault("voyages", new JSONArray());
        for (int i = 0; i < voyages.length(); i++) {
            JSONArray travelers = voyages.getJSONObject(i).optJSONArray("travelers");
            for (int j = 0; travelers != null && !code.isEmpty() && j < travelers.length(); j++) {
                if (code.equalsIgnoreCase(voyages.getJSONObject(i).optString("identifier"))
                        && lastName.equalsIgnoreCase(travelers.getJSONObject(j).optString("last_name"))) {
                    return travelers.getJSONObject(j);
                }
            }
        }
        return null;
    }

    /** The account of this id, null without one. */
    private JSONObject accountOf(int id) {
        for (JSONObject account : accounts.values()) {
            if (id > 0 && account.optInt("id") == id) {
                return account;
            }
        }
        return null;
    }

    /** The account's voyages: those that name it among their travellers, or that it created. */
    private JSONArray voyagesOf(JSONObject account) throws Exception {
        JSONArray own = new JSONArray();
        JSONArray voyages = collections.getOrDefault("voyages", new JSONArray());
        for (int i = 0; i < voyages.length(); i++) {
            JSONObject voyage = voyages.getJSONObject(i);
            boolean mine = voyage.optInt("creator_id") == account.optInt("id");
            JSONArray travelers = voyage.optJSONArray("travelers");
            for (int j = 0; travelers != null && j < travelers.length(); j++) {
                mine |= travelers.getJSONObject(j).optInt("user_id") == account.optInt("id");
            }
            if (mine) {
                own.put(voyage);
            }
        }
        return own;
    }

    /**
     * The trip sync's requests: a form field user_data[data] and a header dict, each encoded (Base64)
     * as the app sends them. The user's places get ids (user_poi_ids: local id to id), the
     * favourites are kept, and the itinerary's trip is stored in "trips" (trip_id, trip_url).
     */
    private Answer saveUserData(String path, String dictHeader, JSONObject form) throws Exception {
        JSONObject dict = dictHeader == null || dictHeader.isEmpty() ? new JSONObject() : new JSONObject(new String(
                java.util.Base64.getDecoder().decode(dictHeader), StandardCharsets.UTF_8));
        JSONObject account = tokens.get(dict.optString("authentication_token"));
        if (account == null) {
            return json(401, new JSONObject().put("error", "invalid token"));
        }
        JSONObject data = new JSONObject(new String(java.util.Base64.getDecoder().decode(form.optString("user_data[data]")), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        JSONObject poiIds = new JSONObject();
        JSONArray pois = data.optJSONArray("user_pois");
        JSONArray stored = collections.computeIfAbsent("user_pois", key -> new JSONArray());
        for (int i = 0; pois != null && i < pois.length(); i++) {
            JSONObject poi = pois.getJSONObject(i);
            if (poi.optInt("id") <= 0) {
                poi.put("id", nextId++);
                poiIds.put(poi.optString("id_local"), poi.getInt("id"));
            }
            for (int j = stored.length() - 1; j >= 0; j--) {
                if (stored.getJSONObject(j).optInt("id") == poi.getInt("id")) {
                    stored.remove(j);
                }
            }
            stored.put(poi.put("user_id", account.optInt("id")));
        }
        answer.put("user_poi_ids", poiIds);
        if (data.has("user_favorites")) {
            resources.put("users/" + account.optInt("id") + "/favorites", new JSONObject().put("user_favorites", data.get("user_favorites")));
        }
        JSONObject trip = data.optJSONObject("trip");
        if ("save_user_itinerary".equals(path) && trip != null) {
            JSONArray trips = collections.computeIfAbsent("trips", key -> new JSONArray());
            for (int i = trips.length() - 1; i >= 0; i--) {
                if (trip.optInt("id") > 0 && trips.getJSONObject(i).optInt("id") == trip.optInt("id")) {
                    trips.remove(i);
                }
            }
            if (trip.optInt("id") <= 0) {
                trip.put("id", nextId++);
            }
            trips.put(trip.put("user_id", account.optInt("id")).put("guide_sku", dict.optString("guide_sku")));
            answer.put("trip_id", trip.getInt("id")).put("trip_url", url + "/trips/" + trip.getInt("id"));
        }
        return json(200, answer);
    }

    private static JSONObject publicAccount(JSONObject account, String token) throws Exception {
        String name = (account.optString("first_name") + " " + account.optString("last_name")).trim();
        return new JSONObject().put("id", account.optInt("id")).put("email", account.optString("email"))
                .put("login", account.optString("login", account.optString("email"))).put("first_name", account.optString("first_name"))
                .put("last_name", account.optString("last_name")).put("phone", account.optString("phone"))
                .put("name", name).put("display_name", name)
                .put("authentication_token", token);
    }

    /** The time of a change, as the app's server writes it (GMT). */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new java.util.Date());
    }

    /** The current voyage's id: the first voyage that is not over yet, else the first; "" without any. */
    private String currentVoyage() throws Exception {
        JSONArray voyages = collections.get("voyages");
        if (voyages == null || voyages.length() == 0) {
            return "";
        }
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new java.util.Date());
        for (int i = 0; i < voyages.length(); i++) {
            String end = voyages.getJSONObject(i).optString("end_date");
            if (end.isEmpty() || end.compareTo(now) >= 0) {
                return voyages.getJSONObject(i).optString("id");
            }
        }
        return voyages.getJSONObject(0).optString("id");
    }

    /** A copy of the item with the collections stored under its path (prefix/<name>) as its fields. */
    private JSONObject withOwnCollections(String prefix, JSONObject item) throws Exception {
        JSONObject copy = new JSONObject(item.toString());
        for (Map.Entry<String, JSONArray> entry : collections.entrySet()) {
            String rest = entry.getKey().startsWith(prefix + "/") ? entry.getKey().substring(prefix.length() + 1) : null;
            if (rest != null && !rest.contains("/")) {
                copy.put(rest, entry.getValue());
                JSONObject shape = shapes.optJSONObject(rest);
                for (int i = 0; shape != null && i < entry.getValue().length(); i++) {
                    JSONObject own = entry.getValue().getJSONObject(i);
                    if (shape.has("voyage_item")) {
                        if (!copy.has("voyage_items")) {
                            copy.put("voyage_items", new JSONArray());
                        }
                        copy.getJSONArray("voyage_items").put(new JSONObject().put("id", own.get("id"))
                                .put(shape.getString("voyage_item"), own).put(shape.optString("item_id", "item_id"), own.get("id"))
                                .put("creator_id", own.opt("creator_id")));
                    }
                    if (shape.has("voyage_list")) {
                        Object parent = copy;
                        String[] steps = shape.getString("voyage_list").split("/");
                        for (int j = 0; j < steps.length - 1; j++) {
                            parent = step(parent, steps[j]);
                        }
                        if (!((JSONObject) parent).has(steps[steps.length - 1])) {
                            ((JSONObject) parent).put(steps[steps.length - 1], new JSONArray());
                        }
                        ((JSONObject) parent).getJSONArray(steps[steps.length - 1]).put(own);
                    }
                }
            }
        }
        return copy;
    }

    /** The object under a field of an object (made when missing), or at an index of a list. */
    private static Object step(Object parent, String field) throws Exception {
        if (parent instanceof JSONArray) {
            return ((JSONArray) parent).get(Integer.parseInt(field));
        }
        if (!((JSONObject) parent).has(field)) {
            ((JSONObject) parent).put(field, new JSONObject());
        }
        return ((JSONObject) parent).get(field);
    }

    /** The request's fields under the names the collection's shape stores them ("renames"). */
    private JSONObject renamed(String collection, JSONObject item) throws Exception {
        JSONObject renames = shapes.optJSONObject(collection) != null ? shapes.getJSONObject(collection).optJSONObject("renames") : null;
        for (Iterator<String> keys = renames != null ? renames.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
            String field = keys.next();
            if (item.has(field)) {
                item.put(renames.getString(field), item.remove(field));
            }
        }
        return item;
    }

    private String shape(String collection, String kind) {
        JSONObject shape = shapes.optJSONObject(collection);
        return shape != null && shape.has(kind) ? shape.optString(kind) : null;
    }

    private Answer item(int code, String collection, JSONObject item) throws Exception {
        String wrap = shape(collection, "item");
        return json(code, wrap != null ? with(collection, new JSONObject().put(wrap, item)) : item);
    }

    /** The wrapped answer with the collections that the shape names in "with" beside it. */
    private JSONObject with(String collection, JSONObject answer) throws Exception {
        JSONArray with = shapes.optJSONObject(collection) != null ? shapes.optJSONObject(collection).optJSONArray("with") : null;
        for (int i = 0; with != null && i < with.length(); i++) {
            answer.put(with.getString(i), collections.getOrDefault(with.getString(i), new JSONArray()));
        }
        return answer;
    }

    /** The request's item: a JSON body, or a form's fields (a file part is kept, and its url given). */
    private JSONObject readItem(String contentType, byte[] body) throws Exception {
        if (contentType == null || !contentType.startsWith("multipart/")) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        }
        JSONObject item = new JSONObject();
        byte[] delimiter = ("--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String field = headers.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                String fileName = headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
                String key = "files/" + nextId++ + "/" + fileName;
                files.put(key, content);
                String type = headers.matches("(?si).*content-type:\\s*([^\r\n]+).*")
                        ? headers.replaceFirst("(?si).*content-type:\\s*([^\r\n]+).*", "$1").trim() : "application/octet-stream";
                item.put("name", item.optString("name", fileName)).put("file_name", fileName)
                        .put("content_type", type).put("size", content.length)
                        .put("url", url + "/files/" + key.substring(6, key.lastIndexOf('/') + 1)
                                + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
            } else {
                item.put(field, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (item.has("url")) {
            item.put("presigned_url", item.getString("url"));
        }
        return item;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.US);
    }

    private static Answer json(int code, Object json) throws Exception {
        return new Answer(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static final class Answer {
        final int code;
        final String type;
        final byte[] body;

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }
}
