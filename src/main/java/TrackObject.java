/**
 * Holds a track object's sprite, optional overlay sprite, contact flag, fixed-point x, y and z,
 * owner and position vector; the constructor sets all but overlay and flag.
 */
public final class TrackObject {
   public TileSprite overlaySprite;
   public TileSprite sprite;
   public long x;
   public long y;
   public long z;
   public FixedVector position;
   public boolean noContact;
   public Object owner;

   public TrackObject(Object owner, TileSprite sprite, long x, long y, long z) {
      this.owner = owner;
      this.position = new FixedVector();
      this.sprite = sprite;
      this.x = x;
      this.y = y;
      this.z = z;
   }
}
