/*
 * Checks PermissionsUtils.parseCode, which reports a grant only for request code 108 with a first
 * result of PERMISSION_GRANTED. Code 109, empty arrays and a denial each yield false.
 */
package minolor.biz.bluetooth;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PermissionsUtilsTest {

	@Test
	public void onlyAGrantFirstAnsweringItsOwnRequestCounts() {
		String[] location = { "android.permission.ACCESS_COARSE_LOCATION" };
		assertTrue(PermissionsUtils.parseCode(108, location, new int[] { PERMISSION_GRANTED }));
		assertFalse(PermissionsUtils.parseCode(109, location, new int[] { PERMISSION_GRANTED }));
		assertFalse(PermissionsUtils.parseCode(108, new String[0], new int[0]));
		assertFalse(PermissionsUtils.parseCode(108, location, new int[] { PERMISSION_DENIED }));
	}
}
