/*
 * Runs a two-phase scene: a drag-and-drop puzzle whose pieces wait in a side frame and snap onto
 * outlined targets, then a play phase of floating balloons, vehicles and effect balloons that
 * react to taps. onCreateView builds the puzzle, and revealNextPiece exposes one piece at a time.
 * onDrop counts placements until placedCount equals totalPieces, which posts startPlayPhase to
 * swap the puzzle for balloons. prepareBalloon gives each balloon type a TapTouchListener that
 * plays sounds, shows a splash and may change the background or spawn candy, rain, snow or more
 * balloons. balloonsRemaining counts balloons down through poppedListener and brings in a back
 * button at zero, while the stored stream ids let lifecycle callbacks pause and resume music,
 * intro voice and rain together.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.core.view.ViewCompat;

import com.draglogic.DragController;
import com.draglogic.DragItem;
import com.draglogic.DragListener;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;
import com.calnedor.funfortoddlers.BalloonFactory.BalloonType;
import com.calnedor.funfortoddlers.BalloonFactory.BalloonView;
import com.calnedor.funfortoddlers.BalloonFactory.PoppedListener;
import com.calnedor.funfortoddlers.BalloonFactory.SplashView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import bezier.animation.BezierEvaluator;
import bezier.animation.BezierPath;

/**
 * Listens for drops on its own DropTargets and for piece pickup, receives ready callbacks from
 * focusTracker, and implements the frame and model listener interfaces; the callbacks near the end
 * of the class have empty bodies, so most behaviour lives in the anonymous TapTouchListener
 * fields.
 */
