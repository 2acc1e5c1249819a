package com.calretro.epvweb.client;

/** The stream server sends the same frames as the study's streaming socket. */
public class ERStreamServerConnection {
    public ERStreamServerConnection(ERStudyClient study, String url) {
        // The socket is named by the study UID with a leading "c".
        study.ConnectToStreamingSocket(study, "c" + study.GetStudyUID(), url);
    }
}
