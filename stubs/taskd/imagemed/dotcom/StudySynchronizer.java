// Stand-in for the study synchronisation of the device network: it hands the work on as a
// child task.
package imagemed.dotcom;

import imagemed.taskd.IMScriptContext;

public class StudySynchronizer
{
    public static void startTask(IMScriptContext context, String studyId, boolean force)
    {
        context.createChildTask("SYNC_STUDY", "imagemed.dotcom.StudySynchronizer -s \"" + studyId + "\" -f " + force, "class");
    }
}
