/*
 * Reads serialized objects and resolves their classes with a chosen class loader.
 */
package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Resolves the classes of the stream with the given class loader.
 */
public class LoaderObjectInputStream extends ObjectInputStream {
    public final ClassLoader classLoader;

    public LoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
        // The ObjectInputStream constructor reads the stream header at once, so a stream without a
        // valid header throws IOException here.
        super(in);
        this.classLoader = classLoader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Passing false loads the class without running its static initializers. A name the loader
        // cannot find throws ClassNotFoundException.
        return Class.forName(desc.getName(), false, classLoader);
    }
}
