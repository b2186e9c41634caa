/*
 * Shows a swipeable pager of three promotional slides, with a TabLayout as its page indicator, and
 * wires both up in onViewCreated after the layout is inflated. The inner adapter builds each page
 * on demand: getItem fills a HomeSlideState for the position and hands it to
 * HomeSlidePageFragment.createFromData. Each time the screen resumes, it clears the host
 * activity's instructions activity.
 */
package digital.am.kyserandroidapp.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import digital.am.kyserandroidapp.NavigationActivity;
import digital.am.kyserandroidapp.R;

public class HomeFragment extends Fragment
{
    private ViewPager mPager;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        mPager = view.findViewById(R.id.pager);
        // Uses the child fragment manager so the slide fragments are nested in this fragment and
        // are removed with it.
        ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.pager_tab_layout);
        // The true flag makes the TabLayout rebuild its tabs whenever the adapter's data set
        // changes.
        tabLayout.setupWithViewPager(mPager, true);
    }

    public void onResume()
    {
        super.onResume();
        // The cast requires the host to be a NavigationActivity; any other host throws
        // ClassCastException here.
        NavigationActivity navigationActivity = (NavigationActivity)getActivity();
        navigationActivity.setInstructionsActivity(null);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);

        }

        @Override
        public Fragment getItem(int position)
        {
            // A position outside 0 to 2 would fall through the switch and build a slide with a
            // zero image resource and null texts.
            HomeSlideState data = new HomeSlideState();
            switch (position)
            {
                case 0:
                    data.imageDrawable = R.drawable.home_screen_low_tension_capo;
                    data.text1 = "NEW LOW-TENSION CAPO";
                    data.text2 = "25% EASIER TO SQUEEZE";
                    data.buttonText = "SHOP NOW";
                    data.link = "http://www.capo-store.example/store/low-tension-capo/";
                    break;
                case 1:
                    data.imageDrawable = R.drawable.home_maple_rosewood;
                    data.text1 = "MAPLE AND ROSEWOOD";
                    data.text2 = "QUICK-CHANGE® CAPOS";
                    data.buttonText = "SHOP NOW";
                    data.link = "http://www.capo-store.example/store/acoustic-guitars/";
                    break;
                case 2:
                    data.imageDrawable = R.drawable.home_cleaning_wipes;
                    data.text1 = "INDIVIDUAL CLEANING WIPES";
                    data.text2 = "TAKE THEM ON THE ROAD";
                    data.buttonText = "SHOP NOW";
                    data.link = "http://www.capo-store.example/store/care-products/";
                    break;
            }
            return HomeSlidePageFragment.createFromData(data);
        }

        @Override
        public int getCount()
        {
            // Must equal the number of cases in getItem, so the pager only asks for positions 0 to
            // 2.
            return 3;
        }
    }
}
