// Stand-in for WeChat's web API (a sign-in service that no machine here reaches): it exchanges a login code
// for an access token and serves the profile of the one player it knows, on 127.0.0.1 at a free port.
package wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class WeChatWebApi {
	private final String appid;
	private final String secret;
	private final Map<String, Object> profile;
	/**
	 * Tokens never expire here, while the real API's access tokens do.
	 */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private HttpServer server;

	// profile: openid, unionid, nickname, sex, headimgurl
	public WeChatWebApi(String appid, String secret, Map<String, Object> profile) {
		this.appid = appid;
		this.secret = secret;
		this.profile = profile;
	}

	// starts the server; answers its address, to be given as the plugin's apiurl
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sns/oauth2/access_token", exchange -> {
			Map<String, String> q = query(exchange);
			if (appid.equals(q.get("appid")) && secret.equals(q.get("secret")) && q.get("code") != null
					&& "authorization_code".equals(q.get("grant_type"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, (String) profile.get("openid"));
				Map<String, Object> answer = new HashMap<String, Object>();
				// The real API's answer also carries expires_in, refresh_token and scope; this one
				// carries only the token and openid.
				answer.put("access_token", token);
				answer.put("openid", profile.get("openid"));
				reply(exchange, answer);
			} else {
				reply(exchange, error(40029, "invalid appid, secret or code"));
			}
		});
		server.createContext("/sns/userinfo", exchange -> {
			Map<String, String> q = query(exchange);
			String openid = tokens.get(String.valueOf(q.get("access_token")));
			reply(exchange, openid != null && openid.equals(q.get("openid")) ? profile : error(40001, "invalid access_token"));
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, Object> error(int errcode, String errmsg) {
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("errcode", errcode);
		answer.put("errmsg", errmsg);
		return answer;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return q;
	}

	private static void reply(HttpExchange exchange, Map<String, Object> answer) throws IOException {
		byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
