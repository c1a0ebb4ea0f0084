// Stand-in for the app's cloud API server (can't be had here): per-account data and the sync logic.
package cloudserver;

import static cloudserver.Json.obj;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One account: sign-in data, premium state and the synced folders and to-dos. Every push takes the
 * account's next revision number; deleted rows stay as tombstones. rev_time is epoch seconds,
 * stamped by the server and strictly rising per row, so a pulled change wins over an older copy
 * even within the same second.
 */
class Account {
    private static int lastId;

    final String name;
    final String password;
    /** A Kakao temp account (tmpid/tmppw). */
    final boolean temp;
    String purchaseToken;
    private LocalDate endDate;
    private int month;
    private final Map<String, LocalDate> orders = new HashMap<>();

    private int rev;
    /** token -> last rev it wrote; token -> head rev at its last checkItem. */
    private final Map<String, Integer> wroteAt = new HashMap<>();
    private final Map<String, Integer> checkedAt = new HashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Folder> folders = new LinkedHashMap<>();
    /** Live non-root folder ids in display order. */
    private final List<String> root = new ArrayList<>();
    private final String rootId;
    private int rootRev;
    private long rootRevTime;

    private static class Node {
        String id;
        int rev, createdRev;
        long revTime, createTime, updateTime;
        boolean deleted;
    }

    private static class Item extends Node {
        /** Server folder id; null while its folder exists only on the device ("token/app_folder_id" in pending). */
        String folderId, pending, content, memo;
        long expireTime;
        boolean done, favorite;
    }

    private static class Folder extends Node {
        String title;
        int color;
        List<String> item = new ArrayList<>(), done = new ArrayList<>();
    }

    Account(String name, String password, boolean temp) {
        this.name = name;
        this.password = password;
        this.temp = temp;
        Folder f = new Folder();
        f.id = rootId = newId("f");
        f.createTime = f.updateTime = now();
        rev = rootRev = f.createdRev = 1;
        stamp(f, 1);
        rootRevTime = f.revTime;
        folders.put(f.id, f);
    }

    // ==================== Premium

    boolean isPremium() {
        return endDate != null && endDate.isAfter(LocalDate.now());
    }

    Map<String, Object> premium() {
        boolean p = isPremium();
        Map<String, Object> data = obj("premium", p, "user_level", p ? 3 : 0, "limit_size", p ? 1L << 30 : 100L << 20);
        if (endDate != null)
            data.put("enddate", endDate.toString());
        data.put("month", month);
        data.put("exist_token", purchaseToken != null);
        return data;
    }

    /** Extends premium by months from today or the current end date; a repeated order changes nothing. */
    String pay(String orderId, int months, String token) {
        LocalDate end = orders.get(orderId);
        if (end == null) {
            end = (isPremium() ? endDate : LocalDate.now()).plusMonths(months);
            orders.put(orderId, end);
            endDate = end;
            month = months;
        }
        if (token != null)
            purchaseToken = token;
        return end.toString();
    }

    // ==================== Items

    /** Items changed after since: "A" if new to that revision, "U" if changed, "D" if deleted. */
    List<Object> checkItems(int since, String token) {
        checkedAt.put(token, rev);
        List<Object> out = new ArrayList<>();
        for (Item it : items.values()) {
            boolean fresh = since <= 0 || it.createdRev > since;
            if (it.rev <= since || it.folderId == null || (it.deleted && fresh))
                continue;
            if (it.deleted)
                out.add(obj("item_id", it.id, "status", "D"));
            else
                out.add(obj("item_id", it.id, "status", fresh ? "A" : "U", "folder_id", it.folderId,
                        "content", it.content, "memo", it.memo, "expire_time", it.expireTime, "is_done", it.done,
                        "is_favorite", it.favorite, "create_time", it.createTime, "update_time", it.updateTime,
                        "rev_time", it.revTime));
        }
        return out;
    }

