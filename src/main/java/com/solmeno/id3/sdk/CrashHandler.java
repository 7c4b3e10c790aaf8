/*
 * Installs a process-wide handler for uncaught exceptions that logs the stack trace with device
 * build fields, the app version name and the thread name, writes the stack trace to a private
 * file, then relaunches the app's launch activity, finishes all tracked pages and kills the
 * process. init must run first: it stores the context that the file write, version lookup and
 * relaunch all need, and keeps the previous default handler for the fallback path.
 */
package com.solmeno.id3.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.orhanobut.logger.Logger;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

    /**
     * Created lazily under the class lock by getInstance, so every caller shares one handler and
     * its context.
     */
    private static CrashHandler INSTANCE;
    private Thread.UncaughtExceptionHandler defalutHandler;// 系统默认的UncaughtException处理类
    private Context context;// 程序的Context对象

    private CrashHandler() {
    }

    /**
     * Renders the full stack trace, including causes, into a string for the log message.
     */
    private String getErrorInfo(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        throwable.printStackTrace(pw);
        pw.close();// 记得关闭
        String error = writer.toString();
        return error;
    }

    public static synchronized CrashHandler getInstance() {
        if (INSTANCE == null)
            INSTANCE = new CrashHandler();
        return INSTANCE;
    }

    // 获取手机的硬件信息,包括 Build 和 Build.VERSION 中的所有字段
    private String getMobileInfo() {
        // Each static field of Build and then Build.VERSION becomes a "name=value" line; any
        // exception, such as a null field value, stops both loops and leaves only the lines read
        // before it.
        StringBuilder phoneInfo = new StringBuilder();
        try {
            // 利用反射获取 Build 的所有字段
            Field[] fields = Build.class.getDeclaredFields();
            // 循环遍历
            for (Field field : fields) {
                // 暴力反射 ,获取私有的信息
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(null).toString();
                phoneInfo.append(name).append("=").append(value).append("\n");
            }

            Field[] declaredFields = Build.VERSION.class.getDeclaredFields();
            for (Field field : declaredFields) {
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(null).toString();
                phoneInfo.append(name).append("=").append(value).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneInfo.toString();
    }

    // 获取应用程序的版本名称
    private String getVersionInfo() {
        // Without init the context is null, the call throws, and the fallback text below is
        // returned.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "版本号未知";
    }

    /**
     * Returns false only for a null throwable; any other input returns true, even if the file
     * write fails or the context is unset.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        //保存到本地日志
        if(null != context){
            try {
                // MODE_PRIVATE overwrites crash.bin, so only the latest crash's stack trace is
                // kept.
                FileOutputStream fos = context.openFileOutput("crash.bin", Context.MODE_PRIVATE);
                PrintWriter pw = new PrintWriter(fos);
                ex.printStackTrace(pw);
                pw.close();
                fos.close();
            }catch (Exception e){

            }
        }
        return true;
    }

    public void init(Context ctx) {
        context = ctx;
        // Saved before being replaced so that uncaughtException can still hand a crash back to the
        // earlier handler.
        defalutHandler = Thread.getDefaultUncaughtExceptionHandler();// 获取系统默认的异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this);// 将当前实例设为系统默认的异常处理器
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.e("捕获到一个crash.............., User Na\r\n" +
                "捕获的错误信息\r\n"+getErrorInfo(ex)+
                "   获取手机的硬件信息\n\r"+getMobileInfo()+
                "  获取手机的版本信息\r\n "+getVersionInfo()+"\r\n"
                +thread.getName());
        // Because handleException returns true for any non-null throwable, the earlier handler is
        // called only when ex is null and one was saved.
        if (!handleException(ex) && defalutHandler != null) { // 如果自定义异常没有到处理,则交给系统处理异常
            defalutHandler.uncaughtException(thread, ex);
        } else {
            try {
                // Short pause before relaunching; an interruption just ends the wait early.
                Thread.sleep(500);// 程序休眠500毫秒
            } catch (InterruptedException e) {
            }
            if(context!= null){
                // 获取当前app包名的默认启动页并重新启动
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                    // Needed because the stored context may not be an activity, and starting an
                    // activity from outside one requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
           com.solmeno.id3.sdk.PagerManager.finishAll();
            // Ends the current process after the restart intent is sent and all tracked pages are
            // finished.
            Process.killProcess(Process.myPid());
        }
    }

}
