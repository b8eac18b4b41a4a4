/*
 * Stand-in for the support library's MediaRouteButton (mediarouter-v7, not served here): the
 * Cast button as a plain View that layouts can inflate. The stand-in VideoCastManager finds no
 * route, so the screens keep it hidden.
 */
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
