package com.calretro.epvweb.epvlib.jvol;

/** One block of an image's texels; status 2 means downloaded. */
public class JTextureBlock {
    public int ordinal;
    public int status = 0;
    public Object pData;
    public int pData2;
}
