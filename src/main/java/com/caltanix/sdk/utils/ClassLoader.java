/*
 * Loads classes at runtime from a jar bundled in the app's assets. loadCommonJar copies that asset
 * into the app's files directory and builds a DexClassLoader over the copy, with the app's class
 * loader as parent. loadClass then instantiates named classes from it. The instance is a lazily
 * created process-wide singleton, and loadClass requires an earlier successful loadCommonJar
 * because it uses loader directly.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ClassLoader {
    private static final String TAG = "[func_classloader_tag]";

    private static final String COMMON_JAR_NAME = "common.jar";
    private static final String COMMON_DEX_NAME = "classes.dex";


    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile ClassLoader INSTANCE = null;

    private Context mContext;
    private String mFilesDir;
    private String mJarDestPath;
    private DexFile mDex;
    private DexClassLoader loader;

    public static ClassLoader getInstance() {
        if(INSTANCE == null){
            synchronized (ClassLoader.class){
                if(INSTANCE == null){
                    INSTANCE = new ClassLoader();
                }
            }
        }
        return INSTANCE;
    }

    public boolean loadCommonJar(Context context){
        // Once a loader exists, the jar is neither copied nor reloaded, so later calls succeed
        // whatever context they pass.
        if (loader != null){
            Log.d(TAG, "loadCommonJar success : dex has already done!");
            return true;
        }

        mContext = context;
        mJarDestPath = mContext.getFilesDir().getAbsolutePath()+"/" + COMMON_JAR_NAME;
        mFilesDir = mContext.getFilesDir().getAbsolutePath();

        // The asset is copied on each load attempt, overwriting any earlier copy. If copying
        // fails, no loader is built and a later call tries again.
        if(copyJar()){
            Log.d(TAG ,"CommonJar copy success!");
            loadDexFile();
            return true;
        }else{
            Log.d(TAG ,"CommonJar copy fail!");
            return false;
        }
    }

    private boolean copyJar() {
        InputStream       assetJarInputStream=null;
        FileOutputStream  fdStream=null;

        try{
            assetJarInputStream =mContext.getAssets().open(COMMON_JAR_NAME);
            File jarFile = new File(mJarDestPath);
            fdStream = new FileOutputStream(jarFile);
            byte[] buf = new byte[1024];
            int length ;
            // Copies in 1 KB chunks until read returns -1 at the end of the asset.
            while ((length = assetJarInputStream.read(buf)) != -1) {
                fdStream.write(buf, 0, length);
            }

            fdStream.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }finally {
            // Close failures are only printed and do not change the true result.
            try {
                if(fdStream!=null)
                    fdStream.close();
                if (assetJarInputStream!=null)
                    assetJarInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private void loadDexFile(){
        // The files directory also serves as the optimized-output directory, and no native library
        // path is given.
        loader=new DexClassLoader(mJarDestPath,mFilesDir,null,mContext.getClassLoader());
        Log.d(TAG,"loadDexFile success!");
    }

    public <T> T loadClass(String clazzName,Class<?> superClazz){
        Log.d(TAG,String.format("loadClass className：%s , superClass:%s",clazzName,superClazz.getSimpleName()));

        Object targetObject=null;
        try {
            Class<?> clazz = loader.loadClass(clazzName);
            // newInstance needs an accessible no-argument constructor. Class lookup, instantiation
            // and access failures are printed and lead to a null return.
            targetObject = clazz.newInstance();

            if (superClazz.isInstance(targetObject)){
                Log.d(TAG,"sdkone isInstance:"+ superClazz.getSimpleName());
            }else {
                // A class that is not a subtype of superClazz raises NullPointerException. That
                // type is not among the caught ones, so it propagates to the caller.
                throw new NullPointerException();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The cast to T is unchecked, so a mismatch with the caller's expected type only shows up
        // at the caller's assignment.
        if(targetObject != null)
            return (T)targetObject;
        else
            return null;
    }

}
