package com.calnedor.funfortoddlers;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scaling, bitmap loading, and various utility methods.
 */
public class ScreenUtils {
    private static Typeface typeface;

    /**
     * Layout sizes are authored at this design size. Each scale factor is the screen side divided
     * by the matching design side.
     */
    private static int designWidth = 1477;
    private static int designHeight = 832;

    /**
     * These stay 1 until configureScreen runs.
     */
    private static float widthScale = 1;
    private static float heightScale = 1;

    public static int screenWidth;
    public static int screenHeight;

    private static boolean scaleDown;
    private static double memoryScale = 1d;

    private static Random random;

    /**
     * Reference-counted drawable.
     */
    private static class CachedDrawable {
        private BitmapDrawable drawable;
        private int refCount;

        CachedDrawable(BitmapDrawable d) {
            drawable = d;
            refCount = 0;
        }

        void release() {
            refCount--;
        }

        void acquire() {
            refCount++;
        }
    }

    static boolean enabled = true;
    static int pending;
    static boolean wideScreen;

    /**
     * Both maps are guarded by synchronizing on imageCache and kept in step, with one entry per
     * cached resource.
     */
    private static final Map<Integer, CachedDrawable> imageCache = new HashMap<>();
    private static final Map<Bitmap, Integer> bitmapIds = new HashMap<>();

    /**
     * Scale a value by the height factor.
     * @param x original value
     * @return scaled value according to device size
     */
    static float scaleByHeight(float x) {
        return x * heightScale;
    }

    /**
     * Scale a given width according to base device size.
     * @param x width
     * @return scaled width
     */
    public static int scaleWidth(int x) {
        // Rounds up, so 100 at widthScale 1.2999 becomes 130, not 129.
        return (int) Math.ceil(x * widthScale);
    }

    /**
     * Scale float width, return rounded up value.
     * @param x the original value
     * @return the scaled value
     */
    public static int scaleWidthCeil(float x) {
        return (int) Math.ceil(x * widthScale);
    }

    /**
     * Height scaler for float, return rounded up value.
     * @param x the value to scale
     * @return the scaled value
     */
    public static int scaleHeightCeil(float x) {
        return (int) Math.ceil(x * heightScale);
    }

    /**
     * Set window flags to go into immersive mode.
     * @param w the window
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static void hideSystemUi(Window w) {
        // Sticky immersive mode lets bars reappear briefly on a swipe and then hide again. The
        // LAYOUT flags keep content sized as if the bars were hidden, so layout does not jump.
        int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        w.getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * Amount to scale down background images given reported VM heap size.
     * @param act current activity
     */
    private static void computeMemoryScale(Context act) {
        ActivityManager am = (ActivityManager)act.getSystemService(Context.ACTIVITY_SERVICE);
        int sizeMb = am.getMemoryClass();

        final int desired = 105;
        // Tiers relative to 105 MB: up to 35 MB gives 0.35, 36 to 78 MB gives 0.6, and 79 to 105
        // MB gives 0.75. Larger heaps keep full size from KitKat on. 105 MB itself still scales,
        // because the comparison is <=.
        double memoryRatio = sizeMb / (double)desired;
        if (memoryRatio <= 0.34d) {
            memoryScale = 0.35d;
            scaleDown = true;
        } else if (memoryRatio <= 0.75d) {
            // A float literal widened to double: 0.6f becomes about 0.6000000238, while 0.75f is
            // exact.
            memoryScale = 0.6f;
            scaleDown = true;
        } else if (memoryRatio <= 1d) {
            memoryScale = 0.75f;
            scaleDown = true;
        } else {
            memoryScale = 1d;
            scaleDown = false;

            if (!isKitKatOrLater()) {
                // before kitkat large heaps still get scaled down
                memoryScale = 0.75d;
                scaleDown = true;
            }
        }

        Log.v("memory", "heapsize: " + sizeMb + " scale down factor " + memoryScale + ", memory ratio " + memoryRatio);
    }

