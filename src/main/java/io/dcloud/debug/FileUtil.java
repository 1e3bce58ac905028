/*
 * Writes, unpacks and deletes files pushed by the debug channel inside the app storage root, and
 * reports each outcome to a FileListener as Constant.SUCCESS or Constant.FAIL with a message. save
 * resolves the target path, streams the input to disk and, for a full package, replaces the app's
 * www directory with the archive contents; delete removes one file. Both first map project type,
 * app id and relative path to an absolute path. They reject that path unless its canonical form
 * stays inside the expected app directory, so segments such as ".." in an id, path or name cannot
 * reach outside it.
 */
package io.dcloud.debug;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.Zip4JUtil;
import io.dcloud.debug.model.CMDModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.exception.ZipException;

public class FileUtil {
    public interface FileListener {
        /**
         * @param status {@link Constant#UNKNOW、 SUCCESS、 FAIL}
         * @param msg    if status = FAIL, content equal reason
         */
        void callback(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.FileinfoModel file, CMDModel.ContentsModel.app app, int status, String msg);
    }

    /**
     * For a full package the archive goes to R/cache/<name>, and the app id is checked on its own
     * against R/apps. An empty app id or name fails its check, because its canonical path equals
     * the directory itself.
     */
    public static void save(CMDModel.ContentsModel.ProjectModel projectModel, CMDModel.ContentsModel.FileinfoModel fileinfo, CMDModel.ContentsModel.app app, String rootPath, InputStream inputStream, FileUtil.FileListener listener) {
        String path = "";
        boolean inside;
        if (fileinfo.isFullPackage()) {
            path = rootPath + File.separator + "cache" + File.separator + fileinfo.getName();
            String appsDirPath = rootPath + File.separator + "apps";
            inside = isInsideDir(rootPath + File.separator + "cache", path)
                    && isInsideDir(appsDirPath, appsDirPath + File.separator + app.getAppID());
        } else {
            path = getAbsolutePath(projectModel, fileinfo, app, rootPath);
            inside = isInsideAppDir(projectModel, app, rootPath, path);
        }
        if (!inside) {
            listener.callback(projectModel, fileinfo, app, Constant.FAIL, "invalid file path");
            return;
        }
        File file = new File(path);
        FileOutputStream fileOutputStream = null;
        try {
            // The mkdirs result is ignored; if the directory still doesn't exist, opening the
            // stream throws, and the catch reports FAIL.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream truncates an existing file, so a pushed file always replaces the
            // old content.
            fileOutputStream = new FileOutputStream(file);
            int len = 0;
            byte[] buf = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((len = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
            fileOutputStream.flush();
            // Both streams are closed before unzipping, so the archive is complete on disk when it
            // is read.
            fileOutputStream.close();
            inputStream.close();
            if (fileinfo.isFullPackage()) {
                String appWWWDirPath = rootPath + File.separator + "apps" + File.separator + app.getAppID() + File.separator + "www" + File.separator;
                // The old www tree is removed first so nothing from the previous package remains
                // beside the new contents; if unzipping then throws, www stays empty or partial
                // and the cached archive is kept.
                DHFile.delete(appWWWDirPath);

                // 解压
                decompress(path, appWWWDirPath);
                file.delete();
            }
            listener.callback(projectModel, fileinfo, app, Constant.SUCCESS, "");
        } catch (Exception e) {
            // Any exception, including a zip error, is reported as FAIL with its message, which
            // may be null.
            listener.callback(projectModel, fileinfo, app, Constant.FAIL, e.getMessage());
        } finally {
            // Closes the streams when an exception skipped the closes above; on the normal path
            // they are already closed.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * There is no existence check: a missing file makes File.delete return false and yields FAIL
     * with the fixed message below. The same happens for a non-empty directory.
     */
    public static void delete(CMDModel.ContentsModel.ProjectModel projectModel, CMDModel.ContentsModel.FileinfoModel fileinfo, CMDModel.ContentsModel.app app, String rootPath, FileUtil.FileListener listener) {
        String path = getAbsolutePath(projectModel, fileinfo, app, rootPath);
        if (!isInsideAppDir(projectModel, app, rootPath, path)) {
            listener.callback(projectModel, fileinfo, app, Constant.FAIL, "invalid file path");
            return;
        }
        File file = new File(path);
        if (file.delete()) {
            listener.callback(projectModel, fileinfo, app, Constant.SUCCESS, "");
        } else {
            listener.callback(projectModel, fileinfo, app, Constant.FAIL, "delete temp zip file fail");
        }
    }

    /**
     * Extracts the whole archive into destPath with no password.
     */
    public static void decompress(String sourcePath, String destPath) throws ZipException {
        File sourceFile = new File(sourcePath);
        Zip4JUtil.upZipFileWithPassword(sourceFile, destPath, null);
    }

    /**
     * Example: type "UniApp", app A, path "pages/index", name "a.js" gives
     * R/apps/A/www/pages/index/a.js; type "X" gives R/quickApps/A/pages/index/a.js.
     */
    private static String getAbsolutePath(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.FileinfoModel fileinfo, CMDModel.ContentsModel.app app, String rootPath) {
        String path = "";
        if (project.getType().equals(Constant.PROJECT_TYPE_5PP) || project.getType().equals(Constant.PROJECT_TYPE_WAP2APP) || project.getType().equals(Constant.PROJECT_TYPE_UNIAPP)) {
            path = rootPath + File.separator + "apps" + File.separator + app.getAppID() + File.separator + "www" + File.separator + fileinfo.getPath() + File.separator + fileinfo.getName();
        } else {
            path = rootPath + File.separator + "quickApps" + File.separator + app.getAppID() + File.separator + fileinfo.getPath() + File.separator + fileinfo.getName();
        }
        return path;
    }

    /**
     * Uses the same web/quick-app split as getAbsolutePath. It checks that the app id stays inside
     * the container, then that the target stays inside that app's own directory.
     */
    private static boolean isInsideAppDir(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.app app, String rootPath, String path) {
        boolean web = project.getType().equals(Constant.PROJECT_TYPE_5PP) || project.getType().equals(Constant.PROJECT_TYPE_WAP2APP) || project.getType().equals(Constant.PROJECT_TYPE_UNIAPP);
        String containerPath = rootPath + File.separator + (web ? "apps" : "quickApps");
        String appIdPath = containerPath + File.separator + app.getAppID();
        String appDirPath = web ? appIdPath + File.separator + "www" : appIdPath;
        return isInsideDir(containerPath, appIdPath) && isInsideDir(appDirPath, path);
    }

    private static boolean isInsideDir(String dirPath, String path) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Canonical paths resolve "." and ".." before comparing, and the trailing separator
            // stops sibling matches: base R/apps/A accepts R/apps/A/x but not R/apps/AB/x, nor the
            // base itself. An IOException counts as outside.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
