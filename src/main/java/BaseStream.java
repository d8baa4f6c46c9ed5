import java.io.IOException;
import java.io.InputStream;

public abstract class BaseStream extends InputStream{

    public int readByte() throws IOException {
        return -1;
    }
    public int readChunk(int i) {

        return -1;
    }
    public int getLength() {
        return -1;
    }
    
    public InputStream openRange(int numSkip, TaskContext2 ctx) throws IOException {
    	return null;
    }

    public String getLabel(int i){
    	return null;
    }
}
