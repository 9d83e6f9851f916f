/*
 * Writes a JAD whose Open-Campaign and Open-Mission are both 1 and boots with it as the properties
 * file. On a first start the game then lists two campaigns and stores progress 1 1. The second
 * campaign also offers two missions.
 */
package app.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import core.Host;

/**
 * A JAD's Open-Campaign and Open-Mission properties set where a first start begins.
 */
public class OpenCampaignTest {
    @Test
    public void applicationPropertiesSetTheStartingPoint() throws Exception {
        final File jad = File.createTempFile("game", ".jad");
        final FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Name: game\nMIDlet-1: game, , core.MIDlet\nOpen-Campaign: 1\nOpen-Mission: 1\n");
        // Closing flushes the text to disk before the host reads the file at boot.
        writer.close();
        Host.boot("--propertiesjad", jad.getPath());
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_CAMPAIGN");
        assertEquals(2, CampaignMenuTest.menu().campaignLabels.length);
        assertArrayEquals(new int[] { 1, 1 }, CampaignMenuTest.progress());
        Host.press(Host.DOWN);
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_PRACTICE_LEVEL");
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_MISSION");
        assertEquals(2, CampaignMenuTest.menu().missionLabels.length);
    }
}
