/*
 * Stand-in for the device that has the license app installed: under Robolectric this
 * application registers the license service's stand-in, so that every run binds it.
 */
package sdt.barcode.stubs;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Shadows;

import sdt.brc.lic.SDToolkitLicenseService;

public class StubApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName("sdt.brc.lic", SDToolkitLicenseService.class.getName()),
				new SDToolkitLicenseService().onBind(null));
	}
}
