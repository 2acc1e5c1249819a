// Stand-in for the platform's session environment: the database is the JDBC URL in DB_URL,
// one connection while the setting stays the same.
package imagemed.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase
{
    private static Connection m_db;
    private static String m_strURL;

    public static Connection getDB() throws SQLException
    {
        if (m_db == null || !getEnv("DB_URL").equals(m_strURL))
        {
            m_db = DriverManager.getConnection(getEnv("DB_URL"));
            m_strURL = getEnv("DB_URL");
        }
        return m_db;
    }
}
