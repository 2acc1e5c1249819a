/*
 * Browser tests that load the compiled viewer page in HtmlUnit against a fresh BackEnd on free
 * ports, and gather the page's console output in log. Each test waits until the expected lines
 * appear. They cover blocks arriving over WebSocket, through the stream server or over HTTP, the
 * study line logged by EPVWebViewer, and the session being dropped when the page is left.
 */
package com.calretro.epvweb.client;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.htmlunit.WebClient;
import org.htmlunit.WebConsole;
import org.junit.Test;

import server.BackEnd;

public class EPVWebViewerTest {
    /**
     * Expected ImageIndex values as series:image:block, matching images of 3 blocks in series 0
     * and of 1 and 2 blocks in series 1.
     */
    static final String[] BLOCKS = {"0:0:0", "0:0:1", "0:0:2", "1:0:0", "1:1:0", "1:1:1"};

    /**
     * A concurrent list, since it is read by the polling test while console calls append to it.
     */
    List<String> log = new CopyOnWriteArrayList<String>();

    static int FreePort() throws Exception {
        // Binding port 0 lets the system pick an unused port, which is free again once the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static List<String> Lines(String prefix, String... items) {
        List<String> lines = new ArrayList<String>();
        for (String item : items)
            lines.add(prefix + item);
        return lines;
    }

    /** Opens the page on a new back end and waits until the expected lines are logged. */
    WebClient Open(boolean webSocket, boolean streamServer, String study, List<String> expected) throws Exception {
        int http = FreePort(), ws = FreePort(), stream = FreePort();
        BackEnd.start(new File("src/test/resources/studies"), new File("target/www"), http, ws, stream, webSocket);
        WebClient client = new WebClient();
        client.getWebConsole().setLogger((WebConsole.Logger) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebConsole.Logger.class}, (proxy, method, args) -> args == null ? true : log.add("" + args[0]) && false));
        String base = "http://localhost:" + http;
        // The study URL points back at the same server, and streamport is added only for
        // stream-server runs.
        client.getPage(base + "/index.html?study=" + base + "/studies/" + study + (streamServer ? "&streamport=" + stream : ""));
        // Polls up to 200 times at 50 ms, about 10 seconds.
        for (int t = 0; t < 200 && !log.containsAll(expected); t++)
            Thread.sleep(50);
        assertTrue(log.toString(), log.containsAll(expected));
        return client;
    }

    @Test
    public void opensStudyStreamsOverWebSocketAndDropsSessionOnClose() throws Exception {
        List<String> expected = Lines("SocketStreamingMsg ImageIndex: ", BLOCKS);
        expected.addAll(Lines("SocketStreamingMsg RAW: ", "1.2.3.1.1", "1.2.3.2.1", "1.2.3.2.2"));
        expected.add("Study 1.2.3, patient Female (45 years old)");
        WebClient client = Open(true, false, "1.2.3/study.xml", expected);
        // With the WebSocket working, the HTTP fallback must not be used.
        assertFalse(log.toString(), log.toString().contains("HTTPStreamingMsg"));

        // Cleared first so that only the drop caused by leaving the page counts.
        BackEnd.s_dropped.clear();
        client.getPage("about:blank");
        for (int t = 0; t < 100 && BackEnd.s_dropped.isEmpty(); t++)
            Thread.sleep(50);
        // Exactly one drop, for study 1.2.3, is expected.
        assertEquals(log.toString(), List.of("1.2.3"), BackEnd.s_dropped);
    }

    @Test
    public void streamsThroughTheStreamServer() throws Exception {
        Open(false, true, "1.2.3/study.xml", Lines("SocketStreamingMsg ImageIndex: ", BLOCKS)).close();
        assertFalse(log.toString(), log.toString().contains("HTTPStreamingMsg"));
    }

    @Test
    public void fallsBackToHttpWhenTheSocketFails() throws Exception {
        // With no WebSocket the blocks are expected to arrive over HTTP.
        Open(false, false, "1.2.3/study.xml", Lines("HTTPStreamingMsg ImageIndex: ", BLOCKS)).close();
        log.clear();
        // A stream server port that makes no valid socket URL
        Open(true, false, "1.2.3/study.xml&streamport=abc", List.of("DownloadOverHTTP")).close();
    }

    @Test
    public void badStudyXmlIsNotOpened() throws Exception {
        // A raw image file is not study XML, so InitFromXML is expected to return false.
        Open(true, false, "1.2.3/pa.raw", List.of("InitFromXML: false, status 2")).close();
    }
}
