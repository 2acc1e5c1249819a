// Stand-in for the platform's syslog channel: each message is a line on stderr.
package imagemed.util;

public class Syslog
{
    private String m_strName;

    public Syslog(String name, int option, String facility)
    {
        m_strName = name;
    }

    public void syslog(int priority, String message)
    {
        System.err.println(m_strName + "[" + priority + "]: " + message);
    }
}
