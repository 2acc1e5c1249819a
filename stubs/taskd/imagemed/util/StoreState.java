// Stand-in for a study's store state: the file $STORESTATE_VAR/<id> lists the devices that hold
// the study, top first, one a line.
package imagemed.util;

import imagemed.dotcom.DotcomDevice;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class StoreState
{
    private Path m_path;
    private List<String> m_devices = new ArrayList<>();

    public StoreState(String studyId)
    {
        m_path = Path.of(IMEnvBase.getEnv("STORESTATE_VAR"), studyId);
    }

    public void load() throws IMException
    {
        try
        {
            if (Files.exists(m_path))
                m_devices = Files.readAllLines(m_path);
        }
        catch (IOException e)
        {
            throw new IMException("Cannot read store state " + m_path + ": " + e.getMessage());
        }
    }

    /** The device one step nearer the study's top than the given one, null when there is none. */
    public String getNextToStudyTop(DotcomDevice device)
    {
        int index = m_devices.indexOf(device.getId());
        return index > 0 ? m_devices.get(index - 1) : null;
    }
}
