import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static int frame = 0;

	public static short[][][] layerA;

	public static byte[] packedTiles;

	public static int[][] tileAttrs;

	public static Sprite background;

	public static short[][] collisionMap;

	public static int blockCount;

	public static Effect[] achievements;

	public static int[] pageTable;

	public static String version = "x.x.x";

	public static boolean[] flags;

	public static int mode;

	public static boolean running = false;

	public static boolean paused = false;

	public static Enemy[] enemies2;

	public static int enemyCount4;

	public static long lastTick = 0L;

	public static Effect2[] actors;

	public static int effectCount;

	public static short[][] blockMap;

	public static int actorIndex;

	public static Effect2[] activeWaves;

	// Tile codes pack the group into the high nibble and the index into the low nibble.
	public static void drawPiece(Graphics g, int low, int high, int x, int y, int cols,
			int rows, int tileX, int tileY) {
		// Group in the high nibble, index in the low, so high 7 and low 3 give 0x73; XOR matches
		// OR only while low is below 16.
		byte code = (byte) (((byte) high << 4) ^ (byte) low);
		// A negative coordinate asks for a search; the last matching map cell in scan order wins.
		if (tileX < 0 || tileY < 0) {
			for (int m = 0; m < collisionMap.length; m++) {
				for (int n = 0; n < collisionMap[0].length; n++) {
					// Map values are 1-based indexes into packedTiles; 0 marks an empty cell.
					if ((collisionMap[m][n] & 255) > 0
							&& (packedTiles[(collisionMap[m][n] & 255) - 1] & 255) == (code & 255)) {
						tileX = m;
						tileY = n;
					}
				}

			}

		}
		if (tileX < 0) {
			return;
		}
		// Groups 7 to 10 with a low index under 5 always draw as two 10 px cells, the found cell
		// and its right neighbour, ignoring cols and rows.
		if (high >= 7 && high <= 10 && low < 5) {
			background.drawFrame(g, collisionMap[tileX][tileY] - 1, x, y, 0);
			background.drawFrame(g, collisionMap[tileX + 1][tileY] - 1, x + 10, y, 0);
			return;
		}
		// Nine-slice stretch from a 3x3 template at tileX, tileY: cols 4 gives template columns 0,
		// 1, 1, 2; cols 1 uses only column 0.
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				int dx;
				if (col == 0) {
					dx = 0;
				} else if (col == cols - 1) {
					dx = 2;
				} else {
					dx = 1;
				}
				int dy;
				if (row == 0) {
					dy = 0;
				} else if (row == rows - 1) {
					dy = 2;
				} else {
					dy = 1;
				}
				// Empty template cells are skipped, leaving holes in the piece.
				if (collisionMap[tileX + dx][tileY + dy] > 0) {
					background.drawFrame(g, collisionMap[tileX + dx][tileY + dy] - 1,
							x + col * 10, y + row * 10, 0);
				}
			}

		}
	}

	public static void highlightPiece(Graphics g, int low, int high, int x, int y,
			int cols, int rows, int alpha) {
		int tileX = -1;
		int tileY = -1;
		// Same lookup and layout as drawPiece, but fills plain 10 px squares instead of drawing
		// frames.
		byte code = (byte) (((byte) high << 4) ^ (byte) low);
		for (int m = 0; m < collisionMap.length; m++) {
			for (int n = 0; n < collisionMap[0].length; n++) {
				if ((collisionMap[m][n] & 255) > 0
						&& (packedTiles[(collisionMap[m][n] & 255) - 1] & 255) == (code & 255)) {
					tileX = m;
					tileY = n;
				}
			}

		}

		if (tileX < 0) {
			return;
		}
		g.setColor((alpha << 24) | 0xffffff);
		if (high >= 7 && high <= 10 && low < 5) {
			g.fillRect(x, y, 10, 10);
			g.fillRect(x + 10, y, 10, 10);
			return;
		}
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				int dx;
				if (col == 0) {
					dx = 0;
				} else if (col == cols - 1) {
					dx = 2;
				} else {
					dx = 1;
				}
				int dy;
				if (row == 0) {
					dy = 0;
				} else if (row == rows - 1) {
					dy = 2;
				} else {
					dy = 1;
				}
				if (collisionMap[tileX + dx][tileY + dy] > 0) {
					g.fillRect(x + col * 10, y + row * 10, 10, 10);
				}
			}

		}
	}

	private static void addCell(int x, int y, int width, int height, int code,
			short[][] blockMap, int flag) {
		if (blockMap == null) {
			return;
		}
		int slot = 0;
		if (achievements == null) {
			return;
		}
		// first free slot
		for (slot = 0; slot < achievements.length && achievements[slot] != null; slot++) {
			;
		}
		int type;
		if ((type = findTypeIndex(packedTiles[code - 1] & 15,
				(packedTiles[code - 1] & 255) >> 4)) >= 0) {
			achievements[slot] = new Effect(x, y, width, height, type);
			// Categories up to 10 add one block unless attrs[0] is 2; 11 to 40 add two when larger
			// than one cell; higher categories add none.
			if (achievements[slot].category <= 10) {
				if (achievements[slot].attrs[0] != 2) {
					blockCount++;
				}
			} else if (achievements[slot].category <= 40) {
				if (width > 1 || height > 1) {
					blockCount += 2;
				} else {
					blockCount++;
				}
			}
			achievements[slot].slot = slot;
			achievements[slot].value = flag;
			// A negative flag selects a variant instead of a value: -1 gives variant 0, -3 gives
			// variant 2.
			if (flag < 0) {
				achievements[slot].variant = -flag - 1;
				achievements[slot].value = 0;
			}
		}
		int tileCode = packedTiles[code - 1] & 0xff;
		for (int m = 0; m < collisionMap.length; m++) {
			for (int n = 0; n < collisionMap[0].length; n++) {
				if ((collisionMap[m][n] & 255) > 0
						&& (packedTiles[(collisionMap[m][n] & 255) - 1] & 255) == (tileCode & 255)) {
					achievements[slot].tileX = m;
					achievements[slot].tileY = n;
				}
			}

		}

		if (achievements[slot].type == 13) {
			// At most 10 enemies and 30 actors; past the cap the cell exists but spawns nothing.
			if (enemyCount4 < 10) {
				// Positions use 2560 units per tile plus fixed offsets; x 2 and width 1 give 1280
				// + 5120 + 1280 = 7680.
				enemies2[enemyCount4] = new Enemy(1280 + x * 2560 + (width * 2560 >> 1), 9984
						+ y * 2560 + (height * 2560 >> 1), 0, 0, (byte) 2);

				enemies2[enemyCount4].target = slot;

				enemies2[enemyCount4].state = 0;

				enemyCount4++;
			}
		} else if (achievements[slot].type == 12) {
			if (effectCount < 30) {
				actors[effectCount++] = new Effect2((byte) 11, 0, 0, new int[] {
						slot, x * 2560, y * 2560, width * 2560, height * 2560,
						achievements[slot].attrs[0] }, (short) 59);
			}
		} else {
			achievements[slot].attach(blockMap);
		}
		// Keeps actorIndex one past the highest slot ever filled.
		if (slot >= actorIndex) {
			actorIndex = slot + 1;
		}
	}

	/**
	 * Returns the first tileAttrs row whose columns 1 and 2 hold the low and high nibbles, or -1.
	 */
	public static int findTypeIndex(int low, int high) {
		for (int index = 0; index < tileAttrs.length; index++) {
			if (low == tileAttrs[index][1] && high == tileAttrs[index][2]) {
				return index;
			}
		}

		return -1;
	}

	private static int findTileCode(int low, int high) {
		for (int index = 0; index < packedTiles.length; index++) {
			if (packedTiles[index] == (byte) (((byte) high << 4) ^ (byte) low)) {
				// 1-based, matching the map convention where 0 is empty.
				return index + 1;
			}
		}

		return -1;
	}

	private static void loadLevel(int level) {
		if (layerA == null || level >= layerA.length || layerA[level] == null) {
			return;
		}
		for (int j = 0; j < effectCount; j++) {
			actors[j] = null;
		}

		effectCount = 0;
		// No increment: the loop ends only because removeEnemy lowers enemyCount4.
		for (int k = 0; k < enemyCount4;) {
			removeEnemy(k);
		}

		int lastX = 0;
		int lastY = 0;
		// Row-major scan, so each region is met first at its top-left cell.
		for (int y = 0; y < layerA[level][0].length; y++) {
			for (int x = 0; x < layerA[level].length; x++) {
				int code;
				int type;
				if ((code = (layerA[level][x][y] & 255) - 1) >= 0
						&& (type = findTypeIndex(packedTiles[code] & 15,
								(packedTiles[code] & 255) >> 4)) >= 0) {
					int endX;
					int endY;
					// without a fixed size, scan for the group 14 (right) and group 15 (bottom) edge markers
					if (tileAttrs[type][6] == 0 && tileAttrs[type][7] == 0) {
						for (endX = x; endX < layerA[level].length
								&& (layerA[level][endX][y] <= 0 || (packedTiles[layerA[level][endX][y] - 1] & 255) >> 4 != 14); endX++) {
							;
						}
						for (endY = y; endY < layerA[level][0].length
								&& (layerA[level][x][endY] <= 0 || (packedTiles[layerA[level][x][endY] - 1] & 255) >> 4 != 15); endY++) {
							;
						}
					} else if (tileAttrs[type][6] == 0) {
						endX = x;
						endY = y;
						for (; endX < layerA[level].length
								&& (layerA[level][endX][y] <= 0 || (packedTiles[layerA[level][endX][y] - 1] & 255) >> 4 != 14); endX++) {
							;
						}
					} else if (tileAttrs[type][7] == 0) {
						endX = x;
						endY = y;
						for (; endY < layerA[level][0].length
								&& (layerA[level][x][endY] <= 0 || (packedTiles[layerA[level][x][endY] - 1] & 255) >> 4 != 15); endY++) {
							;
						}
					} else {
						endX = (x + tileAttrs[type][6]) - 1;
						endY = (y + tileAttrs[type][7]) - 1;
					}
					// A low index of 15 removes the cell at x, y and any wave whose origin lies on
					// that tile.
					if ((packedTiles[code] & 15) == 15) {
						if (blockMap[x][y] >= 0) {
							removeCell(blockMap[x][y], 0);
						}
						for (int w = 0; w < activeWaves.length; w++) {
							if (activeWaves[w] != null
									&& activeWaves[w].coords[1] / 2560 == x
									&& activeWaves[w].coords[2] / 2560 == y) {
								removeActor(w);
							}
						}

					} else {
						// Older cells overlapping the new extent are removed before it is placed.
						clearRegion(x, y, endX + 1, endY + 1);
						addCell(x, y, (endX - x) + 1, (endY - y) + 1,
								layerA[level][x][y] & 0xff, blockMap, 0);
					}
				}
			}

		}

		// Four ints per entry: 1-based level, x, y and page value, stored in the first empty of
		// the cell's four page slots; dropped when all four are full.
		for (int p = 0; p < pageTable.length / 4; p++) {
			if (pageTable[p * 4] == level + 1
					&& blockMap[pageTable[p * 4 + 1]][pageTable[p * 4 + 2]] >= 0) {
				for (int s = 0; s < 4; s++) {
					if (achievements[blockMap[pageTable[p * 4 + 1]][pageTable[p * 4 + 2]]].pages[s] == 0) {
						achievements[blockMap[pageTable[p * 4 + 1]][pageTable[p * 4 + 2]]].pages[s] = (short) pageTable[p * 4 + 3];
						break;
					}
				}

			}
		}
		// Each level loads once; when every level is consumed layerA becomes null and later calls
		// return at once.
		layerA[level] = (short[][]) null;
		boolean flag = true;
		for (int n = 0; n < layerA.length; n++) {
			if (layerA[n] != null) {
				flag = false;
			}
		}
		if (flag) {
			layerA = (short[][][]) null;
		}

	}

	private static void clearRegion(int fromX, int fromY, int toX, int toY) {
		for (int x = fromX; x < toX; x++) {
			for (int y = fromY; y < toY; y++) {
				if (blockMap[x][y] >= 0) {
					removeCell(blockMap[x][y], 0);
				}
			}

		}
	}

	private static void removeActor(int index) {
		if (activeWaves[index] == null || activeWaves[index].cellIds == null) {
			return;
		}
		for (int j = 0; j < activeWaves[index].cellIds.length; j++) {
			if (activeWaves[index].cellIds[j] >= 0) {
				removeCell(activeWaves[index].cellIds[j], -1);
			}
		}

		activeWaves[index] = null;
	}

	private static void removeCell(int index, int mode) {
		if (index >= 0 && achievements[index] != null) {
			achievements[index].detach(null);
			achievements[index].resource = null;
			achievements[index].frames = null;
			achievements[index] = null;
		}
		// Mode 0 also clears every blockMap reference to the index; other modes leave the map
		// untouched.
		if (mode == 0) {
			for (int x = 0; x < blockMap.length; x++) {
				for (int y = 0; y < blockMap[0].length; y++) {
					if (blockMap[x][y] == index) {
						blockMap[x][y] = -1;
					}
				}

			}

		}
	}

	/**
	 * Same extent rules as loadLevel, but reads the blockMap parameter and writes cells into
	 * cellMap with no removal pass.
	 */
	private static void buildCells(short[][] blockMap, short[][] cellMap, int value) {
		int lastX = 0;
		int lastY = 0;
		int lastCode = 0;
		for (int y = 0; y < blockMap[0].length; y++) {
			for (int x = 0; x < blockMap.length; x++) {
				int code;
				int type;
				if ((code = (blockMap[x][y] & 255) - 1) >= 0
						&& (type = findTypeIndex(packedTiles[code] & 15,
								(packedTiles[code] & 255) >> 4)) >= 0) {
					int endX;
					int endY;
					if (tileAttrs[type][6] == 0 && tileAttrs[type][7] == 0) {
						for (endX = x; endX < blockMap.length
								&& (blockMap[endX][y] <= 0 || (packedTiles[blockMap[endX][y] - 1] & 255) >> 4 != 14); endX++) {
							;
						}
						for (endY = y; endY < blockMap[0].length
								&& (blockMap[x][endY] <= 0 || (packedTiles[blockMap[x][endY] - 1] & 255) >> 4 != 15); endY++) {
							;
						}
					} else if (tileAttrs[type][6] == 0) {
						endX = x;
						endY = y;
						for (; endX < blockMap.length
								&& (blockMap[endX][y] <= 0 || (packedTiles[blockMap[endX][y] - 1] & 255) >> 4 != 14); endX++) {
							;
						}
					} else if (tileAttrs[type][7] == 0) {
						endX = x;
						endY = y;
						for (; endY < blockMap[0].length
								&& (blockMap[x][endY] <= 0 || (packedTiles[blockMap[x][endY] - 1] & 255) >> 4 != 15); endY++) {
							;
						}
					} else {
						endX = (x + tileAttrs[type][6]) - 1;
						endY = (y + tileAttrs[type][7]) - 1;
					}
					addCell(x, y, (endX - x) + 1, (endY - y) + 1,
							blockMap[x][y] & 0xff, cellMap, value);
				}
			}

		}

	}
}
