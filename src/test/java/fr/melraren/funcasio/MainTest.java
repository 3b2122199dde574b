/*
 * Starts the desktop program through main, finds its frame by title and drives it through its
 * menus on the event thread. It checks the console log, the debug output after a reset and the
 * program source listing. It also checks how zoom and orientation change the panel's preferred
 * size.
 */
package fr.melraren.funcasio;

import static fr.melraren.funcasio.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.melraren.funcasio.gui.Console;
import fr.melraren.funcasio.gui.MainPanel;
import fr.melraren.funcasio.gui.SourceCode;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/** The desktop program: one start a JVM, since it makes the one logger. */
@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
class MainTest {

  private static void click(JFrame frame, String menu, String item) {
    onEdt(() -> {
      // Every item with the text is clicked, not only the first; getItem gives null for
      // separators, which the check skips.
      JMenu m = find(frame.getJMenuBar(), JMenu.class, j -> j.getText().equals(menu));
      for (int i = 0; i < m.getItemCount(); i++) {
        JMenuItem it = m.getItem(i);
        if (it != null && it.getText().equals(item))
          it.doClick();
      }
    });
  }

  @Test
  void desktopStartRunsTheProgramAndTheMenusWork() {
    Main.main(new String[0]);
    JFrame frame = window(JFrame.class, f -> f.getTitle().startsWith("FunCASIO - SML 5"));
    MainPanel panel = find(frame, MainPanel.class, p -> true);
    waitUntil(() -> shows(screen(panel), 1, 1, "SML 5"));

    click(frame, "Options", "Show console");
    JTextArea log = find(window(Console.class, c -> true), JTextArea.class, a -> true);
    assertTrue(log.getText().contains("System : "), log.getText());
    assertTrue(log.getText().contains("Starting emulation of file \"SML 5\"... ok"));

    // Debug mode logs each command once Reset runs the program again.
    click(frame, "Options", "Debug mode");
    // Debug output only appears once the program runs again, which Reset makes it do.
    click(frame, "Emulation", "Reset");
    waitUntil(() -> log.getText().contains("DEBUG:SML 5"));

    click(frame, "Options", "Program source");
    JTextArea source = find(window(SourceCode.class, s -> true), JTextArea.class, a -> true);
    assertTrue(source.getText().contains("0002:\"SML 5\""), source.getText());

    click(frame, "Zoom", "2 x");
    // At 2 x each calculator pixel takes two panel pixels, plus 40 for the border that screen()
    // reads 20 into on each side: 128*2+40 = 296 wide, 65*2+40 = 170 high.
    assertEquals(new Dimension(128 * 2 + 40, 65 * 2 + 40), panel.getPreferredSize());
    click(frame, "Orientation", "Vertical");
    // Vertical swaps the two sides, giving 170 by 296.
    assertEquals(new Dimension(65 * 2 + 40, 128 * 2 + 40), panel.getPreferredSize());
  }
}
