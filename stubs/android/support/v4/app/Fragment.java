// Stand-in for the support library's Fragment, attached through the platform's fragments.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
