/*
 * Polls a network device every five seconds for per-port status and draws it as a table in an
 * applet. init reads the applet parameters and allocates one row of arrays per port, and
 * setupConnect resolves the device host from the code base URL. start launches a thread whose run
 * loop calls getPortStatus and then repaint. getPortStatus fills the shared arrays inside a block
 * synchronized on the applet, and paint reads them under the same lock. init must run before
 * start, because the arrays and port counts are created there.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class ShowPortStatus extends Applet implements Runnable {
    static final boolean DEBUG = false;
    /**
     * TCP port on the code base host that each poll connects to.
     */
    static final int SEND_PORT = 4001;

    /**
     * Chooses whether getPortStatus connects to Host or to Host6; set only by setupConnect.
     */
    boolean v6Flag = false;

	/**
	 * Identity of the current polling thread; volatile so that run sees the null written by stop
	 * on another thread.
	 */
	volatile Thread theStatus = null;

	/**
	 * Captured once in setupWindow; paint clears only this rectangle.
	 */
	private int Width;
	private int Height;
	private int StartX;
	private int StartY;
	private int StopX;
	private int StopY;
	InetAddress Host = null;
	Inet6Address Host6 = null;
	/**
	 * Zero-based port index sent as the last byte of every request.
	 */
	private int Port;
	/**
	 * Number of valid rows, clamped in getPortStatus so it never exceeds the reply's records or
	 * AllPorts.
	 */
	private int PortCnt;
	
	/**
	 * Taken raw from a reply byte and used as a multiplier in paint, so 1 shifts every column
	 * after the name 90 px right.
	 */
	private int showTrunkStatus;  /* Show trunk data or not */
	
	/**
	 * Per-port row arrays, each sized AllPorts in init and filled in reply order by getPortStatus.
	 */
	private byte[][] PortName;
	private byte[] LinkStatus;
	private byte[] PortInterface;
	private byte[] TrunkStatus;
	private byte[] LineSwap;
	private byte[] Speed;
	private byte[] MDI;
	private byte[] FLOW;

	private byte[] MORE_IP;
	private byte[][] IP;
	
	private int[] TrafficLoading;
    
    /**
     * AllPorts caps both array size and row count; indices at or beyond AllMegaPorts +
     * AllGigaPorts get a different request byte.
     */
    private int AllPorts;
    private int AllMegaPorts;
    private int AllGigaPorts;
    private int AllTrunkPorts;

	private String Label_Port;
    private String Label_Interface;
    private String Label_LineSwap;
    private String Label_Link;
    private String Label_Speed;
    private String Label_MDIX;
    private String Label_Traffic;
	private String Label_ConnectedDeviceIP;
	
    private boolean ErrorFlags = false;

	/**
	 * A missing or non-numeric count or Port parameter makes Integer.parseInt throw, so init fails
	 * before any array is allocated.
	 */
	public void init()
	{
		setupWindow();
		setupConnect();
		
	    // The parameter is one-based, so Port=3 sends index 2 in the request.
	    Port = Integer.parseInt(getParameter("Port")) - 1;

	    AllMegaPorts = Integer.parseInt(getParameter("AllMegaPortNums"));
	    AllGigaPorts = Integer.parseInt(getParameter("AllGigaPortNums"));
	    AllTrunkPorts = Integer.parseInt(getParameter("AllTrunkPortNums"));
        AllPorts = AllMegaPorts + AllGigaPorts + AllTrunkPorts;

		// Names are fixed 20-byte fields, matching the record layout parsed in getPortStatus.
		PortName = new byte[AllPorts][20];
	    LinkStatus  = new byte[AllPorts];
	    PortInterface  = new byte[AllPorts];
	    TrunkStatus = new byte[AllPorts];
		LineSwap  = new byte[AllPorts];
        Speed     = new byte[AllPorts];
        MDI  = new byte[AllPorts];
	    FLOW  = new byte[AllPorts];

	    MORE_IP  = new byte[AllPorts];
		IP  = new byte[AllPorts][4];
		
	   	TrafficLoading = new int[AllPorts];

	    Label_Port = getParameter("Label_Port");
	    Label_Interface = getParameter("Label_Interface");
	    Label_LineSwap = getParameter("Label_LineSwap");
	    Label_Link = getParameter("Label_Link");
	    Label_Speed = getParameter("Label_Speed");
	    Label_MDIX = getParameter("Label_MDIX");
	    Label_Traffic = getParameter("Label_Traffic");
	    Label_ConnectedDeviceIP = getParameter("Label_ConnectedDeviceIP");
	}

	/**
	 * Size is read once, so a later resize is not reflected in the cleared area.
	 */
	private void setupWindow()
	{
	    setBackground(new Color(206, 231, 231));

		Width = getSize().width;
		Height = getSize().height;
	}
	
	private void setupConnect()
	{
 		String tmp = getCodeBase().toString();

		tmp = tmp.substring(tmp.indexOf("//") + 2);
		tmp = tmp.substring(0, tmp.indexOf("/"));
		// A port in the code base (http://host:8080/ or http://[::1]:8080/) is dropped.
		if (tmp.lastIndexOf(":") > tmp.lastIndexOf("]"))
			tmp = tmp.substring(0, tmp.lastIndexOf(":"));
		
		try {
            Host = InetAddress.getByName(tmp);
            v6Flag = false;
        }
		catch(UnknownHostException e) {
            System.out.println("Error : " + e.toString());
            
            // IPv6 host parsing: strip the surrounding brackets
            int tmpnum = tmp.indexOf("[");
            if (tmpnum != -1) {
                tmp = tmp.substring(tmpnum + 1);
			    tmp = tmp.substring(0, tmp.indexOf("]"));
		    }
            
            try {
                Host6 = (Inet6Address) Inet6Address.getByName(tmp);
            }
            catch(UnknownHostException ew) {
        	     System.out.println("Error : " + ew.toString());
            }
            v6Flag = true;
		}
	}

    /**
     * After stop has cleared theStatus, a new thread is created here rather than reusing the old
     * one.
     */
    public void start()
	{
	    if (theStatus == null)
	    {
	        theStatus = new Thread(this);
	        theStatus.start();
	    }
	}

	public void run()
	{
	    // stop() clears theStatus and a later start() replaces it, so the loop ends after the
	    // current poll and sleep finish. An interrupt is only logged, and polling continues.
	    while(theStatus == Thread.currentThread())
	    {
	        try {
	            getPortStatus(Port);

	            repaint();

	            Thread.sleep(5000);
	        }
	        catch(InterruptedException e) {
	            System.out.println("Error : " + e.toString());
	        }
	    }
	}

    public void stop()
	{
	    if (theStatus != null)
	    {
	        theStatus = null;
	    }
	}

	/**
	 * Rows start at y=30 and step 20 px; the header sits at y=10 and is drawn only when PortCnt is
	 * at least 1, so with no rows only the background is cleared.
	 */
	public synchronized void paint(Graphics g)
	{
        String ipString[] = new String[4];
	    String portString;
	    String portIntString;
	    String lineSwapString;
	    String linkString;
	    String speedString;
	    String MDIString;

	    g.setColor(new Color(206, 231, 231));
	    g.fillRect(0, 0, Width, Height);

	    for(int i = 0; i < PortCnt; i ++)
	    {
	        if (i == 0)
	        {
	            g.setColor(new Color(0, 124, 96));
	            g.setFont( new Font("TimesRoman",Font.BOLD,13) );
	            g.drawString(Label_Port, 5,10);

	            if (showTrunkStatus == 1) {
	                g.drawString("Status in Trunk", 45,10);
	            }

	            // Each column's x is a base plus 90 * showTrunkStatus; for example, Interface is
	            // drawn at 60 without the trunk column and at 150 with it.
	            g.drawString(Label_Interface, 60 + 90*showTrunkStatus,10);
	            g.drawString(Label_LineSwap, 135 + 90*showTrunkStatus,10);
	            g.drawString(Label_Link, 215 + 90*showTrunkStatus,10);
	            g.drawString(Label_Speed, 265 + 90*showTrunkStatus,10);
	            g.drawString(Label_MDIX, 325 + 90*showTrunkStatus,10);
	            g.drawString(Label_Traffic, 380 + 90*showTrunkStatus,10);
	            g.drawString(Label_ConnectedDeviceIP, 435 + 90*showTrunkStatus,10);

	            g.setColor(Color.black);
	            g.setFont(new Font("Arial", Font.PLAIN, 12));
	        }

            // The name is zero-filled to 20 bytes; the padding is not drawn.
            g.drawString(new String(PortName[i]).trim(),  5,30 + 20*i);

	        // The trunk column is drawn at a fixed x=75 whenever the flag is positive; codes other
	        // than 1 and 2 read as "Fail".
	        if( showTrunkStatus > 0 ) {
	                      	            
	            switch(TrunkStatus[i]) {             
	                case 0:  portString = "Fail"; break;
	                case 1:  portString = "Success"; break;
	                case 2:  portString = "Standby"; break;
	                default: portString = "Fail"; break;
	            }
	            
	            g.drawString(portString,75,30 + 20*i);                 	                
	        }

	        // Unknown interface codes draw an empty cell.
	        switch(PortInterface[i]) {
	            case 0: portIntString = "10/100M Tx"; break;
	            case 1: portIntString = "100M Fx"; break;
	            case 2: portIntString = "1G Tx"; break;
	            case 3: portIntString = "1G Fx"; break;
	            case 4: portIntString = "10M Fx"; break;
	            default: portIntString = ""; break;
	        }

	        g.drawString(portIntString, 60 + 90*showTrunkStatus,30 + 20*i);

	        switch(LineSwap[i]) {
	            case 1: lineSwapString = "Enable"; break;
	            default: lineSwapString = "Disable"; break;
	        }

	        g.drawString(lineSwapString, 135 + 90*showTrunkStatus,30 + 20*i);

	        switch(LinkStatus[i]) {
	            case 0: linkString = "Off"; break;
	            case 1: linkString = "On"; break;
	            case 2: linkString = "Disable"; break;
	            default: linkString = "---"; break;
	        }

	        g.drawString(linkString, 215 + 90*showTrunkStatus,30 + 20*i);

	        switch(Speed[i]) {
	            case 0: speedString = "10M-Half"; break;
	            case 1: speedString = "10M-Full"; break;
	            case 2: speedString = "100M-Half"; break;
	            case 3: speedString = "100M-Full"; break;
	            case 4: speedString = "1G-Half"; break;
	            case 5: speedString = "1G-Full"; break;
	            default: speedString = "10M-Half"; break;
	        }

	        // Speed and MDI values are shown only when the link code is 1; any other link state
	        // shows "---" in both columns.
	        if (LinkStatus[i] == 1)
	            g.drawString(speedString, 265 + 90*showTrunkStatus,30 + 20*i);
	        else
	            g.drawString("---", 265 + 90*showTrunkStatus,30 + 20*i);

	        switch(MDI[i]) {
	            case 0: MDIString = "MDI"; break;
	            case 1: MDIString = "MDIX"; break;
	            case 2: MDIString = "---"; break;
	            default: MDIString = "MDI"; break;
	        }

	        if (LinkStatus[i] == 1)
		    g.drawString(MDIString, 325 + 90*showTrunkStatus,30 + 20*i);
		else
	            g.drawString("---", 325 + 90*showTrunkStatus,30 + 20*i);

			g.drawString(TrafficLoading[i] + "%", 380 + 90*showTrunkStatus, 30 + 20*i);

		    // Masking turns the signed byte into 0..255, so byte -64 prints as 192.
		    for( int j = 0; j < 4; j++ ) ipString[j] = String.valueOf(IP[i][j] & 0xff);

			// An all-zero address draws "NA"; otherwise a nonzero more-IP flag appends " + more".
			if ( IP[i][0]==0 && IP[i][1]==0 && IP[i][2]==0 && IP[i][3]==0 )
				g.drawString("NA", 435 + 90*showTrunkStatus, 30 + 20*i);
			else {
				if ( MORE_IP[i] != 0 ) 
			  		g.drawString(ipString[0] + "." + ipString[1] + "." + ipString[2] + "." + ipString[3] + " + more", 435 + 90*showTrunkStatus, 30 + 20*i);
				else
		  			g.drawString(ipString[0] + "." + ipString[1] + "." + ipString[2] + "." + ipString[3], 435 + 90*showTrunkStatus, 30 + 20*i);
            }
	    }
	}

	/**
	 * Calls paint directly instead of the default clear-then-paint; paint fills its own
	 * background.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	/**
	 * Opens a new connection on each call and sends an 8-byte request. It reads a reply byte, then
	 * a behavior byte, and, only when the behavior is 0, a big-endian length followed by that many
	 * payload bytes. It always returns 0.
	 */
	private int getPortStatus(int portnum)
	{
	    short Reply;
	    short Behavior;
	    int cnt = 0;

	    Socket socket = null;
	    // Request header; the last byte is the port index
	    byte[] bt = new byte[8];
	    bt[0] = 0x08;
	    bt[1] = 0x00;
	    bt[2] = 0x00;
	    bt[3] = 0x04;
	    bt[4] = 0x00;
	    bt[5] = 0x00;
	    bt[6] = 0x00;
	    // The cast keeps only the low 8 bits of the index.
	    bt[7] = (byte) portnum;
	    byte[] lenbuf = new byte[2];
	    
	    System.out.println("port : " + portnum);
	    
	    // With 24 Mega, 2 Giga and 4 trunk ports, indices 26 to 29 get first byte 0x09 instead of
	    // 0x08.
	    if (portnum >= (AllMegaPorts + AllGigaPorts)) {
	        bt[0] = 0x09;
	    }

	    try {
		if (v6Flag == false)
            	socket = new Socket(Host, SEND_PORT);
		else
            	socket = new Socket(Host6, SEND_PORT);

            // Bounds each read to 5000 ms; a timeout surfaces as an IOException.
            socket.setSoTimeout(5000);

	        if (socket == null)
	        {
	            System.out.println("Connection error");
	            return 0;
	        }

            DataInputStream is = new DataInputStream(socket.getInputStream());
            OutputStream os = socket.getOutputStream();

	        os.write(bt);
	        os.flush();

	        // read returns -1 at end of stream, so a closed connection gives Behavior -1 and
	        // nothing is parsed.
	        Reply = (short)is.read();
	        Behavior = (short)is.read();

	        if (Behavior == 0)
	        {
	            is.readFully(lenbuf, 0, 2);

	            // Big-endian 16-bit length: bytes 0x01 0x2C give 300. readFully throws
	            // EOFException if the stream ends early.
	            int datalen = ((lenbuf[0] & 0x0ff) << 8)
					+ (lenbuf[1] & 0x0ff);

	            byte[] data = new byte[datalen];

	            is.readFully(data, 0, datalen);

	            cnt = 0;

	            int count = 0;
	            int trunkFlag = 0;
	            // The row count is a signed byte, so 0x80 reads as -128 and is clamped to 0 below.
	            if (datalen >= 2) {
	                count = data[cnt]; cnt++;
	                trunkFlag = data[cnt]; cnt++;
	            }

	            // Each port record: trunk(1) + name(20) + 6 status bytes + traffic(4) + IP(4) + more-IP(1)
	            int recordLen = 1 + 20 + 6 + 4 + 4 + 1;
	            // The three clamps keep the loop from reading past the payload or writing past the
	            // arrays.
	            int maxRecords = (datalen - cnt) / recordLen;
	            if (count < 0)
	                count = 0;
	            if (count > maxRecords)
	                count = maxRecords;
	            if (count > AllPorts)
	                count = AllPorts;

	            // These are only updated on a successful reply, so after a failure paint keeps
	            // showing the previous rows. paint() reads them on the AWT thread, so they are filled
	            // under its lock.
	            synchronized (this) {
	                // PortCnt and the flag are set together with the rows, so paint never pairs a
	                // new count with old rows.
	                PortCnt = count;
	                showTrunkStatus = trunkFlag;
                
	                for(int i = 0; i < PortCnt; i++)
	                {

	                    TrunkStatus[i] = data[cnt]; cnt++;

	                    for(int j = 0; j < 20; j++){
	                        PortName[i][j] = data[cnt];
	                        cnt++;
	                    }

	                    PortInterface[i] = data[cnt]; cnt++;

	                    LineSwap[i] = data[cnt]; cnt++;
	                    LinkStatus[i] = data[cnt]; cnt++;
	                    Speed[i] = data[cnt]; cnt++;
	                    MDI[i] = data[cnt]; cnt++;
	                    FLOW[i] = data[cnt]; cnt++;

	                    // Four payload bytes combined big-endian; 0x00 0x00 0x00 0x2A gives 42,
	                    // drawn as "42%".
	                    TrafficLoading[i] = ((data[cnt++] & 0xff) << 24) + 
	                                        ((data[cnt++] & 0xff) << 16) + 
	                                        ((data[cnt++] & 0xff) << 8)  + 
	                                        (data[cnt++] & 0xff);
						
						IP[i][0] =  data[cnt]; cnt++;
	                    IP[i][1] =  data[cnt]; cnt++;
	                    IP[i][2] =  data[cnt]; cnt++;
	                    IP[i][3] =  data[cnt]; cnt++;
						MORE_IP[i] = data[cnt]; cnt++;
	                }
	            }
	        }

	    }
	    catch(IOException e)
	    {
            // Connect failures, timeouts and short reads all land here, and the row arrays keep
            // their previous values.
            ErrorFlags = true;

            System.out.println("getPortStatus error:" + e.toString());
	    }
	   	
		try{
  		  	// The socket is null when its constructor threw, and it is closed on both the success
  		  	// and the error path.
  		  	if (socket != null )  socket.close();	
		}
		catch(IOException e){
	      	System.out.println("Close socker error!");
	    }
	    
	    return 0;
	}
}
