/*
 * Forwards each write, flush and close to target, a public field that may be replaced between
 * calls; array writes first pass a range check.
 */
import java.io.IOException;
import java.io.OutputStream;

public class DelegatingOutputStream extends OutputStream
{
  public OutputStream target;

  public DelegatingOutputStream(OutputStream target)
  {
    this.target = target;
  }

  public void write(int b) throws IOException {
    this.target.write(b);
  }

  public void write(byte[] b)
    throws IOException
  {
    write(b, 0, b.length);
  }

  public void write(byte[] buffer, int offset, int length)
    throws IOException
  {
    // Any negative term sets the sign bit of the OR: buffer length 10, offset 8, length 4 gives 10
    // - 12 = -2 and throws, and an offset + length that overflows also turns negative.
    if ((offset | length | buffer.length - (length + offset) | offset + length) < 0) {
      throw new IndexOutOfBoundsException();
    }
    this.target.write(buffer, offset, length);
  }

  public void flush()
    throws IOException
  {
    this.target.flush();
  }

  public void close()
    throws IOException
  {
    this.target.close();
  }
}
