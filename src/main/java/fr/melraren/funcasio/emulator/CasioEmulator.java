package fr.melraren.funcasio.emulator;

import fr.melraren.funcasio.Logger;
import fr.melraren.funcasio.expression.CasioExpression;
import fr.melraren.funcasio.expression.CasioExpressionException;
import fr.melraren.funcasio.gui.MainPanel;
import fr.melraren.funcasio.screen.CasioGraphScreen;
import fr.melraren.funcasio.screen.CasioScreen;
import fr.melraren.funcasio.screen.CasioTextScreen;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Stack;

/**
 * This class is the implementation of the CASIO Basic language, as edited by
 * default on most fx calculator. A CasioEmulator object draws the content of
 * the calculator screen into a CasioScreen, and uses a CasioKeyboard object
 * to get the user input.
 * After having been initialized with the start() method, each call to the 
 * nextCommand() method runs one command of the program.
 * @see CasioScreen
 * @see CasioKeyboard
 * @see Logger
 */
public class CasioEmulator {
	
	private CasioScreen activeScreen;
	private CasioTextScreen textScreen;
	private CasioGraphScreen graphScreen;
	private CasioColor currentColor;
	private CasioKeyboard keyboard;
	private double angle;
	private Stack<CasioProgram> sourceStack;
	private CasioSourceFile sourceFile;
	private int currentCommandPosition;
	private int embeddedIfCount;
	private CasioVarSet vars;
	private double toDisplayValue;
	private boolean toDisplayFlag;
	private boolean toDisplayFrac;
	private boolean isDisp;
	private boolean isFinished;
	private int sleepTime;
	private boolean debugMode;

	private MainPanel panel;

	/**
	 * Class attribute
	 */
	private static DecimalFormat decformatexp = new DecimalFormat(
			"0.#########E00",new DecimalFormatSymbols(Locale.US)
	);
	static {
		// Keeps the dot even with no decimals, for instance "1.E10".
		decformatexp.setDecimalSeparatorAlwaysShown(true);
	}
	
	/** 
	 * Constructor.
	 * @param panel the MainPanel which implement this emulator, needed by basic
	 * operation like refreshing the frame.
	 */
	public CasioEmulator(MainPanel panel) {
	
		this.panel = panel;
		
		currentCommandPosition = 0;
		embeddedIfCount = 0;
		
		vars = new CasioVarSet();
		
		toDisplayValue = Double.NaN;
		toDisplayFlag = false;
		toDisplayFrac = false;
		
		keyboard = new CasioKeyboard(vars);
		panel.addKeyListener(keyboard);
		
		// Nothing runs until start() clears this flag.
		isFinished = true;	
		sleepTime = 50;

		textScreen = new CasioTextScreen(this);
		graphScreen = new CasioGraphScreen(this);
		sourceStack = new Stack<CasioProgram>();
		sourceFile = null;

		textScreen.fill(CasioColor.BACK);
		activeScreen = textScreen;
	}

	
	/**
	 * Turn on or off an interactive debug session on the console. The details
	 * of each command parsing are logged to the console.
	 * @param debugMode the new state of the debug mode.
	 */
	public void setDebugMode(boolean debugMode) {
		if (debugMode != this.debugMode) {
			Logger.println("*** Debug mode : " + (debugMode ? "" : "de") + "activated");
			this.debugMode = debugMode;
		}
	}

	
	/**
	 * Return the current state of the debugging action, which simply logs each
	 * command parsed to the console.
	 * @return true if the logging action is turned on, false otherwise
	 */
	public boolean getDebugMode() {
		return debugMode;
	}
	
	
	/**
	 * Get the image that should currently be displayed on the screen.
	 * @return the current active screen as BufferedImage
	 */
	public BufferedImage getImage() {
		return activeScreen.getImage();
	}
	
	
	/**
	 * Set the viewing orientation of the scree, as horizontal or vertical. 
	 * @param verticalOrientation tells whether or not the orientation should be 
	 * vertical or horizontal.
	 */
	public void setVerticalOrientation(boolean verticalOrientation) {
		textScreen.setVerticalOrientation(verticalOrientation);
		graphScreen.setVerticalOrientation(verticalOrientation);
	}


	/**
	 * Return the current value of the sleeping time, in milliseconds.
	 * @return the sleeping time in ms.
	 */
	public int getSleepTime() {
		return sleepTime;
	}
	
	/**
	 * Get the keyboard object used by this emulator.
	 * @return the keyboard
	 */
	public CasioKeyboard getKeyboard() {
		return keyboard;
	}
	
	/**
	 * Tells if the emulator has finished parsing the program. This flag is
	 * reset to true every times the machine has been calling the STOP command,
	 * and after an error occurs during the parse.
	 * @return true if the program has been terminated, false otherwise
	 */
	public boolean isFinished() {
		return isFinished;
	}


