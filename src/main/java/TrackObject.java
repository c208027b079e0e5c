public final class TrackObject {
   public TrackSprite overlaySprite;
   public TrackSprite sprite;
   public long x;
   public long y;
   public long z;
   public FixedVector position;
   public boolean visible;
   public Object owner;

   public TrackObject(Object owner, TrackSprite sprite, long x, long y, long z) {
      this.owner = owner;
      this.position = new FixedVector();
      this.sprite = sprite;
      this.x = x;
      this.y = y;
      this.z = z;
   }
}
