package com.calnedor.funfortoddlers;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Same layout as Dinosaur: its own model holds only radius and angle, while the child animatedView
 * holds the sprites, 0 swimming and 1 eating.
 */
public class Fish extends GameImageViewInterpolated {
	
	/**
	 * Mirrors the variant the fish was built from.
	 */
	int fishType;
	
	public boolean hasRotation = false;
	
	public boolean faceRight = false;
	
	public boolean alive = false;
	public boolean visible = false;
	
	/**
	 * Represents additional AniamtedView to hold sprite animatino.
	 */
	GameImageViewInterpolated animatedView;
	
	public Fish (Context context) {
		super (context);
	}
	
	/**
	 * Attaches a GameImageViewInterpolated view to this fish.
	 * @param animated The animated view to add.
	 */
	private void attachAnimatedView (GameImageViewInterpolated animated) {
		animatedView = animated;
		addView (animated);
	}
	
	/**
	 * Creates a Fish from the specified variant.
	 * @param variant   Variant of Fish to create.
	 * @param context   Context to use.
	 * @return The Fish that was created.
	 */
	static Fish create (int variant, Context context) {
		
		// Only variants 0 to 3 exist; any other value builds variant 0.
		switch (variant) {
		case 0: return createVariant0 (context);
		case 1: return createVariant1 (context);
		case 2: return createVariant2 (context);
		case 3: return createVariant3 (context);
		}
		
		return createVariant0 (context);
		
	}
	
	private static Fish createVariant0 (Context context) {
		Resources res = context.getResources ();
		
		AnimationModel spr  = new AnimationModel (0, false);
		AnimationModel spr2 = new AnimationModel (1, false);
		
		Fish fish = new Fish (context);
		GameImageViewInterpolated animatedView = new GameImageViewInterpolated (context);
		
		// Variants 0 and 1 are scaled by 1.25, variants 2 and 3 by 1.2. The child's layout params
		// later copy this size, so this must come first.
		ScreenUtils.applyScaledLayout (res, fish, R.drawable.fish0_0, 1.25f);
		
		spr.setFrameIds (R.drawable.fish0_0, R.drawable.fish0_1);
		// Starts on the second frame; the cycle alternates fish0_1 and fish0_0.
		spr.setFrameOrder (1, 0);
		spr.setReady (true);
		spr.setFrameTicks (12);
		
		spr2.setFrameIds (R.drawable.fish0_2);
		// A single frame listed twice, so the eating pose lasts two entries.
		spr2.setFrameOrder (0, 0);
		
		fish.fishType = 0;
		
		// Magic model only used to hold same radius and angle of 
		// animated view. This model does not get animated.
		AnimationModel magicO = new AnimationModel ();
		// Unlike Dinosaur, the radius is scaled to the screen. Variants 0 and 1 use angle 180 and
		// faceRight; variants 2 and 3 use angle 0 and hasRotation.
		magicO.setRadiusAndAngle (ScreenUtils.scaleText (2.8f), 180);
		
		// set up models with as sprite animation at index 0
		fish.setModels (magicO);
		animatedView.setModels (spr, spr2);
		animatedView.loadResources ();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
			fish.getLayoutParams ().width,
			fish.getLayoutParams ().height,
			Gravity.TOP | Gravity.START
		);
		animatedView.setLayoutParams (params);
		
