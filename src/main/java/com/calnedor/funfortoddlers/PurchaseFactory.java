/*
 * Builds PurchaseCallback instances, each a new GameLoop made from the given renderer and context.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;

public abstract class PurchaseFactory
{
	public static PurchaseCallback create(ModelListener renderer, Context context)
	{
		return new GameLoop(renderer, context);
	}
}
