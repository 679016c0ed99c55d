/*
 * Tests the three probe-response parsers on ItemServer, each called with a mode number as its
 * second argument. Mode 0 and, for Tank, mode 1 write settings into the server and return null;
 * the last mode builds an ItemSite of channels. Tank keeps the channel count from mode 0 on the
 * server, so mode 0 must run before mode 2. Each test starts from a fresh server so that earlier
 * values cannot leak into its checks.
 */
package com.melmetec.secureguardclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Database.ItemSite;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeParsersTest {
    /**
     * Media port 554 is the value that must survive when a parsed port is rejected.
     */
    private static ItemServer server() {
        ItemServer server = new ItemServer();
        server.strName = "Rec";
        server.iMediaPort = 554;
        return server;
    }

    @Test
    public void dukeReadsPortInRangeAndNamesOrNumbersChannels() {
        ItemServer server = server();
        // 70000 is above 65535, the largest TCP port, so it is rejected and iMediaPort stays at
        // 554.
        assertNull(server.parseProbeResponseDuke("table.RTSP.Port=70000\r\n", 0));
        assertEquals(554, server.iMediaPort);
        // Lines with other keys, such as Enable, are skipped, so the Port line is found even when
        // it is not first.
        assertNull(server.parseProbeResponseDuke("table.RTSP.Enable=true\r\ntable.RTSP.Port=10554\r\n", 0));
        assertEquals(10554, server.iMediaPort);

        // The three ChannelTitle indexes 0 to 2 give three channels, and the header line is
        // ignored. The name "1" holds only digits and the third name is empty, so both fall back
        // to "Ch " plus the index. iChannel is the index plus one, so index 2 gives 3.
        ItemSite site = server.parseProbeResponseDuke(
                "head\r\ntable.ChannelTitle[0].Name=Door\r\ntable.ChannelTitle[1].Name=1\r\ntable.ChannelTitle[2].Name=\r\n", 1);
        assertEquals(3, site.iChannels);
        assertEquals("Door", site.lstChannels.get(0).strName);
        assertEquals("Ch 1", site.lstChannels.get(1).strName);
        assertEquals("Ch 2", site.lstChannels.get(2).strName);
        assertEquals(3, site.lstChannels.get(2).iChannel);
    }

    @Test
    public void jennyNeedsChannelListAndSkipsBadEntries() throws Exception {
        ItemServer server = server();
        // Mode 0 copies the JSON Port value into iMediaPort.
        assertNull(server.parseProbeResponseJenny(new JSONObject("{\"Port\":8554}"), 0));
        assertEquals(8554, server.iMediaPort);
        // With no Channel array, mode 1 returns null rather than an empty site.
        assertNull(server.parseProbeResponseJenny(new JSONObject("{}"), 1));

        // The entry with channel -1 is dropped, so three entries give two channels. Channel 0
        // becomes iChannel 1 named Front. Channel 2 has no channelName, so it gets "CH3", which is
        // 2 plus one with no space, unlike Duke's "Ch ".
        ItemSite site = server.parseProbeResponseJenny(new JSONObject(
                "{\"Channel\":[{\"channel\":0,\"channelName\":\"Front\"},{\"channel\":-1},{\"channel\":2}]}"), 1);
        assertEquals(2, site.lstChannels.size());
        assertEquals("Front", site.lstChannels.get(0).strName);
        assertEquals(1, site.lstChannels.get(0).iChannel);
        assertEquals("CH3", site.lstChannels.get(1).strName);
    }

    @Test
    public void tankClampsChannelCountReadsPortAndKeepsDefaultNames() {
        ItemServer server = server();
        // The count from chlMaxCount is clamped. 2 is raised to 4 and 99 is cut to 64, and a
        // config without the tag gives 8.
        server.parseProbeResponseTank("<config><chlMaxCount>2</chlMaxCount></config>", 0);
        assertEquals(4, server.parseProbeResponseTank("<config></config>", 2).lstChannels.size());
        server = server();
        server.parseProbeResponseTank("<config><chlMaxCount>99</chlMaxCount></config>", 0);
        assertEquals(64, server.parseProbeResponseTank("<config></config>", 2).iChannels);
        server = server();
        server.parseProbeResponseTank("<config/>", 0);
        assertEquals(8, server.parseProbeResponseTank("<config></config>", 2).iChannels);

        server = server();
        // Mode 1 reads rtspPort. A reply carrying an errorCode attribute then resets the port to
        // 0.
        server.parseProbeResponseTank("<config><rtspPort>8554</rtspPort></config>", 1);
        assertEquals(8554, server.iMediaPort);
        server.parseProbeResponseTank("<config errorCode=\"4\"></config>", 1);
        assertEquals(0, server.iMediaPort);

        server = server();
        // The text of each item is a 1-based channel number and its name attribute becomes that
        // channel's name. "IPCamera" leaves channel 2 at its default "Ch 2". 9 is past the count
        // of 4, so it is ignored and channel 3 keeps "Ch 3".
        server.parseProbeResponseTank("<config><chlMaxCount>4</chlMaxCount></config>", 0);
        ItemSite site = server.parseProbeResponseTank(
                "<config><item name=\"Hall\">1</item><item name=\"IPCamera\">2</item><item name=\"Far\">9</item><item name=\"Roof\">4</item></config>", 2);
        assertEquals("Hall", site.lstChannels.get(0).strName);
        assertEquals("Ch 2", site.lstChannels.get(1).strName);
        assertEquals("Ch 3", site.lstChannels.get(2).strName);
        assertEquals("Roof", site.lstChannels.get(3).strName);
    }
}
