package apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * One installed app of the apps page. The icon is loaded lazily by AppListAdapter;
 * iconValid is false while the app's file (sourceFile) is gone and the default icon shows.
 */
public class AppInfo {
    public String label;
    public Drawable icon;
    public boolean iconValid = true;
    public File sourceFile;
    public ApplicationInfo itemInfo;
    public Context context;

    /**
     * The installed apps with a launcher entry (MAIN/LAUNCHER), one per package, without this app.
     */
    public static ArrayList<AppInfo> launchable(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<AppInfo> apps = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        packages.add(context.getPackageName());
        for (ResolveInfo resolve : pm.queryIntentActivities(intent, 0)) {
            ApplicationInfo application = resolve.activityInfo.applicationInfo;
            if (!packages.add(application.packageName)) continue;
            AppInfo app = new AppInfo();
            app.label = application.loadLabel(pm).toString();
            app.itemInfo = application;
            app.sourceFile = new File(application.sourceDir);
            app.context = context;
            apps.add(app);
        }
        return apps;
    }
}
