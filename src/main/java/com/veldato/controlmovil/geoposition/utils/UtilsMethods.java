/*
 * Shows a Toast or a Snackbar from any thread by posting the work to one static Handler. The
 * Snackbar versions attach to a given view, and one of them adds an OK action that calls the
 * caller's listener.
 */
package com.veldato.controlmovil.geoposition.utils;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.veldato.controlmovil.geoposition.R;

public final class UtilsMethods {
	/**
	 * new Handler() binds to the Looper of the thread that first loads this class, and all posts
	 * run on that thread. It throws if that thread has no Looper.
	 */
	private static Handler manejador = new Handler();

	/**
	 * Visualiza un mensaje en modo Toast (mensaje flotante con duración breve)
	 */
	public static void showToast ( final Context context, final String mensaje )
	{
		// Posting means the toast appears later, after this method returns, even when called from
		// the handler's own thread.
		manejador.post(new Runnable() {
			public void run ()
			{
                Toast.makeText(context, mensaje,Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showMessage (final Context context, final String message, final View parentView)
	{
		manejador.post(new Runnable() {
			public void run ()
			{
				Snackbar.make(parentView, message, Snackbar.LENGTH_SHORT)
						.setActionTextColor(ContextCompat.getColor(context, R.color.white))
						.show();
			}
		});
	}

	public static void showMessageWithAction(final Context context, final String message,
	                                         final View parentView, final View.OnClickListener onClickListener)
	{
		manejador.post(new Runnable() {
			public void run ()
			{
				// Shown for the long duration with an OK action. Tapping OK calls the given
				// listener.
				Snackbar.make(parentView, message, Snackbar.LENGTH_LONG)
						.setActionTextColor(ContextCompat.getColor(context, R.color.white))
						.setAction("OK", onClickListener)
						.show();
			}
		});
	}
}
