/*
 * Stand-in for the dynclass library's ClassCreator, which no registry serves. The class generation is handed to
 * ByteBuddy (net.bytebuddy). Only what this program calls.
 */
package dynclass;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;

/**
 * Generates classes from {@link ClassDefinition}s. A generated class is named
 * {@code DynGeneratedClass_<base class name>_<n>}; each of its declared methods calls the InvocationHandler given to
 * {@link #newInstance}. A definition asked for again gets the class generated the first time.
 */
public class ClassCreator {
    private static final String CLASS_NAME_PREFIX = "DynGeneratedClass_";
    private static final String HANDLER_FIELD = "dynclass$handler";

    private static final AtomicInteger classCount = new AtomicInteger();
    private static final Map<List<Object>, Class<?>> definedClasses = new ConcurrentHashMap<>();

    /**
     * @param classLoader the loader that can see the base class and interfaces; the generated class is loaded by a
     *                    child of it
     * @param definition  what to generate
     * @return the generated class
     */
    public static Class<?> defineClass(ClassLoader classLoader, ClassDefinition definition) {
        List<Object> key = Arrays.asList(classLoader, definition.getKey());
        return definedClasses.computeIfAbsent(key, k -> generate(classLoader, definition));
    }

    /**
     * @param generatedClass a class returned by {@link #defineClass}
     * @param handler        receives the calls of the declared methods
     * @return a new instance, made with the base class's empty constructor
     * @throws ReflectiveOperationException if the instance can't be made
     */
    public static Object newInstance(Class<?> generatedClass, InvocationHandler handler) throws ReflectiveOperationException {
        Object instance = generatedClass.getDeclaredConstructor().newInstance();
        Field field = generatedClass.getDeclaredField(HANDLER_FIELD);
        field.setAccessible(true);
        field.set(instance, handler);
        return instance;
    }

    private static Class<?> generate(ClassLoader classLoader, ClassDefinition definition) {
        Class<?> baseClass = definition.getBaseClass();
        DynamicType.Builder<?> builder = new ByteBuddy()
                .subclass(baseClass)
                .name(CLASS_NAME_PREFIX + baseClass.getName() + "_" + classCount.incrementAndGet())
                .implement(definition.getInterfaces())
                .defineField(HANDLER_FIELD, InvocationHandler.class, Visibility.PRIVATE);
        for (MethodDefinition methodDefinition : definition.getMethods()) {
            Method method = methodDefinition.getMethod();
            builder = builder.defineMethod(method.getName(), method.getReturnType(), Visibility.PUBLIC)
                    .withParameters(method.getParameterTypes())
                    .throwing(method.getExceptionTypes())
                    .intercept(InvocationHandlerAdapter.toField(HANDLER_FIELD));
        }
        return builder.make().load(classLoader, ClassLoadingStrategy.Default.WRAPPER).getLoaded();
    }
}