    /** Stores the pushed items as sent and answers "S" for each. */
    List<Object> updateItems(JSONObject body, String token) {
        List<Object> out = new ArrayList<>();
        JSONArray arr = body.optJSONArray("items");
        int r = arr != null && arr.length() > 0 ? bump(token) : 0;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            String status = e == null ? "" : e.optString("status");
            if ("A".equals(status)) {
                Item it = new Item();
                it.id = newId("i");
                it.createdRev = r;
                it.createTime = e.optLong("create_time");
                fill(it, e, token, r);
                items.put(it.id, it);
                out.add(obj("item_id", it.id, "app_item_id", str(e, "app_item_id"), "status", "S"));
            } else if ("U".equals(status) || "D".equals(status)) {
                Item it = items.get(str(e, "item_id"));
                if (it != null && !it.deleted && "U".equals(status)) {
                    fill(it, e, token, r);
                } else if (it != null && !it.deleted) {
                    it.deleted = true;
                    it.updateTime = e.optLong("update_time", it.updateTime);
                    stamp(it, r);
                }
                out.add(obj("item_id", str(e, "item_id"), "status", "S"));
            }
        }
        return out;
    }

    private void fill(Item it, JSONObject e, String token, int r) {
        it.content = str(e, "content");
        it.memo = str(e, "memo");
        it.expireTime = e.optLong("expire_time");
        it.done = e.optBoolean("is_done");
        it.favorite = e.optBoolean("is_favorite");
        it.updateTime = e.optLong("update_time");
        String app = str(e, "app_folder_id");
        String folder = "0".equals(app) ? rootId : str(e, "folder_id");
        if (folder != null) {
            it.folderId = folder;
            it.pending = null;
        } else if (app != null) {
            it.pending = token + "/" + app;
        }
        stamp(it, r);
    }

    // ==================== Folders

    /** data of checkFolder: {folders, root?, root_rev_time?}; on a first sync root starts with the root folder. */
    Map<String, Object> checkFolders(int since) {
        List<Object> list = new ArrayList<>();
        for (Folder f : folders.values()) {
            boolean fresh = since <= 0 || f.createdRev > since;
            if (f.rev <= since || (f.deleted && fresh))
                continue;
            Map<String, Object> o = obj("folder_id", f.id, "status", f.deleted ? "D" : fresh ? "A" : "U");
            if (!f.deleted) {
                if (f.title != null)
                    o.put("title", f.title);
                o.put("color", f.color);
                o.put("create_time", String.valueOf(f.createTime));
                o.put("update_time", String.valueOf(f.updateTime));
                o.put("rev_time", String.valueOf(f.revTime));
                o.put("seq", f.id.equals(rootId) ? -1 : root.indexOf(f.id));
                o.put("item", order(f, false));
                o.put("done", order(f, true));
            }
            list.add(o);
        }
        Map<String, Object> data = obj("folders", list);
        if (since <= 0 || rootRev > since) {
            List<String> ids = new ArrayList<>();
            if (since <= 0)
                ids.add(rootId);
            ids.addAll(root);
            data.put("root", ids);
            data.put("root_rev_time", String.valueOf(rootRevTime));
        }
        return data;
    }

    /** The folder's live items of one done state: in the pushed order, then any others. */
    private List<String> order(Folder f, boolean done) {
        List<String> ids = new ArrayList<>(done ? f.done : f.item);
        for (Item it : items.values())
            ids.add(it.id);
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            Item it = items.get(id);
            if (it != null && !it.deleted && f.id.equals(it.folderId) && it.done == done && !out.contains(id))
                out.add(id);
        }
        return out;
    }

    /** Stores the pushed folders and root order; answers "S" for each (and for the root when sent). */
    List<Object> updateFolders(JSONObject body, String token) {
        List<Object> out = new ArrayList<>();
        Map<String, String> added = new HashMap<>();
        JSONArray arr = body.optJSONArray("folders");
        JSONArray order = body.optJSONArray("root");
        // "root": [] without "root_item" only comes along with folders and means "order unchanged".
        boolean newOrder = order != null && (order.length() > 0 || body.has("root_item"));
        int r = (arr != null && arr.length() > 0) || newOrder ? bump(token) : 0;
        boolean rootChanged = newOrder;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            String status = e == null ? "" : e.optString("status");
            String id = e == null ? null : str(e, "folder_id");
            Folder f = id == null ? null : folders.get(id);
            if ("A".equals(status)) {
                f = new Folder();
                f.id = newId("f");
                f.createdRev = r;
                f.createTime = e.optLong("create_time");
                fill(f, e, r);
                folders.put(f.id, f);
                String app = str(e, "app_folder_id");
                added.put(app, f.id);
                root.add(Math.max(0, Math.min(e.optInt("seq", root.size()), root.size())), f.id);
                rootChanged = true;
                // Items pushed earlier with this folder's app_folder_id move into it now.
                for (Item it : items.values()) {
                    if (!(token + "/" + app).equals(it.pending))
                        continue;
                    if (it.folderId == null)
                        it.createdRev = r;
                    it.folderId = f.id;
                    it.pending = null;
                    stamp(it, r);
                }
                out.add(obj("folder_id", f.id, "app_folder_id", app, "status", "S"));
            } else if ("U".equals(status) || "D".equals(status)) {
                if (f != null && !f.deleted && "U".equals(status)) {
                    fill(f, e, r);
                } else if (f != null && !f.deleted && !id.equals(rootId)) {
                    f.deleted = true;
                    f.updateTime = e.optLong("update_time", f.updateTime);
                    stamp(f, r);
                    root.remove(id);
                    rootChanged = true;
                    for (Item it : items.values())
                        if (id.equals(it.folderId) && !it.deleted) {
                            it.deleted = true;
                            stamp(it, r);
                        }
                }
                out.add(obj("folder_id", id, "status", "S"));
            }
        }
        if (newOrder) {
            // Folders added in this request appear by their local _id; folders left out go last.
            List<String> ids = ids(order);
            ids.addAll(folders.keySet());
            root.clear();
            for (String id : ids) {
                Folder f = folders.get(added.getOrDefault(id, id));
                if (f != null && !f.deleted && !f.id.equals(rootId) && !root.contains(f.id))
                    root.add(f.id);
            }
            if (body.has("root_item")) {
                Folder rf = folders.get(rootId);
                rf.item = ids(body.optJSONArray("root_item"));
                rf.done = ids(body.optJSONArray("root_done"));
                stamp(rf, r);
            }
            out.add(obj("folder_id", rootId, "status", "S"));
        }
        if (rootChanged) {
            rootRev = r;
            rootRevTime = Math.max(now(), rootRevTime + 1);
        }
        return out;
    }

    private void fill(Folder f, JSONObject e, int r) {
        if (e.has("title"))
            f.title = str(e, "title");
        f.color = e.optInt("color", f.color);
        f.updateTime = e.optLong("update_time", f.updateTime);
        if (e.has("item"))
            f.item = ids(e.optJSONArray("item"));
        if (e.has("done"))
            f.done = ids(e.optJSONArray("done"));
        stamp(f, r);
    }

    /**
     * The rev to hand back after a folder push: the head, or the head seen at this token's
     * checkItem when another token wrote since then (so the next sync pulls those changes).
     */
    int replyRev(String token) {
        Integer checked = checkedAt.remove(token);
        for (Map.Entry<String, Integer> w : wroteAt.entrySet())
            if (checked != null && !w.getKey().equals(token) && w.getValue() > checked)
                return checked;
        return rev;
    }

    // ==================== Helpers

    private int bump(String token) {
        wroteAt.put(token, ++rev);
        return rev;
    }

    private static void stamp(Node n, int r) {
        n.rev = r;
        n.revTime = Math.max(now(), n.revTime + 1);
    }

    private static List<String> ids(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            if (!a.isNull(i))
                out.add(a.optString(i));
        return out;
    }

    /** A string value, or null when absent or JSON null. */
    private static String str(JSONObject e, String key) {
        return e.isNull(key) ? null : e.optString(key);
    }

    private static synchronized String newId(String prefix) {
        return prefix + (++lastId);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