    /**
     * @return is jellybean mr2 or newer
     */
    public static boolean isJellyBeanMr2OrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * @return is kitkat or newer
     */
    private static boolean isKitKatOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    /**
     * Kill current app process.
     */
    static void killProcess() {
        int pid = android.os.Process.myPid();
        Log.d("tusan", "killing process " + pid);
        // This ends the process at once; nothing after this call is expected to run.
        android.os.Process.killProcess(pid);
    }

    /**
     * Play soundpool effect at full volume.
     * @param s soundpool to use
     * @param soundId sound id to play
     */
    public static int playSound(SoundPool s, int soundId) {
        return playSoundWithVolume(s, soundId, 1f);
    }

    /**
     * Play soundpool effect at given volume, return stream id.
     * @param s soundpool to use
     * @param soundId sound id to play
     * @param volume 0 - 1
     */
    public static int playSoundWithVolume(SoundPool s, int soundId, float volume) {
        int streamId = 0;

        // A soundId of 0 or a null pool skips playback. 0 also means failure from play(), so
        // callers see 0 as "no stream". The arguments are priority 1, no loop, and normal rate.
        if (soundId != 0 && s != null) {
            try {
                streamId = s.play(soundId, volume, volume, 1, 0, 1);
            } catch (Exception e) {
                Log.e("playsound", "soundpool probably null", e);
            }
        }

        return streamId;
    }

    /**
     * Center 'move' view on target.
     * @param move view to reposition
     * @param target view to center on
     */
    public static void centerViewOn(View move, View target) {
        // Uses layout param sizes, not measured sizes, so both views need explicit pixel sizes;
        // MATCH_PARENT and WRAP_CONTENT are negative constants. Example: a target at x 100 with
        // width 200 and a moved view of width 50 gives x 175.
        float targetYPos = target.getY();
        float targetXPos = target.getX();

        float targetYCenter = target.getLayoutParams().height / 2f + targetYPos;
        float targetXCenter = target.getLayoutParams().width / 2f + targetXPos;

        float emojiYCenter = move.getLayoutParams().height / 2f;
        float emojiXCenter = move.getLayoutParams().width / 2f;

        float emojiY  = targetYCenter - emojiYCenter;
        float emojiX  = targetXCenter - emojiXCenter;

        move.setY(emojiY);
        move.setX(emojiX);
    }

