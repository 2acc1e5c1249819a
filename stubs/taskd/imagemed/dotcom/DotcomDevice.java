// Stand-in for a device of the platform's device network.
package imagemed.dotcom;

public class DotcomDevice
{
    private String m_strId;

    public DotcomDevice(String id)
    {
        m_strId = id;
    }

    public String getId()
    {
        return m_strId;
    }
}
