/**
 * A checked exception with no fields or methods of its own, told apart only by its type.
 */
public final class CancelException extends Exception {
}
