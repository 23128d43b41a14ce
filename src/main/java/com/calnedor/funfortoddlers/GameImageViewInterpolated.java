/*
 * Plays a set of AnimationModels on a FrameLayout, one current model at a time, driven by a game
 * loop through FrameVisitor. Each render call advances the current model's progress clock. Once an
 * effect's delay has elapsed, render computes that effect's next target (position, wobble, scroll,
 * alpha value or frame index) and raises the effect's pending counter. Each update call then
 * applies at most one pending step per effect, blending old and new values by the interpolation
 * factor, so render must run before update has anything to apply. Finished frame and alpha effects
 * are reported to AnimationListeners on the following render. detach releases the models and
 * leaves the view inactive with no models.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GameImageViewInterpolated extends FrameLayout implements FrameVisitor {

	public enum TransformKind {
		TRANSLATE, ANIMATION, ALPHA
	}

	/**
	 * Listeners are called in registration order. detach drops this list and initState installs a
	 * fresh, empty one.
	 */
	private List<AnimationListener> listeners;

	/**
	 * Called after the listeners on each finished ALPHA or ANIMATION report. It is empty here, so
	 * only an override adds behaviour.
	 */
	public void onPartChanged(AnimationModel model, TransformKind kind) {

	}


	public float scaleFactor;

	public float offsetDelta;

	private boolean active;

	/**
	 * Index into models of the model that every per-tick method works on. setCurrentModelIndex
	 * changes it and resetModelStates sets it back to 0.
	 */
	private AtomicInteger currentModelIndex;


	public int startIndex = 0;

	private AnimationModel[] models;

	/**
	 * Starts active with one default AnimationModel, so the current model is available until
	 * detach.
	 */
	public GameImageViewInterpolated(final Context context, AttributeSet attrs) {
		super(context, attrs);
		initState();
		setModels(new AnimationModel());
		currentModelIndex = new AtomicInteger(0);
	}

	/**
	 * Shared by both constructors and by detach. It switches active on, which detach immediately
	 * switches off again.
	 */
	private void initState() {
		this.active = true;
		currentModelIndex = new AtomicInteger(0);
		listeners = new ArrayList<AnimationListener>();
		updateCounter = new AtomicInteger(0);
	}

	public GameImageViewInterpolated(final Context context) {
		super(context);
		initState();
		setModels(new AnimationModel());
		currentModelIndex = new AtomicInteger(0);
	}

	/**
	 * The outgoing model's frame playback is turned off before it is swapped out. Its resources
	 * are released only after loadResources has preloaded the models and shown the new model's
	 * frame.
	 */
	public void replaceModel(final AnimationModel newModel) {
		AnimationModel oldModel = getCurrentModel();
		oldModel.setComplete(false);
		getModels()[getCurrentModelIndexInUse()] = newModel;
		loadResources();
		oldModel.releaseAll();
	}


	/**
	 * Tells listeners through onShow, rewinds every model, selects model 0 and draws its frame.
	 */
	public void resetAnimations() {
		for (AnimationListener listener : listeners) {
			listener.onShow(this);
		}
		resetModelStates();
		showCurrentFrame();
	}

	/**
	 * Rewinds and redraws only the current model; the other models keep their state.
	 */
	public void resetCurrentModel() {
		final AnimationModel currentModel = getCurrentModel();
		if (currentModel != null) {
			currentModel.resetPlayback();
		}
		showCurrentFrame();
	}

	public void stopCurrentModel() {
		final AnimationModel currentModel = getCurrentModel();
		currentModel.resetWobble();
	}

	/**
	 * Runs from render once the alpha delay has elapsed. It adds nextStep to spin, clamps the
	 * result and queues one tick for update to apply with setAlpha. For example, spin 0.9 with a
	 * step of 0.2 is stored as 1.
	 */
	private void stepAlpha(final AnimationModel model) {
		if (isActive() && model.isPaused() && !model.isFinished()) {
			model.spin += model.nextStep();
			clampAlpha(model);
			model.tickCount.incrementAndGet();
		}
	}

	/**
	 * Cycles through getFrameOrder. The entry at loopIndex becomes the pending frame and loopIndex
	 * moves on modulo the order length. With an order of length 3 and loopIndex 2, order[2] is
	 * queued and loopIndex wraps to 0.
	 */
	private boolean stepFrames(final AnimationModel model) {
		if (isActive() && model.isComplete() && !model.finished) {
			int loopIndex = model.getLoopIndex();
			// -1 means no frame has been stepped yet, so playback starts at the first entry of the
			// order.
			if (loopIndex == -1) {
				loopIndex = 0;
			}
			final int oldLoopIndex = loopIndex;
			int length = model.getFrameOrder().length;
			int index = model.getFrameOrder()[loopIndex];
			model.setPendingFrame(index);
			loopIndex = (loopIndex + 1) % length;
			if (!model.isReady()) {
				if (model.finished) {
					return false;
				}
				// When the model is not ready, each wrap from a non-zero index back to 0 counts as
				// one finished pass. After getSpeed passes the model is marked finished, so update
				// ends playback once the last queued frame has been drawn.
				if (oldLoopIndex > 0 && loopIndex == 0) {
					model.counter++;
					if (model.getSpeed() == model.counter) {
						model.finished = true;
					}
				}
			}
			// pendingTicks counts frames queued here that update has not drawn yet. setFirstFrame
			// records the index that was just queued.
			model.pendingTicks.incrementAndGet();
			model.setFirstFrame(oldLoopIndex);
			model.setLoopIndex(loopIndex);
			return true;
		}

		return false;
	}

	/**
	 * Keeps spin within the 0..1 range that update passes to setAlpha.
	 */
	private void clampAlpha(AnimationModel model) {
		if (model.spin > 1) {
			model.spin = 1;
		}
		else if (model.spin < 0) {
			model.spin = 0;
		}
	}

	/**
	 * The previous scroll target moves into repeatCount/stepIndex and the new target is the old
	 * one minus the pivot. With startDelay 50 and pivot X 10, the target becomes 40 and
	 * repeatCount holds 50, and update blends between the two.
	 */
	private boolean stepScroll(AnimationModel model) {
		if (isActive() && model.isScrolling()) {
			boolean ret = true;
			int newScrollX = (int) (model.startDelay - model.getPivotX());
			int newScrollY = (int) (model.endDelay - model.getPivotY());
			model.repeatCount = model.startDelay;
			model.stepIndex = model.endDelay;
			model.startDelay = (newScrollX);
			model.endDelay = (newScrollY);
			model.completedCount.incrementAndGet();
			return ret;
		}
		return false;
	}

	/**
	 * Same scheme for position: last takes next, and next moves by the offset. With nextX 80 and
	 * an X offset of 20, lastX becomes 80 and nextX becomes 100.
	 */
	private boolean stepTranslation(AnimationModel model) {
		if (isActive() && model.isBounce()) {
			boolean ret = true;
			model.lastX = model.nextX;
			model.nextX += model.getOffsetX();
			model.lastY = model.nextY;
			model.nextY += model.getOffsetY();
			model.stopRequests.incrementAndGet();
			return ret;
		}
		return false;
	}

	/**
	 * Clears model.active after reporting, so the report is made once. update sets model.active
	 * again when the last alpha tick of a finished model is applied.
	 */
	private void finishAlpha(final AnimationModel model) {
		for (AnimationListener listener : listeners) {
			listener.onEvent(this, model.spriteId, TransformKind.ALPHA);
		}
		this.onPartChanged(model, TransformKind.ALPHA);
		model.active = false;
	}

	private void finishAnimation(final AnimationModel model) {
		// frameReady.getAndSet guards the report so it is made only once while frameReady stays
		// true. pendingFinish is cleared only inside that branch.
		if (!model.frameReady.getAndSet(true)) {
			for (AnimationListener listener : listeners) {
				listener.onEvent(this, model.spriteId, TransformKind.ANIMATION);
			}

			this.onPartChanged(model, TransformKind.ANIMATION);
			model.pendingFinish = (false);
		}
	}

	private void resetModelStates() {
		currentModelIndex.set(0);
		if (models != null) {
			for (AnimationModel model : models) {
				if (model != null) {
					model.resetPlayback();
				}
			}
		}
	}

	public void playCurrentModel() {
		getCurrentModel().restart();
	}

	/**
	 * Draws the frame at getCycleIndex only when the frames are loaded and the index is not -1.
	 * Called before loading, it leaves the background unchanged.
	 */
	public void showCurrentFrame() {

		final AnimationModel currentModel = getCurrentModel();
		int cycleIndex = currentModel.getCycleIndex();
		if (currentModel.isLoaded() && cycleIndex != -1) {

			final BitmapDrawable bmp = currentModel.getFrames()[cycleIndex];
			ScreenUtils.setViewBackground(this, bmp);
		}

	}

	/**
	 * Each effect is applied only while its counter is above zero. Extra update calls therefore
	 * change nothing, and several queued render steps are drained one per update.
	 */
	@Override
	public void update(double interpolation) {
		final AnimationModel model = getCurrentModel();

		if (active) {
			boolean shouldStepTranslation =
					(model.isBounce() && model.stopRequests.get() > 0);
			boolean shouldStepAlpha =
					(model.isPaused() && model.tickCount.get() > 0);
			boolean shouldStepFrames =
					model.isComplete() && model.pendingTicks.get() > 0;
			boolean shouldStepScroll =
					model.isScrolling() && model.completedCount.get() > 0;
			if (shouldStepTranslation) {
				// Blends the old position (lastX) with the new one (nextX). With lastX 80, nextX 100
				// and interpolation 0.25, x is 80*0.75 + 100*0.25 = 85.
				final double newX =
						(float) (model.nextX * interpolation + model.lastX * (1.0f - interpolation));
				final double newY =
						(float) (model.nextY * interpolation + model.lastY * (1.0f - interpolation));
				this.setX((float) newX);
				this.setY((float) newY);
				model.stopRequests.decrementAndGet();
			}

			// The wobble is applied on every update while it is active, without a pending counter.
			if (model.isWobbleActive()) {
				model.getWobble().applyRotation(this, interpolation);
			}

			if (shouldStepScroll) {

				// An axis whose target did not change is left untouched.
				if (model.startDelay != model.repeatCount) {
					final double newScrollX =
							((double) model.startDelay * interpolation + (double) model.repeatCount
									* (1.0f - interpolation));
					// Adding 0.5 before truncating rounds non-negative values to the nearest
					// integer, so a blend of 40.6 scrolls to 41.
					this.setScrollX((int) (newScrollX + 0.5));
				}
				if (model.stepIndex != model.endDelay) {
					final double newScrollY =
							((double) model.endDelay * interpolation + (double) model.stepIndex
									* (1.0f - interpolation));
					this.setScrollY((int) (newScrollY + 0.5));
				}
				model.completedCount.decrementAndGet();
			}

			if (shouldStepAlpha) {
				setAlpha(model.spin);

				// When the model is finished and this was the last queued tick, model.active is
				// set so the next render reports ALPHA through finishAlpha.
				int ticksLeft = model.tickCount.decrementAndGet();
				if (model.isFinished()) {
					if (ticksLeft == 0) {
						model.active = true;
					}
				}
			}

			if (shouldStepFrames) {
				final int pendingFrame = model.getPendingFrame();
				// -1 means stepFrames has queued nothing since the last draw.
				if (pendingFrame != -1) {
					BitmapDrawable bdw;
					try {
						bdw = model.getFrames()[pendingFrame];
					}
					catch (Exception e) {
						// Logs the model's layer, the frame index and the name of the first frame
						// resource, then rethrows.
						Log.d("dd",
								"apa error publish: state " + model.layer + ", frame to publish " + pendingFrame + "resname " + this.getResources()
										.getResourceName(model.getFrameIds()[0]));
						throw e;
					}
					ScreenUtils.setViewBackground(this, bdw);

					model.setPendingFrame(-1);
					int ticks = model.pendingTicks.decrementAndGet();
					// After the final pass, once every queued frame is drawn, playback is switched
					// off and pendingFinish makes the next render report ANIMATION.
					if (model.finished) {
						if (ticks == 0) {
							model.setComplete(false);
							model.pendingFinish = true;
						}
					}
				}
				else if (model.finished && !model.active) {
					Log.d("papa", "ending animations since it's good");
					model.setComplete(false);
					model.pendingFinish = true;
				}

			}

			for (AnimationListener listener : listeners) {
				listener.onLayout(this);
			}
		}
	}

	/**
	 * Stops render and update, which both check active, and asks each model to release frames it
	 * no longer needs. Models and listeners are kept.
	 */
	@Override
	public void destroy() {
		active = false;
		if (models != null) {
			for (AnimationModel model : models) {
				if (model != null) {
					model.releaseUnusedFrames(this);
				}
			}
		}
	}

	@Override
	public void render(float interpolation) {

		if (active) {

			AnimationModel model = getCurrentModel();
			// Each call adds a fixed 1000/30 (about 33.3) to the clock whatever the interpolation,
			// so delays compared with progress are measured in these units.
			model.progress += (1.0 / 30.0 * 1000.0);

			if (model.pendingFinish) {
				finishAnimation(model);
			}
			if (model.active) {
				finishAlpha(model);
			}

			// intercept the current model run on first step:
			if (model.isBounce()) {
				// isRunning marks the first tick of a translation. The view's current position
				// seeds both last and next, and startTime is reset to 0.
				boolean shouldStartBounce = model.isRunning();
				if (shouldStartBounce) {
					model.lastX = this.getX();
					model.lastY = this.getY();
					model.nextX = model.lastX;
					model.nextY = model.lastY;
					model.startTime = 0;
					model.setRunning(false);
				}

				if (model.progress - (model.startTime + model.frameIndex) >= 0) {
					stepTranslation(model);
				}
			}

			if (model.isWobbleActive()) {
				model.getWobble().step(this, model.progress);
			}

			// intercept the current model run on first step:
			if (model.isScrolling()) {
				// isVisible plays the same first-tick role for scrolling: the current scroll
				// position seeds both the target and the previous value.
				boolean shouldStartScroll = model.isVisible();
				if (shouldStartScroll) {
					model.startDelay = model.repeatCount = this.getScrollX();
					model.endDelay = model.stepIndex = this.getScrollY();

					model.startFrame = 0;

					model.setVisible(false);
				}

				if (model.progress - (model.endFrame + model.startFrame) >= 0) {
					stepScroll(model);
				}
			}

			// intercept the current model run on first step:
			if (model.isPaused() && !model.isFinished()) {
				// isLooping marks the first alpha tick. It takes the delay from getFrameCount,
				// stamps lastSpeed with the current progress and starts spin at getMinValue.
				boolean shouldStartAlpha = model.isLooping();
				if (shouldStartAlpha) {
					model.frameCount = model.getFrameCount();
					model.lastSpeed = model.progress;
					model.spin = model.getMinValue();
					model.setLooping(false);
				}

				if (model.progress - (model.lastSpeed + model.frameCount) >= 0) {
					stepAlpha(model);
				}
			}

			if (model.isComplete()) {
				double startAtLinear = 0;
				boolean shouldStartAnimation =
						model.isRepeating();
				// On the first tick angleAccum is stamped and startAtLinear stays 0, so only
				// getStartAt delays the first frame. Later ticks with no start offset wait
				// getFramePeriod after the previous step.
				if (shouldStartAnimation) {
					model.angleAccum = model.progress;
					model.finished = false;
					model.setRepeating(false);
				}
				else if (model.getStartAt() == 0) {
					startAtLinear = model.getFramePeriod();
				}

				if (model.progress - (model.angleAccum + startAtLinear + model.getStartAt()) >= 0) {
					stepFrames(model);
					// The timer is restamped and the one-time start offset is cleared after every
					// step.
					model.angleAccum = model.progress;
					model.setStartAt(0);
				}
			}

			// Each active render ends by calling onDetach on every listener. Below, pause, resume
			// and stop call onAttach, onHide and onRemove.
			for (AnimationListener listener : listeners) {
				listener.onDetach(this);
			}

		}

	}

	@Override
	public void pause() {
		for (AnimationListener listener : listeners) {
			listener.onAttach(this);
		}
	}

	@Override
	public void resume() {
		for (AnimationListener listener : listeners) {
			listener.onHide(this);
		}
	}

	@Override
	public void stop() {
		for (AnimationListener listener : listeners) {
			listener.onRemove(this);
		}
	}

	public AtomicInteger updateCounter;

	/**
	 * Returns null when models is null, as after detach, or when the index is past the end of the
	 * array.
	 */
	public AnimationModel getCurrentModel() {
		int index = currentModelIndex.get();

		final AnimationModel[] mdl = getModels();
		if (mdl == null || mdl.length <= index) {
			return null;
		}
		AnimationModel animationModel = mdl[index];

		return animationModel;
	}

	public int getCurrentModelIndexInUse() {
		return currentModelIndex.get();
	}


	public AnimationModel[] getModels() {
		return models;
	}

	/**
	 * When models is set, initState gives a fresh, empty listener list while active stays off.
	 * models then becomes null, so getCurrentModel returns null afterwards.
	 */
	@Override
	public void detach() {
		this.active = false;
		// The background is cleared before the models release their frames.
		ScreenUtils.setViewBackground(this, null);
		if (models != null) {
			for (AnimationModel model : models) {
				if (model != null) {
					model.releaseAll();
				}
			}
			if (listeners != null) {
				for (AnimationListener l : listeners) {
					if (l != null) {
						l.onRemove(this);
					}
				}
				listeners.clear();
				listeners = null;
			}
			// Here initState only supplies a fresh listener list and counters. When models is
			// already null, detach only switches active off and clears the background.
			initState();
			this.active = false;
			models = null;
		}
	}

	public void addListener(AnimationListener listener) {
		listeners.add(listener);
	}

	public synchronized void setCurrentModelCoords(int[] coordXs, int[] coordYs) {
		ScreenUtils.setViewBackground(this, null);
		getCurrentModel().reload(coordXs, coordYs);
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Does nothing once the current model is loaded. Otherwise it preloads every model, not just
	 * the current one. The frame is then drawn directly on the main thread, or posted to it from
	 * any other thread, because views are changed on the UI thread.
	 */
	public synchronized void loadResources() {
		AnimationModel currentModel = getCurrentModel();

		if (currentModel != null && !currentModel.isLoaded()) {
			for (AnimationModel model : models) {
				if (model != null) {
					model.preload(getResources());
				}
			}

			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				GameImageViewInterpolated.this.showCurrentFrame();
			}
			else {
				this.post(new Runnable() {

					@Override
					public void run() {
						GameImageViewInterpolated.this.showCurrentFrame();
					}
				});
			}
		}
	}

	/**
	 * Same as loadResources, but the Resources come from the given context instead of this view.
	 */
	public synchronized void loadResourcesFrom(final Context context) {
		AnimationModel currentModel = getCurrentModel();

		if (currentModel != null && !currentModel.isLoaded()) {
			for (AnimationModel model : models) {
				if (model != null) {
					model.preload(context.getResources());
				}
			}

			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				GameImageViewInterpolated.this.showCurrentFrame();
			}
			else {
				this.post(new Runnable() {

					@Override
					public void run() {
						GameImageViewInterpolated.this.showCurrentFrame();
					}
				});
			}
		}
	}

	/**
	 * Ignores indices at or past the end. Otherwise it turns off frame playback on both the target
	 * and the outgoing model, stops the target's wobble, switches, then rewinds and redraws.
	 */
	public synchronized void setCurrentModelIndex(int index) {
		if (models != null && models.length > index) {
			AnimationModel newModel = getModels()[index];
			newModel.setComplete(false);
			newModel.setWobbling(false);
			getCurrentModel().setComplete(false);
			currentModelIndex.set(index);
			resetCurrentModel();
		}
	}

	/**
	 * The index is not reset, so it must be valid for the new array when showCurrentFrame runs.
	 */
	public void setModels(final AnimationModel... models) {
		this.models = models;
		showCurrentFrame();
	}

	/**
	 * Each of these four toggles switches one effect on the current model: animate maps to
	 * setComplete, alpha to setPaused, rotate to setWobbling and translate to setBounce. They do
	 * nothing when there is no current model.
	 */
	public void setShouldAnimate(boolean b) {
		AnimationModel model = getCurrentModel();
		if (model != null) {
			model.setComplete(b);
		}
	}

	public void setShouldDoAlpha(boolean b) {
		AnimationModel model = getCurrentModel();
		if (model != null) {
			model.setPaused(b);
		}
	}

	public void setShouldRotate(boolean b) {
		AnimationModel model = getCurrentModel();
		if (model != null) {
			model.setWobbling(b);
		}
	}

	public void setShouldTranslate(boolean b) {
		AnimationModel model = getCurrentModel();
		if (model != null) {
			model.setBounce(b);
		}
	}


}
