// Stand-in for the platform's environment: a setting is the Java system property of its name,
// else the environment variable.
package imagemed.imsession;

public class IMEnvBase
{
    public static String getEnv(String name)
    {
        return System.getProperty(name, System.getenv(name));
    }
}
