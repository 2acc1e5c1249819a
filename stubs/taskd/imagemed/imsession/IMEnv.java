// Stand-in for the platform's session environment: the database is the JDBC URL in DB_URL.
package imagemed.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase
{
    public static Connection getDB() throws SQLException
    {
        return DriverManager.getConnection(getEnv("DB_URL"));
    }
}
