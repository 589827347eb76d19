// Replacement for the com.fuzz.android toolkit's StateImageView, written from this app's calls.
package com.fuzz.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

/**
 * An ImageView that dims while pressed and loads its image through Picasso:
 * {@code setImage(url or resId)...load()}.
 */
public class StateImageView extends ImageView {

    public StateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts a load of the image at url; nothing happens until {@link ImageRequest#load()}. An empty
     * or null url is no image: the load shows the placeholder.
     */
    public ImageRequest setImage(String url) {
        return new ImageRequest(Picasso.with(getContext()).load(TextUtils.isEmpty(url) ? null : url));
    }

    /** Starts a load of a drawable resource; nothing happens until {@link ImageRequest#load()}. */
    public ImageRequest setImage(int resId) {
        return new ImageRequest(Picasso.with(getContext()).load(resId));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PressStateLinearLayout.PRESSED_ALPHA : 1f);
    }

    /** The options of one image load into this view. */
    public class ImageRequest {

        private final RequestCreator mCreator;

        ImageRequest(RequestCreator creator) {
            mCreator = creator;
        }

        public ImageRequest transform(Transformation transformation) {
            mCreator.transform(transformation);
            return this;
        }

        public ImageRequest setPlaceHolder(int resId) {
            mCreator.placeholder(resId);
            return this;
        }

        public ImageRequest setCenterCrop() {
            mCreator.centerCrop();
            return this;
        }

        public ImageRequest resize(int width, int height) {
            mCreator.resize(width, height);
            return this;
        }

        public ImageRequest noFade() {
            mCreator.noFade();
            return this;
        }

        /** Loads the image into this view. */
        public void load() {
            mCreator.into(StateImageView.this);
        }
    }
}
