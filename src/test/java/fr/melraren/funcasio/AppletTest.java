/*
 * Runs the applet the way a browser does. A stub answers the "program" parameter with GRAPH, and
 * init() and start() run it inside a frame. The test waits for red pixels on the painted screen,
 * then sends F8 straight to the panel's key listeners. It counts "Starting emulation" messages in
 * the log to see the program start again after F8, and again after stop() then start().
 */
package fr.melraren.funcasio;

import static fr.melraren.funcasio.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.melraren.funcasio.emulator.CasioColor;
import fr.melraren.funcasio.gui.MainPanel;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URL;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/** The applet, as the browser runs it: one start a JVM, since it makes the one logger. */
@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
@SuppressWarnings("removal")
class AppletTest {

  @Test
  void appletRunsItsProgramRestartsOnF8StopsAndStartsAgain() {
    Main applet = new Main();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return name.equals("program") ? "GRAPH" : null; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });
    JFrame frame = new JFrame();
    frame.add(applet);
    applet.init();
    applet.start();
    MainPanel panel = find(applet, MainPanel.class, p -> true);
    waitUntil(() -> has(screen(panel), CasioColor.RED, 0, 0, 127, 64));

    StringBuffer log = new StringBuffer();
    Logger.addLoggerListener(log::append);
    for (KeyListener listener : panel.getKeyListeners())
      listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F8,
          KeyEvent.CHAR_UNDEFINED));
    // Splitting on the message gives one piece more than its count, so three pieces mean it
    // appears twice.
    waitUntil(() -> log.toString().split("Starting emulation of file \"GRAPH\"").length == 3);

    applet.stop();
    // Waiting for the end message first keeps the next start() from overlapping the stop.
    waitUntil(() -> log.toString().contains("Ending applet..."));
    // Back on the page, the browser starts the applet again and the program runs again.
    applet.start();
    // Four pieces means one more start than after F8.
    waitUntil(() -> log.toString().split("Starting emulation of file \"GRAPH\"").length == 4);
    frame.dispose();
  }
}
