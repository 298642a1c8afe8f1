/*
 * Saves and loads game state in one MIDP record store, and unpacks nested int arrays from a packed
 * byte table. syncRecord gives each record id a fixed byte layout and copies static fields of this
 * class, BoardState, ScoreTable and OrderState into or out of a buffer. Shorts and ints are stored
 * low byte first by the write/read helpers at the end. readArray rebuilds arrays up to four levels
 * deep from 8-byte entries, then narrows them through convertArray. convertArray and the other
 * array helpers share the element codes 0, 1 and 2 for byte, short and int, which they read from
 * runtime class names.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * All game fields are static, so every load overwrites state that every caller of this class sees.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static int[] columnWidths = {50, 30, 30, 63, 50};
	
	static byte[] buffer;
	private static String[] labelTable3 = null;
	static String[] displayNames = null;
	static byte[] dataBlockD;
	static int poolSize;
	static int[] counters;
	static int[] flags;
	/**
	 * Chooses which slot of dataBlockD receives inputCase when the profile record loads.
	 */
	public static int pageIndex;
	
	private static byte mode;
	private static boolean exitRequested;
	private static byte[] backgroundBytes;
	private static boolean hasExtraSlot;
	private static int animCycle;
	private static int animIndex;
	private static int animValue;
	private static String playerName;
	
	static byte difficulty;
	private static byte langOffset;
	static byte inputCase;
	private static byte energy;
	
	private static int bonusCounter;
	private static int stakeTotal;
	/**
	 * Stored as a full 4-byte int at bytes 18 to 21 of the profile record.
	 */
	private static int bankroll;
	
	private static int[] currentStats;
	private static int[] bestScores;
	private static byte[] keys;
	private static byte[] extra;
	
	private static byte[][] bracketRows;
	private static int focusIndex;
	private static int selectedSlot;
	private static int[] itemIds;
	private static byte[] mapCells;
	private static byte[][] pairs;
	private static int bestDepth;
	private static int currentStep;
	private static int endLevel;
	private static int perPage;
	private static int currentCardId;
	private static int[] itemValues;

	
	/**
	 * Copies one record to or from memory depending on save; id is both the record id in the store
	 * and the layout selector. Ids sharing a case share one layout, so the same fields go to
	 * whichever record is named. Returns false if any step throws, including a missing record or a
	 * buffer too small, and true otherwise, even for ids with no case.
	 */
	static boolean syncRecord(boolean save, int id) {
		new StringBuffer().append("RMS : ").append(save ? "SAVE" : "LOAD").append(" <").append(id).append(">").toString();
		boolean ok = true;
		Object placeholder = null;
		try {
			// Passing true creates the store on first use, but setRecord still needs the record to
			// exist already, or it throws and the method returns false.
			RecordStore store = RecordStore.openRecordStore("rms_rg08", true);
			switch (id) {
				case 1: { // mode
					byte[] data = new byte[1];
					if (save) {
						// Saving writes a fixed marker byte rather than the current mode; only
						// loading touches mode.
						data[0] = 106;
						store.setRecord(id, data, 0, 1);
					} else {
						store.getRecord(id, data, 0);
						mode = data[0];
					}
					break;
				}
				case 2: { // { poolSize, flags[0..4] } -- 2 bytes + 5 bytes
					byte[] data = new byte[7];
					if (save) {
						// poolSize keeps only its low 16 bits and reloads sign-extended, so it
						// must stay within -32768..32767 to round-trip.
						writeShort(data, 0, (short)(poolSize));
						for (int i = 0; i < 5; i++) {
							data[i + 2] = (byte)(flags[i]);
						}
						store.setRecord(id, data, 0, 7);
					} else {
						store.getRecord(id, data, 0);
						poolSize = readShort(data, 0);
						for (int i = 0; i < 5; i++) {
							if (i != 0) {
								flags[i] = data[i + 2];
							}
						}
					}
					break;
				}
				case 3: { // player profile
					// Layout: 0 langOffset, 1 inputCase, 2-7 name, 8-13 backgroundBytes, 14
					// difficulty, 15-17 anim fields, 18-21 bankroll, 28-39 six stat shorts, 40
					// energy, 41-46 keys, 47-51 layoutOffsets, 52 flag, 53-81 extra.
					byte[] data = new byte[82];
					if (save) {
						data[0] = langOffset;
						data[1] = inputCase;
						data[14] = difficulty;
						data[15] = (byte)(animIndex);
						data[16] = (byte)(animValue);
						data[17] = (byte)(animCycle);
						data[40] = energy;
						writeInt(data, 18, bankroll);
						System.arraycopy(backgroundBytes, 0, data, 8, 6);
						System.arraycopy(keys, 0, data, 41, 6);
						System.arraycopy(ScoreTable.layoutOffsets, 0, data, 47, 5);
						for (int i = 0; i < 6; i++) {
							writeShort(data, 28 + i * 2, (short)(currentStats[i]));
						}
						// Each char keeps only its low byte, and the name gets six bytes.
						for (int i = 0; i < playerName.length(); i++) {
							data[i + 2] = (byte)(playerName.charAt(i));
						}
						// Only "at least 2" survives: loading turns 1 into 0 and any value of 2 or
						// more into 2.
						data[52] = counters[0] >= 2 ? (byte)1 : (byte)0;
						System.arraycopy(extra, 0, data, 53, 29);
						store.setRecord(id, data, 0, 82);
					} else {
						store.getRecord(id, data, 0);
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < 6; i++) {
							sb.append((char)(data[i + 2]));
						}
						// Unused name bytes stay zero, and trim drops them: "ANN" is saved as A,
						// N, N, 0, 0, 0 and loads back as "ANN".
						playerName = sb.toString().trim();
						langOffset = data[0];
						inputCase = data[1];
						dataBlockD[pageIndex] = inputCase;
						difficulty = data[14];
						animIndex = data[15];
						animValue = data[16];
						animCycle = data[17];
						energy = data[40];
						bankroll = readInt(data, 18);
						for (int i = 0; i < 6; i++) {
							currentStats[i] = readShort(data, 28 + i * 2);
							// Loading resets bestScores to the saved stats, so the two arrays
							// match right after a load.
							bestScores[i] = currentStats[i];
						}
						System.arraycopy(data, 8, backgroundBytes, 0, 6);
						System.arraycopy(data, 41, keys, 0, 6);
						System.arraycopy(data, 47, ScoreTable.layoutOffsets, 0, 5);
						counters[0] = data[52] == 0 ? 0 : 2;
						System.arraycopy(data, 53, extra, 0, 29);
						// The loaded name goes to slot 21 when counters[0] is 2, else slot 11.
						labelTable3[(counters[0] >= 2 ? 20 : 10) + 1] = playerName;
					}
					break;
				}
				case 4:
				case 6: { // counters, items, map cells and brackets
					// Layout: 0 bonusCounter, 1-5 counters, 6-8 card, focus and slot, 9-16
					// itemIds, 17-40 mapCells, 41-56 eight pairs, 57-70 bracket rows of 8, 4 and
					// 2, 71-74 depth, step, level and perPage, 75-76 stakeTotal, 77 counters[0]
					// again.
					byte[] data = new byte[78];
					if (save) {
						// Every single-byte field is narrowed to a byte and reloads sign-extended,
						// so values must stay within -128..127.
						data[0] = (byte)(bonusCounter);
						data[6] = (byte)(currentCardId);
						data[7] = (byte)(focusIndex);
						data[8] = (byte)(selectedSlot);
						data[71] = (byte)(bestDepth);
						data[72] = (byte)(currentStep);
						data[73] = (byte)(endLevel);
						data[74] = (byte)(perPage);
						writeShort(data, 75, (short)(stakeTotal));
						System.arraycopy(mapCells, 0, data, 17, 24);
						System.arraycopy(bracketRows[0], 0, data, 57, 8);
						System.arraycopy(bracketRows[1], 0, data, 65, 4);
						System.arraycopy(bracketRows[2], 0, data, 69, 2);
						for (int i = 0; i < 8; i++) {
							if (i < 5) {
								data[i + 1] = (byte)(counters[i]);
							}
							data[i + 9] = (byte)(itemIds[i]);
							data[41 + i * 2] = pairs[i][0];
							data[41 + i * 2 + 1] = pairs[i][1];
						}
						data[77] = (byte)(counters[0]);
						store.setRecord(id, data, 0, 78);
					} else {
						store.getRecord(id, data, 0);
						bonusCounter = data[0];
						currentCardId = data[6];
						focusIndex = data[7];
						selectedSlot = data[8];
						bestDepth = data[71];
						currentStep = data[72];
						endLevel = data[73];
						perPage = data[74];
						stakeTotal = readShort(data, 75);
						System.arraycopy(data, 17, mapCells, 0, 24);
						System.arraycopy(data, 57, bracketRows[0], 0, 8);
						System.arraycopy(data, 65, bracketRows[1], 0, 4);
						System.arraycopy(data, 69, bracketRows[2], 0, 2);
						for (int i = 0; i < 8; i++) {
							if (i < 5) {
								counters[i] = data[i + 1];
							}
							itemIds[i] = data[i + 9];
							pairs[i][0] = data[41 + i * 2];
							pairs[i][1] = data[41 + i * 2 + 1];
						}
						// Byte 77 overwrites the counters[0] just read from byte 1; both hold the
						// same saved value.
						counters[0] = data[77];
					}
					break;
				}
				case 5:
				case 7: { // BoardState snapshot
					// Layout: 0 enabled flag, 1-16 score, lives, level and timer as ints, 17-96
					// twenty cellValues ints, 97-98 slotFlags, 99-104 three 2-byte rows, 105-182
					// cells.
					byte[] data = new byte[183];
					if (save) {
						data[0] = (byte)(BoardState.enabled ? 1 : 0);
						writeInt(data, 1, BoardState.score);
						writeInt(data, 5, BoardState.lives);
						writeInt(data, 9, BoardState.level);
						writeInt(data, 13, BoardState.timer);
						System.arraycopy(BoardState.slotFlags, 0, data, 97, 2);
						System.arraycopy(BoardState.cells, 0, data, 105, 78);
						for (int i = 0; i < 3; i++) {
							System.arraycopy(BoardState.rows[i], 0, data, 99 + i * 2, 2);
						}
						for (int i = 0; i < 20; i++) {
							// Entries 0-9 hold column 0 of rows 0-9, and entries 10-19 hold column
							// 1; for example, i = 13 stores cellValues[3][1] at offset 17 + 52 =
							// 69.
							int row = i < 10 ? i : i - 10;
							writeInt(data, 17 + i * 4, BoardState.cellValues[row][i < 10 ? 0 : 1]);
						}
						store.setRecord(id, data, 0, 183);
					} else {
						store.getRecord(id, data, 0);
						BoardState.enabled = data[0] == (byte)1;
						BoardState.score = readInt(data, 1);
						BoardState.lives = readInt(data, 5);
						BoardState.level = readInt(data, 9);
						BoardState.timer = readInt(data, 13);
						System.arraycopy(data, 97, BoardState.slotFlags, 0, 2);
						System.arraycopy(data, 105, BoardState.cells, 0, 78);
						// Saving writes all three rows, but loading restores only rows 0 through
						// level; rows above it keep their current contents.
						for (int i = 0; i <= BoardState.level; i++) {
							System.arraycopy(data, 99 + i * 2, BoardState.rows[i], 0, 2);
						}
						for (int i = 0; i < 20; i++) {
							int row = i < 10 ? i : i - 10;
							BoardState.cellValues[row][i < 10 ? 0 : 1] = readInt(data, 17 + i * 4);
						}
					}
					// Runs after both save and load, so activeTable always matches enabled when
					// this case ends.
					if (BoardState.enabled) {
						BoardState.activeTable = BoardState.primaryTable;
					} else {
						BoardState.activeTable = BoardState.secondaryTable;
					}
					break;
				}
				case 8:
				case 9:
				case 10:
				case 11:
				case 12: { // ScoreTable slot
					// Ids 8 to 12 all write the same in-memory fields, so the caller must set
					// ScoreTable.currentIndex and scores before syncing a given slot.
					byte[] data = new byte[11];
					if (save) {
						data[10] = ScoreTable.layoutOffsets[ScoreTable.currentIndex];
						for (int i = 0; i < 5; i++) {
							// Scores are stored in tenths to fit a short: 12345 saves as 1234 and
							// reloads as 12340, so the last digit is lost and scores must be below
							// 327680.
							writeShort(data, 0 + i * 2, (short)(ScoreTable.scores[i] / 10));
						}
						store.setRecord(id, data, 0, 11);
					} else {
						store.getRecord(id, data, 0);
						ScoreTable.layoutOffsets[ScoreTable.currentIndex] = data[10];
						for (int i = 0; i < 5; i++) {
							ScoreTable.scores[i] = readShort(data, 0 + i * 2) * 10;
						}
					}
					break;
				}
				case 13: { // itemValues
					byte[] data = new byte[5];
					if (save) {
						for (int i = 0; i < 5; i++) {
							data[i] = (byte)(itemValues[i]);
						}
						store.setRecord(id, data, 0, 5);
					} else {
						store.getRecord(id, data, 0);
						for (int i = 0; i < 5; i++) {
							itemValues[i] = data[i];
						}
					}
					break;
				}
				case 14: { // OrderState data
					int headerLen = OrderState.headerSize();
					// The record length depends on OrderState.headerSize(), so loading works only
					// while that size matches the size at save time.
					byte[] data = new byte[headerLen + 4 + 32];
					if (save) {
						System.arraycopy(OrderState.headerBytes, 0, data, 0, headerLen);
						writeShort(data, headerLen, (short)(OrderState.countA));
						writeShort(data, headerLen + 2, (short)(OrderState.countB));
						for (int i = 0; i < 16; i++) {
							// Each of the 16 values takes 2 bytes after the header and the two
							// counts; value i starts at headerLen + 4 + 2i.
							writeShort(data, headerLen + (i << 1) + 4, (short)(OrderState.values[i]));
						}
						store.setRecord(id, data, 0, data.length);
					} else {
						store.getRecord(id, data, 0);
						System.arraycopy(data, 0, OrderState.headerBytes, 0, headerLen);
						OrderState.countA = readShort(data, headerLen);
						OrderState.countB = readShort(data, headerLen + 2);
						for (int i = 0; i < 16; i++) {
							OrderState.values[i] = readShort(data, headerLen + (i << 1) + 4);
						}
					}
					break;
				}
				case 15: { // hasExtraSlot / exitRequested flags
					byte[] data = new byte[2];
					if (save) {
						data[0] = (byte)(hasExtraSlot ? 1 : 0);
						// This byte is inverted: 0 means exitRequested is true, and the load below
						// reverses it the same way.
						data[1] = (byte)(exitRequested ? 0 : 1);
						store.setRecord(id, data, 0, 2);
					} else {
						store.getRecord(id, data, 0);
						exitRequested = data[1] == 0;
						hasExtraSlot = data[0] == (byte)1;
					}
					break;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	// Counts consecutive 8-byte entries that share the head byte and the key bits above the given level.
	private static int countRepeats(int pos, int level, byte[] data) {
		int word;
		int key = (word = readInt(data, pos + 1) >>> (level << 3)) << (level << 3);
		int extra;
		byte head;
		int n;
		int word2;
		int shifted;
		int check;
		for (n = 0, extra = 0, head = data[pos];
			 pos < data.length && head == data[pos + (n << 3)]
			 && (check = (shifted = (word2 = readInt(data, pos + 1 + (n << 3))) >>> (level << 3)) << (level << 3)) == key;
			 n++) {
		}
		return n;
	}

	/**
	 * data[kind] selects how leaf values are read from table (0 byte, 1 short, 2 int). Nested
	 * levels are always built as int arrays with target 2, and only the outermost result is
	 * narrowed to targetType.
	 */
	private static Object readArray(int depth, int offset, int kind, int targetType, byte[] data, byte[] table) {
		int count;
		if (depth == 1) {
			// At depth 1 the entry's own count byte, at offset + 5, gives the length.
			count = data[offset + 1 + 4];
		} else {
			byte[] src = data;
			int shift = depth - 1;
			int pos = offset;
			int last;
			int first;
			last = 0;
			int key = (first = readInt(src, pos + 1) >>> (shift << 3)) << (shift << 3);
			int i;
			byte head;
			int rep;
			int word;
			int shifted;
			int masked;
			for (i = 0, head = src[pos],
					 rep = 0;
				 pos < src.length && head == src[pos + (rep << 3)]
				 && (masked = (shifted = (word = readInt(src, pos + 1 + (rep << 3))) >>> (shift << 3)) << (shift << 3)) == key;
				 rep++) {
				// For deeper arrays the length is one more than the index byte, depth - 2, in the
				// last entry of the matching run; at depth 2, a last word with low byte 4 gives 5
				// rows.
				last = (word >>> ((shift - 1) << 3)) & 0xFF;
			}
			count = last + 1;
		}
		int n = count;
		Object result = null;
		switch (depth) {
			case 1: {
				int[] values = new int[n];
				short start = readShort(data, offset + 1 + 4 + 1);
				for (int j = 0; j < n; j++) {
					switch (data[kind]) {
						case 0:
							values[j] = table[start + j];
							break;
						case 1:
							values[j] = readShort(table, start + (j << 1));
							break;
						case 2:
							values[j] = readInt(table, start + (j << 2));
							break;
					}
				}
				result = values;
				break;
			}
			case 2: {
				int[][] rows = new int[n][];
				for (int j = 0; j < n; j++) {
					// Rows are taken as consecutive entries, so row j is the entry j * 8 bytes
					// past offset.
					rows[j] = (int[])readArray(1, offset + j * 8, kind, 2, data, table);
				}
				result = rows;
				break;
			}
			case 3: {
				int[][][] cubes = new int[n][][];
				int off = 0;
				for (int k2 = 0; k2 < n; k2++) {
					cubes[k2] = (int[][])readArray(2, offset + off * 8, kind, 2, data, table);
					// The next sub-block starts after all entries that share this block's key
					// above byte 0, which countRepeats counts.
					off += countRepeats(offset + off * 8, 1, data);
				}
				result = cubes;
				break;
			}
			case 4: {
				int[][][][] blocks = new int[n][][][];
				int off = 0;
				for (int k2 = 0; k2 < n; k2++) {
					blocks[k2] = (int[][][])readArray(3, offset + off * 8, kind, 2, data, table);
					off += countRepeats(offset + off * 8, 2, data);
				}
				result = blocks;
				break;
			}
		}
		return convertArray(result, targetType);
	}

	/**
	 * Leaves are joined depth-first in index order. An outer array with no elements, or a value
	 * that is not an array, gives null rather than an empty array.
	 */
	private static int[] flatten(Object array) {
		int[] flat = null;
		switch (arrayDepth(array)) {
			case 1:
				flat = (int[])array;
				break;
			case 2: {
				int[][] rows = (int[][])array;
				for (int i = 0; i < rows.length; i++) {
					flat = concat(flat, flatten(rows[i]));
				}
				break;
			}
			case 3: {
				int[][][] cubes = (int[][][])array;
				for (int i = 0; i < cubes.length; i++) {
					flat = concat(flat, flatten(cubes[i]));
				}
				break;
			}
			case 4: {
				int[][][][] blocks = (int[][][][])array;
				for (int i = 0; i < blocks.length; i++) {
					flat = concat(flat, flatten(blocks[i]));
				}
				break;
			}
		}
		return flat;
	}

	/**
	 * Target 0 narrows every int to byte and target 1 to short, by a plain cast, so high bits are
	 * dropped. Target 2 returns the same object, and any other target returns null.
	 */
	private static Object convertArray(Object value, int target) {
		int depth = arrayDepth(value);
		Object out = null;
		switch (target) {
			case 0:
				switch (depth) {
					case 1: {
						int[] ints;
						byte[] bytes = new byte[(ints = (int[])value).length];
						copyArray(ints, 0, bytes, 0, ints.length);
						out = bytes;
						break;
					}
					case 2: {
						int[][] rows;
						byte[][] bytes = new byte[(rows = (int[][])value).length][];
						for (int idx = 0; idx < rows.length; idx++) {
							bytes[idx] = (byte[])convertArray(rows[idx], target);
						}
						out = bytes;
						break;
					}
					case 3: {
						int[][][] cubes;
						byte[][][] bytes = new byte[(cubes = (int[][][])value).length][][];
						for (int idx = 0; idx < cubes.length; idx++) {
							bytes[idx] = (byte[][])convertArray(cubes[idx], target);
						}
						out = bytes;
						break;
					}
					case 4: {
						int[][][][] blocks;
						byte[][][][] bytes = new byte[(blocks = (int[][][][])value).length][][][];
						for (int idx = 0; idx < blocks.length; idx++) {
							bytes[idx] = (byte[][][])convertArray(blocks[idx], target);
						}
						out = bytes;
						break;
					}
				}
				break;
			case 1:
				switch (depth) {
					case 1: {
						int[] ints;
						short[] shorts = new short[(ints = (int[])value).length];
						copyArray(ints, 0, shorts, 0, ints.length);
						out = shorts;
						break;
					}
					case 2: {
						int[][] rows;
						short[][] shorts = new short[(rows = (int[][])value).length][];
						for (int idx = 0; idx < rows.length; idx++) {
							shorts[idx] = (short[])convertArray(rows[idx], target);
						}
						out = shorts;
						break;
					}
					case 3: {
						int[][][] cubes;
						short[][][] shorts = new short[(cubes = (int[][][])value).length][][];
						for (int idx = 0; idx < cubes.length; idx++) {
							shorts[idx] = (short[][])convertArray(cubes[idx], target);
						}
						out = shorts;
						break;
					}
					case 4: {
						int[][][][] blocks;
						short[][][][] shorts = new short[(blocks = (int[][][][])value).length][][][];
						for (int idx = 0; idx < blocks.length; idx++) {
							shorts[idx] = (short[][][])convertArray(blocks[idx], target);
						}
						out = shorts;
						break;
					}
				}
				break;
			case 2:
				out = value;
				break;
		}
		return out;
	}

	private static int arrayDepth(Object o) {
		Class cls;
		// Counts '[' in the class name, so "[[I" gives 2, any non-array object gives 0 and null
		// gives 0.
		String name = (cls = o == null ? null : o.getClass()) == null ? "" : cls.getName();
		int depth = 0;
		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) == '[') {
				depth++;
			}
		}
		return depth;
	}

	private static int arrayElementKind(Object o) {
		Class cls;
		String name = (cls = o == null ? null : o.getClass()) == null ? "" : cls.getName();
		if (!cls.isArray()) {
			return -1;
		}
		char last;
		// Only the last character is checked, so any int array of any depth gives 2; object arrays
		// end with ';' and give 3.
		switch (last = name.charAt(name.length() - 1)) {
			case 'B':
				return 0;
			case 'I':
				return 2;
			case 'S':
				return 1;
			default:
				return 3;
		}
	}
	
	/**
	 * A null input counts as empty, and a new array is always returned, of length 0 when both are
	 * null.
	 */
	private static int[] concat(int[] first, int[] second) {
		int len1 = 0;
		int len2 = 0;
		if (first != null) {
			len1 = first.length;
		}
		if (second != null) {
			len2 = second.length;
		}
		int[] result = new int[len1 + len2];
		if (first != null) {
			copyArray(first, 0, result, 0, len1);
		}
		if (second != null) {
			copyArray(second, 0, result, len1, len2);
		}
		return result;
	}

	private static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
		// A null source, a zero length or copying an array onto itself does nothing.
		if (src == dst || src == null || length == 0) {
			return;
		}
		int srcDepth = arrayDepth(src);
		int dstDepth = arrayDepth(dst);
		int srcKind = arrayElementKind(src);
		int dstKind = arrayElementKind(dst);
		if (srcDepth == dstDepth) {
			if (dstKind == srcKind) {
				// Arrays of matching depth and element type go through System.arraycopy; an int[]
				// into a byte[] or short[] is copied by casting each element instead.
				System.arraycopy(src, 0, dst, dstPos, length);
			} else if (srcKind == 2 && srcDepth == 1) {
				int[] ints = (int[])src;
				switch (dstKind) {
					case 0: {
						byte[] bytes = (byte[])dst;
						for (int i = 0; i < bytes.length; i++) {
							bytes[i] = (byte)(ints[i]);
						}
						break;
					}
					case 1: {
						short[] shorts = (short[])dst;
						for (int i = 0; i < shorts.length; i++) {
							shorts[i] = (short)(ints[i]);
						}
						break;
					}
				}
			} else {
				throw new ArrayStoreException();
			}
		}
	}

	/**
	 * Low byte first: 0x1234 stores 0x34, then 0x12. Returns the index just past the written
	 * bytes, so calls can be chained.
	 */
	private static int writeShort(byte[] data, int pos, short value) {
		data[pos++] = (byte)(value);
		data[pos++] = (byte)(value >>> 8);
		return pos;
	}

	private static int writeInt(byte[] data, int pos, int value) {
		data[pos++] = (byte)(value);
		data[pos++] = (byte)(value >>> 8);
		data[pos++] = (byte)(value >>> 16);
		data[pos++] = (byte)(value >>> 24);
		return pos;
	}

	static short readShort(byte[] data, int pos) {
		// The cast to short sign-extends: the bytes 0xFF, 0xFF read back as -1, not 65535.
		return (short)((data[pos++] & 0xFF) | ((data[pos] & 0xFF) << 8));
	}

	private static int readInt(byte[] data, int pos) {
		// Same little-endian order as writeInt, so any int written there reads back unchanged.
		return (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8) | ((data[pos++] & 0xFF) << 16) | ((data[pos] & 0xFF) << 24);
	}

	/**
	 * Asks for a garbage collection, then sleeps 1 ms so the collector can run; an interrupt is
	 * ignored.
	 */
	static void collectGarbage() {
		try {
			System.gc();
			Thread.sleep(1L);
		} catch (Exception exception) {
			return;
		}
	}
}