    /**
     * Recycle background.
     * @param v view to clear background
     */
    public static synchronized void recycleBackground(View v) {
        // The background is detached before its bitmap is recycled, so the view never draws a
        // recycled bitmap.
        if (v != null && v.getBackground() != null) {
            if (v.getBackground() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) v.getBackground()).getBitmap();
                if (b != null && !b.isRecycled()) {
                    setViewBackground(v, null);
                    recycleBitmap(b);
                }
            }
        }
    }

    /**
     * Recycle bitmap; may be cached.
     *
     * Cached bitmaps are only recycled once their last reference is released,
     * so bitmaps can be shared across views.
     *
     * @param bitmap bitmap to recycle
     */
    static void recycleBitmap(Bitmap bitmap) {
        // For a cached bitmap acquired twice, the first call drops the count to 1 and keeps the
        // bitmap. The second drops it to 0, recycles the bitmap and removes both map entries.
        synchronized (imageCache) {
            if (bitmap != null) {
                Integer resId = bitmapIds.get(bitmap);
                if (resId == null) {
                    // not cached, recycle directly
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                else {
                    // Not null, because entries are added to and removed from both maps together
                    // under this lock.
                    CachedDrawable drawable = imageCache.get(resId);
                    drawable.release();
                    if (drawable.refCount <= 0 && !bitmap.isRecycled()) {
                        // remove from cache and recycle when last reference released
                        bitmapIds.remove(bitmap);
                        bitmap.recycle();
                        imageCache.remove(resId);

                        Log.d("image", "recycleBitmap cached image: " + bitmap
                                + ", bitmapToResId.size " + bitmapIds.size()
                                + ", imageCache.size " + imageCache.size());
                    }
                }
            }
        }
    }

    /**
     * Recycle image view image and clear its background.
     * @param current image view to recycle from
     */
    static synchronized void recycleImage(ImageView current) {
        if (current != null && current.getDrawable() != null  ) {
            if (current.getDrawable() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) current.getDrawable()).getBitmap();
                if (b != null && !b.isRecycled()) {
                    current.setImageDrawable(null);
                    setViewBackground(current, null);
                    recycleBitmap(b);
                }
            }
        }
    }

    /**
     * Reset tint on background or image view.
     * @param v view to apply filter on
     */
    static void resetTint(ImageView v) {
        // Colour 0 is fully transparent, so SRC_ATOP paints nothing and undoes tintView. Both
        // methods prefer the background, so they act on the same drawable.
        if (v.getBackground() != null) {
            Drawable drawable = v.getBackground();
            drawable.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        } else if (v.getDrawable() != null) {
            Drawable drawable = v.getDrawable();
            drawable.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        }

        v.invalidate();
    }

    /**
     * Kill process and restart app from scratch.
     * @param context current activity
     */
    static void restartApp(Context context) {
        int pid = android.os.Process.myPid();
        Log.d("tusan", "restart app process " + pid);
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP drops activities
        // above ParentActivity.
        final Intent i = new Intent(context.getApplicationContext(), ParentActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);


        // The pause gives the start request time to leave the process before it is killed. It
        // blocks the calling thread.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        killProcess();
    }

    /**
     * Set drawable as view background.
     * @param v view
     * @param d the drawable
     */
    public static void setViewBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    /**
     * Turn drawable into cached image drawable on view background.
     * @param val resources
     * @param v view
     * @param id resource id
     */
    public static void setBackgroundResource(Resources val, View v, int id) {
        BitmapDrawable bmapDrawable = ScreenUtils.loadCachedDrawable(val, id);

        setViewBackground(v, bmapDrawable);
    }

    /**
     * Load, size, and set drawable on view background.
     * @param val resources
     * @param v view
     * @param id resource id
     */
    static void setBackgroundSized(Resources val, View v, int id) {
        BitmapDrawable bmapDrawable = ScreenUtils.loadCachedDrawable(val, id);
        setViewBackground(v, bmapDrawable);

        // Width and height scale independently, so the aspect ratio shifts when the two factors
        // differ.
        BitmapFactory.Options dimensions = decodeBounds(val, id);

        int newHeight = ScreenUtils.scaleHeight(dimensions.outHeight);
        int newWidth = ScreenUtils.scaleWidth(dimensions.outWidth);

        v.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
    }

    /**
     * Set background to cached image, fit by height and use width scaled at same ratio.
     * @param val resources
     * @param v view
     * @param id resource id
     */
    public static void setBackgroundFitHeight(Resources val, View v, int id) {
        BitmapDrawable drawable = ScreenUtils.loadCachedDrawable(val, id);
        setViewBackground(v, drawable);

        BitmapFactory.Options dimensions = decodeBounds(val, id);
        // Fit by height keeps the aspect ratio. For example, a 400x200 image at heightScale 1.3
        // becomes 260 high and ceil(260 * 400 / 200) = 520 wide.
        int newHeight = ScreenUtils.scaleHeight(dimensions.outHeight);
        int newWidth = ScreenUtils.scaleRatioCeil(newHeight, dimensions.outHeight, dimensions.outWidth);

        v.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
    }

    /**
     * Set background fit by height with width at same ratio, both divided by scale.
     * @param val resources
     * @param v view
     * @param id resource id
     * @param scale divisor for the layout size
     */
    public static void setBackgroundScaled(Resources val, View v, int id, float scale) {
        BitmapDrawable drawable = ScreenUtils.loadCachedDrawable(val, id);
        setViewBackground(v, drawable);

        BitmapFactory.Options dimensions = decodeBounds(val, id);
        int newHeight = ScreenUtils.scaleHeight(dimensions.outHeight);
        int newWidth = ScreenUtils.scaleRatioCeil(newHeight, dimensions.outHeight, dimensions.outWidth);

        // scale must be above zero. The divided sizes are truncated, so 521 / 2 gives 260.
        v.setLayoutParams(new FrameLayout.LayoutParams((int)(newWidth / scale), (int)(newHeight / scale), Gravity.TOP | Gravity.START));
    }

    /**
     * Set width fit background and use height ratio.
     * @param val resources
     * @param v view
     * @param id resource id
     */
    static void setBackgroundFitWidth(Resources val, View v, int id) {
        BitmapDrawable drawable = ScreenUtils.loadCachedDrawable(val, id);
        setViewBackground(v, drawable);

        BitmapFactory.Options dimensions = ScreenUtils.decodeBounds(val, id);
        int newWidth = ScreenUtils.scaleWidth(dimensions.outWidth);
        int newHeight = ScreenUtils.scaleRatio(newWidth, dimensions.outWidth, dimensions.outHeight);

        v.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
    }

    /**
     * Tint background or source view image.
     * @param v image view
     * @param color tint color
     */
    public static void tintView(ImageView v, int color) {
        // SRC_ATOP paints only over opaque pixels, so transparent areas stay clear.
        if (v.getBackground() != null) {
            Drawable drawable = v.getBackground();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if (v.getDrawable() != null) {
            Drawable drawable = v.getDrawable();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        v.invalidate();
    }

    /**
     * Set shared typeface.
     * @param newTypeface typeface to keep
     */
    static void setTypeface(Typeface newTypeface) {
        typeface = newTypeface;
    }

    /**
     * Builds the android.resource URI prefix for this package.
     * @param context context
     */
    static void buildResourceUri(Context context) {
        String prefix =
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/";
    }

    /**
     * Set pixel screen details and compute scale factors from the base layout size.
     * @param act context
     * @param width screen width
     * @param height screen height
     */
    static void configureScreen(Context act, int width, int height) {
        // This must run before any scaling or decoding; until then both scale factors are 1 and
        // images are not scaled down. A portrait report of 1080x1920 still gives width 1920, with
        // widthScale about 1.300 and heightScale about 1.298.
        Log.d("wdith", "screen width " + width + ", height " + height + ", iphone5 height " + designHeight);
        // landscape: the longer side is the width
        int sw = Math.max(width, height);
        int sh = Math.min(width, height);

        screenWidth = sw;
        widthScale = sw / (float)designWidth;

        screenHeight = sh;
        heightScale = sh / (float)designHeight;

        computeMemoryScale(act);

        // Wide only when strictly wider than 16:9. 2340x1080, about 2.17, is wide; 1920x1080
        // equals 16:9 and is not.
        wideScreen = (double)screenWidth / (double)screenHeight > (16d/9d);
    }

    /**
     * Add view to parent after anchor position (or end if none).
     * @param add view to add
     * @param pos anchor view
     * @param parent parent group
     */
    public static void addViewAfter(View add, View pos, ViewGroup parent) {

        // indexOfChild returns -1 when pos is not a child, so the view is appended at the end.
        int pin = parent.indexOfChild(pos);
        if (pin >= 0) {
            parent.addView(add, pin + 1);
        } else {
            parent.addView(add);
        }
    }

    /**
     * Scale width and height for view layout.
     * @param res resources
     * @param v view
     * @param id resource id
     * @return scaled width of the resource
     */
    public static int applyBackgroundWidth(Resources res, View v, int id) {
        // The returned width uses widthScale, not the layout's ratio. At heightScale 1.3 and
        // widthScale 1.31, a 400x200 image is laid out 520 wide, but 524 is returned.
        BitmapFactory.Options dimensions = decodeBounds(res, id);
        int newHeight = ScreenUtils.scaleHeight(dimensions.outHeight);
        int newWidth = ScreenUtils.scaleRatioCeil(newHeight, dimensions.outHeight, dimensions.outWidth);

        v.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));

        return ScreenUtils.scaleWidth(dimensions.outWidth);
    }

    /**
     * Add view to parent before anchor position (or end if no such view).
     * @param val view to add
     * @param pos anchor view
     * @param parent parent group
     */
    public static void addViewBefore(View val, View pos, ViewGroup parent) {

        int pin = parent.indexOfChild(pos);
        if (pin >= 0) {
            parent.addView(val, pin);
        } else {
            parent.addView(val);
        }
    }

    /**
     * Scale layout params on view for resource width and height, divided by factor.
     * @param res resources
     * @param v view
     * @param id resource id
     * @param factor divisor for the layout size
     */
    public static void applyScaledLayout(Resources res, View v, int id, float factor) {
        BitmapFactory.Options dimensions = decodeBounds(res, id);
        int newHeight = ScreenUtils.scaleHeight(dimensions.outHeight);
        int newWidth = ScreenUtils.scaleRatioCeil(newHeight, dimensions.outHeight, dimensions.outWidth);

        v.setLayoutParams(new FrameLayout.LayoutParams((int)(newWidth / factor), (int)(newHeight / factor), Gravity.TOP | Gravity.START));
    }


    /**
     * Scale value that has initial source ratio into destination ratio and round up.
     * @param value     value to scale
     * @param srcRatio  the source to scale relative to
     * @param dstRatio  the destination value to scale to
     */
    public static int scaleRatio(float value, float srcRatio, float dstRatio) {
        // srcRatio must not be zero. Example: 260 with source 200 and destination 400 gives 520.
        return (int)Math.ceil((value * dstRatio) / srcRatio);
    }

    /**
     * Set volume on audio track.
     * @param t track
     * @param level volume
     */
    static void setTrackVolume(AudioTrack t, float level) {
        // AudioTrack.setVolume exists from API 21; older versions set both channels through
        // setStereoVolume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTrackVolumeApi21(t, level);
        } else {
            t.setStereoVolume(level, level);
        }
    }

    /**
     * Scale height given new width and the resource ratio.
     * @param res resources
     * @param newWidth target width
     * @param resId resource id
     * @return height
     */
    static int calcHeightFromWidth(Resources res, int newWidth, int resId) {
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, dimensions);

        int oldHeight = dimensions.outHeight;
        int oldWidth = dimensions.outWidth;

        // The product is computed in int before conversion, so newWidth * oldHeight must stay
        // below 2^31. Example: 520 wide for a 400x200 resource gives 260.
        return (int) Math.ceil((float)(newWidth * oldHeight) / (float)oldWidth);
    }

    /**
     * Set track volume from 0 to 1.
     * @param t track
     * @param volume volume
     */
    @TargetApi(21)
    private static void setTrackVolumeApi21(AudioTrack t, float volume) {
        t.setVolume(volume);
    }

    /**
     * Scale x value fit into old ratio unit to given new units.
     * @param x value
     * @param oldRatio old unit
     * @param newRatio new unit
     */
    public static int scaleRatioCeil(float x, float oldRatio, float newRatio) {
        return (int)Math.ceil((x * newRatio) / oldRatio);
    }

    /**
     * If both width and height are larger.
     * @param maxHeight height limit
     * @param maxWidth width limit
     * @param bitmap bitmap to check
     */
    private static boolean isLargerThan(int maxHeight, int maxWidth, Bitmap bitmap) {

        return bitmap.getHeight() > maxHeight && bitmap.getWidth() > maxWidth;
    }

    /**
     * Scale width given new height and the resource ratio.
     * @param res resources
     * @param newHeight target height
     * @param resId resource id
     * @return width
     */
    public static int calcWidthFromHeight(Resources res, int newHeight, int resId) {
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, dimensions);

        int oldHeight = dimensions.outHeight;
        int oldWidth = dimensions.outWidth;
        Log.d("calc", "calcWidthFromGivenHeight: height " + oldHeight + ", width " + oldWidth);

        // Same int product rule for newHeight * oldWidth.
        return (int) Math.ceil((float)(newHeight * oldWidth) / (float)oldHeight);
    }

    /**
     * Step level up or down between 0 and model and apply a logarithmic volume to the player.
     * @param currentLevel current level
     * @param direction step to add
     * @param m player
     * @param model maximum level
     * @param min maximum volume to apply
     * @return new level
     */
    private static int stepVolume(int currentLevel, int direction, MediaPlayer m, int model, float min) {
        // A null player leaves the level unchanged. Otherwise the level moves by direction and is
        // clamped to 0..model.
        if (m != null) {
            currentLevel += direction;
            if (currentLevel >= 0) {
                if (currentLevel > model) {
                    currentLevel = model;
                }
            } else {
                currentLevel = 0;
            }
            int max_volume = model;
            int volume = currentLevel;
            // The level maps to 1 - ln(model - level) / ln(model), clamped to 0..min. With model
            // 20, level 5 gives about 0.096, level 10 about 0.23, and level 0 gives 0. Level 19
            // gives 1, and level 20 gives infinity because ln(0) is negative infinity; both end at
            // the cap. model must be above 1, since ln(1) is 0 and level 0 would then give 0/0.
            float log1 = (float) Math.log(max_volume - volume) / (float) Math.log(max_volume);
            float vol = (float)(1-log1);

            if (vol < 0) {
                vol = 0;
            } else {
                if (vol > min) {
                    vol = min;
                }
            }

            // Volume is applied only while playing. An IllegalStateException from a player in a
            // bad state is logged, and the clamped level is still returned.
            try {
                if (m.isPlaying()) {
                    m.setVolume(vol, vol);
                }
            } catch (IllegalStateException e) {
                Log.e("funka", "udpatev", e);
            }
        }
        return currentLevel;
    }

    /**
     * Load drawable resource.
     * @param res resources
     * @param resId    resource id
     * @return bitmap drawable
     */
    public static BitmapDrawable loadCachedDrawable(Resources res, int resId) {

        BitmapDrawable drawable;

        // Only ids already in imageCache take the reference-counted path. Other ids are decoded
        // fresh on each call and are not cached, and recycleBitmap recycles their bitmap directly.
        if (imageCache.containsKey(resId)) {
            drawable = getCachedImage(res, resId);
        } else {
            drawable = decodeDrawable(res, resId, memoryScale, scaleDown);
        }

        return drawable;
    }

    /**
     * New bitmap drawable, scaled down by the given factor if requested.
     *
     * @param res resources
     * @param resId resource id
     * @param strategyScale scale factor
     * @param isScale0 whether to scale down
     * @return drawable
     */
    private static BitmapDrawable decodeDrawable(Resources res, int resId, double strategyScale, boolean isScale0) {

        BitmapDrawable result;

        if (isScale0) {
            BitmapFactory.Options dimensions = decodeBounds(res, resId);

            // For example, 1000x500 bounds at scale 0.6 give limits of 600x300.
            int w = (int)Math.ceil(dimensions.outWidth * strategyScale);
            int h = (int)Math.ceil(dimensions.outHeight * strategyScale);

            result = decodeScaledDrawable(res, h, w, resId);
        } else {
            // decode at original size without density scaling
            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            // inScaled false keeps the stored pixel size regardless of screen density.
            dimensions.inScaled = false;
            Bitmap b = BitmapFactory.decodeResource(res, resId, dimensions);

            result = new BitmapDrawable(res, b);
        }

        return result;
    }

    /**
     * Return cached bitmap drawable, loading it if needed, and add a reference.
     * @param res   the resources to load from
     * @param resId the resource id
     * @return cached bitmap wrapper
     */
    static BitmapDrawable getCachedImage(Resources res, int resId) {
        // Lookup, insert and acquire all run under the imageCache lock, so concurrent callers for
        // one id share a single bitmap. Each call adds one reference and must be balanced by one
        // recycleBitmap call.
        synchronized (imageCache) {
            CachedDrawable drawable = imageCache.get(resId);
            if (drawable == null) {
                drawable = new CachedDrawable(decodeDrawable(res, resId, memoryScale, scaleDown));
                imageCache.put(resId, drawable);
                // Reverse map, so recycleBitmap can find the entry from the bitmap alone.
                bitmapIds.put(drawable.drawable.getBitmap(), resId);
            } else {
                Log.d("image", "using cached image: resID " + resId);
            }

            drawable.acquire();

            return drawable.drawable;
        }
    }

    /**
     * Decode resource and scale it down if larger than the given size.
     * @param res resources
     * @param maxHeight height limit
     * @param maxWidth width limit
     * @param resId resource id
     */
    private static BitmapDrawable decodeScaledDrawable(Resources res, int maxHeight, int maxWidth, int resId) {

        // createScaledBitmap can return the same instance. The original is recycled only when a
        // new bitmap was made, so the returned drawable never holds a recycled bitmap.
        Bitmap b = BitmapFactory.decodeResource(res, resId);
        // Resizing happens only when both sides exceed the limits. A bitmap larger on one side
        // only keeps its decoded size.
        if (isLargerThan(maxHeight, maxWidth, b)) {
            Bitmap bscaled = Bitmap.createScaledBitmap(b, maxWidth, maxHeight, true);
            if (bscaled != b) {
                b.recycle();
            }
            b = bscaled;
        }

        return new BitmapDrawable(res, b);
    }

    /**
     * Linear fade in of player volume from start to target volume over the given time.
     * @param player player
     * @param fadeInMillis fade duration, at least 30 ms
     * @param startVolume volume to start from
     * @param targetMaxVolume volume to end at
     */
    static void fadeInVolume(MediaPlayer player, int fadeInMillis, float startVolume, float targetMaxVolume) {
        // Durations under 30 ms are raised to 30, which is one tick.
        int fadeMillis = 30;
        if (fadeInMillis >= 30) {
            fadeMillis = fadeInMillis;
        }

        // No fade is scheduled when the target is 0 or less, when the start is 1 or more, or when
        // the start is not below the target.
        if (targetMaxVolume > 1f) {
            targetMaxVolume = 1f;
        } else if (targetMaxVolume <= 0) {
            return;
        }

        if (startVolume < 0) {
            startVolume = 0;
        } else if (startVolume >= 1) {
            return;
        }

        float remainderVolume = targetMaxVolume - startVolume;
        if (remainderVolume <=0) {
            return;
        }
        // Ticks are 30 ms apart, so the fade takes fadeMillis / 30 ticks. For example, a 300 ms
        // fade from 0.2 to 1.0 steps by 0.08 over 10 ticks; min() lands the last tick exactly on
        // the target.
        final float step = 30f / fadeMillis * remainderVolume;

        try {
            final float fromVolume = startVolume;
            final float toVolume = targetMaxVolume;
            final Timer t = new Timer(true);
            t.schedule(new TimerTask() {
                float x = fromVolume;
                float end = toVolume;
                @Override
                public void run() {
                    x = Math.min(x + step, end);
                    boolean onsuc = false;
                    try {
                        player.setVolume(x, x);
                        onsuc = true;
                    } catch (Exception e) {
                        // player no longer usable, stop fading
                    }
                    // A failed setVolume ends the fade at once instead of retrying every tick.
                    if (!onsuc || x >= end) {
                        t.cancel();
                        t.purge();
                    }
                }
            }, 30, 30);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * General volume fade out utility; optionally stops and releases or pauses the player at the end.
     * @param stopOut fade duration in ms
     * @param m player
     * @param fadeFreq number of steps
     * @param stopAndRelease stop and release the player when done
     * @param stopOrPause pause the player when done
     */
    private static void scheduleVolumeFade(int stopOut, final MediaPlayer m, final int fadeFreq, final boolean stopAndRelease, final boolean stopOrPause) {
        // The cap is fadeFreq / 100, so fadeFreq 20 caps at 0.2. Early ticks sit at the cap, and
        // most of the drop happens in the second half of the fade.
        final float vol = fadeFreq / 100f;

        try {
            // Each fade owns a daemon Timer thread, so run() touches the player off the main
            // thread.
            final Timer t = new Timer(true);
            // The period is stopOut / fadeFreq ms in integer division, with a 1 ms floor. For
            // example, 1000 ms over 20 steps ticks every 50 ms, and 10 ms over 20 steps ticks
            // every 1 ms. fadeFreq 0 throws ArithmeticException while computing the period; the
            // catch below prints it and no fade runs.
            t.schedule(new TimerTask() {
                // The level starts at fadeFreq and falls by one per tick. At 0, or as soon as the
                // player reports not playing, the end action runs once and the timer is cancelled.
                private int step = fadeFreq;
                @Override
                public void run() {
                    step = stepVolume(step, -1, m, fadeFreq, vol);

                    boolean onsuc = false;
                    try {
                        onsuc = m.isPlaying();
                    } catch (IllegalStateException e) {
                        // treated as not playing
                    }

                    if (step == 0 || !onsuc) {
                        // Errors from stop, release or pause are swallowed so the timer is always
                        // cancelled.
                        try {
                            if (stopAndRelease) {
                                m.stop();
                                m.release();
                            } else if (stopOrPause) {
                                m.pause();
                            }
                        } catch (Exception e) {
                            // ignore, player may already be in a bad state
                        }
                        t.cancel();
                        t.purge();
                    }
                }
            }, stopOut / fadeFreq != 0 ? stopOut / fadeFreq : 1, stopOut / fadeFreq != 0 ? stopOut / fadeFreq : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fade out volume, then stop and release the player.
     * @param stopOut fade duration in ms
     * @param m player
     * @param fadeFreq number of steps
     */
    static void fadeOutAndRelease(int stopOut, final MediaPlayer m, final int fadeFreq) {
        scheduleVolumeFade(stopOut, m, fadeFreq, true, false);
    }

    /**
     * Fade out volume, then pause the player.
     * @param stopOut fade duration in ms
     * @param m player
     * @param fadeFreq number of steps
     */
    static void fadeOutAndPause(int stopOut, final MediaPlayer m, final int fadeFreq) {
        scheduleVolumeFade(stopOut, m, fadeFreq, false, true);
    }

    /**
     * Fade out volume of the given player.
     * @param stopOut fade duration in ms
     * @param m player
     * @param fadeFreq number of steps
     */
    static void fadeOut(int stopOut, final MediaPlayer m, final int fadeFreq) {
        scheduleVolumeFade(stopOut, m, fadeFreq, false, false);
    }

    /**
     * Create new soundpool with given number streams.
     * @param maxStreams maximum streams
     */
    public static SoundPool createSoundPool(int maxStreams) {

        SoundPool soundPool;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = createSoundPoolApi21(maxStreams);
        } else {
            soundPool = createSoundPoolLegacy(maxStreams);
        }

        return soundPool;
    }

    /**
     * Pre-api 21 soundpool with max stream.
     * @param maxStreams maximum streams
     */
    private static SoundPool createSoundPoolLegacy(int maxStreams) {
        return new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 100);
    }

    /**
     * API 21 soundpool builder.
     * @param maxStreams maximum streams
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static SoundPool createSoundPoolApi21(int maxStreams) {
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(
                AudioAttributes.USAGE_GAME
        ).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build();
        return new SoundPool.Builder().setAudioAttributes(attrs).setMaxStreams(maxStreams).build();
    }

    /**
     * Get bitmap bounds of a resource without decoding it.
     * @param res resources
     * @param resId resource id
     */
    public static BitmapFactory.Options decodeBounds(Resources res, int resId) {
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res,  resId, dimensions);

        return dimensions;
    }

    /**
     * Get shared typeface.
     */
    static Typeface getTypeface() {
        return typeface;
    }

    /**
     * Calculate height scaling.
     * @param y value
     */
    public static int scaleHeight(int y) {
        return (int)Math.ceil(heightScale * y);
    }

    /**
     * Text size scaling.
     * @param y text size
     */
    public static float scaleText(float y) {
        // Net factor is about 1.1034, independent of the screen scale factors; 20 becomes about
        // 22.07.
        float scaled = y;

        scaled = scaled * 1.2957747f;

        scaled = scaled / 1.1742958f;

        return scaled;
    }

    /**
     * Text size scaling for large titles.
     * @param y text size
     */
    public static float scaleTextLarge(float y) {
        float scaled = y;

        // Not divided like scaleText, so 20 becomes about 25.92.
        scaled = scaled * 1.2957747f;

        return scaled;
    }

    /**
     * Lazy creation is not synchronized. bound must be positive, and the result is in 0..bound-1.
     */
    public static int randomInt(int bound) {
        if (random == null) {
            random = new Random();
        }

        return random.nextInt(bound);
    }

    /**
     * Scale a value by the width factor.
     * @param x original value
     */
    static float scaleByWidth(float x) {
        return x * widthScale;
    }
}
