/*
 * At most once per process, finds .dex files under the boot app's www/uni_modules and www/utssdk
 * directories and makes their classes reachable through the application class loader. It then
 * passes each config.json from those same directories to a module loader reached by reflection.
 * loadDex is the entry point. loadDexFile patches the loader's internal dex element array, and
 * loadConfigFile runs only after that patch.
 */
package io.dcloud.debug;

import android.app.Application;
import android.content.Context;

import dalvik.system.PathClassLoader;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DexSwap {
    /**
     * Incremented before any other check, so a second call returns at once even when the first
     * stopped early because the app was not the base or had no dex files.
     */
    private static int loadCount = 0;

    public static void loadDex(Application application) {
        if (loadCount > 0) {
            return;
        }
        loadCount += 1;
        // Only when BaseInfo.isBase reports the base runtime are extra dex files loaded; otherwise
        // the call just marks itself as done.
        if (!BaseInfo.isBase(application)) {
            return;
        }
        String rootPath = application.getExternalFilesDir(null).getParentFile().getPath();
        List<String> filePaths = new ArrayList<>();
        List<String> configPaths = new ArrayList<>();
        // Example: with root R and boot app A this is R/apps/A/www/uni_modules/, and the next line
        // builds R/apps/A/www/utssdk/.
        String uniModulesDirPath = rootPath + File.separator + "apps" + File.separator + BaseInfo.sDefaultBootApp + File.separator + "www" + File.separator + "uni_modules" + File.separator;
        String utsSdkDirPath = rootPath + File.separator + "apps" + File.separator + BaseInfo.sDefaultBootApp + File.separator + "www" + File.separator + "utssdk" + File.separator;
        List<String> uniModulesDexPaths = DHFile.listFilesWithSuffix(uniModulesDirPath, ".dex");
        List<String> utsSdkDexPaths = DHFile.listFilesWithSuffix(utsSdkDirPath, ".dex");
        filePaths.addAll(uniModulesDexPaths);
        filePaths.addAll(utsSdkDexPaths);
        // With no dex files the method returns here, so config.json files in these directories are
        // not processed either.
        if (filePaths.size() == 0) {
            return;
        }
        loadDexFile(application, filePaths);
        List<String> uniModulesConfigPaths = DHFile.listFilesWithName(uniModulesDirPath, "config.json");
        List<String> utsSdkConfigPaths = DHFile.listFilesWithName(utsSdkDirPath, "config.json");
        configPaths.addAll(uniModulesConfigPaths);
        configPaths.addAll(utsSdkConfigPaths);
        if (configPaths.size() == 0) {
            return;
        }
        loadConfigFile(application, configPaths);
    }

    /**
     * Each path gets a throwaway PathClassLoader only so the runtime builds dex elements for that
     * file. Those elements are collected, the host's elements are appended after them, and the
     * combined array replaces the host loader's dexElements. Lookup walks this array in order, so
     * classes in the new files win over same-named host classes.
     */
    private static void loadDexFile(Context context, List<String> paths) {
        try {
            Class<?> baseDexClassLoaderClass = Class.forName("dalvik.system.BaseDexClassLoader");
            Field pathListField = baseDexClassLoaderClass.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Class<?> dexPathListClass = Class.forName("dalvik.system.DexPathList");
            Field dexElementsField = dexPathListClass.getDeclaredField("dexElements");
            dexElementsField.setAccessible(true);
            ClassLoader hostCL = context.getClassLoader();
            Object hostPathList = pathListField.get(hostCL);
            Object[] hostElements = (Object[]) dexElementsField.get(hostPathList);
            List<Object> extDexElements = new ArrayList<>();
            Class type = null;
            for (String path : paths) {
                PathClassLoader pathClassLoader = new PathClassLoader(path, context.getClassLoader());
                Object tmpPathList = pathListField.get(pathClassLoader);
                Object[] tmpDexElements = (Object[]) dexElementsField.get(tmpPathList);
                // The new array must have the exact element type of the dexElements field, so it
                // is taken from an array the runtime built; the loop runs at least once because
                // loadDex passes only a non-empty list.
                type = tmpDexElements.getClass().getComponentType();
                extDexElements.addAll(Arrays.asList(tmpDexElements));
            }
            // Host elements go last, so the added dex files are searched first.
            extDexElements.addAll(Arrays.asList(hostElements));
            // Array.newInstance is needed because the field holds an array of the runtime's
            // element type; a plain Object[] could not be stored in it.
            Object newDexElements = Array.newInstance(type, extDexElements.size());
            for (int i = 0; i < extDexElements.size(); i++) {
                Array.set(newDexElements, i, extDexElements.get(i));
            }
            dexElementsField.set(hostPathList, newDexElements);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private static void loadConfigFile(Context context, List<String> paths) {
        // The loader singleton is fetched once by class name. The same instance then receives
        // onCreate(Application, String) for each config path, in list order.
        Object instance = PlatformUtil.invokeMethod("io.dcloud.weex.MoudlesLoader", "getInstance");
        for (int i = 0; i < paths.size(); i++) {
            PlatformUtil.invokeMethod("io.dcloud.weex.MoudlesLoader", "onCreate", instance, new Class[]{Application.class, String.class}, new Object[]{context, paths.get(i)});
        }
    }
}