public class BalloonCityScene extends BaseFragment
		implements AppStateTracker.ReadyListener, DragListener, DropListener, ModelListener, AnimationListener {

	/**
	 * Four rain-cloud tiles, rainCloud1 to rainCloud4, built by startRainEffect; they stay null
	 * until a rain balloon is popped, which is why stopCloud checks for null.
	 */
	private GameImageViewInterpolated rainCloud2;
	private GameImageViewInterpolated rainCloud3;
	private GameImageViewInterpolated rainCloud4;
	/**
	 * Stream id of the looping rain sound, or -1 when no rain is playing; the pause and resume
	 * paths only act on a value above zero.
	 */
	private int rainSoundId;
	/**
	 * Stream id of the voice clip started by a note balloon through playTrackedSound, or -1 when
	 * there is none; the note listener compares its own stored id against it to see whether its
	 * clip is still the current intro.
	 */
	private int introStreamId;
	/**
	 * The value musicStreamId had when the current intro started; the note listener copies it back
	 * into musicStreamId once its intro is finished.
	 */
	private int previousIntroStreamId;
	/**
	 * Looping background music stream from startRainbowMusic; playTrackedSound sets it to -1 while
	 * an intro has taken over, so the >0 checks in the pause and resume methods skip it.
	 */
	private int musicStreamId;
	private GameImageViewInterpolated backButton;
	/**
	 * snowOverlay and snowRoof are rebuilt on every snow pop and handed to spriteManager.onBegin
	 * whenever updateBackground picks a new background; starSplash follows the same pattern for
	 * star balloons.
	 */
	private GameImageViewInterpolated snowOverlay;
	private GameImageViewInterpolated snowRoof;
	private GameImageViewInterpolated starSplash;
	/**
	 * Half the difference between the frame's aspect-correct width and its plainly scaled width;
	 * addDraggableBalloons subtracts it from every piece x so pieces line up inside the frame, so
	 * addBackgroundFrame must run first.
	 */
	private int frameOffset;
	/**
	 * Balloons of the chosen layout, 20 for most layouts and 19 for layout five, created hidden in
	 * onCreateView and brought to life in startPlayPhase.
	 */
	private BalloonView[] balloons;
	/**
	 * Six balloons placed over former puzzle pieces, each given a magic-stars child by
	 * addMagicStars.
	 */
	private BalloonView[] edgeBalloons;
	/**
	 * Live balloon count shared by the tap handlers and poppedListener; it starts at balloons plus
	 * edge balloons, grows by five for each multi balloon, and the decrement that lands exactly on
	 * zero schedules the back button.
	 */
	private AtomicInteger balloonsRemaining;
	/**
	 * Started in onCreateView and shut down in onDestroyView; plays one-shot, looping and
	 * volume-scaled sounds and returns stream ids that the scene keeps for pausing, resuming and
	 * removal.
	 */
	SoundLoader soundPlayer;
	/**
	 * Per-piece offsets whose halves, truncated to int, are subtracted from the doubled hint
	 * centres when hint positions are computed.
	 */
	private Point[] pieceOffsets;
	private ArrayList<View> pieceViews;
	private int[] hintResIds;
	private int[] pieceResIds;
	/**
	 * Index of the next piece to reveal; revealNextPiece reads it for both hintGroups and
	 * dragItems and then advances it by one.
	 */
	private int currentPieceIndex;
	private ImageView backgroundFrame;
	/**
	 * For each piece index, the hint view indices that revealNextPiece makes visible together with
	 * that piece.
	 */
	private int[][] hintGroups;
	private AppStateTracker focusTracker;
	private int[] balloonResIds;
	/**
	 * Hint centres in a half-scale space; the hint builders double and offset these PointF objects
	 * in place, so after the first pass the elements hold converted values.
	 */
	private PointF[] pieceCenters;
	/**
	 * DragItems in image order; position i matches balloonResIds, pieceSizes and the DropTarget
	 * used for the automatic drop.
	 */
	private List<DragItem> dragItems;
	private DragController dragController;
	/**
	 * Sound per drop target, picked by target.index in onDrop and replayed whenever a placed piece
	 * is tapped.
	 */
	private int[] pieceSoundIds;
	/**
	 * Equals the number of draggable pieces; when placedCount reaches it the play phase starts.
	 */
	private int totalPieces;
	private int placedCount;
	private ImageView menuButton;
	/**
	 * Reference width and height per piece, read from getCenters() and used to size the draggable
	 * views.
	 */
	private Point[] pieceSizes;
	/**
	 * Handler created in onCreateView; every delayed step in the scene posts through it, and
	 * onPause may clear all of its pending callbacks.
	 */
	Handler uiHandler;
	/**
	 * Pieces placed by onDrop in drop order, created on the first drop; createEdgeBalloons reads
	 * fixed indices up to 10, so it needs at least eleven entries.
	 */
	private List<GameImageViewInterpolated> placedPieces;
	/**
	 * Created by PurchaseFactory; the scene passes new animated views to onEnd, retired ones to
	 * onBegin, and forwards lifecycle events through handleAction.
	 */
	private PurchaseCallback spriteManager;
	/**
	 * Root layer from the puzzle_view layout; every scene view is added to it, and its background
	 * is the scene background that updateBackground replaces.
	 */
	JakeDragLayer puzzleLayer;
	private PuzzleLayout puzzleLevel;
	/**
	 * Small SoundPool for the button click and pickup sounds, separate from soundPlayer; released
	 * in onDestroyView.
	 */
	private SoundPool soundPool;
	/**
	 * Maps each raw sound resource to the sample id that SoundPool.load returned, filled by
	 * loadSounds.
	 */
	private SparseIntArray soundIdMap;
	/**
	 * Dispatcher for non-drag taps; views are registered with addView and switched on or off with
	 * setViewTouchable.
	 */
	GlobalTouchController.ViewTouchDispatcher touchController;
	private GameImageViewInterpolated rainCloud1;
	/**
	 * When true, the hint builders schedule automatic drops, and removePlacedPieces also removes
	 * the drag views from touchController.
	 */
	private boolean hintsEnabled = false;
	/**
	 * Number of pieces the automatic drop places when hintsEnabled is set; -1 means every drag
	 * item.
	 */
	private int autoDropCount = 11;

	/**
	 * Default handler for plain balloons: pops the balloon, blocks further taps on it, halts its
	 * floating, hides it and shows a splash at its centre with a pop and a splash sound.
	 */
	private TapTouchListener popTouchListener = new TapTouchListener() {

		@Override
		public void onTap(View v, float x, float y) {

			// Returns early unless z() is non-null and the tapped view is a BalloonView, so taps
			// on any other view do nothing.
			if (BalloonCityScene.this.z() == null || !(v instanceof BalloonView))
				return;

			final BalloonView balloon = (BalloonView) v;
			balloon.pop();
			// Made untouchable at once, so a second tap during the pop cannot replay the sounds or
			// add another splash.
			touchController.setViewTouchable(balloon, false);

			// setComplete(false) and setBounce(false) undo what startPlayPhase switched on,
			// stopping the balloon's floating model.
			AnimationModel anim = balloon.getCurrentModel();
			anim.setComplete(false);
			anim.setBounce(false);
			balloon.setAlpha(0.0f);

			// Re-inserts the balloon at menuButton's index in puzzleLayer. The index is read
			// before removal, so a balloon below the menu button ends up just above it (menu at 5,
			// balloon at 2: removal moves the menu to 4, insert at 5), while one above it lands
			// just below; with no menu button the index is -1 and the balloon is appended.
			moveViewToGroup(puzzleLayer, puzzleLayer, balloon,
					puzzleLayer.indexOfChild(menuButton));

			// A balloon may have no splash animation; then only the pop, the touch lock and the
			// hiding above happen, and no sound plays.
			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {

				// The splash is centred on the balloon and inserted next to it with addViewBefore,
				// then shown and started with setComplete(true).
				ScreenUtils.centerViewOn(splash, balloon);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.a035959406_foot_mud_splash6);
				ScreenUtils.addViewBefore(splash, balloon, puzzleLayer);
				splash.setAlpha(1.0f);
				splash.getCurrentModel().setComplete(true);
				// The splash listener only hides the splash: onEvent posts the alpha change
				// through uiHandler and rechecks z() when the post runs, so nothing is changed if
				// z() has become null by then.
				splash.addListener(new AnimationListener.GameListenerAdapter() {

					@Override
					public void onLayout(FrameVisitor v) {
					}

					@Override
					public void onEvent(FrameVisitor v, int eventMask,
							GameImageViewInterpolated.TransformKind mode) {
						super.onEvent(v, eventMask, mode);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {

								if (BalloonCityScene.this.z() != null) {
									splash.setAlpha(0.0f);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor v) {
					}
				});
			}
		}
	};

	/**
	 * Vehicle, helicopter and spaceship taps go to dedicated listener objects that receive this
	 * scene as their constructor argument.
	 */
	private TapTouchListener carTouchListener = new BalloonDropListener(this);
	private TapTouchListener helicopterTouchListener = new HelicopterFlingListener(this);
	private TapTouchListener spaceshipTouchListener = new UfoFlingListener(this);

	/**
	 * Handler for the multi balloon: it spawns five new balloons around its centre before popping,
	 * and plays a pop with a second sound at 0.8 volume.
	 */
	private TapTouchListener multiTouchListener = new TapTouchListener() {

		@Override
		public void onTap(View v, float x, float y) {

			if (BalloonCityScene.this.z() == null || !(v instanceof BalloonView))
				return;

			final BalloonView balloon = (BalloonView) v;
			touchController.setViewTouchable(balloon, false);

			AnimationModel anim = balloon.getCurrentModel();
			anim.setComplete(false);
			anim.setBounce(false);
			balloon.setAlpha(0.0f);

			ScreenUtils.recycleBackground(v);
			// Spawning first raises balloonsRemaining by five before pop() runs, so any decrement
			// that follows this pop cannot bring the count to zero while the new balloons are
			// still in play.
			spawnMultiBalloons(balloon);
			balloon.pop();

			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {

				ScreenUtils.centerViewOn(splash, balloon);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
				soundPlayer.playWithVolume(BalloonCityScene.this.F(), R.raw.sheep_air2, 0.8f);
				ScreenUtils.addViewBefore(splash, balloon, puzzleLayer);
				splash.setAlpha(1.0f);
				splash.getCurrentModel().setComplete(true);
				splash.addListener(new AnimationListener.GameListenerAdapter() {

					@Override
					public void onLayout(FrameVisitor v) {
					}

					@Override
					public void onEvent(FrameVisitor v, int eventMask,
							GameImageViewInterpolated.TransformKind mode) {
						super.onEvent(v, eventMask, mode);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {

								if (BalloonCityScene.this.z() != null) {
									splash.setAlpha(0.0f);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor v) {
					}
				});
			}
		}
	};

	/**
	 * Registered on every balloon through setPoppedOrOutOfScreenListener; each call counts one
	 * balloon out and, for vehicles whose engine stream id playVehicleEngine stored in modelIndex,
	 * removes that player one second later.
	 */
	private PoppedListener poppedListener = new PoppedListener() {

		@Override
		public void onPopped(BalloonView balloon) {

			onBalloonRemoved();

			final int modelIndex = balloon.modelIndex;

			// Only positive ids are treated as streams; zero or negative values skip the delayed
			// removal.
			if (modelIndex > 0) {
				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						// Guarded by z() because the removal runs a full second after the
						// callback.
						if (BalloonCityScene.this.z() != null) {
							soundPlayer.removePlayerLater(modelIndex);
						}
					}
				}, 1000L);
			}
		}
	};

	/**
	 * Handler for note balloons: replaces the balloon's model with a bouncing note animation and,
	 * on the first detach callback, starts one of three voice clips through playTrackedSound,
	 * which takes over from the background music.
	 */
	private TapTouchListener noteTouchListener = new TapTouchListener() {

		@Override
		public void onTap(View v, float x, float y) {

			if (BalloonCityScene.this.z() == null || !(v instanceof BalloonView))
				return;

			final BalloonView balloon = (BalloonView) v;
			balloon.pop();
			touchController.setViewTouchable(balloon, false);
			AnimationModel anim = balloon.getCurrentModel();
			anim.setComplete(false);
			anim.setBounce(false);

			// Four note frames; the order opens 0, 1 and then alternates frames 2 and 3 in pairs,
			// each entry held for 6 ticks.
			AnimationModel bounceNote = new AnimationModel();

			bounceNote.setFrameIds(R.drawable.balloon_city_note2,
					R.drawable.balloon_city_note3,
					R.drawable.balloon_city_note4,
					R.drawable.balloon_city_note5);

			bounceNote.setFrameOrder(0, 1, 2, 2, 3, 3, 2, 2, 3, 3, 2, 2,
					3, 3, 2, 2, 3, 3, 2, 2, 3, 3, 2, 2, 3, 3, 2, 2, 3, 3,
					2, 2, 3, 3, 2, 2);

			bounceNote.setFrameTicks(6);
			balloon.replaceModel(bounceNote);

			balloon.addListener(new AnimationListener.GameListenerAdapter() {

				// Holds the stream id returned by playTrackedSound; it stays 0 until onDetach
				// first runs, so until then it can only match an introStreamId of 0.
				int index;

				// Makes the voice start once per note balloon even if onDetach is called more than
				// once.
				private boolean first = true;

				@Override
				public void onLayout(FrameVisitor v) {
				}

				@Override
				public void onEvent(FrameVisitor v, int eventMask,
						GameImageViewInterpolated.TransformKind mode) {

					super.onEvent(v, eventMask, mode);

					// the intro voice started by this note has finished: fade it and restore the music
					if (index == introStreamId) {
						musicStreamId = previousIntroStreamId;
						soundPlayer.scheduleRemoval(introStreamId, 500);
						introStreamId = -1;

						// pauseSounds resumes the music and intro streams; it is skipped while
						// focusTracker reports a paused state, so playback is not restarted at
						// that moment.
						if (!focusTracker.isPaused()) {
							pauseSounds();
						}
					}

					// Every event on the note, whether or not it matched the intro, passes the
					// balloon to spriteManager.onBegin.
					spriteManager.onBegin(balloon);
				}

				@Override
				public void onDetach(FrameVisitor v) {

					if (first) {
						// Picks one of three clips; any value other than 0 or 1 falls to the
						// third.
						int random = ScreenUtils.randomInt(3);
						int soundId;

						if (random == 0) {
							soundId = R.raw.kids_and_videogame;
						} else if (random == 1) {
							soundId = R.raw.a01_intro_part1_t;
						} else {
							soundId = R.raw.a02_intro_part2_t;
						}

						// playTrackedSound pauses the music first and returns the new stream id,
						// which is kept in index for the comparison in onEvent.
						index = playTrackedSound(soundId);
						first = false;
					}
				}
			});

			bounceNote.setComplete(true);

			// Same re-insertion at the menu button's index as the plain pop, so the note keeps its
			// place in the drawing order relative to the menu.
			moveViewToGroup(puzzleLayer, puzzleLayer, balloon,
					puzzleLayer.indexOfChild(menuButton));

			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {

				ScreenUtils.centerViewOn(splash, balloon);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
				soundPlayer.playWithVolume(BalloonCityScene.this.F(), R.raw.object_in_air, 0.7f);
				ScreenUtils.addViewBefore(splash, balloon, puzzleLayer);
				splash.setAlpha(1.0f);
				splash.getCurrentModel().setComplete(true);
				splash.addListener(new AnimationListener.GameListenerAdapter() {

					@Override
					public void onLayout(FrameVisitor v) {
					}

					@Override
					public void onEvent(FrameVisitor v, int eventMask,
							GameImageViewInterpolated.TransformKind mode) {
						super.onEvent(v, eventMask, mode);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {

								if (BalloonCityScene.this.z() != null) {
									splash.setAlpha(0.0f);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor v) {
					}
				});
			}
		}
	};

	/**
	 * Handler for colour balloons: pops and hides the balloon, plays the pop and splash sounds,
	 * and switches the scene background to the colour that updateBackground maps from the balloon
	 * type.
	 */
	private TapTouchListener colorTouchListener = new TapTouchListener() {

		@Override
		public void onTap(View v, float x, float y) {

			if (BalloonCityScene.this.z() == null || !(v instanceof BalloonView))
				return;

			final BalloonView balloon = (BalloonView) v;
			balloon.pop();
			touchController.setViewTouchable(balloon, false);

			AnimationModel anim = balloon.getCurrentModel();
			anim.setComplete(false);
			anim.setBounce(false);
			balloon.setAlpha(0.0f);

			ScreenUtils.recycleBackground(v);

			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {

				ScreenUtils.centerViewOn(splash, balloon);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.a035959406_foot_mud_splash6);
				ScreenUtils.addViewBefore(splash, balloon, puzzleLayer);
				splash.setAlpha(1.0f);
				splash.getCurrentModel().setComplete(true);
				splash.addListener(new AnimationListener.GameListenerAdapter() {

					@Override
					public void onLayout(FrameVisitor v) {
					}

					@Override
					public void onEvent(FrameVisitor v, int eventMask,
							GameImageViewInterpolated.TransformKind mode) {
						super.onEvent(v, eventMask, mode);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {

								if (BalloonCityScene.this.z() != null) {
									splash.setAlpha(0.0f);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor v) {
					}
				});

				// Sits inside the splash check, so a colour balloon without a splash leaves the
				// background unchanged.
				updateBackground(balloon.balloonType);
			}
		}
	};

	/**
	 * Handler for candy balloons: hides the balloon, scatters ten candy sprites from its position,
	 * switches to the candy background and plays a pop with a cheer sound.
	 */
	private TapTouchListener candyTouchListener = new TapTouchListener() {

		// Builds ten candy sprites, each with its own image, size factor, start rotation, radius
		// and angle pair and wobble direction; the angles climb from 36 to 363 so the pieces
		// spread out around the balloon, and candy images 1 to 3 are used twice.
		private void spawnCandy(BalloonView balloon) {

			AnimationModel anim = new AnimationModel();
			anim.setFrameIds(R.drawable.balloon_city_candy1);
			anim.setFrameOrder(0);
			GameImageViewInterpolated view0 = new GameImageViewInterpolated(BalloonCityScene.this.F());
			ScreenUtils.setBackgroundScaled(BalloonCityScene.this.S(), view0, anim.getFrameIds()[0], 1.3f);
			anim.setRadiusAndAngle(ScreenUtils.scaleText(16.0f), 36.0d);
			view0.setRotation(20.0f);
			anim.setWobble(AnimationModel.Wobble.Direction.RIGHT, 8.0f);
			view0.setModels(anim);

			anim = new AnimationModel();
			anim.setFrameIds(R.drawable.balloon_city_candy2);
			anim.setFrameOrder(0);
			GameImageViewInterpolated view1 = new GameImageViewInterpolated(BalloonCityScene.this.F());
			ScreenUtils.setBackgroundScaled(BalloonCityScene.this.S(), view1, anim.getFrameIds()[0], 1.2f);
			anim.setRadiusAndAngle(ScreenUtils.scaleText(12.0f), 64.0d);
			anim.setWobble(AnimationModel.Wobble.Direction.RIGHT, 6.0f);
			view1.setRotation(90.0f);
			view1.setModels(anim);

			anim = new AnimationModel();
			anim.setFrameIds(R.drawable.balloon_city_candy3);
			anim.setFrameOrder(0);
			GameImageViewInterpolated view2 = new GameImageViewInterpolated(BalloonCityScene.this.F());
			ScreenUtils.setBackgroundScaled(BalloonCityScene.this.S(), view2, anim.getFrameIds()[0], 1.5f);
			anim.setRadiusAndAngle(ScreenUtils.scaleText(18.0f), 110.0d);
			view2.setRotation(5.0f);
			anim.setWobble(AnimationModel.Wobble.Direction.LEFT, 7.0f);
			view2.setModels(anim);

			anim = new AnimationModel();
			anim.setFrameIds(R.drawable.balloon_city_candy4);
			anim.setFrameOrder(0);
			GameImageViewInterpolated view3 = new GameImageViewInterpolated(BalloonCityScene.this.F());
			ScreenUtils.setBackgroundScaled(BalloonCityScene.this.S(), view3, anim.getFrameIds()[0], 1.4f);
			anim.setRadiusAndAngle(ScreenUtils.scaleText(11.0f), 124.0d);
			view3.setRotation(40.0f);
			anim.setWobble(AnimationModel.Wobble.Direction.LEFT, 5.5f);
			view3.setModels(anim);

			anim = new AnimationModel();
			anim.setFrameIds(R.drawable.balloon_city_candy5);
			anim.setFrameOrder(0);
			GameImageViewInterpolated view4 = new GameImageViewInterpolated(BalloonCityScene.this.F());
			ScreenUtils.setBackgroundScaled(BalloonCityScene.this.S(), view4, anim.getFrameIds()[0], 1.24f);
			anim.setRadiusAndAngle(ScreenUtils.scaleText(15.0f), 192.0d);
			view4.setRotation(30.0f);
			anim.setWobble(AnimationModel.Wobble.Direction.LEFT, 9.0f);
			view4.setModels(anim);

			anim = new AnimationModel();
			anim.setFrameIds(R.drawable.balloon_city_candy6);
			anim.setFrameOrder(0);
			GameImageViewInterpolated view5 = new GameImageViewInterpolated(BalloonCityScene.this.F());
			ScreenUtils.setBackgroundScaled(BalloonCityScene.this.S(), view5, anim.getFrameIds()[0], 1.24f);
			anim.setRadiusAndAngle(ScreenUtils.scaleText(16.6f), 212.0d);
			anim.setWobble(AnimationModel.Wobble.Direction.LEFT, 6.3f);
			view5.setRotation(75.0f);
			view5.setModels(anim);

			anim = new AnimationModel();
			anim.setFrameIds(R.drawable.balloon_city_candy7);
			anim.setFrameOrder(0);
			GameImageViewInterpolated view6 = new GameImageViewInterpolated(BalloonCityScene.this.F());
			ScreenUtils.setBackgroundScaled(BalloonCityScene.this.S(), view6, anim.getFrameIds()[0], 1.2f);
			anim.setRadiusAndAngle(ScreenUtils.scaleText(13.2f), 263.0d);
			view6.setRotation(60.0f);
			anim.setWobble(AnimationModel.Wobble.Direction.LEFT, 7.5f);
			view6.setModels(anim);

			anim = new AnimationModel();
			anim.setFrameIds(R.drawable.balloon_city_candy1);
			anim.setFrameOrder(0);
			GameImageViewInterpolated view7 = new GameImageViewInterpolated(BalloonCityScene.this.F());
			ScreenUtils.setBackgroundScaled(BalloonCityScene.this.S(), view7, anim.getFrameIds()[0], 1.2f);
			anim.setRadiusAndAngle(ScreenUtils.scaleText(15.4f), 288.0d);
			view7.setRotation(15.0f);
			anim.setWobble(AnimationModel.Wobble.Direction.RIGHT, 9.0f);
			view7.setModels(anim);

			anim = new AnimationModel();
			anim.setFrameIds(R.drawable.balloon_city_candy2);
			anim.setFrameOrder(0);
			GameImageViewInterpolated view8 = new GameImageViewInterpolated(BalloonCityScene.this.F());
			ScreenUtils.setBackgroundScaled(BalloonCityScene.this.S(), view8, anim.getFrameIds()[0], 1.4f);
			anim.setRadiusAndAngle(ScreenUtils.scaleText(16.0f), 316.0d);
			view8.setRotation(45.0f);
			anim.setWobble(AnimationModel.Wobble.Direction.RIGHT, 6.1f);
			view8.setModels(anim);

			anim = new AnimationModel();
			anim.setFrameIds(R.drawable.balloon_city_candy3);
			anim.setFrameOrder(0);
			GameImageViewInterpolated view9 = new GameImageViewInterpolated(BalloonCityScene.this.F());
			ScreenUtils.setBackgroundScaled(BalloonCityScene.this.S(), view9, anim.getFrameIds()[0], 1.5f);
			anim.setRadiusAndAngle(ScreenUtils.scaleText(18.2f), 363.0d);
			view9.setRotation(180.0f);
			anim.setWobble(AnimationModel.Wobble.Direction.RIGHT, 4.0f);
			view9.setModels(anim);

			GameImageViewInterpolated[] views =
					new GameImageViewInterpolated[] {
							view0, view1, view2, view3, view4, view5, view6, view7, view8, view9
					};

			// stops a candy once it has flown off screen
			AnimationListener.GameListenerAdapter wrapUp = new AnimationListener.GameListenerAdapter() {

				@Override
				public void onLayout(FrameVisitor v) {
				}

				@Override
				public void onDetach(FrameVisitor v) {

					GameImageViewInterpolated view = (GameImageViewInterpolated) v;
					AnimationModel anim = view.getCurrentModel();

					// Acts only while the candy still bounces and has moved more than 10% of its
					// own size past an edge: a 100 px tall candy must reach y below -110, or x
					// below -1.1 × width, or x beyond screen width plus 1.1 × width; below the
					// screen the limit is 1.1 × screenHeight whatever its size.
					if (anim != null && anim.isBounce()
							&& (view.getY() < -view.getLayoutParams().height * 1.1f
							|| view.getY() > ScreenUtils.screenHeight * 1.1f
							|| view.getX() + view.getLayoutParams().width * 1.1f < 0.0f
							|| view.getX() > ScreenUtils.screenWidth + view.getLayoutParams().width * 1.1f)) {

						// Bounce is cleared before onBegin, so later callbacks fail the isBounce
						// test and each candy is handed to onBegin once.
						anim.setBounce(false);
						spriteManager.onBegin(v);
					}
				}
			};

			// All ten candies share the single wrapUp listener.
			for (int i = 0; i < views.length; ++i) {

				GameImageViewInterpolated view = views[i];

				// Each candy starts centred on the balloon, wobbling and bouncing, is inserted
				// next to the balloon in puzzleLayer and then handed to spriteManager.onEnd.
				ScreenUtils.centerViewOn(view, balloon);
				view.loadResources();
				view.addListener(wrapUp);
				view.getCurrentModel().setWobbling(true);
				view.getCurrentModel().setBounce(true);
				ScreenUtils.addViewBefore(view, balloon, puzzleLayer);
				spriteManager.onEnd(view);
			}
		}

		@Override
		public void onTap(View v, float x, float y) {

			if (BalloonCityScene.this.z() == null || !(v instanceof BalloonView))
				return;

			final BalloonView balloon = (BalloonView) v;
			balloon.pop();
			touchController.setViewTouchable(balloon, false);
			AnimationModel anim = balloon.getCurrentModel();
			anim.setComplete(false);
			anim.setBounce(false);

			ScreenUtils.recycleBackground(v);

			balloon.setAlpha(0.0f);

			final SplashView splash = balloon.getSplashAnimation();

			// Candy is spawned and the background changed even when the balloon has no splash,
			// unlike the colour handler where both depend on the splash.
			spawnCandy(balloon);

			updateBackground(balloon.balloonType);

			if (splash != null) {
				ScreenUtils.centerViewOn(splash, balloon);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.piece_jihaa_2);
				ScreenUtils.addViewBefore(splash, balloon, puzzleLayer);
				splash.setAlpha(1.0f);
				splash.getCurrentModel().setComplete(true);
				splash.addListener(new AnimationListener.GameListenerAdapter() {

					@Override
					public void onLayout(FrameVisitor v) {
					}

					@Override
					public void onEvent(FrameVisitor v, int eventMask,
							GameImageViewInterpolated.TransformKind mode) {
						super.onEvent(v, eventMask, mode);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								if (BalloonCityScene.this.z() != null) {
									splash.setAlpha(0.0f);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor v) {
					}
				});
			}
		}
	};

	/**
	 * Handler for apple balloons: the balloon stays visible and flies along a curve toward the
	 * bottom centre while spinning, then pops a second time, switches to the apple background and
	 * fades out.
	 */
	private TapTouchListener appleTouchListener = new TapTouchListener() {

		@Override
		public void onTap(View v, float x, float y) {

			if (BalloonCityScene.this.z() == null || !(v instanceof BalloonView))
				return;

			final BalloonView balloon = (BalloonView) v;
			balloon.pop();
			touchController.setViewTouchable(balloon, false);
			AnimationModel anim = balloon.getCurrentModel();
			anim.setComplete(false);
			anim.setBounce(false);

			// No alpha change here; the balloon itself is animated along the curve below.
			balloon.showPopFrame();

			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {
				ScreenUtils.centerViewOn(splash, balloon);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
				soundPlayer.playWithVolume(BalloonCityScene.this.F(), R.raw.object_in_air, 0.7f);
				ScreenUtils.addViewBefore(splash, balloon, puzzleLayer);
				splash.setAlpha(1.0f);
				splash.getCurrentModel().setComplete(true);
				splash.addListener(new AnimationListener.GameListenerAdapter() {

					@Override
					public void onLayout(FrameVisitor v) {
					}

					@Override
					public void onEvent(FrameVisitor v, int eventMask,
							GameImageViewInterpolated.TransformKind mode) {
						super.onEvent(v, eventMask, mode);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								if (BalloonCityScene.this.z() != null) {
									splash.setAlpha(0.0f);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor v) {
					}
				});

				// Example: on a 1136×640 screen with a 100×120 balloon at (400, 300), widthCenter
				// is 568 and heightCenter is 300 - 240 = 60.
				final float widthCenter = ScreenUtils.screenWidth * 0.5f;
				// two balloon heights above the balloon
				final float heightCenter = balloon.getY() - balloon.getLayoutParams().height * 2;

				// Cubic path: the first control point equals the start, the second sits at the
				// screen's horizontal centre two balloon heights up, and the end lies one balloon
				// width left of centre with its top 0.85 balloon heights above the bottom edge;
				// with the example numbers the end is (468, 538).
				BezierPath path = new BezierPath();
				path.moveTo(balloon.getX(), balloon.getY());
				path.cubicTo(balloon.getX(), balloon.getY(), widthCenter, heightCenter,
						ScreenUtils.screenWidth / 2.0f - balloon.getLayoutParams().width,
						ScreenUtils.screenHeight - balloon.getLayoutParams().height * 0.85f);

				// Drives a property named bezierLocationXy on the balloon with BezierEvaluator
				// over the path points, linearly for one second.
				ObjectAnimator anim1 = ObjectAnimator.ofObject(balloon, "bezierLocationXy", new BezierEvaluator(),
						path.getPoints().toArray());
				anim1.setDuration(1000L);
				anim1.setInterpolator(new LinearInterpolator());

				// Scaling to 1.28 takes only the first 230 ms, while the path and the -250 degree
				// spin last the full 1000 ms; play(...).with(...) starts all four together.
				ObjectAnimator anim2 = ObjectAnimator.ofFloat(balloon, "scaleX", 1.28f);
				anim2.setDuration(230L);
				ObjectAnimator anim3 = ObjectAnimator.ofFloat(balloon, "scaleY", 1.28f);
				anim3.setDuration(230L);
				ObjectAnimator anim4 = ObjectAnimator.ofFloat(balloon, "rotation", -250.0f);
				anim4.setDuration(1000L);

				AnimatorSet animationSet = new AnimatorSet();

				// When the set ends: a second pop sound, the background change and a 300 ms fade,
				// all skipped if z() is null by then.
				animationSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (BalloonCityScene.this.z() != null) {
							soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
							updateBackground(balloon.balloonType);
							balloon.animate().alpha(0.0f).setDuration(300L).start();
						}
					}
				});
				animationSet.play(anim1).with(anim4).with(anim2).with(anim3);
				animationSet.start();
			}
		}
	};

	/**
	 * Handler for rain balloons: pops the balloon with a grow-then-shrink effect, switches to the
	 * rain background and starts looping rain with four moving cloud tiles.
	 */
	private TapTouchListener rainTouchListener = new TapTouchListener() {

		@Override
		public void onTap(View v, float x, float y) {

			if (BalloonCityScene.this.z() == null || !(v instanceof BalloonView))
				return;

			final BalloonView balloon = (BalloonView) v;

			balloon.pop();
			touchController.setViewTouchable(balloon, false);
			AnimationModel anim = balloon.getCurrentModel();
			anim.setComplete(false);
			anim.setBounce(false);
			balloon.showPopFrame();

			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {
				ScreenUtils.centerViewOn(splash, balloon);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
				// updateBackground runs before startRainEffect because it calls stopRainAndClouds;
				// in the other order the freshly built clouds and rain loop would be stopped at
				// once.
				updateBackground(balloon.balloonType);
				ScreenUtils.addViewBefore(splash, balloon, puzzleLayer);
				splash.setAlpha(1.0f);
				startRainEffect();
				splash.getCurrentModel().setComplete(true);

				splash.addListener(new AnimationListener.GameListenerAdapter() {

					// Last frame seen from the splash model; -1 so the first real frame registers
					// as a change.
					int lastFrame = -1;

					// Sets the cloud bouncing and paused; startRainEffect left every cloud at
					// alpha 0.
					private void enableCloud(GameImageViewInterpolated v) {
						AnimationModel anim = v.getCurrentModel();
						if (anim != null) {
							anim.setBounce(true);
							anim.setPaused(true);
						}
					}

					@Override
					public void onLayout(FrameVisitor v) {

						AnimationModel anim = ((GameImageViewInterpolated) v)
								.getCurrentModel();

						// Tracks changes of getFirstFrame, so the clouds are enabled once, on the
						// change away from frame 3, instead of on every layout pass.
						if (anim != null && lastFrame != anim.getFirstFrame()) {

							// the clouds start once the splash has left frame 3
							if (lastFrame == 3) {
								enableCloud(rainCloud1);
								enableCloud(rainCloud2);
								enableCloud(rainCloud3);
								enableCloud(rainCloud4);
							}

							lastFrame = anim.getFirstFrame();
						}
					}

					@Override
					public void onEvent(FrameVisitor v, int eventMask,
							GameImageViewInterpolated.TransformKind mode) {
						super.onEvent(v, eventMask, mode);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {

								if (BalloonCityScene.this.z() != null) {
									splash.setAlpha(0.0f);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor v) {
					}
				});

				// The balloon grows to 1.2 in 230 ms, then shrinks to 0.8 after balloon.popDelay
				// and is hidden when that shrink ends; each step rechecks z().
				balloon.animate().scaleX(1.2f).scaleY(1.2f).setDuration(230L)
						.setListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationEnd(Animator animator) {
								super.onAnimationEnd(animator);

								if (BalloonCityScene.this.z() != null) {

									balloon.animate().scaleX(0.8f).scaleY(0.8f).setDuration(230L)
											.setListener(new AnimatorListenerAdapter() {

												@Override
												public void onAnimationEnd(Animator animator) {
													super.onAnimationEnd(animator);
													if (BalloonCityScene.this.z() != null) {
														balloon.setAlpha(0.0f);
													}
												}
											}).setStartDelay(balloon.popDelay);
								}
							}
						}).start();
			}
		}
	};

	/**
	 * Handler for snow balloons: hides the balloon, switches to the snowfall background and layers
	 * a snowfall animation and a snow-covered roof over the scene.
	 */
	private TapTouchListener snowTouchListener = new TapTouchListener() {

		@Override
		public void onTap(View v, float x, float y) {

			if (BalloonCityScene.this.z() == null || !(v instanceof BalloonView))
				return;
			BalloonView balloon = (BalloonView) v;
			balloon.pop();
			touchController.setViewTouchable(balloon, false);
			AnimationModel anim = balloon.getCurrentModel();

			anim.setComplete(false);
			anim.setBounce(false);
			balloon.setAlpha(0.0f);
			ScreenUtils.recycleBackground(v);

			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {
				ScreenUtils.centerViewOn(splash, balloon);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
				ScreenUtils.addViewBefore(splash, balloon, puzzleLayer);
				// The background switch happens before the new snow views exist, so its
				// spriteManager.onBegin calls reach only the previous snowRoof and snowOverlay.
				updateBackground(balloon.balloonType);

				// Full-screen roof layer, inserted before the menu button and hidden; the splash
				// listener below makes it visible.
				snowRoof = new GameImageViewInterpolated(BalloonCityScene.this.F());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ScreenUtils.screenWidth,
						ScreenUtils.screenHeight, 8388659);
				snowRoof.setLayoutParams(params);

				AnimationModel snowRoofSprite = new AnimationModel();
				snowRoofSprite.setFrameIds(R.drawable.iphone5_balloon_city_snowroof);
				snowRoofSprite.setFrameOrder(0);
				snowRoof.setModels(snowRoofSprite);
				snowRoof.loadResources();
				spriteManager.onEnd(snowRoof);
				ScreenUtils.addViewBefore(snowRoof, menuButton, puzzleLayer);
				snowRoof.setAlpha(0.0f);

				snowOverlay = new GameImageViewInterpolated(BalloonCityScene.this.F());

				params = new FrameLayout.LayoutParams(ScreenUtils.screenWidth,
						ScreenUtils.screenHeight, 8388659);
				snowOverlay.setLayoutParams(params);

				// Snowfall alternates two frames at 14 ticks each.
				AnimationModel snowfallSprite = new AnimationModel();

				snowfallSprite.setFrameIds(R.drawable.iphone5_balloon_city_snowfall0,
						R.drawable.iphone5_balloon_city_snowfall1);

				snowfallSprite.setFrameOrder(0, 1);
				snowfallSprite.setReady(true);
				snowfallSprite.setFrameTicks(14);

				snowOverlay.setModels(snowfallSprite);
				snowOverlay.loadResources();
				spriteManager.onEnd(snowOverlay);
				ScreenUtils.addViewBefore(snowOverlay, menuButton, puzzleLayer);

				splash.setAlpha(1.0f);
				splash.getCurrentModel().setComplete(true);
				splash.addListener(new AnimationListener.GameListenerAdapter() {

					int lastFrame = -1;

					@Override
					public void onLayout(FrameVisitor v) {

						AnimationModel anim = ((GameImageViewInterpolated) v)
								.getCurrentModel();
						// Compares with the last frame seen, so the roof is shown once, on the
						// change away from frame 0.
						if (anim != null && lastFrame != anim.getFirstFrame()) {

							// the snow roof appears once the splash has left its first frame
							if (lastFrame == 0) {
								snowRoof.setAlpha(1.0f);
							}

							lastFrame = anim.getFirstFrame();
						}
					}

					@Override
					public void onEvent(FrameVisitor v, int eventMask,
							GameImageViewInterpolated.TransformKind mode) {
						super.onEvent(v, eventMask, mode);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {

								// Besides hiding the splash, sets the snowfall model complete.
								if (BalloonCityScene.this.z() != null) {
									splash.setAlpha(0.0f);
									AnimationModel anim = snowOverlay
											.getCurrentModel();
									if (anim != null) {
										anim.setComplete(true);
									}
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor v) {
					}
				});
			}
		}
	};

	/**
	 * Handler for ghost balloons: turns the balloon into a ghost animation that pops it partway
	 * through and hides it at the end, plays a ghost sound and switches to the night background.
	 */
	private TapTouchListener ghostTouchListener = new TapTouchListener() {

		@Override
		public void onTap(View v, float x, float y) {

			if (BalloonCityScene.this.z() == null || !(v instanceof BalloonView))
				return;

			// No pop() here: the balloon first plays the ghost animation and is popped later from
			// onDetach.
			final BalloonView balloon = (BalloonView) v;
			touchController.setViewTouchable(balloon, false);
			AnimationModel anim = balloon.getCurrentModel();
			anim.setComplete(false);
			anim.setBounce(false);

			// Ghost model of four frames: the order holds frame 0 for four entries, then cycles
			// through 1, 3 and 2 before resting on 3, at 7 ticks per entry.
			AnimationModel ghost = new AnimationModel(2, false);
			ghost.setFrameIds(R.drawable.balloon_city_ghost2,
					R.drawable.balloon_city_ghost3,
					R.drawable.balloon_city_ghost4,
					R.drawable.balloon_city_ghost6);
			ghost.setFrameOrder(0, 0, 0, 0, 1, 1, 3, 3, 1, 1, 3, 3, 2, 2, 3, 3, 3);
			ghost.setFrameTicks(7);
			balloon.replaceModel(ghost);
			ghost.setComplete(true);

			balloon.addListener(new AnimationListener.GameListenerAdapter() {

				int lastFrame = -1;

				@Override
				public void onLayout(FrameVisitor v) {
				}

				@Override
				public void onEvent(FrameVisitor v, int eventMask,
						GameImageViewInterpolated.TransformKind mode) {
					super.onEvent(v, eventMask, mode);
					// Hides the balloon only for eventMask 2 in ANIMATION mode; every other event
					// is ignored.
					if (eventMask == 2 && mode == GameImageViewInterpolated.TransformKind.ANIMATION) {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								if (BalloonCityScene.this.z() != null) {
									balloon.setAlpha(0.0f);
								}
							}
						});
					}
				}

				@Override
				public void onDetach(FrameVisitor v) {

					AnimationModel anim = ((GameImageViewInterpolated) v)
							.getCurrentModel();
					// Tracks changes of getFirstFrame, so pop() fires once, on the change away
					// from frame 10, rather than on every call while that frame is shown.
					if (anim != null && lastFrame != anim.getFirstFrame()) {

						// the ghost balloon pops once its animation has left frame 10
						if (lastFrame == 10) {
							balloon.pop();
						}

						lastFrame = anim.getFirstFrame();
					}
				}
			});

			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {
				ScreenUtils.centerViewOn(splash, balloon);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.ghost3_pond5_real);
				ScreenUtils.addViewBefore(splash, balloon, puzzleLayer);
				splash.setAlpha(1.0f);
				splash.getCurrentModel().setComplete(true);
				splash.addListener(new AnimationListener.GameListenerAdapter() {

					@Override
					public void onLayout(FrameVisitor v) {
					}

					@Override
					public void onEvent(FrameVisitor v, int eventMask,
							GameImageViewInterpolated.TransformKind mode) {
						super.onEvent(v, eventMask, mode);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								if (BalloonCityScene.this.z() != null) {
									splash.setAlpha(0.0f);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor v) {
					}
				});

				updateBackground(balloon.balloonType);
			}
		}
	};

	/**
	 * Handler for star balloons: hides the balloon, plays a chime, switches to the night
	 * background and, when the splash reports an event, lays a star overlay over the scene.
	 */
	private TapTouchListener starTouchListener = new TapTouchListener() {

		@Override
		public void onTap(View v, float x, float y) {
			if (BalloonCityScene.this.z() == null || !(v instanceof BalloonView))
				return;
			BalloonView balloon = (BalloonView) v;
			balloon.pop();
			touchController.setViewTouchable(balloon, false);
			AnimationModel anim = balloon.getCurrentModel();
			anim.setComplete(false);
			anim.setBounce(false);

			balloon.setAlpha(0.0f);
			ScreenUtils.recycleBackground(v);

			final SplashView splash = balloon.getSplashAnimation();
			if (splash != null) {
				ScreenUtils.centerViewOn(splash, balloon);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.bubble_pop_3);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.piece_dring_1);

				ScreenUtils.addViewBefore(splash, balloon, puzzleLayer);
				splash.setAlpha(1.0f);
				splash.getCurrentModel().setComplete(true);
				splash.addListener(new AnimationListener.GameListenerAdapter() {

					@Override
					public void onLayout(FrameVisitor v) {
					}

					@Override
					public void onEvent(FrameVisitor v, int eventMask,
							GameImageViewInterpolated.TransformKind mode) {
						super.onEvent(v, eventMask, mode);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {

								// Each onEvent posted this way builds a new starSplash and stores
								// it in the field, which updateBackground later hands to
								// spriteManager.onBegin.
								if (BalloonCityScene.this.z() != null) {
									splash.setAlpha(0.0f);

									starSplash = new GameImageViewInterpolated(BalloonCityScene.this.F());
									ScreenUtils.applyBackgroundWidth(BalloonCityScene.this.S(), starSplash,
											R.drawable.balloon_city_starsplash2);

									AnimationModel starAnim = new AnimationModel();
									starAnim.setFrameIds(R.drawable.balloon_city_starsplash2);
									starAnim.setFrameOrder(0);
									starAnim.setComplete(false);

									starSplash.setModels(starAnim);
									starSplash.loadResources();

									spriteManager.onEnd(starSplash);
									ScreenUtils.addViewBefore(starSplash, menuButton, puzzleLayer);
								}
							}
						});
					}

					@Override
					public void onDetach(FrameVisitor v) {
					}
				});

				updateBackground(balloon.balloonType);
			}
		}
	};

	/**
	 * Creates one hidden hint ImageView and one DropTarget per piece for wide screens, correcting
	 * x positions by the ratio between the aspect-correct and plainly scaled widths of the first
	 * hint image.
	 */
	private void createHintViewsWide() {
		pieceViews = new ArrayList<>();
		// Drop radius is 18% of screen height, for example 115 px on a 640 px screen.
		int dropRadius = (int) (ScreenUtils.screenHeight * 0.18f);
		Resources resources = S();
		int length = pieceResIds.length;
		BitmapFactory.Options options = ScreenUtils.decodeBounds(resources, hintResIds[0]);
		// scaledWidth keeps the image's aspect ratio at the scaled height while plainWidth scales
		// the width on its own; their ratio and difference drive the x correction below.
		int scaledWidth = ScreenUtils.scaleRatioCeil(ScreenUtils.scaleHeight(options.outHeight),
				options.outHeight, options.outWidth);
		int plainWidth = ScreenUtils.scaleWidth(options.outWidth);
		int firstLeft = ScreenUtils.scaleWidthCeil(pieceCenters[0].x * 2.0f - pieceOffsets[0].x / 2.0f);
		float widthFactor = (float) scaledWidth / plainWidth;
		int widthDelta = scaledWidth - plainWidth;
		float firstLeftF = firstLeft;
		// firstShift is how far the first piece's left edge would move under the ratio. Example:
		// scaledWidth 110 and plainWidth 100 give widthFactor 1.1 and widthDelta 10, and firstLeft
		// 200 gives firstShift (int)(220 - 200 + 0.5) = 20.
		int firstShift = (int) (firstLeftF * widthFactor - firstLeftF + 0.5f);
		for (int i = 0; i < length; i++) {
			ImageView view = new ImageView(F());
			ScreenUtils.setBackgroundSized(resources, view, hintResIds[i]);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
			int height = layoutParams.height;
			int width = layoutParams.width;
			Point offset = pieceOffsets[i];
			PointF center = pieceCenters[i];
			// Doubles the stored centre, then subtracts half the offset truncated to int, writing
			// the result back into the pieceCenters element; centre (150, 80) with offset (40, 30)
			// becomes (280, 145).
			center.x *= 2.0f;
			center.y *= 2.0f;
			center.x = center.x - (int) (offset.x / 2.0f);
			center.y = center.y - (int) (offset.y / 2.0f);
			float top = ScreenUtils.scaleHeightCeil(center.y);
			int left = ScreenUtils.scaleWidthCeil(center.x);
			// Pieces at x 0 keep their position; others are scaled and then pulled back by
			// widthDelta and firstShift, so with the example numbers left 500 becomes (int)(550 -
			// 10 - 20 + 0.5) = 520.
			if (left > 0) {
				left = (int) (left * widthFactor - widthDelta - firstShift + 0.5f);
			}
			view.setX(left);
			view.setY(top);
			pieceViews.add(view);
			view.setAlpha(0.0f);
			int topInt = (int) top;
			// The target rectangle is the hint view's laid-out size at its final position, and the
			// DropTarget index i ties it to pieceViews and pieceSoundIds.
			Rect rect = new Rect(left, topInt, width + left, height + topInt);
			DropTarget target = new DropTarget(this, i, rect, dropRadius);
			dragController.addDropTarget(target);
		}
		if (hintsEnabled) {
			// drops the first pieces onto their targets one after another
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Targets are paired with drag items by list position, and each drop is
					// scheduled 70 ms after the previous one starting at 500 ms; with 11 drops the
					// last fires 1200 ms after this runnable.
					final List<?> dropTargets = dragController.getDropTargets();
					int count = autoDropCount == -1 ? dragItems.size() : autoDropCount;
					int delay = 500;
					for (int i = 0; i < count; i++) {
						final DragItem item = dragItems.get(i);
						final int index = i;
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								onDrop(item, (DropTarget) dropTargets.get(index));
							}
						}, delay);
						delay += 70;
					}
				}
			}, 500L);
		}
	}

	/**
	 * Adds the dark panel that holds the unplaced pieces, 287 reference units tall with its width
	 * from scaleRatioCeil, and pushes it to the right edge through its left margin.
	 */
	private void addBackgroundFrame() {
		backgroundFrame = new ImageView(F());
		ScreenUtils.setBackgroundResource(S(), backgroundFrame, R.drawable.button_background_dark);
		int maxHeight = ScreenUtils.scaleHeight(287);
		int maxWidth = ScreenUtils.scaleRatioCeil(maxHeight, 287.0f, 272.0f);
		// Example: maxWidth 300 and scaleWidth(287) 280 give frameOffset (300 - 280) / 2 = 10, the
		// amount each piece x loses in addDraggableBalloons.
		frameOffset = (maxWidth - ScreenUtils.scaleWidth(287)) / 2;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				maxWidth, maxHeight, 8388659);

		// right-aligned
		params.setMargins(ScreenUtils.screenWidth - maxWidth, 0, 0, 0);

		backgroundFrame.setLayoutParams(params);
		puzzleLayer.addView(backgroundFrame);
	}

	/**
	 * Creates one hidden, non-draggable view per piece image at the level's small positions inside
	 * the frame, registers each as a DragItem with a drag scale, then reveals the first piece.
	 */
	private void addDraggableBalloons() {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decode: only outWidth and outHeight are filled, and the same options object
		// is reused for every image.
		options.inJustDecodeBounds = true;

		dragItems = new ArrayList<>();

		puzzleLayer.setDragController(dragController);

		Resources res = S();

		PointF[] balloonPositions = puzzleLevel.getSmallPositions();

		int index = 0;

		for (int resId : balloonResIds) {

			FrameLayout view = new GameImageViewInterpolated(F());
			ScreenUtils.setViewBackground(view,
					ScreenUtils.loadCachedDrawable(res, resId));

			BitmapFactory.decodeResource(S(), resId, options);
			int outHeight = ScreenUtils.scaleHeight(options.outHeight);
			int outWidth = ScreenUtils.scaleWidth(options.outWidth);

			Point balloonSize = pieceSizes[index];
			int width = balloonSize.x;
			int height = balloonSize.y;

			int scaledHeight = ScreenUtils.scaleHeight(height);
			float scaledHeightF = scaledHeight;

			// The width comes from the scaled height at the piece's own aspect ratio; x is centred
			// by half the difference from the plainly scaled width, minus frameOffset.
			int scaledWidth = ScreenUtils.scaleRatioCeil(scaledHeightF, height, width);
			int sizeWidth = ScreenUtils.scaleWidth(width);

			PointF balloonPt = balloonPositions[index];
			int offsetX = ScreenUtils.scaleWidthCeil(balloonPt.x) + (sizeWidth - scaledWidth) / 2 - frameOffset;

			int offsetY = ScreenUtils.scaleHeightCeil(balloonPt.y);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					scaledWidth, scaledHeight, 8388659);

			layoutParams.setMargins(offsetX, offsetY, 0, 0);

			view.setLayoutParams(layoutParams);

			puzzleLayer.addView(view);
			view.setAlpha(0.0f);

			DragItem dragItem = new DragItem(view, this, index);
			dragItem.setDraggable(false);

			// Drag scale is the image's natural size over its laid-out size. Example: outWidth 150
			// over scaledWidth 100 gives 1.5 and outHeight 90 over 100 gives 0.9, clamped to 1.0,
			// so wide screens use the min, 1.0, and others the max, 1.5. The negated comparisons
			// also turn a NaN ratio into 1.0.
			float scaleX = (float) outWidth / scaledWidth;
			float scaleY = outHeight / scaledHeightF;

			// never shrink below the laid out size
			if (!(scaleX > 1.0f)) {
				scaleX = 1.0f;
			}

			if (!(scaleY > 1.0f)) {
				scaleY = 1.0f;
			}

			float factor;

			if (ScreenUtils.wideScreen) {
				factor = Math.min(scaleY, scaleX);
			} else {
				factor = Math.max(scaleY, scaleX);
			}

			dragItem.setDragScale(factor, factor);

			dragController.addDragItem(dragItem);
			dragItems.add(dragItem);
			++index;
		}

		// Needs pieceViews from the hint builders and puts piece 0 on show.
		revealNextPiece();
	}

	/**
	 * Adds the top-left menu button, which darkens, clicks and opens the puzzles menu when tapped.
	 */
	private void addMenuButton() {
		menuButton = new ImageView(F());
		ScreenUtils.setBackgroundScaled(S(), menuButton, puzzleLevel.getBackButtonRes(), 1.2f);
		int height = menuButton.getLayoutParams().height;
		int width = menuButton.getLayoutParams().width;
		float negativeWidth = -width;
		// Shifts the button slightly off the top-left corner, with both offsets taken from its
		// width: a 200 px wide button sits at (-8, -9).
		menuButton.setX(0.04f * negativeWidth);
		menuButton.setY(negativeWidth * 0.045f);
		// Colour 0 clears any tint; a tap later applies a semi-transparent black tint.
		menuButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
		menuButton.setOnTouchListener(new PressHighlightTouchListener() {

			@Override
			public void onTapped(View v) {

				menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);

				soundPlayer.play(BalloonCityScene.this.F(), R.raw.buttonclick);
				openPuzzlesMenu();
			}
		});

		// Touch padding enlarges the hit area by 15% of each dimension: a 200×100 button gains 30
		// px across and 15 px down.
		menuButton.setTag(R.integer.TOUCH_PADDING,
				new Rect(0, 0, (int) (width * 1.15f) - width, (int) (height * 1.15f) - height));
		touchController.addView(menuButton, true);
		puzzleLayer.addView(menuButton);
	}

	/**
	 * Counts one balloon out. Only the decrement that lands exactly on zero schedules the back
	 * button two seconds later; further decrements below zero schedule nothing.
	 */
	private synchronized void onBalloonRemoved() {

		Log.d("paintStampBallloon", "balloonRemoved: ");

		if (balloonsRemaining.decrementAndGet() == 0) {
			uiHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (BalloonCityScene.this.z() != null) {
						showBackButton();
					}
				}
			}, 2000L);
		}
	}

	/**
	 * Maps a balloon type to a background. Pink and light pink share one image and star and ghost
	 * share the night image; any unlisted type, such as cars and plain balloons, leaves
	 * selectedResId at -1 and changes nothing.
	 */
	private synchronized void updateBackground(BalloonType type) {

		int selectedResId = -1;

		if (type == BalloonType.BALLOON_CITY_COLOR_PINK) {
			selectedResId = R.drawable.iphone5_balloon_city_background_pink;
		} else if (type == BalloonType.BALLOON_CITY_COLOR_LIGHTTURQUOISE) {
			selectedResId = R.drawable.iphone5_balloon_city_background_lightturquoise;
		} else if (type == BalloonType.BALLOON_CITY_COLOR_GREEN) {
			selectedResId = R.drawable.iphone5_balloon_city_background_green;
		} else if (type == BalloonType.BALLOON_CITY_COLOR_BLUE) {
			selectedResId = R.drawable.iphone5_balloon_city_background_blue;
		} else if (type == BalloonType.BALLOON_CITY_COLOR_LIGHTPINK) {
			selectedResId = R.drawable.iphone5_balloon_city_background_pink;
		} else if (type == BalloonType.BALLOON_CITY_COLOR_ORANGE) {
			selectedResId = R.drawable.iphone5_balloon_city_background_orange;
		} else if (type == BalloonType.BALLOON_CITY_COLOR_PURPLE) {
			selectedResId = R.drawable.iphone5_balloon_city_background_purple;
		} else if (type == BalloonType.BALLOON_CITY_COLOR_RED) {
			selectedResId = R.drawable.iphone5_balloon_city_background_red;
		} else if (type == BalloonType.BALLOON_CITY_STAR) {
			selectedResId = R.drawable.iphone5_balloon_city_background_night;
		} else if (type == BalloonType.BALLOON_CITY_SNOW) {
			selectedResId = R.drawable.iphone5_balloon_city_snowfall_background;
		} else if (type == BalloonType.BALLOON_CITY_RAIN) {
			selectedResId = R.drawable.iphone5_balloon_rain_background0;
		} else if (type == BalloonType.BALLOON_CITY_APPLE) {
			selectedResId = R.drawable.iphone5_balloon_city_apple_background;
		} else if (type == BalloonType.BALLOON_CITY_CANDY) {
			selectedResId = R.drawable.iphone5_balloon_city_candy_background;
		} else if (type == BalloonType.BALLOON_CITY_GHOST) {
			selectedResId = R.drawable.iphone5_balloon_city_background_night;
		}

		if (selectedResId > 0) {

			// The old background is recycled before the new one is set, and every switch also
			// retires the star, snow and rain effects of earlier pops.
			ScreenUtils.recycleBackground(puzzleLayer);
			ScreenUtils.setBackgroundResource(S(), puzzleLayer, selectedResId);

			// a new background ends the effects of the previous one
			spriteManager.onBegin(starSplash);
			spriteManager.onBegin(snowOverlay);
			spriteManager.onBegin(snowRoof);
			stopRainAndClouds();
		}
	}

	/**
	 * Switches from puzzle to balloons in stages: edge balloons, stars, counter and music start at
	 * once; at 300 ms the puzzle views are removed; at 200 ms balloon resources load, and 500 ms
	 * after that the balloons start floating.
	 */
	private void startPlayPhase() {

		createEdgeBalloons();
		// Must follow createEdgeBalloons, because addMagicStars indexes edgeBalloons from 0 to
		// count - 1.
		addMagicStars(edgeBalloons.length);
		// Example: layout one has 20 balloons plus 6 edge balloons, so the count starts at 26;
		// layout five starts at 25.
		this.balloonsRemaining = new AtomicInteger(balloons.length + edgeBalloons.length);

		startRainbowMusic();

		soundPlayer.play(F(), R.raw.magic_wand);

		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (BalloonCityScene.this.z() != null) {
					removePieceViews();
					// removePlacedPieces runs before clearDragItems because, with hints enabled,
					// it reads dragItems by index.
					removePlacedPieces();
					clearDragItems();
					removeBackgroundFrame();
					setMenuButtonDropEnabled(true);
				}
			}
		}, 300L);

		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (BalloonCityScene.this.z() != null) {

					// Loads each balloon and its splash and hands both to spriteManager before the
					// nested post makes them bounce, appear and accept taps 700 ms after the phase
					// began.
					for (BalloonView balloon : balloons) {
						balloon.loadResources();
						balloon.getSplashAnimation().loadResources();
						spriteManager.onEnd(balloon);
						spriteManager.onEnd(balloon.getSplashAnimation());
					}

					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (BalloonCityScene.this.z() != null) {

								for (BalloonView balloon : balloons) {

									AnimationModel anim = balloon.getCurrentModel();
									anim.setBounce(true);
									anim.setComplete(true);
									balloon.setAlpha(1.0f);
									touchController.setViewTouchable(balloon, true);
								}

								// Edge balloons are already visible; here they start floating and
								// are registered with touchController as touchable.
								for (GameImageViewInterpolated edgeBalloon : edgeBalloons) {
									AnimationModel anim = edgeBalloon.getCurrentModel();
									anim.setBounce(true);
									anim.setComplete(true);
									touchController.addView(edgeBalloon, true);
								}
							}
						}
					}, 500L);
				}
			}
		}, 200L);
	}

	/**
	 * Pauses the music and any current intro, parks the music id in previousIntroStreamId, and
	 * starts the clip as the new intro stream, returning its id for the note listener to compare.
	 */
	private synchronized int playTrackedSound(int soundId) {
		stopTrackedSounds();
		this.previousIntroStreamId = this.musicStreamId;
		musicStreamId = -1;
		return this.introStreamId = soundPlayer.play(F(), soundId);
	}

	/**
	 * The first reward always uses layout one and clears that flag; later visits pick one of five
	 * layouts at random, with any unexpected value falling back to layout one.
	 */
	private void loadBalloonLayout() {

		if (AppPrefs.isFirstReward(F())) {
			balloons = createBalloonLayoutOne();
			AppPrefs.clearFirstReward(F());

		} else {

			int random = ScreenUtils.randomInt(5);

			switch (random) {
				case 0:
					balloons = createBalloonLayoutOne();
					break;
				case 1:
					balloons = createBalloonLayoutTwo();
					break;
				case 2:
					balloons = createBalloonLayoutThree();
					break;
				case 3:
					balloons = createBalloonLayoutFour();
					break;
				case 4:
					balloons = createBalloonLayoutFive();
					break;
				default:
					balloons = createBalloonLayoutOne();
					break;
			}
		}
	}

	/**
	 * Does nothing when getParentActivity() returns null.
	 */
	private void openPuzzlesMenu() {
		ParentActivity parent = getParentActivity();
		if (parent != null) {
			parent.showScreen(Screen.PUZZLES_MENU, 0);
		}
	}

	/**
	 * Starts the looping rain sound and builds four hidden cloud tiles in a 2×2 grid that scroll
	 * and wrap around; the rain splash listener later starts their animation.
	 */
	private void startRainEffect() {
		rainSoundId = soundPlayer.playLooping(F(), R.raw.a008875497_rain_short);
		int width = ScreenUtils.scaleWidth(1136);
		int height = ScreenUtils.scaleHeight(1000);
		// One model is built for rainCloud1 and clones for the other three, so each animates on
		// its own with identical settings.
		AnimationModel anim = new AnimationModel(0, true);
		anim.setFrameOrder(0);
		anim.setFrameIds(R.drawable.balloon_city_rain);
		anim.setRadiusAndAngle(20.0f, 240.0d);
		anim.setRange(0.0f, 1.0f);
		anim.setFrameSpan(2000);

		rainCloud1 = new GameImageViewInterpolated(F());
		rainCloud1.setLayoutParams(new FrameLayout.LayoutParams(width, height, 8388659));
		rainCloud1.setModels(anim);
		rainCloud1.loadResources();

		rainCloud2 = new GameImageViewInterpolated(F());
		rainCloud2.setLayoutParams(new FrameLayout.LayoutParams(width, height, 8388659));
		rainCloud2.setModels(anim.clone());
		rainCloud2.loadResources();

		rainCloud3 = new GameImageViewInterpolated(F());
		rainCloud3.setLayoutParams(new FrameLayout.LayoutParams(width, height, 8388659));
		rainCloud3.setModels(anim.clone());
		rainCloud3.loadResources();

		rainCloud4 = new GameImageViewInterpolated(F());
		rainCloud4.setLayoutParams(new FrameLayout.LayoutParams(width, height, 8388659));
		rainCloud4.setModels(anim.clone());
		rainCloud4.loadResources();

		// Only rainCloud1 carries this listener, so its onLayout drives wrapping for all four
		// clouds.
		rainCloud1.addListener(new AnimationListener.GameListenerAdapter() {

			// moves a cloud that left the screen back above its partner
			private void wrapCloud(GameImageViewInterpolated view, GameImageViewInterpolated other) {

				AnimationModel anim = view.getCurrentModel();
				if (anim != null) {
					anim.setBounce(false);
					// scaleFactor holds the cloud's home x (0 or one cloud width), set below.
					view.setX(view.scaleFactor);
					view.setY(other.getY() - view.getHeight());
					view.playCurrentModel();
					anim.setBounce(true);
				}
			}

			@Override
			public void onLayout(FrameVisitor v) {

				// Clouds are paired by column, 1 with 3 and 2 with 4; one that reaches the bottom
				// moves directly above its partner. Example: with a cloud height of 1000 and the
				// partner at y 300, the wrapped cloud goes to y -700.
				if (rainCloud1.getY() >= ScreenUtils.screenHeight) {
					wrapCloud(rainCloud1, rainCloud3);
				}
				if (rainCloud3.getY() >= ScreenUtils.screenHeight) {
					wrapCloud(rainCloud3, rainCloud1);
				}
				if (rainCloud2.getY() >= ScreenUtils.screenHeight) {
					wrapCloud(rainCloud2, rainCloud4);
				}
				if (rainCloud4.getY() >= ScreenUtils.screenHeight) {
					wrapCloud(rainCloud4, rainCloud2);
				}
			}

			@Override
			public void onDetach(FrameVisitor v) {
			}
		});
		spriteManager.onEnd(rainCloud1);
		spriteManager.onEnd(rainCloud2);
		spriteManager.onEnd(rainCloud3);
		spriteManager.onEnd(rainCloud4);

		// scaleFactor and offsetDelta serve here as start x and y: clouds 1 and 2 sit at y 0,
		// clouds 3 and 4 one cloud height above, and clouds 2 and 4 one cloud width to the right.
		rainCloud1.scaleFactor = 0.0f;
		rainCloud1.offsetDelta = 0.0f;
		rainCloud2.scaleFactor = rainCloud2.getLayoutParams().width;
		rainCloud2.offsetDelta = 0.0f;
		rainCloud3.scaleFactor = 0.0f;
		rainCloud3.offsetDelta = -rainCloud3.getLayoutParams().height;
		rainCloud4.scaleFactor = rainCloud4.getLayoutParams().width;
		rainCloud4.offsetDelta = -rainCloud4.getLayoutParams().height;

		ScreenUtils.addViewBefore(rainCloud1, menuButton, puzzleLayer);
		ScreenUtils.addViewBefore(rainCloud2, menuButton, puzzleLayer);
		ScreenUtils.addViewBefore(rainCloud3, menuButton, puzzleLayer);
		ScreenUtils.addViewBefore(rainCloud4, menuButton, puzzleLayer);

		rainCloud1.setX(rainCloud1.scaleFactor);
		rainCloud1.setY(rainCloud1.offsetDelta);

		rainCloud2.setX(rainCloud2.scaleFactor);
		rainCloud2.setY(rainCloud2.offsetDelta);

		rainCloud3.setX(rainCloud3.scaleFactor);
		rainCloud3.setY(rainCloud3.offsetDelta);

		rainCloud4.setX(rainCloud4.scaleFactor);
		rainCloud4.setY(rainCloud4.offsetDelta);

		// Clouds stay invisible at first; the rain splash listener enables them later.
		rainCloud1.setAlpha(0.0f);
		rainCloud2.setAlpha(0.0f);
		rainCloud3.setAlpha(0.0f);
		rainCloud4.setAlpha(0.0f);
	}

	/**
	 * Twenty balloons at fixed reference coordinates, scaled with scaleWidthCeil and
	 * scaleHeightCeil and then again in prepareBalloon; the y values run from 760 to 4340 in
	 * reference units.
	 */
	private BalloonView[] createBalloonLayoutOne() {

		BalloonView[] created = new BalloonView[20];

		created[0] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_TAXI, 1.1f, 25, 7.0f, 1.5f,
				new PointF(ScreenUtils.scaleWidthCeil(216.0f), ScreenUtils.scaleHeightCeil(760))));
		created[1] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_POLICECAR, 1.1f, 17, 9.0f, 1.4f,
				new PointF(ScreenUtils.scaleWidthCeil(560.0f), ScreenUtils.scaleHeightCeil(820))));
		created[2] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_FIRETRUCK, 1.0f, 0, 5.0f, 1.5f,
				new PointF(ScreenUtils.scaleWidthCeil(976.0f), ScreenUtils.scaleHeightCeil(840))));
		created[3] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_HELICOPTER, 0.9f, 12, 4.0f, 1.5f,
				new PointF(ScreenUtils.scaleWidthCeil(310.0f), ScreenUtils.scaleHeightCeil(1220))));
		created[4] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, 17, 6.0f, 1.35f,
				new PointF(ScreenUtils.scaleWidthCeil(860.0f), ScreenUtils.scaleHeightCeil(1240))));
		created[5] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_PINK, 1.0f, 17, 10.0f, 1.5f,
				new PointF(ScreenUtils.scaleWidthCeil(254.0f), ScreenUtils.scaleHeightCeil(1620))));
		created[6] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 1.1f, 12, 4.0f, 1.6f,
				new PointF(ScreenUtils.scaleWidthCeil(636.0f), ScreenUtils.scaleHeightCeil(1640))));
		created[7] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_CRANE, 0.9f, 15, 4.0f, 1.7f,
				new PointF(ScreenUtils.scaleWidthCeil(920.0f), ScreenUtils.scaleHeightCeil(1860))));
		created[8] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_NOTE_ORANGE, 1.0f, 17, 18.0f, 1.6f,
				new PointF(ScreenUtils.scaleWidthCeil(520.0f), ScreenUtils.scaleHeightCeil(1920))));
		created[9] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_REDCAR, 1.0f, 12, 10.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(220.0f), ScreenUtils.scaleHeightCeil(2360))));
		created[10] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_GREEN, 1.0f, 17, 10.0f, 1.68f,
				new PointF(ScreenUtils.scaleWidthCeil(596.0f), ScreenUtils.scaleHeightCeil(2640))));
		created[11] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_SNOW, 1.0f, 20, 6.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(780.0f), ScreenUtils.scaleHeightCeil(2200))));
		created[12] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_STAR, 0.87f, 17, 7.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(416.0f), ScreenUtils.scaleHeightCeil(2940))));
		created[13] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.07f, 22, 3.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(940.0f), ScreenUtils.scaleHeightCeil(2980))));
		created[14] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_PINK, 1.1f, 25, 7.0f, 1.75f,
				new PointF(ScreenUtils.scaleWidthCeil(200.0f), ScreenUtils.scaleHeightCeil(3440))));
		created[15] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_FIRETRUCK, 1.0f, 17, 9.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(568.0f), ScreenUtils.scaleHeightCeil(3360))));
		created[16] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_PURPLE, 0.9f, 17, 5.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(940.0f), ScreenUtils.scaleHeightCeil(3500))));
		created[17] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_HELICOPTER, 0.9f, 12, 4.0f, 1.75f,
				new PointF(ScreenUtils.scaleWidthCeil(310.0f), ScreenUtils.scaleHeightCeil(4080))));
		created[18] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, 17, 6.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(860.0f), ScreenUtils.scaleHeightCeil(3920))));
		created[19] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_CANDY, 0.94f, 22, 3.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(568.0f), ScreenUtils.scaleHeightCeil(4340))));

		return created;
	}

	/**
	 * Second layout of twenty, mixing plain balloons with apple, ghost, rain, snow and note
	 * balloons.
	 */
	private BalloonView[] createBalloonLayoutTwo() {

		BalloonView[] created = new BalloonView[20];

		created[0] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 1.1f, 25, 7.0f, 1.45f,
				new PointF(ScreenUtils.scaleWidthCeil(216.0f), ScreenUtils.scaleHeightCeil(800))));
		created[1] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_BLUECAR, 1.1f, 17, 9.0f, 1.35f,
				new PointF(ScreenUtils.scaleWidthCeil(560.0f), ScreenUtils.scaleHeightCeil(820))));
		created[2] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.0f, 0, 5.0f, 1.45f,
				new PointF(ScreenUtils.scaleWidthCeil(976.0f), ScreenUtils.scaleHeightCeil(840))));
		created[3] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_GREEN, 0.9f, 12, 4.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(310.0f), ScreenUtils.scaleHeightCeil(1220))));
		created[4] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 17, 6.0f, 1.3f,
				new PointF(ScreenUtils.scaleWidthCeil(860.0f), ScreenUtils.scaleHeightCeil(1240))));
		created[5] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_FIRETRUCK, 1.0f, 17, 10.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(254.0f), ScreenUtils.scaleHeightCeil(1620))));
		created[6] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_POLICECAR, 1.1f, 12, 4.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(636.0f), ScreenUtils.scaleHeightCeil(1640))));
		created[7] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_APPLE, 0.9f, 15, 4.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(920.0f), ScreenUtils.scaleHeightCeil(1920))));
		created[8] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_NOTE_ORANGE, 1.0f, 17, 18.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(520.0f), ScreenUtils.scaleHeightCeil(1980))));
		created[9] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_GHOST, 1.0f, 12, 10.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(220.0f), ScreenUtils.scaleHeightCeil(2420))));
		created[10] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_BLUE, 1.0f, 17, 10.0f, 1.68f,
				new PointF(ScreenUtils.scaleWidthCeil(596.0f), ScreenUtils.scaleHeightCeil(2700))));
		created[11] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_SNOW, 1.0f, 20, 6.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(780.0f), ScreenUtils.scaleHeightCeil(2260))));
		created[12] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_YELLOW, 0.97f, 17, 7.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(416.0f), ScreenUtils.scaleHeightCeil(3000))));
		created[13] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.07f, 22, 3.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(940.0f), ScreenUtils.scaleHeightCeil(3040))));
		created[14] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.1f, 25, 7.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(200.0f), ScreenUtils.scaleHeightCeil(3500))));
		created[15] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_RAIN, 1.0f, 17, 9.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(568.0f), ScreenUtils.scaleHeightCeil(3420))));
		created[16] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_TAXI, 0.9f, 17, 5.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(940.0f), ScreenUtils.scaleHeightCeil(3560))));
		created[17] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_GREEN, 0.9f, 12, 4.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(310.0f), ScreenUtils.scaleHeightCeil(4140))));
		created[18] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, 17, 6.0f, 1.45f,
				new PointF(ScreenUtils.scaleWidthCeil(860.0f), ScreenUtils.scaleHeightCeil(3980))));
		created[19] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_HELICOPTER, 0.94f, 22, 3.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(568.0f), ScreenUtils.scaleHeightCeil(4400))));

		return created;
	}

	/**
	 * Third layout of twenty, including ambulance, spaceship, note and star balloons.
	 */
	private BalloonView[] createBalloonLayoutThree() {

		BalloonView[] created = new BalloonView[20];

		created[0] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.1f, 25, 7.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(216.0f), ScreenUtils.scaleHeightCeil(800))));
		created[1] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_ORANGE, 1.1f, 17, 9.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(560.0f), ScreenUtils.scaleHeightCeil(820))));
		created[2] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_RED, 1.0f, 0, 5.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(976.0f), ScreenUtils.scaleHeightCeil(840))));
		created[3] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_TAXI, 0.9f, 12, 4.0f, 1.75f,
				new PointF(ScreenUtils.scaleWidthCeil(310.0f), ScreenUtils.scaleHeightCeil(1220))));
		created[4] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 17, 6.0f, 1.5f,
				new PointF(ScreenUtils.scaleWidthCeil(860.0f), ScreenUtils.scaleHeightCeil(1240))));
		created[5] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_CRANE, 1.0f, 17, 10.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(254.0f), ScreenUtils.scaleHeightCeil(1620))));
		created[6] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_HELICOPTER, 1.1f, 12, 4.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(636.0f), ScreenUtils.scaleHeightCeil(1640))));
		created[7] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_POLICECAR, 0.9f, 15, 4.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(920.0f), ScreenUtils.scaleHeightCeil(1920))));
		created[8] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_AMBULANCE, 1.0f, 17, 18.0f, 1.45f,
				new PointF(ScreenUtils.scaleWidthCeil(520.0f), ScreenUtils.scaleHeightCeil(1980))));
		created[9] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_REDCAR, 1.0f, 12, 10.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(220.0f), ScreenUtils.scaleHeightCeil(2420))));
		created[10] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_BLUE, 1.0f, 17, 10.0f, 1.68f,
				new PointF(ScreenUtils.scaleWidthCeil(596.0f), ScreenUtils.scaleHeightCeil(2700))));
		created[11] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_BLUECAR, 1.0f, 20, 6.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(780.0f), ScreenUtils.scaleHeightCeil(2260))));
		created[12] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_FIRETRUCK, 0.97f, 17, 7.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(416.0f), ScreenUtils.scaleHeightCeil(3000))));
		created[13] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.07f, 22, 3.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(940.0f), ScreenUtils.scaleHeightCeil(3040))));
		created[14] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_NOTE_PINK, 1.1f, 25, 7.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(200.0f), ScreenUtils.scaleHeightCeil(3500))));
		created[15] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_TAXI, 1.0f, 17, 9.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(568.0f), ScreenUtils.scaleHeightCeil(3420))));
		created[16] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_SPACESHIP, 0.9f, 17, 5.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(940.0f), ScreenUtils.scaleHeightCeil(3560))));
		created[17] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_HELICOPTER, 0.9f, 12, 4.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(310.0f), ScreenUtils.scaleHeightCeil(4140))));
		created[18] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_PINK, 1.0f, 17, 6.0f, 1.45f,
				new PointF(ScreenUtils.scaleWidthCeil(860.0f), ScreenUtils.scaleHeightCeil(3980))));
		created[19] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_STAR, 0.94f, 22, 3.0f, 1.45f,
				new PointF(ScreenUtils.scaleWidthCeil(568.0f), ScreenUtils.scaleHeightCeil(4400))));

		return created;
	}

	/**
	 * Fourth layout of twenty, with seven colour balloons in the middle rows and a ghost last.
	 */
	private BalloonView[] createBalloonLayoutFour() {

		BalloonView[] created = new BalloonView[20];

		created[0] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_GREEN, 1.1f, 25, 7.0f, 1.5f,
				new PointF(ScreenUtils.scaleWidthCeil(216.0f), ScreenUtils.scaleHeightCeil(800))));
		created[1] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_PURPLE, 1.1f, 17, 9.0f, 1.4f,
				new PointF(ScreenUtils.scaleWidthCeil(560.0f), ScreenUtils.scaleHeightCeil(820))));
		created[2] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 0, 5.0f, 1.5f,
				new PointF(ScreenUtils.scaleWidthCeil(976.0f), ScreenUtils.scaleHeightCeil(840))));
		created[3] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_HELICOPTER, 0.9f, 12, 4.0f, 1.8f,
				new PointF(ScreenUtils.scaleWidthCeil(310.0f), ScreenUtils.scaleHeightCeil(1220))));
		created[4] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_HELICOPTER, 1.0f, 17, 6.0f, 1.75f,
				new PointF(ScreenUtils.scaleWidthCeil(860.0f), ScreenUtils.scaleHeightCeil(1240))));
		created[5] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_PINK, 1.2f, 17, 10.0f, 1.8f,
				new PointF(ScreenUtils.scaleWidthCeil(254.0f), ScreenUtils.scaleHeightCeil(1620))));
		created[6] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_BLUE, 0.9f, 12, 4.0f, 1.9f,
				new PointF(ScreenUtils.scaleWidthCeil(636.0f), ScreenUtils.scaleHeightCeil(1640))));
		created[7] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_GREEN, 0.9f, 15, 4.0f, 2.0f,
				new PointF(ScreenUtils.scaleWidthCeil(920.0f), ScreenUtils.scaleHeightCeil(1920))));
		created[8] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_LIGHTPINK, 1.0f, 17, 18.0f, 1.9f,
				new PointF(ScreenUtils.scaleWidthCeil(520.0f), ScreenUtils.scaleHeightCeil(1980))));
		created[9] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_LIGHTTURQUOISE, 1.08f, 12, 10.0f, 1.9f,
				new PointF(ScreenUtils.scaleWidthCeil(220.0f), ScreenUtils.scaleHeightCeil(2420))));
		created[10] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_ORANGE, 0.8f, 17, 10.0f, 1.93f,
				new PointF(ScreenUtils.scaleWidthCeil(596.0f), ScreenUtils.scaleHeightCeil(2700))));
		created[11] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_PURPLE, 1.08f, 20, 6.0f, 1.8f,
				new PointF(ScreenUtils.scaleWidthCeil(780.0f), ScreenUtils.scaleHeightCeil(2260))));
		created[12] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_STAR, 0.87f, 17, 7.0f, 1.9f,
				new PointF(ScreenUtils.scaleWidthCeil(416.0f), ScreenUtils.scaleHeightCeil(3000))));
		created[13] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE, 1.07f, 22, 3.0f, 1.9f,
				new PointF(ScreenUtils.scaleWidthCeil(940.0f), ScreenUtils.scaleHeightCeil(3040))));
		created[14] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_POLICECAR, 1.1f, 25, 7.0f, 2.0f,
				new PointF(ScreenUtils.scaleWidthCeil(200.0f), ScreenUtils.scaleHeightCeil(3500))));
		created[15] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 17, 9.0f, 1.9f,
				new PointF(ScreenUtils.scaleWidthCeil(568.0f), ScreenUtils.scaleHeightCeil(3420))));
		created[16] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_PURPLE, 0.9f, 17, 5.0f, 1.9f,
				new PointF(ScreenUtils.scaleWidthCeil(940.0f), ScreenUtils.scaleHeightCeil(3560))));
		created[17] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_AMBULANCE, 0.9f, 12, 4.0f, 2.0f,
				new PointF(ScreenUtils.scaleWidthCeil(310.0f), ScreenUtils.scaleHeightCeil(4140))));
		created[18] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_ORANGE, 1.0f, 17, 6.0f, 1.8f,
				new PointF(ScreenUtils.scaleWidthCeil(860.0f), ScreenUtils.scaleHeightCeil(3980))));
		created[19] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_GHOST, 0.88f, 22, 3.0f, 1.9f,
				new PointF(ScreenUtils.scaleWidthCeil(568.0f), ScreenUtils.scaleHeightCeil(4400))));

		return created;
	}

	/**
	 * Fifth layout with nineteen balloons, ending with the multi balloon that spawns five more.
	 */
	private BalloonView[] createBalloonLayoutFive() {

		BalloonView[] created = new BalloonView[19];

		created[0] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_ORANGE, 1.1f, 25, 7.0f, 1.6f,
				new PointF(ScreenUtils.scaleWidthCeil(216.0f), ScreenUtils.scaleHeightCeil(800))));
		created[1] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_YELLOW, 1.0f, 17, 9.0f, 1.5f,
				new PointF(ScreenUtils.scaleWidthCeil(560.0f), ScreenUtils.scaleHeightCeil(820))));
		created[2] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_PURPLE, 1.2f, 0, 5.0f, 1.6f,
				new PointF(ScreenUtils.scaleWidthCeil(976.0f), ScreenUtils.scaleHeightCeil(840))));
		created[3] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_HELICOPTER, 1.3f, 12, 4.0f, 1.7f,
				new PointF(ScreenUtils.scaleWidthCeil(310.0f), ScreenUtils.scaleHeightCeil(1220))));
		created[4] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_PINK, 0.8f, 17, 6.0f, 1.55f,
				new PointF(ScreenUtils.scaleWidthCeil(860.0f), ScreenUtils.scaleHeightCeil(1240))));
		created[5] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_TAXI, 0.87f, 17, 10.0f, 1.6f,
				new PointF(ScreenUtils.scaleWidthCeil(254.0f), ScreenUtils.scaleHeightCeil(1620))));
		created[6] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_BLUECAR, 1.19f, 12, 4.0f, 1.7f,
				new PointF(ScreenUtils.scaleWidthCeil(636.0f), ScreenUtils.scaleHeightCeil(1640))));
		created[7] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_TAXI, 0.9f, 15, 4.0f, 1.6f,
				new PointF(ScreenUtils.scaleWidthCeil(920.0f), ScreenUtils.scaleHeightCeil(1920))));
		created[8] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_POLICECAR, 1.0f, 17, 18.0f, 1.6f,
				new PointF(ScreenUtils.scaleWidthCeil(520.0f), ScreenUtils.scaleHeightCeil(1980))));
		created[9] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_AMBULANCE, 1.0f, 12, 10.0f, 1.6f,
				new PointF(ScreenUtils.scaleWidthCeil(220.0f), ScreenUtils.scaleHeightCeil(2420))));
		created[10] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_REDCAR, 0.9f, 17, 10.0f, 1.63f,
				new PointF(ScreenUtils.scaleWidthCeil(596.0f), ScreenUtils.scaleHeightCeil(2700))));
		created[11] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_REDCAR, 1.0f, 20, 6.0f, 1.5f,
				new PointF(ScreenUtils.scaleWidthCeil(780.0f), ScreenUtils.scaleHeightCeil(2260))));
		created[12] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_BLUECAR, 0.87f, 17, 7.0f, 1.6f,
				new PointF(ScreenUtils.scaleWidthCeil(416.0f), ScreenUtils.scaleHeightCeil(3000))));
		created[13] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_FIRETRUCK, 1.07f, 22, 3.0f, 1.6f,
				new PointF(ScreenUtils.scaleWidthCeil(940.0f), ScreenUtils.scaleHeightCeil(3040))));
		created[14] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_GREEN, 0.8f, 12, 4.0f, 1.7f,
				new PointF(ScreenUtils.scaleWidthCeil(310.0f), ScreenUtils.scaleHeightCeil(3500))));
		created[15] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_ORANGE, 1.2f, 17, 6.0f, 1.5f,
				new PointF(ScreenUtils.scaleWidthCeil(860.0f), ScreenUtils.scaleHeightCeil(3420))));
		created[16] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_LIGHTTURQUOISE, 1.3f, 25, 7.0f, 1.7f,
				new PointF(ScreenUtils.scaleWidthCeil(200.0f), ScreenUtils.scaleHeightCeil(3800))));
		created[17] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_PURPLE, 0.87f, 17, 9.0f, 1.65f,
				new PointF(ScreenUtils.scaleWidthCeil(620.0f), ScreenUtils.scaleHeightCeil(3840))));
		created[18] = prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_MULTI, 0.8f, 22, 3.0f, 1.45f,
				new PointF(ScreenUtils.scaleWidthCeil(568.0f), ScreenUtils.scaleHeightCeil(4160))));

		return created;
	}

	/**
	 * The HashSet removes duplicate resources before loading; the loop bound of 2 matches
	 * soundIds' length.
	 */
	private void loadSounds() {

		int[] soundIds = {R.raw.buttonclick, R.raw.pickup_1};

		Set<Integer> set = new HashSet<>();

		for (int i = 0; i < 2; ++i) {
			set.add(soundIds[i]);
		}

		soundIdMap = new SparseIntArray();
		// Each resource id maps to the sample id that SoundPool.load returns; onDragStart looks up
		// pickup_1 through this map.
		soundPool = ScreenUtils.createSoundPool(6);

		for (int soundId : set) {
			soundIdMap.put(soundId, soundPool.load(F(), soundId, 1));
		}
	}

	/**
	 * True for the eight BALLOON_CITY_COLOR_* types; prepareBalloon tests this before
	 * isCarBalloon.
	 */
	private boolean isColorBalloon(BalloonType type) {

		if (type == BalloonType.BALLOON_CITY_COLOR_PINK) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_COLOR_LIGHTTURQUOISE) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_COLOR_GREEN) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_COLOR_BLUE) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_COLOR_LIGHTPINK) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_COLOR_ORANGE) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_COLOR_PURPLE) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_COLOR_RED) {
			return true;
		}

		return false;
	}

	/**
	 * Seven vehicle types routed to carTouchListener; helicopter and spaceship are not among them
	 * and get their own listeners.
	 */
	private boolean isCarBalloon(BalloonType type) {

		if (type == BalloonType.BALLOON_CITY_AMBULANCE) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_BLUECAR) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_POLICECAR) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_FIRETRUCK) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_TAXI) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_REDCAR) {
			return true;
		}
		if (type == BalloonType.BALLOON_CITY_CRANE) {
			return true;
		}

		return false;
	}

	/**
	 * Pauses the music and intro streams that hold positive ids; -1 ids are skipped.
	 */
	private synchronized void stopTrackedSounds() {
		if (musicStreamId > 0) {
			soundPlayer.pausePlayer(musicStreamId);
		}
		if (introStreamId > 0) {
			soundPlayer.pausePlayer(introStreamId);
		}
	}

	/**
	 * Pauses the rain loop only when a positive rain id is held.
	 */
	private synchronized void stopRainSound() {
		if (rainSoundId > 0) {
			soundPlayer.pausePlayer(rainSoundId);
		}
	}

	/**
	 * Starts an engine sound only for the red car, blue car and taxi, storing the stream id in
	 * balloon.modelIndex so poppedListener can remove that player a second after the balloon is
	 * counted out.
	 */
	final void playVehicleEngine(BalloonView balloon) {
		BalloonType type = balloon.balloonType;
		if (type == BalloonType.BALLOON_CITY_REDCAR
				|| type == BalloonType.BALLOON_CITY_BLUECAR
				|| type == BalloonType.BALLOON_CITY_TAXI) {
			balloon.modelIndex = soundPlayer.playWithVolume(F(),
					R.raw.engine_alt1_real1, 0.6f);
		}
	}

	/**
	 * Builds one magic-stars animation per edge balloon and attaches it as a child of that
	 * balloon; each star hides itself on its first event.
	 */
	private void addMagicStars(int count) {

		for (int i = 0; i < count; ++i) {

			final GameImageViewInterpolated stars = new GameImageViewInterpolated(F());
			ScreenUtils.applyBackgroundWidth(S(), stars, R.drawable.magicstars_1);

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) stars.getLayoutParams();
			layoutParams.gravity = 17;
			stars.setLayoutParams(layoutParams);

			AnimationModel anim = new AnimationModel(0, true);

			anim.setFrameIds(
					R.drawable.magicstars_1,
					R.drawable.magicstars_2,
					R.drawable.magicstars_3,
					R.drawable.magicstars_4,
					R.drawable.magicstars_4);
			anim.setComplete(true);

			// The order comes from buildIdentityOrder over five ids in which magicstars_4 appears
			// twice, at 9 ticks per entry.
			anim.setFrameOrder(AnimationModel.buildIdentityOrder(anim.getFrameIds()));
			anim.setFrameTicks(9);
			stars.addListener(new AnimationListener.GameListenerAdapter() {

				@Override
				public void onLayout(FrameVisitor v) {
				}

				@Override
				public void onEvent(FrameVisitor v, int eventMask,
						GameImageViewInterpolated.TransformKind mode) {

					super.onEvent(v, eventMask, mode);
					uiHandler.post(new Runnable() {

						@Override
						public void run() {

							if (BalloonCityScene.this.z() != null) {
								stars.setAlpha(0.0f);
							}
						}
					});
				}

				@Override
				public void onDetach(FrameVisitor v) {
				}
			});

			stars.setModels(anim);
			stars.loadResourcesFrom(F());

			spriteManager.onEnd(stars);

			// The stars are children of the edge balloon, and clipChildren false lets them draw
			// beyond its bounds.
			edgeBalloons[i].setClipChildren(false);
			edgeBalloons[i].addView(stars);
		}
	}

	/**
	 * Removes the view from one group and inserts it into the other at index, appending when index
	 * is negative; callers compute index before the removal.
	 */
	private void moveViewToGroup(ViewGroup from, ViewGroup to, View view,
			int index) {

		from.removeView(view);

		if (index >= 0) {
			to.addView(view, index);
		} else {
			to.addView(view);
		}
	}

	/**
	 * Removes every hint view from puzzleLayer and recycles its background; called both when play
	 * starts and in onDestroyView.
	 */
	private synchronized void removePieceViews() {

		for (View pieceView : pieceViews) {
			puzzleLayer.removeView(pieceView);
			ScreenUtils.recycleBackground(pieceView);
		}
	}

	/**
	 * Builds six balloons that take over the places of selected placed pieces, wires their tap and
	 * popped listeners, adds them to the layer stopped, and hides all placed pieces.
	 */
	private void createEdgeBalloons() {

		BalloonView ballon1 = BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_BLUECAR,
				1.0f, 25, 7.0f, 1.1f, new PointF(0.0f, 0.0f));
		BalloonView ballon2 = BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_NOTE_PINK,
				1.0f, 0, 5.0f, 1.1f, new PointF(0.0f, 0.0f));
		BalloonView ballon3 = BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_RED,
				1.0f, 17, 6.0f, 0.95f, new PointF(0.0f, 0.0f));
		BalloonView ballon4 = BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_ORANGE,
				1.1f, 17, 9.0f, 1.0f, new PointF(0.0f, 0.0f));
		BalloonView ballon5 = BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_BLUE,
				1.0f, 12, 4.0f, 1.1f, new PointF(0.0f, 0.0f));
		BalloonView ballon6 = BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_AMBULANCE,
				1.0f, 17, 7.0f, 1.03f, new PointF(0.0f, 0.0f));

		ballon1.setOnTouchListener(this.carTouchListener);
		ballon2.setOnTouchListener(this.noteTouchListener);
		ballon3.setOnTouchListener(this.popTouchListener);
		ballon4.setOnTouchListener(this.popTouchListener);
		ballon5.setOnTouchListener(this.colorTouchListener);
		ballon6.setOnTouchListener(this.carTouchListener);

		ballon1.setPoppedOrOutOfScreenListener(this.poppedListener);
		ballon2.setPoppedOrOutOfScreenListener(this.poppedListener);
		ballon3.setPoppedOrOutOfScreenListener(this.poppedListener);
		ballon4.setPoppedOrOutOfScreenListener(this.poppedListener);
		ballon5.setPoppedOrOutOfScreenListener(this.poppedListener);
		ballon6.setPoppedOrOutOfScreenListener(this.poppedListener);

		// each edge balloon replaces one of the placed puzzle pieces
		GameImageViewInterpolated piece = placedPieces.get(1);
		ballon1.setY(piece.getY());
		ballon1.setX(piece.getX());
		// The layout size grows 2% in place, and setLayoutParams is called so the view picks up
		// the changed params.
		ballon1.getLayoutParams().width *= 1.02f;
		ballon1.getLayoutParams().height *= 1.02f;
		ballon1.setLayoutParams(ballon1.getLayoutParams());

		piece = placedPieces.get(2);
		// The note balloon sits at 78% of piece 2's y and 89% of its x rather than exactly on it.
		ballon2.setY(piece.getY() * 0.78f);
		ballon2.setX(piece.getX() * 0.89f);
		ballon2.getLayoutParams().width *= 1.03f;
		ballon2.getLayoutParams().height *= 1.03f;
		ballon2.setLayoutParams(ballon2.getLayoutParams());

		piece = placedPieces.get(5);
		ballon3.setY(piece.getY());
		ballon3.setX(piece.getX());
		ballon3.getLayoutParams().width *= 1.02f;
		ballon3.getLayoutParams().height *= 1.02f;
		ballon3.setLayoutParams(ballon3.getLayoutParams());

		piece = placedPieces.get(8);
		ballon4.setY(piece.getY());
		ballon4.setX(piece.getX());
		ballon4.getLayoutParams().width *= 1.12f;
		ballon4.getLayoutParams().height *= 1.12f;
		ballon4.setLayoutParams(ballon4.getLayoutParams());

		piece = placedPieces.get(6);
		ballon5.setY(piece.getY());
		ballon5.setX(piece.getX());

		piece = placedPieces.get(10);
		ballon6.setY(piece.getY() * 0.97f);
		ballon6.setX(piece.getX() * 0.99f);
		ballon6.getLayoutParams().width *= 1.025f;
		ballon6.getLayoutParams().height *= 1.025f;
		ballon6.setLayoutParams(ballon6.getLayoutParams());

		// The order in edgeBalloons differs from the creation order; addMagicStars attaches stars
		// by this index.
		BalloonView[] balloons = new BalloonView[6];

		balloons[0] = ballon4;
		balloons[1] = ballon1;
		balloons[2] = ballon5;
		balloons[3] = ballon3;
		balloons[4] = ballon2;
		balloons[5] = ballon6;

		edgeBalloons = balloons;

		// Each edge balloon and its splash are loaded, added to puzzleLayer and handed to
		// spriteManager with bouncing and completion off; startPlayPhase switches both on later.
		for (BalloonView balloon : balloons) {

			balloon.getCurrentModel().setBounce(false);
			balloon.loadResources();

			SplashView splash = balloon.getSplashAnimation();
			splash.loadResources();

			puzzleLayer.addView(balloon);

			spriteManager.onEnd(splash);

			balloon.getCurrentModel().setComplete(false);
			spriteManager.onEnd(balloon);
		}

		// All placed pieces are hidden, not only the six covered ones; removePlacedPieces then
		// takes them out of the layer.
		for (int i = 0, n = placedPieces.size(); i < n; ++i) {
			placedPieces.get(i).setAlpha(0.0f);
		}
	}

	private void removeBackgroundFrame() {
		puzzleLayer.removeView(backgroundFrame);
		ScreenUtils.recycleBackground(backgroundFrame);
	}

	/**
	 * Recycles the background of each drag view still referenced, then empties the list; a null
	 * list is skipped.
	 */
	private synchronized void clearDragItems() {

		if (dragItems != null) {
			for (DragItem item : dragItems) {

				// The view is read through getViewReference(), and a cleared reference is skipped.
				View responseView = (View) item.getViewReference().get();
				if (responseView != null) {
					ScreenUtils.recycleBackground(responseView);
				}
			}
			dragItems.clear();
		}
	}

	/**
	 * Takes each placed piece out of the layer and the touch controller and recycles its
	 * background; with hints enabled it also unregisters the drag view at the same index.
	 */
	private void removePlacedPieces() {

		for (int i = 0, n = placedPieces.size(); i < n; ++i) {
			GameImageViewInterpolated piece = placedPieces.get(i);
			puzzleLayer.removeView(piece);
			ScreenUtils.recycleBackground(piece);
			touchController.removeView(piece);
			if (hintsEnabled) {
				touchController.removeView((View) dragItems.get(i).getViewReference().get());
			}
		}
	}

	/**
	 * Resumes the music and intro streams whose ids are positive; called from onReady and from the
	 * note listener when its intro ends.
	 */
	private synchronized void pauseSounds() {

		if (musicStreamId > 0) {
			soundPlayer.resumePlayer(musicStreamId);
		}

		if (introStreamId > 0) {
			soundPlayer.resumePlayer(introStreamId);
		}
	}

	/**
	 * Resumes the rain loop when a positive rain id is held.
	 */
	private void pauseRainSound() {

		int streamId = rainSoundId;

		if (streamId > 0) {
			soundPlayer.resumePlayer(streamId);
		}
	}

	/**
	 * Sets the level's puzzle background on puzzleLayer; updateBackground replaces it during play.
	 */
	private void applyBackground() {
		ScreenUtils.setBackgroundResource(S(), puzzleLayer, puzzleLevel.getBackgroundRes());
	}

	/**
	 * Turns a tapped vehicle balloon into its driving animation with a type-specific sound;
	 * returns before changing anything when the balloon has no current model.
	 */
	final void configureVehicle(BalloonView balloon) {

		AnimationModel anim = balloon.getCurrentModel();

		if (anim == null) {
			return;
		}

		BalloonType type = balloon.balloonType;

		// The background is recycled before setCurrentModelCoords swaps in the driving frames.
		ScreenUtils.recycleBackground(balloon);

		if (type == BalloonType.BALLOON_CITY_AMBULANCE) {
			// Each vehicle gets three frame ids with coordinates {1, 2} (the crane two ids with
			// {0, 1}), 14 ticks per frame, radius 5 and its own sound; ambulance, blue car and
			// police car use angle 180, the others 0.
			balloon.pendingCount = 23;
			balloon.setCurrentModelCoords(new int[]{
					R.drawable.balloon_city_ambulance4,
					balloon.popImage,
					R.drawable.balloon_city_ambulance3},
					new int[]{1, 2});
			anim.setReady(true);
			anim.setCycleIndex(1);
			anim.setFrameTicks(14);
			balloon.loadResources();
			anim.setRadiusAndAngle(5.0f, 180.0d);

			soundPlayer.play(F(), R.raw.ambulance5_short);

		} else if (type == BalloonType.BALLOON_CITY_BLUECAR) {

			balloon.pendingCount = 19;
			balloon.setCurrentModelCoords(
					new int[]{
							R.drawable.balloon_city_bluecar3,
							balloon.popImage,
							R.drawable.balloon_city_bluecar2
					},
					new int[]{1, 2});
			anim.setCycleIndex(1);
			anim.setReady(true);
			anim.setFrameTicks(14);
			balloon.loadResources();
			anim.setRadiusAndAngle(5.0f, 180.0d);

			soundPlayer.play(F(), R.raw.car_horn_1_real);

		} else if (type == BalloonType.BALLOON_CITY_POLICECAR) {

			balloon.setCurrentModelCoords(
					new int[]{
							R.drawable.balloon_city_policecar4,
							balloon.popImage,
							R.drawable.balloon_city_policecar3
					},
					new int[]{1, 2});

			anim.setReady(true);
			anim.setCycleIndex(1);
			anim.setFrameTicks(14);
			balloon.loadResources();
			anim.setRadiusAndAngle(5.0f, 180.0d);
			soundPlayer.play(F(), R.raw.policecar3);

		} else if (type == BalloonType.BALLOON_CITY_FIRETRUCK) {
			balloon.pendingCount = 23;
			balloon.setCurrentModelCoords(
					new int[]{R.drawable.balloon_city_firetruck3,
							R.drawable.balloon_city_firetruck0,
							R.drawable.balloon_city_firetruck2},
					new int[]{1, 2});

			anim.setReady(true);
			anim.setCycleIndex(1);
			anim.setFrameTicks(14);
			balloon.loadResources();
			anim.setRadiusAndAngle(5.0f, 0.0d);

			soundPlayer.play(F(), R.raw.firetruck3_longer);

		} else if (type == BalloonType.BALLOON_CITY_TAXI) {
			// Taxi and red car get negative pendingCount values and, unlike the other branches, no
			// setReady(true) call; police car and crane leave pendingCount unchanged.
			balloon.pendingCount = -28;

			balloon.setCurrentModelCoords(
					new int[]{
							R.drawable.balloon_city_taxi3,
							balloon.popImage,
							R.drawable.balloon_city_taxi2},
					new int[]{1, 2});
			anim.setCycleIndex(1);
			anim.setFrameTicks(14);
			balloon.loadResources();

			anim.setRadiusAndAngle(5.0f, 0.0d);

			soundPlayer.play(F(), R.raw.car_horn_2);

		} else if (type == BalloonType.BALLOON_CITY_REDCAR) {

			balloon.pendingCount = -34;
			balloon.setCurrentModelCoords(
					new int[]{R.drawable.balloon_city_redcar3,
							balloon.popImage,
							R.drawable.balloon_city_redcar2},
					new int[]{1, 2});
			anim.setCycleIndex(1);
			anim.setFrameTicks(14);
			balloon.loadResources();
			anim.setRadiusAndAngle(5.0f, 0.0d);
			soundPlayer.play(F(), R.raw.car_horn_1_real);

		} else if (type == BalloonType.BALLOON_CITY_CRANE) {

			balloon.setCurrentModelCoords(
					new int[]{
							balloon.popImage,
							R.drawable.balloon_city_crane2
					},
					new int[]{0, 1});
			anim.setCycleIndex(0);
			anim.setReady(true);
			anim.setFrameTicks(14);
			balloon.loadResources();
			anim.setRadiusAndAngle(5.0f, 0.0d);
			soundPlayer.play(F(), R.raw.digger3);
		}

		// Runs for every type, including one matched by no branch above.
		anim.layer.set(106);
		balloon.playCurrentModel();
		anim.setComplete(true);
	}

	private void setMenuButtonDropEnabled(boolean enabled) {
		touchController.setViewTouchable(menuButton, enabled);
	}

	/**
	 * Rescales the balloon's position, picks its tap listener from its type and adds it to the
	 * layer hidden, untouchable and stopped; startPlayPhase or spawnMultiBalloons brings it to
	 * life.
	 */
	private BalloonView prepareBalloon(BalloonView balloon) {
		// Positions given to createBalloon are scaled once more with scaleTextLarge.
		balloon.setX(ScreenUtils.scaleTextLarge(balloon.getX()));
		balloon.setY(ScreenUtils.scaleTextLarge(balloon.getY()));
		BalloonType type = balloon.balloonType;
		TapTouchListener listener;

		// Colour types are checked first, then cars, then the special types one by one; any other
		// type gets the plain pop handler.
		if (isColorBalloon(type)) {
			listener = this.colorTouchListener;
		} else if (isCarBalloon(type)) {
			listener = this.carTouchListener;
		} else {
			if (type == BalloonType.BALLOON_CITY_STAR) {
				listener = starTouchListener;
			} else if (type == BalloonType.BALLOON_CITY_SNOW) {
				listener = snowTouchListener;
			} else if (type == BalloonType.BALLOON_CITY_RAIN) {
				listener = rainTouchListener;
			} else if (type == BalloonType.BALLOON_CITY_APPLE) {
				listener = appleTouchListener;
			} else if (type == BalloonType.BALLOON_CITY_GHOST) {
				listener = ghostTouchListener;
			} else if (type == BalloonType.BALLOON_CITY_NOTE_PINK || type == BalloonType.BALLOON_CITY_NOTE_ORANGE) {
				listener = noteTouchListener;
			} else if (type == BalloonType.BALLOON_CITY_CANDY) {
				listener = candyTouchListener;
			} else if (type == BalloonType.BALLOON_CITY_MULTI) {
				listener = multiTouchListener;
			} else if (type == BalloonType.BALLOON_CITY_HELICOPTER) {
				listener = helicopterTouchListener;
			} else if (type == BalloonType.BALLOON_CITY_SPACESHIP) {
				listener = spaceshipTouchListener;
			} else {
				listener = popTouchListener;
			}
		}

		balloon.setOnTouchListener(listener);
		puzzleLayer.addView(balloon);
		balloon.setAlpha(0.0f);
		touchController.addView(balloon, false);
		balloon.getCurrentModel().setComplete(false);
		balloon.getCurrentModel().setBounce(false);
		balloon.setPoppedOrOutOfScreenListener(this.poppedListener);
		return balloon;
	}

	/**
	 * Shows every hint in hintGroups[currentPieceIndex], then makes the matching drag view
	 * visible, brings it to the front and makes it draggable; the index advances even if the view
	 * reference is gone. onDrop only calls this while pieces remain, keeping the index in range.
	 */
	private void revealNextPiece() {
		for (int hintIndex : hintGroups[currentPieceIndex]) {
			ScreenUtils.addViewBefore(pieceViews.get(hintIndex), menuButton, puzzleLayer);
			pieceViews.get(hintIndex).setAlpha(1.0f);
		}
		DragItem item = dragItems.get(currentPieceIndex);
		View view = (View) item.getViewReference().get();
		if (view != null) {
			view.setAlpha(1.0f);
			view.bringToFront();
			puzzleLayer.invalidate();
			item.setDraggable(true);
		}
		currentPieceIndex++;
	}

	/**
	 * Uses layout params rather than measured size, so it works before layout: a 120×160 balloon
	 * centred at (500, 400) goes to (440, 320).
	 */
	private BalloonView centerBalloonAt(BalloonView balloon, PointF center) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) balloon.getLayoutParams();
		balloon.setX(center.x - layoutParams.width / 2.0f);
		balloon.setY(center.y - layoutParams.height / 2.0f);
		return balloon;
	}

	/**
	 * Builds an animated back button that replaces the menu button once every balloon is gone;
	 * tapping it darkens it, clicks and opens the puzzles menu.
	 */
	private void showBackButton() {
		backButton = new GameImageViewInterpolated(F());
		AnimationModel anim = new AnimationModel();
		anim.setFrameIds(R.drawable.back_button_big_blue0,
				R.drawable.back_button_big_blue1);
		anim.setFrameOrder(0, 1);
		anim.setReady(true);
		anim.setComplete(true);
		anim.setFrameTicks(12);
		backButton.setModels(anim);
		backButton.loadResources();
		ScreenUtils.setBackgroundSized(S(), backButton, anim.getFrameIds()[0]);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backButton.getLayoutParams();
		layoutParams.gravity = 17;
		// Margins are scaled twice, first to screen units and then by scaleText, and the left
		// margin is negative.
		layoutParams.leftMargin = (int) -ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(16.0f));
		layoutParams.topMargin = (int) ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(8.0f));
		backButton.setLayoutParams(layoutParams);
		backButton.setAlpha(0.0f);
		backButton.setOnTouchListener(new TapTouchListener() {
			@Override
			public void onTap(View v, float x, float y) {
				backButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
				soundPlayer.play(BalloonCityScene.this.F(), R.raw.buttonclick);
				openPuzzlesMenu();
			}
		});
		puzzleLayer.addView(backButton);
		// Cross-fade: the menu button fades out in 200 ms while the back button fades in over 1000
		// ms.
		menuButton.animate().alpha(0.0f).setDuration(200L);
		backButton.animate().alpha(1.0f).setDuration(1000L);
		touchController.addView(backButton, true);
		spriteManager.onEnd(backButton);
	}

	/**
	 * Starts the looping background music at 0.4 volume and keeps its id for pause and resume.
	 */
	private synchronized void startRainbowMusic() {
		musicStreamId = soundPlayer.playLoopingWithVolume(F(), R.raw.kidsrainbowgame, 0.4f);
	}

	/**
	 * Schedules removal of the rain player, sets rainSoundId to -1 so the pause and resume paths
	 * skip it, and stops all four clouds; stopCloud skips null ones.
	 */
	private synchronized void stopRainAndClouds() {
		Log.d("paintStampBallloon", "stopRain: ");
		soundPlayer.removePlayerLater(rainSoundId);
		rainSoundId = -1;
		stopCloud(rainCloud1);
		stopCloud(rainCloud2);
		stopCloud(rainCloud3);
		stopCloud(rainCloud4);
	}

	/**
	 * Unpauses the cloud model, stops its bounce, hides the cloud and hands it to
	 * spriteManager.onBegin.
	 */
	private synchronized void stopCloud(GameImageViewInterpolated cloud) {
		if (cloud != null) {
			AnimationModel anim = cloud.getCurrentModel();
			if (anim != null) {
				anim.setPaused(false);
				anim.setBounce(false);
				cloud.setAlpha(0.0f);
				spriteManager.onBegin(cloud);
			}
		}
	}

	/**
	 * Spawns five balloons in a cross around the popped multi balloon, chosen from one of three
	 * random variants, and makes them live at once.
	 */
	private void spawnMultiBalloons(BalloonView balloon) {
		// The centre uses the measured width and height of the popped balloon.
		PointF center = new PointF(balloon.getX() + balloon.getWidth() / 2.0f,
				balloon.getY() + balloon.getHeight() / 2.0f);
		int variant = ScreenUtils.randomInt(3);
		BalloonView[] spawned = new BalloonView[5];
		// Variant 0 spawns five plain balloons; variant 1 rain, three plain and a pink colour
		// balloon; any other value candy, snow, two plain and rain. The cross positions are near
		// the centre, 200 units left and right, and 200 units above and below.
		if (variant == 0) {
			spawned[0] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_BLUE,
					1.35f, 25, 7.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x - ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(4.0f)), center.y));
			spawned[1] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE,
					1.35f, 27, 9.0f, 1.0f, new PointF(0.0f, 0.0f))),
					new PointF(center.x - ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(200.0f)), center.y));
			spawned[2] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_GREEN,
					1.35f, 0, 5.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x + ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(200.0f)), center.y));
			spawned[3] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_PINK,
					1.35f, 0, 5.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x, center.y - ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(200.0f))));
			spawned[4] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_ORANGE,
					1.35f, 0, 5.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x, center.y + ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(200.0f))));
		} else if (variant == 1) {
			spawned[0] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_RAIN,
					1.35f, 25, 7.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x - ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(4.0f)), center.y));
			spawned[1] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE,
					1.35f, 27, 9.0f, 1.0f, new PointF(0.0f, 0.0f))),
					new PointF(center.x - ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(200.0f)), center.y));
			spawned[2] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_BLUE,
					1.35f, 0, 5.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x + ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(200.0f)), center.y));
			spawned[3] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_BLUE,
					1.35f, 0, 5.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x, center.y - ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(200.0f))));
			spawned[4] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_COLOR_PINK,
					1.35f, 0, 5.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x, center.y + ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(200.0f))));
		} else {
			spawned[0] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_CANDY,
					1.35f, 25, 7.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x - ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(10.0f)), center.y));
			spawned[1] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_SNOW,
					1.35f, 27, 9.0f, 1.0f, new PointF(0.0f, 0.0f))),
					new PointF(center.x - ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(200.0f)), center.y));
			spawned[2] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_LIGHT_TURQUOISE,
					1.35f, 0, 5.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x + ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(200.0f)), center.y));
			spawned[3] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_NOROPE_ORANGE,
					1.35f, 0, 5.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x, center.y - ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(200.0f))));
			spawned[4] = centerBalloonAt(prepareBalloon(BalloonFactory.createBalloon(F(), BalloonType.BALLOON_CITY_RAIN,
					1.35f, 0, 5.0f, 1.1f, new PointF(0.0f, 0.0f))),
					new PointF(center.x, center.y + ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(200.0f))));
		}
		// Each spawn raises balloonsRemaining so the back button waits for it, then is loaded, set
		// bouncing, made visible and touchable straight away.
		for (BalloonView spawn : spawned) {
			balloonsRemaining.incrementAndGet();
			spawn.loadResources();
			spawn.getSplashAnimation().loadResources();
			spriteManager.onEnd(spawn);
			spriteManager.onEnd(spawn.getSplashAnimation());
			AnimationModel anim = spawn.getCurrentModel();
			anim.setBounce(true);
			anim.setComplete(true);
			spawn.setAlpha(1.0f);
			touchController.setViewTouchable(spawn, true);
		}
	}

	/**
	 * Same layout as createHintViewsWide, but the reference image and shift come from piece 2.
	 */
	private void createHintViews() {
		pieceViews = new ArrayList<>();
		int dropRadius = (int) (ScreenUtils.screenHeight * 0.18f);
		Resources resources = S();
		int length = pieceResIds.length;
		BitmapFactory.Options options = ScreenUtils.decodeBounds(resources, hintResIds[2]);
		int scaledWidth = ScreenUtils.scaleRatioCeil(ScreenUtils.scaleHeight(options.outHeight),
				options.outHeight, options.outWidth);
		int plainWidth = ScreenUtils.scaleWidth(options.outWidth);
		int referenceLeft = ScreenUtils.scaleWidthCeil(pieceCenters[2].x * 2.0f - pieceOffsets[2].x / 2.0f);
		float widthFactor = (float) scaledWidth / plainWidth;
		int widthDelta = scaledWidth - plainWidth;
		float referenceLeftF = referenceLeft;
		int referenceShift = (int) (referenceLeftF * widthFactor - referenceLeftF + 0.5f);
		for (int i = 0; i < length; i++) {
			ImageView view = new ImageView(F());
			ScreenUtils.setBackgroundSized(resources, view, hintResIds[i]);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
			int height = layoutParams.height;
			int width = layoutParams.width;
			Point offset = pieceOffsets[i];
			PointF center = pieceCenters[i];
			center.x *= 2.0f;
			center.y *= 2.0f;
			center.x = center.x - (int) (offset.x / 2.0f);
			center.y = center.y - (int) (offset.y / 2.0f);
			float top = ScreenUtils.scaleHeightCeil(center.y);
			int left = ScreenUtils.scaleWidthCeil(center.x);
			// With && binding tighter than ||, piece 2 is always corrected and piece 9 only when
			// left is positive; every other piece keeps its scaled position.
			if (left > 0 && i == 9 || i == 2) {
				left = (int) (left * widthFactor - widthDelta - referenceShift + 0.5f);
			}
			view.setX(left);
			view.setY(top);
			pieceViews.add(view);
			view.setAlpha(0.0f);
			int topInt = (int) top;
			Rect rect = new Rect(left, topInt, width + left, height + topInt);
			DropTarget target = new DropTarget(this, i, rect, dropRadius);
			dragController.addDropTarget(target);
		}
		if (hintsEnabled) {
			// drops the first pieces onto their targets one after another
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final List<?> dropTargets = dragController.getDropTargets();
					int count = autoDropCount == -1 ? dragItems.size() : autoDropCount;
					int delay = 500;
					for (int i = 0; i < count; i++) {
						final DragItem item = dragItems.get(i);
						final int index = i;
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								onDrop(item, (DropTarget) dropTargets.get(index));
							}
						}, delay);
						delay += 70;
					}
				}
			}, 500L);
		}
	}

	/**
	 * Returns the drag layer that onCreateView found.
	 */
	@Override
	public View createView() {
		return puzzleLayer;
	}

	/**
	 * Records the pause with focusTracker and stops playback; soundPool.autoPause runs on both
	 * branches.
	 */
	@Override
	public void onPause() {
		super.onPause();
		focusTracker.transitionTo(AppStateTracker.FocusState.pause);
		// With g0() true: clip puzzleLayer to the screen, drop every pending uiHandler callback (a
		// null token removes all), and soft-release sprites. Otherwise sprites are paused and the
		// music, intro and rain streams are paused.
		if (g0()) {
			puzzleLayer.setClipChildren(true);
			if (ScreenUtils.isJellyBeanMr2OrLater()) {
				ViewCompat.setClipBounds(puzzleLayer, new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
			}
			uiHandler.removeCallbacksAndMessages(null);
			spriteManager.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, focusTracker);
		} else {
			spriteManager.handleAction(LifecycleEvent.PAUSE, focusTracker);
			stopTrackedSounds();
			stopRainSound();
		}
		soundPool.autoPause();
	}

	/**
	 * Only tells focusTracker about the resume; playback restarts later in onReady.
	 */
	@Override
	public void onResume() {
		super.onResume();
		focusTracker.transitionTo(AppStateTracker.FocusState.onresume_running);
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
	}

	@Override
	public void onProgress(double elapsed) {
	}

	@Override
	public void onAttach(FrameVisitor v) {
	}

	@Override
	public void onShow(FrameVisitor v) {
	}

	@Override
	public void onDragEnter(DragItem item, DropTarget target) {
	}

	@Override
	public void onDragExit(DragItem item, DropTarget target) {
	}

	@Override
	public void onLayout(FrameVisitor v) {
	}

	@Override
	public void onAttached(PurchaseCallback manager) {
	}

	@Override
	public void onDetached(PurchaseCallback manager) {
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onEvent(FrameVisitor v, int eventMask, GameImageViewInterpolated.TransformKind mode) {
	}

	@Override
	public void onRemove(FrameVisitor v) {
	}

	/**
	 * Forwards window focus changes to focusTracker as focused or not-focused states.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		AppStateTracker.FocusState event;
		if (hasFocus) {
			event = AppStateTracker.FocusState.onWindowFocusChangedFocused;
		} else {
			event = AppStateTracker.FocusState.onWindowFocusChangedNotFocused;
		}
		focusTracker.transitionTo(event);
	}

	/**
	 * Plays the pickup sound and scales the picked view to its drag scale over 200 ms.
	 */
	@Override
	public void onDragStart(DragItem item) {
		View view = (View) item.getViewReference().get();
		if (view != null) {
			ScreenUtils.playSound(soundPool, soundIdMap.get(R.raw.pickup_1));
			view.animate().scaleX(item.getDragScaleX()).scaleY(item.getDragScaleY()).setDuration(200L).start();
		}
	}

	@Override
	public void onHide(FrameVisitor v) {
	}

	/**
	 * ReadyListener callback: restarts sprites, resumes the SoundPool and the music, intro and
	 * rain streams.
	 */
	@Override
	public void onReady() {
		spriteManager.handleAction(LifecycleEvent.START, focusTracker);
		soundPool.autoResume();
		pauseSounds();
		pauseRainSound();
	}

	@Override
	public void onDetach(FrameVisitor v) {
	}

	/**
	 * Places a piece on its target: locks the drag item, hides the hint, adds a tappable piece in
	 * the target rectangle and plays its sound, then reveals the next piece or starts play after
	 * the last one.
	 */
	@Override
	public void onDrop(DragItem item, DropTarget target) {
		item.setDraggable(false);
		placedCount++;
		// Sound and hint come from target.index, so the target decides which sound plays and which
		// hint hides.
		final int soundId = pieceSoundIds[target.index];
		View hintView = pieceViews.get(target.index);
		hintView.setAlpha(0.0f);
		Log.d("paintStampBallloon", "onDrop: index " + target.index);
		GameImageViewInterpolated piece = new GameImageViewInterpolated(F());
		ScreenUtils.setViewBackground(piece, ScreenUtils.loadCachedDrawable(S(), pieceResIds[target.index]));
		// The placed piece takes exactly the target rectangle and is inserted after the hint view
		// in puzzleLayer.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(), 8388659);
		piece.setX(target.bounds.left);
		piece.setY(target.bounds.top);
		piece.setLayoutParams(params);
		ScreenUtils.addViewAfter(piece, hintView, puzzleLayer);
		if (placedPieces == null) {
			placedPieces = new ArrayList<>();
		}
		placedPieces.add(piece);
		piece.setOnTouchListener(new TapTouchListener() {
			@Override
			public void onTap(View v, float x, float y) {
				if (BalloonCityScene.this.z() != null) {
					soundPlayer.play(BalloonCityScene.this.F(), soundId);
				}
			}
		});
		// Placed pieces stay tappable and replay their sound, and are registered before menuButton
		// in touch order.
		touchController.addViewBefore(piece, menuButton, true);
		soundPlayer.play(F(), soundId);
		// The play phase is posted rather than run inline, so this drop callback finishes first.
		if (placedCount == totalPieces) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (BalloonCityScene.this.z() != null) {
						startPlayPhase();
					}
				}
			});
		} else {
			revealNextPiece();
		}
	}

	/**
	 * Builds the whole puzzle phase and loads the balloon layout; the order of the steps matters
	 * because later steps read state that earlier ones set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.puzzle_view, container, false);
		puzzleLayer = (JakeDragLayer) view.findViewById(R.id.puzzle_layer);
		uiHandler = new Handler();
		soundPlayer = new SoundLoader();
		soundPlayer.start();
		// MediaPlayerHolder.releasePlayer runs after 520 ms, guarded by z().
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (BalloonCityScene.this.z() != null) {
					MediaPlayerHolder.releasePlayer();
				}
			}
		}, 520L);
		// -1 marks each stream slot empty so the >0 checks skip it.
		rainSoundId = -1;
		introStreamId = -1;
		previousIntroStreamId = -1;
		musicStreamId = -1;
		focusTracker = new AppStateTracker(this);
		currentPieceIndex = 0;
		// Level PUZZLE_9 supplies every piece array; totalPieces follows the small image count,
		// the same number of views addDraggableBalloons creates.
		puzzleLevel = PuzzleLevelType.PUZZLE_9.createSession();
		balloonResIds = puzzleLevel.getSmallIds();
		pieceResIds = puzzleLevel.getMediumIds();
		pieceOffsets = puzzleLevel.getMediumPositions();
		hintResIds = puzzleLevel.getLargeIds();
		pieceCenters = puzzleLevel.getPositions();
		pieceSoundIds = puzzleLevel.getSoundIds();
		totalPieces = balloonResIds.length;
		placedCount = 0;
		pieceSizes = puzzleLevel.getCenters();
		hintGroups = puzzleLevel.getGroups();
		loadSounds();
		applyBackground();
		// Both controllers must exist before the frame, hints and pieces are built, because those
		// steps register drop targets and drag items.
		touchController = new GlobalTouchController.ViewTouchDispatcher();
		dragController = new DragController(F());
		puzzleLayer.setDragController(dragController);
		puzzleLayer.setNonDragController(touchController);
		puzzleLayer.setClipChildren(false);
		spriteManager = PurchaseFactory.create(this, F());
		// addBackgroundFrame sets frameOffset for addDraggableBalloons, and the hint views must
		// exist before addDraggableBalloons calls revealNextPiece.
		addBackgroundFrame();
		if (ScreenUtils.wideScreen) {
			createHintViewsWide();
		} else {
			createHintViews();
		}
		addDraggableBalloons();
		addMenuButton();
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backgroundFrame.getLayoutParams();
		int leftMargin = layoutParams.leftMargin;
		int topMargin = layoutParams.topMargin;
		// The drag source bounds equal the frame's rectangle, taken from its margins and size.
		dragController.setDragSourceBounds(new Rect(leftMargin, topMargin,
				layoutParams.width + leftMargin, layoutParams.height + topMargin));
		// Balloons are created last, hidden, ready for startPlayPhase.
		loadBalloonLayout();
		return view;
	}

	@Override
	public void onDragEnd(DragItem item) {
	}

	/**
	 * Fully releases sprites, recycles the backgrounds of the layer, menu, placed pieces, drag
	 * views, hint views and frame, then releases the SoundPool and shuts down soundPlayer.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		spriteManager.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, focusTracker);
		if (puzzleLayer != null) {
			ScreenUtils.recycleBackground(puzzleLayer);
		}
		if (menuButton != null) {
			ScreenUtils.recycleBackground(menuButton);
		}
		if (placedPieces != null) {
			for (View piece : placedPieces) {
				ScreenUtils.recycleBackground(piece);
			}
			placedPieces.clear();
		}
		clearDragItems();
		removePieceViews();
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (backgroundFrame != null) {
			ScreenUtils.recycleBackground(backgroundFrame);
		}
		soundPlayer.shutdown();
	}
}
