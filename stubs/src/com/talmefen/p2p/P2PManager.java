// Stand-in for the maker's P2P/VOD engine (a native library that can't be had here). It keeps the
// settings of its vod.ini text and serves the engine's local HTTP API on localhost: the manual
// download list (vttcmd/downmanual_add.do, downmanual_del.do, downmanual_inf.do, downinfo.do) and
// played URLs (playlist/play2a/...) that redirect to their source. It moves no data between peers
// and caches no media.
package com.talmefen.p2p;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single shared instance is kept per working folder: init2 replaces it only when the path
 * changes, and otherwise loads the new ini lines over the settings already held, so keys left out
 * of the new text keep their old values. start opens a loopback socket on the http_port setting (0
 * lets the system pick a port) on a background thread, sets the status to 200 or -1, runs the
 * matching callback, and then answers one connection at a time until stop closes the socket.
 * getPlayedUrl and the p.m3u8 route both record the SHA-1 hex of a URL against that URL, and a
 * later request for that hex under /playlist/play2a/ is answered with a 302 redirect to the URL.
 */
public class P2PManager {

    private static P2PManager manager = null;

    private final String path;
    private final Properties config = new Properties();
    private String cachePath;
    private ServerSocket server = null;
    private int statusCode = 0;
    private Runnable errorEvent = null;
    private Runnable successEvent = null;
    private final Set<String> downloads = new LinkedHashSet<String>();
    private final Map<String, String> played = new ConcurrentHashMap<String, String>();

    private P2PManager(String path) {
        this.path = path;
    }

    public static P2PManager get() {
        return manager;
    }

    /** The engine for the working folder, with the settings of the ini text (key=value lines). */
    public static synchronized P2PManager init2(String path, String ini) {
        if (manager == null || !manager.path.equals(path)) {
            manager = new P2PManager(path);
        }
        try {
            manager.config.load(new StringReader(ini));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        manager.cachePath = manager.config.getProperty("cache_path");
        return manager;
    }

    public String getPath() {
        return path;
    }

    public boolean checkLib() {
        return new File(path).isDirectory();
    }

    public void setDebug(boolean debug) {
        config.setProperty("debug", String.valueOf(debug));
    }

    public void setErrorEvent(Runnable event) {
        errorEvent = event;
    }

    public void setSuccessEvent(Runnable event) {
        successEvent = event;
    }

    /** Opens the local API in the background; 200 once it listens, -1 when it can't. */
    public void start() {
        new Thread(() -> {
            try {
                server = new ServerSocket(Integer.parseInt(config.getProperty("http_port", "0")), 50,
                        InetAddress.getLoopbackAddress());
                statusCode = 200;
                if (successEvent != null) successEvent.run();
            } catch (IOException e) {
                statusCode = -1;
                if (errorEvent != null) errorEvent.run();
                return;
            }
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException e) {
                    // closed by stop(), or a client that went away
                }
            }
        }).start();
    }

    public boolean isRunning() {
        return server != null && !server.isClosed();
    }

    public void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
        }
        statusCode = 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getHttpPort() {
        return isRunning() ? server.getLocalPort() : Integer.parseInt(config.getProperty("http_port", "0"));
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String path) {
        cachePath = path;
    }

    public boolean isCached() {
        return cachePath != null && new File(cachePath).isDirectory();
    }

    public String getPossiblePreCachePath(String sha) {
        return cachePath + "/" + sha;
    }

    /** The cached copy of the url, or "" when there is none. */
    public String getPreCachePath(String url) {
        String file = getPossiblePreCachePath(sha1(url));
        return new File(file).isFile() ? file : "";
    }

    public void writeconfig(String ini) {
        try (FileWriter out = new FileWriter(new File(path, "vod.ini"))) {
            out.write(ini);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String base() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getHttpPort() + "/playlist/play2a/";
    }

    public String getPlayedUrl(String url) {
        String sha = sha1(url);
        played.put(sha, url);
        return base() + sha;
    }

    public String getPlayedUrl0(String url, String playNow) {
        return getPlayedUrl(url);
    }

    public String getPlayedUrl1(String url, String playNow) {
        return getPlayedUrl(url);
    }

    public String getPlayedUrl2(String url, String playNow) {
        return getPlayedUrl(url);
    }

    /** The request that opens a session for the url; its answer is the session's name. */
    public String getPrepareUrl(String url, String sha, String originHead, String accHead, String extra, String playNow) {
        return base() + "p.m3u8?use_session=yes&open_only=yes&zap=" + encode(accHead.isEmpty() ? originHead : accHead)
                + "&url=" + encode(url);
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String[] request = String.valueOf(in.readLine()).split(" ");
        String target = request.length > 1 ? request[1] : "/";
        int q = target.indexOf('?');
        String route = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<String, String>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String url = query.get("url");
        OutputStream out = socket.getOutputStream();
        try {
            if (route.equals("/vttcmd/downmanual_add.do") && url != null) {
                synchronized (downloads) {
                    downloads.add(url);
                }
                reply(out, 200, new JSONObject().put("result", "ok").put("url", url).toString());
            } else if (route.equals("/vttcmd/downmanual_del.do") && url != null) {
                boolean removed;
                synchronized (downloads) {
                    removed = downloads.remove(url);
                }
                reply(out, 200, new JSONObject().put("result", removed ? "ok" : "none").put("url", url).toString());
            } else if (route.equals("/vttcmd/downinfo.do") && url != null) {
                boolean queued;
                synchronized (downloads) {
                    queued = downloads.contains(url);
                }
                reply(out, 200, new JSONObject().put("url", url).put("state", queued ? "queued" : "none").toString());
            } else if (route.equals("/vttcmd/downmanual_inf.do")) {
                synchronized (downloads) {
                    reply(out, 200, new JSONArray(downloads).toString());
                }
            } else if (route.equals("/playlist/play2a/p.m3u8") && url != null) {
                String sha = sha1(url);
                played.put(sha, url);
                reply(out, 200, sha);
            } else if (route.startsWith("/playlist/play2a/") && played.containsKey(route.substring(17))) {
                out.write(("HTTP/1.0 302 Found\r\nLocation: " + played.get(route.substring(17)) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            } else {
                reply(out, 404, "");
            }
        } catch (org.json.JSONException e) {
            reply(out, 500, e.getMessage());
        }
        out.flush();
    }

    private static void reply(OutputStream out, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + code + "\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
