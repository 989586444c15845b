/*
 * Creates dynamic proxies whose handler forwards each call to a delegate object. On each call the
 * handler finds the called method again by declaring class name, method name and parameter types
 * through the delegate's class loader and invokes that method, so an interface loaded by one
 * loader can drive an object from another. Exceptions thrown by the delegate are rethrown as they
 * are, without wrapping.
 */
package proxy;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Helpers for dynamic proxies that forward calls to a delegate, resolving each called method
 * through the delegate's own class loader.
 */
public class ProxyUtils {

    /**
     * Returns null for a null handler; otherwise the proxy class is defined in ProxyUtils' own
     * class loader and implements only iface.
     */
    public static <T> T newProxy(Class<T> iface, InvocationHandler handler) {
        if (handler == null) return null;
        return iface.cast(Proxy.newProxyInstance(
                ProxyUtils.class.getClassLoader(),
                new Class[] { iface },
                handler
        ));
    }

    // On eng/userdebug builds a key carrying the ":dev" suffix matches as well.
    public static boolean containsOrDevVariant(Collection<String> set, String key) {
        if (set.contains(key)) return true;
        return isDebugBuild() && set.contains(key + ":dev");
    }

    public static InvocationHandler handlerFor(Object delegate) {
        if (delegate == null) return null;
        return new DelegatingHandler(delegate);
    }

    private static class DelegatingHandler implements InvocationHandler {
        private final Object delegate;

        public DelegatingHandler(Object delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // The method is looked up again on every call; nothing is cached.
            ClassLoader loader = delegate.getClass().getClassLoader();
            try {
                Method target = resolveMethod(method, loader);
                return target.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                // The delegate's own exception is rethrown unwrapped, checked or not; other
                // reflection failures become a RuntimeException naming the method.
                sneakyThrow(e.getTargetException());
                return null; // unreachable
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

    public static Method resolveMethod(Method declared, ClassLoader delegateClassLoader) {
        try {
            // The class is initialized as it loads. getDeclaredMethod finds only methods declared
            // on that exact class, not inherited ones, and lookup failures are rethrown unchanged.
            Class<?> declaringClass = Class.forName(
                    declared.getDeclaringClass().getName(),
                    true,
                    delegateClassLoader
            );
            return declaringClass.getDeclaredMethod(declared.getName(), declared.getParameterTypes());
        } catch (ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    private static boolean isDebugBuild() {
        String type = Build.TYPE;
        return "eng".equals(type) || "userdebug".equals(type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
