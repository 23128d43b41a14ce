/*
 * Runs a two-phase toddler game on one drag layer: first a drag-and-drop puzzle in which pieces
 * are revealed and placed one at a time, then a balloon-popping reward, and last a back button.
 * onCreateView loads the PUZZLE_13 session and builds the views in a fixed order: background,
 * frame, target slots, draggable pieces, then the preview button. onDrop counts placements and
 * reveals the next piece. When every piece is placed, startGame clears the puzzle and shows the
 * balloons. Each popped balloon calls onBalloonRemoved, and the last one schedules the back
 * button. Lifecycle callbacks pause, resume and release the sound, the animations and the pending
 * handler work.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.core.view.ViewCompat;

import com.draglogic.DragController;
import com.draglogic.DragItem;
import com.draglogic.DragListener;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;
import com.calnedor.funfortoddlers.AnimationListener.GameListenerAdapter;
import com.calnedor.funfortoddlers.AppStateTracker.FocusState;
import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;
import com.calnedor.funfortoddlers.BalloonFactory.BalloonType;
import com.calnedor.funfortoddlers.BalloonFactory.PoppedListener;
import com.calnedor.funfortoddlers.BalloonFactory.SplashView;
import com.calnedor.funfortoddlers.GameImageViewInterpolated.TransformKind;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements drag and drop callbacks from DragController, ready callbacks from AppStateTracker,
 * and animation callbacks. Most of the animation callbacks are left empty. All game state lives in
 * the fields below and is changed on the main thread through the handler and view callbacks.
 */
