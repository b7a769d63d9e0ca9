/*
 * Stand-in for the outside library numbercruncher, which no registry serves:
 * only the members that this project calls, written from their callers.
 */
package numbercruncher.mathutils;

/**
 * A data point (x, y).
 */
public class DataPoint
{
    public final double x;
    public final double y;

    public DataPoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
}
