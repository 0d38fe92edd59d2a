/*
 * Builds the content URIs that ExamProvider's matcher recognises, with one nested class per table.
 * Each URI is the provider authority followed by path segments. Helper methods add ids, years and
 * trails as extra segments, which the provider reads back by position.
 */
package co.ixnotor.exam.contract;

import android.net.Uri;

public class ExamContract {
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://co.ixnotor.exam.ExamProvider");

    /**
     * Appends each argument as one encoded path segment, in order. For example, buildUri("score",
     * "score_not_sync", "1") gives .../score/score_not_sync/1. With no arguments the base URI
     * comes back unchanged.
     */
    private static Uri buildUri(String... paths) {
        Uri.Builder builder = BASE_CONTENT_URI.buildUpon();
        for (String path : paths) {
            builder.appendPath(path);
        }
        return builder.build();
    }

    public static class Subject {
        public static final Uri CONTENT_URI = buildUri("subject");
    }

    public static class MinistryQuestion {
        public static final Uri CONTENT_URI = buildUri("ministry_question");

        public static Uri withYearAndTrail(int subject_id, String year, String trail) {
            return buildUri("ministry_question", String.valueOf(subject_id), year, trail);
        }

        public static Uri getSubjectYears(int subject_id) {
            return buildUri("ministry_question", String.valueOf(subject_id));
        }

        public static Uri getSubjectTrails(int subject_id, String year) {
            return buildUri("ministry_question", String.valueOf(subject_id), year);
        }
    }

    public static class Score {
        public static final Uri CONTENT_URI = buildUri("score");
        public static final Uri CONTENT_URI_WITH_SUBJECT = buildUri("score", "score_with_subject");

        public static Uri withStatus(int status) {
            return buildUri("score", "score_not_sync", String.valueOf(status));
        }
    }

    public static class MinistryScoreDetail {
        public static final Uri CONTENT_URI = buildUri("ministry_score_detail");

        /**
         * The id becomes segment 1, which the provider matches against the detail rows' score_id.
         */
        public static Uri withId(String id) {
            return buildUri("ministry_score_detail", String.valueOf(id));
        }
    }
}
