/*
 * VersionComparator orders dotted versions by numeric parts, null first, with 1.2 equal to 1.2.0.
 */
package vc.bjn.catalyst.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionComparatorTest
{
	@Test
	void ordersNumericallyPartByPartWithNullFirst()
	{
		final List<String> versions = Arrays.asList("1.10", "2.0", null, "1.9.3", "1.9", "10.0");
		versions.sort(new VersionComparator());
		// 1.10 follows 1.9.3 because 10 > 9 as numbers.
		assertEquals(Arrays.asList(null, "1.9", "1.9.3", "1.10", "2.0", "10.0"), versions);
		assertEquals(0, new VersionComparator().compare("1.2", "1.2.0"));
	}
}
