/*
 * Extends the support-library text view so layouts can name a font asset and a bold flag as
 * attributes, and the view applies that font when inflated. Each font is loaded once per asset
 * path into a static cache shared by every instance, and its bold variant goes into a second cache
 * keyed by the same path. Only the two attribute-taking constructors read the attributes, and
 * setTypeFace always applies the bold variant.
 */
package tw.com.teltenix.lubanruler.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.Hashtable;

import tw.com.teltenix.lubanruler.R;

public class CustomTextView extends AppCompatTextView {
    /**
     * Maps asset path to the loaded typeface. A path that fails to load is never stored, so each
     * later request tries to load it again.
     */
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();
    /**
     * Callers here only ever request BOLD, so each entry holds the bold variant of the font at
     * that path.
     */
    private static final Hashtable<String, Typeface> styledTypefaceCache = new Hashtable<>();
    String tag = "CustomTextView";

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(context, attrs);
    }

    /**
     * Returns the cached typeface or loads and caches it. It returns null when the asset cannot be
     * loaded, and callers pass that null on unchanged.
     */
    private Typeface loadTypeface(AssetManager assets, String asset) {
        if (!typefaceCache.containsKey(asset)) {
            try {
                Typeface t = Typeface.createFromAsset(assets, asset);
                typefaceCache.put(asset, t);
            } catch (Exception e) {
                return null;
            }
        } else {
            return typefaceCache.get(asset);
        }
        return typefaceCache.get(asset);
    }

    // Styled typefaces are cached by asset path only
    private Typeface createStyledTypeface(Typeface baseTypeface, int textStyle, String asset) {
        if (!styledTypefaceCache.containsKey(asset)) {
            try {
                styledTypefaceCache.put(asset, Typeface.create(baseTypeface, textStyle));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return styledTypefaceCache.get(asset);
        }

        return styledTypefaceCache.get(asset);
    }

    private void applyAttributes(Context context, AttributeSet attributeSet) {

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.CustomTextView);

        // Index 1 is read as the asset path and index 0 as the bold flag, so these indices must
        // match the attribute order declared in the CustomTextView styleable.
        String typefaceAssetPath = a.getString(1);
        boolean isBold = a.getBoolean(0, false);

        // When the path is missing or empty, the view keeps its default typeface and the bold flag
        // has no effect.
        if (!TextUtils.isEmpty(typefaceAssetPath)) {

            Typeface customFont = loadTypeface(getContext().getAssets(), typefaceAssetPath);

            if (isBold) {
                customFont = createStyledTypeface(customFont, Typeface.BOLD, typefaceAssetPath);
            }

            setTypeface(customFont);

        }
        // The TypedArray is a shared resource and must be recycled once its values are read.
        a.recycle();
    }

    /**
     * Sets the font loaded from the given asset, in bold.
     *
     * @param assetName path of the font asset
     */
    public void setTypeFace(String assetName) {
        // There is no empty-path check here, unlike applyAttributes, so the asset name is passed
        // straight to the loader.
        Typeface baseFont = loadTypeface(getContext().getAssets(), assetName);
        Typeface bolded = createStyledTypeface(baseFont, Typeface.BOLD, assetName);
        setTypeface(bolded);
    }
}
