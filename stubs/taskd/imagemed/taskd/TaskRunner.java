// Stand-in for the task daemon, which is not rebuilt: it runs one "class" task, e.g.
// TaskRunner cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i 1.2.3
package imagemed.taskd;

import imagemed.util.DrWatson;

import java.util.Arrays;
import java.util.Properties;

public class TaskRunner
{
    static final int MAX_TRIES = 10;

    public static void main(String [] args) throws Exception
    {
        IMScript script = (IMScript) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Properties options = new Properties();
        if (!script.parseArguments(Arrays.copyOfRange(args, 1, args.length), options))
        {
            System.out.println("Bad arguments: " + String.join(" ", args));
            return;
        }
        System.out.println("Task: " + script.getDisplayName(options));
        System.out.println("Print: " + script.toPrintString(options));
        System.out.println("Resources: " + script.getResources(options));
        System.out.println("1PST: " + script.getProperty("1PST", options));

        int code = 0;
        IMScriptContext context = null;
        for (int numTry = 1; numTry <= MAX_TRIES; numTry++)
        {
            context = new IMScriptContext();
            code = script.runCommand(options, numTry, context);
            DrWatson watson = script.getWatsonMessage(options, numTry, code);
            if (watson != null)
                System.out.println("Watson: " + watson);
            if (code <= 0)
                break;
        }
        for (String task : context.m_childTasks)
            System.out.println("Child task: " + task);
        System.out.println("Code: " + code);
    }
}
