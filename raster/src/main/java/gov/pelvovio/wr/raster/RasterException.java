/*
 * Unchecked exception for raster failures, with constants supplying standard message texts.
 */
package gov.pelvovio.wr.raster;

public class RasterException extends RuntimeException {

	public final static String INVALID_DIMENSIONS = "Invalid raster dimensions";
	public final static String INVALID_CELLSIZE = "Invalid raster cell size";
	public final static String INVALID_INDEX = "Invalid raster index";
	public final static String INCOMPATIBLE_RASTER = "Incompatible Raster File Type";
	
	/**
	 * Extends RuntimeException, so callers need not declare or catch it.
	 */
	public RasterException(String msg) {
		super(msg);
	}
	
}
