package gov.pelvovio.wr.sxptools.transform;

import gov.pelvovio.wr.sxptools.blocks.Sample;

import numbercruncher.matrix.Vertex;

/**
 * The SEA coordinate system: RHS
 * with X as forward, Y as down and Z as starboard.
 * The canonical coordinate system is NED.
 */
public class SEAVertex extends Vertex
{
	/**
	 * Takes a Sample object and converts it to this object.
	 */
	public SEAVertex (Sample s)
	{
		// The underlying vertex stores (y, -z, -x). The accessors below undo this, so x(), y() and
		// z() give back the Sample's values.
		super (s.y(), -s.z(), -s.x());
	}

	public SEAVertex (SEAVertex v)
	{
		// Reads v through its accessors, which return the values it was built from, so the mapping
		// is applied only once.
		super (v.y(), -v.z(), -v.x());
	}

	/**
	 * Takes a triplet of doubles and converts it to this object.
	 */
	public SEAVertex (double x, double y, double z)
	{
		// For (1, 2, 3) the stored triple is (2, -3, -1), and x(), y() and z() return 1, 2 and 3
		// again.
		super (y, -z, -x);
	}

	public double x ()
	{
		// Inverse of the constructor mapping; x() and z() must stay in step with it.
		return -values[0][2];
	}

	public double y ()
	{
		return values[0][0];
	}

	public double z ()
	{
		return -values[0][1];
	}

	public @Override String toString ()
	{
		return String.format ("SEAVertex(%.2f, %.2f, %.2f)", x(), y(), z());
	}
}
