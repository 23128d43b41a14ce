/*
 * Builds the start screen: a background, a sprite intro animation with timed sounds, a title, a
 * play button, an optional rate-us prompt and, on large screens, a promotion icon that opens a
 * popup. onCreateView wires everything in a fixed order: the touch dispatcher first, then each
 * button registered as untouchable, then a delayed fade-in that enables them. Looping music is
 * created there but started only in onReady, which also registers a billing entitlement listener
 * and starts the scene manager. onPause fades the music out, releasing it if the fragment is being
 * removed, and onDestroyView recycles every bitmap-backed background and stops the sound loader.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SplashFragment extends BaseFragment
implements AppStateTracker.ReadyListener, ModelListener {
    /**
     * Set by the play button; a removal-time pause then fades the music over 3000 ms instead of
     * 1100 ms.
     */
    private boolean launchingPuzzles;
    private MediaPlayer mediaPlayer;
    /**
     * Derived from volumePercent in onCreateView, for example 79 becomes 0.79, and applied to both
     * channels in onReady.
     */
    private float volume;
    private int volumePercent;

    private GlobalTouchController.ViewTouchDispatcher touchController;

    private AppStateTracker eventLogger;

    private GlobalTouchController touchContainer;

    private GameImageViewInterpolated splashAnimationView;

    private ImageView titleTextView;

    private ImageView promotionImageView;

    private FrameLayoutWithRecycleMethod promotionLayout;

    private ImageView rateButton;

    private ImageView playButton;
    private View rootView;

    private PurchaseCallback sceneManager;
    private Handler handler;

    private PromotionViews.PromoTarget promotionType;

    private SoundLoader soundPlayer;

    /**
     * Holds the fragment weakly, so the listener by itself does not keep it reachable; if the
     * fragment has been collected, entitlement changes are dropped instead of being stored.
     */
    private static class SessionTimingListener extends BillingManager.EntitlementListener {
        private WeakReference<SplashFragment> listenerRef;
        SessionTimingListener(SplashFragment frag) {
            this.listenerRef = new WeakReference<>(frag);
        }

        @Override
        public void onGranted() {
            SplashFragment frag = listenerRef.get();
            if (frag != null) {
                // Stores the purchased flag together with the time of the change.
                AppPrefs.setPurchased(frag.getContext(), true, new Date());
            }
        }

        @Override
        public void onRevoked() {
            SplashFragment frag = listenerRef.get();
            if (frag != null) {
                AppPrefs.setPurchased(frag.getContext(), false, new Date());
            }
        }
    }

    /**
     * Called from onReady, so a new listener is registered each time the fragment becomes ready.
     */
    private void registerSessionListener() {
        SessionTimingListener listener = new SessionTimingListener(this);
        BillingManager.initialize(getContext(), listener);
    }

    /**
     * Accepts null. Stops the animation, recycles each frame's bitmap, then clears the frame
     * callbacks and the drawable's own callback.
     */
    private static void recycleFrames(AnimationDrawable ad) {
        if (ad != null) {
            ad.stop();
            for (int i = 0; i < ad.getNumberOfFrames(); i++) {
                final Drawable d = ad.getFrame(i);
                if (d instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) d;
                    Bitmap b = bd.getBitmap();
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                    ((BitmapDrawable) d).getBitmap().recycle();
                }
                d.setCallback(null);
            }
            ad.setCallback(null);
        }
    }

    /***
     * Little icon animation for Play button.
     */
    private AnimationDrawable createPlayIconAnimation() {
        final Resources resources = getResources();
        AnimationDrawable ad = new AnimationDrawable();
        Drawable cat0 = ScreenUtils.loadCachedDrawable(resources, R.drawable.playicon_1_398x398_wood);
        Drawable cat1 = ScreenUtils.loadCachedDrawable(resources, R.drawable.playicon_2_398x398_wood);
        // Two 500 ms frames on repeat give a one-second cycle.
        ad.addFrame(cat0, 500);
        ad.addFrame(cat1, 500);
        ad.setOneShot(false);
        return ad;
    }

    /***
     * Little icon animation for rate button.
     */
    private AnimationDrawable createRateUsAnimation() {
        final Resources resources = getResources();

        AnimationDrawable ad = new AnimationDrawable();
        Drawable cat0 = ScreenUtils.loadCachedDrawable(resources, R.drawable.rate_us_0);
        Drawable cat1 = ScreenUtils.loadCachedDrawable(resources, R.drawable.rate_us_1);
        // Seven frames running 3000+1000+3000+1000+3000+1000+1000 = 13000 ms, played once and
        // ending on rate_us_0.
        ad.addFrame(cat0, 3000);
        ad.addFrame(cat1, 1000);
        ad.addFrame(cat0, 3000);
        ad.addFrame(cat1, 1000);
        ad.addFrame(cat0, 3000);
        ad.addFrame(cat1, 1000);
        ad.addFrame(cat0, 1000);
        ad.setOneShot(true);
        return ad;
    }

    /***
     * Fades in the Play button, the rate button and the promotion icon after a delay,
     * then makes them touchable.
     */
    private void startFadeInAnimation() {
        // Alpha is zeroed first so nothing shows before the delayed set starts. The three
        // keyframes 0, 0, 1 hold each view transparent for the first half of its animator and then
        // fade it in.
        playButton.setAlpha(0.f);
        rateButton.setAlpha(0.f);
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(playButton, "alpha", 0f, 0f, 1f)).
                with(ObjectAnimator.ofFloat(rateButton, "alpha", 0f, 0f, 1f));
        if (promotionImageView != null) {
            promotionImageView.setAlpha(0f);
            // A separate play() with no ordering runs alongside the other two animators when the
            // set starts. showPromotion has already set this icon to alpha 1, so it is reset here.
            set.play(ObjectAnimator.ofFloat(promotionImageView, "alpha", 0f, 0f, 1f));
        }
        // Nothing becomes visible until 2800 ms after start().
        set.setStartDelay(2800);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // All three buttons are registered untouchable elsewhere; this is where taps are
                // enabled, after the fade completes.
                if (promotionImageView != null) touchController.setViewTouchable(promotionImageView, true);
                touchController.setViewTouchable(rateButton, true);
                touchController.setViewTouchable(playButton, true);
            }
        });
        set.start();
    }

    /**
     * Does nothing on small screens, leaving promotionImageView null, which the other methods
     * check for. On large screens, any existing icon is removed from touch dispatch and from the
     * container before its background is recycled, then a new icon is added and wired.
     */
    private void showPromotion(boolean load) {
        if (PromotionViews.isLargeScreen(getContext())) {
            this.promotionType = PromotionViews.PromoTarget.create();
            ImageView imageView = PromotionViews.createIcon(getContext(), promotionType);
            ImageView oldImageView = promotionImageView;
            if (oldImageView != null) {
                touchController.removeView(oldImageView);
                promotionImageView = null;
                touchContainer.removeView(oldImageView);
                ScreenUtils.recycleBackground(oldImageView);
            }
            promotionImageView = imageView;
            promotionImageView.setAlpha(1f);
            touchContainer.addView(promotionImageView);
            // setupPromotionTouch registers the icon as untouchable; startFadeInAnimation enables
            // it later.
            setupPromotionTouch(promotionImageView);
        }
    }

    /**
     * Returns with no listener attached when the manager cannot be created or decides the prompt
     * should not show. Otherwise it counts the showing, wires the tap to open the store link and
     * reveals the sliding layout once the button is posted.
     */
    private void setupRateButton() {
        RatePromptManager manager = null;
        try {
            manager = RatePromptManager.createManager(getContext());
        } catch (BillingManager.ManagerException e) {
            e.printStackTrace();
        }
        if (manager == null || !manager.shouldShowPrompt()) {
            return;
        }

        // Counted at setup, before the prompt actually appears.
        AppPrefs.incrementReviewShown(getContext());
        final View rateLayout = rootView.findViewById(R.id.splash_rate_layout);
        final String storeUrl = manager.getStoreUrl();
        touchController.setViewTouchable(rateButton, false);
        this.rateButton.setOnTouchListener(new TintTouchListener() {
            @Override
            public void onPressEnd(View view) {
                // The layout is hidden and the button removed from dispatch first, so a second tap
                // cannot reach it. The activity is marked as purchasing before the store opens.
                rateLayout.setVisibility(View.GONE);
                touchController.removeView(rateButton);
                AppPrefs.setReviewed(getContext(), true);
                ParentActivity pa = getParentActivity();
                if (pa != null) pa.setPurchasing(true);
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(storeUrl)));
            }
        });
        // Requires setupRateLayout to have run first, because the cast relies on the
        // AnimationDrawable background it sets; onCreateView calls it just before this method.
        final AnimationDrawable rateAnimation = (AnimationDrawable) this.rateButton.getBackground();
        // Deferred until the view's queue runs. z() is checked because the fragment can be torn
        // down before then.
        this.rateButton.post(new Runnable() {
            @Override
            public void run() {
                if (SplashFragment.this.z() != null) {
                    touchController.setViewTouchable(rateButton, true);
                    final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
                    animation.setStartTime(6000);
                    rateLayout.setVisibility(View.VISIBLE);
                    rateLayout.setAnimation(animation);
                    rateAnimation.start();
                }
            }
        });
        touchController.addView(rateButton, false);
    }

    /**
     * Called when the promotion close button is hit;
     * hides the promotion popup and makes the other buttons touchable again.
     */
    private void hidePromotion() {
        // Restores play, icon and rate touchability that the icon's tap removed, and disables the
        // popup's own buttons while the popup is hidden.
        touchController.setViewTouchable(playButton, true);
        if (promotionImageView != null) {
            touchController.setViewTouchable(promotionImageView, true);
            for (View v : promotionLayout.getViewsWithImagesToRecycle()) {
                touchController.setViewTouchable(v, false);
            }
        }
        if (rateButton != null) {
            touchController.setViewTouchable(rateButton, true);
        }
        promotionLayout.setVisibility(View.GONE);
    }

    private void releaseAdResources() {
        BillingManager.release();
    }

    // sets the GlobalTouchController background.
    private void setupBackground() {
        ScreenUtils.setBackgroundResource(getResources(), touchContainer,  R.drawable.iphone5_start_background);
    }

    // promotion icon, opens and manages the promotion popup
    private void setupPromotionTouch(final ImageView promotionImageView) {
        final FrameLayout container = (FrameLayout) rootView.findViewById(R.id.container);
        promotionImageView.setOnTouchListener(new TintTouchListener(true) {
            @Override
            public void onPressEnd(View view) {
                if (promotionImageView != null) {
                    touchController.setViewTouchable(promotionImageView, false);
                }
                if (rateButton != null) {
                    touchController.setViewTouchable(rateButton, false);
                }
                touchController.setViewTouchable(playButton, false);

                if (promotionLayout != null) {
                    // remove the old layout's views and recycle them
                    for (View vw : promotionLayout.getViewsWithImagesToRecycle()) {
                        touchController.removeView(vw);
                    }
                    promotionLayout.recycleViews();
                    container.removeView(promotionLayout);
                }
                promotionLayout = PromotionViews.createPromotionPopup(getContext(),promotionType);

                // set the listeners for promotion buttons
                for (final View recyclableView : promotionLayout.getViewsWithImagesToRecycle()) {
                    if (recyclableView != null) {
                        Object typeObj = recyclableView.getTag(R.string.PROMOTION_CHECK_TYPE_KEY);
                        if (typeObj != null) {
                            if (typeObj instanceof String) {
                                if (typeObj.equals("PROMOTION")) {
                                    TintTouchListener listener = new TintTouchListener(true) {
                                        @Override
                                        public void onPressEnd(View view) {
                                            openPromotionUrl(recyclableView);
                                        }
                                    };
                                    listener.setDelayed(false);
                                    recyclableView.setOnTouchListener(listener);
                                    touchController.addView(recyclableView, true);
                                } else if (typeObj.equals("CLOSE")) {
                                    TintTouchListener listener = new TintTouchListener(true) {
                                        @Override
                                        public void onPressEnd(View view) {
                                            hidePromotion();
                                        }
                                    };
                                    listener.setDelayed(false);
                                    recyclableView.setOnTouchListener(listener);
                                    touchController.addView(recyclableView, true);
                                    // Drawn above the other popup views so the close button stays
                                    // visible and reachable.
                                    recyclableView.bringToFront();
                                    recyclableView.invalidate();
                                }
                            }
                        }
                    }
                }
                container.addView(promotionLayout);
                promotionLayout.setVisibility(View.VISIBLE);
            }
        });
        // Registered untouchable; the fade-in end listener enables it.
        touchController.addView(promotionImageView, false);
    }

    /**
     * Builds the two-model sprite only on the first call; later calls just make the view opaque.
     * Each frameOrder entry indexes frameIds, so model 0 plays graphics 0,1,0,1,2,3,4,5,5 and
     * model 1 plays graphics 6,7,6,9,8,9,10,9.
     */
    private void setupStartAnimation() {
        if (this.splashAnimationView == null) {
            this.splashAnimationView = (GameImageViewInterpolated) rootView.findViewById(R.id.splash_animation_view);

            ScreenUtils.applyBackgroundWidth(getResources(), splashAnimationView, R.drawable.start_graphic0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) splashAnimationView.getLayoutParams();
            params.gravity = Gravity.CENTER;
            splashAnimationView.setLayoutParams(params);

            AnimationModel model1 = new AnimationModel(0, false);
            int[] frameIds = {R.drawable.start_graphic0,
                    R.drawable.start_graphic1,
                    R.drawable.start_graphic2,
                    R.drawable.start_graphic3,
                    R.drawable.start_graphic4,
                    R.drawable.start_graphic5
            };
            model1.setFrameIds(frameIds);
            model1.setReady(false);
            int[] frameOrder = {0, 1, 0, 1, 2, 3, 4, 5, 5};
            model1.setFrameOrder(frameOrder);
            model1.setComplete(false);
            model1.setFrameTicks(13);
            model1.setCycleIndex(0);

            splashAnimationView.addListener(new AnimationListener.GameListenerAdapter() {
                // Remembers the last frame seen, so each sound fires once per frame change rather
                // than on every layout pass.
                int lastFrame = -1;

                @Override
                public void onLayout(FrameVisitor view) {
                    AnimationModel spriteModel = ((GameImageViewInterpolated) view).getCurrentModel();
                    if (spriteModel != null && spriteModel.spriteId == 0) {
                        int frame = spriteModel.getFirstFrame();
                        if (frame != lastFrame) {
                            // At frame 4 a shout plays with a second sound 80 ms later, both at
                            // 0.65. At frame 5 the landing sound plays at 0.8.
                            if (frame == 4) {
                                soundPlayer.playWithVolume(getContext(), R.raw.a024467348___cartoon_joy_chipmunk_shout, 0.65f);
                                soundPlayer.playDelayedWithVolume(getContext(), R.raw.puzzle11_yoho, 80, null, 0.65f);
                            } else if (frame == 5) {
                                soundPlayer.playWithVolume(getContext(), R.raw.chicken_landing, 0.8f);
                            }
                            lastFrame = frame;
                        }
                    }
                }

                @Override
                public void onEvent(FrameVisitor view, int spriteId, GameImageViewInterpolated.TransformKind transform) {
                    super.onEvent(view, spriteId, transform);
                    // When sprite 0 reports an event, the switch to model 1 is posted. z() is
                    // checked again inside the runnable because the fragment may change state
                    // before the post runs.
                    if (spriteId == 0 && SplashFragment.this.z() != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (SplashFragment.this.z() != null) {
                                    splashAnimationView.setCurrentModelIndex(1);
                                    splashAnimationView.getCurrentModel().setComplete(true);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onDetach(FrameVisitor view) {
                }
            });

            AnimationModel model2 = new AnimationModel(1, false);
            int[] frameIds2 = {R.drawable.start_graphic6, R.drawable.start_graphic7, R.drawable.start_graphic8, R.drawable.start_graphic9, R.drawable.start_graphic10,};
            model2.setFrameIds(frameIds2);
            model2.setReady(true);
            int[] frameOrder2 = {0, 1, 0, 3, 2, 3, 4, 3};
            model2.setFrameOrder(frameOrder2);
            model2.setComplete(false);
            model2.setFrameTicks(13);
            model2.setCycleIndex(0);

            // model1 goes first, which makes it index 0 and lets the posted switch to index 1 move
            // on to model2.
            splashAnimationView.setModels(model1, model2);
            splashAnimationView.loadResources();
            // sceneManager must already exist; onCreateView creates it just before calling this
            // method.
            sceneManager.onEnd(splashAnimationView);
        }
        splashAnimationView.setAlpha(1.f);
    }


    private void setupTitle() {
        this.titleTextView = (ImageView) rootView.findViewById(R.id.splash_bg_title_text);
        ScreenUtils.setBackgroundFitHeight(getResources(), titleTextView, R.drawable.start_text);
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) titleTextView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        titleTextView.setLayoutParams(layoutParams);
    }

    /**
     * On the first call it finds the button, sizes the layout and registers the button
     * untouchable; for example, a screen width of 1080 gives a height of (int) 399.6 = 399, with
     * the width scaled from rate_us_0's proportions. On later calls the old animation is replaced,
     * its frames are recycled, and the new one is started at once.
     */
    private void setupRateLayout() {
        AnimationDrawable oldRateAnimation = null;
        if (rateButton == null) {
            this.rateButton = (ImageView) rootView.findViewById(R.id.splash_rate_button);
            final View rateLayout = rootView.findViewById(R.id.splash_rate_layout);
            // size the rate layout relative to the screen
            int newHeight = (int)(ScreenUtils.screenWidth * 0.370);
            int newWidth = ScreenUtils.calcWidthFromHeight(getResources(), newHeight, R.drawable.rate_us_0);
            rateLayout.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.BOTTOM| Gravity.START));
            touchController.addView(rateButton, false);
        } else {
            oldRateAnimation = (AnimationDrawable) rateButton.getBackground();
        }
        final AnimationDrawable rateUsAnimation = createRateUsAnimation();
        ScreenUtils.setViewBackground(rateButton, rateUsAnimation);

        // Recycled only after the new background is set, so the view never draws the recycled
        // bitmaps; null is a no-op on the first call.
        recycleFrames(oldRateAnimation);

        if (oldRateAnimation != null) {
            rateUsAnimation.start();
        }
    }

    private void setupPlayButton() {
        final BitmapFactory.Options opts = ScreenUtils.decodeBounds(getResources(), R.drawable.playicon_1_398x398_wood);
        // The square button is larger than the icon bitmap, whose height is divided by 0.870
        // before scaling; for example, a decoded height of 398 gives about 457.5 before
        // scaleHeightCeil.
        final int newHeight = ScreenUtils.scaleHeightCeil(opts.outHeight / 0.870f);

        final FrameLayout.LayoutParams playIconLayout = new FrameLayout.LayoutParams(newHeight, newHeight, Gravity.CENTER);
        // Left margin of 5% of the button size.
        playIconLayout.setMargins((int) (newHeight *0.05f),0,0,0);
        final AnimationDrawable playAnim1 = createPlayIconAnimation();
        playButton = (ImageView) rootView.findViewById(R.id.splash_play_button);
        ScreenUtils.setViewBackground(playButton, playAnim1);

        playButton.setLayoutParams(playIconLayout);
        playButton.setOnTouchListener(new TintTouchListener() {
            @Override
            public void onPressEnd(View view) {
                soundPlayer.play(getContext(), R.raw.buttonclick);
                ParentActivity pa = getParentActivity();
                if (pa != null) {
                    // the music fades out more slowly when leaving for the puzzles
                    launchingPuzzles = true;
                    ScreenUtils.enabled = true;
                    ScreenUtils.pending = 0;
                    pa.showScreen(Screen.PUZZLES_MENU, 1);
                }
            }
        });

        touchController.addView(playButton, false);

        // The icon animation starts only after the view has been posted, and only if z() still
        // returns non-null.
        playButton.post(new Runnable() {
            @Override
            public void run() {
                if (SplashFragment.this.z() != null) {
                    playAnim1.start();
                }
            }
        });
    }

    @Override
    public View createView() {
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        eventLogger.transitionTo(AppStateTracker.FocusState.pause);
        // When removing, the player is handed to a fade-and-release and the field is nulled, so
        // onDestroyView and onReady no longer touch it. Otherwise the scene is paused, the sprites
        // are reset and the music is faded and paused over 200 ms.
        if (isRemoving()) {
            Log.d("SplashView", "onPause: is removing");
            // Now actually being removed, don't expect to be back
            ScreenUtils.fadeOutAndRelease(launchingPuzzles ? 3000 : 1100, mediaPlayer, volumePercent);
            mediaPlayer = null;
        } else {
            Log.d("SplashView", "onPause: not removing");
            sceneManager.handleAction(LifecycleEvent.PAUSE, eventLogger);
            if (splashAnimationView != null) {
                splashAnimationView.resetAnimations();
            }
            ScreenUtils.fadeOutAndPause(200, mediaPlayer, volumePercent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("splash", "splash onresume");
        eventLogger.transitionTo(AppStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onProgress(double progress) {
        // no-op
    }

    /**
     * Opens the promotion URL stored in the view's tag.
     *
     * @param view
     */
    public void openPromotionUrl(View view) {
        Object tagObj = view.getTag(R.string.PROMOTION_URL_KEY);
        if (tagObj != null) {
            if (tagObj instanceof String) {
                final ParentActivity pa = getParentActivity();
                if (pa != null) {
                    pa.setPurchasing(true);
                }

                String promotionUrl = (String) tagObj;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(promotionUrl));
                startActivity(browserIntent);
            }
        }
    }

    @Override
    public void onAttached(PurchaseCallback context) {
        // no-op
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is called only when BillingManager reports true for this result.
        if (BillingManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDetached(PurchaseCallback context) {
        // no-op
    }

    @Override
    public void onComplete() {
        // no-op
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("splash", "splash onWindowFocusChanged focused");
        eventLogger.transitionTo((hasFocus) ? AppStateTracker.FocusState.onWindowFocusChangedFocused : AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }

    /**
     * Requires mediaPlayer to be non-null, which holds between onCreateView and a removal-time
     * onPause. It clears the purchasing flag set before leaving for the store or a promotion, then
     * restarts the music from the beginning at the stored volume.
     */
    @Override
    public void onReady() {
        Log.d("splash", "splash doonresume");
        ParentActivity pa = getParentActivity();
        if (pa != null) {
            pa.setPurchasing(false);
        }
        registerSessionListener();
        sceneManager.handleAction(LifecycleEvent.START, eventLogger);
        mediaPlayer.seekTo(0);
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();
        if (splashAnimationView != null) {
            // Marks the current model complete so the intro proceeds.
            splashAnimationView.getCurrentModel().setComplete(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.splash_view, container, false);
        // Created before any setup call, since every button registers itself with it.
        touchController = new GlobalTouchController.ViewTouchDispatcher();
        eventLogger = new AppStateTracker(this);

        touchContainer = (GlobalTouchController) rootView.findViewById(R.id.container);

        setupBackground();
        // 79 percent feeds both the fade calls and the 0.79 player volume.
        volumePercent = 79;
        launchingPuzzles = false;
        setupPlayButton();
        showPromotion(true);
        touchContainer.setTouchController(touchController);
        setupRateLayout();
        setupRateButton();
        // Disabled here to override setupRateButton and setupPlayButton; it is enabled again when
        // the fade-in ends.
        touchController.setViewTouchable(playButton, false);
        startFadeInAnimation();

        // prepare the looping background music
        volume = ((float) volumePercent) / 100.0f;
        mediaPlayer = MediaPlayer.create(getContext(), R.raw.kids_and_videogame);
        mediaPlayer.setLooping(true);

        // Must precede setupStartAnimation, which calls sceneManager.onEnd.
        sceneManager = PurchaseFactory.create(this, getContext());

        setupStartAnimation();
        setupTitle();
        // Created after the sprite setup but before its posted callbacks can run.
        handler = new Handler();

        soundPlayer = new SoundLoader();
        soundPlayer.start();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the scene and billing before recycling views.
        sceneManager.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, eventLogger);
        releaseAdResources();

        if (touchContainer != null) {
            ScreenUtils.recycleBackground(touchContainer);
            touchContainer = null;
        }

        if (titleTextView != null) {
            ScreenUtils.recycleBackground(titleTextView);
            titleTextView = null;
        }

        if (rateButton != null) {
            AnimationDrawable ad = null;
            Drawable d = rateButton.getBackground();
            // The background is detached before its frames are recycled, so the view does not keep
            // drawing freed bitmaps.
            ScreenUtils.setViewBackground(rateButton, null);
            if (d != null) {
                if (d instanceof AnimationDrawable) {
                    ad = (AnimationDrawable) d;
                    recycleFrames(ad);
                }
            }
            rateButton = null;
        }

        if (playButton!=null) {
            AnimationDrawable playAnim;
            Drawable d = playButton.getBackground();
            ScreenUtils.setViewBackground(playButton, null);
            if (d != null) {
                if (d instanceof AnimationDrawable) {
                    playAnim = (AnimationDrawable) d;
                    recycleFrames(playAnim);
                }
            }
        }

        if (promotionImageView != null) {
            ScreenUtils.recycleBackground(promotionImageView);
            promotionImageView = null;
        }

        if (promotionLayout != null) {
            promotionLayout.recycleViews();
            promotionLayout = null;
        }
        if (soundPlayer != null) {
            soundPlayer.shutdown();
        }
        // The next onCreateView then rebuilds the sprite, because setupStartAnimation checks for
        // null.
        splashAnimationView = null;
        if (mediaPlayer != null) {
            // Released after the pause fade from onPause ends, as that fade still sets the volume.
            ScreenUtils.fadeOutAndRelease(200, mediaPlayer, volumePercent);
            mediaPlayer = null;
        }
    }
}
