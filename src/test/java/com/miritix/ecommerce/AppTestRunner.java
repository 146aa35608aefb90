package com.miritix.ecommerce;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Method;

/**
 * Robolectric's runner, with the stub server's classes left to the JVM's own class loader, so a
 * test sees the state of the one server that runs beside it (see stubs/server), and the app's
 * background work finished inside each test (AppHost.finishAppWork).
 */
public class AppTestRunner extends RobolectricTestRunner {
    public static final String QUALIFIERS = "w360dp-h800dp";

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.")
                .build();
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // AppHost as the test's sandbox loaded it, before Robolectric tears the application down.
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppHost.class.getName()).getMethod("finishAppWork").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
