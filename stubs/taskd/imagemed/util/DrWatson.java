// Stand-in for the platform's operator message.
package imagemed.util;

public class DrWatson
{
    private String m_strId;
    private int m_nSeverity;
    private int m_nFlags;
    private String m_strMessage;

    public DrWatson(String id, int severity, int flags, String message)
    {
        m_strId = id;
        m_nSeverity = severity;
        m_nFlags = flags;
        m_strMessage = message;
    }

    public String toString()
    {
        return m_strId + " (" + m_nSeverity + "/" + m_nFlags + "): " + m_strMessage;
    }
}
