/*
 * Holds one symbol's text pixel array with a graph width and graph pixel array; getters return the
 * stored arrays themselves.
 */
package fr.melraren.funcasio.emulator;

public class CasioSymbolData {

	private int[] textPixels;
	private int graphLength;
	private int[] graphPixels;

	/**
	 * Text-only symbols get graph length 4 and the same graph array registered for "?".
	 */
	public CasioSymbolData(int[] text) {
		this(text, 4, new int[]{192,32,64,0,64,0});
	}
	public CasioSymbolData(int[] text, int graphLength, int[] graph) {
		this.textPixels = text;
		this.graphLength = graphLength;
		this.graphPixels = graph;
	}
	public int[] getTextPixels() {
		return textPixels;
	}
	public int getGraphLength() {
		return graphLength;
	}
	public int[] getGraphPixels() {
		return graphPixels;
	}
}
