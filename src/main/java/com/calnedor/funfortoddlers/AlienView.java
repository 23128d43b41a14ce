/*
 * Builds one of five coloured alien sprites and switches them between idle, moving and reward
 * animations. The static create picks a per-colour factory. Each factory sizes the outer AlienView
 * from that colour's base drawable and gives it a single radius-and-angle model. It then fills an
 * inner full-size GameImageViewInterpolated with three AnimationModels at indices 0 (idle), 1
 * (moving) and 2 (reward balloons). startMoving, resetToIdle and showReward select one of those
 * indices on the inner view and set updateCounter to the same index; they do nothing until
 * attachView has stored the inner view, which only the factories do.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public class AlienView extends GameImageViewInterpolated {
	
	/**
	 * Set by each factory to 0 to 4, matching the case in create that chose it; create maps any
	 * unknown input to 0.
	 */
	int colorIndex;
	/**
	 * Child view that plays the idle, moving and reward animations; it stays null for an AlienView
	 * built with the public constructor alone, and then the state methods below do nothing.
	 */
	GameImageViewInterpolated interpolatedView;
	int fullWidth;
	int fullHeight;
	float originalViewLeft, originalViewTop;
	public int sortOrder;
	public String colorName;
	/**
	 * Player ids that saveState hands to removePlayerLater; each starts at -1.
	 */
	private int savedStateA = -1, savedStateB = -1, savedStateC = -1;
	HideSnowPuzzleFragment.HidingSpot modelState = new HideSnowPuzzleFragment.HidingSpot();

	
	public AlienView(Context context) {
		super(context);
	}


	/**
	 * Keeps the reference the state methods use and adds the view as a child, so it is laid out
	 * inside this alien's frame.
	 */
	private void attachView(GameImageViewInterpolated view) {
		interpolatedView = view;
		addView(view);
	}


	/**
	 * Maps a colour index to its factory: 0 orange, 1 green, 2 blue, 3 purple, 4 pink. Any other
	 * value, negative or too large, falls through to orange, so create(7, ctx) returns an alien
	 * whose colorIndex is 0, not 7.
	 */
	static AlienView create(int colorIndex, Context context)
	{

		switch (colorIndex) 
		{
			case 0:
				return createOrangeAlien(context);
			case 1:
				return createGreenAlien(context);
			case 2:
				return createBlueAlien(context);
			case 3:
				return createPurpleAlien(context);
			case 4:
				return createPinkAlien(context);
			default:
				return createOrangeAlien(context);
		}
	}

	/**
	 * Builds the orange alien: outer size from alien0_0 at scale 1, idle frames at 12 ticks each,
	 * a two-frame moving cycle with a 500 ms frame period, and a two-frame balloon reward. Only
	 * this factory passes true as the second AnimationModel argument for the idle and moving
	 * models.
	 */
	private static AlienView createOrangeAlien(Context context) {
			AnimationModel idleModel = new AnimationModel(0, true);
			AnimationModel movingModel = new AnimationModel(1, true);

			AlienView alien = new AlienView(context);
		    GameImageViewInterpolated view = new GameImageViewInterpolated(context);
		    
	    	ScreenUtils.applyScaledLayout(context.getResources(), alien, R.drawable.alien0_0, 1.f);
	    	idleModel.setFrameIds(R.drawable.alien0_1, R.drawable.alien0_2, R.drawable.alien0_1, R.drawable.alien0_0);
	    	idleModel.setFrameOrder(0, 1, 0, 2);
	    	idleModel.setReady(true);
	    	idleModel.setFrameTicks(12);
	    	
	    	movingModel.setFrameIds(R.drawable.alien0_3, R.drawable.alien0_0);
	    	// The order lists each of the two moving frames twice in a row.
	    	movingModel.setFrameOrder(0,0,1,1);
	    	movingModel.setFramePeriodMs(500);
         	alien.colorIndex = 0;
	    	alien.colorName = "orange";
	    	
		    AnimationModel winnerModel = new AnimationModel(2, false);
		    winnerModel.setFrameIds(R.drawable.winteralien_alien0_rewardballon0, R.drawable.winteralien_alien0_rewardballon1);
		    winnerModel.setFrameOrder(0,1);
		    winnerModel.setFrameTicks(12);
		    winnerModel.setReady(true);

		    
	    	//need a best model
		    AnimationModel bestModel = new AnimationModel();
	    	// The outer alien gets only this one model, holding a screen-scaled radius and a
	    	// 180-degree angle; the three animations live on the inner view instead.
	    	double angle = 180.0;
	    	float radius = ScreenUtils.scaleText(2.8f);
	    	bestModel.setRadiusAndAngle(radius, angle) ;			    	
	    	
	    	alien.setModels(bestModel);
	    	
	    	// Position matters: startMoving, resetToIdle and showReward select models 1, 0 and 2
	    	// by index, so idle, moving and reward must be passed in this order.
	    	view.setModels(idleModel, movingModel, winnerModel);   
	    	view.loadResources();
	    	// MATCH_PARENT makes the inner view fill the alien, whose size applyScaledLayout set
	    	// from the base drawable; TOP|START pins it to the top leading corner.
	    	view. setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP|Gravity.START));
	    	alien.attachView(view);
			return alien;
	}

	/**
	 * Same construction as the orange alien, with alien1 frames and colorIndex 1.
	 */
	private static AlienView createGreenAlien(Context context) {
			AnimationModel idleModel = new AnimationModel(0, false);
			AnimationModel movingModel = new AnimationModel(1, false);

		    AlienView alien = new AlienView(context);
		    GameImageViewInterpolated view = new GameImageViewInterpolated(context);
        	alien.colorName = "green";
        	ScreenUtils.applyScaledLayout(context.getResources(), alien, R.drawable.alien1_0, 1.f);
        	

	    	idleModel.setFrameIds(R.drawable.alien1_1, R.drawable.alien1_2, R.drawable.alien1_1, R.drawable.alien1_0);
	    	idleModel.setFrameOrder(0, 1, 0, 2);
	    	idleModel.setReady(true);
	    	idleModel.setFrameTicks(12);
	    	
	    	movingModel.setFrameIds(R.drawable.alien1_3, R.drawable.alien1_0);
	    	movingModel.setFrameOrder(0,0,1,1);
	    	movingModel.setFramePeriodMs(500);
         	alien.colorIndex = 1;
         	
	    	AnimationModel winnerModel = new AnimationModel(2, false);
	    	winnerModel.setFrameIds(R.drawable.winteralien_alien1_rewardballon0, R.drawable.winteralien_alien1_rewardballon1);
	    	winnerModel.setFrameOrder(0,1);
	    	winnerModel.setFrameTicks(12);
 	    	winnerModel.setReady(true);
			
		    AnimationModel bestModel = new AnimationModel();
	    	double angle = 180.0;
	    	float radius = ScreenUtils.scaleText(2.8f);
	    	bestModel.setRadiusAndAngle(radius, angle) ;			    	
	    	
	    	alien.setModels(bestModel);
	    	view.setModels(idleModel, movingModel, winnerModel);   
	    	
	    	view.loadResources();
	    	
	    	view. setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP|Gravity.START));
	    	alien.attachView(view);
			return alien;
	}
	
	/**
	 * Same construction with alien2 frames and colorIndex 2; colorIndex is assigned after the
	 * reward model is built, which changes nothing because no step here reads it.
	 */
	private static AlienView createBlueAlien(Context context) {
			AnimationModel idleModel = new AnimationModel(0, false);
			AnimationModel movingModel = new AnimationModel(1, false);

		    AlienView alien = new AlienView(context);
		    GameImageViewInterpolated view = new GameImageViewInterpolated(context);
       	
        	alien.colorName = "blue";
	    	ScreenUtils.applyScaledLayout(context.getResources(), alien, R.drawable.alien2_0, 1.f);
	    	idleModel.setFrameIds(R.drawable.alien2_1, R.drawable.alien2_2, R.drawable.alien2_1, R.drawable.alien2_0);
	    	idleModel.setFrameOrder(0, 1, 0, 2);
	    	idleModel.setReady(true);
	    	idleModel.setFrameTicks(12);
	    	
	    	movingModel.setFrameIds(R.drawable.alien2_3, R.drawable.alien2_0);
	    	movingModel.setFrameOrder(0,0,1,1);
	    	movingModel.setFramePeriodMs(500);
		    AnimationModel winnerModel = new AnimationModel(2, false);
    	    winnerModel.setFrameIds(R.drawable.winteralien_alien2_rewardballon0, R.drawable.winteralien_alien2_rewardballon1);
	    	winnerModel.setFrameOrder(0,1);
	    	winnerModel.setFrameTicks(12);
 	    	winnerModel.setReady(true);
         	alien.colorIndex = 2;		   
   	    			
		    AnimationModel bestModel = new AnimationModel();
	    	double angle = 180.0;
	    	float radius = ScreenUtils.scaleText(2.8f);
	    	bestModel.setRadiusAndAngle(radius, angle) ;			    	
	    	alien.setModels(bestModel);
	    	view.setModels(idleModel, movingModel, winnerModel);   
	    	view.loadResources();
	    	view. setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP|Gravity.START));
	    	alien.attachView(view);
			return alien;
	}
	
	
	/**
	 * Same construction with alien3 frames and colorIndex 3.
	 */
	private static AlienView createPurpleAlien(Context context) {
			AnimationModel idleModel = new AnimationModel(0, false);
			AnimationModel movingModel = new AnimationModel(1, false);

			AlienView alien = new AlienView(context);
		    GameImageViewInterpolated view = new GameImageViewInterpolated(context);
		    
        	alien.colorName = "purple";
	    	ScreenUtils.applyScaledLayout(context.getResources(), alien, R.drawable.alien3_0, 1.f);
	    	idleModel.setFrameIds(R.drawable.alien3_1, R.drawable.alien3_2, R.drawable.alien3_1, R.drawable.alien3_0);
	    	idleModel.setFrameOrder(0, 1, 0, 2);
	    	idleModel.setReady(true);
	    	idleModel.setFrameTicks(12);
	    	
	    	movingModel.setFrameIds(R.drawable.alien3_3, R.drawable.alien3_0);
	    	movingModel.setFrameOrder(0,0,1,1);
	    	movingModel.setFramePeriodMs(500);
		    AnimationModel winnerModel = new AnimationModel(2, false);
		    winnerModel.setFrameIds(R.drawable.winteralien_alien3_rewardballon0, R.drawable.winteralien_alien3_rewardballon1);
	    	winnerModel.setFrameOrder(0,1);
	    	winnerModel.setFrameTicks(12);
 	    	winnerModel.setReady(true);
         	alien.colorIndex = 3;		   
 	    	
		    AnimationModel bestModel = new AnimationModel();
	    	double angle = 180.0;
	    	float radius = ScreenUtils.scaleText(2.8f);
	    	bestModel.setRadiusAndAngle(radius, angle) ;			    	
	    	alien.setModels(bestModel);
	    	view.setModels(idleModel, movingModel, winnerModel);   
	    	view.loadResources();
	    	view. setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP|Gravity.START));
	    	alien.attachView(view);
			return alien;
	}
	
	
	
	/**
	 * Same construction with alien4 frames and colorIndex 4.
	 */
	private static AlienView createPinkAlien(Context context) {
			AnimationModel idleModel = new AnimationModel(0, false);
			AnimationModel movingModel = new AnimationModel(1, false);

			AlienView alien = new AlienView(context);
		    GameImageViewInterpolated view = new GameImageViewInterpolated(context);
		    
        	alien.colorName = "pink";
	    	ScreenUtils.applyScaledLayout(context.getResources(), alien, R.drawable.alien4_0, 1.f);
	    	idleModel.setFrameIds(R.drawable.alien4_1, R.drawable.alien4_2, R.drawable.alien4_1, R.drawable.alien4_0);
	    	idleModel.setFrameOrder(0, 1, 0, 2);
	    	idleModel.setReady(true);
	    	idleModel.setFrameTicks(12);
	    	
	    	movingModel.setFrameIds(R.drawable.alien4_3, R.drawable.alien4_0);
	    	movingModel.setFrameOrder(0,0,1,1);
	    	movingModel.setFramePeriodMs(500);
		    AnimationModel winnerModel = new AnimationModel(2, false);
		    winnerModel.setFrameIds(R.drawable.winteralien_alien4_rewardballon0, R.drawable.winteralien_alien4_rewardballon1);
	    	winnerModel.setFrameOrder(0,1);
	    	winnerModel.setFrameTicks(12);
 	    	winnerModel.setReady(true);
 	    	
         	alien.colorIndex = 4;		   
   	    			
		    AnimationModel bestModel = new AnimationModel();
	    	double angle = 180.0;
	    	float radius = ScreenUtils.scaleText(2.8f);
	    	bestModel.setRadiusAndAngle(radius, angle) ;			    	
	    	alien.setModels(bestModel);
	    	view.setModels(idleModel, movingModel, winnerModel);   
	    	view.loadResources();
	    	view. setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP|Gravity.START));
	    	alien.attachView(view);
			return alien;
	}
	
	
	/**
	 * Switches the inner view to the moving model (index 1) and starts it animating. Unlike
	 * resetToIdle and showReward it does not resize the alien, so the width from the last idle or
	 * reward switch stays.
	 */
	public void startMoving()
	{
		if( interpolatedView != null)
		{
			interpolatedView.setCurrentModelIndex(1);
			interpolatedView.setShouldAnimate(true);
			updateCounter.set(1);
		}

	}
	
	/**
	 * Returns to the idle model (index 0), resizes the alien's background width to that model's
	 * first frame (alienN_1 for colour N), then restarts animation.
	 */
	public void resetToIdle() {
		
		if( interpolatedView != null)
		{
			interpolatedView.setCurrentModelIndex(0);
			updateCounter.set(0);
			int[] allFrames = interpolatedView.getCurrentModel().getFrameIds();
			// The width comes from frame 0 of the model just selected, so setCurrentModelIndex
			// must run first, or the previous model's frame would size the alien.
			ScreenUtils.applyBackgroundWidth(getResources(), this, allFrames[0]);
			interpolatedView.setShouldAnimate(true);
		}
			
	}


	/**
	 * Selects the reward model (index 2), sizes the alien from its first balloon frame, marks the
	 * alien's own current model ready, then animates the inner view.
	 */
	public void showReward() {

		if( interpolatedView != null)
		{
			interpolatedView.setCurrentModelIndex(2);
			updateCounter.set(2);
			int[] allFrames = interpolatedView.getCurrentModel().getFrameIds();
			ScreenUtils.applyBackgroundWidth(getResources(), this, allFrames[0]);
			// Called on the alien itself, not the inner view, so this refers to the model set the
			// factory gave the alien through setModels; the null check covers an alien with no
			// model.
			AnimationModel currentModel = getCurrentModel();
	    	if( currentModel != null)
	    	{
	    		currentModel.setReady(true);
	    	}
			interpolatedView.setShouldAnimate(true);
		}

		
	}
	


	/**
	 * Queues removal of the three stored player ids on the given SoundLoader; synchronized on this
	 * alien so two calls cannot interleave.
	 */
	synchronized void saveState(SoundLoader rumbleThread)
	{
		rumbleThread.removePlayerLater(savedStateA);
		rumbleThread.removePlayerLater(savedStateB);
		rumbleThread.removePlayerLater(savedStateC);
	}

}
