/*
 * Groups constant names for preference keys, response codes with their JSON field names, and a
 * no/yes status pair stored as 0 and 1.
 */
package kr.ixtevio.zoneplayer;

public interface AppInterface {
    interface PreferenceKey {
        String COURSE_SORT_KEY = "course_sort_key";
        String LECTURE_SORT_KEY = "lecture_sort_key";
    }

    // basic response key
    interface Response {
        int OK = 0;
        int FAIL = -1;
        int ERROR = -2;

        String TOKEN = "token";
        String CODE = "code";
        String SUCCESS = "success";
        String DATA = "data";
    }

    interface STATUS {
        int NO = 0;
        int YES = 1;
    }
}
