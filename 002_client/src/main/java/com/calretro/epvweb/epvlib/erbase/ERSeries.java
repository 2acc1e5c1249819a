/*
 * Holds a series' UID, description, modality and its images in insertion order; GetImage returns
 * null for an index out of range instead of throwing.
 */
package com.calretro.epvweb.epvlib.erbase;

public class ERSeries {
    public String m_strUID;
    public String m_strDescription;
    public String m_strModality;
    ERArray<ERImage> m_images = new ERArray<ERImage>();

    public ERSeries(String UID, String desc, String mod) {
        m_strUID = UID;
        m_strDescription = desc;
        m_strModality = mod;
    }

    public void AddImage(ERImage img) {
        m_images.add(img);
    }

    public int NumImages() {
        return m_images.size();
    }

    public ERImage GetImage(int n) {
        return n >= 0 && n < m_images.size() ? m_images.get(n) : null;
    }
}
