/*
 * Stand-in for a Robolectric 4.18.1 gap: its ShadowContextImpl refuses every implicit startService,
 * though the platform allows them for apps that target an SDK below 21 (it only logs a warning).
 * This shadow of android.app.ContextImpl restores the platform's rule.
 */
package standin;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Reads targetSdkVersion from the test application on every call, so whether the check runs
 * follows that app's configured target SDK.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowImplicitServiceContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
