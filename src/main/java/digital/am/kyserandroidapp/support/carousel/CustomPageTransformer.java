/*
 * Changes a carousel page's text colour from how far the page is from the centre of the pager.
 * ViewPager calls transformPage for each page while it scrolls. Only pages whose root is a
 * LinearLayout are changed, and only their direct TextView children.
 */
package digital.am.kyserandroidapp.support.carousel;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class CustomPageTransformer implements ViewPager.PageTransformer {

    private ViewPager viewPager;

    public CustomPageTransformer(Context context) {
    }

    @Override
    public void transformPage(View view, float position) {
        // The parent of the first page seen is stored and kept for later calls.
        if (viewPager == null) {
            viewPager = (ViewPager) view.getParent();
        }


        if(view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;

            int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View v = layout.getChildAt(i);
                if (v instanceof TextView){
                    TextView tv = (TextView) v;

                    // ViewPager gives position in page widths, with 0 at the centre. A page less
                    // than 0.1 page from the centre gets the first colour, and every other page
                    // gets the second.
                    if (Math.abs(position)<0.1f){
                        tv.setTextColor(0xff000000);
                    } else {
                        tv.setTextColor(0x33000000);
                    }
                }
            }
        }

    }
}
