/*
 * Runs a two-phase toddler game: first a drag-and-drop puzzle whose pieces fill outlined slots,
 * then a spaceship scene where tapping flying monsters makes more monsters pop out. onCreateView
 * builds the slots, the hidden draggable pieces and the exit button, and showNextPiece reveals one
 * group of slots and one piece at a time until onDrop counts the last piece and calls startReveal.
 * The reveal builds a backdrop, a SpaceshipView and sparkling stars. Tapping the ship releases the
 * first monster and starts a countdown; a 33rd registered monster or the countdown ends play
 * through endGame. Monsters are then flown into the ship and onMonsterGone counts them down to
 * gatherAliensIntoShip, showWinScreen and a curtain whose tap leaves through exitToMenu. Most
 * delayed steps run through the shared handler and re-check z() before touching views.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SpaceshipPuzzleFragment
 extends BaseFragment
 implements AppStateTracker.ReadyListener, DragListener, DropListener, ModelListener, AnimationListener
{
  /**
   * Maps a raw sound resource id to the SoundPool sample id returned by load; filled by loadSounds
   * and read by onDragStart for the pickup sound.
   */
  private SparseIntArray soundIdMap;
  /**
   * Routes taps to the non-drag views; views are added, removed and switched touchable or
   * untouchable through it as the game moves between phases.
   */
  private GlobalTouchController.ViewTouchDispatcher touchController;
  /**
   * Set by createButtonBackground to half the gap between the aspect-corrected button width and
   * the plain scaled width; initDraggablePieces subtracts it from every piece x, so the button
   * background must be created first, as onCreateView does.
   */
  private int layoutOffset;
  private SpaceshipView spaceship;
  /**
   * Number of monsters currently in play: registerMonster increments it, onMonsterGone decrements
   * it, and the createMonsterStage tables read it to choose the next monster. Atomic because it is
   * touched from animation callbacks and synchronized methods alike.
   */
  private AtomicInteger monsterCount;
  private ImageView curtain;
  private GameImageViewInterpolated flyingStars;
  private GameImageViewInterpolated danceStars;
  /**
   * Set once by the first successful compareAndSet in exitToMenu, so later taps or star events
   * cannot navigate a second time.
   */
  private AtomicBoolean exitRequested;
  private LoopSound gameLoop;
  private GameImageViewInterpolated backdrop;
  private ArrayList<FlyingObjectView> monsters;
  /**
   * Created in onCreateView with 45000 delay frames, started by the spaceship tap and stopped by
   * endGame; its timeout posts endGame.
   */
  private TimedTask countdownTimer;
  private LoopSound ufoLoop;
  /**
   * Becomes true once in sendMonstersAway; registerMonster uses it to mark monsters that appear
   * after that point as destroyed straight away.
   */
  private boolean monstersLeaving;
  /**
   * Chosen at random in onCreateView and fixed for the life of the view; createNextMonster maps 0
   * and 1 to the first two monster tables and any other value to the third.
   */
  private int babyStage;
  /**
   * The monster released by the spaceship; later monsters are inserted after it in both the view
   * order and the touch order, and only its first floor bounce gets the fixed 20 degree heading.
   */
  private FlyingObjectView firstMonster;
  private SoundLoader soundPlayer;
  /**
   * Per-slot offsets from the puzzle config that createSlots halves and subtracts from the doubled
   * positions to place each slot.
   */
  private Point[] mediumPositions;
  private ArrayList<View> alienViews;
  private int[] largeIds;
  private int[] mediumIds;
  /**
   * Index of the next group and draggable piece to reveal; showNextPiece reads it and then
   * increments it, so it equals the number of pieces shown so far.
   */
  private int dropIndex;
  private ImageView exitButton;
  /**
   * For each reveal step, the slot indexes whose outline views showNextPiece adds and makes
   * visible together with the matching draggable.
   */
  private int[][] groups;
  private AppStateTracker stateTracker;
  private int[] smallIds;
  /**
   * Slot positions from the config; createSlots rewrites these PointF objects in place while
   * placing the slots.
   */
  private PointF[] positions;
  private List<DragItem> draggables;
  private DragController dragController;
  private int[] soundIds;
  /**
   * Total number of pieces, equal to smallIds.length; onDrop starts the reveal when droppedCount
   * reaches it.
   */
  private int pieceCount;
  private int droppedCount;
  private ImageView exitView;
  /**
   * Per-piece values whose x and y initDraggablePieces uses as the original width and height of
   * the piece before scaling.
   */
  private Point[] centers;
  /**
   * Filled lazily by onDrop; createBackdrop reads element 0, so the reveal needs at least one
   * dropped piece.
   */
  private List<GameImageViewInterpolated> droppedViews;
  private PurchaseCallback sceneManager;
  private JakeDragLayer dragLayer;
  private PuzzleLayout puzzleConfig;
  private SoundPool soundPool;
  /**
   * When true, createSlots schedules onDrop calls for the pieces without any dragging, and
   * removeDroppedViews also detaches the draggable views from the touch controller.
   */
  private boolean autoDrop = false;
  /**
   * Number of pieces the auto-drop run drops; -1 means all draggables.
   */
  private int dropLimit = 9;
  
  // Bounces monsters off the screen edges and sends leaving ones into the spaceship.
  AnimationListener monsterListener = new AnimationListener.GameListenerAdapter()
  {
    // Cleared on the first floor contact of firstMonster so the fixed 20 degree heading is used
    // just once.
    boolean firstBounce = true;
    
    // Takes a destroyed monster out of play: it stops taking taps and clearing bounce keeps
    // onLayout from handling it again. It then animates over 2000 ms to a point a third of the way
    // across the spaceship and half the light height below the ship top, and its end calls
    // onMonsterGone, which decrements monsterCount and may start the final gathering.
    private void flyToShip(View view, AnimationModel model)
    {
      SpaceshipPuzzleFragment.this.touchController.setViewTouchable(view, false);
      model.setBounce(false);
      view.animate().x(SpaceshipPuzzleFragment.this.spaceship.getX() + SpaceshipPuzzleFragment.this.spaceship.getWidth() / 3.0F).y(SpaceshipPuzzleFragment.this.spaceship.getY() + SpaceshipPuzzleFragment.this.spaceship.light.getHeight() / 2.0F).setListener(new AnimatorListenerAdapter()
      {
        @Override
        public void onAnimationEnd(Animator animation)
        {
          super.onAnimationEnd(animation);
          SpaceshipPuzzleFragment.this.onMonsterGone();
        }
      }).setDuration(2000L).start();
    }
    
    // Runs on every layout pass of a bouncing monster and reflects its heading at the screen
    // edges. The paired flags isCollidable and isMovable record which side edge may reflect next,
    // and isOnScreen and isAnimated do the same for bottom and top, so a monster that stays past
    // an edge for several frames is reflected once rather than flipped back and forth.
    @Override
    public void onLayout(FrameVisitor animatable)
    {
      FlyingObjectView monster = (FlyingObjectView)animatable;
      AnimationModel m = monster.getCurrentModel();
      if ((m != null) && (m.isBounce()))
      {
        // Destroyed monsters are diverted before any edge check; because flyToShip clears bounce,
        // this branch runs once per monster.
        if (monster.isDestroyed)
        {
          flyToShip(monster, m);
          return;
        }
        // Left edge: mirroring about the vertical axis turns a heading of 150 degrees into 30,
        // then arms the right-edge check.
        if ((monster.isCollidable) && (monster.getX() <= 0.0F))
        {
          m.setAngle(180.0D - m.getAngle());
          monster.isCollidable = false;
          monster.isMovable = true;
        }
        else if ((monster.isMovable) && (monster.getX() >= ScreenUtils.screenWidth - monster.getLayoutParams().width))
        {
          m.setAngle(180.0D - m.getAngle());
          monster.isMovable = false;
          monster.isCollidable = true;
        }
        else if ((monster.isOnScreen) && (monster.getY() + monster.getLayoutParams().height >= ScreenUtils.screenHeight))
        {
          double direction;
          if ((monster == SpaceshipPuzzleFragment.this.firstMonster) && (this.firstBounce))
          {
            this.firstBounce = false;
            direction = 20.0D;
          }
          else
          {
            direction = 360.0D - m.getAngle();
          }
          m.setAngle(direction);
          monster.isOnScreen = false;
          monster.isAnimated = true;
        }
        else if ((monster.isAnimated) && (monster.getY() <= 0.0F))
        {
          m.setAngle(360.0D - m.getAngle());
          monster.isOnScreen = true;
          monster.isAnimated = false;
        }
      }
    }
    
    @Override
    public void onDetach(FrameVisitor animatable) {}
  };
  /**
   * Guards endGame so the countdown timeout and the 33rd monster cannot both run it.
   */
  private boolean exiting = false;
  /**
   * Every delayed step in this class is posted here; onPause clears all of them in its g0()
   * branch.
   */
  private Handler handler = new Handler();
  
  /**
   * Returns the drag layer inflated in onCreateView, so it is null before that method has run.
   */
  @Override
  public View createView()
  {
    return this.dragLayer;
  }
  
  /**
   * Tells the state tracker the view is pausing, then either fully stops or just pauses the scene
   * depending on g0(). The stopping branch clips the drag layer to the screen, drops every pending
   * handler task and asks the scene manager for a soft release; the other branch pauses the scene
   * and both looping sounds with command 1. SoundPool streams are auto-paused in both cases.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    this.stateTracker.transitionTo(AppStateTracker.FocusState.pause);
    if (g0())
    {
      this.dragLayer.setClipChildren(true);
      if (ScreenUtils.isJellyBeanMr2OrLater()) {
        // Clip bounds are applied on Jelly Bean MR2 or later only; setClipChildren alone covers
        // older releases.
        ViewCompat.setClipBounds(this.dragLayer, new Rect(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
      }
      this.handler.removeCallbacksAndMessages(null);
      this.sceneManager.handleAction(LifecycleEvent.STOP_AND_SOFT_RELEASE, this.stateTracker);
    }
    else
    {
      this.sceneManager.handleAction(LifecycleEvent.PAUSE, this.stateTracker);
      
      this.gameLoop.apply(1);
      // ufoLoop stays null until the delayed runnable in startUfoSound creates it, hence the
      // check.
      if (this.ufoLoop != null) {
        this.ufoLoop.apply(1);
      }
    }
    this.soundPool.autoPause();
  }
  
  /**
   * Only reports the state change; the actual restart of scene and sounds happens in onReady once
   * the tracker decides the view is ready.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    this.stateTracker.transitionTo(AppStateTracker.FocusState.onresume_running);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }
  
  /**
   * Builds one hidden, non-draggable view per small piece id. Each view is sized from the centers
   * entry, placed at the config position centered in its slot width, and given a drag scale that
   * enlarges it toward the natural scaled size of its image while dragged. The pieces are
   * registered with the drag controller in order, so draggables.get(i) matches piece i, and
   * showNextPiece then reveals the first one.
   */
  private void initDraggablePieces()
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decoding with inJustDecodeBounds fills outWidth and outHeight without allocating a bitmap,
    // so the loop only reads image sizes.
    options.inJustDecodeBounds = true;
    
    this.draggables = new ArrayList<>();
    // The drag controller must be created before this runs; onCreateView creates it and also sets
    // it on the layer.
    this.dragLayer.setDragController(this.dragController);
    
    Resources resources = getResources();
    
    PointF[] positions = this.puzzleConfig.getSmallPositions();
    
    int i = 0;
    for (int resId : this.smallIds)
    {
      GameImageViewInterpolated iv = new GameImageViewInterpolated(F());
      ScreenUtils.setViewBackground(iv, ScreenUtils.loadCachedDrawable(resources, resId));
      BitmapFactory.decodeResource(getResources(), resId, options);
      int imageHeightLarge = ScreenUtils.scaleHeight(options.outHeight);
      int imageWidthLarge = ScreenUtils.scaleWidth(options.outWidth);
      
      int heightOrg = this.centers[i].y;
      int widthOrg = this.centers[i].x;
      
      int imageHeight = ScreenUtils.scaleHeight(heightOrg);
      // Width follows from the scaled height and the original height and width pair, so the piece
      // keeps the proportions given by its centers entry.
      int imageWidth = ScreenUtils.scaleRatioCeil((float)imageHeight, heightOrg, widthOrg);
      
      int slotWidth = ScreenUtils.scaleWidth(widthOrg);
      
      PointF position = positions[i];
      int x = ScreenUtils.scaleWidthCeil(position.x);
      int y = ScreenUtils.scaleHeightCeil(position.y);
      
      // Centers the piece in its slot, then shifts by layoutOffset; with a slot width of 120, an
      // image width of 100 and an offset of 4, x moves right by 10 - 4 = 6.
      x += (slotWidth - imageWidth) / 2 - this.layoutOffset;
      
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageWidth, imageHeight, 8388659);
      
      layoutParams.setMargins(x, y, 0, 0);
      
      iv.setLayoutParams(layoutParams);
      this.dragLayer.addView(iv);
      
      // Pieces start invisible; showNextPiece restores alpha 1 and enables dragging for one piece
      // at a time.
      iv.setAlpha(0.0F);
      
      DragItem draggable = new DragItem(iv, this, i);
      
      draggable.setDraggable(false);
      
      // The drag scale is the ratio of natural image size to placed size, never below 1, so a
      // piece never shrinks while dragged.
      float scaleX = (float)imageWidthLarge / imageWidth;
      scaleX = scaleX > 1.0F ? scaleX : 1.0F;
      
      float scaleY = imageHeightLarge / (float)imageHeight;
      scaleY = scaleY > 1.0F ? scaleY : 1.0F;
      
      // Wide screens take the smaller ratio and others the larger: a natural 200 by 100 image
      // placed at 100 by 80 gives 2.0 and 1.25, so 1.25 on a wide screen and 2.0 otherwise.
      float scale = ScreenUtils.wideScreen ? Math.min(scaleY, scaleX) : Math.max(scaleY, scaleX);
      
      draggable.setDragScale(scale, scale);
      
      this.dragController.addDragItem(draggable);
      this.draggables.add(draggable);
      i++;
    }
    // Reveals group 0 and piece 0; the remaining pieces are revealed from onDrop.
    showNextPiece();
  }
  
  /**
   * Creates the exit button at 1.2 times its scaled size, tucked slightly past the top-left
   * corner. It is registered as touchable and added to the layer after the pieces, so it draws
   * above them. A tap darkens it with a color filter, plays a click and leaves through exitToMenu.
   */
  private void initExitButton()
  {
    this.exitView = new ImageView(F());
    
    ScreenUtils.setBackgroundScaled(getResources(), this.exitView, this.puzzleConfig.getBackButtonRes(), 1.2F);
    
    int height = this.exitView.getLayoutParams().height;
    int width = this.exitView.getLayoutParams().width;
    
    // Offsets come from the width only: a 100 pixel wide button sits at x -4 and y -4.5.
    this.exitView.setX(-width * 0.04F);
    this.exitView.setY(-width * 0.045F);
    
    // A zero color filter clears any tint left from an earlier press.
    this.exitView.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
    this.exitView.setOnTouchListener(new PressHighlightTouchListener()
    {
      @Override
      public void onTapped(View v)
      {
        SpaceshipPuzzleFragment.this.exitView.getBackground().setColorFilter(-1728053248, PorterDuff.Mode.SRC_ATOP);
        
        SpaceshipPuzzleFragment.this.soundPlayer.play(SpaceshipPuzzleFragment.this.F(), R.raw.buttonclick);
        
        SpaceshipPuzzleFragment.this.exitToMenu();
      }
    });
    // Extra touch area, tagged for the touch controller, of 15% of the size: a 100 by 80 button
    // gets 15 and 12 pixels of padding.
    this.exitView.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, (int)(width * 1.15F) - width, (int)(height * 1.15F) - height));
    
    this.touchController.addView(this.exitView, true);
    
    this.dragLayer.addView(this.exitView);
  }
  
  /**
   * Runs once monsterCount falls to zero: stretches and fades in the light, shows the beam and
   * pulls every monster toward a point 40% across and halfway down the ship while shrinking it to
   * 0.4. After those 1500 ms the monsters are hidden and released from touch, then moveOut flies
   * the ship away and leads to the win screen.
   */
  private void gatherAliensIntoShip()
  {
    Log.d("spaceship", "bringAliensIntoSpaceShip: ddd");
    AnimatorSet ctar1 = new AnimatorSet();
    
    this.spaceship.light.setScaleY(1.14F);
    this.spaceship.showBeam();
    
    this.spaceship.light.setAlpha(0.0F);
    this.spaceship.light.animate().alpha(1.0F).setDuration(500L).start();
    
    this.soundPlayer.playWithVolume(F(), R.raw.beam4, 0.7F);
    
    float posx = this.spaceship.getX() + this.spaceship.getWidth() * 0.4F;
    float posy = this.spaceship.getY() + this.spaceship.getHeight() / 2.0F;
    for (FlyingObjectView monster : this.monsters)
    {
      // The targets are translation values that center each monster on the beam point, computed
      // from the monster's own height and width.
      ObjectAnimator a3 = ObjectAnimator.ofFloat(monster, "translationY", new float[] { posy - monster.getHeight() / 2.0F });
      
      ObjectAnimator a4 = ObjectAnimator.ofFloat(monster, "translationX", new float[] { posx - monster.getWidth() / 2.0F });
      
      ObjectAnimator a5 = ObjectAnimator.ofFloat(monster, "scaleX", new float[] { 0.4F });
      
      ObjectAnimator a6 = ObjectAnimator.ofFloat(monster, "scaleY", new float[] { 0.4F });
      
      // Separate play calls with no before or after link start all the monster animators at the
      // same time.
      ctar1.play(a3);
      ctar1.play(a4);
      ctar1.play(a5);
      ctar1.play(a6);
    }
    // The set duration overrides each child, so every monster arrives together after 1500 ms.
    ctar1.setDuration(1500L);
    
    ctar1.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        super.onAnimationEnd(animation);
        
        // Posted so the follow-up runs after the animator callback returns, and only while z() is
        // still non-null.
        SpaceshipPuzzleFragment.this.handler.post(new Runnable()
        {
          // Hides the beam at once, then after 700 ms lifts the ship above the top edge while
          // drifting left a quarter of its width over 1500 ms. At the end the UFO loop is stopped
          // with command 5 and the win screen is posted.
          private void moveOut()
          {
            SpaceshipPuzzleFragment.this.spaceship.animate().y(-SpaceshipPuzzleFragment.this.spaceship.getHeight()).xBy(-SpaceshipPuzzleFragment.this.spaceship.getWidth() / 4.0F).setDuration(1500L).setStartDelay(700L).setListener(new AnimatorListenerAdapter()
            {
              @Override
              public void onAnimationEnd(Animator animation)
              {
                super.onAnimationEnd(animation);
                
                if (SpaceshipPuzzleFragment.this.z() != null)
                {
                  SpaceshipPuzzleFragment.this.ufoLoop.apply(5);
                  
                  SpaceshipPuzzleFragment.this.handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      if (SpaceshipPuzzleFragment.this.z() != null) {
                        SpaceshipPuzzleFragment.this.showWinScreen();
                      }
                    }
                  });
                }
              }
            }).start();
            
            SpaceshipPuzzleFragment.this.spaceship.hideBeam();
            AnimationModel m = SpaceshipPuzzleFragment.this.spaceship.body.getCurrentModel();
            if (m != null) {
              m.setComplete(false);
            }
          }
          
          @Override
          public void run()
          {
            if (SpaceshipPuzzleFragment.this.z() == null) {
              return;
            }
            // Monsters are hidden and dropped from the touch controller rather than removed, and
            // their sprite animations and wobble are stopped.
            for (FlyingObjectView monster : SpaceshipPuzzleFragment.this.monsters)
            {
              monster.setAlpha(0.0F);
              SpaceshipPuzzleFragment.this.touchController.removeView(monster);
              
              AnimationModel m = monster.imageView.getCurrentModel();
              if (m != null)
              {
                m.setComplete(false);
                m.setWobbling(false);
              }
            }
            moveOut();
          }
        });
      }
    });
    ctar1.start();
  }
  
  /**
   * Starts the second phase after the last drop. The backdrop must exist first because
   * SpaceshipView positions itself from it and createMagicStars adds the stars into it. At 50 ms
   * the dropped pieces are hidden, and at 200 ms all puzzle views are torn down, the exit is
   * re-enabled and the first monster is spawned on the ship before the UFO sound starts.
   */
  private void startReveal()
  {
    createBackdrop();
    
    createSpaceship();
    
    createMagicStars();
    
    this.soundPlayer.play(F(), R.raw.magic_wand);
    
    this.handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        if (SpaceshipPuzzleFragment.this.z() != null) {
          SpaceshipPuzzleFragment.this.hideDroppedViews();
        }
      }
    }, 50L);
    
    this.handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        if (SpaceshipPuzzleFragment.this.z() == null) {
          return;
        }
        // Order matters: removeDroppedViews may read draggables when autoDrop is set, so it runs
        // before releaseDraggables clears that list.
        SpaceshipPuzzleFragment.this.removeAlienViews();
        
        SpaceshipPuzzleFragment.this.removeDroppedViews();
        
        SpaceshipPuzzleFragment.this.releaseDraggables();
        
        SpaceshipPuzzleFragment.this.removeExitButton();
        
        SpaceshipPuzzleFragment.this.setExitEnabled(true);
        
        // A fresh list per round; spawnMonster registers the first monster in it, bringing
        // monsterCount to 1.
        SpaceshipPuzzleFragment.this.monsters = new ArrayList<>();
        SpaceshipPuzzleFragment.this.firstMonster = SpaceshipPuzzleFragment.this.spawnMonster();
        SpaceshipPuzzleFragment.this.startUfoSound();
      }
    }, 200L);
  }
  
  /**
   * Plays the success sound and prepares the dance stars, paused, plus the curtain and flying
   * stars that createCurtain builds. The posted step hides the exit button, makes the curtain
   * tappable after 900 ms and starts the final curtain drop.
   */
  private void showWinScreen()
  {
    this.soundPlayer.play(F(), R.raw.success_heavy_long);
    
    this.danceStars = createDanceStars();
    
    createCurtain();
    this.danceStars.getCurrentModel().setPaused(true);
    
    this.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (SpaceshipPuzzleFragment.this.z() == null) {
          return;
        }
        SpaceshipPuzzleFragment.this.touchController.setViewTouchable(SpaceshipPuzzleFragment.this.exitView, false);
        
        SpaceshipPuzzleFragment.this.exitView.animate().alpha(0.0F).setDuration(200L).start();
        
        SpaceshipPuzzleFragment.this.handler.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            if (SpaceshipPuzzleFragment.this.z() != null) {
              SpaceshipPuzzleFragment.this.touchController.addView(SpaceshipPuzzleFragment.this.curtain, true);
            }
          }
        }, 900L);
        
        SpaceshipPuzzleFragment.this.playFinalAnimation();
      }
    });
  }
  
  /**
   * Picks the voice clip played when a spinning monster is tapped; types 1 and 3 to 7 have their
   * own clips and every other type, such as 0 and 2, uses the default.
   */
  private int soundForMonster(FlyingObjectView m)
  {
    switch (m.alienType)
    {
    case 1: 
      return R.raw.audio_preview_2;
    case 3: 
      return R.raw.rewardfall_fear_male_voices_0;
    case 4: 
      return R.raw.rewardfall_falling_fear_moan;
    case 5: 
      return R.raw.puzzle3_ooo;
    case 6: 
      return R.raw.a058255766_cartoon_cute_happy_surprise;
    case 7: 
      return R.raw.a060973772_cartoon_whistling_win_cute_sho;
    }
    return R.raw.rewardfall_cartoon_voice;
  }
  
  /**
   * Synchronized with registerMonster so the table lookup and the count it reads are not
   * interleaved with another registration. The table is fixed by babyStage; the row inside it
   * comes from monsterCount.
   */
  private synchronized FlyingObjectView createNextMonster()
  {
    Log.d("spaceship", "getNextMonster: babySchedule " + this.babyStage);
    switch (this.babyStage)
    {
    case 0: 
      return createMonsterStage1();
    case 1: 
      return createMonsterStage2();
    }
    return createMonsterStage3();
  }
  
  /**
   * compareAndSet lets only the first caller through, whether that is the exit button, the curtain
   * tap or the flying stars event; if no parent activity is available the flag stays set and no
   * later call retries.
   */
  private void exitToMenu()
  {
    if (this.exitRequested.compareAndSet(false, true))
    {
      ParentActivity activity = getParentActivity();
      if (activity != null) {
        activity.showScreen(Screen.PUZZLES_MENU, 0);
      }
    }
  }
  
  /**
   * Adds the monster to the list and the live count. At 33 or more endGame runs, which guards
   * itself, and once the monsters are leaving, each new one is marked destroyed right away.
   */
  private synchronized void registerMonster(FlyingObjectView m)
  {
    Log.d("spaceship", "increaseNrOfMonsters: alien id " + m.alienType);
    this.monsters.add(m);
    if (this.monsterCount.incrementAndGet() >= 33)
    {
      Log.d("spaceship", "dere increaseNrOfMonsters: leave ");
      endGame();
    }
    if (this.monstersLeaving)
    {
      Log.d("spaceship", "dere increaseNrOfMonsters: monster.isLeaving = true");
      m.isDestroyed = true;
    }
  }
  
  /**
   * Builds a full-screen curtain placed exactly one screen height above the top and fully
   * transparent; playFinalAnimation later shows it and slides it down by its height. A tap on it
   * leaves the game, and the flying stars are created last.
   */
  private void createCurtain()
  {
    this.curtain = new ImageView(F());
    
    int width = ScreenUtils.screenWidth;
    int height = ScreenUtils.screenHeight;
    this.curtain.setLayoutParams(new FrameLayout.LayoutParams(width, height, 8388659));
    this.curtain.setX(0.0F);
    this.curtain.setY(-height);
    
    ScreenUtils.setBackgroundResource(getResources(), this.curtain, R.drawable.iphone5_drop_curtain_red);
    
    this.curtain.setAlpha(0.0F);
    this.dragLayer.addView(this.curtain);
    
    this.curtain.setOnTouchListener(new TapTouchListener()
    {
      @Override
      public void onTap(View v, float x, float y)
      {
        if (SpaceshipPuzzleFragment.this.z() != null) {
          SpaceshipPuzzleFragment.this.exitToMenu();
        }
      }
    });
    
    createFlyingStars();
  }
  
  /**
   * Builds a centered, initially invisible star animation of seven frames, ordered so the first
   * frame shown is frame 1 and frame 0 comes last. When its ANIMATION event fires, the listener
   * posts exitToMenu, giving a second way out of the win screen besides the curtain tap.
   */
  private void createFlyingStars()
  {
    AnimationModel m = new AnimationModel();
    
    m.setFrameIds(new int[] { R.drawable.iphone5_flyingobjects_stars0_0, R.drawable.iphone5_flyingobjects_stars0_1, R.drawable.iphone5_flyingobjects_stars0_2, R.drawable.iphone5_flyingobjects_stars0_3, R.drawable.iphone5_flyingobjects_stars0_4, R.drawable.iphone5_flyingobjects_stars0_5, R.drawable.iphone5_flyingobjects_stars0_6 });
    
    m.setFrameOrder(new int[] { 1, 2, 3, 4, 5, 6, 0 });
    m.setFrameTicks(12);
    m.setRange(0.0F, 1.0F);
    m.setFrameSpan(250);
    
    this.flyingStars = new GameImageViewInterpolated(F());
    ScreenUtils.applyBackgroundWidth(getResources(), this.flyingStars, m.getFrameIds()[0]);
    
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)this.flyingStars.getLayoutParams();
    this.flyingStars.setX(ScreenUtils.screenWidth / 2.0F - lp.width / 2.0F);
    this.flyingStars.setY(ScreenUtils.screenHeight / 2.0F - lp.height / 2.0F);
    
    this.flyingStars.setModels(m);
    this.flyingStars.loadResources();
    this.flyingStars.addListener(new AnimationListener.GameListenerAdapter()
    {
      @Override
      public void onLayout(FrameVisitor animation) {}
      
      @Override
      public void onEvent(FrameVisitor animation, int loopNr, GameImageViewInterpolated.TransformKind type)
      {
        super.onEvent(animation, loopNr, type);
        if (type == GameImageViewInterpolated.TransformKind.ANIMATION) {
          SpaceshipPuzzleFragment.this.handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              if (SpaceshipPuzzleFragment.this.z() != null) {
                SpaceshipPuzzleFragment.this.exitToMenu();
              }
            }
          });
        }
      }
      
      @Override
      public void onDetach(FrameVisitor animation) {}
    });
    this.flyingStars.setAlpha(0.0F);
    this.dragLayer.addView(this.flyingStars);
    
    // Registers the view with the scene manager, as every animated view in this class is, so its
    // frames are driven.
    this.sceneManager.onEnd(this.flyingStars);
  }
  
  /**
   * Sizes the backdrop to fit the height and places it relative to the first dropped piece: a
   * piece at (400, 200) with a 600 pixel wide backdrop gives y = 54 and x = 400 - 210 = 190.
   */
  private void createBackdrop()
  {
    this.backdrop = new GameImageViewInterpolated(F());
    ScreenUtils.setBackgroundFitHeight(getResources(), this.backdrop, R.drawable.spaceship);
    
    View v = this.droppedViews.get(0);
    
    this.backdrop.setY(v.getY() * 0.27F);
    this.backdrop.setX(v.getX() - this.backdrop.getLayoutParams().width * 0.35F);
    
    this.dragLayer.addView(this.backdrop);
  }
  
  /**
   * Creates the first monster with type 2, hidden and centered on the ship. Heading 270 with
   * isOnScreen set means the bottom edge is the first vertical reflection checked. It is
   * registered, added below the spaceship in draw order and given its tap handler, which leaves it
   * untouchable until the ship launch finishes.
   */
  private FlyingObjectView spawnMonster()
  {
    FlyingObjectView somethingFlying = FlyingObjectView.createByType(2, F());
    somethingFlying.setAlpha(0.0F);
    
    ScreenUtils.centerViewOn(somethingFlying, this.spaceship);
    
    somethingFlying.addListener(this.monsterListener);
    
    somethingFlying.isOnScreen = true;
    somethingFlying.getCurrentModel().setAngle(270.0D);
    
    this.sceneManager.onEnd(somethingFlying);
    
    somethingFlying.renderTo(this.sceneManager);
    
    registerMonster(somethingFlying);
    ScreenUtils.addViewBefore(somethingFlying, this.spaceship, this.dragLayer);
    setupMonsterClick(somethingFlying);
    return somethingFlying;
  }
  
  /**
   * Returns 20 burst particles: twelve of kind 1 tinted with the monster's effectColor, then four
   * of kind 2 and four of kind 0 without a color, each built with its own numeric settings and a
   * left or right wobble.
   */
  private PixelEffectView[] createBurstParticles(FlyingObjectView s)
  {
    Context context = F();
    return new PixelEffectView[] { new PixelEffectView(context, 1, 1.0F, 4.0F, 0.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 1.5F, 4.5F, 20.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 1.2F, 5.0F, 50.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 2.0F, 4.0F, 90.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 1.3F, 3.8F, 120.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 2.5F, 3.9F, 150.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 3.0F, 4.6F, 190.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 2.7F, 4.0F, 210.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 1.3F, 3.6F, 240.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 2.0F, 5.6F, 300.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 1.5F, 3.8F, 320.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 1, 3.0F, 3.8F, 345.0D, true, true, AnimationModel.Wobble.Direction.LEFT, s.effectColor), new PixelEffectView(context, 2, 1.1F, 3.4F, 30.0D, true, true, AnimationModel.Wobble.Direction.RIGHT), new PixelEffectView(context, 2, 1.1F, 3.3F, 130.0D, true, true, AnimationModel.Wobble.Direction.RIGHT), new PixelEffectView(context, 2, 1.1F, 3.4F, 260.0D, true, true, AnimationModel.Wobble.Direction.LEFT), new PixelEffectView(context, 2, 1.1F, 3.6F, 335.0D, true, true, AnimationModel.Wobble.Direction.RIGHT), new PixelEffectView(context, 0, 1.1F, 2.7F, 80.0D, true, true, AnimationModel.Wobble.Direction.RIGHT), new PixelEffectView(context, 0, 1.1F, 2.6F, 140.0D, true, true, AnimationModel.Wobble.Direction.LEFT), new PixelEffectView(context, 0, 1.1F, 2.9F, 250.0D, true, true, AnimationModel.Wobble.Direction.RIGHT), new PixelEffectView(context, 0, 1.1F, 2.8F, 355.0D, true, true, AnimationModel.Wobble.Direction.RIGHT) };
  }
  
  /**
   * Builds a centered, looping three-frame star dance, hidden and registered with the scene
   * manager. Its listener marks the model complete when an ALPHA event arrives; showWinScreen
   * pauses it and playFinalAnimation restarts it.
   */
  private GameImageViewInterpolated createDanceStars()
  {
    final GameImageViewInterpolated iv = new GameImageViewInterpolated(F());
    
    ScreenUtils.applyBackgroundWidth(getResources(), iv, R.drawable.dance_stars_0);
    
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)iv.getLayoutParams();
    iv.setX(ScreenUtils.screenWidth / 2.0F - lp.width / 2.0F);
    iv.setY(ScreenUtils.screenHeight / 2.0F - lp.height / 2.0F);
    
    AnimationModel m = new AnimationModel();
    
    m.setFrameIds(new int[] { R.drawable.dance_stars_0, R.drawable.dance_stars_1, R.drawable.dance_stars_2 });
    m.setFrameOrder(new int[] { 1, 2, 0 });
    m.setFrameTicks(8);
    m.setLooping(true);
    m.setRange(0.0F, 1.0F);
    m.setFrameCount(900);
    m.setFrameSpan(100);
    
    iv.setModels(m);
    iv.loadResources();
    iv.addListener(new AnimationListener.GameListenerAdapter()
    {
      @Override
      public void onLayout(FrameVisitor animation) {}
      
      @Override
      public void onEvent(FrameVisitor animation, int loopNr, GameImageViewInterpolated.TransformKind type)
      {
        super.onEvent(animation, loopNr, type);
        
        if (type == GameImageViewInterpolated.TransformKind.ALPHA)
        {
          AnimationModel m = iv.getCurrentModel();
          if (m != null) {
            m.setComplete(true);
          }
        }
      }
      
      @Override
      public void onDetach(FrameVisitor animation) {}
    });
    iv.setAlpha(0.0F);
    this.dragLayer.addView(iv);
    
    this.sceneManager.onEnd(iv);
    return iv;
  }
  
  /**
   * Preloads the click and pickup sounds into a SoundPool with six streams. The set removes
   * duplicate ids so each resource is loaded once, and the map keeps the returned sample ids.
   */
  private void loadSounds()
  {
    int[] noisesToPreload = { R.raw.buttonclick, R.raw.pickup_1 };
    
    Set<Integer> uniqueNoises = new HashSet<>();
    // The bound of 2 matches the two ids in noisesToPreload; adding a sound means updating both.
    for (int i = 0; i < 2; i++) {
      uniqueNoises.add(Integer.valueOf(noisesToPreload[i]));
    }
    this.soundIdMap = new SparseIntArray();
    
    this.soundPool = ScreenUtils.createSoundPool(6);
    for (int resId : uniqueNoises) {
      this.soundIdMap.put(resId, this.soundPool.load(F(), resId, 1));
    }
  }
  
  /**
   * The SpaceshipView constructor reads the backdrop position, so createBackdrop has to run first.
   */
  private void createSpaceship()
  {
    this.spaceship = new SpaceshipView(F());
    this.dragLayer.addView(this.spaceship);
  }
  
  /**
   * Runs once. It schedules a timed task per monster that marks it destroyed, staggered by 300
   * frames, so with three monsters the tasks fire at 600, 900 and 1200 frames. Marking is all it
   * does; monsterListener then flies each marked monster to the ship.
   */
  private void sendMonstersAway()
  {
    if (this.monstersLeaving) {
      return;
    }
    this.monstersLeaving = true;
    int startDelay = 300;
    for (final FlyingObjectView monster : this.monsters)
    {
      TimedTask tm = new TimedTask()
      {
        @Override
        public void onTimeout()
        {
          if (monster != null) {
            monster.isDestroyed = true;
          }
        }
      };
      startDelay += 300;
      tm.setDelayFrames(startDelay);
      this.sceneManager.onEnd(tm);
      tm.start();
    }
  }
  
  /**
   * Ends play once: stops the countdown, lowers the ship to 10% of the screen height over 2000 ms
   * after a 200 ms delay and only then sends the monsters away. It also starts the UFO loop if
   * none is playing and switches the first monster's taps to the spin handler.
   */
  private synchronized void endGame()
  {
    if (this.exiting) {
      return;
    }
    this.countdownTimer.stop2();
    
    this.exiting = true;
    this.spaceship.animate().y(ScreenUtils.screenHeight * 0.1F).setDuration(2000L).setStartDelay(200L).setListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        super.onAnimationEnd(animation);
        
        SpaceshipPuzzleFragment.this.sendMonstersAway();
      }
    }).start();
    this.ufoLoop.apply(3);
    
    setupMonsterRotation(this.firstMonster);
  }
  
  /**
   * Each monster reaching the ship decrements the count; with five monsters in play the fifth
   * arrival reaches zero and starts the gathering.
   */
  private void onMonsterGone()
  {
    if (this.monsterCount.decrementAndGet() == 0) {
      gatherAliensIntoShip();
    }
  }
  
  // Monster type, sounds and size divisor for each spawn count.
  private FlyingObjectView createMonsterStage1()
  {
    // The row is read before registerMonster increments the count, so a monster born while two are
    // live uses row 2, and counts above 33 fall to the default row.
    FlyingObjectView flyingObjectView;
    float scale1; switch (this.monsterCount.get())
    {
    case 0: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.0F;
      break;
    case 1: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.0F;
      break;
    case 2: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.0F;
      break;
    case 3: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.0F;
      break;
    case 4: 
      flyingObjectView = FlyingObjectView.createByType(5, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.0F;
      break;
    case 5: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.1F;
      break;
    case 6: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.0F;
      break;
    case 7: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.4F;
      break;
    case 8: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.8F;
      break;
    case 9: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.3F;
      break;
    case 10: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.5F;
      break;
    case 11: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.2F;
      break;
    case 12: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 2.2F;
      break;
    case 13: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 2.1F;
      break;
    case 14: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 2.3F;
      break;
    case 15: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 2.2F;
      break;
    case 16: 
      flyingObjectView = FlyingObjectView.createByType(5, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 2.0F;
      break;
    case 17: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.6F;
      break;
    case 18: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 2.4F;
      break;
    case 19: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 2.6F;
      break;
    case 20: 
    case 23: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.5F;
      break;
    case 21: 
    case 26: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.7F;
      break;
    case 22: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.8F;
      break;
    case 24: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.5F;
      break;
    case 25: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.4F;
      break;
    case 27: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.6F;
      break;
    case 28: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.7F;
      break;
    case 29: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.7F;
      break;
    case 30: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.5F;
      break;
    case 31: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.3F;
      break;
    case 32: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.4F;
      break;
    case 33: 
      flyingObjectView = FlyingObjectView.createByType(5, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.2F;
      break;
    default: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      
      scale1 = 1.5F;
    }
    // The value divides the size, so 2.0 halves the monster; a 100 by 80 monster with 1.5 becomes
    // 66 by 53 after truncation, and the inner image view is set to the same size as its wrapper.
    if (scale1 != 1.0F)
    {
      FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams)flyingObjectView.getLayoutParams();
      params2.height = ((int)(params2.height / scale1));
      params2.width = ((int)(params2.width / scale1));
      flyingObjectView.setLayoutParams(params2);
      
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)flyingObjectView.imageView.getLayoutParams();
      params.height = params2.height;
      params.width = params2.width;
      flyingObjectView.imageView.setLayoutParams(params);
    }
    return flyingObjectView;
  }
  
  /**
   * Same layout as createMonsterStage1 with its own order of types, sounds and size divisors, used
   * when babyStage is 1.
   */
  private FlyingObjectView createMonsterStage2()
  {
    FlyingObjectView flyingObjectView;
    float scale1; switch (this.monsterCount.get())
    {
    case 0: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.03F;
      break;
    case 1: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.03F;
      break;
    case 2: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.2F;
      break;
    case 3: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.0F;
      break;
    case 4: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.05F;
      break;
    case 5: 
      flyingObjectView = FlyingObjectView.createByType(2, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.2F;
      break;
    case 6: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.2F;
      break;
    case 7: 
    case 14: 
    case 20: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.8F;
      break;
    case 8: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.8F;
      break;
    case 9: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.3F;
      break;
    case 10: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.5F;
      break;
    case 11: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.2F;
      break;
    case 12: 
      flyingObjectView = FlyingObjectView.createByType(2, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 2.2F;
      break;
    case 13: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 2.03F;
      break;
    case 15: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 2.0F;
      break;
    case 16: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.8F;
      break;
    case 17: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 2.0F;
      break;
    case 18: 
      flyingObjectView = FlyingObjectView.createByType(5, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 2.3F;
      break;
    case 19: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 2.0F;
      break;
    case 21: 
      flyingObjectView = FlyingObjectView.createByType(2, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 2.8F;
      break;
    case 22: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.5F;
      break;
    case 23: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.6F;
      break;
    case 24: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.4F;
      break;
    case 25: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.7F;
      break;
    case 26: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.6F;
      break;
    case 27: 
    case 31: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.7F;
      break;
    case 28: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.23F;
      break;
    case 29: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.33F;
      break;
    case 30: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.4F;
      break;
    case 32: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.15F;
      break;
    case 33: 
      flyingObjectView = FlyingObjectView.createByType(2, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.29F;
      break;
    default: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      
      scale1 = 1.43F;
    }
    if (scale1 != 1.0F)
    {
      FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams)flyingObjectView.getLayoutParams();
      params2.height = ((int)(params2.height / scale1));
      params2.width = ((int)(params2.width / scale1));
      flyingObjectView.setLayoutParams(params2);
      
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)flyingObjectView.imageView.getLayoutParams();
      params.height = params2.height;
      params.width = params2.width;
      flyingObjectView.imageView.setLayoutParams(params);
    }
    return flyingObjectView;
  }
  
  /**
   * Same layout as the other two tables, used for any babyStage other than 0 or 1.
   */
  private FlyingObjectView createMonsterStage3()
  {
    FlyingObjectView flyingObjectView;
    float scale1; switch (this.monsterCount.get())
    {
    case 0: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.03F;
      break;
    case 1: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.03F;
      break;
    case 2: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.2F;
      break;
    case 3: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.0F;
      break;
    case 4: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.3F;
      break;
    case 5: 
      flyingObjectView = FlyingObjectView.createByType(5, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.6F;
      break;
    case 6: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.2F;
      break;
    case 7: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.5F;
      break;
    case 8: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.7F;
      break;
    case 9: 
      flyingObjectView = FlyingObjectView.createByType(2, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.3F;
      break;
    case 10: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.5F;
      break;
    case 11: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.2F;
      break;
    case 12: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 2.2F;
      break;
    case 13: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      
      scale1 = 2.03F;
      break;
    case 14: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.8F;
      break;
    case 15: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 2.0F;
      break;
    case 16: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.8F;
      break;
    case 17: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 2.0F;
      break;
    case 18: 
      flyingObjectView = FlyingObjectView.createByType(5, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 2.3F;
      break;
    case 19: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 2.0F;
      break;
    case 20: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.3F;
      break;
    case 21: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.7F;
      break;
    case 22: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.5F;
      break;
    case 23: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.6F;
      break;
    case 24: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.4F;
      break;
    case 25: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.7F;
      break;
    case 26: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.6F;
      break;
    case 27: 
      flyingObjectView = FlyingObjectView.createByType(7, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.7F;
      break;
    case 28: 
      flyingObjectView = FlyingObjectView.createByType(1, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.33F;
      break;
    case 29: 
      flyingObjectView = FlyingObjectView.createByType(0, F());
      this.soundPlayer.play(F(), R.raw.rewardfall_fall2);
      scale1 = 1.13F;
      break;
    case 30: 
      flyingObjectView = FlyingObjectView.createByType(4, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.29F;
      break;
    case 31: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.4F;
      break;
    case 32: 
      flyingObjectView = FlyingObjectView.createByType(6, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      this.soundPlayer.play(F(), R.raw.rewardfall_chipmunk_laughing_at_2);
      scale1 = 1.7F;
      break;
    case 33: 
      flyingObjectView = FlyingObjectView.createByType(5, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 1.8F;
      break;
    default: 
      flyingObjectView = FlyingObjectView.createByType(3, F());
      this.soundPlayer.play(F(), R.raw.bubble_spin_1);
      scale1 = 2.0F;
    }
    if (scale1 != 1.0F)
    {
      FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams)flyingObjectView.getLayoutParams();
      params2.height = ((int)(params2.height / scale1));
      params2.width = ((int)(params2.width / scale1));
      flyingObjectView.setLayoutParams(params2);
      
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)flyingObjectView.imageView.getLayoutParams();
      params.height = params2.height;
      params.width = params2.width;
      flyingObjectView.imageView.setLayoutParams(params);
    }
    return flyingObjectView;
  }
  
  /**
   * Creates the reveal sparkle, centered inside the backdrop with clipping off so it may spill
   * past the backdrop edges. Its seven frames run in their given order and are started at once
   * through setComplete(true). The listener hands the stars over to the ship at frame 3 and, on
   * its event, removes them along with the backdrop and makes the ship tappable.
   */
  private void createMagicStars()
  {
    final GameImageViewInterpolated stars = new GameImageViewInterpolated(F());
    ScreenUtils.applyScaledLayout(getResources(), stars, R.drawable.bigger_magic_stars_0, 0.75F);
    
    FrameLayout.LayoutParams starsLp = (FrameLayout.LayoutParams)stars.getLayoutParams();
    starsLp.gravity = 17;
    stars.setLayoutParams(starsLp);
    
    AnimationModel starsModel = new AnimationModel();
    
    starsModel.setFrameIds(new int[] { R.drawable.bigger_magic_stars_0, R.drawable.bigger_magic_stars_1, R.drawable.bigger_magic_stars_2, R.drawable.bigger_magic_stars_3, R.drawable.bigger_magic_stars_3, R.drawable.bigger_magic_stars_0, R.drawable.bigger_magic_stars_0 });
    
    starsModel.setComplete(true);
    starsModel.setFrameOrder(AnimationModel.buildIdentityOrder(starsModel.getFrameIds()));
    starsModel.setFrameTicks(9);
    
    stars.addListener(new AnimationListener.GameListenerAdapter()
    {
      // Tracks the last frame seen so the handover runs once when frame 3 is reached, not on every
      // layout pass during that frame.
      int lastFrame = -1;
      
      @Override
      public void onLayout(FrameVisitor animation)
      {
        AnimationModel m = ((GameImageViewInterpolated)animation).getCurrentModel();
        if (m != null)
        {
          int index = m.getFirstFrame();
          if (this.lastFrame != index)
          {
            // Halfway through the sparkle the stars move from the backdrop onto the spaceship.
            if (index == 3)
            {
              SpaceshipPuzzleFragment.this.backdrop.setAlpha(0.0F);
              SpaceshipPuzzleFragment.this.backdrop.removeView(stars);
              SpaceshipPuzzleFragment.this.spaceship.addView(stars);
              stars.setScaleX(0.55F);
              stars.setScaleY(0.55F);
              
              stars.setY(SpaceshipPuzzleFragment.this.spaceship.getHeight() * 0.05F);
              stars.setX(-SpaceshipPuzzleFragment.this.spaceship.getWidth() * 0.05F);
              if (SpaceshipPuzzleFragment.this.spaceship.body.getCurrentModel() != null) {
                SpaceshipPuzzleFragment.this.spaceship.setAlpha(1.0F);
              }
            }
            this.lastFrame = index;
          }
        }
      }
      
      @Override
      public void onEvent(FrameVisitor animation, int loopNr, GameImageViewInterpolated.TransformKind type)
      {
        super.onEvent(animation, loopNr, type);
        // The first post hides the stars and tilts the ship while starting its body animation; the
        // nested post detaches and unregisters the stars, frees the backdrop and makes the ship
        // tappable on a later loop pass.
        SpaceshipPuzzleFragment.this.handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (SpaceshipPuzzleFragment.this.z() != null)
            {
              stars.setAlpha(0.0F);
              SpaceshipPuzzleFragment.this.handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  if (SpaceshipPuzzleFragment.this.z() != null)
                  {
                    SpaceshipPuzzleFragment.this.spaceship.removeView(stars);
                    SpaceshipPuzzleFragment.this.sceneManager.onBegin(stars);
                    SpaceshipPuzzleFragment.this.removeBackdrop();
                    SpaceshipPuzzleFragment.this.touchController.addView(SpaceshipPuzzleFragment.this.spaceship, true);
                  }
                }
              });
              SpaceshipPuzzleFragment.this.spaceship.setRotation(-7.0F);
              
              AnimationModel m = SpaceshipPuzzleFragment.this.spaceship.body.getCurrentModel();
              if (m != null) {
                m.setComplete(true);
              }
            }
          }
        });
      }
      
      @Override
      public void onDetach(FrameVisitor animation) {}
    });
    
    stars.setModels(starsModel);
    stars.loadResourcesFrom(F());
    
    this.sceneManager.onEnd(stars);
    
    this.backdrop.setClipChildren(false);
    this.backdrop.addView(stars);
  }
  
  /**
   * Removes every slot outline and frees its background image; the list itself is kept.
   */
  private synchronized void removeAlienViews()
  {
    for (View v : this.alienViews)
    {
      this.dragLayer.removeView(v);
      ScreenUtils.recycleBackground(v);
    }
  }
  
  /**
   * Called after the sparkle and again from onDestroyView; the field is left set, so both calls
   * act on the same view.
   */
  private synchronized void removeBackdrop()
  {
    if (this.backdrop != null)
    {
      ScreenUtils.recycleBackground(this.backdrop);
      this.dragLayer.removeView(this.backdrop);
    }
  }
  
  /**
   * Makes the dropped pieces invisible without removing them; startReveal removes them 150 ms
   * later.
   */
  private void hideDroppedViews()
  {
    int length = this.droppedViews.size();
    for (int i = 0; i < length; i++)
    {
      View v = this.droppedViews.get(i);
      v.setAlpha(0.0F);
    }
  }
  
  /**
   * Removes the dark panel made by createButtonBackground, the area pieces were dragged from; the
   * exit button itself stays.
   */
  private void removeExitButton()
  {
    this.dragLayer.removeView(this.exitButton);
    ScreenUtils.recycleBackground(this.exitButton);
  }
  
  /**
   * Frees the backgrounds of the piece views still reachable through their references and empties
   * the list, so later calls and later reads of draggables see nothing.
   */
  private synchronized void releaseDraggables()
  {
    if (this.draggables != null)
    {
      for (DragItem d : this.draggables)
      {
        View v = (View)d.getViewReference().get();
        if (v != null) {
          ScreenUtils.recycleBackground(v);
        }
      }
      this.draggables.clear();
    }
  }
  
  /**
   * Removes each dropped piece from the layer and the touch controller and frees its background;
   * with autoDrop on, index i must still be valid in draggables, which is why this runs before
   * releaseDraggables.
   */
  private void removeDroppedViews()
  {
    int length = this.droppedViews.size();
    for (int i = 0; i < length; i++)
    {
      GameImageViewInterpolated v = this.droppedViews.get(i);
      this.dragLayer.removeView(v);
      ScreenUtils.recycleBackground(v);
      this.touchController.removeView(v);
      if (this.autoDrop)
      {
        View dv = (View)this.draggables.get(i).getViewReference().get();
        this.touchController.removeView(dv);
      }
    }
  }
  
  /**
   * Wires a monster so a tap plays its birth animation and spawns a new monster. The image
   * listener acts only while the birth sprite (spriteId 2) runs: at frame 3 it creates the next
   * monster, launches it outward and registers it. At the end of loop 2 of that animation the
   * parent is reset, becomes tappable again and resumes wobbling.
   */
  private void setupMonsterClick(final FlyingObjectView monster)
  {
    AnimationListener.GameListenerAdapter listener = new AnimationListener.GameListenerAdapter()
    {
      int lastFrame = -1;
      
      @Override
      public void onLayout(FrameVisitor animation)
      {
        GameImageViewInterpolated imageView = monster.imageView;
        if (imageView == null) {
          return;
        }
        AnimationModel m = imageView.getCurrentModel();
        if ((m == null) || (m.spriteId != 2)) {
          return;
        }
        int index = m.getFirstFrame();
        if (this.lastFrame != index)
        {
          // A new monster pops out at this frame of the birth animation.
          if (index == 3)
          {
            // Each birth adds one monster, so repeated taps keep raising monsterCount toward the
            // limit of 33 checked in registerMonster.
            final FlyingObjectView reward = SpaceshipPuzzleFragment.this.createNextMonster();
            
            final float rot = monster.imageView.getRotation();
            
            double angle = Math.toRadians(monster.imageView.getRotation());
            
            ScreenUtils.centerViewOn(reward, monster);
            reward.setScaleX(0.2F);
            reward.setScaleY(0.2F);
            
            // The launch distance is 30% of the screen height, 300 pixels on a 1000 pixel screen.
            // The parent's rotation sets the direction: at 0 degrees the new monster moves 300
            // down, at 90 degrees about 300 to the left.
            double l = (int)(ScreenUtils.screenHeight * 0.3F);
            
            int dy = (int)(l * Math.cos(angle));
            int dx = (int)(-l * Math.sin(angle));
            
            reward.animate().translationYBy(dy).translationXBy(dx).scaleX(1.0F).scaleY(1.0F).rotationBy(360.0F).setDuration(1000L).setListener(new AnimatorListenerAdapter()
            {
              @Override
              public void onAnimationEnd(Animator animation)
              {
                super.onAnimationEnd(animation);
                if (SpaceshipPuzzleFragment.this.z() != null)
                {
                  reward.resetAnimation();
                  
                  // The heading after landing depends on the parent's rotation captured at spawn
                  // time and on where the new monster landed, see setMonsterAngle.
                  SpaceshipPuzzleFragment.setMonsterAngle(reward, rot);
                  // A monster that was marked destroyed while flying out does not get bounce
                  // turned back on.
                  if (!reward.isDestroyed) {
                    reward.getCurrentModel().setBounce(true);
                  }
                  SpaceshipPuzzleFragment.this.touchController.setViewTouchable(reward, true);
                }
              }
            }).start();
            reward.addListener(SpaceshipPuzzleFragment.this.monsterListener);
            reward.selectIdleModel();
            SpaceshipPuzzleFragment.this.setupMonsterRotation(reward);
            SpaceshipPuzzleFragment.this.sceneManager.onEnd(reward);
            reward.renderTo(SpaceshipPuzzleFragment.this.sceneManager);
            // Placed after firstMonster in both draw order and touch order; it stays untouchable
            // until the launch ends.
            ScreenUtils.addViewAfter(reward, SpaceshipPuzzleFragment.this.firstMonster, SpaceshipPuzzleFragment.this.dragLayer);
            SpaceshipPuzzleFragment.this.touchController.addViewAfter(reward, SpaceshipPuzzleFragment.this.firstMonster, false);
            
            SpaceshipPuzzleFragment.this.registerMonster(reward);
          }
          this.lastFrame = index;
        }
      }
      
      @Override
      public void onEvent(FrameVisitor animation, int loopNr, GameImageViewInterpolated.TransformKind type)
      {
        super.onEvent(animation, loopNr, type);
        if ((loopNr != 2) || (type != GameImageViewInterpolated.TransformKind.ANIMATION)) {
          return;
        }
        Log.d("spaceship", "doClickAction: on end");
        SpaceshipPuzzleFragment.this.handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (SpaceshipPuzzleFragment.this.z() != null)
            {
              monster.resetAnimation();
              SpaceshipPuzzleFragment.this.touchController.setViewTouchable(monster, true);
              AnimationModel m = monster.getCurrentModel();
              if (m != null) {
                m.setWobbling(true);
              }
            }
          }
        });
      }
      
      @Override
      public void onDetach(FrameVisitor animation) {}
    };
    monster.imageView.addListener(listener);
    // A tap makes the monster untouchable until the birth loop ends, switches it to the birth
    // sprite, enlarges the image by 15% and stops its wobble.
    monster.setOnTouchListener(new TapTouchListener()
    {
      @Override
      public void onTap(View v, float x, float y)
      {
        SpaceshipPuzzleFragment.this.touchController.setViewTouchable(monster, false);
        Log.d("spaceship", "doClickAction: space ship is clicked");
        if (monster.imageView != null)
        {
          monster.selectBirthModel();
          
          monster.imageView.setScaleX(1.15F);
          monster.imageView.setScaleY(1.15F);
          
          AnimationModel m = monster.getCurrentModel();
          if (m != null) {
            m.setWobbling(false);
          }
          SpaceshipPuzzleFragment.this.soundPlayer.play(SpaceshipPuzzleFragment.this.F(), R.raw.a027830213_shocked);
          SpaceshipPuzzleFragment.this.soundPlayer.play(SpaceshipPuzzleFragment.this.F(), R.raw.a049548601_blowing_out_birthday_candle_1);
        }
      }
    });
    this.touchController.addView(monster, false);
  }
  
  /**
   * Replaces a monster's tap handler with a spin-and-burst effect. The first tap creates and
   * places the burst particles; later taps restart them from the monster's current center. Each
   * tap spins the image by the monster's points value in alternating directions, and the end
   * listener hides the particles and re-enables the monster.
   */
  private void setupMonsterRotation(final FlyingObjectView monster)
  {
    monster.setOnTouchListener(new TapTouchListener()
    {
      PixelEffectView[] rewards;
      final AnimatorListenerAdapter rotationEnd = new AnimatorListenerAdapter()
      {
        @Override
        public void onAnimationEnd(Animator animation)
        {
          super.onAnimationEnd(animation);
          if (SpaceshipPuzzleFragment.this.z() != null) {
            if (monster.imageView != null)
            {
              // A 540 spin keeps only the remainder of the rotation, for example -540 becomes
              // -180; any other spin resets the rotation to 0.
              if (Math.abs(monster.points) == 540) {
                monster.imageView.setRotation(monster.imageView.getRotation() % 360.0F);
              } else {
                monster.imageView.setRotation(0.0F);
              }
              Log.d("spaceship", "onAnimationEnd: curr rota " + monster.imageView.getRotation());
              for (PixelEffectView f : rewards)
              {
                f.setAlpha(0.0F);
                AnimationModel m = f.getCurrentModel();
                if (m != null)
                {
                  m.setBounce(false);
                  m.setComplete(false);
                }
              }
              SpaceshipPuzzleFragment.this.handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  if (SpaceshipPuzzleFragment.this.z() != null)
                  {
                    monster.resetAnimation();
                    SpaceshipPuzzleFragment.this.touchController.setViewTouchable(monster, true);
                  }
                }
              });
            }
          }
        }
      };
      boolean clockwise = true;
      
      @Override
      public void onTap(View v, float x, float y)
      {
        SpaceshipPuzzleFragment.this.touchController.setViewTouchable(monster, false);
        // The particles are built once per monster and reused on later taps.
        if (this.rewards == null)
        {
          this.rewards = SpaceshipPuzzleFragment.this.createBurstParticles(monster);
          for (PixelEffectView reward : this.rewards)
          {
            ScreenUtils.centerViewOn(reward, monster);
            placeReward(reward);
            
            ScreenUtils.addViewAfter(reward, monster, SpaceshipPuzzleFragment.this.dragLayer);
            SpaceshipPuzzleFragment.this.sceneManager.onEnd(reward);
          }
        }
        else
        {
          for (PixelEffectView reward : this.rewards)
          {
            reward.restart();
            ScreenUtils.centerViewOn(reward, monster);
            placeReward(reward);
            
            AnimationModel m = reward.getCurrentModel();
            if (m != null)
            {
              m.setBounce(true);
              m.setComplete(true);
            }
          }
        }
        monster.selectIdleModel();
        if (monster.imageView != null)
        {
          monster.imageView.setScaleX(1.15F);
          monster.imageView.setScaleY(1.15F);
          
          float rotation;
          // Alternate the spin direction on each tap.
          if (clockwise) {
            // Normally the target is the negative points value, such as -360 for 360. With 540 and
            // the image already turned more than 40 degrees, the target is -360 instead of -540;
            // the other direction mirrors this with 360 and -40.
            rotation = monster.points != 540 ? -monster.points : monster.imageView.getRotation() > 40.0F ? -360.0F : -monster.points;
          } else {
            rotation = monster.points != 540 ? monster.points : monster.imageView.getRotation() < -40.0F ? 360.0F : monster.points;
          }
          // The rotation before the spin is stored in the monster's scale field.
          monster.scale = monster.imageView.getRotation();
          
          clockwise = !clockwise;
          Log.d("spaceship", "onAnimationEnd:ctaa curr rota pre" + monster.imageView.getRotation() + "rota mod " + monster.imageView.getRotation() % 360.0F);
          Log.d("spaceship", "onAnimationEnd: ctaa" + rotation);
          SpaceshipPuzzleFragment.this.soundPlayer.play(SpaceshipPuzzleFragment.this.F(), SpaceshipPuzzleFragment.this.soundForMonster(monster));
          
          // rotation() animates to an absolute angle, so from 0 a target of -360 gives one full
          // turn while the image eases back to normal size.
          monster.imageView.animate().scaleX(1.0F).scaleY(1.0F).rotation(rotation).setInterpolator(new LinearInterpolator()).setDuration(1000L).setListener(this.rotationEnd);
        }
      }
      
      // Moves a particle from the monster center along its model angle by a scaled distance. The y
      // term is negated, so an angle of 90 moves the particle straight up by that distance and 0
      // moves it to the right.
      private void placeReward(PixelEffectView reward)
      {
        float distance = ScreenUtils.scaleText(ScreenUtils.scaleHeightCeil(80.0F));
        
        double cos = Math.cos(Math.toRadians(reward.getCurrentModel().getAngle()));
        double sin = Math.sin(Math.toRadians(reward.getCurrentModel().getAngle()));
        
        reward.setX(reward.getX() + ((float)(distance * cos) + 0.0F));
        reward.setY(reward.getY() + ((float)(-distance * sin) + 0.0F));
      }
    });
    // The spin handler applies from now on; the tap itself is taken by setViewTouchable.
    this.touchController.setViewTouchable(monster, true);
  }
  
  private void applyBackground()
  {
    ScreenUtils.setBackgroundResource(getResources(), this.dragLayer, this.puzzleConfig.getBackgroundRes());
  }
  
  /**
   * Chooses a landing monster's heading from the parent's rotation and sets the edge flags from
   * where it landed. At a side or the bottom the heading is 90 minus the rotation and the top
   * check is armed; elsewhere it is 270 minus the rotation, so with rotation 0 it heads for the
   * bottom check.
   */
  private static void setMonsterAngle(FlyingObjectView monster, float rot)
  {
    AnimationModel m = monster.getCurrentModel();
    if (monster.getX() <= 0.0F)
    {
      m.setAngle(90.0F - rot);
      monster.isCollidable = false;
      monster.isMovable = true;
      
      monster.isOnScreen = false;
      monster.isAnimated = true;
    }
    else if (monster.getX() >= ScreenUtils.screenWidth - monster.getLayoutParams().width)
    {
      m.setAngle(90.0F - rot);
      monster.isMovable = false;
      monster.isCollidable = true;
      
      monster.isOnScreen = false;
      monster.isAnimated = true;
    }
    else if (monster.getY() + monster.getLayoutParams().height >= ScreenUtils.screenHeight)
    {
      m.setAngle(90.0F - rot);
      monster.isOnScreen = false;
      monster.isAnimated = true;
    }
    else
    {
      m.setAngle(270.0F - rot);
      monster.isOnScreen = true;
      monster.isAnimated = false;
    }
    Log.d("spaceship", "setMonsterAngle: left " + monster.isCollidable + ", right " + monster.isMovable + ", up " + monster.isAnimated + ", down " + monster.isOnScreen);
  }
  
  /**
   * Forwards focus changes to the state tracker, which this fragment listens to as its
   * ReadyListener.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    if (hasFocus) {
      this.stateTracker.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedFocused);
    } else {
      this.stateTracker.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }
  }
  
  /**
   * Plays the preloaded pickup sound and grows the piece to its drag scale over 200 ms; nothing
   * happens if the piece view is no longer reachable.
   */
  @Override
  public void onDragStart(DragItem draggable)
  {
    View dv = (View)draggable.getViewReference().get();
    if (dv != null)
    {
      ScreenUtils.playSound(this.soundPool, this.soundIdMap.get(R.raw.pickup_1));
      dv.animate().scaleX(draggable.getDragScaleX()).scaleY(draggable.getDragScaleY()).setDuration(200L).start();
    }
  }
  
  @Override
  public void onProgress(double timeDifference) {}
  
  /**
   * Starts the scene manager, resumes paused SoundPool streams and resumes both loops with command
   * 2, which only acts on a loop already playing.
   */
  @Override
  public void onReady()
  {
    this.sceneManager.handleAction(LifecycleEvent.START, this.stateTracker);
    this.soundPool.autoResume();
    
    this.gameLoop.apply(2);
    if (this.ufoLoop != null) {
      this.ufoLoop.apply(2);
    }
  }
  
  /**
   * These listener callbacks are no-ops at fragment level; per-view behaviour comes from the
   * separate adapters attached to each view.
   */
  @Override
  public void onAttach(FrameVisitor animation) {}
  
  @Override
  public void onRemove(FrameVisitor animation) {}
  
  @Override
  public void onLayout(FrameVisitor animatable) {}
  
  @Override
  public void onShow(FrameVisitor animatable) {}
  
  @Override
  public void onHide(FrameVisitor animatable) {}
  
  @Override
  public void onDetach(FrameVisitor animatable) {}
  
  @Override
  public void onAttached(PurchaseCallback drawContext) {}
  
  @Override
  public void onDetached(PurchaseCallback drawContext) {}
  
  @Override
  public void onComplete() {}
  
  @Override
  public void onEvent(FrameVisitor animatable, int loopsCompleted, GameImageViewInterpolated.TransformKind type) {}
  
  @Override
  public void onDragEnter(DragItem draggable, DropTarget dropTarget) {}
  
  @Override
  public void onDragExit(DragItem draggable, DropTarget dropTarget) {}
  
  @Override
  public void onDragEnd(DragItem draggable) {}
  
  /**
   * Locks the dropped piece and swaps the slot outline for a medium image sized to the drop target
   * bounds, placed just after the slot in draw order and made tappable. Pieces with a sound id
   * above 0 play it now and again on each tap. The last drop posts startReveal; any other drop
   * reveals the next group.
   */
  @Override
  public void onDrop(DragItem draggable, DropTarget dropTarget)
  {
    draggable.setDraggable(false);
    this.droppedCount += 1;
    
    final int soundId = this.soundIds[dropTarget.index];
    
    View slot = this.alienViews.get(dropTarget.index);
    // The outline is hidden rather than removed; removeAlienViews takes it out later.
    slot.setAlpha(0.0F);
    Log.d("spaceship", "onDrop: index " + dropTarget.index);
    GameImageViewInterpolated iv = new GameImageViewInterpolated(F());
    
    ScreenUtils.setViewBackground(iv, ScreenUtils.loadCachedDrawable(getResources(), this.mediumIds[dropTarget.index]));
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dropTarget.bounds.width(), dropTarget.bounds.height(), 8388659);
    iv.setX(dropTarget.bounds.left);
    iv.setY(dropTarget.bounds.top);
    iv.setLayoutParams(lp);
    ScreenUtils.addViewAfter(iv, slot, this.dragLayer);
    if (this.droppedViews == null) {
      this.droppedViews = new ArrayList<>();
    }
    this.droppedViews.add(iv);
    
    // Inserted before the exit button in the touch order.
    this.touchController.addViewBefore(iv, this.exitView, true);
    if (soundId > 0)
    {
      this.soundPlayer.play(F(), soundId);
      iv.setOnTouchListener(new TapTouchListener()
      {
        @Override
        public void onTap(View v, float x, float y)
        {
          if (SpaceshipPuzzleFragment.this.z() != null) {
            SpaceshipPuzzleFragment.this.soundPlayer.play(SpaceshipPuzzleFragment.this.F(), soundId);
          }
        }
      });
    }
    // With nine pieces the ninth drop makes droppedCount equal pieceCount and starts the reveal
    // instead of calling showNextPiece.
    if (this.droppedCount == this.pieceCount) {
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          if (SpaceshipPuzzleFragment.this.z() != null) {
            SpaceshipPuzzleFragment.this.startReveal();
          }
        }
      });
    } else {
      showNextPiece();
    }
  }
  
  /**
   * Creates one hidden slot outline and one drop target per medium id, but does not add the
   * outlines to the layer; showNextPiece adds them group by group. Each slot position is twice the
   * configured position minus half its medium offset. Positive x values are then widened by the
   * height-to-width ratio of the first large image and shifted back by the width difference and a
   * correction.
   */
  private void createSlots()
  {
    this.alienViews = new ArrayList<>();
    
    int padding = (int)(ScreenUtils.screenHeight * 0.18F);
    
    Resources resources = getResources();
    
    int totalPieces = this.mediumIds.length;
    
    BitmapFactory.Options options = ScreenUtils.decodeBounds(resources, this.largeIds[0]);
    
    int potHeight = ScreenUtils.scaleRatioCeil(ScreenUtils.scaleHeight(options.outHeight), options.outHeight, options.outWidth);
    int potWidth = ScreenUtils.scaleWidth(options.outWidth);
    
    // Read from positions[0] before the loop doubles it in place, so this line must stay ahead of
    // the loop.
    int potX = ScreenUtils.scaleWidthCeil(this.positions[0].x * 2.0F - this.mediumPositions[0].x / 2.0F);
    
    float ratio = (float)potHeight / potWidth;
    int widthDifference = potHeight - potWidth;
    // Rounds the shift of the first slot: with a potHeight of 300, a potWidth of 250 and a potX of
    // 100, the ratio is 1.2 and correctionX = (int)(120 - 100 + 0.5) = 20.
    int correctionX = (int)(potX * ratio - potX + 0.5F);
    for (int i = 0; i < totalPieces; i++)
    {
      ImageView iv = new ImageView(F());
      
      ScreenUtils.setBackgroundFitHeight(resources, iv, this.largeIds[i]);
      
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)iv.getLayoutParams();
      int height = lp.height;
      int width = lp.width;
      
      Point previewCenter = this.mediumPositions[i];
      
      PointF largePosition = this.positions[i];
      // largePosition is the array element itself, so this.positions holds the transformed values
      // afterwards and a second run would transform them again.
      largePosition.x *= 2.0F;
      largePosition.y *= 2.0F;
      
      largePosition.x -= (int)(previewCenter.x / 2.0F);
      largePosition.y -= (int)(previewCenter.y / 2.0F);
      
      float y = ScreenUtils.scaleHeightCeil(largePosition.y);
      
      int x = ScreenUtils.scaleWidthCeil(largePosition.x);
      if (x > 0) {
        // Continuing the example with a widthDifference of 50, x = 200 becomes (int)(240 - 50 - 20
        // + 0.5) = 170.
        x = (int)(x * ratio - widthDifference - correctionX + 0.5F);
      }
      iv.setX(x);
      iv.setY(y);
      
      this.alienViews.add(iv);
      
      iv.setAlpha(0.0F);
      
      Rect dropBounds = new Rect(x, (int)y, x + width, (int)y + height);
      
      // The padding is 18% of the screen height, handed to each drop target with its bounds.
      DropTarget item = new DropTarget(this, i, dropBounds, padding);
      this.dragController.addDropTarget(item);
    }
    if (this.autoDrop) {
      // Test-style auto play: after 500 ms, drops are scheduled 500 ms later and then every 70 ms,
      // pairing draggable i with drop target i.
      this.handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          final List<DropTarget> droppedList = SpaceshipPuzzleFragment.this.dragController.getDropTargets();
          
          int itemsToDrop = SpaceshipPuzzleFragment.this.dropLimit == -1 ? SpaceshipPuzzleFragment.this.draggables.size() : SpaceshipPuzzleFragment.this.dropLimit;
          
          int delay = 500;
          for (int i = 0; i < itemsToDrop; i++)
          {
            final DragItem draggable = SpaceshipPuzzleFragment.this.draggables.get(i);
            
            final int slot = i;
            SpaceshipPuzzleFragment.this.handler.postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                SpaceshipPuzzleFragment.this.onDrop(draggable, (DropTarget)droppedList.get(slot));
              }
            }, delay);
            delay += 70;
          }
        }
      }, 500L);
    }
  }
  
  /**
   * Toggles whether the exit button receives taps.
   */
  private void setExitEnabled(boolean enable)
  {
    this.touchController.setViewTouchable(this.exitView, enable);
  }
  
  /**
   * Adds and shows the slot outlines of the current group in front of the pieces but behind the
   * exit button, then shows and enables the matching draggable. Each call consumes one entry of
   * groups, so groups and draggables need at least pieceCount entries.
   */
  private void showNextPiece()
  {
    int[] slots = this.groups[this.dropIndex];
    for (int slotIndex : slots)
    {
      View slotView = this.alienViews.get(slotIndex);
      ScreenUtils.addViewBefore(slotView, this.exitView, this.dragLayer);
      
      this.alienViews.get(slotIndex).setAlpha(1.0F);
    }
    DragItem draggable = this.draggables.get(this.dropIndex);
    
    View dragView = (View)draggable.getViewReference().get();
    if (dragView != null)
    {
      dragView.setAlpha(1.0F);
      // bringToFront puts the piece above the slots just added, and invalidate makes the layer
      // redraw with the new order.
      dragView.bringToFront();
      
      this.dragLayer.invalidate();
      
      draggable.setDraggable(true);
    }
    this.dropIndex += 1;
  }
  
  /**
   * Stops the scene with a full release, then frees the backgrounds of every view this class
   * created, releases and clears the SoundPool and shuts the sound loader down.
   */
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    
    this.sceneManager.handleAction(LifecycleEvent.STOP_AND_FULL_RELEASE, this.stateTracker);
    
    removeBackdrop();
    if (this.dragLayer != null) {
      ScreenUtils.recycleBackground(this.dragLayer);
    }
    if (this.curtain != null) {
      ScreenUtils.recycleBackground(this.curtain);
    }
    if (this.exitView != null) {
      ScreenUtils.recycleBackground(this.exitView);
    }
    if (this.droppedViews != null)
    {
      for (View v : this.droppedViews) {
        ScreenUtils.recycleBackground(v);
      }
      this.droppedViews.clear();
    }
    releaseDraggables();
    
    removeAlienViews();
    if (this.soundPool != null)
    {
      this.soundPool.release();
      this.soundPool = null;
    }
    if (this.exitButton != null) {
      ScreenUtils.recycleBackground(this.exitButton);
    }
    this.soundPlayer.shutdown();
  }
  
  /**
   * Slides the curtain down by its own height over 2400 ms, from one screen above to the top, and
   * shows it at once. At the end the flying stars are stopped, the dance stars start and the
   * curtain is registered for taps again. Applause and a fanfare delayed by 200 ms play at half
   * volume while the game loop fades out with command 4.
   */
  private void playFinalAnimation()
  {
    this.curtain.animate().yBy(this.curtain.getHeight()).setDuration(2400L).setListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        super.onAnimationEnd(animation);
        if (SpaceshipPuzzleFragment.this.z() != null)
        {
          AnimationModel m = SpaceshipPuzzleFragment.this.flyingStars.getCurrentModel();
          if (m != null)
          {
            m.setComplete(true);
            m.setPaused(true);
          }
          m = SpaceshipPuzzleFragment.this.danceStars.getCurrentModel();
          if (m != null) {
            m.setComplete(false);
          }
          SpaceshipPuzzleFragment.this.touchController.addView(SpaceshipPuzzleFragment.this.curtain, true);
        }
      }
    }).start();
    this.curtain.setAlpha(1.0F);
    
    AnimationModel m = this.danceStars.getCurrentModel();
    if (m != null)
    {
      this.danceStars.setAlpha(0.0F);
      m.setComplete(false);
    }
    this.soundPlayer.playWithVolume(F(), R.raw.a024918751_theatre_applause, 0.5F);
    this.soundPlayer.playDelayedWithVolume(F(), R.raw.a046606363_win_fanfare_sound, 200, null, 0.5F);
    
    this.gameLoop.apply(4);
  }
  
  /**
   * Plays the one-shot UFO start sound; 1500 ms later it creates the hover loop at volume 0.11 and
   * starts it. ufoLoop stays null until then.
   */
  private void startUfoSound()
  {
    this.soundPlayer.playWithVolume(F(), R.raw.a032863922_ufo_start, 0.8F);
    this.handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        if (SpaceshipPuzzleFragment.this.z() != null)
        {
          SpaceshipPuzzleFragment.this.ufoLoop = new LoopSound(R.raw.a032863621_retro_ufo_hovering_flying_sauc, 0.11F);
          SpaceshipPuzzleFragment.this.ufoLoop.apply(3);
        }
      }
    }, 1500L);
  }
  
  /**
   * Builds the dark panel at the right edge that serves as the area pieces are dragged from: the
   * height is the scaled 287 and the width keeps the 287 to 272 proportion. layoutOffset is half
   * the gap between that width and a plain scaled 287, so a width of 280 against 270 gives an
   * offset of 5.
   */
  private void createButtonBackground()
  {
    this.exitButton = new ImageView(F());
    
    ScreenUtils.setBackgroundResource(getResources(), this.exitButton, R.drawable.button_background_dark);
    
    int height = ScreenUtils.scaleHeight(287);
    int width = ScreenUtils.scaleRatioCeil(height, 287.0F, 272.0F);
    
    this.layoutOffset = ((width - ScreenUtils.scaleWidth(287)) / 2);
    
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, 8388659);
    lp.setMargins(ScreenUtils.screenWidth - width, 0, 0, 0);
    
    this.exitButton.setLayoutParams(lp);
    this.dragLayer.addView(this.exitButton);
  }
  
  /**
   * Builds the whole puzzle phase and prepares the game phase. The config arrays must be loaded
   * before any builder runs, the panel before the pieces because it sets layoutOffset, and the
   * slots before the pieces because showNextPiece reads alienViews. The countdown is registered
   * here but only started by the spaceship tap.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.puzzle_view, container, false);
    this.dragLayer = ((JakeDragLayer)root.findViewById(R.id.puzzle_layer));
    
    this.soundPlayer = new SoundLoader();
    this.soundPlayer.start();
    
    // The shared media player is released 520 ms later, only if z() is still non-null then.
    this.handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        if (SpaceshipPuzzleFragment.this.z() != null) {
          MediaPlayerHolder.releasePlayer();
        }
      }
    }, 520L);
    this.stateTracker = new AppStateTracker(this);
    
    this.dropIndex = 0;
    
    this.puzzleConfig = PuzzleLevelType.PUZZLE_8.createSession();
    
    this.smallIds = this.puzzleConfig.getSmallIds();
    this.mediumIds = this.puzzleConfig.getMediumIds();
    this.mediumPositions = this.puzzleConfig.getMediumPositions();
    
    this.largeIds = this.puzzleConfig.getLargeIds();
    
    this.positions = this.puzzleConfig.getPositions();
    this.soundIds = this.puzzleConfig.getSoundIds();
    this.pieceCount = this.smallIds.length;
    this.droppedCount = 0;
    this.centers = this.puzzleConfig.getCenters();
    this.groups = this.puzzleConfig.getGroups();
    
    loadSounds();
    
    applyBackground();
    
    this.touchController = new GlobalTouchController.ViewTouchDispatcher();
    
    this.dragController = new DragController(F());
    this.dragLayer.setDragController(this.dragController);
    this.dragLayer.setNonDragController(this.touchController);
    
    this.monstersLeaving = false;
    
    this.dragLayer.setClipChildren(false);
    
    this.sceneManager = PurchaseFactory.create(this, F());
    
    createButtonBackground();
    
    createSlots();
    
    initDraggablePieces();
    
    initExitButton();
    
    this.monsterCount = new AtomicInteger(0);
    
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)this.exitButton.getLayoutParams();
    // Limits where drags may begin to the rectangle of the dark panel, taken from its margins and
    // size.
    this.dragController.setDragSourceBounds(new Rect(lp.leftMargin, lp.topMargin, lp.width + lp.leftMargin, lp.height + lp.topMargin));
    
    this.exitRequested = new AtomicBoolean(false);
    
    this.countdownTimer = new TimedTask()
    {
      @Override
      public void onTimeout()
      {
        SpaceshipPuzzleFragment.this.handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (SpaceshipPuzzleFragment.this.z() != null) {
              SpaceshipPuzzleFragment.this.endGame();
            }
          }
        });
      }
    };
    this.countdownTimer.setDelayFrames(45000);
    this.sceneManager.onEnd(this.countdownTimer);
    
    this.gameLoop = new LoopSound(R.raw.game, 0.6F);
    
    // Picks the monster table for this session; see createNextMonster.
    this.babyStage = ScreenUtils.randomInt(3);
    return root;
  }
  
  /**
   * The spaceship: a frame holding the beam light and the ship body, placed relative to the
   * backdrop. One tap launches it off screen and releases the first monster, and showBeam and
   * hideBeam switch the body between its flying and idle models.
   */
  private class SpaceshipView
    extends FrameLayout
  {
    GameImageViewInterpolated light;
    GameImageViewInterpolated body;
    
    public SpaceshipView(Context context)
    {
      super(context);
      initBody();
    }
    
    /**
     * Sizes the frame to the body image and defines two looping two-frame body models, idle at
     * index 0 and flying at index 1 with spriteId 1. The light is added first, so the body draws
     * over it. The frame starts invisible until the sparkle reaches frame 3, and a one-time tap
     * handler performs the launch.
     */
    private void initBody()
    {
      this.body = new GameImageViewInterpolated(getContext());
      ScreenUtils.applyBackgroundWidth(getResources(), this.body, R.drawable.spaceship_0);
      
      FrameLayout.LayoutParams originalLp = (FrameLayout.LayoutParams)this.body.getLayoutParams();
      setLayoutParams(new FrameLayout.LayoutParams(originalLp.width, originalLp.height, 8388659));
      
      AnimationModel normal = this.body.getCurrentModel();
      normal.setFrameIds(new int[] { R.drawable.spaceship_0, R.drawable.spaceship_1 });
      normal.setFrameOrder(new int[] { 0, 1 });
      normal.setFrameTicks(12);
      normal.setLooping(true);
      
      AnimationModel flying = new AnimationModel(1, false);
      flying.setFrameIds(new int[] { R.drawable.spaceship_2, R.drawable.spaceship_3 });
      flying.setFrameOrder(new int[] { 0, 1 });
      flying.setFrameTicks(12);
      flying.setLooping(true);
      
      addLight(SpaceshipPuzzleFragment.this.sceneManager);
      
      setY(SpaceshipPuzzleFragment.this.backdrop.getY() + getLayoutParams().height * 0.1F);
      
      // Centered on the midpoint of the backdrop's left coordinate plus its width: a backdrop at x
      // 190 with width 600 and a 200 pixel ship gives 790 / 2 - 100 = 295.
      setX((SpaceshipPuzzleFragment.this.backdrop.getX() + SpaceshipPuzzleFragment.this.backdrop.getLayoutParams().width) / 2.0F - getLayoutParams().width / 2.0F);
      
      setOnTouchListener(new TapTouchListener()
      {
        @Override
        public void onTap(View v, float x, float y)
        {
          if (SpaceshipPuzzleFragment.this.z() != null)
          {
            // The ship is never made touchable again, so the launch happens once.
            SpaceshipPuzzleFragment.this.touchController.setViewTouchable(SpaceshipView.this, false);
            
            SpaceshipView.this.showBeam();
            
            SpaceshipPuzzleFragment.this.soundPlayer.playWithVolume(SpaceshipView.this.getContext(), R.raw.a008727298_metallic_bonk, 0.5F);
            
            SpaceshipPuzzleFragment.this.soundPlayer.playWithVolume(SpaceshipView.this.getContext(), R.raw.chicken_landing, 0.4F);
            
            SpaceshipPuzzleFragment.this.soundPlayer.playWithVolume(SpaceshipView.this.getContext(), R.raw.beam6, 0.7F);
            
            // Starts the game music loop and the 45000 frame countdown that ends play through
            // endGame.
            SpaceshipPuzzleFragment.this.gameLoop.apply(3);
            SpaceshipPuzzleFragment.this.countdownTimer.start();
            
            // After 1500 ms the ship rises above the top edge while drifting left a quarter of its
            // width over 2000 ms; the beam is hidden as the animation starts and the UFO loop
            // stops at its end.
            SpaceshipView.this.animate().y(-SpaceshipView.this.getHeight()).xBy(-SpaceshipView.this.getWidth() / 4.0F).setDuration(2000L).setStartDelay(1500L).setListener(new AnimatorListenerAdapter()
            {
              @Override
              public void onAnimationEnd(Animator animation)
              {
                super.onAnimationEnd(animation);
                AnimationModel m = SpaceshipView.this.body.getCurrentModel();
                if (m != null) {
                  m.setComplete(false);
                }
                SpaceshipPuzzleFragment.this.ufoLoop.apply(5);
              }
              
              @Override
              public void onAnimationStart(Animator animation)
              {
                super.onAnimationStart(animation);
                if (SpaceshipPuzzleFragment.this.z() != null) {
                  SpaceshipView.this.hideBeam();
                }
              }
            }).start();
            // The first monster appears at half size, drops 30% of the screen height over 700 ms,
            // then starts bouncing and accepts taps.
            SpaceshipPuzzleFragment.this.firstMonster.setScaleY(0.5F);
            SpaceshipPuzzleFragment.this.firstMonster.setScaleX(0.5F);
            SpaceshipPuzzleFragment.this.firstMonster.setAlpha(1.0F);
            SpaceshipPuzzleFragment.this.firstMonster.animate().yBy(ScreenUtils.screenHeight * 0.3F).scaleY(1.0F).scaleX(1.0F).setListener(new AnimatorListenerAdapter()
            {
              @Override
              public void onAnimationEnd(Animator animation)
              {
                super.onAnimationEnd(animation);
                if (SpaceshipPuzzleFragment.this.z() != null)
                {
                  SpaceshipPuzzleFragment.this.firstMonster.resetAnimation();
                  SpaceshipPuzzleFragment.this.firstMonster.setBounce(true);
                  SpaceshipPuzzleFragment.this.touchController.setViewTouchable(SpaceshipPuzzleFragment.this.firstMonster, true);
                }
              }
            }).setDuration(700L).start();
          }
        }
      });
      setAlpha(0.0F);
      
      this.body.setModels(normal, flying);
      this.body.loadResources();
      
      SpaceshipPuzzleFragment.this.sceneManager.onEnd(this.body);
      
      addView(this.body);
      
      this.body.addListener(new AnimationListener.GameListenerAdapter()
      {
        int lastFrame = -1;
        
        // Keeps the beam light attached below the ship while it flies.
        @Override
        public void onLayout(FrameVisitor animation)
        {
          AnimationModel m = SpaceshipView.this.body.getCurrentModel();
          // Only acts while the flying model runs and the light exists, and only when the frame
          // changes.
          if ((m != null) && (m.spriteId == 1) && (m.isComplete()) && (SpaceshipView.this.light != null))
          {
            int index = m.getFirstFrame();
            if (index != this.lastFrame)
            {
              // With a light 200 pixels high scaled by 1.14 in y, frame 0 gives 4.56 and frame 1
              // gives 6.84.
              SpaceshipView.this.light.setY(SpaceshipView.this.light.getHeight() * SpaceshipView.this.light.getScaleY() * (index == 0 ? 0.02F : 0.03F));
              this.lastFrame = index;
            }
          }
        }
        
        @Override
        public void onDetach(FrameVisitor animation) {}
      });
    }
    
    /**
     * Creates the beam light slightly below the top of the frame, with its own looping two-frame
     * model, starting invisible and registered with the scene manager.
     */
    public void addLight(PurchaseCallback sceneManager)
    {
      this.light = new GameImageViewInterpolated(getContext());
      ScreenUtils.applyBackgroundWidth(getResources(), this.light, R.drawable.spaceship_light_0);
      
      this.light.setY(this.light.getLayoutParams().height * 0.02F);
      
      AnimationModel m = this.light.getCurrentModel();
      m.setFrameIds(new int[] { R.drawable.spaceship_light_0, R.drawable.spaceship_light_1 });
      m.setFrameOrder(new int[] { 0, 1 });
      m.setFrameTicks(12);
      m.setLooping(true);
      
      this.light.setModels(m);
      this.light.loadResources();
      
      this.light.setAlpha(0.0F);
      
      addView(this.light);
      
      sceneManager.onEnd(this.light);
    }
    
    /**
     * Switches the body to the idle model and runs it, then stops and hides the light.
     */
    public void hideBeam()
    {
      this.body.setCurrentModelIndex(0);
      AnimationModel m = this.body.getCurrentModel();
      if (m != null) {
        m.setComplete(true);
      }
      if (this.light != null)
      {
        m = this.light.getCurrentModel();
        if (m != null)
        {
          m.setComplete(false);
          this.light.setAlpha(0.0F);
        }
      }
    }
    
    /**
     * Switches the body to the flying model and runs it, then runs and shows the light.
     */
    void showBeam()
    {
      this.body.setCurrentModelIndex(1);
      AnimationModel m = this.body.getCurrentModel();
      if (m != null) {
        m.setComplete(true);
      }
      if (this.light != null)
      {
        m = this.light.getCurrentModel();
        if (m != null)
        {
          m.setComplete(true);
          this.light.setAlpha(1.0F);
        }
      }
    }
  }
  
  /**
   * Wraps one looping sound stream played through the shared sound loader; soundStreamId is -1
   * while nothing is playing.
   */
  private class LoopSound
  {
    private int soundStreamId = -1;
    private final int soundResId;
    private final float volume;
    
    LoopSound(int soundResId, float volume)
    {
      this.soundResId = soundResId;
      
      this.volume = volume;
    }
    
    // 1 pauses, 2 resumes, 3 starts, 4 fades out and 5 stops the looping sound.
    private synchronized void apply(int cmd)
    {
      switch (cmd)
      {
      case 3: 
        // Starting is ignored while a stream id is held, so repeated start commands cannot layer
        // copies of the loop.
        if (this.soundStreamId < 0) {
          this.soundStreamId = SpaceshipPuzzleFragment.this.soundPlayer.playLoopingWithVolume(SpaceshipPuzzleFragment.this.F(), this.soundResId, this.volume);
        }
        break;
      case 4: 
        if (this.soundStreamId <= 0) {
          return;
        }
        // Fading and stopping both give up the stream id, so a later start command plays the loop
        // again.
        SpaceshipPuzzleFragment.this.soundPlayer.scheduleRemoval(this.soundStreamId, 600);
        
        this.soundStreamId = -1;
        return;
      case 5: 
        if (this.soundStreamId <= 0) {
          return;
        }
        SpaceshipPuzzleFragment.this.soundPlayer.removePlayerLater(this.soundStreamId);
        
        this.soundStreamId = -1;
        return;
      case 2: 
        // Resume and pause are ignored while no stream is playing.
        if (this.soundStreamId > 0) {
          SpaceshipPuzzleFragment.this.soundPlayer.resumePlayer(this.soundStreamId);
        }
        break;
      case 1: 
        if (this.soundStreamId > 0) {
          SpaceshipPuzzleFragment.this.soundPlayer.pausePlayer(this.soundStreamId);
        }
        break;
      }
    }
  }
}
