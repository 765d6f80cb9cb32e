/*
 * Builds objects whose chosen methods are forwarded by name to another object. createJdkProxy
 * makes a java.lang.reflect.Proxy over every interface of an existing object; calls whose name
 * matches an overridden method go to the delegate, and the rest go to the original object.
 * defineProxyClass uses dynclass to generate a subclass of a base class that also implements its
 * interfaces, routing the listed methods to a target. The ByName helpers look up public
 * no-argument methods on the delegate and feed them to these two paths.
 */
package com.nordedex.core.documents;

import dynclass.ClassCreator;
import dynclass.ClassDefinition;
import dynclass.MethodDefinition;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProxyFactory {

    /**
     * The method must be public and take no arguments, since getMethod is called with null
     * parameter types; a missing method surfaces as a RuntimeException.
     */
    public static Object createProxyByName(Object returnProxyBase, String delegateProxyMethodName, Object delegateProxy) {
        try {
            Method method = delegateProxy.getClass().getMethod(delegateProxyMethodName, (Class[])null);
            return createJdkProxy(returnProxyBase, new Method[] {method}, delegateProxy);
        } catch ( NoSuchMethodException e ) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every name must match a public no-argument method of the delegate; the first missing one
     * aborts the whole call.
     */
    public static Object createProxyByNames(Class classToWrap, String[] methodNames, Object delegatingProxy) {
        try {
            List<Method> methods = new ArrayList<Method>();
            for(String methodName : methodNames) {
                Method delegatingMethod = delegatingProxy.getClass().getMethod(methodName, (Class[])null);
                methods.add(delegatingMethod);
            }
            return defineProxyClass(classToWrap, methods.toArray(new Method[0]), delegatingProxy);
        } catch ( NoSuchMethodException e ) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates and instantiates a class based on the given base class that also implements the base class's interfaces.
     * Invoking an overridden method will result in the same-named method being invoked on the target object.
     *
     * @param baseclass the base class from which the generated class is defined.
     * @param methods   the methods to override; each is invoked on the target.
     * @param target    the object the overridden methods are invoked on.
     * @return an instance of the class, or null if it could not be instantiated.
     */
    public static Object defineProxyClass(Class baseclass, Method[] methods, Object target) {
        Set<Class> interfaces = new HashSet<Class>();
        collectInterfaces(baseclass, interfaces);

        MethodDefinition[] methodDefinitions = new MethodDefinition[methods.length];

        int idx = 0 ;
        for(Method m : methods) {
            methodDefinitions[idx++] = new MethodDefinition(m);
        }

        ClassDefinition classDefinition = new ClassDefinition(baseclass,
                interfaces.toArray(new Class[interfaces.size()]),
                methodDefinitions);

        // The generated class is defined in the base class's loader, so it can see the same types
        // the base class sees.
        Class proxyClass = ClassCreator.defineClass(baseclass.getClassLoader(), classDefinition);

        InvocationHandler methodHandler = new TargetMethodHandler(target, methods);
        try {
            return ClassCreator.newInstance(proxyClass, methodHandler);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Routes by method name only, so overloads that share a name all go to the first listed method
     * with that name.
     */
    private static class TargetMethodHandler implements InvocationHandler {
        private Object target;
        private Method[] methods;

        public TargetMethodHandler(Object target, Method[] methods) {
            this.target = target;
            this.methods = methods;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            for(Method m : methods) {
                if(name.equals(m.getName()))  {
                    return m.invoke(target, args);
                }
            }
            // Reached when the generated class calls a method that is not in the list given to
            // defineProxyClass.
            throw new RuntimeException("should not get here");
        }
    }



    /**
     * The result can be cast only to interfaces gathered from the object's class hierarchy, never
     * to the class itself.
     */
    public static Object createJdkProxy(Object intendedClass, Method[] overriddenMethods, Object delegatingProxy) {
        Set<Class> interfaces = new HashSet<Class>();
        collectInterfaces(intendedClass.getClass(), interfaces);

        InvocationHandler methodHandler = new ObjectMethodProxyHandler(intendedClass, overriddenMethods, delegatingProxy);

        return Proxy.newProxyInstance(intendedClass.getClass().getClassLoader(),
                interfaces.toArray(new Class[0]),
                methodHandler);
    }

    /**
     * target receives every call not overridden; delegate receives calls whose name matches one of
     * the overridden methods.
     */
    private static class ObjectMethodProxyHandler implements InvocationHandler {
        private Object target;
        private Method[] methods;
        private Object delegate;

        /**
         * Object's methods are resolved once so invoke can tell them apart with Method.equals.
         */
        private static Method hashCodeMethod;
        private static Method equalsMethod;
        private static Method toStringMethod;

        static{
            try {
                hashCodeMethod = Object.class.getMethod("hashCode", (Class[])null);
                equalsMethod = Object.class.getMethod("equals", Object.class);
                toStringMethod = Object.class.getMethod("toString", (Class[])null);

            } catch ( NoSuchMethodException e ) {
                throw new NoSuchMethodError(e.getMessage());
            }
        }
        private ObjectMethodProxyHandler(Object target, Method[] methods, Object delegate) {
            this.target = target;
            this.methods = methods;
            this.delegate = delegate;
            try {
                hashCodeMethod = Object.class.getMethod("hashCode", (Class[])null);
                equalsMethod = Object.class.getMethod("equals", Object.class);
                toStringMethod = Object.class.getMethod("toString", (Class[])null);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                Class<?> decl = method.getDeclaringClass();
                // hashCode, equals and toString use proxy identity instead of reaching target or
                // delegate; proxies only dispatch these three Object methods, so any other one is
                // unexpected.
                if (decl == Object.class) {
                    // Handle Object.class methods
                    if (method.equals(hashCodeMethod)) {
                        return identityHashCode(proxy);
                    } else if (method.equals(equalsMethod)) {
                        return identityEquals(proxy, args[0]);
                    } else if (method.equals(toStringMethod)) {
                        return defaultToString(proxy);
                    } else {
                        throw new InternalError(
                                "unexpected Object method dispatched: " + method);
                    }
                } else {
                    String name = method.getName();
                    for(Method m : methods) {
                        if(name.equals(m.getName()))  {
                            return m.invoke(delegate, args);
                        }
                    }
                    // A name that is not overridden goes to the original object, whose class
                    // declares the interface being called.
                    return method.invoke(target, args);
                }
            } catch (InvocationTargetException e) {
                // The exception thrown inside the called method is rethrown unwrapped; it is not
                // caught by the clause below, because catch clauses of one try do not catch each
                // other's throws.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Walks superclasses and superinterfaces depth-first, adding only interfaces; Object and null
     * end the walk, and the Set drops duplicates.
     */
    private static void collectInterfaces(Class c, Set<Class> outputSet) {
        if(c == null || c == Object.class) return;
        if(c.isInterface()) {
            outputSet.add(c);
        }
        collectInterfaces(c.getSuperclass(), outputSet);
        Class[] interfaces = c.getInterfaces();
        for(Class interfaceClass : interfaces) {
            collectInterfaces(interfaceClass, outputSet);
        }
    }

    @SuppressWarnings({"UnnecessaryBoxing"})
    private static Integer identityHashCode(Object proxy) {
        return Integer.valueOf(System.identityHashCode(proxy));
    }

    @SuppressWarnings({"UnnecessaryBoxing"})
    private static Boolean identityEquals(Object proxy, Object other) {
        return (proxy == other ?
                Boolean.TRUE : Boolean.FALSE);
    }

    private static String defaultToString(Object proxy) {
        // proxy.hashCode() goes back through the handler to identityHashCode, so this matches
        // Object's default format for the proxy.
        return proxy.getClass().getName() + '@' +
                Integer.toHexString(proxy.hashCode());
    }
}
