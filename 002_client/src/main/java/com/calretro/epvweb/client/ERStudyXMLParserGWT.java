/*
 * Fills the given study from XML parsed with GWT's XMLParser. The root's attributes become study
 * parameters, and each series element gets a series from the study's SeriesFactory. Each image
 * element inside a series becomes an ERImageGLn with its block count. A wrong root or any
 * exception gives false, but series and images added before the failure stay in the study.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

/** Reads &lt;study&gt; holding &lt;series&gt; holding &lt;image uid= blocks=&gt;. */
public class ERStudyXMLParserGWT {
    ERStudyClient m_pStudy;

    public ERStudyXMLParserGWT(ERStudyClient study) {
        m_pStudy = study;
    }

    public boolean parse(String xml) {
        try {
            // Malformed XML makes parse throw, which the catch below turns into false.
            Element st = XMLParser.parse(xml).getDocumentElement();
            // A root other than study is rejected before the study is changed.
            if (!st.getTagName().equals("study"))
                return false;
            // The local flag is always passed as false.
            m_pStudy.SetStudyParams(st.getAttribute("uid"), st.getAttribute("id"),
                st.getAttribute("name"), st.getAttribute("date"), false, st.getAttribute("dob"),
                st.getAttribute("age"), st.getAttribute("sex"), st.getAttribute("accn"),
                st.getAttribute("description"));
            NodeList series = st.getElementsByTagName("series");
            for (int s = 0; s < series.getLength(); s++) {
                Element se = (Element) series.item(s);
                ERSeries ser = m_pStudy.SeriesFactory(se.getAttribute("uid"),
                    se.getAttribute("description"), se.getAttribute("modality"));
                m_pStudy.AddSeries(ser);
                NodeList images = se.getElementsByTagName("image");
                for (int i = 0; i < images.getLength(); i++) {
                    Element im = (Element) images.item(i);
                    // A missing or non-numeric blocks attribute makes parseInt throw, ending the
                    // parse with false. No block descriptors are made here; ERStudy.InitAllImages
                    // makes them.
                    ser.AddImage(new ERImageGLn(im.getAttribute("uid"),
                        Integer.parseInt(im.getAttribute("blocks"))));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
