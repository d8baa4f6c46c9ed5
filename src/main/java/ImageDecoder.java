/**
 * Fallback decoder for image data that is not PNG, used only when the platform cannot decode it.
 * The server sends PNG, so no other format is decoded: decode reports failure (non-zero).
 */
public final class ImageDecoder {
	public int width;
	public int height;
	public int[] pixels;

	public ImageDecoder() {
	}

	/**
	 * Returns 0 when width, height and pixels (ARGB) were filled.
	 */
	public int decode(byte[] data, int offset, int length) {
		return 1;
	}
}
