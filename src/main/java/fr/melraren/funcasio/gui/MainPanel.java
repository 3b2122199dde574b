/*
 * Builds the emulator window content: a menu (a menu bar on a frame, a right-click popup
 * otherwise), the surface that draws the emulator's screen image, and the threads that run
 * programs. start records the program name and optional source text, then, on a launching thread,
 * stops any running emulation, gives the source stream to the emulator and starts an emulation
 * thread that executes one command per pass until the emulator reports finished, idling while
 * paused. Menu actions are dispatched by their text in actionPerformed, while pause, zoom and
 * orientation go through itemStateChanged. pixelSize and displayVertical are shared by resize and
 * paintComponent, which scale the emulator image inside a 20-pixel margin.
 */
package fr.melraren.funcasio.gui;

import fr.melraren.funcasio.Logger;
import fr.melraren.funcasio.Main;
import fr.melraren.funcasio.emulator.CasioEmulator;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

public class MainPanel
extends JPanel
implements ActionListener, ItemListener
{
	private JFrame parent; // the parent frame or null if this panel is inside an applet
	private JCheckBoxMenuItem emulationPause ;
	private JRadioButtonMenuItem zoom2x, zoom4x, zoom6x;
	private JRadioButtonMenuItem orientationStandard, orientationVertical;
	private JCheckBoxMenuItem optionsdebug;
	private CasioEmulator emu;
	/**
	 * Runs the command loop of the current program; null when none runs, and stop joins it before
	 * a new one is created.
	 */
	private Thread emulationThread;
	/**
	 * Performs the stop-then-start sequence off the caller's thread; while it is alive, start
	 * refuses a second launch.
	 */
	private Thread launchingThread;
	
	private String source; // null or program name
	private String sourceCode; // null or source code entered, run in place of the program file
	/**
	 * Scale of each emulated pixel; -1 until the constructor's forced resize sets it to 4,
	 * matching the 4 x item selected by default.
	 */
	private int pixelSize = -1;
	private boolean displayVertical = false;
	
	// frames
	private ProgramChooser frmProgramOpen = null;
	private Keymapper frmKeymapper = null;
	private Speed frmSpeed = null;
	private Help frmHelp = null;
	private Console frmConsole = null;
	private SourceCode frmSourceCode = null;
	private SourceCodeEntry frmSourceCodeEntry = null;
	
	private ImageIcon imgAbout = null;

	/**
	 * Create the emulation area.
	 * @param parent the parent container
	 * @param program program name to load. Can be null to display the program chooser at startup.
	 */
	public MainPanel(Container parent, String program)
	{
		// Any container that is not a JFrame gives null, which selects the popup menu and skips
		// title updates, pack and exit.
		this.parent = parent instanceof JFrame ? (JFrame) parent : null;
		
		JComponent menu;
		if(this.parent == null)
		{
			// create an empty popup menu
			menu = new JPopupMenu();
			
			// display the popup when the right mouse button is clicked
			this.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) { popup(e); }
				@Override
				public void mouseReleased(MouseEvent e) { popup(e); }
				// isPopupTrigger is checked on both press and release because platforms differ in
				// which of the two signals the popup.
				private void popup(MouseEvent evt) {
					if(evt.isPopupTrigger())
						((JPopupMenu) menu).show(evt.getComponent(), evt.getX(), evt.getY());
				}
			});
			
			// Popup menu accelerators act only while the popup is shown, so F8 and Pause are
			// handled here, repeating what the Reset and Pause items do.
			this.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent event) {
					if(event.getKeyCode() == KeyEvent.VK_F8) {
						emulationPause.setSelected(false);
						MainPanel.this.start(source, sourceCode);
					}
					if(event.getKeyCode() == KeyEvent.VK_PAUSE)
						emulationPause.doClick();
				}
			});
		}
		else
		{
			menu = new JMenuBar();
			this.parent.setJMenuBar((JMenuBar) menu);
		}
		
		// The File menu appears in a frame, or when no program is given; a non-frame parent
		// started with a program gets no File menu, so no way to open another program.
		if(this.parent != null || program == null)
		{
			JMenu m = new JMenu("File");
			m.setMnemonic(KeyEvent.VK_F);

			// "Open" and "Enter" menu items are disabled in the following case:
			// the parent is an applet AND a rom is already selected
			if(program == null)
			{
				JMenuItem item = new JMenuItem("Open program...", KeyEvent.VK_G);
				m.add(item);
				item.addActionListener(this);
				
				item = new JMenuItem("Enter source code...", KeyEvent.VK_E);
				m.add(item);
				item.addActionListener(this);
				
				m.addSeparator();
			}
			
			if(this.parent != null)
			{
				JMenuItem item = new JMenuItem("Quit", KeyEvent.VK_Q);
				m.add(item);
				item.addActionListener(this);
			}
			menu.add(m);
		}

		JMenu menuEmulation = new JMenu("Emulation");
		menuEmulation.setMnemonic(KeyEvent.VK_E);

		// Watched by an ItemListener rather than an ActionListener, so the setSelected calls made
		// elsewhere also reach itemStateChanged.
		emulationPause = new JCheckBoxMenuItem("Pause");
		emulationPause.setMnemonic(KeyEvent.VK_P);
		emulationPause.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAUSE, 0));
		menuEmulation.add(emulationPause);

		JMenuItem reset = new JMenuItem("Reset", KeyEvent.VK_R);
		reset.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		menuEmulation.add(reset);

		menuEmulation.addSeparator();

		JMenuItem item = new JMenuItem("Speed...", KeyEvent.VK_S);
		menuEmulation.add(item);
		item.addActionListener(this);

		item = new JMenuItem("Key mapping...", KeyEvent.VK_K);
		menuEmulation.add(item);
		item.addActionListener(this);
		
		menu.add(menuEmulation);

		JMenu menuZoom = new JMenu("Zoom");
		menuZoom.setMnemonic(KeyEvent.VK_Z);
		
		ButtonGroup groupZoom = new ButtonGroup();
		
		// Zoom items share one button group; each change fires a deselect and a select event, and
		// itemStateChanged only acts on the item that became selected.
		zoom2x = new JRadioButtonMenuItem("2 x", false);
		zoom2x.setMnemonic(KeyEvent.VK_2);
		groupZoom.add(zoom2x);
		menuZoom.add(zoom2x);
		
		zoom4x = new JRadioButtonMenuItem("4 x", true);
		zoom4x.setMnemonic(KeyEvent.VK_4);
		groupZoom.add(zoom4x);
		menuZoom.add(zoom4x);
		
		zoom6x = new JRadioButtonMenuItem("6 x", false);
		zoom6x.setMnemonic(KeyEvent.VK_6);
		groupZoom.add(zoom6x);
		menuZoom.add(zoom6x);

		menu.add(menuZoom);
		
		JMenu menuOrientation = new JMenu("Orientation");
		menuOrientation.setMnemonic(KeyEvent.VK_O);

		ButtonGroup groupOrientation = new ButtonGroup();

		orientationStandard = new JRadioButtonMenuItem("Standard", true);
		orientationStandard.setMnemonic(KeyEvent.VK_S);
		groupOrientation.add(orientationStandard);
		menuOrientation.add(orientationStandard);

		orientationVertical = new JRadioButtonMenuItem("Vertical", false);
		orientationVertical.setMnemonic(KeyEvent.VK_V);
		groupOrientation.add(orientationVertical);
		menuOrientation.add(orientationVertical);

		menu.add(menuOrientation);
		
		JMenu menuOptions = new JMenu("Options");
		menuOptions.setMnemonic(KeyEvent.VK_P);
			
		optionsdebug = new JCheckBoxMenuItem("Debug mode");
		optionsdebug.setMnemonic(KeyEvent.VK_D);
		menuOptions.add(optionsdebug);
		
		item = new JMenuItem("Show console");
		item.setMnemonic(KeyEvent.VK_C);
		menuOptions.add(item);
		item.addActionListener(this);
		
		menuOptions.addSeparator();
		
		item = new JMenuItem("Program source");
		item.setMnemonic(KeyEvent.VK_S);
		menuOptions.add(item);
		item.addActionListener(this);
		
		menu.add(menuOptions);
		
		JMenu menuHelp = new JMenu("?");
		menuHelp.setMnemonic(KeyEvent.VK_COMMA); // "?"
		
		item = new JMenuItem("Help...", KeyEvent.VK_F1);
		menuHelp.add(item);
		item.addActionListener(this);
		
		menuHelp.addSeparator();
		
		item = new JMenuItem("About...", KeyEvent.VK_A);
		menuHelp.add(item);
		item.addActionListener(this);

		menu.add(menuHelp);
		
		
		
		// Listeners are attached after every item is built, so the default selections made above
		// (4 x, Standard) fire no events.
		emulationPause.addItemListener(this);
		reset.addActionListener(this);
		
		this.zoom2x.addItemListener(this);
		this.zoom4x.addItemListener(this);
		this.zoom6x.addItemListener(this);
		
		this.orientationStandard.addItemListener(this);
		this.orientationVertical.addItemListener(this);
		
		// The debug checkbox goes through actionPerformed, which reads its state after the toggle.
		this.optionsdebug.addActionListener(this);
		
		// The panel must be inside the parent before resize runs, since resize packs the parent
		// frame to the new preferred size.
		parent.add(this);
		
		
		
		
		// paintComponent draws nothing until this field is set.
		emu = new CasioEmulator(this);
		
		this.setBackground(Color.BLACK);
		this.setOpaque(true);
		// Forced so the preferred size is set even though pixelSize starts at -1; at 4 x the
		// horizontal panel is 128*4+40 = 552 by 65*4+40 = 300.
		this.resize(4, true);
		
		
		if(program != null)
			this.start(program);
	}
    
    /**
     * Stops the emulation, then, if the emulation panel has a parent frame, disposes it and exits the application.
     */
    public void quit()
    {
    	// Shutdown runs on its own thread because stop joins the emulation thread, which would
    	// otherwise hold up a menu action's thread while the current command ends.
    	new Thread(new Runnable() {
			public void run()
			{
				Logger.println("Initializing finalisation procedure...");

				MainPanel.this.stop();
		    	
		    	if(MainPanel.this.parent == null)
		    	{
		    		// applet
		    		Logger.println("Ending applet...");
		    	}
		    	else
		    	{
		    		// application
		    		Logger.print("Disposing main window...");
		    		MainPanel.this.parent.dispose();
		    		Logger.println(" ok");
		    		
		    		Logger.println("Exiting.");
		    		// Exit happens only for a frame; with no frame the emulation is stopped and
		    		// nothing else is done.
		    		System.exit(0);
		    	}
			}
		}).start();
    }
    
	/**
	 * Asks the emulator to stop, then waits for the emulation thread to end its current command,
	 * so a new program never runs alongside the old one; an interrupted wait is ignored and the
	 * field is cleared anyway.
	 */
	private void stop()
	{
		// stop after the current command
		if(emulationThread != null)
		{
			emu.stop();
			
			this.refreshTitle("waiting for current command to end");
			try {
				emulationThread.join();
			} catch (InterruptedException e) {
				// ignore
			}
		}
		emulationThread = null;
	}
    
    /**
     * Start (or restart) the emulation.
     * The emulation will be stopped first (if another program was running).
     */
	public void start(String source)
	{
		start(source, null);
	}
	
	/**
	 * Start (or restart) the emulation of the given source code, shown under the given name. With
	 * a null source code, the program of that name is read from resource/game/.
	 */
	public void start(String source, String sourceCode)
	{
		// A request made during a launch is refused with a message, not queued.
		if(launchingThread != null && launchingThread.isAlive())
			Main.message("Another program is already starting, please wait.", this);
		else
		{
			// Stored before the thread starts so Reset and F8 later restart with the same name and
			// source text.
			this.source = source;
			this.sourceCode = sourceCode;
			
			launchingThread = new Thread(new Runnable() {
				public void run()
				{
					try {
						// With a null name nothing is started, which is what Reset does before any
						// program was opened.
						if(MainPanel.this.source != null)
						{
					    	MainPanel.this.stop();
							
					    	// Unpaused before the new loop starts, because the loop checks this
					    	// state on each pass.
					    	MainPanel.this.emulationPause.setSelected(false);
					    	MainPanel.this.refreshTitle(null);
							
							Logger.print("Starting emulation of file \"" + MainPanel.this.source + "\"...");
							
							// Focus goes to the panel so keyboard events reach it rather than a
							// menu or dialog.
							MainPanel.this.requestFocus();
							
							// openSource is called here for the emulator and again below for the
							// source window, each call giving a separate stream.
							emu.start(openSource());
							
							emulationThread = new Thread(new Runnable() {
								public void run() {
									// While paused the loop only sleeps a second per pass;
									// otherwise each pass executes exactly one command, so a stop
									// is seen at the first check after the current command.
									while(!emu.isFinished())
									{
										try {
											if(emulationPause.getState())
											{
												refreshTitle("paused");
												Thread.sleep(1000);
											}
											else
												emu.nextCommand();
										} catch (InterruptedException e) {
											Logger.println("Emulation thread has been interrupted.");
										} catch (Exception e) {
											e.printStackTrace();
											Main.message(e.getMessage(), parent);
										}
									}
							    	refreshTitle("finished - F8 to restart");
								}
							});
							
							// A source window that is already open is switched to the new program.
							if(frmSourceCode != null)
								frmSourceCode.setSourceCode(MainPanel.this.source, openSource());
							
							emulationThread.start();
							
							Logger.println(" ok");
						}
					} catch (Exception e) {
						Logger.println(" failed");
						e.printStackTrace();
						Logger.println("Message : " + e.getMessage());
						Main.message(e.getMessage(), parent);
					}
				}
			});
			launchingThread.start();
		}
	}
	
	/**
	 * Opens the source of the current program: the source code entered, or else its CAT file.
	 */
	private InputStream openSource()
	{
		// Entered text wins over the name; for a name X with no text the path is
		// resource/game/X.CAT, and a missing resource yields null.
		if(sourceCode != null)
			return new ByteArrayInputStream(sourceCode.getBytes());
		return getClass().getClassLoader().getResourceAsStream("resource/game/" + source + ".CAT");
	}
	
	/**
	 * Each command string is the item's label, so renaming a menu item requires changing its
	 * comparison here; dialogs and windows are created on first use and reused afterwards.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(e.getActionCommand().equals("Enter source code..."))
		{
			if(frmSourceCodeEntry == null)
				frmSourceCodeEntry = new SourceCodeEntry(parent, this);
			frmSourceCodeEntry.setVisible(true);
		}
		
		if(e.getActionCommand().equals("Open program..."))
		{
			if(frmProgramOpen == null)
				frmProgramOpen = new ProgramChooser(this, emu);
			frmProgramOpen.setVisible(true);
		}
		
		if(e.getActionCommand().equals("Quit"))
			this.quit();
		
		if(e.getActionCommand().equals("Reset"))
		{
			this.emulationPause.setSelected(false);
			this.start(this.source, this.sourceCode);
		}
		
		if(e.getActionCommand().equals("Speed..."))
		{
			if(frmSpeed == null)
				frmSpeed = new Speed(parent, emu);
			frmSpeed.setVisible(true);
		}

		if(e.getActionCommand().equals("Key mapping..."))
		{
			if(this.frmKeymapper == null)
				frmKeymapper = new Keymapper(parent, this.emu.getKeyboard());
			frmKeymapper.setVisible(true);
		}
		
		// Switching debug mode on or off also opens the console and brings the main frame back in
		// front of it.
		if(e.getActionCommand().equals("Debug mode"))
		{
			emu.setDebugMode(this.optionsdebug.getState());
			if(frmConsole == null)
				frmConsole = new Console();
			frmConsole.setVisible(true);
			if(this.parent != null)
				this.parent.toFront();
		}
		
		if(e.getActionCommand().equals("Show console"))
		{
			if(frmConsole == null)
				frmConsole = new Console();
			frmConsole.setVisible(true);
			if(this.parent != null)
				this.parent.toFront();
		}
		
		if(e.getActionCommand().equals("Program source"))
		{
			if(this.frmSourceCode == null) {
				frmSourceCode = new SourceCode();
				// With no program yet the window opens empty; start fills it once a program runs.
				if(source != null)
					frmSourceCode.setSourceCode(source, openSource());
			}
			frmSourceCode.setVisible(true);
		}
		
		if(e.getActionCommand().equals("Help..."))
		{
			if(this.frmHelp == null)
				frmHelp = new Help(parent);
			frmHelp.setVisible(true);
		}
		
		if(e.getActionCommand().equals("About..."))
		{
			if(imgAbout == null)
				imgAbout = new ImageIcon(getClass().getClassLoader().getResource("resource/casio.jpg"));
			JOptionPane.showMessageDialog(this, 
					"<html><font size='4'><b>FunCASIO :</b><br><br>Casio CFX-9960GT emulator for Java<br>" +
					"<br>Version " + Main.APPLICATION_VERSION + "<br>" +
					"<br><br>&copy; 20" + Main.APPLICATION_VERSION.substring(0, 2) + " " + "Quillon" + "<br>Special thanks to Varnet<hr></font></html>",
					"About FunCASIO", JOptionPane.PLAIN_MESSAGE, imgAbout);
		}
		
	}

	public void itemStateChanged(ItemEvent e)
	{
		// Pausing is refused while nothing runs or the program has ended, by clearing the box
		// again; that clear calls this method once more with the box already unchecked.
		if(e.getSource().equals(this.emulationPause))
		{
			if(this.source == null || this.emu.isFinished())
				this.emulationPause.setSelected(false);
			else
				this.refreshTitle(this.emulationPause.getState() ? "waiting for current command to end" : null);
		}
		
		// With force false, choosing the zoom already in use changes nothing.
		if(e.getSource().equals(this.zoom2x) && this.zoom2x.isSelected())
			this.resize(2, false);
		
		if(e.getSource().equals(this.zoom4x) && this.zoom4x.isSelected())
			this.resize(4, false);
		
		if(e.getSource().equals(this.zoom6x) && this.zoom6x.isSelected())
			this.resize(6, false);
		
		// Orientation swaps the panel's width and height, so the resize is forced although
		// pixelSize stays the same.
		if(e.getSource().equals(this.orientationStandard) && this.orientationStandard.isSelected())
		{
			this.displayVertical = false;
			this.emu.setVerticalOrientation(false);
			resize(this.pixelSize, true);
		}
		
		if(e.getSource().equals(this.orientationVertical) && this.orientationVertical.isSelected())
		{
			this.displayVertical = true;
			this.emu.setVerticalOrientation(true);
			resize(this.pixelSize, true);
		}
	
	}
	
	/**
	 * Only a frame has a title; with source X and state paused it reads FunCASIO - X (paused), and
	 * a null state leaves just the name.
	 */
	private void refreshTitle(String state)
	{
    	if(this.parent != null)
    	{
	    	String title = "FunCASIO";
	    	if(this.source != null)
	    		title += " - " + this.source;
	    	if(state != null && state != "")
	    		title += " (" + state + ")";
    		parent.setTitle(title);
    	}
	}
	
	
	/**
	 * Resize the component.
	 * @param pixelSize new size of each pixel. Will be ignored if no change is detected (see <code>force</code> parameter).
	 * @param force if true, the panel and its parent frame (if any) will be resized, whatever <code>pixelSize</code> value.
	 */
	private void resize(int pixelSize, boolean force)
	{
		if(force || pixelSize != this.pixelSize)
		{
			this.pixelSize = pixelSize;
			// The screen is 128 by 65 emulated pixels, swapped when vertical, plus 20 pixels of
			// margin on each side; 6 x horizontal gives 808 by 430.
			if(displayVertical)
				this.setPreferredSize(new Dimension(65 * pixelSize + 40, 128 * pixelSize + 40));
			else
				this.setPreferredSize(new Dimension(128 * pixelSize + 40, 65 * pixelSize + 40));
			if(this.parent != null)
				this.parent.pack();
			refresh();
		}
	}
	
	/**
	 * Refresh the graphic buffer.
	 */
	public void refresh()
	{
		this.repaint();
	}
	
	@Override
	public void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		if(emu != null)
		{
			// Drawn at 20,20 and scaled to exactly the area resize reserved, leaving a black
			// border of 20 pixels.
			if(displayVertical)
				g.drawImage(emu.getImage(), 20, 20, 65 * pixelSize, 128 * pixelSize, null);
			else
				g.drawImage(emu.getImage(), 20, 20, 128 * pixelSize, 65 * pixelSize, null);
		}
	}
	
}
