/*
 * Shows the bundled resource/help.html page in a read-only HTML pane in its own window, with a
 * Close button below it. Clicked links open in the same pane, and if a link fails to load, the
 * page that was showing is put back.
 */
package fr.melraren.funcasio.gui;

import fr.melraren.funcasio.Main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

public class Help extends JFrame implements ActionListener, HyperlinkListener {
    private JEditorPane browser;

    public Help(JFrame parent) {
	super("FunCASIO help");
	setIconImage(Main.APPLICATION_ICON16);
	setSize(600, 600);
	setLocationRelativeTo(parent);

	browser = new JEditorPane();
	browser.addHyperlinkListener(this);
	browser.setEditable(false);
	browser.setContentType("text/html");
	// If loading fails, only a message is shown; the window is still built and stays usable with
	// an empty pane.
	try {
	    // load help.html
	    browser.setPage(getClass().getClassLoader().getResource("resource/help.html"));
	} catch (IOException e) {
	    Main.message("Unable to open the help.", this);
	}
	JButton cmdClose = new JButton("Close");
	cmdClose.addActionListener(this);
	JPanel pnlCmd = new JPanel();
	pnlCmd.add(cmdClose);
	getRootPane().setDefaultButton(cmdClose);

	add(new JScrollPane(browser), BorderLayout.CENTER);
	add(pnlCmd, BorderLayout.SOUTH);
    }

    // called when close button is pressed
    public void actionPerformed(ActionEvent e) {
	// Hides the window without disposing of it, so the same frame can be shown again with its
	// current page.
	setVisible(false);
    }

    // called when a link is clicked
    public void hyperlinkUpdate(HyperlinkEvent e) {
	// Hover events (entered, exited) also come here; only an activated link should navigate.
	if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
	    return;
	}
	// Kept so the previous page can be restored if the new one cannot be loaded.
	Document doc = browser.getDocument();
	try {
	    browser.setPage(e.getURL());
	} catch (IOException ioe) {
	    Main.message("Invalide link", this);
	    browser.setDocument(doc);
	}
    }
}
