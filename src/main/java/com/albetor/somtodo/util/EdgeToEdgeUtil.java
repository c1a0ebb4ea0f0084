/*
 * Installs window inset listeners that pad a view below the status bar and above the navigation
 * bar or the soft keyboard, and sets the status bar colour and icon appearance. The Activity
 * variants attach to the first child of the content frame, and the View variants attach to the
 * given view. Each listener resets the padding every time insets are dispatched and passes the
 * insets on unchanged. getBottomPaddingChangedByKeyboard uses the window's visible display frame
 * to choose the bottom padding.
 */
package com.albetor.somtodo.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.albetor.somtodo.R;

public class EdgeToEdgeUtil {

    /**
     * 상태바 영역을 패딩으로 기본 적용하는 Helper 메서드
     *
     * @param activity 대상 Activity
     */
    public static void applyEdgeToEdgePadding(Activity activity) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // Needs setContentView to have run already; without a child in the content frame, no
        // listener is attached.
        if (contentView != null && contentView.getChildCount() > 0) {
            View rootView = contentView.getChildAt(0);
            if (rootView != null) {
                ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                    // Left and right padding are forced to 0, and the bottom is either the
                    // navigation bar inset or the height covered by the keyboard.
                    v.setPadding(0, systemBars.top, 0, getBottomPaddingChangedByKeyboard(v, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom));
                    return windowInsets;
                });
            }
        }
    }
    
    
    public static void applyEdgeToEdgePadding2(Activity activity) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        if (contentView != null && contentView.getChildCount() > 0) {
            View rootView = contentView.getChildAt(0);
            if (rootView != null) {
                ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                    // Adds 34 dp above the status bar height. At density 3.0 that is (int)(102 +
                    // 0.5) = 102 extra pixels.
                    v.setPadding(0, systemBars.top + (int)(v.getResources().getDisplayMetrics().density * 34 + 0.5f), 0, getBottomPaddingChangedByKeyboard(v, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom));
                    return windowInsets;
                });
            }
        }
    }

    
    public static void applyEdgeToEdgePadding(View baseView) {
        if(baseView == null) return;
        
        // Pads only the top, by the status bar height; the bottom padding is fixed at 0.
        ViewCompat.setOnApplyWindowInsetsListener(baseView, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            getBottomPaddingChangedByKeyboard(v, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            v.setPadding(0, systemBars.top , 0,  0);
            return windowInsets;
        });
    }

    public static void applyEdgeToEdgePaddingForPtr(View baseView) {
        if(baseView == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(baseView, (v, windowInsets) -> {
            // Ignores the insets and sets a fixed top padding of 34 dp, for example 68 px at
            // density 2.0 once 68.5 is truncated.
            v.setPadding(0, (int)(v.getResources().getDisplayMetrics().density * 34 + 0.5f), 0,  0);
            return windowInsets;
        });
    }

    private static int getBottomPaddingChangedByKeyboard(View contentView, int defaultPadding) {
        final Rect r = new Rect();
        View rootView = contentView.getRootView();

        rootView.getWindowVisibleDisplayFrame(r);
        // The difference is the part of the view's height that lies below the visible frame. While
        // the keyboard is up, this value replaces the navigation bar inset.
        int heightDiff = contentView.getHeight() - r.bottom;

        if (isKeyBoardVisible(contentView.getHeight(), r)) {
            return heightDiff;
        } else {
            return defaultPadding;
        }
    }

    // The keyboard counts as shown when it hides more than 13% of the view height
    private static boolean isKeyBoardVisible(int height, Rect r) {
        // For example, height 2000 and r.bottom 1400 give 600, which is more than 260, so 600
        // becomes the bottom padding.
        return height - r.bottom > height * 0.13;
    }

    public static void applyStatusBarColorForEdgeToEdge(Activity activity, int color) {
        // color is a colour resource id, not a colour value, and it is resolved through the
        // activity's resources.
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(color) );
        
        // On API 30 and above, the light-status-bar appearance is cleared through the insets
        // controller; below that, the matching system UI flag is cleared. Either way the bar draws
        // light icons.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            if(controller != null){
                controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        } else{
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void applyStatusBarColorForEdgeToEdge(Activity activity) {
        // Uses the app's own colour resource as the default.
        applyStatusBarColorForEdgeToEdge(activity, R.color.albetor);
    }
    
    public static void setDarkSystemBarIcon(Activity activity, boolean isDark) {
	    WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
	    // Passing true asks for the light status bar appearance, which draws dark icons; false
	    // asks for light icons.
	    insetsController.setAppearanceLightStatusBars(isDark);
	}
    

}
