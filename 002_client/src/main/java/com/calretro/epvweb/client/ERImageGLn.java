package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.googlecode.gwtgl.array.ArrayBuffer;

/** The WebGL image. The renderer is not part of this module: the image only keeps its texels. */
public class ERImageGLn extends ERImage {
    public ArrayBuffer pTexels;
    ERImageGLn m_pThumbnail;

    public ERImageGLn(String UID, int nBlocks) {
        super(UID, nBlocks);
    }

    @Override
    public ERImage GetThumbnail() {
        // Made on first use with one block and its descriptor ready, then the same thumbnail is
        // returned every time. It shares the image's UID.
        if (m_pThumbnail == null) {
            m_pThumbnail = new ERImageGLn(m_strUID, 1);
            m_pThumbnail.InitBlocks();
        }
        return m_pThumbnail;
    }
}
