/*
 * Drives the panel's menus, the program chooser, the source code entry, the key mapper, the help
 * browser and the About box, each as a real window found among the open windows. Actions are sent
 * on the event thread without waiting. The test thread then finds the window each action opens and
 * clicks its buttons on the event thread. The running program is read back through screen(panel).
 */
package fr.melraren.funcasio.gui;

import static fr.melraren.funcasio.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.melraren.funcasio.Main;
import fr.melraren.funcasio.emulator.CasioColor;
import fr.melraren.funcasio.emulator.CasioKeyboard;
import fr.melraren.funcasio.emulator.CasioVarSet;

import java.awt.Container;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
class MainPanelTest {

  /** The File, Emulation and ? menus of a panel in the applet, which has no program. */
  private final MainPanel panel = new MainPanel(new JPanel(), null);

  /**
   * invokeLater does not wait, so an action that opens a dialog and blocks there does not hold the
   * test thread, which goes on to find the window.
   */
  private void menu(String item) {
    SwingUtilities.invokeLater(() -> panel.actionPerformed(new ActionEvent(panel, 0, item)));
  }

  private static void click(Container window, String button) {
    onEdt(() -> find(window, JButton.class, b -> b.getText().equals(button)).doClick());
    // Waiting until the window closes makes sure the button's action ran before the test goes on.
    waitUntil(() -> !window.isShowing());
  }

  @Test
  void openProgramListsProgramsAndOkStartsTheChosenOne() {
    menu("Open program...");
    ProgramChooser chooser = window(ProgramChooser.class, w -> true);
    JList<?> list = find(chooser, JList.class, l -> true);
    // The chooser lists SML 5 first and GRAPH second.
    assertEquals("SML 5", list.getModel().getElementAt(0));
    assertEquals("GRAPH", list.getModel().getElementAt(1));
    onEdt(() -> list.setSelectedIndex(1));
    // Selecting an entry fills the label with that program's details.
    String details = find(chooser, JLabel.class, l -> l.getText().contains("Author:")).getText();
    assertTrue(details.contains("Sample Dev") && details.contains("graph screen"), details);
    click(chooser, "OK");
    // GRAPH counts as running once red pixels show on the screen.
    waitUntil(() -> has(screen(panel), CasioColor.RED, 0, 0, 127, 64));
  }

  private void enter(String text, String button) {
    menu("Enter source code...");
    SourceCodeEntry entry = window(SourceCodeEntry.class, w -> true);
    onEdt(() -> find(entry, JTextArea.class, a -> true).setText(text));
    click(entry, button);
  }

  @Test
  void enteredSourceCodeRunsOnOkOnly() {
    enter("\"HI\"\n\\Locate 1,3,\"THERE\"", "Cancel");
    // Cancel starts nothing, and there is no event to wait for, so a fixed pause gives a wrongly
    // started program time to draw.
    pause(500);
    assertFalse(has(screen(panel), CasioColor.BLUE, 0, 0, 127, 64));

    enter("\"HI\"\n\\Locate 1,3,\"THERE\"", "OK");
    // Plain lines with no CAT header run as one program.
    waitUntil(() -> shows(screen(panel), 1, 1, "HI") && shows(screen(panel), 1, 3, "THERE"));

    // The content of a CAT file, whose first program calls the second.
    enter(cat("ONE", "\\Prog \"TWO\"") + cat("TWO", "\"IN TWO\""), "OK");
    waitUntil(() -> shows(screen(panel), 1, 1, "IN TWO"));
    menu("Program source");
    SourceCode source = window(SourceCode.class, w -> true);
    // The source window lists the line of TWO, the program that ran, numbered 0001.
    assertTrue(find(source, JTextArea.class, a -> true).getText().contains("0001:\"IN TWO\""));
    onEdt(source::dispose);
  }

  @Test
  void keyMappingChangesAKeyAndDefaultRestoresIt() {
    CasioKeyboard keyboard = new CasioKeyboard(new CasioVarSet());
    Keymapper mapper = new Keymapper(null, keyboard);
    // A click on F6, at the top right of the keyboard image, then Z as its new key.
    SwingUtilities.invokeLater(() -> mapper.mouseClicked(
        new MouseEvent(mapper, MouseEvent.MOUSE_CLICKED, 0, 0, 300, 30, 1, false)));
    NewKeymap newKey = window(NewKeymap.class, w -> true);
    onEdt(() -> newKey.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_Z, 'z')));
    // After Z is chosen in the NewKeymap, Z reports 29 and F6 reports 0.
    waitUntil(() -> calculatorKey(keyboard, KeyEvent.VK_Z) == 29);
    assertEquals(0, calculatorKey(keyboard, KeyEvent.VK_F6));

    // Default first asks for confirmation in a JOptionPane dialog.
    SwingUtilities.invokeLater(() -> mapper.actionPerformed(new ActionEvent(mapper, 0, "Default")));
    JDialog confirm = window(JDialog.class, d -> find(d, JOptionPane.class, p -> true) != null);
    click(confirm, "Yes");
    // After Yes, Z goes back to 68 and F6 to 29.
    waitUntil(() -> calculatorKey(keyboard, KeyEvent.VK_Z) == 68);
    assertEquals(29, calculatorKey(keyboard, KeyEvent.VK_F6));
  }

  private static int calculatorKey(CasioKeyboard keyboard, int keyCode) {
    // The key is pressed and not released, and getLastKey gives the calculator key the keyboard
    // took from it.
    keyboard.keyPressed(key(KeyEvent.KEY_PRESSED, keyCode, KeyEvent.CHAR_UNDEFINED));
    return keyboard.getLastKey();
  }

  @Test
  void helpPageLoadsAndFollowsLinks() throws Exception {
    Help help = new Help(null);
    JEditorPane browser = find(help, JEditorPane.class, b -> true);
    // An HTML page in a JEditorPane loads asynchronously, so the test waits for its text.
    waitUntil(() -> text(browser.getDocument()).contains("CAT files"));
    // The link is the loaded page with the #keys anchor.
    URL keys = new URL(browser.getPage(), "#keys");
    onEdt(() -> help.hyperlinkUpdate(
        new HyperlinkEvent(browser, HyperlinkEvent.EventType.ACTIVATED, keys)));
    // Following the link moves the browser to that anchor.
    assertEquals("keys", browser.getPage().getRef());
  }

  /** The text of the document, read while the page loader does not write it. */
  private static String text(Document document) {
    // A one-slot array carries the text out of the lambda.
    String[] text = new String[1];
    document.render(() -> {
      try {
        text[0] = document.getText(0, document.getLength());
      } catch (BadLocationException e) {
        throw new RuntimeException(e);
      }
    });
    return text[0];
  }

  @Test
  void aboutShowsTheImageAndTheVersion() {
    menu("About...");
    JDialog about = window(JDialog.class, d -> d.getTitle().equals("About FunCASIO"));
    JOptionPane pane = find(about, JOptionPane.class, p -> true);
    // COMPLETE means the icon's image actually loaded, not just that an icon was set.
    assertEquals(MediaTracker.COMPLETE, ((ImageIcon) pane.getIcon()).getImageLoadStatus());
    assertTrue(pane.getMessage().toString().contains("Version " + Main.APPLICATION_VERSION));
    click(about, "OK");
  }
}
