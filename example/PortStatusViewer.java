/*
 * Does the browser's part for ShowPortStatus, and no more: reads the page file, hands the applet
 * its code base and parameters, sizes it as the <applet> tag does, then calls init() and start().
 * Closing the window calls stop() and destroy().
 *
 * Run, after the build: java -cp target/classes example/PortStatusViewer.java example/page.properties
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class PortStatusViewer {
    public static void main(String[] args) throws IOException
    {
        final Properties page = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "example/page.properties"))
        {
            page.load(in);
        }
        final URL codeBase = new URL(page.getProperty("codebase"));

        final ShowPortStatus applet = new ShowPortStatus();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return page.getProperty(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // A browser sizes the applet from the tag before init() reads its size.
        Dimension size = new Dimension(Integer.parseInt(page.getProperty("width")),
            Integer.parseInt(page.getProperty("height")));
        applet.setPreferredSize(size);
        applet.setSize(size);

        final Frame frame = new Frame("ShowPortStatus " + codeBase);
        frame.add(applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });

        applet.init();
        applet.start();
        frame.setVisible(true);
    }
}
