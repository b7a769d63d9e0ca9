/*
 * Stand-in for the outside library numbercruncher, which no registry serves:
 * only the members that this project calls, written from their callers.
 */
package numbercruncher.matrix;

/**
 * A point held as a homogeneous row vector (x, y, z, 1).
 */
public class Vertex
{
    /** One row of four values. */
    protected double[][] values;

    public Vertex(double x, double y, double z)
    {
        values = new double[][] {{x, y, z, 1.0}};
    }
}
