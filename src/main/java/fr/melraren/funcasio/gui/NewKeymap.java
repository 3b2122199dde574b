/*
 * Modal dialog that captures one key press to rebind an emulator key. The constructor shows the
 * dialog and blocks until it is disposed, so getNewKeymap reads the result right after
 * construction. Any key other than Enter becomes the new code, while Enter, the Cancel button or
 * closing the window leave -1.
 */
package fr.melraren.funcasio.gui;

import fr.melraren.funcasio.Main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public class NewKeymap
extends JDialog
implements ActionListener, KeyListener
{
	/**
	 * key code chosen by the user, or -1 if cancelled (see {@link #getNewkey()})
	 */
	private int newkey = -1;

	public NewKeymap(Keymapper parent, String keyName)
	{
		super(parent, "FunCASIO key mapping", true);
		
		this.setIconImage(Main.APPLICATION_ICON16);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		// The key listener sits on the button, the only focusable component, so it receives the
		// key presses.
		cancel.addKeyListener(this);
		

		JPanel pnlSouth = new JPanel();
		pnlSouth.add(cancel);
		
		this.add(new JLabel("<html><br><blockquote>" + keyName + "<br>Press the new key or click on cancel...</blockquote></html>"), BorderLayout.NORTH);
		this.add(pnlSouth, BorderLayout.SOUTH);
		
		this.pack();
		this.setLocationRelativeTo(parent);
		// Being modal, setVisible blocks here until dispose, so the constructor returns only after
		// a key press or a cancel.
		this.setVisible(true);
	}
	
	public static int getNewKeymap(Keymapper parent, String keyName)
	{
		return (new NewKeymap(parent, keyName)).getNewkey();
	}
	
	public int getNewkey() {
		return newkey;
	}

	public void actionPerformed(ActionEvent evt)
	{
		dispose();
	}

	public void keyPressed(KeyEvent evt)
	{
		if(evt.getKeyCode() != KeyEvent.VK_ENTER)
			newkey = evt.getKeyCode();
		
		dispose();
	}
	
	public void keyReleased(KeyEvent arg0)
	{
	}
	
	public void keyTyped(KeyEvent arg0)
	{
	}

	
}
