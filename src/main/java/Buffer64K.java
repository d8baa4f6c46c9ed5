/** 
 * A BitBuffer created with a size of 65536.
 */
public final class Buffer64K extends BitBuffer
{
  public Buffer64K()
  {
    super(65536);
  }
}
