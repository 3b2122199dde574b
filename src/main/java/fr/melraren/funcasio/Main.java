package fr.melraren.funcasio;

import fr.melraren.funcasio.gui.MainPanel;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Entry point of the application.
 */
public class Main extends Applet {

  private boolean isApplet = false;
  private MainPanel mainPanel = null;

  /** Name of the application. */
  public final static String APPLICATION_NAME = "FunCASIO";

  /** Name of the application author(s). */
  public final static String APPLICATION_AUTHOR = "Sample Dev";

  /** Version of the application. */
  public final static String APPLICATION_VERSION;

  /** Small icon of the application. */
  public final static Image APPLICATION_ICON16;

  /** Large icon of the application. */
  public final static ImageIcon APPLICATION_ICON32;

  /**
   * Initialize static values.
   */
  static {

    Package p = Package.getPackage("fr.melraren.funcasio");
    // Without an implementation version in the package manifest, the version becomes a
    // "yy.MM.dd-dev (build HHmmss)" string built from the current time.
    APPLICATION_VERSION = p.getImplementationVersion() != null ?
        p.getImplementationVersion() :
        new SimpleDateFormat("yy.MM.dd").format(new Date()) + "-dev " +
        "(build " + new SimpleDateFormat("HHmmss").format(new Date()) + ")";

    // Both icons are loaded from the class path under resource/.
    APPLICATION_ICON16 = (new ImageIcon(Main.class.getClassLoader().
        getResource("resource/icon_16.gif"))).getImage();
    APPLICATION_ICON32 = new ImageIcon(Main.class.getClassLoader().
        getResource("resource/icon_32.gif"));

  }

  /**
   * Launch FunCASIO on a specific game.
   * @param name internal game name.
   */
  public void run(String name) {
    // The logger must exist before the first println, because print discards messages when there
    // is no logger. Since a second Logger throws, run can complete only once per JVM.
    new Logger();
    Logger.println("Date   : " + new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss").format(new Date()));
    Logger.println("System : " + System.getProperty("os.name") + " " +
        System.getProperty("os.version") + ", " +
        System.getProperty("os.arch"));
    Logger.println("Java   : " + System.getProperty("java.vm.name") + " " +
        System.getProperty("java.vm.version") + " " +
        System.getProperty("java.vm.vendor"));
    Logger.println("VM     : " + System.getProperty("java.version") + "\n");

    // Change look and feel.
    try {
      // If the system look and feel cannot be set, the default one is kept.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {}

    // Create the main window.
    JFrame f = null;
    // In applet mode the applet itself is the container, so no frame is created.
    if (!isApplet) {
      f = new JFrame(APPLICATION_NAME);
      f.setBackground(Color.BLACK);
      f.setResizable(false);
      f.setSize(600, 400);
      f.setLocationRelativeTo(null);
      f.setIconImage(APPLICATION_ICON16);
      f.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          // Closing before the main panel exists exits directly. After that, the panel's quit
          // handles shutdown.
          if (mainPanel == null)
            System.exit(0);
          else
            mainPanel.quit();
        }
      });
      f.setVisible(true);
    }

    try {
      Logger.print("Initializing main window...");
      mainPanel = new MainPanel(isApplet ? this : f, name);
      Logger.println(" ok");
    } catch(Exception e) {
      Logger.println();
      e.printStackTrace();
      // Any failure while building the panel is fatal: the user sees the message and the process
      // exits with status -1.
      Main.message("Fatal error on launch :\n" + e.toString(), null);
      System.exit(-1);
    }

  }

  @Override
  public void init() {
    // init runs before start, so isApplet is already true when start calls run.
    isApplet = true;
    setBackground(Color.BLACK);
    setLayout(new BorderLayout());
  }

  @Override
  public void start() {
    // The panel and the logger are made once. A start after stop, when the page is visited
    // again, runs the program again on the same panel.
    if (mainPanel == null)
      run(getParameter("program"));
    else
      mainPanel.start(getParameter("program"));
  }

  @Override
  public void stop() {
    if (mainPanel != null)
      mainPanel.quit();
  }

  /**
   * Display the given message to the user.
   * @param msg message to display.
   * @param parent dialog's parent.
   */
  public static void message(String msg, Component parent) {
    JOptionPane.showMessageDialog(parent, msg, APPLICATION_NAME,
        JOptionPane.PLAIN_MESSAGE, APPLICATION_ICON32);
  }

  /**
   * Application entry point.
   * @param args standard java arguments.
   */
  public static void main(String[] args) {
    // Without a command-line argument, the game "SML 5" is launched.
    new Main().run(args.length > 0 ? args[0] : "SML 5");
  }

}
