/*
 * A tagged record: each static factory sets a fixed numeric type code and fills only the byte,
 * int, long or String arrays that this code uses, leaving the others null. A reader calls getType
 * first and then the getters that match that type. Arrays passed to a factory are stored by
 * reference and the getters return them as they are, so changes on either side show through.
 */
package app.value;

public final class TypedValue {
	/**
	 * Set once in the constructor; it decides which of the arrays below are non-null.
	 */
	private final byte type;
	private byte[] byteData = null;
	private int[] intData = null;
	private long[] longData = null;
	private String[] stringData = null;

	/**
	 * Private, so values come only from the factories, each pairing a code with its payload
	 * layout.
	 */
	private TypedValue(byte type) {
		this.type = type;
	}

	public final byte getType() {
		return type;
	}

	/**
	 * Returns the stored array itself, or null when the type carries no bytes; the other getters
	 * behave the same way.
	 */
	public final byte[] getBytes() {
		return byteData;
	}

	public final int[] getInts() {
		return intData;
	}

	public final long[] getLongs() {
		return longData;
	}

	public final String[] getStrings() {
		return stringData;
	}

	///// Static
	public static TypedValue ofByteAndString(byte bd, String sd) {
		// Type 1 holds one byte and one string, each in a one-element array.
		TypedValue v = new TypedValue((byte)1);
		v.byteData = new byte[1];
		v.byteData[0] = bd;
		v.stringData = new String[1];
		v.stringData[0] = sd;
		return v;
	}
	
	public static TypedValue ofByte(byte bd) {
		TypedValue v = new TypedValue((byte)2);
		v.byteData = new byte[1];
		v.byteData[0] = bd;
		return v;
	}
	
	/**
	 * Factories that take only a long array differ only in their code: 21 here, and 23, 8, 11, 12,
	 * 13, 27 and 20 below.
	 */
	public static TypedValue ofLongs(long[] longs) {
		TypedValue v = new TypedValue((byte)21);
		v.longData = longs;
		return v;
	}
	
	public static TypedValue ofEmpty() {
		TypedValue v = new TypedValue((byte)31);
		return v;
	}
	
	/**
	 * Type 25 fills all four arrays: the ints by reference, plus one-element byte, string and long
	 * arrays, with b going into longData[0].
	 */
	public static TypedValue ofIntsByteString(int[] ints, byte t, String s, long b) {
		TypedValue v = new TypedValue((byte)25);
		v.intData = ints;
		v.byteData = new byte[1];
		v.byteData[0] = t;
		v.stringData = new String[1];
		v.stringData[0] = s;
		v.longData = new long[1];
		v.longData[0] = b;
		return v;
	}
	
	/**
	 * Type 22 widens both arguments into intData and keeps their sign, so a byte -1 is stored as
	 * -1 and a short 300 as 300.
	 */
	public static TypedValue ofByteAndShort(byte t, short b) {
		TypedValue v = new TypedValue((byte)22);
		v.intData = new int[2];
		v.intData[0] = t;
		v.intData[1] = b;
		return v;
	}
	
	public static TypedValue ofLongsAndString(long[] longs, String stringData) {
		TypedValue v = new TypedValue((byte)24);
		v.longData = longs;
		v.stringData = new String[1];
		v.stringData[0] = stringData;
		return v;
	}
	
	public static TypedValue ofTournament(long[] longs) {
		TypedValue v = new TypedValue((byte)23);
		v.longData = longs;
		return v;
	}
	
	public static TypedValue ofAvatar(long[] longs) {
		TypedValue v = new TypedValue((byte)8);
		v.longData = longs;
		return v;
	}
	
	public static TypedValue ofTakeSeat(byte t) {
		TypedValue v = new TypedValue((byte)9);
		v.byteData = new byte[1];
		v.byteData[0] = t;
		return v;
	}
	
	public static TypedValue ofByteType10(byte t) {
		TypedValue v = new TypedValue((byte)10);
		v.byteData = new byte[1];
		v.byteData[0] = t;
		return v;
	}
	
	public static TypedValue ofLongsType11(long[] longs) {
		TypedValue v = new TypedValue((byte)11);
		v.longData = longs;
		return v;
	}
	
	public static TypedValue ofLongsType12(long[] longs) {
		TypedValue v = new TypedValue((byte)12);
		v.longData = longs;
		return v;
	}
	
	public static TypedValue ofLongsType13(long[] longs) {
		TypedValue v = new TypedValue((byte)13);
		v.longData = longs;
		return v;
	}
	
