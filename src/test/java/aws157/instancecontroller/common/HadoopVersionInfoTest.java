package aws157.instancecontroller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.client.ExtraInstanceData.HadoopVersion;

import java.io.File;

import org.junit.Test;

public class HadoopVersionInfoTest {

    @Test
    public void looksUpByNameAndByVersion() {
        HadoopVersionInfo byName = HadoopVersionInfo.getHadoopVersionInfo("2.7.3");
        assertEquals(HadoopVersion.Hadoop_2_7_3, byName.getHadoopVersion());
        assertSame(byName, HadoopVersionInfo.getHadoopVersionInfo(HadoopVersion.Hadoop_2_7_3));
        assertEquals(new File("/home/hadoop/.versions/2.7.3"), byName.getVersionDiectory());
    }

    @Test
    public void nullGivesTheDefault() {
        assertEquals(HadoopVersion.Hadoop_018, HadoopVersionInfo.getDefaultVersion());
        assertEquals("0.18", HadoopVersionInfo.getHadoopVersionInfo((String) null).getVersionName());
        assertEquals(HadoopVersion.Hadoop_018, HadoopVersionInfo.getHadoopVersionInfo((HadoopVersion) null).getHadoopVersion());
    }

    @Test(expected = HadoopVersionInfo.UnsupportedVersionException.class)
    public void unknownNameIsUnsupported() {
        HadoopVersionInfo.getHadoopVersionInfo("2.7");
    }

    @Test
    public void isHadoopTwoReadsTheConstantName() {
        assertTrue(HadoopVersionInfo.isHadoopTwo(HadoopVersion.Hadoop_2_0_2));
        assertFalse(HadoopVersionInfo.isHadoopTwo(HadoopVersion.Hadoop_020_205));
    }

    @Test(expected = HadoopVersionInfo.UnsupportedVersionException.class)
    public void isHadoopTwoRejectsNull() {
        HadoopVersionInfo.isHadoopTwo(null);
    }
}
