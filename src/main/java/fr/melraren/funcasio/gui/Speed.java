/*
 * Lets the user set the emulator's sleep time between commands in a modal dialog. The slider
 * starts at the emulator's sleep time, read once when the dialog is built. Default only moves the
 * slider to 50 and leaves the dialog open. OK copies the slider value into the emulator and hides
 * the dialog, while Cancel just hides it.
 */
package fr.melraren.funcasio.gui;

import fr.melraren.funcasio.Main;
import fr.melraren.funcasio.emulator.CasioEmulator;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The emulator speed dialog window.
 * 
 */
public class Speed extends JDialog implements ActionListener {

  private JSlider slider;
  private JButton cmdOK;
  private CasioEmulator emu;

  /**
   * Create the speed dialog window.
   * 
   * @param parent the parent frame
   * @param emu the emulator
   */
  public Speed(final JFrame parent, final CasioEmulator emu) {
    super(parent, "FunCASIO speed", true);
    setIconImage(Main.APPLICATION_ICON16);
    setLocationRelativeTo(parent);
    this.emu = emu;
    // The range is 0 to 250 with labels every 50. JSlider throws IllegalArgumentException here if
    // the current sleep time lies outside that range.
    slider = new JSlider(0, 250, this.emu.getSleepTime());
    slider.setPaintTicks(true);
    slider.setMajorTickSpacing(50);
    slider.setPaintLabels(true);
    final JButton cmdDefault = new JButton("Default");
    cmdOK = new JButton("OK");
    final JButton cmdCancel = new JButton("Cancel");
    cmdDefault.addActionListener(this);
    cmdOK.addActionListener(this);
    cmdCancel.addActionListener(this);
    // Pressing Enter in the dialog triggers OK, so it commits the slider value.
    getRootPane().setDefaultButton(cmdOK);

    final JPanel sliderPanel = new JPanel();
    sliderPanel.add(slider);
    final JPanel bt1Panel = new JPanel();
    bt1Panel.add(cmdDefault);
    final JPanel bt2Panel = new JPanel();
    bt2Panel.add(cmdOK);
    bt2Panel.add(cmdCancel);
    final JPanel southPanel = new JPanel(new BorderLayout());
    southPanel.add(bt1Panel, BorderLayout.WEST);
    southPanel.add(bt2Panel, BorderLayout.EAST);
    this.add(
        new JLabel(
            "<html><br><blockquote>Select sleep time between commands<br>(smallest is fastest):</blockquote></html>"),
        BorderLayout.NORTH);
    this.add(sliderPanel, BorderLayout.CENTER);
    this.add(southPanel, BorderLayout.SOUTH);
    pack();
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
      cmdOK.requestFocus();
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
    // The buttons set no action command, so Swing uses their label text; renaming a button breaks
    // these matches.
    if (e.getActionCommand().equals("Default")) {
      slider.setValue(50);
    } else {
      if (e.getActionCommand().equals("OK")) {
        // Only OK reaches the emulator; Cancel falls through to hiding the dialog with the sleep
        // time unchanged.
        emu.setSleepTime(slider.getValue());
      }
      setVisible(false);
    }
  }

}
