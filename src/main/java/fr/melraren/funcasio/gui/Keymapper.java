/*
 * Modal dialog for choosing which host key drives each calculator key, by clicking on a picture of
 * the keypad. getKeyCode turns mouse coordinates over the image into a key code, and getKeyText
 * names that code. The keymap read from the CasioKeyboard is indexed by code minus 25 to show the
 * current host key. Clicks ask NewKeymap for a new key and write it back through the keyboard, and
 * Default resets the whole mapping; after each change the keymap is read again.
 */
package fr.melraren.funcasio.gui;

import fr.melraren.funcasio.Main;
import fr.melraren.funcasio.emulator.CasioKeyboard;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

public class Keymapper extends JDialog implements ActionListener, MouseInputListener {
    private CasioKeyboard keyboard; // keyboard
    /**
     * Indexed by key code minus 25, so code 25 uses entry 0 and code 79 uses entry 54; it is
     * re-read after every change because all lookups go through it.
     */
    private int[] keymap; // mapping tabe

    private JLabel img; // image of the casio keyboard
    private JButton cmdClose;

    public Keymapper(JFrame parent, CasioKeyboard keyboard) {
	super(parent, "FunCASIO key mapping", true);
	setIconImage(Main.APPLICATION_ICON16);
	this.keyboard = keyboard;
	keymap = keyboard.getKeymap();

	img = new JLabel(new ImageIcon(getClass().getClassLoader().getResource("resource/keyboard.jpg")));
	img.addMouseListener(this);
	img.addMouseMotionListener(this);

	JButton cmdDefault = new JButton("Default");
	cmdDefault.addActionListener(this);
	cmdClose = new JButton("Close");
	cmdClose.addActionListener(this);
	getRootPane().setDefaultButton(cmdClose);

	JPanel pnlImg = new JPanel();
	pnlImg.add(img);

	JPanel pnlCmd = new JPanel(new BorderLayout());
	pnlCmd.add(cmdClose, BorderLayout.EAST);
	pnlCmd.add(cmdDefault, BorderLayout.WEST);

	add(new JLabel("<html><br><blockquote>Click on a key to change its mapping :</blockquote></html>"),
		BorderLayout.NORTH);
	add(pnlImg, BorderLayout.CENTER);
	add(pnlCmd, BorderLayout.SOUTH);
	// pack sizes the dialog to fit the image before it is centred on the parent, which needs the
	// final size.
	pack();
	setLocationRelativeTo(parent);
    }

    // show window and focus on close button
    public void setVisible(boolean visible) {
	if (visible) {
	    // The dialog is modal, so super.setVisible(true) blocks until the dialog is hidden; focus
	    // is requested first because code after that call would only run once the dialog closes.
	    cmdClose.requestFocus();
	    super.setVisible(true);
	} else {
	    super.setVisible(false);
	}
    }

    // called when close or default button has been clicked
    public void actionPerformed(ActionEvent e) {
	// press close button
	if (e.getActionCommand().equals("Close")) {
	    setVisible(false);
	} // press the default button
	else if (JOptionPane.showConfirmDialog(this,
		"Do you really want to reset the key mapping to its default values ?", "FunCASIO",
		JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, Main.APPLICATION_ICON32) == JOptionPane.YES_OPTION) {
	    // Any command other than Close, meaning the Default button, reaches this only after a Yes.
	    // The local keymap is then re-read so tooltips and clicks show the defaults.
	    keyboard.resetDefaults();
	    keymap = keyboard.getKeymap();
	}
    }

    /**
     * Example: a click at (100, 400) gives code 62, the key "2", whose host key is read from
     * keymap[37] and offered for remapping. EXE (31) is described but never remapped, and a spot
     * with no key (0) only gets a message.
     */
    public void mouseClicked(MouseEvent e) {
	int code = getKeyCode(e.getX(), e.getY());
	if (code == 0)
	    Main.message("No association possible for this key.", this);
	else if (code == 31) // "EXE"
	    Main.message("\"EXE\" : mapped to \"" + KeyEvent.getKeyText(keymap[code - 25]) + "\""
		    + ".\nThis association cannot be changed.", this);
	else {
	    int newKeycode = NewKeymap.getNewKeymap(this,
		    "\"" + getKeyText(code) + "\" : mapped to \"" + KeyEvent.getKeyText(keymap[code - 25])
			    + "\"" + ".");
	    // A result of -1 from NewKeymap is treated as no choice, and the mapping stays as it was.
	    if (newKeycode != -1) {
		// The host key bound to this calculator key is first passed with 0, the value getKeyCode
		// uses for no key. Only then is the new key passed with this key's code.
		keyboard.setKeymap(keymap[code - 25], 0);
		keyboard.setKeymap(newKeycode, code);
		keymap = keyboard.getKeymap();
	    }
	}
    }

    public void mouseEntered(MouseEvent arg0) {
    }

    public void mouseExited(MouseEvent arg0) {
    }

    public void mousePressed(MouseEvent arg0) {
    }

    public void mouseReleased(MouseEvent arg0) {
    }

    public void mouseDragged(MouseEvent arg0) {
    }

    public void mouseMoved(MouseEvent e) {
	// Rebuilt on every pointer move so the tooltip names the key under the cursor; EXE gets no
	// change hint because clicking it cannot remap it.
	String tTip = "";
	int code = getKeyCode(e.getX(), e.getY());
	if (code == 0)
	    tTip = "No association possible for this key";
	else
	    tTip = "\"" + getKeyText(code) + "\" : mapped to \""
		    + KeyEvent.getKeyText(keymap[code - 25]) + "\"" + (code != 31 ? " (clic to change)" : "");
	img.setToolTipText(tTip);
    }

