/*
 * Shows a set of article images in a swipeable full-screen pager, with pinch-to-zoom and panning
 * of the current image, a toggled bottom menu and index label, and actions to save the image to
 * the device gallery or share the article. The launch data arrives through startFrom's intent and
 * is written back in onSaveInstanceState under the same keys. The pager's touch listener moves the
 * shared mode field between NORMAL, ZOOM and DRAG. A separate GestureDetector, fed from
 * dispatchTouchEvent, handles taps. initGallery must run after the views are found in onCreate,
 * because it wires the adapter and listeners onto them.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ArticleImageAdapter;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticleImageView;
import com.qualeto.android.view.ImageGalleryViewPager;
import com.qualeto.android.view.ShareMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ImageGalleryActivity extends TrackedRoboActivity {
    private static final String EXTRA_IMAGE_URLS = "imgUrls";
    private static final String EXTRA_INITIAL_INDEX = "initialIndex";
    private static final String EXTRA_ARTICLE_INFO = "articleInfo";

    /**
     * NORMAL lets single-finger touches fall through to the pager so it can swipe pages; ZOOM is
     * set after a pinch step and DRAG while a zoomed image is panned.
     */
    private enum Mode {
        ZOOM, NORMAL, DRAG
    };

    private Mode mode;
    /**
     * Size of the current image after the last scale step; both stay 0 until the first pinch,
     * which onDoubleTap relies on.
     */
    private int currentWidth, currentHeight;
    private ArrayList<String> imgUrls;
    private int initialIndex;
    private ArticleImageAdapter adapter;
    private ArticleInfo articleInfo;

    @Inject
    private DisplayMetrics displayMetrics;
    private Animation slideOutToBottom, slideFromBottom;
    private TextView imgIndex;
    private LinearLayout bottomMenuGallery;
    private GestureDetector detector;
    private ImageGalleryViewPager imgViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        // startFrom and onSaveInstanceState write the same three keys, so whichever bundle is
        // returned here carries them.
        Bundle extras = getExtras(savedInstanceState);
        imgUrls = extras.getStringArrayList(EXTRA_IMAGE_URLS);
        initialIndex = extras.getInt(EXTRA_INITIAL_INDEX);
        articleInfo = (ArticleInfo) extras.getParcelable(EXTRA_ARTICLE_INFO);

        slideOutToBottom = AnimationUtils.loadAnimation(this, R.anim.gallery_menu_slide_out_to_bottom);
        slideFromBottom = AnimationUtils.loadAnimation(this, R.anim.gallery_menu_slide_from_bottom);
        imgIndex = (TextView) findViewById(R.id.img_index);
        bottomMenuGallery = (LinearLayout) findViewById(R.id.bottom_menu_gallery);

        imgViewPager = (ImageGalleryViewPager) findViewById(R.id.img_view_pager);
        initGallery();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(EXTRA_IMAGE_URLS, imgUrls);
        outState.putInt(EXTRA_INITIAL_INDEX, initialIndex);
        outState.putParcelable(EXTRA_ARTICLE_INFO, articleInfo);
        super.onSaveInstanceState(outState);
    }

    private void updateDisplayIndex(int position) {
        // Converts the zero-based pager position to a one-based label, e.g. position 0 of 5 images
        // is shown with 1 and 5.
        imgIndex.setText(String.format(getResources().getString(R.string.gallery_img_index), position + 1,
                adapter.getCount()));
    }

    private void initGallery() {
        adapter = new ArticleImageAdapter(this, imgUrls);
        imgViewPager.setAdapter(adapter);
        imgViewPager.setCurrentItem(initialIndex);
        updateDisplayIndex(initialIndex);
        // Keeps the index label in step with the pager whenever a new page settles; the other two
        // callbacks are not needed.
        imgViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                updateDisplayIndex(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        imgViewPager.setOnTouchListener(new View.OnTouchListener() {
            private int lastX;
            private int lastY;
            private int firstX;
            private int firstY;
            private float beforeSpacing;
            private float afterSpacing;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A single-finger touch in NORMAL mode returns false so the pager can swipe;
                // anything else is consumed here.
                if (mode != Mode.NORMAL || !(event.getPointerCount() == 1)) {
                    switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records where the finger grips the image relative to its left and top
                        // edges, so panning keeps that point under the finger; e.g. a finger at
                        // x=300 on an image whose left is -100 gives firstX=400.
                        if (mode != Mode.NORMAL) {
                            ArticleImageView imgView = adapter.getImgsMap().get(imgViewPager.getCurrentItem());
                            // initial point down
                            lastX = (int) event.getX();
                            lastY = (int) event.getY();
                            firstX = lastX - imgView.getLeft();
                            firstY = lastY - imgView.getTop();
                            mode = Mode.DRAG;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // The 5 px floor ignores two pointers that land almost on top of each
                        // other, where the spacing would be too small to scale from.
                        if (event.getPointerCount() == 2 && spacing(event) > 5f) {
                            beforeSpacing = spacing(event);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 2 && spacing(event) > 5f) {
                            afterSpacing = spacing(event);
                            // Scaling is incremental: the baseline moves to the new spacing after
                            // each step, e.g. 200 then 212 passes 12 and makes 212 the new
                            // baseline.
                            float distance = afterSpacing - beforeSpacing;
                            if (Math.abs(distance) > 5f) {
                                setGalleryImageLayout(distance);
                                beforeSpacing = afterSpacing;
                            }
                            // Breaking here stops a two-finger move from also being treated as a
                            // drag.
                            break;
                        }
                        if (mode == Mode.DRAG && event.getPointerCount() == 1) {
                            setGalleryImagePosition(firstX, firstY, (int) event.getX(), (int) event.getY());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mode != Mode.NORMAL) {
                            lastX = (int) event.getX();
                            lastY = (int) event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // When one of two fingers lifts and the image is smaller than the screen
                        // in either dimension, a zero distance is passed, which sets mode back to
                        // NORMAL.
                        if (event.getPointerCount() == 2
                                && (currentWidth < displayMetrics.widthPixels || currentHeight < displayMetrics.heightPixels)) {
                            setGalleryImageLayout(0);
                        }
                        break;
                    default:
                        break;
                    }
                    return true;
                }
                return false;
            }
        });
        // Leaves a 5 px gap between adjacent pages.
        imgViewPager.setPageMargin(5);
        // Detector callbacks come from dispatchTouchEvent, so taps are seen even when the pager
        // listener consumes the event.
        detector = new GestureDetector(new ViewPagerGestureDetector());
        // Set last so the pager starts in swipe mode.
        mode = Mode.NORMAL;
    }

    private void setGalleryImageLayout(float distance) {
        // Zero distance is the reset signal and returns to NORMAL; any other value marks a zoom.
        mode = (distance == 0 ? Mode.NORMAL : Mode.ZOOM);
        ArticleImageView imgView = adapter.getImgsMap().get(imgViewPager.getCurrentItem());
        if (imgView != null) {
            imgView.setScale(distance);
            // The stored size is what the pointer-up and double-tap checks compare against the
            // screen size.
            currentWidth = imgView.getWidth();
            currentHeight = imgView.getHeight();
        }
    }

    private void setGalleryImagePosition(int firstX, int firstY, int currX, int currY) {
        ArticleImageView imgView = adapter.getImgsMap().get(imgViewPager.getCurrentItem());
        // New bounds keep the grip offset: with firstX=400 and the finger at 500, the left edge
        // goes to 100.
        int left = currX - firstX;
        int top = currY - firstY;
        int right = imgView.getWidth() + currX - firstX;
        int bottom = imgView.getHeight() + currY - firstY;
        int disX = 0;
        // A left edge at or past the screen's left, or a right edge at or inside the screen's
        // right, means the image would uncover the background; the right-edge check runs second
        // and wins when both hold.
        if (left >= 0) {
            disX = left;
        }
        if (right <= displayMetrics.widthPixels) {
            disX = right - displayMetrics.widthPixels;
        }
        if (disX != 0) {
            // Instead of moving the image, it slides from the overshoot offset back to its current
            // place over 300 ms. E.g. left=100 on a 1080 px screen with a 1500 px image gives
            // disX=100.
            TranslateAnimation trans = new TranslateAnimation(disX, 0, 0, 0);
            trans.setDuration(300);
            imgView.startAnimation(trans);
        } else {
            imgView.layout(left, top, right, bottom);
        }
    }

    /** 两个手指之间的距离 */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void close(View view) {
        finish();
    }

    public void download(View view) {
        // Uses the application context, so the toasts do not need this activity.
        new DownloadTask(getApplicationContext()).execute();
    }

    private class DownloadTask extends QualetoAsyncTask<String> {

        protected DownloadTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            ToastUtil.show(context, R.string.toast_img_saving, Toast.LENGTH_SHORT);
        }

        @Override
        public String call() throws Exception {
            int index = imgViewPager.getCurrentItem();
            File imgCache = Utils.getImageCacheFile(context, adapter.getItem(index));
            return MediaStore.Images.Media.insertImage(getContentResolver(), imgCache.getPath(), imgUrls.get(index), null);
        }

        @Override
        protected void onSuccess(String url) throws Exception {
            // insertImage returns the new entry's URL, or null when the insert failed, which picks
            // the message shown.
            if (url != null) {
                ToastUtil.show(context, getString(R.string.toast_img_save_success), Toast.LENGTH_SHORT);
            } else {
                ToastUtil.show(context, getString(R.string.toast_img_save_fail), Toast.LENGTH_SHORT);
            }
        }
    }

    public void share(View view) {
        new ShareMenu(this).show(articleInfo);
    }

    /**
     * The collection is copied into an ArrayList because the intent only takes string lists of
     * that type.
     */
    public static void startFrom(Activity activity, ArticleInfo articleInfo, Collection<String> imgUrls,
            int initialIndex) {
        Intent intent = new Intent(activity, ImageGalleryActivity.class);
        intent.putExtra(EXTRA_ARTICLE_INFO, articleInfo);
        intent.putStringArrayListExtra(EXTRA_IMAGE_URLS, new ArrayList<String>(imgUrls));
        intent.putExtra(EXTRA_INITIAL_INDEX, initialIndex);
        activity.startActivityForResult(intent, R.id.request_code_image_gallery_activity);
    }

    private class ViewPagerGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Each tap slides the bottom menu in or out depending on whether it is shown, and
            // flips the index label's visibility with it.
            Utils.startAnimation(bottomMenuGallery,
                    bottomMenuGallery.isShown() ? slideOutToBottom : slideFromBottom,
                    bottomMenuGallery.isShown() ? View.INVISIBLE : View.VISIBLE);
            imgIndex.setVisibility(imgIndex.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Resets only when both dimensions differ from the screen's; otherwise closes. A never
            // zoomed image has no stored size.
            if (currentWidth != 0 && currentWidth != displayMetrics.widthPixels && currentHeight != displayMetrics.heightPixels) {
                setGalleryImageLayout(0);
            } else {
                finish();
            }
            return true;
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event goes to the detector first; the super result is returned so the detector
        // never swallows events meant for the pager.
        detector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes on the child activity's result code as this activity's own, so the activity that
        // called startFrom receives it.
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
    }

}
