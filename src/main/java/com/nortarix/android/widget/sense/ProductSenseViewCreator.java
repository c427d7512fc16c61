/*
 * Renders a product item: a square pager of product pictures with page dots, a title, a pay button
 * and a status watermark. configNewViewHolder builds these views, the pager listener and one
 * Adapter per holder. updateView points that Adapter at the current item's pictures, rebuilds the
 * status text, resets the pager to the first page and redraws the dots. The watermark view calls
 * back into onKeepUpdatingTextViewUpdate, which rebuilds the status text for its holder. Tapping
 * the pay button checks login, then opens order creation while stock remains and shows a sold-out
 * dialog otherwise.
 */
package com.nortarix.android.widget.sense;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.JsonObject;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ImageViewActivity;
import com.nortarix.android.activity.PaymentOrderCreateActivity;
import com.nortarix.android.activity.SenseViewerActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ProductInfoDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.KeepUpdatingTextView;
import com.nortarix.android.widget.chart.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductSenseViewCreator extends CommonSenseViewCreator implements KeepUpdatingTextView.Listener {
	private static final String TAG = ProductSenseViewCreator.class.getSimpleName();
	
	@Override
	protected int getClassCate() {
		return 10;
	}

	@Override
	protected int getClassViewResId() {
		return R.layout.channel_info_listview_item_product;
	}

	@Override
	public void onKeepUpdatingTextViewUpdate(KeepUpdatingTextView v, Object dataObject) {
		ViewHolder holder = dataObject != null && dataObject instanceof ViewHolder ? (ViewHolder) dataObject : null;
		if (holder != null) {
			updateStatusText(holder);
		}
	}
	
	/**
	 * Grows the dot row so it has at least one child per page, and never removes children. The dot
	 * at currentItem % totalCount is marked focused. With a single page, every dot is made
	 * INVISIBLE, which keeps the row's space. Extra children left from an earlier, larger item are
	 * set GONE. Example: 3 pictures after an item with 5 gives dots 0–2 drawn and dots 3–4 gone.
	 * With 0 pages, only the last loop runs.
	 */
	void renderDots(ViewHolder holder) {
		int currentItem = holder.pager.getCurrentItem();
		int totalCount = holder.pager.getAdapter().getCount();
		
		for (int i = holder.pager_dots.getChildCount(); i < totalCount; i++) {
			View dotView = new View(mContext);
			// Each dot is 7dp square with a 3dp margin on each side.
			LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams((int)Utils.convertDpToPixel(7), (int)Utils.convertDpToPixel(7));
			dotParams.leftMargin = dotParams.rightMargin = (int)Utils.convertDpToPixel(3);
			holder.pager_dots.addView(dotView, dotParams);
		}
		
		for (int i = 0; i < totalCount; i++) {
            if (i == currentItem % totalCount) {
            	holder.pager_dots.getChildAt(i).setBackgroundResource(R.drawable.dot_focused_gray);
            } else {
            	holder.pager_dots.getChildAt(i).setBackgroundResource(R.drawable.dot_normal_gray);
            }
            
            if (totalCount > 1) {
            	holder.pager_dots.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
            	holder.pager_dots.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }
		
		for (int i = totalCount; i < holder.pager_dots.getChildCount(); i++) {
			holder.pager_dots.getChildAt(i).setVisibility(View.GONE);
		}
	}

	@Override
	protected void configNewViewHolder(final ViewHolder holder, FrameLayout v) {
		super.configNewViewHolder(holder, v);
		holder.pager = (ViewPager) v.findViewById(R.id.pager);
		holder.pager_container = (FrameLayout) v.findViewById(R.id.pager_container);
		holder.pager_dots = (LinearLayout) v.findViewById(R.id.pager_dots);
		
    	// Same screen-width logic as for single photos; here the pager container is made a square
    	// of that width.
    	int spacepx = DisplayUtils.dip2px(mContext, 0);
    	int width = SameApplication.sameApp.getScreenWidth();
    	if (width == 0) {
    		try {
				DisplayMetrics dm = new DisplayMetrics();
				mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
				SameApplication.sameApp.setScreenWidth(dm.widthPixels);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	width = SameApplication.sameApp.getScreenWidth();
    	if (width != 0) {
    		width -= spacepx;
    	}
    	
    	try {
			ViewGroup.LayoutParams layoutParam = holder.pager_container.getLayoutParams();
			layoutParam.width = width;
			layoutParam.height = width;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// The dots are redrawn on every scroll callback, so the focused dot follows paging. The
    	// other two callbacks do nothing.
    	holder.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				renderDots(holder);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		// The adapter is created once per holder; updateView reconfigures it for each item the
		// holder shows.
		holder.pager.setAdapter(new Adapter(mContext));
		
		holder.payment_pay_button = (LinearLayout)v.findViewById(R.id.pay_button);
		holder.payment_pay_button_text_main = (TextView)v.findViewById(R.id.pay_button_main);
		holder.payment_pay_button_text_sub = (TextView)v.findViewById(R.id.pay_button_sub);
		holder.payment_remain_watermark = (KeepUpdatingTextView)v.findViewById(R.id.payment_remain_watermark);
		// The holder is stored on the view so the listener callback can tell which row to refresh.
		holder.payment_remain_watermark.setDataObject(holder);
		holder.payment_remain_watermark.setListener(this);
		holder.payment_remain_watermark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NBSEventTrace.onClickEvent(arg0);
				ProductInfoDto product = holder.data != null && holder.data.media != null ? 
                        holder.data.media.product : null;
				// The buyers screen opens only for a product whose buyers may be viewed; otherwise
				// the tap does nothing.
				if (product != null && product.canViewBuyersUsers()) {
					Intent intent = new Intent(mContext, SenseViewerActivity.class);
					intent.putExtra("product_id", product.id);
					intent.putExtra("channel_name", holder.data.channel.getName());
					mContext.startActivity(intent);
				}
			}
		});
		holder.payment_product_title = (TextView)v.findViewById(R.id.payment_product_title);
		
		holder.payment_pay_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NBSEventTrace.onClickEvent(arg0);
				// Nothing below runs unless gotoRegister reports the user as logged in.
				boolean isLogin = NotLoginUtils.gotoRegister(mContext);
				if (isLogin) {
					ProductInfoDto product = holder.data != null && holder.data.media != null ? 
	                        holder.data.media.product : null;
					// count_remaining > 0 is the in-stock test, the same one updateStatusText uses
					// for the button's look.
					if (product != null && product.count_remaining > 0) {
						Intent i = new Intent(mContext, PaymentOrderCreateActivity.class);
						i.putExtra("product", product);
						i.putExtra("channel_id", holder.data.channel.getId());
						mContext.startActivity(i);
						// analytics event only for one specific sense
						if(holder.data.id.equals(String.valueOf(1176813L))){
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("key_baba_product_id", String.valueOf(product.id));
                            params.put("key_baba_product_name", product.title);
                            MobclickAgent.onEvent(mContext, "event_baba_product_channel_buy_click", params);
						}
					} else {
						// The sold-out dialog has a single confirm button whose click handler is
						// empty.
						DialogUtils.showDialog(mContext, mContext.getString(R.string.toast_product_soldout), null,
								new DialogUtils.DialogButton[] {
									new DialogUtils.DialogButton() {
										@Override
										public String getTitle() {
											return mContext.getString(R.string.dialog_title_confirm_ok);
										}
										@Override
										public void onClick(Dialog dialog) {
											
										}
									}
								});
					}
				}
				
			}
		});
	}

    /**
     * Handles three cases. In stock with a start time: a start message with the time in blue, at
     * 13sp, with a clock icon. In stock without one: the sold count or remaining count at 10sp
     * with the watermark icon. Not in stock or no product: sold-out labels and a faded button.
     */
    void updateStatusText(ViewHolder holder) {
        final ProductInfoDto product = holder.data != null && holder.data.media != null ?
                holder.data.media.product : null;
        // When the buyers copy is shown, the text is built from buyers_copy, or from the default
        // string if that is empty, formatted with count_sold.
        final boolean sold = product != null && product.showBuyersCopy();
        String soldCountText = null;
        if (sold) {
            soldCountText = String.format(
                    StringUtils.isNotEmpty(product.buyers_copy) ? product.buyers_copy :
                            mContext.getResources().getString(R.string.tv_product_sold),
                    product.count_sold);
        }
        if (product != null && product.count_remaining > 0) {
            holder.payment_pay_button_text_main.setText(product.getPricePart1());
            holder.payment_pay_button_text_sub.setText(product.getPricePart2());
            // The button background is fully opaque while in stock and set to alpha 100 of 255
            // when sold out.
            holder.payment_pay_button.getBackground().setAlpha(255);

            String timeToStart = product.getTimeTtoStart();
            if (StringUtils.isNotEmpty(timeToStart)) {
                String foramt = product.start_copy;
                if (StringUtils.isEmpty(foramt)) {
                    foramt = SameApplication.sameApp.getString(R.string.tv_default_payment_start_copy);
                }
                // start_copy is used as the format and falls back to the default start copy when
                // empty.
                String copy = String.format(foramt, timeToStart);
                SpannableStringBuilder style = new SpannableStringBuilder(copy);
                // The time is found inside the formatted copy so that only that part is coloured.
                // Example: "Starts in 02:10" gives index 10 and end 15. If the time is not found,
                // the whole copy is coloured.
                int index = copy.indexOf(timeToStart);
                int end;
                if (index < 0) {
                    index = 0;
                    end = copy.length();
                } else {
                    end = index + timeToStart.length();
                }
                style.setSpan(new ForegroundColorSpan(SameApplication.sameApp.getResources().getColor(R.color.text_blue)),
                        index, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                holder.payment_remain_watermark.setText(style);
                holder.payment_remain_watermark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                Drawable img = holder.payment_remain_watermark.getResources().getDrawable(R.drawable.tiny_clock);
                holder.payment_remain_watermark.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            } else {
                Drawable img = holder.payment_remain_watermark.getResources().getDrawable(R.drawable.payment_remain_watermark);
                holder.payment_remain_watermark.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                holder.payment_remain_watermark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                if (sold) {
                    holder.payment_remain_watermark.setText(soldCountText);
                } else {
                    // product is non-null here because count_remaining > 0 was checked above.
                    holder.payment_remain_watermark.setText(
                            String.format(mContext.getString(R.string.tv_product_remaining),
                                    product.count_remaining));
                }
            }
        } else {
            // A null product also lands here, so it is shown as sold out.
            holder.payment_pay_button_text_main.setText(R.string.tv_product_soldout);
            holder.payment_pay_button_text_sub.setText("");
            if (!sold) {
                holder.payment_remain_watermark.setText(R.string.tv_product_soldout);
            } else {
                holder.payment_remain_watermark.setText(soldCountText);
            }
            holder.payment_remain_watermark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            Drawable img = mContext.getResources().getDrawable(R.drawable.payment_remain_watermark);
            holder.payment_remain_watermark.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            holder.payment_pay_button.getBackground().setAlpha(100);
        }
    }
	
	@Override
	protected void updateView(int position, ViewHolder holder) {
		super.updateView(position, holder);
		final ProductInfoDto product = holder.data != null && holder.data.media != null ? 
				holder.data.media.product : null;
		((Adapter)holder.pager.getAdapter()).config(holder, this);
				
		if (StringUtils.isNotEmpty(holder.data.getPhoto())) {
			holder.pager_container.setVisibility(View.VISIBLE);
		} else {
			holder.pager_container.setVisibility(View.GONE);
		}

		// The divider shows only when there is no photo but there is display text.
		if (StringUtils.isNotEmpty(holder.data.getPhoto())) {
			holder.divideLineIv.setVisibility(View.GONE);
		} else {
			if (TextUtils.isEmpty(holder.data.getDisplayText())) {
				holder.divideLineIv.setVisibility(View.GONE);
			} else {
				holder.divideLineIv.setVisibility(View.VISIBLE);
			}
		}
		
        updateStatusText(holder);
		holder.payment_product_title.setText(product != null && !StringUtils.isEmpty(product.title)  ? product.title : "");
		// Because getItemPosition returns POSITION_NONE, this rebuilds every page. The pager then
		// goes back to the first picture and the dots are redrawn to match.
		holder.pager.getAdapter().notifyDataSetChanged();
		if (holder.pager.getAdapter().getCount() > 0) {
			holder.pager.setCurrentItem(0);
		}
		
		renderDots(holder);
		
		mHttp.stopKeyedRequest(holder.data.id);
	}
	
	/**
	 * Returns true only when the response JSON is an object whose is_shared is true. A null root,
	 * a non-object response or a missing key gives false.
	 */
	private boolean parseIsShared(BaseDto root) {
        if (root != null && root.jsonReponse != null && root.jsonReponse.isJsonObject()) {
            JsonObject object = root.jsonReponse.getAsJsonObject();
            if (object.has("is_shared") && object.get("is_shared").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Pager adapter that keeps one NetworkImageView per picture index in imageViews and reuses
	 * them across items. mHolder and mCreator are replaced by config so that listeners built
	 * earlier act on the current item.
	 */
	static class Adapter extends PagerAdapter {
		ViewHolder mHolder;
		ProductSenseViewCreator mCreator;
		private Context mContext;
		String[] mPictures;
		long mUserId;
		private List<NetworkImageView> imageViews = new ArrayList<NetworkImageView>();
		/**
		 * Static, so it is shared by all adapters. -1 means not read yet, and the first
		 * instantiateItem fills it from the screen width.
		 */
		static int imageWidth = -1;
		
		/**
		 * Binds the adapter to a holder and its product pictures, and places a view for each
		 * picture into the pager right away. Cached views past the new count are then detached but
		 * kept for reuse. Example: with 4 cached views and 2 pictures, views 2 and 3 are removed
		 * from their parent.
		 */
		void config(ViewHolder holder, ProductSenseViewCreator creator) {
			mHolder = holder;
			mCreator = creator;
			mPictures = holder != null && holder.data != null && holder.data.media != null && 
					holder.data.media.product != null ? holder.data.media.product.getPictures() : null;
			
			if (mPictures != null) {
				for (int i = 0; i < mPictures.length; i++) {
					instantiateItem(holder.pager, i);
				}
			}
			
			// detach image views that are no longer needed
			for (int i = mPictures == null ? 0 : mPictures.length; i < imageViews.size(); i++) {
				if (imageViews.get(i) != null && imageViews.get(i).getParent() != null) {
					((ViewGroup)(imageViews.get(i).getParent())).removeView(imageViews.get(i));
				}
			}
		}

		public Adapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager treat every page as removed when notified, so pages
			// from the previous item are not kept.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mPictures == null ? 0 : mPictures.length;
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			if (mPictures != null) {
				// Positions are wrapped into the pictures array, so the index used for lookup is
				// always in range.
				final int positionReal = position % mPictures.length;
				if (imageViews == null) {
					imageViews = new ArrayList<NetworkImageView>();
				}
				// The list is padded with nulls so set and get at positionReal are always in
				// range.
				while (imageViews.size() < mPictures.length) {
					imageViews.add(null);
				}
				if (imageWidth < 0) {
					imageWidth = SameApplication.sameApp.getScreenWidth();
				}
				// A view and its listeners are built only once per index; later calls only reload
				// the resized URL.
				if (imageViews.get(positionReal) == null) {
					NetworkImageView niv = new NetworkImageView(mContext);
					niv.setImageUrl(ImageUtils.formateImageUrl(mPictures[positionReal], imageWidth, imageWidth), VolleyTool.getInstance(mContext).getmImageLoader());
					niv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					niv.setAdjustViewBounds(false);
					niv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					niv.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							// mHolder is read at click time, so the long press acts on whichever
							// holder config set last.
							mCreator.checkDownloadableAndDownloadImage(mHolder, (ImageView)v);
							return true;
						}
					});
					niv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							NBSEventTrace.onClickEvent(v);
							// The bounds check guards against the picture list having shrunk since
							// the listener was made; the viewer gets the unresized URL.
							if (mPictures != null && mPictures.length > position) {
								Intent i = new Intent(mContext, ImageViewActivity.class);
								i.putExtra("url", mPictures[position]);
								i.putExtra("user_id", "" + mUserId);
								mContext.startActivity(i);
							}
						}
					});
					imageViews.set(positionReal, niv);
				} else {
					imageViews.get(positionReal).setImageUrl(ImageUtils.formateImageUrl(mPictures[positionReal], imageWidth, imageWidth), VolleyTool.getInstance(mContext).getmImageLoader());
				}
				// The view is added only if it is not already in this pager. It is first removed
				// from any other parent, because Android does not allow a view to have two
				// parents.
				if (imageViews.get(positionReal).getParent() != container) {
					if (imageViews.get(positionReal).getParent() != null) {
						((ViewGroup)(imageViews.get(positionReal).getParent())).removeView(imageViews.get(positionReal));
					}
					
					((ViewPager) container).addView(imageViews.get(positionReal));
				}
				return imageViews.get(positionReal);
			} else {
				// With no pictures there is no page object.
				return null;
			}
		}

		/**
		 * Removes the cached view for this position from the pager, wrapping the position by the
		 * cache size; the view stays cached.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(imageViews.get(position % imageViews.size()));
		}

		public void finishUpdate(View arg0) {
		}

		public boolean isViewFromObject(View view, Object obj) {
			// A page matches only if it is the same view and it is still attached to a parent.
			return view == obj && view.getParent() != null;
		}

		public void restoreState(Parcelable p, ClassLoader loader) {
		}

		/**
		 * No pager state is saved; pages are rebuilt from the holder on each update.
		 */
		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}
	}
}
