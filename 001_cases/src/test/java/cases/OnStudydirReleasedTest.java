/*
 * Tests the cases.OnStudydirReleased task end to end by calling TaskRunner.main and capturing what
 * it prints. setUp points the repository, cache, lock, refcount and store-state folders at system
 * properties under target/cases/, and points the database at an in-memory H2 built from
 * schema.sql. It then seeds files and rows for study 1.2.3. Each test changes the refcount files,
 * the store state, the properties or the arguments. assertKept then checks that the six resources
 * and the three rows of the study were either all kept or all removed.
 */
package cases;

import static org.junit.Assert.*;

import imagemed.imsession.IMEnv;
import imagemed.taskd.TaskRunner;
import imagemed.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class OnStudydirReleasedTest
{
    /**
     * The study UID is also the name of its folders and lock file, and it matches the '1.2.3' rows
     * seeded in setUp.
     */
    static final String ID = "1.2.3";
    static final String BASE = "target/cases/";
    /**
     * Every path that assertKept expects to exist after a kept release and to be gone after a
     * removal, including the lock file r_<ID>.
     */
    static final String [] RESOURCES = { "data/" + ID, "cache/" + ID, "cache/" + ID + ".ima", "processed/" + ID, "studydata/" + ID, "lock/r_" + ID };

    @Before
    public void setUp() throws Exception
    {
        // Clearing BASE first keeps files from an earlier test, such as refcount files, out of
        // this one.
        Helper.removeDirectoryRecursively(BASE);
        // Each NAME=folder pair becomes a property whose value is prefixed with BASE, e.g.
        // REFCOUNT_VAR=target/cases/refcount.
        for (String setting : ("REFCOUNT_VAR=refcount REPOSITORY_DATA=data REPOSITORY_CACHE=cache REPOSITORY_PROCESSED=processed "
                               + "STUDY_DATA=studydata LOCK_VAR=lock STORESTATE_VAR=storestate").split(" "))
            System.setProperty(setting.split("=")[0], BASE + setting.split("=")[1]);
        // These values are set exactly as written, without the BASE prefix.
        for (String setting : "STUDYTBL=STUDYTBL OBJECTTBL=OBJECTTBL REPORTTBL=REPORTTBL DOTCOM_SELF=dev2 DOTCOM_PARENT_DB_ONLY=true CASES_HOME=cases".split(" "))
            System.setProperty(setting.split("=")[0], setting.split("=")[1]);
        // With DB_CLOSE_DELAY=-1, H2 keeps the in-memory database alive between connections, and
        // INIT runs schema.sql when a connection opens.
        System.setProperty("DB_URL", "jdbc:h2:mem:cases;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");

        // Empty files in every folder the release should clean up, including a nested file under
        // data's sub folder.
        for (String path : new String[] { "data/" + ID + "/img001", "data/" + ID + "/sub/img002", "cache/" + ID + "/img001", "cache/" + ID + ".ima",
                                          "processed/" + ID + "/img001", "studydata/" + ID + "/notes", "lock/r_" + ID })
            write(path, "");
        // Two hosts; the first test expects a removereference child task aimed at dev1 and none at
        // dev2, which is DOTCOM_SELF.
        write("storestate/" + ID, "dev1\ndev2\n");
        // Four rows: studies 1.2.3 and 9.9, plus one object and one report of 1.2.3; after a
        // removal only the 9.9 row should remain.
        sql("delete from STUDYTBL; delete from OBJECTTBL; delete from REPORTTBL; insert into STUDYTBL values ('1.2.3'), ('9.9');"
            + "insert into OBJECTTBL values ('1.2.3', '1.2.3.1'); insert into REPORTTBL values ('1.2.3')");
    }

    static void write(String path, String text) throws Exception
    {
        // Parent folders are made first so nested paths such as data/1.2.3/sub/img002 can be
        // written.
        new File(BASE + path).getParentFile().mkdirs();
        Files.writeString(new File(BASE + path).toPath(), text);
    }

    static void sql(String statements) throws Exception
    {
        IMEnv.getDB().createStatement().execute(statements);
    }

    static String run(String args) throws Exception
    {
        // System.out is swapped for an autoflushing buffer so the task's lines can be asserted;
        // finally restores it even when main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            // The first token names the task class; arguments are split on single spaces, so no
            // argument can contain a space.
            TaskRunner.main(("cases.OnStudydirReleased " + args).split(" "));
        }
        finally
        {
            System.setOut(stdout);
        }
        return out.toString();
    }

    static String release(String extra) throws Exception
    {
        // extra is appended as is, so it must start with a space, e.g. " -x".
        return run("-t STUDYDIR -e RELEASED -i " + ID + extra);
    }

    static void assertKept(String out, boolean kept) throws Exception
    {
        // The last printed line must report exit code 0 before any resource is checked.
        assertTrue(out, out.endsWith("Code: 0\n"));
        for (String resource : RESOURCES)
            assertEquals(resource, kept, new File(BASE + resource).exists());
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery(
            "select (select count(*) from STUDYTBL) + (select count(*) from OBJECTTBL) + (select count(*) from REPORTTBL)");
        rs.next();
        // 4 is two study rows plus one object and one report; 1 is only the 9.9 study row.
        assertEquals(kept ? 4 : 1, rs.getInt(1));
    }

    @Test
    public void releaseRemovesTheStudyAndStartsItsTasks() throws Exception
    {
        String out = release("");
        assertKept(out, false);
        assertTrue(out, out.contains("Child task: SET_STUDY_PROPERTY [class] cases.SetStudyPrp -s \"1.2.3\" -o removereference -H dev1\n"));
        assertTrue(out, out.contains("Child task: SYNC_STUDY [class] "));
    }

    @Test
    public void studyStillReferencedIsKept() throws Exception
    {
        // A counter naming a host holds the study; after deleting it, a non-empty OBJECTFILE
        // counter is shown to hold it too.
        write("refcount/STUDYDB/" + ID, "dev9\n");
        assertKept(release(""), true);

        new File(BASE + "refcount/STUDYDB/" + ID).delete();
        write("refcount/OBJECTFILE/" + ID + "/img001", "report\n");
        assertKept(release(""), true);
    }

    @Test
    public void emptyCountersAndFilesInSubfoldersDoNotKeepTheStudy() throws Exception
    {
        // Empty counters don't hold the study, and the non-empty one is named after img002, which
        // lies in data's sub folder, not at the study's top level.
        write("refcount/STUDYDB/" + ID, "");
        write("refcount/OBJECTFILE/" + ID + "/img001", "");
        write("refcount/OBJECTFILE/" + ID + "/img002", "report\n");
        assertKept(release(""), false);
    }

    @Test
    public void orderWithoutParentGetsNoChildTasks() throws Exception
    {
        // With no object row and only this host in store state, no child task is expected, yet the
        // data folder is still removed.
        sql("delete from OBJECTTBL");
        write("storestate/" + ID, "dev2\n");
        String out = release("");
        assertFalse(out, out.contains("Child task"));
        assertFalse(new File(BASE + "data/" + ID).exists());
    }

    @Test
    public void lateReleaseIsCancelledWhenTheCounterWasRecreated() throws Exception
    {
        // With -x the STUDYDIR counter decides: naming a host keeps everything, while an empty
        // file lets the removal go ahead.
        write("refcount/STUDYDIR/" + ID, "dev9\n");
        assertKept(release(" -x"), true);

        write("refcount/STUDYDIR/" + ID, "");
        assertKept(release(" -x"), false);
    }

    @Test
    public void badInputIsRejected() throws Exception
    {
        // A null argument array is refused without running; an unknown option, a stray word or -i
        // without a value print "Bad arguments", while a wrong type or a missing -i parse but end
        // with code -3.
        assertFalse(new OnStudydirReleased().parseArguments(null, new Properties()));
        assertTrue(release(" -q").startsWith("Bad arguments"));
        assertTrue(run("-t STUDYDIR stray").startsWith("Bad arguments"));
        assertTrue(run("-t STUDYDIR -i").startsWith("Bad arguments"));
        assertTrue(run("-t OTHER -e RELEASED -i " + ID).endsWith("Code: -3\n"));
        assertTrue(run("-t STUDYDIR -e RELEASED").endsWith("Code: -3\n"));
    }

    @Test
    public void failuresAreRetriedAndReported() throws Exception
    {
        // Without DOTCOM_SELF the task fails, and exactly one Watson line is expected, reporting
        // retry #10 and ending with code 1.
        System.clearProperty("DOTCOM_SELF");
        String out = release("");
        assertTrue(out, out.endsWith("Watson: onstudydirreleased.1.2.3.10 (1/0): ERROR: handling study directory released event: 1.2.3 [Retry #10]\nCode: 1\n"));
        // Splitting on "Watson" gives one more piece than there are occurrences.
        assertEquals(1, out.split("Watson").length - 1);

        System.setProperty("DOTCOM_SELF", "dev2");
        // An unusable database URL also ends with code 1, and the study data stays.
        System.setProperty("DB_URL", "jdbc:none:");
        assertTrue(release("").endsWith("Code: 1\n"));
        assertTrue(new File(BASE + "data/" + ID).exists());

        Properties options = new Properties();
        options.setProperty("id", ID);
        // With only the id in options, the arguments 1 and -1 give the .failed form with FAILED,
        // not the retry form above.
        assertEquals("onstudydirreleased.1.2.3.failed (1/0): FAILED: handling study directory released event: 1.2.3",
                     new OnStudydirReleased().getWatsonMessage(options, 1, -1).toString());
    }

    @Test
    public void daemonGetsTheTaskDescription() throws Exception
    {
        // With -x the output opens with the task description: its name, a summary of type, event
        // and study, its resources and the study id.
        assertTrue(release(" -x").startsWith("Task: Releases Study directory\n"
            + "Print: Handles 'study directory released' event: Type: STUDYDIR; Event: RELEASED; Study: 1.2.3\n"
            + "Resources: [System.DISK]\n1PST: 1.2.3\n"));
    }
}
