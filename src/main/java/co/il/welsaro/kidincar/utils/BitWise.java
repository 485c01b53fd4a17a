/*
 * Packs flags into one int, bit i standing for index i, and reads them back; every method works on
 * the single bitValue field.
 */
package co.il.welsaro.kidincar.utils;

public class BitWise {
	
	private int bitValue = 0;

	public BitWise() {
		
	}
	
	public BitWise(int bitValue) {
		this.bitValue = bitValue;
	}
	
	public int getValue() {
		return this.bitValue;
	}
	
	/**
	 * ORs into the current value instead of replacing it, so bits already set stay set; {true,
	 * false, true} on 0 gives 1 | 4 = 5.
	 */
	public int getEncoded(Boolean[] keys) {
		for (int i=0; i < keys.length; i++) {
			if (keys[i]) {
				int bitWiseKey = (int) Math.pow(2, i);
				bitValue = bitValue | bitWiseKey; 
			}
		}
		
		return bitValue;
	}
	
	public Boolean getKey(int key) {
		int bitWiseKey = (int) Math.pow(2, key);
		return (bitValue & bitWiseKey) == bitWiseKey ? true : false;
	}
	
	public Boolean[] getKeys() {
		int sumKeys = getBitWiseMaxLength();
		Boolean[] keys = new Boolean[sumKeys];
		
		for (int i=0; i < sumKeys; i++) 
			keys[i] = getKey(i);
		
		return keys;
	}
	
	public void setKey(int key) {
		setKey(key, true);
	}
	
	public void setKey(int key, Boolean state) {
		int i = (int) Math.pow(2, key);
		if (state) 
			bitValue = bitValue | i;
		else 
			bitValue = bitValue & ~i;
	}
	
	/**
	 * Counts positions up to the highest set bit: 5 halves to 2, 1, 0, giving 3; zero or a
	 * negative value gives 0.
	 */
	public int getBitWiseMaxLength() {
		int c = bitValue;
		int retval = 0;

		while (c>0) {    //while there are still non-zero bits left
			c = c/2;
			retval++;
		}

		return retval;
	}
}