		// fish should serve as background of
		// animated view
		fish.attachAnimatedView (animatedView);
		fish.faceRight = true;
		return fish;
	}
	
	private static Fish createVariant1 (Context context) {
		Resources res = context.getResources ();
		
		AnimationModel spr  = new AnimationModel (0, false);
		AnimationModel spr2 = new AnimationModel (1, false);
		
		Fish fish = new Fish (context);
		GameImageViewInterpolated animatedView = new GameImageViewInterpolated (context);
		
		ScreenUtils.applyScaledLayout (res, fish, R.drawable.fish1_0, 1.25f);

		spr.setFrameIds (R.drawable.fish1_0, R.drawable.fish1_1, R.drawable.fish1_2);
		// Four entries over three frames: fish1_1 shows twice per cycle.
		spr.setFrameOrder (1, 0, 1, 2);
		spr.setReady (true);
		spr.setFrameTicks (12);
		
		spr2.setFrameIds (R.drawable.fish1_3);
		spr2.setFrameOrder (0, 0);
		
		fish.fishType = 1;
		
		// Magic model only used to hold same radius and angle of 
		// animated view. This model does not get animated.
		AnimationModel magicO = new AnimationModel ();
		magicO.setRadiusAndAngle (ScreenUtils.scaleText (2.6f), 180);

		// set up models with as sprite animation at index 0
		fish.setModels (magicO);
		animatedView.setModels (spr, spr2);
		animatedView.loadResources ();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
			fish.getLayoutParams ().width,
			fish.getLayoutParams ().height,
			Gravity.TOP | Gravity.START
		);
		animatedView.setLayoutParams (params);

		// fish should serve as background of
		// animated view
		fish.attachAnimatedView (animatedView);
		fish.faceRight = true;
		return fish;
	}
	
	private static Fish createVariant2 (Context context) {
		Resources res = context.getResources ();
		
		AnimationModel spr  = new AnimationModel (0, false);
		AnimationModel spr2 = new AnimationModel (1, false);
		
		Fish fish = new Fish (context);
		GameImageViewInterpolated animatedView = new GameImageViewInterpolated (context);
		
		ScreenUtils.applyScaledLayout (res, fish, R.drawable.fish2_0, 1.2f);
		
		spr.setFrameIds (R.drawable.fish2_0, R.drawable.fish2_1, R.drawable.fish2_2);
		spr.setFrameOrder (1, 0, 1, 2);
		spr.setReady (true);
		spr.setFrameTicks (12);
		
		spr2.setFrameIds (R.drawable.fish2_3);
		spr2.setFrameOrder (0, 0);

		fish.fishType = 2;
		
		// Magic model only used to hold same radius and angle of 
		// animated view. This model does not get animated.
		AnimationModel magicO = new AnimationModel ();
		magicO.setRadiusAndAngle (ScreenUtils.scaleText (3.2f), 0);

		// set up models with as sprite animation at index 0
		fish.setModels (magicO);
		animatedView.setModels (spr, spr2);
		animatedView.loadResources ();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
			fish.getLayoutParams ().width,
			fish.getLayoutParams ().height,
			Gravity.TOP | Gravity.START
		);
		animatedView.setLayoutParams (params);

		// fish should serve as background of
		// animated view
		fish.attachAnimatedView (animatedView);
		
		fish.hasRotation = true;
		return fish;
	}
	
	private static Fish createVariant3 (Context context) {
		Resources res = context.getResources ();
		
		AnimationModel spr  = new AnimationModel (0, false);
		AnimationModel spr2 = new AnimationModel (1, false);
		
		Fish fish = new Fish (context);
		GameImageViewInterpolated animatedView = new GameImageViewInterpolated (context);
		
		ScreenUtils.applyScaledLayout (res, fish, R.drawable.fish3_0, 1.2f);
	
		spr.setFrameIds (R.drawable.fish3_0, R.drawable.fish3_1);
		spr.setFrameOrder (1, 0);
		spr.setReady (true);
		spr.setFrameTicks (12);
		
		spr2.setFrameIds (R.drawable.fish3_2, R.drawable.fish3_3, R.drawable.fish3_4);
		// Six entries over three frames; fish3_4 holds for two entries at the end.
		spr2.setFrameOrder (0, 1, 2, 1, 2, 2);
	
		fish.fishType = 3;
		
		// Magic model only used to hold same radius and angle of 
		// animated view. This model does not get animated.
		AnimationModel magicO = new AnimationModel ();
		magicO.setRadiusAndAngle (ScreenUtils.scaleText (2.6f), 0);

		// set up models with as sprite animation at index 0
		fish.setModels (magicO);
		animatedView.setModels (spr, spr2);
		animatedView.loadResources ();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
			fish.getLayoutParams ().width,
			fish.getLayoutParams ().height,
			Gravity.TOP | Gravity.START
		);
		animatedView.setLayoutParams (params);

		// fish should serve as background of
		// animated view
		fish.attachAnimatedView (animatedView);
		
		fish.hasRotation = true;
		return fish;
	}

	/**
	 * Registers only the child sprite view; does nothing if no child is attached.
	 */
	void addTo (PurchaseCallback callback) {
		
		if (animatedView != null) {
			
			callback.onEnd (animatedView);
			
		}
		
	}
	
	/**
	 * Marks the eating sprite complete before setting state 1, without stopping it first.
	 */
	public void setEatingState () {
		if (this.animatedView != null) {
			this.animatedView.setCurrentModelIndex (1);
			AnimationModel currentModel = this.animatedView.getCurrentModel ();
			if (currentModel != null) {
				currentModel.setComplete (true);
			}
			updateCounter.set (1);
		}
	}
	
	/**
	 * The model is stopped before its flags are set; swimming always turns wobble on.
	 */
	public void setSwimmingState () {
		if (this.animatedView != null) {
			this.animatedView.setCurrentModelIndex (0);
			updateCounter.set (0);
			AnimationModel currentModel = this.animatedView.getCurrentModel ();
			if (currentModel != null) {

				this.animatedView.stopCurrentModel();
				currentModel.setComplete (true);
				currentModel.setWobbling(true);
			}
		}
	}
	
	/**
	 * Sets the bounce flag on the current model of this view.
	 * @param newFlag Flag value to set.
	 */
	public void setCurrentModelFlag (boolean newFlag) {

		AnimationModel currentModel = getCurrentModel ();
		if (currentModel != null) {
			currentModel.setBounce (newFlag);
		}

	}

}
