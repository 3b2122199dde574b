/*
 * Read-only window, placed at the top right of the screen, that shows a program's source text.
 * setSourceCode reads the whole stream, splits it into one line per command and, inside a data
 * record, prefixes each line with a four-digit counter.
 */
package fr.melraren.funcasio.gui;

import fr.melraren.funcasio.Main;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
public class SourceCode extends JFrame
{
	private JTextArea area;
	
	public SourceCode()
	{
		super("FunCASIO program source");
		
		this.setIconImage(Main.APPLICATION_ICON16);
		this.setSize(600, 400);
		this.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width - 600, 0);
		
		area = new JTextArea();
		area.setEditable(false);
		this.add(new JScrollPane(area), BorderLayout.CENTER);
	}
	
	public void setSourceCode(String source, InputStream in)
	{
		setTitle("FunCASIO program source: " + source);
		
		// If reading fails, a message is shown and whatever was read before the failure is
		// displayed.
		StringBuffer buffer = new StringBuffer(1000);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			char buff[] = new char[1024];
			int len;
			while((len = reader.read(buff)) != -1)
				buffer.append(String.valueOf(buff, 0, len));
			reader.close();
		} catch (Exception e) {
			Main.message("Unable to lod the program source code.", this);
		}
		area.setText("");

		// A \DISP marker is added after each \Disp and the text is split on newlines and those
		// markers, so a \Disp ends its line: A\DispB becomes A\Disp and B.
		String commands[] = buffer.toString().replaceAll("\\\\Disp", "\\\\Disp\\\\DISP").split("(\n|\\\\DISP)"); // parse code
		
		int record = -1; // line number if data record, or -1
		
		DecimalFormat numberFormat = new DecimalFormat("0000");
		
		for(String t : commands)
		{
			// The %Data Record line itself is unnumbered (record goes 0, then 1); the lines after
			// it get 0001, 0002 and so on until %End, which is printed without a number and ends
			// the numbering.
			if(record == -1 && t.equals("%Data Record")) // beginning of data record
				record = 0;
			else
			{
				if(t.equals("%End"))
					record = -1;
			}
			
			if(record > 0)
				area.append(numberFormat.format(record) + ":");
			
			if(record != -1)
				record ++;
			
			area.append(t + "\n");
		}
		
		area.setCaretPosition(0);
	}
}
