/*
 * Finds an application context, and wraps interface implementations so their calls run on
 * Android's main thread. wrapToMain returns a dynamic proxy for the given interface. A call made
 * on the main thread goes straight to the target and returns its result. A call from any other
 * thread is posted to a main-looper Handler and returns null at once, so the caller never sees the
 * target's result.
 */
package me.ele.upgrademanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import me.ele.foundation.Application;

class Util {

    /**
     * A null context falls back to the application-wide context.
     */
    public static Context findAppContext(Context context) {
        return context == null ? Application.getApplicationContext() : context.getApplicationContext();
    }

    public static <T> T wrapToMain(Class<T> type, final T target) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {

            // One Handler per proxy, bound to the main looper, so posted calls run in the order
            // they were posted.
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    return method.invoke(target, args);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                method.invoke(target, args);
                            } catch (InvocationTargetException e) {
                                if (e.getTargetException() instanceof RuntimeException) {
                                    throw (RuntimeException) e.getTargetException();
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    });
                    return null;
                }
            }
        });
    }
}
