package graphics;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import render.InputSurfaceController;

/** Used to manage cached texture pages. Abstracts OpenGL context loss, which requires textures to be reloaded, and packs textures into larger ones. */
public class TextureCache {
    /**
     * Null until init runs, so init must come before any other use.
     */
    protected static Map<String, CacheGroup> groups;
    protected static Set<String> pinnedGroups = new HashSet<>();
    protected static Map<Integer, BitmapTexture> buffers = new HashMap<Integer, BitmapTexture>();
    /**
     * The context last given to restore; releases use it.
     */
    protected static GL10 gl;
    /**
     * Released pages are kept here for reuse by takeFromPool, matched by exact size.
     */
    protected static List<TexturePage> pool = new ArrayList<>();
    protected static File cacheDir;

    public static int generation = 0;
    public static float textureScale = 1;

    /** Destroys and resets all texture pages. */
    public static void invalidateAll() {
        // Pages are destroyed rather than pooled, since the pool is emptied below as well.
        for(CacheGroup group : groups.values()) {
            group.release(true);
        }
        groups = new HashMap<String, TextureCache.CacheGroup>();

        for(BitmapTexture buff : buffers.values()) {
            buff.release(gl);
        }
        buffers.clear();

        for(TexturePage page : pool) {
            page.release(gl);
        }
        pool.clear();
    }

    protected static TexturePage takeFromPool(int w, int h) {
        int count = pool.size();

        for(int i = 0; i < count; i++) {
            TexturePage page = pool.get(i);
            if(page.getWidth() != w || page.getHeight() != h) {
                continue;
            }

            // Returning right after removal means the shifted indices never matter.
            pool.remove(i);
            return page;
        }

        return new TexturePage(w, h);
    }

    protected static void deleteCacheFile(String name) {
        File f = new File(cacheDir, name + ".cache");
        f.delete();
    }

    /** Initializes the TextureCache. */
    public static void init(Context context) {
        groups = new HashMap<String, CacheGroup>();
        cacheDir = context.getFilesDir();
    }

    /** Obtain a Texture object from a group of images. */
    public static Texture getTexture(String group, String name, TextureImage[] images, int[][] sizes) {
        CacheGroup g = groups.get(group);
        if(g == null) {
            g = new CacheGroup();
            g.name = group;
            groups.put(group, g);
        }
        return g.getTexture(name, images, sizes);
    }

    protected static void writeCache(String name, TextureImage[] images) {
        try {
            // The file holds an int count followed by each image's own encoding. Failures are
            // printed and dropped, so texture placement still succeeds.
            File file = new File(cacheDir, name + ".cache");

            FileOutputStream fo = new FileOutputStream(file);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fo, 8192));

            out.writeInt(images.length);
            for(int i = 0; i < images.length; i++) {
                images[i].writeTo(out);
            }

            out.flush();
            out.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void restore(GL10 gl) {
        TextureCache.gl = gl;

        // A null context is stored without reloading anything.
        if(gl != null) {
            for(CacheGroup group : groups.values()) {
                group.reload(gl);
            }
        }
    }

    /**
     * current is the index of the page tried first, and -1 means the group has no pages. pageByKey
     * and keyCoords share keys, and the stored sizes are what unplace needs.
     */
    protected static class CacheGroup {
        protected String name;
        protected List<TexturePage> pages = new ArrayList<TexturePage>();
        protected int current = -1;

        protected Map<String, TexturePage> pageByKey = new HashMap<String, TexturePage>();
        protected Map<String, int[][]> keyCoords = new HashMap<String, int[][]>();

        protected int pageWidth = 1024, pageHeight = 1024;

        /** Reloads all pages after an OpenGL context loss. */
        public void reload(GL10 gl) {
            // Loop through all pages and reload/regenerate the textures
            for(int i = 0; i < pages.size(); i++) {
                pages.get(i).reload(gl);
            }
        }

        /** When releasing a group, destroy pages if it won't be used again, otherwise add them back to the pool. */
        public void release(boolean destroy) {
            for(int i = 0; i < pages.size(); i++) {
                TexturePage page = pages.get(i);

                // destroy frees the GL textures. Otherwise pages are detached and pooled for
                // reuse.
                if(destroy) {
                    page.release(gl);
                } else {
                    page.detach();
                    pool.add(pages.get(i));
                }
            }
            pages.clear();
            current = -1;

            // Cache files are written only in standard view mode, so they are removed only then.
            if(InputSurfaceController.useStandardView) {
                for(String key : pageByKey.keySet()) {
                    deleteCacheFile(key);
                }
            }
            pageByKey.clear();
            keyCoords.clear();
        }

        public Texture getTexture(String key, TextureImage[] images, int[][] sizes) {
            // Re-adding a key frees its old placement first.
            if(pageByKey.containsKey(key)) {
                evict(key);
            }

            // Check if this is the first page in the group
            if(current == -1) {
                pages.add(takeFromPool(pageWidth, pageHeight));
                if(pinnedGroups.contains(name)) {
                    // Pages of pinned groups are made non-evictable
                    pages.get(pages.size() - 1).setEvictable(false);
                }
                current = 0;
            }

            // Attempt to place the texture in the current page
            TexturePage page = pages.get(current);
            if(page.place(images, sizes)) {
                // Successfully placed the texture; return it
                pageByKey.put(key, page);
                keyCoords.put(key, sizes);
                if(InputSurfaceController.useStandardView) writeCache(key, images);
                // The page itself serves as the Texture.
                return page;
            } else {
                int start = current;
                // Loop through each page in the group to find space for the new texture
                while(true) {
                    // Tries every other page once, wrapping around. With 3 pages and current 1,
                    // the order is 1, 2, 0. On success, current stays at that page.
                    current = ++current % pages.size();
                    if(current == start) {
                        break; // All pages have been full-checked
                    }
                    page = pages.get(current);
                    if(page.place(images, sizes)) {
                        // There was space; return the texture
                        pageByKey.put(key, page);
                        keyCoords.put(key, sizes);
                        if(InputSurfaceController.useStandardView) writeCache(key, images);
                        return page;
                    }
                }

                // No space was found; create a new page and place it there
                page = takeFromPool(pageWidth, pageHeight);
                // A fresh page; an image that does not fit here cannot fit anywhere.
                pages.add(page);
                if(pinnedGroups.contains(name)) {
                    // Pages of pinned groups are made non-evictable
                    pages.get(pages.size() - 1).setEvictable(false);
                }

                if(page.place(images, sizes)) {
                    pageByKey.put(key, page);
                    keyCoords.put(key, sizes);
                    // Later requests try the new page first.
                    current = pages.size() - 1;
                    if(InputSurfaceController.useStandardView) writeCache(key, images);
                    return page;
                } else {
                    throw new IllegalArgumentException("Image file is too large.");
                }
            }
        }

        public void evict(String key) {
            // Get the texture page containing this image and remove it
            TexturePage page = pageByKey.remove(key);
            if(page == null) {
                return; // This image was not included in any pages
            }

            page.unplace(keyCoords.remove(key));
            if(InputSurfaceController.useStandardView) deleteCacheFile(key);

            // An empty page goes back to the pool unless it is current. current resets to 0
            // because removal shifts indices.
            if(page.isEmpty() && page != pages.get(current)) {
                // Page is empty; remove page
                pool.add(page);
                pages.remove(page);
                current = 0;
            }
        }
    }
}
