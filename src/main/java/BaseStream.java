/*
 * Abstract InputStream whose five entry methods return -1 or null until a subclass overrides them;
 * concrete subclasses still must supply read().
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseStream extends InputStream{

    public int findManifest() throws IOException {
        return -1;
    }
    public int getEntrySize(int index) {

        return -1;
    }
    public int getLength() {
        return -1;
    }
    
    public InputStream openEntry(int index, TaskContext2 ctx) throws IOException {
    	return null;
    }

    public String getLabel(int i){
    	return null;
    }
}
