/*
 * Stand-in for the managed switch's port-status service on TCP 4001. The switch is a device and is
 * not rebuilt here: this plain stand-in only lets ShowPortStatus run. Every answer is computed from
 * a port table file, read anew for each request.
 *
 * Run: java stubs/PortStatusDevice.java stubs/ports.txt
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PortStatusDevice {
    static final int SEND_PORT = 4001;

    public static void main(String[] args) throws IOException
    {
        String tableFile = args.length > 0 ? args[0] : "stubs/ports.txt";

        // The wildcard address is reached at 127.0.0.1 and at ::1 alike.
        try (ServerSocket server = new ServerSocket(SEND_PORT))
        {
            System.out.println("Port status stand-in on TCP " + SEND_PORT + ", table " + tableFile);
            while (true)
            {
                try (Socket socket = server.accept())
                {
                    answer(socket, tableFile);
                }
                catch(IOException e) {
                    System.out.println("Error : " + e.toString());
                }
            }
        }
    }

    /* Reads one 8-byte request and writes the reply in one piece. */
    static void answer(Socket socket, String tableFile) throws IOException
    {
        byte[] request = new byte[8];
        new DataInputStream(socket.getInputStream()).readFully(request);

        int index = request[7] & 0xff;
        List<String[]> ports = readTable(tableFile);
        List<String[]> records = new ArrayList<String[]>();
        int trunkFlag = 0;

        if (request[0] == 0x09) {
            // Trunk indexes follow the physical ports: the first trunk is number 1.
            int trunk = index - ports.size() + 1;
            trunkFlag = 1;
            for (String[] port : ports) {
                if (Integer.parseInt(port[11]) == trunk)
                    records.add(port);
            }
        }
        else if (index < ports.size()) {
            records.add(ports.get(index));
        }

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeByte(request[0]);
        if (records.isEmpty()) {
            // No data: the applet keeps the rows it shows.
            out.writeByte(1);
        }
        else {
            out.writeByte(0);
            out.writeShort(2 + 36 * records.size());
            out.writeByte(records.size());
            out.writeByte(trunkFlag);
            for (String[] port : records)
                writeRecord(out, port);
        }
        socket.getOutputStream().write(reply.toByteArray());
        socket.getOutputStream().flush();

        System.out.println(String.format("request 0x%02x index %d: %d record(s)",
            request[0], index, records.size()));
    }

    /*
     * One 36-byte record: trunk status, name (20, zero-filled), interface, line swap, link, speed,
     * MDI, flow, traffic (4, big-endian), IP (4), more-IP.
     */
    static void writeRecord(DataOutputStream out, String[] port) throws IOException
    {
        byte[] name = new byte[20];
        byte[] given = port[1].getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(given, 0, name, 0, Math.min(given.length, 20));

        out.writeByte(Integer.parseInt(port[0]));
        out.write(name);
        for (int i = 2; i < 8; i++)
            out.writeByte(Integer.parseInt(port[i]));
        out.writeInt(Integer.parseInt(port[8]));
        out.write(InetAddress.getByName(port[9]).getAddress());
        out.writeByte(Integer.parseInt(port[10]));
    }

    /* One line a physical port, in port order; lines starting with # are comments. */
    static List<String[]> readTable(String tableFile) throws IOException
    {
        List<String[]> ports = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(tableFile))) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#"))
                ports.add(line.split("\\s+"));
        }
        return ports;
    }
}
