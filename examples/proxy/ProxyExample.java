/*
 * Shows ProxyUtils putting a KitchenScale behind the Scale interface: newProxy takes the handler
 * that handlerFor makes from a delegate. The test prints the proxy's class name, a converted
 * weight and unit, and the proxy made with a null delegate.
 */
package proxy;

import org.junit.Test;

/** Wraps a delegate in a proxy for an interface and prints what the calls return. */
public class ProxyExample {

    public interface Scale {
        float weigh(float grams);
        String unit();
    }

    public static class KitchenScale implements Scale {
        /**
         * Grams to kilograms: 1250 gives 1.25.
         */
        public float weigh(float grams) { return grams / 1000f; }
        public String unit() { return "kg"; }
    }

    @Test
    public void run() {
        Scale scale = ProxyUtils.newProxy(Scale.class, ProxyUtils.handlerFor(new KitchenScale()));
        System.out.println("proxy class: " + scale.getClass().getSimpleName());
        System.out.println("weigh(1250) -> " + scale.weigh(1250f) + " " + scale.unit());
        System.out.println("handlerFor(null) -> " + ProxyUtils.newProxy(Scale.class, ProxyUtils.handlerFor(null)));
    }
}
