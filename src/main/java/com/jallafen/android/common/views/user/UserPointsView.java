/*
 * Shows the signed-in user's nickname, the points left to the next level, an animated
 * level-progress bar and a rounded avatar, or a guest state with the points and progress views
 * hidden. The refresh method reads the cached user info on a background executor and then posts
 * the result back through the view to update the widgets. The progress value is animated by a
 * chain of ProgressRunner tasks on mHandler. Each task reads the shared target mProgress when it
 * runs, and setUserProgress cancels the whole chain before it starts a new one. PowerInflater
 * fills the @PIView fields during setupUI, so those fields can be used only after setupUI has run.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.RoundedTransformation;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.fuzz.android.device.DeviceInfo;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;
import com.fuzz.android.util.ViewUtils;
import com.fuzz.android.widget.PressStateLinearLayout;
import com.fuzz.android.widget.StateImageView;

public class UserPointsView extends PressStateLinearLayout {

    /**
     * Handler() binds to the looper of the thread that builds the view, so the progress steps run
     * on that same thread.
     */
    private Handler mHandler = new Handler();

    @PIView
    private TextView userName;

    @PIView
    private TextView pointsForUser;

    @PIView
    private StateImageView image;

    @PIView
    private ProgressBar progressUserPoints;
    /**
     * Built once when the class loads, using the application context rather than a view's context,
     * and shared by every instance for both the avatar and the guest placeholder.
     */
    public static RoundedTransformation mTransformation = new RoundedTransformation(DeviceInfo.dip(3, Application.getInstance()), 0);

    /**
     * This holds the current target on the 0..1000 scale. It starts at 0, so a first call with a
     * completion of 0 posts no animation and leaves the bar as it is.
     */
    private int mProgress;

    public UserPointsView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserPointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserPointsView(Context context, AttributeSet attrs,
                          int defaultStyle) {
        super(context, attrs, defaultStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        // Inflation binds the annotated fields, so the two visibility calls below must come after
        // it. Points and progress stay hidden until refresh finds a logged-in user.
        PowerInflater.inflate(this, context, R.layout.view_user_points);
        pointsForUser.setVisibility(GONE);
        progressUserPoints.setVisibility(GONE);
    }

    protected void setUserName(String name) {
        userName.setText(name);
    }

    protected void setUserPoints(long points, int level) {
        // The label names the next level, so level 4 with 2500 points reads as the getThousands
        // form of 2500 followed by " Points to Level 5".
        pointsForUser.setText(UnitsWrapper.getThousands(points) + " Points to Level " + (level + 1));
    }

    /**
     * The completion fraction is scaled to 0..1000, so 0.375 gives 375. An unchanged value does
     * not restart the animation; a changed one cancels the running chain before starting anew.
     */
    protected void setUserProgress(double p) {
        int progress = (int) (p * 1000);
        if (progress != mProgress) {
            mProgress = progress;
            // Clearing every pending message stops an older chain that is still stepping toward a
            // stale target from interleaving with the new one.
            mHandler.removeCallbacksAndMessages(null);
            // The animation always restarts from 0, even when the bar is already partway toward
            // the new value.
            mHandler.post(new ProgressRunner(0));
        }
    }

    /**
     * Steps the progress bar up from start by 10 every 20 ms until it reaches mProgress. For 375
     * that is 38 steps (0 to 370), then 375, over about 760 ms.
     */
    private class ProgressRunner implements Runnable {

        private final int start;

        ProgressRunner(int s) {
            start = s;
        }

        @Override
        public void run() {
            if (start >= mProgress) {
                // The final step sets the exact target, so a value that is not a multiple of 10,
                // such as 375, still lands exactly.
                progressUserPoints.setProgress(mProgress);
                mHandler.removeCallbacks(this);
            } else {
                progressUserPoints.setProgress(start);
                mHandler.postDelayed(new ProgressRunner(start + 10), 20);
            }
        }
    }


    public void refresh() {
        BackgroundExecutor.processOnBackground(new Runnable() {
            @Override
            public void run() {
                // The cache read runs off the UI thread, and the widgets are touched only inside
                // the posted runnable below.
                final UserInfoObject userInfoObject = UserInfoCache.getSharedInstance().getData();
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The login state is checked on the UI thread after the fetch. The guest
                        // branch resets the name, views and image, so a view that once showed a
                        // user does not keep that user's details.
                        if (UserInfoCache.isLoggedIn()) {
                            setUserName(userInfoObject.getNickname());
                            boolean premium = (User.currentUser() != null && User.currentUser().getIsPremium());
                            setUserPoints(userInfoObject.getPoints_until_next_level(), userInfoObject.getLevel());
                            setUserProgress(userInfoObject.getLevel_completion());
                            pointsForUser.setVisibility(VISIBLE);
                            progressUserPoints.setVisibility(VISIBLE);
                            // When the profile image string is null or empty, no load is started
                            // and the image view keeps whatever it showed before.
                            if (StringUtils.stringNotNullOrEmpty(userInfoObject.getProfile_image())) {
                                image.setImage(userInfoObject.getProfile_image())
                                    .transform(mTransformation)
                                    .setPlaceHolder(R.drawable.profile_image_placeholder)
                                    .setCenterCrop()
                                    .resize((int) getResources().getDimension(R.dimen.user_profile_img_width), (int) getResources().getDimension(R.dimen.user_profile_img_height))
                                    .noFade()
                                    .load();
                            }
                        } else {
                            setUserName(Application.getInstance().getString(R.string.guest));
                            ViewUtils.setViewsGone(progressUserPoints, pointsForUser);
                            image.setImage(R.drawable.profile_image_placeholder)
                                .transform(mTransformation)
                                .load();
                        }
                    }
                });
            }
        });
    }

    public TextView getUserName() {
        return userName;
    }

    public TextView getPointsForUser() {
        return pointsForUser;
    }

    public StateImageView getImage() {
        return image;
    }

    public ProgressBar getProgressUserPoints() {
        return progressUserPoints;
    }
}
