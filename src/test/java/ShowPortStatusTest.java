/*
 * Each test builds an applet through start(), which polls the FakeSwitch opened fresh before every
 * test, then blocks in answer() until the applet connects, hands it bytes made by reply() and
 * record(), and reads back the request it sent. drawn() then repaints the applet offscreen and
 * groups the drawn text by y and x, so whole rows compare as strings. Every applet started is kept
 * in applets so that the teardown can stop its polling before the switch socket closes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.swing.DebugGraphics;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/*
 * Runs ShowPortStatus as a browser does: an AppletStub hands it the page's parameters and code
 * base, a ServerSocket on TCP 4001 plays the switch, and a recording Graphics reads the table.
 */
class ShowPortStatusTest {
    /**
     * The expected header row as drawn() prints it: x offsets in ascending order, because TreeMap
     * sorts its keys, each mapped to the label text.
     */
    static final String HEADER = "{5=Port, 60=Interface, 135=LineSwap, 215=Link, 265=Speed, 325=MDIX, "
        + "380=Traffic, 435=ConnectedDeviceIP}";

    FakeSwitch fakeSwitch;
    /**
     * Filled by start(); without it a polling applet from one test would keep connecting to the
     * next test's switch on the same port.
     */
    List<ShowPortStatus> applets = new ArrayList<ShowPortStatus>();

    @BeforeEach
    void openSwitch() throws IOException
    {
        fakeSwitch = new FakeSwitch("127.0.0.1");
    }

    @AfterEach
    void stopAll() throws IOException
    {
        // Stops the applets first so that none is still polling when the listening socket on port
        // 4001 closes.
        for (ShowPortStatus applet : applets)
            applet.stop();
        fakeSwitch.close();
    }

    @Test
    void portViewRequestsThePortAndDrawsItsRow() throws Exception
    {
        ShowPortStatus applet = start("http://127.0.0.1:8080/", 3, 8, 2, 2);
        // Record fields: trunk status 0, name Port3, interface 2, line swap 1, link 1, speed 5,
        // MDI 1, traffic 75, IP, more-IP 0.
        byte[] request = fakeSwitch.answer(reply(1, 0,
            record(0, "Port3", 2, 1, 1, 5, 1, 75, "192.168.1.20", 0)));

        // Opcode 0x08 asks for one port; the last byte is the zero-based index, so Port parameter
        // 3 becomes 2.
        assertArrayEquals(new byte[] {0x08, 0, 0, 4, 0, 0, 0, 2}, request);
        TreeMap<Integer, TreeMap<Integer, String>> rows = drawn(applet);
        assertEquals(HEADER, rows.get(10).toString());
        assertEquals("{5=Port3, 60=1G Tx, 135=Enable, 215=On, 265=1G-Full, 325=MDIX, 380=75%, "
            + "435=192.168.1.20}", rows.get(30).toString());
        // One header row at y 10 and one data row at y 30; each further record adds a row 20
        // pixels lower.
        assertEquals(2, rows.size());
    }

    @Test
    void trunkViewRequestsTheTrunkAndShowsItsMembersStatus() throws Exception
    {
        ShowPortStatus applet = start("http://127.0.0.1/", 11, 8, 2, 2);
        byte[] request = fakeSwitch.answer(reply(3, 1,
            record(0, "Port6", 0, 0, 0, 0, 0, 0, "0.0.0.0", 0),
            record(1, "Port7", 0, 0, 0, 0, 0, 0, "0.0.0.0", 0),
            record(2, "Port8", 0, 0, 0, 0, 0, 0, "0.0.0.0", 0)));

        // Port 11 with 8 + 2 physical ports is the first trunk; the opcode becomes 0x09 and the
        // index is 11 - 1 = 10.
        assertArrayEquals(new byte[] {0x09, 0, 0, 4, 0, 0, 0, 10}, request);
        TreeMap<Integer, TreeMap<Integer, String>> rows = drawn(applet);
        assertEquals("{5=Port, 45=Status in Trunk, 150=Interface, 225=LineSwap, 305=Link, 355=Speed, "
            + "415=MDIX, 470=Traffic, 525=ConnectedDeviceIP}", rows.get(10).toString());
        assertEquals("{5=Port6, 75=Fail, 150=10/100M Tx, 225=Disable, 305=Off, 355=---, 415=---, "
            + "470=0%, 525=NA}", rows.get(30).toString());
        // Trunk status 0, 1 and 2 read Fail, Success and Standby, in the narrower column at x 75.
        assertEquals("Success", rows.get(50).get(75));
        assertEquals("Standby", rows.get(70).get(75));
    }

