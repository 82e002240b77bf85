/*
 * Holds the game's shared state: static settings, which persistSettings stores as one 8-byte
 * record in the record store, and per-instance map, sprite header and frame timing data used by
 * the canvas. It also wraps a single resource stream: openData opens or closes it, readBytes,
 * readStrings and readInts read length-prefixed items from it in order, and dataStream hands it to
 * callers that parse their own format. Each read helper returns null instead of throwing.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

class GameData {

    static final boolean debug = false;
    static boolean vibrate = true;
    static boolean soundOn = true;
    static boolean fullScreen = false;
    /**
     * vibrate and playSound act only once this is true.
     */
    static boolean started = false;
    static int bestScore = 0;
    static byte maxLevel = 0;
    static boolean titleScreen = true;
    static boolean hints = true;

    /**
     * One unsigned tile number per cell, row by row, mapWidth cells per row.
     */
    byte[] mapData;
    int mapWidth;
    int mapHeight;
    int pixelWidth;
    int pixelHeight;
    /**
     * Tile position of the window last expanded by drawMap; -1 forces the next draw to rebuild.
     */
    int cachedX;
    int cachedY;
    /**
     * 5-byte headers (width, height, origin x, origin y, pixel slot) indexed by sprite id.
     */
    byte[][] sprites;
    private long lastFrame;
    private long frameStart;
    long frameTime;
    private DataInputStream stream;
    int streamState;

    final void readMap(DataInputStream input) throws Exception {
        // Invalidates the cached window so the new map is drawn on the next call.
        cachedX = -1;
        cachedY = -1;
        mapWidth = input.readUnsignedByte();
        mapHeight = input.readUnsignedByte();
        pixelWidth = mapWidth << 4;
        pixelHeight = mapHeight << 4;
        mapData = new byte[mapWidth * mapHeight];
        input.readFully(mapData);
    }

    /**
     * Tests whether the boxes of two sprites overlap, each placed by its origin at (lx,ty) and
     * (rx,by); the sign of an id mirrors its origin, and id 0 never collides.
     */
    final boolean collides(int a, int lx, int ty, int b, int rx, int by) {
        if (a != 0 && b != 0) {
            boolean flipA = a < 0;
            int idA = Math.abs(a);
            byte widA = sprites[idA][0];
            byte heiA = sprites[idA][1];

            boolean flipB = b < 0;
            int idB = Math.abs(b);
            byte widB = sprites[idB][0];
            byte heiB = sprites[idB][1];

            int aox = sprites[idA][2];
            int box = sprites[idB][2];
            
            if (flipA) {
                aox = widA - aox;
            }
            if (flipB) {
                box = widB - box;
            }

            // Offset of B's left edge from A's left edge. A spans 0 to widA, B spans xOfs to
            // xOfs+widB. With widA 10, widB 8 and xOfs -5 the overlap is 0 to 3; with xOfs 10 it
            // is empty, so touching edges do not collide.
            int xOfs = rx - box - lx + aox;
            int yOfs = by - sprites[idB][3] - ty + sprites[idA][3];

            int sx = Math.max(0, xOfs);
            if (Math.min(widA, widB + xOfs) <= sx) {
                return false;
            }

            int sy = Math.max(0, yOfs);
            if (Math.min(heiA, heiB + yOfs) <= sy) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Called with 0 at the start of a frame and with a nonzero value at its end. The end call
     * measures frameTime since the previous end and sleeps until 100 ms have passed since the
     * start: 30 ms of work gives a 70 ms sleep.
     */
    final void throttle(long phase) {
        long ts = System.currentTimeMillis();
        if (phase == 0) {
            frameStart = ts;
        } else {
            frameTime = ts - lastFrame;
            lastFrame = ts;
            long sleepTime = 100 - (ts - frameStart);
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                }
            }
        }
    }
    
    static final void persistSettings(boolean save) {
        try {
            RecordStore rs = null;
            byte[] data;
            if (save) {
                // The layout is sound, vibrate, full screen, the best score in three big-endian
                // bytes (only its low 24 bits are kept), hints and maxLevel.
                data = new byte[8];
                data[0] = (byte) (soundOn ? 1 : 0);
                data[1] = (byte) (vibrate ? 1 : 0);
                data[2] = (byte) (fullScreen ? 1 : 0);
                data[3] = (byte) ((bestScore >> 16) & 255);
                data[4] = (byte) ((bestScore >> 8) & 255);
                data[5] = (byte) ((bestScore) & 255);
                data[6] = (byte) (hints ? 1 : 0);
                data[7] = maxLevel;
                rs = RecordStore.openRecordStore("executor", true);
                // setRecord needs record 1 to exist already; the load path below creates it.
                rs.setRecord(1, data, 0, data.length);
                rs.closeRecordStore();
            } else {
                try {
                    rs = RecordStore.openRecordStore("executor", true);
                } catch (Exception e) {
                }
                try {
                    data = rs.getRecord(1);
                } catch (Exception e) {
                    // With no stored record, the defaults are sound, vibrate and full screen on,
                    // score 0, hints off and no level; adding them to an empty store makes them
                    // record 1.
                    data = new byte[8];
                    data[0] = 1;
                    data[1] = 1;
                    data[2] = 1;
                    data[3] = 0;
                    data[4] = 0;
                    data[5] = 0;
                    data[6] = 0;
                    data[7] = 0;
                    try {
                        rs.addRecord(data, 0, data.length);
                    } catch (Exception ea) {
                    }
                }
                try {
                    rs.closeRecordStore();
                } catch (Exception ea) {
                }
                try {
                    soundOn = data[0] == 1;
                    vibrate = data[1] == 1;
                    fullScreen = data[2] == 1;
                    bestScore = (data[3] & 255) << 16 | (data[4] & 255) << 8 | (data[5] & 255);
                    hints = data[6] == 1;
                    maxLevel = data[7];
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes any open stream; a non-null location then opens that resource, so null only closes.
     * streamState is -1 after a close and 0 after an open.
     */
    final void openData(String location) {
        try {
            if (stream != null) {
                stream.close();
                streamState = -1;
                stream = null;
            }
            if (location != null) {
                stream = new DataInputStream(getClass().getResourceAsStream(location));
                streamState = 0;
            }
        } catch (Exception e) {
        }
    }

    final byte[] readBytes() {
        try {
            // Each block is an int length followed by that many bytes.
            byte[] result = new byte[stream.readInt()];
            stream.readFully(result);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    final String[] readStrings() {
        try {
            // An unsigned short count, then that many modified UTF-8 strings.
            int length = stream.readUnsignedShort();
            String[] strings = new String[length];
            for (int i = 0; i < length; i++) {
                strings[i] = stream.readUTF();
            }
            return strings;
        } catch (Exception e) {
            return null;
        }
    }

    final int[] readInts() {
        try {
            int length = stream.readUnsignedShort();
            int[] ints = new int[length];
            for (int i = 0; i < length; i++) {
                ints[i] = stream.readInt();
            }
            return ints;
        } catch (Exception e) {
            return null;
        }
    }

    final DataInputStream dataStream() {
        return stream;
    }
}
