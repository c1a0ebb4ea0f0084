package com.albetor.somtodo.api;

import android.content.Context;
import android.os.Bundle;

import com.albetor.somtodo.api.item.FaqCategoryInfo;
import com.albetor.somtodo.api.item.FaqCategoryItem;
import com.albetor.somtodo.kakao.KakaoConnectedResult;
import com.albetor.somtodo.kakao.KakaoJoinedResult;
import com.albetor.somtodo.kakao.KakaoUtils;
import com.albetor.somtodo.kakao.KakaoWithdraw;
import com.albetor.somtodo.util.download.DownloadFile;

import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client of the todo server. Every reply is HTTP 200 with the JSON envelope {"result", "code",
 * "msg", "data"}; "success" and 200 mean success. Forms are sent as
 * application/x-www-form-urlencoded (UTF-8), the sync bodies as application/json.
 *
 * The server is taken from the Java system property "somtodo.api.base" (for example
 * "http://127.0.0.1:8080", no trailing slash), read on every call; when it is unset,
 * AlbeTorUrls.API_BASE_URL is used. OAuth signs in against the same server.
 *
 * After setAccessToken every call carries the token pair as an OAuth 1.0 PLAINTEXT header:
 * Authorization: OAuth oauth_token="<token>", oauth_signature_method="PLAINTEXT", oauth_signature="&<secret>"
 *
 * A method returns a filled object or throws IOException (network failure or a reply that is not
 * JSON); it never returns null.
 */
public class SomApi {
    private final Context mContext;
    private final SomTodoJSONParser mParser = new SomTodoJSONParser();
    private String mAuth;

    public SomApi(Context context) {
        mContext = context;
    }

    public void setAccessToken(String token, String secret) {
        mAuth = "OAuth oauth_token=\"" + token + "\", oauth_signature_method=\"PLAINTEXT\", oauth_signature=\"&" + secret + "\"";
    }

    /** GET /notice/last?lang=xx */
    public LastNoticeTime getLastNoticeTime(String lang) throws IOException {
        return must(mParser.parseLastNoticeTime(call("GET", "/notice/last?" + form("lang", lang), null, mAuth, null)));
    }

    /** GET /user/premium */
    public Premium premium() throws IOException {
        return must(mParser.parsePremium(call("GET", "/user/premium", null, mAuth, null)));
    }

    /** GET /kakao/joined?kakao_id=..&temp_id=.. with the Kakao ids stored on this device. */
    public KakaoJoinedResult joinedKakao(Context context) throws IOException {
        String query = form("kakao_id", KakaoUtils.getKakaoApiId(context), "temp_id", KakaoUtils.getKakaoTmpid(context));
        return must(mParser.parseKakaoJoined(call("GET", "/kakao/joined?" + query, null, mAuth, null)));
    }

    /** GET /app/version?o=android&a=todo */
    public AppVersion getAppVersion() throws IOException {
        return must(mParser.parseAppVersion(call("GET", "/app/version?o=android&a=todo", null, mAuth, null)));
    }

