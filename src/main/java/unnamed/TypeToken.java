package unnamed;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A type, including its generic arguments, captured at run time.
 */
public final class TypeToken {

    public final Type type;

    private TypeToken(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * The type argument of the capture's generic superclass, or the given class when that
     * superclass takes none.
     */
    public static TypeToken fromCapture(TypeCapture capture, Class fallback) {
        Type superclass = capture.getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            return new TypeToken(((ParameterizedType) superclass).getActualTypeArguments()[0]);
        }
        return new TypeToken(fallback);
    }
}
