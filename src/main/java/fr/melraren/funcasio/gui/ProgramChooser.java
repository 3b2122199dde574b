/*
 * Modal dialog that lists the programs described in resource/programs.xml and starts the chosen
 * one on the main panel. The constructor parses each program element into a row of tab (name,
 * author, description) and fills the list with the names in the same order, so a list index is
 * also a row index as long as each program has exactly one name element. Selecting an entry shows
 * its author and description; OK, Enter or a double-click passes the selected name to
 * MainPanel.start.
 */
package fr.melraren.funcasio.gui;

import fr.melraren.funcasio.Logger;
import fr.melraren.funcasio.Main;
import fr.melraren.funcasio.emulator.CasioEmulator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProgramChooser
extends JDialog
implements ActionListener, ListSelectionListener
{
	private JList list;
	private JLabel desc;
	private MainPanel parent;
	
	private String tab[][] = null; // name, author, description
	

	/**
	 * Base constructor to put in the menu: "Open program..." has been clicked.
	 * @param parent the main panel
	 */
	public ProgramChooser(MainPanel parent, CasioEmulator emulator)
	{
		// A null owner frame is passed because the parent is a panel, not a window.
		super((Frame) null, "FunCASIO open game", true);
		
		this.setIconImage(Main.APPLICATION_ICON16);
		
		this.setLocationRelativeTo(null);
		
		this.parent = parent;
		
		desc = new JLabel();

		Vector<String> d = new Vector<String>();
		
		try
		{
			Logger.print("Loading program list... ");
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are switched off before the bundled list is parsed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(getClass().getClassLoader().getResourceAsStream("resource/programs.xml"));
		
			NodeList l = doc.getElementsByTagName("program");
			// One row per program element; a child missing from a program leaves its cell null,
			// which then shows as null in the details.
			tab = new String[l.getLength()][3];

			for(int i=0; i<l.getLength(); i++)
			{
				NodeList children = l.item(i).getChildNodes();
				for(int j=0; j<children.getLength(); j++)
				{
					Node n = children.item(j);
					if(n.getNodeName().equals("name"))
					{
						tab[i][0] = n.getTextContent();
						d.add(n.getTextContent());
					}
					if(n.getNodeName().equals("author"))
						tab[i][1] = n.getTextContent();
					if(n.getNodeName().equals("description"))
						tab[i][2] = n.getTextContent();
				}
			}

			Logger.println(" ok");
		}
		catch (Exception e) {
			Logger.println();
			e.printStackTrace();
			// After any failure the table and list are empty, so OK finds no selected index and
			// only hides the dialog.
			tab = new String[][] {};
			d.clear();
			Main.message("Unable to load program list.", this);
		}
		
		
		list = new JList(d);
		if(tab.length > 0) {
			setLabel(0);
			list.setSelectedIndex(0);
		}

		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// A double-click acts as OK by sending the same action command.
				if(evt.getClickCount() == 2)
					actionPerformed(new ActionEvent(list, 0, "OK"));
			}
		});
		
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		
		list.addListSelectionListener(this);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		
		this.getRootPane().setDefaultButton(ok);
		
		JPanel pnlGames = new JPanel(new BorderLayout());
		pnlGames.setBorder(new TitledBorder("Select a program"));
		pnlGames.add(new JScrollPane(list), BorderLayout.CENTER);
		
		JPanel pnlButtons = new JPanel();
		pnlButtons.add(ok);
		pnlButtons.add(cancel);
		
		JPanel pnlSouth = new JPanel(new BorderLayout());
		pnlSouth.add(new JLabel("<html><blockquote>Contact Quillon (quillon@mail.example) to add your programs to this list.</blockquote></html>"), BorderLayout.NORTH);
		pnlSouth.add(pnlButtons, BorderLayout.EAST);
		
		JPanel pnlDesc = new JPanel(new BorderLayout());
		pnlDesc.setBorder(new TitledBorder("Program details"));
		pnlDesc.add(desc, BorderLayout.CENTER);
		
		this.add(pnlGames, BorderLayout.NORTH);
		this.add(pnlDesc, BorderLayout.CENTER);
		this.add(pnlSouth, BorderLayout.SOUTH);
		
		this.setSize(500, 400);
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		if(visible)
		{
			// Modal, so this call returns only after the dialog has been hidden again.
			super.setVisible(true); // blocking
		
			list.requestFocus();
		}
		else
			super.setVisible(false);
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		// Cancel, or OK with nothing selected, only hides the dialog; MainPanel keeps the instance
		// and shows it again later.
		if(evt.getActionCommand().equals("OK") && list.getSelectedIndex() >= 0) {
			parent.start(tab[list.getSelectedIndex()][0]);
		}
		this.setVisible(false);
	}

	public void valueChanged(ListSelectionEvent evt)
	{
		// The index is -1 when the selection is cleared, and then the details stay as they were.
		if(((JList) evt.getSource()).getSelectedIndex() >= 0)
			setLabel(((JList) evt.getSource()).getSelectedIndex());
	}
	
	/**
	 * pos must be a valid row of tab; the values are placed into the HTML as read.
	 */
	private void setLabel(int pos)
	{
		desc.setText("<html>" +
				"<b>Author:</b> " + tab[pos][1] + "<br>" +
				"<b>Description:</b> " + tab[pos][2] +
				"</html>");
	}

}
