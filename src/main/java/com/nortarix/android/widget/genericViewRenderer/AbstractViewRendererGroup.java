/*
 * Picks one of several AbstractViewRenderer instances for each item by the string that getType
 * returns, then hands it the rendering. The type-to-renderer map is built on the first renderView
 * call from each renderer's getHolderType.
 */
package com.nortarix.android.widget.genericViewRenderer;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class AbstractViewRendererGroup<DataType> {
    HashMap<String,AbstractViewRenderer> creators;

    public abstract AbstractViewRenderer<?,?>[] getViewRenderers();
    public abstract String getType(DataType data);

    //call this after all the viewRenderer is setup
    void initCreators(){
        creators = new HashMap<>();
        AbstractViewRenderer<?,?>[] viewRenderers = getViewRenderers();
        for (int i = 0; i < viewRenderers.length; i++){
            // Renderers that report the same holder type overwrite one another, so the last one
            // wins.
            creators.put(viewRenderers[i].getHolderType(),viewRenderers[i]);
        }
    }

    public final View renderView(int position, DataType data, View convertView, ViewGroup parent){
        if(creators == null){
            initCreators();
        }

        String type = getType(data);
        // A type that no renderer registered yields null here, and the next line then throws a
        // NullPointerException.
        AbstractViewRenderer viewRenderer = creators.get(type);
        return viewRenderer.renderView(position, data, convertView, parent);
    }
}
