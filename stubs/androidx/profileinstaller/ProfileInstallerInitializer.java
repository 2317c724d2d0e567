// Stands in for profileinstaller's ProfileInstallerInitializer: a(…) writes the app's profile through ProfileInstaller.
package androidx.profileinstaller;

import android.content.Context;

public class ProfileInstallerInitializer {
    public static void a(ProfileInstallerInitializer initializer, Context context) {
        ProfileInstaller.writeProfile(context);
    }
}
