/*
 * Stand-in for the outside library numbercruncher, which no registry serves:
 * only the members that this project calls, written from their callers.
 */
package numbercruncher.mathutils;

/**
 * The polynomial through a set of data points, evaluated by Neville's algorithm.
 */
public class InterpolationPolynomial
{
    private final DataPoint[] points;

    public InterpolationPolynomial(DataPoint[] points)
    {
        this.points = points.clone();
    }

    /**
     * @return the value of the polynomial at x.
     * @throws IllegalArgumentException if two data points share an x.
     */
    public double at(double x)
    {
        int n = points.length;
        double[] p = new double[n];
        for (int i = 0; i < n; i++) {
            p[i] = points[i].y;
        }
        for (int k = 1; k < n; k++) {
            for (int i = 0; i < n - k; i++) {
                double xi = points[i].x;
                double xik = points[i + k].x;
                if (xi == xik) {
                    throw new IllegalArgumentException("Duplicate x: " + xi);
                }
                p[i] = ((x - xik) * p[i] + (xi - x) * p[i + 1]) / (xi - xik);
            }
        }
        return p[0];
    }
}