    // determine the key pushed according to the mouse position
    private int getKeyCode(int x, int y) {
	// Bands are tested from the bottom of the image upward, so each test assumes all lower ones
	// failed. In the codes, the units digit rises from 1 on the bottom row to 9 on the F-key row,
	// and the tens digit rises from right to left. The four bottom rows have five wide columns;
	// the rows above have six narrower ones.
	if (y > 417)
	    if (x > 262)
		return 31; // EXE
	    else if (x > 196)
		return 41; // NEG
	    else if (x > 130)
		return 51; // 10^x
	    else if (x > 65)
		return 61; // .
	    else
		return 71; // 0
	else if (y > 363)
	    if (x > 262)
		return 32; // -
	    else if (x > 196)
		return 42; // +
	    else if (x > 130)
		return 52; // 3
	    else if (x > 65)
		return 62; // 2
	    else
		return 72; // 1
	else if (y > 308)
	    if (x > 262)
		return 33; // /
	    else if (x > 196)
		return 43; // x
	    else if (x > 130)
		return 53; // 6
	    else if (x > 65)
		return 63; // 5
	    else
		return 73; // 4
	else if (y > 254)
	    if (x > 262)
		// no key attributed to this position
		return 0;
	    else if (x > 196)
		return 44; // DEL
	    else if (x > 130)
		return 54; // 9
	    else if (x > 65)
		return 64; // 8
	    else
		return 74; // 7
	else if (y > 205)
	    if (x > 273)
		return 25; // ->
	    else if (x > 218)
		return 35; // ,
	    else if (x > 164)
		return 45; // )
	    else if (x > 108)
		return 55; // (
	    else if (x > 53)
		return 65; // F<->D
	    else
		return 75; // a+b/c
	else if (y > 156)
	    if (x > 273)
		return 26; // tan
	    else if (x > 218)
		return 36; // cos
	    else if (x > 164)
		return 46; // sin
	    else if (x > 108)
		return 56; // ln
	    else if (x > 53)
		return 66; // log
	    else
		return 76; // X,?,T

	// Above y 156, the arrow pad on the right is checked first. Example: (250, 110) fails y > 122,
	// passes y > 88 with x at most 273, and gives 38, the left arrow.
	if (y > 122 && x > 218)
	    return 37; // down arrow
	if (y > 88) {
	    if (x > 273)
		return 27; // right arrow
	    else if (x > 218)
		return 38; // left arrow
	}
	if (y > 56 && x > 218)
	    return 28; // up arrow

	// Only points left of the arrow pad, or at y 56 or less, get here; at y 56 or less the point
	// is on the F1 to F6 row.
	if (y > 105)
	    if (x > 164)
		return 47; // EXIT
	    else if (x > 108)
		return 57;
	    else if (x > 53)
		return 67; // x^2
	    else
		return 77; // ALPHA
	else if (y > 56)
	    if (x > 164)
		return 48; // MENU
	    else if (x > 108)
		return 58; // VARS
	    else if (x > 53)
		return 68; // OPTN
	    else
		return 78; // SHIFT
	else if (x > 273)
	    return 29; // F6
	else if (x > 218)
	    return 39; // F5
	else if (x > 164)
	    return 49; // F4
	else if (x > 108)
	    return 59; // F3
	else if (x > 53)
	    return 69; // F2
	else
	    return 79; // F1
    }

    // return a string describing a key
    private String getKeyText(int code) {
	// Any code without a case, including 0, gives an empty string.
	switch (code) {
	    case 79:
		return "F1";
	    case 78:
		return "SHIFT";
	    case 77:
		return "ALPHA";
	    case 76:
		return "X,\u03d1,T";
	    case 75:
		return "a+b/c";
	    case 74:
		return "7";
	    case 73:
		return "4";
	    case 72:
		return "1";
	    case 71:
		return "0";
	    case 69:
		return "F2";
	    case 68:
		return "OPTN";
	    case 67:
		return "x\u00c2\u00b2";
	    case 66:
		return "log";
	    case 65:
		return "F<->D";
	    case 64:
		return "8";
	    case 63:
		return "5";
	    case 62:
		return "2";
	    case 61:
		return ".";
	    case 59:
		return "F3";
	    case 58:
		return "VARS";
	    case 57:
		return "^";
	    case 56:
		return "ln";
	    case 55:
		return "(";
	    case 54:
		return "9";
	    case 53:
		return "6";
	    case 52:
		return "3";
	    case 51:
		return "x10 \u033d";
	    case 49:
		return "F4";
	    case 48:
		return "MENU";
	    case 47:
		return "EXIT";
	    case 46:
		return "sin";
	    case 45:
		return ")";
	    case 44:
		return "DEL";
	    case 43:
		return "x";
	    case 42:
		return "+";
	    case 41:
		return "(-)";
	    case 39:
		return "F5";
	    case 38:
		return "Left arrow";
	    case 37:
		return "Down arrow";
	    case 36:
		return "cos";
	    case 35:
		return ",";
	    case 33:
		return "\u00f7";
	    case 32:
		return "-";
	    case 31:
		return "EXE";
	    case 29:
		return "F6";
	    case 28:
		return "Up arrow";
	    case 27:
		return "Right arrow";
	    case 26:
		return "tan";
	    case 25:
		return "->";
	    default:
		return "";
	}
    }
}
