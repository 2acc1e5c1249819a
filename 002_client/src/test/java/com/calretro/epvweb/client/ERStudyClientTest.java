/*
 * Unit tests of ERStudyClient run on the JVM without a browser. They cover how the study URL is
 * split, how age and sex are worded, how streamed blocks and whole images update block and image
 * status, and how priority messages are queued and handed out.
 */
package com.calretro.epvweb.client;

import static org.junit.Assert.*;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import org.junit.Test;

public class ERStudyClientTest {

    /** A study of two series: one image of three blocks, then images of one and two blocks. */
    static ERStudyClient Study() {
        ERStudyClient study = new ERStudyClient(new ERDoc(), "http://viewer:8080/studies/1.2.3/study.xml");
        study.SetStudyParams("1.2.3", "7", "DOE^JANE", "20240115", false, "19790301", "045Y", "F", "A100", "CHEST");
        // blocks[s][i] is the block count of image i in series s; UIDs follow the pattern
        // 1.2.3.s.i.
        int[][] blocks = {{3}, {1, 2}};
        for (int s = 0; s < blocks.length; s++) {
            ERSeries ser = study.SeriesFactory("1.2.3." + s, "", "CR");
            study.AddSeries(ser);
            for (int i = 0; i < blocks[s].length; i++)
                ser.AddImage(new ERImageGLn("1.2.3." + s + "." + i, blocks[s][i]));
        }
        // Without this, every image reports zero blocks and GetBlockDescriptor gives null.
        study.InitAllImages(null);
        return study;
    }

    static int Status(ERStudyClient study, int nSeries, int nImage, int nBlock) {
        return study.GetSeries(nSeries).GetImage(nImage).GetBlockDescriptor(nBlock).status;
    }

    @Test
    public void studyUrlIsSplit() {
        ERStudyClient study = new ERStudyClient(new ERDoc(), "https://pacs.example:8443/studies/a.xml?cStudy=1.2.3");
        // The expected parts are protocol, host, explicit port and the query with its leading ?;
        // the next URL has no port, so 80 and the path are expected.
        assertEquals("https pacs.example 8443 ?cStudy=1.2.3",
            study.m_strProtocol + " " + study.m_strServer + " " + study.m_strPort + " " + study.m_strParams);
        study = new ERStudyClient(new ERDoc(), "http://pacs.example/studies/a.xml");
        assertEquals("http pacs.example 80 /studies/a.xml",
            study.m_strProtocol + " " + study.m_strServer + " " + study.m_strPort + " " + study.m_strParams);
        study = new ERStudyClient(new ERDoc(), "http://pacs.example:8080");
        // A URL without a path is expected to leave :8080 in the server part, with port 80 and
        // params "/".
        assertEquals("pacs.example:8080 80 /", study.m_strServer + " " + study.m_strPort + " " + study.m_strParams);
    }

    @Test
    public void patientAgeAndSexAreWorded() {
        // Each row gives age, sex, expected age text and expected sex text. Only three digits plus
        // Y, M, W or D are worded, so "45Y", "04XY" and "045Q" give empty text. A count of 1 takes
        // the singular, and a sex other than F or M becomes "Sex: <code>".
        String[][] cases = {{"045Y", "F", "(45 years old)", "Female"}, {"001M", "M", "(1 month old)", "Male"},
            {"002W", "O", "(2 weeks old)", "Sex: O"}, {"010D", "", "(10 days old)", ""},
            {"45Y", null, "", ""}, {"04XY", "", "", ""}, {"045Q", "", "", ""}};
        for (String[] c : cases) {
            ERStudyClient study = new ERStudyClient(new ERDoc(), "http://viewer/");
            study.SetStudyParams("1", "", "", "", false, "", c[0], c[1], "", "");
            assertEquals(c[0], c[2] + "|" + c[3], study.m_strPatientAge + "|" + study.m_strPatientSex);
        }
    }

    @Test
    public void blocksAreReceived() {
        ERStudyClient study = Study();
        study.BlockReceived(0, 0, 1, null, "QUJD");
        JTextureBlock tb = study.GetSeries(0).GetImage(0).GetBlockDescriptor(1);
        // Block 1 of image (0,0) is expected to keep the base64 text, 1 in pData2 and status 2,
        // while block 0 stays at 0.
        assertEquals("QUJD 1 2 0", tb.pData + " " + tb.pData2 + " " + tb.status + " " + Status(study, 0, 0, 0));
        // Null data, block 7 of a three-block image and the missing series 5 should change
        // nothing.
        study.BlockReceived(0, 0, 0, null, null);
        study.BlockReceived(0, 0, 7, null, "QUJD");
        study.BlockReceived(5, 0, 0, null, "QUJD");
        assertEquals(0, Status(study, 0, 0, 0));
        assertEquals(0, study.GetSeries(0).GetImage(0).status);

        // Block -1 with null data is expected to complete every block of image (1,1) and the image
        // itself.
        study.BlockReceived(1, 1, -1, null, null);
        assertEquals(2, Status(study, 1, 1, 1));
        assertEquals(2, study.GetSeries(1).GetImage(1).status);

        ERImage img = study.GetSeries(1).GetImage(0);
        // -100 is expected to fill the single-block thumbnail, setting its status to 2 while the
        // image stays at 0.
        study.BlockReceived(1, 0, -100, null, "QUJD");
        assertEquals("2 0", img.GetThumbnail().status + " " + img.status);
    }

    @Test
    public void imageDownloadedMarksEveryBlock() {
        ERStudyClient study = Study();
        // The UID names image (1,1), so series 0 is ignored and image (0,0) is untouched.
        study.ImageDownloaded(0, "1.2.3.1.1", 0, null);
        assertEquals("2 2 0", Status(study, 1, 1, 0) + " " + Status(study, 1, 1, 1) + " " + Status(study, 0, 0, 0));
        // An unknown UID falls back to series 0, image 0, marking its three blocks.
        study.ImageDownloaded(0, "unknown", 0, null);
        assertEquals(2, study.GetSeries(0).GetImage(0).status);
    }

    @Test
    public void prioritiesAreQueuedAndHandedOutOnce() {
        ERStudyClient study = Study();
        // "o" is expected when nothing is queued.
        assertEquals("o", study.GetPendingMsg(false));
        study.ReadjustImgPriorities(1, 0);
        // The requested image comes first; with true the pairs are joined by underscores, and
        // reading empties the queue.
        assertEquals("g0|1_0_0_0_1_1", study.GetPendingMsg(true));
        assertEquals("o", study.GetPendingMsg(false));
        study.ReadjustImgPriorities(-1, -1);
        // (-1, -1) names no image, so the pairs follow study order, joined by commas.
        assertEquals("g0|0,0,1,0,1,1", study.GetPendingMsg(false));
        study.ImageViewPriorities(1, 1);
        study.SelectorViewPriorities(0, 2);
        // Only the later selector request is expected to be handed out.
        assertEquals("s0|0,2", study.GetPendingMsg(false));
        study.ImageViewPriorities(1, 1);
        assertEquals("i1,1", study.GetPendingMsg(false));
    }
}
