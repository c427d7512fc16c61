/*
 * Checks SearchMovieActivity end to end. Two movies are added to MediaRoutes, a partial query is
 * submitted, and the single matching row is tapped. The activity must then finish with RESULT_OK
 * and return the chosen movie as a serializable extra, which is how a movie post would receive it.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.SearchMovieActivity;
import com.nortarix.android.bean.SearchMovieResultDto;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import stubs.MediaRoutes;

/** Search a movie for a movie post. */
@RunWith(RobolectricTestRunner.class)
public class SearchMovieTest {

    @Before
    public void setUp() {
        MediaRun.start(AppRun.backend());
    }

    @Test
    public void theMovieFoundAndTappedIsHandedBackForThePost() throws Exception {
        MediaRoutes.addMovie("霸王别姬", "Farewell My Concubine", "1993");
        MediaRoutes.addMovie("活着", "To Live", "1994");
        Activity search = Robolectric.buildActivity(SearchMovieActivity.class).setup().get();

        ((EditText) search.findViewById(R.id.search_et)).setText("霸王");
        search.findViewById(R.id.search_btn).performClick();
        ListView list = ((SwipeRefreshListView) search.findViewById(R.id.search_result_lv)).getRefreshableView();
        assertTrue(MediaRun.settleUntil(() -> AppRun.texts(list).contains("霸王别姬"), 3000));
        // The query matches only one of the two movies added, so a count of 1 shows the results
        // are filtered rather than listing everything.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);

        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The extra key choose_movie must match the key the caller reads. The object comes back as
        // a SearchMovieResultDto.
        SearchMovieResultDto chosen = (SearchMovieResultDto) shadowOf(search).getResultIntent().getSerializableExtra("choose_movie");
        assertEquals("霸王别姬", chosen.getTitle());
    }
}
