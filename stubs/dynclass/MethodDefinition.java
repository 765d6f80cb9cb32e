/*
 * Stand-in for the dynclass library's MethodDefinition, which no registry serves. The class generation is handed to
 * ByteBuddy (net.bytebuddy). Only what this program calls.
 */
package dynclass;

import java.lang.reflect.Method;

/**
 * A method that a generated class declares: same name, parameters and return type as the given method. Calls to it
 * go to the generated object's InvocationHandler.
 */
public class MethodDefinition {
    private final Method method;

    /**
     * @param method the method whose signature the generated method has
     */
    public MethodDefinition(Method method) {
        this.method = method;
    }

    Method getMethod() {
        return method;
    }
}
