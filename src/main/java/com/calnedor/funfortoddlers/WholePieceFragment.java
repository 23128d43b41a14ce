/*
 * Shows a horizontally paged strip of puzzle pieces, one per PuzzleLevelType, and locks and
 * darkens every piece that is not in the purchased set. A tap on a piece either launches an owned
 * puzzle or opens an unlock popup that drives BillingManager. The scroller is given a TouchHandler
 * that forwards its events to the pieces, and touchController decides whether the scroller or the
 * popup buttons get touches. Billing results arrive through a weakly held listener and are posted
 * to uiHandler before the pieces are refreshed. Background music is started, paused and resumed
 * through MusicStateController as AppStateTracker reports focus changes and calls onReady, while
 * ScreenUtils.pending carries the selected page across puzzle launches and saved state.
 */
package com.calnedor.funfortoddlers;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class WholePieceFragment extends BaseFragment implements AppStateTracker.ReadyListener 
{	
    private SoundPool soundPool;
    private int buttonClickSoundId;
	/**
	 * True from onCreateView until onReady's posted runnable has moved the scroller to
	 * ScreenUtils.pending. While it is true, onSaveInstanceState saves pending, because the
	 * scroller's own page is not yet the restored one.
	 */
	private AtomicBoolean scrollRestored;
	/**
	 * Set by loadPuzzle. The delayed music starts in onReady check it, so music does not begin
	 * after the user has left for a puzzle.
	 */
	private boolean puzzleLaunched;
	
	/**
	 * Created in onCreateView, so it is bound to that thread; billing callbacks and timer work
	 * post UI changes through it.
	 */
	private Handler uiHandler;
	private View rootView;
	private GlobalTouchController touchContainer;
	
	/**
	 * One-shot launch permit. It is set in onCreateView and cleared by takePendingLoad, so
	 * repeated taps start at most one puzzle per view creation.
	 */
	private boolean pendingLoad;


	private HorizontalScrollViewPaging mHorizontalScrollBar;
	private SoundLoader backgroundMusicPlayer;
	
	/**
	 * Constructed with this fragment, which implements its ReadyListener. It receives the pause,
	 * resume and focus transitions and calls onReady back.
	 */
	private AppStateTracker musicController;
	private MusicStateController musicScheduler;

	/**
	 * Created by initPurchaseManager only when BillingManager is not ready. onPurchaseYes reuses
	 * it when it initializes billing again.
	 */
	private WeakPurchaseListener purchaseListener;
    /**
     * False while onPurchaseYes is working; set back to true when the popup closes, sometimes from
     * the timer thread, hence atomic.
     */
    private AtomicBoolean purchaseIdle;

	
	/**
	 * One lock icon per puzzle, made lazily by showLockIcon; after that, locking and unlocking
	 * only toggles its visibility.
	 */
	private Map<PuzzleLevelType,View> lockIcons;
	private List<ImageView> topImageViews;
	
	
	/**
	 * Routes touches to registered views that are currently touchable. The popup buttons and the
	 * scroller are switched against each other whenever the popup opens or closes.
	 */
	private GlobalTouchController.ViewTouchDispatcher touchController;
	
	/**
	 * Filled in the same loop as topImageViews, so index i in both lists refers to the same
	 * puzzle; refreshPieces depends on this.
	 */
	private List<FrameLayout> offsetParents;


	private class MusicStateController
	{
		/**
		 * -1 means no stream is playing. The positive checks gate pause, resume and removal, and
		 * the negative checks stop codes 3 and 6 from stacking a second loop.
		 */
		private int streamId;
		
		MusicStateController()
		{
			streamId = -1;
		}
		
		// synchronized so that state changes are applied one after another
		private synchronized void applyMusicState(int val)
		{
			// Codes: 1 pauses, 2 resumes, 3 starts the loop at volume 0.9, 4 passes the stream to
			// setVolumeAndScheduleRemoval, 5 to removePlayerLater, and 6 starts it through
			// playLoopingFadeIn; other values do nothing. Codes 4 and 5 reset streamId so that a
			// later 3 or 6 can start a new stream.
			switch(val)
			{				
				case 1:
					if(streamId > 0)
						backgroundMusicPlayer.pausePlayer(streamId);
					break;
				case 2:	
					if(streamId > 0)
						backgroundMusicPlayer.resumePlayer(streamId);
					break;
				case 3:
					if(streamId < 0)
						streamId = backgroundMusicPlayer.playLoopingWithVolume(F(), R.raw.scrollworldbackgroundmusic1, 0.9f);
					break;
					
				case 4:
					if(streamId > 0)
					{
						backgroundMusicPlayer.setVolumeAndScheduleRemoval(streamId, 1400, 0.9f);
						streamId = -1;
					}
					break;
				case 5:
					if(streamId > 0)
					{
						backgroundMusicPlayer.removePlayerLater(streamId);
						streamId = -1;
					}
					break;
				case 6:
					if(streamId < 0)
						streamId = backgroundMusicPlayer.playLoopingFadeIn(F(), R.raw.scrollworldbackgroundmusic1, 0.9f, 5500);

					break;
					
			}
		}
	}
	
	
	/**
	 * Holds the fragment through a WeakReference, so the listener alone does not keep it
	 * reachable. If it has been collected, grant and revoke callbacks are dropped.
	 */
	private static class WeakPurchaseListener extends BillingManager.EntitlementListener 
	{
		private WeakReference<WholePieceFragment> activityRef;

		WeakPurchaseListener(WholePieceFragment activity) 
		{
			activityRef = new WeakReference<WholePieceFragment>(activity);
		}

		@Override
		public void onGranted() 
		{
			WholePieceFragment activity = activityRef.get();
			if (activity != null) 
			{
				activity.onPurchaseVerified();
			}
		}

		@Override
		public void onRevoked() 
		{
			WholePieceFragment activity = activityRef.get();
			if (activity != null) 
			{
				activity.onPurchaseCancelled();
			}
		}
	}
	
	
	private boolean isFirstPosition(int position)
	{
		return position == 0;
	}
	
	private boolean isLastPosition(int size,int position)
	{
		return position == size -1;
	}
	
	
	
	/**
	 * The popup views exist only after setUpPurchasePopup has run, so nothing is recycled if the
	 * popup was never opened.
	 */
	private void releasePopupViews()
	{
		if(purchaseLayout != null)
		{
			if(purchaseBox != null)
				ScreenUtils.recycleBackground(purchaseBox);
			if(purchaseNoButton != null)
				ScreenUtils.recycleBackground(purchaseNoButton);
			if(purchaseYesButton != null)
				ScreenUtils.recycleBackground(purchaseYesButton);
			if(purchaseHeader != null)
				ScreenUtils.recycleBackground(purchaseHeader);
		}
	}
	private TouchHandler touchhandler = new TouchHandler() 
	{
		
		// Dispatches to each piece whose on-screen rectangle holds the pointer. The event is
		// shifted into that view's coordinates and shifted back afterwards, so the same event
		// stays correct for later views and for the caller. Example: rect left 300, top 120 and
		// pointer (350,200) give the view (50,80).
		@Override
		public boolean onTouchPointer(MotionEvent event, int activeIndex) 
		
		{
	        Rect rect = new Rect();
	        boolean isHandled = false;
	
	        int currentX=(int)event.getX(activeIndex),currentY=(int)event.getY(activeIndex);
	        for (ImageView v : topImageViews) 
	        {
	            v.getGlobalVisibleRect(rect);
	            if (rect.contains(currentX,currentY)) 
	            {
	                float dx = -rect.left,dy = -rect.top;
	                event.offsetLocation(dx, dy);
	            	isHandled |= v.dispatchTouchEvent(event);
	                event.offsetLocation(-dx, -dy);
	            }
	        }
	        return isHandled;
		}
		
		// Sends the up event to every piece, whether or not the pointer is over it, so each
		// piece's pressed state ends.
		@Override
		public void onTouchUp(MotionEvent event) 
		{
	        Rect rect = new Rect();
	        for (ImageView v : topImageViews) 
	        {
	            v.getGlobalVisibleRect(rect);
                float dx = -rect.left,dy = -rect.top;
                event.offsetLocation(dx, dy);
	            v.dispatchTouchEvent(event);
                event.offsetLocation(-dx, -dy);
	        }
		}

		// Briefly turns the event into ACTION_CANCEL and sends it to all pieces, then restores the
		// masked action for the caller.
		@Override
		public void onTouchDown(MotionEvent event)
		{
	        int action = event.getActionMasked();
            event.setAction(MotionEvent.ACTION_CANCEL);
	        for(ImageView v : topImageViews)
	        {
	        	v.dispatchTouchEvent(event);
	        }
            event.setAction(action);
		}
		
	};	
	
	
	
	
	/**
	 * Built only once, guarded by purchaseLayout being null; sizes follow 80% of screen height.
	 * Example: a height of 1000 gives a box 800 tall, a header 200 tall with margins 76 and 24, a
	 * price row 96 tall with 67.2 px text, buttons 312 tall, a gap of 160 between them and a top
	 * margin of 16.
	 */
	private void setUpPurchasePopup()
	{
		if(purchaseLayout == null)
		{
			Resources r = S();
			purchaseLayout	= (FrameLayout)rootView.findViewById(R.id.purchase_layout);
			
			
			
			//get box size, based on height as reference dimension
			int boxheight 		= (int) (ScreenUtils.screenHeight * 0.8);
			int boxwidth 		= ScreenUtils.calcWidthFromHeight(r, boxheight, R.drawable.popup_new_background_897x577);
			int boxmarginTop 	= (int) (boxheight * 0.02);
			
			
			//get popup box and set layout parameters
			purchaseBox = (LinearLayout)rootView.findViewById(R.id.purchase_main_box);
			FrameLayout.LayoutParams boxLayout = new FrameLayout.LayoutParams(boxwidth,boxheight,FrameLayout.LayoutParams.WRAP_CONTENT);
			boxLayout.gravity = Gravity.CENTER;
			purchaseBox.setLayoutParams(boxLayout);
			
			//set box background
			ScreenUtils.setBackgroundResource(r, purchaseBox, R.drawable.popup_new_background_897x577);
			
		
			//get heading image and set its size
			LinearLayout.LayoutParams headlineSize = new LinearLayout.LayoutParams((int)(boxheight * 0.25),(int)(boxheight * 0.25));
			headlineSize.gravity = Gravity.CENTER_HORIZONTAL;
			// Replaces the square width with the width the headline drawable's aspect ratio gives
			// at that height.
			headlineSize.width = ScreenUtils.calcWidthFromHeight(r, headlineSize.height, R.drawable.unlock_headline_839x154);
			headlineSize.setMargins(0, (int)(boxheight * 0.095), 0, (int)(boxheight * 0.03));
			
			purchaseHeader = rootView.findViewById(R.id.purchase_text_header);
			purchaseHeader.setLayoutParams(headlineSize);
			ScreenUtils.setBackgroundResource(r, purchaseHeader, R.drawable.unlock_headline_839x154);

			//get price text and set size
			int priceh = (int) (boxheight * 0.12);
			TextView priceText = (TextView)rootView.findViewById(R.id.purchase_price_text);
			priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceh * 0.7f);
			priceText.setTypeface(ScreenUtils.getTypeface());
	        LinearLayout.LayoutParams pricesize = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, priceh);
	        pricesize.gravity = Gravity.CENTER_HORIZONTAL;
	        priceText.setLayoutParams(pricesize);
			
			//set yes/no buttons by adding top margin to their container
			View svParent = rootView.findViewById(R.id.purchase_button_parent);
	        LinearLayout.LayoutParams buttonMargin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        buttonMargin.gravity = Gravity.CENTER_HORIZONTAL;
	        buttonMargin.setMargins(0, boxmarginTop, 0, 0);

			
			
	        svParent.setLayoutParams(buttonMargin);
			
			int unlocksize = (int)(boxheight * 0.39);
			
			//unlock buttons
			int uw = ScreenUtils.calcWidthFromHeight(r, unlocksize, R.drawable.unlock_no_175x224);
			
			purchaseNoButton = (ImageButton)rootView.findViewById(R.id.purchase_no_button);
			ScreenUtils.setBackgroundResource(r, purchaseNoButton, R.drawable.unlock_no_175x224);
			LinearLayout.LayoutParams btnLayout	= new LinearLayout.LayoutParams(uw,unlocksize);
			btnLayout.setMargins(0, 0, (int)(boxheight * 0.2), 0);
			purchaseNoButton.setLayoutParams(btnLayout);
			purchaseNoButton.setOnTouchListener(new TintTouchListener(true)
			{
				@Override
				public void onPressEnd(View v) 
				{
					onPurchaseNo();
				}
				
			});
			
			purchaseYesButton = (ImageButton)rootView.findViewById(R.id.purchase_yes_button);
			ScreenUtils.setBackgroundResource(r, purchaseYesButton, R.drawable.unlock_yes_175x224);

			purchaseYesButton.setLayoutParams(new LinearLayout.LayoutParams(uw,unlocksize));
			purchaseYesButton.setOnTouchListener(new TintTouchListener(true)
			{
				@Override
				public void onPressEnd(View v) 
				{
					onPurchaseYes();
				}
				
			});

	        // Registered as untouchable; showPurchasePopup turns them on through
	        // setPurchaseButtonsVisible(true).
	        touchController.addView(purchaseNoButton, false);
	        touchController.addView(purchaseYesButton, false);

		}
		

		
	}
	
	
	private void loadPuzzle(PuzzleLevelType puzzleType)
	{
		
		// Recorded before launching so that the delayed music starts in onReady do nothing.
		puzzleLaunched = true;
		//remember the puzzle's scroll position
		ScreenUtils.pending = puzzleType.order;
		mHorizontalScrollBar.getCurrentpage();
		
		ParentActivity activity = getParentActivity();
		
		if(activity != null)
		{
			Log.d("dd", "loadPuzzle: puzzleTyp " + puzzleType);
			activity.showScreen(puzzleType.puzzleType, 1);
		}
		
	}
	
	/**
	 * Test-and-clear under the fragment's lock, so only the first caller after onCreateView gets
	 * true.
	 */
	private boolean takePendingLoad()
	{
		synchronized (this) {
			if(pendingLoad)
			{
				pendingLoad = false;
				return true;
			}
			else
				return false;
		}
	}
	
	
	/**
	 * On release, returns early when z() is null. An owned piece plays the click and launches only
	 * if the launch permit is still free. An unowned piece always plays the click and opens the
	 * unlock popup.
	 */
	private TintTouchListener createPieceTouchListener(final ImageView iv)
	{
		TintTouchListener piecelistener = new TintTouchListener()
		{
	
			@Override
			public void onPressEnd(View v) 
			{
				if(WholePieceFragment.this.z() == null)
					return;
				
				if(iv.getTag() != null  && iv.getTag() instanceof PuzzleLevelType)
				{
					// if it's already unlocked launch the puzzle
					// else show the purchase popup
					Set<PuzzleLevelType> purchases = AppPrefs.getPurchasedProducts(WholePieceFragment.this.F());
					PuzzleLevelType puzzleLevel = (PuzzleLevelType) iv.getTag();
					if(purchases.contains(puzzleLevel))
					{
						if(takePendingLoad())
						{
							ScreenUtils.playSound(soundPool, buttonClickSoundId);
							loadPuzzle(puzzleLevel);
						}
					}
					else
					{
						ScreenUtils.playSound(soundPool, buttonClickSoundId);
						showPurchasePopup();
					}
				}
			}
						
		};
		
		
		piecelistener.setDelayed(true);
		return piecelistener;
	}
	
	
	
	private void hideLockIcon(PuzzleLevelType puzzle)
	{
		if(lockIcons.containsKey(puzzle))
		{
			lockIcons.get(puzzle).setVisibility(View.GONE);
		}
	}
	
	
	private void attachUnlockedTouch(ImageView iv)
	{
		iv.setOnTouchListener(createPieceTouchListener(iv));
	}
	
	
	/**
	 * Creates the icon once per puzzle: 30% of screen height tall, width from the drawable's
	 * aspect, centred and nudged right by a tenth of its width. Every call then makes it visible.
	 */
	private void showLockIcon(FrameLayout container,PuzzleLevelType puzzle)
	{
		if(!lockIcons.containsKey(puzzle))
		{
			Resources r = S();

			int height = (int) (ScreenUtils.screenHeight * 0.3); 
			int width = ScreenUtils.calcWidthFromHeight(r, height, R.drawable.lock_greywhite_2);
					
	        ImageView lockicon = new ImageView(F());
	        lockicon.setImageResource(R.drawable.lock_greywhite_2);
	        
	        int gravity = Gravity.CENTER;
	        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,height, gravity);
	        lp.setMargins((int)(0.1f* width), 0, 0, 0);
	        lockicon.setLayoutParams(lp);
	        container.addView(lockicon);
	        lockIcons.put(puzzle,lockicon);			
		}
        lockIcons.get(puzzle).setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Same tap behaviour as an unlocked piece but with darker tints; the release tint matches the
	 * locked tint in refreshPieceLocks.
	 */
	private void attachLockTouch(ImageView iv)
	{
		TintTouchListener piecelistener = createPieceTouchListener(iv);
		piecelistener.setReleaseColor(0x55000000);
		piecelistener.setPressColor(0x99000000);
		iv.setOnTouchListener(piecelistener);
	}
	
	/**
	 * Updates only the tint of each piece; lock icons and listeners are left to refreshPieces.
	 */
	private void refreshPieceLocks()
	{

		Set<PuzzleLevelType> purchases = AppPrefs.getPurchasedProducts(F());
		int nrot = topImageViews.size();
		for(int i = 0; i < nrot; ++i)
		{
			if(purchases.contains(topImageViews.get(i).getTag()))
			{
				TintTouchListener.setViewTint(topImageViews.get(i), 0);
			}
			else
			{
				TintTouchListener.setViewTint(topImageViews.get(i), 0x55000000);
			}
		}
	}
	
	/**
	 * Uses index i in offsetParents, so the list passed in must be in topImageViews order. It
	 * swaps listeners as well as icons, so a newly bought piece gets the unlocked tints.
	 */
	private void refreshPieces(List<ImageView> imageViews)
	{

		Set<PuzzleLevelType> purchases = AppPrefs.getPurchasedProducts(F());
		int nrot = imageViews.size();
		for(int i = 0; i < nrot; ++i)
		{
			PuzzleLevelType puzzle = (PuzzleLevelType) imageViews.get(i).getTag();
			if(purchases.contains(puzzle))
			{
				hideLockIcon(puzzle);
				attachUnlockedTouch(imageViews.get(i));
			}
			else
			{
				showLockIcon(offsetParents.get(i), puzzle);
				attachLockTouch(imageViews.get(i));
			}
		}
	}
	
	
	/**
	 * Centres each piece on screen while the neighbours peek in, using halfWidth = width/12.
	 * Example: screen 1920 and piece 960 give halfWidth 80 and offset 400. The first piece is
	 * padded 489 on the left, and the last is padded 400 left and 480 right.
	 */
	private void setUpPieceSelector()
	{
		Resources r = S();
		
		int selectedCount = 0;
		
		topImageViews = new ArrayList<ImageView>();
		offsetParents = new ArrayList<FrameLayout>();
		lockIcons = new HashMap<PuzzleLevelType,View>();
		int height = ScreenUtils.scaleHeight(600);
		int width = ScreenUtils.calcWidthFromHeight(r, height, PuzzleLevelType.PUZZLE_1.drawableId);
		
		float halfWidth = width / 12.f;
		
		// Adding 0.5 before the int cast rounds to nearest when the value is non-negative.
		int offset = (int)(((ScreenUtils.screenWidth - width)/2.f - halfWidth) + 0.5f);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,height);					

		LinearLayout parent = (LinearLayout)rootView.findViewById(R.id.whole_piece_sel_parent);
		
		int listSize =PuzzleLevelType.values().length;
		int topMargin = (int)(height * 0.05f);
    	ImageView iv = null;
		
		for(PuzzleLevelType puzzle : PuzzleLevelType.values())
		{

	        FrameLayout offsetParent = new FrameLayout(F());
	        
	        if(isFirstPosition(selectedCount))
	        {
	        	offsetParent.setPadding((int) (offset + halfWidth + (int)(ScreenUtils.screenWidth * 0.005f) + 0.5f), 0, 0, 0);
	        }
	        else if(isLastPosition(listSize,selectedCount))
	        {
	        	offsetParent.setPadding(offset, 0, (int) (offset + halfWidth + 0.5f), 0);
	        }
	        else
	        {
	        	offsetParent.setPadding(offset, 0, 0, 0);
	        }
	        
	        FrameLayout.LayoutParams layoutParent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	        layoutParent.topMargin = topMargin;
	        
            offsetParent.setLayoutParams(layoutParent);
            			
            
	        iv = new ImageView(F());
	        
	        ScreenUtils.setBackgroundResource(S(), iv, puzzle.drawableId);

	        
	        iv.setTag(puzzle);
	        iv.setLayoutParams(lp);
	        
	        offsetParent.addView(iv);
	        parent.addView(offsetParent);
	        
	        
	        topImageViews.add(iv);
	        offsetParents.add(offsetParent);
	        
	        selectedCount++;
		}

		mHorizontalScrollBar.setTapListener(touchhandler);
		
		int screenWidth = ScreenUtils.screenWidth;

		
		// The page width works out to offset plus piece width, the space each middle piece takes:
		// 1920-400-160 = 1360 = 400+960 in the example above.
		mHorizontalScrollBar.setPaging(topImageViews.size(), (int) (screenWidth - offset - (2 * halfWidth) + 0.5f), (int) ((screenWidth / 2.f) - halfWidth));
		
		
		refreshPieces(topImageViews);
	}
	

	/**
	 * Can be called off the UI thread through the listener, so all work is posted. The purchased
	 * flag and its date are written only on the first grant.
	 */
	private void onPurchaseVerified()
	{
		uiHandler.post(new Runnable(){

			@Override
			public void run()
			{
				setLoading(false);
				if(!AppPrefs.isPurchased(F()))
				{
					AppPrefs.setPurchased(F(), true, new Date());
				}
				
				refreshPieces(topImageViews);
				
				refreshPieceLocks();
			}
			
		});
		
	}
	
	
	//might be in different thread
	protected void onPurchaseCancelled()
	{
		uiHandler.post(new Runnable(){

			@Override
			public void run()
			{
				setLoading(false);
				refreshPieceLocks();
			}
			
		});



	}
	
	/**
	 * Showing the buttons and hiding the scroller always go together, so only one side takes
	 * touches.
	 */
	private void setPurchaseButtonsVisible(boolean visible)
	{
		touchController.setViewTouchable(purchaseNoButton, visible);
		touchController.setViewTouchable(purchaseYesButton, visible);
	}
	
	private void setScrollerVisible(boolean value)
	{
		touchController.setViewTouchable(mHorizontalScrollBar, value);
	}
	
	/**
	 * Closes the popup and gives touches back to the scroller.
	 */
	public void onPurchaseNo()
	{
		refreshPieceLocks();
		
		purchaseLayout.setVisibility(View.GONE);

		setScrollerVisible(true);
		setPurchaseButtonsVisible(false);
	}

	/**
	 * Starts billing if needed, builds the popup once and replaces the layout's price text only
	 * when getPrice returns something non-empty.
	 */
	private void showPurchasePopup() 
    {
		initPurchaseManager();
    	setUpPurchasePopup();
    	String price = BillingManager.getPrice();
    	if(price != null && price.length() > 0)
    	{
    		TextView textView = (TextView)rootView.findViewById(R.id.purchase_price_text);
    		textView.setText(price);
    	}
    	purchaseLayout.setVisibility(View.VISIBLE);

    	setPurchaseButtonsVisible(true);
    	setScrollerVisible(false);
    }
	
	
	/**
	 * If billing is ready, the purchase is launched at once and the popup closes whether the
	 * launch succeeded or threw. Otherwise billing is initialized again unless a request is
	 * pending, and a timer polls for readiness.
	 */
	public void onPurchaseYes()
	{
		refreshPieceLocks();
		purchaseIdle.set(false);
		
		setScrollerVisible(false);

		if(BillingManager.isReady())
		{
			try 
			{
				Log.d("purchase","is initated");

				setLoading(true);
				ParentActivity activity = getParentActivity();
				
				if(activity != null)
				{
					BillingManager.launchPurchase(activity);		
				}
				else
				{
					setLoading(false);
					Log.e("pmanager error","Quizview mangager is null 2");
				}
		    			
				
	
			} 
			catch (Exception e1) 
			{
				setLoading(false);
				
				e1.printStackTrace();
			}	
        	
        	purchaseLayout.setVisibility(View.GONE);
            purchaseIdle.set(true);

        	setScrollerVisible(true);
        	setPurchaseButtonsVisible(false);
		}
		else
		{
			if(!BillingManager.isRequestPending())
			{
				//try again
				BillingManager.initialize(F().getApplicationContext(), purchaseListener);
			}
			
			//poll until the billing manager is ready or the attempts run out, then launch the purchase
	    	final Timer timer = new Timer();
	    	// Runs on the Timer's thread 50 ms after scheduling, then every 100 ms. attempts
	    	// counts 0 to 20, so there are at most 21 readiness checks, about 2.1 s, before the
	    	// run with attempts 21 skips the block and closes the popup. A ready check that
	    	// launches also reaches finishAttempts.
	    	timer.schedule(new TimerTask(){
	    		int attempts = 0;
				@Override
				public void run() {		    			
	    			if(20 >= attempts)
	    			{
	    				attempts++;
	    				if(!BillingManager.isReady())
	    					return;
	    				try 
	    				{
							Log.d("purchase","is initated");
	    					setLoading(true);
	    					
	    					ParentActivity activity = getParentActivity();
	    					if(activity != null)
	    					{
	    						BillingManager.launchPurchase(activity);			
	    					}
	    					else
	    					{
	    						setLoading(false);
	    						Log.e("pmanager error","Quizview mangager is null");
	    					}
	    				} 
	    				catch (Exception e1) 
	    				{
	    					setLoading(false);
	    					
	    					e1.printStackTrace();
		    				finishAttempts();		    				
	    				}
	    			}
	    			
    				//finish attempts
    				finishAttempts();
				}
	    		// UI changes are posted to uiHandler because this runs on the Timer's thread; the
	    		// idle flag and the cancel happen directly.
	    		private void finishAttempts()
	    		{
	    			uiHandler.post(new Runnable(){

						@Override
						public void run() {
							//hide popup
							purchaseLayout.setVisibility(View.GONE);
							setScrollerVisible(true);

							setPurchaseButtonsVisible(false);

						}
	    				
	    			});
		            purchaseIdle.set(true);
    				timer.cancel();
	    		}
	    	},50,100);	    				
		}
		
	}
	
	
	private void releasePieceViews()
	{
		for(View v : topImageViews)
			ScreenUtils.recycleBackground(v);
	}
	
	/**
	 * A new weak listener is made on each call while billing is not ready.
	 */
	private void initPurchaseManager() 
	{
		if(!BillingManager.isReady())
		{
			purchaseListener = new WeakPurchaseListener(this);
			Log.d("purchase","purchasemanager not initiated, Initiating!");
			BillingManager.initialize(F().getApplicationContext(), purchaseListener);			
		}
		else
		{
			Log.d("purchase","purchasemanager already initiated");
		}
		
	}
	
	/**
	 * Does nothing while no parent activity is attached.
	 */
	private void setLoading(boolean loading)
	{
		ParentActivity activity = getParentActivity();
		if(activity != null)
			activity.setPurchasing(loading);
	}
	
	@Override
	public View createView() 
	{		
		return rootView;
	}
	

	@Override
	public void onPause() 
	{
		super.onPause();

		musicController.transitionTo(AppStateTracker.FocusState.pause);
		
		// When g0() is true the stream is passed on for removal (code 4); otherwise it is only
		// paused (code 1).
		musicScheduler.applyMusicState(g0() ? 4 : 1);
	}

    
	  
    @Override
	public void onResume() 
    {
		super.onResume();
		musicController.transitionTo(AppStateTracker.FocusState.onresume_running);
	}
	
    /**
     * The key string here must match the one read in restoreScrollPosition.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	int curSelect = 0;
    	if(scrollRestored.get())
    	{
			Log.d("eee", "hor x onsave first time use util.scroll " + ScreenUtils.pending); 
			curSelect = ScreenUtils.pending;

		}
    	else
    	{
    		Log.d("eee", "hor x onsave use horizontalScrollBar.getScrollX" + mHorizontalScrollBar.getCurrentpage());    		
    		curSelect = mHorizontalScrollBar.getCurrentpage();
    	}
        outState.putInt("horizontalScrollBar.getScrollX", curSelect);
    	
    	super.onSaveInstanceState(outState);
    }
  
	/**
	 * With no saved bundle, pending keeps its current value, such as the piece set by loadPuzzle.
	 * A bundle without the key yields 0.
	 */
	private void restoreScrollPosition(Bundle savedInstanceState)
	{
	    Log.d("eee", "hor x before scrollx " +  ScreenUtils.pending);
		if(savedInstanceState != null)
			 ScreenUtils.pending = savedInstanceState.getInt("horizontalScrollBar.getScrollX");
	}
	
	/**
	 * BillingManager sees the result first; the base class gets it only when handleActivityResult
	 * returns true.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (BillingManager.handleActivityResult(requestCode, resultCode, data)) 
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	private FrameLayout purchaseLayout;
	private LinearLayout purchaseBox;
	private View purchaseHeader;
	
	private ImageButton purchaseNoButton;
	private ImageButton purchaseYesButton;


	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		if(hasFocus == true)
		{
			musicController.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedFocused);
		}
		else
		{
			musicController.transitionTo(AppStateTracker.FocusState.onWindowFocusChangedNotFocused);
		}
	}
	
	

	/**
	 * On the first ready after creation, the jump to the pending page is posted to the scroller.
	 * If the tracker is paused when it runs, scrollRestored stays true and the next onReady tries
	 * again. Music then starts after 2000 ms when ScreenUtils.enabled is set, clearing that flag,
	 * and after 500 ms otherwise. Later calls just resume with code 2. Code 3 has no effect while
	 * a stream exists, so a repeated start does not stack.
	 */
	@Override
	public void onReady() 
	{
		if(scrollRestored.get())
		{
			mHorizontalScrollBar.post(new Runnable()
			{
				@Override
				public void run() 
				{
					if(!musicController.isPaused())
					{
						mHorizontalScrollBar.setCurrentPage(ScreenUtils.pending);
						scrollRestored.set(false);
					}
				}
			});
			if(ScreenUtils.enabled)
			{
				ScreenUtils.enabled = false;
				uiHandler.postDelayed(new Runnable()
				{
					@Override
					public void run() 
					{
						if(z() == null || puzzleLaunched) return;
						musicScheduler.applyMusicState(3);
					}														
				},2000);
			}							
			else
			{
				uiHandler.postDelayed(new Runnable()
				{
					@Override
					public void run() 
					{
						if(z() == null || puzzleLaunched) return;
						musicScheduler.applyMusicState(3);
					}														
				},500);
				
			}
		}
		else
		{
			musicScheduler.applyMusicState(2);
		}
		
		setLoading(false);
		refreshPieceLocks();
	}
	
	/**
	 * The music player is shut down 1500 ms later on uiHandler rather than at once; billing, the
	 * piece and popup backgrounds and the sound pool are released immediately.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		mHorizontalScrollBar.removeAllViews();
		if(touchContainer != null)
		{
			ScreenUtils.recycleBackground(touchContainer);
			touchContainer = null;
		}


		uiHandler.postDelayed(new Runnable()
		{

			@Override
			public void run() 
			{
				backgroundMusicPlayer.shutdown();
				
			}
			
		}, 1500);		
		
		BillingManager.release();
		
		releasePieceViews();
		releasePopupViews();
		
		soundPool.release();	
		
	}
	
	
	/**
	 * Order matters: touchController and the scroller must exist before setUpPieceSelector, which
	 * sets the scroller's tap listener and paging. Each creation resets the launch permit and the
	 * restore flag.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
	    rootView = inflater.inflate(R.layout.activity_whole_piece, container, false);
	    
	    puzzleLaunched = false;
	    pendingLoad = true;
		scrollRestored = new AtomicBoolean(true);


		touchController = new GlobalTouchController.ViewTouchDispatcher();
		
	    mHorizontalScrollBar=(HorizontalScrollViewPaging)rootView.findViewById(R.id.swipehorScroll);
	    touchController.addView(mHorizontalScrollBar, true);

	    restoreScrollPosition(savedInstanceState);

	    musicController = new AppStateTracker(this);

	    purchaseIdle = new AtomicBoolean(true); 

	    touchContainer = (GlobalTouchController) rootView.findViewById(R.id.container);
		ScreenUtils.setViewBackground(touchContainer, ScreenUtils.loadCachedDrawable(S(), R.drawable.menu_background5_5));
	    setUpPieceSelector();	   
	    
	    uiHandler = new Handler();
	    
	    setLoading(false);
	    setScrollerVisible(true);
	    
	    backgroundMusicPlayer = new SoundLoader();
	    backgroundMusicPlayer.start();
	    

	    touchContainer.setTouchController(touchController);

	    soundPool = ScreenUtils.createSoundPool(1);
	    buttonClickSoundId = soundPool.load(F(), R.raw.buttonclick,1);
	    

	    // Touches stay off for the first 300 ms after the view is built, then the posted runnable
	    // turns them on.
	    touchController.setEnabled(false);;

	    musicScheduler = new MusicStateController();

		uiHandler.postDelayed(new Runnable()
		{
			public void run() 
			{
				touchController.setEnabled(true);
			}
		}, 300);	    
	    return rootView;
	}


}
