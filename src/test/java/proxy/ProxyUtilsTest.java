/*
 * Checks the reflection helpers behind dynamic proxies. It covers matching an interface method to
 * its copy in an unrelated class loader and forwarding a proxy's calls to a delegate that does not
 * implement the proxy's interface. It also covers the outcomes for a null delegate, a thrown
 * checked exception and a class that cannot be loaded, and a key lookup whose ':dev' form counts
 * only on builds whose type is not user.
 */
package proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ProxyUtilsTest {

    public interface Greeter {
        String greet(String name);
    }

    public static class Hello implements Greeter {
        public String greet(String name) { return "hello " + name; }
    }

    @Test
    public void proxyForwardsToDelegateInAnotherLoader() throws Exception {
        // The class file sits one package below the classpath root, so resolving ".." against it
        // gives that root.
        URL root = new URL(getClass().getResource("ProxyUtilsTest.class"), "..");
        // With a null parent only the bootstrap loader is consulted, so Hello and Greeter are
        // defined again here as classes distinct from the test's own.
        try (URLClassLoader other = new URLClassLoader(new URL[] { root }, null)) {
            Object delegate = other.loadClass(Hello.class.getName()).getDeclaredConstructor().newInstance();
            assertFalse(delegate instanceof Greeter);

            Method resolved = ProxyUtils.resolveMethod(Greeter.class.getMethod("greet", String.class), other);
            assertNotSame(Greeter.class, resolved.getDeclaringClass());
            assertSame(other, resolved.getDeclaringClass().getClassLoader());

            // Method.invoke with this Greeter's method would throw on the foreign Hello, so the
            // call succeeds only if the handler matches the method across loaders.
            Greeter proxy = ProxyUtils.newProxy(Greeter.class, ProxyUtils.handlerFor(delegate));
            assertEquals("hello ada", proxy.greet("ada"));
        }
    }

    @Test
    public void errorPaths() throws Exception {
        assertNull(ProxyUtils.newProxy(Greeter.class, ProxyUtils.handlerFor(null)));

        IOException thrown = new IOException("disk");
        Callable<?> delegate = () -> { throw thrown; };
        Callable<?> proxy = ProxyUtils.newProxy(Callable.class, ProxyUtils.handlerFor(delegate));
        try {
            // Callable.call declares Exception, so the IOException is expected exactly as thrown,
            // not wrapped.
            proxy.call();
            fail();
        } catch (IOException e) {
            assertSame(thrown, e);
        }

        try (URLClassLoader empty = new URLClassLoader(new URL[0], null)) {
            ProxyUtils.resolveMethod(Greeter.class.getMethod("greet", String.class), empty);
            fail();
        } catch (Exception e) { // thrown unwrapped though undeclared
            assertEquals(ClassNotFoundException.class, e.getClass());
        }
    }

    @Test
    public void devVariantMatchesOnlyOnDebugBuilds() {
        List<String> keys = Arrays.asList("camera", "scale:dev");
        for (String type : new String[] { "eng", "userdebug", "user" }) {
            // Plain keys match on every build type; the ':dev' key matches only on eng and
            // userdebug.
            ShadowBuild.setType(type);
            assertTrue(ProxyUtils.containsOrDevVariant(keys, "camera"));
            assertEquals(!type.equals("user"), ProxyUtils.containsOrDevVariant(keys, "scale"));
        }
    }
}
