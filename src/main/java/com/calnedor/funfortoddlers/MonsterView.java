/*
 * Builds animated monster sprites as two nested views and keeps their wobble in bounds while they
 * render. The outer MonsterView carries a single radius-and-angle transition model, and an inner
 * GameImageViewInterpolated child holds the frame animations and is tilted by a fixed rotation.
 * createByType picks one of the per-type factories. Each factory sizes the outer view from the
 * type's _0 drawable, fills in the inner view's models, loads its resources and attaches it
 * through setChildView. After that, showFirstModel, playSecondModel and resetModel switch the
 * inner view between model slots, and render flips the inner wobble's direction whenever its angle
 * reaches -edgeLimit or +edgeLimit.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public class MonsterView extends GameImageViewInterpolated {
	/**
	 * Bound on the inner model's wobble angle, read by render to flip direction. setStandardValues
	 * sets it to 40 in every factory here. A view built straight from the constructor keeps 0, so
	 * there an angle that merely reaches zero in the current direction reverses the wobble.
	 */
	private int edgeLimit;

	public boolean bounceOnEdge = true;
	public boolean dropOnTouch = true;
	public boolean isSelected;
	public boolean isPaused = false;
	public boolean isDrawn = true;
	/**
	 * Set by each factory. createMonster0, 2, 4, 5, 6 and 7 store the number in their own name,
	 * while createMonster3 stores 1, which matches the code that selects it in createByType.
	 */
	int monsterType;
	/**
	 * Inner animated child holding the frame models. It stays null until setChildView runs, so
	 * every method below that reads it checks for null first.
	 */
	GameImageViewInterpolated imageView;

	/**
	 * Leaves imageView null and edgeLimit at 0; only the static factories fill these in.
	 */
	public MonsterView(Context context) {
		super(context);
	}

	/**
	 * Stores the reference before adding the child to this layout, so later calls reach the same
	 * inner view that the layout draws.
	 */
	private void setChildView(GameImageViewInterpolated childView) {
		imageView = childView;
		addView(childView);
	}

	/**
	 * Maps a type code to a factory. Codes 0, 2, 4, 5, 6 and 7 go to the factory with the same
	 * number, and 1 goes to createMonster3. Any other value, including 3 and negatives, falls back
	 * to createMonster0, so createByType(3, ctx) returns a monster whose monsterType is 0.
	 */
	static MonsterView createByType(int type, Context context) {
		switch (type) {
		case 0:
			return createMonster0(context);
		case 1:
			return createMonster3(context);
		case 2:
			return createMonster2(context);
		case 4:
			return createMonster4(context);
		case 5:
			return createMonster5(context);
		case 6:
			return createMonster6(context);
		case 7:
			return createMonster7(context);
		default:
			return createMonster0(context);
		}
	}

	/**
	 * Type 0 departs from the shared recipe in several ways. Its outer view is scaled by 1.15
	 * instead of 1, and its inner view gets a third birth model. Its single-frame model also gets
	 * 12 frame ticks. It uses a smaller transition radius (3.8 through scaleText) at angle 120
	 * instead of 270, and a -35 tilt instead of a positive one.
	 */
	private static MonsterView createMonster0(Context context) {
		AnimationModel rotateWalk = new AnimationModel(0,
				false);
		AnimationModel models = new AnimationModel(1, false);
		AnimationModel birth = new AnimationModel(2, false);
		final MonsterView monster = new MonsterView(context);
		final GameImageViewInterpolated innerView = new GameImageViewInterpolated(
				context);

		// The outer size comes from the static _0 frame enlarged by 1.15; the inner view later
		// fills that area through MATCH_PARENT.
		ScreenUtils.applyScaledLayout(context.getResources(), monster, R.drawable.monster0_0,
				1.15f);
		setStandardValues(monster);

		rotateWalk.setFrameIds(R.drawable.monster0_1,
				R.drawable.monster0_2, R.drawable.monster0_0);
		rotateWalk.setFrameOrder(0, 1, 0, 2);
		rotateWalk.setLooping(true);

		models.setFrameIds(R.drawable.monster0_3);
		models.setFrameOrder(0);
		models.setFrameTicks(12);

		birth.setFrameIds(R.drawable.monster0_birth0,
				R.drawable.monster0_birth1);
		birth.setFrameOrder(0, 1, 1, 1, 1);
		birth.setFrameTicks(12);

		rotateWalk.setFrameTicks(12);
		monster.monsterType = 0;
		// This radius-and-angle model is the outer view's only model; the frame models go on the
		// inner view further down.
		AnimationModel myTransition = new AnimationModel();
		myTransition.setRadiusAndAngle(ScreenUtils.scaleText(3.8f), 120);
		// The walk model starts wobbling toward the right; render turns it back once the angle
		// reaches edgeLimit.
		rotateWalk.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1);
		monster.updateCounter.set(1);
		monster.setModels(myTransition);

		// showFirstModel, playSecondModel and resetModel later select models by index 1, 2 and 0,
		// so reordering these arguments changes what those calls show.
		innerView.setModels(rotateWalk, models, birth);
		innerView.loadResources();

		// MATCH_PARENT in both directions with top-start gravity makes the inner view cover the
		// outer view, so the outer view's scaled size governs the sprite's on-screen size.
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START
						| Gravity.TOP);
		innerView.setLayoutParams(layoutParams);
		monster.setChildView(innerView);

		// View.setRotation takes degrees clockwise around the pivot, so -35 tilts this type
		// counter-clockwise, whereas the other types use 10 or 40.
		innerView.setRotation(-35);
		return monster;
	}

	/**
	 * The factories for codes 1, 2, 4, 5, 6 and 7 follow one recipe. They differ only in
	 * drawables, monsterType, transition radius passed through scaleText (5.8, 6.4, 5.4, 6.8, 6.0
	 * and 6.0) and inner tilt (10 for this one, 40 for the rest).
	 */
	private static MonsterView createMonster3(Context context) {
		AnimationModel rotateWalk = new AnimationModel(0,
				false);
		AnimationModel models = new AnimationModel(1, false);
		final MonsterView monster = new MonsterView(context);
		monster.monsterType = 1;
		final GameImageViewInterpolated innerView = new GameImageViewInterpolated(
				context);
		ScreenUtils.applyScaledLayout(context.getResources(), monster, R.drawable.monster3_0,
				1);
		setStandardValues(monster);
		rotateWalk.setFrameIds(R.drawable.monster3_1,
				R.drawable.monster3_2, R.drawable.monster3_0);

		rotateWalk.setFrameOrder(0, 1, 0, 2);
		rotateWalk.setLooping(true);
		models.setFrameIds(R.drawable.monster3_3);
		models.setFrameOrder(0);
		rotateWalk.setFrameTicks(12);

		AnimationModel myTransition = new AnimationModel();
		myTransition.setRadiusAndAngle(ScreenUtils.scaleText(5.8f), 270);
		rotateWalk.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1);
		monster.updateCounter.set(1);
		monster.setModels(myTransition);
		innerView.setModels(rotateWalk, models);
		innerView.loadResources();

		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START
						| Gravity.TOP);
		innerView.setLayoutParams(layoutParams);
		monster.setChildView(innerView);
		innerView.setRotation(10);
		return monster;
	}

	private static MonsterView createMonster2(Context context) {
		AnimationModel rotateWalk = new AnimationModel(0,
				false);
		AnimationModel models = new AnimationModel(1, false);
		final MonsterView monster = new MonsterView(context);
		monster.monsterType = 2;
		final GameImageViewInterpolated innerView = new GameImageViewInterpolated(
				context);
		ScreenUtils.applyScaledLayout(context.getResources(), monster, R.drawable.monster2_0,
				1);
		setStandardValues(monster);

		rotateWalk.setFrameIds(R.drawable.monster2_1,
				R.drawable.monster2_2, R.drawable.monster2_0);

		rotateWalk.setFrameOrder(0, 1, 0, 2);
		rotateWalk.setLooping(true);
		models.setFrameIds(R.drawable.monster2_3);
		models.setFrameOrder(0);
		rotateWalk.setFrameTicks(12);

		AnimationModel myTransition = new AnimationModel();
		myTransition.setRadiusAndAngle(ScreenUtils.scaleText(6.4f), 270);
		rotateWalk.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1);
		monster.updateCounter.set(1);
		monster.setModels(myTransition);
		innerView.setModels(rotateWalk, models);
		innerView.loadResources();

		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START
						| Gravity.TOP);
		innerView.setLayoutParams(layoutParams);
		monster.setChildView(innerView);
		innerView.setRotation(40);
		return monster;
	}

	private static MonsterView createMonster4(Context context) {
		AnimationModel rotateWalk = new AnimationModel(0,
				false);
		AnimationModel models = new AnimationModel(1, false);
		final MonsterView monster = new MonsterView(context);
		monster.monsterType = 4;
		final GameImageViewInterpolated innerView = new GameImageViewInterpolated(
				context);
		ScreenUtils.applyScaledLayout(context.getResources(), monster, R.drawable.monster4_0,
				1);
		setStandardValues(monster);

		rotateWalk.setFrameIds(R.drawable.monster4_1,
				R.drawable.monster4_2, R.drawable.monster4_0);

		rotateWalk.setFrameOrder(0, 1, 0, 2);
		rotateWalk.setLooping(true);
		models.setFrameIds(R.drawable.monster4_3);
		models.setFrameOrder(0);
		rotateWalk.setFrameTicks(12);

		AnimationModel myTransition = new AnimationModel();
		myTransition.setRadiusAndAngle(ScreenUtils.scaleText(5.4f), 270);
		rotateWalk.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1);
		monster.updateCounter.set(1);
		monster.setModels(myTransition);
		innerView.setModels(rotateWalk, models);
		innerView.loadResources();

		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START
						| Gravity.TOP);
		innerView.setLayoutParams(layoutParams);
		monster.setChildView(innerView);
		innerView.setRotation(40);
		return monster;
	}

	private static MonsterView createMonster5(Context context) {
		AnimationModel rotateWalk = new AnimationModel(0,
				false);
		AnimationModel models = new AnimationModel(1, false);
		final MonsterView monster = new MonsterView(context);
		monster.monsterType = 5;
		final GameImageViewInterpolated innerView = new GameImageViewInterpolated(
				context);
		ScreenUtils.applyScaledLayout(context.getResources(), monster, R.drawable.monster5_0,
				1);
		setStandardValues(monster);

		rotateWalk.setFrameIds(R.drawable.monster5_1,
				R.drawable.monster5_2, R.drawable.monster5_0);

		rotateWalk.setFrameOrder(0, 1, 0, 2);
		rotateWalk.setLooping(true);
		models.setFrameIds(R.drawable.monster5_3);
		models.setFrameOrder(0);
		rotateWalk.setFrameTicks(12);

		AnimationModel myTransition = new AnimationModel();
		myTransition.setRadiusAndAngle(ScreenUtils.scaleText(6.8f), 270);
		rotateWalk.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1);
		monster.updateCounter.set(1);
		monster.setModels(myTransition);
		innerView.setModels(rotateWalk, models);
		innerView.loadResources();

		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START
						| Gravity.TOP);
		innerView.setLayoutParams(layoutParams);
		monster.setChildView(innerView);
		innerView.setRotation(40);
		return monster;
	}

	private static MonsterView createMonster6(Context context) {
		AnimationModel rotateWalk = new AnimationModel(0,
				false);
		AnimationModel models = new AnimationModel(1, false);
		final MonsterView monster = new MonsterView(context);
		monster.monsterType = 6;
		final GameImageViewInterpolated innerView = new GameImageViewInterpolated(
				context);
		ScreenUtils.applyScaledLayout(context.getResources(), monster, R.drawable.monster6_0,
				1);
		setStandardValues(monster);

		rotateWalk.setFrameIds(R.drawable.monster6_1,
				R.drawable.monster6_2, R.drawable.monster6_0);

		rotateWalk.setFrameOrder(0, 1, 0, 2);
		rotateWalk.setLooping(true);
		models.setFrameIds(R.drawable.monster6_3);
		models.setFrameOrder(0);
		rotateWalk.setFrameTicks(12);

		AnimationModel myTransition = new AnimationModel();
		myTransition.setRadiusAndAngle(ScreenUtils.scaleText(6.0f), 270);
		rotateWalk.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1);
		monster.updateCounter.set(1);
		monster.setModels(myTransition);
		innerView.setModels(rotateWalk, models);
		innerView.loadResources();

		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START
						| Gravity.TOP);
		innerView.setLayoutParams(layoutParams);
		monster.setChildView(innerView);
		innerView.setRotation(40);
		return monster;
	}

	private static MonsterView createMonster7(Context context) {
		AnimationModel rotateWalk = new AnimationModel(0,
				false);
		AnimationModel models = new AnimationModel(1, false);
		final MonsterView monster = new MonsterView(context);
		monster.monsterType = 7;
		final GameImageViewInterpolated innerView = new GameImageViewInterpolated(
				context);
		ScreenUtils.applyScaledLayout(context.getResources(), monster, R.drawable.monster7_0,
				1);
		setStandardValues(monster);

		rotateWalk.setFrameIds(R.drawable.monster7_1,
				R.drawable.monster7_2, R.drawable.monster7_0);

		rotateWalk.setFrameOrder(0, 1, 0, 2);
		rotateWalk.setLooping(true);
		models.setFrameIds(R.drawable.monster7_3);
		models.setFrameOrder(0);
		rotateWalk.setFrameTicks(12);

		AnimationModel myTransition = new AnimationModel();
		myTransition.setRadiusAndAngle(ScreenUtils.scaleText(6.0f), 270);
		rotateWalk.setWobble(AnimationModel.Wobble.Direction.RIGHT, 1);
		monster.updateCounter.set(1);
		monster.setModels(myTransition);
		innerView.setModels(rotateWalk, models);
		innerView.loadResources();

		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START
						| Gravity.TOP);
		innerView.setLayoutParams(layoutParams);
		monster.setChildView(innerView);
		innerView.setRotation(40);
		return monster;
	}

	/**
	 * Every factory calls this, so the wobble bound used by render is set in one place.
	 */
	private static void setStandardValues(MonsterView monster) {
		monster.edgeLimit = 40;
	}

	/**
	 * Hands the inner animated view, not this outer view, to the callback's onEnd. It does nothing
	 * while no child is attached.
	 */
	void addTo(PurchaseCallback drawContext) {
		if (imageView != null) {
			drawContext.onEnd(imageView);
		}
	}

	/**
	 * Only switches the inner view to slot 1; it changes no animation flags.
	 */
	public void showFirstModel() {
		if (imageView != null) {
			imageView.setCurrentModelIndex(1);
		}
	}

	/**
	 * Switches to slot 2 and turns animation on. Among these factories, only createMonster0 passes
	 * a third model to its inner view.
	 */
	public void playSecondModel() {
		if (imageView != null) {
			imageView.setCurrentModelIndex(2);
			imageView.setShouldAnimate(true);
		}
	}

	/**
	 * The index is changed first so that getCurrentModel returns the slot-0 model. That model is
	 * then stopped, flagged complete and set wobbling.
	 */
	public void resetModel() {
		if (imageView != null) {
			imageView.setCurrentModelIndex(0);
			AnimationModel model = imageView.getCurrentModel();
			if (model != null) {
				imageView.stopCurrentModel();
				model.setComplete(true);
				model.setWobbling(true);
			}
		}
	}

	/**
	 * Acts on this outer view's own current model, the transition model set by the factory, and
	 * forwards the flag to setBounce. The inner view and the isPaused field are left as they are.
	 */
	public void setPaused(boolean isPause) {
		AnimationModel model = getCurrentModel();
		if (model != null) {
			model.setBounce(isPause);
		}
	}

	@Override
	public void update(double dt) {
		super.update(dt);
	}

	/**
	 * The superclass renders first. Then, if the inner view's current model has spriteId 0 and an
	 * active wobble, its direction is flipped at the edges. With edgeLimit 40, a LEFT wobble at
	 * -40 or below calls turnRight, and a RIGHT wobble at 40 or above calls turnLeft. Any other
	 * combination, for example LEFT at 45 or RIGHT at -50, is left alone.
	 */
	@Override
	public void render(float alpha) {
		super.render(alpha);
		if (imageView == null) {
			return;
		}

		AnimationModel model = imageView.getCurrentModel();
		if (model != null) {
			// Only a current model whose spriteId is 0 gets the edge check; other sprite ids are
			// not touched here.
			int spriteId = model.spriteId;
			if (spriteId == 0) {
				// Reverse the wobble once it swings past the edge limit
				if (model.isWobbleActive()) {
					AnimationModel.Wobble wobble = model.getWobble();
					if (wobble.getDirection() == AnimationModel.Wobble.Direction.LEFT
							&& model.getWobbleAngle() <= -edgeLimit) {
						wobble.turnRight();
					} else if (wobble.getDirection() == AnimationModel.Wobble.Direction.RIGHT
							&& model.getWobbleAngle() >= edgeLimit) {
						wobble.turnLeft();
					}
				}
			}

		}

	}
}