    @Test
    void liveRefreshPollsEveryFiveSecondsUntilStopped() throws Exception
    {
        ShowPortStatus applet = start("http://127.0.0.1/", 1, 8, 2, 2);
        fakeSwitch.answer(reply(1, 0, record(0, "Port1", 0, 0, 1, 3, 0, 10, "0.0.0.0", 0)));
        long first = System.nanoTime();
        assertEquals("10%", drawn(applet).get(30).get(380));

        fakeSwitch.answer(reply(1, 0, record(0, "Port1", 0, 0, 1, 3, 0, 20, "0.0.0.0", 0)));
        // The second request arrives at least 4.9 seconds after the first reply, which bounds the
        // polling interval from below.
        assertTrue(System.nanoTime() - first >= 4900000000L);
        assertEquals("20%", drawn(applet).get(30).get(380));

        applet.stop();
        // After stop() no connection comes, so accept() gives up after the 7000 ms server timeout.
        assertThrows(SocketTimeoutException.class, () -> fakeSwitch.answer(new byte[] {0x08, 1}));
    }

    @Test
    void noDataKeepsTheRowsShownAndPollingGoesOn() throws Exception
    {
        ShowPortStatus applet = start("http://127.0.0.1/", 1, 8, 2, 2);
        // Before any reply has arrived, paint() draws nothing, not even the header.
        assertTrue(drawn(applet).isEmpty());
        fakeSwitch.answer(reply(1, 0, record(0, "Port1", 0, 0, 1, 3, 0, 10, "0.0.0.0", 0)));
        String shown = drawn(applet).toString();
        assertTrue(shown.contains("Port1"));

        // Reset connection: the applet's read fails and it must simply try again at the next poll.
        fakeSwitch.answer(null);
        // Status byte 1 after the opcode is the no-data reply; the table drawn earlier must stay
        // unchanged.
        fakeSwitch.answer(new byte[] {0x08, 1});
        assertEquals(shown, drawn(applet).toString());
    }

    @Test
    void ipv6CodeBaseReachesTheSwitchOverIpv6() throws Exception
    {
        try (FakeSwitch switch6 = new FakeSwitch("::1"))
        {
            // This second switch binds the same port on ::1, distinct from the default one still
            // open on 127.0.0.1.
            ShowPortStatus applet = start("http://[::1]/", 1, 8, 2, 2);
            switch6.answer(reply(1, 0, record(0, "Port1", 0, 0, 1, 3, 0, 10, "0.0.0.0", 0)));
            assertEquals("Port1", drawn(applet).get(30).get(5));
        }
    }

    @Test
    void countByteIsClampedToTheRecordsSentAndToAllPorts() throws Exception
    {
        byte[] member = record(1, "Port7", 0, 0, 0, 0, 0, 0, "0.0.0.0", 0);
        ShowPortStatus applet = start("http://127.0.0.1/", 11, 8, 2, 2);
        // The count byte says 3 but only two records follow; the keys show the header and two
        // rows, not three.
        fakeSwitch.answer(reply(3, 1, member, member));
        assertEquals("[10, 30, 50]", drawn(applet).keySet().toString());

        // One mega, one giga and no trunk ports make two ports in all, so a count of 3 with three
        // records still yields two rows.
        applet = start("http://127.0.0.1/", 3, 1, 1, 0);
        fakeSwitch.answer(reply(3, 1, member, member, member));
        assertEquals("[10, 30, 50]", drawn(applet).keySet().toString());
    }

    @Test
    void speedAndMdiOnlyWhileLinkIsOnAndIpShownAsNaOrWithMore() throws Exception
    {
        ShowPortStatus applet = start("http://127.0.0.1/", 1, 8, 2, 2);
        fakeSwitch.answer(reply(2, 0,
            record(0, "Port1", 0, 0, 0, 5, 1, 0, "0.0.0.0", 1),
            record(0, "Port2", 0, 0, 1, 2, 0, 0, "10.0.0.7", 1)));

        TreeMap<Integer, TreeMap<Integer, String>> rows = drawn(applet);
        assertEquals("{5=Port1, 60=10/100M Tx, 135=Disable, 215=Off, 265=---, 325=---, 380=0%, "
            + "435=NA}", rows.get(30).toString());
        assertEquals("100M-Half", rows.get(50).get(265));
        assertEquals("MDI", rows.get(50).get(325));
        // A real address with more-IP set gets the suffix; Port2's speed 2 and MDI 0 read
        // 100M-Half and MDI.
        assertEquals("10.0.0.7 + more", rows.get(50).get(435));
    }

