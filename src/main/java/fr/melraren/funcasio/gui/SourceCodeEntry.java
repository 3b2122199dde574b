package fr.melraren.funcasio.gui;

import fr.melraren.funcasio.Main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The source code entry dialog window.
 * 
 */
public class SourceCodeEntry extends JDialog implements ActionListener {

  private JTextArea area;
  private JButton  cmdOK;
  private MainPanel panel;

  /** Name under which the source code entered runs. */
  private static final String NAME = "source code entry";

  /**
   * Create the source code entry dialog window.
   * 
   * @param parent the parent frame
   * @param panel the main panel that runs the source code
   */
  public SourceCodeEntry(final JFrame parent, final MainPanel panel) {
    // Modal: the caller's setVisible(true) returns only once OK or Cancel hides the dialog.
    super(parent, "FunCASIO source code entry", true);
    setIconImage(Main.APPLICATION_ICON16);
    setSize(600, 400);
    setLocationRelativeTo(parent);
    this.panel = panel;

    cmdOK = new JButton("OK");
    final JButton cmdCancel = new JButton("Cancel");
    cmdOK.addActionListener(this);
    cmdCancel.addActionListener(this);
    area = new JTextArea();

    final JPanel p = new JPanel();
    p.add(cmdOK);
    p.add(cmdCancel);
    final JPanel southPanel = new JPanel(new BorderLayout());
    southPanel.add(p, BorderLayout.EAST);
    this.add(new JLabel("<html><br><blockquote>Enter Casio source code or content of CAT file:</blockquote></html>"),
        BorderLayout.NORTH);
    this.add(new JScrollPane(area), BorderLayout.CENTER);
    this.add(southPanel, BorderLayout.SOUTH);
  }

  /**
   * Set the window visibility.
   * 
   * @param visible <code>true</code> to make the window visible, <code>false</code> to hide it
   */
  @Override
  public void setVisible(final boolean visible) {
    if (visible) {
      super.setVisible(true);
      area.requestFocus();
      area.selectAll();
    } else {
      super.setVisible(false);
    }
  }

  /**
   * Callback method from the event dispatch thread.
   * 
   * @param e the action event
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    setVisible(false);
    if (e.getActionCommand().equals("OK")) {
      String code = area.getText();
      // Source code without the header of a CAT file runs as one program.
      if (!code.contains("%Header Record")) {
        code = "%Header Record\nData Type:PG\nFile Name:" + NAME + "\n%Data Record\n" + code
            + "\n%End\n";
      }
      panel.start(NAME, code);
    }
  }

  /**
   * Set the source code to display.
   * 
   * @param programName the program name. The source code will be load from a file in resource
   */
  public void setSourceCode(final String programName) {
    setTitle("FunCASIO program source : " + programName);
    // Read the content of the cat program source from ressource and load the text area
    final StringBuffer text = new StringBuffer(1000);
    try {
      // A missing resource gives a null stream, so building the reader fails and the catch below
      // reports it; the area then shows whatever was read, possibly nothing.
      final BufferedReader r = new BufferedReader(new InputStreamReader(getClass().getClassLoader()
          .getResourceAsStream("resource/game/" + programName + ".CAT")));
      final char[] buffer = new char[1024];
      int charRead = 0;
      while ((charRead = r.read(buffer)) != -1) {
        text.append(String.valueOf(buffer, 0, charRead));
      }
      r.close();
    } catch (final Exception ex) {
      Main.message("Unable to lod the program source code.", this);
    }
    area.setText("");

    // Splits on newlines and on the literal "\DISP" marker. The match is case-sensitive, so it
    // never matches "\Disp" itself.
    String splitPattern = "(\n|\\\\DISP)";
    String textContent = text.toString();
    // Puts a "\DISP" marker after each "\Disp" so the split ends a line there while keeping
    // "\Disp": "A\DispB" becomes the lines "A\Disp" and "B".
    textContent = textContent.replaceAll("\\\\Disp", "\\\\Disp\\\\DISP");
    // Add line number
    final DecimalFormat df = new DecimalFormat("0000");
    // -1 means outside a data record block. The "%Data Record" line sets 0 and stays unnumbered,
    // and the lines inside get 0001, 0002 and so on. "%End" resets to -1 before numbering, so it
    // stays unnumbered too.
    int dataIndex = -1;
    for (String s: textContent.split(splitPattern)){
        if (dataIndex == -1){
            if (s.equals("%Data Record")){
                dataIndex = 0;
            }
        } else if (s.equals("%End")){
            dataIndex = -1;
        }

        if (dataIndex > 0){
            area.append(df.format(dataIndex)+":");
        }
        if(dataIndex != -1){
            dataIndex++;
        }
        area.append(s + "\n");
    }
    // Moves the view back to the top after all the appends.
    area.setCaretPosition(0);
  }
}
