/*
 * Stand-in for the outside library numbercruncher, which no registry serves:
 * only the members that this project calls, written from their callers.
 */
package numbercruncher.matrix;

/**
 * A 4x4 transformation matrix for row vectors: a vertex v becomes v x M.
 * Each step multiplies the current matrix on the right, so steps apply in call order.
 * Angles are in degrees.
 */
public class Transformation
{
    private double[][] matrix = new double[4][4];

    /** Sets the identity. */
    public void init()
    {
        matrix = identity();
    }

    public void rotateX(double theta)
    {
        double c = Math.cos(Math.toRadians(theta));
        double s = Math.sin(Math.toRadians(theta));
        double[][] r = identity();
        r[1][1] = c;  r[1][2] = -s;
        r[2][1] = s;  r[2][2] = c;
        multiply(r);
    }

    public void rotateY(double theta)
    {
        double c = Math.cos(Math.toRadians(theta));
        double s = Math.sin(Math.toRadians(theta));
        double[][] r = identity();
        r[0][0] = c;  r[0][2] = s;
        r[2][0] = -s; r[2][2] = c;
        multiply(r);
    }

    public void rotateZ(double theta)
    {
        double c = Math.cos(Math.toRadians(theta));
        double s = Math.sin(Math.toRadians(theta));
        double[][] r = identity();
        r[0][0] = c;  r[0][1] = -s;
        r[1][0] = s;  r[1][1] = c;
        multiply(r);
    }

    public void translate(double dx, double dy, double dz)
    {
        double[][] t = identity();
        t[3][0] = dx;
        t[3][1] = dy;
        t[3][2] = dz;
        multiply(t);
    }

    /** Replaces the vertex by vertex x matrix. */
    public void transform(Vertex v)
    {
        double[] in = v.values[0];
        double[] out = new double[4];
        for (int col = 0; col < 4; col++) {
            for (int k = 0; k < 4; k++) {
                out[col] += in[k] * matrix[k][col];
            }
        }
        v.values[0] = out;
    }

    private void multiply(double[][] right)
    {
        double[][] product = new double[4][4];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                for (int k = 0; k < 4; k++) {
                    product[row][col] += matrix[row][k] * right[k][col];
                }
            }
        }
        matrix = product;
    }

    private static double[][] identity()
    {
        double[][] m = new double[4][4];
        for (int i = 0; i < 4; i++) {
            m[i][i] = 1.0;
        }
        return m;
    }
}
