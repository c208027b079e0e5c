/*
 * Holds one track segment: three points, a length, and twenty slots that objects on it can occupy.
 * Each new segment also widens a shared static bounding box using only its point C. addCar places
 * an object in the first free slot and returns that index. removeCar clears the slot again.
 */
import java.util.Vector;

public final class Sector
{

    /**
     * Bounds shared by every Sector, updated only by constructors.
     */
    public static long minX;
    public static long maxX;
    public static long minY;
    public static long maxY;
    public static final long step = FixedMath.fromWhole(10L);
    public FixedVector pointA;
    public FixedVector pointB;
    public FixedVector pointC;
    public long length;
    public long baseLength;
    public long halfLength;
    public TrackObject slots[];

    public Sector(FixedVector ptC, FixedVector ptB, FixedVector ptA, long length)
    {
        pointA = new FixedVector();
        pointB = new FixedVector();
        pointC = new FixedVector();
        new Vector();
        new Vector();
        slots = new TrackObject[20];
        if(minX > ptC.x)
        {
            minX = ptC.x;
        }
        if(maxX < ptC.x)
        {
            maxX = ptC.x;
        }
        if(minY > ptC.y)
        {
            minY = ptC.y;
        }
        if(maxY < ptC.y)
        {
            maxY = ptC.y;
        }
        pointC.set(ptC);
        pointB.set(ptB);
        pointA.set(ptA);
        this.length = length;
        baseLength = step;
        halfLength = baseLength >> 1;
        for(int i = 0; i < 20; i++)
        {
            slots[i] = null;
        }

    }

    /**
     * Returns the first free slot index, or -1 when all 20 slots are taken.
     */
    public final int addCar(TrackObject obj)
    {
        for(int i = 0; i < 20; i++)
        {
            if(slots[i] == null)
            {
                slots[i] = obj;
                return i;
            }
        }

        return -1;
    }

    /**
     * Negative indices are ignored, so a failed addCar result can be passed straight back.
     */
    public final void removeCar(int i)
    {
        if(i >= 0)
        {
            slots[i] = null;
        }
    }

    /**
     * Minimums start at Long.MAX_VALUE so the first point sets them. Maximums start at 0, so
     * negative coordinates never lower them.
     */
    static 
    {
        minX = Long.MAX_VALUE;
        maxX = 0L;
        minY = Long.MAX_VALUE;
        maxY = 0L;
    }
}
