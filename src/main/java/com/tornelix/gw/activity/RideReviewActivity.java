/*
 * Builds a star-rating questionnaire from the provider's review settings held in AppState and
 * sends the ratings for one ride. onCreateView adds a heading for each question section and, for
 * each question, a title and a five-star bar. It also creates a matching answer object that the
 * bar updates as the rating changes. submitReview wraps those answers in a
 * RideReviewRatingsRequest with the stored session token and the RES_NO extra. submitCallback then
 * either closes the screen with a toast or reports the failure. The activity only supplies the
 * fragment and sets up the action bar.
 */
package com.tornelix.gw.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.ReviewAnswer;
import com.tornelix.gw.model.ReviewSubmissionSection;
import com.tornelix.gw.model.RideReviewQuestion;
import com.tornelix.gw.model.RideReviewQuestionSection;
import com.tornelix.gw.model.RideReviewRatingsRequest;
import com.tornelix.gw.model.RideReviewSettings;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

/**
 * Ride review questionnaire: the questions of the provider's review settings, each rated with
 * stars, sent with RideReviewSubmitRatings for the ride of the RES_NO extra.
 */
public class RideReviewActivity extends DrawerActivity {

    @Override
    protected Fragment createContentFragment() {
        return new RideReviewFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class RideReviewFragment extends Fragment {
        /**
         * One entry per question section, built with the views. Each rating bar writes its stars
         * into its answer, so the request is complete whenever Submit is pressed.
         */
        private ArrayList<ReviewSubmissionSection> ratingSections = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.ride_review, null);
            // Read each time the view is built; the title, message and questions all come from
            // this one settings object.
            RideReviewSettings settings = AppState.getInstance(getActivity()).getProviderSettings().getNoteSettings();
            // Without button text the activity keeps the title it already has.
            if (settings.getButtonText() != null && !settings.getButtonText().isEmpty()) {
                getActivity().setTitle(settings.getButtonText());
            }
            ((TextView) rootView.findViewById(R.id.tvReviewMessage)).setText(settings.getNoteText());
            LinearLayout sectionsLayout = (LinearLayout) rootView.findViewById(R.id.llReviewSections);
            // The parser leaves the sections, or a section's rows, unset when the settings have none.
            if (settings.getQuestionSections() != null) {
                for (RideReviewQuestionSection section : settings.getQuestionSections()) {
                    TextView sectionTitle = new TextView(getActivity());
                    sectionTitle.setText(section.getTitle());
                    sectionTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    sectionsLayout.addView(sectionTitle);
                    // Filled in question order; a section with no rows still gets an entry, with
                    // an empty list.
                    ArrayList<ReviewAnswer> answers = new ArrayList<>();
                    if (section.getRows() != null) {
                        for (RideReviewQuestion question : section.getRows()) {
                            TextView questionTitle = new TextView(getActivity());
                            questionTitle.setText(question.getTitle());
                            sectionsLayout.addView(questionTitle);
                            final ReviewAnswer answer = new ReviewAnswer();
                            answer.setId(question.getId());
                            // Starts at "0" so a question the user never touches is still sent, as
                            // zero.
                            answer.setRating("0");
                            answers.add(answer);
                            RatingBar ratingBar = new RatingBar(getActivity());
                            ratingBar.setNumStars(5);
                            // Five stars with a step of 1 keep every rating a whole number from 0
                            // to 5.
                            ratingBar.setStepSize(1);
                            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                @Override
                                public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                                    // Writes straight into this question's answer; for example,
                                    // three stars arrive as 3.0 and are stored as "3". The answer
                                    // is final so the anonymous listener can capture it.
                                    answer.setRating(String.valueOf((int) rating));
                                }
                            });
                            // The stars show as set only at their own width.
                            sectionsLayout.addView(ratingBar, new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    }
                    // Sections keep the settings' order and ids, so each group of answers matches
                    // its question section.
                    ReviewSubmissionSection ratingSection = new ReviewSubmissionSection();
                    ratingSection.setId(section.getId());
                    ratingSection.setRows(answers);
                    ratingSections.add(ratingSection);
                }
            }
            rootView.findViewById(R.id.btnSubmitReview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitReview();
                }
            });
            return rootView;
        }

        private void submitReview() {
            RideReviewRatingsRequest request = new RideReviewRatingsRequest();
            request.setApiKey("YOUR_API_KEY");
            // The token is read from the app's private preferences at submit time; with none
            // stored, an empty string is sent.
            request.setSessionToken(getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0)
                    .getString("SESSION_TOKEN", ""));
            // Null when the intent has no RES_NO extra.
            request.setProviderResNo(getActivity().getIntent().getStringExtra("RES_NO"));
            // The same list the rating bars keep updating, so it holds each question's latest
            // stars when Submit is pressed.
            request.setRatingSections(ratingSections);
            ApiManager.getInstance().submitRideReviewRatings(getActivity(), submitCallback, request);
        }

        private ApiManager.ResultCallback submitCallback = new ApiManager.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // Skips the reply when the fragment is no longer attached, since every branch
                // below needs the activity.
                if (getActivity() == null) {
                    return;
                }
                // Code 999 counts as success and closes the screen. On failure the screen stays
                // open, showing the server's message or a generic one, so the ratings can be sent
                // again.
                if (response.getResultCode() == 999) {
                    AppUtils.showToast(getActivity(), "Ride Review Successfully submitted");
                    getActivity().finish();
                } else if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                    AppUtils.showMessageDialog(getActivity(), "Ride Review", response.getMessage(), null);
                } else {
                    AppUtils.showMessageDialog(getActivity(), "Ride Review", "An error occured", null);
                }
            }
        };
    }
}
