package graphics;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * One GL texture that TextureCache packs images into. Each image takes a free place on the page
 * and is uploaded there the next time the page is bound.
 */
public class TexturePage extends BitmapTexture {

    protected static class Placement {
        /** x, y, width, height on the page. */
        protected int[] place;
        protected TextureImage image;
        /** The image's pixels, kept to fill a texture made for a new GL context. */
        protected int[] pixels;

        protected Placement(int[] place, TextureImage image) {
            this.place = place;
            this.image = image;
            this.pixels = image.pixels;
        }
    }

    protected List<Placement> placements = new ArrayList<Placement>();
    /** Placements not uploaded into the current texture yet. */
    protected List<Placement> pending = new ArrayList<Placement>();
    /** The GL context the texture was made in. */
    protected GL10 context;
    protected boolean evictable = true;

    public TexturePage(int w, int h) {
        width = w;
        height = h;
        scale = TextureCache.textureScale;
        pendingBitmaps = new ArrayList<Bitmap>();
        pendingX = new ArrayList<Integer>();
        pendingY = new ArrayList<Integer>();
    }

    /**
     * Finds a place for every image, or returns false and changes nothing. Each place is written
     * into sizes[i] as x, y, width, height.
     */
    public synchronized boolean place(TextureImage[] images, int[][] sizes) {
        List<int[]> taken = new ArrayList<int[]>();
        for (int i = 0; i < images.length; i++) {
            int[] spot = findSpot(images[i].getWidth(), images[i].getHeight(), taken);
            if (spot == null) {
                return false;
            }
            taken.add(spot);
        }
        for (int i = 0; i < images.length; i++) {
            int[] spot = taken.get(i);
            System.arraycopy(spot, 0, sizes[i], 0, 4);
            Placement p = new Placement(spot, images[i]);
            placements.add(p);
            pending.add(p);
        }
        return true;
    }

    /**
     * Tries the top-left corner and the right and lower neighbours of every taken place, taking the
     * topmost, then leftmost, that lies on the page and overlaps nothing.
     */
    protected int[] findSpot(int w, int h, List<int[]> taken) {
        List<int[]> used = new ArrayList<int[]>(taken);
        for (Placement p : placements) {
            used.add(p.place);
        }
        List<int[]> candidates = new ArrayList<int[]>();
        candidates.add(new int[] { 0, 0 });
        for (int[] r : used) {
            candidates.add(new int[] { r[0] + r[2], r[1] });
            candidates.add(new int[] { r[0], r[1] + r[3] });
        }
        int[] best = null;
        for (int[] c : candidates) {
            if (c[0] + w > width || c[1] + h > height) {
                continue;
            }
            if (best != null && (c[1] > best[1] || (c[1] == best[1] && c[0] >= best[0]))) {
                continue;
            }
            boolean free = true;
            for (int[] r : used) {
                if (c[0] < r[0] + r[2] && r[0] < c[0] + w && c[1] < r[1] + r[3] && r[1] < c[1] + h) {
                    free = false;
                    break;
                }
            }
            if (free) {
                best = c;
            }
        }
        return best == null ? null : new int[] { best[0], best[1], w, h };
    }

    /** Frees the places given as place wrote them. */
    public synchronized void unplace(int[][] sizes) {
        for (int[] s : sizes) {
            for (int i = placements.size() - 1; i >= 0; i--) {
                Placement p = placements.get(i);
                if (p.place[0] == s[0] && p.place[1] == s[1]) {
                    placements.remove(i);
                    pending.remove(p);
                }
            }
        }
    }

    public synchronized boolean isEmpty() {
        return placements.isEmpty();
    }

    /** Forgets every place, so the page can be pooled and filled again. */
    public synchronized void detach() {
        placements.clear();
        pending.clear();
    }

    public void setEvictable(boolean evictable) {
        this.evictable = evictable;
    }

    /**
     * A texture made in another GL context is gone: it is made again and every image uploaded again.
     * The context it was made in changes nothing.
     */
    public synchronized void reload(GL10 gl) {
        if (!loaded || gl == context) {
            return;
        }
        loaded = false;
        TextureCache.generation--;
        pending.clear();
        for (Placement p : placements) {
            p.image = new TextureImage(p.pixels, p.place[2], p.place[3]);
            pending.add(p);
        }
    }

    @Override
    public synchronized void bind(GL10 gl) {
        if (!loaded) {
            context = gl;
        }
        super.bind(gl);
        for (Placement p : pending) {
            p.image.upload(gl, p.place[0], p.place[1]);
        }
        pending.clear();
    }
}
