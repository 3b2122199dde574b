/*
 * Maps symbol names to their pixel data and splits display text into a sequence of those names. A
 * static initializer fills the shared symbols table, snapshots the backslash-escaped names into
 * escapedSymbols before adding single characters, and then sets up shorthand expansions. cut first
 * rewrites shorthands. It then walks the text, matching the longest escaped name after each
 * backslash and taking other characters one at a time. Callers can then fetch each piece's
 * CasioSymbolData with getSymbolData.
 */
package fr.melraren.funcasio.emulator;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CasioSymbol {
	/**
	 * Shared lookup keyed by symbol text, filled once in the static block and only read afterwards
	 * by the methods here.
	 */
	private static HashMap<String, CasioSymbolData> symbols = new HashMap<String, CasioSymbolData>();
	/**
	 * Names that start with a backslash, captured from symbols before the plain characters were
	 * added; mayBeEscapedSymbol scans it to grow a match in cut.
	 */
	private static String[] escapedSymbols;
    // Shorthands expanded into sequences of symbols before cutting
    private static HashMap<String, String> multiCharSymbols;

	/**
	 * Returns true when at least one escaped name begins with the given text, so cut can keep
	 * extending a candidate. For example "\In" matches "\Insert", "\InsertShift" and
	 * "\InsertAlpha", while "\q" matches none. The scan is linear over all escaped names.
	 */
	private static boolean mayBeEscapedSymbol(String symbol) {
		for(String s: escapedSymbols)
			if(s.startsWith(symbol))
				return true;

		return false;
	}

	static {

		// Entries given only a text array get the default graph length and graph array from the
		// one-argument CasioSymbolData constructor.
		symbols.put("\\curt", new CasioSymbolData(new int[]{112, 8, 112, 8, 112, 0, 0}));
		symbols.put("\\xrt", new CasioSymbolData(new int[]{40, 16, 40, 0, 0, 0, 0}));
		symbols.put("\\sqrt", new CasioSymbolData(new int[]{56, 32, 32, 32, 160, 96, 32}));
		symbols.put("\\x^2", new CasioSymbolData(new int[]{112, 16, 112, 64, 112, 0, 0}));
		symbols.put("\\x^-1", new CasioSymbolData(new int[]{8, 8, 232, 8, 8, 0, 0}));
		symbols.put("\\<>", new CasioSymbolData(new int[]{0, 64, 248, 32, 248, 16, 0}));
		symbols.put("\\>=", new CasioSymbolData(new int[]{0, 64, 32, 16, 248, 0, 248}));
		symbols.put("\\<=", new CasioSymbolData(new int[]{0, 16, 32, 64, 248, 0, 248}));
		symbols.put("\\->", new CasioSymbolData(new int[]{0, 32, 16, 248, 16, 32, 0 }));
		symbols.put("\\=>", new CasioSymbolData(new int[]{64, 32, 240, 8, 240, 32, 64}));
		symbols.put("\\!mark", new CasioSymbolData(new int[]{32, 32, 32, 32, 32, 0, 32}));
		// \theta, \slash and \(-) are the only escaped names that carry their own graph width and
		// graph array.
		symbols.put("\\theta", new CasioSymbolData(new int[]{0, 96, 144, 240, 144, 144, 96}, 4, new int[]{64, 160, 224, 160, 64, 0}));
		symbols.put("\\Pi", new CasioSymbolData(new int[]{0, 0, 248, 80, 80, 80, 152}));
        symbols.put("\\aster", new CasioSymbolData(new int[]{0, 32, 168, 112, 112, 168, 32}));
        symbols.put("\\Disp", new CasioSymbolData(new int[]{0, 0, 0, 0, 32, 96, 224}));
	    symbols.put("\\slash", new CasioSymbolData(new int[]{0, 8, 16, 32, 64, 128, 0}, 4, new int[]{0, 32, 64, 128, 0, 0}));
	    symbols.put("\\(-)", new CasioSymbolData(new int[]{0, 0, 0, 112, 0, 0, 0}, 3, new int[]{0,0,192,0,0,0}));
	    symbols.put("\\EE", new CasioSymbolData(new int[]{0, 0, 240, 128, 224, 128, 240}));
	    symbols.put("\\r", new CasioSymbolData(new int[]{0, 0, 216, 96, 64, 64, 224}));
	    symbols.put("\\ab/c", new CasioSymbolData(new int[]{0, 0, 0, 0, 16, 16, 112}));
	    symbols.put("\\10^x", new CasioSymbolData(new int[]{0, 0, 184, 168, 168, 168, 184}));
	    symbols.put("\\Insert", new CasioSymbolData(new int[]{216, 136, 0, 0, 0, 136, 216}));
	    symbols.put("\\InsertShift", new CasioSymbolData(new int[]{216, 136, 0, 0, 0, 0, 0}));
	    symbols.put("\\InsertAlpha", new CasioSymbolData(new int[]{0, 0, 0, 0, 0, 136, 216}));

		symbols.put("\\Alpha", new CasioSymbolData(new int[]{248, 136, 168, 136, 168, 168, 248}));
	    symbols.put("\\Shift", new CasioSymbolData(new int[]{248, 136, 184, 216, 232, 136, 248}));
	    symbols.put("\\Dms", new CasioSymbolData(new int[]{96, 144, 144, 96, 0, 0, 0}));
        symbols.put("\\nCr", new CasioSymbolData(new int[]{112,200,192,192,192,200,112}));

		// Only the backslash-escaped symbols are registered at this point
	    escapedSymbols = symbols.keySet().toArray(new String[]{});

        // Keys added from here on are absent from escapedSymbols, so a backslash never starts a
        // match on them and cut reaches them one character at a time. This key is the newline
        // character, so line breaks survive cut as their own symbol.
        symbols.put("\n", new CasioSymbolData(new int[]{0,8,40,72,248,64,32}));
        symbols.put("_", new CasioSymbolData(new int[]{0,0,0,0,0,0,248}));
        symbols.put(" ", new CasioSymbolData(new int[]{0,0,0,0,0,0,0},4,new int[]{0,0,0,0,0,0}));
        symbols.put("#", new CasioSymbolData(new int[]{80,80,248,80,248,80,80},6,new int[]{80,248,80,248,80,0}));
        symbols.put("'", new CasioSymbolData(new int[]{96,32,64,0,0,0,0},4,new int[]{96,32,64,0,0,0}));
        symbols.put("(", new CasioSymbolData(new int[]{16,32,64,64,64,32,16},3,new int[]{64,128,128,128,64,0}));
        symbols.put(")", new CasioSymbolData(new int[]{64,32,16,16,16,32,64},3,new int[]{128,64,64,64,128,0}));
        symbols.put("*", new CasioSymbolData(new int[]{0,136,80,32,80,136,0},4,new int[]{0,160,64,160,0,0}));
        symbols.put("+", new CasioSymbolData(new int[]{0,32,32,248,32,32,0},4,new int[]{0,64,224,64,0,0}));
        symbols.put(",", new CasioSymbolData(new int[]{0,0,0,0,96,32,64},3,new int[]{0,0,192,64,128,0}));
        symbols.put("-", new CasioSymbolData(new int[]{0,0,0, 248,0,0,0},4,new int[]{0,0,208,0,0,0}));
        symbols.put(".", new CasioSymbolData(new int[]{0,0,0,0,0,96,96},4,new int[]{0,0,0,96,96,0}));
        symbols.put("/", new CasioSymbolData(new int[]{0,32,0,248,0,32,0},4,new int[]{64,0,208,0,64,0}));
        symbols.put("0", new CasioSymbolData(new int[]{112,136,152,168,200,136,112},4,new int[]{64,160,160,160,64,0}));
        symbols.put("1", new CasioSymbolData(new int[]{32,96,32,32,32,32,112},4,new int[]{64,192,64,64,224,0}));
        symbols.put("2", new CasioSymbolData(new int[]{112,136,8,16,32,64,248},4,new int[]{224,32,224,128,224,0}));
        symbols.put("3", new CasioSymbolData(new int[]{248,16,32,16,8,136,112},4,new int[]{224,32,224,32,224,0}));
        symbols.put("4", new CasioSymbolData(new int[]{16,48,80,144,248,16,16},4,new int[]{160,160,224,32,32,0}));
        symbols.put("5", new CasioSymbolData(new int[]{248,128,240,8,8,136,112},4,new int[]{224,128,224,32,224,0}));
        symbols.put("6", new CasioSymbolData(new int[]{48,64,128,240,136,136,112},4,new int[]{224,128,224,160,224,0}));
        symbols.put("7", new CasioSymbolData(new int[]{248,8,16,32,32,32,32},4,new int[]{224,160,32,32,32,0}));
        symbols.put("8", new CasioSymbolData(new int[]{112,136,136,112,136,136,112},4,new int[]{224,160,224,160,224,0}));
        symbols.put("9", new CasioSymbolData(new int[]{112,136,136,120,8,16,96},4,new int[]{224,160,224,32,224,0}));
        symbols.put(":", new CasioSymbolData(new int[]{0,48,48,0,48,48,0},3,new int[]{0,64,0,64,0,0}));
        symbols.put("<", new CasioSymbolData(new int[]{16,32,64,128,64,32,16},4,new int[]{32,64,128,64,32,0}));
        symbols.put("=", new CasioSymbolData(new int[]{0,0,248,0,248,0,0},4,new int[]{0,224,0,224,0,0}));
        symbols.put(">", new CasioSymbolData(new int[]{64,32,16,8,16,32,64},4,new int[]{128,64,32,64,128,0}));
        // "?" must stay registered: cut emits it for any character with no entry, and
        // getSymbolData would return null for those pieces without it.
        symbols.put("?", new CasioSymbolData(new int[]{112,136,8,16,32,0,32},4,new int[]{192,32,64,0,64,0}));
        symbols.put("!", new CasioSymbolData(new int[]{32,32,32,32,32,0,32},3,new int[]{64,64,64,0,64,0}));
        symbols.put("A", new CasioSymbolData(new int[]{112,136,136,248,136,136,136},4,new int[]{64,160,224,160,160,0}));
        symbols.put("B", new CasioSymbolData(new int[]{240,136,136,240,136,136,240},4,new int[]{192,160,192,160,192,0}));
        symbols.put("C", new CasioSymbolData(new int[]{112,136,128,128,128,136,112},4,new int[]{96,128,128,128,96,0}));
        symbols.put("D", new CasioSymbolData(new int[]{224,144,136,136,136,144,224},4,new int[]{192,160,160,160,192,0}));
        symbols.put("E", new CasioSymbolData(new int[]{248,128,128,240,128,128,248},4,new int[]{224,128,224,128,224,0}));
        symbols.put("F", new CasioSymbolData(new int[]{248,128,128,240,128,128,128},4,new int[]{224,128,224,128,128,0}));
        symbols.put("G", new CasioSymbolData(new int[]{112,136,128,184,136,136,120},4,new int[]{96,128,160,160,96,0}));
        symbols.put("H", new CasioSymbolData(new int[]{136,136,136,248,136,136,136},4,new int[]{160,160,224,160,160,0}));
        symbols.put("I", new CasioSymbolData(new int[]{112,32,32,32,32,32,112},4,new int[]{224,64,64,64,224,0}));
        symbols.put("J", new CasioSymbolData(new int[]{56,16,16,16,16,144,96},4,new int[]{32,32,32,160,64,0}));
        symbols.put("K", new CasioSymbolData(new int[]{136,144,160,192,160,144,136},5,new int[]{144,160,192,160,144,0}));
        symbols.put("L", new CasioSymbolData(new int[]{128,128,128,128,128,128,248},4,new int[]{128,128,128,128,224,0}));
        symbols.put("M", new CasioSymbolData(new int[]{136,216,168,168,136,136,136},6,new int[]{136,216,168,136,136,0}));
        symbols.put("N", new CasioSymbolData(new int[]{136,136,200,168,152,136,136},5,new int[]{144,208,176,144,144,0}));
        symbols.put("O", new CasioSymbolData(new int[]{112,136,136,136,136,136,112},4,new int[]{64,160,160,160,64,0}));
        symbols.put("P", new CasioSymbolData(new int[]{240,136,136,240,128,128,128},4,new int[]{192,160,192,128,128,0}));
        symbols.put("Q", new CasioSymbolData(new int[]{112,136,136,136,168,144,104},5,new int[]{96,144,144,160,80,0}));
        symbols.put("R", new CasioSymbolData(new int[]{240,136,136,240,160,144,136},4,new int[]{192,160,192,160,160,0}));
        symbols.put("S", new CasioSymbolData(new int[]{112,136,128,112,8,136,112},4,new int[]{96,128,64,32,192,0}));
        symbols.put("T", new CasioSymbolData(new int[]{248,32,32,32,32,32,32},4,new int[]{224,64,64,64,64,0}));
        symbols.put("U", new CasioSymbolData(new int[]{136,136,136,136,136,136,112},5,new int[]{144,144,144,144,96,0}));
        symbols.put("V", new CasioSymbolData(new int[]{136,136,136,136,136,80,32},4,new int[]{160,160,160,160,64,0}));
        symbols.put("W", new CasioSymbolData(new int[]{136,136,136,168,168,168,80},6,new int[]{168,168,168,168,80,0}));
        symbols.put("X", new CasioSymbolData(new int[]{136,136,80,32,80,136,136},4,new int[]{160,160,64,160,160,0}));
        symbols.put("Y", new CasioSymbolData(new int[]{136,136,136,80,32,32,32},4,new int[]{160,160,64,64,64,0}));
        symbols.put("Z", new CasioSymbolData(new int[]{248,8,16,32,64,128,248},4,new int[]{224,32,64,128,224,0}));
        symbols.put("[", new CasioSymbolData(new int[]{112,64,64,64,64,64,112},3,new int[]{192,128,128,128,192,0}));
        symbols.put("]", new CasioSymbolData(new int[]{112,16,16,16,16,16,112},3,new int[]{192,64,64,64,192,0}));
        symbols.put("^", new CasioSymbolData(new int[]{32,80,136,0,0,0,0},4,new int[]{64,160,0,0,0,0}));
        // The lowercase letters, braces and tilde below use the one-argument constructor and so
        // share the default graph data.
        symbols.put("a", new CasioSymbolData(new int[]{0,0,112,8,120,136,120}));
        symbols.put("b", new CasioSymbolData(new int[]{128,128,176,200,136,136,240}));
        symbols.put("c", new CasioSymbolData(new int[]{0,0,112,128,128,136,112}));
        symbols.put("d", new CasioSymbolData(new int[]{8,8,104,152,136,136,120}));
        symbols.put("e", new CasioSymbolData(new int[]{0,0,112,136,248,128,112}));
        symbols.put("f", new CasioSymbolData(new int[]{24,32,112,32,32,32,32}));
        symbols.put("g", new CasioSymbolData(new int[]{0,0,120,136,120,8,112}));
        symbols.put("h", new CasioSymbolData(new int[]{128,128,176,200,136,136,136}));
        symbols.put("i", new CasioSymbolData(new int[]{32,0,96,32,32,32,112}));
        symbols.put("j", new CasioSymbolData(new int[]{16,0,48,16,16,144,96}));
        symbols.put("k", new CasioSymbolData(new int[]{64,64,72,80,96,80,72}));
        symbols.put("l", new CasioSymbolData(new int[]{96,32,32,32,32,32,112}));
        symbols.put("m", new CasioSymbolData(new int[]{0,0,208,168,168,168,168}));
        symbols.put("n", new CasioSymbolData(new int[]{0,0,176,200,136,136,136}));
        symbols.put("o", new CasioSymbolData(new int[]{0,0,112,136,136,136,112}));
        symbols.put("p", new CasioSymbolData(new int[]{0,0,240,136,240,128,128}));
        symbols.put("q", new CasioSymbolData(new int[]{0,0,120,136,120,8,8}));
        symbols.put("r", new CasioSymbolData(new int[]{0,0,176,200,128,128,128}));
        symbols.put("s", new CasioSymbolData(new int[]{0,0,120,128,112,8,240}));
        symbols.put("t", new CasioSymbolData(new int[]{64,224,64,64,64,72,48}));
        symbols.put("u", new CasioSymbolData(new int[]{0,0,136,136,136,152,104}));
        symbols.put("v", new CasioSymbolData(new int[]{0,0,136,136,80,80,32}));
        symbols.put("w", new CasioSymbolData(new int[]{0,0,136,136,168,168,80}));
        symbols.put("x", new CasioSymbolData(new int[]{0,0,200,48,32,96,152}));
        symbols.put("y", new CasioSymbolData(new int[]{0,0,136,72,48,32,192}));
        symbols.put("z", new CasioSymbolData(new int[]{0,0,248,16,32,64,248}));
        symbols.put("{", new CasioSymbolData(new int[]{32,64,64,128,64,64,32}));
        symbols.put("}", new CasioSymbolData(new int[]{32,16,16,8,16,16,32}));
        symbols.put("~", new CasioSymbolData(new int[]{0,0,72,168,144,0,0}));

        // These expansions are applied by cut before splitting. The \asin, \acos and \atan keys
        // include a trailing space, so they expand only when a space follows. "\asin x" becomes
        // "sin\x^-1 x", which cuts to s, i, n, \x^-1, space, x.
        multiCharSymbols = new HashMap<String, String>();
        // \xrt and \curt keep their own name and gain a following \sqrt. String.replace makes a
        // single pass, so the copy of the key inside the replacement is not expanded again.
        multiCharSymbols.put("\\xrt", "\\xrt\\sqrt");
        multiCharSymbols.put("\\curt", "\\curt\\sqrt");
        multiCharSymbols.put("\\asin ", "sin\\x^-1 ");
        multiCharSymbols.put("\\acos ", "cos\\x^-1 ");
        multiCharSymbols.put("\\atan ", "tan\\x^-1 ");
    }

	/**
	 * True only for exact registered keys, including single characters such as "A" and escaped
	 * names such as "\Pi".
	 */
	public static boolean exists(String text)
	{
		return symbols.containsKey(text);
	}

	/**
	 * Returns the stored instance, or null for an unknown key. Every string produced by cut is a
	 * registered key, so looking it up here gives a non-null result.
	 */
	public static CasioSymbolData getSymbolData(String text)
	{
		return CasioSymbol.symbols.get(text);
	}

	/**
	 * Splits text into registered symbol keys after shorthand expansion. Characters with no entry
	 * become "?". A backslash that does not begin a registered escaped name is dropped, and the
	 * characters after it are cut one by one. An empty string gives an empty array.
	 */
	public static String[] cut(String text)
	{
		Vector<String> result = new Vector<String>();
        // HashMap iteration order is unspecified, so expansions must not depend on each other; no
        // key here occurs in another key's replacement.
        for(Map.Entry<String, String> i : multiCharSymbols.entrySet())
			text = text.replace(i.getKey(), i.getValue());
        // Each iteration takes one character unless the backslash branch moves i past a whole
        // escaped name.
        for(int i = 0; i < text.length(); i++) {
        	String symbol = text.substring(i,i+1);
        	if(symbol.equals("\\"))
			{
				// Longest run that is still a prefix of an escaped symbol
				int j = i + 2;
				// j starts at i + 2 so the first candidate is the backslash plus one character,
				// and j <= text.length() keeps substring in range at the end of the text. For
				// "\x^2A" the candidates "\x", "\x^" and "\x^2" match and "\x^2A" does not, which
				// leaves j at i + 5.
				while(j <= text.length() && mayBeEscapedSymbol(text.substring(i,j)))
					j++;
				// This is the last candidate that still matched, "\x^2" in the example above. If
				// the backslash ends the text or the next character fits no name, it is just "\".
				symbol = text.substring(i,j-1);
				// A prefix that is not itself a full name, such as "\Inse" or a lone backslash,
				// drops only the backslash. No shorter name inside it is tried, and the loop goes
				// on with the next character.
				if(!symbols.containsKey(symbol))
					continue;
				// Set so that the loop's i++ lands on j - 1, the first character after the matched
				// name. In the example i becomes 3 and the next pass reads "A" at index 4.
				i = j - 2;
			}
            // Escaped names reach here already checked. Single characters without an entry, such
            // as "@", are replaced by "?".
            result.add(exists(symbol) ? symbol : "?");
        }
		return result.toArray(new String[]{});
	}
}
