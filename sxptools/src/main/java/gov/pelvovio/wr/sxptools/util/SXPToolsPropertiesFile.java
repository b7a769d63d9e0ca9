/*
 * Loads survey settings from a properties file in the working directory and exposes them as parsed
 * numbers and SEAVertex offsets. The constructor reads the file once into the shared Properties
 * object, and every getter reads from that object afterwards. If the file is missing, the
 * constructor writes a default file built from the DFLT fields and then exits the JVM, so an
 * instance only exists when a file was actually loaded. Each getter re-parses its key on every
 * call, so a bad or absent value is reported only when that getter runs.
 */
package gov.pelvovio.wr.sxptools.util;

import gov.pelvovio.wr.sxptools.transform.SEAVertex;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class SXPToolsPropertiesFile {

	/**
	 * A relative name, so it is resolved against the JVM's current working directory both when
	 * reading and when writing the default file.
	 */
	public static final String SXPTOOLS_PROPERTIES_FILENAME = "sxptools.properties";
	
	/**
	 * Populated only by the constructor; never written to afterwards.
	 */
	Properties configFile = new Properties();
	
	// default values
	private double DFLT_CRP_TO_MRU_STARBOARD	= 0.0;
	private double DFLT_CRP_TO_MRU_FORWARD	= 0.0;
	private double DFLT_CRP_TO_MRU_DOWN			= 0.0;
	
	/**
	 * The two transducer defaults mirror each other across the centreline: +0.055 starboard versus
	 * -0.055, with the same 0.060 down.
	 */
	private double DFLT_CRP_TO_STBD_TXER_STARBOARD	= 0.055;
	private double DFLT_CRP_TO_STBD_TXER_FORWARD		= 0.0;
	private double DFLT_CRP_TO_STBD_TXER_DOWN				= 0.060;
	
	private double DFLT_CRP_TO_PORT_TXER_STARBOARD	= -0.055;
	private double DFLT_CRP_TO_PORT_TXER_FORWARD		= 0.0;
	private double DFLT_CRP_TO_PORT_TXER_DOWN				= 0.060;
	
	private double DFLT_MIN_BORESIGHT_RANGE	= 0.0;
	private double DFLT_MAX_BORESIGHT_RANGE	= 300.0;
	
	private double DFLT_MIN_BOTTOM_RANGE		= -150.0;
	private double DFLT_MAX_BOTTOM_RANGE		= 100.0;
	
	private double DFLT_CELLSIZE	= 0.25;
	
	private double DFLT_AMP_HIST_MIN_IN	= 0.8;
	private double DFLT_AMP_HIST_MAX_IN	= 1.2;
	private int    DFLT_AMP_HIST_MAX_OUT	= 65535;
	
	/**
	 * Any I/O failure other than a missing file is thrown to the caller.
	 */
	public SXPToolsPropertiesFile() throws IOException {
		try (FileInputStream in = new FileInputStream(SXPTOOLS_PROPERTIES_FILENAME)) {
			configFile.load(in);
		}
		catch (FileNotFoundException fnf) {
			// The default file is written before the message is printed, and the process then
			// exits with status 1, so the constructor never returns an instance without loaded
			// properties.
			createDefaultConfigFile();
			System.err.println("Error: " + SXPTOOLS_PROPERTIES_FILENAME + " file not found!");
			System.err.println();
			System.err.println("A default file has been created in this directory.");
			System.err.println("Please edit the values to match your survey and try running");
			System.err.println("the program again.");
			System.exit(1);
		}
	}
	
	private void createDefaultConfigFile() {
		try {
			StringBuilder sb = new StringBuilder();
			// Properties.load accepts \n, \r or \r\n line endings, so the platform separator reads
			// back on any system.
			String nl = System.getProperty("line.separator");
			
			sb.append("# sxptools.properties").append(nl);
			sb.append("# version 1.0").append(nl);
			sb.append("#").append(nl);
			sb.append("# Edit these values to match the offsets entered into the Swath Processor").append(nl);
			sb.append("# program at the time the SXP files were created.").append(nl);
			sb.append(nl);
			
			sb.append("# Offsets from the CRP to the MRU (in meters)").append(nl);
			// Concatenation formats a double with Double.toString, so 0.0 is written as "0.0" and
			// 300.0 as "300.0", both of which parseDouble reads back unchanged.
			sb.append("CRP_TO_MRU_STARBOARD=" + DFLT_CRP_TO_MRU_STARBOARD).append(nl);
			sb.append("CRP_TO_MRU_FORWARD="   + DFLT_CRP_TO_MRU_FORWARD).append(nl);
			sb.append("CRP_TO_MRU_DOWN="      + DFLT_CRP_TO_MRU_DOWN).append(nl);
			sb.append(nl);
			
			sb.append("# Offsets from the CRP to the starboard transducer (in meters)").append(nl);
			sb.append("CRP_TO_STBD_TXER_STARBOARD=" + DFLT_CRP_TO_STBD_TXER_STARBOARD).append(nl);
			sb.append("CRP_TO_STBD_TXER_FORWARD="   + DFLT_CRP_TO_STBD_TXER_FORWARD).append(nl);
			sb.append("CRP_TO_STBD_TXER_DOWN="      + DFLT_CRP_TO_STBD_TXER_DOWN).append(nl);
			sb.append(nl);
			
			sb.append("# Offsets from the CRP to the port transducer (in meters)").append(nl);
			sb.append("CRP_TO_PORT_TXER_STARBOARD=" + DFLT_CRP_TO_PORT_TXER_STARBOARD).append(nl);
			sb.append("CRP_TO_PORT_TXER_FORWARD="   + DFLT_CRP_TO_PORT_TXER_FORWARD).append(nl);
			sb.append("CRP_TO_PORT_TXER_DOWN="      + DFLT_CRP_TO_PORT_TXER_DOWN).append(nl);
			sb.append(nl);
			
			sb.append("# Specify the size and resolution of the Gain Normalization Table (in meters)").append(nl);
			sb.append("MIN_BORESIGHT_RANGE=" + DFLT_MIN_BORESIGHT_RANGE).append(nl);
			sb.append("MAX_BORESIGHT_RANGE=" + DFLT_MAX_BORESIGHT_RANGE).append(nl);
			
			sb.append("MIN_BOTTOM_RANGE=" + DFLT_MIN_BOTTOM_RANGE).append(nl);
			sb.append("MAX_BOTTOM_RANGE=" + DFLT_MAX_BOTTOM_RANGE).append(nl);
			
			sb.append("CELLSIZE=" + DFLT_CELLSIZE).append(nl);
			sb.append(nl);
			
			sb.append("# Specify the amplitude histogram expansion parameters").append(nl);
			sb.append("AMPLITUDE_HISTOGRAM_MIN_IN="  + DFLT_AMP_HIST_MIN_IN).append(nl);
			sb.append("AMPLITUDE_HISTOGRAM_MAX_IN="  + DFLT_AMP_HIST_MAX_IN).append(nl);
			sb.append("AMPLITUDE_HISTOGRAM_MAX_OUT=" + DFLT_AMP_HIST_MAX_OUT).append(nl);
			
			// Only reached when the file was not found, and FileWriter replaces any file of that
			// name.
			BufferedWriter out = new BufferedWriter(new FileWriter(SXPTOOLS_PROPERTIES_FILENAME));
			out.write(sb.toString());
			out.close();
		}
		catch (IOException ioe) {
			System.err.println("error: failed to create default properties file: " + SXPTOOLS_PROPERTIES_FILENAME);
			System.err.println("error: " + ioe);
			System.exit(1);
		}
	}
	
	private SEAVertex parseCrpToMru() {
		// The vertex takes forward, starboard, down in that order, which differs from the order
		// the keys appear in the file. For example, STARBOARD=0.055, FORWARD=0.0, DOWN=0.060 gives
		// SEAVertex(0.0, 0.055, 0.060).
		double x = Double.parseDouble(configFile.getProperty("CRP_TO_MRU_FORWARD").toString());
		double y = Double.parseDouble(configFile.getProperty("CRP_TO_MRU_STARBOARD").toString());
		double z = Double.parseDouble(configFile.getProperty("CRP_TO_MRU_DOWN").toString());
		
		return new SEAVertex(x,y,z);
	}
	
	private SEAVertex parseCrpToPortTxer() {
		double x = Double.parseDouble(configFile.getProperty("CRP_TO_PORT_TXER_FORWARD").toString());
		double y = Double.parseDouble(configFile.getProperty("CRP_TO_PORT_TXER_STARBOARD").toString());
		double z = Double.parseDouble(configFile.getProperty("CRP_TO_PORT_TXER_DOWN").toString());
		
		return new SEAVertex(x,y,z);
	}
	
	private SEAVertex parseCrpToStbdTxer() {
		double x = Double.parseDouble(configFile.getProperty("CRP_TO_STBD_TXER_FORWARD").toString());
		double y = Double.parseDouble(configFile.getProperty("CRP_TO_STBD_TXER_STARBOARD").toString());
		double z = Double.parseDouble(configFile.getProperty("CRP_TO_STBD_TXER_DOWN").toString());
		
		return new SEAVertex(x,y,z);
	}

	public double getMinBoresightRange() {
		// An absent key makes getProperty return null, so toString throws NullPointerException; a
		// non-numeric value throws NumberFormatException.
		return Double.parseDouble(configFile.getProperty("MIN_BORESIGHT_RANGE").toString());
	}

	public double getMaxBoresightRange() {
		return Double.parseDouble(configFile.getProperty("MAX_BORESIGHT_RANGE").toString());
	}

	public double getMinBottomRange() {
		return Double.parseDouble(configFile.getProperty("MIN_BOTTOM_RANGE").toString());
	}

	public double getMaxBottomRange() {
		return Double.parseDouble(configFile.getProperty("MAX_BOTTOM_RANGE").toString());
	}

	public double getCellsize() {
		return Double.parseDouble(configFile.getProperty("CELLSIZE").toString());
	}

	public double ampHistMinIn() {
		return Double.parseDouble(configFile.getProperty("AMPLITUDE_HISTOGRAM_MIN_IN").toString());
	}
	
	public double ampHistMaxIn() {
		return Double.parseDouble(configFile.getProperty("AMPLITUDE_HISTOGRAM_MAX_IN").toString());
	}
	
	public int ampHistMaxOut() {
		// Parsed with Integer.parseInt, so the value must be written without a decimal point.
		// "65535" is accepted, but "65535.0" throws NumberFormatException. The default qualifies
		// because DFLT_AMP_HIST_MAX_OUT is an int.
		return Integer.parseInt(configFile.getProperty("AMPLITUDE_HISTOGRAM_MAX_OUT").toString());
	}
	
	
	/**
	 * Parses the file values again on each call and returns a new SEAVertex every time.
	 */
	public SEAVertex getCrpToMru() {
		return parseCrpToMru();
	}


	public SEAVertex getCrpToPortTxer() {
		return parseCrpToPortTxer();
	}
	
	public SEAVertex getCrpToStbdTxer() {
		return parseCrpToStbdTxer();
	}

}
