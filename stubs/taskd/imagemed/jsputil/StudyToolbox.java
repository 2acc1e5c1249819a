// Stand-in for the platform's study queries.
package imagemed.jsputil;

import imagemed.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StudyToolbox
{
    /** A study is an order while it has no objects. */
    public static boolean isOrder(String studyId) throws SQLException
    {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("select count(*) from " + IMEnv.getEnv("OBJECTTBL") + " where STYIUID=?");
        stmt.setString(1, studyId);
        ResultSet rs = stmt.executeQuery();
        rs.next();
        return rs.getInt(1) == 0;
    }
}
