/**
 * Screen rectangle of a link, for pointer hit tests. link is the cursor offset of the owning link.
 */
public final class HitRegion {
	public int x;
	public int y;
	public int width;
	public int height;
	public int link;

	public HitRegion(int x, int y, int width, int height, int link) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.link = link;
	}
}
