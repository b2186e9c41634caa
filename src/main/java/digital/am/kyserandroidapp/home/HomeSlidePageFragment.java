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
     * Read from the arguments that createFromData sets, so a slide recreated by the system after
     * process death has them too.
     */
    int imageDrawable;
    String text1, text2, buttonText, link;

    ImageView slideImage;
    TextView slideText1, slideText2;
    Button slideButton;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        imageDrawable = args.getInt("imageDrawable");
        text1 = args.getString("text1");
        text2 = args.getString("text2");
        buttonText = args.getString("buttonText");
        link = args.getString("link");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_home_slide_page, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        slideImage = view.findViewById(R.id.slideImage);
        slideText1 = view.findViewById(R.id.slideText1);
        slideText2 = view.findViewById(R.id.slideText2);
        slideButton = view.findViewById(R.id.slideBtn);

        // The fields are read from the arguments in onCreate, before the view is created.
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
     * Copies each field of the state into the arguments of a new fragment; this is the only place
     * the slide data is set.
     */
    public static HomeSlidePageFragment createFromData(HomeSlideState data) {

        HomeSlidePageFragment fragment = new HomeSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt("imageDrawable", data.imageDrawable);
        args.putString("text1", data.text1);
        args.putString("text2", data.text2);
        args.putString("buttonText", data.buttonText);
        args.putString("link", data.link);
        fragment.setArguments(args);
        return fragment;
    }
}
