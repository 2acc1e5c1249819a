// Stand-in for the platform's helper functions.
package imagemed.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Helper
{
    /** A folder path in the dotted form of a Java package, e.g. "cases" or "a/b/" gives "a.b". */
    public static String convertPathForJavaTask(String path)
    {
        return path.replaceAll("[/\\\\]+", ".").replaceAll("^\\.|\\.$", "");
    }

    /** Removes a file, or a folder with all it holds. */
    public static void removeDirectoryRecursively(String path)
    {
        File file = new File(path);
        File [] children = file.listFiles();
        if (children != null)
            for (File child : children)
                removeDirectoryRecursively(child.getPath());
        file.delete();
    }

    public static String throwable2String(Throwable t)
    {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
