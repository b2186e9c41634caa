/*
 * Plays back the recorded video whose Uri arrives under NavigationActivity.VIDEO_URI, then either
 * sends it through the system share chooser or closes the screen.
 */
package digital.am.kyserandroidapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

public class VideoSharingActivity extends Activity {

    /**
     * Kept from onCreate so that the share action sends the same Uri that is playing.
     */
    private Uri videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_sharing);

        Intent intent = getIntent();
        videoUrl = intent.getParcelableExtra(NavigationActivity.VIDEO_URI);

        Log.d("VIDEO SHARING", videoUrl.toString());

        VideoView videoPlayer = findViewById(R.id.videoPlayer);

        videoPlayer.setVideoURI(videoUrl);
        videoPlayer.start();
    }

    public void cancelSharing(View view) {
        finish();
    }

    public void showShareDialog(View view) {
        Log.d("VIDEO SHARING", "should show sharing intents dialog.");

        ContentResolver cR = this.getContentResolver();
        // The MIME type comes from the ContentResolver for this Uri and becomes the intent type,
        // so the chooser lists apps that accept that kind of content.
        String mime = cR.getType(videoUrl);

        Log.d("VIDEO SHARING MIME", mime);

        Intent shareVideo = new Intent();
        shareVideo.setAction(Intent.ACTION_SEND);
        shareVideo.putExtra(Intent.EXTRA_STREAM, videoUrl);
        shareVideo.setType(mime);

        // createChooser shows the system picker, titled with the video_sharing_share_title string.
        startActivity(Intent.createChooser(shareVideo, getResources().getText(R.string.video_sharing_share_title)));
    }
}
