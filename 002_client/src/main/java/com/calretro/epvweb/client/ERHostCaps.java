/*
 * Reports whether the browser window has a WebSocket constructor; !! turns that into a boolean.
 */
package com.calretro.epvweb.client;

public class ERHostCaps {
    public static native boolean SupportWebsocket() /*-{
        return !!$wnd.WebSocket;
    }-*/;
}
