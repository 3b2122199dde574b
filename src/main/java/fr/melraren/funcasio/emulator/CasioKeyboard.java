package fr.melraren.funcasio.emulator;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the keyboard of the calculator.
 */
public class CasioKeyboard implements KeyListener {

  /** Map keyboard key-code to calculator key-code. */
  private HashMap<Integer, Integer> keyboard;

  /** Variables set of the calculator. */
  private CasioVarSet vars;

  /** Code of the last key pressed. */
  private int lastKey;

  /** Last symbol pressed. */
  private String lastSymbol;

  /**
   * Initialize the calculator keyboard.
   * @param vars calculator variables set.
   */
  public CasioKeyboard(CasioVarSet vars) {
    // init only resets the last key and symbol, so it can run before the map exists.
    init();
    keyboard = new HashMap<Integer, Integer>();
    this.vars = vars;
    resetDefaults();
  }

  /**
   * Load default keymap.
   */
  public void resetDefaults() {
    // Keys are AWT key codes and values are calculator keys 25 to 79. When a keyboard code is put
    // twice (78, 66), the later put wins. Two keyboard codes may share one calculator key (105 and
    // 79 both give 54).
    keyboard.clear();

    // Default keymap.
    keyboard.put(72, 25);
    keyboard.put(89, 26);
    keyboard.put(39, 27);
    keyboard.put(38, 28);
    keyboard.put(117, 29);
    keyboard.put(10, 31);
    keyboard.put(45, 32);
    keyboard.put(47, 33);
    keyboard.put(71, 35);
    keyboard.put(84, 36);
    keyboard.put(40, 37);
    keyboard.put(37, 38);
    keyboard.put(116, 39);
    keyboard.put(34, 41);
    keyboard.put(521, 42);
    keyboard.put(106, 43);
    keyboard.put(127, 44);
    keyboard.put(70, 45);
    keyboard.put(82, 46);
    keyboard.put(78, 47);
    keyboard.put(67, 48);
    keyboard.put(115, 49);
    keyboard.put(35, 51);
    keyboard.put(99, 52);
    keyboard.put(102, 53);
    keyboard.put(105, 54);
    keyboard.put(79, 54);
    keyboard.put(68, 55);
    keyboard.put(69, 56);
    keyboard.put(66, 57);
    keyboard.put(88, 58);
    keyboard.put(114, 59);
    keyboard.put(46, 61);
    keyboard.put(98, 62);
    keyboard.put(101, 63);
    keyboard.put(104, 64);
    keyboard.put(78, 64);
    keyboard.put(83, 65);
    keyboard.put(66, 66);
    keyboard.put(86, 67);
    keyboard.put(90, 68);
    keyboard.put(113, 69);
    keyboard.put(96, 71);
    keyboard.put(97, 72);
    keyboard.put(100, 73);
    keyboard.put(103, 74);
    keyboard.put(81, 75);
    keyboard.put(65, 76);
    keyboard.put(17, 77);
    keyboard.put(16, 78);
    keyboard.put(112, 79);
  }

  /**
   * Set the actual keymap.
   * @param keyCode keyboard key code.
   * @param key casio calculator key.
   */
  public void setKeymap(int keyCode, int key) {
    // Key 0 unmaps the keyboard code. Any other key must lie in 25..79, or getKeymap indexes
    // outside its array.
    if (key == 0)
      keyboard.remove(keyCode);
    else
      keyboard.put(keyCode, key);
  }

  /**
   * Get the actual keymap.
   * @return the array of computer keyboard code matching each calculator's
   * key code.
   */
  public int[] getKeymap() {
    // Slot i holds the keyboard code for calculator key i + 25, so key 79 lands in slot 54. When
    // several codes share a key, map iteration order decides which one is kept.
    int[] keymap = new int[55];

    for (Map.Entry<Integer, Integer> e : keyboard.entrySet())
      keymap[e.getValue() - 25] = e.getKey();

    return keymap;
  }

  /**
   * Reset the keyboard.
   */
  public void init() {
    lastKey = 0;
    lastSymbol = "";
  }

  /**
   * Get the code of the last key hit.
   * @return code of the last key hit.
   */
  public int getLastKey() {
    return lastKey;
  }

  /**
   * Get the last symbol typed (different from a key, it handles upper case and
   * other special case).
   * @return last symbol typed (or null if the last key hit was "Enter").
   */
  public String getLastSymbol() {
    // Calculator key 31 comes from keyboard code 10 (Enter). In that case the pending symbol is
    // left in place.
    if (getLastKey() == 31)
      return null;

    String symbol = lastSymbol;
    // Reading consumes the symbol, so the same keystroke is not returned twice.
    lastSymbol = "";
    return symbol;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    lastKey = getKeyCode(e.getKeyCode());
    vars.setValue("\\Getkey", lastKey);
  }

  @Override
  public void keyReleased(KeyEvent e) {
    // Only releasing the most recently pressed key clears \Getkey. Releasing an older key while a
    // newer one is held leaves it set.
    if (getKeyCode(e.getKeyCode()) == lastKey)
      vars.setValue("\\Getkey", 0.0);
  }

  @Override
  public void keyTyped(KeyEvent e) {
    lastSymbol = e.getKeyChar() + "";
  }

  /**
   * Get the calculator key code associated to the specified keyboard key code.
   * @param keyCode keyboard code to get its calculator key code.
   * @return calculator key code, 0 if the keyboard code is not in the actual
   * keymap.
   */
  private int getKeyCode(int keyCode) {
    Integer key = keyboard.get(keyCode);
    if (key == null)
      return 0;

    return (int) key;
  }

}
