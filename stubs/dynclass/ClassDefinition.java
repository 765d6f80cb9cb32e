/*
 * Stand-in for the dynclass library's ClassDefinition, which no registry serves. The class generation is handed to
 * ByteBuddy (net.bytebuddy). Only what this program calls.
 */
package dynclass;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * What {@link ClassCreator} generates: a subclass of a base class that also implements the given interfaces and
 * declares the given methods.
 */
public class ClassDefinition {
    private final Class<?> baseClass;
    private final Class<?>[] interfaces;
    private final MethodDefinition[] methods;

    /**
     * @param baseClass  the class to extend; it must be public, not final, and have an empty constructor
     * @param interfaces the interfaces to implement
     * @param methods    the methods to declare (overriding those of the base class with the same signature)
     */
    public ClassDefinition(Class<?> baseClass, Class<?>[] interfaces, MethodDefinition[] methods) {
        this.baseClass = baseClass;
        this.interfaces = interfaces;
        this.methods = methods;
    }

    Class<?> getBaseClass() {
        return baseClass;
    }

    Class<?>[] getInterfaces() {
        return interfaces;
    }

    MethodDefinition[] getMethods() {
        return methods;
    }

    /**
     * @return a value equal for definitions that generate the same class
     */
    List<Object> getKey() {
        Method[] signatures = new Method[methods.length];
        for (int i = 0; i < methods.length; i++) {
            signatures[i] = methods[i].getMethod();
        }
        return Arrays.asList(baseClass, new HashSet<>(Arrays.asList(interfaces)), new HashSet<>(Arrays.asList(signatures)));
    }
}
