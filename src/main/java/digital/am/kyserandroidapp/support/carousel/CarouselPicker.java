/*
 * Turns a ViewPager into a horizontal picker that shows several pages at once, so the selected
 * item sits in the middle with its neighbours beside it. A negative page margin taken from the
 * measured width pulls the side pages into view, and the pager's height is fixed to its tallest
 * page. Items are TextItem or DrawableItem behind PickerItem, and CarouselViewAdapter inflates one
 * page per item, showing either its image or its text. setParent must be called on the adapter so
 * that tapping a page's text can select it, and CustomPageTransformer recolours the text as pages
 * move.
 */
package digital.am.kyserandroidapp.support.carousel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import digital.am.kyserandroidapp.R;

import java.util.ArrayList;
import java.util.List;

public class CarouselPicker extends ViewPager {

    /**
     * Share of the measured width that onMeasure turns into a negative page margin. It is set
     * once, in initAttributes, from itemsVisible.
     */
    private float divisor;
    /**
     * Used when the layout gives no count. initAttributes may replace it before init runs.
     */
    private int itemsVisible=3;

    public CarouselPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
        this.init();
    }

    public CarouselPicker(Context context) {
        this(context, null);
    }

    /**
     * Without attributes (the code-only constructor) the styled attributes give their defaults, so
     * itemsVisible stays 3 and the divisor comes from its dimen as well.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CarouselPicker);
        // Index 0 is the first attribute of the CarouselPicker styleable, and the current field
        // value is the fallback.
        itemsVisible = ta.getInteger(0, itemsVisible);
        switch (itemsVisible) {
            case 3:
                TypedValue outValue = new TypedValue();
                getResources().getValue(R.dimen.three_items, outValue, true);
                divisor = outValue.getFloat();
                break;
            case 5:
                TypedValue outValue2 = new TypedValue();
                getResources().getValue(R.dimen.five_items, outValue2, true);
                divisor = outValue2.getFloat();
                break;
            case 7:
                TypedValue outValue3 = new TypedValue();
                getResources().getValue(R.dimen.seven_items, outValue3, true);
                divisor = outValue3.getFloat();
                break;
            // Any other count, such as 4, stays in itemsVisible as given but gets a divisor of 3.
            default:
                divisor = 3.0f;
                break;
        }
        ta.recycle();
    }

    private void init() {
        setPageTransformer(false, new CustomPageTransformer(getContext()));
        // Children may draw beyond their own bounds, so the overlapping side pages are not cut
        // off.
        setClipChildren(false);
        setFadingEdgeLength(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each page is measured with no height limit and the tallest one sets the pager's exact
        // height. With no pages the height is 0.
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if (h > height) height = h;
        }
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The margin is set after super.onMeasure, so the measured width is known. For example, a
        // width of 900 and a divisor of 3 give a margin of -300, which pulls the neighbouring
        // pages 300 pixels into view.
        setPageMargin((int) (-getMeasuredWidth() / divisor));
    }


    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Keeps a page alive for every item, so pages are not destroyed and inflated again while
        // the side items are on screen.
        setOffscreenPageLimit(adapter.getCount());
    }

    /**
     * Text page. A text size of 0 keeps the size the layout gives, and the bold flag picks the
     * typeface style.
     */
    public static class TextItem implements PickerItem {

        private String text;
        private int textSize;
        private boolean isBold = false;

        public TextItem(String text, int textSize) {
            this.text = text;
            this.textSize = textSize;
        }

        @Override
        public String getText() {
            return text;
        }

        public int getTextSize() {
            return textSize;
        }

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public boolean getTextBold() {
            return isBold;
        }

        public void setTextBold(boolean textBold) {
            this.isBold = textBold;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        @Override
        public boolean hasDrawable() {
            return false;
        }
    }

    public static class DrawableItem implements PickerItem {

        private int drawable;

        public DrawableItem(int drawable) {
            this.drawable = drawable;
        }

        @Override
        public int getDrawable() {
            return drawable;
        }

        @Override
        public String getText() {
            return null;
        }

        @Override
        public boolean hasDrawable() {
            return true;
        }
    }

    /**
     * hasDrawable decides which of the two page views is shown. When it is false, getText must not
     * be null or the page shows neither view.
     */
    public interface PickerItem {
        String getText();

        boolean hasDrawable();

        int getDrawable();
    }

    /**
     * Builds one page per item and gives the page itself back as the key object, which
     * isViewFromObject relies on.
     */
    public static class CarouselViewAdapter extends PagerAdapter {

        Context context;
        List<PickerItem> items = new ArrayList<>();
        int layout;
        CarouselPicker parent;

        public CarouselViewAdapter(Context context, List<PickerItem> items, int layout) {
            this.context = context;
            this.layout = layout;
            this.items = items;
            // A layout of 0 selects the bundled carousel_page layout. Any layout given must
            // contain views with the ids iv and tv.
            if (layout == 0) {
                this.layout = R.layout.carousel_page;
            }
        }

        /**
         * Must be called before any text is tapped, because the click listener calls
         * setCurrentItem on this parent.
         */
        public void setParent(CarouselPicker parent) {
            this.parent = parent;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View v = LayoutInflater.from(context).inflate(layout, null);
            ImageView iv = v.findViewById(R.id.iv);
            TextView tv = v.findViewById(R.id.tv);
            PickerItem item = items.get(position);
            iv.setVisibility(View.VISIBLE);

            if (item.hasDrawable()) {
                iv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);
                iv.setImageResource(item.getDrawable());
            } else if (item.getText() != null) {
                Log.d("VIEWPAGER", String.format("instantiate item with text #%d", position));
                iv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                // Two spaces on each side widen the text area that can be tapped.
                tv.setText("  " + item.getText() + "  ");
                // Every item without a drawable that has text must be a TextItem, because it is
                // cast here.
                TextItem textItem = (TextItem) item;
                if (textItem.getTextSize() != 0){
                    // Passes the density-scaled number on to setTextSize.
                    tv.setTextSize(dpToPx(textItem.getTextSize()));
                }
                tv.setTypeface(tv.getTypeface(), textItem.getTextBold() ? Typeface.BOLD : Typeface.NORMAL);
            }

            // The position kept in the tag is what the click listener reads, so a tap selects that
            // page. The listener is on the TextView only, so pages with a drawable do not react to
            // taps.
            tv.setTag(position);
            tv.setOnClickListener(view -> {
                int ind = (Integer) view.getTag();
                parent.setCurrentItem(ind);
            });

            v.setTag(position);
            collection.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The object removed is the view that instantiateItem added to the same container.
            collection.removeView((View) view);
        }

        private int dpToPx(int dp) {
            // Scales by the display density. For example, density 2 turns 10 into 20.
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
