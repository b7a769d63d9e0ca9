package gov.pelvovio.wr.sxptools.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose whole name matches a regular expression.
 */
public class DirFilter implements FilenameFilter {

	private final String regex;

	public DirFilter(String regex) {
		this.regex = regex;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.matches(regex);
	}
}
