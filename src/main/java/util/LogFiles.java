package util;

import java.io.File;

import org.welbenix.android.SpkApplication;

/**
 * Where the xlog appender keeps its log files: rootDir/dirName/prefix_yyyyMMdd.xlog. The settings
 * page uploads the newest of them; rootDir is null while the application has no context.
 */
public class LogFiles {
    public static final File rootDir = SpkApplication.getContext() == null ? null : SpkApplication.getContext().getFilesDir();
    public static final String dirName = "xlog";
    public static final String prefix = "ott";
}
