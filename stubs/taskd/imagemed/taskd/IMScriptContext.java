// Stand-in for the task daemon's context of one run: it keeps the child tasks a script creates.
package imagemed.taskd;

import java.util.ArrayList;
import java.util.List;

public class IMScriptContext
{
    List<String> m_childTasks = new ArrayList<>();

    public void createChildTask(String type, String command, String kind)
    {
        m_childTasks.add(type + " [" + kind + "] " + command);
    }
}
