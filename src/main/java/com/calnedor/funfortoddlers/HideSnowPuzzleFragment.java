/*
 * Runs a jigsaw puzzle on a board at the right screen edge, followed by a hide-and-seek game in
 * which five aliens hide behind layered snow-scene sprites and are found by tapping them.
 * onCreateView builds the board, the outline thumbnails, the drop targets and the draggable
 * pieces. Each onDrop places a piece and reveals the next one; after the last drop,
 * startMagicPhase turns five placed pieces into aliens and startRound builds the scene and starts
 * a countdown. When the countdown ends, placeAnimal hides every alien. Taps go through
 * TouchStateGate, which accepts a tap only while its active PuzzleState set fits an allowed set,
 * and five finds lead to playSuccessAnimation. Delayed steps are posted to one Handler, and most
 * of them check z() before they touch views.
 */
package com.calnedor.funfortoddlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.draglogic.DragController;
import com.draglogic.DragListener;
import com.draglogic.DragItem;
import com.draglogic.DropListener;
import com.draglogic.DropTarget;
import com.draglogic.JakeDragLayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fragment is its own ready, drag, drop, model and animation listener, but most of those
 * callbacks are empty here; the alien, countdown, confetti and balloon views get their own
 * listener objects instead.
 */
public class HideSnowPuzzleFragment extends BaseFragment
		implements AppStateTracker.ReadyListener, DragListener, DropListener, ModelListener, AnimationListener {
	/**
	 * Half the difference between the board's ratio-derived width and scaleWidth(287).
	 * createBoardBackground sets it and createPieceViews subtracts it from every slot's left edge,
	 * so the board must be created before the pieces.
	 */
	private int boardOffset;
	/**
	 * Lets openPuzzleMenu request the puzzles menu at most once per created view, because nothing
	 * shown here sets it back to false.
	 */
	private AtomicBoolean menuLaunched;
	private BackgroundMusicController musicController;
	/**
	 * Single gate for taps on aliens, on the shade and on the hint token; it also carries stage
	 * (rounds finished) and phase (which hiding variants to use).
	 */
	private TouchStateGate touchGate;
	private AlienView animal3;
	private AlienView animal4;
	/**
	 * Supplies hiding indices for the current phase; resetHidingSequence reuses it with reset()
	 * when the phase is unchanged and builds a new one otherwise.
	 */
	private HidingIndexSequence<Integer> hidingIndexSequence;
	private AlienView animal0;
	private AlienView animal1;
	private AlienView animal2;
	/**
	 * Aliens whose found animation has ended in the current round; when its size reaches 5 the
	 * round ends, and playSuccessAnimation walks it to launch the rises.
	 */
	private ArrayList<AlienView> foundAnimals;
	private GameImageViewInterpolated countdownView;
	/**
	 * Filled by startMagicPhase in the order 0, 4, 1, 2, 3, which is the order createMagicStars
	 * reveals them in; restoreZOrder later sorts this same list in place by hiding depth.
	 */
	private ArrayList<AlienView> animalList;
	/**
	 * Hiding items already taken in the current hiding pass; it is cleared before the five
	 * placeAnimal calls so that aliens do not crowd spots covered by each other.
	 */
	private Set<SnowPlanetItem> usedHidingItems;
	private AlienScoreBoard scoreBoard;
	/**
	 * Built once by createRewardBalloons and indexed by colorIndex, so its order must run from
	 * alien 0 to alien 4.
	 */
	private GameImageViewInterpolated[] rewardBalloons;
	/**
	 * getRewardBalloon attaches its listener only when Set.add returns true, which happens once
	 * per balloon, so replays do not stack duplicate listeners.
	 */
	private final Set<GameImageViewInterpolated> balloonsWithListener = new HashSet<>();
	private GameImageViewInterpolated confettiView;
	private ImageView shadeView;
	/**
	 * Aliens not yet tapped in this round. It is refilled from animalList when the countdown ends,
	 * shrunk by foundAnimal, and is the pool the hint picks a random alien from.
	 */
	private ArrayList<AlienView> remainingAnimals;
	/**
	 * A bare View created in onCreateView; touchGate.handleClick matches it to recognise hint
	 * requests from helpTimer.
	 */
	View helpButton;
	/**
	 * Re-arms itself after each timeout, so hints repeat until onAnimalFound calls stop2 on the
	 * fifth find.
	 */
	TimedTask helpTimer;
	private CountdownSoundController countdownSound;
	private CounterView layer0Tree0Sprite;
	private CounterView layer1Tree0Sprite;
	SoundLoader soundPlayer;
	private CounterView layer1Tree1Sprite;
	/**
	 * Per-piece outline sizes in design units from getMediumPositions; x and y become an outline's
	 * width and height after scaling.
	 */
	private Point[] spriteAnchors;
	private CounterView layer2Tree0Sprite;
	/**
	 * Outline thumbnails that show where each piece belongs, indexed like the drop targets; the
	 * layout methods only create them, and placeNextPiece is what adds them to puzzleLayer.
	 */
	private ArrayList<View> hidingViews;
	private CounterView layer2Tree1Sprite;
	/**
	 * Large images used for the outline thumbnails, indexed like pieceResIds.
	 */
	private int[] thumbnailResIds;
	private CounterView layer2Planet0Sprite;
	/**
	 * Medium images that onDrop draws at a drop target's bounds; its length sets how many outlines
	 * and targets the layout methods make.
	 */
	private int[] pieceResIds;
	private CounterView layer3Planet0Sprite;
	/**
	 * Index of the next piece placeNextPiece reveals; it is incremented after each reveal and
	 * starts at 0 in onCreateView.
	 */
	private int nextPieceIndex;
	private CounterView layer4Tree0Sprite;
	private ImageView boardBackground;
	private CounterView layer4Logs0Sprite;
	/**
	 * For each piece index, the outline indices that placeNextPiece shows together with that
	 * piece.
	 */
	private int[][] groupedPieceIndices;
	private CounterView layer4Tree1Sprite;
	private AppStateTracker appState;
	private CounterView layer5House0Sprite;
	/**
	 * Small images drawn in the board slots; its length is pieceCount.
	 */
	private int[] puzzleSlotIds;
	private CounterView layer5Tree0Sprite;
	/**
	 * Design-unit centres that the layout methods double in place (the phone layout also turns
	 * them into top-left corners), so only one layout pass may run per array from the level.
	 */
	private PointF[] pieceCenters;
	private CounterView layer5Tree1Sprite;
	/**
	 * Drag items in slot order; item i is made visible and draggable by the i-th call of
	 * placeNextPiece.
	 */
	private List<DragItem> pieceViews;
	private CounterView layer7House0Sprite;
	private DragController dragController;
	private CounterView layer6Snowman0Sprite;
	/**
	 * Sound per drop-target index; only values above 0 are played on drop and on later taps of the
	 * placed piece.
	 */
	private int[] pieceSoundIds;
	private CounterView layer8Snowlantern0Sprite;
	/**
	 * Number of board slots; when droppedCount reaches it, onDrop starts the magic phase instead
	 * of revealing another piece.
	 */
	private int pieceCount;
	private int droppedCount;
	private ImageView menuButton;
	/**
	 * Design sizes of the board slots from getCenters, used to size each draggable piece.
	 */
	private Point[] slotPoints;
	/**
	 * Views created by onDrop in drop order. createMagicStars reads entries 0, 3, 13, 8 and 7, so
	 * at least 14 pieces must have been dropped by then.
	 */
	private List<GameImageViewInterpolated> placedPieces;
	/**
	 * Receives every animated view through onEnd and is driven with lifecycle actions in onPause,
	 * onReady and onDestroyView.
	 */
	private PurchaseCallback spriteManager;
	private JakeDragLayer puzzleLayer;
	private PuzzleLayout puzzleLevel;
	private SoundPool soundPool;
	/**
	 * Maps a raw resource id to the sample id that soundPool.load returned for it.
	 */
	private SparseIntArray soundIdMap;
	private GlobalTouchController.ViewTouchDispatcher touchController;
	/**
	 * When true, both layout methods call scheduleAutoDrop, so pieces are dropped onto their own
	 * targets without dragging.
	 */
	private boolean autoDropEnabled = false;
	/**
	 * Number of pieces scheduleAutoDrop drops; -1 means every piece in pieceViews.
	 */
	private int maxVisiblePieces = 13;
	// Orders animals by the z-index of the view each one hides behind
	Comparator zOrderComparator = new Comparator<AlienView>() {
		@Override
		public int compare(AlienView first, AlienView second) {
			// indexOfChild returns -1 for a view that is not a child of puzzleLayer, so an alien
			// whose hiding view is missing sorts before all the others.
			return Integer.valueOf(HideSnowPuzzleFragment.this.puzzleLayer.indexOfChild(first.modelState.getViewToHideBehind()))
					.compareTo(Integer.valueOf(HideSnowPuzzleFragment.this.puzzleLayer.indexOfChild(second.modelState.getViewToHideBehind())));
		}
	};
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the fragment; onPause can drop every pending step at once with removeCallbacksAndMessages.
	 */
	Handler handler = new Handler();

	/**
	 * Called once, when the last magic reveal has run; it resets the gate to stage 0 and phase 1,
	 * builds the scene and the countdown view, and starts the countdown one second later. Later
	 * rounds skip this method: a shade tap calls beginCountdown directly, so the scene and
	 * countdown view are reused.
	 */
	private void startRound() {
		TouchStateGate gate = this.touchGate;
		gate.phase = 1;
		gate.stage = 0;
		this.foundAnimals = new ArrayList<>();
		this.startIntro();
		this.createCountdownView();
		// The 1000 ms delay lets the steps startIntro posts at 0, 50 and 200 ms run before the
		// countdown begins.
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (HideSnowPuzzleFragment.this.z() != null) {
					HideSnowPuzzleFragment.this.beginCountdown();
				}
			}
		}, 1000L);
	}

	/**
	 * Starts each round's countdown. Command 5 stops the celebration loop if it is playing,
	 * command 3 starts the background music only when it is not already playing, and restarting
	 * the countdown model leads to the listener from createCountdownView, which hides the aliens
	 * when the countdown ends.
	 */
	private void beginCountdown() {
		CountdownSoundController countdownSound = this.countdownSound;
		if (countdownSound != null) {
			countdownSound.applyCommand(5);
		}
		// With GAME_STATE_RUNNING active, alien taps pass canInteract but shade taps do not, since
		// the shade's allowed set holds NONE only.
		this.touchGate.addState(PuzzleState.GAME_STATE_RUNNING);
		this.soundPlayer.playWithVolume(this.F(), R.raw.peekabee_countdown_3, 0.6f);
		this.musicController.applyCommand(3);
		this.countdownView.bringToFront();
		this.puzzleLayer.invalidate();
		ImageView shadeView = this.shadeView;
		if (shadeView != null) {
			// The shade stops receiving touches during play; onAllAnimalsFound registers it again
			// once the round is over.
			this.touchController.removeView(shadeView);
		}
		this.countdownView.setAlpha(1.0f);
		AnimationModel currentModel = this.countdownView.getCurrentModel();
		if (currentModel != null) {
			// Resetting and then marking the current model complete restarts the countdown frames
			// from the first one on each round.
			this.countdownView.resetAnimations();
			currentModel.setComplete(true);
		}
	}

	/**
	 * Creation order matters: animal0 must exist first because the other four are inserted before
	 * it with addViewBefore. The list order 0, 4, 1, 2, 3 sets the reveal order and the delays in
	 * createMagicStars.
	 */
	private void startMagicPhase() {
		this.createAnimal0();
		this.createAnimal1();
		this.createAnimal4();
		this.createAnimal2();
		this.createAnimal3();
		this.animalList.add(this.animal0);
		this.animalList.add(this.animal4);
		this.animalList.add(this.animal1);
		this.animalList.add(this.animal2);
		this.animalList.add(this.animal3);
		this.createMagicStars();
		this.soundPlayer.play(this.F(), R.raw.magic_wand);
		this.removeBoardBackground();
	}

	/**
	 * Celebrates a round: dims the screen, drops confetti, prepares balloons, clears the
	 * scoreboard after 600 ms, fades the music with command 4 and starts the celebration loop
	 * after 1500 ms. Each found alien is then moved below its final spot and animated upward; the
	 * listener chosen for each colour takes over when its rise ends.
	 */
	private void playSuccessAnimation() {
		this.soundPlayer.playWithVolume(this.F(), R.raw.success_applauds, 0.6f);
		this.showShade();
		this.createConfetti();
		this.createRewardBalloons();
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (HideSnowPuzzleFragment.this.z() != null) {
					HideSnowPuzzleFragment.this.scoreBoard.resetAliens();
				}
			}
		}, 600L);
		// Example: with screenHeight 1080, upperRise is 1404 px and lowerRise is 1728 px.
		int screenHeight = ScreenUtils.screenHeight;
		float upperRise = screenHeight * 1.3f;
		float lowerRise = screenHeight * 1.6f;
		this.musicController.applyCommand(4);
		// Created on the first success only, so beginCountdown skips its null-guarded stop during
		// the first countdown.
		if (this.countdownSound == null) {
			this.countdownSound = new CountdownSoundController();
		}
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (HideSnowPuzzleFragment.this.z() != null) {
					HideSnowPuzzleFragment.this.countdownSound.applyCommand(3);
				}
			}
		}, 1500L);
		// These are the same 70 by 15 design-unit offsets that showAnimal uses to spread the
		// aliens.
		float offsetX = ScreenUtils.scaleWidthCeil(70.0f);
		float offsetY = ScreenUtils.scaleHeightCeil(15.0f);
		AnimatorSet set = new AnimatorSet();
		// Each found alien rises up from below the screen
		for (final AlienView alienView : this.foundAnimals) {
			alienView.showReward();
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) alienView.getLayoutParams();
			// Each alien starts below its spot by the rise offset and travels 1.15 or 1.2 times
			// that far, so it ends above the spot. Example for colour 1 with screenHeight 1080: it
			// starts 1404 px low and rises 1684.8 px, ending 280.8 px above.
			float distance = 0.0f;
			int startDelay = 1000;
			int colorIndex = alienView.colorIndex;
			int duration;
			AnimatorListenerAdapter listener;
			if (colorIndex == 0) {
				distance = lowerRise * 1.15f;
				alienView.setX(ScreenUtils.screenWidth / 3.0f * 2.0f + offsetX - layoutParams.width / 2.0f);
				alienView.setY(ScreenUtils.screenHeight / 4.0f * 2.8f - offsetY - layoutParams.height / 2.0f + lowerRise);
				// The duration is proportional to the distance: a rise equal to
				// scaleHeightCeil(650) takes 3000 ms. If that scaled value were 650 px, a 1684.8
				// px rise would take about 7776 ms.
				duration = (int) (distance / ScreenUtils.scaleHeightCeil(650.0f) * 3000.0f);
				listener = new ChickenLandingListenerOne(this, alienView);
			} else if (colorIndex == 1) {
				distance = upperRise * 1.2f;
				alienView.setX(ScreenUtils.screenWidth / 4.0f - offsetX - layoutParams.width / 2.0f);
				alienView.setY(ScreenUtils.screenHeight / 4.0f + offsetY - layoutParams.height / 2.0f + upperRise);
				duration = (int) (distance / ScreenUtils.scaleHeightCeil(650.0f) * 3000.0f);
				listener = new ChickenLandingListenerTwo(this, alienView);
			} else if (colorIndex == 2) {
				distance = upperRise * 1.2f;
				alienView.setX(ScreenUtils.screenWidth / 2.0f - layoutParams.width / 2.0f);
				alienView.setY(ScreenUtils.screenHeight / 4.0f + offsetY - layoutParams.height / 2.0f + upperRise);
				// Colour 2 starts after 1500 ms and colour 3 after 1400 ms; every other colour
				// starts after 1000 ms.
				startDelay = 1500;
				duration = (int) (distance / ScreenUtils.scaleHeightCeil(650.0f) * 3000.0f);
				listener = new ChickenLandingListenerThree(this, alienView);
			} else if (colorIndex == 3) {
				startDelay = 1400;
				distance = upperRise * 1.2f;
				alienView.setX(ScreenUtils.screenWidth / 4.0f * 3.0f + offsetX - layoutParams.width / 2.0f);
				alienView.setY(ScreenUtils.screenHeight / 4.0f + offsetY - layoutParams.height / 2.0f + upperRise);
				duration = (int) (distance / ScreenUtils.scaleHeightCeil(650.0f) * 3000.0f);
				listener = new ChickenLandingEndListener(this, alienView);
			} else if (colorIndex == 4) {
				distance = lowerRise * 1.15f;
				alienView.setX(ScreenUtils.screenWidth / 3.0f - offsetX - layoutParams.width / 2.0f);
				alienView.setY(ScreenUtils.screenHeight / 4.0f * 2.8f + offsetY - layoutParams.height / 2.0f + lowerRise);
				duration = (int) (distance / ScreenUtils.scaleHeightCeil(650.0f) * 3000.0f);
				listener = new ChickenLandingFollowUpListener(this, alienView);
			} else {
				// A colour index outside 0 to 4 gets no distance, a zero duration and no listener.
				duration = 0;
				listener = null;
			}
			// The animation targets translationY at the current Y minus the distance, which lifts
			// the view by exactly that distance when its layout top is zero.
			ObjectAnimator animator = ObjectAnimator.ofFloat(alienView, "translationY", alienView.getY() - distance);
			animator.setInterpolator(new LinearInterpolator());
			animator.setStartDelay(startDelay);
			animator.setDuration(duration);
			animator.addListener(listener);
			set.play(animator);
			alienView.setAlpha(1.0f);
		}
		// Each call puts the view on top, so animal4 ends up frontmost, followed by 0, 2, 3 and 1.
		this.animal1.bringToFront();
		this.animal3.bringToFront();
		this.animal2.bringToFront();
		this.animal0.bringToFront();
		this.animal4.bringToFront();
		this.puzzleLayer.invalidate();
		set.start();
		// Counts finished rounds; updateHidingState maps stage 1 or 2 to phase 2 and stage 3 or
		// more to phase 3.
		this.touchGate.stage++;
	}

	/**
	 * Changes only whether the five aliens take touches, not their alpha; updateHidingState calls
	 * it with true 300 ms after hiding.
	 */
	private void setAnimalsVisible(final boolean visible) {
		this.touchController.setViewTouchable(this.animal4, visible);
		this.touchController.setViewTouchable(this.animal2, visible);
		this.touchController.setViewTouchable(this.animal3, visible);
		this.touchController.setViewTouchable(this.animal1, visible);
		this.touchController.setViewTouchable(this.animal0, visible);
	}

	/**
	 * Builds a balloon that alternates its two frames every 12 ticks, moving with radius
	 * scaleText(8) at angle 90. It is added to the layer invisible; getRewardBalloon places and
	 * shows it.
	 */
	private GameImageViewInterpolated createBalloon(final int... frameIds) {
		GameImageViewInterpolated balloon = new GameImageViewInterpolated(this.F());
		AnimationModel model = new AnimationModel();
		model.setFrameIds(frameIds);
		// The view is sized from the first frame, fitted to width.
		ScreenUtils.setBackgroundFitWidth(this.S(), balloon, model.getFrameIds()[0]);
		model.setFrameOrder(0, 1);
		model.setReady(true);
		model.setFrameTicks(12);
		model.setRadiusAndAngle(ScreenUtils.scaleText(8.0f), 90.0);
		balloon.setModels(model);
		balloon.loadResources();
		balloon.setAlpha(0.0f);
		this.puzzleLayer.addView(balloon);
		this.spriteManager.onEnd(balloon);
		return balloon;
	}

	// Fills the hiding spot for the given hiding index and alien color (coordinates in design units)
	private void assignHidingSpot(final int index, final AlienView alienView, final HidingSpot hidingSpot) {
		// Rotation is reset first because only some branches set it; setPosition also resets the
		// anchor to -1, so a spot without setAnchor is placed by its offsets. index / 3 selects
		// one of 16 hiding items and index % 3 + 1 gives the variant; for example, index 25 is
		// LAYER4_TREE1 variant 2. Every case sets hideDuration to 20, and an index above 47
		// changes nothing but the rotation.
		hidingSpot.rotation = 0;
		int colorIndex = alienView.colorIndex;
		switch (index) {
			case 0:
				if (colorIndex == 0) {
					hidingSpot.setPosition(277.46f, 14.76f, 1.7f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(290.49f, 37.3f, 1.7f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(279.76f, 36.24f, 1.7f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(289.49f, 44.64f, 1.7f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(284.83f, 32.96f, 1.7f);
				}
				// Variant-1 spots for the nearest tree; coveredItems names the items whose use
				// blocks this spot in placeAnimal.
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER0_TREE0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer0Tree0Sprite);
				hidingSpot.hideDuration = 20;
				// Rejected once an alien already hides behind LAYER4_TREE1 in this pass.
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_TREE1 };
				break;
			case 1:
				if (colorIndex == 0) {
					hidingSpot.setPosition(272.96f, 41.76f, 1.7f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(289.99f, 42.8f, 1.7f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(281.76f, 42.24f, 1.7f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(292.99f, 54.14f, 1.7f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(291.33f, 31.46f, 1.7f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER0_TREE0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer0Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_TREE1 };
				break;
			case 2:
				if (colorIndex == 0) {
					hidingSpot.setPosition(278.46f, 23.26f, 1.7f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(289.99f, 42.8f, 1.7f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(281.76f, 42.24f, 1.7f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(292.99f, 54.14f, 1.7f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(291.33f, 31.46f, 1.7f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER0_TREE0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer0Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_TREE1 };
				break;
			case 3:
				if (colorIndex == 0) {
					hidingSpot.setPosition(238.46f, 25.76f, 1.7f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(245.99f, 53.8f, 1.7f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(239.26f, 50.24f, 1.7f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(254.49f, 55.64f, 1.7f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(244.33f, 36.46f, 1.7f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER1_TREE0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer1Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_TREE1 };
				break;
			case 4:
				if (colorIndex == 0) {
					hidingSpot.setPosition(238.96f, 36.76f, 1.7f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(241.99f, 58.8f, 1.7f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(239.26f, 63.24f, 1.7f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(255.49f, 60.64f, 1.7f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(244.33f, 46.96f, 1.7f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER1_TREE0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer1Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_TREE1 };
				break;
			case 5:
				if (colorIndex == 0) {
					hidingSpot.setPosition(238.96f, 36.76f, 1.7f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(241.99f, 58.8f, 1.7f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(239.26f, 63.24f, 1.7f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(255.49f, 60.64f, 1.7f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(244.33f, 46.96f, 1.7f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER1_TREE0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer1Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_TREE1 };
				break;
			case 6:
				if (colorIndex == 0) {
					hidingSpot.setPosition(406.46f, 34.26f, 1.7f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(413.99f, 60.3f, 1.7f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(405.76f, 58.24f, 1.7f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(416.49f, 65.64f, 1.7f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(406.83f, 48.96f, 1.7f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER1_TREE1;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer1Tree1Sprite);
				hidingSpot.hideDuration = 20;
				// This spot is blocked by any of four items, so it is the first one to be refused
				// when several trees are taken.
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER0_TREE0,
						SnowPlanetItem.SNOWPLANET_LAYER2_TREE0, SnowPlanetItem.SNOWPLANET_LAYER4_TREE1,
						SnowPlanetItem.SNOWPLANET_LAYER5_TREE1 };
				break;
			case 7:
				if (colorIndex == 0) {
					hidingSpot.setPosition(404.46f, 41.76f, 1.7f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(404.49f, 69.8f, 1.7f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(405.76f, 69.24f, 1.7f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(418.99f, 78.64f, 1.7f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(409.83f, 56.46f, 1.7f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER1_TREE1;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer1Tree1Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE1 };
				break;
			case 8:
				if (colorIndex == 0) {
					hidingSpot.setPosition(404.46f, 41.76f, 1.7f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(404.49f, 69.8f, 1.7f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(405.76f, 69.24f, 1.7f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(418.99f, 78.64f, 1.7f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(409.83f, 56.46f, 1.7f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER1_TREE1;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer1Tree1Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE1 };
				break;
			case 9:
				if (colorIndex == 0) {
					// The planet spots use scale 1.3, so aliens behind the planet are drawn at
					// full size divided by 1.3.
					hidingSpot.setPosition(540.32f, 23.75f, 1.3f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(537.91f, 59.88f, 1.3f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(545.62f, 49.45f, 1.3f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(557.16f, 57.42f, 1.3f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(544.64f, 38.15f, 1.3f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER2_PLANET0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer2Planet0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE1 };
				break;
			case 10:
				if (colorIndex == 0) {
					hidingSpot.setPosition(544.82f, 29.75f, 1.3f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(544.41f, 47.88f, 1.3f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(547.62f, 56.95f, 1.3f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(556.66f, 65.42f, 1.3f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(547.14f, 43.15f, 1.3f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER2_PLANET0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer2Planet0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE1 };
				break;
			case 11:
				if (colorIndex == 0) {
					hidingSpot.setPosition(548.82f, 27.75f, 1.3f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(548.91f, 47.38f, 1.3f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(551.12f, 56.45f, 1.3f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(564.16f, 58.92f, 1.3f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(547.14f, 43.15f, 1.3f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER2_PLANET0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer2Planet0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE1 };
				break;
			case 12:
				if (colorIndex == 0) {
					hidingSpot.setPosition(146.46f, 29.76f, 1.43f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(151.49f, 56.8f, 1.43f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(143.26f, 51.24f, 1.43f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(150.99f, 55.64f, 1.43f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(148.83f, 28.96f, 1.43f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER2_TREE0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer2Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_TREE0 };
				break;
			case 13:
				if (colorIndex == 0) {
					hidingSpot.setPosition(145.46f, 41.26f, 1.43f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(147.49f, 58.8f, 1.43f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(144.26f, 57.74f, 1.43f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(157.49f, 62.64f, 1.43f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(150.83f, 40.96f, 1.43f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER2_TREE0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer2Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_TREE0 };
				break;
			case 14:
				if (colorIndex == 0) {
					hidingSpot.setPosition(142.46f, 46.26f, 1.43f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(139.99f, 61.3f, 1.43f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(141.76f, 63.74f, 1.43f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(150.49f, 66.14f, 1.43f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(143.33f, 35.96f, 1.43f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER2_TREE0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer2Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_TREE0 };
				break;
			case 15:
				if (colorIndex == 0) {
					hidingSpot.setPosition(553.6f, 217.35f, 1.45f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(552.06f, 214.61f, 1.45f);
					hidingSpot.rotation = 60;
					// setAnchor must follow setPosition, since setPosition sets the anchor back to
					// -1; with an anchor, placeAnimal centres the alien on it and ignores the
					// offsets.
					hidingSpot.setAnchor(611.77f, 276.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(556.4f, 231.72f, 1.45f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(551.35f, 229.12f, 1.45f);
					hidingSpot.rotation = 60;
					hidingSpot.setAnchor(603.73f, 287.0f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(551.12f, 222.65f, 1.45f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER2_TREE1;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer2Tree1Sprite);
				hidingSpot.hideDuration = 20;
				// An empty coveredItems list means placeAnimal accepts this spot whatever is
				// already used.
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 16:
				if (colorIndex == 0) {
					hidingSpot.setPosition(545.6f, 220.85f, 1.45f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(552.06f, 214.61f, 1.45f);
					hidingSpot.rotation = 60;
					hidingSpot.setAnchor(599.27f, 289.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(556.4f, 231.72f, 1.45f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(598.73f, 290.5f, 1.45f);
					hidingSpot.rotation = 60;
					hidingSpot.setAnchor(598.73f, 290.5f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(557.12f, 229.15f, 1.45f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER2_TREE1;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer2Tree1Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 17:
				if (colorIndex == 0) {
					hidingSpot.setPosition(558.2f, 208.04f, 1.55f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(552.06f, 214.61f, 1.55f);
					hidingSpot.rotation = 60;
					hidingSpot.setAnchor(614.27f, 295.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(556.0f, 228.17f, 1.55f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(551.35f, 229.12f, 1.55f);
					hidingSpot.rotation = 60;
					hidingSpot.setAnchor(611.23f, 292.5f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(556.42f, 223.66f, 1.55f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER2_TREE1;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer2Tree1Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 18:
				if (colorIndex == 0) {
					hidingSpot.setPosition(26.12f, 281.06f, 1.16f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(14.38f, 286.76f, 1.16f);
					// Negative rotations tilt the alien the other way from the positive rotations
					// used on the right side of the scene.
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(100.77f, 364.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(32.42f, 294.27f, 1.16f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(29.3f, 272.49f, 1.16f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(98.73f, 367.5f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(34.86f, 290.07f, 1.16f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER3_PLANET0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer3Planet0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE0 };
				break;
			case 19:
				if (colorIndex == 0) {
					hidingSpot.setPosition(45.62f, 287.06f, 1.16f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(14.38f, 286.76f, 1.16f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(113.27f, 347.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(46.92f, 304.27f, 1.16f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(29.3f, 272.49f, 1.16f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(116.23f, 360.0f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(35.36f, 299.07f, 1.16f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER3_PLANET0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer3Planet0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE0 };
				break;
			case 20:
				if (colorIndex == 0) {
					hidingSpot.setPosition(45.62f, 287.06f, 1.16f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(14.38f, 286.76f, 1.16f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(113.27f, 347.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(46.92f, 304.27f, 1.16f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(29.3f, 272.49f, 1.16f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(116.23f, 360.0f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(35.36f, 299.07f, 1.16f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER3_PLANET0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer3Planet0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE0 };
				break;
			case 21:
				if (colorIndex == 0) {
					hidingSpot.setPosition(75.15f, 85.76f, 1.3f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(53.0f, 83.73f, 1.3f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(134.27f, 171.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(86.94f, 125.44f, 1.3f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(65.71f, 93.48f, 1.3f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(138.73f, 170.0f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(70.23f, 83.88f, 1.3f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER4_TREE0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer4Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE0 };
				break;
			case 22:
				if (colorIndex == 0) {
					hidingSpot.setPosition(70.65f, 87.76f, 1.3f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(53.5f, 93.73f, 1.3f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(129.77f, 161.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(69.44f, 110.44f, 1.3f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(72.71f, 98.48f, 1.3f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(138.73f, 163.0f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(82.23f, 96.88f, 1.3f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER4_TREE0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer4Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE0 };
				break;
			case 23:
				if (colorIndex == 0) {
					hidingSpot.setPosition(72.65f, 100.76f, 1.3f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(62.5f, 107.23f, 1.3f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(127.27f, 163.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(69.44f, 113.44f, 1.3f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(74.21f, 108.48f, 1.3f);
					hidingSpot.rotation = -45;
					hidingSpot.setAnchor(138.73f, 163.0f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(76.23f, 93.38f, 1.3f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER4_TREE0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer4Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_TREE0 };
				break;
			case 24:
				if (colorIndex == 0) {
					hidingSpot.setPosition(330.45f, 19.94f, 1.2f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(322.92f, 38.5f, 1.2f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(318.75f, 36.18f, 1.2f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(339.05f, 37.93f, 1.2f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(341.48f, 23.33f, 1.2f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER4_TREE1;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer4Tree1Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER0_TREE0 };
				break;
			case 25:
				if (colorIndex == 0) {
					hidingSpot.setPosition(316.45f, 30.94f, 1.2f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(329.92f, 40.0f, 1.2f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(320.25f, 49.18f, 1.2f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(350.05f, 56.93f, 1.2f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(332.98f, 32.33f, 1.2f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER4_TREE1;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer4Tree1Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER1_TREE1,
						SnowPlanetItem.SNOWPLANET_LAYER0_TREE0 };
				break;
			case 26:
				if (colorIndex == 0) {
					hidingSpot.setPosition(331.6f, 57.31f, 1.4f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(337.9f, 52.21f, 1.4f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(338.4f, 56.58f, 1.4f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(351.15f, 55.94f, 1.4f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(345.3f, 43.21f, 1.4f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER4_TREE1;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer4Tree1Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER0_TREE0 };
				break;
			case 27:
				if (colorIndex == 0) {
					hidingSpot.setPosition(236.15f, 111.21f, 1.25f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(192.94f, 141.66f, 1.25f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(232.45f, 146.89f, 1.25f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(200.04f, 151.17f, 1.25f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(242.95f, 115.96f, 1.25f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER5_HOUSE0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer5House0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_LOGS0 };
				break;
			case 28:
				if (colorIndex == 0) {
					hidingSpot.setPosition(224.15f, 104.71f, 1.25f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(228.44f, 142.66f, 1.25f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(218.95f, 134.89f, 1.25f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(248.54f, 138.67f, 1.25f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(241.95f, 120.46f, 1.25f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER5_HOUSE0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer5House0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_LOGS0 };
				break;
			case 29:
				if (colorIndex == 0) {
					hidingSpot.setPosition(210.15f, 116.21f, 1.25f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(212.44f, 149.66f, 1.25f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(214.45f, 138.39f, 1.25f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(240.04f, 141.67f, 1.25f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(209.95f, 123.96f, 1.25f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER5_HOUSE0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer5House0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER4_LOGS0 };
				break;
			case 30:
				if (colorIndex == 0) {
					hidingSpot.setPosition(16.51f, 151.44f, 1.15f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(1.31f, 179.18f, 1.15f);
					hidingSpot.rotation = -50;
					hidingSpot.setAnchor(73.77f, 230.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.15f);
					hidingSpot.rotation = -50;
					hidingSpot.setAnchor(98.3f, 252.5f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(15.41f, 186.86f, 1.15f);
					hidingSpot.rotation = -50;
					hidingSpot.setAnchor(103.23f, 275.0f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(23.3f, 123.98f, 1.15f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER5_TREE0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer5Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER3_PLANET0 };
				break;
			case 31:
				if (colorIndex == 0) {
					hidingSpot.setPosition(35.51f, 121.44f, 1.15f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(1.31f, 179.18f, 1.15f);
					hidingSpot.rotation = -50;
					hidingSpot.setAnchor(73.27f, 229.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.15f);
					hidingSpot.rotation = -50;
					hidingSpot.setAnchor(95.3f, 256.0f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(15.41f, 186.86f, 1.15f);
					hidingSpot.rotation = -50;
					hidingSpot.setAnchor(99.73f, 264.5f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(46.8f, 138.48f, 1.15f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER5_TREE0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer5Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER3_PLANET0 };
				break;
			case 32:
				if (colorIndex == 0) {
					hidingSpot.setPosition(35.51f, 124.94f, 1.15f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(1.31f, 179.18f, 1.15f);
					hidingSpot.rotation = -50;
					hidingSpot.setAnchor(90.77f, 259.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.15f);
					hidingSpot.rotation = -50;
					hidingSpot.setAnchor(95.3f, 256.0f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(15.41f, 186.86f, 1.15f);
					hidingSpot.rotation = -50;
					hidingSpot.setAnchor(99.73f, 264.5f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(46.8f, 141.48f, 1.15f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER5_TREE0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer5Tree0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER3_PLANET0 };
				break;
			case 33:
				if (colorIndex == 0) {
					hidingSpot.setPosition(437.65f, 60.71f, 1.25f);
				} else if (colorIndex == 1) {
					// For rotated colours the offsets are not used, because the anchor positive
					// value takes precedence in placeAnimal.
					hidingSpot.setPosition(1.31f, 179.18f, 1.25f);
					hidingSpot.rotation = 40;
					hidingSpot.setAnchor(530.77f, 140.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.25f);
					hidingSpot.rotation = 40;
					hidingSpot.setAnchor(519.8f, 139.5f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(15.41f, 186.86f, 1.25f);
					hidingSpot.rotation = 40;
					hidingSpot.setAnchor(512.23f, 127.5f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(451.95f, 52.46f, 1.25f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER5_TREE1;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer5Tree1Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER1_TREE1 };
				break;
			case 34:
				if (colorIndex == 0) {
					hidingSpot.setPosition(440.15f, 55.21f, 1.25f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(1.31f, 179.18f, 1.25f);
					hidingSpot.rotation = 40;
					hidingSpot.setAnchor(515.77f, 125.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.25f);
					hidingSpot.rotation = 40;
					hidingSpot.setAnchor(511.8f, 140.0f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(15.41f, 186.86f, 1.25f);
					hidingSpot.rotation = 40;
					hidingSpot.setAnchor(510.73f, 136.0f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(448.95f, 62.46f, 1.25f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER5_TREE1;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer5Tree1Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER1_TREE1 };
				break;
			case 35:
				if (colorIndex == 0) {
					hidingSpot.setPosition(440.15f, 55.21f, 1.25f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(1.31f, 179.18f, 1.25f);
					hidingSpot.rotation = 40;
					hidingSpot.setAnchor(510.77f, 133.5f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.25f);
					hidingSpot.rotation = 40;
					hidingSpot.setAnchor(507.8f, 146.0f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(15.41f, 186.86f, 1.25f);
					hidingSpot.rotation = 40;
					hidingSpot.setAnchor(510.73f, 136.0f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(448.95f, 62.46f, 1.25f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER5_TREE1;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer5Tree1Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER1_TREE1 };
				break;
			case 36:
				if (colorIndex == 0) {
					hidingSpot.setPosition(410.65f, 188.71f, 1.25f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(490.77f, 277.0f, 1.25f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(504.77f, 287.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.25f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(499.3f, 285.0f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(423.54f, 213.17f, 1.25f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(413.95f, 194.96f, 1.25f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER6_SNOWMAN0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer6Snowman0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 37:
				if (colorIndex == 0) {
					hidingSpot.setPosition(414.65f, 193.21f, 1.25f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(1.31f, 179.18f, 1.25f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(495.77f, 284.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.25f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(493.8f, 278.5f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(429.54f, 218.17f, 1.25f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(442.45f, 203.46f, 1.25f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER6_SNOWMAN0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer6Snowman0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 38:
				if (colorIndex == 0) {
					hidingSpot.setPosition(427.15f, 194.21f, 1.25f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(1.31f, 179.18f, 1.25f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(495.77f, 281.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.25f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(490.8f, 275.0f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(432.54f, 219.17f, 1.25f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(442.45f, 203.46f, 1.25f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER6_SNOWMAN0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer6Snowman0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 39:
				if (colorIndex == 0) {
					hidingSpot.setPosition(320.84f, 236.71f, 1.6f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(1.31f, 179.18f, 1.6f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(403.77f, 309.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.6f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(403.8f, 302.0f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(346.97f, 258.95f, 1.6f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(330.41f, 242.25f, 1.6f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER7_HOUSE0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer7House0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 40:
				if (colorIndex == 0) {
					hidingSpot.setPosition(326.34f, 238.21f, 1.7f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(1.31f, 179.18f, 1.7f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(397.27f, 304.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.7f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(398.3f, 303.0f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(360.97f, 264.95f, 1.7f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(348.41f, 247.25f, 1.7f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER7_HOUSE0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer7House0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 41:
				if (colorIndex == 0) {
					hidingSpot.setPosition(331.34f, 238.21f, 1.85f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(390.27f, 309.0f, 1.85f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(390.27f, 301.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(11.7f, 164.47f, 1.85f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(393.3f, 304.0f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(364.47f, 266.45f, 1.85f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(348.41f, 247.25f, 1.85f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER7_HOUSE0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer7House0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 42:
				if (colorIndex == 0) {
					// At this index colours 0 and 4 are anchored and rotated as well, unlike the
					// other logs variants.
					hidingSpot.setPosition(340.34f, 240.71f, 1.75f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(388.77f, 193.0f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(1.31f, 179.18f, 1.75f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(384.27f, 203.0f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(324.7f, 162.47f, 1.75f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(361.97f, 263.45f, 1.75f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(374.27f, 206.0f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(352.41f, 248.25f, 1.75f);
					hidingSpot.rotation = 30;
					hidingSpot.setAnchor(385.77f, 197.5f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER4_LOGS0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer4Logs0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_HOUSE0 };
				break;
			case 43:
				if (colorIndex == 0) {
					hidingSpot.setPosition(324.84f, 143.21f, 1.75f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(322.31f, 166.18f, 1.75f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(322.2f, 168.97f, 1.75f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(338.47f, 168.95f, 1.75f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(335.91f, 152.75f, 1.75f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER4_LOGS0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer4Logs0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_HOUSE0 };
				break;
			case 44:
				if (colorIndex == 0) {
					hidingSpot.setPosition(328.84f, 148.21f, 1.75f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(320.31f, 169.68f, 1.75f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(324.2f, 168.97f, 1.75f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(334.97f, 168.95f, 1.75f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(335.91f, 152.75f, 1.75f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER4_LOGS0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer4Logs0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[] { SnowPlanetItem.SNOWPLANET_LAYER5_HOUSE0 };
				break;
			case 45:
				if (colorIndex == 0) {
					hidingSpot.setPosition(149.34f, 262.21f, 1.64f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(159.31f, 286.68f, 1.64f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(151.2f, 281.97f, 1.64f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(166.97f, 283.45f, 1.64f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(160.91f, 268.75f, 1.64f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER8_SNOWLANTERN0;
				hidingSpot.variant = 1;
				hidingSpot.setHidingView(this.layer8Snowlantern0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 46:
				if (colorIndex == 0) {
					hidingSpot.setPosition(142.84f, 264.21f, 1.64f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(153.31f, 289.68f, 1.64f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(145.2f, 286.47f, 1.64f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(157.47f, 286.45f, 1.64f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(157.91f, 269.75f, 1.64f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER8_SNOWLANTERN0;
				hidingSpot.variant = 2;
				hidingSpot.setHidingView(this.layer8Snowlantern0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			case 47:
				if (colorIndex == 0) {
					hidingSpot.setPosition(142.84f, 264.21f, 1.64f);
				} else if (colorIndex == 1) {
					hidingSpot.setPosition(153.31f, 289.68f, 1.64f);
				} else if (colorIndex == 2) {
					hidingSpot.setPosition(145.2f, 286.47f, 1.64f);
				} else if (colorIndex == 3) {
					hidingSpot.setPosition(162.47f, 285.95f, 1.64f);
				} else if (colorIndex == 4) {
					hidingSpot.setPosition(157.91f, 269.75f, 1.64f);
				}
				hidingSpot.hidingItem = SnowPlanetItem.SNOWPLANET_LAYER8_SNOWLANTERN0;
				hidingSpot.variant = 3;
				hidingSpot.setHidingView(this.layer8Snowlantern0Sprite);
				hidingSpot.hideDuration = 20;
				hidingSpot.coveredItems = new SnowPlanetItem[0];
				break;
			default:
				break;
		}
	}

	/**
	 * The compareAndSet lets only the first tap navigate; later taps find the flag already set and
	 * do nothing, even when no parent activity was found.
	 */
	private void openPuzzleMenu() {
		if (this.menuLaunched.compareAndSet(false, true)) {
			ParentActivity parentActivity = this.getParentActivity();
			if (parentActivity != null) {
				parentActivity.showScreen(Screen.PUZZLES_MENU, 0);
			}
		}
	}

	/**
	 * Picks the phase from the number of finished rounds (stage 0 gives phase 1, stage 1 or 2
	 * gives phase 2, and higher gives phase 3), then rehides all five aliens. The placement order
	 * decides which alien draws first from the shuffled sequence and so gets first choice of the
	 * contested items. Touches are enabled 300 ms later.
	 */
	private void updateHidingState() {
		final int stage = this.touchGate.stage;
		int phase;
		if (stage != 0) {
			if (stage >= 1 && stage <= 2) {
				phase = 2;
			} else {
				phase = 3;
			}
		} else {
			phase = 1;
		}
		this.touchGate.phase = phase;
		this.resetHidingSequence(this.touchGate.phase);
		this.placeAnimal(this.animal0);
		this.placeAnimal(this.animal3);
		this.placeAnimal(this.animal4);
		this.placeAnimal(this.animal2);
		this.placeAnimal(this.animal1);
		// Sorting by the depth of each hiding view keeps the touch registration order in line with
		// the drawing order after the aliens are moved.
		this.restoreZOrder(this.animalList);
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (HideSnowPuzzleFragment.this.z() != null) {
					HideSnowPuzzleFragment.this.setAnimalsVisible(true);
				}
			}
		}, 300L);
	}

	/**
	 * Creates the 16 scene sprites from their centres in design units, swaps the board background
	 * for the winter background and stacks the sprites with arrangeLayers. The planet's y is
	 * overwritten in startIntro, which drops it in from above the screen.
	 */
	private void createLayers() {
		this.layer0Tree0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer0_tree0, 734.7f, 240.25f);
		this.layer1Tree0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer1_tree0, 663.0f, 258.85f);
		this.layer1Tree1Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer1_tree1, 978.6f, 309.0f);
		this.layer2Tree0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer2_tree0, 444.0f, 284.4f);
		this.layer2Tree1Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer2_tree1, 1338.6f, 649.55f);
		this.layer2Planet0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer2_planet0, 1359.5f, -ScreenUtils.screenHeight);
		this.layer3Planet0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer3_planet0, 726.95f, 562.4f);
		// Only on wide screens: the planet's width is reset to its scaled bitmap width.
		this.fitSpriteWidth(this.layer3Planet0Sprite, R.drawable.hidenseek_2_layer3_planet0);
		this.layer4Tree0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer4_tree0, 306.0f, 380.4f);
		this.layer4Logs0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer4_logs0, 833.696f, 462.375f);
		this.layer4Tree1Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer4_tree1, 853.55f, 241.2f);
		this.layer5House0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer5_house0, 603.6f, 414.8f);
		this.layer5Tree0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer5_tree0, 232.2f, 527.25f);
		this.layer5Tree1Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer5_tree1, 1071.0f, 351.0f);
		this.layer6Snowman0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer6_snowman0, 1118.25f, 510.75f);
		this.layer7House0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer7_house0, 832.8f, 691.8f);
		this.layer8Snowlantern0Sprite = this.createLayerSprite(R.drawable.hidenseek_2_layer8_snowlantern0, 421.429f, 700.018f);
		ScreenUtils.recycleBackground(this.puzzleLayer);
		ScreenUtils.setBackgroundResource(this.S(), this.puzzleLayer, R.drawable.iphone5_hidenseek_2_background_1);
		this.arrangeLayers();
	}

	/**
	 * Builds the three-frame countdown, centred (gravity 17), with frame order 0, 1, 2, 2 and 27
	 * ticks per frame. It starts invisible; beginCountdown shows and restarts it on every round.
	 */
	private void createCountdownView() {
		this.countdownView = new GameImageViewInterpolated(this.F());
		// The first red countdown frame is used only to size the view; the model's frames are the
		// yellow ones.
		ScreenUtils.setBackgroundSized(this.S(), this.countdownView, R.drawable.animaltown_countdown_red_0);
		final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.countdownView.getLayoutParams();
		layoutParams.gravity = 17;
		this.countdownView.setLayoutParams(layoutParams);
		AnimationModel model = new AnimationModel();
		model.setFrameIds(R.drawable.winteralien_countdown_yellow_2, R.drawable.winteralien_countdown_yellow_1,
				R.drawable.winteralien_countdown_yellow_0);
		model.setFrameOrder(0, 1, 2, 2);
		model.setFrameTicks(27);
		this.countdownView.setModels(model);
		this.countdownView.loadResources();
		this.spriteManager.onEnd(this.countdownView);
		this.countdownView.setAlpha(0.0f);
		this.puzzleLayer.addView(this.countdownView);
		this.countdownView.addListener(new AnimationListener.GameListenerAdapter() {
			@Override
			public void onLayout(final FrameVisitor animatable) {
			}

			@Override
			public void onEvent(final FrameVisitor animatable, final int n,
					final GameImageViewInterpolated.TransformKind transformKind) {
				super.onEvent(animatable, n, transformKind);
				HideSnowPuzzleFragment.this.handler.post(new Runnable() {
					@Override
					public void run() {
						if (HideSnowPuzzleFragment.this.z() != null) {
							HideSnowPuzzleFragment.this.countdownView.setAlpha(0.0f);
							HideSnowPuzzleFragment.this.soundPlayer.play(HideSnowPuzzleFragment.this.F(), R.raw.peekabee_hide);
							HideSnowPuzzleFragment.this.updateHidingState();
							HideSnowPuzzleFragment.this.copyAnimalsToRemaining();
							HideSnowPuzzleFragment.this.helpTimer.reset();
							HideSnowPuzzleFragment.this.helpTimer.start();
						}
					}
				});
			}

			@Override
			public void onDetach(final FrameVisitor animatable) {
			}
		});
	}

	/**
	 * Runs on every success but builds the balloons only the first time; later rounds reuse them.
	 */
	private void createRewardBalloons() {
		if (this.rewardBalloons == null) {
			this.rewardBalloons = new GameImageViewInterpolated[] {
					this.createBalloon(R.drawable.winteralien_alien0_rewardballon2, R.drawable.winteralien_alien0_rewardballon3),
					this.createBalloon(R.drawable.winteralien_alien1_rewardballon2, R.drawable.winteralien_alien1_rewardballon3),
					this.createBalloon(R.drawable.winteralien_alien2_rewardballon2, R.drawable.winteralien_alien2_rewardballon3),
					this.createBalloon(R.drawable.winteralien_alien3_rewardballon2, R.drawable.winteralien_alien3_rewardballon3),
					this.createBalloon(R.drawable.winteralien_alien4_rewardballon2, R.drawable.winteralien_alien4_rewardballon3) };
		}
	}

	/**
	 * Creates alien 2. Its tap goes to touchGate, and the end of its found animation reports it to
	 * onAnimalFound. The other four creators follow the same steps and differ only in where the
	 * view is inserted and in their frame sounds.
	 */
	private void createAnimal2() {
		this.animal2 = AlienView.create(2, this.F());
		this.animal2.updateCounter.set(0);
		this.spriteManager.onEnd(this.animal2);
		this.spriteManager.onEnd(this.animal2.interpolatedView);
		// The full size is recorded before placeAnimal shrinks the layout by a spot's scale;
		// showAnimal and foundAnimal restore this size.
		this.animal2.fullWidth = this.animal2.getLayoutParams().width;
		this.animal2.fullHeight = this.animal2.getLayoutParams().height;
		this.animal2.setAlpha(0.0f);
		// Inserted just below animal0, so createAnimal0 must run first.
		ScreenUtils.addViewBefore(this.animal2, this.animal0, this.puzzleLayer);
		this.animal2.setOnTouchListener(new TapTouchListener() {
			@Override
			public void onTap(final View view, final float n, final float n2) {
				HideSnowPuzzleFragment.this.touchGate.handleClick(HideSnowPuzzleFragment.this.animal2);
			}
		});
		// Registered with false, the flag that setAnimalsVisible later sets to true after hiding.
		this.touchController.addView(this.animal2, false);
		this.animal2.interpolatedView.addListener(new AnimationListener.GameListenerAdapter() {
			@Override
			public void onLayout(final FrameVisitor animatable) {
			}

			@Override
			public void onEvent(final FrameVisitor animatable, final int n,
					final GameImageViewInterpolated.TransformKind transformKind) {
				super.onEvent(animatable, n, transformKind);
				// Only event 1 of kind ANIMATION counts as found. Posting runs onAnimalFound after
				// this callback returns, and only while z() is non-null.
				if (n == 1 && transformKind == GameImageViewInterpolated.TransformKind.ANIMATION) {
					HideSnowPuzzleFragment.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (HideSnowPuzzleFragment.this.z() != null) {
								HideSnowPuzzleFragment.this.onAnimalFound(HideSnowPuzzleFragment.this.animal2);
							}
						}
					});
				}
			}

			@Override
			public void onDetach(final FrameVisitor animatable) {
			}
		});
	}

	/**
	 * The first call builds the confetti centred horizontally just above the top edge, moving at
	 * angle 270. Later calls move it back above the screen and replay it.
	 */
	private void createConfetti() {
		GameImageViewInterpolated confetti = this.confettiView;
		if (confetti == null) {
			this.confettiView = new GameImageViewInterpolated(this.F());
			AnimationModel model = new AnimationModel();
			model.setFrameIds(R.drawable.winteraliens_confetti0_small, R.drawable.winteraliens_confetti1_small);
			ScreenUtils.setBackgroundFitWidth(this.S(), this.confettiView, model.getFrameIds()[0]);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.confettiView.getLayoutParams();
			model.setFrameOrder(0, 1);
			model.setReady(true);
			model.setFrameTicks(10);
			model.setRadiusAndAngle(ScreenUtils.scaleText(8.0f), 270.0);
			this.confettiView.setModels(model);
			this.confettiView.loadResources();
			this.confettiView.setX(ScreenUtils.screenWidth / 2.0f - layoutParams.width / 2.0f);
			this.confettiView.setY(-layoutParams.height);
			this.confettiView.setShouldTranslate(true);
			this.confettiView.setShouldAnimate(true);
			this.confettiView.addListener(new AnimationListener.GameListenerAdapter() {
				@Override
				public void onLayout(final FrameVisitor animatable) {
					AnimationModel currentModel = HideSnowPuzzleFragment.this.confettiView.getCurrentModel();
					// Stop once the confetti has fallen below the screen
					if (currentModel != null && currentModel.isBounce()
							&& HideSnowPuzzleFragment.this.confettiView.getY() > ScreenUtils.screenHeight) {
						// Clearing bounce makes this test false on later layouts, so the stop runs
						// once per fall.
						currentModel.setBounce(false);
						currentModel.setComplete(false);
					}
				}

				@Override
				public void onDetach(final FrameVisitor animatable) {
				}
			});
			this.puzzleLayer.addView(this.confettiView);
			this.spriteManager.onEnd(this.confettiView);
		} else {
			// The reused path reads the existing layout height so the confetti restarts exactly
			// one view height above the screen.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) confetti.getLayoutParams();
			this.confettiView.setY(-layoutParams.height);
			this.confettiView.playCurrentModel();
			this.confettiView.resetAnimations();
		}
	}

	/**
	 * Like createAnimal2, but it also plays a flap sound on frames 0 and 2 of its sprite-1 model.
	 */
	private void createAnimal1() {
		this.animal1 = AlienView.create(1, this.F());
		this.animal1.updateCounter.set(0);
		this.spriteManager.onEnd(this.animal1);
		this.spriteManager.onEnd(this.animal1.interpolatedView);
		this.animal1.fullWidth = this.animal1.getLayoutParams().width;
		this.animal1.fullHeight = this.animal1.getLayoutParams().height;
		this.animal1.setAlpha(0.0f);
		ScreenUtils.addViewBefore(this.animal1, this.animal0, this.puzzleLayer);
		this.animal1.setOnTouchListener(new TapTouchListener() {
			@Override
			public void onTap(final View view, final float n, final float n2) {
				HideSnowPuzzleFragment.this.touchGate.handleClick(HideSnowPuzzleFragment.this.animal1);
			}
		});
		this.touchController.addView(this.animal1, false);
		this.animal1.interpolatedView.addListener(new AnimationListener.GameListenerAdapter() {
			// Remembers the last frame handled so a sound plays once per frame change rather than
			// on every layout pass; onShow clears it so the first frame after showing sounds
			// again.
			int lastFrame = -1;

			@Override
			public void onShow(final FrameVisitor animatable) {
				super.onShow(animatable);
				this.lastFrame = -1;
			}

			@Override
			public void onLayout(final FrameVisitor animatable) {
				final AnimationModel currentModel = ((GameImageViewInterpolated) animatable).getCurrentModel();
				// Sounds apply only while the current model has spriteId 1 and is complete.
				if (currentModel != null && currentModel.spriteId == 1 && currentModel.isComplete()) {
					final int frame = currentModel.getFirstFrame();
					if (frame != this.lastFrame) {
						Log.d("hide snow", "publish: frame " + frame);
						if (frame == 0 || frame == 2) {
							HideSnowPuzzleFragment.this.soundPlayer.play(HideSnowPuzzleFragment.this.F(), R.raw.handsflap);
						}
						this.lastFrame = frame;
					}
				}
			}

			@Override
			public void onEvent(final FrameVisitor animatable, final int n,
					final GameImageViewInterpolated.TransformKind transformKind) {
				super.onEvent(animatable, n, transformKind);
				if (n == 1 && transformKind == GameImageViewInterpolated.TransformKind.ANIMATION) {
					HideSnowPuzzleFragment.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (HideSnowPuzzleFragment.this.z() != null) {
								HideSnowPuzzleFragment.this.onAnimalFound(HideSnowPuzzleFragment.this.animal1);
							}
						}
					});
				}
			}

			@Override
			public void onDetach(final FrameVisitor animatable) {
			}
		});
	}

	/**
	 * x and y are the sprite's centre in design units; the top-left is the scaled centre minus
	 * half the scaled bitmap size. Example: a centre x scaled to 735 with a scaled width of 200
	 * puts the sprite at x 635. The view is returned unattached; arrangeLayers adds it.
	 */
	private CounterView createLayerSprite(final int resId, final float x, final float y) {
		final BitmapFactory.Options decodeBounds = ScreenUtils.decodeBounds(this.S(), resId);
		final float centerX = ScreenUtils.scaleWidthCeil(x);
		final float centerY = ScreenUtils.scaleHeightCeil(y);
		final int scaleHeight = ScreenUtils.scaleHeight(decodeBounds.outHeight);
		final int scaleWidth = ScreenUtils.scaleWidth(decodeBounds.outWidth);
		final CounterView counterView = new CounterView(this.F());
		ScreenUtils.setBackgroundFitHeight(this.S(), counterView, resId);
		counterView.setX(centerX - scaleWidth / 2.0f);
		counterView.setY(centerY - scaleHeight / 2.0f);
		return counterView;
	}

	/**
	 * The first alien is added straight to puzzleLayer, and the other four are inserted before it.
	 * It plays a splat sound on frame 3 of its sprite-1 model.
	 */
	private void createAnimal0() {
		this.animal0 = AlienView.create(0, this.F());
		this.animal0.updateCounter.set(0);
		this.spriteManager.onEnd(this.animal0);
		this.spriteManager.onEnd(this.animal0.interpolatedView);
		this.animal0.fullWidth = this.animal0.getLayoutParams().width;
		this.animal0.fullHeight = this.animal0.getLayoutParams().height;
		this.puzzleLayer.addView(this.animal0);
		this.animal0.setAlpha(0.0f);
		this.animal0.setOnTouchListener(new TapTouchListener() {
			@Override
			public void onTap(final View view, final float n, final float n2) {
				HideSnowPuzzleFragment.this.touchGate.handleClick(HideSnowPuzzleFragment.this.animal0);
			}
		});
		this.touchController.addView(this.animal0, false);
		this.animal0.interpolatedView.addListener(new AnimationListener.GameListenerAdapter() {
			int lastFrame = -1;

			@Override
			public void onShow(final FrameVisitor animatable) {
				super.onShow(animatable);
				this.lastFrame = -1;
			}

			@Override
			public void onLayout(final FrameVisitor animatable) {
				final AnimationModel currentModel = ((GameImageViewInterpolated) animatable).getCurrentModel();
				if (currentModel != null && currentModel.spriteId == 1 && currentModel.isComplete()) {
					final int frame = currentModel.getFirstFrame();
					if (frame != this.lastFrame) {
						Log.d("hide snow", "publish: frame " + frame);
						if (frame == 3) {
							HideSnowPuzzleFragment.this.soundPlayer.play(HideSnowPuzzleFragment.this.F(), R.raw.a006217677_mud_splat_heavy_07);
						}
						this.lastFrame = frame;
					}
				}
			}

			@Override
			public void onEvent(final FrameVisitor animatable, final int n,
					final GameImageViewInterpolated.TransformKind transformKind) {
				super.onEvent(animatable, n, transformKind);
				if (n == 1 && transformKind == GameImageViewInterpolated.TransformKind.ANIMATION) {
					HideSnowPuzzleFragment.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (HideSnowPuzzleFragment.this.z() != null) {
								HideSnowPuzzleFragment.this.onAnimalFound(HideSnowPuzzleFragment.this.animal0);
							}
						}
					});
				}
			}

			@Override
			public void onDetach(final FrameVisitor animatable) {
			}
		});
	}

	/**
	 * Same steps as createAnimal2, with no frame sounds.
	 */
	private void createAnimal4() {
		this.animal4 = AlienView.create(4, this.F());
		this.animal4.updateCounter.set(0);
		this.spriteManager.onEnd(this.animal4);
		this.spriteManager.onEnd(this.animal4.interpolatedView);
		this.animal4.fullWidth = this.animal4.getLayoutParams().width;
		this.animal4.fullHeight = this.animal4.getLayoutParams().height;
		this.animal4.setAlpha(0.0f);
		ScreenUtils.addViewBefore(this.animal4, this.animal0, this.puzzleLayer);
		this.animal4.setOnTouchListener(new TapTouchListener() {
			@Override
			public void onTap(final View view, final float n, final float n2) {
				HideSnowPuzzleFragment.this.touchGate.handleClick(HideSnowPuzzleFragment.this.animal4);
			}
		});
		this.touchController.addView(this.animal4, false);
		this.animal4.interpolatedView.addListener(new AnimationListener.GameListenerAdapter() {
			@Override
			public void onLayout(final FrameVisitor animatable) {
			}

			@Override
			public void onEvent(final FrameVisitor animatable, final int n,
					final GameImageViewInterpolated.TransformKind transformKind) {
				super.onEvent(animatable, n, transformKind);
				if (n == 1 && transformKind == GameImageViewInterpolated.TransformKind.ANIMATION) {
					HideSnowPuzzleFragment.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (HideSnowPuzzleFragment.this.z() != null) {
								HideSnowPuzzleFragment.this.onAnimalFound(HideSnowPuzzleFragment.this.animal4);
							}
						}
					});
				}
			}

			@Override
			public void onDetach(final FrameVisitor animatable) {
			}
		});
	}

	/**
	 * Same as createAnimal1, but the flap sound plays on frames 1 and 3.
	 */
	private void createAnimal3() {
		this.animal3 = AlienView.create(3, this.F());
		this.animal3.updateCounter.set(0);
		this.spriteManager.onEnd(this.animal3);
		this.spriteManager.onEnd(this.animal3.interpolatedView);
		this.animal3.fullWidth = this.animal3.getLayoutParams().width;
		this.animal3.fullHeight = this.animal3.getLayoutParams().height;
		this.animal3.setAlpha(0.0f);
		ScreenUtils.addViewBefore(this.animal3, this.animal0, this.puzzleLayer);
		this.animal3.setOnTouchListener(new TapTouchListener() {
			@Override
			public void onTap(final View view, final float n, final float n2) {
				HideSnowPuzzleFragment.this.touchGate.handleClick(HideSnowPuzzleFragment.this.animal3);
			}
		});
		this.touchController.addView(this.animal3, false);
		this.animal3.interpolatedView.addListener(new AnimationListener.GameListenerAdapter() {
			int lastFrame = -1;

			@Override
			public void onShow(final FrameVisitor animatable) {
				super.onShow(animatable);
				this.lastFrame = -1;
			}

			@Override
			public void onLayout(final FrameVisitor animatable) {
				final AnimationModel currentModel = ((GameImageViewInterpolated) animatable).getCurrentModel();
				if (currentModel != null && currentModel.spriteId == 1 && currentModel.isComplete()) {
					final int frame = currentModel.getFirstFrame();
					if (frame != this.lastFrame) {
						if (frame == 1 || frame == 3) {
							HideSnowPuzzleFragment.this.soundPlayer.play(HideSnowPuzzleFragment.this.F(), R.raw.handsflap);
						}
						this.lastFrame = frame;
					}
				}
			}

			@Override
			public void onEvent(final FrameVisitor animatable, final int n,
					final GameImageViewInterpolated.TransformKind transformKind) {
				super.onEvent(animatable, n, transformKind);
				if (n == 1 && transformKind == GameImageViewInterpolated.TransformKind.ANIMATION) {
					HideSnowPuzzleFragment.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (HideSnowPuzzleFragment.this.z() != null) {
								HideSnowPuzzleFragment.this.onAnimalFound(HideSnowPuzzleFragment.this.animal3);
							}
						}
					});
				}
			}

			@Override
			public void onDetach(final FrameVisitor animatable) {
			}
		});
	}

	/**
	 * The shade is created once as a full-screen view with gravity TOP|START (8388659), and its
	 * taps go through touchGate. Each call fades it in over 1000 ms after a 500 ms delay.
	 */
	private void showShade() {
		if (this.shadeView == null) {
			this.shadeView = new ImageView(this.F());
			this.shadeView.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.screenWidth, ScreenUtils.screenHeight, 8388659));
			this.shadeView.setBackgroundColor(1712394513);
			this.puzzleLayer.addView(this.shadeView);
			this.shadeView.setOnTouchListener(new TapTouchListener() {
				@Override
				public void onTap(final View view, final float n, final float n2) {
					if (HideSnowPuzzleFragment.this.z() != null) {
						HideSnowPuzzleFragment.this.touchGate.handleClick(HideSnowPuzzleFragment.this.shadeView);
					}
				}
			});
		}
		this.shadeView.setAlpha(0.0f);
		this.shadeView.animate().alpha(1.0f).setDuration(1000L).setStartDelay(500L).start();
	}

	/**
	 * Collects the sample ids in a set, so a duplicate id would be loaded once, then loads each
	 * into a new pool created with the value 6 and records the sample id returned for each
	 * resource.
	 */
	private void loadSounds() {
		int[] initialSet = { R.raw.buttonclick, R.raw.pickup_1 };
		final Set<Integer> soundIds = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			soundIds.add(initialSet[i]);
		}
		this.soundIdMap = new SparseIntArray();
		this.soundPool = ScreenUtils.createSoundPool(6);
		for (Integer soundId : soundIds) {
			int id = soundId;
			this.soundIdMap.put(id, this.soundPool.load(this.F(), id, 1));
		}
	}

	/**
	 * Switches the screen from the puzzle to the scene. The undelayed post enables taps and the
	 * menu button; at 50 ms the placed pieces go invisible, and at 200 ms the outlines, placed
	 * pieces and drag views are removed. Meanwhile the planet drops in with a bounce.
	 */
	private void startIntro() {
		this.createLayers();
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (HideSnowPuzzleFragment.this.z() != null) {
					HideSnowPuzzleFragment.this.hidePlacedPieces();
				}
			}
		}, 50L);
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (HideSnowPuzzleFragment.this.z() != null) {
					HideSnowPuzzleFragment.this.removeThumbnails();
					HideSnowPuzzleFragment.this.removePlacedPieces();
					HideSnowPuzzleFragment.this.removePieceViews();
					HideSnowPuzzleFragment.this.setHintVisible(true);
				}
			}
		}, 200L);
		// This post has no delay, so taps are enabled before either delayed step runs.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				if (HideSnowPuzzleFragment.this.z() != null) {
					HideSnowPuzzleFragment.this.touchGate.setClickEnabled(true);
					HideSnowPuzzleFragment.this.setHintVisible(true);
					HideSnowPuzzleFragment.this.menuButton.bringToFront();
					HideSnowPuzzleFragment.this.puzzleLayer.invalidate();
				}
			}
		});
		final View planet = this.layer2Planet0Sprite;
		// The planet starts one view height above the top. It then falls 0.46 screen heights in
		// 700 ms, rises 5% and settles 5% back down; with screenHeight 1080 that is 496.8 px and
		// two 54 px moves.
		planet.setY(-planet.getLayoutParams().height);
		final float bounce = ScreenUtils.screenHeight * 0.05f;
		this.layer2Planet0Sprite.animate().yBy(ScreenUtils.screenHeight * 0.46f).setDuration(700L)
				.setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(final Animator animator) {
				super.onAnimationEnd(animator);
				HideSnowPuzzleFragment.this.layer2Planet0Sprite.animate().yBy(-bounce).setInterpolator(new DecelerateInterpolator())
						.setDuration(500L).setStartDelay(30L).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animator animator1) {
						super.onAnimationEnd(animator1);
						HideSnowPuzzleFragment.this.layer2Planet0Sprite.animate().yBy(bounce).setInterpolator(new AccelerateInterpolator())
								.setDuration(500L).setStartDelay(30L).setListener(null).start();
					}

					@Override
					public void onAnimationStart(final Animator animator1) {
						super.onAnimationStart(animator1);
					}
				}).start();
			}

			@Override
			public void onAnimationStart(final Animator animator) {
				super.onAnimationStart(animator);
				// The bounce sound is scheduled 500 ms after the drop starts.
				HideSnowPuzzleFragment.this.soundPlayer.playDelayedWithVolume(HideSnowPuzzleFragment.this.F(), R.raw.rooster_bounce, 500, null, 0.7f);
			}
		}).start();
	}

	/**
	 * Each colour has its own voice clip, played 100 ms after the call; an index outside 0 to 4
	 * plays nothing.
	 */
	private void playAnimalSound(final AlienView alienView) {
		int colorIndex = alienView.colorIndex;

		if (colorIndex == 0) {
			soundPlayer.playDelayed(this.F(), R.raw.puzzle3_yahi, 100, null);
			return;
		}
		if (colorIndex == 1) {
			soundPlayer.playDelayed(this.F(), R.raw.puzzle9_juppi, 100, null);
			return;
		}
		if (colorIndex == 2) {
			soundPlayer.playDelayed(this.F(), R.raw.a062612742_cartoon_voice_03_short, 100, null);
			return;
		}
		if (colorIndex == 3) {
			soundPlayer.playDelayed(this.F(), R.raw.puzzle13_jihaa, 100, null);
			return;
		}
		if (colorIndex == 4) {
			soundPlayer.playDelayed(this.F(), R.raw.monster_laughter, 100, null);
		}
	}

	/**
	 * Only on wide screens: the width set by setBackgroundFitHeight is replaced with the scaled
	 * bitmap width, so the sprite is no longer proportioned by height.
	 */
	private void fitSpriteWidth(final CounterView counterView, final int resId) {
		if (ScreenUtils.wideScreen) {
			final int scaleWidth = ScreenUtils.scaleWidth(ScreenUtils.decodeBounds(this.S(), resId).outWidth);
			final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) counterView.getLayoutParams();
			layoutParams.width = scaleWidth;
			counterView.setLayoutParams(layoutParams);
		}
	}

	// Shows magic stars over five placed pieces, each revealing one alien
	private void createMagicStars() {
		// The indices are positions in drop order, not target indices. Reveal i happens at 500 +
		// 300 × i ms, so the five run at 500, 800, 1100, 1400 and 1700 ms; the last one, through
		// showAnimal, starts the round.
		int[] pieceIndices = { 0, 3, 13, 8, 7 };
		int delay = 500;
		int animalIndex = 0;
		for (int i = 0; i < 5; i++) {
			final GameImageViewInterpolated piece = this.placedPieces.get(pieceIndices[i]);
			final GameImageViewInterpolated stars = new GameImageViewInterpolated(this.F());
			ScreenUtils.setBackgroundFitWidth(this.S(), stars, R.drawable.magicstars_1);
			final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) stars.getLayoutParams();
			layoutParams.gravity = 17;
			stars.setLayoutParams(layoutParams);
			AnimationModel model = new AnimationModel(0, true);
			model.setFrameIds(R.drawable.magicstars_1, R.drawable.magicstars_2, R.drawable.magicstars_3,
					R.drawable.magicstars_4, R.drawable.magicstars_4);
			model.setComplete(true);
			model.setReady(true);
			// Identity order over five ids whose last two are the same image, so the final frame
			// lasts two slots at 9 ticks each.
			model.setFrameOrder(AnimationModel.buildIdentityOrder(model.getFrameIds()));
			model.setFrameTicks(9);
			final int index = animalIndex;
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (HideSnowPuzzleFragment.this.z() != null) {
						stars.setAlpha(0.0f);
						HideSnowPuzzleFragment.this.spriteManager.onBegin(stars);
						piece.setAlpha(0.0f);
						HideSnowPuzzleFragment.this.showAnimal(HideSnowPuzzleFragment.this.animalList.get(index), index);
					}
				}
			}, delay);
			delay += 300;
			stars.setModels(model);
			stars.loadResourcesFrom(this.F());
			this.spriteManager.onEnd(stars);
			// Turning off clipping lets the stars draw beyond the piece's bounds.
			piece.setClipChildren(false);
			piece.addView(stars);
			animalIndex++;
		}
	}

	/**
	 * Removes the view, shifts it and inserts it just before view2 in the target group.
	 * placeAnimal passes the same group with zero shifts, only to reorder an alien directly
	 * beneath its hiding sprite.
	 */
	private void moveViewBetweenLayers(final ViewGroup viewGroup, final ViewGroup viewGroup2, final View view, final View view2, final float n, final float n2) {
		viewGroup.removeView(view);
		view.setX(view.getX() + n);
		view.setY(view.getY() + n2);
		ScreenUtils.addViewBefore(view, view2, viewGroup2);
	}

	/**
	 * Frees the background of every scene sprite; onDestroyView calls it after the sprites may
	 * have been removed from the layer.
	 */
	private void releaseLayers() {
		ScreenUtils.recycleBackground(this.layer0Tree0Sprite);
		ScreenUtils.recycleBackground(this.layer1Tree0Sprite);
		ScreenUtils.recycleBackground(this.layer1Tree1Sprite);
		ScreenUtils.recycleBackground(this.layer2Tree0Sprite);
		ScreenUtils.recycleBackground(this.layer2Tree1Sprite);
		ScreenUtils.recycleBackground(this.layer2Planet0Sprite);
		ScreenUtils.recycleBackground(this.layer3Planet0Sprite);
		ScreenUtils.recycleBackground(this.layer4Tree0Sprite);
		ScreenUtils.recycleBackground(this.layer4Logs0Sprite);
		ScreenUtils.recycleBackground(this.layer4Tree1Sprite);
		ScreenUtils.recycleBackground(this.layer5House0Sprite);
		ScreenUtils.recycleBackground(this.layer5Tree0Sprite);
		ScreenUtils.recycleBackground(this.layer5Tree1Sprite);
		ScreenUtils.recycleBackground(this.layer6Snowman0Sprite);
		ScreenUtils.recycleBackground(this.layer7House0Sprite);
		ScreenUtils.recycleBackground(this.layer8Snowlantern0Sprite);
	}

	/**
	 * Removes and recycles every outline but keeps the list, so onDestroyView calls it again on
	 * the same views.
	 */
	private synchronized void removeThumbnails() {
		for (final View view : this.hidingViews) {
			this.puzzleLayer.removeView(view);
			ScreenUtils.recycleBackground(view);
		}
	}

	private void hidePlacedPieces() {
		for (int size = this.placedPieces.size(), i = 0; i < size; ++i) {
			this.placedPieces.get(i).setAlpha(0.0f);
		}
	}

	/**
	 * Called from startMagicPhase after the aliens appear, so the dark board no longer shows once
	 * the puzzle is solved.
	 */
	private void removeBoardBackground() {
		this.puzzleLayer.removeView(this.boardBackground);
		ScreenUtils.recycleBackground(this.boardBackground);
	}

	/**
	 * Pieces are held weakly, so only views still alive are recycled; views are not removed from
	 * the layer here, and the list is emptied.
	 */
	private synchronized void removePieceViews() {
		if (this.pieceViews != null) {
			for (final DragItem source : this.pieceViews) {
				final View layerView = (View) source.getViewReference().get();
				if (layerView != null) {
					ScreenUtils.recycleBackground(layerView);
				}
			}
			this.pieceViews.clear();
		}
	}

	/**
	 * Removes each placed piece from the layer and from touch dispatch; the list itself is kept
	 * for onDestroyView.
	 */
	private void removePlacedPieces() {
		for (int size = this.placedPieces.size(), i = 0; i < size; ++i) {
			final GameImageViewInterpolated gameImageViewInterpolated = this.placedPieces.get(i);
			this.puzzleLayer.removeView(gameImageViewInterpolated);
			ScreenUtils.recycleBackground(gameImageViewInterpolated);
			this.touchController.removeView(gameImageViewInterpolated);
		}
	}

	/**
	 * Shows the level's own background while the puzzle is played; createLayers later replaces it
	 * with the winter scene.
	 */
	private void setBoardBackground() {
		ScreenUtils.setBackgroundResource(this.S(), this.puzzleLayer, this.puzzleLevel.getBackgroundRes());
	}

	/**
	 * rewardBalloons is indexed by colorIndex, so its order must be alien 0 to 4 and
	 * createRewardBalloons must run first. The listener is added only on the first call per balloon.
	 */
	final GameImageViewInterpolated getRewardBalloon(final AlienView alienView) {
		// A colorIndex outside 0 to 4, or a call before createRewardBalloons, has no balloon at
		// this index.
		final GameImageViewInterpolated balloon = this.rewardBalloons[alienView.colorIndex];
		balloon.resetAnimations();
		balloon.playCurrentModel();
		// Starts the balloon at the alien's position, above all other views, fully opaque.
		balloon.setX(alienView.getX());
		balloon.setY(alienView.getY());
		balloon.bringToFront();
		balloon.setAlpha(1.0f);
		this.puzzleLayer.invalidate();
		if (this.balloonsWithListener.add(balloon))
		balloon.addListener(new AnimationListener.GameListenerAdapter() {
			@Override
			public void onLayout(final FrameVisitor animatable) {
				final AnimationModel currentModel = balloon.getCurrentModel();
				// Stop once the balloon has flown above the screen
				if (currentModel != null && currentModel.isBounce()
						&& balloon.getY() + balloon.getLayoutParams().height < 0.0f) {
					balloon.setShouldTranslate(false);
					balloon.setShouldAnimate(false);
				}
			}

			@Override
			public void onDetach(final FrameVisitor animatable) {
			}
		});
		return balloon;
	}

	/**
	 * Sorts the list by the depth of each alien's hiding view, then removes and re-adds each alien
	 * to touchController in that order, so touch registration follows drawing depth.
	 */
	private void restoreZOrder(final ArrayList<AlienView> list) {
		Collections.sort(list, this.zOrderComparator);
		int size = list.size();
		for (int i = 0; i < size; i++) {
			final AlienView alienView = list.get(i);
			Log.d("hide snow", "setCorrectZOrderAfterHiding: animal " + alienView);
			this.touchController.removeView(alienView);
			this.touchController.addView(alienView, false);
		}
	}

	/**
	 * Ends a round's celebration: fades the shade out, clears the found list and drops
	 * FOUND_ALL_BEES. With GAME_STATE_RUNNING already removed, only NONE remains active, so a
	 * shade tap is accepted.
	 */
	final void onAllAnimalsFound() {
		this.shadeView.animate().alpha(0.0f).setDuration(1000L).setStartDelay(500L).start();
		this.foundAnimals.clear();
		this.touchGate.removeState(PuzzleState.FOUND_ALL_BEES);
		// Puts the shade back into touch dispatch just below the menu button, so the menu button
		// still receives its taps.
		this.touchController.addViewBefore(this.shadeView, this.menuButton, true);
		// Starts the next round automatically after 5000 ms. If the child already tapped the
		// shade, GAME_STATE_RUNNING is active again and the gate ignores this click.
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (HideSnowPuzzleFragment.this.z() != null) {
					HideSnowPuzzleFragment.this.touchGate.handleClick(HideSnowPuzzleFragment.this.shadeView);
				}
			}
		}, 5000L);
	}

	private void placeAnimal(final AlienView alienView) {
		final HidingSpot hidingSpot = alienView.modelState;
		int hidingIndex;
		boolean free;
		// Draw hiding spots until one is found that covers no already used item
		do {
			// Example: in phase 1, if an earlier alien took index 24 (LAYER4_TREE1), a draw of
			// index 0 is refused because that spot covers LAYER4_TREE1, and the loop draws again.
			hidingIndex = this.hidingIndexSequence.next().intValue();
			this.assignHidingSpot(hidingIndex, alienView, hidingSpot);
			Log.d("hide snow", "setHidingPlace: doing it  , hidingindex " + hidingIndex + ", hidingid " + hidingSpot.hidingItem);
			free = true;
			for (SnowPlanetItem item : hidingSpot.coveredItems) {
				if (this.usedHidingItems.contains(item)) {
					free = false;
					break;
				}
			}
			if (free) {
				// Only the accepted spot's own item is recorded, so later spots that cover it are
				// refused.
				this.usedHidingItems.add(hidingSpot.hidingItem);
			}
		} while (!free);
		final float fullHeight = alienView.fullHeight;
		final float scale = hidingSpot.scale;
		// Dividing by the spot scale shrinks the alien; for example, a full width of 170 with
		// scale 1.7 gives 100 px.
		final int width = (int) (alienView.fullWidth / scale);
		alienView.setRotation(hidingSpot.rotation);
		alienView.interpolatedView.getCurrentModel().setComplete(false);
		alienView.getLayoutParams().height = (int) (fullHeight / scale);
		alienView.getLayoutParams().width = width;
		alienView.setLayoutParams(alienView.getLayoutParams());
		final CounterView viewToHideBehind = hidingSpot.getViewToHideBehind();
		if (viewToHideBehind != null) {
			final float anchorX = hidingSpot.anchorX;
			float y;
			// A positive anchor means setAnchor was used: the alien is centred on the anchor.
			// Otherwise its top-left goes at the offsets.
			if (anchorX > 0.0f) {
				alienView.setX(anchorX - alienView.getLayoutParams().width / 2.0f);
				y = hidingSpot.anchorY + 0.0f - alienView.getLayoutParams().height / 2.0f;
			} else {
				alienView.setX(hidingSpot.xOffset);
				y = hidingSpot.yOffset + 0.0f;
			}
			// The hiding sprite's count field is added to y as well.
			alienView.setY(y + viewToHideBehind.count);
			Log.d("hide snow", "setHidingPlace: " + alienView.colorName + "behindview " + alienView.modelState.hidingItem + ", id "
					+ alienView.colorIndex + ", hidingindex " + hidingIndex);
			// Reinserting the alien just before its hiding sprite draws it directly beneath that
			// sprite, so only the uncovered part shows.
			this.moveViewBetweenLayers(this.puzzleLayer, this.puzzleLayer, alienView, viewToHideBehind, 0.0f, 0.0f);
		}
		alienView.interpolatedView.setShouldAnimate(false);
		alienView.interpolatedView.resetAnimations();
		// The animation is stopped and rewound so the alien stays still until a hint or a tap
		// starts it.
		alienView.updateCounter.set(3);
	}

	/**
	 * Clears the used-item set (creating it on the first call) and keeps the existing index
	 * sequence, merely reset, when it already serves this phase; otherwise it builds a new one
	 * with forRound.
	 */
	private void resetHidingSequence(final int round) {
		Set<SnowPlanetItem> usedHidingItems = this.usedHidingItems;
		if (usedHidingItems == null) {
			this.usedHidingItems = new HashSet<>();
		} else {
			usedHidingItems.clear();
		}
		HidingIndexSequence<Integer> hidingIndexSequence = this.hidingIndexSequence;
		if (hidingIndexSequence != null && hidingIndexSequence.round == round) {
			hidingIndexSequence.reset();
		} else {
			this.hidingIndexSequence = HidingIndexSequence.forRound(round);
		}
	}

	/**
	 * Refills the pool of aliens still to find with all five, reusing one list across rounds.
	 */
	private void copyAnimalsToRemaining() {
		if (this.remainingAnimals == null) {
			this.remainingAnimals = new ArrayList<>();
		}
		this.remainingAnimals.clear();
		this.remainingAnimals.addAll(this.animalList);
	}

	/**
	 * Changes only whether the menu button takes touches; startIntro enables it twice, once
	 * immediately and once at 200 ms.
	 */
	private void setHintVisible(boolean visible) {
		this.touchController.setViewTouchable(this.menuButton, visible);
	}

	/**
	 * layer0 goes to index 0 and each later sprite goes right after the previous one, so the 16
	 * sprites form one block beneath every view already in puzzleLayer, from layer0 at the back to
	 * layer8 at the front.
	 */
	private void arrangeLayers() {
		this.puzzleLayer.addView(this.layer0Tree0Sprite, 0);
		ScreenUtils.addViewAfter(this.layer1Tree0Sprite, this.layer0Tree0Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer1Tree1Sprite, this.layer1Tree0Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer2Tree0Sprite, this.layer1Tree1Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer2Tree1Sprite, this.layer2Tree0Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer2Planet0Sprite, this.layer2Tree1Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer3Planet0Sprite, this.layer2Planet0Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer4Tree0Sprite, this.layer3Planet0Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer4Tree1Sprite, this.layer4Tree0Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer4Logs0Sprite, this.layer4Tree1Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer5House0Sprite, this.layer4Logs0Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer5Tree0Sprite, this.layer5House0Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer5Tree1Sprite, this.layer5Tree0Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer6Snowman0Sprite, this.layer5Tree1Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer7House0Sprite, this.layer6Snowman0Sprite, this.puzzleLayer);
		ScreenUtils.addViewAfter(this.layer8Snowlantern0Sprite, this.layer7House0Sprite, this.puzzleLayer);
	}

	/**
	 * Shows the outlines grouped with the next piece just below the menu button, then makes that
	 * piece visible, frontmost and draggable. nextPieceIndex must be below both array sizes, and
	 * onDrop stops calling this after the last drop.
	 */
	private void placeNextPiece() {
		for (int index : this.groupedPieceIndices[this.nextPieceIndex]) {
			ScreenUtils.addViewBefore(this.hidingViews.get(index), this.menuButton, this.puzzleLayer);
			this.hidingViews.get(index).setAlpha(1.0f);
		}
		final DragItem source = this.pieceViews.get(this.nextPieceIndex);
		// The piece is held weakly; if the view is gone, it stays hidden and undraggable but the
		// index still advances.
		final View view = (View) source.getViewReference().get();
		if (view != null) {
			view.setAlpha(1.0f);
			view.bringToFront();
			this.puzzleLayer.invalidate();
			source.setDraggable(true);
		}
		++this.nextPieceIndex;
	}

	/**
	 * Restores an alien to full size and places it: colours 1, 4 and 0 across the top quarter
	 * (left, centre, right) and colours 3 and 2 at 0.7 of the height (one third and two thirds
	 * across). The saved origin records this spot. When idx is the last list index, the round
	 * starts on the next loop pass.
	 */
	private void showAnimal(AlienView animal, int idx) {
		this.soundPlayer.playDelayedWithVolume(this.F(), R.raw.buttonclick, 100, null, 0.5f);
		final float f = ScreenUtils.scaleWidthCeil(70.0f);
		final float f2 = ScreenUtils.scaleHeightCeil(15.0f);
		final int scaleWidth = animal.fullWidth;
		final int scaleHeight = animal.fullHeight;
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) animal.getLayoutParams();
		layoutParams.width = scaleWidth;
		layoutParams.height = scaleHeight;
		animal.setLayoutParams(layoutParams);
		animal.interpolatedView.getCurrentModel().setComplete(true);
		final int a = animal.colorIndex;
		if (a == 0) {
			animal.setX(ScreenUtils.screenWidth / 4.0f * 3.0f + f - layoutParams.width / 2.0f);
			animal.setY(ScreenUtils.screenHeight / 4.0f + f2 - layoutParams.height / 2.0f);
		} else if (a == 1) {
			animal.setX(ScreenUtils.screenWidth / 4.0f - f - layoutParams.width / 2.0f);
			animal.setY(ScreenUtils.screenHeight / 4.0f + f2 - layoutParams.height / 2.0f);
		} else if (a == 2) {
			animal.setX(ScreenUtils.screenWidth / 3.0f * 2.0f + f - layoutParams.width / 2.0f);
			animal.setY(ScreenUtils.screenHeight / 4.0f * 2.8f - f2 - layoutParams.height / 2.0f);
		} else if (a == 3) {
			animal.setX(ScreenUtils.screenWidth / 3.0f - f - layoutParams.width / 2.0f);
			animal.setY(ScreenUtils.screenHeight / 4.0f * 2.8f + f2 - layoutParams.height / 2.0f);
		} else if (a == 4) {
			animal.setX(ScreenUtils.screenWidth / 2.0f - layoutParams.width / 2.0f);
			animal.setY(ScreenUtils.screenHeight / 4.0f + f2 - layoutParams.height / 2.0f);
		}
		animal.originalViewLeft = animal.getX();
		animal.originalViewTop = animal.getY();
		animal.setAlpha(1.0f);
		if (idx == this.animalList.size() - 1) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					if (HideSnowPuzzleFragment.this.z() != null) {
						HideSnowPuzzleFragment.this.startRound();
					}
				}
			});
		}
	}

	/**
	 * Runs when an alien's found animation ends: hides it, records it and lights its scoreboard
	 * icon. On the fifth find it stops the hint timer and, one second later, leaves the running
	 * state and celebrates.
	 */
	private synchronized void onAnimalFound(final AlienView item) {
		item.setAlpha(0.0f);
		this.foundAnimals.add(item);
		this.scoreBoard.lightAlien(item.colorIndex);
		if (this.foundAnimals.size() == 5) {
			this.helpTimer.stop2();
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (HideSnowPuzzleFragment.this.z() != null) {
						HideSnowPuzzleFragment.this.touchGate.removeState(PuzzleState.GAME_STATE_RUNNING);
						HideSnowPuzzleFragment.this.playSuccessAnimation();
					}
				}
			}, 1000L);
		}
	}

	/**
	 * Used when ScreenUtils.wideScreen is false. Each outline is sized from its scaled anchor
	 * height, with a width from scaleRatioCeil, and centred on the doubled centre. Example: a
	 * scaled centre x of 500, a scaleWidth of 120 and a ratio width of 100 give left 500 + 10 − 50
	 * = 460.
	 */
	private void layoutPiecesTablet() {
		this.hidingViews = new ArrayList<>();
		new BitmapFactory.Options().inJustDecodeBounds = true;
		// Drop radius is 18% of the screen height; for example, about 194 px on a 1080 px screen.
		final int dropRadius = (int) (ScreenUtils.screenHeight * 0.18f);
		final Resources s = this.S();
		for (int length = this.pieceResIds.length, i = 0; i < length; ++i) {
			final ImageView imageView = new ImageView(this.F());
			ScreenUtils.setViewBackground(imageView, ScreenUtils.loadCachedDrawable(s, this.thumbnailResIds[i]));
			final Point point = this.spriteAnchors[i];
			final PointF pointF = this.pieceCenters[i];
			// Doubling in place mutates the level's array, so a second pass would double the
			// values again.
			pointF.x *= 2.0f;
			pointF.y *= 2.0f;
			final int scaleHeight = ScreenUtils.scaleHeight(point.y);
			final float f = scaleHeight;
			final int scaleRatioCeil = ScreenUtils.scaleRatioCeil(f, point.y, point.x);
			final int top = (int) (ScreenUtils.scaleHeightCeil(pointF.y) - f / 2.0f);
			final int scaleWidth = ScreenUtils.scaleWidth(point.x);
			final int left = (int) (ScreenUtils.scaleWidthCeil(pointF.x) + (scaleWidth - scaleRatioCeil) / 2 - scaleRatioCeil / 2.0f);
			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaleRatioCeil, scaleHeight, 8388659);
			layoutParams.setMargins(left, top, 0, 0);
			imageView.setLayoutParams(layoutParams);
			this.hidingViews.add(imageView);
			imageView.setAlpha(0.0f);
			final Rect rect = new Rect(left, top, scaleRatioCeil + left, scaleHeight + top);
			final DropTarget target = new DropTarget(this, i, rect, dropRadius);
			this.dragController.addDropTarget(target);
		}
		if (this.autoDropEnabled) {
			this.scheduleAutoDrop();
		}
	}

	/**
	 * Used when ScreenUtils.wideScreen is true. Positions come from the first outline's scale
	 * ratio, and each positive left is stretched by that ratio and then shifted back. Example:
	 * board width 110 and scaled width 100 give ratio 1.1; with first left 200 the shift is 20, so
	 * a left of 300 stays 300 and the first left becomes 190.
	 */
	private void layoutPiecesPhone() {
		this.hidingViews = new ArrayList<>();
		final int dropRadius = (int) (ScreenUtils.screenHeight * 0.18f);
		final Resources s = this.S();
		final int length = this.pieceResIds.length;
		final BitmapFactory.Options options = ScreenUtils.decodeBounds(s, this.thumbnailResIds[0]);
		final int boardWidth = ScreenUtils.scaleRatioCeil(ScreenUtils.scaleHeight(options.outHeight), options.outHeight, options.outWidth);
		final int scaledWidth = ScreenUtils.scaleWidth(options.outWidth);
		final int firstLeft = ScreenUtils.scaleWidthCeil(this.pieceCenters[0].x * 2.0f - this.spriteAnchors[0].x / 2.0f);
		final float ratio = (float) boardWidth / scaledWidth;
		final int widthDifference = boardWidth - scaledWidth;
		final float firstLeftF = firstLeft;
		final int shift = (int) (firstLeftF * ratio - firstLeftF + 0.5f);
		for (int i = 0; i < length; ++i) {
			final ImageView imageView = new ImageView(this.F());
			ScreenUtils.setBackgroundFitHeight(s, imageView, this.thumbnailResIds[i]);
			final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
			final int height = layoutParams.height;
			final int width = layoutParams.width;
			final Point point = this.spriteAnchors[i];
			final PointF pointF = this.pieceCenters[i];
			final float centerX = pointF.x *= 2.0f;
			final float centerY = pointF.y *= 2.0f;
			// After this the centre array holds top-left corners in design units, half the anchor
			// size up and left of the doubled centre.
			pointF.x = centerX - (int) (point.x / 2.0f);
			final float top = ScreenUtils.scaleHeightCeil(pointF.y = centerY - (int) (point.y / 2.0f));
			int left = ScreenUtils.scaleWidthCeil(pointF.x);
			// A left of zero or less is left as is, since the stretch is applied only to positive
			// values.
			if (left > 0) {
				left = (int) (left * ratio - widthDifference - shift + 0.5f);
			}
			imageView.setX(left);
			imageView.setY(top);
			this.hidingViews.add(imageView);
			imageView.setAlpha(0.0f);
			final int topInt = (int) top;
			final Rect rect = new Rect(left, topInt, width + left, height + topInt);
			final DropTarget target = new DropTarget(this, i, rect, dropRadius);
			this.dragController.addDropTarget(target);
		}
		if (this.autoDropEnabled) {
			this.scheduleAutoDrop();
		}
	}

	// Drops the first pieces automatically onto their targets
	private void scheduleAutoDrop() {
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final List targets = HideSnowPuzzleFragment.this.dragController.getDropTargets();
				// With maxVisiblePieces 13, pieces 0 to 12 are dropped onto targets 0 to 12 at
				// 500, 570 and so on up to 1340 ms after this step runs; the last piece is left to
				// the player.
				int count = HideSnowPuzzleFragment.this.maxVisiblePieces == -1
						? HideSnowPuzzleFragment.this.pieceViews.size() : HideSnowPuzzleFragment.this.maxVisiblePieces;
				int delay = 500;
				for (int i = 0; i < count; ++i) {
					final DragItem source = HideSnowPuzzleFragment.this.pieceViews.get(i);
					final int index = i;
					HideSnowPuzzleFragment.this.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							HideSnowPuzzleFragment.this.onDrop(source, (DropTarget) targets.get(index));
						}
					}, delay);
					delay += 70;
				}
			}
		}, 500L);
	}

	/**
	 * The board is 287 design units tall, with its width from scaleRatioCeil over 287 by 272, and
	 * sits flush with the right edge. Example: a width of 300 against scaleWidth(287) of 280 gives
	 * boardOffset 10.
	 */
	private void createBoardBackground() {
		this.boardBackground = new ImageView(this.F());
		ScreenUtils.setBackgroundResource(this.S(), this.boardBackground, R.drawable.button_background_dark);
		final int scaleHeight = ScreenUtils.scaleHeight(287);
		final int scaleRatioCeil = ScreenUtils.scaleRatioCeil(scaleHeight, 287.0f, 272.0f);
		this.boardOffset = (scaleRatioCeil - ScreenUtils.scaleWidth(287)) / 2;
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaleRatioCeil, scaleHeight, 8388659);
		layoutParams.setMargins(ScreenUtils.screenWidth - scaleRatioCeil, 0, 0, 0);
		this.boardBackground.setLayoutParams(layoutParams);
		this.puzzleLayer.addView(this.boardBackground);
	}

	/**
	 * Creates one draggable view per board slot, invisible and not yet draggable, then reveals the
	 * first piece. The drag scale is the scaled bitmap size over the slot size, each at least 1.
	 * Example: a 150 by 120 bitmap over a 100 by 100 slot gives 1.2 on wide screens (minimum) and
	 * 1.5 otherwise (maximum).
	 */
	private void createPieceViews() {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		this.pieceViews = new ArrayList<>();
		this.puzzleLayer.setDragController(this.dragController);
		final Resources s = this.S();
		final PointF[] slotPositions = this.puzzleLevel.getSmallPositions();
		final int[] puzzleSlotIds = this.puzzleSlotIds;
		int index = 0;
		for (int resId : puzzleSlotIds) {
			final FrameLayout view = new GameImageViewInterpolated(this.F());
			ScreenUtils.setViewBackground(view, ScreenUtils.loadCachedDrawable(s, resId));
			// Decoding only bounds (inJustDecodeBounds) fills outWidth and outHeight without
			// keeping the bitmap.
			BitmapFactory.decodeResource(this.S(), resId, options);
			final int scaleHeight = ScreenUtils.scaleHeight(options.outHeight);
			final int scaleWidth = ScreenUtils.scaleWidth(options.outWidth);
			final Point point = this.slotPoints[index];
			final int x = point.x;
			final int y = point.y;
			final int slotHeight = ScreenUtils.scaleHeight(y);
			final float slotHeightF = slotHeight;
			final int slotWidth = ScreenUtils.scaleRatioCeil(slotHeightF, y, x);
			final int scaledSlotWidth = ScreenUtils.scaleWidth(x);
			final PointF pointF = slotPositions[index];
			// Example: a scaled x of 800, a scaled slot width of 110, a slot width of 100 and
			// boardOffset 20 give left 800 + 5 − 20 = 785.
			final int left = ScreenUtils.scaleWidthCeil(pointF.x) + (scaledSlotWidth - slotWidth) / 2 - this.boardOffset;
			final int top = ScreenUtils.scaleHeightCeil(pointF.y);
			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(slotWidth, slotHeight, 8388659);
			layoutParams.setMargins(left, top, 0, 0);
			view.setLayoutParams(layoutParams);
			this.puzzleLayer.addView(view);
			view.setAlpha(0.0f);
			final DragItem source = new DragItem(view, this, index);
			source.setDraggable(false);
			float scaleX = (float) scaleWidth / slotWidth;
			float scaleY = scaleHeight / slotHeightF;
			if (!(scaleX > 1.0f)) {
				scaleX = 1.0f;
			}
			if (!(scaleY > 1.0f)) {
				scaleY = 1.0f;
			}
			float scale;
			if (ScreenUtils.wideScreen) {
				scale = Math.min(scaleY, scaleX);
			} else {
				scale = Math.max(scaleY, scaleX);
			}
			source.setDragScale(scale, scale);
			this.dragController.addDragItem(source);
			this.pieceViews.add(source);
			index++;
		}
		this.placeNextPiece();
	}

	/**
	 * Creates the corner button that opens the puzzles menu. Both offsets derive from the button
	 * width: a 100 px width puts it at x −4 and y −4.5. The padding tag adds 15% of each
	 * dimension, here 15 px right and bottom.
	 */
	private void createHintButton() {
		this.menuButton = new ImageView(this.F());
		ScreenUtils.setBackgroundScaled(this.S(), this.menuButton, this.puzzleLevel.getBackButtonRes(), 1.2f);
		final int height = this.menuButton.getLayoutParams().height;
		final int width = this.menuButton.getLayoutParams().width;
		final float negativeWidth = -width;
		this.menuButton.setX(0.04f * negativeWidth);
		this.menuButton.setY(negativeWidth * 0.045f);
		this.menuButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
		this.menuButton.setOnTouchListener(new PressHighlightTouchListener() {
			@Override
			public void onTapped(final View view) {
				// The filter set here replaces the clear filter the button starts with, and stays
				// on, since nothing shown here clears it.
				HideSnowPuzzleFragment.this.menuButton.getBackground().setColorFilter(-1728053248, PorterDuff.Mode.SRC_ATOP);
				HideSnowPuzzleFragment.this.soundPlayer.play(HideSnowPuzzleFragment.this.F(), R.raw.buttonclick);
				HideSnowPuzzleFragment.this.openPuzzleMenu();
			}
		});
		this.menuButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, (int) (width * 1.15f) - width, (int) (height * 1.15f) - height));
		this.touchController.addView(this.menuButton, true);
		this.puzzleLayer.addView(this.menuButton);
	}

	/**
	 * Handles an accepted alien tap: enlarges the alien to full size in the screen centre, plays
	 * sounds and starts its found animation; onAnimalFound follows when that animation ends. When
	 * the pool empties, FOUND_ALL_BEES blocks further alien taps.
	 */
	private void foundAnimal(final AlienView alienView) {
		if (this.scoreBoard == null) {
			// The scoreboard is created on the first find and kept for later rounds.
			this.scoreBoard = new AlienScoreBoard(this.F());
		}
		alienView.setAlpha(0.0f);
		this.soundPlayer.play(this.F(), R.raw.cat_blink1);
		alienView.setRotation(0.0f);
		this.playAnimalSound(alienView);
		alienView.startMoving();
		final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) alienView.getLayoutParams();
		layoutParams.width = alienView.fullWidth;
		layoutParams.height = alienView.fullHeight;
		alienView.setLayoutParams(layoutParams);
		alienView.setX(ScreenUtils.screenWidth / 2.0f - layoutParams.width / 2.0f);
		alienView.setY(ScreenUtils.screenHeight / 2.0f - layoutParams.height / 2.0f);
		alienView.bringToFront();
		this.puzzleLayer.invalidate();
		alienView.setAlpha(1.0f);
		this.touchController.setViewTouchable(alienView, false);
		this.remainingAnimals.remove(alienView);
		if (this.remainingAnimals.size() == 0) {
			this.touchGate.addState(PuzzleState.FOUND_ALL_BEES);
		}
	}

	/**
	 * Returns puzzleLayer, which is null until onCreateView has run.
	 */
	@Override
	public View createView() {
		return this.puzzleLayer;
	}

	/**
	 * When g0() is true, children are clipped to the screen (clip bounds only from API 18 on),
	 * every pending handler step is dropped and the sprites are stopped and soft-released.
	 * Otherwise sprites pause along with the music and the celebration loop. The sound pool pauses
	 * in both cases.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.appState.transitionTo(AppStateTracker.FocusState.pause);
		if (this.g0()) {
			this.puzzleLayer.setClipChildren(true);
			if (ScreenUtils.isJellyBeanMr2OrLater()) {
				ViewCompat.setClipBounds(this.puzzleLayer, new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
			}
			this.handler.removeCallbacksAndMessages(null);
			this.spriteManager.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, this.appState);
		} else {
			this.spriteManager.handleAction(LifecycleEvent.PAUSE, this.appState);
			this.musicController.applyCommand(1);
			CountdownSoundController countdownSound = this.countdownSound;
			if (countdownSound != null) {
				countdownSound.applyCommand(1);
			}
		}
		this.soundPool.autoPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming is left to appState; the actual restart happens in onReady.
		this.appState.transitionTo(AppStateTracker.FocusState.onresume_running);
	}

	@Override
	public void onActivityCreated(final Bundle bundle) {
		super.onActivityCreated(bundle);
	}

	/**
	 * This and the other empty overrides below react to nothing here; the alien, countdown,
	 * confetti and balloon views register their own listeners.
	 */
	@Override
	public void onProgress(final double n) {
	}

	@Override
	public void onShow(final FrameVisitor animatable) {
	}

	@Override
	public void onHide(final FrameVisitor animatable) {
	}

	@Override
	public void onDragEnter(final DragItem source, final DropTarget target) {
	}

	@Override
	public void onDragExit(final DragItem source, final DropTarget target) {
	}

	@Override
	public void onLayout(final FrameVisitor animatable) {
	}

	@Override
	public void onAttached(final PurchaseCallback drawContext) {
	}

	@Override
	public void onDetached(final PurchaseCallback drawContext) {
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onEvent(final FrameVisitor animatable, final int n,
			final GameImageViewInterpolated.TransformKind transformKind) {
	}

	@Override
	public void onRemove(final FrameVisitor animatable) {
	}

	/**
	 * Passes focus changes to appState, which combines them with the pause and resume transitions.
	 */
	@Override
	public void onWindowFocusChanged(final boolean focused) {
		AppStateTracker registry;
		AppStateTracker.FocusState event;
		if (focused) {
			registry = this.appState;
			event = AppStateTracker.FocusState.onWindowFocusChangedFocused;
		} else {
			registry = this.appState;
			event = AppStateTracker.FocusState.onWindowFocusChangedNotFocused;
		}
		registry.transitionTo(event);
	}

	/**
	 * Plays the pickup sound and grows the dragged view to its drag scale over 200 ms; nothing
	 * happens when the weakly held view is gone.
	 */
	@Override
	public void onDragStart(final DragItem source) {
		final View view = (View) source.getViewReference().get();
		if (view != null) {
			ScreenUtils.playSound(this.soundPool, this.soundIdMap.get(R.raw.pickup_1));
			view.animate().scaleX(source.getDragScaleX()).scaleY(source.getDragScaleY()).setDuration(200L).start();
		}
	}

	@Override
	public void onAttach(final FrameVisitor animatable) {
	}

	/**
	 * Called back by appState when the fragment is ready to run: restarts the sprites and the
	 * sound pool, then resumes the music (command 2) and the celebration loop if it exists.
	 */
	@Override
	public void onReady() {
		this.spriteManager.handleAction(LifecycleEvent.START, this.appState);
		this.soundPool.autoResume();
		this.musicController.applyCommand(2);
		CountdownSoundController countdownSound = this.countdownSound;
		if (countdownSound != null) {
			countdownSound.applyCommand(2);
		}
	}

	@Override
	public void onDetach(final FrameVisitor animatable) {
	}

	/**
	 * Places a piece: locks the dragged item, hides the outline at the target index and draws the
	 * medium image at the target bounds just above that outline. The last drop starts the magic
	 * phase on the next loop pass; any other drop reveals the next piece.
	 */
	@Override
	public void onDrop(final DragItem source, final DropTarget target) {
		source.setDraggable(false);
		++this.droppedCount;
		// Sounds and images are looked up by the target index, not by the dragged item's index.
		final int soundId = this.pieceSoundIds[target.index];
		final View view = this.hidingViews.get(target.index);
		view.setAlpha(0.0f);
		Log.d("hide snow", "onDrop: index " + target.index);
		final GameImageViewInterpolated placed = new GameImageViewInterpolated(this.F());
		ScreenUtils.setViewBackground(placed, ScreenUtils.loadCachedDrawable(this.S(), this.pieceResIds[target.index]));
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(), 8388659);
		placed.setX(target.bounds.left);
		placed.setY(target.bounds.top);
		placed.setLayoutParams(layoutParams);
		ScreenUtils.addViewAfter(placed, view, this.puzzleLayer);
		if (this.placedPieces == null) {
			this.placedPieces = new ArrayList<>();
		}
		this.placedPieces.add(placed);
		// Placed pieces are registered just below the menu button so taps can replay their sound.
		this.touchController.addViewBefore(placed, this.menuButton, true);
		if (soundId > 0) {
			this.soundPlayer.play(this.F(), soundId);
			placed.setOnTouchListener(new TapTouchListener() {
				@Override
				public void onTap(final View view1, final float n, final float n2) {
					if (HideSnowPuzzleFragment.this.z() != null) {
						HideSnowPuzzleFragment.this.soundPlayer.play(HideSnowPuzzleFragment.this.F(), soundId);
					}
				}
			});
		}
		if (this.droppedCount == this.pieceCount) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					if (HideSnowPuzzleFragment.this.z() != null) {
						HideSnowPuzzleFragment.this.startMagicPhase();
					}
				}
			});
		} else {
			this.placeNextPiece();
		}
	}

	/**
	 * Builds all puzzle state in dependency order: level data, gate, sounds, sprite manager and
	 * controllers first, then the board (which sets boardOffset), the outlines and targets, the
	 * pieces and the menu button. The drag-source bounds are read from the board's final layout.
	 */
	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
		final View inflate = layoutInflater.inflate(R.layout.puzzle_view, viewGroup, false);
		this.puzzleLayer = (JakeDragLayer) inflate.findViewById(R.id.puzzle_layer);
		(this.soundPlayer = new SoundLoader()).start();
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (HideSnowPuzzleFragment.this.z() != null) {
					// The old media player is released 520 ms after the view is created.
					MediaPlayerHolder.releasePlayer();
				}
			}
		}, 520L);
		this.appState = new AppStateTracker(this);
		this.nextPieceIndex = 0;
		this.puzzleLevel = PuzzleLevelType.PUZZLE_12.createSession();
		this.puzzleSlotIds = this.puzzleLevel.getSmallIds();
		this.pieceResIds = this.puzzleLevel.getMediumIds();
		this.spriteAnchors = this.puzzleLevel.getMediumPositions();
		this.thumbnailResIds = this.puzzleLevel.getLargeIds();
		this.pieceCenters = this.puzzleLevel.getPositions();
		this.pieceSoundIds = this.puzzleLevel.getSoundIds();
		this.pieceCount = this.puzzleSlotIds.length;
		this.droppedCount = 0;
		this.slotPoints = this.puzzleLevel.getCenters();
		this.groupedPieceIndices = this.puzzleLevel.getGroups();
		this.touchGate = new TouchStateGate();
		this.loadSounds();
		this.animalList = new ArrayList<>();
		this.spriteManager = PurchaseFactory.create(this, this.F());
		this.setBoardBackground();
		this.touchController = new GlobalTouchController.ViewTouchDispatcher();
		final DragController controller = this.dragController = new DragController(this.F());
		this.puzzleLayer.setDragController(controller);
		this.puzzleLayer.setNonDragController(this.touchController);
		this.puzzleLayer.setClipChildren(false);
		this.createBoardBackground();
		// The wide-screen flag picks the phone layout, and the tablet layout is used otherwise.
		if (ScreenUtils.wideScreen) {
			this.layoutPiecesPhone();
		} else {
			this.layoutPiecesTablet();
		}
		this.createPieceViews();
		this.createHintButton();
		final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.boardBackground.getLayoutParams();
		final int leftMargin = layoutParams.leftMargin;
		final int topMargin = layoutParams.topMargin;
		this.dragController.setDragSourceBounds(new Rect(leftMargin, topMargin, layoutParams.width + leftMargin, layoutParams.height + topMargin));
		this.menuLaunched = new AtomicBoolean(false);
		this.musicController = new BackgroundMusicController();
		this.helpButton = new View(this.F());
		(this.helpTimer = new TimedTask() {
			@Override
			public void onTimeout() {
				HideSnowPuzzleFragment.this.handler.post(new Runnable() {
					@Override
					public void run() {
						if (HideSnowPuzzleFragment.this.z() != null) {
							HideSnowPuzzleFragment.this.touchGate.handleClick(HideSnowPuzzleFragment.this.helpButton);
							HideSnowPuzzleFragment.this.helpTimer.reset();
							HideSnowPuzzleFragment.this.helpTimer.start();
						}
					}
				});
			}
		}).setDelayFrames(5000);
		this.spriteManager.onEnd(this.helpTimer);
		return inflate;
	}

	@Override
	public void onDragEnd(final DragItem source) {
	}

	/**
	 * Releases resources in order: sprites are fully released, then backgrounds, piece views and
	 * outlines. The sound pool is released and nulled, and the sound loader is shut down last.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.spriteManager.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, this.appState);
		final AlienScoreBoard scoreBoard = this.scoreBoard;
		if (scoreBoard != null) {
			scoreBoard.release();
		}
		final JakeDragLayer puzzleLayer = this.puzzleLayer;
		if (puzzleLayer != null) {
			ScreenUtils.recycleBackground(puzzleLayer);
		}
		final ImageView menuButton = this.menuButton;
		if (menuButton != null) {
			ScreenUtils.recycleBackground(menuButton);
		}
		final List<GameImageViewInterpolated> placedPieces = this.placedPieces;
		if (placedPieces != null) {
			for (View view : placedPieces) {
				ScreenUtils.recycleBackground(view);
			}
			this.placedPieces.clear();
		}
		this.removePieceViews();
		this.removeThumbnails();
		final SoundPool soundPool = this.soundPool;
		if (soundPool != null) {
			soundPool.release();
			this.soundPool = null;
		}
		final ImageView boardBackground = this.boardBackground;
		if (boardBackground != null) {
			ScreenUtils.recycleBackground(boardBackground);
		}
		this.releaseLayers();
		this.soundPlayer.shutdown();
	}

	/**
	 * Serialises taps and decides which ones count. activeStates starts as NONE;
	 * GAME_STATE_RUNNING marks play, BEE lasts 200 ms after an alien tap, and FOUND_ALL_BEES marks
	 * an emptied pool. Taps are ignored until setClickEnabled(true).
	 */
	private class TouchStateGate {
		int stage;
		int phase;
		private final EnumSet<PuzzleState> runningStates = EnumSet.of(PuzzleState.NONE, PuzzleState.GAME_STATE_RUNNING);
		private final EnumSet<PuzzleState> shadeStates = EnumSet.of(PuzzleState.NONE);
		private final EnumSet<PuzzleState> helpStates = EnumSet.of(PuzzleState.NONE, PuzzleState.GAME_STATE_RUNNING);
		private Set<PuzzleState> activeStates = new HashSet<>();
		private final AtomicBoolean clickEnabled;

		TouchStateGate() {
			this.activeStates.add(PuzzleState.NONE);
			this.clickEnabled = new AtomicBoolean(false);
		}

		synchronized void addState(final PuzzleState puzzleState) {
			Log.d("hide snow", "addState: " + puzzleState);
			this.activeStates.add(puzzleState);
		}

		/**
		 * Tests that every active state lies within the allowed set, not the reverse. Example:
		 * active NONE, GAME_STATE_RUNNING and BEE against the running set gives false, so a second
		 * alien tap within 200 ms is refused.
		 */
		synchronized boolean containsAllStates(final EnumSet<PuzzleState> enumSet) {
			return enumSet.containsAll(this.activeStates);
		}

		/**
		 * Aliens and the hint token need only NONE and GAME_STATE_RUNNING to be active, the shade
		 * needs NONE alone, and any other view is refused.
		 */
		synchronized boolean canInteract(final View view) {
			if (view instanceof AlienView) {
				return this.containsAllStates(this.runningStates);
			}
			if (view == HideSnowPuzzleFragment.this.shadeView) {
				return this.containsAllStates(this.shadeStates);
			}
			if (view == HideSnowPuzzleFragment.this.helpButton) {
				return this.containsAllStates(this.helpStates);
			}
			return false;
		}

		synchronized void handleClick(final View view) {
			// Taking the flag from true to false drops any click that arrives while one is being
			// handled; the flag is set back at the end.
			if (!this.clickEnabled.compareAndSet(true, false)) {
				return;
			}
			Log.d("hide snow", "click: shaded " + (view == HideSnowPuzzleFragment.this.shadeView));
			if (view instanceof AlienView && this.canInteract(view)) {
				this.addState(PuzzleState.BEE);
				HideSnowPuzzleFragment.this.foundAnimal((AlienView) view);
				Log.d("hide snow", "click: beeindex " + ((AlienView) view).sortOrder);
				HideSnowPuzzleFragment.this.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (HideSnowPuzzleFragment.this.z() != null) {
							TouchStateGate.this.removeState(PuzzleState.BEE);
						}
					}
				}, 200L);
			} else if (view == HideSnowPuzzleFragment.this.shadeView && this.canInteract(view)) {
				// Each alien saves its state before the next countdown begins.
				HideSnowPuzzleFragment.this.animal0.saveState(HideSnowPuzzleFragment.this.soundPlayer);
				HideSnowPuzzleFragment.this.animal4.saveState(HideSnowPuzzleFragment.this.soundPlayer);
				HideSnowPuzzleFragment.this.animal3.saveState(HideSnowPuzzleFragment.this.soundPlayer);
				HideSnowPuzzleFragment.this.animal2.saveState(HideSnowPuzzleFragment.this.soundPlayer);
				HideSnowPuzzleFragment.this.animal1.saveState(HideSnowPuzzleFragment.this.soundPlayer);
				HideSnowPuzzleFragment.this.beginCountdown();
			} else if (view == HideSnowPuzzleFragment.this.helpButton && this.canInteract(HideSnowPuzzleFragment.this.helpButton)) {
				this.addState(PuzzleState.MOVING_ANIMAL_HELP);
				// The hint picks a random alien still hidden and restarts its animation; with an
				// empty pool nothing moves and MOVING_ANIMAL_HELP stays active.
				final int size = HideSnowPuzzleFragment.this.remainingAnimals.size();
				if (size > 0) {
					final int randomInt = ScreenUtils.randomInt(size);
					Log.d("hide snow", "click: index " + randomInt);
					final AlienView alienView = HideSnowPuzzleFragment.this.remainingAnimals.get(randomInt);
					if (alienView != null && alienView.interpolatedView != null) {
						final AnimationModel currentModel = alienView.interpolatedView.getCurrentModel();
						if (currentModel != null) {
							currentModel.setReady(false);
							alienView.interpolatedView.resetAnimations();
							alienView.interpolatedView.setShouldAnimate(true);
						}
					}
					this.removeState(PuzzleState.MOVING_ANIMAL_HELP);
				}
			}
			this.clickEnabled.set(true);
		}

		synchronized void removeState(final PuzzleState puzzleState) {
			Log.d("hide snow", "removeState: " + puzzleState);
			this.activeStates.remove(puzzleState);
		}

		synchronized void setClickEnabled(final boolean enabled) {
			this.clickEnabled.set(enabled);
		}
	}

	/**
	 * A shuffled cycle over one phase's 16 hiding indices; round records the phase so
	 * resetHidingSequence can tell whether this sequence is reusable.
	 */
	private static class HidingIndexSequence<T> extends ShuffledCycle<T> {
		final int round;

		HidingIndexSequence(final T[] array, final int round) {
			super(array);
			this.round = round;
		}

		/**
		 * Phase 1 gives the indices divisible by 3 (variant 1 of each item) and phase 2 those with
		 * remainder 1; any other value gives remainder 2.
		 */
		static HidingIndexSequence<Integer> forRound(final int n) {
			if (n == 1) {
				return new HidingIndexSequence<>(new Integer[] { 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45 }, n);
			}
			final Integer[] array = new Integer[16];
			if (n == 2) {
				array[0] = 1;
				array[1] = 4;
				array[2] = 7;
				array[3] = 10;
				array[4] = 13;
				array[5] = 16;
				array[6] = 19;
				array[7] = 22;
				array[8] = 25;
				array[9] = 28;
				array[10] = 31;
				array[11] = 34;
				array[12] = 37;
				array[13] = 40;
				array[14] = 43;
				array[15] = 46;
				return new HidingIndexSequence<>(array, n);
			}
			array[0] = 2;
			array[1] = 5;
			array[2] = 8;
			array[3] = 11;
			array[4] = 14;
			array[5] = 17;
			array[6] = 20;
			array[7] = 23;
			array[8] = 26;
			array[9] = 29;
			array[10] = 32;
			array[11] = 35;
			array[12] = 38;
			array[13] = 41;
			array[14] = 44;
			array[15] = 47;
			return new HidingIndexSequence<>(array, n);
		}
	}

	/**
	 * Flags kept in TouchStateGate.activeStates; NONE stays in the set from construction on.
	 */
	private enum PuzzleState {
		NONE, FOUND_ALL_BEES, GAME_STATE_RUNNING, MOVING_ANIMAL_HELP, BEE
	}

	/**
	 * One alien's placement behind a scene sprite. Offsets and anchors are stored in screen pixels
	 * after doubling and scaling; an anchor of −1 means the offsets are used. coveredItems lists
	 * the items whose use blocks this spot.
	 */
	public static class HidingSpot {
		int variant;
		float xOffset;
		float yOffset;
		WeakReference<CounterView> viewToHideBehind;
		float scale;
		int hideDuration;
		SnowPlanetItem[] coveredItems;
		SnowPlanetItem hidingItem;
		public int rotation;
		float anchorX;
		float anchorY;

		/**
		 * The sprite is held weakly, so this returns null when none was set or the view has been
		 * collected; placeAnimal then skips positioning.
		 */
		CounterView getViewToHideBehind() {
			if (this.viewToHideBehind != null) {
				Log.d("hide snow", "getViewToHideBehind: " + String.valueOf(this.viewToHideBehind.get()));
				return this.viewToHideBehind.get();
			}
			return null;
		}

		/**
		 * Setting offsets always clears the anchor, so setAnchor must come after this call.
		 */
		void setPosition(final float xOffset, final float yOffset, final float scale) {
			this.setXOffset(xOffset);
			this.setYOffset(yOffset);
			this.anchorX = -1.0f;
			this.anchorY = -1.0f;
			this.scale = scale;
		}

		void setHidingView(final CounterView view) {
			this.viewToHideBehind = new WeakReference<>(view);
		}

		/**
		 * Design values are doubled before scaling; for example, 277.46 goes through
		 * scaleWidthCeil(554.92) and then scaleText.
		 */
		void setXOffset(final float n) {
			this.xOffset = ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(n * 2.0f));
		}

		void setAnchor(final float n, final float n2) {
			this.anchorX = ScreenUtils.scaleText(ScreenUtils.scaleWidthCeil(n * 2.0f));
			this.anchorY = ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(n2 * 2.0f));
		}

		void setYOffset(final float n) {
			this.yOffset = ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(n * 2.0f));
		}
	}

	/**
	 * One constant per scene sprite that can hide an alien, used as the key of placeAnimal's
	 * used-item check.
	 */
	private enum SnowPlanetItem {
		SNOWPLANET_LAYER2_PLANET0, SNOWPLANET_LAYER2_TREE0, SNOWPLANET_LAYER2_TREE1, SNOWPLANET_LAYER3_PLANET0, SNOWPLANET_LAYER4_TREE0, SNOWPLANET_LAYER4_TREE1, SNOWPLANET_LAYER5_HOUSE0, SNOWPLANET_LAYER5_TREE0, SNOWPLANET_LAYER5_TREE1, SNOWPLANET_LAYER6_SNOWMAN0, SNOWPLANET_LAYER7_HOUSE0, SNOWPLANET_LAYER4_LOGS0, SNOWPLANET_LAYER0_TREE0, SNOWPLANET_LAYER1_TREE1, SNOWPLANET_LAYER1_TREE0, SNOWPLANET_LAYER8_SNOWLANTERN0
	}

	/**
	 * Scoreboard in the top-right corner with one icon per alien colour; dim icons are still
	 * hidden, and lit icons have been found in this round.
	 */
	private class AlienScoreBoard extends FrameLayout {
		ToggleImageView[] alienIcons;

		public AlienScoreBoard(final Context context) {
			super(context);
			this.setupBoard();
		}

		/**
		 * Five icons are laid out from 7.5% of the board width, spaced 3.8% apart and centred at
		 * 42% of its height. Example: a 500 px board starts at 37.5 px with 19 px gaps. Icon i is
		 * the alien with colorIndex i.
		 */
		private void addAlienIcons() {
			final int[] scoreboardIds = { R.drawable.winteraliens_alien0_scoreboard, R.drawable.winteraliens_alien1_scoreboard,
					R.drawable.winteraliens_alien2_scoreboard, R.drawable.winteraliens_alien3_scoreboard,
					R.drawable.winteraliens_alien4_scoreboard };
			final int[] outlineIds = { R.drawable.winteraliens_alien0_outline, R.drawable.winteraliens_alien1_outline,
					R.drawable.winteraliens_alien2_outline, R.drawable.winteraliens_alien3_outline,
					R.drawable.winteraliens_alien4_outline };
			final int width = this.getLayoutParams().width;
			final float centerY = this.getLayoutParams().height * 0.42f;
			float x = this.getLayoutParams().width * 0.075f;
			final int spacing = (int) (width * 0.038f);
			this.alienIcons = new ToggleImageView[5];
			for (int i = 0; i < 5; ++i) {
				this.alienIcons[i] = new ToggleImageView(this.getContext());
				this.alienIcons[i].setDrawables(outlineIds[i], scoreboardIds[i]);
				this.alienIcons[i].setAlpha(0.3f);
				ScreenUtils.applyScaledLayout(this.getResources(), this.alienIcons[i], outlineIds[i], 1.15f);
				this.addView(this.alienIcons[i]);
				this.alienIcons[i].setX(x);
				this.alienIcons[i].setY(centerY - this.alienIcons[i].getLayoutParams().height / 2.0f);
				x += (float) (this.alienIcons[i].getLayoutParams().width + spacing);
			}
		}

		/**
		 * The board is 14% of the screen height, for example 151 px on 1080, with its width kept
		 * to the drawable's proportions and gravity TOP|END. The constructor adds it to
		 * puzzleLayer, so that layer must exist first.
		 */
		private void setupBoard() {
			final int height = (int) (ScreenUtils.screenHeight * 0.14f);
			final int width = ScreenUtils.calcWidthFromHeight(this.getResources(), height, R.drawable.hidenseek_board);
			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, 8388661);
			layoutParams.rightMargin = (int) (-ScreenUtils.screenWidth * 0.004f);
			ScreenUtils.setBackgroundResource(this.getResources(), this, R.drawable.hidenseek_board);
			this.setLayoutParams(layoutParams);
			HideSnowPuzzleFragment.this.puzzleLayer.addView(this);
			this.addAlienIcons();
		}

		/**
		 * Frees the board background and both drawables of each icon; it is safe to call before
		 * the icons exist.
		 */
		void release() {
			ScreenUtils.recycleBackground(this);
			final ToggleImageView[] alienIcons = this.alienIcons;
			if (alienIcons != null) {
				for (ToggleImageView icon : alienIcons) {
					icon.recycleDrawables();
				}
			}
		}

		/**
		 * Returns each icon to its outline image at 0.3 alpha for the next round.
		 */
		void resetAliens() {
			for (ToggleImageView icon : this.alienIcons) {
				icon.showFirst();
				icon.setAlpha(0.3f);
			}
		}

		/**
		 * n is the alien's colorIndex; toggle switches the icon to its lit image and full alpha
		 * marks it as found.
		 */
		void lightAlien(final int n) {
			this.alienIcons[n].toggle();
			this.alienIcons[n].setAlpha(1.0f);
		}
	}

	/**
	 * Controls the celebration loop through one stream id, where −1 means none. Command 3 starts
	 * the loop only when none is playing, 2 resumes, 1 pauses, 4 removes it after 1000 ms and 5
	 * removes it through removePlayerLater. Commands 1, 2, 4 and 5 act only on a positive id.
	 */
	private class CountdownSoundController {
		private int streamId;

		CountdownSoundController() {
			this.streamId = -1;
		}

		private synchronized void applyCommand(final int n) {
			switch (n) {
				case 3: {
					if (this.streamId < 0) {
						this.streamId = HideSnowPuzzleFragment.this.soundPlayer.playLoopingWithVolume(HideSnowPuzzleFragment.this.F(), R.raw.kids_and_videogame, 0.8f);
						break;
					}
					break;
				}
				case 2: {
					if (this.streamId > 0) {
						HideSnowPuzzleFragment.this.soundPlayer.resumePlayer(this.streamId);
						break;
					}
					break;
				}
				case 1: {
					if (this.streamId > 0) {
						HideSnowPuzzleFragment.this.soundPlayer.pausePlayer(this.streamId);
						break;
					}
					break;
				}
				case 4: {
					if (this.streamId <= 0) {
						break;
					}
					HideSnowPuzzleFragment.this.soundPlayer.scheduleRemoval(this.streamId, 1000);
					// The id is forgotten at once so a later command 3 can start a fresh loop
					// while the old one is still fading out.
					this.streamId = -1;
					break;
				}
				case 5: {
					if (this.streamId <= 0) {
						break;
					}
					HideSnowPuzzleFragment.this.soundPlayer.removePlayerLater(this.streamId);
					this.streamId = -1;
					break;
				}
			}
		}
	}

	/**
	 * Same command scheme as CountdownSoundController, for the background music played at volume
	 * 0.28; command 4 removes it after 600 ms instead of 1000.
	 */
	private class BackgroundMusicController {
		private int streamId;

		BackgroundMusicController() {
			this.streamId = -1;
		}

		private synchronized void applyCommand(final int n) {
			switch (n) {
				case 3: {
					if (this.streamId < 0) {
						this.streamId = HideSnowPuzzleFragment.this.soundPlayer.playLoopingWithVolume(HideSnowPuzzleFragment.this.F(), R.raw.a062479444_chill_retro_video_game_backgro, 0.28f);
						break;
					}
					break;
				}
				case 2: {
					if (this.streamId > 0) {
						HideSnowPuzzleFragment.this.soundPlayer.resumePlayer(this.streamId);
						break;
					}
					break;
				}
				case 1: {
					if (this.streamId > 0) {
						HideSnowPuzzleFragment.this.soundPlayer.pausePlayer(this.streamId);
						break;
					}
					break;
				}
				case 4: {
					if (this.streamId <= 0) {
						break;
					}
					HideSnowPuzzleFragment.this.soundPlayer.scheduleRemoval(this.streamId, 600);
					this.streamId = -1;
					break;
				}
				case 5: {
					if (this.streamId <= 0) {
						break;
					}
					HideSnowPuzzleFragment.this.soundPlayer.removePlayerLater(this.streamId);
					this.streamId = -1;
					break;
				}
			}
		}
	}
}
