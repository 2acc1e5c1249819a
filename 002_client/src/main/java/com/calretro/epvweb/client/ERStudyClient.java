/*
 * Client-side study that splits its study URL into protocol, server, port and query parts. Once
 * the study XML parses, it starts image streaming through one of three routes. The first is a
 * WebSocket to a Jetty port. The second is a stream-server connection, used when a stream server
 * port is set. The third is HTTP through the page-global doc object, used when websockets are
 * unsupported or fail. Incoming frames reach BlockReceived, which fills texture block descriptors
 * and notifies the image. View-priority requests become short text messages: they are sent at once
 * if the socket is open, otherwise kept as one pendingMsg that SocketOpened flushes.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;

public class ERStudyClient extends ERStudy {

    String m_strPatientDOB;
    String m_strPatientSex;
    /**
     * Display text built by SetStudyParams, for example "(45 years old)", or empty when the age
     * string cannot be read.
     */
    String m_strPatientAge;
    String m_strAccn;
    String m_strDescription;

    /**
     * Either "http" or "https"; the streaming methods test for "https" by checking that the length
     * is greater than 4.
     */
    public String m_strProtocol;
    public String m_strServer;
    /**
     * Stays "80" unless the URL names a port, even for https; the HTTP streaming URLs leave out
     * the port only when it equals "80".
     */
    public String m_strPort;
    /**
     * Path from the first slash, then cut to the query string (including the "?") when one follows
     * the path.
     */
    public String m_strParams;

    public String m_strWSPort;
    public String m_strWSSPort;

    /**
     * While the plain port is null or empty, StartImageStreaming uses the Jetty websocket route
     * instead of the stream server.
     */
    public String m_strStreamServerPort = null;
    public String m_strStreamServerSecurePort = null;

    public ERStudyClient(ERDoc pDoc, String url) {
        super(pDoc, url);

        m_strProtocol = "http";
        m_strPort = "80";

        int prefixLength = m_strProtocol.length();
        String address = url.substring(prefixLength, url.length());

        int index = address.indexOf("://");
        // "://" found at position 1 means an "s" followed "http", so the URL is https; at position
        // 0 it stays http.
        if (index > 0)
            m_strProtocol = m_strProtocol + "s";
        address = address.substring(index + 3);

        index = address.indexOf(":");
        int index2 = address.indexOf("/");

        // The colon counts as a port separator only when it comes before the first slash, e.g.
        // "host:8080/a?b=1" gives server "host", port "8080", params "/a?b=1".
        if (index > 0 && index < index2) {
            m_strServer = address.substring(0, index);
            m_strPort = address.substring(index + 1, index2);

            m_strParams = address.substring(index2, address.length());
        } else if (index2 > 0) {
            m_strServer = address.substring(0, index2);

            m_strParams = address.substring(index2, address.length());
        } else {
            m_strServer = address;
            m_strParams = "/";
        }

        index = m_strParams.indexOf("?");
        if (index > 0) {
            // Keeps only the query part, e.g. "/viewer?study=5" becomes "?study=5"; a path without
            // "?" is kept whole.
            m_strParams = m_strParams.substring(index);
        }

    }

    @Override
    public boolean InitFromXML(String xml) {
        ERStudyXMLParserGWT parser = new ERStudyXMLParserGWT(this);

        // On success the images are set up before streaming starts, so incoming blocks find their
        // image descriptors.
        if (parser.parse(xml)) {
            InitAllImages(null);
            StartImageStreaming();
            ReadjustImgPriorities(-1, -1);
            status = 2;
            return true;
        }

        // A failed parse with no series still sets status 2, the same status a successful parse
        // gives.
        if (NumSeries() == 0)
            status = 2;
        return false;
    }

    @Override
    public ERSeries SeriesFactory(String UID, String desc, String mod) {
        return new ERSeriesClient(UID, desc, mod);
    }

    @Override
    public void SetStudyParams(String UID, String SID, String name,
                               String date, boolean bLocal, String dob, String age,
                               String sex, String accn, String description) {
        super.SetStudyParams(UID, SID, name, date, bLocal, dob, age, sex, accn,
            description);
        m_strPatientAge = "";
        if (age != null) {
            int number = -1;
            try {
                // Age is expected as three digits plus a unit letter, e.g. "045Y" gives 45 years;
                // a short or non-numeric value throws, leaves number at -1, and the age stays
                // empty.
                number = Integer.parseInt(age.substring(0, 3));
            } catch (Exception e) {
            }

            if (number >= 0 && age.length() == 4) {
                String unit = "";
                // Plural wording is used only above 1, so "000D" and "001D" both take the singular
                // word.
                if (age.charAt(3) == 'Y')
                    unit = " "
                        + (number > 1 ? ERStringResource.year_plural() : ERStringResource.year());
                if (age.charAt(3) == 'M')
                    unit = " "
                        + (number > 1 ? ERStringResource.month_plural() : ERStringResource.month());
                if (age.charAt(3) == 'W')
                    unit = " "
                        + (number > 1 ? ERStringResource.week_plural() : ERStringResource.week());
                if (age.charAt(3) == 'D')
                    unit = " "
                        + (number > 1 ? ERStringResource.day_plural() : ERStringResource.day());
                // An unknown unit letter leaves unit empty, and then no age text is produced.
                if (!unit.isEmpty()) {
                    m_strPatientAge = "(" + Integer.toString(number) + unit + " "
                        + ERStringResource.old() + ")";
                }
            }
        }

        m_strPatientSex = "";
        if (sex != null && sex.compareTo("F") == 0)
            m_strPatientSex = ERStringResource.female();
        if (sex != null && sex.compareTo("M") == 0)
            m_strPatientSex = ERStringResource.male();
        // Codes other than "F" and "M" are shown raw after the sex label; a null or empty code
        // gives empty text.
        if (m_strPatientSex.isEmpty() && sex != null && !sex.isEmpty())
            m_strPatientSex = ERStringResource.sex() + ": " + sex;
    }

    public void BlockReceived(int nSeries, int nImage, int nChunk,
                              ArrayBuffer arrayBuffer, String base64) {
        ERSeries ser = GetSeries(nSeries);
        if (ser != null) {
            // An image index that is out of range for the series makes the frame be ignored.
            ERImageGLn img = (ERImageGLn) ser.GetImage(nImage);
            if (img == null)
                return;

            // Chunk numbers below -99 address the thumbnail
            if (nChunk < -99) {
                img = (ERImageGLn) img.GetThumbnail();
                // Maps the thumbnail range back to chunk indices, e.g. -100 gives chunk 0 and -103
                // gives chunk 3, so the code below always sees a non-negative chunk here.
                nChunk = -nChunk - 100;
            }

            // A negative chunk carries the whole image in one buffer: the buffer becomes pTexels
            // and every block is marked done with no data of its own.
            if (nChunk < 0) { // This is a whole image
                if (nChunk == -4) // Thumbnail
                    img = (ERImageGLn) img.GetThumbnail();

                img.pTexels = arrayBuffer;
                for (int cBlock = 0; cBlock < img.GetNumBlocks(); cBlock++) {
                    JTextureBlock tb = img.GetBlockDescriptor(cBlock);
                    tb.pData = null;
                    tb.pData2 = 0;
                    tb.status = 2;

                    // Each block is reported separately, so the image gets one BlockDownloaded
                    // call per block even though only one buffer arrived.
                    img.BlockDownloaded(tb.ordinal);
                }
                return;
            }

            JTextureBlock tb = img.GetBlockDescriptor(nChunk);
            if (tb != null) {
                // Binary data takes precedence over base64; pData2 records which form pData holds,
                // 0 for an ArrayBuffer and 1 for a base64 string.
                if (arrayBuffer != null) {
                    tb.pData = arrayBuffer;
                    tb.pData2 = 0;
                } else if (base64 != null) {
                    tb.pData = base64;
                    tb.pData2 = 1;
                }
                // A frame carrying neither form leaves the block's status untouched and sends no
                // notification.
                if (tb.pData != null) {
                    tb.status = 2;
                    img.BlockDownloaded(tb.ordinal);
                }
            }
        }
    }

    String pendingMsg = null;

    /**
     * Consumes the queued message, and "o" stands in when nothing is queued. For URL use, commas
     * become underscores, e.g. "i2,5" becomes "i2_5".
     */
    String GetPendingMsg(boolean bForURLParam) {
        String ret = pendingMsg;
        if (ret == null)
            return "o";

        if (bForURLParam) {
            ret = ret.replace(',', '_');
        }
        pendingMsg = null;
        return ret;
    }

    public static void SocketOpened(ERStudyClient pStudy,
                                    JavaScriptObject ws) {
        EPVWebViewer.jsConsoleLog("Socket opened!");
        // Saving the socket switches the priority methods from queuing to sending directly.
        pStudy.webSocket = ws;
        if (pStudy.pendingMsg != null) {
            pStudy.WebSocketSend(ws, pStudy.pendingMsg);
        }

        pStudy.pendingMsg = null;
    }

    public static void SocketError(ERStudyClient pStudy, int test_count) {
        // The socket callback always passes 0, so an error in the socket always falls back to HTTP
        // streaming.
        if (test_count <= 4) {
            EPVWebViewer.jsConsoleLog("Streaming over websockets failed.");
            pStudy.StartStreamingHTTP();
        }

        EPVWebViewer.jsConsoleLog("Testcount 4 exceded");
    }

    /**
     * Sends only while the socket is open (readyState 1), otherwise the message is dropped; send
     * errors are shown in an alert.
     */
    public native void WebSocketSend(JavaScriptObject socket, String message) /*-{
        try {
            if (socket.readyState == 1) {
                socket.send(message);
            }
        }
        catch (err) {
            alert(err.description);
        }
    }-*/;

    /**
     * The subprotocol name carries the study ID, and binaryType "arraybuffer" makes binary frames
     * arrive as ArrayBuffer. The first three 32-bit integers of a frame are passed on as series,
     * image and chunk numbers. Text frames go to ImageDownloaded.
     */
    public native void ConnectToStreamingSocket(ERStudy study, String name,
                                                String url) /*-{
        try {
            var socket = new WebSocket(url, name);
            socket.binaryType = "arraybuffer";
            socket.onopen = function() {
                $wnd.jsConsoleLog("ConnectToStreamingSocket.Opened");
                $entry(@com.calretro.epvweb.client.ERStudyClient::SocketOpened(Lcom/calretro/epvweb/client/ERStudyClient;Lcom/google/gwt/core/client/JavaScriptObject;)(study, socket));
            }
            socket.onerror = function(error) {
                $wnd.jsConsoleLog("ConnectToStreamingSocket.onError");
                $entry(@com.calretro.epvweb.client.ERStudyClient::SocketError(Lcom/calretro/epvweb/client/ERStudyClient;I)(study, 0));
            }
            socket.onmessage = function(e) {
                var arr = e.data;
                if (arr instanceof ArrayBuffer) {
                    var h = new Int32Array(arr, 0, 3);
                    $wnd.jsConsoleLog("SocketStreamingMsg ImageIndex: " + h[0] + ":" + h[1] + ":" + h[2]);
                    study.@com.calretro.epvweb.client.ERStudyClient::BlockReceived(IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(h[0], h[1], h[2], arr, null);
                }
                else if (typeof arr == "string") {
                    $wnd.jsConsoleLog("SocketStreamingMsg RAW: " + arr);
                    study.@com.calretro.epvweb.epvlib.erbase.ERStudy::ImageDownloaded(ILjava/lang/String;ILjava/lang/String;)(0, arr, 0, null);
                }
            }
        } catch (e) {
            throw e;
        }
    }-*/;

    /**
     * Reads a port published as a page global and returns it as text, or an empty string when it
     * is not set.
     */
    public static native String getJettyPort() /*-{
        return $wnd.jettyPort ? "" + $wnd.jettyPort : "";
    }-*/;

    public static native String getJettyPortSecure() /*-{
        return $wnd.jettyPortSecure ? "" + $wnd.jettyPortSecure : "";
    }-*/;

    /**
     * Hands the streaming job to the page-global doc object, then starts it with getNext; any
     * script error is swallowed, so no fallback follows.
     */
    public native void DownloadOverHTTP2(String url, ERStudyClient study,
                                         String studyUID, int nPriority) /*-{
        try {
            $wnd.jsConsoleLog("DownloadOverHTTP");
            $wnd.doc.epvstudy = study;
            $wnd.doc.priority = nPriority;
            $wnd.doc.streamingUID = studyUID;
            $wnd.doc.streamingURL = url;
            $wnd.doc.sessionParams = "cStudy=" + studyUID + "&UID=1";
            $wnd.doc.selectActive = 0;
            $wnd.doc.getNext();
        } catch (e) {
        }
    }-*/;

    /**
     * The URL already holds a query string, so the kill flag is appended with "&".
     */
    public native void DropTomcatDoc(String url) /*-{
        $wnd.jsConsoleLog("DownloadOverHTTP drop docs");
        $wnd.doc.streamingURL = url + "&KillSession=Yes";
        $wnd.doc.doWork();
    }-*/;

    /**
     * Stays null until SocketOpened runs, so messages sent earlier go to pendingMsg.
     */
    JavaScriptObject webSocket = null;

    void StartStreamingWS() {
        String wsurl = "";
        EPVWebViewer.jsConsoleLog("StartStreamingWS m_strURL:" + m_strURL);
        // With the "dud" URL the socket goes to the host serving the page, and its protocol
        // decides between ws and wss.
        if (m_strURL.equals("dud")) {
            String port;
            if (Window.Location.getProtocol().contains("s")) {
                wsurl += "wss://";
                port = getJettyPortSecure();
            } else {
                wsurl += "ws://";
                port = getJettyPort();
            }

            wsurl += Window.Location.getHostName() + ":" + port + "/";
        } else {
            wsurl = "ws";


            String wsport;
            if (m_strProtocol.length() > 4) {  //HTTPS
                wsurl += "s";
                wsport = getJettyPortSecure();
            } else
                wsport = getJettyPort();

            if (wsport == null || wsport.isEmpty())
                wsport = getJettyPort();
            if (wsport == null || wsport.isEmpty())
                wsport = "8081";
            EPVWebViewer.jsConsoleLog("StartStreamingWS m_strServer:" + m_strServer);
            wsurl += "://" + m_strServer + ":" + wsport + "/";
        }

        // The subprotocol "c" plus the study UID tells the server which study to stream.
        ConnectToStreamingSocket(this, "c" + GetStudyUID(), wsurl);
    }

    ERStreamServerConnection streamServerConnection = null;

    void StartStreamServerConnection() {
        String wsurl = "";

        if (m_strURL.equals("dud")) {
            if (Window.Location.getProtocol().contains("s")) {
                wsurl += "wss://";
            } else {
                wsurl += "ws://";
            }

            // The "dud" case always uses port 8091 on the page host.
            int port = 8091;
            wsurl += Window.Location.getHostName() + ":" + port + "/";
        } else {
            wsurl = "ws";

            String wsport;
            if (m_strProtocol.length() > 4) {  //HTTPS
                wsurl += "s";
                wsport = m_strStreamServerSecurePort;
            } else {
                wsport = m_strStreamServerPort;
            }

            // With no configured stream-server port, the URL carries no port, so the scheme's
            // default port applies.
            if(wsport == null || wsport.isEmpty()) {
                wsurl += "://" + m_strServer + "/";
            }
            else {
                wsurl += "://" + m_strServer + ":" + wsport + "/";
            }
        }

        streamServerConnection = new ERStreamServerConnection(this, wsurl);
    }

    /**
     * Builds the same servlet URL as StartStreamingHTTP, but asks the page doc object to end the
     * session.
     */
    public void DropTomcatDocModel() {
        String url = m_strProtocol + "://" + m_strServer;

        if (!m_strPort.equals("80")) {
            url += (":" + m_strPort);
        }
        url += "/";

        url += "EPVWeb/epvweb/epv";

        String param = "?cStudy=" + GetStudyUID();

        String refer = Window.Location.getProtocol() + "//"
            + Window.Location.getHostName();
        param += "&RefererHost=" + refer;
        param += "&ParentSession=" + Cookies.getCookie("sessionid");

        url += param;

        DropTomcatDoc(url);

    }

    void StartStreamingHTTP() {
        String url = m_strProtocol + "://" + m_strServer;

        if (!m_strPort.equals("80")) {
            url += (":" + m_strPort);
        }
        url += "/";

        url += "EPVWeb/epvweb/epv";

        String param = "?cStudy=" + GetStudyUID();

        String refer = Window.Location.getProtocol() + "//"
            + Window.Location.getHostName();
        param += "&RefererHost=" + refer;
        param += "&ParentSession=" + Cookies.getCookie("sessionid");

        url += param;

        // Priority -1 is passed on to the page doc object as its priority value.
        DownloadOverHTTP2(url, this, GetStudyUID(), -1);
    }

    public void StartImageStreaming() {
        if (ERHostCaps.SupportWebsocket()) {
            // Only errors thrown while the socket is being set up reach this catch; later socket
            // errors go through SocketError.
            try {
                if (m_strStreamServerPort == null || m_strStreamServerPort.isEmpty()) {
                    StartStreamingWS();
                } else {
                    // a stream server port is configured, use the stream server
                    StartStreamServerConnection();
                }
            } catch (Exception e1) {
                EPVWebViewer
                    .jsConsoleLog("Error while trying to stream through websocket, switching to http.");
                StartStreamingHTTP();
            }
        } else
            StartStreamingHTTP();
    }

    /**
     * Encoded as "s<nOrdinal>|<start>,<end>". Only the latest unsent request is kept, since each
     * new one overwrites pendingMsg.
     */
    public void SelectorViewPriorities(int nStart, int nEnd) {
        if (webSocket != null) {
            String msg = "s" + nOrdinal + "|" + nStart + "," + nEnd;
            WebSocketSend(webSocket, msg);
        } else
            pendingMsg = "s" + nOrdinal + "|" + nStart + "," + nEnd;
    }

    /**
     * Encoded as "i<series>,<image>" with no ordinal prefix.
     */
    public void ImageViewPriorities(int nSeries, int nImage) {
        if (webSocket != null) {
            String msg = "i" + nSeries + "," + nImage;
            WebSocketSend(webSocket, msg);
        } else
            pendingMsg = "i" + nSeries + "," + nImage;
    }

    @Override
    public void CombinedViewPriorities(ERArray<int[]> data) {
        String msg = "g" + nOrdinal + "|";

        // Pairs are flattened with commas, e.g. [[1,2],[3,4]] with nOrdinal 7 gives "g7|1,2,3,4";
        // empty data gives "g7|".
        for(int i = 0;i < data.size();i++) {
            msg += data.get(i)[0] + "," + data.get(i)[1];
            if (i != data.size() - 1)
                msg += ",";
        }

        if (webSocket != null) {
            WebSocketSend(webSocket, msg);
        } else
            pendingMsg = msg;
    }
}
