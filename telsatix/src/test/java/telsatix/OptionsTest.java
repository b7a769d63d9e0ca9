/*
 * Checks that -v followed by an input file turns verbose on.
 */
package telsatix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OptionsTest {

	@Test
	void theDocumentedVerboseOptionIsAccepted() {
		assertTrue(new Options(new String[] {"-v", "in.sxp"}).verbose());
	}
}
