/*
 * Root view of a shown message. It takes focus so the back key reaches it, and on back release it
 * calls the dismiss listener with itself as the clicked view. All other keys pass through
 * unchanged.
 */
package sdk.main.core.inappmessaging.display.internal.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Root of a shown message: the back key dismisses it through the dismiss listener, which gets
 * this view.
 */
public class InAppRelativeLayout extends RelativeLayout {
    private View.OnClickListener dismissListener;

    public InAppRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Key events go down the focus path, so without focus this view would not see the back
        // key.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setDismissListener(View.OnClickListener listener) {
        dismissListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of back triggers dismissal. Key-down still goes to super, so one press
        // dismisses once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && dismissListener != null) {
            dismissListener.onClick(this);
            return true;
        }
        // Also taken for back when no listener was set.
        return super.dispatchKeyEvent(event);
    }
}
