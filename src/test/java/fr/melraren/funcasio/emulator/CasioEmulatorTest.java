/*
 * Runs small Casio Basic programs on an emulator with no delay and checks what the 128 by 65
 * screen shows: text by its symbol pixels, graphics by single pixels. Programs that need no keys
 * go through run(), which returns once the program thread ends. Programs that need keys are
 * started on their own thread; the test waits for a prompt on the screen, then types or presses
 * keys. Errors are checked by their message on the bottom line.
 */
package fr.melraren.funcasio.emulator;

import static fr.melraren.funcasio.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class CasioEmulatorTest {

  @Test
  void textLocateAndResult() {
    CasioEmulator emu = run("\"HELLO\"", "\\Locate 5,3,\"AB\"", "1+2");
    assertShows(emu, 1, 1, "HELLO");
    assertShows(emu, 5, 3, "AB");
    // The last result shows right-aligned on the next line.
    assertShows(emu, 21, 2, "3");
  }

  @Test
  void inputWithBackspaceThenDispWaitsForExe() {
    CasioEmulator emu = emulator();
    Thread thread = start(emu, cat("MAIN", "\"N\"?\\->A", "A\\Disp\"DONE\""));
    waitUntil(() -> shows(emu.getImage(), 1, 1, "N?"));
    // The backspace removes the 5, so the value entered is 12.
    type(emu, "15\b2");
    press(emu, KeyEvent.VK_ENTER);
    waitUntil(() -> shows(emu.getImage(), 14, 4, "- Disp -"));
    // The trailing space checks that the erased 5 is gone from the input line.
    assertShows(emu, 1, 2, "12 ");
    // The Disp shows the value right-aligned, ending in the last of the 21 columns.
    assertShows(emu, 20, 3, "12");
    // The program is still waiting at Disp for EXE.
    assertTrue(thread.isAlive());
    pressUntil(emu, KeyEvent.VK_ENTER, () -> !thread.isAlive());
    assertShows(emu, 1, 4, "DONE    ");
  }

  @Test
  void controlFlow() {
    CasioEmulator emu = runCat(cat("MAIN",
        "\\If 1=1", "\\Then \\Locate 1,1,\"T\"", "\\Else \\Locate 1,1,\"X\"", "\\IfEnd",
        "\\If 0", "\\Then \\Locate 2,1,\"X\"", "\\Else \\Locate 2,1,\"E\"", "\\IfEnd",
        "1\\=>\\Locate 3,1,\"Y\"", "0\\=>\\Locate 3,1,\"X\"",
        "0\\->S", "\\For 1\\->I \\To 9 \\Step 2", "S+I\\->S", "\\Next ", "\\Locate 1,2,S",
        "0\\->N", "\\Do", "N+1\\->N", "N=3\\=>\\Break", "\\LpWhile 1", "\\Locate 1,3,N",
        "5\\->D", "\\Lbl 1", "\\Dsz D", "\\Goto1", "\\Locate 1,4,D",
        "-2\\->Z", "\\Isz Z", "\\Isz Z", "\\Locate 1,5,\"X\"",
        "\\Prog \"SUB\"", "\\Locate 1,6,R", "\\Stop", "\\Locate 1,7,\"X\"")
        + cat("SUB", "7\\->R", "\\Return", "\\Locate 1,7,\"X\""));
    // T comes from the true If, E from the Else of If 0, and Y from the => after the true 1.
    assertShows(emu, 1, 1, "TEY");
    // The For loop adds 1+3+5+7+9 = 25.
    assertShows(emu, 1, 2, "25");
    // The Do loop breaks when N reaches 3.
    assertShows(emu, 1, 3, "3");
    // Dsz counts D down from 5, and Goto1 loops back until D reaches 0, where Dsz skips the Goto.
    assertShows(emu, 1, 4, "0");
    // Isz takes Z from -2 to -1, then to 0, which skips the next line, so no X is drawn at 1,5.
    assertShows(emu, 1, 5, " ");
    assertShows(emu, 1, 6, "7");
    assertShows(emu, 1, 7, " ");

    // After a true branch, the Else branch is skipped whole, Ifs nested on its lines included.
    emu = run("\\If 1", "\\Then \"T\"", "\\Else \\If 1", "\\Then \\If 1", "\\Then \"X\"", "\\IfEnd",
        "\"X\"", "\\IfEnd", "\"X\"", "\\IfEnd", "\"END\"");
    assertShows(emu, 1, 2, "END");
  }

  @Test
  void whileLoops() {
    CasioEmulator emu = run("1\\->A", "\\While A<4", "\\Locate A,2,A", "A+1\\->A", "\\WhileEnd",
        "\"END\"");
    assertShows(emu, 1, 1, "END");
    // A takes the values 1, 2 and 3, each drawn in its own column; the space shows that no 4 was
    // drawn.
    assertShows(emu, 1, 2, "123 ");

    // A false condition runs no turn and skips the nested loop too.
    emu = run("\\While 0", "\"X\"", "\\While 1", "\\WhileEnd", "\\WhileEnd", "\"END\"");
    assertShows(emu, 1, 1, "END");

    emu = run("0\\->A", "\\While 1", "A+1\\->A", "A=3\\=>\\Break", "\\WhileEnd",
        "\\Locate 1,1,A");
    // Break leaves the While 1 once A is 3.
    assertShows(emu, 1, 1, "3");

    emu = run("\\WhileEnd");
    // A WhileEnd with no While is a syntax error.
    assertError(emu, "Syn");
  }

  @Test
  void gotoLabelNearTheEnd() {
    CasioEmulator emu = run("\\Goto3", "\"SKIPPED\"", "\\Lbl 3", "\"AT 3\"");
    assertShows(emu, 1, 1, "AT 3");
  }

  @Test
  void matricesListsSequencesAndRanges() {
    CasioEmulator emu = run("[[1,2][3,4]]\\->\\Mat A", "\\Locate 1,1,\\Mat A[2,1]",
        "{5,6,7}\\->\\List 1", "\\Locate 1,2,\\List 1[3]",
        "\\Seq(X^2,X,1,4,1)\\->\\List 2", "\\Locate 1,3,\\List 2[4]",
        "2\\->A~C", "\\Locate 1,4,A+B+C",
        "{5,\\Mat A[1,2],7}\\->\\List 3", "\\Locate 1,5,\\List 3[2]*10+\\List 3[3]",
        "\\Seq(X,X,1,10,3)\\->\\List 4", "\\Locate 1,6,\\List 4[4]",
        "\\Deg", "\\Locate 1,7,\\asin 1+2\\EE\\(-)3");
    // Mat A[2,1] is the first entry of the second row, 3.
    assertShows(emu, 1, 1, "3");
    assertShows(emu, 1, 2, "7");
    // Seq gives {1,4,9,16}; its fourth item is 16.
    assertShows(emu, 1, 3, "16");
    // 2->A~C stores 2 in A, B and C, so the sum is 6.
    assertShows(emu, 1, 4, "6");
    // Mat A[1,2] is 2, so List 3 is {5,2,7} and 2*10+7 = 27.
    assertShows(emu, 1, 5, "27");
    // Seq from 1 to 10 by 3 gives {1,4,7,10}.
    assertShows(emu, 1, 6, "10");
    // In degrees asin 1 is 90, and adding 2E-3 gives 90.002; the space checks that nothing
    // follows.
    assertShows(emu, 1, 7, "90.002 ");
  }

  @Test
  void graphLinesTextAndPictures() {
    CasioEmulator emu = run("\\F-Line -3,2,3,2", "\\Graph Y=-1", "\\StoPict 1", "\\Cls",
        "\\RclPict 1", "\\Text 1,1,\"AB\"");
    // The lines were drawn before Cls, so finding them here shows that RclPict 1 brought back what
    // StoPict 1 saved.
    BufferedImage screen = emu.getImage();
    // With the default window, y=2 is row 13, y=-1 row 43 and x=0 column 64.
    assertEquals(CasioColor.BLUE.getValue(), screen.getRGB(64, 13));
    // The pixel above row 13 stays background, so the F-Line is one pixel high.
    assertEquals(back(), screen.getRGB(64, 12));
    assertEquals(CasioColor.BLUE.getValue(), screen.getRGB(64, 43));
    // Column 4, far from x=0, shows that Graph Y=-1 runs across the screen.
    assertEquals(CasioColor.BLUE.getValue(), screen.getRGB(4, 43));
    // Text 1,1 "AB" puts blue pixels in the top-left corner.
    assertTrue(has(screen, CasioColor.BLUE, 1, 2, 10, 7));
  }

  @Test
  void plotLandsWhereFLineDrawsAndShowsACursorWithDisp() {
    // An F-Line from a point to itself draws one pixel, which is the image Plot and PlotOn must
    // match.
    BufferedImage line = run("\\F-Line 5,2,5,2", "\\F-Line -5,-2,-5,-2").getImage();
    BufferedImage plot = run("\\Plot 5,2", "\\PlotOn -5,-2").getImage();
    for (int x = 0; x < 128; x++)
      for (int y = 0; y < 65; y++)
        assertEquals(line.getRGB(x, y), plot.getRGB(x, y), x + "," + y);

    CasioEmulator emu = emulator();
    Thread thread = start(emu, cat("MAIN", "\\Plot 5,2\\Disp\\PlotOn -5,-2"));
    // Pixel 116,13 turning non-background shows the Plot while Disp waits.
    waitUntil(() -> emu.getImage().getRGB(116, 13) != back());
    assertTrue(thread.isAlive());
    press(emu, KeyEvent.VK_ENTER);
    waitUntil(() -> !thread.isAlive());
    BufferedImage after = emu.getImage();
    // After EXE that pixel is background again, while pixel 14,53 still matches the F-Line image.
    assertEquals(back(), after.getRGB(116, 13));
    assertEquals(line.getRGB(14, 53), after.getRGB(14, 53));
  }

  @Test
  void lineJoinsTheLastTwoPlots() {
    BufferedImage line = run("\\Plot -3,2", "\\Plot 3,-2", "\\Orange \\Line ").getImage();
    BufferedImage fLine = run("\\Plot -3,2", "\\Plot 3,-2", "\\Orange \\F-Line -3,2,3,-2")
        .getImage();
    // The line must draw something, so the comparison below is not between two blank screens.
    assertTrue(has(line, CasioColor.RED, 0, 0, 127, 64));
    for (int x = 0; x < 128; x++)
      for (int y = 0; y < 65; y++)
        assertEquals(fLine.getRGB(x, y), line.getRGB(x, y), x + "," + y);

    // A plot outside the window is not drawn, and a line to it is.
    BufferedImage out = run("\\Plot 10,10", "\\Plot 1,1", "\\Line ").getImage();
    fLine = run("\\F-Line 10,10,1,1").getImage();
    for (int x = 0; x < 128; x++)
      for (int y = 0; y < 65; y++)
        assertEquals(fLine.getRGB(x, y), out.getRGB(x, y), x + "," + y);
  }

  @Test
  void errorsShowOnTheScreen() {
    // An unknown command gives Syn, log 0 gives Ma, and a Goto with no Lbl gives Go.
    assertError(run("\\Foo"), "Syn");
    assertError(run("\\log 0"), "Ma");
    assertError(run("\\Goto5"), "Go");
    CasioEmulator emu = emulator();
    // The program runs by hand, not through start(), so the exception that ends it reaches the
    // test.
    emu.start(new ByteArrayInputStream(cat("FIRST", "\\Prog \"NONE\"").getBytes()));
    String message = assertThrows(RuntimeException.class, () -> {
      while (!emu.isFinished())
        emu.nextCommand();
    }).getMessage();
    assertError(emu, "Go");
    // The message names the file by its default program, the first one.
    assertTrue(message.contains("(file \"FIRST\")"), message);
    assertTrue(message.contains("not found in source file \"FIRST\""), message);
    // Column 22 is past the last column, 21, so Locate gives Arg.
    assertError(run("\\Locate 22,1,\"A\""), "Arg");
  }

  @Test
  void errorInTypedInputAsksAgain() {
    CasioEmulator emu = emulator();
    Thread thread = start(emu, cat("MAIN", "?\\->A", "A"));
    waitUntil(() -> shows(emu.getImage(), 1, 1, "?"));
    // "1+" is incomplete, so EXE gives a Syn error.
    type(emu, "1+");
    press(emu, KeyEvent.VK_ENTER);
    waitUntil(() -> shows(emu.getImage(), 11, 8, "ERROR"));
    assertError(emu, "Syn");
    // EXE is repeated until the error message is gone.
    pressUntil(emu, KeyEvent.VK_ENTER, () -> !shows(emu.getImage(), 11, 8, "ERROR"));
    // The input is asked again on a cleared screen.
    waitUntil(() -> shows(emu.getImage(), 1, 1, "?") && shows(emu.getImage(), 1, 2, "  "));
    type(emu, "7");
    press(emu, KeyEvent.VK_ENTER);
    waitUntil(() -> !thread.isAlive());
    // After the retry A is 7, and the last line shows it as the result.
    assertShows(emu, 21, 3, "7");

    // Stopping the emulator, as Reset and Quit do, ends the wait for EXE after an error.
    Thread again = start(emu, cat("MAIN", "?\\->A"));
    waitUntil(() -> shows(emu.getImage(), 1, 1, "?"));
    type(emu, "1+");
    press(emu, KeyEvent.VK_ENTER);
    waitUntil(() -> shows(emu.getImage(), 11, 8, "ERROR"));
    emu.stop();
    waitUntil(() -> !again.isAlive());
  }

  @Test
  void defaultProgramPlaysToItsEndByKeys() throws Exception {
    CasioEmulator emu = emulator();
    // The game's CAT file is read from the class path.
    String source = new String(getClass().getClassLoader()
        .getResourceAsStream("resource/game/SML 5.CAT").readAllBytes());
    Thread thread = start(emu, source);
    waitUntil(() -> shows(emu.getImage(), 1, 1, "SML 5"));
    waitUntil(() -> shows(emu.getImage(), 14, 5, "- Disp -"));
    // EXE leaves the title's Disp, and the game then shows SCORE.
    pressUntil(emu, KeyEvent.VK_ENTER, () -> shows(emu.getImage(), 1, 1, "SCORE"));
    waitUntil(() -> shows(emu.getImage(), 11, 4, "M"));
    // Right moves the M from column 11 to 12.
    pressUntil(emu, KeyEvent.VK_RIGHT, () -> shows(emu.getImage(), 12, 4, "M"));
    // EXE is pressed until the program ends, which it does showing GAME OVER.
    pressUntil(emu, KeyEvent.VK_ENTER, () -> !thread.isAlive());
    assertShows(emu, 1, 1, "GAME OVER");
  }

  /** Errors show their type, then ERROR, on the bottom line. */
  private static void assertError(CasioEmulator emu, String type) {
    assertShows(emu, 6, 8, type);
    assertShows(emu, 11, 8, "ERROR");
  }
}
