package com.calnedor.funfortoddlers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * View that keeps only a placeholder model for radius and angle, while the child animatedView
 * holds the sprites: 0 moving, 1 walking, 2 hurt or fallen. The state setters switch the child's
 * model index and set state.
 */
public class Dinosaur extends GameImageViewInterpolated {
	
	/**
	 * These flags start true, and the hurt and fallen setters change them together.
	 */
	public boolean canRotate =true;
	public boolean canRotateFront =true;
	public boolean isFlying=true;
	public boolean canMoveUp=true;
	public boolean flipped=false;
	public boolean hidden=false;
	
	
	public int frame,index;
	
	/**
	 * The variant of this Dinosaur.
	 */
	int variant,rotationDegrees;
	
	private FlyingObjectView.RotationMode rotationMode;
	
	/**
	 * Bound that render applies to the moving sprite's wobble angle; setStandardValues sets it to
	 * 40.
	 */
	private int rotationLimit;
	
	/**
	 * Represents additional AniamtedView to hold sprite animatino.
	 */
	GameImageViewInterpolated animatedView;

	/**
	 * The hitbox of the Dino.
	 */
	private RectF hitBox;
	
	/**
	 * Creates a Dinosaur with the given context.
	 * @param context Context to use.
	 */
	public Dinosaur (Context context) {
		super (context);
	}
	
	/**
	 * Attaches a GameImageViewInterpolated view to this dino.
	 * @param animated The animated view to add.
	 */
	private void attachAnimatedView (GameImageViewInterpolated animated) {
		animatedView = animated;
		addView (animated);
	}

	/**
	 * Creates a Dinosaur from the specified variant.
	 * @param variant   Variant of Dinsoaur to create.
	 * @param context   Context to use.
	 * @return The Dinoasaur that was created.
	 */
	static Dinosaur create (int variant, Context context) {
		
		// Only variants 0 to 4 exist; any other value, including a negative one, builds variant 0.
		switch (variant) {
		case 0: return createVariant0 (context);
		case 1: return createVariant1 (context);
		case 2: return createVariant2 (context);
		case 3: return createVariant3 (context);
		case 4: return createVariant4 (context);
		}
		
		return createVariant0 (context);
		
	}
	
	/**
	 * Creates a dinosaur using the first color scheme.
	 * @param context Context to use.
	 * @return The dinosaur that was created.
	 */
	private static Dinosaur createVariant0 (Context context) {
		Resources res = context.getResources();
		
		AnimationModel spr  = new AnimationModel (0, false);
		AnimationModel spr2 = new AnimationModel (1, false);
		AnimationModel spr3 = new AnimationModel (2, false);
		
		Dinosaur dinosaur = new Dinosaur (context);
		GameImageViewInterpolated animatedView = new GameImageViewInterpolated (context);

		// The child's layout params below copy this view's width and height, so the scaled layout
		// has to be applied first.
		ScreenUtils.applyScaledLayout (res, dinosaur, R.drawable.dino0_0, 1.2f);
		setStandardValues (dinosaur);

		// dino0_1 is listed twice, so one four-entry cycle shows it twice. At 12 ticks per entry
		// that is 48 ticks per cycle.
		spr.setFrameIds (R.drawable.dino0_1, R.drawable.dino0_2, R.drawable.dino0_1, R.drawable.dino0_0);
		spr.setFrameOrder (AnimationModel.buildIdentityOrder (spr.getFrameIds ()));
		spr.setReady (true);
		spr.setFrameTicks (12);
		
		spr2.setFrameIds (R.drawable.dino0_3);
		spr2.setFrameOrder (0);
		
		// Hurt and fallen use this two-frame sprite.
		spr3.setFrameIds (R.drawable.dino0_4, R.drawable.dino0_5);
		spr3.setFrameOrder (0, 1);
		spr3.setReady (true);
		
		dinosaur.variant = 0;
		
		// Magic model only used to hold same radius and angle of 
		// animated view. This model does not get animated.
		AnimationModel magicO = new AnimationModel ();
		// The angle differs per variant (110, 130, 160, 60, 60), while the radius stays at a raw
		// 5.8 that is not passed through ScreenUtils.scaleToScreen.
		magicO.setRadiusAndAngle (5.8f, 110);
		
		// The wobble starts toward the right; render reverses it once it reaches plus or minus
		// rotationLimit.
		spr.setWobble (AnimationModel.Wobble.Direction.RIGHT, 1.f);
		PixelEffectView.PixelColor pixelEffect = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_DARK_BLUE;
		
		// set up models with as sprite animation at index 0
		dinosaur.setModels (magicO);
		animatedView.setModels (spr, spr2, spr3);
		animatedView.loadResources ();
		// Same size as the dinosaur and pinned top-start, so the sprite lies exactly over its
		// parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
			dinosaur.getLayoutParams ().width,
			dinosaur.getLayoutParams ().height,
			Gravity.TOP | Gravity.START
		);
		animatedView.setLayoutParams (params);

