package fr.melraren.funcasio;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import fr.melraren.funcasio.emulator.CasioColor;
import fr.melraren.funcasio.emulator.CasioEmulator;
import fr.melraren.funcasio.emulator.CasioSymbol;
import fr.melraren.funcasio.gui.MainPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Runs programs as the program joins its parts, and reads what the screen shows. */
public final class TestSupport {

  private TestSupport() {}

  /** Lines of source code as one CAT item. */
  public static String cat(String name, String... lines) {
    return "%Header Record\nData Type:PG\nFile Name:" + name + "\n%Data Record\n"
        + String.join("\n", lines) + "\n%End\n";
  }

  /** An emulator on a MainPanel in a plain container, as in the applet, with no delay. */
  public static CasioEmulator emulator() {
    CasioEmulator emu = new CasioEmulator(new MainPanel(new JPanel(), null));
    emu.setSleepTime(0);
    return emu;
  }

  /** Starts the CAT text and steps it on its own thread, as MainPanel does, until it finishes. */
  public static Thread start(CasioEmulator emu, String catText) {
    emu.start(new ByteArrayInputStream(catText.getBytes()));
    Thread thread = new Thread(() -> {
      while (!emu.isFinished()) {
        try {
          emu.nextCommand();
        } catch (RuntimeException e) {
          // An error ends the program; the screen shows it.
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /** Runs the lines as one program to its end and returns the emulator. */
  public static CasioEmulator run(String... lines) {
    return runCat(cat("MAIN", lines));
  }

  /** Runs the CAT text to its end and returns the emulator. */
  public static CasioEmulator runCat(String catText) {
    CasioEmulator emu = emulator();
    Thread thread = start(emu, catText);
    waitUntil(() -> !thread.isAlive());
    return emu;
  }

  /** Waits up to ten seconds for the condition. */
  public static void waitUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        fail("Timed out.");
      pause(10);
    }
  }

  public static void pause(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Presses a computer key on the emulator's keyboard. */
  public static void press(CasioEmulator emu, int keyCode) {
    emu.getKeyboard().keyPressed(key(KeyEvent.KEY_PRESSED, keyCode, KeyEvent.CHAR_UNDEFINED));
  }

  /** Releases a computer key on the emulator's keyboard. */
  public static void release(CasioEmulator emu, int keyCode) {
    emu.getKeyboard().keyReleased(key(KeyEvent.KEY_RELEASED, keyCode, KeyEvent.CHAR_UNDEFINED));
  }

  /**
   * Presses and releases the key until the emulator has taken it, since a wait for a key begins by
   * clearing the keyboard, and a Getkey loop may first wait for the last key to be released.
   */
  public static void pressUntil(CasioEmulator emu, int keyCode, BooleanSupplier taken) {
    for (int i = 0; i < 30; i++) {
      press(emu, keyCode);
      pause(100);
      release(emu, keyCode);
      for (int j = 0; j < 20; j++) {
        if (taken.getAsBoolean())
          return;
        pause(10);
      }
    }
    fail("Key not taken.");
  }

  /** Types each character until the screen shows that the input took it. */
  public static void type(CasioEmulator emu, String text) {
    for (char c : text.toCharArray()) {
      int[] before = pixels(emu.getImage());
      for (int i = 0; i < 30 && Arrays.equals(before, pixels(emu.getImage())); i++) {
        emu.getKeyboard().keyTyped(key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c));
        pause(300);
      }
    }
  }

  private static int[] pixels(BufferedImage image) {
    return image.getRGB(0, 0, 128, 65, null, 0, 128);
  }

  public static KeyEvent key(int id, int keyCode, char keyChar) {
    return new KeyEvent(new JPanel(), id, 0, 0, keyCode, keyChar);
  }

  /** True when the text screen shows the text from the column and line on (both from 1). */
  public static boolean shows(BufferedImage screen, int col, int line, String text) {
    for (String symbol : CasioSymbol.cut(text)) {
      int[] rows = CasioSymbol.getSymbolData(symbol).getTextPixels();
      int x = (col++ - 1) * 6 + 1, y = (line - 1) * 8 + 1;
      for (int i = 0; i < 7; i++)
        for (int j = 0; j < 5; j++)
          if (((rows[i] & (128 >> j)) != 0) != (screen.getRGB(x + j, y + i) != back()))
            return false;
    }
    return true;
  }

  /** Asserts that the screen shows the text. */
  public static void assertShows(CasioEmulator emu, int col, int line, String text) {
    assertTrue(shows(emu.getImage(), col, line, text), "\"" + text + "\" at " + col + "," + line);
  }

  /** True when some pixel of the rectangle has the color. */
  public static boolean has(BufferedImage screen, CasioColor color, int x0, int y0, int x1, int y1) {
    for (int x = x0; x <= x1; x++)
      for (int y = y0; y <= y1; y++)
        if (screen.getRGB(x, y) == color.getValue())
          return true;
    return false;
  }

  public static int back() {
    return CasioColor.BACK.getValue();
  }

  /** The calculator screen as the panel paints it, one pixel a calculator pixel. */
  public static BufferedImage screen(MainPanel panel) {
    panel.setSize(panel.getPreferredSize());
    BufferedImage painted = new BufferedImage(panel.getWidth(), panel.getHeight(),
        BufferedImage.TYPE_INT_RGB);
    onEdt(() -> panel.paint(painted.getGraphics()));
    int size = (panel.getWidth() - 40) / 128;
    BufferedImage screen = new BufferedImage(128, 65, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 128; x++)
      for (int y = 0; y < 65; y++)
        screen.setRGB(x, y, painted.getRGB(20 + x * size + size / 2, 20 + y * size + size / 2));
    return screen;
  }

  /** Runs the code on the event thread and waits for it. */
  public static void onEdt(Runnable code) {
    try {
      SwingUtilities.invokeAndWait(code);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits for a showing window of the type that passes the test. */
  public static <T extends Window> T window(Class<T> type, Predicate<T> test) {
    Object[] found = new Object[1];
    waitUntil(() -> {
      for (Window w : Window.getWindows())
        if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
          found[0] = w;
      return found[0] != null;
    });
    return type.cast(found[0]);
  }

  /** The first component of the type under the container that passes the test. */
  public static <T extends Component> T find(Container container, Class<T> type,
      Predicate<T> test) {
    for (Component c : container.getComponents()) {
      if (type.isInstance(c) && test.test(type.cast(c)))
        return type.cast(c);
      if (c instanceof Container) {
        T found = find((Container) c, type, test);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
