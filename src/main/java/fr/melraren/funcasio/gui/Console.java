package fr.melraren.funcasio.gui;

import fr.melraren.funcasio.Logger;
import fr.melraren.funcasio.LoggerListener;
import fr.melraren.funcasio.Main;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This window is used to show messages logged by the logger
 */
public class Console extends JFrame implements LoggerListener {
    private JTextArea area;

    public Console() {
	super("FunCASIO console");
	setIconImage(Main.APPLICATION_ICON16);
	setSize(700, 400);
	setLocation(0, 0);
	area = new JTextArea();
	area.setEditable(false);
	area.setLineWrap(true);
	area.setWrapStyleWord(true);
	add(new JScrollPane(area), BorderLayout.CENTER);
	// Registered in the constructor, so every message logged after this window is built is
	// appended here.
	Logger.addLoggerListener(this);
    }

    // add the value in the console
    public void loggerUpdated(String msg) {
	area.append(msg);
	// Move the caret to the end so the scroll pane follows the newest message.
	area.setCaretPosition(area.getDocument().getLength());
    }
}