    /* Creates the applet as the page embeds it, sized before init(), then starts it. */
    ShowPortStatus start(String codeBase, int port, int mega, int giga, int trunk)
        throws MalformedURLException
    {
        final URL url = new URL(codeBase);
        final TreeMap<String, String> page = new TreeMap<String, String>();
        page.put("Port", String.valueOf(port));
        page.put("AllMegaPortNums", String.valueOf(mega));
        page.put("AllGigaPortNums", String.valueOf(giga));
        page.put("AllTrunkPortNums", String.valueOf(trunk));
        // Each label parameter is set to its own key, so the drawn header text equals the key
        // names.
        for (String label : new String[] {"Port", "Interface", "LineSwap", "Link", "Speed", "MDIX",
            "Traffic", "ConnectedDeviceIP"})
            page.put("Label_" + label, label);

        ShowPortStatus applet = new ShowPortStatus();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return url; }
            public URL getCodeBase() { return url; }
            public String getParameter(String name) { return page.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // The size is set before init(), since the column layout may be computed there.
        applet.setSize(700, 240);
        applet.init();
        applet.start();
        applets.add(applet);
        return applet;
    }

    /* What paint() draws, row by row: y, then x, then the text. */
    static TreeMap<Integer, TreeMap<Integer, String>> drawn(ShowPortStatus applet)
    {
        final TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<Integer, TreeMap<Integer, String>>();
        // Painting goes to an image the size start() gives the applet, so nothing needs a screen.
        Graphics image = new BufferedImage(700, 240, BufferedImage.TYPE_INT_RGB).getGraphics();
        applet.paint(new DebugGraphics(image) {
            public void drawString(String text, int x, int y)
            {
                // A string drawn again at the same x and y replaces the earlier one in the map.
                if (!rows.containsKey(y))
                    rows.put(y, new TreeMap<Integer, String>());
                rows.get(y).put(x, text);
                super.drawString(text, x, y);
            }
        });
        return rows;
    }

    static byte[] reply(int count, int trunkFlag, byte[]... records) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body starts with the record count and the trunk flag, each one byte.
        body.write(count);
        body.write(trunkFlag);
        for (byte[] record : records)
            body.write(record);

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeByte(0x08);
        out.writeByte(0);
        // The length counts only the body: one record gives 2 + 36 = 38.
        out.writeShort(body.size());
        body.writeTo(out);
        return reply.toByteArray();
    }

    static byte[] record(int trunkStatus, String name, int portInterface, int lineSwap, int link,
        int speed, int mdi, int traffic, String ip, int moreIp) throws IOException
    {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeByte(trunkStatus);
        out.write(name.getBytes("US-ASCII"));
        // Zero padding makes the name field 20 bytes, so the name must be at most 20 ASCII
        // characters or the array size turns negative.
        out.write(new byte[20 - name.length()]);
        // These six single bytes include a final byte always written as zero.
        out.write(new byte[] {(byte) portInterface, (byte) lineSwap, (byte) link, (byte) speed,
            (byte) mdi, 0});
        out.writeInt(traffic);
        // Only an IPv4 literal keeps the record at 36 bytes: 1 + 20 + 6 + 4 + 4 + 1; an IPv6 one
        // would add 12 bytes.
        out.write(InetAddress.getByName(ip).getAddress());
        out.writeByte(moreIp);
        return record.toByteArray();
    }

    /* Plays the switch's status service: one request a connection, answered with given bytes. */
    static class FakeSwitch implements AutoCloseable {
        final ServerSocket server;

        FakeSwitch(String address) throws IOException
        {
            // Backlog 5; binding to the given address lets an IPv4 and an IPv6 switch share port
            // 4001.
            server = new ServerSocket(4001, 5, InetAddress.getByName(address));
            // Bounds each accept(), so a test whose applet never connects fails with
            // SocketTimeoutException instead of hanging.
            server.setSoTimeout(7000);
        }

        /*
         * Answers the next request and returns it once the applet has closed the connection, which
         * it does after parsing the reply. A null reply resets the connection: the switch does not
         * answer.
         */
        byte[] answer(byte[] reply) throws IOException
        {
            try (Socket socket = server.accept())
            {
                socket.setSoTimeout(5000);
                byte[] request = new byte[8];
                // Requests are always exactly 8 bytes; a shorter stream ends in EOFException or
                // the 5 s read timeout.
                new DataInputStream(socket.getInputStream()).readFully(request);
                if (reply == null) {
                    // A zero linger time makes close() send a reset instead of an orderly end of
                    // stream.
                    socket.setSoLinger(true, 0);
                    return request;
                }
                socket.getOutputStream().write(reply);
                // Waits for the applet to close its side, so closing this socket cannot cut the
                // reply short and the next answer() sees a later poll.
                while (socket.getInputStream().read() != -1) { }
                return request;
            }
        }

        public void close() throws IOException
        {
            server.close();
        }
    }
}
