// Stand-in for javax.comm.CommPort (old Java Communications API): the members EIPrinter uses.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
    protected String name;

    public String getName() {
        return name;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void close();

    @Override
    public String toString() {
        return name;
    }
}
