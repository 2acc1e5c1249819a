/*
 * Handles a "study directory released" task: it parses the -t, -e, -i and -x options into
 * properties, then runCommand acts only on a STUDYDIR/RELEASED event that names a study id. Before
 * deleting anything, it optionally checks whether the STUDYDIR reference counter has been
 * re-created, then calls isDeletable to check the STUDYDB counter and each data file's OBJECTFILE
 * counter. If the study may go, it queues a child task to drop the study's references on the next
 * device, removes the repository resources, data directory, lock file and database rows, and may
 * start a study sync. Return codes are 0 for done or cancelled, 1 for a caught error and -3 for
 * bad arguments.
 */
package cases;

import imagemed.dotcom.DotcomConfig;
import imagemed.dotcom.DotcomDevice;
import imagemed.dotcom.StudySynchronizer;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;
import imagemed.jsputil.StudyToolbox;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.DrWatson;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.ReferenceCounter;
import imagemed.util.RepositoryHandler;
import imagemed.util.StoreState;
import imagemed.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OnStudydirReleased extends IMScript
{
    /**
     * This is an instance of a logger channel to sent messages to. 
     */
    static Syslog genLogger =
        new Syslog("OnStudydirReleased", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /** Parse arguments.
     *
     */
    protected boolean parseArguments(String [] args, Properties options)
    {
        // A null argument array fails parsing outright, so nothing is written into the options.
        if (args == null)
            return false;

        boolean			result = true;

        try
        {
            // In this spec, t, e and i take an argument and x is a bare flag that only sets
            // check_existence to "true".
            GetOpt go = new GetOpt(args, "t:e:i:x");
            String opt = null;

            while (null != (opt = go.getNextOption()))
            {
                if ("t".equals(opt))
                {
                    options.setProperty("type", go.getArgument());
                }
                else if ("e".equals(opt))
                {
                    options.setProperty("event", go.getArgument());
                }
                else if ("i".equals(opt))
                {
                    options.setProperty("id", go.getArgument());
                }
                else if ("x".equals(opt))
                {
                    options.setProperty("check_existence", "true");
                }
                else
                {
                    // Any option string other than the four known ones makes the parse fail, but
                    // the loop keeps reading the remaining options.
                    result = false;
                }
            }

            // A nonzero GetOpt error count fails the parse even when every option was recognised;
            // a missing -i is not caught here but by the checks in runCommand.
            if (0 != go.getError())
                result = false;
        }
        catch (Throwable t)
        {
            // Any throwable from option parsing becomes a false result instead of escaping to the
            // caller.
            result = false;
        }

        return result;
    }

	/**
	 * Return true if the study is deletable: no STUDYDB reference counter exists and DATA contains no files which are being referenced from outside.
	 * @param studyDbId Study instance UID  
	 */
    private boolean isDeletable(String studyDbId)
    {
		genLogger.syslog(7, "OnStudydirReleased.isDeletable( " + studyDbId + " )" );
        // A study counts as referenced only when its counter loads and has at least one referrer;
        // a counter that fails to load is treated as absent.
        ReferenceCounter counter = new ReferenceCounter("STUDYDB", studyDbId);
        if (counter.load() && counter.referrers().hasMoreElements())
        {
	        genLogger.syslog(3, "Releasing STUDYDIR reference counter for " + studyDbId + " canceled: STUDYDB reference counter exists");
	        return false;
        }
    
		genLogger.syslog(7, "OnStudydirReleased.isDeletable( " + studyDbId + " ) - No STUDYDB" );
        
        // With no DATA location there are no object files whose counters need checking, so the
        // study is deletable.
        String destStudyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyDbId);
        if (destStudyDir == null) 
        {
	        //  destination dir does not exist -- deletable
			genLogger.syslog(7, "OnStudydirReleased.isDeletable( " + studyDbId + " ) - DELETABLE (No study directory)" );
	        return true;
        }

		File studyDirFiles[] = (new File(destStudyDir)).listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, and that case
		// is also treated as deletable.
		if (studyDirFiles == null)
		{
			// directory could not be listed -- deletable
			genLogger.syslog(7, "OnStudydirReleased.isDeletable( " + studyDbId + " ) - DELETABLE (no files in the study directory)");
			return true;
		}

		for (int fileIdx = 0; fileIdx < studyDirFiles.length; ++fileIdx)
		{
			File file = studyDirFiles[fileIdx];
			// Only plain files at the top level are checked; subdirectories and their contents are
			// never examined.
			if (file.isDirectory())
			{
				// skip directory
				genLogger.syslog(7, "OnStudydirReleased.isDeletable( " + studyDbId + " ) - skip " + file.getName());
			}
			else
			{
				genLogger.syslog(7, "OnStudydirReleased.isDeletable( " + studyDbId + " ) - Check OBJECTFILE " + file.getName());
            	// The counter key is the study id, a slash and the file name, for example
            	// "S1/img001" for file img001 in study S1; the first such file with a referrer
            	// stops deletion.
            	counter = new ReferenceCounter("OBJECTFILE", studyDbId + "/" + file.getName());
				if (counter.load() && counter.referrers().hasMoreElements())
				{
					genLogger.syslog(3, "Releasing STUDYDIR reference counter for " + studyDbId + " canceled: OBJECTFILE reference counter exists for " + file.getName());
					return false;
				}
			}
		}
	
		genLogger.syslog(7, "OnStudydirReleased.isDeletable( " + studyDbId + " ) - DELETABLE ");
		return true;
	}
    
	
	/** Run command with given options. 
     */
    protected int runCommand(Properties options,
                             int numTry,
                             IMScriptContext context)
    {
        String		objtype 	= options.getProperty("type");
        String		eventId 	= options.getProperty("event");
        String		studyDbId	= options.getProperty("id");
        boolean 	checkExistence = "true".equals(options.getProperty("check_existence"));

        // All three conditions must hold, otherwise the task logs the values and returns -3.
        if ("STUDYDIR".equals(objtype) && "RELEASED".equals(eventId) && studyDbId != null )
        {
			if (checkExistence)
			{
				// late release: cancel if the reference counter has been re-created meanwhile
				ReferenceCounter counter = new ReferenceCounter(objtype, studyDbId);
				// With -x, a STUDYDIR counter that has gained referrers again cancels the release
				// and returns 0, which counts as done rather than as an error.
				if (counter.load() && counter.referrers().hasMoreElements())
				{
					genLogger.syslog(6, "Reference counter late-release canceled: " + objtype + "/" + studyDbId + " has been re-created");
					return 0;
				}
				genLogger.syslog(6,  "Reference counter late-release: " + objtype + "/" + studyDbId);
			}
			// A cancelled deletion also returns 0, so the task is not retried.
			if (! isDeletable(studyDbId))
			   return 0;


			try
			{
                StoreState storeState = new StoreState(studyDbId);
                DotcomDevice selfDevice = DotcomConfig.selfDevice();

                // A missing self-device configuration raises IMException and yields return code 1
                // before any data is touched.
                if ( selfDevice == null )
                    throw new IMException("Error getting device configuration from dotcom configuration");

                storeState.load();

                // When the store state gives no next device, the removereference child task is
                // skipped and cleanup goes on locally.
                String dev_id = storeState.getNextToStudyTop(selfDevice);
                
                if (dev_id != null) 
                {
                	// remove reference counters to this study
                	context.createChildTask("SET_STUDY_PROPERTY",
                                            Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".SetStudyPrp "
                                            + "-s \""
                                            + studyDbId
                                            +	"\" -o removereference"
                                            + " -H " + dev_id,
                                            "class");
                }
                
				// This flag is read before the study's files and database rows are removed, and it
				// later decides whether a sync is started.
				boolean  is_order = StudyToolbox.isOrder(studyDbId);
				genLogger.syslog(7, "isOrder(" + studyDbId + "): " + is_order);

				// The CACHE area is cleared twice, once under the plain study id and once under
				// the id with ".ima" appended.
				RepositoryHandler.removeResource (RepositoryHandler.DATA, studyDbId);    	
				RepositoryHandler.removeResource (RepositoryHandler.CACHE, studyDbId);    	
				RepositoryHandler.removeResource (RepositoryHandler.CACHE, studyDbId + ".ima");
				RepositoryHandler.removeResource (RepositoryHandler.PROCESSED, studyDbId);    	

				// remove study data and the lock placed by repository handler for this Study. 
				File lock_file;
				Helper.removeDirectoryRecursively(IMEnvBase.getEnv("STUDY_DATA") + "/" + studyDbId);

				// The repository lock file lies under LOCK_VAR and is named "r_" plus the study
				// id, for example r_S1.
				lock_file = new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + studyDbId); 
				lock_file.delete();

				// remove DB records

				PreparedStatement stmt;
				// Table names come from environment settings while the study id is bound as a
				// parameter; REPORTTBL rows are matched on SRCSTUDY instead of STYIUID.
				stmt = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?");
				stmt.setString(1, studyDbId);
				stmt.executeUpdate();
				stmt.close();
				stmt = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("OBJECTTBL")+" where STYIUID=?");
				stmt.setString(1, studyDbId);
				stmt.executeUpdate();
				stmt.close();
				stmt = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("REPORTTBL")+" where SRCSTUDY=?");
				stmt.setString(1, studyDbId);
				stmt.executeUpdate();
				stmt.close();

				// A sync is started only for studies that are not orders, and only when the
				// configuration reports a parent-only database.
				if ((!  is_order) && DotcomConfig.isParentDbOnly())
				{
					genLogger.syslog(7, "Start syncstudy for " + studyDbId);
					StudySynchronizer.startTask(context, studyDbId, true);	
				}
			}
			catch (IMException e)
			{
				genLogger.syslog(3, 
					"Excpetion caught while releasing " + objtype + " / " + studyDbId + " : " + Helper.throwable2String(e));
				// Any steps that finished before the exception stay done, and the caller receives
				// 1.
				return 1;
			}
			catch (SQLException e)
			{
				genLogger.syslog(3, 
					"Excpetion caught while releasing " + objtype + " / " + studyDbId + " : " + Helper.throwable2String(e));
				return 1;
			}
			
			return 0;
        }
        else
        {
            genLogger.syslog(3, 
                "Invalid argument: Type: " + objtype 
                + "; Event: " + eventId
                + "; Study: " + studyDbId);
            return -3;
        }
    }

    protected String toPrintString(Properties options)
    {
        // A dash replaces each missing option so the description can always be built.
        String		objtype 	= options.getProperty("type", "-");
        String		eventId 	= options.getProperty("event", "-");
        String		studyDbId	= options.getProperty("id", "-");
        
        return "Handles 'study directory released' event: "
            + "Type: " + objtype
            + "; Event: " + eventId
            + "; Study: " + studyDbId;
    }
    
	protected DrWatson getWatsonMessage(Properties options, int numTry, int retCode)
	{
		String studyId = options.getProperty("id", "UNKNOWN_STUDY");
		String watsonId = "onstudydirreleased." + studyId;
		String msg = "handling study directory released event: " + studyId;
		// A -1 code gives one ".failed" message. A positive code alerts only on every tenth try:
		// with numTry 20 and code 1 the id is "onstudydirreleased.S1.20", but with numTry 7 the
		// method returns null.
		if (retCode == -1)
			return new DrWatson(watsonId + ".failed", 1, 0, "FAILED: " + msg);
		else if ( (retCode > 0) && (numTry % 10 == 0))
			return new DrWatson(watsonId + "." + numTry, 1, 0, "ERROR: " + msg+  " [Retry #" + numTry + "]");
		return null;
	}
    
    protected String getDisplayName(Properties options)
    {
        return "Releases Study directory";
    }
    
    @Override
    protected String getProperty (String name, Properties options)
    {
    	// The "1PST" property is answered with the study id, and every other name is passed to the
    	// parent class.
    	if ("1PST".equals(name))
		{
			return options.getProperty("id", "Unknown study");
		}
		return super.getProperty(name, options);
    }
    
    protected List<String> getResources(Properties options)
    {
        List<String> result = new ArrayList<>();

        // The task declares System.DISK as its only resource.
        result.add("System.DISK");

        return result;
    }

}
