package unnamed;

/**
 * One animation: the sprite frame numbers it steps through, and how many of them are used.
 */
public class AnimSet {

    public int[] frames;
    public int frameCount;

    public AnimSet(int n) {
        frames = new int[n];
        frameCount = n;
    }
}
