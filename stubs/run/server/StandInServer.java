// Stand-in for the game's servers (update, notice, push and crash log, collect log, top-up
// delivery), which cannot be had. One small HTTP server on 127.0.0.1:
//   java stubs/run/server/StandInServer.java <folder> <port>
// GET serves the folder's files by path (Content-Length, and 206 with just the asked part for a
// Range request). A POST framed as the app frames its packets (byte 174, int length, encoded body,
// byte 175) is decoded and printed; a push request (command 1) is answered with the folder's
// push.json, or an empty string when there is none. Any other POST is a top-up order: printed and
// answered with a JSON body.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request goes through handle, which reads the whole body and passes POSTs to post and all
 * other methods to get; a runtime or I/O error there is printed and answered with 500, and the
 * exchange is closed in every case. In post, a body whose first byte is not 174 is taken as a
 * top-up order. Otherwise the frame is unpacked, and decode removes the position-based offsets in
 * place. The leading unsigned short then picks the collect log (2), the 0x1111 push path, where
 * reply builds the answer to command 1, or the 0x1113 error report. start must run before stop,
 * because stop uses the server that start creates.
 */
public class StandInServer {

	private static final String[] COLLECT_FIELDS = { "time", "tag", "game", "step", "channelid_sub", "imei",
			"model", "screen", "internal", "external", "ram", "cpu", "state" };

	private final File root;
	private final PrintStream out;
	private HttpServer server;

	public StandInServer(File root, PrintStream out) {
		this.root = root;
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs/run/server/StandInServer.java <folder> <port>");
			System.exit(2);
		}
		new StandInServer(new File(args[0]), System.out).start(Integer.parseInt(args[1]));
		System.out.println("serving " + new File(args[0]).getAbsolutePath() + " on 127.0.0.1:" + args[1]);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				post(exchange, exchange.getRequestBody().readAllBytes());
			} else {
				get(exchange);
			}
		} catch (RuntimeException | IOException e) {
			out.println("error on " + exchange.getRequestURI() + ": " + e);
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private void get(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path).getCanonicalFile();
		if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
			out.println("GET " + path + " -> 404");
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int from = 0;
		int to = data.length - 1;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (m != null && m.matches()) {
			from = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty()) {
				to = Math.min(to, Integer.parseInt(m.group(2)));
			}
			if (from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		out.println("GET " + path + " -> " + code + " bytes " + from + "-" + to + "/" + data.length);
		exchange.sendResponseHeaders(code, to - from + 1);
		OutputStream body = exchange.getResponseBody();
		try {
			body.write(data, from, to - from + 1);
		} catch (IOException e) {
			out.println("GET " + path + " closed by the app before the body (a size check)");
		}
	}

	private void post(HttpExchange exchange, byte[] body) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (body.length == 0 || body[0] != (byte) 174) {
			String order = new String(body, StandardCharsets.UTF_8);
			out.println("POST " + path + " top-up order: " + order);
			byte[] reply = "{\"ret\":0,\"msg\":\"delivered\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			return;
		}
		DataInputStream frame = new DataInputStream(new ByteArrayInputStream(body));
		frame.readByte();
		byte[] packet = new byte[frame.readInt()];
		frame.readFully(packet);
		if (frame.readByte() != (byte) 175) {
			throw new IOException("frame has no end byte");
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(decode(packet)));
		int type = in.readShort() & 0xffff;
		if (type == 2) {
			String record = in.readUTF();
			StringBuilder fields = new StringBuilder();
			String[] values = record.split("\\|", -1);
			for (int i = 0; i < values.length; i++) {
				fields.append(i < COLLECT_FIELDS.length ? COLLECT_FIELDS[i] : "field" + i).append('=').append(values[i]).append(' ');
			}
			out.println("POST " + path + " collect log: " + fields.toString().trim());
			exchange.sendResponseHeaders(200, -1);
		} else if (type == 0x1111) {
			int command = in.readByte();
			String content = in.readUTF();
			out.println("POST " + path + " packet type=0x1111 command=" + command + " content=" + content);
			if (command == 1) {
				File push = new File(root, "push.json");
				String json = push.isFile() ? new String(Files.readAllBytes(push.toPath()), StandardCharsets.UTF_8).trim() : "";
				byte[] reply = reply(json);
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			} else {
				exchange.sendResponseHeaders(204, -1);
			}
		} else if (type == 0x1113) {
			byte[] error = new byte[in.readInt()];
			in.readFully(error);
			out.println("POST " + path + " packet type=0x1113 error=" + new String(error));
			exchange.sendResponseHeaders(204, -1);
		} else {
			out.println("POST " + path + " packet of unknown type 0x" + Integer.toHexString(type));
			exchange.sendResponseHeaders(400, -1);
		}
	}

	/** Undoes the app's packet encoding: the byte at 1-based position i had (i*i+4*i)%10 added. */
	static byte[] decode(byte[] data) {
		for (int i = 1; i <= data.length; i++) {
			data[i - 1] = (byte) (data[i - 1] - (i * i + i * 4) % 10);
		}
		return data;
	}

	/** A push reply as HttpConn reads it: 174, int length, one header byte, short 0x2111, the JSON, 175. */
	static byte[] reply(String json) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(packet);
		p.writeByte(0);
		p.writeShort(0x2111);
		p.writeUTF(json);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(frame);
		f.writeByte(174);
		f.writeInt(packet.size());
		f.write(packet.toByteArray());
		f.writeByte(175);
		return frame.toByteArray();
	}
}
