/*
 * Shows remote images in ImageViews through the injected AQuery instance, choosing day or night
 * placeholder drawables from the skin mode stored in preferences. The public display methods show
 * the placeholder directly when the id or URL is null. Otherwise they pass the URL either to load,
 * which queues a cached AQuery image request, or to createRoundImage, which masks the downloaded
 * bitmap into a circle. Placeholder bitmaps are decoded once per resource id and kept in a map
 * shared by all requests. The class is a Guice singleton, and the network, timeout and cache
 * limits its constructor sets are AQuery's static settings, so they apply to every AQuery request.
 */
package com.qualeto.android.model.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

@Singleton
public class ImageLoader {

    @Inject
    private PreferencesHelper prefHelper;

    private AQuery aq;
    /**
     * Decoded placeholder bitmaps keyed by drawable resource id; getDefaultImage fills it lazily
     * and nothing here removes entries.
     */
    private SparseArray<Bitmap> defaultImages;

    @Inject
    public ImageLoader(AQuery aq) {
        this.aq = aq;
        // At most two concurrent downloads, a 2000 ms timeout and up to 200 bitmaps in AQuery's
        // memory cache.
        AjaxCallback.setNetworkLimit(2);
        AjaxCallback.setTimeout(2000);
        BitmapAjaxCallback.setCacheLimit(200);
        defaultImages = new SparseArray<Bitmap>();
    }

    /**
     * big selects the "b" avatar variant instead of "m" in getAvatarPath.
     */
    public void displayAvatar(String mid, ImageView iv, boolean big) {
        int defaultImg;
        if (isDayMode()) {
            defaultImg = R.drawable.default_user_avatar;
        } else {
            defaultImg = R.drawable.default_user_avatar_night;
        }
        if (mid == null) {
            iv.setImageResource(defaultImg);
        } else {
            load(getAvatarPath(mid, big), iv, null, defaultImg);
        }
    }

    public void displayAvatar(String mid, ImageView iv) {
        displayAvatar(mid, iv, false);
    }

    public void displayItemImage(String imageUrl, ImageView iv) {
        displayImage(imageUrl, iv, null,
                isDayMode() ? R.drawable.default_item_picture
                        : R.drawable.default_item_picture_night);
    }

    public void displayImage(String imageUrl, ImageView iv, ProgressBar pb, int defaultImage) {
        if (imageUrl == null) {
            iv.setImageResource(defaultImage);
        } else {
            load(imageUrl, iv, pb, defaultImage);
        }
    }

    /**
     * Round avatars always request the small "m" variant.
     */
    public void displayRoundAvatar(String mid, ImageView iv) {
        if (mid == null) {
            iv.setImageResource(isDayMode() ? R.drawable.default_round_avatar : R.drawable.default_round_avatar_night);
        } else {
            createRoundImage(getAvatarPath(mid, false), iv);
        }
    }

    public void displayRoundImage(String imageUrl, ImageView iv) {
        if (imageUrl == null) {
            iv.setImageResource(isDayMode() ? R.drawable.default_round_avatar : R.drawable.default_round_avatar_night);
        } else {
            createRoundImage(imageUrl, iv);
        }
    }

    /**
     * The callback replaces AQuery's own display step. It takes a square of the shorter side from
     * the top-left corner, so a 120x80 bitmap gives an 80x80 output. It then paints an opaque
     * circle and draws the bitmap over it with SRC_IN, so only the pixels inside the circle
     * survive.
     */
    private void createRoundImage(String imageUrl, ImageView iv) {
        BitmapAjaxCallback cb = new BitmapAjaxCallback() {
            @Override
            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                int width = Math.min(bm.getWidth(), bm.getHeight());
                final Bitmap output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(0xff424242);
                canvas.drawCircle(width / 2f, width / 2f, width / 2f, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                final Rect srcRect = new Rect(0, 0, width, width);
                canvas.drawBitmap(bm, srcRect, srcRect, paint);

                iv.setImageBitmap(output);
            }
        };
        int defaultImage;
        if (isDayMode()) {
            defaultImage = R.drawable.default_round_avatar;
        } else {
            defaultImage = R.drawable.default_round_avatar_night;
        }
        // The preset bitmap is shown in the view while the download runs.
        cb.preset(getDefaultImage(defaultImage));
        // Memory and file cache on, no target width, the placeholder resource as the fallback, and
        // the masking callback.
        aq.id(iv).image(imageUrl, true, true, 0, defaultImage, cb);
    }

    /**
     * For example, mid "42" with big false gives the configured or default host followed by
     * "profile_images/m42".
     */
    private String getAvatarPath(String mid, boolean big) {
        // The system property qualeto.static.url points the avatar host elsewhere.
        return System.getProperty("qualeto.static.url", "http://static.site.example/") + "profile_images/" + (big ? "b" : "m") + mid;
    }

    private void load(String imageUrl, ImageView iv, ProgressBar pb, int defaultImg) {
        if (pb != null) {
            // The progress bar is registered on the shared AQuery object before the request is
            // built, so the request that follows uses it.
            aq.progress(pb);
        }
        // The decoded placeholder is the preset shown during loading, and the final 0 selects no
        // animation.
        aq.id(iv).image(imageUrl, true, true, 0, defaultImg, getDefaultImage(defaultImg), 0);
    }

    private Bitmap getDefaultImage(int defaultImg) {
        // Resource id 0 means no placeholder, so the method returns null without touching the
        // cache.
        if (defaultImg == 0) {
            return null;
        }
        Bitmap defaultImage = defaultImages.get(defaultImg);
        if (defaultImage == null) {
            defaultImage = BitmapFactory.decodeResource(aq.getContext().getResources(), defaultImg);
            defaultImages.put(defaultImg, defaultImage);
        }
        return defaultImage;
    }

    public SkinMode skinMode() {
        // This is read again on every display call, so a skin change takes effect on the next
        // load.
        return prefHelper.get(SkinMode.class, "current_skin",
                SkinMode.DAY);
    }

    public boolean isDayMode() {
        return skinMode() == SkinMode.DAY;
    }
}
