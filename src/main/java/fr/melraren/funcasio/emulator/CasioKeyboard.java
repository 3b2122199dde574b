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
    // twice (N, B), the later put wins. Two keyboard codes may share one calculator key (NUMPAD9 and
    // O both give 54).
    keyboard.clear();

    // Default keymap.
    keyboard.put(KeyEvent.VK_H, 25);
    keyboard.put(KeyEvent.VK_Y, 26);
    keyboard.put(KeyEvent.VK_RIGHT, 27);
    keyboard.put(KeyEvent.VK_UP, 28);
    keyboard.put(KeyEvent.VK_F6, 29);
    keyboard.put(KeyEvent.VK_ENTER, 31);
    keyboard.put(KeyEvent.VK_MINUS, 32);
    keyboard.put(KeyEvent.VK_SLASH, 33);
    keyboard.put(KeyEvent.VK_G, 35);
    keyboard.put(KeyEvent.VK_T, 36);
    keyboard.put(KeyEvent.VK_DOWN, 37);
    keyboard.put(KeyEvent.VK_LEFT, 38);
    keyboard.put(KeyEvent.VK_F5, 39);
    keyboard.put(KeyEvent.VK_PAGE_DOWN, 41);
    keyboard.put(KeyEvent.VK_PLUS, 42);
    keyboard.put(KeyEvent.VK_MULTIPLY, 43);
    keyboard.put(KeyEvent.VK_DELETE, 44);
    keyboard.put(KeyEvent.VK_F, 45);
    keyboard.put(KeyEvent.VK_R, 46);
    keyboard.put(KeyEvent.VK_N, 47);
    keyboard.put(KeyEvent.VK_C, 48);
    keyboard.put(KeyEvent.VK_F4, 49);
    keyboard.put(KeyEvent.VK_END, 51);
    keyboard.put(KeyEvent.VK_NUMPAD3, 52);
    keyboard.put(KeyEvent.VK_NUMPAD6, 53);
    keyboard.put(KeyEvent.VK_NUMPAD9, 54);
    keyboard.put(KeyEvent.VK_O, 54);
    keyboard.put(KeyEvent.VK_D, 55);
    keyboard.put(KeyEvent.VK_E, 56);
    keyboard.put(KeyEvent.VK_B, 57);
    keyboard.put(KeyEvent.VK_X, 58);
    keyboard.put(KeyEvent.VK_F3, 59);
    keyboard.put(KeyEvent.VK_PERIOD, 61);
    keyboard.put(KeyEvent.VK_NUMPAD2, 62);
    keyboard.put(KeyEvent.VK_NUMPAD5, 63);
    keyboard.put(KeyEvent.VK_NUMPAD8, 64);
    keyboard.put(KeyEvent.VK_N, 64);
    keyboard.put(KeyEvent.VK_S, 65);
    keyboard.put(KeyEvent.VK_B, 66);
    keyboard.put(KeyEvent.VK_V, 67);
    keyboard.put(KeyEvent.VK_Z, 68);
    keyboard.put(KeyEvent.VK_F2, 69);
    keyboard.put(KeyEvent.VK_NUMPAD0, 71);
    keyboard.put(KeyEvent.VK_NUMPAD1, 72);
    keyboard.put(KeyEvent.VK_NUMPAD4, 73);
    keyboard.put(KeyEvent.VK_NUMPAD7, 74);
    keyboard.put(KeyEvent.VK_Q, 75);
    keyboard.put(KeyEvent.VK_A, 76);
    keyboard.put(KeyEvent.VK_CONTROL, 77);
    keyboard.put(KeyEvent.VK_SHIFT, 78);
    keyboard.put(KeyEvent.VK_F1, 79);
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

    return key;
  }

}
