package li.yapp.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import li.yapp.sdk.R;

/**
 * An image button whose height follows its width by a ratio (height = width × ratio); 0 keeps the
 * layout's height. The ratio is the layout attribute "ratio", and YLImageUtil.setImageWithUri applies
 * it before the first draw.
 */
public class YLImageButton extends AppCompatImageButton {
    private float ratio = 0f;

    public YLImageButton(Context context) {
        super(context);
    }

    public YLImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YLImageView);
        ratio = a.getFloat(R.styleable.YLImageView_ratio, 0f);
        a.recycle();
    }

    public float getRatio() {
        return ratio;
    }

}
