// Stand-in for the platform's repositories: the repository NAME is the folder $REPOSITORY_NAME
// and a resource is a file or folder in it.
package imagemed.util;

import imagemed.imsession.IMEnvBase;

import java.io.File;

public class RepositoryHandler
{
    public static final String DATA = "DATA";
    public static final String CACHE = "CACHE";
    public static final String PROCESSED = "PROCESSED";

    public static String getLocation(String repository, String id)
    {
        File resource = new File(IMEnvBase.getEnv("REPOSITORY_" + repository), id);
        return resource.exists() ? resource.getPath() : null;
    }

    public static void removeResource(String repository, String id)
    {
        String location = getLocation(repository, id);
        if (location != null)
            Helper.removeDirectoryRecursively(location);
    }
}
