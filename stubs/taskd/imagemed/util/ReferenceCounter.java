// Stand-in for the platform's reference counters: a counter is the file
// $REFCOUNT_VAR/<type>/<id>, one referrer a line.
package imagemed.util;

import imagemed.imsession.IMEnvBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class ReferenceCounter
{
    private Path m_path;
    private List<String> m_referrers = Collections.emptyList();

    public ReferenceCounter(String type, String id)
    {
        m_path = Path.of(IMEnvBase.getEnv("REFCOUNT_VAR"), type, id);
    }

    public boolean load()
    {
        try
        {
            m_referrers = Files.readAllLines(m_path);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public Enumeration<String> referrers()
    {
        return Collections.enumeration(m_referrers);
    }
}
