// Stand-in for the app's REST API server (api_base_url, and the pages on web_base_url), written from
// what this app's requests send and what its models read. It keeps what it is sent in memory and
// answers from that; it starts from the seed data in /apistub/seed.json. Premium is a paid status:
// every user is answered with premium false unless test code calls setPremium.
package apistub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The API under /api on 127.0.0.1:18080, and tiny HTML pages for the web URLs. Started in-process
 * by the tests and the start command.
 */
public class ApiServer {

    private static final int PORT = 18080;
    private static final String WEB_BASE = "http://127.0.0.1:" + PORT;

    /** Points a user needs for each level. */
    private static final long LEVEL_POINTS = 1000;
    /** Every logged workout earns this base, as the app's form counts it. */
    private static final long WORKOUT_BASE_POINTS = 25;
    private static final String[] TOTALS = {"total_points", "total_calories", "total_weight", "total_distance"};

    private static HttpServer server;
    private static JSONObject db;
    private static Map<String, Long> tokens = new HashMap<String, Long>();
    private static Set<Long> premiumUsers = new HashSet<Long>();
    private static Map<Long, byte[]> profileImages = new HashMap<Long, byte[]>();
    private static long nextNestedId;

    // ---------------------------------------------------------------------------------------------
    // Control
    // ---------------------------------------------------------------------------------------------

    /** Starts listening; does nothing when already started. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        if (db == null) {
            reset();
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("API stand-in cannot listen on 127.0.0.1:" + PORT, e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        // The dispatcher thread (which also runs the handler) takes the daemon flag of the thread
        // that starts it, so the server never keeps the JVM alive on its own.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Reloads the seed data and forgets everything sent since, sign-ins and premium included. */
    public static synchronized void reset() {
        try (InputStream in = ApiServer.class.getResourceAsStream("/apistub/seed.json")) {
            db = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /apistub/seed.json", e);
        }
        resolveRelativeDates(db);
        // A plan workout's exercises also form its one plain block, as the Api models read it.
        for (Object plan : table("plans")) {
            for (Object o : ((JSONObject) plan).getJSONArray("workouts")) {
                JSONObject workout = (JSONObject) o;
                if (workout.get("blocks") == null) {
                    JSONObject block = new JSONObject(new LinkedHashMap<String, Object>());
                    block.put("id", workout.get("id"));
                    block.put("block_type", "");
                    block.put("summary", "");
                    block.put("exercises", workout.get("exercises"));
                    JSONArray blocks = new JSONArray();
                    blocks.add(block);
                    workout.put("blocks", blocks);
                }
            }
        }
        tokens.clear();
        premiumUsers.clear();
        profileImages.clear();
        nextNestedId = 100000;
    }

    /** Test only: makes a user premium (or not), so tests can reach what the app gates on it. */
    public static synchronized void setPremium(long userId, boolean premium) {
        if (premium) {
            premiumUsers.add(userId);
        } else {
            premiumUsers.remove(userId);
        }
    }

