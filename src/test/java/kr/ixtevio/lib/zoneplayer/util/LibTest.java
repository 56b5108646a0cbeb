/*
 * Checks Lib.isLowerReqVersion against the app's version and Lib.checkVirtual before and after
 * Robolectric's build fingerprint is set to an emulator's.
 */
package kr.ixtevio.lib.zoneplayer.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.ixtevio.lib.zoneplayer.IMGApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The version and virtual-device gates. The app's version is 1.0. */
@RunWith(RobolectricTestRunner.class)
public class LibTest {

	@Test
	public void requiredVersionIsComparedPartByPart() {
		assertTrue(Lib.isLowerReqVersion(IMGApplication.context, "1.0.1"));
		// "1.10" counts as higher than "1.0" because parts compare as numbers (10 > 0), not as
		// decimal fractions.
		assertTrue(Lib.isLowerReqVersion(IMGApplication.context, "1.10"));
		assertTrue(Lib.isLowerReqVersion(IMGApplication.context, "99.0.0"));
		assertFalse(Lib.isLowerReqVersion(IMGApplication.context, "1.0"));
		assertFalse(Lib.isLowerReqVersion(IMGApplication.context, "0.9.9"));
		assertFalse(Lib.isLowerReqVersion(IMGApplication.context, ""));
	}

	@Test
	public void emulatorIsRefused() {
		assertTrue(Lib.checkVirtual());
		ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
		// checkVirtual answers true for Robolectric's default build and false once the fingerprint
		// is an emulator's.
		assertFalse(Lib.checkVirtual());
	}
}
