package fr.melraren.funcasio.emulator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Represents a file which can be parsed by the calculator, e.g. a file on a PC,
 * a resource zip.
 * These files have to meet the hereby specifications:
 * <ul>
 *   <li>An item starts with a <code>"%Header Record"</code> line.</li>
 *   <li>The next lines are key/value lines of the form
 *   <code>"key:value"</code>.</li>
 *   <li>There has to be one <code>"Data Type"</code> key whose value is one of
 *   <ul>
 *     <li><code>"PG"</code> for a program file.</li>
 *   </ul>
 *   </li>
 *   <li>There has to be one <code>"File Name"</code> key whose value is the
 *   name of the program item.</li>
 *   <li>After the last key/value line, there must be a single line with
 *   <code>"%Data Record"</code> content.</li>
 *   <li>After the data creation line, there are some lines depending on the
 *   data type:
 *   <ul>
 *     <li>for a program (<code>"PG"</code>), there are a variable number of
 *     commands, formatted for the assembler written in the calculator.</li>
 *   </ul>
 *   </li>
 *   <li>After the last command, there has to be a <code>"%End"</code>
 *   line, possibly followed by other items.</li>
 * </ul>
 */
public class CasioSourceFile {

  /** Source of program data. */
  private InputStream source;

  /** Programs set in the file. */
  private HashMap<String, CasioProgram> programs;

  /** First program set in the file. */
  private CasioProgram firstProgram;

  /**
   * Load the specified source file.
   * @param source file to load (as an input stream).
   */
  public CasioSourceFile(InputStream source) {
    this.source = source;
    programs = new HashMap<String, CasioProgram>();
    firstProgram = null;

    BufferedReader in = null;

    try {

      // Local variables.
      StringBuffer programData = new StringBuffer(1000);
      boolean inHeader = false;
      boolean inData = false;
      String dataType = "";
      String name = "";
      int lineNumber = 0;

      // Open the file.
      in = new BufferedReader(new InputStreamReader(this.source));

      // Read the file line by line.
      while (in.ready()) {

        // Get the next file line.
        String l = in.readLine();
        // Line numbers start at 1 and are only used in error messages.
        lineNumber++;

        // Check the item data record.
        if (l.equals("%Header Record") ) {

          // Header keywords are checked before data lines, so a program line equal to "%Header
          // Record" or starting with "Data Type:" or "File Name:" is taken as a header line and
          // fails.
          if ( inHeader || inData )
            throw new RuntimeException("Invalid :\nunexpected header record" +
                " at line " + lineNumber + ".");

          inHeader = true;

        } else if (l.startsWith("Data Type:")) {

          if ( !inHeader || !dataType.equals("") )
            throw new RuntimeException("Invalid :\nunexpected data type" +
                " record at line " + lineNumber + ".");

          // The value follows the ten-character key prefix: "File Name:SML 5" gives "SML 5".
          dataType = l.substring(10);

        } else if (l.startsWith("File Name:")) {

          if ( !inHeader || !name.equals("") )
            throw new RuntimeException("Invalid :\nunexpected file name" +
                " record at line " + lineNumber + ".");

          name = l.substring(10);

        } else if (l.equals("%Data Record")) {

          // Both keys must have appeared, each once, before the data begins.
          if ( !inHeader || dataType.equals("") || name.equals("") )
            throw new RuntimeException("Invalid :\nunexpected data record " +
                "at line " + lineNumber + ".");

          inHeader = false;
          inData = true;

        } else if (l.equals("%End")) {

          if (inHeader || !inData)
            throw new RuntimeException("Invalid : unexpected end of item at " +
                "line " + lineNumber + ".");

          // Items of any type other than PG are checked for structure, but their data is
          // discarded.
          if (dataType.equals("PG")) {

            // A repeated file name replaces the earlier program in the map, while firstProgram
            // keeps the first one read.
            if (firstProgram == null) {
              firstProgram = new CasioProgram(name, programData.toString());
              programs.put(name, firstProgram);
            } else {
              programs.put(name, new CasioProgram(name,
                  programData.toString()));
            }

            programData = new StringBuffer(1000);
          }

          // Clearing the type and name lets the next item's header set them again.
          inData = false;
          dataType = "";
          name = "";

        } else if (inData && dataType.equals("PG")) {
          // Each line is kept with a newline, which later ends a command, and "%End" itself is
          // left out. Lines outside an item and unknown header lines are ignored.
          programData.append(l).append("\n");
        }

      }

      in.close();
    } catch (IOException e) {
      try{
        in.close();
      } catch(IOException ee) {}

      // Read failures surface as a RuntimeException after the reader is closed.
      throw new RuntimeException("Unable to open the game resource.");
    } catch (RuntimeException e) {
      // A malformed item closes the reader too, once it is open.
      try {
        if (in != null)
          in.close();
      } catch (IOException ee) {}
      throw e;
    }

  }

  /**
   * Get the first program of the file.
   * @return first program of the file.
   */
  public CasioProgram getFirstProgram() {
    return firstProgram;
  }

  /**
   * Get the program with the specified name.
   * @param name name of the program to get.
   * @return program with the specified name, <code>null</code> if there is no
   * one.
   */
  public CasioProgram getProgram(String name) {
    return programs.get(name);
  }

  /**
   * Get the name of the default program.
   * @return default program name.
   */
  public String getName() {
    return firstProgram.getName();
  }
}
