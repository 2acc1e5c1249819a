/*
 * GWT entry point of the viewer. On load it first publishes the page-level block callback, then
 * builds an ERStudyClient for the URL in the "study" page parameter and fetches that URL. It
 * passes the response text to InitFromXML and logs the outcome through the page's jsConsoleLog.
 * Closing the window asks the study to drop its document model; the browser test expects the back
 * end to see that session dropped.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;

/** Opens the study named by the page's "study" parameter. */
public class EPVWebViewer implements EntryPoint {

    public void onModuleLoad() {
        // Published before any request is sent, so $wnd.epvBlockReceived already exists when
        // blocks start arriving.
        ExportBlockReceived();
        String url = Window.Location.getParameter("study");
        final ERStudyClient study = new ERStudyClient(new ERDoc(), url);
        // Null when the page has no streamport parameter; it is set before the study XML is
        // requested.
        study.m_strStreamServerPort = Window.Location.getParameter("streamport");

        RequestCallback callback = new RequestCallback() {
            public void onResponseReceived(Request request, Response response) {
                // GWT calls this for every HTTP status, so an error page's body also reaches
                // InitFromXML and is reported as false.
                boolean ok = study.InitFromXML(response.getText());
                jsConsoleLog("InitFromXML: " + ok + ", status " + study.status);
                if (ok)
                    jsConsoleLog("Study " + study.GetStudyUID() + ", patient " + study.m_strPatientSex
                        + " " + study.m_strPatientAge);
            }

            public void onError(Request request, Throwable e) {
                jsConsoleLog("Study not loaded: " + e.getMessage());
            }
        };
        try {
            new RequestBuilder(RequestBuilder.GET, url).sendRequest(null, callback);
        } catch (RequestException e) {
            // A request that can't even be sent goes to the same onError with a null request, so
            // both failures are logged alike.
            callback.onError(null, e);
        }

        Window.addCloseHandler(new CloseHandler<Window>() {
            public void onClose(CloseEvent<Window> event) {
                // Runs as the page is left; the test triggers this by navigating to about:blank.
                study.DropTomcatDocModel();
            }
        });
    }

    /** The page's doc hands the blocks it downloads to epvBlockReceived(study, series, image, chunk, base64). */
    static native void ExportBlockReceived() /*-{
        $wnd.epvBlockReceived = $entry(function(study, nSeries, nImage, nChunk, base64) {
            study.@com.calretro.epvweb.client.ERStudyClient::BlockReceived(IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(nSeries, nImage, nChunk, null, base64);
        });
    }-*/;

    /**
     * Relies on the host page defining window.jsConsoleLog.
     */
    public static native void jsConsoleLog(String msg) /*-{
        $wnd.jsConsoleLog(msg);
    }-*/;
}
