// Stand-in for the device network's configuration: this device is $DOTCOM_SELF, and
// $DOTCOM_PARENT_DB_ONLY=true makes the parent DB the only one.
package imagemed.dotcom;

import imagemed.imsession.IMEnvBase;

public class DotcomConfig
{
    public static DotcomDevice selfDevice()
    {
        String id = IMEnvBase.getEnv("DOTCOM_SELF");
        return id == null ? null : new DotcomDevice(id);
    }

    public static boolean isParentDbOnly()
    {
        return "true".equals(IMEnvBase.getEnv("DOTCOM_PARENT_DB_ONLY"));
    }
}
