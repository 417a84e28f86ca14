package com.alvavex.svenbenny.mibkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.fragments.PopupDialogFragment;
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment;
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.parsers.IssueParser;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.mibkit.views.OverlayViewPager;
import com.alvavex.svenbenny.mibkit.views.SlideShowViewPager;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowSaxXml.class)
public class IssueReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File mib;

    /** The host fragment of the reader, as the app's MibContentFragment is. */
    public static class HostFragment extends Fragment {
        MIBIssue issue;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new MIBKit().createIssueView(this, new NoFavorites(), 0, issue, false);
        }
    }

    static class NoFavorites implements FavoriteCallbacks {
        public boolean isVerticalFavorite(String verticalKey, String issueKey) {
            return false;
        }

        public boolean isIssueFavorite(String issuekey) {
            return false;
        }

        public void onFavoriteAdded(String issueKey, String verticalKey, String favoriteTitle, int favoriteType,
                                    int pageAt, String description, boolean isend, boolean isIssue) {
        }

        public void onFavoriteRemoved(String issueKey, String verticalKey) {
        }
    }

    @Before
    public void writeIssue() throws Exception {
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        mib = tmp.newFolder("12345");
        write("issue.xml", "<issue mib-version=\"6.80\" orientation=\"auto\" navigation-type=\"default\" search-enable=\"1\">"
                + "<issue-guid>sample-0001</issue-guid><device>iPad_1024x768</device>"
                + "<toc tocViewWidth=\"600\" tocViewHeight=\"800\"><vertical link=\"toc\" name=\"Contents\"/></toc>"
                + "<verticals><vertical link=\"cover\" name=\"Cover\"/><vertical link=\"story\" name=\"Story\"/>"
                + "<vertical link=\"back\" name=\"Back\"/></verticals></issue>");
        write("verticals/cover/vertical.xml", "<vertical vertical-id=\"cover\" orientation=\"auto\"><tower>"
                + "<block id=\"cover-img\" type=\"image\" width=\"768\" height=\"1024\">"
                + "<img src=\"cover.png\" x=\"0\" y=\"0\" width=\"768\" height=\"1024\"/>"
                + "<clickable_area id=\"go\" url=\"/back\" type=\"0\" trigger=\"tap\" x=\"284\" y=\"100\" width=\"200\" height=\"80\"/>"
                + "</block></tower></vertical>");
        write("verticals/story/vertical.xml", "<vertical vertical-id=\"story\" orientation=\"auto\"><tower>"
                + "<block id=\"text1\" type=\"image\" width=\"768\" height=\"600\"><img src=\"text1.png\" width=\"768\" height=\"600\"/>"
                + "<clickable_area id=\"open-box\" url=\"popup://box\" type=\"0\" x=\"50\" y=\"50\" width=\"200\" height=\"60\"/></block>"
                + "<block id=\"box\" type=\"popup\" hang=\"100\" width=\"400\" height=\"300\" pin-to=\"left\" vpin-to=\"top\" margin-left=\"100\" margin-top=\"100\">"
                + "<img src=\"box.png\" width=\"400\" height=\"300\"/><popup type=\"0\" initially-visible=\"0\"/></block>"
                + "<block id=\"gallery\" type=\"slideshow\" width=\"768\" height=\"400\">"
                + "<slideshow auto-play=\"false\" show-page-indicator=\"true\" user-scrollable=\"true\"/>"
                + "<img src=\"g1.png\" width=\"768\" height=\"400\"/><img src=\"g2.png\" width=\"768\" height=\"400\"/></block>"
                + "<block id=\"note\" type=\"html\" width=\"768\" height=\"200\"><htmltext src=\"note.html\"/></block>"
                + "</tower></vertical>");
        write("verticals/back/vertical.xml", "<vertical vertical-id=\"back\" orientation=\"auto\"><deck>"
                + "<slide slide-id=\"s1\" height=\"1024\"><block id=\"bg1\" type=\"image\" width=\"768\" height=\"1024\"><img src=\"back.png\" width=\"768\" height=\"1024\"/></block></slide>"
                + "<slide slide-id=\"s2\" height=\"1024\"><block id=\"bg2\" type=\"image\" width=\"768\" height=\"1024\"><img src=\"back.png\" width=\"768\" height=\"1024\"/></block></slide>"
                + "</deck><tower>"
                + "<block id=\"back-img\" type=\"image\" width=\"768\" height=\"1024\"><img src=\"back.png\" width=\"768\" height=\"1024\"/></block>"
                + "</tower></vertical>");
        write("verticals/toc/vertical.xml", "<vertical vertical-id=\"toc\" orientation=\"auto\"><tower>"
                + "<block id=\"list\" type=\"image\" width=\"600\" height=\"800\"><img src=\"toc.png\" width=\"600\" height=\"800\"/>"
                + "<clickable_area id=\"to-cover\" url=\"/cover\" type=\"0\" x=\"0\" y=\"0\" width=\"600\" height=\"100\"/>"
                + "<clickable_area id=\"to-story\" url=\"/story\" type=\"0\" x=\"0\" y=\"100\" width=\"600\" height=\"100\"/>"
                + "<clickable_area id=\"to-back\" url=\"/back\" type=\"0\" x=\"0\" y=\"200\" width=\"600\" height=\"100\"/>"
                + "</block></tower></vertical>");
        write("verticalsText/storym@g+0m@g+1.txt", "The summer story begins here");
        write("verticals/story/assets/note.html", "<p>The <b>summer</b> story</p>");
        for (String image : new String[]{"cover/assets/cover.png", "story/assets/text1.png", "story/assets/box.png",
                "story/assets/g1.png", "story/assets/g2.png", "back/assets/back.png", "toc/assets/toc.png"}) {
            File file = new File(mib, "verticals/" + image);
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        }
    }

    private void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(mib, path), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text, "UTF-8");
    }

    private MIBIssue issue;

    private FragmentActivity openReader() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HostFragment host = new HostFragment();
        issue = IssueParser.parse(mib.getPath(), activity.getResources());
        host.issue = issue;
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commit();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    @Test
    public void readerOpensIssuePagesToSecondVerticalAndFollowsJumpLink() throws Exception {
        FragmentActivity activity = openReader();
        IssueViewPager pager = activity.findViewById(R.id.pager);
        IssueViewerAdapter adapter = (IssueViewerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        View cover = adapter.getFragment(0).getView();
        ClickableAreaBlock.ClickableAreaView jump = find(cover, ClickableAreaBlock.ClickableAreaView.class).get(0);

        pager.setCurrentItem(1);
        idle();
        assertEquals(1, pager.getCurrentItem());
        View story = adapter.getFragment(1).getView();
        assertTrue(find(story, SlideShowViewPager.class).get(0).getAdapter().getCount() >= 2);
        InlinePopupView popup = find(story, InlinePopupView.class).get(0);
        assertEquals(View.INVISIBLE, popup.getVisibility());
        find(story, ClickableAreaBlock.ClickableAreaView.class).get(0).performClick();
        idle();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(find(story, TextView.class).stream()
                .anyMatch(t -> t.getText().toString().contains("summer")));

        pager.setCurrentItem(0, false);
        idle();
        jump.performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        DeckViewPager deck = find(adapter.getFragment(2).getView(), DeckViewPager.class).get(0);
        assertEquals(2, deck.getCount());
        jump("/$current/$slide-2");
        assertEquals(1, deck.getCurrentItem());
    }

    @Test
    public void searchFindsWordAndTableOfContentsListsVerticals() throws Exception {
        FragmentActivity activity = openReader();
        IssueViewPager pager = activity.findViewById(R.id.pager);

        SearchTextFragment search = SearchTextFragment.newInstance(issue, false);
        search.show(activity.getSupportFragmentManager(), "search");
        idle();
        ((SearchView) search.getView().findViewById(R.id.search_text)).setQuery("Summer", true);
        ListView results = search.getView().findViewById(R.id.searched_list);
        for (int i = 0; i < 50 && results.getAdapter() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(null, 0, 0);
        idle();
        assertEquals(1, pager.getCurrentItem());

        TableOfContentFragment toc = TableOfContentFragment.newInstance(issue);
        toc.show(activity.getSupportFragmentManager(), "toc");
        idle();
        List<ClickableAreaBlock.ClickableAreaView> entries = find(toc.getView(), ClickableAreaBlock.ClickableAreaView.class);
        assertEquals(3, entries.size());
        entries.get(2).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(toc.isAdded());
    }

    private static void jump(String path) {
        JumpEvent event = new JumpEvent();
        event.mPath = path;
        EventBus.getDefault().post(event);
        idle();
    }

    @Test
    public void relativeJumpLinksStayInsideTheIssue() throws Exception {
        IssueViewPager pager = openReader().findViewById(R.id.pager);
        jump("/$last/back-img");
        assertEquals(2, pager.getCurrentItem());
        assertNull(EventBus.getDefault().getStickyEvent(ScrollToBlockEvent.class));
        jump("/$next");
        assertEquals(2, pager.getCurrentItem());
        jump("/$previous");
        assertEquals(1, pager.getCurrentItem());
        jump("/$first");
        jump("/$previous");
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void overlayVerticalIsReadFromItsOwnFolder() throws Exception {
        write("issue.xml", "<issue mib-version=\"6.80\" navigation-type=\"default\"><device>iPad_1024x768</device>"
                + "<overlay><vertical link=\"layer\" name=\"Layer\"/></overlay>"
                + "<verticals><vertical link=\"cover\" name=\"Cover\" overlay=\"layer-top\"/>"
                + "<vertical link=\"back\" name=\"Back\"/></verticals></issue>");
        write("verticals/layer/vertical.xml", "<vertical vertical-id=\"layer-top\" overlay=\"true\"><tower>"
                + "<block id=\"mark\" type=\"image\" width=\"768\" height=\"100\"><img src=\"../../back/assets/back.png\" width=\"768\" height=\"100\"/></block>"
                + "</tower></vertical>");
        OverlayViewPager overlay = openReader().findViewById(R.id.overlay);
        View layer = ((OverlayAdapter) overlay.getAdapter()).getFragment(0).getView();
        assertEquals(1, find(layer, TowerContentView.class).get(0).getChildCount());
    }

    @Test
    public void modalPopupOpensInItsOwnDialog() throws Exception {
        write("verticals/cover/vertical.xml", "<vertical vertical-id=\"cover\"><tower>"
                + "<block id=\"page\" type=\"image\" width=\"768\" height=\"600\"><img src=\"cover.png\" width=\"768\" height=\"600\"/>"
                + "<clickable_area id=\"open\" url=\"popup://box\" type=\"0\" x=\"50\" y=\"50\" width=\"200\" height=\"60\"/></block>"
                + "<block id=\"box\" type=\"popup\" hang=\"100\" width=\"400\" height=\"300\">"
                + "<img src=\"cover.png\" width=\"400\" height=\"300\"/><popup type=\"1\" close-box=\"1\"/></block>"
                + "</tower></vertical>");
        FragmentActivity activity = openReader();
        IssueViewPager pager = activity.findViewById(R.id.pager);
        View cover = ((IssueViewerAdapter) pager.getAdapter()).getFragment(0).getView();
        find(cover, ClickableAreaBlock.ClickableAreaView.class).get(0).performClick();
        idle();
        PopupDialogFragment popup = (PopupDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("modal_popup");
        assertTrue(popup.getDialog().isShowing());
    }
}
