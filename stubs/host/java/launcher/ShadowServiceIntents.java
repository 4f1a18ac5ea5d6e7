package launcher;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone's rule for starting or binding a service by its action alone, as Android keeps it:
 * an app whose target SDK is below 21 (Lollipop) may use such an implicit intent, and only a later
 * target gets "Service Intent must be explicit". Robolectric's ShadowContextImpl throws whatever the
 * target (it never reads the manifest's targetSdkVersion there), so this shadow keeps the
 * platform's rule. It is registered for every run in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceIntents extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// Below Lollipop nothing is logged, unlike Android, which warns.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
