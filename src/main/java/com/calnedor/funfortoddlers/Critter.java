/*
 * A game view whose two synchronized methods switch the current animation model to a clicked or an
 * idle pose, each moving the view vertically by the given offset.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;

public class Critter extends GameImageViewInterpolated {
	
	public int clickFrame =0;
	public int idleFrame =0;
	public boolean isIdle =false;
	public int frameIndex =0;
	public int idleIndex =0;
	public boolean clicked =false;

	public Critter (Context context) {
		super (context);
	}
	
	public synchronized void setClickedImages(float y) {
		AnimationModel currentModel = getCurrentModel ();
		if (currentModel  != null) {
			currentModel.setComplete(false);
			currentModel.setBounce(false);
			playCurrentModel();
			setY(getY()+y);
			// Shows the third frame as background, so the current model needs at least three
			// frames.
			ScreenUtils.setViewBackground(this,currentModel.getFrames()[2]);
			currentModel.setBounce(true);
		}
	}

	public synchronized void setIdleImages(float y){
		AnimationModel currentModel = getCurrentModel ();
		if (currentModel  != null) {
			currentModel.setComplete(false);
			currentModel.setBounce(false);
			resetAnimations();
			playCurrentModel();
			setY(getY()+y);
			// Unlike the click path, the idle path marks the model complete after replay.
			currentModel.setComplete(true);
			currentModel.setBounce(true);
		}
	}
	
}
