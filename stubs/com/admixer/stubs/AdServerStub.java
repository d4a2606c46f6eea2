/*
 * STAND-IN: a plain local replacement for the ad servers, which are not rebuilt here. It listens on
 * localhost only, on a free port, and answers the library's AP ad requests and house ad requests
 * from what each request asks; it keeps the house click reports it receives. Point the library at
 * it with Common.setAdServer(server.address()).
 */
package com.admixer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class AdServerStub {

	/** A house campaign: what the house server serves for one app key. */
	static class Campaign {
		String adShape, codeType, landingType, landingUrl;
	}

	final HttpServer server;
	final Map<String, Campaign> campaigns = new HashMap<>();
	final List<Map<String, String>> clicks = Collections.synchronizedList(new ArrayList<>());
	int served;

	public AdServerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ap/", this::handleApRequest);
		server.createContext("/house/impress", this::handleHouseRequest);
		server.createContext("/house/click", this::handleClick);
		server.createContext("/house/image/", this::handleImage);
		server.start();
	}

	public String address() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Serves the house ad of adShape ("1" banner, "2" rich) and codeType ("general" image, "html")
	 * to the app key axKey, landing at landingUrl by landingType (web, market, tstore).
	 */
	public synchronized void addHouseCampaign(String axKey, String adShape, String codeType, String landingType, String landingUrl) {
		Campaign c = new Campaign();
		c.adShape = adShape;
		c.codeType = codeType;
		c.landingType = landingType;
		c.landingUrl = landingUrl;
		campaigns.put(axKey, c);
	}

	/** The query of each click report received, oldest first. */
	public List<Map<String, String>> clicks() {
		return new ArrayList<>(clicks);
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void sendError(HttpExchange ex, int status, String message) throws IOException {
		send(ex, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
	}

	static boolean hasKey(Map<String, String> q) {
		String key = q.get("ax_key");
		return key != null && key.length() > 0 && !key.equals("null");
	}

	void handleApRequest(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String shape = q.get("ad_shape");
		if (!hasKey(q) || shape == null) {
			sendError(ex, 400, "ax_key and ad_shape are required");
			return;
		}
		int width, height, pages;
		String impType;
		switch (shape) {
		case "banner": impType = "band"; width = 320; height = 50; pages = 1; break;
		case "interstitial": impType = "frontfull"; width = 640; height = 960; pages = 2; break;
		case "half": impType = "half"; width = 300; height = 250; pages = 2; break;
		default:
			sendError(ex, 400, "unknown ad_shape " + shape);
			return;
		}
		try {
			JSONObject html = new JSONObject();
			for (int page = 1; page <= pages; page++)
				html.put("html_code_" + page, "<html><body><a href=\"http://localhost/landing/" + impType + "/" + page
						+ "\">" + impType + " ad page " + page + "</a></body></html>");
			JSONObject ad = new JSONObject();
			ad.put("ssp_adnet", "adpacker");
			ad.put("width", width);
			ad.put("height", height);
			ad.put("imp_type", impType);
			ad.put("title", "Stand-in " + impType + " ad");
			ad.put("ext_color", "FF8000");
			ad.put("html", html);
			sendJson(ex, ad);
		} catch (JSONException e) {
			sendError(ex, 500, e.toString());
		}
	}

	void handleHouseRequest(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		Campaign c;
		int number;
		synchronized (this) {
			c = campaigns.get(q.get("ax_key"));
			number = ++served;
		}
		if (!hasKey(q) || c == null) {
			sendError(ex, 404, "no house ad for this ax_key");
			return;
		}
		try {
			String adCd = "H" + number;
			JSONObject ad = new JSONObject();
			ad.put("ad_shape", c.adShape);
			ad.put("ad_cd", adCd);
			ad.put("code_type", c.codeType);
			ad.put("landing_url", c.landingUrl);
			ad.put("landing_type", c.landingType);
			ad.put("ext_color", "FFFFFF");
			String link = "<a href=\"" + c.landingUrl + "\">house ad " + adCd + "</a>";
			if ("2".equals(c.adShape))
				ad.put("html", "<html><body>" + link + "</body></html>");
			else if ("html".equals(c.codeType)) {
				ad.put("html", link);
				ad.put("rtb_adnetwork", "house");
			} else
				ad.put("img_url", address() + "/house/image/" + adCd + ".png");
			sendJson(ex, ad);
		} catch (JSONException e) {
			sendError(ex, 500, e.toString());
		}
	}

	void handleImage(HttpExchange ex) throws IOException {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(ex.getRequestURI().getPath().hashCode() & 0x7f7f7f));
		g.fillRect(0, 0, 320, 50);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	void handleClick(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		if (!hasKey(q) || q.get("ad_cd") == null) {
			sendError(ex, 400, "ax_key and ad_cd are required");
			return;
		}
		clicks.add(q);
		send(ex, 200, "application/json", "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
	}
}
