/*
 * Provides the drawing and loading layer for a full-screen Nokia canvas: a subclass supplies
 * render, and paint centers a 96x65 viewport and calls it. Tiles are 16x16 blocks of 8-bit palette
 * indices in tilePixels, with a palette of 4444 ARGB colors. drawMap expands the visible window of
 * the map held in data into the short buffer allocated by setViewSize and draws it. Sprites are
 * read from the data stream into 4444 pixel arrays, and a 5-byte header per sprite is kept in
 * data.sprites, so drawSprite and GameData.collides share the same sizes and origins. setViewSize
 * and loadTiles must run before drawMap, and loadSprites must run before any sprite is drawn.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class TileMapCanvas extends FullCanvas {

    GameData data = new GameData();
    Graphics graphics;
    DirectGraphics directGraphics;
    Vector sounds = new Vector();
    private int screenWidth;
    private int screenHeight;
    /**
     * Cache of the visible tile window, one 4444 short per pixel, with a row stride of
     * viewTilesW*16.
     */
    short[] buffer;
    int viewTilesW;
    int viewTilesH;
    /**
     * Palette indices of all tiles at 256 bytes per tile, so tile t starts at offset t*256.
     */
    byte[] tilePixels;
    /**
     * 256 entries cover every value of an unsigned index byte.
     */
    short[] palette = new short[256];
    short[][] spritePixels = new short[0][];
    int spriteCount = 0;
    /**
     * Next sprite id; it starts at 1 because id 0 means no sprite and a negative id means the
     * mirrored sprite. spriteCount is the separate 0-based slot in spritePixels.
     */
    int spriteIndex = 1;
    boolean showLogo = false;

    TileMapCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void paint(Graphics graphics) {
        try {
            this.graphics = graphics;
            directGraphics = DirectUtils.getDirectGraphics(graphics);

            // Centers the viewport on any screen size: on a 128-wide screen (128-96)>>1 is 16.
            // Subtracting the current translation makes the shift absolute rather than cumulative.
            graphics.translate(((getWidth() - 96) >> 1) - graphics.getTranslateX(),
                    ((getHeight() - 65) >> 1) - graphics.getTranslateY());
            graphics.setClip(0, 0, 96, 65);

            if (showLogo) {
                // The logo is drawn for one paint only; later paints go to render.
                graphics.drawImage(Image.createImage("/start.png"), 0, 0, 0);
                showLogo = false;
            } else {
                render(graphics);
            }
        } catch (Exception e) {
        }
    }

    final void vibrate(int strength, int duration) {
        try {
            // Vibration needs the setting on, a positive strength and duration, and started true.
            if (GameData.vibrate && strength > 0 && duration > 0 && GameData.started) {
                DeviceControl.startVibra(strength, duration);
            }
        } catch (Exception e) {
        }
    }

    final void playSound(int index) {
        try {
            if (GameData.soundOn && GameData.started) {
                ((Sound) sounds.elementAt(index)).play(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * x and y are the pixel scroll of the map; shifting by 4 gives the top-left tile of the
     * window.
     */
    final void drawMap(int x, int y) {
        try {
            int tileX = x >> 4;
            int tileY = y >> 4;

            // Clamps the window inside the map: with mapWidth 40 and 7 view tiles, the first
            // column is at most 33.
            if (tileX < 0) {
                tileX = 0;
            } else if (tileX > data.mapWidth - viewTilesW) {
                tileX = data.mapWidth - viewTilesW;
            }
            if (tileY < 0) {
                tileY = 0;
            } else if (tileY > data.mapHeight - viewTilesH) {
                tileY = data.mapHeight - viewTilesH;
            }
            // rebuild the pixel buffer only when the visible tile window moved
            if (data.cachedX != tileX || data.cachedY != tileY) {
                data.cachedX = tileX;
                data.cachedY = tileY;
                // The buffer is filled tile by tile. rowSkip skips from the end of one 16-pixel
                // tile row to the start of the next row of the same tile, tileBack steps back from
                // below a finished tile to the top of the tile on its right, and tileRowSkip moves
                // from the end of a tile row to the start of the next one. With a 112-wide view the
                // stride is 112, rowSkip is 96, tileBack is 1776 and tileRowSkip is 1680.
                byte[] mapData = data.mapData;
                int mapWidth = data.mapWidth;
                int origin = 0;
                int rowSkip = (viewTilesW << 4) - 16;
                int tileBack = (viewTilesW << 4) * 15 + rowSkip;
                int tileRowSkip = (viewTilesW << 4) * 15;
                for (int row = 0; row < viewTilesH; row++) {
                    for (int col = 0; col < viewTilesW; col++) {
                        // Each map cell holds an unsigned tile number; shifting by 8 gives its
                        // 256-byte offset in tilePixels.
                        int o = (mapData[(row + tileY) * mapWidth + tileX + col] & 255) << 8;
                        for (int i = 0; i < 16; i++) {
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            buffer[origin++] = palette[tilePixels[o++] & 255];
                            // Each of the 16 rows advances 16 plus rowSkip, one full stride.
                            origin += rowSkip;
                        }
                        // The tile ended 16 strides below its start, and tileBack is 16 strides
                        // minus 16, so origin lands 16 pixels right of where the tile began.
                        origin -= tileBack;
                    }
                    // After viewTilesW tiles origin is one stride past the start of the tile row;
                    // adding 15 more strides reaches the next tile row.
                    origin += tileRowSkip;
                }
            }
            // Draws opaque 4444 pixels, shifted left and up by the scroll within a tile: x 37 uses
            // tile column 2 drawn at -5. The clamp can change the tile column but not this shift.
            directGraphics.drawPixels(buffer, false, 0, viewTilesW << 4, -(x & 15), -(y & 15), viewTilesW << 4, viewTilesH << 4, 0,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative index draws sprite |index| mirrored, with its origin measured from the right
     * edge; mirror 1, 2 and 4 choose a horizontal flip or a 90 or 270 degree rotation instead.
     */
    final void drawSprite(int index, int x, int y, int mirror) {
        try {
            if (index == 0) {
                return;
            }
            byte[] sprite = data.sprites[Math.abs(index)];
            int width = sprite[0];
            int height = sprite[1];
            int originX = sprite[2];
            if (index < 0) {
                // For width 10 and origin x 3, the mirrored origin is 7.
                originX = width - originX;
            }
            x -= originX;
            y -= sprite[3];
            // Skips sprites wholly outside the full canvas size measured in the constructor.
            if (x > -width && x <= screenWidth && y > -height && y <= screenHeight) {
                // Any mirror value other than 1, 2 or 4 keeps the choice made from the sign.
                int direct = index > 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
                switch (mirror) {
                    case 1:
                        direct = DirectGraphics.FLIP_HORIZONTAL;
                        break;
                    case 2:
                        direct = DirectGraphics.ROTATE_90;
                        break;
                    case 4:
                        direct = DirectGraphics.ROTATE_270;
                        break;
                }
                // sprite[4] is the pixel slot given by readSprite, and true keeps the alpha
                // channel.
                directGraphics.drawPixels(spritePixels[sprite[4]], true, 0, width, x, y, width, height, direct,
                        DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        } catch (Exception e) {
        }
    }

    final int loadSound() {
        // Reads one length-prefixed block from the data stream and creates a sound of format code
        // 1; the returned index is what playSound expects.
        sounds.addElement(new Sound(data.readBytes(), 1));
        return sounds.size() - 1;
    }

    final void setViewSize(int newWidth, int newHeight) {
        // Tile counts truncate, so 112x64 gives 7x4 tiles and a buffer of 7168 shorts, exactly 28
        // tiles of 256 pixels.
        viewTilesW = newWidth >> 4;
        viewTilesH = newHeight >> 4;
        buffer = new short[newWidth * newHeight];
    }

    /**
     * tiles.b8p holds width, height and palette count as unsigned shorts, then the 4444 palette
     * entries, then width*height index bytes. Any error is swallowed and can leave the arrays
     * partly filled.
     */
    final void loadTiles() {
        try {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("tiles.b8p"));
            int width = input.readUnsignedShort();
            int height = input.readUnsignedShort();
            int paletteSize = input.readUnsignedShort();
            tilePixels = new byte[width * height];
            // The palette array has 256 slots, so paletteSize must not exceed 256.
            for (int i = 0; i < paletteSize; i++) {
                palette[i] = (short) input.readUnsignedShort();
            }
            System.gc();
            for (int i = 0; i < tilePixels.length; i++) {
                tilePixels[i] = input.readByte();
            }
            System.gc();
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the sprite set from the current data stream: a count, then that many sprites. Slot 0
     * of data.sprites stays empty for the "no sprite" id.
     */
    final void loadSprites() {
        DataInputStream input = data.dataStream();
        try {
            int count = input.readUnsignedShort();
            data.sprites = new byte[count + 1][];
            spritePixels = new short[count][];
            // A new set fills the new arrays from their first slots.
            spriteIndex = 1;
            spriteCount = 0;
            for (int i = 0; i < count; i++) {
                readSprite(input);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads unsigned width and height bytes, signed origin x and y bytes, and width*height 4444
     * shorts, and stores a header whose fifth byte is the pixel slot.
     */
    final int readSprite(DataInputStream input) throws Exception {
        int width = input.readUnsignedByte();
        int height = input.readUnsignedByte();
        byte[] sprite = new byte[5];
        sprite[0] = (byte) width;
        sprite[1] = (byte) height;
        sprite[2] = input.readByte();
        sprite[3] = input.readByte();
        sprite[4] = (byte) spriteCount;
        int length = width * height;
        short[] pixels = new short[length];
        for (int i = 0; i < length; i++) {
            pixels[i] = input.readShort();
        }
        data.sprites[spriteIndex] = sprite;
        spritePixels[spriteCount++] = pixels;
        return spriteIndex++;
    }

    abstract void render(Graphics g);
}
