package com.nortarix.android.widget.genericViewRenderer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nortarix.android.R;
import com.nortarix.android.utils.LogUtils;

/**
 * View Creator
 * Abstract class. Represents a view creator
 * 
 * @param <DataType>
 *            View object
 */
public abstract class AbstractViewRenderer<DataType,ViewHolderType extends AbstractViewHolder<DataType>> {

    // tags
    public static final int TAG_HOLDER = R.string.key_view_holder;
    /**
     * Tag keys used on a convert view to store its holder and its holder type.
     */
    public static final int TAG_HOLDER_TYPE = R.string.key_type;

    // currently using context
    protected Context mContext;

    protected LayoutInflater inflater;
    protected BaseAdapter mAdapter;

    // used to instantiate the holder when createViewHolder() returns null
    Class<ViewHolderType> mViewHolderClass;
    /**
     * Null means this renderer accepts any recycled view. Renderers that share views with others
     * need distinct non-null types, which also key them in AbstractViewRendererGroup.
     */
    public String getHolderType(){
        return null;
    }

    /**
     * create the view for a holder
     *
     * @return created view
     */
    public abstract View createView(int position, ViewGroup root, DataType data);

    /**
     * state that two view will share may same view object, for this view type should be the same
     */
    final boolean isSameType(View v) {
        // A view without a type tag never matches a non-null type, so it is not reused.
        String mine = getHolderType();
        if (mine == null) return true;
        return mine.equals(v.getTag(TAG_HOLDER_TYPE));
    }

    /**
     * Returning null makes getViewHolder instantiate mViewHolderClass by reflection, which needs
     * an accessible no-argument constructor.
     */
    public ViewHolderType createViewHolder(){
        return null;
    }
    public abstract void configViewHolder(ViewHolderType viewHolder, View view);

    /**
     * update view, setting data to view objects
     */
    public abstract void updateView(int position, ViewHolderType thisHolder);

    /**
     * create view holder, if the type is not the same to the old one, createView
     * 
     * @return new/old view holder
     */
    public ViewHolderType getViewHolder(int position, View convertView, ViewGroup parent, DataType data){
        ViewHolderType viewHolder = null;
        // Reuse path: only data is replaced on the tagged holder. createView and configViewHolder
        // are not called again.
        if (convertView != null && isSameType(convertView)) {
            viewHolder = (ViewHolderType) convertView.getTag(R.string.key_view_holder);
            viewHolder.data = data;
        } else {
            //this can be override by subClass can be create through this function or just construct it.
            viewHolder = createViewHolder();
            if(viewHolder == null){

                try {
                    viewHolder = mViewHolderClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("ViewHolderCreator", "cannot make new instance: " + mViewHolderClass, e);
                    // When instantiation fails, renderView also returns null.
                    return null;
                }

            }

            // Data is set before createView. configViewHolder sees the new view before it is
            // tagged.
            viewHolder.data = data;
            viewHolder.convertView = createView(position, parent, data);
            configViewHolder(viewHolder, viewHolder.convertView);

            // These tags let the next getViewHolder call recover the holder and check the type.
            viewHolder.convertView.setTag(R.string.key_view_holder, viewHolder);
            if (getHolderType() != null) {
                viewHolder.convertView.setTag(R.string.key_type, getHolderType());
            }
        }
        return viewHolder;
    }


    /**
     * change a object to view.
     * if old is old and usable, cool
     *
     * @param data
     *            object to change
     * @param convertView
     *            old view
     * @return processed view
     */
    public final View renderView(int position, DataType data, View convertView, ViewGroup parent) {
        ViewHolderType ret = getViewHolder(position, convertView, parent, data);
        if (ret == null) {
            return null;
        }
        updateView(position, ret);
        return ret.convertView;
    }

    /**
     * Builds the renderer by reflection, so it needs an accessible no-argument constructor.
     * Returns null on failure. mContext, mAdapter, mViewHolderClass and inflater are set only
     * here.
     */
    @SuppressWarnings("all")
    public static <TT, VT extends AbstractViewHolder<TT>, VCT extends AbstractViewRenderer<TT, VT>> VCT creator(Context context,
                                                                                                                 BaseAdapter mAdapter,
                                                                                                                 Class<VT> viewHolderClass,
                                                                                                                 Class<VCT> mViewRendererClass){

        AbstractViewRenderer<TT, VT> viewRenderer = null;
        try {
            viewRenderer =  mViewRendererClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("ViewHolderCreator", "cannot make new creator: " + mViewRendererClass, e);
            return null;
        }
        viewRenderer.mContext = context;
        viewRenderer.mAdapter = mAdapter;
        viewRenderer.mViewHolderClass = viewHolderClass;
        viewRenderer.inflater = LayoutInflater.from(context);

        return (VCT) viewRenderer;
    }
}
