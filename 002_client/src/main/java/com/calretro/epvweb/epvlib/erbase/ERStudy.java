/*
 * Base of a study. The constructor registers the study with its ERDoc, which gives it an ordinal.
 * Series are kept in insertion order, and subclasses supply XML parsing, series creation and what
 * is done with a priority list. ReadjustImgPriorities builds that list as [series, image] pairs.
 * ImageDownloaded marks all blocks of one image downloaded and lets the image settle its own
 * status.
 */
package com.calretro.epvweb.epvlib.erbase;

import com.calretro.epvweb.epvlib.jvol.JTextureBlock;

public abstract class ERStudy {
    protected String m_strURL;
    protected String m_strStudyUID;
    public int status = 0;
    public int nOrdinal;
    ERArray<ERSeries> m_series = new ERArray<ERSeries>();

    public ERStudy(ERDoc pDoc, String url) {
        m_strURL = url;
        // The ordinal is the study's place in the doc's list, 0 for the first one; registration
        // runs before any subclass constructor body.
        nOrdinal = pDoc.AddStudy(this);
    }

    public abstract boolean InitFromXML(String xml);

    public abstract ERSeries SeriesFactory(String UID, String desc, String mod);

    public abstract void CombinedViewPriorities(ERArray<int[]> data);

    public void SetStudyParams(String UID, String SID, String name,
                               String date, boolean bLocal, String dob, String age,
                               String sex, String accn, String description) {
        // The base class keeps only the UID of these arguments.
        m_strStudyUID = UID;
    }

    public String GetStudyUID() {
        return m_strStudyUID;
    }

    public void AddSeries(ERSeries ser) {
        m_series.add(ser);
    }

    public int NumSeries() {
        return m_series.size();
    }

    public ERSeries GetSeries(int n) {
        return n >= 0 && n < m_series.size() ? m_series.get(n) : null;
    }

    /** Makes the block descriptors of the images of one series, or of every series for null. */
    public void InitAllImages(ERSeries ser) {
        // Series are matched by identity; a series not held by this study gets no descriptors.
        for (ERSeries s : m_series)
            if (ser == null || ser == s)
                for (int i = 0; i < s.NumImages(); i++)
                    s.GetImage(i).InitBlocks();
    }

    /** Asks for every image, the given one first. */
    public void ReadjustImgPriorities(int nSeries, int nImage) {
        ERArray<int[]> data = new ERArray<int[]>();
        // A pair naming no image, such as (-1, -1), adds no first entry, so the list is plain
        // study order. For series of 1 and 2 images, (1, 0) gives [1,0], [0,0], [1,1].
        if (GetSeries(nSeries) != null && GetSeries(nSeries).GetImage(nImage) != null)
            data.add(new int[] {nSeries, nImage});
        for (int s = 0; s < NumSeries(); s++)
            for (int i = 0; i < GetSeries(s).NumImages(); i++)
                if (s != nSeries || i != nImage)
                    data.add(new int[] {s, i});
        CombinedViewPriorities(data);
    }

    /** The image named by its UID, else by its numbers, arrived whole. */
    public void ImageDownloaded(int nSeries, String strUID, int nImage, String strData) {
        ERImage img = null;
        // The UID search covers every series, and the last match wins; the numbers are used only
        // when no UID matches.
        for (ERSeries s : m_series)
            for (int i = 0; i < s.NumImages(); i++)
                if (s.GetImage(i).m_strUID.equals(strUID))
                    img = s.GetImage(i);
        if (img == null && GetSeries(nSeries) != null)
            img = GetSeries(nSeries).GetImage(nImage);
        if (img == null)
            return;
        // An image whose InitBlocks never ran has zero blocks, so BlockDownloaded is never called
        // and its status stays as it was.
        for (int n = 0; n < img.GetNumBlocks(); n++) {
            JTextureBlock tb = img.GetBlockDescriptor(n);
            tb.status = 2;
            img.BlockDownloaded(tb.ordinal);
        }
    }
}
