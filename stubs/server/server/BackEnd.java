// Stand-in for the viewer's back end, which is not part of this project. It serves the host page
// (with jettyPort set to its WebSocket port, or with nows to its HTTP port, which refuses the
// socket), the studies folder, and the study's blocks over WebSocket and HTTP. The same class on
// a second port is the stream server.
// Run: BackEnd STUDIES WWW HTTPPORT WSPORT STREAMPORT [nows]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BackEnd extends WebSocketServer {
    static File s_studies;
    static Map<String, Iterator<String>> s_sessions = new ConcurrentHashMap<>();
    public static List<String> s_dropped = new CopyOnWriteArrayList<>();

    BackEnd(int port) {
        super(new InetSocketAddress(port));
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]),
              Integer.parseInt(args[4]), args.length < 6);
    }

    public static void start(File studies, File www, int httpPort, int wsPort, int streamPort, boolean webSocket) throws Exception {
        s_studies = studies;
        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            File file = path.startsWith("/studies/") ? new File(studies, path.substring(9)) : new File(www, path);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            if (path.endsWith(".html"))
                body = new String(body).replace("jettyPort = 8081", "jettyPort = " + (webSocket ? wsPort : httpPort)).getBytes();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "text/javascript" : "text/xml");
            reply(ex, file.isFile() ? 200 : 404, body);
        });
        http.createContext("/EPVWeb/epvweb/epv", ex -> {
            String query = ex.getRequestURI().getQuery();
            String uid = query.replaceAll(".*cStudy=([^&]*).*", "$1");
            String answer = "";
            if (query.contains("KillSession=Yes")) {
                s_sessions.remove(uid);
                s_dropped.add(uid);
                System.out.println("Session dropped: " + uid);
            } else {
                Iterator<String> blocks = s_sessions.computeIfAbsent(uid, u -> httpBlocks(u).iterator());
                answer = blocks.hasNext() ? blocks.next() : "";
            }
            reply(ex, 200, answer.getBytes());
        });
        http.start();
        if (webSocket)
            new BackEnd(wsPort).start();
        new BackEnd(streamPort).start();
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The study's images in study order: series, image, UID, file, number of blocks. */
    static List<String[]> images(String uid) {
        List<String[]> images = new ArrayList<>();
        try {
            File dir = new File(s_studies, uid);
            NodeList series = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, "study.xml")).getElementsByTagName("series");
            for (int s = 0; s < series.getLength(); s++) {
                NodeList list = ((Element) series.item(s)).getElementsByTagName("image");
                for (int i = 0; i < list.getLength(); i++) {
                    Element im = (Element) list.item(i);
                    images.add(new String[] {"" + s, "" + i, im.getAttribute("uid"),
                        new File(dir, im.getAttribute("file")).getPath(), im.getAttribute("blocks")});
                }
            }
        } catch (Exception e) {
            System.out.println("Study " + uid + " not read: " + e);
        }
        return images;
    }

    /** The image's file in as many equal blocks as it has. */
    static List<byte[]> blocks(String[] image) {
        List<byte[]> blocks = new ArrayList<>();
        try {
            byte[] data = Files.readAllBytes(new File(image[3]).toPath());
            int count = Integer.parseInt(image[4]);
            for (int c = 0; c < count; c++)
                blocks.add(Arrays.copyOfRange(data, data.length * c / count, data.length * (c + 1) / count));
        } catch (Exception e) {
            System.out.println("Image " + image[2] + " not read: " + e);
        }
        return blocks;
    }

    static List<String> httpBlocks(String uid) {
        List<String> answers = new ArrayList<>();
        for (String[] image : images(uid)) {
            List<byte[]> blocks = blocks(image);
            for (int c = 0; c < blocks.size(); c++)
                answers.add(image[0] + "," + image[1] + "," + c + "," + Base64.getEncoder().encodeToString(blocks.get(c)));
        }
        return answers;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
        throws org.java_websocket.exceptions.InvalidDataException {
        ServerHandshakeBuilder response = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        response.put("Sec-WebSocket-Protocol", request.getFieldValue("Sec-WebSocket-Protocol"));
        return response;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(images(handshake.getFieldValue("Sec-WebSocket-Protocol").substring(1)));
    }

    /** g&lt;ord&gt;|s,i,s,i... and i&lt;s&gt;,&lt;i&gt; name images; s&lt;ord&gt;|a,b the images a to b in study order. */
    @Override
    public void onMessage(WebSocket conn, String msg) {
        List<String[]> images = conn.getAttachment();
        String[] n = msg.substring(Math.max(msg.indexOf('|'), 0) + 1).split(",");
        List<String[]> named = new ArrayList<>();
        if (msg.startsWith("s"))
            named.addAll(images.subList(Integer.parseInt(n[0]), Math.min(Integer.parseInt(n[1]) + 1, images.size())));
        else
            for (int k = 0; k + 1 < n.length; k += 2)
                for (String[] image : images)
                    if (image[0].equals(n[k]) && image[1].equals(n[k + 1]))
                        named.add(image);
        for (String[] image : named) {
            if (image[2] == null)
                continue;
            List<byte[]> blocks = blocks(image);
            for (int c = 0; c < blocks.size(); c++)
                conn.send(ByteBuffer.allocate(12 + blocks.get(c).length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(Integer.parseInt(image[0])).putInt(Integer.parseInt(image[1])).putInt(c).put(blocks.get(c)).flip());
            conn.send(image[2]);
            image[2] = null;
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.out.println("WebSocket error: " + e);
    }

    @Override
    public void onStart() {
    }
}