		// dinosaur should serve as background of
		// animated view
		dinosaur.attachAnimatedView (animatedView);
		return dinosaur;
	
	}
	
	/**
	 * Creates a dinosaur using the second colour scheme.
	 * @param context Context to use.
	 * @return The dinosaur that was created.
	 */
	private static Dinosaur createVariant1 (Context context) {
		
		Resources res = context.getResources ();

		AnimationModel spr  = new AnimationModel (0, false);
		AnimationModel spr2 = new AnimationModel (1, false);
		AnimationModel spr3 = new AnimationModel (2, false);

		Dinosaur dinosaur = new Dinosaur (context);
		GameImageViewInterpolated animatedView = new GameImageViewInterpolated (context);
		
		ScreenUtils.applyScaledLayout (res, dinosaur, R.drawable.dino1_0, 1.2f);
		setStandardValues (dinosaur);
		
		spr.setFrameIds (R.drawable.dino1_1, R.drawable.dino1_2, R.drawable.dino1_1, R.drawable.dino1_0);
		spr.setFrameOrder (AnimationModel.buildIdentityOrder (spr.getFrameIds ()));
		spr.setReady (true);
		spr.setFrameTicks (12);
		
		spr2.setFrameIds (R.drawable.dino1_3);
		spr2.setFrameOrder (0);
		
		spr3.setFrameIds (R.drawable.dino1_4, R.drawable.dino1_5);
		spr3.setFrameOrder (0, 1);
		spr3.setReady (true);
		
		dinosaur.variant = 1;
		
		// Magic model only used to hold same radius and angle of 
		// animated view. This model does not get animated.
		AnimationModel magicO = new AnimationModel ();
		magicO.setRadiusAndAngle (5.8f, 130);
		
		spr.setWobble (AnimationModel.Wobble.Direction.RIGHT, 1.f);
		PixelEffectView.PixelColor pixelEffect = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_ORANGE;
		
		// set up models with as sprite animation at index 0
		dinosaur.setModels (magicO);
		animatedView.setModels (spr, spr2, spr3);
		animatedView.loadResources ();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
			dinosaur.getLayoutParams ().width,
			dinosaur.getLayoutParams ().height,
			Gravity.TOP | Gravity.START
		);
		animatedView.setLayoutParams (params);

		// dinosaur should serve as background of
		// animated view
		dinosaur.attachAnimatedView (animatedView);
		
		// Only this variant starts tilted, by 5 degrees of view rotation.
		dinosaur.setRotation (5);
		
		return dinosaur;
		
	}
	
	/**
	 * Creates a dinosaur using the third colour scheme.
	 * @param context Context to use.
	 * @return The dinosaur that was created.
	 */
	private static Dinosaur createVariant2 (Context context) {

		Resources res = context.getResources ();

		AnimationModel spr  = new AnimationModel (0, false);
		AnimationModel spr2 = new AnimationModel (1, false);
		AnimationModel spr3 = new AnimationModel (2, false);

		Dinosaur dinosaur = new Dinosaur (context);
		GameImageViewInterpolated animatedView = new GameImageViewInterpolated (context);
		
		ScreenUtils.applyScaledLayout (res, dinosaur, R.drawable.dino2_0, 1.2f);
		setStandardValues (dinosaur);
		
		spr.setFrameIds (R.drawable.dino2_1, R.drawable.dino2_2, R.drawable.dino2_1, R.drawable.dino2_0);
		spr.setFrameOrder (AnimationModel.buildIdentityOrder (spr.getFrameIds ()));
		spr.setReady (true);
		spr.setFrameTicks (12);
	
		spr2.setFrameIds (R.drawable.dino2_3);
		spr2.setFrameOrder (0);
		
		spr3.setFrameIds (R.drawable.dino2_4, R.drawable.dino2_5);
		spr3.setFrameOrder (0, 1);
		spr3.setReady (true);
		
		dinosaur.variant = 2;
		
		// Magic model only used to hold same radius and angle of 
		// animated view. This model does not get animated.
		AnimationModel magicO = new AnimationModel ();
		magicO.setRadiusAndAngle (5.8f, 160);
		
		spr.setWobble (AnimationModel.Wobble.Direction.RIGHT, 1.f);
		PixelEffectView.PixelColor pixelEffect = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_GREEN;
		
		// set up models with as sprite animation at index 0
		dinosaur.setModels (magicO);
		animatedView.setModels (spr, spr2, spr3);
		animatedView.loadResources ();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
			dinosaur.getLayoutParams ().width,
			dinosaur.getLayoutParams ().height,
			Gravity.TOP | Gravity.START
		);
		animatedView.setLayoutParams (params);

		// dinosaur should serve as background of
		// animated view
		dinosaur.attachAnimatedView (animatedView);
		
		return dinosaur;
		
	}
	
	/**
	 * Creates a dinosaur using the fourth colour scheme.
	 * @param context Context to use.
	 * @return The dinosaur that was created.
	 */
	private static Dinosaur createVariant3 (Context context) {

		Resources res = context.getResources ();

		AnimationModel spr  = new AnimationModel (0, false);
		AnimationModel spr2 = new AnimationModel (1, false);
		AnimationModel spr3 = new AnimationModel (2, false);

		Dinosaur dinosaur = new Dinosaur (context);
		GameImageViewInterpolated animatedView = new GameImageViewInterpolated (context);
		
		ScreenUtils.applyScaledLayout (res, dinosaur, R.drawable.dino3_0, 1.2f);
		setStandardValues (dinosaur);
		
		spr.setFrameIds (R.drawable.dino3_1, R.drawable.dino3_2, R.drawable.dino3_1, R.drawable.dino3_0);
		spr.setFrameOrder (AnimationModel.buildIdentityOrder (spr.getFrameIds ()));
		spr.setReady (true);
		spr.setFrameTicks (12);
		
		spr2.setFrameIds (R.drawable.dino3_3);
		spr2.setFrameOrder (0);
		
		spr3.setFrameIds (R.drawable.dino3_4, R.drawable.dino3_5);
		spr3.setFrameOrder (0, 1);
		spr3.setReady (true);
		
		dinosaur.variant = 3;
		
		// Magic model only used to hold same radius and angle of 
		// animated view. This model does not get animated.
		AnimationModel magicO = new AnimationModel ();
		magicO.setRadiusAndAngle (5.8f, 60);
		
		spr.setWobble (AnimationModel.Wobble.Direction.RIGHT, 1.f);
		PixelEffectView.PixelColor pixelEffect = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_PURPLE;
		
		// set up models with as sprite animation at index 0
		dinosaur.setModels (magicO);
		animatedView.setModels (spr, spr2, spr3);
		animatedView.loadResources ();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
			dinosaur.getLayoutParams ().width,
			dinosaur.getLayoutParams ().height,
			Gravity.TOP | Gravity.START
		);
		animatedView.setLayoutParams (params);

		// dinosaur should serve as background of
		// animated view
		dinosaur.attachAnimatedView (animatedView);

		return dinosaur;
		
	}
	
	/**
	 * Creates a dinosaur using the fifth colour scheme.
	 * @param context Context to use.
	 * @return The dinosaur that was created.
	 */
	private static Dinosaur createVariant4 (Context context) {
		
		Resources res = context.getResources ();

		AnimationModel spr  = new AnimationModel (0, false);
		AnimationModel spr2 = new AnimationModel (1, false);
		AnimationModel spr3 = new AnimationModel (2, false);

		Dinosaur dinosaur = new Dinosaur (context);
		GameImageViewInterpolated animatedView = new GameImageViewInterpolated (context);
		
		ScreenUtils.applyScaledLayout (res, dinosaur, R.drawable.dino4_0, 1.2f);
		setStandardValues (dinosaur);
		
		spr.setFrameIds (R.drawable.dino4_1, R.drawable.dino4_2, R.drawable.dino4_1, R.drawable.dino4_0);
		spr.setFrameOrder (AnimationModel.buildIdentityOrder (spr.getFrameIds ()));
		spr.setReady (true);
		spr.setFrameTicks (12);
		
		spr2.setFrameIds (R.drawable.dino4_3);
		spr2.setFrameOrder (0);
		
		spr3.setFrameIds (R.drawable.dino4_4, R.drawable.dino4_5);
		spr3.setFrameOrder (0, 1);
		spr3.setReady (true);
		
		dinosaur.variant = 4;
		
		// Magic model only used to hold same radius and angle of 
		// animated view. This model does not get animated.
		AnimationModel magicO = new AnimationModel ();
		magicO.setRadiusAndAngle (5.8f, 60);
		
		spr.setWobble (AnimationModel.Wobble.Direction.RIGHT, 1.f);
		PixelEffectView.PixelColor pixelEffect = PixelEffectView.PixelColor.PIXEL_EFFECT_COLOR_BROWN;
		
		// set up models with as sprite animation at index 0
		dinosaur.setModels (magicO);
		animatedView.setModels (spr, spr2, spr3);
		animatedView.loadResources ();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
			dinosaur.getLayoutParams ().width,
			dinosaur.getLayoutParams ().height,
			Gravity.TOP | Gravity.START
		);
		animatedView.setLayoutParams (params);

		// dinosaur should serve as background of
		// animated view
		dinosaur.attachAnimatedView (animatedView);

		return dinosaur;
		
	}
			
	/**
	 * Sets standard values.
	 * @param dinosaur Dinosaur whose values to set.
	 */
	private static void setStandardValues (Dinosaur dinosaur) {
	
		// Shared by all five variants, so a change here affects every dinosaur. The hit box
		// corners give a span of 0.60 wide by 0.52 high (0.72 - 0.12, 0.7 - 0.18).
		dinosaur.rotationMode = FlyingObjectView.RotationMode.FLYINGOBJECT_ROTATION_HALF;
		dinosaur.rotationLimit = 40;
		dinosaur.rotationDegrees = 360;
		dinosaur.hitBox = new RectF (0.12f, 0.18f, 0.72f, 0.7f);
		
	}
	
	/**
	 * Registers only the child sprite view, not the dinosaur itself; does nothing if no child is
	 * attached.
	 */
	void addTo (PurchaseCallback callback) {
		
		if (animatedView != null) {
			
			callback.onEnd (animatedView);
			
		}
		
	}
	
	/**
	 * Unlike the other state setters, this neither stops the model nor sets complete or wobble
	 * flags on it.
	 */
	public void react () {
		if (this.animatedView != null) {
			this.animatedView.setCurrentModelIndex (1);
			AnimationModel currentModel = this.animatedView.getCurrentModel ();
			updateCounter.set (1);
		}
	}
	
	/**
	 * The model is stopped before its complete and wobble flags are set, so it resumes with the
	 * new flags.
	 */
	public void setIdle(boolean complete, boolean showWobble) {
		if (this.animatedView != null) {
			this.animatedView.setCurrentModelIndex (0);
			updateCounter.set (0);
			AnimationModel currentModel = this.animatedView.getCurrentModel ();
			if (currentModel != null) {

				this.animatedView.stopCurrentModel();
				currentModel.setComplete (complete);
				currentModel.setWobbling(showWobble);
			}
		}
	}
	
	/**
	 * Grounds the dinosaur: flying, rotation and moving up are turned off, while front rotation
	 * stays allowed.
	 */
	public void startMoving() {
		if (this.animatedView != null) {
			this.animatedView.setCurrentModelIndex (2);
			this.canRotateFront=true;
			this.isFlying=false;
			this.canRotate=false;
			this.canMoveUp=false;
			updateCounter.set (2);
			AnimationModel currentModel = this.animatedView.getCurrentModel ();
			if (currentModel != null) {
				currentModel.setComplete (true);
			}
		}
	}
	
	/**
	 * Uses the same sprite and flags as the hurt state, but state 4. It also turns wobble off and
	 * flips the placeholder model.
	 */
	public void setFallenState() {
		if (this.animatedView != null) {
			this.animatedView.setCurrentModelIndex (2);
			this.canRotateFront=true;
			this.isFlying=false;
			this.canRotate=false;
			this.canMoveUp=false;
			updateCounter.set (4);
			AnimationModel currentModel = this.animatedView.getCurrentModel ();
			if (currentModel != null) {
				currentModel.setComplete (true);
				currentModel.setWobbling(false);
			}
			AnimationModel currentModel2 = this.getCurrentModel ();
			if (currentModel2 != null) {
				// This angle is on the dinosaur's own placeholder model, not the sprite, so the
				// whole figure is turned over.
				currentModel2.setAngle (180);
			}
		}
	}
	
	/**
	 * Sets the bounce flag on the current model of this view.
	 * @param newFlag Flag value to set.
	 */
	public void setMoving (boolean newFlag) {

		AnimationModel currentModel = getCurrentModel ();
		if (currentModel != null) {
			currentModel.setBounce (newFlag);
		}

	}

	@Override
	public void update (double deltaTime) {
		super.update (deltaTime);
	}
	
	/**
	 * Reverses the wobble of sprite 0 at the bounds. With rotationLimit 40, a right-moving wobble
	 * turns left at 40 or more, and a left-moving one turns right at -40 or less.
	 */
	@Override
	public void render (float alpha) {
		
		super.render (alpha);
		
		// update animatedView if any
		GameImageViewInterpolated animatedView = this.animatedView; 
		if (animatedView == null) return;
		
		AnimationModel currentModel = animatedView.getCurrentModel ();
		if (currentModel == null) return;
		
		// model should always be sprite of spriteID = 0
		if (currentModel.spriteId == 0) {
			
			if (currentModel.isWobbleActive ()) {
				
				AnimationModel.Wobble wobble = currentModel.getWobble ();
				if (wobble.getDirection () == AnimationModel.Wobble.Direction.LEFT &&
					currentModel.getWobbleAngle () <= -rotationLimit) {
					wobble.turnRight ();
				}
				else if (wobble.getDirection () == AnimationModel.Wobble.Direction.RIGHT &&
					currentModel.getWobbleAngle () >= rotationLimit) {
					wobble.turnLeft ();
				}
			
			}
			
		}
		
	}
	
	/**
	 * Always targets models[0], the moving sprite, whatever model is current. Toggling it while
	 * walking or hurt only shows once setIdle switches back.
	 */
	public void setShouldRotateFront(boolean shouldRotateFront) {
		
		if (this.animatedView == null) {
			return;
		}
		
		AnimationModel firstModel = this.animatedView.getModels()[0];
		if (firstModel != null) {
			firstModel.setWobbling (shouldRotateFront);
		}
		
	}

}
