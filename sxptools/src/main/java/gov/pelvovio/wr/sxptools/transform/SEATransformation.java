package gov.pelvovio.wr.sxptools.transform;

import numbercruncher.matrix.Transformation;

/**
 * The canonical coordinate system is NED
 * with East as X and Down as Z.
 * The SEA coordinate system is RHS
 * with X as X and Y as Down.
 */
public class SEATransformation extends Transformation
{
	/**
	 * Only sets up the inherited state; axis remapping happens in the methods below.
	 */
	public SEATransformation ()
	{
		super.init();
	}

	/**
	 * Pitch turns about the SEA X axis with the sign reversed.
	 */
	public void rotatePitch (double theta)
	{
		rotateX (-theta);
	}

	/**
	 * Roll turns about the SEA Z axis.
	 */
	public void rotateRoll (double theta)
	{
		rotateZ (theta);
	}

	/**
	 * Heading turns about the SEA Y axis.
	 */
	public void rotateHeading (double theta)
	{
		rotateY (theta);
	}

	/**
	 * Translation in NED coordinates.
	 * North is Y.
	 */
	public @Override void translate (double dx, double dy, double dz)
	{
		// SEA X gets dy, SEA Y gets -dz and SEA Z gets -dx, so translate(1, 2, 3) becomes
		// super.translate(2, -3, -1).
		super.translate (dy, -dz, -dx);
	}
}