	/**
	 * After a color prefix, the remaining command must be one of these drawing commands.
	 */
	private boolean isColorAllowed(String command) {
		return (command.startsWith("\\F-Line ")
				|| command.startsWith("\\Graph ")
				|| command.startsWith("\\Line ")
				|| command.startsWith("\\Locate ")
				|| command.startsWith("\\Plot ")
				|| command.startsWith("\\PlotOn ")
				|| command.startsWith("\\Text ")
				|| command.startsWith("\\Horizontal ")
				|| command.startsWith("\\Vertical "));
	}
	
	
	/**
	 * Runs the next command on the running set of programs. The program must
	 * have been started via the start() method. If no more command is to be
	 * parsed, the isFinished flag is set to true, and the method returns
	 * immediately without any more action.
	 */
	public void nextCommand() {
		if (sourceStack.empty())
			isFinished = true;
		if (isFinished)
			return;
		// A Disp left pending by the previous command is served before the next one runs, showing
		// no value.
		if (isDisp)
			casioDisp(Double.NaN, false);
		
		// Saved before the command is read so that catchError can rewind the program to it and run
		// the same command again.
		currentCommandPosition = sourceStack.peek().getPosition();

		String nextCommand = sourceStack.peek().getNextCommand();
		if (nextCommand == null) {
			sourceStack.pop();
			if (sourceStack.empty()) {
				// The last result is shown only if the final command left it pending.
				if (toDisplayFlag && ! Double.isNaN(toDisplayValue))
					casioDisplayResult(toDisplayValue, toDisplayFrac);
				isFinished = true;
			}
			return;
		}

		handleCommand(nextCommand);
	}

	
	private void handleCommand(String command) {
		
		// toDisplayFlag lasts for exactly one command. If the previous command set it, it is
		// cleared here but the pending value is kept. Otherwise the pending value is dropped.
		// Commands whose result should still show at program end set the flag again.
		currentColor = CasioColor.BLUE;
		if (toDisplayFlag)
			toDisplayFlag = false;
		else {
			toDisplayValue = Double.NaN;
			toDisplayFrac = false;
		}
		
		if (debugMode)
			Logger.printf("DEBUG:%-8s:%4d:%d:%s\n", sourceStack.peek().getName(),
					sourceStack.peek().getCurrentLine(), embeddedIfCount, command);
		try {
			// An empty command that is the last of its program is ignored.
			if (command.equals("") && ! sourceStack.peek().hasMoreCommands())
				return;
			
			// "\Disp" is five characters long. The rest runs first, then waits for EXE.
			if (command.endsWith("\\Disp")) {
				command = command.substring(0, command.length() - 5);
				isDisp = true;
			}
			// A color prefix ("\Green " is 7 characters, "\Orange " is 8) is accepted only before
			// a drawing command. Orange draws in RED.
			if (command.startsWith("\\Green ")) {
				currentColor = CasioColor.GREEN;
				command = command.substring(7);
				if (! isColorAllowed(command))
					error(CasioError.SYN, "Color parameter not allowed here.");
			}
			if (command.startsWith("\\Orange ")) {
				currentColor = CasioColor.RED;
				command = command.substring(8);
				if (! isColorAllowed(command))
					error(CasioError.SYN, "Color parameter not allowed here.");
			}
				
	//		AXES OFF
			if (command.equals("\\AxesOff")) {
				casioAxesOff();
				return;
			}
	
	//		AXES ON
			if (command.equals("\\AxesOn")) {
				casioAxesOn();
				return;
			}
			
	//		BREAK
			if (command.equals("\\Break")) {
				String lastType = sourceStack.peek().getLoops().getLastType();
				if (lastType.equals(""))
					error(CasioError.SYN, "\"Break\" outside loop.");
				String loopStart = "",
					   loopEnd = "";
				if (lastType.equals("for")) {
					loopStart = "\\For ";
					loopEnd = "\\Next ";
					sourceStack.peek().getLoops().popFor();
				}
				else if (lastType.equals("do")) {
					loopStart = "\\Do";
					loopEnd = "\\LpWhile ";
					sourceStack.peek().getLoops().popDo();
				}
				else if (lastType.equals("while")) {
					loopStart = "\\While ";
					loopEnd = "\\WhileEnd";
					sourceStack.peek().getLoops().popWhile();
				}
				else
					error(CasioError.SYN, "Unknown loop type : \"" + lastType + "\".");

				// Scans forward to the matching end of the same loop kind, counting nested starts
				// of that kind, including ones right after "\Then ". The end found is consumed,
				// not run, since its loop data was popped above. If the program runs out first,
				// the Break simply ends.
				int embeddedLoopCount = 0;
				String nextCommand = "";
				CasioProgram currentProgram = sourceStack.peek();
				nextCommand = currentProgram.getNextCommand(); 
				if (nextCommand == null)
					return;
				while (true) {
					if (embeddedLoopCount <= 0 && nextCommand.startsWith(loopEnd)) 
						break;
					if (nextCommand.startsWith(loopStart) || nextCommand.startsWith("\\Then " + loopStart))
						embeddedLoopCount++;
					if (nextCommand.startsWith(loopEnd) || nextCommand.startsWith("\\Then " + loopEnd))
						embeddedLoopCount--;
					nextCommand = currentProgram.getNextCommand();
					if (nextCommand == null)
						return;
				}
	
				return;
			}
			
	//		CLRGRAPH
			if (command.equals("\\ClrGraph")) {
				casioClrGraph();
				return;
			}
			
	//		CLRTEXT
			if (command.equals("\\ClrText")) {
				casioClrText();
				return;
			}
			
	//		CLS
			if (command.equals("\\Cls")) {
				casioCls();
				return;
			}
			
	//		COORD OFF
			if (command.equals("\\CoordOff")) {
				casioCoordOff();
				return;
			}
			
	//		COORD ON
			if (command.equals("\\CoordOn")) {
				casioCoordOn();
				return;
			}
			
	//		DEG
			if (command.equals("\\Deg")) {
				casioDeg();
				return;
			}
			
	//		DO
			if (command.equals("\\Do")) {
				// Saves the position after Do so that LpWhile can jump back to it.
				sourceStack.peek().getLoops().pushDo(
						new CasioLoopData(sourceStack.peek().getPosition(), isDisp)
				);
				return;
			}
			
	//		DISPLAY STRING
			if (command.startsWith("\"")) {
				// Finds the closing quote. After it, only "?\->var" may follow, which asks for
				// input into var.
				int i = 1;
				while (i < command.length() && command.charAt(i) != '"')
					i++;
				if (i == command.length())
					error(CasioError.SYN, "Display string not ended.");
				casioDisplay(command.substring(1, i), true);
				if (i+1 < command.length()) {
					String suffix = command.substring(i+1);
					if (suffix.charAt(0) != '?')
						error(CasioError.SYN, "Unexpected symbols after display string.");
					casioDisplay("?", false);
					if (suffix.startsWith("?\\->")) {
						try {
							casioAffectation(casioInput(), suffix.substring(4));
						}
						catch (CasioExpressionException e) {
							catchError(e.getCasioError(), e.getMessage());
						}
					}
					else
						error(CasioError.SYN, "Missing affectation symbol after input mark.");
				}
				return;
			}
	
	//		DSZ
			if (command.startsWith("\\Dsz ")) {
				casioDsz(command.substring(5));
				return;
			}
	
	//		ELSE
			if (command.startsWith("\\Else ")) {
				if (embeddedIfCount == 0)
					error(CasioError.SYN, "\"Else\" without \"If\".");
				isDisp = false;
				// Reaching Else means the Then branch ran, so everything up to the matching IfEnd
				// is skipped. This local count shadows the field, which drops only when that IfEnd
				// is handled. Nested Ifs count, including those right after "\Then " or "\Else ",
				// this Else's own too.
				int embeddedIfCount = startsIf(command) ? 1 : 0;
				String nextCommand = "";
				CasioProgram currentProgram = sourceStack.peek();
				nextCommand = currentProgram.getNextCommand(); 
				if (nextCommand == null)
					return;
				while (true) {
					if (embeddedIfCount <= 0 && (
							nextCommand.equals("\\IfEnd") 
							|| nextCommand.equals("\\IfEnd\\Disp")
							)
							) {
						if (nextCommand.equals("\\IfEnd\\Disp")) {
							isDisp = true;
							nextCommand = "\\IfEnd";
						}
						// Running the IfEnd, rather than skipping it, keeps the field
						// embeddedIfCount balanced.
						handleCommand(nextCommand);
						break;
					}
					if (startsIf(nextCommand))
						embeddedIfCount++;
					if (nextCommand.equals("\\IfEnd") || nextCommand.equals("\\IfEnd\\Disp"))
						embeddedIfCount--;
					nextCommand = currentProgram.getNextCommand();
					if (nextCommand == null)
						return;
				}
				return;
			}
	
	//		INPUT
			if (command.startsWith("?")) {
				// The mark starts a line of its own, the first one too.
				casioDisplay("?", true);
				if (command.startsWith("?\\->")) {
					try {
						casioAffectation(casioInput(), command.substring(4));
					}
					catch (CasioExpressionException e) {
						catchError(e.getCasioError(), e.getMessage());
					}
				}
				else
					error(CasioError.SYN, "Missing affectation symbol after input mark.");
				return;
			}
	
	//		FOR
			if (command.startsWith("\\For ")) {
				// "\For 1\->I \To 10 \Step 2" yields tokens 1, I, 10 and 2. Without Step there are
				// three tokens and the step is "1". The checks below require exactly one "\->",
				// one " \To " after it, and at most one " \Step " after that.
				String[] tokens = command.substring(5).split("(\\\\->| \\\\To | \\\\Step )");
				
				int pos1 = command.indexOf("\\->");
				if (pos1 == -1 || command.indexOf("\\->", pos1 + 1) != -1)
					error(CasioError.SYN, "\"" + command + "\" is not a valid for loop definition.");
				int pos2 = command.indexOf(" \\To ");
				if (pos2 == -1 
						|| pos1 > pos2 
						|| command.indexOf(" \\To ", pos2 + 1) != -1)
					error(CasioError.SYN, "\"" + command + "\" is not a valid for loop definition.");
				int pos3 = command.indexOf(" \\Step ");
				if (pos3 != -1 
						&& (pos2 > pos3 
								|| command.indexOf(" \\Step ", pos3 + 1) != -1))
					error(CasioError.SYN, "\"" + command + "\" is not a valid for loop definition.");

				vars.setValue(tokens[1], CasioExpression.eval(tokens[0], vars, angle));
				String step = "1";
				if (tokens.length == 4)
					step = tokens[3];
				int position = sourceStack.peek().getPosition();
				// An empty loop with the default step is only emulated as a delay, one sleep every 15
				// turns; the variable still ends one past the limit.
				if (step.equals("1") && sourceStack.peek().getNextCommand().equals("\\Next ")) {
					int start = (int) vars.getValue(tokens[1]);
					int stop = (int) CasioExpression.eval(tokens[2], vars, angle);
					while (start <= stop) {
						start += 1;
						if (start % 15 == 0)
							sleep();
					}
					vars.setValue(tokens[1], start);
				}
				else {
					// Rewinds past the command peeked above, so the body starts right after the
					// For.
					sourceStack.peek().setPosition(position);
					sourceStack.peek().getLoops().pushFor(
						new CasioLoopData(position, tokens[1], tokens[2], step, isDisp)
					);
				}
				return;
			}
			
	//		F-LINE
			if (command.startsWith("\\F-Line ")) {
				String[] params = command.substring(8).split(",");
				casioFLine(
					CasioExpression.eval(params[0], vars, angle),
					CasioExpression.eval(params[1], vars, angle),
					CasioExpression.eval(params[2], vars, angle),
					CasioExpression.eval(params[3], vars, angle),
					currentColor
					);
				return;
			}
			
	//		GOTO
			if (command.startsWith("\\Goto")) {
				casioGoto(command.substring(5));
				return;
			}
	
	//		GRAD
			if (command.equals("\\Grad")) {
				casioGrad();
				return;
			}
			
	//		GRAPH Y=
			if (command.startsWith("\\Graph Y=")) {
				casioGraphYeq(command.substring(9), currentColor);
				return;
			}
			
	//		GRID OFF
			if (command.equals("\\GridOff")) {
				casioGridOff();
				return;
			}
			
	//		IF
			if (command.startsWith("\\If ")) {
				casioIf(command.substring(4));
				return;
			}
			
	//		IFEND
			if (command.equals("\\IfEnd")) {
				// Keeps the pending result, so it can still be shown at program end.
				toDisplayFlag = true;
				if (embeddedIfCount == 0)
					error(CasioError.SYN, "\"IfEnd\" without \"If\".");
				embeddedIfCount--;
				return;
			}
			
	//		ISZ
			if (command.startsWith("\\Isz ")) {
				casioIsz(command.substring(5));
				return;
			}
			
	//		LABELOFF
			if (command.equals("\\LabelOff")) {
				casioLabelOff();
				return;
			}
			
	//		LBL
			if (command.startsWith("\\Lbl ")) {
				// Labels only mark positions for Goto, so running one does nothing.
				return;
			}
			
	//		LINE
			if (command.equals("\\Line ")) {
				casioLine(currentColor);
				return;
			}
			
	//		LOCATE
			if (command.startsWith("\\Locate ")) {
				// Split into at most three parts so the text may contain commas. A quoted literal
				// is drawn as is; anything else is evaluated and formatted.
				String[] params = command.substring(8).split(",", 3);
				if (params[2].matches("^\"[^\"]*\"$")) {
					casioLocate(
						(int)(Math.rint(CasioExpression.eval(params[0], vars, angle))),
						(int)(Math.rint(CasioExpression.eval(params[1], vars, angle))),
						params[2].substring(1, params[2].length() - 1),
						currentColor
					);
				}
				else {
					casioLocate(
						(int)(Math.rint(CasioExpression.eval(params[0], vars, angle))),
						(int)(Math.rint(CasioExpression.eval(params[1], vars, angle))),
						getCasioDisplay(CasioExpression.eval(params[2], vars, angle)),
						currentColor
					);
				}
				if (isDisp)
					casioDisp(Double.NaN, false);
				return;
			}
			
	//		LPWHILE
			if (command.startsWith("\\LpWhile ")) {
				CasioLoopData lastDoLoop = sourceStack.peek().getLoops().peekDo();
				if (lastDoLoop == null)
					error(CasioError.SYN, "\"LpWhile\" command without \"Do\".");
				double result = CasioExpression.eval(command.substring(9), vars, angle);
				// A nonzero condition jumps back to the position saved by Do, and zero closes the
				// loop. fastSleep throttles each turn.
				if (result != 0.0) {
					sourceStack.peek().setPosition(lastDoLoop.getPosition());
					if (lastDoLoop.isDisp()) {
						isDisp = true;
						casioDisp(vars.getValue("\\Ans"), false);
					}
				}
				else
					sourceStack.peek().getLoops().popDo();
				fastSleep();
				return;
			}
		
	//		NEXT
			if (command.equals("\\Next ")) {
				CasioLoopData lastForLoop = sourceStack.peek().getLoops().peekFor();
				if (lastForLoop == null)
					error(CasioError.SYN, "\"Next\" command without \"For\".");
				// A null step marks a loop whose variable already reached the limit on the
				// previous Next, so this Next ends the loop instead of jumping back.
				if (lastForLoop.getExpression() == null) {
					sourceStack.peek().getLoops().popFor();
					return;
				}
				double var = vars.getValue(lastForLoop.getVar());
				double value = var;
				double stop = CasioExpression.eval(lastForLoop.getLimit(), vars, angle);
				if (value == stop)
					sourceStack.peek().getLoops().popFor();
				else {
					// A step of 1 is compared exactly. Any other step uses a 0.000001 tolerance so
					// that accumulated rounding, as in 0 \To 1 \Step 0.1, still lands on the
					// limit.
					if (lastForLoop.getExpression().equals("1")) {
						var++;
						if (var == stop)
							lastForLoop.setNullExpression();
					}
					else {
						var += CasioExpression.eval(lastForLoop.getExpression(), vars, angle);
						if (Math.abs(var-stop) < 0.000001)
							lastForLoop.setNullExpression();
					}
					vars.setValue(lastForLoop.getVar(), var);
					sourceStack.peek().setPosition(lastForLoop.getPosition());
					if (lastForLoop.isDisp()) {
						isDisp = true;
						// The value shown is the one from before stepping.
						casioDisp(value, false);
					}
				}
				return;
			}
			
	//		PLOT
			if (command.startsWith("\\Plot ")) {
				String[] params = command.substring(6).split(",", 2);
				casioPlot(
					CasioExpression.eval(params[0], vars, angle),
					CasioExpression.eval(params[1], vars, angle),
					currentColor
					);
				return;
			}
	
	//		PLOTON
			if (command.startsWith("\\PlotOn ")) {
				String[] params = command.substring(8).split(",", 2);
				casioPlotOn(
					CasioExpression.eval(params[0], vars, angle),
					CasioExpression.eval(params[1], vars, angle),
					currentColor
					);
				return;
			}
	
	//		PROG
			if (command.startsWith("\\Prog ")) {
				// The name must be quoted. init resets the called program before it is pushed.
				// nextCommand pops it when its commands run out, which resumes the caller.
				if (command.charAt(6) != '"' 
						|| command.charAt(command.length() - 1) != '"')
					error(CasioError.SYN, "Program name must be inside double quotes.");
				CasioProgram program = sourceFile.getProgram(
						command.substring(7, command.length() - 1)
				);
				if (program == null)
					error(CasioError.GO, "Program \"" 
							+ command.substring(7, command.length() - 1) 
							+ "\" was not found in source file \""
							+ sourceFile.getName() + "\".");
				program.init();
				sourceStack.push(program);
				return;
			}
			
	//		RCLPICT
			if (command.startsWith("\\RclPict ")) {
				try {
					int i = Integer.parseInt(command.substring(9));
					// error throws a RuntimeException, which this catch does not handle.
					if (i < 1 || i > 6)
						error(CasioError.ARG, "Invalid picture index.");
					graphScreen.rclPict(i);
				} catch (NumberFormatException e) {
					error(CasioError.ARG, "Invalid picture index.");
				}
				if (isDisp)
					casioDisp(Double.NaN, false);
				return;
			}
	
	//		RETURN
			if (command.equals("\\Return")) {
				isDisp = false;
				// Returns to the calling program. Returning from the first program empties the
				// stack, which nextCommand treats as finished.
				sourceStack.pop();
				return;
			}
			
	//		RAD
			if (command.equals("\\Rad")) {
				casioRad();
				return;
			}
			
	//		STOP
			if (command.equals("\\Stop")) {
				casioStop();
				return;
			}
	
	//		STOPICT
			if (command.startsWith("\\StoPict ")) {
				try {
					int i = Integer.parseInt(command.substring(9));
					if (i < 1 || i > 6)
						error(CasioError.ARG, "Invalid picture index.");
					graphScreen.stoPict(i);
				} catch (NumberFormatException e) {
					error(CasioError.ARG, "Invalid picture index.");
				}
				if (isDisp)
					casioDisp(Double.NaN, false);
				return;
			}
	
	//		TEXT
			if (command.startsWith("\\Text ")) {
				String[] params = command.substring(6).split(",", 3);
				double p1 = CasioExpression.eval(params[0], vars, angle),
					   p2 = CasioExpression.eval(params[1], vars, angle);
				if (params[2].matches("^\"[^\"]*\"$")) {
					casioText(
						(int)(Math.rint(p1)),
						(int)(Math.rint(p2)),
						params[2].substring(1, params[2].length() - 1),
						currentColor
					);
				}
				else {
					casioText(
						(int)(Math.rint(p1)),
						(int)(Math.rint(p2)),
						getCasioDisplay(CasioExpression.eval(params[2], vars, angle)),
						currentColor
					);
				}
				if (isDisp)
					casioDisp(Double.NaN, false);
				return;
			}
	
	//		THEN
			if (command.startsWith("\\Then ")) {
				error(CasioError.SYN, "\"Then\" without \"If\".");
				return;
			}
	
	//		VIEWWINDOW
			if (command.startsWith("\\ViewWindow ")) {
				// Values 0, 1, 3 and 4 are used as xMin, xMax, yMin and yMax. Five or six values
				// are accepted.
				String[] params = command.substring(12).split(",");
				if (params.length < 5 || params.length > 6)
					error(CasioError.SYN, "Wrong parameter count for ViewWindow.");
				casioViewWindow(
						CasioExpression.eval(params[0], vars, angle), 
						CasioExpression.eval(params[1], vars, angle),
						CasioExpression.eval(params[3], vars, angle),
						CasioExpression.eval(params[4], vars, angle)
				);
				return;
			}
			
	//		WHILE
			if (command.startsWith("\\While ")) {
				// The loop keeps its condition for WhileEnd, which tests it before each further turn.
				// A false condition leaves the loop at once, as Break does.
				double result = CasioExpression.eval(command.substring(7), vars, angle);
				sourceStack.peek().getLoops().pushWhile(new CasioLoopData(
						sourceStack.peek().getPosition(), null, null, command.substring(7), isDisp));
				if (result == 0.0)
					handleCommand("\\Break");
				return;
			}
			
	//		WHILEEND
			if (command.equals("\\WhileEnd")) {
				CasioLoopData lastWhileLoop = sourceStack.peek().getLoops().peekWhile();
				if (lastWhileLoop == null)
					error(CasioError.SYN, "\"WhileEnd\" command without \"While\".");
				// As in LpWhile, a nonzero condition jumps back to the body and zero closes the loop.
				if (CasioExpression.eval(lastWhileLoop.getExpression(), vars, angle) != 0.0)
					sourceStack.peek().setPosition(lastWhileLoop.getPosition());
				else
					sourceStack.peek().getLoops().popWhile();
				fastSleep();
				return;
			}
			
			// Checked before "\->" because the command after "\=>" may itself be an assignment.
			// Only the first "\=>" splits the command.
			if (command.contains("\\=>")) {
				String[] tokens = command.split("\\\\=>", 2);
				if (CasioExpression.eval(tokens[0], vars, angle) != 0)
					handleCommand(tokens[1]);
				return;
			}
	
			if (command.contains("\\->")) {
				String[] tokens = command.split("\\\\->");
				if (tokens.length != 2)
					error(CasioError.SYN, "Chained affectation are not allowed, use \"~\" instead.");
				casioAffectation(tokens[0], tokens[1]);
				return;
			}
	
			// Any other command is an expression. Its value goes to Ans and stays pending for
			// display at program end.
			casioAffectation(command, "\\Ans");
			toDisplayFlag = true;
			return;
		}
		catch (CasioExpressionException e) {
			error(e.getCasioError(), e.getMessage());
		}
	}
	
	
	/**
	 * Set the sleeping delay between two operations. Operations like moving the 
	 * cursor, filling the screen in order to prevent scintillating effect, or
	 * plotting graph are all emulated to operate with a sleeping time between
	 * each frame.
	 * @param sleepTime the new sleeping time in milliseconds.
	 */
	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	
	/**
	 * Start a new program, with the source code read from the given stream. 
	 * After the call to this method, the machine is ready to run command
	 * from the given program.
	 * @param source the input stream containing the program source.
	 */
	public void start(InputStream source) {
		textScreen.init();
		graphScreen.init();
		activeScreen = textScreen;
		angle = 1.0;
		textScreen.init();
		sourceStack.clear();
		vars.reset();
		isDisp = false;
		isFinished = false;
		currentCommandPosition = 0;
		embeddedIfCount = 0;
		toDisplayValue = Double.NaN;
		toDisplayFlag = false;
		sourceFile = new CasioSourceFile(source);
		sourceStack.push(sourceFile.getFirstProgram());
	}
	
	
	/**
	 * Stop this program. The CASIO Basic command STOP has the same effect.
	 */
	public void stop() {
		isFinished = true;
	}
	
	
	/**
	 * Make the machine exit in case of error. The program is stopped running
	 * and a RuntimeException is raised. 
	 * @param message The message describing the error, logged to the console.
	 */
	private void error(CasioError error, String message) {
		// Always throws, so code after a call to error never runs. The type is shown with only its
		// first letter in upper case, followed by ERROR, on text row 8.
		isFinished = true;
		String type = error.getType().charAt(0)
				+ error.getType().substring(1).toLowerCase();
		textScreen.drawString(type, 6, 8, CasioColor.BLUE);
		textScreen.drawString("ERROR", 11, 8, CasioColor.BLUE);
		String completeMessage = type + " ERROR : " + error + "\n"
				+ "at line " + sourceStack.peek().getCurrentLine()
				+ " from program \"" + sourceStack.peek().getName() + "\"" 
				+ " (file \"" + sourceFile.getName() + "\").";
		if (message != null)
			completeMessage += "\nMessage : " + message;
		Logger.println(completeMessage);
		throw new RuntimeException(completeMessage);
	}
	
	
	/**
	 * Display an error to the user, wait for the EXE key, then set the
	 * program back to the current command.
	 * @param message the message describing the error.
	 */
	private void catchError(CasioError error, String message) {
		String type = error.getType().charAt(0)
				+ error.getType().substring(1).toLowerCase();
		textScreen.drawString(type, 6, 8, CasioColor.BLUE);
		textScreen.drawString("ERROR", 11, 8, CasioColor.BLUE);
		
		// Blocks the running thread until EXE (key 31), or until stop() is called. It then rewinds
		// to the failed command, so an input, for instance, is asked again.
		keyboard.init();

		// 31 is the EXE key
		while (keyboard.getLastKey() != 31 && ! isFinished) {
			Thread.yield();
		}
		textScreen.drawString("          ", 6, 8, CasioColor.BLUE);
		sourceStack.peek().setPosition(currentCommandPosition);
		isDisp = false;

		casioClrText();
	}
	
	
	/**
	 * Refresh the actual frame.
	 */
	public void refresh() {
		panel.refresh();
	}
		
	
	/**
	 * Sleep the thread for the current machine sleeping time. This method
	 * is to be called by native command like CLS when executed in the emulator. 
	 */
	public void sleep() {
		sleep(sleepTime);
	}
	
	
	/**
	 * Sleep the thread for half the current machine sleeping time. 
	 */
	public void fastSleep() {
		// Half the delay, so 50 ms becomes 25.
		sleep(sleepTime >> 1);
	}
	
	
	/**
	 * A small method permitting to sleep the current thread.
	 * @param millis the time in milliseconds
	 */
	private static void sleep(int millis) {
		// A zero delay skips sleeping entirely.
		if (millis == 0)
			return;
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Format a string representation of x as CASIO compatible.
	 * @param x the value to stringify
	 * @return the string representation of x, as CASIO language
	 */
	private String getCasioDisplay(double x) {
		String ret;
		if (x == 0) {
			ret = "0";
		}
		else if (Math.abs(x) >= 0.01 && Math.abs(x) < 1e10){
			// Builds a pattern with about ten significant digits. For 123.456 there are 3 integer
			// digits, giving "##0.#######". For 0.05 the count is -1, giving "0." followed by 11
			// "#".
			int decimalPlaceCount = (int)(Math.floor(Math.log10(Math.abs(x))) + 1);
			String decformat = "";
			for (int i = 0 ; i < decimalPlaceCount - 1 ; ++i)
				decformat += "#";
			decformat += "0.";
			for (int i = 0 ; i < 10 - decimalPlaceCount ; ++i)
				decformat += "#";
			ret = new DecimalFormat(decformat, new DecimalFormatSymbols(Locale.US)).format(x);
		}
		else {
			ret = decformatexp.format(x);
			// Only a positive two-digit exponent puts 'E' third from the end, so "1.5E10" becomes
			// "1.5E+10". Negative exponents already carry '-'.
			if (ret.charAt(ret.length() - 3) == 'E')
				ret = ret.replace("E", "E+");
		}
		return ret;
	}
	
	
	
//	=========================================================================
//	Hardware control. All methods are displayed, and behave, like external
//	commands (i.e. their code is runned inside the Java machine (the emulator),
//	instead of the CASIO Basic machine (in this case, the scientific hackable
//	calculator).
//	The methods respects the given semantic :
//		<returnType> casio[commandName](...)
//	=========================================================================
	
	private void casioAffectation(String expression, String var) throws CasioExpressionException {
		if (var.equals("\\Getkey"))
			error(CasioError.SYN, "Getkey is not a setable variable.");
		double result = 0.0;
		if (var.startsWith("\\Mat ")) {
			try {
				// "\Mat A" (6 characters) assigns a whole matrix. A longer name must have the form
				// "\Mat A[...]" and sets one element.
				if (var.length() == 6)
					result = vars.setMatrix(var.substring(5), expression, vars, angle);
				else {
					if (var.charAt(6) != '['
							|| var.charAt(var.length() - 1) != ']')
						error(CasioError.SYN, "Unexpected character : '[...]' awaited.");
					vars.setMatrixValue(
						var.substring(5, 6),
						var.substring(7, var.length() - 1),
						CasioExpression.eval(expression, vars, angle),
						vars, angle);
				}
			}
			catch (RuntimeException e) {
				error(CasioError.SYN, e.getMessage());
			}
		}
		else if (var.startsWith("\\List ")) {
			try {
				// "\List n" (7 characters) assigns a whole list. "\List n[...]" sets one element,
				// and n must be a single digit.
				if (var.length() == 7)
					result = vars.setList(new Integer(var.substring(6)), expression, vars, angle);
				else {
					if (var.charAt(7) != '['
							|| var.charAt(var.length() - 1) != ']')
						error(CasioError.SYN, "Unexpected character : '[...]' awaited.");
					vars.setListValue(
						new Integer(var.substring(6, 7)),
						var.substring(8, var.length() - 1),
						CasioExpression.eval(expression, vars, angle),
						vars, angle);
				}
			}
			catch (NumberFormatException e) {
				error(CasioError.SYN, "Not a valid list index.");
			}
			catch (RuntimeException e) {
				error(CasioError.SYN, e.getMessage());
			}
		}
		else {
			result = CasioExpression.eval(expression, vars, angle);
			// "A~C" assigns the value to A, B and C. Both ends must be single upper-case letters,
			// the first from A to Z and not after the second.
			if (var.contains("~")) {
				String[] tokens = var.split("~");
				if (tokens.length != 2)
					error(CasioError.SYN, "\"" + var + "\" contains more than one \"~\".");
				if (var.startsWith("~") || var.endsWith("~"))
					error(CasioError.SYN, "\"" + var + "\" is missing a variable.");
				if (tokens[0].length() != 1 || tokens[1].length() != 1 ||
						! tokens[0].toUpperCase().equals(tokens[0]) || 
						! tokens[1].toUpperCase().equals(tokens[1]) ||
						tokens[0].compareTo("A") < 0 || tokens[0].compareTo("Z") > 0 ||
						tokens[0].compareTo(tokens[1]) > 0)
					error(CasioError.SYN, "\"" + var + "\" is not a valid variable interval.");
				for (char c = tokens[0].charAt(0) ; c <= tokens[1].charAt(0) ; ++c) {
					vars.setValue(c + "", result);
				}
			}
			else
				vars.setValue(var, result);
		}
		// The assigned value stays pending, so it can be shown when the program ends.
		if (isDisp)
			casioDisp(result, CasioExpression.wasFractional());
		toDisplayValue = result;
		toDisplayFrac = CasioExpression.wasFractional();
	}
	
	
	private void casioAxesOff() {
		graphScreen.setShowAxes(false);
	}


	private void casioAxesOn()	{
		graphScreen.setShowAxes(true);
		graphScreen.drawAxes();
	}
	

	private void casioClrGraph() {
		graphScreen.init();
	}


	private void casioClrText() {
		textScreen.init();		
	}
	

	private void casioCls() {
		graphScreen.fill(CasioColor.BACK);
		graphScreen.drawAxes();
		refresh();
		sleep();
	}
	private void casioCoordOff() {
		graphScreen.setShowCoord(false);
	}


	private void casioCoordOn() {
		graphScreen.setShowCoord(true);
	}
	
	
	private void casioDeg() {
		// angle converts the current unit to radians: π/180 for degrees, π/200 for grads, and 1
		// for radians.
		angle = Math.PI / 180;
	}

	
	/**
	 * Shows the value unless it is NaN, then blocks until EXE. isFinished lets stop() release the
	 * wait.
	 */
	private void casioDisp(double toDisplay, boolean isFraction) {
		if (! Double.isNaN(toDisplay))
			casioDisplayResult(toDisplay, isFraction);
		textScreen.drawDisp(true);
		keyboard.init();
		panel.requestFocus();
		// 31 is the EXE key
		while (keyboard.getLastKey() != 31 && ! isFinished)
			Thread.yield();
		textScreen.drawDisp(false);
		isDisp = false;
		refresh();
	}


	private void casioDisplay(String toDisplay, boolean newline) {
		activeScreen = textScreen;
		textScreen.drawString(toDisplay, newline);
		if (isDisp)
			casioDisp(Double.NaN, false);
	}
	
	
	private void casioDisplayResult(double toDisplay, boolean isFraction) {
		String toDisplayStr = getCasioDisplay(toDisplay);
		if (isFraction)
			toDisplayStr += "/";

		textScreen.scroll();
		// Right-aligns the result so its last character falls in column 21; "3.5" starts at column
		// 19. Minus, E and the fraction mark are then swapped for their display tokens.
		casioLocate(
			22 - toDisplayStr.length(),
			textScreen.getCursorY(),
			toDisplayStr.replace("-", "\\(-)").replace("E", "\\EE").replace("/", "\\ab/c"),
			CasioColor.BLUE
		);
		
		refresh();
	}
	
	
	private void casioDsz(String var) throws CasioExpressionException {
		casioAffectation(var + "-1", var);
		// A zero result skips the next command by consuming it, and cancels a pending Disp.
		if (vars.getValue(var) == 0) {
			isDisp = false;
			sourceStack.peek().getNextCommand();
		}
		else {
			if (isDisp)
				casioDisp(vars.getValue(var), false);
		}
	}


	private void casioFLine(
			double x1, double y1, double x2, double y2,
			CasioColor color) {
		activeScreen = graphScreen;
		graphScreen.drawFLine(x1, y1, x2, y2, color);
		if (isDisp)
			casioDisp(Double.NaN, false);
	}


	private void casioGoto(String label) {
		// The label is the text right after "\Goto" and must be exactly one character.
		if (label.length() != 1)
			error(CasioError.GO, "Invalid label.");
		try {
			sourceStack.peek().setPositionToLabel(label.charAt(0));
		}
		catch (Exception e) {
			error(CasioError.GO, e.getMessage());
		}
	}


	private void casioGrad() {
		angle = Math.PI / 200;
	}
	
	
	private void casioGraphYeq(String fx, CasioColor color) throws CasioExpressionException {
		activeScreen = graphScreen;
		graphScreen.drawGraphYeq(fx, color, vars, angle);
	}


	private void casioIf(String toEval) throws CasioExpressionException {
		toDisplayFlag = true;
		// Every If raises the depth once, and the IfEnd reached on either branch lowers it again.
		embeddedIfCount++;
		
		double result = CasioExpression.eval(toEval, vars, angle);
		
		CasioProgram currentProgram = sourceStack.peek();
		String nextCommand = currentProgram.getNextCommand();
		// The command after If must begin with "\Then " (six characters). The remainder is the
		// first command of the true branch.
		if (nextCommand == null || ! nextCommand.startsWith("\\Then "))
			error(CasioError.SYN, "\"If\" without \"Then\".");
		
		if (debugMode)
			Logger.println("DEBUG: --> " + (result != 0.0 ? "true" : "false"));
		nextCommand = nextCommand.substring(6);
		// On a false condition, skips to the Else or IfEnd at the same depth. Nested Ifs,
		// including those right after "\Then " or "\Else ", raise the local depth. The command
		// after "\Else " is run directly, and an IfEnd is run so the field depth drops.
		if (result == 0.0) {
			int embeddedIfCount = 0;
			while (true) {
				if (embeddedIfCount <= 0 && (
						nextCommand.startsWith("\\Else ") ||
						nextCommand.equals("\\IfEnd") ||
						nextCommand.equals("\\IfEnd\\Disp"))
						) {
					if (nextCommand.startsWith("\\Else ")) {
						nextCommand = nextCommand.substring(6);
					}
					if (nextCommand.equals("\\IfEnd\\Disp")) {
						nextCommand = "\\IfEnd";
						isDisp = true;
					}
					handleCommand(nextCommand);
					break;
				}
				if (startsIf(nextCommand))
					embeddedIfCount++;
				if (nextCommand.equals("\\IfEnd") || nextCommand.equals("\\IfEnd\\Disp"))
					embeddedIfCount--;
				nextCommand = currentProgram.getNextCommand();
				if (nextCommand == null)
					return;
			}
		}
		else
			handleCommand(nextCommand);
	}
	
	
	/**
	 * Tells whether the command opens an If, alone or carried by a "\Then " or "\Else " line.
	 * The If and Else skips count these to find the IfEnd at their own depth.
	 */
	private static boolean startsIf(String command) {
		return command.startsWith("\\If ") || command.startsWith("\\Then \\If ")
				|| command.startsWith("\\Else \\If ");
	}
	
	
	private void casioGridOff() {
		graphScreen.setShowGrid(false);
	}
	
	
	private void casioIsz(String var) throws CasioExpressionException {
		casioAffectation(var + "+1", var);
		// As in casioDsz, a zero result skips the next command.
		if (vars.getValue(var) == 0) {
			isDisp = false;
			sourceStack.peek().getNextCommand();
		}
		else {
			if (isDisp)
				casioDisp(vars.getValue(var), false);
		}
	}
	
	
	private void casioLabelOff() {
		graphScreen.setShowLabel(false);
	}

	
	private void casioLine(CasioColor color) {
		activeScreen = graphScreen;
		graphScreen.drawLine(color);
	}
	
	
	private void casioLocate(int x, int y, String str, CasioColor color) {
		// Text positions are columns 1 to 21 and rows 1 to 7.
		if (x < 1 || x > 21 || y < 1 || y > 7)
			error(CasioError.ARG, "Location is set out of screen.");
		activeScreen = textScreen;
		textScreen.drawString(str, x, y, color);
	}
	
	
	private void casioPlot(double x, double y, CasioColor color) {
		activeScreen = graphScreen;
		if (isDisp) {
			keyboard.init();
			panel.requestFocus();
			// With Disp, Plot shows a blinking cursor at the point instead of drawing it.
			int[] coords = graphScreen.convertCoords(x, y);
			graphScreen.drawCursor(coords[0], coords[1]);
			long startCount = System.currentTimeMillis();
			// Blink the cursor every second until the EXE key (31) is pressed
			while (keyboard.getLastKey() != 31) {
				long elapsed = System.currentTimeMillis() - startCount;
				if (elapsed > 1000) {
					startCount += 1000;
					graphScreen.toggleCursor();
				}
				if (isFinished)
					break;
				Thread.yield();
			}
			graphScreen.hideCursor();
			// The Disp is served by the cursor, as casioDisp does.
			isDisp = false;
		}
		else
			graphScreen.drawPlot(x, y, color);
	}

	
	private void casioPlotOn(double x, double y, CasioColor color) {
		activeScreen = graphScreen;
		graphScreen.drawPlot(x, y, color);
	}
	
	
	private void casioRad() {
		angle = 1;
	}
	
	
	private String casioInput() {
		String value = "";
		casioDisplay("", true);
		panel.requestFocus();
		keyboard.init();
		boolean go = true;
		while (go) {
			String keyVal = keyboard.getLastSymbol();
			// A null symbol or a call to stop() ends the input. An empty symbol means no key yet.
			// Backspace removes a character only when there is one.
			if (keyVal == null || isFinished) {
				go = false;
			}
			else if (keyVal.equals(""))
				Thread.yield();
			else if (keyVal.equals("\b")) {
				if (! value.equals("")) {
					textScreen.drawBackspace();
					value = value.substring(0, value.length() - 1);
				}
				continue;
			}
			else {
				casioDisplay(keyVal, false);
				value += keyVal;
			}
		}
		return value;
	}
	
	
	private void casioStop()	{
		stop();
	}
	
	
	private void casioText(int row, int column, String str, CasioColor color) {
		// The first coordinate must be 1 to 63 and the second 1 to 127. drawString receives them
		// in reverse order.
		if (column < 1 || column > 127 || row < 1 || row > 63)
			error(CasioError.ARG, "Location is set out of screen.");
		activeScreen = graphScreen;
		graphScreen.drawString(str, column, row, color);
	}
	
	
	private void casioViewWindow(double xMin, double xMax, double yMin, double yMax) {
		graphScreen.fill(CasioColor.BACK);
		graphScreen.setViewWindow(xMin, xMax, yMin, yMax);
	}

}
