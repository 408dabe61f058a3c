import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static Image titleImage;
	public static Image[] buttonImages;

	public static short[] animShorts;
	public static Object[] cacheA;
	public static byte[] byteTableD;
	public static byte[] byteTableE;
	public static Object[] cacheC;
	public static Object[] enemyObjects;
	public static Object[] bulletObjects;

	public static int gameState;

	public static boolean menuOpen;

	public static int delayTicks;
	public static int layoutStyle;
	public static byte[] activeData;

	/**
	 * Reads records of key byte k (0 to 12), count byte, then count big-endian shorts into
	 * tables[1 + k], with tables[0] holding the 13 counts. Rows whose key never appears stay null
	 * with count 0, and a repeated key replaces the earlier row. resId -1 returns this empty
	 * skeleton without reading anything; splitTables uses it for new groups.
	 */
	public static Object[] loadTables(int resId) {
		Object[] tables = new Object[14];
		byte[] counts = new byte[13];
		tables[0] = counts;
		if (resId == -1) return tables;
		byte[] data = readResource(resId, true, false, false);
		int i = 0, n = data.length;
		while (i < n) {
			byte k = data[i++];
			counts[k] = data[i++];
			short[] arr = new short[counts[k]];
			tables[1 + k] = arr;
			for (int j = 0; j < counts[k]; j++) {
				// Masking stops the sign extension of each byte; for example 0x01 0x2C gives 300.
				arr[j] = (short) (((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF));
				i += 2;
			}
		}
		return tables;
	}

	public static short getShort(int resId, int fileId) {
		return ((short[]) cacheC[resId])[fileId];
	}

	public static boolean isLocked(int resId) {
		return false;
	}

	public static void applyPackedTables(byte[] data, int pos) {
		storeSlot((short[]) enemyObjects[5], data, 23, 0, pos, 1);
		storeSlot((short[]) enemyObjects[8], data, 1, 0, pos, 1);
	}

	public static void storeSlot(short[] table, byte[] src, int srcIndex, int from, int to, int inc) {
		// A source byte of -1 means no entry, and both the table and src are left untouched.
		if (src[srcIndex] == -1) return;
		short number = ((src[srcIndex] == -1) ? -1 : (short) (src[srcIndex] & 0xFF));
		short value = (short) (byteTableE[number] & 0xFF);
		int i = from;
		// The search stops at the first slot already holding value, or at index to. When value is
		// absent it is written at table[to], so the table needs at least to + 1 slots.
		for (; i < to && table[i] != value; i += inc);
		table[i] = value;
		byte index = (byte) i;
		// From here src[srcIndex] holds a slot index rather than a byteTableE index, so a second
		// call on the same src looks up a different value.
		src[srcIndex] = index;
	}

	/**
	 * Picks a frame id for zone z and loads its bytes into activeData. It does nothing while
	 * delayTicks is positive or the menu is open.
	 */
	public static void chooseRimFrame(int z, int xk) {
		if (delayTicks > 0 || menuOpen) return;
		// Masking to 8 bits keeps rnd in 0 to 255 even for a negative nextInt. The low bit then
		// skips half the calls, and the shift leaves 0 to 127 for the choices below.
		int rnd = cRockTheRim.random.nextInt() & 0xFF;
		if ((rnd & 0x1) != 0) return;
		rnd >>= 1;
		int fimg = -1;
		switch (z) {
			case 1: {
				switch (rnd % 4) {
					case 1: {
						fimg = 176;
						break;
					}
					case 2: {
						fimg = 186;
						break;
					}
					case 3: {
						fimg = 202;
						break;
					}
					case 4: {
						fimg = 225;
						break;
					}
					case 5: {
						fimg = 233;
						break;
					}
					default: {
						fimg = 155;
						break;
					}
				}
				break;
			}
			case 2: {
				switch (rnd % 21) {
					case 1: {
						fimg = 155;
						break;
					}
					case 2: {
						fimg = 274;
						break;
					}
					case 3: {
						fimg = 289;
						break;
					}
					case 4: {
						fimg = 322;
						break;
					}
					case 5: {
						fimg = 176;
						break;
					}
					case 6: {
						fimg = 339;
						break;
					}
					case 7: {
						fimg = 360;
						break;
					}
					case 8: {
						fimg = 377;
						break;
					}
					case 9: {
						fimg = 392;
						break;
					}
					case 10: {
						fimg = 406;
						break;
					}
					case 11: {
						fimg = 447;
						break;
					}
					case 12: {
						fimg = 467;
						break;
					}
					case 13: {
						fimg = 474;
						break;
					}
					case 14: {
						fimg = 496;
						break;
					}
					case 15: {
						fimg = 508;
						break;
					}
					case 16: {
						fimg = 516;
						break;
					}
					case 17: {
						fimg = 545;
						break;
					}
					case 18: {
						fimg = 563;
						break;
					}
					case 19: {
						fimg = 225;
						break;
					}
					case 20: {
						fimg = 233;
						break;
					}
					default: {
						fimg = 246;
						break;
					}
				}
				break;
			}
			case 3: {
				switch (rnd % 27) {
					case 1: {
						fimg = 274;
						break;
					}
					case 2: {
						fimg = 289;
						break;
					}
					case 3: {
						fimg = 322;
						break;
					}
					case 4: {
						fimg = 176;
						break;
					}
					case 5: {
						fimg = 339;
						break;
					}
					case 6: {
						fimg = 360;
						break;
					}
					case 7: {
						fimg = 586;
						break;
					}
					case 8: {
						fimg = 202;
						break;
					}
					case 9: {
						fimg = 621;
						break;
					}
					case 10: {
						fimg = 639;
						break;
					}
					case 11: {
						fimg = 392;
						break;
					}
					case 12: {
						fimg = 621;
						break;
					}
					case 13: {
						fimg = 670;
						break;
					}
					case 14: {
						fimg = 406;
						break;
					}
					case 15: {
						fimg = 447;
						break;
					}
					case 16: {
						fimg = 467;
						break;
					}
					case 17: {
						fimg = 699;
						break;
					}
					case 18: {
						fimg = 742;
						break;
					}
					case 19: {
						fimg = 780;
						break;
					}
					case 20: {
						fimg = 496;
						break;
					}
					case 21: {
						fimg = 516;
						break;
					}
					case 22: {
						fimg = 545;
						break;
					}
					case 23: {
						fimg = 804;
						break;
					}
					case 24: {
						fimg = 804;
						break;
					}
					case 25: {
						fimg = 225;
						break;
					}
					case 26: {
						fimg = 233;
						break;
					}
					default: {
						fimg = 155;
						break;
					}
				}
				break;
			}
			case 4: {
				switch (rnd % 3) {
					case 1: {
						fimg = 225;
						break;
					}
					case 2: {
						fimg = 233;
						break;
					}
					default: {
						fimg = 467;
						break;
					}
				}
				break;
			}
			case 5: {
				switch (rnd % 7) {
					case 1: {
						fimg = 377;
						break;
					}
					case 2: {
						fimg = 840;
						break;
					}
					case 3: {
						fimg = 447;
						break;
					}
					case 4: {
						fimg = 847;
						break;
					}
					case 5: {
						fimg = 863;
						break;
					}
					case 6: {
						fimg = 889;
						break;
					}
					default: {
						fimg = 813;
						break;
					}
				}
				break;
			}
			case 6: {
				switch (rnd % 6) {
					case 0: {
						fimg = 813;
						break;
					}
					case 1: {
						fimg = 840;
						break;
					}
					case 2: {
						fimg = 889;
						break;
					}
				}
				break;
			}
			case 7: {
				switch (rnd % 8) {
					case 0: {
						fimg = 813;
						break;
					}
					case 1: {
						fimg = 840;
						break;
					}
					case 2: {
						fimg = 903;
						break;
					}
					case 3: {
						fimg = 889;
						break;
					}
				}
				break;
			}
			case 8: {
				switch (rnd % 10) {
					case 1: {
						fimg = 914;
						break;
					}
					case 2: {
						fimg = 813;
						break;
					}
					case 3: {
						fimg = 202;
						break;
					}
					case 4: {
						fimg = 377;
						break;
					}
					case 5: {
						fimg = 840;
						break;
					}
					case 6: {
						fimg = 447;
						break;
					}
					case 7: {
						fimg = 496;
						break;
					}
					case 8: {
						fimg = 932;
						break;
					}
					case 9: {
						fimg = 942;
						break;
					}
					default: {
						fimg = 496;
						break;
					}
				}
				break;
			}
			case 9: {
				switch (rnd % 13) {
					case 1: {
						fimg = 289;
						break;
					}
					case 2: {
						fimg = 322;
						break;
					}
					case 3: {
						fimg = 176;
						break;
					}
					case 4: {
						fimg = 956;
						break;
					}
					case 5: {
						fimg = 339;
						break;
					}
					case 6: {
						fimg = 496;
						break;
					}
					case 7: {
						fimg = 903;
						break;
					}
					case 8: {
						fimg = 508;
						break;
					}
					case 9: {
						fimg = 176;
						break;
					}
					case 10: {
						fimg = 545;
						break;
					}
					case 11: {
						fimg = 225;
						break;
					}
					case 12: {
						fimg = 233;
						break;
					}
					default: {
						fimg = 274;
						break;
					}
				}
				break;
			}
			case 15: {
				switch (rnd % 7) {
					case 1: {
						fimg = 972;
						break;
					}
					case 2: {
						fimg = 1010;
						break;
					}
					case 3: {
						fimg = 1039;
						break;
					}
					case 4: {
						fimg = 1087;
						break;
					}
					case 5: {
						fimg = 1114;
						break;
					}
					case 6: {
						fimg = 1136;
						break;
					}
					default: {
						fimg = 447;
						break;
					}
				}
				break;
			}
			case 17: {
				switch (rnd % 4) {
					case 1: {
						fimg = 1171;
						break;
					}
					case 2: {
						fimg = 1210;
						break;
					}
					case 3: {
						fimg = 1241;
						break;
					}
					default: {
						fimg = 447;
						break;
					}
				}
				break;
			}
			case 18: {
				switch (rnd % 11) {
					case 1: {
						fimg = 447;
						break;
					}
					case 2: {
						fimg = 972;
						break;
					}
					case 3: {
						fimg = 1136;
						break;
					}
					case 4: {
						fimg = 1010;
						break;
					}
					case 5: {
						fimg = 1039;
						break;
					}
					case 6: {
						fimg = 1273;
						break;
					}
					case 7: {
						fimg = 1315;
						break;
					}
					case 8: {
						fimg = 1087;
						break;
					}
					case 9: {
						fimg = 1353;
						break;
					}
					case 10: {
						fimg = 1368;
						break;
					}
					default: {
						fimg = 639;
						break;
					}
				}
				break;
			}
			case 19: {
				// This tests bit 1 of the original draw, since bit 0 was already shifted out.
				if ((rnd & 0x1) == 0) {
					fimg = 1414;
				} else {
					fimg = 176;
				}
				break;
			}
			case 20: {
				switch (rnd % 3) {
					case 1: {
						fimg = 1471;
						break;
					}
					case 2: {
						fimg = 903;
						break;
					}
					default: {
						fimg = 1442;
						break;
					}
				}
				break;
			}
		}
		// fimg stays -1 for zones not listed here and for remainders 3 to 5 of zone 6 and 4 to 7
		// of zone 7. In those cases activeData and layoutStyle keep their earlier values.
		if (fimg != -1) {
			activeData = getStringBytes(4, fimg);
			layoutStyle = ((xk > 88) ? 1 : 2);
		}
	}

	/**
	 * Splits a loadTables result into groups chosen by byteTableD. outer[0..8] are per-group
	 * tables in loadTables layout, outer[9] holds each entry's index in its input row, and
	 * outer[10] keeps the input counts. For example, row 2 = [a, b, c] with groups [3, 5, 3] gives
	 * group 3 row 2 = [E(a), E(c)] with positions [0, 2].
	 */
	public static Object[] splitTables(Object[] input) {
		Object[] outer = new Object[11];
		Object[] inner = new Object[9];
		outer[10] = input[0];
		outer[9] = inner;
		byte[] counts = (byte[]) input[0];
		int i;
		byte rec;
		// Count the entries of each row per record group
		for (i = 0; i < 13; i++) {
			short[] vals = (short[]) input[1 + i];
			int n = counts[i];
			int j = 0;
			while (j < n) {
				if (vals[j] == -1) {
					rec = 6;
				} else {
					// byteTableD must yield 0 to 8, and entries of -1 go to group 6.
					rec = byteTableD[vals[j]];
				}
				Object[] rs = (Object[]) outer[rec];
				if (rs == null) {
					rs = loadTables(-1);
					outer[rec] = rs;
					inner[rec] = new Object[13];
				}
				((byte[]) rs[0])[i]++;
				j++;
			}
		}
		// Allocate the rows, marking free slots with -2
		for (i = 0; i < 9; i++) {
			Object[] rs = (Object[]) outer[i];
			if (rs != null) {
				byte[] counts2 = (byte[]) rs[0];
				Object[] inner2 = (Object[]) inner[i];
				for (int j = 0; j < 13; j++) {
					short[] a = new short[counts2[j]];
					inner2[j] = new short[counts2[j]];
					rs[1 + j] = a;
					for (int k = 0; k < counts2[j]; k++) {
						// -2 marks a free slot, and the fill pass takes the first one.
						a[k] = -2;
					}
				}
			}
		}
		// Fill each entry into the first free slot of its group, remembering its original position
		for (i = 0; i < 13; i++) {
			short[] vals = (short[]) input[1 + i];
			int n = counts[i];
			int index = 0;
			for (int j = 0; j < n; j++) {
				byte rec1;
				if (vals[j] == -1) {
					rec1 = 6;
					index = -1;
				} else {
					rec1 = byteTableD[vals[j]];
					index = (byteTableE[vals[j]] & 0xFF);
				}
				Object[] rs = (Object[]) outer[rec1];
				Object[] target = (Object[]) inner[rec1];
				short[] pos = (short[]) rs[1 + i];
				short[] pos2 = (short[]) target[i];
				// This loop has no bound because the counting pass reserved exactly one slot per
				// entry. Filling from slot 0 keeps each group row in input order.
				for (int k = 0; ; k++) {
					if (pos[k] == -2) {
						pos[k] = (byte) index;
						pos2[k] = (byte) j;
						break;
					}
				}
			}
		}
		return outer;
	}

	/**
	 * Rebuilds the input rows from the split groups kept in bulletObjects, placing each entry back
	 * at its recorded position.
	 */
	public static Object[] mergeTables() {
		Object[] prec = new Object[14];
		byte[] pcounts = (byte[]) bulletObjects[10];
		prec[0] = pcounts;
		for (int i = 0; i < 13; i++) {
			prec[1 + i] = new Object[pcounts[i]];
		}
		Object[] myrs = (Object[]) bulletObjects[9];
		for (int i = 0; i < 9; i++) {
			Object[] rs = (Object[]) myrs[i];
			if (rs != null) {
				Object[] rs2 = (Object[]) bulletObjects[i];
				byte[] counts = (byte[]) rs2[0];
				for (int j = 0; j < 13; j++) {
					// Rows 0, 6 and 9 are not copied back, so their entries in prec stay null.
					if (j != 0 & j != 6 && j != 9) {
						// Inner position rows have no count slot in front, hence rs[j] rather than
						// rs[1 + j].
						short[] pos2 = (short[]) rs[j];
						Object[] rs3 = (Object[]) rs2[1 + j];
						Object[] target = (Object[]) prec[1 + j];
						for (int k = 0; k < counts[j]; k++) {
							target[pos2[k]] = rs3[k];
						}
					}
				}
			}
		}
		// bulletObjects is consumed here, so a second call fails on the null at the first read.
		bulletObjects = null;
		return prec;
	}
}
