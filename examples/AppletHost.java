/*
 * Stand-in for a web browser with a Java plug-in: it holds the FunCASIO applet in a frame, answers
 * its "program" parameter from the command line (none without an argument), calls init() and
 * start(), and stop() when the frame closes. It plays the browser's part and no more.
 *
 * Run: java -cp target/funcasio.jar examples/AppletHost.java [program]
 */
import fr.melraren.funcasio.Main;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost {

  public static void main(String[] args) {
    Main applet = new Main();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) {
        return name.equals("program") && args.length > 0 ? args[0] : null;
      }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });

    JFrame frame = new JFrame("FunCASIO applet");
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        applet.stop();
      }
    });
    frame.add(applet);
    applet.init();
    applet.start();
    frame.pack();
    frame.setVisible(true);
  }
}