    /** Test only: the live data (tables by name), to look at what was stored. */
    public static synchronized JSONObject data() {
        return db;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private static class Req {
        String method;
        String[] path;          // segments after /api
        boolean api;
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        JSONObject json;
        Long userId;

        /** A query or form value; a key of the "message" in a JSON body. */
        String param(String key) {
            JSONObject message = json == null ? null : json.getJSONObject("message");
            return message != null ? message.getString(key) : params.get(key);
        }

        boolean flag(String key) {
            String value = params.get(key);
            return value != null && (value.equals("true") || value.equals("1"));
        }

        boolean is(String m, String... segments) {
            if (!method.equals(m) || path.length != segments.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                if (!segments[i].equals("*") && !segments[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    private static class Reply {
        int status;
        String type;
        byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = read(exchange);
            synchronized (ApiServer.class) {
                reply = route(req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static Req read(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getPath();
        req.api = path.startsWith("/api/");
        if (req.api) {
            path = path.substring(4);
        }
        List<String> segments = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        req.path = segments.toArray(new String[0]);
        parseForm(exchange.getRequestURI().getRawQuery(), req.params);

        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("multipart/")) {
            parseMultipart(body, req);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                req.json = JSON.parseObject(text);
            } else {
                parseForm(text, req.params);
            }
        }
        String token = exchange.getRequestHeaders().getFirst("API-TOKEN");
        if (token != null) {
            synchronized (ApiServer.class) {
                req.userId = tokens.get(token);
            }
        }
        return req;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Multipart form data: the first line is the boundary. */
    private static void parseMultipart(byte[] body, Req req) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = all.substring(0, all.indexOf("\r\n"));
        for (String part : all.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                req.files.put(name.group(1), bytes);
            } else {
                req.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8",
                JSON.toJSONString(value, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object value) {
        return json(200, value);
    }

    private static Reply error(int status, String message) {
        JSONObject body = new JSONObject();
        body.put("success", false);
        body.put("error", message);
        return json(status, body);
    }

    private static Reply success() {
        JSONObject body = new JSONObject();
        body.put("success", true);
        return json(body);
    }

    // ---------------------------------------------------------------------------------------------
    // Routes
    // ---------------------------------------------------------------------------------------------

    private static Reply route(Req r) {
        if (!r.api) {
            return web(r);
        }
        // Open to everyone
        if (r.is("POST", "users", "sign_in")) return signIn(r);
        if (r.is("POST", "users")) return register(r);
        if (r.is("POST", "users", "password")) return recoverPassword(r);
        if (r.is("GET", "users")) return users(r);
        if (r.is("GET", "exercises")) return exercises(r);
        if (r.is("GET", "exercises", "*")) return found(findByIdOrSlug("exercises", r.path[1]), "Exercise");
        if (r.is("GET", "workout-plans", "*")) return found(findByIdOrSlug("plans", r.path[1]), "Plan");
        if (r.is("GET", "sync")) return sync(r);
        if (r.is("GET", "groups")) return groups(r);
        if (r.is("GET", "sm", "search")) return search(r);
        if (r.is("GET", "users", "*") && r.path[1].matches("\\d+")) {
            JSONObject user = find("users", Long.parseLong(r.path[1]));
            return user == null ? error(404, "User not found") : json(userJson(user));
        }

        // A signed-in user is needed from here on
        if (r.userId == null) {
            return error(401, "You need to sign in or sign up before continuing.");
        }
        JSONObject me = find("users", r.userId);
        if (r.is("GET", "users", "settings")) return json(me.getJSONObject("settings"));
        if (r.is("POST", "users", "update_settings")) return updateSettings(r, me);
        if (r.is("GET", "users", "register_device")) return registerDevice(r);
        if (r.is("PUT", "users", "*")) return updateUser(r, me);
        if (r.is("GET", "workouts")) return workouts(r);
        if (r.is("GET", "workouts", "*")) return found(ownWorkout(r, r.path[1]), "Workout");
        if (r.is("POST", "workouts")) return saveWorkout(r, null);
        if (r.is("PUT", "workouts", "*")) return saveWorkout(r, ownWorkout(r, r.path[1]));
        if (r.is("GET", "workout_exercises")) return workoutExercises(r);
        if (r.is("GET", "events")) return events(r);
        if (r.is("GET", "clients")) return clients(r);
        if (r.is("GET", "conversations")) return conversations(r);
        if (r.is("GET", "conversations", "*")) return found(ownConversation(r, r.path[1]), "Conversation");
        if (r.is("DELETE", "conversations", "*")) return deleteConversation(r);
        if (r.is("PUT", "conversations", "*")) return reply(r);
        if (r.is("POST", "messages")) return newConversation(r);
        if (r.is("GET", "notifications")) return notifications(r);
        if (r.is("GET", "notifications", "mark_read")) return markNotificationsRead(r);
        return error(404, "Not found");
    }

    private static Reply found(JSONObject object, String what) {
        return object == null ? error(404, what + " not found") : json(object);
    }

    // ---------------------------------------------------------------------------------------------
    // Users
    // ---------------------------------------------------------------------------------------------

    /** A user as the models read it: no password or settings; premium, level and counts worked out. */
    private static JSONObject userJson(JSONObject user) {
        JSONObject out = new JSONObject(new LinkedHashMap<String, Object>(user));
        out.remove("password");
        out.remove("settings");
        long id = user.getLongValue("id");
        long points = user.getLongValue("points");
        out.put("premium", premiumUsers.contains(id));
        out.put("level", points / LEVEL_POINTS + 1);
        out.put("points_until_next_level", LEVEL_POINTS - points % LEVEL_POINTS);
        out.put("level_completion", (points % LEVEL_POINTS) / (double) LEVEL_POINTS);
        out.put("num_workouts", select("workouts", "user_id", id).size());
        out.put("user_plans", select("user_plans", "user_id", id));
        return out;
    }

    private static JSONObject signedIn(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getLong("id"));
        JSONObject out = userJson(user);
        out.put("auth_token", token);
        return out;
    }

    /** A wrong email or password is answered 200 without auth_token, so the app shows the message. */
    private static Reply signIn(Req r) {
        JSONObject user = userByEmail(r.param("email"));
        if (user == null || !String.valueOf(r.param("password")).equals(user.getString("password"))) {
            return error(200, "Invalid email or password.");
        }
        return json(signedIn(user));
    }

    private static Reply register(Req r) {
        String email = r.param("email");
        if (userByEmail(email) != null) {
            return error(200, "Email has already been taken.");
        }
        long now = now();
        JSONObject user = new JSONObject(new LinkedHashMap<String, Object>());
        user.put("id", nextId("users"));
        user.put("email", email.trim());
        user.put("password", r.param("password"));
        String nickname = r.param("nickname");
        user.put("nickname", nickname != null ? nickname : email.trim().split("@")[0]);
        user.put("first_name", orEmpty(r.param("first_name")));
        user.put("last_name", orEmpty(r.param("last_name")));
        user.put("gender", orEmpty(r.param("gender")));
        user.put("about_me", "");
        user.put("birthdate", 0);
        user.put("weight", 0);
        user.put("height", 0);
        user.put("privacy_level", 1);
        user.put("is_trainer", false);
        user.put("trainer_ids", new JSONArray());
        user.put("points", 0);
        user.put("rank", 0);
        user.put("badges", new JSONArray());
        user.put("profile_image", "");
        user.put("created_at", now);
        user.put("updated_at", now);
        user.put("settings", db.getJSONObject("default_settings").clone());
        table("users").add(user);
        return json(signedIn(user));
    }

    private static Reply recoverPassword(Req r) {
        JSONObject user = userByEmail(r.param("email"));
        if (user == null) {
            return error(200, "Email not found.");
        }
        JSONObject body = new JSONObject();
        body.put("success", true);
        body.put("message", "You will receive an email with instructions on how to reset your password in a few minutes.");
        return json(body);
    }

    private static Reply users(Req r) {
        JSONArray out = new JSONArray();
        String withIds = r.params.get("with_ids");
        if (withIds == null) {
            for (Object user : table("users")) {
                out.add(userJson((JSONObject) user));
            }
        } else {
            for (Long id : ids(withIds)) {
                JSONObject user = find("users", id);
                if (user != null) {
                    out.add(userJson(user));
                }
            }
        }
        return json(out);
    }

    /**
     * Form parts user[key]=value change the user's text fields (the app also sends id, level and
     * the like, which stay as they are); user[profile_image] is the image.
     */
    private static Reply updateUser(Req r, JSONObject me) {
        if (!r.path[1].equals(me.getString("id"))) {
            return error(403, "You can only change your own profile.");
        }
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            Matcher part = Pattern.compile("user\\[(\\w+)\\]").matcher(e.getKey());
            if (part.matches() && me.get(part.group(1)) instanceof String) {
                me.put(part.group(1), e.getValue());
            }
        }
        byte[] image = r.files.get("user[profile_image]");
        if (image != null) {
            profileImages.put(me.getLong("id"), image);
            me.put("profile_image", WEB_BASE + "/images/users/" + me.getLong("id") + ".jpg?v=" + System.currentTimeMillis());
        }
        me.put("updated_at", now());
        JSONObject out = userJson(me);
        out.put("success", true);
        return json(out);
    }

    private static Reply updateSettings(Req r, JSONObject me) {
        JSONObject settings = me.getJSONObject("settings");
        if (r.json != null) {
            for (Map.Entry<String, Object> e : r.json.entrySet()) {
                if (!e.getKey().isEmpty()) {
                    settings.put(e.getKey(), e.getValue());
                }
            }
        }
        me.put("updated_at", now());
        return json(settings);
    }

    private static Reply registerDevice(Req r) {
        String token = r.param("device_token");
        JSONArray devices = table("devices");
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (token.equals(devices.getJSONObject(i).getString("device_token"))) {
                devices.remove(i);
            }
        }
        JSONObject device = new JSONObject();
        device.put("user_id", r.userId);
        device.put("device_token", token);
        device.put("platform", r.param("platform"));
        devices.add(device);
        return success();
    }

    private static Reply clients(Req r) {
        JSONArray out = new JSONArray();
        for (Object o : table("users")) {
            JSONObject user = (JSONObject) o;
            if (ids(String.valueOf(user.get("trainer_ids"))).contains(r.userId)) {
                JSONObject client = new JSONObject(new LinkedHashMap<String, Object>());
                client.put("id", user.get("id"));
                client.put("user_id", user.get("id"));
                for (String key : new String[]{"first_name", "last_name", "nickname", "email", "profile_image"}) {
                    client.put(key, user.get(key));
                }
                out.add(client);
            }
        }
        return json(out);
    }

    /** The app searches users only (types[]=user): by name or nickname, at most "limit". */
    private static Reply search(Req r) {
        String term = r.params.get("term").toLowerCase();
        int limit = Integer.parseInt(r.params.get("limit"));
        JSONArray found = new JSONArray();
        for (Object o : table("users")) {
            JSONObject user = (JSONObject) o;
            String name = user.getString("first_name") + " " + user.getString("last_name");
            if (found.size() < limit && (name.toLowerCase().contains(term)
                    || user.getString("nickname").toLowerCase().contains(term))) {
                JSONObject hit = new JSONObject(new LinkedHashMap<String, Object>());
                hit.put("id", user.get("id"));
                hit.put("name", name.trim());
                for (String key : new String[]{"nickname", "first_name", "last_name", "profile_image", "is_trainer"}) {
                    hit.put(key, user.get(key));
                }
                found.add(hit);
            }
        }
        JSONObject results = new JSONObject();
        results.put("user", found);
        JSONObject out = new JSONObject();
        out.put("results", results);
        return json(out);
    }

    // ---------------------------------------------------------------------------------------------
    // Sync, exercises, groups
    // ---------------------------------------------------------------------------------------------

    /**
     * if-modified-since is in unix seconds, as the app seeds it (0 = everything); "initial" asks
     * for everything too. The keys SyncService reads: ids of the user's workouts changed since then
     * (in that second or later), the active plan's id and whether it changed, and last_modified.
     */
    private static Reply sync(Req r) {
        long since = r.flag("initial") ? 0 : Long.parseLong(r.params.get("if-modified-since"));
        JSONArray workouts = new JSONArray();
        JSONObject out = new JSONObject();
        out.put("workout_plan_id", 0);
        out.put("workout_plan_updated", false);
        if (r.userId != null) {
            for (JSONObject w : select("workouts", "user_id", r.userId)) {
                if (w.getLongValue("updated_at") >= since) {
                    workouts.add(w.get("id"));
                }
            }
            for (JSONObject plan : select("user_plans", "user_id", r.userId)) {
                if (plan.getBooleanValue("active")) {
                    out.put("workout_plan_id", plan.getLongValue("workout_plan_id"));
                    out.put("workout_plan_updated", plan.getLongValue("updated_at") >= since);
                }
            }
        }
        out.put("workouts", workouts);
        out.put("last_modified", now());
        return json(out);
    }

    private static Reply exercises(Req r) {
        if (!r.params.containsKey("with_ids")) {
            return json(table("exercises"));
        }
        JSONArray out = new JSONArray();
        for (Long id : ids(r.params.get("with_ids"))) {
            JSONObject exercise = find("exercises", id);
            if (exercise != null) {
                out.add(exercise);
            }
        }
        return json(out);
    }

    /** public=true: public groups; otherwise the signed-in user's groups (owned or joined). */
    private static Reply groups(Req r) {
        JSONArray out = new JSONArray();
        boolean publicOnly = r.flag("public");
        if (!publicOnly && r.userId == null) {
            return error(401, "You need to sign in or sign up before continuing.");
        }
        for (Object o : table("groups")) {
            JSONObject group = (JSONObject) o;
            boolean mine = r.userId != null && (r.userId.equals(group.getLong("owner_id"))
                    || ids(String.valueOf(group.get("member_ids"))).contains(r.userId));
            if (publicOnly ? group.getBooleanValue("public") : mine) {
                out.add(group);
            }
        }
        return json(out);
    }

    // ---------------------------------------------------------------------------------------------
    // Workouts and events
    // ---------------------------------------------------------------------------------------------

    /** The user's workouts, newest first: by with_ids, by start_date..end_date (seconds), at most "per". */
    private static Reply workouts(Req r) {
        List<JSONObject> mine = select("workouts", "user_id", r.userId);
        mine.sort(Comparator.comparingLong((JSONObject w) -> w.getLongValue("workout_date"))
                .thenComparingLong(w -> w.getLongValue("id")).reversed());
        List<Long> withIds = r.params.containsKey("with_ids") ? ids(r.params.get("with_ids")) : null;
        Long start = longParam(r, "start_date");
        Long end = longParam(r, "end_date");
        Long per = longParam(r, "per");
        JSONArray out = new JSONArray();
        for (JSONObject w : mine) {
            long date = w.getLongValue("workout_date");
            if ((withIds == null || withIds.contains(w.getLong("id")))
                    && (start == null || date >= start) && (end == null || date <= end)
                    && (per == null || out.size() < per)) {
                out.add(w);
            }
        }
        return json(out);
    }

    private static JSONObject ownWorkout(Req r, String id) {
        JSONObject workout = find("workouts", Long.parseLong(id));
        return workout != null && r.userId.equals(workout.getLong("user_id")) ? workout : null;
    }

    /**
     * Stores the submission ({"workout": {..., "blocks_attributes": [...]}}) as a workout: Rails-style
     * "_attributes" keys lose the suffix (blocks, workout_exercises, workout_exercise_sets), every
     * part gets an id, and the totals are summed from the exercises.
     */
    private static Reply saveWorkout(Req r, JSONObject existing) {
        if (r.method.equals("PUT") && existing == null) {
            return error(404, "Workout not found");
        }
        long now = now();
        JSONObject w = (JSONObject) withoutAttributesSuffix(r.json.getJSONObject("workout"));
        w.put("id", existing != null ? existing.getLongValue("id") : nextId("workouts"));
        w.put("user_id", r.userId);
        w.put("updated_at", now);
        JSONObject plan = planOfWorkout(w.getLongValue("plan_workout_id"));
        w.put("workout_plan_id", plan != null ? plan.getLongValue("id") : 0);

        Map<String, Double> totals = new HashMap<String, Double>();
        JSONArray blocks = list(w, "blocks");
        for (int b = 0; b < blocks.size(); b++) {
            JSONObject block = blocks.getJSONObject(b);
            block.put("id", nextNestedId++);
            block.put("workout_id", w.get("id"));
            block.putIfAbsent("sort_order", b + 1);
            JSONArray exercises = list(block, "workout_exercises");
            for (int e = 0; e < exercises.size(); e++) {
                JSONObject we = exercises.getJSONObject(e);
                we.put("id", nextNestedId++);
                we.put("workout_id", w.get("id"));
                we.putIfAbsent("sort_order", e + 1);
                we.put("created_at", now);
                we.put("updated_at", now);
                JSONObject exercise = find("exercises", we.getLongValue("exercise_id"));
                if (exercise != null) {
                    we.putIfAbsent("name", exercise.get("name"));
                    we.putIfAbsent("fields", exercise.get("fields"));
                }
                JSONArray sets = list(we, "workout_exercise_sets");
                long reps = 0;
                double time = 0, distance = 0;
                for (int s = 0; s < sets.size(); s++) {
                    JSONObject set = sets.getJSONObject(s);
                    set.put("id", nextNestedId++);
                    reps += set.getLongValue("reps");
                    time += set.getDoubleValue("time");
                    distance += set.getDoubleValue("distance");
                }
                we.putIfAbsent("total_reps", reps);
                we.putIfAbsent("total_time", Math.round(time));
                we.putIfAbsent("total_distance", distance);
                for (String key : TOTALS) {
                    totals.merge(key, we.getDoubleValue(key), Double::sum);
                }
            }
        }
        for (String key : TOTALS) {
            double total = totals.getOrDefault(key, 0.0);
            w.put(key, key.equals("total_distance") || key.equals("total_weight") ? (Object) total : (Object) Math.round(total));
        }
        w.put("total_points", w.getLongValue("total_points") + WORKOUT_BASE_POINTS);

        JSONObject me = find("users", r.userId);
        long oldPoints = existing != null ? existing.getLongValue("total_points") : 0;
        me.put("points", me.getLongValue("points") - oldPoints + w.getLongValue("total_points"));
        me.put("updated_at", now);
        if (existing != null) {
            table("workouts").remove(existing);
        }
        table("workouts").add(w);
        return json(w);
    }

    private static Object withoutAttributesSuffix(Object value) {
        if (value instanceof JSONObject) {
            JSONObject out = new JSONObject(new LinkedHashMap<String, Object>());
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                String key = e.getKey().endsWith("_attributes") ? e.getKey().substring(0, e.getKey().length() - 11) : e.getKey();
                out.put(key, withoutAttributesSuffix(e.getValue()));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (Object o : (JSONArray) value) {
                out.add(withoutAttributesSuffix(o));
            }
            return out;
        }
        return value;
    }

    /** The child list of that name, made empty when none was sent. */
    private static JSONArray list(JSONObject parent, String name) {
        if (parent.getJSONArray(name) == null) {
            parent.put(name, new JSONArray());
        }
        return parent.getJSONArray(name);
    }

    private static JSONObject planOfWorkout(long planWorkoutId) {
        for (Object o : table("plans")) {
            for (Object pw : ((JSONObject) o).getJSONArray("workouts")) {
                if (((JSONObject) pw).getLongValue("id") == planWorkoutId) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }

    /** The exercises of one of the user's workouts, all blocks in one array. */
    private static Reply workoutExercises(Req r) {
        JSONObject workout = ownWorkout(r, r.params.get("workout_id"));
        if (workout == null) {
            return error(404, "Workout not found");
        }
        JSONArray out = new JSONArray();
        for (Object block : workout.getJSONArray("blocks")) {
            out.addAll(((JSONObject) block).getJSONArray("workout_exercises"));
        }
        return json(out);
    }

    /** The user's scheduled events of object_type with start <= date <= end (seconds). */
    private static Reply events(Req r) {
        long start = longParam(r, "start");
        long end = longParam(r, "end");
        String type = r.params.get("object_type");
        JSONArray out = new JSONArray();
        for (JSONObject event : select("events", "user_id", r.userId)) {
            long date = event.getLongValue("date");
            if (type.equals(event.getString("object_type")) && date >= start && date <= end) {
                out.add(event);
            }
        }
        return json(out);
    }

    // ---------------------------------------------------------------------------------------------
    // Conversations and notifications
    // ---------------------------------------------------------------------------------------------

    private static boolean visibleTo(JSONObject conversation, Long userId) {
        return ids(String.valueOf(conversation.get("participants"))).contains(userId)
                && !ids(String.valueOf(conversation.get("deleted_by"))).contains(userId);
    }

    private static JSONObject ownConversation(Req r, String id) {
        JSONObject conversation = find("conversations", Long.parseLong(id));
        return conversation != null && visibleTo(conversation, r.userId) ? conversation : null;
    }

    private static Reply conversations(Req r) {
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (Object o : table("conversations")) {
            if (visibleTo((JSONObject) o, r.userId)) {
                mine.add((JSONObject) o);
            }
        }
        mine.sort((a, b) -> Long.compare(b.getLongValue("updated_at"), a.getLongValue("updated_at")));
        return json(mine);
    }

    /** Deleting hides the conversation from this user only. */
    private static Reply deleteConversation(Req r) {
        JSONObject conversation = ownConversation(r, r.path[1]);
        if (conversation == null) {
            return error(404, "Conversation not found");
        }
        conversation.getJSONArray("deleted_by").add(r.userId);
        return success();
    }

    /** {"message": {"subject", "body", "receiver_id"}}; "<id>_g" writes to every member of group id. */
    private static Reply newConversation(Req r) {
        String receiver = r.param("receiver_id");
        JSONArray participants = new JSONArray();
        participants.add(r.userId);
        if (receiver.endsWith("_g")) {
            JSONObject group = find("groups", Long.parseLong(receiver.substring(0, receiver.length() - 2)));
            for (Long member : ids(String.valueOf(group.get("member_ids")))) {
                if (!participants.contains(member)) {
                    participants.add(member);
                }
            }
        } else {
            participants.add(Long.valueOf(receiver));
        }
        long now = now();
        JSONObject conversation = new JSONObject(new LinkedHashMap<String, Object>());
        conversation.put("id", nextId("conversations"));
        conversation.put("subject", r.param("subject"));
        conversation.put("participants", participants);
        conversation.put("messages", new JSONArray());
        conversation.put("deleted_by", new JSONArray());
        conversation.put("created_at", now);
        table("conversations").add(conversation);
        addMessage(conversation, r.userId, r.param("body"));
        return json(conversation);
    }

    /** A reply: {"message": {"body": ...}}. */
    private static Reply reply(Req r) {
        JSONObject conversation = ownConversation(r, r.path[1]);
        if (conversation == null) {
            return error(404, "Conversation not found");
        }
        addMessage(conversation, r.userId, r.param("body"));
        return json(conversation);
    }

    private static void addMessage(JSONObject conversation, Long senderId, String body) {
        long id = 0;
        for (Object c : table("conversations")) {
            for (Object m : ((JSONObject) c).getJSONArray("messages")) {
                id = Math.max(id, ((JSONObject) m).getLongValue("id"));
            }
        }
        long now = now();
        JSONObject message = new JSONObject(new LinkedHashMap<String, Object>());
        message.put("id", id + 1);
        message.put("conversation_id", conversation.get("id"));
        message.put("sender_id", senderId);
        message.put("body", body);
        message.put("created_at", now);
        message.put("updated_at", now);
        conversation.getJSONArray("messages").add(message);
        conversation.put("updated_at", now);
        // A new message brings the conversation back for everyone who had deleted it.
        conversation.getJSONArray("deleted_by").clear();
    }

    /** The user's unread notifications, newest first; an empty array when all are read. */
    private static Reply notifications(Req r) {
        List<JSONObject> unread = new ArrayList<JSONObject>();
        for (JSONObject n : select("notifications", "user_id", r.userId)) {
            if (!n.getBooleanValue("read")) {
                unread.add(n);
            }
        }
        unread.sort((a, b) -> Long.compare(b.getLongValue("created_at"), a.getLongValue("created_at")));
        return json(unread);
    }

    /** timestamp = a notification id, end = a time in seconds: that one and all up to end turn read. */
    private static Reply markNotificationsRead(Req r) {
        long id = longParam(r, "timestamp");
        long end = longParam(r, "end");
        for (JSONObject n : select("notifications", "user_id", r.userId)) {
            if (id == n.getLongValue("id") || n.getLongValue("created_at") <= end) {
                n.put("read", true);
            }
        }
        return success();
    }

    // ---------------------------------------------------------------------------------------------
    // Web pages
    // ---------------------------------------------------------------------------------------------

    private static Reply web(Req r) {
        if (r.path.length == 3 && r.path[0].equals("images") && r.path[1].equals("users")) {
            byte[] image = profileImages.get(Long.valueOf(r.path[2].replace(".jpg", "")));
            return image == null ? new Reply(404, "text/plain", new byte[0]) : new Reply(200, "image/jpeg", image);
        }
        // The app opens only groups' pages on the web.
        JSONObject row = r.path.length == 2 && r.path[0].equals("groups") ? findByIdOrSlug("groups", r.path[1]) : null;
        String page = row == null ? "<html><body><h1>Not found</h1></body></html>"
                : "<html><head><title>" + html(row.getString("name")) + "</title></head><body><h1>"
                + html(row.getString("name")) + "</h1><p>" + html(row.getString("description") + " ("
                + ids(String.valueOf(row.get("member_ids"))).size() + " members)") + "</p></body></html>";
        return new Reply(row == null ? 404 : 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------------------------------------
    // Data helpers
    // ---------------------------------------------------------------------------------------------

    private static JSONArray table(String name) {
        if (db.getJSONArray(name) == null) {
            db.put(name, new JSONArray());
        }
        return db.getJSONArray(name);
    }

    private static JSONObject find(String table, long id) {
        for (Object o : table(table)) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** By numeric id, or by "slug" for rows that have one. */
    private static JSONObject findByIdOrSlug(String table, String idOrSlug) {
        if (idOrSlug.matches("\\d+")) {
            return find(table, Long.parseLong(idOrSlug));
        }
        for (Object o : table(table)) {
            if (idOrSlug.equals(((JSONObject) o).getString("slug"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static List<JSONObject> select(String table, String key, long value) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Object o : table(table)) {
            if (((JSONObject) o).getLongValue(key) == value) {
                rows.add((JSONObject) o);
            }
        }
        return rows;
    }

    private static JSONObject userByEmail(String email) {
        for (Object o : table("users")) {
            if (email != null && email.trim().equalsIgnoreCase(((JSONObject) o).getString("email"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static long nextId(String table) {
        long max = 0;
        for (Object o : table(table)) {
            max = Math.max(max, ((JSONObject) o).getLongValue("id"));
        }
        return max + 1;
    }

    /** Every number in a value: "1,2" and "[1, 2]" both give [1, 2]. */
    private static List<Long> ids(String value) {
        List<Long> ids = new ArrayList<Long>();
        Matcher m = Pattern.compile("\\d+").matcher(value);
        while (m.find()) {
            ids.add(Long.valueOf(m.group()));
        }
        return ids;
    }

    private static Long longParam(Req r, String key) {
        return r.params.containsKey(key) ? Long.valueOf(r.params.get(key)) : null;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Seed dates near today: a key "X_days_ago": n becomes "X": UTC midnight n days ago, in seconds
     * (negative n is in the future).
     */
    private static void resolveRelativeDates(Object value) {
        if (value instanceof JSONArray) {
            for (Object o : (JSONArray) value) {
                resolveRelativeDates(o);
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            long today = now() / 86400 * 86400;
            for (String key : new ArrayList<String>(object.keySet())) {
                if (key.endsWith("_days_ago")) {
                    object.put(key.substring(0, key.length() - 9), today - object.getLongValue(key) * 86400);
                    object.remove(key);
                } else {
                    resolveRelativeDates(object.get(key));
                }
            }
        }
    }
}