    /**
     * GET /ads, then caches the listed ads through DownloadFile.onDownloadAds (which fetches each
     * "src" with downloadAds).
     */
    public ArrayList<SomAdInfo> getAdInfos() throws IOException {
        JSONArray data = json(call("GET", "/ads", null, mAuth, null)).optJSONArray("data");
        ArrayList<SomAdInfo> list = new ArrayList<SomAdInfo>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject jo = data.optJSONObject(i);
            SomAdInfo info = new SomAdInfo();
            info.setId(jo.optString("id"));
            info.setAdvertiser(jo.optString("advertiser"));
            info.setTarget(jo.optString("target"));
            info.setBgColor(jo.optString("bg"));
            info.setBtnType(jo.optString("x"));
            info.setPremium(jo.optBoolean("premium"));
            info.setSrc(jo.optString("src"));
            info.setAdType(jo.optString("type"));
            list.add(info);
        }
        DownloadFile.onDownloadAds(mContext, list);
        return list;
    }

    /** POST /user/lock_mail (form password); returns the reply code. */
    public int sendExternalEmail(String password) throws IOException, JSONException {
        return new JSONObject(call("POST", "/user/lock_mail", form("password", password), mAuth, null)).getInt("code");
    }

    /** GET /app/init */
    public InitInfo getInitData() throws IOException {
        JSONObject data = json(call("GET", "/app/init", null, mAuth, null)).optJSONObject("data");
        InitInfo info = new InitInfo();
        info.setNewKakao(data != null && data.optBoolean("new_kakao"));
        return info;
    }

    /** GET /faq/categories */
    public FaqCategoryInfo getFaqCategory() throws IOException {
        JSONArray data = json(call("GET", "/faq/categories", null, mAuth, null)).optJSONArray("data");
        FaqCategoryInfo info = new FaqCategoryInfo();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject jo = data.optJSONObject(i);
            FaqCategoryItem item = new FaqCategoryItem();
            item.setId(jo.optString("id"));
            item.setTitleKo(jo.optString("title_ko"));
            item.setTitleEn(jo.optString("title_en"));
            item.setTitleJa(jo.optString("title_ja"));
            item.setTitleZh(jo.optString("title_zh"));
            item.setIconUrl(jo.optString("icon"));
            item.setSuffix(jo.optString("suffix"));
            item.setCdate(jo.optLong("cdate"));
            info.getCategoryList().add(item);
        }
        return info;
    }

    /** GET url (absolute, or a path on the server) and writes the bytes to dest. */
    public void downloadFile(File dest, String url) throws IOException {
        dest.getParentFile().mkdirs();
        call("GET", url, null, null, dest);
    }

    /** GET the ad's src and hands the reply to DownloadFile.onStartAdsDownload, which writes dest. */
    public void downloadAds(File dest, SomAdInfo info) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url(info.getSrc()).openConnection();
        try {
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, conn.getResponseCode(), conn.getResponseMessage());
            response.setEntity(new InputStreamEntity(conn.getInputStream(), conn.getContentLength()));
            DownloadFile.onStartAdsDownload(dest, response);
        } finally {
            conn.disconnect();
        }
    }

    /** GET /kakao/connected?kakao_id=..&version=..&user_id=.. (username arrives URL-encoded). */
    public KakaoConnectedResult connectedKakao(String kakaoUserId, String encodedUsername, int version) throws IOException {
        String query = form("kakao_id", kakaoUserId, "version", String.valueOf(version)) + "&user_id=" + encodedUsername;
        return must(mParser.parseKakaoConnected(call("GET", "/kakao/connected?" + query, null, mAuth, null)));
    }

    /** POST /kakao/withdraw (form kakao_id) */
    public KakaoWithdraw withdrawKakao(Context context) throws IOException {
        String body = form("kakao_id", KakaoUtils.getKakaoApiId(context));
        return must(mParser.parseKakaoWithdraw(call("POST", "/kakao/withdraw", body, mAuth, null)));
    }

    /** POST /oauth/external (form from, id, email, extern) */
    public LoginResult loginExternal(Bundle args) throws IOException {
        String body = form("from", args.getString("from"), "id", args.getString("id"), "email", args.getString("email"),
                "extern", args.getString("extern"));
        return parseLogin(call("POST", "/oauth/external", body, mAuth, null));
    }

    /** POST /kakao/login (form kakaoid, version) */
    public LoginResult loginKakao(Bundle args) throws IOException {
        String body = form("kakaoid", args.getString("id"), "version", String.valueOf(args.getInt("version")));
        return parseLogin(call("POST", "/kakao/login", body, mAuth, null));
    }

    /** POST /kakao/convert (form: the bundle's entries); returns data.nonce. */
    public String convertKakao(Bundle args) throws IOException {
        StringBuilder body = new StringBuilder();
        for (String key : args.keySet()) {
            body.append(body.length() == 0 ? "" : "&").append(form(key, String.valueOf(args.get(key))));
        }
        JSONObject data = json(call("POST", "/kakao/convert", body.toString(), mAuth, null)).optJSONObject("data");
        return data == null ? "" : data.optString("nonce");
    }

    /** GET /sync/items?rev=N */
    public JSONObject checkItem(int rev) throws IOException {
        return json(call("GET", "/sync/items?rev=" + rev, null, mAuth, null));
    }

    /** POST /sync/items, body = the item JSON */
    public JSONObject updateItem(String body) throws IOException {
        return json(call("POST", "/sync/items", body, mAuth, null));
    }

    /** GET /sync/folders?rev=N */
    public JSONObject checkFolder(int rev) throws IOException {
        return json(call("GET", "/sync/folders?rev=" + rev, null, mAuth, null));
    }

    /** POST /sync/folders, body = the folder JSON; the reply carries the top-level "rev". */
    public JSONObject updateFolder(String body) throws IOException {
        return json(call("POST", "/sync/folders", body, mAuth, null));
    }

    /** POST /pay */
    public Pay pay(String orderId, String productId, int price, String currency, String appVersion, long purchaseTime,
            int itemId, String purchaseToken, String googleAccount, String mobileNetwork) throws IOException {
        String body = form("order_id", orderId, "product_id", productId, "price", String.valueOf(price), "currency", currency,
                "app_version", appVersion, "purchase_time", String.valueOf(purchaseTime), "item_id", String.valueOf(itemId),
                "purchase_token", purchaseToken, "google_account", googleAccount, "mobile_network", mobileNetwork);
        return must(mParser.parsePay(call("POST", "/pay", body, mAuth, null)));
    }

    /** POST /pay/token (form purchase_token); true when the reply code is 200. */
    public Boolean updateToken(String purchaseToken) throws IOException {
        return mParser.parseUpdateToken(call("POST", "/pay/token", form("purchase_token", purchaseToken), mAuth, null));
    }

    /**
     * One HTTP round trip. path is appended to the base URL unless it is already absolute. A body
     * starting with '{' goes as JSON, any other body as a form. With dest the reply bytes are
     * written there and null is returned, otherwise the reply text. A status other than 2xx
     * throws IOException. Also used by OAuth.
     */
    public static String call(String method, String path, String body, String auth, File dest) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url(path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (auth != null) {
                conn.setRequestProperty("Authorization", auth);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", body.startsWith("{")
                        ? "application/json; charset=UTF-8" : "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            InputStream is = conn.getInputStream();
            OutputStream out = dest != null ? new FileOutputStream(dest) : new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                is.close();
                out.close();
            }
            return dest != null ? null : ((ByteArrayOutputStream) out).toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** A path on the server (base URL from "somtodo.api.base"), or an absolute URL as given. */
    private static URL url(String path) throws IOException {
        return new URL(path.contains("://") ? path : System.getProperty("somtodo.api.base", AlbeTorUrls.API_BASE_URL) + path);
    }

    /** "k1=v1&k2=v2", URL-encoded; pairs whose value is null are left out. */
    private static String form(String... pairs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static JSONObject json(String reply) throws IOException {
        try {
            return new JSONObject(reply);
        } catch (JSONException e) {
            throw new IOException("Not a JSON reply", e);
        }
    }

    /** The parser returns null only for a reply that is not JSON. */
    private static <T> T must(T result) throws IOException {
        if (result == null) {
            throw new IOException("Not a JSON reply");
        }
        return result;
    }

    /** Envelope plus data {oauth_token, oauth_token_secret, tmpid?, tmppw?, version?}. */
    private static LoginResult parseLogin(String reply) throws IOException {
        JSONObject jo = json(reply);
        LoginResult result = new LoginResult();
        result.setResult(jo.optString("result"));
        result.setCode(jo.optInt("code"));
        result.setMsg(jo.optString("msg"));
        JSONObject data = jo.optJSONObject("data");
        if (data != null) {
            result.setDataStatus(true);
            result.setOauthToken(data.optString("oauth_token"));
            result.setOauthTokenSecret(data.optString("oauth_token_secret"));
            result.setTmpId(data.optString("tmpid", null));
            result.setTmpPw(data.optString("tmppw", null));
            result.setVersion(data.optInt("version"));
        }
        return result;
    }
}
