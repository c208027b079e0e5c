/*
 * Draws one frame of a tile-strip image, chosen by distance. A fixed-point distance becomes a
 * level index, and that level's row in tileBounds gives the frame's source x, source y, width and
 * height. Each draw clips to the frame's on-screen rectangle, draws the whole image shifted so
 * only that frame shows, then resets the clip to 240x320.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileSprite {
    Image tileImage;
    int[][] tileBounds;
    /**
     * Thresholds are in descending order, and levelForDistance depends on that order.
     */
    static long[] distanceThresholds = {FixedMath.parse("28.9"), FixedMath.parse("24.3"),
                                         FixedMath.parse("19.7"), FixedMath.parse("16.3"),
                                         FixedMath.parse("11.1"), FixedMath.parse("9.2"),
                                         FixedMath.parse("6.0"), FixedMath.parse("3.0"), FixedMath.parse("1.2")};
    static long distanceOffset = FixedMath.parse("5.5");

    TileSprite() {
    }

    TileSprite(String name, int[][] bounds) {
        tileBounds = bounds;
        try {
            tileImage = Image.createImage((new StringBuffer()).append("/").append(name).append("tile.png").toString());
        }
        catch(Exception e) {
            System.out.println((new StringBuffer()).append("error in loading image ").append(name).append("tile.png:").append(e).toString());
            e.printStackTrace();
            // If loading fails, tileImage stays null while tileBounds is still kept.
            return;
        }
    }

    /**
     * Subtracts the offset, then returns length minus the index of the first threshold exceeded.
     * For example, a value of 25 first exceeds 24.3 at index 1, giving level 8. A value above 28.9
     * gives 9, and a value of 1.2 or less gives 0, so tileBounds needs rows 0 to 9.
     */
    static int levelForDistance(long distance) {
        long value = distance - TileSprite.distanceOffset;
        for(int i = 0; i < TileSprite.distanceThresholds.length; i++) {
            if(value > TileSprite.distanceThresholds[i]) return TileSprite.distanceThresholds.length - i;
        }
        return 0;
    }

    final void drawCentered(Graphics g, int x, int y, long distance) {
        int level = TileSprite.levelForDistance(distance);
        g.setClip(x - (tileBounds[level][2] >> 1), y - (tileBounds[level][3] >> 1), tileBounds[level][2], tileBounds[level][3]);
        g.clipRect(x - (tileBounds[level][2] >> 1), y - (tileBounds[level][3] >> 1), tileBounds[level][2], tileBounds[level][3]);
        // Anchor 20 is TOP|LEFT, so the image is shifted back by the frame's source offset.
        g.drawImage(tileImage, (x - tileBounds[level][0]) - (tileBounds[level][2] >> 1), (y - tileBounds[level][1]) - (tileBounds[level][3] >> 1), 20);
        g.setClip(0, 0, 240, 320);
        g.clipRect(0, 0, 240, 320);
    }

    /**
     * Same as drawCentered, but (x,y) is the frame's bottom centre.
     */
    final void drawBottomAligned(Graphics g, int x, int y, long distance) {
        int level = TileSprite.levelForDistance(distance);
        g.setClip(x - (tileBounds[level][2] >> 1), y - tileBounds[level][3], tileBounds[level][2], tileBounds[level][3]);
        g.clipRect(x - (tileBounds[level][2] >> 1), y - tileBounds[level][3], tileBounds[level][2], tileBounds[level][3]);
        g.drawImage(tileImage, (x - tileBounds[level][0]) - (tileBounds[level][2] >> 1), (y - tileBounds[level][1]) - tileBounds[level][3], 20);
        g.setClip(0, 0, 240, 320);
        g.clipRect(0, 0, 240, 320);
    }
}
