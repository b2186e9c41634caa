package digital.am.kyserandroidapp.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import digital.am.kyserandroidapp.R;

/**
 * One promo slide: image, two text lines and a button that opens a link in an outside app.
 */
public class HomeSlidePageFragment extends Fragment implements View.OnClickListener
{
    /**
     * Filled only by createFromData, not from arguments, so a slide recreated by the system after
     * process death has these at their defaults.
     */
    int imageDrawable;
    String text1, text2, buttonText, link;

    ImageView slideImage;
    TextView slideText1, slideText2;
    Button slideButton;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_home_slide_page, container, false);
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        slideImage = (ImageView)view.findViewById(R.id.slideImage);
        slideText1 = (TextView)view.findViewById(R.id.slideText1);
        slideText2 = (TextView)view.findViewById(R.id.slideText2);
        slideButton = (Button)view.findViewById(R.id.slideBtn);

        // The fields must already be set by createFromData before the view is created.
        slideImage.setImageResource(imageDrawable);
        slideText1.setText(text1);
        slideText2.setText(text2);
        slideButton.setText(buttonText);
        slideButton.setOnClickListener(this);
    }

    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.slideBtn:
                openUrl(link);
                break;
        }
    }

    private void openUrl(String urlString){
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW with an http link hands off to whatever app handles it; startActivity throws
        // if none can.
        myIntent.setData(Uri.parse(urlString));
        startActivity(myIntent);
    }

    /**
     * Copies each field of the state into a new fragment; this is the only place the slide data is
     * set.
     */
    public static HomeSlidePageFragment createFromData(HomeSlideState data) {

        HomeSlidePageFragment fragment = new HomeSlidePageFragment();
        fragment.imageDrawable = data.imageDrawable;
        fragment.text1 = data.text1;
        fragment.text2 = data.text2;
        fragment.buttonText = data.buttonText;
        fragment.link = data.link;
        return fragment;
    }
}