	public static TypedValue ofBytes(byte[] bytes) {
		TypedValue v = new TypedValue((byte)3);
		v.byteData = bytes;
		return v;
	}
	
	/**
	 * Type 4 pairs a byte array with a long array. ofTurn, ofAct and ofCards use the same layout
	 * under codes 5, 6 and 18.
	 */
	public static TypedValue ofBytesLongs(byte[] bytes, long[] longs) {
		TypedValue v = new TypedValue((byte)4);
		v.byteData = bytes;
		v.longData = longs;
		return v;
	}
	
	public static TypedValue ofTurn(byte[] bytes, long[] longs) {
		TypedValue v = new TypedValue((byte)5);
		v.byteData = bytes;
		v.longData = longs;
		return v;
	}
	
	public static TypedValue ofAct(byte[] bytes, long[] longs) {
		TypedValue v = new TypedValue((byte)6);
		v.byteData = bytes;
		v.longData = longs;
		return v;
	}
	
	public static TypedValue ofCards(byte[] bytes, long[] longs) {
		TypedValue v = new TypedValue((byte)18);
		v.byteData = bytes;
		v.longData = longs;
		return v;
	}
	
	/**
	 * Type 19 holds all three reference arrays, and ofLobby repeats this layout under code 34.
	 */
	public static TypedValue ofBytesLongsStrings(byte[] bytes, long[] longs, String[] strings) {
		TypedValue v = new TypedValue((byte)19);
		v.byteData = bytes;
		v.longData = longs;
		v.stringData = strings;
		return v;
	}
	
	public static TypedValue ofLobby(byte[] bytes, long[] longs, String[] strings) {
		TypedValue v = new TypedValue((byte)34);
		v.byteData = bytes;
		v.longData = longs;
		v.stringData = strings;
		return v;
	}
	
	public static TypedValue ofLongsType27(long[] longs) {
		TypedValue v = new TypedValue((byte)27);
		v.longData = longs;
		return v;
	}
	
	public static TypedValue ofLongsType20(long[] longs) {
		TypedValue v = new TypedValue((byte)20);
		v.longData = longs;
		return v;
	}
	
	/**
	 * Type 7 puts t into a one-element byte array and stores the int and long arrays by reference.
	 */
	public static TypedValue ofByteIntsLongs(byte t, int[] ints, long[] longs) {
		TypedValue v = new TypedValue((byte)7);
		v.byteData = new byte[1];
		v.byteData[0] = t;
		v.intData = ints;
		v.longData = longs;
		return v;
	}
	
	/**
	 * The payload-free codes 26, 33, 35, 36 and 37 go through create; ofEmpty builds code 31
	 * directly with the same result.
	 */
	public static TypedValue ofLeave() {
		return create((byte)26);
	}
	
	public static TypedValue ofType33() {
		return create((byte)33);
	}
	
	public static TypedValue ofType35() {
		return create((byte)35);
	}
	
	public static TypedValue ofType36() {
		return create((byte)36);
	}
	
	public static TypedValue ofBoolean(boolean t) {
		TypedValue v = new TypedValue((byte)28);
		v.byteData = new byte[1];
		// True is stored as 0 and false as 1, the reverse of ofBooleans.
		v.byteData[0] = (byte)(t ? 0 : 1);
		return v;
	}
	
	public static TypedValue ofString(String t) {
		TypedValue v = new TypedValue((byte)29);
		v.stringData = new String[1];
		v.stringData[0] = t;
		return v;
	}
	
	public static TypedValue ofBooleans(boolean t1, boolean t2, boolean t3, byte b) {
		TypedValue v = new TypedValue((byte)32);
		// Type 32 stores the three flags as 1 or 0 in bytes 0 to 2 and the raw byte b in byte 3.
		v.byteData = new byte[4];
		v.byteData[0] = (byte)(t1 ? 1 : 0);
		v.byteData[1] = (byte)(t2 ? 1 : 0);
		v.byteData[2] = (byte)(t3 ? 1 : 0);
		v.byteData[3] = b;
		return v;
	}
	
	public static TypedValue ofByteAndStringType30(byte b, String t) {
		// Type 30 has the same one-byte, one-string layout as type 1.
		TypedValue v = new TypedValue((byte)30);
		v.byteData = new byte[1];
		v.byteData[0] = b;
		v.stringData = new String[1];
		v.stringData[0] = t;
		return v;
	}
	
	public static TypedValue ofType37() {
		return create((byte)37);
	}
	
	private static TypedValue create(byte type) {
		return new TypedValue(type);
	}
}