public class BalloonPuzzleFragment2 extends BaseFragment implements
		AppStateTracker.ReadyListener, DragListener, DropListener,
		ModelListener, AnimationListener {
	/**
	 * Root container for every view in the game; createView hands this same layer out as the
	 * fragment's view.
	 */
	private JakeDragLayer dragLayer;
	private SoundLoader soundManager;
	private AppStateTracker eventLogger;
	/**
	 * Puzzle session loaded in onCreateView; the arrays below are all taken from it and are
	 * indexed by piece number.
	 */
	private PuzzleLayout puzzleData;
	private DragController dragController;

	private GlobalTouchController.ViewTouchDispatcher touchController;
	private ImageView previewView;
	/**
	 * Placed-piece images in drop order, created lazily by the first onDrop; createStaticBalloons
	 * later reads fixed positions from this list.
	 */
	private List<GameImageViewInterpolated> droppedViews;
	private SoundPool soundPool;
	private SparseIntArray soundIds;
	/**
	 * Small piece images, one per draggable piece; their count sets totalPieces.
	 */
	private int[] pieceResourceIds;
	/**
	 * Index of the next piece to reveal; revealNextBubble reads it and then increments it, so it
	 * runs one ahead of the visible piece.
	 */
	private int nextPieceIndex;
	/**
	 * Per-piece design sizes taken from getCenters, as x = width and y = height;
	 * createPuzzlePieces scales them into the on-screen piece size.
	 */
	private Point[] pieceSizes;
	private List<DragItem> dragBalloons;
	private int[] pieceImageIds;
	private int[] balloonImageIds;
	/**
	 * Design positions of the target slots; addBalloonViews overwrites each PointF in place with
	 * its adjusted position.
	 */
	private PointF[] dragStartPoints;
	/**
	 * Per-slot design sizes taken from getMediumPositions; half of each is subtracted when a slot
	 * is positioned.
	 */
	private Point[] targetPoints;
	private int totalPieces;
	private int placedPieces;
	private int[] dropSoundIds;
	/**
	 * For each reveal step, the target slot indices to show together with the matching piece; row
	 * n is used when the n-th piece is revealed.
	 */
	private int[][] bubbleOrder;
	private PurchaseCallback transitionManager;
	/**
	 * Tap handler for balloons that play a sound when popped. It swaps in an animated popped
	 * sprite or a static pop image, shows the splash, plays two sounds, and then runs a
	 * grow-and-shrink animation before hiding the balloon.
	 */
	TapTouchListener bubbleTouchListener = new TapTouchListener() {
		@Override
		public void onTap(View v, float touchx, float touchy) {
			// Ignores taps once z() is null and ignores views that are not balloons, so the casts
			// below are safe to make.
			if (z() == null || !(v instanceof BalloonView)) {
				return;
			}
			final BalloonView balloon = (BalloonView) v;
			balloon.pop();
			// Marks the balloon untouchable right away so a second tap during the pop animation
			// cannot pop it again.
			touchController.setViewTouchable(balloon, false);

			final AnimationModel model = balloon.getCurrentModel();
			model.setComplete(false);
			model.setBounce(false);
			// A true result means the balloon type has animated popped frames and the model is
			// restarted on them. A false result means the type has no frames, so the old
			// background is recycled and the static popImage is used instead.
			if (applyBalloonFrames(balloon, model)) {
				model.setComplete(true);
			} else {
				ScreenUtils.recycleBackground(v);
				ScreenUtils.setBackgroundResource(S(), balloon, balloon.popImage);
			}
			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {
				// The splash is centred on the balloon and inserted just before it in the drag
				// layer, so it draws behind the balloon.
				ScreenUtils.centerViewOn(splash, balloon);
				soundManager.play(F(), R.raw.bubble_pop_3);
				// The stream id of the balloon's own sound is kept so its removal can be scheduled
				// once the balloon is hidden.
				final int soundId = soundManager
						.play(F(), balloon.soundRes);
				ScreenUtils.addViewBefore(splash, balloon, dragLayer);
				splash.setAlpha(1f);
				final AnimationModel ani = splash.getCurrentModel();
				ani.setComplete(true);
				splash.addListener(new GameListenerAdapter() {
					@Override
					public void onLayout(FrameVisitor source) {
					}

					// The splash runs until its first animation event. It is then hidden on the
					// main thread through the handler, because the event may arrive from the
					// animation driver and not from the UI thread.
					@Override
					public void onEvent(FrameVisitor source, int id,
							TransformKind kind) {
						super.onEvent(source, id, kind);
						handler.post(new Runnable() {
							public void run() {

								if (z() != null) {
									splash.setAlpha(0f);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor source) {
					}

				});
				// grow, then shrink and hide the balloon once its pop delay has passed
				balloon.animate()
						.scaleX(1.28f)
						.scaleY(1.28f)
						.setDuration(230)
						.setListener(
								new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(
											Animator animation) {
										super.onAnimationEnd(animation);
										if (z() == null) {
											return;
										}
										balloon.animate()
												.scaleX(0.8f)
												.scaleY(0.8f)
												.setDuration(230)
												.setListener(
														new AnimatorListenerAdapter() {
															@Override
															public void onAnimationEnd(
																	Animator animation) {
																super.onAnimationEnd(animation);
																if (z() == null) {
																	return;
																}
																// Stops the balloon's frame animation before hiding
																// it, then frees the sound stream 400 ms later.
																balloon.getCurrentModel().setComplete(false);
																balloon.setAlpha(0f);
																soundManager
																		.scheduleRemoval(
																				soundId,
																				400);
															}
														})
												.setStartDelay(balloon.popDelay - 230);
									}
								}).start();

			}

		}
	};
	/**
	 * Tap handler for balloons without a sound. It hides the balloon at once and shows only the
	 * splash with the generic pop sound, with no scale animation and no per-balloon sound.
	 */
	TapTouchListener poppedTouchListener = new TapTouchListener() {
		@Override
		public void onTap(View v, float touchx, float touchy) {
			if (z() == null || !(v instanceof BalloonView)) {
				return;
			}
			final BalloonView balloon = (BalloonView) v;
			balloon.pop();
			touchController.setViewTouchable(balloon, false);

			final AnimationModel model = balloon.getCurrentModel();
			model.setComplete(false);
			model.setBounce(false);
			// Unlike bubbleTouchListener, the balloon disappears immediately and the splash alone
			// carries the pop effect.
			balloon.setAlpha(0f);
			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {
				ScreenUtils.centerViewOn(splash, balloon);
				soundManager.play(F(), R.raw.bubble_pop_3);
				ScreenUtils.addViewBefore(splash, balloon, dragLayer);
				splash.setAlpha(1f);
				final AnimationModel ani = splash.getCurrentModel();
				ani.setComplete(true);
				splash.addListener(new GameListenerAdapter() {
					@Override
					public void onLayout(FrameVisitor source) {
					}

					@Override
					public void onEvent(FrameVisitor source, int id,
							TransformKind kind) {
						super.onEvent(source, id, kind);
						handler.post(new Runnable() {
							public void run() {

								if (z() != null) {
									splash.setAlpha(0f);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor source) {
					}

				});
			}

		}
	};
	/**
	 * Handler created on the thread that builds the fragment. All delayed steps go through it, and
	 * onPause may cancel them all with removeCallbacksAndMessages.
	 */
	private Handler handler = new Handler();
	/**
	 * When true, addBalloonViews schedules automatic drops of the first pieces and
	 * removeDroppedPieces also unregisters the drag views; with the initial false neither happens.
	 */
	private boolean delayedDrops = false;
	/**
	 * Looping music stream from startGame; it stays -1 until then, so pause and resume leave the
	 * music alone before the reward phase.
	 */
	private int musicStreamId = -1;
	/**
	 * The five balloons placed over chosen dropped pieces in createStaticBalloons; each one also
	 * carries a magic-star overlay.
	 */
	private BalloonView staticBalloons[];
	/**
	 * Reward balloons from one of the five fixed layouts; chooseBalloonLayout builds them during
	 * onCreateView, hidden and not touchable.
	 */
	private BalloonView[] balloons;
	/**
	 * Target-slot views in piece index order, matching the DropTarget indices registered in
	 * addBalloonViews.
	 */
	private ArrayList<View> balloonViews;
	/**
	 * Number of balloons not yet removed, set in startGame to the layout count plus the static
	 * count. Only the decrement that reaches zero triggers the back button.
	 */
	private AtomicInteger remainingBalloons;
	/**
	 * Shared by every balloon for the popped-or-left-screen event, so each balloon removal lowers
	 * the shared counter once.
	 */
	PoppedListener balloonRemovedListener = new PoppedListener() {

		@Override
		public void onPopped(BalloonView balloon) {
			onBalloonRemoved();
		}

	};
	private GameImageViewInterpolated backButton;
	private ImageView frameView;
	/**
	 * How many pieces the automatic drop path places; -1 means all pieces.
	 */
	private int maxDrops = 9;
	/**
	 * Half the difference between the frame's aspect-corrected width and its plain scaled width,
	 * set by addFrameView and subtracted from each piece's left edge in createPuzzlePieces.
	 */
	private int offsetX;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Forwards focus changes to the state tracker, which decides when onReady fires.
		if (hasFocus) {
			eventLogger.transitionTo(FocusState.onWindowFocusChangedFocused);
		} else {
			eventLogger
					.transitionTo(FocusState.onWindowFocusChangedNotFocused);
		}
	}

	/**
	 * Shows the target slots listed in bubbleOrder for the current step, then makes the matching
	 * drag piece visible, raised and draggable. Precondition: nextPieceIndex is below both the
	 * bubbleOrder length and the dragBalloons size. onDrop keeps this by not calling it after the
	 * last piece.
	 */
	private void revealNextBubble() {
		for (int i : bubbleOrder[nextPieceIndex]) {
			// Each slot is inserted before the preview view so the preview stays drawn above the
			// slots.
			ScreenUtils.addViewBefore(balloonViews.get(i), previewView, dragLayer);
			balloonViews.get(i).setAlpha(1f);
		}
		DragItem dragBalloon = dragBalloons.get(nextPieceIndex);
		// The drag item holds its view through a reference that can be cleared, so the piece is
		// only shown and enabled when the view still exists; the index still advances either way.
		View dragView = (View) dragBalloon.getViewReference().get();
		if (dragView != null) {
			dragView.setAlpha(1f);
			dragView.bringToFront();
			dragLayer.invalidate();
			dragBalloon.setDraggable(true);
		}

		nextPieceIndex++;

	}

	/**
	 * The animation listener callbacks from here to onEvent, and the purchase callbacks after
	 * them, do nothing in this fragment.
	 */
	@Override
	public void onAttach(FrameVisitor source) {

	}

	@Override
	public void onDetach(FrameVisitor source) {
	}

	@Override
	public void onShow(FrameVisitor source) {
	}

	@Override
	public void onRemove(FrameVisitor source) {
	}

	@Override
	public void onLayout(FrameVisitor source) {

	}

	@Override
	public void onHide(FrameVisitor source) {
	}

	@Override
	public void onProgress(double value) {

	}

	@Override
	public void onComplete() {

	}

	@Override
	public void onEvent(FrameVisitor source, int id, TransformKind kind) {

	}

	@Override
	public void onAttached(PurchaseCallback ctx) {

	}

	@Override
	public void onDetached(PurchaseCallback ctx) {

	}

	@Override
	public View createView() {
		// Returns null until onCreateView has assigned the layer.
		return dragLayer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Builds the whole puzzle screen. The order matters: the frame must exist before the
		// pieces because it sets offsetX. The slots must exist before the pieces because
		// revealNextBubble uses balloonViews. The balloon layout goes last, so it sits above the
		// puzzle views it is added after.
		View rootView = inflater.inflate(R.layout.puzzle_view, container,
				false);
		dragLayer = (JakeDragLayer) rootView.findViewById(R.id.puzzle_layer);
		soundManager = new SoundLoader();
		soundManager.start();
		// Releases the shared media player after 520 ms, unless z() has become null by then.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (z() != null) {
					MediaPlayerHolder.releasePlayer();
				}

			}
		}, 520);
		eventLogger = new AppStateTracker(this);
		nextPieceIndex = 0;
		// actually load up our models
		puzzleData = PuzzleLevelType.PUZZLE_13.createSession();
		pieceResourceIds = puzzleData.getSmallIds();
		pieceImageIds = puzzleData.getMediumIds();
		targetPoints = puzzleData.getMediumPositions();
		balloonImageIds = puzzleData.getLargeIds();
		dragStartPoints = puzzleData.getPositions();
		dropSoundIds = puzzleData.getSoundIds();
		// The puzzle is complete when placedPieces reaches this count of small piece images.
		totalPieces = pieceResourceIds.length;
		placedPieces = 0;
		pieceSizes = puzzleData.getCenters();
		bubbleOrder = puzzleData.getGroups();

		loadSounds();
		showBackground();
		touchController = new GlobalTouchController.ViewTouchDispatcher();
		dragController = new DragController(F());
		dragLayer.setDragController(dragController);
		dragLayer.setNonDragController(touchController);
		dragLayer.setClipChildren(false);
		// Created before any view is added, because the later builders register stars, balloons
		// and the back button with it through onEnd.
		transitionManager = PurchaseFactory.create(this, F());
		addFrameView();
		addBalloonViews();
		createPuzzlePieces();
		addPreviewImage();
		int bounds[] = new int[4];
		// Turns the frame's margins and size into a rectangle. With left margin 780, width 300,
		// top 0 and height 287, the rectangle is (780, 0, 1080, 287), and it becomes the bounds
		// the drag controller uses for drag sources.
		FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) frameView.getLayoutParams();
		bounds[0] = frameLayoutParams.leftMargin;
		bounds[1] = frameLayoutParams.topMargin;
		bounds[2] = frameLayoutParams.width + bounds[0];
		bounds[3] = frameLayoutParams.height + bounds[1];
		Rect frameBounds = new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
		dragController.setDragSourceBounds(frameBounds);
		chooseBalloonLayout();
		return rootView;
	}

	/**
	 * Shown only after every balloon is gone. It builds a two-frame sprite button centred on the
	 * layer, fades out the preview and fades the button in, and tapping it darkens it, plays a
	 * click and opens the puzzles menu.
	 */
	private void addBackButton() {

		backButton = new GameImageViewInterpolated(F());
		AnimationModel spriteAnimation = new AnimationModel();
		int[] buttonStates = new int[] {
				R.drawable.back_button_big_nooutline_green0,
				R.drawable.back_button_big_nooutline_green1 };
		spriteAnimation.setFrameIds(buttonStates);
		spriteAnimation.setFrameOrder(0, 1);
		spriteAnimation.setReady(true);
		spriteAnimation.setComplete(true);
		spriteAnimation.setFrameTicks(12);
		backButton.setModels(spriteAnimation);
		backButton.loadResources();
		// The cast below relies on this helper having given the button FrameLayout.LayoutParams;
		// any other params type would make the cast fail.
		ScreenUtils.setBackgroundFitHeight(S(), backButton,
				spriteAnimation.getFrameIds()[0]);
		final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) backButton
				.getLayoutParams();
		lp.gravity = Gravity.CENTER;
		// Shifts the centred button slightly left and down, with both offsets scaled first to
		// screen size and then by scaleText.
		lp.leftMargin = -(int) ScreenUtils.scaleText(ScreenUtils
				.scaleWidthCeil(16));
		lp.topMargin = (int) ScreenUtils.scaleText(ScreenUtils
				.scaleHeightCeil(8));
		backButton.setLayoutParams(lp);
		backButton.setAlpha(0f);
		backButton.setOnTouchListener(new TapTouchListener() {
			@Override
			public void onTap(View v, float touchx, float touchy) {
				// Darkens the button with a translucent black overlay as press feedback before
				// leaving the screen.
				backButton.getBackground().setColorFilter(
						0x99000000,
						PorterDuff.Mode.SRC_ATOP);
				soundManager.play(F(), R.raw.buttonclick);
				openPuzzlesMenu();
			}
		});
		dragLayer.addView(backButton);
		previewView.animate().alpha(0).setDuration(200);
		backButton.animate().alpha(1).setDuration(1000);
		touchController.addView(backButton, true);
		transitionManager.onEnd(backButton);

	}

	/**
	 * Creates one hidden target slot per medium image and registers a DropTarget with the same
	 * index and a hit rectangle equal to the slot's on-screen bounds. It must run before
	 * createPuzzlePieces, because revealNextBubble reads balloonViews.
	 */
	private void addBalloonViews() {
		balloonViews = new ArrayList<View>();
		// Extra hit padding for every drop target, set to 18% of the screen height.
		int leadingPadding = (int) (ScreenUtils.screenHeight * 0.18f);
		Resources res = S();
		final int count = pieceImageIds.length;

		// Only the bounds of the first large image are decoded; its aspect ratio drives the
		// horizontal correction used for every slot.
		final BitmapFactory.Options options = ScreenUtils.decodeBounds(res,
				balloonImageIds[0]);
		int newBackHeight = ScreenUtils.scaleRatioCeil(
				ScreenUtils.scaleHeight(options.outHeight), options.outHeight,
				options.outWidth);
		int originBackWidth = ScreenUtils.scaleWidth(options.outWidth);
		// Reads dragStartPoints[0] before the loop below overwrites it, so this uses the original
		// design position with the same 2x - w/2 form as the loop.
		int firstX = ScreenUtils.scaleWidthCeil(2 * dragStartPoints[0].x - targetPoints[0].x / 2.0f);
		// horizontal correction for the background being stretched to the screen height
		float scaleX = newBackHeight / (float) originBackWidth;
		int widthX = newBackHeight - originBackWidth;
		// Worked example: with newBackHeight 1200, originBackWidth 1000 and firstX 50, scaleX is
		// 1.2, widthX is 200 and this local offsetX is (int)(60 - 50 + 0.5) = 10.
		int offsetX = (int) (firstX * scaleX - firstX + 0.5f);
		for (int i = 0; i < count; i++) {
			ImageView targetView = new ImageView(F());
			ScreenUtils.setBackgroundFitHeight(res, targetView,
					balloonImageIds[i]);

			final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) targetView
					.getLayoutParams();
			int bubbleHeight = lp.height;
			int bubbleWidth = lp.width;
			Point targetPoint = targetPoints[i];
			PointF pos = dragStartPoints[i];
			int halfx = (int) (targetPoint.x / 2.0f);
			int halfy = (int) (targetPoint.y / 2.0f);
			// Converts the stored point to the slot's top-left corner as 2·pos - size/2. For pos.x
			// 100 and a width of 60 this gives 170. The PointF is changed in place, so
			// dragStartPoints holds the adjusted value afterwards.
			pos.x = 2 * pos.x - halfx;
			pos.y = 2 * pos.y - halfy;
			int top = ScreenUtils.scaleHeightCeil(pos.y);
			int left = ScreenUtils.scaleWidthCeil(pos.x);
			// Only positive lefts get the stretch correction. Continuing the example, left 300
			// becomes (int)(360 - 200 - 10 + 0.5) = 150, while a left of 0 or less stays as it is.
			if (left > 0) {
				left = (int) (left * scaleX - widthX - offsetX + 0.5f);
			}
			targetView.setX(left);
			targetView.setY(top);

			balloonViews.add(targetView);
			targetView.setAlpha(0f);
			int top2 = (int) top;
			Rect dragTo = new Rect(left, top2, left + bubbleWidth, top2
					+ bubbleHeight);
			// The DropTarget's index ties it to balloonViews, pieceImageIds and dropSoundIds in
			// onDrop.
			DropTarget dropTarget = new DropTarget(this, i, dragTo, leadingPadding);
			dragController.addDropTarget(dropTarget);
		}

		// automatically drop the first pieces onto their targets
		if (delayedDrops) {
			// Feeds drops straight to onDrop, bypassing dragging, 500 ms after setup and then 70
			// ms apart: 500, 570, 640 and so on. The targets are read inside the runnable, so they
			// are the list as it stands when it fires.
			handler.postDelayed(new Runnable() {
				public void run() {
					int delay = 500;
					final List<DropTarget> targets = dragController
							.getDropTargets();
					final int dropLimit = maxDrops == -1 ? dragBalloons.size()
							: maxDrops;
					for (int i = 0; i < dropLimit; i++) {
						final DragItem dragBalloon = dragBalloons
								.get(i);

						final int position = i;
						handler.postDelayed(new Runnable() {
							public void run() {
								onDrop(dragBalloon, targets.get(position));
							}
						}, delay);
						delay += 70;
					}
				}
			}, 500);

		}
	}

	/**
	 * Builds the dark panel pinned to the right edge of the screen that holds the pieces, and sets
	 * offsetX for createPuzzlePieces.
	 */
	private void addFrameView() {
		frameView = new ImageView(F());
		ScreenUtils.setBackgroundResource(S(), frameView,
				R.drawable.button_background_dark);
		// 287 by 272 is the panel's design height and width; the width is derived from the scaled
		// height to keep that ratio.
		int frameHeight = ScreenUtils.scaleHeight(287);
		int frameWidth = (int) ScreenUtils.scaleRatioCeil(frameHeight, 287.0f,
				272.0f);
		int logicalWidth = ScreenUtils.scaleWidth(287);
		// Example: frameWidth 300 and logicalWidth 280 give offsetX 10, and pieces are shifted
		// left by that amount.
		offsetX = (frameWidth - logicalWidth) / 2;
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight,
				Gravity.TOP | Gravity.START);
		// The left margin of screenWidth - frameWidth makes the panel's right edge meet the
		// screen's right edge.
		frameLayoutParams.setMargins(ScreenUtils.screenWidth - frameWidth, 0, 0,
				0);
		frameView.setLayoutParams(frameLayoutParams);
		dragLayer.addView(frameView);
	}

	/**
	 * Adds one hidden, non-draggable view per small image at its start position in the frame and
	 * registers it with the drag controller. It then reveals the first piece, which needs
	 * balloonViews to be built already.
	 */
	private void createPuzzlePieces() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the bitmap bounds are decoded here, to get the image's natural size without loading
		// pixels.
		opts.inJustDecodeBounds = true;
		dragBalloons = new ArrayList<DragItem>();
		dragLayer.setDragController(dragController);
		Resources res = S();
		PointF[] startPoints = puzzleData.getSmallPositions();
		for (int i = 0, length = pieceResourceIds.length; i < length; i++) {
			int res_id = pieceResourceIds[i];
			final FrameLayout targetView = new GameImageViewInterpolated(F());
			ScreenUtils.setViewBackground(targetView, ScreenUtils.loadCachedDrawable(res, res_id));
			BitmapFactory.decodeResource(S(), res_id, opts);
			int sourceH = ScreenUtils.scaleHeight( opts.outHeight);
			int sourceW = ScreenUtils.scaleWidth(opts.outWidth);
			
			Point dragTo = pieceSizes[i];

			int scaledHeight = ScreenUtils.scaleHeight(dragTo.y);
			int scaledWidth = ScreenUtils.scaleRatioCeil(scaledHeight, dragTo.y, dragTo.x);
			int logicalWidth = ScreenUtils.scaleWidth(dragTo.x);

			final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scaledWidth, scaledHeight,
					Gravity.TOP | Gravity.START);
			PointF pos = startPoints[i];
			// Centres the scaled piece inside its plain scaled width and shifts it by the frame's
			// offsetX. Example: design x scaled to 800, logicalWidth 120, scaledWidth 110 and
			// offsetX 10 give 800 + 5 - 10 = 795.
			int startLeft = ScreenUtils.scaleWidthCeil(pos.x) + ((logicalWidth - scaledWidth) / 2) - offsetX;
			int startTop = ScreenUtils
					.scaleHeightCeil(pos.y);

			lp.setMargins(startLeft, startTop, 0, 0);
			targetView.setLayoutParams(lp);
			dragLayer.addView(targetView);
			targetView.setAlpha(0);
			DragItem dragBalloon = new DragItem(targetView, this,
					i);
			dragBalloon.setDraggable(false);
			// The drag scale is the image's scaled natural size over the piece's laid-out size,
			// never below 1. For example, 200/160 = 1.25 wide and 180/200 = 0.9 tall, which
			// becomes 1. Wide screens take the smaller value and others the larger, so here 1 or
			// 1.25.
			float scaleX = sourceW / (float)scaledWidth;
			float scaleY = sourceH / (float)scaledHeight;
			scaleX = scaleX > 1 ? scaleX : 1;
			scaleY = scaleY > 1 ? scaleY : 1;
			float bubbleScale;
			if ((ScreenUtils.wideScreen)) {
				bubbleScale = Math.min(scaleY, scaleX);
				
			} else {
				bubbleScale = Math.max(scaleY, scaleX);
			}
			dragBalloon.setDragScale(bubbleScale,bubbleScale);
			dragController.addDragItem(dragBalloon);
			dragBalloons.add(dragBalloon);

		}
		revealNextBubble();
	}

	/**
	 * Puzzle preview in the corner, sized at 1.2 times its scaled image and nudged up-left by a
	 * few percent of its width. It acts as a menu button, with a tap area enlarged to the right
	 * and downward.
	 */
	private void addPreviewImage() {
		previewView = new ImageView(F());
		ScreenUtils.setBackgroundScaled(S(), previewView, puzzleData.getBackButtonRes(), 1.2f);
		final ViewGroup.LayoutParams lp = previewView.getLayoutParams();
		int h = lp.height;
		int w = lp.width;
		previewView.setX(-w * 0.04f);
		previewView.setY(-w * 0.045f);
		// A transparent colour filter clears any darkening left from an earlier press.
		previewView.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
		previewView.setOnTouchListener(new PressHighlightTouchListener() {
			@Override
			public void onTapped(View v) {
				previewView.getBackground().setColorFilter(
						0x99000000,
						PorterDuff.Mode.SRC_ATOP);
				soundManager.play(F(), R.raw.buttonclick);
				openPuzzlesMenu();
			}

		});
		float vertTapPad = 1.15f;
		float horizTapPad = 1.15f;
		int leftPadding = 0;
		// Worked padding: with w = 200, (int)(230) - 200 = 30. The Rect stores the padding in its
		// right and bottom fields, while left and top stay 0.
		int rightPadding = (int) (w * horizTapPad) - w;
		int leftTopPadding = 0;
		int topPadding = (int) (h * vertTapPad) - h;
		previewView.setTag(R.integer.TOUCH_PADDING,
				new Rect(leftPadding, leftTopPadding, rightPadding,
						topPadding));
		touchController.addView(previewView, true);
		dragLayer.addView(previewView);
	}

	@Override
	public void onDragEnter(DragItem dragBalloon, DropTarget dropTarget) {
	}

	@Override
	public void onDragExit(DragItem dragBalloon,
			DropTarget dropTarget) {
	}

	@Override
	public void onDragStart(DragItem dragBalloon) {
		// Plays the pickup sound and enlarges the piece to its drag scale over 200 ms, only if the
		// view is still referenced.
		View dragView = (View) dragBalloon.getViewReference().get();
		if (dragView != null) {
			// Looks up the pool id by raw resource id; loadSounds must have loaded pickup_1, or
			// the lookup gives the SparseIntArray default.
			ScreenUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
			dragView.animate()
					.scaleX(dragBalloon.getDragScaleX())
					.scaleY(dragBalloon.getDragScaleY())
					.setDuration(200)
					.start();
		}
	}

	@Override
	public void onDragEnd(DragItem dragBalloon) {
	}

	/**
	 * Locks the dropped piece, hides its slot outline and puts a full medium image at the target
	 * bounds, inserted after the slot. Each drop adds one entry to droppedViews in drop order. It
	 * then either starts the reward phase or reveals the next piece.
	 */
	@Override
	public void onDrop(DragItem dragBalloon, DropTarget dropTarget) {
		dragBalloon.setDraggable(false);

		placedPieces++;
		final int audioResId = dropSoundIds[dropTarget.index];
		View view = balloonViews.get(dropTarget.index);
		view.setAlpha(0f);

		Log.d("penguinBallloon", "onDrop: index "+dropTarget.index);
		final GameImageViewInterpolated targetView = new GameImageViewInterpolated(F());
		ScreenUtils.setViewBackground(targetView,
				ScreenUtils.loadCachedDrawable(S(), pieceImageIds[dropTarget.index]));
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dropTarget.bounds.width(), dropTarget.bounds.height(),
				Gravity.TOP | Gravity.START);

		targetView.setX(dropTarget.bounds.left);
		targetView.setY(dropTarget.bounds.top);
		targetView.setLayoutParams(lp);
		// The placed image is also registered with the touch controller ahead of the preview, so
		// the preview is still checked last.
		ScreenUtils.addViewAfter(targetView, view, dragLayer);
		if (droppedViews == null) {
			droppedViews = new ArrayList<GameImageViewInterpolated>();
		}
		droppedViews.add(targetView);

		touchController.addViewBefore(targetView, previewView, true);

		// Pieces with a positive sound id play it on drop and replay it on every later tap; pieces
		// with no sound are registered but have no tap action.
		if (audioResId > 0) {
			soundManager.play(F(), audioResId);
			targetView.setOnTouchListener(new TapTouchListener() {
				@Override
				public void onTap(View v, float touchx, float touchy) {
					if (z() == null) {
						return;
					}
					soundManager.play(F(), audioResId);
				}
			});
		}
		// After the last piece, startGame is posted so it runs after this drop callback returns.
		// The early return keeps revealNextBubble from indexing past the final row of bubbleOrder.
		if (placedPieces == totalPieces) {
			handler.post(new Runnable() {
				public void run() {
					if (z() == null) {
						return;
					}
					startGame();
				}

			});

			return;
		}

		revealNextBubble();

	}

	/**
	 * Called once per balloon removal. Only the call that lowers the count to exactly zero
	 * schedules the back button, 2 s later. It is synchronized and the counter is atomic, so two
	 * removals together cannot both see zero.
	 */
	private synchronized void onBalloonRemoved() {
		Log.d("penguinBallloon", "balloonRemoved: ");
		int count = remainingBalloons.decrementAndGet();
		if (count != 0) {
			return;
		}
		handler.postDelayed(new Runnable() {
			public void run() {
				if (z() == null) {
					return;
				}
				addBackButton();
			}
		}, 2000);
	}

	/**
	 * Gives the ambulance, police car, fire truck and helicopter types a looping popped animation.
	 * The first three use two frames at 8 ticks and the helicopter three frames at 5 ticks. Any
	 * other type returns false, and the caller falls back to the static pop image.
	 */
	private boolean applyBalloonFrames(
			BalloonView balloon,
			final AnimationModel model) {

		int[] poppedFrames = null;
		BalloonType balloonType = balloon.balloonType;
		if (balloonType == BalloonType.BALLOON_AMBULANCE) {
			poppedFrames = new int[] {
					R.drawable.balloon_ambulance0,
					R.drawable.balloon_ambulance1 };
			model.setFrameTicks(8);

		} else if (balloonType == BalloonType.BALLOON_POLICECAR ) {
			poppedFrames = new int[] {
					R.drawable.balloon_police0,
					R.drawable.balloon_police1 };
			model.setFrameTicks(8);
		} else if (balloonType == BalloonType.BALLOON_FIRETRUCK ) {
				poppedFrames = new int[] {
						R.drawable.balloon_firetruck0,
						R.drawable.balloon_firetruck1 };
				model.setFrameTicks(8);
		} else if (balloonType == BalloonType.BALLOON_HELICOPTER ) {
			poppedFrames = new int[] {
					R.drawable.balloon_helicopter0,
					R.drawable.balloon_helicopter1,
					R.drawable.balloon_helicopter2 };
			model.setFrameTicks(5);
		} 
		if (poppedFrames != null) {
			// The frame order comes from buildIdentityOrder over the popped frames. The frames are
			// loaded and the model marked ready before the caller re-enables the model with
			// setComplete(true).
			int poppedFrameSequence[] = AnimationModel.buildIdentityOrder(poppedFrames);
			balloon.setCurrentModelCoords(poppedFrames, poppedFrameSequence);
			balloon.resetAnimations();
			balloon.loadResources();
			model.setReady(true);
			return true;
		}
		return false;

	}

	/**
	 * Switches from puzzle to reward. It builds the static balloons and their stars, sets the
	 * removal counter, and starts the music. The puzzle is torn down at 300 ms; balloon resources
	 * load at 150 ms, and the balloons appear and become tappable at 150 + 700 = 850 ms.
	 */
	private void startGame() {
		createStaticBalloons();
		addMagicStars(staticBalloons.length);
		// The counter must cover every balloon that reports removal; the layout balloons and all
		// five static balloons register balloonRemovedListener.
		remainingBalloons = new AtomicInteger(balloons.length + staticBalloons.length);
		musicStreamId = soundManager.playLoopingWithVolume(F(), R.raw.kidsrainbowgame, 0.3f);
		soundManager.play(F(), R.raw.magic_wand);
		handler.postDelayed(new Runnable() {
			public void run() {
				if (z() == null) {
					return;
				}
				// Teardown order: slot outlines, placed pieces, drag pieces, then the frame. The
				// preview becomes tappable again as the menu button.
				removeDropViews();
				removeDroppedPieces();
				clearDragBalloons();
				removeFrameView();
				setPreviewTouchable(true);

			}

		}, 300);
		handler.postDelayed(new Runnable() {
			public void run() {
				if (z() == null) {
					return;
				}
				// Loads frames for each layout balloon and its splash and hands both to
				// transitionManager before any of them is shown.
				for (final BalloonView balloon : balloons) {
					balloon.loadResources();
					balloon.getSplashAnimation().loadResources();
					transitionManager.onEnd(balloon);
					transitionManager.onEnd(balloon.getSplashAnimation());
				}
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (z() == null) {
							return;
						}

						for (final BalloonView balloon : balloons) {
							AnimationModel currentModel = balloon.getCurrentModel();
							currentModel.setBounce(true);
							currentModel.setComplete(true);
							balloon.setAlpha(1f);
							// Layout balloons were registered as untouchable in setupBalloon, so
							// they are only switched on here.
							touchController.setViewTouchable(
									balloon, true);
						}

						for (final BalloonView balloon : staticBalloons) {
							AnimationModel currentModel = balloon.getCurrentModel();
							currentModel.setBounce(true);
							currentModel.setComplete(true);
							// Static balloons were never registered with the touch controller, so
							// they are added here and not just switched on.
							touchController.addView(balloon, true);
						}

					}
				}, 700);

			}

		}, 150);

	}

	/**
	 * The first reward always uses layout one and then clears the flag. Later rewards pick one of
	 * five layouts from randomInt(5), and any value outside 0–4 falls back to layout one.
	 */
	private void chooseBalloonLayout() {
		if (AppPrefs.isFirstReward(F())) {
			balloons = buildBalloonsLayoutOne();
			AppPrefs.clearFirstReward(F());
		} else {
			int rand = ScreenUtils.randomInt(5);
			Log.d("penguinBallloon", "generateBubbles: rand " + rand);
			switch (rand) {
			case 0:
				balloons = buildBalloonsLayoutOne();
				break;
			case 1:
				balloons = buildBalloonsLayoutTwo();
				break;
			case 2:
				balloons = buildBalloonsLayoutThree();
				break;
			case 3:
				balloons = buildBalloonsLayoutFour();
				break;
			case 4:
				balloons = buildBalloonsLayoutFive();
				break;

			default:
				balloons = buildBalloonsLayoutOne();
				break;
			}
		}
	}

	/**
	 * Does nothing if the parent activity is not available.
	 */
	private void openPuzzlesMenu() {
		ParentActivity activity = getParentActivity();
		if (activity != null) {
			activity.showScreen(Screen.PUZZLES_MENU, 0);
		}
	}

	/**
	 * Fixed layout of 18 balloons. Each one is made by BalloonFactory with a type, a scale, a
	 * salience, two volParams values and a design position scaled to the screen, then passed
	 * through setupBalloon. The array length must equal the number of balloons added: one more
	 * overflows the array, one fewer leaves a null that startGame's loops would hit.
	 */
	private BalloonView[] buildBalloonsLayoutOne() {
		BalloonView balloons[] = new BalloonView[18];
		final float targetRestHeight = 1.7f;
		int salience = 27;
		// Only the first balloon uses targetRestHeight; later entries replace volParams with
		// literal pairs.
		float[] volParams = new float[] { 9.0f, targetRestHeight };
		int balloonIndex = 0;
		BalloonView balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_0, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(400), ScreenUtils.scaleHeightCeil(740)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 18;
		volParams = new float[] { 5.0f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CRANE, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(840), ScreenUtils.scaleHeightCeil(780)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4.0f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TAXI, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(224), ScreenUtils.scaleHeightCeil(1060)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6.0f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_HELICOPTER, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(640), ScreenUtils.scaleHeightCeil(1050)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 14;
		volParams = new float[] { 5.0f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_YELLOW, 1.1f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1100)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 20;
		volParams = new float[] { 7f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f,
				salience, volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(416), ScreenUtils.scaleHeightCeil(1350)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 2;
		volParams = new float[] { 1f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TRUCK, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(800), ScreenUtils.scaleHeightCeil(1380)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 10.0f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_FIRETRUCK, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(214), ScreenUtils.scaleHeightCeil(1640)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 4f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(596), ScreenUtils.scaleHeightCeil(1820)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 6f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_2, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(1700)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 6f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_3, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(760), ScreenUtils.scaleHeightCeil(1980)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 19;
		volParams = new float[] { 7f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_POLICECAR, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(516), ScreenUtils.scaleHeightCeil(2380)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_4, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(280), ScreenUtils.scaleHeightCeil(2460)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 20;
		volParams = new float[] { 6f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TAXI, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(980), ScreenUtils.scaleHeightCeil(2480)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 7f, 1.55f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_PINK, 0.96f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(260), ScreenUtils.scaleHeightCeil(2720)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 12;
		volParams = new float[] { 4f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_GREEN, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(588), ScreenUtils.scaleHeightCeil(2780)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 20;
		volParams = new float[] { 8f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(920), ScreenUtils.scaleHeightCeil(2860)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 18;
		volParams = new float[] { 6f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_AMBULANCE, 0.82f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(560), ScreenUtils.scaleHeightCeil(3360)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		return balloons;
	}

	/**
	 * Fixed layout of 28 balloons, built the same way as layout one; the array size must stay
	 * equal to the number of setupBalloon calls.
	 */
	private BalloonView[] buildBalloonsLayoutTwo() {
		BalloonView balloons[] = new BalloonView[28];
		final float targetRestHeight = 1.6f;
		int salience = 17;
		float[] volParams = new float[] { 7.0f, targetRestHeight };
		int balloonIndex = 0;
		BalloonView balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CRANE, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(516), ScreenUtils.scaleHeightCeil(800)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 25;
		volParams = new float[] { 4.0f, 1.78f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(1130)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 20;
		volParams = new float[] { 6f, 2.35f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(660), ScreenUtils.scaleHeightCeil(1150)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 20;
		volParams = new float[] { 7f, 1.85f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.3f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1170)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 2;
		volParams = new float[] { 1f, 1.65f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(240), ScreenUtils.scaleHeightCeil(1360)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 22;
		volParams = new float[] { 7.0f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_GREEN, 1.1f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(480), ScreenUtils.scaleHeightCeil(1460)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 8f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(700), ScreenUtils.scaleHeightCeil(1380)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 15;
		volParams = new float[] { 8f, 1.65f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_YELLOW, 1.05f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1320)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 2;
		volParams = new float[] { 1f, 2.25f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(260), ScreenUtils.scaleHeightCeil(1360)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 15;
		volParams = new float[] { 7.0f, 2.0f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_BLUE, 0.94f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(480), ScreenUtils.scaleHeightCeil(1460)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 20;
		volParams = new float[] { 8f, 2.2f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_GREEN, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(700), ScreenUtils.scaleHeightCeil(1440)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 15;
		volParams = new float[] { 5f, 2.39f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_ORANGE, 0.87f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(950), ScreenUtils.scaleHeightCeil(1320)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 20;
		volParams = new float[] { 9f, 2.0f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.15f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(204), ScreenUtils.scaleHeightCeil(1840)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 2;
		volParams = new float[] { 1f, 2.20f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(440), ScreenUtils.scaleHeightCeil(1840)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 5f, 1.92f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(760), ScreenUtils.scaleHeightCeil(1800)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4f, 2.05f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_RED, 1.15f, salience, volParams[0], volParams[1],new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1860)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 15;
		volParams = new float[] { 5f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_PINK, 1.2f, salience, volParams[0], volParams[1],new PointF(ScreenUtils.scaleWidthCeil(460), ScreenUtils.scaleHeightCeil(1840)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 25;
		volParams = new float[] { 9f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, salience, volParams[0], volParams[1],new PointF(ScreenUtils.scaleWidthCeil(760), ScreenUtils.scaleHeightCeil(1860)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 20;
		volParams = new float[] { 7f, 1.75f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_BLUE, 1.3f, salience, volParams[0], volParams[1],new PointF(ScreenUtils.scaleWidthCeil(980), ScreenUtils.scaleHeightCeil(1860)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 20;
		volParams = new float[] { 10f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TAXI, 1.1f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(220), ScreenUtils.scaleHeightCeil(2200)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 25;
		volParams = new float[] { 5f, 1.74f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_FIRETRUCK, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(572), ScreenUtils.scaleHeightCeil(2150)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 18;
		volParams = new float[] { 12f, 1.71f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_3, 1.05f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(2200)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 25;
		volParams = new float[] { 5f, 1.74f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CRANE, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(2510)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 18;
		volParams = new float[] { 7f, 1.71f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_AMBULANCE, 1.05f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(760), ScreenUtils.scaleHeightCeil(2540)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 18;
		volParams = new float[] { 9f, 1.71f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 0.95f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(568), ScreenUtils.scaleHeightCeil(2800)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 23;
		volParams = new float[] { 12f, 1.71f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_1, 1.05f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(360), ScreenUtils.scaleHeightCeil(3060)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 18;
		volParams = new float[] { 8f, 1.71f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_4, 1.05f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(840), ScreenUtils.scaleHeightCeil(3060)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		
		salience = 18;
		volParams = new float[] { 8f , 1.71f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_POLICECAR, 0.80f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(568), ScreenUtils.scaleHeightCeil(3380)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		return balloons;
	}

	/**
	 * Fixed layout of 19 balloons, built the same way; entries run roughly from the smallest
	 * design y to the largest.
	 */
	private BalloonView[] buildBalloonsLayoutThree() {
		BalloonView balloons[] = new BalloonView[19];

		final float targetRestHeight = 1.8f;
		int salience = 27;
		float[] volParams = new float[] { 9.0f, targetRestHeight };
		int balloonIndex = 0;
		BalloonView balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_GREEN, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(400), ScreenUtils.scaleHeightCeil(740)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 15;
		volParams = new float[] { 5.0f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CRANE, 0.86f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(840), ScreenUtils.scaleHeightCeil(780)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4.0f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_HELICOPTER, 1.1f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(224), ScreenUtils.scaleHeightCeil(1060)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(600), ScreenUtils.scaleHeightCeil(1050)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 14;
		volParams = new float[] { 6f, 2.0f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_PINK, 1.1f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1100)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 2;
		volParams = new float[] { 11f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(416), ScreenUtils.scaleHeightCeil(1350)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 2;
		volParams = new float[] { 1f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_4, 0.9f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(800), ScreenUtils.scaleHeightCeil(1380)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 8f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TRUCK, 1.2f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(214), ScreenUtils.scaleHeightCeil(1640)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4f, 2.1f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(596), ScreenUtils.scaleHeightCeil(1820)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 6f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_2, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(1700)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 6f, 1.75f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_POLICECAR, 0.81f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(576), ScreenUtils.scaleHeightCeil(2000)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 1.85f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_GREEN, 0.95f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(280), ScreenUtils.scaleHeightCeil(2430)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 1.85f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(780), ScreenUtils.scaleHeightCeil(2470)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 10f, 1.75f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_FIRETRUCK, 1.2f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(214), ScreenUtils.scaleHeightCeil(2740)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4f, 1.85f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_YELLOW, 0.9f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(566), ScreenUtils.scaleHeightCeil(2800)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 6f, 1.85f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_1, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(2800)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 1.85f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TRUCK, 1.05f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(320), ScreenUtils.scaleHeightCeil(3200)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 1.85f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_BLUE, 0.92f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(780), ScreenUtils.scaleHeightCeil(3230)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 1.85f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_HELICOPTER, 0.86f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(588), ScreenUtils.scaleHeightCeil(3540)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		return balloons;
	}

	/**
	 * Fixed layout of 15 balloons, the shortest list, built the same way as the others.
	 */
	private BalloonView[] buildBalloonsLayoutFour() {
		BalloonView balloons[] = new BalloonView[15];

		final float targetRestHeight = 1.7f;
		int salience = 27;
		float[] volParams = new float[] { 9.0f, targetRestHeight };
		int balloonIndex = 0;
		BalloonView balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_GREEN, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(400), ScreenUtils.scaleHeightCeil(740)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 14;
		volParams = new float[] { 5.0f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CRANE, 0.86f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(840), ScreenUtils.scaleHeightCeil(780)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4.0f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_HELICOPTER, 1.1f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(224), ScreenUtils.scaleHeightCeil(1060)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(600), ScreenUtils.scaleHeightCeil(1050)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 14;
		volParams = new float[] { 12f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_PINK, 1.1f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1100)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 7f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(416), ScreenUtils.scaleHeightCeil(1350)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 20;
		volParams = new float[] { 7f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_4, 0.9f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(800), ScreenUtils.scaleHeightCeil(1380)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 8f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TRUCK, 1.2f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(260), ScreenUtils.scaleHeightCeil(1640)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4f, 2.1f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(596), ScreenUtils.scaleHeightCeil(1820)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 6f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_2, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(1700)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 6f, 1.85f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_POLICECAR, 0.81f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(596), ScreenUtils.scaleHeightCeil(1980)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 2.05f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.02f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(560), ScreenUtils.scaleHeightCeil(2530)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 1.75f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_GREEN, 0.95f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(340), ScreenUtils.scaleHeightCeil(2430)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 1.75f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(780), ScreenUtils.scaleHeightCeil(2470)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 21;
		volParams = new float[] { 4f, 1.75f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TAXI, 0.8f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(608), ScreenUtils.scaleHeightCeil(2760)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		
		return balloons;
	}

	/**
	 * Fixed layout of 22 balloons. It includes one entry with salience 0 and a first volParams
	 * value of 0, passed through unchanged like the rest.
	 */
	private BalloonView[] buildBalloonsLayoutFive() {
		BalloonView balloons[] = new BalloonView[22];
		final float targetRestHeight = 1.7f;
		int salience = 27;
		float[] volParams = new float[] { 9.0f, targetRestHeight };
		int balloonIndex = 0;
		BalloonView balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_POLICECAR, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(400), ScreenUtils.scaleHeightCeil(740)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 15;
		volParams = new float[] { 5.0f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TAXI, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(840), ScreenUtils.scaleHeightCeil(780)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4.0f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_1, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(224), ScreenUtils.scaleHeightCeil(1060)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 16;
		volParams = new float[] { 6f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(640), ScreenUtils.scaleHeightCeil(1050)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 14;
		volParams = new float[] { 12f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_4, 1.1f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(960), ScreenUtils.scaleHeightCeil(1100)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 13;
		volParams = new float[] { 5f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_FIRETRUCK, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(416), ScreenUtils.scaleHeightCeil(1350)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 22;
		volParams = new float[] { 9f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TRUCK, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(800), ScreenUtils.scaleHeightCeil(1380)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 10f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_FIRETRUCK, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(214), ScreenUtils.scaleHeightCeil(1640)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_POLICECAR, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(596), ScreenUtils.scaleHeightCeil(1820)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 6f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_2, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(1700)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 6f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_GREEN, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(880), ScreenUtils.scaleHeightCeil(2080)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 7f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(516), ScreenUtils.scaleHeightCeil(2380)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4f, 1.8f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(280), ScreenUtils.scaleHeightCeil(2460)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 0;
		volParams = new float[] { 0f, 1.7f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(980), ScreenUtils.scaleHeightCeil(2480)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4f, 2.0f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_AMBULANCE, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(568), ScreenUtils.scaleHeightCeil(3020)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 20;
		volParams = new float[] { 8f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CAR_4, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(920), ScreenUtils.scaleHeightCeil(2960)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 10f, 2.1f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_TRUCK, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(234), ScreenUtils.scaleHeightCeil(3300)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 12;
		volParams = new float[] { 4f, 2.1f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_BLUE, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(596), ScreenUtils.scaleHeightCeil(3460)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 17;
		volParams = new float[] { 6f, 2.0f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_CRANE, 1.0f, salience, volParams[0],
				volParams[1],new PointF(ScreenUtils.scaleWidthCeil(970), ScreenUtils.scaleHeightCeil(3360)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 20;
		volParams = new float[] { 8f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, salience,
				volParams[0], volParams[1], new PointF(ScreenUtils.scaleWidthCeil(340), ScreenUtils.scaleHeightCeil(3650)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 22;
		volParams = new float[] { 4f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_PINK, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(720), ScreenUtils.scaleHeightCeil(3680)));
		balloons[balloonIndex++] = setupBalloon(balloon);

		salience = 15;
		volParams = new float[] { 6f, 1.9f };
		balloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_FIRETRUCK, 1.0f, salience, volParams[0],
				volParams[1], new PointF(ScreenUtils.scaleWidthCeil(570), ScreenUtils.scaleHeightCeil(3980)));
		balloons[balloonIndex++] = setupBalloon(balloon);
		return balloons;
	}

	/**
	 * Loads the click and pickup sounds into a fresh SoundPool. soundIds maps each raw resource id
	 * to its pool sound id for later playSound calls.
	 */
	private void loadSounds() {
		int soundResIds[] = new int[] { R.raw.buttonclick,
				R.raw.pickup_1 };
		// trim excess ids
		Set<Integer> distincIds = new HashSet<Integer>();
		for (int i = 0, length = soundResIds.length; i < length; i++) {
			distincIds.add(soundResIds[i]);
		}

		soundIds = new SparseIntArray();
		soundPool = ScreenUtils.createSoundPool(6);
		for (Integer p : distincIds) {
			soundIds.put(p, soundPool.load(F(), p, 1));
		}

	}

	/**
	 * Adds one animated star overlay to each of the first numStars static balloons. It must run
	 * after createStaticBalloons, and numStars must not exceed staticBalloons.length.
	 */
	private void addMagicStars(int numStars) {
		for (int i = 0; i < numStars; i++) {
			final GameImageViewInterpolated star = new GameImageViewInterpolated(F());
			ScreenUtils.applyBackgroundWidth(S(), star, R.drawable.magicstars_1);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) star
					.getLayoutParams();
			lp.gravity = Gravity.CENTER;
			star.setLayoutParams(lp);
			AnimationModel model = new AnimationModel(0, true);
			// The last frame is repeated, so the final star image is held for two frame steps.
			final int[] frames = new int[] { R.drawable.magicstars_1,
					R.drawable.magicstars_2, R.drawable.magicstars_3, R.drawable.magicstars_4, R.drawable.magicstars_4 };
			model.setFrameIds(frames);
			model.setComplete(true);
			model.setFrameOrder(AnimationModel.buildIdentityOrder(model.getFrameIds()));
			model.setFrameTicks(9);
			star.addListener(new GameListenerAdapter() {
				@Override
				public void onLayout(FrameVisitor source) {
				}

				@Override
				public void onEvent(FrameVisitor source, int id,
						TransformKind kind) {
					super.onEvent(source, id, kind);
					// Like the splashes, the star is hidden on the main thread at its first
					// animation event.
					handler.post(new Runnable() {
						public void run() {

							if (z() != null) {
								star.setAlpha(0f);
							}
						}
					});
				}

				@Override
				public void onDetach(FrameVisitor source) {
				}

			});
			star.setModels(model);
			star.loadResourcesFrom(F());
			transitionManager.onEnd(star);

			// Child clipping is turned off so the star can draw past the balloon's bounds.
			staticBalloons[i].setClipChildren(false);
			staticBalloons[i].addView(star);

		}

	}

	/**
	 * Removes every target-slot view and recycles its background. It runs once in the reward phase
	 * and again in onDestroyView.
	 */
	private synchronized void removeDropViews() {

		for (View balloonView : balloonViews) {
			dragLayer.removeView(balloonView);
			ScreenUtils.recycleBackground(balloonView);
		}
	}

	/**
	 * Builds five fixed balloons and places each at the top-left of a placed piece, taking entries
	 * 0, 6, 9, 4 and 5 of droppedViews in drop order. droppedViews therefore needs at least 10
	 * entries. All five report removal, the helicopter, car and ambulance use the sounding pop,
	 * and then the placed pieces are hidden.
	 */
	private void createStaticBalloons() {
		BalloonView greenBalloon = BalloonFactory
				.createBalloon(
						F(),
						BalloonType.BALLOON_NOROPE_LIGHT_GREEN,
						1.0f, 25, 7.0f, 1.3f, new PointF());
		BalloonView helicopterBalloon = BalloonFactory.createBalloon(
				F(),
				BalloonType.BALLOON_HELICOPTER,
				1.0f, 27, 9.0f, 1.2f, new PointF());
		BalloonView carBalloon = BalloonFactory
				.createBalloon(F(),
						BalloonType.BALLOON_CAR_3, 1.0f, 25, 7.0f, 1.4f,
						new PointF());
		BalloonView purpleBalloon = BalloonFactory.createBalloon(F(),
				BalloonType.BALLOON_NOROPE_PURPLE, 1.0f, 20, 5.0f, 1.4f,
				new PointF());
		BalloonView ambulanceBalloon = BalloonFactory
				.createBalloon(F(),
						BalloonType.BALLOON_AMBULANCE, 1.0f, 27, 9.0f, 1.3f,
						new PointF());

		helicopterBalloon.setOnTouchListener(bubbleTouchListener);
		carBalloon.setOnTouchListener(bubbleTouchListener);
		greenBalloon.setOnTouchListener(poppedTouchListener);
		purpleBalloon.setOnTouchListener(poppedTouchListener);
		ambulanceBalloon.setOnTouchListener(bubbleTouchListener);

		greenBalloon.setPoppedOrOutOfScreenListener(balloonRemovedListener);
		carBalloon.setPoppedOrOutOfScreenListener(balloonRemovedListener);
		helicopterBalloon.setPoppedOrOutOfScreenListener(balloonRemovedListener);
		purpleBalloon.setPoppedOrOutOfScreenListener(balloonRemovedListener);
		ambulanceBalloon.setPoppedOrOutOfScreenListener(balloonRemovedListener);

		// place the balloons over the matching dropped puzzle pieces
		GameImageViewInterpolated balloon;
		balloon = droppedViews.get(0);
		greenBalloon.setY(balloon.getY());
		greenBalloon.setX(balloon.getX());
		balloon = droppedViews.get(6);
		carBalloon.setY(balloon.getY());
		carBalloon.setX(balloon.getX());
		balloon = droppedViews.get(9);
		helicopterBalloon.setY(balloon.getY());
		helicopterBalloon.setX(balloon.getX());
		balloon = droppedViews.get(4);
		purpleBalloon.setY(balloon.getY());
		purpleBalloon.setX(balloon.getX());
		balloon = droppedViews.get(5);
		ambulanceBalloon.setY(balloon.getY());
		ambulanceBalloon.setX(balloon.getX());

		staticBalloons = new BalloonView[] { greenBalloon, helicopterBalloon,
				carBalloon, purpleBalloon, ambulanceBalloon };
		for (BalloonView balloonToAdd : staticBalloons) {
			// Reapplies the balloon's own layout params before it is added to the layer.
			ViewGroup.LayoutParams originalLp = balloonToAdd.getLayoutParams();
			balloonToAdd.setLayoutParams(originalLp);
			balloonToAdd.getCurrentModel().setBounce(false);
			balloonToAdd.loadResources();
			// Frames are loaded with bounce and animation stopped; startGame turns both on when
			// the balloons become touchable.
			balloonToAdd.getCurrentModel().setComplete(false);

			GameImageViewInterpolated splash = balloonToAdd.getSplashAnimation();
			splash.loadResources();

			dragLayer.addView(balloonToAdd);
			transitionManager.onEnd(splash);
			transitionManager.onEnd(balloonToAdd);
		}
		for (GameImageViewInterpolated v : droppedViews) {
			v.setAlpha(0f);

		}

	}

	private void removeFrameView() {
		dragLayer.removeView(frameView);
		ScreenUtils.recycleBackground(frameView);
		
	}

	/**
	 * Recycles the backgrounds of the drag pieces that are still referenced and empties the list.
	 * It is synchronized because both the reward phase and onDestroyView call it.
	 */
	private synchronized void clearDragBalloons() {
		if (dragBalloons != null) {
			for (DragItem balloon : dragBalloons) {
				View balloonView = (View) balloon.getViewReference().get();
				if (balloonView != null) {
					ScreenUtils.recycleBackground(balloonView);					
				}
			}
			dragBalloons.clear();
		}
	}

	/**
	 * Removes each placed piece from the layer and the touch controller. On the delayed-drop path
	 * it also unregisters the drag view with the same index, so it relies on dragBalloons not
	 * having been cleared yet; startGame calls it before clearDragBalloons.
	 */
	private void removeDroppedPieces() {
		for (int i = 0, length = droppedViews.size(); i < length; i++) {
			View v = droppedViews.get(i);
			dragLayer.removeView(v);

			ScreenUtils.recycleBackground(v);

			touchController.removeView(v);
			if (!delayedDrops) {
				continue;
			}

			View backView = (View) dragBalloons.get(i).getViewReference().get();
			touchController.removeView(backView);
		}

	}

	private void showBackground() {
		ScreenUtils.setBackgroundResource(S(), dragLayer, puzzleData.getBackgroundRes());
	
	}

	private void setPreviewTouchable(boolean touchable) {
		touchController.setViewTouchable(previewView, touchable);
	}

	/**
	 * Scales the balloon's design position by scaleTextLarge and picks the sounding or silent tap
	 * handler by soundRes. It adds the balloon hidden, registered as untouchable and with its
	 * animation stopped; startGame makes it visible and touchable later.
	 */
	private BalloonView setupBalloon(BalloonView balloon) {
		balloon.setX(ScreenUtils.scaleTextLarge(balloon.getX()));
		balloon.setY(ScreenUtils.scaleTextLarge(balloon.getY()));
		balloon.setOnTouchListener(balloon.soundRes > 0 ? bubbleTouchListener : poppedTouchListener );
		dragLayer.addView(balloon);
		balloon.setAlpha(0f);
		touchController.addView(balloon, false);
		balloon.getCurrentModel().setComplete(false);
		balloon.getCurrentModel().setBounce(false);
		balloon.setPoppedOrOutOfScreenListener(balloonRemovedListener);
		return balloon;

	}

	@Override
	public void onPause() {
		super.onPause();
		eventLogger.transitionTo(FocusState.pause);
		// On the g0() path the layer is clipped back to the screen, all pending handler steps are
		// cancelled, and animations get a soft stop. Otherwise animations only pause and any
		// started music is paused. The sound pool is paused in both cases.
		if (g0()) {
			dragLayer.setClipChildren(true);
			if (ScreenUtils.isJellyBeanMr2OrLater()) {
				// Clip bounds are only set on Jelly Bean MR2 or later.
				ViewCompat.setClipBounds(dragLayer, new Rect(0,0,ScreenUtils.screenWidth,ScreenUtils.screenHeight));	
			}			
			handler.removeCallbacksAndMessages(null);
			transitionManager.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, eventLogger);
		} else {
			transitionManager.handleAction(LifecycleEvent.PAUSE, eventLogger);
			if (musicStreamId > 0) {
				soundManager.pausePlayer(musicStreamId);
			}
		}
		soundPool.autoPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		eventLogger.transitionTo(FocusState.onresume_running);
	}

	/**
	 * Called by the state tracker once focus and resume line up; it restarts animations and
	 * resumes pooled sounds and any music that was started.
	 */
	@Override
	public void onReady() {
		transitionManager.handleAction(LifecycleEvent.START, eventLogger);
		soundPool.autoResume();
		if (musicStreamId > 0) {
			soundManager.resumePlayer(musicStreamId);
		}
	}

	/**
	 * Fully releases animations and recycles every bitmap background the fragment created.
	 * soundPool is set to null after release so a repeated call skips it; the sound loader is shut
	 * down last.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		transitionManager.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE,
				eventLogger);
		if (dragLayer != null) {
			ScreenUtils.recycleBackground(dragLayer);
		}
		if (previewView != null) {
			ScreenUtils.recycleBackground(previewView);
		}
		if (droppedViews != null) {
			for (View v : droppedViews) {
				ScreenUtils.recycleBackground(v);
			}
			droppedViews.clear();
		}
		clearDragBalloons();
		removeDropViews();
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (frameView != null) {
			ScreenUtils.recycleBackground(frameView);
		}
		soundManager.shutdown();
	}
}
