/*
 * Static registry of lazily created implementations of IBuildQuery, ILogWrapper and
 * IShellExecutorBattery. Each setter records only the first class given for its slot and ignores
 * later calls. The first get on a slot builds the instance through the class's no-argument
 * constructor and returns that same object afterward. Calling a getter before its setter throws
 * NullPointerException, because the slot is still null.
 */
package com.torlelin.uiautomator.test.monitor;

import com.torlelin.uiautomator.test.utils.ILogWrapper;
import com.torlelin.uiautomator.test.utils.UiaSupplier;

@StaUiAutomatorCommonIdentical
public class ImplReg {

    private static LazyInitializer<IBuildQuery> msBuildQuery;

    public static void setBuildQuery(Class<? extends IBuildQuery> implClass) {
        if (ImplReg.msBuildQuery == null) {
            ImplReg.msBuildQuery = LazyInitializer.of(implClass);
        }
    }

    public static synchronized IBuildQuery getBuildQuery() {
        return ImplReg.msBuildQuery.get();
    }

    private static LazyInitializer<ILogWrapper> msLogWrapper;

    public static void setLogWrapper(Class<? extends ILogWrapper> implClass) {
        if (ImplReg.msLogWrapper == null) {
            ImplReg.msLogWrapper = LazyInitializer.of(implClass);
        }
    }

    public static synchronized ILogWrapper getLogWrapper() {
        return ImplReg.msLogWrapper.get();
    }

    private static LazyInitializer<IShellExecutorBattery> msShellExecutorBattery;

    public static void setShellExecutorBattery(Class<? extends IShellExecutorBattery> implClass) {
        if (ImplReg.msShellExecutorBattery == null) {
            ImplReg.msShellExecutorBattery = LazyInitializer.of(implClass);
        }
    }

    public static synchronized IShellExecutorBattery getShellExecutorBattery() {
        return ImplReg.msShellExecutorBattery.get();
    }

    private static class LazyInitializer<T> {

        /**
         * Volatile so the unsynchronized first read in get sees a fully published reference.
         */
        private volatile T ref = null;
        private UiaSupplier<T> initializer;

        private LazyInitializer(UiaSupplier<T> initializer) {
            this.initializer = initializer;
        }

        static <X> LazyInitializer<X> of(UiaSupplier<X> initializer) {
            return new LazyInitializer<X>(initializer);
        }

        static <X> LazyInitializer<X> of(final Class<? extends X> implClass) {
            return new LazyInitializer<X>(new UiaSupplier<X>() {

                @Override
                public X get() {
                    try {
                        return implClass.newInstance();
                    } catch (InstantiationException e) {
                        // Checked reflection failures are wrapped in RuntimeException so get needs
                        // no throws clause.
                        throw new RuntimeException(implClass.getSimpleName() + "() has thrown an exception", e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Access to " + implClass.getSimpleName() + "() is restricted", e);
                    }
                }

            });
        }

        T get() {
            if (ref == null) {
                synchronized (this) {// double-checked locking
                    // The initializer is dropped after its one run, so if it returned null, ref
                    // stays null and later calls return null without retrying.
                    if (ref == null && initializer != null) {
                        ref = initializer.get();
                        initializer = null;
                    }
                }
            }

            return ref;
        }

        /**
         * Reads the reference without creating it, so it returns null until the first get has run.
         */
        synchronized T getDontInitialize() {
            return ref;
        }

        // Prevents any later initialization and returns the current reference
        synchronized T blockInitialization() {
            initializer = null;
            return ref;
        }
    }
}
