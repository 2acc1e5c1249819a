package com.calretro.epvweb.epvlib.erbase;

/** The document that holds the open studies; a study's ordinal is its place here. */
public class ERDoc {
    ERArray<ERStudy> m_studies = new ERArray<ERStudy>();

    int AddStudy(ERStudy study) {
        m_studies.add(study);
        // A study's ordinal is its index when added. Nothing in this class removes studies, so
        // that index stays valid.
        return m_studies.size() - 1;
    }
}
