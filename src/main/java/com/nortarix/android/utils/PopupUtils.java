/*
 * Creates full-screen popups that dim the screen behind them and keeps at most one live popup per
 * caller-chosen type. A static map holds weak references keyed by type, so popupWindow reuses a
 * popup only while it is still showing. DimmedPopupWindow adds a second, non-focusable window
 * filled with translucent black on the host window's decor view. Each show method adds that
 * overlay just before showing, and dismiss removes it 100 ms later.
 */
package com.nortarix.android.utils;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Util class for PopupWindow
 */
public class PopupUtils {

	public static interface PopupWindowConfiger {
		public void init(DimmedPopupWindow popupWindow);
	}

	/**
	 * Holding weak references lets a popup be collected once nothing else holds it. A new popup
	 * for a type replaces the entry; entries are never removed.
	 */
	static HashMap<Object, WeakReference<DimmedPopupWindow>> existingPopupWindows = new HashMap<Object, WeakReference<DimmedPopupWindow>>();

	/**
	 * Does nothing for a null or unknown type, a collected popup, or one already hidden.
	 */
	public static void dismiss( String type){
		PopupUtils.DimmedPopupWindow w = null;
		if(type != null && existingPopupWindows.containsKey(type)){
			w = existingPopupWindows.get(type).get();
		}
		if(w != null && w.isShowing()){
			w.dismiss();
		}
	}
	
	public static boolean has(String type){
		PopupUtils.DimmedPopupWindow w = null;
		if(type != null && existingPopupWindows.containsKey(type)){
			w = existingPopupWindows.get(type).get();
		}
		return w != null && w.isShowing() ;
	}
	
	
	/**
	 * Reuses the popup for this type while it is still showing. Otherwise inflates a new focusable
	 * one at MATCH_PARENT both ways. configer runs only on new popups, never on reuse.
	 */
	public static DimmedPopupWindow popupWindow(Window window, int contentViewRes, Object type, PopupWindowConfiger configer) {
		PopupUtils.DimmedPopupWindow w = null;
		if(type != null && existingPopupWindows.containsKey(type)){
			w = existingPopupWindows.get(type).get();
		}
		// A popup that exists but is hidden is not reused; a new one is inflated, so earlier
		// configuration is lost.
		if(w == null || !w.isShowing()){
			w = new PopupUtils.DimmedPopupWindow(window, 
					LayoutInflater.from(window.getContext()).inflate(contentViewRes,null,false),
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT,
					true);
			if(configer != null)
				configer.init(w);
			// With a null type the popup is returned but not registered, so dismiss and has cannot
			// find it.
			if(type != null)
				existingPopupWindows.put(type, new WeakReference<DimmedPopupWindow>(w));
		}
		return w;
	}
	
	public static class DimmedPopupWindow extends PopupWindow{
		
		PopupWindow dimWindow;
		/**
		 * Alpha of the overlay is 255 * (1 - dimAmount), so 0.75 gives 63 of 255. A value of 0 or
		 * less shows no overlay.
		 */
		public float dimAmount = 0.75f;
		
		Handler handler = new Handler();
		WeakReference<Window> window;
		
		@Override
		public void dismiss() {
			super.dismiss();
			// Runs after super.dismiss, so the overlay outlives the popup until the delayed
			// removal.
			onHide();
		}
		
		@Override
		public void showAsDropDown(View anchor) {
			// Called before super so the overlay is added first and sits beneath the popup.
			onShow();
			super.showAsDropDown(anchor);
		}
		
		@Override
		public void showAsDropDown(View anchor, int xoff, int yoff) {
			onShow();
			super.showAsDropDown(anchor, xoff, yoff);
		}
		
		@Override
		public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
			onShow();
			super.showAsDropDown(anchor, xoff, yoff, gravity);
		}
		
		@Override
		public void showAtLocation(View parent, int gravity, int x, int y) {
			onShow();
			super.showAtLocation(parent, gravity, x, y);
		}
		
		public DimmedPopupWindow(Window win, View cv, int width, int height, boolean focusable) {
			super(cv, width, height, focusable);
			this.window = new WeakReference<Window>(win);
		}
		
		void onHide(){
			if(dimWindow!=null){
				final PopupWindow windowToDismiss = dimWindow;
				// Cleared at once so a show right after a dismiss creates a fresh overlay instead
				// of reusing the one about to be removed.
				dimWindow = null;
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(windowToDismiss != null && windowToDismiss.isShowing()){
							windowToDismiss.dismiss();
						}
					}
				}, 100L);
				
			}
		}
		
		void onShow(){
			Window w = window.get();
			// If the host window has been collected or there is no content view, the popup shows
			// without dimming.
			if(w == null)
				return;
			
			View cv = getContentView();
			if(cv == null)
				return;
			
			// The dimWindow check keeps repeated show calls from stacking overlays.
			if(dimWindow == null && dimAmount>0){
				FrameLayout fl = new FrameLayout(cv.getContext());
				fl.setBackgroundColor(Color.argb((int)(255*(1-dimAmount)),0,0,0));
				dimWindow = new PopupWindow(fl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,false);
				dimWindow.setAnimationStyle(R.style.popupWindowDimAnimation);
				// Anchored to the host window's decor view at the top, at full size.
				dimWindow.showAtLocation(w.getDecorView(), Gravity.TOP, 0,0);
			}
		}

		/**
		 * Any tap on the content view closes the popup, including through onHide for the overlay.
		 * Returns this so calls can be chained.
		 */
		public DimmedPopupWindow setOnContentViewClickDismiss(){
			getContentView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					if(isShowing()){
						dismiss();
					}
				}
			});
			return this;
		}
		
		@SuppressWarnings("deprecation")
		public DimmedPopupWindow setOnBackDismiss(){
			setBackgroundDrawable(new BitmapDrawable());
			getContentView().setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					// Reacts only to the first, non-repeated press of back. It consumes the key
					// even when the popup is already hidden.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN){
						if(isShowing()){
							dismiss();
						}
						handled = true;
					}
					return handled;
				}
			});
			return this;
		}
	}
	
}
