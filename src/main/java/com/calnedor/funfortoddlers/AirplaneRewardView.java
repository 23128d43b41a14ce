/*
 * Extends GameImageViewInterpolated with a public index and a lock-guarded counter, and maps a
 * colour order number to one of the airplane reward drawables.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;

class AirplaneRewardView extends GameImageViewInterpolated
{
	public int index;
	private int count = 0;
	
	public AirplaneRewardView(Context context) 
	{
		super(context);
	}

	/**
	 * An order with no case of its own, negatives included, falls through the default label into
	 * case 0 and gets the white drawable.
	 */
	static int getAirplaneDrawable(int order)
	{
		switch(order)
		{
			default:
			case 0:
			{
				return R.drawable.reward_airplane_white;
			}
			case 1:
			{
				return R.drawable.reward_airplane_green;
			}				
			case 2:
			{
				return R.drawable.reward_airplane_pink;
			}
			case 3:
			{
				return R.drawable.reward_airplane_yellow;
			}
			case 7:
			{
				return R.drawable.reward_airplane_orange;
			}
			case 5:
			{
				return R.drawable.reward_airplane_turquoise;
			}
			case 6:
			{
				return R.drawable.reward_airplane_red;
			}
		}
	}
	
	public synchronized int getCount() 
	{
		return count;
	}

	public synchronized void increment()
	{
		++count;
	}

}
