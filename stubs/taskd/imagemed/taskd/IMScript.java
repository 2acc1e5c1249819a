// Stand-in for the task daemon's script base class: what the daemon asks of a script.
package imagemed.taskd;

import imagemed.util.DrWatson;

import java.util.List;
import java.util.Properties;

public abstract class IMScript
{
    protected abstract boolean parseArguments(String [] args, Properties options);

    protected abstract int runCommand(Properties options, int numTry, IMScriptContext context);

    protected abstract String toPrintString(Properties options);

    protected abstract DrWatson getWatsonMessage(Properties options, int numTry, int retCode);

    protected abstract String getDisplayName(Properties options);

    protected abstract List<String> getResources(Properties options);

    protected String getProperty(String name, Properties options)
    {
        return options.getProperty(name);
    }
}
