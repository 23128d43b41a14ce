/*
 * Moves the listener's animal to the barn through its game fragment, but only when that fragment's
 * z() returns non-null.
 */
package com.calnedor.funfortoddlers;

class AnimationEndRunnable implements Runnable {
    final ButtonAnimatorListener buttonListener;

    AnimationEndRunnable(ButtonAnimatorListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public void run() {
        if (buttonListener.gameFragment.z() != null) {
            buttonListener.gameFragment.moveAnimalToBarn(buttonListener.animal);
        }
    }
}
