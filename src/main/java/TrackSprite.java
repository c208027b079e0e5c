/*
 * Draws one frame of a tiled sprite sheet, choosing the frame from a distance value. frameIndex()
 * maps the distance to a row of frames, and each row holds a source x and y offset plus width and
 * height. drawCentered() and drawBottom() clip to that frame's size around the target point, draw
 * the whole sheet shifted so the frame lands in the clip, and then restore a 240 by 320 clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackSprite {
   public Image image;
   public int[][] frames;
   /**
    * Thresholds in descending order; index i yields frame length − i, so frames needs at least ten
    * rows.
    */
   public static long[] distanceSteps = new long[]{FixedMath.parse("28.9"), FixedMath.parse("24.3"), FixedMath.parse("19.7"), FixedMath.parse("16.3"), FixedMath.parse("11.1"), FixedMath.parse("9.2"), FixedMath.parse("6.0"), FixedMath.parse("3.0"), FixedMath.parse("1.2")};
   public static long distanceOffset = FixedMath.parse("5.5");

   public TrackSprite() {
   }

   public TrackSprite(String name, int[][] frames) {
      this.frames = frames;

      try {
         // Loads "/" + name + "tile.png"; on failure the error is printed and image stays null.
         this.image = Image.createImage((new StringBuffer("/")).append(name).append("tile.png").toString());
      } catch (Exception e) {
         System.out.println((new StringBuffer("error in loading image ")).append(name).append("tile.png:").append(e).toString());
         e.printStackTrace();
      }

   }

   // Picks the frame for a distance: nearer objects get higher frame numbers
   public static final int frameIndex(long distance) {
      // With distance 25.5 the shifted value is 20, first exceeding 19.7 at i = 2, giving frame 7;
      // shifted values of 1.2 or less give frame 0.
      long shifted = distance - distanceOffset;

      for(int i = 0; i < distanceSteps.length; ++i) {
         if(shifted > distanceSteps[i]) {
            return distanceSteps.length - i;
         }
      }

      return 0;
   }

   public final void drawCentered(Graphics graphics, int x, int y, long distance) {
      int frame = frameIndex(distance);
      // The clip is centred on (x, y); subtracting the frame's offsets places that frame's
      // top-left at the clip corner.
      graphics.setClip(x - (this.frames[frame][2] >> 1), y - (this.frames[frame][3] >> 1), this.frames[frame][2], this.frames[frame][3]);
      graphics.clipRect(x - (this.frames[frame][2] >> 1), y - (this.frames[frame][3] >> 1), this.frames[frame][2], this.frames[frame][3]);
      graphics.drawImage(this.image, x - this.frames[frame][0] - (this.frames[frame][2] >> 1), y - this.frames[frame][1] - (this.frames[frame][3] >> 1), 20);
      graphics.setClip(0, 0, 240, 320);
      graphics.clipRect(0, 0, 240, 320);
   }

   public final void drawBottom(Graphics graphics, int x, int y, long distance) {
      int frame = frameIndex(distance);
      // Same as drawCentered() except that the clip's bottom edge sits at y, so the sprite stands
      // on that point.
      graphics.setClip(x - (this.frames[frame][2] >> 1), y - this.frames[frame][3], this.frames[frame][2], this.frames[frame][3]);
      graphics.clipRect(x - (this.frames[frame][2] >> 1), y - this.frames[frame][3], this.frames[frame][2], this.frames[frame][3]);
      graphics.drawImage(this.image, x - this.frames[frame][0] - (this.frames[frame][2] >> 1), y - this.frames[frame][1] - this.frames[frame][3], 20);
      graphics.setClip(0, 0, 240, 320);
      graphics.clipRect(0, 0, 240, 320);
   }
}
