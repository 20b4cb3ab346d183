/*
 * A table of opaque ARGB colours: initColorUtil fills slots 0 to 13 and getRGB reads one by index.
 * Every slot reads 0 until initColorUtil has run.
 */
package com.prirotor.shenmo.util;

public class ColorUtil {
	public int ccc3_color[] = new int[15];
	public int index = 0;
	public int pox = 0;
	public void initColorUtil(){
		ccc3_color[0] = 0xFFFFFFFF;
		ccc3_color[1] = 0xFF76BB66;
		ccc3_color[2] = 0xFF326CFF;
		ccc3_color[3] = 0xFF873AFF;
		ccc3_color[4] = 0xFFFF952E;
		ccc3_color[5] = 0xFFFF0000;
		ccc3_color[6] = 0xFFE5CD49;
		ccc3_color[7] = 0xFF36D7FF;
		ccc3_color[8] = 0xFFF6AE0A;
		ccc3_color[9] = 0xFFE5D5AC;
		ccc3_color[10] = 0xFFE6D9AF;
		ccc3_color[11] = 0xFFE085E0;
		ccc3_color[12] = 0xFF66001B;
		ccc3_color[13] = 0xFFFFD813;
	}
	/**
	 * An index outside 0 to 14 throws ArrayIndexOutOfBoundsException. Slot 14 is never filled, so
	 * it returns 0.
	 */
	public int getRGB(int index){
		return ccc3_color[index];
	}
}
