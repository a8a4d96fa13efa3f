package gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL device, which Robolectric does not have: a GL10 that records every call made
 * on it, in order, and hands out texture names on glGenTextures. Nothing is drawn; every other
 * call answers 0, false or null.
 */
public class RecordingGL implements InvocationHandler {

    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }
    }

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
    private final List<Call> calls = new ArrayList<>();
    private int nextTexture = 1;

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        calls.add(new Call(method.getName(), args == null ? new Object[0] : args.clone()));
        if (method.getName().equals("glGenTextures")) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                names[(Integer) args[2] + i] = nextTexture++;
            }
        }
        Class<?> type = method.getReturnType();
        if (type == int.class) return 0;
        if (type == boolean.class) return false;
        return null;
    }

    /** The calls of that name, oldest first. */
    public synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call c : calls) {
            if (c.name.equals(name)) found.add(c);
        }
        return found;
    }
}
