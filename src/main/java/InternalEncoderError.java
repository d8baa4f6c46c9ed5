/**
 * Thrown by deflate when mode is not 0, 1 or 2.
 */
public final class InternalEncoderError extends VirtualMachineError {
  /**
   * Creates a InternalEncoderError with no detailed message.
   */
  public InternalEncoderError() {
    super();
  }

  /**
   * Creates a InternalEncoderError with the given detailed message.
   */
  public InternalEncoderError(String message) {
    super(message);
  }

}
